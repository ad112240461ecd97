/*
 * Groups named entries under one report row. attrList starts empty and addAttr appends, so entries
 * keep the order in which they were added.
 */
package com.evroto.xiaohei.obj;

import java.util.ArrayList;
import java.util.List;

/**
 * 报表的一行：名称和其各项（颜色、名称、值）
 */
public class ReportBean {

	private String name;
	private List<ReportAttrBean> attrList = new ArrayList<ReportAttrBean>();

	public ReportBean(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addAttr(ReportAttrBean attr) {
		attrList.add(attr);
	}

	public List<ReportAttrBean> getAttrList() {
		return attrList;
	}

	/**
	 * A non-static inner class: each entry is created from a ReportBean instance, as report.new
	 * ReportAttrBean(), and keeps a reference to it.
	 */
	public class ReportAttrBean {

		private String color;
		private String key;
		private String value;

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
