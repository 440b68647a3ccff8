/*
 * Thin base over AbstractAPIRequest that adds a shared list of two language codes; only subclasses
 * can construct it.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;

import com.lanlalix.android.rem.api.okhttp.AbstractAPIRequest;

import java.util.Arrays;
import java.util.List;

public class APIRequest extends AbstractAPIRequest {

    public static final List<String> ALLOWED_LANGUAGES = Arrays.asList("es", "en");

    protected APIRequest(Activity activity) {
        super(activity);
    }

}
