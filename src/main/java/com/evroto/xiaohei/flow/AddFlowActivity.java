/*
 * Hosts a local HTML form page in a WebView and exposes itself to the page's script as FormAdd, so
 * the form can ask for native pickers and photo uploads. Once the page loads, user and form
 * identifiers are pushed in through javascript: URLs. The page then calls showDate, selectUser,
 * selectOption or selectImages, and each answer goes back to the page as a javascript: URL posted
 * to fillHandler. The field member remembers which form field asked last and is read when the
 * answer arrives, so only one pick can be pending at a time.
 */
package com.evroto.xiaohei.flow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.Toast;

import com.evroto.xiaohei.AppConstant;
import com.evroto.xiaohei.activity.ManagerActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.SubmitDataAsyn;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.activity.photo.ImageFile;
import com.evroto.xiaohei.activity.workflow.WorkflowContentActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.photo.BitmapUtils;
import com.evroto.xiaohei.photo.util.Bimp;
import com.evroto.xiaohei.photo.util.ImageItem;
import com.evroto.xiaohei.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.jivesoftware.smack.util.Base64;

/**
 * 添加审批
 */

public class AddFlowActivity extends Activity {
	// 获取控件的基别名与路径
	private String webURL = "file:///android_asset/html/form-add.html";
	// web视图
	private WebView mWebView;
	/**
	 * formId and formName come from the launching intent's extras, set by
	 * FlowHomeActivity.formAdd, and are passed to the page's callFunction after load.
	 */
	private String formId;
	private String formName;
	
