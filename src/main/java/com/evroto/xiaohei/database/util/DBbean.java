package com.evroto.xiaohei.database.util;

import android.database.Cursor;

/**
 * 数据库 bean 接口
 * 
 */
public interface DBbean {

	/*
	 * 获取创建表
	 * 
	 * @return
	 */
	public String getCreateSql();

	/*
	 * 获取删除表
	 * 
	 * @return
	 */
	public String getDropSql();

	/*
	 * 获取插入语句
	 * 
	 * @return
	 */
	public String getInsertSql();

	/*
	 * 获取（更新）语句
	 * 
	 * @return
	 */
	public String getUpdateSql(String whereClause);

	/*
	 * 获取删除语句
	 * 
	 * @return
	 */
	public String getDeleteSql(String whereClause);

	/*
	 * 获取查询语句
	 * 
	 * @return
	 */
	public String getSelectSql(String columns, String orderBy);

	/**
	 * 赋值
	 * 
	 */
	public void parseBean(Cursor cursor);
}
