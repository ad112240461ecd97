/*
 * Lets the user find goods by typed text or by a scanned barcode, then pick one with a price and a
 * count, and returns that choice to the calling screen. The keyboard's search action and a scan
 * result both start SearchGoodsThread. It calls SearchGoodsTask off the main thread, parses the
 * JSON reply and sends one of three message codes to handler. Handler closes the loading dialog
 * and refreshes goodsDataList, which the list adapter shares. Tapping a row opens a price and
 * count dialog. Valid positive input finishes the activity with result code 8, and invalid input
 * keeps the dialog open through hidenDialogWhenClickedButton.
 */
package com.evroto.xiaohei.order.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evroto.xiaohei.activity.CaptureActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.obj.GoodsBean;
import com.evroto.xiaohei.order.adapter.SearchGoodsListAdapter;
import com.evroto.xiaohei.order.task.SearchGoodsTask;
import com.evroto.xiaohei.ui.ClearEditText;
import com.evroto.xiaohei.utils.CommonUtils;
import com.evroto.xiaohei.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择商品界面
 * 
 * 
 */
public class ChooseGoodsActivity extends Activity {

	/** 选择商品后返回的结果码 **/
	private final int INTENT_RESULT_CODE_PRODUCT = 8;

	/**
	 * Message codes that onPostExecute sends to handler: a non-empty result list, any failure (a
	 * null reply, a nonzero code or bad JSON), and a result with no items.
	 */
	private final int GET_SUCCESS = 0;
	private final int GET_FAILURE = -1;
	private final int DATA_NULL = 2;

	/** 扫描二维码返回的意图吗 **/
	private final int INTENT_RESULT_CODE_BARCODE = 1;

	/** 输入框 **/
	@ViewInject(R.id.ChooseGoodsActivity_et_input)
	private ClearEditText et_input;

	@ViewInject(R.id.ChooseGoodsActivity_listview)
	private ListView listview;

	/** 数据源,用于listview显示 **/
	private ArrayList<GoodsBean> goodsDataList = new ArrayList<GoodsBean>();

	/**
	 * Created on the first successful search and kept after that; it wraps goodsDataList itself,
	 * so later results are copied into that same list.
	 */
	private SearchGoodsListAdapter adapter;
	/**
	 * Shared by all searches: onPreExecute reuses it while it is showing, and handler cancels it
	 * when any result message arrives.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_goods);

		new TiTleBar(this, "添加商品");
		// Injection fills the @ViewInject fields and binds the @OnClick method, so the listener
		// setup below must run after it or et_input and listview would still be null.
		ViewUtils.inject(this);

		et_input.setOnEditorActionListener(new EditTextSearchActionListener());
		listview.setOnItemClickListener(new ListViewClicked());
	}

	private class EditTextSearchActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isHandle = false;
			// Only the keyboard's search action is consumed; other actions return false so the
			// widget's default handling still runs.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) et_input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the input is checked, so it closes even when the
				// input is rejected.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				String input = et_input.getText().toString().trim();
				if (input.length() == 0) {
					Toast.makeText(ChooseGoodsActivity.this, "商品信息不能为空", 
							Toast.LENGTH_SHORT).show();
				} else {
					if (!CommonUtils.isNetworkAvailable(ChooseGoodsActivity.this)) {
						ToastUtil.show(ChooseGoodsActivity.this, "网络不给力...");
						// Returning true still consumes the action, so nothing else handles it
						// while offline.
						return true;
					}
					
					// false marks this as a typed search, not a barcode one, for SearchGoodsTask.
					new SearchGoodsThread(false).execute( input );
				}
				isHandle = true;
			}

			return isHandle;
		}
	}

	@OnClick({ R.id.ChooseGoodsActivity_iv_scan_bar_code })
	private void viewClicked(View view) {
		switch (view.getId()) {
		case R.id.ChooseGoodsActivity_iv_scan_bar_code: {
			Intent intent = new Intent(ChooseGoodsActivity.this, CaptureActivity.class);
			ChooseGoodsActivity.this.startActivityForResult(intent, INTENT_RESULT_CODE_BARCODE);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on the result code the scanner sets, not on requestCode; the scanner reports
		// success in the boolean extra "result" and the code in "barcode".
		if (resultCode == INTENT_RESULT_CODE_BARCODE) {
			boolean result = data.getBooleanExtra("result", false);
			String barcode = data.getStringExtra("barcode");

			if (result) {
				if (!CommonUtils.isNetworkAvailable(this)) {
					ToastUtil.show(this, "网络不给力...");
					return;
				}
				
				// Showing the code in the input lets the user see it; a later keyboard search
				// would send that text again with barCode false.
				et_input.setText(barcode);
				
				new SearchGoodsThread(true).execute(barcode);
			} else {
				Toast.makeText(ChooseGoodsActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class SearchGoodsThread extends AsyncTask<String, Void, String> {
		
		/** 是否是条形码进行查询的 **/
		boolean barCode = false;
		
