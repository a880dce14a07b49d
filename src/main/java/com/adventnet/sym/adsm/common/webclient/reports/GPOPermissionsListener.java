/*
 * Builds a report of the access-control entries on Active Directory Group Policy containers,
 * stores them as result rows, and serves filtered, sorted and batched views of those rows for the
 * UI and for exports. executeTask records the chosen GPOs as inputs and runs a worker thread.
 * doAction turns the selection into an LDAP filter, and each fetched entry comes back through
 * addRow, which classifies its access mask, merges the read and apply entries of one trustee, and
 * queues the row. Entries with an unresolved trustee SID wait in sidList and permissionsPropList
 * until fillObjDetails looks them up. View and export methods read their settings from
 * tabSelectionDetails, so a fill*TabSelectionDetails method must run first.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-GPO state (prevGuid, trusteeProps, rowList) assumes that all entries of one GPO arrive one
 * after another; a change of objectGUID in addRow ends the previous GPO's group.
 */
public class GPOPermissionsListener extends GPOListener {

    /**
     * Maps a GPO distinguished name to its display name. getDelegatedGPOS fills it lazily, and it
     * stands in for the selection whenever the user picked no GPO.
     */
    private Hashtable delegatedGPOhash = null;
    /**
     * Keyed by trustee SID, holds the read-only or apply entry of the current GPO that is waiting
     * for its partner, or the merged "read and apply" row. An empty Properties marks a trustee
     * whose entry was already emitted. Entries are flushed and the map is replaced when the GPO
     * changes.
     */
    private Hashtable trusteeProps = null;
    /**
     * objectGUID of the GPO whose entries are currently arriving. It starts as "", so the first
     * real GUID always counts as a change and resets the per-GPO state.
     */
    private String prevGuid = "";
    /**
     * Static, so the flag set by the last interactive export is shared by every instance of this
     * listener.
     */
    private static boolean isPasswordPresent;
    protected String exportTable;
    private HashMap inputHash = null;
    /**
     * Per-subreport ACE total above which getGroupRowsExportData closes the current batch of
     * primary values.
     */
    private Integer MAX_ROWS_PER_EXPORT_QUERY = 10000;
    /**
     * Keyed by tab id as a string (only "13" is used here), each value is a Properties of view id,
     * view filter, search text, match mode, sort settings, object class and, optionally, selected
     * row ids, output filters or a ReportFilterConfig.
     */
    private Hashtable tabSelectionDetails = new Hashtable();
    /**
     * Entries whose trustee could not be resolved yet. Index i here always belongs with index i of
     * sidList, and fillObjDetails removes from both lists at the same index to keep them aligned.
     */
    protected ArrayList permissionsPropList = new ArrayList();
    /**
     * Trustee SIDs parallel to permissionsPropList. One SID may appear several times, once per
     * pending entry.
     */
    protected ArrayList sidList = new ArrayList();
    /**
     * Clones of the rows already seen for the current GPO, without their AccessMask. Two entries
     * that differ only in mask collapse into one row. The set is replaced whenever the GPO
     * changes.
     */
    protected HashSet rowList = new HashSet();

    /**
     * Fixes the row key to ACLS_ID, sets two slots of mgmtIds, and turns on sync so that doAction
     * can wait for the domain sync it starts.
     */
    public GPOPermissionsListener() {
        super();
        this.delegatedGPOhash = new Hashtable();
        this.trusteeProps = new Hashtable();
        this.tableKey = "ACLS_ID";
        this.mgmtIds[0] = 6052;
        this.mgmtIds[3] = 6051;
        setSyncEnabled(true);
    }

    @Override
    protected ArrayList getObjIdList() {
        // Besides returning the single object id 13, this sets objClass as a side effect, so
        // callers that read objClass depend on this call happening first.
        this.objClass = DirectoryObjectAPI.getInstance().getObjectClass(13);
        ArrayList objectIds = new ArrayList();
        objectIds.add(13);
        return objectIds;
    }

    @Override
    public Hashtable getQueueProps() {
        // Rows are appended ("add") rather than replaced, keyed on ACLS_ID. inputId -1 ties them
        // to no particular report input.
        Hashtable tableProps = new Hashtable();
        tableProps.put("baseTableName", this.baseTableName);
        tableProps.put("resultTableName", this.resultTableName);
        tableProps.put("generationId", this.generationId);
        tableProps.put("resultHandling", "add");
        tableProps.put("tableKey", "ACLS_ID");
        tableProps.put("inputId", -1L);
        return tableProps;
    }

    /**
     * Asks GPOMgmtHandler for the GPOs this login may act on in domainName and records DN to
     * display name. Nothing is cleared first, so a second call adds to the map. Callers check
     * isEmpty first so that the lookup runs once per instance.
     */
    public void getDelegatedGPOS() {
        ArrayList colList = new ArrayList();
        colList.add("GPO_DN");
        colList.add("DISPLAY_NAME");
        ArrayList delegatedGPOProps = GPOMgmtHandler.getDelegatedGPOs(this.domainName, this.loginId, 3731L, colList, Boolean.FALSE, (ArrayList) null, Boolean.TRUE, null, this.delegatedDomainOUMap);
        for (int i = 0; i < delegatedGPOProps.size(); ++i) {
            String gpoDN = ((Properties)delegatedGPOProps.get(i)).getProperty("GPO_DN");
            String name = ((Properties)delegatedGPOProps.get(i)).getProperty("DISPLAY_NAME");
            // Hashtable rejects null keys and values, so a GPO without a DN or display name throws
            // NullPointerException here. A repeated DN keeps the last name.
            this.delegatedGPOhash.put(gpoDN, name);
        }
    }

