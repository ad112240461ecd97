package com.evroto.xiaohei.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend (DESIGN.md "The backend"): POST /moffice dispatched on the form
 * field op (no op = heartbeat), other paths by prefix. State lives in memory ({@link State}),
 * seeded from stubs/server/seed/<area>.json; each area class registers its ops and paths.
 */
public class StubServer {

	/** An op handler: returns the reply body (JSON text). */
	public interface Op {
		String handle(Req req) throws Exception;
	}

	/** A path handler: returns the reply bytes, or null for 404. */
	public interface Path {
		byte[] handle(Req req) throws Exception;
	}

	/** One request: query string and urlencoded form fields together (query first), repeated fields kept. */
	public class Req {
		public final HttpExchange ex;
		public final String path;
		public final byte[] body;
		public final Map<String, List<String>> form = new LinkedHashMap<>();
		/** Content type of a path reply. */
		public String contentType = "application/octet-stream";

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			path = ex.getRequestURI().getPath();
			body = ex.getRequestBody().readAllBytes();
			parse(ex.getRequestURI().getRawQuery());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct == null || ct.contains("urlencoded"))
				parse(new String(body, StandardCharsets.ISO_8859_1));
		}

		private void parse(String q) {
			if (q == null || q.isEmpty())
				return;
			// raw UTF-8 bytes (names the app puts in the URL unencoded) arrive as ISO-8859-1 chars
			q = new String(q.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				String k = dec(i < 0 ? kv : kv.substring(0, i)), v = i < 0 ? "" : dec(kv.substring(i + 1));
				form.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
			}
		}

		private String dec(String s) {
			try {
				return URLDecoder.decode(s, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				return s;
			}
		}

		/** First value of a field, or null. */
		public String get(String name) {
			List<String> l = form.get(name);
			return l == null ? null : l.get(0);
		}

		/** First value trimmed, "" when absent. */
		public String str(String name) {
			String v = get(name);
			return v == null ? "" : v.trim();
		}

		/** Every value of a repeated field. */
		public List<String> all(String name) {
			List<String> l = form.get(name);
			return l == null ? Collections.emptyList() : l;
		}

		public String sid() {
			return str("sid");
		}

		/** The caller's employee record (by sid), or null. */
		public com.google.gson.JsonObject user() {
			return state.employee(sid());
		}
	}

	private static StubServer running;

	public final State state = new State();
	private final Map<String, Op> ops = new HashMap<>();
	private final Map<String, Path> paths = new HashMap<>();
	private HttpServer http;

	public void op(String name, Op h) {
		ops.put(name, h);
	}

	/** Handles every request whose path starts with prefix (the longest prefix wins; "/moffice" is the op dispatcher). */
	public void path(String prefix, Path h) {
		paths.put(prefix, h);
	}

	StubServer() {
		path("/moffice", null);
		// stored files: /ReadFile?path=<dir>&fileName=<name>, or their plain paths
		path("/ReadFile", r -> {
			String dir = r.str("path");
			return state.files.get(dir + (dir.endsWith("/") ? "" : "/") + r.str("fileName"));
		});
		for (String p : new String[] { "/message/", "/affix/", "/moffice/mailAtt/" })
			path(p, r -> state.files.get(r.path));
		// for tests: GET an area's state; POST a JSON object to replace some of its top-level keys
		path("/_state/", r -> {
			com.google.gson.JsonObject a = state.area(r.path.substring(8));
			if (r.body.length > 0)
				com.google.gson.JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8))
						.getAsJsonObject().entrySet().forEach(e -> a.add(e.getKey(), e.getValue()));
			r.contentType = "application/json; charset=utf-8";
			return a.toString().getBytes(StandardCharsets.UTF_8);
		});
		Accounts.register(this);
		Tips.register(this);
		Chat.register(this);
		Mail.register(this);
		Tasks.register(this);
		Office.register(this);
		Workflow.register(this);
		Crm.register(this);
		CrmPages.register(this);
		Orders.register(this);
	}

	/**
	 * Starts the server on port 80 of the address service.example resolves to; returns the one this
	 * class already started, or null when another server holds that address (talk to it over HTTP).
	 */
	public static synchronized StubServer start() throws IOException {
		if (running != null)
			return running;
		StubServer s = new StubServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), 80), 50);
		} catch (BindException e) {
			return null;
		}
		s.http.createContext("/", s::serve);
		s.http.start();
		return running = s;
	}

	public synchronized void stop() {
		http.stop(0);
		running = null;
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			Req r = new Req(ex);
			String best = null;
			for (String p : paths.keySet())
				if (r.path.startsWith(p) && (best == null || p.length() > best.length()))
					best = p;
			if ("/moffice".equals(best)) {
				String name = r.get("op") == null ? "" : r.get("op");
				Op h = ops.get(name);
				String s;
				synchronized (state) {
					s = h == null ? "{\"code\":-1,\"desc\":\"unknown op " + name + "\"}" : h.handle(r);
				}
				out = s.getBytes(StandardCharsets.UTF_8);
			} else {
				synchronized (state) {
					out = best == null ? null : paths.get(best).handle(r);
				}
				type = r.contentType;
				if (out == null) {
					status = 404;
					out = "not found".getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Runs the server until killed (java ... com.evroto.xiaohei.stub.StubServer, from the project directory). */
	public static void main(String[] args) throws IOException {
		StubServer s = start();
		if (s == null) {
			System.err.println("service.example:80 is already bound");
			System.exit(1);
		}
		System.out.println("stub server on " + InetAddress.getByName("service.example").getHostAddress() + ":80");
	}
}
