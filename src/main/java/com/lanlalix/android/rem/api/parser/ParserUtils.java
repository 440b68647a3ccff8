package com.lanlalix.android.rem.api.parser;

import com.lanlalix.android.rem.api.APIHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class that helps in obtaining data from JSON objects. Includes functions to parser
 * images and calendar information.
 */
public class ParserUtils {

    /**
     * Parses the given JSON to obtain the URL of the image with given key from the given JSON.
     *
     * @param json The JSON to get the URL from.
     * @param key The String from which to obtain the link of the image from the JSON.
     * @return The String representation of the image URL or null if can't be obtained.
     */
    public static final String getImageURL(final JSONObject json, final String key) {

        try {
            // Remember the image.
            String url = json.getString(key);

            // Android's getString turns a JSON null into the text "null", so both that and an
            // empty string mean no image.
            if (! "null".equals(url) && !url.isEmpty()) {
                // Server-relative paths get the server prefix. "/img/a.jpg" becomes
                // SERVER_HTTPS_URL + "/img/a.jpg". External URLs are used as they are.
                return APIHelper.IMAGES_FROM_EXTERNAL_SERVER ? url : APIHelper.SERVER_HTTPS_URL +  url;
            }

        } catch (JSONException e) {

        }
        // return null
        return null;
    }

    /**
     * Parses the given JSON to obtain the Date of the event with given key from the given JSON.
     *
     * @param json The JSON to get the date from.
     * @param key The String from which to obtain the Date of the event from the JSON.
     * @return The Calendar with the Date, or null if the key is missing or holds no valid date.
     */
    public static final Calendar getDate(final JSONObject json, final String key) {

        // Check if we have the key inside the JSON.
        if (!json.has(key)) {
            // We don't so return null.
            return null;
        }

        // We have the key so create a new Calendar.
        Calendar calendar = Calendar.getInstance();

        // Now check if we have the date.
        try {
            // Try setting the date in our calendar object.
            calendar.setTime(getDateFormat().parse(json.getString(key)));

        } catch (JSONException | ParseException e) {
            // A JSON null, empty or malformed value holds no date either.
            return null;
        }

        return calendar;
    }

    /**
     * @return a new instance of SimpleDateFormat that is used to format the dates received from our
     * client API.
     */
    private static SimpleDateFormat getDateFormat() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. parse() reads
        // only the leading year-month-day and ignores any trailing text.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }
}
