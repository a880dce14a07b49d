/*
 * Models one layout field holding four on/off settings: omaEnabled, userInitiatedSync,
 * upToDateNotify and owadEnabled. Each setting has an "empty" flag that records whether it has any
 * value. The state is loaded from a layout data table row or from JSON, and it is written back
 * through serializeToJSONObject, addRow and updateRow. In storage the empty flags live in a
 * comma-separated STATES string. For directory, CSV and bulk-table exchange, the four settings are
 * packed into one integer bitmask where each disabled setting adds a bit. hasEmptyValue, together
 * with defaultValueUserInput, decides whether that integer is written at all or replaced by null.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Criteria;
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
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FcMobileServices  extends Component {
    /**
     * All four settings start enabled. That default is what remains when init finds no row, and it
     * is what the bulk-table fill resets to before it applies bits.
     */
    private boolean omaEnabled = true;
    private boolean userInitiatedSync = true;
    private boolean upToDateNotify = true;
    private boolean owadEnabled=true;
    /**
     * Becomes true when input resolves to all four settings enabled. hasEmptyValue then treats the
     * instance as having a value even if every empty flag is still true, so an all-enabled choice
     * is still written as 0.
     */
    private boolean defaultValueUserInput=false;
    /**
     * True means the matching setting carries no value. In STATES this is stored as "0"; a present
     * value is stored as "1".
     */
    private boolean isEmptyOma=false;
    private boolean isEmptyUserInitiatedSync=false;
    private boolean isEmptyUpToDateNotify=false;
    private boolean isEmptyOwad=false;
    @Override
    public void init(FcLayoutField fcLayoutField) {
        
        // Passes an empty JSON object, which makes the two-argument init take the database path.
        this.init(fcLayoutField,new JSONObject());
    }
    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField);
        // A JSON object with no keys selects loading by this field's layout id. Any other object
        // is read as the format produced by serializeToJSONObject.
        if(fcComponentJsonObject.length()==0)
        {
        // Matches rows whose LAYOUT_FIELD_ID equals the id of this layout field.
        Criteria cri = new Criteria(com.adventnet.ds.query.Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(),0);
        DataObject dataObject;
        try {
            dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
            if(!dataObject.isEmpty()){
              // Only the first matching row is used.
              Row r = dataObject.getFirstRow(layoutDatatableName);
                    // A null column here cannot be unboxed into the boolean field. The resulting
                    // exception is caught below, and it leaves later fields unassigned.
                    this.omaEnabled =(Boolean) r.get("OMA_ENABLED");
                    this.userInitiatedSync =(Boolean) r.get("USER_INITIATED_SYNC");
                    this.upToDateNotify =(Boolean) r.get("UP_TO_DATE_NOTIFY");
                    this.owadEnabled =(Boolean) r.get("OWAD_ENABLED");
                    String dbString = (String)r.get("STATES");
                    
                    // When STATES is null or blank, all four empty flags keep their false default.
                    if(dbString!= null && !dbString.equals(""))
                    {
                        // Expects four digits in the order oma, user-initiated sync, up-to-date
                        // notify, owad. For example, "0,1,1,1" marks only oma as empty. Fewer
                        // parts or a non-number throws into the catch below, and flags already set
                        // keep their new values.
                        String[] states = dbString.split(",");
                        isEmptyOma=(Integer.parseInt(states[0])==0);
                        isEmptyUserInitiatedSync=(Integer.parseInt(states[1])==0);
                        isEmptyUpToDateNotify=(Integer.parseInt(states[2])==0);
                        isEmptyOwad=(Integer.parseInt(states[3])==0);
                    }
                }
               else
                {
                   // No stored row means nothing has been chosen yet. Every setting is marked
                   // empty while the booleans stay at their enabled defaults.
                   isEmptyOma=true;
                   isEmptyUserInitiatedSync=true;
                   isEmptyUpToDateNotify=true;
                   isEmptyOwad=true;
                }
            }
        
        catch (Exception e) {
            // Failures are only printed. The instance keeps whatever partial state was reached
            // before the error.
            e.printStackTrace();
        }
        
      }
      else
      {
          try {
                // The four setting keys are mandatory: getBoolean throws if one is missing, and
                // every assignment after it is skipped. The empty flags are optional and default
                // to false.
                this.omaEnabled= fcComponentJsonObject.getBoolean("omaEnabled");
                this.userInitiatedSync =fcComponentJsonObject.getBoolean("userInitiatedSync");
                this.upToDateNotify = fcComponentJsonObject.getBoolean("upToDateNotify");
                this.owadEnabled= fcComponentJsonObject.getBoolean("owadEnabled");
                isEmptyOma=fcComponentJsonObject.optBoolean("isEmptyOma",false);
                isEmptyUserInitiatedSync=fcComponentJsonObject.optBoolean("isEmptyUserInitiatedSync",false);
                isEmptyUpToDateNotify=fcComponentJsonObject.optBoolean("isEmptyUpToDateNotify",false);
                isEmptyOwad=fcComponentJsonObject.optBoolean("isEmptyOwad",false);
                // defaultValueUserInput is changed only when the key is present, so older JSON
                // without it leaves the current value alone.
                if(fcComponentJsonObject.has("defaultValueUserInput")){defaultValueUserInput=fcComponentJsonObject.getBoolean("defaultValueUserInput");}
         } 
          catch (JSONException e) 
           {
                e.printStackTrace();
           }
      }
    }
    @Override
    public JSONObject serializeToJSONObject() {
       // Writes all nine fields. Passing the result back to init(field, json) therefore rebuilds
       // the same state.
       JSONObject fcMobileServicesJsonObject = new JSONObject();
        try {
            fcMobileServicesJsonObject.put("omaEnabled", omaEnabled);
            fcMobileServicesJsonObject.put("userInitiatedSync", userInitiatedSync);
            fcMobileServicesJsonObject.put("upToDateNotify",upToDateNotify);
            fcMobileServicesJsonObject.put("owadEnabled",owadEnabled);
            fcMobileServicesJsonObject.put("defaultValueUserInput",defaultValueUserInput);
            fcMobileServicesJsonObject.put("isEmptyOma", isEmptyOma);
            fcMobileServicesJsonObject.put("isEmptyUserInitiatedSync",isEmptyUserInitiatedSync);
            fcMobileServicesJsonObject.put("isEmptyUpToDateNotify",isEmptyUpToDateNotify );
            fcMobileServicesJsonObject.put("isEmptyOwad",isEmptyOwad);
           } catch (JSONException e) 
        {
            e.printStackTrace();
        }
        return fcMobileServicesJsonObject;
    }
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        // The new row is keyed by the LAYOUT_FIELD_ID of the given field row and is added to
        // dataObj.
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("OMA_ENABLED",omaEnabled );
        r.set("USER_INITIATED_SYNC",userInitiatedSync);
        r.set("UP_TO_DATE_NOTIFY",upToDateNotify);
        r.set("OWAD_ENABLED",owadEnabled);
        // Builds STATES in the same order and format that init parses. For example, if only
        // isEmptyOma is true, the string is "0,1,1,1".
        String states="";
        if(isEmptyOma){ states+="0";}
        else{states+="1";}
        states+=",";
        if(isEmptyUserInitiatedSync){ states+="0";}
        else{states+="1";}
        states+=",";
        if(isEmptyUpToDateNotify){ states+="0";}
        else{states+="1";}
        states+=",";
        if(isEmptyOwad){ states+="0";}
        else{states+="1";}
        r.set("STATES",states);
        dataObj.addRow(r);
    }
    @Override
    public boolean updateRow(FcLayoutField fcLayoutField,
            DataObject dataObj,Hashtable<Long, JSONObject>errorHandler,AdventNetResourceBundle rb) throws DataAccessException {
        // Finds this field's FcLayoutFields row by FIELD_ID inside the supplied dataObj, not in
        // the database.
        Criteria cri = new Criteria(com.adventnet.ds.query.Column.getColumn("FcLayoutFields","FIELD_ID"),fcLayoutField.getFieldId(),0);
        try {
            Row fieldsRow =dataObj.getRow("FcLayoutFields",cri);

            // A missing field row is reported in errorHandler, under the field id, with
            // FIELD_UNAVAILABILITY as both severity and message.
            if(fieldsRow==null) // Row not available
            {
                JSONObject json=new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            // The component row is then reached through the LAYOUT_FIELD_ID held on the field row.
            // If that row is absent, the method returns false without adding an error entry.
            cri = new Criteria(com.adventnet.ds.query.Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"),(Long) fieldsRow.get("LAYOUT_FIELD_ID"),0);
            Row r = dataObj.getRow(layoutDatatableName,cri);
            if(r == null)
            {
                return false;
            }
            r.set("OMA_ENABLED",omaEnabled );
            r.set("USER_INITIATED_SYNC",userInitiatedSync);
            r.set("UP_TO_DATE_NOTIFY",upToDateNotify);
            r.set("OWAD_ENABLED",owadEnabled);
            // Uses the same STATES encoding as addRow, so a reload through init restores the empty
            // flags.
            String states="";
            if(isEmptyOma){ states+="0";}
            else{states+="1";}
            states+=",";
            if(isEmptyUserInitiatedSync){ states+="0";}
            else{states+="1";}
            states+=",";
            if(isEmptyUpToDateNotify){ states+="0";}
            else{states+="1";}
            states+=",";
            if(isEmptyOwad){ states+="0";}
            else{states+="1";}
            r.set("STATES",states);
            
            dataObj.updateRow(r);
            return true;
        } catch (Exception e) {
            // Any failure, including a JSON put error, is printed and reported to the caller as
            // false.
            e.printStackTrace();
        }
        return false;
    }
    

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue=false;
        // The cast requires the compared field to hold an FcMobileServices component as well.
        FcMobileServices toClientC=(FcMobileServices)toClientField.getIComponent();
        // A setting counts as changed only when at least one side has a value for it and the
        // booleans differ. When both sides are empty, a difference in the booleans is ignored.
        if((!toClientC.getIsEmptyOma()||!this.getIsEmptyOma())&& toClientC.getOmaEnabled()!=this.getOmaEnabled()){returnValue=true;}
        if((!toClientC.getIsEmptyUserInitiatedSync()||!this.getIsEmptyUserInitiatedSync())&& toClientC.getUserInitiatedSync()!=this.getUserInitiatedSync()){returnValue=true;}
        if((!toClientC.getIsEmptyUpToDateNotify()||!this.getIsEmptyUpToDateNotify())&& toClientC.getUpToDateNotify()!=this.getUpToDateNotify()){returnValue=true;}
        if((!toClientC.getIsEmptyOwad()||!this.getIsEmptyOwad())&& toClientC.getOwadEnabled()!=this.getOwadEnabled()){returnValue=true;}

        // After any change, defaultValueUserInput is set if this side has all four settings
        // enabled. For example, if the client has oma off and this side is all on, the flag is
        // set, and hasEmptyValue no longer treats the all-on value as empty.
        if(returnValue){if(!((this.getOmaEnabled()==false)||(this.getUserInitiatedSync()==false)||(this.getUpToDateNotify()==false)||(this.getOwadEnabled()==false))) defaultValueUserInput=true; }
        
        return returnValue;
    }
    @Override
    public void applyTemplate(FcLayoutField userDataField)
    {
        Long componentId = userDataField.getComponentId();
        // Copies only when the user field's component id equals 31. The cast below depends on this
        // check.
        if(componentId.intValue() == 31) 
        {
            // Both the settings and their empty flags are copied, while defaultValueUserInput is
            // left as it is.
            FcMobileServices userC = (FcMobileServices)userDataField.getIComponent();
            this.setOmaEnabled(userC.getOmaEnabled());
            this.setUserInitiatedSync(userC.getUserInitiatedSync());
            this.setUpToDateNotify(userC.getUpToDateNotify());
            this.setOwadEnabled(userC.getOwadEnabled());
            
            this.setIsEmptyOma(userC.getIsEmptyOma());
            this.setIsEmptyUserInitiatedSync(userC.getIsEmptyUserInitiatedSync());
            this.setIsEmptyUpdateToDateNotify(userC.getIsEmptyUpToDateNotify());
            this.setIsEmptyOwad(userC.getIsEmptyOwad());
            
            logg.log(Level.INFO," Apply Template User field update over the template value "+this.getOmaEnabled()+this.getUserInitiatedSync()+this.getUpToDateNotify()+this.getOwadEnabled());
        }
    }
    
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        // Delegates with null configProps, so the CSV column filtering below is skipped.
        setAttributesToAD(fcLayoutField, isModification, null);
    }
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is used. The list must hold at least one entry.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // A modification always writes a value. A new object writes one only when some setting is
        // present; otherwise the attribute value is null.
        if(isModification || !this.hasEmptyValue()){
            // Each disabled setting adds its bit: upToDateNotify 1, oma 2, userInitiatedSync 4,
            // owad 8. For example, oma and owad disabled gives 2+8=10, and all enabled gives 0.
            int msExchOmaAdminWirelessEnableValue = 0;
            if(this.getUpToDateNotify() == false)
            {
                msExchOmaAdminWirelessEnableValue++;
            }
            if(this.getOmaEnabled() == false)
            {
                msExchOmaAdminWirelessEnableValue+=2;
            }
            if(this.getUserInitiatedSync() == false)
            {
                msExchOmaAdminWirelessEnableValue+=4;
            }
            if(this.getOwadEnabled() == false)
            {
            	msExchOmaAdminWirelessEnableValue+=8;
            }
            fcAttribute.setAttributeValue(Integer.valueOf(msExchOmaAdminWirelessEnableValue).toString());
        }
        else{
        	fcAttribute.setAttributeValue(null);
        }
		// When config properties are given, an attribute whose ldap name appears among the CSV
		// columns but was not selected is passed to dontUpdateAttributeInAD. Both lists are
		// expected to be present in configProps.
		if (configProps != null) {
			String ldapName = fcAttribute.getAttribLdapName();
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			if (csvLdapNames.contains(ldapName) && !(selectedLdapNames).contains(ldapName)) {
				dontUpdateAttributeInAD(fcAttribute);
			}
		}
    }
    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop){
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
    	// For display, an empty instance always shows null, whether or not it is being modified.
    	if(this.hasEmptyValue()){
    		fcAttribute.setAttributeValue(null);
    	}
    	else{
            int msExchOmaAdminWirelessEnableValue = 0;
            // Here bit 1 is set when either upToDateNotify or userInitiatedSync is false. So with
            // only userInitiatedSync disabled, the value is 1+4=5, not 4.
            if(this.getUpToDateNotify() == false || this.getUserInitiatedSync() == false )
            {
                msExchOmaAdminWirelessEnableValue++;
            }
            if(this.getOmaEnabled() == false)
            {
                msExchOmaAdminWirelessEnableValue+=2;
            }
            if(this.getUserInitiatedSync() == false)
            {
                msExchOmaAdminWirelessEnableValue+=4;
            }
            if(this.getOwadEnabled() == false)
            {
            	msExchOmaAdminWirelessEnableValue+=8;
            }
            fcAttribute.setAttributeValue(Integer.valueOf(msExchOmaAdminWirelessEnableValue).toString());
    	}
    }
    
    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField
				.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
        String headerLdapName = null;
        String attributeValue = null;
        int i = 0;
		// The server is assumed to be of type 2003 until an msExchHomeServerName column says
		// otherwise.
		boolean isExch2003 = true;
		boolean isExch2013 = false;
		// The first pass looks for the home server column. A type other than 2003 clears
		// isExch2003, also enables owad decoding when the type is 2013 or higher, and ends the
		// scan. A 2003 type lets the scan continue.
		for (i = 0; i < headerVector.size(); i++) {
			headerLdapName = headerVector.get(i).toString();
			if ("msExchHomeServerName".equalsIgnoreCase(headerLdapName)) {
				String exchServerDN = valueVector.get(i).toString();
				Integer exchVersion = ExchangeUtil
						.getExchangeServerType(exchServerDN);
				if (exchVersion != 2003) {
					isExch2003 = false;
					if (exchVersion >= 2013) {
						isExch2013 = true;
					}
					break;
				}
			}
		}
        // The second pass decodes every header matching the attribute's ldap name, ignoring case.
        // With duplicate headers the last one wins, and each match is added to filledheaders.
        for(i=0 ; i<headerVector.size(); i++){
            headerLdapName = headerVector.get(i).toString();
            if(ldapName.equalsIgnoreCase(headerLdapName)){
                attributeValue = valueVector.get(i).toString();
                int ad_omawireless = 0;
                if(attributeValue != null && !attributeValue.equalsIgnoreCase("")){
                    try{
                        // A value that does not parse is ignored and stays 0, which decodes as all
                        // four settings enabled.
                        ad_omawireless = Integer.parseInt(attributeValue);
                    }
                    catch(Exception e){

                    }
                }
                boolean isOma=true;
                boolean isUIS=true;
                boolean isUTDN=true;
                boolean isOwad=true;
                // Bit 4 is always read. Bits 2 and 1 are read only for a 2003 server, and bit 8
                // only for 2013 or higher. For example, 15 on a server of type 2007 disables only
                // user-initiated sync.
                if((ad_omawireless & 4)==4){isUIS=false;}

				if (isExch2003) {
					if ((ad_omawireless & 2) == 2) {
						isOma = false;
					}
					if ((ad_omawireless & 1) == 1) {
						isUTDN = false;
					}
				}
				if (isExch2013 && (ad_omawireless & 8) == 8) {
					isOwad = false;
				}

				// An all-enabled result sets defaultValueUserInput so it is not treated as empty.
				// This method never clears the flag.
				if (isOma && isUIS && isUTDN && isOwad) {
					defaultValueUserInput = true;
				}
                this.setOmaEnabled(isOma);
                this.setUserInitiatedSync(isUIS);
                this.setUpToDateNotify(isUTDN);
                this.setOwadEnabled(isOwad);

                // A decoded CSV value marks all four settings as present, even those whose bits
                // were not read for this server type.
                this.setIsEmptyOma(false);
                this.setIsEmptyUserInitiatedSync(false);
                this.setIsEmptyUpdateToDateNotify(false);
                this.setIsEmptyOwad(false);

                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }
    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException{
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // Custom fields are skipped, and so are instances with no value. Nothing is written for
        // them.
        if(!fcLayoutField.getIsCustomField() && !this.hasEmptyValue()){
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                // Reuses the object's existing row in the bulk table. If there is none, a new row
                // keyed by object index id and type is created.
                Row row = FcLayoutUtil.getObjectIndexRow(dataObj,bulkLayoutTableName, objectIndexId, objectIndexType);
                if(row == null)
                {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row);
                }
                // Packs the settings with the same bits as setAttributesToAD. The result is stored
                // as a string in the attribute's column.
                int msExchOmaAdminWirelessEnableValue = 0;
                if(this.getUpToDateNotify() == false)
                {
                   msExchOmaAdminWirelessEnableValue++;
                }
                if(this.getOmaEnabled() == false)
                {
                    msExchOmaAdminWirelessEnableValue+=2;
                }
                if(this.getUserInitiatedSync() == false)
                {
                    msExchOmaAdminWirelessEnableValue+=4;
                }
                if(this.getOwadEnabled() == false)
                {
                	msExchOmaAdminWirelessEnableValue+=8;
                }
                row.set(fcAttr.getAttribColumnName(),Integer.valueOf(msExchOmaAdminWirelessEnableValue).toString());
                dataObj.updateRow(row);
            }
        }
    }
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException{
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // Requires a named bulk table that is present in a non-empty dataObj; otherwise the method
        // returns false and leaves the state unchanged.
        if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
            Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if(row != null){
                // Resets to all enabled before decoding, so bits from earlier state do not linger.
                // If the column is null, the settings stay all enabled, the empty flags are
                // untouched, and false is returned.
                userInitiatedSync = true;
                omaEnabled = true;
                upToDateNotify = true;
                owadEnabled = true;
                if(row.get(fcAttr.getAttribColumnName()) != null){
                    hasValue = true;
                    String attributeValue = (String)row.get(fcAttr.getAttribColumnName());
                    // Decodes all four bits with no server-type check, the reverse of
                    // addRowForBulkMgmt. For example, "10" disables oma and owad. A non-numeric
                    // value throws NumberFormatException out of this method.
                    int intValue = Integer.parseInt(attributeValue);
                    if((intValue & 4 ) == 4)
                    {
                        userInitiatedSync = false;
                    }
                    if((intValue & 2 ) == 2)
                    {
                        omaEnabled = false;
                    }
                    if((intValue & 1 ) == 1)
                    {
                        upToDateNotify = false;
                    }
                    if((intValue & 8 ) == 8)
                    {
                    	owadEnabled = false;
                    }
                    this.setIsEmptyOma(false);
                    this.setIsEmptyUserInitiatedSync(false);
                    this.setIsEmptyUpdateToDateNotify(false);
                    this.setIsEmptyOwad(false);
                }
            }
        }
        return hasValue;
    }
    @Override
    public boolean hasEmptyValue() {
      // Empty only when all four settings are marked empty and no all-enabled user input was
      // recorded.
      if(this.getIsEmptyOma() && this.getIsEmptyUpToDateNotify() && this.getIsEmptyOwad() && this.getIsEmptyUserInitiatedSync() && !defaultValueUserInput){
            return true;
        }
        return false;
    }
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // valuesList maps each ldap name to a list of values, and only the first element is read.
        ArrayList valueList = (ArrayList)valuesList.get(fcAttribute.getAttribLdapName());
        ArrayList exchServerValueList = (ArrayList)valuesList.get("msExchHomeServerName");
		boolean isExch2003 = true;
		boolean isExch2013 = false;
		// A type of 2007 or higher clears isExch2003, and 2013 or higher also enables owad
		// decoding. A blank server DN or a missing list keeps the 2003 assumption.
		if (exchServerValueList != null) {
			String exchServerDN = (String) exchServerValueList.get(0);
			if (exchServerDN.trim().length() > 0) {
				Integer exchType = ExchangeUtil
						.getExchangeServerType(exchServerDN);
				if (exchType >= 2007) {
					isExch2003 = false;
				}
				if (exchType >= 2013) {
					isExch2013 = true;
				}
			}
		}

		boolean isOma = true;
		boolean isUIS = true;
		boolean isUTDN = true;
		boolean isOwad = true;

		// Values read from AD go into a clone, so this field changes only through the showADValue
		// branch below.
		FcLayoutField adField= fcLayoutField.clone();

		// With no value list for the attribute, nothing is added to adDataContainer and this
		// instance is left unchanged.
		if (valueList != null) {
			String attributeValue = (String) valueList.get(0);
			int ad_omawireless = 0;
			if (attributeValue != null && !attributeValue.equalsIgnoreCase("")) {
				// Unlike the CSV path, a non-numeric value here throws NumberFormatException out
				// of the method.
				ad_omawireless = Integer.parseInt(attributeValue);
			}

			// In this path, bit 4 disables both user-initiated sync and up-to-date notify. For
			// example, a value of 4 gives both false on any server type.
			if ((ad_omawireless & 4) == 4) {
				isUIS = false;
				isUTDN = false;
			}

			if (isExch2003) {
				if ((ad_omawireless & 2) == 2) {
					isOma = false;
				}
				if ((ad_omawireless & 1) == 1) {
					isUTDN = false;
				}
			}

			if ((ad_omawireless & 8) == 8 && isExch2013) {
				isOwad = false;
			}
			((FcMobileServices) adField.getIComponent()).setOmaEnabled(isOma);
			((FcMobileServices) adField.getIComponent()).setUserInitiatedSync(isUIS);
			((FcMobileServices) adField.getIComponent()).setUpToDateNotify(isUTDN);
			((FcMobileServices) adField.getIComponent()).setOwadEnabled(isOwad);
			
			((FcMobileServices) adField.getIComponent()).setIsEmptyOwad(false);
			((FcMobileServices) adField.getIComponent()).setIsEmptyOma(false);
			((FcMobileServices) adField.getIComponent()).setIsEmptyUserInitiatedSync(false);
			((FcMobileServices) adField.getIComponent()).setIsEmptyUpdateToDateNotify(false);
			
			// The decoded clone is stored under the field id, with all empty flags cleared.
			adDataContainer.put(adField.getFieldId(), adField);

			// Only settings that are still empty on this instance take the AD value, so settings
			// the user already entered are kept. For example, if only oma is empty, only
			// omaEnabled is replaced.
			if(showADValue) {
				if (getIsEmptyOma()) {
				this.setOmaEnabled(isOma);
				this.setIsEmptyOma(false);
				}
				if (getIsEmptyUpToDateNotify()) {
				this.setUpToDateNotify(isUTDN);
				this.setIsEmptyUpdateToDateNotify(false);
				}
				if (getIsEmptyUserInitiatedSync()) {
				this.setUserInitiatedSync(isUIS);
				this.setIsEmptyUserInitiatedSync(false);
				}
				if (getIsEmptyOwad()) {
				this.setOwadEnabled(isOwad);
				this.setIsEmptyOwad(false);
				}

			}
		}
	}
    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
    }
    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        // Returns a new empty list on each call.
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>(); 
        return admpInputList;
    }
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        // Always returns false, whatever criterion is passed.
        return false;
    }
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        // Each setting is shown with the enable or disable label from the bundle, regardless of
        // its empty flag. The lines are joined with HTML break tags, and canAddHelpTxt is not
        // used.
        String omaEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
        if(omaEnabled == false)
        {
            omaEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
        }
        String userInitiatedSyncStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
        if(userInitiatedSync == false)
        {
            userInitiatedSyncStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
        }
        String upToDateNotifyStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
        if(upToDateNotify == false)
        {
            upToDateNotifyStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
        }
        String owadEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_enable");
        if(owadEnabled == false)
        {
        	owadEnabledStr = rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_disable");
        }
        String returnValue = rb.getString("admp.common.attrib_disp_name.outlook_mobile_access")+" : "+omaEnabledStr+" <br>";
        returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_user_initiated_sync")+" : "+userInitiatedSyncStr+" <br>";
        returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_up_to_date_notifications")+" : "+upToDateNotifyStr+" <br>";
        returnValue += rb.getString("admp.common.attrib_disp_name.outlook_web_access_for_devices")+" : "+owadEnabledStr;
        
        return returnValue;
    }
    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        return "";
    }
    public void setOmaEnabled(boolean omaEnabled) {
        this.omaEnabled = omaEnabled;
    }

    public void setUserInitiatedSync(boolean userInitiatedSync) {
        this.userInitiatedSync = userInitiatedSync;
    }

    public void setUpToDateNotify(boolean upToDateNotify) {
        this.upToDateNotify = upToDateNotify;
    }
    public void setOwadEnabled(boolean owadEnabled) {
        this.owadEnabled = owadEnabled;
    }

    public void setIsEmptyOma(boolean isEmptyOma) {
        this.isEmptyOma = isEmptyOma;
    }

    public void setIsEmptyUserInitiatedSync(boolean isEmptyUserInitiatedSync) {
        this.isEmptyUserInitiatedSync = isEmptyUserInitiatedSync;
    }

    /**
     * Despite the spelling of its name, this setter writes isEmptyUpToDateNotify, and every caller
     * in this class uses it that way.
     */
    public void setIsEmptyUpdateToDateNotify(boolean isEmptyUpToDateNotify) {
        this.isEmptyUpToDateNotify = isEmptyUpToDateNotify;
    }
    public void setIsEmptyOwad(boolean isEmptyOwad) {
         this.isEmptyOwad= isEmptyOwad;
     }

    public boolean getOmaEnabled() {
        return omaEnabled;
    }

    public boolean getUserInitiatedSync() {
        return userInitiatedSync;
    }

    public boolean getUpToDateNotify() {
        return upToDateNotify;
    }
    public boolean getOwadEnabled() {
        return owadEnabled;
    }


    public boolean getIsEmptyOma() {
        return isEmptyOma;
    }

    public boolean getIsEmptyUserInitiatedSync() {
        return isEmptyUserInitiatedSync;
    }

    public boolean getIsEmptyUpToDateNotify() {
        return isEmptyUpToDateNotify;
    }

     public boolean getIsEmptyOwad() {
         return isEmptyOwad;
     }
}
