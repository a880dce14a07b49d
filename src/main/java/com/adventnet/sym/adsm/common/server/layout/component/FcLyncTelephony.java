/*
 * Holds one layout field's telephony settings: a type string, a line URI, a line server URI, two
 * policy names, and three option lists used for pickers. State is loaded either from the field's
 * own database row or from a JSON object. It goes back out as JSON, as a database row, as the
 * field's five attributes, or as rows of a bulk layout table. Every attribute-based method reads
 * the field's attribute list by position: 0 line URI, 1 line server URI, 2 type, 3 dial plan
 * policy, 4 voice policy, so that list must hold at least five entries in that order.
 * hasEmptyValue decides whether attributes are cleared and bulk rows skipped, and the
 * defaultValueUserInput flag lets the default type with an empty line URI count as a real value.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcLyncTelephony extends Component {

	/**
	 * Default type; together with an empty lineURI it is the combination that hasEmptyValue(false)
	 * treats as empty.
	 */
	private String telephonyType = "PcToPcOnly";
	/**
	 * The string fields start as empty strings because the comparison, display and emptiness
	 * checks below test them against "".
	 */
	private String lineURI = "";
	private String lineServerURI = "";
	private String dialPlanPolicyName = "";
	private String voicePolicyName = "";
	/**
	 * Set by isUserChangedValue and fillValuesFromCSV when the default type with an empty line URI
	 * was chosen on purpose. It goes into and out of JSON but is never written to the database
	 * row.
	 */
	private boolean defaultValueUserInput = false;
	
	/**
	 * Option lists exist only in JSON and in memory; addRow and updateRow never store them.
	 */
	private ArrayList<FcOption> telephonyPolicies = new ArrayList<>();
	private ArrayList<FcOption> dialPlanPolicies = new ArrayList<>();
	private ArrayList<FcOption> voicePolicies = new ArrayList<>();
	
	
   // init
	
	@Override
	public void init(FcLayoutField fcLayoutField) {
		// Passing an empty JSON object sends the two-argument init down its database branch.
		init(fcLayoutField, new JSONObject());
	}

	@Override
	public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
	{
		// Base initialisation runs first in both branches.
		super.init(fcLayoutField);
		// An empty JSON object means state comes from persistence; any other object is parsed by
		// init(JSONObject).
		if(fcComponentJsonObject.length() == 0)
		{
			// Selects this component's row by layout field id; only the first matching row is
			// read.
			Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),
					fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
				// When no row exists, the field defaults stay in place.
				if(dataObject.isEmpty() == false) {
					Row r = dataObject.getFirstRow(layoutDatatableName);
					this.telephonyType = (String) r.get("TELEPHONY_TYPE");
					this.lineURI = (String) r.get("LINE_URI");
					this.lineServerURI = (String) r.get("LINE_SERVER_URI");
					this.dialPlanPolicyName = (String) r.get("DIAL_PLAN_POLICY_NAME");
					this.voicePolicyName = (String) r.get("VOICE_POLICY_NAME");
				}
				
				// The type options are always loaded, but the two policy lists are fetched only
				// for a non-empty domain name; otherwise they stay empty lists.
				this.setTelephonyPolicies(FcLayoutUtil.getLyncTelephonyOptions(fcLayoutField.getAdventNetResourceBundle()));
				if(fcLayoutField.getDomainName()!= null && !fcLayoutField.getDomainName().equals("")) {
					this.setDialPlanPolicies(FcLayoutUtil.getLyncPolicyByType("dial_plan", fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle()));
					this.setVoicePolicies(FcLayoutUtil.getLyncPolicyByType("voice_policy", fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			init(fcComponentJsonObject);
		}
	}
	
	
	@Override
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
			// getString throws when a key is missing, and the catch below then skips every later
			// assignment, leaving those fields at their previous values.
			this.telephonyType = fcComponentJsonObject.getString("telephonyType");
			this.lineURI = fcComponentJsonObject.getString("lineURI");
			this.lineServerURI = fcComponentJsonObject.getString("lineServerURI");
			this.dialPlanPolicyName = fcComponentJsonObject.getString("dialPlanPolicyName");
			this.voicePolicyName = fcComponentJsonObject.getString("voicePolicyName");
			
			this.setTelephonyPolicies(getOptionListFromJson(fcComponentJsonObject.getJSONArray("telephonyPolicies")));
			this.setDialPlanPolicies(getOptionListFromJson(fcComponentJsonObject.getJSONArray("dialPlanPolicies")));
			this.setVoicePolicies(getOptionListFromJson(fcComponentJsonObject.getJSONArray("voicePolicies")));
			
			// The flag is optional, so JSON without the key leaves it false.
			if(fcComponentJsonObject.has("defaultValueUserInput")) {
				this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Every element must carry value, label and isSelected. The first element that fails ends the
	 * loop, and the options parsed so far are returned.
	 */
	public ArrayList<FcOption> getOptionListFromJson(JSONArray objectListJsonArray)
	{
		ArrayList<FcOption> optionList = new ArrayList<>();
		try
		{
			for (int i=0; i<objectListJsonArray.length(); i++)
			{
				JSONObject fcOptionJsonObj = objectListJsonArray.getJSONObject(i);
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"),
						fcOptionJsonObj.getBoolean("isSelected"));
				optionList.add(fcOption);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return optionList;
	}
	
	
	// serializing
	
	@Override
	public JSONObject serializeToJSONObject()
	{
		// Uses the same keys that init(JSONObject) reads, so the output can be fed back in to
		// rebuild the component.
		JSONObject fcComponentJsonObject = new JSONObject();
		try
		{
			fcComponentJsonObject.put("telephonyType", this.telephonyType );
			fcComponentJsonObject.put("lineURI", this.lineURI );
			fcComponentJsonObject.put("lineServerURI", this.lineServerURI );
			fcComponentJsonObject.put("dialPlanPolicyName", this.dialPlanPolicyName );
			fcComponentJsonObject.put("voicePolicyName", this.voicePolicyName );
			
			fcComponentJsonObject.put("telephonyPolicies", getJsonArrayForOptionList(telephonyPolicies));	
			fcComponentJsonObject.put("dialPlanPolicies", getJsonArrayForOptionList(dialPlanPolicies));
			fcComponentJsonObject.put("voicePolicies", getJsonArrayForOptionList(voicePolicies));
			
			fcComponentJsonObject.put("defaultValueUserInput", this.defaultValueUserInput );
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fcComponentJsonObject;
	}
	
	
	/**
	 * Each option serializes itself, and list order is kept in the array.
	 */
	public JSONArray getJsonArrayForOptionList(ArrayList<FcOption> optionList)
	{
		JSONArray fcOptionArray = new JSONArray();
		for(int i=0;i<optionList.size();i++)
		{
			FcOption fcOption = optionList.get(i);
			JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
			fcOptionArray.put(fcOptionJsonObject);
		}
		return fcOptionArray;
	}
	
	
	// Persist
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {

		// The new row is keyed by the field row's LAYOUT_FIELD_ID and stores only the five
		// strings, so a database reload cannot restore the flag or the option lists.
		Row r = new Row(layoutDatatableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("TELEPHONY_TYPE", this.telephonyType );
		r.set("LINE_URI", this.lineURI );
		r.set("LINE_SERVER_URI", this.lineServerURI );
		r.set("DIAL_PLAN_POLICY_NAME", this.dialPlanPolicyName );
		r.set("VOICE_POLICY_NAME", this.voicePolicyName );
		dataObj.addRow(r);
	}
	

	// Update
	@Override
	public boolean updateRow(final FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb )  throws DataAccessException
	{
		// Two lookups are needed: first the field row by FIELD_ID, then this component's row
		// through that row's LAYOUT_FIELD_ID.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), QueryConstants.EQUAL);
		try 
		{
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			// A missing field row is recorded in errorHandler under the field id, and the method
			// returns false.
			if(fieldsRow == null)
			{
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
				return false;
			}
			
			cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), QueryConstants.EQUAL);
			Row r = dataObj.getRow(layoutDatatableName, cri);
			// A missing component row returns false without any errorHandler entry.
			if(r == null) {
				return false;
			}
			
			r.set("TELEPHONY_TYPE", this.telephonyType );
			r.set("LINE_URI", this.lineURI );
			r.set("LINE_SERVER_URI", this.lineServerURI );
			r.set("DIAL_PLAN_POLICY_NAME", this.dialPlanPolicyName );
			r.set("VOICE_POLICY_NAME", this.voicePolicyName );

			dataObj.updateRow(r);
			
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
	// Operations
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue = false;
		// The client field's component is cast to this class, so it must be the same component
		// type.
		FcLyncTelephony toClientC = (FcLyncTelephony) toClientField.getIComponent();
		
		// Compares the five strings case-insensitively; any difference means the user changed the
		// value.
		if( !this.telephonyType.equalsIgnoreCase(toClientC.getTelephonyType()) || 
			!this.lineURI.equalsIgnoreCase(toClientC.getLineURI()) ||
			!this.lineServerURI.equalsIgnoreCase(toClientC.getLineServerURI()) ||
			!this.dialPlanPolicyName.equalsIgnoreCase(toClientC.getDialPlanPolicyName()) ||
			!this.voicePolicyName.equalsIgnoreCase(toClientC.getVoicePolicyName())
			)
			returnValue = true;
		
		// Mutates this object as a side effect. Example: this holds PcToPcOnly with "" while the
		// client holds EnterpriseVoiceEnabled; the flag turns true, so hasEmptyValue(false) stops
		// calling this default empty.
		if( (!toClientC.getTelephonyType().equalsIgnoreCase("PcToPcOnly") || 
			!toClientC.getLineURI().equalsIgnoreCase("")) && 
			this.telephonyType.equalsIgnoreCase("PcToPcOnly") && 
			this.lineURI.equalsIgnoreCase("")) 
			this.defaultValueUserInput = true;
		
		return returnValue;
	}
	
		
	// applyTemplate
	@Override
	public void applyTemplate(FcLayoutField userDataField) 
	{
		Long componentId = userDataField.getComponentId();
		if(componentId.intValue() == 55)   // user field of the Lync telephony component
		{
			// Only the five strings are copied from the user field; option lists and the flag stay
			// as they are.
			FcLyncTelephony userC = (FcLyncTelephony) userDataField.getIComponent();
			this.setTelephonyType(userC.getTelephonyType());
			this.setLineURI(userC.getLineURI());	
			this.setLineServerURI(userC.getLineServerURI());
			this.setDialPlanPolicyName(userC.getDialPlanPolicyName());
			this.setVoicePolicyName(userC.getVoicePolicyName());
			
			logg.log(Level.INFO," Apply Template User field update over the template value "+ this.telephonyType);
		}
	}
	

	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) 
	{
		// Attribute positions 0 to 4 are fixed, as described for the whole class.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_lineURI = fcAttributesList.get(0);
		FcAttributes fcAttr_lineServerURI = fcAttributesList.get(1);
		FcAttributes fcAttr_telephony = fcAttributesList.get(2);
		FcAttributes fcAttr_dialPlanPolicy = fcAttributesList.get(3);
		FcAttributes fcAttr_voicePolicy = fcAttributesList.get(4);
		
		// An empty value and a field enabled for bulk modification both clear all five attributes.
		if(this.hasEmptyValue(isModification) == true)
		{
			fcAttr_lineURI.setAttributeValue(null);
			fcAttr_lineServerURI.setAttributeValue(null);
			fcAttr_telephony.setAttributeValue(null);
			fcAttr_dialPlanPolicy.setAttributeValue(null);
			fcAttr_voicePolicy.setAttributeValue(null);
		}
		else if(fcLayoutField.getIsEnabledForBulkModification() == 1)
		{
			fcAttr_lineURI.setAttributeValue(null);
			fcAttr_lineServerURI.setAttributeValue(null);
			fcAttr_telephony.setAttributeValue(null);
			fcAttr_dialPlanPolicy.setAttributeValue(null);
			fcAttr_voicePolicy.setAttributeValue(null);
		}
		else
		{
			// The line URI is written for every type except AudioVideoDisabled, and the line
			// server URI only for the two remote call control types. When skipped, those
			// attributes keep their prior value rather than becoming null.
			if(!this.telephonyType.equalsIgnoreCase("AudioVideoDisabled")){
				fcAttr_lineURI.setAttributeValue(this.lineURI);
			}
			if(this.telephonyType.equalsIgnoreCase("RemoteCallControlTelephonyEnabled") || this.telephonyType.equalsIgnoreCase("RemoteCallControlOnly")){
				fcAttr_lineServerURI.setAttributeValue(this.lineServerURI);
			}
			fcAttr_telephony.setAttributeValue(this.telephonyType);
			
			// Modification writes the policy unless its name is exactly "-", so "" is passed on as
			// an empty policyName. Creation writes only names that are non-blank after trimming.
			// Example: "  " is skipped when creating but written when modifying.
			if( (isModification == true && this.dialPlanPolicyName.equals("-") == false) || 
			  (isModification == false && this.dialPlanPolicyName.trim().length() > 0)){
				Properties policyProp = new Properties();
				policyProp.put("policyType", "dial_plan");
				policyProp.put("policyName", this.dialPlanPolicyName);
				fcAttr_dialPlanPolicy.setAttributeValue(policyProp);
			}
			
			if( (isModification == true && this.voicePolicyName.equals("-") == false) || 
			  (isModification == false && this.voicePolicyName.trim().length() > 0) ){
				
				ArrayList domainList = new ArrayList();
				Properties policyProp = new Properties();
				policyProp.put("policyType", "voice_policy");
				policyProp.put("policyName", this.voicePolicyName);
				fcAttr_voicePolicy.setAttributeValue(policyProp);
			}
		}
	}
	
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) 
	{
	    ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_lineURI = fcAttributesList.get(0);
		FcAttributes fcAttr_lineServerURI = fcAttributesList.get(1);
		FcAttributes fcAttr_telephony = fcAttributesList.get(2);
		FcAttributes fcAttr_dialPlanPolicy = fcAttributesList.get(3);
		FcAttributes fcAttr_voicePolicy = fcAttributesList.get(4);
		
		boolean isModification = false;
		// The mode comes from prop as a Boolean; when the key is absent, creation rules apply.
		if(prop.get("isModification") != null){
			isModification = (Boolean)prop.get("isModification");
		}
		
		if(this.hasEmptyValue(isModification) == true)
		{
			fcAttr_lineURI.setAttributeValue(null);
			fcAttr_lineServerURI.setAttributeValue(null);
			fcAttr_telephony.setAttributeValue(null);
			fcAttr_dialPlanPolicy.setAttributeValue(null);
			fcAttr_voicePolicy.setAttributeValue(null);
		}
		else
		{
			// Unlike setAttributesToAD, the line URI here must also be non-null and non-empty.
			if(telephonyType.equalsIgnoreCase("AudioVideoDisabled") == false && this.lineURI != null && this.lineURI.length() > 0){
				fcAttr_lineURI.setAttributeValue(this.lineURI);
			}
			
			if(telephonyType.equalsIgnoreCase("RemoteCallControlTelephonyEnabled") || this.telephonyType.equalsIgnoreCase("RemoteCallControlOnly")){
				fcAttr_lineServerURI.setAttributeValue(this.lineServerURI);
			}
			
			fcAttr_telephony.setAttributeValue(this.telephonyType);
			
			// For display, policies are set as plain strings rather than Properties, and blank
			// names become null.
			if(this.dialPlanPolicyName.trim().length() > 0){
				fcAttr_dialPlanPolicy.setAttributeValue(this.dialPlanPolicyName);
			}
			else{
				fcAttr_dialPlanPolicy.setAttributeValue(null);
			}
			if(this.voicePolicyName.trim().length() > 0){
				fcAttr_voicePolicy.setAttributeValue(this.voicePolicyName);
			}
			else{
				fcAttr_voicePolicy.setAttributeValue(null);
			}
			
		}
	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector ,ArrayList filledheaders, Properties prop) throws Exception
	{
		boolean isFilled = false;
		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_lineURI = fcAttributesList.get(0);
		FcAttributes fcAttr_lineServerURI = fcAttributesList.get(1);
		FcAttributes fcAttr_telephony = fcAttributesList.get(2);
		FcAttributes fcAttr_dialPlanPolicy = fcAttributesList.get(3);
		FcAttributes fcAttr_voicePolicy = fcAttributesList.get(4);
		
		// Each CSV header is matched case-insensitively against the five attribute LDAP names, and
		// the value at the same index is taken. A repeated header overwrites the earlier value,
		// and each matched header is appended to filledheaders.
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();

			if (fcAttr_lineURI.getAttribLdapName().equalsIgnoreCase(headerLdapName))
			{
				this.lineURI = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
			else if (fcAttr_lineServerURI.getAttribLdapName().equalsIgnoreCase(headerLdapName))
			{
				this.lineServerURI = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
			else if (fcAttr_telephony.getAttribLdapName().equalsIgnoreCase(headerLdapName))
			{
				this.telephonyType = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
			else if (fcAttr_dialPlanPolicy.getAttribLdapName().equalsIgnoreCase(headerLdapName))
			{
				// Only the two policy names pass through the FcLayoutUtil prefix helper before
				// they are stored.
				this.dialPlanPolicyName = FcLayoutUtil.appendPrefixForLyncPolicy(valueVector.get(i).toString());
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
			else if (fcAttr_voicePolicy.getAttribLdapName().equalsIgnoreCase(headerLdapName))
			{
				this.voicePolicyName = FcLayoutUtil.appendPrefixForLyncPolicy(valueVector.get(i).toString());
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		
		// Runs after all headers are read, so an unset type and URI (still PcToPcOnly and "") also
		// raise the flag, and the pair then counts as a real value.
		if( this.telephonyType.equalsIgnoreCase("PcToPcOnly") && 
				 this.lineURI.equalsIgnoreCase("")) {
			this.defaultValueUserInput = true;
		}
		
		return isFilled;
	}

	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_lineURI = fcAttributesList.get(0);
		FcAttributes fcAttr_lineServerURI = fcAttributesList.get(1);
		FcAttributes fcAttr_telephony = fcAttributesList.get(2);
		FcAttributes fcAttr_dialPlanPolicy = fcAttributesList.get(3);
		FcAttributes fcAttr_voicePolicy = fcAttributesList.get(4);
		
		// Custom fields never write to the bulk table.
		if(fcLayoutField.getIsCustomField() == false)
		{
		    // The mode counts as modification only when the template category equals the user
		    // modification category.
		    boolean isModification = (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0);
		    
			if(hasEmptyValue(isModification) == false)
			{
				// The bulk table name comes from the type attribute, and all five columns are
				// written to that single table.
				String bulkLayoutTableName = fcAttr_telephony.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
				{
					// An existing row for this object index is reused; otherwise a new one is
					// created and added before the column values are set.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId,objectIndexType);
					if(row == null)
					{
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID",objectIndexId);
						row.set("OBJECT_INDEX_TYPE",objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr_lineURI.getAttribColumnName(), this.lineURI);
					row.set(fcAttr_lineServerURI.getAttribColumnName(), this.lineServerURI);
					row.set(fcAttr_telephony.getAttribColumnName(), this.telephonyType);
					// Policy columns are set only for non-empty names, so an existing value in
					// those columns is kept otherwise.
					if(dialPlanPolicyName.length() > 0)
						row.set(fcAttr_dialPlanPolicy.getAttribColumnName(), this.dialPlanPolicyName);
					if(voicePolicyName.length() > 0)
						row.set(fcAttr_voicePolicy.getAttribColumnName(), this.voicePolicyName);
					
					dataObj.updateRow(row);	
				}
				
			}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException 
	{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_lineURI = fcAttributesList.get(0);
		FcAttributes fcAttr_lineServerURI = fcAttributesList.get(1);
		FcAttributes fcAttr_telephony = fcAttributesList.get(2);
		FcAttributes fcAttr_dialPlanPolicy = fcAttributesList.get(3);
		FcAttributes fcAttr_voicePolicy = fcAttributesList.get(4);
		
		String bulkLayoutTableName = fcAttr_telephony.getBulkLayoutTableName();
		boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		
		// The table must be present in dataObj, and only its first row is read.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName) )
		{
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null)
			{
				// hasValue depends only on the type column being non-null; the other columns do
				// not affect the result.
				if(row.get(fcAttr_telephony.getAttribColumnName()) != null){
					hasValue = true;
				}
				this.lineURI = (row.get(fcAttr_lineURI.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr_lineURI.getAttribColumnName());
				this.lineServerURI = (row.get(fcAttr_lineServerURI.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr_lineServerURI.getAttribColumnName());
				
				// A null type column becomes "" for modification, which hasEmptyValue(true) then
				// reports as empty. For creation it becomes PcToPcOnly.
				if(isModification == true)
				{
					this.telephonyType = (row.get(fcAttr_telephony.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr_telephony.getAttribColumnName());
				}
				else{
					this.telephonyType = (row.get(fcAttr_telephony.getAttribColumnName()) == null) ? "PcToPcOnly" : (String) row.get(fcAttr_telephony.getAttribColumnName());
				}
				this.dialPlanPolicyName = (row.get(fcAttr_dialPlanPolicy.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr_dialPlanPolicy.getAttribColumnName());
				this.voicePolicyName = (row.get(fcAttr_voicePolicy.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr_voicePolicy.getAttribColumnName());
			}
		}
		
		return hasValue;
	}
	
	@Override
	public boolean hasEmptyValue() {
		// With no argument, the creation rule applies.
		return this.hasEmptyValue(false);
	}
	@Override
	public boolean hasEmptyValue(boolean isModification) {
		
		// Modification: empty means the type is exactly "". Creation: the type is PcToPcOnly, the
		// line URI is "", and the flag is false. Example: PcToPcOnly, "", flag false returns true;
		// with the flag true it returns false.
		if(isModification == true && this.telephonyType.equals("")){
			return true;
		}
		else if(isModification == false && this.telephonyType.equalsIgnoreCase("PcToPcOnly") && 
				 this.lineURI.equalsIgnoreCase("") &&
				 this.defaultValueUserInput == false){
			return true;
		} 
		return false;
	}
	
	@Override
	public Object getValueForValidation()
	{
		// Validation sees only the five strings, not the flag or the option lists.
		JSONObject jsonForValidation = new JSONObject();
		try
		{
			jsonForValidation.put("telephonyType", this.telephonyType);
			jsonForValidation.put("lineURI", this.lineURI);
			jsonForValidation.put("lineServerURI", this.lineServerURI);
			jsonForValidation.put("dialPlanPolicyName", this.dialPlanPolicyName);
			jsonForValidation.put("voicePolicyName", this.voicePolicyName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return jsonForValidation;
	
	}
	
	@Override
	public void setValuesFromAD( FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		// Each of the five attributes is looked up in valuesList by its LDAP name, and only the
		// first list element is used.
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_LineUriFormat = fcAttributesList.get(0);
		FcAttributes fcAttr_LineServerUriFormat = fcAttributesList.get(1);
		FcAttributes fcAttr_LyncTelephonyType = fcAttributesList.get(2);
		FcAttributes fcAttr_LyncDialPlanPolicy = fcAttributesList.get(3);
		FcAttributes fcAttr_LyncVoicePolicy = fcAttributesList.get(4);
		
		String telephonyTypeLdapName = fcAttr_LyncTelephonyType.getAttribLdapName();
		ArrayList valueList = (ArrayList) valuesList.get(telephonyTypeLdapName);
		FcLayoutField adField = null;
		if(valueList != null)
		{
			String adValue = (String) valueList.get(0);
			// A single clone is created lazily and shared by all five attributes. It receives the
			// fetched values and is stored in adDataContainer under the field id only when at
			// least one value was found.
			adField = fcLayoutField.clone();
			((FcLyncTelephony) adField.getIComponent()).setTelephonyType(adValue);
			
			// This object takes the fetched value only when showADValue is set and its own value
			// is still "".
			if (showADValue && this.telephonyType.equals("")){ 
			   this.telephonyType = adValue;
			}
		}
		
		String lineURILdapName = fcAttr_LineUriFormat.getAttribLdapName();
		valueList = (ArrayList) valuesList.get(lineURILdapName);
		if(valueList != null)
		{
			String adValue = (String) valueList.get(0);
			if(adField == null){
				adField = fcLayoutField.clone();
			}
			((FcLyncTelephony) adField.getIComponent()).setLineURI(adValue);
			
			if (showADValue && this.lineURI.equals("")){ 
				this.lineURI = adValue;
			}
		}
		
		String lineServerURILdapName = fcAttr_LineServerUriFormat.getAttribLdapName();
		valueList = (ArrayList) valuesList.get(lineServerURILdapName);
		if(valueList != null)
		{
			String adValue = (String) valueList.get(0);
			if(adField == null){
				adField = fcLayoutField.clone();
			}
			((FcLyncTelephony) adField.getIComponent()).setLineServerURI(adValue);
			
			if (showADValue && this.lineServerURI.equals("")){ 
			   this.lineServerURI = adValue;
			}
		}
		
		String dialPlanPolicyLdapName = fcAttr_LyncDialPlanPolicy.getAttribLdapName();
		valueList = (ArrayList) valuesList.get(dialPlanPolicyLdapName);
		if(valueList != null)
		{
			String adValue = (String) valueList.get(0);
			// Non-empty policy values get the "Tag:" prefix; an empty value stays empty.
			if (adValue.equals("") == false)
				adValue = "Tag:" + adValue;
			
			if(adField == null){
				adField = fcLayoutField.clone();
			}
			((FcLyncTelephony) adField.getIComponent()).setDialPlanPolicyName(adValue);
			
			// For policies, the fallback happens only when the current name is "-", not when it is
			// "".
			if (showADValue && this.dialPlanPolicyName.equals("-")){ 
				this.dialPlanPolicyName = adValue;
			}
		}
		
		String voicePolicyLdapName = fcAttr_LyncVoicePolicy.getAttribLdapName();
		valueList = (ArrayList) valuesList.get(voicePolicyLdapName);
		if(valueList != null)
		{
			String adValue = (String) valueList.get(0);
			if (adValue.equals("") == false)
				adValue = "Tag:" + adValue;
			
			if(adField == null){
				adField = fcLayoutField.clone();
			}
			((FcLyncTelephony) adField.getIComponent()).setVoicePolicyName(adValue);
			
			if (showADValue && this.voicePolicyName.equals("-")){ 
				this.voicePolicyName = adValue;
			}
		}
		if(adField != null){
			adDataContainer.put(adField.getFieldId(), adField);
		}
	}
	
	@Override
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		// Returns two inputs, line URI first and then line server URI; the type and the policies
		// are not included.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try
		{
			AdmpInput admpInput1 = new AdmpInput();
			admpInput1.setValue(this.lineURI);
			admpInputList.add(admpInput1);
			
			AdmpInput admpInput2 = new AdmpInput();
			admpInput2.setValue(this.lineServerURI);
			admpInputList.add(admpInput2);
		}
		catch(Exception e){ e.printStackTrace();}
		return admpInputList;
	}
	
	/**
	 * Management rules are ignored, and isConditionSatisfied always reports false.
	 */
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){}
	@Override
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
	{
		return false;
	}
	
	//Field display
	@Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		// Rule list display and default display are the same text.
		return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
	}

	@Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt)
	{
		// Builds an HTML fragment joined with <br>. AudioVideoDisabled returns only its label, and
		// an unrecognised type starts from "".
		String retStr = "";
		String telephonyOption = this.getTelephonyType();
		if(telephonyOption.equalsIgnoreCase("AudioVideoDisabled"))
			return rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.audio_video_disabled");
		else if(telephonyOption.equalsIgnoreCase("PcToPcOnly"))
		{
			retStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.pc_to_pc_only");
		}
		else if(telephonyOption.equalsIgnoreCase("RemoteCallControlOnly"))
		{
			retStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_call_control_only");
		}
		else if(telephonyOption.equalsIgnoreCase("EnterpriseVoiceEnabled"))
		{
			retStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.enterprise_voice");
		}
		else if(telephonyOption.equalsIgnoreCase("RemoteCallControlTelephonyEnabled"))
		{
			retStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.remote_call_control");
		}
		// Each user-entered value is HTML-escaped before it is appended.
		if(this.getLineURI().equals("") == false && telephonyOption.equalsIgnoreCase("AudioVideoDisabled") == false)
		{
			retStr = retStr + "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.line_uri_format") + " : " + EscapeUtil.escSplCharsAsHTML(this.getLineURI());
		}
		// The startsWith("remote") test is case-insensitive after lowering and covers both remote
		// call control types.
		if(this.getLineServerURI().equals("") == false && telephonyOption.toLowerCase().startsWith("remote"))
		{
			retStr = retStr +  "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.line_server_uri_format") + " : " + EscapeUtil.escSplCharsAsHTML(this.getLineServerURI());
		}
		
		// Policy lines appear only for EnterpriseVoiceEnabled. "" shows the automatic-policy
		// label, "-" shows nothing, and otherwise a leading "tag:" in any case is cut by four
		// characters, so "Tag:Foo" displays as "Foo".
		if(telephonyOption.equalsIgnoreCase("EnterpriseVoiceEnabled"))
		{
			String policyValue = this.getDialPlanPolicyName();
			if(policyValue.equals(""))
			{
				retStr = retStr +"<br>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_plan_policy") + " : " + EscapeUtil.escSplCharsAsHTML(rb.getString("admp.mgmt.user_mgmt.cre_template.value_automatic_policy"));
			}
			else if(!policyValue.equals("-")) {
				if(policyValue.toLowerCase().startsWith("tag:")){
					policyValue = policyValue.substring(4);
				}
				retStr = retStr + "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.dial_plan_policy") + " : " + EscapeUtil.escSplCharsAsHTML(policyValue);
			}
			
			policyValue = this.getVoicePolicyName();
			if(policyValue.equals(""))
			{
				retStr = retStr + "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.voice_policy") + " : " + EscapeUtil.escSplCharsAsHTML(rb.getString("admp.mgmt.user_mgmt.cre_template.value_automatic_policy"));
			}
			else if(!policyValue.equals("-")) {
				if(policyValue.toLowerCase().startsWith("tag:")){
					policyValue = policyValue.substring(4);
				}
				retStr = retStr + "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.voice_policy") + " : " + EscapeUtil.escSplCharsAsHTML(policyValue);
			}
		}
		return retStr;
	}

	
	// Getters - Setters ---------------------------------------------------------------------------------------------------------
	
	
	public void setTelephonyType(String userValue) {
		this.telephonyType = userValue;
	}
	public void setLineURI(String userValue) {
		this.lineURI = userValue;
	}
	public void setLineServerURI(String userValue) {
		this.lineServerURI = userValue;
	}
	public void setDialPlanPolicyName(String userValue) {
		this.dialPlanPolicyName = userValue;
	}
	public void setVoicePolicyName(String userValue) {
		this.voicePolicyName = userValue;
	}
	
	/**
	 * A null list is ignored and the current list is kept; this is how init leaves a list
	 * unchanged when none is supplied.
	 */
	public void setTelephonyPolicies(ArrayList<FcOption> userValue) {
		if(userValue != null){
		    this.telephonyPolicies = userValue;
		}
	}
	public void setDialPlanPolicies(ArrayList<FcOption> userValue) {
		if(userValue !=  null){
		   this.dialPlanPolicies = userValue;
		}
	}
	public void setVoicePolicies(ArrayList<FcOption> userValue) {
		if(userValue != null){
		   this.voicePolicies = userValue;
		}
		
	}

	
	public String getTelephonyType() {
		return this.telephonyType;
	}
	public String getLineURI() {
		return this.lineURI;
	}
	public String getLineServerURI() {
		return this.lineServerURI;
	}
	public String getDialPlanPolicyName() {
		return this.dialPlanPolicyName;
	}
	public String getVoicePolicyName() {
		return this.voicePolicyName;
	}

	
	public ArrayList<FcOption> getTelephonyPolicies() {
		return this.telephonyPolicies;
	}
	public ArrayList<FcOption> getDialPlanPolicies() {
		return this.dialPlanPolicies;
	}
	public ArrayList<FcOption> getVoicePolicies() {
		return this.voicePolicies;
	}

	
	// Getters - Setters ends -------------------------------------------------------------------------------------------------------
}
