package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility methods for file server management: merging selected and folder permissions,
 * resolving access masks and building selected folder lists.
 */
public class FileServerMgmtUtil {

    /**
     * This Constant holds the flag for Existing type of permission
     */
    public static Integer EXISTING_PERMISSION = Integer.valueOf(0);
    /**
     * This Constant holds the flag for New Permission type of permission
     */
    public static Integer NEW_PERMISSION = Integer.valueOf(1);
    /**
     * This Constant holds the flag for Modified type of permission
     */
    public static Integer MODIFIED_PERMISSION = Integer.valueOf(2);
    /**
     * This Constant holds the flag for Removed type of permission
     */
    public static Integer REMOVED_PERMISSION = Integer.valueOf(3);


    /**
     * This Method will return combined list of ACE Permissions as per the selected Permission
     * It compares the given folder permissions and the permissions selected.
     * If the selected permission is not there in the folder then it is of type 'New'.
     * If it is there in the folder then it is of type 'Modified' or 'Existing', depending on whether the resulting masks differ.
     *
     * @param folderPermissions
     * @param selectedPermissions
     * @param isInherited
     * @param removeExisting
     * @param permObjectType
     * @param rb
     * @return
     */
    public static ArrayList<Properties> getCombinedPermissionList(Hashtable<String, Hashtable<Long, Hashtable<Long, Hashtable<String, Properties>>>> folderPermissions, Hashtable<String, Hashtable<Long, Hashtable<Long, Properties>>> selectedPermissions, Boolean isInherited, Boolean removeExisting, String permObjectType, AdventNetResourceBundle rb) {
        ArrayList<Properties> combinedPermissionProps = new ArrayList<Properties>();
        for (String selectedSid : selectedPermissions.keySet()) {
            //If no permission found for the same Sid in folder then all selected permisison should be new
            if (folderPermissions.get(selectedSid) == null) {
                addAllInheritTypeList(selectedPermissions.get(selectedSid), combinedPermissionProps, NEW_PERMISSION);
                continue;
            }
            Hashtable<Long, Hashtable<Long, Properties>> selectedInheritTypeHash = selectedPermissions.get(selectedSid);

            for (Long selectedAppliesToVal : selectedInheritTypeHash.keySet()) {
                //If no permission found for the same Sid in folder then all selected permisison should be new
                if (folderPermissions.get(selectedSid).get(selectedAppliesToVal) == null) {
                    addAllAceTypeList(selectedInheritTypeHash.get(selectedAppliesToVal), combinedPermissionProps, NEW_PERMISSION);
                    continue;
                }
                Hashtable<Long, Properties> selectedAceTypeHash = selectedInheritTypeHash.get(selectedAppliesToVal);

                for (Long selectedAceTypeVal : selectedAceTypeHash.keySet()) {
                    //If no permission found for the same Sid in folder then all selected permisison should be new
                    if (folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal) == null) {
                        addAllPermissions(selectedAceTypeHash.get(selectedAceTypeVal), combinedPermissionProps, NEW_PERMISSION);
                        continue;
                    }
                    Properties selectedPermissionProps = selectedAceTypeHash.get(selectedAceTypeVal);
                    ArrayList<Long> selectedPermissionVals = (ArrayList<Long>) selectedPermissionProps.get("permissionVals");

                    Hashtable<String, Properties> folderIsInheritedHash = folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal);
                    //If not inheriting, add the folder's inherited permissions as removed and clear them
                    if (!isInherited && folderIsInheritedHash.get(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase()) != null) {
                        // The key here is the literal "true", while the check above uses the
                        // localized resource string. The two only match where that string
                        // lowercases to "true".
                        Properties folderPermProp = folderIsInheritedHash.get("true");
                        ArrayList<Long> folderPermissionVals = (ArrayList<Long>) folderPermProp.get("permissionVals");
                        ArrayList<Properties> folderPermissionProp = getPropListFromPermVals(folderPermissionVals, permObjectType, rb);
                        folderPermProp.put("permission", folderPermissionProp);
                        folderPermProp.put("permissionType", REMOVED_PERMISSION);
                        combinedPermissionProps.add((Properties) folderPermProp.clone());
                        // The inherited entry is replaced by an empty Properties so the final
                        // sweep skips it; the removed copy was already added as a clone, so later
                        // puts on the original do not change it.
                        folderIsInheritedHash.put("true", new Properties());//NO I18N
                    }
                    Properties folderPermPropsInherited = folderIsInheritedHash.get(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase());
                    Properties folderPermPropsNonInherited = folderIsInheritedHash.get(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_false").toLowerCase());

                    ArrayList<Long> folderPermValsInhertied = folderPermPropsInherited != null && folderPermPropsInherited.get("permissionVals") != null ? (ArrayList<Long>) folderPermPropsInherited.get("permissionVals") : new ArrayList<Long>();

                    ArrayList<Long> folderPermValsNonInhertied = folderPermPropsNonInherited != null && folderPermPropsNonInherited.get("permissionVals") != null ? (ArrayList<Long>) folderPermPropsNonInherited.get("permissionVals") : new ArrayList<Long>();

                    // Non-inherited masks come first and inherited masks are added only if absent,
                    // so the merged list holds no duplicates.
                    ArrayList<Long> folderPermissionVals = new ArrayList<Long>();
                    folderPermissionVals.addAll(folderPermValsNonInhertied);
                    for (Long inheritedMask : folderPermValsInhertied) {
                        if (!folderPermissionVals.contains(inheritedMask)) {
                            folderPermissionVals.add(inheritedMask);
                        }
                    }
                    // Selected and folder masks are unioned and then normalized, so a mask that
                    // exists on the folder is never dropped by a partial selection.
                    ArrayList<Long> resultantPermissionVals = combinePermissionVals(selectedPermissionVals, folderPermissionVals, permObjectType,selectedAppliesToVal);
                    // An empty folder list means nothing was there to compare against, so the row
                    // is New even if the bucket key existed.
                    int permissionType = folderPermissionVals.isEmpty() ? NEW_PERMISSION : comparePermissionVals(resultantPermissionVals, folderPermissionVals, permObjectType, rb);
                    selectedPermissionProps.put("permissionType", permissionType);

                    ArrayList<Properties> resultantPermissionProps = getPropListFromPermVals(resultantPermissionVals, permObjectType, rb);
                    selectedPermissionProps.put("permission", resultantPermissionProps);
                    combinedPermissionProps.add(selectedPermissionProps);

                    // Empty Properties are used rather than removal because the final sweep skips
                    // empty entries, and removing keys would alter the table being iterated
                    // further up.
                    folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal).put(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_true").toLowerCase(), new Properties());
                    folderPermissions.get(selectedSid).get(selectedAppliesToVal).get(selectedAceTypeVal).put(rb.getString("admp.native.reports.ntfs_reports.permissions.inherited_false").toLowerCase(), new Properties());
                }

            }
        }


