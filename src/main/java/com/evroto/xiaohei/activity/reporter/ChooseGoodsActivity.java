/*
 * Lets the user find a product by typed text or a scanned barcode and returns its class code and
 * full name to the caller with result code 200. Both inputs start a SearchGoodsThread, which shows
 * a blocking progress dialog and runs SearchGoodsTask.post off the UI thread. It then turns the
 * JSON reply into a GET_SUCCESS, DATA_NULL or GET_FAILURE message. handler closes the progress
 * dialog and refills goodsDataList, the list shared with the adapter, which it creates on the
 * first successful search. Tapping a row finishes the activity with that product.
 */
package com.evroto.xiaohei.activity.reporter;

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
 * 选择商品
 *
 */
public class ChooseGoodsActivity extends Activity {
	
	private final int INTENT_RESULT_CODE_PRODUCT=8;
	//以下为消息类型,及扫描条码的请求码
	private final int GET_SUCCESS=0;
	private final int GET_FAILURE=-1;
	private final int DATA_NULL=2;
	/**
	 * Used as the request code when the scanner is started, and compared with the result code when
	 * the scanner returns.
	 */
	private final int INTENT_RESULT_CODE_BARCODE=1;
	
	@ViewInject(R.id.ChooseGoodsActivity_et_input)
	private ClearEditText et_input;
	
	@ViewInject(R.id.ChooseGoodsActivity_listview)
	private ListView listview;
	
