package com.evroto.xiaohei.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The stub server's memory: one JSON object per area, seeded from stubs/server/seed/<area>.json
 * (relative to the working directory), changed in place by the area classes.
 */
public class State {
	public static final Gson GSON = new Gson();
	static final File SEED = new File("stubs/server/seed");

	private final Map<String, JsonObject> areas = new HashMap<>();
	/** Stored files by path, e.g. "/message/12/a.jpg", "/affix/OATask/a.doc" (served by /ReadFile and plain GET). */
	public final Map<String, byte[]> files = new HashMap<>();
	/** Unread chat messages of a user (for op online); the Chat area sets it. */
	public Function<String, Integer> unreadMessages = uid -> 0;
	private long lastId;

	State() {
		File[] fs = SEED.listFiles((d, n) -> n.endsWith(".json"));
		if (fs == null)
			System.err.println("stub server: no seed directory " + SEED.getAbsolutePath());
		else
			for (File f : fs)
				area(f.getName().replace(".json", ""));
	}

	/** The state of an area (its seed file's object, or a new empty one). */
	public synchronized JsonObject area(String name) {
		JsonObject a = areas.get(name);
		if (a == null) {
			File f = new File(SEED, name + ".json");
			try {
				a = f.exists() ? JsonParser.parseString(Files.readString(f.toPath(), StandardCharsets.UTF_8))
						.getAsJsonObject() : new JsonObject();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			scanIds(a, null);
			areas.put(name, a);
		}
		return a;
	}

	/** The array under key in an area, created when absent. */
	public JsonArray list(String area, String key) {
		JsonObject a = area(area);
		if (!a.has(key))
			a.add(key, new JsonArray());
		return a.getAsJsonArray(key);
	}

	/** A new id, numeric, unique across every kind (users, groups, tips, ...) and above every seeded id. */
	public synchronized String newId() {
		return String.valueOf(++lastId);
	}

	private void scanIds(JsonElement e, String key) {
		if (e.isJsonObject())
			e.getAsJsonObject().entrySet().forEach(en -> scanIds(en.getValue(), en.getKey()));
		else if (e.isJsonArray())
			e.getAsJsonArray().forEach(x -> scanIds(x, key));
		else if (e.isJsonPrimitive() && key != null && key.toLowerCase().endsWith("id"))
			try {
				lastId = Math.max(lastId, Long.parseLong(e.getAsString()));
			} catch (NumberFormatException ignored) {
			}
	}

	// ---- users and employees (accounts.json) ----

	/** Employee directory (EmployeesBean keys plus tenantId). */
	public JsonArray employees() {
		return list("accounts", "employees");
	}

	public JsonObject employee(String id) {
		return find(employees(), "id", id);
	}

	/** Display name of a user id ("" when unknown). */
	public String name(String id) {
		JsonObject e = employee(id);
		return e == null ? "" : str(e, "name");
	}

	/** Login records: username, password (MD5 hex), userid, tenantId, token. */
	public JsonArray users() {
		return list("accounts", "users");
	}

	// ---- tips (tips.json) ----

	/**
	 * Adds an unread tip for user owner: sender is shown as the row's user, type is the row type the
	 * app routes on (mail, OATask, meeting, ...), refid the id of the thing it opens.
	 */
	public JsonObject addTip(String owner, String sender, String type, String refid, String content) {
		JsonObject t = obj("id", newId(), "toUser", owner, "userId", sender, "type", type, "refid", refid,
				"flag", 0, "createTime", now(), "content", content, "category", category(type));
		list("tips", "tips").add(t);
		return t;
	}

	/** The list category (listTips/dynamicCount) of a tip type. */
	public static String category(String type) {
		if (type.startsWith("OATask"))
			return "task";
		if (type.startsWith("OAWorkLog"))
			return "log";
		if (type.startsWith("client") || type.startsWith("CRM"))
			return "client";
		if (type.equals("OAKnowlog"))
			return "knowledge";
		if (type.equals("notApprove"))
			return "approval";
		return type;
	}

	// ---- helpers ----

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** A value as text, "" when absent or null. */
	public static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** The first object in a whose key has this text value, or null. */
	public static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a)
			if (str(e.getAsJsonObject(), key).equals(value))
				return e.getAsJsonObject();
		return null;
	}

	/** obj("code", 0, "list", array) — values are JsonElements or anything Gson turns into one. */
	public static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		return o;
	}

	/** {"code":0} */
	public static String ok() {
		return "{\"code\":0}";
	}

	/** {"code":-1,"desc":desc} */
	public static String fail(String desc) {
		return obj("code", -1, "desc", desc).toString();
	}
}
