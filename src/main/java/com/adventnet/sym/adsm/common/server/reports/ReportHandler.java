/*
 * Reads and writes the report catalogue, per-login export settings and the
 * ADSMObjectGenerationDetails rows that identify each run of a report. It also drives report runs
 * for the scheduler, automation and access certification flows. A run gets a generation id, writes
 * object keys into a result table under that id (or into a per-run table named in TABLENAME), and
 * those rows are then counted, filtered, exported or turned into a GUID list. Report classes are
 * loaded from the CLASS_NAME on the report row, initialised with that row, executed, and then have
 * shutDownQueue called. The only shared mutable state is the lazily built security mitigation
 * table; most methods catch their own exceptions, print them and return null, an empty collection
 * or defaults.
 */
package com.adventnet.sym.adsm.common.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.Enumeration;
import java.util.Properties;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.ds.query.Join;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import java.util.HashSet;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import java.sql.Connection;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.workflow.AddUserRequestHandler;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.ds.query.DerivedTable;
import java.lang.reflect.Method;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;

/**
 * Lookups, updates and helpers for report categories, report details,
 * export settings and report generation records.
 */
public class ReportHandler
{
    private static String[] searchResultProp = {"SID_STRING"};
    /**
     * Logger named ReportLogger, shared by the run methods for progress lines, counts and the
     * filtered GUID lists logged at FINE level.
     */
    private static Logger reportLogger = Logger.getLogger( "ReportLogger" );
    /**
     * Codes stored in REPORT_GENERATION_TYPE. UNKNOWN_GENERATION is what the overloads of
     * addReportGenerationDetails without a type write. getRecentlyGeneratedReportId searches
     * MANUAL or RISK_ASSESSMENT first and then falls back to the two dashboard codes.
     * getLastSyncReplReportId looks only for SYNC_REPL_REPORT_GENERATION, and
     * deleteFSMReportGenerationDetails only for ADEXPLORER_OBJECT_GENERATION.
     */
    public static final Integer UNKNOWN_GENERATION          = -1;
    public static final Integer MANUAL_GENERATION           = 1;
    public static final Integer DASHBOARD_GENERATION        = 2;
    public static final Integer DASHBOARD_DAILY_GENERATION  = 3;
    public static final Integer RISK_ASSESSMENT_GENERATION  = 40;
    public static final Integer ADEXPLORER_OBJECT_GENERATION  = 4;
    public static final Integer SCHEDULED_REPORT_GENERATION = 10;
    public static final Integer AUOMATION_REPORT_GENERATION = 20;
    public static final Integer SYNC_REPL_REPORT_GENERATION = 30;

