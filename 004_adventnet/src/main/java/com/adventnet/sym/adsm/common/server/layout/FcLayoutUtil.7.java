package com.adventnet.sym.adsm.common.server.layout;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;

public class FcLayoutUtil implements FcLayoutRhsConstants , FcLayoutConstants {

	public static String getBulkMgmtOperationText(Long templateCategoryId, boolean isWorkFlowMode, AdventNetResourceBundle rb) {
		// A null templateCategoryId throws NullPointerException. A category not listed here
		// returns "".
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			if(isWorkFlowMode) {
				text = rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_request");			
			} else {
				text = rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.button_create_users");			
			}
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
			if(isWorkFlowMode) {
				text = rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_request");			
			} else {
				text = rb.getString("admp.mgmt.ou_mgmt.cre_bulk_ou.button_create_ou");			
			}			
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
			if(isWorkFlowMode) {
				text = rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_request");			
			} else {
				text = rb.getString("admp.mgmt.comp_mgmt.common.mgmtname.cre_comp");			
			}			
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
			if(isWorkFlowMode){
				text = rb.getString("admp.workflow.createRequest.button.createrequest");
			} else {
				text = rb.getString("admp.management.contact_management.select_container.create_contacts");				
			}
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
			if(isWorkFlowMode) {
				text = rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_request");
			} else {
				text = rb.getString("jsp.UserManagement.SubHeadingLink.create_groups");				
			}
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {
			if(isWorkFlowMode) {
				text = rb.getString("admp.mgmt.ou_mgmt.cre_single_ou.button_create_request");
			} else {
				text = rb.getString("admp.mgmt.user_mgmt.cre_mailbox.mgmtname.create_mailbox");
			}
		}
		return text;
	}
	
