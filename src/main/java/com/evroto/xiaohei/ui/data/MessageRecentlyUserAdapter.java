/*
 * Fills rows of the msg_online_user_list layout from recent-conversation JSON objects, one object
 * per position. getView reads id, name, msg, type, time, msgType and count from each object. It
 * builds a preview line whose wording depends on whether the conversation is a group or dept or a
 * single user, and on the message kind. The time goes through DateUtils, and the unread badge
 * shows only when the count is above zero. A missing key raises JSONException, which is printed,
 * and the row stays partly filled.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.DateUtils;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageRecentlyUserAdapter extends BaseAdapter {
	
	private Context mContext = null;
	private List<JSONObject> mData;
	private LayoutInflater mInflater;
	
	
	public MessageRecentlyUserAdapter(Context context, List<JSONObject> data) {
		mContext = context;
		mData = data;
		mInflater = LayoutInflater.from(mContext);
		// Configmanage's shared data is fetched once with this context when the adapter is built.
		Configmanage.getInstance().getSharedata(context);
		
		
		
		InputStream inStream = context.getResources().openRawResource(R.drawable.default_head);//读取默认图像地址
		BitmapFactory.decodeStream(inStream);
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh Holder is made on every call, but a recycled row replaces it with the one stored
		// in its tag.
		Holder mHolder = new Holder();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.msg_online_user_list,
					null);
			mHolder.icon = (ImageView) convertView.findViewById(R.id.usericon);
			mHolder.name = (TextView) convertView
					.findViewById(R.id.displayname);
			mHolder.sign = (TextView) convertView
					.findViewById(R.id.usersign);
			mHolder.date = (TextView) convertView
					.findViewById(R.id.date);
			mHolder.count = (TextView) convertView
					.findViewById(R.id.count);
			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}
		JSONObject json = mData.get(position);
		try {
			String userId = json.getString("id");
			String name = json.getString("name");
			String sign = json.getString("msg");
			String type = json.getString("type"); //dept，group代表群组，否则为个人
			String date = json.getString("time");
			String msgType = json.getString("msgType");
			// count arrives as a string; a non-numeric value throws NumberFormatException, which
			// the JSONException catch below does not handle.
			int count = Integer.parseInt(json.getString("count"));

			mHolder.name.setText(
					name);

			// Group and dept conversations key the head image by the type string itself. Their
			// previews are prefixed with sendName when the object has one, and otherwise with an
			// empty string.
			if ("group".equals(type) || "dept".equals(type)) {
				String sendName = "";
				if (json.has("sendName")) {
					sendName = json.getString("sendName");
				}
				UserInfo.setHead(type, mHolder.icon, false);
				if(msgType.equals("sounds"))
					mHolder.sign.setText(sendName + ":[语音]");
				else if(msgType.equals("content"))
					mHolder.sign.setText(sendName + sign);
				else if(msgType.equals("image"))
					mHolder.sign.setText(sendName + ":[图片]");
				else if(msgType.equals("affix"))
					mHolder.sign.setText(sendName + ":[文件]");
				else if(msgType.equals("location"))
					mHolder.sign.setText(sendName + ":[位置]");
				else
					mHolder.sign.setText(sendName + sign);

			} else {
				// A single user's head is keyed by userId. Text content drops everything up to and
				// including the first colon: "a:hello" shows "hello", and with no colon indexOf
				// returns -1, so the whole text stays.
				UserInfo.setHead(userId, mHolder.icon, false);
				if(msgType.equals("sounds"))
					mHolder.sign.setText("[语音]");
				else if(msgType.equals("content"))
					mHolder.sign.setText(sign.subSequence(sign.indexOf(":")+1, sign.length()));
				else if(msgType.equals("image"))
					mHolder.sign.setText("[图片]");
				else if(msgType.equals("affix"))
					mHolder.sign.setText("[文件]");
				else if(msgType.equals("location"))
					mHolder.sign.setText("[位置]");
				else
					mHolder.sign.setText("[未知类型]");
			}
			// The raw time string is passed to DateUtils.formatDate along with the pattern
			// yyyy-MM-dd HH:mm:ss.
			mHolder.date.setText(DateUtils.formatDate(date,
					"yyyy-MM-dd HH:mm:ss"));
			mHolder.count.setText("" + count);
			// The count text is always set, but the badge is hidden for zero or any negative
			// value.
			if (count > 0) {
				mHolder.count.setVisibility(View.VISIBLE);
			} else {
				mHolder.count.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	public class Holder {
		ImageView icon;
		TextView name,sign,date,count;
	}
	
}
