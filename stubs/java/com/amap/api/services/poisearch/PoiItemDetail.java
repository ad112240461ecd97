// Stand-in for the old AMap search SDK (com.amap.api.services) PoiItemDetail: the answer to a POI detail search (no caller asks for one).
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
