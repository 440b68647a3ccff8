/*
 * Holds a server error code and message, both fixed at construction; APIHelper compares the code
 * with its ERRORS constants.
 */
package com.lanlalix.android.rem.api;

public class APIError {

	private String mCode;
    private String mMessage;
    
    public APIError (String code, String message) {

        mCode = code;
        mMessage = message;
    }
    
    public String getCode() {

        return mCode;
    }
    
    public String getMessage() {

        return mMessage;
    }
}
