/*
 * Holds the state of a profile-path form field: a path string, profile-creation flags packed into
 * one numeric profile info value, an inherit-permissions flag and a list of folder permissions.
 * State comes in from the layout table and the FcPermissionVals rows, from JSON, from CSV or
 * bulk-table rows, from directory values or from a template. It goes out as JSON, as new or
 * updated rows in a DataObject, or as the value of the field's first attribute.
 * setProfileDirectoryInfo packs the two profile flags into profileinfo before addRow and updateRow
 * write it, and getProfileDirectoryInfo unpacks them after a load. Only permission rows with
 * IS_SHARE_PERMISSION false are read or replaced here.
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
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcProfilePathWithPerm extends Component
{
    /**
     * Starts as an empty string rather than null, because hasEmptyValue and
     * getRuleFieldListDisplayValue call methods on it without a null check; setValue ignores null
     * for the same reason.
     */
    private String value = "";
    private boolean createProfile = false;
    /**
     * setProfileDirectoryInfo recognises only "V2", "V5" and "V6", ignoring case; any other string
     * adds nothing to profileinfo.
     */
    private String createVistaProfile = "";
    private boolean inheritPermissions = true;
    /**
     * Bit set read and written by the two profile-directory methods: 1 for createProfile, 2 for
     * V2, 16 for V5 and 32 for V6.
     */
    private Long profileinfo = 0L;
    private ArrayList<FcPermission> folderPermissions = new ArrayList<FcPermission>();  
    
    /**
     * Passes an empty JSON object so the two-argument init takes the database-loading branch.
     */
    public void init(FcLayoutField fcLayoutField)
    {
        init(fcLayoutField,new JSONObject());
    }
    
    /**
     * An empty JSON object means load the stored rows for this layout field id; any other object
     * is parsed by init(JSONObject) instead.
     */
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject)
    {
        super.init(fcLayoutField);
        if (fcComponentJsonObject.length() == 0)
        {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL);
            try
            {
                // The layout row is read through the uncached persistence, while the permission
                // rows below come from the cached one.
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                if (!dataObject.isEmpty())
                {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    value = (r.get("VALUE") != null) ? (String)r.get("VALUE") : "";  
                    profileinfo = (r.get("PROFILE_INFO") != null) ? (Long)r.get("PROFILE_INFO") : 0L;  
                    // Must follow the profileinfo assignment so the flags are decoded from the
                    // stored value and not from the default 0.
                    getProfileDirectoryInfo();
                    inheritPermissions = (Boolean) r.get("INHERIT_PERMISSIONS");
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
            
            cri = new Criteria(Column.getColumn("FcPermissionVals", "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), QueryConstants.EQUAL); 
            cri = cri.and(new Criteria(Column.getColumn("FcPermissionVals", "IS_SHARE_PERMISSION"), false, QueryConstants.EQUAL));
            
            try 
            {
                DataObject dataObject = CommonUtil.getCachedPersistence().get("FcPermissionVals", cri);
                if (!dataObject.isEmpty())
                {
                    // Each stored row becomes one FcPermission appended to the list, in the order
                    // the DataObject returns them.
                    Iterator it = dataObject.getRows("FcPermissionVals");
                    while(it.hasNext())
                    {
                        Row r = (Row) it.next();
                        FcPermission permissionObj = new FcPermission();
                        permissionObj.setValuesFromDataRow(r);
                        folderPermissions.add(permissionObj);
                    }
                }
            }
            catch (Exception ex) 
            {
                ex.printStackTrace();
            }         
        }
        else
        {
            init(fcComponentJsonObject);
        }
    }
    
    /**
     * Every key is required, so a missing key throws JSONException and stops parsing there,
     * leaving earlier fields set and later ones at their previous values. profileinfo is not read;
     * it is recomputed from the two flags when rows are written.
     */
    public void init(JSONObject fcComponentJsonObject)
    {
        try
        {
            this.value = fcComponentJsonObject.getString("value") ;
            this.createProfile = fcComponentJsonObject.getBoolean("createProfile") ;
            this.createVistaProfile = fcComponentJsonObject.getString("createVistaProfile") ;
            this.inheritPermissions = fcComponentJsonObject.getBoolean("inheritPermissions") ;
            
            JSONArray folderPermsJSONArray = fcComponentJsonObject.getJSONArray("folderPermissions");           
            // Permissions are appended to the current list, not replacing it.
            for (int index = 0; index < folderPermsJSONArray.length(); index++)
            {
                JSONObject permissionObject = folderPermsJSONArray.getJSONObject(index);
                FcPermission permission = new FcPermission(permissionObject);
                folderPermissions.add(permission);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the same keys init(JSONObject) reads, so the output can be parsed back; profileinfo
     * is left out because it is derived.
     */
    public JSONObject serializeToJSONObject()
    {
        JSONObject fcProfilePathJsonObject = new JSONObject();
        
            try 
            {
                fcProfilePathJsonObject.put("value", this.value);
                fcProfilePathJsonObject.put("createProfile", this.createProfile);
                fcProfilePathJsonObject.put("createVistaProfile", this.createVistaProfile);
                fcProfilePathJsonObject.put("inheritPermissions",this.inheritPermissions);
                JSONArray folderPermsJSONArray = new JSONArray();
                for (int index = 0; index < this.folderPermissions.size(); index++)
                {
                    FcPermission permissionObj = folderPermissions.get(index);
                    folderPermsJSONArray.put(permissionObj.serializeToJSONObject());
                }
                fcProfilePathJsonObject.put("folderPermissions", folderPermsJSONArray);
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
            
        return fcProfilePathJsonObject;
    }
    
    /**
     * A component id of 0 selects the normal branch that writes this field's own rows.
     */
    public void addRow(Row fcFieldRow,DataObject dataObj) throws DataAccessException
    {
        addRow(fcFieldRow, dataObj,Long.valueOf(0));
    }

    /**
     * With id 0 this writes one layout row plus one row per folder permission. Any other id looks
     * up the target component's forward location, and only for FcSingleLine is the path value
     * copied into FcSingleLineVals; other targets get no rows.
     */
    public void addRow(Row fcFieldRow,DataObject dataObj,Long crossCopyTemplateComponentId) throws DataAccessException
    {
    	if(crossCopyTemplateComponentId==0)
    	{
    		Row r = new Row(layoutDatatableName);
    		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
    		r.set("VALUE",value) ;
    		r.set("CREATE_PROFILE",createProfile) ;
    		// Runs before PROFILE_INFO is set so the row reflects the current flags; for example
    		// createProfile true with "V5" stores 1 + 16 = 17.
    		setProfileDirectoryInfo();
    		r.set("PROFILE_INFO",profileinfo) ;
    		r.set("INHERIT_PERMISSIONS", inheritPermissions);
    		dataObj.addRow(r);
    		
    		// Each permission row is built from the field row so that it carries the same layout
    		// field id.
    		for(int index = 0; index < folderPermissions.size(); index++)
    		{
    			FcPermission permissionObj = folderPermissions.get(index);
    			dataObj.addRow(permissionObj.getDataRow(fcFieldRow));
    		}
    	}
    	else
    	{
    		String dpClassName = FcDefaultLayout.getInstance().getComponentForwardLocation(crossCopyTemplateComponentId);
    		if(dpClassName.equalsIgnoreCase("FcSingleLine"))
    		{
    			FcSingleLine.addRowForCrossCopyTemplate(fcFieldRow, dataObj, "FcSingleLineVals",value);
    		}	
    	}
    }
    
    /**
     * Writes a layout row with the given value and default flags: no profile creation, profile
     * info 0 and inherited permissions.
     */
    public static void addRowForCrossCopyTemplate(Row fcFieldRow,DataObject dataObj,String argLayoutTableName,String argValue) throws DataAccessException
    {
		Row r = new Row(argLayoutTableName);
		r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
		r.set("VALUE",argValue) ;
		r.set("CREATE_PROFILE",false) ;
		r.set("PROFILE_INFO",0L) ;
		r.set("INHERIT_PERMISSIONS", true);
		dataObj.addRow(r);
    	
    }
    
 
    /**
     * Rebuilds profileinfo from scratch on every call, overwriting any loaded value. For example
     * createProfile true with "v6" gives 1 + 32 = 33, while createProfile false with an
     * unrecognised string gives 0.
     */
    public void setProfileDirectoryInfo() 
	{		
		//V5 - 16, V6 - 32
		Long ret = 0L;
		if(createProfile)
		{
			ret = 1L;	
		}		
		if(createVistaProfile != null)
		{
			if(createVistaProfile.equalsIgnoreCase("V2"))
			{
				ret = ret + 2L;	
			}
			else if(createVistaProfile.equalsIgnoreCase("V5"))
			{
				ret =  ret + 16L;
			}
			else if(createVistaProfile.equalsIgnoreCase("V6"))
			{
				ret =  ret + 32L;
			}
		}	
		profileinfo = ret;
	}
    

    /**
     * Only sets flags and never clears them, so it relies on their defaults. When several Vista
     * bits are set, the later check wins; for example 18 sets "V2" for bit 2, then replaces it
     * with "V5" for bit 16, and leaves createProfile unchanged because bit 1 is clear.
     */
    public void getProfileDirectoryInfo() 
	{		
		if((profileinfo & 1) == 1)
		{
			createProfile = true;	
		}	
		if((profileinfo & 2) == 2)
		{
			createVistaProfile = "V2";	
		}
		if((profileinfo & 16) == 16)
		{
			createVistaProfile = "V5";	
		}
		if((profileinfo & 32) == 32)
		{
			createVistaProfile = "V6";	
		}		
	}
    

    
    /**
     * Returns false and records a FIELD_UNAVAILABILITY entry keyed by field id when the field row
     * is missing from dataObj. It returns false with no error entry when the layout row is
     * missing. Otherwise it updates the layout row, replaces the folder permission rows and
     * returns true. On an exception it returns false, and changes already made to dataObj stay.
     */
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj,Hashtable<Long, JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException
    {
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"),fcLayoutField.getFieldId(),QueryConstants.EQUAL);
        try 
        {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            if(fieldsRow == null)
            {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
    		// The layout row is found by the LAYOUT_FIELD_ID taken from the field row in dataObj,
    		// not from fcLayoutField.
    		cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"),(Long)fieldsRow.get("LAYOUT_FIELD_ID"),QueryConstants.EQUAL);
    	    Row r = dataObj.getRow(layoutDatatableName, cri);
    	    if (r== null)
    	    {
    	        return false;
    	    }
    	    r.set("VALUE",value) ;
    	    r.set("CREATE_PROFILE",createProfile) ;
    		// Recomputes profileinfo from the current flags before it is stored, as in addRow.
    		setProfileDirectoryInfo();
    		r.set("PROFILE_INFO",profileinfo) ;
    	    r.set("INHERIT_PERMISSIONS", inheritPermissions);
    	    dataObj.updateRow(r);
    	    
            Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
            cri = new Criteria(Column.getColumn("FcPermissionVals", "LAYOUT_FIELD_ID"),fieldId,QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("FcPermissionVals", "IS_SHARE_PERMISSION"), false, QueryConstants.EQUAL));
            
            // Existing permission rows are merged into dataObj first, so the delete loop below can
            // find and remove them. Without the merge, the new rows would be added next to the
            // stored ones and duplicate them. This criteria filters on IS_SHARE_PERMISSION, so
            // only folder permission rows are replaced and share permission rows are kept.
            dataObj.merge(CommonUtil.getCachedPersistence().get("FcPermissionVals", cri));
            // The same criteria also matches permission rows that were already in dataObj, so
            // those are deleted as well.
            Iterator it = dataObj.getRows("FcPermissionVals", cri);
            while(it.hasNext())
            {
                Row r1 = (Row) it.next();
                dataObj.deleteRow(r1);
            }
            
            // New permission rows are built from fieldsRow, so they use the layout field id found
            // above.
            for(int index = 0; index < folderPermissions.size(); index++)
            {
                FcPermission permissionObj = folderPermissions.get(index);
                dataObj.addRow(permissionObj.getDataRow(fieldsRow));
            }
            return true;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return false;
    }
    

	/**
	 * Compares only the path value, case-sensitively; flag or permission differences do not count
	 * as a user change. The cast requires the other field's component to be of this class.
	 */
	public boolean isUserChangedValue(FcLayoutField toClientField)
	{
		boolean returnValue = false;
		FcProfilePathWithPerm toClientC = (FcProfilePathWithPerm)toClientField.getIComponent();
		String toClientValue = toClientC.getValue();
		String fromClientValue = getValue();
		if(fromClientValue.equals(toClientValue) == false)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Acts only when the user field's component id is 45. It then copies the user's path, inherit
	 * flag and permission list onto this template component.
	 */
	public void applyTemplate(FcLayoutField userDataField)
	{
		Long componentId = userDataField.getComponentId();
		if(componentId == 45)
		{
			FcProfilePathWithPerm userC = (FcProfilePathWithPerm)userDataField.getIComponent();
			String userValue = userC.getValue();
			logg.log(Level.INFO, " APply Template User field update over the template value " + userValue);
			setValue(userValue);
			// Decodes the profileinfo this component already holds, so the user's createProfile
			// and createVistaProfile are not copied.
			getProfileDirectoryInfo();
			setInheritPermissions(userC.getInheritPermissions());
			// The user's list is assigned, not copied, so both components then share the same list
			// object.
			setFolderPermission(userC.getFolderPermission());
		}
	}
	
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification)
	{
		setAttributesToAD(fcLayoutField, isModification, null);
	}
	
	/**
	 * Writes the path into the field's first attribute, using null instead of a blank value when
	 * an object is being created. With configProps, an attribute named in csvLdapNames but not in
	 * selectedLdapNames is marked not to update. When it is selected but blank, it is also marked
	 * not to update unless clearIfEmpty is true, taken from the field or overridden by the config.
	 */
	public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps)
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		if(isModification == false && hasEmptyValue() == true)
		{
			fcAttribute.setAttributeValue(null);
		}
		else
		{
			fcAttribute.setAttributeValue(getValue());
		}
		
		if(configProps != null)
		{
			String ldapName = fcAttribute.getAttribLdapName();
			// When configProps is given it must hold both lists, and overrideTemplateConfig must
			// be present whenever a selected attribute is reached.
			ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
			ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
			if(csvLdapNames.contains(ldapName))
			{
				if(selectedLdapNames.contains(ldapName) == false)
				{
					dontUpdateAttributeInAD(fcAttribute);
				}
				else
				{
					boolean clearIfEmpty = fcLayoutField.getIsClearInADIfEmpty();
					boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
					if(overrideTemplateConfig)
					{
						clearIfEmpty = (Boolean)configProps.get("clearIfEmpty");
					}
					if(hasEmptyValue() && clearIfEmpty == false)
					{
						dontUpdateAttributeInAD(fcAttribute);
					}
				}
			}
		}
	}
	
	/**
	 * A blank value is shown as null unless the attribute is named in csvLdapNames and the field
	 * is neither hidden nor read-only; in that case the blank text itself is kept.
	 */
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop)
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);

		boolean showInUI = false;
		if(prop.get("csvLdapNames") != null)
		{
			ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
			if(csvLdapNames.contains(fcAttribute.getAttribLdapName()))
	        {
	        	if(fcLayoutField.getIsHidden() == false && fcLayoutField.getIsReadOnly() == false)
	        	{
	        		showInUI = true;
	        	}
			}
		}
		
		if(hasEmptyValue() && showInUI == false)
		{
			fcAttribute.setAttributeValue(null);
		}
		else
		{
			fcAttribute.setAttributeValue(value);
		}
	}
	
	
	/**
	 * Headers are matched to the attribute's LDAP name ignoring case. If several headers match,
	 * the last one's value wins and each match is added to filledheaders.
	 */
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception
	{
		boolean isFilled = false;
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		for(int i=0; i<headerVector.size(); i++)
		{
			String headerLdapName = headerVector.get(i).toString();
			if(ldapName.equalsIgnoreCase(headerLdapName))
			{
				value = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
	}

	/**
	 * Custom fields are stored through addCustomAttribRow only when the value is non-empty.
	 * Standard fields write the value, even an empty one, into their column of the bulk-table row
	 * for this object index.
	 */
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj , Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		if(fcLayoutField.getIsCustomField())
		{
			if(value != null && value.equals("") == false)
			{
				FcLayoutUtil.addCustomAttribRow(dataObj, templateCategoryId, fcAttr.getAttribLdapName(), value, objectIndexId, objectIndexType);
			}
		}
		else
		{
			if(value != null)
			{
				String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
				if(bulkLayoutTableName != null && bulkLayoutTableName.equals("") == false)
				{
					Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
					if(row == null)
					{
						// A row for the object index is created when none exists, so several
						// attributes of one object share a single bulk row.
						row = new Row(bulkLayoutTableName);
						row.set("OBJECT_INDEX_ID", objectIndexId);
						row.set("OBJECT_INDEX_TYPE", objectIndexType);
						dataObj.addRow(row);
					}
					row.set(fcAttr.getAttribColumnName(), value);
					dataObj.updateRow(row);
				}
			}
		}
	}
	
	/**
	 * Reads the first row of the field's bulk table and loads the column into value, using an
	 * empty string for null. hasValue is true when the column is non-null, or when the attribute
	 * is named in csvLdapNames, so an empty CSV cell still counts as supplied.
	 */
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException
	{
		boolean hasValue = false;
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
		if(bulkLayoutTableName != null && bulkLayoutTableName.equals("") == false)
		{
			if(dataObj.isEmpty() == false && dataObj.containsTable(bulkLayoutTableName))
			{
				Row row = dataObj.getFirstRow(bulkLayoutTableName);
				if(row != null)
				{
					if(row.get(fcAttr.getAttribColumnName()) != null)
					{
						hasValue = true;
					}
					else
					{
						if(prop.get("csvLdapNames") != null)
						{
							ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
							if(csvLdapNames.contains(fcAttr.getAttribLdapName()))
							{
								hasValue = true;
							}
						}
					}
					value = (row.get(fcAttr.getAttribColumnName())== null)?"":(String)row.get(fcAttr.getAttribColumnName());
				}
			}
		}
		return hasValue;
	}
	
	/**
	 * Whitespace-only paths count as empty, so "   " returns true.
	 */
	public boolean hasEmptyValue()
	{
		if(value.trim().equals(""))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * When directory values exist for the attribute, the first one is placed on a clone of the
	 * field and stored in adDataContainer under the field id. If showADValue is true and the
	 * template path is empty, it also becomes this component's value.
	 */
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue)
	{
		ArrayList <FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		ArrayList valueList = null;
		String adValue = null;
		valueList = (ArrayList)valuesList.get(ldapName);
		
		String templateValue = getValue();
		
		if(valueList != null)
		{
			adValue = (String)valueList.get(0);
			FcLayoutField adField = fcLayoutField.clone();
			((FcProfilePathWithPerm)adField.getIComponent()).setValue(adValue);
			
			adDataContainer.put(adField.getFieldId(), adField);
			if(showADValue)
			{
				if(templateValue == null || templateValue.equals(""))
				{
					setValue(adValue);
				}
			}
		}
	}
	
	/**
	 * Uses only the first entry of fieldValues, and only when that input is not marked multiple;
	 * any failure is printed and the value is left unchanged.
	 */
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try
		{
			if(valueObj.has("fieldValues"))
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(admpInput.getIsMultiple() == false)
				{
					value = admpInput.getValue();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a one-element list holding the current path value.
	 */
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try
		{
			AdmpInput admpInput = new AdmpInput();
			admpInput.setValue(value);
			admpInputList.add(admpInput);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return admpInputList;
	}
	
	/**
	 * This component never satisfies a rule condition, whatever the input.
	 */
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId)
	{
		return false;
	}
	
	public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId, Hashtable requestdetails,String PropertyName, AdventNetResourceBundle rb)
	{
		return false;
	}
	
	/**
	 * Only an exactly empty value gives the default text; a blank value such as " " is
	 * HTML-encoded and returned instead.
	 */
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		if(value.equals(""))
		{
			return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
		}
		else
		{
			return ADMPEncoder.encodeHTML(value);
		}
	}
	
	/**
	 * The help text is appended, after three spaces, only when canAddHelpTxt is true.
	 */
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt)
	{
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		if(canAddHelpTxt)
		{
			returnValue = returnValue + "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		return returnValue;
	}
	
	/**
	 * Prefers the "sAMAccountName" key and falls back to "samAccountName". It inserts the first
	 * account name into the path of the matching field in copyDataContainer, leaving this
	 * component unchanged.
	 */
	public void setCopyObjectValues(FcLayoutField fcLayoutField, FcFormDataContainer copyDataContainer, Properties valuesList, Properties prop)
	{
		ArrayList valueList = null;
		if(valuesList.containsKey("sAMAccountName"))
		{
			valueList = (ArrayList)valuesList.get("sAMAccountName");
		}
		else
		{
			valueList = (ArrayList)valuesList.get("samAccountName");
		}
		if(valueList != null)
		{
			String samAccountName = (String)valueList.get(0);
			FcLayoutField layoutField = copyDataContainer.get(fcLayoutField.getFieldId());
			if(layoutField != null)
			{
				String directoryPath = ((FcProfilePathWithPerm)layoutField.getIComponent()).getValue();
				((FcProfilePathWithPerm)layoutField.getIComponent()).setValue(FcLayoutUtil.addUserNameInDirectoryPath(samAccountName, directoryPath));
			}
		}
	}
	
    /**
     * A null argument is ignored and the previous value is kept.
     */
    public void setValue(String userValue)
    {
        if(userValue != null)
        {
            value = userValue;
        }
    }
    public String getValue()
    {
        return value;
    }
    
    public void setCreateProfile(boolean userValue)
    {
    	createProfile = userValue;
    }
    public boolean getCreateProfile()
    {
        return createProfile;
    }
    
    public void setCreateVistaProfile(String userValue)
    {
    	createVistaProfile = userValue;
    }
    public String getCreateVistaProfile()
    {
        return createVistaProfile;
    }
    
    /**
     * Does not update createProfile or createVistaProfile; getProfileDirectoryInfo decodes them,
     * and the next row write overwrites this value from the flags.
     */
    public void setProfileInfo(Long userValue)
    {
    	profileinfo = userValue;
    }
    public Long getProfileInfo()
    {
        return profileinfo;
    }
    
    public void setInheritPermissions(boolean userValue)
    {
    	inheritPermissions = userValue;
    }
    public boolean getInheritPermissions()
    {
        return inheritPermissions;
    }
    
    /**
     * A null list is ignored. Any other list is stored by reference, so later changes made by the
     * caller show up here.
     */
    public void setFolderPermission(ArrayList<FcPermission> userValue)
    {
        if(userValue != null)
        {
        	folderPermissions = userValue;
        }
    }
    public ArrayList<FcPermission> getFolderPermission()
    {
        return folderPermissions;
    }
    
}
