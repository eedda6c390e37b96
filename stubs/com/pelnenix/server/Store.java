// Stand-in for the app's server, which can't be had: keeps the accounts in memory and, per account,
// the JSON the app sends (as sent, with ids assigned); downloads answer from it, the leaderboard and
// the heart-rate zones are computed from it.
package com.pelnenix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

final class Store {

	static final class Account {
		final int id;
		final String email;
		final String password;
		final String googleEmail;
		final String facebookEmail;
		final String created = LocalDate.now().toString();
		final JsonObject format = new JsonObject();
		final JsonObject profile = new JsonObject();
		final Map<String, JsonArray> kinds = new HashMap<String, JsonArray>();

		Account(int id, String email, String password, String googleEmail, String facebookEmail) {
			this.id = id;
			this.email = email;
			this.password = password;
			this.googleEmail = googleEmail;
			this.facebookEmail = facebookEmail;
		}

		JsonArray kind(String name) {
			JsonArray items = kinds.get(name);
			if (items == null) {
				items = new JsonArray();
				kinds.put(name, items);
			}
			return items;
		}
	}

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	// Used for the maximum heart rate (220 - age) while the profile has no birthday.
	private static final int DEFAULT_AGE = 30;
	// Heart-rate zones as percent of the maximum heart rate: name, abbreviation, colour, lower bound.
	private static final String[][] ZONES = {
		{ "Recovery", "REC", "8fd16a", "50" }, { "Aerobic", "AE", "f4d03f", "60" }, { "Tempo", "TE", "f39c12", "75" },
		{ "Threshold", "TH", "e74c3c", "85" }, { "Maximum", "MAX", "8e44ad", "95" } };

	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Account> agreements = new HashMap<String, Account>();
	private final Map<Long, byte[]> pictures = new HashMap<Long, byte[]>();
	private long nextId = 1;

	// ---------------------------------------------------------------------------------------
	// Accounts
	// ---------------------------------------------------------------------------------------

	synchronized JsonObject register(JsonObject user) {
		String email = string(user, "email");
		String password = string(user, "password");
		String googleToken = string(user, "google_token");
		String facebookToken = string(user, "facebook_token");
		String googleEmail = tokenEmail(googleToken, "google:");
		String facebookEmail = tokenEmail(facebookToken, "facebook:");
		if (googleToken != null && googleEmail == null || facebookToken != null && facebookEmail == null) {
			return error("invalid_token");
		}
		if (email == null || !EMAIL.matcher(email).matches()) {
			return error("invalid_email");
		}
		if (byToken(googleEmail, true) != null || byToken(facebookEmail, false) != null) {
			return error("token_account_exists");
		}
		if (byEmail(email) != null) {
			return error("email_account_exists");
		}
		if (googleEmail == null && facebookEmail == null && (password == null || password.length() < 8)) {
			return error("invalid_password");
		}
		Account account = new Account(accounts.size() + 1, email, password, googleEmail, facebookEmail);
		account.format.addProperty("units", "km");
		account.format.addProperty("date", "dd.mm.yyyy");
		account.format.addProperty("time", "24H");
		account.profile.addProperty("id", account.id);
		for (String key : new String[] { "first_name", "last_name", "email", "gender", "birthday" }) {
			account.profile.add(key, user.get(key));
		}
		account.profile.add("contacts", new JsonArray());
		JsonObject bundle = new JsonObject();
		bundle.addProperty("id", nextId++);
		bundle.addProperty("valid_from", account.created);
		account.kind("bundles").add(bundle);
		updateZones(account);
		accounts.add(account);
		return accepted(account);
	}

	synchronized JsonObject login(Map<String, String> form) {
		String googleToken = form.get("google_token");
		String facebookToken = form.get("facebook_token");
		String email = form.get("email");
		Account account;
		if (googleToken != null || facebookToken != null) {
			String tokenEmail = googleToken != null ? tokenEmail(googleToken, "google:") : tokenEmail(facebookToken, "facebook:");
			if (tokenEmail == null) {
				return error("invalid_token");
			}
			account = byToken(tokenEmail, googleToken != null);
			if (account == null) {
				return error("no_token_account");
			}
		} else if (email != null) {
			account = byEmail(email);
			if (account == null) {
				return error("no_email_account");
			}
			if (account.password == null || !account.password.equals(form.get("password"))) {
				return error("invalid_password");
			}
		} else {
			return error("bad_params");
		}
		return accepted(account);
	}

	/** The account an agreement was issued for, or null. */
	synchronized Account account(String agreement) {
		return agreement == null ? null : agreements.get(agreement);
	}

