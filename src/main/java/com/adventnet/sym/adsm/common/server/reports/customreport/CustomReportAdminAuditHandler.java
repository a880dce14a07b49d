/*
 * Records audit entries for custom reports by comparing a report's old and new JSON definitions
 * and keeping only what differs. fillCustomReportDetails passes one shared map to helpers for the
 * name, description, subcategory, domains and OUs, and per-object conditions, and saves the audit
 * only when that map ends up non-empty. fillSharedCustomReportDetails does the same for the share
 * list and its permissions. Each entry maps an audit setting id to a list of maps flagged old_new
 * false for the old side and true for the new side. Compound entries carry a multiInput map of
 * JSON strings, and the getMultiValue override renders those strings as HTML or pipe-separated
 * text. Every method except fillSettingsData catches and prints its own exceptions, so a failure
 * drops part of the audit instead of reaching the caller.
 */
package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditHandler;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fill methods build the setting maps that AdminAuditUtil.saveAuditDetails stores, and the
 * instance override renders the multiInput values those maps contain.
 */
public class CustomReportAdminAuditHandler extends AdminAuditHandler{
    /**
     * this method to track shared action
     * @param loginId
     * @param newData
     * @param oldData
     * @param reportId
     * @param i18n
     */
    public static void fillSharedCustomReportDetails(Long loginId, JSONObject newData, JSONObject oldData, Integer reportId, AdventNetResourceBundle i18n){
        try{
            // Stays false unless the permission maps below differ, and no audit is saved while it
            // is false.
            boolean isChanged = false;
            //getting old data values
            HashMap<Long,String> oldHDTNames = new HashMap<>(); 
                // Every element of shareWithDetails must have value, permission and fullName. A
                // missing key throws, the outer catch swallows it, and nothing is audited.
                JSONArray oldHDTs = oldData.getJSONArray("shareWithDetails");
                ArrayList<Long> oldHDTsList  = new ArrayList<>();
                ArrayList<String> oldPermissionList  = new ArrayList<>();
                for(int i = 0;i<oldHDTs.length();i++){
                    JSONObject hdtObj = oldHDTs.getJSONObject(i);
                    Long hdtId = hdtObj.getLong("value");
                    oldHDTsList.add(hdtId);
                    oldPermissionList.add(hdtObj.getString("permission"));
                    // The display name is HTML-escaped first, and the escaped text is then used as
                    // the resource lookup key. The translated result is stored by id so the
                    // permission groups can show names instead of ids.
                    String fullName = EscapeUtil.xssSecurityFilterHtmlEscape(hdtObj.getString("fullName"),true);
                    oldHDTNames.put(hdtId,i18n.getString(fullName));
                }
                
                //getting new data values
                HashMap<Long,String> newHDTNames = new HashMap<>(); 
                JSONArray newHDTs = newData.getJSONArray("shareWithDetails");
                ArrayList<Long> newHDTsList  = new ArrayList<>();
                ArrayList<String> newPermissionList  = new ArrayList<>();
                // The new share list is read exactly like the old one, so both sides produce the
                // same shapes of id list, permission list and name map.
                for(int i = 0;i<newHDTs.length();i++){
                    JSONObject hdtObj = newHDTs.getJSONObject(i);
                    Long hdtId = hdtObj.getLong("value");
                    newHDTsList.add(hdtId);
                    newPermissionList.add(hdtObj.getString("permission"));
                    String fullName = EscapeUtil.xssSecurityFilterHtmlEscape(hdtObj.getString("fullName"),true);
                    newHDTNames.put(hdtId,i18n.getString(fullName));
                    
                }
                
                // Pairs index i of the id list with index i of the permission list to build an id
                // to permission map. A repeated id makes Collectors.toMap throw
                // IllegalStateException, which the outer catch swallows, so no share audit is
                // written. The cast depends on toMap producing a HashMap.
                HashMap<Long,String> oldHdtPermissionMap = (HashMap<Long, String>)IntStream.range(0, oldHDTsList.size())
                               .boxed()
                               .collect(Collectors.toMap(oldHDTsList::get, oldPermissionList::get));
                HashMap<Long,String> newHdtPermissionMap = (HashMap<Long, String>)IntStream.range(0, newHDTsList.size())
                .boxed()
                .collect(Collectors.toMap(newHDTsList::get, newPermissionList::get));
                
                // A size difference alone marks a change. Otherwise every old id must map to an
                // equal permission in the new map. Example: old {5:"r"} and new {7:"r"} have the
                // same size, new.get(5) is null, equals fails, and the share is recorded as
                // changed. This comparison is case-sensitive, while the grouping below ignores
                // case.
                if(oldHdtPermissionMap.size()!=newHdtPermissionMap.size()){
                    isChanged = true;
                }else{
                    isChanged = !oldHdtPermissionMap.entrySet().stream()
                            .allMatch(e->e.getValue().equals(newHdtPermissionMap.get(e.getKey())));
                }
                
                // The SHARE_CUSTOM_REPORT entry always holds exactly two settings, the old one
                // first and the new one second, each with a techniciansList under multiInput.
                if (isChanged) {
                    HashMap auditSettingDetails = new HashMap();
                    ArrayList settingsList = new ArrayList();
                    //old values
                    HashMap oldSettings = new HashMap();
                    oldSettings.put("isMultiple", true);
                    oldSettings.put("old_new", false);
                    HashMap multiInputList = new HashMap();
                    List<String> readOnlyHDTs = new ArrayList<>();
                    List<String> writeHDTs = new ArrayList<>();
                    List<String> fullAccessHDTs = new ArrayList<>();
                    JSONObject hdtDetails = new JSONObject();
                    // Splits names by permission code: "r" for read-only, "rw" for read-write, "f"
                    // for full access, ignoring case. An entry with any other code appears in none
                    // of the three lists. Names follow the map's iteration order, not the order of
                    // the input.
                    readOnlyHDTs = oldHdtPermissionMap.entrySet().parallelStream()
                                                       .filter(e->e.getValue().equalsIgnoreCase("r"))
                                                       .map(e->oldHDTNames.get(e.getKey()))
                                                       .collect(Collectors.toList());
                    writeHDTs = oldHdtPermissionMap.entrySet().parallelStream()
                                                       .filter(e->e.getValue().equalsIgnoreCase("rw"))
                                                       .map(e->oldHDTNames.get(e.getKey()))
                                                       .collect(Collectors.toList());
                    fullAccessHDTs = oldHdtPermissionMap.entrySet().parallelStream()
                                                       .filter(e->e.getValue().equalsIgnoreCase("f"))
                                                       .map(e->oldHDTNames.get(e.getKey()))
                                                       .collect(Collectors.toList());
                    // The old side always gets the three-array JSON, even when every list is
                    // empty. Only the new side switches to the no-access key.
                    hdtDetails.put("readOnlyHDTs", FcJSONUtility.listToJSONArray(readOnlyHDTs));
                    hdtDetails.put("writeHDTs", FcJSONUtility.listToJSONArray(writeHDTs));
                    hdtDetails.put("fullAccessHDTs", FcJSONUtility.listToJSONArray(fullAccessHDTs));
                     
                    multiInputList.put("techniciansList", hdtDetails);
                    oldSettings.put("multiInput", multiInputList);
                    settingsList.add(oldSettings);

                    //new values
                    HashMap newSettings = new HashMap();
                    newSettings.put("isMultiple", true);
                    newSettings.put("old_new", true);
                    multiInputList = new HashMap();
                     // The three lists are reassigned from the new map, so the empty check below
                     // sees only the new permissions.
                     readOnlyHDTs = newHdtPermissionMap.entrySet().parallelStream()
                                                       .filter(e->e.getValue().equalsIgnoreCase("r"))
                                                       .map(e->newHDTNames.get(e.getKey()))
                                                       .collect(Collectors.toList());
                    writeHDTs = newHdtPermissionMap.entrySet().parallelStream()
                                                       .filter(e->e.getValue().equalsIgnoreCase("rw"))
                                                       .map(e->newHDTNames.get(e.getKey()))
                                                       .collect(Collectors.toList());
                    fullAccessHDTs = newHdtPermissionMap.entrySet().parallelStream()
                                                       .filter(e->e.getValue().equalsIgnoreCase("f"))
                                                       .map(e->newHDTNames.get(e.getKey()))
                                                       .collect(Collectors.toList());
                    // When no new entry carries r, rw or f, for example when every share was
                    // removed, the value is a resource key string instead of JSON. getMultiValue
                    // recognises this because the string does not start with "{", and translates
                    // it.
                    if(readOnlyHDTs.isEmpty()&&writeHDTs.isEmpty()&&fullAccessHDTs.isEmpty()){
                        multiInputList.put("techniciansList", "admp.adminaudit.schedule_audit.no_access");
                    }else{
                        hdtDetails = new JSONObject();
                        hdtDetails.put("readOnlyHDTs", FcJSONUtility.listToJSONArray(readOnlyHDTs));
                        hdtDetails.put("writeHDTs", FcJSONUtility.listToJSONArray(writeHDTs));
                        hdtDetails.put("fullAccessHDTs", FcJSONUtility.listToJSONArray(fullAccessHDTs));
                         
                        multiInputList.put("techniciansList", hdtDetails);
                        
                    }
                    newSettings.put("multiInput", multiInputList);
                    settingsList.add(newSettings);
                    

                    //add the settings details
                    auditSettingDetails.put(AdminAuditConstants.SHARE_CUSTOM_REPORT, settingsList);
                    // The audit label is the report's stored name, translated. The report id is
                    // widened to long to serve as the audited object id.
                    String reportName = i18n.getString(CustomReportUtil.getReportName(reportId));
                    AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId) , AdminAuditConstants.CUSTOM_REPORT_CATEGORY_ID,
                                            reportName, AdminAuditConstants.ACTION_SHARED, loginId, reportId.longValue(), auditSettingDetails); 
                }
           
            
        }catch(Exception e){
            // Any failure, including a missing JSON key or a duplicate id, ends here and nothing
            // is saved.
            e.printStackTrace();
        }
    }
    
    /**
     * Fill the custom report details for corresponding audit
     * @param loginId
     *            admin login ID
     * @param oldData
     *            old data
     * @param newData
     *            new Data
     * @param action
     *            audit action
     * @param rb
     *            resource bundle
     */
    public static void fillCustomReportDetails(Integer reportId,Long loginId, JSONObject oldData, JSONObject newData, Integer action, AdventNetResourceBundle rb) {
        // Shared by all the helpers below. Each helper adds at most one key: name, description,
        // category, domains, selected OUs or condition.
        HashMap auditSettingsDetails = new HashMap();
        try {
            // newData must contain reportName, description, subCategoryId and domainData, or the
            // strict getters throw and no audit is saved. oldData is read with opt getters or has
            // checks, so an empty old object, as on creation, records only new values.
            final String reportName = newData.getString("reportName");
            final String technicianName = WorkFlowUtil.getFullName(loginId);
            // The new name is compared with oldData's reportName. If the key is absent, the old
            // value is null and only the new name is recorded.
            compareAndFillValues(reportName, oldData, "reportName",
                AdminAuditConstants.CUSTOM_REPORT_NAME, auditSettingsDetails);
            compareAndFillValues(newData.getString("description"), oldData,
                "description", AdminAuditConstants.CUSTOM_REPORT_DESC, auditSettingsDetails);
            // optLong yields 0 when oldData has no subCategoryId. fillSubCategoryValues treats 0
            // as no old subcategory.
            fillSubCategoryValues(newData.getLong("subCategoryId"),
                oldData.optLong("subCategoryId"), AdminAuditConstants.CUSTOM_REPORT_CATEGORY, action, rb,
                auditSettingsDetails);

            // optJSONObject yields null when oldData has no domainData. fillDomainAndOUValues then
            // treats every selected domain as new.
            fillDomainAndOUValues(newData.getJSONObject("domainData"),
                oldData.optJSONObject("domainData"), auditSettingsDetails);
            // Reads the old condition arrays only when action is ACTION_MODIFIED. For any other
            // action the whole report counts as new.
            fillConditionsValues(newData, oldData, action, rb, auditSettingsDetails);
            // A modify that changes nothing leaves the map empty, so no audit row is written.
            if (!auditSettingsDetails.isEmpty()) {
                AdminAuditUtil.saveAuditDetails(technicianName,  AdminAuditConstants.CUSTOM_REPORT_CATEGORY_ID, reportName,
                        action, loginId, reportId.longValue(), auditSettingsDetails);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Translates both subcategory ids into names through the ADSMSubCategory table and records the
	 * pair. The old name is looked up only for a modify with a non-zero old id. Otherwise it stays
	 * null and only the new name can be recorded.
	 */
	private static void fillSubCategoryValues(Long subCategoryId,Long oldSubCategoryId,Long settingsId,Integer action, AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
         try {
			DataObject dataObj;
			// Stays "" when no row matches the new id. With a null old name, fillSettingsData then
			// skips both sides and writes nothing.
			String newSubCategoryName = "";
			dataObj = CommonUtil.getPersistence().get("ADSMSubCategory", new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0));
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMSubCategory");
				newSubCategoryName = rb.getString((String) r.get("SUB_CATEGORY_NAME"));
			}
			// null, not "", so fillSettingsData sees no old value on creation or when the old id
			// was 0.
			String oldSubCategoryName = null;
			if(action.equals(AdminAuditConstants.ACTION_MODIFIED) && oldSubCategoryId!=0) {
				dataObj = CommonUtil.getPersistence().get("ADSMSubCategory", new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), oldSubCategoryId, 0));
				if (!dataObj.isEmpty()) {
					Row r = dataObj.getFirstRow("ADSMSubCategory");
					oldSubCategoryName = rb.getString((String) r.get("SUB_CATEGORY_NAME"));
				}
			}
			fillSettingsData(oldSubCategoryName, newSubCategoryName, settingsId, auditSettingsDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
    /**
     * Compares domain selections and their OU scope, adding a CUSTOM_REPORT_DOMAINS entry when the
     * domain list itself differs and CUSTOM_REPORT_SELECTED_OUS entries for each domain whose OUs
     * or exclude-child flag changed. Domains are matched by DN after conversion through
     * DomainHandler.getDomainDNName.
     */
    private static void fillDomainAndOUValues(JSONObject newDomainOUProps, JSONObject oldData,
            HashMap auditSettingsDetails) {
        try {
            // A null oldData, as on creation, gives an empty old list, so every new domain appears
            // on the new side only.
            final JSONArray oldDomains = oldData != null ? oldData.getJSONArray("selectedDomains")
                : new JSONArray();
            final JSONArray newDomains = newDomainOUProps.getJSONArray("selectedDomains");
            HashMap<String, List> oldDomainOUMap = new HashMap<>();
            HashMap<String, List> newDomainOUMap = new HashMap<>();
            HashMap<String, Boolean> oldExcludeOUMap = new HashMap<>();
            HashMap<String, Boolean> newExcludeOUMap = new HashMap<>();
            HashSet<String> totalDomainList = new HashSet<>();
            // For each old domain, its OU DNs and exclude-child flag are read from maps keyed by
            // the domain DN. A domain without an entry in domainVsOUList or domainVsExcludeChildOU
            // throws, and the catch below stops the whole domain and OU audit. totalDomainList
            // collects the union of both sides.
            StreamSupport.stream(oldDomains.spliterator(), false)
                .map(e -> DomainHandler.getDomainDNName((String) e)).forEach((String oldDomainDN) -> {
                    final JSONArray domainVsOUList = oldData.getJSONObject("domainVsOUList")
                        .getJSONArray(oldDomainDN);
                    final List<String> ouDNList = StreamSupport.stream(domainVsOUList.spliterator(), false).map(e -> (JSONObject) e)
                        .map(e -> e.getString("ouDN")).collect(Collectors.toList());
                    oldDomainOUMap.put(oldDomainDN, ouDNList);
                    oldExcludeOUMap.put(oldDomainDN,
                        oldData.getJSONObject("domainVsExcludeChildOU").getBoolean(oldDomainDN));
                    totalDomainList.add(oldDomainDN);
                });
            // The new side fills its own maps in the same way, so a domain present on only one
            // side has null values in the other side's maps.
            StreamSupport.stream(newDomains.spliterator(), false).map(e -> DomainHandler.getDomainDNName((String) e))
                .forEach((String domainDN) -> {
                    final JSONArray domainVsOUList = newDomainOUProps.getJSONObject("domainVsOUList")
                        .getJSONArray(domainDN);
                    final List<String> ouDNList = StreamSupport.stream(domainVsOUList.spliterator(), false).map(e -> (JSONObject) e)
                        .map(e -> e.getString("ouDN")).collect(Collectors.toList());
                    newDomainOUMap.put(domainDN, ouDNList);
                    newExcludeOUMap.put(domainDN,
                        newDomainOUProps.getJSONObject("domainVsExcludeChildOU").getBoolean(domainDN));
                    totalDomainList.add(domainDN);
                });
            final ArrayList settingsList = new ArrayList();
            // Each domain in the union is judged separately, but all of them write into the same
            // settingsList.
            totalDomainList.forEach((String domainDn) -> {
                final List<String> oldDomainOUList = oldDomainOUMap.get(domainDn);
                final List<String> newDomainOUList = newDomainOUMap.get(domainDn);
                final Boolean oldExcludeOU = oldExcludeOUMap.get(domainDn);
                final Boolean newExcludeOU = newExcludeOUMap.get(domainDn);
                boolean isChanged = false;
                // Sorting the domain names first means a reordering alone is not reported. The
                // comparison is repeated for every domain, so when the lists differ the same
                // domain entry is rewritten each time with identical values.
                ArrayList oldDomainsList = (ArrayList) FcJSONUtility.getJsonArrayAsList(oldDomains).stream().sorted()
                    .collect(Collectors.toList());
                ArrayList newDomainsList = (ArrayList) FcJSONUtility.getJsonArrayAsList(newDomains).stream().sorted()
                    .collect(Collectors.toList());
                // Checks in order: a change in the domain list; then, for a domain on both sides,
                // a different OU list or flipped exclude flag; then a domain present on only one
                // side. Any of these sets isChanged.
                if (CommonUtil.isDiffList(oldDomainsList, newDomainsList)) {
                    fillSettingsData(StrUtil.getCommaSeperatedString(oldDomains, null),
                        StrUtil.getCommaSeperatedString(newDomains, null), AdminAuditConstants.CUSTOM_REPORT_DOMAINS,
                        auditSettingsDetails);
                    isChanged = true;
                } else if (((oldDomainOUList != null) && (newDomainOUList != null)
                    && CommonUtil.isDiffList(new ArrayList<>(oldDomainOUList), new ArrayList<>(newDomainOUList)))
                    || ((oldExcludeOU != null) && (newExcludeOU != null) && !oldExcludeOU.equals(newExcludeOU))) {
                    isChanged = true;
                } else if ((oldDomainOUList == null) || (newDomainOUList == null) || (oldExcludeOU == null)
                    || (newExcludeOU == null)) {
                    isChanged = true;
                }
                if (isChanged) {
                    JSONObject ouSettings = new JSONObject();
                    HashMap multiInputs = new HashMap();
                    final HashMap oldSettings = new HashMap();
                    boolean canAuditOuChange = false;
                    // Turns an OU DN into its display path. The naming context is the DN from its
                    // first "DC=", so each OU DN is expected to contain DC=. Example:
                    // "OU=Sales,DC=corp,DC=local" gives "DC=corp,DC=local".
                    final Function<String, String> ouFunc = (dn) -> {
                        final String defaultNamingContext = dn.substring(dn.indexOf("DC="));
                        return OUUtil.getOULocationProp(DomainUtil.getDomainName(domainDn), dn, defaultNamingContext).getProperty("OU_PATH");
                    };

                    // OU details are written only when both sides have the domain and its OU list
                    // or flag differs, or when the domain is new. A domain present only on the old
                    // side leaves canAuditOuChange false, so its removal shows only through the
                    // domain entry.
                    if (((oldDomainOUList != null) && (newDomainOUList != null)
                        && (CommonUtil.isDiffList(new ArrayList<>(oldDomainOUList), new ArrayList<>(newDomainOUList))
                            || ((oldExcludeOU != null) && (newExcludeOU != null) && !oldExcludeOU.equals(newExcludeOU))))) {
                        canAuditOuChange = true;
                    } else if ((oldDomainOUList == null) && (newDomainOUList != null)) {
                        canAuditOuChange = true;
                    }

                    // The old OU side exists only when the domain had old OU data. Because the OU
                    // list and the flag are stored together, oldExcludeOU is non-null here.
                    if ((oldDomainOUList != null) && canAuditOuChange) {
                        List ouList = new ArrayList();
                        // An empty OU list means the whole domain was selected, so it is shown
                        // with the all-OUs resource key.
                        if (oldDomainOUList.isEmpty()) {
                            ouList.add("admp.deleg.hdt_deleg.cre_role.action_name.all_ous");
                        } else {
                            ouList = (List) oldDomainOUList.stream().map(ouFunc::apply).collect(Collectors.toList());
                        }
                        ouSettings.put("ou_list", FcJSONUtility.listToJSONArray(ouList).toString());
                        ouSettings.put("exclude_childou", oldExcludeOU.toString());
                        // ouProp is stored as a JSON string with ou_list and exclude_childou.
                        // getMultiValue parses it back under the same key names.
                        multiInputs.put("ouProp", ouSettings.toString());
                        oldSettings.put("multiInput", multiInputs);
                        oldSettings.put("isMultiple", true);
                        // variable holds the domain name, so each old and new pair in the shared
                        // list is labelled by domain.
                        oldSettings.put("variable", DomainUtil.getDomainName(domainDn));
                        oldSettings.put("old_new", false);
                        settingsList.add(oldSettings);
                    }
                    ouSettings = new JSONObject();
                    multiInputs = new HashMap();
                    final HashMap newSettings = new HashMap();

                    // For a newly added domain only this new entry is written, because no old OU
                    // list exists.
                    if ((newDomainOUList != null) && canAuditOuChange) {
                        List ouList = new ArrayList();
                        if (newDomainOUList.isEmpty()) {
                            ouList.add("admp.deleg.hdt_deleg.cre_role.action_name.all_ous");
                        } else {
                            ouList = (List) newDomainOUList.stream().map(ouFunc::apply).collect(Collectors.toList());
                        }
                        ouSettings.put("ou_list", FcJSONUtility.listToJSONArray(ouList).toString());
                        ouSettings.put("exclude_childou", newExcludeOU.toString());
                        multiInputs.put("ouProp", ouSettings.toString());
                        newSettings.put("multiInput", multiInputs);
                        newSettings.put("variable", DomainUtil.getDomainName(domainDn));
                        newSettings.put("isMultiple", true);
                        newSettings.put("old_new", true);
                        settingsList.add(newSettings);
                    }
                    // The same list object is stored again under the key, so it ends up holding
                    // the pairs for every changed domain.
                    auditSettingsDetails.put(AdminAuditConstants.CUSTOM_REPORT_SELECTED_OUS, settingsList);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Compares per-object report conditions: selected columns, LDAP filters, checked management
     * actions, quick filter config, LDAP query and DB filters. Each is collected into a map keyed
     * by object id, old side first (modify only) and then new. The maps are compared over the
     * union of object ids, producing one CUSTOM_REPORT_CONDITION entry that holds old, new and
     * removed-object settings.
     */
    private static void fillConditionsValues(JSONObject newData,JSONObject oldData,Integer action,AdventNetResourceBundle rb, HashMap auditSettingsDetails) {
        try {
            // selectObjectTypes may be absent and counts as empty. ldapFilterDetails,
            // selectedCols, mgmtActions, reportDataList, ldapQueries and dbFilterDetails are read
            // with strict getters, and a missing one throws and records no conditions.
            JSONArray oldSelObjects = oldData.has("selectObjectTypes") ? oldData.getJSONArray("selectObjectTypes") : new JSONArray();
            JSONArray newSelObjects = newData.has("selectObjectTypes") ? newData.getJSONArray("selectObjectTypes") : new JSONArray();
            HashMap<Integer, List> oldSelColMap = new HashMap<>();
            HashMap<Integer, List> newSelColMap = new HashMap<>();
            HashMap<Integer,ArrayList<ColumnFilter>> oldLdapFilterMap = new HashMap<>();
            HashMap<Integer, ArrayList<ColumnFilter>> newLdapFilterMap = new HashMap<Integer, ArrayList<ColumnFilter>>();
            HashMap<Integer, List> oldMgmtActionMap = new HashMap<>();
            HashMap<Integer, List> newMgmtActionMap = new HashMap<Integer, List>();
            HashMap<Integer, ReportFilterConfig> oldRfConfigMap = new HashMap<>();
            HashMap<Integer, ReportFilterConfig> newRfConfigMap = new HashMap<Integer, ReportFilterConfig>();
            HashMap<Integer, String> oldLdapMap = new HashMap<>();
            HashMap<Integer, String> newLdapMap = new HashMap<Integer, String>();
            HashMap<Integer,ArrayList<ColumnFilter>> oldDBFilterMap = new HashMap<>();
            HashMap<Integer, ArrayList<ColumnFilter>> newDBFilterMap = new HashMap<Integer, ArrayList<ColumnFilter>>();
            
            // newObjList holds ids still selected, and totalObjList holds ids selected on either
            // side. An id found only in the second is treated as removed.
            HashSet<Integer> newObjList = new HashSet<>();
            HashSet<Integer> totalObjList = new HashSet<>();
            
            // The old maps stay empty for any action other than modify. For a created report,
            // every object therefore shows null old values.
            if (action.equals(AdminAuditConstants.ACTION_MODIFIED)) {
                //old object conditions
                StreamSupport.stream(oldData.getJSONArray("ldapFilterDetails").spliterator(), false)
                .map(e -> (JSONObject) e).forEach((JSONObject filterDetails) -> {
                    final JSONArray filterArray = filterDetails.getJSONArray("filters");
                    ArrayList<ColumnFilter> columnFilterList = new ArrayList<ColumnFilter>();
                    for (int i = 0; i < filterArray.length(); i++) {
                        ColumnFilter columnFilter = new ColumnFilter();
                        columnFilter.init(filterArray.getJSONObject(i));
                        columnFilterList.add(columnFilter);
                    }
                    // Each object's filters become ColumnFilter instances so they can be compared
                    // through getAttribId and equals and serialized again later.
                    oldLdapFilterMap.put(filterDetails.getInt("objectId"), columnFilterList);
                 });

                //getting selected column details old data
                StreamSupport.stream(oldData.getJSONArray("selectedCols").spliterator(), false)
                .map(e -> (JSONObject) e).forEach((JSONObject selColObj) -> {
                    final String[] selColArray = StreamSupport
                            .stream(selColObj.getJSONArray("cols").spliterator(), false)
                            .map(e -> String.valueOf(e)).toArray(String[]::new);
                    // Column ids are converted to attribute display names before comparison, so
                    // the stored and displayed lists both use names.
                    final List<String> selColList = ReportAttributesUtil.getAttributeNameList(selColArray, "ATTRIB_DISP_NAME");
                    oldSelColMap.put(selColObj.getInt("objectId"), selColList);
                   
                 });
                //getting management action details old data
                StreamSupport.stream(oldData.getJSONArray("mgmtActions").spliterator(), false)
                .map(e -> (JSONObject) e).forEach((JSONObject mgmtActionObj) -> {
                    final JSONArray mgmtActions = new JSONArray();
                    StreamSupport.stream(mgmtActionObj.getJSONArray("actions").spliterator(), false)
                        .map(e -> (JSONObject) e).forEach((JSONObject actionObj) -> {
                            // Only actions with IS_CHECKED true are kept, by MENU_NAME. An object
                            // with none checked gets no map entry, so "none checked" and "absent"
                            // compare the same.
                            if (actionObj.getBoolean("IS_CHECKED")) {
                                mgmtActions.put(actionObj.getString("MENU_NAME"));
                            }
                        });
                    if (!mgmtActions.isEmpty()) {
                        List<String> mgmtActionList = StreamSupport.stream(mgmtActions.spliterator(), false).map(e -> (String) e)
                            .collect(Collectors.toList());
                        oldMgmtActionMap.put(mgmtActionObj.getInt("objectId"), mgmtActionList);
                    }
                });
                //getting report filter details old data
              
                StreamSupport.stream(oldData.getJSONArray("reportDataList").spliterator(), false)
                .map(e -> (JSONObject) e).forEach((JSONObject advFilterObj) -> {
                    // An empty rfConfig object, serialized as "{}", means no quick filter and is
                    // stored as null.
                    final String rfConfigStr = advFilterObj.getJSONObject("rfConfig").toString();
                    ReportFilterConfig rfConfig = null;
                    if ((rfConfigStr != null) && !rfConfigStr.equals("{}")) {
                        rfConfig = new ReportFilterConfig(rfConfigStr);
                        rfConfig.init();
                    }
                    oldRfConfigMap.put(advFilterObj.getInt("objectId"), rfConfig);
                });
                
                // Each element must be a JSON integer, and ldapQueries needs an entry for each
                // selected object, keyed by the id as a string.
                StreamSupport.stream(oldSelObjects.spliterator(), false).map(e -> (Integer) e).forEach((Integer objectId) -> {
                    final String ldapQuery = oldData.getJSONObject("ldapQueries").getString(String.valueOf(objectId));
                    oldLdapMap.put(objectId, ldapQuery);
                    totalObjList.add(objectId);
                });
              //old DB filters
                StreamSupport.stream(oldData.getJSONArray("dbFilterDetails").spliterator(), false)
                .map(e -> (JSONObject) e).forEach((JSONObject filterDetails) -> {
                    final JSONArray filterArray = filterDetails.getJSONArray("filters");
                    ArrayList<ColumnFilter> columnFilterList = new ArrayList<ColumnFilter>();
                    for (int i = 0; i < filterArray.length(); i++) {
                        ColumnFilter columnFilter = new ColumnFilter();
                        columnFilter.init(filterArray.getJSONObject(i));
                        columnFilterList.add(columnFilter);
                    }
                    // DB filters are kept apart from LDAP filters because each is compared and
                    // displayed under its own key.
                    oldDBFilterMap.put(filterDetails.getInt("objectId"), columnFilterList);
                 });

                
                }
            //new object conditions
            StreamSupport.stream(newData.getJSONArray("ldapFilterDetails").spliterator(), false)
            .map(e -> (JSONObject) e).forEach((JSONObject filterDetails) -> {
                final JSONArray filterArray = filterDetails.getJSONArray("filters");
                ArrayList<ColumnFilter> columnFilterList = new ArrayList<ColumnFilter>();
                for (int i = 0; i < filterArray.length(); i++) {
                    JSONObject filter = filterArray.getJSONObject(i);
                    ColumnFilter columnFilter = new ColumnFilter();
                    columnFilter.init(filter);
                    columnFilterList.add(columnFilter);
                }
                newLdapFilterMap.put(filterDetails.getInt("objectId"), columnFilterList);
             });
            
            //new selected columns
            StreamSupport.stream(newData.getJSONArray("selectedCols").spliterator(), false)
            .map(e -> (JSONObject) e).forEach((JSONObject selColObj) -> {
                final String[] selColArray = StreamSupport
                        .stream(selColObj.getJSONArray("cols").spliterator(), false)
                        .map(e -> String.valueOf(e)).toArray(String[]::new);
                final List<String> selColList = ReportAttributesUtil.getAttributeNameList(selColArray, "ATTRIB_DISP_NAME");
                newSelColMap.put(selColObj.getInt("objectId"), selColList);
            });
            StreamSupport.stream(newData.getJSONArray("mgmtActions").spliterator(), false)
            .map(e -> (JSONObject) e).forEach((JSONObject mgmtActionObj) -> {
                final JSONArray mgmtActions = new JSONArray();
                StreamSupport.stream(mgmtActionObj.getJSONArray("actions").spliterator(), false)
                    .map(e -> (JSONObject) e).forEach((JSONObject actionObj) -> {
                        if (actionObj.getBoolean("IS_CHECKED")) {
                            mgmtActions.put(actionObj.getString("MENU_NAME"));
                        }
                    });
                if (!mgmtActions.isEmpty()) {
                    List<String> mgmtActionList = StreamSupport.stream(mgmtActions.spliterator(), false).map(e -> (String) e)
                        .collect(Collectors.toList());
                    newMgmtActionMap.put(mgmtActionObj.getInt("objectId"), mgmtActionList);
                }
            });
            StreamSupport.stream(newData.getJSONArray("reportDataList").spliterator(), false)
            .map(e -> (JSONObject) e).forEach((JSONObject advFilterObj) -> {
                final String rfConfigStr = advFilterObj.getJSONObject("rfConfig").toString();
                ReportFilterConfig rfConfig = null;
                if ((rfConfigStr != null) && !rfConfigStr.equals("{}")) {
                    rfConfig = new ReportFilterConfig(rfConfigStr);
                    rfConfig.init();
                }
                newRfConfigMap.put(advFilterObj.getInt("objectId"), rfConfig);
            });

            // Adds each new id to both sets. The difference between the two sets marks removed
            // objects.
            StreamSupport.stream(newSelObjects.spliterator(), false).map(e -> (Integer) e).forEach((Integer objectId) -> {
                final String ldapQuery = newData.getJSONObject("ldapQueries").getString(String.valueOf(objectId));
                newLdapMap.put(objectId, ldapQuery);
                totalObjList.add(objectId);
                newObjList.add(objectId);
            });
            //new db filters
            StreamSupport.stream(newData.getJSONArray("dbFilterDetails").spliterator(), false)
            .map(e -> (JSONObject) e).forEach((JSONObject filterDetails) -> {
                final JSONArray filterArray = filterDetails.getJSONArray("filters");
                ArrayList<ColumnFilter> columnFilterList = new ArrayList<ColumnFilter>();
                for (int i = 0; i < filterArray.length(); i++) {
                    JSONObject filter = filterArray.getJSONObject(i);
                    ColumnFilter columnFilter = new ColumnFilter();
                    columnFilter.init(filter);
                    columnFilterList.add(columnFilter);
                }
                newDBFilterMap.put(filterDetails.getInt("objectId"), columnFilterList);
             });
            
            // comparing old and new conditions of every selected object
            ArrayList settingsList = new ArrayList(); 
            totalObjList.forEach((Integer objectId) -> {
                // The object's display name labels its old and new settings through the variable
                // key.
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                String objectName = objectClass.getObjectDispName();

                List<String> oldSelColList = oldSelColMap.get(objectId);
                List<String> newSelColList = newSelColMap.get(objectId);
                
                ArrayList<ColumnFilter> oldLdapFilterColumnList = oldLdapFilterMap.get(objectId);
                ArrayList<ColumnFilter> newLdapFilterColumnList = newLdapFilterMap.get(objectId);
                
                List<String> oldMgmtList = oldMgmtActionMap.get(objectId);
                List<String> newMgmtList = newMgmtActionMap.get(objectId);
                
               
                
                ReportFilterConfig oldRfConfig = oldRfConfigMap.get(objectId);
                //a report filter with report id 0 counts as no filter
                if((oldRfConfig != null) && (oldRfConfig.getReportId()==0)){
                    oldRfConfig = null;
                }
                ReportFilterConfig newRfConfig = newRfConfigMap.get(objectId);
                if((newRfConfig != null) && (newRfConfig.getReportId()==0)){
                    newRfConfig = null;
                }
                String oldLdapQuery = oldLdapMap.get(objectId);
                String newLdapQuery = newLdapMap.get(objectId);
                
                ArrayList<ColumnFilter> oldDBFilterColumnList = oldDBFilterMap.get(objectId);
                ArrayList<ColumnFilter> newDBFilterColumnList = newDBFilterMap.get(objectId);
                
                Boolean isChanged = false;
                Boolean isSelColChanged = false;
                Boolean isLdapFilterChanged = false;
                Boolean isMgmtActionChanged = false;
                Boolean isRfConfigChanged = false;
                Boolean isLdapQueryChanged = false;
                Boolean isDBFilterChanged = false;
                Boolean isObjectRemoved = false;
                // A removed object is never compared field by field. Every change flag stays
                // false, and only the removal marker below is written.
                if(!newObjList.contains(objectId)) {
                    isChanged = true;
                    isObjectRemoved = true;
                }else {
                    // Selected columns count as changed when either side is missing, so on
                    // creation this is always true. Unlike management actions, both sides missing
                    // also counts.
                    if(((oldSelColList == null) || (newSelColList == null)) || ((oldSelColList != null) && (newSelColList != null) && CommonUtil.isDiffList(new ArrayList<>(oldSelColList), new ArrayList<>(newSelColList)))) {
                        isSelColChanged = true;
                    }
                    // Filter lists differ when exactly one side exists, when sizes differ, or when
                    // compareFilterComponent finds a mismatch. Example: two old filters against
                    // three new ones differ on size alone. compareFilterComponent is reached only
                    // when sizes are equal.
                    if((oldLdapFilterColumnList == null && newLdapFilterColumnList != null) ||
                            (oldLdapFilterColumnList != null && newLdapFilterColumnList == null) ||
                            (oldLdapFilterColumnList != null && ((oldLdapFilterColumnList.size() != newLdapFilterColumnList.size()) ||
                            compareFilterComponent(oldLdapFilterColumnList,newLdapFilterColumnList)))) {
                        isLdapFilterChanged = true;
                    }
                    // Exactly one missing list, or two lists with different contents, counts as a
                    // change. Both missing does not.
                    if(((oldMgmtList != null) && newMgmtList == null) || ((oldMgmtList == null) && (newMgmtList != null)) ||
                            ((oldMgmtList != null) && newMgmtList != null && CommonUtil.isDiffList(new ArrayList<>(oldMgmtList), new ArrayList<>(newMgmtList)))) {
                        isMgmtActionChanged = true;
                    }
                    
                    // Relies on ReportFilterConfig.equals. Configs for report id 0 were nulled
                    // above, so they compare as absent.
                    if(((oldRfConfig != null) && newRfConfig == null) || ((oldRfConfig == null) && newRfConfig != null)||(oldRfConfig != null && newRfConfig != null && !oldRfConfig.equals(newRfConfig))) {
                        isRfConfigChanged = true;
                    }
                    
                    // Query text is compared ignoring case, and a missing query on either side
                    // counts as changed.
                    if(((oldLdapQuery == null) || newLdapQuery == null) || ((oldLdapQuery != null) && (newLdapQuery != null) && !oldLdapQuery.equalsIgnoreCase(newLdapQuery))) {
                        isLdapQueryChanged = true;
                    }
                    if((oldDBFilterColumnList == null && newDBFilterColumnList != null) ||
                            (oldDBFilterColumnList != null && newDBFilterColumnList == null) ||
                            (oldDBFilterColumnList != null && ((oldDBFilterColumnList.size() != newDBFilterColumnList.size()) ||
                            compareFilterComponent(oldDBFilterColumnList,newDBFilterColumnList)))) {
                        isDBFilterChanged = true;
                    }
                    if(isSelColChanged || isLdapFilterChanged || isMgmtActionChanged || isRfConfigChanged || isLdapQueryChanged || isDBFilterChanged) {
                        isChanged = true;
                    }
                  
                }
               
                if(isChanged) {
                    //old value
                    JSONObject objectSetting = new JSONObject();
                    HashMap multiInputs = new HashMap();
                    final HashMap oldSettings = new HashMap();
                    // On modify, the old side lists only the fields that changed and existed
                    // before. Empty old filter lists are left out, and getMultiValue then shows
                    // nothing for them.
                    if(action.equals(AdminAuditConstants.ACTION_MODIFIED)) {
                        if(((oldSelColList != null) &&isSelColChanged)) {
                            objectSetting.put("selectedColumns", FcJSONUtility.listToJSONArray(oldSelColList).toString());
                        }
                        if((oldLdapFilterColumnList != null && oldLdapFilterColumnList.size() >0) &&isLdapFilterChanged) {
                            objectSetting.put("ldapColumnFilter", getColumnFilterJSONArray(oldLdapFilterColumnList));
                        }
                        if((oldMgmtList != null &&isMgmtActionChanged)) {
                            objectSetting.put("mgmtActions", FcJSONUtility.listToJSONArray(oldMgmtList).toString());
                        }
                        if(((oldRfConfig != null) &&isRfConfigChanged)){
                            objectSetting.put("rfConfig", getReportConfigDetails(oldRfConfig, rb));
                        }
                        if(((oldLdapQuery != null) &&isLdapQueryChanged)) {
                            objectSetting.put("ldapQueries", oldLdapQuery);
                        }
                        if((oldDBFilterColumnList != null && oldDBFilterColumnList.size() >0) &&isDBFilterChanged) {
                            objectSetting.put("dbColumnFilter", getColumnFilterJSONArray(oldDBFilterColumnList));
                        }
                        // Nothing is added for the old side when no field qualifies, for example
                        // for an object newly added during a modify.
                        if(!objectSetting.isEmpty()) {
                            multiInputs.put("objectCondition", objectSetting.toString()); 
                            oldSettings.put("multiInput", multiInputs);
                            oldSettings.put("isMultiple", true);
                            oldSettings.put("variable", objectName);
                            oldSettings.put("old_new", false);
                            settingsList.add(oldSettings);
                        }
                    }
                    
                    
                    if(!isObjectRemoved) {
                        multiInputs = new HashMap();
                        final HashMap newSettings = new HashMap();
                        //add new values
                        objectSetting = new JSONObject();
                        
                        // On creation every field is written, changed or not, so the audit shows
                        // the full initial conditions.
                        if(isSelColChanged || action.equals(AdminAuditConstants.ACTION_CREATED)) {
                            objectSetting.put("selectedColumns", newSelColList.toString()); 
                        }
                        if(isLdapFilterChanged || action.equals(AdminAuditConstants.ACTION_CREATED)) {
                            objectSetting.put("ldapColumnFilter", getColumnFilterJSONArray(newLdapFilterColumnList));
                        }
                        if(isMgmtActionChanged || action.equals(AdminAuditConstants.ACTION_CREATED)) {
                            // A null management list is written as an empty array string, which
                            // getMultiValue shows as "-".
                            objectSetting.put("mgmtActions", newMgmtList==null? new JSONArray().toString() :FcJSONUtility.listToJSONArray(newMgmtList).toString());
                        }
                        if(isRfConfigChanged || action.equals(AdminAuditConstants.ACTION_CREATED)) {
                            // A null config becomes an empty JSON object, which getMultiValue
                            // shows as "-" for both filter and inputs.
                            objectSetting.put("rfConfig", getReportConfigDetails(newRfConfig, rb));
                        }
                        if(isLdapQueryChanged || action.equals(AdminAuditConstants.ACTION_CREATED)) {
                            objectSetting.put("ldapQueries", newLdapQuery);
                        }
                        if(isDBFilterChanged || action.equals(AdminAuditConstants.ACTION_CREATED)) {
                            // getColumnFilterJSONArray returns an empty array for a null list,
                            // which is shown as "-".
                            objectSetting.put("dbColumnFilter", getColumnFilterJSONArray(newDBFilterColumnList));
                        }
                        if(!objectSetting.isEmpty()) {
                            multiInputs.put("objectCondition", objectSetting.toString()); 
                            newSettings.put("multiInput", multiInputs);
                            newSettings.put("variable", objectName);
                            newSettings.put("isMultiple", true);
                            newSettings.put("old_new", true);
                            settingsList.add(newSettings);
                        }
                    }else {
                        //object deleted 
                        HashMap newSettings = new HashMap();
                        objectSetting.put("objectRemoved", "");
                        multiInputs.put("objectCondition", objectSetting.toString()); 
                        newSettings.put("multiInput", multiInputs);
                        newSettings.put("variable", objectName);
                        newSettings.put("isMultiple", true);
                        newSettings.put("old_new", true);
                        settingsList.add(newSettings);
                    }
                    
                    
                    
                }
            });
            
            // The key is added only when at least one object produced a setting, so an unchanged
            // modify adds nothing here.
            if(!settingsList.isEmpty()){
                auditSettingsDetails.put(AdminAuditConstants.CUSTOM_REPORT_CONDITION, settingsList);
            }
            
            
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    
/**
 * compare Filter list details
 * @param oldColumnFilterList
 * @param newColumnFilterList
 * @return Boolean
 */
    private static Boolean compareFilterComponent(ArrayList<ColumnFilter> oldColumnFilterList,ArrayList<ColumnFilter> newColumnFilterList) {
        // Walks the old list and returns true at the first filter whose attribute id or equals
        // result differs from the new filter at the same index. Callers pass lists of equal size.
        // Two empty lists return false, and an exception is printed and also yields false.
        Boolean isChanged = false;
        try {
            for(int i=0;i<oldColumnFilterList.size();i++) {
                ColumnFilter filter1 = oldColumnFilterList.get(i);
                for(int j=0;j<newColumnFilterList.size();j++) {
                    ColumnFilter filter2 = newColumnFilterList.get(i);
                    if(!filter1.getAttribId().equals(filter2.getAttribId())) {
                        return true;
                    }
                    if(!filter1.equals(filter2)) {
                        return true;
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return isChanged;
    }

    /**
     * get JSONArray
     * @param columnFilterList
     * @return
     */
    private static JSONArray getColumnFilterJSONArray(ArrayList<ColumnFilter> columnFilterList) {
        // Serializes each filter in order. A null list throws on iteration and is caught, so an
        // empty array is returned, and a failure partway through returns the filters serialized so
        // far.
        JSONArray cfJSONArray = new JSONArray();
        try {
            for(ColumnFilter columnFilter : columnFilterList) {
                cfJSONArray.put(columnFilter.serializeToJsonObject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cfJSONArray;
    }

    /**
     * Compare old and new value to update in AuditSettingsDetails
     * @param newValue
     * @param oldData
     * @param settingsKey
     * @param settingsId
     * @param auditSettingsDetails
     */
    private static void compareAndFillValues(Object newValue, JSONObject oldData, String settingsKey, Long settingsId,
        HashMap auditSettingsDetails) {
        // An absent key leaves oldValue null, so only the new value is recorded. Example: on
        // creation, description "Weekly" gives just a new entry.
        Object oldValue = null;
        try {
            if (oldData.has(settingsKey)) {
                oldValue = oldData.get(settingsKey);
            }
            fillSettingsData(oldValue, newValue, settingsId, auditSettingsDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fill audit settings details
     * @param oldValue
     * @param newValue
     * @param settingsId
     * @param auditSettingsDetails
     */
    private static void fillSettingsData(Object oldValue, Object newValue, Long settingsId, HashMap auditSettingsDetails) {
        // Writes an entry only when the values are not equal. The old side is skipped when null,
        // empty or "-", and the new side when "". Example: old "Sales" and new "" record only the
        // old value, and old "Sales" and new "Sales" record nothing.
        if (((newValue != null) || (oldValue != null)) && !newValue.equals(oldValue)) {
            final ArrayList settingsList = new ArrayList();
            if (oldValue != null && !oldValue.toString().isEmpty() && !oldValue.equals("-")) {
                HashMap oldSettings = new HashMap();
                oldSettings.put("value", oldValue.toString());
                oldSettings.put("old_new", false);
                settingsList.add(oldSettings);
            }
            if (!newValue.equals("")) {
                HashMap newSettings = new HashMap();
                newSettings.put("value", newValue.toString());
                newSettings.put("old_new", true);
                settingsList.add(newSettings);
            }
          
            // When both sides were skipped, the key is not added, so the audit shows no empty
            // entry.
            if (!settingsList.isEmpty()) {
                auditSettingsDetails.put(settingsId, settingsList);
            }
        }
    }


    /**
     * Builds the display data for a quick filter: its report name from ReportHandler, plus report
     * inputs under reportInputs. A null config gives an empty object, which getMultiValue renders
     * as "-".
     */
    private static JSONObject getReportConfigDetails(ReportFilterConfig rfConfig, AdventNetResourceBundle rb) {

        JSONObject configJson = new JSONObject();
        try {
            if (rfConfig == null) {
                return configJson;
            }
            configJson.put("reportName", ReportHandler.getReportName(rfConfig.getReportId()));
            JSONArray reportInputs = new JSONArray();
         // empty attributes report: list the chosen attributes and the matching criteria
            if(rfConfig.getReportId() == 16) {
                ArrayList<AdmpInput> inputs = rfConfig.getInputList();
                JSONObject input = new JSONObject();
                JSONArray objectsList = new JSONArray();
                // Stays "false" when the inputs carry no isMatchAnyAttributes value, and is then
                // shown as match-all.
                String isMatchAnyAttributes = "false";
                
                for(AdmpInput admpInput : inputs) {
                    if(admpInput.getName().equalsIgnoreCase("isMatchAnyAttributes")) {
                        isMatchAnyAttributes = admpInput.getValue();
                    }
                    // The labels of the chosen attributes are collected in order into one list for
                    // display.
                    if(admpInput.getName().equalsIgnoreCase("EmptyAttributes")) {
                        final ArrayList<FcOption> multiInputs = admpInput.getMultipleInput();
                        for(FcOption fcOption:multiInputs) {
                            objectsList.put(fcOption.getLabel());
                        }
                    }
                }
                // Labels and the match text are stored as resource keys, and getMultiValue
                // translates them when rendering.
                input.put("label", "admp.reports.user_reports.empty_attribs.reportinput.empty_attribute_list");
                input.put("value", objectsList.toString());
                reportInputs.put(input);
                
                input = new JSONObject();
                input.put("label", "admp.reports.user_reports.empty_attribs.reportinput.matching_crit");
                input.put("value", isMatchAnyAttributes.equalsIgnoreCase("true")? "admp.reports.user_reports.empty_attribs.reportinputtxt.match_any" : "admp.reports.user_reports.empty_attribs.reportinputtxt.match_all");
                reportInputs.put(input);
                
            }else {
                // Every other report takes its input list from getReportInputDetails.
                reportInputs = getReportInputDetails(rfConfig, rb);
            }
            
            
            // reportInputs is stored as a JSON string and only when non-empty. getMultiValue then
            // renders the inputs line only when the key is present.
            if (!reportInputs.isEmpty()) {
                configJson.put("reportInputs", reportInputs.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configJson;
    }
    /**
     * Renders one multiInput map as display text. Keys are ouProp, objectCondition and
     * techniciansList, and any other key is ignored. Each recognised key overwrites multiVal, so
     * with several keys the last one iterated wins. The result is null when no key matched or a
     * failure happened first. isNoHtml switches HTML spans and breaks to pipe-separated plain
     * text.
     */
    @Override
    protected String getMultiValue(HashMap multiValueMap,AdventNetResourceBundle rb,boolean isNoHtml) {
        AtomicReference<String> multiVal = new AtomicReference<>();
        try {
            multiValueMap.forEach((k, v) -> {
                String clientVal = (String) k;
                String serverVal = (String) v;
                StringBuilder builder = new StringBuilder();
                // ou_list is itself a JSON string inside the ouProp string, so it is parsed a
                // second time. Its entries are OU paths or the all-OUs resource key, which
                // getCommaSeperatedString receives together with the bundle.
                if (clientVal.equalsIgnoreCase("ouProp")) {
                    JSONObject ouProp = new JSONObject(serverVal);
                    Boolean isExludeChildOu = ouProp.getBoolean("exclude_childou");
                    JSONArray ouList = new JSONArray(ouProp.getString("ou_list"));
                    builder.append(StrUtil.getCommaSeperatedString(ouList, rb));
                    builder.append("<br>");
                    if (isNoHtml) {
                        builder.append("|"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou")+" ");
                    } else {
                        builder.append("<br><span class=\"grey-txt\">"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.exclude_child_ou")+" </span>"
                            + isExludeChildOu);
                    }
                    multiVal.set(builder.toString());
                }else if(clientVal.equalsIgnoreCase("objectCondition")){
                    JSONObject objectJson = new JSONObject(serverVal);
                    
                    // In HTML, each section after the first is preceded by a blank line. In plain
                    // text, sections are marked with "|".
                    if(objectJson.has("selectedColumns")) {
                        JSONArray selCol = new JSONArray(objectJson.getString("selectedColumns"));
                        if (isNoHtml) {
                            builder.append("|"+rb.getString("admin.configure_search.selected_columns")+ ((selCol.length() > 0) ?(StrUtil.getCommaSeperatedString(selCol, rb)): "-" ));
                        } else {
                            if(builder.length() > 0) {
                                builder.append("<br><br>");
                            }
                            builder.append("<span class=\"grey-txt\">"+rb.getString("admin.configure_search.selected_columns")+" : </span>"+((selCol.length() > 0)?(StrUtil.getCommaSeperatedString(selCol, rb)): "-"));
                        
                        }
                    }
                    if(objectJson.has("ldapColumnFilter")) {
                        if (isNoHtml) {
                            builder.append(rb.getString("admp.reports.custom_reports_ldap_filter") + " ");
                        } else {
                            if(builder.length() > 0) {
                                builder.append("<br><br>");
                            }
                            builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports_ldap_filter")+" : </span>");
                        }
                        JSONArray ldapColumnFilterArray = objectJson.getJSONArray("ldapColumnFilter");
                        // An empty filter array was stored for a missing or empty list and is
                        // shown as "-". Otherwise ReportFilterConfig builds the readable criteria.
                        if(!ldapColumnFilterArray.isEmpty()) {
                            builder.append(ReportFilterConfig.getCriteriaString(ldapColumnFilterArray,rb));
                        }else
                        builder.append("-");
                    }
                    if(objectJson.has("mgmtActions")) {
                        JSONArray mgmtAction = new JSONArray(objectJson.getString("mgmtActions"));
                        if (isNoHtml) {
                            builder.append("|"+rb.getString("admp.reports.custom_reports.custom_report_mgmt.mgmt_action")+ ((mgmtAction.length() > 0) ?(StrUtil.getCommaSeperatedString(mgmtAction, rb)): "-" ));
                        } else {
                            if(builder.length() > 0) {
                                builder.append("<br><br>");
                            }
                            builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports.custom_report_mgmt.mgmt_action")+" : </span>"+((mgmtAction.length() > 0)?(StrUtil.getCommaSeperatedString(mgmtAction, rb)): "-"));
                        }
                    }
                    
                    if(objectJson.has("rfConfig")) {
                        JSONObject rfConfigObj = objectJson.getJSONObject("rfConfig");
                       
                        if(rfConfigObj.has("reportName")) {
                            if (isNoHtml) {
                                builder.append(rb.getString("admp.reports.custom_reports_quick_filter") + " : ");
                            } else {
                                if(builder.length() > 0) {
                                    builder.append("<br><br>");
                                }
                                builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports_quick_filter")+" : </span>");
                            }
                            // reportName holds the text from ReportHandler.getReportName and is
                            // passed through the bundle before display.
                            builder.append(rb.getString(rfConfigObj.getString("reportName")));
                        }
                        if(rfConfigObj.has("reportInputs")) {
                            if (isNoHtml) {
                                builder.append("| "+rb.getString("admp.reports.custom_reports.filter_from_report.input")+" : ");
                            } else {
                                builder.append("<br><br>");
                                builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports.filter_from_report.input")+" : </span>");
                                builder.append("<br>");
                            }
                            
                           // Inputs go on separate lines. Each value is first given to
                           // processInputValues. When that yields nothing, the value is read as a
                           // JSON array of strings joined with ", ", and if it does not parse it
                           // is translated as a single resource key. In HTML, values are escaped.
                           JSONArray inputsArray = new JSONArray(rfConfigObj.getString("reportInputs"));
                           for(int i=0;i<inputsArray.length();i++) {
                               JSONObject input  = inputsArray.getJSONObject(i);
                               if(i != 0) {
                                   builder.append("<br>");
                               }
                               if(input.has("label")) {
                                   if (isNoHtml) {
                                       builder.append(rb.getString(input.getString("label"))+" - ");
                                   } else {
                                       builder.append("<span class=\"grey-txt\">"+rb.getString(input.getString("label"))+" - </span>");
                                   }
                               }
                               if(input.has("value")){
                                   String inputVal = processInputValues(input.getString("label"), input.get("value"), rb);
                                   if(inputVal != null && !inputVal.isEmpty()) {
                                       builder.append(inputVal);
                                   }else {
                                       try {
                                           JSONArray valuesArr = new JSONArray(input.getString("value"));
                                           for(int j=0;j<valuesArr.length();j++) {
                                               if(j!= 0) {
                                                   builder.append(", ");
                                               }
                                               String value = valuesArr.getString(j);
                                               builder.append(isNoHtml ? value : EscapeUtil.xssSecurityFilterHtmlEscape(value, true));
                                           }
                                       }catch(JSONException e1) {
                                           String value = rb.getString(input.getString("value"));
                                           builder.append(isNoHtml ? value : EscapeUtil.xssSecurityFilterHtmlEscape(value, true));
                                       }
                                   }
                               }
                           }
                        }
                        // An empty rfConfig means no quick filter on that side, so both the filter
                        // and the inputs show "-".
                        if(rfConfigObj.isEmpty()) {
                            if (isNoHtml) {
                                builder.append(rb.getString("admp.reports.custom_reports_quick_filter") + " : ");
                            } else {
                                if(builder.length() > 0) {
                                    builder.append("<br><br>");
                                }
                               
                                builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports_quick_filter")+" : </span>");
                                 
                            }
                            builder.append("-");
                            if (isNoHtml) {
                                builder.append("| "+rb.getString("admp.reports.custom_reports.filter_from_report.input")+" : ");
                            } else {
                                builder.append("<br><br><span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports.filter_from_report.input")+" : </span>");
                                builder.append("-");
                            }
                        }
                    }
                    // The query is user text, so it is HTML-escaped in the HTML form only.
                    if(objectJson.has("ldapQueries")) {
                        String ldapQueries = objectJson.getString("ldapQueries");
                        if (isNoHtml) {
                            builder.append("|"+rb.getString("admp.reports.custom_reports.custom_report_mgmt.ldap_query_for_object") + ldapQueries);
                        } else {
                            if(builder.length() > 0) {
                                builder.append("<br><br>");
                            }
                            builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports.custom_report_mgmt.ldap_query_for_object")+" : </span>"+EscapeUtil.xssSecurityFilterHtmlEscape(ldapQueries, true));
                        }
                    }
                    
                    if(objectJson.has("dbColumnFilter")) {
                        if (isNoHtml) {
                            builder.append(rb.getString("admp.reports.custom_reports_refine_results") + " ");
                        } else {
                            if(builder.length() > 0) {
                                builder.append("<br><br>");
                            }
                            builder.append("<span class=\"grey-txt\">"+rb.getString("admp.reports.custom_reports_refine_results")+" : </span>");
                        }
                        JSONArray dbColumnFilterArray = objectJson.getJSONArray("dbColumnFilter");
                        if(!dbColumnFilterArray.isEmpty()) {
                            builder.append(ReportFilterConfig.getCriteriaString(dbColumnFilterArray,rb));
                        }else
                        builder.append("-");
                    }
                    
                    // Written only for objects dropped from the report, and shown as the
                    // translated removed text.
                    if(objectJson.has("objectRemoved")) {
                        if (isNoHtml) {
                            builder.append(rb.getString("admp.audit.display_text.removed"));
                        } else {
                            if(builder.length() > 0) {
                                builder.append("<br><br>");
                            }
                            builder.append(rb.getString("admp.audit.display_text.removed"));
                        }
                    }
                    
                    multiVal.set(builder.toString());
                }else if(clientVal.equalsIgnoreCase("techniciansList")){
                    // A value starting with "{" is the three-array JSON from
                    // fillSharedCustomReportDetails. Anything else is the no-access resource key,
                    // translated directly. When all three arrays are empty, multiVal is left
                    // unchanged.
                    if(serverVal.startsWith("{")) {
                        JSONObject valJSon = new JSONObject(serverVal);
                        JSONArray readOnlyHDTs= valJSon.getJSONArray("readOnlyHDTs");
                        JSONArray writeHDTs = valJSon.getJSONArray("writeHDTs");
                        JSONArray fullAccessHDTs = valJSon.getJSONArray("fullAccessHDTs");
                        if(!readOnlyHDTs.isEmpty()||!writeHDTs.isEmpty()||!fullAccessHDTs.isEmpty()) {
                            // Groups are rendered in a fixed order, read-only then read-write then
                            // full access, with a line break before each group after the first.
                            if(!readOnlyHDTs.isEmpty()) {
                                builder.append("<span class=\"grey-txt\">"+rb.getString("admp.auto.automation.share.share_scheduler.read_access")+" </span>"+StrUtil.getCommaSeperatedString(readOnlyHDTs, rb));
                            }
                            if(!writeHDTs.isEmpty()) {
                                if(builder.length()!=0) {
                                    builder.append("<br>");    
                                }
                                builder.append("<span class=\"grey-txt\">"+ rb.getString("admp.auto.automation.share.share_scheduler.read_write_access") +" </span>"+StrUtil.getCommaSeperatedString(writeHDTs, rb));
                            }
                            if(!fullAccessHDTs.isEmpty()) {
                                if(builder.length()!=0) {
                                    builder.append("<br>");    
                                }
                                builder.append("<span class=\"grey-txt\">"+ rb.getString("admp.reports.sche_report.share_scheduler.full_access") +" </span>"+StrUtil.getCommaSeperatedString(fullAccessHDTs, rb));
                            }
                              
                            multiVal.set(builder.toString());
                        }
                    }else {
                        multiVal.set(rb.getString(serverVal));
                    }
                    
                    
                }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the text from the last recognised key, or null when none was set.
        return multiVal.get();
    }

}