	/**
	 * Name of the form field the current picker will fill. Each picker request overwrites it, and
	 * it is read when that picker's result comes back.
	 */
	private String field = "";
	private String dateTime = "";
	private String select = "";
	private String selectUser = "";
	// 照相
	private static final int CAMERA_WITH_DATA = 3023;
	/**
	 * Reads the form extras, points the WebView at the bundled form page and registers this
	 * activity under the script name FormAdd. The bundle is read without a null check, so the
	 * activity must be started with extras.
	 */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_flow);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		formId = bundle.getString("formId");
		formName = bundle.getString("formName");
		String formTitle = bundle.getString("formTitle");
		TiTleBar mTitle = new TiTleBar(this, formTitle);

		mWebView = (WebView) findViewById(R.id.add_flow);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		mWebView.loadUrl(webURL);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// When the page finishes, initUserInfo gets uid, tenant id and host first, then
				// callFunction gets uid, form name and form id. Every value goes through jsString
				// because it is placed inside a single-quoted literal.
				String userId = Configmanage.getInstance().getUid();
				String host = Configmanage.getInstance().getHost();
				String tenantId = Configmanage.getInstance().getTenantId();
				mWebView.loadUrl("javascript:initUserInfo('" + jsString(userId) + "','"
						+ jsString(tenantId) + "','" + jsString(host) + "')");
				mWebView.loadUrl("javascript:callFunction('" + jsString(userId) + "','"
						+ jsString(formName) + "','" + jsString(formId) + "')");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.addJavascriptInterface(this, "FormAdd");
	};

	private static String jsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '%' || c == '<' || c == '>'
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Shows a short toast with the text the page passes.
	 */
	@JavascriptInterface
	public void error(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Opens the workflow content screen for the new flow id with flag "0" and finishes this
	 * activity, so Back does not return to the filled form.
	 */
	@JavascriptInterface
	public void approve(String flowId) {
		Intent intent = new Intent(this, WorkflowContentActivity.class);
		intent.putExtra("wid", flowId);
		intent.putExtra("flag", "0");
		this.startActivity(intent);
		finish();
	}

	/****
	 * 选择日期赋值
	 * 
	 ****/
	@JavascriptInterface
	public void showDate(String field) {
		// Stores the target field and shows managed dialog 0. onCreateDialog builds the date
		// picker only the first time, so its starting date is the day it was first shown.
		this.field = field;
		showDialog(0);
	}

	/****
	 * 选择人员
	 ****/
	@JavascriptInterface
	public void selectUser(String field) {
		// Request code 10 marks this launch so onActivityResult can route the chosen person back
		// to this field.
		this.field = field;
		Intent intent = new Intent(AddFlowActivity.this, ManagerActivity.class);
		intent.putExtra("type", "选择用户");
		startActivityForResult(intent, 10);
	}

	/****
	 * 选择图片
	 ****/
	@JavascriptInterface
	public void selectImages() {
		createDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10: the picker returns the name under "manager" and the id under
		// "managerId". A pick that returns no data intent leaves the field unchanged.
		if (requestCode == 10) {
			if (data == null) {
				return;
			}

			try {
				// 获取bundle
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String userName = bundle.getString("manager");
					String userId = bundle.getString("managerId");
					// fillUser receives id, display name and field name in that order.
					Message msg = Message.obtain();
					msg.obj = "javascript:fillUser('" + jsString(userId) + "','"
							+ jsString(userName) + "','" + jsString(field) + "')";
					fillHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == 0) {
			// 手机相册: the picked images are already in Bimp.tempSelectBitmap
			saveImageHandler.sendEmptyMessage(0);
		} else if (requestCode == CAMERA_WITH_DATA) {
			// Camera result: a cancelled capture or a missing intent ends here without any upload.
			if (resultCode != Activity.RESULT_OK || data == null) {
				return;
			}
			Uri mUri = data.getData();
			// First tries to turn the returned URI into a file path. If that yields null, the
			// bitmap in the "data" extra is written to a file instead.
			String mCameraPath = getPath(mUri);
			if (mCameraPath != null) {
				ImageItem takePhoto = new ImageItem();
				takePhoto.setImagePath(mCameraPath);
				Bimp.tempSelectBitmap.add(takePhoto);
			} else {
				// The fallback needs mounted external storage; without it the photo is dropped.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				FileOutputStream b = null;
				File file = new File(Environment
						.getExternalStorageDirectory() + "/EVROTO/CameraCache");
				file.mkdirs();
				String fileName = Environment.getExternalStorageDirectory()
						+ "/EVROTO/CameraCache/" + getPhotoFileName();
				try {
					b = new FileOutputStream(fileName);
					// Writes JPEG at quality 100. If the file cannot be opened, the method returns
					// before anything is added to the list.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} finally {
					try {
						if (b != null) {
							b.flush();
							b.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				ImageItem takePhoto = new ImageItem();
				takePhoto.setImagePath(fileName);
				Bimp.tempSelectBitmap.add(takePhoto);
			}
			// Both camera paths end by uploading every item currently in the shared list.
			saveImageHandler.sendEmptyMessage(0);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks up the file-path column for the URI. Any failure, including a null cursor, is
	 * swallowed and yields null, which sends the caller to the bitmap fallback.
	 */
	private String getPath(Uri uri) {
		String mPath = null;
		String[] projection = { Media.DATA };
		try {
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
			cursor.moveToFirst();
			mPath = cursor.getString(column_index);
		} catch (Exception e) {

		}

		return mPath;
	}

	// 使用系统当前日期加以调整作为照片的名称
	private String getPhotoFileName() {
		return System.currentTimeMillis() + ".jpg";
	}

	/**
	 * For each path in Bimp.tempSelectBitmap, the code decodes it through BitmapUtils.decodeBitmap
	 * with 200, compresses it to PNG and Base64-encodes it. It then starts a separate
	 * SubmitDataAsyn "addAffix" task with that text under "affix"; replies go to mHandler. The
	 * list is cleared after all tasks start, so the next result does not send the same images
	 * again. An empty list does nothing.
	 */
	private Handler saveImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			int listSize = Bimp.tempSelectBitmap.size();
			if (listSize != 0){
				for (int i = 0; i < listSize; i++) {
					String mPath = Bimp.tempSelectBitmap.get(i).getImagePath();
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					Bitmap bitmapEncode = BitmapUtils.decodeBitmap(mPath, 200);
					bitmapEncode.compress(Bitmap.CompressFormat.PNG, 90, output);
					byte[] source = output.toByteArray();
					String strImgF = Base64.encodeBytes(source);
					HashMap<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("affix", strImgF);
					SubmitDataAsyn submitAsyn = new SubmitDataAsyn(AddFlowActivity.this,mHandler,paramsMap);
					submitAsyn.execute("addAffix");
				}
				Bimp.tempSelectBitmap.clear();
			}
		}
	};

	/**
	 * Both outcomes from SubmitDataAsyn show the message text carried in msg.obj; other codes are
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case AppConstant.Submit.SUBMIT_FAILURE:
				String result = (String) msg.obj;
				ToastUtil.show(AddFlowActivity.this, result);
				break;
			case AppConstant.Submit.SUBMIT_SUCCESS:
				String result_success = (String) msg.obj;
				ToastUtil.show(AddFlowActivity.this, result_success);
				break;
			}
		};
	};
	/**
	 * 选择选项
	 */
	@JavascriptInterface
	public void selectOption(String field, String items) {
		// items is a comma-separated list. For example, "A,B,C" gives three choices, and picking
		// index 1 sends "B". An empty string yields one empty choice.
		this.field = field;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择");
		final String[] options = items.split(",");
		builder.setItems(options,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen text is sent through the page's fillDate function, the same
						// one the date picker uses, together with the current field name.
						Message msg = Message.obtain();
						msg.obj = "javascript:fillDate('" + jsString(options[which])
								+ "','" + jsString(AddFlowActivity.this.field) + "')";
						fillHandler.sendMessage(msg);
					}
				});
		builder.show();
	}

	/**
	 * JavascriptInterface methods are called on a WebView background thread, while WebView calls
	 * belong on the thread that created it. So every answer to the page is queued here and loaded
	 * on the thread that built the activity.
	 */
	private Handler fillHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			mWebView.loadUrl(String.valueOf(msg.obj));
		};
	};

	/**
	 * Only id 0 is handled; other ids return null. The picker starts on today's year, month and
	 * day from Calendar.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// 获取当前的年、月、日
			Calendar currentDate = Calendar.getInstance();
			int mYear = currentDate.get(Calendar.YEAR);
			int mMonth = currentDate.get(Calendar.MONTH);
			int mDay = currentDate.get(Calendar.DAY_OF_MONTH);

			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		return dialog;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		// monthOfYear is zero-based, so 1 is added and values below 9 get a leading zero; days
		// below 10 are padded too. For monthOfYear 2 and dayOfMonth 5, the text ends in -03-05.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			StringBuilder date = new StringBuilder();
			date.append(year).append("-");
			if (monthOfYear < 9) {
				date.append("0" + String.valueOf(monthOfYear + 1)).append("-");
			} else {
				date.append(String.valueOf(monthOfYear + 1)).append("-");
			}
			if (dayOfMonth < 10) {
				date.append("0" + String.valueOf(dayOfMonth));
			} else {
				date.append(String.valueOf(dayOfMonth));
			}
			Message msg = Message.obtain();
			msg.obj = "javascript:fillDate('" + jsString(date.toString()) + "','"
					+ jsString(field) + "')";
			fillHandler.sendMessage(msg);
		}
	};

	/**
	 * Item 0 starts the system camera capture with CAMERA_WITH_DATA; item 1 opens ImageFile with
	 * request code 0, which onActivityResult treats as an album pick.
	 */
	private void createDialog() {
		String[] choices = { "相机拍摄", "手机相册" };// 创建提示条目
		AlertDialog mDialog = new AlertDialog.Builder(this).setTitle("选择")// 设置标题
				.setItems(choices, new DialogInterface.OnClickListener() // 设置事件监听器
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0: { // 相机拍摄
									Intent intent = new Intent(
											"android.media.action.IMAGE_CAPTURE");
									startActivityForResult(intent,
											CAMERA_WITH_DATA);
									break;
								}
								case 1: { // 手机相册
									Intent mIntent = new Intent(
											AddFlowActivity.this,
											ImageFile.class);
									// Album picks come back with request code 0, which
									// onActivityResult uploads from the shared list.
									startActivityForResult(mIntent, 0);
									break;
								}
								default:
									break;
								}
							}
						}).create();
		mDialog.show();
	}
}
