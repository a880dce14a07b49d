package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportInputsAPI;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchedulerInputsUtil {

    /*
     * To set the message to the Scheduler Popup
     */
    public static void getMsgXMLElement(HttpServletResponse response, String value) {
        ByteArrayOutputStream outNode = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.newDocument();

            Element data = document.createElement("data");
            document.appendChild(data);

            Element Values = document.createElement("value");
            Values.setAttribute("VALUE", value);
            data.appendChild(Values);

            response.setContentType("text/xml");

            DOMSource source = new DOMSource(data);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The output is encoded with the platform default encoding, so the declared XML
            // encoding follows that setting.
            transformer.setOutputProperty(OutputKeys.ENCODING, System.getProperty("file.encoding"));

            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform(source, result);

            PrintWriter writer = response.getWriter();
            // PrintWriter.print of the stream uses its toString, which decodes the bytes with the
            // default charset, matching the encoding set above.
            writer.print(outNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * To set the generated Report details which is used by Scheduler
     */
    public static void getXMLElement(HttpServletResponse response, ArrayList value) {
        ByteArrayOutputStream outNode = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element data = document.createElement("data");
            document.appendChild(data);
            for (Object object : value) {
                // Each list entry must be a Hashtable mapping Integer report ids to lists of
                // Hashtables of String column names to String values.
                Hashtable hash = (Hashtable) object;
                Enumeration e = hash.keys();
                while (e.hasMoreElements()) {
                    Integer reportId = (Integer) e.nextElement();
                    ArrayList reportDatas = (ArrayList) hash.get(reportId);
                    for (int i = 0; i < reportDatas.size(); i++) {
                        Hashtable datas = (Hashtable) reportDatas.get(i);
                        Enumeration enumeration = datas.keys();
                        while (enumeration.hasMoreElements()) {
                            Element Values = document.createElement("value");
                            String columnName = (String) enumeration.nextElement();
                            Values.setAttribute("name", columnName);
                            Element val = document.createElement("val");
                            val.setAttribute(columnName, (String) datas.get(columnName));
                            Values.appendChild(val);
                            data.appendChild(Values);
                        }
                    }
                }
            }
            response.setContentType("text/xml");
            DOMSource source = new DOMSource(data);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            outNode = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(outNode);
            transformer.transform(source, result);
            PrintWriter writer = response.getWriter();
            writer.print(outNode);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * To get the domain names mapped to the scheduler
     */
    public static String[] getDomainName(Long schedule_id) {
        String domainName[] = null;
        DataObject dob = null;
        ArrayList domains = new ArrayList();
        try {
            Column col = new Column("ADSMSchedulersDomainMapping", "SCHEDULE_ID");
            Criteria crit = new Criteria(col, schedule_id, 0);
            dob = CommonUtil.getPersistence().get("ADSMSchedulersDomainMapping", crit);
            if (!dob.isEmpty()) {
                Iterator it = dob.getRows("ADSMSchedulersDomainMapping");
                Row row;
                while (it.hasNext()) {
                    row = (Row) it.next();
                    domains.add(row.get("DOMAIN_NAME"));
                }
            }
            domainName = new String[domains.size()];
            domains.toArray(domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /*
     * To add the OU's of the report selected to the scheduler
     */
    public static void addOUDetailsofScheduler(Hashtable selectedOUList, Long scheduleId,
            DataObject dataObj) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMSchedulersOUMapping",
                    "SCHEDULE_ID"), scheduleId, 0);
            // Existing OU rows for the schedule are deleted straight from persistence, while new
            // rows only go into dataObj and are stored when the caller commits it.
            CommonUtil.getPersistence().delete(criteria);
            Enumeration e = selectedOUList.keys();
            String domainName;
            while (e.hasMoreElements()) {
                domainName = (String) e.nextElement();
                ArrayList ous = (ArrayList) selectedOUList.get(domainName);
                for (int j = 0; j < ous.size(); j++) {
                    String ouName = (String) ous.get(j);
                    Row row = new Row("ADSMSchedulersOUMapping");
                    row.set("SCHEDULE_ID", scheduleId);
                    row.set("OU_NAME", ouName);
                    row.set("DOMAIN_NAME", domainName);
                    dataObj.addRow(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * To add the selected OU's in the scheduler report
     */
    public static void addOUListInScheduler(Hashtable selectedOUList, Long scheduleId, DataObject dataObj1,
            boolean isUpdate) throws Exception {
        // On update, old OU rows for this schedule are removed in the same DataObject before the
        // new set is added.
        if (isUpdate) {
            dataObj1.deleteRows("ADSMSchedulersOUMapping", new Criteria(Column.getColumn(
                    "ADSMSchedulersOUMapping", "SCHEDULE_ID"), scheduleId,
                    0));
        }

        Enumeration e = selectedOUList.keys();
        String domainName;
        while (e.hasMoreElements()) {
            domainName = (String) e.nextElement();
            ArrayList<String> ous = (ArrayList<String>) selectedOUList.get(domainName);
            for (int j = 0; j < ous.size(); j++) {
                String ouName = ous.get(j);
                // The OU name is resolved to its GUID through the cache, so each name here must be
                // a DN the cache knows.
                Long uniqueId = ObjectUVHCache.getInstance().getOUUVHFromDN(ouName);
                String OUGUID = ObjectUVHCache.getInstance().getGuid(uniqueId);
                Row row = new Row("ADSMSchedulersOUMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("OU_NAME", ouName);
                row.set("DOMAIN_NAME", domainName);
                row.set("OBJECT_GUID", OUGUID);
                dataObj1.addRow(row);
            }
        }
    }

    /*
     * To add the Excluded OU's of the ReportDefinition to scheduler
     */
    public static void addExcludedOUListInScheduler(Hashtable selectedOUList, Long scheduleId,
            DataObject dataObj, boolean isUpdate) throws Exception {
        // On update the old excluded OU rows are dropped before the new list is added.
        if (isUpdate) {
            dataObj.deleteRows("ADSMSchedulersExcludeOUMapping", new Criteria(
                    Column.getColumn("ADSMSchedulersExcludeOUMapping",
                            "schedule_id"), scheduleId, 0));
        }

        String domainName;
        Enumeration e = selectedOUList.keys();
        while (e.hasMoreElements()) {
            domainName = (String) e.nextElement();
            ArrayList ous = (ArrayList) selectedOUList.get(domainName);
            for (int j = 0; j < ous.size(); j++) {
                String ouName = (String) ous.get(j);
                Row row = new Row("ADSMSchedulersExcludeOUMapping");
                row.set("SCHEDULE_ID", scheduleId);
                row.set("OU_NAME", ouName);
                row.set("DOMAIN_NAME", domainName);
                dataObj.addRow(row);

            }
        }
    }

    public static void addExcludeChildOUListInScheduler(Hashtable exclChildOUList, Long scheduleId,
            DataObject dataObj, boolean isUpdate) throws Exception {
        // On update the previous per domain flags of this schedule are removed first.
        if (isUpdate) {
            dataObj.deleteRows("ADSMSchedulersExclChildMapping", new Criteria(
                    Column.getColumn("ADSMSchedulersExclChildMapping",
                            "SCHEDULE_ID"), scheduleId, 0));
        }

        String domainName = null;
        Boolean isExclChildOU = null;
        Enumeration e = exclChildOUList.keys();
        while (e.hasMoreElements()) {
            domainName = (String) e.nextElement();
            isExclChildOU = (Boolean) exclChildOUList.get(domainName);
            Row row = new Row("ADSMSchedulersExclChildMapping");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("IS_EXCLUDE_CHILD_OU", isExclChildOU);
            row.set("DOMAIN_NAME", domainName);
            dataObj.addRow(row);
        }
    }

    /*
     * To add the Report filter details to the scheduler
     */
    public static void addReportFilterDetails(ReportFilterConfig rfConfig, Long scheduleId, DataObject dataObject,
            boolean isUpdate) throws Exception {
        // On update, the old report mapping for this schedule is removed from the same DataObject
        // first, so the new mapping row replaces it rather than adding a second one.
        if (isUpdate) {
            dataObject.deleteRows("ADSMScheduleReportsMapping", new Criteria(Column
                    .getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"),
                    scheduleId, 0));
        }

        Row row = new Row("ADSMScheduleReportsMapping");
        row.set("REPORT_ID", rfConfig.getReportId());
        row.set("SCHEDULE_ID", scheduleId);
        dataObject.addRow(row);
        // Must run after the mapping row is added and before its generated key is read; the rows
        // that follow need that key.
        DataAccess.fillGeneratedValues(dataObject);
        // The generated SCHEDULER_VALUES_MAPPING key is read back only after fillGeneratedValues,
        // so every value row added below can point at this mapping row through REPORT_VALUE_ID.
        Long schedulerValueMappingId = (Long) row.get("SCHEDULER_VALUES_MAPPING");
        ArrayList tableNames = ReportInputsAPI.getTableNames(rfConfig.getReportId());
        int k = 0;
        while (k < tableNames.size()) {
            String tableName = (String) tableNames.get(k);
            // Table names are matched without regard to case; each known table takes only the
            // inputs of one kind: single-valued inputs here, multi-valued inputs in the two
            // branches below.
            if (tableName.equalsIgnoreCase("ADSMSchedulerValues")) {
                for (AdmpInput admpInput : rfConfig.getInputList()) {
                    if (!admpInput.getIsMultiple()) {
                        Row inputRow = new Row(tableName);
                        inputRow.set("PROPERTIES", admpInput.getName());
                        inputRow.set("VALUE", admpInput.getValue());
                        inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);
                        dataObject.addRow(inputRow);
                    }
                }

            } else if (tableName.equalsIgnoreCase("ADSMReportObjectDNDetails")) {
                for (AdmpInput admpInput : rfConfig.getInputList()) {
                    if (admpInput.getIsMultiple()) {
                        Row inputRow = new Row(tableName);
                        // Each option label is used as a column name of the row, so labels must
                        // match columns of the target table.
                        for (FcOption fcOption : admpInput.getMultipleInput()) {
                            inputRow.set(fcOption.getLabel(), fcOption.getValue());
                        }
                        inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);
                        dataObject.addRow(inputRow);
                    }
                }

            } else if (tableName.equalsIgnoreCase("ADSMSchedulerMultiValues")) {
                for (AdmpInput admpInput : rfConfig.getInputList()) {
                    if (admpInput.getIsMultiple()) {
                        Row inputRow = new Row(tableName);
                        for (FcOption fcOption : admpInput.getMultipleInput()) {
                            inputRow.set(fcOption.getLabel(), fcOption.getValue());
                        }
                        inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);
                        dataObject.addRow(inputRow);
                    }
                }
            } else {
                System.out.println("For ADSMReportShareDetails table need to construt the deb desing row "
                        + tableName);
            }
            k++;
        }

        // Column filters write their own rows, all tied to the same mapping key.
        for (ColumnFilter columnFilter : rfConfig.getcolumnFilterList()) {
            columnFilter.addRow(dataObject, schedulerValueMappingId);
        }
    }

    /*
     * To get the details of scheduled report details for audit
     */
    public static ArrayList getScheduledAuditReportDetails(Long loginId, String tableName) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        ArrayList scheduledReportDetails = new ArrayList();
        try {
            ArrayList schedulerList = getSchedulers(loginId, tableName);
            Long scheduleID[] = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                Hashtable schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long) schedulerDetails.get("SCHEDULE_ID");

            }
            ArrayList domainNames = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule_Audit"));
            Column column = Column.getColumn("Schedule_Audit", "SCHEDULE_ID");
            DataObject datobject = null;
            sq.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME"));
            sq.addSelectColumn(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"));
            sq.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID"));
            // Audit rows are limited to the ids of the schedulers returned for this login and
            // table.
            Criteria criteria = new Criteria(column, scheduleID, 8);
            sq.setCriteria(criteria);
            datobject = CommonUtil.getPersistence().get(sq);
            Hashtable scheduleDetails;
            String status;
            Row r;
            Iterator iterator = datobject.getRows("Schedule_Audit");
            while (iterator.hasNext()) {
                scheduleDetails = new Hashtable();
                r = (Row) iterator.next();
                scheduleDetails.put("scheduleName", (String) r.get("SCHEDULE_NAME"));
                // Failure is the default; only success and processing, in any case, change it.
                status = rb.getString("admp.reports.sche_reports.common.text.failure");
                if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                    status = rb.getString("admp.reports.sche_reports.common.text.success");
                } else if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                    status = rb.getString("admp.reports.sche_reports.common.text.processing");
                }
                scheduleDetails.put("schedulerStatus", status);
                scheduledReportDetails.add(scheduleDetails);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduledReportDetails;
    }

    /*
     * To get all the details of scheduled report
     */
    public static ArrayList getScheduledReportDetails(Long loginId, Boolean ascending) {
        ArrayList scheduledReportDetails = new ArrayList();
        try {
            ArrayList schedulerList = getSchedulers(loginId, "ADSMScheduler");
            Long scheduleID[] = new Long[schedulerList.size()];
            for (int i = 0; i < schedulerList.size(); i++) {
                Hashtable schedulerDetails = (Hashtable) schedulerList.get(i);
                scheduleID[i] = (Long) schedulerDetails.get("SCHEDULE_ID");

            }
            String desc = "";
            ArrayList domainNames = new ArrayList();
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule_Audit"));
            Column column = new Column("Schedule_Audit", "SCHEDULE_ID");
            DataObject datobject = null;
            sq.addSelectColumn(new Column("Schedule_Audit", "SCHEDULE_NAME"));
            sq.addSelectColumn(new Column("Schedule_Audit", "SCHEDULE_START_TIME"));
            sq.addSelectColumn(new Column("Schedule_Audit", "SCHEDULE_ID"));
            sq.addSelectColumn(new Column("Schedule_Audit", "TASK_EXECUTION_STATUS"));
            sq.addSelectColumn(new Column("Schedule_Audit", "AUDIT_ID"));
            // Newest runs come first; the optional name sort is added after it and so only orders
            // rows with equal start times.
            sq.addSortColumn(new SortColumn("Schedule_Audit", "SCHEDULE_START_TIME", false));
            Column col = new Column("Schedule_Audit", "SCHEDULE_NAME");
            if (ascending != null) {
                SortColumn sortCol = new SortColumn(col, ascending);
                sq.addSortColumn(sortCol);
            }
            Criteria criteria = new Criteria(column, scheduleID, 8);
            sq.setCriteria(criteria);
            datobject = CommonUtil.getPersistence().get(sq);
            Hashtable scheduleDetails;
            Row r;
            Iterator iterator = datobject.getRows("Schedule_Audit");
            while (iterator.hasNext()) {
                scheduleDetails = new Hashtable();
                r = (Row) iterator.next();
                scheduleDetails.put("scheduleName", (String) r.get("SCHEDULE_NAME"));
                scheduleDetails.put("startedTime", r.get("SCHEDULE_START_TIME"));
                for (int i = 0; i < schedulerList.size(); i++) {
                    Hashtable SchedulerDetails = (Hashtable) schedulerList.get(i);
                    // A scheduler matched here sets the description and domains for this audit
                    // row; if none match, the values from the previous audit row are kept.
                    if (SchedulerDetails.get("SCHEDULE_ID").equals(r.get("SCHEDULE_ID"))) {
                        desc = (String) SchedulerDetails.get("DESCRIPTION");
                        domainNames = (ArrayList) SchedulerDetails.get("DOMAIN_NAME");
                    }
                }
                // An empty domain list is shown as all domains. The list object comes from the
                // scheduler details, so the added key also lands in that shared list.
                if (domainNames.size() == 0) {
                    domainNames.add("admp.reports.schedule_reports.scheduler.all_domains");
                }
                scheduleDetails.put("domainDetails", domainNames);
                scheduleDetails.put("description", desc);
                // Status keys are compared without regard to case; anything other than success or
                // processing is shown as failure.
                if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("success")) {
                    scheduleDetails.put("schedulerStatus", "client.util.SchedulerInputsUtil.success");
                } else if (((String) r.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("processing")) {
                    scheduleDetails.put("schedulerStatus", "client.util.SchedulerInputsUtil.processing");
                } else {
                    scheduleDetails.put("schedulerStatus", "client.util.SchedulerInputsUtil.failure");
                }
                // Path and message default to empty strings when no generated report folder is
                // found for this audit id.
                Hashtable folderMessage = SchedulerUtil.getGeneratedReportDetailsFolder((Long) r.get("AUDIT_ID"));
                if (!folderMessage.isEmpty()) {
                    scheduleDetails.put("path", folderMessage.get("folderPath"));
                    scheduleDetails.put("message", folderMessage.get("message"));
                } else {
                    scheduleDetails.put("path", "");
                    scheduleDetails.put("message", "");
                }
                scheduledReportDetails.add(scheduleDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduledReportDetails;
    }

    /*
     * To check if a scheduler is duplicate or not
     */
    public static boolean checkForDuplicateScheduler(String givenScheduleName) {
        DataObject datobject = null;
        boolean duplicate = false;
        try {

            Column col = new Column("Schedule", "*");
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
            sq.addSelectColumn(col);
            // The name is trimmed before the lookup, so names differing only in outer spaces count
            // as the same.
            Criteria cri = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),
                    givenScheduleName.trim(), 0);
            sq.setCriteria(cri);
            datobject = CommonUtil.getPersistence().get(sq);
            if (!datobject.isEmpty()) {
                duplicate = true;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return duplicate;
    }

    /*
     * To check if a scheduler is duplicated on Update operation
     */
    public static boolean checkForDuplicateSchedulerOnUpdate(Long scheduleId,
            String givenScheduleName) {
        boolean isDuplicate = false;
        DataObject dataObject = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
            sq.addSelectColumn(new Column("Schedule", "*"));
            Criteria criteria = new Criteria(new Column("Schedule",
                    "SCHEDULE_NAME"), givenScheduleName.trim(), 0);
            // The same name on another schedule counts as a duplicate, so renaming a schedule to
            // its own current name is allowed.
            criteria = criteria.and(new Criteria(new Column("Schedule",
                    "SCHEDULE_ID"), scheduleId, 1));
            sq.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(sq);
            if (!dataObject.isEmpty()) {
                isDuplicate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDuplicate;
    }

}
