/*
 * Helpers used by the form-layout template screens and by bulk object creation. They walk the tab,
 * sub tab group, sub tab, field group and field tree of an FcLayout, or the field map of an
 * FcFormDataContainer, and add additional custom attribute fields (component 16) into the custom
 * sub tab. They build option lists (Exchange servers, stores, DAGs, policies, Lync and LCS
 * servers, Office 365 licenses), which getDPValues collects into one Hashtable per domain. Other
 * methods map template category ids to tables, action ids and texts, parse dates, and back-fill
 * group GUID and type columns from ADSMGroupGeneralDetails.
 */
package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcAdditionalCustomAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.FcMemberOfWithPG;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcNamingFormat;
import com.adventnet.sym.adsm.common.server.layout.component.FcSamAccountName;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Set;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.layout.component.FcSelectContainer;
import java.util.List;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import java.util.Hashtable;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;
import java.util.Vector;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import java.util.logging.Level;
import java.io.File;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADObjectSyncType;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import javax.servlet.http.HttpSession;
import java.util.HashSet;

public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {

    /**
     * Bulk multi-value table names for user creation and user modification.
     * getFcBulkMultiValuesTables returns this array object itself for both categories, so anything
     * a caller writes into it is seen by every later caller.
     */
    public static String[] multiValuUserAttribsTables            = {"FcBulkUserMemberOfVals","FcBulkUserProxyAddressesVals" , "FcBulkUserAuthVals" , "FcBulkUserUnAuthVals","FcBulkUserPublicDelegatesVals","FcBulkUserProtocolSettingsVals","FcBulkUserCustomScriptVals","FcBulkUserExchUMPolicyVals","FcBulkUserLyncPinVals","FcBulkUserAutoReplyVals","FcBulkUserSelectedIamAppVals","FcBulkUserSendAsVals","FcRemoteMBProxyAddressesVals" ,"FcBulkUserManagerVals","FcBulkUserSelectContainerVals","FcBulkO365MemberOfVals","FcBulkExchOnlineSingleVals","FcBulkO365TeamsVals","FcBulkO365ProxyAddressesVals","FcBulkUserO365RolesVals"};
    /**
     * Resource-bundle keys of display names, returned only for user creation by
     * getFcBulkMultiValuesTableDisplayNames. It holds 12 keys while the user table array above
     * holds 20 names.
     */
    public static String[] multiValueUserAttribsDispNames         = {"admp.common.attrib_disp_name.member_of","admp.common.attrib_disp_name.proxy_address","admp.common.attrib_disp_name.accept_message","admp.common.attrib_disp_name.reject_message","admp.common.attrib_disp_name.send_on_behalf","admp.common.attrib_disp_name.protocol_settings","admp.mgmt.user_mgmt.cre_single_user.text.custom_script","admp.mgmt.user_mgmt.cre_single_user.text.exch_um_mailbox_policy_settings","admp.common.attrib_disp_name.lyncPin","admp.deleg.hdt_deleg.cre_role.action_name.auto_reply","admp.common.attrib_disp_name.manager","admp.common.attrib_disp_name.container_name"};
    /**
     * Returned by getFcBulkMultiValuesTables for both group creation and group modification.
     */
    public static String[] multiValuGroupAttribsTables            = {"FcBulkUserMemberOfVals","FcBulkUserMemberVals" , "FcBulkUserProxyAddressesVals" , "FcBulkUserAuthVals" , "FcBulkUserUnAuthVals","FcBulkUserCustomScriptVals","FcBulkUserExchUMPolicyVals","FcBulkUserSendAsVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals"};
    /**
     * Returned by getFcBulkMultiValuesTables for contact creation.
     */
    public static String[] multiValuContactAttribsTables          = {"FcBulkUserMemberOfVals","FcBulkUserCustomScriptVals","FcBulkUserProxyAddressesVals" , "FcBulkUserAuthVals" , "FcBulkUserUnAuthVals","FcBulkUserSelectedIamAppVals","FcBulkExchOnlineSingleVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals"};
    /**
     * Returned by getFcBulkMultiValuesTables for both OU creation and OU modification.
     */
    public static String[] multiValuOuAttribsTables               = {"FcBulkUserCustomScriptVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals"};
    /**
     * Returned by getFcBulkMultiValuesTables for computer creation.
     */
    public static String[] multiValuComputerAttribsTables         = {"FcBulkUserMemberOfVals","FcBulkUserCustomScriptVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals","FcBulkComputerJoinVals"};
    
/**
 * Returned by getFcBulkMultiValuesTables for shared mailbox creation.
 */
public static String[] multiValuMailboxAttribsTables = { "FcBulkUserMemberOfVals", "FcBulkUserProxyAddressesVals", "FcBulkUserAuthVals", "FcBulkUserUnAuthVals", 
    "FcBulkUserPublicDelegatesVals", "FcBulkUserProtocolSettingsVals", "FcBulkUserSelectedIamAppVals", "FcRemoteMBProxyAddressesVals", "FcBulkUserCustomScriptVals", "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals", "FcBulkUserExchUMPolicyVals", "FcBulkUserSendAsVals",
    "FcBulkUserFullAccessVals", "FcBulkUserFullAccessVals", "FcBulkMailboxFullAccessVals", "FcBulkMailboxSendOnBehalfVals", "FcBulkMailboxSendAsVals", "FcBulkExchOnlineSingleVals" };
	/**
	 * Component ids of fields that carry a naming format. getFormatId handles the same three ids,
	 * casting 9, 24 and 25 to FcNamingFormat, FcLogonName and FcSamAccountName to read the format
	 * id.
	 */
	public static ArrayList namingFormatComponentIdList = new ArrayList(Arrays
			.asList(new Integer[] { Integer.valueOf(9), Integer.valueOf(24), Integer.valueOf(25)}));

    /**
     * Cache of template category id to its IS_MODIFICATION flag. isModifyObjectCategory fills it
     * on the first lookup of each id and reads it afterwards.
     */
    public static HashMap<Long,Boolean> templateCategoryVsType = new HashMap<Long,Boolean>();
        
	/**
	 * Cache behind getTemplateCategoryDetails. An entry is added only after a load that did not
	 * throw a DataAccessException, so a failed load is tried again on the next call.
	 */
	private static HashMap<Long,Properties> templateCategoryIDVsDetails = new HashMap<Long,Properties>();
        
	/**
	 * Cache behind getTemplateActionDetails, filled on first lookup in the same way as the details
	 * cache.
	 */
	private static HashMap<Long,Properties> templateCategoryIDVsActionDetails = new HashMap<Long,Properties>();
        
	/**
	 * Cache of template group category names. removeGroupCategoryName and updateGroupCategoryName
	 * let callers drop or replace an entry after the stored name changes; otherwise
	 * getGroupCategoryName keeps returning the cached value.
	 */
	private static HashMap<Long,String> templateGroupCategoryIDVsName = new HashMap<Long,String>();
    
  	/**
  	 * Login id for which getMailBoxServerDetails skips the per-login Exchange server mapping. The
  	 * test there uses != on Long objects, so it compares references.
  	 */
  	public static Long DEFAULT_LOGIN_ID = Long.valueOf(0L);

    /**
     * Logger shared by the methods below. Most failures are printed with printStackTrace rather
     * than logged through it.
     */
    static Logger logg = Logger.getLogger("FcLogger");
    
	/**
	 * Verifies if the given componentId is valid; every id is accepted.
	 * @param componentId
	 * @return always true
	 */
	public static boolean isValidComponentId(Long componentId) {
		return true;
	}
    
    /**
     * Returns the rows of the layouts that contain the given layout field ids.
     * @param layoutFieldIdList
     * @return
     */
    public static Iterator getLayoutNameFromLayoutFieldId(ArrayList layoutFieldIdList){
        // Stays null when building or running the query throws, so callers receive null rather
        // than an empty iterator on failure.
        Iterator it = null;
        try{
            // Queries FcLayout and selects only the layout name and id.
            com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(Table.getTable("FcLayout"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
            
            // Each join steps one level down the layout tree: layout to tab, sub tab group, sub
            // tab, field group, field, and finally FcAvoidDuplicationMenuItem. A layout survives
            // only when one of its fields is in that last table.
            query.addJoin(new Join("FcLayout","FcLayoutTab",new String[]{"LAYOUT_ID"}, new String[] {"LAYOUT_ID"},2));
            query.addJoin(new Join("FcLayoutTab","FcLayoutSubTabGroup",new String[]{"TAB_ID"}, new String[] {"TAB_ID"},2));
            query.addJoin(new Join("FcLayoutSubTabGroup","FcLayoutSubTab",new String[]{"SUB_TAB_GROUP_ID"}, new String[] {"SUB_TAB_GROUP_ID"},2));
            query.addJoin(new Join("FcLayoutSubTab","FcLayoutFieldGroups",new String[]{"SUB_TAB_ID"}, new String[] {"SUB_TAB_ID"},2));
            query.addJoin(new Join("FcLayoutFieldGroups","FcLayoutFields",new String[]{"FIELD_GROUP_ID"}, new String[] {"FIELD_GROUP_ID"},2));
            query.addJoin(new Join("FcLayoutFields","FcAvoidDuplicationMenuItem",new String[]{"LAYOUT_FIELD_ID"}, new String[] {"LAYOUT_FIELD_ID"},2));
            
            // Keeps FcAvoidDuplicationMenuItem rows whose LAYOUT_FIELD_ID is among the given ids.
            // The ids are passed as an array with operator 8.
            Criteria crit = new Criteria(Column.getColumn("FcAvoidDuplicationMenuItem", "LAYOUT_FIELD_ID"), layoutFieldIdList.toArray(), 8);
            query.setCriteria(crit);
            
            DataObject dataObject = CommonUtil.getPersistenceNT().get(query); 
            // Only the FcLayout rows are handed back, carrying LAYOUT_NAME and LAYOUT_ID.
            it = dataObject.getRows("FcLayout");
        }catch(Exception e){
            e.printStackTrace();
        }
       return it;
    }
    
    /**
     * Returns the layout name for a given layout ID.
     * @param templatesList
     * @param templateId
     * @return
     */
    public static String getLayoutName(ArrayList templatesList, Long templateId) {
        // Linear scan over the Properties entries. The first entry whose LAYOUT_ID equals
        // templateId supplies the name. An empty string is returned when none matches. Every entry
        // must hold LAYOUT_ID, since equals is called on it.
        for(int i=0; i < templatesList.size(); i++) {
            Properties templateDetailProp = (Properties) templatesList.get(i);
            Long tempID = (Long) templateDetailProp.get("LAYOUT_ID");
            if(tempID.equals(templateId)) {
                return (templateDetailProp.get("LAYOUT_NAME")).toString();
            }
        }
        return "";
    }
    
    /**
     * This methods returns the Custom Field Group of the Given Layout
     * @param layoutId
     * @return
     */
    public static FcLayoutFieldGroup getCustomFieldGroup(Long layoutId){
        // The layout is rebuilt from its id with the current resource bundle on every call;
        // nothing is cached.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        FcLayout fcLayout = new FcLayout(layoutId, rb);
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
        for (int i = 0; i < fcLayoutTabList.size(); i++) {
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for (int j = 0; j < fcLayoutSubTabGroupList.size(); j++) {
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
                Boolean isCustomTab = fcLayoutSubTabGroup.getIsCustomTab();
                // Only the first custom sub tab group reached decides the result. The last field
                // group of its first sub tab is returned, or null if that sub tab has none, and
                // later custom groups are not examined.
                if(isCustomTab){
                    ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                    // Assumes a custom sub tab group always holds at least one sub tab.
                    FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(0);
                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                    int length = fcLayoutFieldGroupList.size();
                    if(length > 0){
                        return fcLayoutFieldGroupList.get(length-1);
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }
    
    /**
	 * Gets the OUName from Container
	 * @return
	 */
	public static String getOUNameFromContainer(FcFormDataContainer fcFormDataContainer){
		// An empty string is returned when no field carries a non-empty OUName attribute, or when
		// the scan throws.
		String containerName = "";
		try{
			for(Enumeration<FcLayoutField> e = fcFormDataContainer.elements(); e.hasMoreElements();){
				FcLayoutField fcLayoutField = e.nextElement();
				ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
				for (FcAttributes fcAttribute : fcAttributeList) {
					String attributeName = fcAttribute.getAttribLdapName();
					Object attribValue = fcAttribute.getAttribValue();
					// The attribute name is matched ignoring case. Null or empty values are
					// skipped, so a blank OUName never replaces a filled one.
					if(attributeName.equalsIgnoreCase("OUName") && (attribValue != null) && !(attribValue.toString().equals(""))){
						containerName = attribValue.toString();
						// The break leaves only the attribute loop, not the field loop. Scanning
						// moves on to the next field, and a later field with a non-empty OUName
						// replaces the value found earlier.
						break;
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return containerName;
	}
        /**
     * Returns the largest field group id of the given layout, or 0 if it has none.
     * @param fcLayout
     * @return
     */
    public static Long getMaxFieldGroupId(FcLayout fcLayout){
        // Collects the ids of every field group across all tabs, sub tab groups and sub tabs, so
        // the whole layout is covered.
        ArrayList fieldGroupIdList = new ArrayList();
        try{
            ArrayList<FcLayoutTab> fcLayoutTabList =  fcLayout.getFcLayoutTabList();
            for(int i=0; i<fcLayoutTabList.size(); i++){
                FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
                ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
                for(int j=0; j<fcLayoutSubTabGroupList.size(); j++){
                    FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
                    ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                    for(int k=0; k<fcLayoutSubTabList.size(); k++){
                        FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(k);
                        ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                        for(int l=0; l<fcLayoutFieldGroupList.size(); l++){
                            FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(l);
                            fieldGroupIdList.add(fcLayoutFieldGroup.getFieldGroupId());
                        }
                    }
                }
            }
            // Sorting puts the largest id last.
            Collections.sort(fieldGroupIdList);
            // Example: ids 4, 11 and 7 sort to 4, 7, 11, and 11 is returned, so
            // addAdditionalCustomFields numbers a new group 12. With no field groups, get(-1)
            // throws and the catch turns that into 0.
            return (Long) fieldGroupIdList.get(fieldGroupIdList.size()-1);
        } catch(Exception e){
            e.printStackTrace();
        }
        return 0L;
    }

	/**
	 * Add the additional Attributes of the template,which are not added in FcLayout. 
	 */
	public static ArrayList<FcLayoutField> addAdditionalCustomFields(FcLayout fcLayout, FcFormDataContainer fcFormDataContainer){
		// Delegates with no category and no LDAP check, so every additional custom attribute
		// missing from the layout is appended.
		return addAdditionalCustomFields(fcLayout, fcFormDataContainer, null, false);
	}
    /**
     * Add the additional Attributes of the template,which are not added in FcLayout. 
     */
    public static ArrayList<FcLayoutField> addAdditionalCustomFields(FcLayout fcLayout, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, boolean checkLdapAttribute){
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<FcLayoutField> addedCustomFields = new ArrayList<FcLayoutField>();
        
        // Filled from the layout before anything is appended below. It answers whether an LDAP
        // name is already part of the template.
        FcFormDataContainer layoutDataContainer = new FcFormDataContainer();
        layoutDataContainer.init(fcLayout);
        
        //In the custom sub tab group, add each additional custom field to the last visible
        //field group of its first sub tab, creating a field group when there is none
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
        for(int i=0; i<fcLayoutTabList.size(); i++){
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for(int j=0; j<fcLayoutSubTabGroupList.size(); j++){
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
                Boolean isCustomTab = fcLayoutSubTabGroup.getIsCustomTab();
                if(isCustomTab){
                    ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                    // Assumes the custom sub tab group has at least one sub tab; only the first
                    // one receives the added fields.
                    FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(0);
                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                    FcLayoutFieldGroup fcLayoutFieldGroup = null;
                    int length = fcLayoutFieldGroupList.size();
                    // A custom sub tab with no field groups gets a new one. It is numbered one
                    // above the largest field group id in the layout, titled from the resource
                    // bundle, visible, two-column and first in sequence, and it is appended to the
                    // sub tab so later calls reuse it.
                    if(length == 0){
                        JSONObject fcLayoutFieldGroupObj = new JSONObject();
                        try {
                            fcLayoutFieldGroupObj.put("fieldGroupId", getMaxFieldGroupId(fcLayout)+1); //Long
                            fcLayoutFieldGroupObj.put("subTabId", fcLayoutSubTab.getSubTabId()); //Long
                            fcLayoutFieldGroupObj.put("fieldGroupName", rb.getString("admp.mgmt.user_mgmt.cre_single_user.heading_custom_attributes")); //String
                            fcLayoutFieldGroupObj.put("description", ""); //String
                            fcLayoutFieldGroupObj.put("fieldGroupSeq", 1); //int
                            fcLayoutFieldGroupObj.put("isHidden", false); //Boolean
                            fcLayoutFieldGroupObj.put("isSingleColumn", false); //Boolean
                            JSONArray fcRhsLayoutFieldArray = new JSONArray();//ArrayList<FcLayoutField>
                            fcLayoutFieldGroupObj.put("FcRhsLayoutField", fcRhsLayoutFieldArray);
                            
                            fcLayoutFieldGroup = new FcLayoutFieldGroup();
                            fcLayoutFieldGroup.init(fcLayoutFieldGroupObj);
                            //Add this newly created Custom FieldGroup to the Custom Sub Tab
                            fcLayoutSubTab.getFcLayoutFieldGroupsList().add(fcLayoutFieldGroup);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if(length > 0){
                        // With existing groups, fields go into the last visible field group, or
                        // into the last group when all are hidden.
                        fcLayoutFieldGroup = getVisibleLastCustomFieldGroup(fcLayoutFieldGroupList);
                    } else {
                        return addedCustomFields;
                    }
                    // New fields go after the existing ones: fieldsListSize starts at the current
                    // count and each appended field takes the next sequence number.
                    Long fieldGroupId = fcLayoutFieldGroup.getFieldGroupId();
                    int fieldsListSize = fcLayoutFieldGroup.getFcLayoutFieldsList().size();
                    
					// Walks the caller's form container, not the layout copy, so values entered in
					// the form reach the layout fields.
					Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
					while (e.hasMoreElements()) {
						FcLayoutField fcField = e.nextElement();
						//16 is the additional custom attribute component
						if (fcField.getComponentId() == 16) {
							FcAdditionalCustomAttribute fcAdditionalCustomAttribute = (FcAdditionalCustomAttribute) fcField.getIComponent();
							String ldapName = fcAdditionalCustomAttribute.getLdapName();
								// The layout lacks this LDAP name, so the field is appended. The
								// exception is when checkLdapAttribute is set and a category is
								// given: then names that isAvailableLdapAttribute finds configured
								// for that category are skipped.
								if (isAdditionalCustomFieldAvailable(layoutDataContainer, ldapName) == false) {
									if(checkLdapAttribute){
										if(templateCategoryId != null){
											if(isAvailableLdapAttribute(templateCategoryId, ldapName)){
												continue;
											}
										}
									}
									// Example: a group that already has 3 fields gives the first
									// appended field sequence 4 and the next one 5. Each is placed
									// on the RHS and tied to this group's id.
									fieldsListSize++;
									fcField.setAttribSeq(fieldsListSize);//int
									fcField.setPosition("RHS");
									fcField.setFieldGroupId(fieldGroupId);
									
									// The form container's own field object is moved into the
									// layout group, so later edits to either object show in both.
									fcLayoutFieldGroup.getFcLayoutFieldsList().add(fcField);
									addedCustomFields.add(fcField);
								} else {
									// The LDAP name already exists in the layout, so only the
									// value is copied, onto every component-16 field of the chosen
									// group with that name (compared ignoring case). The loop
									// bound includes fields appended earlier in this call.
									for (int f = 0; f < fieldsListSize; f++) {
										FcLayoutField tmpField = fcLayoutFieldGroup.getFcLayoutFieldsList().get(f);
										if (tmpField.getComponentId() == 16) {
											FcAdditionalCustomAttribute tmpAddlCustAttrComponent = (FcAdditionalCustomAttribute) tmpField.getIComponent();
											if (ldapName.equalsIgnoreCase(tmpAddlCustAttrComponent.getLdapName())) {
												tmpAddlCustAttrComponent.setLdapValue(fcAdditionalCustomAttribute.getLdapValue());
											}
										}
									}
								}
							}
						}
                }
            }
        }
        // Holds only the fields appended in this call; fields that merely received a copied value
        // are not included.
        return addedCustomFields;
    }
    
    /**
     * Exact, case-sensitive comparison of the LDAP name against every component-16 field in the
     * container. Any exception, such as a failed cast, is printed and yields false.
     */
    public static boolean isAdditionalCustomFieldAvailable(FcFormDataContainer fcFormDataContainer, String cusotmLdapName){
        try{
            for(Enumeration<FcLayoutField> ee = fcFormDataContainer.elements(); ee.hasMoreElements();){
                FcLayoutField fcLayoutF = ee.nextElement();
                if(fcLayoutF.getComponentId() == 16){
                    FcAdditionalCustomAttribute fcAdditionalCustomAttribute = (FcAdditionalCustomAttribute) fcLayoutF.getIComponent();
                    String ldapName = fcAdditionalCustomAttribute.getLdapName();
                    if(ldapName.equals(cusotmLdapName)){
                        return true;
                    }
                }
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }
    
    /**
     * True only for a writable, visible field with the given id whose component, cast to
     * FcMemberOfWithPG, reports member-of authorization. A field of another component type fails
     * the cast, and the catch returns false.
     */
    public static boolean isGivenFieldAvailableAndAuthorized(FcFormDataContainer fcFormDataContainer, Long fieldId){
        try{
            for(Enumeration<FcLayoutField> ee = fcFormDataContainer.elements(); ee.hasMoreElements();){
            	FcLayoutField fcLayoutF = ee.nextElement();
            	if(!fcLayoutF.getIsReadOnly() && !fcLayoutF.getIsHidden()){ //Allows Writable and Visible fields
            		if(fcLayoutF.getFieldId().equals(fieldId)){
            			FcMemberOfWithPG fcMemberOfWithPG = (FcMemberOfWithPG)fcLayoutF.getIComponent();
            			if(fcMemberOfWithPG.getIsMemberOfAuthorized()){
            				return true;
            			}
            		}
            	}
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }
    
    /**
     * Scans from the end for the first group that is not hidden. When every group is hidden the
     * last group is returned, and null only when the list is empty. Example: groups A (visible), B
     * (hidden) give A.
     */
    private static FcLayoutFieldGroup getVisibleLastCustomFieldGroup(ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList){
        int length = fcLayoutFieldGroupList.size();
        for(int i=length-1; i>=0; i--){
            FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(i);
            if(!fcLayoutFieldGroup.getIsHidden()){
                return fcLayoutFieldGroup;
            }
        }
        // Reached only when all groups are hidden or the list is empty.
        if(fcLayoutFieldGroupList.size() > 0){
            return fcLayoutFieldGroupList.get(length-1);
        }
        return null;
    }
 
	/**
	 * Same scan as isAdditionalCustomFieldAvailable, but returns the first matching field itself.
	 * Null is returned when there is no match or the scan throws.
	 */
	public static FcLayoutField getAdditionalCustomField(FcFormDataContainer fcFormDataContainer, String cusotmLdapName){
		try{
			for(Enumeration<FcLayoutField> ee = fcFormDataContainer.elements(); ee.hasMoreElements();){
				FcLayoutField fcLayoutF = ee.nextElement();
				if(fcLayoutF.getComponentId() == 16){
					FcAdditionalCustomAttribute fcAdditionalCustomAttribute = (FcAdditionalCustomAttribute) fcLayoutF.getIComponent();
					String ldapName = fcAdditionalCustomAttribute.getLdapName();
					if(ldapName.equals(cusotmLdapName)){
						return fcLayoutF;
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return null;
	}

	    /**
	     * Component ids 9, 24 and 25 are cast to the component class that exposes their format id.
	     * Any other component id gives null.
	     */
	    public static Long getFormatId(FcLayoutField fcLayoutField) {
	        final int componentId = fcLayoutField.getComponentId().intValue();
	        if(componentId == 9) {
	            return ((FcNamingFormat) fcLayoutField.getIComponent()).getFormatId();
	        }
	        else if(componentId == 24) {
	            return ((FcLogonName) fcLayoutField.getIComponent()).getFormatId();
	        }
	        else if(componentId == 25) {
	            return ((FcSamAccountName) fcLayoutField.getIComponent()).getFormatId();
	        }
	        return null;
	    }

	    /**
	     * Texts longer than 18 characters are cut to their first 15 plus three dots, so the result
	     * never exceeds 18. Example: a 20-character name keeps 15 characters and ends in '...'.
	     * Null and short texts pass through unchanged.
	     */
	    public static String getAttribDisplayText(String fieldName){
	    	String attribDisplayText = fieldName;
	    	int fieldTextLength =18;
	        if(attribDisplayText != null && attribDisplayText.length() > fieldTextLength){
	        	attribDisplayText = attribDisplayText.substring(0,fieldTextLength-3);
	        	attribDisplayText += "...";
	        	}
	    	
	    	return attribDisplayText;
	    }

	    /**
	     * Picks the domain computers group for computer creation or modification categories and
	     * the domain users group otherwise, reading DN, name and unique id. A null category counts
	     * as not a computer category.
	     */
	    public static FcOption getDefaultGroupOption(Long templateCategoryId, String domainName, Long loginId) {
	        final FcOption fcOption = new FcOption();
	        try {
	            Properties groupProps = null;
	            String[] columns = new String[]{"DISTINGUISHED_NAME", "GROUP_NAME", "UNIQUE_ID"};
	            if(templateCategoryId != null && (templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId))) {
	                groupProps = GroupHandler.getDomainComputersGroupProps(domainName, loginId, columns);
	            }
	            else {
	                groupProps = GroupHandler.getDomainUsersGroupProps(domainName, loginId, columns);
	            }
	            // Only the admin login triggers a refresh of the domain's group data, followed by
	            // one retry of the same lookup. Other logins keep the null result.
	            if(groupProps == null && loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
	                final String[] refreshList = {"Group"};
	                DomainHandler.updateDomainDatas(domainName, loginId, refreshList);
	                if(templateCategoryId != null && (templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId))) {
	                    groupProps = GroupHandler.getDomainComputersGroupProps(domainName, loginId, columns);
	                }
	                else {
	                    groupProps = GroupHandler.getDomainUsersGroupProps(domainName, loginId, columns);
	                }
	            }
	            // With no group found, or on any exception, the returned FcOption has neither
	            // value nor label set.
	            if(groupProps != null && !groupProps.isEmpty()) {
	                fcOption.setValue(groupProps.getProperty("DISTINGUISHED_NAME"));
	                fcOption.setLabel(groupProps.getProperty("GROUP_NAME"));
	            }
	        }
	        catch(Exception e) {
	            e.printStackTrace();
	        }
	        return fcOption;
	    }

	    /**
	     * Two-step lookup: first the sub tabs under the category's tabs, then, among those sub
	     * tabs, the field group flagged as the custom attribute group.
	     */
	    public static Long getLHScustomFieldGroupId(final Long templateCategoryId) {
	        DataObject dataObj = null;
	        try {
	            // These three criteria link FcTab, FcSubTabGroup and FcSubTab by column equality,
	            // so one get over the table list returns the matching rows of all three.
	            Criteria crit = new Criteria(Column.getColumn("FcTab", "TEMPLATE_CATEGORY_ID"), (Object)templateCategoryId, 0);
	            crit = crit.and(new Criteria(Column.getColumn("FcTab", "TAB_ID"), (Object)Column.getColumn("FcSubTabGroup", "TAB_ID"), 0));
	            crit = crit.and(new Criteria(Column.getColumn("FcSubTabGroup", "SUB_TAB_GROUP_ID"), (Object)Column.getColumn("FcSubTab", "SUB_TAB_GROUP_ID"), 0));
	            final ArrayList tableList = new ArrayList();
	            tableList.add("FcTab");
	            tableList.add("FcSubTabGroup");
	            tableList.add("FcSubTab");
	            dataObj = CommonUtil.getPersistence().get(tableList, crit);
	            final ArrayList subTabList = new ArrayList();
	            Iterator it = dataObj.getRows("FcSubTab");
	            while (it.hasNext()) {
	                final Row r = (Row)it.next();
	                subTabList.add(r.get("SUB_TAB_ID"));
	            }
	            // Field groups whose SUB_TAB_ID is in the collected list (operator 8) and whose
	            // IS_CUSTOM_ATTR_FIELD_GROUP is true.
	            crit = new Criteria(Column.getColumn("FcFieldGroups", "SUB_TAB_ID"), subTabList.toArray(), 8);
	            crit = crit.and(new Criteria(Column.getColumn("FcFieldGroups", "IS_CUSTOM_ATTR_FIELD_GROUP"), (Object)true, 0));
	            final DataObject dObj = CommonUtil.getPersistence().get("FcFieldGroups", crit);
	            final Iterator it1 = dObj.getRows("FcFieldGroups");
	            // No flagged group gives null. If several match, the first row returned wins.
	            if(!it1.hasNext()) {
	                return null;
	            }
	            final Row r = (Row)it1.next();
	            return (Long)r.get("FIELD_GROUP_ID");
	        }
	        catch(Exception ex) {
	            ex.printStackTrace();
	            return null;
	        }
	    }

	    /**
	     * Uses compareTo, so equal values held in different Long objects still match. A null
	     * element or a null id throws.
	     */
	    public static boolean containsValue(Long[] longArray, Long id){
	    	for(Long val:longArray){
	    		if(val.compareTo(id)==0){
	    			return true;	    			
	    		}
	    	}
	    	return false;
	    }

	    public static Long getCustomLhsSubTabId(Long templateCategoryId){
	    	// Default returned when the category has no custom sub tab group.
	    	Long customLhsSubTabId	= 1L;
	    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	    	ArrayList<FcTab> tabList = FcLayoutViewHandler.getTabList(templateCategoryId, rb);
	    	
	    	for(FcTab tab:tabList){	    		
	    		ArrayList<FcSubTabGroup> subTabGroupList = tab.fcSubTabGroupList;
	    		for(FcSubTabGroup subTabGroup:subTabGroupList){
	    			// The loop does not stop at a match, so the first sub tab of the last custom
	    			// sub tab group in tab order is returned. Each custom group must hold at least
	    			// one sub tab.
	    			if(subTabGroup.isCustomTab){
	    				ArrayList<FcSubTab> subTabList =  subTabGroup.fcSubTabList;
	    				FcSubTab firstSubTab = subTabList.get(0);
	    				customLhsSubTabId = firstSubTab.subTabId;
	    			}
	    		}
	    	} 	    	    	
	    	return customLhsSubTabId;
	    }

	    /**
	     * Loads IS_MODIFICATION once per category and caches it. The containsKey test sits outside
	     * the lock, so two threads may both load the value; the second put stores the same flag
	     * again.
	     */
	    public static boolean isModifyObjectCategory(Long templateCategoryId){
	    	if(!templateCategoryVsType.containsKey(templateCategoryId)){
	    		Properties prop = FcLayoutViewHandler.getTemplateCategoryDetails(templateCategoryId);
	    		synchronized(templateCategoryVsType){
	    			templateCategoryVsType.put(templateCategoryId, (Boolean)prop.get("IS_MODIFICATION"));
	    		}
	    	}
	    	
	    	return templateCategoryVsType.get(templateCategoryId);
	    }

	    /**
	     * True when any sub tab group of the tab is flagged as an option tab; false for a tab with
	     * none.
	     */
	    public static boolean isOptionTab(FcLayoutTab fcLayoutTab) {
	    	
	    	for(FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutTab.fcLayoutSubTabGroupList) {
	    		if(fcLayoutSubTabGroup.getIsOptionTab()){
	    			return true;
	    		}
	    	}
	    	return false;
	    }

	    public static String getDomainDNSName(String domainName){		
			// Passes the DomainHandler result straight through.
			String upnSuffix = DomainHandler.getDomainDNSName(domainName);
			return upnSuffix;
		}

	    /**
	     * Builds a field from the JSON that FcLayoutViewHandler.getFieldDetails returns, then
	     * creates its component. Exceptions are dropped silently, so a missing key leaves the
	     * field only partly filled, and without a component when the failure comes before
	     * initComponentObject.
	     */
	    public static FcLayoutField getLayoutFieldObj(Long fieldId) {
			FcLayoutField fcLayoutField = new FcLayoutField();
			try {
				JSONObject lhsFieldObj = new JSONObject(FcLayoutViewHandler.getFieldDetails(fieldId));
				
				fcLayoutField.setFieldId(lhsFieldObj.getLong("fieldId"));
				fcLayoutField.setComponentId(lhsFieldObj.getLong("defaultComponentId"));
				fcLayoutField.setIsDomainSpecificField(lhsFieldObj.getBoolean("isDomainSpecificField"));
				fcLayoutField.setDomainSpecificDataProviderClassName(lhsFieldObj.getString("domainSpecificDataProviderClassName"));
				fcLayoutField.setValidationIds(lhsFieldObj.get("validationIds").toString());
				fcLayoutField.setAttribDisplayText(lhsFieldObj.getString("attribDisplayText"));
				// Runs last because it creates the component from the component id and other
				// settings set above.
				fcLayoutField.initComponentObject();
				
			} catch (Exception e) {
				
			}
			return fcLayoutField;
		}

	    /**
	     * For each field group, gathers the fields whose fieldGroupId equals the group's and
	     * stores them under "fields" in that group object, so fieldGroupDetailsJsonArray is
	     * changed in place. Fields whose group id matches no group are left out. The cost is one
	     * comparison per group-field pair.
	     */
	    public static void splitFieldsToGroup(JSONArray fieldDetailsArray,JSONArray fieldGroupDetailsJsonArray) {
			try {
				for(int i=0;i<fieldGroupDetailsJsonArray.length();i++) {
					JSONObject fieldGroupObj = fieldGroupDetailsJsonArray.getJSONObject(i);
					Long fieldGroupId = fieldGroupObj.getLong("fieldGroupId");
					
					JSONArray fieldsInArray = new JSONArray();
					for(int j=0;j<fieldDetailsArray.length();j++) {
						JSONObject fieldObj = fieldDetailsArray.getJSONObject(j);
						Long fgId = fieldObj.getLong("fieldGroupId");
						if(fieldGroupId.compareTo(fgId) == 0) {
							fieldsInArray.put(fieldObj);
						}
					}
					fieldGroupObj.put("fields",fieldsInArray);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	    /**
	     * An empty array counts as satisfied. Without grouping, statuses fold left to right, each
	     * later entry joining with its own processMatchCriteria; the first entry's criteria is
	     * unused. Example: true, false, true with criteria -, and, or gives (true && false) ||
	     * true, which is true. An exception leaves the default false.
	     */
	    public static boolean isConditionsSatisfied(JSONArray critFieldsStatusArray,Boolean isConditionGroupingFlow) {
			boolean returnValue = false;	
			try {
				if(critFieldsStatusArray.length() > 0 ) {
					ArrayList<Boolean> statusList = new ArrayList<Boolean>();
					ArrayList<Integer> criListIndex = new ArrayList<Integer>();
					ArrayList<String> matchList = new ArrayList<String>();
					JSONObject firstFieldObj = critFieldsStatusArray.getJSONObject(0);
					boolean resultStatus = firstFieldObj.getBoolean("status");
					// In the grouping flow every status, its processingLevel (default 1) and its
					// match criteria are collected. CriteriaBuilderUtil then builds an expression
					// string from the levels and criteria and evaluates it against the statuses.
					if(isConditionGroupingFlow) {
						statusList.add(resultStatus);
						criListIndex.add(firstFieldObj.optInt("processingLevel",1));
						matchList.add(firstFieldObj.getString("processMatchCriteria"));
					}
					for(int i=1;i<critFieldsStatusArray.length();i++) {
						
						JSONObject secondFieldObj = critFieldsStatusArray.getJSONObject(i);
						boolean secondFieldStatus = secondFieldObj.getBoolean("status");
						if(isConditionGroupingFlow) {
							statusList.add(secondFieldStatus);
							criListIndex.add(secondFieldObj.optInt("processingLevel",1));
							matchList.add(secondFieldObj.getString("processMatchCriteria"));
						}
						else {
							String nextFieldMatchCriteria = secondFieldObj.getString("processMatchCriteria");
							// Only "or", in any case, gives OR. Every other criteria value,
							// including a misspelled one, joins with AND.
							if(nextFieldMatchCriteria.equalsIgnoreCase("or")) {
								resultStatus = (resultStatus || secondFieldStatus);
							}
							else {
								resultStatus = (resultStatus && secondFieldStatus);
							}
						}
					}
					if(isConditionGroupingFlow) {
						String criteriaString = CriteriaBuilderUtil.getCriteriaString(criListIndex, matchList);
						// An empty expression leaves the first entry's status as the result.
						if(!criteriaString.equalsIgnoreCase("")) {
							resultStatus = CriteriaBuilderUtil.evaluateBooleanFilters(criteriaString, statusList);
						}
					}
					returnValue = resultStatus;
				}
				else {
					returnValue = true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
	    	return returnValue;
	    }

	    /**
	     * Accepts year, month and day separated by '/' or '-', in that order, and returns the file
	     * time of local midnight of that day. Input with neither separator leaves the tokenizer
	     * null and throws. Fewer than three tokens throws when the array is indexed.
	     */
	    public static Long getLongValueFromDate(String dateString){
	    	StringTokenizer dateTokenizer = null;
	    	if(dateString.contains("/")) {
			dateTokenizer = new StringTokenizer(dateString, "/");
			}
			else if(dateString.contains("-")) {
				dateTokenizer = new StringTokenizer(dateString, "-");
			}
			int count = dateTokenizer.countTokens();
			int [] dateArray = new int[count];
			for(int i = 0; i < count; i++){
				dateArray[i] = Integer.parseInt(dateTokenizer.nextToken());
			}
			Calendar calendar = Calendar.getInstance();
			// Calendar months count from 0, hence the -1: tokens y, 5, 17 set month index 4 at
			// 00:00:00. Milliseconds are cleared on the next line because this six-field set
			// leaves the current millisecond value in place.
			calendar.set(dateArray[0],dateArray[1]-1,dateArray[2],0,0,0);
			calendar.set(Calendar.MILLISECOND,0);
			Long fileTime = DateTimeUtil.getFileTimeFromSystemTime(calendar.getTimeInMillis());
			
			return fileTime;
	    }

	    /**
	     * Field ids are the container's keys. The result is the largest key, but never below
	     * 50000. Example: keys 12 and 340 give 50000, keys 12 and 50007 give 50007, so
	     * createAdditionalCustomField numbers new fields from 50001 upward.
	     */
	    public static Long getMaxFieldId(FcFormDataContainer fcFormDataContainer) {
			Set set = fcFormDataContainer.keySet();
			ArrayList list = new ArrayList(set);
			// Sorting needs every key to be a mutually comparable Long; the largest ends up last.
			Collections.sort(list);
			Long returnVal = 50000L;
			if(list.size() > 0) {
				Long maxVal = (Long) list.get(list.size()-1);
				if(maxVal > returnVal) {
					return maxVal;
				}				
			}
			
			return returnVal;
		}

	    /**
	     * Creates a detached component-16 field. Its id is one above getMaxFieldId, its other
	     * settings come from the category's template field for component 16, and the given LDAP
	     * name is set on its component. The field is not put into the container here.
	     */
	    public static FcLayoutField createAdditionalCustomField(Long templateCategoryId,FcFormDataContainer fcFormDataContainer,String ldapName,AdventNetResourceBundle rb) {
			Long maxFieldId = getMaxFieldId(fcFormDataContainer);
			FcLayoutField fcLayoutField = new FcLayoutField();
			try {
				// Finds which field id the category uses for component 16, then reads that field's
				// stored definition.
				Long fieldId = FcLayoutViewHandler.getFieldIdFromComponentId(templateCategoryId,16);
				String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
				JSONObject  fieldJsonObj = new JSONObject(fieldDetailsStr);
				fcLayoutField.setFieldId(maxFieldId + 1);
				fcLayoutField.setAttribDisplayText(rb.getString(fieldJsonObj.getString("fieldName")));
				fcLayoutField.setComponentId(fieldJsonObj.getLong("defaultComponentId"));
				fcLayoutField.setIsDomainSpecificField(fieldJsonObj.getBoolean("isDomainSpecificField"));
				fcLayoutField.setIsCustomField(fieldJsonObj.getBoolean("isCustomField"));
				fcLayoutField.setDomainSpecificDataProviderClassName(fieldJsonObj.getString("domainSpecificDataProviderClassName"));
				fcLayoutField.setValidationIds(fieldJsonObj.get("validationIds").toString());
				fcLayoutField.setFieldGroupId(fieldJsonObj.getLong("fieldGroupId"));
				// Must run before the casts below, which read the component it creates. The
				// component keeps the template's real field id through setExactFieldId, while the
				// field itself carries the generated id.
				fcLayoutField.initComponentObject();
				fcLayoutField.setIamAppId(ACTIVE_DIRECTORY_APPID);
				
				((FcAdditionalCustomAttribute)fcLayoutField.getIComponent()).setExactFieldId(fieldJsonObj.getLong("fieldId"));
				((FcAdditionalCustomAttribute)fcLayoutField.getIComponent()).setLdapName(ldapName);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fcLayoutField;
		}

	    /**
	     * Maps creation categories, and user modification, to a fixed action id per object type.
	     * User creation returns one only when its category is not flagged as a modification
	     * category. Unmatched categories give null.
	     */
	    public static Long getAdditionalCustomAttrActionId(Long templateCategoryId) {
			if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId)==0 ) {
				boolean isModificationCategory = isModifyObjectCategory(templateCategoryId);
				if(!isModificationCategory) {
					return 1601L;
				}
				
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId)==0 ) {
				return 5131L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)==0 ) {
				return 6009L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId)==0 ) {
				return 5623L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId)==0 ) {
				return 53030L;
			}
			else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0 ) {
				return 1602L;
			}
			
			return null;
		}

	    /**
	     * Writes one custom attribute value for an object into the bulk custom attribute table
	     * held in dataObj. Nothing is persisted here; the caller commits dataObj.
	     */
	    public static void addCustomAttribRow(DataObject dataObj,Long templateCategoryId,String ldapName,String ldpaValue,Long objectIndexId,Integer objectIndexType) throws DataAccessException {
			
	        String bulkLayoutTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
	        
	        // For these two index types any earlier row for the same object, type and attribute
	        // name is deleted first, so the new row replaces it. Other index types keep earlier
	        // rows and gain another.
	        if(objectIndexType.intValue() == FcExecuteActionConstants.userDataId
	        		|| objectIndexType.intValue() == FcExecuteActionConstants.adDataId) {
	        	
				Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), (Object) objectIndexId, 0);
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), (Object) objectIndexType, 0));
				cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "CUSTOM_ATTRIB_NAME"), (Object) ldapName, 0));
				dataObj.deleteRows(bulkLayoutTableName, cri);
	        }
			Row customAttribRow = new Row(bulkLayoutTableName);
			customAttribRow.set("OBJECT_INDEX_ID", objectIndexId);
			customAttribRow.set("OBJECT_INDEX_TYPE", objectIndexType);
			customAttribRow.set("CUSTOM_ATTRIB_NAME", ldapName);
			customAttribRow.set("CUSTOM_ATTRIB_VALUE", ldpaValue);	                                                
			dataObj.addRow(customAttribRow);
		
    }

	    /**
	     * Linear scan for the row holding both the given OBJECT_INDEX_ID and OBJECT_INDEX_TYPE.
	     * Null is returned when none matches or the scan throws.
	     */
	    public static Row getObjectIndexRow(DataObject dataObj,String tableName,Long objectIndexId,Integer objectIndexType) {
			Row row = null;
			try {
				Iterator it = dataObj.getRows(tableName);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Long id = (Long) r.get("OBJECT_INDEX_ID");
					Integer indexType = (Integer) r.get("OBJECT_INDEX_TYPE");
	
					// Both values are compared with equals, so the type must be an Integer and the
					// id a Long for a match.
					if (id.equals(objectIndexId) && indexType.equals(objectIndexType)) {
						return r;
					}
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return row;
		}

	    public static String[] getFcBulkMultiValuesTables(Long templateCategoryId){
	    	
	    
	    	// Categories not listed below give null, so callers must check before iterating.
	    	if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId)==0 ) {
	    		return multiValuUserAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId)==0 ){
	    		return multiValuOuAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId)==0 ){
	    		return multiValuComputerAttribsTables;
	    	}  else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId)==0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId)==0){
	    		return multiValuGroupAttribsTables;
	    	}  else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId)==0 ){
	    		return multiValuContactAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId)==0 ){
	    		return multiValuUserAttribsTables;
	    	} else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId)==0 ){
	    		return multiValuOuAttribsTables;
	    	}  else if(templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId)==0){
	    		return multiValuMailboxAttribsTables;
	    	}
	    	
	    	return null;
	    	
	    }

	    public static String[] getFcBulkMultiValuesTableDisplayNames(Long templateCategoryId){
	    	
		    
	    	// Only user creation has display names. Every other category, user modification
	    	// included, gives null.
	    	if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId)==0 ) {
	    		return multiValueUserAttribsDispNames;
	    	} else {
	    		return null;
	    	}	    
	    	
	    	
	    }

    public static String getSingleValueTableName(Long templateCategoryId) {
        String TABLE_NAME=null;

        // Every recognised category maps to the same table name. An unrecognised category gives
        // null.
        if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        } else if(templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            TABLE_NAME = "FcBulkUserSingleVals";
        }

        return TABLE_NAME;
    }

    public static String getFcBulkCustomAttrTableName(Long templateCategoryId) {
        String TABLE_NAME=null;
        // The category is not consulted; every category shares this one custom attribute table.
        TABLE_NAME = "FcBulkUserCustomAttrVals";

        return TABLE_NAME;
    }

    public static String getContainerFieldValue(Long layoutId, AdventNetResourceBundle rb) {
        // Uses the layout without a domain.
        return getContainerFieldValue(layoutId, null, rb);
    }

    /**
     * Returns the DN held by the layout's container field. An empty string is returned when the
     * layout has no such field or the lookup throws.
     */
    public static String getContainerFieldValue(Long layoutId, String domainName, AdventNetResourceBundle rb) {
        try {
            FcLayoutField containerField = getContainerField(layoutId, domainName, rb);

            if(containerField == null)  return "";

            return ((FcSelectContainer)containerField.getIComponent()).getDn();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static FcLayoutField getContainerField(Long layoutId, AdventNetResourceBundle rb) {
        return getContainerField(layoutId, null, rb);
    }

    public static FcLayoutField getContainerField(Long layoutId, String domainName, AdventNetResourceBundle rb) {
        FcLayout fcLayout = null;

        // A domain name selects the FcLayout constructor that takes it; otherwise the constructor
        // without a domain is used.
        if(domainName != null) {
            fcLayout = new FcLayout(layoutId, rb, domainName);
        }else {
            fcLayout = new FcLayout(layoutId, rb);
        }

        return getContainerField(fcLayout, rb);
    }

    /**
     * Depth-first walk over tabs, sub tab groups, sub tabs, field groups and fields. The first
     * field with component id 7 is returned; its component is the FcSelectContainer that
     * getContainerFieldValue reads. Null when none exists.
     */
    public static FcLayoutField getContainerField(FcLayout fcLayout, AdventNetResourceBundle rb) {
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();

        for(int i=0;i<fcLayoutTabList.size();i++) {
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);

            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for(int j=0;j<fcLayoutSubTabGroupList.size();j++) {
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);

                ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                for(int k=0;k<fcLayoutSubTabList.size();k++) {
                    FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(k);

                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                     for(int l=0;l<fcLayoutFieldGroupList.size();l++) {
                        FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(l);

                        ArrayList<FcLayoutField> fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
                        for(int m=0;m<fcLayoutFieldsList.size();m++) {
                           FcLayoutField fcLayoutField = fcLayoutFieldsList.get(m);

                           // component id of the select-container field
                           if(fcLayoutField.getComponentId().intValue() == 7) {
                            return fcLayoutField;
                           }
                       }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same walk as getContainerField for any component id, compared by int value. Null or empty
     * field lists are skipped. Null when no field has the id.
     */
    public static FcLayoutField getLayoutField(FcLayout fcLayout, Long layoutComponentId) {
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
        for (FcLayoutTab fcLayoutTab : fcLayoutTabList) {
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupsList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for (FcLayoutSubTabGroup fcLayoutSubTabGroup : fcLayoutSubTabGroupsList) {
                ArrayList<FcLayoutSubTab> fcLayoutSubTabsList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                for (FcLayoutSubTab fcLayoutSubTab : fcLayoutSubTabsList) {
                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupsList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                    for (FcLayoutFieldGroup fcLayoutFieldGroup : fcLayoutFieldGroupsList) {
                        ArrayList<FcLayoutField> fcLayoutFieldsList = fcLayoutFieldGroup.getFcLayoutFieldsList();
                        if(fcLayoutFieldsList == null || fcLayoutFieldsList.size() <= 0) {
                            continue;
                        }
                        for (int i=0;i<fcLayoutFieldsList.size();i++) {
                            FcLayoutField fcLayoutField = fcLayoutFieldsList.get(i);
                            if(fcLayoutField.getComponentId().intValue() == layoutComponentId.intValue())  return fcLayoutField;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Splits on ';' only where it is not preceded by a backslash, so escaped separators stay
     * inside a value with the backslash kept. Example: a;b\;c;;d gives a, b\;c and d. Empty pieces
     * are dropped before trimming, so a piece of only spaces becomes an empty string.
     */
    public static String[] getMultiValuesFromCSV(String str) {
        String[] multiValuesArray = str.split("(?<!\\\\);");
        List<String> list = new ArrayList<>();
        for (String s : multiValuesArray) {
           if(s!=null && s.length() > 0) {
             list.add(s.trim());
           }
        }
        multiValuesArray = list.toArray(new String[list.size()]);

        return multiValuesArray;
    }

    /**
     * Same split and filtering as getMultiValuesFromCSV, returned as an ArrayList.
     */
    public static ArrayList<String> getMultiValueListFromCSV(String str) {
        String[] multiValuesArray = str.split("(?<!\\\\);");
        ArrayList<String> list = new ArrayList<>();
        for (String s : multiValuesArray) {
           if(s!=null && s.length() > 0) {
             list.add(s.trim());
           }
        }
        return list;
    }

    /**
     * Tries, in order: group names by DN, mailbox object names by DN, mailbox store names by store
     * DN, and remote domain names by domain name. It stops at the first non-blank result and is
     * empty when none match.
     */
    public static String getDisplayNameFromDN(String dn) {

        String displayName = getGroupDisplayName("ADSMGroupGeneralDetails","GROUP_NAME", dn);
        if ((displayName == null) || (displayName.trim().length()==0)) {
            displayName = getGroupDisplayName("ADSMMailBoxObjects","NAME", dn);
        }
         if ((displayName == null) || (displayName.trim().length()==0)) {
            displayName = getGroupDisplayName("ADSMMailBoxStores","STORE_NAME","STORE_DISTINGUISHED_NAME", dn);
        }
        if ((displayName == null) || (displayName.trim().length()==0)) {
            displayName = getGroupDisplayName("ADSMRemoteDomains","NAME","REMOTE_DOMAIN_NAME", dn);
        }
        return displayName;
    }

    /**
     * Looks up the row whose DISTINGUISHED_NAME equals the trimmed DN and returns columnName from
     * the first such row. An empty string is returned when nothing matches or on error.
     */
    public static String getGroupDisplayName(String tableName, String columnName, String dn){

            String displayName = "";
            try{
                Criteria criteria = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),dn.trim(),0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName,criteria);
                if((dataObject!=null) && (!dataObject.isEmpty())){
                    Row row = dataObject.getRow(tableName);
                    displayName = (String)row.get(columnName);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
       return displayName;
    }

     /**
      * Same as the three-argument form, but matches on iColumn and returns rColumn.
      */
     public static String getGroupDisplayName(String tableName, String rColumn, String iColumn, String dn){

            String displayName = "";
            try{
                Criteria criteria = new Criteria(Column.getColumn(tableName,iColumn),dn.trim(),0);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName,criteria);
                if((dataObject!=null) && (!dataObject.isEmpty())){
                    Row row = dataObject.getRow(tableName);
                    displayName = (String)row.get(rColumn);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
       return displayName;
    }

    /**
     * Case-insensitive match against the DOMAIN_NAME of each entry in DomainUtil's domain list.
     */
    public static boolean getIsADDomain(String domainName) {

        ArrayList domainList = DomainUtil.getDomainList();
        Properties domainProp = null;
        String domain;
        for (int i = 0; i<domainList.size(); i++){
            domainProp      = (Properties)domainList.get(i);
            domain = (String)domainProp.get("DOMAIN_NAME");
            if(domain.equalsIgnoreCase(domainName)){
                return true;
            }
        }
        return false;
    }

    public static ArrayList getValuesFromTable(String[] tableName, String[] requiredColumn, String criteriaColumn, ArrayList searchList) {
         // Delegates without the IS_DELETED filter.
         return getValuesFromTable(tableName, requiredColumn, criteriaColumn, searchList, false);
    }

    public static ArrayList getValuesFromTable(String[] tableName, String[] requiredColumn, String criteriaColumn, ArrayList searchList, boolean checkIsDeleted) {
        // Delegates with HTML escaping of the returned values.
        return getValuesFromTable(tableName, requiredColumn, criteriaColumn, searchList, checkIsDeleted, true );

    }

    public static ArrayList getValuesFromTable(String[] tableName, String[] requiredColumn, String criteriaColumn, ArrayList searchList, boolean checkIsDeleted, boolean escapeHTML) {
        ArrayList resultList = new ArrayList();
     try{
            
            // A null array from StrUtil skips every query and returns an empty list.
            String[] searchArray = StrUtil.getStringArray(searchList);
            if(searchArray != null){
                for(int m=0;m<tableName.length;m++){
                    Criteria criteria = null;
                    // For O365Groups an OBJECT_ID search runs against GROUP_ID. Below, GROUP_ID is
                    // read but stored under the OBJECT_ID key, so callers see one key for every
                    // table.
                    if (criteriaColumn.equals("OBJECT_ID") && tableName[m].equals("O365Groups")) {
                         criteria = new Criteria(Column.getColumn(tableName[m], "GROUP_ID"), searchArray, 8);
                    } else {
                        criteria = new Criteria(Column.getColumn(tableName[m], criteriaColumn), searchArray, 8);
                    }

                    // IS_DELETED is compared with the integer 1 for most tables and with Boolean
                    // false for O365Users, O365Groups and O365Contacts.
                    if(checkIsDeleted){
                        if(!tableName[m].equals("O365Users") && !tableName[m].equals("O365Groups") && !tableName[m].equals("O365Contacts")){
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName[m], "IS_DELETED"), 1, 0));
                        } else {
                            criteria = criteria.and(new Criteria(Column.getColumn(tableName[m], "IS_DELETED"), false, 0));
                        }
                    }
                    // One query per table; results of all tables go into one list in the order of
                    // tableName.
                    DataObject dataObject = CommonUtil.getPersistence().get(tableName[m], criteria);
                    Iterator it = dataObject.getRows(tableName[m]);
                    while( it.hasNext() ){
                        Row r = (Row)it.next();
                        Properties p = new Properties();
                        for(int i=0; i< requiredColumn.length; i++){
                            String s = (String)requiredColumn[i];
                            String propName     = s;
                            if(tableName[m].equals("O365Groups") && s.equals("OBJECT_ID") ){
                               s = "GROUP_ID";
                            }
                            // Null columns are left out, since Properties cannot hold null values.
                            // The rest are HTML-escaped unless escapeHTML is false.
                            if (r.get(s)!= null){
                            p.put(propName,escapeHTML? EscapeUtil.escSplCharsAsHTML(r.get(s)) : r.get(s));
                            }

                        }
                        resultList.add(p);
                    }
                }
            }
        }catch(Exception ex){
        ex.printStackTrace();
        }
        return resultList;
    }

    /**
     * Strips leading and trailing double quotes from each value. For EMAIL_PROXY_ADDRESSES every
     * backslash is removed as well. The duplicate test runs on the value as received, before this
     * clean-up. Example: "a\b" under EMAIL_PROXY_ADDRESSES becomes ab. A null or empty input gives
     * an empty list.
     */
    public static ArrayList<String> getEscapedList(ArrayList list, String columnName) {
        ArrayList<String> escapedList = new ArrayList<>(); 
        if (list != null && !list.isEmpty()) {
            for ( Object object : list) {
                String string = (String) object;
                if (!escapedList.contains(string)) {
                    string = string.replaceAll("(^\"+)|(\"+$)", "");
                    if (columnName.equalsIgnoreCase("EMAIL_PROXY_ADDRESSES")) {
                        string = string.replace("\\", "");
                        escapedList.add(string);
                    } else {
                        escapedList.add(string);
                    }  
                }
            }
        }
        return escapedList;
    }

    /**
     * Joins the values' string forms with ';' and no escaping. Example: x, y, z gives x;y;z; an
     * empty list gives an empty string.
     */
    public static String getSemiColonSeparatedValue(ArrayList valueList) {
        StringBuilder returnStr     = new StringBuilder();
        int valueCount       = valueList.size();
        
        for(int indx1 = 0; indx1 < valueCount; indx1++){
            returnStr.append((indx1 > 0) ? ";" : "");
            returnStr.append(valueList.get(indx1).toString());
        }
        
        return returnStr.toString();
    }

    /**
     * When no dial plan exists, a single placeholder option with an empty value is returned. The
     * list is empty only when the lookup throws.
     */
    public static ArrayList<FcOption> getExchVoicePolicyDetails(String domainName, AdventNetResourceBundle rb) {
        ArrayList<FcOption> policyOptionList = new ArrayList();
        try {
            ArrayList<Properties> policyPropList = com.adventnet.sym.adsm.common.server.ExchangeHandler.getExchangePolicy("ADSMExchUMDialPlan", domainName);

            if(policyPropList.isEmpty()) {
                FcOption option = new FcOption("", rb.getString("admp.management.usermanagement.createlync.no_dial_policy_found"));
                policyOptionList.add(option);
            }else {
                for(Properties prop: policyPropList) {
                    FcOption option = new FcOption((String)prop.get("distinguishedName"), (String)prop.get("serverName"));
                    policyOptionList.add(option);
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return policyOptionList;
    }

    /**
     * The handler returns names at index 0 and DNs at index 1. Each option's value is the DN
     * prefixed with dag__, the same form getMailBoxStoreDetails uses for DAG entries, so
     * selections from both lists line up.
     */
    public static ArrayList<FcOption> getDagDetails(String domainName) {
        ArrayList<FcOption> fcDagList = new ArrayList();
        ArrayList dag_servers         = com.adventnet.sym.adsm.common.server.ExchangeHandler.getDagDetails(domainName);
        ArrayList nameList            = null;
        ArrayList dnList              = null;

        if ( (dag_servers != null) && (dag_servers.size() > 1) ) {
            nameList    = (ArrayList)dag_servers.get(0);
            dnList      = (ArrayList)dag_servers.get(1);
        }
        for(int i=0; (dnList != null && i<dnList.size()); i++) {
            FcOption fcOption = new FcOption();
            fcOption.setValue("dag__"+(String)dnList.get(i));
            fcOption.setLabel((String)nameList.get(i));
            fcDagList.add(fcOption);
        }
        return fcDagList;
    }

    /**
     * Builds the mailbox server options: a choose-server entry with value 0; an auto-select entry
     * when the domain has an automatic mail server; then the servers, limited to those mapped to
     * the login when such a mapping exists.
     */
    public static ArrayList<FcOption> getMailBoxServerDetails(String domainName, AdventNetResourceBundle rb, Long loginId) {
        ArrayList all_mailbox_servers = ExchangeHandler.getExchangeServers(domainName, null);

        ArrayList dnList                = null;
        ArrayList nameList              = null;
        ArrayList<String> allowedExchangeDN = new ArrayList<>();
        boolean isAllowedExchangeDNAvailable = false;
        // The per-login mapping is skipped for the DEFAULT_LOGIN_ID object. A login with no mapped
        // servers sees every server.
        if (loginId != DEFAULT_LOGIN_ID) {
            allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMapping(domainName, loginId);
            isAllowedExchangeDNAvailable = allowedExchangeDN.size()>0 ? true : false;
        }
        ArrayList<FcOption> fcMailBoxServersList = new ArrayList();
        if ( (all_mailbox_servers != null) && (all_mailbox_servers.size() > 1) ) {
            nameList    = (ArrayList)all_mailbox_servers.get(0);
            dnList      = (ArrayList)all_mailbox_servers.get(1);
        }//mailbox servers
        // With no servers the list holds only a no-mail-server option with value 0.
        if(dnList!=null && dnList.size()>0) {
            
            FcOption fcOpt = new FcOption();
            fcOpt.setValue("0");
            fcOpt.setLabel(rb.getString("usermanagement.CreateMailBox.chooseAExchangeServer"));
            fcMailBoxServersList.add(fcOpt);
            Hashtable autoMailServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(domainName);
            if(autoMailServerDet.get("DOMAIN_NAME")!=null){                    //Auto Select Mailbox
                FcOption fcOption = new FcOption();
                // When the login has mapped servers, the auto-select entry points at the first
                // mapped DN instead of the domain's automatic server.
                if (isAllowedExchangeDNAvailable) {
                    fcOption.setValue(allowedExchangeDN.get(0));
                }
                else {
                    fcOption.setValue((String)autoMailServerDet.get("SERVER_DN"));
                }
                fcOption.setLabel(rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
                fcMailBoxServersList.add(fcOption);
            }
            if(isAllowedExchangeDNAvailable) {
                for(int i=0; (dnList != null && i<dnList.size()); i++) {
                    FcOption fcOption = new FcOption();
                    String exchDN = (String)dnList.get(i);
                    // Names and DNs are read at the same index, so the handler's two lists must
                    // have equal length.
                    if(allowedExchangeDN.contains(exchDN)) {
                        fcOption.setValue((String)dnList.get(i));
                        fcOption.setLabel((String)nameList.get(i));
                        fcMailBoxServersList.add(fcOption);
                    }
                }
            }
            else {
                for(int i=0; (dnList != null && i<dnList.size()); i++) {
                    FcOption fcOption = new FcOption();
                    fcOption.setValue((String)dnList.get(i));
                    fcOption.setLabel((String)nameList.get(i));
                    fcMailBoxServersList.add(fcOption);
                }
            }
        }else{
            FcOption fcOption = new FcOption();
            fcOption.setValue("0");
            fcOption.setLabel(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mail_server"));
            fcMailBoxServersList.add(fcOption);
        }
        return fcMailBoxServersList;
    }

	/**
	 * Produces one JSON entry per selectable server, shaped {mailBoxServer,
	 * mailBoxStores:[{value,label}]}. It holds a placeholder for server 0, the automatic server
	 * with an auto-select store, each Exchange server with its stores, and each DAG under its
	 * dag__ DN. isMailBoxStoreAvailable and addMailBoxStore read and extend this structure.
	 */
	public static JSONArray getMailBoxStoreDetails(String domainName, AdventNetResourceBundle rb) {
		JSONArray mailStoresjsonArr = new JSONArray();
		try {
			ArrayList all_mailbox_servers = ExchangeHandler.getExchangeServers(domainName, null);
			ArrayList nameList = null;
            ArrayList dnList = null;
            if (all_mailbox_servers != null && all_mailbox_servers.size() > 1) {
                nameList = (ArrayList) all_mailbox_servers.get(0);
                dnList = (ArrayList) all_mailbox_servers.get(1);
            }
            
            if(dnList != null && dnList.size() > 0){
                JSONObject defaultMailSerJsonObj = new JSONObject();
                defaultMailSerJsonObj.put("mailBoxServer","0");
                JSONArray defaultMailBoxStoresArray = new JSONArray();
                JSONObject defaultMailStoreObj = new JSONObject();
                defaultMailStoreObj.put("value","");
                defaultMailStoreObj.put("label",rb.getString("usermanagement.CreateMailBox.chooseAMailBoxStore"));
                defaultMailBoxStoresArray.put(defaultMailStoreObj);
                defaultMailSerJsonObj.put("mailBoxStores",defaultMailBoxStoresArray);
                mailStoresjsonArr.put(defaultMailSerJsonObj);

                Hashtable autoMailServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(domainName);
                // The automatic server's entry holds only the auto-select store with value 0. The
                // same DN appears again with its real stores in the loop below when it is in
                // dnList, giving two entries for one server.
                if ((String) autoMailServerDet.get("SERVER_DN") != null) {
                    JSONObject autoMailServerJsonObj = new JSONObject();
                    autoMailServerJsonObj.put("mailBoxServer",(String) autoMailServerDet.get("SERVER_DN"));
                    JSONArray autoMailBoxStoreArray = new JSONArray();
                    JSONObject autoMailStoreObj = new JSONObject();
                    autoMailStoreObj.put("value","0");
                    autoMailStoreObj.put("label",rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox") );
                    autoMailBoxStoreArray.put(autoMailStoreObj);
                    autoMailServerJsonObj.put("mailBoxStores", autoMailBoxStoreArray);
                    mailStoresjsonArr.put(autoMailServerJsonObj);
                }
                
                for (int i=0; dnList != null && i < dnList.size(); i++) {
                    JSONObject mailSerJsonObj = new JSONObject();
                    mailSerJsonObj.put("mailBoxServer",dnList.get(i));
                    JSONArray mailBoxStoresArray = new JSONArray();
                    ArrayList tmpStoreVals = ExchangeHandler.getMailBoxStores(domainName, (String) dnList.get(i));
                    // The server's version decides whether an auto-select store is offered.
                    Integer mailServerVersion = ExchangeUtil.getExchangeServerType((String) dnList.get(i));
                    if (tmpStoreVals != null && tmpStoreVals.size() > 1) {
                        ArrayList tmpStoreLabelList = (ArrayList) tmpStoreVals.get(0);
                        ArrayList tmpStoreValueList = (ArrayList) tmpStoreVals.get(1);
                        // Servers of version 2010 or later get an auto-select store with value 0
                        // ahead of their real stores.
                        if(mailServerVersion >= 2010) {
                            JSONObject autoMailStore = new JSONObject();
                            autoMailStore.put("value", "0");
                            autoMailStore.put("label", rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
                            mailBoxStoresArray.put(autoMailStore);
                        }
                        for (int j = 0; tmpStoreValueList != null && j < tmpStoreValueList.size(); j++) {
                            JSONObject mailStoreObj = new JSONObject();
                            mailStoreObj.put("value",tmpStoreValueList.get(j));
                            mailStoreObj.put("label",tmpStoreLabelList.get(j));
                            mailBoxStoresArray.put(mailStoreObj);
                        }
                    }
                    else{
                        JSONObject mailStoreObj = new JSONObject();
                        mailStoreObj.put("value","");
                        mailStoreObj.put("label",rb.getString("usermanagement.CreateMailBox.chooseAMailBoxStore"));
                        mailBoxStoresArray.put(mailStoreObj);
                    }
					mailSerJsonObj.put("mailBoxStores", mailBoxStoresArray);
					mailStoresjsonArr.put(mailSerJsonObj);
                }
                ArrayList dagList = ExchangeHandler.getDagDetails(domainName);
                ArrayList nameList1 = null;
                ArrayList dnList1 = null;
                if(dagList != null && dagList.size() > 1) {
                    nameList1 = (ArrayList) dagList.get(0);
                    dnList1 = (ArrayList) dagList.get(1);
                }
                // DAG entries get neither auto-select nor placeholder entries; a DAG without
                // stores keeps an empty store array.
                for (int i=0;  dnList1 != null && i < dnList1.size(); i++) {
                    JSONObject mailSerJsonObj = new JSONObject();
                    mailSerJsonObj.put("mailBoxServer","dag__" + dnList1.get(i));
                    JSONArray mailBoxStoresArray = new JSONArray();
                    ArrayList tmpStoreVals = ExchangeHandler.getMailBoxStoresFromDag(domainName, (String) dnList1.get(i));
                    if (tmpStoreVals != null && tmpStoreVals.size() > 1) {
                        ArrayList tmpStoreLabelList = (ArrayList) tmpStoreVals.get(0);
                        ArrayList tmpStoreValueList = (ArrayList) tmpStoreVals.get(1);
                        for (int j = 0; tmpStoreValueList != null && j < tmpStoreValueList.size(); j++) {
                            JSONObject mailStoreObj = new JSONObject();
                            mailStoreObj.put("value",tmpStoreValueList.get(j));
                            mailStoreObj.put("label",tmpStoreLabelList.get(j));
                            mailBoxStoresArray.put(mailStoreObj);
                        }
                    }
					mailSerJsonObj.put("mailBoxStores", mailBoxStoresArray);
					mailStoresjsonArr.put(mailSerJsonObj);
                }
            }
            else{
                // With no Exchange servers, a single server-0 entry with a no-stores placeholder
                // is returned.
                JSONObject defaultMailSerJsonObj = new JSONObject();
                defaultMailSerJsonObj.put("mailBoxServer","0");
                JSONArray defaultMailBoxStoresArray = new JSONArray();
                JSONObject defaultMailStoreObj = new JSONObject();
                defaultMailStoreObj.put("value","");
                defaultMailStoreObj.put("label",rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_mailbox_stores"));
                defaultMailBoxStoresArray.put(defaultMailStoreObj);
                defaultMailSerJsonObj.put("mailBoxStores",defaultMailBoxStoresArray);
                mailStoresjsonArr.put(defaultMailSerJsonObj);
            }
        }catch(Exception e){
			e.printStackTrace();
		}
		return mailStoresjsonArr;
	}

	//check whether the given mailbox store is present in the existing Mail Servers-Stores JSONArray
	public static  boolean isMailBoxStoreAvailable(JSONArray mailStoresjsonArr, String domainName, AdventNetResourceBundle rb, String serverDN, String storeDN){
		try{
			// Server DN and store value are compared ignoring case. Every entry carrying the
			// server DN is searched, so a store listed under the automatic-server entry also
			// counts.
			for(int i=0;i<mailStoresjsonArr.length();i++){
				JSONObject mailServerObj = mailStoresjsonArr.getJSONObject(i);
				String mailServerDN = mailServerObj.getString("mailBoxServer");
				if(mailServerDN.equalsIgnoreCase(serverDN)){
					JSONArray mailStoresArr = mailServerObj.getJSONArray("mailBoxStores");
					for(int j=0;j<mailStoresArr.length();j++){
						JSONObject mailStoreObj = mailStoresArr.getJSONObject(j);
						String mailStoreDN = mailStoreObj.getString("value");
						if(storeDN.equalsIgnoreCase(mailStoreDN)){
							return true;
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Remote domain options: a choose-domain entry with value 0 followed by each domain (DN as
	 * value, name as label), or a single no-remote-domains entry with value 0.
	 */
	public static ArrayList<FcOption> getRemoteDomainDetails(String domainName, AdventNetResourceBundle rb) {
		ArrayList remote_domains = ExchangeHandler.getRemoteDomains(domainName);
        ArrayList nameList = null;
        ArrayList dnList = null;
        ArrayList<FcOption> fcRemoteDomainsList = new ArrayList<>();
        
        if (remote_domains != null && remote_domains.size() > 1) {
            nameList = (ArrayList) remote_domains.get(0);
            dnList = (ArrayList) remote_domains.get(1);
        }
         
        if(dnList != null && dnList.size() > 0){
            FcOption fcOpt = new FcOption();
            fcOpt.setValue("0");
            fcOpt.setLabel(rb.getString("usermanagement.CreateMailBox.chooseARemoteDomain"));
            fcRemoteDomainsList.add(fcOpt);
            for (int i=0; dnList != null && i < dnList.size(); i++) {
                FcOption fcOption = new FcOption();
                fcOption.setValue((String) dnList.get(i));
                fcOption.setLabel((String) nameList.get(i));
                fcRemoteDomainsList.add(fcOption);
            }
        }
        else{
            FcOption fcOption = new FcOption();
            fcOption.setValue("0");
            fcOption.setLabel(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.no_remote_domains"));
            fcRemoteDomainsList.add(fcOption);
        }
        
        return fcRemoteDomainsList;
	}

	//add Mailbox Store to the stores of the matching Exchange server in the JSONArray
	public static  void addMailBoxStore(JSONArray mailStoresjsonArr, String domainName, AdventNetResourceBundle rb, String serverDN, String storeDN, String storeDisplayName){
		try{
			// The loop does not stop at the first match, so the store is appended to every entry
			// with that server DN (compared ignoring case). When none matches, nothing changes.
			for(int i=0;i<mailStoresjsonArr.length();i++){
				JSONObject mailServerObj = mailStoresjsonArr.getJSONObject(i);
				String mailServerDN = mailServerObj.getString("mailBoxServer");
				if(mailServerDN.equalsIgnoreCase(serverDN)){
					JSONArray mailStoresJsonArr = mailServerObj.getJSONArray("mailBoxStores");
					JSONObject mailStoreObj = new JSONObject();
	                mailStoreObj.put("value",storeDN);
	                mailStoreObj.put("label",storeDisplayName);
	                mailStoresJsonArr.put(mailStoreObj);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static ArrayList<FcOption> getLyncPolicyByType(String policyType, String domainName, AdventNetResourceBundle rb) {
		// Builds the options for every policy type and returns only the requested one. An unknown
		// type gives null.
		return getLyncPolicyByTypes(domainName, rb).get(policyType);
	}

	/**
	 * Each policy type starts with an automatic option whose value is empty, followed by that
	 * type's policies in the domain's forest.
	 */
	public static Hashtable<String,ArrayList<FcOption>> getLyncPolicyByTypes(String domainName, AdventNetResourceBundle rb ) {	
		Hashtable<String,ArrayList<FcOption>> policyTypeMap = new Hashtable<String,ArrayList<FcOption>>();
		ArrayList<String> policyTypes = FcLayoutUtil.getLyncPolicyTypes();
	   	DataObject dataObject=null;
	   	try {
	   		// The whole table is read once from the cached persistence and then filtered per type
	   		// in memory.
	   		dataObject = CommonUtil.getCachedPersistence().get("LyncPolicysDetails", (Criteria) null);
	   		boolean isDoEmpty =  dataObject.isEmpty(); 
	   		for(int ind1=0;ind1<policyTypes.size();ind1++) {
	   			String policyType = policyTypes.get(ind1);
	   			ArrayList<FcOption> policyList  = policyTypeMap.get(policyType);
	   			Iterator it1 =null;
	   			if(policyList==null) {
	   				policyList = new ArrayList<FcOption>();
					FcOption optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_template.value_automatic_policy"));
					policyList.add(optionObj);
					policyTypeMap.put(policyType, policyList);
	   			}
	   			if(!isDoEmpty) {
			    	// Policies are limited to the forest the domain belongs to; the forest is
			    	// looked up once per type.
			    	Properties forestProp = ForestHandler.getForestDetails(domainName);
					Long forestId = (Long)forestProp.get("FOREST_ID");
					Criteria currentTypeSelectCrit = new Criteria(Column.getColumn("LyncPolicysDetails", "POLICY_TYPE"), policyType, 0);
					currentTypeSelectCrit=currentTypeSelectCrit.and(new Criteria(Column.getColumn("LyncPolicysDetails", "FOREST_ID"), forestId, 0));
					it1= dataObject.getRows("LyncPolicysDetails",currentTypeSelectCrit);
		    	
		    	
		    	while (it1.hasNext()) {
				      Row r = (Row) it1.next();
				      String value = (String) r.get(("POLICY_NAME"));
				      String label ="";
				      // A tag: prefix, in any case, is hidden from the label while the lower-cased
				      // value keeps it. Example: Tag:Gold gives value tag:gold and label Gold.
				      // appendPrefixForLyncPolicy produces the same prefix form.
				      if (value != null && value.toLowerCase().startsWith("tag:")){
				    	  label = value.substring(4);
				      }
				      else{
				    	  label = value;
				      }
				      FcOption optionObject = new FcOption(value.toLowerCase(), label, false);
				      policyList.add(optionObject);
				    }
	   			}
	   		}
			}
	   	catch (Exception ex) {
	      ex.printStackTrace();
	    }
			
	   	return policyTypeMap;
	}

	/**
	 * Policy types in the order the cached table returns them. Empty on error or when the table is
	 * empty.
	 */
	public static ArrayList<String> getLyncPolicyTypes() {
		DataObject dataObject=null;
		Iterator it =null;
		ArrayList<String> policyTypeList = new ArrayList<String>();
	  	try {
	  		dataObject = CommonUtil.getCachedPersistence().get("ADSMLyncPolicyTypes", (Criteria) null);
	    	if (!dataObject.isEmpty()) {
			      it= dataObject.getRows("ADSMLyncPolicyTypes");
			      while (it.hasNext()) {
			        Row r = (Row) it.next();
			        String policyType = (String) r.get(("POLICY_TYPE"));
			        policyTypeList.add(policyType);
			      }
			    }
			  }	  	
	  	catch (Exception ex) {
	      ex.printStackTrace();
	    }
	  	return policyTypeList;
	}

	/**
	 * Labels are resource-bundle texts keyed by TELEPHONY_DISPLAY_NAME; a null IS_DEFAULT counts
	 * as false.
	 */
	public static ArrayList<FcOption> getLyncTelephonyOptions(AdventNetResourceBundle rb) {
		DataObject dataObject = null;
		Iterator it = null;
		ArrayList<FcOption> telephonyOptions = new ArrayList<FcOption>();
		try {
			dataObject = CommonUtil.getPersistence().get("ADSMLyncTelephonyOptions", (Criteria) null);
			if (!dataObject.isEmpty()) {
			      it = dataObject.getRows("ADSMLyncTelephonyOptions");
			      while (it.hasNext()) {
			        Row r = (Row) it.next();
			        String telephonyValue = (String) r.get("TELEPHONY_VALUE");
			        String telephonyDisplayName = rb.getString((String) r.get("TELEPHONY_DISPLAY_NAME"));
			        boolean isDefault = (r.get("IS_DEFAULT") != null) ? (Boolean) r.get("IS_DEFAULT") : false; 
			        FcOption optionObject = new FcOption(telephonyValue, telephonyDisplayName, isDefault);
				    telephonyOptions.add(optionObject);
			    }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return telephonyOptions;
	  
	}

	/**
	 * With servers, a choose-server option with an empty value comes first, followed by the
	 * servers. Without servers there is a single no-servers option. canDisplaySubTabStatusMsg
	 * relies on this by treating more than one entry as having servers.
	 */
	public static ArrayList<FcOption> getLyncServers(String domainName, AdventNetResourceBundle rb) {
		ArrayList<FcOption> lyncServerList = new ArrayList<FcOption>();
		try{
			ArrayList lyncDetailsList = LyncServerHandler.getLyncServers(domainName);
			ArrayList lyncServerNameList = (ArrayList) lyncDetailsList.get(0);
			ArrayList lyncServerDNList = (ArrayList) lyncDetailsList.get(1);
			if(lyncServerDNList.size() == 0){
				FcOption optionObj = new FcOption();
				optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_template.text.no_lync_servers_available"));
				lyncServerList.add(optionObj);
			}
			else{
				lyncServerList.add(new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_lync_server")));
				int lyncServerDNCount = lyncServerDNList.size();
				for(int index = 0; index < lyncServerDNCount; index++){
					FcOption optionObject = new FcOption((String)lyncServerDNList.get(index),(String)lyncServerNameList.get(index),false);
					lyncServerList.add(optionObject);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return lyncServerList;
	}

	/**
	 * For each entry holding policyType and policyName, looks up the type's SET_CMDLET. Types
	 * missing from ADSMLyncPolicyTypes are left out of the result. One query runs per entry.
	 */
	public static ArrayList getPoliciesForAD(ArrayList policyList) {
		ArrayList returnList = new ArrayList();
		DataObject dataObject = null;
		Row r = null;
		try {
		for(int index = 0; index < policyList.size(); index++){
			Properties prop = (Properties)policyList.get(index);
			String policyType = (String)prop.get("policyType");
			String policyName = (String)prop.get("policyName");
			Criteria criteria = new Criteria(Column.getColumn("ADSMLyncPolicyTypes", "POLICY_TYPE"), policyType, 0);
			dataObject = CommonUtil.getPersistence().get("ADSMLyncPolicyTypes", criteria);
			if (!dataObject.isEmpty()) {
				r = dataObject.getFirstRow("ADSMLyncPolicyTypes");
				String SetCmdLet = (String) r.get(("SET_CMDLET"));
				Properties propForAD = new Properties();
				propForAD.put("POLICY_TYPE", policyType);
				propForAD.put("POLICY_NAME", policyName);
				propForAD.put("SET_CMDLET", SetCmdLet);
				returnList.add(propForAD);
			}
		}
		}
		catch (Exception ex) {
	      ex.printStackTrace();
	    }
		return returnList;
	}

	/**
	 * Same shape as getLyncServers. The handler call and the two list reads sit outside the try,
	 * so their exceptions reach the caller.
	 */
	public static ArrayList<FcOption> getLcsServers(String domainName, AdventNetResourceBundle rb){
		ArrayList<FcOption> lcsServerList = new ArrayList<FcOption>();
		ArrayList lcsServerFromHandler = LCSServerHandler.getLCSServers(domainName);
		ArrayList lcsServerNameList = (ArrayList)lcsServerFromHandler.get(0);
		ArrayList lcsServerDNList = (ArrayList)lcsServerFromHandler.get(1);
		try{
			if(lcsServerDNList.size() > 0){
				FcOption optionObj = new FcOption();
				optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.choose_lcs_server"));
				lcsServerList.add(optionObj);
				for(int index = 0; index < lcsServerDNList.size(); index++){
					FcOption optionObject = new FcOption((String)lcsServerDNList.get(index),(String)lcsServerNameList.get(index),false);
					lcsServerList.add(optionObject);
				}
			}
			else{
				FcOption optionObj = new FcOption();
				optionObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_template.text.no_live_communication_servers_available"));
				lcsServerList.add(optionObj);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return lcsServerList;
	}

	/**
	 * Reads the distinct policy table names and closes the connection in finally. Only then does
	 * it build each table's option list with the table-specific overload. Null or empty table
	 * names are skipped.
	 */
	public static Hashtable<String, ArrayList<FcOption>> getMailBoxPolicies(String domainName, AdventNetResourceBundle rb ) {
		Hashtable<String, ArrayList<FcOption>> mailboxTableToPolicies = new Hashtable<String, ArrayList<FcOption>>();
		Connection connection = null;
		DataSet dataSet = null;
		ArrayList<String>policyTableList = new ArrayList<String>();
		
		try {
	    SelectQuery query = new SelectQueryImpl(Table.getTable("FcExchMailBoxPolicyVals"));
		query.addSelectColumn(Column.getColumn("FcExchMailBoxPolicyVals", "POLICY_TABLE_NAME").distinct());
		
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()) {
				String mailboxPolicyTable = (String)dataSet.getValue(1);
				if(mailboxPolicyTable!=null && !mailboxPolicyTable.equals("")) policyTableList.add(mailboxPolicyTable);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		for(String policyTable : policyTableList)
			mailboxTableToPolicies.put(policyTable, getMailBoxPolicies(policyTable, domainName, rb));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		return mailboxTableToPolicies;
	}

    // Returns the list of mailbox policies for the specified exchange domain.
    public static ArrayList<FcOption> getMailBoxPolicies(String tableName, String domainName, AdventNetResourceBundle rb) {
        // For the six listed policy tables, a no-policy option with an empty value leads the list;
        // other tables list only their policies. When a table has no policies it gets just the
        // no-policy option.
        ArrayList<FcOption> policyList = new ArrayList<FcOption>();
        try {
            ArrayList<Properties> policyDetailList = ExchangeHandler.getExchangePolicy(tableName, domainName);
            if(policyDetailList != null && policyDetailList.size()>0)
            {
                if("ADSMExchRetensionPolicy".equalsIgnoreCase(tableName) || "ADSMExchSharingPolicy".equalsIgnoreCase(tableName) || "ADSMExchRBACPolicy".equalsIgnoreCase(tableName) 
                        || "ADSMExchActiveSyncPolicy".equalsIgnoreCase(tableName) || "ADSMExchAddressBookPolicy".equalsIgnoreCase(tableName)
                        || "ADSMExchManagedFolderMbPolicy".equalsIgnoreCase(tableName))
                {
                	FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
                    policyList.add(spObj);
                }
                for(Properties ppty : policyDetailList)
                {
                	FcOption spObj = new FcOption((String)ppty.get("distinguishedName"), (String)ppty.get("serverName"));
                    policyList.add(spObj);
                }
            }
            else
            {
            	FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
                policyList.add(spObj);
            }
        } catch (Exception e) {e.printStackTrace();}
        return policyList;
    }

    /**
     * Maps each policy table to its column name. The HashMap keeps the last column read when one
     * table appears with several, then builds options per table.
     */
    public static Hashtable<String,ArrayList<FcOption>> getExchOnlineMailBoxPolicies(String domainName, AdventNetResourceBundle rb) {
    	Hashtable<String,ArrayList<FcOption>> mailboxTableToPolicies = new Hashtable();
    	
    	Connection conn = null;
    	DataSet ds = null;
    	
    	HashMap<String,String> policyTableMap = new HashMap();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcExchOnlineMailBoxPolicyVals"));
			query.addSelectColumn(Column.getColumn("FcExchOnlineMailBoxPolicyVals", "POLICY_TABLE_NAME").distinct());
			query.addSelectColumn(Column.getColumn("FcExchOnlineMailBoxPolicyVals", "POLICY_COLUMN_NAME"));
			try {
				RelationalAPI relAPI = RelationalAPI.getInstance();
				conn = relAPI.getConnection();
				ds = relAPI.executeQuery(query, conn);
				while (ds.next())
				{
					String policyTableName = (String)ds.getValue(1);
	            	String policyColumnName = (String)ds.getValue(2);
					policyTableMap.put(policyTableName, policyColumnName);
				}
			}
			catch(Exception ex) {ex.printStackTrace();
			}
			finally {
				DBUtil.closeDataSetAndConnection(ds, conn);
			}
			
			Set<String> keys = policyTableMap.keySet();
		    for (String policyTableName : keys) {
		    	String policyColumnName = policyTableMap.get(policyTableName);
		    	mailboxTableToPolicies.put(policyTableName, getExchOnlineMailBoxPolicies(policyTableName, policyColumnName, domainName, rb));
		    }
		} catch(Exception e) {e.printStackTrace();}
        return mailboxTableToPolicies;
    }

    // Returns the list of Exchange Online mailbox policies for the specified domain.
    public static ArrayList<FcOption> getExchOnlineMailBoxPolicies(String policyTableName, String policyColumnName, String domainName, AdventNetResourceBundle rb) {
        ArrayList<FcOption> policyList = new ArrayList<FcOption>();
        try {
        	String waadTenantId = DomainInfoCache.getInstance().getO365Account(domainName);
        	// O365ProtocolSelection gets fixed options: N/A (empty), enable (true) and disable
        	// (false). Other tables need an Office 365 tenant and account properties for the
        	// domain; without them the list stays empty.
        	if("O365ProtocolSelection".equalsIgnoreCase(policyTableName)){
        		FcOption spObj = new FcOption("", rb.getString("usermanagement.terminal_environment.NA"));
                policyList.add(spObj);

            	spObj = new FcOption("true", rb.getString("admp.mgmt.fc_layout_common.text_enable"));
            	policyList.add(spObj);
            	spObj = new FcOption("false", rb.getString("admp.mgmt.fc_layout_common.text_disable"));
            	policyList.add(spObj);
        		
        	} else if(!waadTenantId.equalsIgnoreCase("")){
        		Properties o356AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
        		if(o356AccountProps.size()>0){
        			Long waadDomainId = (Long)o356AccountProps.get("WAAD_DOMAIN_ID");
		            ArrayList<Properties> policyDetailList = ExchangeHandler.getExchOnlinePolicy(policyTableName, policyColumnName, waadDomainId);
		            if (policyDetailList != null && policyDetailList.size() > 0) {
		           		 // When policies exist, a no-policy option with an empty value still comes
		           		 // first.
		           		 FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
		                    policyList.add(spObj);
		           		for (Properties ppty : policyDetailList) {
		           			spObj = new FcOption((String) ppty.get("distinguishedName"), (String) ppty.get("serverName"));
		           			policyList.add(spObj);
		           		}
		            } else {
		            	FcOption spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
		                policyList.add(spObj);
		            }
        		}
            }
        } catch (Exception e) {e.printStackTrace();}
        return policyList;
    }

    // Returns the unified messaging policies for the specified exchange domain.
    public static ArrayList<JSONObject> getExchUMPolicies(String domainName, AdventNetResourceBundle rb) {
        ArrayList<JSONObject> policyList = new ArrayList<JSONObject>();
        try {
            ArrayList<Properties> policyDetailList = ExchangeHandler.getExchangeUMPolicy(domainName);
            // The first entry is a placeholder with an empty policy name, zero PIN and extension
            // lengths and URI type 1. It is labelled select-a-policy or no-policy depending on
            // whether any policy exists.
            JSONObject policy = new JSONObject();
            policy.put("policyName", "");
            if(policyDetailList.size() > 0)
            {
				policy.put("displayName", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_select_a_policy"));
            }
            else
            {
            	policy.put("displayName", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"));
            }
            policy.put("minPinLength", (long)0);
            policy.put("extensionLength", (long)0);
            policy.put("dialPlanUriType", 1);
            policyList.add(policy);
            if(policyDetailList != null && policyDetailList.size()>0)
            {
                JSONObject umPolicy = null;
                for(Properties ppty : policyDetailList)
                {
                    umPolicy = new JSONObject();
                    umPolicy.put("policyName", (String)ppty.get("policyname"));
                    umPolicy.put("displayName", (String)ppty.get("policyname"));
                    // PIN length and extension count arrive as strings and are parsed to Long. A
                    // non-numeric value ends the loop, and the policies added so far are returned.
                    umPolicy.put("minPinLength", Long.valueOf((String)ppty.get("minPasswordLength")));
                    umPolicy.put("extensionLength", Long.valueOf((String)ppty.get("extensionMinCount")));
                    umPolicy.put("dialPlanUriType", (Integer)ppty.get("dialPlanUriType"));
                    policyList.add(umPolicy);
                }
            }
        } catch (Exception e) {e.printStackTrace();}
        return policyList;
    }

    public static ArrayList<FcOption> getTeamsPolicyPackage(String domainName, AdventNetResourceBundle rb) {
        ArrayList<FcOption> policyPackageList = new ArrayList<FcOption>();
        FcOption spObj;
        try {
        	// Get the associated domain from ADSM and get the O365AccountProperties
        	// for that account. And get the policy list
        	String waadTenantId = DomainInfoCache.getInstance().getO365Account(domainName);
        	// Empty when the domain has no Office 365 tenant or account properties.
        	if(!waadTenantId.equalsIgnoreCase("")) {
        		Properties o356AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
        		if(o356AccountProps.size()>0) {
        			Long waadDomainId = (Long)o356AccountProps.get("WAAD_DOMAIN_ID");
		            ArrayList<String> policyDetailList  			= O365TeamsMgmtUtil.getPolicyPackageList(waadDomainId);
		            // With packages, a no-policy option with an empty value comes first, then each
		            // package name as both value and label.
		            if (policyDetailList != null && policyDetailList.size() > 0) {
		            	 	spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"), false);
		                    policyPackageList.add(spObj);
		           		for (String ppty : policyDetailList) {
		           			spObj = new FcOption(ppty, ppty, false);
		           			policyPackageList.add(spObj);
		           		}
		            } else {
		            		spObj = new FcOption("", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text.exch_no_policy"), false);
		            		policyPackageList.add(spObj);
		            }
        			}
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return policyPackageList;
    }

    // Always returns an empty domain name.
    public static String getDomainNameFromDN(String dnname) {
        String domainName = "";
        return domainName;
    }

    // Checks whether the content of the given sub tab (mailbox/lcs/lync) is going to be empty.
    public static boolean canDisplaySubTabStatusMsg(String domainName, String subTabType, AdventNetResourceBundle rb) {
        try {
            // mailbox and mailEnabled look at the Exchange server list, lcs at the LCS name list.
            // A true result means the status message is shown. Unknown types and errors also give
            // true.
            if (subTabType.equals("mailbox") || subTabType.equals("mailEnabled")) {
                ArrayList mailboxServersList = ExchangeHandler.getExchangeServers(domainName, null);
                if (mailboxServersList.size() > 0) return false;
                return true;
            } else if (subTabType.equals("lcs")) {
                ArrayList lcsServerList = LCSServerHandler.getLCSServers(domainName);
                if(((ArrayList)lcsServerList.get(0)).size() > 0) return false;
                return true;
            } else if (subTabType.equals("lync")) {
                ArrayList<FcOption> lyncServerList = getLyncServers(domainName, rb);
                // getLyncServers always adds one placeholder, so more than one entry means at
                // least one real server.
                if (lyncServerList.size() > 1) return false;
                else  return true;
            }
        } catch(Exception e){e.printStackTrace();}
        return true;
    }

    // Returns the template category object name.
    public static String getTemplateCategoryObjectName(Long templateCategoryId, AdventNetResourceBundle rb) {
        // Creation and modification of the same object share one name. Unmatched categories give
        // an empty string.
        String objectName = "";
        if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_contact");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_computer");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_user");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_group");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_dl_group");
        }  else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_shared_mailbox");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_linked_mailbox");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_room_mailbox");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) == 0) {
            objectName = rb.getString("admp.mgmt.fc_layout_common.text_equipment_mailbox");
        }
        
        return objectName;
    }

    // Returns the title and update button text for the template category.
    public static Hashtable getCategoryBasedTitleAndBtnValue(Long templateCategoryId, AdventNetResourceBundle rb) {
        // Fills the keys title and updateBtnText. Creation and modification of an object share the
        // same texts. An unmatched category gives an empty Hashtable.
        Hashtable retHash = new Hashtable();
        if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_contact"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_contact"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_computer"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_comp"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_user"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_user"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.o365DistGroupModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_group"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_group"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_dl_group"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_dl_group"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_ou"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_ou"));
        }  else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_sm"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_sm"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_lm"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_lm"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_rm"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_rm"));
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) == 0) {
            retHash.put("title", rb.getString("admp.mgmt.fc_layout_common.title_text_create_single_eq"));
            retHash.put("updateBtnText", rb.getString("admp.mgmt.fc_layout_common.btn_text_update_eq"));
        }
        return retHash;
    }

    // Returns the tooltip for use existing rules link for the template category.
    public static String getUseRulesLinkTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
        // Only the four listed categories have a tooltip; others get an empty string.
        String retStr = "";
        if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_contact_modification_rules");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_group_modification_rules");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_comp_creation_rules");
        } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0 || templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            retStr = rb.getString("admp.mgmt.fc_layout_common.tooltip_use_existing_user_creation_modification_rules");
        }
        return retStr;
    }

  public static JSONObject getHelpLinkDetails(Long templateCategoryId, AdventNetResourceBundle rb) {
        // Six keys: the page help path and its tooltip, and the template help paths and tooltips
        // with and without drag-and-drop. Some tooltips are empty strings. Categories not listed
        // give an empty JSON object.
        JSONObject helpLinkObj = new JSONObject();
        try {
            if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) { //create contact
                helpLinkObj.put("helpLink", "/help/user_management/active-directory-create-single-contact.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contacts"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-creating-contact-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-creating-contact-template-with-drag-n-drop-enabled.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) { //modify contact
                helpLinkObj.put("helpLink", "/help/user_management/active-directory-modify-single-contact.html");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-contact-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_modification_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-contact-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_contact_modification_templates_with_dd_enabled"));
            
	    } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) { //create computer
                  helpLinkObj.put("helpLink", "/help/user_management/bulk-computer-modification/active-directory-create-single-computer.html");
                  helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.cre_single_computer.imgtitle_how_to_create_computer"));
                  helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/bulk-computer-modification/active-directory-create-computer-creation-template.html");
                  helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.cre_single_computer.imgtitle_how_to_create_computer_templates"));
                  helpLinkObj.put("helpLinkWithDD", "/help/user_management/bulk-computer-modification/active-directory-create-computer-creation-template-with-drag-n-drop.html");
                  helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.cre_single_computer.imgtitle_how_to_create_computer_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerModificationTemplateCategoryId) == 0) { //modify computer
                  helpLinkObj.put("helpLink", "/help/user_management/modify-single-computer-in-active-directory.html");
                  helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_computer.imgtitle_how_to_modify_computer"));
                  helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-computer-modification-template.html");
                  helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_computer.imgtitle_how_to_modify_computer_templates"));
                  helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-computer-modification-template.html");
                  helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_computer.imgtitle_how_to_modify_computer_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) { //modify user
                helpLinkObj.put("helpLink", "/help/user_management/active-directory-modify-single-user.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_modify_user"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-user-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_modification_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-user-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_modification_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) { //create user
                helpLinkObj.put("helpLink", "/help/user_management/creating_a_windows_user.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.cre_single_contact.imgtitle_how_to_create_users"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/creating_user_templates.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_creation_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/creating_user_templates.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_user_creation_templates"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) { // create group
                helpLinkObj.put("helpLink", "/help/user_management/windows-active-directory-group-management.html#Creation");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_group"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-creating-group-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_group_creation_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-creating-group-creation-template-with-drag-n-drop-enabled.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_group_creation_templates_with_dd_enable"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) { // modify group
                helpLinkObj.put("helpLink", "");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/active-directory-group-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_group_modification_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/active-directory-group-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_group_modification_templates_with_dd_enabled"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouCreationTemplateCategoryId) == 0) { // create OU
                helpLinkObj.put("helpLink", "/help/ou-management/create-single-active-directory-organizational-unit.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_ou"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/ou-management/configuring_ou_creation_templates.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/ou-management/configuring_ou_creation_templates.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_templates"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.ouModificationTemplateCategoryId) == 0) { // modify OU
                helpLinkObj.put("helpLink", "/help/ou-management/create-single-active-directory-organizational-unit.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_ou"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/ou-management/configuring-organizational-unit-ou-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_modification_templates"));
                helpLinkObj.put("helpLinkWithDD", "/help/ou-management/configuring-organizational-unit-ou-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.mod_single_user.imgtitle_how_to_create_ou_modification_templates"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) == 0) { // create O365 share mailbox
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/windows-active-directory-exchange-office-365-shared-mailbox-management.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_sh"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/windows-active-directory-exchange-office-365-shared-mailbox-management.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-shared-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId) == 0) { // create linked mailbox
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/windows-active-directory-exchange-linked-mailbox-management.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_lk"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/windows-active-directory-exchange-linked-mailbox-management.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-exchange-linked-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) == 0) { // modify O365 share mailbox
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-modification.html");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-modification.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-shared-mailbox-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId) == 0) { // create dynamic distribution list
                helpLinkObj.put("helpLink", "help/user_management/active-directory-exchange-dynamic-distribution-list-creation.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_dl_group"));
                helpLinkObj.put("helpLinkWithoutDD", "help/user_management/active-directory-dynamic-distribution-list-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_dl_group_creation_templates"));
                helpLinkObj.put("helpLinkWithDD", "help/user_management/active-directory-dynamic-distribution-list-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", rb.getString("admp.mgmt.fc_layout.template_group.imgtitle_how_to_create_dl_group_creation_templates_with_dd_enable"));

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) == 0) { // office365 room mailbox creation
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-office365-room-mailbox-creation.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_rm"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-office365-room-mailbox-creation.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-room-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) == 0) { // office365 room mailbox modification
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-room-mailbox-modification.html");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-room-mailbox-modification.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-room-mailbox-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) == 0){//office365 Equipment mailbox
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-creation.html");
                helpLinkObj.put("helpLinkToolTip", rb.getString("admp.mgmt.fc_layout.mod_single_ou.imgtitle_how_to_create_em"));
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-office365-shared-mailbox-creation.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-equipment-mailbox-creation-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");
            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) == 0) { // office365 Equipment mailbox modification
                helpLinkObj.put("helpLink", "/help/user_management/exchange_attributes/active-directory-exchange-equipment-mailbox-modification.html");
                helpLinkObj.put("helpLinkToolTip", "");
                helpLinkObj.put("helpLinkWithoutDD", "/help/user_management/exchange_attributes/active-directory-exchange-equipment-mailbox-modification.html");
                helpLinkObj.put("helpLinkTooltipWithoutDD", "");
                helpLinkObj.put("helpLinkWithDD", "/help/user_management/exchange_attributes/active-directory-office365-equipment-mailbox-modification-template.html");
                helpLinkObj.put("helpLinkTooltipWithDD", "");
            }
           
            } catch (Exception e) {
                e.printStackTrace();
            }
            return helpLinkObj;
        }

        public static String getRuleConditionHelpText(Long templateCategoryId, AdventNetResourceBundle rb) {
            // Only the five listed categories have help text; others get an empty string.
            String helpTextStr = "";
            if (templateCategoryId.compareTo(FcExecuteActionConstants.contactModificationTemplateCategoryId) == 0) { //contact modification
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_modifyin_contact");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) { //User modification
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_modifyin_user");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupModificationTemplateCategoryId) == 0) { //Group modification
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_modifyin_group");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) { //User creation
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_creating_user");

            } else if (templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0) { //computer creation
                helpTextStr = rb.getString("admp.mgmt.fc_layout.common_link.add_conditions_help_text_while_creating_computer");
               
            }

            return helpTextStr;
        }

        public static String getCreateButtonText(Long templateCategoryId, boolean isWorkFlowMode, AdventNetResourceBundle rb) {
            String text = "";

            // Plain create label by default. In workflow mode, user, group, contact and computer
            // creation show the create-request label instead.
            text = rb.getString("admp.common.button.create");
            // For user, group, contact and computer creation with workflow enabled
            if (isWorkFlowMode
                    && (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0
                    || templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0
                    || templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0
                    || templateCategoryId.compareTo(FcExecuteActionConstants.computerCreationTemplateCategoryId) == 0)) {
                text = rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_request");
            }

            return text;
        }

	public static String getBulkMgmtOperationText(Long templateCategoryId, boolean isWorkFlowMode, AdventNetResourceBundle rb) {
		// Each creation category has its own bulk label, replaced by a create-request label in
		// workflow mode. The contact and shared mailbox workflow labels come from keys different
		// from the rest. Other categories get an empty string.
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
		// Only user creation and user modification have this text; other categories get an empty
		// string.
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
		// Only user creation and user modification have this text; other categories get an empty
		// string.
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout.common_link.default_option_in_user_creation");
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout.common_link.default_option_in_user_modification");
		}
		return text;
	}

	/**
	 * Tooltip text for showing the password option; only user creation and modification have one.
	 */
	public static String getPwdComponentShowOptionTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_show_in_creation");
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_show_in_modification");
		}
		return text;
	}

	/**
	 * Tooltip text for hiding the password option; only user creation and modification have one.
	 */
	public static String getPwdComponentHideOptionTooltip(Long templateCategoryId, AdventNetResourceBundle rb) {
		String text = "";
		if(templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_hide_in_creation");
		} else if(templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
			text = rb.getString("admp.mgmt.fc_layout_common.tooltip_click_to_hide_in_modification");
		}
		return text;
	}

	/**
	 * True when any element's string form is empty. A null element throws.
	 */
	public static boolean hasEmptyValue(Vector vector) {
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
        // A missing row gives false. A stored value is parsed with Boolean.valueOf, so only "true"
        // in any case gives true.
        Boolean refValue = false;
        try{
            com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME");
            com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(col, refParam, 0);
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
		// startIndex -1 means no range, so every matching row is returned.
		return comboAttribs(attribType, 0, -1);
	}

	/**
	 * Returns the value of the first RDN of the given DN, skipping escaped '=' characters.
	 * Returns an empty string when no name can be taken out.
	 */
	public static String getNameFromDN(String distinguishedName) {
		String returnValue = "";
		int nextEqualIndex;
		// startIndex lies just past the first '='. With no '=' at all, indexOf gives -1,
		// startIndex becomes 0, and the final check rejects it.
		int startIndex = distinguishedName.indexOf("=")+1;
		// Finds the next '=' that is not preceded by a backslash, so an escaped \= inside the
		// value is skipped. A result below 1, including -1 when no '=' remains, also ends the
		// search.
		for(nextEqualIndex = distinguishedName.indexOf("=",startIndex);;nextEqualIndex = distinguishedName.indexOf("=",nextEqualIndex + 1)) {
			if(nextEqualIndex < 1 || distinguishedName.charAt(nextEqualIndex-1)!='\\') { // ignore escape pattern(\\ or \=)
				break;
			}
		}
		// The three characters before that '=' are taken as a comma and a two-letter attribute
		// type. Example: CN=Test,OU=Sales has startIndex 3 and the next '=' at 10, so endIndex is
		// 7 and the result is Test. With a single RDN no '=' follows, and the result is empty.
		int endIndex = nextEqualIndex-3;
		if(startIndex>0 && endIndex>0){
			returnValue = distinguishedName.substring(startIndex,endIndex);
		}
		return returnValue;
	}

	/**
	 * Counts every FcBulkObjectIndexDetails row whose CREATION_STATUS is SUCCESS, across all bulk
	 * creations and object types. Returns 0 on error.
	 */
	public static int getCreatedUsersCount() {
	        int count = 0;
	        try {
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
		// Empty when the creation has no rows or the query fails.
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

	/**
	 * Builds default ACE lists keyed HOME_DIR_ACL, SHARE_ACL, PROF_DIR_ACL, their TS_ copies and
	 * MBR_ACL. Each ACE is a Properties pairing UserPermissionsUtil's property names with a values
	 * array by index, so each values array must have at least as many entries as its names array.
	 */
	public static Hashtable getDefaultPermissions(String domainName, AdventNetResourceBundle rb){
            Hashtable permissionsTable = new Hashtable();
            try{
                ArrayList acList = new ArrayList();
                Properties aceTable1 = new Properties();
                // The literal %userName% is stored as both trustee name and DN; the numbers are
                // stored as given.
                Object[] values = {"%userName%", "%userName%", 2032127L,rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_full_control") ,3L,rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_folder_subfolders_and_files"), 0L, rb.getString("admp.common.permission.text_allow")};
                for(int i=0; i<UserPermissionsUtil.folderACEProps.length; i++){
                    aceTable1.put(UserPermissionsUtil.folderACEProps[i], values[i]);
                }
                acList.add(aceTable1);
                permissionsTable.put("HOME_DIR_ACL", acList);
                ArrayList shareAClist = new ArrayList();
                Properties shareAceTable1 = new Properties();
                // The share ACE uses a six-entry values array paired with shareACEProps.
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

                // The TS_ lists are shallow clones. They hold the same Properties objects as the
                // originals, so changing an ACE through one list shows in the other.
                ArrayList tsHFList = (ArrayList) acList.clone();
                ArrayList tsShareList = (ArrayList) shareAClist.clone();
                permissionsTable.put("TS_HOME_DIR_ACL", tsHFList);
                permissionsTable.put("TS_SHARE_ACL", tsShareList);

                ArrayList tsProfAcList = (ArrayList) profAcList.clone();
                permissionsTable.put("TS_PROF_DIR_ACL", tsProfAcList);

                ArrayList mailBoxRightsList =  new ArrayList();
                Properties mbAceTable1 = new Properties();
                // The mailbox ACEs are built only when the SID search finds a match. Its display
                // name and DN replace %userName% in both ACEs; otherwise MBR_ACL is an empty list.
                ArrayList list = UserPermissionsUtil.searchSIDs("SID_STRING", "S-1-5-10", domainName);
                values = new Object[]{"%userName%", "%userName%", 131072L,rb.getString("admp.mgmt.user_mgmt.cre_template.permission.text_read_permissions") , 2L, rb.getString("admp.mgmt.user_mgmt.cre_template.text.this_object_and_subcontainers"), 0L, rb.getString("admp.common.permission.text_allow")};
                if( ! list.isEmpty() ){
                    Properties properties = (Properties)list.get(0);
                    values[0] = properties.getProperty("DISPLAY_NAME");
                    values[1] = properties.getProperty("DN_STRING");
                    for(int i=0; i<UserPermissionsUtil.folderACEProps.length; i++){
                        mbAceTable1.put(UserPermissionsUtil.folderACEProps[i], values[i]);
                    }
                    mailBoxRightsList.add(mbAceTable1);

                    // The second ACE reuses the same values array, with only the rights value and
                    // its label changed.
                    Properties mbAceTable2 = new Properties();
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
	
            // The catch above drops any exception silently, so the table may lack the keys after
            // the failing step.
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

	/**
	 * The shorter overloads pass false for workflow mode and IAM delegation and null for the auth
	 * object.
	 */
	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb) {
		return getDPValues(templateCategoryId, loginId, domainName, rb, false, false);
	}

	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkFlowMode) {
		return getDPValues(templateCategoryId, loginId, domainName, rb, isWorkFlowMode, false);
	}

	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkflowMode, boolean applyIamAppsDelegation){
		return getDPValues(templateCategoryId, loginId, domainName, rb, isWorkflowMode, applyIamAppsDelegation, null);
	} 

	/**
	 * Gathers every data provider list for one domain under fixed keys. An exception stops at that
	 * point and returns only the keys added so far.
	 */
	public static Hashtable getDPValues(Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, boolean isWorkflowMode, boolean applyIamAppsDelegation, ADMPAuthObject authObject){
            Hashtable dpProps = new Hashtable();
        try{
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
            // The default group is always read with the admin login, so a missing group can
            // trigger the admin-only refresh in getDefaultGroupOption.
            dpProps.put("defaultGroupOption", getDefaultGroupOption(templateCategoryId, domainName, CommonUtil.ADMIN_LOGIN_ID));
	
            dpProps.put("defaultPermissions",getDefaultPermissions(domainName, rb));
            dpProps.put("exchOnlinePolicies", getExchOnlineMailBoxPolicies(domainName,rb));
			    dpProps.put("teamsPolicyPackage", getTeamsPolicyPackage(domainName,rb));
            
            dpProps.put("domainDetails", DomainUtil.getDomainDetails(domainName,"DOMAIN_NAME"));
            
            String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
            ArrayList ouList = new ArrayList();
            // Workflow mode takes the requester's OU list. Otherwise, with OU based delegation on,
            // a known execution page action id and an auth object, the OUs delegated for that
            // action are used; in every other case the login's OU list is used.
            if(isWorkflowMode) {
            	ouList = WFRequesterUtil.getOUListDN(domainName,loginId);
            } else {
            	Properties templateActionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
                Long actionId = (Long)templateActionDetails.get("EXECUTION_PAGE_ACTION_ID");
            	
            	  if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) 
                  		&& actionId!=null && authObject!=null ) {
            		  ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, actionId, authObject);
            	  }else {
            		  ouList = HelpdeskUtil.getOUList(domainName,loginId);
            	  }
                	
            }
            // The default container comes from the naming context and the OU list. Its GUID is
            // stored only when one is found, and Hashtable cannot hold null values.
            String defaultContainerName = UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList);
            String ouGuid  = OUUtil.getOUGUIDFromDN(defaultContainerName, domainName);
            com.adventnet.ds.query.SelectQuery countryListSelectQuery = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ADSMCountriesList"));
            countryListSelectQuery.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ADSMCountriesList", "*"));
            // Countries are sorted by the co column, ascending.
            countryListSelectQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn("ADSMCountriesList", "co"), true));
            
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
            // Licenses come from the admin login in workflow mode unless IAM delegation applies,
            // and from the caller's login otherwise. An empty array leaves the key out.
            if(waadLicenses.length() > 0) {
            	dpProps.put("waadLicenses", waadLicenses);
            }
            
        }catch (Exception e) {
            e.printStackTrace();
        }
        return dpProps;

	}

    /**
     * Multi-domain form. Each domain's lists are built once, then copied per category with its own
     * default group under keys like 5_domainA. The copies share the list objects. This form adds
     * no waadLicenses or defaultContainerGuid keys, and it always takes the login's OU list
     * outside workflow mode.
     */
    public static Hashtable getDPValues(Long[] templateCategoryIds, Long loginId, String[] domainNames, AdventNetResourceBundle rb, boolean isWorkflowMode) {
        Hashtable resultHashTable = new Hashtable();
        for (int i = 0; i < domainNames.length; i++) {
            String domainName = domainNames[i];
            Hashtable dpProps = new Hashtable();
            try {
                dpProps.put("exchVoicePolicyDetails", getExchVoicePolicyDetails(domainName, rb));
                dpProps.put("mailboxPolicies", getMailBoxPolicies(domainName, rb));
                dpProps.put("exchUMPolicies", getExchUMPolicies(domainName, rb));
                dpProps.put("lcsServers", getLcsServers(domainName, rb));
                dpProps.put("lyncServers", getLyncServers(domainName, rb));
                dpProps.put("lyncPolicies", getLyncPolicyByTypes(domainName, rb));
                dpProps.put("lyncTelephonyOptions", getLyncTelephonyOptions(rb));
                dpProps.put("mailboxServers", getMailBoxServerDetails(domainName, rb, loginId));
                dpProps.put("dagList", getDagDetails(domainName));
                dpProps.put("mailboxStores", getMailBoxStoreDetails(domainName, rb));
                dpProps.put("remoteDomains", getRemoteDomainDetails(domainName, rb));
                dpProps.put("defaultPermissions", getDefaultPermissions(domainName, rb));
                dpProps.put("domainDetails", DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME"));
                dpProps.put("exchOnlinePolicies", getExchOnlineMailBoxPolicies(domainName, rb));
                dpProps.put("teamsPolicyPackage", getTeamsPolicyPackage(domainName, rb));
                String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
                ArrayList ouList = new ArrayList();
                if(isWorkflowMode) {
                    ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
                } else {
                    ouList = HelpdeskUtil.getOUList(domainName, loginId);
                }
                dpProps.put("defaultContainerName", UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList));
                dpProps.put("oUMgmtDefaultContainerName", UserMgmtUtil.getDefaultContainerName(defaultNamingContext, ouList, true));
                dpProps.put("exchangeAdminGroups", ExchangeUtil.getExchangeAdminGroups(domainName));
                dpProps.put("countries", CommonUtil.getPersistence().get("ADSMCountriesList", (Criteria) null));
                dpProps.put("accountExpiresValues", CommonUtil.getPersistence().get("ADSMAccountExpiresValues", (Criteria) null));
                for (int j = 0; j < templateCategoryIds.length; j++) {
                    Long templateCategoryId = templateCategoryIds[j];
                    Hashtable dpProps2 = new Hashtable();
                    // putAll copies only the references, so every category entry of a domain
                    // points at the same list objects.
                    dpProps2.putAll(dpProps);
                    dpProps2.put("defaultGroupOption", getDefaultGroupOption(templateCategoryId, domainName, CommonUtil.ADMIN_LOGIN_ID));
                    resultHashTable.put(templateCategoryId.toString() + "_" + domainName, dpProps2);
                }
            } catch (Exception e) {
                // An exception skips the rest of that domain, including all its category entries,
                // and moves on to the next domain.
                e.printStackTrace();
            }
        }
        return resultHashTable;
    }

    /**
     * Filters the tenant's SKU list through the login's delegation. It then marks each kept SKU
     * and service plan as authorized and adds a license availability text. Empty when the domain
     * has no Office 365 account properties.
     */
    public static JSONArray getAccountSKUDetailsList(String domainName, AdventNetResourceBundle rb, Long loginId) {
        JSONArray delegatedAccountSKUDetailsList = new JSONArray();

        try {
            Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
            if (waadAccountProps != null && !waadAccountProps.isEmpty()) {

                JSONArray accountSKUDetailsList = (JSONArray) waadAccountProps.get("SKU_DETAILS");
                long waadDomainId = (Long) waadAccountProps.get("WAAD_DOMAIN_ID");
                String waadTenantId = (String) waadAccountProps.get("O365_TENANT");

                if (accountSKUDetailsList != null) {
                    // The flags set below change the objects in the delegated list that
                    // HelpdeskUtil returned.
                    delegatedAccountSKUDetailsList = HelpdeskUtil.getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId, loginId, rb);
                    for (int i = 0; i < delegatedAccountSKUDetailsList.length(); i++) {
                        JSONObject accountSKUDet = (JSONObject) delegatedAccountSKUDetailsList.get(i);
                        //delegated details will not have a range. So setting this attribute to true now will avoid exceptions with null values.
                        accountSKUDet.put("IS_AUTHORIZED", true);
                    	accountSKUDet.put("LICENSE_COUNT_TEXT", O365MgmtHandler.getLicenseAvailabilityText((String) accountSKUDet.get("ACCOUNT_SKU_ID"), rb, waadTenantId));
                        JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                        for (int j = 0; j < servPlanList.length(); j++) {
                            JSONObject servPlanDet = (JSONObject) servPlanList.get(j);
                            //delegated details will not have a range. So setting this attribute to true now will avoid exceptions with null values.
                            servPlanDet.put("IS_AUTHORIZED", true);
                        }
                    }
                } else {
                    logg.log(Level.INFO, "license details missing! account might have expired");
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return delegatedAccountSKUDetailsList;
    }

    /**
     * Maps each delegated SKU id to the names of its service plans. SKUs without plans are left
     * out. Empty on error or without account properties.
     */
    public static HashMap getAuthorizedSKUDetails(String domainName, AdventNetResourceBundle rb, Long loginId) {
        HashMap<String, ArrayList> authorizedDetails = new HashMap<String, ArrayList>();
        try {
            JSONArray delegatedAccountSKUDetailsList = new JSONArray();
            Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
            if (waadAccountProps != null && !waadAccountProps.isEmpty()) {
                JSONArray accountSKUDetailsList = (JSONArray) waadAccountProps.get("SKU_DETAILS");
                long waadDomainId = (Long) waadAccountProps.get("WAAD_DOMAIN_ID");
                if (accountSKUDetailsList != null) {
                    delegatedAccountSKUDetailsList = HelpdeskUtil.getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId, loginId, rb);
                    for (int i = 0; i < delegatedAccountSKUDetailsList.length(); i++) {
                        JSONObject accountSKUDet = (JSONObject) delegatedAccountSKUDetailsList.get(i);
                        String licName = (String) accountSKUDet.get("ACCOUNT_SKU_ID");

                        JSONArray servPlanList = (JSONArray) accountSKUDet.get("ServicePlans");
                        ArrayList<String> spList = new ArrayList<String>();
                        for (int j = 0; j < servPlanList.length(); j++) {
                            JSONObject servPlanDet = (JSONObject) servPlanList.get(j);
                            String spName = (String) servPlanDet.get("SERVICE_NAME");
                            spList.add(spName);
                        }
                        if (spList.size() > 0) {
                            authorizedDetails.put(licName, spList);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authorizedDetails;
    }

    /**
     * Tenant-id form that also filters by object type. Unlike the domain form, it adds no
     * authorization flags or license text.
     */
    public static JSONArray getAccountSKUDetailsList(Long waadDomainId, AdventNetResourceBundle rb, Long loginId, String objectType) {
        JSONArray delegatedAccountSKUDetailsList = new JSONArray();

        try {
            Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
            JSONArray accountSKUDetailsList = (JSONArray) waadAccountProps.get("SKU_DETAILS");
            if (accountSKUDetailsList != null) {
                delegatedAccountSKUDetailsList = HelpdeskUtil.getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId.longValue(), loginId, objectType, rb);
            } else {
                logg.log(Level.INFO, "license details missing! account might have expired");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return delegatedAccountSKUDetailsList;
    }

    /**
     * Method: removeOffice365DataFromTemplateForDomains
     * Deletes the Office 365 type and license selections stored in the
     * user creation templates of the given domain.
     * @param adDomainListStr
     */
    public static void removeOffice365DataFromTemplateForDomains(String adDomainListStr) {
        // The whole string, with all whitespace removed, becomes a single list element; it is not
        // split into several domains.
        ArrayList adDomainList = new ArrayList(Arrays.asList(adDomainListStr.replaceAll("\\s+", "")));
        removeOffice365DataFromTemplateForDomains(adDomainList);
    }

    /**
     * Method: removeOffice365DataFromTemplateForDomains
     * Deletes the Office 365 type and license selections stored in the
     * user creation templates of the given domains.
     * @param adDomainList
     */
    public static void removeOffice365DataFromTemplateForDomains(ArrayList adDomainList) {
        logg.log(Level.INFO, "Deleting the Office 365 Information for the domains: " + adDomainList + " from User Creation Templates");
        // Finds the user creation layouts of the given domains, then deletes their Office 365
        // type-selection and license-selection rows.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));

            // Domains are matched as an array with operator 8.
            Criteria crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), StrUtil.getStringArray(adDomainList), 8);

            crit = crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), FcExecuteActionConstants.userCreationTemplateCategoryId, 0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                ArrayList layoutIdList = new ArrayList();
                Iterator it = dataObj.getRows("FcLayout");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    layoutIdList.add(r.get("LAYOUT_ID"));
                }
                logg.log(Level.INFO, "Layout Ids that are to be reset: " + layoutIdList);
                if (layoutIdList.size() > 0) {
                    Criteria cri = new Criteria(Column.getColumn("FcWAADTypeSelectionVals", "LAYOUT_ID"), layoutIdList.toArray(), 8);
                    CommonUtil.getPersistence().delete(cri);
                    cri = new Criteria(Column.getColumn("FcWAADLicenseSelectionVals", "LAYOUT_ID"), layoutIdList.toArray(), 8);
                    CommonUtil.getPersistence().delete(cri);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a path that ends with the account name into one ending with %userName%, or appends
     * \%userName% when the path ends with its last folder name. Example for account user1:
     * \\srv\home\User1 becomes \\srv\home\%userName% (case ignored), and \\srv\home becomes
     * \\srv\home\%userName%.
     */
    public static String addUserNameInDirectoryPath(String samAccountName, String path){
    	String samName = samAccountName.toLowerCase();
    	String lowerPath = path.toLowerCase();
    	int index = lowerPath.lastIndexOf(samName);
    	int length = path.length();
    	// The account name must sit at the very end of the path; an occurrence elsewhere leaves
    	// the path for the folder check below.
    	if(index>-1 && (length==(index+samAccountName.length())))
    		path = path.substring(0,index) + "%userName%";
    	else{
    		String folder = new File(path).getName();
    		index = path.lastIndexOf(folder);
    		if(length==(index+folder.length()))
    			path = path +"\\%userName%";
    	}
    	return path;
    }

    /**
     * Reads the field stored under key 22021. It reports true only when that field's
     * FcWAADObjectSyncType selection type equals 1; no such field gives false.
     */
    public static boolean isO365DirSyncEnabled(FcFormDataContainer fcFormDataContainer) {
        FcLayoutField fcO365TypeField = fcFormDataContainer.get(22021);
        if (fcO365TypeField != null) {
            FcWAADObjectSyncType fcWAADObjTypeComponent = (FcWAADObjectSyncType) fcO365TypeField.getIComponent();
            if (fcWAADObjTypeComponent.getSelectionType().equals(1)) {
                return true;
            }
        }
        return false;
    }

    //Along with the OU list, the included group names are also added
    public static ArrayList getIncludeGroupOuList(Long loginId, String domainName) {
        // Delegated include entries: OUs first, then groups, in one list.
        ArrayList groupIncludeList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "INCLUDE");
        groupIncludeList.addAll(HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "INCLUDE"));
        return groupIncludeList;
    }

    public static ArrayList getExcludeGroupOuList(Long loginId, String domainName) {
        // Same as getIncludeGroupOuList, for the EXCLUDE entries.
        ArrayList groupExcludeList = HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "organizationalUnit", "EXCLUDE");
        groupExcludeList.addAll(HelpdeskUtil.getDelegatedGroupList(domainName, loginId, "group", "EXCLUDE"));
        return groupExcludeList;
    }

    /**
     * Normalises a policy name to carry one lower-case tag: prefix. Example: Gold gives tag:Gold,
     * TAG:Gold gives tag:Gold and Silver gives tag:Silver. An empty name stays empty.
     */
    public static String appendPrefixForLyncPolicy(String policyName) {

        if (policyName.length() < 5) {
            if (!policyName.equals("")) {
                policyName = "tag:" + policyName;
            }
        } else {
            String tag = policyName.substring(0, 4);
            if (tag.equalsIgnoreCase("tag:")) {
                policyName = policyName.substring(4, policyName.length());
            }
            policyName = "tag:" + policyName;
        }
        return policyName;
    }

    /**
     * Resolves each entry's Name, either DOMAIN\account or a SID string, to FULL_NAME, DN and SID.
     * All names are OR-ed into one criteria per table, fetched into one DataObject, then matched
     * in memory. Results are appended to resultList; the returned list holds the SIDs in input
     * order.
     */
    public static ArrayList getFullPermissionDetails(String[] tableName, JSONArray fullPermissionArray, String domainName, ArrayList resultList) throws Exception {
        ArrayList sidList = new ArrayList();
       // Maps configured flat domain names to domain names; used for the part before the
       // backslash.
       Hashtable hash = DomainUtil.getConfiguredDomainFLatNamesVsDomainNames();
        Criteria userCriteria = null;
        Criteria groupCriteria = null;
        Criteria builtInGroup = null;
        for (int i = 0; i < fullPermissionArray.length(); i++) {
            JSONObject object = fullPermissionArray.getJSONObject(i);
            String name = object.getString("Name");
            int index = name.indexOf("\\");

            if (index != -1) {

                // The same account, resolved domain and IS_DELETED 1 filter is built for
                // tableName[0] and tableName[1].
                Criteria criteria = new Criteria(Column.getColumn(tableName[0], "SAM_ACCOUNT_NAME"), name.substring(index + 1), 0);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName[0], "DOMAIN_NAME"), hash.get(name.substring(0, index)), 0));
                criteria = criteria.and(new Criteria(Column.getColumn(tableName[0], "IS_DELETED"), Integer.valueOf(1), 0));

                Criteria gpCriteria = new Criteria(Column.getColumn(tableName[1], "SAM_ACCOUNT_NAME"), name.substring(index + 1), 0);
                gpCriteria = gpCriteria.and(new Criteria(Column.getColumn(tableName[1], "DOMAIN_NAME"), hash.get(name.substring(0, index)), 0));
                gpCriteria = gpCriteria.and(new Criteria(Column.getColumn(tableName[1], "IS_DELETED"), Integer.valueOf(1), 0));
                if (userCriteria == null) {
                    userCriteria = criteria;
                    groupCriteria = gpCriteria;
                } else {
                    userCriteria = userCriteria.or(criteria);
                    groupCriteria = groupCriteria.or(gpCriteria);
                }

            } else {

                // Names without a backslash are looked up as group SIDs in the given domain.
                Criteria gpCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), name, 0);
                gpCriteria = gpCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                if (builtInGroup == null) {
                    builtInGroup = gpCriteria;
                } else {
                    builtInGroup = builtInGroup.or(gpCriteria);
                }

            }
        }
        // The results of all queries are merged into one DataObject, so the second pass can look
        // rows up by table.
        DataObject dataObject = CommonUtil.getPersistence().get(tableName[0], userCriteria);
        dataObject.merge(CommonUtil.getPersistence().get(tableName[1], groupCriteria));
        if (builtInGroup != null) {
            dataObject.merge(CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", builtInGroup));
        }

        for (int i = 0; i < fullPermissionArray.length(); i++) {
            boolean hasValue = false;
            JSONObject object = fullPermissionArray.getJSONObject(i);
            String name = object.getString("Name");
            int index = name.indexOf("\\");

            Row r = null;
            if (index != -1) {

                // Tables are tried in order, and the first row found wins.
                for (int m = 0; m < tableName.length; m++) {

                    if (dataObject.containsTable(tableName[m])) {
                        Criteria criteria = new Criteria(Column.getColumn(tableName[m], "SAM_ACCOUNT_NAME"), name.substring(index + 1), 0);
                        criteria = criteria.and(new Criteria(Column.getColumn(tableName[m], "DOMAIN_NAME"), hash.get(name.substring(0, index)), 0));
                        r = dataObject.getRow(tableName[m], criteria);
                        if (r != null) {
                            break;
                        }
                    }
                }

            } else {
                if (dataObject.containsTable("ADSMGroupGeneralDetails")) {
                    Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), name, 0);
                    r = dataObject.getRow("ADSMGroupGeneralDetails", criteria);
                }
            }

            if (r != null) {
                sidList.add(r.get("SID_STRING"));
                Properties p = new Properties();
                p.put("FULL_NAME", r.get("FULL_NAME"));
                p.put("DISTINGUISHED_NAME", r.get("DISTINGUISHED_NAME"));
                p.put("SID_STRING", r.get("SID_STRING"));
                resultList.add(p);
            } else {
                sidList.add(name);
                Properties p = new Properties();
                p.put("FULL_NAME", name);
                p.put("DISTINGUISHED_NAME", name);
                p.put("SID_STRING", name);
                resultList.add(p);
            }
        }
        return sidList;

    }

    /**
     * Updates the group details of the template tables whose
     * ref parameter value is not yet set.
     */
    public static void updateTemplateTables() {
        updateTemplateTables(false);
    }

    /**
     * Back-fills group columns in three template tables and in the bulk member-of table. A table
     * is processed only while its ADSMRefParameters row exists and its stored value is not true.
     * The update methods delete that row once no row with a null OBJECT_GUID is left.
     */
    public static void updateTemplateTables(boolean isPPMProcess) {
        try {
            String[] updateTableName = {"FcMemberOfVals", "FcConfigMemberOfWithPGVals", "FcConfigMemberOfVals"};
            String columnName = "VALUE";
            String bulkTableName = "FcBulkUserMemberOfVals";
            String bulkTableColName = "MEMBER_OF";
            Column col = Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME");
            // Reads ADSMRefParameters rows whose name compares with an empty string under operator
            // 1. Each table is then looked up in that result by its name.
            Criteria criteria = new Criteria(col, "", 1);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMRefParameters", criteria);
            for (String tableName : updateTableName) {
                criteria = new Criteria(col, tableName, 0);
                if (!getRefValue(tableName) && dataObject.getRow("ADSMRefParameters", criteria) != null) {
                    updateGroupDetails(tableName, columnName, dataObject, isPPMProcess);
                }
            }

            criteria = new Criteria(col, bulkTableName, 0);
            if (!getRefValue(bulkTableName) && dataObject.getRow("ADSMRefParameters", criteria) != null) {
                updateBulkGroupDetails(bulkTableName, bulkTableColName, dataObject, isPPMProcess);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean updateGroupDetails(String tableName, String columnName, DataObject dataObject, boolean isPPMProcess) {
        return updateGroupDetails(tableName, columnName, dataObject, false, null, isPPMProcess);
    }

    public static boolean updateGroupDetails(String tableName, String columnName, DataObject dataObject) {
        return updateGroupDetails(tableName, columnName, dataObject, false, null, false);
    }

    public static boolean updateGroupDetails(String tableName, String columnName, DataObject dataObject, boolean isTempTable, List<String> cols) {
        return updateGroupDetails(tableName, columnName, dataObject, isTempTable, cols, false);
    }

/**
 * Copies OBJECT_GUID and GROUPTYPE, plus any extra columns, from ADSMGroupGeneralDetails into rows
 * whose columnName equals a group DN. It returns true only when a DataObject is given, the call is
 * not in PPM mode, and no row with a null OBJECT_GUID remains; the reference row is deleted first
 * if present.
 */
public static boolean updateGroupDetails(String tableName , String columnName, DataObject dataObject, boolean isTempTable, List<String> cols, boolean isPPMProcess){

	Connection conn = null;
	Statement stat = null;
	try{
		String[] columns = {"OBJECT_GUID","GROUPTYPE"};

		
		// Extra columns are copied into a new list before the fixed two are added, so the caller's
		// list is not changed and no column appears twice.
		if(cols!=null && !cols.isEmpty()){
		    cols = new ArrayList<String>(cols);
		    for( String colName: columns ){
		        if(!cols.contains(colName)){
		            cols.add(colName);
		        }
		    }
		    columns = cols.toArray( new String[cols.size()] );
		}
		QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		// The join condition is written as SQL text, matching the group DN to the target table's
		// column.
		String cri = "ADSMGroupGeneralDetails.DISTINGUISHED_NAME="+tableName+"."+columnName;
		
		String updateQuery ="";
		// Temp tables use the generator's temp-table update; other tables use its plain update
		// query.
		if(isTempTable){
			updateQuery = qGen.updateTempTable(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns), Arrays.asList(columns),
					cri, null);
			
		}else{
			updateQuery = qGen.getUpdateQuery(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns), 
					cri, null, new ArrayList());
		}
		RelationalAPI relAPI = RelationalAPI.getInstance();
		 conn = relAPI.getConnection();
		 stat = conn.createStatement();
		logg.log(Level.INFO, "Executing query: "+updateQuery);
		// A null query is only logged, and the counting step below still runs.
		if(updateQuery!=null){
		   stat.executeUpdate(updateQuery);
		   logg.log(Level.INFO, "Executed query.");
		}else {
		    logg.log(Level.SEVERE, "The update query from Query Generator is null");
		}
		
		if(dataObject!=null && !isPPMProcess){

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column column = Column.getColumn(tableName, columnName);
			sq.addSelectColumn(column.count());
			// Counts the rows that the update left without an OBJECT_GUID.
			Criteria c = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), null, 0);
			sq.setCriteria(c);
			int count = DBUtil.getCount(sq);
			logg.log(Level.INFO,"Null count for tableName: "+tableName+" is "+count);
		
			Criteria refCri = new Criteria(Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME"),tableName,0);
					
			// Only a count of zero removes the table's reference row and returns true.
			if(count == 0){
			            if(dataObject.getRow("ADSMRefParameters",refCri)!=null){
				            CommonUtil.getPersistence().delete(refCri);
					 }
					return true;
			}
		}
		
	}catch(Exception e){
		e.printStackTrace();
	return false;
	}finally{
	    DBUtil.closeStmtAndConnection(stat, conn);
	}
	return false;
}

/**
 * Bulk counterpart of updateGroupDetails. It only covers object index ids from bulk creations
 * linked to requests whose STATUS is 1 and whose WORKFLOW_STATUS compares with 4 under operator 7.
 */
public static boolean updateBulkGroupDetails(String tableName , String columnName, DataObject dataObject, boolean isPPMProcess){

	Connection conn = null;
	Statement stat = null;
	try{
		RelationalAPI relAPI = RelationalAPI.getInstance();
		conn = relAPI.getConnection();
		stat = conn.createStatement();
		
		String[] columns = {"OBJECT_GUID","GROUPTYPE"};
		QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String cri = "ADSMGroupGeneralDetails.DISTINGUISHED_NAME="+tableName+"."+columnName+" and "+tableName+".OBJECT_INDEX_ID in ";
		
		Table baseTable = Table.getTable("ADSMRequests");
		SelectQuery query = new SelectQueryImpl(baseTable);
		String updateQuery;
		query.addSelectColumn(Column.getColumn(null, "*"));	
		// Joins lead from requests through the monitor map, task set, task, CSV import result and
		// creation details to index details, so only objects created through such requests are
		// collected.
		query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[] {"REQUEST_ID"},  new String[] {"REQUEST_ID"}, 2));
		query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
		query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 2));
		query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[] {"USER_CREATION_ID"}, new String[] {"OBJECT_CREATION_ID"}, 2));
        query.addJoin(new Join("FcBulkObjectCreationDetails", "FcBulkObjectIndexDetails", new String[] {"OBJECT_CREATION_ID"}, new String[] {"OBJECT_CREATION_ID"}, 2));
        Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "STATUS"),1, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"),4, 7));
        query.setCriteria(criteria);
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        if (!dataObj.isEmpty()) {
            Iterator it = dataObj.getRows("FcBulkObjectIndexDetails");
            // Ids are joined into a comma list and flushed every 100 ids; the remainder is flushed
            // after the loop. Example: 250 ids run three updates, of 100, 100 and 50.
            int i=0;
            String indexStr = "";
    		while(it.hasNext()){
    			Row r = (Row) it.next();
    			Long objectIndexId = (Long)r.get("OBJECT_INDEX_ID");
                if (i==0){
                    indexStr+= Long.toString(objectIndexId);
                }else{
                    indexStr += ","+Long.toString(objectIndexId);
                }
    			i++;
    			if(i==100){/* update in batches of 100 index ids */
    				String indexCri = cri+"("+indexStr+")";
    				logg.log(Level.INFO, "object index count"+i);
    				updateQuery  =	qGen.getUpdateQuery(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns),indexCri,null, new ArrayList());
    				logg.log(Level.INFO, "Executing bulk table query: "+updateQuery);
    				stat.executeUpdate(updateQuery);
    				logg.log(Level.INFO, "Executed bulk table query.");
    				i=0;
    				indexStr = "";
    			}
    		}
    		if(i!=0){
    			String indexCri = cri+"("+indexStr+")";
    			logg.log(Level.INFO, "object index count"+i);
    			updateQuery  =	qGen.getUpdateQuery(tableName, "ADSMGroupGeneralDetails", Arrays.asList(columns),indexCri,null, new ArrayList());
    			logg.log(Level.INFO, "Executing bulk table query: "+updateQuery);
                stat.executeUpdate(updateQuery);
    			logg.log(Level.INFO, "Executed bulk table query.");
    		}
		}
		
		// Same completion check and return rule as updateGroupDetails.
		if(dataObject!=null && !isPPMProcess){

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column column = Column.getColumn(tableName, columnName);
			sq.addSelectColumn(column.count());
			Criteria c = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), null, 0);
			sq.setCriteria(c);
			int count = DBUtil.getCount(sq);
			logg.log(Level.INFO,"Null count for tableName: "+tableName+" is "+count);
		
			Criteria refCri = new Criteria(Column.getColumn("ADSMRefParameters", "REF_PARAM_NAME"),tableName,0);
					
			if(count == 0){
	    		if(dataObject.getRow("ADSMRefParameters",refCri)!=null){
		    		CommonUtil.getPersistence().delete(refCri);
	    		}
		    	return true;
			}
		}
		
	}catch(Exception e){
		e.printStackTrace();
	return false;
	}finally{
	    DBUtil.closeStmtAndConnection(stat, conn);
	}
	return false;
}

/**
 * returns layout id vs. domain name Hashtable
 */
public static Hashtable<Long, String> getLayoutIdVsDomainName(){
	Hashtable<Long, String> layoutIdVsDomainName = new Hashtable();
	try{
	SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
	query.addSelectColumn(Column.getColumn("FcLayout","LAYOUT_ID"));
	query.addSelectColumn(Column.getColumn("FcLayout", "DOMAIN_NAME"));
	DataObject dataObject = CommonUtil.getPersistence().get(query);
	Iterator it = dataObject.getRows("FcLayout");
	while(it.hasNext()){
		Row row = (Row)it.next();
		Long layoutId = (Long)row.get("LAYOUT_ID");
		String domainName = (String)row.get("DOMAIN_NAME");
		// Layouts without a domain are left out, since a Hashtable cannot store null values.
		if(domainName!=null){
			layoutIdVsDomainName.put(layoutId, domainName);
		}
		
	}
	}catch(Exception e){
		e.printStackTrace();
	}
	return layoutIdVsDomainName;
}

/**
 * returns authorized WAAD licenses for the given WAAD tenant
 */
public static JSONArray getAuthorizedWaadLicenses(ADMPAuthObject authObject, String waadTenantId){
	com.adventnet.sym.adsm.common.server.DomainInfoCache domainInfoCache = DomainInfoCache.getInstance();
	Properties props = domainInfoCache.getWAADDomainProperties(waadTenantId);

	// Null when the tenant has no properties or no SKU_DETAILS; otherwise the list is filtered by
	// the auth object.
	if(!props.isEmpty()){
		if(props.containsKey("SKU_DETAILS")){
			JSONArray accountSKUDetailsList = (JSONArray)props.get("SKU_DETAILS");	
			return getAuthorizedWaadLicenses(accountSKUDetailsList, authObject, waadTenantId);
		}
	}
	
	return null;
}

/**
 * Keeps each SKU with only the service plans the auth object allows: plans whose TYPE is not User
 * are always kept, User plans only when selected. A SKU is dropped unless a User plan was kept or
 * it has exactly one plan. Example: A (User, selected), B (User, not selected), C (other) keep A
 * and C; two non-User plans alone are dropped.
 */
public static JSONArray getAuthorizedWaadLicenses(JSONArray accountSKUDetailsList, ADMPAuthObject authObject, String domainName){
	JSONArray newAccountSKUDetailsList = new JSONArray() ;
	try {
		Hashtable iamAppAccountDetails = authObject.getAuthorizedIamAppAccountDetails(domainName, 3);
		
		// Maps SKU id to a Hashtable of service plan name to a selected flag.
		Hashtable licenseDetails = (Hashtable)iamAppAccountDetails.get("SelectedLicenseServiceHash");

		for(int i=0; i<accountSKUDetailsList.length() ; i++){
			JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(i);
			String skuId = (String)accountSKUDet.get("ACCOUNT_SKU_ID");

			JSONArray servPlanList = (JSONArray)accountSKUDet.get("ServicePlans");
			JSONArray newServPlanList = new JSONArray() ;
			Hashtable selectedServicesHash = (Hashtable)licenseDetails.get(skuId);
			
			boolean isNoServiceSelected = true;
			//To check which service plans needs to be added
			for(int j=0; j<servPlanList.length(); j++){
				JSONObject servPlanDet = (JSONObject)servPlanList.get(j);
				String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
				String type = (String)servPlanDet.get("TYPE");

				// A User plan absent from the selection map unboxes null and throws. That ends the
				// loop, and the SKUs kept so far are returned.
				if(!type.equalsIgnoreCase("User") || (Boolean)selectedServicesHash.get(servicePlan)){
					newServPlanList.put(servPlanDet); // If Selected Service Plans
					if(type.equalsIgnoreCase("User") || servPlanList.length()==1){
						isNoServiceSelected = false;
					}
				}
			}
			
			if(isNoServiceSelected){ //If none of the service plan selected
				continue;
			}
			else{ //If service plans need to be added to the layout
				// The SKU is copied through its JSON text, so replacing ServicePlans leaves the
				// caller's array untouched.
				JSONObject newAccountSKUDet = new JSONObject(accountSKUDet.toString());
				newAccountSKUDet.put("ServicePlans", newServPlanList);
				newAccountSKUDetailsList.put(newAccountSKUDet);
			}

		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return newAccountSKUDetailsList;
}

/**
 * to check if any given custom attribute is available for 
 * a particular management action
 * @param templateCategoryId
 * @param ldapName
 */
public static boolean isAvailableLdapAttribute(Long templateCategoryId, String ldapName) {
	// Finds the category's action name through two parallel arrays. It then checks
	// ADSMCustomFields for a row with this LDAP name whose MGMT_ACTIONS compares with the name
	// wrapped in asterisks under operator 2. Example: user modification gives *userModification*.
	// Categories outside the list give false.
	boolean isAvailable = false;
	String[] mgmtActions = new String[]{"userCreation", "userModification","contactCreation",
			"contactModification", "groupCreation", "groupModification", "sharedMailboxCreation", 
			"sharedMailboxModification", "linkedMailboxCreation", "rmMailboxCreation",
			"rmMailboxModification", "eqMailboxCreation", "eqMailboxModification",
			"computerCreation", "computerModification"};
	Long[] mgmtActionsTempCatIds = new Long[]{
			FcExecuteActionConstants.userCreationTemplateCategoryId,
			FcExecuteActionConstants.userModificationTemplateCategoryId,
			FcExecuteActionConstants.contactCreationTemplateCategoryId,
			FcExecuteActionConstants.contactModificationTemplateCategoryId,
			FcExecuteActionConstants.groupCreationTemplateCategoryId,
			FcExecuteActionConstants.groupModificationTemplateCategoryId,
			FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, 
			FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId, 
			FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, 
			FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, 
			FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId, 
			FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,
			FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,
			FcExecuteActionConstants.computerCreationTemplateCategoryId,
			FcExecuteActionConstants.computerModificationTemplateCategoryId};

	try {
		// indexOf uses equals, so the Long values must match exactly; the index picks the name at
		// the same position.
		int idx = Arrays.asList(mgmtActionsTempCatIds).indexOf(templateCategoryId);
		if (idx > -1 && idx < mgmtActions.length ){

			String mgmtAction = mgmtActions[idx];
			mgmtAction = "*"+mgmtAction+"*";
			Criteria crit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), ldapName, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMCustomFields", "MGMT_ACTIONS"), mgmtAction, 2));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCustomFields",crit);
			if(!dataObject.isEmpty()){
				isAvailable = true;
			}			
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	return isAvailable;
}

/**
 * returns the select container action id for the given template category
 * @param templateCategoryId
 */
public static Long getSelectContainerActionId(Long templateCategoryId) {
	// Each category maps to its select-container action constant. Mailbox categories share
	// constants, and unmatched categories give 0.
	Long actionId = 0L;
	if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.userCreationSelectContainerActionId;	
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.userModificationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.userModificationSelectContainerActionId;
	}	
	else if(templateCategoryId.equals(FcExecuteActionConstants.computerCreationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.computerCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.computerModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.computerModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.contactCreationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.contactCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.contactModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.contactModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.groupCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.groupModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.groupModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.ouCreationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.ouCreationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.ouModificationTemplateCategoryId)) {
		actionId = FcExecuteActionConstants.ouModificationSelectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId) ) {
		actionId = FcExecuteActionConstants.SharedMailboxselectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId) || templateCategoryId.equals(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId) ) {
		actionId = FcExecuteActionConstants.RoomAndEquipmentMailboxselectContainerActionId;
	}
	else if(templateCategoryId.equals(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId)){
		actionId = FcExecuteActionConstants.LinkedMailboxSelectContainerActionId;
	}
	return actionId;
}

/**
 * Returns HashMap with LDAP Attribute Name as key and
 * ActionId/ModifyActionId (based on isModifyAction) as value
 * @param templateCategoryId
 * @param ldapHeaders
 * @param isModifyAction
 */
public static HashMap getActionIdMapByLdapNames(Long templateCategoryId, String[] ldapHeaders, boolean isModifyAction){
	// Maps LDAP name to MODIFY_ID or ACTION_ID for attributes mapped to the category's fields.
	// Duplicate names keep the value of the last row read; unmapped names are absent.
	HashMap ldapNameActionIdMap = new HashMap();
	try {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
		sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields","*"));
		sq.addSelectColumn(Column.getColumn("FcFieldToAttributes","*"));
		sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));

		sq.addJoin(new Join(Table.getTable("FcTemplateCategoryToFields"), Table.getTable("FcFieldToAttributes"),  new String[]{"FIELD_ID"}, new String[]{"FIELD_ID"}, 2));
		sq.addJoin(new Join(Table.getTable("FcFieldToAttributes"), Table.getTable("ADSMAttributeDetails"),  new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
		Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToFields","TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
		crit = crit.and( new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapHeaders, 8));
		sq.setCriteria(crit);
		DataObject attribObj = CommonUtil.getPersistence().get(sq);
		Iterator<?> it = attribObj.getRows("ADSMAttributeDetails");
		while(it.hasNext()){
			Row row = (Row)it.next();
			if(isModifyAction){
				ldapNameActionIdMap.put(row.get("ATTRIB_LDAP_NAME"), row.get("MODIFY_ID"));
			}
			else{
				ldapNameActionIdMap.put(row.get("ATTRIB_LDAP_NAME"), row.get("ACTION_ID"));
			}
		}
	}catch (Exception e) {
		e.printStackTrace();
	}

	return ldapNameActionIdMap;
}