	private ProgressDialog progressDialog;
	/**
	 * Shared with the adapter, so it is cleared and refilled in place rather than replaced; a new
	 * list object would not be seen by the adapter.
	 */
	private ArrayList<GoodsBean> goodsDataList=new ArrayList<GoodsBean>();
	
	
	private SearchGoodsListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_goods);
		
		@SuppressWarnings("unused")
		TiTleBar titleBar = new TiTleBar(ChooseGoodsActivity.this, "添加商品");
		// Fills the @ViewInject fields and binds the @OnClick method; it has to run before
		// et_input and listview are used below, or they would still be null.
		ViewUtils.inject(ChooseGoodsActivity.this);
		
		//设置键盘的搜索按钮
		et_input.setOnEditorActionListener(new EditTextSearchActionListener());
		listview.setOnItemClickListener(new ListViewClicked());
	}
	
	/*
	 * View点击事件
	 */
	@OnClick({ R.id.ChooseGoodsActivity_iv_scan_bar_code })
	private void viewClicked(View view) {
		switch (view.getId()) {
		case R.id.ChooseGoodsActivity_iv_scan_bar_code:
			Intent intent = new Intent(ChooseGoodsActivity.this,
					CaptureActivity.class);
			startActivityForResult(intent, INTENT_RESULT_CODE_BARCODE);
			break;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scanner's reply is recognised by result code 1, not by requestCode; data then
		// carries a boolean result and the barcode text.
		if (resultCode == INTENT_RESULT_CODE_BARCODE) {
			boolean result = data.getBooleanExtra("result", false);
			String barcode = data.getStringExtra("barcode");
			if (result) {
				if (!CommonUtils.isNetworkAvailable(ChooseGoodsActivity.this)) {
					ToastUtil.show(ChooseGoodsActivity.this, "网络不给力...");
					return;
				} else {
					// The scanned code is put into the search box and searched with barCode set to
					// true.
					et_input.setText(barcode);
					new SearchGoodsThread(true).execute(barcode);	//传的是条码扫进去的值,然后再去搜索商品信息
				}
			} else {
				Toast.makeText(ChooseGoodsActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class ListViewClicked implements AdapterView.OnItemClickListener{

		/*
		 * listView点击事件
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			// The plain ListView has no header row, so position indexes goodsDataList directly.
			GoodsBean goodsBean = goodsDataList.get(position);
			Intent intent = new Intent(ChooseGoodsActivity.this,
					ReportKcDetailActivity.class);
			intent.putExtra("ID", goodsBean.getClassCode());
			intent.putExtra("NAME", goodsBean.getGoodsFullName());
			setResult(200, intent);
			finish();
		}
		
	}
	
	
	private void showGoodsCountsDialog(final GoodsBean bean){
		AlertDialog.Builder builder=new AlertDialog.Builder(ChooseGoodsActivity.this);
		builder.setTitle(bean.getGoodsFullName());
		View view=LayoutInflater.from(ChooseGoodsActivity.this).inflate(R.layout.view_dialog_choose_dialog, null);
		final EditText et_price=(EditText) view.findViewById(R.id.chooseGoods_dialog_et_price);
		final EditText et_counts=(EditText) view.findViewById(R.id.chooseGoods_dialog_et_counts);
		builder.setView(view);
		
		final AlertDialog dialog=builder.create();
		dialog.setButton("确定", new DialogInterface.OnClickListener() {	//确定按钮的事件设置
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						String price=et_price.getText().toString().trim();
						String counts=et_counts.getText().toString().trim();
						// An empty price or count keeps the dialog open for correction, and so
						// does a value of zero or less; each case shows a toast first.
						if(price.length()==0||counts.length()==0){
							Toast.makeText(ChooseGoodsActivity.this, "输入的内容不能为空", Toast.LENGTH_SHORT).show();
							hidenDialogWhenClickedButton(dialog, false);
						}else {	//判断价格和数量是否符合要求
							if(Double.parseDouble(price)<=0||Double.parseDouble(counts)<=0){
								Toast.makeText(ChooseGoodsActivity.this, "输入的内容有误", Toast.LENGTH_SHORT).show();
								hidenDialogWhenClickedButton(dialog, false);
							}else {
								// Only valid input lets the dialog close and returns the product's
								// class code and name, as a list tap does.
								hidenDialogWhenClickedButton(dialog, true);
								Intent intent = new Intent(ChooseGoodsActivity.this,
										ReportKcDetailActivity.class);
								intent.putExtra("ID", bean.getClassCode());
								intent.putExtra("NAME", bean.getGoodsFullName());
								setResult(200, intent);
								finish();
							}
						}
					}
				});
		dialog.setButton2("取消",new DialogInterface.OnClickListener() {	//取消按钮的事件设置
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					hidenDialogWhenClickedButton(dialog, true);
				}
			});
		dialog.show();
	}
	
	private void hidenDialogWhenClickedButton(AlertDialog dialog,boolean hiden){
		try {
			// Reaches the mShowing flag declared in the dialog's superclass. The dismiss that
			// follows a button click does nothing while the flag is false, so false keeps the
			// dialog on screen and true lets it close.
			Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, hiden);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class EditTextSearchActionListener implements TextView.OnEditorActionListener{	//在软键盘点击搜索后的响应事件

		/*
		 * 监听用户键盘输入动作,在软键盘点击搜索后监听事件
		 */
		@Override
		public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) et_input
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				String input = et_input.getText().toString().trim();
				// Input that is empty after trimming is rejected with a toast, and no request
				// starts without a network.
				if (input.length() == 0) {
					Toast.makeText(ChooseGoodsActivity.this, "商品信息不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if(!CommonUtils.isNetworkAvailable(ChooseGoodsActivity.this)){
						ToastUtil.show(ChooseGoodsActivity.this, "网络不给力...");
					}else {
						new SearchGoodsThread(false).execute(input);
					}
				}
				// Returns true for the search action so that it counts as handled; other actions
				// return false and fall through.
				return true;
			}
			return false;
		}
		
	}
	
	//商品搜索异步线程类
	private class SearchGoodsThread extends AsyncTask<String, Void, String>{
		//barCode  true 扫码传过来的     false  用户手动输入条码或者商品名称搜索
		boolean barCode=false;
		public SearchGoodsThread(boolean barCode) {
			super();
			this.barCode = barCode;
		}

		@Override
		protected void onPreExecute() {
			// Creates a dialog only if none is showing, so overlapping searches share one; it is
			// indeterminate, and the user cannot cancel it.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(
						ChooseGoodsActivity.this, null, "加载中...", true,
						false);
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// arg0[0] holds the typed text or barcode, and barCode tells SearchGoodsTask which
			// kind of query it is.
			return SearchGoodsTask.post(barCode, arg0[0],ChooseGoodsActivity.this);
		}

		/*
		 * 数据返回后更新UI
		 */
		@Override
		protected void onPostExecute(String result) {
			// A null reply is treated the same as a failed request.
			if (result==null) {
				handler.sendEmptyMessage(GET_FAILURE);
			} else {
				try {
					JSONObject resultObj = new JSONObject(result);
					// optInt gives 0 when "code" is missing, so such a reply counts as success.
					int code=resultObj.optInt("code");
					if(code==0){	//请求数据成功
						Gson gson = new Gson();
						// optString gives an empty string when "list" is missing, and Gson turns
						// that into null, so the reply ends as DATA_NULL, the same as an empty
						// array.
						ArrayList<GoodsBean> list=gson.fromJson(resultObj.optString("list"),
								new TypeToken<ArrayList<GoodsBean>>(){}.getType());
						if (list == null||list.size()==0) {
							handler.sendEmptyMessage(DATA_NULL);
						}else{
							Message message=new Message();
							message.obj=list;
							message.what=GET_SUCCESS;
							handler.sendMessage(message);
						}
					}else{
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
	
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(ChooseGoodsActivity.this!=null){
				// Every outcome closes the progress dialog before anything else.
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.cancel();
				}
				switch (msg.what) {
				case GET_FAILURE:
					// Failure and no-data clear earlier results only when an adapter exists and
					// holds rows, so a stale search never stays on screen.
					if(adapter!=null && goodsDataList.size()!=0){
						goodsDataList.clear();
						adapter.notifyDataSetChanged();
					}
					Toast.makeText(ChooseGoodsActivity.this, "获取数据失败...", Toast.LENGTH_SHORT).show();
					break;
				case GET_SUCCESS:
					goodsDataList.clear();
					goodsDataList.addAll( (ArrayList<GoodsBean>) msg.obj);
					// The adapter is built on the first success with goodsDataList itself; later
					// searches only notify it.
					if(adapter==null){
						adapter=new SearchGoodsListAdapter(goodsDataList,LayoutInflater.from(ChooseGoodsActivity.this));
						listview.setAdapter(adapter);
					}else {
						adapter.notifyDataSetChanged();
					}
					break;
				case DATA_NULL:
					if(adapter!=null && goodsDataList.size()!=0){
						goodsDataList.clear();
						adapter.notifyDataSetChanged();
					}
					Toast.makeText(ChooseGoodsActivity.this, "没有搜到相关商品...", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
		
	};
}
