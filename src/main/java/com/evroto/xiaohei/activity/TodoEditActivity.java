package com.evroto.xiaohei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.evroto.xiaohei.obj.TodoBean;
import com.evroto.xiaohei.utils.StringUtils;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.wheelview.ScreenInfo;
import com.evroto.xiaohei.wheelview.WheelMain;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class TodoEditActivity extends Activity {
	
	private Context mContext;
	private TodoBean mBean;
	private String flag;
	private EditText mContentEt;
	private String createTime = "";
	private Bundle bundle;
	/**
	 * Stays empty for a new item, so an empty id is sent and the handler later takes the real id
	 * from the reply's data bundle.
	 */
	private String mId = "";//修改备忘需要传id
	/**
	 * Not used here except to be returned unchanged in the result bundle, so the caller gets back
	 * the position it passed in.
	 */
	private int position = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todo_edit_activity);
		mContext = this;
		initView();
		String title = "添加备忘";
		//设置备忘录数据model
		mBean = new TodoBean();
		//获取activity传过来的数据
		bundle = this.getIntent().getExtras();
		if(bundle != null){
			flag = bundle.getString("flag");
			if("Edit".equals(flag)){
				mBean = (TodoBean) bundle.getSerializable("bean");
				if(mBean != null){
						mContentEt.setText(mBean.getTitle());
						createTime = mBean.getCreateTime();
						mId = mBean.getId();
						position = bundle.getInt("position", 0);
						title = "修改备忘";
				}
			}
		}
		new TiTleBar(TodoEditActivity.this, title, R.drawable.btn_ok, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String title = mContentEt.getText().toString();
				// The text is read at click time, so the latest edit is submitted; submitData does
				// the empty check.
				submitData(mId,title);
			}
		});
	}
	
	private void initView() {
		mContentEt = (EditText) findViewById(R.id.backlog_edit_content_et);
		

	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case AppConstant.Submit.SUBMIT_SUCCESS :
						String result_success = (String) msg.obj;
						ToastUtil.show(mContext, result_success);
						Intent intent = new Intent();
						// A null bundle means the activity was started with no extras, so there is
						// no caller to return a result to and the reminder list is opened instead.
						if(bundle == null){
							intent.setClass(TodoEditActivity.this, ReminderActivity.class);
							startActivity(intent);
						}else{
							// For a new item mId is "" and the id comes from the reply's data
							// under "id"; an edited item keeps the id it arrived with.
							mBean.setId("".equals(mId) ? msg.getData().getString("id") : mId);
							// The time is only empty for a new item or a bean without one, unless
							// the date dialog set it; it is then stamped as now in the same
							// yyyy-MM-dd HH:mm:ss pattern.
							if("".equals(createTime)){
								Date date = new Date();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置时间格式
								createTime = sdf.format(date); // 当期时间
							}
							mBean.setCreateTime(createTime);
							mBean.setTitle(mContentEt.getText().toString());
							Bundle bundle = new Bundle();
							bundle.putSerializable("bean", mBean);
							bundle.putInt("position", position);
							
							intent.putExtras(bundle);
							// Result code 5 tells the caller an existing item changed, and 6 that
							// a new one was added.
							if("Edit".equals(flag)){
								setResult(5, intent);
							}else{
								setResult(6, intent);
							}
						}
						finish();
						break;
				case AppConstant.Submit.SUBMIT_FAILURE :
						String result = (String) msg.obj;
						ToastUtil.show(mContext, result);
						break;
			}
		}
		
	};
	
	private void submitData(String idStr,String titleStr){
		// An empty title shows a prompt and nothing is sent.
		if(StringUtils.isEmpty(titleStr)){
			ToastUtil.show(mContext, "请输入事项");
		}else{
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("id", idStr);
			paramsMap.put("title", titleStr);
			String op = "addUpdateMyTodo";
			SubmitDataAsyn submitAsyn = new SubmitDataAsyn(mContext, mHandler, paramsMap);
			submitAsyn.execute(new String[] { op });
		}
	}
	
	/**
	 * Returns the current time shifted forward by the given hours and minutes; for example, hour 1
	 * and min 30 at 10:00:00 gives 11:30:00 on the same day.
	 */
	private String alertTime(int hour,int min){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置时间格式
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        date.add(Calendar.HOUR, hour);
        date.add(Calendar.MINUTE, min);
        return df.format(date.getTime());
	}
	
	private WheelMain wheelMain;
	/**
	 * Builds a date-time picker dialog set to the current moment; confirming stores
	 * wheelMain.getTime() in createTime, which the success handler then keeps instead of stamping
	 * the current time.
	 */
	private void creatDateDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview = inflater.inflate(R.layout.datepicker,
				null);
		timepickerview.setMinimumWidth(getWindowManager().getDefaultDisplay()
				.getWidth());
		ScreenInfo screenInfo = new ScreenInfo(TodoEditActivity.this);
		wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(year, month, day, hours, minute);
		
		final Dialog dialog = new AlertDialog.Builder(TodoEditActivity.this)
				.create();
		// The picker is put into the window after show() so it replaces the content the
		// AlertDialog installs when it is first shown.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(timepickerview);

		window.setGravity(Gravity.CENTER);
		Button sumbit = (Button) timepickerview.findViewById(R.id.btn_datetime_sure);
		Button cancle = (Button) timepickerview.findViewById(R.id.btn_datetime_cancle);
		
		sumbit.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createTime = wheelMain.getTime();
				dialog.dismiss();
			}
		});
		
		cancle.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
	}

}
