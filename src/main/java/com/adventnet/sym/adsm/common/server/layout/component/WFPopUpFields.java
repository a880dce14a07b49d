/*
 * Multi-select workflow field that loads its options from a saved rule and checks whether a
 * request property matches them. fillMgmtRuleValue takes the options from the first rule input.
 * isConditionSatisfied looks up the request value and each option value in the resource bundle,
 * then compares them under the given match criterion.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFPopUpFields extends FcMultipleSelection {
    
    public void fillMgmtRuleValue(JSONObject valueObj)
    {
        try {
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                // The list is cleared before the multiple check, so a single-valued input leaves
                // no options. A missing first entry throws earlier and keeps the old list.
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
    	String value;
        try {
            value = (String)requestdetails.get(PropertyName);
            if(value == null)
            return false;
            value = rb.getString(value);		    
            JSONArray multipleInput = (JSONArray)valueObj.get("multipleInput");
            int isNotCount = 0;
            int isNotContains = 0;
            for(int i = 0;i < multipleInput.length();i++){
                JSONObject multipleInputRow = (JSONObject)multipleInput.get(i);
                String rowvalue = rb.getString((String)multipleInputRow.get("value"));   
                // Criteria 1 and 3 succeed at the first row equal to the request value. Criteria 2
                // and 4 count the rows that differ. Any other id falls through to false.
                switch(matchCriteriaId){
                    case 1:
                    case 3:
                        if (rowvalue.equals(value)) {
                            return true;
                        }
                        break;
                    case 2:
                        if(!rowvalue.equals(value))
                            isNotCount++;
                        break;
                    case 4: 
                        if (!rowvalue.equals(value))
                            isNotContains++;
                        break;
                }
            }        	
            // Criteria 2 and 4 hold only when no row matched: request "A" with rows "B" and "C"
            // counts 2 of 2 and returns true. An empty row list makes 2 and 4 true and 1 and 3
            // false.
            if(matchCriteriaId == 2 && isNotCount == multipleInput.length())
            	return true;
            else if(matchCriteriaId == 4 && isNotContains == multipleInput.length())
            	return true;
            else
            	return false;
		}catch (Exception e) {
			e.printStackTrace();
		}		
		return false;
    }
}
