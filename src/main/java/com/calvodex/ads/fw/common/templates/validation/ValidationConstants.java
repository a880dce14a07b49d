/*
 * Defines execution types as named integer codes, with lookup by code and a check of whether a
 * validation applies to a given type.
 */
package com.calvodex.ads.fw.common.templates.validation;

public class ValidationConstants
{
  public static enum ExecutionType
  {
    TEMPLATE_ACTION(0),
    MANAGEMENT_ACTION(1),
    DEFAULT_ACTION(2);
    
    int value;
    private ExecutionType(int value)
    {
      this.value = value;
    }
    public static ExecutionType getExecutionType(Integer executionType)
    {
      // A code with no matching constant gives null.
      for (ExecutionType type : ExecutionType.values()) 
      {
        if (type.getValue() == executionType)
        {
          return type;
        }
      }
      return null;
    }
    public int getValue()
    {
      return value;
    }
    public boolean isValidationNeeded(ExecutionType executionType)
    {
      // Passes when the argument is null, has the same code, or is DEFAULT_ACTION; so
      // TEMPLATE_ACTION.isValidationNeeded(MANAGEMENT_ACTION) is false, while with DEFAULT_ACTION
      // it is true.
      if( executionType != null
          && executionType.getValue()!=this.getValue()
          && executionType.getValue()!=DEFAULT_ACTION.getValue())
      {
        return false;
      }
      return true;
    }
  }
}
