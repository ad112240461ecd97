/*
 * Shows a knowledge-centre browser made of a folder list and a file list, only one of them visible
 * at a time. Tapping an entry whose isCatalog is "1" loads that folder's children through
 * GetDIRDATA; tapping any other entry, or searching by keyword, switches to the file list, filled
 * by GetFileDATA or GetFileSDATA. Each task posts to the server off the UI thread and hands its
 * list to initData or initFileData, which replace the adapter's backing list and refresh it. isDir
 * and classCode record where the user is, and back or the top-left button steps from files to
 * folders, then from a subfolder to the root, then closes.
 */
package com.evroto.xiaohei.activity.knowledge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.JSONUtil;
import com.evroto.xiaohei.utils.loader.VolleyImageLoader;
import com.evroto.xiaohei.view.DeleteEditText;
import com.evroto.xiaohei.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DirActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "DirActivity";
	/**
	 * An empty classCode stands for the root and is sent as is to folderList; parentClassCode
	 * receives the previous classCode on each descent.
	 */
	private String parentClassCode = "", classCode = "";
	/**
	 * Replaced wholesale by initData rather than changed in place; DirAdapter reads whatever list
	 * this field holds.
	 */
	private List<JSONObject> mListData = new ArrayList<JSONObject>();
	private DirAdapter mDirAdapter;
	private FileAdapter mFileAdapter;
	private ListView mListView;
	private DeleteEditText mDeleteEditText;
	private ListView mListFileView;
	/**
	 * Must be set before FileAdapter is built, since its constructor reads it; initView assigns it
	 * first.
	 */
	private DirActivity mContext;
	/**
	 * Written by the search handlers and read by GetFileSDATA on its background thread.
	 */
	public String mKeyWord = "";
	/**
	 * Assigned when FileAdapter is constructed.
	 */
	public VolleyImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dir);
		initView();
		// classCode is still empty here, so the first load fetches the root folders.
		getData();

	}

	private void initView() {
		this.mContext = this;
		TiTleBar mTiTleBar = new TiTleBar(DirActivity.this, "知识中心");
		findViewById(R.id.btn_top_left).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.dir_listview);
		mDirAdapter = new DirAdapter();
		mListView.setAdapter(mDirAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Descending: for example, with classCode "" and a tapped entry whose classCode is
				// "A1", parentClassCode becomes "" and classCode "A1", and getData then fetches
				// A1's children.
				if (JSONUtil.getJSONStr(mListData.get(position), "isCatalog")
						.equals("1")) {
					isDir = true;
					parentClassCode = classCode;
					classCode = JSONUtil.getJSONStr(mListData.get(position),
							"classCode");
					TiTleBar mTiTleBar = new TiTleBar(DirActivity.this,
							JSONUtil.getJSONStr(mListData.get(position),
									"folderName"));
					findViewById(R.id.btn_top_left)
							.setOnClickListener(mContext);
					getData();
				} else {
					isDir = false;
					// Stored in a field because GetFileDATA reads it when its background work
					// runs.
					fileClassCode = JSONUtil.getJSONStr(mListData.get(position),
							"classCode");
					mListView.setVisibility(View.GONE);
					mListFileView.setVisibility(View.VISIBLE);
					getFileListData();
				}
			}

		});
		mListFileView = (ListView) findViewById(R.id.file_listview);
		mFileAdapter = new FileAdapter();
		mListFileView.setAdapter(mFileAdapter);

		mDeleteEditText = (DeleteEditText) findViewById(R.id.addContats_edittext_search);
		mDeleteEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean flag = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager imm = (InputMethodManager) mDeleteEditText
									.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							// With empty text a toast is shown and false is returned, so the
							// action is left for the default handling; a started search returns
							// true to consume it.
							if (mDeleteEditText.getText().toString().equals("")) {
								Toast.makeText(DirActivity.this, "请输入关键字",
										Toast.LENGTH_LONG).show();
							} else {
								mKeyWord = mDeleteEditText.getText().toString();
								// The search request sends an empty classCode together with the
								// keyword.
								fileClassCode = "";
								mListView.setVisibility(View.GONE);
								mListFileView.setVisibility(View.VISIBLE);
								new GetFileSDATA().execute("");
								isDir = false;
								flag = true;
							}

						}
						return flag;
					}

				});

		findViewById(R.id.ivsearch).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mDeleteEditText.getText().toString().equals("")) {
							Toast.makeText(mContext, "请输入关键字",
									Toast.LENGTH_LONG).show();
						} else {
							mKeyWord = mDeleteEditText.getText().toString();
							fileClassCode = "";
							mListView.setVisibility(View.GONE);
							mListFileView.setVisibility(View.VISIBLE);
							new GetFileSDATA().execute("");
							isDir = false;
						}
					}

				});
	}

	private void getData() {
		new GetDIRDATA().execute("");
	}

	private void getFileListData() {
		new GetFileDATA().execute("");
	}

	/**
	 * Null until a non-folder entry is tapped, and set to "" by a search.
	 */
	public String fileClassCode;

	private List<JSONObject> mListFileData = new ArrayList<JSONObject>();

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void initData(List<JSONObject> results) {
		mListData = results;
		mDirAdapter.notifyDataSetChanged();

	}

	public void initFileData(List<JSONObject> results) {
		mListFileData = results;
		mFileAdapter.notifyDataSetChanged();

	}

	// 是否是目录
	private boolean isDir = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Back first leaves the file list, then returns a subfolder to the root, and only at the
		// root finishes; the first two cases return true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isDir) {
				isDir = true;
				mListFileView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				b = true;
			} else {
				// Any depth of folder returns straight to the root, since classCode is reset to ""
				// rather than to parentClassCode.
				if (!classCode.equals("")) {
					classCode = "";
					getData();
					TiTleBar mTiTleBar = new TiTleBar(this, "知识中心");
					findViewById(R.id.btn_top_left).setOnClickListener(this);
					b = true;
				} else {
					finish();
					b = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public void onClick(View v) {
		// Mirrors the back-key handling for the title bar's left button.
		if (R.id.btn_top_left == v.getId()) {
			if (!isDir) {
				isDir = true;
				mListFileView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);

			} else {
				if (classCode.equals("")) {
					finish();
				} else {
					classCode = "";
					getData();
					TiTleBar mTiTleBar = new TiTleBar(this, "知识中心");
					findViewById(R.id.btn_top_left).setOnClickListener(this);
				}
			}
		}

	}

	class DirAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Because initData swaps the field itself, the count always reflects the latest loaded
			// list.
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new row is inflated on every call and the recycled view v is not reused.
			v = LayoutInflater.from(mContext)
					.inflate(R.layout.dir_list_item, null);
			TextView tvName = (TextView) v.findViewById(R.id.tvDirname);
			tvName.setText(JSONUtil.getJSONStr(mListData.get(position),
					"folderName"));
			return v;
		}

	}

	class FileAdapter extends BaseAdapter {

		public FileAdapter() {
			// Fetches the loader through VolleyImageLoader.getImageLoader and stores it in the
			// activity's mImageLoader field.
			mImageLoader = VolleyImageLoader.getImageLoader(mContext);
		}

		@Override
		public int getCount() {
			return mListFileData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListFileData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			v = LayoutInflater.from(mContext).inflate(R.layout.file_list_item,
					null);
			RoundedImageView mImageView = (RoundedImageView) v
					.findViewById(R.id.iv_icon);
			// The createBy value of the row is handed to UserInfo.setHead together with the row's
			// image view.
			UserInfo.setHead(
					JSONUtil.getJSONStr(mListFileData.get(position), "createBy"), mImageView, false);
			TextView tvName = (TextView) v.findViewById(R.id.tvName);
			TextView tvName1 = (TextView) v.findViewById(R.id.tvName1);
			TextView tvName2 = (TextView) v.findViewById(R.id.tvName2);
			TextView tvContent = (TextView) v.findViewById(R.id.tvContent);
			TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
			tvName.setText(JSONUtil.getJSONStr(mListFileData.get(position),
					"createName"));
			tvName1.setText(JSONUtil.getJSONStr(mListFileData.get(position),
					"fileTitle"));
			tvName2.setText(JSONUtil.getJSONStr(mListFileData.get(position),
					"folderName"));
			// Two leading spaces are prepended to the description text.
			tvContent.setText("  "
					+ JSONUtil.getJSONStr(mListFileData.get(position),
							"fileDesc"));
			tvTime.setText(JSONUtil.getJSONStr(mListFileData.get(position),
					"createTime"));
			// position is final so the listener opens the detail screen for this row, passing the
			// row's id under the extra key fileid.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mContext,
							KnowLedgeDetailActivity.class);
					intent.putExtra("fileid", JSONUtil.getJSONStr(mListFileData
							.get(position), "id"));
					startActivity(intent);
				}

			});
			return v;
		}

	}

	/**
	 * Runs a keyword search over files using mKeyWord.
	 */
	private class GetFileSDATA extends
			AsyncTask<String, Void, List<JSONObject>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				final NameValuePair classcode = new BasicNameValuePair(
						"classCode", "");
				NameValuePair keyword = new BasicNameValuePair("keyword",
						mKeyWord);
				String res = CustomerHttpClient.post(mContext, "knowList",
						classcode, keyword);
				// A null or empty reply, or a non-zero code, yields an empty list; an exception
				// while parsing item 3 of 5 returns the two items already added.
				if (res != null && res.length() > 0) {
					JSONObject json = new JSONObject(res);
					// The code is read through toString, so both a string "0" and a number 0 are
					// accepted.
					int code = Integer.parseInt(json.get("code").toString());
					if (code == 0) {

						JSONArray jsonEms = json.getJSONArray("list");
						for (int x = 0; x < jsonEms.length(); x++) {
							json = jsonEms.getJSONObject(x);
							list.add(json);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		/**
		 * Runs on the UI thread and replaces the file list even when empty, so a failed search
		 * clears it.
		 */
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			initFileData(result);
		}
	}

	/**
	 * Loads the files of the category in fileClassCode, sending an empty lastmid.
	 */
	private class GetFileDATA extends
			AsyncTask<String, Void, List<JSONObject>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				// fileClassCode is read here on the background thread, after the tap handler has
				// set it.
				final NameValuePair classcode = new BasicNameValuePair(
						"classCode", fileClassCode);
				NameValuePair lastmid = new BasicNameValuePair("lastmid", "");
				String res = CustomerHttpClient.post(mContext, "knowList",
						classcode, lastmid);
				if (res != null && res.length() > 0) {
					JSONObject json = new JSONObject(res);
					int code = Integer.parseInt(json.get("code").toString());
					if (code == 0) {

						JSONArray jsonEms = json.getJSONArray("list");
						for (int x = 0; x < jsonEms.length(); x++) {
							json = jsonEms.getJSONObject(x);
							list.add(json);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			// Always replaces the file list, so a category with no files shows none.
			initFileData(result);

		}
	}

	/**
	 * Loads the child folders of the current classCode from the folderList endpoint.
	 */
	private class GetDIRDATA extends
			AsyncTask<String, Void, List<JSONObject>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				final NameValuePair classcode = new BasicNameValuePair(
						"classCode", classCode);
				String res = CustomerHttpClient.post(mContext, "folderList",
						classcode);
				if (res != null && res.length() > 0) {
					JSONObject json = new JSONObject(res);
					int code = Integer.parseInt(json.get("code").toString());
					if (code == 0) {

						JSONArray jsonEms = json.getJSONArray("list");
						for (int x = 0; x < jsonEms.length(); x++) {
							json = jsonEms.getJSONObject(x);
							list.add(json);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			// Always replaces the folder list, so an empty folder shows no entries.
			initData(result);
		}
	}
}
