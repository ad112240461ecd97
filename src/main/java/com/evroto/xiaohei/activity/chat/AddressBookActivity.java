/*
 * Shows a contact list read from a local database table, grouped by the upper-cased first letter
 * of each person's PYJC value. onCreate binds the views, then initGetData runs one query for the
 * distinct initials and one query per initial for that group's rows. It builds a UserBean per
 * group holding its member beans, then hands the groups to an expandable list and the initials to
 * an AssortView index bar. Touching the index bar shows the touched letter in a small centred
 * popup, and on release the list selects that group. The search field only hides the keyboard and
 * checks for empty input.
 */
package com.evroto.xiaohei.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.activity.chat.adapter.GroupSelectUserAdapter;
import com.evroto.xiaohei.activity.chat.adapter.UserBean;
import com.evroto.xiaohei.activity.chat.adapter.UserSelectSearchAdapter;
import com.evroto.xiaohei.db.QueryHelper;
import com.evroto.xiaohei.utils.JsonUtils;
import com.evroto.xiaohei.view.AssortView;
import com.evroto.xiaohei.view.DeleteEditText;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBookActivity extends Activity {
    private ExpandableListView adExpandableListView;
    private RelativeLayout adRl;
    private ListView adSearchlistview;
    private PopupWindow popupWindow;
    private AssortView mAssortView;
    private UserSelectSearchAdapter uSearchAdapter;
    /**
     * Holds this activity so that listener and adapter code can pass it as a Context.
     */
    private AddressBookActivity mContext;
    private DeleteEditText mDeleteEditText;


    public HashSet<String> selectUserSet= new HashSet<String>();


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.a_ad);
        mContext = this;
        findViews();
        initGetData();
    }

    protected void findViews() {

        adRl=(RelativeLayout) findViewById(R.id.rl);
        adSearchlistview=(ListView) findViewById(R.id.adSearchlistview);
        adExpandableListView=(ExpandableListView) findViewById(R.id.adExpandableListView);
        mDeleteEditText=(DeleteEditText) findViewById(R.id.addContats_edittext_search);

        mDeleteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            /* 搜索 */
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the IME search action is handled; every other action returns false, so
                // default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    /*隐藏软键盘*/
                    InputMethodManager imm = (InputMethodManager) mDeleteEditText
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    // Empty input shows a toast and returns false, leaving the action unconsumed.
                    if (mDeleteEditText.getText().toString().equals("")) {
                        Toast.makeText(AddressBookActivity.this, "请输入关键字",
                                Toast.LENGTH_LONG).show();
                        return false;
                    }

                    String input = mDeleteEditText.getText().toString();
                    return true;
                }
                return false;
            }

        });
        // The search adapter starts with null data.
        uSearchAdapter=new UserSelectSearchAdapter(mContext, null);
        adSearchlistview.setAdapter(uSearchAdapter);
    }

    protected void initGetData() {
        // Query one returns the distinct upper-cased first letters of PYJC in ascending order,
        // each under the alias A.
        String sql = "SELECT upper(substr(PYJC,1,1)) A  FROM T_AD_YH group by upper(" +
                "substr(PYJC,1,1)) order by  upper(substr(PYJC,1,1)) ASC";
        QueryHelper querySql = new QueryHelper(mContext,"hzm.db",sql);
        JSONArray jsonArray=querySql.getListValue();
        ArrayList< UserBean> userBeans=new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
        /*拿到键值——列表*/

            UserBean userBean;
            /*拿到键各自的集合*/
            ArrayList<UserBean> uBeans;
            // strs and userBeans are filled in the same loop order, so strs[i] names group i; the
            // index bar relies on this when its index is passed to setSelectedGroup.
            String[] strs=new String[jsonArray.length()];
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                userBean=new UserBean();
                uBeans=new ArrayList<>();
                JSONObject obj = (JSONObject) JsonUtils
                        .getJsonFromArray(jsonArray, i);
                strs[i] = JsonUtils.getJsonString(obj, "A");
                userBean.setGroup(strs[i]);
                // Query two runs once per letter and returns every row whose PYJC starts with that
                // letter, compared through upper.
                sql = " SELECT * FROM T_AD_YH where upper(substr(PYJC,1,1))='"+strs[i]+"'";
                querySql = new QueryHelper(mContext,"hzm.db",sql);
                JSONArray uArray=querySql.getListValue();
                // If one group's query returns null, the method returns at once, so neither the
                // index bar nor the list adapter is set up.
                if (uArray == null) {
                    return;
                }
                int count1 = uArray.length();
                UserBean u;
                for (int j = 0; j < count1; j++) {
                    obj = (JSONObject) JsonUtils
                            .getJsonFromArray(uArray, j);
                    u=new UserBean();
                    // Each row becomes a UserBean with five columns copied as strings.
                    u.setID(JsonUtils.getJsonString(obj, "ID"));
                    u.setDEPTNAME(JsonUtils.getJsonString(obj, "DEPTNAME"));
                    u.setNAME(JsonUtils.getJsonString(obj, "NAME"));
                    u.setDUTY(JsonUtils.getJsonString(obj, "DUTY"));
                    u.setPYJC(JsonUtils.getJsonString(obj, "PYJC"));
                    uBeans.add(u);
                }
                userBean.setArrayList(uBeans);
                userBeans.add(userBean);
            }

            mAssortView=(AssortView) findViewById(R.id.AssortView);
            mAssortView.setData(strs);

            GroupSelectUserAdapter adapter = new GroupSelectUserAdapter(mContext,
                    userBeans);
            adExpandableListView.setAdapter(adapter);
            count = userBeans.size();
            // Every group is expanded after the adapter is set, since expandGroup acts on the
            // groups of the current adapter.
            for (int i = 0; i < count; i++) {
                /*默认展开所有分组*/
                adExpandableListView.expandGroup(i);

            }
            mAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {

                View layoutView = LayoutInflater.from(mContext)
                        .inflate(R.layout.alert_dialog_menu_layout, null);
                TextView text = (TextView) layoutView
                        .findViewById(R.id.content);
                // The listener keeps its own popup and its last touched index, separate from the
                // activity's popupWindow field.
                PopupWindow popupWindow;
                int index;

                @Override
                public void onTouchAssortUP() {
                    // On release, the group at the last reported index is selected, then the popup
                    // is dismissed and cleared so that the next touch creates a fresh one.
                    adExpandableListView.setSelectedGroup(index);
                    if (popupWindow != null)
                        popupWindow.dismiss();
                    popupWindow = null;
                }

                @Override
                public void onTouchAssortListener(String str, int index) {
                    this.index = index;

                    // While a touch continues, the existing popup is reused and only its text
                    // changes; the first touch creates a 100 by 100 popup centred on the window.
                    if (popupWindow != null) {
                        text.setText(str);
                    } else {
                        popupWindow = new PopupWindow(layoutView, 100, 100,
                                false);
                        popupWindow.showAtLocation(getWindow().getDecorView(),
                                Gravity.CENTER, 0, 0);
                    }
                    text.setText(str);

                }

            });
        }
    }

}
