package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * The CRM web pages (html/client-*, chance-*, leads-*; gaps/F-crm.md J4, J5, J8, J9): clients of a
 * module by type, a client with its contacts and follow-ups, and chances and leads (seed/crmweb.json).
 * A chance: id, chanceName, clientId, ownerId, stage, amount, expectDate, remark, createBy, createTime,
 * updateTime; a lead: id, name, company, phone, source, ownerId, remark, createBy, createTime,
 * updateTime. Follow-ups are Crm's (addSaleBill); a chance's or lead's are those under its id.
 */
public class CrmPages {

	public static void register(StubServer s) {
		State st = s.state;
		// the pages' option lists are served by Crm's getSelectValue
		JsonObject dicts = st.area("crm").getAsJsonObject("selectValues");
		for (Map.Entry<String, JsonElement> e : st.area("crmweb").getAsJsonObject("selectValues").entrySet())
			dicts.add(e.getKey(), e.getValue());

		// type 1 mine, 2 taking part, 4 shared with me, 8 all I may see, 6 public pool (no owner)
		s.op("clientList", r -> {
			JsonArray list = new JsonArray();
			String uid = r.sid(), type = r.str("type");
			for (JsonElement e : st.list("crm", "clients")) {
				JsonObject c = e.getAsJsonObject();
				boolean in = type.equals("1") ? str(c, "ownerId").equals(uid) : type.equals("2") ? Crm.has(c, "participants", uid)
						: type.equals("4") ? Crm.has(c, "shared", uid) : type.equals("6") ? str(c, "ownerId").isEmpty()
						: Crm.visible(c, uid);
				if (!in || !str(c, "moduleId").equals(r.str("moduleId")))
					continue;
				JsonObject p = contact(st, str(c, "clientId"));
				list.add(obj("clientId", str(c, "clientId"), "clientName", str(c, "clientName"), "status", str(c, "status"),
						"userName", p == null ? "" : str(p, "userName"),
						"mobile", p == null ? "" : str(p, "mobile").isEmpty() ? str(p, "telephone") : str(p, "mobile"),
						"lastContractTime", str(c, "lastContractTime")));
			}
			return obj("code", 0, "list", sorted(list, "lastContractTime")).toString();
		});

		s.op("clientInfo", r -> {
			JsonObject c = find(st.list("crm", "clients"), "clientId", r.str("clientId"));
			if (c == null)
				return fail("客户不存在");
			JsonArray contacts = new JsonArray();
			for (JsonElement e : st.list("crm", "contacts"))
				if (str(e.getAsJsonObject(), "clientId").equals(r.str("clientId")))
					contacts.add(e);
			JsonObject o = c.deepCopy();
			o.addProperty("ownerName", st.name(str(c, "ownerId")));
			return obj("code", 0, "client", o, "contacts", contacts, "followUps", followUps(st, r.str("clientId"))).toString();
		});

		// type 1 mine, 2 created by me, 4 all
		s.op("chanceList", r -> list(st, "chances", r.sid(), r.str("type")));
		s.op("chanceInfo", r -> info(st, "chances", r.str("chanceId")));
		s.op("saveChance", r -> {
			JsonObject f = JsonParser.parseString(r.str("json")).getAsJsonObject();
			if (str(f, "chanceName").isEmpty() || find(st.list("crm", "clients"), "clientId", str(f, "clientId")) == null)
				return fail("机会名称和客户不能为空");
			return save(st, "chances", f, r.sid());
		});

		s.op("leadsList", r -> list(st, "leads", r.sid(), r.str("type")));
		s.op("leadsInfo", r -> info(st, "leads", r.str("leadsId")));
		s.op("saveLeads", r -> {
			JsonObject f = JsonParser.parseString(r.str("json")).getAsJsonObject();
			if (str(f, "name").isEmpty() || str(f, "phone").isEmpty())
				return fail("姓名和电话不能为空");
			return save(st, "leads", f, r.sid());
		});
	}