    /**
     * Writes one input row per key of selectedGPOs: the key becomes DISTINGUISHED_NAME, its value
     * becomes INPUT_NAME, and each row is tagged with this generation and object id 13. A null
     * inputTable is resolved from the report's "selectedGPOs" input mapping. An empty object
     * writes nothing.
     */
    public void fillInputs(JSONObject selectedGPOs, String inputTable) {
        if (inputTable == null) {
            inputTable = ListenerUtil.getInputTable(this.reportId, null).get("selectedGPOs").toString();
        }
        // JSONObject key order is unspecified, so input rows are not written in selection order.
        Iterator<String> idIter = selectedGPOs.keys();
        while (idIter.hasNext()) {
            Hashtable inputs = new Hashtable();
            String inputKey = idIter.next();
            inputs.put("INPUT_NAME", selectedGPOs.getString(inputKey));
            inputs.put("DISTINGUISHED_NAME", inputKey);
            inputs.put("REPORT_GENERATION_ID", this.generationId);
            inputs.put("INPUT_OBJECT_ID", "13");
            ListenerUtil.fillValues(inputTable, this.reportId, inputs, this.generationId);
        }
    }

    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
        try {
            reportLogger.log(Level.INFO, "Execute Task Started ");
            this.loginId = reportFilterConfig.getLoginId();
            this.isCompleted = false;
            this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId, reportFilterConfig.getGenerationType());
            JSONObject selectedGPOs = new JSONObject();
            String gpoDN = "";
            String name = "";
            // For each multi-valued input, the option labelled INPUT_PROPERTIES supplies the GPO
            // DN and the one labelled INPUT_VALUE supplies the display name. gpoDN and name live
            // outside the loop, so an input that lacks one label pairs with the value left over
            // from the previous input.
            for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                if (admpInput.getIsMultiple()) {
                    for (FcOption fcOption : admpInput.getMultipleInput()) {
                        if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                            gpoDN = fcOption.getValue();
                        }
                        if (!fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) continue;
                        name = fcOption.getValue();
                    }
                    selectedGPOs.put(gpoDN, name);
                }
            }
            // The description is formatted with the scheduler's domain list, so it must be built
            // before fillInputs and the worker start.
            String schedulerDomains = this.getSchedulerDomains(containerList, dnDomainNameMap);
            this.getDescription(new Object[]{schedulerDomains});
            this.fillInputs(selectedGPOs, null);
            // The worker receives the same selectedGPOs object that was just written as inputs, so
            // the stored inputs and the fetched GPOs match.
            SingleContainerListener.Action action = new SingleContainerListener.Action(this.loginId, containerList, this.getAttributeList(), (AbstractListener)this, dnDomainNameMap, selectedGPOs);
            ((Thread)action).start();
            // The wait depends on isCompleted being set elsewhere. An interrupted sleep is only
            // printed, and polling goes on.
            while (!this.isCompleted) {
                try {
                    Thread.sleep(200L);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the distinct SIDs of sidList, in first-seen order. In the native pass it asks the
     * domain's SAM through GPOMgmtHandler using the admin login. Otherwise it queries the domain's
     * SID table, aliasing DISPLAY_NAME, TYPE_STRING and SID_STRING as samAccountName, objectType
     * and sidString, which are the keys that fillObjDetails reads from either result.
     */
    public ArrayList getObjDetails(Boolean isNative) throws Exception {
        ArrayList objectPropsList;
        LinkedHashSet uniqueList = new LinkedHashSet(sidList);
        if (isNative) {
            Properties domainDetails = ADHandler.getDomainDetails(this.domainName, CommonUtil.ADMIN_LOGIN_ID);
            // JSONArray.toList returns plain Lists and Maps, and the result is cast to ArrayList
            // for the caller.
            objectPropsList = (ArrayList)GPOMgmtHandler.getObjectDetailsFromSam(new ArrayList(uniqueList), domainDetails, false).toList();
        } else {
            String sidTableName = CommonUtil.getSIDTableName(this.domainName);
            SelectQuery query = new SelectQueryImpl(Table.getTable(sidTableName));
            query.addSelectColumn(Column.getColumn(sidTableName, "DISPLAY_NAME", "samAccountName"));
            query.addSelectColumn(Column.getColumn(sidTableName, "TYPE_STRING", "objectType"));
            query.addSelectColumn(Column.getColumn(sidTableName, "SID_STRING", "sidString"));
            query.setCriteria(new Criteria(Column.getColumn(sidTableName, "SID_STRING"), uniqueList.toArray(), 8));
            objectPropsList = CommonUtil.getList(query, new String[]{"samAccountName", "objectType", "sidString"});
        }
        return objectPropsList;
    }

    /**
     * Merges each resolved name and type into every pending entry of that SID and emits it.
     * Example: sidList [A, B, A] with entries [p0, p1, p2]; resolving A removes p0 and then p2,
     * leaving [B] and [p1]. Any SIDs left after the table pass trigger one native pass. In the
     * native pass (or if none remain), leftover entries are emitted with an empty TrusteeType
     * list. At most two passes run, because the recursive call passes true.
     */
    public void fillObjDetails(Boolean isNative) {
        try {
            ArrayList objectPropsList = this.getObjDetails(isNative);
            for (Object jobj : objectPropsList) {
                Map map = (Map)jobj;
                String sid = (String)map.getOrDefault("sidString", "");
                // A missing account name falls back to the SID itself, so the row still shows
                // something for the trustee.
                String name = (String)map.getOrDefault("samAccountName", sid);
                String type = (String)map.getOrDefault("objectType", "");
                Properties p1 = new Properties();
                p1.put("TrusteeName", name);
                p1.put("TrusteeType", type);
                // Wrapping the values in lists makes them the same shape as the entry values that
                // addRow(prop, guid) has already wrapped, so putAll does not mix shapes.
                this.convertProp(p1);
                // every pending entry for this SID gets the resolved trustee details
                while (true) {
                    int i = sidList.indexOf(sid);
                    if (i < 0) break;
                    Properties prop = (Properties)permissionsPropList.remove(i);
                    prop.putAll(p1);
                    this.addRow(prop, StrUtil.getString(prop, "objectGUID"));
                    // indexOf found the SID, so remove(Object) drops that same first occurrence,
                    // which keeps sidList aligned with permissionsPropList.
                    if (sidList.remove(sid)) continue;
                    break;
                }
            }
            if (!isNative && !sidList.isEmpty()) {
                this.fillObjDetails(true);
            } else {
                for (Object obj : this.permissionsPropList) {
                    Properties prop = (Properties)obj;
                    prop.put("TrusteeType", new ArrayList());
                    this.addRow(prop, StrUtil.getString(prop, "objectGUID"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, ArrayList selectedGPOs) throws Exception {
        Object gpoDN;
        reportLogger.log(Level.INFO, "GPOPermissions : attributeList :" + attributeList);
        if (selectedGPOs != null && selectedGPOs.isEmpty()) {
            if (this.delegatedGPOhash.isEmpty()) {
                this.getDelegatedGPOS();
            }
            selectedGPOs = new ArrayList(this.delegatedGPOhash.keySet());
        }
        Hashtable<String, String> domainKey = new Hashtable<String, String>();
        // nTSecurityDescriptor is added after the sync filtering, so the descriptor is always
        // requested even if the filter would drop it.
        attributeList = ADSyncUtil.getNonSyncAttributes(attributeList);
        String key = DomainHandler.doReportSync(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"user", "group", "computer", "contact", "groupMember", "primaryGroup"});
        domainKey.put(key, domainName);
        attributeList.add("nTSecurityDescriptor");
        // With two DNs the filter becomes
        // (&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(|(distinguishedName=dn1)(distinguishedName=dn2))).
        // Each DN is escaped so that parentheses or asterisks in it cannot change the filter
        // structure.
        String gpoQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(|";
        Iterator iterator = selectedGPOs.iterator();
        while (iterator.hasNext()) {
            gpoDN = iterator.next();
            gpoQuery = gpoQuery + "(distinguishedName=" + escapeFilterValue(String.valueOf(gpoDN)) + ")";
        }
        gpoQuery = gpoQuery + "))";
        ADHandlerGPO.getGPOPermissions(gpoQuery, domainName, loginId, attributeList, listener);
        // addRow only flushes a GPO's pending entries when the next GPO starts, so the last GPO's
        // merged read and apply rows are written here. Placeholders and cleared entries have no
        // objectGUID and are skipped.
        if (!this.trusteeProps.isEmpty()) {
            for (Object k : this.trusteeProps.keySet()) {
                Properties p = (Properties)this.trusteeProps.get(k);
                if (p.containsKey("objectGUID")) {
                    this.addRow(p, this.prevGuid);
                    continue;
                }
            }
            this.trusteeProps = new Hashtable();
        }
        // Runs only after the whole fetch, so all unresolved SIDs are looked up in one batch.
        if (!sidList.isEmpty()) {
            this.fillObjDetails(false);
        }
        // Polls every 200 ms while the status is "false"; clearing continueAction (for example
        // when the license limit is hit in addRow) ends the wait early.
        for (String syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey); this.continueAction && syncStatus.equalsIgnoreCase("false"); syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey)) {
            try {
                Thread.sleep(200L);
            }
            catch (Exception exception) {}
        }
    }

    // Escapes characters that have a special meaning inside an LDAP search filter value
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            // Each input character is mapped exactly once, so a backslash produced by escaping is
            // never escaped again. Example: "a(b)*" becomes "a\28b\29\2a"; commas, braces and
            // equals signs pass unchanged.
            switch (ch) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isResultViewOutputFilterAvailable() {
        return true;
    }

    @Override
    public String getOutputFilterLabelText() {
        // Resource key shown before the output filter of trustees on the result view.
        return "admp.reports.gpo_delegation_report.text.showing_permissions_of";
    }

    @Override
    public ArrayList getReportInputParam(ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object>>>> cvcInputList) {
        ArrayList<Hashtable<String, Object>> list = new ArrayList<Hashtable<String, Object>>();
        for (Hashtable<String, ArrayList<Hashtable<String, Object>>> hash : cvcInputList) {
            if (!hash.containsKey("selectedGPOs")) continue;
            list = hash.get("selectedGPOs");
        }
        return list;
    }

    @Override
    public JSONArray getReportInputParam(JSONArray cvcInputList) {
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < cvcInputList.length(); ++i) {
                JSONObject json = cvcInputList.getJSONObject(i);
                if (!json.has("selectedGPOs")) continue;
                list = json.getJSONArray("selectedGPOs");
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return list;
    }

    @Override
    public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
        try {
            ArrayList<Object> valuesList = new ArrayList<Object>();
            if (key.equalsIgnoreCase("selectedGPOs")) {
                JSONObject selectedGPOs = params.getJSONObject(key);
                // getJSONObject throws when the key is missing, which the catch below turns into a
                // printed error with no inputs written.
                if (selectedGPOs != null && selectedGPOs.isEmpty()) {
                    this.domainName = params.getString("selectedDomain");
                    if (this.delegatedGPOhash.isEmpty()) {
                        this.getDelegatedGPOS();
                    }
                    selectedGPOs = new JSONObject(this.delegatedGPOhash);
                }
                this.fillInputs(selectedGPOs, inputTable);
            }
            request.setAttribute(key, valuesList);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up to three optional restrictions to crit. Trustee-list input ids become a GPO_DN
     * restriction, the view filter ids "9", "10" and "18" restrict the base table, and
     * selectedSids restrict ACLS_ID. When two criteria are combined, both are ANDed if both exist,
     * otherwise whichever is non-null is kept. An exception is printed and returns the criteria
     * built so far.
     */
    public static Criteria getReportFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
        try {
            JSONObject rvcFilters = new JSONObject();
            if (reqParams.has("rvcFilter")) {
                rvcFilters = reqParams.getJSONObject("rvcFilter");
            }
            if (rvcFilters.has("trusteeList")) {
                Long generationId = reqParams.getLong("generationId");
                JSONArray trusteeList = rvcFilters.getJSONArray("trusteeList");
                ArrayList<Long> inputIds = new ArrayList<Long>();
                // Every key of every trustee object must be a number: for [{"5":"GPO A"},{"7":"GPO
                // B"}] the input ids are [5, 7]. A non-numeric key throws and ends the method with
                // crit unchanged.
                for (int i = 0; i < trusteeList.length(); ++i) {
                    JSONObject trustee = trusteeList.getJSONObject(i);
                    Iterator it = trustee.keys();
                    while (it.hasNext()) {
                        String key = (String)it.next();
                        Long inputId = Long.valueOf(key);
                        inputIds.add(inputId);
                    }
                }
                Criteria filterCri = GPOPermissionsListener.getCriteria(inputIds, generationId);
                crit = filterCri != null && crit != null ? crit.and(filterCri) : (crit != null ? crit : filterCri);
            }
            if (reqParams.has("viewFilter")) {
                String viewFilter = reqParams.getString("viewFilter");
                String baseTableName = "GPOACLDetails";
                Criteria filterCri = null;
                // Views 9 and 10 compare PERMISSIONS with the read-and-apply key using comparators
                // 0 and 1. View 18 compares the TRUSTEE_NAME column with the TRUSTEE column. Any
                // other value adds nothing.
                if (viewFilter.equalsIgnoreCase("9")) {
                    filterCri = new Criteria(Column.getColumn(baseTableName, "PERMISSIONS"), "admp.deleg.hdt_deleg.cre_role.action_name.read_and_apply_gpo", 0);
                } else if (viewFilter.equalsIgnoreCase("10")) {
                    filterCri = new Criteria(Column.getColumn(baseTableName, "PERMISSIONS"), "admp.deleg.hdt_deleg.cre_role.action_name.read_and_apply_gpo", 1);
                } else if (viewFilter.equalsIgnoreCase("18")) {
                    filterCri = new Criteria(Column.getColumn(baseTableName, "TRUSTEE_NAME"), (Object)Column.getColumn(baseTableName, "TRUSTEE"), 0, false);
                }
                crit = filterCri != null && crit != null ? crit.and(filterCri) : (crit != null ? crit : filterCri);
            }
            if (reqParams.has("selectedSids")) {
                // The ids in selectedSids are matched against ACLS_ID row keys, not trustee SIDs.
                // This step calls crit.and directly, so crit must be non-null by now or the
                // exception path returns crit as it stands.
                ArrayList selectedSids = (ArrayList)reqParams.get("selectedSids");
                if (!selectedSids.isEmpty()) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMACLsReportResult", "ACLS_ID"), selectedSids.toArray(), 8));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Wraps a single input id for the list version.
     */
    public static Criteria getCriteria(Long inputId, Long generationId) {
        ArrayList<Long> arr = new ArrayList<Long>();
        arr.add(inputId);
        return GPOPermissionsListener.getCriteria(arr, generationId);
    }

    /**
     * Reads the input rows of this generation for the given ids and restricts GPOACLDetails.GPO_DN
     * to their DNs. Example: ids 5 and 7 with DNs "cn=a" and "cn=b" yield GPO_DN matched against
     * ["cn=a", "cn=b"]. The DNs pass through a ";"-joined string before being split. On any
     * exception null is returned, which callers treat as no restriction.
     */
    public static Criteria getCriteria(ArrayList inputIds, Long generationId) {
        Criteria criteria = null;
        try {
            String inputTable = "ADSMReportGUIDInputDetails";
            Criteria cc = new Criteria(Column.getColumn(inputTable, "REPORT_GENERATION_ID"), (Object)generationId, 0);
            cc = cc.and(new Criteria(Column.getColumn(inputTable, "INPUT_ID"), inputIds.toArray(), 8));
            DataObject DO = CommonUtil.getPersistence(new boolean[0]).get(inputTable, cc);
            String[] values = CommonUtil.getValues(DO, inputTable, "DISTINGUISHED_NAME", ";").split(";");
            criteria = new Criteria(Column.getColumn("GPOACLDetails", "GPO_DN"), (Object)values, 8);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Wraps in place every value that is not already an ArrayList into a one-element list, so
     * {TrusteeName: "x"} becomes {TrusteeName: ["x"]}. Running it twice changes nothing.
     * propertyNames enumerates a separate copy of the keys, so replacing values during the loop
     * does not disturb the enumeration.
     */
    public void convertProp(Properties prop) {
        Enumeration e = prop.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            Object value = prop.get(key);
            if (value instanceof ArrayList) continue;
            ArrayList<Object> arr = new ArrayList<Object>();
            arr.add(value);
            prop.put(key, arr);
        }
    }

    /**
     * Looks at the selected rows that grant modify rights and groups their trustee SIDs by GPO,
     * remembering each row's index. It loads from this generation every modify row of those GPOs.
     * A GPO with no other modify trustee outside the selection and the creator SIDs gets its first
     * selected row flagged with dontModify. Example: rows 2 and 5 select trustees s1 and s2 on GPO
     * X, and no other modify trustee exists, so row 2 is flagged.
     */
    public void checkSelectedObjs(ArrayList<Hashtable> l) {
        try {
            String modify = "admp.mgmt.gpo_mgmt.edit_settings_modify";
            Hashtable<String, LinkedHashMap<String, Integer>> gpoVsTrustee = new Hashtable<String, LinkedHashMap<String, Integer>>();
            for (int i = 0; i < l.size(); ++i) {
                Hashtable p = l.get(i);
                String gpoDN = (String)p.get(6052);
                String sid = (String)p.get(6046);
                String permission = (String)p.get(6047);
                // Rows with any other permission play no part in the check. A row without a
                // permission value throws, which the catch below only prints.
                if (!permission.equalsIgnoreCase(modify)) continue;
                LinkedHashMap<String, Integer> trusteeVsIndex = gpoVsTrustee.computeIfAbsent(gpoDN, k -> new LinkedHashMap());
                trusteeVsIndex.put(sid, i);
            }
            String[] columns = new String[]{this.tableKey, "TRUSTEE", "GPO_DN", "PERMISSIONS"};
            // colList holds key, TRUSTEE, GPO_DN, PERMISSIONS in that order. subList selects the
            // first three columns, and PERMISSIONS is only used in the criteria.
            List<Column> colList = Arrays.stream(columns).map(c -> Column.getColumn(this.baseTableName, c)).collect(Collectors.toList());
            SelectQuery sq = new SelectQueryImpl(Table.getTable(this.baseTableName));
            sq.addSelectColumns(colList.subList(0, columns.length - 1));
            Criteria joinCrit = new Criteria(colList.get(0), (Object)Column.getColumn(this.resultTableName, this.tableKey), 0);
            // The join restricts base rows to those whose key appears in this generation's result
            // rows, so rows of older generations are not counted.
            sq.addJoin(new Join(this.baseTableName, this.resultTableName, joinCrit = joinCrit.and(new Criteria(Column.getColumn(this.resultTableName, "REPORT_GENERATION_ID"), (Object)this.generationId, 0)), 2));
            Criteria permCrit = new Criteria(colList.get(3), (Object)modify, 0);
            sq.setCriteria(permCrit.and(colList.get(2), gpoVsTrustee.keySet().toArray(), 8));
            DataObject DO = CommonUtil.getPersistence(new boolean[0]).get(sq);
            // a GPO keeps at least one modify trustee outside the selection and the creator SIDs
            for (String dn : gpoVsTrustee.keySet()) {
                LinkedHashMap<String, Integer> trusteeVsIndex = gpoVsTrustee.get(dn);
                ArrayList<String> trusteeSet = new ArrayList<String>(trusteeVsIndex.keySet());
                List<String> skiplist = new ArrayList(Arrays.asList("S-1-3-0", "S-1-3-1"));
                skiplist.addAll(trusteeSet);
                Criteria dnCrit = new Criteria(colList.get(2), (Object)dn, 0);
                Criteria sidsCrit = new Criteria(colList.get(1), skiplist.toArray(), 9);
                // The lookup runs on the rows already loaded into DO, with no second query. A
                // non-null value means some other modify trustee remains, so the GPO's rows stay
                // unflagged.
                if (DO.getValue(this.baseTableName, this.tableKey, dnCrit.and(sidsCrit)) != null) continue;
                // LinkedHashMap keeps insertion order, so exactly one row per GPO is flagged: the
                // first selected one.
                int i = trusteeVsIndex.get(trusteeSet.get(0));
                Hashtable p = l.get(i);
                p.put("dontModify", true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the result rows whose keys are listed under "removeList". A missing or empty list
     * deletes nothing.
     */
    public void updateDeletedACEs(Properties prop) {
        try {
            ArrayList aceList = (ArrayList)prop.get("removeList");
            if (aceList == null || aceList.isEmpty()) {
                return;
            }
            Criteria deleteCrit = new Criteria(Column.getColumn(this.resultTableName, this.tableKey), aceList.toArray(), 8);
            CommonUtil.getPersistence(new boolean[0]).delete(deleteCrit);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when ADHandlerGPO reported an error, so true means the removal failed. The
     * error text is also stored on the ace under "error" for the caller.
     */
    public boolean removeACE(Properties ace) {
        String error = ADHandlerGPO.removeACE((String)ace.get("gpoName"), this.domainName, this.loginId, this);
        ace.put("error", error);
        return !StringUtils.isEmpty(error);
    }

    /**
     * For each ";"-separated mask, a pattern from GPOParser is matched against the SDDL. One or
     * two matches are removed. Zero or more than two matches empty the string, and later masks
     * then run on "". Example: masks "A;B", where A matches once and B never, leave "". A
     * non-numeric mask throws NumberFormatException to the caller.
     */
    public String removeSDDLStringAce(Properties ace, String sddlString) {
        String trustee = (String)ace.get("trustee");
        Boolean isAllow = (Boolean)ace.get("isAllow");
        Boolean isWellKnownSid = (Boolean)ace.get("isWellKnownSid");
        String[] accessMaskarr = ((String)ace.get("accessMask")).split(";");
        for (String accessMask : accessMaskarr) {
            Pattern p = GPOParser.parserSDDLString(isWellKnownSid, isAllow, trustee, Long.parseLong(accessMask));
            Matcher matcher = p.matcher(sddlString);
            List<String> matchList = new ArrayList<String>();
            while (matcher.find()) {
                matchList.add(matcher.group());
            }
            System.out.printf("Matches found for %s with AccessMask %s :: %s%n", trustee, accessMask, matchList);
            int size = matchList.size();
            if (size > 0 && size < 3) {
                // replaceAll re-applies the pattern's source text, so every match in the current
                // string is removed, not only those listed in matchList.
                sddlString = sddlString.replaceAll(p.toString(), "");
                continue;
            }
            sddlString = "";
        }
        return sddlString;
    }

    // Merges a read or apply ACE with the earlier ACE of the same trustee into one "read and apply" row
    public void addSFRow(Properties prop, String trustee, boolean isApply) {
        // The clone becomes the trustee's pending read-and-apply entry and keeps prop's
        // objectGUID, so the flush writes it. If a previous entry of the same kind exists (apply
        // after apply, or non-apply after non-apply), the clone is cleared, which hides it from
        // the flush. Otherwise the masks are joined. Example: current "256" and previous "131092"
        // become "256;131092", and previous "" becomes "256".
        Properties p = (Properties)prop.clone();
        p.put("Permissions", "admp.deleg.hdt_deleg.cre_role.action_name.read_and_apply_gpo");
        Properties prevprop = (Properties)this.trusteeProps.put(trustee, p);
        if (prevprop != null) {
            String prevprem = (String)prevprop.getOrDefault("Permissions", "");
            // A previous merged entry is labelled read-and-apply, not apply, so it counts as the
            // non-apply kind here.
            if (prevprem.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo") == isApply) {
                p.clear();
            } else {
                String acc = (String)p.getOrDefault("AccessMask", "") + ";";
                acc = acc + (String)prevprop.getOrDefault("AccessMask", "");
                p.put("AccessMask", acc.replaceAll("^;+|;+$", ""));
            }
        }
    }

    /**
     * Needs AccessMask, AceType and Trustee on prop, and AccessMask must be a decimal long. It
     * sets Permissions and returns whether the row should be emitted now. Allow entries that are
     * read-only or apply-only are held in trusteeProps so that a read and an apply entry of one
     * trustee become one row. Deny entries skip that pairing.
     */
    public boolean convertAccessMask(Properties prop) {
        String accessMaskstr = prop.get("AccessMask").toString();
        String acetype = prop.get("AceType").toString();
        String trustee = prop.get("Trustee").toString();
        Long accessMask = Long.valueOf(accessMaskstr);
        // access mask bits that make up the GPO permission levels
        Long GpoRead = 131092L;
        Long GpoEdit = 35L;
        Long GpoEditAndModify = 852003L;
        Long GpoApply = 256L;
        boolean isRead = false;
        boolean isReadonly = false;
        boolean isApply = false;
        boolean doAddRow = true;
        String permission = "";
        // Checks run in order, and later ones override: the apply bit sets apply_gpo, then the
        // full edit-and-modify bits or the edit bits replace it, and an exact read mask ends as
        // read. Example: 131348 (131092 plus 256) has the apply and read bits but no edit bits, so
        // its permission stays apply_gpo and isRead is true.
        if (Long.valueOf(accessMask & GpoApply).equals(GpoApply)) {
            permission = "admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo";
            isApply = true;
        }
        if (Long.valueOf(accessMask & GpoEditAndModify).equals(GpoEditAndModify)) {
            permission = "admp.mgmt.gpo_mgmt.edit_settings_modify";
        } else if (Long.valueOf(accessMask & GpoEdit).equals(GpoEdit)) {
            permission = "admp.mgmt.gpo_mgmt.edit_settings";
        }
        if (Long.valueOf(accessMask & GpoRead).equals(GpoRead)) {
            isRead = true;
            // Only a mask exactly equal to the read bits counts as read-only. 983095, which is the
            // read bits plus the edit-and-modify bits, is read but keeps edit_settings_modify.
            if (Long.valueOf(accessMask).equals(GpoRead)) {
                permission = "admp.native.reports.security_reports.permissions.accessperm_read";
                isReadonly = true;
            }
        }
        if (acetype.equalsIgnoreCase("admp.native.reports.ntfs_reports.permissions.accesstype_allow")) {
            // A single entry carrying both read and apply goes straight into the merge. Its own
            // row is suppressed when its permission is still apply_gpo, since the merged
            // read-and-apply row replaces it.
            if (isApply && isRead) {
                this.addSFRow(prop, trustee, isApply);
                if (permission.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.apply_gpo")) {
                    doAddRow = false;
                }
            } else if (isRead || isApply) {
                // The second entry of a read and apply pair merges with the first. A read-only or
                // apply-only second entry is not emitted on its own.
                if (this.trusteeProps.containsKey(trustee)) {
                    this.addSFRow(prop, trustee, isApply);
                    if (isReadonly || isApply) {
                        doAddRow = false;
                    }
                } else {
                    // The first read or apply entry of a trustee is held back. If it also carries
                    // edit bits, an empty placeholder replaces it and the row is emitted now, so a
                    // later apply entry forms the merged row from the placeholder.
                    doAddRow = false;
                    this.trusteeProps.put(trustee, prop);
                    if (!isReadonly && !isApply) {
                        this.trusteeProps.put(trustee, new Properties());
                        doAddRow = true;
                    }
                }
            }
        }
        // A mask matching none of the known patterns is labelled as custom permission.
        if (permission.isEmpty()) {
            permission = "admp.deleg.hdt_deleg.cre_role.action_name.custom_per";
        }
        prop.put("Permissions", permission);
        prop.remove("AccessMask");
        // The mask is removed before the clone so that rows that differ only in mask compare
        // equal. The &= still calls add when doAddRow is already false, so a held-back entry also
        // blocks a later identical row.
        doAddRow &= this.rowList.add(prop.clone());
        prop.put("AccessMask", accessMaskstr);
        return doAddRow;
    }

    @Override
    public void addRow(Properties prop) {
        String guid = (String)prop.get("objectGUID");
        if (guid == null) {
            this.reportLogger.log(Level.INFO, "SID is NULL for the Properties : " + prop);
            return;
        }
        if (!this.prevGuid.equalsIgnoreCase(guid)) {
            if (!this.trusteeProps.isEmpty()) {
                for (Object key : this.trusteeProps.keySet()) {
                    Properties p = (Properties)this.trusteeProps.get(key);
                    if (!p.containsKey("objectGUID")) continue;
                    // Calls the two-argument addRow, so flushed entries skip convertAccessMask and
                    // are not paired again.
                    this.addRow(p, this.prevGuid);
                }
            }
            this.trusteeProps = new Hashtable();
            this.rowList = new HashSet();
            this.prevGuid = guid;
        }
        if (!this.convertAccessMask(prop)) {
            return;
        }
        this.addRow(prop, guid);
    }

    /**
     * Wraps every value in a list, stops the action when licensing data is missing or the limit is
     * reached, and parks entries whose trustee is unresolved. Other entries are counted, turned
     * into table rows, queued under the generated row key, and pushed to the UI as a quoted value
     * array.
     */
    public void addRow(Properties prop, String guid) {
        this.convertProp(prop);
        if (this.noOfObjects == null || this.reportId == null) {
            this.continueAction = false;
            System.out.println("Number Of Objects exceeded beyond the License Limit");
            return;
        }
        if (!this.noOfObjects.equalsIgnoreCase("unlimited")) {
            try {
                int licensedCount = Integer.parseInt(this.noOfObjects);
                // The limit applies when totalCount has reached the licensed count and either
                // reportId is below 100 or the license is exactly 100. Example: "100" stops at 100
                // rows for any report, while "500" on report 150 never stops here. A count that
                // does not parse is printed and ignored.
                if (this.reportId < 100 && this.totalCount >= licensedCount || this.totalCount >= licensedCount && licensedCount == 100) {
                    this.updateQueue();
                    this.continueAction = false;
                    System.out.println("Number Of Objects exceeded beyond the License Limit");
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // unresolved trustees are collected and resolved later in fillObjDetails
            if (StrUtil.getString(prop, "TrusteeType").equalsIgnoreCase("-")) {
                this.sidList.add(StrUtil.getString(prop, "Trustee"));
                this.permissionsPropList.add(prop);
                return;
            }
            ++this.totalCount;
            // View attributes are loaded only while updatedCount is below 1 and then reused for
            // the UI string below.
            if (this.updatedCount < 1) {
                this.viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(this.reportId, this.loginId);
            }
            Hashtable tableRowMap = new Hashtable();
            Hashtable relationalTableRowMap = new Hashtable();
            Properties uiValues = new Properties();
            Hashtable stringRowMap = new Hashtable();
            this.addRow(prop, guid, tableRowMap, relationalTableRowMap, uiValues, stringRowMap);
            // The six-argument addRow puts the base table first, so its first row exists.
            // fillGeneratedValues assigns the row's ACLS_ID, which becomes the queue's unique id.
            ArrayList rowList = (ArrayList)tableRowMap.get(this.baseTableName);
            Row r = (Row)rowList.get(0);
            DBUtil.fillGeneratedValues(r);
            String uniqueId = ((Long)r.get(this.tableKey)).toString();
            this.queue.add(this.generationId, uniqueId, tableRowMap, relationalTableRowMap, this.baseTableName, stringRowMap);
            StringBuffer b = new StringBuffer();
            b.append("[");
            // Builds one quoted entry per view attribute in view order, using "-" for blanks.
            // Example: values "GPO1" and none give ['GPO1','-'].
            for (int i = 0; i < this.viewAttributeList.size(); ++i) {
                Integer attributeId = (Integer)this.viewAttributeList.get(i);
                b.append("'");
                String s = (String)uiValues.get(attributeId);
                if (s == null || s.trim().equalsIgnoreCase("")) {
                    b.append("-");
                } else {
                    s = ListenerUtil.getDynamicUpdateValues(attributeId, s);
                    b.append(s);
                }
                b.append("'");
                if (i == this.viewAttributeList.size() - 1) continue;
                b.append(",");
            }
            b.append("]");
            this.updateUI(uiValues, null, guid, b.toString());
            this.queue.checkForNextUpdate(this.generationId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addRow(Properties prop, String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties uiValues, Hashtable stringRowMap) {
        try {
            ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(this.reportId);
            int baseTableIndex = tableNames.indexOf(this.baseTableName);
            // Index 0 is already first. At -1 the base table is absent and the order stays
            // unchanged.
            if (baseTableIndex > 0) {
                tableNames.remove(baseTableIndex);
                tableNames.add(0, this.baseTableName);
            }
            for (int i = 0; i < tableNames.size(); ++i) {
                String tableName = (String)tableNames.get(i);
                ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, this.reportId);
                if (ADSyncUtil.isSyncTable(tableName)) continue;
                this.createRows(tableName, attributeList, tableRowMap, relationalTableRowMap, prop, uiValues, this.tableKey, guid);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fillDefaultTabSelectionDetails(ReportFilterConfig rfConfig) {
        try {
            Properties sortColProps = rfConfig.getSortColumnProp();
            String tabId = "13";
            String viewId = "6";
            JSONObject searchText = new JSONObject();
            JSONObject searchCriteriaType = new JSONObject();
            String matchingCriteria = "AND";
            Integer sortAttribId = (Integer)sortColProps.get("columnID");
            Boolean sortingOrder = "asc".equals(sortColProps.get("sortBy"));
            Boolean primaryColumnSortOrder = true;
            String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.parseInt(tabId)).getObjectClass();
            Properties prop = new Properties();
            prop.put("viewId", viewId);
            prop.put("viewFilter", "");
            prop.put("searchText", searchText);
            prop.put("searchCriteriaType", searchCriteriaType);
            prop.put("matchingCriteria", matchingCriteria);
            prop.put("sortAttribId", sortAttribId);
            prop.put("sortingOrder", sortingOrder);
            prop.put("objectClass", objectClass);
            prop.put("primaryColumnSortOrder", primaryColumnSortOrder);
            prop.put("ReportFilterConfig", rfConfig);
            this.tabSelectionDetails.put(tabId, prop);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each tab's view, search, sort and selected row ids from the "params" JSON of the
     * request, replacing that tab's stored settings. The trustee output filter from
     * "resultFilters" is copied to every tab. A missing required field throws, which ends the loop
     * with earlier tabs already stored.
     */
    public void fillTabSelectionDetails(HttpServletRequest request) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject resultFilters = new JSONObject(request.getParameter("resultFilters"));
            Iterator it = params.keys();
            while (it.hasNext()) {
                String key = (String)it.next();
                JSONObject tabDetails = params.getJSONObject(key);
                String tabId = tabDetails.get("tabId").toString();
                String viewId = tabDetails.get("viewId").toString();
                String viewFilter = tabDetails.get("viewFilter").toString();
                JSONObject searchText = tabDetails.getJSONObject("searchText");
                JSONObject searchCriteriaType = tabDetails.getJSONObject("searchCriteriaType");
                String matchingCriteria = tabDetails.getString("matchingCriteria");
                Integer sortAttribId = tabDetails.getInt("sortAttribId");
                Boolean sortingOrder = tabDetails.getBoolean("sortingOrder");
                Boolean primaryColumnSortOrder = tabDetails.getBoolean("primaryColumnSortOrder");
                JSONObject checkSIDs = tabDetails.getJSONObject("checkSIDs");
                JSONArray selectedSids = checkSIDs.getJSONArray("selectedSids");
                String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.parseInt(tabId)).getObjectClass();
                Properties prop = new Properties();
                prop.put("viewId", viewId);
                prop.put("viewFilter", viewFilter);
                prop.put("searchText", searchText);
                prop.put("searchCriteriaType", searchCriteriaType);
                prop.put("matchingCriteria", matchingCriteria);
                prop.put("sortAttribId", sortAttribId);
                prop.put("sortingOrder", sortingOrder);
                prop.put("objectClass", objectClass);
                prop.put("primaryColumnSortOrder", primaryColumnSortOrder);
                prop.put("selectedSids", selectedSids.toList());
                if (resultFilters.has("rvcFilter")) {
                    JSONObject rvcFilter = resultFilters.getJSONObject("rvcFilter");
                    if (rvcFilter.has("trusteeList")) {
                        JSONArray outputFiltersList = rvcFilter.getJSONArray("trusteeList");
                        JSONObject outputFilter = new JSONObject();
                        int i = 0;
                        // Merges all trustee objects into one map of input id to GPO name, where a
                        // later duplicate id overwrites an earlier one. The map is stored only
                        // when non-empty, so an absent key means no output filter.
                        while (i < outputFiltersList.length()) {
                            JSONObject trustee = outputFiltersList.getJSONObject(i);
                            Iterator trusteeIt = trustee.keys();
                            while (trusteeIt.hasNext()) {
                                String inputId = (String)trusteeIt.next();
                                String inputName = trustee.getString(inputId);
                                outputFilter.put(inputId, inputName);
                            }
                            ++i;
                        }
                        if (outputFilter.length() > 0) {
                            prop.put("outputFiltersList", (Object)outputFilter);
                        }
                    }
                }
                this.tabSelectionDetails.put(tabId, prop);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void exportReport(int reportId, Long loginId, Long generationId, ReportTask listenerRT, boolean zip, Long schedule_id, String storagePath, Integer count, ReportFilterConfig rfConfig, String description, ArrayList fileList) {
        try {
            this.fillDefaultTabSelectionDetails(rfConfig);
            String reportType = SchedulerUtil.getReportType(schedule_id);
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row reportDetails = obj.getFirstRow("ADSMReports");
            HashMap<String, Object> inputParams = new HashMap<String, Object>();
            Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
            inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date((Long)row.get("CREATION_TIME"))));
            inputParams.put("desc", (String)row.get("DESCRIPTION"));
            if (reportType == null) {
                reportType = "pdf";
            }
            this.inputHash = ListenerUtil.getInputValues(generationId, reportId, null);
            ArrayList inputList = (ArrayList)this.inputHash.get("selectedGPOs");
            // The cast requires the supplied task to be a GPOPermissionsListener; any other type
            // throws and the export ends in the catch.
            ReportTask listener = (GPOPermissionsListener)listenerRT;
            String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");
            if (reportType.toLowerCase().indexOf("xls") != -1 && xlsxStdModeEnabled != null && xlsxStdModeEnabled.equalsIgnoreCase("true")) {
                ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, (AbstractListener)listener, loginId, rfConfig, fileList);
            } else if (reportType.toLowerCase().indexOf("pdf") != -1) {
                ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, (AbstractListener)listener, loginId, rfConfig, fileList);
            } else {
                ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, (AbstractListener)listener, loginId, rfConfig, fileList);
            }
            if (zip) {
                String password = PasswordUtil.getExportFilePassword(loginId);
                // In the single-file mode the zip is named after the schedule, with a "_yyyy-MM-dd
                // HH.mm.ss" suffix unless files are overwritten, for example "Weekly.zip". The
                // originals are deleted, and fileList then holds only the zip path.
                if (SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
                    String zipName;
                    if (SchedulerUtil.getFilesOverWrite(schedule_id)) {
                        zipName = SchedulerUtil.getSchedulerName(schedule_id) + ".zip";
                    } else {
                        zipName = SchedulerUtil.getSchedulerName(schedule_id) + "_" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis()) + ".zip";
                    }
                    ZipUtility.makeZip(storagePath, password, fileList, zipName);
                    fileList.forEach(file -> new File((String)file).delete());
                    fileList.removeAll(fileList);
                    // A separator is added only when storagePath lacks one, so "/out" and "/out/"
                    // both give "/out/Weekly.zip".
                    fileList.add(storagePath + (storagePath.endsWith(File.separator) ? "" : File.separator) + zipName);
                } else {
                    ZipUtility.makeZip(storagePath, password, fileList, (String)null);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void exportReport(Row reportDetails, String reportType, Map inputParams, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
        try {
            Boolean isSendMail = false;
            JSONObject reqParamsJSON = new JSONObject();
            if (request.getParameter("sendmail") != null && request.getParameter("sendmail").length() > 0) {
                isSendMail = request.getParameter("sendmail").length() > 0;
                reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
            }
            String password = PasswordUtil.getExportFilePassword(this.loginId);
            // The static flag records whether the current login has an export password. An empty
            // password counts as none.
            isPasswordPresent = password != null && !password.isEmpty();
            if (isSendMail.booleanValue()) {
                String reportName = (String)reportDetails.get("REPORT_NAME");
                inputParams.put("reportName", reportName);
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                inputParams.put("REPORT_ID", reportId);
                inputParams.put("sendMailParamsJSON", reqParamsJSON.toMap());
                inputParams.put("sendmail", isSendMail);
                ArrayList domainList = ListenerUtil.getDomainList(this.generationId);
                String domainStr = "";
                int i = 0;
                while (i < domainList.size()) {
                    // Joins the generation's domains with commas, so ["a.com", "b.com"] becomes
                    // "a.com,b.com".
                    domainStr = i == 0 ? (String)domainList.get(i) : domainStr + "," + (String)domainList.get(i);
                    ++i;
                }
                inputParams.put("loginId", this.loginId);
                inputParams.put("DOMAIN_NAME", domainStr);
                inputParams.put("rb", this.rb);
                ExportDataSource eds = new ExportDataSource(inputParams, null);
                eds.setResponseHeader(response, password, reportType, (String)inputParams.get("fileName"), inputParams);
            }
            this.fillTabSelectionDetails(request);
            this.inputHash = ListenerUtil.getInputValues(this.generationId, this.reportId, request);
            ArrayList inputList = (ArrayList)this.inputHash.get("selectedGPOs");
            String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");
            if (reportType.toLowerCase().indexOf("xls") != -1 && xlsxStdModeEnabled != null && xlsxStdModeEnabled.equalsIgnoreCase("true")) {
                ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList, request, response, listener);
            } else if (reportType.toLowerCase().indexOf("pdf") != -1) {
                ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
            } else {
                ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
            }
            ReportExportUtil.setMailParams(inputParams, isSendMail, password, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayList getSubreportDetails() {
        ArrayList propList = new ArrayList();
        Properties prop = new Properties();
        prop.put("SUBREPORT_ID", "1");
        prop.put("NAME", "NTFS");
        prop.put("FILE_NAME", "SubReportDesign.xml");
        prop.put("HEADING", "admp.deleg.hdt_deleg.cre_role.action_name.gpo_delegation_report");
        prop.put("OBJECT_ID", 13);
        prop.put("DETAILS_TABLE", this.baseTableName);
        propList.add(prop);
        return propList;
    }

    @Override
    public ArrayList getSubReportAttributes(String subReportId, Boolean isSchedule) {
        return this.getSubReportAttributes(subReportId);
    }

    @Override
    public ArrayList getSubReportAttributes(String subReportId) {
        ArrayList<Properties> subRepProps = this.getSubreportDetails();
        for (Properties subRepProp : subRepProps) {
            if (!subReportId.equals(subRepProp.get("SUBREPORT_ID"))) continue;
            String tabIdStr = String.valueOf(subRepProp.get("OBJECT_ID"));
            Properties tabProp = (Properties)this.tabSelectionDetails.get(tabIdStr);
            String objectClass = (String)tabProp.get("objectClass");
            return ReportAttributeHandler.getInstance().getViewColumn(this.reportId, objectClass, this.loginId);
        }
        return new ArrayList();
    }

    @Override
    public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String subReportId) {
        return this.getACERows(attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, subReportId, null);
    }

    @Override
    public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String subReportId, Long inputId) {
        block10: {
            try {
                String id;
                Properties subReportProp;
                Iterator iterator;
                // Breaking out of the labelled block skips to the final empty-list return.
                if (this.tabSelectionDetails.isEmpty()) break block10;
                ArrayList<Properties> subReportDetails = this.getSubreportDetails();
                iterator = subReportDetails.iterator();
                while (true) {
                    if (!iterator.hasNext()) break block10;
                    subReportProp = (Properties)iterator.next();
                    id = (String)subReportProp.get("SUBREPORT_ID");
                    if (subReportId.equals(id)) break;
                }
                Integer tabId = (Integer)subReportProp.get("OBJECT_ID");
                ArrayList tableNames = new ArrayList();
                Properties tabProp = (Properties)this.tabSelectionDetails.get(tabId.toString());
                JSONObject reqParams = new JSONObject();
                reqParams.put("searchText", tabProp.get("searchText"));
                reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
                reqParams.put("matchingCriteria", tabProp.get("matchingCriteria"));
                reqParams.put("viewFilter", tabProp.get("viewFilter"));
                reqParams.put("selectedSids", tabProp.get("selectedSids"));
                if (tabProp.containsKey("ReportFilterConfig")) {
                    Row reportRow = ReportHandler.getReportDetailsRow(this.reportId);
                    ReportFilterConfig rfConfig = (ReportFilterConfig)tabProp.get("ReportFilterConfig");
                    Criteria filterCri = rfConfig.getColumnFilterCriteria(tableNames, this.domainName, 1L, this.reportId, reportRow, this.generationId, this.rb);
                    if (filterCri != null) {
                        crit = crit != null ? crit.and(filterCri) : filterCri;
                    }
                }
                Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributeList, reqParams, tableNames);
                crit = GPOPermissionsListener.getReportFilterCriteria(crit, reqParams, null);
                boolean isStdModeExport = false;
                if (inputId != null) {
                    isStdModeExport = true;
                    Integer attributeId = (Integer)tabProp.get("sortAttribId");
                    // A stored sort id of -1 or none falls back to the report's default sort
                    // attribute.
                    if (attributeId == null || attributeId.equals(new Integer(-1))) {
                        attributeId = ReportAttributesUtil.getDefaultSortingProp(this.reportId, attributeList);
                    }
                    attributeProp = ListenerUtil.getAttributeProp(attributeId, attributeList);
                    ascending = (Boolean)tabProp.get("sortingOrder");
                    Criteria resultFilterCriteria = null;
                    resultFilterCriteria = GPOPermissionsListener.getCriteria(inputId, this.generationId);
                    crit = crit != null ? crit.and(resultFilterCriteria) : resultFilterCriteria;
                }
                // crit1 adds the column search to crit, and crit stays without it for the retry
                // below.
                Criteria crit1 = crit != null ? crit.and(columnSearchCriteria) : columnSearchCriteria;
                if (isStdModeExport) {
                    ArrayList rowList = ReportResultUtil.getACERows(this, this.generationId, this.resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit1, this.tableKey, isStdModeExport, this.rb);
                    if (rowList.isEmpty() && columnSearchCriteria != null) {
                        rowList = ReportResultUtil.getACERows(this, this.generationId, this.resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, this.tableKey, isStdModeExport, this.rb);
                    }
                    return rowList;
                }
                ArrayList rowList = new ArrayList();
                Integer count = ReportResultUtil.getACERowsCount(this, this.generationId, this.resultTableName, this.baseTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit1, this.tableKey, tableNames, isStdModeExport, this.rb);
                if (count == 0 && columnSearchCriteria != null) {
                    count = ReportResultUtil.getACERowsCount(this, this.generationId, this.resultTableName, this.baseTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, this.tableKey, tableNames, isStdModeExport, this.rb);
                }
                rowList.add(count);
                return rowList;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList();
    }

    /**
     * Reads rows of primary unique value, display value and ACE count. A value is added to
     * primaryColumns on first sight with its display value, so the list keeps query order and one
     * entry per value even across subreports, while the count map keeps the last count seen. The
     * data set and connection are closed in every case.
     */
    private void getPrimaryColumValues(SelectQuery sq, ArrayList primaryColumns, Hashtable primaryColumnValues, Hashtable primColVsACESCount) {
        Connection connection = null;
        DataSet dataSet = null;
        Integer ret = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                String primCol = (String)dataSet.getValue(1);
                String primColVal = (String)dataSet.getValue(2);
                if (!primaryColumns.contains(primCol)) {
                    primaryColumns.add(primCol);
                    primaryColumnValues.put(primCol, primColVal);
                }
                primColVsACESCount.put(primCol, (Integer)dataSet.getValue(3));
            }
        }
        catch (QueryConstructionException qe) {
            ret = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            catch (SQLException sQLException) {}
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (SQLException sQLException) {}
        }
    }

    @Override
    public ArrayList getGroupRowsExportData(Hashtable inputValues, ArrayList subRepAttributeList, Boolean isSchedule, ArrayList<Properties> subReportDetails) {
        ArrayList resultGroupList = new ArrayList();
        ArrayList resultList = new ArrayList();
        try {
            String inputName = (String)inputValues.get("INPUT_NAME");
            Long inputId = (Long)inputValues.get("INPUT_ID");
            String inputIdStr = String.valueOf(inputValues.get("INPUT_ID"));
            String baseTableName = this.baseTableName;
            String resultTableName = null;
            ArrayList<String> primaryColumnList = new ArrayList<String>();
            Hashtable primaryColValues = new Hashtable();
            Hashtable subReportVsPrimColACEsCount = new Hashtable();
            Row reportRow = ReportHandler.getReportDetailsRow(this.reportId);
            resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
            ArrayList<String> colSearchExcluded = new ArrayList<String>();
            for (Properties subReportProp : subReportDetails) {
                Properties tabProp;
                String subReportId = (String)subReportProp.get("SUBREPORT_ID");
                String detailsTable = (String)subReportProp.get("DETAILS_TABLE");
                Integer tabId = (Integer)subReportProp.get("OBJECT_ID");
                String name = (String)subReportProp.get("NAME");
                boolean applyOutputFilter = (tabProp = (Properties)this.tabSelectionDetails.get(tabId.toString())).containsKey("outputFiltersList");
                JSONObject outputFiltersList = applyOutputFilter ? (JSONObject)tabProp.get("outputFiltersList") : new JSONObject();
                // A subreport whose tab has an output filter is skipped for inputs outside it.
                // Example: filter {"5": "GPO A"} and input 7 skip the subreport.
                if (applyOutputFilter && !outputFiltersList.has(inputIdStr)) continue;
                DirectoryObjectAPI.getInstance().getObjectClass(tabId);
                Long viewId = new Long((String)tabProp.get("viewId"));
                JSONObject primaryColumn = ReportResultUtil.getPrimaryViewColumn(this.reportId, viewId, tabId);
                JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
                JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
                JSONArray primColArray = new JSONArray();
                primColArray.put((Object)primUniqueCol);
                primColArray.put((Object)primValueCol);
                ArrayList attributeList = this.getSubReportAttributes(subReportId);
                boolean isRelationTypeExists = false;
                ArrayList tableNames = new ArrayList();
                for (int i = 0; i < attributeList.size(); ++i) {
                    Properties attributeProp = (Properties)attributeList.get(i);
                    String tableName = (String)attributeProp.get("TABLE_NAME");
                    Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
                    // Relational attributes are not joined into the count query, so only plain
                    // attribute tables are added.
                    if (relationalType.equals(new Integer(1))) {
                        isRelationTypeExists = true;
                        continue;
                    }
                    Column.getColumn(tableName, (String)attributeProp.get("ATTRIB_COLUMN_NAME"));
                    if (tableNames.contains(tableName)) continue;
                    tableNames.add(tableName);
                }
                Column primCol = Column.getColumn(primUniqueCol.getString("TABLE_NAME"), primUniqueCol.getString("ATTRIB_COLUMN_NAME"));
                Column primValCol = Column.getColumn(primValueCol.getString("TABLE_NAME"), primValueCol.getString("ATTRIB_COLUMN_NAME"));
                Criteria cri1 = GPOPermissionsListener.getCriteria(inputId, this.generationId);
                SelectQuery sq = new SelectQueryImpl(new Table(resultTableName));
                Boolean primaryColumnSortOrder = (Boolean)tabProp.get("primaryColumnSortOrder");
                SortColumn primSortcolumn = new SortColumn(primValCol, primaryColumnSortOrder);
                sq.addSortColumn(primSortcolumn);
                JSONObject reqParams = new JSONObject();
                reqParams.put("searchText", tabProp.get("searchText"));
                reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
                reqParams.put("matchingCriteria", tabProp.get("matchingCriteria"));
                reqParams.put("viewFilter", tabProp.get("viewFilter"));
                reqParams.put("selectedSids", tabProp.get("selectedSids"));
                sq.addSelectColumn(primCol);
                sq.addSelectColumn(primValCol);
                // Grouping on both primary columns gives one count of result rows per primary
                // value, which feeds the batch sizing.
                sq.addSelectColumn(primCol.count());
                GroupByColumn gPrimCol = new GroupByColumn(primCol, true);
                GroupByColumn gPrimValCol = new GroupByColumn(primValCol, true);
                List<GroupByColumn> groups = new ArrayList<GroupByColumn>();
                groups.add(gPrimCol);
                groups.add(gPrimValCol);
                sq.addGroupByColumns(groups);
                for (int i = 0; i < tableNames.size(); ++i) {
                    String tableName = (String)tableNames.get(i);
                    // Each attribute table is joined to the result table on ACLS_ID.
                    Join join = new Join(new Table(resultTableName), new Table(tableName), new String[]{this.tableKey}, new String[]{this.tableKey}, 2);
                    sq.addJoin(join);
                }
                cri1 = cri1.and(new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), (Object)this.generationId, 0));
                cri1 = GPOPermissionsListener.getReportFilterCriteria(cri1, reqParams, null);
                Hashtable primColVsACEsCount = new Hashtable();
                Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributeList, reqParams, tableNames);
                Criteria criWithSearch = columnSearchCriteria != null ? cri1.and(columnSearchCriteria) : cri1;
                sq.setCriteria(criWithSearch);
                this.getPrimaryColumValues(sq, primaryColumnList, primaryColValues, primColVsACEsCount);
                subReportVsPrimColACEsCount.put(subReportId, primColVsACEsCount);
            }
            // split the primary values into batches bounded by row count and batch size
            ArrayList<String> tempList = new ArrayList<String>();
            Hashtable subReportVsTotalCount = new Hashtable();
            int groupListSize = 0;
            // A batch closes at the last value, at 1000 values, or when a subreport's total passes
            // 10000. The value that pushed the total over is moved to the next batch unless it is
            // alone. Example: counts 6000, 5000 and 100 give batches [k1] and [k2, k3]. A single
            // value above 10000 forms a batch by itself.
            for (int i = 0; i < primaryColumnList.size(); ++i) {
                tempList.add(primaryColumnList.get(i));
                this.fillSubReportTotalRowsCount(subReportVsTotalCount, subReportVsPrimColACEsCount, primaryColumnList.get(i));
                boolean isMaxRowCountReached = this.isMaxRowCountReached(subReportVsTotalCount);
                if (i != primaryColumnList.size() - 1 && !isMaxRowCountReached && tempList.size() < 1000) continue;
                if (isMaxRowCountReached && tempList.size() > 1) {
                    // The i-- makes the loop revisit the value that was moved out, so it starts
                    // the next batch.
                    tempList.remove(primaryColumnList.get(i--));
                }
                ArrayList rowDataList = this.fillSubReportSelectQuery(tempList, primaryColValues, inputId, subRepAttributeList, isSchedule, reportRow, colSearchExcluded, subReportDetails);
                resultList.addAll(rowDataList);
                tempList = new ArrayList();
                subReportVsTotalCount = new Hashtable();
                // Every fifth batch, and the last one, closes a group. With no primary values the
                // result stays empty.
                if (++groupListSize != 5 && i != primaryColumnList.size() - 1) continue;
                resultGroupList.add(resultList);
                resultList = new ArrayList();
                groupListSize = 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultGroupList;
    }

    /**
     * Adds the ACE count of one primary value to each subreport's running total. Subreports
     * without that value are left unchanged. Example: totals {"1": 6000} plus a value with 5000
     * give {"1": 11000}.
     */
    private void fillSubReportTotalRowsCount(Hashtable subReportVsTotalCount, Hashtable subReportVsPrimColACEsCount, String primaryColumn) {
        Integer count;
        Hashtable primColVsCount;
        Set<String> keys = subReportVsPrimColACEsCount.keySet();
        Iterator<String> itr = keys.iterator();
        while (itr.hasNext()) {
            String subReportId = itr.next();
            primColVsCount = (Hashtable)subReportVsPrimColACEsCount.get(subReportId);
            if (!primColVsCount.containsKey(primaryColumn)) continue;
            count = (Integer)primColVsCount.get(primaryColumn);
            if (subReportVsTotalCount.containsKey(subReportId)) {
                count = count + (Integer)subReportVsTotalCount.get(subReportId);
            }
            subReportVsTotalCount.put(subReportId, count);
        }
    }

    /**
     * True as soon as any subreport's total is strictly above the limit, so a total of exactly
     * 10000 still fits.
     */
    private Boolean isMaxRowCountReached(Hashtable subReportVsTotalCount) {
        Set<String> keys = subReportVsTotalCount.keySet();
        Iterator<String> itr = keys.iterator();
        while (itr.hasNext()) {
            String subReportId = itr.next();
            Integer count = (Integer)subReportVsTotalCount.get(subReportId);
            if (count <= this.MAX_ROWS_PER_EXPORT_QUERY) continue;
            return true;
        }
        return false;
    }

    /**
     * Builds, for each subreport, a distinct and sorted query (not run here) over base rows of
     * this generation, limited to the batch's primary values, the input's GPO DNs and the stored
     * filters. Each row is also joined to group details on TRUSTEE equal to SID_STRING to fetch
     * TRUSTEE_GUID. It returns one row per primary value: its display value followed by the query
     * description and the value for each subreport.
     */
    private ArrayList fillSubReportSelectQuery(ArrayList<String> uniqueColList, Hashtable primaryColValues, Long inputId, ArrayList subRepAttributeList, Boolean isSchedule, Row reportRow, ArrayList colSearchExcluded, ArrayList<Properties> subReportDetails) {
        ArrayList rowDataList = new ArrayList();
        try {
            ArrayList<Hashtable> subReportQueries = new ArrayList<Hashtable>();
            for (Properties subReportProp : subReportDetails) {
                ArrayList tableNames = new ArrayList();
                Integer objectId = (Integer)subReportProp.get("OBJECT_ID");
                String subReportId = (String)subReportProp.get("SUBREPORT_ID");
                String detailsTable = (String)subReportProp.get("DETAILS_TABLE");
                String name = (String)subReportProp.get("NAME");
                Properties tabProp = (Properties)this.tabSelectionDetails.get(objectId.toString());
                Long viewId = new Long((String)tabProp.get("viewId"));
                JSONObject primaryColumn = ReportResultUtil.getPrimaryViewColumn(this.reportId, viewId, objectId);
                JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
                JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
                JSONArray primColArray = new JSONArray();
                primColArray.put((Object)primUniqueCol);
                primColArray.put((Object)primValueCol);
                Column primCol = Column.getColumn(primUniqueCol.getString("TABLE_NAME"), primUniqueCol.getString("ATTRIB_COLUMN_NAME"));
                Column primCol2 = Column.getColumn(primValueCol.getString("TABLE_NAME"), primValueCol.getString("ATTRIB_COLUMN_NAME"));
                // A supplied attribute list is used for every subreport, and each subreport's own
                // list is fetched only when none is given.
                ArrayList attributeList = subRepAttributeList;
                if (subRepAttributeList == null) {
                    attributeList = this.getSubReportAttributes(subReportId);
                }
                this.updateAttributeList(null, attributeList);
                ArrayList columnList = new ArrayList();
                for (int i = 0; i < attributeList.size(); ++i) {
                    Properties attributeProp = (Properties)attributeList.get(i);
                    String tableName = (String)attributeProp.get("TABLE_NAME");
                    Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
                    if (relationalType.equals(new Integer(1))) continue;
                    Column column = Column.getColumn(tableName, (String)attributeProp.get("ATTRIB_COLUMN_NAME"));
                    columnList.add(column);
                    if (tableNames.contains(tableName)) continue;
                    tableNames.add(tableName);
                }
                Criteria uniqueColCri = null;
                // Chains the batch values with OR, so [g1, g2] becomes col = g1 OR col = g2. The
                // batch must hold at least one value, which the batching loop above ensures.
                uniqueColCri = new Criteria(Column.getColumn(primUniqueCol.getString("TABLE_NAME"), primUniqueCol.getString("ATTRIB_COLUMN_NAME")), uniqueColList.get(0), 0);
                for (int i = 1; i < uniqueColList.size(); ++i) {
                    uniqueColCri = uniqueColCri.or(new Criteria(Column.getColumn(primUniqueCol.getString("TABLE_NAME"), primUniqueCol.getString("ATTRIB_COLUMN_NAME")), uniqueColList.get(i), 0));
                }
                Criteria crit = GPOPermissionsListener.getCriteria(inputId, this.generationId);
                Criteria crit1 = crit != null ? crit.and(uniqueColCri) : uniqueColCri;
                // The stored config filter is applied only for scheduled exports.
                if (isSchedule.booleanValue() && tabProp.containsKey("ReportFilterConfig")) {
                    ReportFilterConfig rfConfig = (ReportFilterConfig)tabProp.get("ReportFilterConfig");
                    Criteria filterCri = rfConfig.getColumnFilterCriteria(tableNames, this.domainName, 1L, this.reportId, reportRow, this.generationId, this.rb);
                    if (filterCri != null) {
                        crit1 = crit1.and(filterCri);
                    }
                }
                JSONObject reqParams = new JSONObject();
                reqParams.put("searchText", tabProp.get("searchText"));
                reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
                reqParams.put("matchingCriteria", tabProp.get("matchingCriteria"));
                reqParams.put("viewFilter", tabProp.get("viewFilter"));
                reqParams.put("selectedSids", tabProp.get("selectedSids"));
                Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributeList, reqParams, tableNames);
                if (!colSearchExcluded.contains(subReportId) && columnSearchCriteria != null) {
                    crit1 = crit1.and(columnSearchCriteria);
                }
                crit1 = GPOPermissionsListener.getReportFilterCriteria(crit1, reqParams, null);
                Table baseTable = Table.getTable(this.baseTableName);
                SelectQuery query = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable, new Table(this.resultTableName), new String[]{this.tableKey}, new String[]{this.tableKey}, 2);
                query.addJoin(join);
                join = new Join(this.baseTableName, "ADSMGroupGeneralDetails", new String[]{"TRUSTEE"}, new String[]{"SID_STRING"}, 1);
                query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID", "TRUSTEE_GUID"));
                query.addJoin(join);
                // The row key, OBJECT_GUID, both primary columns and TRUSTEE are added when the
                // view lacks them, so readers of the rows can group by primary value and link
                // trustees.
                Column keyColumn = Column.getColumn(this.baseTableName, this.tableKey);
                if (!columnList.contains(keyColumn)) {
                    columnList.add(keyColumn);
                }
                Column objGuidCol = Column.getColumn(this.baseTableName, "OBJECT_GUID");
                Column sidCol = Column.getColumn(this.baseTableName, "TRUSTEE");
                if (!columnList.contains(objGuidCol)) {
                    columnList.add(objGuidCol);
                }
                if (!columnList.contains(primCol)) {
                    columnList.add(primCol);
                }
                if (!columnList.contains(primCol2)) {
                    columnList.add(primCol2);
                }
                if (!columnList.contains(sidCol)) {
                    columnList.add(sidCol);
                }
                query.addSelectColumns(columnList);
                crit1 = crit1.and(new Criteria(Column.getColumn(this.resultTableName, "REPORT_GENERATION_ID"), (Object)this.generationId, 0));
                query.setCriteria(crit1);
                Integer sortAttributeId = (Integer)tabProp.get("sortAttribId");
                ArrayList<Integer> excludeAttribForSort = new ArrayList<Integer>();
                excludeAttribForSort.add(primUniqueCol.getInt("ATTRIB_ID"));
                // A stored sort id of -1, or one not found among the attributes, falls back to the
                // default sort, which excludes the primary unique attribute.
                if (sortAttributeId.equals(new Integer(-1))) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(this.reportId, attributeList, excludeAttribForSort);
                }
                Properties sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                if (sortAttributeProp == null) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(this.reportId, attributeList, excludeAttribForSort);
                    sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                }
                SortColumn sortcolumn = new SortColumn(Column.getColumn((String)sortAttributeProp.get("TABLE_NAME"), (String)sortAttributeProp.get("ATTRIB_COLUMN_NAME")), (Boolean)tabProp.get("sortingOrder"));
                query.addSortColumn(sortcolumn);
                query.setDistinct(true);
                Hashtable subreportData = new Hashtable();
                subreportData.put("name", name);
                subreportData.put("attr", attributeList);
                subreportData.put("sq", query);
                subreportData.put("rowIdColumn", this.tableKey);
                subreportData.put("primColTable", primUniqueCol.getString("TABLE_NAME"));
                subreportData.put("primColColumn", primUniqueCol.getString("ATTRIB_COLUMN_NAME"));
                subreportData.put("primValTable", primValueCol.getString("TABLE_NAME"));
                subreportData.put("primValColumn", primValueCol.getString("ATTRIB_COLUMN_NAME"));
                subreportData.put("rb", this.rb);
                subReportQueries.add(subreportData);
            }
            // Each subreport entry pairs the whole-batch query with this row's primary value,
            // leaving readers to pick that value's rows from the shared query.
            for (String uniqueCol : uniqueColList) {
                String uniqueVal = (String)primaryColValues.get(uniqueCol);
                ArrayList rowData = new ArrayList();
                rowData.add(uniqueVal);
                for (int i = 0; i < subReportQueries.size(); ++i) {
                    Hashtable subreportData = subReportQueries.get(i);
                    String primTable = (String)subreportData.get("primColTable");
                    String primColumn = (String)subreportData.get("primColColumn");
                    Hashtable subReportProps = new Hashtable();
                    new Criteria(Column.getColumn(primTable, primColumn), uniqueColList.get(0), 0);
                    subReportProps.put("QueryProps", subreportData);
                    subReportProps.put("UniqueColumn", uniqueCol);
                    rowData.add(subReportProps);
                }
                rowDataList.add(rowData);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rowDataList;
    }

    @Override
    public ArrayList getExportAttributesList() {
        Hashtable attributeProps = new Properties();
        attributeProps.put("ATTRIB_ID", 70000);
        attributeProps.put("ATTRIB_DISP_NAME", "Unique Value");
        attributeProps.put("ATTRIB_LDAP_NAME", "uniqueValue");
        ArrayList attributeList = new ArrayList();
        attributeList.add(attributeProps);
        return attributeList;
    }

    @Override
    public ArrayList getModifiedColumns(Integer mgmtReportId) {
        return ReportAttributeHandler.getInstance().getAttributes(this.baseTableName, this.reportId);
    }

    @Override
    public ArrayList getReportAttributeList() {
        return (ArrayList)ReportAttributeHandler.getInstance().getAttributes(this.baseTableName, this.reportId).clone();
    }
}
