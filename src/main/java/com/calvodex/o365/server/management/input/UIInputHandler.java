/*
 * Builds a task's starting inputs from a template or a saved value map. The constructor loads the
 * field list, resolves the template id and its rules, and turns each field into a parameter value
 * in uiInputs, recording display values and read-only parameters as it goes. Callers read these
 * through the getters and later call validateUIInputs to force read-only values and the account's
 * domain spelling onto an input row. Construction makes database lookups and can throw.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.templates.TemplateRules;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class UIInputHandler {
    
    /**
     * Set from the constructor argument, or from the template's row when only a template id is
     * given; it stays null if neither supplies one.
     */
    public Long valueMapId = null;
    public Long templateId;
    /** The tenant account the inputs are for; set by the flow task running them. */
    private Long accountId = null;

    /**
     * Maps parameter name to value. For most types the first non-null value of a name wins, while
     * custom attribute entries overwrite.
     */
    private JSONObject uiInputs = new JSONObject();
    private JSONObject paramVsValueDisplayNames = new JSONObject();
    /**
     * Names whose template value validateUIInputs forces onto input rows. Filled for custom
     * attributes and default-type fields, but not for the true/false, enabled/disabled and
     * single-select types.
     */
    private HashSet<String> readonlyParams = new HashSet<>();
    /**
     * Stays empty unless the inputs came from a template's default field values; in that case it
     * is the same array as uiElements.
     */
    private JSONArray defaultValues = new JSONArray();
    private JSONArray templateRules;
    private JSONArray uiElements = null;

    public UIInputHandler(Long valueMapId, Long templateID, Long userId) throws Exception {
      templateId = templateID;
      if (userId == null) {
        userId = RoleHandler.getDefaultAdminUserId();
      }


      // A value map takes precedence: its saved field values are used and the template's defaults
      // are not loaded.
      if (valueMapId != null) {
        this.valueMapId = valueMapId;
        uiElements = Template.getFieldValues(valueMapId);
      }
      else if (templateId != null) {
        DataObject dobj = CommonUtil.getPersistenceLite().get("O365MgmtTemplates",          
                           new Criteria(Column.getColumn("O365MgmtTemplates",
                               "TEMPLATE_ID"), templateID, 0));
        if ( !dobj.isEmpty() ){
          Row row = dobj.getFirstRow("O365MgmtTemplates");
          if (row != null) {
            this.valueMapId = (Long)row.get("VALUE_MAP_ID");
          }
        }
        uiElements = Template.getDefaultFieldValues(templateId);
        defaultValues = uiElements;
      }

      // Tests the argument, not the field, so this runs only when a value map was given without a
      // template.
      if (templateId == null && valueMapId != null) {
          DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateValueMap",
                  new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"),
                          valueMapId,
                          0)
          );
          if(!dObj.isEmpty()) {
              templateId = (Long) dObj.getFirstRow("ADSTemplateValueMap").get("TEMPLATE_ID");
          }
      }

      // Fetched even when templateId is still null.
      templateRules = TemplateRules.getRulesArray(templateId, null);

      if(uiElements!=null) {
          int length = uiElements.length(), i ;
          JSONObject field ;
          String paramName, paramValue ;
          String displayValue;
          int paramDataType ;

          for(i=0 ; i<length ; i++) {
            field = uiElements.getJSONObject(i);

            paramName = field.optString("PARAM_NAME", null);
            paramValue = field.optString("VALUE", null) ;
            displayValue = field.optString("PARAM_DISPLAY_VALUE");
            paramDataType = field.optInt("DATA_TYPE") ;

            switch (ColumnDataType.getColumnDataType(paramDataType)) {
              case CUSTOM_ATTRIBUTES:
                // The field's VALUE holds a JSON array of entries, each adding its own parameter
                // named by SERVER_VALUE; no display value is recorded for them.
                JSONArray customAttrs = new JSONArray(paramValue);
                int attrLength = customAttrs.length();
                JSONObject custAttr;
                for(int itr=0; itr<attrLength; itr++) {
                  custAttr = customAttrs.getJSONObject(itr);
                  uiInputs.put(custAttr.optString("SERVER_VALUE", null), custAttr.optString("VALUE", null));
                  if (field.optBoolean("IS_READONLY")) {
                    readonlyParams.add(custAttr.optString("SERVER_VALUE", null));
                  }
                }
                break;

              case TRUE_OR_FALSE_NA:
              case ENABLED_OR_DISABLED_NA:
              case SINGLE_SELECT:
                String value = paramValue;
                // Example: "$TRUE" and "True" become "true", "$false" becomes "false", and any
                // other value such as "Enabled" is kept as is.
                if("$true".equalsIgnoreCase(paramValue) || Boolean.valueOf(paramValue)) {
                    value = "true";
                }
                else if("$false".equalsIgnoreCase(paramValue) || "false".equalsIgnoreCase(paramValue)) {
                    value = "false";
                }

                // A stored literal "null" string counts as unset, so a later field of the same
                // name can fill it.
                if (!uiInputs.has(paramName) || "null".equalsIgnoreCase(uiInputs.optString(paramName))) {
                  uiInputs.put(paramName, value);
                  paramVsValueDisplayNames.put(paramName, displayValue);
                }
                break;

              default:
                  if (!uiInputs.has(paramName) || "null".equalsIgnoreCase(uiInputs.optString(paramName))) {
                    uiInputs.put(paramName, paramValue);
                    paramVsValueDisplayNames.put(paramName, displayValue);
                  }
                  if (field.optBoolean("IS_READONLY")) {
                    readonlyParams.add(paramName);
                  }
                break;
            }
          }
          if (uiInputs.has("upn") && !PowerShellUtil.isPowerShellNullString(uiInputs.opt("upn")) && uiInputs.has("Domain")) {
            uiInputs.put("UserPrincipalName", uiInputs.get("upn") + "@" + uiInputs.get("Domain") );
          }
          if (uiInputs.has("newUpn") && !PowerShellUtil.isPowerShellNullString(uiInputs.opt("newUpn")) && uiInputs.has("Domain")) {
            uiInputs.put("NewUserPrincipalName", uiInputs.get("newUpn") + "@" + uiInputs.get("Domain") );
          }
      }

    }

    public Long getAccountId() {
      return accountId;
    }

    public void setAccountId(Long accountId) {
      this.accountId = accountId;
    }

    public JSONArray getTemplateRules(){
      return templateRules;
    }

    public JSONArray getUIElements() {
      return uiElements;
    }

    public JSONArray getDefaultValues() {
      return defaultValues;
    }

    public HashSet getReadOnlyParams() {
      return readonlyParams;
    }

    /**
     * Returns the handler's own object, so changes a caller makes are also seen by
     * validateUIInputs and by later callers.
     */
    public JSONObject getUIInputs() {
      return uiInputs;
    }
    
    public JSONObject getParamVsValueDisplayNames () {
    	return paramVsValueDisplayNames;
    }

    /**
     * Holds the row to what the template allows: a read-only field of the template keeps the
     * template's value whatever the row says, and a Domain the row names is given in the spelling
     * of the account's domain.
     */
    public void validateUIInputs(Long accountId, JSONObject inputObj, Long templateId, TaskInputProvider provider) {
      // Read-only values are applied first, so a read-only Domain is then also respelled below.
      for (String param : readonlyParams) {
        if (param != null && uiInputs.has(param)) {
          inputObj.put(param, uiInputs.get(param));
        }
      }
      // Uses the accountId argument, not the field; a lookup returning null leaves the row's
      // Domain as given.
      if (accountId != null && inputObj.has("Domain") && !PowerShellUtil.isPowerShellNullString(inputObj.opt("Domain"))) {
        String domain = com.calvodex.o365.server.management.TaskUtils.getDomainNameFromInputRow(new JSONObject().put("Domain", inputObj.get("Domain")), accountId);
        if (domain != null) {
          inputObj.put("Domain", domain);
        }
      }
    }
}
