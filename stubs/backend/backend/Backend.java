/*
 * Stand-in for the app's server, which can't be had: a small HTTP server (port 80) and HTTPS
 * server (port 443, for the same host names) answering every URL the app calls, from state kept in
 * memory. It starts from seed.json beside it and changes with the requests: it makes users, SMS
 * codes, tokens, orders, posts and ids itself. The SMS gateway is its log. Payment is a billing
 * service: the payment page answers unpaid, and no request marks an order paid.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
	static final String API = "http://api.service.example/api/mobile/";
	static final String FILES = "http://api.service.example/";
	static final Logger LOG = Logger.getLogger("backend");
	private static Backend running;

	public final JSONObject seed;
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	public final Map<String, String> tokens = new HashMap<>();
	public final Map<String, String> smsCodes = new HashMap<>();
	/** Orders by id: user, type, orderstatus (0 unpaid, 1 paid). */
	public final Map<Integer, JSONObject> orders = new LinkedHashMap<>();
	public final List<JSONObject> topics = new ArrayList<>();
	public final List<JSONObject> ratings = new ArrayList<>();
	public final List<String> timeLogs = new ArrayList<>();
	public final List<JSONObject> feedbacks = new ArrayList<>();
	/** The paths asked for over TLS. */
	public final Set<String> overTls = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1000;

	Backend(JSONObject seed) throws JSONException {
		this.seed = seed;
		JSONArray ts = seed.getJSONArray("topics");
		for (int i = 0; i < ts.length(); i++) {
			JSONObject t = ts.getJSONObject(i);
			JSONObject topic = newPost(t.getString("subject"), t.getString("content"), t.getString("author"));
			JSONArray rs = t.getJSONArray("replies");
			for (int j = 0; j < rs.length(); j++)
				topic.getJSONArray("replies").put(newPost("", rs.getString(j), "老师"));
			topics.add(topic);
		}
	}

	/** Starts the servers once in this JVM; where another process holds the ports, that one serves. */
	public static synchronized Backend start() throws Exception {
		if (running == null) {
			Backend b;
			try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
				b = new Backend(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				http.createContext("/", b::handle);
				http.setExecutor(Executors.newCachedThreadPool());
				http.start();
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(tls()));
				https.createContext("/", b::handle);
				https.setExecutor(Executors.newCachedThreadPool());
				https.start();
			} catch (BindException e) {
				LOG.info("backend already running elsewhere: " + e);
			}
			running = b;
		}
		return running;
	}

	private static SSLContext tls() throws Exception {
		String path = System.getProperty("backend.keystore");
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex instanceof HttpsExchange)
				overTls.add(path);
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod()))
				q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String user;
			synchronized (this) {
				user = tokens.get(ex.getRequestHeaders().getFirst("token"));
			}
			if (path.startsWith("/videos/") || path.startsWith("/app/")) {
				sendFile(ex, path);
			} else if (path.startsWith("/thumbs/")) {
				send(ex, 200, "image/png", thumbnail(path));
			} else if (path.endsWith(".html") || path.endsWith("mobile_help.jsp") || path.endsWith("pay.jsp")) {
				send(ex, 200, "text/html; charset=utf-8", page(path, q).getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject out;
				synchronized (this) {
					out = api(path.substring(path.lastIndexOf('/') + 1).replace(".jsp", ""), q, user);
				}
				send(ex, out == null ? 404 : 200, "application/json; charset=utf-8",
						(out == null ? fail("no such URL") : out).toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			LOG.warning("backend: " + e);
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	JSONObject api(String name, Map<String, String> q, String user) throws Exception {
		switch (name) {
		case "login": return login(q.get("username"), q.get("password"));
		case "logout": tokens.values().remove(user); return ok();
		case "verifycodebysms": return sendSms(q.get("mobile"));
		case "userreg": return register(q);
		case "coursetry_list": return trials();
		case "newslist": return news();
		case "topic_list": return topicList(q, user);
		case "post_list": return postList(Integer.parseInt(q.get("tid")));
		case "suites": return user == null ? fail("请先登录") : suites(user);
		default:
		}
		if (user == null)
			return "mycourses|coursewares|getcoursewareurl|course_rating|updatetimelog|new_post|reply_question|feedback|buysuite".contains(name) ? fail("请先登录") : null;
		switch (name) {
		case "mycourses": return myCourses(user);
		case "coursewares": return coursewares(Integer.parseInt(q.get("courseID")), user);
		case "getcoursewareurl": return video(Integer.parseInt(q.get("vid")), user);
		case "course_rating": ratings.add(new JSONObject(q)); return ok().put("detail", "评价成功");
		case "updatetimelog": timeLogs.add(user + ":" + q.get("coursewareid") + ":" + q.get("currentposition") + ":" + q.get("client")); return ok();
		case "new_post": return newTopic(q, user);
		case "reply_question": return reply(q, user);
		case "feedback": feedbacks.add(new JSONObject(q).put("user", user)); return ok().put("detail", "谢谢");
		case "buysuite": return buySuite(Integer.parseInt(q.get("type")), user);
		default: return null;
		}
	}

	JSONObject login(String username, String password) throws JSONException {
		JSONObject u = username == null ? null : users.get(username);
		if (u == null || !u.getString("password").equals(password))
			return fail("用户名或密码错误");
		String token = Long.toHexString(random.nextLong());
		tokens.put(token, username);
		JSONObject app = seed.getJSONObject("app");
		return ok().put("userid", u.getInt("userid")).put("token", token)
				.put("lastversion", app.getString("lastversion")).put("lastupdate", app.getString("lastupdate"))
				.put("lasturl", FILES + "app/" + app.getString("lastversion") + ".apk").put("lastlength", app.getInt("size"));
	}

	JSONObject sendSms(String mobile) throws JSONException {
		if (mobile == null || !mobile.matches("1\\d{10}"))
			return fail("手机号码错误");
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		LOG.info("SMS to " + mobile + ": 验证码 " + code);
		return ok();
	}

	JSONObject register(Map<String, String> q) throws JSONException {
		String name = q.get("username");
		if (name == null || users.containsKey(name))
			return fail("").put("msg", "用户名已存在");
		String code = smsCodes.get(q.get("mobile"));
		if (code == null || !code.equals(q.get("vcode")))
			return fail("").put("msg", "验证码错误");
		smsCodes.remove(q.get("mobile"));
		users.put(name, new JSONObject().put("userid", ++nextId).put("password", q.get("userpassword"))
				.put("mobile", q.get("mobile")).put("realname", q.get("realname")));
		return ok().put("msg", "注册成功");
	}

	JSONObject trials() throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray ts = seed.getJSONArray("trials");
		for (int i = 0; i < ts.length(); i++) {
			JSONObject t = ts.getJSONObject(i);
			out.put(new JSONObject().put("subject", t.getString("subject")).put("resource", FILES + "videos/" + t.getInt("id") + ".mp4"));
		}
		return ok().put("results", out);
	}

	JSONObject news() throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray ns = seed.getJSONArray("news");
		for (int i = 0; i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			out.put(new JSONObject().put("subject", n.getString("subject")).put("URL", FILES + "news/" + n.getInt("id") + ".html"));
		}
		return ok().put("results", out);
	}

	JSONObject topicList(Map<String, String> q, String user) throws JSONException {
		boolean self = "1".equals(q.get("self"));
		if (self && user == null)
			return fail("请先登录");
		List<JSONObject> list = new ArrayList<>();
		for (int i = topics.size() - 1; i >= 0; i--)
			if (!self || topics.get(i).getString("author").equals(user))
				list.add(topics.get(i));
		int size = seed.getInt("pagesize");
		int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
			JSONObject t = list.get(i);
			out.put(new JSONObject().put("subject", t.getString("subject")).put("QuestionID", t.getInt("id"))
					.put("author", t.getString("author")).put("replies", t.getJSONArray("replies").length())
					.put("datetime", t.getString("datetime")));
		}
		Object next = page * size < list.size() ? API + "topic_list.jsp?" + (self ? "self=1&" : "") + "page=" + (page + 1) : JSONObject.NULL;
		return ok().put("results", out).put("next", next);
	}

	JSONObject topic(int tid) throws JSONException {
		for (JSONObject t : topics)
			if (t.getInt("id") == tid)
				return t;
		return null;
	}

	JSONObject postList(int tid) throws JSONException {
		JSONObject t = topic(tid);
		if (t == null)
			return fail("问题不存在");
		JSONObject head = new JSONObject(t.toString());
		head.remove("replies");
		return ok().put("topic", head).put("results", t.getJSONArray("replies"));
	}

	JSONObject newPost(String subject, String content, String author) throws JSONException {
		return new JSONObject().put("id", ++nextId).put("subject", subject).put("content", content).put("author", author)
				.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("replies", new JSONArray());
	}

	JSONObject newTopic(Map<String, String> q, String user) throws JSONException {
		String subject = q.get("Subject");
		if (subject == null || subject.length() < 2)
			return fail("标题至少2个字");
		JSONObject t = newPost(subject, q.get("Content"), user);
		t.put("SubjectType", q.get("SubjectType")).put("imagedata", q.getOrDefault("imagedata", ""));
		topics.add(t);
		return ok().put("detail", "提交成功").put("QuestionID", t.getInt("id"));
	}

	JSONObject reply(Map<String, String> q, String user) throws JSONException {
		JSONObject t = topic(Integer.parseInt(q.get("QuestionID")));
		if (t == null)
			return fail("问题不存在");
		String content = q.get("Content");
		if (content == null || content.trim().isEmpty())
			return fail("回复内容为空");
		t.getJSONArray("replies").put(newPost("", content, user));
		return ok().put("detail", "回复成功");
	}

	JSONObject course(int id) throws JSONException {
		JSONArray cs = seed.getJSONArray("courses");
		for (int i = 0; i < cs.length(); i++)
			if (cs.getJSONObject(i).getInt("id") == id)
				return cs.getJSONObject(i);
		return null;
	}

	JSONObject suite(int type) throws JSONException {
		JSONArray ss = seed.getJSONArray("suites");
		for (int i = 0; i < ss.length(); i++)
			if (ss.getJSONObject(i).getInt("type") == type)
				return ss.getJSONObject(i);
		return null;
	}

	/** The user's newest order of a suite, or null. */
	JSONObject order(String user, int type) throws JSONException {
		JSONObject found = null;
		for (JSONObject o : orders.values())
			if (o.getString("user").equals(user) && o.getInt("type") == type)
				found = o;
		return found;
	}

	/** The ids of the courses in the user's paid suites, in order of purchase. */
	List<Integer> paidCourses(String user) throws JSONException {
		List<Integer> ids = new ArrayList<>();
		for (JSONObject o : orders.values()) {
			if (o.getString("user").equals(user) && o.getInt("orderstatus") == 1) {
				JSONArray cs = suite(o.getInt("type")).getJSONArray("courses");
				for (int i = 0; i < cs.length(); i++)
					if (!ids.contains(cs.getInt(i)))
						ids.add(cs.getInt(i));
			}
		}
		return ids;
	}

	JSONObject myCourses(String user) throws JSONException {
		JSONArray out = new JSONArray();
		for (int id : paidCourses(user)) {
			JSONObject c = course(id);
			out.put(new JSONObject().put("id", id).put("subject", c.getString("subject")).put("trainer", c.getString("trainer"))
					.put("thumbnailURL", FILES + "thumbs/" + id + ".png"));
		}
		return ok().put("results", out);
	}

	JSONObject coursewares(int courseID, String user) throws JSONException {
		if (!paidCourses(user).contains(courseID))
			return fail("请先购买课程");
		JSONArray out = new JSONArray();
		JSONArray vs = seed.getJSONArray("videos");
		for (int i = 0; i < vs.length(); i++) {
			JSONObject v = vs.getJSONObject(i);
			if (v.getInt("course") == courseID)
				out.put(new JSONObject().put("id", v.getInt("id")).put("subject", v.getString("subject"))
						.put("videoSize", v.getInt("size") / 1024 + "K").put("videoOnlineURL", FILES + "videos/" + v.getInt("id") + ".mp4")
						.put("lastupdate", v.getString("lastupdate")));
		}
		return ok().put("results", out);
	}

	JSONObject video(int vid, String user) throws JSONException {
		JSONArray vs = seed.getJSONArray("videos");
		for (int i = 0; i < vs.length(); i++)
			if (vs.getJSONObject(i).getInt("id") == vid)
				return paidCourses(user).contains(vs.getJSONObject(i).getInt("course"))
						? ok().put("videoOnlineURL", FILES + "videos/" + vid + ".mp4") : fail("请先购买课程");
		return fail("视频不存在");
	}

	int videoSize(int vid) throws JSONException {
		for (String list : new String[] { "videos", "trials" }) {
			JSONArray vs = seed.getJSONArray(list);
			for (int i = 0; i < vs.length(); i++)
				if (vs.getJSONObject(i).getInt("id") == vid)
					return vs.getJSONObject(i).getInt("size");
		}
		return -1;
	}

	JSONObject suites(String user) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray ss = seed.getJSONArray("suites");
		for (int i = 0; i < ss.length(); i++) {
			JSONObject s = ss.getJSONObject(i);
			JSONObject o = order(user, s.getInt("type"));
			out.put(new JSONObject().put("name", s.getString("name")).put("detail", s.getString("detail"))
					.put("price", s.getInt("price")).put("type", s.getInt("type"))
					.put("orderid", o == null ? 0 : o.getInt("orderid")).put("orderstatus", o == null ? 0 : o.getInt("orderstatus")));
		}
		return ok().put("tips", "购买后可学习套餐内全部课程").put("suites", out);
	}

	public JSONObject buySuite(int type, String user) throws JSONException {
		if (suite(type) == null)
			return fail("").put("msg", "套餐不存在");
		JSONObject o = order(user, type);
		if (o != null && o.getInt("orderstatus") == 1)
			return fail("").put("msg", "您已购买了该套餐");
		int id = ++nextId;
		orders.put(id, new JSONObject().put("orderid", id).put("user", user).put("type", type).put("orderstatus", 0));
		return ok().put("orderid", id).put("msg", "订单已生成");
	}

	String page(String path, Map<String, String> q) throws JSONException {
		String title;
		String body;
		if (path.endsWith("mobile_help.jsp")) {
			title = "帮助";
			body = "登录后可以试听、购买和下载课程。";
		} else if (path.endsWith("pay.jsp")) {
			JSONObject o = orders.get(Integer.parseInt(q.getOrDefault("orderid", "0")));
			title = "支付";
			body = o == null ? "订单不存在" : "订单 " + o.getInt("orderid") + (o.getInt("orderstatus") == 1 ? " 已支付" : " 未支付");
		} else {
			int id = Integer.parseInt(path.replaceAll("\\D", ""));
			JSONObject n = seed.getJSONArray("news").getJSONObject(id - 1);
			title = n.getString("subject");
			body = n.getString("body");
		}
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
	}

	/** Video, update and tablet files: deterministic bytes of the listed size, with Range (206). */
	private void sendFile(HttpExchange ex, String path) throws IOException, JSONException {
		int size;
		if (path.startsWith("/videos/"))
			size = videoSize(Integer.parseInt(path.substring(0, path.lastIndexOf('.')).replaceAll("\\D", "")));
		else
			size = seed.getJSONObject(path.contains("sahd") ? "tablet" : "app").getInt("size");
		if (size < 0) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		int from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		}
		byte[] body = new byte[size - from];
		for (int i = 0; i < body.length; i++)
			body[i] = content(from + i);
		send(ex, range != null ? 206 : 200, "application/octet-stream", body);
	}

	/** Byte i of every served file; never 0, so a blanked header can be told from the real one. */
	public static byte content(long i) {
		return (byte) (1 + i % 251);
	}

	private byte[] thumbnail(String path) throws IOException {
		int id = Integer.parseInt(path.replaceAll("\\D", ""));
		BufferedImage img = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(id / 7f, 0.6f, 0.8f));
		g.fillRect(0, 0, 32, 24);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "success");
	}

	static JSONObject fail(String detail) throws JSONException {
		return new JSONObject().put("result", "fail").put("detail", detail);
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
