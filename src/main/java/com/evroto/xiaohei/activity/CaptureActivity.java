/*
 * Scans a barcode from a single camera photo. On first creation it asks the camera app for a
 * picture and decodes the returned bitmap with zxing. It then finishes, reporting result and
 * barcode extras under result code 1.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫条码：拍一张照片（相机的返回结果），用 zxing 识别后以结果码 1 返回 result、barcode
 */
public class CaptureActivity extends Activity {

	private static final int RESULT_SCAN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation: after a re-create with saved state the camera request is already
		// outstanding, and launching it again would open a second camera.
		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 取消拍照：不带结果返回
		if (resultCode == RESULT_OK) {
			Intent it = new Intent();
			try {
				// Without EXTRA_OUTPUT the camera returns a small bitmap in the "data" extra. Any
				// failure here, including zxing finding no barcode, lands in the catch and reports
				// result false.
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				int w = bm.getWidth(), h = bm.getHeight();
				int[] pixels = new int[w * h];
				bm.getPixels(pixels, 0, w, 0, 0, w, h);
				String text = new MultiFormatReader().decode(
						new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
				it.putExtra("result", true);
				it.putExtra("barcode", text);
			} catch (Exception e) {
				e.printStackTrace();
				it.putExtra("result", false);
			}
			// A cancelled capture skips this, so the caller gets no result data at all.
			setResult(RESULT_SCAN, it);
		}
		finish();
	}
}
