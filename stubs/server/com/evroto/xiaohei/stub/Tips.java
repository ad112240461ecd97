package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Tips (the home list's notifications), their counts, and notices (gaps/A-core.md §7). */
public class Tips {
	static final String[] CATEGORIES = { "approval", "task", "advice", "meeting", "mail", "knowledge", "log", "client" };
	static final int PAGE = 10;

	public static void register(StubServer s) {
		State st = s.state;

		// the caller's tips of one category, newest first, the page after row lastmid
		s.op("listTips", r -> {
			String status = r.str("status"), lastmid = r.str("lastmid");
			List<JsonObject> mine = new ArrayList<>();
			for (JsonObject t : tips(st, r.sid()))
				if (str(t, "category").equals(r.str("type")) && (!"noread".equals(status) || unread(t))
						&& (!"read".equals(status) || !unread(t)))
					mine.add(t);
			mine.sort(Comparator.comparing((JsonObject t) -> str(t, "createTime"))
					.thenComparing(t -> Long.parseLong(str(t, "id"))).reversed());
			int from = 0;
			for (int i = 0; i < mine.size() && !lastmid.isEmpty(); i++)
				if (str(mine.get(i), "id").equals(lastmid))
					from = i + 1;
			JsonArray page = new JsonArray();
			mine.subList(Math.min(from, mine.size()), Math.min(from + PAGE, mine.size())).forEach(page::add);
			return page.toString();
		});

		// mark read: one tip by tipsid, else the caller's tips of (type, refid or oid)
		s.op("updateFlag", r -> {
			String ref = r.str("refid").isEmpty() ? r.str("oid") : r.str("refid");
			for (JsonObject t : tips(st, r.sid()))
				if (r.str("tipsid").isEmpty() ? str(t, "category").equals(category(r.str("type"))) && str(t, "refid").equals(ref)
						: str(t, "id").equals(r.str("tipsid")))
					t.addProperty("flag", "1".equals(r.str("flag")) ? 1 : 0);
			return ok();
		});

		s.op("dynamicCount", r -> {
			JsonObject count = new JsonObject();
			for (String c : CATEGORIES)
				count.addProperty(c, 0);
			for (JsonObject t : tips(st, r.sid()))
				if (unread(t) && count.has(str(t, "category")))
					count.addProperty(str(t, "category"), count.get(str(t, "category")).getAsInt() + 1);
			return obj("count", count).toString();
		});

		s.op("online", r -> {
			int n = 0;
			for (JsonObject t : tips(st, r.sid()))
				if (unread(t))
					n++;
			return obj("tipsCount", n, "msgCount", st.unreadMessages.apply(r.sid())).toString();
		});

		// a notice: type advice, refid = notice id
		s.op("detail", r -> {
			JsonObject n = find(st.list("tips", "notices"), "id", r.str("refid"));
			return n == null ? fail("通知不存在") : n.toString();
		});
	}

	static boolean unread(JsonObject t) {
		return t.get("flag").getAsInt() == 0;
	}

	/** The tips addressed to user uid. */
	static List<JsonObject> tips(State st, String uid) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : st.list("tips", "tips"))
			if (str(e.getAsJsonObject(), "toUser").equals(uid))
				l.add(e.getAsJsonObject());
		return l;
	}
}
