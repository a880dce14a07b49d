/*
 * Decides whether a workflow request's action names meet a multiple-selection rule condition and
 * loads that rule's selectable options. The check counts how many rows of the rule's multipleInput
 * array are hit by at least one request value. A match criteria id then turns that count into a
 * boolean. Both methods print and swallow any exception, so loading keeps the option list as set
 * so far and the check returns false.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRequestActionName extends FcMultipleSelection {
    
    /**
     * Only the first element of fieldValues is read. The list is reset to empty before the
     * multiple check, so a single-value input ends with no options. Without the fieldValues key,
     * the current list is kept.
     */
    public void fillMgmtRuleValue(JSONObject valueObj)
    {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                this.fcOptionList = new ArrayList<FcOption>();
                if (admpInput.getIsMultiple()) {
                    this.fcOptionList = admpInput.getMultipleInput();
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * The property entry must be an ArrayList of strings; a missing entry or another type throws
     * inside the try, and the method returns false.
     */
    public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId,Hashtable requestdetails,String PropertyName,AdventNetResourceBundle rb)
    {   
        try {
            String[] fsmActionNames = new String[]{
                    "admp.auto.automations.perm_mgmt.set_folder_permission",
                    "admp.auto.automations.perm_mgmt.remove_folder_permission", 
                    "admp.auto.automations.perm_mgmt.bulk_modify_folder_permission", 
                    "admp.auto.automations.perm_mgmt.remove_ntfs_permission"};
            // The child action list is added into a copy of the list taken from the request.
            ArrayList<String> valueList = new ArrayList<String>((ArrayList)requestdetails.get(PropertyName));
            if(requestdetails.get("requestChildActionList") != null)
            valueList.addAll((ArrayList)requestdetails.get("requestChildActionList"));
            // Each row must be a JSONObject with a string "value", or the cast fails and the
            // method returns false.
            JSONArray multipleInput = (JSONArray)valueObj.get("multipleInput");
            // Example: rows A and B with request values A and C give a count of 1, so criteria 1
            // and 4 fail while 2 and 3 pass.
            int equivalentStringsCount =0;
            // Each row is counted once if any request value matches it.
            for(int i = 0;i < multipleInput.length();i++){
                JSONObject multipleInputRow = (JSONObject)multipleInput.get(i);
                String rowvalue = (String)multipleInputRow.get("value");   
                for(String value : valueList){
                // Listed folder permission actions match either the workflow set-folder-permission
                // row or the NTFS row instead of an exact string.
                if(Arrays.asList(fsmActionNames).contains(value)){
                    if(rowvalue.equals("admp.workflow.actions.perm_mgmt.set_folder_permission") || 
                            rowvalue.equals("admp.common.text.ntfs")){
                    equivalentStringsCount++;
                    // The break stops one row from being counted twice, so the count never exceeds
                    // the row count that criteria 1 and 2 compare against.
                    break;
                    }
                }
                else if (rowvalue.equals(value)) {
                    equivalentStringsCount++;
                    break;
                }
                }
            }
            // 1 requires the count to equal the row count, 2 requires it to differ, 3 needs at
            // least one match, 4 needs none. Other ids return false.
            switch(matchCriteriaId){
                // With no rows the count is 0, which equals the length, so both criteria 1 and 4
                // pass.
                case 1: 
                    if(equivalentStringsCount == multipleInput.length())
                    return true; 
                    else return false;
                case 2:
                    if(equivalentStringsCount != multipleInput.length())
                    return true;
                    else return false;
                case 3: 
                    if(equivalentStringsCount > 0)
                    return true;
                    else return false;
                case 4: 
                    if(equivalentStringsCount == 0)
                    return true; 
                    else return false;
            }        	
		}catch (Exception e) {
			e.printStackTrace();
		}		
		// Reached for unlisted criteria ids and after any caught exception.
		return false;
    }
}
