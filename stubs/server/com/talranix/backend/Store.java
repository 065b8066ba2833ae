// Stand-in for the app's unavailable backend: the state in memory and every operation on it.
package com.talranix.backend;

import com.talranix.backend.Backend.Upload;
import com.talranix.backend.Backend.Xml;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All state. The server holds this object's lock while it runs an operation; the test API takes it too. */
public final class Store {
	private static final Pattern PHONE = Pattern.compile("1\\d{10}");
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	private static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("yyyy-M-d H:mm[:ss]");
	private static final double CENT = 0.015; // money compares allow the client's float rounding
	private static final long MINUTE = 60_000;

	/** A refused request: becomes the reply's result code and message. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static final class User {
		public int id;
		public String sid, token, mobile, password, device = "", referrer = "", rolename = "", nickname, headimg = "";
		public String sexid = "2", email = "", homeaddr = "", area = "";
		public Worker worker;
	}

	/** The 师傅 audit profile. */
	public static final class Worker {
		public String name, idcard, idcardz, idcardf, headcard, sex, city, address, mobile, maile, about, defa;
		public String bankname = "", bankcard = "", banktype = "", userzfb = "", statustxt = "资料未完善";
	}

	public static final class Address {
		public int id;
		public String sid, owner, contact, tel, area, address, f6, f7, f8, f12;
	}

	public static final class Service {
		public String sid, category, title, sevname, img, discount, total, comp, content, text;
	}

	public static final class Cart {
		public int id;
		public String owner, service, sevname, servprice, servnum, servcmp, ps;
	}

	/** An order ("recharge"); status is odstuta. */
	public static final class Order {
		public int id, status;
		public String sid, odid, customer, worker = "", total, payType, lines, area, title, street, contname, mobile, remark;
		public String review = "";
		public LocalDateTime start, end;
		public boolean hiddenForCustomer, hiddenForWorker;
	}

	/** A message ("insdmsg"): type 1 system, 2 order. */
	public static final class Msg {
		public String sid, to, type, title, sendname, rechsid, content;
		public boolean read;
	}

	/** A sent SMS code and its outbox text. */
	public static final class Sms {
		public String mphone, type, code, text;
		public long time;
		public boolean used;
	}

	public static final class Feedback {
		public String userSid, dtoken, message;
		public long time;
	}

	private final SecureRandom rnd = new SecureRandom();
	private final Map<String, String[]> areas = new LinkedHashMap<>();
	private final List<String[]> categories = new ArrayList<>();
	private final List<Service> services = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Long> licences = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	private final List<Address> addresses = new ArrayList<>();
	private final List<Cart> carts = new ArrayList<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<Msg> messages = new ArrayList<>();
	private final List<Sms> sms = new ArrayList<>();
	private final List<Feedback> feedbacks = new ArrayList<>();
	private int lastId;
	private int versionCode = 1;
	private String versionName = "1.0", versionUrl = "apk/app.apk";

	Store() {
		for (String[] a : Data.AREAS)
			areas.put(a[0], a);
		Collections.addAll(categories, Data.CATEGORIES);
		for (int i = 0; i < Data.SERVICES.length; i++) {
			String[] d = Data.SERVICES[i];
			Service s = new Service();
			s.sid = String.format("srv%02d", i + 1);
			s.category = d[0];
			s.title = d[1];
			s.discount = d[2];
			s.total = d[3];
			s.comp = d[4];
			s.content = d[5];
			s.img = "img/service" + (i + 1) + ".png";
			for (String[] c : categories)
				if (c[0].equals(s.category))
					s.sevname = c[1];
			StringBuilder spec = new StringBuilder();
			for (String kv : d[6].split(",")) {
				if (!kv.isEmpty())
					spec.append(spec.length() == 0 ? "" : ",").append("{\"name\":").append(quote(kv.split(":")[0]))
						.append(",\"cmd\":").append(quote(kv.split(":")[1])).append('}');
			}
			s.text = spec.length() == 0 ? "" : "{\"ListObjs\":[" + spec + "]}";
			services.add(s);
		}
		files.putAll(Data.IMAGES);
	}

	// ---- Java API for tests: the admin and payment actions the app never makes, and state checks ----

	public synchronized User userByMobile(String mobile) {
		for (User u : users)
			if (u.mobile.equals(mobile))
				return u;
		return null;
	}

	/** Creates an account as registration and the role choice would; role is "", "用户" or "师傅". */
	public synchronized User addUser(String mobile, String password, String role) {
		if (userByMobile(mobile) != null)
			throw new IllegalStateException("mobile taken: " + mobile);
		User u = newUser(mobile, password);
		u.rolename = role;
		return u;
	}

	/** The newest SMS code sent to a phone, or null. */
	public synchronized String lastSmsCode(String mobile) {
		Sms m = lastSms(mobile);
		return m == null ? null : m.code;
	}

