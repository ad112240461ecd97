package com.evroto.xiaohei.stub;

import static com.evroto.xiaohei.stub.State.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

/** Login, session, employee sync, SMS codes, register and forgotten password (gaps/A-core.md §7). */
public class Accounts {
	/** How long an SMS code is valid. */
	static final long CODE_MS = 5 * 60 * 1000;
	/** Splash image: a small solid-blue PNG. */
	static final byte[] START_IMAGE = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mPQbLiBFTEMLQkAcDNgQTvLDpUAAAAASUVORK5CYII=");
	static final Random RANDOM = new Random();

	public static void register(StubServer s) {
		State st = s.state;
		JsonObject acc = st.area("accounts");

		s.op("auth", r -> {
			JsonObject u = find(st.users(), "username", r.str("username"));
			if (u == null || !str(u, "password").equalsIgnoreCase(r.str("password")))
				return fail("用户名或密码错误");
			u.addProperty("device", r.str("dt"));
			return obj("userid", str(u, "userid"), "tenantId", str(u, "tenantId")).toString();
		});
		s.op("logout", r -> ok());
		s.op("verify", r -> obj("code", 0, "desc", "验证成功").toString());
		s.op("returnToken", r -> {
			JsonObject u = find(st.users(), "userid", r.sid());
			if (u == null)
				return fail("未登录");
			u.addProperty("token", r.str("token"));
			return ok();
		});
		// heartbeat: a request without op
		s.op("", r -> ok());
		s.op("androidVersion", r -> obj("code", 0, "desc", str(acc, "version")).toString());

		// employees of the caller's tenant changed after lastUpdateTime
		s.op("chatUser", r -> {
			JsonObject me = r.user();
			if (me == null)
				return fail("未登录");
			String since = r.str("lastUpdateTime");
			JsonArray list = new JsonArray();
			for (JsonElement e : st.employees()) {
				JsonObject o = e.getAsJsonObject();
				if (str(o, "tenantId").equals(str(me, "tenantId")) && str(o, "lastUpdateTime").compareTo(since) > 0)
					list.add(o);
			}
			return obj("code", 0, "list", list).toString();
		});

		// SMS code for register / forget: /CommonServlet?operation=sms&mobile=&type=
		s.path("/CommonServlet", r -> {
			r.contentType = "text/plain; charset=utf-8";
			String mobile = r.str("mobile"), type = r.str("type");
			if (!"sms".equals(r.str("operation")) || mobile.isEmpty() || type.isEmpty())
				return "failure".getBytes();
			JsonArray codes = st.list("accounts", "smsCodes");
			JsonObject c = code(st, mobile, type);
			if (c != null)
				codes.remove(c);
			codes.add(obj("mobile", mobile, "type", type, "code", String.format("%06d", RANDOM.nextInt(1000000)),
					"expires", System.currentTimeMillis() + CODE_MS));
			return "success".getBytes();
		});

		// /RegisterAction.do?mobile=&code=&company=&userName=&password=<raw>
		s.path("/RegisterAction.do", r -> {
			r.contentType = "text/plain; charset=utf-8";
			String mobile = r.str("mobile"), company = r.str("company"), name = r.str("userName"), pwd = r.str("password");
			if (mobile.isEmpty() || company.isEmpty() || name.isEmpty() || pwd.isEmpty())
				return "failure".getBytes();
			String check = checkCode(st, mobile, "register", r.str("code"));
			if (check != null)
				return check.getBytes();
			if (find(st.users(), "username", mobile) != null || find(st.employees(), "mobile", mobile) != null)
				return "exist".getBytes();
			String tenant = st.newId(), id = st.newId();
			st.list("accounts", "tenants").add(obj("id", tenant, "name", company));
			st.employees().add(obj("id", id, "name", name, "department", company, "title", "", "telephone", "",
					"mobile", mobile, "email", "", "gender", "1", "icon", "false", "sign", "", "statusId", "0",
					"empNumber", id, "lastUpdateTime", now(), "tenantId", tenant));
			st.users().add(obj("username", mobile, "password", md5(pwd), "userid", id, "tenantId", tenant));
			return "success".getBytes();
		});

		// /forgetPassword.do?operation=103&mobile=<mobile or e-mail>&code=&password=<raw>
		s.path("/forgetPassword.do", r -> {
			r.contentType = "text/plain; charset=utf-8";
			String mobile = r.str("mobile"), pwd = r.str("password");
			if (mobile.isEmpty() || pwd.isEmpty())
				return "failure".getBytes();
			JsonObject e = find(st.employees(), "mobile", mobile);
			if (e == null)
				e = find(st.employees(), "email", mobile);
			JsonObject u = e == null ? null : find(st.users(), "userid", str(e, "id"));
			if (u == null)
				return "no".getBytes();
			String check = checkCode(st, mobile, "forget", r.str("code"));
			if (check != null)
				return check.getBytes();
			u.addProperty("password", md5(pwd));
			return "success".getBytes();
		});

		s.path("/startImage.png", r -> {
			r.contentType = "image/png";
			return START_IMAGE;
		});
		// the app download (SettingActivity, after androidVersion names another version)
		s.path("/common/", r -> ("mo.apk " + str(acc, "version")).getBytes());
	}

	static JsonObject code(State st, String mobile, String type) {
		for (JsonElement e : st.list("accounts", "smsCodes")) {
			JsonObject c = e.getAsJsonObject();
			if (str(c, "mobile").equals(mobile) && str(c, "type").equals(type))
				return c;
		}
		return null;
	}

	/** null when the code is right and fresh (it is then used up), else "error" or "expire". */
	static String checkCode(State st, String mobile, String type, String code) {
		JsonObject c = code(st, mobile, type);
		if (c == null || !str(c, "code").equals(code))
			return "error";
		if (c.get("expires").getAsLong() < System.currentTimeMillis())
			return "expire";
		st.list("accounts", "smsCodes").remove(c);
		return null;
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}
}
