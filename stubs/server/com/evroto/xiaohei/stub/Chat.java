package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat: conversations, messages, groups, their files under /message/ (gaps/B-messaging.md §7).
 * State (seed/chat.json): groups [{id,name,members[]}], messages [{id,conv,send,sendName,msg,msgType,
 * affix,time,unread[]}] where conv is "g<groupId>" or "p<id>-<id>", and cleared {"<user>|<conv>": last
 * message id hidden by deleteMsg}.
 */
public class Chat {
	static final int PAGE = 20;

	public static void register(StubServer s) {
		State st = s.state;
		st.unreadMessages = uid -> {
			int n = 0;
			for (JsonObject m : messages(st))
				if (m.getAsJsonArray("unread").contains(new JsonPrimitive(uid)))
					n++;
			return n;
		};

		// recent conversations of the caller, newest first
		s.op("chatHis", r -> {
			Map<String, JsonObject> last = new LinkedHashMap<>();
			Map<String, Integer> unread = new LinkedHashMap<>();
			for (JsonObject m : messages(st)) {
				String conv = str(m, "conv");
				if (!members(st, conv).contains(r.sid()))
					continue;
				last.put(conv, m);
				unread.merge(conv, m.getAsJsonArray("unread").contains(new JsonPrimitive(r.sid())) ? 1 : 0, Integer::sum);
			}
			JsonObject cleared = cleared(st);
			JsonArray list = new JsonArray();
			List<Map.Entry<String, JsonObject>> convs = new ArrayList<>(last.entrySet());
			convs.sort((a, b) -> Long.compare(id(b.getValue()), id(a.getValue())));
			for (Map.Entry<String, JsonObject> e : convs) {
				String conv = e.getKey();
				JsonObject m = e.getValue();
				if (cleared.has(r.sid() + "|" + conv) && cleared.get(r.sid() + "|" + conv).getAsLong() >= id(m))
					continue;
				boolean group = conv.startsWith("g");
				String other = group ? conv.substring(1) : other(conv, r.sid());
				// the app shows a person row's text after its first ':', a group row's after the sender name
				list.add(obj("id", other, "name", group ? str(group(st, other), "name") : st.name(other), "type",
						group ? "group" : "person", "count", String.valueOf(unread.get(conv)), "msg", ":" + str(m, "msg"),
						"msgType", str(m, "msgType"), "time", str(m, "time"), "sendName", str(m, "sendName")));
			}
			return obj("code", 0, "list", list).toString();
		});

		// one conversation (a page older than lasstId, or only the unread ones); marks it read
		s.op("receveChatMsg", r -> {
			String conv = convOf(st, r.sid(), r.str("relationId"));
			if (!members(st, conv).contains(r.sid()))
				return fail("会话不存在");
			JsonPrimitive me = new JsonPrimitive(r.sid());
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject m : messages(st))
				if (str(m, "conv").equals(conv) && (r.get("allNoRead") != null ? m.getAsJsonArray("unread").contains(me)
						: r.str("lasstId").isEmpty() || id(m) < Long.parseLong(r.str("lasstId"))))
					found.add(m);
			JsonArray list = new JsonArray();
			for (JsonObject m : found.subList(Math.max(0, found.size() - PAGE), found.size())) {
				JsonObject o = m.deepCopy();
				o.remove("conv");
				o.remove("unread");
				list.add(o);
			}
			for (JsonObject m : messages(st))
				if (str(m, "conv").equals(conv))
					m.getAsJsonArray("unread").remove(me);
			return obj("code", 0, "list", list).toString();
		});

		s.op("sendChatMsg", r -> {
			String to = r.str("relationId"), msgType = r.str("msgType"), affix = r.str("affix");
			String conv = convOf(st, r.sid(), to);
			List<String> members = members(st, conv);
			if (to.isEmpty() || !members.contains(r.sid()) || !conv.startsWith("g") && st.employee(to) == null)
				return fail("接收人不存在");
			if (msgType.equals("image") || msgType.equals("sounds")) {
				if (affix.isEmpty())
					return fail("文件为空");
				byte[] bytes = Base64.getMimeDecoder().decode(affix);
				affix = st.newId() + (msgType.equals("image") ? ".jpg" : ".amr");
				// the sender looks under the relation id, each receiver under his own id
				st.files.put("/message/" + to + "/" + affix, bytes);
				for (String u : members)
					st.files.put("/message/" + u + "/" + affix, bytes);
			}
			JsonArray unread = new JsonArray();
			for (String u : members)
				if (!u.equals(r.sid()))
					unread.add(u);
			st.list("chat", "messages").add(obj("id", st.newId(), "conv", conv, "send", r.sid(), "sendName",
					st.name(r.sid()), "msg", r.str("msg"), "msgType", msgType, "affix", affix, "time", now(), "unread", unread));
			return ok();
		});

		// hide a conversation from the caller's list until a new message comes
		s.op("deleteMsg", r -> {
			String conv = convOf(st, r.sid(), r.str("receive"));
			long lastId = 0;
			for (JsonObject m : messages(st))
				if (str(m, "conv").equals(conv)) {
					lastId = id(m);
					m.getAsJsonArray("unread").remove(new JsonPrimitive(r.sid()));
				}
			if (lastId == 0)
				return fail("会话不存在");
			cleared(st).addProperty(r.sid() + "|" + conv, lastId);
			return ok();
		});

