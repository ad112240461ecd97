/*
 * Lets the user pick a place near their current position and returns it to the caller. onCreate
 * starts an AMap location request with a 12-second timeout. A fix puts the user's position at the
 * head of the list and posts MSG_LOCATION_SUCCESS to mHandler. That message centres the map,
 * starts an asynchronous POI search around the fix and stops locating. The search callback appends
 * nearby places to the list. Tapping a row puts its description and coordinates into a result
 * Intent and finishes the activity.
 */
package com.evroto.xiaohei.activity.location;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectLocationActivity extends FragmentActivity implements
		PoiSearch.OnPoiSearchListener,AMapLocationListener,Runnable,AMap.OnMapScreenShotListener {
	private static final String MAP_FRAGMENT_TAG = "map";	
		
	/**
	 * Built in setLayout and used only as the initial camera of the map fragment created by init.
	 */
	private CameraPosition cameraLocation = null;

	private LocationManagerProxy aMapLocManager = null;

	private PoiSearch.Query query;// 寻址条件

	private PoiSearch poiSearch;// POI搜索

	/**
	 * Centre of the POI search; doSearchQuery sends no search while this is still null.
	 */
	private LatLonPoint lp = null;

	private Marker detailMarker;
	
	private ListView location_list;
	private LocationListAdapter locationAdapter;
	/**
	 * Backs locationAdapter. Index 0 is the user's own position and any later rows are POI
	 * results.
	 */
	private ArrayList<LocationItem> listData;
	
	private RelativeLayout lo_loading;


	private SelectLocationActivity mContext;

    /**
     * Message codes for mHandler; location and search callbacks post these instead of changing
     * views directly.
     */
    private static final int MSG_LOCATION_SUCCESS= 1;
    private static final int MSG_LOCATION_FAILURE= 2;
    private static final int MSG_POI_SEARCH_SUCCESS= 3;
    private static final int MSG_POI_SEARCH_FAILURE= 4;
    
	/**
	 * Created with the activity's looper, so each case below runs on the thread that created the
	 * activity.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOCATION_SUCCESS:
				DialogUtil.cancelDialog();
				// The loading view stays up until MSG_POI_SEARCH_SUCCESS or
				// MSG_POI_SEARCH_FAILURE.
				lo_loading.setVisibility(View.VISIBLE);
				
				setLayout();
				
				// Zoom 18, bearing 0 and tilt 30 match cameraLocation, animated over 1000 ms.
				aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng, 18, 0, 30)), 1000, null);
				
				// One successful fix is enough, so updates are removed and the manager is
				// destroyed here.
				stopLocation();
				break;
			// A null location ends the whole screen, not just this attempt.
			case MSG_LOCATION_FAILURE:
				ToastUtil.show(SelectLocationActivity.this,"定位失败");
				DialogUtil.cancelDialog();
				finish();
				
				break;
			case MSG_POI_SEARCH_SUCCESS:
				lo_loading.setVisibility(View.GONE);
				break;
			case MSG_POI_SEARCH_FAILURE:
				lo_loading.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	private LatLng latlng;
	private String desc;
	
	/**
	 * Boxed so they can be copied straight into LatLng and LatLonPoint; they are only set once a
	 * non-null fix arrives.
	 */
	private Double mLat;
	private Double mLng;
	/**
	 * run() checks this to decide whether the 12-second timeout fired before any fix.
	 */
	private AMapLocation mLocation;
	
	/**
	 * Carries only the timeout Runnable (this), kept apart from mHandler's message codes.
	 */
	private Handler handler = new Handler();
	private LocationItem mLocationItem;
	private String deepType = "";
	private String[] itemDeep={"餐饮","景区","酒店","影院"};
	private int searchType=0;
	/**
	 * Needs mLat and mLng to be set, because unboxing null would throw.
	 */
	public void setLayout(){
		latlng = new LatLng(mLat, mLng);
		
		lp = new LatLonPoint(mLat, mLng);

		cameraLocation = new CameraPosition.Builder().target(latlng).zoom(18).bearing(0).tilt(30).build(); 
		
		// The search callback may arrive later, which is why the loading view stays up until a POI
		// message.
		doSearchQuery();
		
		// Runs after lp and cameraLocation exist, because the new map fragment takes
		// cameraLocation as its initial camera.
		init();
	
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_location);
		
		mContext =this;
		mLocationItem = new LocationItem();
		initLayout();
		
		startLocation();
	}
	
	private void initLayout(){
		String title = "选择位置";
		// Without extras the default title is kept; with extras a missing "title" key gives the
		// title bar null.
		if(getIntent().getExtras()!=null){
			title = getIntent().getExtras().getString("title");
		}
		new TiTleBar(this,title);
		ImageButton btn_location = (ImageButton)findViewById(R.id.btn_location);
		btn_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startLocation();
			}
		});
		
		location_list = (ListView)findViewById(R.id.location_list);
		listData = new ArrayList<LocationItem>();
		locationAdapter = new LocationListAdapter(this, listData);
		location_list.setAdapter(locationAdapter);
		location_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long arg3) {
				// The screenshot is only requested; onMapScreenShot ignores the bitmap, and the
				// result does not depend on it.
				aMap.getMapScreenShot(mContext);
				
				Intent it= new Intent(SelectLocationActivity.this,
						getIntent().getClass());
				
				System.out.println("*************Clicked *****************");
				
				// Spaces and commas are stripped, so a POI row "A@B, C, D" is returned as "A@BCD".
				it.putExtra("desc", listData.get(pos).getDesc().replaceAll(" ", "").replaceAll(",", ""));
				it.putExtra("lat", listData.get(pos).getLat());
				it.putExtra("lng", listData.get(pos).getLng());
				
				setResult(0, it);
				finish();
			}
		});
		
		
		lo_loading = (RelativeLayout)findViewById(R.id.loading);
	}
	
	 @Override
	 protected void onResume() {
	   super.onResume();
	 }
	 @Override
	 protected void onPause() {
	   super.onPause();
			
	   // Leaving the screen always drops location updates, and a pending timeout then finds
	   // mLocation null.
	   stopLocation();
	 }
	 @Override
	 public boolean onKeyDown(int keyCode,KeyEvent event){
	  // Back is consumed (true) after stopping location; every other key goes to the default
	  // handling.
	  boolean reValue=true;
	  if(keyCode==KeyEvent.KEYCODE_BACK){//返回
		stopLocation();  
	    finish();
	  }else{
		  reValue=super.onKeyDown(keyCode, event);
	  }
	  return reValue;
	 }
	 /**
	  * The dialog is shown on every call, but a new request starts only when no manager is active.
	  * A second tap while locating changes nothing else.
	  */
	 public void startLocation(){
		 DialogUtil.showDialog(this, "正在定位中...");
		 
		if(aMapLocManager==null){			
			mLocation = null;
			// Removes any earlier timeout so only one 12-second countdown is pending per request.
			handler.removeCallbacks(this);
			aMapLocManager= LocationManagerProxy.getInstance(this);
			// Network-based updates every 2000 ms or 10 m, delivered to
			// onLocationChanged(AMapLocation).
			aMapLocManager.requestLocationUpdates("lbs", 2000,10,this);
			handler.postDelayed(this, 12000);
		}
	 }
	 /**
	  * Builds the map only on the first call; later fixes move the camera through mHandler and add
	  * no new marker.
	  */
	 private void init() {
		AMapOptions aOptions = new AMapOptions();
		
		aOptions.camera(cameraLocation);
		
	    if (aMapFragment == null) {
	    	aMapFragment = SupportMapFragment.newInstance(aOptions);
	      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	      fragmentTransaction.add(R.id.map, aMapFragment, MAP_FRAGMENT_TAG);
	      fragmentTransaction.commit();
	      
	      initMap();
	      
			// The marker is titled with desc from the latest fix.
			Marker marker = aMap.addMarker(new MarkerOptions().position(latlng)
					.title(desc).draggable(true));
			marker.showInfoWindow();
	    }
	  }
		private SupportMapFragment aMapFragment;
		private AMap aMap;
		
	  /**
	   * Fetches the AMap from the fragment once; mHandler's success case uses aMap straight after
	   * setLayout.
	   */
	  private void initMap() {
	    if (aMap == null) {
	      try { MapsInitializer.initialize(this); } catch (android.os.RemoteException e) { }
	      aMap = aMapFragment.getMap();
	     
	    }
	  }	  
	 
	 private void stopLocation(){
		if(aMapLocManager!=null){
		    aMapLocManager.removeUpdates(this);
		    aMapLocManager.destory();
		}
		// Set to null even when already null, so the next startLocation always makes a new
		// manager.
		aMapLocManager=null;
	}
	public void onLocationChanged(Location loc)
	{
		
	}
	public void onProviderDisabled(String arg0) {
		
	}
	public void onProviderEnabled(String arg0) {
		
	}
	public void onStatusChanged(String arg0, int arg1, Bundle arg2)
	{
		
	}
	
	/**
	 * The AMap callback; the plain android.location overloads above are left empty.
	 */
	public void onLocationChanged(AMapLocation location)
	{
		mLocation = location;
		if(location == null){
			mHandler.sendEmptyMessage(MSG_LOCATION_FAILURE);
			
		}else{
			
			mLat = location.getLatitude();
			mLng = location.getLongitude();
			// The address text is read from the fix's extras under "desc".
			desc = location.getExtras().getString("desc");
			
			// The same mLocationItem instance always sits at index 0. Its fields are set on
			// every fix; once POI rows exist, the old head is removed and that
			// instance is reinserted ahead of them.
			if(mLocationItem!=null && listData.size()>0)
				listData.remove(0);
			mLocationItem.setLat(mLat);
			mLocationItem.setLng(mLng);
			mLocationItem.setDesc("[位置]@"+desc);
			listData.add(0, mLocationItem);
			
			// Posted after listData changes, and the handler then triggers the search that fills
			// the rest of the list.
			mHandler.sendEmptyMessage(MSG_LOCATION_SUCCESS);
		}
		
			
	}

	@Override
	public void run() {
		if(mLocation==null){
			ToastUtil.show(this, "12秒内还没有定位成功，停止定位");
			DialogUtil.cancelDialog();
			stopLocation();
		}
	}
	
	@Override
	public void onMapScreenShot(Bitmap arg0) {
	}
	
	/**
	 * 开始进行poi搜索
	 */
	protected void doSearchQuery() {
		// Place categories joined by "|"; the query itself uses an empty keyword, so only the
		// types and bounds narrow the results.
		deepType="楼宇|住宅|酒店|景区|影院|银行|公司|企业|道路";

		query = new PoiSearch.Query("",deepType);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型
		// With page 0 and size 20, a single search adds at most 20 rows after the position row.
		query.setPageSize(20);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页
		
		// The search is bounded to a 1000 m radius around lp.
		if (lp != null) {
			poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			poiSearch.setBound(new PoiSearch.SearchBound(lp, 1000, true));
			// 设置搜索区域为以lp点为圆心，其周围1000米范围
			poiSearch.searchPOIAsyn();// 异步搜索
		}
	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail result, int rCode) {
		// Closes the dialog; a successful detail result is not used, and only the error paths show
		// a toast.
		DialogUtil.cancelDialog();
		if (rCode == 0) {
			if (result != null) {
				
			} else {
				ToastUtil.show(SelectLocationActivity.this,
						R.string.no_result);
			}
		} else if (rCode == 27) {
			ToastUtil.show(SelectLocationActivity.this,
					R.string.error_network);
		} else if (rCode == 32) {
			ToastUtil.show(SelectLocationActivity.this,
					R.string.error_key);
		} else {
			ToastUtil.show(
					SelectLocationActivity.this,
					getString(R.string.error_other) + rCode);
		}
	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Code 0 is the success path; 27 and 32 map to the network and key error strings, and any
		// other code is appended to the generic error text.
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// A result for an earlier query is dropped without posting any message.
				if (result.getQuery().equals(query)) {// 是否是同一条
					PoiResult poiResult = result;
					ArrayList<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					List<SuggestionCity> suggestionCities = poiResult
							.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
					System.out.println("SuggestionCities: " + suggestionCities.toString());
					
					// New rows are appended after what listData already holds, keeping the
					// position row at index 0.
					for(int i=0;i<poiItems.size();i++){
						LocationItem item = new LocationItem();
						// Desc format is "title@city, area, snippet"; the click handler strips
						// spaces and commas from it.
						item.setDesc(poiItems.get(i).getTitle()+"@"+poiItems.get(i).getCityName()+", "+poiItems.get(i).getAdName()+", "+poiItems.get(i).getSnippet());
						item.setLat(poiItems.get(i).getLatLonPoint().getLatitude());
						item.setLng(poiItems.get(i).getLatLonPoint().getLongitude());
						listData.add(item);
						System.out.println("**********: "+poiItems.get(i).toString()+"\n");
					}
					locationAdapter.notifyDataSetChanged();
					
					mHandler.sendEmptyMessage(MSG_POI_SEARCH_SUCCESS);
				}
			} else {
				// A null result or query counts as "no result", and the loading view is hidden
				// through MSG_POI_SEARCH_FAILURE.
				ToastUtil.show(SelectLocationActivity.this,
						R.string.no_result);
				
				mHandler.sendEmptyMessage(MSG_POI_SEARCH_FAILURE);
			}
		} else if (rCode == 27) {
			ToastUtil.show(SelectLocationActivity.this,
					R.string.error_network);
			mHandler.sendEmptyMessage(MSG_POI_SEARCH_FAILURE);
		} else if (rCode == 32) {
			ToastUtil.show(SelectLocationActivity.this,
					R.string.error_key);
			mHandler.sendEmptyMessage(MSG_POI_SEARCH_FAILURE);
		} else {
			ToastUtil.show(
					SelectLocationActivity.this,
					getString(R.string.error_other) + rCode);
			mHandler.sendEmptyMessage(MSG_POI_SEARCH_FAILURE);
		}
	}
	
	
}
