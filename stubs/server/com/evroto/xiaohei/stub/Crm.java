package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * CRM: client modules, clients and contacts, follow-ups, sign-ins (gaps/F-crm.md §7).
 * A client: clientId, clientName, moduleId, status, address, url, remark, ownerId, participants[],
 * shared[], lastContractTime, lastUpdateTime, point ("lng,lat"); a contact: id, clientId, userName,
 * mobile, telephone, lastUpdateTime; a follow-up: id, clientId, content, location, followPhase,
 * visitDate, images[] (paths served under /affix/), createBy, createTime.
 */
public class Crm {
	/** How far nearCustomer looks, in metres. */
	static final double NEAR = 5000;

	public static void register(StubServer s) {
		State st = s.state;

		s.op("clientModule", r -> obj("code", "0", "moduleList", st.list("crm", "modules")).toString());

		// one row per contact of each client the caller may see
		s.op("clientDet", r -> {
			JsonArray rows = new JsonArray();
			for (JsonElement e : st.list("crm", "contacts")) {
				JsonObject p = e.getAsJsonObject(), c = find(st.list("crm", "clients"), "clientId", str(p, "clientId"));
				if (c != null && visible(c, r.sid()))
					rows.add(obj("id", str(p, "id"), "userName", str(p, "userName"), "clientId", str(c, "clientId"),
							"clientName", str(c, "clientName"), "mobile", str(p, "mobile"), "telephone", str(p, "telephone"),
							"lastUpdateTime", str(p, "lastUpdateTime"), "lastContractTime", str(c, "lastContractTime"),
							"moduleId", str(c, "moduleId"), "status", str(c, "status")));
			}
			return obj("code", "0", "telList", rows).toString();
		});

		// a client and its one contact; ModuleId "" puts it in the first module
		s.op("addClient", r -> {
			JsonObject f = JsonParser.parseString(r.str("json")).getAsJsonObject();
			if (str(f, "ClientName").isEmpty() || str(f, "UserName").isEmpty() || str(f, "Telephone").isEmpty())
				return fail("客户名称、联系人和电话不能为空");
			String module = r.str("ModuleId").isEmpty()
					? str(st.list("crm", "modules").get(0).getAsJsonObject(), "id") : r.str("ModuleId");
			String id = st.newId();
			st.list("crm", "clients").add(obj("clientId", id, "clientName", str(f, "ClientName"), "moduleId", module,
					"status", "目标客户", "address", str(f, "Address"), "url", str(f, "URL"), "remark", str(f, "ClientRemark"),
					"ownerId", r.sid(), "participants", new JsonArray(), "shared", new JsonArray(),
					"lastContractTime", now(), "lastUpdateTime", now(), "point", ""));
			st.list("crm", "contacts").add(obj("id", st.newId(), "clientId", id, "userName", str(f, "UserName"),
					"mobile", str(f, "Telephone"), "telephone", str(f, "Telephone"), "lastUpdateTime", now()));
			return ok();
		});

		// a dictionary as a bare array [{name, value}]
		s.op("getSelectValue", r -> {
			JsonObject d = st.area("crm").getAsJsonObject("selectValues");
			return d != null && d.has(r.str("selectName")) ? d.get(r.str("selectName")).toString() : "[]";
		});

		s.op("addSaleBill", r -> {
			JsonObject f = JsonParser.parseString(r.str("json")).getAsJsonObject();
			if (str(f, "clientId").isEmpty() || str(f, "content").isEmpty())
				return fail("客户和跟进内容不能为空");
			String id = st.newId();
			JsonArray images = new JsonArray();
			if (f.has("locImage"))
				for (JsonElement img : f.getAsJsonArray("locImage")) {
					String path = "/affix/CRMFollow/" + id + "_" + images.size() + ".png";
					st.files.put(path, Base64.getMimeDecoder().decode(img.getAsString()));
					images.add(path);
				}
			st.list("crm", "followUps").add(obj("id", id, "clientId", str(f, "clientId"), "content", str(f, "content"),
					"location", str(f, "location"), "followPhase", str(f, "followPhase"), "visitDate", str(f, "visitDate"),
					"images", images, "createBy", r.sid(), "createTime", now()));
			JsonObject c = find(st.list("crm", "clients"), "clientId", str(f, "clientId"));
			if (c != null)
				c.addProperty("lastContractTime", now());
			return ok();
		});

		// point is "lat,lng" here; each client's point (and the reply's) is "lng,lat"
		s.op("nearCustomer", r -> {
			String[] at = r.str("point").split(",");
			if (at.length != 2)
				return obj("code", -1, "desc", "位置不正确", "list", new JsonArray()).toString();
			double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
			List<Object[]> near = new ArrayList<>();
			for (JsonElement e : st.list("crm", "clients")) {
				JsonObject c = e.getAsJsonObject();
				String[] p = str(c, "point").split(",");
				if (p.length != 2 || !visible(c, r.sid()))
					continue;
				double m = metres(lat, lng, Double.parseDouble(p[1]), Double.parseDouble(p[0]));
				if (m <= NEAR)
					near.add(new Object[] { m, obj("point", str(c, "point"), "clientId", str(c, "clientId"),
							"clientName", str(c, "clientName")) });
			}
			near.sort(Comparator.comparing(o -> (Double) o[0]));
			JsonArray list = new JsonArray();
			near.forEach(o -> list.add((JsonObject) o[1]));
			return obj("code", 0, "list", list).toString();
		});

		// point is "lng,lat"
		s.op("SignIn", r -> {
			if (r.str("address").isEmpty() || r.str("point").isEmpty())
				return fail("没有签到位置");
			st.list("crm", "signIns").add(obj("id", st.newId(), "address", r.str("address"), "point", r.str("point"),
					"time", r.str("time").isEmpty() ? now() : r.str("time"), "createBy", r.sid()));
			return ok();
		});

		// the caller's sign-ins of the 7 days ending at date, grouped by day, newest first
		s.op("listSignIn", r -> {
			LocalDate to = LocalDate.parse(r.str("date").isEmpty() ? today() : r.str("date").substring(0, 10));
			String from = to.minusDays(6).toString(), last = to.toString();
			TreeMap<String, List<JsonObject>> days = new TreeMap<>(Comparator.reverseOrder());
			for (JsonElement e : st.list("crm", "signIns")) {
				JsonObject i = e.getAsJsonObject();
				String day = str(i, "time").substring(0, 10);
				if (str(i, "createBy").equals(r.sid()) && day.compareTo(from) >= 0 && day.compareTo(last) <= 0)
					days.computeIfAbsent(day, k -> new ArrayList<>()).add(i);
			}
			JsonArray list = new JsonArray();
			days.forEach((day, items) -> {
				JsonArray info = new JsonArray();
				items.stream().sorted(Comparator.comparing((JsonObject i) -> str(i, "time")).reversed())
						.forEach(i -> info.add(obj("address", str(i, "address"), "time", str(i, "time"),
								"point", str(i, "point"), "createBy", str(i, "createBy"))));
				list.add(obj("date", day, "listInfo", info));
			});
			return obj("code", 0, "list", list).toString();
		});
	}

	/** Whether user uid owns, takes part in or is shared the client. */
	static boolean visible(JsonObject c, String uid) {
		return str(c, "ownerId").equals(uid) || has(c, "participants", uid) || has(c, "shared", uid);
	}

	static boolean has(JsonObject o, String key, String value) {
		if (o.has(key))
			for (JsonElement e : o.getAsJsonArray(key))
				if (e.getAsString().equals(value))
					return true;
		return false;
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
