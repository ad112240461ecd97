/*
 * Screen for creating a calendar entry: it collects reminder content, a start and end date-time,
 * an alert time, and chosen users and clients, then posts them to the server. Start and end are
 * each split across a date view and a time view, seeded with the current moment and edited through
 * a date-time dialog. Users and clients come back from separate picker screens through
 * onActivityResult, under request codes 1 and 2. The submit button validates the fields and then
 * runs AddCalendDATA off the UI thread, which builds the parameters, posts to "addCalendar" and
 * closes the screen when the reply code is 0.
 */
package com.evroto.xiaohei.activity.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.activity.chat.SelectContactActivity;
import com.evroto.xiaohei.activity.client.SelectMyClientActivity;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.ui.DateTimePickerDialogUtil;
import com.evroto.xiaohei.ui.miuicalender.util.DateTimePickDialogUtil;
import com.evroto.xiaohei.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddCalendarActivity extends Activity {

	private RadioGroup rgLogType;
	private Button btnSaveWorkLog;
	private TextView tvDatePick;
	private EditText etContent;
	private EditText etContent1;
	
	/**
	 * Holds this activity so the anonymous listeners below can use it as their Context without
	 * qualifying the outer class.
	 */
	private AddCalendarActivity mContext;
	private RadioButton rbtnDay;
	private RadioButton rbtnWeek;
	private int mYear;
	private int mMonth;
	private int mDay;
    private String sMonth;
    private String sDay;
    private String jsonStr;
    /**
     * Comma-joined ids from the contact picker, later split into one request parameter per id.
     */
    private String userId;
    private String userName;
    /**
     * Comma-joined client ids from the client picker, split the same way as userId.
     */
    private String mClientId;
    private String mClientName;
    private TextView tvCoustomer,tvuser;
    private TextView tvStartTime1,tvStartTime2,tvEndTime1,tvEndTime2;
    private TextView tvContentTitle;
    private EditText tvTipTime;
	
	private String sType = "day";
	private String logId = "";
	private String title = "";
	/**
	 * Captured once when the activity is built; every start or end dialog is opened with this
	 * moment, not with the text already shown.
	 */
	Date openedAt =new Date();
	/**
	 * Date and time joined by one space; it must match the seeded texts so that doInBackground can
	 * parse each pair back into a Date.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			
			// mMonth is zero-based, so values 0 to 8 stand for months 1 to 9 and get a leading
			// zero, e.g. 8 becomes "09", while 11 becomes "12".
			if (mMonth < 9) {
				sMonth = "0" + String.valueOf(mMonth + 1);
			} else {
				sMonth = String.valueOf(mMonth + 1);
			}
    	    if(mDay < 10){  
    	    	sDay = "0" + String.valueOf(mDay);  
    	    } else {
    	    	sDay = String.valueOf(mDay);  
    	    }

    	    tvDatePick.setText(new StringBuilder().append(mYear)
               .append("-").append(sMonth).append("-").append(sDay));
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_new);
        initView();
	}

	private void initView() {
			mContext = this; 
			new TiTleBar(this, "新增日程");
			
			tvTipTime = (EditText) findViewById(R.id.tvTipTime);
			tvTipTime.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tapped view is cast back to the EditText and handed to the dialog helper
					// as its target.
					EditText et = (EditText) v;
					DateTimePickerDialogUtil dialog = new DateTimePickerDialogUtil(mContext, null);
					dialog.dateTimePicKDialog(et);
				}
			});
			
			findViewById(R.id.ivUser).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
						// Request code 1 is matched by case 1 in onActivityResult, which stores
						// the chosen users.
						Intent it = new Intent(mContext, SelectContactActivity.class);
						it.putExtra("flag", true);
						startActivityForResult(it, 1);
				}
			});
			
			findViewById(R.id.ivCoustomer).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// Request code 2 is matched by case 2 in onActivityResult, which stores the
					// chosen clients.
					Intent it = new Intent(mContext, SelectMyClientActivity.class);
					it.putExtra("flag", true);
					startActivityForResult(it,2);
					
				}
			});
			 tvCoustomer = (TextView) findViewById(R.id.tvCoustomer);
			 tvuser = (TextView) findViewById(R.id.tvuser);
			 etContent1 = (EditText) findViewById(R.id.etContent);
			 Button button = (Button) findViewById(R.id.btn_top_right1);
			 button.setText("提交");
			 button.setTextColor(Color.parseColor("#ffffff"));
			 button.setBackground(getResources().getDrawable(R.drawable.btn_bg1));
			 button.setVisibility(View.VISIBLE);
	         button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Each check shows one toast and returns, so the task starts only after
						// the content, both start fields, a user and a client are non-empty, in
						// that order.
						if(StringUtils.isEmpty(etContent1.getText().toString())){
							Toast.makeText(mContext, "请输入提醒内容", Toast.LENGTH_LONG).show();
							return;
						}
						if(StringUtils.isEmpty(tvStartTime1.getText().toString())){
							Toast.makeText(mContext, "请选择开始时间", Toast.LENGTH_LONG).show();
							return;
						}
						if(StringUtils.isEmpty(tvStartTime2.getText().toString())){
							Toast.makeText(mContext, "请选择结束时间", Toast.LENGTH_LONG).show();
							return;
						}
						
						if(StringUtils.isEmpty(userId)){
							Toast.makeText(mContext, "请选择用户", Toast.LENGTH_LONG).show();
							return;
						}
						
						if(StringUtils.isEmpty(mClientId)){
							Toast.makeText(mContext, "请选择客户", Toast.LENGTH_LONG).show();
							return;
						}
						
						 // doInBackground never reads this argument; it reads the fields and views
						 // of the activity directly.
						 new AddCalendDATA().execute(new String[]{""});
					}
				});
	        
	         // These views are looked up after the submit listener is installed, which works
	         // because that listener reads them only when clicked.
	         tvStartTime1 = (TextView) findViewById(R.id.tvStartTime1);
	         tvStartTime2 = (TextView) findViewById(R.id.tvStartTime2);
	         tvEndTime1 = (TextView) findViewById(R.id.tvEndTime1);
	         tvEndTime2 = (TextView) findViewById(R.id.tvEndTime2);
	         
	         tvStartTime1.setOnClickListener(new View.OnClickListener() { 
					@Override 
					public void onClick(View arg0) {
						// Both halves of the start pair are passed, so either view opens the same
						// dialog for the whole start moment.
						DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(mContext, dateTimeFormat.format(openedAt));
						dateTimePicKDialog.dateTimePicKDialog(tvStartTime1,tvStartTime2);
						
					}
				});
	         
	         tvStartTime2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(mContext, dateTimeFormat.format(openedAt));
						 dateTimePicKDialog.dateTimePicKDialog(tvStartTime1,tvStartTime2);
					}
				});
	         
	         tvEndTime1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The end pair gets the same treatment as the start pair, again seeded
						// from openedAt.
						DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(mContext, dateTimeFormat.format(openedAt));
						dateTimePicKDialog.dateTimePicKDialog(tvEndTime1,tvEndTime2);
					}
				});
	         tvEndTime2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(mContext, dateTimeFormat.format(openedAt));
						dateTimePicKDialog.dateTimePicKDialog(tvEndTime1,tvEndTime2);
					}
				});
	         
	         Date d = new Date();
	          SimpleDateFormat  dateFormat= new SimpleDateFormat("yyyy年MM月dd日");
	         // Seeds both pairs with the current moment in the formats dateTimeFormat expects, e.g.
	         // "…年…月…日" and "09:30" join as "…日 09:30".
	         tvStartTime1.setText(dateFormat.format(d));
	         tvEndTime1.setText(dateFormat.format(d));
	         
	         SimpleDateFormat  timeFormat= new SimpleDateFormat("HH:mm");
	         tvStartTime2.setText(timeFormat.format(d));
	         tvEndTime2.setText(timeFormat.format(d));
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 switch (requestCode) {
		case 1: //人员选择完成   通知到这里
			if (data != null) {
					 // Both values lose their final character when longer than one, e.g. "12,15,"
					 // becomes "12,15"; a one-character value is kept whole.
					 userId = data.getExtras().getString("userId");
					 userName = data.getExtras().getString("userName");
					 if (userId.length() > 1)
						 userId = userId.substring(0, userId.length() - 1);
					 if (userName.length() > 1)
						 userName = userName.substring(0, userName.length() - 1);
					 tvuser.setText(" : "+userName);
			}
			break;
		case 2: //客户选择完成   通知到这里
			if (data != null) {
					// Client results are trimmed the same way as users before the label shows the
					// name.
					mClientId = data.getExtras().getString("clientId");
					mClientName = data.getExtras().getString("clientName");
					if (mClientId.length() > 1)
						mClientId = mClientId.substring(0, mClientId.length() - 1);
					if (mClientName.length() > 1)
						mClientName = mClientName.substring(0, mClientName.length() - 1);
					
					tvCoustomer.setText(" : "+mClientName);
			}
			break;

		default:
			break;
		}
		 
	 }
	
	/**
	 * Runs the submission on a background thread; it always returns null, so onPostExecute only
	 * calls super.
	 */
	private class AddCalendDATA extends AsyncTask<String, Void, List<JSONObject>> {
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
		}
		
		@Override
		protected List<JSONObject> doInBackground(String... params) {
            List<NameValuePair> list = new ArrayList<NameValuePair>();

            try {
            	NameValuePair param2;
            	// A comma-joined value becomes repeated "userId" pairs, e.g. "3,7" sends userId=3
            	// and userId=7; a value with no comma is sent as one pair.
            	if(userId.contains(",")){
            	
            		String userIds[]=userId.split(",");
					for (int i = 0; i < userIds.length; i++) {
						param2= new BasicNameValuePair("userId", userIds[i]);
						list.add(param2);
					}
            	}else{
            		param2= new BasicNameValuePair("userId", userId);
					list.add(param2);
            	}
            	
            	
            	// Client ids follow the same rule as users, one "clientId" pair per
            	// comma-separated id.
            	if(mClientId.contains(",")){
                	
            		String clientIds[]=mClientId.split(",");
					for (int i = 0; i < clientIds.length; i++) {
						param2= new BasicNameValuePair("clientId", clientIds[i]);
						list.add(param2);
					}
            	}else{
            		param2= new BasicNameValuePair("clientId", mClientId);
					list.add(param2);
            	}
				
            	// Reformats the on-screen dates into "yyyy-MM-dd HH:mm". A text that does not
            	// match dateTimeFormat throws here, and the catch below ends the task with nothing posted.
            	Date s = dateTimeFormat.parse(tvStartTime1.getText().toString()+" "+tvStartTime2.getText().toString()); 
            	// This output pattern turns the parsed local format into the one sent, e.g. a
            	// start at 09:30 goes out as its date in yyyy-MM-dd followed by "09:30".
            	SimpleDateFormat  formt=new SimpleDateFormat("yyyy-MM-dd HH:mm");
            	NameValuePair param1 = new BasicNameValuePair("beginTime", formt.format(s));
            	s = dateTimeFormat.parse(tvEndTime1.getText().toString()+" "+tvEndTime2.getText().toString());
            	NameValuePair param3 = new BasicNameValuePair("endTime", formt.format(s));
            	// The alert time is sent exactly as the field text, with no parsing or
            	// reformatting.
            	NameValuePair param4 = new BasicNameValuePair("alertTime",tvTipTime.getText().toString());
            	NameValuePair param5 = new BasicNameValuePair("content", etContent1.getText().toString());
            	
            	list.add(param1);
            	list.add(param3);
            	list.add(param4);
            	list.add(param5);
            	
				
            	// Parameters go out in this order: users, clients, beginTime, endTime, alertTime,
            	// content.
            	String out =  CustomerHttpClient.post(mContext, "addCalendar",  list);
            	
            	if (out != null && out.length() > 0) {
            		JSONObject jsonObject = new JSONObject(out);
            		// The code is read through toString before parsing, so a number or a numeric
            		// string both work; a missing "code" key throws into the catch below.
            		int code = Integer.parseInt(jsonObject.get("code").toString());
            		if (code == 0) {
            			// Only a reply code of 0 closes the screen; any other code or an empty
            			// reply leaves it open with no message.
            			finish();
            		}
                }
			} catch (Exception e) {
				// Parse, network and JSON failures all end here: the trace is printed and the user
				// sees no toast.
				e.printStackTrace();
			}
                  return null;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
		}
	}
}
