/*
 * Gathers the string constants used to talk to the server: endpoint paths, request parameter
 * names, JSON keys and error codes, grouped into nested classes that act only as namespaces. It
 * maps an APIError to a localized message by checking its code against ERRORS in a fixed order. It
 * also fills a set of static server settings from the bundled config.properties asset.
 * setGlobalConfiguration must run before any of those static settings is read, because until then
 * they hold null (or false).
 */
package com.lanlalix.android.rem.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A set of utility methods and constants for the API.
 */
public class APIHelper {

	/**
	 * Log tag for the message chosen in getError.
	 */
	private static String TAG = APIHelper.class.getSimpleName();
	
	/**
	 * These nested classes are never instantiated; their compile-time constants are read through
	 * the class name, as in APIHelper.ERRORS.UNAUTHORIZED.
	 */
	public class GLOBAL_PARAMETERS {

		public static final String API_KEY = "api_key";
		public static final String LANG = "lang";
	}
	
	/**
	 * Key names for the parts of an error object in a JSON response.
	 */
	public class EXCEPTION_JSON_ATTRIBUTES {

		public static final String EXCEPTION = "exception";
		public static final String MESSAGE = "message";
		public static final String CODE = "code";
	}
	
	/**
	 * Endpoint paths carry no leading slash.
	 */
	public class USERS_URL {
		
		public static final String LOGIN	= "users/login";
		public static final String LOGIN_WITH_API_KEY = "users/login_with_api_key";
		public static final String LOGIN_WITH_PROVIDER = "users/login_with_identity";
		public static final String REGISTER = "users/create";
		public static final String GET_PROFILE = "users/show";
		public static final String DELETE = "users/delete";
		public static final String LINK_PROVIDER = "identities/create";
		public static final String UNLINK_PROVIDER = "identities/delete";
		public static final String DELETE_USER = "users/delete";
		public static final String RESET_PASS = "users/reset_password";
		public static final String RESET_PASS_INSTRUCTIONS = "users/request_password_reset_instructions";
		public static final String UPDATE_PROFILE = "users/update";
		
	}
	
	/**
	 * Names of request parameters sent to the user endpoints.
	 */
	public class USERS_PARAMETERS {
		
		public static final String USER_EMAIL = "email";
		public static final String USER_PASSWORD = "password";
		public static final String USER_NAME = "name";
		public static final String USER_SURNAME = "surname";
		public static final String USER_SCREEN_NAME = "screen_name";
		public static final String USER_DOB = "date_of_birth";
		public static final String USER_GENDER = "gender";
		public static final String RECEIVE_NEWS = "wants_receive_news";
		public static final String USER_IMAGE = "image";
		public static final String PROVIDER_UID = "provider_uid";
		public static final String PROVIDER_TOKEN = "provider_token";
		public static final String PROVIDER_TOKEN_SECRET = "provider_token_secret";
		public static final String USER_CODE = "code";
		public static final String PROVIDER_NAME = "provider_name";
		public static final String USER_OLD_PASSWORD = "old_password";
		public static final String USER_NEW_PASSWORD = "new_password";
		public static final String USER_ID = "id";
		public static final String USER_PROFILE_PICTURE = "profile_picture";
	}
	
	/**
	 * Key names read when parsing a user object and its identity entries from JSON.
	 */
	public class USERS_JSON_ATTRIBUTES {

		public static final String USER = "user";
		public static final String USER_ID = "id";
		public static final String USER_NAME = "name";
		public static final String USER_EMAIL = "email";
		public static final String USER_API_KEY = "api_key";
		public static final String USER_IMAGE_URL = "image_url";
		public static final String USER_HAS_PURCHASED_PACK = "has_purchased_rem_pack";
		public static final String USER_DOB = "date_of_birth";
		public static final String USER_IMAGE_THUMB_URL = "image_thumb_url";
		public static final String USER_GENDER = "gender";
		public static final String USER_SURNAME = "surname";
		public static final String USER_CREATED_AT = "created_at";
		public static final String USER_AUTHORIZATIONS = "identities";
		public static final String AUTHORIZATION_ACCESS_TOKEN_SECRET = "token_secret";	
		public static final String AUTHORIZATION_ACCESS_TOKEN = "token";
		public static final String AUTHORIZATION_PROVIDER = "provider";
		public static final String AUTHORIZATION_UID = "uid";
	}

