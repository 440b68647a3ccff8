package com.lanlalix.android.rem.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * One day of the programme: an id (0 for the first day), a title and its sections in order.
 */
public class Day implements Serializable, Parcelable {

    private int id;
    private String title;
    private List<Section> sections;

    public Day(int id, String title, List<Section> sections){
        this.id = id;
        this.title = title;
        this.sections = sections;
    }

    public int getId(){
        return id;
    }

    public String getTitle(){
        return title;
    }

    public List<Section> getSections(){
        return sections;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        // Each Section is written with its contents, so the day travels whole between screens.
        dest.writeTypedList(this.sections);
    }

    public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
        @Override
        public Day createFromParcel(Parcel source) {
            return new Day(source);
        }

        @Override
        public Day[] newArray(int size) {
            return new Day[size];
        }
    };

    protected Day(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.sections = in.createTypedArrayList(Section.CREATOR);
    }

    //endregion
}
