/*
 * Describes one playable audio or video item with its texts, length, source URL, an int screenshot
 * and a per-user progress record (UserContent) created alongside it. It can be passed as a Parcel,
 * with the nested UserContent parcelled inside it, or by Java serialization. Section parcels lists
 * of these items and REM looks them up by id.
 */
package com.lanlalix.android.rem.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Content implements Serializable, Parcelable {

    public enum TYPE{
        AUDIO,
        VIDEO
    }

    private int id;
    private TYPE type;
    private String title;
    private String subtitle;
    private String description;
    private int duration;
    private String url;
    private int screenshot;
    private UserContent userContent;

    public Content(int id, TYPE type, String title, String subtitle, String description, int duration, String url, int screenshot){
        this.id = id;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.duration = duration;
        this.url = url;
        this.screenshot = screenshot;
        // Every new item starts with an empty progress record that shares its id: zero duration,
        // zero sessions, not complete. setUserContent can replace it later.
        this.userContent = new UserContent(id);
    }

    public int getId() {
        return id;
    }

    public TYPE getType(){
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getScreenshot() {
        return screenshot;
    }

    public UserContent getUserContent() {
        return userContent;
    }

    public void setUserContent(UserContent userContent) {
        this.userContent = userContent;
    }

    /**
     * Only AUDIO maps to .mp3. VIDEO and also a null type fall to .mp4, because
     * TYPE.AUDIO.equals(null) is false.
     */
    public String getExtension(){
        return (TYPE.AUDIO.equals(type)) ? ".mp3" : ".mp4";
    }

    /**
     * Builds the name from the numeric id, not the title: an AUDIO item with id 42 gives 42.mp3,
     * and a VIDEO item with id 7 gives 7.mp4.
     */
    public String getFileName(){
        return id + getExtension();
    }

    @Override
    public String toString() {
        return "Content{" +
                "id=" + id +
                ", type=" + type +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", description='" + description + '\'' +
                ", duration=" + duration +
                ", url=" + url +
                ", screenshot=" + screenshot +
                ", userContent=" + userContent +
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
        // A null type is encoded as -1, otherwise as its ordinal (AUDIO 0, VIDEO 1), so the reader
        // depends on TYPE keeping its constant order.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.description);
        dest.writeInt(this.duration);
        dest.writeString(this.url);
        dest.writeInt(this.screenshot);
        // writeParcelable records the object's class before its fields, which is why the reader
        // must supply a class loader that can find UserContent.
        dest.writeParcelable(this.userContent, flags);
    }

    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel source) {
            return new Content(source);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    protected Content(Parcel in) {
        this.id = in.readInt();
        int tmpType = in.readInt();
        // Reverses the encoding above through TYPE.values(): -1 restores null, 0 gives AUDIO and 1
        // gives VIDEO.
        this.type = tmpType == -1 ? null : TYPE.values()[tmpType];
        this.title = in.readString();
        this.subtitle = in.readString();
        this.description = in.readString();
        this.duration = in.readInt();
        this.url = in.readString();
        this.screenshot = in.readInt();
        this.userContent = in.readParcelable(UserContent.class.getClassLoader());
    }

    //endregion

}
