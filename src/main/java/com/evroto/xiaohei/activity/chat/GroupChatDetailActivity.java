/*
 * Shows a group chat's members in a grid under the group's name, and lets the user rename the
 * group, add members, remove members and delete the group. onCreate reads the group id and name
 * from the launching intent. onResume either reloads the members through getGroupDATA or applies a
 * new name that UpdateGroupNameActivity left in its static GROUNAME field. Each server call posts
 * the group id through CustomerHttpClient on a background AsyncTask. Loaded members go to
 * GridAdapter with two extra entries, ADD and DELETE, which the adapter draws as action icons;
 * DELETE toggles per-member delete badges that start DeleteGroupUserIdDATA for one user id.
 */
package com.evroto.xiaohei.activity.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.utils.JsonUtils;
import com.evroto.xiaohei.utils.StringUtils;
import com.evroto.xiaohei.view.ImageGridView;
import com.evroto.xiaohei.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChatDetailActivity extends Activity {

	/**
	 * Intent extra key for the group id; it is read here and passed on to the rename screen under
	 * the same literal key.
	 */
	public final static String REQUST_ID = "id";
	public static boolean isReload = false;
	private ImageGridView mGridView;
	private GridAdapter mGridAdapter;
	private TextView mTextView;
	private Button btnDelete;
	private String groupId;
	private GroupChatDetailActivity mContext;
	private String mGroupId;
	private String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_ad_groupchatdetail);
		mContext = this;
		// mGroupId is sent with every server request and forwarded to the rename and
		// contact-selection screens; a missing extra leaves it null.
		mGroupId = getIntent().getStringExtra(REQUST_ID);
		mName = getIntent().getStringExtra("name");
		findViews();
		widgetListener();
		new TiTleBar(this, "群详情");
	}

	protected void findViews() {

		mGridView = (ImageGridView) findViewById(R.id.ad_group_gridview);
		mGridAdapter = new GridAdapter();
		mGridView.setAdapter(mGridAdapter);
		mTextView = (TextView) findViewById(R.id.tvNametxt);
		mTextView.setText(mName);
		btnDelete = (Button) findViewById(R.id.btnDelete);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-empty name means it was just renamed; otherwise reload the members
		if (StringUtils.isEmpty(UpdateGroupNameActivity.GROUNAME)) {
			getData();
		} else {
			// The chat screen's static title is updated too, so it shows the new name when the
			// user returns to it.
			mName = UpdateGroupNameActivity.GROUNAME;
			MessagesContentActivity.mName = mName;
			mTextView.setText(mName);
			// Clearing the shared name makes the next onResume reload the members instead of
			// applying the same rename again; on this resume the members are not reloaded.
			UpdateGroupNameActivity.GROUNAME = "";
		}
	}

	private void getData() {
		// Each call starts a new task instance, because an AsyncTask can run only once; the ""
		// argument is ignored by doInBackground.
		new getGroupDATA().execute("");
	}

	protected void widgetListener() {
		// Tapping the name row opens the rename screen with the id and current name; the result
		// comes back through UpdateGroupNameActivity.GROUNAME, read in onResume.
		findViewById(R.id.mineSignRl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								UpdateGroupNameActivity.class);
						intent.putExtra("id", mGroupId);
						intent.putExtra("name", mName);
						startActivity(intent);
					}
				});
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new DeleteGroupDATA().execute("");
			}
		});
	}

	/**
	 * Loads the avatar for the member's userId field into the given cell image.
	 */
	public void initView(final JSONObject user, RoundedImageView mImageView) {

		UserInfo.setHead(JsonUtils.getJsonString(user, "userId"), mImageView,
				false);
	}

	public void showMembers(List<JSONObject> result) {
		mGridAdapter.setData(result);

	}

	private class getGroupDATA extends AsyncTask<String, Void, List<JSONObject>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				NameValuePair pair = new BasicNameValuePair("groupId", mGroupId);
				String result = CustomerHttpClient.post(mContext,
						"queryGroupUser", pair);

				if (null != result && result.length() > 0) {

					JSONObject object = new JSONObject(result);

					// The code is parsed from its string form, so both 0 and "0" are accepted; a
					// non-numeric value throws and ends in the catch below.
					int code = Integer.parseInt(object.get("code").toString());

					if (code == 0) {
						JSONArray array = object.getJSONArray("list");
						JSONObject obj;

						for (int i = 0; i < array.length(); i++) {
							obj = array.getJSONObject(i);
							list.add(obj);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {

			super.onPostExecute(result);
			// An empty result leaves the grid untouched, so a failed load keeps the previously
			// shown members.
			if (result.size() > 0) {

				// Trailing "add" and "delete" pseudo-members for the grid
				JSONObject jObject = new JSONObject();
				JsonUtils.put(jObject, "userId", "DELETE");
				JsonUtils.put(jObject, "userName", "DELETE");
				JSONObject jObject1 = new JSONObject();
				JsonUtils.put(jObject1, "userId", "ADD");
				JsonUtils.put(jObject1, "userName", "ADD");
				// ADD is appended before DELETE, so three members give five cells ending with ADD,
				// DELETE.
				result.add(jObject1);
				result.add(jObject);
				showMembers(result);
			}
		}
	}

	/**
	 * Asks the server to delete the whole group by posting groupId to deleteGroup; the response is
	 * parsed in the same shape as the member query.
	 */
	private class DeleteGroupDATA extends
			AsyncTask<String, Void, List<JSONObject>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				NameValuePair pair = new BasicNameValuePair("groupId", mGroupId);
				String result = CustomerHttpClient.post(mContext,
						"deleteGroup", pair);
				if (null != result && result.length() > 0) {
					JSONObject object = new JSONObject(result);
					int code = Integer.parseInt(object.get("code").toString());
					if (code == 0) {
						JSONArray array = object.getJSONArray("list");
						JSONObject obj;
						for (int i = 0; i < array.length(); i++) {
							obj = array.getJSONObject(i);
							list.add(obj);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			super.onPostExecute(result);
			if (result.size() > 0) {

			}
		}
	}

	/**
	 * Removes one member from the group; the member is fixed by the userId given at construction.
	 */
	private class DeleteGroupUserIdDATA extends
			AsyncTask<String, Void, List<JSONObject>> {
		public String userId = "";

		public DeleteGroupUserIdDATA(String userId) {
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				NameValuePair pair = new BasicNameValuePair("groupId", mGroupId);
				NameValuePair pair1 = new BasicNameValuePair("userId", userId);
				String result = CustomerHttpClient.post(mContext,
						"deleteGroupUser", pair, pair1);
				if (null != result && result.length() > 0) {
					JSONObject object = new JSONObject(result);

					int code = Integer.parseInt(object.get("code").toString());

					// Success starts a fresh member query, and the redrawn grid comes from that
					// query; this task's own list stays empty.
					if (code == 0) {
						getData();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<JSONObject> result) {

			super.onPostExecute(result);
			if (result.size() > 0) {

				JSONObject jObject = new JSONObject();
				JsonUtils.put(jObject, "userId", "DELETE");
				JsonUtils.put(jObject, "userName", "DELETE");
				JSONObject jObject1 = new JSONObject();
				JsonUtils.put(jObject1, "userId", "ADD");
				JsonUtils.put(jObject1, "userName", "ADD");
				result.add(jObject1);
				result.add(jObject);
				showMembers(result);
			}
		}
	}

	// **************************************************************************
	// Worker Classes
	// **************************************************************************

	class GridAdapter extends BaseAdapter {

		/**
		 * users is the list last passed to setData, pseudo-entries included; imageViews gathers
		 * the delete badges of real member cells as getView renders them.
		 */
		ArrayList<JSONObject> users = new ArrayList<JSONObject>();
		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		/**
		 * True while the member delete badges are shown; only the DELETE cell changes it.
		 */
		public boolean deleteMode = false;

		public void setData(List<JSONObject> users) {
			// The cast needs an ArrayList, which is what getGroupDATA builds. Clearing imageViews
			// drops the badges of old cells; getView adds the new ones.
			this.users = (ArrayList<JSONObject>) users;
			imageViews.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "NewApi", "ViewHolder", "InflateParams" })
		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {

			final JSONObject user = users.get(position);
			// A new view is inflated on every call and the recycled view is ignored, so each
			// render of a member cell adds another badge to imageViews.
			View itemView = LayoutInflater.from(mContext).inflate(
					R.layout.a_ad_groupchatdetail_item, null);
			RoundedImageView mImageView = (RoundedImageView) itemView
					.findViewById(R.id.image_item);
			TextView mTextView = (TextView) itemView
					.findViewById(R.id.text_item);
			final ImageView mIv = (ImageView) itemView
					.findViewById(R.id.deleteIv);
			// Pseudo-entries are recognised by their userName; their badge and label are hidden
			// and only the action icon shows.
			if (JsonUtils.getJsonString(user, "userName").equals("DELETE")) {
				mIv.setVisibility(View.INVISIBLE);
				mTextView.setVisibility(View.INVISIBLE);
				mImageView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.icondelete));

			} else if (JsonUtils.getJsonString(user, "userName").equals("ADD")) {
				mIv.setVisibility(View.INVISIBLE);
				mTextView.setVisibility(View.INVISIBLE);
				mImageView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.iconadd));

			} else {
				// The badge is kept so that the DELETE toggle can show or hide it together with
				// the others.
				imageViews.add(mIv);
				initView(user, mImageView);
			}
			// The tag carries the userId, so the click handler reads the id from the clicked badge
			// rather than from the loop variable.
			mIv.setTag(JsonUtils.getJsonString(user, "userId"));
			mIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					new DeleteGroupUserIdDATA(arg0.getTag().toString())
							.execute("");

				}
			});
			mTextView.setText(JsonUtils.getJsonString(user, "userName"));

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A visible badge means delete mode is on, so tapping anywhere on a member
					// cell removes that member. Pseudo-cells always keep an invisible badge and
					// fall through to their actions.
					if (mIv.getVisibility() == View.VISIBLE) {
						new DeleteGroupUserIdDATA(mIv.getTag().toString())
								.execute("");
					} else {
						if (JsonUtils.getJsonString(user, "userName").equals(
								"ADD")) {
							// Opens contact selection for this existing group, passing "new" as
							// false and the group id.
							Intent intent = new Intent(mContext,
									SelectContactActivity.class);
							intent.putExtra("new", false);
							intent.putExtra("id", mGroupId);
							mContext.startActivity(intent);
						} else if (JsonUtils.getJsonString(user, "userName")
								.equals("DELETE")) {
							// Toggle the delete badges on all real members
							if (deleteMode == false) {
								// Shows the badge on every member cell rendered since the last
								// setData; the branch below hides them again.
								deleteMode = true;
								for (int i = 0; i < imageViews.size(); i++) {
									imageViews.get(i).setVisibility(
											View.VISIBLE);
								}
							} else {
								deleteMode = false;
								for (int i = 0; i < imageViews.size(); i++) {
									imageViews.get(i).setVisibility(
											View.INVISIBLE);
								}
							}
						}
					}

				}
			});
			return itemView;
		}
	}

}
