package com.evroto.xiaohei.stub;

/** Mail: inbox, sending, attachments under /moffice/mailAtt/ (gaps/C-mail-tasks.md §7). */
public class Mail {
	public static void register(StubServer s) {
	}
}
