/*
 * Checked exception that a validation throws to report a failure, carrying a message template, its
 * placeholder values and the validation that raised it.
 */
package com.calvodex.ads.fw.common.templates.validation;

public class ValidationError extends Exception
{
  public Object[] messageReplacePlaceHolders;
  public String genericMessage;
  public Object validationObject;
  public Long   templateComponentId;
  public String errorType;

  public ValidationError(String message, Object... messageReplacePlaceHolders)
  {
    super();
    this.messageReplacePlaceHolders = messageReplacePlaceHolders;
    genericMessage = message;
  }

  @Override
  public String getMessage()
  {
    // The placeholders are filled in each time the message is read.
    return replacePlaceholders(genericMessage, messageReplacePlaceHolders);
  }

  public String getValidationName()
  {
    // Yields null when validationObject has not been set or is of another type.
    if (validationObject instanceof ComponentValidation)
    {
      return ((ComponentValidation) validationObject).validationName;
    }
    if (validationObject instanceof TemplateValidation)
    {
      return ((TemplateValidation) validationObject).validationName;
    }
    return null;
  }

  public static String replacePlaceholders(String input, Object... params)
  {
    // Each {i} is replaced with parameter i, so "Field {0} exceeds {1}" with ("name", 10) becomes
    // "Field name exceeds 10", and a null parameter becomes "null".
    for (int i = 0; i < params.length; i++)
    {
      input = input.replace("{" + i + "}", String.valueOf(params[i]));
    }
    return input;
  }
}
