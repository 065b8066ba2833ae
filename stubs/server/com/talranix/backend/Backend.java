// Stand-in for the app's unavailable backend: the HTTP server, the routing and the XML envelope.
package com.talranix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** The backend on 127.0.0.1 at the port of the string resource ip. Tests start it in process. */
public final class Backend {
	private static Backend running;
	private static Store store = new Store();

	public final int port;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});

	private Backend(int port) throws IOException {
		this.port = port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts the server once and returns the running instance; the state is kept. */
	public static synchronized Backend start() {
		if (running == null) {
			try {
				running = new Backend(port());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	/** Drops all state and starts again from the seed data. */
	public static synchronized Store reset() {
		store = new Store();
		return store;
	}

	public static synchronized Store store() {
		return store;
	}

	public String url() {
		return "http://127.0.0.1:" + port + "/";
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println("Stand-in backend listening at " + start().url());
		Thread.currentThread().join();
	}

	/** The port of R.string.ip in src/main/res/values/strings.xml, else 18080. */
	static int port() {
		try {
			Matcher m = Pattern.compile("<string\\s+name=\"ip\"\\s*>\\s*https?://[^<:/]+:(\\d+)")
				.matcher(Files.readString(Paths.get("src/main/res/values/strings.xml")));
			if (m.find())
				return Integer.parseInt(m.group(1));
		} catch (IOException | RuntimeException e) {
			// no resource file: use the default
		}
		return 18080;
	}

	// ---- requests ----

	/** One uploaded file of a multipart body. */
	record Upload(String name, String filename, byte[] data) {
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// the raw target, because URI reads a leading "//x" as a host
			String target = ex.getRequestURI().toString();
			int q = target.indexOf('?');
			String path = decode(q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/").replaceFirst("^/", "")
				.toLowerCase(Locale.ROOT);
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			Map<String, String> p = new HashMap<>();
			List<Upload> files = new ArrayList<>();
			form(q < 0 ? null : target.substring(q + 1), p);
			if (post) {
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type);
				if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && b.find())
					multipart(body, b.group(1), p, files);
				else
					form(new String(body, UTF_8), p);
			}
			Store s = store();
			Object out;
			synchronized (s) {
				try {
					out = route(s, path, post, p, files);
				} catch (Store.Fail f) {
					out = Xml.result(f.code, f.getMessage());
				} catch (RuntimeException e) {
					e.printStackTrace();
					out = Xml.result("500", "服务器内部错误，请稍后再试");
				}
			}
			if (out instanceof Xml x)
				send(ex, 200, "text/xml; charset=utf-8", x.bytes());
			else if (out instanceof String html)
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
			else if (out instanceof byte[] file)
				send(ex, 200, contentType(path), file);
			else
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Picks the operation for a normalized path. */
	private static Object route(Store s, String path, boolean post, Map<String, String> p, List<Upload> files) {
		switch (path) {
		case "xml/version.xml": return s.version();
		case "xml/arealib/index.xml": return s.areaTree();
		case "amapi/datalistcenter.aspx": return s.list(p);
		case "amapi/simpleplancmd.aspx":
			switch (p.getOrDefault("cmd", "")) {
			case "ChoiceRole": return s.choiceRole(p);
			case "RegistMaster": return s.registMaster(p);
			case "ClearCart": return s.clearCart(p);
			case "UpdRecharge": return s.updRecharge(p);
			case "RechargeStatus": return s.rechargeStatus(p);
			case "RechargeMsg": return s.rechargeMsg(p);
			case "ReadInsmsgStatu": return s.readMessage(p);
			case "CltInfoToSid": return s.live(p);
			default: return Xml.result("400", "未知的操作");
			}
		case "capool/clientlogin.aspx": return s.login(p);
		case "capool/clientregister.aspx": return s.register(p);
		case "capool/updclienter.aspx": return post ? s.updateUser(p) : s.readUser(p);
		case "capool/gettokenbysms.aspx": return s.tokenBySms(p);
		case "capool/isusexits.aspx": return s.userExists(p);
		case "capool/getsmscode.aspx": return s.smsCode(p);
		case "capool/upduaddress.aspx": return s.address(p);
		case "capool/updspcart.aspx": return s.addCart(p);
		case "capool/postcgmessage.aspx": return s.feedback(p);
		case "capool/comhtmlpage.aspx": return Data.PAGES.getOrDefault(p.getOrDefault("pagename", ""), "");
		case "afu2012/postfilests.aspx": return post ? s.upload(p, files) : s.licence();
		default: return s.file(path);
		}
	}

	/** Adds the pairs of a query string or a url-encoded body, each decoded once as UTF-8. */
	private static void form(String q, Map<String, String> p) {
		if (q == null || q.isEmpty())
			return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** Splits a multipart body: text parts go to p, parts with a filename to files. */
	private static void multipart(byte[] body, String boundary, Map<String, String> p, List<Upload> files) {
		Pattern name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\""), filename = Pattern.compile("(?i)filename=\"([^\"]*)\"");
		// ISO-8859-1 maps bytes to chars one to one, so the file bytes survive the split
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h), data = part.substring(h + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			Matcher n = name.matcher(head), f = filename.matcher(head);
			if (!n.find())
				continue;
			if (f.find())
				files.add(new Upload(n.group(1), f.group(1), data.getBytes(ISO_8859_1)));
			else
				p.put(n.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			ex.getResponseBody().write(b);
	}

	private static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "apk": return "application/vnd.android.package-archive";
		default: return "application/octet-stream";
		}
	}

	// ---- replies ----

	/** The reply envelope: records under root, String attributes, "text" as CDATA. */
	static final class Xml {
		private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");

		static Xml result(String code, String msg, String... kv) {
			Map<String, String> r = Store.rec("code", code, "msg", msg);
			r.putAll(Store.rec(kv));
			return new Xml().add("result", r);
		}

		static Xml ok(String msg) {
			return result("200", msg);
		}

		/** Appends one record; the key "text" becomes the element's content. */
		Xml add(String tag, Map<String, String> rec) {
			b.append('<').append(tag);
			String text = null;
			for (Map.Entry<String, String> e : rec.entrySet()) {
				if (e.getKey().equals("text"))
					text = e.getValue();
				else
					b.append(' ').append(e.getKey()).append("=\"").append(attr(e.getValue())).append('"');
			}
			if (text == null || text.isEmpty())
				b.append("/>\n");
			else
				b.append("><![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]></").append(tag).append(">\n");
			return this;
		}

		Xml addAll(String tag, List<Map<String, String>> recs) {
			for (Map<String, String> r : recs)
				add(tag, r);
			return this;
		}

		private static String attr(String v) {
			return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;");
		}

		byte[] bytes() {
			return (b + "</root>\n").getBytes(UTF_8);
		}

		@Override
		public String toString() {
			return b + "</root>\n";
		}
	}
}
