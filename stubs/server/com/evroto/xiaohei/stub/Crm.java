package com.evroto.xiaohei.stub;

/** CRM: client modules, clients and contacts, follow-ups, sign-ins, chances, leads (gaps/F-crm.md §7). */
public class Crm {
	public static void register(StubServer s) {
	}
}
