/*
 * Holds one component-level validation rule and turns it into a JSON object with upper-case keys,
 * with execution types written as a JSON array. Instances sort by validationOrder.
 */
package com.calvodex.ads.fw.common.templates.validation;

import org.json.JSONObject;

public class ComponentValidation implements Comparable<ComponentValidation>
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
    // Both ids are written as strings and must be non-null, as toString is called on them.
    componentValidation.put("VALIDATION_ID", this.validationId.toString());
    componentValidation.put("VALIDATION_MAP_ID", this.validationMapId.toString());
    componentValidation.put("ERROR_MESSAGE", this.errorMessage);
    componentValidation.put("VALIDATION_NAME", this.validationName);
    componentValidation.put("EMBER_VALIDATION_METHOD_NAME", this.emberMethodName);
    componentValidation.put("VALIDATION_PARAMETERS", this.validationParameter);
    componentValidation.put("VALIDATION_ORDER", this.validationOrder);
    // Execution types go out through toJSON as a JSON array of their names.
    componentValidation.put("EXECUTION_TYPE", this.executionType.toJSON());
    return componentValidation;
  }

  @Override
  public int compareTo(ComponentValidation o)
  {
    // Two set orders compare numerically, so 3 against 5 gives a negative result.
    if(this.validationOrder!=null && o.validationOrder!=null)
    {
      return this.validationOrder.compareTo(o.validationOrder);
    }
    if(this.validationOrder==null)
    {
      // A validation with no order is placed before one that has an order.
      return -1;
    }
    // the other validation has no order
    return 1;
  }
}
