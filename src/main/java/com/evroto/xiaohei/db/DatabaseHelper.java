/*
 * Opens SQLite databases whose names must be listed in the database_names array resource, seeding
 * each from the app's assets on first use. getInstance first loads those names into the static
 * DATABASES set, then copies the asset file into the databases directory if no file is there yet,
 * and only then builds the helper, whose constructor rejects any name not in the set. onCreate
 * builds the tables from a string array resource named after the database.
 */
package com.evroto.xiaohei.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evroto.xiaohei.utils.BeanUtils;
import com.evroto.xiaohei.utils.CloseUtils;
import com.evroto.xiaohei.utils.PlatformException;
import com.evroto.xiaohei.utils.ResourceUtils;
import com.evroto.xiaohei.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * sqlite数据库操作类对
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String TAG = "[DatabaseHelper]";
	/**
	 * 数据库版本
	 */
	public static final int VERSION = 1;
	//数据库名称在R.array.database_names中添加，数据库文件在assets目录存储
	public static final Set<String> DATABASES = new HashSet<String>();
	/**
	 * 数字类型的数据库定义
	 */
	private static final Set<String> NUMERIC_TYPES = new HashSet<String>();
	/**
	 * 字符串类型的数据库定义
	 */
	private static final Set<String> STRING_TYPES = new HashSet<String>();
	/**
	 * 默认数据库名称
	 */
	public static final String DOODO_DATABASE = "hzm.db";
	/**
	 * 默认数据库名称
	 */
	public String dbName = DOODO_DATABASE;
	private Context mContext;
	private static final String REQUIRE_DB_NAMES = "database_names";

	static {
		// getNumericTypes and getStringTypes return these sets themselves, not copies, so a caller
		// that changes one changes it for every user.
		NUMERIC_TYPES.add("SHORT");
		NUMERIC_TYPES.add("INT");
		NUMERIC_TYPES.add("INTEGER");
		NUMERIC_TYPES.add("FLOAT");
		NUMERIC_TYPES.add("DOUBLE");
		STRING_TYPES.add("CHAR");
		STRING_TYPES.add("NCHAR");
		STRING_TYPES.add("VARCHAR");
		STRING_TYPES.add("VARCHAR2");
		STRING_TYPES.add("NVARCHAR");
		STRING_TYPES.add("TEXT");
		STRING_TYPES.add("CLOB");
	}

	/**
	 * 私有构造，通过getInstance获取实例
	 * 
	 */
	private DatabaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
		mContext = context;
		dbName = name;
		// This check depends on initDatabaseNames having run, which getInstance does first; an
		// unlisted name such as "other.db" throws PlatformException with code 3.
		if (!DATABASES.contains(dbName)) {
			throw new PlatformException("not such database [" + dbName + "]",
					3L);
		}
	}

	private DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
		dbName = name;
		if (!DATABASES.contains(dbName)) {
			throw new PlatformException("not such database [" + dbName + "]",
					3L);
		}
	}

	/**
	 * 返回指定数据库的helper
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static final DatabaseHelper getInstance(Context context, String name) {
		// Order matters: names must be loaded before the constructor checks them, and the file
		// must be in place before SQLiteOpenHelper opens it. Each call builds a new helper.
		initDatabaseNames(context);
		copyDatabaseFile(context, name);
		return new DatabaseHelper(context, name);
	}

	public static final DatabaseHelper getInstance(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		initDatabaseNames(context);
		copyDatabaseFile(context, name);
		return new DatabaseHelper(context, name, factory, version);
	}

	public static final Set<String> getStringTypes() {
		return STRING_TYPES;
	}

	public static final Set<String> getNumericTypes() {
		return NUMERIC_TYPES;
	}

	/**
	 * 返回默认需要创建的表数据
	 * 
	 * @return
	 */
	public static List<String> getDefaultData() {
		List<String> dataList = new ArrayList<String>();
		return dataList;
	}

	public String getDbname() {
		return dbName;
	}

	/**
	 * 获取当前数据库
	 */
	public final SQLiteDatabase getSQLiteDatabase() {
		SQLiteDatabase sdb = null;
		// Falls back to a read-only handle when opening a writable one throws.
		try {
			sdb = getWritableDatabase();
		} catch (Exception e) {
			sdb = getReadableDatabase();
		}
		return sdb;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (StringUtils.isNotEmpty(dbName)) {
			// The resource name is the text before the first dot plus a suffix, so "hzm.db"
			// becomes "hzm_create_table_sqls". Its statements run in array order; a missing array
			// only logs an error and creates no tables.
			String sqlConfigArrayName = dbName.split("\\.")[0]
					+ "_create_table_sqls";
			int sqlConfigArrayId = ResourceUtils.getArrayId(mContext,
					sqlConfigArrayName);
			if (sqlConfigArrayId != 0) {
				String[] createTableSqls = mContext.getResources()
						.getStringArray(sqlConfigArrayId);
				for (String sql : createTableSqls) {
					db.execSQL(sql);
				}
			} else {
				Log.e(TAG, "请配置数据库[" + dbName + "]的表创建语句数据");
			}
		}
	}

	private static void initDatabaseNames(Context context) {
		int tableArrayId = ResourceUtils.getArrayId(context,
				REQUIRE_DB_NAMES);
		String[] dbNames = context.getResources().getStringArray(tableArrayId);
		if (dbNames != null && dbNames.length > 0) {
			for (String name : dbNames) {
				// "hzm" in the resource becomes "hzm.db", the form that getInstance and the
				// constructor compare against.
				DATABASES.add(name + ".db");
			}
		} else {
			throw new PlatformException("请配置数据库名数组");
		}
	}

	/**
	 * 拷贝数据库
	 * 
	 * @param context
	 * @param DB_NAME
	 */
	private static boolean copyDatabaseFile(Context context, String DB_NAME) {
		// 复制数据库
		boolean statu = false;
		InputStream is = null;
		OutputStream os = null;
		String databasesPath = getDatabasesPath(context);
		// 获取数据库路径
		String dbPath = databasesPath + DB_NAME;
		// 判断目录是否存在，不存在则创建该目录
		File dbDir = new File(databasesPath);
		if (!dbDir.exists()) {
			dbDir.mkdirs();
		}
		// 数据库文件是否存在，存在则不复制，否则复制
		File dbFile = new File(dbPath);
		// 查看数据库文件是否存在
		if (dbFile.exists()) {
			statu = true;
		} else {
			try {
				// 获取assets目录中的文件
				is = context.getAssets().open(DB_NAME);
				os = new FileOutputStream(dbFile);

				int len = 1024 * 8;
				byte[] temp = new byte[len];

				while ((len = is.read(temp)) > 0) {
					os.write(temp, 0, len);
				}
				os.flush();
				statu = true;
				Log.d(TAG, "copy exits " + DB_NAME + " databases");
			} catch (IOException e) {
				statu = false;
				Log.d(TAG,
						" assest file " + DB_NAME
								+ " not exists or copy error!");
			} finally {
				CloseUtils.closeOutputStream(os);
				CloseUtils.closeInputStream(is);
			}
			// When the .db asset cannot be opened or copied, the asset named with ".db" replaced
			// by ".zip" ("hzm.db" becomes "hzm.zip") is extracted into the databases directory
			// instead. statu stays false even if that works, and getInstance ignores the result
			// either way.
			if (!statu) {
				try {
					InputStream ins = context.getAssets().open(
							DB_NAME.replace(".db", ".zip"));
					BeanUtils.ectractZipFile(ins, databasesPath);
				} catch (Exception e) {
					Log.e(TAG, " ZIP FILIE " + e.getMessage());
				}
			}
		}
		return statu;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public static String getDatabasesPath(Context context) {
		return "/data/data/" + context.getPackageName() + "/databases/";
	}

	/**
	 * Any exception from closing, including the NullPointerException from a null cursor, is
	 * swallowed, so callers may pass null left by a failed query.
	 */
	public static void close(Cursor cursor) {
		try {
			cursor.close();
		} catch (Exception e) {
		}
	}

	public static void close(SQLiteDatabase sdb) {
		try {
			sdb.close();
		} catch (Exception e) {
		}
	}
}