	public synchronized List<Feedback> feedback() {
		return new ArrayList<>(feedbacks);
	}

	public synchronized Order order(String sid) {
		for (Order o : orders)
			if (o.sid.equals(sid))
				return o;
		return null;
	}

	/** The orders a customer placed, newest first. */
	public synchronized List<Order> orders(String customerSid) {
		List<Order> r = new ArrayList<>();
		for (Order o : orders)
			if (o.customer.equals(customerSid))
				r.add(0, o);
		return r;
	}

	/** The messages addressed to a user, newest first. */
	public synchronized List<Msg> messages(String toSid) {
		List<Msg> r = new ArrayList<>();
		for (Msg m : messages)
			if (m.to.equals(toSid))
				r.add(0, m);
		return r;
	}

	/** Payment confirmed: 1 → 2. */
	public synchronized void markPaid(String orderSid) {
		move(orderSid, 1, 2);
	}

	/** The admin confirms a paid order: 2 → 3. */
	public synchronized void confirm(String orderSid) {
		move(orderSid, 2, 3);
	}

	/** The admin assigns an approved 师傅: 3 → 4, with an order message (type 2) to the 师傅. */
	public synchronized void assignWorker(String orderSid, String workerSid) {
		User w = bySid(workerSid);
		if (w == null || w.worker == null || !"已审核".equals(w.worker.statustxt))
			throw new IllegalStateException("not an approved 师傅: " + workerSid);
		Order o = move(orderSid, 3, 4);
		o.worker = workerSid;
		User c = bySid(o.customer);
		message(workerSid, "2", c.headimg, c.nickname, o.sid, o.title);
	}

	/** The admin approves a 师傅 (creating an empty profile if none was sent), with a system message. */
	public synchronized void approveWorker(String workerSid) {
		User u = bySid(workerSid);
		if (u == null || !"师傅".equals(u.rolename))
			throw new IllegalStateException("not a 师傅: " + workerSid);
		if (u.worker == null)
			u.worker = new Worker();
		u.worker.statustxt = "已审核";
		message(workerSid, "1", "img/system.png", "系统消息", "", "您的师傅资料已通过审核，可以接单了");
	}

	/** The admin adds a service without specs to a category (shown with the first seed image). */
	public synchronized Service addService(String category, String title, String price, String comp) {
		Service s = new Service();
		s.sid = String.format("srv%02d", services.size() + 1);
		s.category = category;
		s.title = title;
		s.discount = s.total = price;
		s.comp = comp;
		s.content = s.text = "";
		s.img = "img/service1.png";
		for (String[] c : categories)
			if (c[0].equals(category))
				s.sevname = c[1];
		services.add(s);
		return s;
	}

	/** The AndroidVersion entry of version.xml. */
	public synchronized void setAppVersion(int code, String name, String url) {
		versionCode = code;
		versionName = name;
		versionUrl = url;
	}

	private Order move(String orderSid, int from, int to) {
		Order o = order(orderSid);
		if (o == null || o.status != from)
			throw new IllegalStateException("order " + orderSid + " is not in status " + from);
		o.status = to;
		return o;
	}

	// ---- version.xml, the area tree, files ----

	Xml version() {
		String app = "{\"name\":" + quote(versionName) + ",\"url\":" + quote(versionUrl) + ",\"desc\":\"\",\"force\":\"0\"}";
		return new Xml().add("item", rec("title", "OrdMinPrice", "date", Data.ORD_MIN_PRICE))
			.add("item", rec("title", "TelMobile", "text", Data.TEL_MOBILE))
			.add("item", rec("title", "WallSpec", "text", Data.WALL_SPEC))
			.add("item", rec("title", "AndroidVersion", "date", "" + versionCode, "text", app));
	}

	Xml areaTree() {
		Xml x = new Xml();
		for (String[] a : areas.values())
			x.add(level(a), a.length > 3 ? rec("id", a[0], "pid", a[1], "title", a[2], "letter", a[3]) : rec("id", a[0], "pid", a[1], "title", a[2]));
		return x;
	}

	byte[] file(String path) {
		return files.get(path);
	}

	/** "P", "C" or "A" by depth. */
	private String level(String[] a) {
		return a[1].isEmpty() ? "P" : areas.get(a[1])[1].isEmpty() ? "C" : "A";
	}

	/** Province, city and district titles of an area id ("" where absent). */
	private String[] names(String id) {
		String[] r = {"", "", ""};
		List<String> chain = new ArrayList<>();
		for (String[] a = areas.get(id); a != null; a = areas.get(a[1]))
			chain.add(0, a[2]);
		for (int i = 0; i < chain.size(); i++)
			r[i] = chain.get(i);
		return r;
	}

	// ---- users ----

