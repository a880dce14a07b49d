package com.adventnet.sym.adsm.common.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportAttributeHandler {
	
	// Function to get column details of the specified report.
    public JSONArray getViewColumn (final Integer reportId, String objectClass, Long loginId, final AdventNetResourceBundle rb, JSONArray attributeIds, String viewOf) {

        final JSONArray viewList = new JSONArray();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            final SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            sq.addSortColumn(sortcolumn);
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
            DataObject attributeDO=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            // The view rows come from the whole cached table and are filtered here. They arrive in
            // ascending PRIORITY_ID order, which becomes the column order of the result.
            Iterator viewIterator=viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            // A report with no saved view for this login falls back to the view stored under login
            // id 1. The same criteria are reused, so the priority order from the sorted query is
            // kept.
            if(!viewIterator.hasNext()){//In case if loginId specified not present then fetch default view for that report
            	loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                viewIterator = viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            }
           
            List<Integer> attribList = new ArrayList<Integer>();
            while(viewIterator.hasNext()){
            	Row viewRow=(Row)viewIterator.next();
            	int attribId =(Integer) viewRow.get("ATTRIB_ID");
            	// Attribute 1047 is dropped even when the saved view includes it, so it never
            	// reaches the rest of the method.
            	if(attribId == 1047){//Attribute 1047 is left out of this view
            		continue;
            	}
                attribList.add(attribId);
            }
            
            //Add attributes specific to this report
            if(viewOf.equalsIgnoreCase("member")){
            	//VIEW members of tab
            	if(!attribList.contains(2011)){
            		attribList.add(2011);
            	}
            	attribList.add(2071);
            	attribList.add(2081);
            	attribList.add(2067);
            	attribList.add(2068);
            }
            else if(viewOf.equalsIgnoreCase("memberof")){
            	//View memberOf tab
            	if(!attribList.contains(2012) && !attribList.contains(1021) && !attribList.contains(3014) && !attribList.contains(10011)){
            		attribList.add(2012);
            	}
            	attribList.add(2069);
            	attribList.add(2070);
            }
            
            if(!HelpdeskUtil.isSettingsEnabledForHDT(loginId, "LAPS_SETTINGS")) {
            	// The removals happen after the member and memberof additions, so the LAPS
            	// attributes are left out even when the saved view lists them.
            	attribList.remove(ReportAttributesUtil.LAPS_PWD_ATTR_ID);
        		attribList.remove(ReportAttributesUtil.LAPS_EXPIRATION_ATTR_ID);
            }
            
            // The object class filter is applied per attribute against ADSMAttributeDetails, not
            // to the view rows. An attribute that does not match the class finds no row and is
            // skipped below.
            Criteria objCrit = getObjectClassCriteria(objectClass);  
            
            for (int i = 0; i < attribList.size(); i++) {

            	/* Loop through each attribute, selected for the specified
            	 * viewId and populate the JSONArray of viewList in the below
            	 * format,
            	 * 
            	 *  JSONArray contains an JSONObject for each attribute.
            	 *  This object holds all the attribute details
            	 *  
            	 * viewList : [
            	 * { attribute detail1},
            	 * { attribute detail2},
            	 * ...
            	 * ]
            	 * 
            	 * */
            		
            	Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), (Integer)attribList.get(i), 0);
            	if(objCrit != null){
            		attributeCrit = attributeCrit.and(objCrit);
            	}
            	Row attrRow=attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
            	// Ids added by hand above that have no row in ADSMAttributeDetails are dropped
            	// silently, so the output can be shorter than attribList.
            	if(attrRow != null){//Skip the attribute if it is not present in the current attribute table
	            	 JSONObject attributeColumn = new JSONObject();
	                 Integer attribId = (Integer)attrRow.get("ATTRIB_ID");
	                 
	            	 attributeColumn.put("ATTRIB_ID",attrRow.get("ATTRIB_ID"));
	            	 // ATTRIB_DISP_NAME holds a resource key, and the localized text is sent
	            	 // instead of the key.
	            	 attributeColumn.put("ATTRIB_DISP_NAME", rb.getString((String)attrRow.get("ATTRIB_DISP_NAME")));
	            	 attributeColumn.put("ATTRIB_LDAP_NAME",attrRow.get("ATTRIB_LDAP_NAME"));
	            	 attributeColumn.put("RELATIONAL_TYPE",attrRow.get("RELATIONAL_TYPE"));	
	            	 attributeColumn.put("DATA_HANDLER_TYPE",attrRow.get("DATA_HANDLER_TYPE"));
	            	 attributeColumn.put("TABLE_NAME",attrRow.get("TABLE_NAME"));	
	            	 attributeColumn.put("ATTRIB_COLUMN_NAME",attrRow.get("ATTRIB_COLUMN_NAME"));
	            	 // SHOW_SEARCH is stored as a string. Any value other than "true", ignoring
	            	 // case, including null, becomes false.
	            	 attributeColumn.put("SHOW_SEARCH",Boolean.parseBoolean((String)attrRow.get("SHOW_SEARCH")));	
	            	 attributeColumn.put("IS_SORT",attrRow.get("IS_SORT"));
					 attributeColumn.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
	                 
					String[] searchOptions = null; 
	            	// Each branch picks the resource keys for a fixed dropdown of search values.
	            	// The keys themselves become the option values, so a filter compares against
	            	// keys, not localized text.
	            	if((attribId.equals(1034)) | (attribId.equals(3021)) | (attribId.equals(7507))){ //Boolean value
	            		searchOptions =  new String[]{"admp.reports.user.customized_column_values.Enabled",
	            										"admp.reports.user.customized_column_values.Disabled"};
	            	}
	            	else if((attribId.equals(7508)))
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt_enforced",
	            										"admp.mgmt.gpo_mgmt_not_enforced"};
	            	}
	            	else if((attribId.equals(7511)) | (attribId.equals(7509)))
	            	{//Yes or No values
	            		searchOptions =  new String[]{"ads.common.text.translation.yes",
														"ads.common.text.translation.no"};
	            	}
	            	else if((attribId.equals(7506)) ) 
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt.fully_enabled",
	            										"admp.mgmt.gpo_mgmt.computer_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.user_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.fully_disabled"};
	            	}
	            	else if((attribId.equals(6048)))
	            	{ 
	            		searchOptions =  new String[]{"admp.native.reports.ntfs_reports.permissions.accesstype_allow",
	            										"admp.native.reports.ntfs_reports.permissions.accesstype_deny"};
	            	}
	            	else if((attribId.equals(6047)))
	            	{
	            		searchOptions =  new String[]{"admp.native.reports.security_reports.permissions.accessperm_read",
	            				"admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo", 
	            				"admp.mgmt.gpo_mgmt.edit_settings_modify",
	            				"admp.mgmt.gpo_mgmt.edit_settings", 
	            				"admp.deleg.hdt_deleg.cre_role.action_name.custom_per"};
	            	}
	            	else if((attribId.equals(6055)))
	            	{
	            		searchOptions =  new String[]{"admp.admin.custom_settgs.ldap_attrbs.attribvalue_user",
	            				"admp.admin.custom_settgs.ldap_attrbs.attribvalue_groups", "admp.reports.gpo_delegation_report.well_known_Principal"};
	            	}
					else if((attribId.equals(ReportConstants.M365_IS_LICENSED_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_BLOCK_CREDENTIAL_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_HIDE_FROM_ADDR_LIST_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_TEAMS_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_YAMMER_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_SKYPE_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_SHARE_POINT_LICENSE_ATTRIB_ID))		
							|| (attribId.equals(ReportConstants.M365_ONE_DRIVE_LICENSE_ATTRIB_ID))
							|| (attribId.equals(ReportConstants.M365_EXCHANGE_LICENSE_ATTRIB_ID))){
						searchOptions =  new String[]{"admp.mgmt.fc_layout_common.text_true",
														"admp.mgmt.fc_layout_common.text_false"};
	            	}
					else if((attribId.equals(ReportConstants.M365_USER_TYPE_ATTRIB_ID))){
            			// These two values are plain strings, not resource keys. They still pass
            			// through rb.getString below.
            			searchOptions =  new String[]{"Member","Guest"};
					}
					else if((attribId.equals(ReportConstants.M365_RECIPIENT_TYPE_ATTRIB_ID))){
						// The recipient types come from the Office 365 cache at call time. When
						// the cache returns null, the attribute gets no SEARCH_VALUES.
						ArrayList<String> recipientList = O365InfoCache.getInstance().getO365UserRecipientTypesList();
						if (recipientList != null) {
						    searchOptions = recipientList.toArray(new String[0]);
						}
					}
					else if(attribId.equals(1255)) {//Search values for User Account Status
						JSONArray searchValues = new JSONArray();
			            
			            JSONObject opt = new JSONObject();
			            opt.put("label", rb.getString("admp.common.text.select_option"));//Select Option
			            opt.put("value", "");
			            searchValues.put(opt);

			            JSONObject opt1 = new JSONObject();
			            opt1.put("label", rb.getString("report.user.account_status.locked"));
			            opt1.put("value", "report.user.account_status.locked");
			            searchValues.put(opt1);

			            JSONObject opt2 = new JSONObject();
			            opt2.put("label", rb.getString("admp.reports.user.customized_column_values.Not_Locked"));
			            opt2.put("value", "admp.reports.user.customized_column_values.Not_Locked");
			            searchValues.put(opt2);

			            attributeColumn.put("SEARCH_VALUES", searchValues);
	            	}
	            	// Every dropdown starts with a "Select Option" entry whose value is empty, so
	            	// choosing it clears the filter.
	            	if(searchOptions != null){//Add search option values to attributeColumn JSONObject.		 		 
						JSONArray searchValues = new JSONArray();
						
						JSONObject selectOption = new JSONObject();
						selectOption.put("label", rb.getString("admp.common.text.select_option"));//Select Option
						selectOption.put("value", "");
						searchValues.put(selectOption);
						
		           		for(String option :searchOptions){
		           			JSONObject opt = new JSONObject();
		           			opt.put("label", rb.getString(option));
		           			// An option equal to the select-option key also gets an empty value,
		           			// for the same reason as the first entry.
		           			if(option.equalsIgnoreCase("admp.common.text.select_option")){
		           				opt.put("value", "");//Dont want if user select 'Select Option' then it should be unselected when shows in page
		           			}
		           			else{
		           				opt.put("value", option);
		           			}
		           			searchValues.put(opt);
               		 	}
		           		attributeColumn.put("SEARCH_VALUES", searchValues);
                }
	                 
            		// The object is appended in attribList order, so viewList and attributeIds
            		// keep the same order and length.
            		viewList.put(attributeColumn);
            		 
            		// attributeIds is filled in place for the caller. Only attributes that
            		// produced a column are added, so the query columns match the displayed ones.
            		attributeIds.put(attrRow.get("ATTRIB_ID"));//Add the attribid to attributeIds which is used in query construction
	            }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }
    
    // Function to get indexField column details of the specified report.
    public JSONArray getViewIndexFieldColumns (Integer reportId, String objectClass, Long loginId, final AdventNetResourceBundle rb, final JSONArray attributeIds) {

    	final JSONArray viewList = new JSONArray();
        try {
            final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ADSMViewReports"));
            final SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"), true);
            	sq.addSortColumn(sortcolumn);
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "ATTRIB_ID"));
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "LOGIN_ID"));
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "REPORT_ID"));
            	sq.addSelectColumn(Column.getColumn("ADSMViewReports", "PRIORITY_ID"));
            	
            DataObject attributeDO=CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria)null);
            DataObject viewDO = CommonUtil.getCachedPersistence().get(sq);
            DataObject fieldDO=CommonUtil.getCachedPersistence().get("ESFieldDetails",(Criteria)null);
            DataObject fieldToAttributeDO=CommonUtil.getCachedPersistence().get("ESFieldToAttributes",(Criteria)null);
            Criteria loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), loginId, 0);
            Criteria crit = new Criteria(Column.getColumn("ADSMViewReports", "REPORT_ID"), reportId, 0);
            // Unlike getViewColumn, here the object class filter narrows the view rows themselves.
            // It is applied before the login fallback, so the default view is filtered by class
            // too.
            Criteria objCrit = getObjectClassColumnCriteria(objectClass);
            if(objCrit!=null){
            	crit = crit.and(objCrit);
            }
            Iterator viewIterator=viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            if(!viewIterator.hasNext()){//In case if loginId specified not present then fetch default view for that report
            	loginCrit = new Criteria(Column.getColumn("ADSMViewReports", "LOGIN_ID"), Long.valueOf(1L), 0);
                viewIterator = viewDO.getRows("ADSMViewReports",crit.and(loginCrit));
            }
           
            // The ids are kept as raw row values and passed straight into the ATTRIB_ID criteria.
            ArrayList attribList = new ArrayList();
            while(viewIterator.hasNext()){
            	Row viewRow=(Row)viewIterator.next();
                attribList.add(viewRow.get("ATTRIB_ID"));
            }

            for (int i = 0; i < attribList.size(); i++) {

            	/* Loop through each attribute, selected for the specified
            	 * viewId and populate the JSONArray of viewList in the below
            	 * format,
            	 * 
            	 *  JSONArray contains an JSONObject for each attribute.
            	 *  This object holds all the attribute details
            	 *  
            	 * viewList : [
            	 * { attribute detail1},
            	 * { attribute detail2},
            	 * ...
            	 * ]
            	 * 
            	 * */
            		
            	Criteria attributeCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribList.get(i), 0);
            	Row attrRow=attributeDO.getRow("ADSMAttributeDetails", attributeCrit);
            	if(attrRow != null){//Skip the attribute if it is not present in the current attribute table
	            	 JSONObject attributeColumn = new JSONObject();
	                 Integer attribId = (Integer)attrRow.get("ATTRIB_ID");
	                 
	            	 attributeColumn.put("ATTRIB_ID",attrRow.get("ATTRIB_ID"));
	            	 attributeColumn.put("ATTRIB_DISP_NAME", rb.getString((String)attrRow.get("ATTRIB_DISP_NAME")));
	            	 attributeColumn.put("ATTRIB_LDAP_NAME",attrRow.get("ATTRIB_LDAP_NAME"));
	            	 attributeColumn.put("RELATIONAL_TYPE",attrRow.get("RELATIONAL_TYPE"));	
	            	 attributeColumn.put("DATA_HANDLER_TYPE",attrRow.get("DATA_HANDLER_TYPE"));
	            	 attributeColumn.put("TABLE_NAME",attrRow.get("TABLE_NAME"));	
	            	 attributeColumn.put("ATTRIB_COLUMN_NAME",attrRow.get("ATTRIB_COLUMN_NAME"));
	            	 attributeColumn.put("SHOW_SEARCH",Boolean.parseBoolean((String)attrRow.get("SHOW_SEARCH")));	
	            	 attributeColumn.put("IS_SORT",attrRow.get("IS_SORT"));
	            	 attributeColumn.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
	                 
	            	String[] searchOptions = null; 
	            	if((attribId.equals(1034)) | (attribId.equals(3021)) | (attribId.equals(7507))){ //Boolean value
	            		searchOptions =  new String[]{"admp.reports.user.customized_column_values.Enabled",
	            										"admp.reports.user.customized_column_values.Disabled"};
	            	}
	            	else if((attribId.equals(7508)))
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt_enforced",
	            										"admp.mgmt.gpo_mgmt_not_enforced"};
	            	}
	            	else if((attribId.equals(7511)) | (attribId.equals(7509)))
	            	{//Yes or No values
	            		searchOptions =  new String[]{"ads.common.text.translation.yes",
														"ads.common.text.translation.no"};
	            	}
	            	else if((attribId.equals(7506)) ) 
	            	{ 
	            		searchOptions =  new String[]{"admp.mgmt.gpo_mgmt.fully_enabled",
	            										"admp.mgmt.gpo_mgmt.computer_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.user_settings_only_enabled",
	            										"admp.mgmt.gpo_mgmt.fully_disabled"};
	            	}
	            	else if((attribId.equals(6048)))
	            	{ 
	            		searchOptions =  new String[]{"admp.native.reports.ntfs_reports.permissions.accesstype_allow",
	            										"admp.native.reports.ntfs_reports.permissions.accesstype_deny"};
	            	}
	            	else if((attribId.equals(6047)))
	            	{
	            		searchOptions =  new String[]{"admp.native.reports.security_reports.permissions.accessperm_read",
	            				"admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo", 
	            				"admp.mgmt.gpo_mgmt.edit_settings_modify",
	            				"admp.mgmt.gpo_mgmt.edit_settings", 
	            				"admp.deleg.hdt_deleg.cre_role.action_name.custom_per"};
	            	}
	            	else if((attribId.equals(6055)))
	            	{
	            		searchOptions =  new String[]{"admp.admin.custom_settgs.ldap_attrbs.attribvalue_user",
	            				"admp.admin.custom_settgs.ldap_attrbs.attribvalue_groups", "admp.reports.gpo_delegation_report.well_known_Principal"};
	            	}
	            	
	            	// Only the fixed-key attributes get dropdowns here. The Office 365 and account
	            	// status options of getViewColumn are not built.
	            	if(searchOptions != null){//Add search option values to attributeColumn JSONObject.		 		 
						JSONArray searchValues = new JSONArray();
						
						JSONObject selectOption = new JSONObject();
						selectOption.put("label", rb.getString("admp.common.text.select_option"));//Select Option
						selectOption.put("value", "");
						searchValues.put(selectOption);
						
		           		for(String option :searchOptions){
		           			JSONObject opt = new JSONObject();
		           			opt.put("label", rb.getString(option));
		           			if(option.equalsIgnoreCase("admp.common.text.select_option")){
		           				opt.put("value", "");//Dont want if user select 'Select Option' then it should be unselected when shows in page
		           			}
		           			else{
		           				opt.put("value", option);
		           			}
		           			searchValues.put(opt);
               		 	}
		           		attributeColumn.put("SEARCH_VALUES", searchValues);
                	}
	                 
            		// Only the first ESFieldToAttributes mapping of an attribute is used. FIELD_ID
            		// and FIELD_NAME are set only when the linked field row also exists.
            		Iterator fieldToAttrsIt=fieldToAttributeDO.getRows("ESFieldToAttributes",new Criteria(Column.getColumn("ESFieldToAttributes","ATTRIB_ID"),attribId,0));
            		if(fieldToAttrsIt.hasNext()){
            			Row fieldToAttrsRow=(Row)fieldToAttrsIt.next();
            			Long fieldId=(Long)fieldToAttrsRow.get("FIELD_ID");
            			Iterator fieldIt=fieldDO.getRows("ESFieldDetails",new Criteria(Column.getColumn("ESFieldDetails","FIELD_ID"),fieldId,0));
            			if(fieldIt.hasNext()){
                			Row fieldRow=(Row)fieldIt.next();
                			attributeColumn.put("FIELD_ID",fieldId);
                			attributeColumn.put("FIELD_NAME",fieldRow.get("FIELD_NAME"));
                		}
                	}

            		viewList.put(attributeColumn);
            		 
            		attributeIds.put(attrRow.get("ATTRIB_ID"));//Add the attribid to attributeIds which is used in query construction
	            }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return viewList;
    }
    
    /**
     * Returns the stored properties of one attribute, with the display name left as its resource
     * key. An unknown id or a lookup failure gives an empty object.
     */
    public static JSONObject getAttributePropsJSON(
			String attribId) {
		JSONObject  attributeProps = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn(
					"ADSMAttributeDetails", "ATTRIB_ID"), attribId,
					0);
			
			DataObject dataObj = (DataObject)CommonUtil.getCachedPersistence().get(
					"ADSMAttributeDetails", crit);
			
			if (!dataObj.isEmpty()) {
			
				// ATTRIB_ID is expected to be unique, so only the first matching row is read.
				Row row = dataObj.getFirstRow("ADSMAttributeDetails");
				attributeProps.put("ATTRIB_ID", (Integer) row.get("ATTRIB_ID"));
				attributeProps.put("ATTRIB_COLUMN_NAME",
						(String) row.get("ATTRIB_COLUMN_NAME"));
				attributeProps.put("ATTRIB_DISP_NAME",
						(String) row.get("ATTRIB_DISP_NAME"));
				attributeProps.put("TABLE_NAME", (String) row.get("TABLE_NAME"));
				attributeProps.put("ATTRIB_LDAP_NAME",
						(String) row.get("ATTRIB_LDAP_NAME"));
				attributeProps.put("RELATIONAL_TYPE",
						(Integer) row.get("RELATIONAL_TYPE"));
				// SHOW_SEARCH is returned as the raw stored string here, not parsed to a boolean.
				attributeProps.put("SHOW_SEARCH",
						(String) row.get("SHOW_SEARCH"));
				attributeProps.put("IS_SORT",row.get("IS_SORT"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeProps;
	}
}
