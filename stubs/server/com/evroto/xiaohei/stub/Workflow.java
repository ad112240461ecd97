package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Workflow: approvals, knowledge, the approval pages' ops (gaps/E-workflow-know.md §7).
 * A workflow follows its form's nodes: node 0 is the creator's "提交", each later node has its
 * candidate approvers; step is the current node, pending who may act on it. The list flag comes
 * from the caller's approval tips (Tips.updateFlag marks them read).
 */
public class Workflow {
	static final int PAGE = 20;

	public static void register(StubServer s) {
		State st = s.state;

		// ---- approval home page (html/home.html) and form page (html/form-add.html) ----
		s.op("flowHome", r -> {
			JsonArray forms = new JsonArray();
			for (JsonElement e : st.list("workflow", "forms"))
				forms.add(obj("id", str(e.getAsJsonObject(), "id"), "name", str(e.getAsJsonObject(), "name"),
						"title", str(e.getAsJsonObject(), "title")));
			return obj("code", 0, "forms", forms, "approve", mine(st, r.sid(), "transing").size(),
					"create", mine(st, r.sid(), "going").size()).toString();
		});
		s.op("flowForm", r -> {
			JsonObject f = find(st.list("workflow", "forms"), "id", r.str("formId"));
			return f == null ? fail("表单不存在") : obj("code", 0, "form", f).toString();
		});
		// a new workflow at node 0, for its creator to submit; values are the fields f_<name>
		s.op("flowSubmit", r -> {
			JsonObject f = find(st.list("workflow", "forms"), "id", r.str("formId"));
			if (f == null)
				return fail("表单不存在");
			JsonArray attrs = new JsonArray();
			for (JsonElement e : f.getAsJsonArray("fields")) {
				JsonObject fd = e.getAsJsonObject();
				if (str(fd, "kind").equals("image"))
					continue;
				if (r.str("f_" + str(fd, "name")).isEmpty())
					return fail("请填写" + str(fd, "label"));
				attrs.add(obj("key", str(fd, "label") + "|txt", "value", r.str("f_" + str(fd, "name"))));
			}
			// the pictures this user uploaded (addAffix) since the last form
			for (JsonElement e : st.list("workflow", "affixes"))
				if (str(e.getAsJsonObject(), "by").equals(r.sid()) && str(e.getAsJsonObject(), "wid").isEmpty()) {
					attrs.add(obj("key", "附件|png", "value", str(e.getAsJsonObject(), "affix")));
					e.getAsJsonObject().addProperty("wid", "-");
				}
			String id = st.newId();
			JsonObject w = obj("id", id, "formId", str(f, "id"), "title", st.name(r.sid()) + "的" + str(f, "title"),
					"type", str(f, "type"), "createBy", r.sid(), "creator", st.name(r.sid()), "createTime", now(),
					"step", 0, "currentNode", node(st, f, 0).get("name").getAsString(), "pending", ids(r.sid()),
					"approvedBy", new JsonArray(), "finished", false, "withdrawn", false, "attrs", attrs, "nodes", new JsonArray());
			st.list("workflow", "workflows").add(w);
			return obj("code", 0, "id", id).toString();
		});
		s.op("addAffix", r -> {
			if (r.str("affix").isEmpty())
				return obj("code", "-1", "desc", "没有附件").toString();
			String id = st.newId();
			st.list("workflow", "affixes").add(obj("id", id, "by", r.sid(), "affix", r.get("affix"), "wid", ""));
			return obj("code", "0", "id", id).toString();
		});

		// ---- lists and detail ----
		s.op("listWorkFlow", r -> page(st, r.sid(), r.str("type"), ""));
		s.op("listWorkflows", r -> page(st, r.sid(), r.str("type"), r.str("lastwid")));
		s.op("getWorkflow", r -> {
			JsonObject w = find(st.list("workflow", "workflows"), "id", r.str("wid"));
			if (w == null)
				return fail("审批不存在");
			JsonObject o = row(st, w, r.sid());
			o.add("attrs", w.get("attrs"));
			o.add("nodes", w.get("nodes"));
			o.addProperty("detailURL", "http://" + r.ex.getRequestHeaders().getFirst("Host") + "/flowView?wid=" + str(w, "id"));
			if (has(w, "pending", r.sid())) {
				JsonObject f = form(st, w);
				int step = w.get("step").getAsInt();
				JsonObject next = node(st, f, step + 1);
				o.add("actions", arr(obj("id", "A" + step, "name", step == 0 ? "提交" : "同意",
						"to", next == null ? "" : candidates(st, next), "fixedApp", false, "cancel", false, "ideaRequired", 0)));
				if (step > 0)
					o.add("cancelactions", arr(obj("id", "B" + step, "name", "退回申请人",
							"to", str(w, "creator") + "(" + str(w, "createBy") + ")", "fixedApp", true, "cancel", true, "ideaRequired", 1)));
			}
			return o.toString();
		});
		// the page "查看详情" opens without a session
		s.path("/flowView", r -> {
			JsonObject w = find(st.list("workflow", "workflows"), "id", r.str("wid"));
			if (w == null)
				return null;
			StringBuilder b = new StringBuilder("<html><body><h3>" + str(w, "title") + "</h3>");
			for (JsonElement e : w.getAsJsonArray("attrs"))
				if (str(e.getAsJsonObject(), "key").endsWith("|txt"))
					b.append("<p>").append(str(e.getAsJsonObject(), "key").split("\\|")[0]).append("：")
							.append(str(e.getAsJsonObject(), "value")).append("</p>");
			r.contentType = "text/html; charset=utf-8";
			return b.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
		});

		// approve (cancel=0) to the next node, or send back (cancel=1) to the creator; code > 0 is success
		s.op("approvalWorkflow", r -> {
			JsonObject w = find(st.list("workflow", "workflows"), "id", r.str("wid"));
			if (w == null || !has(w, "pending", r.sid()))
				return fail("无权审批");
			int step = w.get("step").getAsInt();
			boolean back = "1".equals(r.str("cancel"));
			if (!r.str("actid").equals((back ? "B" : "A") + step) || back && step == 0)
				return fail("操作不存在");
			if (back && r.str("memo").isEmpty())
				return fail("审批意见必须输入");
			JsonObject f = form(st, w), next = node(st, f, step + 1);
			List<String> to = new ArrayList<>();
			for (String u : r.str("to").split(","))
				if (!u.isEmpty())
					to.add(u);
			if (!back && next != null && (to.isEmpty() || !next.getAsJsonArray("users").asList().stream()
					.map(JsonElement::getAsString).toList().containsAll(to)))
				return fail("请选择经办人");
			JsonArray nodes = w.getAsJsonArray("nodes");
			nodes.add(obj("stepid", String.valueOf(nodes.size() + 1), "memo", st.name(r.sid()) + " " + (back ? "退回" : step == 0 ? "提交" : "同意"),
					"deliverance", r.str("memo"), "approvalTime", now()));
			if (step > 0 && !has(w, "approvedBy", r.sid()))
				w.getAsJsonArray("approvedBy").add(r.sid());
			if (back) {
				to = Arrays.asList(str(w, "createBy"));
				w.addProperty("step", 0);
			} else if (next == null) {
				to = new ArrayList<>();
				w.addProperty("finished", true);
				w.addProperty("currentNode", "已完成");
				st.addTip(str(w, "createBy"), r.sid(), "approval", str(w, "id"), "你的" + str(w, "title") + "已审批通过");
			} else
				w.addProperty("step", step + 1);
			if (!w.get("finished").getAsBoolean())
				w.addProperty("currentNode", node(st, f, w.get("step").getAsInt()).get("name").getAsString());
			w.add("pending", ids(to.toArray(new String[0])));
			for (String u : to)
				st.addTip(u, r.sid(), back ? "notApprove" : "approval", str(w, "id"),
						st.name(r.sid()) + (back ? "退回了" : "提交了") + str(w, "title"));
			return obj("code", 1, "desc", back ? "已退回" : "已审批").toString();
		});
		// the creator withdraws a workflow no one has approved yet
		s.op("cancelWorkflow", r -> {
			JsonObject w = find(st.list("workflow", "workflows"), "id", r.str("wid"));
			if (w == null || !row(st, w, r.sid()).get("cancelEnabled").getAsBoolean())
				return obj("code", -1, "desc", "不能撤回").toString();
			w.addProperty("withdrawn", true);
			w.add("pending", new JsonArray());
			return obj("code", 0, "desc", "已撤回").toString();
		});

		// ---- knowledge ----
		s.op("folderList", r -> {
			JsonArray l = new JsonArray();
			for (JsonElement e : st.list("workflow", "folders"))
				if (str(e.getAsJsonObject(), "parent").equals(r.str("classCode")))
					l.add(e);
			return obj("code", 0, "list", l).toString();
		});
		s.op("knowList", r -> {
			JsonArray l = new JsonArray();
			String code = r.str("classCode"), key = r.str("keyword");
			for (JsonElement e : st.list("workflow", "files")) {
				JsonObject f = e.getAsJsonObject().deepCopy();
				f.addProperty("fileDesc", str(f, "fileDesc").replaceAll("<[^>]*>", ""));
				if (code.isEmpty() ? !key.isEmpty() && (str(f, "fileTitle") + str(f, "fileDesc")).contains(key)
						: str(f, "classCode").equals(code))
					l.add(f);
			}
			return obj("code", 0, "list", l).toString();
		});
		s.op("knowInfo", r -> {
			JsonObject f = find(st.list("workflow", "files"), "id", r.str("fileId"));
			if (f == null)
				return fail("知识不存在");
			f.addProperty("visitCount", String.valueOf(Integer.parseInt(str(f, "visitCount")) + 1));
			return obj("code", 0, "info", f).toString();
		});
		s.op("knowDiscuss", r -> {
			JsonArray l = new JsonArray();
			for (JsonElement e : st.list("workflow", "discuss"))
				if (str(e.getAsJsonObject(), "relationId").equals(r.str("relationId")))
					l.add(e);
			return obj("code", 0, "list", l).toString();
		});
		// the app posts the file id as ralationId
		s.op("addKnowDiscuss", r -> {
			String fid = r.str("ralationId");
			JsonObject f = find(st.list("workflow", "files"), "id", fid);
			if (f == null || r.str("content").isEmpty())
				return fail("评论失败");
			JsonObject c = find(st.list("workflow", "discuss"), "id", r.str("commentId")), d;
			if (c == null && !r.str("commentId").isEmpty())
				return fail("评论不存在");
			if (c == null) {
				d = obj("id", st.newId(), "relationId", fid, "content", r.str("content"), "createBy", r.sid(),
						"createName", st.name(r.sid()), "createTime", r.str("createTime"), "commentId", "", "replyId", "", "replys", new JsonArray());
				st.list("workflow", "discuss").add(d);
			} else {
				d = obj("id", st.newId(), "commentId", str(c, "id"), "content", r.str("content"), "createBy", r.sid(),
						"createName", st.name(r.sid()), "createTime", r.str("createTime"), "replyId", r.sid(), "replyName", str(c, "createName"));
				c.getAsJsonArray("replys").add(d);
				if (!str(c, "createBy").equals(r.sid()))
					st.addTip(str(c, "createBy"), r.sid(), "knowledge", fid, st.name(r.sid()) + "回复了你的评论");
			}
			f.addProperty("commentCount", String.valueOf(Integer.parseInt(str(f, "commentCount")) + 1));
			return obj("code", 0, "info", d).toString();
		});
	}

