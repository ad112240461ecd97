/*
 * Holds app-wide constants: a storage root path, request codes, date dialog IDs, a broadcast
 * action and the submit status codes that activity handlers switch on as Message.what.
 */
package com.evroto.xiaohei;

import android.os.Environment;

public class AppConstant {
	/* 根路径 */

	public static final String ROOT_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath()+"/EVROTO/namecard/" ;

	/* 请求码 */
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
		public static final int CUT_OFF_DATE_DIALOG_ID = 1;

	}

	/*广播 action*/
	public final static String ACTION_NAME = "com.evroto.erp.app";
	
	public static class Submit{
		/*提交数据成功状态码*/
		public static final int SUBMIT_SUCCESS = 0;
		/*提交数据失败状态码*/
		public static final int SUBMIT_FAILURE = 1;
		
	}


}
