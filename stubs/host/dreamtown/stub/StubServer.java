/*
 * Stand-in for the app's servers, which cannot be reached here: the accounts API, the
 * feature-phone portal, the Dream Town API and web pages, and the upload API. One in-process HTTP
 * server on 127.0.0.1 answers them all; the app's fixed ".example" URLs stay as they are and the
 * JVM's http.proxyHost / http.proxyPort point them here. Every answer is worked out from the
 * request and the state kept in memory; only the catalogues (coin packages, the company's other
 * apps, feature-phone members) are seed data.
 */
package dreamtown.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
	/** Seconds in which two shakes meet; ready_shake tells the app this window. */
	public static final int SHAKE_WINDOW_SECONDS = 30;
	/** Coins one user may buy in a calendar month. */
	public static final int MONTHLY_COIN_LIMIT = 1000;

	static final String[][] COIN_PACKAGES = { { "dt_coin_100", "100", "0.99" },
			{ "dt_coin_500", "500", "4.99" }, { "dt_coin_1200", "1200", "9.99" } };
	/** appId, name, description, package */
	static final String[][] APPS = {
			{ "adr.dreamtown.global", "Dream Town", "Shake and meet", "com.briletor.dt" },
			{ "adr.briletor.music", "Briletor Music", "Music and lyrics", "jp.bralador.briletor_music" },
			{ "adr.briletor.karaoke", "Briletor Karaoke", "Sing along", "jp.bralador.karaoke" } };
	/** memid, email, password, nickname of the feature-phone portal's members */
	static final String[][] FP_MEMBERS = { { "fp1001", "taro@docomo.ne.jp", "1234", "Taro" },
			{ "fp1002", "hanako@ezweb.ne.jp", "5678", "Hanako" } };

	public static class Account {
		public String email, password, firstname, lastname, nickname, gender, birthdate, country,
				phone, facebookId, virtualId, realId, deviceId = "", lat = "", lon = "";
		public byte[] avatar;
		public int greetingsReceived;
		int coinMonth = -1, coinsThisMonth;
		public final List<double[]> advertisePositions = new ArrayList<double[]>();
		boolean shaken;
	}

	static class Shake {
		Account account;
		long time;
	}

	static class Greeting {
		Account from, to;
		String message;
	}

	private final HttpServer _server;
	private final Map<String, Account> _accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> _tokens = new HashMap<String, Account>();
	private final List<Shake> _shakes = new ArrayList<Shake>();
	private final List<Greeting> _greetings = new ArrayList<Greeting>();
	/** Mails the servers would have sent: address, then the new password it carries. */
	private final List<String[]> _mails = new ArrayList<String[]>();
	private int _nextId = 1000;

	private StubServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", this);
		_server.start();
	}

	/** Starts a server with empty state and points the JVM's HTTP proxy at it. */
	public static StubServer start() throws IOException {
		StubServer stub = new StubServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub._server.getAddress().getPort()));
		return stub;
	}

	public void stop() {
		_server.stop(0);
	}

	public synchronized Account account(String email) {
		return _accounts.get(email);
	}

	public synchronized List<String[]> mails() {
		return new ArrayList<String[]>(_mails);
	}

	// ---------------------------------------------------------------- dispatch

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				route(ex);
			}
		} catch (IOException e) {
			// the app gave up on this request
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws Exception {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> form = new HashMap<String, String>();
		parseForm(uri.getRawQuery(), form);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/"))
			parseForm(new String(body, StandardCharsets.UTF_8), form);
		JSONObject params = new JSONObject(form.containsKey("params") ? form.get("params") : "{}");
		Matcher m;

		if (path.endsWith("/auth/login")) {
			json(ex, login(params));
		} else if (path.endsWith("/auth/check_existed_email")) {
			json(ex, checkExistedEmail(params.optString("email")));
		} else if (path.endsWith("/api/v1/user/check_login")) {
			json(ex, checkLoginFeaturePhone(form.get("email"), form.get("password")));
		} else if (path.endsWith("/api/v1/register/reg_fp_to_sp")) {
			json(ex, registerFromFeaturePhone(form));
		} else if ((m = match(".*/auth/logout/([^/]*)", path)) != null) {
			_tokens.remove(m.group(1));
			json(ex, success());
		} else if (path.endsWith("/auth/reset_password")) {
			json(ex, resetPassword(params.optString("email")));
		} else if (path.endsWith("/account/register")) {
			json(ex, register(params));
		} else if ((m = match(".*/account/profile/([^/]*)", path)) != null) {
			json(ex, profile(_tokens.get(m.group(1)), ex));
		} else if ((m = match(".*/upload/virtual_upload_pic_and_set_avatar/([^/]*)", path)) != null) {
			json(ex, uploadAvatar(_tokens.get(m.group(1)), type, body));
		} else if ((m = match(".*/virtual/get_app_by_device/([^/]*)", path)) != null) {
			json(ex, apps(_tokens.get(m.group(1)), ex));
		} else if (path.endsWith("/api/v1.0/android/dtcoinpackage")) {
			json(ex, coinPackages());
		} else if (path.endsWith("/api/v1.0/checkCoinCanBuyInMonth")) {
			json(ex, checkCoins(_tokens.get(form.get("token")), form.get("coinnum")));
		} else if (path.endsWith("/api/v1.0/checkUserPlayGame")) {
			Account account = byVirtualId(form.get("memId"));
			json(ex, account != null && account.shaken ? success() : failure("0205"));
		} else if ((m = match(".*/game/ready_shake/([^/]*)", path)) != null) {
			json(ex, readyShake(_tokens.get(m.group(1)), params));
		} else if ((m = match(".*/game/shake/([^/]*)", path)) != null) {
			json(ex, shake(_tokens.get(m.group(1)), ex));
		} else if (path.endsWith("/api/v1.0/greetingdefaultmsg")) {
			Account account = _tokens.get(form.get("token"));
			json(ex, account == null ? failure("0103")
					: success().put("msg", "Hello from " + account.nickname + "!"));
		} else if (path.endsWith("/api/v1.0/shakegreeting")) {
			json(ex, greet(_tokens.get(form.get("token")), form, ex));
		} else if (path.endsWith("/api/v1.0/advhistory")) {
			json(ex, advertiseHistory(_tokens.get(form.get("token"))));
		} else if ((m = match("/avatar/([^/]*)\\.(?:png|jpg)", path)) != null) {
			Account account = byVirtualId(m.group(1));
			if (account == null)
				send(ex, 404, "text/plain", new byte[0]);
			else if (account.avatar != null)
				send(ex, 200, "image/jpeg", account.avatar);
			else
				send(ex, 200, "image/png", image(account.virtualId));
		} else if ((m = match("/logo/(.*)\\.png", path)) != null) {
			send(ex, 200, "image/png", image(m.group(1)));
		} else {
			page(ex, uri);
		}
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject login(JSONObject params) throws JSONException {
		Account account = _accounts.get(params.optString("email"));
		if (account == null)
			return failure("0101");
		if (!account.password.equals(params.optString("password")))
			return failure("0102");
		String token = UUID.randomUUID().toString().replace("-", "");
		_tokens.put(token, account);
		account.deviceId = params.optString("device_token");
		return success().put("token", token).put("count_new_notification",
				account.greetingsReceived);
	}

	/** A known email gets a new password, sent to it by mail. */
	private JSONObject resetPassword(String email) throws JSONException {
		Account account = _accounts.get(email);
		if (account == null)
			return failure("0101");
		account.password = UUID.randomUUID().toString().substring(0, 8);
		_mails.add(new String[] { email, account.password });
		return success();
	}

	private JSONObject checkExistedEmail(String email) throws JSONException {
		if (_accounts.containsKey(email))
			return failure("0203");
		if (member(email, 1) != null)
			return failure("0216");
		return success();
	}

	private JSONObject checkLoginFeaturePhone(String email, String password) throws JSONException {
		String[] member = member(email, 1);
		if (member == null)
			return new JSONObject().put("error", "10006").put("message",
					"This email is not a member.");
		String status = !member[2].equals(password) ? "0" : _accounts.containsKey(email) ? "2" : "1";
		return new JSONObject().put("error", "0").put("message", "OK")
				.put("login_status", status).put("memid", member[0]);
	}

	private JSONObject registerFromFeaturePhone(Map<String, String> form) throws JSONException {
		String[] member = member(form.get("memid"), 0);
		if (member == null)
			return new JSONObject().put("error", "10007").put("message", "Unknown member.");
		Account account = _accounts.get(form.get("pc_email"));
		if (account == null) {
			account = newAccount(form.get("pc_email"));
			account.nickname = account.firstname = member[3];
		}
		account.password = form.get("pc_password");
		return new JSONObject().put("error", "0").put("message", "Registered.");
	}

	private JSONObject register(JSONObject params) throws JSONException {
		if (_accounts.containsKey(params.optString("email")))
			return failure("0203");
		Account account = newAccount(params.optString("email"));
		account.password = params.optString("password");
		account.firstname = params.optString("firstname");
		account.lastname = params.optString("lastname");
		account.nickname = params.optString("nickname");
		account.gender = params.optString("gender");
		account.birthdate = params.optString("birthdate");
		account.country = params.optString("country");
		account.phone = params.optString("phone_number");
		account.facebookId = params.optString("facebookid");
		return success();
	}

	private Account newAccount(String email) {
		Account account = new Account();
		account.email = email;
		account.virtualId = String.valueOf(_nextId++);
		account.realId = "r" + account.virtualId;
		account.firstname = account.lastname = account.nickname = account.gender = "";
		account.birthdate = account.country = account.phone = account.facebookId = "";
		_accounts.put(email, account);
		return account;
	}

	private JSONObject profile(Account account, HttpExchange ex) throws JSONException {
		if (account == null)
			return failure("0103");
		String picture = "http://" + host(ex) + "/avatar/" + account.virtualId + ".jpg";
		JSONObject profile = new JSONObject().put("email", account.email)
				.put("picture_big", picture).put("phone_number", account.phone)
				.put("location", account.country).put("lastname", account.lastname)
				.put("deviceid", account.deviceId).put("token", tokenOf(account))
				.put("birthdate", account.birthdate).put("gender", account.gender)
				.put("virtualid", account.virtualId).put("lat", account.lat)
				.put("activation", "1").put("aboutme", "").put("lon", account.lon)
				.put("nickname", account.nickname).put("job", "")
				.put("firstname", account.firstname).put("realid", account.realId)
				.put("hobbies", "").put("country", account.country).put("picture", picture);
		return success().put("account_setting", new JSONObject().put("language",
				new JSONObject().put("id", language(account)))).put("profile", profile);
	}

	private JSONObject uploadAvatar(Account account, String type, byte[] body) throws JSONException {
		if (account == null)
			return failure("0103");
		byte[] image = multipartPart(body, type, "datafile");
		if (image == null || image.length == 0)
			return failure("0004");
		account.avatar = image;
		return success();
	}

	// ---------------------------------------------------------------- apps and coins

	private JSONObject apps(Account account, HttpExchange ex) throws JSONException {
		if (account == null)
			return failure("0103");
		JSONArray list = new JSONArray();
		for (String[] app : APPS)
			list.put(new JSONObject().put("appId", app[0]).put("name", app[1])
					.put("description", app[2])
					.put("installLink", "market://details?id=" + app[3])
					.put("openLink", app[3] + "://open")
					.put("logo", "http://" + host(ex) + "/logo/" + app[0] + ".png"));
		return success().put("list_app", list);
	}

	private JSONObject coinPackages() throws JSONException {
		JSONArray list = new JSONArray();
		for (String[] coin : COIN_PACKAGES)
			list.put(new JSONObject().put("id", coin[0]).put("coin_number", coin[1])
					.put("price", coin[2]));
		return success().put("list", list);
	}

	private JSONObject checkCoins(Account account, String coinnum) throws JSONException {
		if (account == null)
			return failure("0103");
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
		if (account.coinMonth != month) {
			account.coinMonth = month;
			account.coinsThisMonth = 0;
		}
		int coins = Integer.parseInt(coinnum);
		if (account.coinsThisMonth + coins > MONTHLY_COIN_LIMIT)
			return failure("0301");
		account.coinsThisMonth += coins;
		return success();
	}

	// ---------------------------------------------------------------- shake

	private JSONObject readyShake(Account account, JSONObject params) throws JSONException {
		if (account == null)
			return failure("0103");
		account.lat = params.optString("lat");
		account.lon = params.optString("lon");
		return success().put("country_code", account.country)
				.put("time_expired", String.valueOf(SHAKE_WINDOW_SECONDS));
	}

	/** Matches the latest shake of another user within the window before this one. */
	private JSONObject shake(Account account, HttpExchange ex) throws JSONException {
		if (account == null)
			return failure("0103");
		long now = System.currentTimeMillis();
		Shake match = null;
		for (Shake shake : _shakes)
			if (shake.account != account && now - shake.time <= SHAKE_WINDOW_SECONDS * 1000L)
				match = shake;
		Shake shake = new Shake();
		shake.account = account;
		shake.time = now;
		_shakes.add(shake);
		account.shaken = true;
		if (match == null)
			return failure("0248");
		Account friend = match.account;
		String picture = "http://" + host(ex) + "/avatar/" + friend.virtualId + ".jpg";
		return success().put("virtual_profile", new JSONObject().put("picture", picture)
				.put("picture_big", picture).put("nickname", friend.nickname)
				.put("gender", friend.gender).put("virtualid", friend.virtualId));
	}

	private JSONObject greet(Account account, Map<String, String> form, HttpExchange ex)
			throws JSONException {
		if (account == null)
			return failure("0103");
		Account friend = byVirtualId(form.get("friendId"));
		if (friend == null)
			return failure("0205");
		Greeting greeting = new Greeting();
		greeting.from = account;
		greeting.to = friend;
		greeting.message = form.get("message");
		_greetings.add(greeting);
		friend.greetingsReceived++;
		return success().put("url", "http://" + host(ex) + "/" + language(account) + "/greeting/"
				+ (_greetings.size() - 1));
	}

	private JSONObject advertiseHistory(Account account) throws JSONException {
		if (account == null)
			return failure("0103");
		JSONArray list = new JSONArray();
		for (double[] position : account.advertisePositions)
			list.put(new JSONObject().put("lat", String.valueOf(position[0]))
					.put("lon", String.valueOf(position[1])));
		return success().put("list", list);
	}

	// ---------------------------------------------------------------- web pages

	/**
	 * The web pages. /gateway?redirect=URL shows the page of URL; an advshake page records the
	 * position for the user of the auth_token cookie.
	 */
	private void page(HttpExchange ex, URI uri) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		parseForm(uri.getRawQuery(), query);
		if (uri.getPath().endsWith("/gateway") && query.containsKey("redirect")) {
			uri = URI.create(query.get("redirect"));
			query.clear();
			parseForm(uri.getRawQuery(), query);
		}
		Account user = _tokens.get(cookie(ex, "auth_token"));
		String who = user == null ? "Guest" : user.nickname;
		String text;
		Matcher m;
		if (uri.getPath().endsWith("/advshake") && query.containsKey("lat")) {
			double lat = Double.parseDouble(query.get("lat"));
			double lon = Double.parseDouble(query.get("lon"));
			if (user != null) {
				user.advertisePositions.add(new double[] { lat, lon });
				user.shaken = true;
			}
			text = "Advertisements near " + lat + ", " + lon + " for " + who;
		} else if ((m = match(".*/greeting/(\\d+)", uri.getPath())) != null
				&& Integer.parseInt(m.group(1)) < _greetings.size()) {
			Greeting greeting = _greetings.get(Integer.parseInt(m.group(1)));
			text = greeting.from.nickname + " to " + greeting.to.nickname + ": " + greeting.message;
		} else if (uri.getPath().endsWith("/greetingshakehistory")) {
			StringBuilder list = new StringBuilder("Greetings of " + who + ":");
			for (Greeting greeting : _greetings)
				if (greeting.from == user || greeting.to == user)
					list.append(" [").append(greeting.from.nickname).append(": ")
							.append(greeting.message).append("]");
			text = list.toString();
		} else {
			text = "Dream Town " + uri.getPath() + " for " + who;
		}
		send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>" + text.replace("<", "&lt;")
				+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- helpers

	private Account byVirtualId(String virtualId) {
		for (Account account : _accounts.values())
			if (account.virtualId.equals(virtualId))
				return account;
		return null;
	}

	private String tokenOf(Account account) {
		for (Map.Entry<String, Account> entry : _tokens.entrySet())
			if (entry.getValue() == account)
				return entry.getKey();
		return "";
	}

	private static String[] member(String value, int column) {
		for (String[] member : FP_MEMBERS)
			if (member[column].equals(value))
				return member;
		return null;
	}

	private static String language(Account account) {
		return "JP".equals(account.country) ? "ja" : "en";
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("status", "success");
	}

	private static JSONObject failure(String code) throws JSONException {
		return new JSONObject().put("status", "failure").put("msg", code);
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null ? host : ex.getRequestURI().getAuthority();
	}

	private static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String header : headers)
				for (String part : header.split(";")) {
					String[] pair = part.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(name))
						return pair[1];
				}
		return null;
	}

	private static void parseForm(String data, Map<String, String> into) {
		if (data == null)
			return;
		for (String pair : data.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The bytes of the named part of a multipart/form-data body, or null. */
	private static byte[] multipartPart(byte[] body, String type, String name) {
		if (type == null || !type.contains("boundary="))
			return null;
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int header = indexOf(body, ("name=\"" + name + "\"").getBytes(StandardCharsets.ISO_8859_1), 0);
		if (header < 0)
			return null;
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), header);
		if (start < 0)
			return null;
		start += 4;
		int end = indexOf(body, delimiter, start);
		byte[] part = new byte[(end < 0 ? body.length : end) - start];
		System.arraycopy(body, start, part, 0, part.length);
		return part;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A 96x96 square in a colour taken from the name. */
	private static byte[] image(String name) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() & 0xffffff).brighter().getRGB();
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, JSONObject answer) throws IOException {
		send(ex, 200, "application/json; charset=utf-8",
				answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
