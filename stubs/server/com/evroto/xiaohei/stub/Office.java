package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Office: meetings, calendar, work logs, memos (gaps/D-meet-cal-log.md §7). */
public class Office {
	static final int TODO_PAGE = 20;

	public static void register(StubServer s) {
		State st = s.state;
		JsonArray meetings = st.list("office", "meetings"), logs = st.list("office", "workLogs");

		// the meetings' attachments, one file per name in affix
		for (JsonElement e : meetings)
			for (String f : str(e.getAsJsonObject(), "affix").split(";"))
				if (!f.isEmpty())
					st.files.put("/affix/OAMeeting/" + f, ("会议附件 " + f).getBytes(StandardCharsets.UTF_8));
		// what the seeded meetings and logs tell their people
		for (JsonElement e : meetings) {
			JsonObject m = e.getAsJsonObject();
			for (String u : str(m, "participant").split(","))
				if (!u.equals(str(m, "sponsor")))
					st.addTip(u, str(m, "sponsor"), "meeting", str(m, "id"), st.name(str(m, "sponsor")) + "邀请你参加会议：" + str(m, "title"));
		}
		for (JsonElement e : st.list("office", "logDiscuss")) {
			JsonObject c = e.getAsJsonObject(), log = find(logs, "id", str(c, "logId"));
			if (!str(log, "createBy").equals(str(c, "createBy")))
				st.addTip(str(log, "createBy"), str(c, "createBy"), "OAWorkLogDiscuss", str(log, "id"), st.name(str(c, "createBy")) + "评论了你的日志");
		}

		// ---- meetings ----
		s.op("getMeeting", r -> {
			JsonObject m = find(meetings, "id", r.str("meetingId"));
			return m == null ? fail("会议不存在") : obj("code", 0, "info", m).toString();
		});
		s.op("getOAMeetingDiscuss", r -> {
			if (find(meetings, "id", r.str("meetingId")) == null)
				return fail("会议不存在");
			return obj("code", 0, "list", thread(st.list("office", "meetingDiscuss"), "meetingId", r.str("meetingId"))).toString();
		});
		s.op("addOAMeetingDiscuss", r -> {
			JsonObject m = find(meetings, "id", r.str("meetingId"));
			if (m == null)
				return fail("会议不存在");
			JsonObject c = comment(st, r, "meetingId", st.list("office", "meetingDiscuss"));
			if (c == null)
				return fail("评论内容不能为空");
			List<String> people = new ArrayList<>(Arrays.asList(str(m, "participant").split(",")));
			people.add(str(m, "sponsor"));
			for (String u : people.stream().distinct().toArray(String[]::new))
				if (!u.isEmpty() && !u.equals(r.sid()))
					st.addTip(u, r.sid(), "meeting", str(m, "id"), st.name(r.sid()) + "评论了会议：" + str(m, "title"));
			return obj("code", 0, "id", str(c, "id")).toString();
		});

		// ---- calendar ----
		s.op("addCalendar", r -> {
			if (r.str("content").isEmpty())
				return fail("请输入提醒内容");
			if (r.all("userId").isEmpty())
				return fail("请选择用户");
			if (!dateTime(r.str("beginTime")) || !dateTime(r.str("endTime")))
				return fail("时间格式有误");
			if (r.str("endTime").compareTo(r.str("beginTime")) < 0)
				return fail("结束时间早于开始时间");
			JsonArray users = new JsonArray(), clients = new JsonArray();
			r.all("userId").forEach(users::add);
			r.all("clientId").stream().filter(c -> !c.isEmpty()).forEach(clients::add);
			st.list("office", "calendar").add(obj("id", st.newId(), "createBy", r.sid(), "content", r.str("content"),
					"beginTime", r.str("beginTime"), "endTime", r.str("endTime"), "alertTime", r.str("alertTime"),
					"userIds", users, "clientIds", clients, "createTime", now()));
			return ok();
		});
		// the caller's schedule: entries made by or for them (client-linked ones are client-schedule)
		s.op("mycalendar", r -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : st.list("office", "calendar")) {
				JsonObject c = e.getAsJsonObject();
				JsonArray clients = c.getAsJsonArray("clientIds");
				if (str(c, "createBy").equals(r.sid()) || c.getAsJsonArray("userIds").toString().contains("\"" + r.sid() + "\""))
					list.add(obj("title", str(c, "content"), "content", str(c, "content"), "startTime", str(c, "beginTime"),
							"endTime", str(c, "endTime"), "type", clients.size() > 0 ? "client-schedule" : "todo",
							"relationId", clients.size() > 0 ? clients.get(0).getAsString() : str(c, "id")));
			}
			return obj("code", 0, "list", list).toString();
		});

		// ---- work logs ----
		// personal: the caller's day logs and week plans in [beginTime, endTime]; team: the others' of logType
		s.op("listWorkLog", r -> {
			String b = r.str("beginTime"), en = r.str("endTime");
			if (!date(b) || !date(en))
				return fail("日期格式有误");
			boolean team = "team".equals(r.str("type"));
			JsonArray info = new JsonArray();
			for (JsonElement e : logs) {
				JsonObject l = e.getAsJsonObject();
				boolean mine = str(l, "createBy").equals(r.sid());
				if (team != mine && (!team || str(l, "type").equals(r.str("logType")))
						&& str(l, "date").compareTo(b) >= 0 && str(l, "date").compareTo(en) <= 0)
					info.add(l);
			}
			return obj("code", 0, "desc", "", "info", info).toString();
		});
		s.op("getWorkLog", r -> {
			JsonObject l = find(logs, "id", r.str("logId"));
			return l == null ? fail("日志不存在") : obj("code", 0, "info", l).toString();
		});
		s.op("getWorkLogDiscuss", r -> {
			if (find(logs, "id", r.str("logId")) == null)
				return fail("日志不存在");
			return obj("code", 0, "list", thread(st.list("office", "logDiscuss"), "logId", r.str("logId"))).toString();
		});
		s.op("addWorkLogDiscuss", r -> {
			JsonObject l = find(logs, "id", r.str("logId"));
			if (l == null)
				return fail("日志不存在");
			JsonObject c = comment(st, r, "logId", st.list("office", "logDiscuss"));
			if (c == null)
				return fail("评论内容不能为空");
			if (!str(l, "createBy").equals(r.sid()))
				st.addTip(str(l, "createBy"), r.sid(), "OAWorkLogDiscuss", str(l, "id"), st.name(r.sid()) + "评论了你的日志");
			return obj("code", 0, "id", str(c, "id")).toString();
		});
		s.op("addUpdateWorkLog", r -> {
			String type = r.str("type");
			if (r.str("content").isEmpty())
				return fail("请输入内容");
			if (!type.equals("day") && !type.equals("week"))
				return fail("日志类型有误");
			if (!date(r.str("date")))
				return fail("日期格式有误");
			JsonObject l;
			if (r.str("id").isEmpty()) {
				l = obj("id", st.newId(), "createBy", r.sid(), "createTime", now());
				logs.add(l);
			} else {
				l = find(logs, "id", r.str("id"));
				if (l == null || !str(l, "createBy").equals(r.sid()))
					return fail("日志不存在");
			}
			l.addProperty("type", type);
			l.addProperty("date", r.str("date"));
			l.addProperty("content", r.str("content"));
			return ok();
		});

		// ---- memos ----
		s.op("listMyTodo", r -> {
			int page = Math.max(1, Integer.parseInt(r.str("count").isEmpty() ? "1" : r.str("count")));
			List<JsonObject> mine = new ArrayList<>();
			for (JsonElement e : st.list("office", "todos"))
				if (str(e.getAsJsonObject(), "createBy").equals(r.sid()))
					mine.add(0, e.getAsJsonObject());
			JsonArray list = new JsonArray();
			mine.subList(Math.min((page - 1) * TODO_PAGE, mine.size()), Math.min(page * TODO_PAGE, mine.size())).forEach(list::add);
			return obj("code", 0, "list", list).toString();
		});
		s.op("addUpdateMyTodo", r -> {
			if (r.str("title").isEmpty())
				return fail("请输入事项");
			JsonObject t;
			if (r.str("id").isEmpty()) {
				t = obj("id", st.newId(), "createBy", r.sid(), "createTime", now(), "status", "0");
				st.list("office", "todos").add(t);
			} else if ((t = todo(st, r)) == null)
				return fail("备忘不存在");
			t.addProperty("title", r.str("title"));
			return obj("code", 0, "id", str(t, "id")).toString();
		});
		s.op("delMyTodo", r -> {
			JsonObject t = todo(st, r);
			if (t == null)
				return fail("备忘不存在");
			st.list("office", "todos").remove(t);
			return ok();
		});
	}

	/** The caller's memo r.id, or null. */
	static JsonObject todo(State st, StubServer.Req r) {
		JsonObject t = find(st.list("office", "todos"), "id", r.str("id"));
		return t != null && str(t, "createBy").equals(r.sid()) ? t : null;
	}

	/** Appends the comment the request describes (author sid) to list, tagged with its owner key; null when empty. */
	static JsonObject comment(State st, StubServer.Req r, String key, JsonArray list) {
		if (r.str("content").isEmpty())
			return null;
		JsonObject c = obj("id", st.newId(), key, r.str(key), "createBy", r.sid(), "content", r.str("content"),
				"createTime", r.str("createTime").isEmpty() ? now() : r.str("createTime"), "commentId", r.str("commentId"),
				"replyId", r.str("replyId"));
		list.add(c);
		return c;
	}

	/** The comments of one owner: each root followed by its replies, in the order they came. */
	static JsonArray thread(JsonArray all, String key, String owner) {
		JsonArray out = new JsonArray();
		for (JsonElement e : all)
			if (str(e.getAsJsonObject(), key).equals(owner) && str(e.getAsJsonObject(), "commentId").isEmpty()) {
				out.add(e);
				for (JsonElement x : all)
					if (str(x.getAsJsonObject(), "commentId").equals(str(e.getAsJsonObject(), "id")))
						out.add(x);
			}
		return out;
	}

	static boolean date(String s) {
		return parses(s, "yyyy-MM-dd");
	}

	static boolean dateTime(String s) {
		return parses(s, "yyyy-MM-dd HH:mm");
	}

	static boolean parses(String s, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		try {
			return f.format(f.parse(s)).equals(s);
		} catch (ParseException e) {
			return false;
		}
	}
}
