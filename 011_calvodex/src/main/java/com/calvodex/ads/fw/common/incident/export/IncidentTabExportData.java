/*
 * Builds a multi-section export for one incident. init reads the request, resolves the time zone,
 * date format and locale, and loads the incident's profile fields into incidentProfileDetails.
 * getExportItems builds the item list once: each configured tab's handler, loaded through a
 * whitelist, yields a data section, and a details section built from the profile map is put first.
 * Tabs may add ADDITIONAL_DATA entries to that shared map, so the details section must be built
 * after the tab loop. Workbench evidence can turn the output into a zip that also holds child
 * exports.
 */
package com.calvodex.ads.fw.common.incident.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.ExportData;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.export.itext.ExportItem;
import com.calvodex.ads.fw.common.export.itext.datasource.DataSource;
import com.calvodex.ads.fw.common.export.itext.datasource.ListDataSource;
import com.calvodex.ads.fw.common.export.itext.design.DefaultITextDesign;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.constants.IncidentTableNameConstants;
import com.calvodex.ads.fw.common.incident.export.design.IncidentITextDesign;
import com.calvodex.ads.fw.common.incident.export.handler.IncidentTabDetailsExportHandler;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentTabExportData extends ExportData {

    public TimeZone timeZone;
    public String dateTimeFormat;
    public Long incidentId;
    public String incidentName;
    /**
     * Maps resource-bundle keys to display strings. setIncidentProfileDetails fills it, and tab
     * handlers' ADDITIONAL_DATA entries can add to it or override it before the details section is
     * rendered.
     */
    public JSONObject incidentProfileDetails;
    public String tabName;
    public Locale locale;
    /**
     * Cache filled on the first getExportItems call, so tab handlers and child exports run only
     * once per instance.
     */
    List<ExportItem> exportItems;

    /**
     * The order matters: timeZone, dateTimeFormat and locale must be set before
     * setIncidentProfileDetails, which formats timestamps and picks the bundle by locale.
     * incidentName is set only by that call, and the export name must be set before super.init
     * receives exportDetails.
     */
    @Override
    public void init(Long exportId, JSONObject exportDetails) throws Exception {
        setUserId(exportDetails.optLong("USER_ID"));

        incidentId = exportDetails.getLong("INCIDENT_ID");
        // A missing TIMEZONE falls back to the JVM default ID; TimeZone.getTimeZone gives GMT for
        // an ID it does not recognise.
        timeZone = TimeZone.getTimeZone(exportDetails.optString("TIMEZONE", TimeZone.getDefault().getID()));
        dateTimeFormat = PersonalizeUtil.getDateTimeFormat(getUserId()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy");

        Object localeObject = exportDetails.opt("LOCALE");
        if (localeObject != null && localeObject instanceof Locale) {
            locale = (Locale) localeObject;
        } else if (localeObject != null && localeObject instanceof String) {
            // A string locale must have exactly two comma-separated parts, e.g. "en,US" gives
            // Locale("en","US"). Any other count, e.g. "en", leaves locale null, so the default is
            // used below.
            String[] localeString = ((String) localeObject).split(",");
            if (localeString.length == 2) {
                locale = new Locale(localeString[0], localeString[1]);
            }
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }

        setIncidentProfileDetails(incidentId, getUserId());

        // These values are written back into exportDetails so that super.init receives the
        // resolved name along with the ID.
        exportDetails.put("INCIDENT_ID", incidentId);
        exportDetails.put("EXPORT_NAME", incidentName);
        // Only the export name is cut to the first 200 characters; EXPORT_NAME above keeps the
        // full incident name.
        setExportName((incidentName.length() > 200) ? incidentName.substring(0, 200) : incidentName);
        // Only PDF exports still using the default design are switched to the incident design,
        // which relies on DefaultITextDesign's equals.
        if (getDesign().equals(new DefaultITextDesign()) && "pdf".equals(getType())) {
            setDesign(new IncidentITextDesign());
        }

        super.init(exportId, exportDetails);
    }

    /**
     * Cover-page parameters: two label/value rows (generation time, incident creation time) keyed
     * by labels from the user's bundle, the cover image path, and the incident name as title.
     */
    @Override
    public JSONObject getIndexParams() throws Exception {
        JSONObject indexParams = new JSONObject();
        // Both separator styles in the configured path are rewritten to the platform separator, so
        // a value written with "/" or "\" resolves on any OS.
        String baseImageUrl = System.getProperty("server.home") + File.separator + ObjectFactory
                .getServiceProperty("ads.export.base_image_url", "export/images/baseImage.jpg")
                .replace("\\", File.separator).replace("/", File.separator);
        ADSResourceBundle adsResourceBundle = I18N.getInstance().getBundle(Long.valueOf(getUserId()));

        JSONArray tableValues = new JSONArray();
        tableValues.put(new JSONObject().put(adsResourceBundle.getString("ads.export.genTime"),
                TimeUtil.getMillisAsUserLocaleDateString(System.currentTimeMillis(), dateTimeFormat, timeZone)));
        tableValues.put(new JSONObject().put(adsResourceBundle.getString("ads.incident.created_time"),
                incidentProfileDetails.optString("ads.incident.created_time")));
        indexParams.put("tableValues", tableValues);
        indexParams.put("indexImagePath", baseImageUrl);
        indexParams.put("reportName", incidentName);

        return indexParams;
    }

    /**
     * Loads the incident row with its joined severity, status and assignee tables, and turns each
     * field into display text.
     */
    private void setIncidentProfileDetails(Long incidentId, Long userId) throws Exception {
        incidentProfileDetails = new JSONObject();
        ADSResourceBundle resourceBundle = null;
        try {
            resourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            // Any failure to load the bundle is reported as status 1003 rather than the underlying
            // exception.
            throw BaseStatusCode.getBaseStatusCode(1003);
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"),
                incidentId, QueryConstants.EQUAL);
        // Non-admins get only an incident assigned to them, because the criteria also match
        // ADSIncidentVsUser.ASSIGN_TO.
        if (!UserHandler.isAdmin(userId)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ADSIncidentVsUser", "ASSIGN_TO"),
                    userId, QueryConstants.EQUAL));
        }
        DataObject dataObject = DBHandler.getPersistenceObject().get(IncidentDBUtil.getIncidentSelectQuery(null, criteria));
        Row incidentRow = dataObject.getFirstRow("ADSIncidents");

        //Incident details
        incidentName = incidentRow.get("INCIDENT_NAME").toString();
        incidentProfileDetails.put("ads.incident.name", incidentName);
        Object description = incidentRow.get("INCIDENT_DESCRIPTION");
        incidentProfileDetails.put("ads.incident.description", description == null ? "-" : description.toString());
        incidentProfileDetails.put("ads.incident.created_by", incidentRow.get("CREATED_BY").toString());
        Long createdTime = (Long) incidentRow.get("CREATED_TIME");
        incidentProfileDetails.put("ads.incident.created_time", TimeUtil.getMillisAsUserLocaleDateString(createdTime, dateTimeFormat, timeZone));
        Long closedTime = (Long) incidentRow.get("CLOSED_TIME");
        // A null or -1 closed time means the incident is still open and is shown as "-"; DUE_DATE
        // uses the same rule.
        incidentProfileDetails.put("ads.incident.closed_time", (closedTime == null || closedTime == -1) ? "-"
                : TimeUtil.getMillisAsUserLocaleDateString(closedTime, dateTimeFormat, timeZone));
        Long dueDate = (Long) incidentRow.get("DUE_DATE");
        incidentProfileDetails.put("ads.incident.due_date", (dueDate == null || dueDate == -1) ? "-"
                : TimeUtil.getMillisAsUserLocaleDateString(dueDate, dateTimeFormat, timeZone));
        // Age runs from creation to the close time, or to now while the incident is open. For
        // example, 90,060,000 ms gives 1 day, 1 hour and 1 minute.
        Long age = (closedTime == null || closedTime == -1 ? System.currentTimeMillis() : closedTime) - createdTime;
        String ageStr = "";
        long ageDays = TimeUnit.MILLISECONDS.toDays(age);
        // The modulo keeps hours and minutes as remainders after the larger units. In the example
        // above, 25 total hours becomes 1, and 1501 total minutes becomes 1.
        long ageHours = TimeUnit.MILLISECONDS.toHours(age) % 24;
        long ageMins = TimeUnit.MILLISECONDS.toMinutes(age) % 60;

        // Zero units are left out and each part ends with two spaces, so an age under one minute
        // produces an empty string.
        if (ageDays > 0) {
            ageStr += ageDays + " " + resourceBundle.getString("ads.common.text.days") + "  ";
        }
        if (ageHours > 0) {
            ageStr += ageHours + " " + resourceBundle.getString("ads.common.text.hours") + "  ";
        }
        if (ageMins > 0) {
            ageStr += ageMins + " " + resourceBundle.getString("ads.common.text.minutes") + "  ";
        }
        incidentProfileDetails.put("ads.incident.age", ageStr);

        //Triage details
        Object severityId = incidentRow.get("SEVERITY_ID");
        // Severity and status labels come from the joined lookup tables and are translated through
        // the bundle. The keys are absent when the incident has no ID for them.
        if (severityId != null) {
            String incidentSeverity = resourceBundle.getString(dataObject.getFirstRow("ADSIncidentSeverity").get("SEVERITY").toString());
            incidentProfileDetails.put("ads.incident.severity", incidentSeverity);
        }
        Object statusId = incidentRow.get("STATUS_ID");
        if (statusId != null) {
            String incidentStatus = resourceBundle.getString(dataObject.getFirstRow("ADSIncidentStatus").get("STATUS").toString());
            incidentProfileDetails.put("ads.incident.incident_status", incidentStatus);
        }

        // Falls back to the localized "unassigned" text when the join produced no
        // ADSIncidentVsUser rows.
        String incidentAssignee = resourceBundle.getString("ads.incident.unassigned");
        if (dataObject.containsTable("ADSIncidentVsUser")) {
            incidentAssignee = dataObject.getFirstRow("ADSIncidentVsUser").get("USER_NAME").toString();
        }
        incidentProfileDetails.put("ads.incident.incident_assignee", incidentAssignee);
    }

    /**
     * Must run after init, because it needs incidentName, locale and timeZone.
     */
    public List<ExportItem> fetchExportItem() throws Exception {
        ADSResourceBundle resourceBundle = null;
        ZipOutputStream zipOutputStream = null;

        String outputFileName = getExportFileName(incidentName);
        String type = getType();
        // Password-protected CSV output gets a .zip extension.
        if ("csv".equals(getType()) && isPasswordProtected()) {
            type = "zip";
        }
        setOutFileName(outputFileName + "." + type);

        try {
            resourceBundle = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            throw BaseStatusCode.getBaseStatusCode(1003);
        }

        // This local list, not the field, is what getExportItems stores in its cache.
        List<ExportItem> exportItems = new ArrayList<>();
        JSONObject additionalParams = new JSONObject();
        additionalParams.put("INCIDENT_ID", incidentId);
        additionalParams.put("TIMEZONE", timeZone);
        additionalParams.put("EXPORT_TYPE", getType());
        additionalParams.put("USER_ID", getUserId());
        additionalParams.put("EXPORT_ID", getExportId());
        additionalParams.put("LOCALE", locale);

        JSONArray tabArr = getAvailableTabs();
        for (int i = 0; i < tabArr.length(); i++) {
            JSONObject tabDet = tabArr.optJSONObject(i);
            String tabName = tabDet.optString("TAB_NAME");
            String className = tabDet.optString("TAB_DATA_HANDLER_CLASS");

            ExportItem tabExportItem = new ExportItem();
            DataSource tabDataSource = new ListDataSource();

            // The class name comes from the database and is loaded only if it passes the
            // allowed-class and allowed-interface checks.
            ExportDataList tabDataList = (ExportDataList) new WhitelistedReflectionHandler().forName(
                            IncidentTableNameConstants.ADSIncidentTabSecurityConstants.ALLOWED_TAB_HANDLER_CLASS,
                            IncidentTableNameConstants.ADSIncidentTabSecurityConstants.ALLOWED_TAB_HANDLER_INTERFACE, className).newInstance();
            // Each handler receives its own copy of additionalParams, with TAB set to the name of
            // the current tab.
            tabDataList.setExportParams(new JSONObject(additionalParams, JSONObject.getNames(additionalParams)).put("TAB", tabName));
            tabDataSource.init(1, getExportId(), tabDataList);

            // Only the first list element is read, as the tab's detail object.
            JSONArray list = ((ListDataSource) tabDataSource).getList();
            // The first list element is read as the tab's detail object. A tab with an empty list
            // is skipped.
            if (list == null || list.length() == 0) {
                continue;
            }
            JSONObject details = list.getJSONObject(0);
            if (details.has("EVIDENCE")){
                JSONArray evidence = details.getJSONArray("EVIDENCE");
                JSONArray childExportData = new JSONArray();
                // Workbench-sourced evidence becomes a child export only when the adapter reports
                // that workbench export is available. Each entry is tagged with the export type
                // and a child flag.
                if (IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentWorkbenchExportAvailable()) {
                    for (int j = 0; j < evidence.length(); j++) {
                        JSONObject evidenceData = evidence.getJSONObject(j);
                        if (evidenceData.optString("LOG_OBTAINED_FROM").equals("WORKBENCH")) {
                            evidenceData.put("EXPORT_TYPE", getType());
                            evidenceData.put("IS_CHILD_EXPORT", Boolean.TRUE);
                            childExportData.put(evidenceData);
                        }
                    }
                }
                // The total is the count of all evidence entries, including those not sent to a
                // child export.
                ObjectFactory.getInstance().getExportAdapter().updateTotalEntries(getExportId(), evidence.length());

                // Child exports make this a multi-report export. The output is renamed to .zip and
                // the adapter supplies the zip stream, protected with the same password.
                if (childExportData.length() > 0) {
                    ObjectFactory.getInstance().getExportAdapter().updateExportStatus(Long.valueOf(getExportId()), "EXPORTING");
                    setIsMultiReportExport(Boolean.TRUE);
                    setOutFileName(outputFileName + ".zip");
                    zipOutputStream = ObjectFactory.getInstance().getExportAdapter()
                            .getZipChildExportHandler(getUserId(), getExportId(), childExportData,
                                    getOutFileName(), getPassword());
                }
            }

            // Each KEY/VALUE pair is merged into the profile map and overwrites an existing key. A
            // missing VALUE gives null, and org.json's put removes the key for null.
            JSONArray additionalData = details.optJSONArray("ADDITIONAL_DATA");
            if (additionalData != null){
                for (int j = 0; j < additionalData.length(); j++){
                    JSONObject temp = additionalData.getJSONObject(j);
                    incidentProfileDetails.put(temp.optString("KEY"), temp.optString("VALUE", null));
                }
            }

            // A tab gets a data section only when its source has rows. Its params are the
            // handler's own export params, which include TAB.
            if (tabDataSource.getTotalCount() > 0L) {
                tabExportItem.setDataSource(tabDataSource);
                tabExportItem.setParams(tabDataList.getExportParams());
                tabExportItem.setIndexNeeded(false);
                tabExportItem.setType("data");

                exportItems.add(tabExportItem);
            }
        }

        // Built after the loop so it shows any ADDITIONAL_DATA merged from tabs, then inserted at
        // index 0 so details come first.
        ExportItem exportItem = new ExportItem();
        DataSource dataSource = new ListDataSource();
        dataSource.init(1, getExportId(), new IncidentTabDetailsExportHandler(incidentProfileDetails, getType(), locale));
        exportItem.setDataSource(dataSource);
        exportItem.setIndexNeeded(false);
        exportItem.setTitle(resourceBundle.getString("ads.incident.export.details.title"));
        exportItem.setType("details");
        exportItems.add(0, exportItem);

        // With a zip, the child-export entry is closed and a new "Overview.<type>" entry is
        // opened. Setting that stream as the output writes the main report into the same archive.
        if (zipOutputStream != null) {
            zipOutputStream.closeEntry();
            zipOutputStream.putNextEntry(ExportManager.getZipParams("Overview." + getType(), getPassword()));
            setOutputStream(zipOutputStream);
        }

        return exportItems;
    }

    @Override
    public List<ExportItem> getExportItems() throws Exception {
        if (exportItems == null) {
            exportItems = fetchExportItem();
        }
        return exportItems;
    }

    /**
     * Reads every ADSIncidentUITabDetails row, sorted by PRIORITY, into TAB_NAME /
     * TAB_DATA_HANDLER_CLASS pairs. An empty or null result gives an empty array, and
     * fetchExportItem then adds no tab sections.
     */
    protected JSONArray getAvailableTabs() throws DataAccessException, JSONException {
        JSONArray tabList = new JSONArray();
        SortColumn sortColumn = new SortColumn(Column.getColumn("ADSIncidentUITabDetails", "PRIORITY"), true);
        DataObject dataObject = IncidentDBUtil
                .getEntireTableDO("ADSIncidentUITabDetails", null, sortColumn);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator it = dataObject.getRows("ADSIncidentUITabDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject temp = new JSONObject();
                temp.put("TAB_NAME", row.get("TAB_NAME").toString());
                temp.put("TAB_DATA_HANDLER_CLASS",
                        row.get("TAB_DATA_HANDLER_CLASS"));
                tabList.put(temp);
            }
        }
        return tabList;
    }

    @Override
    public boolean completeModuleExport() {
        return false;
    }

    /**
     * The name is joined as output dir, module, start time and a random UUID, so two exports of
     * the same module started in the same second still get distinct names.
     */
    public String getExportFileName(String exportName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String outputFileName = ObjectFactory.getServiceProperty("ads.export.output_dir", "") + "_" + getExportModule() +
                "_" + dateFormat.format(new Date(getStartedTime())) + "_"
        + "!" + UUID.randomUUID();
        return formatFileName(outputFileName);
    }

    /**
     * Replaces brackets, backslash, ~ # % & * { } / : < > ? , | quotes, spaces and hyphens with
     * "_", then collapses runs of "_". For example, "Tab-1 / x" becomes "Tab_1___x" and then
     * "Tab_1_x".
     */
    public String formatFileName(String text){
        return text.replaceAll("[\\[\\]\\\\~#%&*{}/:<>?,|\"' '-]", "_").replaceAll("_+", "_");
    }
}
