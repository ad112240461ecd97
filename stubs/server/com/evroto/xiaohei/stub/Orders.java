package com.evroto.xiaohei.stub;

/** Orders: companies, goods, stock, orders, reports and the home workbench (gaps/G-orders-reports.md §7). */
public class Orders {
	public static void register(StubServer s) {
	}
}
