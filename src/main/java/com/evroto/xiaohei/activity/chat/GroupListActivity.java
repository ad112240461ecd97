/*
 * Lists the user's chat groups and opens a group chat on tap. Each onResume starts GetGroupList,
 * which posts the groupList request in the background and turns the JSON list into id/name/count
 * maps. On the main thread it then replaces mData and refreshes the SimpleAdapter bound to it. A
 * failed request or a non-zero code keeps the previous list and shows a toast.
 */
package com.evroto.xiaohei.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的群组：op groupList 返回 {"code":0,"list":[{"id","name","count"}]}，点击进入群聊
 */
public class GroupListActivity extends Activity {

	/**
	 * The adapter holds this very list, so it is refilled in place rather than replaced.
	 */
	private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grouplist);
		new TiTleBar(this, "群组");
		ListView listView = (ListView) findViewById(R.id.group_listview);
		// Only name and count are shown; id stays in the map for the click handler.
		mAdapter = new SimpleAdapter(this, mData, R.layout.group_list_item, new String[] { "name", "count" },
				new int[] { R.id.name, R.id.tvCount });
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes mData directly.
				Map<String, String> group = mData.get(position);
				Intent intent = new Intent(GroupListActivity.this, MessagesContentActivity.class);
				intent.putExtra("sendID", group.get("id"));
				intent.putExtra("name", group.get("name"));
				// Opens the chat as a group conversation, which also makes the chat screen show
				// its group-detail button.
				intent.putExtra("type", "group");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 群名或成员可能在群详情里改过，回到这里重新加载
		new GetGroupList().execute();
	}

	private class GetGroupList extends AsyncTask<Void, Void, List<Map<String, String>>> {

		@Override
		protected void onPreExecute() {
			// The dialog is closed again in onPostExecute on both outcomes.
			DialogUtil.showDialog(GroupListActivity.this, "正在加载...");
		}

		@Override
		protected List<Map<String, String>> doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject(CustomerHttpClient.post(GroupListActivity.this, "groupList"));
				// A non-zero code is treated like any other failure, as a null result.
				if (json.getInt("code") != 0)
					return null;
				JSONArray array = json.getJSONArray("list");
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject group = array.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", group.getString("id"));
					map.put("name", group.getString("name"));
					// The count is shown with a suffix, so "5" becomes "5人".
					map.put("count", group.getString("count") + "人");
					list.add(map);
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> result) {
			DialogUtil.cancelDialog();
			if (result == null) {
				ToastUtil.show(GroupListActivity.this, "获取群组失败");
				return;
			}
			// Replaced only after a successful load, so a failure keeps the rows already shown.
			mData.clear();
			mData.addAll(result);
			mAdapter.notifyDataSetChanged();
		}
	}
}
