/*
 * An ordered list of validation errors; it counts as valid only when the list is empty.
 */
package com.calvodex.ads.fw.common.templates.validation;

import java.util.ArrayList;
import java.util.HashMap;

public class ValidationResult extends ArrayList<ValidationError>
{

  @Deprecated
  public static HashMap<String, Object> getValidateObj(ValidationResult validationResult)
  {
    HashMap<String, Object> validateObj = new HashMap<String, Object>();
    // The error message is added only when the result is invalid, and it comes from the first
    // error.
    Boolean valid = validationResult.isValid();
    validateObj.put("IS_VALID", valid);
    if (!valid)
    {
      validateObj.put("ERROR_MESSAGE", validationResult.getFirstError().getMessage());
    }
    return validateObj;
  }

  public ValidationError getFirstError()
  {
    // Yields null when there are no errors.
    if (!this.isEmpty())
    {
      return this.get(0);
    }
    return null;
  }

  public boolean isValid()
  {
    if (this.isEmpty())
    {
      return true;
    }
    return false;
  }
}
