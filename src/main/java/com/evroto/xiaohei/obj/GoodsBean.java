/*
 * Serializable holder of eight String properties of a goods item, exposed only through plain
 * getters and setters, with no validation and no database logic.
 */
package com.evroto.xiaohei.obj;

import java.io.Serializable;

public class GoodsBean implements Serializable {
	private String id;
	/**
	 * Field names start with a capital letter while setter parameters are lowercase, so the
	 * setters can assign without this.
	 */
	private String ClassCode; // 商品类别
	private String GoodsNumber;// 商品编号
	private String GoodsFullName;// 商品名称
	private String GoodsSpec;// 商品规格
	private String Barcode;// 商品条码
	private String UnitName;// 计量单位
	/**
	 * The price is kept as text, so any number parsing or formatting is left to callers.
	 */
	private String Price;// 商品价格

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClassCode() {
		return ClassCode;
	}

	public void setClassCode(String classCode) {
		ClassCode = classCode;
	}

	public String getGoodsNumber() {
		return GoodsNumber;
	}

	public void setGoodsNumber(String goodsNumber) {
		GoodsNumber = goodsNumber;
	}

	public String getGoodsFullName() {
		return GoodsFullName;
	}

	public void setGoodsFullName(String goodsFullName) {
		GoodsFullName = goodsFullName;
	}

	public String getGoodsSpec() {
		return GoodsSpec;
	}

	public void setGoodsSpec(String goodsSpec) {
		GoodsSpec = goodsSpec;
	}

	public String getBarcode() {
		return Barcode;
	}

	public void setBarcode(String barcode) {
		Barcode = barcode;
	}

	public String getUnitName() {
		return UnitName;
	}

	public void setUnitName(String unitName) {
		UnitName = unitName;
	}

	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

}
