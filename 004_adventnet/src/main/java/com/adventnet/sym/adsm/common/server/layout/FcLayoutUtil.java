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

public class FcLayoutUtil implements FcLayoutRhsConstants, FcLayoutConstants {

    public static String[] multiValuUserAttribsTables            = {"FcBulkUserMemberOfVals","FcBulkUserProxyAddressesVals" , "FcBulkUserAuthVals" , "FcBulkUserUnAuthVals","FcBulkUserPublicDelegatesVals","FcBulkUserProtocolSettingsVals","FcBulkUserCustomScriptVals","FcBulkUserExchUMPolicyVals","FcBulkUserLyncPinVals","FcBulkUserAutoReplyVals","FcBulkUserSelectedIamAppVals","FcBulkUserSendAsVals","FcRemoteMBProxyAddressesVals" ,"FcBulkUserManagerVals","FcBulkUserSelectContainerVals","FcBulkO365MemberOfVals","FcBulkExchOnlineSingleVals","FcBulkO365TeamsVals","FcBulkO365ProxyAddressesVals","FcBulkUserO365RolesVals"};
    /**
     * These names are not in step with multiValuUserAttribsTables: this array has 12 entries and
     * that one has 20, so matching them by index pairs the wrong entries from the fourth one on.
     */
    public static String[] multiValueUserAttribsDispNames         = {"admp.common.attrib_disp_name.member_of","admp.common.attrib_disp_name.proxy_address","admp.common.attrib_disp_name.accept_message","admp.common.attrib_disp_name.reject_message","admp.common.attrib_disp_name.send_on_behalf","admp.common.attrib_disp_name.protocol_settings","admp.mgmt.user_mgmt.cre_single_user.text.custom_script","admp.mgmt.user_mgmt.cre_single_user.text.exch_um_mailbox_policy_settings","admp.common.attrib_disp_name.lyncPin","admp.deleg.hdt_deleg.cre_role.action_name.auto_reply","admp.common.attrib_disp_name.manager","admp.common.attrib_disp_name.container_name"};
    public static String[] multiValuGroupAttribsTables            = {"FcBulkUserMemberOfVals","FcBulkUserMemberVals" , "FcBulkUserProxyAddressesVals" , "FcBulkUserAuthVals" , "FcBulkUserUnAuthVals","FcBulkUserCustomScriptVals","FcBulkUserExchUMPolicyVals","FcBulkUserSendAsVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals"};
    public static String[] multiValuContactAttribsTables          = {"FcBulkUserMemberOfVals","FcBulkUserCustomScriptVals","FcBulkUserProxyAddressesVals" , "FcBulkUserAuthVals" , "FcBulkUserUnAuthVals","FcBulkUserSelectedIamAppVals","FcBulkExchOnlineSingleVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals"};
    public static String[] multiValuOuAttribsTables               = {"FcBulkUserCustomScriptVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals"};
    public static String[] multiValuComputerAttribsTables         = {"FcBulkUserMemberOfVals","FcBulkUserCustomScriptVals","FcBulkUserManagerVals","FcBulkUserSelectContainerVals","FcBulkComputerJoinVals"};
    
/**
 * FcBulkUserFullAccessVals appears twice, so code that walks this array visits that table twice.
 */
public static String[] multiValuMailboxAttribsTables = { "FcBulkUserMemberOfVals", "FcBulkUserProxyAddressesVals", "FcBulkUserAuthVals", "FcBulkUserUnAuthVals", 
    "FcBulkUserPublicDelegatesVals", "FcBulkUserProtocolSettingsVals", "FcBulkUserSelectedIamAppVals", "FcRemoteMBProxyAddressesVals", "FcBulkUserCustomScriptVals", "FcBulkUserManagerVals", "FcBulkUserSelectContainerVals", "FcBulkUserExchUMPolicyVals", "FcBulkUserSendAsVals",
    "FcBulkUserFullAccessVals", "FcBulkUserFullAccessVals", "FcBulkMailboxFullAccessVals", "FcBulkMailboxSendOnBehalfVals", "FcBulkMailboxSendAsVals", "FcBulkExchOnlineSingleVals" };
	/**
	 * Component ids handled as naming format fields.
	 */
	public static ArrayList namingFormatComponentIdList = new ArrayList(Arrays
			.asList(new Integer[] { Integer.valueOf(9), Integer.valueOf(24), Integer.valueOf(25)}));

