package com.evroto.xiaohei.photo.util;

import java.util.ArrayList;

/**
 * The pictures chosen so far (camera or album), shared by the screens that attach pictures. max is
 * how many of them the picture grid has caught up with.
 */
public class Bimp {
	public static int max = 0;
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();

	public static void clear() {
		tempSelectBitmap.clear();
		max = 0;
	}
}
