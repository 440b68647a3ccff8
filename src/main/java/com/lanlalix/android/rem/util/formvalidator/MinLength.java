/*
 * Checks that one text input holds at least a minimum number of characters. On failure it shows a
 * message quoting that minimum and tints the field red; otherwise it clears the error and restores
 * the primary tint.
 */
package com.lanlalix.android.rem.util.formvalidator;

import android.content.Context;
import android.graphics.PorterDuff;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;

//-------------------------------------------------------------------------------------------------
public class MinLength extends BaseValidator {

  //===============================================================================================
  // INSTANCE MEMBERS
  //===============================================================================================
  private int mMinLength;
  private TextInputLayout mTextInputLayout;

  //===============================================================================================
  private MinLength(Context context, TextInputLayout textInputLayout, int minLength) {
    super(context);
    mTextInputLayout = textInputLayout;
    mMinLength = minLength;
  }

  //===============================================================================================
  public static MinLength build(Context context, TextInputLayout textInputLayout, int minLength) {
    return new MinLength(context, textInputLayout, minLength);
  }
  
  //===============================================================================================
  @Override
  public boolean validate() {

    String textToValidate = mTextInputLayout.getEditText().getText().toString();
  
    // length counts UTF-16 chars; e.g. with minimum 8, "secret" has 6 and fails, while a minimum
    // of 0 or less accepts any text, even empty.
    if (textToValidate.length() < mMinLength) {
      mTextInputLayout.setError(mContext.getString(R.string.validator_min_length, mMinLength));
      mTextInputLayout.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.red_error), PorterDuff.Mode.SRC_ATOP);
      return false;

    } else {
      // setErrorEnabled(false) removes a message left by an earlier failed run.
      mTextInputLayout.setErrorEnabled(false);
      mTextInputLayout.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
      return true;
    }

  }



}
//-------------------------------------------------------------------------------------------------
