/*
 * Groups a list of Content items under an id and one of four section kinds. It parcels the
 * contents as a typed list, so each item's own writeToParcel and CREATOR do the nested work.
 */
package com.lanlalix.android.rem.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class Section implements Serializable, Parcelable {

    public enum TYPE{
        LISTEN,
        PRACTICE,
        INTEGRATE,
        AMLP
    }

    private int id;
    private TYPE type;
    private List<Content> contents;

    public Section(int id, TYPE type, List<Content> contents){
        this.id = id;
        this.type = type;
        this.contents = contents;
    }

    public int getId(){
        return id;
    }

    public TYPE getType(){
        return type;
    }

    public List<Content> getContents() {
        return contents;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // As in Content, -1 stands for a null type and any other value is an ordinal into TYPE, so
        // reordering the constants changes what parcelled values mean.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeTypedList(this.contents);
    }

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    protected Section(Parcel in) {
        this.id = in.readInt();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : TYPE.values()[tmpType];
        // createTypedArrayList pairs with the writeTypedList call above and rebuilds each element
        // through Content.CREATOR.
        this.contents = in.createTypedArrayList(Content.CREATOR);
    }

    //endregion
}