        // Second pass: every folder entry that was not consumed by the selection loop is still
        // non-empty here and is reported with its own type.
        for (String fSid : folderPermissions.keySet()) {
            for (Long fInheritType : folderPermissions.get(fSid).keySet()) {
                for (Long fAceType : folderPermissions.get(fSid).get(fInheritType).keySet()) {
                    for (String fIsInherited : folderPermissions.get(fSid).get(fInheritType).get(fAceType).keySet()) {
                        Properties fProp = (Properties) folderPermissions.get(fSid).get(fInheritType).get(fAceType).get(fIsInherited);
                        if (fProp == null || fProp.isEmpty()) {
                            continue;
                        }
                        int permissionType = EXISTING_PERMISSION;
                        // Leftover inherited entries become Removed when inheritance is off, and
                        // leftover explicit entries become Removed when removeExisting is set.
                        // Anything else untouched by the selection stays Existing.
                        if ((!isInherited && fIsInherited.equalsIgnoreCase("true")) || (removeExisting && !fIsInherited.equalsIgnoreCase("true"))) {
                            permissionType = REMOVED_PERMISSION;
                        }
                        addAllPermissions(fProp, combinedPermissionProps, permissionType);

                    }
                }
            }
        }

        return combinedPermissionProps;
    }

    private static void addAllInheritTypeList(Hashtable<Long, Hashtable<Long, Properties>> selectedInheritTypeHash, ArrayList<Properties> combinedPermissionProps, int permissionType) {
        for (Long selectedAppliesToVal : selectedInheritTypeHash.keySet()) {
            addAllAceTypeList(selectedInheritTypeHash.get(selectedAppliesToVal), combinedPermissionProps, permissionType);
        }

    }

    private static void addAllAceTypeList(Hashtable<Long, Properties> selectedAceTypeHash, ArrayList<Properties> combinedPermissionProps, int permissionType) {
        for (Long selectedAceTypeVal : selectedAceTypeHash.keySet()) {
            addAllPermissions(selectedAceTypeHash.get(selectedAceTypeVal), combinedPermissionProps, permissionType);
        }
    }

    /**
     * The Properties is tagged in place and added by reference, so the caller's map entry is
     * changed as well.
     */
    private static void addAllPermissions(Properties selectedPermissionProp, ArrayList<Properties> combinedPermissionProps, int permissionType) {
        selectedPermissionProp.put("permissionType", permissionType);
        combinedPermissionProps.add(selectedPermissionProp);
    }

    private static void updatePermissionProps(ArrayList<Properties> permission, String permObjectType, AdventNetResourceBundle rb, Boolean isUpdateValsAndFillProps) {
        for (Properties permissionProp : permission) {
            updatePermissionProps(permissionProp, permObjectType, rb, isUpdateValsAndFillProps);
        }
    }

    /**
     * Rebuilds the "permission" list from the mask values. Once a mask resolving to the
     * full-control label is met, the list is reset to that single entry and the loop stops.
     */
    private static void updatePermissionProps(Properties permissionProp, String permObjectType, AdventNetResourceBundle rb, Boolean isUpdateValsAndFillProps) {
        //Check if basic permision group, update it or complete Full control
        ArrayList<Long> permissionVals = (ArrayList<Long>) permissionProp.get("permissionVals");
        ArrayList<Long> resultantPermVals = isUpdateValsAndFillProps?updatePermissionVals(permissionVals, (Long)permissionProp.get("appliesToVal"), permObjectType):permissionVals;
        ArrayList<Properties> permission = new ArrayList<Properties>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        permissionProp.put("permissionVals", resultantPermVals);
        for (Long maskVal : resultantPermVals) {
            // Basic masks are looked up first and the advanced table is the fallback. A mask found
            // in neither table makes accessMask null and fails on the next line.
            HashMap accessMask = accesMaskList.get(maskVal) != null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
            String accessMaskStr = (String) accessMask.get("ACCESS_MASK_STRING");
            Properties permProp = new Properties();
            permProp.put("ACCESS_MASK", maskVal);
            permProp.put("ACCESS_MASK_STRING", rb.getString(accessMaskStr));
            if (rb.getString(accessMaskStr).equalsIgnoreCase(rb.getString("admp.ad_mgmt.create_temp.mbox_rights.full_control"))) {
                permission = new ArrayList<Properties>();
                permission.add(permProp);
                break;
            }
            // Properties equality is by content, so the same mask and label are listed only once.
            if (!permission.contains(permProp)) {
                permission.add(permProp);
            }
        }
        permissionProp.put("permission", permission);
    }
    
    /**
     * Returns the first inherit type whose applies-to string matches ignoring case, or null when
     * none matches.
     */
    public static Long getInheritTypeId(String appliesTo,String permObjectType){
        Long inheritTypeId=null;
        HashMap<Long, HashMap> inheritTypeHash = DomainInfoCache.getInstance().getInheritTypeListFromCache(permObjectType);
        for(Long id:inheritTypeHash.keySet()){
            HashMap hash=inheritTypeHash.get(id);
            String appliesToStr=(String)hash.get("APPLIES_TO_STRING");
            if(appliesToStr.equalsIgnoreCase(appliesTo)){
                inheritTypeId=id;
                break;
            }
        }
        return inheritTypeId;
    }

    /**
     * Normalizes a mask list into basic masks plus the leftover special ones. Any basic mask whose
     * advanced on-select set is fully present is added, and the advanced masks it covers are
     * dropped. Example: if basic mask B lists advanced masks {a1,a2} and the input is [a1,a2,a3],
     * the result is [B,a3].
     */
    public static ArrayList<Long> updatePermissionVals(ArrayList<Long> permissionVals,Long appliesToVal,String permObjectType) {
        ArrayList<Long> resultantPermVals = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        resultantPermVals.addAll(removeAdvancedMasks(permissionVals,permObjectType));
        ArrayList<Long> specialPermVals = removeBasicMasks((ArrayList<Long>)permissionVals.clone(),permObjectType);
        boolean callBack = false;
        for (Long maskVal : accesMaskList.keySet()) {
            HashMap accessMask = accesMaskList.get(maskVal);
            ArrayList<Long> onSelectList = removeBasicMasks((ArrayList<Long>)accessMask.get("ON_SELECT_ACCESS_MASK"),permObjectType);
            ArrayList<Long> appliesToList = (ArrayList<Long>)accessMask.get("RELATED_INHERITED_FLAG");
            boolean isBasicAvailable = true;
            Properties permProp = new Properties();
            // Basic masks that do not apply to this applies-to value are skipped. A null
            // appliesToVal disables the filter.
            if(appliesToVal!=null && !appliesToList.contains(appliesToVal)){
                continue;
            }
            for (Long mask : onSelectList) {
                if(!permissionVals.contains(mask)){
                    isBasicAvailable=false;
                    break;
                }
            }
            // An empty on-select list would match trivially, so it is excluded to stop every such
            // basic mask from being added.
            if(isBasicAvailable && !onSelectList.isEmpty()){
                if(!resultantPermVals.contains(maskVal)){
                    resultantPermVals.add(maskVal);
                    for (Long mask : onSelectList) {
                        if(specialPermVals.contains(mask)){
                            specialPermVals.remove(mask);
                        }
                    }
                }
            }
        }
        
        // The iteration runs over a clone because specialPermVals is changed inside the loop. This
        // second pass drops advanced masks already covered by a basic mask, including basic masks
        // that came straight from the input.
        for(Long spclMask : (ArrayList<Long>)specialPermVals.clone()){
            for(Long resultMask : resultantPermVals){
                HashMap resultMaskMap=accesMaskList.get(resultMask);
                ArrayList<Long> resultOnSelect=(ArrayList<Long>)resultMaskMap.get("ON_SELECT_ACCESS_MASK");
                if(resultOnSelect.contains(spclMask)){
                    specialPermVals.remove(spclMask);
                }
            }
        }
        resultantPermVals.addAll(specialPermVals);
        // Basic masks implied by another basic mask's on-select list are removed, so the lower
        // grant is not listed twice.
        removeBasicOnSelectPermVals(resultantPermVals,permObjectType);
        return resultantPermVals;
    }

    private static void removeBasicOnSelectPermVals(ArrayList<Long> permVals,String permObjectType) {
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        // The iteration runs over a clone because permVals is changed inside the loop.
        for (Long mask : (ArrayList<Long>) permVals.clone()) {
            if(accesMaskList.get(mask)!=null){
                HashMap accessMask = accesMaskList.get(mask);
                ArrayList<Long> onSelectList = (ArrayList<Long>)accessMask.get("ON_SELECT_ACCESS_MASK");
                for(Long onSelectMask : onSelectList){
                    if(permVals.contains(onSelectMask)){
                        permVals.remove(onSelectMask);
                    }
                }
            }
        }        
    }

    /**
     * Despite its name, this keeps only masks present in the advanced table and returns a new
     * list; the input is never changed.
     */
    public static ArrayList<Long> removeBasicMasks(ArrayList<Long> onSelectList,String permObjectType) {
        ArrayList<Long> newSelectList = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        for(Long mask : onSelectList){
            if(accesMaskList.get(mask)!=null){
                newSelectList.add(mask);
            }
        }
        return newSelectList;
    }
        
    /**
     * Keeps only masks present in the basic table. The input is never changed.
     */
    public static ArrayList<Long> removeAdvancedMasks(ArrayList<Long> onSelectList,String permObjectType) {
        ArrayList<Long> newSelectList = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        for(Long mask : onSelectList){
            if(accesMaskList.get(mask)!=null){
                newSelectList.add(mask);
            }
        }
        return newSelectList;
    }

    private static ArrayList<Long> combinePermissionVals(ArrayList<Long> permVals1,ArrayList<Long> permVals2,String permObjectType,Long appliesToVal){
        ArrayList<Long> permissionVals = new ArrayList<Long>();
        permissionVals.addAll(permVals1);
        for(Long mask:permVals2){
            if(!permissionVals.contains(mask)){
                permissionVals.add(mask);
            }
        }
        return updatePermissionVals(permissionVals, appliesToVal, permObjectType);
    }

    /**
     * Produces one row per mask with its localized label, in input order. A mask missing from both
     * tables causes a NullPointerException.
     */
    public static ArrayList<Properties> getPropListFromPermVals(ArrayList<Long> permVals, String permObjectType, AdventNetResourceBundle rb){
        ArrayList<Properties> permProps = new ArrayList<Properties>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        for (Long maskVal : permVals) {
            HashMap accessMask = accesMaskList.get(maskVal)!=null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
            Properties permProp = new Properties();
            permProp.put("ACCESS_MASK", maskVal);
            permProp.put("ACCESS_MASK_STRING", rb.getString((String) accessMask.get("ACCESS_MASK_STRING")));
            permProps.add(permProp);
        }
        return permProps;
    }

    /**
     * Returns Modified when the expanded resultant holds any mask the expanded folder set lacks.
     * Masks present only on the folder do not count.
     */
    private static int comparePermissionVals(ArrayList<Long> resultantPermVal, ArrayList<Long> selectedPermVals, String permObjectType,AdventNetResourceBundle rb) {
        ArrayList<Long> tempResultantVals = fillWithOnSelectVals(resultantPermVal, permObjectType);
        ArrayList<Long> tempSelectedVals = fillWithOnSelectVals(selectedPermVals, permObjectType);
        for (Long mask : tempResultantVals) {
            if (!tempSelectedVals.contains(mask)) {
                return MODIFIED_PERMISSION;
            }
        }
        return EXISTING_PERMISSION;
    }

    /**
     * Expands each mask with its on-select masks, removing duplicates. Every mask must exist in
     * either the basic or the advanced table.
     */
    public static ArrayList<Long> fillWithOnSelectVals(ArrayList<Long> selectedPermVals, String permObjectType){
        ArrayList<Long> tempSelectedVals = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        HashMap<Long, HashMap> advAccesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, true);
        for (Long maskVal : selectedPermVals) {
            if(!tempSelectedVals.contains(maskVal)){
                tempSelectedVals.add(maskVal);
            }
            HashMap accessMask = accesMaskList.get(maskVal)!=null ? accesMaskList.get(maskVal) : advAccesMaskList.get(maskVal);
            ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
            for (Long onSelectMask : onSelectList) {
                if (!tempSelectedVals.contains(onSelectMask)) {
                    tempSelectedVals.add(onSelectMask);
                }
            }
        }
        return tempSelectedVals;
    }
    /**
     * Same expansion as above, but only basic masks are expanded; unknown masks are kept without
     * expansion.
     */
    public static ArrayList<Long> fillWithBasicOnSelectVals(ArrayList<Long> selectedPermVals, String permObjectType){
        ArrayList<Long> tempSelectedVals = new ArrayList<Long>();
        HashMap<Long, HashMap> accesMaskList = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, false);
        for (Long maskVal : selectedPermVals) {
            if(!tempSelectedVals.contains(maskVal)){
                tempSelectedVals.add(maskVal);
            }
            HashMap accessMask = accesMaskList.get(maskVal);
            if(accessMask!=null){
                ArrayList<Long> onSelectList = (ArrayList<Long>) accessMask.get("ON_SELECT_ACCESS_MASK");
                for (Long onSelectMask : onSelectList) {
                    if (!tempSelectedVals.contains(onSelectMask)) {
                        tempSelectedVals.add(onSelectMask);
                    }
                }
            }
        }
        return tempSelectedVals;
    }
    
    

    /**
     * Pre-creates an empty list for every permission type, ACE type (0 and 1) and cached inherit
     * type. The linked maps keep that insertion order.
     */
    private static void fillBasicsInCombinedPermissions(HashMap<Integer, HashMap<Long, HashMap<Long, ArrayList<Properties>>>> combinedPermissionHash, String permObjectType){
        Integer[] permissionTypes = new Integer[]{EXISTING_PERMISSION, NEW_PERMISSION, MODIFIED_PERMISSION, REMOVED_PERMISSION};
        Long[] aceTypes = {Long.valueOf(0), Long.valueOf(1)};
        for(int i=0;i<permissionTypes.length;i++){
            HashMap<Long, HashMap<Long,ArrayList<Properties>>> aceTypeMap = new LinkedHashMap<Long, HashMap<Long,ArrayList<Properties>>>();
            for (int j = 0; j <aceTypes.length;j++) {
                HashMap<Long,ArrayList<Properties>> inheritTypeMap = new LinkedHashMap<Long,ArrayList<Properties>>();
                HashMap<Long, HashMap> inheritTypeCache = DomainInfoCache.getInstance().getInheritTypeListFromCache(permObjectType);
                for(Long inheritType : inheritTypeCache.keySet()){
                    inheritTypeMap.put(inheritType, new ArrayList<Properties>());
                }
                aceTypeMap.put(aceTypes[j], inheritTypeMap);
            }
            combinedPermissionHash.put(permissionTypes[i], aceTypeMap);
        }       
    }

    /**
     * Each JSON object maps folder path to folder name. Paths are stored HTML-encoded while the
     * server is resolved from the raw path.
     */
    public static ArrayList<Properties> getSelectedFoldersList(JSONArray jsonArray) {
        ArrayList<Properties> selectedFolders = new ArrayList<Properties>();
        try{
            ArrayList<String> servers = new ArrayList<String>();
            for(int i=0;i<jsonArray.length();i++){
                JSONObject selectedListJSON = (JSONObject) jsonArray.get(i);
                Iterator it = selectedListJSON.keys();
                while(it.hasNext()){
                    Properties folderProp = new Properties();
                    String folderPath = (String) it.next();
                    String folderName = selectedListJSON.getString(folderPath);
                    String serverName = getServerForFolder(folderPath);
                    folderProp.put("FOLDER_NAME", folderName);
                    folderProp.put("FOLDER_PATH", ADMPEncoder.encodeHTML(folderPath));
                    folderProp.put("SERVER_NAME", serverName);
                    if(!servers.contains(serverName)){
                        servers.add(serverName);
                    }
                    selectedFolders.add(folderProp);
                }
            }
            // Domains are looked up once for the distinct servers; a server with no domain falls
            // back to its own name.
            Hashtable serverVsDoamin = ManageFileServerList.getDomainNameForFileServers(servers);
            for(int i=0;i<selectedFolders.size();i++){
                Properties folderProp = selectedFolders.get(i);
                String serverName = (String)folderProp.get("SERVER_NAME");
                String domainName = (String)serverVsDoamin.get(serverName);
                folderProp.put("DOMAIN_NAME", domainName!=null ? domainName : serverName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return selectedFolders;
    }
}
