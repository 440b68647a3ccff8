/*
 * Reports an async outcome: a typed value, or an error message.
 */
package com.lanlalix.android.rem.util.social;

/**
 * Callback interface
 */
public interface Callback<T> {

    void success(T response);

    void failure(String error);
}
