/*
 * A list of execution-type names parsed from a comma-separated string, used to decide whether a
 * validation runs for the current execution type.
 */
package com.calvodex.ads.fw.common.templates.validation;

import java.util.ArrayList;

import org.json.JSONArray;

public class ValidationExecutionTypes extends ArrayList<String>
{
  public ValidationExecutionTypes(String validationExecutionTypes)
  {
    setValidatonTypes(validationExecutionTypes);
  }

  public void setValidatonTypes(String validationExecutionTypes)
  {
    // A null or empty string leaves the list empty.
    if (validationExecutionTypes != null && !validationExecutionTypes.isEmpty())
    {
      String exectionTypes[] = validationExecutionTypes.split(",");
      for (String value : exectionTypes)
      {
        // Names are trimmed and blanks dropped, so " A, ,B" gives [A, B].
        value = value.trim();
        if (!value.isEmpty())
        {
          add(value);
        }
      }
    }
  }

  public boolean isValidationNeeded(String validationExecutionType)
  {
    // Gives false only when the argument is non-empty, the list is non-empty and the name is
    // absent; for example [MANAGEMENT_ACTION] with TEMPLATE_ACTION is false.
    if ( validationExecutionType != null 
      && !validationExecutionType.isEmpty() 
      && !isEmpty()
      && !contains(validationExecutionType)
      )
    {
      return false;
    }
    return true;
  }

  public JSONArray toJSON()
  {
    JSONArray jsonArray = new JSONArray();
    for (String value : this)
    {
      jsonArray.put(value);
    }
    return jsonArray;
  }
}
