package com.lanlalix.android.rem.api.parser;

import com.lanlalix.android.rem.api.model.Authorization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will parse a client JSON response onto an Authorization object
 * that the app can use to display / populate user data.
 */
public class AuthorizationParser extends GlobalParser<Authorization> {

    /*
     * (non-Javadoc) @see
     * com.lanlalix.android.rem.api.parser.GlobalParser#doParser(org.json.JSONObject)
     */
    @Override
    protected Authorization doParser(JSONObject json) {

        try {

            String provider = json.getString("provider");
            String uid = json.getString("uid");
            String token = json.getString("token");
            String tokenSecret = json.getString("token_secret");

            // Every field is required; if any is missing the identity yields null and the list
            // parser drops it.
            return new Authorization(provider, uid, token, tokenSecret);

        } catch (JSONException e) {
            return null;
        }
    }
}
