/*
 * Lists the participants of a task or meeting: a flag extra of "task" reads the bean extra as an
 * ItemsBean, anything else as a MeetingBean, and the participant string of either is split on
 * commas. Each non-empty id becomes an {"id": ...} object in jarr, which backs the list adapter,
 * and tapping a row opens ContactInfoActivity for that id.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evroto.xiaohei.obj.ItemsBean;
import com.evroto.xiaohei.obj.MeetingBean;
import com.evroto.xiaohei.ui.data.MyParticipantAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantActivity extends Activity {

	private ListView lvParticipant;
	private String[] ids;
	private MyParticipantAdapter adapterParticipant;
	private JSONArray jarr;
	private String flag;
	private ItemsBean itemBean;
	private MeetingBean meetingBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_participant);

		Intent intent = getIntent();
		flag = intent.getExtras().getString("flag");

		// flag and the bean extra are read without null checks, so the caller must supply both.
		if(flag.equals("task")) {
			itemBean = (ItemsBean) intent.getExtras().getSerializable("bean");
			ids = itemBean.getParticipant().split(",");
		} else {
			meetingBean = (MeetingBean)intent.getExtras().getSerializable("bean");
			ids = meetingBean.getParticipant().split(",");
		}

		new TiTleBar(this, "参与人");
		lvParticipant = (ListView) findViewById(R.id.participant_listview);
		jarr = new JSONArray();
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			// Empty pieces from doubled commas are skipped, e.g. "12,,34" yields two rows; split
			// already drops trailing empties.
			if (!"".equals(id)) {
				try {
					JSONObject j = new JSONObject();
					j.put("id", ids[i]);
					jarr.put(j);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		}
		adapterParticipant = new MyParticipantAdapter(this, jarr);
		lvParticipant.setAdapter(adapterParticipant);
		lvParticipant.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ParticipantActivity.this,
						ContactInfoActivity.class);
				// The clicked row's position indexes the filtered list of non-empty ids.
				intent.putExtra("id", jarr.optJSONObject(position).optString("id"));
				startActivity(intent);
			}

		});
	}
}
