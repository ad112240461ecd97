package com.evroto.xiaohei.ui.miuicalender.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evroto.xiaohei.activity.R;

/**
 * 日期时间选择对话框(common_datetime布局)。初始值为"yyyy年MM月dd日 HH:mm"文字(空或格式不对时用当前时间)；
 * 点"设置"后把日期"yyyy年MM月dd日"写进dateTv、时间"HH:mm"写进timeTv。
 */
public class DateTimePickDialogUtil {

	private Activity activity;
	private Calendar calendar = Calendar.getInstance();

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		if (initDateTime != null) {
			try {
				calendar.setTime(new SimpleDateFormat("yyyy年MM月dd日 HH:mm").parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public AlertDialog dateTimePicKDialog(final TextView dateTv, final TextView timeTv) {
		LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setIs24HourView(true);
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
		return new AlertDialog.Builder(activity).setTitle("设置时间").setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getHour(), timePicker.getMinute());
						if (timeTv == null) {
							dateTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(calendar.getTime()));
						} else {
							dateTv.setText(new SimpleDateFormat("yyyy年MM月dd日").format(calendar.getTime()));
							timeTv.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
