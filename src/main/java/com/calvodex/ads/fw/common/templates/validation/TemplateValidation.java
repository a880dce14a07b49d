/*
 * Holds one template-level validation rule, the kind ADSTemplateValidator runs by reflection, and
 * turns it into a JSON object with the same keys that ComponentValidation uses.
 */
package com.calvodex.ads.fw.common.templates.validation;

import org.json.JSONObject;

public class TemplateValidation
{
  public Long           validationId;
  public Long           validationMapId;
  public String         errorMessage;
  public String         validationName;
  public String         validationMethodName;
  public String         validationClassName;
  public String         emberMethodName;
  public JSONObject     validationParameter;
  public Integer        validationOrder;
  public ValidationExecutionTypes executionType;
  
  public JSONObject toJSONObject() 
  {
    JSONObject componentValidation = new JSONObject();
    // Both ids must be non-null, since toString is called on them.
    componentValidation.put("VALIDATION_ID", this.validationId.toString());
    componentValidation.put("VALIDATION_MAP_ID", this.validationMapId.toString());
    componentValidation.put("ERROR_MESSAGE", this.errorMessage);
    componentValidation.put("VALIDATION_NAME", this.validationName);
    componentValidation.put("EMBER_VALIDATION_METHOD_NAME", this.emberMethodName);
    componentValidation.put("VALIDATION_PARAMETERS", this.validationParameter);
    componentValidation.put("VALIDATION_ORDER", this.validationOrder);
    // Unlike ComponentValidation, the execution-type list is passed in directly rather than
    // through toJSON.
    componentValidation.put("EXECUTION_TYPE", this.executionType);
    return componentValidation;
  }
}
