/*
 * Holds a signed-in user's account profile, a purchase flag and a map of external-provider
 * authorizations keyed by provider name. Creation time is stored as milliseconds and handed back
 * as a fresh Calendar. Gender is an enum with a lookup by string code and a localized label taken
 * from app resources. The object travels as a Parcel, where the authorization map is written as
 * one serialized HashMap, or by Java serialization.
 */
package com.lanlalix.android.rem.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanlalix.android.rem.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class User implements Serializable, Parcelable {

    public enum GENDER {
        MALE("male"), FEMALE("female"), OTHER("other");

        /**
         * Filled once, by the static block below, from every constant's code, so getEnum can turn
         * a stored code such as female back into FEMALE.
         */
        static final Map<String, GENDER> types = new HashMap<String, GENDER>();

        private String code;

        static {
            for (GENDER v : GENDER.values()) {
                types.put(v.getCode(), v);
            }
        }

        private GENDER(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * Returns null for any code that is not exactly male, female or other, including a code in
         * different letter case and null.
         */
        public static GENDER getEnum(String code) {
            return types.get(code);
        }
    }

    private int id;
    private String email;
    private String accessToken;
    private GENDER gender;
    private String name;
    private String surname;
    private String dob;
    private long createdAt;
    private String imageThumbURL;
    private String imageURL;
    private boolean purchasedPack;
    /**
     * Keyed by Authorization.getProvider(), so it holds at most one entry per provider.
     */
    private HashMap<String, Authorization> authorizations;

    public User(int id, String email, String accessToken, GENDER gender, String
            name, String surname, String dob, Calendar createdAt, String imageThumbURL, String imageURL, boolean
                        purchasedPack){
        this.authorizations = new HashMap<>();
        this.id = id;
        this.email = email;
        this.accessToken = accessToken;
        this.gender = gender;
        this.name = name;
        this.surname = surname;
        this.dob = dob;
        // A null Calendar is stored as 0, so getCreatedAt then returns a Calendar set to the epoch
        // instead of null.
        this.createdAt = (createdAt != null) ? createdAt.getTimeInMillis() : 0;
        this.imageThumbURL = imageThumbURL;
        this.imageURL = imageURL;
        this.purchasedPack = purchasedPack;
        // re-registers each authorization under its provider; the map is still empty here
        for(String key : getAuthorizations().keySet()){
            addAuthorization(getAuthorization(key));
        }
    }

    public int getId(){
        return id;
    }

    public String getEmail(){
        return email;
    }

    public String getAccessToken(){
        return accessToken;
    }

    public String getName(){
        return name;
    }

    public String getSurname(){
        return surname;
    }

    /**
     * Joins the two parts with one space; a null part prints as the word null.
     */
    public String getFullName(){
        return name + " "+surname;
    }

    public String getDob() {
        return dob;
    }

    public GENDER getGender() { return gender; }

    /**
     * Any value other than FEMALE or MALE, including OTHER and null, gets the other label.
     */
    public String getGender(Context context) {
        String genderS;
        if(GENDER.FEMALE.equals(gender)) {
            genderS = context.getString(R.string.user_genre_female);
        } else if(GENDER.MALE.equals(gender)) {
            genderS = context.getString(R.string.user_genre_male);
        } else {
            genderS = context.getString(R.string.user_genre_other);
        }
        return genderS;
    }

    /**
     * Builds a new Calendar on each call from the stored milliseconds, so changing the returned
     * Calendar does not change this user.
     */
    public Calendar getCreatedAt() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(createdAt);
        return c;
    }

    public String getImageThumbURL(){
        return imageThumbURL;
    }

    public String getImageURL(){
        return imageURL;
    }

    public boolean isPurchasedPack(){
        return purchasedPack;
    }

    public void setPurchasedPack(boolean purchasedPack){
        this.purchasedPack = purchasedPack;
    }

    /**
     * Returns the field itself, so changes made through the returned map affect this user
     * directly.
     */
    public HashMap<String, Authorization> getAuthorizations(){
        return authorizations;
    }

    /**
     * Adding a second authorization from the same provider replaces the first, because the
     * provider is the map key.
     */
    public void addAuthorization(Authorization authorization){
        authorizations.put(authorization.getProvider(), authorization);
    }

    public Authorization getAuthorization(String provider){
        return authorizations.get(provider);
    }

    public void removeAuthorization(String provider) {
        authorizations.remove(provider);
    }

    public boolean containsAuthorization(String key){
        return authorizations.containsKey(key);
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", gender=" + gender +
                ", name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", dob='" + dob + '\'' +
                ", createdAt=" + createdAt +
                ", imageThumbURL='" + imageThumbURL + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", purchasedPack=" + purchasedPack +
                ", authorizations=" + authorizations +
                '}';
    }

    //region Parcelable

    public Parcelable getParcelable() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.email);
        dest.writeString(this.accessToken);
        // A null gender is written as -1, otherwise as its ordinal (MALE 0, FEMALE 1, OTHER 2),
        // and the reader indexes GENDER.values() with that number.
        dest.writeInt(this.gender == null ? -1 : this.gender.ordinal());
        dest.writeString(this.name);
        dest.writeString(this.surname);
        dest.writeString(this.dob);
        dest.writeLong(this.createdAt);
        dest.writeString(this.imageThumbURL);
        dest.writeString(this.imageURL);
        dest.writeByte(this.purchasedPack ? (byte) 1 : (byte) 0);
        // The whole map is written as one Serializable, which works because Authorization also
        // implements Serializable. Its Parcelable side is not used on this path.
        dest.writeSerializable(this.authorizations);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    protected User(Parcel in) {
        this.id = in.readInt();
        this.email = in.readString();
        this.accessToken = in.readString();
        int tmpGender = in.readInt();
        this.gender = tmpGender == -1 ? null : GENDER.values()[tmpGender];
        this.name = in.readString();
        this.surname = in.readString();
        this.dob = in.readString();
        this.createdAt = in.readLong();
        this.imageThumbURL = in.readString();
        this.imageURL = in.readString();
        this.purchasedPack = in.readByte() != 0;
        // The cast is unchecked. It relies on writeToParcel having written exactly this HashMap
        // type at this position.
        this.authorizations = (HashMap<String, Authorization>) in.readSerializable();
    }

    //endregion
}
