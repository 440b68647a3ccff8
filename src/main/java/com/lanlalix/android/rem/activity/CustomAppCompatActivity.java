/*
 * Shared base activity for the screens shown here; its two overrides only call the
 * AppCompatActivity versions and add nothing.
 */
package com.lanlalix.android.rem.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CustomAppCompatActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }
}
