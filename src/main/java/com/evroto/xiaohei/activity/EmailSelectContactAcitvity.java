/*
 * Lets the user pick email recipients from the employee list and returns the chosen names. All
 * employees are loaded once, and typing in the search box filters that list by name and rebuilds
 * the adapter through setAdapterData. Checked names are kept in selectedName, and setAdapterData
 * restores each shown row's check state from that list, so choices survive filtering. The title
 * bar's OK button returns selectedName under "to" with result code 0.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.ui.data.MultipleSelectAdapter;
import com.evroto.xiaohei.ui.data.MultipleSelectAdapter.Holder;

import java.util.ArrayList;
import java.util.List;

public class EmailSelectContactAcitvity extends Activity {
	private ListView mListView;
	private List<EmployeesBean> mData;
	private Context mContext;
	private EditText et_search;
	/**
	 * Holds the names, not the ids, of checked employees; this list is what the screen returns.
	 */
	private ArrayList<String> selectedName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_select_contact);
		mContext = this;
		init();
	}

	public void init() {
		new TiTleBar(this, "选择收信人", R.drawable.btn_ok, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(mContext, getIntent().getClass());
				it.putExtra("to", selectedName);
				setResult(0, it);
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.lv_contact_list);
		// Loaded once with an empty filter and ordered by fullAlpha. Searches filter this
		// in-memory list and never reload it.
		mData = ContactActivity.getEmployees(mContext, "", "ORDER BY fullAlpha");
		et_search = (EditText) findViewById(R.id.et_search);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				List<EmployeesBean> mTmp = new ArrayList<EmployeesBean>();

				for (EmployeesBean eb : mData) {
					// Case-sensitive substring match on the name. Empty text matches everyone,
					// which restores the full list.
					if (eb.getName().contains(arg0)) {
						mTmp.add(eb);
					}
				}
				setAdapterData(mTmp);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		setAdapterData(mData);
		// Created after the first setAdapterData call, which is why setAdapterData tests it for
		// null.
		selectedName = new ArrayList<String>();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The row's Holder is read from the view tag. Toggling its CheckBox first means
				// isChecked below already returns the new state.
				Holder holder = (Holder) view.getTag();
				holder.cb_select.toggle();
				// 将CheckBox的选中状况记录下来
				String str = holder.tv_name.getText().toString();
				if (holder.cb_select.isChecked()) {
					selectedName.add(str);
				} else {
					if (selectedName.contains(str)) {
						selectedName.remove(str);
					}
				}
				// The key is the position in the list currently shown; setAdapterData sets each
				// shown row again from selectedName when the search text filters it.
				MultipleSelectAdapter.getIsSelected().put(pos,
						holder.cb_select.isChecked());
			}
		});
	}

	/**
	 * Builds a fresh adapter from the names and ids in listData, then rewrites the static
	 * selection map by position: row i is checked when its name is in selectedName. For example,
	 * after filtering to two rows, only keys 0 and 1 are written.
	 */
	public void setAdapterData(List<EmployeesBean> listData) {
		ArrayList<String> toName_List = new ArrayList<String>();
		ArrayList<String> tosid_List = new ArrayList<String>();
		for (int i = 0; i < listData.size(); i++) {
			toName_List.add(listData.get(i).getName());
			tosid_List.add(listData.get(i).getId());
		}
		MultipleSelectAdapter mAdatper = new MultipleSelectAdapter(mContext,
				toName_List, tosid_List);
		for (int i = 0; i < toName_List.size(); i++) {
			MultipleSelectAdapter.getIsSelected().put(i,
					selectedName != null && selectedName.contains(toName_List.get(i)));
		}

		mListView.setAdapter(mAdatper);
	}
}
