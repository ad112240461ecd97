/*
 * Shows attachments from a JSONArray as rows with a type icon, a name, an open button and download
 * progress, using the base adapter's getItem and inflater. getView picks the icon from the
 * file-name extension and sets the button label and progress bar from the item's progress value.
 * It also attaches a click listener that either starts a download through the hosting
 * AttachmentActivity or opens the stored file with FileUtils. The progress state lives in the JSON
 * item itself, so a row changes only when that field changes and the row is bound again. The
 * context is cast to AttachmentActivity at click time to start a download.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.AttachmentActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.utils.FileUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附件的 Adapter
 * 
 */
public class MyItemsAttAdapter extends MyItemsBaseAdapter {
	
	/**
	 * Log tag used when logging each row's extension.
	 */
	private String TAG = "MyItemsAttAdapter";
	/**
	 * Read by getPosition and written only by setPosition; getView declares its own local of the
	 * same name and never touches this field.
	 */
	private int mPosition;
	private Context context;
	private String savedPath = "";
	private boolean isMyItems = false;
		
	public MyItemsAttAdapter(Context context, JSONArray items) {
		super(context, items);
		// Kept next to the base class's mContext so the click handler can cast it to
		// AttachmentActivity.
		this.context = context;
		
		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A final copy lets the anonymous click listener capture this row's position and pass it
		// to DownFile.
		final int mPosition = position;
		ViewHolder holder;
		if (convertView == null) {			
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.attachment_list_item, null);			
			holder.ivIcon = (ImageView)convertView.findViewById(R.id.attachment_item_iv_img);			
			holder.tvName = (TextView)convertView.findViewById(R.id.attachment_item_tv_name);			
			holder.tvSize = (TextView)convertView.findViewById(R.id.attachment_item_tv_name);
			holder.btnOpen = (Button)convertView.findViewById(R.id.attachment_item_btn_open);
			holder.rlHideMenu = (RelativeLayout)convertView.findViewById(R.id.attachment_rl_hide_menu);
			holder.pgb = (ProgressBar)convertView.findViewById(R.id.download_progress);
			holder.tvDownOrOpen = (TextView)convertView.findViewById(R.id.attachment_tv_down_or_open);
			holder.tvDownloadPercent = (TextView)convertView.findViewById(R.id.tv_download_percent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			final JSONObject item  = (JSONObject) getItem(position);
			
			String name = item.get("name").toString();
			final String filePath = item.getString("filePath").toString();
			holder.tvName.setText(name);
			
			
			// The extension is the text after the last dot. With no dot, or only a leading dot (n
			// == 0), ext stays the whole name and normally falls to the default icon. For example,
			// "report.final.PDF" gives "PDF", which equalsIgnoreCase matches to the pdf icon.
			int n  = name.lastIndexOf(".");
			String ext = name;
			if(n>0) {
				 ext = name.substring(n+1);				
			}			
			Log.i(TAG,ext);
			// This group uses equals, so it is case-sensitive, unlike the others: "a.DOCX" gets
			// the default icon.
			if("doc".equals(ext)
					||"docx".equals(ext)
					||"rtf".equals(ext)
					){
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_doc));
			}else if("fla".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_fla));
			}else if("xml".equalsIgnoreCase(ext)
					|| "html".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_html));
			}else if("png".equalsIgnoreCase(ext)
					|| "jpg".equalsIgnoreCase(ext)
					|| "gif".equalsIgnoreCase(ext)
					|| "bmp".equalsIgnoreCase(ext)
					|| "jpeg".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_image));
			}else if("pdf".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_pdf));
			}else if("psd".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_psd));
			}else if("swf".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_swf));
			}else if("txt".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_txt));
			}else if("rmvb".equalsIgnoreCase(ext)
					|| "avi".equalsIgnoreCase(ext)
					|| "mp4".equalsIgnoreCase(ext)
					|| "rm".equalsIgnoreCase(ext)
					|| "mkv".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_video));
			}else if("wps".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_wps));
			}else if("xls".equalsIgnoreCase(ext)
					|| "xlsx".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_xls));
			}else if("rar".equalsIgnoreCase(ext)
					|| "zip".equalsIgnoreCase(ext)
					|| "7z".equalsIgnoreCase(ext)) {
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_zip));
			}else{
				holder.ivIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.attach_file_icon_default));
			}
			holder.ivIcon.invalidate();
			
			// Progress is a 0 to 100 percentage. At 0 the button reads "下载" and the bar is hidden;
			// at 100 it reads "查看"; any value in between shows the bar and the percent text. Items
			// with no progress key leave the recycled row's bar, label and percent untouched.
			holder.pgb.setMax(100);
			if(item.has("progress")) {
				int progress = item.getInt("progress");
				if(progress  == 0){
					holder.pgb.setVisibility(View.GONE);
					holder.btnOpen.setText("下载");
					holder.tvDownloadPercent.setVisibility(View.GONE);
				}else if(progress  == 100){
					holder.pgb.setVisibility(View.GONE);
					holder.btnOpen.setText("查看");
					holder.tvDownloadPercent.setVisibility(View.GONE);
				}else{
					holder.pgb.setVisibility(View.VISIBLE);
					holder.tvDownloadPercent.setVisibility(View.VISIBLE);
				}
				holder.pgb.setProgress(progress);
				holder.tvDownloadPercent.setText(progress+"%");			
			}
			
			// A fresh listener replaces the old one on every bind, so a recycled row always acts
			// on the item it currently shows.
			final ViewHolder clickHolder = holder;
			holder.btnOpen.setOnClickListener(new View.OnClickListener(){
				@Override
					public void onClick(View v) {
						// Progress is read again at click time from the same JSONObject, so
						// changes made to the item after binding take effect. A click at 1 to 99
						// does nothing.
						try {
							if(item.has("progress")) {
								int progress = item.getInt("progress");
								if(progress == 0) {
									// At 0 the bar is shown at 0% before the activity is asked to
									// download this position.
									clickHolder.pgb.setVisibility(View.VISIBLE);
									clickHolder.tvDownloadPercent.setVisibility(View.VISIBLE);
									clickHolder.pgb.setProgress(progress);
									clickHolder.tvDownloadPercent.setText(progress+"%");	
									
									clickHolder.btnOpen.setText("下载");
									
									((AttachmentActivity)context).DownFile(mPosition);
								}else if(progress  == 100){
									clickHolder.pgb.setVisibility(View.GONE);
									clickHolder.btnOpen.setText("查看");
									clickHolder.tvDownloadPercent.setVisibility(View.GONE);
									
									// The file at the item's filePath is opened only once progress
									// has reached 100.
									FileUtils.openFile(mContext, new File(filePath));
								}
							}
						} catch (Exception e) {
							// Any exception in the click path, such as a failed cast, a JSON error
							// or FileUtils failing to open the file, shows a toast asking the user
							// to install a suitable app.
							Toast.makeText(mContext, "无法打开，请安装相应程序", Toast.LENGTH_SHORT).show();
						}
					} 	
	        });
			
		} catch (JSONException e) {
			// A missing name or filePath key stops binding early; later views keep the recycled
			// row's values.
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Caches a row's child views, looked up once per inflated row and stored as that row's tag.
	 */
	public class ViewHolder {
		ImageView ivIcon,ivSubMenu;
		TextView tvName,tvSize,tvDownOrOpen,tvDownloadPercent;
		Button btnOpen;
		RelativeLayout rlHideMenu;
		ProgressBar pgb;
	}
	
	/**
	 * 返回下载附件的选中的位置
	 */
	public int getPosition() {
		return mPosition;
	}

	/**
	 * The only writer of the field that getPosition returns.
	 */
	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}
	
		
}
