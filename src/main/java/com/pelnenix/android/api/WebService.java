package com.pelnenix.android.api;

import com.google.gson.JsonParseException;
import com.pelnenix.android.api.authentication.GoogleAuth;
import com.pelnenix.android.library.utils.Logger;
import com.pelnenix.android.utils.LogUtils;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public abstract class WebService {

	private static final String TAG = WebService.class.getSimpleName();

    // -------------------------------------------------------------------------------------
    // Endpoints
    // -------------------------------------------------------------------------------------

    /** Google Plus API endpoint; the system property "pelnenix.google.url" points it elsewhere (e.g. at this machine) */
    public static final String ENDPOINT_GOOGLE_PLUS_PEOPLE = System.getProperty("pelnenix.google.url", "https://www.googleapis.com/plus/v1/people");

    // -------------------------------------------------------------------------------------
    // Parameters
    // -------------------------------------------------------------------------------------

    /**
     * Error handler for Retrofit communication: HTTP response errors and connectivity problems.
     */
    private static ErrorHandler sErrorHandler = new ErrorHandler() {
        // Only logs; the same RetrofitError is returned, so callers receive it unchanged. Errors
        // with no cause are not logged here. Null pointer and JSON parse causes are also passed to
        // LogUtils.onError, then logged like any other cause.
        @Override
        public Throwable handleError(RetrofitError cause) {
            Throwable error = cause.getCause();
            if (error != null) {
                if (error instanceof NullPointerException || error instanceof JsonParseException) {
                    LogUtils.onError(TAG, cause.getUrl(), error);
                }
                Logger.e(TAG, cause.getUrl(), error);
            }
			return cause;
        }
    };

    // -------------------------------------------------------------------------------------
    // API IMPLEMENTATION
    // -------------------------------------------------------------------------------------

	/**
	 * Interface for Retrofit GET requests
	 *
	 */
	public interface GETEndpoint {

        /**
         * Get Google+ me user profile
         *
         * @param accessToken oauth2 access token
         */
        @GET("/me")
        GoogleAuth.PlusProfile googlePlusProfileMe(@Query("access_token") String accessToken);

    }

	/**
	 * Build a {@link retrofit.RestAdapter} and return a ready to use {@link GETEndpoint}.
	 * 
	 * @param endpoint request endpoint
	 * @return a new instance of {@link GETEndpoint}
	 */
	public static synchronized GETEndpoint get(String endpoint) {
        // A new adapter is built on every call. LogLevel.NONE keeps Retrofit from logging request
        // URLs, including the access_token query parameter.
        RestAdapter.Builder builder = new RestAdapter.Builder()
			.setEndpoint(endpoint)
			.setErrorHandler(sErrorHandler)
			.setLogLevel(RestAdapter.LogLevel.NONE);

		return builder.build().create(GETEndpoint.class);
	}
	
}
