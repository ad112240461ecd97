package com.evroto.xiaohei.stub;

/** Tasks: my tasks, sub-tasks, task logs, attachments under /affix/OATask/ (gaps/C-mail-tasks.md §7). */
public class Tasks {
	public static void register(StubServer s) {
	}
}
