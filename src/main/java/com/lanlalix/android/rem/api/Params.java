package com.lanlalix.android.rem.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** 
 * A class that collects request parameters as a URL-encoded query string.
 */
public class Params {

	//The encoded query
	private String mQuery = "";

	/**
	 * Add a new variable with the name 'key' and with the value 'value'.
	 * @param key The name of the variable.
	 * @param value The value of the variable.
	 */
	public synchronized void add (String key, String value) {

		try {
			// "&" is added only after the first pair, so add("a","b c") then add("d","e") gives
			// "?a=b+c&d=e".
			if (!mQuery.trim().equals("")) mQuery += "&";
			mQuery += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException (e.getMessage());
		}
	}

	/**
	 * Return the parameters in form of URL String.
	 */
	@Override
	public String toString () {

		// With no pairs added, this returns just "?".
		return "?" + mQuery;
	}
}
