package com.lanlalix.android.rem.api.okhttp;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.Params;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.APIRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for API requests using OKHTTP.
 * Has helper methods for making GET or POST requests.
 */
public abstract class AbstractAPIRequest {

    /**
     * Tag for every log line written by requests and their callbacks.
     */
    private static final String TAG = AbstractAPIRequest.class.getSimpleName();

    /** Reference to OkHttpClient */
    private final OkHttpClient mClient;

    /** Hosting activity */
    protected Activity mActivity;

    /**
     * Constructor
     * Instantiate a new OKHTTP client and stores the activity that is going to use it.
     * @param activity reference to use the context and the UI.
     */
    protected AbstractAPIRequest(final Activity activity) {
        mActivity = activity;
        // Each request object builds its own client, so clients are not shared between request
        // objects.
        mClient = getOkHttpClient();
    }

    /**
     * Returns the complete path to the given API specific path.
     *
     * @param path The path to the requested resource.
     * @return The String representing the complete URL to make a request
     */
    private static String getUrl(String path) {
        // The path is appended as is, so it must carry any leading slash that API_URL lacks.
        return new StringBuilder(APIHelper.API_URL).append(path).toString();
    }

    /**
     * Returns the resulting URL encode the given parameters to be used as the GET query for the
     * given API path.
     *
     * @param path   The path to the requested resource.
     * @param params The url parameters mapping to be url encoded for the HTTP request
     * @return The String representing the complete URL to make a request
     */
    private static String getUrl(String path, Params params) {
        // The query string comes from the string form of params, appended straight after the path.
        return new StringBuilder(APIHelper.API_URL).append(path).append(params).toString();
    }

    /**
     * Get an okHttp client that uses the default certificate and hostname verification.
     * @return OkHttpClient
     */
    public static OkHttpClient getOkHttpClient() {
        return new OkHttpClient();
    }

    /**
     * Makes an asynchronous GET request to the given API path without adding additional params.
     * All default params for an authenticated user are added automatically without the need of
     * adding the of the url parameters mapping for the HTTP request.
     *
     * @param path    The path to the requested resource.
     * @param handler Callback to handle the server response.
     */
    protected void get(String path, APIRequestCallback handler) {
        get(path, null, handler);
    }

    /**
     * Makes an asynchronous GET request to the given API path using the given params.
     * All default params for an authenticated user are added automatically.
     *
     * @param path    The path to the requested resource.
     * @param params  The url parameters mapping to be url encoded for the HTTP request.
     * @param handler Callback to handle the server response.
     */
    protected void get(String path, Params params, APIRequestCallback handler) {

        // With no connection the handler gets a "000" failure and nothing is sent.
        if (!manageInternetConnection(handler)) {
            return;
        }

        if (params == null) {
            // Defaults still need a holder, so a call with no params still sends api_key and lang.
            params = new Params();
        }

        // This adds api_key and lang to the caller's own Params object, so reusing it for a second
        // request repeats them.
        addDefaultParams(params);
        Request.Builder builder = new Request.Builder().url(getUrl(path, params)).get();
        if (Utils.isNotEmpty(APIHelper.SERVER_CREDENTIALS)) {
            builder = builder.header("Authorization", getAuthorizationHeaderValue());
        }
        Request request = builder.build();

        // Log the URL without the query, which holds the api_key
        Log.i(TAG, "GET: " + getUrl(path));
        // enqueue returns at once; APICallback runs later on an OkHttp worker thread, not the
        // caller's thread.
        mClient.newCall(request).enqueue(new APICallback(handler));
    }

    /**
     * Post a form encoding request with only the default params.
     *
     * @param path    The path to be requested
     * @param handler Callback to handle the server response
     */
    protected void post(String path, APIRequestCallback handler) {
        // An empty form still carries api_key and lang once the defaults are added.
        post(path, new FormEncodingBuilder(), handler);
    }

