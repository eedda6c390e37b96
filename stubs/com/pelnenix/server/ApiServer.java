// Stand-in for the app's server, which can't be had: a small HTTP server for this machine (loopback
// only) that answers every endpoint the app calls, from what Store keeps; it also answers the
// Google people endpoint the sign-up reads, for tokens "google:<email>".
package com.pelnenix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ApiServer implements HttpHandler {

	/** GET path (query "date") or POST path (list body) → the kind of stored items. */
	private static final Map<String, String> KINDS = new HashMap<String, String>();
	static {
		KINDS.put("/healthproblems", "healthproblems");
		KINDS.put("/events", "events");
		KINDS.put("/competitions", "competitions");
		KINDS.put("/plan", "plans");
		KINDS.put("/metrics", "metrics");
		KINDS.put("/notes", "notes");
		KINDS.put("/test/results", "testresults");
		KINDS.put("/workout2", "workouts");
	}

	private final Gson gson = new Gson();
	private final Store store = new Store();

	/** Starts the server on the port given as the first argument (default 8080). */
	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Server stand-in listening on http://localhost:" + port + "/");
	}

	/** Starts a server on the loopback address; port 0 takes a free port. Returns the bound port. */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new ApiServer());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	private static final class Failure extends RuntimeException {
		final int code;
		final JsonObject answer;

		Failure(int code, JsonObject answer) {
			this.code = code;
			this.answer = answer;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Object answer;
		try {
			answer = answer(exchange);
		} catch (Failure f) {
			code = f.code;
			answer = f.answer;
		} catch (RuntimeException e) {
			code = 400;
			answer = status("error", e.toString());
		}
		byte[] bytes;
		if (answer instanceof byte[]) {
			bytes = (byte[]) answer;
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			bytes = gson.toJson((JsonElement) answer).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object answer(HttpExchange exchange) throws IOException {
		boolean get = "GET".equals(exchange.getRequestMethod());
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String body = read(exchange.getRequestBody());
		if (!get && "/login".equals(path)) {
			return store.login(form(body));
		}
		if (!get && "/register".equals(path)) {
			return store.register(JsonParser.parseString(body).getAsJsonObject());
		}
		if (get && "/plus/v1/people/me".equals(path)) {
			return googleProfile(query.get("access_token"));
		}
		if (get && path.startsWith("/picture/")) {
			String[] parts = path.split("/");
			byte[] picture = store.picture(Long.parseLong(parts[2]));
			if (picture == null) {
				throw new Failure(404, status("error", "no such picture"));
			}
			return scaled(picture, Integer.parseInt(parts[3]));
		}
		Store.Account account = store.account(query.get("agreement"));
		if (account == null) {
			JsonObject answer = status("error", "unknown agreement");
			answer.addProperty("error_token", "invalid_token");
			throw new Failure(401, answer);
		}
		JsonElement answer = get ? download(account, path, query.get("date"))
				: upload(account, path, body, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/picture/");
		if (answer == null) {
			throw new Failure(404, status("error", "no such endpoint or object"));
		}
		return answer;
	}

	private JsonElement download(Store.Account account, String path, String date) {
		if (path.startsWith("/done/")) {
			JsonArray workouts = store.week(account, "workouts", path.substring("/done/".length()));
			for (JsonElement workout : workouts) {
				// The list names whether a workout has waypoints; GET /workout2/{id} gives them.
				workout.getAsJsonObject().addProperty("has_waypoints", hasWaypoints(workout.getAsJsonObject()));
				workout.getAsJsonObject().remove("waypoints");
			}
			return workouts;
		}
		if (path.startsWith("/workout2/")) {
			JsonObject workout = store.get(account, "workouts", Long.parseLong(path.substring("/workout2/".length())));
			if (workout != null) {
				workout.addProperty("has_waypoints", hasWaypoints(workout));
			}
			return workout;
		}
		if ("/test/results".equals(path) && date == null) {
			return store.all(account, "testresults");
		}
		if ("/test/bundles".equals(path)) {
			return testBundles(account);
		}
		if ("/bundles".equals(path)) {
			return store.all(account, "bundles");
		}
		if ("/profile".equals(path)) {
			return store.profile(account);
		}
		if ("/leaderboard".equals(path)) {
			return store.leaderboard();
		}
		String kind = KINDS.get(path);
		return kind != null && date != null ? store.week(account, kind, date) : null;
	}

	private JsonElement upload(Store.Account account, String path, String body, String pictureUrl) throws IOException {
		if ("/d".equals(path)) {
			JsonObject answer = new JsonObject();
			answer.addProperty("note", form(body).get("note"));
			answer.addProperty("date", LocalDate.now().toString());
			store.save(account, "invitations", answer);
			return status("ok", null);
		}
		JsonElement sent = JsonParser.parseString(body);
		if ("/profile".equals(path)) {
			return store.saveProfile(account, sent.getAsJsonObject(), pictureUrl);
		}
		if ("/test/bundles".equals(path)) {
			// Not called by the app: tests and batteries are set by a coach (or a test) this way.
			store.save(account, "tests", sent.getAsJsonObject().getAsJsonArray("tests"));
			store.save(account, "batteries", sent.getAsJsonObject().getAsJsonArray("batteries"));
			return testBundles(account);
		}
		String kind = KINDS.get(path);
		if (kind == null) {
			return null;
		}
		JsonObject answer = status("ok", null);
		if ("/workout2".equals(path) && sent.isJsonObject()) {
			answer.addProperty("id", store.save(account, kind, sent.getAsJsonObject()));
		} else if ("/metrics".equals(path) || "/notes".equals(path)) {
			store.saveByDate(account, kind, sent.getAsJsonArray());
		} else {
			JsonArray ids = store.save(account, kind, sent.getAsJsonArray());
			answer.add("/plan".equals(path) ? "saved_ids" : "modified_ids", ids);
			if ("/test/results".equals(path)) {
				JsonArray results = new JsonArray();
				for (JsonElement id : ids) {
					JsonObject result = store.get(account, kind, id.getAsLong());
					if (result != null) {
						results.add(result);
					}
				}
				answer.add("results", results);
			}
		}
		return answer;
	}

	private JsonObject testBundles(Store.Account account) {
		JsonObject answer = status("ok", null);
		answer.add("tests", store.all(account, "tests"));
		answer.add("batteries", store.all(account, "batteries"));
		return answer;
	}

	private static boolean hasWaypoints(JsonObject workout) {
		JsonElement waypoints = workout.get("waypoints");
		return waypoints != null && waypoints.isJsonArray() && waypoints.getAsJsonArray().size() > 0;
	}

	/** The Google people "me" profile of a token "google:<email>": names from the part before '@'. */
	private static JsonObject googleProfile(String token) {
		String email = token != null && token.startsWith("google:") ? token.substring("google:".length()) : "";
		if (email.indexOf('@') <= 0) {
			JsonObject error = new JsonObject();
			error.addProperty("code", 401);
			error.addProperty("message", "Invalid Credentials");
			JsonObject answer = new JsonObject();
			answer.add("error", error);
			throw new Failure(401, answer);
		}
		// Google's people endpoint answers with the names stored in the account's profile, while
		// this stub builds them from the address itself. For example, the local part ann.marie.lee
		// splits into ann, marie and lee, which gives givenName Ann and familyName Lee, and the
		// middle part is dropped. A local part with no dot gives a givenName only.
		String[] names = email.substring(0, email.indexOf('@')).split("\\.");
		JsonObject name = new JsonObject();
		name.addProperty("givenName", capitalized(names[0]));
		if (names.length > 1) {
			name.addProperty("familyName", capitalized(names[names.length - 1]));
		}
		JsonObject address = new JsonObject();
		address.addProperty("value", email);
		address.addProperty("type", "account");
		JsonArray emails = new JsonArray();
		emails.add(address);
		JsonObject answer = new JsonObject();
		answer.add("name", name);
		answer.add("emails", emails);
		return answer;
	}

	private static String capitalized(String name) {
		return name.isEmpty() ? name : name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	/** The picture scaled so that its longer side is size pixels, as PNG. */
	private static byte[] scaled(byte[] picture, int size) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
		if (image == null) {
			return picture;
		}
		double scale = (double) size / Math.max(image.getWidth(), image.getHeight());
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = out.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		return bytes.toByteArray();
	}

	private static JsonObject status(String status, String info) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		if (info != null) {
			answer.addProperty("info", info);
		}
		return answer;
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}
}