	private JsonObject accepted(Account account) {
		String agreement = UUID.randomUUID().toString().replace("-", "");
		agreements.put(agreement, account);
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "accepted");
		answer.addProperty("agreement", agreement);
		answer.addProperty("user", account.id);
		answer.addProperty("user_name", name(account));
		answer.add("format", account.format.deepCopy());
		int max = maxHeartRate(account);
		JsonObject levels = new JsonObject();
		levels.addProperty("z1_start", max * 60 / 100);
		levels.addProperty("z2_start", max * 75 / 100);
		levels.addProperty("z3_start", max * 85 / 100);
		levels.addProperty("aerobic_lower", max * 65 / 100);
		levels.addProperty("aerobic", max * 75 / 100);
		levels.addProperty("anaerobic", max * 85 / 100);
		answer.add("zone_levels", levels);
		return answer;
	}

	private static JsonObject error(String errorToken) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "error");
		answer.addProperty("error_token", errorToken);
		return answer;
	}

	private static String tokenEmail(String token, String prefix) {
		return token != null && token.startsWith(prefix) && EMAIL.matcher(token.substring(prefix.length())).matches()
				? token.substring(prefix.length()) : null;
	}

	private Account byEmail(String email) {
		for (Account account : accounts) {
			if (account.email.equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	private Account byToken(String tokenEmail, boolean google) {
		for (Account account : accounts) {
			if (tokenEmail != null && tokenEmail.equalsIgnoreCase(google ? account.googleEmail : account.facebookEmail)) {
				return account;
			}
		}
		return null;
	}

	private static String name(Account account) {
		String first = string(account.profile, "first_name");
		String last = string(account.profile, "last_name");
		return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
	}

	// ---------------------------------------------------------------------------------------
	// Stored items
	// ---------------------------------------------------------------------------------------

	/**
	 * Saves a posted list: an item with "delete": true is removed, an item with id 0 is added under
	 * a new id, an item with a known id replaces the stored one. Answers the ids by position (0 for
	 * an id the server no longer has).
	 */
	synchronized JsonArray save(Account account, String kind, JsonArray items) {
		JsonArray ids = new JsonArray();
		for (JsonElement element : items) {
			ids.add(save(account, kind, element.getAsJsonObject()));
		}
		return ids;
	}

	synchronized long save(Account account, String kind, JsonObject item) {
		JsonArray stored = account.kind(kind);
		long id = item.has("id") && !item.get("id").isJsonNull() ? item.get("id").getAsLong() : 0;
		int index = indexOf(stored, id);
		if (item.has("delete") && item.get("delete").getAsBoolean()) {
			if (index >= 0) {
				stored.remove(index);
			}
			return id;
		}
		for (Iterator<Map.Entry<String, JsonElement>> keys = item.entrySet().iterator(); keys.hasNext();) {
			// Local-only fields of the app's models are named ignore_for_api*.
			if (keys.next().getKey().startsWith("ignore_for_api")) {
				keys.remove();
			}
		}
		if (id == 0) {
			id = nextId++;
			item.addProperty("id", id);
			stored.add(item);
		} else if (index >= 0) {
			stored.set(index, item);
		} else {
			return 0;
		}
		return id;
	}

	/** Daily metrics and notes have no id: one per date, a new one replaces the old. */
	synchronized void saveByDate(Account account, String kind, JsonArray items) {
		JsonArray stored = account.kind(kind);
		for (JsonElement element : items) {
			String date = string(element.getAsJsonObject(), "date");
			for (int i = stored.size() - 1; i >= 0; i--) {
				if (date != null && date.equals(string(stored.get(i).getAsJsonObject(), "date"))) {
					stored.remove(i);
				}
			}
			stored.add(element);
		}
	}

	synchronized JsonObject get(Account account, String kind, long id) {
		JsonArray stored = account.kind(kind);
		int index = indexOf(stored, id);
		return index < 0 ? null : stored.get(index).getAsJsonObject().deepCopy();
	}

	synchronized JsonArray all(Account account, String kind) {
		return account.kind(kind).deepCopy();
	}

	/** The items of the Monday-to-Sunday week that holds the given yyyy-MM-dd date. */
	synchronized JsonArray week(Account account, String kind, String date) {
		LocalDate monday = LocalDate.parse(date.substring(0, 10)).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		JsonArray answer = new JsonArray();
		for (JsonElement element : account.kind(kind)) {
			if (inWeek(kind, element.getAsJsonObject(), monday)) {
				answer.add(element.deepCopy());
			}
		}
		return answer;
	}

	private static boolean inWeek(String kind, JsonObject item, LocalDate monday) {
		String start = firstDate(item, "start_date", "datetime", "wdatetime", "starts_at", "tested_at", "date");
		if (start == null) {
			return false;
		}
		String end = firstDate(item, "end_date");
		if (end == null) {
			// A health problem without an end date still goes on.
			end = "healthproblems".equals(kind) ? "9999-12-31" : start;
		}
		return start.compareTo(monday.plusDays(7).toString()) < 0 && end.compareTo(monday.toString()) >= 0;
	}

	private static String firstDate(JsonObject item, String... keys) {
		for (String key : keys) {
			String value = string(item, key);
			if (value != null && value.length() >= 10) {
				return value.substring(0, 10);
			}
		}
		return null;
	}

	private static int indexOf(JsonArray stored, long id) {
		for (int i = 0; id != 0 && i < stored.size(); i++) {
			JsonElement storedId = stored.get(i).getAsJsonObject().get("id");
			if (storedId != null && !storedId.isJsonNull() && storedId.getAsLong() == id) {
				return i;
			}
		}
		return -1;
	}

	static String string(JsonObject item, String key) {
		JsonElement value = item.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	// ---------------------------------------------------------------------------------------
	// Profile, pictures, zones, leaderboard
	// ---------------------------------------------------------------------------------------

	synchronized JsonObject profile(Account account) {
		return account.profile.deepCopy();
	}

	/**
	 * Takes the sent profile fields over the stored ones; a sent "picture64" becomes a stored
	 * picture with a new id, served at pictureUrl + id + "/" + size.
	 */
	synchronized JsonObject saveProfile(Account account, JsonObject sent, String pictureUrl) {
		String picture64 = string(sent, "picture64");
		sent.remove("picture64");
		for (Map.Entry<String, JsonElement> entry : sent.entrySet()) {
			if (!entry.getKey().startsWith("ignore_for_api") && !"id".equals(entry.getKey())) {
				account.profile.add(entry.getKey(), entry.getValue());
			}
		}
		if (picture64 != null && !picture64.isEmpty()) {
			long pictureId = nextId++;
			pictures.put(pictureId, java.util.Base64.getMimeDecoder().decode(picture64));
			account.profile.addProperty("picture_id", pictureId);
			account.profile.addProperty("picture_440", pictureUrl + pictureId + "/440");
		}
		if (account.profile.get("contacts") instanceof JsonArray) {
			for (JsonElement contact : account.profile.getAsJsonArray("contacts")) {
				JsonElement id = contact.getAsJsonObject().get("id");
				if (id == null || id.isJsonNull() || id.getAsLong() == 0) {
					contact.getAsJsonObject().addProperty("id", nextId++);
				}
			}
		}
		updateZones(account);
		return account.profile.deepCopy();
	}

	synchronized byte[] picture(long id) {
		return pictures.get(id);
	}

	private static int maxHeartRate(Account account) {
		int age = DEFAULT_AGE;
		String birthday = firstDate(account.profile, "birthday");
		if (birthday != null) {
			age = Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
		}
		return 220 - age;
	}

	/** Computes the zones of the account's current heart-rate zone bundle from its profile. */
	private static void updateZones(Account account) {
		JsonArray bundles = account.kind("bundles");
		JsonObject bundle = bundles.get(bundles.size() - 1).getAsJsonObject();
		int max = maxHeartRate(account);
		JsonObject zones = new JsonObject();
		for (int i = 0; i < ZONES.length; i++) {
			JsonObject zone = new JsonObject();
			zone.addProperty("name", ZONES[i][0]);
			zone.addProperty("abbr", ZONES[i][1]);
			zone.addProperty("color", ZONES[i][2]);
			zone.addProperty("min", max * Integer.parseInt(ZONES[i][3]) / 100);
			zone.addProperty("max", i + 1 < ZONES.length ? max * Integer.parseInt(ZONES[i + 1][3]) / 100 : max);
			zones.add("x" + (i + 1), zone);
		}
		bundle.add("zones", zones);
	}

	/**
	 * Every account ranked by the minutes of its done workouts this week (Monday to Sunday); the
	 * trend is the change of place against last week, the progress the percent of the leader.
	 */
	synchronized JsonArray leaderboard() {
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		final Map<Account, Integer> points = minutes(monday);
		Map<Account, Integer> lastWeek = minutes(monday.minusDays(7));
		List<Account> ranked = rank(points);
		List<Account> rankedLastWeek = rank(lastWeek);
		JsonArray answer = new JsonArray();
		int top = ranked.isEmpty() ? 0 : points.get(ranked.get(0));
		for (int i = 0; i < ranked.size(); i++) {
			Account account = ranked.get(i);
			JsonObject entry = new JsonObject();
			entry.addProperty("place", i + 1);
			entry.addProperty("name", name(account));
			entry.addProperty("points", points.get(account));
			entry.addProperty("progress", top == 0 ? 0 : points.get(account) * 100 / top);
			entry.addProperty("trend", rankedLastWeek.indexOf(account) - i);
			entry.addProperty("user_id", account.id);
			entry.add("picture_id", account.profile.get("picture_id"));
			answer.add(entry);
		}
		return answer;
	}

	private Map<Account, Integer> minutes(LocalDate monday) {
		Map<Account, Integer> minutes = new HashMap<Account, Integer>();
		for (Account account : accounts) {
			int sum = 0;
			for (JsonElement workout : account.kind("workouts")) {
				JsonElement duration = workout.getAsJsonObject().get("duration");
				if (inWeek("workouts", workout.getAsJsonObject(), monday) && duration != null && !duration.isJsonNull()) {
					sum += duration.getAsInt();
				}
			}
			minutes.put(account, sum / 60);
		}
		return minutes;
	}

	private static List<Account> rank(final Map<Account, Integer> points) {
		List<Account> ranked = new ArrayList<Account>(points.keySet());
		Collections.sort(ranked, new Comparator<Account>() {
			@Override
			public int compare(Account a, Account b) {
				int byPoints = points.get(b).compareTo(points.get(a));
				return byPoints != 0 ? byPoints : a.id - b.id;
			}
		});
		return ranked;
	}
}
