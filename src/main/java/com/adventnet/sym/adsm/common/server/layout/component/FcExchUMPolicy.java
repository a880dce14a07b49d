/*
 * Holds one layout field's Exchange Unified Messaging settings: policy name, pin, extension, EUM
 * address, SIP address and a reset-pin flag, along with a list of dial-plan option objects. Values
 * come in from a persisted layout row, a serialized JSON object, a CSV cell, a bulk layout row or
 * values read from Active Directory. They go back out as layout rows, JSON, AD attribute
 * Properties and display strings. The option list is shared state: setCurrSipResourceIdentifier,
 * getDialPlanUriType and getValueForValidation each find the option whose policyName matches the
 * current policy, ignoring case, and read its dial-plan settings. A policy name of "-1" marks a
 * policy that has been un-selected, and an empty name means none was chosen.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class models Exchange Unified Messaging Policy component behavior. The dial plans
 * of the field's domain are loaded as the component's options. Fields available in this
 * component are:
 *
 *    <li>policyname
 *    <li>pin
 *    <li>extension
 *    <li>eumaddress
 *    <li>sipaddress
 *    <li>resetpin
 */
public class FcExchUMPolicy extends Component {

	/**
	 * Empty string means no policy. hasEmptyValue and the comparison methods call methods on these
	 * strings directly, so every loader keeps them non-null.
	 */
	private String policyName = "";
    private String pin = "";
    private String extension = "";
    private boolean resetPin = true;
    private String eumAddress = "";
    private String sipAddress = "";
    /**
     * Each option is a JSON object read for the keys policyName, dialPlanUriType, minPinLength and
     * extensionLength; it starts empty until options are loaded or copied in.
     */
    private ArrayList<JSONObject> fcOptionList = new ArrayList<JSONObject>();
    
	@Override
    public void init(FcLayoutField fcLayoutField) {
		// An empty JSON object sends the two-argument init down its persistence path instead of
		// its deserialization path.
		init(fcLayoutField, new JSONObject());
    }

