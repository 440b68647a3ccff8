/*
 * Validates a password field, and optionally a confirmation field, first against a minimum length
 * and then against each other. Both lengths are checked and marked before any early return, so
 * each short field shows its own error. The texts are compared only when both lengths pass; a
 * mismatch marks both fields with the equality message, and a match clears both.
 */
package com.lanlalix.android.rem.util.formvalidator;

import android.content.Context;
import android.graphics.PorterDuff;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;

//-------------------------------------------------------------------------------------------------
public class Password extends BaseValidator {

  //===============================================================================================
  // INSTANCE MEMBERS
  //===============================================================================================
  private int mMinLength;
  private TextInputLayout mTextInputLayout1;
  /**
   * Null when built with the one-field factory; every use of it is guarded by a null check.
   */
  private TextInputLayout mTextInputLayout2;

  //===============================================================================================
  private Password(Context context, TextInputLayout textInputLayout1, TextInputLayout textInputLayout2, int minLength) {
    super(context);
    mTextInputLayout1 = textInputLayout1;
    mTextInputLayout2 = textInputLayout2;
    mMinLength = minLength;
  }

  //===============================================================================================
  public static Password build(Context context, TextInputLayout textInputLayout1, int minLength) {
    return new Password(context, textInputLayout1, null, minLength);
  }
  
  //===============================================================================================
  public static Password build(Context context, TextInputLayout textInputLayout1, TextInputLayout textInputLayout2, int minLength) {
    return new Password(context, textInputLayout1, textInputLayout2, minLength);
  }
  
  //===============================================================================================
  @Override
  public boolean validate() {

    // Collects the length results so the second field is still checked and marked after the first
    // one fails.
    boolean correct = true;

    // VALIDAR LA PRIMERA
    String textToValidate1 = mTextInputLayout1.getEditText().getText().toString();
  
    // An empty field fails here whenever the minimum is above zero, so this also covers a missing
    // password.
    if (textToValidate1.length() < mMinLength) {
      mTextInputLayout1.setError(mContext.getString(R.string.validator_min_length, mMinLength));
      mTextInputLayout1.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.red_error), PorterDuff.Mode.SRC_ATOP);
      correct = false;

    } else {
      mTextInputLayout1.setErrorEnabled(false);
      mTextInputLayout1.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
    }


    // VALIDAR LA SEGUNDA
    if (mTextInputLayout2 != null) {
      String textToValidate2 = mTextInputLayout2.getEditText().getText().toString();

      if (textToValidate2.length() < mMinLength) {
        mTextInputLayout2.setError(mContext.getString(R.string.validator_min_length, mMinLength));
        mTextInputLayout2.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.red_error), PorterDuff.Mode.SRC_ATOP);
        correct = false;

      } else {
        mTextInputLayout2.setErrorEnabled(false);
        mTextInputLayout2.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
      }
    }



    // Stops before the equality check so a length error is not overwritten by the mismatch
    // message.
    if (!correct) {
      return false;
    }


    // COMPROBAR IGUALDAD

    if (mTextInputLayout2 != null) {
      // Exact, case-sensitive comparison; e.g. with minimum 6, "abc123" and "abc124" both pass the
      // length check but differ, so both fields get the equality error.
      if (!mTextInputLayout1.getEditText().getText().toString().equals(mTextInputLayout2.getEditText().getText().toString())) {
        mTextInputLayout1.setError(mContext.getString(R.string.validator_equals));
        mTextInputLayout2.setError(mContext.getString(R.string.validator_equals));
        mTextInputLayout1.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.red_error), PorterDuff.Mode.SRC_ATOP);
        mTextInputLayout2.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.red_error), PorterDuff.Mode.SRC_ATOP);
        return false;
      }
    }

    // Reached only when every length passes and, with two fields, the texts match.
    mTextInputLayout1.setErrorEnabled(false);
    mTextInputLayout1.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
    if (mTextInputLayout2 != null) {
      mTextInputLayout2.setErrorEnabled(false);
      mTextInputLayout2.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
    }
    return true;

  }



}
//-------------------------------------------------------------------------------------------------
