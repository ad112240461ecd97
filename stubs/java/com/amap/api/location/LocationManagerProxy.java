// Stand-in for the old AMap location SDK (com.amap.api.location) LocationManagerProxy: a location device reporting the position set in the system property "amap.location", else in the first line of stubs/location.txt ("lat,lng,address").
package com.amap.api.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> updates = new HashMap<AMapLocationListener, Runnable>();

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/**
	 * The first fix (null when the setting holds no position) comes at once on the main thread, then
	 * one every minTime ms when the position moved at least minDistance metres.
	 */
	public void requestLocationUpdates(final String provider, final long minTime, final float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable update = new Runnable() {
			private AMapLocation last;

			@Override
			public void run() {
				// The provider argument only names the fix, which is read from the setting
				// whatever provider is asked for; the AMap SDK would use network or GPS
				// positioning instead.
				AMapLocation location = read(provider);
				if (location == null || last == null || last.distanceTo(location) >= minDistance) {
					last = location;
					listener.onLocationChanged(location);
				}
				if (updates.get(listener) == this) {
					handler.postDelayed(this, minTime);
				}
			}
		};
		updates.put(listener, update);
		handler.post(update);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable update = updates.remove(listener);
		if (update != null) {
			handler.removeCallbacks(update);
		}
	}

	public void destory() {
		updates.clear();
		handler.removeCallbacksAndMessages(null);
	}

	private static AMapLocation read(String provider) {
		try {
			String setting = System.getProperty("amap.location");
			if (setting == null) {
				setting = Files.readAllLines(Paths.get("stubs/location.txt"), StandardCharsets.UTF_8).get(0);
			}
			String[] parts = setting.split(",", 3);
			AMapLocation location = new AMapLocation(provider);
			location.setLatitude(Double.parseDouble(parts[0].trim()));
			location.setLongitude(Double.parseDouble(parts[1].trim()));
			Bundle extras = new Bundle();
			extras.putString("desc", parts.length > 2 ? parts[2].trim() : "");
			location.setExtras(extras);
			return location;
		} catch (Exception e) {
			return null;
		}
	}
}
