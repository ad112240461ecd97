// Stand-in for the old AMap search SDK (com.amap.api.services) PoiSearch: searches the POI file stubs/poi.txt by keyword, type and distance, a page at a time.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PoiSearch {
	private final Query query;
	private OnPoiSearchListener listener;
	private SearchBound bound;

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail result, int rCode);
	}

	/** keyword matches a place's name or address; category is type names separated by "|". */
	public static class Query {
		private final String keyword, category;
		private int pageSize = 20, pageNum;

		public Query(String keyword, String category) {
			this.keyword = keyword;
			this.category = category;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		/** Pages count from 0. */
		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int radius;
		private final boolean distanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.radius = radiusInMeters;
			this.distanceSort = isDistanceSort;
		}
	}

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	/** Searches on a worker thread; the listener hears on the main thread (rCode 27 when the file can't be read). */
	public void searchPOIAsyn() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			PoiResult result = null;
			int code = 0;
			try {
				result = search();
			} catch (IOException e) {
				code = 27;
			}
			final PoiResult r = result;
			final int c = code;
			main.post(() -> {
				if (listener != null) {
					listener.onPoiSearched(r, c);
				}
			});
		}).start();
	}

	// One place a line, tab-separated: name, type, city, district, address, latitude, longitude.
	private PoiResult search() throws IOException {
		ArrayList<PoiItem> found = new ArrayList<PoiItem>();
		final Map<PoiItem, Double> distances = new HashMap<PoiItem, Double>();
		for (String line : Files.readAllLines(Paths.get("stubs/poi.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			// Matching is a plain substring test of name or address and of type, over the local
			// file only; the AMap service searches its online POI data instead.
			if (line.startsWith("#") || f.length < 7 || !(f[0].contains(query.keyword) || f[4].contains(query.keyword))
					|| !isOfType(f[1])) {
				continue;
			}
			PoiItem item = new PoiItem(f[0], f[2], f[3], f[4],
					new LatLonPoint(Double.parseDouble(f[5]), Double.parseDouble(f[6])));
			if (bound != null) {
				double metres = metres(bound.center, item.getLatLonPoint());
				if (metres > bound.radius) {
					continue;
				}
				distances.put(item, metres);
			}
			found.add(item);
		}
		if (bound != null && bound.distanceSort) {
			Collections.sort(found, Comparator.comparing(distances::get));
		}
		int from = Math.min(found.size(), query.pageNum * query.pageSize);
		return new PoiResult(query, new ArrayList<PoiItem>(found.subList(from, Math.min(found.size(), from + query.pageSize))));
	}

	private boolean isOfType(String type) {
		if (query.category.isEmpty()) {
			return true;
		}
		for (String wanted : query.category.split("\\|")) {
			if (type.contains(wanted)) {
				return true;
			}
		}
		return false;
	}

	private static double metres(LatLonPoint a, LatLonPoint b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
				* Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