	public class EVENT_JSON_ATTRIBUTES {

		public static final String ID = "id";
		public static final String CONTENT_ID = "content_id";
		public static final String DURATION = "duration";
		public static final String CAUSES_COMPLETION = "causes_content_completion";
		public static final String PRE_FEELING = "pre_feeling";
		public static final String POST_FEELING = "post_feeling";
		public static final String EVENT = "event";
		
	}
	
	public class BACKHOME_URL {

		public static final String CREATE_EVENT = "events/create";
		public static final String SEARCH = "contents/search";
		public static final String PURCHASE = "purchases/create";
		public static final String DELETE_PURCHASE = "purchases/delete";
		public static final String BUY_WITH_PROMOCODE = "promo_code_usages/create";
		public static final String DELETE_WITH_PROMOCODE = "promo_code_usages/delete";
		
	}
	
	/**
	 * Several keys here repeat values from EVENT_JSON_ATTRIBUTES, so both classes name the same
	 * JSON fields.
	 */
	public class BACKHOME_JSON_ATTRIBUTES {

		public static final String ID = "id";
		public static final String COMPLETED = "completed";
		public static final String CONTENT_ID = "content_id";
		public static final String DURATION = "duration";
		public static final String CAUSES_COMPLETION = "causes_content_completion";
		public static final String PRE_FEELING = "pre_feeling";
		public static final String POST_FEELING = "post_feeling";
		public static final String DEDICATED_TIME = "dedicated_time";
		public static final String CONTENTS = "contents";
		public static final String SESSIONS_COUNT = "sessions_count";
		public static final String PURCHASE_ANDROID_CODE = "android_purchase_token";
		public static final String PURCHASE_ITEM_NAME = "item";
		public static final String PROMOCODE = "code";
		
	}

	/**
	 * Codes are Strings and are matched by exact text against APIError.getCode().
	 */
	public class ERRORS {

		public static final String UNKNOWN = "9001";
		public static final String NO_INTERNET_CONNECTION = "9002";
		public static final String EMAIL_REPEATED = "105";
		public static final String UNAUTHORIZED = "401";
		public static final String CODE_NOT_VALID = "104";
		public static final String NO_INTERNET_ONLINE = "9003";

		public static final String PROMO_CODE_EXPIRED = "203";
		public static final String PROMO_CODE_ALREADY_USED = "202";
		public static final String ALREADY_PURCHASED = "201";
		public static final String ENTITY_NOT_FOUND = "103";
	}
	
	/**
	 * Every field below stays null (false for the boolean) until setGlobalConfiguration runs;
	 * after it runs, a key missing from config.properties leaves its field null, since
	 * Properties.getProperty returns null for an absent key.
	 */
	public static String SERVER_HTTP_URL = null;
	public static String SERVER_HTTPS_URL = null;
	public static String API_URL = null;
	public static String CONTENT_URL = null;
	public static String SERVER_CREDENTIALS = null;
	public static String LANDING_URL = null;
	public static String FACEBOOK_NAMESPACE = null;
	public static boolean IMAGES_FROM_EXTERNAL_SERVER = false;
	public static String URL_ABOUT;
	public static String URL_TERMS_AND_CONDITIONS;
	public static String URL_PRIVACY_POLICY;
	
	//Utility methods
	
	public static boolean isEmailAlreadyUsed(APIError error) {
		
		// Calling equals on the constant means a null code yields false instead of throwing; the
		// same holds for the checks below.
		return APIHelper.ERRORS.EMAIL_REPEATED.equals(error.getCode());
	}
	
	public static boolean isEntityNotFound(APIError error) {
		
		return APIHelper.ERRORS.ENTITY_NOT_FOUND.equals(error.getCode());
	}
	
