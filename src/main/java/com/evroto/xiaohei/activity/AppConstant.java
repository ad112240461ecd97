/*
 * Groups shared constants: the external-storage folder for name cards, request codes for activity
 * results, dialog ids for showDialog, and the what codes of submit-result messages.
 */
package com.evroto.xiaohei.activity;

import android.os.Environment;

public class AppConstant {
	/**
	 * Resolved once, when the class is first loaded, from the external storage directory at that
	 * moment.
	 */
	public static final String ROOT_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/EVROTO/namecard/";

	public static class RequestCode {
		public static final int LABEL_REQUESTCODE = 1;
		public static final int PARTICIPANT_REQUESTCODE = 2;
		public static final int CHECKITEM_REQUESTCODE = 3;
		public static final int ATTACHMENT_REQUESTCODE = 4;
		public static final int TODOEDIT_REQUEST = 5;
		public static final int TODOADD_REQUEST = 6;
	}

	public static class DateID {
		public static final int DATE_DIALOG_ID = 0;
		/** 截止日期 id */
		public static final int CUT_OFF_DATE_DIALOG_ID = 1;

	}
	//提交结果状态码
	public static class Submit {
		public static final int SUBMIT_SUCCESS = 0;
		public static final int SUBMIT_FAILURE = 1;
		
	}
}