	Xml login(Map<String, String> p) {
		Map<String, Object> d = object(p.get("data"));
		User u = userByMobile(str(d.get("uid")));
		need(u != null && u.password.equals(hash(u.sid, str(d.get("pwd")))), "401", "账号或密码错误");
		u.device = str(d.get("dwc"));
		return Xml.ok("登录成功").add("userinf", userinf(u));
	}

	Xml register(Map<String, String> p) {
		Map<String, Object> d = object(p.get("data"));
		String mobile = str(d.get("mbp")), pwd = str(d.get("pwd"));
		need(PHONE.matcher(mobile).matches(), "400", "手机号格式不正确");
		need(pwd.length() >= 6 && pwd.length() <= 20, "400", "密码长度应为6到20位");
		need(userByMobile(mobile) == null, "409", "此手机号已注册");
		useCode(mobile, "reg", str(d.get("smscode")));
		User u = newUser(mobile, pwd);
		u.device = str(d.get("dwc"));
		u.referrer = str(d.get("tjh"));
		return Xml.ok("注册成功").add("userinf", userinf(u));
	}

	Xml choiceRole(Map<String, String> p) {
		User u = user(p.get("field_1"));
		String role = p.get("role");
		need("1".equals(role) || "2".equals(role), "400", "请选择正确的角色");
		String name = role.equals("2") ? "师傅" : "用户";
		need(u.rolename.isEmpty() || u.rolename.equals(name), "403", "账号角色已设置，不能更改");
		u.rolename = name;
		return Xml.ok("角色设置成功");
	}

	Xml readUser(Map<String, String> p) {
		return Xml.ok("获取成功").add("userinf", userinf(byToken(p.get("token"))));
	}

	/** Applies every known field_N, after checking them all. */
	Xml updateUser(Map<String, String> p) {
		User u = byToken(p.get("token"));
		String sex = p.get("field_6"), pwd = p.get("field_11"), nick = p.get("field_12"), mobile = p.get("field_14");
		String area = p.get("field_32");
		need(sex == null || sex.equals("1") || sex.equals("2"), "400", "性别参数不正确");
		need(pwd == null || pwd.length() >= 6 && pwd.length() <= 20, "400", "密码长度应为6到20位");
		need(nick == null || !nick.trim().isEmpty(), "400", "昵称不能为空");
		if (mobile != null) {
			need(PHONE.matcher(mobile).matches(), "400", "手机号格式不正确");
			User other = userByMobile(mobile);
			need(other == null || other == u, "409", "此手机号已被其他账号使用");
		}
		need(area == null || areas.containsKey(area), "400", "所选地区不存在");
		if (mobile != null)
			useCode(mobile, "reg", str(p.get("smscode")));
		u.headimg = p.getOrDefault("field_3", u.headimg);
		u.sexid = sex == null ? u.sexid : sex;
		u.password = pwd == null ? u.password : hash(u.sid, pwd);
		u.nickname = nick == null ? u.nickname : nick.trim();
		u.mobile = mobile == null ? u.mobile : mobile;
		u.email = p.getOrDefault("field_15", u.email);
		u.homeaddr = p.getOrDefault("field_31", u.homeaddr);
		u.area = area == null ? u.area : area;
		return Xml.ok("资料更新成功").add("userinf", userinf(u));
	}

	Xml tokenBySms(Map<String, String> p) {
		User u = userByMobile(str(p.get("mphone")));
		need(u != null, "404", "此手机号还未注册");
		useCode(u.mobile, "fpw", str(p.get("smscode")));
		return Xml.ok("验证成功").add("userinf", rec("token", u.token, "sid", u.sid));
	}

	/** The phone's owner proves it with the code of type sent to it in the last 10 minutes; each code works once. */
	private void useCode(String mobile, String type, String code) {
		Sms found = null;
		for (Sms m : sms)
			if (m.mphone.equals(mobile) && m.type.equals(type) && m.code.equals(code) && !m.used
				&& System.currentTimeMillis() - m.time < 10 * MINUTE)
				found = m;
		need(found != null, "403", "验证码错误或已过期");
		found.used = true;
	}

	Xml userExists(Map<String, String> p) {
		User u = userByMobile(str(p.get("data")));
		return Xml.ok("查询成功").add("userinf", rec("rid", "" + (u == null ? 0 : u.id)));
	}

