/*
 * Fills a ListView of calendar entries from a list of string-keyed maps, one map per row. getView
 * reads the title, content, startTime, endTime and type values from the row's map. It formats the
 * two times through the static date helpers and passes the type to setValue, which picks a label,
 * an icon and a background colour. Rows are recycled through a Holder stored as the view's tag,
 * while the remaining views are looked up on every bind. The static helpers parse text as
 * yyyy-MM-dd and need no adapter instance.
 */
package com.evroto.xiaohei.activity.calendar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarListViewAdapter extends BaseAdapter {

    /**
     * Used only by setValue, to load drawables from the app resources.
     */
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Held by reference, not copied, so getCount and getItem always read the caller's current
     * list.
     */
    private List<Map<String, Object>> mData;
    /**
     * Shared by all getView calls and overwritten on each one; it only ever points at the holder
     * of the row being bound right now.
     */
    private Holder mHolder;

    public CalendarListViewAdapter(Context context,
                                   List<Map<String, Object>> mData) {
        this.mData = mData;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id cannot tell rows apart.
        return 0;
    }


    @Override
    public View getView(int pos, View convertView, ViewGroup viewGroup) {

        // A null convertView means no recycled row is available, so one is inflated and its three
        // text views are cached in a new Holder set as the tag; later reuse skips those lookups.
        if (convertView == null) {
            mHolder = new Holder();
            convertView = layoutInflater.inflate(R.layout.calendar_list_item,
                    null);
            mHolder.dateTv = (TextView) convertView.findViewById(R.id.tv);
            mHolder.titleTv = (TextView) convertView.findViewById(R.id.tv1);
            mHolder.contentTv = (TextView) convertView.findViewById(R.id.tv2);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }

        // These seven views are not cached in the Holder and are found again each time a row is
        // bound.
        final TextView tvStartDate = (TextView) convertView.findViewById(R.id.tv3);
        final TextView tvStartWeekday = (TextView) convertView.findViewById(R.id.tv4);
        final TextView tvEndDate = (TextView) convertView.findViewById(R.id.tv5);
        final TextView tvEndWeekday = (TextView) convertView.findViewById(R.id.tv6);
        final TextView tvType = (TextView) convertView
                .findViewById(R.id.tvType);
        final ImageView ivCenter = (ImageView) convertView
                .findViewById(R.id.ivCenter);
        final LinearLayout ll = (LinearLayout) convertView
                .findViewById(R.id.ll);

        // Each value is cast to String, so the map must hold strings or null under these keys; a
        // missing key yields null.
        String title = (String) mData.get(pos).get("title");
        String content = (String) mData.get(pos).get("content");
        String startTime = (String) mData.get(pos).get("startTime");
        String endTime = (String) mData.get(pos).get("endTime");
        String type = (String) mData.get(pos).get("type");
        String s = (String) mData.get(pos).get("relationId");
        mHolder.titleTv.setText(title);
        // The header joins the start date and its weekday with a space, for example 03月07日
        // followed by the weekday name.
        mHolder.dateTv.setText(getDateByStr(startTime) + " "
                + getDayofweek(startTime));
        mHolder.contentTv.setText(content);
        tvStartDate.setText(getDateByStr(startTime));
        tvStartWeekday.setText(getDayofweek(startTime));
        tvEndDate.setText(getDateByStr(endTime));
        tvEndWeekday.setText(getDayofweek(endTime));

        // The type alone decides the label text, the centre icon and the background colour of ll.
        setValue(type, tvType, ivCenter, ll);

        return convertView;
    }

    /**
     * View holder kept in the row's tag; getView fills only dateTv, titleTv and contentTv.
     */
    public class Holder {

        TextView dateTv;
        TextView titleTv;
        TextView contentTv;

        ImageView iv_head;
        ImageView iv_mark_red;

        TextView tv_name, tv_department;
    }

    /**
     * 获取日期的星期
     */
    public static String getDayofweek(String date) {
        Calendar cal = Calendar.getInstance();
        // An empty string stands for today: the calendar takes the current time instead of a
        // parsed date.
        if (date.equals("")) {
            cal.setTime(new Date(System.currentTimeMillis()));
        } else {
            cal.setTime(new Date(getDateByStr2(date).getTime()));
        }
        String week = "";
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so case 1 maps to
        // Sunday's name and case 7 to Saturday's; the default leaves the result empty.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                week = "星期日";
                break;
            case 2:
                week = "星期一";
                break;
            case 3:
                week = "星期二";
                break;
            case 4:
                week = "星期三";
                break;
            case 5:
                week = "星期四";
                break;
            case 6:
                week = "星期五";
                break;
            case 7:
                week = "星期六";
                break;
            default:
                break;
        }
        return week;
    }

    /**
     * 解析 yyyy-MM-dd 格式的日期，失败返回 null
     */
    public static Date getDateByStr2(String dd) {
        // A new formatter is built on each call; parse reads from the start of the string, so the
        // year-month-day prefix must come first and any trailing text such as a time part is
        // ignored.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = sd.parse(dd);
        } catch (Exception e) {
            // On any parse failure the stack trace is printed and null is returned.
            date = null;
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 格式化时间为 MM月dd日
     */
    public static String getDateByStr(String dd) {
        String dateStr = "";
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // A parse failure is caught below, so the method returns an empty string rather than
            // throwing.
            date = sd.parse(dd);
            SimpleDateFormat sd1 = new SimpleDateFormat("MM");
            // Month and day keep their leading zeros: month 3 and day 7 become 03月07日.
            dateStr = sd1.format(date) + "月";
            SimpleDateFormat sd2 = new SimpleDateFormat("dd");
            dateStr += sd2.format(date) + "日";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    private void setValue(String type, TextView tv, ImageView iv,
                          LinearLayout ll) {
        // Each known type sets all three views; a type that matches no branch leaves them as they
        // were.
        if (type.equals("task")) {
            tv.setText("任务");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon1));
            // Some types share a colour string but use different icons; task and leave both use
            // this colour, with calendar_icon1 and calendar_icon7.
            ll.setBackgroundColor(Color.parseColor("#6dadff"));
        } else if (type.equals("client-schedule")) {
            tv.setText("客户");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon2));
            ll.setBackgroundColor(Color.parseColor("#ffb64e"));
        } else if (type.equals("meeting")) {
            tv.setText("会议");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon3));
            ll.setBackgroundColor(Color.parseColor("#24cc2b"));
        } else if (type.equals("chance-schedule")) {
            tv.setText("商机");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon4));
            ll.setBackgroundColor(Color.parseColor("#3df177"));
        } else if (type.equals("todo")) {
            tv.setText("待办");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon5));
            ll.setBackgroundColor(Color.parseColor("#ff6969"));
        } else if (type.equals("leave")) {
            tv.setText("请假单");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon7));
            ll.setBackgroundColor(Color.parseColor("#6dadff"));
        } else if (type.equals("out")) {
            tv.setText("外出申请单");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon8));
            ll.setBackgroundColor(Color.parseColor("#24cc2b"));
        } else if (type.equals("business")) {
            tv.setText("出差申请单");
            iv.setBackground(context.getResources().getDrawable(
                    R.drawable.calendar_icon9));
            ll.setBackgroundColor(Color.parseColor("#ffb64e"));
        }
    }
}
