/*
 * Issues the home-screen calls: fetching user contents, posting practice events and extra time,
 * and creating or deleting purchases and promo-code usages. Each method builds its form fields and
 * then hands a path and a callback to the inherited get or post. Content and event calls reuse one
 * callback per instance and set its listener on each call. The other calls build a new callback
 * with no parser each time.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;

import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.APIRequestCallback.OnFinishRequestListener;
import com.lanlalix.android.rem.api.model.Event;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.api.model.UserContent;
import com.lanlalix.android.rem.api.okhttp.AbstractAPIRequest;
import com.lanlalix.android.rem.api.parser.EventParser;
import com.lanlalix.android.rem.api.parser.UserContentParser;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.List;

public class BackHomeRequest extends AbstractAPIRequest {

    private APIRequestCallback<UserContentParser> mUserContentCallback;
    private APIRequestCallback<EventParser> mEventCallback;

    public BackHomeRequest(Activity activity) {
        super(activity);
        // The parsers are attached once here, so each later call only needs to set a listener.
        mUserContentCallback = new APIRequestCallback<>(activity).setParser(new UserContentParser());
        mEventCallback = new APIRequestCallback<>(mActivity).setParser(new EventParser());
    }

    /**
     * Sends a GET to contents/search with no params. The listener expects the list of UserContent
     * that UserContentParser yields.
     */
    public void getContents(final OnFinishRequestListener<List<UserContent>> listener) {
        get("contents/search", mUserContentCallback.setListener(listener));
    }

    public void purchaseWithPromoCode(String code, final OnFinishRequestListener<Void> listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("code", code);
        // The item field is fixed to REM, as in purchase and deleteWithPromoCode.
        builder.add("item", "REM");
        post("promo_code_usages/create", builder, new APIRequestCallback(mActivity)
                .setListener(listener));
    }

    /**
     * Sends the practice's content id, duration, completion flag and pre and post feelings, each
     * turned to text by String.valueOf. For example, a duration of 300 is sent as "300" and a
     * completion of true as "true".
     */
    public void createEvent(Practice practice, final OnFinishRequestListener<Event> listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("content_id", String.valueOf(practice.getContent().getId()));
        builder.add("duration", String.valueOf(practice.getDuration()));
        builder.add("causes_content_completion", String.valueOf(practice.isCauseCompletion()));
        builder.add("pre_feeling", String.valueOf(practice.getPreTest()));
        builder.add("post_feeling", String.valueOf(practice.getPostTest()));
        post("events/create", builder, mEventCallback.setListener(listener));
    }

    /**
     * Posts to the same path as the Practice overload but leaves out the two feeling fields.
     */
    public void createEvent(int idContent, final int duration, boolean completion, final OnFinishRequestListener<Event> listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("content_id", String.valueOf(idContent));
        builder.add("duration", String.valueOf(duration));
        builder.add("causes_content_completion", String.valueOf(completion));
        post("events/create", builder, mEventCallback.setListener(listener));
    }

    /**
     * Posts to the same events/create path with only a duration field. No parser is set, so the
     * listener gets no parsed Event.
     */
    public void addExtraTime(final int duration, final OnFinishRequestListener<Void> listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("duration", String.valueOf(duration));
        post("events/create", builder, new APIRequestCallback(mActivity)
                .setListener(listener));
    }

    public void purchase(String productId, final OnFinishRequestListener<Void> listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("item", "REM");
        // The productId argument is sent under the field name android_purchase_token.
        builder.add("android_purchase_token", productId);
        post("purchases/create", builder, new APIRequestCallback(mActivity)
                .setListener(listener));
    }

    public void deletePurchase(final OnFinishRequestListener<Void> listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // An empty builder is still passed, so the call goes out as a POST with an empty form.
        post("purchases/delete", builder, new APIRequestCallback(mActivity)
                .setListener(listener));
    }

    public void deleteWithPromoCode(final OnFinishRequestListener<Void> listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("item", "REM");
        post("promo_code_usages/delete", builder, new APIRequestCallback(mActivity)
                .setListener(listener));
    }

}