	/** A 6-digit code written to the outbox, never sent back; codes Y and W are the app's own answers. */
	Xml smsCode(Map<String, String> p) {
		String phone = str(p.get("mphone")), type = str(p.get("type")), text = str(p.get("msg"));
		need(PHONE.matcher(phone).matches() && (type.equals("reg") || type.equals("fpw")), "500", "手机号格式不正确");
		User u = userByMobile(phone);
		need(!type.equals("reg") || u == null, "Y", "此手机号已注册");
		need(!type.equals("fpw") || u != null, "W", "此手机号还未注册");
		Sms last = lastSms(phone);
		need(last == null || System.currentTimeMillis() - last.time >= MINUTE, "500", "发送过于频繁，请60秒后再试");
		Sms m = new Sms();
		m.mphone = phone;
		m.type = type;
		m.code = String.format("%06d", rnd.nextInt(1_000_000));
		m.text = (text.isEmpty() ? "您的验证码是$vcode$" : text).replace("$vcode$", m.code);
		m.time = System.currentTimeMillis();
		sms.add(m);
		return Xml.ok("发送成功");
	}

	private Sms lastSms(String phone) {
		Sms r = null;
		for (Sms m : sms)
			if (m.mphone.equals(phone))
				r = m;
		return r;
	}

	private User newUser(String mobile, String pwd) {
		User u = new User();
		u.id = ++lastId;
		u.sid = hex();
		u.token = hex();
		u.mobile = mobile;
		u.nickname = mobile;
		u.password = hash(u.sid, pwd);
		users.add(u);
		return u;
	}

	/** The whole user record. */
	private Map<String, String> userinf(User u) {
		String[] n = names(u.area);
		String city = !n[1].isEmpty() ? n[1] : !n[0].isEmpty() ? n[0] : "未知";
		return rec("sid", u.sid, "token", u.token, "mobile", u.mobile, "rolename", u.rolename, "nickname", u.nickname,
			"headimg", u.headimg, "sexid", u.sexid, "email", u.email, "homeaddr", u.homeaddr, "area", u.area,
			"city", city, "district", n[2]);
	}

	private User bySid(String sid) {
		for (User u : users)
			if (u.sid.equals(sid))
				return u;
		return null;
	}

	/** The user of a sid, or 401. */
	private User user(String sid) {
		User u = bySid(sid);
		need(u != null, "401", "用户不存在，请重新登录");
		return u;
	}

	private User byToken(String token) {
		for (User u : users)
			if (u.token.equals(token))
				return u;
		throw new Fail("401", "登录已失效，请重新登录");
	}

	// ---- 师傅 registration ----

	Xml licence() {
		String id = hex();
		licences.put(id, System.currentTimeMillis() + 30 * MINUTE);
		return new Xml().add("result", rec("code", "200", "msg", "获取成功", "AppLockID", hex(), "text", id));
	}

	Xml upload(Map<String, String> p, List<Upload> parts) {
		Long until = licences.get(str(p.get("LicenseID")));
		need(until != null && until > System.currentTimeMillis(), "403", "上传许可无效或已过期，请重试");
		need(!parts.isEmpty() && parts.get(0).data().length > 0, "400", "没有收到上传的文件");
		String ext = parts.get(0).filename().replaceAll(".*\\.", "").toLowerCase();
		String path = "upload/" + LocalDate.now().toString().substring(0, 7).replace("-", "") + "/" + hex() + "."
			+ (ext.matches("png|jpg|jpeg") ? ext : "jpeg");
		files.put(path, parts.get(0).data());
		return Xml.ok("上传成功").add("item", rec("SFilePath", path));
	}

	/** Identity and photos (data) or bank and Alipay (data2). */
	Xml registMaster(Map<String, String> p) {
		boolean bank = p.containsKey("data2");
		Map<String, Object> d = object(p.get(bank ? "data2" : "data"));
		User u = user(str(d.get("token")));
		need("师傅".equals(u.rolename), "403", "只有师傅账号可以提交资料");
		Worker w = u.worker;
		if (bank) {
			need(w != null, "400", "请先完善身份信息");
			w.bankname = str(d.get("bankname"));
			w.bankcard = str(d.get("bankcard"));
			w.banktype = str(d.get("banktype"));
			w.userzfb = str(d.get("userzfb"));
			w.statustxt = "待审核";
			return Xml.ok("资料已提交，等待审核");
		}
		for (String k : new String[] {"name", "idcard", "cardf", "cardb", "cardhead"})
			need(!str(d.get(k)).isEmpty(), "400", "请完善身份信息和证件照片");
		if (w == null)
			u.worker = w = new Worker();
		w.name = str(d.get("name"));
		w.idcard = str(d.get("idcard"));
		w.idcardz = str(d.get("cardf"));
		w.idcardf = str(d.get("cardb"));
		w.headcard = str(d.get("cardhead"));
		w.sex = str(d.get("sex"));
		w.city = str(d.get("city"));
		w.address = str(d.get("address"));
		w.mobile = str(d.get("mobile"));
		w.maile = str(d.get("maile"));
		w.about = str(d.get("about"));
		w.defa = str(d.get("defa"));
		w.statustxt = "资料未完善";
		return Xml.ok("身份信息已保存");
	}

	// ---- addresses, cart, feedback, live city ----

