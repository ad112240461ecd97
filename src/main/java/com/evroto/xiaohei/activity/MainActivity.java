/*
 * Runs the app's main screen, which has two panes switched by the title bar's radio group. The
 * left pane is a list of task categories with counts fetched from "dynamicCount". The right pane
 * is a workbench fetched from "workbench", with a needle gauge, a sales ranking and six summary
 * figures. The activity also retries push registration through handler_push and a Timer, and keeps
 * the static counters tipCount and msgCount. Those counters are raised by pushed messages and
 * overwritten by a server recount that runs every 60 s between onResume and onPause. The static
 * mContext points at the live instance from onCreate until onDestroy, and the static methods reach
 * instance fields through it.
 */
package com.evroto.xiaohei.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.chat.AddressBookActivity;
import com.evroto.xiaohei.bean.TaskBean;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.db.QueryHelper;
import com.evroto.xiaohei.db.SQLHelper;
import com.evroto.xiaohei.push_xg.PushMessageAction;
import com.evroto.xiaohei.push_xg.XinGePushSwitch;
import com.evroto.xiaohei.ui.ExitDialog;
import com.evroto.xiaohei.ui.NotificationExtend;
import com.evroto.xiaohei.ui.SelectAddPopupWindow;
import com.evroto.xiaohei.ui.data.JsonDataFactory;
import com.evroto.xiaohei.utils.Cn2SpellUtil;
import com.evroto.xiaohei.utils.DateUtils;
import com.evroto.xiaohei.utils.JSONUtil;
import com.evroto.xiaohei.utils.JsonUtils;
import com.evroto.xiaohei.utils.SysExitUtil;
import com.evroto.xiaohei.view.AlertDialogEx;
import com.evroto.xiaohei.view.RoundedImageView;
import com.evroto.xiaohei.view.TitleView;
import com.evroto.xiaohei.view.xlistview.XListView;
import com.tencent.android.tpush.XGPushManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the title bar's radio group (onCheckedChanged) and to XListView's pull callbacks
 * (onRefresh, onLoadMore).
 */
