package com.lanlalix.android.rem.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlalix.android.rem.R;

/**
 * Custom view to display a license with its title, authors and text
 */
public class LicenseView extends LinearLayout {

    public LicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LicenseViewAttrs, 0, 0);
        String authors = attributes.getString(R.styleable.LicenseViewAttrs_authors);
        String codeDescription = attributes.getString(R.styleable.LicenseViewAttrs_codeDescription);
        String title = attributes.getString(R.styleable.LicenseViewAttrs_title);
        // Safe to recycle here because all three values are already read into strings.
        attributes.recycle();

        // Vertical so the inflated title, authors and text stack one under another.
        setOrientation(VERTICAL);

        // Make a LayoutInflater from the context
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the self closing tag, and attach it to this
        inflater.inflate(R.layout.view_license, this, true);

        // Set the UI
        TextView tvTitle = findViewById(R.id.tv_license_title);
        TextView tvAuthors = findViewById(R.id.tv_license_authors);
        TextView tvText = findViewById(R.id.tv_license_text);

        tvTitle.setText(title);
        tvAuthors.setText(authors);
        tvText.setText(codeDescription);
    }
}
