/*
 * Multi-select workflow field whose options name requesters or requester policies, with a check of
 * whether the logged-in requester matches them. fillMgmtRuleValue loads the options from the first
 * rule input, as WFPopUpFields does. isConditionSatisfied compares the request's "loginId" with
 * each option.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterPolicyHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRequesterSelection extends FcMultipleSelection {
    
    public void fillMgmtRuleValue(JSONObject valueObj)
    {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // A single-valued input leaves the option list empty, and a missing first entry
                // keeps the old list.
                this.fcOptionList = new ArrayList<FcOption>();
                if (admpInput.getIsMultiple()) {
                    this.fcOptionList = admpInput.getMultipleInput();
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId,Hashtable requestdetails,String PropertyName,AdventNetResourceBundle rb)
    {   
        try {
            Long loginId = (Long)requestdetails.get("loginId");
            Boolean isMultiple = (Boolean)valueObj.get("isMultiple");
            JSONArray multipleInput = (JSONArray)valueObj.get("multipleInput");
            int isNotCount = 0; 
            for(int i = 0;i < multipleInput.length();i++){
                JSONObject multipleInputRow = (JSONObject)multipleInput.get(i);
                String val = (String)multipleInputRow.get("value");   
                boolean isReqPolicy = false;
                // The id is the text after the last underscore, or the whole value when there is
                // no underscore: "Policy_42" gives 42 and "17" gives 17. A non-numeric id throws,
                // is caught, and the check returns false.
                Long rowvalue = Long.parseLong(val.substring(val.lastIndexOf("_")+1,val.length()));    
                // Rows prefixed "Policy_" are passed with the login id to
                // RequesterPolicyHandler.isRequesterPolicy. Other rows must equal loginId.
                if (val.startsWith("Policy_")) {
                    isReqPolicy = true;
                }
                switch(matchCriteriaId){
                    case 1: 
                    case 3:
                        if(isReqPolicy){
                            if(RequesterPolicyHandler.isRequesterPolicy(rowvalue, loginId))
                                return true;
                        }else{
                            // Long.equals compares by value, and a missing loginId never equals a
                            // row id.
                            if(rowvalue.equals(loginId)){
                                return true;
                            }
                        }
                        break;
                    case 2:
                    case 4:
                        if(isReqPolicy){
                            if(!RequesterPolicyHandler.isRequesterPolicy(rowvalue, loginId))
                                isNotCount++;
                        }else{
                            if(!rowvalue.equals(loginId)){
                                isNotCount++;
                            }
                        }
                        break;
                }
            }        	
            // Criteria 2 and 4 hold only when no row matched, which includes an empty list. Every
            // other outcome ends at false.
            if((matchCriteriaId == 2 || matchCriteriaId == 4) && isNotCount == multipleInput.length())
            	return true;
		}catch (Exception e) {
			e.printStackTrace();
		}		
		return false;
    }
}
