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

/**
 * Lookups, updates and helpers for report categories, report details,
 * export settings and report generation records.
 */
public class ReportHandler
{
    private static String[] searchResultProp = {"SID_STRING"};
    private static Logger reportLogger = Logger.getLogger( "ReportLogger" );
    /**
     * Generation type codes stored in REPORT_GENERATION_TYPE; UNKNOWN_GENERATION is the default
     * when callers do not pass a type.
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
    public static final String OBJECT_GENERATION_DETAILS = "ADSMObjectGenerationDetails";
    public static final String[] REPORT_FILTER_SUPPORTED_TABLE_NAMES = new String[] {"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMContactGeneralDetails"};
    /**
     * A fixed-size list view backed by the array above, so changes to either show in both and add
     * or remove are not supported.
     */
    public static final List<String> REPORT_FILTER_SUPPORTED_TABLE_NAMES_LIST = Arrays.asList(REPORT_FILTER_SUPPORTED_TABLE_NAMES);
    private static Hashtable securityMitigationHash = null;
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
            // Only categories whose STATUS equals 1 are listed, sorted by PRIORITY ascending.
            Criteria	crit   = new Criteria(status, Long.valueOf(1), 0);
            query.setCriteria(crit);

            // Returns null if the query throws, so callers must handle a null result as well as an
            // empty one.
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
            // The cached persistence is used here, unlike getReportDetails, and the REPORT_ID is
            // compared as the given Integer. Returns null when no row is found or the lookup
            // fails.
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

        Boolean useTableName = Boolean.FALSE;
        try {
            DataObject dataObj = CommonUtil.getCachedPersistence().get("ADMPResultDataHandler", new Criteria(Column.getColumn("ADMPResultDataHandler", "RESULT_DATA_NAME"), resultDataName, 0));
            // No entry for the name means the caller should use a temp table, so an unknown name
            // gives TRUE. The value stays FALSE only when the lookup throws.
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
            // The id is widened to Long before comparison; a null reportId throws here and the
            // method returns null.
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
        // An empty string, not null, is returned when the report has no row or the lookup fails.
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
            // The bundle is chosen by loginId, so the generation description is localized for that
            // login even though the record is owned by the admin login.
            AdventNetResourceBundle 		rb 		= ResourceBundleMgr.getInstance().getBundle( loginId );

            Criteria criteria =new Criteria(Column.getColumn("ADSMHomeProps","PROPERTY_NAME"), propertyName, 0);
            criteria =criteria.and(new Criteria(Column.getColumn("ADSMHomeProps","LOGIN_ID"), loginId, 0));
            DataObject dob = CommonUtil.getPersistence().get("ADSMHomeProps",criteria);


            Iterator	iter			= null;
            Row				r				= null;
            ArrayList	generationIdList = new ArrayList();

            // Every home property row with this name and login contributes its generation id; the
            // order of these ids does not matter for the query below.
            iter = dob.getRows("ADSMHomeProps");

            // collecting generation ids to array list
            while(iter.hasNext())
            {
                r = (Row)iter.next();
                generationIdList.add(r.get("REPORT_GENERATION_ID"));
            }

            // A new generation record is created before the result rows are copied, so every
            // copied row can point at this single new id. Status 1 and the admin login are fixed
            // for consolidated reports, regardless of loginId.
            Long newGenerationId=ReportHandler.addReportGenerationDetails(reportId,1L,rb.getString("admp.reports.common.reportdesc.report_generated_at_6am"),CommonUtil.ADMIN_LOGIN_ID);
            // generating consolidated report upto 6 am
            Long[] generationIds = new Long[generationIdList.size()];

            for(int i=0;i<generationIdList.size();i++)
            {
                generationIds[i] = (Long)generationIdList.get(i);
            }

            Column col = Column.getColumn(resultTableName, "REPORT_GENERATION_ID");
            // The whole array of previous generation ids is passed in one criteria, so result rows
            // from every collected generation are fetched in one query. An empty home table gives
            // an empty array here.
            Criteria crit = new Criteria(col, generationIds, 8);
            DataObject dataObj=CommonUtil.getPersistence().get(resultTableName, crit);
            DataObject obj =CommonUtil.getPersistence().constructDataObject();
            Iterator it= dataObj.getRows(resultTableName);
            // Each OBJECT_GUID is copied once per source row, so a GUID present in several earlier
            // generations is added several times under the new id.
            while(it.hasNext())
            {
                Row row=(Row)it.next();
                String guid=(String) row.get("OBJECT_GUID");
                Row r1=new Row(resultTableName);
                r1.set("REPORT_GENERATION_ID",newGenerationId);
                r1.set("OBJECT_GUID",guid);
                obj.addRow(r1);
            }
            // All copied rows are saved in one add call; if it throws, none of the consolidated
            // rows are stored, though the generation record from above already exists.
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
            col		 		= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 		= new Criteria(col, generationId, 0);
            DataObject dataObj  = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);

