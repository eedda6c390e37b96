/*
 * get, post and invitation build their RestAdapter through adapter(Context), which adds the query
 * parameters to every request, while auth uses adapter() alone. All adapters share the base URL
 * from endpoint(), the one error handler and Retrofit logging switched off. The interfaces only
 * declare paths, parameters and bodies; Retrofit turns each method into a synchronous HTTP call,
 * except InvitationEndpoint.request, which answers through its callback. The user id and agreement
 * are read when an adapter is built, so an endpoint must be taken again after they change.
 */
package com.pelnenix.android.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnenix.android.data.APIHelper;
import com.pelnenix.android.data.Authentication;
import com.pelnenix.android.data.Competition;
import com.pelnenix.android.data.DailyMetric;
import com.pelnenix.android.data.DailyNote;
import com.pelnenix.android.data.DeletedObject;
import com.pelnenix.android.data.Event;
import com.pelnenix.android.data.HealthProblem;
import com.pelnenix.android.data.HeartRateZoneBundle;
import com.pelnenix.android.data.LeaderboardEntry;
import com.pelnenix.android.data.MemberFullProfile;
import com.pelnenix.android.data.TestResult;
import com.pelnenix.android.data.User;
import com.pelnenix.android.data.Workout;

import java.util.List;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

/**
 * Retrofit client of the app's server. Requests of a user carry the "user" and "agreement" query
 * parameters from the preferences; log-in and registration carry none.
 */
public abstract class API {

	private static final String TAG = API.class.getSimpleName();

	/**
	 * Server base URL: the system property "pelnenix.api.url" (a run or test points it at this
	 * machine), else http://localhost:8080/.
	 */
	private static String endpoint() {
		return System.getProperty("pelnenix.api.url", "http://localhost:8080/");
	}

	/**
	 * The request URL goes to LogUtils.onError, which cuts the agreement from it; the same
	 * RetrofitError is returned to the caller.
	 */
	private static ErrorHandler sErrorHandler = new ErrorHandler() {
		@Override
		public Throwable handleError(RetrofitError cause) {
			// String.valueOf turns a missing URL into the text "null" instead of failing the log
			// call.
			LogUtils.onError(TAG, String.valueOf(cause.getUrl()), cause);
			// Returning the cause unchanged lets callers catch RetrofitError itself, with its
			// response and kind kept.
			return cause;
		}
	};

	public interface GETEndpoint {
		@GET("/healthproblems")
		List<HealthProblem> healthproblems(@Query("date") String date);

		@GET("/events")
		List<Event> events(@Query("date") String date);

		@GET("/competitions")
		List<Competition> competitions(@Query("date") String date);

		/**
		 * The date goes in the path here, while the other lists send it as a date query parameter.
		 */
		@GET("/done/{date}")
		List<Workout> done(@Path("date") String date);

		@GET("/plan")
		List<Workout> plan(@Query("date") String date);

		@GET("/metrics")
		List<DailyMetric> metrics(@Query("date") String date);

		@GET("/notes")
		List<DailyNote> notes(@Query("date") String date);

		/** One workout with its waypoints. */
		@GET("/workout2/{id}")
		Workout workoutWithWaypoints(@Path("id") long apiId);

		/**
		 * Two overloads on one path: this one sends no date parameter at all.
		 */
		@GET("/test/results")
		List<TestResult> testresults();

		@GET("/test/results")
		List<TestResult> testresults(@Query("date") String date);

		@GET("/test/bundles")
		APIHelper testbundles();

		@GET("/bundles")
		List<HeartRateZoneBundle> bundles();

		@GET("/profile")
		MemberFullProfile profile();

		@GET("/leaderboard")
		List<LeaderboardEntry> leaderboard();
	}

	/**
	 * Bodies are serialised by the Gson that post(...) passes to the converter.
	 */
	public interface POSTEndpoint {
		/**
		 * A raw TypedInput bypasses the Gson converter, so this body goes out exactly as the
		 * caller built it.
		 */
		@POST("/workout2")
		APIHelper workout(@Body TypedInput body);

		@POST("/plan")
		APIHelper plans(@Body List<Workout> plans);

		@POST("/healthproblems")
		APIHelper healthproblems(@Body List<HealthProblem> healthProblems);

		@POST("/metrics")
		APIHelper metrics(@Body List<DailyMetric> dailyMetrics);

		@POST("/notes")
		APIHelper notes(@Body List<DailyNote> dailyNotes);

		@POST("/events")
		APIHelper events(@Body List<Event> events);

