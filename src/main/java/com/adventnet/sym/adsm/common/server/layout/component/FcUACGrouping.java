/*
 * Keeps four account options for one layout field (must change password, can't change password,
 * password never expires and account disabled) as Integer codes. Throughout the code, 2 means the
 * option is on and 1 means it is off. The state is loaded from a layout-table row, a JSON object,
 * CSV cells, a bulk layout row or AD values. It is written back to layout rows, to the field's
 * four FcAttributes (read by position 0 to 3 in the order pwdLastSet, user flags, password expiry,
 * account disable), to bulk rows and to display text. Input flags record which options were
 * deliberately set, and applyTemplate and addRowForBulkMgmt rely on them.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcUACGrouping extends Component
{
    /**
     * The four option codes below are compared against 1 and 2 everywhere; CSV and AD imports
     * change an option only while its code is 1 or 2, and isCustomizedField singles out code 0.
     */
    private Integer mustChangePwdValue = Integer.valueOf(1); //"User must change password at next logon" and Password Last Set 0
    private Integer cantChangePwdValue = Integer.valueOf(1); //"User Can't change password" and User Flag 64
    private Integer pwdNeverExpiresValue = Integer.valueOf(1); //"Password Never Expires" and UserAccountControl add 0x10000 to existing value
    /**
     * Account disabled is tied to bit value 2 of the account status number in the bulk and CSV
     * methods, next to the 1 << 16 bit used for password never expires.
     */
    private Integer accountDisabledValue = Integer.valueOf(1);
    /**
     * These two codes are copied between the layout row, the JSON form and the pwdLastSet
     * attribute, and no branch in this class tests them.
     */
    private Integer isM365Selected = 2;
    private Integer isGappsSelected = 2;
    /**
     * Display names are filled either from the resource bundle (row init) or verbatim from JSON,
     * and stay empty when the row column is null.
     */
    private String mustChangePwdDisplayName = "";
    private String cantChangePwdDisplayName = "";
    private String pwdNeverExpiresDisplayName = "";
    private String accountDisabledDisplayName = "";
    /**
     * Authorization flags start true and are narrowed only by setAuthorizationDetails or the JSON
     * init; they gate CSV column authorization and bulk-UI editing per option.
     */
    private boolean isMustChangePwdAuthorized = true;
    private boolean isCantChangePwdAuthorized = true;
    private boolean isPwdNeverExpiresAuthorized = true;
    private boolean isAccountDisabledAuthorized = true;
    /**
     * The default flags are set by fillFromBulkLayoutTable to mark a stored value that must be
     * reapplied even when it equals the usual code; the getIsDefault getters OR each one with its
     * matching input flag.
     */
    private boolean defaultUserFlagsUserInput = false;
    private boolean defaultPwdNeverExpiresInput = false;
    private boolean defaultAccountDiabledInput = false;
    private boolean defaultPwdLastSetUserInput = false;
    /**
     * Input flags mark an option that a comparison, a CSV cell or JSON actually set; for user-data
     * rows addRowForBulkMgmt writes an option only when its flag is true.
     */
    private boolean userFlagsUserInput = false;
    private boolean pwdNeverExpiresInput = false;
    private boolean accountDisabledInput = false;
    private boolean pwdLastSetUserInput = false;

    /**
     * Passing an empty JSONObject steers the two-argument init onto its persistence path, so the
     * codes come from the stored layout row for this field.
     */
    public void init(final FcLayoutField fcLayoutField)
    {
        this.init(fcLayoutField, new JSONObject());
    }
    
    /**
     * With a DataObject, the layout row is looked up inside it by LAYOUT_FIELD_ID rather than by a
     * new persistence query; a null DataObject falls back to the JSON-or-persistence path.
     * Exceptions are printed and leave the fields as they were.
     */
    public void init(final DataObject dataObject, final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject)
    {
        try
        {
            if (dataObject != null)
            {
                super.init(fcLayoutField);
                final Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
                // getRow returns the matching row or null, and the private init ignores null, so a
                // field with no layout row keeps its default codes.
                init(dataObject.getRow(layoutDatatableName,cri), fcLayoutField);
            }
            else 
            {
                this.init(fcLayoutField, fcComponentJsonObject);
            }
        } 
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void init(final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject) 
    {
        super.init(fcLayoutField);
        // An empty object means no client state was sent, so the stored row is read from
        // persistence. Any non-empty object is read as the full component state by the JSON init.
        if (fcComponentJsonObject.length() == 0)
        {
            final Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try
            {
                final DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName,cri);
                // An empty result leaves the initial state in place: every option code 1 and empty
                // display names.
                if (!dataObject.isEmpty()) 
                {
                    this.init(dataObject.getFirstRow(layoutDatatableName), fcLayoutField);
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
        else 
        {
            this.init(fcComponentJsonObject);
        }
    }
        
    /**
     * Copies the six Integer codes straight from the row and resolves each display-name column as
     * a resource-bundle key. A null row changes nothing, and a null name column gives an empty
     * name.
     */
    private void init(final Row r, final FcLayoutField fcLayoutField)
    {
        if (r != null)
        {
            mustChangePwdValue = (Integer) r.get("MUST_CHANGE_PWD");
            cantChangePwdValue = (Integer) r.get("CANT_CHANGE_PWD");
            pwdNeverExpiresValue = (Integer) r.get("PWD_NEVER_EXPIRES");
            accountDisabledValue = (Integer) r.get("ACCOUNT_DISABLED");
            isM365Selected = (Integer) r.get("IS_M365_SELECTED");
            isGappsSelected = (Integer) r.get("IS_GAPPS_SELECTED");
            final AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
            // The column holds a bundle key rather than text, so rb.getString turns it into the
            // localized label stored in the field.
            mustChangePwdDisplayName = ((r.get("MUST_CHANGE_PWD_DISPLAY_NAME") != null ) ? rb.getString((String) r.get("MUST_CHANGE_PWD_DISPLAY_NAME")) : "");
            cantChangePwdDisplayName = ((r.get("CANT_CHANGE_PWD_DISPLAY_NAME") != null ) ? rb.getString((String) r.get("CANT_CHANGE_PWD_DISPLAY_NAME")) : "");
            pwdNeverExpiresDisplayName = ((r.get("PWD_NEVER_EXPIRES_DISPLAY_NAME") != null ) ? rb.getString((String) r.get("PWD_NEVER_EXPIRES_DISPLAY_NAME")) : "");
            accountDisabledDisplayName = ((r.get("ACCOUNT_DISABLED_DISPLAY_NAME") != null ) ? rb.getString((String) r.get("ACCOUNT_DISABLED_DISPLAY_NAME")) : "");
        }
    }
    
    /**
     * Reads the shape written by serializeToJSONObject. The six codes, four names and four
     * authorization flags are required: a missing key throws JSONException, which is caught, and
     * every key after it stays unread. The eight input flags are optional and keep their current
     * value when absent.
     */
    public void init(final JSONObject fcComponentJsonObject)
    {
        try
        {
            mustChangePwdValue = fcComponentJsonObject.getInt("mustChangePwdValue");
            cantChangePwdValue = fcComponentJsonObject.getInt("cantChangePwdValue");
            pwdNeverExpiresValue = fcComponentJsonObject.getInt("pwdNeverExpiresValue");
            accountDisabledValue = fcComponentJsonObject.getInt("accountDisabledValue");
            isM365Selected = fcComponentJsonObject.getInt("isM365Selected");
            isGappsSelected = fcComponentJsonObject.getInt("isGappsSelected");
            if(fcComponentJsonObject.has("defaultPwdLastSetUserInput")) {
            	defaultPwdLastSetUserInput = fcComponentJsonObject.getBoolean("defaultPwdLastSetUserInput");
            }
            if(fcComponentJsonObject.has("defaultUserFlagsUserInput")) {
            	defaultUserFlagsUserInput = fcComponentJsonObject.getBoolean("defaultUserFlagsUserInput");
            }
            if(fcComponentJsonObject.has("defaultPwdNeverExpiresInput")) {
            	defaultPwdNeverExpiresInput = fcComponentJsonObject.getBoolean("defaultPwdNeverExpiresInput");
            }
            // The key defaultAccountDiabledInput must be spelled the same here and in
            // serializeToJSONObject, or the flag is lost on a JSON round trip.
            if(fcComponentJsonObject.has("defaultAccountDiabledInput")) {
            	defaultAccountDiabledInput = fcComponentJsonObject.getBoolean("defaultAccountDiabledInput");
            }
            if(fcComponentJsonObject.has("pwdLastSetUserInput")) {
            	pwdLastSetUserInput = fcComponentJsonObject.getBoolean("pwdLastSetUserInput");
            }
            if(fcComponentJsonObject.has("userFlagsUserInput")) {
            	userFlagsUserInput = fcComponentJsonObject.getBoolean("userFlagsUserInput");
            }
            if(fcComponentJsonObject.has("pwdNeverExpiresInput")) {
            	pwdNeverExpiresInput = fcComponentJsonObject.getBoolean("pwdNeverExpiresInput");
            }
            if(fcComponentJsonObject.has("accountDisabledInput")) {
            	accountDisabledInput = fcComponentJsonObject.getBoolean("accountDisabledInput");
            }
            mustChangePwdDisplayName = fcComponentJsonObject.getString("mustChangePwdDisplayName");
            cantChangePwdDisplayName = fcComponentJsonObject.getString("cantChangePwdDisplayName");
            pwdNeverExpiresDisplayName = fcComponentJsonObject.getString("pwdNeverExpiresDisplayName");
            accountDisabledDisplayName = fcComponentJsonObject.getString("accountDisabledDisplayName");
            isMustChangePwdAuthorized = fcComponentJsonObject.getBoolean("isMustChangePwdAuthorized");
            isCantChangePwdAuthorized = fcComponentJsonObject.getBoolean("isCantChangePwdAuthorized");
            isPwdNeverExpiresAuthorized = fcComponentJsonObject.getBoolean("isPwdNeverExpiresAuthorized");
            isAccountDisabledAuthorized = fcComponentJsonObject.getBoolean("isAccountDisabledAuthorized");
        }
        catch (final JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new layout-table row keyed by the field row's LAYOUT_FIELD_ID and copies the codes
     * and display names; input and authorization flags are not columns, so a reload from this
     * table starts them at their defaults.
     */
    @Override
    public void addRow(final Row fcFieldRow, final DataObject dataObj) throws DataAccessException
    {
        final Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("MUST_CHANGE_PWD", mustChangePwdValue);
        r.set("CANT_CHANGE_PWD", cantChangePwdValue);
        r.set("PWD_NEVER_EXPIRES", pwdNeverExpiresValue);
        r.set("ACCOUNT_DISABLED", accountDisabledValue);
        r.set("MUST_CHANGE_PWD_DISPLAY_NAME", mustChangePwdDisplayName);
        r.set("CANT_CHANGE_PWD_DISPLAY_NAME", cantChangePwdDisplayName);
        r.set("PWD_NEVER_EXPIRES_DISPLAY_NAME", pwdNeverExpiresDisplayName);
        r.set("ACCOUNT_DISABLED_DISPLAY_NAME", accountDisabledDisplayName);
        r.set("IS_M365_SELECTED", isM365Selected);
        r.set("IS_GAPPS_SELECTED", isGappsSelected);
        dataObj.addRow(r);
    }

    /**
     * Needs two lookups: the FcLayoutFields row found by FIELD_ID supplies LAYOUT_FIELD_ID, which
     * then finds this component's layout row. A missing field row is recorded in errorHandler
     * under the field id and returns false; a missing layout row returns false with no error
     * entry, as does any exception.
     */
    @Override
    public boolean updateRow(final FcLayoutField fcLayoutField, final DataObject dataObj, final Hashtable<Long, JSONObject> errorHandler, final AdventNetResourceBundle rb) throws DataAccessException
    {
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(),0);
        try
        {
            final Row fieldsRow=dataObj.getRow("FcLayoutFields", cri);
            if(fieldsRow == null){
                JSONObject json = new JSONObject();
                json.put("SEVERITY","FIELD_UNAVAILABILITY");
                json.put("MESSAGE","FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(),json);
                return false;
            } 
            // The cast expects LAYOUT_FIELD_ID to be held as a Long in the fields row.
            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            final Row r = dataObj.getRow(layoutDatatableName, cri);
            if (r == null)
            {
                return false;
            }
            r.set("MUST_CHANGE_PWD", mustChangePwdValue);
            r.set("CANT_CHANGE_PWD", cantChangePwdValue);
            r.set("PWD_NEVER_EXPIRES", pwdNeverExpiresValue);
            r.set("ACCOUNT_DISABLED", accountDisabledValue);
            r.set("MUST_CHANGE_PWD_DISPLAY_NAME", mustChangePwdDisplayName);
            r.set("CANT_CHANGE_PWD_DISPLAY_NAME", cantChangePwdDisplayName);
            r.set("PWD_NEVER_EXPIRES_DISPLAY_NAME", pwdNeverExpiresDisplayName);
            r.set("ACCOUNT_DISABLED_DISPLAY_NAME", accountDisabledDisplayName);
            r.set("IS_M365_SELECTED", isM365Selected);
            r.set("IS_GAPPS_SELECTED", isGappsSelected);
            // The same ten columns as addRow are overwritten, so both methods must stay in step
            // when a column is added.
            dataObj.updateRow(r);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        
    }
        
    /**
     * Overlays values from a user-data field onto this template component only when that field's
     * component id is 36; any other id leaves this object unchanged.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        final Long componentId = userDataField.getComponentId();
        if(componentId == 36){
            FcUACGrouping fcUACGrouping = (FcUACGrouping) userDataField.getIComponent();
            
            // An option is copied when the user value differs from the code it is tested against,
            // or when its default or input flag shows it was set on purpose. The comparison code
            // is 2 for must-change and 1 for the other three. Example: user cantChangePwdValue 1
            // with no flags keeps this template's value; 2 overwrites it.
            if (fcUACGrouping.getMustChangePwdValue() != 2 || fcUACGrouping.getIsDefaultPwdLastSetUserInput())
            {
            	mustChangePwdValue = fcUACGrouping.getMustChangePwdValue();
            }
            
            if (fcUACGrouping.getCantChangePwdValue() != 1 || fcUACGrouping.getIsDefaultUserFlagsUserInput())
            {
            	cantChangePwdValue = fcUACGrouping.getCantChangePwdValue();
            }
            
            if (fcUACGrouping.getPwdNeverExpiresValue() != 1 || fcUACGrouping.getIsDefaultPwdNeverExpiresInput())
            {
            	pwdNeverExpiresValue = fcUACGrouping.getPwdNeverExpiresValue();
            }
            
            if (fcUACGrouping.getAccountDisabledValue() != 1 || fcUACGrouping.getIsDefaultAccountDisabledInput())
            {
            	accountDisabledValue = fcUACGrouping.getAccountDisabledValue();
            }
            
            // Display names are always replaced, whatever the flags say.
            mustChangePwdDisplayName = fcUACGrouping.getMustChangePwdDisplayName();
            cantChangePwdDisplayName = fcUACGrouping.getCantChangePwdDisplayName();
            pwdNeverExpiresDisplayName = fcUACGrouping.getPwdNeverExpiresDisplayName();
            accountDisabledDisplayName = fcUACGrouping.getAccountDisabledDisplayName();
        }
    }
        
    /**
     * Compares each code with the client field's component via compareTo, so equal values held in
     * different Integer objects still match. Each mismatch sets the matching input flag on this
     * object, not on the client's, and the result is true when any option differs.
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        FcUACGrouping toClientC = (FcUACGrouping) toClientField.getIComponent();
        if (mustChangePwdValue.compareTo(toClientC.getMustChangePwdValue()) != 0)
        {
            pwdLastSetUserInput = true;
            returnValue = true;
        }
        if (cantChangePwdValue.compareTo(toClientC.getCantChangePwdValue()) != 0)
        {
            userFlagsUserInput = true;
            returnValue = true;
        }
        if (pwdNeverExpiresValue.compareTo(toClientC.getPwdNeverExpiresValue()) != 0)
        {
            pwdNeverExpiresInput = true;
            returnValue = true;
        }
        if (accountDisabledValue.compareTo(toClientC.getAccountDisabledValue()) != 0)
        {
            accountDisabledInput = true;
            returnValue = true;
        }
        return returnValue;
    }
    
    /**
     * True as soon as any one code is 0; codes 1 and 2 on their own never count as customized.
     */
    @Override
    public boolean isCustomizedField() {
        boolean isCustomized = false;
        if(mustChangePwdValue == 0 || cantChangePwdValue == 0 || pwdNeverExpiresValue == 0 || accountDisabledValue == 0)
        {
            isCustomized = true;
        }
        return isCustomized;
    }
        
    /**
     * Writes all 22 fields under the keys the JSON init reads. A JSONException stops at the
     * failing key, and the object returned holds only the keys written before it.
     */
    @Override
    public JSONObject serializeToJSONObject()
    {
        final JSONObject fcUACGroupingJsonObject = new JSONObject();
        try
        {
            fcUACGroupingJsonObject.put("mustChangePwdValue", mustChangePwdValue);
            fcUACGroupingJsonObject.put("cantChangePwdValue", cantChangePwdValue);
            fcUACGroupingJsonObject.put("pwdNeverExpiresValue", pwdNeverExpiresValue);
            fcUACGroupingJsonObject.put("accountDisabledValue", accountDisabledValue);
            fcUACGroupingJsonObject.put("isM365Selected", isM365Selected);
            fcUACGroupingJsonObject.put("isGappsSelected", isGappsSelected);
            fcUACGroupingJsonObject.put("defaultPwdLastSetUserInput", defaultPwdLastSetUserInput);
            fcUACGroupingJsonObject.put("defaultUserFlagsUserInput", defaultUserFlagsUserInput);
            fcUACGroupingJsonObject.put("defaultPwdNeverExpiresInput", defaultPwdNeverExpiresInput);
            fcUACGroupingJsonObject.put("defaultAccountDiabledInput", defaultAccountDiabledInput);
            fcUACGroupingJsonObject.put("pwdLastSetUserInput", pwdLastSetUserInput);
            fcUACGroupingJsonObject.put("userFlagsUserInput", userFlagsUserInput);
            fcUACGroupingJsonObject.put("pwdNeverExpiresInput", pwdNeverExpiresInput);
            fcUACGroupingJsonObject.put("accountDisabledInput", accountDisabledInput);
            fcUACGroupingJsonObject.put("mustChangePwdDisplayName", mustChangePwdDisplayName);
            fcUACGroupingJsonObject.put("cantChangePwdDisplayName", cantChangePwdDisplayName);
            fcUACGroupingJsonObject.put("pwdNeverExpiresDisplayName", pwdNeverExpiresDisplayName);
            fcUACGroupingJsonObject.put("accountDisabledDisplayName", accountDisabledDisplayName);
            fcUACGroupingJsonObject.put("isMustChangePwdAuthorized", isMustChangePwdAuthorized);
            fcUACGroupingJsonObject.put("isCantChangePwdAuthorized", isCantChangePwdAuthorized);
            fcUACGroupingJsonObject.put("isPwdNeverExpiresAuthorized", isPwdNeverExpiresAuthorized);
            fcUACGroupingJsonObject.put("isAccountDisabledAuthorized", isAccountDisabledAuthorized);
        }
        catch (final JSONException e)
        {
            e.printStackTrace();
        }
        return fcUACGroupingJsonObject;
    }
    
    /**
     * Marks the field as authorized at component level before reading any key, so the mark stays
     * even if a key is missing. The keys match the column names in canEditInBulkMgmtUI, pairing
     * each option with one key; a missing key stops reading and later flags keep their values.
     */
    @Override
    public void setAuthorizationDetails(final FcLayoutField fcLayoutField, final JSONObject authorizationDetails) {
        try {
            fcLayoutField.setIsComponentLevelAuthorized(true);
            isMustChangePwdAuthorized = authorizationDetails.getBoolean("PASSWORD_LAST_SET");
            isCantChangePwdAuthorized = authorizationDetails.getBoolean("PASSWORD_STATUS");
            isPwdNeverExpiresAuthorized = authorizationDetails.getBoolean("PASSWORD_EXPIRY_DATE");
            isAccountDisabledAuthorized = authorizationDetails.getBoolean("DAYS_TO_EXPIRE_PASSWORD");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Matches the LDAP name case-insensitively against attributes 0 to 2 in order. The third
	 * attribute carries both never-expires and account-disabled, so it is allowed when either
	 * option is authorized. Any other name returns false, as does a list with fewer than four
	 * attributes, since the exception is caught.
	 */
	@Override
	public boolean isAuthorizedforCSV(FcLayoutField fcLayoutField, String ldapName) 
	{
		try 
		{
			final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			final FcAttributes pwdLastSetAttr = fcAttributesList.get(0); 
			final FcAttributes userFlagsAttr = fcAttributesList.get(1);
			final FcAttributes pwdExpireAttr = fcAttributesList.get(2);
			final FcAttributes accountDisableAttr = fcAttributesList.get(3);
			if(pwdLastSetAttr.getAttribLdapName().equalsIgnoreCase(ldapName))
			{
				return isMustChangePwdAuthorized;
			} 
			else if(userFlagsAttr.getAttribLdapName().equalsIgnoreCase(ldapName))
			{
				return isCantChangePwdAuthorized;
			}
			else if(pwdExpireAttr.getAttribLdapName().equalsIgnoreCase(ldapName))
			{
				return isPwdNeverExpiresAuthorized || isAccountDisabledAuthorized;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the same four column names that setAuthorizationDetails reads, so each bulk-UI column
	 * is editable exactly when its option's flag is true; any other column name returns false.
	 */
	@Override
	public boolean canEditInBulkMgmtUI(FcLayoutField fcLayoutField, String columnName)
	{
		if("PASSWORD_LAST_SET".equals(columnName))
		{
			if(isMustChangePwdAuthorized)
			{
				return true;
			} 
			return false;
		}
		else if("PASSWORD_STATUS".equals(columnName))
		{
			if(isCantChangePwdAuthorized)
			{
				return true;
			} 
			return false;
		}
		else if("PASSWORD_EXPIRY_DATE".equals(columnName))
		{
			if(isPwdNeverExpiresAuthorized)
			{
				return true;
			} 
			return false;
		}
		else if("DAYS_TO_EXPIRE_PASSWORD".equals(columnName))
		{
			if(isAccountDisabledAuthorized)
			{
				return true;
			} 
			return false;
		}
		return false;
	}
	
	/**
	 * Delegates with no config properties, so every attribute gets a value and none is held back
	 * from the AD update.
	 */
	@Override
    @SuppressWarnings("unchecked")
    public void setAttributesToAD(final FcLayoutField fcLayoutField, final boolean isModification) 
    {
		setAttributesToAD(fcLayoutField, isModification, null);
    }
	
	/**
	 * Converts the codes to attribute values for an AD write. On creation an option not at 2 gets
	 * null. On modification an off option is written explicitly. Example for pwdLastSet: create
	 * with 1 gives null, code 2 gives 0L either way, modify with 1 gives -1L.
	 */
	@Override
    @SuppressWarnings("unchecked")
    public void setAttributesToAD(final FcLayoutField fcLayoutField, final boolean isModification, final Properties configProps) 
    {
        try {
            final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
            final FcAttributes pwdLastSetAttr = fcAttributesList.get(0); 
            final FcAttributes userFlagsAttr = fcAttributesList.get(1);
            final FcAttributes pwdExpireAttr = fcAttributesList.get(2);
            FcAttributes accountDisableAttr = fcAttributesList.get(3);
            
            if(!isModification && mustChangePwdValue != 2)
            {
                pwdLastSetAttr.setAttributeValue(null);
            } 
            else if(mustChangePwdValue == 2)
            {
                pwdLastSetAttr.setAttributeValue(0l);
            }
            else 
            {
                pwdLastSetAttr.setAttributeValue(-1l);
            }
            // Only the pwdLastSet attribute is given the isM365Selected and isGappsSelected codes.
            pwdLastSetAttr.setIsM365Selected(isM365Selected);
            pwdLastSetAttr.setISGappsSelected(isGappsSelected);
            
            if(!isModification && cantChangePwdValue != 2)
            {
                userFlagsAttr.setAttributeValue(null);
            } 
            else if(cantChangePwdValue == 2)
            {
                // User flags are written as strings: 64 for code 2, and 0 when modifying with any
                // other code.
                userFlagsAttr.setAttributeValue("64");
            }
            else 
            {
                userFlagsAttr.setAttributeValue("0");
            }
            
            if(!isModification && pwdNeverExpiresValue != 2)
            {
                pwdExpireAttr.setAttributeValue(null);
            } 
            else 
            {
                // Password expiry is passed as a JSON object with the bit value 65536 (1 << 16)
                // and an isChecked state rather than as a full account-control number, so only
                // that bit and whether it is on are sent.
                final JSONObject pwdNeverExpiresValueObj = new JSONObject();
                if(pwdNeverExpiresValue == 2)
                {
                    pwdNeverExpiresValueObj.put("isChecked", true);
                }
                else 
                {
                    pwdNeverExpiresValueObj.put("isChecked", false);
                }
                pwdNeverExpiresValueObj.put("value", 65536l);
                pwdExpireAttr.setAttributeValue(pwdNeverExpiresValueObj);
            }
            
            // The account-disable object is built for creation and modification alike, so
            // isChecked false with bit value 2 is sent even on creation with code 1.
            final JSONObject accountDisableValueObj = new JSONObject();
            if(accountDisabledValue == 2)
            {
                accountDisableValueObj.put("isChecked", true);
            }
            else 
            {
                accountDisableValueObj.put("isChecked", false);
            }
            accountDisableValueObj.put("value", 2l);
            accountDisableAttr.setAttributeValue(accountDisableValueObj);
            
            // With config properties, an attribute whose LDAP name is among the CSV columns but
            // not among the selected ones goes to dontUpdateAttributeInAD. Both lists must be
            // present; if one is missing the exception is printed after the values above were
            // already set.
            if (configProps != null) {
                String ldapName1 = pwdLastSetAttr.getAttribLdapName();
                String ldapName2 = userFlagsAttr.getAttribLdapName();
                String ldapName3 = pwdExpireAttr.getAttribLdapName();
                String ldapName4 = accountDisableAttr.getAttribLdapName();
                final ArrayList csvLdapNames = (ArrayList) configProps.get("csvLdapNames");
                final ArrayList selectedLdapNames = (ArrayList) configProps.get("selectedLdapNames");
                
                if (csvLdapNames.contains(ldapName1) && !selectedLdapNames.contains(ldapName1)) {
                    dontUpdateAttributeInAD(pwdLastSetAttr);
                }
                if (csvLdapNames.contains(ldapName2) && !selectedLdapNames.contains(ldapName2)) {
                    dontUpdateAttributeInAD(userFlagsAttr);
                }
                if (csvLdapNames.contains(ldapName3) && !selectedLdapNames.contains(ldapName3)) {
                    dontUpdateAttributeInAD(pwdExpireAttr);
                }
                if (csvLdapNames.contains(ldapName4) && !selectedLdapNames.contains(ldapName4)) {
                    dontUpdateAttributeInAD(accountDisableAttr);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Fills display values for the four attributes. Each one prefers the value already on the
	 * matching attribute of userLayoutField, and only when that is null, or userLayoutField is
	 * null, is the value derived from this component's codes.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, FcLayoutField userLayoutField, Properties prop) {
		try 
		{
			final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
			final FcAttributes pwdLastSetAttr = fcAttributesList.get(0); 
			final FcAttributes userFlagsAttr = fcAttributesList.get(1);
			final FcAttributes pwdExpireAttr = fcAttributesList.get(2);
			final FcAttributes accountDisableAttr = fcAttributesList.get(3);
			Object userPwdLastSetAttrValue = null;
			Object userDataUserFlagsAttrValue = null;
			Object userPwdExpireAttrValue = null;
			Object userAccountDisableAttrValue = null;
			if(userLayoutField != null) {
				final ArrayList<FcAttributes> userFcAttributes = userLayoutField.getFcAttributeList();
				final FcAttributes userPwdLastSetAttr = userFcAttributes.get(0);
				final FcAttributes userDataUserFlagsAttr = userFcAttributes.get(1);
				final FcAttributes userPwdExpireAttr = userFcAttributes.get(2);
				final FcAttributes userAccountDisableAttr = userFcAttributes.get(3);
				userPwdLastSetAttrValue = userPwdLastSetAttr.getAttribValue();
				userDataUserFlagsAttrValue = userDataUserFlagsAttr.getAttribValue();
				userPwdExpireAttrValue = userPwdExpireAttr.getAttribValue();
				userAccountDisableAttrValue = userAccountDisableAttr.getAttribValue();
			}
			// isModification defaults to false when the property is absent, and here it affects
			// only pwdLastSet.
			boolean isModification = prop.get("isModification") != null ? (boolean)prop.get("isModification") : false;
			if(userPwdLastSetAttrValue != null)
			{
				pwdLastSetAttr.setAttributeValue(userPwdLastSetAttrValue);   
			}
			else if(!isModification)
			{
				 // Creation shows nothing for code 2 and the string -1 otherwise; modification
				 // shows 0 for code 2 and nothing otherwise. Example: creating with code 1
				 // displays -1, and modifying with code 1 displays null.
				 if(mustChangePwdValue == 2)
				 {
					 pwdLastSetAttr.setAttributeValue(null);
				 }
				 else 
				 {
					 pwdLastSetAttr.setAttributeValue("-1");
				 }
			} 
			else if(isModification)
			{
				if(mustChangePwdValue == 2)
				{
					pwdLastSetAttr.setAttributeValue(0);
				}
				else
				{
					pwdLastSetAttr.setAttributeValue(null);
				}
			}
			// The other three attributes ignore isModification: code 2 shows the flag value as a
			// string (64, 65536 or 2), and any other code shows null.
			if(userDataUserFlagsAttrValue != null)
			{
				userFlagsAttr.setAttributeValue(userDataUserFlagsAttrValue);
			}
			else if(cantChangePwdValue == 2)
			 {
				 userFlagsAttr.setAttributeValue("64");
			 }
			else 
			 {
				 userFlagsAttr.setAttributeValue(null);
			 }
			if(userPwdExpireAttrValue != null)
			{
				pwdExpireAttr.setAttributeValue(userPwdExpireAttrValue);
			}
			else if(pwdNeverExpiresValue == 2)
			 {
				 pwdExpireAttr.setAttributeValue("65536");
			 }
			else 
			 {
				 pwdExpireAttr.setAttributeValue(null);
			 }
			if(userAccountDisableAttrValue != null)
			{
				accountDisableAttr.setAttributeValue(userAccountDisableAttrValue);
			}
			else if(accountDisabledValue == 2)
			 {
				 accountDisableAttr.setAttributeValue("2");
			 }
			else 
			 {
				 accountDisableAttr.setAttributeValue(null);
			 }
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets a display value only where a code or a default flag calls for one, and leaves the
	 * attribute untouched otherwise. pwdLastSet shows 0 only for code 2 with its default flag, and
	 * -1 for code 1. User flags show 64 for 2, or 0 for 1 with the default flag. Unlike the
	 * three-argument form, exceptions here reach the caller.
	 */
	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
		
		final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		final FcAttributes pwdLastSetAttr = fcAttributesList.get(0); 
		final FcAttributes userFlagsAttr = fcAttributesList.get(1);
		final FcAttributes pwdExpireAttr = fcAttributesList.get(2);
		final FcAttributes accountDisableAttr = fcAttributesList.get(3);
		if(mustChangePwdValue == 2 && defaultPwdLastSetUserInput)
		{
			pwdLastSetAttr.setAttributeValue("0");
		}
		else if(mustChangePwdValue == 1)
		{
			pwdLastSetAttr.setAttributeValue("-1");
		}
		if(cantChangePwdValue == 2)
		{
			userFlagsAttr.setAttributeValue("64");
		}
		else if(cantChangePwdValue == 1 && defaultUserFlagsUserInput)
		{
			 userFlagsAttr.setAttributeValue("0");
		}
		// For the last two attributes, code 2 shows the option's bit value, and otherwise 512 is
		// shown when the default flag is set, whatever the code.
		if(pwdNeverExpiresValue == 2)
		{
			pwdExpireAttr.setAttributeValue("65536");
		}
		else if(defaultPwdNeverExpiresInput)
		{
			pwdExpireAttr.setAttributeValue("512");
		}
		
		if(accountDisabledValue == 2)
		{
			accountDisableAttr.setAttributeValue("2");
		}
		else if(defaultAccountDiabledInput)
		{
			accountDisableAttr.setAttributeValue("512");
		}
	}
    
    /**
     * Walks the header and value vectors in parallel by index and updates codes for headers
     * matching the first three attributes' LDAP names case-insensitively. An option changes only
     * while its code is 1 or 2, but a matched header is always added to filledheaders and makes
     * the result true. The third attribute's value is an account-control number that drives both
     * never-expires and account-disabled.
     */
    @Override
    public boolean fillValuesFromCSV(final FcLayoutField fcLayoutField, final Vector headerVector, final Vector valueVector, final ArrayList filledheaders, final Properties prop) throws Exception
    {
    	boolean isFilled = false;
    	final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    	final FcAttributes pwdLastSetAttr = fcAttributesList.get(0); 
        final FcAttributes userFlagsAttr = fcAttributesList.get(1);
        final FcAttributes pwdExpireAttr = fcAttributesList.get(2);
        boolean isPwdLastPresentCSV = false;
        for(int i=0; i < headerVector.size(); i++)
        {
        	final String headerLdapName = headerVector.get(i).toString();
        	final String value = valueVector.get(i).toString();
        	// Blank or whitespace-only cells are skipped, so the option keeps its template value.
        	if(value == null || value.trim().equals(""))
        	{
        		continue;
        	}
        	boolean splitInput = false;
        	// A value containing ';' is read as a pair: the bits to turn on come before the
        	// semicolon and the bits to turn off come after it.
        	final String[] UACSplit = value.toString().split(";", -1);
            if (UACSplit.length > 1) 
            {
                splitInput = true;
            }
        	if(pwdLastSetAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName))
        	{
        		if(mustChangePwdValue == 1 || mustChangePwdValue == 2)
	    		{
        			isPwdLastPresentCSV = true;
        			// Only the exact string 0 means must-change; any other non-blank value, such
        			// as -1, turns it off.
        			if("0".equals(value))
	    			{
        				mustChangePwdValue = 2;
	    			}
        			else 
	    			{
        				mustChangePwdValue = 1;
	    			}
        			pwdLastSetUserInput = true;
	    		}
        		filledheaders.add(headerLdapName);
        		isFilled = true;
        	} 
        	else if(userFlagsAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName))
        	{
        		if(cantChangePwdValue == 1 || cantChangePwdValue == 2)
	    		{
        			// Only the exact string 64 selects can't-change; sums that include 64 do not.
        			// Example: 64 gives 2 and 66 gives 1.
        			if("64".equals(value)) 
	    			{
        				cantChangePwdValue = 2;
	    			}
        			else 
	    			{
        				cantChangePwdValue = 1;
	    			}
        			userFlagsUserInput = true;
	    		}
        		filledheaders.add(headerLdapName);
        		isFilled = true;
        	}
        	else if(pwdExpireAttr.getAttribLdapName().equalsIgnoreCase(headerLdapName))
        	{
        		// Defaults are 512 for a plain value and 0 for each part of a pair. A part that
        		// fails to parse keeps its default and the raw value is printed, so an unreadable
        		// plain value is read as 512 and sets neither option.
        		Long UACValue = 512L;		
                Long UACSetValue = 0L;

                Long UACRemoveValue = 0L;
                try {
                	if(!splitInput)
                	{
                		UACValue = Long.valueOf(value);
                	} else {
                		if(UACSplit[0].length() > 0) {
                			UACSetValue = Long.valueOf(UACSplit[0]);
						}
                        // The split keeps trailing empty strings, so "65536;" yields two elements
                        // and element [1] may be empty; an empty part is skipped.
                        if(UACSplit[1].length() > 0) {
                        	UACRemoveValue = Long.valueOf(UACSplit[1]);
						}
                	}
                } catch(Exception e) {
                	System.out.println("error in reading userAccountControl value--"+value);
                }
        		if(pwdNeverExpiresValue == 1 || pwdNeverExpiresValue == 2)
	    		{
                    if(!splitInput)
                    {
                        // Plain value: if bit 1 << 16 is set, never-expires turns on; if it is
                        // clear, the code is left as it was. Example: 66048 (65536 + 512) gives 2,
                        // and 512 changes nothing.
                        if((UACValue & (1l << 16)) == 65536)
                        {
                            pwdNeverExpiresValue = 2;
                            pwdNeverExpiresInput = true;
                        }
                    }
                    else
                    {
                        // Pair: the set part wins, and the remove part is checked only when the
                        // set part is zero or lacks the bit. Example: 65536;0 gives 2, 0;65536
                        // gives 1 and 65536;65536 gives 2.
                        if(UACSetValue.compareTo(0L) > 0 && (UACSetValue & (1l << 16)) == 65536)
                        {
                            pwdNeverExpiresValue = 2;
                            pwdNeverExpiresInput = true;
                        }                                                      
                        else if(UACRemoveValue.compareTo(0L) > 0 && (UACRemoveValue & (1l << 16)) == 65536)
                        {
                            pwdNeverExpiresValue = 1;
                            pwdNeverExpiresInput = true;
                        }
                    }
	    		}
        		if(accountDisabledValue == 1 || accountDisabledValue == 2)
	    		{
        			// Same rules for bit value 2: plain 514 (512 + 2) gives 2, the pair 0;2 gives
        			// 1, and plain 512 leaves the code unchanged.
        			if(!splitInput)
                    {
                        if((UACValue & 2) == 2)
                        {
                            accountDisabledValue = 2;
                            accountDisabledInput = true;
                        }
                    }
                    else
                    {
                        if(UACSetValue.compareTo(0L) > 0 && (UACSetValue & 2) == 2)
                        {
                            accountDisabledValue = 2;
                            accountDisabledInput = true;
                        }                                                      
                        else if(UACRemoveValue.compareTo(0L) > 0 && (UACRemoveValue & 2) == 2)
                        {
                            accountDisabledValue = 1;
                            accountDisabledInput = true;
                        }
                    }
	    		}
        		filledheaders.add(headerLdapName);
        		isFilled = true;
        	}
        }
        
        // After all columns: if can't-change or never-expires ended up on and the CSV had no
        // pwdLastSet column, must-change is forced to 1 and marked as input, so addRowForBulkMgmt
        // writes -1 for it.
        if((cantChangePwdValue == 2 || pwdNeverExpiresValue == 2) && !isPwdLastPresentCSV)
        {
        	mustChangePwdValue = 1;
        	pwdLastSetUserInput = true;
        }
    	return isFilled;
    }
    
    /**
     * Stores this component in the bulk row for one object index id and type, adding a new row
     * when FcLayoutUtil finds none. Custom fields and attributes with no bulk table are skipped.
     * User-data rows write only options marked as input and keep NON_UAC_VALUE, a mask of bits to
     * clear. Other rows only add options that are on, plus pwdLastSet -1 on creation.
     */
    @Override
    public void addRowForBulkMgmt(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long objectIndexId, final Integer objectIndexType, final Long templateCategoryId) throws DataAccessException
    {
        final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        final FcAttributes pwdLastSetAttr = fcAttributesList.get(0); 
        final FcAttributes userFlagsAttr = fcAttributesList.get(1);
        final FcAttributes pwdExpireAttr = fcAttributesList.get(2);
       
        if (!fcLayoutField.getIsCustomField())
        {
        	String bulkLayoutTableName = pwdLastSetAttr.getBulkLayoutTableName();
        	// Here modification is decided by the template category, not by an isModification
        	// property as in the other methods.
        	final boolean isModification = templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0;
            Row row;
            String uacValue;
            Long uacLongVal, nonUACVal;
        	if (bulkLayoutTableName != null && !bulkLayoutTableName.equals(""))
            {
                row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
                if (row == null)
                {
                    row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    dataObj.addRow(row); 
                }
                // User-data rows write 0 for code 2 and -1 for code 1, and only when
                // pwdLastSetUserInput is set; otherwise the column keeps what it held.
                if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId)
                {
                    if (pwdLastSetUserInput)
                    {
                        if (mustChangePwdValue.equals(2))
                        {
                            row.set(pwdLastSetAttr.getAttribColumnName(), "0");
                        }
                        else if (mustChangePwdValue.equals(1))
                        {
                            row.set(pwdLastSetAttr.getAttribColumnName(), "-1");
                        }
                    }
                }
                else
                {
                    // Other rows write -1 on creation unless the code is 2, and 0 on modification
                    // only for code 2; a stored value is never cleared here.
                    if(!isModification)
                    {
                        if (!mustChangePwdValue.equals(2))
                        {
                            row.set(pwdLastSetAttr.getAttribColumnName(), "-1");
                        }
                    }
                    else if(mustChangePwdValue.equals(2))
                    {
                        row.set(pwdLastSetAttr.getAttribColumnName(), "0");
                    }
                }
                if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId)
                {
                    if (userFlagsUserInput)
                    {
                        if (cantChangePwdValue.equals(2))
                        {
                            // USER_FLAGS is a fixed column name, while pwdLastSet uses the
                            // attribute's own column name.
                            row.set("USER_FLAGS", "64");
                        }
                        else if (cantChangePwdValue.equals(1))
                        {
                            row.set("USER_FLAGS", "0");
                        }
                    }
                }
                else
                {
                    if (cantChangePwdValue.equals(2))
                    {
                        row.set("USER_FLAGS", "64");
                    }
                }
                // ACCOUNT_STATUS is kept as a decimal string. Empty or missing starts from 512,
                // and a missing NON_UAC_VALUE also starts from 512. A non-numeric status makes
                // Long.valueOf throw out of this method.
                uacValue = row.get("ACCOUNT_STATUS") == null ? "" : (String)row.get("ACCOUNT_STATUS");
                if (uacValue == null || uacValue.equals(""))
                {
                    uacValue = "512";
                }
                
                uacLongVal = Long.valueOf(uacValue);
                nonUACVal = (Long) row.get("NON_UAC_VALUE");
                if(nonUACVal == null)
                {
                   nonUACVal = 512L;
                }
                // For user-data rows the two numbers move in opposite directions. Example with
                // status 512 and mask 512: never-expires on gives 66048 and 512; off gives 512 and
                // 66048.
                if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId)
                {
                    if (pwdNeverExpiresInput)
                    {
                        if (pwdNeverExpiresValue == 2)
                        {
                            uacLongVal = uacLongVal | (1l << 16);
                            nonUACVal = nonUACVal & (~(1l << 16));
                        }
                        else
                        {
                            nonUACVal = nonUACVal | (1l << 16);
                            uacLongVal = uacLongVal & (~(1l << 16)); 
                        }
                    }
                }
                else
                {
                    // Other rows only ever add the bit, so code 1 leaves any bit already stored.
                    if (pwdNeverExpiresValue == 2)
                    {
                        uacLongVal = uacLongVal | (1l << 16);
                    }
                }
                // Same scheme for bit value 2 (1 << 1): account-disabled on turns status 66048
                // into 66050 and clears bit 2 from the mask.
                if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId)
                {
                    if (accountDisabledInput)
                    {
                        if (accountDisabledValue == 2)
                        {
                            uacLongVal = uacLongVal | 2;
                            nonUACVal = nonUACVal & (~(1l << 1));
                        }
                        else
                        {
                            nonUACVal = nonUACVal | (2);
                            uacLongVal = uacLongVal & (~(1l << 1)); 
                        }
                    }
                }
                else
                {
                    if(accountDisabledValue == 2)
                    {
                        uacLongVal = uacLongVal | 2;
                    }
                }
                // The status goes back as a string, NON_UAC_VALUE is written only for user-data
                // rows, and updateRow is called whether the row was new or found.
                row.set("ACCOUNT_STATUS", uacLongVal.toString());
                if (objectIndexType.intValue() == FcExecuteActionConstants.userDataId)
                {
                    row.set("NON_UAC_VALUE", nonUACVal);
                }
                dataObj.updateRow(row);
           }
        }
    }
    
    /**
     * Reverses addRowForBulkMgmt by reading the first row of the bulk table and rebuilding the
     * four codes, setting the default flags where a stored value must be reapplied. Returns true
     * when the pwdLastSet, USER_FLAGS or ACCOUNT_STATUS column holds anything; the codes are
     * rebuilt even when all three are null.
     */
    @Override
    public boolean fillFromBulkLayoutTable(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long templateCategoryId, final Properties prop) throws DataAccessException
    {
    	boolean hasValue = false;
    	final ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
    	final FcAttributes pwdLastSetAttr = fcAttributesList.get(0); 
    	final String bulkLayoutTableName = pwdLastSetAttr.getBulkLayoutTableName();
    	final boolean isModification = (prop.get("isModification") != null ) ? (boolean) prop.get("isModification") : false;
    	if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName))
        {
    		final Row row = dataObj.getFirstRow(bulkLayoutTableName);
            if(row != null)
            {
            	if (row.get(pwdLastSetAttr.getAttribColumnName()) != null || 
                        row.get("USER_FLAGS") != null || 
                        row.get("ACCOUNT_STATUS") != null)
                {
                    hasValue = true;
                }
            	// OBJECT_INDEX_TYPE is compared with equals below, so the row must carry it.
            	Integer objectIndexType=(Integer)row.get("OBJECT_INDEX_TYPE");
            	final String pwdLastSetValue =(String)row.get(pwdLastSetAttr.getAttribColumnName());
                // -1 means off. A missing value means off on modification and on for creation. Any
                // other value, such as 0, means on. The default flag is set for result-data rows,
                // or for user-data rows holding exactly 0. Example: creation with null gives 2.
                if("-1".equals(pwdLastSetValue))
                {
                    mustChangePwdValue = 1;
                } else {
                    if(pwdLastSetValue == null && isModification)
                    {
                        mustChangePwdValue = 1;
                    }
                    else
                    {
                        mustChangePwdValue = 2;
                    }
                    
                    if (objectIndexType.equals(FcExecuteActionConstants.resultDataId) || ( "0".equals(pwdLastSetValue) && objectIndexType.equals(FcExecuteActionConstants.userDataId)))
                    {
                        defaultPwdLastSetUserInput  = true;
                    }
                }
                // Only the exact string 64 means on; anything else, null included, means off, and
                // the default flag follows the same result-data or user-data-with-0 rule.
                final String userFlagsValue = (String)row.get("USER_FLAGS");
                if("64".equals(userFlagsValue))
                {
                	cantChangePwdValue = 2;
                } else {
                    cantChangePwdValue = 1;
                    if (objectIndexType.equals(FcExecuteActionConstants.resultDataId) ||(("0").equals(userFlagsValue) && objectIndexType.equals(FcExecuteActionConstants.userDataId)))
                    {
                        defaultUserFlagsUserInput = true;
                    }
                }
                // Both remaining options come from ACCOUNT_STATUS bits; when it is null their
                // codes keep their previous values. NON_UAC_VALUE defaults to 0 here, not the 512
                // used when writing.
                final String uacValue = (String) row.get("ACCOUNT_STATUS"); 
                Long nonUACVal = (Long) row.get("NON_UAC_VALUE");
                if (nonUACVal == null)
                {
                    nonUACVal = 0L;
                }
                if (uacValue != null)
                {
                    if ((Long.valueOf(uacValue) & (1l << 16)) == 65536)
                    {
                        pwdNeverExpiresValue = 2;
                    }
                    else 
                    {
                        pwdNeverExpiresValue = 1;
                        // Because && binds tighter than ||, the flag is set for a user-data row
                        // whose mask holds the bit, or for any result-data row. Example: user-data
                        // status 512 with mask 66048 marks never-expires off as deliberate.
                        if (objectIndexType.equals(FcExecuteActionConstants.userDataId) && ((nonUACVal) & (1l << 16)) == 65536 || objectIndexType.equals(FcExecuteActionConstants.resultDataId))
                        {
                            defaultPwdNeverExpiresInput = true;
                        }
                    }
                    if ((Long.valueOf(uacValue) & 2) == 2)
                    {
                       accountDisabledValue = 2;
                    }
                    else 
                    {
                        accountDisabledValue = 1;
                        // Same grouping for bit value 2: a user-data row with mask 514 sets
                        // defaultAccountDiabledInput.
                        if (objectIndexType.equals(FcExecuteActionConstants.userDataId) && (nonUACVal & 2) == 2 || objectIndexType.equals(FcExecuteActionConstants.resultDataId) )
                        {
                            defaultAccountDiabledInput = true;
                        }
                    }
                }
            }
        }
    	return hasValue;
    }
    
    /**
     * True only when no option is at 2, so codes 1 and 0 both count as empty.
     */
    @Override
    public boolean hasEmptyValue() {
        if(mustChangePwdValue != 2 && cantChangePwdValue != 2 && pwdNeverExpiresValue != 2 && accountDisabledValue != 2)
        {
            return true;
        } 
        return false;
    }
    
    /**
     * Reports booleans only for must-change, can't-change and never-expires, each true for code 2,
     * together with their display names.
     */
    @Override
    public Object getValueForValidation()
    {
        JSONObject valueObj = new JSONObject();
        try
        {
            if(mustChangePwdValue == 2)
            {
                valueObj.put("mustChangePwdOption",true);
            }
            else 
            {
                valueObj.put("mustChangePwdOption",false);
            }
            if(cantChangePwdValue == 2)
            {
                valueObj.put("cantChangePwdOption",true);
            }
            else 
            {
                valueObj.put("cantChangePwdOption",false);
            }
            if(pwdNeverExpiresValue == 2)
            {
                valueObj.put("pwdNeverExpiresOption",true);
            }
            else 
            {
                valueObj.put("pwdNeverExpiresOption",false);
            }
            valueObj.put("mustChangePwdStr", mustChangePwdDisplayName);
            valueObj.put("cantChangePwdStr", cantChangePwdDisplayName);
            valueObj.put("pwdNeverExpiresStr", pwdNeverExpiresDisplayName);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return valueObj;
    }
    
    /**
     * Compares AD's current state with this component. A clone of the field gets the AD state for
     * each option and is put into adDataContainer under the field id only if at least one option
     * is on in AD. With showADValue, an option at 1 here but on in AD becomes 2; an option at 2 is
     * never lowered.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, final FcFormDataContainer adDataContainer, final Properties valuesList, final Properties prop, boolean showADValue)
    {
    	ArrayList pwdLastSetValueList =(ArrayList) valuesList.get("pwdLastSet");
        ArrayList uacValueList = (ArrayList) valuesList.get("userAccountControl");
        FcLayoutField adField = fcLayoutField.clone();
        boolean updateADField = false;
        if(pwdLastSetValueList != null){
            // Only the first string in each list is used, and a missing userAccountControl list is
            // read as 0.
            String adValue = (String) pwdLastSetValueList.get(0);
            String uacValue = "0";
            if(uacValueList != null) {
                uacValue = (String) uacValueList.get(0);
            }
            if(mustChangePwdValue == 1 || mustChangePwdValue == 2){
                boolean isCheckedInAD = false;                        
                // Must-change counts as on in AD only when pwdLastSet is exactly 0 and the
                // never-expires bit is clear. Example: pwdLastSet 0 with 512 is on, and with 66048
                // it is off.
                if("0".equals(adValue) && (Long.valueOf(uacValue) & (1l<<16)) != 65536)
                {
                    isCheckedInAD = true;  
                }
                if(isCheckedInAD){
                    ((FcUACGrouping) adField.getIComponent()).setMustChangePwdValue(2);
                    updateADField = true;
                }else {
                    ((FcUACGrouping) adField.getIComponent()).setMustChangePwdValue(1);
                }
                if(showADValue && mustChangePwdValue == 1 && isCheckedInAD) {
                    mustChangePwdValue = 2;
                }
            }
        }
        if(cantChangePwdValue == 1 || cantChangePwdValue == 2){
            boolean userCannotChangePassword = false;
            // Can't-change is not taken from the value lists but from the boolean property
            // cantChangePwdValue in prop; absent means off.
            if(prop.get("cantChangePwdValue") != null){
                userCannotChangePassword = (boolean) prop.get("cantChangePwdValue");
            }
            if(userCannotChangePassword){
                ((FcUACGrouping) adField.getIComponent()).setCantChangePwdValue(2);
                updateADField = true;
            }else{
                ((FcUACGrouping) adField.getIComponent()).setCantChangePwdValue(1);
            }
            if(showADValue && cantChangePwdValue == 1 && userCannotChangePassword) {
                cantChangePwdValue = 2;
            }
        }
        if(uacValueList != null) {
            String adValue = (String) uacValueList.get(0);
            if(pwdNeverExpiresValue == 1 || pwdNeverExpiresValue == 2){
                boolean isPwdNeverExpiresChecked = false;
                // Both remaining options test the same userAccountControl number: bit 65536 for
                // never-expires and bit value 2 for account-disabled. Example: 514 marks only
                // account-disabled.
                if((Long.valueOf(adValue) & (1l<<16)) == 65536 ){
                    isPwdNeverExpiresChecked = true;
                }
                if(isPwdNeverExpiresChecked){
                    ((FcUACGrouping) adField.getIComponent()).setPwdNeverExpiresValue(2);
                    updateADField = true;
                }else {
                    ((FcUACGrouping) adField.getIComponent()).setPwdNeverExpiresValue(1);
                }
                if(showADValue && pwdNeverExpiresValue == 1 && isPwdNeverExpiresChecked) {
                    pwdNeverExpiresValue = 2;
                }
            }
            if(accountDisabledValue == 1 || accountDisabledValue == 2){
                boolean isAccountDisabledChecked = false;
                if((Long.valueOf(adValue) & 2) == 2 ){
                    isAccountDisabledChecked = true;
                }
                if(isAccountDisabledChecked){
                    ((FcUACGrouping) adField.getIComponent()).setAccountDisabledValue(2);
                    updateADField = true;
                }else {
                    ((FcUACGrouping) adField.getIComponent()).setAccountDisabledValue(1);
                }
                if(showADValue && accountDisabledValue == 1 && isAccountDisabledChecked) {
                    accountDisabledValue = 2;
                }
            }
        }
        // Nothing is stored when every option is off in AD, so callers see no entry for this
        // field.
        if(updateADField){
            adDataContainer.put(adField.getFieldId(), adField);
        } 
    }
    /**
     * Reads only the first fieldValues entry; when its name is accountStatus, in any case, its
     * value is parsed as the account-disabled code. A non-numeric value throws and is printed,
     * leaving the code unchanged.
     */
    public void fillMgmtRuleValue(JSONObject valueObj){
        try{
            JSONArray valueArray;
            if(valueObj.has("fieldValues")){
                valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if(admpInput.getName().equalsIgnoreCase("accountStatus")) {
                    this.setAccountDisabledValue(Integer.parseInt(admpInput.getValue()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the is criterion on a single-valued accountStatus entry can match, and the
     * account-disabled code must equal the parsed value. Multiple-valued input, another name or
     * criterion, no fieldValues key and parse errors all give false. Example: code 2 with value
     * "2" is true.
     */
    public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
        try{
            JSONArray valueArray;
            if(valueObj.has("fieldValues")){
                valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if(admpInput.getIsMultiple()) {
                    return false;
                }
                String dbValue=admpInput.getValue();
                if(admpInput.getName().equalsIgnoreCase("accountStatus") && matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS ) {
                    if(this.getAccountDisabledValue() == Integer.parseInt(dbValue)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Depends on account-disabled alone: code 2 gives the disabled text and every other code gives
     * the enabled text.
     */
    public String getRuleFieldListDisplayValueForRuleCondition(AdventNetResourceBundle rb,boolean canAddHelpTxt)
    {
            if(this.accountDisabledValue == 2)
            {
                return rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled");
            }
            return rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled");
    }
    /**
     * Lists all four options as label : value lines joined by <br>, with the true and false words
     * wrapped in <strong>, so the result is HTML. An option reads true only for code 2.
     */
    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
    	String trueText = "<strong>"+rb.getString("admp.mgmt.fc_layout.component_text.true")+"</strong>";
    	String falseText = "<strong>"+rb.getString("admp.mgmt.fc_layout.component_text.false")+"</strong>";
    	String returnValue = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_user_must_change_pwd_next_logon")+" : ";
    	if(mustChangePwdValue == 2) {
    		returnValue += trueText;
    	} else {
    		returnValue += falseText;
    	}
    	returnValue += "<br>";
    	returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_user_cannt_change_pwd")+" : ";
    	if(cantChangePwdValue == 2) {
    		returnValue += trueText;
    	} else {
    		returnValue += falseText;
    	}
    	
    	returnValue += "<br>";
    	returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_pwd_never_expires")+" : ";
    	if(pwdNeverExpiresValue == 2) {
    		returnValue += trueText;
    	} else {
    		returnValue += falseText;
    	}
    	returnValue += "<br>";
    	returnValue += rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_accnt_disabled")+" : ";
    	if(accountDisabledValue == 2) {
    		returnValue += trueText;
    	} else {
    		returnValue += falseText;
    	}
    	return returnValue;
    }
    
    /**
     * Tests the opposite way from getRuleFieldListDisplayValueForRuleCondition: only code 1 reads
     * as enabled, so code 0 gives enabled there but disabled here.
     */
    @Override
    public String getRuleFieldListDisplayValueWithspecificAttributes(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        if (this.accountDisabledValue == 1) {
            return rb.getString("admp.mgmt.common.text.enabled");
        } 
        return rb.getString("admp.mgmt.common.text.disabled");
    } 
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt) {
        return "";
    }
    
    /**
     * setValuesFromAD uses these setters to load AD state into the cloned field's component, and
     * fillMgmtRuleValue uses the account-disabled one.
     */
    public void setMustChangePwdValue(final Integer mustChangePwdValue) 
    {
        this.mustChangePwdValue = mustChangePwdValue;
    }

    public void setCantChangePwdValue(final Integer cantChangePwdValue) 
    {
        this.cantChangePwdValue = cantChangePwdValue;
    }

    public void setPwdNeverExpiresValue(final Integer pwdNeverExpiresValue) 
    {
        this.pwdNeverExpiresValue = pwdNeverExpiresValue;
    }

    public void setAccountDisabledValue(final Integer accountDisabledValue) 
    {
        this.accountDisabledValue = accountDisabledValue;
    }


    /**
     * applyTemplate and isUserChangedValue read another instance's codes through these getters.
     */
    public Integer getMustChangePwdValue() 
    {
        return mustChangePwdValue;
    }

    public Integer getCantChangePwdValue() 
    {
        return this.cantChangePwdValue;
    }

    public Integer getPwdNeverExpiresValue() 
    {
        return this.pwdNeverExpiresValue;
    }

    public Integer getAccountDisabledValue() 
    {
        return this.accountDisabledValue;
    }
    
    public String getMustChangePwdDisplayName() 
    {
        return this.mustChangePwdDisplayName;
    }

    public String getCantChangePwdDisplayName() 
    {
        return this.cantChangePwdDisplayName;
    }

    public String getPwdNeverExpiresDisplayName() 
    {
        return this.pwdNeverExpiresDisplayName;
    }

    public String getAccountDisabledDisplayName() 
    {
        return this.accountDisabledDisplayName;
    }
    
    public boolean getIsMustChangePwdAuthorized(){
        return isMustChangePwdAuthorized;
    }

    public boolean getIsCantChangePwdAuthorized(){
        return isCantChangePwdAuthorized;
    }

    public boolean getIsPwdNeverExpiresAuthorized(){
        return isPwdNeverExpiresAuthorized;
    }

    public boolean getIsAccountDisabledAuthorized(){
        return isAccountDisabledAuthorized;
    }

    /**
     * Each getIsDefault getter is true when the option was reloaded as a default from the bulk
     * table or set as input, and applyTemplate uses it to copy a value that equals the usual code.
     */
    public boolean getIsDefaultUserFlagsUserInput(){
        return defaultUserFlagsUserInput || userFlagsUserInput;
    }

    public boolean getIsDefaultPwdLastSetUserInput(){
        return defaultPwdLastSetUserInput || pwdLastSetUserInput;
    }

    public boolean getIsDefaultPwdNeverExpiresInput(){
        return defaultPwdNeverExpiresInput || pwdNeverExpiresInput;
    }

    public boolean getIsDefaultAccountDisabledInput(){
        return defaultAccountDiabledInput || accountDisabledInput;
    }
    
    /**
     * Maps a CSV account-status word, ignoring case, to an accountStatus rule entry: Enabled, true
     * or 1 become 1, and Disabled, false or 0 become 2. Anything else throws the localized
     * not-valid message naming the value, userAccountStatus and the line number. isMultiple is
     * stored as the string false.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
        JSONObject fieldValuesObj = new JSONObject();
        // supportedProps must hold lineNo as an Integer and rb, because both are read before the
        // value is checked.
        int lineNo = (int) supportedProps.get("lineNo");
        AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
        String value = inputValue;
        if (value.equalsIgnoreCase("Enabled") || value.equalsIgnoreCase("Disabled") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("0")) {
            if (value.equalsIgnoreCase("Enabled") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) {
                fieldValuesObj.put("value", "1");
            } else {
                fieldValuesObj.put("value", "2");
            }
            fieldValuesObj.put("name", "accountStatus");
            fieldValuesObj.put("isMultiple", "false");
            fieldValuesObj.put("multipleInput", new JSONArray());
        } else {
            throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.value_is_not_valid"), value, "userAccountStatus", lineNo));
        }
        return fieldValuesObj;
    }
    
    /**
     * Reverses the mapping for the first entry only: value 1 exports as Enabled and any other
     * value, 0 included, exports as Disabled.
     */
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        String val = fieldValueJson.getString("value").equalsIgnoreCase("1")?"Enabled":"Disabled";
        fieldProp.put("value", val);
        return fieldProp;
    }
}
