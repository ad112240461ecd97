/*
 * Shows a map with the device's position and the customers near it. onCreate calls startLocation,
 * which requests AMap location updates and schedules run() as a 12-second timeout.
 * onLocationChanged hands the result to mHandler, which runs on the main thread. On success,
 * mHandler stops location, marks the own position and starts GetNearbyCustomerTask. That task
 * posts the position to the server, adds one marker per returned customer, then animates the
 * camera. Tapping a customer's info window opens ClientDetailActivity. A non-null aMapLocManager
 * means a request is running, and stopLocation clears it so that the next startLocation can begin
 * again.
 */
package com.evroto.xiaohei.activity.location;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.client.ClientDetailActivity;
import com.evroto.xiaohei.data.CustomerHttpClient;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyCustomerActivity extends Activity implements AMapLocationListener,AMap.OnMarkerClickListener,AMap.OnInfoWindowClickListener,AMap.InfoWindowAdapter,Runnable{
	private static final String MAP_FRAGMENT_TAG = "map";//地图fragment id 
	private static final int MSG_LOCATION_SUCCESS = 1;//定位成功
	private static final int MSG_LOCATION_FAILURE = 2;//定位失败
	private static final int GET_NEAR_CUSTOMER_SUCCESS = 3;//成功
	private static final int GET_NEAR_CUSTOMER_FAILURE = 4;//失败
	private LocationManagerProxy aMapLocManager=null;
	private AMap aMap;
	private String desc;
	private Double mLat;
	private Double mLng;
	private AMapLocation mLocation;
	private MapView mapView;
	private ImageButton btn_location;
	/**
	 * Starting value only. It is replaced by the device position when location succeeds, and that
	 * same object is what addMarkersToMap compares against.
	 */
	private LatLng latlng = new LatLng(36.061, 103.834);
	private Marker marker2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_customer);
		mapView = (MapView) findViewById(R.id.map);
		btn_location = (ImageButton) findViewById(R.id.btn_location);
		mapView.onCreate(savedInstanceState);
		//开始定位
		startLocation();
		init();
	}
	
	private void init() {
		new TiTleBar(this,"附近的客户");
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}
	
	private void setUpMap() {
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		btn_location.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(aMap != null){
					aMap.clear();
				}
				startLocation();
			}
		});

	}
	
	/**
	 * Runs the 12-second timeout, which is this activity's own run().
	 */
	private Handler handler = new Handler();
	 
	public void startLocation(){
		DialogUtil.showDialog(NearbyCustomerActivity.this, "正在定位中...");
		// While a request is active, further calls only show the dialog and start nothing new.
		if(aMapLocManager == null ){
			mLocation = null;
			aMapLocManager = LocationManagerProxy.getInstance(this);
			// Uses the "lbs" provider, with updates at most every 2000 ms or 10 m of movement.
			aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
			// Any earlier timeout is dropped first, so only one run() is pending at a time.
			handler.removeCallbacks(this);
			handler.postDelayed(this, 12000);//设置超过12秒还没有定位到就停止定位
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending timeout is removed before location is torn down, so run() cannot fire after
		// the activity is destroyed.
		handler.removeCallbacks(this);
		stopLocation();
		mapView.onDestroy();
	}
	private void addMarkersToMap(ClientPoint clientPoint) {
		// This is a reference comparison. The own-position point carries the very latlng object,
		// while each customer point gets a new LatLng, so only the own point takes the else
		// branch.
		if(clientPoint.latlng != latlng){
			System.out.println("title ："+clientPoint.clientName);
			MarkerOptions makerOptions = new MarkerOptions();
			makerOptions.anchor(0.5f, 0.5f);
			makerOptions.position(clientPoint.latlng); 
			makerOptions.title(clientPoint.clientName);
			makerOptions.draggable(true);  
			Marker marker = aMap.addMarker(makerOptions); 
			marker.setObject(clientPoint);
		}else{
			//我的位置
			ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
			// The own-position marker cycles between default marker hues 0 and 60 at period 8,
			// with desc as its snippet.
			giflist.add(BitmapDescriptorFactory.defaultMarker(0.0f));
			giflist.add(BitmapDescriptorFactory.defaultMarker(60.0f));
			Marker marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.position(latlng).title("我的位置：").snippet(desc)
					.icons(giflist).draggable(true).period(8));
			marker.setObject(clientPoint);
		}
		
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.equals(marker2)) {
			if (aMap != null) {}
		} 
		// Returning false lets the map do its default handling, such as opening the info window.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		ClientPoint cp = (ClientPoint)marker.getObject();
		// An empty clientId marks the own-position point, so tapping its window opens nothing.
		if(cp.clientId.length() == 0){
			;//这是我的位置，就不进行跳转
		}else{
			if(cp != null){
				Intent it = new Intent(NearbyCustomerActivity.this,ClientDetailActivity.class);
				it.putExtra("clientId",cp.clientId);
				it.putExtra("clientName", cp.clientName);
				startActivity(it);
			}
		}
	}
	public void includeMarker(ArrayList<ClientPoint> clientList) {
		// Centers on latlng, which is the own position after success, at zoom 13, tilt 0 and
		// bearing 30, animated over 1000 ms.
		aMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(new CameraPosition(latlng, 13,
						0,30)), 1000, null);
	}
	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getLayoutInflater().inflate(
				R.layout.custom_info_contents, null);
		render(marker, infoContent);
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(
				R.layout.custom_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}
	/**
	 * Sets the title in black at size 14, or clears it when the marker has no title. It is used
	 * for both the full window and its contents.
	 */
	public void render(Marker marker, View view) {
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
					titleText.length(), 0);
			titleUi.setTextSize(14);
			titleUi.setText(titleText);
		} else {
			titleUi.setText("");
		}
	}
	/**
	 * Data attached to each marker, which onInfoWindowClick reads back.
	 */
	class ClientPoint{
		LatLng latlng;
		String clientName;
		String clientId;
	}
	private void stopLocation(){
		if(aMapLocManager != null){
			aMapLocManager.removeUpdates(this);
			// After destroying the proxy it is set to null, so startLocation builds a new one next
			// time.
			aMapLocManager.destory();
		}
		aMapLocManager=null;
	}
	@Override
	public void onLocationChanged(Location location) {} 

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override
	public void onLocationChanged(AMapLocation location) {
		// Storing any result here, even null, tells run() that a callback arrived.
		mLocation = location;
		if(location == null){
			mHandler.sendEmptyMessage(MSG_LOCATION_FAILURE);
		}else{
			mLat = location.getLatitude();
			mLng = location.getLongitude(); 
			// The "desc" text from the location extras becomes the own marker's title and snippet.
			desc = location.getExtras().getString("desc");
			mHandler.sendEmptyMessage(MSG_LOCATION_SUCCESS);
		}
	}

	@Override
	public void run() {  
		//12秒之内还没有返回定位结果
		if(mLocation == null){
			ToastUtil.show(this, "12秒内还没有定位成功，停止定位");
			DialogUtil.cancelDialog();
			stopLocation();//销毁掉定位
		}
	}
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_LOCATION_FAILURE:
				ToastUtil.show(NearbyCustomerActivity.this, "定位失败");
				DialogUtil.cancelDialog();
				// A failed location closes the screen.
				finish();
				break;
			case MSG_LOCATION_SUCCESS:
				DialogUtil.cancelDialog();
				//发送附近的客户网络请求
				latlng = new LatLng(mLat, mLng);
				stopLocation();//获取到高德地图定位之后就可以停止定位了
				ClientPoint cp = new ClientPoint(); 
				cp.latlng = latlng;
				cp.clientName = desc;
				cp.clientId = "";//这是我的位置，标识一下
				addMarkersToMap(cp);//先添加上自己的位置
				// Sends latitude first, then longitude.
				new GetNearbyCustomerTask().execute(""+String.valueOf(mLat),""+String.valueOf(mLng));
				break;
			case GET_NEAR_CUSTOMER_FAILURE:
				ToastUtil.show(NearbyCustomerActivity.this, msg.obj.toString());
				break;
			}
		}};
		
	/**
	 * doInBackground runs off the main thread and reports failures through mHandler. onPostExecute
	 * runs on the main thread and adds the markers.
	 */
	class GetNearbyCustomerTask extends AsyncTask<String,Void,JSONArray> {		
		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray jsonArray;
	 		try {			 	 	
				String op = "nearCustomer";//获取附近的客户
				// The request point is "lat,lng", for example "36.06,103.83".
				String mPoint = params[0] + "," +params[1];
				NameValuePair point = new BasicNameValuePair("point",mPoint);
				 
				String out = CustomerHttpClient.post(NearbyCustomerActivity.this, op, point);
				JSONObject json = new JSONObject(out);
				// "list" is read before "code" is checked. A missing list or a non-zero code both
				// end in the catch block, which posts the error text and returns null.
				jsonArray = json.getJSONArray("list");
				if(json.getInt("code") != 0){
					throw new Exception("数据返回错误！");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = GET_NEAR_CUSTOMER_FAILURE;
				msg.obj = "出错了..." + e.getMessage();
				mHandler.sendMessage(msg); 
				jsonArray = null;
			}
			return jsonArray;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			mHandler.sendEmptyMessage(GET_NEAR_CUSTOMER_SUCCESS);
			if(result == null){
				return;
			}
			ClientPoint cp = null;
			ArrayList<ClientPoint> clientList = new ArrayList<ClientPoint>();
			for(int i=0;i<result.length();i++){
				try {
					JSONObject obj = result.getJSONObject(i);
					String [] mPoint = obj.getString("point").split(",");
					cp = new ClientPoint();
					// Response points are read as "lng,lat". For "103.83,36.06", index 1 gives
					// latitude 36.06 and index 0 gives longitude 103.83.
					cp.latlng = new LatLng(Double.parseDouble(mPoint[1]),Double.parseDouble(mPoint[0]));
					cp.clientId = obj.getString("clientId");
					cp.clientName = obj.getString("clientName");
					clientList.add(cp);
					addMarkersToMap(cp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			includeMarker(clientList);
		}
	}
}
