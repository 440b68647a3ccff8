/*
 * Gathers one practice run: the day, section and content it belongs to, plus results filled in
 * afterwards through setters (two test scores, whether it completed the content, and its
 * duration). Unlike the other model classes here it is only Serializable and has no Parcel form.
 */
package com.lanlalix.android.rem.api.model;

import java.io.Serializable;

public class Practice implements Serializable{

    private Day day;
    private Section section;
    private Content content;
    private int preTest;
    private int postTest;
    private boolean causeCompletion;
    /**
     * Held as a long, whereas Event keeps its duration as an int.
     */
    private long duration;

    /**
     * Only the placement is set here. preTest, postTest, causeCompletion and duration stay at 0 or
     * false until their setters run.
     */
    public Practice(Day day, Section section, Content content){
        this.day = day;
        this.section = section;
        this.content = content;
    }

    public Day getDay() {
        return day;
    }

    public Section getSection() {
        return section;
    }

    public Content getContent() {
        return content;
    }

    public int getPreTest() {
        return preTest;
    }

    public boolean isCauseCompletion() {
        return causeCompletion;
    }

    public long getDuration(){
        return duration;
    }

    public void setPreTest(int preTest) {
        this.preTest = preTest;
    }

    public int getPostTest() {
        return postTest;
    }

    public void setPostTest(int postTest) {
        this.postTest = postTest;
    }

    public void setCauseCompletion(boolean causeCompletion) {
        this.causeCompletion = causeCompletion;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "Practice{" +
                "day=" + day +
                ", section=" + section +
                ", content=" + content +
                ", preTest=" + preTest +
                ", postTest=" + postTest +
                ", causeCompletion=" + causeCompletion +
                ", duration=" + duration +
                '}';
    }
}
