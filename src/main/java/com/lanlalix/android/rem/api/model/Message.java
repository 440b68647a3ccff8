package com.lanlalix.android.rem.api.model;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The user's personal message and the moment it was written.
 */
public class Message implements Serializable {

    private Calendar date;
    private String message;

    public Message(Calendar date, String message){
        this.date = date;
        this.message = message;
    }

    public Calendar getDate(){
        return date;
    }

    public String getMessage(){
        return message;
    }
}
