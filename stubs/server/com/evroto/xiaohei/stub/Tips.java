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

		// the home workbench: my month/year sales (orders, in 万) against my goals (accounts), the month's
		// ranking by sales, and six counts from what the other areas hold
		s.op("workbench", r -> {
			String me = r.sid(), month = today().substring(0, 7), year = today().substring(0, 4);
			if (r.user() == null)
				return fail("未登录");
			JsonObject goal = st.area("accounts").has("goals") ? st.area("accounts").getAsJsonObject("goals").getAsJsonObject(me) : null;
			List<JsonObject> rank = new ArrayList<>();
			for (JsonElement e : st.employees())
				if (str(e.getAsJsonObject(), "tenantId").equals(str(r.user(), "tenantId")))
					rank.add(obj("userId", str(e.getAsJsonObject(), "id"), "userName", str(e.getAsJsonObject(), "name"),
							"amount", sum(st, "orders", str(e.getAsJsonObject(), "id"), month)));
			rank.sort(Comparator.comparing((JsonObject o) -> -o.get("amount").getAsDouble()));
			JsonArray ranking = new JsonArray();
			int myRank = 0;
			for (int i = 0; i < rank.size(); i++) {
				if (i < 3)
					ranking.add(rank.get(i));
				if (str(rank.get(i), "userId").equals(me))
					myRank = i + 1;
			}
			int chances = 0, open = 0;
			for (JsonElement e : st.list("crm", "chances"))
				if (str(e.getAsJsonObject(), "userId").equals(me))
					chances++;
			for (JsonElement e : st.list("orders", "orders"))
				if (str(e.getAsJsonObject(), "employee").equals(me))
					open++;
			return obj("mAmount", sum(st, "orders", me, month) / 10000, "mGoal", goal(goal, "mGoal"),
					"yAmount", sum(st, "orders", me, year) / 10000, "yGoal", goal(goal, "yGoal"), "myRank", myRank,
					"ranking", ranking, "data1", chances, "data2", week(st.list("office", "calendars"), me, "startTime"),
					"data3", open, "data4", String.format("%.2f", sum(st, "receipts", me, null)),
					"data5", String.format("%.2f", sum(st, "orders", me, month)),
					"data6", String.format("%.2f", sum(st, "expenses", me, month))).toString();
		});

		// a notice: type advice, refid = notice id
		s.op("detail", r -> {
			JsonObject n = find(st.list("tips", "notices"), "id", r.str("refid"));
			return n == null ? fail("通知不存在") : n.toString();
		});
	}

	/** Σ amount of the orders area's list (orders, receipts, expenses) of employee uid dated with prefix when (null: this week). */
	static double sum(State st, String list, String uid, String when) {
		double n = 0;
		for (JsonElement e : st.list("orders", list)) {
			JsonObject o = e.getAsJsonObject();
			if (str(o, "employee").equals(uid) && (when == null ? inWeek(str(o, "date")) : str(o, "date").startsWith(when)))
				n += Double.parseDouble(str(o, "amount"));
		}
		return n;
	}

	/** A goal in 万 (accounts.goals.<uid>), 0 when unset. */
	static double goal(JsonObject goal, String key) {
		return goal == null || str(goal, key).isEmpty() ? 0 : Double.parseDouble(str(goal, key)) / 10000;
	}

	/** Entries of user uid whose date field falls in this week. */
	static int week(JsonArray a, String uid, String dateKey) {
		int n = 0;
		for (JsonElement e : a)
			if (str(e.getAsJsonObject(), "userId").equals(uid) && inWeek(str(e.getAsJsonObject(), dateKey)))
				n++;
		return n;
	}

	/** yyyy-MM-dd… in the current Monday-to-Sunday week. */
	static boolean inWeek(String date) {
		if (date.length() < 10)
			return false;
		java.time.LocalDate d = java.time.LocalDate.parse(date.substring(0, 10)), monday = java.time.LocalDate.now()
				.with(java.time.DayOfWeek.MONDAY);
		return !d.isBefore(monday) && d.isBefore(monday.plusDays(7));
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
