package com.evroto.xiaohei.stub;

/** Office: meetings, calendar, work logs, memos (gaps/D-meet-cal-log.md §7). */
public class Office {
	public static void register(StubServer s) {
	}
}