	public static boolean isUnauthorized(APIError error) {
		
		return APIHelper.ERRORS.UNAUTHORIZED.equals(error.getCode());
	}
	
	public static boolean isCodeNotValid(APIError error) {
		
		return APIHelper.ERRORS.CODE_NOT_VALID.equals(error.getCode());
	}
	
	/**
	 * Passes swipe as false, so an unmatched code falls back to error_something_wrong.
	 */
	public static String getError(Context context, APIError error) {
		
		return getError(context, error, false);
	}
	
	/**
	 * The result is always a string resource; the APIError's own message text is never used here.
	 */
	public static String getError(Context context, APIError error, boolean swipe) {
		
		String error_msg;
		// The first matching code wins, and swipe only chooses between the two fallback messages.
		// For example, code "401" gives error_unauthorized whatever swipe is, while an unlisted
		// code such as "500" gives error_something_wrong_swipe when swipe is true and
		// error_something_wrong when it is false. The no-connection message is formatted with the
		// app name as its argument.
		if (isCodeNotValid(error))
			error_msg = context.getString(R.string.error_code_not_valid);
		else if (isEmailAlreadyUsed(error))
			error_msg = context.getString(R.string.error_login_already_exists);
		else if (isUnauthorized(error)) 
			error_msg = context.getString(R.string.error_unauthorized);
		else if (APIHelper.ERRORS.NO_INTERNET_CONNECTION.equals(error.getCode()))
			error_msg = context.getString(R.string.error_no_internet_connection, Utils.getAppName(context));
		else if (APIHelper.ERRORS.NO_INTERNET_ONLINE.equals(error.getCode()))
			error_msg = context.getString(R.string.error_server_down);
		else if (swipe)
			error_msg = context.getString(R.string.error_something_wrong_swipe);
		else
			error_msg = context.getString(R.string.error_something_wrong);	
		
		// Logs at info level, so the user-facing text also appears in the device log.
		Log.i(TAG, error_msg);
		return error_msg;
	}
	
	/**
	 * Call once at startup, before anything reads the static settings. Calling it again re-reads
	 * the asset and overwrites every field.
	 */
	public static void setGlobalConfiguration(final Context c) {
		
		try {
			AssetManager am = c.getResources().getAssets();
			Properties p = new Properties();
			// Try-with-resources closes the stream even when load fails, and an IOException from
			// either open or load is caught below.
			try (InputStream in = am.open("config.properties")) {
				p.load(in);
			}
			SERVER_HTTP_URL = p.getProperty("server.url.http");
			SERVER_HTTPS_URL = p.getProperty("server.url.https");
			API_URL = p.getProperty("server.api.url");
			CONTENT_URL = p.getProperty("server.content.url");
			SERVER_CREDENTIALS = p.getProperty("server.credentials");
			LANDING_URL = p.getProperty("server.landing");
			FACEBOOK_NAMESPACE = p.getProperty("facebook.namespace");
			// Boolean.valueOf gives true only for "true" in any letter case, so a missing key or
			// any other text yields false.
			IMAGES_FROM_EXTERNAL_SERVER = Boolean.valueOf(p.getProperty("images.external"));
			// The three page URLs are plain concatenation with no separator added: if
			// server.url.http is "A/" and url_about is "about", URL_ABOUT becomes "A/about", so
			// one of the two values must carry the slash.
			URL_ABOUT = SERVER_HTTP_URL + p.getProperty("url_about");
			URL_TERMS_AND_CONDITIONS = SERVER_HTTP_URL + p.getProperty("url_terms_and_conditions");
			URL_PRIVACY_POLICY = SERVER_HTTP_URL + p.getProperty("url_privacy_policy");
		}
		catch (IOException e) {
			e.printStackTrace();
			// Both open and load happen before any field is assigned, so a read failure leaves
			// every setting at its previous value and ends the call with this unchecked exception.
			throw new RuntimeException("You must config your 'config.properties' file!!");
		}
	}
}
