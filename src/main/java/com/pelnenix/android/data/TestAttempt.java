/*
 * Holds the measurements of one test attempt as text and serializes them with Gson under the names
 * in @SerializedName. Each measurement is stored twice: once in its own String field and once in
 * fieldMap, keyed by the same name. The constructors copy the fields into the map. The unit-aware
 * getters and setters read and write only the map, and populateAttemptFromFields copies the map
 * back into the fields. In the map, lengths are in meters, speeds in meters per second and
 * durations in seconds; the unit suffix of each FIELDS key picks the conversion on the way in and
 * out.
 */
package com.pelnenix.android.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pelnenix.android.library.utils.UnitConversions;
import com.pelnenix.android.utils.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TestAttempt {
	/**
	 * DOUBLE and INTEGER are the two codes used in INPUT_TYPE.
	 */
	public static final int					DOUBLE				= 0;
	public static final int					INTEGER				= 1;

	/**
	 * INPUT_TYPE, DIGIT_LIMITS, LABELS, UNITS and FIELDS each have 23 entries and share one index.
	 * Entry 0 is the INTEGER field "Repetitions", counted in "x", with key "fld_repetitions", so
	 * an entry added to one table must go into all of them at the same position.
	 */
	public static final int[]				INPUT_TYPE			= { 	INTEGER, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE, DOUBLE,
																			INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, DOUBLE, DOUBLE, DOUBLE, INTEGER,
																			DOUBLE, INTEGER														};
	public static final int[][]				DIGIT_LIMITS		= {
																			{ 5, 0 }, { 2, 0 }, { 2, 0 }, { 2, 0 }, { 4, 6 },
																			{ 7, 3 }, { 9, 1 }, { 5, 4 }, { 2, 0 }, { 2, 0 },
																			{ 4, 4 }, { 5, 0 }, { 5, 0 }, { 5, 0 }, { 3, 0 },
																			{ 3, 0 }, { 3, 0 }, { 3, 1 }, { 5, 3 }, { 4, 1 },
																			{ 10, 0 }, { 10, 3 }, { 3, 0 }
																	};

	public static final String[]			LABELS				= { "Repetitions", "Duration", "Duration", "Duration", "Distance", "Distance", "Distance", "Speed", "Speed", "Speed", "Speed", "Cadence", "Strokes", "Power", "Heartrate", "Avg heartrate", "Max heartrate", "Lactate", "Mass", "Points", "Value", "Formula", "Percentage" };
	public static final String[]			UNITS				= { "x", "hh:mm:ss.00", "mm:ss.00", "ss.00", "km", "meters", "cm", "km/h", "min/km", "min/500m", "m/s", "rep/min", "str/min", "W", "bpm", "bpm", "bpm", "mmol/l", "kg", "", "", "a+b+c", "%" };
	/**
	 * Each key is a map tag, optionally followed by ":" and a unit type. The unit-aware methods
	 * accept only these exact strings, so "fld_length" without a suffix is ignored, while
	 * "fld_repetitions" works bare.
	 */
	public static final List<String>		FIELDS				= Arrays.asList(new String[] { "fld_repetitions", "fld_duration:hms", "fld_duration:ms", "fld_duration:s", "fld_length:si-km", "fld_length:si-m", "fld_length:si-cm", "fld_speed:si-kmh", "fld_speed:si-minkm", "fld_speed:si-min500m", "fld_speed:si-ms", "fld_cadence", "fld_strokes", "fld_power", "fld_hr", "fld_hr_avg", "fld_hr_max", "fld_lactate", "fld_mass:si-kg", "fld_points", "fld_value", "fld_formula", "fld_percentage" });

	public static final int					MILLIS_PER_HUNDRED	= 10;

	@SerializedName("ignore_for_api1")
	private long							id;
	private long							testApiId;
	private long							testResultId;
	private String							date;
	/**
	 * Each JSON name here equals the fieldMap key for the same measurement, so a map key and its
	 * serialized name are the same string.
	 */
	@Expose
	@SerializedName("fld_repetitions")
	private String							repetitions;
	@Expose
	@SerializedName("fld_duration")
	private String							duration;
	@Expose
	@SerializedName("fld_length")
	private String							length;
	@Expose
	@SerializedName("fld_speed")
	private String							speed;
	@Expose
	@SerializedName("fld_cadence")
	private String							cadence;
	@Expose
	@SerializedName("fld_strokes")
	private String							strokes;
	@Expose
	@SerializedName("fld_power")
	private String							power;
	@Expose
	@SerializedName("fld_hr")
	private String							heartRate;
	@Expose
	@SerializedName("fld_hr_avg")
	private String							averageHeartRate;
	@Expose
	@SerializedName("fld_hr_max")
	private String							maxHeartRate;
	@Expose
	@SerializedName("fld_lactate")
	private String							lactate;
	@Expose
	@SerializedName("fld_mass")
	private String							mass;
	@Expose
	@SerializedName("fld_points")
	private String							points;
	@Expose
	@SerializedName("fld_value")
	private String							value;
	@Expose
	@SerializedName("fld_formula")
	private String							formula;
	@Expose
	@SerializedName("fld_percentage")
	private String							percentage;

	/**
	 * Keyed by tag without the unit suffix. It is filled from the fields only by populateFieldMap
	 * and written back only by populateAttemptFromFields, so the two copies can differ between
	 * those calls.
	 */
	private Map<String, String>				fieldMap;

	/**
	 * The arguments run id, testResultId, then testId, which is stored as testApiId; the other
	 * constructor takes testApiId first. The map is built last so it sees the assigned values.
	 */
	public TestAttempt(long id, long testResultId, long testId, String date, String repetitions, String duration, String length, String speed, String cadence, String strokes, String power, String heartRate, String averageHeartRate, String maxHeartRate, String lactate, String mass, String points, String value, String formula, String percentage) {
		this.id = id;
		this.testResultId = testResultId;
		this.testApiId = testId;
		this.date = date;
		this.repetitions = repetitions;
		this.duration = duration;
		this.length = length;
		this.speed = speed;
		this.cadence = cadence;
		this.strokes = strokes;
		this.power = power;
		this.heartRate = heartRate;
		this.averageHeartRate = averageHeartRate;
		this.maxHeartRate = maxHeartRate;
		this.lactate = lactate;
		this.mass = mass;
		this.points = points;
		this.value = value;
		this.formula = formula;
		this.percentage = percentage;

		populateFieldMap();
	}

	/**
	 * Leaves id at 0 and every measurement null, so the map holds only nulls and hasData returns
	 * false until a value is written.
	 */
	public TestAttempt(long testApiId, long testResultId) {
		this.testApiId = testApiId;
		this.testResultId = testResultId;

		populateFieldMap();
	}

	/**
	 * Replaces the whole map, so any edits held in the old map and not yet copied back are
	 * dropped.
	 */
	private void populateFieldMap() {
		fieldMap = new LinkedHashMap<String, String>();

		fieldMap.put("fld_repetitions", getRepetitions());
		fieldMap.put("fld_duration", getDuration());
		fieldMap.put("fld_length", getLength());
		fieldMap.put("fld_speed", getSpeed());
		fieldMap.put("fld_cadence", getCadence());
		fieldMap.put("fld_strokes", getStrokes());
		fieldMap.put("fld_power", getPower());
		fieldMap.put("fld_hr", getHeartRate());
		fieldMap.put("fld_hr_avg", getAverageHeartRate());
		fieldMap.put("fld_hr_max", getMaxHeartRate());
		fieldMap.put("fld_lactate", getLactate());
		fieldMap.put("fld_mass", getMass());
		fieldMap.put("fld_points", getPoints());
		fieldMap.put("fld_value", getValue());
		fieldMap.put("fld_formula", getFormula());
		fieldMap.put("fld_percentage", getPercentage());
	}

	/**
	 * A null map is first rebuilt from the fields. Only null entries count as missing, so an empty
	 * string counts as data.
	 */
	public boolean hasData() {
		if (fieldMap == null)
			populateFieldMap();

		for (String key : fieldMap.keySet())
			if (fieldMap.get(key) != null)
				return true;

		return false;
	}

	/**
	 * Copies every map entry into its field; a key absent from the map sets that field to null.
	 * Call this after setFieldValue or setDurationValue so the getters and Gson see the new
	 * values.
	 */
	public void populateAttemptFromFields() {
		setRepetitions(fieldMap.get("fld_repetitions"));
		setDuration(fieldMap.get("fld_duration"));
		setLength(fieldMap.get("fld_length"));
		setSpeed(fieldMap.get("fld_speed"));
		setCadence(fieldMap.get("fld_cadence"));
		setStrokes(fieldMap.get("fld_strokes"));
		setPower(fieldMap.get("fld_power"));
		setHeartRate(fieldMap.get("fld_hr"));
		setAverageHeartRate(fieldMap.get("fld_hr_avg"));
		setMaxHeartRate(fieldMap.get("fld_hr_max"));
		setLactate(fieldMap.get("fld_lactate"));
		setMass(fieldMap.get("fld_mass"));
		setPoints(fieldMap.get("fld_points"));
		setValue(fieldMap.get("fld_value"));
		setFormula(fieldMap.get("fld_formula"));
		setPercentage(fieldMap.get("fld_percentage"));
	}

	/**
	 * Returns null when the key is not in FIELDS or its map entry is null; fieldMap must not be
	 * null. A stored length "2.5" read as "fld_length:si-cm" gives 250.0. Speed is converted only
	 * for si-kmh and si-ms, so pace keys return null here and are read through getDurationValue.
	 * Every other tag parses the stored text as it is and ignores the suffix, so "fld_duration:ms"
	 * gives seconds.
	 */
	public Double getFieldValue(String field) {
		Double fieldValue = null;
		String tag, type;

		String[] tokens = field.split(":");
		tag = tokens[0];
		type = tokens.length > 1 ? tokens[1] : "";

		// The FIELDS check uses the full key with its suffix, but the map lookup uses only the
		// tag.
		if (FIELDS.indexOf(field) != -1) {
			if (fieldMap.get(tag) != null) {
				if (tag.equals("fld_length")) {
					// nominal value length is in meter
					if (type.equals("si-km"))
						fieldValue = UnitConversions.distanceMeterToKilometer(Utils.parseDouble(fieldMap.get(tag), 0.0));
					else if (type.equals("si-m"))
						fieldValue = Utils.parseDouble(fieldMap.get(tag), 0.0);
					else if (type.equals("si-cm"))
						fieldValue = Utils.parseDouble(fieldMap.get(tag), 0.0) * 100;

				} else if (tag.equals("fld_speed")) {
					// nominal value speed is in meter per second
					if (type.equals("si-kmh"))
						fieldValue = UnitConversions.speedMeterPerSecondToKilometerPerHour(Utils.parseDouble(fieldMap.get(tag), 0.0));
					else if (type.equals("si-ms"))
						fieldValue = Utils.parseDouble(fieldMap.get(tag), 0.0);

				} else {
					fieldValue = Utils.parseDouble(fieldMap.get(tag), 0.0);
				}
			}
		}

		return fieldValue;
	}

	/**
	 * Inverse of getFieldValue: converts raw from the unit in field to the stored unit, so 250 as
	 * "fld_length:si-cm" is stored as "2.5". A null raw clears the entry. Speed is taken in km/h or
	 * m/s; pace is written by setDurationValue.
	 */
	public void setFieldValue(String field, Double raw) {
		String tag, type;

		String[] tokens = field.split(":");
		tag = tokens[0];
		type = tokens.length > 1 ? tokens[1] : "";

		// Writes only the map, and an unlisted key does nothing. A non-null value under a pace
		// suffix matches neither speed branch and leaves the entry unchanged.
		if (FIELDS.indexOf(field) != -1) {
			if (raw == null) {
				fieldMap.put(tag, null);
			} else {

				if (tag.equals("fld_length")) {
					// nominal value length is in meter
					if (type.equals("si-km"))
						fieldMap.put(tag, String.valueOf(UnitConversions.distanceKilometerToMeter(raw)));
					else if (type.equals("si-m"))
						fieldMap.put(tag, String.valueOf(raw));
					else if (type.equals("si-cm"))
						fieldMap.put(tag, String.valueOf(raw / 100.0));

				} else if (tag.equals("fld_speed")) {
					// nominal value speed is in meter per second
					if (type.equals("si-kmh"))
						fieldMap.put(tag, String.valueOf(UnitConversions.speedKilometerPerHourToMeterPerSecond(raw)));
					else if (type.equals("si-ms"))
						fieldMap.put(tag, String.valueOf(raw));

				} else {
					fieldMap.put(tag, String.valueOf(raw));

				}
			}
		}
	}

	/**
	 * For example, 7 becomes "0:00:07"; used when the type contains neither "h" nor "m", as with
	 * "s".
	 */
	private String getHMS(int seconds) {
		return String.format(Locale.US, "0:00:%02d", seconds);
	}

	/**
	 * For example, 125 becomes "0:02:05".
	 */
	private String getHMSS(int seconds) {
		int m = (int) (seconds / 60);
		int s = seconds % 60;
		return String.format(Locale.US, "0:%02d:%02d", m, s);
	}

	/**
	 * Splits millis into whole seconds and hundredths, both rounded down, so 65432 gives 65 s and
	 * 43. With hmmss00 the seconds always go through Utils.getHMMSS. Otherwise a type containing
	 * "h" uses Utils.getHMMSS, and one containing "m" ("ms", "si-minkm", "si-min500m") uses
	 * getHMSS, so "ms" with 65432 yields "0:01:05:43".
	 */
	private String getTimeString(String type, int millis, boolean hmmss00) {

		// round hundreds to floor
		int hundreds = (int) ((millis % 1000) / 10.0);
		String time = null;
		int seconds = (int) (millis / 1000.0);
		if (hmmss00) {
			String h = Utils.getHMMSS(seconds);
			time = String.format("%s:%02d", h, hundreds);
		} else {
			String h;
			if (type.contains("h"))
				h = Utils.getHMMSS(seconds);
			else if (type.contains("m"))
				h = getHMSS(seconds);
			else
				h = getHMS(seconds);
			time = String.format("%s:%02d", h, hundreds);
		}
		return time;
	}

	/**
	 * Returns null when the key is unlisted, the entry is null, the value parses to 0, or the tag
	 * is neither duration nor speed. A stored duration of "83.456" seconds becomes 83456 ms and,
	 * for "ms", "0:01:23:45".
	 */
	public String getDurationValue(String field, boolean hmmss00) {
		String tag, type;
		String[] tokens = field.split(":");
		tag = tokens[0];
		type = tokens.length > 1 ? tokens[1] : "";

		if (FIELDS.indexOf(field) != -1) {
			if (fieldMap.get(tag) == null) {
				return null;
			} else {
				if (tag.equals("fld_duration")) {
					// stored duration is in seconds
					Double duration = Utils.parseDouble(fieldMap.get(tag), 0.0);
					if (duration != 0) {
						int millis = (int) Math.round(duration * 1000);
						return getTimeString(type, millis, hmmss00);
					}
				} else if (tag.equals("fld_speed")) {
					Double pace = Utils.parseDouble(fieldMap.get(tag), 0.0);
					if (pace != 0) {
						// Turns stored m/s into time per km, or per 500 m when the type contains
						// "500m". At 4.0 m/s that is 1000*1000/4 = 250000 ms ("0:04:10:00") per km
						// and 125000 ms per 500 m. Any other speed suffix, si-kmh included, is
						// treated as per km. Math.min keeps the result of very low speeds within
						// int range before the cast.
						int intTo = (type.contains("500m")) ? 2 : 1; // 500m or km
						int millis = (int) Math.min(Integer.MAX_VALUE, Math.round(1000.0 * (1000.0 / intTo) / pace));
						return getTimeString(type, millis, hmmss00);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reverses getDurationValue, with from in milliseconds, and writes only the map. A duration is
	 * stored unrounded in seconds, so 83456 becomes "83.456". Pace is first rounded to whole ms
	 * and stored as m/s: 250000 per km gives 1000000/250000 = "4.0", and 125000 per 500 m also
	 * gives "4.0". The si-kmh and si-ms keys write nothing.
	 */
	public void setDurationValue(String field, double from) {

		long millis = Math.round(from);
		String tag, type;
		String[] tokens = field.split(":");
		tag = tokens[0];
		type = tokens.length > 1 ? tokens[1] : "";

		if (FIELDS.indexOf(field) != -1) {
			if (tag.equals("fld_duration")) {
				fieldMap.put(tag, String.valueOf(from / 1000.0));
			} else if (type.contains("minkm")) {
				fieldMap.put(tag, String.valueOf(1000000.0 / millis));
			} else if (type.contains("min500m")) {
				fieldMap.put(tag, String.valueOf(500000.0 / millis));
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTestApiId() {
		return testApiId;
	}

	public void setTestApiId(long testApiId) {
		this.testApiId = testApiId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getTestResultId() {
		return testResultId;
	}

	public void setTestResultId(long testResultId) {
		this.testResultId = testResultId;
	}

	public String getRepetitions() {
		return repetitions;
	}

	/**
	 * Setters like this change only the field. The map keeps its older copy, because
	 * populateFieldMap runs only from the constructors and from hasData when the map is null.
	 */
	public void setRepetitions(String repetitions) {
		this.repetitions = repetitions;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getCadence() {
		return cadence;
	}

	public void setCadence(String cadence) {
		this.cadence = cadence;
	}

	public String getStrokes() {
		return strokes;
	}

	public void setStrokes(String strokes) {
		this.strokes = strokes;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(String heartRate) {
		this.heartRate = heartRate;
	}

	public String getAverageHeartRate() {
		return averageHeartRate;
	}

	public void setAverageHeartRate(String averageHeartRate) {
		this.averageHeartRate = averageHeartRate;
	}

	public String getMaxHeartRate() {
		return maxHeartRate;
	}

	public void setMaxHeartRate(String maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public String getLactate() {
		return lactate;
	}

	public void setLactate(String lactate) {
		this.lactate = lactate;
	}

	public String getMass() {
		return mass;
	}

	public void setMass(String mass) {
		this.mass = mass;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	/**
	 * Returns the map itself, so edits made through it are what getFieldValue, getDurationValue
	 * and populateAttemptFromFields see.
	 */
	public Map<String, String> getFieldMap() {
		return fieldMap;
	}

	/**
	 * Keys must be bare tags such as "fld_length" for the other methods to find the values. A null
	 * map is rebuilt only by hasData.
	 */
	public void setFieldMap(Map<String, String> fieldMap) {
		this.fieldMap = fieldMap;
	}

}