    /**
     * Post a form encoding request
     * @param path url (the path)
     * @param builder with the params (can be null)
     * @param handler callback
     */
    protected void post(String path, FormEncodingBuilder builder, APIRequestCallback handler) {

        if (!manageInternetConnection(handler)) {
            return;
        }

        if (builder == null) {
            builder = new FormEncodingBuilder();
        }

        // Form POSTs carry the defaults in the body, so the logged URL below holds no api_key.
        addDefaultParams(builder);

        Request.Builder requestBuilder = new Request.Builder().url(getUrl(path)).post(builder.build());;
        if (Utils.isNotEmpty(APIHelper.SERVER_CREDENTIALS)) {
            requestBuilder = requestBuilder.header("Authorization", getAuthorizationHeaderValue());
        }
        Request request = requestBuilder.build();

        Log.i(TAG, "POST: " + request.urlString());
        mClient.newCall(request).enqueue(new APICallback(handler));
    }

    /**
     * Post a multipart request
     * @param path url (the path)
     * @param builder with the params (can be null)
     * @param handler callback
     */
    protected void post(String path, MultipartBuilder builder, final APIRequestCallback handler) {

        if (!manageInternetConnection(handler)) {
            return;
        }

        if (builder == null) {
            builder = new MultipartBuilder();
        }

        addDefaultParams(builder);

        // Defaults were added before build(), because parts added afterwards are not in this body.
        Request.Builder requestBuilder = new Request.Builder().url(getUrl(path)).post(builder.build());;
        if (Utils.isNotEmpty(APIHelper.SERVER_CREDENTIALS)) {
            requestBuilder = requestBuilder.header("Authorization", getAuthorizationHeaderValue());
        }
        Request request = requestBuilder.build();

        Log.i(TAG, "POST: " + request.urlString());
        mClient.newCall(request).enqueue(new APICallback(handler));
    }

    /**
     * @return The full header value for the Authorization header by adding the "Basic " prefix to
     * the Base64 encoded SERVER_CREDENTIALS.
     */
    private String getAuthorizationHeaderValue() {
        // Example: credentials "user:pass" give "Basic dXNlcjpwYXNz". NO_WRAP keeps the value on
        // one line, as a header needs.
        return "Basic " + Base64.encodeToString(APIHelper.SERVER_CREDENTIALS.getBytes(),
                Base64.NO_WRAP);
    }

    /**
     * Add the default params.
     * These default params are the user api_key and the language.
     * @param params mapping
     */
    protected void addDefaultParams(Params params) {
        // With no stored user, neither api_key nor lang is added, not even the language.
        User user = PersistenceUtils.getInstance().getUser(mActivity);
        if (user != null) {
            params.add("api_key", user.getAccessToken());
            params.add("lang", getLang());
        }
    }

    /**
     * Add the default params.
     * These default params are the user api_key and the language.
     * @param builder mapping
     */
    protected void addDefaultParams(FormEncodingBuilder builder) {
        User user = PersistenceUtils.getInstance().getUser(mActivity);
        if (user != null) {
            builder.add("api_key", user.getAccessToken());
            builder.add("lang", getLang());
        }
    }

