/*
 * Holds the settings of a remote call control layout field: an enabled flag, a choice between a
 * tel and a sip line URI, the two line URI formats, and a server URI format. Values come in
 * through init (from a stored layout table row or a JSON object), from CSV columns, from a bulk
 * layout table row, or from directory values. They go out as JSON, as layout or bulk table rows,
 * or as three attribute values. Every method that maps attributes reads the field's attribute list
 * by position: index 0 is the server SIP format, 1 the line URI and 2 the enabled flag.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcLcsRemoteControl extends Component
{
    private boolean    isRemoteControlEnabled=false;
    private boolean    isTelUriSelected=false;
    private String    sipUriFormat="";
    private String    telUriFormat="";
	private String    serverUriFormat="";
    
    /**
     * Read only by hasEmptyValue. When true, a disabled control still counts as a value. It is set
     * from JSON, from CSV input whose flag bit is clear, and in isUserChangedValue. It goes into
     * JSON but is never written to the layout table row.
     */
    private boolean defaultValueUserInput = false;
    
    
    @Override
	public void init(final FcLayoutField fcLayoutField)
    {
        // An empty JSON object sends init down the database branch, so the values are loaded from
        // the stored row.
        init(fcLayoutField, new JSONObject());
    }
    
    
	@Override
	public void init(final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject)
    {
        super.init(fcLayoutField);
        
        // An empty object means the values are read from layoutDatatableName, which is inherited
        // from Component, by this field's layout field id. Otherwise the JSON supplies them.
        if(fcComponentJsonObject.length() == 0)
        {
            final Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
            try
            {
                final DataObject dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
                // With no stored row, the fields keep their defaults: false and empty strings.
                if (!dataObject.isEmpty())
                {
                    final Row r = dataObject.getFirstRow(this.layoutDatatableName);
                    // The boolean casts unbox, so a null column throws. The catch below then
                    // leaves the fields assigned before it set and the rest at their defaults.
                    this.isRemoteControlEnabled = (boolean) r.get("IS_REMOTE_CONTROL_ENABLED");
					this.isTelUriSelected = (boolean) r.get("IS_TEL_URI_SELECTED");
                    this.sipUriFormat = (String) r.get("SIP_URI_FORMAT");
                    this.telUriFormat = (String) r.get("TEL_URI_FORMAT");
					this.serverUriFormat = (String) r.get("SERVER_URI_FORMAT");
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                // getBoolean and getString throw when a key is missing, so all five keys are
                // required. Once one is missing, the later ones are skipped. defaultValueUserInput
                // is optional and keeps false.
                this.isRemoteControlEnabled = fcComponentJsonObject.getBoolean("isRemoteControlEnabled");
                this.isTelUriSelected = fcComponentJsonObject.getBoolean("isTelUriSelected");
                this.sipUriFormat = fcComponentJsonObject.getString("sipUriFormat");
                this.telUriFormat = fcComponentJsonObject.getString("telUriFormat");
				this.serverUriFormat = fcComponentJsonObject.getString("serverUriFormat");
                if (fcComponentJsonObject.has("defaultValueUserInput")) {
                    this.defaultValueUserInput = fcComponentJsonObject.getBoolean("defaultValueUserInput");
                }
            }
            catch (final JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
	@Override
	public JSONObject serializeToJSONObject()
	{
		final JSONObject fcLcsRemoteControlJsonObject = new JSONObject();
		
		try
        {
            // The keys match the ones init reads, so the output of this method can be passed back
            // to init to rebuild the same state.
            fcLcsRemoteControlJsonObject.put("isRemoteControlEnabled",this.isRemoteControlEnabled);
            fcLcsRemoteControlJsonObject.put("isTelUriSelected",this.isTelUriSelected);
            fcLcsRemoteControlJsonObject.put("sipUriFormat",this.sipUriFormat);
            fcLcsRemoteControlJsonObject.put("telUriFormat",this.telUriFormat);
            fcLcsRemoteControlJsonObject.put("serverUriFormat",this.serverUriFormat);
            fcLcsRemoteControlJsonObject.put("defaultValueUserInput",this.defaultValueUserInput);
        }
        catch (final JSONException e)
        {
            e.printStackTrace();
        }
		
		return fcLcsRemoteControlJsonObject;
	}
	
    @Override
    public void addRow(final Row fcFieldRow, final DataObject dataObj)throws DataAccessException
    {
		// The new row is keyed by the LAYOUT_FIELD_ID of the given field row and is added to the
		// caller's data object, not persisted here.
		Row r = new Row(this.layoutDatatableName);
        r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("IS_REMOTE_CONTROL_ENABLED",this.isRemoteControlEnabled);
        r.set("IS_TEL_URI_SELECTED",this.isTelUriSelected);
        r.set("SIP_URI_FORMAT",this.sipUriFormat);
        r.set("TEL_URI_FORMAT",this.telUriFormat);
		r.set("SERVER_URI_FORMAT",this.serverUriFormat);
        dataObj.addRow(r);
    }
    
    @Override
	public boolean updateRow(final FcLayoutField fcLayoutField, final DataObject dataObj, final Hashtable<Long, JSONObject> errorHandler, final AdventNetResourceBundle rb)throws DataAccessException
    {
        // Two lookups inside the caller's data object. The field row is found by FIELD_ID. Its
        // LAYOUT_FIELD_ID then finds the component row.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),QueryConstants.EQUAL);
        try
        {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // Only a missing field row is reported to errorHandler, keyed by field id. A missing
            // component row returns false silently.
            if(fieldsRow == null)
            {
                final JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            cri=new Criteria(Column.getColumn(this.layoutDatatableName,"LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"),QueryConstants.EQUAL);
            Row r = dataObj.getRow(this.layoutDatatableName, cri);
            if(r == null)
            {
                return false;
            }
            r.set("IS_REMOTE_CONTROL_ENABLED",this.isRemoteControlEnabled);
            r.set("IS_TEL_URI_SELECTED",this.isTelUriSelected);
            r.set("SIP_URI_FORMAT",this.sipUriFormat);
            r.set("TEL_URI_FORMAT",this.telUriFormat);
            r.set("SERVER_URI_FORMAT",this.serverUriFormat);
            dataObj.updateRow(r);
            return true;
        }
        catch(final Exception e)
        {
            // Any failure, including a JSONException while building the error entry, is printed
            // and ends in false.
            e.printStackTrace();
        }
        return false;
    }
	@Override
	public boolean isUserChangedValue(final FcLayoutField toClientField)
	{	
		boolean returnValue = false;
		// The client field's component is cast, so it must be this same component type. URI
		// formats are compared ignoring case, so "SIP:%mail%" against "sip:%mail%" counts as
		// unchanged.
		FcLcsRemoteControl toClientC = (FcLcsRemoteControl)toClientField.getIComponent();
		
		if(this.isRemoteControlEnabled != toClientC.getIsRemoteControlEnabled())
		{
			returnValue = true;
		}
		else if(this.isTelUriSelected != toClientC.getIsTelUriSelected())
		{
			returnValue = true;
		}
		else if(!this.sipUriFormat.equalsIgnoreCase(toClientC.getSipUriFormat()))
		{
			returnValue = true;
		}
		else if(!this.telUriFormat.equalsIgnoreCase(toClientC.getTelUriFormat()))
		{
			returnValue = true;
		}
		else if(!this.serverUriFormat.equalsIgnoreCase(toClientC.getServerUriFormat()))
		{
			returnValue = true;
		}
		// This runs whatever returnValue is. When the client copy is enabled and this one is not,
		// this side is marked as an explicit user choice, so hasEmptyValue returns false for it.
		if(toClientC.getIsRemoteControlEnabled() && !getIsRemoteControlEnabled()) {
            this.defaultValueUserInput = true;
        }
		return returnValue;
	}
	
		
	@Override
	public void applyTemplate(final FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		
		// Only component id 52 copies the user's five values over the template. Other ids leave
		// the template as it is. defaultValueUserInput is not copied.
		if(componentId == 52)
		{
			FcLcsRemoteControl userC = (FcLcsRemoteControl)userDataField.getIComponent();
			
			setIsRemoteControlEnabled(userC.getIsRemoteControlEnabled());
			setIsTelUriSelected(userC.getIsTelUriSelected());
			setSipUriFormat(userC.getSipUriFormat());
			setTelUriFormat(userC.getTelUriFormat());
			setServerUriFormat(userC.getServerUriFormat());
			logg.log(Level.INFO, " Apply Template User field update over the template value "+ getIsRemoteControlEnabled());
		}		
	}
	
	@Override
    public boolean hasEmptyValue()
    {
    	// An enabled control is never empty. A disabled one is empty unless it was marked as
    	// explicit input. For example, enabled false with the flag false gives true; enabled false
    	// with the flag true gives false.
    	if(!getIsRemoteControlEnabled() && !this.defaultValueUserInput)
    	{
    		return true;
    	}
    		
		return false;
    }
	
	@Override
    public void setAttributesToAD(final FcLayoutField fcLayoutField, final boolean isModification)
    {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ServerSipFormat = fcAttributesList.get(0);
		FcAttributes fcAttr_LineUriFormat = fcAttributesList.get(1);
		FcAttributes fcAttr_IsRemoteEnabled = fcAttributesList.get(2);
		
        
        // When modifying, the values are written even if the field is empty, so an explicit
        // disable reaches the directory as 0. The enabled flag maps to 16 or 0. The line URI takes
        // the tel format when isTelUriSelected is set, and the sip format otherwise.
        if(isModification || !hasEmptyValue()){
	        fcAttr_IsRemoteEnabled.setAttributeValue(this.getIsRemoteControlEnabled()?(long)16:(long)0);
			fcAttr_LineUriFormat.setAttributeValue(this.getIsTelUriSelected()?this.getTelUriFormat():this.getSipUriFormat());
			fcAttr_ServerSipFormat.setAttributeValue(this.getServerUriFormat());
		}
		else{
			fcAttr_IsRemoteEnabled.setAttributeValue(null);	
			fcAttr_LineUriFormat.setAttributeValue(null);
			fcAttr_ServerSipFormat.setAttributeValue(null);
			}
    }
	@Override
	public void setValueForBulkDisplay(final FcLayoutField fcLayoutField,final Properties prop)
    {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ServerSipFormat = fcAttributesList.get(0);
		FcAttributes fcAttr_LineUriFormat = fcAttributesList.get(1);
		FcAttributes fcAttr_IsRemoteEnabled = fcAttributesList.get(2);
		// Same mapping as setAttributesToAD without the modification case, so an empty field
		// always shows null for all three attributes. The flag is passed here as an int.
		if(!hasEmptyValue()){
			fcAttr_IsRemoteEnabled.setAttributeValue(this.getIsRemoteControlEnabled()?16:0);
			fcAttr_LineUriFormat.setAttributeValue(this.getIsTelUriSelected()?this.getTelUriFormat():this.getSipUriFormat());
			fcAttr_ServerSipFormat.setAttributeValue(this.getServerUriFormat());
        }
		else{
			fcAttr_IsRemoteEnabled.setAttributeValue(null);
			fcAttr_LineUriFormat.setAttributeValue(null);
			fcAttr_ServerSipFormat.setAttributeValue(null);
		}
    }
	@Override
	public boolean fillValuesFromCSV(final FcLayoutField fcLayoutField, final Vector headerVector, final Vector valueVector,final ArrayList filledheaders,final Properties prop) throws Exception{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ServerSipFormat = fcAttributesList.get(0);
		FcAttributes fcAttr_LineUriFormat = fcAttributesList.get(1);
		FcAttributes fcAttr_IsRemoteEnabled = fcAttributesList.get(2);
		// The enabled column holds a bit mask, and bit 16 means enabled. "17" gives 17 & 16 = 16,
		// so enabled. "1" gives 0, so disabled. An empty value becomes "0", so disabled.
		int REMOTE_CALL_CONTROL_FLAG = 16;
		for(int i=0; i<headerVector.size(); i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(fcAttr_IsRemoteEnabled.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
				String value = valueVector.get(i).toString();
				if(value.equals("")){
					value = "0";
				}
				// A non-numeric value is swallowed and leaves the flag unchanged, but the header
				// is still counted as filled.
				try{
					if((Integer.valueOf(value) & REMOTE_CALL_CONTROL_FLAG) == REMOTE_CALL_CONTROL_FLAG){
						setIsRemoteControlEnabled(true);
					}
					else{
						setIsRemoteControlEnabled(false);
					}
				}
				catch(final Exception e){
				}
				// A disabled result counts as explicit input, so hasEmptyValue stays false and the
				// disable is carried through.
				if(!isRemoteControlEnabled){
                    defaultValueUserInput = true;
                }
				filledheaders.add(headerLdapName);	
				isFilled = true;
			}
			// Each header is tested against all three attribute names independently. isFilled
			// becomes true if any one matches.
			if(fcAttr_ServerSipFormat.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
				setServerUriFormat(valueVector.get(i).toString());
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
			if(fcAttr_LineUriFormat.getAttribLdapName().equalsIgnoreCase(headerLdapName)){
				String value = valueVector.get(i).toString();
				// A case-sensitive "sip" prefix selects the SIP format. Anything else, even an
				// empty value, is taken as a tel URI. The other format is cleared to "".
				if(value.startsWith("sip")){
					setIsTelUriSelected(false);
					setSipUriFormat(value);
					setTelUriFormat("");
				}
				else{
					setIsTelUriSelected(true);
					setSipUriFormat("");
					setTelUriFormat(value);
				}
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}
	@Override
	public void addRowForBulkMgmt(final FcLayoutField fcLayoutField, final DataObject dataObj,final Long objectIndexId, final Integer objectIndexType,final Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ServerSipFormat = fcAttributesList.get(0);
		FcAttributes fcAttr_LineUriFormat = fcAttributesList.get(1);
		FcAttributes fcAttr_IsRemoteEnabled = fcAttributesList.get(2);
		
		// Writes only for a non-custom field that has a value and whose enabled attribute names a
		// bulk table. That one table holds all three columns.
		if(!fcLayoutField.getIsCustomField()){
			if(!hasEmptyValue()){
				String bulkLayoutTableName = fcAttr_IsRemoteEnabled.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
					// The row for this object index is reused if the data object already has it.
					// Otherwise a new row is added with the index id and type.
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName,objectIndexId, objectIndexType);
					if(row == null){
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}
					// The flag is stored as the text "true" or "false". fillFromBulkLayoutTable
					// reads it back with Boolean.valueOf.
					row.set(fcAttr_IsRemoteEnabled.getAttribColumnName(),Boolean.valueOf(this.isRemoteControlEnabled).toString());
					row.set(fcAttr_ServerSipFormat.getAttribColumnName(),this.serverUriFormat);
					String lineURIVal = getIsTelUriSelected()?getTelUriFormat():getSipUriFormat();
					row.set(fcAttr_LineUriFormat.getAttribColumnName(), lineURIVal);
					dataObj.updateRow(row);
				}
			}
		}
	}
	@Override
	public boolean fillFromBulkLayoutTable(final FcLayoutField fcLayoutField,final DataObject dataObj,final Long templateCategoryId, final Properties prop) throws DataAccessException
    {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ServerSipFormat = fcAttributesList.get(0);
		FcAttributes fcAttr_LineUriFormat = fcAttributesList.get(1);
		FcAttributes fcAttr_IsRemoteEnabled = fcAttributesList.get(2);
		
		String bulkLayoutTableName = fcAttr_IsRemoteEnabled.getBulkLayoutTableName();
		// Reads the first row of the bulk table, which is taken from the enabled attribute.
		// hasValue depends only on the enabled column being non-null. The other columns fall back
		// to defaults.
		if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null){
				if(row.get(fcAttr_IsRemoteEnabled.getAttribColumnName())!= null){
					hasValue = true;
				}
            	// A null column gives false. Boolean.valueOf gives true only for "true" in any
            	// case, so any other text also means disabled.
            	this.isRemoteControlEnabled = row.get(fcAttr_IsRemoteEnabled.getAttribColumnName()) == null?false:Boolean.valueOf((String)row.get(fcAttr_IsRemoteEnabled.getAttribColumnName())).booleanValue();
            	this.serverUriFormat = row.get(fcAttr_ServerSipFormat.getAttribColumnName()) == null?"sip:%mail%":(String)row.get(fcAttr_ServerSipFormat.getAttribColumnName());
				// A null line URI defaults to "sip:%mail%" and takes the SIP branch. Unlike the
				// CSV path, the unselected format gets its default instead of being cleared.
				String lineURIVal = row.get(fcAttr_LineUriFormat.getAttribColumnName()) == null?"sip:%mail%":(String)row.get(fcAttr_LineUriFormat.getAttribColumnName());
				if(lineURIVal.startsWith("sip")){
					setIsTelUriSelected(false);
					setSipUriFormat(lineURIVal);
					setTelUriFormat("tel:%telephoneNumber%");
				}
				else{
					setIsTelUriSelected(true);
					setSipUriFormat("sip:%mail%");
					setTelUriFormat(lineURIVal);
				}
				
            }
		}
		return hasValue;
    }
	@Override
	public void setValuesFromAD(final FcLayoutField fcLayoutField,final FcFormDataContainer adDataContainer,final Properties valuesList,final Properties prop,final boolean showADValue)
    {		
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr_ServerSipFormat = fcAttributesList.get(0);
		FcAttributes fcAttr_LineUriFormat = fcAttributesList.get(1);
		FcAttributes fcAttr_IsRemoteEnabled = fcAttributesList.get(2);
        
		
		// Builds adField, a clone of the field holding the directory values, and stores it in
		// adDataContainer. With showADValue set, this component also takes directory values, but
		// only where it has none of its own.
		String remoteEnableLdapName = fcAttr_IsRemoteEnabled.getAttribLdapName();
		ArrayList valueList = (ArrayList) valuesList.get(remoteEnableLdapName);
		
		String serverSIPURILdapName = fcAttr_ServerSipFormat.getAttribLdapName();
		ArrayList serverSIPURIvalueList = (ArrayList) valuesList.get(serverSIPURILdapName);
		
		FcLayoutField adField = null;
		// The enabled bit is read only when both the enabled list and the server URI list are
		// present. Only the first value is used. For example, "16" gives 16 & 16 = 16, so
		// adChecked is true.
		if(valueList != null && serverSIPURIvalueList != null)
		{
            boolean adChecked = false;
            String adValue = (String) valueList.get(0);
            int REMOTE_CALL_CONTROL_FLAG = 16;
            if ((Long.valueOf(adValue) & REMOTE_CALL_CONTROL_FLAG) == REMOTE_CALL_CONTROL_FLAG)
            {
                adChecked = true;
            }
            adField = fcLayoutField.clone();
            ((FcLcsRemoteControl)adField.getIComponent()).setIsRemoteControlEnabled(adChecked);
            if(showADValue){
                // The directory value can only switch this component on, never off.
                if( !isRemoteControlEnabled && adChecked){   
                    setIsRemoteControlEnabled(true);
                }
            }
                
        }
		
		String LineURILdapName = fcAttr_LineUriFormat.getAttribLdapName();
		valueList = (ArrayList) valuesList.get(LineURILdapName);
		if(valueList != null)
		{
			String adValue = (String) valueList.get(0);
			if(adField == null)
            {
				adField = fcLayoutField.clone();
			}
			// Here "tel:" decides the type. Any other value is treated as a sip URI, which mirrors
			// the "sip" test used on the CSV and bulk paths.
			if(adValue.startsWith("tel:")){
				((FcLcsRemoteControl)adField.getIComponent()).setIsTelUriSelected(true);
				((FcLcsRemoteControl)adField.getIComponent()).setTelUriFormat(adValue);
				if(showADValue){
					// The directory tel URI is adopted only when no tel format is set, and then
					// tel becomes the selection. The sip branch below fills an empty sip format
					// but leaves the selection unchanged.
					if(this.telUriFormat.equals("")){
						setIsTelUriSelected(true);
						setTelUriFormat(adValue);
					}
				}
			}
			else{
				((FcLcsRemoteControl)adField.getIComponent()).setSipUriFormat(adValue);	
				((FcLcsRemoteControl)adField.getIComponent()).setIsTelUriSelected(false);				
				if(showADValue){
					if(this.sipUriFormat.equals("")){
						setSipUriFormat(adValue);
					}
				}
			}
		}
		if(serverSIPURIvalueList != null)
		{
			String adValue = (String) serverSIPURIvalueList.get(0);
			if(adField == null)
			{
				adField = fcLayoutField.clone();
			}
			((FcLcsRemoteControl)adField.getIComponent()).setServerUriFormat(adValue);
			if(showADValue){
				if(this.serverUriFormat.equals("")){
					setServerUriFormat(adValue);
				}
			}
		}
		// The clone is stored only if at least one of the three directory lists was present.
		if(adField != null) 
		{
			adDataContainer.put(adField.getFieldId(), adField);
        }
	}
	
	/**
	 * Management rule values are not filled for this component, so the method does nothing.
	 */
	@Override
    public void fillMgmtRuleValue(final JSONObject valueObj)
    {
    	
    }
	@Override
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		// No inputs are contributed for this component, so the list is always empty.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		
		return admpInputList;
	}
	@Override
	public boolean isConditionSatisfied(final JSONObject valueObj, final int matchCriteriaId)
	{
		// No match criteria apply to this component, so a condition is never reported as
		// satisfied.
		return false;
	}
	
	@Override
	public String getRuleFieldListDisplayValue(final AdventNetResourceBundle rb,final boolean canAddHelpTxt)
    {
    	return getRuleFieldListDefaultDisplayValue(rb,canAddHelpTxt);
    }
	@Override
	public Object getValueForValidation()
	{
		// Only the selected line URI goes into validation, under the single key lineUri.
		JSONObject jsonForValidation = new JSONObject();
		try
		{
			jsonForValidation.put("isRemoteControlEnabled",this.isRemoteControlEnabled);
			if(this.isTelUriSelected)
            {
				jsonForValidation.put("lineUri",this.telUriFormat);
			}
			else
            {
				jsonForValidation.put("lineUri",this.sipUriFormat);
			}
			jsonForValidation.put("lineServerUri",this.serverUriFormat);
		}
        catch (final Exception ex) {
            ex.printStackTrace();
        }
		return jsonForValidation;
	}
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(final AdventNetResourceBundle rb, final boolean canAddHelpTxt)
	{
    	// A disabled control shows only the "false" text. When enabled, the lines are joined with
    	// <br>: the enabled label, the selected line URI format, then the server URI format.
    	String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.false");
		if (this.isRemoteControlEnabled) {
            returnValue = rb.getString("admp.mgmt.user_mgmt.cre_template.input_enable_remote_call_control");
            if (this.isTelUriSelected) {
                returnValue += "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_template.input_line_tel_uri_format") + " : " + this.telUriFormat;
            }
            else {
                returnValue += "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_template.input_line_sip_uri_format") + " : " + this.sipUriFormat;
            }
            returnValue += "<br>" + rb.getString("admp.mgmt.user_mgmt.cre_template.input_server_sip_uri_format") + " : " + this.serverUriFormat;
        }
    	
    	return returnValue;
    }
	
	public void setIsRemoteControlEnabled(boolean userValue)
	{
		this.isRemoteControlEnabled = userValue;
	}
   
	public boolean getIsRemoteControlEnabled()
	{
		return this.isRemoteControlEnabled;
    }
	public void setIsTelUriSelected(boolean userValue)
	{
		this.isTelUriSelected = userValue;
    }
   
	public boolean getIsTelUriSelected()
	{
		return this.isTelUriSelected;
    }
	/**
	 * No prefix check here. Callers set isTelUriSelected themselves to match the format they
	 * store.
	 */
	public void setSipUriFormat(String userValue)
	{
		this.sipUriFormat = userValue;
	}
	
	public String getSipUriFormat()
	{	
		return this.sipUriFormat;	
	}
	public void setTelUriFormat(String userValue)
	{
		this.telUriFormat = userValue;
	}
	
	public String getTelUriFormat()
	{	
		return this.telUriFormat;	
    }
	public void setServerUriFormat(String userValue)
	{
		this.serverUriFormat = userValue;
	}
	
	public String getServerUriFormat()
	{	
		return this.serverUriFormat;	
	}

}