            // Returns null if the lookup throws; loginId is not used in the lookup.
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
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            // The description and owning login are both replaced, so the record is attributed to
            // whoever last edited it.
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
        // Row limit 0 and a null view type are passed, so an existing EXPORT_DATA_VIEW is left
        // unchanged.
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
            Column col1 = Column.getColumn("ADSMReportExportSettings", "REPORT_ID");
            Criteria c1 = new Criteria(col1, Integer.valueOf(reportId), 0);

            Column col2 = Column.getColumn("ADSMReportExportSettings", "LOGIN_ID");
            Criteria c2 = new Criteria(col2, loginId, 0);

            Criteria criteria = c1.and(c2);
            dataObj = CommonUtil.getPersistence().get("ADSMReportExportSettings", criteria);

            // One settings row is kept per report and login: it is updated if found, otherwise
            // created.
            if(!dataObj.isEmpty())
            {
                Row row = dataObj.getRow("ADSMReportExportSettings");
                row.set("FILE_NAME", fileName);
                row.set("DESCRIPTION", description);
                row.set("SHOW_LOGO", Boolean.valueOf(showLogo));
                row.set("SHOW_SERIAL_NUMBER", Boolean.valueOf(showSerialNumber));
                row.set("SHOW_HYPHEN", Boolean.valueOf(showHyphen));
                row.set("ROW_LIMIT_IN_EXPORT_FILE", rowLimit);
                // A null view type never overwrites or sets EXPORT_DATA_VIEW, so the stored value
                // survives calls that do not supply one.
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
                // The fetched data object is empty here, so a fresh one is built to hold the new
                // row for add().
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

    /**
     * Delegates with needViewDescription TRUE, so the view entry holds the description rather than
     * the stored code.
     */
    public static HashMap<String, Object> getExportSettings(Long loginId, int reportId, Long generationId, Boolean isCustomReport) throws Exception
    {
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
        // The default view is the description for SEPARATE_FILES, used whenever no saved
        // EXPORT_DATA_VIEW exists and also in the error fallback.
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
            if(!dataObj.isEmpty())
            {
                Row row 				= dataObj.getRow("ADSMReportExportSettings");
                String fileName			= row.get("FILE_NAME").toString();
                String description		= row.get("DESCRIPTION").toString();
                boolean showLogo		= (Boolean)row.get("SHOW_LOGO");
                boolean showSerialNumber= (Boolean)row.get("SHOW_SERIAL_NUMBER");
                boolean showHyphen			= (Boolean)row.get("SHOW_HYPHEN");
                Long rowLimit = (Long)row.get("ROW_LIMIT_IN_EXPORT_FILE");
                if(row.get("EXPORT_DATA_VIEW")!=null)
                {
                    exportDataViewType=(String)row.get("EXPORT_DATA_VIEW");
                    // With needViewDescription false the stored code is returned as is; with true
                    // it is turned into its description, matching the default above.
                    if(needViewDescription)
                    {
                        exportDataViewType=ReportsUtil.getExportDataViewDescription(exportDataViewType);
                    }
                }
                result.put("fileName", fileName);
                result.put("description",description);
                // Stored settings always report riskInputSettings as empty; it is only filled from
                // a generation record in the default branch.
                result.put("riskInputSettings", riskInputSettings);
                result.put("showLogo",showLogo);
                result.put("showSerialNumber",showSerialNumber);
                result.put("showHyphen",showHyphen);
                // systemDefault false tells the caller these values came from a saved row rather
                // than from system parameters.
                result.put("systemDefault", false);
                result.put("rowLimit", rowLimit);
                result.put("EXPORT_DATA_VIEW",exportDataViewType);
            }
            else
            {
                // With no saved row, defaults start as true and are overridden only by system
                // parameters that exist; a missing parameter keeps the default true. The logo flag
                // is taken from EXPORT_SHOW_SUMMARY.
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
                // A generation description, when a generation id is given, becomes both the
                // description and riskInputSettings.
                if(generationId != null)
                {
                    Row row 	= getGeneratedReportDetails(generationId, loginId);
                    description	= (String)row.get("DESCRIPTION");
                    riskInputSettings = (String)row.get("DESCRIPTION");
                }
                // For custom reports a non-empty report description replaces any generation
                // description; a null or empty one leaves it in place.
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
            // On any failure the same keys are filled with plain defaults, so callers always
            // receive a complete map and never the exception.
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
        // Status 0 and UNKNOWN_GENERATION are used when the caller gives neither.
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
            dataObj		= CommonUtil.getPersistence().constructDataObject();

            Row r 		= new Row("ADSMObjectGenerationDetails");

            r.set("LOGIN_ID", loginId);
            r.set("REPORT_ID",reportId);
            // CREATION_TIME holds epoch milliseconds while REPORT_GENERATION_NAME holds the same
            // moment as Date.toString() text.
            r.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
            r.set("STATUS", status);
            r.set("REPORT_GENERATION_NAME", new Date().toString());
            r.set("REPORT_GENERATION_TYPE", reportType);
            r.set("DESCRIPTION",desc);

            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);

            // The generated REPORT_GENERATION_ID is read back from the same row after add(), so
            // this must come after the add call; on any failure the method returns null.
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
           SelectQuery	query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
           query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
           query.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0));

