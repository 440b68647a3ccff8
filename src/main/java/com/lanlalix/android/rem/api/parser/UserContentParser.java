package com.lanlalix.android.rem.api.parser;

import com.lanlalix.android.rem.api.model.UserContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser class that converts a JSON object into a list of UserContent objects. This parser is
 * currently being used when parsing the user info since it includes the user's contents.
 */
public class UserContentParser extends GlobalParser<List<UserContent>>{

    /*
     * (non-Javadoc) @see
     * com.lanlalix.android.rem.api.parser.GlobalParser#doParser(org.json.JSONObject)
     */
    @Override
    protected List<UserContent> doParser(JSONObject json) {

        // Stays empty when "contents" is missing.
        List<UserContent> userContents = new ArrayList<UserContent>();

        try {

            // Extract the array of contents
            JSONArray contentsArray = json.getJSONArray("contents");

            // Extract the information from each JSON into a UserContent vo
            for (int i = 0; i < contentsArray.length(); i++) {

                // Extract the data somehow
                UserContent userContent = userContentParser((JSONObject) contentsArray.get(i));
                // A content that fails to parse is added as null, so the list can hold null
                // entries.
                userContents.add(userContent);

            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        return userContents;
    }

    /**
     * Parses a single user content JSON into a UserContent, or null if it can't be parsed.
     */
    private UserContent userContentParser(JSONObject json) {

        try {

            // A JSON null id becomes -1; a missing id throws and the whole entry becomes null.
            int id = json.isNull("id") ? -1 : json.getInt("id");
            int dedicatedTime = json.getInt("dedicated_time");
            int sessionsCount = json.getInt("sessions_count");
            boolean completed = json.getBoolean("completed");

            return new UserContent(id, dedicatedTime, sessionsCount, completed);

        } catch (JSONException e) {

            e.printStackTrace();
            return null;

        }
    }
}
