package com.evroto.xiaohei.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.evroto.xiaohei.ui.miuicalender.util.DateTimePickDialogUtil;

/**
 * 日期时间选择对话框，选好的时间以"yyyy-MM-dd HH:mm"写进输入框。initDateTime为null时从当前时间开始。
 */
public class DateTimePickerDialogUtil extends DateTimePickDialogUtil {

	public DateTimePickerDialogUtil(Activity activity, String initDateTime) {
		super(activity, initDateTime);
	}

	public AlertDialog dateTimePicKDialog(EditText inputDate) {
		return dateTimePicKDialog(inputDate, null);
	}
}
