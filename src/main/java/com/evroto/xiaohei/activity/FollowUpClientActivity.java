/*
 * Records a follow-up visit for a client and submits it to the server. The client comes either
 * from the launching intent's extras or from a chooser screen. The follow-up method comes from a
 * server-loaded list in a dialog, and the location comes from a location picker. Photos are
 * collected in the shared static list in Bimp from the camera or an album screen, and a GridView
 * shows them. On save, the fields and Base64-encoded photos are packed into one JSON string and
 * posted by SubmitDataAsyn. That task reports back through mHandler, which opens the client's
 * detail screen on success.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.client.MyClientActivity;
import com.evroto.xiaohei.activity.location.SelectLocationActivity;
import com.evroto.xiaohei.activity.photo.GalleryActivity;
import com.evroto.xiaohei.activity.photo.ImageFile;
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.obj.ClientBean;
import com.evroto.xiaohei.obj.FollowUpMethodBean;
import com.evroto.xiaohei.photo.BitmapUtils;
import com.evroto.xiaohei.photo.adapter.GridAdapter;
import com.evroto.xiaohei.photo.util.Bimp;
import com.evroto.xiaohei.photo.util.ImageItem;
import com.evroto.xiaohei.ui.data.FollowUpClientAdapter;
import com.evroto.xiaohei.ui.data.FollowUpMethodAdapter;
import com.evroto.xiaohei.utils.ToastUtil;
import com.evroto.xiaohei.wheelview.ScreenInfo;
import com.evroto.xiaohei.wheelview.WheelMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUpClientActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private final String TAG = FollowUpClientActivity.class.getSimpleName();
	private View view;
	private Context mContext;
	private RelativeLayout rlChooseClient;
	private RelativeLayout rlChooseFollowUpMethod;
	private RelativeLayout mLocationBt;
	private Button btnSave;
	private Bundle bundle;
	private String mUserid;
	private String mHost;
	private String mModuleID;
	private SharedPreferences mSharedata;
	private FollowUpMethodAdapter adapter;
	private ArrayList<FollowUpMethodBean> dataMethod;
	private ArrayList<ClientBean> clientData;
	private FollowUpMethodBean bean;
	private FollowUpClientAdapter clientAdapter;
	private TextView tvFollowUpClient;
	private TextView tvFollowUpMethod;
	private TextView tvFollowUpDate;
	private HashMap<String, String> map = new HashMap<String, String>();
	private EditText etInputFollowUpContent;
	private String sMethod;// 跟进方式名称
	private String sMethodValue;// 跟进方式值
	private DisplayMetrics dm;
	private GridView mGridView;
	private RelativeLayout loading;
	private static final int CAMERA_WITH_DATA = 3023;
	private String FileName;
	private ImageView mLocationIv;
	private TextView mLocationTv;
	private String mClientId;
	private String mClientName;
	/**
	 * Decoded in onCreate from the add-picture drawable and held in a public static field.
	 */
	public static Bitmap bimap;
	/**
	 * Cache directory under external storage for camera photos; onActivityResult builds the same
	 * path by hand when it saves a thumbnail.
	 */
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/EVROTO/CameraCache");
	/**
	 * Receives the outcome of SubmitDataAsyn on the main thread. On success it closes this screen
	 * and opens the client detail for clientId. On failure it shows msg.obj as the error text.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case AppConstant.Submit.SUBMIT_SUCCESS:
				ToastUtil.show(mContext, "添加成功");
				FollowUpClientActivity.this.finish();
				// clientId is copied from mClientId in submitData just before the task starts, so
				// it names the client that was actually submitted.
				Intent intent = new Intent(FollowUpClientActivity.this, ClientDetailActivity.class);
				intent.putExtra("clientId", clientId);
				FollowUpClientActivity.this.startActivity(intent);
				break;
			case AppConstant.Submit.SUBMIT_FAILURE:
				String result = (String) msg.obj;
				ToastUtil.show(mContext, result);
				break;
			default:
				break;
			}
		}
	};
	private GridAdapter gadapter;
	public int mScreenWidth;
	private String clientId;
	private String mAddress = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView and initView so the bitmap exists before the photo
		// grid's adapter is attached.
		bimap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clientdetail_client_follow_up);

		initData();
		initView();
	}

	/**
	 * Reads the user id and host from shared preferences. A launch bundle may preset the client
	 * through the "clientID" and "clientName" extras.
	 */
	private void initData() {
		mContext = this;
		// Bimp holds the selected photos in static state shared with the album screens, so it is
		// emptied here to drop photos left from an earlier session.
		Bimp.clear();
		dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mSharedata = Configmanage.getInstance().getSharedata(FollowUpClientActivity.this);
		mUserid = mSharedata.getString("userid", null);
		mHost = mSharedata.getString("host", null);
		bundle = getIntent().getExtras();

		if (bundle != null) {
			mModuleID = bundle.getString("moduleID");
			mClientId = bundle.getString("clientID");
			mClientName = bundle.getString("clientName");
		}
		dataMethod = new ArrayList<FollowUpMethodBean>();
		clientData = new ArrayList<ClientBean>();

		adapter = new FollowUpMethodAdapter(mContext, dataMethod);
		clientAdapter = new FollowUpClientAdapter(mContext, clientData);
		// 实例化网格适配器
		gadapter = new GridAdapter(this);

	}

	/**
	 * Binds views and listeners and starts a grid refresh through loading(). The date field is
	 * filled with today's date, which submitData later sends as visitDate.
	 */
	private void initView() {
		new TiTleBar(this, "客户跟进");

		tvFollowUpDate = (TextView) findViewById(R.id.FollowUpClient_tv_follow_up_date);
		rlChooseClient = (RelativeLayout) findViewById(R.id.FollowUpClient_relyout_choose_client);
		tvFollowUpClient = (TextView) findViewById(R.id.FollowUpClient_tv_follow_up_client);
		etInputFollowUpContent = (EditText) findViewById(R.id.FollowUpClient_et_input_follow_up_content);
		mGridView = (GridView) findViewById(R.id.noScrollgridview);

		mGridView.setVisibility(View.VISIBLE);
		mGridView.setAdapter(gadapter);

		loading();
		rlChooseFollowUpMethod = (RelativeLayout) findViewById(R.id.FollowUpClient_relyout_follow_up_method);

		tvFollowUpMethod = (TextView) findViewById(R.id.FollowUpClient_tv_follow_up_method);

		mLocationBt = (RelativeLayout) findViewById(R.id.FollowUpClient_relyout_location);
		mLocationIv = (ImageView) findViewById(R.id.FollowUpClient_iv_location);
		mLocationTv = (TextView) findViewById(R.id.FollowUpClient_tv_location);

		btnSave = (Button) findViewById(R.id.FollowUpClient_btn_save);

		mGridView.setOnItemClickListener(this);
		mLocationBt.setOnClickListener(this);
		rlChooseFollowUpMethod.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		// When extras were passed, the client name is shown straight away and mClientId already
		// holds the preset id.
		if (bundle == null) {
			rlChooseClient.setOnClickListener(this);
		} else {
			tvFollowUpClient.setText(mClientName);
			rlChooseClient.setClickable(false);
		}

		rlChooseClient.setOnClickListener(this);
		Date date = new Date();
		// The pattern yyyy-MM-dd gives the visitDate string, for example 2024-05-01.
		tvFollowUpDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
	}

	@Override
	public void onClick(View v) {
		// Request codes used here pair with onActivityResult: 2 is the client chooser and 0 is the
		// location picker.
		switch (v.getId()) {
		case R.id.FollowUpClient_relyout_choose_client:
			Intent it = new Intent(FollowUpClientActivity.this, MyClientActivity.class);
			it.putExtra("flag", "choose");
			startActivityForResult(it, 2);
			break;
		case R.id.FollowUpClient_relyout_follow_up_method:
			creatFollowUpMethodDialog(tvFollowUpMethod);
			break;
		case R.id.FollowUpClient_relyout_location:
			Intent intent = new Intent(FollowUpClientActivity.this, SelectLocationActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.FollowUpClient_btn_save:
			submitData();
			break;
		default:
			break;
		}
	}

	// 选择跟进方式对话框
	private void creatFollowUpMethodDialog(final TextView tv) {
		if (tv != null) {
			view = LayoutInflater.from(FollowUpClientActivity.this).inflate(R.layout.follow_up_client_method, null);
			// The loading field is repointed at this dialog's spinner, which getSelectValue shows
			// and hides, so the dialog must be built before the task runs.
			loading = (RelativeLayout) view.findViewById(R.id.loading);
			final Dialog dialog = new AlertDialog.Builder(FollowUpClientActivity.this).create();
			dialog.show();
			final Window window = dialog.getWindow();
			window.setContentView(view);
			window.setGravity(Gravity.CENTER);
			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay();
			WindowManager.LayoutParams p = window.getAttributes();
			p.height = WindowManager.LayoutParams.WRAP_CONTENT;
			p.width = (int) (d.getWidth() * 0.5);

			window.setAttributes(p);

			ListView lvFollowUpMethod = (ListView) view.findViewById(R.id.listview_follow_up_method);

			lvFollowUpMethod.setAdapter(adapter);
			new getSelectValue().execute();
			lvFollowUpMethod.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// sMethodValue, not the displayed name, is what submitData sends as
					// followPhase.
					sMethod = dataMethod.get(position).getName();
					sMethodValue = dataMethod.get(position).getValue();
					tv.setText(sMethod);
					adapter.setPos(position);
					dialog.dismiss();
				}
			});
		}

	}

	/**
	 * Lets the background task show an error toast, because doInBackground cannot touch views
	 * itself.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Toast.makeText(mContext, "" + msg.obj, Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);
		}
	};

	/**
	 * Loads the follow-up method options by posting selectName=FollowPhase to getSelectValue. Each
	 * element of the returned JSON array must carry "name" and "value".
	 */
	private class getSelectValue extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the request, so the list is empty while the spinner
			// shows and no stale options stay on screen.
			dataMethod.clear();
			adapter.notifyDataSetChanged();
			loading.setVisibility(View.VISIBLE);// 进度条
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... arg0) {
			JSONArray array = null;
			try {
				NameValuePair selectName = new BasicNameValuePair("selectName", "FollowPhase");
				String result = CustomerHttpClient.post(mContext, "getSelectValue", selectName);
				array = new JSONArray(result);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.obj = "出错了..." + e.getMessage();
				toastHandler.sendMessage(msg);
				array = null;
			}
			return array;
		}

		@Override
		protected void onPostExecute(JSONArray json) {
			loading.setVisibility(View.GONE);
			if (json != null) {
				if (json.length() > 0) {
					// An element that lacks "name" or "value" throws JSONException and is skipped;
					// the remaining elements are still added.
					for (int i = 0; i < json.length(); i++) {
						try {
							JSONObject object = json.getJSONObject(i);
							String name = object.getString("name");
							String value = object.getString("value");
							bean = new FollowUpMethodBean();
							bean.setName(name);
							bean.setValue(value);
							dataMethod.add(bean);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(json);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the location picker, 2 is the client chooser and CAMERA_WITH_DATA is
		// the camera.
		switch (requestCode) {
		case 0:
			// No data means the picker returned nothing, so the label asks to fetch again and
			// mAddress keeps its earlier value, "" if never set.
			if (data == null) {
				mLocationTv.setText("重新获取");
				mLocationIv.setBackgroundResource(R.drawable.location_normal);
			} else {
				mAddress = data.getExtras().getString("desc");
				Log.i(TAG, mAddress);
				mLocationTv.setText(mAddress);
				mLocationIv.setBackgroundResource(R.drawable.location_ac);
			}
			break;
		case 2:
			if (data != null) {
				// The chooser returns "clientId" and "clientName", replacing any client given at
				// launch.
				mClientId = data.getExtras().getString("clientId");
				mClientName = data.getExtras().getString("clientName");
				tvFollowUpClient.setText(mClientName);
			}
			break;
		case CAMERA_WITH_DATA:

			if (resultCode == RESULT_OK && data != null) {
				Uri mUri = data.getData();
				// getPath returns null when the returned URI cannot be resolved to a media file
				// path. In that case the code falls back to the bitmap in the "data" extra.
				String mCameraPath = getPath(mUri);
				if (mCameraPath != null) {
					ImageItem takePhoto = new ImageItem();
					takePhoto.setImagePath(mCameraPath);
					Bimp.tempSelectBitmap.add(takePhoto);
				} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// This bitmap is written as a full-quality JPEG into the cache directory,
					// under a name made from the current millisecond count.
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					FileOutputStream b = null;
					File file = new File(Environment.getExternalStorageDirectory() + "/EVROTO/CameraCache");
					file.mkdirs();// 创建文件夹
					String fileName = Environment.getExternalStorageDirectory() + "/EVROTO/CameraCache/"
							+ getPhotoFileName();

					try {
						b = new FileOutputStream(fileName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// If the file cannot be opened, the finally block still runs, and then
						// break leaves the switch without adding a photo.
						break;
					} finally {
						if (b != null) {
							try {
								b.flush();
								b.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The saved file joins the shared selection; the grid picks it up when
					// loading() next runs.
					ImageItem takePhoto = new ImageItem();
					takePhoto.setImagePath(fileName);
					Bimp.tempSelectBitmap.add(takePhoto);
				}
			}
			break;
		default:
			break;
		}
	}

	private void creatDateDialog(final TextView tv, String mode) {
		if (tv != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			final View timepickerview = inflater.inflate(R.layout.datepicker, null);
			timepickerview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());

			ScreenInfo screenInfo = new ScreenInfo(this);
			final WheelMain wheelMain = new WheelMain(timepickerview, false);
			wheelMain.screenheight = screenInfo.getHeight();

			String time = tv.getText().toString();
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			if (!"".equals(time)) {
				SimpleDateFormat sdFormat = new SimpleDateFormat(mode);
				Date date;
				try {
					date = sdFormat.parse(time);
					year = Integer.parseInt(new SimpleDateFormat("yyyy").format(date));
					month = Integer.parseInt(new SimpleDateFormat("MM").format(date)) - 1;
					day = Integer.parseInt(new SimpleDateFormat("dd").format(date));
					hours = Integer.parseInt(new SimpleDateFormat("HH").format(date));
					minute = Integer.parseInt(new SimpleDateFormat("mm").format(date));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			wheelMain.initDateTimePicker(year, month, day, hours, minute);
			final Dialog dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			final Window window = dialog.getWindow();
			window.setContentView(timepickerview);
			window.setGravity(Gravity.CENTER);
			Button sumbit = (Button) timepickerview.findViewById(R.id.btn_datetime_sure);
			Button cancle = (Button) timepickerview.findViewById(R.id.btn_datetime_cancle);
			sumbit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tv.setText(wheelMain.getTime());
					dialog.dismiss();
				}
			});
			cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

		}
	}

	protected void doTakePhoto() {
		try {
			// Launch camera to take photo
			if (!PHOTO_DIR.exists()) {
				boolean iscreat = PHOTO_DIR.mkdirs();// 创建照片的存储目录
				Log.e("YAO", iscreat + "");
			}
			FileName = getPhotoFileName();
			File mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(FollowUpClientActivity.this, "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Offers camera or album. The camera result comes back to onActivityResult as
	 * CAMERA_WITH_DATA. The album is started without a result and adds photos to Bimp, which
	 * onRestart then shows.
	 */
	private void createDialog() {
		final String[] choices = new String[] { "相机拍摄", "手机相册" };
		final AlertDialog mDialog = new AlertDialog.Builder(this).setTitle("选择").setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					try {
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						startActivityForResult(intent, CAMERA_WITH_DATA);
					} catch (ActivityNotFoundException e) {
					}
					break;

				case 1:
					Intent mIntent = new Intent(FollowUpClientActivity.this, ImageFile.class);
					startActivity(mIntent);
					break;
				}
			}
		}).create();
		mDialog.show();
	}

	/**
	 * Resolves a media content URI to its file path through the DATA column. Any failure,
	 * including a null or empty cursor, leaves the result null.
	 */
	private String getPath(Uri uri) {
		String mPath = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		try {
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			mPath = cursor.getString(column_index);
		} catch (Exception e) {
		}
		return mPath;
	}

	/**
	 * The name is the current time in milliseconds plus ".jpg", so two photos taken in the same
	 * millisecond would get the same name.
	 */
	private String getPhotoFileName() {
		return System.currentTimeMillis() + ".jpg";
	}

	/**
	 * Checks client, content and method in that order and shows a toast for the first empty one.
	 * If all are filled, it builds the JSON payload and starts the "addSaleBill" submission.
	 */
	private void submitData(){
		String sClientName = tvFollowUpClient.getText().toString();
		String sContent = etInputFollowUpContent.getText().toString();
		// This local holds only the displayed method name, used for the emptiness check. The
		// payload uses the field sMethodValue.
		String sMethod = tvFollowUpMethod.getText().toString();
		String sFollowUpTime = tvFollowUpDate.getText().toString();
		
		if (sClientName.length() == 0) {
			ToastUtil.show(mContext, "请选择客户 ");
		} else if (sContent.length() == 0) {
			ToastUtil.show(mContext, "请输入跟进内容 ");
		} else if (sMethod.length() == 0) {
			ToastUtil.show(mContext, "请选择客户跟进方式 ");
		} else {
			JSONArray jsonArray = new JSONArray();
			// 图片上传
			int listSize = Bimp.tempSelectBitmap.size();
			if (listSize != 0) {
				for (int i = 0; i < listSize; i++) {
					String mPath = Bimp.tempSelectBitmap.get(i).getImagePath();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					Bitmap bitmapEncode = BitmapUtils.decodeBitmap(mPath, 200);
					bitmapEncode.compress(Bitmap.CompressFormat.PNG, 90, output);
					byte[] source = output.toByteArray();
					String strImgF = Base64.encodeBytes(source);
					jsonArray.put(strImgF);
				}
			}
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("clientId", mClientId);
				jsonObject.put("content", sContent);		
				jsonObject.put("location", mAddress);		
				// sMethodValue is set only when a method is tapped in the dialog, and the
				// emptiness check on tvFollowUpMethod makes that tap a requirement.
				jsonObject.put("followPhase", sMethodValue);	
				jsonObject.put("visitDate", sFollowUpTime);
				jsonObject.put("locImage", jsonArray);		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			clientId = mClientId;
			String op = "addSaleBill";
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("json", jsonObject.toString());
			// The task is handed mHandler, whose SUBMIT_SUCCESS and SUBMIT_FAILURE cases handle
			// its result.
			SubmitDataAsyn submitAsyn = new SubmitDataAsyn(mContext, mHandler, paramsMap);
			submitAsyn.execute(op);
		}
	}

	/**
	 * Redraws the photo grid on the main thread each time loading() posts what == 1.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				gadapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * A background thread raises Bimp.max by one toward the size of Bimp's selected list, sending
	 * a refresh after each step and one more at the end. For example, with max at 1 and three
	 * photos, it sends two step messages plus the final one.
	 */
	public void loading() {
		new Thread(new Runnable() {
			public void run() {
				while (Bimp.max != Bimp.tempSelectBitmap.size()) {
					Bimp.max += 1;
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}).start();
	}

	@Override
	protected void onRestart() {
		// Returning from the album or gallery screens can change the shared selection, so the grid
		// is refreshed here.
		loading();
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared selection so that photos do not carry over to the next time this
		// screen opens.
		Bimp.clear();
	}

	/**
	 * A position equal to the number of selected photos is the cell after the last photo, and it
	 * opens the camera or album chooser. For example, with two photos, positions 0 and 1 open
	 * GalleryActivity at that index and position 2 opens the chooser.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int arg2, long id) {
		if (arg2 == Bimp.tempSelectBitmap.size()) {
			Log.i("ddddddd", "----------");
			Log.i(TAG, String.valueOf(arg2));
			createDialog();
		} else {
			Intent intent = new Intent(FollowUpClientActivity.this, GalleryActivity.class);
			intent.putExtra("position", "2");
			intent.putExtra("ID", arg2);
			startActivity(intent);
		}
	}
}