    public static HashMap<Long,Boolean> templateCategoryVsType = new HashMap<Long,Boolean>();
        
	private static HashMap<Long,Properties> templateCategoryIDVsDetails = new HashMap<Long,Properties>();
        
	private static HashMap<Long,Properties> templateCategoryIDVsActionDetails = new HashMap<Long,Properties>();
        
	private static HashMap<Long,String> templateGroupCategoryIDVsName = new HashMap<Long,String>();
    
  	public static Long DEFAULT_LOGIN_ID = Long.valueOf(0L);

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
        Iterator it = null;
        try{
            com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(Table.getTable("FcLayout"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_NAME"));
            query.addSelectColumn(Column.getColumn("FcLayout", "LAYOUT_ID"));
            
            // Every join uses type 2, so layouts without a path down to an
            // FcAvoidDuplicationMenuItem row are not returned.
            query.addJoin(new Join("FcLayout","FcLayoutTab",new String[]{"LAYOUT_ID"}, new String[] {"LAYOUT_ID"},2));
            query.addJoin(new Join("FcLayoutTab","FcLayoutSubTabGroup",new String[]{"TAB_ID"}, new String[] {"TAB_ID"},2));
            query.addJoin(new Join("FcLayoutSubTabGroup","FcLayoutSubTab",new String[]{"SUB_TAB_GROUP_ID"}, new String[] {"SUB_TAB_GROUP_ID"},2));
            query.addJoin(new Join("FcLayoutSubTab","FcLayoutFieldGroups",new String[]{"SUB_TAB_ID"}, new String[] {"SUB_TAB_ID"},2));
            query.addJoin(new Join("FcLayoutFieldGroups","FcLayoutFields",new String[]{"FIELD_GROUP_ID"}, new String[] {"FIELD_GROUP_ID"},2));
            query.addJoin(new Join("FcLayoutFields","FcAvoidDuplicationMenuItem",new String[]{"LAYOUT_FIELD_ID"}, new String[] {"LAYOUT_FIELD_ID"},2));
            
            // Operator 8 takes the array of ids, so rows for any of the listed layout field ids
            // are matched.
            Criteria crit = new Criteria(Column.getColumn("FcAvoidDuplicationMenuItem", "LAYOUT_FIELD_ID"), layoutFieldIdList.toArray(), 8);
            query.setCriteria(crit);
            
            DataObject dataObject = CommonUtil.getPersistenceNT().get(query); 
            // Returns null when the query fails. One layout may come back once per matching field,
            // depending on how the persistence layer folds the joined rows.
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
        for(int i=0; i < templatesList.size(); i++) {
            Properties templateDetailProp = (Properties) templatesList.get(i);
            Long tempID = (Long) templateDetailProp.get("LAYOUT_ID");
            // Throws if an entry has no LAYOUT_ID. An empty string is returned when no entry
            // matches.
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
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        FcLayout fcLayout = new FcLayout(layoutId, rb);
        ArrayList<FcLayoutTab> fcLayoutTabList = fcLayout.getFcLayoutTabList();
        for (int i = 0; i < fcLayoutTabList.size(); i++) {
            FcLayoutTab fcLayoutTab = fcLayoutTabList.get(i);
            ArrayList<FcLayoutSubTabGroup> fcLayoutSubTabGroupList = fcLayoutTab.getFcLayoutSubTabGroupList();
            for (int j = 0; j < fcLayoutSubTabGroupList.size(); j++) {
                FcLayoutSubTabGroup fcLayoutSubTabGroup = fcLayoutSubTabGroupList.get(j);
                Boolean isCustomTab = fcLayoutSubTabGroup.getIsCustomTab();
                // Unboxes the Boolean, so a null custom flag throws a NullPointerException.
                if(isCustomTab){
                    ArrayList<FcLayoutSubTab> fcLayoutSubTabList = fcLayoutSubTabGroup.getFcLayoutSubTabList();
                    // Only the first custom sub tab group found is used, and it must have at least
                    // one sub tab. The result is its last field group, whether hidden or not, or
                    // null if it has none.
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
		String containerName = "";
		try{
			for(Enumeration<FcLayoutField> e = fcFormDataContainer.elements(); e.hasMoreElements();){
				FcLayoutField fcLayoutField = e.nextElement();
				ArrayList<FcAttributes> fcAttributeList = fcLayoutField.getFcAttributeList();
				for (FcAttributes fcAttribute : fcAttributeList) {
					String attributeName = fcAttribute.getAttribLdapName();
					Object attribValue = fcAttribute.getAttribValue();
					// Only the inner loop is left on a match, so a later field with a non-empty
					// OUName overwrites the value. The last such field wins.
					if(attributeName.equalsIgnoreCase("OUName") && (attribValue != null) && !(attribValue.toString().equals(""))){
						containerName = attribValue.toString();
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
            Collections.sort(fieldGroupIdList);
            // Sorts the collected ids ascending and takes the last as the maximum. A layout with
            // no field groups makes get(-1) throw, which the catch turns into a return of 0. A
            // field group id of null would make the sort throw and also give 0.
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
		return addAdditionalCustomFields(fcLayout, fcFormDataContainer, null, false);
	}
    /**
     * Add the additional Attributes of the template,which are not added in FcLayout. 
     */
    public static ArrayList<FcLayoutField> addAdditionalCustomFields(FcLayout fcLayout, FcFormDataContainer fcFormDataContainer, Long templateCategoryId, boolean checkLdapAttribute){
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        ArrayList<FcLayoutField> addedCustomFields = new ArrayList<FcLayoutField>();
        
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
                    // Assumes a custom sub tab group has at least one sub tab, otherwise get(0)
                    // throws.
                    FcLayoutSubTab fcLayoutSubTab = fcLayoutSubTabList.get(0);
                    ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList = fcLayoutSubTab.getFcLayoutFieldGroupsList();
                    FcLayoutFieldGroup fcLayoutFieldGroup = null;
                    int length = fcLayoutFieldGroupList.size();
                    if(length == 0){
                        JSONObject fcLayoutFieldGroupObj = new JSONObject();
                        try {
                            // The new group's id is one more than the largest field group id in
                            // the whole layout, so it cannot clash with an existing group. With
                            // groups 3, 7 and 12 the new id is 13, and with none it is 1.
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
                        fcLayoutFieldGroup = getVisibleLastCustomFieldGroup(fcLayoutFieldGroupList);
                    } else {
                        // Unreachable, because a list size is never negative, so length is always
                        // 0 or positive.
                        return addedCustomFields;
                    }
                    // If the JSON setup or init above threw, fcLayoutFieldGroup is still null here
                    // and this line throws a NullPointerException.
                    Long fieldGroupId = fcLayoutFieldGroup.getFieldGroupId();
                    // New fields are numbered on from the current field count. A group that
                    // already holds 4 fields gives the next added custom field attribute sequence
                    // 5, the one after that 6, and so on.
                    int fieldsListSize = fcLayoutFieldGroup.getFcLayoutFieldsList().size();
                    
					Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
					while (e.hasMoreElements()) {
						FcLayoutField fcField = e.nextElement();
						//16 is the additional custom attribute component
						if (fcField.getComponentId() == 16) {
							FcAdditionalCustomAttribute fcAdditionalCustomAttribute = (FcAdditionalCustomAttribute) fcField.getIComponent();
							String ldapName = fcAdditionalCustomAttribute.getLdapName();
								// The name is looked up in a container built from the layout
								// before any fields were added, so fields added earlier in this
								// loop do not count as present. Two container fields with the same
								// LDAP name are both added.
								if (isAdditionalCustomFieldAvailable(layoutDataContainer, ldapName) == false) {
									if(checkLdapAttribute){
										if(templateCategoryId != null){
											// Only when checkLdapAttribute is set and a category
											// id is given, a name that isAvailableLdapAttribute
											// reports for that category is skipped, so it is
											// neither added nor updated.
											if(isAvailableLdapAttribute(templateCategoryId, ldapName)){
												continue;
											}
										}
									}
									fieldsListSize++;
									fcField.setAttribSeq(fieldsListSize);//int
									fcField.setPosition("RHS");
									fcField.setFieldGroupId(fieldGroupId);
									
									fcLayoutFieldGroup.getFcLayoutFieldsList().add(fcField);
									addedCustomFields.add(fcField);
								} else {
									// The name is already in the layout, so only its value is
									// copied onto matching fields of the chosen group. The loop
									// bound is the running count, which includes fields added
									// earlier in this loop. A matching field that sits in another
									// group is left unchanged.
									for (int f = 0; f < fieldsListSize; f++) {
										FcLayoutField tmpField = (FcLayoutField) fcLayoutFieldGroup.getFcLayoutFieldsList().get(f);
										if (tmpField.getComponentId() == 16) {
											FcAdditionalCustomAttribute tmpAddlCustAttrComponent = (FcAdditionalCustomAttribute) tmpField.getIComponent();
											// This match ignores case, while
											// isAdditionalCustomFieldAvailable compares names
											// exactly. A name that differs only in case is
											// therefore added as a new field and not updated.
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
        return addedCustomFields;
    }
    
    public static boolean isAdditionalCustomFieldAvailable(FcFormDataContainer fcFormDataContainer, String cusotmLdapName){
        try{
            for(Enumeration<FcLayoutField> ee = fcFormDataContainer.elements(); ee.hasMoreElements();){
                FcLayoutField fcLayoutF = ee.nextElement();
                if(fcLayoutF.getComponentId() == 16){
                    FcAdditionalCustomAttribute fcAdditionalCustomAttribute = (FcAdditionalCustomAttribute) fcLayoutF.getIComponent();
                    String ldapName = fcAdditionalCustomAttribute.getLdapName();
                    // Unlike the update loop in addAdditionalCustomFields, this lookup is case
                    // sensitive. A field whose LDAP name is null throws, and the catch then
                    // returns false.
                    if(ldapName.equals(cusotmLdapName)){
                        return true;
                    }
                }
            }
        }catch(Exception e){e.printStackTrace();}
        return false;
    }
    
    public static boolean isGivenFieldAvailableAndAuthorized(FcFormDataContainer fcFormDataContainer, Long fieldId){
        try{
            for(Enumeration<FcLayoutField> ee = fcFormDataContainer.elements(); ee.hasMoreElements();){
            	FcLayoutField fcLayoutF = ee.nextElement();
            	// A field counts only when it is both writable and visible. The cast below assumes
            	// any field with this id carries a FcMemberOfWithPG component, and a
            	// ClassCastException is caught and gives false.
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
     * Picks the last field group that is not hidden. If every group is hidden it falls back to the
     * last group, and it returns null only for an empty list.
     */
    private static FcLayoutFieldGroup getVisibleLastCustomFieldGroup(ArrayList<FcLayoutFieldGroup> fcLayoutFieldGroupList){
        int length = fcLayoutFieldGroupList.size();
        for(int i=length-1; i>=0; i--){
            FcLayoutFieldGroup fcLayoutFieldGroup = fcLayoutFieldGroupList.get(i);
            if(!fcLayoutFieldGroup.getIsHidden()){
                return fcLayoutFieldGroup;
            }
        }
        if(fcLayoutFieldGroupList.size() > 0){
            return fcLayoutFieldGroupList.get(length-1);
        }
        return null;
    }
 
	public static FcLayoutField getAdditionalCustomField(FcFormDataContainer fcFormDataContainer, String cusotmLdapName){
		try{
			for(Enumeration<FcLayoutField> ee = fcFormDataContainer.elements(); ee.hasMoreElements();){
				FcLayoutField fcLayoutF = ee.nextElement();
				if(fcLayoutF.getComponentId() == 16){
					FcAdditionalCustomAttribute fcAdditionalCustomAttribute = (FcAdditionalCustomAttribute) fcLayoutF.getIComponent();
					String ldapName = fcAdditionalCustomAttribute.getLdapName();
					// Returns the first component 16 field whose LDAP name matches exactly. The
					// result is null when none match or when an exception is caught.
					if(ldapName.equals(cusotmLdapName)){
						return fcLayoutF;
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	}