		@Override
		protected void onPreExecute() {
			// A dialog still showing from an earlier search is reused, so overlapping searches
			// don't stack dialogs.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(ChooseGoodsActivity.this, null, "加载中...", true, false);
			}
			super.onPreExecute();
		}
		
		public SearchGoodsThread(boolean barCode) {
			this.barCode = barCode;
		}

		@Override
		protected String doInBackground(String... params) {
			// A null return means the request failed, and onPostExecute reports it as GET_FAILURE.
			return SearchGoodsTask.post(barCode, params[0], ChooseGoodsActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				handler.sendEmptyMessage(GET_FAILURE);
			} else {
				try {
					JSONObject resultObj = new JSONObject(result);
					// optInt gives 0 when "code" is missing or not a number, so such a reply is
					// also handled as a success.
					int code = resultObj.optInt("code");
					if (code == 0) {
						// 请求成功
						Gson gson = new Gson();
						// A list that parses to null or has no items is reported as DATA_NULL
						// below.
						ArrayList<GoodsBean> list = gson.fromJson(resultObj.optString("list"),
								new TypeToken<ArrayList<GoodsBean>>(){}.getType());
						
						if (list == null || list.size() == 0) {
							handler.sendEmptyMessage(DATA_NULL);
						} else {
							Message message = new Message();
							message.obj = list;
							message.what = GET_SUCCESS;
							handler.sendMessage(message);
						}							
					} else {
						handler.sendEmptyMessage(GET_FAILURE);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(GET_FAILURE);
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * listview的点击事件
	 * 
	 * 
	 */
	private class ListViewClicked implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes goodsDataList directly because the adapter was built over that same
			// list.
			showGoodsCountsDialog(goodsDataList.get(position));
		}
	}

	/**
	 * 填写商品的价格,数量
	 * @param bean
	 */
	private void showGoodsCountsDialog(final GoodsBean bean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(bean.getGoodsFullName());
		View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_choose_dialog, null);
		final EditText et_price = (EditText) view.findViewById(R.id.chooseGoods_dialog_et_price);
		final EditText et_counts = (EditText) view.findViewById(R.id.chooseGoods_dialog_et_counts);
		builder.setView(view);

		final AlertDialog dialog = builder.create();
		// On OK, both fields must be non-empty and parse to numbers above zero. For example, price
		// "12.5" with count "3" passes, while "0" or "abc" fails because parseOrZero turns
		// unparsable text into 0.
		dialog.setButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				
				String price = et_price.getText().toString().trim();
				String counts = et_counts.getText().toString().trim();
				if (price.length() == 0 || counts.length() == 0) {
					Toast.makeText(ChooseGoodsActivity.this, "输入的内容不能为空", Toast.LENGTH_SHORT)
							.show();
					// Passing false keeps the dialog open after this click so the user can correct
					// the input.
					hidenDialogWhenClickedButton(dialog, false);
				} else {
					if (parseOrZero(price) <= 0 || parseOrZero(counts) <= 0) {
						Toast.makeText(ChooseGoodsActivity.this, "输入的内容有误", Toast.LENGTH_SHORT)
								.show();
						hidenDialogWhenClickedButton(dialog, false);
					} else {
						hidenDialogWhenClickedButton(dialog, true);
						Intent intent = new Intent(ChooseGoodsActivity.this, AddOrderActivity.class);
						// The result carries the bean plus the trimmed price and count strings,
						// not the parsed numbers.
						intent.putExtra("obj", bean);
						intent.putExtra("price", price);
						intent.putExtra("counts", counts);
						setResult(INTENT_RESULT_CODE_PRODUCT, intent);
						finish();
					}
				}
			}
		});
		dialog.setButton2("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				hidenDialogWhenClickedButton(dialog, true);
			}
		});
		dialog.show();
	}

	/**
	 * Unparsable text maps to 0, so the caller's single <= 0 test rejects both bad and
	 * non-positive input.
	 */
	private double parseOrZero(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 点击完对话框的按钮之后,让对话框隐藏
	 * @param dialog
	 * @param hiden true:隐藏
	 */
	private void hidenDialogWhenClickedButton(AlertDialog dialog, boolean hiden) {
		try {
			// mShowing is declared on Dialog, the superclass of AlertDialog. Dialog's dismiss
			// returns early while it is false, so false keeps the dialog open after a button's
			// automatic dismiss and true lets it close. If reflection fails, the trace is printed
			// and the normal dismiss is left as it is.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, hiden);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (ChooseGoodsActivity.this == null)
				return;
			
			// Every result message closes the loading dialog first, whatever its code.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}

			switch (msg.what) {
			case GET_SUCCESS: {
				// Contents are replaced in place rather than by swapping the list, since the
				// adapter holds this list object.
				goodsDataList.clear();
				goodsDataList.addAll((ArrayList<GoodsBean>)msg.obj);
				if (adapter == null) {
					adapter = new SearchGoodsListAdapter(goodsDataList, LayoutInflater.from(ChooseGoodsActivity.this));
					listview.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
			case GET_FAILURE: {
				// 获取失败
				if (adapter != null && goodsDataList.size() != 0) {
					goodsDataList.clear();
					adapter.notifyDataSetChanged();
				}
				Toast.makeText(ChooseGoodsActivity.this, "获取数据失败...", Toast.LENGTH_SHORT).show();
				break;
			}
			case DATA_NULL: {
				if (adapter != null && goodsDataList.size() != 0) {
					goodsDataList.clear();
					adapter.notifyDataSetChanged();
				} 
				Toast.makeText(ChooseGoodsActivity.this, "没有搜到相关商品...", Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