		@POST("/competitions")
		APIHelper competitions(@Body List<Competition> competitions);

		@POST("/test/results")
		APIHelper testresults(@Body List<TestResult> testResults);

		/** Posts {"id":..,"delete":true} items to the collection path, e.g. "test/results". */
		@POST("/{type}")
		APIHelper delete(@Body List<DeletedObject> deletedObjects, @Path(value = "type", encode = false) String objectTypeUrl);

		/**
		 * The one upload that reads a model back: the server's copy of the profile is parsed from
		 * the response.
		 */
		@POST("/profile")
		MemberFullProfile profile(@Body MemberFullProfile profile);
	}

	public interface AUTHEndpoint {
		/**
		 * Form-encoded, so the four credentials go as form fields rather than as JSON.
		 */
		@FormUrlEncoded
		@POST("/login")
		Authentication login(@Field("email") String email, @Field("password") String password,
				@Field("google_token") String googleToken, @Field("facebook_token") String facebookToken);

		@POST("/register")
		Authentication register(@Body User user);
	}

	public interface InvitationEndpoint {
		@FormUrlEncoded
		@POST("/d")
		void request(@Field("note") String note, Callback<Response> callback);
	}

	/** Logs in with the credentials given to auth(...), or registers a user. */
	public static class Auth {
		/**
		 * Built from adapter() without a Context, so no user or agreement parameters are added.
		 */
		private final AUTHEndpoint endpoint = adapter().build().create(AUTHEndpoint.class);
		private final String email;
		private final String password;
		private final String googleToken;
		private final String facebookToken;

		private Auth(String email, String password, String googleToken, String facebookToken) {
			this.email = email;
			this.password = password;
			this.googleToken = googleToken;
			this.facebookToken = facebookToken;
		}

		public Authentication login() {
			// Runs the request synchronously and returns the parsed Authentication, or throws the
			// RetrofitError from the error handler.
			return endpoint.login(email, password, googleToken, facebookToken);
		}

		public Authentication register(User user) {
			// Ignores the stored credentials; the instance from auth() with all nulls serves for
			// this.
			return endpoint.register(user);
		}
	}

	/** Sends the note given to invitation(...) with the user's agreement. */
	public static class Invitation {
		private final InvitationEndpoint endpoint;
		private final String note;

		private Invitation(InvitationEndpoint endpoint, String note) {
			this.endpoint = endpoint;
			this.note = note;
		}

		public void request(Callback<Response> callback) {
			// Returns at once; Retrofit hands the Response or the error to callback.
			endpoint.request(note, callback);
		}
	}

	private static RestAdapter.Builder adapter() {
		// LogLevel.NONE keeps Retrofit from logging request URLs and their agreement.
		return new RestAdapter.Builder()
				.setEndpoint(endpoint())
				.setErrorHandler(sErrorHandler)
				.setLogLevel(RestAdapter.LogLevel.NONE);
	}

	private static RestAdapter.Builder adapter(Context context) {
		// Captured now, so an endpoint built before log-in keeps sending the old id and agreement.
		final String user = String.valueOf(PrefUtils.getUserId(context));
		final String agreement = PrefUtils.getAgreement(context);
		// The interceptor runs for each request and adds both values to its query string.
		return adapter().setRequestInterceptor(new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				request.addQueryParam("user", user);
				request.addQueryParam("agreement", agreement);
			}
		});
	}

	public static GETEndpoint get(Context context) {
		return adapter(context).build().create(GETEndpoint.class);
	}

	/** Uploads send only the @Expose fields of the models. */
	public static POSTEndpoint post(Context context) {
		// A fresh Gson is built on every call.
		return post(context, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create());
	}

	public static POSTEndpoint post(Context context, Gson gson) {
		// Only the converter differs from get(); the user and agreement parameters are still
		// added.
		return adapter(context).setConverter(new GsonConverter(gson)).build().create(POSTEndpoint.class);
	}

	public static Auth auth(String email, String password, String googleToken, String facebookToken) {
		return new Auth(email, password, googleToken, facebookToken);
	}

	public static Auth auth() {
		// All credentials null, for register(), which does not read them.
		return new Auth(null, null, null, null);
	}

	public static Invitation invitation(Context context, String note) {
		// Uses the user's adapter, so the note is posted with the user and agreement parameters.
		return new Invitation(adapter(context).build().create(InvitationEndpoint.class), note);
	}

	/** URL of the 85-pixel picture of a member. */
	public static String image85(long pictureId) {
		return endpoint() + "picture/" + pictureId + "/85";
	}
}
