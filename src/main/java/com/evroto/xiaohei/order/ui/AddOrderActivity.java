/*
 * Screen for building and submitting an order: a date, one counterparty company and a list of
 * goods with price and quantity. Clicks go to viewClicked. The company list is fetched over HTTP
 * once and then reused, and the picker dialog opens when the handler gets GET_SUCCESS. Each good
 * returned by ChooseGoodsActivity arrives in onActivityResult, which adds a row view and a
 * parallel GoodsOfAddOrderBean to goodsList. Edits and deletes post PRCE_CHANGE so the handler can
 * total the order again. Save is checked, confirmed, then sent by CommitDataTask, and the handler
 * clears the form when the server returns code 0.
 */
package com.evroto.xiaohei.order.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.obj.CompanyBean;
import com.evroto.xiaohei.obj.GoodsBean;
import com.evroto.xiaohei.obj.GoodsOfAddOrderBean;
import com.evroto.xiaohei.order.adapter.CompanySelectAdapter;
import com.evroto.xiaohei.order.task.CommitOrderInfoTask;
import com.evroto.xiaohei.utils.CommonUtils;
import com.evroto.xiaohei.utils.ToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOrderActivity extends Activity {
	@ViewInject(R.id.OrderFormActivity_tv_date)
	private TextView tv_date;
	@ViewInject(R.id.OrderFormActivity_tv_customerName)
	private TextView tv_customerName;
	@ViewInject(R.id.OrderFormActivity_layout_productDetails)
	private LinearLayout layout_productDetais;
	@ViewInject(R.id.OrderFormActivity_tv_priceTotal)
	private TextView tv_priceTotal;
	@ViewInject(R.id.OrderFormActivity_et_remark)
	private EditText et_remark;

	/**
	 * Used both as the request code for ChooseGoodsActivity and as the result code that
	 * onActivityResult checks, so only results returned with code 8 add a good.
	 */
	private static final int INTENT_RESULT_CODE = 8;
	/**
	 * The "what" values posted to handler: GET_* come from the company fetch, PRCE_CHANGE asks for
	 * a new total, and ADD_ORDER_* come from CommitDataTask.
	 */
	private static final int GET_SUCCESS = 0;
	private static final int GET_FAILURE = -1;
	private static final int PRCE_CHANGE = 3;
	private static final int ADD_ORDER_FAILURE = -6;
	private static final int ADD_ORDER_SUCCESS = 6;
	private ProgressDialog progressDialog;
	private String postUrl, mUserId;
	private ArrayList<CompanyBean> companyDataList;
	/**
	 * An empty string means no company has been picked; both the save click and startToCommitData
	 * check its length.
	 */
	private String companyCode = "";
	private String date = "";
	/**
	 * Kept parallel to the child views of layout_productDetais: every row adds exactly one bean,
	 * and a row's delete icon removes its view and its bean together.
	 */
	private ArrayList<GoodsOfAddOrderBean> goodsList = new ArrayList<GoodsOfAddOrderBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_order_form);
		new TiTleBar(this, "添加订单");
		// The injected fields stay null until this runs, and initDateShowwing writes to tv_date,
		// so injection must come before it.
		ViewUtils.inject(this);
		initDateShowwing();
		getUrlAndUserId();
	}

	private void initDateShowwing() {
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero, so one is added before padding. The check month < 9
		// pads only when month + 1 is a single digit: index 8 gives "09", index 9 gives "10". A
		// day of 5 gives "05".
		String sMonth = (month < 9) ? ("0" + (String.valueOf(month + 1)))
				: (String.valueOf(month + 1));
		String sDay = (day < 10) ? ("0" + (String.valueOf(day)))
				: (String.valueOf(day));
		date = year + "-" + sMonth + "-" + sDay;
		tv_date.setText(date);

	}

	private void getUrlAndUserId() {
		SharedPreferences sharedata = Configmanage.getInstance().getSharedata(
				this);
		String sHost = sharedata.getString("host", "");
		if (sHost.contains("http")) {
			postUrl = sHost + "/moffice";
		} else {
			postUrl = "http://" + sHost
					+ "/moffice";
		}
		mUserId = sharedata.getString("userid", "");
	}

	/**
	 * ViewUtils.inject in onCreate binds these four view ids to this method.
	 */
	@OnClick({ R.id.OrderFormActivity_relyout_choose_date,
			R.id.OrderFormActivity_layout_customerName,
			R.id.OrderFormActivity_relyout_add_products,
			R.id.OrderFormActivity_btn_save })
	private void viewClicked(View view) {
		switch (view.getId()) {
		case R.id.OrderFormActivity_relyout_choose_date:
			// Id 0 is the DatePickerDialog built in onCreateDialog; Android keeps a managed dialog
			// per id, so it is built on the first open and reused after that.
			showDialog(0);
			break;
		case R.id.OrderFormActivity_layout_customerName:
			if (CommonUtils.isNetworkAvailable(this)) {
				getCustomerData();
			} else {
				ToastUtil.show(AddOrderActivity.this,
						"网络不给力...");
			}
			break;
		case R.id.OrderFormActivity_relyout_add_products:
			Intent intent = new Intent(AddOrderActivity.this,
					ChooseGoodsActivity.class);
			this.startActivityForResult(intent, INTENT_RESULT_CODE);
			break;
		case R.id.OrderFormActivity_btn_save:
			if (CommonUtils.isNetworkAvailable(this)) {
				// The company is checked before the goods, so a form missing both reports only the
				// missing company; startToCommitData checks again after the user confirms.
				if(companyCode.length() == 0){
					ToastUtil.show(this, "请选择往来单位");
				}else if(goodsList.size() == 0){
					ToastUtil.show(this, "请添加商品");
				}else{
					showComfirmMethod();
				}
			} else {
				ToastUtil.show(AddOrderActivity.this,
						"网络不给力...");
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			Calendar calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this, mDateSetListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Uses the same zero-based month and padding rule as initDateShowwing, and updates both the
	 * date field and the shown text.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String sMonth = (monthOfYear < 9) ? ("0" + (String
					.valueOf(monthOfYear + 1))) : (String
					.valueOf(monthOfYear + 1));
			String sDay = (dayOfMonth < 10) ? ("0" + (String
					.valueOf(dayOfMonth))) : (String.valueOf(dayOfMonth));
			date = year + "-" + sMonth + "-" + sDay;
			tv_date.setText(date);
		}
	};

	/**
	 * Created on the main thread when the field is set up, so handleMessage runs there. HTTP
	 * callbacks and CommitDataTask post codes here instead of touching views directly. Every
	 * message first closes any progress dialog that is showing.
	 */
	Handler handler = new Handler() {
		// Handler fields reused across messages; PRCE_CHANGE sets priceTotal back to zero before
		// it adds anything.
		private double priceTotal = 0.0;
		private GoodsOfAddOrderBean gBean;

		@Override
		public void handleMessage(Message msg) {
			if (null != AddOrderActivity.this) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				switch (msg.what) {
				case GET_SUCCESS:
					showCompanySelectDialog();
					break;
				case GET_FAILURE:
					Toast.makeText(AddOrderActivity.this, "获取数据失败...",
							Toast.LENGTH_SHORT).show();
					break;
				case PRCE_CHANGE:
					// Adds up price times quantity over every bean, parsing the strings each bean
					// stores. For example 2.5 × 4 plus 1.2 × 3 gives 13.6, which "#.00" formats as
					// "13.60".
					priceTotal = 0.0;
					if (goodsList.size() != 0) {
						for (int i = 0; i < goodsList.size(); i++) {
							gBean = goodsList.get(i);
							priceTotal += (Double.parseDouble(gBean.getPrice()) * Double
									.parseDouble(gBean.getQty()));
						}
					}
					DecimalFormat df = new DecimalFormat("#.00");
					tv_priceTotal.setText(df.format(priceTotal));
					break;
				case ADD_ORDER_SUCCESS:
					// Clears the company, goods beans and their row views together so the list and
					// the layout stay parallel. The chosen date and the cached company list are
					// kept.
					companyCode = "";
					tv_customerName.setText("");
					tv_priceTotal.setText("0.00");
					goodsList.clear();
					layout_productDetais.removeAllViews();
					et_remark.setText("");
					ToastUtil.show(AddOrderActivity.this, "添加订单成功...");
					break;
				case ADD_ORDER_FAILURE:
					ToastUtil.show(AddOrderActivity.this, "添加订单失败...");
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	private void getCustomerData() {
		// Fetches only when nothing is cached. A success with an empty list stores an empty list,
		// so the next click fetches again; a cached list posts GET_SUCCESS right away without a
		// request.
		if (companyDataList == null || companyDataList.size() == 0) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(this, null, "加载中...",
						true, false);
			}
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("op",
					"syncSalesErp");
			params.addQueryStringParameter("sid", mUserId);
			params.addQueryStringParameter("type", "company");
			params.addQueryStringParameter("size", "300");
			params.addQueryStringParameter("keyword", "");
			params.addQueryStringParameter("barcode", "");
			params.addQueryStringParameter("lastId", "");
			// Socket timeout of 10000 ms; a timeout ends in onFailure, which posts GET_FAILURE and
			// so closes the progress dialog.
			httpUtils.configSoTimeout(10000);
			httpUtils.send(HttpRequest.HttpMethod.POST, postUrl, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							handler.sendEmptyMessage(GET_FAILURE);
						}
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							String result = response.result;
							JSONObject resultObj;
							try {
								resultObj = new JSONObject(result);
								int code = resultObj.optInt("code");
								// Only a response whose "code" is 0 and whose "list" parses to a
								// non-empty CompanyBean list leads to GET_SUCCESS. A missing code,
								// a non-zero code, an empty list or invalid JSON each post
								// GET_FAILURE.
								if (code == 0) {
									Gson gson = new Gson();
									companyDataList = gson
											.fromJson(
													resultObj
															.optString("list"),
													new TypeToken<ArrayList<CompanyBean>>() {
													}.getType());
									if (companyDataList != null
											&& companyDataList.size() != 0) {
										handler.sendEmptyMessage(GET_SUCCESS);
									} else {
										handler.sendEmptyMessage(GET_FAILURE);
									}
								} else {
									handler.sendEmptyMessage(GET_FAILURE);
								}
							} catch (JSONException e) {
								handler.sendEmptyMessage(GET_FAILURE);
								e.printStackTrace();
							}
						}
					});
		} else {
			handler.sendEmptyMessage(GET_SUCCESS);
		}

	}

	private void showCompanySelectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择往来单位");
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.view_dialog_company_select, null);
		ListView listview = (ListView) view.findViewById(R.id.addOrder_dialog_company_select);
		CompanySelectAdapter adapter = new CompanySelectAdapter(
				companyDataList, inflater);
		listview.setAdapter(adapter);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		// Touching outside does not close the picker; it closes when a row is picked, which the
		// listener does through the dialog it is given.
		dialog.setCanceledOnTouchOutside(false);
		listview.setOnItemClickListener(new CompanyListClicked(dialog));
		dialog.show();
	}

	private class CompanyListClicked implements AdapterView.OnItemClickListener {
		AlertDialog dialog;

		public CompanyListClicked(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			dialog.cancel();
			// The adapter is built over companyDataList, so the clicked position indexes that same
			// list. The name is shown, and the class code becomes the companyCode that is
			// submitted.
			tv_customerName.setText(companyDataList.get(position).getName());
			companyCode = companyDataList.get(position).getClassCode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; any result returned with code 8 is read as a chosen good
		// with "price", "counts" and a serialized "obj" extra.
		if (resultCode == INTENT_RESULT_CODE) {
			double price = Double.parseDouble(data.getStringExtra("price"));
			int counts = Integer.parseInt(data.getStringExtra("counts"));
			final GoodsBean bean = (GoodsBean) data.getSerializableExtra("obj");
			final GoodsOfAddOrderBean goodsBean = new GoodsOfAddOrderBean();

			goodsBean.setGoodsCode(bean.getClassCode());
			// Price and quantity are kept as strings, so a price of 12 is stored as "12.0"; the
			// handler and the JSON sent both use these strings.
			goodsBean.setPrice(price + "");
			goodsBean.setQty(counts + "");

			final View itemView = LayoutInflater.from(this).inflate(R.layout.view_addorder_goods, null);
			
			TextView tv_code = (TextView) itemView.findViewById(R.id.addOrder_item_tv_code);
			TextView tv_name = (TextView) itemView.findViewById(R.id.addOrder_item_tv_productName);
			TextView tv_guige = (TextView) itemView.findViewById(R.id.addOrder_item_tv_size);
			TextView tv_danwei = (TextView) itemView.findViewById(R.id.addOrder_item_tv_danwei);
			final TextView tv_price = (TextView) itemView.findViewById(R.id.addOrder_item_tv_price);
			final TextView tv_rowTotal = (TextView) itemView.findViewById(R.id.addOrder_item_tv_priceTotal);
			final TextView tv_counts = (TextView) itemView.findViewById(R.id.addOrder_item_tv_counts);
			ImageView iv_delete = (ImageView) itemView.findViewById(R.id.addOrder_item_iv_delete);

			tv_code.setText(bean.getGoodsNumber());
			tv_name.setText(bean.getGoodsFullName());
			tv_guige.setText(bean.getGoodsSpec());
			tv_danwei.setText(bean.getUnitName());
			tv_price.setText(price + "");
			tv_counts.setText(counts + "");
			DecimalFormat df = new DecimalFormat("#.00");
			// Row total is quantity times price; 3 × 12.5 shows "37.50".
			tv_rowTotal.setText(df.format(counts * price));
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The edit dialog gets this row's own text views and bean, so a change affects
					// only this row and its entry in goodsList.
					showUpdateGoodsInfo(bean, tv_price, tv_counts, tv_rowTotal,goodsBean);
				}
			});
			// Choosing the same good twice adds two separate rows, each with its own bean.
			goodsList.add(goodsBean);
			iv_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					layout_productDetais.removeView(itemView);
					goodsList.remove(goodsBean);
					handler.sendEmptyMessage(PRCE_CHANGE);
				}
			});
			
			layout_productDetais.addView(itemView);
			// Asks for a new order total now that the bean is in goodsList.
			handler.sendEmptyMessage(PRCE_CHANGE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void showUpdateGoodsInfo(final GoodsBean bean,
			final TextView tv_price, final TextView tv_counts,
			final TextView tv_totalPrice, final GoodsOfAddOrderBean goodsBean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(bean.getGoodsFullName());
		View view = LayoutInflater.from(this).inflate(
				R.layout.view_dialog_choose_dialog, null);
		final EditText et_price = (EditText) view.findViewById(R.id.chooseGoods_dialog_et_price);
		// The fields start from the row's current texts, not from the bean.
		et_price.setText(tv_price.getText().toString());
		final EditText et_counts = (EditText) view
				.findViewById(R.id.chooseGoods_dialog_et_counts);
		et_counts.setText(tv_counts.getText().toString());
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.setButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				String price = et_price.getText().toString().trim();
				String counts = et_counts.getText().toString().trim();
				if (price.length() == 0||counts.length() == 0) {
					Toast.makeText(AddOrderActivity.this, "输入的内容不能为空",
							Toast.LENGTH_SHORT).show();
					// Passing false leaves the dialog open after the click, so the user can
					// correct the input.
					hidenDialogWhenClickedButton(dialog, false);
				} else if ((Double.parseDouble(price) <= 0)
						|| (Double.parseDouble(counts) <= 0)) {
					Toast.makeText(AddOrderActivity.this, "输入的内容有误",
							Toast.LENGTH_SHORT).show();
					hidenDialogWhenClickedButton(dialog, false);
				} else {
					double priceDouble = Double.parseDouble(et_price.getText()
							.toString().trim());
					int countsInt = Integer.parseInt(et_counts.getText()
							.toString().trim());
					tv_price.setText(price);
					tv_counts.setText(counts);
					DecimalFormat df = new DecimalFormat("#.00");
					tv_totalPrice.setText(df.format(countsInt * priceDouble));
					goodsBean.setPrice(price);
					goodsBean.setQty(counts);
					// Setting the flag back to true is needed because an earlier bad input set it
					// to false, and the dialog would not close otherwise.
					hidenDialogWhenClickedButton(dialog, true);
					handler.sendEmptyMessage(PRCE_CHANGE);
				}
			}
		});
		// The cancel button also sets the flag back to true, so the dialog still closes after a
		// rejected confirm.
		dialog.setButton2("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				hidenDialogWhenClickedButton(dialog, true);
			}
		});
		dialog.show();
	}

	private void showComfirmMethod() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确认提交订单？");
		builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				try {
					startToCommitData();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		// A null listener means cancel only closes the prompt.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	private void startToCommitData() throws UnsupportedEncodingException {
		// Checks the shown date text, not the date field; both always hold the same value.
		if (tv_date.getText().toString().trim().length() == 0) {
			ToastUtil.show(this, "日期不能为空");
		} else if(companyCode.length() == 0){
			ToastUtil.show(this, "往来单位不能为空");
		}else if (tv_priceTotal.getText().toString().trim().length() == 0) {
			ToastUtil.show(this, "添加的商品信息有误");
		} else {
			Gson gson = new Gson();
			// goodsList is serialized whole with Gson, giving one entry per row with its goods
			// code, price and quantity strings.
			String listString = gson.toJson(goodsList);
			// Order matters: date, company code, remark, goods JSON, which doInBackground passes
			// by position to CommitOrderInfoTask.post.
			String[] params = new String[] {
					tv_date.getText().toString().trim(), companyCode,
					et_remark.getText().toString().trim(), listString };
			new CommitDataTask().execute(params);
		}
	}

	/**
	 * The progress dialog is shown on the main thread in onPreExecute, and the post runs off it in
	 * doInBackground. onPostExecute reads the reply's "code": 0 posts ADD_ORDER_SUCCESS, and any
	 * other code or invalid JSON posts ADD_ORDER_FAILURE. The handler then closes the progress
	 * dialog.
	 */
	private class CommitDataTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(AddOrderActivity.this,
						null, "加载中...", true, false);
			}
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {

			return CommitOrderInfoTask.post(params[0], params[1], params[2], params[3],
					AddOrderActivity.this);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject object;
				object = new JSONObject(result);
				int code = object.optInt("code");
				if (code == 0) {
					handler.sendEmptyMessage(ADD_ORDER_SUCCESS);
				}else{
					handler.sendEmptyMessage(ADD_ORDER_FAILURE);
				}
			} catch (JSONException e) {
				handler.sendEmptyMessage(ADD_ORDER_FAILURE);
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	// Sets the dialog's internal mShowing flag so a button click can keep it open (false) or let it close (true)
	private void hidenDialogWhenClickedButton(AlertDialog dialog,
			boolean hiden) {
		try {
			// getClass() is the AlertDialog's own class, and its superclass is Dialog, the class
			// that declares the mShowing field. Any reflection error is only printed, and the flag
			// stays as it was.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, hiden);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
