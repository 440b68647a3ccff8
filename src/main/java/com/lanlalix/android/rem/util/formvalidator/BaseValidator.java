/*
 * Base of the form field validators: each keeps a Context for its message strings and colors, and
 * validate returns whether its field passes while marking the field on failure.
 */
package com.lanlalix.android.rem.util.formvalidator;

import android.content.Context;

//-------------------------------------------------------------------------------------------------
abstract class BaseValidator {

  //===============================================================================================
  // INSTANCE MEMBERS
  //===============================================================================================
  protected Context mContext;
  
  
  //===============================================================================================
  protected BaseValidator(Context context) {
    mContext = context;
  }



  //===============================================================================================
  public abstract boolean validate();
  
  
  //===============================================================================================
  public boolean validateWithoutSetErrors() {
    // Any subclass that does not override this throws; among the validators shown only NotEmpty
    // overrides it, so Validator.validateWithoutSetErrors throws when its list holds another kind.
    throw new RuntimeException("UnsupportedSchemeException: Method not implemented by subclasses");
  }



}
//-------------------------------------------------------------------------------------------------
