/*
 * Records one session against a content item: the content's id, how long the session lasted,
 * whether it completed that content, and two feeling scores taken before and after. Nothing can
 * change it once it is built, since it has no setters. Its Parcel round trip goes field by field,
 * and the write and read orders must stay identical.
 */
package com.lanlalix.android.rem.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Event implements Serializable, Parcelable {

    private int id;
    private int contentId;
    private int duration;
    private boolean causesContentCompletion;
    private int preEventFeeling;
    private int postEventFeeling;

    /**
     * contentId links to Content.getId(); nothing here checks that such content exists.
     */
    public Event(int id, int contentId, int duration, boolean causesContentCompletion, int preEventFeeling, int postEventFeeling){
        this.id = id;
        this.contentId = contentId;
        this.duration = duration;
        this.causesContentCompletion = causesContentCompletion;
        this.preEventFeeling = preEventFeeling;
        this.postEventFeeling = postEventFeeling;
    }

    public int getId(){
        return id;
    }

    public int getContentId(){
        return contentId;
    }

    public int getDuration(){
        return duration;
    }

    public boolean isCausesContentCompletion(){
        return causesContentCompletion;
    }

    public int getPreEventFeeling(){
        return preEventFeeling;
    }

    public int getPostEventFeeling(){
        return postEventFeeling;
    }

    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", contentId=" + contentId +
                ", duration=" + duration +
                ", causesContentCompletion=" + causesContentCompletion +
                ", preEventFeeling=" + preEventFeeling +
                ", postEventFeeling=" + postEventFeeling +
                '}';
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.contentId);
        dest.writeInt(this.duration);
        // The flag is written as a byte, 1 for true and 0 for false, and the reader treats any
        // non-zero byte as true.
        dest.writeByte(this.causesContentCompletion ? (byte) 1 : (byte) 0);
        dest.writeInt(this.preEventFeeling);
        dest.writeInt(this.postEventFeeling);
    }

    /**
     * Reads in exactly the order writeToParcel writes: three ints, the completion byte, then the
     * two feeling ints. Swapping any two fields of the same type would silently mix up their
     * values.
     */
    protected Event(Parcel in) {
        this.id = in.readInt();
        this.contentId = in.readInt();
        this.duration = in.readInt();
        this.causesContentCompletion = in.readByte() != 0;
        this.preEventFeeling = in.readInt();
        this.postEventFeeling = in.readInt();
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    //endregion

}
