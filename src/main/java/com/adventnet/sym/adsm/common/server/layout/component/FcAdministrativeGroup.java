/*
 * Backs a single-choice form field for picking an Exchange administrative group, using the
 * inherited fcOptionList as its only working state. Options come from ExchangeUtil as a pair of
 * parallel lists (labels at index 0, distinguished names at index 1), either when the component is
 * first built or when values are read back from AD. The selection can also be filled from a CSV
 * upload or a bulk layout table. Most read and write paths act on the first selected option only,
 * whether they persist it to the layout data table, push it into the field's first AD attribute or
 * show it in rule lists.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONObject;

public class FcAdministrativeGroup extends FcMultipleSelection {
    @Override
	public void init(FcLayoutField fcLayoutField) {
            // Delegates with an empty JSON object, so the two-argument path runs with no
            // serialized state.
            init(fcLayoutField, new JSONObject());
    }
    
    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField, fcComponentJsonObject);
    }
	@Override
	public void init(final DataObject dataObj, final FcLayoutField fcLayoutField, final JSONObject fcComponentJsonObject) {
		// A non-empty JSON object holds the component's serialized state, so the parent is given a
		// null data object and builds from the JSON alone.
		if(fcComponentJsonObject.length() > 0) {
            super.init(null, fcLayoutField, fcComponentJsonObject);
        }
		else if(dataObj != null) {
			// Saved selections for this field; only the first one is used below, as the DN to
			// preselect.
			ArrayList selectedOptionsList = getSelectedFcOptionList(dataObj, fcLayoutField);
			ArrayList associativeAdminGroupsForDomain = null;
			if (fcLayoutField.getDomainName()!= null && !fcLayoutField.getDomainName().equals(""))
			{
				// With no domain name the group list stays null and no options are built from
				// Exchange at all.
				associativeAdminGroupsForDomain = ExchangeUtil.getExchangeAdminGroups(fcLayoutField.getDomainName(),true);
			}
			String selectedAdminGroupDN="";
			if(selectedOptionsList.size() > 0) {
				FcOption selectedOption = (FcOption) selectedOptionsList.get(0);
				selectedAdminGroupDN = selectedOption.getValue();
			}
			// Requiring more than one element ensures both the label list and the value list exist
			// before get(0) and get(1) are read.
			if(associativeAdminGroupsForDomain!=null && associativeAdminGroupsForDomain.size()>1)
			{
				ArrayList adminGroupsLabelList = (ArrayList)associativeAdminGroupsForDomain.get(0);
				ArrayList adminGroupsValueList = (ArrayList)associativeAdminGroupsForDomain.get(1);
				setFcOptionList(selectedAdminGroupDN, adminGroupsValueList, adminGroupsLabelList);
				if(fcOptionList.size() > 0) {
					// The placeholder option is selected only when no admin group is selected.
					boolean chooseDefaultGroup = true;
					for(int i=0; i<fcOptionList.size(); i++) {
						if(fcOptionList.get(i).getIsSelected()) {
							chooseDefaultGroup = false;
							break;
						}
					}
					// The placeholder has an empty value, so hasEmptyValue still reports no choice
					// when it is the selected option. For example, with options A selected and B
					// unselected it is added unselected; with neither selected it is added as the
					// selected first entry.
					fcOptionList.add(0, new FcOption("", fcLayoutField.getAdventNetResourceBundle().getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_admin_group"), chooseDefaultGroup));
				}
			}
		} else {
			try{
				Thread.dumpStack();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}


    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only a component id of 14 copies the user's option list over the template's; any other
        // id leaves the template's options as they are.
        if(componentId.intValue()==14){   
            FcAdministrativeGroup userC= (FcAdministrativeGroup)userDataField.getIComponent();
            ArrayList<FcOption>  userValue= userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for AdministrativeGroup Selection ");
            setFcOptionList(userValue);                
        }               
    }

	@Override
    public void addRow(final Row fcFieldRow, final DataObject dataObj) throws DataAccessException {
        // The break after the first selected option means at most one value row is written per
        // field, even if several options are marked selected.
        for (int i = 0; i < fcOptionList.size(); i++) {
            final FcOption option = fcOptionList.get(i);
            if(!option.getIsSelected()) {
            	continue;
            }
            
            Row r = new Row(layoutDatatableName);
            r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
            r.set("VALUE", option.getValue());
            r.set("LABEL", option.getLabel());
            r.set("IS_SELECTED", option.getIsSelected());
            dataObj.addRow(r);
            
            break;
        }
    }
	
	@Override
	public boolean updateRow(final FcLayoutField fcLayoutField, final DataObject dataObj, final Hashtable<Long,JSONObject> errorHandler, final AdventNetResourceBundle rb) throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields","FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if(fieldsRow != null) {
				final Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
				
				// Existing value rows for this layout field are deleted first, so the stored
				// selection is replaced rather than appended to.
				cri = new Criteria(Column.getColumn(layoutDatatableName,"LAYOUT_FIELD_ID"), fieldId, 0);
				Iterator it = dataObj.getRows(layoutDatatableName, cri);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					dataObj.deleteRow(r);
				}
				
				for (int i = 0; i < fcOptionList.size(); i++) {
		            final FcOption option = fcOptionList.get(i);
		            if(!option.getIsSelected()) {
		            	continue;
		            }
		            
		            Row r = new Row(layoutDatatableName);
		            r.set("LAYOUT_FIELD_ID", fieldId);
		            r.set("VALUE", option.getValue());
		            r.set("LABEL", option.getLabel());
		            r.set("IS_SELECTED", option.getIsSelected());
		            dataObj.addRow(r);
		            
		            break;
		        }
			} else {
				// When the field row is missing, nothing is written and an error entry keyed by
				// the field id is recorded instead.
				JSONObject json = new JSONObject();
				json.put("SEVERITY", "FIELD_UNAVAILABILITY");
				json.put("MESSAGE", "FIELD_UNAVAILABILITY");
				errorHandler.put(fcLayoutField.getFieldId(), json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The result is false whether the rows were replaced, the field was missing or an
        // exception was caught.
        return false;
	}
    /**
     * Keeps the first option seen for each value (exact, case-sensitive match). If a later
     * duplicate was selected, its selection moves to the kept option through a case-insensitive
     * match. Example: [X unselected, Y unselected, X selected] becomes [X selected, Y unselected].
     */
    private void removeDuplicateOptions(){
            ArrayList<FcOption> resultOptionList = new ArrayList<FcOption>();
            ArrayList<String> duplicatedValList = new ArrayList<String>();
            String selectedOptVal = null;
            for (int i = 0; i < fcOptionList.size(); i++) {
                final FcOption option = fcOptionList.get(i);
                final String value = option.getValue();
                if(!duplicatedValList.contains(value)){
                    resultOptionList.add(option);
                    duplicatedValList.add(value);
                }
                else if (option.getIsSelected()){
                    selectedOptVal=value;
                }
            }
            if(selectedOptVal!=null){
                for(int i = 0; i < resultOptionList.size(); i++)
                {
                    final FcOption option = resultOptionList.get(i);
                    if(option.getValue().equalsIgnoreCase(selectedOptVal)){
                        option.setIsSelected(true);
                    }
                }
            }
            fcOptionList = resultOptionList;
    }
    @Override
    public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2){
        if(ar1.size()!=ar2.size()){
            return false;
        }
        for(int i=0;i<ar1.size();i++){
            FcOption obj1 = ar1.get(i);
            FcOption obj2 = ar2.get(i);
            if( !(obj1.getValue().equals(obj2.getValue())) || obj1.getIsSelected()!=obj2.getIsSelected()){
                return false;
            }
        }
        return true;
    }
	
	@Override
	public void setAttributesToAD(final FcLayoutField fcLayoutField, final boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		// On a modification the first selected option is written even when its value is empty, as
		// with the placeholder. On creation an empty choice sets null. If nothing at all is
		// selected during a modification, the loop finds nothing and the attribute is left
		// untouched.
		if(isModification || !hasEmptyValue()) {
			for (int i = 0; i < fcOptionList.size(); i++) {
	            final FcOption option = fcOptionList.get(i);
	            if(option.getIsSelected()) {
	            	String option_val = option.getValue();
	            	fcAttribute.setAttributeValue(option_val);
	            	return;
	            }
	        }
		}
		else {
			fcAttribute.setAttributeValue(null);
		}
		
	}
	
	@Override
	public void setValueForBulkDisplay(final FcLayoutField fcLayoutField, final Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		
		// An empty selected value and no selection both end as null, so bulk display never shows
		// an empty string.
		if(!hasEmptyValue()) {
			String selectedGroup = "";
			for (int i = 0; i < fcOptionList.size(); i++) {
                final FcOption option = fcOptionList.get(i);
                if(option.getIsSelected()) {
                	selectedGroup = option.getValue();
                	break;
                }
            }
			if(!selectedGroup.equals("")) {
				fcAttribute.setAttributeValue(selectedGroup);
			} else {
				fcAttribute.setAttributeValue(null);
			}
		}
		else {
			fcAttribute.setAttributeValue(null);
		}
	}
	
    @Override
    public boolean fillValuesFromCSV(final FcLayoutField fcLayoutField, final Vector headerVector, final Vector valueVector, final ArrayList filledheaders, final Properties prop) throws Exception {
    	boolean isFilled = false;
    	ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
			
		for (int i = 0; i < headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			// Headers are matched to the attribute's LDAP name case-insensitively; if the name
			// appears in more than one column, the later column's value wins.
			if(ldapName.equalsIgnoreCase(headerLdapName)) { // the current ldap name is available in the uploaded csv.
				String value = valueVector.get(i).toString();
				// Everything from the recipients marker onward is cut off. For example,
				// "/o=Org/ou=Grp/cn=Recipients/cn=jdoe" becomes "/o=Org/ou=Grp", which can then
				// match an admin group value.
				if(value.indexOf("/cn=Recipients/cn=")!=-1) {
					value = value.substring(0,value.indexOf("/cn=Recipients/cn="));
				}
				for (int j = 0; j < fcOptionList.size(); j++) {
	                final FcOption option = fcOptionList.get(j);
	                // Each option is reset here, so options that match neither value nor label are
	                // cleared, and a CSV value that matches nothing leaves no option selected.
	                if(option.getValue().equalsIgnoreCase(value) || option.getLabel().equalsIgnoreCase(value)) { // Matches either the value or the label.
	                	option.setIsSelected(true);
	                }
	                else {
	                	option.setIsSelected(false);
	                }
				}
				// The header is recorded as filled even when no option matched the value.
				filledheaders.add(headerLdapName);
				isFilled = true;
			}
		}
		return isFilled;
    }

	@Override
	public void addRowForBulkMgmt(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long objectIndexId, final Integer objectIndexType, final Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		String selectedGroup = null;
        for (int i = 0; i < fcOptionList.size(); i++) {
            final FcOption option = fcOptionList.get(i);
            if(option.getIsSelected()) {
                selectedGroup = option.getValue();
                break;
            }
        }
		
		// Custom fields and empty or missing selections write nothing to the bulk layout table.
		if(!fcLayoutField.getIsCustomField() && selectedGroup != null && !selectedGroup.equals("")) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        	if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
        		// An existing row for this object index is reused; otherwise a new one keyed by
        		// index id and type is added before the column is set.
        		Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
        		
        		if (row == null) {
        			row = new Row(bulkLayoutTableName);
        			row.set("OBJECT_INDEX_ID", objectIndexId);
        			row.set("OBJECT_INDEX_TYPE", objectIndexType);
        			dataObj.addRow(row);
        		}
        			
    			row.set(fcAttr.getAttribColumnName(), selectedGroup);
    			dataObj.updateRow(row);
        	}
		}
	}
	
	@Override
	public void updateRowForDeletion(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long objectIndexId, final Integer objectIndexType, final Long templateCategoryId) throws DataAccessException {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		if(!fcLayoutField.getIsCustomField()) {
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")) {
        		Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
        		
        		if (row != null) {	        			
	    			// The column is cleared to an empty string rather than removing the row, so
	    			// other columns of the same row are kept.
	    			row.set(fcAttr.getAttribColumnName(), "");
	    			dataObj.updateRow(row);
        		}
        	}
		}
	}

	@Override
	public boolean fillFromBulkLayoutTable(final FcLayoutField fcLayoutField, final DataObject dataObj, final Long templateCategoryId, final Properties prop) throws DataAccessException {
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttr = fcAttributesList.get(0);
		
		String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
    	// Only the first row of the bulk layout table is read, and nothing happens unless the data
    	// object has that table.
    	if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)) {
    		Row row = dataObj.getFirstRow(bulkLayoutTableName);
    		
    		if (row != null) {	        			
    			// hasValue reflects only a non-null column, even if the stored value matches none
    			// of the options.
    			if(row.get(fcAttr.getAttribColumnName()) != null) {
    				hasValue = true;
    			}
    			
    			// A null column becomes an empty string, so every option with a non-empty value
    			// ends unselected, and an option whose value is empty, such as the placeholder,
    			// ends selected.
    			String value = (row.get(fcAttr.getAttribColumnName()) == null) ? "" : (String) row.get(fcAttr.getAttribColumnName());
    			
    		    for (int j = 0; j < fcOptionList.size(); j++) {
	                final FcOption option = fcOptionList.get(j);
	                if(option.getValue().equalsIgnoreCase(value)) {
	                	option.setIsSelected(true);
	                }
	                else {
	                	option.setIsSelected(false);
	                }
	            }
    		}
    	}
		return hasValue; 
	}
	
	@Override
	public boolean hasEmptyValue() {
		for (int i = 0; i < fcOptionList.size(); i++) {
            final FcOption option = fcOptionList.get(i);
            // A selected option with an empty value counts as empty, so the placeholder alone
            // yields true, as does an empty list.
            if(option.getIsSelected() && option.getValue().length()>0) {
            	return false; 
            }
        }
		return true;
	}
	
	@Override
	public void setValuesFromAD(final FcLayoutField fcLayoutField, final FcFormDataContainer adDataContainer, final Properties valuesList, final Properties prop, final boolean showADValue) {
		/*For constructing back the component with values from the AD. */
		boolean subTabConversionSupported = prop.get("adSelectedSubTab")!=null;
		// When the selected sub-tab is 0, the method returns before clearing, and the existing
		// options stay as they were.
		if(subTabConversionSupported) {
			int adSelectedSubTab = ((Integer)prop.get("adSelectedSubTab")).intValue();
			if(adSelectedSubTab==0) {
				return;
			}
		}
		
		final String legacyExchangeDN = (String)prop.get("legacyExchangeDN");
		// Options are rebuilt from scratch from the domain's admin groups, so earlier selections
		// are discarded.
		fcOptionList.clear();
	   
		ArrayList mailGroupsList = new ArrayList();
		ArrayList msExchAdminGroupDisplayList = new ArrayList();
		ArrayList msExchAdminGroupDNList = new ArrayList();
		// The result is read as two parallel lists: display names at index 0 and DNs at index 1.
		mailGroupsList=ExchangeUtil.getExchangeAdminGroups((String)prop.get("domainName"));
		boolean isAnyAdminGroupSelected = false;
		  if(!mailGroupsList.isEmpty())
		  {
			  
			  msExchAdminGroupDisplayList=(ArrayList)mailGroupsList.get(0);
			  msExchAdminGroupDNList = (ArrayList)mailGroupsList.get(1);
			  if(!msExchAdminGroupDNList.isEmpty())
			  {
				  
				  for(int i=0;i<msExchAdminGroupDNList.size();i++)
				  {
					  final String dnString = (String) msExchAdminGroupDNList.get(i);
					  final String displayString = (String) msExchAdminGroupDisplayList.get(i);
					  final FcOption optionObject;
					  
					  // The option is selected when its DN equals the user's legacyExchangeDN,
					  // ignoring case.
					  if(dnString.equalsIgnoreCase(legacyExchangeDN)) {
						  optionObject = new FcOption(dnString, displayString, true);
						  isAnyAdminGroupSelected = true;
					  }
					  else {
						  optionObject = new FcOption(dnString, displayString, false);
					  }
					  fcOptionList.add(optionObject);  
				  }
			  }
		  }
	
		  // This fallback runs only when no group matched and the upper-cased DN contains the
		  // fixed external marker. It then selects the domain's group of type 2003 instead.
		  if(!isAnyAdminGroupSelected && (legacyExchangeDN.toUpperCase()).indexOf("/OU=EXTERNAL (FYDIBOHF25SPDLT)")>-1){
            //select the admin group of type 2003 instead.
            final String legacyDNToSelect=ExchangeUtil.getAdminGroupByType((String)prop.get("domainName"),2003);
            if(legacyDNToSelect!=null){
                // The index found in the DN list also fits fcOptionList, because options were
                // added in the same order. This lookup is exact and case-sensitive, unlike the
                // match above.
                final int legacyIndex = msExchAdminGroupDNList.indexOf(legacyDNToSelect);
                if(legacyIndex!=-1){
                    final FcOption tempOpt = fcOptionList.get(legacyIndex);
                    tempOpt.setIsSelected(true);
                    isAnyAdminGroupSelected = true;
                }
            }
		  }
		        
		/*For storing the extracted value back from the AD to the container. */
		if(!legacyExchangeDN.equals("")) {
			adDataContainer.put(fcLayoutField.getFieldId(), fcLayoutField);
		}
	}
	
	@Override
	public String getRuleFieldListDisplayValue(final AdventNetResourceBundle rb, final boolean canAddHelpTxt) {
        // Returns the label of the first selected option. A selected placeholder therefore shows
        // its own label, not the default no-value text.
        for (int i = 0; i < fcOptionList.size(); i++) {
            final FcOption option = fcOptionList.get(i);
            if(option.getIsSelected()) {
            	return option.getLabel();
            }
        }
        
        return getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
    }
	
	@Override
	public String getRuleFieldListDefaultDisplayValue(final AdventNetResourceBundle rb, final boolean canAddHelpTxt) {
		// With canAddHelpTxt set, the emptying notice is appended after three spaces.
		String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
		
		if(canAddHelpTxt) {
			returnValue += "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad");
		}
		
		return returnValue;
	}
}
