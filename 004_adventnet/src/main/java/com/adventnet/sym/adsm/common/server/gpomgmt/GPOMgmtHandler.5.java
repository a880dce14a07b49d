package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;


public class GPOMgmtHandler{
    
    
    public static JSONObject getScopeAndDelegation(String gpoDN, JSONObject authorizationDetails, ADMPAuthObject authObject, String domainName, Long loginId, AdventNetResourceBundle rb){
        JSONObject result = new JSONObject();
        ArrayList linksAppliedOUs = new ArrayList();
        boolean isDelegationAuthorized = authorizationDetails.getBoolean("isDelegationAuthorized");
        boolean isSecurityFilteringAuthorized = authorizationDetails.getBoolean("isSecurityFilteringAuthorized");
        boolean isWMIFilteringAuthorized = authorizationDetails.getBoolean("isWMIFilteringAuthorized");
        try{
                
            if(isDelegationAuthorized || isSecurityFilteringAuthorized){
                Properties domainDetails = ADHandler.getDomainDetails(domainName,loginId);
                ArrayList<String> onlyDelegSamList = new ArrayList<>();
                ArrayList<String> securityFilters = new ArrayList<>();
                ArrayList<String> sidsToBeResolved = new ArrayList<>();
                ArrayList<String> deniedObjects = new ArrayList<>();
                HashMap delegatedDeniedPermMap = new HashMap();
                ArrayList resolvedSids = new ArrayList();
                JSONObject delegatedPermissions = getObjectPermissions(gpoDN, domainName, loginId,domainDetails, securityFilters,sidsToBeResolved, deniedObjects,delegatedDeniedPermMap,resolvedSids);
                JSONObject delegatedDeniedPermissions = new JSONObject(delegatedDeniedPermMap);
                JSONObject prop;
                HashMap<String,String> sidVsSam = new HashMap<>();
                JSONArray objectDetailsList = getObjectDetailsFromSam(sidsToBeResolved, domainDetails, true); //Resolving all objects to sam using AD
                for(Object obj : objectDetailsList){
                    prop = (JSONObject) obj;
                    // The SID returned from the lookup has two leading characters that the trustee
                    // SIDs do not, so they are cut off before it is used as a map key.
                    sidVsSam.put(prop.getString("sidString").substring(2), prop.getString("samAccountName"));
                }
                JSONArray samList = new JSONArray();
                for(String sf : securityFilters){
                    // A SID that failed to resolve maps to null here, and that null is what gets
                    // put into the filter list.
                    sf=isSID(sf)?sidVsSam.get(sf):sf;
                    samList.put(sf );
                }
               
                result.put("filters",samList);
                Set<String> keys = delegatedPermissions.keySet();
                JSONObject samVsPerm = new JSONObject();
                for(String key:keys){
                    String permission = (String) delegatedPermissions.get(key);
                    // Unlike the filter loop above, an unresolved SID keeps its SID text here
                    // instead of becoming null.
                    key=isSID(key)&&sidVsSam.containsKey(key)?sidVsSam.get(key):key;
                    samVsPerm.put(key, permission);
                    onlyDelegSamList.add(key);
                }
                // The permission maps go to the client encrypted, while the filters and resolved
                // names are sent in clear.
                result.put("delegatedDeniedPermissions", CommonUtil.encrypt(delegatedDeniedPermissions.toString()));
                result.put("resolvedSids",resolvedSids);
                result.put("permissions",CommonUtil.encrypt(samVsPerm.toString()));
                if(isDelegationAuthorized){
                    JSONObject delegationDetails = getDelegationDetails(delegatedPermissions, onlyDelegSamList, domainName, authObject, loginId,rb);
                    result.put("delegation", delegationDetails);
                }
                if(isSecurityFilteringAuthorized){
                    JSONObject securityFilterDetails = getSecurityFilterDetails(securityFilters, domainName, authObject, loginId, objectDetailsList);
                    JSONObject deniedObjectDetails = getSecurityFilterDetails(deniedObjects, domainName, authObject, loginId, objectDetailsList);
                    result.put("securityFiltering", securityFilterDetails);
                    result.put("deniedObjects", deniedObjectDetails);
                }
            }
            if(isWMIFilteringAuthorized){
                JSONObject availableWMIFilters = getAppliedWMIFilter(gpoDN, domainName, loginId,rb);
                result.put("wmiFiltering", availableWMIFilters);
            }
                
            result.put("msgType", "success");
            result.put("msg", "success");
        }
        catch(LocalizedException e){
            result.put("msg", e.getMessage(rb));
            result.put("msgType", "error");
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

     /**
      * A null argument throws NullPointerException. The test is case-sensitive and only looks at
      * the prefix.
      */
     public static boolean isSID(String str){
        return str.startsWith("S-");
    }
    
    public static JSONObject getObjectPermissions(String gpoDN, String domainName, Long loginId, Properties domainDetails
    ,ArrayList<String> securityFilters,ArrayList<String> sidsToBeResolved, ArrayList<String>deniedObjects, HashMap delegatedDeniedPermMap, ArrayList resolvedSids)throws Exception{
        // Bit masks are tested by AND-ing and comparing with the whole mask, so a trustee matches
        // only when every bit of the mask is present, not just one of them.
        Long GpoRead = 0x20014L; //131092
        Long GpoEdit = 0x23L; //35
        Long GpoEditAndModify = 0xD0023L; //852003
        Long GpoApply = 0x100L; //256
        String permission;
        HashSet<String> trusteesWithGpoApply = new HashSet<String>();
        HashSet<String> trusteesWithGpoRead = new HashSet<String>();
        JSONObject delegatedPermissions = new JSONObject();

        ArrayList permissions = ADHandler.getObjectPermissions(gpoDN,domainName,loginId,domainDetails);
        for(Object obj : permissions){
            Properties prop = (Properties) obj;
            Long accessMask = Long.valueOf(prop.getProperty("AccessMask"));
            String trustee = prop.getProperty("Trustee");
            // Anything without an "S-" prefix came back already resolved to a name. It is recorded
            // before the domain prefix is removed, so the entry keeps its "DOMAIN\" part.
            if(!isSID(trustee)){
                resolvedSids.add(trustee);
            }
            // The apply bit is read from the mask before the trustee name is shortened. An allow
            // entry with this bit set goes only into trusteesWithGpoApply and never gets an edit
            // or read classification from this same entry.
            boolean isGpoApply = ((Long.valueOf(accessMask&GpoApply)).equals(GpoApply));
            //Strip the domain prefix from the trustee
            trustee = trustee.substring(trustee.indexOf("\\")+1);
            // Every trustee, the creator entries included, is queued for lookup. This happens
            // before the skip check below.
            sidsToBeResolved.add(trustee);//Resolved later using AD
            if(trustee.equalsIgnoreCase("CREATOR OWNER") || trustee.equalsIgnoreCase("S-1-3-0") || trustee.equalsIgnoreCase("CREATOR GROUP") || trustee.equalsIgnoreCase("S-1-3-1")){
                // creator owner / creator group entries are skipped
            }
            else if("Allow".equalsIgnoreCase(prop.getProperty("AceType"))){
                if(isGpoApply){
                    trusteesWithGpoApply.add(trustee); 
                }else{
                    permission = null;
                    // The checks run from the widest mask to the narrowest. GpoEditAndModify holds
                    // every bit of GpoEdit, so testing GpoEdit first would label full-control
                    // entries as plain edit.
                    if((Long.valueOf(accessMask & GpoEditAndModify)).equals(GpoEditAndModify)){
                        permission = "GpoEditDeleteModifySecurity";
                        trusteesWithGpoRead.add(trustee);
                    }else if((Long.valueOf(accessMask & GpoEdit)).equals(GpoEdit)){
                        permission = "GpoEdit";
                        trusteesWithGpoRead.add(trustee);
                    }
                    else if((Long.valueOf(accessMask&GpoRead)).equals(GpoRead)){
                        trusteesWithGpoRead.add(trustee);
                        // A read-only allow entry adds no delegated permission here. Whether it
                        // becomes "GPORead" or a security filter is decided after the loop, once
                        // all apply entries are known.
                        continue;
                    }
                    delegatedPermissions.put(trustee, permission);
                }
            }
            else{
                // Deny entries for the same trustee add up. The new mask is put first and any
                // earlier masks are appended after it, so the list runs newest first.
                ArrayList newPermList=new ArrayList();
                newPermList.add(accessMask);
                ArrayList oldPermList = (ArrayList) delegatedDeniedPermMap.put(trustee,newPermList); 
                if(oldPermList!=null){
                  newPermList.addAll(oldPermList);    
                }

                if(isGpoApply){
                    // A trustee denied the apply right is reported as a denied object, in addition
                    // to the mask kept in delegatedDeniedPermMap.
                    deniedObjects.add(trustee);
                }
            }
        }
        // A trustee with both read and apply is a security-filter target, not a delegate.
        // Read-only trustees without an edit entry default to "GPORead". The has() check keeps a
        // stronger edit permission from being overwritten.
        Iterator<String> itr = trusteesWithGpoRead.iterator();
        String trustee;
        
        while(itr.hasNext()){
            trustee=itr.next();
            if(trusteesWithGpoApply.contains(trustee)){
                securityFilters.add(trustee);
            }else{
                if(!delegatedPermissions.has(trustee)){
                    delegatedPermissions.put(trustee            , "GPORead");
                }
            }
        }
        return delegatedPermissions;
    }
    
    /**
     * Builds the security-descriptor model for the delegation editor. Only trustees whose OU the
     * caller is authorized for, or that are explicitly included, become editable rows. Explicitly
     * excluded objects are dropped silently.
     */
    public static JSONObject getDelegationDetails(JSONObject delegatedTrustees, ArrayList onlySamList, String domainName, ADMPAuthObject authObject, Long loginId, AdventNetResourceBundle rb){
        JSONObject securityDescriptor = new JSONObject();
        JSONObject trusteePopupDetails = new JSONObject();
        JSONObject sdDetails = new JSONObject();
        JSONArray trusteeRows = new JSONArray();
        JSONObject basicPermissions = new JSONObject();
        
        JSONArray filterValues = new JSONArray();
        JSONObject filterValue = new JSONObject();
        JSONObject popupDetails = new JSONObject();
        boolean doesExcludedTrusteesHasModifySecurityPermission = false;
        try{
            filterValue.put("label", "admp.common.text.all");
            filterValue.put("value", "");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.users");
            filterValue.put("value", "users");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.groups");
            filterValue.put("value", "groups");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.computers");
            filterValue.put("value", "computers");
            filterValues.put(filterValue);
            
            popupDetails.put("returnAs", "trusteesList");
            popupDetails.put("popupId", 316);
            popupDetails.put("popupObjectId", PopupSelectionConstants.MULTIPLE_AD_OBJECTS);
            popupDetails.put("TITLE", "jsp.search_main_page.choose_the_user_group_or_computer");
            popupDetails.put("filterValues", filterValues);
            
            trusteePopupDetails.put("defaultSelObjsTxt", "jsp.search_main_page.any_security_principal");
            trusteePopupDetails.put("popupDetails", popupDetails);
            trusteePopupDetails.put("domainName", domainName);
            
            sdDetails.put("hasAdvanced", false);
            sdDetails.put("hasAppliesToColumn", false);
            sdDetails.put("hasAceTypes", false);
            sdDetails.put("noCheckboxDropDown", true);
            
            JSONObject permission = new JSONObject();
            // Permission ids are handed out in the order below, so GPORead=1, GpoEdit=2 and
            // GpoEditDeleteModifySecurity=3. accessStringVsPerm lets each trustee's permission
            // string be mapped back to its id and label.
            Integer basicPermId = 1;
            HashMap<String,Properties> accessStringVsPerm = new HashMap<>();
            Properties tempProp;
            
            permission.put("accessString", "GPORead");
            permission.put("isDefault", true);
            String permString= rb.getString("admp.native.reports.security_reports.permissions.accessperm_read");
            permission.put("text", permString);
            tempProp = new Properties();
            tempProp.put("permissionId", basicPermId.toString());
            tempProp.put("permissionName", permString);
            accessStringVsPerm.put("GPORead",tempProp);

            basicPermissions.put((basicPermId++).toString(),permission );
            
            permission = new JSONObject();
            permission.put("accessString", "GpoEdit");
            permission.put("isDefault", false);
            permString=  rb.getString("admp.mgmt.gpo_mgmt.edit_settings");
            permission.put("text", permString);
            tempProp = new Properties();
            tempProp.put("permissionId", basicPermId.toString());
            tempProp.put("permissionName", permString);
            accessStringVsPerm.put("GpoEdit",tempProp);
            basicPermissions.put((basicPermId++).toString(), permission);
            
            permission = new JSONObject();
            permission.put("accessString", "GpoEditDeleteModifySecurity");
            permission.put("isDefault", false);
            permString= rb.getString("admp.mgmt.gpo_mgmt.edit_settings_modify");
            permission.put("text",permString);
            tempProp = new Properties();
            tempProp.put("permissionId", basicPermId.toString());
            tempProp.put("permissionName", permString);
            accessStringVsPerm.put("GpoEditDeleteModifySecurity",tempProp);
            basicPermissions.put((basicPermId++).toString(), permission);
            
            
            if(delegatedTrustees.length()>0){
                // The AD lookup uses the admin login's domain details, not the caller's.
                // Authorization is applied afterwards through the OU checks.
                Properties domainDetails = ADHandler.getDomainDetails(domainName,CommonUtil.ADMIN_LOGIN_ID);
                JSONObject trusteeRow;
                JSONObject selectedList;
                JSONObject objectProps;
                JSONArray objectDetailsList = getObjectDetailsFromSam(onlySamList, domainDetails, false);
                Iterator itr;
                String permissionString;
                String sidString;
                String samAccountName;
                String dn;
                String ouName;
                // Two authorization modes are supported. With OU-based delegation, the OU map for
                // action 1821 is checked against the caller's auth object. Otherwise, per-login OU
                // authorization is used.
                boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                ArrayList excludedArr = ADHandler.getObjectList("EXCLUDE",loginId);
                ArrayList includedArr = ADHandler.getObjectList("INCLUDE",loginId);
                
                
                HashMap delegatedOUsForGPODeleg = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1821L, authObject);
                itr = objectDetailsList.iterator();
                while(itr.hasNext()){
                    trusteeRow = new JSONObject();
                    selectedList = new JSONObject();
                    objectProps = (JSONObject) itr.next();
                    sidString = objectProps.getString("sidString");
                    samAccountName = objectProps.getString("samAccountName");
                    dn = objectProps.getString("distinguishedName");
                    ouName = StrUtil.getContainerDNFromDN(dn);
                    
                    // Objects on the exclude list take priority over everything else and produce
                    // no row and no flag.
                    if(excludedArr.contains(dn)){
                    }
                    else if(isOUBasedDelegation){
                        if(HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForGPODeleg, true)||includedArr.contains(dn)){
                            selectedList.put(sidString, samAccountName);
                            trusteeRow.put("selectedList", selectedList);
                            trusteeRow.put("trusteeId", sidString);
                            trusteeRow.put("name", samAccountName);
                            if(delegatedTrustees.has(samAccountName)){
                                trusteeRow.put("permission", delegatedTrustees.getString(samAccountName));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(samAccountName));
                            }
                            else{
                                // When the name is not a key, the SID must be. If neither is,
                                // getString throws and the outer catch returns a partly filled
                                // descriptor. A null or unknown permission would likewise fail at
                                // tempProp.
                                trusteeRow.put("permission", delegatedTrustees.getString(sidString));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(sidString));
                            }
                            trusteeRow.put("permString", tempProp.getProperty("permissionName"));
                            trusteeRow.put("basicPermissionId", tempProp.get("permissionId"));
                            trusteeRows.put(trusteeRow);
                        }
                        else{
                            permissionString = "";
                            if(delegatedTrustees.has(samAccountName)){
                                permissionString=delegatedTrustees.getString(samAccountName);
                            }
                            else if(delegatedTrustees.has(sidString)){
                                permissionString=delegatedTrustees.getString(sidString);
                            }
                            // A trustee the caller cannot see but that holds full control is
                            // flagged, so the client knows there are hidden modify-security
                            // grants.
                            if(permissionString.equalsIgnoreCase("GpoEditDeleteModifySecurity"))
                                doesExcludedTrusteesHasModifySecurityPermission=true;
                        }
                    }
                    else if(HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName)||includedArr.contains(dn)){
                        selectedList.put(sidString, samAccountName);
                        trusteeRow.put("selectedList", selectedList);
                        trusteeRow.put("trusteeId", sidString);
                        trusteeRow.put("name", samAccountName);
                        if(delegatedTrustees.has(samAccountName)){
                                trusteeRow.put("permission", delegatedTrustees.getString(samAccountName));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(samAccountName));
                            }
                            else{
                                trusteeRow.put("permission", delegatedTrustees.getString(sidString));
                                tempProp = accessStringVsPerm.get(delegatedTrustees.getString(sidString));
                            }
                            trusteeRow.put("permString", tempProp.getProperty("permissionName"));
                            trusteeRow.put("basicPermissionId", tempProp.get("permissionId"));
                            trusteeRows.put(trusteeRow);
                    }
                    else{
                        permissionString = "";
                        if(delegatedTrustees.has(samAccountName)){
                            permissionString=delegatedTrustees.getString(samAccountName);
                        }
                        else if(delegatedTrustees.has(sidString)){
                            permissionString=delegatedTrustees.getString(sidString);
                        }
                        if(permissionString.equalsIgnoreCase("GpoEditDeleteModifySecurity"))
                            doesExcludedTrusteesHasModifySecurityPermission=true;
                    }
                }
                // Marks only the final row with isLast. An empty list gets no marker.
                itr = trusteeRows.iterator();
                while(itr.hasNext()){
                    trusteeRow = (JSONObject) itr.next();
                    if(!itr.hasNext()){
                        trusteeRow.put("isLast", true);
                    }
                }
            }
        securityDescriptor.put("trusteePopupDetails", trusteePopupDetails);
        securityDescriptor.put("sdDetails", sdDetails);
        securityDescriptor.put("trusteeRows", trusteeRows);
        // The same array instance is stored under both keys, so the "old" rows are not a separate
        // snapshot on the server side.
        securityDescriptor.put("oldTrusteeRows", trusteeRows);
        securityDescriptor.put("appliesTo", new JSONObject());
        securityDescriptor.put("aceTypes", new JSONObject());
        securityDescriptor.put("basicPermissions", basicPermissions);
        securityDescriptor.put("doesExcludedTrusteesHasModifySecurityPermission", doesExcludedTrusteesHasModifySecurityPermission);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return securityDescriptor;
    }
    
    public static JSONObject getAppliedWMIFilter(String gpoDN, String domainName, Long loginId, AdventNetResourceBundle rb) throws LocalizedException{
        JSONObject wmiFilterDetails = new JSONObject();
        JSONArray availableWMIFilters = new JSONArray();
        String appliedWMIFilterID = null;
        try{
            DataObject availableFiltersDobj = CommonUtil.getPersistence().get("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0));
            Properties appliedFilterProps = ADHandlerGPO.getAppliedWMIFilter(gpoDN, loginId, domainName); 
            
            // The cached filter table for the domain is refreshed when it is empty, or when the
            // GPO's applied filter is missing from it. The table is then read again so the applied
            // filter can be found in the list.
            if(availableFiltersDobj.isEmpty() || ((!appliedFilterProps.isEmpty()) && availableFiltersDobj.getRow("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "OBJECT_GUID"), appliedFilterProps.getProperty("filterId"), 0)) == null)){
                
                updateWMIFilters(domainName, loginId);
                availableFiltersDobj = CommonUtil.getPersistence().get("ADSMWMIFilters", new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, 0));
            }
            if(appliedFilterProps.containsKey("filterId")){
                appliedWMIFilterID = appliedFilterProps.getProperty("filterId");
            }
            if(!availableFiltersDobj.isEmpty()){
                Iterator itr = availableFiltersDobj.getRows("ADSMWMIFilters");
                while(itr.hasNext()){
                    Row r = (Row) itr.next();
                    JSONObject availableWMIFilter = new JSONObject();
                    String availableWMIID = r.get("OBJECT_GUID").toString();
                    String availableWMIName = r.get("WMI_NAME").toString();
                    availableWMIFilter.put("filterId", availableWMIID);
                    availableWMIFilter.put("name", availableWMIName);
                    if(appliedWMIFilterID != null && availableWMIID.equalsIgnoreCase(appliedWMIFilterID)){
                        availableWMIFilter.put("isSelected", true);
                    }
                    availableWMIFilters.put(availableWMIFilter);
                }
            }
            JSONObject noneFilter = new JSONObject();
            // "{none}" is always appended last and is selected when no filter is applied. The same
            // value then becomes originalSelected, so the client always receives a selection.
            noneFilter.put("filterId", "{none}");
            noneFilter.put("name", "<"+rb.getString("admp.mgmt.fc_layout_common.text_none")+">");
            if(appliedWMIFilterID == null){
                noneFilter.put("isSelected", true);
                appliedWMIFilterID="{none}";
            }
            availableWMIFilters.put(noneFilter);
            wmiFilterDetails.put("originalSelected", appliedWMIFilterID);
            wmiFilterDetails.put("availableFilters", availableWMIFilters);
        }
        catch(LocalizedException le){
            throw le;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return wmiFilterDetails;
    }
}
