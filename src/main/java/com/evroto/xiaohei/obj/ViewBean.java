/*
 * Pairs a customer module's id and name with the id and name of one of its views, all as plain
 * strings.
 */
package com.evroto.xiaohei.obj;

/**
 * 客户模块下的一个视图
 */
public class ViewBean {

	/**
	 * All four fields start null until the caller sets them.
	 */
	private String moduleID;
	private String moduleName;
	private String viewID;
	private String viewName;

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getViewID() {
		return viewID;
	}

	public void setViewID(String viewID) {
		this.viewID = viewID;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
}
