package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler
{
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    public static final Integer SYNC_REPL_REPORT_GENERATION = 30;
    /**
     * Adds to guidList the key of every object that matches the report's result for the given
     * generation and the filter criteria. The key is OBJECT_GUID, OBJECT_ID, IMMUTABLE_ID or the
     * domain's mapping column, depending on report type and isADGuid.
     */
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

            // A temp-table result is keyed by UNIQUE_ID rather than OBJECT_GUID, and when no table
            // is recorded for this generation id the name from the report row is kept as is.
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

            // Key selection: for a non-AD-GUID run, O365 user reports match on OBJECT_ID, while
            // other reports switch the base table and key to the AD-to-O365 mapping for the
            // domain. For AD-GUID runs of O365 user reports the rows are read back by
            // IMMUTABLE_ID.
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

            // A temp result table holds one generation only, so filtering by REPORT_GENERATION_ID
            // is added only for the shared result tables; O365UserReportResult is never filtered
            // this way.
            if (!resultTableName.equals("O365UserReportResult") && !isTempTableResult) { // should not add when temp table result is used
                criteria = new Criteria(col, generationId, 0);
            }
            // The generation filter and the caller's filter are ANDed; with neither present the
            // criteria stays null and the query is unfiltered at this point.
            if (criteria == null && reportsFilterCriteria != null) {
                criteria = reportsFilterCriteria;
            } else if (reportsFilterCriteria != null) {
                criteria = criteria.and(reportsFilterCriteria);
            }

            // Only a single-valued "excludeADUser" input switches on the AD join; if the input
            // appears more than once, the last one wins.
            boolean isADJoinRequired = false;
            if (reportFilterConfig != null) {
                for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
                    if (!admpInput.getIsMultiple()) {
                        if (admpInput.getName().equalsIgnoreCase("excludeADUser")) {
                            isADJoinRequired = Boolean.valueOf(admpInput.getValue());
                        }
                    }
                }
            }

            // The AD user table is appended to the caller's list so the loop below joins it; the
            // caller's list is changed by this call.
            if (isADJoinRequired && !tableNames.contains("ADSMUserGeneralDetails")) {
                tableNames.add("ADSMUserGeneralDetails");
            }


            ArrayList<Join> joinList = new ArrayList<Join>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTableName));
            for (String tableName : tableNames) {
                // For O365 user reports, AD tables cannot be joined on the O365 key directly; they
                // are reached through ADSMUserGeneralDetails, matched on IMMUTABLE_ID against the
                // domain's mapping column.
                if (Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)) {
                    if (adTableNames.contains(tableName)) {

                        Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
                        String mapKey = (String) keyProps.get("ATTRIB_COLUMN_NAME");
                        if (tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
                            Join join = new Join(baseTableName, tableName, new String[]{"IMMUTABLE_ID"}, new String[]{mapKey}, 2);
                            sq.addJoin(join);
                        } else {
                            // ADSMUserGeneralDetails is joined here only when it is not itself in
                            // the list, so it is never added twice.
                            if (!tableNames.contains("ADSMUserGeneralDetails")) {
                                Join join = new Join(baseTableName, "ADSMUserGeneralDetails", new String[]{"IMMUTABLE_ID"}, new String[]{mapKey}, 2);
                                sq.addJoin(join);
                            }

                            // Joins from ADSMUserGeneralDetails to its child tables are held back
                            // and added after the loop, so the table they depend on is always
                            // joined first whatever order tableNames has.
                            Join join = new Join("ADSMUserGeneralDetails", tableName, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
                            joinList.add(join);
                        }
                    } else if (!tableName.equalsIgnoreCase(baseTableName)) {
                        // O365Mailboxes keeps the O365 object id in EXT_OBJECT_ID, not under the
                        // common join key.
                        if (tableName.equalsIgnoreCase("O365Mailboxes")) {
                            Join join = new Join(baseTableName, tableName, new String[]{"OBJECT_ID"}, new String[]{"EXT_OBJECT_ID"}, 2);
                            sq.addJoin(join);
                        } else {
                            Join join = new Join(baseTableName, tableName, new String[]{joinKey}, new String[]{joinKey}, 2);
                            sq.addJoin(join);
                        }
                    }
                } else {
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
            if (!isADGuid && !isTempTableResult && baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
                sq.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
            }

            boolean notInAnyGroup = false;
            if (reportFilterConfig != null) {
                notInAnyGroup = reportFilterConfig.getNotInAnyGroup(reportFilterConfig.getInputList());
            }

            // With the "not in any group" filter the result table is not joined here; it is joined
            // below as a derived intersect subquery instead, which avoids joining the same table
            // twice.
            if (!resultTableName.equals("O365UserReportResult") && !notInAnyGroup) { // O365UserReportResult join will not be added
                sq.addSelectColumn(Column.getColumn(resultTableName, joinKey));
                sq.addJoin(new Join(baseTableName, resultTableName, new String[]{joinKey}, new String[]{joinKey}, 2));
            }

            if (reportFilterConfig != null){
                reportFilterConfig.getQueryForNotMemberOf(sq, baseTableName, joinKey);

                if (reportId.equals(ReportsUtil.USERS_NOT_IN_GROUP_ID) && notInAnyGroup){

                    JSONArray rvcFiltersArray = new JSONArray();
                    String RESULT_TABLE_KEY  = "UNIQUE_ID";
                    ReportHandler.getrvcFiltersArray(reportFilterConfig,rvcFiltersArray);
                    // ReportResultUtil is loaded by name and called through reflection, so a
                    // rename or signature change there shows up only at run time as an exception,
                    // which is logged and yields no GUIDs.
                    Class reportResultUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil");
                    Method reportResultUtilMethod = reportResultUtilClassName.getMethod("getIntersectSubquery",JSONArray.class,String.class,Long.class,String.class,boolean.class);
                    SelectQuery derivedQuery = (SelectQuery)reportResultUtilMethod.invoke(null,rvcFiltersArray,resultTableName,generationId,RESULT_TABLE_KEY,isTempTableResult);
                    DerivedTable derivedTable = new DerivedTable(resultTableName, derivedQuery);
                    sq.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[]{joinKey}, new String[]{joinKey}, 2));

                }
            }

            // O365Users rows are limited to non-deleted users of this domain's O365 account. The
            // O365 report generation criteria is added only when the report maps to an O365 report
            // id.
            if (baseTableName.equals("O365Users")) {
                if (criteria == null) {
                    // When criteria is still null here, this creates it, so the later and() calls
                    // in this block never run on null.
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

                // Report 53 needs the mailbox size, which is reached through O365Mailboxes.
                if (reportId.intValue() == 53) {
                    Criteria joinCrit = new Criteria(Column.getColumn(baseTableName, "OBJECT_ID"), Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"), 0);
                    sq.addJoin(new Join(baseTableName, "O365Mailboxes", joinCrit, 2));
                    joinCrit = new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), Column.getColumn("O365MailboxSize", "OBJECT_ID"), 0);
                    sq.addJoin(new Join("O365Mailboxes", "O365MailboxSize", joinCrit, 2));
                }

                RVReqParams reqParams = new RVReqParams();
                reqParams.setRFConfig(reportFilterConfig);

                if ((reportId.intValue() == 44) || (reportId.intValue() == 45)) {
                    // Reports 44 and 45 share one query: IS_LICENSED is true for 44 and false for
                    // 45.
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

            // This report selects through a derived table, so rows are read from a raw DataSet by
            // OBJECT_GUID; other reports go through persistence and read the key column of the
            // base table.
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

    /**
     * Exports the audit report (report id 7003) with the login's audit view columns and mails it.
     * If the export fails, the mail is sent with empty attachment lists.
     */
    public static void runAuditReports(String schedulerName, Long scheduleId, Long loginId,
    		long startTime, long endTime, ArrayList techList, ArrayList mailIds, String fileDir, String attachmentType, String format){
    	
    	String filePath = createAuditDirectory(schedulerName, fileDir);
    	Map<String, String> mailStatusMap;
        try{
            AuditTask listener = null;
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            DataObject obj = ReportHandler.getReportDetails(7003);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String)r.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            Long cvId = ColumnConfiguration.getCVId("Audit", loginId);
            if(cvId == null){
            	cvId = ColumnConfiguration.getDefaultCvId("Audit");
            }
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
            Iterator itr = viewColumnList.iterator();
            ArrayList selColList = new ArrayList();
            DataObject reportsDO = ReportAttributeHandler.getInstance().getViewColumnDO(7003,loginId);
            // View columns with no matching attribute row in the report's view DO are left out of
            // the export.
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
    
    /**
     * Returns fileDir/audit/reports/<scheduler name without spaces>. An existing folder is emptied
     * so that only this run's files get attached; subfolders are not deleted.
     */
    public static String createAuditDirectory(String schedulerName, String fileDir){
		String filePath = null;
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

    /**
     * Returns the result table recorded for the generation id, or null when none is found; errors
     * also give null.
     */
    public static String getResultAvailableForGenerationId(Long generationId){
        String tableName = null;
        try{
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

    /**
     * Lists the view types for the report: the default view always comes first. A members view or
     * member-of view is added only when the report has a member or memberOf attribute in the
     * group-membership tables; the group-by ensures each is added at most once.
     */
    public static JSONArray getMultivaluesFilter(Integer reportID)
    {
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
}
