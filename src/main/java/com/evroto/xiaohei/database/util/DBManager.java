/*
 * Shares one SQLiteDatabase for the current server. getInstance rebuilds the singleton when the
 * stored host changes, and on first use the helper creates every table from the bean classes'
 * getCreateSql. getDB returns null until open has run, so callers open before using getDB or the
 * execute helpers. Each open is paired with a close on the same thread.
 */
package com.evroto.xiaohei.database.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evroto.xiaohei.config.Configmanage;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.obj.ItemsBean;
import com.evroto.xiaohei.obj.MeetingBean;
import com.evroto.xiaohei.obj.MessageBean;
import com.evroto.xiaohei.obj.StockBean;

/**
 * 本地数据库：每个服务器一个文件（host 去掉 "http://" 或 "https://" 加 ".db"，登录换人、注销、改服务器时被删除）。
 * open/close 按线程计数：同一线程 close 多于 open 时无作用；所有线程都关闭后才真正关闭数据库。
 */
public class DBManager {

	private static final String TAG = "DBManager";
	private static DBManager instance;

	private final String name;
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;
	/**
	 * Total opens across all threads. The database is closed only when this falls back to zero.
	 */
	private int openCount;
	/**
	 * Per-thread open count, kept in a one-element array so it can be incremented in place without
	 * setting the ThreadLocal again.
	 */
	private final ThreadLocal<int[]> threadCount = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	public static synchronized DBManager getInstance(Context context) {
		String host = Configmanage.getInstance().getSharedata(context).getString("host", "");
		String name = host.replaceFirst("^https?://", "") + ".db";
		// A host change is detected by comparing file names and swaps in a new instance. The
		// previous instance is not closed here.
		if (instance == null || !instance.name.equals(name)) {
			// The application context is kept, so the singleton does not hold on to an activity.
			instance = new DBManager(context.getApplicationContext(), name);
		}
		return instance;
	}

	private DBManager(Context context, String name) {
		this.name = name;
		// The version stays at 1 and onUpgrade does nothing. onCreate runs only when the file is
		// new, so an existing file keeps its old tables.
		helper = new SQLiteOpenHelper(context, name, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(new EmployeesBean().getCreateSql());
				db.execSQL(new ItemsBean().getCreateSql());
				db.execSQL(new MeetingBean().getCreateSql());
				db.execSQL(new MessageBean().getCreateSql());
				db.execSQL(new StockBean().getCreateSql());
				// customer_info has no bean class here, so its schema is written inline.
				db.execSQL("CREATE TABLE IF NOT EXISTS customer_info (id INTEGER, userName TEXT, mobile TEXT, "
						+ "telephone TEXT, clientName TEXT, clientId TEXT, lastUpdateTime TEXT, "
						+ "lastContractTime TEXT, moduleId TEXT, userId TEXT, status TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized void open() {
		// Reopens after close has set db to null, or when the connection has been closed by other
		// means.
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase();
		}
		threadCount.get()[0]++;
		openCount++;
	}

	public synchronized void close() {
		int[] mine = threadCount.get();
		// A thread that never opened, or has already closed as often as it opened, cannot lower
		// the shared count.
		if (mine[0] == 0) {
			return;
		}
		mine[0]--;
		// Example: thread A opens twice and thread B once, so openCount is 3. Only the third
		// close, from either thread, closes the helper.
		if (--openCount == 0) {
			helper.close();
			db = null;
		}
	}

	public synchronized SQLiteDatabase getDB() {
		return db;
	}

	/**
	 * @return 结果游标；SQL 出错时为 null
	 */
	public Cursor executeSelect(String sql) {
		// Errors are logged with the SQL and turned into null, so callers check the cursor.
		// Calling before open also ends here, as a caught exception from the null database.
		try {
			return getDB().rawQuery(sql, null);
		} catch (Exception e) {
			Log.e(TAG, sql, e);
			return null;
		}
	}

	public void executeSql(String sql) {
		// Unlike executeSelect, SQL errors propagate to the caller.
		getDB().execSQL(sql);
	}

	public void deleteAll(String table) {
		// A null where clause deletes every row. The table itself stays.
		getDB().delete(table, null, null);
	}
}
