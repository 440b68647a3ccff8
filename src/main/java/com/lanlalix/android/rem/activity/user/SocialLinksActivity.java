/*
 * Lets the stored user link or unlink a Facebook identity, and shows the linked account's name and
 * picture. onCreate closes the screen if no user is stored; otherwise it checks for a "facebook"
 * authorization and calls loadFacebookInfo. That method sets the switch and labels and, when
 * linked, fetches the profile through the Graph API. Toggling the switch either unlinks the stored
 * authorization on the server, or runs the Facebook login, turns the returned token into an
 * Authorization and links it. On server success the user's authorizations are updated, saved and
 * shown again. Login results arrive through onActivityResult, which must feed mFbCallbackManager
 * so the registered callbacks run.
 */
package com.lanlalix.android.rem.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.UserLinkRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.social.Callback;
import com.lanlalix.android.rem.util.social.facebook.FacebookUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users can manage when to link with social networks to REM App
 */
public class SocialLinksActivity extends AppCompatActivity {

    private static final String TAG = SocialLinksActivity.class.getSimpleName();
    /**
     * Screen name sent to analytics on each onResume, so it is recorded every time the screen
     * returns to the foreground.
     */
    private static final String ANALYTICS_NAME = "SocialSettings";

    private User mUser;
    private AppCompatActivity mActivity;
    private TextView mFbName, mTvLinkedToFacebook;
    private SwitchCompat mFacebookSwitch;
    private RoundedImageView mFbAvatar;
    private View mFacebookLayout;
    /**
     * Shared by the link flow and the token-only login flow; both register their LoginManager
     * callbacks on it.
     */
    private CallbackManager mFbCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_links);

        mActivity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_clear_dark_gray);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        // The clear icon in the toolbar acts like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Created before any login can start, so it exists by the time a login result reaches
        // onActivityResult.
        mFbCallbackManager = CallbackManager.Factory.create();

        initViews();

        mUser = PersistenceUtils.getInstance().getUser(this);
        // Without a stored user there is nothing to link, so the screen closes and the Facebook
        // state is never loaded.
        if(mUser == null) {
            finish();
            return;
        }

        // The linked state comes only from the locally stored user's "facebook" authorization, not
        // from the server.
        boolean isLinkedToFb = mUser.containsAuthorization("facebook");
        loadFacebookInfo(isLinkedToFb);
    }


    @Override
    protected void onResume() {
        super.onResume();

        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    ////////////////////////////// UI METHODS ///////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Facebook SDK so the callbacks registered on LoginManager are
        // called.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews(){

        mFacebookSwitch = (SwitchCompat) findViewById(R.id.sc_social_links_linked_to_fb);
        mFacebookLayout = findViewById(R.id.social_links_fb_layout);
        mFbName = (TextView) findViewById(R.id.tv_social_links_fb_name);

        mFbAvatar = (RoundedImageView) findViewById(R.id.iv_social_links_fb_avatar);

        mTvLinkedToFacebook = (TextView) findViewById(R.id.tv_linked_to_facebook);

        // A click listener is used, not a checked-change listener, so the setChecked calls in
        // loadFacebookInfo and the callbacks do not start a link or unlink. When it runs the
        // switch has already toggled, so unchecked means the user asked to unlink.
        mFacebookSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundManager.getInstance(SocialLinksActivity.this).playTap();
                if(!mFacebookSwitch.isChecked()){
                    //remove link to user
                    Authorization auth = mUser.getAuthorization("facebook");
                    // Passes the user's stored "facebook" authorization to the server unlink
                    // request.
                    launchFacebookUnlinkProvider(auth);
                }else{
                    //make the link to this user
                    launchFacebookLinkProvider();
                }
            }
        });
    }

    /**
     * Load all the information about facebook account
     */
    private void loadFacebookInfo(boolean isLinked){

        // The profile block is shown only when linked; GONE also removes the space it takes.
        int visibility = isLinked ? View.VISIBLE : View.GONE;
        mFacebookLayout.setVisibility(visibility);
        mFacebookSwitch.setChecked(isLinked);
        if(isLinked){

            mTvLinkedToFacebook.setText(R.string.social_link_linked_to_fb);
            // Only the linked state fetches the profile, and that fetch may itself start a login
            // if there is no current token.
            makeFacebookRequest();

        }else{
            mTvLinkedToFacebook.setText(R.string.social_link_not_linked_to_fb);
        }
    }

    ///////////////////////// LINK AND UNLINK USER WITH SOCIAL NETWORK ACCESS  /////////////////////////

    private void launchFacebookUnlinkProvider(Authorization authorization){

        UserLinkRequest request = new UserLinkRequest(mActivity);

        // On success the local authorization is removed, the user is saved and the view reloads as
        // unlinked. On failure the switch is checked again, because the server still holds the
        // link.
        request.unlink(authorization, new APIRequestCallback.OnFinishRequestListener() {

            @Override
            public void onSuccess(Object result) {
                SoundManager.getInstance(SocialLinksActivity.this).playDone();
                mUser.removeAuthorization("facebook");

                PersistenceUtils.getInstance().saveUser(mActivity, mUser);

                loadFacebookInfo(false);

                FirebaseAnalyticsUtils.sendEvent(SocialLinksActivity.this, "UnlinkIdentity");
            }

            @Override
            public void onFailure(APIError error) {
                // Still linked on the server
                mFacebookSwitch.setChecked(true);
                Utils.showToast(mActivity, R.string.error_fb_connect);
            }
        });

    }

    private void launchFacebookLinkProvider(){

        // The login starts before the callback is registered on the same callback manager; the
        // result comes back later through onActivityResult, after registration.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, FacebookUtils.READ_PERMISSIONS);

        LoginManager.getInstance().registerCallback(mFbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                //retrieve the authentication
                FacebookUtils.createAuthorization(loginResult.getAccessToken(), new Callback<Authorization>() {

                    @Override
                    public void success(Authorization authorization) {

                        // Linking goes ahead only when an Authorization is created; on failure the
                        // message is only logged.
                        linkWithProvider(authorization);
                    }

                    @Override
                    public void failure(String errorMessage) {
                        Log.i(TAG, errorMessage);
                    }
                });
            }

            @Override
            public void onCancel() {
                // The login was cancelled or failed, so no link exists and the switch is set back
                // to unchecked.
                mFacebookSwitch.setChecked(false);
                Log.i(TAG, "FB get profile CANCEL");
            }

            @Override
            public void onError(FacebookException e) {
                mFacebookSwitch.setChecked(false);
                Log.i(TAG, "FB get profile ERROR");
                e.printStackTrace();
            }
        });
    }

    /**
     * final so the inner listener can add it to the user after the server accepts the link.
     */
    private void linkWithProvider(final Authorization authorization){

        UserLinkRequest request = new UserLinkRequest(mActivity);

        request.link(authorization, new APIRequestCallback.OnFinishRequestListener() {
            @Override
            public void onSuccess(Object result) {
                SoundManager.getInstance(SocialLinksActivity.this).playDone();

                FirebaseAnalyticsUtils.sendEvent(SocialLinksActivity.this, "LinkIdentity");


                // The user changes only after the server accepts the link; it is then saved, and
                // loadFacebookInfo(true) loads the profile.
                mUser.addAuthorization(authorization);
                //persist user
                PersistenceUtils.getInstance().saveUser(mActivity, mUser);

                loadFacebookInfo(true);
            }

            @Override
            public void onFailure(APIError error) {
                Utils.showToast(mActivity, R.string.error_fb_connect);

                // On server failure FacebookUtils.logout is called and the switch is unchecked,
                // matching the state with no link.
                FacebookUtils.logout();
                mFacebookSwitch.setChecked(false);
            }
        });
    }

    /////////////////////////////// FACEBOOK METHODS ///////////////////////////////////

    /**
     * Try to get facebook information
     */
    private void makeFacebookRequest(){

        //try to get the facebook access token
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached current token is used directly; without one, a login is started only to get a
        // token for the profile read.
        if(accessToken == null)
            getFacebookAccessTokenRequest();
        else
            getFbProfile(accessToken);
    }

    /**
     * Make the request for facebook info
     * @param accessToken access token
     */
    private void getFbProfile(AccessToken accessToken){

        // newMeRequest reads the token owner's own Graph node, and the callback runs when the
        // request completes.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                //the request failed, there is no profile to show
                if (object == null) {
                    return;
                }

                try {
                    // Both fields are read with getString, so a missing field throws
                    // JSONException, which is printed and leaves the name and avatar unchanged.
                    String id = object.getString("id");
                    String name = object.getString("name");

                    mFbName.setText(name);

                    // The picture URL is built from the account id alone.
                    String pictureUrl = FacebookUtils.getProfileImage(id);

                    Utils.setUserAvatar(mActivity, pictureUrl, mFbAvatar);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Bundle parameters = new Bundle();
        // Limits the response to id and name, the only two fields the callback reads.
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void getFacebookAccessTokenRequest() {

        // Same login as the link flow, but success only loads the profile and sends no link
        // request; cancel and error only log and leave the switch as it is.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, FacebookUtils.READ_PERMISSIONS);

        LoginManager.getInstance().registerCallback(mFbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getFbProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "FB get profile CANCEL");
            }

            @Override
            public void onError(FacebookException e) {
                Log.i(TAG, "FB get profile ERROR");
                e.printStackTrace();
            }
        });

    }

}
