/*
 * Checks an email field held in a TextInputLayout against Android's EMAIL_ADDRESS pattern, and
 * tints the field's background red with a message on failure, or primary-coloured on success.
 * validate and validateWithoutSetErrors both delegate to validate(boolean), which differs only in
 * whether a failure is shown.
 */
package com.lanlalix.android.rem.util.formvalidator;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;

//-------------------------------------------------------------------------------------------------
public class Email extends BaseValidator {

  //===============================================================================================
  // INSTANCE MEMBERS
  //===============================================================================================
  private TextInputLayout mTextInputLayout;

  //===============================================================================================
  private Email(Context context, TextInputLayout textInputLayout) {
    super(context);
    mTextInputLayout = textInputLayout;
  }

  //===============================================================================================
  public static Email build(Context context, TextInputLayout textInputLayout) {
    return new Email(context, textInputLayout);
  }

  //===============================================================================================
  @Override
  public boolean validate() {
    return validate(true);
  }

  //===============================================================================================
  @Override
  public boolean validateWithoutSetErrors() {
    return validate(false);
  }

  //===============================================================================================
  public boolean validate(boolean setErrors) {

    // The layout must already wrap an EditText; an empty field fails the pattern.
    String textToValidate = mTextInputLayout.getEditText().getText().toString();

    if (!Patterns.EMAIL_ADDRESS.matcher(textToValidate).matches()) {
      // With setErrors false, a failure changes nothing on screen, so an earlier error and red
      // tint stay as they were.
      if (setErrors) {
        mTextInputLayout.setError(mContext.getString(R.string.validator_email));
        // SRC_ATOP tints only the drawn pixels of the background, keeping its shape.
        mTextInputLayout.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.red_error), PorterDuff.Mode.SRC_ATOP);
      }
      return false;

    } else {
      // The success path ignores setErrors, so validateWithoutSetErrors still clears a shown error
      // and restores the primary tint.
      mTextInputLayout.setErrorEnabled(false);
      mTextInputLayout.getEditText().getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
      return true;
    }

  }



}
//-------------------------------------------------------------------------------------------------
