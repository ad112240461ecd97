package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Tasks: my tasks, sub-tasks, task logs, attachments under /affix/OATask/ (gaps/C-mail-tasks.md §7). */
public class Tasks {
	static final int PAGE = 20;

	public static void register(StubServer s) {
		State st = s.state;
		// the seeded attachments' contents, served by /ReadFile?path=/affix/OATask/&fileName=<name>
		if (st.area("tasks").has("files"))
			st.area("tasks").getAsJsonObject("files").entrySet().forEach(e -> st.files.put("/affix/OATask/" + e.getKey(),
					e.getValue().getAsString().getBytes(StandardCharsets.UTF_8)));

		// type 1 I execute (not finished), 2 I created, 3 I take part in, 4 finished ones of mine; newest first
		s.op("listMyTask", r -> {
			String me = r.sid(), type = r.str("type"), kw = r.str("keyword"), lastmid = r.str("lastmid");
			List<JsonObject> l = new ArrayList<>();
			for (JsonElement e : st.list("tasks", "tasks")) {
				JsonObject t = e.getAsJsonObject();
				boolean exec = str(t, "executor").equals(me), done = str(t, "status").equals("2");
				boolean mine = "1".equals(type) ? exec && !done : "2".equals(type) ? str(t, "creator").equals(me)
						: "3".equals(type) ? part(t).contains(me)
						: "4".equals(type) && done && (exec || str(t, "creator").equals(me) || part(t).contains(me));
				if (mine && str(t, "title").contains(kw))
					l.add(t);
			}
			l.sort(Comparator.comparing((JsonObject t) -> Long.parseLong(str(t, "id"))).reversed());
			int from = 0;
			for (int i = 0; i < l.size() && !lastmid.isEmpty(); i++)
				if (str(l.get(i), "id").equals(lastmid))
					from = i + 1;
			int to = "1".equals(type) ? l.size() : Math.min(from + PAGE, l.size());
			JsonArray list = new JsonArray();
			for (JsonObject t : l.subList(Math.min(from, to), to))
				list.add(obj("id", str(t, "id"), "title", str(t, "title"), "executor", str(t, "executor"), "executorName",
						st.name(str(t, "executor")), "deadline", str(t, "endTime"), "status", str(t, "status")));
			return obj("list", list).toString();
		});

		s.op("getMyTask", r -> {
			JsonObject t = find(st.list("tasks", "tasks"), "id", r.str("taskId"));
			return t == null ? fail("任务不存在") : bean(st, t, r.sid()).toString();
		});

		// id "" creates a task (status 1, begun today unless a start is given), else updates it
		s.op("addUpdateTask", r -> {
			String title = r.str("title"), exec = r.str("executor"), begin = r.str("beginTime"), end = r.str("deadline");
			if (title.isEmpty())
				return fail("任务标题不能为空");
			if (st.employee(exec) == null)
				return fail("执行人不存在");
			if (!end.matches("\\d{4}-\\d{2}-\\d{2}"))
				return fail("截止日期格式不对");
			if (begin.isEmpty())
				begin = today();
			if (end.compareTo(begin) < 0)
				return fail("截止日期不得早于开始日期");
			JsonObject t = find(st.list("tasks", "tasks"), "id", r.str("id"));
			if (t == null) {
				if (!r.str("id").isEmpty())
					return fail("任务不存在");
				t = obj("id", st.newId(), "creator", r.sid(), "surveyor", r.sid(), "participant", "", "status", "1",
						"affix", "", "taskId", "", "itemId", "");
				st.list("tasks", "tasks").add(t);
				if (!exec.equals(r.sid()))
					st.addTip(exec, r.sid(), "OATask", str(t, "id"), st.name(r.sid()) + "给你分配了任务：" + title);
			}
			t.addProperty("title", title);
			t.addProperty("remark", r.str("remark"));
			t.addProperty("executor", exec);
			t.addProperty("beginTime", begin);
			t.addProperty("endTime", end);
			t.addProperty("lastUpdateTime", now());
			return ok();
		});

		// roots newest first, each followed by its replies (newest first), as the app itself inserts them
		s.op("listMyTaskLog", r -> {
			List<JsonElement> l = new ArrayList<>();
			st.list("tasks", "logs").forEach(l::add);
			l.sort(Comparator.comparing((JsonElement g) -> Long.parseLong(str(g.getAsJsonObject(), "id"))).reversed());
			JsonArray newest = new JsonArray();
			l.forEach(newest::add);
			return obj("list", Office.thread(newest, "taskId", r.str("taskId"))).toString();
		});

		s.op("addTaskLog", r -> {
			JsonObject t = find(st.list("tasks", "tasks"), "id", r.str("taskId"));
			if (t == null)
				return fail("任务不存在");
			JsonObject g = Office.comment(st, r, "taskId", st.list("tasks", "logs"));
			if (g == null)
				return fail("评论内容不能为空");
			t.addProperty("lastUpdateTime", now());
			Set<String> to = new LinkedHashSet<>(part(t));
			to.add(str(t, "executor"));
			to.add(str(t, "creator"));
			to.remove(r.sid());
			for (String u : to)
				st.addTip(u, r.sid(), "OATaskLog", str(t, "id"), st.name(r.sid()) + "评论了任务：" + str(t, "title"));
			return obj("code", 0, "id", str(g, "id")).toString();
		});

		s.op("listMyTaskSonTask", r -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : st.list("tasks", "tasks"))
				if (str(e.getAsJsonObject(), "taskId").equals(r.str("taskId")) && !r.str("taskId").isEmpty())
					list.add(bean(st, e.getAsJsonObject(), r.sid()));
			return obj("list", list).toString();
		});
	}

	/** Participant ids of a task. */
	static List<String> part(JsonObject t) {
		return Arrays.asList(str(t, "participant").split(","));
	}

	/** A task as the app's ItemsBean: its keys, the counts computed from the state, isMyItems for the caller. */
	static JsonObject bean(State st, JsonObject t, String me) {
		JsonObject b = t.deepCopy();
		b.remove("creator");
		int logs = 0, sons = 0;
		for (JsonElement e : st.list("tasks", "logs"))
			if (str(e.getAsJsonObject(), "taskId").equals(str(t, "id")))
				logs++;
		for (JsonElement e : st.list("tasks", "tasks"))
			if (str(e.getAsJsonObject(), "taskId").equals(str(t, "id")))
				sons++;
		b.addProperty("logCount", String.valueOf(logs));
		b.addProperty("taskCount", String.valueOf(sons));
		b.addProperty("isMyItems", str(t, "executor").equals(me));
		return b;
	}
}
