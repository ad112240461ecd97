/*
 * Lists employees from the local database with an alphabet fast-scroll bar, a keyword search and a
 * header row that opens the group list. loadData runs getEmployees on a worker thread, and a
 * Handler on the calling thread then rebuilds the adapter in setListView. Tapping a row opens
 * ContactInfoActivity for that employee. handle dispatches call, SMS or in-app message actions,
 * but it first moves the contact to the front of a recent-id list kept in shared preferences under
 * contactNewly.
 */
package com.evroto.xiaohei.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.Message.MessagesContentActivity;
import com.evroto.xiaohei.activity.chat.GroupListActivity;
import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.ui.QuickAlphabeticBar;
import com.evroto.xiaohei.ui.SwipeListView;
import com.evroto.xiaohei.ui.data.ContactAdapter;
import com.evroto.xiaohei.utils.DialogUtil;
import com.evroto.xiaohei.view.DeleteEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactActivity extends Activity {
    /**
     * Action codes that handle switches on to call, text or message a contact.
     */
    public static final int CONTACT_SEND = 2;
    public static final int CONTACT_CALL = 1;
    public static final int CONTACT_MSG = 3;

    private SharedPreferences mSP;

    public static final int SYNC_FAILURE = 4;
    public static final int SYNC_SUCCESS = 5;
    private QuickAlphabeticBar alpha;
    private SwipeListView mList;
    private List<EmployeesBean> mData;
    private ContactAdapter mAdapter;

    private Context mContext;

    /**
     * Comma-separated ids of recently used contacts, newest first, each followed by a comma.
     */
    public String newly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contact);
        initData();
        initView();

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position counts the header row added in initView, so the data index is one less.
                EmployeesBean bean = mData.get(position - 1);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("id", bean.getId());
                intent.putExtras(bundle);
                intent.setClass(getApplicationContext(),
                        ContactInfoActivity.class);
                startActivityForResult(intent, 0);
            }

        });
    }

    private void initData() {
        mContext = this;
        mData = new ArrayList<EmployeesBean>();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            boolean isOnline = bundle.getBoolean("online");
            if (isOnline) {
            }
        }

        mSP = Configmanage.getInstance().getSharedata(mContext);
        // Defaults to an empty string so saveCommonContact can prepend to it on first use.
        newly = mSP.getString("contactNewly", "");
    }

    private void initView() {

        new TiTleBar(this, "通讯录");
        mList = (SwipeListView) findViewById(R.id.acbuwa_list);
        mList.hasOpenRow = false;
        mList.isScrool();

        // Inflated header whose group row opens GroupListActivity; as a header it shifts every
        // list position by one.
        View view = View.inflate(mContext, R.layout.listhead, null);
        mList.addHeaderView(view);

        view.findViewById(R.id.rlGroup).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ContactActivity.this,
                                GroupListActivity.class));
                    }
                });

        alpha = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);

        // An empty keyword lists every employee whose statusId isn't -1.
        loadData("");
        initSearch();
    }

    /**
     * Queries on a new thread to keep database work off the main thread. The Handler belongs to
     * the calling thread, so once the query ends it cancels the dialog and runs setListView there.
     */
    private void loadData(final String keyword) {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                DialogUtil.cancelDialog();
                setListView();
                super.handleMessage(msg);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                String keywords = "";
                if (StringUtils.isNotBlank(keyword)) {
                    // quotes are doubled so the keyword stays inside the SQL literal
                    keywords = "name like '%" + keyword.replace("'", "''") + "%'";
                }
                // mData is replaced with a new list rather than refilled, so the old adapter keeps
                // its old list until setListView builds a new one.
                mData = getEmployees(ContactActivity.this, keywords,
                        "ORDER BY fullAlpha");
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void initSearch() {
        final DeleteEditText mDeleteEditText = (DeleteEditText) findViewById(R.id.addContats_edittext_search);
        mDeleteEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Only the keyboard's search action runs a query; other actions return
                        // false so default handling continues.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            ((InputMethodManager) mDeleteEditText.getContext()
                                    .getSystemService(
                                            Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(
                                            getCurrentFocus().getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                            String mKeyWord = mDeleteEditText.getText()
                                    .toString();
                            loadData(mKeyWord);
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Builds a fresh adapter over the current mData and wires the alphabet bar to the list; the
     * right-side view is made as wide as the screen.
     */
    @SuppressWarnings("deprecation")
    protected void setListView() {

        Display x = getWindowManager().getDefaultDisplay();
        int width = x.getWidth();
        mList.setRightViewWidth(width);

        ViewTreeObserver vto = alpha.getViewTreeObserver();
        // Runs before each draw; while the bar's stored height is still 0 it rebuilds the adapter
        // and records the measured height, and returning true lets the draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (alpha.getmHight() == 0) {
                    mAdapter = new ContactAdapter(ContactActivity.this, mData,
                            alpha, mList.getRightViewWidth(),
                            new ContactAdapter.IOnItemRightClickListener() {
                                public void onRightClick(View v, int position) {
                                }
                            });
                    mList.setAdapter(mAdapter);
                    alpha.init(ContactActivity.this);
                    alpha.setListView(mList);
                    alpha.setmHight(alpha.getHeight());
                }
                return true;
            }
        });

        mAdapter = new ContactAdapter(this, mData, alpha,
                mList.getRightViewWidth(),
                new ContactAdapter.IOnItemRightClickListener() {
                    public void onRightClick(View v, int position) {
                        Toast.makeText(ContactActivity.this, "A",
                                Toast.LENGTH_SHORT).show();
                    }
                });
        mList.setAdapter(mAdapter);

        alpha.init(this);
        alpha.setListView(mList);
        alpha.setmHight(alpha.getHeight());
    }

    /**
     * Builds the WHERE clause: a filter name like '%a%' becomes (name like '%a%') AND statusId !=
     * -1, and an empty filter leaves only the statusId condition, so rows with statusId -1 are
     * always left out.
     */
    public static List<EmployeesBean> getEmployees(Context context,
                                                   String sWhrere, String additional) {
        if (sWhrere.length() > 0) {
            sWhrere = "(" + sWhrere + ") AND ";
        }
        sWhrere += " statusId != -1 ";
        List<EmployeesBean> list = new ArrayList<EmployeesBean>();
        DBManager dbm = DBManager.getInstance(context);
        dbm.open();
        Cursor cursor = dbm.executeSelect(new EmployeesBean().getSelectSql(
                sWhrere, additional));
        // Each row is parsed into a new bean; the loop also stops on a null or closed cursor.
        while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
            EmployeesBean bean = new EmployeesBean();
            bean.parseBean(cursor);
            list.add(bean);
        }

        if (cursor != null) {
            cursor.close();
        }

        // The database is opened and closed within each call, so no caller holds it open.
        dbm.close();
        return list;
    }

    public void saveCommonContact(String id) {
        // Moves id to the front without duplicates: with newly 3,5, and id 5, the text ,3,5, loses
        // ,5, and becomes 3, and then 5,3,. The added leading comma and the trailing comma on each
        // entry let the match find an id at either end.
        newly = ("," + newly).replace("," + id + ",", ",").substring(1);
        newly = id + "," + newly;
        SharedPreferences.Editor editor = mSP.edit();
        editor.putString("contactNewly", newly);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Records the contact as recently used before acting, even for a flag that matches no case.
     */
    public void handle(int flag, String number, EmployeesBean bean) {
        saveCommonContact(bean.getId());
        Uri uri;
        Intent intent;
        switch (flag) {
            case CONTACT_CALL:
                // ACTION_CALL dials at once rather than opening the dialer, and it needs the
                // call-phone permission.
                uri = Uri.parse("tel:" + number);
                intent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(intent);
                break;
            case CONTACT_SEND:
                uri = Uri.parse("smsto:" + number);
                intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
                startActivity(intent);
                break;
            case CONTACT_MSG:
                // Opens the in-app conversation with this employee as a person target, keyed by
                // the employee id.
                intent = new Intent(this, MessagesContentActivity.class);
                intent.putExtra("sendID", bean.getId());
                intent.putExtra("name", bean.getName());
                intent.putExtra("type", "person");
                startActivity(intent);
                break;
        }
    }
}
