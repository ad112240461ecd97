/*
 * Plain data for one location-list row: latitude, longitude and description text, with getters and
 * setters only.
 */
package com.evroto.xiaohei.activity.location;

/**
 * One row of the location list: a point and its description ("name@detail").
 */
public class LocationItem {

	private double lat;
	private double lng;
	private String desc;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
