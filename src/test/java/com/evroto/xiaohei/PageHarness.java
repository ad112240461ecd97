/*
 * Loads an asset page inside an iframe of a generated harness page and swaps the named bridge
 * object for a Proxy that records every method call. It then runs the given JavaScript steps one
 * by one in the frame. The recorded calls and the frame's text are read back from the DOM that
 * headless Chromium dumps. Each run uses a fresh temp directory and browser profile, so runs share
 * no browser state.
 */
package com.evroto.xiaohei;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the app's asset pages (src/main/assets/html) in headless Chromium, standing in for the
 * WebView: a harness page loads it in a frame, puts a recorder where the Java bridge object would be,
 * runs each step (the calls the Java side injects, or what a user does) and then prints the bridge calls
 * and the page's visible text. The page's own requests go to the stub server.
 */
public final class PageHarness {

	/** What a run left: the bridge calls (name first, then the arguments) and the page's text. */
	public static final class Result {
		public List<List<String>> calls = new ArrayList<>();
		public String text = "";

		/**
		 * Returns the first recorded call with that name, or null if there is none; later calls of
		 * the same name are never seen.
		 */
		public List<String> call(String name) {
			for (List<String> c : calls) {
				if (c.get(0).equals(name)) return c;
			}
			return null;
		}
	}

	private PageHarness() {}

	/** Loads html/{page}, names the recorder {bridge}, runs each step (JavaScript in the page) in turn. */
	public static Result run(String page, String bridge, String... steps) throws Exception {
		File dir = Files.createTempDirectory("page").toFile();
		String src = new File("src/main/assets/html/" + page).toURI().toString();
		StringBuilder js = new StringBuilder();
		// Each step becomes a JSON string literal, so quotes and newlines inside it survive in the
		// script.
		for (String s : steps) js.append(new Gson().toJson(s)).append(',');
		// The Proxy answers any property name with a function, so every bridge method the page
		// calls is logged with its arguments as strings. A step that throws is logged as an
		// 'exception' call, and steps run 1500 ms apart so the page's async work can finish.
		String harness = "<html><body><iframe id='f' src='" + src + "'></iframe><pre id='out'></pre><script>\n"
				+ "var calls=[], steps=[" + js + "], f=document.getElementById('f');\n"
				+ "f.onload=function(){var w=f.contentWindow;\n"
				+ " w." + bridge + "=new Proxy({},{get:function(t,n){return function(){"
				+ "calls.push([n].concat([].slice.call(arguments).map(String)));};}});\n"
				+ " var i=0; (function next(){ if(i==steps.length){document.getElementById('out').textContent="
				+ "JSON.stringify({calls:calls,text:w.document.body.innerText});return;}\n"
				+ "  try{w.eval(steps[i++]);}catch(e){calls.push(['exception',String(e)]);} setTimeout(next,1500);})();};\n"
				+ "</script></body></html>";
		File h = new File(dir, "harness.html");
		Files.write(h.toPath(), harness.getBytes(StandardCharsets.UTF_8));
		// The name is resolved by the JVM and passed to Chromium's resolver rules, so the page
		// reaches the same server the tests use.
		String host = InetAddress.getByName("service.example").getHostAddress();
		// Virtual time is 3000 ms for each step plus one more, twice the 1500 ms gap, so the
		// harness can write its output before Chromium dumps the DOM.
		Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
				"--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=" + new File(dir, "profile"), "--allow-file-access-from-files", "--disable-web-security",
				"--host-resolver-rules=MAP service.example " + host + ", MAP os.service.example " + host,
				"--virtual-time-budget=" + (steps.length + 1) * 3000, "--dump-dom", h.toURI().toString())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String dom = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		int a = dom.indexOf("<pre id=\"out\">"), b = dom.indexOf("</pre>", a);
		if (a < 0 || b < 0) throw new AssertionError("page gave no output: " + dom);
		// 14 is the length of the opening pre tag. The dump escapes the text, so the four entities
		// are undone, with &amp; last so that an escaped entity is not decoded twice.
		String json = dom.substring(a + 14, b).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
		// An empty pre means the final step never ran, for example because virtual time ran out
		// first.
		if (json.isEmpty()) throw new AssertionError("page did not finish: " + dom);
		return new Gson().fromJson(json, new TypeToken<Result>() {}.getType());
	}
}
