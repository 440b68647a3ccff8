package com.lanlalix.android.rem.api.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for creating our parsers that convert the JSONObjects retrieved from our client
 * calls into data models that our app can use. This abstract class provides two parser methods
 * and requires that derived classes implement a specific one.
 *
 * @param <E> the type of data model the parser is going to return.
 */
public abstract class GlobalParser<E> {

    /**
     * Parser non empty JSON objects.
     *
     * @param json The JSON to parser.
     * @return the instance with the parsed JSONObject.
     */
    public E parser(final JSONObject json) {

        if (json == null) {
            // A null object yields null, and subclasses never see null.
            return null;
        }

        return doParser(json);
    }

    /**
     * Parser non empty JSON arrays.
     *
     * @param jsonArray The JSON array from which we wish to parser data for this model.
     * @return the list with the parsed elements of the JSONArray.
     */
    public ArrayList<E> parser(final JSONArray jsonArray) {

        // Create new array list.
        ArrayList<E> data = new ArrayList<E>();

        // Return an empty list if the given JSON array is null.
        if (jsonArray == null) {
            // Return the list.
            return data;
        }

        // Add each element to the array list.
        for (int i = 0; i < jsonArray.length(); i++) {

            // Elements keep their array order; non-object entries and entries that parse to null
            // are left out.
            try {
                // Extract the element at index i to it's JSONObject.
                JSONObject json = jsonArray.getJSONObject(i);

                // Call the parser of the element at index i and add it to the ArrayList.
                E element = parser(json);

                // Check if we have succeeded and if so add the element.
                if (element != null) {
                    data.add(element);
                }

            } catch (JSONException e) {
                // Skip elements that are not JSON objects.
            }
        }

        // Never null: a null or empty array gives an empty list.
        return data;
    }

    /**
     * Method that does the actual parsing of the client's JSON into our data model.
     *
     * @param json The JSON containing the data that we need to populate our data model.
     * @return the result of parsing the client provided JSON object.
     */
    protected abstract E doParser(JSONObject json);
}
