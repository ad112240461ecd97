/*
 * Holds one goods line of a new order as strings. price and qty are kept as text, so they are sent
 * as given and are not checked as numbers.
 */
package com.evroto.xiaohei.obj;

/**
 * One goods line of a new order; Gson writes the field names as the JSON keys sent to the server.
 */
public class GoodsOfAddOrderBean {

	private String goodsCode;
	private String price;
	private String qty;

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}
}