		   DataObject dataObject = CommonUtil.getPersistence().get(query);

           // Only a null data object is skipped; the found row gets its DOMAINS replaced by the
           // whole comma separated string.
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


        Row r 		= new Row("ADSMObjectGenerationDetails");

        r.set("LOGIN_ID", loginId);
        r.set("REPORT_ID",reportId);
        r.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
        r.set("STATUS", status);
        r.set("REPORT_GENERATION_NAME", new Date().toString());
        r.set("DESCRIPTION",desc);

        dataObject.addRow(r);
        // fillGeneratedValues assigns the generated identifier here without persisting, so the row
        // can be read back below while the caller still owns when dataObject is saved.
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
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);

            DataObject dataObj	= CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            Row r = dataObj.getRow(OBJECT_GENERATION_DETAILS);

            r.set("STATUS", Long.valueOf(status));
            // An empty desc keeps the stored description; only a non-empty one replaces it. STATUS
            // is stored as a Long though passed as int.
            if(!desc.equals(""))
            {
                r.set("DESCRIPTION", desc);
            }
            r.set(LOGIN_ID, loginId);
            // A null tempTableNames keeps the stored TABLENAME.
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
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);

            DataObject dataObj = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            Row r = dataObj.getRow( OBJECT_GENERATION_DETAILS );
            r.set("STATUS", Long.valueOf(status));
            // An empty desc keeps the stored description; TABLENAME is never touched in this
            // variant.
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
            col			= Column.getColumn(OBJECT_GENERATION_DETAILS, REPORT_GENERATION_ID);
            criteria 	= new Criteria(col, generationId, 0);

            DataObject dataObj = CommonUtil.getPersistence().get(OBJECT_GENERATION_DETAILS, criteria);
            Row r = dataObj.getRow( OBJECT_GENERATION_DETAILS );
            r.set("STATUS", Long.valueOf(status));
            if(!desc.equals(""))
            {
                r.set("DESCRIPTION", desc);
            }
            // Unlike the other variant, TABLENAME is always written here, so a null tempTableName
            // clears it.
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

}
