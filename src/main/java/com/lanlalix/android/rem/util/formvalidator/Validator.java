/*
 * Collects validators for a form's input fields and runs them together. The add methods append one
 * validator per field in call order. validate and validateWithoutSetErrors each run every
 * validator and return true only if all pass, and an empty list passes.
 */
package com.lanlalix.android.rem.util.formvalidator;

import android.content.Context;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

//-------------------------------------------------------------------------------------------------
public class Validator {

  //===============================================================================================
  // INSTANCE MEMBERS
  //===============================================================================================
  private Context mContext;
  private List<BaseValidator> mValidationList = new ArrayList<>();

  //===============================================================================================
  public Validator(Context context) {
    mContext = context;
  }
  
  //===============================================================================================
  public void addNotEmpty(TextInputLayout ... fields) {
    // Each field gets its own validator; calling with no fields adds nothing.
    for (TextInputLayout f : fields) {
      mValidationList.add(NotEmpty.build(mContext, f));
    }
  }
  
  //===============================================================================================
  public void addMinLength(int minLength, TextInputLayout ... fields) {
    for (TextInputLayout f : fields) {
      mValidationList.add(MinLength.build(mContext, f, minLength));
    }
  }
  
  //===============================================================================================
  public void addEmail(TextInputLayout ... fields) {
    for (TextInputLayout f : fields) {
      mValidationList.add(Email.build(mContext, f));
    }
  }
  
  //===============================================================================================
  public void addPassword(TextInputLayout field, int minLength) {
    // One-field password check: length only, with no confirmation comparison.
    mValidationList.add(Password.build(mContext, field, minLength));
  }
  
  //===============================================================================================
  public void addPassword(TextInputLayout field1, TextInputLayout field2, int minLength) {
    mValidationList.add(Password.build(mContext, field1, field2, minLength));
  }

  //===============================================================================================
  public boolean validate() {
    boolean valid = true;

    for (BaseValidator v : mValidationList) {
      // v.validate() comes before && so it runs even after an earlier failure; swapped operands
      // would short-circuit and leave later fields unmarked.
      valid = v.validate() && valid;
    }

    return valid;
  }
  
  //===============================================================================================
  public boolean validateWithoutSetErrors() {
    boolean valid = true;

    for (BaseValidator v : mValidationList) {
      // Throws for any validator that does not override validateWithoutSetErrors, as BaseValidator
      // does by default.
      valid = v.validateWithoutSetErrors() && valid;
    }

    return valid;
  }



}
//-------------------------------------------------------------------------------------------------