	/** The list of a type for uid: transing (pending mine), transing2 (I approved), going / finish (I created). */
	static List<JsonObject> mine(State st, String uid, String type) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : st.list("workflow", "workflows")) {
			JsonObject w = e.getAsJsonObject();
			boolean fin = w.get("finished").getAsBoolean(), own = str(w, "createBy").equals(uid) && !w.get("withdrawn").getAsBoolean();
			if (type.equals("transing") ? has(w, "pending", uid) && w.get("step").getAsInt() > 0
					: type.equals("transing2") ? has(w, "approvedBy", uid)
					: type.equals("going") ? own && !fin : type.equals("finish") && own && fin)
				l.add(w);
		}
		l.sort((a, b) -> str(b, "createTime").compareTo(str(a, "createTime")));
		return l;
	}

	static String page(State st, String uid, String type, String lastwid) {
		List<JsonObject> l = mine(st, uid, type);
		int from = 0;
		for (int i = 0; i < l.size() && !lastwid.isEmpty(); i++)
			if (str(l.get(i), "id").equals(lastwid))
				from = i + 1;
		JsonArray a = new JsonArray();
		for (JsonObject w : l.subList(Math.min(from, l.size()), Math.min(from + PAGE, l.size())))
			a.add(row(st, w, uid));
		return a.toString();
	}

	/** A list row: flag 0 unread (an unread approval tip), 1 awaiting me, 3 finished, 2 read. */
	static JsonObject row(State st, JsonObject w, String uid) {
		boolean unread = false;
		for (JsonObject t : Tips.tips(st, uid))
			unread |= str(t, "category").equals("approval") && str(t, "refid").equals(str(w, "id")) && Tips.unread(t);
		int flag = unread ? 0 : has(w, "pending", uid) ? 1 : w.get("finished").getAsBoolean() ? 3 : 2;
		return obj("id", str(w, "id"), "title", str(w, "title"), "type", str(w, "type"), "creator", str(w, "creator"),
				"createBy", str(w, "createBy"), "currentNode", str(w, "currentNode"), "flag", flag, "createTime", str(w, "createTime"),
				"cancelEnabled", str(w, "createBy").equals(uid) && w.getAsJsonArray("approvedBy").isEmpty()
						&& !w.get("finished").getAsBoolean() && !w.get("withdrawn").getAsBoolean());
	}

	static JsonObject form(State st, JsonObject w) {
		return find(st.list("workflow", "forms"), "id", str(w, "formId"));
	}

	/** Node i of a form, or null past the last. */
	static JsonObject node(State st, JsonObject f, int i) {
		JsonArray n = f.getAsJsonArray("nodes");
		return i < n.size() ? n.get(i).getAsJsonObject() : null;
	}

	/** "name(id),name(id)" of a node's approvers. */
	static String candidates(State st, JsonObject node) {
		List<String> l = new ArrayList<>();
		for (JsonElement u : node.getAsJsonArray("users"))
			l.add(st.name(u.getAsString()) + "(" + u.getAsString() + ")");
		return String.join(",", l);
	}

	static boolean has(JsonObject w, String key, String uid) {
		return w.getAsJsonArray(key).contains(new JsonPrimitive(uid));
	}

	static JsonArray ids(String... ids) {
		JsonArray a = new JsonArray();
		for (String i : ids)
			a.add(i);
		return a;
	}

	static JsonArray arr(JsonElement... es) {
		JsonArray a = new JsonArray();
		for (JsonElement e : es)
			a.add(e);
		return a;
	}
}
