/*
 * Single-method callback interface whose method takes no arguments and returns nothing.
 */
package com.evroto.xiaohei.listener;

public interface OnWeekLayoutClickListener {
	void setOnWeekItemClickListener();

}
