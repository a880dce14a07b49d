/*
 * Links an AD-side report to an Office 365 report and reruns it for one account. A listener is
 * built from an account id plus either a report id, whose name is then read from the O365Reports
 * table, or a report name, whose id comes from ReportHandler. refreshO365Reports needs the name,
 * the id and the account all set. It runs the report through OMPIntegrationHandler under the
 * default admin user and blocks the calling thread until the first returned job completes. Two
 * static helpers need no instance: one builds a criteria on a report's generation id, the other
 * maps numeric AD report ids to report names.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler.GenerationType;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365ReportRefreshListener {

    /**
     * These fields are public and mutable, and refreshO365Reports reads them when it is called, so
     * changing one after construction changes which report runs.
     */
    public Long reportId = null;
    public Long o365AccountId = null;
    public String reportName = null;
    
    AdventNetResourceBundle rb = null;
    protected static Logger logger = Logger.getLogger("ADMangLogger");
    
    public O365ReportRefreshListener(Long o365AccountId, Long reportId, AdventNetResourceBundle rb)
    {
        this.o365AccountId = o365AccountId;
        this.reportId = reportId;
        this.rb = rb;
        
        // Only this constructor queries the database; if no row matches or the lookup throws,
        // reportName stays null and refreshO365Reports then runs nothing.
        initReportName();
    }
    
    public O365ReportRefreshListener(Long o365AccountId, String reportName, AdventNetResourceBundle rb)
    {
        this.o365AccountId = o365AccountId;
        // The id is looked up from the name, the reverse of the other constructor, so this path
        // makes no query of its own.
        this.reportId = ReportHandler.getReportId(reportName);
        this.reportName = reportName;
        this.rb = rb;
    }
    
    public void initReportName()
    {
        try
        {
            final String tableName = "O365Reports";
            
            // Restricts the query to rows for this.reportId; below, only the single row the
            // DataObject returns for the table is read.
            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), this.reportId, 0);
            
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "REPORT_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "REPORT_NAME"));

            query.setCriteria(crit);
            
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            
            // An empty result leaves reportName at the null it had from construction.
            if(!dataObj.isEmpty())
            {
                Row report = dataObj.getRow(tableName);
                this.reportName = (String) report.get("REPORT_NAME");
            }
        }
        catch(Exception e)
        {
            // Failures are only printed, so construction never fails because of this lookup.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when the generation details have no REPORT_GENERATION_ID or when any step
     * throws, so callers must check for null before using the criteria.
     */
    public static Criteria O365ReportGenerationIdCriteria(Long o365AccountId, Long reportId)
    {
        Criteria criteria = null;
        try
        {
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            
            DataObject dataObject = ReportHandler.getReportDetails(reportId);
            Row reportRow = dataObject.getFirstRow("O365Reports");

            // The criteria targets the GENERATION_ID column of the table named in this report's
            // BASE_TABLE_NAME, not a fixed table.
            String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");

            // The details are fetched for the default admin user and the given account, not for a
            // specific caller.
            JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, adminUserId, o365AccountId, false, null, false);
            
            Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            
            if(reportGenId != null)
            {
                criteria = new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), reportGenId, 4);    
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return criteria;
    }
    
    /**
     * Returns null for any id without a case; for example 46 gives ALL_USERS, while 47 falls
     * through the switch and gives null.
     */
    public static String O365ReportIdForADReport(int reportId)
    {
        String reportName = null;
        try
        {
            switch (reportId)
            {
                case 44:
                    reportName = "LICENSED_USERS";
                    break;
                case 45:
                    reportName = "UNLICENSED_USERS";
                    break;
                case 46:
                    reportName = "ALL_USERS";
                    break;
                case 48:
                    reportName = "ALL_GROUPS";
                    break;
                case 49:
                    reportName = "SECURITY_GROUPS";
                    break;
                case 50:
                    reportName = "DISTRIBUTION_GROUPS";
                    break;
                case 53:
                    reportName = "INACTIVE_USERS";
                    break;
                case 78:
                    reportName = "O365_USERS_LOGON_REPORT";
                    break;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return reportName;
    }
    
    /**
     * Returns the first job's message once it completes, or null if a field is unset, no job comes
     * back, or anything throws.
     */
    public String refreshO365Reports()
    {
        try
        {
            logger.log(Level.INFO, "Started running omp report: "+this.reportName);
            
            if(this.reportName != null && this.reportId != null && o365AccountId != null)
            {
                Long adminUserId = RoleHandler.getDefaultAdminUserId();
                
                ArrayList<ReportsJob> reportsJobs = OMPIntegrationHandler.runOMPReports(new String[]{this.reportName}, o365AccountId, adminUserId);
                
                if(reportsJobs != null && reportsJobs.size() > 0)
                {
                    ReportsJob reportsJob = reportsJobs.get(0);

                    logger.log(Level.INFO, "Report generation id: "+reportsJob.getGenId());

                    DataObject dataObject = ReportHandler.getReportDetails(this.reportId);
                    Row reportRow = dataObject.getFirstRow("O365Reports");

                    // The report row's GENERATION_TYPE is converted once and reused by every
                    // running check in the loop below.
                    GenerationType generationType = GenerationType.getGenerationType ((Integer) reportRow.get("GENERATION_TYPE"));
                    
                    // Polls until the job completes; each pass sleeps 200 ms only while the
                    // running check returns true, otherwise it loops again at once.
                    while (!reportsJob.isCompleted())
                    {
                        if(AbstractListener.isReportRunningForUser (adminUserId, o365AccountId, ReportHandler.getReportId(this.reportName), "_REPORT", generationType))
                        {
                            Thread.sleep(200);
                        }
                    }
                    // Returning here skips the finish log below, so that log is written only when
                    // no job ran.
                    return reportsJob.getMessage();
                }
            }
            
            logger.log(Level.INFO, "Finished running omp report: "+this.reportName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
