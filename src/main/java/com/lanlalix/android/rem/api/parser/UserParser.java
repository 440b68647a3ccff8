package com.lanlalix.android.rem.api.parser;

import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser class that converts a JSON object into a User object.
 */
public class UserParser extends GlobalParser<User>{

    /*
     * (non-Javadoc) @see
     * com.lanlalix.android.rem.api.parser.GlobalParser#doParser(org.json.JSONObject)
     */
    @Override
    protected User doParser(JSONObject jsonRes) {

        User user;
        JSONObject userJSON;

        try {

            userJSON = jsonRes.getJSONObject("user");
            // Extract the information from the user JSON into a User vo
            int id = userJSON.getInt("id");
            // optString gives "" when email or api_key is missing. The other fields are required,
            // and any missing one makes the whole user null.
            String email = userJSON.optString("email");
            String apiKey = userJSON.optString("api_key");
            String genderStr = userJSON.getString("gender");
            String name = userJSON.getString("name");
            String surname = userJSON.getString("surname");
            String dob = userJSON.getString("date_of_birth");
            String imageUrlThumb = ParserUtils.getImageURL(userJSON, "image_thumb_url");
            String imageUrl = ParserUtils.getImageURL(userJSON, "image_url");
            Calendar createdAt = ParserUtils.getDate(userJSON, "created_at");
            boolean hasPurchasedRemPack = userJSON.getBoolean("has_purchased_rem_pack");

            // Create the new User.
            user = new User(id, email, apiKey, User.GENDER.getEnum(genderStr), name, surname, dob, createdAt, imageUrlThumb, imageUrl, hasPurchasedRemPack);

        } catch (JSONException e) {

            e.printStackTrace();
            return null;

        }

        // Identities are optional: a missing array keeps the user without authorizations, and
        // malformed entries are skipped by the list parser.
        try {
            // The API sends us all of the identities linked to this user's id. Extract the
            // identities from the JSON and add all of them to the user object.
            JSONArray identitiesArray = userJSON.getJSONArray("identities");

            AuthorizationParser authorizationParser = new AuthorizationParser();

            List<Authorization> authorizations = authorizationParser.parser(identitiesArray);

            // Add all of the authorizations to our user object.
            for (Authorization authorization : authorizations) {
                user.addAuthorization(authorization);
            }

        } catch (JSONException e) {
            // No identities, return the user without authorizations.
        }

        return user;
    }
}
