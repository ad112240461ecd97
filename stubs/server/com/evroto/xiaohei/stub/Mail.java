package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Mail: inbox, sending, attachments under /moffice/mailAtt/ (gaps/C-mail-tasks.md §7). */
public class Mail {
	static final int PAGE = 20;

	public static void register(StubServer s) {
		State st = s.state;
		// the seeded mails' attachment files and one unread tip per recipient
		for (JsonElement e : st.list("mail", "mails")) {
			JsonObject m = e.getAsJsonObject();
			for (JsonElement a : m.getAsJsonArray("attachments"))
				st.files.put(dir(m) + "/" + str(a.getAsJsonObject(), "name"),
						str(a.getAsJsonObject(), "text").getBytes(StandardCharsets.UTF_8));
			for (JsonElement to : m.getAsJsonArray("toUserIds"))
				if (!in(m, "readBy", to.getAsString()))
					st.addTip(to.getAsString(), str(m, "fromUserId"), "mail", str(m, "id"), str(m, "subject"))
							.addProperty("createTime", str(m, "receivedTime"));
		}

		// one mail for its sender or a recipient; reading it marks it read for the caller
		s.op("getMail", r -> {
			JsonObject m = find(st.list("mail", "mails"), "id", r.str("mid"));
			if (m == null || !str(m, "fromUserId").equals(r.sid()) && !in(m, "toUserIds", r.sid()))
				return fail("邮件不存在");
			if (!in(m, "readBy", r.sid()))
				m.getAsJsonArray("readBy").add(r.sid());
			JsonArray att = new JsonArray();
			String host = "http://" + r.ex.getRequestHeaders().getFirst("Host");
			for (JsonElement a : m.getAsJsonArray("attachments"))
				att.add(obj("name", str(a.getAsJsonObject(), "name"), "path",
						host + "/ReadFile?path=" + dir(m) + "&fileName=" + str(a.getAsJsonObject(), "name")));
			return obj("from", st.name(str(m, "fromUserId")), "to", names(st, m), "cc", str(m, "cc"), "subject", str(m, "subject"),
					"receivedTime", str(m, "receivedTime"), "content", str(m, "content"), "attach", att.size() > 0, "listAttach", att)
					.toString();
		});

		// to: employee names separated by commas; a tip for each recipient
		s.op("sendMail", r -> {
			JsonArray to = new JsonArray();
			for (String n : r.str("to").replace(" ", "").split(",")) {
				JsonObject e = n.isEmpty() ? null : find(st.employees(), "name", n);
				if (!n.isEmpty() && (e == null || !str(e, "tenantId").equals(str(r.user(), "tenantId"))))
					return fail("不存在用户[" + n + "]");
				if (e != null && !to.contains(e.get("id")))
					to.add(e.get("id"));
			}
			if (to.size() == 0)
				return fail("收件人不能为空");
			String html = r.str("content").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
			JsonObject m = obj("id", st.newId(), "fromUserId", r.sid(), "toUserIds", to, "cc", "", "subject", r.str("subject"),
					"receivedTime", now(), "content", html, "readBy", new JsonArray(), "attachments", new JsonArray());
			st.list("mail", "mails").add(m);
			for (JsonElement id : to)
				st.addTip(id.getAsString(), r.sid(), "mail", str(m, "id"), str(m, "subject"));
			return obj("code", 0, "id", str(m, "id")).toString();
		});

		// a folder of the caller's mailbox (fid "2": sent, else received), newest first, the page after lastmid
		s.op("listMail", r -> {
			boolean sent = "2".equals(r.str("fid"));
			List<JsonObject> box = new ArrayList<>();
			for (JsonElement e : st.list("mail", "mails")) {
				JsonObject m = e.getAsJsonObject();
				if (sent ? str(m, "fromUserId").equals(r.sid()) : in(m, "toUserIds", r.sid()))
					box.add(m);
			}
			box.sort(Comparator.comparing((JsonObject m) -> str(m, "receivedTime")).thenComparing(m -> Long.parseLong(str(m, "id")))
					.reversed());
			int from = 0;
			for (int i = 0; i < box.size() && !r.str("lastmid").isEmpty(); i++)
				if (str(box.get(i), "id").equals(r.str("lastmid")))
					from = i + 1;
			JsonArray page = new JsonArray();
			for (JsonObject m : box.subList(Math.min(from, box.size()), Math.min(from + PAGE, box.size())))
				page.add(obj("id", str(m, "id"), "from", st.name(str(m, "fromUserId")), "to", names(st, m), "subject",
						str(m, "subject"), "receivedTime", str(m, "receivedTime"), "attach", m.getAsJsonArray("attachments").size() > 0,
						"unread", !in(m, "readBy", r.sid())));
			return page.toString();
		});

		// internal mail arrives on sending: receiving only counts the caller's unread mails
		s.op("receiveMail", r -> {
			int n = 0;
			for (JsonElement e : st.list("mail", "mails")) {
				JsonObject m = e.getAsJsonObject();
				if (in(m, "toUserIds", r.sid()) && !in(m, "readBy", r.sid()))
					n++;
			}
			return obj("code", 0, "count", n).toString();
		});
	}

	/** Whether uid is in the mail's array key (toUserIds, readBy). */
	static boolean in(JsonObject m, String key, String uid) {
		return m.getAsJsonArray(key).contains(new JsonPrimitive(uid));
	}

	/** Where a mail's attachments are stored. */
	static String dir(JsonObject m) {
		return "/moffice/mailAtt/" + str(m, "id");
	}

	/** The recipients' names, comma-separated. */
	static String names(State st, JsonObject m) {
		List<String> l = new ArrayList<>();
		m.getAsJsonArray("toUserIds").forEach(id -> l.add(st.name(id.getAsString())));
		return String.join(",", l);
	}
}
