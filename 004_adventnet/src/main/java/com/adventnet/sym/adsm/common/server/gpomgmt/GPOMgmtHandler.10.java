package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the audit record and the per-target result for a GPO delegation change, and reads the
 * location list that the GPO link screens offer. Every public method catches and prints its own
 * exceptions, so callers never see a failure and only get partial or empty output.
 */
public class GPOMgmtHandler {

    /**
     * Records one audit entry for a GPO delegation change and returns a map from target name to
     * that target's native result Properties. When the native call failed as a whole, the returned
     * object is empty and the audit stores the requested added, removed and modified maps together
     * with ConnectionError=true.
     */
    public static JSONObject auditDelegationDetails(String gpoName, String domainName, Long loginId, String hostId, HashMap<String, String> added, HashMap<String, String> modified, HashMap<String, String> removed, Properties nativeResult, AdventNetResourceBundle rb) {
        JSONObject returnResult = new JSONObject();
        try {
            Hashtable audit_info = new Hashtable();
            ArrayList modifiedAttributeList = new ArrayList();
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            Properties auditprop = new Properties();

            JSONObject finalResult = new JSONObject();

            // The presence of NativeErrorMsg means the whole native call failed, and its value is
            // used as a resource-bundle key for the audit message.
            if (!nativeResult.containsKey("NativeErrorMsg")) {
                //Success
                String errorMessage = rb.getString("admp.mgmt.common.text.successfully_modified");
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11005), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                audit_info.put("object_id", object_id);

                ArrayList addedList = (ArrayList) nativeResult.get("Added");
                ArrayList removedList = (ArrayList) nativeResult.get("Removed");

                JSONObject addedJSON = new JSONObject();
                JSONObject removedJSON = new JSONObject();
                JSONObject modifiedJSON = new JSONObject();
                JSONObject erroredInputs = new JSONObject();
                JSONObject nameVsObjectType = new JSONObject();

                for (Object obj : addedList) {
                    Properties p = (Properties) obj;
                    String sam = p.getProperty("TARGET_NAME");
                    nameVsObjectType.put(sam, p.getProperty("TARGET_TYPE"));
                    // The flag is set on p before p is stored in returnResult, so the caller can
                    // tell a changed permission apart from a new one.
                    if (modified.containsKey(sam)) {
                        p.put("isModified", "true");
                    }
                    // A RESULT other than "Success" holds the per-target error text. A single
                    // failing target switches the overall audit message to the partial-error text,
                    // although the successful targets are still recorded.
                    if (p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                        // A target present in both added and modified is audited as Modified,
                        // using the value from modified.
                        if (modified.containsKey(sam)) {
                            modifiedJSON.put(sam, modified.get(sam));

                        } else {
                            addedJSON.put(sam, added.get(sam));
                        }
                    } else {
                        errorMessage = rb.getString("admp.mgmt.gpo_mgmt.error_occurred_some_inputs");
                        erroredInputs.put(sam, p.getProperty("RESULT"));
                    }
                    returnResult.put(sam, p);
                }

                for (Object obj : removedList) {
                    Properties p = (Properties) obj;
                    String sam = p.getProperty("TARGET_NAME");
                    nameVsObjectType.put(sam, p.getProperty("TARGET_TYPE"));
                    // When the same name appears in both lists, the removed entry's Properties
                    // overwrite the added entry's in returnResult.
                    returnResult.put(sam, p);
                    if (p.getProperty("RESULT").equalsIgnoreCase("Success")) {
                        removedJSON.put(sam, removed.get(sam));
                    } else {
                        errorMessage = rb.getString("admp.mgmt.gpo_mgmt.error_occurred_some_inputs");
                        erroredInputs.put(sam, p.getProperty("RESULT"));
                    }
                }

                finalResult.put("Added", addedJSON);
                finalResult.put("Removed", removedJSON);
                finalResult.put("Modified", modifiedJSON);
                finalResult.put("Error", erroredInputs);
                finalResult.put("nameVsObjectType", nameVsObjectType);
                auditprop.put("ATTRIB_LDAP_NAME", "admp.mgmt.gpo_mgmt.gpo_delegation.permisions");
                auditprop.put("ATTRIB_VALUE", finalResult.toString());
                modifiedAttributeList.add(auditprop);

                // The four empty lists fill argument slots of the audit API that this change does
                // not use.
                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_delegation"), gpoName, domainName, modifiedAttributeList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);
                audit_info.put("error_msg", errorMessage);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            } else {
                //Failed
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(11005), auditDataObj, rb);
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
                audit_info.put("object_id", object_id);

                finalResult.put("Added", new JSONObject(added));
                finalResult.put("Removed", new JSONObject(removed));
                finalResult.put("Modified", new JSONObject(modified));
                finalResult.put("ConnectionError", true);
                auditprop.put("ATTRIB_LDAP_NAME", "admp.mgmt.gpo_mgmt.gpo_delegation.permisions");
                auditprop.put("ATTRIB_VALUE", finalResult.toString());
                modifiedAttributeList.add(auditprop);

                String errorMessage = rb.getString(nativeResult.getProperty("NativeErrorMsg"));
                TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.gpo_delegation"), gpoName, domainName, modifiedAttributeList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), errorMessage, (Long) audit_info.get("object_id"), auditDataObj, rb);

                audit_info.put("error_msg", errorMessage);
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            }
            // Nothing is persisted until this single update, so an exception anywhere above leaves
            // no audit record.
            CommonUtil.getPersistence().update(auditDataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnResult;
    }

