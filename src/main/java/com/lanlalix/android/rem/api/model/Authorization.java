/*
 * Holds one set of sign-in credentials from an external provider (provider key, user id, tokens)
 * together with optional profile fields. It can be passed between components by Java serialization
 * or as a Parcel. The three public constructors chain down to the four-argument one, so provider,
 * UID and tokens are always set there first. The Parcel round trip writes and reads the seven
 * strings in one fixed order.
 */
package com.lanlalix.android.rem.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Authorization implements Serializable, Parcelable {

    /**
     * Provider key value. User stores authorizations in a map keyed by getProvider(), so an
     * authorization created with this string is stored under it.
     */
    public static final String FACEBOOK = "facebook";

    private String mProvider;
    private String mUID;
    private String mAccessToken;
    private String mSecretAccessToken;
    private String mUsername;
    private String mAvatarURL;
    private String mEmail;

    public Authorization(String provider, String UID, String accessToken, String secretAccessToken){
        mProvider = provider;
        mUID = UID;
        mAccessToken = accessToken;
        mSecretAccessToken = secretAccessToken;
    }

    /**
     * Passes null to the four-argument constructor, so the secret token stays null, then fills in
     * the profile fields.
     */
    public Authorization(String provider, String UID, String accessToken, String username, String avatarURL, String email){
        this(provider, UID, accessToken, null);
        mUsername = username;
        mAvatarURL = avatarURL;
        mEmail = email;
    }

    /**
     * Goes through the six-argument constructor, which sets the secret to null, and only
     * afterwards overwrites it, so the given secret is the value that remains.
     */
    public Authorization(String provider, String UID, String accessToken, String secretAccessToken, String username, String avatarURL, String email){
        this(provider, UID, accessToken, username, avatarURL, email);
        mSecretAccessToken = secretAccessToken;
    }

    public String getProvider(){
        return mProvider;
    }

    public String getUID(){
        return mUID;
    }

    public String getAccessToken(){
        return mAccessToken;
    }

    public String getSecretAccessToken(){
        return mSecretAccessToken;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username){
        mUsername = username;
    }

    public String getAvatarURL() {
        return mAvatarURL;
    }

    public void setAvatar(String avatarURL){
        mAvatarURL = avatarURL;
    }

    public String getEmail() {
        return mEmail;
    }

    @Override
    public String toString() {
        return "Authorization [mProvider=" + mProvider
                + ", mUID=" + mUID
                + ", mAccessToken=" + mAccessToken
                + ", mSecretAccessToken=" + mSecretAccessToken
                + ", mUsername=" + mUsername + ", mAvatarURL=" + mAvatarURL
                + ", mEmail=" + mEmail
                + "]";
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here is the wire format. The private Parcel constructor reads the same seven
     * strings in the same order, so adding or moving a field means changing both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProvider);
        dest.writeString(mUID);
        dest.writeString(mAccessToken);
        dest.writeString(mSecretAccessToken);
        dest.writeString(mUsername);
        dest.writeString(mAvatarURL);
        dest.writeString(mEmail);
    }

    public static final Parcelable.Creator<Authorization> CREATOR = new Parcelable.Creator<Authorization>() {
        @Override
        public Authorization createFromParcel(Parcel source) {
            return new Authorization(source);
        }

        @Override
        public Authorization[] newArray(int size) {
            return new Authorization[size];
        }
    };

    /**
     * Used only by CREATOR. It bypasses the public constructors and restores every field exactly
     * as written, including a null secret or null profile fields.
     */
    private Authorization(Parcel parcel) {
        mProvider = parcel.readString();
        mUID = parcel.readString();
        mAccessToken = parcel.readString();
        mSecretAccessToken = parcel.readString();
        mUsername = parcel.readString();
        mAvatarURL = parcel.readString();
        mEmail = parcel.readString();
    }

    //endregion
}