public static void setActionIDsForFields(FcFormDataContainer fcFormDataContainer, Long templateCategoryId) {
	// Uses each field's own attribute action ids.
	setActionIDsForFields(fcFormDataContainer, templateCategoryId, null);
}

    /**
     * Sets each field's action id from its first attribute: MODIFY_ID for modification categories,
     * ACTION_ID otherwise. A given templateActionId applies to every field that has attributes.
     * Fields without attributes are left unchanged.
     */
    public static void setActionIDsForFields(FcFormDataContainer fcFormDataContainer, Long templateCategoryId, Long templateActionId){
		
        try {
            boolean isModifyObjectCategory = isModifyObjectCategory(templateCategoryId);
            Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
            while(e.hasMoreElements()){
                FcLayoutField fcField = e.nextElement();
                ArrayList<FcAttributes> fcAttributesList = fcField.getFcAttributeList();
                if(fcAttributesList != null && fcAttributesList.size() > 0){
                    FcAttributes fcAttributes = fcAttributesList.get(0);
                    Long actionId = null;
                    if(templateActionId == null){
                        if(isModifyObjectCategory){
                            actionId = fcAttributes.getModifyId();
                        } else {
                            actionId = fcAttributes.getActionId();
                        }
                    } else {
                        actionId = templateActionId;
                    }
                    fcField.setActionId(actionId);
                }
            }
        }catch (Exception e) {
        	e.printStackTrace();
        } 
	}

    public static Long getADLongValueForDate (String expiryDate) throws Exception{
        // The "-" format selects the built-in formats below.
        return getADLongValueForDate(expiryDate, "-");
    }

    /*
     * @param expiryDate : the expiry date.
     * @param formatType : date format e.g. ( dd/MM/yyyy or yyyy-MM-dd etc.), or "-" to try the built-in formats
     * @return : the expiryDate in the form of Long.
     */
     
    public static Long getADLongValueForDate (String expiryDate, String formatType) throws Exception {
        try {
            // "-1" maps to 0 before any parsing.
            if (expiryDate.equals("-1")) {
                return 0L;
            }

            Date date = new Date();
            // An explicit format is tried as given and with '/' turned into '-'; the dash form is
            // used when it matches. Formats with an hour field go through getFileTime, date-only
            // formats through getFileTimeFromSystemTime. A value matching neither falls through to
            // the check below.
            if(formatType != null && !formatType.equals("-")) {
                String regex = DateTimeUtil.regexConstructor(formatType);
                String regex1 = DateTimeUtil.regexConstructor(formatType.replaceAll("/", "-"));
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expiryDate);
                Pattern pattern1 = Pattern.compile(regex1);
                Matcher matcher1 = pattern1.matcher(expiryDate); 
                if(matcher.matches() || matcher1.matches()) {
                    if(matcher1.matches()) {
                    	formatType = formatType.replaceAll("/", "-");
                    }
                    DateFormat formatter = new SimpleDateFormat(formatType);
                    date = formatter.parse(expiryDate);
                    if(formatType.contains("HH") || formatType.contains("hh")) {
                        return DateTimeUtil.getFileTime(date.getTime());
                    }
                    return DateTimeUtil.getFileTimeFromSystemTime(date.getTime()); 
                }
            }
            else {
                // Built-in formats are tried in order: MM-dd-yyyy, yyyy/MM/dd, yyyy/MM/dd
                // HH:mm:ss, yyyy/MM/dd hh:mm:ss a and yyyy-MM-dd HH:mm:ss. The first match
                // decides.
                String regex = "^(1[0-2]|0[1-9])-(3[01]|[12][0-9]|0[1-9])-[0-9]{4}$"; // regex for MM-dd-yyyy
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(expiryDate);          
                String regex1 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9])$"; // regex for yyyy/MM/dd
                Pattern pattern1 = Pattern.compile(regex1);
                Matcher matcher1 = pattern1.matcher(expiryDate);
                String regex2 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$"; // regex for yyyy/MM/dd HH:mm:ss
                Pattern pattern2 = Pattern.compile(regex2);
                Matcher matcher2 = pattern2.matcher(expiryDate);
                String regex3 = "^[0-9]{4}/(1[0-2]|0[1-9])/(3[01]|[12][0-9]|0[1-9]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9] ([AaPp][Mm])$"; // regex for yyyy/MM/dd hh:mm:ss a
                Pattern pattern3 = Pattern.compile(regex3);
                Matcher matcher3 = pattern3.matcher(expiryDate);
                String regex4 = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1]) (2[0-3]|[01][0-9]):[0-5][0-9]:[0-5][0-9]$"; // regex for yyyy-MM-dd HH:mm:ss
                Pattern pattern4 = Pattern.compile(regex4);
                Matcher matcher4 = pattern4.matcher(expiryDate);
                if(matcher.matches()) {
                    DateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
                    date =formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
                }
                else if(matcher1.matches()) {
                    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                    date = formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
                }
                else if(matcher2.matches()) {
                    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    date = formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTime(date.getTime());
                }
                else if(matcher3.matches()) {
                    // The 12-hour form is parsed with US AM/PM text, reformatted as 24-hour text
                    // and parsed again before conversion.
                    DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a",Locale.US);
                    DateFormat targetFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String convertedExpiryDate = targetFormatter.format(formatter.parse(expiryDate));
                    date = targetFormatter.parse(convertedExpiryDate);
                    return DateTimeUtil.getFileTime(date.getTime());
                }
                else if(matcher4.matches()) {
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = formatter.parse(expiryDate);
                    return DateTimeUtil.getFileTime(date.getTime());
                }    
            }
            // Input that matches none of the accepted patterns is rejected. An empty string still
            // gives the current time, which FcAccountExpires and CSVUserListener ask for with "".
            if (!expiryDate.isEmpty()) {
                // Reached with a non-empty value that matched no format; the catch below replaces
                // this message.
                throw new Exception("Unsupported date format");
            }
            return DateTimeUtil.getFileTimeFromSystemTime(date.getTime());
        } catch(Exception e) {
            // Every failure, including the unsupported-format case, is rethrown with one generic
            // message after the cause is printed.
            e.printStackTrace();
            throw new Exception("Error in converting Date");
        }
    }

    /**
     * Non-deleted organisation attributes of one type, sorted by name. A startIndex above -1
     * limits the result to range rows starting at that index. Null on error.
     */
    public static DataObject comboAttribs(String attribType, int range, int startIndex){
        DataObject obj=null;
        String tableName = "ADSMOrgAttributes";
        try{
            Criteria crit = new Criteria(Column.getColumn(tableName, "ORG_ATTRIB_TYPE"), attribType, 0);
            crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), "FALSE", 0));
            SelectQuery query= new SelectQueryImpl(Table.getTable(tableName));
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn(tableName,"ORG_ATTRIB_NAME",true));
            query.addSelectColumn(Column.getColumn(null, "*"));
            if(startIndex > -1)
            	query.setRange(new Range(startIndex,range));
            obj = CommonUtil.getPersistence().get(query);
        }catch(Exception e){
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Counts the rows comboAttribs would return without a range; 0 on error.
     */
    public static int comboAttribsCount(String attribType){
        int count = 0;
        String tableName = "ADSMOrgAttributes";
        try{
            Criteria crit = new Criteria(Column.getColumn(tableName, "ORG_ATTRIB_TYPE"), attribType, 0);
            crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), "FALSE", 0));
            SelectQuery query= new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            query.setCriteria(crit);
            count = DBUtil.getCount(query);
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Maps lower-cased ids to display names for the given teams and channels. A standard channel
     * contributes its team's id and name. Any other channel contributes team id, two backslash
     * characters and channel id, with the channel name; for example t1 and private channel c9 give
     * that joined key.
     */
    public static Hashtable getTeamsandChannelsvalIdvsVal(ArrayList teamsList, ArrayList channelsList)
    {
    	 DataSet dataSet = null;
         Connection connection=null;
         Hashtable<String,String> objectIdvsVal=new Hashtable<String,String>();
    	 try{
    		 SelectQuery query = new SelectQueryImpl(Table.getTable("O365Teams"));
    		 // Each row pairs a team with one channel, selecting team id, channel id, membership
    		 // type and both display names under aliases. A row is kept when either the channel or
    		 // the team is in the lists.
    		 query.addJoin(new Join(Table.getTable("O365Teams"),Table.getTable("O365TeamChannels"), new String[]{"OBJECT_ID"}, new String[]{"TEAM_ID"},1));
             query.addSelectColumn(Column.getColumn("O365Teams","OBJECT_ID","TEAM_ID"));
             query.addSelectColumn(Column.getColumn("O365TeamChannels","OBJECT_ID","CHANNEL_ID"));
             query.addSelectColumn(Column.getColumn("O365TeamChannels","MEMBERSHIP_TYPE"));
             query.addSelectColumn(Column.getColumn("O365TeamChannels","DISPLAY_NAME","CHANNEL_DISPLAY_NAME"));
             query.addSelectColumn(Column.getColumn("O365Teams","DISPLAY_NAME","TEAMS_DISPLAY_NAME"));
             
             Criteria cri = new Criteria(Column.getColumn("O365TeamChannels", "OBJECT_ID"),channelsList.toArray(),8);
             Criteria cri1 = new Criteria(Column.getColumn("O365Teams", "OBJECT_ID"),teamsList.toArray(),8);
             cri=cri.or(cri1);
             query.setCriteria(cri);
             
             
             RelationalAPI relAPI = RelationalAPI.getInstance();
             connection = relAPI.getConnection();
             dataSet = relAPI.executeQuery(query, connection);
             
             while(dataSet.next())
             {
            	 String membershipType=(String )dataSet.getValue("MEMBERSHIP_TYPE");
            	 String valId="",val="",teamId="";
            	 
            	 if(!membershipType.equalsIgnoreCase("standard"))
            	{
            	     valId=(String )dataSet.getValue("CHANNEL_ID");
            		 val=(String )dataSet.getValue("CHANNEL_DISPLAY_NAME");
            		 teamId=(String )dataSet.getValue("TEAM_ID");
            		 valId=teamId+"\\\\"+valId;
            		
            	}
            	 else
            	 {
            		 valId=(String )dataSet.getValue("TEAM_ID");
            		 val=(String )dataSet.getValue("TEAMS_DISPLAY_NAME");
            	 }
            	 
            	 // Keys are lower-cased, so the same id in different case maps to one entry, and
            	 // the last row read wins.
            	 objectIdvsVal.put(valId.toLowerCase(), val);
             }
    		 
    	 }
    	 catch(Exception e)
    	    	{
    	    		e.printStackTrace();
    	    		// On error the entries gathered so far are returned; finally still closes the
    	    		// data set and connection.
    	    		return objectIdvsVal;
    	    	}
    	 finally
			{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
    	return objectIdvsVal;
    }

    /**
     * Google Apps groups of the domain's account whose GROUP_EMAIL is in the list; null on error.
     */
    public static DataObject getQueryForValidatingGAppGroups(String[] list, String domainName, HttpServletRequest request){
    	DataObject dataObj=null;
    	try{
    		String tableName = "GAppsGroupGeneralDetails";
    		SelectQuery query=new SelectQueryImpl(Table.getTable("GAppsGroupGeneralDetails"));
    		Long WaadDomainId=GoogleAppMgmtHandler.getWaadDomainIdUsingDomainName(domainName);
    		Criteria cri=new Criteria(Column.getColumn("GAppsGroupGeneralDetails","WAAD_DOMAIN_ID"),WaadDomainId,0);
    		cri=cri.and(new Criteria(Column.getColumn("GAppsGroupGeneralDetails","GROUP_EMAIL"),list,8));
    		query.setCriteria(cri);
    		query.addSelectColumn(Column.getColumn(null,"*"));
    		dataObj=CommonUtil.getPersistence().get(query);
    	}catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
    }

    @SuppressWarnings("rawtypes")
	public static DataObject getQueryForValidatingO365Groups(String[] list, String domainName, HttpServletRequest request){
    	DataObject dataObj=null;
    	try{
    		String tableName = "O365Groups";
    		Boolean isApplyOURestriction=false;
			ArrayList authOUList = new ArrayList();
    		SelectQuery sq=new SelectQueryImpl(Table.getTable(tableName));
    		Criteria criteria = null;
    		// Falls back to the handler lookup when the cached account properties lack
    		// WAAD_DOMAIN_ID.
    		Long o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
            if(o365AccountId == null)
            {
            	o365AccountId = O365MgmtHandler.getWaadDomainId(domainName);
            }
    		String waadTenantId = O365MgmtHandler.getWaadTenantId(o365AccountId);
    		if(waadTenantId.length()>0)
			{
    			// The auth object is read from the ADMP_AUTH_OBJECT session attribute, so the
    			// request must carry a session holding it.
    			HttpSession session=request.getSession();
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
    			ArrayList delegatedO365Domains = authObject.getDelegatedIamAppDomains(waadTenantId, new int[] {3});
    			
    			Criteria authO365DomainCrit = O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, o365AccountId, "group","O365GroupGeneralDetails");
				if(authO365DomainCrit != null)	{
					if(criteria == null)
						criteria = authO365DomainCrit;
					else
					criteria = criteria.and(authO365DomainCrit);
				}
				
				if(authObject.getApplyOURestriction(o365AccountId, "group")){
					authOUList = O365DelegationUtil.getAuthorizedOUList(authObject, waadTenantId);
					isApplyOURestriction = true;
				}
			}
    		Criteria crit=new Criteria(Column.getColumn(tableName,"IS_DELETED"),Boolean.valueOf(true),1);
    		if(o365AccountId!=null)
    		{
    			crit=crit.and(new Criteria(Column.getColumn(tableName,"O365_ACCOUNT_ID"),o365AccountId,0));
    		}
    		if(isApplyOURestriction){
    			O365DelegationUtil.addOURestrictionToQuery(authOUList,null, null, false, o365AccountId, sq, "group", tableName);	
			}
    		String[] columns={"GROUP_ID","DISPLAY_NAME"};
    		for(String columnss:columns)
    		{
    			sq.addSelectColumn(Column.getColumn(tableName,columnss));
    		}
    		// The GROUP_IDs are matched as an array with operator 8.
    		Criteria listCriteria = new Criteria(Column.getColumn(tableName, "GROUP_ID"),list,8);
    		crit=crit.and(listCriteria);
    		// With delegation criteria, they are AND-ed with the deletion, account and id filters.
    		if(criteria == null)
				sq.setCriteria(crit);
			else
				sq.setCriteria(criteria.and(crit));
			dataObj = CommonUtil.getPersistence().get(sq); 
    	}catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
    }

    /**
     * Builds SQL text for a union of two selects over ADSMMailBoxObjects with the given DNs in the
     * domain. One takes objects of class user, contact or msExchDynamicDistributionList within the
     * allowed OUs; the other takes objects joined to groups of Universal or null scope within the
     * login's group scope. An empty string is returned on error.
     */
    public static String getQueryForValidatingAuthOrg(String[] list, String domainName, Long templateCategoryId, Long loginId, ADMPAuthObject authObject, Boolean isUnAuthOrg){
    	
    	String queryString = "";
    	try {
    		String tableName = "ADSMMailBoxObjects";
    		String [] objClassArray = {"user","contact","msExchDynamicDistributionList"};
    		String [] recipientType = {"-", "1", "8", "128", "4", "16", "32", "64", "2147483648", "8589934592", "17179869184", "34359738368"};
    		ArrayList<SelectQuery> queryList = new ArrayList<SelectQuery>();
    		boolean isOuBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
    		String [] attrArray = {"authOrg","unAuthOrg","dLMemSubmitPerms","dLMemRejectPerms"};
    		HashMap attribAndActionMap = getActionIdMapByLdapNames(templateCategoryId, attrArray, false);
    		// The submit or reject permission action id, chosen by isUnAuthOrg, selects the
    		// delegated OU set when OU based delegation is on.
    		Long roleActionId = (isUnAuthOrg)?(Long)attribAndActionMap.get("dLMemRejectPerms"):(Long)attribAndActionMap.get("dLMemSubmitPerms");
    		HashMap ouAndExcludeMap = null;
    		ArrayList ouList = new ArrayList();
    		if(isOuBasedDelegation && (roleActionId != null && roleActionId != 0))
			{
    			ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, roleActionId, authObject);
			}
			// A delegated OU map supplies its keys as OUs together with their exclusions;
			// otherwise the login's OU list is used.
			if(ouAndExcludeMap != null)
			{
				ouList = new ArrayList(ouAndExcludeMap.keySet());	
			}
			else {
				ouList = HelpdeskUtil.getOUList(domainName, loginId);	
			}
    		Table table = Table.getTable(tableName);
    		SelectQuery query = new SelectQueryImpl(table);
    		Column.getColumn(tableName, "NAME");
    		Column domainColumn = Column.getColumn(tableName, "DOMAIN_NAME");
    		Criteria criteria = new Criteria(domainColumn, domainName, 0);
    		criteria = criteria.and(new Criteria (Column.getColumn(tableName, "RECIPIENT_TYPE"), recipientType, 8));
    		// criteria1 is cloned before the object class filter is added, so the group select is
    		// not limited to those classes.
    		Criteria criteria1 = (Criteria) criteria.clone();
    		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_CLASS"),objClassArray,8 ));
    		Criteria ouCrit = null;
    		if(ouList != null && !ouList.isEmpty())
    		{
    			// Without exclusions the OUs are matched with the ends-with criteria; with
    			// exclusions the excluded-OU criteria is used.
    			if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty())
    			{
    				ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName, ouList);
    			}
    			if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
    			{
    				ouCrit = OUUtil.getOUCriteriaForExludedOus(tableName, ouAndExcludeMap);
    			}
        		if(criteria != null){
        			criteria = criteria.and(ouCrit);
    			}
    			else{
    				criteria = ouCrit;
    			}
    			
    		}
    		
    		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), list, 8));
    		query.setCriteria(criteria);
    		query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME", "DISTINGUISHED_NAME_ALIAS"));
    		query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID", "OBJECT_GUID_ALIAS"));
    		queryList.add(query);
    		// The group select starts from a clone of the first select and joins
    		// ADSMGroupGeneralDetails on OBJECT_GUID; setCriteria below replaces the cloned
    		// criteria.
    		SelectQuery groupQuery = (SelectQuery) query.clone(); 
    		groupQuery.addJoin(new Join (tableName,"ADSMGroupGeneralDetails",new String[] {"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
    		Criteria groupCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Universal", 0);
    		groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), null, 0));
    		criteria1 = criteria1.and(groupCriteria);
    		if (loginId != null) {
    			String grouptableName = "ADSMGroupGeneralDetails";
    			String columnName = "DISTINGUISHED_NAME";
    			Criteria groupAuthCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName, ouList, ouAndExcludeMap);
    			if(groupAuthCriteria!=null){
    				criteria1 = criteria1.and(groupAuthCriteria);
    			}
    		}	
    		criteria1 = criteria1.and(new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), list, 8));
    		groupQuery.setCriteria(criteria1);
    		queryList.add(groupQuery);
    		QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
    		ArrayList unionQueryList = new ArrayList(); 
    		for(int q = 0; q < queryList.size(); q++){
    			unionQueryList.add(RelationalAPI.getInstance().getSelectSQL(queryList.get(q)));
    		}
    		// Each select is turned into SQL, and the generator combines them into one union keyed
    		// on OBJECT_GUID_ALIAS.
    		queryString = queryGen .getUnionQuery(-1,-1,"OBJECT_GUID_ALIAS",true,unionQueryList);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return queryString;
    }

	/**
	 * Maps a template category id to its object type (USER, CONTACT, COMPUTER or GROUP).
	 * @param templateCategoryId
	 */
	public static String getObjectTypeFromTemplateCategoryId(Long templateCategoryId){
		// Ids outside 1 to 8 give null.
		String objectType = null;
		if(templateCategoryId.longValue() == 5L || templateCategoryId.longValue() == 6L){
			objectType = "USER";
		}else if((templateCategoryId.longValue() == 1L || templateCategoryId.longValue() == 2L)){
			objectType = "CONTACT";
		}
		else if((templateCategoryId.longValue() == 3L || templateCategoryId.longValue() == 4L)){
			objectType = "COMPUTER";
		}else if((templateCategoryId.longValue() == 7L || templateCategoryId.longValue() == 8L)){
			objectType = "GROUP";
		}
		return objectType;
	}

	/**
	 * Copies the values of attributes mapped in the webhook macros table to their WAAD attribute names
	 * @param ldapVsValueProps
	 */
	public static void fillMappedIAMAttributes(Properties ldapVsValueProps) {
		try {
			// Reads webhook macros joined to attribute details, keeping rows whose
			// WAAD_ATTRIB_NAME compares under operator 1 with both empty and null. For each LDAP
			// name present in the Properties, the value is also stored under its WAAD name; the
			// LDAP entry stays.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMWebhookMacros"));
            Join joinSelectQuery = new Join("ADSMWebhookMacros", "ADSMAttributeDetails", new String[]{"ATTR_ID"}, new String[]{"ATTRIB_ID"}, 1);
            selectQuery.addJoin(joinSelectQuery);
            Criteria attr=new Criteria(Column.getColumn("ADSMAttributeDetails","WAAD_ATTRIB_NAME"),"",1);
            attr=attr.and(new Criteria(Column.getColumn("ADSMAttributeDetails","WAAD_ATTRIB_NAME"),null,1));
            selectQuery.setCriteria(attr);
	        selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","WAAD_ATTRIB_NAME"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(selectQuery);
			Iterator iter = dataObject.getRows("ADSMAttributeDetails");
			while(iter.hasNext()){
				Row row = (Row) iter.next();
				String ldapName = (String)row.get("ATTRIB_LDAP_NAME");
				String waadName = (String) row.get("WAAD_ATTRIB_NAME");
				if(ldapVsValueProps.containsKey(ldapName))
					ldapVsValueProps.put(waadName, ldapVsValueProps.get(ldapName));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getColumnValueForTemplate(String columnName,String resTableName,Long layoutId){
		// Looks up by layout only.
		return getColumnValueForTemplate(columnName, resTableName, layoutId, null);
	}

	/**
	 * Reads columnName from the first row of resTableName whose layout field belongs to the given
	 * layout. When layoutId is null, the layout recorded for objectIndexID in
	 * FcBulkObjectIndexDetails is used instead. Both null, no row, or an error give an empty
	 * string.
	 */
	public static String getColumnValueForTemplate(String columnName,String resTableName,Long layoutId, Long objectIndexID){
		String resValue="";
		try{
			if(layoutId == null && objectIndexID == null){
				return resValue;
			}
			SelectQuery sq=new SelectQueryImpl(Table.getTable(resTableName, resTableName));
			
			Column colLayoutFieldId = Column.getColumn(resTableName, "LAYOUT_FIELD_ID","RESULT_LAYOUT_FIELD_ID");
			Column colFcLayoutFieldId = Column.getColumn("FcLayoutFields", "LAYOUT_FIELD_ID","FC_LAYOUT_FIELD_ID");
			Criteria critLayoutField = new Criteria(colLayoutFieldId,colFcLayoutFieldId,0);
			// Joins climb from the result table to layout fields, field groups, sub tab, sub tab
			// group and tab, where LAYOUT_ID is filtered.
			Join joinLayoutField = new Join(Table.getTable(resTableName,resTableName),Table.getTable("FcLayoutFields","FcLayoutFields"),critLayoutField,2);
			sq.addJoin(joinLayoutField);
			
			Column colflfFieldGroupId =  Column.getColumn("FcLayoutFields", "FIELD_GROUP_ID","FLF_FIELD_GROUP_ID");
			Column colflfgFieldGroupId =  Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_ID","FLFG_FIELD_GROUP_ID");
			Criteria critFcLayoutFieldGroups = new Criteria(colflfFieldGroupId,colflfgFieldGroupId,0);
			Join joinFcLayoutFieldGroups = new Join(Table.getTable("FcLayoutFields","FcLayoutFields"),Table.getTable("FcLayoutFieldGroups","FcLayoutFieldGroups"),critFcLayoutFieldGroups,  2);
			sq.addJoin(joinFcLayoutFieldGroups);
			
			Column colflfgSubTabId =  Column.getColumn("FcLayoutFieldGroups", "SUB_TAB_ID","FLFG_SUB_TAB_ID");
			Column colflstSubTabId =  Column.getColumn("FcLayoutSubTab", "SUB_TAB_ID","FLST_SUB_TAB_ID");
			Criteria critFcLayoutSubTab = new Criteria(colflfgSubTabId,colflstSubTabId,0);
			Join joinFcLayoutSubTab = new Join(Table.getTable("FcLayoutFieldGroups","FcLayoutFieldGroups"),Table.getTable("FcLayoutSubTab","FcLayoutSubTab"),critFcLayoutSubTab,  2);
			sq.addJoin(joinFcLayoutSubTab);
			
			Column colflstSubTabGroupId =  Column.getColumn("FcLayoutSubTab", "SUB_TAB_GROUP_ID","FLST_SUB_TAB_GROUP_ID");
			Column colflstgSubTabGroupId =  Column.getColumn("FcLayoutSubTabGroup", "SUB_TAB_GROUP_ID","FLSTG_SUB_TAB_GROUP_ID");
			Criteria critFcLayoutSubTabGroup = new Criteria(colflstSubTabGroupId,colflstgSubTabGroupId,0);
			Join joinFcLayoutSubTabGroup = new Join(Table.getTable("FcLayoutSubTab","FcLayoutSubTab"),Table.getTable("FcLayoutSubTabGroup","FcLayoutSubTabGroup"),critFcLayoutSubTabGroup,  2);
			sq.addJoin(joinFcLayoutSubTabGroup);
			
			Column colflstgTabId =  Column.getColumn("FcLayoutSubTabGroup", "TAB_ID","FLSTG_TAB_ID");
			Column colfltTabId =  Column.getColumn("FcLayoutTab", "TAB_ID","FLT_TAB_ID");
			Criteria critFcLayoutTab = new Criteria(colflstgTabId,colfltTabId,0);
			Join joinFcLayoutTab = new Join(Table.getTable("FcLayoutSubTabGroup","FcLayoutSubTabGroup"),Table.getTable("FcLayoutTab","FcLayoutTab"),critFcLayoutTab,  2);
			sq.addJoin(joinFcLayoutTab);
			
			Column colRes=Column.getColumn(resTableName, columnName);
			sq.addSelectColumn(colRes);
			
			// Layout ID Criteria Starts here
			Column colfltLayoutId =  Column.getColumn("FcLayoutTab", "LAYOUT_ID");
    		Criteria critFinal = null;
			// if layoutId  is NOT NULL, consider it
			if (layoutId != null) {
				critFinal = new Criteria(colfltLayoutId, layoutId, 0);
			} else {
				// ELSE consider layoutId from FcBulkObjectIndexDetails for the given objectIndexID.
				Column indexDetailsCol = Column.getColumn("FcBulkObjectIndexDetails", "LAYOUT_ID");
				// Without a layout id, FcBulkObjectIndexDetails is joined on LAYOUT_ID and
				// filtered by the object index id.
				Criteria indexDetailCrit = new Criteria(colfltLayoutId, indexDetailsCol,
						0);
				Join joinIndexDetails = new Join(Table.getTable("FcLayoutTab", "FcLayoutTab"),
						Table.getTable("FcBulkObjectIndexDetails", "FcBulkObjectIndexDetails"),
						indexDetailCrit,
						2);
				sq.addJoin(joinIndexDetails);
				Column objectIndexCol = Column.getColumn("FcBulkObjectIndexDetails",
						"OBJECT_INDEX_ID");
				critFinal = new Criteria(objectIndexCol, objectIndexID, 0);
			}
			sq.setCriteria(critFinal);
			// Layout ID Criteria Ends here
			Column uniqueCol=Column.getColumn(resTableName, "UNIQUE_ID");
			sq.addSelectColumn(uniqueCol);
			
			DataObject resDO=CommonUtil.getPersistence().get(sq);
			if(!resDO.isEmpty()){
				Row r=resDO.getFirstRow(resTableName);
				resValue=(String)r.get(columnName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return resValue;
	}

	/**
	 * Removes, in place, custom attributes named in the stored sensitive-attribute list and
	 * returns their LDAP names. An attribute with no <name>_Value entry is always removed; one
	 * whose list-type value list contains its value is removed; otherwise it stays. No stored data
	 * removes nothing.
	 */
	public static ArrayList<String> removeSensitiveAttributes(ArrayList customList)
    {
        ArrayList<String> removedList = new ArrayList<String>();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTempParams"));
            query.addSelectColumn(Column.getColumn("ADSMTempParams", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMTempParams", "PARAM_NAME"), (Object) "SENISITIVE_ATTRIBUTE_DATA", 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows("ADSMTempParams");
            JSONObject censoredAttributes = new JSONObject();
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                String jsonValue = (String) row.get("PARAM_VALUE");
                // If several rows exist, the last one read supplies the configuration.
                censoredAttributes = new JSONObject(jsonValue);
            }
            if (censoredAttributes.isEmpty())
            {
                return removedList;
            }
            JSONArray list = (JSONArray) censoredAttributes.get("customAttributeList#");
            HashSet<String> censoredSet = new HashSet<String>();
            for (int i = 0; i < list.length(); i++)
            {
            	String element = list.getString(i);
                censoredSet.add(element);
            }
            iterator = customList.iterator();
            while (iterator.hasNext())
            {
                Hashtable attributes = (Hashtable) iterator.next();
                String attribLdapName = (String) attributes.get("ATTRIB_LDAP_NAME");
                String attribValue = null;
                boolean valVoilated = false;
                boolean valPresent = false;
                boolean tobeRemoved = false;
                if (!censoredSet.contains(attribLdapName))
                {
                    continue;
                }
                // Long values are compared as their decimal text.
                if (attributes.get("ATTRIB_VALUE") instanceof Long)
                {
                    Long longVal = (Long) attributes.get("ATTRIB_VALUE");
                    attribValue = longVal.toString();
                }
                else
                {
                    attribValue = (String) attributes.get("ATTRIB_VALUE");
                }
                // Example: with dept_Type list and dept_Value [HR], an attribute dept=HR is
                // removed and dept=IT kept. With no dept_Value key, dept is removed whatever its
                // value.
                if (censoredAttributes.keySet().contains(attribLdapName + "_Value"))
                {
                    valPresent = true;
                    String valType = (String) censoredAttributes.get(attribLdapName + "_Type");
                    if (valType.equalsIgnoreCase("list"))
                    {
                        JSONArray censoredValues = (JSONArray) censoredAttributes.get(attribLdapName + "_Value");
                        HashSet<String> hashSet = new HashSet<String>();
                        for (int i = 0; i < censoredValues.length(); i++)
                        {
                            hashSet.add(censoredValues.getString(i));
                        }
                        if (hashSet.contains(attribValue))
                        {
                            valVoilated = true;
                        }
                    }
                }
                // A value entry of a type other than list never removes the attribute.
                if (valPresent && valVoilated)
                {
                    tobeRemoved = true;
                }
                else if (!valPresent)
                {
                    tobeRemoved = true;
                }
                if (tobeRemoved)
                {
                    iterator.remove();
                    removedList.add(attribLdapName);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return removedList;
    }

	/**
	 * Returns the MODIFY_ID of every attribute mapped to the fields of the given template category.
	 * @param templateCategoryId
	 */
	public static ArrayList getActionIdFromTemplateCategoryId(Long templateCategoryId){
		// MODIFY_ID is collected whatever the category, once per attribute row, so repeated values
		// appear more than once.
		ArrayList actionIds = new ArrayList();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("FcTemplateCategoryToFields"));
     		sq.addSelectColumn(Column.getColumn("FcTemplateCategoryToFields", "*"));
     		sq.addSelectColumn(Column.getColumn("FcFieldToAttributes", "*"));
     		sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "*"));
     		sq.addJoin(new Join(Table.getTable("FcTemplateCategoryToFields"), Table.getTable("FcFieldToAttributes"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"},2));
     		sq.addJoin(new Join(Table.getTable("FcFieldToAttributes"), Table.getTable("ADSMAttributeDetails"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"},2));
     		Criteria crit = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0);
		    sq.setCriteria(crit);
			DataObject attribObj = CommonUtil.getPersistence().get(sq);
			Iterator it = attribObj.getRows("ADSMAttributeDetails");
          	while(it.hasNext()){
          		Row row = (Row) it.next();
          		actionIds.add(row.get("MODIFY_ID"));
          	}
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionIds;
	}

	/**
	 * Loads and caches the category's properties on the first call. Later calls return the cached
	 * object, which all callers share.
	 */
	public static Properties getTemplateCategoryDetails(Long templateCategoryID){
		if(templateCategoryIDVsDetails.get(templateCategoryID) == null){
			addTemplateCategoryDetails(templateCategoryID);
		}
		return templateCategoryIDVsDetails.get(templateCategoryID);
	}

	private static void addTemplateCategoryDetails(Long templateCategoryID) {
		Properties prop = new Properties();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			Criteria cri = new Criteria(Column.getColumn("FcTemplateCategory","TEMPLATE_CATEGORY_ID"), templateCategoryID, 0);
			// The whole category table is read from the cached persistence and the row is picked
			// in memory. An id not in the table leaves r null, and the NullPointerException that
			// follows reaches the caller, since only DataAccessException is caught.
			DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateCategory",(Criteria)null);
			if(!dataObject.isEmpty()){
				 Row r=dataObject.getRow("FcTemplateCategory",cri);
				 // The name is stored already translated by the resource bundle used at the first
				 // load.
				 prop.put("TEMPLATE_CATEGORY_NAME", rb.getString((String)r.get("TEMPLATE_CATEGORY_NAME")));
				 prop.put("LISTENER_CLASS_NAME", (String)r.get("LISTENER_CLASS_NAME"));
				 if(r.get("BULK_LISTENER_CLASS_NAME") != null) prop.put("BULK_LISTENER_CLASS_NAME", (String)r.get("BULK_LISTENER_CLASS_NAME"));
				 prop.put("MGMT_HANDLER_CLASS_NAME", (String)r.get("MGMT_HANDLER_CLASS_NAME"));
				 prop.put("IS_MODIFICATION", (Boolean)r.get("IS_MODIFICATION"));
				 prop.put("IS_RULE_AVAILABLE", (Boolean)r.get("IS_RULE_AVAILABLE"));
				 prop.put("IS_RULE_LOADING_FIRST", (Boolean)r.get("IS_RULE_LOADING_FIRST"));
				 prop.put("IS_COPY_AVAILABLE", (Boolean)r.get("IS_COPY_AVAILABLE"));
				 prop.put("IS_TEMPLATE_AVAILABLE", (Boolean)r.get("IS_TEMPLATE_AVAILABLE"));
				 prop.put("IS_DOMAIN_SPECIFIC", (Boolean)r.get("IS_DOMAIN_SPECIFIC"));
				 prop.put("IS_BULK_MODIFICATION", (Boolean)r.get("IS_BULK_MODIFICATION"));
			}
			// When the table is empty, an empty Properties is still cached, so the category is not
			// loaded again.
			templateCategoryIDVsDetails.put(templateCategoryID,prop);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lazy cache for the CRUD action ids. Optional ids that are absent are left out of the
	 * Properties.
	 */
	public static Properties getTemplateActionDetails(Long templateCategoryID){
		if(templateCategoryIDVsActionDetails.get(templateCategoryID) == null){
			addTemplateActionDetails(templateCategoryID);
		}
		return templateCategoryIDVsActionDetails.get(templateCategoryID);
	}

	private static void addTemplateActionDetails(Long templateCategoryID) {
		Properties prop = new Properties();
		try {
			Criteria cri = new Criteria(Column.getColumn("FcTemplateCRUDActionDetails","TEMPLATE_CATEGORY_ID"), templateCategoryID, 0);
			// Only the first row is used when a category has several.
			DataObject dataObject = CommonUtil.getPersistence().get("FcTemplateCRUDActionDetails",cri);
			if(!dataObject.isEmpty()){
				 Row r=dataObject.getFirstRow("FcTemplateCRUDActionDetails");
				 if(r.get("CREATE_TEMPLATE_ACTION_ID") != null) prop.put("CREATE_TEMPLATE_ACTION_ID", (Long)r.get("CREATE_TEMPLATE_ACTION_ID"));
				 if(r.get("MODIFY_TEMPLATE_ACTION_ID") != null) prop.put("MODIFY_TEMPLATE_ACTION_ID", (Long)r.get("MODIFY_TEMPLATE_ACTION_ID"));
				 if(r.get("DELETE_TEMPLATE_ACTION_ID") != null) prop.put("DELETE_TEMPLATE_ACTION_ID", (Long)r.get("DELETE_TEMPLATE_ACTION_ID"));
				 // This id and VIEW_TEMPLATE_ACTION_ID are put without a null check. Properties
				 // rejects null, so a row missing either throws past the catch, and nothing is
				 // cached.
				 prop.put("EXECUTION_PAGE_ACTION_ID", (Long)r.get("EXECUTION_PAGE_ACTION_ID"));
				 if(r.get("BULK_MGMT_ACTION_ID") != null) prop.put("BULK_MGMT_ACTION_ID", (Long)r.get("BULK_MGMT_ACTION_ID"));
				 prop.put("VIEW_TEMPLATE_ACTION_ID", (Long)r.get("VIEW_TEMPLATE_ACTION_ID"));
			}
			templateCategoryIDVsActionDetails.put(templateCategoryID,prop);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches each name on its first lookup. A failed lookup is printed, and null is returned
	 * without caching.
	 */
	public static String getGroupCategoryName(Long groupCategoryID){
		try {
			if (!templateGroupCategoryIDVsName.containsKey(groupCategoryID)) {
				Criteria cri = new Criteria(Column.getColumn("FcTemplateGroupCategory","TEMPLATE_GROUP_CATEGORY_ID"), groupCategoryID, 0);
				DataObject dataObject = CommonUtil.getCachedPersistence().get("FcTemplateGroupCategory", cri);
				Row r = dataObject.getRow("FcTemplateGroupCategory");
				String groupCategoryName = (String)r.get("TEMPLATE_GROUP_CATEGORY_NAME");
				templateGroupCategoryIDVsName.put(groupCategoryID, groupCategoryName);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return templateGroupCategoryIDVsName.get(groupCategoryID);
	}

	/**
	 * Drops the cached name, so the next getGroupCategoryName reloads it.
	 */
	public static void removeGroupCategoryName(Long groupCategoryID){
		templateGroupCategoryIDVsName.remove(groupCategoryID);
	}

	/**
	 * Replaces the cached name without touching the database.
	 */
	public static void updateGroupCategoryName(Long groupCategoryID , String groupCategoryName){
		templateGroupCategoryIDVsName.put(groupCategoryID, groupCategoryName);
	}
	}
