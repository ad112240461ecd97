// Stand-in for the old AMap location SDK (com.amap.api.location) AMapLocation: a fix with its address in the extra "desc".
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(String provider) {
		super(provider);
	}
}
