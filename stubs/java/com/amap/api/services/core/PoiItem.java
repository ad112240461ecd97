// Stand-in for the old AMap search SDK (com.amap.api.services) PoiItem: one place found by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
	private final String title, cityName, adName, snippet;
	private final LatLonPoint point;

	public PoiItem(String title, String cityName, String adName, String snippet, LatLonPoint point) {
		this.title = title;
		this.cityName = cityName;
		this.adName = adName;
		this.snippet = snippet;
		this.point = point;
	}

	public String getTitle() {
		return title;
	}

	public String getCityName() {
		return cityName;
	}

	public String getAdName() {
		return adName;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	@Override
	public String toString() {
		return title;
	}
}
