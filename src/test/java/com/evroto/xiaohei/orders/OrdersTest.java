/*
 * Drives the order screens end to end under Robolectric: a signed-in shell opens the order form, a
 * company and a goods line are chosen, and the saved order is then looked up in the backing state.
 * Goods are also found from a synthetic barcode picture and from keyword searches. Activities are
 * built one at a time, so each test passes results back between them by hand with receiveResult.
 * Bad search and dialog input is checked to leave the picker open.
 */
package com.evroto.xiaohei.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evroto.xiaohei.AppTestBase;
import com.evroto.xiaohei.activity.CaptureActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.base.TabManagerActivity;
import com.evroto.xiaohei.order.ui.AddOrderActivity;
import com.evroto.xiaohei.order.ui.ChooseGoodsActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders: enter an order from the shell's grid, pick goods by keyword and by barcode. */
public class OrdersTest extends AppTestBase {

	/**
	 * Builds the activity through its full create/start/resume setup, so its views and listeners
	 * are ready when this returns.
	 */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Waits up to ten seconds for the latest toast to equal the text, because the toasts checked
	 * this way appear only after asynchronous work.
	 */
	static boolean toast(String text) {
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** Types a keyword into the goods search and runs the IME search action. */
	static ListView search(ChooseGoodsActivity c, String keyword) {
		// Focus is set before the editor action so the screen handles the search as it would for a
		// real keyboard.
		EditText in = (EditText) c.findViewById(R.id.ChooseGoodsActivity_et_input);
		in.setText(keyword);
		shadowOf(c).setCurrentFocus(in);
		in.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = (ListView) c.findViewById(R.id.ChooseGoodsActivity_listview);
		// The adapter is set only once results arrive, so the wait needs both a non-null adapter
		// and at least one row; a search that finds nothing fails here.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
		return list;
	}

	@Test
	public void orderFromTheShellGridIsStoredAndTheFormClears() {
		TabManagerActivity tabs = open(TabManagerActivity.class, login());
		tabs.findViewById(R.id.rl_add).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.add_view_gv);
		// Position 6 of the shell's add grid is the entry whose click starts the order form; the
		// intent is then taken from the shell at the next line.
		grid.getAdapter().getView(6, null, grid).performClick();
		AddOrderActivity order = open(AddOrderActivity.class, shadowOf((Activity) tabs).getNextStartedActivity());

		order.findViewById(R.id.OrderFormActivity_btn_save).performClick();
		// A save with no company is refused first, and a save with a company but no goods is
		// refused next, so the form's checks run in that order.
		assertEquals("请选择往来单位", ShadowToast.getTextOfLatestToast());

		// the company, from the list the server sends (xutils HttpUtils)
		order.findViewById(R.id.OrderFormActivity_layout_customerName).performClick();
		// The company list comes from the server, so the test waits until the dialog holding it
		// exists.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.addOrder_dialog_company_select) != null, 10000));
		ListView companies = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.addOrder_dialog_company_select);
		// Position 1 is the second company; it is the one stored later with code C002.
		companies.performItemClick(null, 1, 1);
		assertEquals("宁波海达电器商行", text(order, R.id.OrderFormActivity_tv_customerName));
		order.findViewById(R.id.OrderFormActivity_btn_save).performClick();
		assertEquals("请添加商品", ShadowToast.getTextOfLatestToast());

