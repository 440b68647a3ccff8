package com.lanlalix.android.rem.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the dialog fragments that show an AlertDialog. Being a fragment, the dialog is shown
 * again after the activity is recreated.
 */
public abstract class CustomAlertDialogFragment extends DialogFragment {

    /**
     * Builds the AlertDialog this fragment shows.
     */
    @Override
    public abstract AlertDialog onCreateDialog(Bundle savedInstanceState);
}
