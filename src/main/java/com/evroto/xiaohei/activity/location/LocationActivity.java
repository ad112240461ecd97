/*
 * Shows a location shared in chat on an AMap map, centred at zoom level 16, with one marker whose
 * info window opens straight away. The window is built by getInfoWindow from desc, split into a
 * name line and an address line. MapView needs the activity lifecycle calls forwarded to it, which
 * the overrides at the end do.
 */
package com.evroto.xiaohei.activity.location;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;

/**
 * 在地图上显示聊天里的位置：extras desc（"名称@地址"）、lat、lng
 */
public class LocationActivity extends Activity implements AMap.InfoWindowAdapter {

	private MapView mapView;
	private String desc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationoverlay);
		new TiTleBar(this, "位置信息");
		desc = getIntent().getStringExtra("desc");
		// A missing lat or lng extra defaults to 0.
		LatLng latLng = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
		mapView = (MapView) findViewById(R.id.bmapView);
		// MapView must receive onCreate with the saved state before getMap is used.
		mapView.onCreate(savedInstanceState);
		AMap aMap = mapView.getMap();
		aMap.setInfoWindowAdapter(this);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		Marker marker = aMap.addMarker(new MarkerOptions().position(latLng).title(desc)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
		// Opened without a tap, so the description is visible as soon as the map appears.
		marker.showInfoWindow();
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A non-null view here replaces the whole info window, so getInfoContents is never
		// consulted for this marker.
		View view = getLayoutInflater().inflate(R.layout.location_pop_view, null);
		// "名称@地址" 显示为两行
		((TextView) view.findViewById(R.id.location_pop_tv)).setText(desc.replace("@", "\n"));
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Null lets the map fall back to its default contents, though getInfoWindow already
		// supplies the full window.
		return null;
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
		mapView.onDestroy();
	}
}