		// a goods line: search, pick, price and count
		order.findViewById(R.id.OrderFormActivity_relyout_add_products).performClick();
		Intent toChoose = shadowOf(order).getNextStartedActivity();
		ChooseGoodsActivity choose = open(ChooseGoodsActivity.class, toChoose);
		search(choose, "电饭煲").performItemClick(null, 0, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.chooseGoods_dialog_et_price)).setText("259");
		// the count takes whole numbers: a typed "2.5" gives 25
		EditText counts = d.findViewById(R.id.chooseGoods_dialog_et_counts);
		// Keys are dispatched instead of calling setText so the field's input filtering runs; the
		// period is dropped, which leaves "25".
		for (int key : new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5 })
			counts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		assertEquals("25", counts.getText().toString());
		counts.setText("2");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(choose::isFinishing, 5000));
		// The picker's result is handed to the form by hand; without this the form never learns of
		// the goods line.
		shadowOf(order).receiveResult(toChoose, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		// The total is price times count, 259 × 2 = 518, shown with two decimals as "518.00".
		assertTrue(waitFor(() -> "518.00".equals(text(order, R.id.OrderFormActivity_tv_priceTotal)), 5000));

		// The nanosecond suffix keeps the remark unique, so the stored order can be told apart
		// from any left by other runs.
		String remark = "order-" + System.nanoTime();
		((EditText) order.findViewById(R.id.OrderFormActivity_et_remark)).setText(remark);
		// Saving opens a confirmation dialog, and the order is sent only when its positive button
		// is pressed.
		order.findViewById(R.id.OrderFormActivity_btn_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(toast("添加订单成功..."));
		// An empty company name shows that the form cleared itself after a successful save.
		assertEquals("", text(order, R.id.OrderFormActivity_tv_customerName));

		JsonObject saved = null;
		// Every stored order is scanned and the last one whose remark matches is kept.
		for (JsonElement e : state("orders").getAsJsonArray("orders"))
			if (remark.equals(e.getAsJsonObject().get("remark").getAsString()))
				saved = e.getAsJsonObject();
		assertEquals("C002", saved.get("companyCode").getAsString());
		assertEquals(USER_ID, saved.get("employee").getAsString());
		// The amount matches the 518.00 total, compared as a double within 0.001.
		assertEquals(518.0, saved.get("amount").getAsDouble(), 0.001);
	}

	@Test
	public void scannedBarcodeFindsItsGoods() throws Exception {
		login();
		ChooseGoodsActivity choose = open(ChooseGoodsActivity.class, new Intent());
		choose.findViewById(R.id.ChooseGoodsActivity_iv_scan_bar_code).performClick();
		Intent toScan = shadowOf(choose).getNextStartedActivity();
		CaptureActivity scan = open(CaptureActivity.class, toScan);

		// the camera hands back a picture of the barcode
		BitMatrix m = new EAN13Writer().encode("6901234567915", BarcodeFormat.EAN_13, 300, 120);
		// The bitmap has the matrix's 300 × 120 size, and each module becomes one black or white
		// pixel.
		Bitmap picture = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 120; y++)
				picture.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		// The capture screen's own camera request is answered with the picture in the "data"
		// extra, as a camera thumbnail result arrives.
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", picture));
		// The scan's result is then forwarded to the goods picker, which searches with the decoded
		// number.
		shadowOf(choose).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

		ListView list = (ListView) choose.findViewById(R.id.ChooseGoodsActivity_listview);
		// The barcode matches exactly one goods row, and the decoded digits are also put into the
		// search field.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		assertEquals("6901234567915", ((EditText) choose.findViewById(R.id.ChooseGoodsActivity_et_input)).getText().toString());
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.addOrder_item_tv_productName);
		assertEquals("豆浆机", name.getText().toString());
	}

	@Test
	public void emptyKeywordIsRefusedAndAZeroCountOrALonePointKeepsTheDialog() {
		login();
		ChooseGoodsActivity choose = open(ChooseGoodsActivity.class, new Intent());
		EditText in = (EditText) choose.findViewById(R.id.ChooseGoodsActivity_et_input);
		shadowOf(choose).setCurrentFocus(in);
		// The field is left empty, so the search is refused with a toast instead of a request.
		in.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("商品信息不能为空", ShadowToast.getTextOfLatestToast());

		search(choose, "豆浆").performItemClick(null, 0, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.chooseGoods_dialog_et_price)).setText("199");
		((EditText) d.findViewById(R.id.chooseGoods_dialog_et_counts)).setText("0");
		// A zero count is rejected: the toast shows and the picker does not finish, so the
		// dialog's input can be corrected.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(toast("输入的内容有误"));
		assertTrue(!choose.isFinishing());

		// a lone decimal point as the price is refused the same way
		ShadowToast.reset();
		((EditText) d.findViewById(R.id.chooseGoods_dialog_et_price)).setText(".");
		((EditText) d.findViewById(R.id.chooseGoods_dialog_et_counts)).setText("2");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(toast("输入的内容有误"));
		assertTrue(!choose.isFinishing());
	}
}
