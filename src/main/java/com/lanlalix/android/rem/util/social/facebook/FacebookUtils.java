/*
 * Turns a Facebook access token into the app's Authorization model by asking the Graph API for the
 * current user's id, name and email, and reports the outcome through Callback. The request runs
 * asynchronously, so the callback fires later from the SDK's completion handler. The private
 * builder fills in the provider name, the token string, an empty secret token and a profile
 * picture address built from the user id. Logout delegates to the SDK's login manager.
 */
package com.lanlalix.android.rem.util.social.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.util.social.Callback;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUtils {

    /**
     * Permission scopes requested at login; the email scope is what lets the email field below be
     * returned.
     */
    public static List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email");
    public static List<String> WRITE_PERMISSIONS = Arrays.asList("publish_actions");


    public static void createAuthorization(final AccessToken accessToken, final Callback<Authorization> callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    String userId = object.getString("id");
                    String username = object.getString("name");
                    // getString throws when a field is absent, for example when email was not
                    // granted, and the catch turns that into a failure with the exception message.
                    String email = object.getString("email");

                    Authorization authorization = createAuthorization(accessToken, userId, username, email);
                    callback.success(authorization);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    callback.failure(ex.getMessage());
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private static Authorization createAuthorization(AccessToken token, String userId, String username, String email) {
        return new Authorization("facebook", userId, token.getToken(), "", username, getProfileImage(userId), email);
    }

    public static String getProfileImage(String userId) {
        return "https://graph.facebook.com/" + userId + "/picture?width=150";
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }
}