	// Tooltip text for link next to password component to set option as default by default
	public static String getPwdComponentSetDefaultLinkTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
		// Only the user creation and user modification categories have texts. Any other category
		// returns "", and null throws NullPointerException.
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout.common_link.set_as_default_tooltip_in_user_Creation");
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout.common_link.set_as_default_tooltip_in_user_modification");
		}
		return text;
	}
	
	// Tooltip text for image next to password component to set option as default by default
	public static String getPwdComponentSetDefaultImageTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout.common_link.default_option_in_user_creation");
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout.common_link.default_option_in_user_modification");
		}
		return text;
	}
	
	public static String getPwdComponentShowOptionTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_show_in_creation");
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_show_in_modification");
		}
		return text;
	}
	
	public static String getPwdComponentHideOptionTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_hide_in_creation");
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_hide_in_modification");
		}
		return text;
	}

	public static boolean hasEmptyValue(Vector vector) {
		// An empty vector returns false. A null element throws NullPointerException, because
		// toString is called on every element.
		for (Object object : vector) {
			if (("").equals(object.toString())) {
				return true;
			}
		}
		return false;
	}

    /*
     *  RefParamName --> Context Name
     *  RefParamValue --> True or False
     */
    public static Boolean getRefValue(String refParam){
        // Returns false when no row matches, when REF_PARAM_VALUE is null or not "true" (ignoring
        // case), or when the lookup throws.
        Boolean refValue = false;
        try{
            com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME");
            com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(col, refParam, 0);
            // Read through the cached persistence, so a value changed in the database may not show
            // here at once.
            com.adventnet.persistence.DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSMRefParameters", criteria);
            if(!dataObject.isEmpty()){
                com.adventnet.persistence.Row row = dataObject.getFirstRow("ADSMRefParameters");
                if (row != null) {
                    refValue = Boolean.valueOf((String) row.get("REF_PARAM_VALUE"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return refValue;
    }

	public static DataObject comboAttribs(String attribType) {
		return comboAttribs(attribType, 0, -1);
	}
	
	/**
	 * Returns the value of the first RDN of the given DN, skipping escaped '=' characters.
	 * Returns an empty string when no name can be taken out.
	 */
	public static String getNameFromDN(String distinguishedName) {
		// Extracts up to three characters before the next unescaped '=', so it assumes the next
		// RDN has a two-letter type and a comma. Example: "CN=John,OU=Sales" gives startIndex 3,
		// next '=' at 10, endIndex 7, and returns "John".
		String returnValue = "";
		int nextEqualIndex;
		int startIndex = distinguishedName.indexOf("=")+1;
		// An '=' preceded by a backslash is part of the value, so the scan moves on to the next
		// '='. It stops when indexOf returns -1 or an unescaped '=' is found.
		for(nextEqualIndex = distinguishedName.indexOf("=",startIndex);;nextEqualIndex = distinguishedName.indexOf("=",nextEqualIndex + 1)) {
			if(nextEqualIndex < 1 || distinguishedName.charAt(nextEqualIndex-1)!='\\') { // ignore escape pattern(\\ or \=)
				break;
			}
		}
		// With a single RDN such as "CN=John" there is no further '=', so nextEqualIndex is -1,
		// endIndex is -4, and the method returns "". A null DN throws NullPointerException.
		int endIndex = nextEqualIndex-3;
		if(startIndex>0 && endIndex>0){
			returnValue = distinguishedName.substring(startIndex,endIndex);
		}
		return returnValue;
	}
	 
	public static int getCreatedUsersCount() {
	        int count = 0;
	        try {
	            // Counts SUCCESS rows across all creations, not one creation. Returns 0 on any
	            // error, so a failed query looks the same as nothing created.
	            SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
	            Column column = Column.getColumn("FcBulkObjectIndexDetails", "CREATION_STATUS");
	            query.addSelectColumn(column.count());
	            Criteria criteria = new Criteria(column, "SUCCESS", 0);
	            query.setCriteria(criteria);
	            count = DBUtil.getCount(query);
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
	        return count;
	}
	
	/**
	 * Returns the objectIndexIds of the objects created in the given creation.
	 */
	public static ArrayList<Long> getObjectIndexIds(Long userCreationId) {
		// Returns an empty list both when the creation has no rows and when the lookup fails.
		ArrayList<Long> objectIndexIds = new ArrayList<Long>();
		try {
			String tableName = "FcBulkObjectIndexDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,"OBJECT_CREATION_ID"), userCreationId, 0);			
			DataObject dataObj =  CommonUtil.getPersistence().get(tableName, crit);
			if (!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows(tableName);
				while(it.hasNext()) {
					Row row = (Row) it.next();
					objectIndexIds.add((Long) row.get("OBJECT_INDEX_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return objectIndexIds;
	}
	
	public static Hashtable getDefaultPermissions(String domainName, AdventNetResourceBundle rb){
            Hashtable permissionsTable = new Hashtable();
            try{
                ArrayList acList = new ArrayList();
                Properties aceTable1 = new Properties();
                // Each value is stored under the property name at the same position in
                // folderACEProps. The array must be at least as long as that list, or the loop
                // throws and the empty catch below returns the table only partly filled.
                Object[] values = {"%userName%", "%userName%", 2032127L,rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control") ,3L,rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"), 0L, rb.getString("admp.common.permission.text_allow")};
                for(int i=0; i<UserPermissionsUtil.folderACEProps.length; i++){
                    aceTable1.put(UserPermissionsUtil.folderACEProps[i], values[i]);
                }
                acList.add(aceTable1);
                permissionsTable.put("HOME_DIR_ACL", acList);
                ArrayList shareAClist = new ArrayList();
                Properties shareAceTable1 = new Properties();
                // The share entry has its own shorter property list, shareACEProps, so this array
                // follows that order rather than the folder one.
                values = new Object[]{"%userName%", "%userName%", 268435456L,rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"), 0L, rb.getString("admp.common.permission.text_allow")};
                for(int i= 0; i< UserPermissionsUtil.shareACEProps.length; i++){
                    shareAceTable1.put(UserPermissionsUtil.shareACEProps[i], values[i]);
                }
                shareAClist.add(shareAceTable1);
                permissionsTable.put("SHARE_ACL", shareAClist);

                ArrayList profAcList = new ArrayList();
                Properties profAceTable1 = new Properties();
                values = new Object[]{"%userName%", "%userName%", 2032127L,rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control"), 3L,rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"), 0L, rb.getString("admp.common.permission.text_allow")};
                for(int i=0; i<UserPermissionsUtil.folderACEProps.length; i++){
                    profAceTable1.put(UserPermissionsUtil.folderACEProps[i], values[i]);
                }
                profAcList.add(profAceTable1);
                permissionsTable.put("PROF_DIR_ACL", profAcList);

                // ArrayList.clone is shallow, so the terminal-services lists hold the same
                // Properties objects as the home, share and profile lists. Changing an entry in
                // one list changes it in the other.
                ArrayList tsHFList = (ArrayList) acList.clone();
                ArrayList tsShareList = (ArrayList) shareAClist.clone();
                permissionsTable.put("TS_HOME_DIR_ACL", tsHFList);
                permissionsTable.put("TS_SHARE_ACL", tsShareList);

                ArrayList tsProfAcList = (ArrayList) profAcList.clone();
                permissionsTable.put("TS_PROF_DIR_ACL", tsProfAcList);

                ArrayList mailBoxRightsList =  new ArrayList();
                Properties mbAceTable1 = new Properties();
                // Mailbox rights are built only when this SID resolves in the domain. Otherwise
                // MBR_ACL is put as an empty list.
                ArrayList list = UserPermissionsUtil.searchSIDs("SID_STRING", "S-1-5-10", domainName);
                values = new Object[]{"%userName%", "%userName%", 131072L,rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_read_permissions") , 2L, rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_object_and_subcontainers"), 0L, rb.getString("admp.common.permission.text_allow")};
                if( ! list.isEmpty() ){
                    Properties properties = (Properties)list.get(0);
                    // The placeholder trustee in the first two slots is replaced by the resolved
                    // display name and DN before any entry is built.
                    values[0] = properties.getProperty("DISPLAY_NAME");
                    values[1] = properties.getProperty("DN_STRING");
                    for(int i=0; i<UserPermissionsUtil.folderACEProps.length; i++){
                        mbAceTable1.put(UserPermissionsUtil.folderACEProps[i], values[i]);
                    }
                    mailBoxRightsList.add(mbAceTable1);

                    Properties mbAceTable2 = new Properties();
                    // values is reused for the second entry, so only slots 2 and 3 differ from the
                    // first entry. The Properties objects were filled before this change, so the
                    // first entry keeps its earlier values.
                    values[2] = 1L;
                    values[3] = rb.getString("admp.mgmt.user_mgmt.cre_template.text.full_mailbox_access");
                    for(int i=0; i<UserPermissionsUtil.folderACEProps.length; i++){
                        mbAceTable2.put(UserPermissionsUtil.folderACEProps[i], values[i]);
                    }
                    mailBoxRightsList.add(mbAceTable2);
                }
                permissionsTable.put("MBR_ACL", mailBoxRightsList);
           }catch(Exception e){
            }
	
            return permissionsTable;
	}
	/**
	 * Collects the default property values used by the layout for the given domain.
	 * @param loginId
	 * @param domainName
	 * @param rb
	 * @return Hashtable of the default property values
	 */
	public static Hashtable getDPValues(Long loginId, String domainName, AdventNetResourceBundle rb) {
		return getDPValues(null, loginId, domainName, rb, false, false);
	}
	
	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb) {
		return getDPValues(templateCategoryId, loginId, domainName, rb, false, false);
	}
	
	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkFlowMode) {
		return getDPValues(templateCategoryId, loginId, domainName, rb, isWorkFlowMode, false);
	}
	
	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkflowMode, boolean applyIamAppsDelegation){
		return getDPValues(templateCategoryId, loginId, domainName, rb, isWorkflowMode, applyIamAppsDelegation, null);
	} 
	
	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkflowMode, boolean applyIamAppsDelegation, ADMPAuthObject authObject){
            Hashtable dpProps = new Hashtable();
        try{
            // Every lookup runs inside one try block. The first exception skips all later keys,
            // and the caller gets a partly filled table rather than an error.
            dpProps.put("exchVoicePolicyDetails", getExchVoicePolicyDetails(domainName, rb));
            dpProps.put("mailboxPolicies", getMailBoxPolicies(domainName, rb));
            dpProps.put("exchUMPolicies", getExchUMPolicies(domainName, rb));
            dpProps.put("lcsServers", getLcsServers(domainName, rb));
            dpProps.put("lyncServers", getLyncServers(domainName, rb));
            dpProps.put("lyncPolicies", getLyncPolicyByTypes(domainName, rb));
            dpProps.put("lyncTelephonyOptions", getLyncTelephonyOptions(rb));
            dpProps.put("mailboxServers", getMailBoxServerDetails(domainName,rb, loginId));
            dpProps.put("dagList", getDagDetails(domainName));
            dpProps.put("mailboxStores", getMailBoxStoreDetails(domainName, rb));
            dpProps.put("remoteDomains", getRemoteDomainDetails(domainName, rb));
            // The default group option is always read with the admin login id, not the caller's
            // loginId.
            dpProps.put("defaultGroupOption", getDefaultGroupOption(templateCategoryId, domainName, CommonUtil.ADMIN_LOGIN_ID));
	
            dpProps.put("defaultPermissions",getDefaultPermissions(domainName, rb));
            dpProps.put("exchOnlinePolicies", getExchOnlineMailBoxPolicies(domainName,rb));
			    dpProps.put("teamsPolicyPackage", getTeamsPolicyPackage(domainName,rb));
            
            dpProps.put("domainDetails", DomainUtil.getDomainDetails(domainName,"DOMAIN_NAME"));
            
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            ArrayList ouList = new ArrayList();
            // In workflow mode the requester's OU list is used. Otherwise the list is narrowed to
            // OUs delegated for the page action, but only when OU-based delegation is on and both
            // an action id and an auth object are present. In every other case the helpdesk OU
            // list for the login is used.
            if(isWorkflowMode) {
            	ouList = WFRequesterUtil.getOUListDN(domainName,loginId);
            } else {
            	// The overloads that take no auth object always fall through to getOUList here,
            	// because authObject is null.
            	Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
                Long actionId = (Long)templateActionDetails.get("EXECUTION_PAGE_ACTION_ID");
            	
            	  if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) 
                  		&& actionId!=null && authObject!=null ) {
            		  ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, actionId, authObject);
            	  }else {
            		  ouList = HelpdeskUtil.getOUList(domainName,loginId);
            	  }
                	
            }
            String defaultContainerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList);
            String ouGuid  = OUUtil.getOUGUIDFromDN(defaultContainerName, domainName);
            com.adventnet.ds.query.SelectQuery countryListSelectQuery = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ADSMCountriesList"));
            countryListSelectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ADSMCountriesList", "*"));
            countryListSelectQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("ADSMCountriesList", "co"), true));
            
            // defaultContainerGuid is left out when no GUID is found, so readers must handle a
            // missing key. defaultContainerName is always put.
            if(ouGuid!= null){
                dpProps.put("defaultContainerGuid", ouGuid);
            }
            dpProps.put("defaultContainerName", defaultContainerName);
            dpProps.put("oUMgmtDefaultContainerName", UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList,true));
            dpProps.put("exchangeAdminGroups", com.adventnet.sym.adsm.common.server.util.ExchangeUtil.getExchangeAdminGroups(domainName, Boolean.valueOf(true)));
            dpProps.put("countries", CommonUtil.getPersistence().get(countryListSelectQuery));
            dpProps.put("accountExpiresValues", CommonUtil.getPersistence().get("ADSMAccountExpiresValues", (com.adventnet.ds.query.Criteria) null));
            
            // update the default waad licenses in dp for creation parameters
            JSONArray waadLicenses = getAccountSKUDetailsList(domainName, rb, (isWorkflowMode && !applyIamAppsDelegation) ?CommonUtil.ADMIN_LOGIN_ID : loginId);
            // The key is added only when at least one license is returned.
            if(waadLicenses.length() > 0) {
            	dpProps.put("waadLicenses", waadLicenses);
            }
            
        }catch (Exception e) {
            e.printStackTrace();
        }
        return dpProps;

	}
	
}