public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener,XListView.IXListViewListener {
	
	private NotificationExtend notification = null;
	private SharedPreferences sharedata;
	/**
	 * Orientation setting read from shared preferences, defaulting to 1: 1 forces portrait, 2
	 * forces landscape, and any other value leaves the orientation as it is.
	 */
	private int screen;
    public static final String ACTION_UPDATE_DATE = "com.evroto.erp.activity.ACTION_UPDATE_DATE";
    public static final String ACTION_CLICKUPDATE_DATE = "com.evroto.erp.activity.ACTION_CLICKUPDATE_DATE";
    public static final String ACTION_PUSH_UPDATE_DATE = "com.evroto.erp.activity.ACTION_PUSH_UPDATE_DATE";
    private int bmpW;
	private int offset = 0;
	private int currIndex = 0;
	ViewPager pager;
	TextView t1,t2,t3,c1,c2,c3;
	private ImageView cursor;
	LocalActivityManager manager=null;
	private ExitDialog mDialog;
	private XListView mListview;
    public static int tipCount = 0;/**< 待办条数 */
    public static int msgCount = 0;/**< 消息条数 */
    private SelectAddPopupWindow menuWindow;
    private boolean regist_xinge = false;
    /**
     * Static handle on the live instance, set in onCreate and initLayout and cleared in onDestroy;
     * notify, startHeartbeat and stopHeartbeat do nothing while it is null.
     */
    private static MainActivity mContext = null;
    /**
     * Used only by registXinGePush to schedule retries; handler_push cancels it when code 888
     * arrives.
     */
    Timer timer = null; 
    private ImageButton 		btn_setting;
	private TitleView 			titleView;
	private ImageButton			btn_add;
	private ImageView mImageViewSpeed;
	/**
	 * Start angle of every needle rotation in startAnimation; the shown code never changes it, so
	 * each animation starts from 1 degree.
	 */
	private long begin=1;
    private Handler handler_push = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// Code 110 clears the registered flag and starts push registration, handing over this
    		// handler; 998 schedules another attempt in 5 s; 888 marks registration done and stops
    		// the retry timer.
    		switch(msg.what){
    		//重新注册
    		case 110:
    			regist_xinge = false;
    			XinGePushSwitch.openXinGePush(MainActivity.this, MainActivity.this.handler_push);
    			break;
    		case 998:
    			registXinGePush();
    			break;
    		case 888:
    			regist_xinge = true;
    			if(timer!=null){
    				timer.cancel();
    			}
    			break;
    		}
    		super.handleMessage(msg);
    	}
    };

    /** A pushed message: counted (notify) and its screen opened (parserMessage). */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// The pushed payload, a JSON string that notify and parserMessage both read.
    		String content = intent.getStringExtra(XGPushManager.EXTRA_CONTENT);
    		// Counts are updated first; parsing for navigation happens after, and its JSON errors
    		// are only logged.
    		MainActivity.notify(content);
    		try {
    			PushMessageAction.parserMessage(context, content);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    };

    /**
     * Target of the message 0 posted after every change to tipCount or msgCount.
     */
    public Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
		}
    };
    public Handler handlerNotify = new Handler() {
	
		// Runs on the main thread each time the heartbeat TimerTask fires, so the recount is
		// started from the main thread rather than from the timer's thread.
		@Override
		public void handleMessage(Message msg) {
		    //重计数
		    MainActivity.resetCount();
		}
	    };
	    

    
	    /**
	     * True while the warning dialog has not been raised for the current heartbeat cycle;
	     * startHeartbeat clears it when it shows the warning, and stopHeartbeat sets it again.
	     */
	    private Boolean showWram = true;
	    private Timer mTimer = null;
	    private TimerTask mTimerTask = null;
	    private AlertDialogEx dlgWarm = null;
	    
	    private Handler handlerWarm = new Handler() {
		
		// Builds the dialog only once, on the first message. A negative what dismisses the dialog
		// if it is showing and toasts that the connection succeeded; any other value shows the
		// dialog.
		@Override
		public void handleMessage(Message msg) {
		    if(null == dlgWarm){
			dlgWarm = new AlertDialogEx.Builder(MainActivity.this)
					     .setMessage("推送服务器连接失败\n信息可能会有一定的延迟")
					     .setNegativeButton("确定", null, true)
					     .create();
		    }
		    if (msg.what < 0) {
			if(dlgWarm.isShowing()){
			    dlgWarm.dismiss();
			}
			Toast.makeText(MainActivity.this, "推送服务器连接成功", Toast.LENGTH_SHORT).show();
		    } else {
			dlgWarm.show();
		    }
		}
	    };

	/**
	 * Setup order matters: no-title is requested before setContentView, the list and title are
	 * wired up, the first task fetch starts, then the push receiver is registered and registration
	 * begins with code 110.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysExitUtil.getInstance().addActivity(this);
		// requestWindowFeature has to come before setContentView; Android rejects feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mContext = this;
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		mListview = (XListView)findViewById(R.id.news_listview);
		mListview.setXListViewListener(this);
		// Pull-to-load-more is off; onRefresh and onLoadMore are empty, so the list is refreshed
		// through scroll state changes instead.
		mListview.setPullLoadEnable(false);
		mListview.setFooterDividersEnabled(false);
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 上一次加载结束后才重新加载
				if(isScroll){
					new GetTASK().execute("");
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		initLayout();
		initTileView();
		// First load of the task list; its result reaches initTask in onPostExecute.
		new GetTASK().execute("");
		registerReceiver(pushReceiver, new IntentFilter(XGPushManager.ACTION_PUSH_MESSAGE));
		// Starts push registration through handler_push with code 110.
		handler_push.sendEmptyMessage(110);
	}

	/**
	 * Checks the left tab first so the task list pane is the one shown, and loads the current
	 * user's avatar using CustomerHttpClient.mUserId.
	 */
	private void initTileView() {
		titleView = (TitleView)findViewById(R.id.view_title);
		titleView.getRg_title().check(R.id.rb_title_left);
		UserInfo.setHead(CustomerHttpClient.mUserId, titleView.getRoundImage(), false);
		titleView.setClickListener(null, null, this);
	}
	    
	    /**
	     * Schedules one attempt 5 s ahead on the shared timer. The task checks regist_xinge again
	     * when it runs; if registration is still pending it calls openXinGePush and posts 998,
	     * which calls this method again. The result is a retry every 5 s until code 888 sets the
	     * flag.
	     */
	    private void registXinGePush() {
		if(timer==null){
		timer = new Timer();
		}
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				if (!MainActivity.this.regist_xinge) {
					XinGePushSwitch.openXinGePush(
							MainActivity.this,
							MainActivity.this.handler_push);
					MainActivity.this.handler_push.sendEmptyMessage(998);
				}
			}
		};
		// 仅在尚未注册成功时安排注册
		if (!regist_xinge) {
			timer.schedule(timerTask, 5000);
		}
	}

    /**
     * Applies the orientation setting, creates the exit dialog and shows the ongoing notification.
     * It also starts a separate Timer that calls CustomerHttpClient.heartbeat every 60 s after a 2
     * s delay; startHeartbeat and stopHeartbeat do not touch that timer.
     */
    public void initLayout(){
        sharedata = Configmanage.getInstance().getSharedata(this);
        screen = sharedata.getInt("screen", 1);
        if(1==screen)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        else if(2==screen)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mDialog = new ExitDialog(this, R.style.MyDialog);
        notification = new NotificationExtend(this);
        notification.showNotification();
        mContext = this;
        new Timer().schedule(new TimerTask() {
		    @Override
		    public void run() {
			CustomerHttpClient.heartbeat(MainActivity.this);
		    }
}, 2000, 60*1000);
    }
    
    /**
     * Reads the orientation again in case the setting changed while the screen was away. The
     * notification is removed while the activity is in front, and the recount timer restarts.
     */
    protected void onResume(){
        super.onResume();
        screen = sharedata.getInt("screen", 1);
        if(1==screen)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        else if(2==screen)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if(null != notification){
        	notification.cancelNotification();
        }
        titleView.setTextRadio("动态", "工作台");
        startHeartbeat();
      
    }
    
    /**
     * Pairs with onResume, so the recount timer only runs while the activity is visible.
     */
    public void onPause(){
        super.onPause();
       

        stopHeartbeat();
    }
    
    /**
     * Unregisters the receiver registered in onCreate. Clearing mContext makes the static helpers
     * skip their work from then on.
     */
    public void onDestroy(){
        super.onDestroy();
        unregisterReceiver(pushReceiver);
        PushMessageAction.logoutOut(this);
        stopHeartbeat();
        mContext = null;
    }
    
    //监听键盘事件
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back does not finish the activity: it removes the notification and moves the task to the
        // background, so this instance and mContext survive. Menu toggles the exit dialog and
        // consumes the key; other keys go to the default handling.
        boolean flag = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
	    if(null != notification){
		notification.cancelNotification();
	    }
            moveTaskToBack(true);
        }else if(keyCode == KeyEvent.KEYCODE_HOME){
            moveTaskToBack(true);
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
        	if(mDialog.isShowing()){
        		mDialog.dismiss();
        	}else{
        		mDialog.show();
        	}
        	flag = false;
        }else{
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    
    /**
     * Returns false only when no instance is live. Otherwise it returns true, even when the
     * payload is not valid JSON or lacks "op" or "type", because those JSONExceptions are caught.
     * Only op "add" changes anything: type "note" bumps tipCount and forwards to TipsListActivity,
     * and type "chat" bumps msgCount and forwards to MessageActivity. For example,
     * {"op":"add","type":"chat"} moves msgCount from 3 to 4.
     */
    public static boolean notify(String data) {
		boolean rtn = false;
	
		if (mContext != null) {
	    	Log.i("notify", "MainActivity handle~   "+data);
			
			try {
			    JSONObject json = new JSONObject(data);
			    rtn = true;
			    String op = json.getString("op");
			    if("add".equals(op)){
			    	String type = json.getString("type");
			    	if("note".equals(type)){
			    		tipCount++;
			    		mContext.refreshHandler.sendEmptyMessage(0);
			    		TipsListActivity.notify(data);
			    	}else if("chat".equals(type)){
			    		msgCount++;
			    		mContext.refreshHandler.sendEmptyMessage(0);
			    		MessageActivity.notify(data);
			    	}
			    }
			} catch (JSONException e) {
			    e.printStackTrace();
			    Log.e("notify", "MainActivity err!");
			    rtn = true;
			}
	    }
		
		return rtn;
    }
    /** 启动心跳包传送 */
    public static void startHeartbeat() {
	 
	// The first call creates the Timer and its task, first run after 2 s and then every 60 s. A
	// second call made while the timer still exists starts nothing new; it raises the warning
	// dialog once, until stopHeartbeat resets showWram. MessageActivity.startHeartbeat is called
	// either way.
	if(null != mContext){
		 //启动新的计时器
	            if(null == mContext.mTimer){
	            	Log.i("notify", "MainActivity.startHeartbeat");
	        	mContext.mTimer = new Timer();
	        		// A fresh task is needed because a cancelled TimerTask cannot be scheduled
	        		// again; stopHeartbeat cancels the task and sets it to null.
	        		if (null == mContext.mTimerTask) {
	        			mContext.mTimerTask = new TimerTask() {
					
					@Override
					public void run() {
						// Runs on the Timer's own thread, so the recount is handed to
						// handlerNotify rather than started here.
						mContext.handlerNotify.sendEmptyMessage(0);
						System.gc();
					}
	        			};
	        		}
	        		
	        		
	                if (null != mContext.mTimer && null != mContext.mTimerTask) {
	                	mContext.mTimer.schedule(mContext.mTimerTask, 2 * 1000, 60 * 1000);
	                }
	            }else{
	        	if(mContext.showWram){
	        		mContext.handlerWarm.sendEmptyMessage(0);
			    mContext.showWram = false;
			}
	            }
		
	    MessageActivity.startHeartbeat();
	}
    }
    
    /** 关闭心跳包传送 */
    public static void stopHeartbeat() {
    	
    	// Does one last recount, then cancels the Timer and the task and sets both to null. A
    	// cancelled java.util.Timer cannot schedule again, so the next startHeartbeat has to build
    	// new objects.
    	if(null != mContext){
    		if(null != mContext.mTimer){
    			Log.i("notify", "MainActivity.stopHeartbeat");
	        	resetCount();
	        	mContext.mTimer.cancel();
	        	mContext.mTimer = null;
			    
			}
			if(null != mContext.mTimerTask){
			    mContext.mTimerTask.cancel();
			    mContext.mTimerTask = null;
			}
			
			//重置标志
		if(!mContext.showWram){
			    mContext.handlerWarm.sendEmptyMessage(-1);
		}
			mContext.showWram = true;
			
			MessageActivity.stopHeartbeat();
	    }
    }

    /**
     * nType 0 adjusts tipCount and 1 adjusts msgCount by a signed delta clamped at zero. For
     * example, tipCount 2 with setCount(0, -5) gives -3, which is clamped to 0. Other types change
     * nothing but still post the refresh. The refresh is posted through mContext, so a live
     * instance is expected.
     */
    public static void setCount(int nType, int nValue) {
    	switch (nType) {
    	case 0: // 待办
            tipCount += nValue;
            if (tipCount < 0) {
        	tipCount = 0;
            }
    	break;
			case 1: // 消息
		    msgCount += nValue;
		    if (msgCount < 0) {
			msgCount = 0;
		    }
		break;
		default:
		    break;
    	}
    	
    	mContext.refreshHandler.sendEmptyMessage(0);
    }
    
    /** 重计数 */
    public static void resetCount() {
		// Calls JsonDataFactory.xintiao on a new thread and overwrites both counts with the
		// server's "tipsCount" and "msgCount" strings parsed as ints. Any exception is only
		// printed. If msgCount fails to parse after tipsCount succeeded, tipCount keeps its new
		// value and msgCount keeps its old one.
		new Thread(){
		public void run() {
				super.run();
				try {
				JSONObject json = JsonDataFactory.getInstance().xintiao(mContext);
				tipCount = Integer.parseInt(json.getString("tipsCount"));
			    msgCount = Integer.parseInt(json.getString("msgCount"));
				mContext.refreshHandler.sendEmptyMessage(0);
				} catch(Exception e) {
		    	e.printStackTrace();
				}
	    };
		}.start();
    }

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
		}
	};
	
	/**
	 * Left shows ll_left and hides ll_right; right does the reverse and fetches the workbench
	 * again each time it is chosen.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_title_left:
		
			findViewById(R.id.ll_right).setVisibility(View.GONE);
			findViewById(R.id.ll_left).setVisibility(View.VISIBLE);
			break;
		case R.id.rb_title_right:
			findViewById(R.id.ll_right).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_left).setVisibility(View.GONE);
			new GetWorkbench().execute("");
			break;
		}
	}
	
	/**
	 * True while the gauge shows the month, meaning the next tap on R.id.aa switches to the year;
	 * each tap flips it.
	 */
	private boolean isYear=true;
	/**
	 * Only NumberFormatException maps to 0, so "12.5" gives 12.5 and "abc" gives 0; other
	 * exceptions are not caught here.
	 */
	private static float parseFloatOrZero(String s) {
		try {
			return Float.valueOf(s);
		} catch (NumberFormatException e) {
			return 0f;
		}
	}
	/**
	 * Fills the workbench pane from one server response: today's date, days left in the month,
	 * month progress with percentage and needle, the tap-to-toggle year view, rank text, the top
	 * three of the ranking and six summary figures.
	 */
	private void initRight(JSONObject jsonObject) {
		final TextView tvtimeleft = (TextView)findViewById(R.id.tvtimeleft);
		final TextView tvtimeright = (TextView)findViewById(R.id.tvtimeright);
		Date d = new Date();  
		SimpleDateFormat f = new SimpleDateFormat("MM");
		String s = f.format(d)+"月";
		SimpleDateFormat f1 = new SimpleDateFormat("dd");
		s+=f1.format(d)+"日";
		tvtimeleft.setText(s);
		// Days left excludes today: in a 30-day month on the 12th this gives 30 - 12 = 18.
		int currentDay = getCurrentMonthLastDay()-Integer.valueOf(f1.format(d));
		final String strMonthDay = "仅剩："+currentDay+"天";
		tvtimeright.setText(strMonthDay);
		final int lastDay = getDaysLeftInYear();
		final String yearDaysLeftText = "仅剩："+lastDay+"天";
		
		
		final TextView tvtimeleft1 = (TextView)findViewById(R.id.tvtimeleft1);
		final TextView tvtimeright1 = (TextView)findViewById(R.id.tvtimeright1);
		final TextView tvBfb = (TextView)findViewById(R.id.tvBfb);
		
		final float mAmount = parseFloatOrZero(JSONUtil.getJSONStr(jsonObject, "mAmount"));
		final float mGoal = parseFloatOrZero(JSONUtil.getJSONStr(jsonObject, "mGoal"));
		// Progress as a percentage of the goal: mAmount 50 with mGoal 200 gives "25.0%".
		final String monthBfb = ((mAmount*100)/mGoal)+"%";
		
		tvtimeleft1.setText("完成："+mAmount);
		tvtimeright1.setText("月目标："+mGoal);
		tvBfb.setText(monthBfb);
		
		mImageViewSpeed = (ImageView) findViewById(R.id.iv_needle);
		
		final float yAmount = parseFloatOrZero(JSONUtil.getJSONStr(jsonObject, "yAmount"));
		final float yGoal = parseFloatOrZero(JSONUtil.getJSONStr(jsonObject, "yGoal"));
		final String yearBfb = ((yAmount*100)/yGoal)+"%";
		
		// Maps progress onto a half-turn, so 50 of 200 becomes 45 degrees. With a zero goal the
		// float division gives Infinity or NaN, so a zero amount or goal is replaced by 1, which
		// equals begin and leaves the needle still.
		int mlocation =(int)((mAmount*180)/mGoal);
		if(mAmount==0||mGoal==0){
			mlocation = 1;
		}
		startAnimation(mlocation);
		// The values are captured as finals, so each tap recomputes both angles from the same
		// response, swaps every label and sweeps the needle again from begin.
		findViewById(R.id.aa).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int mlocation =(int)((mAmount*180)/mGoal);
				if(mAmount==0||mGoal==0){
					mlocation = 1;
				}
				int ylocation = (int)((yAmount*180)/yGoal);
				if(yAmount==0||yGoal==0){
					ylocation = 1;
				}
				if(isYear){
					isYear = false;
					tvtimeleft1.setText("完成："+yAmount+"万");
					tvtimeright1.setText("年目标："+yGoal+"万");
					tvBfb.setText(yearBfb);
					tvtimeright.setText(yearDaysLeftText);
					startAnimation(ylocation);
				}else{
					isYear = true;
					tvtimeleft1.setText("完成："+mAmount+"万");
					tvtimeright1.setText("月目标："+mGoal+"万");
					tvBfb.setText(monthBfb);
					tvtimeright.setText(strMonthDay);
					startAnimation(mlocation);
				}
			}
			
		});
		
		RoundedImageView mRoundedImageView1 = (RoundedImageView)findViewById(R.id.r1);
		RoundedImageView mRoundedImageView2 = (RoundedImageView)findViewById(R.id.r2);
		RoundedImageView mRoundedImageView3 = (RoundedImageView)findViewById(R.id.r3);
		
		TextView tvMonthMyRank = (TextView)findViewById(R.id.tvMonthMyRank);
		String myRank = 	JSONUtil.getJSONStr(jsonObject, "myRank");
		// Ranks 1 to 3 get a different closing phrase from every other rank; the number itself is
		// shown in red in both cases.
		if(myRank.equals("1")||myRank.equals("2")||myRank.equals("3")){
			tvMonthMyRank.setText(Html.fromHtml("本月回款排名：第 <strong><font size=\"7\" color=\"#ff0000\">"+myRank+"</font></strong> 名，牛B！"));
		}else{
			tvMonthMyRank.setText(Html.fromHtml("本月回款排名：第 <strong><font size=\"7\" color=\"#ff0000\">"+myRank+"</font></strong> 名，全力以赴"));
		}
		
		
		
		// The first three entries of "ranking" fill the podium views in order, each with an avatar
		// by userId and a name.
		JSONArray jsonArray = JSONUtil.getJSONOarray(jsonObject, "ranking");
		TextView tvRank1 = (TextView)findViewById(R.id.tvRank1);
		JSONObject obj1 = JSONUtil.getJSONOarray(jsonArray, 0);
		
		UserInfo.setHead(JSONUtil.getJSONStr(obj1, "userId"), mRoundedImageView1, false);
		tvRank1.setText(JSONUtil.getJSONStr(obj1, "userName"));
		
		TextView tvRank2 = (TextView)findViewById(R.id.tvRank2);
		 obj1 = JSONUtil.getJSONOarray(jsonArray, 1);
		UserInfo.setHead(JSONUtil.getJSONStr(obj1, "userId"), mRoundedImageView2, false);
		tvRank2.setText(JSONUtil.getJSONStr(obj1, "userName"));
		
		
		TextView tvRank3 = (TextView)findViewById(R.id.tvRank3);
		 obj1 = JSONUtil.getJSONOarray(jsonArray, 2);
		 tvRank3.setText(JSONUtil.getJSONStr(obj1, "userName"));
		UserInfo.setHead(JSONUtil.getJSONStr(obj1, "userId"), mRoundedImageView3, false);
		
		TextView mTv1 = (TextView)findViewById(R.id.tv1);
		TextView mTv2 = (TextView)findViewById(R.id.tv2);
		TextView mTv3 = (TextView)findViewById(R.id.tv3);
		TextView mTv4 = (TextView)findViewById(R.id.tv4);
		TextView mTv5 = (TextView)findViewById(R.id.tv5);
		TextView mTv6 = (TextView)findViewById(R.id.tv6);
		// Each tile shows its server value (data1 to data6) in white, followed by a line break and
		// a fixed label.
		mTv1.setText(Html.fromHtml("<font color=\"#ffffff\">"+JSONUtil.getJSONStr(jsonObject, "data1")+"</font><br/>未成交商机"));
		mTv2.setText(Html.fromHtml("<font color=\"#ffffff\">"+JSONUtil.getJSONStr(jsonObject, "data2")+"</font><br/>本周日程"));
		mTv3.setText(Html.fromHtml("<font color=\"#ffffff\">"+JSONUtil.getJSONStr(jsonObject, "data3")+"</font><br/>未完成订单"));
		mTv4.setText(Html.fromHtml("<font color=\"#ffffff\">"+JSONUtil.getJSONStr(jsonObject, "data4")+"</font><br/>本周累收款"));
		mTv5.setText(Html.fromHtml("<font color=\"#ffffff\">"+JSONUtil.getJSONStr(jsonObject, "data5")+"</font><br/>本月销售额"));
		mTv6.setText(Html.fromHtml("<font color=\"#ffffff\">"+JSONUtil.getJSONStr(jsonObject, "data6")+"</font><br/>本月费用"));
	}
	
	/**
	 * Rotates the needle from begin to end degrees over 4 s. The pivot at relative (1, 1) is the
	 * image's bottom-right corner, and fillAfter keeps the needle at its end angle once the
	 * animation stops.
	 */
	protected void startAnimation(int end) {
		 AnimationSet animationSet = new AnimationSet(true);
		 Log.i("", "********************begin:"+begin+"***end:"+end);
		    RotateAnimation rotateAnimation = new RotateAnimation(begin,end,Animation.RELATIVE_TO_SELF,1,Animation.RELATIVE_TO_SELF,1f); 
		    rotateAnimation.setDuration(4000); 
		    animationSet.addAnimation(rotateAnimation);  
		    animationSet.setFillAfter(true); 
		    mImageViewSpeed.startAnimation(animationSet);
	}

	/**
	 * Setting the day to 1 and then rolling the day back by one wraps within the same month
	 * without changing it, which lands on the month's last day; in February 2024 this gives 29.
	 */
	public static int getCurrentMonthLastDay()
	{
	    Calendar a = Calendar.getInstance();      
	    a.set(Calendar.DATE, 1);
	    a.roll(Calendar.DATE, -1);
	    return a.get(Calendar.DATE);
	}
	
	/**
	 * Measures from now to midnight starting Dec 31 of this year and truncates to whole days. At
	 * 10:00 on Dec 30 the gap is 38 h, which gives 1; any time on Dec 31 gives 0, because a
	 * negative gap of under a day truncates toward zero. A parse failure gives 0.
	 */
	public static int getDaysLeftInYear()
	{
		Calendar calendar = Calendar.getInstance();
		int plusDay;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date lastDate = simpleDateFormat.parse(calendar.get(Calendar.YEAR)+"-12-31");
	        calendar.setTime(lastDate);
		     Date date = calendar.getTime();
		     long diff = date.getTime() - new Date().getTime();
		     plusDay = new Long(diff / (1000 * 60 * 60 * 24)).intValue();
		} catch (ParseException e) {
			plusDay=0;
			e.printStackTrace();
		}
		return plusDay;
	}
	
	/**
	 * Builds the eight categories in a fixed order, each taking its count string from the
	 * response's "count" object under its type key, and installs a new adapter, replacing the list
	 * on every fetch.
	 */
	public void initTask(JSONObject jsonObject){
		JSONObject jsonObject1=JSONUtil.getJSONObject(jsonObject, "count");
		ArrayList<TaskBean> taskBeans = new ArrayList<TaskBean>();
		
		TaskBean taskBean = new TaskBean();
		taskBean.setName("审批");
		taskBean.setType("approval");
		taskBean.setCount(JSONUtil.getJSONStr(jsonObject1, "approval"));
		taskBean.setImageUrl(R.drawable.task_icon1);
		taskBeans.add(taskBean);
		
		TaskBean taskBean2 = new TaskBean();
		taskBean2.setName("任务");
		taskBean2.setType("task");
		taskBean2.setCount(JSONUtil.getJSONStr(jsonObject1, "task"));
		taskBean2.setImageUrl(R.drawable.task_icon2);
		taskBeans.add(taskBean2);
		
		TaskBean taskBean3 = new TaskBean();
		taskBean3.setName("通知");
		taskBean3.setType("advice");
		taskBean3.setCount(JSONUtil.getJSONStr(jsonObject1, "advice"));
		taskBean3.setImageUrl(R.drawable.task_icon3);
		taskBeans.add(taskBean3);
		
		TaskBean taskBean4 = new TaskBean();
		taskBean4.setName("会议");
		taskBean4.setType("meeting");
		taskBean4.setCount(JSONUtil.getJSONStr(jsonObject1, "meeting"));
		taskBean4.setImageUrl(R.drawable.task_icon4);
		taskBeans.add(taskBean4);
		
		TaskBean taskBean5 = new TaskBean();
		taskBean5.setName("邮件");
		taskBean5.setType("mail");
		taskBean5.setCount(JSONUtil.getJSONStr(jsonObject1, "mail"));
		taskBean5.setImageUrl(R.drawable.task_icon5);
		taskBeans.add(taskBean5);
		
		TaskBean taskBean7 = new TaskBean();
		taskBean7.setName("知识");
		taskBean7.setType("knowledge");
		taskBean7.setCount(JSONUtil.getJSONStr(jsonObject1, "knowledge"));
		taskBean7.setImageUrl(R.drawable.task_icon6);
		taskBeans.add(taskBean7);
		
		TaskBean taskBean8 = new TaskBean();
		taskBean8.setName("日志");
		taskBean8.setType("log");
		taskBean8.setCount(JSONUtil.getJSONStr(jsonObject1, "log"));
		taskBean8.setImageUrl(R.drawable.task_icon7);
		taskBeans.add(taskBean8);
		
		
		TaskBean taskBean9 = new TaskBean();
		taskBean9.setName("客户");
		taskBean9.setType("client");
		taskBean9.setCount(JSONUtil.getJSONStr(jsonObject1, "client"));
		taskBean9.setImageUrl(R.drawable.task_icon8);
		taskBeans.add(taskBean9);
		
		TaskAdapter mTaskAdapter = new TaskAdapter(taskBeans);
		mListview.setAdapter(mTaskAdapter);
	}

	/**
	 * month is 1-based and is shifted for Calendar's 0-based months; then the same
	 * day-1-and-roll-back step finds the last day, so (2023, 2) returns 28.
	 */
	public static int getMonthLastDay(int year, int month)
	{
	    Calendar a = Calendar.getInstance();      
	    a.set(Calendar.YEAR, year);
	    a.set(Calendar.MONTH, month - 1);
	    a.set(Calendar.DATE, 1);
	    a.roll(Calendar.DATE, -1);
	    return a.get(Calendar.DATE);
	}
	/**
	 * Empties table T_AD_YH in hzm.db, then inserts one row per user keyed by "ID". Each row
	 * stores a spelling of the name as PYJC and converts the department name the same way, and
	 * every insert goes through its own SQLHelper. The address book opens after all rows are
	 * written.
	 */
	protected void initUserData(List<JSONObject> arrayList) {
		QueryHelper query = new QueryHelper(mContext, "hzm.db");
		query.setSql("DELETE FROM T_AD_YH");
		query.executeSQL();
		for(int i=0;i<arrayList.size();i++){
			JSONObject jsonObj=arrayList.get(i);
			JSONObject obj =new JSONObject();
			JsonUtils.put(obj , "PYJC", Cn2SpellUtil.converterToSpell(JsonUtils.getJsonString(jsonObj, "name")));
			JsonUtils.put(obj , "ID", JsonUtils.getJsonString(jsonObj, "id"));
			JsonUtils.put(obj , "NAME", JsonUtils.getJsonString(jsonObj, "name"));
			JsonUtils.put(obj , "DEPTNAME", Cn2SpellUtil.converterToSpell(JsonUtils.getJsonString(jsonObj, "deptName")));
			JsonUtils.put(obj , "DUTY", JsonUtils.getJsonString(jsonObj, "duty"));
			SQLHelper sqlHelper = new SQLHelper(mContext, "T_AD_YH");
			sqlHelper.addJsonOjbect(obj, "ID");
			sqlHelper.autoUpdate("hzm.db", true);
		}

		startActivity(new	Intent(mContext,AddressBookActivity.class));
		
	}
	 /**
	  * Ends both pull indicators and stamps the refresh time; GetTASK calls it whether or not data
	  * arrived.
	  */
	 private void onLoad() {
		 	mListview.stopRefresh();
		 	mListview.stopLoadMore();
		 	mListview.setRefreshTime(DateUtils.formatDate(new Date()));
	        
	    }
	@Override
	public void onRefresh() {
		
	}
	@Override
	public void onLoadMore() {
		
	}
	/** 
	 * 异步获取数据 
	 */  
	public boolean isScroll = true;
	/**
	 * Posts "dynamicCount" and turns a non-empty reply into one JSON object. An empty reply or any
	 * exception gives an empty list, so initTask is skipped but onLoad still runs.
	 */
	private class GetTASK extends AsyncTask<String,Void,List<JSONObject>>{  
	  
	    @Override  
	    protected void onPreExecute() {  
	        super.onPreExecute();  
	    }  
	  
	    @Override  
	    protected List<JSONObject> doInBackground(String... params) {  
	    	isScroll = false;
	        List<JSONObject> arrayList=new ArrayList<JSONObject>();
	        try {
				String out = CustomerHttpClient.post(mContext,"dynamicCount");
				if(null!=out&&out.length()>0){
					JSONObject jsonObject = new JSONObject(out);
					arrayList.add(jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return arrayList;  
	    }  
	  
	    @Override  
	    protected void onPostExecute(List<JSONObject> result) {  
	        super.onPostExecute(result);  
	        isScroll = true;
	        if(result.size()>0){
	        	initTask(result.get(0));
	        }
	        onLoad();
	    }  
	}  
	
	/**
	 * Posts "userList" and collects the elements of "list" only when "code" is 0. A non-zero code,
	 * an empty reply or an error gives an empty list, and then the user table is left untouched.
	 */
	private class GetUserDATA extends AsyncTask<String,Void,List<JSONObject>>{  
		  
	    @Override  
	    protected void onPreExecute() {  
	        super.onPreExecute();  
	    }  
	  
	    @Override  
	    protected List<JSONObject> doInBackground(String... params) {  
	        List<JSONObject> arrayList=new ArrayList<JSONObject>();
	        try {
				String out = CustomerHttpClient.post(mContext,"userList");
				if(null!=out&&out.length()>0){
					JSONObject jsonObject = new JSONObject(out);
					int code=Integer.parseInt(jsonObject.get("code").toString());
					if(code==0){
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							arrayList.add(jsonObject);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return arrayList;  
	    }  
	  
	    @Override  
	    protected void onPostExecute(List<JSONObject> result) {  
	        super.onPostExecute(result);  
	        if(result.size()>0){
	        	initUserData(result);
	        }
	    }  
	} 
	
	/**
	 * Follows GetWorkbench's flow into initRight; only the second argument passed to
	 * CustomerHttpClient.post differs.
	 */
	private class GetMRMY extends AsyncTask<String,Void,List<JSONObject>>{  
		  
	    @Override  
	    protected void onPreExecute() {  
	        super.onPreExecute();  
	    }  
	  
	    @Override  
	    protected List<JSONObject> doInBackground(String... params) {  
	        List<JSONObject> arrayList=new ArrayList<JSONObject>();
	        try {
				String out = CustomerHttpClient.post(mContext,"");
				if(null!=out&&out.length()>0){
					JSONObject jsonObject = new JSONObject(out);
					arrayList.add(jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return arrayList;  
	    }  
	  
	    @Override  
	    protected void onPostExecute(List<JSONObject> result) {  
	        super.onPostExecute(result);  
	        if(result.size()>0){
	        	initRight(result.get(0));
	        }
	    }  
	} 
	
	/**
	 * Started each time the right tab is selected; initRight runs in onPostExecute on the main
	 * thread, and only when a response was parsed.
	 */
	private class GetWorkbench extends AsyncTask<String,Void,List<JSONObject>>{  
		  
	    @Override  
	    protected void onPreExecute() {  
	        super.onPreExecute();  
	    }  
	  
	    @Override  
	    protected List<JSONObject> doInBackground(String... params) {  
	        List<JSONObject> arrayList=new ArrayList<JSONObject>();
	        try {
				String out = CustomerHttpClient.post(mContext,"workbench");
				if(null!=out&&out.length()>0){
					JSONObject jsonObject = new JSONObject(out);
					arrayList.add(jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return arrayList;  
	    }  
	  
	    @Override  
	    protected void onPostExecute(List<JSONObject> result) {  
	        super.onPostExecute(result);  
	        if(result.size()>0){
	        	initRight(result.get(0));
	        }
	    }  
	}
	
	
	/**
	 * Position doubles as the item id, and each row is inflated fresh on every getView call.
	 */
	class TaskAdapter extends BaseAdapter{
		ArrayList<TaskBean> taskBeans;

		public TaskAdapter(ArrayList<TaskBean> taskBeans) {
			super();
			this.taskBeans = taskBeans;
		}

		@Override
		public int getCount() {
			return taskBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return taskBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TaskBean taskBean = taskBeans.get(position);
			View view = LayoutInflater.from(mContext).inflate(R.layout.maintask_list_item, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.news_item_type);
			TextView tvName1 = (TextView)view.findViewById(R.id.tv_name1);
			TextView tvName2 = (TextView)view.findViewById(R.id.tv_name2);
			tvName1.setText(taskBean.getName());
			// A count of "" or "0" shows the empty-state text and hides the red mark; any other
			// count is worked into the text, and the mark stays as the fresh layout has it.
			if(taskBean.getCount().equals("")||taskBean.getCount().equals("0")){
				tvName2.setText("暂无任何消息");
				view.findViewById(R.id.iv_mark_red).setVisibility(View.INVISIBLE);
			}else{
				tvName2.setText("您有"+taskBean.getCount()+"条待接受的"+taskBean.getName());
			}

			imageView.setBackground(getResources().getDrawable(taskBean.getImageUrl()));
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The row's type and display name go as extras to TipsListActivity.
					Intent intent = new Intent(mContext,TipsListActivity.class);
					intent.putExtra("task", taskBean.getType());
					intent.putExtra("name", taskBean.getName());
					startActivity(intent);
				}
			});
			
			return view;
		}
		
	}
	
}