	/**
	 * An empty JSON object means loading from the layout table by field id and then reloading
	 * dial-plan options for the field's domain. A non-empty object is treated as state written
	 * earlier by serializeToJSONObject.
	 */
	@Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {

		super.init(fcLayoutField);

		if (fcComponentJsonObject.length() == 0) {
            // Matches the layout rows stored for this field's LAYOUT_FIELD_ID.
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName,
                    "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(),
                    0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    // Only the first matching row is used; with no row the fields keep their
                    // defaults.
                    init(r);
                }
                // Options are loaded only when the field has a non-empty domain name; otherwise
                // fcOptionList keeps whatever it already holds.
                if (fcLayoutField.getDomainName() != null
                        && !fcLayoutField.getDomainName().equals("")) {
                    this.setFcOptionList(FcLayoutUtil.getExchUMPolicies(fcLayoutField
                            .getDomainName(), fcLayoutField.getAdventNetResourceBundle()));
                }
            } catch (Exception e) {
                // Any failure is printed and swallowed, so values set before the throw stay in
                // place and the component is still usable.
                e.printStackTrace();
            }
        } else {
            init(fcComponentJsonObject);
        }
    }

	/**
	 * Same as the two-argument init, except the row is looked up in the supplied DataObject
	 * instead of by a new persistence query; a null DataObject falls back to that query path.
	 */
	@Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField,
            JSONObject fcComponentJsonObject) {

        if (dataObject == null) {
            init(fcLayoutField, fcComponentJsonObject);
        } else {

            super.init(fcLayoutField);
            
            if (fcComponentJsonObject.length() == 0) {
                Criteria cri = new Criteria(Column.getColumn(
                        layoutDatatableName, "LAYOUT_FIELD_ID"),
                        fcLayoutField.getLayoutFieldId(), 0);
                try {
                    // Reads from the in-memory DataObject; a null result means this field has no
                    // stored row there.
                    Row r = dataObject.getRow(layoutDatatableName, cri);
                    if (r != null) {
                        init(r);
                    }

                    if (fcLayoutField.getDomainName() != null
                            && !fcLayoutField.getDomainName().equals("")) {
                        this.setFcOptionList(FcLayoutUtil.getExchUMPolicies(fcLayoutField
                                .getDomainName(), fcLayoutField.getAdventNetResourceBundle()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                init(fcComponentJsonObject);
            }
            
        }
    }

	 /**
	  * Copies the six stored columns as they are. RESET_PIN is unboxed into the primitive field,
	  * so the row must hold a non-null value there.
	  */
	 public void init(Row r) {
		 
	        policyName = (String) r.get("POLICY_NAME");
	        pin = (String) r.get("PIN");
	        extension = (String) r.get("EXTENSION");
	        resetPin = (Boolean) r.get("RESET_PIN");
	        eumAddress = (String) r.get("EUM_ADDRESS");
	        sipAddress = (String) r.get("SIP_ADDRESS");
	 }
	 
	/**
	 * Reads the keys written by serializeToJSONObject in order. getString throws on a missing key,
	 * so fields after the missing one keep their earlier values. Options are appended to the
	 * current list rather than replacing it.
	 */
	@Override
	public void init(JSONObject fcComponentJsonObject) {
		try {
			
			this.policyName = fcComponentJsonObject.getString("policyName");
			this.pin = fcComponentJsonObject.getString("pin");
			this.extension = fcComponentJsonObject.getString("extension");
			this.eumAddress = fcComponentJsonObject.getString("eumAddress");
			this.sipAddress = fcComponentJsonObject.getString("sipAddress");
			this.resetPin = fcComponentJsonObject.getBoolean("resetPin");

			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
			for(int i = 0; i < fcOptionsJsonArr.length(); i++) {
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				fcOptionList.add(fcOptionJsonObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the same key names that init(JSONObject) reads, with the options under "FcOption", so
	 * a round trip restores the component. The option objects are put in as they are, not copied.
	 */
	@Override
	public JSONObject serializeToJSONObject() {
		
		JSONObject fcComponentJsonObject = new JSONObject();
		try {
			
			fcComponentJsonObject.put("policyName", policyName);
			fcComponentJsonObject.put("pin", pin);
			fcComponentJsonObject.put("extension", extension);
			fcComponentJsonObject.put("eumAddress", eumAddress);
			fcComponentJsonObject.put("sipAddress", sipAddress);
			fcComponentJsonObject.put("resetPin", resetPin);
			
			//Add FcOptions
			JSONArray fcOptionArray = new JSONArray();
			for (int i = 0; i < fcOptionList.size(); i++) {
				JSONObject fcOption = fcOptionList.get(i);
				fcOptionArray.put(fcOption);
			}
			fcComponentJsonObject.put("FcOption", fcOptionArray);
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return fcComponentJsonObject;
        
    }

	/**
	 * Adds one layout-table row for this field, keyed by the LAYOUT_FIELD_ID of the given field
	 * row and carrying all six values.
	 */
	@Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {

        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("POLICY_NAME", policyName);
        r.set("PIN", pin);
        r.set("EXTENSION", extension);
        r.set("EUM_ADDRESS", eumAddress);
        r.set("SIP_ADDRESS", sipAddress);
        r.set("RESET_PIN", resetPin);
        dataObj.addRow(r);
    }

	/**
	 * Compares this component with the client-side copy. Pin is compared case-sensitively and the
	 * other strings ignoring case. The un-selection rewrite happens after the comparison, so it
	 * never changes the result. For example, client "DP1" against server "" returns true and
	 * leaves policyName as "-1".
	 */
	@Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {

        boolean returnValue = false;
        // The client field's component must be an FcExchUMPolicy or the cast throws.
        FcExchUMPolicy toClientC = (FcExchUMPolicy) toClientField.getIComponent();

        //if any difference in client and server, then return true
        if (!policyName.equalsIgnoreCase(toClientC.getPolicyName())
                || !pin.equals(toClientC.getPin())
                || !extension.equalsIgnoreCase(toClientC.getExtension())
                || resetPin != toClientC.getResetPin()
                || !eumAddress.equalsIgnoreCase(toClientC.getEumAddress())
                || !sipAddress.equalsIgnoreCase(toClientC.getSipAddress())) {
            returnValue = true;
        }
        if (!toClientC.getPolicyName().equals("") && policyName.equals("")) {
            policyName = "-1"; // The EXCH UM policy selected currently is un-selected now.
        }
        return returnValue;
    }

	/**
	 * Copies the user field's values over this template's only when its component id is 60.
	 * setFcOptionList stores the same list reference, so both components then share one option
	 * list.
	 */
	@Override
    public void applyTemplate(FcLayoutField userDataField) {

        Long componentId = userDataField.getComponentId();
        if (componentId.intValue() == 60) {
            FcExchUMPolicy userC = (FcExchUMPolicy) userDataField.getIComponent();

            this.setPolicyName(userC.getPolicyName());
            this.setPin(userC.getPin());
            this.setExtension(userC.getExtension());
            this.setEumAddress(userC.getEumAddress());
            this.setSipAddress(userC.getSipAddress());
            this.setResetPin(userC.getResetPin());
            this.setFcOptionList(userC.getFcOptionList());

            logg
                    .log(
                            Level.INFO,
                            " Apply Template User field update over the template value "
                                    + policyName);
        }
    }
	
	
	
	/**
	 * Puts the AD value into the field's first attribute. It becomes null when the policy is empty
	 * for this mode or when the field is flagged for bulk modification with 1.
	 */
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification){
	       
	        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
	        FcAttributes fcAttribute = fcAttributesList.get(0);
	        if(hasEmptyValue(isModification)){
	            fcAttribute.setAttributeValue(null);
	        } else if(fcLayoutField.getIsEnabledForBulkModification() == 1) {
	            fcAttribute.setAttributeValue(null);
	        } else  {
	            Properties exchUMPolicyProp = new Properties();
	            exchUMPolicyProp.put("policyName", getPolicyName());
	            // A "-1" policy sends only policyName, so an un-selection carries no pin,
	            // extension or address. The reset flag is sent as the strings "$true" or "$false".
	            if(!getPolicyName().equals("-1")){
	                	exchUMPolicyProp.put("pin", getPin());
	                	exchUMPolicyProp.put("extension", getExtension());
	                	exchUMPolicyProp.put("resetPin", getResetPin() ? "$true" : "$false");
	                	setCurrSipResourceIdentifier(exchUMPolicyProp);
	            }

	            fcAttribute.setAttributeValue(exchUMPolicyProp);
	        }
	}
	
	/**
	 * Finds the first option whose policyName matches the current policy, ignoring case.
	 * dialPlanUriType 2 picks eumAddress with sipType "EUM", and 3 picks sipAddress with "SIP".
	 * For example, policy "dp", option {policyName:"DP", dialPlanUriType:3} and sipAddress "a@b"
	 * give SIPResourceIdentifier "a@b" and sipType "SIP". Any other type, or no match, still puts
	 * both keys as empty strings.
	 */
	private void setCurrSipResourceIdentifier(Properties exchUMPolicyProp) {
    	
    	String sipResourceIdentifier = "";
    	String sipType = "";
    	
    	try{
    		
    		for (JSONObject dialPlanJson : fcOptionList) {
    			if(policyName.equalsIgnoreCase(dialPlanJson.getString("policyName"))) {
    				int dialPlanUriType = dialPlanJson.getInt("dialPlanUriType");
    				if(dialPlanUriType == 2) {
    					sipResourceIdentifier = eumAddress;
    					sipType = "EUM";
    				} else if(dialPlanUriType == 3) {
    					sipResourceIdentifier = sipAddress;
    					sipType = "SIP";
    				}
    				break;
    			}
    		}
    		
        }catch(Exception ex){
        	// A missing key in an option stops the search, and the empty defaults are still
        	// written below.
        	ex.printStackTrace();
        }
    	
    	exchUMPolicyProp.put("SIPResourceIdentifier", sipResourceIdentifier);
    	exchUMPolicyProp.put("sipType", sipType);
    	
    }
	
	/**
	 * Returns the dialPlanUriType of the first option matching the given name, ignoring case. It
	 * returns -1 when nothing matches or a lookup throws, and setValuesFromAD reads -1 as an
	 * unknown policy.
	 */
	private int getDialPlanUriType(String umPolicyName) {
    	
    	int uriType = -1;
    	
    	try{
    		
    		for (JSONObject dialPlanJson : fcOptionList) {
    			if(umPolicyName.equalsIgnoreCase(dialPlanJson.getString("policyName"))) {
    				uriType = dialPlanJson.getInt("dialPlanUriType");
    				break;
    			}
    		}
    		
        }catch(Exception ex){
        	ex.printStackTrace();
        }
    	
    	return uriType;
	}


	/**
	 * Builds a labelled, semicolon-separated summary. isModification is taken from prop as a
	 * Boolean and defaults to false when absent. The field order here differs from the order
	 * fillValuesFromCSV parses.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
	    
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        boolean isModification = false;
        if(prop.get("isModification") != null) {
        	isModification = (Boolean)prop.get("isModification");
        }
        if(hasEmptyValue(isModification)){
            fcAttribute.setAttributeValue(null);
        } else  {
            String str = "";
            str += "Policy Name : "+getPolicyName();
            str += "; Pin : "+getPin();
            str += "; Extension : "+getExtension();
            str += "; E164 Number : "+getEumAddress();
            str += "; SIP URI : "+getSipAddress();
            str += "; Reset Pin : "+getResetPin();
            fcAttribute.setAttributeValue(str);
        }
                
    }
	
	/**
	 * Parses a CSV cell as policyName;pin;extension;resetPin;eumAddress;sipAddress. Each field is
	 * set only when the semicolon after it is found, so a shorter cell updates only a leading
	 * prefix. For example, "DP1;1234;100;true;+1555;sip@x" sets all six fields, while "DP1" with
	 * no semicolon sets none.
	 */
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, java.util.Vector headerVector,
	        java.util.Vector valueVector, ArrayList filledheaders, java.util.Properties prop)
	        throws Exception {
	    
	    boolean isFilled = false;

	    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
	    FcAttributes fcAttribute = fcAttributesList.get(0);
	    String ldapName = fcAttribute.getAttribLdapName();
	    // Every header whose LDAP name matches the first attribute's, ignoring case, is handled,
	    // so repeated headers are parsed in turn and the last one wins.
	    for (int i = 0; i < headerVector.size(); i++) {

	        String headerLdapName = headerVector.get(i).toString();

	        if (ldapName.equalsIgnoreCase(headerLdapName)) {

	            String value = valueVector.get(i).toString();

	            int firstSemiColonIndex = value.indexOf(";");
	            
	            if(firstSemiColonIndex != -1) {
	            	policyName = value.substring(0, firstSemiColonIndex).trim();	
	            	
		            int secondSemiColonIndex = value.indexOf(";", firstSemiColonIndex+1);
		            if(secondSemiColonIndex != -1) {
		            	pin = value.substring(firstSemiColonIndex+1, secondSemiColonIndex).trim();
		            	
		            	int thirdSemiColonIndex = value.indexOf(";", secondSemiColonIndex+1);
		            	if(thirdSemiColonIndex != -1) {
		            		extension = value.substring(secondSemiColonIndex+1, thirdSemiColonIndex).trim();
		            		
		            		int fourthSemiColonIndex = value.indexOf(";", thirdSemiColonIndex+1);
		            		if(fourthSemiColonIndex != -1) {
		            			// Boolean.valueOf gives true only for "true" in any case; any
		            			// other text, including "yes" or "1", gives false.
		            			resetPin = Boolean.valueOf(value.substring(thirdSemiColonIndex+1, fourthSemiColonIndex).trim());
		            			
		            			int fifthSemiColonIndex = value.indexOf(";", fourthSemiColonIndex+1);
		            			if(fifthSemiColonIndex != -1) {
		            				eumAddress = value.substring(fourthSemiColonIndex+1, fifthSemiColonIndex).trim();
		            				// The last field is not trimmed and takes the rest of the
		            				// cell, including any further semicolons.
		            				sipAddress = value.substring(fifthSemiColonIndex+1);
		            			}
		            		}
		            	}
		            }
	            }
	            // The header is marked filled and true is returned even when the cell held no
	            // semicolon and nothing was parsed.
	            filledheaders.add(headerLdapName);
	            isFilled = true;
	        }
	    }
	    
	    return isFilled;
	}

	/**
	 * Writes the values into the bulk layout row for the given object index, creating that row
	 * first if it is missing. Custom fields, empty values and fields without a bulk table name are
	 * skipped. Modification mode applies when the template category equals the user-modification
	 * category id.
	 */
	@Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId,
            Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);

        if (!fcLayoutField.getIsCustomField()) {
            boolean isModification = (templateCategoryId
                    .compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0);
            if (!hasEmptyValue(isModification)) { //should not be empty
                String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
                if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
                    Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName,
                            objectIndexId, objectIndexType);
                    if (row == null) {
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        dataObj.addRow(row);
                    }
                    row.set("POLICY_NAME", policyName);
                    row.set("PIN", pin);
                    row.set("EXTENSION", extension);
                    row.set("EUM_ADDRESS", eumAddress);
                    row.set("SIP_ADDRESS", sipAddress);
                    row.set("RESET_PIN", resetPin);

                    // Runs for both found and newly added rows, so the DataObject always holds the
                    // latest values.
                    dataObj.updateRow(row);
                    
                }
            }
        }
    }

	/**
	 * Loads from the first bulk layout row. Null columns become "" and a null reset flag becomes
	 * true. The fields are overwritten even when POLICY_NAME is null, but hasValue becomes true
	 * only when it is set.
	 */
	@Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,
            Long templateCategoryId, Properties prop) throws DataAccessException {

        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
            if (!dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
                Row row = dataObj.getFirstRow(bulkLayoutTableName);
                if (row != null) {
                	if(row.get("POLICY_NAME") != null) {
                		hasValue = true;
                	}
                	policyName = (row.get("POLICY_NAME") == null ? "" : (String) row
                            .get("POLICY_NAME"));
                	pin = (row.get("PIN") == null ? "" : (String) row.get("PIN"));
                	extension = (row.get("EXTENSION") == null ? "" : (String) row.get("EXTENSION"));
                	eumAddress = (row.get("EUM_ADDRESS") == null ? "" : (String) row.get("EUM_ADDRESS"));
                	sipAddress = (row.get("SIP_ADDRESS") == null ? "" : (String) row.get("SIP_ADDRESS"));
                	resetPin = (row.get("RESET_PIN") == null ? true : ((Boolean) row.get("RESET_PIN")));
                }
            }
        }

        return hasValue;
    }
	
	/**
	 * Defaults to creation mode, where an un-selected "-1" policy counts as empty.
	 */
	@Override
	public boolean hasEmptyValue() {
        return hasEmptyValue(false);
    }
	
	/**
	 * When modifying, "-1" is a real value that removes the policy, so only "" counts as empty.
	 * When creating, both "" and "-1" count as empty, so "-1" gives true here and false in
	 * modification mode.
	 */
	@Override
    public boolean hasEmptyValue(boolean isModification) {
        if (!isModification) {
            if (policyName.equalsIgnoreCase("") || policyName.equals("-1")) {
                return true;
            }
        } else {
            if (policyName.equalsIgnoreCase("")) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Returns the entered values plus the minPinLength, extensionLength and dialPlanUriType of the
	 * first matching option. With no match, those limit keys are absent. An exception keeps
	 * whatever keys were already put.
	 */
	@Override
	public Object getValueForValidation() {
		JSONObject value = new JSONObject();
		try {
			value.put("policyName", getPolicyName());
			value.put("pin", getPin());
			value.put("extension", getExtension());
			value.put("eumAddress", getEumAddress());
			value.put("sipAddress", getSipAddress());

			for (int i = 0; i < fcOptionList.size(); i++) {
				JSONObject fcOption = fcOptionList.get(i);
				if (getPolicyName().equalsIgnoreCase(fcOption.getString("policyName"))) {
					value.put("minPinLength", fcOption.getLong("minPinLength"));
					value.put("extensionLength", fcOption.getLong("extensionLength"));
					value.put("dialPlanUriType", fcOption.getInt("dialPlanUriType"));
	    			break;
	    		}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;

    }
	
	/**
	 * Needs more than two attributes. Index 1 holds the UM policy DN and index 2 holds the proxy
	 * addresses. AD values are placed in a cloned field under this field's id, and only when the
	 * policy name from the DN matches a loaded option and proxy addresses exist.
	 */
	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		if(fcAttributesList.size() > 2) {
			FcAttributes umPolicyLdapNameAttr = fcAttributesList.get(1);
			FcAttributes proxyAddressAttr = fcAttributesList.get(2);
			String umPolicyLdapName = umPolicyLdapNameAttr.getAttribLdapName();
			String proxyAddressLdapName = proxyAddressAttr.getAttribLdapName();
			ArrayList umPoicyValueList = (ArrayList) valuesList.get(umPolicyLdapName);
			ArrayList proxyAddressList = (ArrayList) valuesList.get(proxyAddressLdapName);
	
			if (umPoicyValueList != null) {
	
				// Only the first policy value is read, and its policy name is taken from the DN.
				String umPolicyDistinguishedNameAD = (String) umPoicyValueList.get(0);
				String adPolicyValue = StrUtil.getNameFromDN(umPolicyDistinguishedNameAD);

				int uriType = getDialPlanUriType(adPolicyValue);
				if(uriType != -1 && proxyAddressList != null) {
    		  			
						FcLayoutField adField = fcLayoutField.clone();
						
						String adExtension = "";
						String adEumAddress = "";
						String adSipAddress = "";
						
						// Only entries containing ";phone-context=" are used, taking the text
						// between the 4-character prefix and that marker. startsWith is
						// case-sensitive, so "EUM:" entries are routed by dialPlanUriType 1, 2 or
						// 3, while "eum:" entries always become the extension. For example,
						// "EUM:1234;phone-context=x" with type 1 gives extension "1234". Later
						// entries overwrite earlier ones.
						for (int i = 0; i < proxyAddressList.size(); i++) {
							
							String value = (String) proxyAddressList.get(i);
							if (value.indexOf(";phone-context=") != -1) {
								int endIndex = value.indexOf(";phone-context=");
								if (value.startsWith("EUM:")) {
									String addressValue = value.substring(4, endIndex);
									if (uriType == 1) {
										adExtension = addressValue;
									} else if (uriType == 2) {
										adEumAddress = addressValue;
									} else if (uriType == 3) {
										adSipAddress = addressValue;
									}
								} else if (value.startsWith("eum:")){
									adExtension = value.substring(4, endIndex);
								}
							}
							
						}
						
						((FcExchUMPolicy) adField.getIComponent()).setPolicyName(adPolicyValue);
						((FcExchUMPolicy) adField.getIComponent()).setExtension(adExtension);
						((FcExchUMPolicy) adField.getIComponent()).setSipAddress(adSipAddress);
						((FcExchUMPolicy) adField.getIComponent()).setEumAddress(adEumAddress);
						((FcExchUMPolicy) adField.getIComponent()).setPin("");
						
						adDataContainer.put(adField.getFieldId(), adField);
						
						// The AD values are copied into this component only when showADValue is
						// set and no policy has been chosen yet; pin and reset flag are not
						// copied.
						if(showADValue && (policyName == null || policyName.equals(""))) {
							setPolicyName(adPolicyValue);
							setExtension(adExtension);
							setSipAddress(adSipAddress);
							setEumAddress(adEumAddress);
						}
				} else {
					System.out.println("UM policy not found in DB-- "+adPolicyValue);
				}
			}
		}
	}
	
	/**
	 * Management-rule values are not taken from this component.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){
		
	}
	
	/**
	 * This component never matches a rule condition.
	 */
	@Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
		return false;
    }
	
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
	}

	/**
	 * Returns "-" when no policy is set and the no-policy text for "-1". Otherwise it returns
	 * lines joined by "<br> ", leaving out an empty pin, extension and addresses and always
	 * showing the reset flag. The user-entered values pass through encodeForHtml.
	 */
	@Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
		
		String returnStr = "-";
        if(!getPolicyName().equals("")&& !getPolicyName().equals("-1")){
        	returnStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_policy")+" : "+ encodeForHtml(getPolicyName());
        	if(!getPin().equals("")){
        		returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_pin")+" : "+ encodeForHtml(getPin());	
        	}
        	if(!getExtension().equals("")){
        		returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_extension")+" : "+encodeForHtml(getExtension());
        	}
        	if(!getEumAddress().equals("")){
        		returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_e164")+" : "+encodeForHtml(getEumAddress());
        	}
        	if(!getSipAddress().equals("")){
        		returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_sip")+" : "+encodeForHtml(getSipAddress());
        	}
        	returnStr = returnStr + "<br> "+rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_um_reset_pin_first_time")+" : "+getResetPin();	
        }
        else if(getPolicyName().equals("-1")){
        	returnStr = rb.getString("admp.mgmt.fc_layout.component_text.no_policy_selected");	
        }
        return returnStr;
        
    }

	/**
	 * Escapes the five HTML-special characters; for example, a<b becomes a&lt;b. A null input
	 * returns null.
	 */
	private static String encodeForHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String getPolicyName() {
        return policyName;
    }

    public String getPin() {
        return pin;
    }

    public String getExtension() {
        return extension;
    }

    public String getEumAddress() {
        return eumAddress;
    }

    public String getSipAddress() {
        return sipAddress;
    }
    
    public boolean getResetPin() {
        return resetPin;
    }
    
    /**
     * Returns the live list, not a copy, so changes made by callers show up here.
     */
    public ArrayList<JSONObject> getFcOptionList(){
    	return fcOptionList;
    }
    
  
    public void setPolicyName(String userValue) {
        policyName = userValue;
    }

    public void setPin(String userValue) {
        pin = userValue;
    }

    public void setExtension(String userValue) {
        extension = userValue;
    }

    public void setEumAddress(String userValue) {
    	eumAddress = userValue;
    }

    public void setSipAddress(String userValue) {
    	sipAddress = userValue;
    }
    
    public void setResetPin(boolean userValue) {
        resetPin = userValue;
    }
    
    /**
     * A null argument is ignored and the current list is kept; otherwise the given reference is
     * stored as it is.
     */
    public void setFcOptionList(ArrayList<JSONObject> userValue){
    	if(userValue != null) {
    		fcOptionList = userValue;
    	}
    }
}
