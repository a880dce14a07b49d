package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class FileServerMgmtUtil {


    private static void removeUnauthorizedMasks(HttpServletRequest request, ArrayList<Properties> permProps, String permObjectType) {
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        removeUnauthorizedMasks(authObject, permProps, permObjectType);
    }

    public static void removeUnauthorizedMasks(ADMPAuthObject authObject, ArrayList<Properties> permProps, String permObjectType) {
        // The list is cleared and refilled in place so callers holding the same reference see the
        // filtered result; the clone keeps the originals to iterate over.
        ArrayList<Properties> tempPermProps = (ArrayList<Properties>)permProps.clone();
        permProps.clear();
        for (Properties permProp : tempPermProps) {
            String domainName = (String) permProp.get("domainName");
            // An empty or null domainName falls back to the domain-independent action list; any
            // other value checks the actions granted for that domain only.
            ArrayList<Long> authorizedMasks = domainName!=null && !domainName.equals("") ? FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, permObjectType, domainName) : FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, permObjectType);
            ArrayList<Long> permissionVals = (ArrayList<Long>) permProp.get("permissionVals");
            ArrayList<Long> resultMaskVals = FileServerMgmtUtil.updatePermissionVals(permissionVals, (Long) permProp.get("appliesToVal"), permObjectType);
            HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
            HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
            // Iterates over a copy because the loop appends on-select masks to resultMaskVals;
            // masks added this way are not themselves expanded further in this pass.
            for (Long maskVal : (ArrayList<Long>) resultMaskVals.clone()) {
                HashMap accessMask = accesMaskList.get(maskVal) != null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
                // Each mask in resultMaskVals must exist in either the basic or the advanced
                // cache, otherwise accessMask is null and this line throws.
                ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
                for (Long onSelectVal : onSelectList) {
                    if (resultMaskVals.contains(onSelectVal) == false) {
                        resultMaskVals.add(onSelectVal);
                    }
                }
            }
            // With OU based delegation on, a mask is kept or dropped by whether the permission's
            // object lies in a delegated OU or group for the mask's action, not by authorizedMasks
            // alone.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType);
                Set<Boolean> keys = accesMaskHash.keySet();
                Iterator<Boolean> it = keys.iterator();
                while (it.hasNext()) {
                    boolean advancedAction = it.next();
                    HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
                    Iterator<Long> it1 = accessMaskList.keySet().iterator();
                    while (it1.hasNext()) {
                        Long accessMaskVal = it1.next();
                        HashMap accessMask = accessMaskList.get(accessMaskVal);
                        Long actionId = (Long) accessMask.get("ACTION_ID");
                        Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                        String tableArray[] = new String[]{"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                        String requiredColumns[] = new String[]{"DISTINGUISHED_NAME","SID_STRING"};
                        String criteriaColumn = "SID_STRING";
                        ArrayList sidList = new ArrayList();
                        sidList.add(permProp.get("sid"));
                        // The SID lookup is the same for every mask, so it runs once per cache
                        // entry; if the SID is found in neither table, no mask is removed for this
                        // entry.
                        ArrayList propsList = FcLayoutUtil.getValuesFromTable(tableArray, requiredColumns, criteriaColumn, sidList);
                        if(propsList.size()>0)
                        {
                            Properties sidProps = (Properties) propsList.get(0);
                            String dn = (String)sidProps.get("DISTINGUISHED_NAME");
                            HashMap ouAndExcludeMapForAction = null;
                            // Without a domain name the OU map stays null and authorization rests
                            // on the include/exclude group check alone.
                            if(domainName != null){
                                ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                            }
                            Hashtable includeExcludeGroupOUMap = (Hashtable)HelpdeskUtil.getIncludeExcludeGroupOUMap(authObject.getLoginId(), domainName, actionId, true, authObject);
                            if(!HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)&& !HelpdeskUtil.isAuthorizedGroup((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU") , ouAndExcludeMapForAction, authObject.getLoginId(), dn))
                            {
                                // Removes by object, not index, since maskVal is a Long; masks not
                                // present in resultMaskVals are a no-op.
                                resultMaskVals.remove(maskVal);
                            }
                        }
                    }
                }
            } else {
                // Copy for iteration so removal does not disturb the loop; only masks the user's
                // actions cover survive.
                for (Long maskVal : (ArrayList<Long>) resultMaskVals.clone()) {
                    if (authorizedMasks.contains(maskVal) == false) {
                        resultMaskVals.remove(maskVal);
                    }
                }
            }
            permProp.put("permissionVals", resultMaskVals);
            permProps.add(permProp);
        }
    }

    /**
     * Expands the granted action ids so every access mask implied by them, including basic and
     * on-select masks, has its action id present too. Returns the original ids plus the added
     * ones, without duplicates.
     */
    public static String[] updateOnselectActionIds(String[] fsmActionIds) {
        ArrayList<String> actionIdList = new ArrayList(Arrays.asList(fsmActionIds));
        Hashtable<String, ArrayList<Long>> permissionVals = getAccessMaskFromActionIds(fsmActionIds);
        for (String permObjectType : permissionVals.keySet()) {
            HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
            HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
            // appliesTo is passed as null here because only the mask set matters, not where it
            // applies.
            ArrayList<Long> permValsWithBasic = FileServerMgmtUtil.updatePermissionVals(permissionVals.get(permObjectType), null, permObjectType);
            ArrayList<Long> permValsWithBasicOnselect = FileServerMgmtUtil.fillWithOnSelectVals(permValsWithBasic, permObjectType);
            for (Long maskVal : permValsWithBasicOnselect) {
                HashMap accessMask = accesMaskList.get(maskVal) != null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
                Long actionId = (Long) accessMask.get("ACTION_ID");
                String actionIdStr = String.valueOf(actionId);
                if (actionIdList.contains(actionIdStr) == false) {
                    actionIdList.add(actionIdStr);
                }
                // Also grant the parent action of the advanced or basic permission group
                if (isAdvancedAccessMask(actionId) && actionIdList.contains("65001") == false) {
                    actionIdList.add("65001");
                }
                if (isAdvancedAccessMask(actionId) == false && actionIdList.contains("65000") == false) {
                    actionIdList.add("65000");
                }
            }
        }
        return StrUtil.getStringArray(actionIdList);
    }

    /**
     * Merges masks from all action ids per permission type, keeping each mask once; ids outside
     * the folder/share range contribute nothing.
     */
    private static Hashtable<String, ArrayList<Long>> getAccessMaskFromActionIds(String[] actionIds) {
        Hashtable<String, ArrayList<Long>> permissionVals = new Hashtable();
        for (String actionIdStr : actionIds) {
            Hashtable<String, ArrayList<Long>> maskArray = getAccessMaskFromActionId(actionIdStr);
            for (String permObjectType : maskArray.keySet()) {
                ArrayList<Long> permValList = permissionVals.get(permObjectType) != null ? permissionVals.get(permObjectType) : new ArrayList();
                for (Long maskVal : maskArray.get(permObjectType)) {
                    if (permValList.contains(maskVal) == false) {
                        permValList.add(maskVal);
                    }
                }
                permissionVals.put(permObjectType, permValList);
            }
        }
        return permissionVals;
    }

    private static Hashtable<String, ArrayList<Long>> getAccessMaskFromActionId(String actionIdStr) {
        // A non-numeric id throws NumberFormatException, which callers do not catch.
        Long actionId = Long.valueOf(actionIdStr);
        return getAccessMaskFromActionId(actionId);
    }

    /**
     * Collects every mask whose ACTION_ID equals actionId from the basic or advanced cache chosen
     * by the id, plus each such mask's on-select masks, under a single type key.
     */
    private static Hashtable<String, ArrayList<Long>> getAccessMaskFromActionId(Long actionId) {
        Hashtable<String, ArrayList<Long>> permissionVals = new Hashtable();
        String permObjectType = FileServerMgmtUtil.getPermissionTypeFromActionId(actionId);
        if (permObjectType != null) {
            ArrayList<Long> permValList = new ArrayList();
            HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, FileServerMgmtUtil.isAdvancedAccessMask(actionId));
            for (Long maskVal : accesMaskList.keySet()) {
                HashMap accessMask = accesMaskList.get(maskVal);
                Long maskActionId = (Long) accessMask.get("ACTION_ID");
                if (maskActionId.equals(actionId)) {
                    if (permValList.contains(maskVal) == false) {
                        permValList.add(maskVal);
                    }
                    ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
                    for (Long onSelectVal : onSelectList) {
                        if (permValList.contains(onSelectVal) == false) {
                            permValList.add(onSelectVal);
                        }
                    }
                }
            }
            permissionVals.put(permObjectType, permValList);
        }
        return permissionVals;
    }

    // Action ids 65000-65149 are folder permissions, 65150 and above share permissions
    private static String getPermissionTypeFromActionId(Long actionId) {
        if (64999L < actionId && actionId < 65150L) {
            return "folder";
        } else if (actionId >= 65150L) {
            return "share";
        } else {
            return null;
        }
    }

    /**
     * Any id of 65120 or more counts as advanced, so all share action ids (65150 and up) are
     * advanced too.
     */
    private static Boolean isAdvancedAccessMask(Long actionId) {
        return actionId >= 65120L;
    }

    public static ArrayList<Long> getAuthorizedAccessMasks(HttpServletRequest request, String permObjType) {
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        return getAuthorizedAccessMasks(authObject, permObjType);
    }

    /**
     * Collects masks of both basic and advanced caches whose action the user holds, regardless of
     * domain.
     */
    public static ArrayList<Long> getAuthorizedAccessMasks(ADMPAuthObject authObject, String permObjType) {
        ArrayList<Long> authorizedMaskList = new ArrayList();
        Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjType);
        Set<Boolean> keys = accesMaskHash.keySet();
        Iterator<Boolean> it = keys.iterator();
        while (it.hasNext()) {
            boolean advancedAction = it.next();
            HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
            Iterator<Long> it1 = accessMaskList.keySet().iterator();
            while (it1.hasNext()) {
                Long accessMaskVal = it1.next();
                HashMap accessMask = accessMaskList.get(accessMaskVal);
                Long actionId = (Long) accessMask.get("ACTION_ID");
                Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                if (authObject.getActionList().contains(actionId)) {
                    authorizedMaskList.add(maskVal);
                }
            }
        }
        return authorizedMaskList;
    }

    public static ArrayList<Long> getAuthorizedAccessMasks(HttpServletRequest request, String permObjType, String domainName) {
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        return getAuthorizedAccessMasks(authObject, permObjType, domainName);
    }

    private static ArrayList<Long> getAuthorizedAccessMasks(ADMPAuthObject authObject, String permObjType, String domainName) {
        ArrayList<Long> authorizedMaskList = new ArrayList();
        Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjType);
        Set<Boolean> keys = accesMaskHash.keySet();
        Iterator<Boolean> it = keys.iterator();
        while (it.hasNext()) {
            boolean advancedAction = it.next();
            HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
            Iterator<Long> it1 = accessMaskList.keySet().iterator();
            while (it1.hasNext()) {
                Long accessMaskVal = it1.next();
                HashMap accessMask = accessMaskList.get(accessMaskVal);
                Long actionId = (Long) accessMask.get("ACTION_ID");
                Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                if (authObject.getActionList(domainName).contains(actionId)) {
                    authorizedMaskList.add(maskVal);
                }
            }
        }
        return authorizedMaskList;
    }

    /**
     * Result is keyed by domain DN, then 0 for basic masks and 1 for advanced masks, each holding
     * the masks the user may use in that domain.
     */
    public static Hashtable<String, Hashtable<Integer, ArrayList<Long>>> getDomainVsAccessMaskList(HttpServletRequest request, String permObjType, Boolean showAllPermOption) {
        Hashtable<String, Hashtable<Integer, ArrayList<Long>>> authorizedMaskHash = new Hashtable();
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        ArrayList<Properties> domainList = authObject.getDomainList();
        for (Properties domainProp : domainList) {
            Hashtable<Integer, ArrayList<Long>> typeMaskHash = new Hashtable();
            String domainName = (String) domainProp.get("DOMAIN_NAME");
            String domainDN = (String) domainProp.get("DEFAULT_NAMING_CONTEXT");
            Hashtable accesMaskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjType);
            Set<Boolean> keys = accesMaskHash.keySet();
            Iterator<Boolean> it = keys.iterator();
            while (it.hasNext()) {
                boolean advancedAction = it.next();
                ArrayList<Long> authorizedMaskList = new ArrayList();
                HashMap<Long, HashMap> accessMaskList = (HashMap<Long, HashMap>) accesMaskHash.get(advancedAction);
                Iterator<Long> it1 = accessMaskList.keySet().iterator();
                while (it1.hasNext()) {
                    Long accessMaskVal = it1.next();
                    HashMap accessMask = accessMaskList.get(accessMaskVal);
                    Long actionId = (Long) accessMask.get("ACTION_ID");
                    Long maskVal = (Long) accessMask.get("ACCESS_MASK");
                    if (authObject.getActionList(domainName).contains(actionId)) {
                        authorizedMaskList.add(maskVal);
                    }
                }
                typeMaskHash.put(advancedAction ? 1 : 0, authorizedMaskList);
            }
            // -1 stands for the "all permissions" option. It is added to the basic list for
            // holders of 65106 (folder) or 65153 (share), and to the advanced list only for folder
            // with 65133. The basic list is assumed to exist whenever the first condition holds.
            if (showAllPermOption) {
                if (permObjType.equalsIgnoreCase("folder") && authObject.getActionList(domainName).contains(65106L) || permObjType.equalsIgnoreCase("share") && authObject.getActionList(domainName).contains(65153L)) {
                    typeMaskHash.get(0).add(-1L);
                }
                if (permObjType.equalsIgnoreCase("folder") && authObject.getActionList(domainName).contains(65133L) && typeMaskHash.get(1) != null) {
                    typeMaskHash.get(1).add(-1L);
                }
            }
            authorizedMaskHash.put(domainDN, typeMaskHash);
        }
        return authorizedMaskHash;
    }

    public static HashMap getAllPermissionsProps() {
        HashMap map = new HashMap();
        map.put("ACCESS_MASK", -1L);
        map.put("ACCESS_MASK_STRING", "admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission");
        return map;
    }

    /**
     * Finds groups whose ACE on the workflow's folder matches the stored request in applies-to,
     * ACE type and exact mask set, and marks the group named by ACTION_VALUE_ID as selected. Any
     * failure, or missing data tables, yields an empty table.
     */
    public static Hashtable<String, Properties> getGroupsWithSamePermission(Long uniqueId, ADMPAuthObject authObject, Long loginId, AdventNetResourceBundle rb) {
        try {
            ArrayList<Long> uniqueIdList = new ArrayList();
            uniqueIdList.add(uniqueId);
            Criteria criCVC = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArray(uniqueIdList), 8);
            DataObject dObj = WorkFlowUtil.getCVCWorkFlowObjectsDO(criCVC);
            if (dObj != null) {
                Row actionRow = dObj.getRow("WFCVCDataSummary");
                ArrayList<String> sidList = new ArrayList();
                if (actionRow != null && dObj.containsTable("CVCFolderSelectionData") && dObj.containsTable("CVCPermissionData") && dObj.containsTable("CVCAccessMaskData")) {
                    String cvcDataJSONStr = (String) actionRow.get("CVC_DATA_SUMMARY");
                    JSONObject cvcDataJSON = new JSONObject(cvcDataJSONStr);
                    Long cvcFolderId = cvcDataJSON.has("CVC_FOLDER_INPUT_ID") ? cvcDataJSON.getLong("CVC_FOLDER_INPUT_ID") : null;
                    Long cvcPermissionId = cvcDataJSON.has("CVC_PERMISSION_INPUT_ID") ? cvcDataJSON.getLong("CVC_PERMISSION_INPUT_ID") : null;
                    // If the JSON lacks an input id the criteria compare against null and the row
                    // lookup may return null, which then throws and ends in the empty result.
                    Row folderRow = dObj.getRow("CVCFolderSelectionData", new Criteria(Column.getColumn("CVCFolderSelectionData", "INPUT_ID"), cvcFolderId, 0));
                    Row permRow = dObj.getRow("CVCPermissionData", new Criteria(Column.getColumn("CVCPermissionData", "INPUT_ID"), cvcPermissionId, 0));
                    String folderPath = (String) folderRow.get("FOLDER_PATH");
                    String permObjectType = (String) folderRow.get("FOLDER_TYPE");
                    Long appliesToVal = (Long) permRow.get("INHERIT_TYPE_FLAG");
                    Long aceTypeVal = (Long) permRow.get("ACE_TYPE");
                    String actionValueId = (String) actionRow.get("ACTION_VALUE_ID");
                    ArrayList<Long> permissionVals = new ArrayList();
                    Iterator maskIt = dObj.getRows("CVCAccessMaskData", new Criteria(Column.getColumn("CVCAccessMaskData", "PERM_DATA_ID"), cvcPermissionId, 0));
                    while (maskIt.hasNext()) {
                        Row maskRow = (Row) maskIt.next();
                        Long mask = (Long) maskRow.get("ACCESS_MASK");
                        permissionVals.add(mask);
                    }
                    ArrayList<Properties> permProps = getFolderPermissions(authObject, folderPath, loginId, rb, false, permObjectType, false, false);
                    for (Properties permProp : permProps) {
                        String pObjectType = (String) permProp.get("objectType");
                        Long pAppilesToVal = (Long) permProp.get("appliesToVal");
                        Long pAceTypeVal = (Long) permProp.get("aceTypeVal");
                        ArrayList<Long> pPermissionVals = (ArrayList<Long>) permProp.get("permissionVals");
                        // Masks are compared as sets of equal size; duplicates in either list can
                        // make two different sets compare equal.
                        Boolean samePermission = pPermissionVals.size() == permissionVals.size();
                        if (samePermission) {
                            for (Long permVal : pPermissionVals) {
                                if (permissionVals.contains(permVal) == false) {
                                    samePermission = false;
                                    break;
                                }
                            }
                        }
                        // Only group ACEs qualify; user ACEs with identical permissions are
                        // ignored.
                        if (pObjectType != null && pObjectType.equalsIgnoreCase("group") && pAppilesToVal.equals(appliesToVal) && pAceTypeVal.equals(aceTypeVal) && samePermission) {
                            String sid = (String) permProp.get("sid");
                            sidList.add(sid);
                        }
                    }
                    Hashtable<String, Properties> sidProps = UserMgmtUtil.getObjectPropsFromSIDList(authObject, sidList, authObject.getDomainOUsMap());
                    for (String sid : sidProps.keySet()) {
                        // Case-insensitive match because SID strings may differ in case between
                        // sources.
                        if (sid.equalsIgnoreCase(actionValueId)) {
                            Properties sidProp = sidProps.get(sid);
                            sidProp.put("IS_SELECTED", true);
                        }
                    }
                    return sidProps;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Hashtable();
    }

    /**
     * Returns a resource key: basic list first, then advanced, then the all-permissions key for
     * -1; an unknown mask yields the empty string.
     */
    public static String getPermissionString(Long permVal, String permObjectType) {
        ArrayList accessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType);
        ArrayList advancedAccessMaskMapList = FileServerMgmtHandler.getAccessMaskList(permObjectType, true);
        String permStr = FileServerMgmtUtil.getPermissionFromVal(accessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
        if (permStr.equals("")) {
            permStr = FileServerMgmtUtil.getPermissionFromVal(advancedAccessMaskMapList, permVal, "ACCESS_MASK", "ACCESS_MASK_STRING");
        }
        if (permStr.equals("") && permVal.longValue() == -1L) {
            permStr = "admp.mgmt.fileserver.perm_mgmt.remove_perm.all_permission";
        }
        return permStr;
    }
}