	Xml address(Map<String, String> p) {
		User u = byToken(p.get("token"));
		if ("delt".equals(p.get("cmd"))) {
			Address a = null;
			for (Address x : addresses)
				if (x.sid.equals(p.get("sid")))
					a = x;
			need(a != null, "404", "地址不存在");
			need(a.owner.equals(u.sid), "403", "不能删除他人的地址");
			addresses.remove(a);
			return Xml.ok("删除地址成功");
		}
		need("adit".equals(p.get("cmd")), "400", "未知的操作");
		need(u.sid.equals(p.get("field_5")), "403", "不能修改他人的地址");
		need(areas.containsKey(str(p.get("field_10"))), "400", "请选择所在地区");
		for (String k : new String[] {"field_1", "field_13", "field_14"})
			need(!str(p.get(k)).trim().isEmpty(), "400", "请填写完整的地址信息");
		Address a;
		if (integer(p.get("rid")) == 0) {
			a = new Address();
			a.id = ++lastId;
			a.sid = hex();
			a.owner = u.sid;
			addresses.add(a);
		} else {
			a = null;
			for (Address x : addresses)
				if (x.id == integer(p.get("rid")))
					a = x;
			need(a != null, "404", "地址不存在");
			need(a.owner.equals(u.sid), "403", "不能修改他人的地址");
		}
		a.area = p.get("field_10");
		a.address = p.get("field_1");
		a.contact = p.get("field_13");
		a.tel = p.get("field_14");
		a.f6 = str(p.get("field_6"));
		a.f7 = str(p.get("field_7"));
		a.f8 = str(p.get("field_8"));
		a.f12 = str(p.get("field_12"));
		return Xml.ok("操作成功");
	}

	Xml addCart(Map<String, String> p) {
		need("adit".equals(p.get("cmd")), "400", "未知的操作");
		User u = user(p.get("field_5"));
		Service s = service(str(p.get("field_3")));
		need(s != null, "404", "服务不存在");
		Map<String, Object> line = object(p.get("field_1"));
		need(number(p.get("field_2")) > 0, "400", "请填写正确的数量");
		number(line.get("m"));
		Cart c = null;
		int reId = integer(p.get("ReId"));
		for (Cart x : carts)
			if (x.id == reId && x.owner.equals(u.sid))
				c = x;
		need(reId == 0 || c != null, "404", "购物车记录不存在");
		if (c == null) {
			c = new Cart();
			c.id = ++lastId;
			c.owner = u.sid;
			carts.add(c);
		}
		c.service = s.sid;
		c.servcmp = s.comp;
		c.sevname = str(line.get("n"));
		c.servprice = str(line.get("m"));
		c.ps = str(line.get("p"));
		c.servnum = p.get("field_2");
		return Xml.ok("加入购物车成功");
	}

	Xml clearCart(Map<String, String> p) {
		Object ids = json(p.get("data"));
		need(ids instanceof List, "400", "参数格式错误");
		Set<Integer> gone = new HashSet<>();
		for (Object id : (List<?>) ids)
			gone.add((int) number(id));
		carts.removeIf(c -> gone.contains(c.id));
		return Xml.ok("删除成功");
	}

	Xml feedback(Map<String, String> p) {
		User u = user(p.get("userid"));
		need(!str(p.get("message")).trim().isEmpty(), "400", "请填写反馈内容");
		Feedback f = new Feedback();
		f.userSid = u.sid;
		f.dtoken = str(p.get("dtoken"));
		f.message = p.get("message").trim();
		f.time = System.currentTimeMillis();
		feedbacks.add(f);
		return Xml.ok("提交成功");
	}

	/** Province+city of the newest address, else the user's city, else "". */
	Xml live(Map<String, String> p) {
		User u = bySid(str(p.get("cltsid")));
		String live = "";
		if (u != null) {
			for (Address a : addresses)
				if (a.owner.equals(u.sid))
					live = names(a.area)[0] + names(a.area)[1];
			if (live.isEmpty())
				live = names(u.area)[1].isEmpty() ? names(u.area)[0] : names(u.area)[1];
		}
		return (u == null ? Xml.result("401", "用户不存在，请重新登录") : Xml.ok("获取成功")).add("userinf", rec("live", live));
	}

	// ---- orders ----

