/*
 * Reads the nested "event" object of a response into an Event, returning null when a required
 * field is missing or mistyped, so GlobalParser's array parsing drops that element.
 */
package com.lanlalix.android.rem.api.parser;

import com.lanlalix.android.rem.api.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventParser extends GlobalParser<Event>{

    @Override
    protected Event doParser(JSONObject json) {

        try {
            JSONObject event = json.getJSONObject("event");

            int id = event.getInt("id");
            int contentId = event.getInt("content_id");
            int duration = event.getInt("duration");
            boolean causesCompletion = event.getBoolean("causes_content_completion");
            // optInt gives 0 when a feeling is absent, so missing feelings never fail the parse.
            int preFeeling = event.optInt("pre_feeling");
            int postFeeling = event.optInt("post_feeling");

            return new Event(id, contentId, duration, causesCompletion, preFeeling, postFeeling);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
