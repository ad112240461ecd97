/*
 * Presents the label-setting layout with the window title removed and a TiTleBar header added
 * during onCreate; nothing else is set up here.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

public class SetLabelActivity extends Activity {
    private ListView lvSetLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_label1);
        new TiTleBar(this, "设置标签");

    }
}