    public static final String   LOGIN_ID       = "LOGIN_ID";
    public static final String   REPORT_GENERATION_ID   = "REPORT_GENERATION_ID";
    /**
     * Name of the table holding one row per report run, whose generated key REPORT_GENERATION_ID
     * is the generation id used throughout the class.
     */
    public static final String OBJECT_GENERATION_DETAILS = "ADSMObjectGenerationDetails";
    public static final String[] REPORT_FILTER_SUPPORTED_TABLE_NAMES = new String[] {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMContactGeneralDetails"};
    /**
     * Arrays.asList returns a fixed-size list view backed by the array above, so both names see
     * the same entries and nothing can be added or removed through the list.
     */
    public static final List<String> REPORT_FILTER_SUPPORTED_TABLE_NAMES_LIST = Arrays.asList(REPORT_FILTER_SUPPORTED_TABLE_NAMES);
    /**
     * Report id to mitigation Properties, built on first use by getSecurityMitigationDetails; it
     * stays null until then and is never rebuilt afterwards.
     */
    private static Hashtable securityMitigationHash = null;
    /**
     * Table names checked by getSIDReportCount when joining filter tables to a result table, to
     * choose the join type for custom attribute tables.
     */
    private static String[] CustomAttribtableArray = {"ADSMUserCustomDetails", "ADSMPasswordCustomDetails",
            "ADSMGroupCustomDetails", "ADSMComputerCustomDetails", "ADSMExchangeCustomDetails",
            "ADSMPolicyCustomDetails", "ADSMContactCustomDetails", "ADSMOUCustomDetails"};


    /**
     * Method returns the report category details.
     *
     * @return 	data object containing the report category records.
     */
    public static DataObject getReportCategories()
    {
        DataObject	dataObj = null;

        try
        {
            // The query selects identifier, name, both icon names and description from the
            // category table. Rows are ordered by PRIORITY with the ascending flag set, and
            // restricted by a STATUS criteria with value 1 and comparator 0. On any failure the
            // trace is printed and null is returned, so callers must allow a null DataObject.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReportCategory"));

            Column		id		 = Column.getColumn("ADSMReportCategory", "REPORT_CATEGORY_ID");
            Column		name		 = Column.getColumn("ADSMReportCategory", "REPORT_CATEGORY_NAME");
            Column		icon		 = Column.getColumn("ADSMReportCategory", "ICON_NAME");
            Column		bigIcon		 = Column.getColumn("ADSMReportCategory", "BIG_ICON_NAME");
            Column		description	 = Column.getColumn("ADSMReportCategory", "DESCRIPTION");

            ArrayList l = new ArrayList();
            l.add(id);
            l.add(name);
            l.add(icon);
            l.add(bigIcon);
            l.add(description);
            query.addSelectColumns(l);

            Column		col	= Column.getColumn("ADSMReportCategory", "PRIORITY");
            SortColumn sort	= new SortColumn(col, true);
            query.addSortColumn(sort);

            Column		status = Column.getColumn("ADSMReportCategory", "STATUS");
            // The STATUS value is given as a Long, which the criteria compares against the stored
            // column.
            Criteria	crit   = new Criteria(status, Long.valueOf(1), 0);
            query.setCriteria(crit);

            dataObj = CommonUtil.getPersistence().get(query);

        } catch(Exception e) {
            e.printStackTrace();
        }

        return dataObj;
    }

    /**
     * Method used to get row from ADSMReports table.
     * @param reportId
     * @return
     */
    public static Row getReportDetailsRow(Integer reportId)
    {
        Row r = null;
        try {
            // Reads through CommonUtil's cached persistence accessor, unlike getReportDetails
            // below, which uses getPersistence. The result is null when the lookup throws or
            // returns no data object.
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
            if(dataObj != null) {
                r = dataObj.getRow("ADSMReports");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }


    /**
     * Returns the USE_TEMP_TABLE setting of the given result data name from the Result Data Handler table,
     * or true when the name has no entry there.
     * @param resultDataName
     * @return
     */
    public static Boolean useTableName(String resultDataName){

        // FALSE is the starting value, so a DataAccessException yields FALSE. An existing entry
        // returns its stored USE_TEMP_TABLE value. getSIDReportCount, updateMgmtReport and
        // updateMgmtCustomReport take a true result as the cue to look up a per-run table through
        // getResultAvailableForGenerationId.
        Boolean useTableName = Boolean.FALSE;
        try {
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPResultDataHandler", new Criteria(Column.getColumn("ADMPResultDataHandler", "RESULT_DATA_NAME"), resultDataName, 0));
            if(!dataObj.isEmpty()){
                Row row = dataObj.getFirstRow("ADMPResultDataHandler");
                useTableName = (Boolean) row.get("USE_TEMP_TABLE");
            }else{
                useTableName = Boolean.TRUE;
            }
        } catch(DataAccessException e) {
            e.printStackTrace();
        }
        return useTableName;
    }


    /**
     * Method returns the report details.
     * @param 	reportId	Identifier of the report.
     * @return 	data object containing the report details.
     */
    public static DataObject getReportDetails(Integer reportId)
    {
        DataObject	dataObj = null;
        Column		col		= null;
        Criteria	criteria= null;

        try
        {
            col		= Column.getColumn("ADSMReports", "REPORT_ID");
            // The Integer id is widened to a Long for the criteria value. A null reportId fails
            // inside the try, so the method prints the trace and returns null instead of throwing.
            criteria= new Criteria(col, Long.valueOf(reportId.intValue()), 0);
            dataObj = CommonUtil.getPersistence().get("ADSMReports", criteria);

        } catch(Exception e) {
            e.printStackTrace();
        }

        return dataObj;
    }

    /**
     * Get report name.
     * @param reportId
     * @return
     */
    public static String getReportName(Integer reportId)
    {
        // Starts as the empty string and keeps it when no row exists or the lookup fails, so
        // callers get "" rather than null.
        String reportName = "";
        try
        {
            DataObject dataObject=getReportDetails(reportId);
            if(!dataObject.isEmpty())
            {
                Row row=dataObject.getRow("ADSMReports");
                reportName=(String)row.get("REPORT_NAME");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return reportName;
    }

    /**
     * adding consolidated report into the row of home table.
     * @param loginId
     * @param reportId
     * @param propertyName
     * @param resultTableName
     */
    public static void addConsolidatedReport(Long loginId, Integer reportId,String propertyName,String resultTableName)
    {
        try
        {
            // The bundle of the calling login supplies the description text of the merged
            // generation, while the generation row itself is recorded under
            // CommonUtil.ADMIN_LOGIN_ID.
            AdventNetResourceBundle 		rb 		= ResourceBundleMgr.getInstance().getBundle( loginId );

            // Home page rows match on both property name and login; each row holds one generation
            // id whose results are merged. runDailyReport passes the report name as propertyName.
            Criteria criteria =new Criteria(Column.getColumn("ADSMHomeProps","PROPERTY_NAME"), propertyName, 0);
            criteria =criteria.and(new Criteria(Column.getColumn("ADSMHomeProps","LOGIN_ID"), loginId, 0));
            DataObject dob = CommonUtil.getPersistence().get("ADSMHomeProps",criteria);


            Iterator	iter			= null;
            Row				r				= null;
            ArrayList	generationIdList = new ArrayList();

            // Every matching home row contributes its REPORT_GENERATION_ID, so N home rows give N
            // source generations for the copy below.
            iter = dob.getRows("ADSMHomeProps");

            // collecting generation ids to array list
            while(iter.hasNext())
            {
                r = (Row)iter.next();
                generationIdList.add(r.get("REPORT_GENERATION_ID"));
            }

            // The new generation (status 1) is created before the copy so that its id can be
            // stamped on each copied row.
            Long newGenerationId=ReportHandler.addReportGenerationDetails(reportId,1L,rb.getString("admp.reports.common.reportdesc.report_generated_at_6am"),CommonUtil.ADMIN_LOGIN_ID);
            // generating consolidated report upto 6 am
            Long[] generationIds = new Long[generationIdList.size()];

            // The ids are copied into a Long array because the criteria below takes an array
            // value; each collected value must be a Long for the cast to succeed.
            for(int i=0;i<generationIdList.size();i++)
            {
                generationIds[i] = (Long)generationIdList.get(i);
            }

            Column col = Column.getColumn(resultTableName, "REPORT_GENERATION_ID");
            // Fetches the result rows of every collected generation. Each OBJECT_GUID becomes one
            // new row, so a GUID found in two source generations is written twice. Example:
            // sources holding 3 and 4 rows yield 7 rows under newGenerationId.
            Criteria crit = new Criteria(col, generationIds, 8);
            DataObject dataObj=CommonUtil.getPersistence().get(resultTableName, crit);
            DataObject obj =CommonUtil.getPersistence().constructDataObject();
            Iterator it= dataObj.getRows(resultTableName);
            while(it.hasNext())
            {
                Row row=(Row)it.next();
                String guid=(String) row.get("OBJECT_GUID");
                // Only REPORT_GENERATION_ID and OBJECT_GUID are set on the copy; any other columns
                // of the source rows are not carried over.
                Row r1=new Row(resultTableName);
                r1.set("REPORT_GENERATION_ID",newGenerationId);
                r1.set("OBJECT_GUID",guid);
                obj.addRow(r1);
            }
            // All copies are added in one call, so a failure here adds none of them, while the
            // generation row created above remains.
            CommonUtil.getPersistence().add(obj);
        }  catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Method returns the report description information for the given generation.
     * @param 	generationId	Identifier of the generation.
     * @param 	loginId			Identifier of the login.
     * @return 	row containing the description record.
     */
    public static Row getGeneratedReportDetails(Long generationId, Long loginId)
    {
        Row desc = null;
        Column		col			= null;
        Criteria	criteria	= null;

        try
        {
            // Only the generation id is used as the criteria; null is returned when the query
            // throws.
            col		 		= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 		= new Criteria(col, generationId, 0);
            DataObject dataObj  = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);

            desc = dataObj.getRow(OBJECT_GENERATION_DETAILS);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return desc;
    }

    /**
     * Method updates the description for the given report
     * @param generationId  Identifier of the generation.
     * @param description   Description that should be updated.
     * @param loginId           Identifier of the login.
     */
    public static void updateGeneratedReportDetails(Long generationId, String description, Long loginId)
    {
        Row desc = null;
        Column		col			= null;
        Criteria	criteria	= null;

        try
        {
            // Read-modify-write of the single run row: DESCRIPTION and LOGIN_ID are overwritten,
            // updateRow records the change in the DataObject, and update persists it. Any failure
            // is printed and nothing is written.
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            desc = dataObj.getRow(OBJECT_GENERATION_DETAILS);
            desc.set("DESCRIPTION", description);
            desc.set(LOGIN_ID, loginId);
            dataObj.updateRow(desc);
            CommonUtil.getPersistence().update(dataObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method saves the export setting.
     * @param reportId			Identifier of the report.
     * @param loginId			Identifier of the login.
     * @param description		Description typed by user.
     * @param fileName			File name typed by user.
     * @param showLogo			Request setting for displaying logo.
     * @param showSerialNumber	Request setting for displaying serial numbers.
     */
    public static void updateExportSettings(int reportId, Long loginId, String description, String fileName, boolean showLogo, boolean showSerialNumber, boolean showHyphen)
    {
        // Delegates with a row limit of 0 and a null export view type, so on update the stored
        // EXPORT_DATA_VIEW is kept as it was.
        updateExportSettings(reportId, loginId, description, fileName, showLogo, showSerialNumber, showHyphen, Long.valueOf(0L), null);
    }

    /**
     * Stores the export settings.
     * @param reportId
     * @param loginId
     * @param description
     * @param fileName
     * @param showLogo
     * @param showSerialNumber
     * @param showHyphen
     * @param rowLimit
     * @param selectedExportViewType
     */
    public static void updateExportSettings(int reportId, Long loginId, String description, String fileName, boolean showLogo, boolean showSerialNumber, boolean showHyphen, Long rowLimit,
            String selectedExportViewType)
    {
        DataObject dataObj = null;

        try
        {
            // The settings row is keyed by report id plus login id, so each login keeps its own
            // settings per report. An existing row is updated in place; otherwise a new row is
            // inserted with the same values.
            Column col1 = Column.getColumn("ADSMReportExportSettings", "REPORT_ID");
            Criteria c1 = new Criteria(col1, Integer.valueOf(reportId), 0);

            Column col2 = Column.getColumn("ADSMReportExportSettings", "LOGIN_ID");
            Criteria c2 = new Criteria(col2, loginId, 0);

            Criteria criteria = c1.and(c2);
            dataObj = CommonUtil.getPersistence().get("ADSMReportExportSettings", criteria);

            if(!dataObj.isEmpty())
            {
                Row row = dataObj.getRow("ADSMReportExportSettings");
                row.set("FILE_NAME", fileName);
                row.set("DESCRIPTION", description);
                row.set("SHOW_LOGO", Boolean.valueOf(showLogo));
                row.set("SHOW_SERIAL_NUMBER", Boolean.valueOf(showSerialNumber));
                row.set("SHOW_HYPHEN", Boolean.valueOf(showHyphen));
                row.set("ROW_LIMIT_IN_EXPORT_FILE", rowLimit);
                // A null view type leaves EXPORT_DATA_VIEW untouched on update and unset on
                // insert.
                if(selectedExportViewType!=null)
                {
                    row.set("EXPORT_DATA_VIEW",selectedExportViewType);
                }
                dataObj.updateRow(row);
                CommonUtil.getPersistence().update(dataObj);
            }
            else
            {
                Row row = new Row("ADSMReportExportSettings");
                row.set("LOGIN_ID", loginId);
                row.set("REPORT_ID",Integer.valueOf(reportId));
                row.set("DESCRIPTION", description);
                row.set("FILE_NAME",fileName);
                row.set("SHOW_LOGO", Boolean.valueOf(showLogo));
                row.set("SHOW_SERIAL_NUMBER", Boolean.valueOf(showSerialNumber));
                row.set("SHOW_HYPHEN", Boolean.valueOf(showHyphen));
                row.set("ROW_LIMIT_IN_EXPORT_FILE", rowLimit);
                if(selectedExportViewType!=null)
                {
                    row.set("EXPORT_DATA_VIEW",selectedExportViewType);
                }
                dataObj = CommonUtil.getPersistence().constructDataObject();
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static HashMap<String, Object> getExportSettings(Long loginId, int reportId, Long generationId, Boolean isCustomReport) throws Exception
    {
        // Delegates with needViewDescription TRUE, so the EXPORT_DATA_VIEW entry holds the
        // readable description rather than the stored code.
        return getExportSettings(loginId, reportId, generationId, isCustomReport, Boolean.TRUE);
    }

    /**
     * Method returns the saved export settings.
     *
     * @param reportId	 Identifier of the report.
     * @param loginId	 Identifier of the login.
     * @return Hash map containing the saved settings.
     */
    public static HashMap<String, Object> getExportSettings(Long loginId, int reportId, Long generationId, Boolean isCustomReport, Boolean needViewDescription) throws Exception
    {
        DataObject dataObj = null;
        // Description of the default SEPARATE_FILES view. It is used when no row exists or the row
        // has no EXPORT_DATA_VIEW, and it is computed before the try, so a failure here reaches
        // the caller.
        String exportDataViewType=ReportsUtil.getExportDataViewDescription("SEPARATE_FILES");
        HashMap<String, Object> result = new HashMap<String, Object>();

        try
        {
            Column col1 = Column.getColumn("ADSMReportExportSettings", "REPORT_ID");
            Criteria c1 = new Criteria(col1, Integer.valueOf(reportId), 0);

            Column col2 = Column.getColumn("ADSMReportExportSettings", "LOGIN_ID");
            Criteria c2 = new Criteria(col2, loginId, 0);

            Criteria criteria = c1.and(c2);
            dataObj = CommonUtil.getPersistence().get("ADSMReportExportSettings", criteria);
            String riskInputSettings = "";
            // With a stored row every value comes from that row and systemDefault is false;
            // riskInputSettings stays empty in this branch.
            if(!dataObj.isEmpty())
            {
                Row row 				= dataObj.getRow("ADSMReportExportSettings");
                // toString on FILE_NAME and DESCRIPTION and the Boolean casts need non-null
                // columns. A null column throws and control moves to the catch block, which
                // replaces the values with the fixed defaults.
                String fileName			= row.get("FILE_NAME").toString();
                String description		= row.get("DESCRIPTION").toString();
                boolean showLogo		= (Boolean)row.get("SHOW_LOGO");
                boolean showSerialNumber= (Boolean)row.get("SHOW_SERIAL_NUMBER");
                boolean showHyphen			= (Boolean)row.get("SHOW_HYPHEN");
                Long rowLimit = (Long)row.get("ROW_LIMIT_IN_EXPORT_FILE");
                if(row.get("EXPORT_DATA_VIEW")!=null)
                {
                    exportDataViewType=(String)row.get("EXPORT_DATA_VIEW");
                    // With needViewDescription false the raw stored code is returned in place of
                    // its description.
                    if(needViewDescription)
                    {
                        exportDataViewType=ReportsUtil.getExportDataViewDescription(exportDataViewType);
                    }
                }
                result.put("fileName", fileName);
                result.put("description",description);
                result.put("riskInputSettings", riskInputSettings);
                result.put("showLogo",showLogo);
                result.put("showSerialNumber",showSerialNumber);
                result.put("showHyphen",showHyphen);
                result.put("systemDefault", false);
                result.put("rowLimit", rowLimit);
                result.put("EXPORT_DATA_VIEW",exportDataViewType);
            }
            else
            {
                // No stored row: system parameters override the built-in true defaults.
                // EXPORT_SHOW_SERIAL_NO sets showSerialNumber and EXPORT_SHOW_SUMMARY sets
                // showLogo. Boolean.parseBoolean yields true only for "true" in any case, so a
                // stored "no" turns the option off. The row limit default is 0.
                String systemParam = ADSMPersUtil.getSyMParameter("EXPORT_SHOW_SERIAL_NO");
                boolean showLogo		=true;
                boolean showSerialNumber=true;
                boolean showHyphen=true;
                Long rowLimitInDefaultSettings=0L;
                if(systemParam != null)
                {
                    showSerialNumber	= Boolean.parseBoolean(systemParam);
                }
                systemParam = ADSMPersUtil.getSyMParameter("EXPORT_SHOW_SUMMARY");
                if(systemParam != null)
                {
                    showLogo = Boolean.parseBoolean(systemParam);
                }

                String fileName		= "ADMPReport";
                String description	= "";
                // With a generation id, description and riskInputSettings both take that run's
                // DESCRIPTION. If getGeneratedReportDetails returned null, the get call fails and
                // the catch block supplies the defaults.
                if(generationId != null)
                {
                    Row row 	= getGeneratedReportDetails(generationId, loginId);
                    description	= (String)row.get("DESCRIPTION");
                    riskInputSettings = (String)row.get("DESCRIPTION");
                }
                // For custom reports a non-empty report DESCRIPTION replaces the run description,
                // while riskInputSettings keeps the run value. Example: run "Nightly" and report
                // "Stale users" give description "Stale users" and riskInputSettings "Nightly".
                if(isCustomReport)
                {
                    DataObject reportDO = getReportDetails(reportId);
                    Row reportRow = reportDO.getFirstRow("ADSMReports");
                    String reportRowDesc = (String)reportRow.get("DESCRIPTION");
                    if(reportRowDesc != null && !reportRowDesc.equals(""))
                    {
                        description = reportRowDesc;
                    }
                }

                result.put("fileName", fileName);
                result.put("description",description);
                result.put("riskInputSettings", riskInputSettings);
                result.put("showLogo",showLogo);
                result.put("showSerialNumber",showSerialNumber);
                result.put("showHyphen",showHyphen);
                result.put("systemDefault", true);
                result.put("rowLimit",rowLimitInDefaultSettings);
                result.put("EXPORT_DATA_VIEW",exportDataViewType);
            }
        }
        catch(Exception e)
        {
            // Any failure yields built-in defaults with systemDefault true. The puts overwrite
            // keys already set, and EXPORT_DATA_VIEW gets whatever exportDataViewType held when
            // the failure happened.
            e.printStackTrace();
            result.put("fileName", "ADMPReport");
            result.put("description", "");
            result.put("riskInputSettings", "");
            result.put("showLogo", true);
            result.put("showSerialNumber", true);
            result.put("showHyphen", true);
            result.put("systemDefault", true);
            result.put("rowLimit", 0L);
            result.put("EXPORT_DATA_VIEW", exportDataViewType);
        }

        return result;
    }


    /**
     * Method adds the report generation information.
     *
     * @param	reportId	Identifier of the report.
     * @param 	desc		Description for the report.
     * @param 	loginId		Identifier of the login.
     * @return Identifier of the report generation.
     */
    public static Long addReportGenerationDetails(Integer reportId, String desc, Long loginId)
    {
        // Status 0 and UNKNOWN_GENERATION (-1) fill the arguments this overload does not take.
        return addReportGenerationDetails(reportId, 0L, desc, loginId, UNKNOWN_GENERATION);
    }

    /**
     * Method adds the report generation information.
     *
     * @param	reportId	Identifier of the report.
     * @param 	desc		Description for the report.
     * @param 	loginId		Identifier of the login.
     * @param reportType
     * @return Identifier of the report generation.
     */
    public static Long addReportGenerationDetails(Integer reportId, String desc, Long loginId, Integer reportType)
    {
        // Status 0 with the caller's generation type.
        return addReportGenerationDetails(reportId, 0L, desc, loginId, reportType);
    }

    /**
     * Method adds the report generation information.
     *
     * @param	reportId	Identifier of the report.
     * @param 	status		Status of the report execution (generation).
     * @param 	desc		Description for the report.
     * @param 	loginId		Identifier of the login.
     * @return Identifier of the report generation.
     */
    public static Long addReportGenerationDetails(Integer reportId, Long status, String desc, Long loginId)
    {
        // Caller's status with UNKNOWN_GENERATION as the type.
        return addReportGenerationDetails(reportId, status, desc, loginId, UNKNOWN_GENERATION);
    }

    /**
     * Method adds the report generation information.
     *
     * @param	reportId	Identifier of the report.
     * @param 	status		Status of the report execution (generation).
     * @param 	desc		Description for the report.
     * @param 	loginId		Identifier of the login.
     * @param 	reportType Type of the report.
     * @return Identifier of the report generation.
     */
    public static Long addReportGenerationDetails(Integer reportId, Long status, String desc, Long loginId, Integer reportType)
    {
        Long 		ret 	= null;
        DataObject 	dataObj	= null;

        try
        {
            // One run row is inserted with CREATION_TIME in epoch milliseconds and
            // REPORT_GENERATION_NAME from Date.toString, which formats in the server's default
            // time zone.
            dataObj		= CommonUtil.getPersistence().constructDataObject();

            Row r 		= new Row("ADSMObjectGenerationDetails");

            r.set("LOGIN_ID", loginId);
            r.set("REPORT_ID",reportId);
            r.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
            r.set("STATUS", status);
            r.set("REPORT_GENERATION_NAME", new Date().toString());
            r.set("REPORT_GENERATION_TYPE", reportType);
            r.set("DESCRIPTION",desc);

            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);

            // The id is read back from the same Row object after add, which relies on the add call
            // filling the generated key into that row. ret stays null when the insert fails.
            ret	= (Long) r.get("REPORT_GENERATION_ID");

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }


    /**
    * Use this method to update the generation details for the domain names used in report.
     *
    * @param    generationId				generation id for which the generation details should be updated.
    * @param    domainNamesString	    string of DOMAINNAMES (comma separated), that used to generate report.
    */
   public static void updateReportGenerationDetailsWithDomainNames(Long generationId, String domainNamesString)
   {
       try
       {
           // Only the key column is selected, so the fetched row carries just the id. DOMAINS is
           // set on it and the update writes that column. domainNamesString is stored as given,
           // for example "a.local,b.local".
           SelectQuery	query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
           query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
           query.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0));

		   DataObject dataObject = CommonUtil.getPersistence().get(query);

           if(dataObject!=null)
           {
        	   Row reportRow = dataObject.getFirstRow("ADSMObjectGenerationDetails");
        	   reportRow.set("DOMAINS", domainNamesString);
               dataObject.updateRow(reportRow);
               CommonUtil.getPersistence().update(dataObject);
           }
       }
       catch(Exception e)
       {
           e.printStackTrace();
       }
   }


    /**
     * Method adds the report generation information to the given data object
     * and fills in the generated identifier.
     *
     * @param	reportId	Identifier of the report.
     * @param 	status		Status of the report execution (generation).
     * @param 	desc		Description for the report.
     * @param 	loginId		Identifier of the login.
     * @param 	dataObject  Data object the generation row is added to.
     * @return Identifier of the report generation.
     */
    public static Long addReportGenerationDetails(Integer reportId, Long status, String desc, Long loginId, DataObject dataObject) throws Exception
    {
        Long 		ret 	= null;


        // Unlike the other overloads, this one persists nothing and sets no
        // REPORT_GENERATION_TYPE. The row is added to the caller's DataObject, and
        // DataAccess.fillGeneratedValues assigns the key so the id is known before the caller
        // commits. Exceptions go to the caller.
        Row r 		= new Row("ADSMObjectGenerationDetails");

        r.set("LOGIN_ID", loginId);
        r.set("REPORT_ID",reportId);
        r.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
        r.set("STATUS", status);
        r.set("REPORT_GENERATION_NAME", new Date().toString());
        r.set("DESCRIPTION",desc);

        dataObject.addRow(r);
        DataAccess.fillGeneratedValues(dataObject);

        ret	= (Long) r.get("REPORT_GENERATION_ID");


        return ret;
    }

    /**
     * Method updates the report generation information.
     *
     * @param 	generationId	Identifier of the report generation.
     * @param 	status			Status of the report generation.
     * @param 	desc			Description for the report.
     * @param 	loginId			Identifier of the login.
     * @param   tempTableNames	Names of the tables in which results are stored.
     */
    public static void updateReportGenerationDetails(Long generationId, int status, String desc, Long loginId, String tempTableNames)
    {
        Column		col			= null;
        Criteria	criteria	= null;

        try
        {
            // STATUS is stored as a Long built from the int. An empty desc keeps the existing
            // DESCRIPTION and a null tempTableNames keeps the existing TABLENAME. desc must be
            // non-null, since equals is called on it.
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);

            DataObject dataObj	= CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            Row r = dataObj.getRow(OBJECT_GENERATION_DETAILS);

            r.set("STATUS", Long.valueOf(status));
            if(!desc.equals(""))
            {
                r.set("DESCRIPTION", desc);
            }
            r.set(LOGIN_ID, loginId);
            if(tempTableNames!=null)
            {
                r.set("TABLENAME",tempTableNames);
            }
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Method updates the report generation information.
     * @param 	generationId	Identifier of the report generation.
     * @param 	status			Status of the report generation.
     * @param 	desc			Description for the report.
     * @param 	loginId			Identifier of the login.
     */
    public static void updateReportGenerationDetails(Long generationId, int status, String desc, Long loginId)
    {
        Column		col			= null;
        Criteria	criteria	= null;

        try
        {
            // Same update as the overload above, except that TABLENAME is never touched.
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);

            DataObject dataObj = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            Row r = dataObj.getRow( OBJECT_GENERATION_DETAILS );
            r.set("STATUS", Long.valueOf(status));
            if(!desc.equals(""))
            {
                r.set("DESCRIPTION", desc);
            }

            r.set(LOGIN_ID, loginId);
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method updates the report generation information.
     *
     * @param 	generationId	Identifier of the report generation.
     * @param 	status			Status of the report generation.
     * @param 	desc			Description for the report.
     * @param 	tempTableName	Name of the table in which results are stored.
     * @param 	loginId			Identifier of the login.
     */
    public static void updateReportGenerationDetails(Long generationId, int status, String desc, String tempTableName, Long loginId)
    {
        Column		col			= null;
        Criteria	criteria	= null;

        try
        {
            // Unlike the two updates above, TABLENAME is always written here, so passing null
            // clears it.
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);

            DataObject dataObj = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            Row r = dataObj.getRow( OBJECT_GENERATION_DETAILS );
            r.set("STATUS", Long.valueOf(status));
            if(!desc.equals(""))
            {
                r.set("DESCRIPTION", desc);
            }
            r.set("TABLENAME", tempTableName);
            r.set(LOGIN_ID, loginId);
            dataObj.updateRow(r);
            CommonUtil.getPersistence().update(dataObj);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


	public static void updateReportTempTableDetails(Long generationId, String tempTableName, Long loginId)
	{
		try
		{
			// Writes only TABLENAME and LOGIN_ID and leaves STATUS and DESCRIPTION unchanged;
			// getResultAvailableForGenerationId later reads TABLENAME back to find the per-run
			// table.
			Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID");
			Criteria criteria = new Criteria(col,generationId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails",criteria);
			Row r = dataObj.getRow("ADSMObjectGenerationDetails");
			r.set("TABLENAME",tempTableName);
			r.set("LOGIN_ID",loginId);
			dataObj.updateRow(r);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Long getRecentlyGeneratedReports(Integer reportId,Long loginId)
	{
		Long ret = null;
		try
		{
			// Latest run of the report for this login, whatever its generation type. CREATION_TIME
			// is sorted with ascending false so the newest row is read first. Returns null when
			// the login never ran the report.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"));
			Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_ID");
			Criteria criteria = new Criteria(col,reportId,QueryConstants.EQUAL);
			Column col1 = Column.getColumn("ADSMObjectGenerationDetails","LOGIN_ID");
			criteria = criteria.and(new Criteria(col1,loginId,QueryConstants.EQUAL));
			Column column =Column.getColumn("ADSMObjectGenerationDetails","CREATION_TIME");
			SortColumn sortCol = new SortColumn(column,false);
			sq.addSortColumn(sortCol);
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public static Long getRecentlyGeneratedReportId(Integer reportId,Long loginId)
	{
		Long ret = null;
		try
		{
			// Reports recognised by RiskReportUtil.isRiskReport or listed in
			// SECURITY_RISK_REPORT_IDS are searched under RISK_ASSESSMENT_GENERATION; all others
			// under MANUAL_GENERATION.
			Integer generationType =MANUAL_GENERATION;
			if(RiskReportUtil.isRiskReport(reportId) || Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)){
				generationType = RISK_ASSESSMENT_GENERATION;
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"));
			Column col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_ID");
			Criteria criteria = new Criteria(col,reportId,QueryConstants.EQUAL);
			col = Column.getColumn("ADSMObjectGenerationDetails","LOGIN_ID");
			criteria = criteria.and(new Criteria(col,loginId,QueryConstants.EQUAL));
			col =Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_TYPE");
			criteria = criteria.and(new Criteria(col,new Integer[]{generationType},QueryConstants.IN));
			Column column =Column.getColumn("ADSMObjectGenerationDetails","CREATION_TIME");
			SortColumn sortCol = new SortColumn(column,false);
			sq.addSortColumn(sortCol);
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
			else{
				// If no run of that type exists, the same query, keeping its newest-first sort, is
				// rerun allowing either dashboard type. Example: a report produced only by the
				// daily dashboard returns that dashboard run's id.
				dataObj=null;
			//Fall back to the most recent dashboard generation
				col = Column.getColumn("ADSMObjectGenerationDetails","REPORT_ID");
				criteria = new Criteria(col,reportId,QueryConstants.EQUAL);
				col = Column.getColumn("ADSMObjectGenerationDetails","LOGIN_ID");
				criteria = criteria.and(new Criteria(col,loginId,QueryConstants.EQUAL));
				col =Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_TYPE");
				criteria = criteria.and(new Criteria(col,new Integer[]{DASHBOARD_DAILY_GENERATION,DASHBOARD_GENERATION},QueryConstants.IN));
				sq.setCriteria(criteria);
				dataObj = CommonUtil.getPersistence().get(sq);
			}
			// Runs in both cases: after a first-pass hit it reads the same row again; after the
			// fallback it reads the dashboard row, or leaves ret null when none exists.
			if(!dataObj.isEmpty())
			{
				Row r = dataObj.getRow("ADSMObjectGenerationDetails");
				ret = (Long)r.get("REPORT_GENERATION_ID");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	public static Long getLoginIdfromReportGenerationId(Long generationId)
	{
		try
		{
			// Returns null both when no run has this id and when the lookup fails, so callers
			// cannot tell the two apart.
			Criteria crit = new Criteria(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails",crit);
			if(obj.isEmpty())
			{
				return null;
			}

			Row r = obj.getRow("ADSMObjectGenerationDetails");
			return (Long)r.get("LOGIN_ID");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static void addSIDReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId,String domainController) {
		// Each overload writes through its own RecordWriter bound to the result table and calls
		// flush once all records of this call have been handed to writeData.
		RecordWriter writer = new RecordWriter(resultTableName);
		writer.writeData(generationId, guids, domainController);
		writer.flush();
	}

	public static void addSIDReportResult(Long generationId, String resultTableName, ArrayList guids) {
		// Forwards a null input id to the four-argument overload.
		addSIDReportResult( generationId, resultTableName, guids, null);

	}

	public static void addSIDReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId) {
		RecordWriter writer = new RecordWriter(resultTableName);
		writer.writeData(generationId, guids,inputId);
		writer.flush();
	}

	public static void addSIDReportResult(Long generationId, String resultTableName,Hashtable guidVsUVH,ArrayList guids ) {
		RecordWriter writer = new RecordWriter(resultTableName);
		// Hands the GUID-to-UVH table to the writer along with the GUIDs.
		writer.writeData(generationId, guids,guidVsUVH);
		writer.flush();
	}

	public static void addNTFSReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId,String tableName,String tableKey) {


		try {

			RecordWriter writer = new RecordWriter(resultTableName);           
			// Translates object ids into share ids: rows of tableName whose tableKey column
			// matches the ids are read, and their SHARE_ID values are written, not the ids
			// themselves. One id with several rows contributes several share ids. tableName and
			// tableKey are used directly as identifiers in the criteria.
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
				objectIds[i] = (String) guids.get(i);
			Criteria crit = new Criteria(Column.getColumn(tableName, tableKey), objectIds, QueryConstants.IN);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			Iterator it = obj.get(tableName, "SHARE_ID");
			ArrayList shareIds = new ArrayList();
			while( it.hasNext() ) {
				shareIds.add((Long) it.next());
			}
			writer.writeData(generationId, shareIds,inputId,tableName);
			writer.flush();
		}catch(Exception e) {
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	public static void addReplReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId,String tableName,String tableKey)
	{


		try
		{

			RecordWriter writer = new RecordWriter(resultTableName);            
			// The guids are copied into a String array for the lookup criteria; each element must
			// be a String. The guids themselves, with the input id, are what get written.
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
			{
				objectIds[i] = (String) guids.get(i);
			}
			Criteria crit = new Criteria(new Column(tableName, tableKey), objectIds, QueryConstants.IN);
			CommonUtil.getPersistence().get(tableName, crit);
			writer.writeData(generationId, guids,inputId);
			writer.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	public static void addNTFSMultiReportResult(Long generationId, String resultTableName, ArrayList list,Long inputId,String tableName) {
		try {
			RecordWriter writer = new RecordWriter(resultTableName);		
			// SHARE_ID is passed to the writer as the column to take from each entry of list. On
			// failure the trace is printed and a line also goes to stderr.
			writer.writeData(generationId, list, inputId, tableName, "SHARE_ID");
			writer.flush();
		}catch(Exception e) {
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	public static void addUIDReportResult(Long generationId, String resultTableName, ArrayList guids,String tableName ,String tableKey,Long inputId){
		try{

			RecordWriter writer = new RecordWriter(resultTableName);
			// Same lookup as addNTFSReportResult, but it collects ACLS_ID values and converts each
			// Long to its decimal string before writing, so the result table receives textual ids.
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
				objectIds[i] = (String) guids.get(i);
			Criteria crit = new Criteria(Column.getColumn(tableName, tableKey), objectIds, QueryConstants.IN);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			Iterator it = obj.get(tableName, "ACLS_ID");
			ArrayList shareIds = new ArrayList();
			while(it.hasNext()){
				Long val = (Long) it.next();
				shareIds.add(val.toString());
			}
			writer.writeData(generationId, shareIds,inputId);
			writer.flush();

		}catch(Exception e){
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	public static void checkAndAddSIDReportResult(Long generationId, String resultTableName, ArrayList guids)
	{
		checkAndAddSIDReportResult(generationId, resultTableName, guids, null);
	}

	public static void checkAndAddSIDReportResult(Long generationId, String resultTableName, ArrayList guids,Long inputId)
	{
		DataObject dataObject = null;
		try
		{
			// Adds only GUIDs not yet recorded for the generation (and for the input id, when
			// given), so calling it twice with the same list stores each GUID once. Example:
			// existing {a} with input [a, b] adds only b.
			String[] objectIds = new String[guids.size()];
			for(int i=0;i<guids.size();i++)
			{
				objectIds[i] = (String) guids.get(i);
			}       

			Criteria crit = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), objectIds, QueryConstants.IN);
			Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"),generationId, QueryConstants.EQUAL);
			c = c.and(crit);
			if(inputId !=null)
			{
				c = c.and(new Criteria(Column.getColumn(resultTableName, "INPUT_ID"), inputId,QueryConstants.EQUAL));
			}
			// Existing rows are fetched in one query. Each GUID is then checked against that
			// in-memory object, and a single update persists all new rows together.
			dataObject = CommonUtil.getPersistence().get(resultTableName, c);
			for(int j=0 ; j<guids.size(); ++j)
			{
				String guid = (String) guids.get(j);
				Criteria c1 = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), guid, QueryConstants.EQUAL);
				Row r = dataObject.getRow(resultTableName,c1);
				if(r == null)
				{
					Row row = new Row(resultTableName);
					row.set("REPORT_GENERATION_ID", generationId);
					row.set("OBJECT_GUID", guid);
					if(inputId !=null)
					{
						row.set("INPUT_ID", inputId);
					}
					dataObject.addRow(row);
				}
			}
			CommonUtil.getPersistence().update(dataObject);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.err.println(" Error while updating the SID Report Result : "+e.getMessage());
		}
	}

	public static void updateSIDMessage(String resultTableName, Long generationId,String guid,String message)
	{
		try
		{
			UpdateQuery query = new UpdateQueryImpl(resultTableName);
			Criteria crit = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"),generationId, QueryConstants.EQUAL);
			// Rows of ADSMReplMgmtResult are addressed by UNIQUE_ID and all other tables by
			// OBJECT_GUID, so guid must carry the matching kind of key. The update is one
			// statement covering every row of the generation with that key.
			if("ADSMReplMgmtResult".equalsIgnoreCase(resultTableName))
			{
				crit =crit.and(new Criteria(Column.getColumn(resultTableName,"UNIQUE_ID"),guid, QueryConstants.EQUAL));
			}
			else
			{
				crit =crit.and(new Criteria(Column.getColumn(resultTableName,"OBJECT_GUID"),guid, QueryConstants.EQUAL));
			}
			query.setCriteria(crit);
			query.setUpdateColumn("MESSAGE", message);
			CommonUtil.getPersistence().update(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}       

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria crit,String viewOf)
	{
		// Routes to the full overload with report id 0 and an empty result list, passing viewOf
		// through.
		getMultipleValues(attributeList,multipleValuesSids,tableKey,crit,0,new ArrayList(),viewOf);
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids)
	{
		// The chain of short overloads defaults to key OBJECT_GUID, no criteria, report id 0, an
		// empty result list and view "Default".
		getMultipleValues(attributeList,multipleValuesSids,"OBJECT_GUID",null);
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey)
	{
		getMultipleValues(attributeList,multipleValuesSids,tableKey,null);
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria)
	{
		getMultipleValues(attributeList,multipleValuesSids,tableKey,criteria,0);
	}

	public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria,Integer reportId)
	{
		getMultipleValues(attributeList,multipleValuesSids,tableKey,criteria,reportId,new ArrayList(),"Default");
	}

		/**
		 * Fills multipleValuesSids with the multi-valued attributes in attributeList. The map goes
		 * from each object key (GUID or unique id, per tableKey) to a Hashtable of attribute id to
		 * a list of values, and every key must already map to such a Hashtable. Ordinary
		 * attributes are grouped by table so each table is queried once for all objects. memberOf,
		 * member and directReports are deferred and resolved afterwards through
		 * LinkedAttributesUtil; when viewOf names one of them, its values go into the rows of
		 * resultList instead.
		 */
		public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria, Integer reportId, ArrayList resultList, String viewOf)
		{
			try {
				ArrayList<String> linkedLdapAttr = new ArrayList<String>(Arrays.asList("memberOf", "member", "directReports"));
				HashMap<String, ArrayList<Properties>> linkedPropsMap = new HashMap<>();
				
				// Records tables already queried, or rejected for lacking the key column, so later
				// attributes of the same table are skipped.
				ArrayList checkList = new ArrayList();
	            Object[] guids = new Object[multipleValuesSids.size()];
	            int j = 0;
				Enumeration e = multipleValuesSids.keys();
				while (e.hasMoreElements())
				{
	                // Every key of the map is collected, so each table query covers all objects at
	                // once.
	                guids[j] = e.nextElement();
	                j++;
				}
	            for(int i = 0; i < attributeList.size(); i++) 
	            {
	                Properties attributeProp = (Properties)attributeList.get(i);
	                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
	                String tableName = attributeProp.getProperty("TABLE_NAME");
	                String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
	                String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
	                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
	                // The checkList test comes first, so an attribute whose table was already
	                // handled is skipped even if it is a linked attribute.
	                if (tableName == null || (checkList.contains(tableName)))
	                {
	                	continue;
	                }
	                else if(reportId != 431 && linkedLdapAttr.contains(ldapName)) {
	                	ArrayList<Properties> ldapProps = linkedPropsMap.get(ldapName);
	                	if(ldapProps == null) {
	                		ldapProps = new ArrayList<>();
	                		linkedPropsMap.put(ldapName, ldapProps);
	                	}
	                	ldapProps.add(attributeProp);
	                	continue;
	                }
	                else if (tableName.equals("") || relationalType.equals(0))
	                {
	                    continue;
	                }
                    // A table with no definition, or without the tableKey column, is added to
                    // checkList so later attributes of that table skip the metadata lookup.
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName); 
                    if(td == null || !td.getColumnNames().contains(tableKey)) {
                    	checkList.add(tableName);
                    	continue;
                    }
                	ArrayList tableValues = new ArrayList();
	                String tempTableKey = tableKey;
                	// RECOVERY_PASSWORDS is read from ADSMBitlockerGeneralDetails, keyed by
                	// COMPUTER_UNIQUE_ID and holding only its own attribute. Because tableName is
                	// replaced here, checkList later records the Bitlocker table rather than the
                	// table named by the attribute.
                	if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS"))
	                {
	                	Properties p = new Properties();
	                	p.put("ATTRIB_ID",attributeId);
	                	p.put("COLUMN_NAME","RECOVERY_PASSWORD");
	                	tableValues.add(p);
	                	tempTableKey = "COMPUTER_UNIQUE_ID";
	                	tableName = "ADSMBitlockerGeneralDetails";
	                }
	                else
	                {
	                	// For ordinary tables, every attribute defined for the table is loaded
	                	// together, which is why the table is then marked done in checkList.
	                	tableValues = getTableAttributes(attributeList, tableName);
	                }
	                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	                Criteria crit = null;
	                if(criteria == null)
	                {
	                    crit = new Criteria(Column.getColumn(tableName, tempTableKey), guids, 8);
	                }
	                else
	                {                    
	                    // A supplied criteria is ANDed with the key array criteria, so it must
	                    // refer to columns this single-table query can reach.
	                    crit = criteria.and(new Criteria(Column.getColumn(tableName, tempTableKey), guids, 8));
	                }
	                if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS"))
	                {
	                	// Recovery password rows also need IS_DELETED to match 1 under comparator
	                	// 0.
	                	crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1 , 0));
	                }
	                sq.setCriteria(crit);
	                sq.addSelectColumn(Column.getColumn(tableName, "*"));
	                DataObject dataObj = CommonUtil.getPersistence().get(sq);
	                if(!dataObj.isEmpty())
	                {
	                    Iterator it = dataObj.getRows(tableName);
	                    Hashtable attributeIds = new Hashtable();
	                    while (it.hasNext())
	                    {
	                        Row r = (Row)it.next();
	                        Object s = r.get(tempTableKey);
	                        // The row's key selects that object's attribute table, and values are
	                        // appended. An object with three rows in a table therefore gets three
	                        // values under each attribute of the table.
	                        attributeIds = (Hashtable)multipleValuesSids.get(s);
	                        // The 1190 list is read from the current object's table, so the
	                        // comparison covers values gathered earlier in this call or supplied
	                        // by the caller. It applies only to the three listed report ids and
	                        // the ADSMUserMemberOf table.
	                        Integer[] groupMembersReports = {10,110,955};
	                        if(reportId!=null && Arrays.asList(groupMembersReports).contains(reportId) && tableName.equalsIgnoreCase("ADSMUserMemberOf")){
	                            // groups already listed under attribute 1190 are skipped
	                            ArrayList groupObjectGuidList = (ArrayList)attributeIds.get(1190);
	                            String groupObjectGuid = (String)r.get("GROUP_OBJECT_GUID");
	                            if(!(groupObjectGuidList != null && groupObjectGuidList.size() > 0 && groupObjectGuidList.contains(groupObjectGuid))){
		                            for(int k = 0; k < tableValues.size(); k++)
				                    {
				                        Properties props = (Properties)tableValues.get(k);
				                        ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
				                        if(values == null)
				                        {
				                            values = new ArrayList();
				                            attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
				                        }
				                        // For attribute ids 1086, 1087 and 1088 the stored value
				                        // goes through StrUtil.getNameFromDN before being
				                        // appended; other columns are appended exactly as read.
				                        String[] displayNameAttributesArray = {"1086","1087","1088"};
				                        String attribID = props.get("ATTRIB_ID").toString();
				                        if(Arrays.asList(displayNameAttributesArray).contains(attribID)){
				                            values.add(StrUtil.getNameFromDN(r.get((String)props.get("COLUMN_NAME")).toString()));
				                        }
				                        else{
				                        	values.add(r.get((String)props.get("COLUMN_NAME")));
				                        }
				                    }
	                            }
	                        }
	                        else{
		                        for(int k = 0; k < tableValues.size(); k++)
			                    {
		                            Properties props = (Properties)tableValues.get(k);
			                        ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
			                        if(values == null)
			                        {
			                            values = new ArrayList();
			                            attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
			                        }
			                        String[] displayNameAttributesArray = {"1086","1087","1088"};
			                        String attribID = props.get("ATTRIB_ID").toString();
			                        if(Arrays.asList(displayNameAttributesArray).contains(attribID)){
			                            values.add(StrUtil.getNameFromDN(r.get((String)props.get("COLUMN_NAME")).toString()));
			                        }
			                        else{
			                        	values.add(r.get((String)props.get("COLUMN_NAME")));
			                        }
			                    }
	                        }
	                    }
	                }
	                // The table is marked done after its query, even when the query returned no
	                // rows.
	                checkList.add(tableName);
	            }
	            
	           
	            // Deferred linked attributes are resolved only for UNIQUE_ID and OBJECT_GUID keys;
	            // for any other tableKey they are left unfilled.
	            if(tableKey.equalsIgnoreCase("UNIQUE_ID")) {
	            	
	            	Iterator<String> itr = linkedPropsMap.keySet().iterator();
	            	
	            	//adding linked attributes props to cache
	            	while(itr.hasNext()) {
	            		String ldapName = itr.next();
	        			ArrayList<Properties> tableValues = linkedPropsMap.get(ldapName);
	        			
	                    //getting columnList from props
	        			ArrayList<String> colList = new ArrayList<>();
	        			// The column names of all attributes that share this LDAP name are
	        			// requested together, so there is one LinkedAttributesUtil call per name.
	        			for(Properties props : tableValues) {	                        
		                    String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
		                	colList.add(columnName);
		                }
	                    Hashtable<Long, ArrayList<Properties>> linkedAttrProp = null ;
	                    // Cached values are turned off when the caller is viewing that same
	                    // relation, and for member also when SAM_ACCOUNT_NAME_OF_MEMBERS is
	                    // requested. directReports always passes true.
	                    boolean usedCacheValues = Boolean.TRUE;
	                    if("member".equalsIgnoreCase(ldapName)) {
	                    		if(viewOf.equalsIgnoreCase("member") || colList.contains("SAM_ACCOUNT_NAME_OF_MEMBERS") ){
	                    			usedCacheValues = Boolean.FALSE;
	                    		}
	                    		linkedAttrProp = LinkedAttributesUtil.getMembers(guids, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), usedCacheValues, viewOf);
	                    }
	                    else if("memberOf".equalsIgnoreCase(ldapName)) {
	                    		if(viewOf.equalsIgnoreCase("memberof")) {
	                    			usedCacheValues = Boolean.FALSE;
	                    		}
	                    		linkedAttrProp = LinkedAttributesUtil.getMemberOf(guids, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), usedCacheValues, viewOf);
	                    }
	                    else if("directReports".equalsIgnoreCase(ldapName)) {
	                		linkedAttrProp = LinkedAttributesUtil.getDirectReports(guids, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
	                    }
	                    
	                    // View mode: each resultList row is matched by its VIEW_UNIQUE_ID, and one
	                    // string is stored per attribute id directly in the row. With several
	                    // linked entries the loop keeps the last entry's value; with none, or a
	                    // missing column, "-" is stored. Example: members x, y, z store "z".
	                    if(viewOf.equalsIgnoreCase(ldapName))
	                    {
	                    	for(int i = 0;i<resultList.size();i++){
	                    		Hashtable results = (Hashtable)resultList.get(i);
	                    		Long objId = Long.parseLong(results.get("VIEW_UNIQUE_ID").toString());
	                    		ArrayList<Properties> props = linkedAttrProp.get(objId);
		                    	for(Properties attrProp : tableValues)
			                    {
		                    		Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
		                    		String col = attrProp.getProperty("ATTRIB_COLUMN_NAME");
		                    		String value = null;
		                    		if(!(props == null || props.isEmpty())) {
				                    	for(Properties valueProps : props) {
				                    		value = valueProps.getProperty(col);
				                    	}
		                    		}
		                    		if(value == null)
		                    		{
		                    			value = "-";
		                    		}
		                    		results.put(attribId,value);
		                    	}
	                    	}
	                    }
	                    else {
		                    //inserting values into cache
		                    if(!(linkedAttrProp == null || linkedAttrProp.isEmpty())) {
		                    	
		                    	// Map mode: each object gets one appended value per linked object
		                    	// for every attribute, or a single "-" when it has none. A
		                    	// non-numeric key makes Long.valueOf throw NumberFormatException,
		                    	// and "-" is appended instead.
		                    	for(Object id : guids) {
		                    		
		                    		//attribId and values list
		                    		Hashtable attributeIds = (Hashtable)multipleValuesSids.get(id);
		        	                
		                    		for(Properties attrProp : tableValues)
				                    {
				                    		Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
				                    		String col = attrProp.getProperty("ATTRIB_COLUMN_NAME");
				                    		// Attribute ids 2068 and 2070 read DESCRIPTION, and
				                    		// 2067 and 2069 read OU_NAME, from the linked entry
				                    		// instead of their own column name.
				                    		if(attribId == 2070 || attribId == 2068){
				                    			col = "DESCRIPTION";
				                    		}
				                    		else if(attribId == 2069 || attribId == 2067){
				                    			col = "OU_NAME";
				                    		}
				                    		ArrayList values = (ArrayList) attributeIds.get(attribId);
				                    		if(values == null)
				                    		{
				                    			values = new ArrayList();
				                    			attributeIds.put(attribId, values);
				                    		}
				                    		try
				                    		{
				                    			ArrayList<Properties> props = linkedAttrProp.get(Long.valueOf(id.toString()));
				                    			if(!(props == null || props.isEmpty())) {
			                    					for(Properties valueProps : props) {
					                    				String value = valueProps.getProperty(col);
					                    				if(value == null)
							                			{
							                				value = "-";
							                			}
							                			values.add(value);
							                		}
				                    			}
				                    			else{
				                    				values.add("-");
			                    				}
				                    		}
				                    		catch (NumberFormatException nfe)
				                    		{
				                    			values.add("-");
				                    		}
				                    		
				                    }
		                    	}
		                    }
	                    }
	            	}
	            	
	            }
	            else if(tableKey.equalsIgnoreCase("OBJECT_GUID")){
	            	Iterator<String> itr = linkedPropsMap.keySet().iterator();
	            	// GUID keys are translated to unique ids through ObjectUVHCache, because
	            	// LinkedAttributesUtil is called with numeric ids here. A GUID with no cached
	            	// id is sent as 0L.
	            	Object[] uvhIds  = new Object[multipleValuesSids.size()];
	                for(int i = 0; i < (guids.length); i++)
	    			{
	    				Long uvhId = ObjectUVHCache.getInstance().getUniqueId((String)guids[i]);
	    				if(uvhId != null)
	    				{
	    					uvhIds[i] = uvhId;
	    				}
	    				else
	    				{
	    					uvhIds[i] = 0L;
	    				}
	    			}
	            	
	            	//adding linked attributes props to cache
	            	while(itr.hasNext()) {
	            		String ldapName = itr.next();
	        			ArrayList<Properties> tableValues = linkedPropsMap.get(ldapName);
	        			
	                    //getting columnList from props
	        			ArrayList<String> colList = new ArrayList<>();
	        			for(Properties props : tableValues) {	                        
		                    String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
		                	colList.add(columnName);
		                }
	                    Hashtable<Long, ArrayList<Properties>> linkedAttrProp = null ;
	                    if("member".equalsIgnoreCase(ldapName)) {
		                	// The OBJECT_GUID path always asks for cached values and the "default"
		                	// view, whatever viewOf holds.
		                	linkedAttrProp = LinkedAttributesUtil.getMembers(uvhIds, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue(), "default");
	                    }
	                    else if("memberOf".equalsIgnoreCase(ldapName)) {
		                	linkedAttrProp = LinkedAttributesUtil.getMemberOf(uvhIds, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue() , "default");
	                    }
	                    else if("directReports".equalsIgnoreCase(ldapName)) {
		                		linkedAttrProp = LinkedAttributesUtil.getDirectReports(uvhIds, CommonUtil.ADMIN_LOGIN_ID, null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue());
	                    }
	                    //inserting values into cache
	                    if(!(linkedAttrProp == null || linkedAttrProp.isEmpty())) {
	                    	
	                    	// Results are mapped back from unique id to GUID through the same
	                    	// cache. Ids for which the cache returns no GUID are skipped, so those
	                    	// objects get no entry for these attributes.
	                    	for(Object uvhId : uvhIds) {
	                    		
	                    		//getting guid
	                    		String id = ObjectUVHCache.getInstance().getGuid(Long.valueOf(uvhId.toString()));
	                    		if(id != null) {
	                    			//attribId and values list
	                    			Hashtable attributeIds = (Hashtable)multipleValuesSids.get(id);
	                    			for(Properties attrProp : tableValues)
				                    {
				                    		Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
				                    		String col = attrProp.getProperty("ATTRIB_COLUMN_NAME");
				                    		
				                    		ArrayList values = (ArrayList) attributeIds.get(attribId);
				                    		if(values == null)
				                    		{
				                    			values = new ArrayList();
				                    			attributeIds.put(attribId, values);
				                    		}
				                    		try
				                    		{
				                    			ArrayList<Properties> props = linkedAttrProp.get(Long.valueOf(uvhId.toString()));
				                    			if(!(props == null || props.isEmpty())) {
			                    					for(Properties valueProps : props) {
					                    				String value = valueProps.getProperty(col);
					                    				if(value == null)
							                			{
							                				value = "-";
							                			}
							                			values.add(value);
							                		}
				                    			}
				                    			else{
				                    				values.add("-");
			                    				}
				                    		}
				                    		catch (NumberFormatException nfe)
				                    		{
				                    			values.add("-");
				                    		}
				                    		
				                    }
	                    			
	                    		}
	                    	}
	                    }
	            	}
	            }
			}
			catch (Exception e) {
	        	// A failure stops the remaining tables and linked attributes, but values already
	        	// appended stay in the caller's map.
	        	e.printStackTrace();
			}
	    }

	    public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria, ArrayList resultList)
	    {
	        try
	        {       
	        	//guid:tableKey 
	        	Hashtable guidVsTablekey = new Hashtable();
	            // Maps the value each result row stores under the integer key 11115 to that row's
	            // tableKey value. The first is what the OBJECT_GUID criteria matches; the second
	            // selects the entry of multipleValuesSids to fill.
	            for(int i = 0;i<resultList.size();i++)
	            {
	            	// will Contain Either Object Guid and Table_Key(Unique Id or Objectguid) and Table_Key will be the Key for multipleValues
	            	Hashtable resultTable = (Hashtable)resultList.get(i);
	            	Object guid = resultTable.get(11115);
	            	Object key = resultTable.get(tableKey);
	            	guidVsTablekey.put(guid,key);
	            }
				
	            
	            ArrayList checkList = new ArrayList();
	            for(int i = 0; i < attributeList.size(); i++)
	            {
	                Properties attributeProp = (Properties)attributeList.get(i);
	                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
	                String ldapName = (String)attributeProp.get("ATTRIB_LDAP_NAME");
				
	                // Only attributes with a non-zero RELATIONAL_TYPE and LDAP name member are
	                // handled; this overload ignores every other attribute.
	                if(!relationalType.equals(0) && ldapName.equalsIgnoreCase("member"))
	                {
	                    String tableName = attributeProp.getProperty("TABLE_NAME");
	                    String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
	                    Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
	                    // Each table is queried once, and the key array is rebuilt from
	                    // guidVsTablekey for every new table.
	                    if(!checkList.contains(tableName))
	                    { 
	                    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	                    Object[] guids = new Object[guidVsTablekey.size()];
	                    int j = 0;
	                    Enumeration e = guidVsTablekey.keys();
	                    while (e.hasMoreElements())
	                    {
	                        guids[j] = e.nextElement();
	                        j++;
	                    }
	                    Criteria crit = null;
	                    if(criteria == null)
	                    {
	                        crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guids, 8);
	                    }
	                    else
	                    {
	                        crit = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guids, 8));
	                    }

	                    sq.setCriteria(crit);
	                    sq.addSelectColumn(Column.getColumn(tableName, "*"));
	                    DataObject dataObj = CommonUtil.getPersistence().get(sq);
	                    if(!dataObj.isEmpty())
	                    {
	                        Iterator it = dataObj.getRows(tableName);
	                        while (it.hasNext()) 
	                        {
	                            Row r = (Row)it.next();
	                            Object s = r.get("OBJECT_GUID");
	                            // The table's attribute list is reloaded for each row, and values
	                            // are appended under every attribute id defined for that table.
	                            ArrayList tableValues = getTableAttributes(attributeList,tableName);
	                            // guidVsTablekey maps the row's OBJECT_GUID back to the key under
	                            // which the caller stored the object.
	                            Hashtable attributeIds = (Hashtable)multipleValuesSids.get(guidVsTablekey.get(s));
	                                for(int k = 0; k < tableValues.size(); k++)
	                                {
	                                    Properties props = (Properties)tableValues.get(k);
	                                    ArrayList values = (ArrayList)attributeIds.get((Integer)props.get("ATTRIB_ID"));
	                                    if(values == null)
	                                    {
	                                        values = new ArrayList();
	                                        attributeIds.put((Integer)props.get("ATTRIB_ID"), values);
	                                    }
	                                    values.add(r.get((String)props.get("COLUMN_NAME")));
	                                }
	                            }
	                        }
	                    checkList.add(tableName);
	                    }
	                    
	                }
	            }
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
	    }

	    public static ArrayList getTableAttributes(ArrayList attributeList, String tableName)
	    {
	        ArrayList tableValues = new ArrayList();
	        try
	        {
	            // Returns one Properties per attribute that the attribute details table defines
	            // for tableName, holding ATTRIB_ID and COLUMN_NAME. The list is empty, never null,
	            // when nothing matches or the query fails.
	            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(ReportsUtil.ADSM_ATTRIBUTE_DETAILS));
	            sq.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_ID"));
	            sq.addSelectColumn(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "ATTRIB_COLUMN_NAME"));
	            Criteria crit = new Criteria(Column.getColumn(ReportsUtil.ADSM_ATTRIBUTE_DETAILS, "TABLE_NAME"), tableName, 0);
	            sq.setCriteria(crit);
	            DataObject obj = CommonUtil.getPersistence().get(sq);
	            if(!obj.isEmpty())
	            {
	                Iterator it = obj.getRows(ReportsUtil.ADSM_ATTRIBUTE_DETAILS);
	                while(it.hasNext())
	                {
	                    Row r = (Row)it.next();
	                    Properties p = new Properties();
	                    p.put("ATTRIB_ID", (Integer)r.get("ATTRIB_ID"));
	                    p.put("COLUMN_NAME", (String)r.get("ATTRIB_COLUMN_NAME"));
	                    tableValues.add(p);
	                }
	            }
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }
	        return tableValues;
	    }

	    public static Integer getSIDReportCount(Long generationId, String resultTableName)
	    {
	        // Counts the generation's rows with no extra criteria.
	        return getSIDReportCount(generationId, resultTableName, null);
	    }

	    public static Integer getSIDReportCount(Long generationId, String resultTableName, Criteria c)
	    {
	        Integer ret = null;
	        SelectQuery sq = null;
	        try
	        {
	            // count(*) over the result table's rows for the generation, ANDed with c when
	            // given; DBUtil.getCount runs the query. Returns null on failure.
	            Column countColumn = Column.getColumn(null, "*");
	            Criteria crit = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"), generationId, 0);
	            if(c!=null){
	            	crit = crit.and(c);
	            }
	            sq = new SelectQueryImpl(Table.getTable(resultTableName));
	            sq.addSelectColumn(countColumn.count());
	            sq.setCriteria(crit);
	            ret = DBUtil.getCount(sq);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        
	        return ret;
	    }

	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName)
	    {
	    	// No filter config, an empty member mode and no membership criteria.
	    	return getSIDReportCount(generationId, tableNames, c, resultTableName, null, "", null);
	    }

	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName,String isMemberOfOrMembers,HashMap memberBasedCriteriaMap)
	    {
	        return getSIDReportCount(generationId, tableNames, c, resultTableName, null, isMemberOfOrMembers, memberBasedCriteriaMap);
	    }

	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName, ReportFilterConfig reportFilterConfig)
	    {
	    	return getSIDReportCount(generationId, tableNames, c, resultTableName, reportFilterConfig, null, "", null);
	    }

	    public static Integer getSIDReportCount(Long generationId, ArrayList tableNames, Criteria c, String resultTableName, ReportFilterConfig reportFilterConfig, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap)
	    {
	    	return getSIDReportCount(generationId, tableNames, c, resultTableName, reportFilterConfig, null, isMemberOfOrMembers, memberBasedCriteriaMap);
	    }

	/**
	 * Counts the objects of one run after applying report filter, column filter and membership
	 * criteria; the scheduled run and access certification use the result to decide on emptiness
	 * and paging.
	 */
	public static Integer getSIDReportCount( Long generationId, ArrayList tableNames, Criteria c, String resultTableName, ReportFilterConfig reportFilterConfig, ESQueryBuilder colFilterQueryBuilder, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap) {
		Integer ret = null;
		Integer reportID = -1;
		// Picks the column that identifies an object, which serves as both the join column and the
		// counted column. OBJECT_GUID is the default; replication tables use UNIQUE_ID, the linked
		// objects table COMBINED_GUID, GAppsUserReportResult OBJECT_ID, and report 528 ACLS_ID.
		// The report id comes from reportFilterConfig and is -1 without one.
		String tableKey = "OBJECT_GUID";
		if(reportFilterConfig != null) {
			reportID = reportFilterConfig.getReportId();
		}
		if((resultTableName.equalsIgnoreCase("ADSMReplStatusResult")) || (resultTableName.equalsIgnoreCase("ADSMReplMgmtResult"))) {
			tableKey = "UNIQUE_ID";
		}
		else if(resultTableName.equalsIgnoreCase("ADSMLinkedObjsReportResult") ) {
			tableKey = "COMBINED_GUID";
		}
		else if(resultTableName.equalsIgnoreCase("GAppsUserReportResult")) {
			tableKey = "OBJECT_ID";
		}
		else if(reportID != null && reportID == 528) {//No I18N
			tableKey = "ACLS_ID";
		}
		else if(resultTableName.equalsIgnoreCase("ADSMACLsReportResult") || resultTableName.equalsIgnoreCase("ADSMShareReportResult")) {
			ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions");
			ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
			if(colFilterQueryBuilder != null) {
				queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "AND");//No I18N
			}
			esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
			Long count = esSearchRetriever.getResultCount();
			return count.intValue();
		}
		try {
			Boolean isTempTableResult = Boolean.FALSE;
			// When the report keeps per-run tables and this run recorded one in TABLENAME,
			// counting moves to that table keyed by UNIQUE_ID, and no REPORT_GENERATION_ID
			// criteria is added.
			if(useTableName(resultTableName)){
				String tempTableName = getResultAvailableForGenerationId(generationId);
				if(tempTableName != null){
					isTempTableResult = Boolean.TRUE;
					resultTableName = tempTableName;
					tableKey = "UNIQUE_ID";
				}
			}
			Column countColumn = Column.getColumn(resultTableName, tableKey);
			Criteria crit=null;
			if(isTempTableResult == false){
				crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"),generationId, 0);
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(resultTableName));
			// Each filter table other than ADSMLinkedAttrMemberDetails and the result table itself
			// is joined on the key column, so criteria c can refer to its columns.
			for(int i=0;i< tableNames.size();i++){
				String tableName = (String)tableNames.get(i);
				if (!tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails") && !(tableName.equals(resultTableName))) {
	                String tableUniqueKey = tableKey;
	                if (tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")) {
	                    if (isMemberOfOrMembers.equalsIgnoreCase("memberOf")) {
	                        tableUniqueKey = "BACKLINK_OBJECT_ID";
	                    } else {
	                        tableUniqueKey = "FRONTLINK_OBJECT_ID";
	                    }
	                }
                    // custom attribute tables are joined with join type 1 instead of 2
                    int joinType = 2;
                    if(Arrays.asList(CustomAttribtableArray).contains(tableName)){
                        joinType = 1;
                    }
	                Join join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[]{tableKey}, new String[]{tableUniqueKey}, joinType);
	                sq.addJoin(join);
	            }
			}
			
			// The count is distinct, so an object matched by several rows of a joined multi-valued
			// table counts once; one user with three matching mail rows counts as 1. GPO version
			// results use count(*) and count every row instead.
			if(!(resultTableName.equalsIgnoreCase("ADSMGPOVersionReportResult"))){
				sq.addSelectColumn(countColumn.distinct().count());
			}else{
				Column col = Column.getColumn(null, "*");
				sq.addSelectColumn(col.count());
			}
			// For per-run tables c becomes the whole criteria; otherwise it is ANDed with the
			// generation criteria.
			if(crit == null) {
				crit = c;
			}
			else if(c != null) {
				crit = crit.and(c);
			}
			
			// The filter config may add joins or conditions for not-member-of inputs. Membership
			// criteria are added only when the map is non-empty and its isMembersBasedListPresent
			// flag is true.
			if(reportFilterConfig !=null) {
				reportFilterConfig.getQueryForNotMemberOf(sq, resultTableName, tableKey);
			}
			
			if(memberBasedCriteriaMap != null && !memberBasedCriteriaMap.isEmpty() && (Boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")) {
                CustomReportUtil.updateQueryForMemberOfCriteria(sq, resultTableName, isMemberOfOrMembers, (ArrayList)memberBasedCriteriaMap.get("memberbasedCritList"));
            }
			
            sq.setCriteria(crit);
            ret = DBUtil.getCount(sq);
             
		}catch (Exception e) {
            e.printStackTrace();
        }
        // null is returned when any step throws, so callers comparing the count with 0 must allow
        // for null.
        return ret;
	}

   	/**
   	 * Reads the stored home page result counts and generation ids, grouped by domain.
   	 * 
   	 * @param domainName - domain to read, or null for all domains of the login
   	 * @param loginId - login whose results are read
   	 * @return Hashtable - domain name to a Hashtable holding "count" and "generationIds" Properties
   	 */
   	public static Hashtable getDailyReportResults(String domainName, Long loginId) {
   		Hashtable hash = new Hashtable();
   		try {
   			Criteria c = null;
   			// With a free edition, or a licence allowing one domain, only the domain that
   			// HDTDomainHandler.getSelectedDomain returns for login 1 can be read; a request for
   			// any other domain returns an empty table.
   			if(LicenseMgr.getInstance().isFreeEdition() || LicenseMgr.getInstance().getLicenseProperty("Domains", "NumberOfDomains").equals("1")) {// No i18n
   				Properties p = HDTDomainHandler.getSelectedDomain(1L);
   				String d = p.getProperty("DOMAIN_NAME");
   				if(domainName != null && !d.equalsIgnoreCase(domainName)) {
   					System.out.println(" UnAuthorized Access to the Domain.");
   					return hash;
   				}
   				c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), d, 0);
   			} else {
   				if(domainName != null) {
   					c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domainName, 0);
   				}
   				else {
	   				// Without a domain name, the login's own domain list is used; when its first
	   				// entry is "All Domains", the list becomes every configured domain.
	   				ArrayList configDomainList = HDTDomainHandler.getDomainNamesList(loginId);
	   				if(((String)configDomainList.get(0)).equalsIgnoreCase("All Domains")){
	   					configDomainList = DomainUtil.getConfiguredDomainNamesList();		
	   				}
	   				if(configDomainList !=null && configDomainList.size() > 0){
	   					String[] domList = new String[configDomainList.size()];
	   					for(int k=0;k<configDomainList.size(); k++){
	   						domList[k] = (String) configDomainList.get(k);
	   					}
	   					if(c != null) {
	   						c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domList, 8));
	   					}
	   					else {
	   						c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), domList, 8);
	   					}
	   				}else{
	   					// An empty domain list falls back to a DOMAIN_NAME criteria against ""
	   					// with comparator 1.
	   					c = new Criteria(Column.getColumn("ADSMHomeProps", "DOMAIN_NAME"), "", 1);
	   				}
   				}
   			}
   			// The domain criteria is then narrowed to the given login.
   			c = c.and(new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), loginId, 0));
   			DataObject obj = CommonUtil.getPersistence().get("ADSMHomeProps", c);
   			if(!obj.isEmpty()) {
   				Iterator it = obj.getRows("ADSMHomeProps");
   				while(it.hasNext()) {
   					Row r = (Row)it.next();
   					String domain = (String)r.get("DOMAIN_NAME");
   					Hashtable h = null;
   					// Groups rows by domain. Each domain holds a "count" Properties (property name
   					// to RESULT_COUNT) and a "generationIds" Properties (property name to
   					// REPORT_GENERATION_ID). Example: rows P1 and P2 for domain d give one entry d
   					// whose count has both names.
   					if(hash.get(domain) == null) {
   						h = new Hashtable();
   						h.put("count",new Properties());
   						h.put("generationIds",new Properties());
   						hash.put(domain, h);
   					}
   					else {
   						h = (Hashtable)hash.get(domain);
   					}
   					Properties p = (Properties)h.get("count");
   					Properties p1 = (Properties)h.get("generationIds");
   					p.put(r.get("PROPERTY_NAME"), r.get("RESULT_COUNT")); //No I18N
   					// Properties, being a Hashtable, rejects null values, so rows without a
   					// generation id appear only under "count".
   					if(r.get("REPORT_GENERATION_ID") != null){
   						p1.put(r.get("PROPERTY_NAME"), r.get("REPORT_GENERATION_ID"));
   					}
   				}
   			}
   		}
   		catch(Exception e) {
   			e.printStackTrace();
   		}
   		return hash;
   	}

    public static void runSelectedReport(String domain,Long loginId, int[] reportIds){
    	// getReportInputs drops zero ids. The reports run for the one domain, keyed by its default
    	// naming context, without export and without consolidated copies.
    	ArrayList report_id = getReportInputs(reportIds);
        String dn = DomainUtil.getDefaultNamingContext(domain);
    	Hashtable domains = new Hashtable();
        domains.put(dn, domain);
        Hashtable containerList = getContainerList(domains, loginId);
        runDailyReport(domains, loginId, report_id, null, containerList, false,null ,true,false);
    }

    public static void runSelectedReport(String domain,Long loginId, Hashtable props){
    	// Same flow as the overload above, with the ids taken from the int array stored under
    	// actionList.
    	int[] selectedUpdates = (int[])((int[]) props.get("actionList"));
        ArrayList report_id = getReportInputs(selectedUpdates);
        String dn = DomainUtil.getDefaultNamingContext(domain);
        Hashtable domains = new Hashtable();
        domains.put(dn, domain);
        Hashtable containerList = getContainerList(domains, loginId);
        runDailyReport(domains, loginId, report_id, null, containerList, false,null ,true,false);
    }

   public static void runSignificantReports(ArrayList reportIds) {
	    // Runs the given report inputs for every configured domain as login 1. A domain whose
	    // entry cannot be read is skipped and the rest still run.
	    Long loginId = Long.valueOf(1L);
        Hashtable domainList = new Hashtable();
        try {
	        Hashtable domains = DomainUtil.getConfiguredDomains();//Get all the configured domains.
	        Enumeration e = domains.keys();
	        while(e.hasMoreElements()){
	        	try {
	        		String dn = (String)e.nextElement();
	        		Properties p = (Properties)domains.get(dn);
	        		String domainName = p.getProperty("DOMAIN_NAME");//NO OUTPUT
	        		domainList.put(dn,domainName);
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        }
        }catch(Exception exp){
        	exp.printStackTrace();
        }
        Hashtable containerList = getContainerList(domainList, loginId);
    	runDailyReport(domainList, loginId, reportIds, null,containerList, false,null ,true,false);
    }

	public static void runScheduledReports(Long schedule_id, Long auditId,
			Hashtable getScheduledReportsDetails) {

		// Declared before the try so the finally block can use them even when setup fails early.
		String storagePath = "";
		String attachment_type = "";
		String reportType = "";
		ArrayList fileList = new ArrayList();
		boolean overWrite = false;
		boolean dontCreateExtraFolder = false;
		boolean isNotifyDisabled = false;

		try {
			// Settings come from the schedule details under fixed keys. The three Boolean flags
			// are unboxed, so each of those keys must be present.
			ArrayList reportIds = (ArrayList) getScheduledReportsDetails
					.get("reportIDS");
			ArrayList mailId = (ArrayList) getScheduledReportsDetails
					.get("mailId");
			ArrayList domainName = (ArrayList) getScheduledReportsDetails
					.get("domainName");
			String[] domain = new String[domainName.size()];
			domainName.toArray(domain);
			// Comma-joined domain names, used only in notification history entries.
			String domainNames = String.join(",", domainName);
			String schedule_Name = (String) getScheduledReportsDetails
					.get("ScheduleName");
			String filePath = (String) getScheduledReportsDetails
					.get("filePath");
			String description = (String) getScheduledReportsDetails
					.get("description");
			attachment_type = (String) getScheduledReportsDetails
					.get("attachment_type");
			overWrite = (Boolean) getScheduledReportsDetails
					.get("OVERWRITE_FILES");
			dontCreateExtraFolder = (Boolean) getScheduledReportsDetails
					.get("DONT_CREATE_EXTRA_FOLDER");
			isNotifyDisabled = (Boolean) getScheduledReportsDetails
					.get("DISABLE_MAIL_NOTIFICATION");

			Long loginId = (Long) getScheduledReportsDetails.get("loginId");
			Long runNowLoginId = (Long) getScheduledReportsDetails
					.get("RUN_NOW_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
					.getBundle(loginId);
			Locale locale = (Locale) getScheduledReportsDetails.get("LOCALE");

			String acKnowledge = "";

			// A UNC target is probed first, and a non-empty string from isValidDirectory is the
			// failure message. The run is then recorded as finished with that message and the
			// method returns without generating any report; the finally block still runs.
			if (SmbjUtil.isValidUNCPath(filePath, true)) {
				String isValidDirectory = SmbjUtil.isValidDirectory(filePath,
						true, false, "");
				if (!isValidDirectory.isEmpty()) {
					acKnowledge = isValidDirectory;
					// fileList is still empty at this point, so with dontCreateExtraFolder the
					// recorded path is an empty string.
					if(dontCreateExtraFolder){
						storagePath = StringUtils.join(fileList, SchedulerUtil.FILE_LIST_SEPARATOR);
					}
					// An audit id of 0 means no audit row is updated.
					if (auditId != 0)
						SchedulerHandler.updateReportFolderDetails(storagePath,
								auditId, acKnowledge);
					// A run-now request also gets its own audit row and a COMPLETED status for the
					// requesting login.
					if (runNowLoginId != null && runNowLoginId != 0) {
						SchedulerRunNowObject runNowObject = SchedulerRunNowObject
								.getInstance();
						Long uniqueId = SchedulerHandler
								.updateRunNowSchedulerAuditDetails(schedule_id,
										storagePath, "SCHEDULER_REPORTS");
						runNowObject.updateScheduleStatus(runNowLoginId,
								schedule_id, "COMPLETED", storagePath,
								acKnowledge, false, uniqueId);
					}

					NotificationHistoryAuditUtil
							.auditNotificationNotTriggered(schedule_Name,
									NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
									"Reports",
									loginId.longValue(), domainNames,
									"Scheduled Report", acKnowledge);
					return;
				}

				// Creates the folder the exports are written to, through SMB for UNC paths and the
				// local file system otherwise. The returned path is reused for mail, cleanup and
				// audit.
				storagePath = SmbjUtil.makeDirectory(loginId, schedule_id,
						schedule_Name, filePath, overWrite, dontCreateExtraFolder);
			} else {
				storagePath = SchedulerUtil.makeDirectory(loginId, schedule_id,
						schedule_Name, filePath, overWrite, dontCreateExtraFolder);
			}

			Hashtable domains = new Hashtable();

			reportType = SchedulerUtil.getReportType(schedule_id);
			String dn = null;

			Hashtable containerList = new Hashtable();
			boolean isEmpty = true;
			ArrayList emptyReports = new ArrayList();
			String emptyReportMsg = "";
			Hashtable excludedOUListHash = new Hashtable();
			Hashtable domainVsExcludeChildOU = new Hashtable();
			List exportAuditIds = new ArrayList();
			HashMap delegatedOUMap = null;
			Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(
					loginId, 31512L);

			// For each domain, builds the DN-to-name map, the excluded and exclude-child settings,
			// and the container list that runDailyReport merges into one scope.
			for (int i = 0; i < domain.length; i++) {
				delegatedOUMap = null;
				if (delegatedDomainOUMap != null) {
					delegatedOUMap = (HashMap) delegatedDomainOUMap
							.get(domain[i]);
				}

				dn = DomainUtil.getDefaultNamingContext(domain[i]);
				domains.put(dn, domain[i]);

				excludedOUListHash.put(domain[i], SchedulerUtil
						.getSchedulerExcludedContainers(schedule_id, domain[i]));
				domainVsExcludeChildOU.put(domain[i], SchedulerUtil
						.getSchedulerExcludeChildContainers(schedule_id,
								domain[i]));

				ArrayList containers = SchedulerUtil.getSchedulerContainers(
						schedule_id, domain[i]);
				ArrayList validOUs = OUUtil.getOUList(domain[i],null);
				// A schedule with no saved containers uses the login's full scope: delegated OUs
				// when OU based delegation is on, otherwise the login's OU list, falling back to
				// the domain DN.
				if (containers.size() == 0) {
					if (Boolean.parseBoolean(ADSMPersUtil
							.getSyMParameter("OU_BASED_DELEGATION"))) {
						containers = getContainerList(domain[i], loginId,
								delegatedOUMap);
					} else {
						containers = getContainerList(domain[i], loginId);
					}
					containerList.put(dn, containers);
				} else {
					// handle if the OU is deleted/moved
					Boolean excludeChildOU = (Boolean) domainVsExcludeChildOU
							.get(domain[i]);
					// The excluded list gathers exclusions of every domain processed so far, not
					// only the current one.
					ArrayList<String> excludedOUList = new ArrayList<String>();
					Set<String> keys = excludedOUListHash.keySet();
					Iterator<String> itr = keys.iterator();
					while (itr.hasNext()) {
						String UnSelectedOUDNKey = itr.next();
						ArrayList UnSelectedOUDNList = (ArrayList) excludedOUListHash
								.get(UnSelectedOUDNKey);
						excludedOUList.addAll(UnSelectedOUDNList);
					}
					// Saved OUs missing from the domain's current OU list are logged and dropped.
					// x is decremented after remove so the element that shifted into slot x is
					// checked too. Example: [A, B, C] with B gone ends as [A, C].
					for (int x = 0; x < containers.size(); x++) {
						if (!validOUs.contains(containers.get(x))) {
							reportLogger
							.log(Level.SEVERE,
									"Exclude in report generation, since the selected OU "
											+ containers.get(x)
											+ " is deleted or moved......");
							containers.remove(x);
							x--;
						}
					}
					// When every saved OU was dropped, the domain gets no container entry at all.
					if (!containers.isEmpty()) {
						// Exclude-child keeps the OUs as chosen; otherwise nested OUs are reduced
						// to their parents, with exclusions honoured when there are any.
						if (excludeChildOU != null && excludeChildOU) {
							containerList.put(dn, containers);
						} else if (excludedOUList != null
								&& !excludedOUList.isEmpty()) {
							containerList.put(dn, DirectoryObjectUtil
									.getParentOUsWithExcluded(containers,
											excludedOUList));
						} else {
							containerList.put(dn, DirectoryObjectUtil
									.getParentOUs(containers));
						}
					}
				}
			}
			// Zip decision: LINK, ZIP and other attachment types zip. FILES does not, unless
			// export protection is on and the format is not pdf. inlinehtml zips exactly when
			// export protection is on. Example: FILES with pdf and protection on stays unzipped,
			// while inlinehtml with pdf and protection on is zipped.
			boolean zipResultFiles = true;
			if (attachment_type.equalsIgnoreCase("FILES")
					|| attachment_type.equalsIgnoreCase("inlinehtml") ) {
				zipResultFiles = false;
				if (PrivacyHandler.getInstance().isProtectExportFilesEnabled()
						&& !reportType.equalsIgnoreCase("pdf")) {
					zipResultFiles = true;
				}
				if (attachment_type.equalsIgnoreCase("inlinehtml")) {
					zipResultFiles = PrivacyHandler.getInstance().isProtectExportFilesEnabled();
				}
			}
			// Runs every report into storagePath and returns the written files. emptyReports
			// collects localized names of reports without rows, and exportAuditIds one audit id
			// per export.
			fileList = runDailyReport(loginId, reportIds, schedule_id,
					containerList, true, zipResultFiles, storagePath, emptyReports, locale, 
					excludedOUListHash, domainVsExcludeChildOU, exportAuditIds,domainName,description, delegatedDomainOUMap);
			
			isEmpty = fileList.size() == 0;
			String schedulerUniqueName = SchedulerUtil
					.getSchedulerName(schedule_id);
			// No files while mail is disabled for empty results: nothing is sent, the history
			// records the reason key, and the folder path is cleared from the audit.
			if (isEmpty && isNotifyDisabled) {
				acKnowledge = "admp.reports.schedule_reports.schedule_history.info.empty_data_mail_not_sent";
				storagePath = "";
				NotificationHistoryAuditUtil
						.auditNotificationNotTriggered(
								schedulerUniqueName,
								NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
								"Reports",
								loginId.longValue(), domainNames,
								"Scheduled Report", acKnowledge);
			} else {
				if (mailId.size() > 0) {
					Map<String, String> mailStatusMap;

					// With dontCreateExtraFolder the explicit file list is passed to the mail API
					// as well as the folder path.
					if (dontCreateExtraFolder) {
						mailStatusMap = SendMailAPI.sendAttachedMail(mailId,
								schedule_Name, storagePath, schedule_id, rb,
								"ADSMScheduler",
								reportIds, emptyReports, loginId, fileList);
					} else {
						mailStatusMap = SendMailAPI.sendAttachedMail(mailId,
								schedule_Name, storagePath, schedule_id, rb,
								"ADSMScheduler",
								reportIds, emptyReports, loginId);
					}

					// The STATUS entry of the mail result becomes the acknowledgement; the
					// sending-failed key is used when it is missing or empty.
					acKnowledge = StringUtils
							.defaultIfEmpty(
									mailStatusMap
											.get("STATUS"),
									"admp.reports.schedule_report.statmsg.sending_failed");
					NotificationHistoryAuditUtil.auditNotificationHistory(
							schedulerUniqueName,
							NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
							"Reports", loginId.longValue(),
							domainNames, "Scheduled Report", mailStatusMap,
							mailId);
					if(PrivacyHandler.getInstance().isExportAuditEnabled()){
					DataImportExportAudit.updateExportAuditRow(exportAuditIds,
						"MAIL_IDS", mailId);
					}
				} else
				NotificationHistoryAuditUtil
						.auditNotificationNotTriggered(
								schedulerUniqueName,
								NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
								"Reports",
								loginId.longValue(), domainNames,
								"Scheduled Report");
				// An empty run deletes the folder it created, unless the schedule writes straight
				// into an existing folder, and the recorded path is then cleared.
				if (isEmpty) {
					if(!dontCreateExtraFolder) {
						if (SmbjUtil.isValidUNCPath(storagePath, true)){
							SmbjUtil.deleteSMBDirectory(storagePath, true);
						} else {
							FileUtils.deleteDirectory(new File(storagePath));
						}
					}
					storagePath = "";
				}
			}
			// With dontCreateExtraFolder the audit records the individual files joined by
			// FILE_LIST_SEPARATOR instead of a folder.
			if (auditId != 0) {
				if(dontCreateExtraFolder)
				storagePath = StringUtils.join(fileList,SchedulerUtil.FILE_LIST_SEPARATOR );
				SchedulerHandler.updateReportFolderDetails(storagePath, auditId,acKnowledge);
			}
			if ( runNowLoginId != null && runNowLoginId != 0) {
				SchedulerRunNowObject runNowObj = SchedulerRunNowObject
						.getInstance();
				if(dontCreateExtraFolder)
				storagePath = StringUtils.join(fileList, SchedulerUtil.FILE_LIST_SEPARATOR);

				if(PrivacyHandler.getInstance().isExportAuditEnabled()){
					DataImportExportAudit.updateExportAuditRow(exportAuditIds,"TECHNICIAN_NAME",HelpdeskUtil.getLoginUserName(runNowLoginId));
				}
				
				Long uniqueId = SchedulerHandler
						.updateRunNowSchedulerAuditDetails(schedule_id,
								storagePath, "SCHEDULER_REPORTS");
				runNowObj.updateScheduleStatus(runNowLoginId, schedule_id,
						"COMPLETED", storagePath, acKnowledge, false, uniqueId);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				// remove the exported files from the storage folder; pdf files sent as FILES are kept
				if ((attachment_type.equalsIgnoreCase("LINK") || attachment_type
						.equalsIgnoreCase("ZIP") || 
						(PrivacyHandler.getInstance().isProtectExportFilesEnabled() && 
						(attachment_type.equalsIgnoreCase("inlinehtml") ||
								(attachment_type.equalsIgnoreCase("FILES") && !reportType.equalsIgnoreCase("pdf")))))
						&& (!SchedulerUtil.getDontCreateExtraFolder(schedule_id))) {
					// The condition re-reads dontCreateExtraFolder from the schedule rather than
					// using the local flag. A UNC path is removed through SMB with false as the
					// second argument; locally only non-zip files are deleted, so a produced zip
					// stays.
					if (SmbjUtil.isValidUNCPath(storagePath,true))
						SmbjUtil.deleteSMBDirectory(storagePath, false);
					else
						deleteExportedFiles(storagePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
	}

	public static void deleteExportedFiles(String storagePath) {
		try {
			ArrayList fileNames = new ArrayList();
			// Deletes each top-level entry whose name does not end in "zip". A subfolder is
			// removed only when empty, since File.delete fails on non-empty directories, and a
			// missing folder gives a null listing, so nothing happens.
			File cpFile = new File(storagePath);
			File[] fList = cpFile.listFiles();
			if (fList != null) {
				for (int i = 0; i < fList.length; i++) {
					if (!fList[i].getName().endsWith("zip"))
						fList[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static ArrayList getReportInputs(int[] reportIds) {
		ArrayList report_id = new ArrayList();
		// Wraps each non-zero id as a Hashtable with report_id and unique_id 0L, the input shape
		// that the runDailyReport overloads read. Example: {5, 0, 7} gives two entries, for 5 and
		// 7.
		for (int i = 0; i < reportIds.length; i++) {
			if (reportIds[i] != 0) {
				Hashtable hash = new Hashtable();
				hash.put("report_id", reportIds[i]);
				hash.put("unique_id", 0L);
				report_id.add(hash);
			}
		}
		return report_id;
	}

	public static Hashtable getContainerList(Hashtable domains, Long loginId) {
		Hashtable containerList = new Hashtable();
		// domains maps default naming context to domain name. Only domains found, ignoring case,
		// in the login's configured list get an entry, and that list is re-read for each domain. A
		// domain for which the login has no OU list gets its DN as its only container.
		Enumeration e = domains.keys();
		while (e.hasMoreElements()) {
			String dn = (String) e.nextElement();
			String domainName = (String) domains.get(dn);
			ArrayList configuredList = HDTDomainHandler
					.getConfiguredList(loginId);
			for (int i = 0; i < configuredList.size(); i++) {
				Properties domainProps = (Properties) configuredList.get(i);
				String domain = (String) domainProps.get("DOMAIN_NAME");
				if (domain.equalsIgnoreCase(domainName)) {
					ArrayList containers = HelpdeskUtil
							.getOUList(domainName, loginId);
					if (containers == null || containers.size() == 0) {
						if (containers == null) {
							containers = new ArrayList();
						}
						containers.add(dn);
					}
					containerList.put(dn, containers);
				}
			}
		}
		return containerList;
	}

	public static ArrayList getContainerList(String domainName, Long loginId) {
		Properties domainDetails = new Properties();
		try {
			domainDetails = HDTDomainHandler.getConfiguredValues(domainName,
					loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back to the domain's DEFAULT_NAMING_CONTEXT when the login has no OU list.
		ArrayList containers = HelpdeskUtil.getOUList(domainName, loginId);
		if (containers == null || containers.size() == 0) {
			if (containers == null) {
				containers = new ArrayList();
			}
			containers.add(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));

		}
		return containers;
	}

	public static ArrayList getContainerList(String domainName, Long loginId,
			HashMap ouMap) {
		Properties domainDetails = new Properties();
		try {
			domainDetails = HDTDomainHandler.getConfiguredValues(domainName,
					loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList containers = new ArrayList();
		// The delegated OU map's keys become the containers; a null or empty map falls back to the
		// domain's DEFAULT_NAMING_CONTEXT.
		if (ouMap != null) {
			containers = new ArrayList(ouMap.keySet());
		}

		if (containers.size() == 0) {
			containers.add(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));

		}

		return containers;

	}

	public static void runDailyReport(Hashtable domains, Long loginId,
			ArrayList reportIds, Long schedule_id, Hashtable containers,
			Boolean export, String storagePath, Boolean updateCounts,
			Boolean updateConsolidatedReports) {
		try {
			// For each non-zero report id, the class named on the report row is built by
			// reflection, run once per domain, and shut down after all domains. generationId is
			// overwritten per domain, so the last domain's id is the one kept. A failing domain is
			// printed and the next domain still runs.
			for (int i = 0; i < reportIds.size(); i++) {
				Hashtable inputs = (Hashtable) reportIds.get(i);
				Integer reportId = (Integer) inputs.get("report_id");
				Long unique_id = (Long) inputs.get("unique_id");
				if (reportId != 0) {
					Long generationId = 0L;
					String desc = "";
					ReportTask listener = null;
					DataObject obj = getReportDetails(reportId);
					Row r = obj.getFirstRow("ADSMReports");
					String className = (String) r.get("CLASS_NAME");
					// CLASS_NAME must name a ReportTask with a public no-argument constructor;
					// trim drops surrounding spaces stored with the name.
					Class classToInvoke = Class.forName(className.trim());
					listener = (ReportTask) classToInvoke.newInstance();
					listener.init(r);
					ReportFilterConfig rfConfig = new ReportFilterConfig();
					rfConfig.init(reportId, schedule_id, loginId);
					Hashtable domainsAndOUs = HDTDomainHandler
							.getDomainsAndOUs(loginId);
					Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs
							.get("dnDomainNameMap");
					Enumeration e = domains.keys();
					while (e.hasMoreElements()) {
						String defaultNamingContext = (String) e.nextElement();
						try {
							ArrayList containerList = (ArrayList) containers
									.get(defaultNamingContext);
							String domainName = (String) domains
									.get(defaultNamingContext);
							reportLogger.log(
									Level.INFO,
									"Generating the Report for the ID :"
											+ reportId + ", Domain: "
											+ domainName);
							// Nested OUs are reduced to their parents by getParentOUs before the
							// task runs for this domain.
							containerList = DirectoryObjectUtil
									.getParentOUs(containerList);
							listener.executeTask(containerList,
									dnDomainNameMap, rfConfig);
							generationId = listener.getGenerationId();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// shutDownQueue follows all executeTask calls for the report and is reached
					// even when every domain failed.
					listener.shutDownQueue();
					// Copies this report's results into a consolidated generation keyed by the
					// report name.
					if (updateConsolidatedReports) {
						addConsolidatedReport(loginId, reportId,
								(String) r.get("REPORT_NAME"),
								(String) r.get("RESULT_TABLE_NAME"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static ArrayList runDailyReport(final Long loginId, final ArrayList reportIds, final Long schedule_id, final Hashtable containers, final Boolean export, final String storagePath, final ArrayList emptyReports, final Locale locale, final Hashtable excludedOUList, final Hashtable domainVsExcludeChildOU, final List exportAuditIds, final ArrayList schReportDomainNames, final String description, final Hashtable delegatedDomainOUMap) {
        // Same as the full overload, with zipResultFiles set to true.
        return runDailyReport(loginId, reportIds, schedule_id, containers, export, Boolean.valueOf(true), storagePath, emptyReports, locale, excludedOUList, domainVsExcludeChildOU, exportAuditIds, schReportDomainNames, description, delegatedDomainOUMap);
    }

    public static ArrayList runDailyReport(final Long loginId, final ArrayList reportIds, final Long schedule_id, final Hashtable containers, final Boolean export, final Boolean zipResultFiles, final String storagePath, final ArrayList emptyReports, final Locale locale, final Hashtable excludedOUList, final Hashtable domainVsExcludeChildOU, final List exportAuditIds, final ArrayList schReportDomainNames, final String description, final Hashtable delegatedDomainOUMap) {
        boolean isEmpty = true;
        final ArrayList fileList = new ArrayList();
        try {
            // Containers of all domains are merged into one list, and each report runs once over
            // that combined scope.
            final ArrayList containerList = new ArrayList();
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            for (Enumeration e = containers.keys(); e.hasMoreElements(); ) {
                final String dn = (String)e.nextElement();
                containerList.addAll((ArrayList)containers.get(dn));
            }
            // A report whose ACTION_ID is not among the login's actions is skipped entirely: it is
            // neither exported nor listed in emptyReports.
            final HashSet totalActionList = HelpdeskUtil.getTotalActionList(loginId);
            for (int i = 0; i < reportIds.size(); ++i) {
                final Hashtable inputs = (Hashtable)reportIds.get(i);
                final Integer reportId = (Integer)inputs.get("report_id");
                final Long unique_id = (Long)inputs.get("unique_id");
                if (reportId != 0) {
                    Long generationId = 0L;
                    Integer count = 0;
                    ReportTask listener = null;
                    final DataObject obj = getReportDetails(reportId);
                    final Row r = obj.getFirstRow("ADSMReports");
                    final String className = (String)r.get("CLASS_NAME");
                    final String reportName = (String)r.get("REPORT_NAME");
                    final Long actionId = (Long)r.get("ACTION_ID");
                    if (totalActionList.contains(actionId)) {
                        final Class classToInvoke = Class.forName(className.trim());
                        listener = (ReportTask)classToInvoke.newInstance();
                        listener.setRb(rb);
                        listener.init(r);
                        listener.setOnClickText("");
                        listener.setIsScheduler(true);
                        listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
                        // The filter config is initialised with report, schedule and login and
                        // attached to the task, and it is reused below for the criteria and the
                        // export.
                        final ReportFilterConfig rfConfig = new ReportFilterConfig();
                        rfConfig.setRb(rb);
                        rfConfig.init(reportId, schedule_id, loginId);
                        listener.setReportFilterConfig(rfConfig);
                        try {
                            
                            final Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
                            final Hashtable dnDomainNameMap = (Hashtable)domainsAndOUs.get("dnDomainNameMap");
                           
                            ReportHandler.reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId + ", containers: " + containerList);
                            
                            listener.executeTask(containerList, dnDomainNameMap, excludedOUList, domainVsExcludeChildOU, rfConfig);
                            // generationId is read after executeTask and selects the rows counted
                            // and exported below.
                            generationId = listener.getGenerationId();
                            ESQueryBuilder colFilterQueryBuilder = null;
                            Criteria reportFilterCrit = null;
                            Criteria reportColumnCrit = null;
                            final ArrayList reportFilterTableNames = new ArrayList();
                            reportFilterCrit = listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames);
                            // reports 957 and 951 filter their columns through a query builder instead of criteria
                            if(reportId != 957 && reportId != 951){
                            	// The column filter always uses the first scheduled domain name,
                            	// even when several domains were chosen.
                            	reportColumnCrit = rfConfig.getColumnFilterCriteria(reportFilterTableNames, (String)schReportDomainNames.get(0), loginId, reportId,r,generationId,rb);
                            }else{
                            	colFilterQueryBuilder = rfConfig.getColFilterQueryBuilder( (String)schReportDomainNames.get(0), loginId, rb);
                            }
                            // Report filter and column filter criteria are ANDed; either one alone
                            // is used when the other is null.
                            if (reportFilterCrit == null) {
                                reportFilterCrit = ((reportColumnCrit != null) ? reportColumnCrit : null);
                            }
                            else {
                                reportFilterCrit = ((reportColumnCrit != null) ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit);
                            }
                            // count stays 0 if anything in this try throws, and the report is then
                            // listed as empty.
                            count = getSIDReportCount(generationId, reportFilterTableNames, reportFilterCrit, listener.getResultTableName(), rfConfig, colFilterQueryBuilder,"",null);
                            ReportHandler.reportLogger.log(Level.INFO, "Schedule Report COUNT :: " + count);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        listener.shutDownQueue();
                        // isEmpty turns false at the first report with rows and never turns back;
                        // the zip decision below depends on it.
                        if (count > 0) {
                            isEmpty = false;
                        }
                        else {
                            emptyReports.add(rb.getString(reportName));
                        }
                        if (export) {
                            boolean zip = false;
                            // Zip is requested only while exporting the last entry of reportIds,
                            // and only if some report so far had rows. Example: three reports
                            // where only the first had rows still zip on the third export.
                            if (zipResultFiles && Integer.valueOf(reportIds.size() - 1).equals(i) && !isEmpty) {
                                zip = true;
                            }
                            listener.setLocale(locale);
                            listener.exportReport(reportId, loginId, generationId, listener, zip, schedule_id, storagePath, count, rfConfig, description, fileList);
                            // One audit id is appended per exported report, in report order.
                            exportAuditIds.add(listener.getExportAuditID());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    public static void deleteReportCounts(final String[] loginId) {
        try {
            // Removes the home page rows of all given logins in one delete, with the login ids
            // passed as strings in an array criteria.
            final Criteria criteria = new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), (Object)loginId, 8);
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteReportCounts(final Long loginId) {
        try {
            // Removes every home page row of one login.
            final Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "LOGIN_ID"), (Object)loginId, 0);
            CommonUtil.getPersistence().delete(c);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Long getGenerationId(final String propertyName) {
        Long ret = null;
        try {
            // Matches on PROPERTY_NAME alone, across all logins; the first row's generation id is
            // returned, or null when none exists.
            final Criteria c = new Criteria(Column.getColumn("ADSMHomeProps", "PROPERTY_NAME"), (Object)propertyName, 0);
            final DataObject obj = CommonUtil.getPersistence().get("ADSMHomeProps", c);
            if (!obj.isEmpty()) {
                final Row r = obj.getFirstRow("ADSMHomeProps");
                ret = (Long)r.get("REPORT_GENERATION_ID");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getEmptyAttributeListString() {
        String s = "";
        try {
            // Joins the display names of rows with STATUS 1 using ", ", for example "Department,
            // Title"; the result is the empty string when there are none or the lookup fails.
            final DataObject obj = getEmptyAttributeList("1");
            final Iterator it = obj.getRows("ADSMEmptyAttributeList");
            while (it.hasNext()) {
                final Row r = (Row)it.next();
                if (!s.equals("")) {
                    s += ", ";
                }
                final String elt = (String)r.get("ATTRIB_DISP_NAME");
                s += elt;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static DataObject getEmptyAttributeList(final String status) {
        DataObject obj = null;
        try {
            // A non-null status must parse as an integer; a null status reads every row. Returns
            // null on failure.
            if (status != null) {
                final Criteria c = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "STATUS"), (Object)Integer.valueOf(status), 0);
                obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", c);
            }
            else {
                obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", (Row)null);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static DataObject getUpdatedEmptyAttributeList(final JSONObject emptyAttributeList) {
        DataObject obj = null;
        try {
            // Every row's STATUS is rewritten: 1 when the JSON has a key equal to the row's
            // EMPTY_ATTRIB_ID as a string, otherwise 0. Only STATUS 1 rows are returned. Example:
            // keys {"3"} marks attribute 3 and clears all others.
            obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", (Criteria)null);
            if (!obj.isEmpty()) {
                final Iterator it = obj.getRows("ADSMEmptyAttributeList");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final Integer attribId = (Integer)r.get("EMPTY_ATTRIB_ID");
                    if (emptyAttributeList.has(attribId.toString())) {
                        r.set("STATUS", (Object)1);
                    }
                    else {
                        r.set("STATUS", (Object)0);
                    }
                    obj.updateRow(r);
                }
                CommonUtil.getPersistence().update(obj);
            }
            final Criteria c = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "STATUS"), (Object)1, 0);
            obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", c);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static JSONObject getEmptyAttributesJSONObject(final ArrayList emptyAttributeList, final AdventNetResourceBundle rb) throws Exception {
        final JSONObject jsonObj = new JSONObject();
        try {
            // Maps each id from emptyAttributeList, compared as strings, to its localized display
            // name from rb; ids in the list with no row are ignored.
            final DataObject obj = CommonUtil.getPersistence().get("ADSMEmptyAttributeList", (Criteria)null);
            if (!obj.isEmpty()) {
                final Iterator it = obj.getRows("ADSMEmptyAttributeList");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final Integer attribId = (Integer)r.get("EMPTY_ATTRIB_ID");
                    if (emptyAttributeList.contains(attribId.toString())) {
                        jsonObj.put(attribId.toString(), rb.getString((String)r.get("ATTRIB_DISP_NAME")));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    public static ArrayList getEmptyAttributeList(final String searchPattern, final int startIndex, final int numOfObjects) {
        final ArrayList totalList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMEmptyAttributeList"));
            Criteria criteria = null;
            Column column = null;
            if (searchPattern != null) {
                // A non-null searchPattern is matched against ATTRIB_DISP_NAME with comparator 2,
                // and rows are sorted by display name ascending. A startIndex of -1 turns paging
                // off; otherwise numOfObjects rows are read from startIndex. The connection is
                // released in finally.
                criteria = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME"), (Object)searchPattern, 2);
            }
            selectQuery.setCriteria(criteria);
            column = Column.getColumn("ADSMEmptyAttributeList", "EMPTY_ATTRIB_ID");
            final boolean isAscending = true;
            final SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME"), isAscending);
            selectQuery.addSelectColumn(column);
            column = Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME");
            selectQuery.addSelectColumn(column);
            selectQuery.addSortColumn(sortColumn);
            if (startIndex != -1) {
                selectQuery.setRange(new Range(startIndex, numOfObjects));
            }
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                final Properties reportprop = new Properties();
                reportprop.put("EMPTY_ATTRIB_ID", dataSet.getValue(1));
                reportprop.put("ATTRIB_DISP_NAME", dataSet.getValue(2));
                totalList.add(reportprop);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return totalList;
    }

    public static ArrayList getEmptyAttributeListAsInput() {
        final ArrayList totalList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMEmptyAttributeList"));
            Criteria criteria = null;
            Column column = null;
            // STATUS 1 entries in the INPUT_OBJECT_ID / INPUT_NAME shape, both converted to
            // strings and sorted by display name.
            criteria = new Criteria(Column.getColumn("ADSMEmptyAttributeList", "STATUS"), (Object)1, 0);
            selectQuery.setCriteria(criteria);
            column = Column.getColumn("ADSMEmptyAttributeList", "EMPTY_ATTRIB_ID");
            final boolean isAscending = true;
            final SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME"), isAscending);
            selectQuery.addSelectColumn(column);
            column = Column.getColumn("ADSMEmptyAttributeList", "ATTRIB_DISP_NAME");
            selectQuery.addSelectColumn(column);
            selectQuery.addSortColumn(sortColumn);
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                final Properties reportprop = new Properties();
                reportprop.put("INPUT_OBJECT_ID", dataSet.getValue(1).toString());
                reportprop.put("INPUT_NAME", dataSet.getValue(2).toString());
                totalList.add(reportprop);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return totalList;
    }

    public static ArrayList getInputParams(final int reportId, final Long unique_id) {
        final ArrayList ret = new ArrayList();
        try {
            // One Hashtable per stored VALUE of the scheduler value id, holding it under "values";
            // the list is empty when none exist.
            final Criteria criteria = new Criteria(Column.getColumn("ADSMSchedulerValues", "REPORT_VALUE_ID"), (Object)unique_id, 0);
            final DataObject obj = CommonUtil.getPersistence().get("ADSMSchedulerValues", criteria);
            if (!obj.isEmpty()) {
                final Iterator it = obj.getRows("ADSMSchedulerValues");
                while (it.hasNext()) {
                    final Row r = (Row)it.next();
                    final String values = (String)r.get("VALUE");
                    final Hashtable inputs = new Hashtable();
                    inputs.put("values", values);
                    ret.add(inputs);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getmessage(final ArrayList guids, final Long generationId, final Boolean check) {
        String message = null;
        try {
            String guid = null;
            // The loop leaves guid holding the last element, so only the last GUID is used; an
            // empty list leaves it null.
            for (int i = 0; i < guids.size(); ++i) {
                guid = (String)guids.get(i);
            }
            final String tableName = "ADSMModifyUserResult";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), (Object)generationId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), (Object)guid, 0));
            final DataObject dob = CommonUtil.getPersistence().get(tableName, criteria);
            // With check true the stored MESSAGE is cleared and null is returned; with check false
            // the stored message is returned unchanged.
            if (check) {
                if (!dob.isEmpty()) {
                    final Row r = dob.getFirstRow(tableName);
                    r.set("MESSAGE", (Object)null);
                    dob.updateRow(r);
                    CommonUtil.getPersistence().update(dob);
                }
            }
            else if (!dob.isEmpty()) {
                final Row r = dob.getFirstRow(tableName);
                message = (String)r.get("MESSAGE");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    public static ArrayList runScheduledMgmtReports(final AutoRequestInterface robo, final boolean isADGuid) {
        ArrayList guidList = null;
        try {
            final String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
            final Hashtable domains = new Hashtable();
            domains.put(dn, robo.getDomainName());
            Hashtable containerList = new Hashtable();
            // With no containers on the request, the creator's scope is used: delegated OUs for
            // the automation action when OU based delegation is on, otherwise the creator's OU
            // list.
            if (robo.getContainerList().size() == 0) {
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                    final ADMPAuthObject authObject = new ADMPAuthObject(robo.getCreatedBy());
                    final HashMap delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(robo.getDomainName(), AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
                    containerList.put(dn, getContainerList(robo.getDomainName(), robo.getCreatedBy(), delegatedOUMap));
                }
                else {
                    containerList = getContainerList(domains, robo.getCreatedBy());
                }
            }
            else {
                containerList.put(dn, robo.getContainerList());
            }
            // Exclusions are keyed by domain name, the key runMgmtReport reads them by.
            final Hashtable excludedOUList = new Hashtable();
            excludedOUList.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludedContainers(robo.getSchedulerId(), robo.getDomainName()));
            final Hashtable domainVsExcludeChildOU = new Hashtable();
            domainVsExcludeChildOU.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludeChildContainers(robo.getSchedulerId(), robo.getDomainName()));
            guidList = runMgmtReport(robo, containerList, excludedOUList, domainVsExcludeChildOU, isADGuid);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return guidList;
    }

    public static ArrayList runScheduledO365Reports(AutoRequestInterface robo, boolean isADGuid) {

        ArrayList guidList = new ArrayList();
        String csvADColumn = null;
        String csvO365Column = null;

        // user automation matched against AD needs the AD/O365 mapping columns for the CSV lookup
        if (robo.getCategory().equals(AutomationUtil.USER_AUTOMATION_CATEGORY) && isADGuid) {
            Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(robo.getDomainName());
            csvADColumn = (String) keyProps.get("ATTRIB_LDAP_NAME");
            csvO365Column = "DecodedImmutableId";
        }

        // guidList accumulates across all reports, since each update method appends to the same
        // list.
        Long generationId = 0L;

        try {
            AdvancedReportsInterface listener = null;
            ArrayList reportIds = robo.getReportIDS();

            for (int i = 0; i < reportIds.size(); i++) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
                Hashtable reportProps = (Hashtable) reportIds.get(i);
                Integer reportId = (Integer) reportProps.get("report_id");

                if (reportId.intValue() != 0) {
                    DataObject obj = getReportDetails(reportId);
                    Row r = obj.getFirstRow("ADSMReports");
                    String className = (String) r.get("CLASS_NAME");
                    Long loginId = robo.getCreatedBy();

                    ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
                    reportFilterConfig.setRb(rb);
                    reportFilterConfig.init(reportId, robo.getSubCategory(), robo.getSchedulerId());

                    // The run row is created before the report object so the report writes its
                    // results under this generation id.
                    generationId = addReportGenerationDetails(reportId, "", loginId);
                    // The report class must offer a public constructor taking (Integer, Long,
                    // AdventNetResourceBundle).
                    listener = (AdvancedReportsInterface) Class.forName(className.trim())
                            .getConstructor(Integer.class, Long.class, AdventNetResourceBundle.class)
                            .newInstance(reportId, loginId, rb);
                    listener.setGenerationId(generationId);

                    DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, listener.getObjectIds());
                    Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
                    String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
                    // The status updater class is named by the report's result view configuration
                    // row and is built by reflection.
                    StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();

                    String distinguishedName = DomainUtil.getDomainProperties(robo.getDomainName()).getProperty("DEFAULT_NAMING_CONTEXT");
                    listener.start(reportFilterConfig, robo.getDomainName(), distinguishedName, statusUpdater);

                    // Attaches the report's error keys as values of EMPTY_REPORT_RESULT; this call
                    // does not itself add that error code.
                    HashMap errorMap = new HashMap();
                    errorMap.put("reportMsg", listener.getErrorMessageKeys());
                    robo.setErrorCodeValues(AutomationConstants.EMPTY_REPORT_RESULT, errorMap);

                    ArrayList tableNames = new ArrayList();
                    Criteria columnFilterCriteria = reportFilterConfig.getColumnFilterCriteria(tableNames, robo.getDomainName(),
                            robo.getCreatedBy(), reportId, r, generationId, rb);

                    // O365 GUIDs come from O365 tables, with group reports handled by the group
                    // variant; AD GUIDs are collected through updateMgmtReport.
                    if (!isADGuid) {
                        if (Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
                            updateO365MgmtReportForGroup(robo, reportId, robo.getDomainName(), r, guidList, generationId,
                                    columnFilterCriteria, tableNames, reportFilterConfig);
                        } else {
                            updateO365MgmtReport(robo, reportId, robo.getDomainName(), r, guidList, generationId,
                                    columnFilterCriteria, tableNames, reportFilterConfig);
                        }
                    } else {
                        updateMgmtReport(robo.getCreatedBy(), reportId, robo.getDomainName(), r, guidList, generationId,
                                columnFilterCriteria, tableNames, isADGuid, reportFilterConfig);
                    }
                }
            }

            ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
            ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
            ArrayList customAttributesList = new ArrayList();

            // A CSV attached to the automation adds its resolved GUIDs. A CSV that has rows but
            // resolves no GUID adds INSUFFICIENT_DETAILS_FOR_GUID.
            if (robo.getCsvFileLocation() != null && !robo.getCsvFileLocation().equals("")) {
                reportLogger.log(Level.FINE, "CSV File available.. so import csv and get user details");
                boolean isAppendedData_csv = robo.isAppendedData_csv();
                Long loginId = robo.getCreatedBy();

                AddUserRequestHandler.importCSVs(robo.getCsvFileLocation(), robo.getSchedulerId(), attributeList,
                        userDetailsList, customAttributesList, null, null, loginId, robo.getDomainName(), null,
                        isAppendedData_csv, FcExecuteActionConstants.groupCreationTemplateCategoryId,
                        robo.getScheduledRequest());
                reportLogger.log(Level.FINE, "Automation csv import, filtered user details list: " + userDetailsList);
                reportLogger.log(Level.FINE, "Automation csv import, filtered custom objects list: " + customAttributesList);

                ReportTask csvListener = RequestExecutionFlow.getCSVImportListener(robo, robo.getCreatedBy(),
                        robo.getSubCategory(), robo.getDomainName());
                ArrayList guidListCSV = csvListener.getGUIDListFromCsv(attributeList, userDetailsList, isADGuid,
                        csvADColumn, csvO365Column, robo.getScheduledRequest(), new Hashtable());
                reportLogger.log(Level.FINE, "Automation getGUIDListFromCsv, guid list: " + guidListCSV);

                if (!userDetailsList.isEmpty() && (guidListCSV == null || guidListCSV.isEmpty())) {
                    robo.addErrorCode(AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID);
                }

                // merge the CSV guids into the report guids without duplicates
                if (guidListCSV != null && !guidListCSV.isEmpty()) {
                    if (!guidList.isEmpty()) {
                        for (int index = 0; index < guidListCSV.size(); index++) {
                            String guid = (String) guidListCSV.get(index);
                            if (!guidList.contains(guid)) {
                                guidList.add(guid);
                            }
                        }
                    } else {
                        guidList.addAll(guidListCSV);
                    }
                }
            } else if (guidList.isEmpty()) {
                robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    public static ArrayList importAllSrcDataWithO365Reports(AutoRequestInterface robo, boolean isADGuid) {

        ArrayList guidList = new ArrayList();

        try {
            // The source import yields AD GUIDs, which are then matched to O365 users.
            // EMPTY_REPORT_RESULT is added only when nothing matched and no other error was
            // recorded.
            guidList = RequestExecutionFlow.importAllSourceData(robo, isADGuid);
            if (!guidList.isEmpty()) {
                guidList = runO365AllUsersReports(robo, guidList);
            }
            if (guidList.isEmpty() && robo.getErrorCodeList().isEmpty()) {
                robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    public static ArrayList runScheduledO365ReportsWithADReports(AutoRequestInterface robo, boolean isADGuid) {

        ArrayList guidList = new ArrayList();

        try {
            // Mirrors importAllSrcDataWithO365Reports in the other direction: the O365 report
            // GUIDs are matched against AD users.
            guidList = runScheduledO365Reports(robo, isADGuid);
            if (!guidList.isEmpty()) {
                guidList = runADAllUsersReports(robo, guidList);
            }
            if (guidList.isEmpty() && robo.getErrorCodeList().isEmpty()) {
                robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    public static ArrayList runADAllUsersReports(AutoRequestInterface robo, ArrayList o365GuidList) {

        ArrayList guidList = new ArrayList();

        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
            Long generationId = 0L;
            Integer reportId = 15;

            // some selected reports switch the AD report that is run
            ArrayList reportIds = robo.getReportIDS();
            for (int i = 0; i < reportIds.size(); i++) {
                Hashtable reportProps = (Hashtable) reportIds.get(i);
                Integer selectedReport = (Integer) reportProps.get("report_id");
                // Report 15 is the default; if any selected report id is 53 or 78, report 1 runs
                // instead.
                if (selectedReport.intValue() == 53 || selectedReport.intValue() == 78) {
                    reportId = 1;
                }
            }

            ReportTask listener = null;
            DataObject obj = getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String) r.get("CLASS_NAME");
            String tableName = (String) r.get("BASE_TABLE_NAME");

            Class classToInvoke = Class.forName(className.trim());
            listener = (ReportTask) classToInvoke.newInstance();
            listener.init(r);
            Criteria reportFilterCriteria = null;
            ArrayList<String> tableNames = new ArrayList<String>();

            try {
                String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
                Hashtable dnDomainNameMap = new Hashtable();
                Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(robo.getCreatedBy());
                dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

                ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
                reportFilterConfig.setRb(rb);

                reportLogger.log(Level.INFO, "Automation Generating the Report for the ID :" + reportId + ", Domain: " + robo.getDomainName() + ", Domain :" + dn);

                Hashtable domains = new Hashtable();
                domains.put(dn, robo.getDomainName());
                String domainName = robo.getDomainName();
                Hashtable containerList = new Hashtable();

                // Same scope choice as runScheduledMgmtReports: the request's containers, else
                // delegated OUs or the creator's OU list.
                if (robo.getContainerList().size() == 0) {
                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                        Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(robo.getCreatedBy(), AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
                        listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
                        ADMPAuthObject authObject = new ADMPAuthObject(robo.getCreatedBy());
                        HashMap delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(robo.getDomainName(),
                                AutomationConstants.MGMT_AUTOMATION_ACTION_ID, authObject);
                        containerList.put(dn, getContainerList(robo.getDomainName(), robo.getCreatedBy(), delegatedOUMap));
                    } else {
                        containerList = getContainerList(domains, robo.getCreatedBy());
                    }
                } else {
                    containerList.put(dn, robo.getContainerList());
                }

                ArrayList containers = (ArrayList) containerList.get(dn);

                Hashtable excludedOUListHash = new Hashtable();
                excludedOUListHash.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludedContainers(robo.getSchedulerId(), robo.getDomainName()));

                Hashtable domainVsExcludeChildOU = new Hashtable();
                domainVsExcludeChildOU.put(robo.getDomainName(), SchedulerUtil.getSchedulerExcludeChildContainers(robo.getSchedulerId(), robo.getDomainName()));

                Boolean excludeChildOU = (Boolean) (domainVsExcludeChildOU.get(domainName));
                ArrayList<String> excludedOUList = new ArrayList<String>();

                Set<String> keys = excludedOUListHash.keySet();
                Iterator<String> itr = keys.iterator();

                while (itr.hasNext()) {
                    String UnSelectedOUDNKey = itr.next();
                    ArrayList UnSelectedOUDNList = (ArrayList) excludedOUListHash.get(UnSelectedOUDNKey);
                    excludedOUList.addAll(UnSelectedOUDNList);
                }

                ArrayList selectedOUs = new ArrayList();
                // Exclude-child keeps the containers as chosen; otherwise nested OUs collapse to
                // parents, honouring exclusions when present.
                if (excludeChildOU != null && excludeChildOU) {
                    selectedOUs.addAll(containers);
                } else if (excludedOUList != null && !excludedOUList.isEmpty()) {
                    selectedOUs.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(containers, excludedOUList));
                } else {
                    selectedOUs.addAll(DirectoryObjectUtil.getParentOUs(containers));
                }

                listener.executeTask(selectedOUs, dnDomainNameMap, excludedOUListHash, domainVsExcludeChildOU, reportFilterConfig);
                generationId = listener.getGenerationId();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            listener.shutDownQueue();

            // The domain's AD-to-O365 mapping names the AD column that holds the O365 identifier.
            Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(robo.getDomainName());

            // match the O365 guids against the AD mapping column in chunks
            int chunk = 500;
            for (int i = 0; i < o365GuidList.size(); i += chunk) {
                List<String> chunkList = o365GuidList.subList(i, Math.min(o365GuidList.size(), i + chunk));
                String[] chunkArray = chunkList.toArray(new String[chunkList.size()]);
                // At most 500 values go into each array criteria. Example: 1,200 GUIDs give three
                // calls covering 0-499, 500-999 and 1000-1199, all appending to guidList. The
                // second criteria compares the same column with "-" using comparator 1.
                reportFilterCriteria = new Criteria(Column.getColumn(tableName, (String) keyProps.get("ATTRIB_COLUMN_NAME")), chunkArray, 8);
                reportFilterCriteria = reportFilterCriteria.and(new Criteria(Column.getColumn(tableName, (String) keyProps.get("ATTRIB_COLUMN_NAME")), "-", 1));
                updateMgmtReport(robo.getCreatedBy(), reportId, robo.getDomainName(), r, guidList, generationId,
                        reportFilterCriteria, tableNames, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

    public static ArrayList runO365AllUsersReports(AutoRequestInterface robo, ArrayList adGuidList) {

        ArrayList guidList = new ArrayList();
        AdvancedReportsInterface listener = null;
        Long generationId = 0L;

        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
            // Report 46 is run, and its users are matched against adGuidList on IMMUTABLE_ID in
            // chunks of 500, combined with the report's column filter when there is one.
            Integer reportId = 46;
            DataObject obj = getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String) r.get("CLASS_NAME");
            Long loginId = robo.getCreatedBy();

            ReportFilterConfig reportFilterConfig = new ReportFilterConfig();
            reportFilterConfig.setRb(rb);
            reportFilterConfig.init(reportId, robo.getSubCategory(), robo.getSchedulerId());

            generationId = addReportGenerationDetails(reportId, "", loginId);
            listener = (AdvancedReportsInterface) Class.forName(className.trim())
                    .getConstructor(Integer.class, Long.class, AdventNetResourceBundle.class)
                    .newInstance(reportId, loginId, rb);
            listener.setGenerationId(generationId);

            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, listener.getObjectIds());
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();

            String distinguishedName = DomainUtil.getDomainProperties(robo.getDomainName()).getProperty("DEFAULT_NAMING_CONTEXT");
            listener.start(reportFilterConfig, robo.getDomainName(), distinguishedName, statusUpdater);

            String tableName = (String) r.get("BASE_TABLE_NAME");
            int chunk = 500;
            ArrayList tableNames = new ArrayList();
            Criteria columnFilterCriteria = reportFilterConfig.getColumnFilterCriteria(tableNames, robo.getDomainName(),
                    robo.getCreatedBy(), reportId, r, generationId, rb);

            // match the AD guids against the immutable ids in chunks
            for (int i = 0; i < adGuidList.size(); i += chunk) {
                List<String> chunkList = adGuidList.subList(i, Math.min(adGuidList.size(), i + chunk));
                String[] chunkArray = chunkList.toArray(new String[chunkList.size()]);
                Criteria crit = new Criteria(Column.getColumn(tableName, "IMMUTABLE_ID"), chunkArray, 8);
                // Adds a criteria on IMMUTABLE_ID against "-" with comparator 1 through the
                // column, value and comparator form of and.
                crit = crit.and(Column.getColumn(tableName, "IMMUTABLE_ID"), "-", 1);
                crit = columnFilterCriteria != null ? crit.and(columnFilterCriteria) : crit;
                updateMgmtReport(robo.getCreatedBy(), reportId, robo.getDomainName(), r, guidList, generationId, crit,
                        tableNames, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

public static ArrayList runMgmtReport(AutoRequestInterface robo, Hashtable containerList, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, boolean isADGuid) {

    ArrayList guidList = new ArrayList();

    try {
        ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());

        // Each iteration assigns guidList afresh, so the returned list is the one produced for the
        // last report id.
        for(int i=0; i<robo.getReportIDS().size(); i++) {

            Hashtable inputs = (Hashtable) robo.getReportIDS().get(i);
            Integer reportId = (Integer)inputs.get("report_id");
            ReportFilterConfig reportFilterConfig = null;
            
            if(inputs.get("report_filter_config")!=null){
                reportFilterConfig = (ReportFilterConfig)inputs.get("report_filter_config");
            }
            

            // Custom reports run through the ReportListener path; other reports use the filter
            // config attached to the input, when one is present.
            if (CustomReportUtil.isCustomReport(reportId)) {               
                guidList = runMgmtCustomReport(robo, reportId, containerList, excludedOUList, domainVsExcludeChildOU, isADGuid);
            } else {
                guidList = runMgmtReport(robo, reportId, containerList, excludedOUList, domainVsExcludeChildOU, isADGuid, reportFilterConfig);
            }

            
        }
    } catch (Exception e) {
        e.printStackTrace();
    }

    return guidList;

}

    public static ArrayList runMgmtCustomReport(AutoRequestInterface robo, Integer reportId, Hashtable containerList, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, boolean isADGuid) {

        ArrayList guidList = new ArrayList();

        try {
            ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
            Long generationId = 0L;

            if (reportId.intValue() != 0) {
                ReportListener listener = null;
                DataObject obj = getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String className = (String) r.get("CLASS_NAME");

                Class classToInvoke = Class.forName(className.trim());
                listener = (ReportListener) classToInvoke.newInstance();
                // The listener is initialised with the report id and creator login, and
                // executeTask receives only the domain name and the DN map.
                listener.init(reportId, robo.getCreatedBy());

                try {
                    String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
                    Hashtable dnDomainNameMap = new Hashtable();
                    Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(robo.getCreatedBy());
                    dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");

                    reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId + ", Domain: " + robo.getDomainName() + ", Domain :" + dn);

                    ArrayList containers = (ArrayList) containerList.get(dn);

                    listener.executeTask(robo.getDomainName(), dnDomainNameMap);
                    generationId = listener.getGenerationId();

                    String error = listener.getErrorMessageKeys();
                    // A non-null error key adds EMPTY_REPORT_RESULT with that key as its value.
                    if (error != null) {
                        HashMap errorMap = new HashMap();
                        errorMap.put("reportMsg", error);
                        robo.addErrorCode(AutomationConstants.EMPTY_REPORT_RESULT);
                        robo.setErrorCodeValues(AutomationConstants.EMPTY_REPORT_RESULT, errorMap);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // scheduled automations keep a sub category offset by 10
                Integer subCategory = robo.getAutomationId().equals(Long.valueOf(0L)) ? robo.getSubCategory().intValue()
                        : robo.getSubCategory().intValue() - 10;
                updateMgmtCustomReport(robo.getCreatedBy(), subCategory, reportId, robo.getDomainName(), r, guidList,
                        generationId, isADGuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return guidList;

    }

	//runMgmtReport method for generating autoRequest report based on given params.
	public static ArrayList runMgmtReport(AutoRequestInterface robo,Integer reportId,Hashtable containerList,Hashtable excludedOUListHash,Hashtable domainVsExcludeChildOU,boolean isADGuid, ReportFilterConfig reportFilterConfig)
	{
		
		ArrayList guidList = new ArrayList();
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(robo.getCreatedBy());
			Long generationId = 0l; 
			if(reportId !=0)
			{
				ReportTask listener = null;
				DataObject obj=getReportDetails(reportId);
				Row r = obj.getFirstRow("ADSMReports");
				String className = (String)r.get("CLASS_NAME");				 
				Class classToInvoke = Class.forName(className.trim());								
				listener = (ReportTask)classToInvoke.newInstance();
				listener.init(r);
				
				// With OU based delegation the creator's delegated OUs for the automation action
				// are handed to the task.
				if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
					Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(robo.getCreatedBy(),AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
					listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
				}
				
				Criteria reportFilterCriteria = null; 
				ArrayList<String> tableNames = new ArrayList<String>();
				try{
					String dn = DomainUtil.getDefaultNamingContext(robo.getDomainName());
					String domainName=robo.getDomainName();
					Hashtable dnDomainNameMap = new Hashtable();
					Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(robo.getCreatedBy());
					dnDomainNameMap = (Hashtable) domainsAndOUs.get("dnDomainNameMap");
					
					// A config supplied with the request is reused as it is; otherwise a new one
					// is built from the request's sub category and scheduler id.
					if(reportFilterConfig == null){
						reportFilterConfig = new ReportFilterConfig();
						reportFilterConfig.setRb(rb);
						reportFilterConfig.init(reportId,robo.getSubCategory(),robo.getSchedulerId());
					}
					Long initialTime = robo.getInitialTimeForRegenerateReport();
					// -1 means no regeneration start time was requested.
					if(!initialTime.equals(-1L)) {
						reportFilterConfig.setInitialTimeForRegenerateReport(initialTime);
					}
					
					
					reportLogger.log(Level.INFO, "Generating the Report for the ID :" + reportId+", Domain: "+robo.getDomainName()+", Domain :"+dn+", inputParams: "+reportFilterConfig.serializeToJsonObject());
					
					ArrayList containers=(ArrayList)containerList.get(dn);
					Boolean excludeChildOU = (Boolean) domainVsExcludeChildOU.get(domainName);
					ArrayList<String> excludedOUList = new ArrayList<String>();
					Set<String> keys = excludedOUListHash.keySet();
					Iterator<String> itr = keys.iterator();
					while (itr.hasNext()) {
						String UnSelectedOUDNKey = itr.next();
						ArrayList UnSelectedOUDNList = (ArrayList) excludedOUListHash.get(UnSelectedOUDNKey);
						excludedOUList.addAll(UnSelectedOUDNList);
					}
					ArrayList selectedOUs = new ArrayList();
					// Exclude-child uses the containers as given; without exclusions nested OUs
					// collapse to parents; with exclusions getParentOUsWithExcluded applies them.
					if(excludeChildOU != null && excludeChildOU) {
						selectedOUs.addAll(containers);
					}
					else if(excludedOUList == null || excludedOUList.isEmpty()){
						selectedOUs.addAll(DirectoryObjectUtil.getParentOUs(containers));
					}
					else{
						selectedOUs.addAll(DirectoryObjectUtil.getParentOUsWithExcluded(containers, excludedOUList));
					}
						
					reportFilterConfig.setAutomationId(robo.getAutomationId());
					listener.setReportFilterConfig(reportFilterConfig);
					listener.setIsScheduler(true);
					listener.executeTask(selectedOUs,dnDomainNameMap, excludedOUListHash, domainVsExcludeChildOU, reportFilterConfig);
					generationId = listener.getGenerationId();
					
					String error = listener.getErrorMessageKeys();
					if(error != null){
						HashMap errorMap = new HashMap();
						errorMap.put("reportMsg", error);
						robo.setErrorCodeValues(AutomationConstants.EMPTY_REPORT_RESULT,errorMap);
					}

					// tableNames receives the tables the criteria refer to. Filter and column
					// criteria are ANDed, and either one is used alone when the other is null.
					reportFilterCriteria = listener.getScheduledReportFilterCriteria(reportFilterCriteria, reportFilterConfig, tableNames);
					Criteria columnFilterCriteria = reportFilterConfig.getColumnFilterCriteria(tableNames,robo.getDomainName(),robo.getCreatedBy(),reportId,r,generationId,true, rb);
					reportFilterCriteria = reportFilterCriteria==null?(columnFilterCriteria!=null?columnFilterCriteria:reportFilterCriteria):(columnFilterCriteria!=null?reportFilterCriteria.and(columnFilterCriteria):reportFilterCriteria);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}				
				                        
				// shutDownQueue runs before the GUIDs are collected, and the collection uses
				// whatever criteria were built before any failure.
				listener.shutDownQueue();
				updateMgmtReport(robo.getCreatedBy(),reportId,robo.getDomainName(),r,guidList,generationId,reportFilterCriteria,tableNames,isADGuid, reportFilterConfig);
			}
				                      
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return guidList;
	}

	public static void updateMgmtReport(Long loginId ,Integer reportId,String propertyName,String resultTableName, ArrayList guidList, 
			Long generationId){

		try {
			// Collects OBJECT_GUID from every result row of the generation into guidList; only the
			// generation id selects rows.
			Column col = Column.getColumn(resultTableName,"REPORT_GENERATION_ID");
			Criteria criteria = new Criteria (col,generationId,QueryConstants.EQUAL);

			DataObject dataObj = CommonUtil.getPersistence().get(resultTableName,criteria);
			CommonUtil.getPersistence().constructDataObject();
			Row r=null;
			
			//Collect the object GUIDs from the result table
			Iterator it = dataObj.getRows(resultTableName);
			while (it.hasNext()) {
				r = (Row) it.next();
				String guid = (String) r.get("OBJECT_GUID");
				guidList.add(guid);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateO365MgmtReportForGroup(AutoRequestInterface robo,Integer reportId,String domainName,Row reportRow, ArrayList guidList, 
			Long generationId,Criteria reportsFilterCriteria,ArrayList<String> tableNames,ReportFilterConfig rfConfig){

		try {
			String baseTableName = "O365Groups";
			String reportName = (String)reportRow.get("REPORT_NAME");
			String adTableName = "ADSMGroupGeneralDetails";
			String key = "GROUP_ID";
			Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
			String splJoinTableName = (String)keyProps.get("TABLE_NAME");
			String splJoinKey = (String)keyProps.get("ATTRIB_COLUMN_NAME");
			ArrayList adTableNames = new ArrayList();
			
			//List of tables from ADSM which doesn't need additional Multi value join if present
			ObjectClass groupObjClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
			adTableNames.addAll(groupObjClass.getChildTables());
			adTableNames.addAll(groupObjClass.getMultiValueTables());

			if(!adTableNames.contains(adTableName)){
				adTableNames.add(adTableName);
			}
			
			boolean isExtraJoinNeeded = false;
			boolean isSplJoinNeeded = false;
			boolean useOUFilter = false;
			
			
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
			
			if(splJoinTableName !=null && !splJoinTableName.equalsIgnoreCase(adTableName)){
				isExtraJoinNeeded = true;
			}
			
			Criteria splJoinCrit = new Criteria(Column.getColumn(adTableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			ArrayList authOUList = new ArrayList();
			JSONArray selectedOUsJsonArray = new JSONArray();
			JSONArray unSelectedOUsJsonArray  = new JSONArray();
				
				
			sq.addSelectColumn(Column.getColumn(baseTableName,key));
			// Base query over O365Groups returning GROUP_ID, with rows whose IS_DELETED is true
			// left out. A supplied filter criteria takes precedence; without one, report 49
			// selects GROUP_TYPE "Security" and report 50 "DistributionList".
			Criteria criteria = new Criteria(Column.getColumn(baseTableName,"IS_DELETED"),true,QueryConstants.NOT_EQUAL);

			if(reportsFilterCriteria!=null){
				
				criteria = criteria.and(reportsFilterCriteria);
			}
			else if(reportId == 49){
				criteria = criteria.and(new Criteria(Column.getColumn(baseTableName,"GROUP_TYPE"),"Security",QueryConstants.EQUAL));
			}
			else if(reportId == 50){
				criteria = criteria.and(new Criteria(Column.getColumn(baseTableName,"GROUP_TYPE"),"DistributionList",QueryConstants.EQUAL));
			}
			sq.setCriteria(criteria);
			
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows(baseTableName);
			Row r;
			while (it.hasNext()) {
				r = (Row) it.next();
				String guid = (String) r.get(key);
				guidList.add(guid);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateO365MgmtReport(AutoRequestInterface robo,Integer reportId,String domainName,Row reportRow, ArrayList guidList, 
			Long generationId,Criteria reportsFilterCriteria,ArrayList<String> tableNames,ReportFilterConfig rfConfig){

		try {
			String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
			String baseTableName = "O365Users";
			String reportName = (String)reportRow.get("REPORT_NAME");
			String adTableName = "ADSMUserGeneralDetails";
			String key = "OBJECT_ID";//OBJECT_ID is on o365 table
			// keyProps name the AD table and column holding the O365 identifier, which is joined
			// against IMMUTABLE_ID of O365Users.
			Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
			String splJoinTableName = (String)keyProps.get("TABLE_NAME");
			String splJoinKey = (String)keyProps.get("ATTRIB_COLUMN_NAME");
			String baseTableJoinKey = "IMMUTABLE_ID";
			ArrayList adTableNames = new ArrayList();
			
			//List of tables from ADSM which doesn't need additional Multi value join if present
			ObjectClass userObjClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
			adTableNames.addAll(userObjClass.getChildTables());
			adTableNames.addAll(userObjClass.getMultiValueTables());

			if(!adTableNames.contains(adTableName)){
				adTableNames.add(adTableName);
			}
			
			boolean isExtraJoinNeeded = false;
			boolean isSplJoinNeeded = false;
			boolean useOUFilter = false;
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
			
			// When the mapping column lives outside ADSMUserGeneralDetails, a two-step join is
			// built: O365Users to the mapping table, then the mapping table to
			// ADSMUserGeneralDetails on OBJECT_GUID.
			if(splJoinTableName !=null && !splJoinTableName.equalsIgnoreCase(adTableName)){
				isExtraJoinNeeded = true;
			}
			
			Criteria splJoinCrit = new Criteria(Column.getColumn(adTableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
			ArrayList authOUList = new ArrayList();
			JSONArray selectedOUsJsonArray = new JSONArray();
			JSONArray unSelectedOUsJsonArray  = new JSONArray();
			//if automation using ou filter then only need to filter OUs in criteria.
			for (Object container: robo.getContainerList())
			{
				selectedOUsJsonArray.put(container);
			}
			for (Object exContainer: robo.getExcludedContainerList())
			{
				unSelectedOUsJsonArray.put(exContainer);
			}
			// useOUFilter becomes true when exclude-child is set or any container was chosen; it
			// stays false only with no containers and no exclude-child. Example: containers
			// [OU=Sales] with exclude-child false gives true.
			boolean excludeChildOU = robo.getExcludeChildContainer();
			if (excludeChildOU || (selectedOUsJsonArray==null || selectedOUsJsonArray.length() == 0)) {
				if (excludeChildOU)
				{
					useOUFilter = true;
				}
			}
			else
			{
				useOUFilter = true;
			}
			// The OU criteria, the AD domain name and the IS_DELETED condition are placed on the
			// join to the AD table, so they constrain only the joined AD rows.
			Criteria ouCrit = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUsJsonArray,unSelectedOUsJsonArray,authOUList, excludeChildOU);
			if(ouCrit != null){
				splJoinCrit = splJoinCrit.and(ouCrit);
			}
			
			// An OU-scoped query uses join type 2 to the AD side; otherwise join type 1.
			Integer joinType = 2;
			if(!useOUFilter){
				joinType = 1;
			}
			
			// AD rows are joined only when their IS_DELETED equals 1.
			Criteria isDeletedCrit = new Criteria(Column.getColumn(adTableName,"IS_DELETED"),1,QueryConstants.EQUAL);
			Join splJoin = null;
			Join extraJoin = null;
			Criteria joinCrit = new Criteria(Column.getColumn(baseTableName,baseTableJoinKey),Column.getColumn(splJoinTableName,splJoinKey),QueryConstants.EQUAL);
			if(isExtraJoinNeeded){
				splJoin = new Join(baseTableName, splJoinTableName,joinCrit, joinType);
			}
			else{
				splJoin = new Join(baseTableName, splJoinTableName,joinCrit.and(isDeletedCrit).and(splJoinCrit), joinType);
			}
			if(isExtraJoinNeeded){
				joinCrit = new Criteria(Column.getColumn(splJoinTableName,"OBJECT_GUID"),Column.getColumn(adTableName,"OBJECT_GUID"),QueryConstants.EQUAL);
				extraJoin = new Join(baseTableName, adTableName,joinCrit.and(isDeletedCrit).and(splJoinCrit), joinType);
			}
			
			
			// tableNames is the caller's list and is changed here: the base table moves to index 0
			// and the AD table may be appended, which is why the loop starts at index 1.
			tableNames.remove(baseTableName);
			tableNames.add(0,baseTableName);
			
			boolean isADJoinRequired = false;
			//Add A/D table to report filter if exclude A/D user opted.
			if(rfConfig != null){
				List<AdmpInput> inputList = rfConfig.getInputList();
				for(AdmpInput admpInput:inputList){
					if(!admpInput.getIsMultiple() && admpInput.getName().equalsIgnoreCase("excludeADUser")){
						isADJoinRequired = Boolean.valueOf(admpInput.getValue());
					}
				}
			}
			if(isADJoinRequired && !tableNames.contains(adTableName)){
				tableNames.add(adTableName);
			}
			
			ArrayList joinsList = new ArrayList();
			ArrayList<Join> adTableJoins = new ArrayList<Join>();
			//Join each filter table to the report query.
			for (int tableNameIndex = 1;tableNameIndex < tableNames.size();tableNameIndex++) {
				String table = tableNames.get(tableNameIndex);
				// Non-AD tables join O365Users on OBJECT_ID, with O365Mailboxes joined through
				// EXT_OBJECT_ID. AD tables set isSplJoinNeeded and join from
				// ADSMUserGeneralDetails on UNIQUE_ID with the AD conditions. The AD and mapping
				// tables themselves are skipped because the mapping joins add them.
				if(!adTableNames.contains(table)){
					if(table.equalsIgnoreCase(adTableName) || table.equalsIgnoreCase(splJoinTableName)){
						continue;
					}
					if(table.equalsIgnoreCase("O365Mailboxes")){
						joinCrit = new Criteria(Column.getColumn(baseTableName,key),Column.getColumn(table,"EXT_OBJECT_ID"),QueryConstants.EQUAL);
						joinsList.add(new Join(baseTableName, table,joinCrit, 2));
					}
					else{
						joinCrit = new Criteria(Column.getColumn(baseTableName,key),Column.getColumn(table,key),QueryConstants.EQUAL);
						joinsList.add(new Join(baseTableName, table,joinCrit, 2));
					}
				}
				else{
					isSplJoinNeeded = true;
					if(table.equalsIgnoreCase(adTableName) || table.equalsIgnoreCase(splJoinTableName)){
						continue;
					}
					joinCrit = new Criteria(Column.getColumn(adTableName,"UNIQUE_ID"),Column.getColumn(table,"UNIQUE_ID"),QueryConstants.EQUAL);
					joinCrit = joinCrit.and(isDeletedCrit).and(splJoinCrit);
					adTableJoins.add(new Join(adTableName,table,joinCrit,1));
				}
			}
			joinsList.addAll(adTableJoins);
			
			if(isSplJoinNeeded || useOUFilter){//AD join is needed for AD table columns or for the OU scope
				// Mapping joins go to the front of the list, so ADSMUserGeneralDetails is joined
				// before the AD child joins that reference it.
				joinsList.add(0,splJoin);
				if(isExtraJoinNeeded){
					joinsList.add(1,extraJoin);
				}
			}
			// Report 53 puts the mailbox and mailbox size joins ahead of all others.
			if(reportId == 53){
				
				joinCrit = new Criteria(Column.getColumn(baseTableName,key),Column.getColumn("O365Mailboxes","EXT_OBJECT_ID"),QueryConstants.EQUAL);
				joinsList.add(0,new Join(baseTableName,"O365Mailboxes",joinCrit,2));
				joinCrit = new Criteria(Column.getColumn("O365Mailboxes",key),Column.getColumn("O365MailboxSize",key),QueryConstants.EQUAL);
				joinsList.add(1,(new Join("O365Mailboxes","O365MailboxSize",joinCrit,2)));
			}
			sq.addSelectColumn(Column.getColumn(baseTableName,key));
			for(Object join:joinsList){
				sq.addJoin((Join) join);
			}
			RVReqParams reqParams = new RVReqParams();
			reqParams.setRFConfig(rfConfig);
			Criteria criteria = new Criteria(Column.getColumn(baseTableName,"IS_DELETED"),true,QueryConstants.NOT_EQUAL);
			// IS_LICENSED must be true for report 44 and false for 45. Reports 53 and 78 add the
			// criteria from TableViewQueryHandler.waadInactiveUserReportCriteria when it returns
			// one.
			if(reportId == 44 || reportId == 45){
				criteria = criteria.and(new Criteria(Column.getColumn("O365Users","IS_LICENSED"),reportId.equals(44),QueryConstants.EQUAL));
			}
			else if(reportId == 53){
				Criteria inactiveUserCriteria = TableViewQueryHandler.waadInactiveUserReportCriteria(reqParams,(long) reportId.intValue());
				if(inactiveUserCriteria != null){
					criteria = criteria.and(inactiveUserCriteria);
				}
			}
			else if(reportId == 78){
				Criteria inactiveUserCriteria = TableViewQueryHandler.waadInactiveUserReportCriteria(reqParams,(long) reportId.intValue());
				if(inactiveUserCriteria != null){
					criteria = criteria.and(inactiveUserCriteria);
				}
			}
			if(reportsFilterCriteria != null){
				
				criteria = criteria.and(reportsFilterCriteria);
			}
			// Rows are tied to the domain's O365 account, and, when the report has an O365
			// counterpart, to the generation criteria O365ReportRefreshListener returns for it.
			Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			Long o365AccountId = (Long)o365AccProps.get("O365_ACCOUNT_ID");
			criteria = criteria.and(new Criteria(Column.getColumn("O365Users","O365_ACCOUNT_ID"),o365AccountId,QueryConstants.EQUAL));
			String ompReportName = O365ReportRefreshListener.O365ReportIdForADReport(reportId);
			if(ompReportName != null){
				Long ompReportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(ompReportName);
				Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, ompReportId);
				if(reportGenIdCriteria != null){
					criteria = criteria.and(reportGenIdCriteria);
				}
			}
			
			
			sq.setCriteria(criteria);
			
			System.out.println("Final Query for scheduled Automation task :: "+RelationalAPI.getInstance().getSelectSQL(sq));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows(baseTableName);
			Row r;
			
			//Collect the object ids from the query result
			while (it.hasNext()) {
				r = (Row) it.next();
				String guid = (String) r.get(key);
				guidList.add(guid);
			}
			reportLogger.log(Level.FINE, "Automation updateO365MgmtReport, filtered guid list: "+guidList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

    public static void updateMgmtCustomReport(Long loginID, Integer objectID, Integer reportId, String domainName, Row reportRow, ArrayList guidList, Long reportGenerationId, boolean isADGuid) {
        try {
            SelectQuery sq = null;
            
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginID);
            String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
            
            // objectID is the sub category passed in by runMgmtCustomReport; it selects the object
            // class whose base table is joined.
            ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectID);
           	String baseTableName = objClass.getBaseTable();
            String reportName = (String) reportRow.get("REPORT_NAME");
            String joinKey = "OBJECT_GUID";
            String key = joinKey;
            
            ArrayList domainList = new ArrayList();
			domainList.add(domainName);
			// The report's saved tab filters for this domain; the entry whose objectId equals
			// objectID supplies the database filters.
			JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(reportId, loginID, new JSONArray(), domainList, rb);
			JSONArray dbUpdatedFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails");
			
			ArrayList reportFilterTableNames = new ArrayList();
			reportFilterTableNames.add(baseTableName);
			Boolean isTempTableResult = Boolean.FALSE;
			
			// When the report uses per-run tables, joinKey becomes UNIQUE_ID and no generation
			// criteria is added, even if this generation recorded no table.
			if (useTableName(resultTableName)){
           		if (getResultAvailableForGenerationId(reportGenerationId) != null) {
           			resultTableName = getResultAvailableForGenerationId(reportGenerationId);
           		}
           		joinKey = "UNIQUE_ID";
           		isTempTableResult = Boolean.TRUE;
           	}
			
			ArrayList adTableNames = new ArrayList();
    		ObjectClass userObjClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
    		adTableNames.add(userObjClass.getBaseTable());
    		adTableNames.addAll(userObjClass.getChildTables());
    		adTableNames.addAll(userObjClass.getMultiValueTables());
    		// Non-AD runs of O365 user reports use OBJECT_ID on both sides. Other non-AD runs read
    		// the O365 identifier from the mapping table. AD runs of O365 user reports return
    		// IMMUTABLE_ID.
    		if(!isADGuid){			     			
    			if(Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)){    				
    				joinKey="OBJECT_ID";
    				key = "OBJECT_ID";
    			} else{
    				Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
		    		baseTableName = (String) keyProps.get("TABLE_NAME");
		    		key = (String) keyProps.get("ATTRIB_COLUMN_NAME");
    			}
    		}else if(Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)){
				joinKey="OBJECT_ID";
    			key = "IMMUTABLE_ID";
	    	}
			sq = new SelectQueryImpl(Table.getTable(resultTableName));

			Column col = Column.getColumn(resultTableName, "REPORT_GENERATION_ID");
			Criteria criteria = null;
			if(!isTempTableResult){
				criteria = new Criteria(col,reportGenerationId, 0);	
			}			
			// Multi-DC criteria are combined onto the generation criteria, which is null for
			// per-run tables.
			criteria = CustomReportUtil.getMultiDCReportFilterCriteria(criteria, reportGenerationId, reportId, objectID, rb);
			JSONObject dbFilterDetails = new JSONObject();
			Boolean isReportDBFiltersAvail = false;
             			
			for(int j =0; j < dbUpdatedFilters.length(); j++){
				JSONObject filterDetails = dbUpdatedFilters.getJSONObject(j);
				if(objectID == filterDetails.getInt("objectId")){
					dbFilterDetails = dbUpdatedFilters.getJSONObject(j);
					break;
				}
			}
			String isMemberOfOrMembers="";
			HashMap memberBasedCriteriaMap = new HashMap();
			ArrayList memberbasedCritList=new ArrayList();
			Boolean isMembersBasedListPresent=false;
				
			JSONArray dbFilters = dbFilterDetails.getJSONArray("filters");
			JSONArray reportDBFilters = new JSONArray();
			JSONArray tempdbFilters = new JSONArray();
			// Filters with filterLevel 1 are held back and applied last, with AND or OR taken from
			// processMatchCriteria of the first such filter. Example: the others give A and the
			// level-1 filters give B with "OR", so the result is (generation and A) or B.
			for(int j=0; j < dbFilters.length(); j++){
				if (dbFilters.getJSONObject(j).getInt("filterLevel") == 1){
					reportDBFilters.put(dbFilters.getJSONObject(j));
				}	else{
					tempdbFilters.put(dbFilters.getJSONObject(j));
				}
			}
			if(!reportDBFilters.isEmpty()){
					isReportDBFiltersAvail = true;				
					dbFilters = tempdbFilters;
			}
				HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, reportFilterTableNames, rb);
				Criteria dbFilterCriteria = (Criteria)dbCriteriaMap.get("dbFilterCriteria");
				isMemberOfOrMembers= (String)dbCriteriaMap.get("isMemberOfOrMembers");
				if(criteria!=null){
					criteria = criteria.and(dbFilterCriteria);
				}else{
					criteria = dbFilterCriteria;
				}
				memberbasedCritList = (ArrayList)dbCriteriaMap.get("memberbasedCritList");
				isMembersBasedListPresent= (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
				
				if(isReportDBFiltersAvail){
					HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, reportFilterTableNames, rb);
					Criteria reportDBFilterCriteria = (Criteria)dbCriteriaMap1.get("dbFilterCriteria");
					// The member/memberOf mode found in the ordinary filters wins; the level-1
					// filters supply it only when none was found.
					if(isMemberOfOrMembers.equalsIgnoreCase("")){
						isMemberOfOrMembers= (String)dbCriteriaMap1.get("isMemberOfOrMembers");
					}
					if(criteria!=null){
						if(reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")){
							criteria = criteria.and(reportDBFilterCriteria);
						}else{
							criteria = criteria.or(reportDBFilterCriteria);
						}
					}else{
						criteria = reportDBFilterCriteria;
					}
					memberbasedCritList.addAll((ArrayList)dbCriteriaMap1.get("memberbasedCritList"));
					if(!isMembersBasedListPresent){
						isMembersBasedListPresent= (Boolean)dbCriteriaMap1.get("isMembersBasedListPresent");
					}					
				}
				memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
				memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
			
			String mainTableName = resultTableName;
			// The object base table is inner joined on joinKey and then becomes the table that the
			// remaining filter tables join to.
			if (baseTableName != null) {
				Join join = new Join(Table.getTable(resultTableName), Table.getTable(baseTableName), new String[] {joinKey}, new String[] {joinKey}, Join.INNER_JOIN);
				sq.addJoin(join);
				mainTableName = baseTableName;
			}
			for (int i = 0; i < reportFilterTableNames.size(); i++) {
				String tableName = (String) reportFilterTableNames.get(i);
				if (tableName.equals("ADSMGPOVersions")) {
					Join join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[] {joinKey,"DOMAIN_CONTROLLER_NAME"}, new String[] {joinKey,"DOMAIN_CONTROLLER_NAME"}, Join.INNER_JOIN);
					sq.addJoin(join);
				} else if (tableName.equals("ADSMWMIFilters")) {
					// WMI filters are reached through the GPO details table
					Join join = new Join(Table.getTable("ADSMGPODetails"), Table.getTable(tableName), new String[] {"WMI_ID"}, new String[] {joinKey}, 1);
					sq.addJoin(join);
				} else if (!sq.getTableList().contains("ADSMLinkedAttrMemberDetails") && (baseTableName == null || !tableName.equalsIgnoreCase(baseTableName))) {
					String tableJoinKey = joinKey;
					if (tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")) {
						if (isMemberOfOrMembers.equalsIgnoreCase("memberOf")) {
							tableJoinKey = "BACKLINK_OBJECT_ID";
						}else {
							tableJoinKey = "FRONTLINK_OBJECT_ID";
						}
					}
					
					Join join = new Join(Table.getTable(mainTableName), Table.getTable(tableName), new String[] {joinKey}, new String[] {tableJoinKey}, 1);
					if(!tableName.equalsIgnoreCase("ADSMReplErrorDetails")){
						sq.addJoin(join);
					}
				}
			}
			// GUIDs are then read from the baseTableName rows under key.
			sq.addSelectColumn(Column.getColumn(resultTableName, joinKey));
			sq.addSelectColumn(Column.getColumn(baseTableName, joinKey));
			sq.addSelectColumn(Column.getColumn(baseTableName, key));
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObj.getRows(baseTableName);
			while(it.hasNext()){
				Row r = (Row)it.next();
				String guid = (String)r.get(key);
				guidList.add(guid);
			}
			reportLogger.log(Level.FINE, "Automation updateMgmtCustomReport, filtered guid list: " + guidList);
		} catch (Exception e) {
			e.printStackTrace();
		}   
        return;
    }

    public static void updateMgmtReport(Long loginID, Integer reportID, String domainName, Row reportRow, ArrayList guidList, Long reportGenerationId, Criteria reportsFilterCriteria, ArrayList<String> tableNames, boolean isADGuid) {
    	updateMgmtReport(loginID, reportID, domainName, reportRow, guidList, reportGenerationId, reportsFilterCriteria, tableNames, isADGuid, null);
    }

    public static void updateMgmtReport(Long loginId, Integer reportId, String domainName, Row reportRow, ArrayList guidList, Long generationId, Criteria reportsFilterCriteria, ArrayList<String> tableNames, boolean isADGuid, ReportFilterConfig reportFilterConfig)
    {
        DataSet dataSet = null;
        Connection connection = null;

        try
        {
            String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
            String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
            String reportName = (String) reportRow.get("REPORT_NAME");
            
            String joinKey = "OBJECT_GUID";
            String key = "OBJECT_GUID";
            Boolean isTempTableResult = false;

            if(ReportHandler.useTableName(resultTableName)){ // get result table of particular generation id if temp table is used
                if(getResultAvailableForGenerationId(generationId) != null){
                    resultTableName = getResultAvailableForGenerationId(generationId);
                }
                joinKey = "UNIQUE_ID";
                isTempTableResult = true;
            }
            
            ArrayList adTableNames = new ArrayList();
            ObjectClass userObjClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
            adTableNames.add(userObjClass.getBaseTable());
            adTableNames.addAll(userObjClass.getChildTables());
            adTableNames.addAll(userObjClass.getMultiValueTables());

            if (!isADGuid) {
                if (Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)) {
                    joinKey = "OBJECT_ID";
                    key = "OBJECT_ID";
                } else {
                    Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
                    baseTableName = (String) keyProps.get("TABLE_NAME");
                    key = (String) keyProps.get("ATTRIB_COLUMN_NAME");
                }
            } else if (Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)) {
                joinKey = "OBJECT_ID";
                key = "IMMUTABLE_ID";
            }


            Column col = Column.getColumn(resultTableName, "REPORT_GENERATION_ID");
            Criteria criteria = null;

            if (!resultTableName.equals("O365UserReportResult") && !isTempTableResult) { // should not add when temp table result is used
                criteria = new Criteria(col, generationId, 0);
            }
            // When no generation criteria applies, the caller's filter criteria becomes the whole
            // criteria.
            if (criteria == null && reportsFilterCriteria != null) {
                criteria = reportsFilterCriteria;
            } else if (reportsFilterCriteria != null) {
                criteria = criteria.and(reportsFilterCriteria);
            }

            boolean isADJoinRequired = false;
            // A single-valued excludeADUser input set to "true" forces ADSMUserGeneralDetails into
            // the joins.
            if (reportFilterConfig != null) {
                for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                    if (!admpInput.getIsMultiple()) {
                        if (admpInput.getName().equalsIgnoreCase("excludeADUser")) {
                            isADJoinRequired = Boolean.valueOf(admpInput.getValue());
                        }
                    }
                }
            }

            if (isADJoinRequired && !tableNames.contains("ADSMUserGeneralDetails")) {
                tableNames.add("ADSMUserGeneralDetails");
            }


            ArrayList<Join> joinList = new ArrayList<Join>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
            for (String tableName : tableNames) {
                // For O365 user reports, AD tables are reached through ADSMUserGeneralDetails,
                // joined from IMMUTABLE_ID to the mapping column. AD child tables join from it on
                // UNIQUE_ID and are added after all other joins through joinList.
                if (Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)) {
                    if (adTableNames.contains(tableName)) {

                        Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
                        String mapKey = (String) keyProps.get("ATTRIB_COLUMN_NAME");
                        if (tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
                            Join join = new Join(baseTableName, tableName, new String[]{"IMMUTABLE_ID"}, new String[]{mapKey}, 2);
                            sq.addJoin(join);
                        } else {
                            if (!tableNames.contains("ADSMUserGeneralDetails")) {
                                Join join = new Join(baseTableName, "ADSMUserGeneralDetails", new String[]{"IMMUTABLE_ID"}, new String[]{mapKey}, 2);
                                sq.addJoin(join);
                            }

                            Join join = new Join("ADSMUserGeneralDetails", tableName, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
                            joinList.add(join);
                        }
                    } else if (!tableName.equalsIgnoreCase(baseTableName)) {
                        if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                            Join join = new Join(baseTableName, tableName, new String[]{"OBJECT_ID"}, new String[]{"EXT_OBJECT_ID"}, 2);
                            sq.addJoin(join);
                        } else {
                            Join join = new Join(baseTableName, tableName, new String[]{joinKey}, new String[]{joinKey}, 2);
                            sq.addJoin(join);
                        }
                    }
                } else {
                    // For other reports each filter table joins the base table on joinKey with
                    // join type 1.
                    if (!tableName.equalsIgnoreCase(baseTableName)) {
                        Join join = new Join(baseTableName, tableName, new String[]{joinKey}, new String[]{joinKey}, 1);
                        sq.addJoin(join);
                    }
                }
            }


            for (Join join: joinList){
                sq.addJoin(join);
            }

            sq.addSelectColumn(Column.getColumn(baseTableName, joinKey));
            sq.addSelectColumn(Column.getColumn(baseTableName, key));
            // Non-AD runs on ADSMUserGeneralDetails without per-run tables also select UNIQUE_ID.
            if (!isADGuid && !isTempTableResult && baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
                sq.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
            }

            boolean notInAnyGroup = false;
            if (reportFilterConfig != null) {
                notInAnyGroup = reportFilterConfig.getNotInAnyGroup(reportFilterConfig.getInputList());
            }

            if (!resultTableName.equals("O365UserReportResult") && !notInAnyGroup) { // O365UserReportResult join will not be added
                // The result table is joined on joinKey, except for O365UserReportResult or when
                // the filter asks for users in no group.
                sq.addSelectColumn(Column.getColumn(resultTableName, joinKey));
                sq.addJoin(new Join(baseTableName, resultTableName, new String[]{joinKey}, new String[]{joinKey}, 2));
            }

            if (reportFilterConfig != null){
                reportFilterConfig.getQueryForNotMemberOf(sq, baseTableName, joinKey);

                // For the users-not-in-group report with notInAnyGroup set, a derived table from
                // ReportResultUtil.getIntersectSubquery is joined instead. That class is loaded by
                // name and its static method invoked reflectively, and rvcFiltersArray supplies
                // one input id per multi-valued input.
                if (reportId.equals(ReportsUtil.USERS_NOT_IN_GROUP_ID) && notInAnyGroup){

                    JSONArray rvcFiltersArray = new JSONArray();
                    String RESULT_TABLE_KEY  = "UNIQUE_ID";
                    ReportHandler.getrvcFiltersArray(reportFilterConfig,rvcFiltersArray);
                    Class reportResultUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil");
                    Method reportResultUtilMethod = reportResultUtilClassName.getMethod("getIntersectSubquery",JSONArray.class,String.class,Long.class,String.class,boolean.class);
                    SelectQuery derivedQuery = (SelectQuery)reportResultUtilMethod.invoke(null,rvcFiltersArray,resultTableName,generationId,RESULT_TABLE_KEY,isTempTableResult);
                    DerivedTable derivedTable = new DerivedTable(resultTableName, derivedQuery);
                    sq.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[]{joinKey}, new String[]{joinKey}, 2));

                }
            }

            if (baseTableName.equals("O365Users")) {
                // O365Users queries add an IS_DELETED condition with comparator 1, the domain's
                // O365 account, the counterpart generation criteria, and the conditions for
                // reports 44, 45, 53 and 78.
                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), true, 1);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), true, 1));
                }

                Properties o365AccProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
                Long o365AccountId = (Long) o365AccProps.get("O365_ACCOUNT_ID");
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0));

                String ompReportName = O365ReportRefreshListener.O365ReportIdForADReport(reportId);
                if (ompReportName != null) {
                    Long ompReportId = com.calvodex.o365.server.reports.handler.ReportHandler.getReportId(ompReportName);
                    Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, ompReportId);
                    if (reportGenIdCriteria != null) {
                        criteria = criteria.and(reportGenIdCriteria);
                    }
                }

                if (reportId.intValue() == 53) {
                    Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, "OBJECT_ID"), Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"), 0);
                    sq.addJoin(new Join(baseTableName, "O365Mailboxes", joinCrit, 2));
                    joinCrit = new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), Column.getColumn("O365MailboxSize", "OBJECT_ID"), 0);
                    sq.addJoin(new Join("O365Mailboxes", "O365MailboxSize", joinCrit, 2));
                }

                RVReqParams reqParams = new RVReqParams();
                reqParams.setRFConfig(reportFilterConfig);

                if ((reportId.intValue() == 44) || (reportId.intValue() == 45)) {
                    criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "IS_LICENSED"), reportId.equals(Integer.valueOf(44)), 0));
                } else if (reportId.intValue() == 78) {
                    Criteria inactiveUserCriteria = TableViewQueryHandler.waadInactiveUserReportCriteria(reqParams, (long) reportId.intValue());
                    if (inactiveUserCriteria != null) {
                        criteria = criteria.and(inactiveUserCriteria);
                    }
                } else if (reportId.intValue() == 53) {
                    Criteria inactiveUserCriteria = TableViewQueryHandler.waadInactiveUserReportCriteria(reqParams, (long) reportId.intValue());
                    if (inactiveUserCriteria != null) {
                        criteria = criteria.and(inactiveUserCriteria);
                    }
                }
            }
            sq.setCriteria(criteria);
            System.out.println("Final Query for scheduled Automation task :: "+RelationalAPI.getInstance().getSelectSQL(sq));

            // The users-not-in-group report is read through RelationalAPI as a DataSet, taking
            // OBJECT_GUID by column name; other reports read key from the base table rows. The
            // connection is closed in finally.
            if(reportId.equals(ReportsUtil.USERS_NOT_IN_GROUP_ID)){
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(sq, connection);
                while(dataSet.next()){
                    guidList.add(dataSet.getValue("OBJECT_GUID"));
                }
            }else{
                DataObject dataObj = CommonUtil.getPersistence().get(sq);
                Iterator it = dataObj.getRows(baseTableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String guid = (String) row.get(key);
                    guidList.add(guid);
                }
            }
            reportLogger.log(Level.FINE, "Automation updateMgmtReport, filtered guid list: " + guidList);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    public static void runAuditReports(String schedulerName, Long scheduleId, Long loginId,
    		long startTime, long endTime, ArrayList techList, ArrayList mailIds, String fileDir, String attachmentType, String format){
    	
    	// The folder is created or emptied before the try, so a failure there reaches the caller.
    	String filePath = createAuditDirectory(schedulerName, fileDir);
    	Map<String, String> mailStatusMap;
        try{
            AuditTask listener = null;
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            // Report 7003's row supplies the audit export class.
            DataObject obj = ReportHandler.getReportDetails(7003);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String)r.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            // The login's Audit column view, or the default one, decides the exported attribute
            // ids: each view column is matched by table and column name to an attribute row.
            Long cvId = ColumnConfiguration.getCVId("Audit", loginId);
            if(cvId == null){
            	cvId = ColumnConfiguration.getDefaultCvId("Audit");
            }
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
            Iterator itr = viewColumnList.iterator();
            ArrayList selColList = new ArrayList();
            DataObject reportsDO = ReportAttributeHandler.getInstance().getViewColumnDO(7003,loginId);
            while(itr.hasNext()){
            	HashMap details = (HashMap)itr.next();
            	Criteria cri = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), (String)details.get("TABLE_NAME"), 0);
            	cri = cri.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), (String)details.get("COLUMN_NAME"), 0));
            	Row attrRow = reportsDO.getRow("ADSMAttributeDetails", cri);
            	if(attrRow != null){
               	  selColList.add((Integer)attrRow.get("ATTRIB_ID"));
            	}
            }
            listener = (AuditTask) classToInvoke.newInstance();
            
            // A true export result sends the mail with null report lists; a false one sends empty
            // lists.
            if(listener.exportReport(schedulerName, filePath, attachmentType, format, techList, loginId, startTime, endTime, selColList, rb)){
            	mailStatusMap = SendMailAPI.sendAttachedMail(mailIds, schedulerName, filePath, scheduleId, rb, "ADSMAuditScheduler", null, null, loginId);
            }
            else{
            	mailStatusMap = SendMailAPI.sendAttachedMail(mailIds, schedulerName, filePath, scheduleId, rb, "ADSMAuditScheduler", new ArrayList(), new ArrayList(), loginId);
            }
            NotificationHistoryAuditUtil.auditNotificationHistory(
            		schedulerName, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "Schedule Audit Report", loginId.longValue(), "ALL DOMAINS", schedulerName, mailStatusMap, mailIds);
            
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    public static String createAuditDirectory(String schedulerName, String fileDir){
		String filePath = null;
		// Spaces are removed from the scheduler name; "Weekly Audit" under dir D becomes
		// D/audit/reports/WeeklyAudit with the platform separator. An existing folder has its
		// top-level entries deleted.
		schedulerName = schedulerName.replaceAll(" ", "");
		filePath = fileDir+ File.separator +"audit"+File.separator+"reports"+File.separator+schedulerName;
		File file = new File(filePath);
		if(!file.exists()){
			file.mkdirs();
		}else{
			File[] fList = file.listFiles();
			for (int i = 0; i < fList.length; i++) {
				fList[i].delete();
			}
		}
		return filePath;
	}

    /*get generation id for syncronization report*/
    
    public static Long getLastSyncReplReportId(Integer reportId, Long loginId, String domainName){
    	Long generationId = null;
    	String objectTable = "ADSMObjectGenerationDetails";
		String domainTable = "ADSMReportDomainDetails";
		try{
			// Newest SYNC_REPL_REPORT_GENERATION run of the report for the domain, through the
			// domain details join, for any login; null when none exists.
			SelectQuery sq = new SelectQueryImpl(Table.getTable(objectTable));
			sq.addJoin(new Join(Table.getTable(objectTable), Table.getTable(domainTable), new String[]{"REPORT_GENERATION_ID"}, new String[]{"REPORT_GENERATION_ID"}, 1));
			Criteria crit = new Criteria(Column.getColumn(objectTable, "REPORT_ID"), reportId, 0);
			crit = crit.and(new Criteria(Column.getColumn(objectTable, "REPORT_GENERATION_TYPE"), SYNC_REPL_REPORT_GENERATION, 0));
			crit = crit.and(new Criteria(Column.getColumn(domainTable, "DOMAIN_NAME"), domainName, 0));
			sq.setCriteria(crit);
			sq.addSelectColumn(new Column(objectTable, "*"));
			sq.addSelectColumn(new Column(domainTable, "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn(objectTable, "CREATION_TIME"), Boolean.FALSE));
			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if(!dObj.isEmpty()){
				Row r = dObj.getFirstRow(objectTable);
				generationId = (Long)r.get("REPORT_GENERATION_ID");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return generationId;
    }

    public static String getResultAvailableForGenerationId(Long generationId){
        String tableName = null;
        try{
            // Returns the run row's TABLENAME, which is null when the row is missing or the column
            // is unset.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "*"));
            SortColumn sort = new SortColumn(Column.getColumn("ADSMObjectGenerationDetails", "CREATION_TIME"), false);
            query.addSortColumn(sort);
            query.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails","REPORT_GENERATION_ID"),generationId,0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMObjectGenerationDetails");
                tableName = (String) row.get("TABLENAME");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return tableName;
    }

    public static JSONArray getMultivaluesFilter(Integer reportID)
    {
        // The default view (type 1) always comes first. Type 2 for member and type 3 for memberOf
        // are added when the report has such attributes in the member-of or group-member tables,
        // and grouping by LDAP name adds each at most once.
        JSONArray viewList = new JSONArray();
        Connection connection=null; DataSet dataset=null;
        JSONObject obj=new JSONObject();
        obj.put("type",1);
        obj.put("value","admp.reports.group_reports.drop_down.view_type.default_view");
        viewList.put(obj);
        try
        {
            SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
            selectQuery.addJoin(new Join(Table.getTable("ADSMTotalReports"), Table.getTable("ADSMAttributeDetails"), new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            selectQuery.addGroupByColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            Criteria criteria=new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),new String[]{"member","memberOf"},8);
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMTotalReports","REPORT_ID"),reportID,0));
            ArrayList<String> tableList=new ArrayList<String>();
            for(String table:LinkedAttributesUtil.MEMBEROF_TABLES)
            {
                tableList.add(table);
            }
            tableList.add("ADSMGroupMembers");
            criteria=criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"),tableList.toArray(),8));
            selectQuery.setCriteria(criteria);
            RelationalAPI relationalAPI=RelationalAPI.getInstance();
            connection=relationalAPI.getConnection();
            dataset=relationalAPI.executeQuery(selectQuery,connection);
            while(dataset.next())
            {
                String ldapName= dataset.getValue("ATTRIB_LDAP_NAME").toString();
                if(ldapName.equalsIgnoreCase("member"))
                {
                    obj=new JSONObject();
                    obj.put("type",2);
                    obj.put("value","admp.reports.group_reports.drop_down.view_type.members_view");
                    viewList.put(obj);
                }
                else  if(ldapName.equalsIgnoreCase("memberOf"))
                {
                    obj=new JSONObject();
                    obj.put("type",3);
                    obj.put("value","admp.reports.group_reports.drop_down.view_type.member_of_view");
                    viewList.put(obj);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }finally
        {
            DBUtil.closeDataSetAndConnection(dataset,connection);
        }
        return viewList;
    }

    public static void getrvcFiltersArray(ReportFilterConfig reportFilterConfig,JSONArray rvcFiltersArray){
        try
        {
            // For each multi-valued input, the SID_STRING option locates the mapping row among the
            // scheduler's input rows. Its UNIQUE_VALUE_MAPPING becomes the key of a one-entry
            // object whose value is "INPUT_ID"; without a row, a counter starting at 0 supplies
            // the key. sidStr is not reset between inputs, so an input without SID_STRING reuses
            // the previous one.
            String sidStr = "";
            Long inputId = 0L;
            Long scheduleId = reportFilterConfig.getScheduleId();
            String inputTableName = "ADSMReportObjectDNDetails";

            // ListenerUtil is loaded by name and its static method is invoked reflectively,
            // returning the input rows of this schedule.
            Class listenerUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil");
            Method listenerUtilMethod   = listenerUtilClassName.getMethod("getInputIdForSchedulerReportResult", new Class[]{Integer.class,Long.class,String.class});
            DataObject dataObject  = (DataObject)listenerUtilMethod.invoke(null,new Object[]{reportFilterConfig.getReportId(),scheduleId,inputTableName});
            for (AdmpInput admpInput : reportFilterConfig.getInputList())
            {
                if (admpInput.getIsMultiple())
                {
                    for(FcOption fcOption :admpInput.getMultipleInput())
                    {
                        if(fcOption.getLabel().equalsIgnoreCase("SID_STRING"))
                        {
                            sidStr = fcOption.getValue();
                        }
                    }
                    JSONObject inputs = new JSONObject();
                    Row row = dataObject.getRow(inputTableName, new Criteria(Column.getColumn(inputTableName, "SID_STRING"),sidStr,0));
                    if(row == null){
                        inputs.put(String.valueOf(inputId++),"INPUT_ID");
                    }
                    else{
                        inputs.put(String.valueOf(row.get("UNIQUE_VALUE_MAPPING")),"INPUT_ID");
                    }
                    rvcFiltersArray.put(inputs);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static Long getRecentlyGeneratedId(Integer reportId,Long loginId, String domainName, Integer reportGenerationType, Long statusValue) {
        // Returns -1, not null, when no run matches; a null statusValue leaves STATUS unfiltered.
        Long generationId = -1L;

        String objectTable = "ADSMObjectGenerationDetails";
        String domainTable = "ADSMReportDomainDetails";  
        try {
                
            SelectQuery sq = new SelectQueryImpl(Table.getTable(objectTable));
            sq.addJoin(new Join(Table.getTable(objectTable), Table.getTable(domainTable), new String[] { "REPORT_GENERATION_ID" }, new String[] { "REPORT_GENERATION_ID" }, 1));
            Criteria crit = new Criteria(Column.getColumn(objectTable, "REPORT_ID"), reportId, 0);
            crit = crit.and(new Criteria(Column.getColumn(objectTable, "REPORT_GENERATION_TYPE"), reportGenerationType, 0));
            crit = crit.and(new Criteria(Column.getColumn(objectTable, "LOGIN_ID"), loginId, 0));
            crit = crit.and(new Criteria(Column.getColumn(domainTable, "DOMAIN_NAME"), domainName, 0));
            if(statusValue != null) {
                crit = crit.and(new Criteria(Column.getColumn(objectTable, "STATUS"), statusValue, 0));
            }
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(objectTable, "*"));
            sq.addSelectColumn(Column.getColumn(domainTable, "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn(objectTable, "CREATION_TIME"), Boolean.FALSE.booleanValue()));
            
            DataObject dObj  = CommonUtil.getPersistence().get(sq);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow(objectTable);
                generationId = (Long)r.get("REPORT_GENERATION_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return generationId;
        
    }

    public static void deleteFSMReportGenerationDetails(String domainName) {
        
        try {
            
            String objectGenerationTable = "ADSMObjectGenerationDetails";
            String reportDomainDetailsTable = "ADSMReportDomainDetails";
            
            // Deletes runs of the two permission reports, whose ids are passed as strings, that
            // have type ADEXPLORER_OBJECT_GENERATION and STATUS in {0}. A domain name narrows the
            // delete through the domain details join; null deletes for all domains.
            Criteria crit = new Criteria(Column.getColumn(objectGenerationTable, "REPORT_ID"), new String[] {String.valueOf(ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID), String.valueOf(ReportsUtil.AD_OBJECTS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID)}, 8);
            crit = crit.and(new Criteria(Column.getColumn(objectGenerationTable, "REPORT_GENERATION_TYPE"), ADEXPLORER_OBJECT_GENERATION, 0));
            crit = crit.and(new Criteria(Column.getColumn(objectGenerationTable, "STATUS"), new Long[] {Long.valueOf(0L)}, 8));
            
            DeleteQuery query = new DeleteQueryImpl(objectGenerationTable);
            if(domainName != null) {
                query.addJoin(new Join(Table.getTable(objectGenerationTable), Table.getTable(reportDomainDetailsTable), new String[] { "REPORT_GENERATION_ID" }, new String[] { "REPORT_GENERATION_ID" }, 1));
                crit = crit.and(new Criteria(Column.getColumn(reportDomainDetailsTable, "DOMAIN_NAME"), domainName, 0));
            }
            query.setCriteria(crit);
            DataAccess.delete(query);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Map<String, Object>> runACCReports (Long loginId, Integer reportID, Long schedule_id, String domainName, ArrayList<AdmpInput> inputList, ACCObject accObject) {
        ArrayList <Map<String, Object>> resultRows = new ArrayList <Map<String, Object>> ();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            ArrayList<String> containerList =  new ArrayList<String>();
            // The whole domain is the scope: its default naming context is the only container.
            containerList.add(DomainUtil.getDefaultNamingContext(domainName));

            Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(accObject.getCreatedBy(),ACCConstants.ACC_ACTION_ID);

            DataObject obj = getReportDetails(reportID);
        
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String)r.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            ReportTask listener = (ReportTask)classToInvoke.newInstance(); 
            listener.setRb(rb);
            listener.init(r);
            listener.setOnClickText("");// for scheduler
            listener.setIsScheduler(true);
            listener.setDelegatedDomainOUMap(delegatedDomainOUMap);

            ReportFilterConfig rfConfig=new ReportFilterConfig();
            rfConfig.setRb(rb);
            rfConfig.initForACC(reportID, schedule_id, loginId, inputList);
            listener.setReportFilterConfig(rfConfig);
            
            // The campaign's object type picks the general details table used for OU checks and
            // the OBJECT_CLASS value used in the index query; the two tests compare against
            // different constants.
            String generalDetailsTable = accObject.getObjectType().equals(LinkedAttributesUtil.USER_TYPE_ID) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";
            String campaignObjectType =  accObject.getObjectType().equals(ACCConstants.USER_OBJECT) ? "User" : "Group";
            try {
                Hashtable domainsAndOUs = HDTDomainHandler.getDomainsAndOUs(loginId);
                Hashtable dnDomainNameMap = (Hashtable)domainsAndOUs.get("dnDomainNameMap");
                reportLogger.log(Level.INFO, "Generating the Report for the Access Certification Campaign ID :" + accObject.getCampaignId() + " Report Id  : " + reportID);
                listener.executeTask(containerList,dnDomainNameMap,rfConfig);
                Long generationId = listener.getGenerationId();
                ESQueryBuilder colFilterQueryBuilder= null;
                Criteria reportFilterCrit=null, reportColumnCrit=null;
                ArrayList reportFilterTableNames = new ArrayList (); 
                reportFilterCrit=listener.getScheduledReportFilterCriteria(reportFilterCrit, rfConfig, reportFilterTableNames );
                colFilterQueryBuilder=rfConfig.getColFilterQueryBuilder(domainName, loginId, rb);

                if (reportFilterCrit == null) {
                    reportFilterCrit = (reportColumnCrit != null) ? reportColumnCrit : null;
                } else {
                    reportFilterCrit = (reportColumnCrit != null) ? reportFilterCrit.and(reportColumnCrit) : reportFilterCrit;
                }
            
                // The index query always includes OBJECT_CLASS, ANDed with the column filter when
                // one exists.
                if (colFilterQueryBuilder != null) {
                    colFilterQueryBuilder =  ESQueryBuilder.getESQueryBuilder(colFilterQueryBuilder, new ESQueryBuilder("OBJECT_CLASS", campaignObjectType, 0), "AND");
                } else {
                    colFilterQueryBuilder =  new ESQueryBuilder("OBJECT_CLASS", campaignObjectType, 0) ;
                }

                Integer count = getSIDReportCount(generationId, reportFilterTableNames, reportFilterCrit, listener.getResultTableName(), rfConfig,colFilterQueryBuilder,"",null);
                reportLogger.log(Level.INFO, "Generated Report Total Count :: " + count);

                Criteria ouCriteria = null;
                // Non-admin logins get an OU criteria from their delegated OUs for the campaign
                // action; the admin login leaves it null.
                if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                    ADMPAuthObject authObject = new ADMPAuthObject(loginId);
                    HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ACCConstants.ACC_ACTION_ID, authObject);
                    HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, ACCConstants.ACC_ACTION_ID, true, authObject);
                    ouCriteria = OUUtil.getOUCriteriaForExludedOus(generalDetailsTable, ouAndExcludeMap, ACCConstants.ACC_ACTION_ID, true);
                }

                ArrayList <String> preselectedGuids = accObject.getSelectedGuids();
                // Admin with all objects selected: one search fetches all count rows. Otherwise
                // pages of 1500 are read, e.g. count 3200 starts at 0, 1500 and 3000. Each page is
                // cut to the preselected GUIDs unless all objects are selected, then to GUIDs
                // passing the OU criteria in the database, and only rows whose OBJECT_GUID
                // survives are kept.
                if (ouCriteria == null && accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION)) {
                    ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions");
                    ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, 0);
                    if (colFilterQueryBuilder != null) {
                        queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "AND");
                    }
                    esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
                    JSONObject scrollProps = new JSONObject();
                    scrollProps.put("count", count);
                    esSearchRetriever.setRange(0, count); 
                    esSearchRetriever.setSearchAfterObjs(scrollProps);
                    resultRows = esSearchRetriever.searchAndRetrieveAsList();

                } else {                    
                    int chunkSize = 1500;
                    for (int i = 0; i < count; i += chunkSize) {
                        
                        ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions");
                        ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, 0);
                        if (colFilterQueryBuilder != null) {
                            queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colFilterQueryBuilder, "AND");
                        }

                        esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
                        JSONObject scrollProps = new JSONObject();
                        scrollProps.put("count", count);
                        esSearchRetriever.setRange(i, chunkSize);
                        esSearchRetriever.setSearchAfterObjs(scrollProps);
                        ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
                        
                        ArrayList <String> selectedGUIds = new ArrayList<String> ();
                        for (Map<String, Object> resultMap : resultList) {
                            selectedGUIds.add((String)resultMap.get("OBJECT_GUID"));
                        }
                    
                        if (!accObject.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION)) {
                            selectedGUIds.retainAll(preselectedGuids);
                        }

                        boolean isOURestricted = ouCriteria != null;
                        if (isOURestricted) {
                            selectedGUIds = filterOUAuthorisedGUIDS (selectedGUIds, generalDetailsTable, ouCriteria);
                        }

                        for (Map<String, Object> resultMap : resultList) {
                            String objectGuid = (String)resultMap.get("OBJECT_GUID");
                            if (!selectedGUIds.contains(objectGuid)) {
                                continue;
                            }
                            resultRows.add(resultMap);
                        }
                    }
                }

                reportLogger.log(Level.INFO, "ACC NTFS Report Completed for campaign Id :: " + accObject.getCampaignId() + "  Filtered Result count :: "+resultRows.size());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
           // shutDownQueue runs after the inner try whether or not it failed.
           listener.shutDownQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultRows;
    }

    public static ArrayList<String> filterOUAuthorisedGUIDS (ArrayList<String> availableGUIDs, String detailsTableName, Criteria ouCriteria) {
        ArrayList<String> resultGuids = new ArrayList <String> ();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTableName));
            selectQuery.addSelectColumn(Column.getColumn(detailsTableName, "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(detailsTableName, "OBJECT_GUID"));
     
            // One query returns those GUIDs of availableGUIDs whose detail rows satisfy
            // ouCriteria; the list is empty on failure.
            Criteria criteria = new Criteria(Column.getColumn(detailsTableName, "OBJECT_GUID"), availableGUIDs.toArray(), 8);
            criteria = criteria.and(ouCriteria);
            selectQuery.setCriteria(criteria);

            DataObject dataObject  = CommonUtil.getPersistence().get(selectQuery);
            Iterator <Row> iterator = dataObject.getRows(detailsTableName);

            while (iterator.hasNext()) {
                Row row = iterator.next();
                resultGuids.add((String)row.get("OBJECT_GUID"));
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
        return resultGuids;
    }

    public static boolean isAuthorizedGenerationId(Long generationId, Long loginId) {
        
        try {
            // true only when a run row exists with both this id and this login; any error gives
            // false.
            Criteria criteria = new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0);
            criteria = criteria.and((new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "LOGIN_ID"), loginId, 0)));

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMObjectGenerationDetails", criteria);

            Row row = dataObj.getRow("ADSMObjectGenerationDetails", criteria);
            if (row == null) {
                return false;
            } 
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void fillSecurityMitigationHash() {
 
        try {
            String ADSMSecurityRiskMitigationDetails = "ADSMSecurityRiskMitigationDetails";
            String ADSMSecurityRiskRemediationDetails = "ADSMSecurityRiskRemediationDetails";

            // Mitigation rows are joined with their remediation steps and sorted by PRIORITY_ID
            // ascending. Each mitigation row becomes a Properties keyed by its REPORT_ID, with its
            // steps picked out in memory by REMEDIATION_ID; a later row with the same REPORT_ID
            // replaces an earlier one.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSMSecurityRiskMitigationDetails));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.addJoin(new Join(ADSMSecurityRiskMitigationDetails, ADSMSecurityRiskRemediationDetails,
                new String[] {"UNIQUE_ID"}, new String[] {"REMEDIATION_ID"},1));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ADSMSecurityRiskRemediationDetails, "PRIORITY_ID"), true));

            DataObject dataObject  = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty())
            {
                Iterator itr = dataObject.getRows(ADSMSecurityRiskMitigationDetails);
                Properties securityMitigationProps = null;
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    Long uniqueId = (Long)row.get("UNIQUE_ID");
                    Integer reportId = (Integer)row.get("REPORT_ID");
                    securityMitigationProps = new Properties();
                    securityMitigationProps.put("RECOMMENDATION_DETAILS", row.get("RECOMMENDATION_DETAILS"));
                    securityMitigationProps.put("COMPROMISE_DETAILS", row.get("COMPROMISE_DETAILS"));
                    Iterator remediationStepItr = dataObject.getRows(ADSMSecurityRiskRemediationDetails, new Criteria(Column.getColumn(ADSMSecurityRiskRemediationDetails, "REMEDIATION_ID"), uniqueId, 0));
                    securityMitigationProps.put("REMEDIATION_STEPS", fillSecurityRemediationSteps(remediationStepItr));
                    securityMitigationHash.put(reportId, securityMitigationProps);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static HashMap<String, ArrayList<String>> fillSecurityRemediationSteps(Iterator remediationStepItr) {
        HashMap<String, ArrayList<String>> remediationMap = new HashMap<String, ArrayList<String>>();
        String key = null;
        Integer type = null;
        String remediationStep = null;
        ArrayList<String> list = null;
        // Groups steps by the name from getType, keeping iterator order. Example: types 1, 1, 3
        // with steps a, b, c give POWERSHELL_CMDS [a, b] and USECASE_IMG [c].
        while(remediationStepItr.hasNext()) {
            Row row = (Row)remediationStepItr.next();
            type = (Integer)row.get("TYPE");
            key = getType(type);
            remediationStep = (String)row.get("STEP");
            list = new ArrayList<String>();
            if(remediationMap.containsKey(key)) {
                list = remediationMap.get(key);                
            } 
            list.add(remediationStep);
            remediationMap.put(key, list);
        }
        return remediationMap;
    }

    private static String getType(Integer type) {

        // Types 1 and 2 have their own group names; every other value falls into USECASE_IMG.
        switch (type) {
            case 1:
                return "POWERSHELL_CMDS";
            case 2:
                return "ADMP_SUGGESTIONS";
            default:
                return "USECASE_IMG";
        }
    }

    public static Properties getSecurityMitigationDetails(Integer reportId) {
        Properties securityMitigationProps = null;
        try {
            // Built on the first call. If filling fails, the table stays non-null, so later calls
            // keep whatever was filled and do not retry. Returns null for a report without
            // details.
            if(securityMitigationHash == null) {
                securityMitigationHash = new Hashtable<Integer, Properties>();
                fillSecurityMitigationHash();
            }
            if(securityMitigationHash.containsKey(reportId)) {
                securityMitigationProps =  (Properties)securityMitigationHash.get(reportId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return securityMitigationProps;
    }
}