    /**
     * Add the default params.
     * These default params are the user api_key and the language.
     * @param builder mapping
     */
    private void addDefaultParams(MultipartBuilder builder) {
        User user = PersistenceUtils.getInstance().getUser(mActivity);
        if (user != null) {
            // Default parts are sent as plain form-data fields with no content type.
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"api_key\""),
                    RequestBody.create(null, user.getAccessToken()));
            builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"lang\""),
                    RequestBody.create(null, getLang()));
        }
    }

    /**
     * Add a param in a multipart request
     * @param builder mapping
     * @param name of the param
     * @param value of the param
     */
    protected void addMultipartParam(MultipartBuilder builder, String name, String value) {
        // The name is placed inside the quoted header value as given.
        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + name + "\""),
                RequestBody.create(null, value));
    }

    /**
     * Add a multipart param
     * @param builder mapping
     * @param name of the param
     * @param file to add
     */
    protected void addFileMultipartParam(MultipartBuilder builder, String name, File file) {
        // Every file part is named "picture" and typed image/jpg, whatever the file holds.
        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + name + "\"; filename=\"" + "picture" + "\""),
                RequestBody.create(MediaType.parse("image/jpg"), file));
    }

    /**
     * @return if the user is authenticated
     */
    protected boolean isUserAuthenticated() {
        // Authenticated here means only that a user is stored locally; the token is not checked.
        return PersistenceUtils.getInstance().getUser(mActivity) != null;
    }

    /**
     * Parses the JSON to an APIError object.
     *
     * @param response The JSON to parser
     * @return a {@link APIError} object with the error if any.
     */
    private APIError parseAPIError(String response) throws JSONException {
        // Expects {"exception":{"code":...,"message":...}}; a missing object or field throws
        // JSONException.
        final JSONObject json = new JSONObject(response).getJSONObject("exception");
        String code = json.getString("code");
        String message = json.getString("message");

        return new APIError(code, message);
    }

    /**
     * Return the lang based in the LOCALE
     */
    public final String getLang() {
        String lang = Locale.getDefault().getLanguage();
        // Locale gives a lowercase code such as "en"; any language not in ALLOWED_LANGUAGES falls
        // back to "es".
        return APIRequest.ALLOWED_LANGUAGES.contains(lang) ? lang : "es";
    }

    /**
     * Manage the internet connection.
     * If there are not internet show a toast.
     *
     * @param callback notified of the failure if there is no connection
     * @return <code>true</code> if the internet connection is acceptable.
     * <code>false</code> otherwise.
     */
    private boolean manageInternetConnection(APIRequestCallback callback) {

        if (!Utils.checkInternetConnection(mActivity)) {
            // The toast and the failure callback both fire, so callers should not show a second
            // message.
            Utils.showToast(mActivity, mActivity.getString(R.string.error_no_internet_connection, Utils.getAppName(mActivity)));
            if (callback != null) {
                callback.onFailure(new APIError("000", "No internet connection"));
            }
            return false;

        }

        return true;
    }

    /**
     * Callback to handle OKHTTP.Callback methods
     */
    private class APICallback implements Callback {

        /**
         * Reference to callback
         */
        private APIRequestCallback mCallback;

        /**
         * Constructor
         *
         * @param callback reference to the callback
         */
        public APICallback(APIRequestCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onResponse(Response response) throws IOException {

            // The body can be read only once, so it is kept as a string for both parse attempts.
            final String body = response.body().string();

            // Log only the status, the body may hold the api_key
            Log.i(TAG, "Response code: " + response.code());

            // Not successful response
            if (!response.isSuccessful()) {
                // Try to parser
                try {
                    // Parser the API error
                    if (mCallback != null) {
                        // A failed status with a parsable exception object ends here; with no
                        // callback it returns without parsing.
                        final APIError error = parseAPIError(body);
                        mCallback.onFailure(error);
                    }
                    // Exit return
                    return;
                } catch (JSONException e) {
                    // Not an API error (an HTML error page, say): still a failure, never a success
                    e.printStackTrace();
                    if (mCallback != null) {
                        mCallback.onFailure(new APIError(APIHelper.ERRORS.UNKNOWN, mActivity.getString(R.string.error_something_wrong)));
                    }
                    return;
                }
            }

            // Try to parser the string response in to JSON object
            try {
                // Parser the API error
                if (mCallback != null) {
                    // A 2xx body holding an exception object is still reported as a failure. Only
                    // bodies without one reach onSuccess.
                    final APIError error = parseAPIError(body);
                    mCallback.onFailure(error);
                }
            } catch (JSONException e) {
                // Fails throw an exception so return a success response.
                if (mCallback != null) {
                    mCallback.onSuccess(body);
                }
            }
        }

        @Override
        public void onFailure(Request request, IOException e) {
            e.printStackTrace();
            if (mCallback == null) {
                return;
            }

            // Manage the no internet connection
            if (!Utils.checkInternetConnection(mActivity)) {
                // Checked in this order, so a device with no connection reports
                // NO_INTERNET_CONNECTION rather than NO_INTERNET_ONLINE.
                mCallback.onFailure(new APIError(APIHelper.ERRORS.NO_INTERNET_CONNECTION, mActivity.getString(R.string.error_no_internet_connection, Utils.getAppName(mActivity))));

            }
            // Manage the server is down or unknown host exception
            else if (!Utils.isOnline(APIHelper.SERVER_HTTPS_URL)) {
                mCallback.onFailure(new APIError(APIHelper.ERRORS.NO_INTERNET_ONLINE, mActivity.getString(R.string.error_server_down)));

            }
            // Manage any other exception
            else {
                // UNKNOWN is the fallback once both the connection and the server check pass.
                mCallback.onFailure(new APIError(APIHelper.ERRORS.UNKNOWN, mActivity.getString(R.string.error_something_wrong)));
            }
        }
    }
}
