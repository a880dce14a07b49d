package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.Property;

public class GPOMgmtHandler {

    public static JSONObject updateDelegation(JSONObject params, String hostId, Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb) {
        JSONObject delegationResult = new JSONObject();
        try {
            String gpoName = params.getString("gpoName");
            JSONObject delegatedDeniedPerms = new JSONObject(CommonUtil.decrypt(params.getString("delegatedDeniedPermissions")));
            String domainName = params.getString("domainName");
            JSONArray newTrusteeRows = params.getJSONArray("newTrusteeRows");
            JSONArray oldTrusteeRows = params.getJSONArray("oldTrusteeRows");
            JSONObject oldTrusteeJSON = new JSONObject();
            HashMap samVsSid = new HashMap();
            HashMap<String, String> removed = new HashMap<String, String>();
            HashMap<String, String> newlyAdded = new HashMap<String, String>();
            HashMap<String, String> modified = new HashMap<String, String>();
            HashMap<String, Properties> tobeUpdatedDelegation = new HashMap<String, Properties>();
            JSONObject newSamVsProps = new JSONObject();
            JSONObject oldSamVsProps = new JSONObject();
            ArrayList sidsToBeResolved = new ArrayList();
            JSONObject sidVsDetails = new JSONObject();
            // An empty new trustee list is refused outright, so a call can never strip every
            // trustee from the GPO.
            if (newTrusteeRows.length() == 0) {
                delegationResult.put("msg", rb.getString("admp.mgmt.gpo_mgmt.gpo_delegation.alert_cant_remove"));
                delegationResult.put("msgType", "error");
                return delegationResult;
            }
            // Old rows are indexed by SID for the comparison and by name for restoring rows after
            // failures. Duplicate SIDs or names keep only the last row.
            for (int i = 0; i < oldTrusteeRows.length(); i++) {
                JSONObject tempJSON = oldTrusteeRows.getJSONObject(i);
                oldTrusteeJSON.put(tempJSON.getString("trusteeId"), tempJSON);
                oldSamVsProps.put(tempJSON.getString("name"), tempJSON);
            }
            for (int i = 0; i < newTrusteeRows.length(); i++) {
                JSONObject newTrustee = newTrusteeRows.getJSONObject(i);
                String sid = newTrustee.getString("trusteeId");
                String permission = newTrustee.getString("permission");
                // addOrModify is 1 for a new trustee, 0 for an unchanged one and 2 when only the
                // permission changed. Unchanged trustees are not sent for update.
                int addOrModify = 1;
                if (oldTrusteeJSON.has(sid)) {
                    addOrModify = 0; //Trustee already exists
                    JSONObject trusteeJSON = oldTrusteeJSON.getJSONObject(sid);
                    if (!trusteeJSON.getString("permission").equalsIgnoreCase(permission)) {
                        addOrModify = 2; //Permission has been modified
                    }
                    // Matched SIDs are taken out here, so whatever remains in oldTrusteeJSON after
                    // the loop is the set of removed trustees.
                    oldTrusteeJSON.remove(sid);
                }
                String sam = newTrustee.getString("name");
                if (addOrModify != 0) {
                    Properties valueProps = new Properties();
                    valueProps.put("TARGET_NAME", sam);
                    valueProps.put("PERMISSION_LEVEL", newTrustee.getString("permission"));
                    samVsSid.put(sam, sid);
                    tobeUpdatedDelegation.put(sid, valueProps);
                    if (addOrModify == 1) {
                        newlyAdded.put(sam, newTrustee.getString("permString"));
                    } else if (addOrModify == 2) {
                        modified.put(sam, newTrustee.getString("permString"));
                    }
                    // A name equal to its SID means the trustee arrived unresolved. Its real
                    // account name is looked up later and swapped in before the permissions are
                    // saved.
                    if (sam.equals(sid)) {
                        sidsToBeResolved.add(sid);
                    }
                }
                newSamVsProps.put(sam, newTrustee);
            }
            //Remaining oldTrusteeJSON holds values that are deleted
            Iterator<String> keys = oldTrusteeJSON.keys();
            while (keys.hasNext()) {
                String sid = keys.next();
                JSONObject tempJSON = oldTrusteeJSON.getJSONObject(sid);
                Properties valueProps = new Properties();
                valueProps.put("TARGET_NAME", tempJSON.getString("name"));
                // A removal is sent as permission level NONE. Later steps tell removals apart from
                // additions by this value.
                valueProps.put("PERMISSION_LEVEL", "NONE");
                tobeUpdatedDelegation.put(sid, valueProps);
                samVsSid.put(tempJSON.getString("name"), sid);
                removed.put(tempJSON.getString("name"), tempJSON.getString("permString"));
            }
            // Authorization is checked either against the OU map delegated for this action or per
            // OU for the login, depending on this setting.
            boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            HashMap delegatedOUsForGPODeleg = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1821L, authObject);
            if (tobeUpdatedDelegation.size() > 0) {
                ArrayList includedArr = ADHandler.getObjectList("INCLUDE", loginId);
                ArrayList newDelList = new ArrayList();
                ArrayList unAuthorizedObjects = new ArrayList();
                String sidTableName = CommonUtil.getSIDTableName(domainName);
                Criteria sidCrit = new Criteria(Column.getColumn(sidTableName, "SID_STRING"), tobeUpdatedDelegation.keySet().toArray(), 8);
                DataObject sidDO = CommonUtil.getPersistence().get(sidTableName, sidCrit);
                // When the stored SID rows do not cover every trustee to be updated, every such
                // SID is queued for a directory lookup. The removeAll before addAll keeps a SID
                // that was already queued from being listed twice.
                if (sidDO.isEmpty() || sidDO.size(sidTableName) != tobeUpdatedDelegation.size()) {
                    sidsToBeResolved.removeAll(tobeUpdatedDelegation.keySet());
                    sidsToBeResolved.addAll(tobeUpdatedDelegation.keySet());
                }
                if (!sidsToBeResolved.isEmpty()) {
                    Properties domainDetails = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
                    JSONArray jsonArr = getObjectDetailsFromSam(sidsToBeResolved, domainDetails, false);
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject tempJson = jsonArr.getJSONObject(i);
                        String sid = tempJson.getString("sidString");
                        sidVsDetails.put(sid, tempJson);
                    }
                }
                Iterator iterator = tobeUpdatedDelegation.keySet().iterator();
                while (iterator.hasNext()) {
                    String sid = (String) iterator.next();
                    Row row = sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));
                    Properties valueProps = tobeUpdatedDelegation.get(sid);
                    String dn = null;
                    if (row != null) {
                        String tempTypeString = (String) row.get("TYPE_STRING");
                        // A foreignSecurityPrincipal is stored with the target type "group"; every
                        // other type is passed through unchanged.
                        if (!tempTypeString.equalsIgnoreCase("foreignSecurityPrincipal")) {
                            valueProps.put("TARGET_TYPE", tempTypeString);
                        } else {
                            valueProps.put("TARGET_TYPE", "group");
                        }
                        dn = (String) row.get("DN_STRING");
                    } else {
                        // A trustee with neither a stored SID row nor a directory lookup result is
                        // reported as not found and skipped, so it is never sent for saving.
                        if (!sidVsDetails.has(sid)) {
                            valueProps.put("RESULT", rb.getString("admp.mgmt.gpo_mgmt.error_object_not_found"));
                            unAuthorizedObjects.add(valueProps);
                            continue;
                        } else {
                            JSONObject temp = sidVsDetails.getJSONObject(sid);
                            valueProps.put("TARGET_TYPE", temp.getString("objectType"));
                            dn = temp.getString("distinguishedName");
                        }
                    }
                    // This swaps the SID-valued name for the resolved account name. It updates
                    // both newlyAdded and newSamVsProps, so the audit and the returned rows are
                    // keyed by the real name rather than the SID.
                    if (valueProps.getProperty("TARGET_NAME").equals(sid)) {
                        String resolvedSam = sidVsDetails.getJSONObject(sid).getString("samAccountName");
                        valueProps.put("TARGET_NAME", resolvedSam);
                        String permString = newlyAdded.get(sid);
                        newlyAdded.put(resolvedSam, permString);
                        newlyAdded.remove(sid);
                        JSONObject newTrustee = newSamVsProps.getJSONObject(sid);
                        newTrustee.put("name", resolvedSam);
                        newSamVsProps.put(resolvedSam, newTrustee);
                        newSamVsProps.remove(sid);
                    }
                    String ouName = StrUtil.getContainerDNFromDN(dn);
                    boolean isAuthorized = true;
                    // Objects in the login's include list are authorized directly; only the others
                    // go through the OU checks.
                    if (!includedArr.contains(dn)) {
                        if (isOUBasedDelegation) {
                            isAuthorized = HelpdeskUtil.isAuthorizedObject(ouName, delegatedOUsForGPODeleg, true);
                        } else {
                            isAuthorized = HelpdeskUtil.isAuthorizedOU(domainName, loginId, ouName);
                        }
                    }
                    if (isAuthorized) {
                        newDelList.add(valueProps);
                    } else {
                        valueProps.put("RESULT", rb.getString("client.reports.ReportMgmtHandler.access_denied"));
                        unAuthorizedObjects.add(valueProps);
                    }
                }
                ArrayList addDeniedList = new ArrayList();
                ArrayList securityFilters = FcJSONUtility.getJsonArrayAsList(params.getJSONArray("filters"));
                ArrayList additionalPermissions = getAdditionalPermsForDelegation(newDelList, securityFilters);
                Properties delegationRes = ADHandlerGPO.saveGPOPermissions(gpoName, newDelList, additionalPermissions, (String) DomainInfoCache.getInstance().getDomainNameVsDomainDNSName().get(domainName), loginId);
                // Results for added and removed trustees are walked together. This matters because
                // a removed trustee can also carry denied permissions that must be reapplied.
                ArrayList nativeDelegationResultList = (ArrayList) delegationRes.getOrDefault("Added", new ArrayList());
                nativeDelegationResultList.addAll((ArrayList) delegationRes.getOrDefault("Removed", new ArrayList()));
                for (Object obj : nativeDelegationResultList) {
                    Properties p = (Properties) obj;
                    String result = p.getProperty("RESULT");
                    String sid = (String) samVsSid.get(p.getProperty("TARGET_NAME"));
                    // Denied permissions are re-added only for trustees whose native update
                    // succeeded and who had denied entries recorded for their SID. The SID comes
                    // from samVsSid through the name the native call returns.
                    if (result.equalsIgnoreCase("success") && delegatedDeniedPerms.has(sid)) {
                        JSONArray permList = (JSONArray) delegatedDeniedPerms.get(sid);
                        Properties doValueProps = new Properties();
                        doValueProps.put("TARGET_NAME", p.getProperty("TARGET_NAME"));
                        doValueProps.put("TARGET_SID", sid);
                        doValueProps.put("INHERIT_TYPE_FLAG", 2L);
                        doValueProps.put("ACE_TYPE", 6L);
                        doValueProps.put("ACE_TYPE_FLAG", 1L);
                        doValueProps.put("SHOULD_REPLACE", String.valueOf(false));
                        doValueProps.put("TARGET_TYPE", "apply");
                        doValueProps.put("IS_RESOLVED", "false");
                        for (int i = 0; i < permList.length(); i++) {
                            // Each denied permission value gets its own cloned property set, so
                            // changing ACCESS_MASK on one entry does not alter the others.
                            Properties newProp = (Properties) doValueProps.clone();
                            newProp.put("ACCESS_MASK", ((Integer) permList.get(i)).longValue());
                            if (permList.get(i).equals(256)) {
                                newProp.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
                            }
                            // Entries are inserted at the front, so the list ends up in the
                            // reverse of the order in which they were visited.
                            addDeniedList.add(0, newProp);
                        }
                    }
                }
                setObjectPermissions(addDeniedList, params, loginId, domainName, rb);
                // Unauthorized and not-found trustees are merged into the "Added" results only
                // when the native call reported no error. That way they show up in the audit
                // alongside the real outcomes.
                if (!delegationRes.containsKey("NativeErrorMsg")) {
                    ArrayList addedList = (ArrayList) delegationRes.get("Added");
                    addedList.addAll(unAuthorizedObjects);
                }
                JSONObject appliedSamVsResultProps = auditDelegationDetails(gpoName, domainName, loginId, hostId, newlyAdded, modified, removed, delegationRes, rb);
                JSONArray appliedJSON = new JSONArray();
                boolean err = false;
                if (!delegationRes.containsKey("NativeErrorMsg")) {
                    Iterator<String> finalKeys = appliedSamVsResultProps.keys();
                    JSONObject newSamVsPerm = new JSONObject();
                    while (finalKeys.hasNext()) {

                        String sam = finalKeys.next();
                        // Each audited result decides what the client sees. A failed add keeps the
                        // trustee out of the returned rows. A failed modify or a failed remove
                        // restores the old row. Only successful non-NONE levels go into the
                        // returned permissions map.
                        Properties p = org.json.Property.toProperties((JSONObject) appliedSamVsResultProps.get(sam));
                        //For added and modified trustees
                        if (!p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                            newSamVsProps.remove(sam);
                            if (p.containsKey("isModified") && Boolean.valueOf(p.getProperty("isModified"))) {
                                newSamVsProps.put(sam, oldSamVsProps.getJSONObject(sam));
                            }
                            err = true;
                        } //For removed trustees
                        else if (p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && !p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                            newSamVsProps.put(sam, oldSamVsProps.getJSONObject(sam));
                            err = true;
                        } else if (!p.getProperty("PERMISSION_LEVEL").equalsIgnoreCase("NONE") && p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                            newSamVsPerm.put(sam, p.getProperty("PERMISSION_LEVEL"));
                        }
                    }
                    delegationResult.put("permissions", CommonUtil.encrypt(newSamVsPerm.toString()));
                    delegationResult.put("delegatedDeniedPermissions", CommonUtil.encrypt(delegatedDeniedPerms.toString()));
                    // Rows are rebuilt in key order, and the "isLast" flag is cleared everywhere
                    // and set on the final row only. This means exactly one returned row carries
                    // it.
                    finalKeys = newSamVsProps.keys();
                    while (finalKeys.hasNext()) {
                        JSONObject tmp = newSamVsProps.getJSONObject(finalKeys.next());
                        tmp.remove("isLast");
                        if(!finalKeys.hasNext())
                            tmp.put("isLast",true);
                        appliedJSON.put(tmp);
                    }
                } else {
                    // When the native call itself failed, nothing is taken as applied, so the
                    // client gets back the rows it sent as the old state.
                    appliedJSON = oldTrusteeRows;
                }
                if (err) {
                    delegationResult.put("msgType", "error");
                    delegationResult.put("msg", rb.getString("admp.mgmt.gpo_mgmt.err_gpo_delegation"));
                } else if (delegationRes.containsKey("NativeErrorMsg")) {
                    delegationResult.put("msgType", "error");
                    delegationResult.put("msg", rb.getString(delegationRes.getProperty("NativeErrorMsg")));
                } else {
                    delegationResult.put("msgType", "success");
                    delegationResult.put("msg", rb.getString("admp.mgmt.gpo_mgmt.success_gpo_delegation"));
                }
                delegationResult.put("trusteeRows", appliedJSON);
                // The same array is returned as both current and old rows, so the next call
                // compares against what was actually applied.
                delegationResult.put("oldTrusteeRows", appliedJSON);
            } else {
                delegationResult.put("msgType", "success");
                delegationResult.put("msg", rb.getString("admp.mgmt.fc_layout_title.text_no_changes_found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delegationResult;
    }
    
    /**
     * This marks every delegation as a replacing entry. For each trustee named in the security
     * filters whose level is not GpoRead, it also returns a non-replacing GpoApply copy. The input
     * list is changed in place.
     */
    public static ArrayList getAdditionalPermsForDelegation(ArrayList delegationList, ArrayList securityFilters){
        ArrayList additionDelegPermisssions = new ArrayList();
        try{
            Iterator itr = delegationList.iterator();
            while(itr.hasNext()){
                Properties delegProps = (Properties) itr.next();
                delegProps.setProperty("SHOULD_REPLACE", String.valueOf(true));
                String trustee = delegProps.getProperty("TARGET_NAME");
                String perm = delegProps.getProperty("PERMISSION_LEVEL");
                // GpoRead trustees listed as filters get no extra GpoApply entry.
                if(!perm.equalsIgnoreCase("GpoRead") && securityFilters.contains(trustee)){
                    Properties newDelegProps = (Properties)delegProps.clone();
                    newDelegProps.setProperty("PERMISSION_LEVEL", "GpoApply");
                    newDelegProps.setProperty("SHOULD_REPLACE", String.valueOf(false));
                    additionDelegPermisssions.add(newDelegProps);
                }
            }
        }catch(Exception e){
                e.printStackTrace();
        }
        return additionDelegPermisssions;
    }

    /**
     * This applies the first selected filter that differs from the originally selected one. It
     * returns null when nothing changed. The "{none}" id sends null properties, which clears the
     * filter.
     */
    public static JSONObject applyWMIFilter(String gpoDN, JSONObject wmiFilter, Long loginId, String domainName, AdventNetResourceBundle rb) throws LocalizedException {

        JSONObject result = null;
        JSONArray availableWMIFilters = wmiFilter.getJSONArray("availableFilters");
        String originalSelected = wmiFilter.getString("originalSelected");
        String appliedWMIFilter = null;
        String wmiName = null;
        for (int i = 0; i < availableWMIFilters.length(); i++) {
            JSONObject tempJSON = availableWMIFilters.getJSONObject(i);
            if (tempJSON.has("isSelected") && tempJSON.getBoolean("isSelected") && !tempJSON.getString("filterId").equalsIgnoreCase(originalSelected)) {
                appliedWMIFilter = tempJSON.getString("filterId");
                wmiName = tempJSON.getString("name");
                break;
            }
        }
        if (appliedWMIFilter != null) {
            JSONObject wmiFilterDetails = new JSONObject();
            Properties wmiFilterProps = null;
            result = new JSONObject();
            // A null wmiFilterProps is what requests removal of the filter.
            if (!appliedWMIFilter.equalsIgnoreCase("{none}")) {
                wmiFilterProps = new Properties();
                wmiFilterProps.put("domain", domainName);
                wmiFilterProps.put("filterId", appliedWMIFilter);
                wmiFilterProps.put("flag", "0");
            }
            try {
                ADHandlerGPO.setWMIFilter(gpoDN, wmiFilterProps, loginId, domainName);
                // On success the selection flags are normalized so only the applied filter is
                // marked, and that filter becomes the new original.
                for (int i = 0; i < availableWMIFilters.length(); i++) {
                    JSONObject tempJSON = availableWMIFilters.getJSONObject(i);
                    if (tempJSON.getString("filterId").equalsIgnoreCase(appliedWMIFilter)) {
                        tempJSON.put("isSelected", true);
                    } else {
                        tempJSON.remove("isSelected");
                    }
                }
                originalSelected = appliedWMIFilter;
                result.put("msgType", "Success");
                result.put("msg", "admp.mgmt.common.text.successfully_modified");
            } catch (LocalizedException le) {
                le.printStackTrace();
                // On failure the flags are reset so only the original filter stays marked
                // selected.
                for (int i = 0; i < availableWMIFilters.length(); i++) {
                    JSONObject tempJSON = availableWMIFilters.getJSONObject(i);
                    if (tempJSON.getString("filterId").equalsIgnoreCase(originalSelected)) {
                        tempJSON.put("isSelected", true);
                    } else {
                        tempJSON.remove("isSelected");
                    }
                }
                if (le.getErrorMsgList() != null) {
                    // The detailed message is preferred; the general message is used only when the
                    // detailed text is empty.
                    String err = le.getMsgFromDetails(rb).isEmpty() ? le.getMessage(rb) : le.getMsgFromDetails(rb);
                    result.put("msg", err);
                    result.put("msgType", "error");
                } else {
                    result.put("msg", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
                    result.put("msgType", "error");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            wmiFilterDetails.put("originalSelected", originalSelected);
            wmiFilterDetails.put("availableFilters", availableWMIFilters);
            wmiFilterDetails.put("wmiName", wmiName);
            result.put("wmiFilter", wmiFilterDetails);
        }
        return result;
    }

 

}
