/*
 * Runs the parent REST permission operation either once per listed permission or as a single call.
 * executeOperation first turns a string PermissionSelection into an object and merges it into the
 * input, then checks the availability rule. If the rule fails, it throws a
 * TaskRuleValidationException whose message key depends on whether the sub-operation type is
 * REMOVE. When a RoleDefId parameter exists, it loops over the comma-separated PERMISSIONS and
 * builds rows of display name and localized message. Otherwise it makes one call and, for
 * ENSURE_SP_SITE_PERMISSION_USER, adjusts the returned attribute list.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPPermissionRestImpl extends RestImpl
{
    public SPPermissionRestImpl(Long executionId, RestAPIRequest restApi, String url)
    {
        super(executionId, restApi, url);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception
    {
        JSONArray status = new JSONArray();
        boolean error = false;
        String[] objects = null, displayNames = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        List<Parameter> parameters = getParameterList();
        // The string form is parsed here because the merge below reads PermissionSelection with
        // getJSONObject.
        if(inputObj.has("PermissionSelection") &&inputObj.get("PermissionSelection") instanceof String) {
            inputObj.put("PermissionSelection", new JSONObject(inputObj.getString("PermissionSelection")));
        }
        for(Parameter parameter : parameters)
        {
            // Finding RoleDefId requires PERMISSIONS and PERMISSION_DISPLAY_NAMES in the input;
            // getString throws otherwise. Every parameter, matched or not, is set to not ignored.
            if(parameter.getName().equalsIgnoreCase("RoleDefId"))
            {
                objects = inputObj.getString("PERMISSIONS").split(",");
                displayNames = inputObj.getString("PERMISSION_DISPLAY_NAMES").split(",");
            }
            parameter.setIgnored(false);
        }
        JSONUtil.mergeJSON(inputObj.getJSONObject("PermissionSelection"), inputObj, true);
        List<String> errors = new ArrayList<>();
        if(!getAvailabilityRule().validate(inputObj, errors)){
            // The validation message is a one-element JSON array string, carrying the
            // unique-permissions key for REMOVE and the ensuring-user key for any other type.
            throw new SubOperationImpl.TaskRuleValidationException(new JSONArray().put(getSubOperationType().intValue() == SubOperationImpl.Type.REMOVE.getType() ?
                    "o365.enum.operation_result.site_has_unique_permissions" : "o365.enum.operation_result.ensuring_user_not_required").toString(), 0);
        }
        if(objects != null)
        {
            // The permission and display-name lists are split again after the merge, so values
            // from the selection replace the earlier ones.
            objects = inputObj.getString("PERMISSIONS").split(",");
            displayNames = inputObj.getString("PERMISSION_DISPLAY_NAMES").split(",");
            // Example: PERMISSIONS "a,b" with display names "A,B" makes two calls with RoleDefId a
            // and then b, giving rows [A, msg] and [B, msg]. The display-name list needs at least
            // as many entries as PERMISSIONS.
            for(int i=0;i<objects.length;i++)
            {
                String permission = objects[i];
                JSONArray err = new JSONArray();
                inputObj.put("RoleDefId", permission);
                result = super.executeOperation(inputObj, result);
                // A single FAILURE makes the combined status FAILURE. Otherwise it is SUCCESS.
                if(((TaskStatus)result.get("STATUS_LEVEL")) == TaskStatus.FAILURE)
                {
                    error=true;
                }
                err.put(displayNames[i]);
                // The message must be a String key; it is looked up in the default resource bundle
                // for the row text.
                err.put(rb.getString((String) result.getJSONObject("STATUS").get("MESSAGE")));
                status.put(err);
            }
            updateResult(result, status, error ? TaskStatus.FAILURE : TaskStatus.SUCCESS, 2);
            return result;
        }
        JSONObject rs = super.executeOperation(inputObj, result);
        if(rs.optString("API_NAME").equalsIgnoreCase("ENSURE_SP_SITE_PERMISSION_USER"))
        {
            // ATTRIBUTES must be an ArrayList here. logonName and GroupId are swapped for
            // ensureUser, and the edited list is copied into STATUS.
            ArrayList<String> attr = (ArrayList<String>) rs.get("ATTRIBUTES");
            attr.remove("logonName");
            attr.remove("GroupId");
            attr.add("ensureUser");
            JSONObject st = rs.getJSONObject("STATUS");
            st.put("ATTRIBUTES", attr);
        }
        return rs;
    }
}
