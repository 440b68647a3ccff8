/*
 * Tracks one user's progress on one content item: total duration, number of sessions and a
 * completion flag, identified by the content's id. Content creates a blank record for every new
 * item, and the record is parcelled inside Content or serialized with it.
 */
package com.lanlalix.android.rem.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UserContent implements Parcelable, Serializable {

    private int id;
    private long duration;
    private int sessions;
    private boolean complete;

    /**
     * Blank record: duration 0, sessions 0, not complete.
     */
    public UserContent(int id){
        this.id = id;
    }

    /**
     * Duration arrives as an int and is widened into the long field, so values beyond the int
     * range can only be set through setDuration.
     */
    public UserContent(int id, int duration, int sessions, boolean complete){
        this.id = id;
        this.duration = duration;
        this.sessions = sessions;
        this.complete = complete;
    }

    public int getId(){
        return id;
    }

    public long getDuration(){
        return duration;
    }

    public int getSessions(){
        return sessions;
    }

    public boolean isComplete(){
        return complete;
    }

    public void setDuration(long duration){
        this.duration = duration;
    }

    public void setSessions(int sessions){
        this.sessions = sessions;
    }

    public void setComplete(boolean complete){
        this.complete = complete;
    }

    @Override
    public String toString() {
        return "UserContent{" +
                "id=" + id +
                ", duration=" + duration +
                ", sessions=" + sessions +
                ", complete=" + complete +
                '}';
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is id, duration as a long, sessions, then the completion flag as byte 1 or 0. The
     * Parcel constructor must read in the same order, using readLong for duration, or every later
     * field shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeLong(this.duration);
        dest.writeInt(this.sessions);
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
    }

    public static final Creator<UserContent> CREATOR = new Creator<UserContent>() {
        @Override
        public UserContent createFromParcel(Parcel source) {
            return new UserContent(source);
        }

        @Override
        public UserContent[] newArray(int size) {
            return new UserContent[size];
        }
    };

    protected UserContent(Parcel in) {
        this.id = in.readInt();
        this.duration = in.readLong();
        this.sessions = in.readInt();
        this.complete = in.readByte() != 0;
    }

    //endregion
}
