/*
 * Serves two JSON-over-HTTP entry points for an external compliance client. The first returns a
 * tenant criteria list, per-report row counts, or one report's formatted rows. The second queues
 * report exports on a thread pool, reports their progress when polled, and streams the finished
 * files back as one zip. Both parse the "request" parameter as JSON and turn its tenant, date
 * range and paging into request attributes or report-detail JSON, then hand off to
 * ReportsAction.getTableData or ReportsExportHandler. Export jobs are tracked in a static map from
 * export id to their ExportConfig objects: EXPORT_REPORT calls fill it and GET_STATUS polls with
 * the same EXPORT_ID drain it.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.client.reports.ReportsAction;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.ExportJob;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.export.ReportExporter.ExportConfig;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.export.ReportsExportHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so the export map and executor below are shared by every request
 * served in the JVM.
 */
public class Log360ComplianceDataHandler
{
    /**
     * Every catch in this class logs at INFO on this logger and does not rethrow.
     */
    private static Logger logger = Logger.getLogger("O365Logger");
    
    /**
     * Answers a compliance data query in steps. GET_CRITERIA returns the tenant list early.
     * REPORT_CRITERIA turns tenant, dates and paging into request attributes. After that, GROUP_ID
     * asks for counts of every report in REPORT_LIST, or else REPORT_ID asks for one report's
     * rows. The later steps read the attributes the criteria step sets. Apart from the
     * GET_CRITERIA return, the response is written once after the try, so an exception still sends
     * whatever responseJSON held (often "{}").
     */
    public static void getResponseForLog360Request(HttpServletRequest request, HttpServletResponse response,Long userId)
    {
        JSONObject responseJSON=new JSONObject(), requestJSON=null;
        // A missing parameter skips all handling and the empty JSON object is sent.
        String requestParameter=request.getParameter("request");
        try
        {
            if(requestParameter !=null)
            {
                // Delegation data for this user; it decides below which reports the caller may
                // query for which tenant.
                HDTAuthObject authObject=HDTAuthObject.getHDTAuthObject(userId);
                requestJSON=new JSONObject(requestParameter);
                // optBoolean gives false when the key is absent or not a boolean, so only an
                // explicit true takes this early return.
                if(Boolean.TRUE.equals(requestJSON.optBoolean("GET_CRITERIA")))
                {//To fill initial criteria, if GET_CRITERIA attribute present in request
                    responseJSON.put("REPORT_CRITERIA",getInitialAccountCriteria(userId));
                    CommonUtil.setResponseText(response,responseJSON.toString());
                    return;
                }
                if(requestJSON.has("REPORT_CRITERIA"))
                {//To set O365 Account Name and Account ID to request
                    JSONObject criteriaJSON=requestJSON.getJSONObject("REPORT_CRITERIA");
                    if(criteriaJSON.has("SELECTED_ELEMENTS"))
                    {
                    	// Only the first selected element is used as the tenant name. An absent or
                    	// empty array leaves it null, and getO365AccountId then returns 0L, so
                    	// O365_ACCOUNT_ID becomes 0 rather than null.
                    	JSONArray organisationNameArray = criteriaJSON.optJSONArray("SELECTED_ELEMENTS");
                    	String organisationName = null;
                    	if(organisationNameArray != null && organisationNameArray.length() > 0) {
                    		organisationName = organisationNameArray.optString(0,null);
                    	}
                        request.setAttribute("O365_ACCOUNT_NAME",organisationName);
                        Long o365AccountId=getO365AccountId(organisationName);
                        request.setAttribute("O365_ACCOUNT_ID",o365AccountId);
                    }

                    //To set date as DB filter Array to request
                    JSONObject dateJSON=requestJSON.getJSONObject("DATE");
                    // Once REPORT_CRITERIA is present, DATE with numeric startDate and endDate is
                    // mandatory. getJSONObject and getLong throw otherwise, which ends handling in
                    // the outer catch.
                    Long startDate=dateJSON.getLong("startDate"),
                    endDate=dateJSON.getLong("endDate");

                    if(requestJSON.has("Timezone"))
                    {
                        try
                        {
                            // Shifts both bounds by the zone's raw offset, which ignores daylight
                            // saving. With "Asia/Kolkata" (raw offset 19,800,000 ms), a startDate
                            // of 1,000,000 becomes 20,800,000. An unknown id resolves to GMT and
                            // leaves the values unchanged. Any exception is logged and the
                            // unshifted values are kept.
                            TimeZone timeZone =  TimeZone.getTimeZone(requestJSON.optString("Timezone", null));
                            startDate = startDate + timeZone.getRawOffset();
                            endDate = endDate + timeZone.getRawOffset();
                        } catch (Exception ex)
                        {
                            logger.log( Level.INFO, ex.getMessage(), ex);
                        }
                    }

                    // The values are written back, under new keys, into the same DATE object taken
                    // from the request, and that object becomes the filter value below.
                    dateJSON.put("START_DATE",startDate);
                    dateJSON.put("END_DATE",endDate);

                    // One time-period filter is built here without a COLUMN_ID. Each report's
                    // DB_TIME_PERIOD component fills that column in later, overwriting it on this
                    // one shared array for every report run.
                    JSONObject dbFilterJSON=new JSONObject();
                    dbFilterJSON.put("FILTER_VALUE",dateJSON);
                    dbFilterJSON.put("FILTER_CONDITION",1);
                    dbFilterJSON.put("COMPONENT_NAME","DB_TIME_PERIOD");
                    dbFilterJSON.put("COMPONENT_TYPE","DB_TIME_PERIOD");

                    JSONArray dbFilterArray=new JSONArray();
                    dbFilterArray.put(dbFilterJSON);
                    request.setAttribute("DB_FILTER_ARRAY",dbFilterArray);

                    // GENERATE_NOW marks the call as real-time and initial. The status logic below
                    // then answers STARTED instead of reading an earlier result.
                    if(Boolean.TRUE.equals(requestJSON.optBoolean( "GENERATE_NOW",false))) {
                        request.setAttribute("IS_REAL_TIME",true);
                        request.setAttribute("INIT_CALL", true);
                    }

                    //To set start from and limit of rows to be fetched on a page, and current page to request
                    try
                    {
                        // Converts a 1-based row offset to a page number by integer division.
                        // STARTFROM 1 with LIMIT 25 gives 0, so page 1; STARTFROM 26 gives 1, so
                        // page 2; STARTFROM 50 gives 2, so page 3. A non-numeric value or a LIMIT
                        // of 0 throws, and the catch falls back to the strings "25" and "1".
                        Integer startFrom = Integer.parseInt(requestJSON.optString("STARTFROM","1"));
                        Integer limit = Integer.parseInt(requestJSON.optString("LIMIT","25"));
                        int page = (startFrom/limit)==0 ? 1 : (startFrom/limit)+ 1;
                        request.setAttribute("ROW_COUNT",limit);
                        request.setAttribute("PAGE",page);
                    }
                    catch (Exception ex)
                    {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        request.setAttribute("ROW_COUNT","25");
                        request.setAttribute("PAGE","1");
                    }
                }
                // Count mode: each report object in REPORT_LIST is passed to getReportCount. That
                // call writes COUNT into the report object itself and the shared status keys into
                // responseJSON. The modified report objects are returned as RESPONSE_DATA.
                if(requestJSON.has("GROUP_ID")) //For getting report counts, no table data is returned in this case
                {
                    if(requestJSON.has("REPORT_LIST"))
                    {
                        JSONArray details=new JSONArray();
                        JSONObject report=null;
                        JSONArray reportList=requestJSON.getJSONArray("REPORT_LIST");
                        for (int i=0;i<reportList.length();i++)
                        {
                            report=(JSONObject)reportList.get(i);
                            getReportCount(responseJSON, report, authObject,request,response);
                            details.put(report);
                            // The loop stops as soon as REPORT_STATUS reads RUNNING, so later
                            // reports are left out of RESPONSE_DATA. For example, with reports A,
                            // B and C where B is still running, RESPONSE_DATA holds only A and B.
                            if("RUNNING".equalsIgnoreCase(responseJSON.optString("REPORT_STATUS")))
                            {
                                break;
                            }
                        }
                        responseJSON.put("RESPONSE_DATA",details);
                    }
                }
                else if(requestJSON.has("REPORT_ID")) //For getting table data of a single report
                {
                    // Rows mode: the report is looked up by name. The caller's delegation map for
                    // it must contain either the selected tenant id or the key -1L; otherwise the
                    // else branch answers with no rows.
                    String reportName = requestJSON.optString("PRODUCT_REPORT_NAME", null);
                    request.setAttribute("REPORT_NAME",requestJSON.optString("PRODUCT_REPORT_NAME", null));
                    Long reportID= ReportHandler.getReportId(reportName);
                    // Read back from the attribute set in the criteria step; it is null when
                    // REPORT_CRITERIA or SELECTED_ELEMENTS was absent.
                    Long accountId = (Long)request.getAttribute("O365_ACCOUNT_ID");
                    if(reportID!=null && ( authObject.getAccountsVTsReports(reportID).containsKey(accountId) || authObject.getAccountsVTsReports(reportID).containsKey(-1L) ))
                    {
                        if(requestJSON.has("VIEW_FIELDS"))
                        {
                            // Requested view fields become DISPLAY_COLUMNS only when at least one
                            // matches a stored column; otherwise the attribute stays unset.
                            List<Long> columnIdsList= getColumnDetails(requestJSON,reportID);
                            if(columnIdsList.size()>0)
                            {
                                request.setAttribute("DISPLAY_COLUMNS",columnIdsList);
                            }
                        }
                        JSONObject componentJSON=null;
                        // Only the first DB_TIME_PERIOD component is used. Its COLUMN_ID is
                        // stamped on every filter in DB_FILTER_ARRAY and IS_DB_FILTER is set. A
                        // report without such a component runs with IS_DB_FILTER unset.
                        JSONArray uiComponentsArray= ReportConfiguration.getUIComponents(reportID,false);
                        for (int i=0;i<uiComponentsArray.length();i++)
                        {
                            componentJSON = uiComponentsArray.getJSONObject(i);
                            String componentType= componentJSON.optString("COMPONENT_TYPE",null);
                            if("DB_TIME_PERIOD".equalsIgnoreCase(componentType))
                            {
                                JSONArray dbFilterArray = (JSONArray) request.getAttribute("DB_FILTER_ARRAY");
                                JSONObject dbFilterObject=null;
                                for(int j=0;j<dbFilterArray.length();j++)
                                {
                                    dbFilterObject=dbFilterArray.getJSONObject(j);
                                    dbFilterObject.put("COLUMN_ID",componentJSON.getLong("COLUMN_ID"));
                                    request.setAttribute("IS_DB_FILTER",true);
                                }
                                break;
                            }
                        }
                        // The table data result replaces responseJSON. Every key it returns is
                        // therefore sent to the client alongside the ROWS, COUNT and status keys
                        // added below.
                        responseJSON = new ReportsAction().getTableData(request,response);

                        JSONObject reportRow=null;
                        JSONArray reportRows=null;
                        JSONArray formattedRowsArray=new JSONArray();
                        JSONObject formattedRow=null;
                        JSONObject tableData=responseJSON.optJSONObject("TABLE_DATA");
                        String reportStatusString="NOT_STARTED";
                        // Status keys are added only when both REPORT_STATUS and NAVIGATION exist;
                        // otherwise the getTableData result goes out as it is.
                        if(tableData.has("REPORT_STATUS") && tableData.has("NAVIGATION")){
                            boolean isReportGenerated=false;
                            JSONObject reportStatus=tableData.getJSONObject("REPORT_STATUS");
                            JSONObject navigationObject=tableData.getJSONObject("NAVIGATION");
                            // Unlike getReportCount, this path copies GENERATED_TIME from sSTATUS
                            // before the status is chosen. It can therefore appear for running or
                            // real-time results too.
                            if(!reportStatus.optBoolean("ERROR_STATUS",false))
                            {
                                if(reportStatus.has("sSTATUS"))
                                {
                                    responseJSON.put("GENERATED_TIME",reportStatus.optString("sSTATUS",null));
                                }
                            }

                            // Status is chosen in priority order: a real-time request gives
                            // STARTED, a running report gives RUNNING, and empty REPORT_STATUS and
                            // NAVIGATION give NOT_STARTED. Anything else is COMPLETED, and only
                            // COMPLETED marks the report as generated and formats its rows.
                            if(request.getAttribute("IS_REAL_TIME")!=null && (boolean)request.getAttribute("IS_REAL_TIME"))
                            {
                                reportStatusString="STARTED";
                            }
                            else if(tableData.optBoolean("IS_REPORT_RUNNING",false))
                            {
                                reportStatusString="RUNNING";
                                isReportGenerated=false;
                            }
                            else if(reportStatus.length()==0 && navigationObject.length()==0 )
                            {
                                reportStatusString="NOT_STARTED";
                                isReportGenerated=false;
                            }
                            else
                            {
                                isReportGenerated=true;
                                reportStatusString="COMPLETED";
                                String columnName=null;
                                // Holds the names listed in COLUMN_DETAILS. Row values whose keys
                                // are not in this set are dropped from the output.
                                HashSet<String> columnNamesSet=new HashSet<>();

                                if(tableData.has("COLUMN_DETAILS")){
                                    JSONArray columnDetailsArray= tableData.optJSONArray("COLUMN_DETAILS");
                                    if(columnDetailsArray.length()>0)
                                    {
                                        JSONObject columnObject=null;
                                        for(int i=0;i<columnDetailsArray.length();i++)
                                        {
                                            columnObject=columnDetailsArray.getJSONObject(i);
                                            columnNamesSet.add(columnObject.optString("COLUMN_NAME"));
                                        }
                                    }
                                }
                                if(tableData.has("ROWS")){
                                    reportRows=tableData.getJSONArray("ROWS");
                                    if(reportRows.length()>0)
                                    {
                                        JSONObject reportRowColumnObject=null;
                                        for(int i=0;i<reportRows.length();i++)
                                        {
                                            // Each row's VALUES object is flattened into keys
                                            // prefixed with ComplianceTableData_, and empty values
                                            // become "-". For example, VALUES {"UserName":"",
                                            // "Extra":"x"} with COLUMN_DETAILS naming only
                                            // UserName yields
                                            // {"ComplianceTableData_UserName":"-"}.
                                            formattedRow=new JSONObject();
                                            reportRow=reportRows.getJSONObject(i);
                                            reportRowColumnObject=reportRow.getJSONObject("VALUES");
                                            Iterator<String> keysIterator=reportRowColumnObject.keys();
                                            while(keysIterator.hasNext())
                                            {
                                                columnName=keysIterator.next();
                                                if(columnNamesSet.contains(columnName))
                                                {
                                                    String columnData=reportRowColumnObject.optString(columnName);
                                                    if(columnData==null || columnData.isEmpty())
                                                    {
                                                        columnData="-";
                                                    }
                                                    formattedRow.put("ComplianceTableData_"+columnName,columnData);
                                                }
                                            }
                                            formattedRowsArray.put(formattedRow);
                                        }
                                        // Replaces any ROWS key from getTableData, but only when
                                        // the table had at least one row.
                                        responseJSON.put("ROWS",formattedRowsArray);
                                    }
                                }
                                // COUNT is the total from NAVIGATION, not the number of rows on
                                // this page. A TOTAL_COUNT of 0 empties ROWS even if rows were
                                // formatted, and a table with no rows gives COUNT 0.
                                if(tableData.has("ROWS") && tableData.getJSONArray("ROWS").length()>0)
                                {
                                    Long count=navigationObject.optLong("TOTAL_COUNT",0);
                                    responseJSON.put( "COUNT",count);
                                    if(count==0)
                                    {
                                        responseJSON.put("ROWS",new JSONArray());
                                    }
                                }
                                else
                                {
                                    responseJSON.put( "COUNT",0L);
                                }
                            }
                            // The generated flag and status are overwritten when the key is
                            // absent, when it is currently true, or when the new status is not
                            // COMPLETED. A COMPLETED result therefore never replaces an earlier
                            // false. In this path, any earlier value can only have come from the
                            // getTableData result.
                            if(!responseJSON.has("IS_ON_DEMAND_REPORT_GENERATED") || responseJSON.getBoolean("IS_ON_DEMAND_REPORT_GENERATED") || !"COMPLETED".equalsIgnoreCase(reportStatusString))
                            {
                                responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", isReportGenerated);
                                responseJSON.put("REPORT_STATUS", reportStatusString);
                            }
                        }
                    }
                    else
                    {
                        // Unknown or not permitted report: it is answered as generated with empty
                        // ROWS and COUNT 0, and no REPORT_STATUS key is added.
                        responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", true);
                        responseJSON.put("ROWS",new JSONArray());
                        responseJSON.put("COUNT",0L);
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception, including a missing required JSON key, is logged, and the partial
            // response is still written below.
            logger.log(Level.INFO, e.getMessage(), e);
        }
        CommonUtil.setResponseText(response,responseJSON.toString());
    }
    /**
     * Runs one report of a count request and records the outcome in two places. COUNT goes into
     * the report object itself. GENERATED_TIME, DATA_EXISTS, IS_ON_DEMAND_REPORT_GENERATED and
     * REPORT_STATUS go into the responseJSON shared by all reports of the request. It reads
     * O365_ACCOUNT_ID, DB_FILTER_ARRAY and IS_REAL_TIME as the caller's criteria step left them on
     * the request. Exceptions propagate to the caller and stop its loop.
     */
    private static void getReportCount(JSONObject responseJSON,JSONObject report, HDTAuthObject authObject, HttpServletRequest request, HttpServletResponse response)throws Exception
    {
        String reportName=report.optString("PRODUCT_REPORT_NAME",null);
        // Request attributes are reused for every report in the request, so the name is replaced
        // and IS_DB_FILTER is cleared before each run (setting null removes a servlet attribute).
        // Without this, a previous report's filter flag would carry over to a report that has no
        // time-period component.
        request.setAttribute("REPORT_NAME",reportName);
        request.setAttribute("IS_DB_FILTER", null);
        Long reportId=ReportHandler.getReportId(reportName);
        Long accountId = (Long)request.getAttribute("O365_ACCOUNT_ID");
        if(reportId!=null && ( authObject.getAccountsVTsReports(reportId).containsKey(accountId) || authObject.getAccountsVTsReports(reportId).containsKey(-1L) ))
        {
            JSONObject componentJSON=null;
            JSONArray uiComponentsArray= ReportConfiguration.getUIComponents(reportId,false);
            for (int i=0;i<uiComponentsArray.length();i++)
            {
                componentJSON = uiComponentsArray.getJSONObject(i);
                String componentType= componentJSON.optString("COMPONENT_TYPE",null);
                if("DB_TIME_PERIOD".equalsIgnoreCase(componentType))
                {
                    JSONArray dbFilterArray = (JSONArray) request.getAttribute("DB_FILTER_ARRAY");
                    JSONObject dbFilterObject=null;
                    for(int j=0;j<dbFilterArray.length();j++)
                    {
                        dbFilterObject=dbFilterArray.getJSONObject(j);
                        dbFilterObject.put("COLUMN_ID",componentJSON.getLong("COLUMN_ID"));
                        request.setAttribute("IS_DB_FILTER",true);
                    }
                    break;
                }
            }
            // Stays 0 unless a completed report has both a TOTAL_COUNT and a non-empty ROWS array.
            int responseCount=0;
            JSONObject reportResponseJSON= new ReportsAction().getTableData(request, response);
            if(reportResponseJSON!=null && reportResponseJSON.has("TABLE_DATA"))
            {
                JSONObject tableData=reportResponseJSON.optJSONObject("TABLE_DATA");
                if (tableData!=null && tableData.has("REPORT_STATUS") && tableData.has("NAVIGATION"))
                {
                    String reportStatusString="NOT_STARTED";
                    boolean isReportGenerated=false;
                    JSONObject reportStatus=tableData.getJSONObject("REPORT_STATUS");
                    JSONObject navigationJSON=tableData.getJSONObject("NAVIGATION");
                    // Same status order as the single-report path, but here GENERATED_TIME is
                    // taken only for COMPLETED reports.
                    if(request.getAttribute("IS_REAL_TIME")!=null && (boolean)request.getAttribute("IS_REAL_TIME"))
                    {
                        reportStatusString="STARTED";
                    }
                    else if(tableData.optBoolean("IS_REPORT_RUNNING",false))
                    {
                        reportStatusString="RUNNING";
                        isReportGenerated=false;
                    }
                    else if(reportStatus.length()==0 && navigationJSON.length()==0 )
                    {
                        reportStatusString="NOT_STARTED";
                        isReportGenerated=false;
                    }
                    else
                    {
                        if(!reportStatus.optBoolean("ERROR_STATUS"))
                        {
                            if(reportStatus.has("sSTATUS"))
                            {
                                responseJSON.put("GENERATED_TIME",reportStatus.optString("sSTATUS",null));
                            }
                        }
                        isReportGenerated=true;
                        reportStatusString="COMPLETED";
                        if(tableData.has("NAVIGATION"))
                        {
                            // COUNT is TOTAL_COUNT only when the page also has rows; otherwise it
                            // is 0. DATA_EXISTS is set once, by the first report with a nonzero
                            // count, and is never set back to false.
                            if(navigationJSON!=null && navigationJSON.has("TOTAL_COUNT") && tableData.has("ROWS") && tableData.getJSONArray("ROWS").length()>0)
                            {
                                responseCount=navigationJSON.optInt("TOTAL_COUNT");
                                report.put( "COUNT",responseCount);
                                if(!responseJSON.has("DATA_EXISTS") && responseCount!=0)
                                {
                                    responseJSON.put("DATA_EXISTS", true);
                                }
                            }
                            else
                            {
                                report.put( "COUNT",0l);
                            }
                        }
                    }
                    // Because responseJSON is shared across the loop, the aggregate keeps the
                    // latest non-completed status. If report A is NOT_STARTED and report B is
                    // COMPLETED, the response stays false and NOT_STARTED. A later RUNNING or
                    // STARTED report still overwrites it.
                    if(!responseJSON.has("IS_ON_DEMAND_REPORT_GENERATED") || responseJSON.getBoolean("IS_ON_DEMAND_REPORT_GENERATED") || !"COMPLETED".equalsIgnoreCase(reportStatusString))
                    {
                        responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", isReportGenerated);
                        responseJSON.put("REPORT_STATUS", reportStatusString);
                    }
                }
            }
        }
        else
        {
            // Unknown or not permitted reports get COUNT 0 and leave REPORT_STATUS untouched. The
            // flag is put to true unconditionally, which replaces any earlier false.
            responseJSON.put("IS_ON_DEMAND_REPORT_GENERATED", true);
            report.put( "COUNT",0l);
        }
    }
    /**
     * Maps the client's VIEW_FIELDS names to this report's column ids. It queries
     * O365ReportColumnDetails for rows with this report id and a RESULT_COLUMN_NAME in the
     * requested set. Duplicate names collapse in the set, and names with no stored column match
     * nothing. Ids come back in the order the data object yields rows, not in request order. A
     * missing or empty VIEW_FIELDS gives an empty list, and a DataAccessException is logged and
     * returns the ids gathered so far; the result is never null.
     */
    private static List<Long> getColumnDetails(JSONObject requestData,Long reportId)
    {
        JSONArray viewFieldsArray = requestData.optJSONArray("VIEW_FIELDS");
        List<Long> columnIdList=new ArrayList<>();
        if(viewFieldsArray!=null && viewFieldsArray.length()>0)
        {
            HashSet<String> viewFieldsSet=new HashSet<>();
            try
            {
                for(int i =0;i<viewFieldsArray.length();i++)
                {
                    viewFieldsSet.add(viewFieldsArray.optString(i,null));
                }
                Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails","REPORT_ID"), reportId, QueryConstants.EQUAL);
                critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails","RESULT_COLUMN_NAME"), viewFieldsSet.toArray(),QueryConstants.IN));
                DataObject dataObject= CommonUtil.getPersistenceLite().get("O365ReportColumnDetails", critC);
                if(!dataObject.isEmpty())
                {
                    Iterator iterator=dataObject.getRows("O365ReportColumnDetails");
                    Row row=null;
                    while(iterator.hasNext())
                    {
                        row=(Row)iterator.next();
                        columnIdList.add((Long)row.get("COLUMN_ID"));
                    }
                }
            }
            catch(DataAccessException exp)
            {
                logger.log(Level.INFO,exp.getMessage(),exp);
            }
        }
        return columnIdList;
    }
    /**
     * Builds the tenant picker for GET_CRITERIA from the cached accounts, keeping only those whose
     * LICENSE_STATUS is true. The O365_ACCOUNT name serves as display name, element id and backup
     * id alike, so a later SELECTED_ELEMENTS entry carries that name and getO365AccountId turns it
     * back into an id. The result has the shape {GROUP_DATA:[{ELEMENTS:[...]}],
     * CRITERIA_NAME:"tenantList"}, with elements in the map's iteration order. On an exception the
     * object is returned as far as it was built.
     */
    private static JSONObject getInitialAccountCriteria(Long loginId)
    {
        JSONObject o365AccountDetails=new JSONObject();
        try
        {
            ConcurrentHashMap<Long, JSONObject> o365Accounts= Office365Handler.getAccountsCache();
            JSONArray o365AccountsArray=new JSONArray();
            for (Map.Entry<Long, JSONObject> account : o365Accounts.entrySet())
            {
                JSONObject o365Account=account.getValue();
                if(o365Account.optBoolean("LICENSE_STATUS")){
                    JSONObject o365AccountJSONObject=new JSONObject();
                    o365AccountJSONObject.put("ELEMENT_DISPLAY_NAME", o365Account.optString("O365_ACCOUNT", null));
                    o365AccountJSONObject.put("ELEMENT_ID", o365Account.optString("O365_ACCOUNT", null));
                    o365AccountJSONObject.put("ELEMENT_BACKUP_ID", o365Account.optString("O365_ACCOUNT", null));
                    o365AccountsArray.put(o365AccountJSONObject);
                }
            }

            JSONObject o365AccountsObject=new JSONObject();
            o365AccountsObject.put("ELEMENTS",o365AccountsArray);

            JSONArray groupArray=new JSONArray();
            groupArray.put(o365AccountsObject);

            o365AccountDetails.put("GROUP_DATA",groupArray);
            o365AccountDetails.put("CRITERIA_NAME","tenantList");
        }
        catch(Exception e)
        {
            logger.log( Level.INFO,e.getMessage(),e);
        }
        return o365AccountDetails;
    }

    /**
     * Maps each export id to the ExportConfig of every report queued under it. The map is touched
     * only inside the class-synchronized helpers below. Each list is also locked on itself when
     * added to or iterated, because GET_STATUS removes failed entries while holding only the
     * list's lock.
     */
    private static HashMap<Long, ArrayList<ExportConfig>> exportStatusMap=new HashMap<>();
    /**
     * Runs ExportInitializer jobs, at most 10 at once; further jobs wait in the pool's queue. The
     * pool is static and shared by all users.
     */
    private static ExecutorService exporterExecutorService= Executors.newFixedThreadPool(10);
    /**
     * Handles export requests by EXPORT_OPERATION. EXPORT_REPORT, which through the default label
     * also covers a missing or unknown value, queues one background export per listed report.
     * GET_STATUS polls the jobs registered under an EXPORT_ID and, once none is pending, sends the
     * finished files as one zip. A missing request parameter writes nothing, and exceptions are
     * only logged.
     */
    public static void exportData(HttpServletRequest request, HttpServletResponse response,Long userId) {
        String requestParameter = request.getParameter("request");
        if (requestParameter != null)
        {
            try
            {
                JSONObject requestJSON = new JSONObject(requestParameter);
                String operation = requestJSON.optString("EXPORT_OPERATION", "EXPORT_REPORT");
                switch (operation)
                {
                    case "EXPORT_REPORT":
                    default:
                    {
                        if (requestJSON != null && requestJSON.has("REPORT_LIST") && requestJSON.has("EXPORT_ID"))
                        {
                            JSONObject dateJSON=new JSONObject();
                            // DATE is optional here; without it, an empty object is used as the
                            // filter value. When present it needs numeric startDate and endDate,
                            // and is shifted by the zone's raw offset as in the query path. All
                            // reports of this request share this one object.
                            if(requestJSON.has("DATE"))
                            {
                                dateJSON=requestJSON.optJSONObject("DATE");
                                Long startDate=dateJSON.getLong("startDate"),
                                endDate=dateJSON.getLong("endDate");
                                try
                                {
                                    // Only JSONException is caught here. Any other exception from
                                    // the time zone lookup reaches the outer catch and stops the
                                    // whole request.
                                    if(requestJSON.has("Timezone"))
                                    {
                                        TimeZone timeZone =  TimeZone.getTimeZone(requestJSON.optString("Timezone", null));
                                        startDate = startDate + timeZone.getRawOffset();
                                        endDate = endDate + timeZone.getRawOffset();
                                        dateJSON.put("START_DATE", startDate);
                                        dateJSON.put("END_DATE", endDate);
                                    }
                                    else
                                    {
                                        dateJSON.put("START_DATE", startDate);
                                        dateJSON.put("END_DATE", endDate);
                                    }
                                } catch (JSONException ex)
                                {
                                    logger.log(Level.INFO, ex.getMessage(), ex);
                                }
                            }

                            JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
                            if (reportArray != null)
                            {
                                JSONObject reportJSON = null;
                                for (int i = 0; i < reportArray.length(); i++)
                                {
                                    reportJSON = reportArray.getJSONObject(i);
                                    // With no criteria or no selected element, the tenant name
                                    // stays the empty string and is still passed on to
                                    // getExportRequestReportDetails.
                                    String o365AccountName="";
                                    if (reportJSON.has("REPORT_CRITERIA"))
                                    {
                                        JSONObject criteriaJSON=reportJSON.getJSONObject("REPORT_CRITERIA");
                                        if(criteriaJSON.has("SELECTED_ELEMENTS"))
                                        {
                                            JSONArray selectedO365Account=criteriaJSON.getJSONArray("SELECTED_ELEMENTS");
                                            if(selectedO365Account!=null && selectedO365Account.length()>0)
                                            {
                                                o365AccountName= selectedO365Account.optString(0,null);
                                            }
                                        }
                                    }
                                    if (reportJSON != null)
                                    {
                                        String reportName = reportJSON.optString("PRODUCT_REPORT_NAME", null);
                                        // FORMAT is read from the top level of the request, so
                                        // every report in the list is exported in the same format:
                                        // lowercased, PDF when absent.
                                        String format = requestJSON.optString("FORMAT", "PDF").toLowerCase();
                                        JSONObject reportDetails= getExportRequestReportDetails(format,reportName,o365AccountName,dateJSON,userId);
                                        // EXPORT_ID is shared by all reports of the request and
                                        // must be positive for anything to be queued.
                                        Long exportId = requestJSON.getLong("EXPORT_ID");
                                        if (reportName != null && reportName.length()>0 && exportId>0 && reportDetails!=null)
                                        {
                                            // The job is submitted before its config is registered
                                            // under the export id. GET_STATUS later reads the
                                            // job's progress through this same config's exportJob
                                            // field.
                                            ExportConfig exportConfig = ReportExportUtil.getReportExportConfig(reportDetails, request, response, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
                                            ExportInitializer exportInitializer = new ExportInitializer(reportDetails, request, exportConfig);
                                            exporterExecutorService.execute(exportInitializer);
                                            setExportStatusUpdater(exportId, exportConfig);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case "GET_STATUS":
                    {
                        if (requestJSON.has("EXPORT_ID"))
                        {
                            // An id of 0 (non-numeric or zero) is ignored and no header is set. An
                            // id with no registered jobs, including one already delivered, gets
                            // EXPORT_STATUS FAILED.
                            Long exportId = requestJSON.optLong("EXPORT_ID", 0);
                            if (exportId != 0)
                            {
                                ArrayList<ReportExporter.ExportConfig> reportStatusUpdaters = getExportStatusUpdater(exportId);
                                if(reportStatusUpdaters==null)
                                {
                                    response.setHeader("EXPORT_STATUS","FAILED");
                                    break;
                                }
                                ExportJob exportJob=null;
                                ReportExporter.ExportConfig statusUpdater=null;
                                boolean isOverallExportCompleted = true;
                                ArrayList<File> filesList = null;
                                // Holding the list's lock keeps a concurrent registration for the
                                // same export id from changing the list while failed entries are
                                // removed.
                                synchronized (reportStatusUpdaters)
                                {
                                Iterator<ReportExporter.ExportConfig> statusUpdaterIterator = reportStatusUpdaters.iterator();
                                while (statusUpdaterIterator.hasNext())
                                {
                                    statusUpdater = statusUpdaterIterator.next();
                                    exportJob = statusUpdater.exportJob;
                                    // Only STATUS from the job's JSON is used. A value of 1
                                    // collects the output file, -1 drops the job from the list for
                                    // good, and any other value stops the scan as not completed.
                                    ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
                                    SimpleDateFormat sdf = TimeZoneHandler.getSimpleDateFormat(userId);
                                    JSONObject exportJobStatus = exportJob.toJson(rb, sdf);
                                    int status = exportJobStatus.getInt("STATUS");
                                    if (status == 1) // completed
                                    {
                                        if (filesList == null)
                                        {
                                            filesList = new ArrayList();
                                        }
                                        // A completed job with no path adds nothing; a job with a
                                        // path has its file added whether or not the file exists.
                                        if (statusUpdater.path != null)
                                        {
                                            File file = new File(statusUpdater.path).getAbsoluteFile();
                                            if (file.exists())
                                            {
                                            }
                                            filesList.add(file);
                                        }
                                    }
                                    else if (status == -1) // failed
                                    {
                                        statusUpdaterIterator.remove();
                                    }
                                    else
                                    {
                                        // For example, statuses 1, -1 and 0 add the first file,
                                        // remove the second job and stop at the third, giving
                                        // NOT_COMPLETED with two entries left. When the third
                                        // later reports 1, both remaining files are collected
                                        // again and zipped.
                                        isOverallExportCompleted = false;
                                        break;
                                    }
                                }
                                }

                                // When every remaining job is done, the entry is removed before
                                // sending, so the files go out once and a later poll gets FAILED.
                                // If all jobs had failed, filesList stays null: the header still
                                // says COMPLETED, but no body is sent.
                                if (isOverallExportCompleted)
                                {
                                    response.setHeader("EXPORT_STATUS", "COMPLETED");
                                    removeExportStatusUpdater(exportId);
                                    sendFileResponse(exportId, response, request, filesList);
                                }
                                else
                                {
                                    response.setHeader("EXPORT_STATUS", "NOT_COMPLETED");
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception ex)
            {
                logger.log( Level.INFO, ex.getMessage(), ex);
            }
        }
    }
    /**
     * Builds the report-detail JSON passed to ReportExportUtil and ExportInitializer. It holds the
     * tenant name and id, the lowercased format, the user and report id, and real-time and initial
     * flags set to false. If the report has a DB_TIME_PERIOD component, the first one supplies the
     * COLUMN_ID of a single time filter over dateJSON, and IS_DB_FILTER becomes true. A
     * JSONException returns the details built so far, so the result is never null.
     */
    private static JSONObject getExportRequestReportDetails(String format,String reportName,String o365AccountName,JSONObject dateJSON,Long userId)
    {
        JSONObject reportDetails=new JSONObject();
        try
        {
            Long reportId = ReportHandler.getReportId(reportName);
            Long o365AccountId=getO365AccountId(o365AccountName);
            reportDetails.put("O365_ACCOUNT_NAME",o365AccountName);
            reportDetails.put("O365_ACCOUNT_ID",o365AccountId);
            reportDetails.put("FILE_FORMAT", format.toLowerCase());
            reportDetails.put("USER_ID", userId);
            reportDetails.put("REPORT_ID", reportId);
            reportDetails.put("IS_DB_FILTER",false);
            reportDetails.put("IS_REAL_TIME",false);
            reportDetails.put("INIT_CALL",false);

            JSONObject componentJSON=null;
            JSONArray uiComponentsArray= ReportConfiguration.getUIComponents(reportId,false);
            for (int i=0;i<uiComponentsArray.length();i++)
            {
                componentJSON = uiComponentsArray.getJSONObject(i);
                String componentType= componentJSON.optString("COMPONENT_TYPE",null);
                if("DB_TIME_PERIOD".equalsIgnoreCase(componentType))
                {
                    JSONObject dbFilterJSON=new JSONObject();
                    dbFilterJSON.put("FILTER_VALUE",dateJSON);
                    dbFilterJSON.put("FILTER_CONDITION",1);
                    dbFilterJSON.put("COLUMN_ID",componentJSON.getLong("COLUMN_ID"));
                    dbFilterJSON.put("COMPONENT_NAME","DB_TIME_PERIOD");
                    dbFilterJSON.put("COMPONENT_TYPE","DB_TIME_PERIOD");

                    JSONArray dbFilterArray=new JSONArray();
                    dbFilterArray.put(dbFilterJSON);
                    reportDetails.put("IS_DB_FILTER",true);
                    reportDetails.put("DB_FILTER_ARRAY",dbFilterArray);
                    return reportDetails;
                }
            }
        }
        catch (JSONException jse)
        {
            logger.log( Level.INFO, jse.getMessage(), jse);
        }
        return reportDetails;
    }
    /**
     * Resolves a tenant name to its O365_ACCOUNT_ID by a case-insensitive scan of the cached
     * accounts, stopping at the first match. A null or unmatched name returns 0L, which callers
     * store as the account id. A JSONException while reading the id is logged and also leaves 0L.
     */
    private static Long getO365AccountId(String o365AccountName)
    {
        Long o365AccountId=0L;
        try
        {
            ConcurrentHashMap<Long, JSONObject> configuredTenants=Office365Handler.getAccountsCache();
            JSONObject tenant=null;
            for(Map.Entry<Long, JSONObject> entry: configuredTenants.entrySet())
            {
                tenant=entry.getValue();
                if (tenant.optString("O365_ACCOUNT", null).equalsIgnoreCase(o365AccountName))
                {
                    o365AccountId=tenant.getLong("O365_ACCOUNT_ID");
                    break;
                }
            }
        }
        catch (JSONException jse)
        {
            logger.log( Level.INFO, jse.getMessage(), jse);
        }
        return o365AccountId;
    }

    /**
     * Appends a job's config to the list for its export id, creating the list on first use. As a
     * static synchronized method it shares the class lock with the get and remove helpers. The
     * inner lock on the list matches the one GET_STATUS holds while iterating. Putting an existing
     * list back into the map changes nothing.
     */
    private static synchronized void setExportStatusUpdater(Long exportId, ExportConfig statusUpdater)
    {
        ArrayList<ExportConfig> exportStatusUpdaters = null;
        if (exportStatusMap.containsKey(exportId))
        {
            exportStatusUpdaters = exportStatusMap.get(exportId);
        }
        else
        {
            exportStatusUpdaters = new ArrayList<>();
        }
        synchronized (exportStatusUpdaters)
        {
            exportStatusUpdaters.add(statusUpdater);
        }
        exportStatusMap.put(exportId, exportStatusUpdaters);
    }

    /**
     * Returns the live list held in the map, so callers lock it themselves before iterating.
     * Returns null when the id is not registered.
     */
    private static synchronized ArrayList<ExportConfig> getExportStatusUpdater(Long exportId)
    {
        ArrayList<ExportConfig> reportStatusUpdaters=null;
        try
        {
            if(!exportStatusMap.containsKey(exportId))
            {
                return reportStatusUpdaters;
            }
            reportStatusUpdaters = exportStatusMap.get(exportId);
        } catch (Exception ex)
        {
            logger.log( Level.INFO, ex.getMessage(), ex);
        }
        return reportStatusUpdaters;
    }
    /**
     * Drops all tracking for an export id; a later GET_STATUS for it answers FAILED.
     */
    private static synchronized void removeExportStatusUpdater(Long exportId)
    {
        try
        {
            if(exportStatusMap.containsKey(exportId))
            {
                exportStatusMap.remove(exportId);
            }
        } catch (Exception ex)
        {
            logger.log( Level.INFO, ex.getMessage(), ex);
        }
    }
    /**
     * Zips the given files into "<exportId>_REPORT_EXPORT.zip", a relative path resolved against
     * the process working directory (export id 42 gives 42_REPORT_EXPORT.zip). It streams the zip
     * as an attachment and then deletes it, even when streaming fails. A null list or a
     * ZipException sends no body, and the individual export files are left in place.
     */
    private static void sendFileResponse(Long exportId, HttpServletResponse response, HttpServletRequest request, ArrayList<File> fileLocations)
    {
        String fileLocation=null;
        if(fileLocations!=null)
        {
            try
            {
                String fileName=exportId+"_REPORT_EXPORT.zip";
                ZipFile zipFileObject = new ZipFile(fileName);
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
                zipParameters.setCompressionLevel(CompressionLevel.NORMAL);
                zipFileObject.addFiles(fileLocations, zipParameters);
                fileLocation=fileName;
            }
            catch (ZipException ze)
            {
                logger.log(Level.INFO, ze.getMessage(), ze);
            }
        }

        if(fileLocation!=null)
        {
            File file=new File(fileLocation);
            if(file.exists())
            {
                setResponseHeaders(file, request, response, "attachment");
                response.setContentLength((int)file.length());
                try
                {
                    fillServletResponse(file, response);
                }
                catch(IOException exp)
                {
                    logger.log( Level.INFO,exp.getMessage(),exp);
                }
                finally
                {
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    /**
     * Sets Content-Disposition with the URL-encoded file name and a FILE_TYPE header holding the
     * extension. It also sets a REPORT_FILEPATH header with the absolute path. The content type is
     * whatever the servlet context maps for the path, falling back to application/octet-stream.
     * getSession creates a session if none exists. Any exception is logged and the headers set so
     * far remain.
     */
    private static void setResponseHeaders( File file, HttpServletRequest request, HttpServletResponse response, String Type )
    {
        try
        {
            response.setHeader("Content-Disposition", Type+";filename="+URLEncoder.encode( file.getName(), "UTF-8" ));
            response.setHeader( "FILE_TYPE", FilenameUtils.getExtension( file.getName() ) );
            ServletContext context = request.getSession().getServletContext();
            String mimeType = context.getMimeType(file.getAbsolutePath());
            response.setHeader("REPORT_FILEPATH",file.getAbsolutePath());
            if(mimeType == null)
            {
                response.setContentType("application/octet-stream");
            }
            else
            {
                response.setContentType(mimeType);
            }
        }
        catch( Exception exp )
        {
            logger.log( Level.INFO,exp.getMessage(),exp);
        }
    }

    /**
     * Copies the file to the response body in 4096-byte chunks. When
     * SecurityFileUtil.isFilePathMatched returns false for the path against
     * ProductHandler.INSTALL_LOCATION, the method returns without writing, after the caller has
     * already set headers and length. Both streams, including the response output stream, are
     * closed in the finally block.
     */
    private static void fillServletResponse(File file, HttpServletResponse response) throws IOException
    {
        OutputStream outStream =null;
        FileInputStream inStream =null;
        try
        {
            if(!SecurityFileUtil.isFilePathMatched(file.getAbsolutePath(), new String[]{ProductHandler.INSTALL_LOCATION}))
            {
                return;
            }
            outStream=response.getOutputStream();
            inStream=new FileInputStream(file);
            byte[ ] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inStream.read(buffer)) != -1)
            {
                outStream.write( buffer, 0, bytesRead );
            }
        }
        finally
        {
            closeOutputsStream( inStream, outStream);
        }
    }

    /**
     * Closes the output first, then the input. Each close has its own catch, so a failure on one
     * still lets the other close. Null arguments, as left by the early return above, are skipped.
     */
    private static void closeOutputsStream(InputStream input, OutputStream outPut)
    {
        if ( outPut != null )
        {
            try
            {
                outPut.close();
            }
            catch ( IOException e )
            {
                logger.log( Level.INFO,e.getMessage(),e );
            }
        }
        if ( input != null )
        {
            try
            {
                input.close();
            }
            catch ( IOException e )
            {
                logger.log( Level.INFO,e.getMessage(),e );
            }
        }
    }

    /**
     * Runs one report export on an executor thread. It uses the report-detail JSON, the request it
     * came from, and the config registered for status polling.
     */
    private static class ExportInitializer implements Runnable
    {
        JSONObject reportDetails;
        HttpServletRequest request;
        ExportConfig exportConfig;

        public ExportInitializer(JSONObject reportDetails, HttpServletRequest request, ExportConfig exportConfig)
        {
            this.reportDetails = reportDetails;
            this.request = request;
            this.exportConfig = exportConfig;
            // Applied to the config when the job object is built, before it is submitted to the
            // executor.
            this.exportConfig.ignorePassword();
        }
        @Override
        public void run() {
            try
            {
                ReportsExportHandler exportHandler=new ReportsExportHandler();
                // The third argument is passed as null. Any exception is logged and not rethrown,
                // so it never escapes run to the executor.
                exportHandler.export(reportDetails, request, null, exportConfig);
            } catch (Exception e)
            {
                logger.log( Level.INFO,e.getMessage(),e );
            }
        }
    }

}
