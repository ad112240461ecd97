/*
 * Keeps one shared indeterminate progress dialog: showDialog stores the newly shown dialog in the
 * static field, replacing any earlier reference, and cancelDialog closes it and clears the field.
 */
package com.evroto.xiaohei.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {
    public static ProgressDialog dialog;

    // 显示正在加载的 窗口...
    public static void showDialog(Context context, String string) {
        dialog = ProgressDialog.show(context, "", string, true);
    }

    /**
     * 说明：取消 dialog 窗口
     */
    public static void cancelDialog() {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }
}
