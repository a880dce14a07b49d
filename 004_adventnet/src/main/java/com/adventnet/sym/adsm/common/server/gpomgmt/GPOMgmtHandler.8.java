package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the security filtering permission lists for GPOs and writes the audit records for GPO
 * scope changes.
 */
public class GPOMgmtHandler {

    /**
     * Collects the additional permissions to apply for security filtering entries whose permission level is NONE.
     *
     * @param sfList              Security filtering entries
     * @param diffListSddl        Deny ACE list; new deny ACEs are inserted at its start
     * @param delPermissions      Delegated permission level per trustee
     * @param deniedPermWithoutSF Denied access masks per SID
     * @param samVsSid            Mapping of Sam Name and corresponding SID
     * @return Hashtable holding "additionalList" and "additionalDeniedList"
     */
    private static Hashtable getAdditionalPermsForSF(ArrayList sfList, ArrayList diffListSddl, JSONObject delPermissions, JSONObject deniedPermWithoutSF, HashMap samVsSid) {
    	
        ArrayList additionalSFListNative = new ArrayList();
        Hashtable additionalPerm=new Hashtable();
        try {
            JSONObject denyPermWithoutSF = deniedPermWithoutSF; //Denied permissions per SID
            JSONObject delegatedPermList = delPermissions;//Delegated permissions per trustee
            Iterator itr = sfList.iterator();
            while (itr.hasNext()) {
                Properties sfProp = (Properties) itr.next();

                String trustee = sfProp.getProperty("TARGET_NAME");
                String sfPerm = sfProp.getProperty("PERMISSION_LEVEL");
                // Every input entry is marked as non-replacing before the branches run, including
                // entries that match neither branch.
                sfProp.setProperty("SHOULD_REPLACE", String.valueOf(false));
                // The first two characters of the mapped SID are dropped, so the deny lookup key
                // matches the SID_STRING form. A trustee missing from samVsSid throws a
                // NullPointerException, which is caught below, and the partial result is returned.
                String sid = ((String) samVsSid.get(trustee)).substring(2);
                // This runs only for NONE entries. Delegated permissions other than GPORead come
                // first; the deny branch is tried only when this one does not match.
                if (sfPerm.equalsIgnoreCase("NONE") && delegatedPermList.has(trustee) && !delegatedPermList.getString(trustee).equalsIgnoreCase("GPORead")) { //If SF None then check whether trustee has any GPO delegated permissions
                    Properties newProp = (Properties) sfProp.clone();
                    newProp.setProperty("PERMISSION_LEVEL", delegatedPermList.getString(trustee)); //GPO delegated permissions
                    additionalSFListNative.add(newProp);
                } else if (sfPerm.equalsIgnoreCase("NONE") && denyPermWithoutSF.has(sid)) {//If denied permissions exist for the trustee, add them again as deny ACEs
                    JSONArray permList = (JSONArray) denyPermWithoutSF.get(sid);
                    Properties doValueProps = new Properties(); //Properties for Deny Apply
                    doValueProps.put("TARGET_NAME", trustee);
                    doValueProps.put("TARGET_SID", sid);
                    doValueProps.put("INHERIT_TYPE_FLAG", 2l);
                    doValueProps.put("ACE_TYPE", 6l);
                    doValueProps.put("ACE_TYPE_FLAG", 1l);
                    doValueProps.put("SHOULD_REPLACE", "false");
                    doValueProps.put("TARGET_TYPE", "apply");
                    doValueProps.put("IS_RESOLVED", "false");
                    // sfPerm is already known to be NONE in this branch, so this GUID is never set
                    // here.
                    if (sfPerm.equalsIgnoreCase("GPOApply")) {
                        doValueProps.put("PERMISSION_GUID", "{EDACFD8F-FFB3-11D1-B41D-00A0C968F939}");
                    }
                    for (int i = 0; i < permList.length(); i++) { //Create ACES for Deny permission list
                        Properties newProp = (Properties) doValueProps.clone();
                        // The JSON number is boxed as Long, so ACCESS_MASK matches the long type
                        // used by the other numeric ACE fields. For example, 131072 becomes
                        // 131072L.
                        newProp.put("ACCESS_MASK", ((int) permList.get(i)) + 0L);
                        // Each deny ACE is inserted at index 0, so deny entries end up ahead of
                        // the existing entries. Within one trustee, the last mask in permList ends
                        // up first.
                        diffListSddl.add(0, newProp);
                    }
                }
            }
            additionalPerm.put("additionalList",additionalSFListNative);
            additionalPerm.put("additionalDeniedList",diffListSddl);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return additionalPerm;
    }


    /**
     * Adds users, groups, computer into the JSONObjects for auditing
     * @param addedOrRemoved JSONObject to hold additional or removed trustees DN
     * @param addedList Trustees list
     * @param domainName Domain whose SID table is looked up
     * @param sidDO SID information
     * @param sidVsDN Mapping of SID and corresponding DN
     * @param samVsSid Mapping of Sam Name and corresponding SID
     * @return Message describing the result
     */
    public static String addAuditDetails(JSONObject addedOrRemoved, final ArrayList addedList, final String domainName, final DataObject sidDO,final JSONObject sidVsDN,HashMap samVsSid, JSONObject commonFailedProps, Properties resultProp, AdventNetResourceBundle rb, ArrayList additionalCommFailProps) {
        // Delegates with a null sidVsAppliedProps, which selects the deny handling.
        return addAuditDetails(addedOrRemoved,addedList,domainName,sidDO,sidVsDN,samVsSid,commonFailedProps,resultProp,rb,additionalCommFailProps, null);
    }

    /**
     * Adds users, groups, computer into the JSONObjects for auditing
     * @param addedOrRemoved JSONObject to hold additional or removed trustees DN
     * @param addedList Trustees list
     * @param domainName Domain whose SID table is looked up
     * @param sidDO SID information
     * @param sidVsDN Mapping of SID and corresponding DN
     * @param samVsSid Mapping of Sam Name and corresponding SID
     * @param sidVsAppliedProps if not null, the sids are updated to this json object from the addedList
     * @return Message describing the result
     */
    public static String addAuditDetails(JSONObject addedOrRemoved, final ArrayList addedList, final String domainName, final DataObject sidDO,final JSONObject sidVsDN,HashMap samVsSid, JSONObject commonFailedProps, Properties resultProp, AdventNetResourceBundle rb, ArrayList additionalCommFailProps, JSONObject sidVsAppliedProps) {
        JSONArray users = new JSONArray();
        JSONArray groups = new JSONArray();
        JSONArray computers = new JSONArray();
        final String sidTableName = CommonUtil.getSIDTableName(domainName);
        Iterator it = addedList.iterator();
        // The message defaults to success, unless resultProp carries NativeErrorMsg. A later
        // failing entry overwrites it, and the last call's value wins.
        String errorMessage = rb.getString("admp.mgmt.common.text.successfully_modified");
        // A null sidVsAppliedProps marks a deny list: entries are keyed by TARGET_SID and the type
        // comes from the SID table row. Otherwise entries are keyed by TARGET_NAME and resolved
        // through samVsSid.
        Boolean isDeny = sidVsAppliedProps == null;
        final String nameKey = isDeny ? "TARGET_SID" : "TARGET_NAME";
        if(resultProp != null && resultProp.containsKey("NativeErrorMsg")){
            errorMessage = resultProp.getProperty("NativeErrorMsg");
        }
        try {
            while (it.hasNext()) {
                Properties p = (Properties) it.next();
                String sid = p.getProperty(nameKey);
                String dn = null;
                if(!isDeny) {
                    sid = (String) samVsSid.get(p.getProperty(nameKey));
                    sidVsAppliedProps.put(sid, p);
                    // The full SID from samVsSid is the key in sidVsAppliedProps, but the first
                    // two characters are dropped before the SID table lookup. For example,
                    // "S-1-5-21-x" becomes "1-5-21-x".
                    sid = sid.substring(2);
                }
                Row row = sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), sid, 0));
                if (row != null) {
                    dn = (String) row.get("DN_STRING");
                } else {
                    // The DN falls back from the SID table to sidVsDN, and then to the raw key, so
                    // every entry has some label to show in the audit.
                    if (sidVsDN.has(sid)) {
                        dn = sidVsDN.getString(sid);
                    } else {
                        dn = p.getProperty(nameKey);
                    }
                }
                // An entry counts as done if it reported success, if its SID is listed in
                // additionalCommFailProps, or if the whole call failed natively. Otherwise it is
                // recorded as a failure, keyed by DN.
                if ((p.containsKey("RESULT") && p.getProperty("RESULT").equalsIgnoreCase("success")) || (additionalCommFailProps.size() > 0 && additionalCommFailProps.contains(sid)) || (resultProp != null && resultProp.containsKey("NativeErrorMsg"))) {
                    String type;
                    if(isDeny) {
                        // In the deny path the type is read from the SID table row, so a SID with
                        // no row there throws a NullPointerException here. The outer catch then
                        // ends the loop, and the remaining entries are skipped.
                        type = (String) row.get("TYPE_STRING");
                    } else {
                        type = p.getProperty("TARGET_TYPE");
                    }
                    if (type.equalsIgnoreCase("user")) {
                        users.put(dn);
                    } else if (type.equalsIgnoreCase("group") || type.equalsIgnoreCase("foreignSecurityPrincipal")) {
                        groups.put(dn);
                    } else if (type.equalsIgnoreCase("computer")) {
                        computers.put(dn);
                    }
                    // A listed trustee name resets the message to success, even if an earlier
                    // entry set the partial-failure message.
                    if (additionalCommFailProps.size() > 0 && additionalCommFailProps.contains(p.getProperty("TARGET_NAME"))) {
                        errorMessage = rb.getString("admp.mgmt.common.text.successfully_modified");
                    }
                } else {
                    errorMessage = rb.getString("admp.mgmt.gpo_mgmt.error_occurred_some_inputs");
                    commonFailedProps.put(dn, rb.getString("jsp.error_message.error_code") + ":" + p.getProperty("ERROR_CODE") + ";" + p.getProperty("RESULT"));
                }
                // The three arrays are attached only once at least one entry has been classified.
                // Otherwise addedOrRemoved stays empty.
                if (users.length() > 0 || groups.length() != 0 || computers.length() != 0) {
                    addedOrRemoved.put("users", users);
                    addedOrRemoved.put("groups", groups);
                    addedOrRemoved.put("computers", computers);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorMessage;
    }


    /**
     * Auditing the scope details
     * @param gpoName Name of the GPO to fill the audit details
     * @param domainName Domain name to fill the audit details
     * @param loginId Login id to fill the audit details
     * @param hostId Host name of the server
     * @param wmiResult Wmi filtering success JSONObject
     * @param securityFilterResult Security filtering result
     * @param nativeDOResult Denied permission results
     * @param newlyAddedPerms User added list
     * @param removedPerms User removed list
     * @param deniedList User denied list(Added only)
     * @param removedDeniedList User denied list(Removed only)
     * @param samVsSid Mapping of SID and SAM account name
     * @param sidVsDN Mapping of SID vs DN
     * @param sidDO Domain SID details
     * @param rb AdventNetResourceBundle instance
     * @param additionalCommFailProps SIDs or names treated as successfully modified
     * @return Mapping of SID and applied properties, or null
     */
    public static JSONObject auditScopeDetails(String gpoName,String domainName,Long loginId,String hostId,JSONObject wmiResult, Properties securityFilterResult, Properties nativeDOResult, ArrayList newlyAddedPerms, ArrayList removedPerms, ArrayList deniedList, ArrayList removedDeniedList, HashMap<String, String> samVsSid, JSONObject sidVsDN,DataObject sidDO, AdventNetResourceBundle rb, ArrayList additionalCommFailProps) {
        JSONObject resultSidVsProps = null;
        try{
            Hashtable audit_info = new Hashtable();
            ArrayList modifiedAttrList = new ArrayList();
            // This one DataObject collects the rows for the WMI, deny and allow audits.
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Properties auditprop = new Properties();
            if(wmiResult != null) {
                String errorMessage = rb.getString(wmiResult.getString("msg"));
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11007), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                audit_info.put("object_id", object_id);
                auditprop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.gpo_mgmt.applied_wmi_filter"));
                auditprop.put("ATTRIB_VALUE", wmiResult.getJSONObject("wmiFilter").getString("wmiName"));
                modifiedAttrList.add(auditprop);
                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_wmi_filtering"), gpoName, domainName, modifiedAttrList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                audit_info.put("error_msg", errorMessage);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            }
            JSONObject result=new JSONObject();
            // The same result object, auditprop and modifiedAttrList are reused for both the deny
            // and allow audits. The deny values are added to modifiedAttrList before the allow
            // record is made.
            if(securityFilterResult != null || nativeDOResult != null) {
                //auditing deny objects
                ArrayList addedList = newlyAddedPerms;
                ArrayList removedList = removedPerms;
                ArrayList addedDeniedList = deniedList;
                ArrayList removedDeniedList1 = removedDeniedList;
                resultSidVsProps = new JSONObject();
                String errorMessage = null;
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11006), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                JSONObject added=new JSONObject();
                JSONObject removed=new JSONObject();
                JSONObject commonFailedProps = new JSONObject();
                // The deny lists come from nativeDOResult only when it has no native error.
                // Otherwise the caller-supplied deniedList and removedDeniedList are audited.
                if(nativeDOResult != null && !nativeDOResult.containsKey("NativeErrorMsg")){
                    addedDeniedList = (ArrayList) nativeDOResult.get("Added");
                    removedDeniedList1 = (ArrayList) nativeDOResult.get("Removed");
                } else if(nativeDOResult != null && additionalCommFailProps.size() < 0 || securityFilterResult != null && securityFilterResult.containsKey("NativeErrorMsg")){
                    result.put("ConnectionError",true);
                }
                if (addedDeniedList != null && addedDeniedList.size() > 0) {
                    errorMessage = addAuditDetails(added, addedDeniedList, domainName, sidDO, sidVsDN, samVsSid, commonFailedProps, nativeDOResult, rb, additionalCommFailProps);
                }

                if (removedDeniedList1 != null && removedDeniedList1.size() > 0) {
                    errorMessage = addAuditDetails(removed, removedDeniedList1, domainName, sidDO, sidVsDN, samVsSid, commonFailedProps, nativeDOResult, rb, additionalCommFailProps);
                }


                result.put("Added",added);
                result.put("Removed",removed);
                result.put("Error",commonFailedProps);

                if((addedDeniedList != null && addedDeniedList.size() > 0) || (removedDeniedList1 != null && removedDeniedList1.size()>0)) {
                    audit_info.put("object_id", object_id);
                    auditprop.put("ATTRIB_LDAP_NAME", "admp.common.title_denied_objects");
                    auditprop.put("ATTRIB_VALUE", result.toString());
                    modifiedAttrList.add(auditprop);
                    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_wmi_filtering"), gpoName, domainName, modifiedAttrList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                    audit_info.put("error_msg", errorMessage);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                // Fresh containers are created so the allow audit does not carry over the deny
                // entries. The keys in result are then overwritten.
                added=new JSONObject();
                removed=new JSONObject();
                commonFailedProps = new JSONObject();
                //Common failed props for security filtering

                if(securityFilterResult != null && !securityFilterResult.containsKey("NativeErrorMsg")){
                    addedList = (ArrayList) securityFilterResult.get("Added");
                    removedList = (ArrayList) securityFilterResult.get("Removed");
                } else if(securityFilterResult != null){
                    result.put("ConnectionError",true);
                }

                // addedList and removedList are dereferenced without a null check, so the caller's
                // lists or the result's "Added" and "Removed" entries must be non-null.
                if (addedList.size() > 0) {
                    errorMessage = addAuditDetails(added,addedList,domainName,sidDO,sidVsDN,samVsSid,commonFailedProps,securityFilterResult,rb,additionalCommFailProps, resultSidVsProps);
                }

                if (removedList.size() > 0) {
                    errorMessage = addAuditDetails(removed,removedList,domainName,sidDO,sidVsDN,samVsSid,commonFailedProps,securityFilterResult,rb,additionalCommFailProps, resultSidVsProps);
                }


                result.put("Added",added);
                result.put("Removed",removed);
                result.put("Error",commonFailedProps);

                if((addedList.size() > 0 || removedList.size() > 0)) {
                    //auditing  allow objects
                    audit_info.put("object_id", object_id);
                    auditprop.put("ATTRIB_LDAP_NAME", "admp.common.title_allowed_objects");
                    auditprop.put("ATTRIB_VALUE", result.toString());
                    modifiedAttrList.add(auditprop);
                    TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_security_filtering"), gpoName, domainName, modifiedAttrList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                    audit_info.put("error_msg", errorMessage);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                // When security filtering fails natively, the SID-to-properties map is discarded,
                // so the caller receives null.
                if(securityFilterResult != null && securityFilterResult.containsKey("NativeErrorMsg")){
                    resultSidVsProps = null;
                }
            }
            // All audit rows collected above are written in a single update at the end. An
            // exception before this point skips the write entirely.
            CommonUtil.getPersistence().update(auditDataObj);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return resultSidVsProps;
    }
}
