/*
 * Shows a floating caller card over the phone screen when an incoming number matches a stored
 * customer, and removes it when the call ends. onReceive, gated by the "call_pos" preference,
 * reads the call state. On ringing it strips an area-code prefix, looks the number up through
 * getResult, inflates the card and adds it to the WindowManager at the last saved position. On
 * idle it calls clearView. The window manager and view are static, so a later broadcast can remove
 * a card an earlier one added. onTouch, updateViewPosition and savePoint drag the card and persist
 * where it was dropped.
 */
package com.evroto.xiaohei.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.database.util.DBManager;

import java.util.ArrayList;

public class PhoneReceiver extends BroadcastReceiver implements
		View.OnTouchListener {

	private boolean isOpen = false;
	private LayoutInflater layoutInflater;
	private String name, id, moduleId;
	private Context mContext;
	private SharedPreferences mSharedata;
	private Holder mHolder;
	/**
	 * Shared across instances and reset to null by clearView; onReceive fetches it again when it
	 * is null.
	 */
	private static WindowManager wm;
	private static View view;
	private float x, y, mTouchStartX, mTouchStartY, mTouchEndX, mTouchEndY;
	private android.view.WindowManager.LayoutParams params;

	
	
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		mSharedata = Configmanage.getInstance().getSharedata(mContext);
		isOpen = mSharedata.getBoolean("call_pos", true);
		if (isOpen) {
			layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mHolder = new Holder();
			if (wm == null) {
				wm = (WindowManager) mContext.getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);
			}
			// 如果拨打电话
			if (intent.getAction().equals(
					Intent.ACTION_NEW_OUTGOING_CALL)) {

			} else {// 接听或挂断电话
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				switch (tm.getCallState()) {// 判断来电状态
				case TelephonyManager.CALL_STATE_IDLE:// 无呼叫状态
					if (view != null) {
						clearView();
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:// 电话铃响时

					String phoneNumber = intent
							.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					// Without a number there is nothing to look up, so no card is shown.
					if (phoneNumber == null) {
						break;
					}
					String regex = "^010[0-9]*";
					String regex1 = "^02[0-9]{8,9}";
					String regex2 = "^0[3-9][0-9]{9,10}";
					String replace = "010";
					String replace1 = "02[0-9]";
					String replace2 = "0[3-9][0-9]{2}";

					// Strips a leading area code so the suffix match in getResult can find numbers
					// stored without it. For example, 01012345678 becomes 12345678, 02112345678
					// loses "021" to become 12345678, and 05711234567 loses "0571" to become
					// 1234567. Other numbers, such as mobiles starting with 1, pass through
					// unchanged.
					if (phoneNumber.matches(regex)) {
						phoneNumber = phoneNumber.replaceFirst(replace, "");
					} else if (phoneNumber.matches(regex1)) {
						phoneNumber = phoneNumber.replaceFirst(replace1, "");
					} else if (phoneNumber.matches(regex2)) {
						phoneNumber = phoneNumber.replaceFirst(replace2, "");
					}

					result = getResult(mContext, phoneNumber);

					if (result == null || result.size() == 0) {
						return;
					}
					// getResult appends four values per matching row, so indices 0 to 3 hold the
					// first match and any further matches are ignored.
					name = result.get(0);
					id = result.get(1);
					String clientName = result.get(2);
					moduleId = result.get(3);

					mSharedata = Configmanage.getInstance().getSharedata(
							mContext);
					// Starts the card where it was last dropped, or at (0, 0) when no position has
					// been saved.
					mTouchEndX = mSharedata.getFloat("x", 0);
					mTouchEndY = mSharedata.getFloat("y", 0);
					view = layoutInflater.inflate(
							R.layout.called_screen_popup, null);
					mHolder.tvClientName = (TextView) view
							.findViewById(R.id.called_screen_popup_clientname);
					mHolder.tvContactName = (TextView) view
							.findViewById(R.id.called_screen_popup_contact_name);
					mHolder.tvContactNumber = (TextView) view
							.findViewById(R.id.called_screen_popup_contact_number);
					mHolder.ibtn_close = (ImageButton) view
							.findViewById(R.id.called_screen_popup_close);

					mHolder.tvClientName.setText(clientName);
					mHolder.tvContactName.setText(name);
					mHolder.tvContactNumber.setText(phoneNumber);

					mHolder.ibtn_close.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (view != null) {
								clearView();
							}
						}
					});

					params = new WindowManager.LayoutParams();
					params.gravity = Gravity.LEFT | Gravity.TOP;
					params.x = (int) mTouchEndX;
					params.y = (int) mTouchEndY;
					// TYPE_PRIORITY_PHONE lets the card sit above the incoming-call screen.
					// NOT_FOCUSABLE and NOT_TOUCH_MODAL send key input, and touches outside the
					// card, to the windows beneath.
					params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;

					params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

					params.format = PixelFormat.RGBA_8888;
					// 获得窗口大小
					Display display = wm.getDefaultDisplay();
					int height = display.getHeight();
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					// Full width and a third of the display height, e.g. 640 pixels on a
					// 1920-pixel-high screen.
					params.height = height / 3;

					// 显示悬浮窗口
					wm.addView(view, params);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:// 电话活动时
					break;
				}
			}
		}
	}
	
	
	
	ArrayList<String> result;
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		x = event.getRawX();
		y = event.getRawY() - 25; // 25是系统状态栏的高度
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Remembers where inside the card the finger landed, so dragging keeps that offset.
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			updateViewPosition();
			break;
		case MotionEvent.ACTION_UP:
			savePoint();
			break;
		}
		return true;
	}

	private void updateViewPosition() {
		// The window position is the raw pointer minus the grab offset. For example, a raw x of
		// 300 with a grab at 50 puts the card's left edge at 250.
		params.x = (int) (x - mTouchStartX);
		params.y = (int) (y - mTouchStartY);
		wm.updateViewLayout(view, params);
	}

	public void clearView() {
		// Nulling both static fields after removal means later calls do nothing until onReceive
		// adds a new card.
		if (wm != null) {
			wm.removeView(view);
			view = null;
			wm = null;
		}
	}

	public class Holder {
		TextView tvClientName, tvContactName, tvContactNumber;
		ImageButton ibtn_close;
		RelativeLayout mLayout;
	}

	private void savePoint() {
		SharedPreferences.Editor et = mSharedata.edit();
		// Stores the last pointer position, which the next ringing broadcast reads back as the
		// card's starting x and y.
		et.putFloat("x", x);
		et.putFloat("y", y);
		et.commit();
	}

	/**
	 * Returns name, client id, client name and module id for each customer whose mobile or
	 * telephone number ends with phoneNumber. The list is empty when nothing matches or any error
	 * occurs.
	 */
	private ArrayList<String> getResult(Context context, String phoneNumber) {
		ArrayList<String> resultList = new ArrayList<String>();
		DBManager mDbManager = DBManager.getInstance(context);

		Cursor cursor = null;
		try {
			// The database is opened for each lookup and closed in finally, along with the cursor,
			// even when the query throws.
			mDbManager.open();

			// 转义单引号，防止号码内容破坏SQL语句
			String escaped = phoneNumber.replace("'", "''");
			// The leading % makes this a suffix match on mobile or telephone, so 12345678 finds a
			// stored 01012345678.
			String sql = "SELECT userName,clientId,clientName,moduleId FROM customer_info WHERE mobile LIKE '%"
					+ escaped + "' OR telephone LIKE '%" + escaped + "'";
			cursor = mDbManager.executeSelect(sql);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String clientId = cursor.getString(1);
					String clientName = cursor.getString(2);
					String moduleId = cursor.getString(3);

					resultList.add(name);
					resultList.add(clientId);
					resultList.add(clientName);
					resultList.add(moduleId);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			mDbManager.close();
		}
		return resultList;
	}

}
