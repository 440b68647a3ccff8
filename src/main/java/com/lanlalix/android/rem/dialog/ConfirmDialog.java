/*
 * Wraps an AlertDialog builder to show a themed confirmation dialog with an OK button and an
 * optional Cancel button. The convenience constructors fill in defaults (the OK label, resource
 * strings resolved to text, a no-op cancel listener) and forward to the last constructor, which
 * configures the builder. show() then creates and displays the dialog and recolors its Cancel
 * button.
 */
package com.lanlalix.android.rem.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;

public class ConfirmDialog {

    private Context mContext;
    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    public ConfirmDialog(Context context,
                  int title, int message, boolean showCancel,
                  DialogInterface.OnClickListener listener) {
        this(context, title, message, android.R.string.ok, showCancel, listener);
    }

    public ConfirmDialog(Context context,
                  int title, int message, int okText, boolean showCancel,
                  DialogInterface.OnClickListener listener) {
        this(context,
                context.getString(title), context.getString(message), okText,
                showCancel, listener);
    }

    public ConfirmDialog(Context context,
                  String title, String message, int okText, boolean showCancel,
                  DialogInterface.OnClickListener listener) {
        // The caller's listener becomes the OK handler, while Cancel gets a listener that does
        // nothing, so tapping Cancel only dismisses the dialog.
        this(context, title, message, okText, listener, showCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    public ConfirmDialog(Context context,
                  String title, String message, int okText,
                  DialogInterface.OnClickListener okListener,
                  boolean showCancel, DialogInterface.OnClickListener cancelListener) {
        mContext = context;

        mBuilder = new AlertDialog.Builder(mContext, R.style.Dialog_White);
        mBuilder.setMessage(message)
                .setTitle(title);

        mBuilder.setPositiveButton(okText, okListener);

        // Without this button, getButton in show() finds no negative button and the recoloring is
        // skipped.
        if (showCancel) {
            mBuilder.setNegativeButton(android.R.string.cancel, cancelListener);
        }
    }

    public void show() {
        // A new dialog is built on every call, and mDialog is replaced with it.
        mDialog = mBuilder.create();
        mDialog.show();
        // The button is looked up only after show(), because the dialog creates its button views
        // when it is shown.
        Button negativeButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(ContextCompat.getColor(mContext, R.color.black_55));
        }
    }
}
