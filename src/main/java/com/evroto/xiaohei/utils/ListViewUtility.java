/*
 * Supports a ListView nested in a ScrollView: one method sets the list's height to the sum of its
 * measured rows and dividers so every row is shown. Two methods sort check-in data newest first,
 * using comparators that parse a yyyy-MM-dd HH:mm timestamp.
 */
package com.evroto.xiaohei.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evroto.xiaohei.activity.CheckinActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/**
 * ListView 的高度设置
 */
public class ListViewUtility {
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取 listView 对应的 Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // listAdapter.getCount() 返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0, so each row reports its
            // natural height.
            listItem.measure(0, 0); // 计算子项的width,height
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        // listView.getDividerHeight() 获取子项间分隔符占用的高度
        // params.height 最后得到整个 ListView 完整显示需要的高度
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one: three rows of 50px with a 2px
        // divider give 150 + 2 * 2 = 154.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * 设置签到ScrollView 嵌套报表条目Listview 的位置排列 按时间倒序排列
     * @param data 传入的数据包含所有签到内容
     */
    public static void sortListViewData(ArrayList<CheckinActivity.CheckinItem> data) {
        // Collections.sort is stable, so check-ins with equal times keep their incoming order.
        Collections.sort(data, checkinTimeComparator);
    }
    /**
     * 设置签到ScrollView 嵌套报表条目Listview 的位置排列 按时间倒序排列
     * @param data 传入的数据包含所有签到内容
     */
    public static void sortListViewData2(ArrayList<JSONObject> data) {
        Collections.sort(data, createTimeComparator);
    }
    /**
     * 排序用的对比器
     */
    static Comparator<CheckinActivity.CheckinItem> checkinTimeComparator = new Comparator<CheckinActivity.CheckinItem>() {
        @Override
        public int compare(CheckinActivity.CheckinItem obj1, CheckinActivity.CheckinItem obj2) {
            // Returning 1 when obj1 is earlier puts later times first; a time that does not parse
            // leaves p at 0, so the pair is treated as equal.
            int p = 0;
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date dt1 = df.parse(obj1.time);
                Date dt2 = df.parse(obj2.time);
                if (dt1.getTime() < dt2.getTime()) {
                    p = 1;
                } else if (dt1.getTime() > dt2.getTime()) {
                    p = -1;
                } else {
                    p = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return p;
        }
    };
    /**
     * 排序用的对比器
     */
    static Comparator<JSONObject> createTimeComparator = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject obj1, JSONObject obj2) {
            int p = 0;
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                // Reads createTime from each object; a missing key or an unparseable value ends in
                // the catch and compares as equal.
                Date dt1 = df.parse(obj1.getString("createTime"));
                Date dt2 = df.parse(obj2.getString("createTime"));
                if (dt1.getTime() < dt2.getTime()) {
                    p = 1;
                } else if (dt1.getTime() > dt2.getTime()) {
                    p = -1;
                } else {
                    p = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return p;
        }
    };
}