    /**
     * Fills response with the GPO-linkable locations in the selected domain that the session user
     * may see. The locations are OUs and the domain itself, included only when
     * ouAndDomainDelegated is true, and sites, included only when siteDelegated is true. The
     * method adds "guidsStr", "locNames" and "currentlyViewingGuids", and appends GUIDs to the
     * existing locClassDetails arrays.
     */
    public static void getLinks(HttpServletRequest request, JSONObject response, boolean ouAndDomainDelegated, boolean siteDelegated) {
        try {
            String selDomain = response.getString("domainName");
            String objGuids = "";
            boolean locNamesPopulated = false;
            HashMap delegatedOUMap = null;

            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList ouList;
            ADMPAuthObject authObject = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
            // With OU-based delegation, the allowed OUs come from the per-action delegation map,
            // which also carries exclusions. Otherwise they come from the user's plain OU list.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(selDomain, GPOConstants.MANAGE_GPO_LINKS_ACTIONID, authObject);
                ouList = new ArrayList(delegatedOUMap.keySet());
            } else {
                ouList = HelpdeskUtil.getOUList(selDomain, loginId);
            }

            boolean showCanonicalName = ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true");
            JSONArray locNames = new JSONArray();

            JSONObject locClassDetails = response.getJSONObject("locClassDetails");
            JSONArray ouObjDetails = locClassDetails.getJSONArray("ouObjDetails");
            JSONArray siteObjDetails = locClassDetails.getJSONArray("siteObjDetails");

            ArrayList<Properties> gpoEnabledObjects = null;

            DataObject linkedObjectsDO = CommonUtil.getPersistence().get("LinkedObjectToGPOs", new Criteria(Column.getColumn("LinkedObjectToGPOs", "GPO_DOMAIN_NAME"), selDomain, 0));

            // Use the stored links unless a fresh read from the directory is requested
            if (!Boolean.parseBoolean(request.getParameter("fromNative")) && !linkedObjectsDO.isEmpty()) {
                gpoEnabledObjects = getLinksFromTable(linkedObjectsDO);
            } else {
                gpoEnabledObjects = ADHandlerGPO.getAllGPOEnabledObjects(selDomain, loginId);
            }

            ArrayList<String> gpoObjGuids = new ArrayList<>();

            if (gpoEnabledObjects != null) {
                for (int i = 0; i < gpoEnabledObjects.size(); i++) {
                    Properties objProps = gpoEnabledObjects.get(i);
                    String objClass = (String) objProps.get("objectClass");
                    String ouDN = (String) objProps.get("dn");

                    if (objClass.equalsIgnoreCase("organizationalUnit") || objClass.equalsIgnoreCase("domainDNS")) {
                        if (ouAndDomainDelegated == false) {
                            continue;
                        }
                        // An empty or null OU list applies no OU restriction, so every OU and
                        // domain link is kept.
                        if (ouList == null || ouList.isEmpty()) {
                            //do nothing
                        } else {
                            boolean isFound = false;
                            if (delegatedOUMap == null) {
                                for (int j = 0; j < ouList.size(); j++) {
                                    // This is a suffix match on the DN, so an allowed OU also
                                    // admits every OU beneath it. For example, "OU=A,OU=B,DC=x"
                                    // matches the allowed "OU=B,DC=x".
                                    if (ouDN.endsWith(ouList.get(j).toString())) {
                                        isFound = true;
                                        break;
                                    }
                                }

                            } else {
                                isFound = HelpdeskUtil.isAuthorizedObject(ouDN, delegatedOUMap, true);
                            }
                            if (!isFound) {
                                continue;
                            }
                        }
                    } else if (objClass.equalsIgnoreCase("site")) {
                        if (siteDelegated == false) {
                            continue;
                        }
                    }

                    // The same object can appear more than once in the link source, so duplicate
                    // GUIDs are skipped to keep guidsStr and locNames one-to-one.
                    if (!gpoObjGuids.contains(objProps.get("objGuid"))) {
                        gpoObjGuids.add((String) objProps.get("objGuid"));
                        if (!objGuids.equals("")) {
                            objGuids = objGuids + ",";
                        }
                        objGuids = objGuids + objProps.get("objGuid");

                        JSONObject curLocDetail = new JSONObject();

                        curLocDetail.put("objectDispName", objProps.get("name"));
                        curLocDetail.put("objectName", objProps.get("name"));

                        if (showCanonicalName) {
                            curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) objProps.get("dn")));
                        }

                        curLocDetail.put("objClass", objClass);
                        curLocDetail.put("inputId", objProps.get("objGuid"));

                        locNames.put(curLocDetail);
                        locNamesPopulated = true;

                        if (objClass.equalsIgnoreCase("site")) {
                            siteObjDetails.put(objProps.getProperty("objGuid").toUpperCase());
                        } else {
                            ouObjDetails.put(objProps.getProperty("objGuid").toUpperCase());
                        }
                    }
                }
                response.put("guidsStr", objGuids);
                response.put("locNames", locNames);
            }

            // When no location passed the filters, objGuids is "" and split yields one empty
            // element, so currentlyViewingGuids holds a single "" rather than being empty.
            String[] arr = objGuids.split(",");
            JSONArray currentlyViewingGuids = FcJSONUtility.getJsonArray(arr);
            response.put("currentlyViewingGuids", currentlyViewingGuids);

            // locNamesPopulated is set whenever a GUID is appended to objGuids, so with the shown
            // loop this condition is never true and syncOUs is not reached from here.
            if (!locNamesPopulated && !objGuids.isEmpty()) {
                syncOUs(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the comma-separated GUIDs in "guidsStr" to display entries by looking in the OU
     * table, then the domain table, then forest sites. Each match is appended to "locNames", and
     * its upper-cased GUID goes to ouObjDetails, or to siteObjDetails for sites. The method
     * requires "guidsStr", "domainName", "locNames" and "locClassDetails" to already be present in
     * response.
     */
    public static void syncOUs(JSONObject response) {
        try {
            String guidsStr = response.getString("guidsStr");
            String selDomain = response.getString("domainName");
            JSONArray locNames = response.getJSONArray("locNames");
            JSONObject locClassDetails = response.getJSONObject("locClassDetails");
            JSONArray ouObjDetails = locClassDetails.getJSONArray("ouObjDetails");
            JSONArray siteObjDetails = locClassDetails.getJSONArray("siteObjDetails");
            String[] arr = guidsStr.split(",");
            boolean showCanonicalName = ADSMPersUtil.getSyMParameter("SHOW_CANONICAL_NAME_OF_OU_TREE_VIEW").equalsIgnoreCase("true");

            DomainHandler.updateDomainDatas(selDomain, CommonUtil.ADMIN_LOGIN_ID, new String[]{"OU"});
            // Operator 8 matches OBJECT_GUID against any value in arr. The OU data for the domain
            // is refreshed just before this query, so newly created OUs are found.
            Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), arr, 8);
            crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "DOMAIN_NAME"), selDomain, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMOUDetails", crit);

            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMOUDetails");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject curLocDetail = new JSONObject();

                    curLocDetail.put("objectDispName", r.get("NAME"));
                    curLocDetail.put("objectName", r.get("NAME"));

                    if (showCanonicalName) {
                        curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) r.get("DISTINGUISHED_NAME")));
                    }

                    curLocDetail.put("objClass", "organizationalUnit");
                    curLocDetail.put("inputId", r.get("OBJECT_GUID"));

                    locNames.put(curLocDetail);
                    ouObjDetails.put(((String) r.get("OBJECT_GUID")).toUpperCase());
                }
            }

            // GUIDs not found among the OUs may belong to domains or sites
            if (locNames.length() < arr.length) {
                DomainUtil.updateDomainGuids();
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
                sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"));
                sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"));
                sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DEFAULT_NAMING_CONTEXT"));
                sq.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_GUID"), arr, 8));

                dataObj = CommonUtil.getPersistence().get(sq);

                if (!dataObj.isEmpty()) {
                    // Only the first matching domain row is used, so a second matching domain GUID
                    // in arr is not added.
                    Row r = dataObj.getRow("ADSMDomainConfiguration");

                    JSONObject curLocDetail = new JSONObject();

                    curLocDetail.put("objectDispName", r.get("DOMAIN_NAME"));
                    curLocDetail.put("objectName", r.get("DOMAIN_NAME"));

                    if (showCanonicalName) {
                        curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) r.get("DEFAULT_NAMING_CONTEXT")));
                    }

                    curLocDetail.put("objClass", "domainDNS");
                    curLocDetail.put("inputId", r.get("DOMAIN_GUID"));

                    locNames.put(curLocDetail);
                    ouObjDetails.put(((String) r.get("DOMAIN_GUID")).toUpperCase());
                }

                // Sites are looked up only while entries are still missing after the OU and domain
                // lookups.
                if (locNames.length() < arr.length) {
                    sq = new SelectQueryImpl(Table.getTable("ADSMForestSites"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "FOREST_ID"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "OBJECT_GUID"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "SITE_NAME"));
                    sq.addSelectColumn(Column.getColumn("ADSMForestSites", "SITE_DN"));
                    sq.setCriteria(new Criteria(Column.getColumn("ADSMForestSites", "OBJECT_GUID"), arr, 8));

                    dataObj = CommonUtil.getPersistence().get(sq);

                    if (!dataObj.isEmpty()) {
                        Iterator it = dataObj.getRows("ADSMForestSites");

                        while (it.hasNext()) {
                            Row r = (Row) it.next();
                            JSONObject curLocDetail = new JSONObject();

                            curLocDetail.put("objectDispName", r.get("SITE_NAME"));
                            curLocDetail.put("objectName", r.get("SITE_NAME"));

                            if (showCanonicalName) {
                                curLocDetail.put("objectNameGrey", StrUtil.getCanonicalFormDNWithoutName((String) r.get("SITE_DN")));
                            }

                            curLocDetail.put("objClass", "site");
                            curLocDetail.put("inputId", r.get("OBJECT_GUID"));

                            locNames.put(curLocDetail);
                            siteObjDetails.put(((String) r.get("OBJECT_GUID")).toUpperCase());
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the stored link rows into the same Properties keys (objGuid, objectClass, name, dn)
     * that the directory read uses. The method returns null, not an empty list, when there are no
     * rows or when reading them fails.
     */
    public static ArrayList<Properties> getLinksFromTable(DataObject linkedObjectDO) {
        ArrayList<Properties> linkedObjectProps = null;

        try {
            Properties prop;
            System.out.println("Getting links from DB");
            Iterator itr = linkedObjectDO.getRows("LinkedObjectToGPOs");

            while (itr.hasNext()) {
                if (linkedObjectProps == null) {
                    linkedObjectProps = new ArrayList<>();
                }

                Row row = (Row) itr.next();
                prop = new Properties();

                prop.put("objGuid", row.get("LINKED_OBJECT_GUID"));
                prop.put("objectClass", row.get("LINKED_OBJECT_CLASS"));
                prop.put("name", row.get("LINKED_OBJECT_NAME"));
                prop.put("dn", row.get("LINKED_OBJECT_DN"));

                linkedObjectProps.add(prop);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return linkedObjectProps;
    }
}
