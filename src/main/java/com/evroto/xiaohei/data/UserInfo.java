/*
 * Keeps a process-wide static cache of employees and of four default head bitmaps. getUserInfo
 * fills the map once from the local database, and init also decodes the bitmaps from resources.
 * getEmp, getUserName and getDefaultHead call init when their data is missing. setHead and
 * setHead1 turn those lookups into flags for a shared BitmapManager, which loads the picture with
 * the default bitmap as a fallback. setUserInfo can replace the map wholesale, and later lookups
 * use it without reloading.
 */
package com.evroto.xiaohei.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.database.util.DBManager;
import com.evroto.xiaohei.obj.EmployeesBean;
import com.evroto.xiaohei.ui.RoundImage;
import com.evroto.xiaohei.utils.BitmapManager;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class UserInfo {

	/**
	 * Keyed by EmployeesBean.getId(); stays null until the first load or setUserInfo.
	 */
	private static HashMap<String, EmployeesBean> map;
	private static BitmapManager bm;
	private static Bitmap bmpMan;
	private static Bitmap bmpWoman;
	private static Bitmap bmpGroup;// 组
	private static Bitmap bmpDept;// 部门

	public static void setUserInfo(HashMap<String, EmployeesBean> mMap) {
		map = mMap;
	}

	public static HashMap<String, EmployeesBean> getUserInfo(Context con) {
		if (map == null) {
			map = new HashMap<String, EmployeesBean>();
			DBManager dbm = DBManager.getInstance(con);
			try {
				dbm.open();
				EmployeesBean bean = new EmployeesBean();
				// Rows with statusId -1 are excluded. The ORDER BY only sets insertion order,
				// which a HashMap does not keep, and a repeated id overwrites the earlier bean.
				String sql = bean.getSelectSql("statusId != -1",
						"ORDER BY empNumber");
				Cursor cursor = dbm.executeSelect(sql);
				while (cursor != null && !cursor.isClosed()
						&& cursor.moveToNext()) {
					bean = new EmployeesBean();
					bean.parseBean(cursor);
					map.put(bean.getId(), bean);
				}
				// The map already exists before the query, so a failed load leaves it empty but
				// non-null and getUserInfo never queries again.
				cursor.close();

				dbm.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbm.close();
			}
			return map;
		} else
			return map;
	}

	public static void init(Context con) {
		getUserInfo(con);

		Resources rec = con.getResources();
		// The logo resource serves as the head for men and for unknown users.
		InputStream in = rec.openRawResource(R.drawable.logo);
		bmpMan = BitmapFactory.decodeStream(in);
		in = rec.openRawResource(R.drawable.default_head_woman);
		bmpWoman = BitmapFactory.decodeStream(in);
		in = rec.openRawResource(R.drawable.group);
		bmpGroup = BitmapFactory.decodeStream(in);
		in = rec.openRawResource(R.drawable.dept);
		bmpDept = BitmapFactory.decodeStream(in);
	}

	public static HashMap<String, EmployeesBean> initOnline() {
		// map must already be set by getUserInfo, init or setUserInfo. Every cached employee is
		// marked online "4" in place, and the same map is returned.
		Collection<EmployeesBean> users = map.values();
		for (Iterator<EmployeesBean> iterator = users.iterator(); iterator
				.hasNext();) {
			iterator.next().setOnline("4");			
		}
		return map;
	}

	public static Bitmap getDefaultHead(String userId, Context con) {
		// If any of the four bitmaps is missing, all of them are decoded again and the user map is
		// loaded if it is null.
		if (bmpMan == null || bmpWoman == null || bmpGroup == null
				|| bmpDept == null) {
			init(con);
		}
		Bitmap bmp;
		// "group" and "dept" are reserved ids that skip the employee lookup.
		if ("group".equals(userId))
			bmp = bmpGroup;
		else if ("dept".equals(userId)) {
			bmp = bmpDept;
		} else {
			EmployeesBean emp = getEmp(userId, con);
			if (emp == null) {
				bmp = bmpMan;
			} else {

				// Only gender "2" selects the woman head; null or any other value falls back to
				// bmpMan.
				if ("2".equals(emp.getGender())) {
					bmp = bmpWoman;
				} else {
					bmp = bmpMan;
				}
			}
		}
		return bmp;
	}

	public static void setHead(String userId, ImageView iv, boolean gray) {
		// For example, gray true and an employee without an icon gives ROUND | GRAY | DEFAULT.
		int flag = BitmapManager.ROUND;
		if (gray)
			flag |= BitmapManager.GRAY;
		if ("group".equals(userId) || "dept".equals(userId)) {
			flag |= BitmapManager.DEFAULT;
		} else {
			EmployeesBean empBean = getEmp(userId, iv.getContext());
			// DEFAULT is added for an unknown id or when the icon field is the text "false".
			if (empBean == null || "false".equals(empBean.getIcon())) {
				flag |= BitmapManager.DEFAULT;
			}
		}
		// One BitmapManager is created lazily and shared by setHead and setHead1.
		if (bm == null)
			bm = new BitmapManager();
		bm.loadBitmap(userId, iv, getDefaultHead(userId, iv.getContext()), flag);
	}
	
	public static void setHead1(String userId, RoundImage iv, boolean gray) {
		int flag = BitmapManager.ROUND;
		if (gray)
			flag |= BitmapManager.GRAY;
		if ("group".equals(userId) || "dept".equals(userId)) {
			flag |= BitmapManager.DEFAULT;
		} else {
			EmployeesBean empBean = getEmp(userId, iv.getContext());
			if (empBean == null || "false".equals(empBean.getIcon())) {
				flag |= BitmapManager.DEFAULT;
			}
		}
		if (bm == null)
			bm = new BitmapManager();
		// Same flag logic as setHead, but it targets a RoundImage through loadBitmap1.
		bm.loadBitmap1(userId, iv, getDefaultHead(userId, iv.getContext()), flag);
	}
	
	public static String getUserName(String userId, Context con) {
		// An empty map also triggers init, but init reloads from the database only when map is
		// null, so an empty map stays empty.
		if (map == null || map.size() == 0) {
			init(con);
		}
		EmployeesBean empBean = map.get(userId);
		String name;
		// An unknown id yields "" rather than null.
		name = empBean == null ? "" : empBean.getName();
		return name;
	}

	public static EmployeesBean getEmp(String userId, Context con) {
		if (map == null || map.size() == 0) {
			init(con);
		}
		return map.get(userId);
	}

}