	/** A client's contact with the highest id. */
	static JsonObject contact(State st, String clientId) {
		JsonObject best = null;
		for (JsonElement e : st.list("crm", "contacts")) {
			JsonObject p = e.getAsJsonObject();
			if (str(p, "clientId").equals(clientId) && (best == null || Long.parseLong(str(p, "id")) > Long.parseLong(str(best, "id"))))
				best = p;
		}
		return best;
	}

	/** Follow-ups under an id, newest first, with the method's name and the pictures' paths. */
	static JsonArray followUps(State st, String id) {
		JsonArray out = new JsonArray(), phases = st.area("crm").getAsJsonObject("selectValues").getAsJsonArray("FollowPhase");
		for (JsonElement e : st.list("crm", "followUps"))
			if (str(e.getAsJsonObject(), "clientId").equals(id)) {
				JsonObject f = e.getAsJsonObject().deepCopy(), ph = find(phases, "value", str(f, "followPhase"));
				f.addProperty("followPhaseName", ph == null ? "" : str(ph, "name"));
				f.addProperty("createName", st.name(str(f, "createBy")));
				out.add(f);
			}
		return sorted(out, "createTime");
	}

	static JsonArray sorted(JsonArray a, String key) {
		JsonArray out = new JsonArray();
		a.asList().stream().sorted((x, y) -> str(y.getAsJsonObject(), key).compareTo(str(x.getAsJsonObject(), key)))
				.forEach(out::add);
		return out;
	}

	/** Chances or leads: type 1 owned by uid, 2 created by uid, 4 all; latest change first. */
	static String list(State st, String kind, String uid, String type) {
		JsonArray list = new JsonArray();
		for (JsonElement e : st.list("crmweb", kind)) {
			JsonObject o = e.getAsJsonObject();
			if (type.equals("4") || str(o, type.equals("2") ? "createBy" : "ownerId").equals(uid))
				list.add(named(st, o));
		}
		return obj("code", 0, "list", sorted(list, "updateTime")).toString();
	}

	static String info(State st, String kind, String id) {
		JsonObject o = find(st.list("crmweb", kind), "id", id);
		if (o == null)
			return fail("记录不存在");
		return obj("code", 0, "info", named(st, o), "followUps", followUps(st, id)).toString();
	}

	/** A copy with the owner's, creator's and client's names. */
	static JsonObject named(State st, JsonObject o) {
		JsonObject n = o.deepCopy(), c = find(st.list("crm", "clients"), "clientId", str(o, "clientId"));
		n.addProperty("ownerName", st.name(str(o, "ownerId")));
		n.addProperty("createName", st.name(str(o, "createBy")));
		n.addProperty("clientName", c == null ? "" : str(c, "clientName"));
		for (String[] d : new String[][] { { "stage", "SaleStage" }, { "source", "LeadsSource" } })
			if (o.has(d[0])) {
				JsonObject v = find(st.area("crm").getAsJsonObject("selectValues").getAsJsonArray(d[1]), "value", str(o, d[0]));
				n.addProperty(d[0] + "Name", v == null ? "" : str(v, "name"));
			}
		return n;
	}

	/** Adds f (no id; the caller owns it unless an owner is given) or updates the one with its id. */
	static String save(State st, String kind, JsonObject f, String uid) {
		JsonObject o = find(st.list("crmweb", kind), "id", str(f, "id"));
		if (o == null) {
			if (!str(f, "id").isEmpty())
				return fail("记录不存在");
			o = obj("id", st.newId(), "ownerId", uid, "createBy", uid, "createTime", now());
			st.list("crmweb", kind).add(o);
		}
		for (Map.Entry<String, JsonElement> e : f.entrySet())
			if (!e.getKey().equals("id") && !(e.getKey().equals("ownerId") && str(f, "ownerId").isEmpty()))
				o.add(e.getKey(), e.getValue());
		o.addProperty("updateTime", now());
		return obj("code", 0, "id", str(o, "id")).toString();
	}
}
