package com.evroto.xiaohei.stub;

/** Chat: conversations, messages, groups, their files under /message/ (gaps/B-messaging.md §7). */
public class Chat {
	public static void register(StubServer s) {
	}
}
