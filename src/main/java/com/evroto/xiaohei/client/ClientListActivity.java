/*
 * Lists clients in a WebView page and lets the user narrow the list with two pickers: a title-bar
 * button chooses a template and tapping the title chooses a client type. The current choices live
 * in moduleId and type, so each picker keeps the other's value and every page reload reuses both.
 * GetModuleAsyncTask is given fillHandler; a message whose what is MODULE_SUCCEED carries the
 * template list, while the pickers post javascript: URLs through the same handler to be loaded
 * into the WebView. The page calls back through "ClientList" to open a client's details, add a
 * client or place a call.
 */
package com.evroto.xiaohei.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evroto.xiaohei.activity.AddClientActivity;
import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.TiTleBar;
import com.evroto.xiaohei.activity.client.GetModuleAsyncTask;
import com.evroto.xiaohei.activity.client.MyClientActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.obj.ViewBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class ClientListActivity extends Activity {

    private WebView mWebView;

    private String webURL = "file:///android_asset/html/client-list.html";

    @ViewInject(R.id.tv_top_title)
    private TextView mTitle;

    /** 当前模块 */
    private String moduleId = "1";

    /** 权限标识 */
    private String type = "1";

    /**
     * Stays null until the template message arrives; while null the template button does nothing.
     */
    private List<ViewBean> moduleList;

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread where the WebView may be touched; any message other than the template result is
     * treated as a URL string in obj.
     */
    private Handler fillHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MyClientActivity.MODULE_SUCCEED) {
                // 模板列表
            	moduleList = (List<ViewBean>) msg.obj;
                // Makes the first template current, so the next page load filters by it.
                moduleId = moduleList.get(0).getModuleID();
            } else {
                mWebView.loadUrl(String.valueOf(msg.obj));
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_list);
        ViewUtils.inject(this);
        // The title-bar icon opens a chooser built from the loaded template list.
        new TiTleBar(this,"我负责的客户",R.drawable.tab_app_n,new View.OnClickListener() {
			public void onClick(View paramView) {
				// 模板列表尚未加载
				if (moduleList == null) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ClientListActivity.this);
                builder.setTitle("请选择模板");
                // Maps each dialog row to its template id; rows follow moduleList order, so row i
                // yields moduleList.get(i)'s id.
                final HashMap<Integer, String> values = new HashMap<Integer, String>();
                final String moduleNames[] = new String[moduleList.size()];
                for (int i = 0; i < moduleList.size(); i++) {
                	moduleNames[i] = moduleList.get(i).getModuleName();
                	values.put(i, moduleList.get(i).getModuleID());
				}
                builder.setItems(moduleNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored so later reloads and the type picker keep this template; the
                        // JavaScript call keeps the current type.
                        moduleId = values.get(which);
                        String userid = Configmanage.getInstance().getUid();
                        Message msg = Message.obtain();
                        msg.obj = "javascript:callFunction" + "('" + userid + "','"
                        		+ values.get(which) + "','" + type + "')";
                        fillHandler.sendMessage(msg);
                    }
                });
                builder.show();
			}
		});
      
        mWebView = (WebView) findViewById(R.id.clientList);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        mWebView.loadUrl(webURL);
        // 页面加载完成后把用户信息和查询条件传给页面
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String userid = Configmanage.getInstance().getUid();
                String serverHost = Configmanage.getInstance().getHost();
                String tenantId = Configmanage.getInstance().getTenantId();
                mWebView.loadUrl("javascript:initUserInfo('" + userid + "','" + tenantId + "','"
						+ serverHost + "')");
                mWebView.loadUrl("javascript:callFunction('" + userid + "','" + moduleId + "','"
						+ type + "')");
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.addJavascriptInterface(this, "ClientList");
     // 模板列表（后台发给前台）为了点标题调用列表用
        GetModuleAsyncTask getModule = new GetModuleAsyncTask(this, fillHandler);
        getModule.execute();
    }

    /**
     * Wired by ViewUtils.inject in onCreate; without that call this method is never invoked.
     */
    @OnClick(R.id.client_title_lay)
    private void viewClick(View v) {
        switch (v.getId()) {
        case R.id.client_title_lay:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请选择类型");
            final String[] typeNames = { "我负责的客户", "我参与的客户", "我共享的客户", "全部的客户", "公共池客户" };
            // Maps dialog row to type code, so typeNames and these entries must stay aligned; for
            // example picking row 3 sets type to "8" and sends callFunction(userid, moduleId,
            // "8").
            final HashMap<Integer, String> values = new HashMap<Integer, String>();
            values.put(0, "1");
            values.put(1, "2");
            values.put(2, "4");
            values.put(3, "8");
            values.put(4, "6");
            builder.setItems(typeNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The title shows the chosen type's name so the user can see which list is
                    // displayed.
                    mTitle.setText(typeNames[which]);
                    type = values.get(which);
                    String userid = Configmanage.getInstance().getUid();
                    Message msg = Message.obtain();
                    msg.obj = "javascript:callFunction('" + userid + "','" + moduleId
                            + "','" + values.get(which) + "')";
                    fillHandler.sendMessage(msg);
                }
            });
            builder.show();
            break;

        default:
            break;
        }
    }

    /**
     * 跳转详情页
     * 
     * @param clientId
     *            客户id
     */
    @JavascriptInterface
    public void clientDetail(String clientId) {
        // The id goes under "clientId", the key ClientDetailActivity reads in its onCreate.
        Intent mIntent = new Intent();
        mIntent.setClass(this, ClientDetailActivity.class);
        mIntent.putExtra("clientId", clientId);
        startActivity(mIntent);
    }

    /**
     * 添加客户
     */
    @JavascriptInterface
    public void addClient() {
        Intent mIntent = new Intent();
        mIntent.setClass(this, AddClientActivity.class);
        startActivity(mIntent);
    }

    /**
     * 拨打电话
     * 
     * @param mobile
     *            电话号码
     */
    @JavascriptInterface
    public void call(String mobile) {
        // ACTION_CALL dials at once rather than opening the dialer, and needs the CALL_PHONE
        // permission or startActivity throws a SecurityException.
        Intent CallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
        startActivity(CallIntent);
    }
}
