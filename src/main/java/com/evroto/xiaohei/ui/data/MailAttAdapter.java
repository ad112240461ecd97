/*
 * Backs a list of mail attachments with a JSONArray of objects, building each row from the
 * mail_att_item layout. Each row shows the file name, an icon chosen from the file extension, and
 * a status image taken from the item's err and progress fields. The adapter reads the array it was
 * given on each call, so changes made to its objects show up the next time rows are drawn.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailAttAdapter extends BaseAdapter {

    private Context mContext = null;
    private LayoutInflater mInflater;

    /**
     * The caller's array itself, not a copy; getCount and getItem read it directly.
     */
    private JSONArray items;
    public MailAttAdapter(Context context, JSONArray item) {
        mContext = context;//context用于创建inflater
        this.items = item;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Returns the element at the index, or null when JSONArray.get throws because the index is out
     * of range.
     */
    public Object getItem(int arg0) {
        try {
            return items.get(arg0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public int getCount() {
        return items.length();
    }

    /**
     * Reuses convertView when one is given. There is no holder, so the three child views are
     * looked up on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mail_att_item, null);
        }

        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_file_name);
        ImageView ivDown = (ImageView) convertView.findViewById(R.id.iv_download);

        try {
            JSONObject item = (JSONObject)getItem(position);

            // A missing name throws JSONException, which is caught below and leaves the row's
            // views as they were.
            String name = item.get("name").toString();
            tvName.setText(name);

            String ext = "";
            // The extension is the text after the last dot, so "report.PDF" gives "PDF", which
            // matches pdf because the compare ignores case. A name with no dot, or only a leading
            // dot, uses the whole name, so a file named "zip" gets the zip icon.
            int n = name.lastIndexOf(".");
            if(n >0) {
                ext = name.substring(n+1);
            }  else {
                ext = name;
            }
            // doc, docx and rtf are compared with case, so "A.DOC" falls through to the default
            // icon, while every later group ignores case.
            if ("doc".equals(ext) || "docx".equals(ext) || "rtf".equals(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_doc);
            } else if ("fla".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_fla);
            } else if ("xml".equalsIgnoreCase(ext) || "html".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_html);
            } else if ("png".equalsIgnoreCase(ext) || "jpg".equalsIgnoreCase(ext) || "gif".equalsIgnoreCase(ext)|| "bmp".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_image);

            }else if ("pdf".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_pdf);

            }else if ("psd".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_psd);

            }else if ("swf".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_swf);

            }else if ("txt".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_txt);

            }else if ("rmvb".equalsIgnoreCase(ext) || "avi".equalsIgnoreCase(ext) || "mp4".equalsIgnoreCase(ext) || "rm".equalsIgnoreCase(ext) || "mkv".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_video);

            }else if ("wps".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_wps);

            }else if ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_xls);

            }else if ("rar".equalsIgnoreCase(ext) || "zip".equalsIgnoreCase(ext) || "7z".equalsIgnoreCase(ext)) {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_zip);

            }else {
                ivIcon.setBackgroundResource(R.drawable.attach_file_icon_default);
            }

            ivIcon.invalidate();
            // A negative err wins over progress and shows the error image. Otherwise progress 0
            // shows the download button, 100 shows blue_arrow, and values in between hide the
            // image. With neither key, ivDown keeps whatever visibility and image the layout or
            // the reused row already had.
            if(item.has("err") && item.getInt("err") <0) {
                ivDown.setVisibility(View.VISIBLE);
                ivDown.setBackgroundResource(R.drawable.icon_status_error);
                ivDown.invalidate();
            } else if(item.has("progress")){
                int progress = item.getInt("progress");
                if(progress == 0) {
                    ivDown.setVisibility(View.VISIBLE);
                    ivDown.setBackgroundResource(R.drawable.btn_download);
                } else if(progress == 100) {
                    ivDown.setVisibility(View.VISIBLE);
                    ivDown.setBackgroundResource(R.drawable.blue_arrow);
                } else {
                    ivDown.setVisibility(View.GONE);
                }
                ivDown.invalidate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

}