	/** Create (ReId 0), reschedule (ReId = id), hide (cmd_d=delt). */
	Xml updRecharge(Map<String, String> p) {
		if ("delt".equals(p.get("cmd_d"))) {
			Order o = existing(p.get("field_4"));
			String who = str(p.get("cltsid"));
			need(o.customer.equals(who) || o.worker.equals(who), "403", "无权删除此订单");
			need(o.status >= 9 && o.status <= 11, "403", "当前状态的订单不能删除");
			o.hiddenForCustomer |= o.customer.equals(who);
			o.hiddenForWorker |= o.worker.equals(who);
			return Xml.ok("订单删除成功");
		}
		int reId = integer(p.get("ReId"));
		if (reId != 0) {
			Order o = null;
			for (Order x : orders)
				if (x.id == reId)
					o = x;
			need(o != null, "404", "订单不存在");
			need(o.status == 1, "403", "订单状态已变更，请刷新");
			o.start = date(p.get("field_17"));
			o.end = p.get("field_18") == null ? o.start : date(p.get("field_18"));
			return Xml.ok("订单预约时间已更新");
		}
		User u = user(p.get("field_5"));
		need("1".equals(p.get("field_7")) || "2".equals(p.get("field_7")), "400", "请选择支付方式");
		need(areas.containsKey(str(p.get("field_10"))), "400", "请选择服务地址");
		Object lines = json(p.get("field_9"));
		need(lines instanceof List && !((List<?>) lines).isEmpty(), "400", "订单中没有服务项目");
		double sum = 0;
		for (Object o : (List<?>) lines) {
			need(o instanceof Map, "400", "参数格式错误");
			Map<?, ?> l = (Map<?, ?>) o;
			Service s = service(str(l.get("i")));
			need(s != null, "400", "订单中的服务不存在");
			Matcher q = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)").matcher(str(l.get("c")));
			need(q.find() && Double.parseDouble(q.group(1)) > 0, "400", "服务数量不正确");
			double price = number(l.get("p")), amount = number(l.get("a"));
			need(prices(s).stream().anyMatch(x -> Math.abs(x - price) < CENT)
				&& Math.abs(price * Double.parseDouble(q.group(1)) - amount) < CENT, "400", "价格已变动，请重新下单");
			sum += amount;
		}
		need(Math.abs(number(p.get("field_6")) - Math.max(sum, number(Data.ORD_MIN_PRICE))) < CENT, "400", "价格已变动，请重新下单");
		LocalDateTime start = date(p.get("field_17"));
		Order o = new Order();
		o.id = ++lastId;
		o.sid = hex();
		o.odid = LocalDate.now().toString().replace("-", "") + String.format("%04d", o.id);
		o.customer = u.sid;
		o.total = p.get("field_6");
		o.payType = p.get("field_7");
		o.lines = p.get("field_9");
		o.area = p.get("field_10");
		o.title = str(p.get("field_16"));
		o.start = start;
		o.end = p.get("field_18") == null ? start : date(p.get("field_18"));
		o.street = str(p.get("field_19"));
		o.contname = str(p.get("field_20"));
		o.mobile = str(p.get("field_21"));
		o.remark = str(p.get("field_22"));
		o.status = 1;
		orders.add(o);
		return Xml.ok("下单成功").add("inf", rec("id", "" + o.id, "sid", o.sid, "odid", o.odid));
	}

	/** Only the allowed status transitions. */
	Xml rechargeStatus(Map<String, String> p) {
		Order o = existing(p.get("field_4"));
		int from = o.status, to = integer(p.get("field_8"));
		need(from == 1 && to == 11 || from >= 2 && from <= 7 && to == 12 || from == 4 && (to == 5 || to == 3)
			|| from == 5 && to == 6 || from == 6 && to == 7 || from == 7 && to == 8, "403", "订单状态已变更，请刷新");
		if (to == 12 && !o.worker.isEmpty())
			message(o.worker, "1", "img/system.png", "系统消息", o.sid, "订单" + o.odid + "的用户已申请退款，请暂停服务");
		if (to == 3)
			o.worker = "";
		o.status = to;
		return Xml.ok("操作成功");
	}

	/** The customer reviews a finished order (8 → 9). */
	Xml rechargeMsg(Map<String, String> p) {
		Order o = existing(p.get("field_5"));
		need(o.customer.equals(p.get("field_1")), "403", "只能评价自己的订单");
		need(o.status == 8, "403", "订单状态已变更，请刷新");
		need(!str(p.get("field_10")).trim().isEmpty(), "400", "请填写评价内容");
		o.review = p.get("field_10").trim();
		o.status = 9;
		return Xml.ok("评价成功");
	}

	Xml readMessage(Map<String, String> p) {
		for (Msg m : messages)
			if (m.sid.equals(p.get("field_4"))) {
				m.read = true;
				return Xml.ok("操作成功");
			}
		throw new Fail("404", "消息不存在");
	}

	private Order existing(String sid) {
		Order o = order(str(sid));
		need(o != null, "404", "订单不存在");
		return o;
	}

	/** The unit prices a line may carry: the discount, or a spec's cmd. */
	private List<Double> prices(Service s) {
		List<Double> r = new ArrayList<>();
		r.add(number(s.discount));
		if (!s.text.isEmpty())
			for (Object spec : (List<?>) ((Map<?, ?>) json(s.text)).get("ListObjs"))
				r.add(number(((Map<?, ?>) spec).get("cmd")));
		return r;
	}

	private void message(String to, String type, String title, String sendname, String rechsid, String content) {
		Msg m = new Msg();
		m.sid = hex();
		m.to = to;
		m.type = type;
		m.title = title;
		m.sendname = sendname;
		m.rechsid = rechsid;
		m.content = content;
		messages.add(m);
	}

	// ---- lists ----

	Xml list(Map<String, String> p) {
		String t = str(p.get("AppType"));
		Matcher m;
		List<Map<String, String>> items = new ArrayList<>();
		if ((m = match("adi_byAppNm(.+)", t)) != null) {
			if (m.group(1).equals(Data.AD_SLOT))
				for (int i = 0; i < Data.ADS.length; i++) {
					String[] a = Data.ADS[i];
					items.add(rec("sid", a[0], "img", a[1], "title", a[2], "url", a[3], "sort", "" + (i + 1)));
				}
		} else if ((m = match("ccls_byPrtNm(.+)", t)) != null) {
			if (m.group(1).equals(Data.CATEGORY_PARENT))
				for (String[] c : categories)
					items.add(rec("sid", c[0], "name", c[1]));
		} else if ((m = match("comm_byServiceSid(.*?)_byCltSid(.*)", t)) != null) {
			for (Service s : services)
				if (m.group(1).isEmpty() || s.category.equals(m.group(1)))
					items.add(rec("sid", s.sid, "title", s.title, "sevname", s.sevname, "img", s.img, "discount", s.discount,
						"total", s.total, "comp", s.comp, "content", s.content, "count", "" + booked(s.sid), "text", s.text));
		} else if ((m = match("spct_byKHSID(.*)", t)) != null) {
			for (Cart c : carts)
				if (c.owner.equals(m.group(1)))
					items.add(0, rec("id", "" + c.id, "sid", c.service, "sevname", c.sevname, "servprice", c.servprice,
						"servnum", c.servnum, "servcmp", c.servcmp, "ps", c.ps));
		} else if ((m = match("useraddr_byKHID(.*)", t)) != null) {
			for (Address a : addresses)
				if (a.owner.equals(m.group(1))) {
					String[] n = names(a.area);
					items.add(rec("id", "" + a.id, "sid", a.sid, "contact", a.contact, "tel", a.tel, "provname", n[0],
						"cityname", n[1], "areaname", n[2], "address", a.address, "area", a.area));
				}
		} else if ((m = match("recharge_byCltSid(.*?)_byStatu(.*)", t)) != null) {
			User viewer = bySid(m.group(1));
			boolean worker = viewer != null && "师傅".equals(viewer.rolename);
			List<String> wanted = List.of(m.group(2).split("\\$"));
			for (Order o : orders)
				if (viewer != null && (worker ? o.worker.equals(viewer.sid) && !o.hiddenForWorker
					: o.customer.equals(viewer.sid) && !o.hiddenForCustomer)
					&& (m.group(2).isEmpty() || wanted.contains("" + o.status)))
					items.add(0, orderRec(o, worker));
		} else if ((m = match("recharge_byOrdSid(.*)", t)) != null) {
			Order o = order(m.group(1));
			if (o != null)
				items.add(orderRec(o, true));
		} else if ((m = match("insdmsg_byCltSID(.*)", t)) != null) {
			for (Msg g : messages(m.group(1)))
				items.add(rec("sid", g.sid, "type", g.type, "IsRead", g.read ? "1" : "0", "title", g.title,
					"Sendname", g.sendname, "rechsid", g.rechsid, "content", g.content));
		} else if ((m = match("userfin_byusersid(.*)", t)) != null) {
			User u = bySid(m.group(1));
			Xml x = Xml.result("200", "获取成功", "total", u == null || u.worker == null ? "0" : "1");
			if (u != null && u.worker != null) {
				Worker w = u.worker;
				x.add("worker", rec("statustxt", w.statustxt, "idcardz", w.idcardz, "idcardf", w.idcardf, "headcard", w.headcard));
				x.add("item", rec("name", w.name, "idcard", w.idcard));
			}
			return x;
		} else {
			throw new Fail("400", "未知的列表类型");
		}
		// pos is 1-based; psize 0 (or none) means everything
		int size = Math.max(0, integer(p.get("psize"))), pos = Math.max(1, integer(p.get("pos")));
		int from = size == 0 ? 0 : Math.min(items.size(), (pos - 1) * size);
		int to = size == 0 ? items.size() : Math.min(items.size(), from + size);
		return Xml.result("200", "获取成功", "total", "" + items.size()).addAll("item", items.subList(from, to));
	}

	/** An order row; the other party's sex and head image go in usersex and userpath. */
	private Map<String, String> orderRec(Order o, boolean forWorker) {
		String[] n = names(o.area);
		User other = bySid(forWorker || o.worker.isEmpty() ? o.customer : o.worker);
		return rec("id", "" + o.id, "sid", o.sid, "odid", o.odid, "title", o.title, "total", o.total, "odstuta", "" + o.status,
			"reserveDate", SHOWN.format(o.start), "address", n[0] + n[1] + n[2] + o.street, "contname", o.contname,
			"mobile", o.mobile, "usersex", other == null ? "" : other.sexid, "userpath", other == null ? "" : other.headimg,
			"review", o.review, "text", o.lines);
	}

	/** How many orders (not closed unpaid) include a service. */
	private int booked(String serviceSid) {
		int n = 0;
		for (Order o : orders) {
			if (o.status == 11)
				continue;
			for (Object l : (List<?>) json(o.lines))
				if (l instanceof Map && serviceSid.equals(str(((Map<?, ?>) l).get("i")))) {
					n++;
					break;
				}
		}
		return n;
	}

	private Service service(String sid) {
		for (Service s : services)
			if (s.sid.equals(sid))
				return s;
		return null;
	}

	// ---- helpers ----

	static Map<String, String> rec(String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			r.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return r;
	}

	private static void need(boolean ok, String code, String msg) {
		if (!ok)
			throw new Fail(code, msg);
	}

	private static Matcher match(String regex, String s) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.matches() ? m : null;
	}

	private static String str(Object o) {
		return o == null ? "" : o instanceof Double d && d == Math.rint(d) ? "" + d.longValue() : o.toString();
	}

	private static int integer(String s) {
		try {
			return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail("400", "参数格式错误");
		}
	}

	private static double number(Object o) {
		try {
			double d = Double.parseDouble(str(o).trim());
			need(!Double.isNaN(d) && !Double.isInfinite(d), "400", "金额或数量格式不正确");
			return d;
		} catch (NumberFormatException e) {
			throw new Fail("400", "金额或数量格式不正确");
		}
	}

	/** A reservation time with dashes or slashes. */
	private static LocalDateTime date(String s) {
		try {
			return LocalDateTime.parse(str(s).trim().replace('/', '-'), SENT);
		} catch (DateTimeParseException e) {
			throw new Fail("400", "预约时间格式不正确");
		}
	}

	private String hex() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 16; i++)
			b.append(String.format("%02x", rnd.nextInt(256)));
		return b.toString();
	}

	private static String hash(String salt, String pwd) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-256").digest((salt + pwd).getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- JSON: just enough to read the app's blobs ----

	private static Map<String, Object> object(String s) {
		Object o = json(s);
		need(o instanceof Map, "400", "参数格式错误");
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) o;
		return m;
	}

	/** Parses JSON into Map, List, String, Double, Boolean or null; bad input fails with 400. */
	static Object json(String s) {
		try {
			int[] at = {0};
			Object v = value(str(s), at);
			need(str(s).substring(at[0]).isBlank(), "400", "参数格式错误");
			return v;
		} catch (RuntimeException e) {
			throw e instanceof Fail ? e : new Fail("400", "参数格式错误");
		}
	}

	private static Object value(String s, int[] at) {
		while (Character.isWhitespace(s.charAt(at[0])))
			at[0]++;
		char c = s.charAt(at[0]);
		if (c == '{' || c == '[') {
			boolean obj = c == '{';
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			at[0]++;
			while (true) {
				Object first = value(s, at);
				if (first == END && map.isEmpty() && list.isEmpty())
					break;
				if (obj)
					need(first instanceof String && value(s, at) == COLON, "400", "参数格式错误");
				Object v = obj ? value(s, at) : first;
				need(v != END && v != COLON && v != COMMA, "400", "参数格式错误");
				if (obj)
					map.put((String) first, v);
				else
					list.add(v);
				Object sep = value(s, at);
				if (sep == END)
					break;
				need(sep == COMMA, "400", "参数格式错误");
			}
			return obj ? map : list;
		}
		at[0]++;
		if (c == '}' || c == ']')
			return END;
		if (c == ':')
			return COLON;
		if (c == ',')
			return COMMA;
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (char x; (x = s.charAt(at[0]++)) != '"';) {
				if (x == '\\') {
					char e = s.charAt(at[0]++);
					b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f'
						: e == 'u' ? (char) Integer.parseInt(s.substring(at[0], at[0] += 4), 16) : e);
				} else {
					b.append(x);
				}
			}
			return b.toString();
		}
		int start = at[0] - 1;
		while (at[0] < s.length() && "+-.eE0123456789truefalsn".indexOf(s.charAt(at[0])) >= 0)
			at[0]++;
		String w = s.substring(start, at[0]);
		return w.equals("null") ? null : w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : Double.valueOf(w);
	}

	private static final Object END = new Object(), COLON = new Object(), COMMA = new Object();

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		return b.append('"').toString();
	}
}