		s.op("addGroup", r -> {
			JsonArray members = new JsonArray();
			List<String> names = new ArrayList<>();
			for (String u : r.all("userId"))
				if (st.employee(u) != null && !members.contains(new JsonPrimitive(u))) {
					members.add(u);
					names.add(st.name(u));
				}
			if (members.size() == 0)
				return fail("请选择用户");
			if (!members.contains(new JsonPrimitive(r.sid()))) {
				members.add(r.sid());
				names.add(0, st.name(r.sid()));
			}
			String id = st.newId();
			st.list("chat", "groups").add(obj("id", id, "name", String.join("、", names), "members", members));
			return obj("code", 0, "id", id).toString();
		});

		s.op("addGroupUser", r -> {
			JsonObject g = group(st, r.str("groupId"));
			if (g == null)
				return fail("群不存在");
			for (String u : r.all("userId"))
				if (st.employee(u) != null && !g.getAsJsonArray("members").contains(new JsonPrimitive(u)))
					g.getAsJsonArray("members").add(u);
			return ok();
		});

		s.op("queryGroupUser", r -> {
			JsonObject g = group(st, r.str("groupId"));
			if (g == null)
				return fail("群不存在");
			JsonArray list = new JsonArray();
			for (JsonElement u : g.getAsJsonArray("members"))
				list.add(obj("userId", u.getAsString(), "userName", st.name(u.getAsString())));
			return obj("code", 0, "list", list).toString();
		});

		s.op("deleteGroupUser", r -> {
			JsonObject g = group(st, r.str("groupId"));
			if (g == null || !g.getAsJsonArray("members").remove(new JsonPrimitive(r.str("userId"))))
				return fail("成员不存在");
			return ok();
		});

		s.op("updateGroupName", r -> {
			JsonObject g = group(st, r.str("groupId"));
			if (g == null || r.str("groupName").isEmpty())
				return fail("群名称不能为空");
			g.addProperty("name", r.str("groupName"));
			return ok();
		});

		s.op("deleteGroup", r -> {
			JsonObject g = group(st, r.str("groupId"));
			if (g == null)
				return fail("群不存在");
			st.list("chat", "groups").remove(g);
			messages(st).stream().filter(m -> str(m, "conv").equals("g" + str(g, "id"))).toList()
					.forEach(st.list("chat", "messages")::remove);
			return obj("code", 0, "list", new JsonArray()).toString();
		});

		// the caller's groups (GroupListActivity)
		s.op("groupList", r -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : st.list("chat", "groups")) {
				JsonObject g = e.getAsJsonObject();
				if (g.getAsJsonArray("members").contains(new JsonPrimitive(r.sid())))
					list.add(obj("id", str(g, "id"), "name", str(g, "name"), "count", g.getAsJsonArray("members").size()));
			}
			return obj("code", 0, "list", list).toString();
		});

		// the caller's colleagues (T_AD_YH)
		s.op("userList", r -> {
			JsonObject me = r.user();
			if (me == null)
				return fail("未登录");
			JsonArray list = new JsonArray();
			for (JsonElement e : st.employees()) {
				JsonObject o = e.getAsJsonObject();
				if (str(o, "tenantId").equals(str(me, "tenantId")) && !str(o, "statusId").equals("-1"))
					list.add(obj("id", str(o, "id"), "name", str(o, "name"), "deptName", str(o, "department"), "duty",
							str(o, "title")));
			}
			return obj("code", 0, "list", list).toString();
		});
	}

	static List<JsonObject> messages(State st) {
		List<JsonObject> l = new ArrayList<>();
		st.list("chat", "messages").forEach(e -> l.add(e.getAsJsonObject()));
		return l;
	}

	static JsonObject cleared(State st) {
		JsonObject a = st.area("chat");
		if (!a.has("cleared"))
			a.add("cleared", new JsonObject());
		return a.getAsJsonObject("cleared");
	}

	static JsonObject group(State st, String id) {
		return find(st.list("chat", "groups"), "id", id);
	}

	static long id(JsonObject m) {
		return Long.parseLong(str(m, "id"));
	}

	/** The conversation between user and relationId: a group's, or the pair's. */
	static String convOf(State st, String user, String relationId) {
		if (group(st, relationId) != null)
			return "g" + relationId;
		return "p" + (user.compareTo(relationId) < 0 ? user + "-" + relationId : relationId + "-" + user);
	}

	static String other(String conv, String user) {
		String[] p = conv.substring(1).split("-");
		return p[0].equals(user) ? p[1] : p[0];
	}

	/** Who takes part: a group's members, or the pair. */
	static List<String> members(State st, String conv) {
		List<String> l = new ArrayList<>();
		if (conv.startsWith("g")) {
			JsonObject g = group(st, conv.substring(1));
			if (g != null)
				g.getAsJsonArray("members").forEach(u -> l.add(u.getAsString()));
		} else
			for (String u : conv.substring(1).split("-"))
				l.add(u);
		return l;
	}
}
