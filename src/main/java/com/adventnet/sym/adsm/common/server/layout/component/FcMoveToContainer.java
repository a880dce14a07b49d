/*
 * Holds a container distinguished name (DN) and an OU name for a form field that moves a user. It
 * converts them to and from rule JSON, directory data and display text. Rule JSON carries a
 * "fieldValues" array whose first element becomes an AdmpInput, and that input's options labelled
 * "container" or left unlabelled carry the DN. fillMgmtRuleValue loads that DN into this
 * component, isConditionSatisfied compares the stored DN against it, and getAdmpInputList builds
 * the same shape back from the stored values.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class FcMoveToContainer extends FcSelectContainer {
	/**
	 * Does nothing, so this component adds no authorization details to the JSON.
	 */
	@Override
	public void setAuthorizationDetails(FcLayoutField field, JSONObject json) {
	}

    /*
        This method helps in applying template over field value
     */
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
       // Only component id 67 is handled; the cast on the next lines assumes the other field's
       // component is also an FcMoveToContainer.
       if (componentId.intValue() == 67){
                String dnValue = getDn();
                FcMoveToContainer dummyFcMoveToContainer = (FcMoveToContainer)userDataField.getIComponent();
                String userValue = dummyFcMoveToContainer.getDn();
                    logg.log(Level.INFO, " User Value updated over the template value fo rou name" + userValue);
                    this.setDn(userValue);
                userValue = dummyFcMoveToContainer.getOuName();
                this.setOuName(userValue);
            }
        }
	//Rule Related methods
	public void fillMgmtRuleValue(JSONObject valueObj){
		try{
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(admpInput.getIsMultiple()) {
                    setAdmpInput(admpInput);
                    ArrayList<FcOption> valueList = admpInput.getMultipleInput();
                    for (FcOption fcOption : valueList) {
                        // A later matching option overwrites an earlier one, so the last one wins;
                        // the OU name receives the option's label, not a name.
                        if (fcOption.getLabel().equalsIgnoreCase("container") || fcOption.getLabel().isEmpty()) {
                            setDn(fcOption.getValue());
                            setOuName(fcOption.getLabel());
                        }
                    }
                }else{
					// Input that is not multiple clears both values rather than leaving the old
					// ones in place.
					this.setDn("");
					this.setOuName("");
				}
			}
		}catch(Exception e){
			// Any failure, such as an empty "fieldValues" array, is printed and leaves whatever
			// was already set.
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		try{
			if(!valueObj.has("fieldValues")){
				return false;
			}
			JSONArray valueArray = valueObj.getJSONArray("fieldValues");
			JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
			AdmpInput admpInput= new AdmpInput(admpInputJsonObj);
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
				// IS is true when any container option equals the stored DN exactly. Failing that,
				// if excludeChildOU is not "true" (it defaults to true when the option is absent),
				// IS is true when the stored DN ends with the last container value seen. For
				// example, stored "OU=A,OU=B,DC=x" matches the rule value "OU=B,DC=x".
				if(getDn().equals("")==false && admpInput.getIsMultiple()){
					String dbValue="";
					boolean excludeChildOU=true;
                    ArrayList<FcOption> valueList = admpInput.getMultipleInput();
                    for (FcOption fcOption : valueList) {
                        if (fcOption.getLabel().equalsIgnoreCase("container") || fcOption.getLabel().isEmpty()) {
                            dbValue = fcOption.getValue();
                            if (dbValue.equals(getDn())) {
                                return true;
                            }
                        }
                        if(fcOption.getLabel().equalsIgnoreCase("excludeChildOU")){
                            excludeChildOU=fcOption.getValue().equalsIgnoreCase("true")?true:false;
                        }
                    }
                    if(!excludeChildOU && getDn().endsWith(dbValue)){
                        return true;
                    }
				}
			} else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
                if(getDn()!=null && getDn().equals("")==false) {
                    if (admpInput.getIsMultiple()) {
                        // IS_NOT looks up the container through getContainerFcOption, which needs
                        // the exact label "Container"; when that option is missing, the result is
                        // false.
                        FcOption fcOption = getContainerFcOption(admpInput);
                        if(fcOption == null || fcOption.getValue().equals(getDn())){
                           return false;
                       }else{
                            return true;
                        }
                    }
                }
			} else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Returns the first option whose label equals "Container" case-sensitively, or null when there
     * is none.
     */
    public FcOption getContainerFcOption(AdmpInput admpInput){
       ArrayList<FcOption> valueList = admpInput.getMultipleInput();
        for (FcOption fcOption : valueList) {
            if (fcOption.getLabel().equals("Container")) {
                return fcOption;
            }
        }
        return null;
    }

	 public void setValuesFromAD(FcLayoutField field, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop, boolean showADValue){
		 // Only the first entry of the "distinguishedName" list is used.
		 ArrayList valueList= (ArrayList)valuesList.get("distinguishedName");
		 String templateValue= this.getDn();
		 if(valueList!=null){
			String distinguishedName=(String)valueList.get(0); //No I18N
			String containerDN = "";
		    String ouName ="";
		    try {
			LdapName name1 = new LdapName(distinguishedName);
			List rdns = name1.getRdns();
			// getRdns orders RDNs from rightmost to leftmost, so prepending every RDN except the
			// last gives the parent container. For example, "CN=u1,OU=Sales,DC=ex" yields [DC=ex,
			// OU=Sales, CN=u1], so containerDN is "OU=Sales,DC=ex" and ouName is "CN=u1".
			for (int i = 0; i < rdns.size()-1; i++) {
		      Rdn rdn = (Rdn) rdns.get(i);
		      if(i==0){
		    	  containerDN=rdn.toString();
		      }else{
		    	  containerDN=rdn.toString()+","+containerDN;
		      }
			}
			Rdn rdn = (Rdn) rdns.get(rdns.size()-1);
			ouName=rdn.toString();
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		 	// The clone keeps the directory values under the field id in adDataContainer. This
		 	// component takes them only when showADValue is set and no template DN was present.
		 	FcLayoutField adField= field.clone();
	   	  	((FcMoveToContainer)adField.getIComponent()).setDn(containerDN);
	   	  	((FcMoveToContainer)adField.getIComponent()).setOuName(ouName);
	   	  	adDataContainer.put(adField.getFieldId(), adField);	 	
		 	if(showADValue){
		 		if(templateValue == null || templateValue.equals("")){
		 			this.setDn(containerDN);
		 			this.setOuName(ouName);
		 		}		
		 	}	 
		 }
	 }
	  
	 /**
	  * Builds a single multiple-type input with one option whose value is the DN and whose label
	  * is the OU name.
	  */
	 public ArrayList<AdmpInput> getAdmpInputList(){
		 ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		 try{
		 		AdmpInput admpInput = new AdmpInput();
		 		ArrayList<FcOption> multipleInputList = new ArrayList<FcOption>();
				admpInput.setIsMultiple(true);
				FcOption option = new FcOption(getDn(),getOuName(),true);
				multipleInputList.add(option);
				admpInput.setMultipleInput(multipleInputList);
				admpInputList.add(admpInput);
		 }catch(Exception e){
			 e.printStackTrace();
		 }		 
		 return admpInputList;
	 }
	 
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
		String returnValue;
		// An empty DN falls back to the localized "no container selected" text; any other DN is
		// HTML-escaped before display.
		if(getDn().equals("")){
			returnValue = getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}else{
			returnValue = EscapeUtil.escSplCharsAsHTML(getDn());
		}
		return returnValue;
	}
	
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt){
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_container_selected");
		if(canAddHelpTxt){
			// The extra help text is joined after three spaces.
			returnValue = returnValue+ "   "+ rb.getString("admp.mgmt.fc_layout.component_text.user_will_not_be_moved");
		}
		return returnValue;
	}
    /**
     * Reads the first element's "multipleInput" and takes the first option labelled "Container",
     * ignoring case. The value stays empty when there is no such option.
     */
    public static Properties getValueForExport(JSONArray fieldValues,Properties supportedProps){
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson= (JSONObject)fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
        String val = "";
        if(multipleInput.length()>0){
            for(Object input : multipleInput){
                if(((JSONObject)input).getString("label").equalsIgnoreCase("Container")){
                    val = ((JSONObject)input).getString("value");
                    break;
                }
            }
        }
            // The value is URL-decoded with the platform default encoding, and each pair of
            // backslashes is collapsed into one, so "a\\b" becomes "a\b".
            fieldProp.put("value",URLDecoder.decode(val).replaceAll("\\\\\\\\","\\\\"));
        return fieldProp;
    }
}
