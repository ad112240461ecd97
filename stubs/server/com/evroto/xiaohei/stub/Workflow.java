package com.evroto.xiaohei.stub;

/** Workflow: approvals, knowledge, the approval pages' ops (gaps/E-workflow-know.md §7). */
public class Workflow {
	public static void register(StubServer s) {
	}
}
