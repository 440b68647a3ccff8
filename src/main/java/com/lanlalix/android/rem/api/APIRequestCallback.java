/*
 * Turns a raw response string into a parsed result and hands it, or an APIError, to a listener on
 * the Activity's UI thread. setListener must be called before onSuccess or onFailure; setParser is
 * optional, and both setters return this for chaining. Parsing runs on the calling thread, and
 * only the listener calls are posted.
 */
package com.lanlalix.android.rem.api;

import android.app.Activity;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.parser.GlobalParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequestCallback<P extends GlobalParser> {

	private Activity mActivity;
	private OnFinishRequestListener mListener;
	private P mParser;
	
	public interface OnFinishRequestListener <T> {
		
		void onSuccess (T result);
		void onFailure (APIError error);
	}
	
	public interface OnLoginFinishRequestListener extends OnSaveUserFinishRequestListener {
		
		void onUserNotFound (Authorization auth);
	}
	
	public interface OnSaveUserFinishRequestListener extends OnFinishRequestListener <User> {
		
		void saveUser (User user);
	}
	
	public APIRequestCallback(Activity activity) {
		
		mActivity = activity;
	}
	
	public APIRequestCallback setListener (OnFinishRequestListener listener) {
		
		mListener = listener;
		return this;
	}
	
	public APIRequestCallback setParser (P parser) {
		
		mParser = parser;
		return this;
	}
	
	public void onSuccess (String response) {

		// The check runs on the caller's thread before anything is posted, so a missing listener
		// throws here rather than on the UI thread.
		checkListener();
		
		// With no parser the response body is ignored and the listener receives null.
		if (mParser == null) {
			
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					mListener.onSuccess(null);	
				}
			});
		}
		else {
			
			try {
				// Tries to read the response as a JSON object first and then as an array; for
				// example "[1,2]" fails as an object and succeeds as an array. Text that is
				// neither is reported through onFailure with the UNKNOWN code.
				JSONObject json = new JSONObject (response);				
				final Object result = mParser.parser (json);	
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						mListener.onSuccess(result);	
					}
				});
			}
			catch (JSONException j) {
				try {
					JSONArray json = new JSONArray (response);					
					final Object result = mParser.parser (json);	
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							mListener.onSuccess(result);	
						}
					});
				} 
				catch (JSONException e) {
					e.printStackTrace();
					onFailure(new APIError(APIHelper.ERRORS.UNKNOWN, mActivity.getString(R.string.error_something_wrong)));
				}
			}
		}
	}
	
	public void onFailure (final APIError error) {
		
		checkListener();
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				mListener.onFailure(error);
			}
		});
	}
	
	private void checkListener () {
		
		if (mListener == null) {
			
			throw new RuntimeException ("You must set a listener for " + APIRequestCallback.class.getName());
		}
	}
	
}
