package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechnicianGroupHandler {
    private static Logger logger = Logger.getLogger(TechnicianGroupHandler.class.getName());

    public static boolean isGroupBasedDelegationAvailable(String domainFlatName, String objectGuid) {
        boolean isAvailable = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"), objectGuid, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainFlatName, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupBasedHDT", criteria);
            if (!dataObject.isEmpty()) {
                isAvailable = true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while checking user account status");
            e.printStackTrace();
        }
        return isAvailable;
    }

    /*
     * This method is used to add a group mapping against all roles which are passed as parameter.
     * Its adds a group mapping in ADMPGroupsRoleMapping table against the given technician
     * role and the group. On failure 0 is returned.
     */
    public static Long addGroupBasedDelegation(String objectGuid, String objectClass, String domainName, String domainFlatName,
            ArrayList<Long> technicianRoleList, Hashtable Credential, ArrayList ouList, AdventNetResourceBundle rb) {
        return addGroupBasedDelegation(objectGuid, objectClass, domainName, domainFlatName, technicianRoleList, Credential, ouList, rb, Boolean.FALSE);
    }

    public static Long addGroupBasedDelegation(String objectGuid, String objectClass, String domainName, String domainFlatName,
            ArrayList<Long> technicianRoleList, Hashtable Credential, ArrayList ouList, AdventNetResourceBundle rb, Boolean isCopyTechnician) {
        UniqueValueHolder groupID = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            String description = GroupHandler.getDescription("OBJECT_GUID", objectGuid);
            if (description == null) {
                description = "-";// for description column.
            }

            Row row = new Row("ADMPGroupBasedHDT");
            row.set("OBJECT_GUID", objectGuid);
            row.set("OBJECT_CLASS", objectClass);
            row.set("DOMAIN_NAME", domainFlatName);
            row.set("DESCRIPTION", description);
            row.set("STATUS", "ACTIVE");
            dataObject.addRow(row);
            groupID = (UniqueValueHolder)row.get("GROUP_ID");

            for (int i = 0; i < technicianRoleList.size(); i++) {
                Long roleID = (Long)technicianRoleList.get(i);
                Row row1 = new Row("ADMPGroupsRoleMapping");
                row1.set("GROUP_ID", groupID);
                row1.set("ADMP_ROLE_ID", roleID);
                row1.set("ADMP_DOMAIN_NAME", domainName);
                row1.set("USER_CREDENTIAL", Credential.get(domainName).toString());
                dataObject.addRow(row1);
            }

            for (int i = 0; ouList != null && i < ouList.size(); i++) {
                Row row1 = new Row("ADMPGroupsOUMapping");
                row1.set("GROUP_ID", groupID);
                row1.set("DISTINGUISHED_NAME", ouList.get(i));
                String objectGUID = OUUtil.getOUGUIDFromDN((String) ouList.get(i), domainName);
                row1.set("OBJECT_GUID", objectGUID);
                row1.set("DOMAIN_NAME", domainName);
                dataObject.addRow(row1);
            }

            Long[] templateCategoryIds = { FcExecuteActionConstants.userCreationTemplateCategoryId,
                    FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.contactCreationTemplateCategoryId,
                    FcExecuteActionConstants.contactModificationTemplateCategoryId,
                    FcExecuteActionConstants.computerCreationTemplateCategoryId,
                    FcExecuteActionConstants.computerModificationTemplateCategoryId,
                    FcExecuteActionConstants.groupCreationTemplateCategoryId,
                    FcExecuteActionConstants.groupModificationTemplateCategoryId, FcExecuteActionConstants.ouCreationTemplateCategoryId,
                    FcExecuteActionConstants.ouModificationTemplateCategoryId, FcExecuteActionConstants.dlGroupCreationTemplateCategoryId,
                    FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,
                    FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,
                    FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,
                    FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,
                    FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,
                    FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,
                    FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId};

            for (Long templateCategoryId : templateCategoryIds) {
                Row allLayoutRow = new Row("FcHDTGroupToAllLayoutMapping");
                allLayoutRow.set("GROUP_ID", groupID);
                allLayoutRow.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                allLayoutRow.set("IS_ALL_SELECTED", true);
                dataObject.addRow(allLayoutRow);
            }

            Row allFileServerRow = new Row("ADMPGroupAllfileserverMap");
            allFileServerRow.set("GROUP_ID", groupID);
            allFileServerRow.set("IS_ALL_SELECTED", true);
            dataObject.addRow(allFileServerRow);

            CommonUtil.getPersistence().add(dataObject);
            if(!isCopyTechnician){
            	new TechnicianGroupHandler().updateAllMembersOfDelegatedGroup((Long)groupID.getValue(), rb, true);
            }
        } catch (Exception e) {
            System.out.println("Exception occurs while creating new group based delegation");
            e.printStackTrace();
        }

        if (groupID == null) {
            return 0L;
        }
        ADMPGroupDelegationUtil.updateSymParamsForADMPGroups(domainName);
        return (Long)groupID.getValue();
    }

    /* This method is used to add a group mapping against all roles which are passed as parameter.
     * Its adds a group mapping in ADMPGroupsRoleMapping table against the given technician
     * role and the group. On failure 0 is returned.
     * If any group in an OU, has to be added as group delegation with excluded OU as child, then
     * isExcludeChildOU should set as true and excludedOUList should not contain any data
     * If any group in an OU, has to be added as group delegation with excluded OU list, then
     * isExcludeChildOU should set as false and excludedOUList should contain any data
     * if group in an OU, has to be added as direct group delegation, then
     * isExcludeChildOU should set as false and excludedOUList should not contain any data
     */
    public static Long addGroupBasedDelegation(String objectGuid, String objectClass, String domainName, String domainFlatName,
            ArrayList<Long> technicianRoleList, Hashtable Credential, ArrayList ouList, ArrayList<String> excludedOUList,
            boolean isExcludeChildOU, AdventNetResourceBundle rb, Boolean isCopyTechnician) {
        UniqueValueHolder groupID = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            String description = GroupHandler.getDescription("OBJECT_GUID", objectGuid);
            if (description == null) {
                description = "-";// for description column.
            }

            Row row = new Row("ADMPGroupBasedHDT");
            row.set("OBJECT_GUID", objectGuid);
            row.set("OBJECT_CLASS", objectClass);
            row.set("DOMAIN_NAME", domainFlatName);
            row.set("DESCRIPTION", description);
            row.set("STATUS", "ACTIVE");
            dataObject.addRow(row);
            groupID = (UniqueValueHolder)row.get("GROUP_ID");

            for (int i = 0; i < technicianRoleList.size(); i++) {
                Long roleID = (Long)technicianRoleList.get(i);
                Row row1 = new Row("ADMPGroupsRoleMapping");
                row1.set("GROUP_ID", groupID);
                row1.set("ADMP_ROLE_ID", roleID);
                row1.set("ADMP_DOMAIN_NAME", domainName);
                row1.set("USER_CREDENTIAL", Credential.get(domainName).toString());
                dataObject.addRow(row1);
            }

            for (int i = 0; ouList != null && i < ouList.size(); i++) {
                Row row1 = new Row("ADMPGroupsOUMapping");
                row1.set("GROUP_ID", groupID);
                row1.set("DISTINGUISHED_NAME", ouList.get(i));
                String objectGUID = OUUtil.getOUGUIDFromDN((String) ouList.get(i), domainName);
                row1.set("OBJECT_GUID", objectGUID);
                row1.set("DOMAIN_NAME", domainName);
                boolean excludeOuFlag = false;
                if (isExcludeChildOU) {
                    excludeOuFlag = true;
                } else if (excludedOUList != null) {
                    for(String excludedOU : excludedOUList){
                        if (excludedOU.endsWith((String) ouList.get(i))) {
                            excludeOuFlag = true;
                        }
                    }
                }
                row1.set("IS_EXCLUDE_CHILD_OU", excludeOuFlag);
                dataObject.addRow(row1);
            }

            for (int i = 0; excludedOUList != null && i < excludedOUList.size(); i++) {
                Row row1 = new Row("ADMPGroupsExcludeOUMapping");
                row1.set("GROUP_ID", groupID);
                row1.set("DISTINGUISHED_NAME", excludedOUList.get(i));
                row1.set("DOMAIN_NAME", domainName);
                dataObject.addRow(row1);
            }

            Row row2 = new Row("ADMPGroupsExclChildMapping");
            row2.set("GROUP_ID", groupID);
            row2.set("DOMAIN_NAME", domainName);
            row2.set("IS_EXCLUDE_CHILD_OU", isExcludeChildOU);
            dataObject.addRow(row2);

            Long[] templateCategoryIds = { FcExecuteActionConstants.userCreationTemplateCategoryId,
                    FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.contactCreationTemplateCategoryId,
                    FcExecuteActionConstants.contactModificationTemplateCategoryId,
                    FcExecuteActionConstants.computerCreationTemplateCategoryId,
                    FcExecuteActionConstants.computerModificationTemplateCategoryId,
                    FcExecuteActionConstants.groupCreationTemplateCategoryId,
                    FcExecuteActionConstants.groupModificationTemplateCategoryId, FcExecuteActionConstants.ouCreationTemplateCategoryId,
                    FcExecuteActionConstants.ouModificationTemplateCategoryId, FcExecuteActionConstants.dlGroupCreationTemplateCategoryId,
                    FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId,
                    FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId,
                    FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId,
                    FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId,
                    FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId,
                    FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId,
                    FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId};

            for (Long templateCategoryId : templateCategoryIds) {
                Row allLayoutRow = new Row("FcHDTGroupToAllLayoutMapping");
                allLayoutRow.set("GROUP_ID", groupID);
                allLayoutRow.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                allLayoutRow.set("IS_ALL_SELECTED", true);
                dataObject.addRow(allLayoutRow);
            }

            Row allFileServerRow = new Row("ADMPGroupAllfileserverMap");
            allFileServerRow.set("GROUP_ID", groupID);
            allFileServerRow.set("IS_ALL_SELECTED", true);
            dataObject.addRow(allFileServerRow);

            CommonUtil.getPersistence().add(dataObject);
            if(!isCopyTechnician){
            	new TechnicianGroupHandler().updateAllMembersOfDelegatedGroup((Long)groupID.getValue(), rb, true);
            }
        } catch (Exception e) {
            System.out.println("Exception occurs while creating new group based delegation");
            e.printStackTrace();
        }

        if (groupID == null) {
            return 0L;
        }
        ADMPGroupDelegationUtil.updateSymParamsForADMPGroups(domainName);
        return (Long)groupID.getValue();
    }

    public static Long addAndUpdateGroupBasedDelegation(Hashtable hash, Properties domainProperties, String objectGuid, Properties admpGroupConfigProps,
            Long sessionLoginId) throws Exception {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (!isGroupBasedDelegationAvailable(domainProperties.getProperty("DOMAIN_FLAT_NAME"), objectGuid)) {
            Hashtable adminCredential = (Hashtable)admpGroupConfigProps.get("CREDENTIALS");
            Long groupID = TechnicianGroupHandler.addGroupBasedDelegation(objectGuid, "Group", (String)domainProperties.get("DOMAIN_NAME"),
                    (String)domainProperties.getProperty("DOMAIN_FLAT_NAME"), new ArrayList<Long>(), adminCredential, new ArrayList(), rb, Boolean.TRUE);
            ArrayList<String> configuredDomains = (ArrayList<String>)hash.get("ADMP_CONFIGURED_DOMAINS");
            Hashtable domainVsRoles = (Hashtable)hash.get("DOMAIN_ROLE_ID");
            String ADMP_TEMPLATE_DETAILS = (String)hash.get("ADMP_TEMPLATE_DETAILS");
            HashMap includeGroupsMap = (HashMap)hash.get("INCLUDE_GROUP");
            HashMap excludeGroupsMap = (HashMap)hash.get("EXCLUDE_GROUP");
            ArrayList domainNamesList = (ArrayList)hash.get("ADMP_CONFIGURED_DOMAINS");
            String excludeFromADMPGroup = (String)hash.get("EXCLUDE_FROM_ADMP_GROUP");
            String orchTemplateList = (String)hash.get("ADMP_ORCH_TEMPLATE_DETAILS");
            Hashtable domainVsRoleId = new Hashtable();
            if (domainNamesList != null && domainNamesList.size() > 0) {
                for (int i = 0; domainNamesList != null && i < domainNamesList.size(); i++) {
                    String domain = (String)domainNamesList.get(i);
                    ArrayList domainRolePropList = (ArrayList)domainVsRoles.get(domain);
                    ArrayList domainRoleIds = new ArrayList();
                    for (int j = 0; j < domainRolePropList.size(); j++) {
                        Properties roleProp = (Properties)domainRolePropList.get(j);
                        domainRoleIds.add(roleProp.get("ROLE_ID"));
                    }
                    domainVsRoleId.put(domain, domainRoleIds);
                }
            }
            String[] configuredDomainsStr = new String[configuredDomains.size()];
            configuredDomainsStr = (String[])configuredDomains.toArray(configuredDomainsStr);
            String description = (String)hash.get("DESCRIPTION");
            Hashtable domainVsOUList = (Hashtable)hash.get("ADMP_OU_DETAILS");
            Hashtable newdomainVsOUList = new Hashtable();
            for (int i = 0; configuredDomains != null && i < configuredDomains.size(); i++) {
                String domainName1 = (String)configuredDomains.get(i);
                String defaultNamingContext1 = (String)DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName1);
                newdomainVsOUList.put(defaultNamingContext1, domainVsOUList.get(domainName1));
            }
            Hashtable fileServerListHash = (Hashtable)hash.get("fileServerListHash");
            Boolean isAllFileServerSelected = (Boolean)fileServerListHash.get("isAllSelected");
            ArrayList<Properties> fileServerPropList = (ArrayList<Properties>)fileServerListHash.get("fileServerList");

            // converting waadDetails list to Hashtable
            Hashtable waadAccountsVsDetails = TechnicianHandler.getWaadAccountsVsDetails((Hashtable)hash.get("WAAD_ACCOUNT_DETAILS"));

            Hashtable advancedSettings = (Hashtable)hash.get("ADVANCED_SETTINGS");

            updateADMPGroup(groupID, null, domainVsRoleId, newdomainVsOUList, ADMP_TEMPLATE_DETAILS, adminCredential,
                    (String)admpGroupConfigProps.get("APPEND_GROUPS"), includeGroupsMap, excludeGroupsMap, configuredDomainsStr,
                    isAllFileServerSelected, fileServerPropList, orchTemplateList, new ArrayList<Properties>(), waadAccountsVsDetails, advancedSettings, sessionLoginId, rb,
                    "COPY_TECHNICIAN");
            new TechnicianGroupHandler().updateAllMembersOfDelegatedGroup((Long)groupID, rb, true);
            return groupID;
        }
        throw new Exception("admp.deleg.hdt_deleg.cre_hdt.statmsg.acc_already_exist");
    }

    public static Long addAndUpdateGroupOUBasedDelegation(Hashtable hash, Properties domainProperties, String objectGuid, Properties admpGroupConfigProps,
            Long sessionLoginId) throws Exception {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        if (!isGroupBasedDelegationAvailable(domainProperties.getProperty("DOMAIN_FLAT_NAME"), objectGuid)) {
            Hashtable adminCredential = (Hashtable)admpGroupConfigProps.get("CREDENTIALS");
            Long groupID = TechnicianGroupHandler.addGroupBasedDelegation(objectGuid, "Group", (String)domainProperties.get("DOMAIN_NAME"),
                    (String)domainProperties.getProperty("DOMAIN_FLAT_NAME"), new ArrayList<Long>(), adminCredential, new ArrayList(), rb, Boolean.TRUE);
            ArrayList<String> configuredDomains = (ArrayList<String>)hash.get("ADMP_CONFIGURED_DOMAINS");
            Hashtable domainVsRoles = (Hashtable)hash.get("DOMAIN_ROLE_ID");
            String ADMP_TEMPLATE_DETAILS = (String)hash.get("ADMP_TEMPLATE_DETAILS");
            String orchestrationTemplateList = (String)hash.get("ADMP_ORCH_TEMPLATE_DETAILS");
            HashMap includeGroupsMap = (HashMap)hash.get("INCLUDE_GROUP");
            HashMap excludeGroupsMap = (HashMap)hash.get("EXCLUDE_GROUP");
            ArrayList domainNamesList = (ArrayList)hash.get("ADMP_CONFIGURED_DOMAINS");
            String excludeFromADMPGroup = (String)hash.get("EXCLUDE_FROM_ADMP_GROUP");
            Hashtable domainVsRoleId = new Hashtable();
            if (domainNamesList != null && domainNamesList.size() > 0) {
                for (int i = 0; domainNamesList != null && i < domainNamesList.size(); i++) {
                    String domain = (String)domainNamesList.get(i);
                    ArrayList domainRoleRowList = (ArrayList)domainVsRoles.get(domain);
                    ArrayList domainVsRoleRowList = new ArrayList();
                    for (int j = 0; j < domainRoleRowList.size(); j++) {
                    	ArrayList domainRolePropList = (ArrayList)domainRoleRowList.get(j);
                        ArrayList domainRoleIds = new ArrayList();
                    	for(int k=0; k<domainRolePropList.size(); k++) {
                    		Properties roleProp = (Properties) domainRolePropList.get(k);
                    		domainRoleIds.add(roleProp.get("ROLE_ID"));
                    	}
                    	domainVsRoleRowList.add(domainRoleIds);
                    }
                    domainVsRoleId.put(domain, domainVsRoleRowList);
                }
            }
            String[] configuredDomainsStr = new String[configuredDomains.size()];
            configuredDomainsStr = (String[])configuredDomains.toArray(configuredDomainsStr);
            String description = (String)hash.get("DESCRIPTION");
            Hashtable domainVsOUList = (Hashtable)hash.get("ADMP_OU_DETAILS");
            Hashtable newdomainVsOUList = new Hashtable();
            Hashtable domainVsExcludedOUList = (Hashtable)hash.get("EXCLUDE_CHILD_OU_LIST");
            Hashtable newdomainVsExcludeOUList = new Hashtable();
            Hashtable domainVsIsExcludeOU = (Hashtable)hash.get("EXCLUDE_CHILD_OU_DETAILS");
            Hashtable newdomainVsExclChild = new Hashtable();
            for (int i = 0; configuredDomains != null && i < configuredDomains.size(); i++) {
                String domainName1 = (String)configuredDomains.get(i);
                String defaultNamingContext1 = (String)DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName1);
                newdomainVsOUList.put(defaultNamingContext1, domainVsOUList.get(domainName1));
                newdomainVsOUList.put(defaultNamingContext1, domainVsOUList.get(domainName1));
                newdomainVsExcludeOUList.put(defaultNamingContext1, domainVsExcludedOUList.get(domainName1));
                newdomainVsExclChild.put(domainName1, domainVsIsExcludeOU.get(domainName1));
            }
            Hashtable fileServerListHash = (Hashtable)hash.get("fileServerListHash");
            Boolean isAllFileServerSelected = (Boolean)fileServerListHash.get("isAllSelected");

            ArrayList<Properties> fileServerList = (ArrayList<Properties>)fileServerListHash.get("fileServerList");
            ArrayList<Properties> fileServerPropList = new ArrayList<Properties>();
            ArrayList<Properties> DFSServerPropList = new ArrayList<Properties>();

            for (int i = 0; i < fileServerList.size(); i++) {
                Properties fileServer = fileServerList.get(i);
                Properties fsProp = new Properties();
                String Object_Guid = fileServer.getProperty("OBJECT_GUID");
                fsProp.put("OBJECT_GUID", Object_Guid);
                fsProp.put("NAME", fileServer.getProperty("NAME"));
                if ((Boolean)fileServer.get("isdfs") == true) {
                    DFSServerPropList.add(fsProp);
                } else {
                    if (fileServer.getProperty("DNS_NAME") != null) {
                        fsProp.put("DNS_NAME", fileServer.getProperty("DNS_NAME"));
                    }
                    fileServerPropList.add(fsProp);

                }
            }

            // converting waadDetails list to Hashtable
            Hashtable waadAccountsVsDetails = TechnicianHandler.getWaadAccountsVsDetails((Hashtable)hash.get("WAAD_ACCOUNT_DETAILS"));
            Hashtable advancedSettings = (Hashtable)hash.get("ADVANCED_SETTINGS");
            updateADMPGroup(groupID, null, domainVsRoleId, newdomainVsOUList, newdomainVsExclChild, newdomainVsExcludeOUList, ADMP_TEMPLATE_DETAILS,
                    adminCredential, (String)admpGroupConfigProps.get("APPEND_GROUPS"), includeGroupsMap, excludeGroupsMap, configuredDomainsStr,
                    isAllFileServerSelected, fileServerPropList, orchestrationTemplateList, DFSServerPropList, waadAccountsVsDetails, advancedSettings, sessionLoginId, rb,
                    "COPY_TECHNICIAN");
            new TechnicianGroupHandler().updateAllMembersOfDelegatedGroup((Long)groupID, rb, true);
            return groupID;
        }
        throw new Exception("admp.deleg.hdt_deleg.cre_hdt.statmsg.acc_already_exist");
    }

    public static boolean updateADMPGroup(Long groupID, String description, Hashtable domainVsRoleId, Hashtable domainVsOUList,
            String templateDetails, Hashtable credential, String appendIncludedExcludedGroupOU, HashMap includeGroupsMap, HashMap excludeGroupsMap,
            String[] configuredDomainName, Boolean isAllFileServerSelected, ArrayList<Properties> fileServerPropList, Hashtable waadAccountsVsDetails, Long sessionLoginId,
            AdventNetResourceBundle rb, String operation) throws Exception {
        return updateADMPGroup(groupID, description, domainVsRoleId, domainVsOUList, templateDetails, credential, appendIncludedExcludedGroupOU,
                includeGroupsMap, excludeGroupsMap, configuredDomainName, isAllFileServerSelected, fileServerPropList, new String(), new ArrayList<Properties>(), waadAccountsVsDetails, null, sessionLoginId, rb, operation);
    }

    public static boolean updateADMPGroup(Long groupID, String description, Hashtable domainVsRoleId, Hashtable domainVsOUList,
            String templateDetails, Hashtable credential, String appendIncludedExcludedGroupOU, HashMap includeGroupsMap, HashMap excludeGroupsMap,
            String[] configuredDomainName, Boolean isAllFileServerSelected, ArrayList<Properties> fileServerPropList,
            String orchestrationTemplateList, ArrayList<Properties> dfsServerPropList, Hashtable waadAccountsVsDetails, Hashtable advancedSettings, Long sessionLoginId,
            AdventNetResourceBundle rb, String operation) throws Exception {
        boolean isSuccess = false;
        try {
            DataObject dataObject = getDataObjectForADMPGroup(groupID);
            // updating the description
            updateADMPGroupDescription(description, dataObject);
            updateADMPGroupRoles(groupID, appendIncludedExcludedGroupOU, credential, domainVsRoleId, dataObject);
            updateADMPGroupOuList(groupID, domainVsOUList, dataObject, configuredDomainName);
            // update the included and excluded group mappings
            addGroupMappingForADMPGroup(includeGroupsMap, excludeGroupsMap, groupID, dataObject);
            updateFileServer(groupID, isAllFileServerSelected, fileServerPropList, dfsServerPropList, dataObject);
            TechnicianHandler.updateWaadAccountsAndLicenses(groupID, waadAccountsVsDetails, dataObject, null, "Group");
            HashMap modulesLayoutDetailsJsonObj = TechnicianGroupHandler.updateTemplateForGroup(templateDetails, groupID, dataObject, configuredDomainName);
            String oldGroupOrchestrationTemplate = FcTemplateAuthorization.getAllAuthorizedTemplatesForADMPGroup(groupID, rb);
            TechnicianGroupHandler.updateOrchestrationTemplateForGroup(groupID, orchestrationTemplateList);
            addAdvancedSettings(advancedSettings,groupID,dataObject);
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Hashtable fileServerListHash = new Hashtable();
            fileServerListHash.put("isAllSelected", isAllFileServerSelected);
            fileServerListHash.put("fileServerList", fileServerPropList);
            fileServerListHash.put("dfsServerList", dfsServerPropList);
            HashMap hdtProps = new HashMap();
            hdtProps.put("technicianId", groupID);
            hdtProps.put("configuredDomains", configuredDomainName);
            hdtProps.put("domainVsRoleId", domainVsRoleId);
            hdtProps.put("domainVsOUList", domainVsOUList);
            hdtProps.put("modulesLayoutDetailsJsonObj", modulesLayoutDetailsJsonObj);
            hdtProps.put("appendIncludedExcludedGroupOU", appendIncludedExcludedGroupOU);
            hdtProps.put("credential", credential);
            hdtProps.put("description", description);
            hdtProps.put("includeGroupsMap", includeGroupsMap);
            hdtProps.put("excludeGroupsMap", excludeGroupsMap);
            hdtProps.put("oldOrchestrationTemplate",oldGroupOrchestrationTemplate);
            hdtProps.put("newOrchestrationTemplate",orchestrationTemplateList);
            hdtProps.put("fileServerListHash", fileServerListHash);
            hdtProps.put("waadAccountsVsDetails", waadAccountsVsDetails);
            if(operation.equalsIgnoreCase("EDIT_TECHNICIAN")){
            	DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, groupID, "Group", AdminAuditConstants.ACTION_MODIFIED, hdtProps, rb);
            }else if(operation.equalsIgnoreCase("COPY_TECHNICIAN")){
            	Hashtable domainVsOUHash = new Hashtable();
            	for (int i = 0; configuredDomainName != null && i < configuredDomainName.length; i++) {
                    String domainName = (String)configuredDomainName[i];
                    ArrayList<String> domainOUList = (ArrayList<String>) domainVsOUList.get(DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName));
                    if(domainOUList == null){
                    	domainOUList = new ArrayList<String>();
                    }
                    domainVsOUHash.put(domainName, domainOUList);
                }
            	DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, groupID, "Group", AdminAuditConstants.ACTION_CREATED, hdtProps, rb);
            }
            CommonUtil.getPersistence().update(dataObject);
            logger.log(Level.INFO, "ADMP Group successfully updated. GroupID:"+groupID);
            HDTAuditUtil.addDataObject(auditDataObj);
            ArrayList<Long> hdtMemberList = (ArrayList<Long>)ADMPGroupDelegationUtil.getGroupUserMapping().get(groupID);
			for (Long loginID : hdtMemberList) {
			    TechnicianDataHandler.getDataHandler().updateGroupAndResultData(loginID, rb, true);
		        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static boolean updateADMPGroup(Long groupID, String description, Hashtable domainVsRoleId, Hashtable domainVsOUList, Hashtable domainVsExcludeChildOU,
            Hashtable domainVsExcludeChildOUList, String templateDetails, Hashtable credential, String appendIncludedExcludedGroupOU,
            HashMap includeGroupsMap, HashMap excludeGroupsMap, String[] configuredDomainName, Boolean isAllFileServerSelected,
            ArrayList<Properties> fileServerPropList, String orchestrationTemplateList, ArrayList<Properties> dfsServerPropList,
            Hashtable waadAccountsVsDetails, Hashtable advancedSettings, Long sessionLoginId, AdventNetResourceBundle rb, String operation) throws Exception {
        boolean isSuccess = false;
        try {
            DataObject dataObject = getDataObjectForADMPGroup(groupID);
            // updating the description
            updateADMPGroupDescription(description, dataObject);
            updateADMPGroupRoles(groupID, appendIncludedExcludedGroupOU, credential, domainVsRoleId, dataObject);
            updateADMPGroupOuList(groupID, domainVsOUList, domainVsExcludeChildOU, domainVsExcludeChildOUList, dataObject, configuredDomainName, 1L,
                    true);
            addGroupExcludedChildOU(groupID, domainVsExcludeChildOU, dataObject, configuredDomainName, 1L, true);
            addGroupExcludedChildOUList(groupID, domainVsExcludeChildOUList, dataObject, configuredDomainName, 1L, true);
            // update the included and excluded group mappings
            addGroupMappingForADMPGroup(includeGroupsMap, excludeGroupsMap, groupID, dataObject);
            if (dfsServerPropList != null && !dfsServerPropList.isEmpty()) {
                updateFileServer(groupID, isAllFileServerSelected, fileServerPropList, dfsServerPropList, dataObject);
            } else {
                updateFileServer(groupID, isAllFileServerSelected, fileServerPropList, dataObject);
            }
            TechnicianHandler.updateWaadAccountsAndLicenses(groupID, waadAccountsVsDetails, dataObject, null, "Group");
            HashMap modulesLayoutDetailsJsonObj = TechnicianGroupHandler.updateTemplateForGroup(templateDetails, groupID, dataObject, configuredDomainName);
            String oldGroupOrchestrationTemplate = FcTemplateAuthorization.getAllAuthorizedTemplatesForADMPGroup(groupID, rb);
            TechnicianGroupHandler.updateOrchestrationTemplateForGroup(groupID, orchestrationTemplateList);
            addAdvancedSettings(advancedSettings,groupID,dataObject);
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Hashtable fileServerListHash = new Hashtable();
            fileServerListHash.put("isAllSelected", isAllFileServerSelected);
            fileServerListHash.put("fileServerList", fileServerPropList);
            fileServerListHash.put("dfsServerList", dfsServerPropList);
            HashMap hdtProps = new HashMap();
            hdtProps.put("technicianId", groupID);
            hdtProps.put("configuredDomains", configuredDomainName);
            hdtProps.put("domainVsRoleId", domainVsRoleId);
            hdtProps.put("domainVsOUList", domainVsOUList);
            hdtProps.put("domainVsIsExcludeChildOU", domainVsExcludeChildOU);
            hdtProps.put("modulesLayoutDetailsJsonObj", modulesLayoutDetailsJsonObj);
            hdtProps.put("appendIncludedExcludedGroupOU", appendIncludedExcludedGroupOU);
            hdtProps.put("credential", credential);
            hdtProps.put("description", description);
            hdtProps.put("includeGroupsMap", includeGroupsMap);
            hdtProps.put("excludeGroupsMap", excludeGroupsMap);
            hdtProps.put("fileServerListHash", fileServerListHash);
            hdtProps.put("oldOrchestrationTemplate",oldGroupOrchestrationTemplate);
            hdtProps.put("newOrchestrationTemplate",orchestrationTemplateList);
            hdtProps.put("waadAccountsVsDetails", waadAccountsVsDetails);
            hdtProps.put("advancedSettings", advancedSettings);
            if(operation.equalsIgnoreCase("EDIT_TECHNICIAN")){
            	DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, groupID, "Group", AdminAuditConstants.ACTION_MODIFIED, hdtProps, rb, Boolean.TRUE);
            }else if(operation.equalsIgnoreCase("COPY_TECHNICIAN")){
            	Hashtable domainVsOUHash = new Hashtable();
            	for (int i = 0; configuredDomainName != null && i < configuredDomainName.length; i++) {
                    String domainName = (String)configuredDomainName[i];
                    ArrayList<String> domainOUList = ((ArrayList<String>) domainVsOUList.get(DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName)));
                    if(domainOUList == null){
                    	domainOUList = new ArrayList<String>();
                    }
                    domainVsOUHash.put(domainName, domainOUList);
                }
            	DelegationAdminAuditHandler.fillHDTAuditDetails(sessionLoginId, groupID, "Group", AdminAuditConstants.ACTION_CREATED, hdtProps, rb, Boolean.TRUE);
            }
            CommonUtil.getPersistence().update(dataObject);
            logger.log(Level.INFO, "ADMP Group successfully updated. GroupID:"+groupID);
            HDTAuditUtil.addDataObject(auditDataObj);
            ArrayList<Long> hdtMemberList = (ArrayList<Long>)ADMPGroupDelegationUtil.getGroupUserMapping().get(groupID);
			for (Long loginID : hdtMemberList) {
			    TechnicianDataHandler.getDataHandler().updateGroupAndResultData(loginID, rb, true);
		        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static DataObject getDataObjectForADMPGroup(Long groupID) {
        DataObject dataObject = null;
        try {
            SelectQueryImpl query = null;
            Criteria criteria = null;
            dataObject = CommonUtil.getPersistence().constructDataObject();
            ArrayList<String> tableList = new ArrayList<String>();
            tableList.add("ADMPGroupBasedHDT");
            tableList.add("ADMPGroupsRoleMapping");
            tableList.add("ADMPGroupsOUMapping");
            tableList.add("GroupBasedHDTGroupDelegation");
            tableList.add("FcHDTGroupToAllLayoutMapping");
            tableList.add("FcHDTGroupToLayoutMapping");
            tableList.add("ADMPGroupAllfileserverMap");
            tableList.add("ADMPGroupFileServerMap");
            tableList.add("ADMPGroupDFSServerMap");
            tableList.add("ADMPGroupShareMap");
            tableList.add("ADMPGroupWAADAccountMapping");
            tableList.add("ADMPGroupWAADAccDetailsMapping");
            tableList.add("ADMPGroupWAADLicenseServiceMapping");
            tableList.add("ADMPGroupsExcludeOUMapping");
            tableList.add("ADMPGroupsExclChildMapping");
            tableList.add("ADMPGroupsAdvancedSettings");
            for (String tableName : tableList) {
                query = new SelectQueryImpl(Table.getTable(tableName));
                criteria = new Criteria(Column.getColumn(tableName, "GROUP_ID"), groupID, 0);
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn(null, "*"));
                dataObject.merge(CommonUtil.getPersistence().get(query));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    public static void updateADMPGroupDescription(String description, DataObject dataObject) throws Exception {
        if (description == null) {
            description = "-";// for description column.
        }
        Row row = dataObject.getRow("ADMPGroupBasedHDT");
        row.set("DESCRIPTION", description);
        dataObject.updateRow(row);
    }

    public static void updateADMPGroupRoles(Long groupID, String appendIncludedExcludedGroupOU, Hashtable credential, Hashtable domainVsRoleId,
            DataObject dataObject) throws Exception {
        ArrayList configuredDomainList = new ArrayList();
        Criteria criteria = null;
        Enumeration enumeration = domainVsRoleId.keys();
        while (enumeration.hasMoreElements()) {
            configuredDomainList.add(enumeration.nextElement());
        }
        String domainNamesArray[] = StrUtil.getStringArray(configuredDomainList);
        if (domainNamesArray != null) {
            criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainNamesArray, 9);
            dataObject.deleteRows("ADMPGroupsRoleMapping", criteria);
        }

        boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        boolean addOUsLicensed = LicenseMgr.getInstance().isModuleLicensed("AddOus");

        if (isOUBasedDelegation && addOUsLicensed) {
            for (int i = 0; configuredDomainList != null && i < configuredDomainList.size(); i++) {
                // delete the stale entries
                ArrayList rowList = (ArrayList) domainVsRoleId.get(configuredDomainList.get(i));
                Long mappingId = 1L;
                // delete the entries which are greater than row size
                criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ROLE_OU_MAPPING_ID"), rowList.size(), 5);
                criteria = criteria.and(getADMPGroupRolesCriteria("GROUP_ID", groupID));
                criteria = criteria.and(getADMPGroupRolesCriteria("ADMP_DOMAIN_NAME", configuredDomainList.get(i)));
                dataObject.deleteRows("ADMPGroupsRoleMapping", criteria);
                for (int j = 0; j < rowList.size(); j++) {
                    ArrayList roleIdsList = (ArrayList) rowList.get(j);
                    if(roleIdsList != null && roleIdsList.size() > 0) { //To avoid mapping creation if user has not associated any roles
	                    Long domainRoleIdArray[] = StrUtil.getLongArray(roleIdsList);
	                    criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_ROLE_ID"), domainRoleIdArray, 9);
	                    criteria = criteria.and(getADMPGroupRolesCriteria("GROUP_ID", groupID));
	                    criteria = criteria.and(getADMPGroupRolesCriteria("ADMP_DOMAIN_NAME", configuredDomainList.get(i)));
	                    criteria = criteria.and(getADMPGroupRolesCriteria("ROLE_OU_MAPPING_ID", mappingId));
	                    dataObject.deleteRows("ADMPGroupsRoleMapping", criteria);
	                    // update the existing role rows or add new ones
	                    for (int k = 0; k < roleIdsList.size(); k++) {
	                        Long roleId = (Long)roleIdsList.get(k);
	                        criteria = getADMPGroupRolesCriteria("ADMP_ROLE_ID", roleId);
	                        criteria = criteria.and(getADMPGroupRolesCriteria("GROUP_ID", groupID));
	                        criteria = criteria.and(getADMPGroupRolesCriteria("ADMP_DOMAIN_NAME", configuredDomainList.get(i)));
	                        criteria = criteria.and(getADMPGroupRolesCriteria("ROLE_OU_MAPPING_ID", mappingId));
	                        Row exitingRow = dataObject.getRow("ADMPGroupsRoleMapping", criteria);
	                        if (exitingRow != null) {
	                            exitingRow.set("USER_CREDENTIAL", credential.get((String)configuredDomainList.get(i)));
	                            exitingRow.set("APPEND_GROUPS", appendIncludedExcludedGroupOU);
	                            exitingRow.set("ROLE_OU_MAPPING_ID", mappingId);
	                            dataObject.updateRow(exitingRow);
	                        } else {
	                            Row row = new Row("ADMPGroupsRoleMapping");
	                            row.set("GROUP_ID", groupID);
	                            row.set("ADMP_DOMAIN_NAME", configuredDomainList.get(i));
	                            row.set("ADMP_ROLE_ID", roleId);
	                            row.set("USER_CREDENTIAL", credential.get((String)configuredDomainList.get(i)));
	                            row.set("APPEND_GROUPS", appendIncludedExcludedGroupOU);
	                            row.set("ROLE_OU_MAPPING_ID", mappingId);
	                            dataObject.addRow(row);
	                        }
	                    }
                    }
                    mappingId++;
                }
            }
        } else {
            for (int i = 0; configuredDomainList != null && i < configuredDomainList.size(); i++) {
                ArrayList roleIdsList = (ArrayList)domainVsRoleId.get(configuredDomainList.get(i));
                if(roleIdsList != null && roleIdsList.size() > 0) { //To avoid mapping creation if user has not associated any roles
	                Long domainRoleIdArray[] = StrUtil.getLongArray(roleIdsList);
	                criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_ROLE_ID"), domainRoleIdArray, 9);
	                criteria = criteria.and(getADMPGroupRolesCriteria("GROUP_ID", groupID));
	                criteria = criteria.and(getADMPGroupRolesCriteria("ADMP_DOMAIN_NAME", configuredDomainList.get(i)));
	                dataObject.deleteRows("ADMPGroupsRoleMapping", criteria);
	                // update the existing role rows or add new ones
	                for (int j = 0; j < roleIdsList.size(); j++) {
	                    Long roleId = (Long)roleIdsList.get(j);
	                    criteria = getADMPGroupRolesCriteria("ADMP_ROLE_ID", roleId);
	                    criteria = criteria.and(getADMPGroupRolesCriteria("GROUP_ID", groupID));
	                    criteria = criteria.and(getADMPGroupRolesCriteria("ADMP_DOMAIN_NAME", configuredDomainList.get(i)));
	                    Row exitingRow = dataObject.getRow("ADMPGroupsRoleMapping", criteria);
	                    if (exitingRow != null) {
	                        exitingRow.set("USER_CREDENTIAL", credential.get((String)configuredDomainList.get(i)));
	                        exitingRow.set("APPEND_GROUPS", appendIncludedExcludedGroupOU);
	                        exitingRow.set("ROLE_OU_MAPPING_ID", 1);
	                        dataObject.updateRow(exitingRow);
	                    } else {
	                        Row row = new Row("ADMPGroupsRoleMapping");
	                        row.set("GROUP_ID", groupID);
	                        row.set("ADMP_DOMAIN_NAME", configuredDomainList.get(i));
	                        row.set("ADMP_ROLE_ID", roleId);
	                        row.set("USER_CREDENTIAL", credential.get((String)configuredDomainList.get(i)));
	                        row.set("APPEND_GROUPS", appendIncludedExcludedGroupOU);
	                        dataObject.addRow(row);
	                    }
	                }
                }
            }
        }
    }

    private static Criteria getADMPGroupRolesCriteria(String ColumnName, Object value) {
        Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", ColumnName), value, 0);
        return criteria;
    }

    private static void updateADMPGroupOuList(Long groupID, Hashtable domainVsOUList, DataObject dataObject, String[] configuredDomains)
            throws Exception {
        Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "GROUP_ID"), groupID, 0);
        dataObject.deleteRows("ADMPGroupsOUMapping", deleteCriteria);
        boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if (isOUBasedDelegation) {
            for (int i = 0; configuredDomains != null && i < configuredDomains.length; i++) {
                Long mappingId = 1L;
                String domainName = configuredDomains[i];
                String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
                ArrayList rowList = ((ArrayList<ArrayList<String>>) domainVsOUList.get(defaultNamingContext));
                for (int j = 0; j < rowList.size(); j++) {
                    ArrayList<String> domainOUList = (ArrayList<String>) rowList.get(j);
                    if (domainOUList != null && !domainOUList.isEmpty()) {
                        for (String dnString : domainOUList) {
                            Row row = new Row("ADMPGroupsOUMapping");
                            row.set("GROUP_ID", groupID);
                            row.set("DISTINGUISHED_NAME", dnString);
                            row.set("OBJECT_GUID", OUUtil.getOUGUIDFromDN(dnString, domainName));
                            row.set("DOMAIN_NAME", domainName);
                            row.set("ROLE_OU_MAPPING_ID", mappingId);
                            dataObject.addRow(row);
                        }
                    }
                    mappingId++;
                }
            }
        } else {
            for (int i = 0; configuredDomains != null && i < configuredDomains.length; i++) {
                String domainName = configuredDomains[i];
                String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
                ArrayList<String> domainOUList = ((ArrayList<String>) domainVsOUList.get(defaultNamingContext));

                if (domainOUList != null && !domainOUList.isEmpty()) {
                    for (String dnString : domainOUList) {
                        Row row = new Row("ADMPGroupsOUMapping");
                        row.set("GROUP_ID", groupID);
                        row.set("DISTINGUISHED_NAME", dnString);
                        row.set("OBJECT_GUID", OUUtil.getOUGUIDFromDN(dnString, domainName));
                        row.set("DOMAIN_NAME", domainName);
                        dataObject.addRow(row);
                    }
                }
            }
        }
    }

    public static void updateADMPGroupOuList(Long groupID, Hashtable domainVsOUList, Hashtable domainVsExcludeChildOU,
            Hashtable domainVsExcludeChildOUList, DataObject dataObject, String[] configuredDomains, Long mappingId, Boolean deleteExisting)
            throws Exception {
        updateADMPGroupOuList(groupID, null, domainVsOUList, domainVsExcludeChildOU, domainVsExcludeChildOUList, dataObject, configuredDomains,
                mappingId, deleteExisting);
    }

    public static void updateADMPGroupOuList(Long groupID, String domain, Hashtable domainVsOUList,
            Hashtable domainVsExcludeChildOU, Hashtable domainVsExcludeChildOUList, DataObject dataObject, String[] configuredDomains,
            Long role_ou_mappingId, Boolean deleteExisting) throws Exception {
        if (deleteExisting) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "GROUP_ID"), groupID, 0);
            dataObject.deleteRows("ADMPGroupsOUMapping", deleteCriteria);
        }
        for (int i = 0; configuredDomains != null && i < configuredDomains.length; i++) {
            String domainName = configuredDomains[i];
            String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            ArrayList excludeChildOU = (ArrayList) domainVsExcludeChildOU.get(domainName);
            ArrayList rowList = ((ArrayList<ArrayList<String>>) domainVsOUList.get(defaultNamingContext));
            ArrayList excludeChildOUList = ((ArrayList<ArrayList<String>>) domainVsExcludeChildOUList.get(defaultNamingContext));
            Long mappingId = 1L;
            if(domain != null && domain.equalsIgnoreCase(domainName)) {
                mappingId = role_ou_mappingId;
            }
            for (int j = 0; j < rowList.size() && rowList.get(j) != null; j++) {
                boolean excludeOuFlag = (Boolean) excludeChildOU.get(j);
                ArrayList<String> domainOUList = (ArrayList<String>) rowList.get(j);
                ArrayList<String> domainVsExcludedOUList = new ArrayList<String>();
                if(excludeChildOUList != null && j < excludeChildOUList.size()){
                    domainVsExcludedOUList = (ArrayList<String>) excludeChildOUList.get(j);
                }
                if (domainOUList != null && !domainOUList.isEmpty()) {
                    for (String dnString : domainOUList) {
                        boolean isExcludeChildOU = false;
                        if (excludeOuFlag) {
                            isExcludeChildOU = true;
                        } else {
                            for(String excludedOU : domainVsExcludedOUList){
                                if (excludedOU.endsWith(dnString)) {
                                    isExcludeChildOU = true;
                                }
                            }
                        }
                        Row row = new Row("ADMPGroupsOUMapping");
                        row.set("GROUP_ID", groupID);
                        row.set("DISTINGUISHED_NAME", dnString);
                        row.set("OBJECT_GUID", OUUtil.getOUGUIDFromDN(dnString, domainName));
                        row.set("DOMAIN_NAME", domainName);
                        row.set("ROLE_OU_MAPPING_ID", mappingId);
                        row.set("IS_EXCLUDE_CHILD_OU", isExcludeChildOU);
                        dataObject.addRow(row);
                    }
                }
                mappingId++;
            }
        }
    }

    public static void addGroupExcludedChildOUList(Long groupID, Hashtable domainVsExcludeOUList, DataObject dataObject, String[] configuredDomains, Long mappingId, Boolean deleteExisting)
            throws Exception {
        addGroupExcludedChildOUList(groupID, null, domainVsExcludeOUList, dataObject, configuredDomains, mappingId , deleteExisting);
    }

    public static void addGroupExcludedChildOUList(Long groupID, String domain, Hashtable domainVsExcludeOUList, DataObject dataObject,
            String[] configuredDomains, Long role_ou_mappingId, Boolean deleteExisting) throws Exception {
        String tableName = "ADMPGroupsExcludeOUMapping";
        if (deleteExisting) {
            Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "GROUP_ID"), groupID, 0);
            dataObject.deleteRows(tableName, deleteCriteria);
        }
        for (int i = 0; configuredDomains != null && i < configuredDomains.length; i++) {
            String domainName = configuredDomains[i];
            String defaultNamingContext = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
            ArrayList excludeChildOUList = (ArrayList<ArrayList<String>>) domainVsExcludeOUList.get(defaultNamingContext);
            Long mappingId = 1L;
            if(domain != null && domain.equalsIgnoreCase(domainName)) {
                mappingId = role_ou_mappingId;
            }
            for (int j = 0; j < excludeChildOUList.size() && excludeChildOUList.get(j) != null; j++) {
                ArrayList<String> excludedList = (ArrayList<String>) excludeChildOUList.get(j);
                if (excludedList != null && !excludedList.isEmpty()) {
                    for (String ouName : excludedList) {
                        Row row = new Row(tableName);
                        row.set("GROUP_ID", groupID);
                        row.set("DOMAIN_NAME", domainName);
                        row.set("DISTINGUISHED_NAME", ouName);
                        row.set("ROLE_OU_MAPPING_ID", mappingId);
                        dataObject.addRow(row);
                    }
                }
                mappingId++;
            }
        }
    }

    public static void addGroupExcludedChildOU(Long groupID, Hashtable domainVsIsExcludeChild, DataObject dataObject, String[] configuredDomains, Long mappingId, Boolean deleteExisting)
            throws Exception {
        addGroupExcludedChildOU(groupID, null, domainVsIsExcludeChild, dataObject, configuredDomains, mappingId , deleteExisting);
    }

    public static void addGroupExcludedChildOU(Long groupID, String domain, Hashtable domainVsIsExcludeChild, DataObject dataObject, String[] configuredDomains, Long role_ou_mappingId, Boolean deleteExisting)
            throws Exception {
        String tableName = "ADMPGroupsExclChildMapping";
        if (deleteExisting){
            Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "GROUP_ID"), groupID, 0);
            dataObject.deleteRows(tableName, deleteCriteria);
        }
        for (int i = 0; configuredDomains != null && i < configuredDomains.length; i++) {
            String domainName = configuredDomains[i];
            ArrayList excludeChildOU = (ArrayList) domainVsIsExcludeChild.get(domainName);
            Long mappingId = 1L;
            if(domain != null && domain.equalsIgnoreCase(domainName)) {
                mappingId = role_ou_mappingId;
            }
            for (int j = 0; j < excludeChildOU.size(); j++) {
                Row row = new Row(tableName);
                row.set("GROUP_ID", groupID);
                row.set("DOMAIN_NAME", domainName);
                row.set("IS_EXCLUDE_CHILD_OU", ((Boolean)excludeChildOU.get(j)).booleanValue());
                row.set("ROLE_OU_MAPPING_ID", mappingId);
                dataObject.addRow(row);
                mappingId++;
            }
        }
    }

    private static void addGroupMappingForADMPGroup(HashMap includeGroupsMap, HashMap excludeGroupsMap, Long groupID, DataObject dataObject)
            throws Exception {

        Criteria deleteCriteria = new Criteria(Column.getColumn("GroupBasedHDTGroupDelegation", "GROUP_ID"), groupID, 0);
        dataObject.deleteRows("GroupBasedHDTGroupDelegation", deleteCriteria);

        Set excludeObjectClassSet = excludeGroupsMap.keySet();
        Iterator iterator = excludeObjectClassSet.iterator();
        while (iterator.hasNext()) {
            String objectClass = (String)iterator.next();
            ArrayList objectsList = (ArrayList)excludeGroupsMap.get(objectClass);
            for (Object object : objectsList) {
                HashMap objectMap = (HashMap)object;
                String dnString = (String)objectMap.get("DISTINGUISHED_NAME");
                String dispString = (String)objectMap.get("NAME");
                Row row = new Row("GroupBasedHDTGroupDelegation");
                row.set("GROUP_ID", groupID);
                row.set("DISTINGUISHED_NAME", dnString);
                row.set("NAME", dispString);
                row.set("OBJECT_CLASS", objectClass);
                row.set("INCLUDE_TYPE", "EXCLUDE");
                dataObject.addRow(row);
            }
        }

        Set includeObjectClassSet = includeGroupsMap.keySet();
        Iterator iterator1 = includeObjectClassSet.iterator();
        while (iterator1.hasNext()) {
            String objectClass = (String)iterator1.next();
            ArrayList objectsList = (ArrayList)includeGroupsMap.get(objectClass);
            for (Object object : objectsList) {
                HashMap objectMap = (HashMap)object;
                String dnString = (String)objectMap.get("DISTINGUISHED_NAME");
                String dispString = (String)objectMap.get("NAME");
                Row row = new Row("GroupBasedHDTGroupDelegation");
                row.set("GROUP_ID", groupID);
                row.set("DISTINGUISHED_NAME", dnString);
                row.set("NAME", dispString);
                row.set("OBJECT_CLASS", objectClass);
                row.set("INCLUDE_TYPE", "INCLUDE");
                dataObject.addRow(row);
            }
        }

    }

    private static void addAdvancedSettings(Hashtable advancedSettings,Long groupId,DataObject dataObject)throws Exception{
    	if(advancedSettings != null) {
    		Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPGroupsAdvancedSettings", "GROUP_ID"), groupId, 0);
            dataObject.deleteRows("ADMPGroupsAdvancedSettings", deleteCriteria);
    		advancedSettings.keySet().stream().forEach(settingName -> {
    			Row row = new Row("ADMPGroupsAdvancedSettings");
    			row.set("GROUP_ID", groupId);
    			row.set("SETTING_NAME", settingName);
    			row.set("SETTING_VAL", advancedSettings.get(settingName));
    			try{
            		dataObject.addRow(row);
    			}catch(DataAccessException e){
    				throw new RuntimeException(e);
    			}
    		});
    	}
    }

    public static HashMap updateTemplateForGroup(String templateDetails, Long groupID, DataObject dataObject, String[] configuredDomainName) throws JSONException {
        HashMap modulesLayoutDetailsJsonObj = new HashMap<String, JSONObject>();
        try {
            JSONObject layoutDetailsJsonObj = new JSONObject(templateDetails);

            JSONObject userLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("user");
            JSONObject contactLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("contact");
            JSONObject computerLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("computer");
            JSONObject groupLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("group");
            JSONObject ouLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("OU");
            JSONObject dlGroupLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("dlGroup");
            JSONObject sharedLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("shared");
            JSONObject linkedLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("linked");
            JSONObject roomLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("room");
            JSONObject equipmentLayoutDetailsJsonObj = layoutDetailsJsonObj.getJSONObject("equipment");

            JSONObject userCreationLayoutDetailsJsonObj = userLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject userModificationLayoutDetailsJsonObj = userLayoutDetailsJsonObj.getJSONObject("modification");

            JSONObject contactCreationLayoutDetailsJsonObj = contactLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject contactModificationLayoutDetailsJsonObj = contactLayoutDetailsJsonObj.getJSONObject("modification");

            JSONObject computerCreationLayoutDetailsJsonObj = computerLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject computerModificationLayoutDetailsJsonObj = computerLayoutDetailsJsonObj.getJSONObject("modification");

            JSONObject groupCreationLayoutDetailsJsonObj = groupLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject groupModificiationLayoutDetailsJsonObj = groupLayoutDetailsJsonObj.getJSONObject("modification");

            JSONObject ouCreationLayoutDetailsJsonObj = ouLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject ouModificationLayoutDetailsJsonObj = ouLayoutDetailsJsonObj.getJSONObject("modification");

            JSONObject dlGroupCreationLayoutDetailsJsonObj = dlGroupLayoutDetailsJsonObj.getJSONObject("creation");

            JSONObject sharedCreationLayoutDetailsJsonObj = sharedLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject linkedCreationLayoutDetailsJsonObj = linkedLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject sharedModificiationLayoutDetailsJsonObj = sharedLayoutDetailsJsonObj.getJSONObject("modification");

            JSONObject roomCreationLayoutDetailsJsonObj = roomLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject roomModificiationLayoutDetailsJsonObj = roomLayoutDetailsJsonObj.getJSONObject("modification");

            JSONObject equipmentCreationLayoutDetailsJsonObj = equipmentLayoutDetailsJsonObj.getJSONObject("creation");
            JSONObject equipmentModificiationLayoutDetailsJsonObj = equipmentLayoutDetailsJsonObj.getJSONObject("modification");

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.userCreationTemplateCategoryId, groupID, userCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.userModificationTemplateCategoryId, groupID, userModificationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.contactCreationTemplateCategoryId, groupID, contactCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.contactModificationTemplateCategoryId, groupID,
                    contactModificationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.computerCreationTemplateCategoryId, groupID,
                    computerCreationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.computerModificationTemplateCategoryId, groupID,
                    computerModificationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.groupCreationTemplateCategoryId, groupID, groupCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.groupModificationTemplateCategoryId, groupID,
                    groupModificiationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.ouCreationTemplateCategoryId, groupID, ouCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.ouModificationTemplateCategoryId, groupID, ouModificationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId, groupID, dlGroupCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId, groupID, sharedCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.sharedMailboxModificationTemplateCategoryId, groupID,
                    sharedModificiationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId, groupID, linkedCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId, groupID, roomCreationLayoutDetailsJsonObj,
                    dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.roomMailboxModificationTemplateCategoryId, groupID,
                    roomModificiationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId, groupID,
                    equipmentCreationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);
            updateLayoutBasedOnCategoryIdForGroup(FcExecuteActionConstants.equipmentMailboxModificationTemplateCategoryId, groupID,
                    equipmentModificiationLayoutDetailsJsonObj, dataObject, modulesLayoutDetailsJsonObj, configuredDomainName);

            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("BULK_MGMT_FIELD_CUSTOMIZATION"))) {
                JSONObject bulkMgmtLayoutDetailsJson = layoutDetailsJsonObj.getJSONObject("bulkmodification");
                updateBulkMgmtLayoutForGroup(groupID, bulkMgmtLayoutDetailsJson, dataObject, configuredDomainName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return modulesLayoutDetailsJsonObj;
    }

    /* This method replaces the orchestration templates associated to the corresponding helpdesk technician/group */
    public static void updateOrchestrationTemplateForGroup(Long groupId, String orchestrationTemplateList) {
        try {
            JSONObject orchestrationTemplateJsonObj = new JSONObject(orchestrationTemplateList);
            DataObject dataObject = new WritableDataObject();
            Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "GROUP_ID"), groupId, 0);
            DataAccess.delete(deleteCriteria);
            if (!orchestrationTemplateJsonObj.isEmpty()) {
                for (int i = 0; i < orchestrationTemplateJsonObj.names().length(); i++) {
                    String key = (String)orchestrationTemplateJsonObj.names().get(i);
                    Row r = new Row("FcHDTtoGroupTemplateMapping");
                    r.set("GROUP_ID", groupId);
                    r.set("TEMPLATE_ID", key);
                    dataObject.addRow(r);
                }
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* This method deletes the orchestration templates associated to the corresponding helpdesk technician/group */
    public static void deleteOrchestrationTemplateSelection(Long groupId) {
        try {
            Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "GROUP_ID"), groupId, 0);
            DataAccess.delete(deleteCriteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* This method adds the orchestration templates not yet associated to the corresponding helpdesk technician/group */
    public static void addOrchestrationTemplateSelection(Long groupId, JSONObject orchestrationTemplateJsonObj, DataObject dataObject) {
        try {
            if (!orchestrationTemplateJsonObj.isEmpty()) {
                for (int i = 0; i < orchestrationTemplateJsonObj.names().length(); i++) {
                    String key = (String)orchestrationTemplateJsonObj.names().get(i);
                    Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "GROUP_ID"), groupId, 0);
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "TEMPLATE_ID"), key, 0));
                    DataObject dataObject1 = CommonUtil.getPersistence().get("FcHDTtoGroupTemplateMapping", deleteCriteria);
                    if (dataObject1.isEmpty()) {
                        Row r = new Row("FcHDTtoGroupTemplateMapping");
                        r.set("GROUP_ID", groupId);
                        r.set("TEMPLATE_ID", key);
                        dataObject.addRow(r);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This method removes the given orchestration templates associated to the corresponding helpdesk
     * technician/group
     */
    public static void removeOrchestrationTemplateSelection(Long groupId, JSONObject orchestrationTemplateJsonObj) {
        try {
            if (!orchestrationTemplateJsonObj.isEmpty()) {
                for (int i = 0; i < orchestrationTemplateJsonObj.names().length(); i++) {
                    String key = (String)orchestrationTemplateJsonObj.names().get(i);
                    Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "GROUP_ID"), groupId, 0);
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcHDTtoGroupTemplateMapping", "TEMPLATE_ID"), key, 0));
                    CommonUtil.getPersistence().delete(deleteCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateBulkMgmtLayoutForGroup(Long groupID, JSONObject bulkMgmtLayoutDetailsJson, DataObject dataObject,
            String[] configuredDomains) {
        try {
            Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, 0);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"),
                    FcExecuteActionConstants.bumTemplateCategoryIds, 8));
            dataObject.deleteRows("FcHDTGroupToLayoutMapping", deleteCriteria);

            ArrayList<String> configuredDomainList = new ArrayList<String>();
            if (configuredDomains != null) {
                configuredDomainList = new ArrayList<String>(Arrays.asList(configuredDomains));
            }

            JSONArray layoutsList = null;
            if (bulkMgmtLayoutDetailsJson.has("layoutList")) {
                layoutsList = bulkMgmtLayoutDetailsJson.getJSONArray("layoutList");
            }
            if (layoutsList != null) {
                for (int i = 0; i < layoutsList.length(); i++) {
                    JSONObject layoutObject = layoutsList.getJSONObject(i);
                    Long layoutId = layoutObject.getLong("layoutId");
                    Long templateCategoryId = layoutObject.getLong("TEMPLATE_CATEGORY_ID");
                    String domainName = null;
                    if (layoutObject.has("domainName")) {
                        domainName = layoutObject.getString("domainName");
                    }
                    if ((domainName == null || domainName.equals("")) || configuredDomainList.contains(domainName)) {
                        Row row = new Row("FcHDTGroupToLayoutMapping");
                        row.set("GROUP_ID", groupID);
                        row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                        row.set("LAYOUT_ID", layoutId);
                        row.set("IS_DEFAULT_LAYOUT", true);
                        if (domainName != null) {
                            row.set("DOMAIN_NAME", domainName);
                        }
                        dataObject.addRow(row);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateLayoutBasedOnCategoryIdForGroup(Long templateCategoryId, Long groupID, JSONObject layoutDetailsObj, DataObject dataObject,
            HashMap modulesLayoutDetailsJsonObj, String[] configuredDomainName) {
        try {
            if (!layoutDetailsObj.getBoolean("isAllSelected")) {

                ArrayList<Properties> layoutList = FcTemplateAuthorization.getLayoutsForHDT(templateCategoryId, DelegationUtil.ADMIN_LOGIN_ID,
                        configuredDomainName, "", "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
                ArrayList<Long> allLayoutIds = new ArrayList<Long>();
                for (Properties prop : layoutList) {
                    allLayoutIds.add(Long.parseLong(prop.get("LAYOUT_ID").toString()));
                }

                int totalSize = allLayoutIds.size();// total layouts available

                JSONArray jsonLayoutsList = layoutDetailsObj.getJSONArray("layoutList");// actual sent layouts
                ArrayList<Long> selectedLayoutIds = new ArrayList<Long>();
                for (int i = 0; i < jsonLayoutsList.length(); i++) {
                    selectedLayoutIds.add(Long.parseLong(jsonLayoutsList.getJSONObject(i).get("layoutId").toString()));
                }

                allLayoutIds.retainAll(selectedLayoutIds);
                int intersectionSize = allLayoutIds.size();// Finding intersection of selected and total layout ids

                if (totalSize == intersectionSize) {
                    layoutDetailsObj.put("isAllSelected", true);
                }
            }
            addLayoutsForGroup(templateCategoryId, groupID, layoutDetailsObj, dataObject, configuredDomainName);
            modulesLayoutDetailsJsonObj.put(templateCategoryId, layoutDetailsObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addLayoutsForGroup(Long templateCategoryId, Long groupID, JSONObject layoutDetailsObj, DataObject dataObject,
            String[] configuredDomains) throws Exception {
        updateGroupToAllLayoutMapping(templateCategoryId, groupID, layoutDetailsObj.getBoolean("isAllSelected"), dataObject);
        updateGroupToLayoutMapping(templateCategoryId, groupID, layoutDetailsObj, dataObject, configuredDomains);
    }

    private static void updateGroupToAllLayoutMapping(Long templateCategoryId, Long groupID, boolean isAllSelected, DataObject dataObject) throws Exception {
        Row row = new Row("FcHDTGroupToAllLayoutMapping");
        row.set("GROUP_ID", groupID);
        row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
        row.set("IS_ALL_SELECTED", isAllSelected);
        dataObject.updateRow(row);
    }

    private static void updateGroupToLayoutMapping(Long templateCategoryId, Long groupID, JSONObject layoutDetailsObj, DataObject dataObject,
            String[] configuredDomains) throws Exception {
        Criteria deleteCriteria = new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "GROUP_ID"), groupID, 0);
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FcHDTGroupToLayoutMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId,
                0));
        dataObject.deleteRows("FcHDTGroupToLayoutMapping", deleteCriteria);

        ArrayList<String> configuredDomainList = new ArrayList<String>();
        if (configuredDomains != null) {
            configuredDomainList = new ArrayList<String>(Arrays.asList(configuredDomains));
        }

        Hashtable<Long, String> layoutIdVsDomainName = FcLayoutUtil.getLayoutIdVsDomainName();

        String defaultLayoutIdstr = (String)layoutDetailsObj.get("defaultLayoutId");
        String[] defaultLayoutIdArray = defaultLayoutIdstr.replace("[", "").replace("]", "").split(",");
        ArrayList<Long> defaultTemplateList = new ArrayList<Long>();
        if (defaultLayoutIdArray != null && defaultLayoutIdArray.length > 0) {
            for (int i = 0; i < defaultLayoutIdArray.length; i++) {// "," separates multiple selected templates
                if (!defaultLayoutIdArray[i].equals("")) {
                    String domainName = layoutIdVsDomainName.get(Long.parseLong(defaultLayoutIdArray[i]));
                    if (domainName == null || domainName.equals("")) {
                        defaultTemplateList = new ArrayList<Long>();
                        defaultTemplateList.add(Long.parseLong(defaultLayoutIdArray[i]));
                        break;
                    } else if (configuredDomainList.contains(domainName)) {
                        defaultTemplateList.add(Long.parseLong(defaultLayoutIdArray[i]));
                    }
                }
            }
        }

        if (!layoutDetailsObj.getBoolean("isAllSelected")) {
            JSONArray layoutsList = layoutDetailsObj.getJSONArray("layoutList");
            for (int i = 0; i < layoutsList.length(); i++) {
                JSONObject layoutObject = layoutsList.getJSONObject(i);
                Long layoutId = layoutObject.getLong("layoutId");
                String domainName = layoutIdVsDomainName.get(layoutId);
                if ((domainName == null || domainName.equals("")) || configuredDomainList.contains(domainName)) {
                    boolean isDefaultLayout = false;
                    if (defaultTemplateList.contains(layoutId)) {
                        isDefaultLayout = true;
                    }
                    Row row = new Row("FcHDTGroupToLayoutMapping");
                    row.set("GROUP_ID", groupID);
                    row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                    row.set("LAYOUT_ID", layoutId);
                    row.set("IS_DEFAULT_LAYOUT", isDefaultLayout);
                    row.set("DOMAIN_NAME", domainName);
                    dataObject.addRow(row);
                }
            }
        } else {
            if (defaultTemplateList != null && defaultTemplateList.size() > 0) {
                for (int i = 0; i < defaultTemplateList.size(); i++) {
                    String domainName = layoutIdVsDomainName.get(defaultTemplateList.get(i));
                    if (domainName == null || domainName.equals("") || configuredDomainList.contains(domainName)) {
                        Row row = new Row("FcHDTGroupToLayoutMapping");
                        row.set("GROUP_ID", groupID);
                        row.set("TEMPLATE_CATEGORY_ID", templateCategoryId);
                        row.set("LAYOUT_ID", defaultTemplateList.get(i));
                        row.set("IS_DEFAULT_LAYOUT", true);
                        row.set("DOMAIN_NAME", domainName);
                        dataObject.addRow(row);
                    }
                }
            }
        }

    }

    public static void updateADMPGroupStatus(Long groupID, String changeStatusTo, AdventNetResourceBundle rb) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupID, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupBasedHDT", crit);
        Row row = dataObject.getRow("ADMPGroupBasedHDT");
        row.set("STATUS", changeStatusTo);
        dataObject.updateRow(row);
        CommonUtil.getPersistence().update(dataObject);
        Boolean isTableAffected = true;
        if (changeStatusTo.equalsIgnoreCase("ACTIVE")) {
			new TechnicianGroupHandler().updateAllMembersOfDelegatedGroup(groupID, rb, false);
        }else {
            ArrayList<Long> hdtMemberList = (ArrayList<Long>)ADMPGroupDelegationUtil.getGroupUserMapping().get(groupID);
			for (Long loginID : hdtMemberList) {
			    TechnicianDataHandler.getDataHandler().updateGroupAndResultData(loginID, rb, false);
		        }
        }
        ADMPGroupDelegationUtil.updateSymParamsForADMPGroups(ADMPGroupDelegationUtil.getADMPGroupDomainName(groupID));
    }

    private static void updateFileServer(Object groupID, Boolean isAllSelected, ArrayList<Properties> fileServerDetails, DataObject dataObject)
            throws Exception {
        updateFileServer(groupID, isAllSelected, fileServerDetails, new ArrayList<Properties>(), dataObject);
    }

    private static void updateFileServer(Object groupID, Boolean isAllSelected, ArrayList<Properties> fileServerDetails,
            ArrayList<Properties> dfsServerDetails, DataObject dataObject) throws Exception {
        updateAllFileServerList(groupID, isAllSelected, dataObject);
        updateDFSServerList(groupID, dfsServerDetails, isAllSelected, dataObject);
        updateFileServerList(groupID, fileServerDetails, isAllSelected, dataObject);
    }

    private static void updateAllFileServerList(Object groupID, Boolean isAllSelected, DataObject dataObject) throws Exception {
        Row r = dataObject.getFirstRow("ADMPGroupAllfileserverMap");
        if (r != null) {
            r.set("IS_ALL_SELECTED", isAllSelected);
            dataObject.updateRow(r);
        }
    }

    private static void updateDFSServerList(Object loginID, ArrayList<Properties> fileServerList, Boolean isAllSelected, DataObject dataObject)
            throws Exception {
        dataObject.deleteRows("ADMPGroupDFSServerMap", (Criteria)null);

        //Skipping repeated DFS entries
        ArrayList<String> dfsObjectGuids = new ArrayList<String>();
        for (Properties prop : fileServerList) {
            String objectGuid = (String)prop.get("OBJECT_GUID");
            if (!dfsObjectGuids.contains(objectGuid)) {
                dfsObjectGuids.add(objectGuid);
            }
        }

        if (!isAllSelected) {
            for (Iterator iterator = dfsObjectGuids.iterator(); iterator.hasNext();) {
                String guid = (String)iterator.next();
                if (guid != null) {
                    Row r = new Row("ADMPGroupDFSServerMap");
                    r.set("GROUP_ID", loginID);
                    r.set("OBJECT_GUID", guid);
                    dataObject.addRow(r);
                }
            }
        }
    }

    private static void updateFileServerList(Object groupID, ArrayList<Properties> fileServerList, Boolean isAllSelected, DataObject dataObject)
            throws Exception {
        dataObject.deleteRows("ADMPGroupFileServerMap", (Criteria)null);
        dataObject.deleteRows("ADMPGroupShareMap", (Criteria)null);
        HashSet<String> fileServers = new HashSet<String>();
        HashSet<String> fileServersOfShare = new HashSet<String>();
        HashSet<String> sharesList = new HashSet<String>();

        //first path element is the server; more elements mean a share
        for (Properties prop : fileServerList) {
            String folderPath = (String)prop.get("OBJECT_GUID");
            ArrayList<String> folderPathSplitted = FileServerMgmtUtil.getSplittedFolderPath(folderPath);
            int folderPathSize = folderPathSplitted.size();
            String computer = folderPathSplitted.get(0);

            Boolean isNewFileServer = fileServers.add(computer);
            if (folderPathSize > 1) {

                sharesList.add(folderPath);
                fileServersOfShare.add(computer);
            }
            String guid = (String)prop.get("SERVER_GUID");
            if ((guid != null) && (!isAllSelected) && isNewFileServer) {
                addGroupFileServerRow(groupID, guid, dataObject);
            }
        }

        if (!sharesList.isEmpty()) {

            Hashtable guidToServerMap = ManageFileServerList.getGUIDForFileServers(new ArrayList(fileServersOfShare));

            for (Iterator iterator = sharesList.iterator(); iterator.hasNext();) {
                String share = (String)iterator.next();

                String serverName = FileServerMgmtUtil.getServerForFolder(share);
                String guid = (String)guidToServerMap.get(serverName.toLowerCase());

                Row row = new Row("ADMPGroupShareMap");
                row.set("GROUP_ID", groupID);
                row.set("OBJECT_GUID", guid);
                row.set("SHARE_PATH", share);
                dataObject.addRow(row);
            }

            //for file servers of a selected share
            for (Iterator iterator = fileServersOfShare.iterator(); iterator.hasNext();) {
                String fileserver = (String)iterator.next();
                String guid = (String)guidToServerMap.get(fileserver.toLowerCase());
                addGroupFileServerRow(groupID, guid, dataObject);
            }
        }
    }

    public static void addGroupFileServerRow(Object groupID, String guid, DataObject dataObject) throws Exception {
        Row row = new Row("ADMPGroupFileServerMap");
        row.set("GROUP_ID", groupID);
        row.set("OBJECT_GUID", guid);
        dataObject.addRow(row);
    }

    public static void deleteADMPGroup(Long groupID, boolean isWFTDeleted, AdventNetResourceBundle rb) throws Exception {
        Hashtable groupUserMapping = ADMPGroupDelegationUtil.getGroupUserMapping();
        String domainName = ADMPGroupDelegationUtil.getADMPGroupDomainName(groupID);
        DataObject dObj = CommonUtil.getPersistence().get(WorkflowGroupHandler.POLICY_BASED_WFT, new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "HDT_GROUP_ID"), (Object)groupID, 0));
        if(!dObj.isEmpty()) {
            Row row = dObj.getFirstRow(WorkflowGroupHandler.POLICY_BASED_WFT);
            ArrayList<Long> wfGroupIds = new ArrayList();
            wfGroupIds.add((Long)row.get("POLICY_ID"));
            if(isWFTDeleted) {
                WorkflowGroupHandler.deleteWFPolicies(wfGroupIds, rb);
            }
            else {
                ArrayList<Long> removalWFGroups = new ArrayList();
                for(Long policyId: wfGroupIds) {
                    Criteria criteria = new Criteria(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES, "POLICY_ID"), (Object)policyId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES, "BOARD_ID"), (Object[])new Integer[]{Integer.valueOf(3), Integer.valueOf(4)}, 8));
                    CommonUtil.getPersistence().delete(criteria);
                    if(WorkflowGroupHandler.getBoardIds(policyId).isEmpty()) {
                        removalWFGroups.add(policyId);
                    }
                }
                if(!removalWFGroups.isEmpty()) {
                    WorkflowGroupHandler.deleteWFPolicies(removalWFGroups, rb);
                }
            }
        }
        ArrayList<Long> loginIdList = (ArrayList<Long>) (ArrayList<Long>)groupUserMapping.get(groupID);

        Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupID, 0);
        CommonUtil.getPersistence().delete(deleteCriteria);

        deleteCriteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), groupID, 0);
        CommonUtil.getPersistence().delete(deleteCriteria);

        for (Long loginID : loginIdList) {
            TechnicianDataHandler.getDataHandler().updateGroupAndResultData(loginID, rb);
        }
        ADMPGroupDelegationUtil.updateSymParamsForADMPGroups(domainName);
    }

    public static Hashtable getADMPGroupDetails(Long groupID, String key, String tableName, AdventNetResourceBundle rb) {
        Connection connection = null;
        DataSet dataSet = null;
        Hashtable hash = new Hashtable();
        try {
            String name = "";
            String description = "";
            String domainName = "";
            Table baseTable = Table.getTable("ADMPGroupBasedHDT");
            Table joinTable = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
            query.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupID, 0);
            query.setCriteria(criteria);
            if (key.equalsIgnoreCase("Group")) {
                query.addSelectColumn(Column.getColumn(tableName, "GROUP_NAME"));
            }
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DESCRIPTION"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                if (key.equals("Group")) {
                    name = (String)dataSet.getValue("GROUP_NAME");
                }
                domainName = (String)dataSet.getValue("DOMAIN_NAME");
                description = (String)dataSet.getValue("DESCRIPTION");
            }
            Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_FLAT_NAME");
            domainName = properties.getProperty("DOMAIN_NAME");

            ArrayList<String> configuredDomains = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(groupID);
            if (configuredDomains.contains("All Domains")) {
                configuredDomains = DomainUtil.getConfiguredDomainNamesList();
            }

            Hashtable ouTable = new Hashtable();
            for (String configuredDomain : configuredDomains) {
                ouTable.put(configuredDomain, ADMPGroupDelegationUtil.getADMPGroupVSOUList(groupID, configuredDomain));
            }
            hash.put("DESCRIPTION", description);
            hash.put("emailID", "-");
            hash.put("NAME", name);
            hash.put("DOMAIN_NAME", domainName);
            hash.put("ADMP_OU_DETAILS", ouTable);
            hash.put("ADMP_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedLayoutsForADMPGroup(groupID, configuredDomains, rb));
            hash.put("ADMP_ORCH_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedTemplatesForADMPGroup(groupID, rb));
            hash.put("ADMP_CONFIGURED_DOMAINS", configuredDomains);
            hash.put("DOMAIN_ROLE_ID", ADMPGroupDelegationUtil.getADMPGroupVSRolesList(groupID));
            hash.put("INCLUDE_GROUP", ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationMap(groupID, "INCLUDE"));
            hash.put("EXCLUDE_GROUP", ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationMap(groupID, "EXCLUDE"));
            Properties admpGroupConfigProps = ADMPGroupDelegationUtil.getAdmpGroupConfigProps(groupID);
            hash.put("ADMIN_CREDENTIAL", (Hashtable)admpGroupConfigProps.get("CREDENTIALS"));
            hash.put("APPEND_GROUPS", (String)admpGroupConfigProps.get("APPEND_GROUPS"));
            hash.put("fileServerListHash", HelpdeskUtil.getFileServersList(groupID, "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap", "GROUP_ID",
                    "Group", true));
            hash.put("WAAD_ACCOUNT_DETAILS", HelpdeskUtil.getWAADAccountDetails(groupID, "Group", false));
            hash.put("ADVANCED_SETTINGS", ADMPGroupDelegationUtil.getAdvancedSettings(groupID));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return hash;
    }

    public static Hashtable getADMPOUBasedGroupDetails(Long groupID, AdventNetResourceBundle rb) {
        Connection connection = null;
        DataSet dataSet = null;
        Hashtable hash = new Hashtable();
        try {
            String name = "";
            String description = "";
            String domainName = "";
            Table baseTable = Table.getTable("ADMPGroupBasedHDT");
            Table joinTable = Table.getTable("ADSMGroupGeneralDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
            query.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupID, 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DESCRIPTION"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                name = (String)dataSet.getValue("GROUP_NAME");
                domainName = (String)dataSet.getValue("DOMAIN_NAME");
                description = (String)dataSet.getValue("DESCRIPTION");
            }
            Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_FLAT_NAME");
            domainName = properties.getProperty("DOMAIN_NAME");

            ArrayList<String> configuredDomains = ADMPGroupDelegationUtil.getADMPGroupVSDomainList(groupID);
            if (configuredDomains.contains("All Domains")) {
                configuredDomains = DomainUtil.getConfiguredDomainNamesList();
            }
            Hashtable ouTable = new Hashtable();
            Hashtable excludeChildOuDetails = new Hashtable();
            Hashtable excludeChildOUList = new Hashtable();
            for (String configuredDomain : configuredDomains) {
                ouTable.put(configuredDomain, ADMPGroupDelegationUtil.getOUBasedADMPGroupVSOUList(groupID, configuredDomain));
                excludeChildOuDetails.put(configuredDomain, ADMPGroupDelegationUtil.getADMPGroupVSExcludeOU(groupID, configuredDomain));
                excludeChildOUList.put(configuredDomain, ADMPGroupDelegationUtil.getADMPGroupVSExcludeOUList(groupID, configuredDomain));
            }
            hash.put("DESCRIPTION", description);
            hash.put("emailID", "-");
            hash.put("NAME", name);
            hash.put("DOMAIN_NAME", domainName);
            hash.put("ADMP_OU_DETAILS", ouTable);
            hash.put("EXCLUDE_CHILD_OU_DETAILS", excludeChildOuDetails);
            hash.put("EXCLUDE_CHILD_OU_LIST", excludeChildOUList);
            hash.put("ADMP_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedLayoutsForADMPGroup(groupID, configuredDomains, rb));
            hash.put("ADMP_CONFIGURED_DOMAINS", configuredDomains);
            hash.put("DOMAIN_ROLE_ID", ADMPGroupDelegationUtil.getADMPGroupVSRolesList(groupID));
            hash.put("INCLUDE_GROUP", ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationMap(groupID, "INCLUDE"));
            hash.put("EXCLUDE_GROUP", ADMPGroupDelegationUtil.getADMPGroupHDTGroupDelegationMap(groupID, "EXCLUDE"));
            hash.put("ADMP_ORCH_TEMPLATE_DETAILS", FcTemplateAuthorization.getAllAuthorizedTemplatesForADMPGroup(groupID, rb));
            Properties admpGroupConfigProps = ADMPGroupDelegationUtil.getAdmpGroupConfigProps(groupID);
            hash.put("ADMIN_CREDENTIAL", (Hashtable)admpGroupConfigProps.get("CREDENTIALS"));
            hash.put("APPEND_GROUPS", (String)admpGroupConfigProps.get("APPEND_GROUPS"));
            hash.put("fileServerListHash", HelpdeskUtil.getFileServersList(groupID, "ADMPGroupAllfileserverMap", "ADMPGroupFileServerMap", "GROUP_ID",
                    "Group", true));
            hash.put("WAAD_ACCOUNT_DETAILS", HelpdeskUtil.getWAADAccountDetails(groupID, "Group", false));
            hash.put("ADVANCED_SETTINGS", ADMPGroupDelegationUtil.getAdvancedSettings(groupID));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return hash;
    }

    public static ArrayList<Hashtable> getAvailableTechnicianGroups(String tableName, JSONObject json, Criteria criteria) {
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        try {
            String domainFilters = "";
            if (json.get("domainFilters") != null) {
                domainFilters = (String)json.get("domainFilters");
            }
            String sortColumnName = (String)json.get("sortColumn");
            Criteria outputFilterCritera = null;
            if (domainFilters.length() > 0) {
                if (criteria == null) {
                    outputFilterCritera = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainFilters, 0);
                } else {
                    outputFilterCritera = criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainFilters, 0));
                }
            }

            ArrayList mappedGroupList = null;
            if (json.has("mappedGroupList")) {
                mappedGroupList = (ArrayList)json.get("mappedGroupList");
            }
            if (outputFilterCritera == null) {
                outputFilterCritera = criteria;
            }
            String searchText = (String)json.get("searchText");
            searchText = "*" + searchText + "*";
            Long groupDelegationCvId = ColumnConfiguration.getDefaultCvId("HDT_GROUP");
            ArrayList groupDelegationColumnList = ColumnConfiguration.getViewColumnList(groupDelegationCvId.longValue());
            SelectQuery query = groupBasedDelegationQueryConstructer(tableName, groupDelegationColumnList, searchText, outputFilterCritera,
                    mappedGroupList);
            SortColumn sortcolumn = getSortedColumnForGroupDelegation(sortColumnName, Boolean.valueOf(json.getBoolean("ascending")));
            if (sortcolumn != null) {
                query.addSortColumn(sortcolumn);
            }
            list = getGroupBasedDelegationList(query, groupDelegationColumnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static Hashtable getAvailableTechnicianGroupForExport(ArrayList viewColumnList, String selectedIdList, String searchText, String ascending,
            String sortColumnName, ArrayList<String> groupIds, JSONObject filterObj) throws Exception {
        Hashtable list = new Hashtable();
        try {
            Criteria criteria = null;
            Criteria outputFilterCritera = null;
            if (selectedIdList != null && !selectedIdList.equals("")) {
                String[] selectedIdListArray = selectedIdList.split(",");
                Criteria crit = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), selectedIdListArray, 8);
                if (criteria != null) {
                    criteria = criteria.and(crit);
                } else {
                    criteria = crit;
                }
            }

            String domainFilter = filterObj.optString("domainFilter");
            if (domainFilter != null && domainFilter.length() > 0) {
                if (criteria == null) {
                    outputFilterCritera = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainFilter, 0);
                } else {
                    outputFilterCritera = criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainFilter, 0));
                }
            }
            String statusFilter = (String)Optional.ofNullable(filterObj.optString("statusFilter")).orElse("");
            if (!statusFilter.isEmpty()) {
                if (criteria == null) {
                    outputFilterCritera = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "STATUS"), statusFilter, 0);
                } else {
                    outputFilterCritera = criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "STATUS"), statusFilter, 0));
                }
            }
            if (outputFilterCritera == null) {
                outputFilterCritera = criteria;
            }
            searchText = "*" + searchText + "*";
            Long groupDelegationCvId = ColumnConfiguration.getDefaultCvId("HDT_GROUP");
            ArrayList groupDelegationColumnList = ColumnConfiguration.getViewColumnList(groupDelegationCvId.longValue());
            SelectQuery query = groupBasedDelegationQueryConstructer("ADSMGroupGeneralDetails", groupDelegationColumnList, searchText, outputFilterCritera,
                    null);
            SortColumn sortcolumn = getSortedColumnForGroupDelegation(sortColumnName, Boolean.parseBoolean(ascending));
            if (sortcolumn != null) {
                query.addSortColumn(sortcolumn);
            }
            list = getGroupBasedDelegationForExport(query, groupDelegationColumnList, groupIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static SelectQuery groupBasedDelegationQueryConstructer(String generalDetailsTableName, ArrayList columnList, String searchText,
            Criteria outputFilterCritera, ArrayList mappedGroupList) {

        Table baseTable = Table.getTable("ADMPGroupBasedHDT");
        Table joinTable = Table.getTable(generalDetailsTableName);
        Criteria criteria = null;
        SelectQuery query = new SelectQueryImpl(baseTable);
        Join join = new Join(baseTable, joinTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2);
        query.addJoin(join);

        for (int index = 0; index < columnList.size(); index++) {
            HashMap mapDetails = (HashMap)columnList.get(index);
            String columnName = (String)mapDetails.get("COLUMN_NAME");
            if (!columnName.equals("ADMP_ROLE_NAME")) {
                query.addSelectColumn(Column.getColumn((String)mapDetails.get("TABLE_NAME"), columnName));
                if (!columnName.equals("GROUP_ID")) {
                    if (criteria == null) {
                        criteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), columnName), searchText, 2);
                    } else {
                        criteria = criteria
                                .or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), columnName), searchText, 2));
                    }
                }
            }
        }

        if (criteria == null) {
            criteria = outputFilterCritera;
        } else {
            if (outputFilterCritera != null) {
                criteria = criteria.and(outputFilterCritera);
            }
        }
        if (mappedGroupList != null && mappedGroupList.size() != 0) {
            Long[] mappedGroupArray = new Long[mappedGroupList.size()];
            mappedGroupArray = (Long[])mappedGroupList.toArray(mappedGroupArray);
            Criteria mappedGroupCrit = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), (Object)mappedGroupArray, 8);
            criteria = criteria.or(mappedGroupCrit);
        }

        query.setCriteria(criteria);
        return query;
    }

    private static ArrayList<Hashtable> getGroupBasedDelegationList(SelectQuery query, ArrayList columnList) {
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Hashtable hashtable = new Hashtable();
                for (int index = 0; index < columnList.size(); index++) {
                    HashMap mapDetails = (HashMap)columnList.get(index);
                    String displayName = (String)mapDetails.get("DISPLAY_NAME");
                    String columnName = (String)mapDetails.get("COLUMN_NAME");
                    if (columnName.equals("ADMP_ROLE_NAME")) {
                        hashtable.put("ADMP_ROLE_NAME", getHDTRolesForGroups((Long)dataSet.getValue("GROUP_ID")));
                    } else {
                        Object columnValue = dataSet.getValue((String)mapDetails.get("COLUMN_NAME"));
                        hashtable.put(displayName, columnValue);
                    }
                }
                list.add(hashtable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return list;
    }

    private static Hashtable getGroupBasedDelegationForExport(SelectQuery query, ArrayList columnList, ArrayList groupIds) {
        Hashtable list = new Hashtable();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Hashtable hashtable = new Hashtable();
                for (int index = 0; index < columnList.size(); index++) {
                    HashMap mapDetails = (HashMap)columnList.get(index);
                    String displayName = (String)mapDetails.get("DISPLAY_NAME");
                    String columnName = (String)mapDetails.get("COLUMN_NAME");
                    if (columnName.equals("ADMP_ROLE_NAME")) {
                        hashtable.put("ADMP_ROLE_NAME", getHDTRolesForGroups((Long)dataSet.getValue("GROUP_ID")));
                    } else {
                        Object columnValue = dataSet.getValue((String)mapDetails.get("COLUMN_NAME"));
                        if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
                            hashtable.put("DOMAINNAME", columnValue);
                        } else if (columnName.equalsIgnoreCase("GROUP_NAME")) {
                            hashtable.put("FULL_NAME", columnValue);
                        } else {
                            hashtable.put(columnName, columnValue);
                        }
                    }
                }
                hashtable.put("NAME", "-");
                hashtable.put("GROUP_NAME", "");
                hashtable.put("LOGIN_ID", dataSet.getValue("GROUP_ID"));
                groupIds.add("Group_" + dataSet.getValue("GROUP_ID").toString());
                list.put("Group_" + dataSet.getValue("GROUP_ID").toString(), hashtable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return list;
    }

    private static ArrayList getHDTRolesForGroups(Long groupID) {
        Connection connection = null;
        DataSet dataSet = null;
        String roleVsDomain = "";
        ArrayList rolesAndDomainNameList = new ArrayList();
        try {
            Table baseTable = Table.getTable("ADMPGroupsRoleMapping");
            Table joinTable = Table.getTable("ADMPRoles");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2);
            query.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0);
            query.setCriteria(criteria);

            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            ArrayList roleNameList = new ArrayList();
            StringBuilder domainNames = null;
            Hashtable rolesVsDomain = new Hashtable();
            while (dataSet.next()) {
                String roleName = (String)dataSet.getValue("ADMP_ROLE_NAME").toString();
                if (!roleNameList.contains(roleName)) {
                    roleNameList.add(roleName);
                    if (domainNames != null) {
                        rolesVsDomain.put("DOMAIN_NAME", domainNames.toString());
                        rolesAndDomainNameList.add(rolesVsDomain);
                        rolesVsDomain = new Hashtable();
                    }
                    rolesVsDomain.put("ADMP_ROLE_NAME", roleName);
                    domainNames = null;
                }
                String domainName = dataSet.getValue("ADMP_DOMAIN_NAME").toString();
                if (domainName.equals("All Domains")) {
                    domainName = "";
                    ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(Long.valueOf(1L));
                    for (int i = 0; i < configuredDomains.size(); i++) {
                        String domain = (String)configuredDomains.get(i);
                        if(!domainName.equals("")) {
                        	domainName = domainName + ", " + domain;
                        }else{
                        	domainName = domain;
                        }
                    }
                }
                if (domainNames != null) {
                    domainNames.append(", ");
                    domainNames.append(domainName);
                } else {
                    domainNames = new StringBuilder(domainName);
                }
            }
            if (domainNames != null) {
                rolesVsDomain.put("DOMAIN_NAME", domainNames.toString());
                rolesAndDomainNameList.add(rolesVsDomain);
                rolesVsDomain = new Hashtable();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return rolesAndDomainNameList;
    }

    private static SortColumn getSortedColumnForGroupDelegation(String sortColumnName, boolean isAscending) {
        SortColumn sortcolumn = null;
        if (sortColumnName.equals("FULL_NAME")) {
            sortcolumn = new SortColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), isAscending);
        } else if (sortColumnName.equals("DOMAINNAME")) {
            sortcolumn = new SortColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), isAscending);
        } else if (sortColumnName.equals("DESCRIPTION")) {
            sortcolumn = new SortColumn(Column.getColumn("ADMPGroupBasedHDT", sortColumnName), isAscending);
        }
        return sortcolumn;
    }

    public void updateAllMembersOfDelegatedGroup(Long groupID, AdventNetResourceBundle rb, Boolean isNewGroup) {
        try {
            Action action = new Action(groupID, rb, isNewGroup);
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected class Action extends Thread {
        Long loginID;
        Long groupID;
        AdventNetResourceBundle rb;
        boolean isNewGroup = false;

        public Action(Long groupID, AdventNetResourceBundle rb, Boolean isNewGroup) {
            this.rb = rb;
            this.groupID = groupID;
            this.isNewGroup = isNewGroup;
            super.setName("TechnicianGrpHandlerThread");
        }

        public ArrayList getMembersListForUpdate(Long groupId) {

            ArrayList mappedMembersList = new ArrayList();
            try {
                Table baseTable = Table.getTable("ADMPGroupBasedHDT");
                Table joinTable = Table.getTable("ADSMDomainConfiguration");

                SelectQuery query = new SelectQueryImpl(baseTable);
                query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
                query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
                Join join = new Join(baseTable, joinTable, new String[] { "DOMAIN_NAME" }, new String[] { "DOMAIN_FLAT_NAME" }, 2);
                query.addJoin(join);

                Criteria crit = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), (Object)groupId, 0);
                query.setCriteria(crit);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                String objectGuid = (String)dataObject.getRow("ADMPGroupBasedHDT").get("OBJECT_GUID");
                String domainName = (String)dataObject.getRow("ADSMDomainConfiguration").get("DOMAIN_NAME");
                mappedMembersList = (ArrayList)ADMPGroupDelegationUtil.getGroupUserMapping().get(groupId);
                if (mappedMembersList == null) {
                    mappedMembersList = new ArrayList();
                }
                Hashtable technicianMap = TechnicianGroupHandler.getGuidOrDNVsLoginIdMapping(Boolean.FALSE, Boolean.FALSE);
                Hashtable<String, ArrayList> membersMap = new Hashtable();
                membersMap.put("hdtList", new ArrayList());
                membersMap.put("membersList", new ArrayList());
                Long uniqueId = ObjectUVHCache.getUniqueId("ADSMGroupGeneralDetails", (String)objectGuid);
                getMemberList(uniqueId, technicianMap, membersMap);
                if (membersMap.get("membersList").size() > 0) {
                    ArrayList<Long> hdtList = (ArrayList<Long>)membersMap.get("hdtList");
                    for (Long loginID : hdtList) {
                        if (!mappedMembersList.contains(loginID)) {
                            mappedMembersList.add(loginID);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mappedMembersList;
        }

        public void getMemberList(Long uniqueId, Hashtable technicianMap, Hashtable membersMap) {

            ArrayList hdtList = (ArrayList)membersMap.get("hdtList");
            ArrayList membersList = (ArrayList)membersMap.get("membersList");
            try {
                if (uniqueId != null) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMLinkedAttrMemberDetails"));
                    query.addSelectColumn(Column.getColumn(null, "*"));
                    Criteria criteria = new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), uniqueId,
                            0);
                    query.setCriteria(criteria);
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    Iterator it = dataObject.getRows("ADSMLinkedAttrMemberDetails");
                    while (it.hasNext()) {
                        Row row = (Row)it.next();
                        Long backlinkObjectId = (Long)row.get("BACKLINK_OBJECT_ID");
                        if ((backlinkObjectId != null) && technicianMap.get(backlinkObjectId.toString()) != null
                                && !hdtList.contains((Long)technicianMap.get(backlinkObjectId.toString()))) {
                            hdtList.add((Long)technicianMap.get(backlinkObjectId.toString()));
                        } else if ((backlinkObjectId != null) && !membersList.contains(backlinkObjectId)) {
                            membersList.add(backlinkObjectId);
                            getMemberList(backlinkObjectId, technicianMap, membersMap);
                        }
                        // stop once every technician has been found
                        if (!(technicianMap.size() > hdtList.size())) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                ArrayList<Long> loginIDList = this.getMembersListForUpdate(this.groupID);
                for (Long loginID : loginIDList) {
                    TechnicianDataHandler.getDataHandler().updateGroupAndResultData(loginID, rb, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Hashtable getGuidOrDNVsLoginIdMapping(boolean isWFT, boolean getDNvsLoginId) throws Exception {
        Hashtable guidVsLoginIdMapping = new Hashtable();
        SelectQuery query = new SelectQueryImpl(Table.getTable("AAALOGIN"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Join join = new Join("AAALOGIN", "ADSMUserGeneralDetails", new String[] { "NAME" }, new String[] { "SAM_ACCOUNT_NAME" }, 1);
        query.setCriteria(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));
        query.addJoin(join);
        DataObject dataobject = CommonUtil.getPersistence().get(query);
        Iterator it = dataobject.getRows("AAALOGIN");
        while (it.hasNext()) {
            Row r = (Row)it.next();
            Long loginID = (Long)r.get("LOGIN_ID");
            if ((!isWFT && HelpdeskUtil.isHDT(loginID)) || (isWFT && WorkFlowUserHandler.isWft(loginID))) {
				String domainName = (String)HDTDomainHandler.getUserDomainDetails(loginID).get("DOMAIN_NAME");
			    if (domainName != null) {
                    String samAccountName = (String)r.get("NAME");
                    Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), samAccountName,
                            0);
                    crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                    Row row = dataobject.getRow("ADSMUserGeneralDetails", crit);
                    String objectguid = "";
                    String distinguishedName = "";
                    if (row != null) {
                        objectguid = (String)row.get("OBJECT_GUID");
                        distinguishedName = (String)row.get("DISTINGUISHED_NAME");
                    } else {
                        String loginName = (String)r.get("NAME");
                        String bindString = "(&(objectClass=user)(objectCategory=person)(samAccountName=" + escapeLdapFilterValue(loginName) + "))";
                        ArrayList<String> attributeList = new ArrayList<String>();
						attributeList.add("objectGUID");
						attributeList.add("distinguishedName");
                        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, DelegationUtil.ADMIN_LOGIN_ID);
                        ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList,
                                bindString);
                        Properties userprop = (Properties)list.get(0);
                        objectguid = (String)((ArrayList)userprop.get("objectGUID")).get(0);
                        distinguishedName = (String)((ArrayList)userprop.get("distinguishedName")).get(0);

                    }
                    String uniqueId = ObjectUVHCache.getUniqueIdStr("ADSMUserGeneralDetails", (String)objectguid);
                    if (getDNvsLoginId) {
                        uniqueId = distinguishedName;
                    }
                    if (uniqueId != null) {
			   	        guidVsLoginIdMapping.put(uniqueId, loginID);
                    }
                }
            }
        }
        return guidVsLoginIdMapping;
    }

    // escapes LDAP filter special characters (RFC 4515)
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public static ArrayList getAvailableTechnicianGroupDetails(String tableName, JSONObject json, Criteria criteria, AdventNetResourceBundle rb) {
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        try {
            String domainFilters = "";
            if (json.get("domainFilters") != null) {
                domainFilters = (String)json.get("domainFilters");
            }
            String sortColumnName = (String)json.get("sortColumn");
            Criteria outputFilterCritera = null;
            if (domainFilters.length() > 0) {
                if (criteria == null) {
                    outputFilterCritera = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainFilters, 0);
                } else {
                    outputFilterCritera = criteria.and(new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainFilters, 0));
                }
            }

            ArrayList mappedGroupList = null;
            if (json.has("mappedGroupList")) {
                mappedGroupList = (ArrayList)json.get("mappedGroupList");
            }
            if (json.has("statusFilters")) {
                String statusFilters = json.getString("statusFilters");
                if (statusFilters.length() > 0) {
                    Criteria criteria1 = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "STATUS"), statusFilters, 0);
                    if (criteria == null) {
                        outputFilterCritera = criteria1;
                    } else {
                        outputFilterCritera = criteria.and(criteria1);
                    }
                }
            }
            if (outputFilterCritera == null) {
                outputFilterCritera = criteria;
            }
            String searchText = (String)json.get("searchText");
            searchText = "*" + searchText + "*";
            Long groupDelegationCvId = ColumnConfiguration.getDefaultCvId("HDT_GROUP");
            ArrayList groupDelegationColumnList = ColumnConfiguration.getViewColumnList(groupDelegationCvId.longValue());
            SelectQuery query = groupBasedDelegationQueryConstructer(tableName, groupDelegationColumnList, searchText, outputFilterCritera,
                    mappedGroupList);
            SortColumn sortcolumn = getSortedColumnForGroupDelegation(sortColumnName, Boolean.valueOf(json.getBoolean("ascending")));
            if (sortcolumn != null) {
                query.addSortColumn(sortcolumn);
            }
            String searchString = json.getString("searchText");
            list = getGroupBasedDelegationList(query, groupDelegationColumnList, rb, searchString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private static ArrayList<Hashtable> getGroupBasedDelegationList(SelectQuery query, ArrayList columnList, AdventNetResourceBundle rb, String searchString) {
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Hashtable hashtable = new Hashtable();
                hashtable.put("uniqueId", "Group_" + dataSet.getValue("GROUP_ID").toString());
                hashtable.put("chkBoxId", "Group_" + dataSet.getValue("GROUP_ID").toString());
                for (int index = 0; index < columnList.size(); index++) {
                    HashMap mapDetails = (HashMap)columnList.get(index);
                    String displayName = (String)mapDetails.get("DISPLAY_NAME");
                    String columnName = (String)mapDetails.get("COLUMN_NAME");
                    if (columnName.equals("ADMP_ROLE_NAME")) {
                        hashtable.put(columnName, getHDTRolesForGroups((Long)dataSet.getValue("GROUP_ID"), rb));
                    } else {
                        Object columnValue = dataSet.getValue((String)mapDetails.get("COLUMN_NAME"));
                        if (columnName.equalsIgnoreCase("GROUP_NAME")) {
                            hashtable.put("FULL_NAME", columnValue.toString());
                            hashtable.put(displayName, "");
                            if (searchString != null && !searchString.isEmpty()) {
                                String displayText = CommonUtil.htmlEscape(rb.getString(columnValue.toString())).replaceAll("(?i)" + Pattern.quote(searchString),
                                        "<span  class=\"admp-fc-green1\">$0</span>");
                                hashtable.put("SEARCH_DISPLAY_COLUMN", displayText);
                            } else {
                                hashtable.put("SEARCH_DISPLAY_COLUMN", CommonUtil.htmlEscape(rb.getString(columnValue.toString())));
                            }
                        } else {
                            hashtable.put(columnName, columnValue.toString());
                            hashtable.put(displayName, columnValue.toString());
                        }

                        if (columnName.equalsIgnoreCase("STATUS")) {
                            String status = columnValue.toString();
                            if (status.equalsIgnoreCase("DEACTIVATED")) {
                                hashtable.put("IS_ENABLED", false);
                                hashtable.put("IMG_CLASS", "icn-group-disable");
                                hashtable.put("IMG_HOVER_TXT", rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled"));
                            } else if (status.equalsIgnoreCase("FORCEDOUT")) {
                                hashtable.put("IS_ENABLED", false);
                                hashtable.put("IMG_CLASS", "icn-group-error");
                                hashtable.put("IMG_HOVER_TXT", rb.getString("admp.delegation.view_hdt.forced_out_user"));
                            } else {
                                hashtable.put("IS_ENABLED", true);
                                hashtable.put("IMG_CLASS", "icn-grey-user-group");
                                hashtable.put("IMG_HOVER_TXT", rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled"));
                            }
                        }
                    }
                }
                list.add(hashtable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return list;
    }

    private static Hashtable getHDTRolesForGroups(Long groupID, AdventNetResourceBundle rb) {
        Connection connection = null;
        DataSet dataSet = null;
        String roleVsDomain = "";
        Hashtable roleDetails = new Hashtable();
        roleDetails.put("isMoreExists", true);
        ArrayList rolesAndDomainNameList = new ArrayList();
        try {
            Table baseTable = Table.getTable("ADMPGroupsRoleMapping");
            Table joinTable = Table.getTable("ADMPRoles");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 2);
            query.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "GROUP_ID"), groupID, 0);
            query.setCriteria(criteria);

            query.addSelectColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"));
            query.addSelectColumn(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), true));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            ArrayList roleNameList = new ArrayList();
            StringBuilder domainNames = null;
            String roleStr = "";
            Hashtable rolesVsDomain = new Hashtable();
            while (dataSet.next()) {
                String roleName = (String)rb.getString(dataSet.getValue("ADMP_ROLE_NAME").toString());
                if (!roleNameList.contains(roleName)) {
                    roleNameList.add(roleName);
                    if (domainNames != null) {
                        rolesVsDomain.put("ADMP_DOMAIN_NAME", domainNames.toString());
                        rolesAndDomainNameList.add(rolesVsDomain);
                        rolesVsDomain = new Hashtable();
                    }
                    rolesVsDomain.put("ADMP_ROLE_NAME", roleName);
                    if (roleStr.equalsIgnoreCase("")) {
                        roleStr = roleName;
                    } else {
                        roleStr = roleStr + ", " + roleName;
                    }
                    domainNames = null;
                }
                String domainName = dataSet.getValue("ADMP_DOMAIN_NAME").toString();
                if (domainName.equals("All Domains")) {
                    domainName = "";
                    ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(Long.valueOf(1L));
                    for (int i = 0; i < configuredDomains.size(); i++) {
                        String domain = (String)configuredDomains.get(i);
                        if(!domainName.equals("")) {
                        	domainName = domainName + ", " + domain;
                        }else{
                        	domainName = domain;
                        }
                    }
                }
                if (domainNames != null) {
                    domainNames.append(", ");
                    domainNames.append(domainName);
                } else {
                    domainNames = new StringBuilder(domainName);
                }
            }
            if (domainNames != null) {
                rolesVsDomain.put("ADMP_DOMAIN_NAME", domainNames.toString());
                rolesAndDomainNameList.add(rolesVsDomain);
                rolesVsDomain = new Hashtable();
            }
            roleDetails.put("values", rolesAndDomainNameList);
            if (roleStr.length() > 30) {
                roleStr = roleStr.substring(0, 30) + "...";
            }
            roleDetails.put("valueStr", roleStr);
            if (rolesAndDomainNameList.size() == 0) {
                roleDetails.put("valueStr", rb.getString("admp.workflow.lisrrequest.requester.configure_delegated_roles"));
                roleDetails.put("isMoreExists", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return roleDetails;
    }
}
