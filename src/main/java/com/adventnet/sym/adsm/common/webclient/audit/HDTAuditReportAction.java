/*
 * Serves the helpdesk technician audit report as a Struts dispatch action. Handlers read JSON
 * params from the request, check delegation rights, build Criteria over ADSMAuditDetails joined to
 * ADSMAuditObjs (or their archive and additional copies, whose names end in _ and a time), and
 * write JSON back. getAuditReportData counts rows with getCount or getCountFromAllTables, then
 * pages them with getRows or getRowsFromAllTables, whose fillResultObj variants turn each cell
 * into display text by attribute id. getAuditDetails and fillFormattedValues turn one entry's
 * stored properties into typed display rows, and the history helpers build object timelines. The
 * static bundle rb is read by the static helpers and reassigned by several handlers on each
 * request.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuditUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import java.sql.SQLException;
import org.apache.commons.lang3.math.NumberUtils;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.sql.Clob;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import java.util.HashMap;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.PrintWriter;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import java.util.HashSet;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import java.io.File;
import java.text.MessageFormat;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.o365.O365CommandExecutor;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import java.text.Format;
import java.util.LinkedHashMap;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import org.apache.commons.lang3.ArrayUtils;
import com.adventnet.persistence.QueryConstructor;
import com.zoho.mickey.ds.Records;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.calvodex.rmp.tenants.TenantConfigUtil;

public class HDTAuditReportAction extends DispatchAction {
    
    /**
     * Bundle shared by all static helpers. getAuditReportData, viewArchivedAudits,
     * isRequestAvailable and getAuditDetails replace it with the current request's bundle, so the
     * helpers localize with whichever bundle was assigned last; saveArchiveInputs reads it as it
     * stands.
     */
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    /**
     * Report ids, held as strings, that checkCreateAction compares with the stringified REPORT_ID.
     * Only rows whose report is in this list contribute USER_INDEX, AUDIT_ID and
     * TEMPLATE_CATEGORY_ID to the details map.
     */
    static String[] creationIds = new String[] { "6001", "6002", "2006" , "5004" , "10015"};
    /**
     * Action ids that getauditProperties labels as creations, with the created-by text, the
     * creation message and the green text class.
     */
    private static final long[] CREATION_ACTION_IDS = {1002L, 1003L, 1080L, 1081L, 1045L, 1056L, 1060L, 1061L, 50102L, 50103L, 60102L, 60152L, 60157L, 60802L};
    /**
     * Action ids that getauditProperties labels as deletions; they use the creation message key
     * together with the deleted-by text and the errorTxt class.
     */
    private static final long[] DELETION_ACTION_IDS = {1046L, 1100L, 1200L, 1052L, 1071L, 51027L};
    /**
     * Action ids that getauditProperties labels as restorations, with the restored-by text, the
     * generic action message and no text class.
     */
    private static final long[] RESTORATION_ACTION_IDS = {1068L, 1075L,1087L, 1082L};
	/**
	 * Attribute ids handed to the archive view as the request attribute htmlNoEscapeListIds. 11149
	 * is also the id whose column metadata carries EXCLUDE_ESCAPE_HANDLE in both report handlers.
	 */
	public static final Integer[] htmlNoEscapeListIds =  {11149};
    /**
     * Lazily built singleton. It is volatile, so a thread that passes the first null check in
     * getInstance sees a fully constructed object.
     */
    private static volatile HDTAuditReportAction instance = null;

    /**
     * Double-checked locking. The unsynchronized check avoids the lock once the instance exists,
     * and the check inside the lock keeps two racing first callers from each building an instance.
     */
    public static HDTAuditReportAction getInstance() {
        if(instance == null) {
            synchronized(HDTAuditReportAction.class) {
                if(instance == null) {
                    instance = new HDTAuditReportAction();
                }
            }
        }
        return instance;
    }    
    
    
    /**
     * Collects the distinct action names, categories and module names of the audit rows between
     * fromTime and toTime, limited to the selected technician login ids when any are given. The
     * report handlers turn these lists into column dropdowns. The result holds the keys nameList,
     * categoryList and moduleList, each filled by getAuditSearchValues with the same time and
     * technician criteria.
     */
    public static Hashtable getActionList(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range, boolean ascending, String sortColumn,Criteria criteria,boolean isArchiveTable,Long archiveTime,AdventNetResourceBundle rb){
        
        Hashtable<String,ArrayList> actionList=new Hashtable<String,ArrayList>();
        // Archive reads use the copy of the table whose name ends in _ and the archive time; for
        // example, archiveTime 123 gives ADSMAuditDetails_123.
        String auditDetailsTable = isArchiveTable ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";        
        Criteria crit=new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), fromTime, 4);
        crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), toTime, 6));       
        int hdtLen=selectedHDT.length;
        // An empty technician array adds no LOGIN_ID term, so the lists cover the rows of every
        // login id in the time range.
        if(hdtLen>0){
            crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),selectedHDT,8));            
        }
        // Each list is a separate distinct query over the same criteria, so three queries run and
        // three connections are opened and closed in turn.
        ArrayList actionNameList=getAuditSearchValues(auditDetailsTable,"ACTION_NAME",crit);
        actionList.put("nameList", actionNameList);
        ArrayList categoryList=getAuditSearchValues(auditDetailsTable,"ACTION_CATEGORY",crit);
        actionList.put("categoryList", categoryList);                
        ArrayList moduleList=getAuditSearchValues(auditDetailsTable,"MODULE_NAME",crit);
        actionList.put("moduleList", moduleList);
        return actionList;
    }   
    
    /**
     * Returns the distinct raw values of one column. Duplicates are judged by their localized text
     * from rb rather than by the raw value, so two keys that render as the same text appear only
     * once in the dropdown.
     */
    public static ArrayList getAuditSearchValues(String tableName,String columnName, Criteria crit){
        
        ArrayList<String> nameList = new ArrayList();
        ArrayList<String> duplicateCheck = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        String value = null;
        try {                        
            SelectQuery query = new SelectQueryImpl(new Table(tableName));                        
            query.setCriteria(crit);
            // The database returns each raw value once. The loop below then merges values whose
            // display text is the same.
            query.addSelectColumn(Column.getColumn(tableName, columnName).distinct());                                
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            // Null values are skipped before the lookup, because each raw value is used as the rb
            // key.
            while (dataSet.next()) { 
                if(dataSet.getValue(1) == null) {
                    continue;
                }
                String keyValue = (String) dataSet.getValue(1);
                value = rb.getString((String) dataSet.getValue(1));
                if(!duplicateCheck.contains(value)){
                    nameList.add(keyValue);
                    duplicateCheck.add(value);
                }else{
                    // prefer the dotted resource key over a key with the same display text
                    if(!nameList.contains(keyValue)){
                        // This looks for an earlier entry whose raw value equals the current row's
                        // display text. Example: key Unlock with text Unlock is stored, and a
                        // later key x.unlock also renders as Unlock. The index is 0 and the key
                        // has a dot, so Unlock is removed and x.unlock is appended. In the reverse
                        // order nothing changes, because the stored x.unlock never equals the text
                        // Unlock.
                        int index = nameList.indexOf(value);
                        if(keyValue.contains(".")&&index != -1){
                            nameList.remove(index);
                            nameList.add(keyValue);
                    	}
                    }
                }
            }            
        } catch (Exception ex) {
            // Failures are only printed. The list returned holds the rows read before the error,
            // and the finally block closes the data set and the connection in every case.
            ex.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return nameList;
    }
    
    /**
     * Criteria for the form-based report. A row passes if its OBJECT_DOMAIN is one of the given
     * domains or one of the session's O365 WAAD tenant ids. When search is true, the AuditUtil
     * search criteria are placed in front of that domain test with AND. On an exception the error
     * is printed and the method returns whatever crit held at that moment, which is null if the
     * failure came before the search step.
     */
    public static Criteria getCriteria(HttpServletRequest request,DynaActionForm bean,ArrayList attributeList,AdventNetResourceBundle rb, String search, ArrayList<String> authorizedDomainNamesList,String objsTable,boolean isArchive,Long archiveTime){        
        HttpSession session=request.getSession();
        Criteria crit=null;
        try{
            Criteria domainCriteria = new Criteria(Column.getColumn(objsTable,"OBJECT_DOMAIN"), authorizedDomainNamesList.toArray(), 8);
            ArrayList<String> o365WaadTenatIdList =  O365MgmtHandler.getO365WaadTenantIdList((ADMPAuthObject) (session.getAttribute("ADMP_AUTH_OBJECT")));
            // The tenant ids are ORed into the same domain test, so a row matches with either an
            // authorized domain name or a tenant id.
            if(o365WaadTenatIdList != null && o365WaadTenatIdList.size() > 0){
                domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable,"OBJECT_DOMAIN"), o365WaadTenatIdList.toArray(), 8));
            }
            if(search.equalsIgnoreCase("true")){
                crit=AuditUtil.getSearchCriteria(request,bean,attributeList, isArchive, archiveTime, rb);
            }
            // Without a search, or when AuditUtil returns null, the domain test alone filters the
            // rows.
            if(crit == null) {
                crit = domainCriteria;
            } else {
                crit = crit.and(domainCriteria);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }        
        return crit;
    }    
    
    /**
     * Count over the live tables, passing isArchiveTable false and no archive time.
     */
    public static int getCount(Long[] hdtArray,long fromTime,long toTime, Criteria crit){
        return getCount(hdtArray, fromTime, toTime, crit, false, null);
    }
   
    /**
     * Counts the joined details and objects rows that fall in the time range, belong to the
     * selected technicians and match cr. It counts AUDIT_ID without DISTINCT, so an audit joined
     * to several objects rows is counted once per row. On error the count stays 0.
     */
    public static int getCount(Long[] hdt, long fromTime, long toTime, Criteria cr, boolean isArchiveTable, Long archiveTime){
        int count = 0;
        try{                            
            String auditDetailsTable = isArchiveTable ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";          
            String auditObjsTable = isArchiveTable ? "ADSMAuditObjs_" + archiveTime : "ADSMAuditObjs";          
            SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable));
            Criteria crit= new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), toTime, 6);
            // A fromTime of 0 drops the lower bound, so fromTime 0 with toTime now counts every
            // row up to now. getRows always applies both bounds, which gives the same rows for
            // non-negative times.
            if(fromTime !=0) {
                crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),fromTime,4));            
            }
            int hdtLen=hdt.length;
            if(hdtLen>0){
                crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),hdt,8));            
            }
            if(cr!=null){
                crit=crit.and(cr);            
            }
            // The objects table is joined on AUDIT_ID, so criteria on OBJECT_DOMAIN or other
            // object columns in cr can be evaluated in this count.
            Join join=new Join(Table.getTable(auditDetailsTable),Table.getTable(auditObjsTable),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},2);           
            Column col = Column.getColumn(auditDetailsTable, "AUDIT_ID").count();
            sq.addSelectColumn(col);
            sq.addJoin(join);
            sq.setCriteria(crit);           
            // A null result from DBUtil.getCount leaves count at 0, and getAuditReportData then
            // fetches no rows at all.
            Integer tempCount = DBUtil.getCount(sq);
            if(tempCount!=null){
                count=tempCount;
            }
            System.out.println("count ::"+count);                        
        }catch(Exception ex){
            ex.printStackTrace();
        }        
        return count;
    }

    /**
     * Sums the counts of the live table pair and of each additional table pair. criteriaList must
     * line up with the tables: index 0 holds the live criteria and index k+1 the criteria for
     * additionalTables.get(k), so two extra tables need three criteria. Example: live 40, first
     * extra 10 and second extra null give a total of 50.
     */
    public static Integer getCountFromAllTables(Long[] hdt, long fromTime, long toTime, ArrayList criteriaList, List<String> additionalTables) {
       	Integer totalCount = 0;
        try{                                   
            Criteria criteria = (Criteria)criteriaList.get(0) ;  
            String auditDetailsTable = "ADSMAuditDetails"  ;          
            String auditObjsTable = "ADSMAuditObjs";          
            SelectQuery sq = getSelectQuery(auditDetailsTable, auditObjsTable, hdt, fromTime, toTime, criteria);
            // count(*) over the joined rows. The same column object is reused for every additional
            // query.
            Column col = Column.getColumn(null, "*").count();
            sq.addSelectColumn(col);
            Integer count = DBUtil.getCount(sq);
            totalCount = (count != null) ? count : 0;
            for(int k = 0 ; k<additionalTables.size() ; k++){
            	Criteria finalCrit = (Criteria)criteriaList.get(k+1);   
            	String auditTime = additionalTables.get(k);          
                String detailsTable = "ADSMAuditDetails_"+auditTime  ;          
                String objsTable = "ADSMAuditObjs_"+auditTime;          
                SelectQuery selQuery = getSelectQuery(detailsTable, objsTable, hdt, fromTime, toTime, finalCrit);            
                selQuery.addSelectColumn(col);
                count = DBUtil.getCount(selQuery);
                // A null count from an additional table leaves the running total unchanged.
                totalCount = (count != null) ? totalCount+count : totalCount;
            }            
            System.out.println("count from all tables ::"+totalCount);                        
        }catch(Exception ex){
            // On failure the total reached so far is returned after the error is printed; for
            // example, a criteriaList that is too short stops the loop at the missing index.
            ex.printStackTrace();
        }        
        return totalCount;
    } 

    /**
     * Builds the base query for one table pair. AUDIT_TIME is bounded on both sides by fromTime
     * and toTime, LOGIN_ID is filtered only when hdt is non-empty, the caller's criteria is ANDed
     * last, and the details table is joined to the objects table on AUDIT_ID. Callers add their
     * own select columns.
     */
    private static SelectQuery getSelectQuery(String auditDetailsTable, String auditObjsTable, Long[] hdt, long fromTime, long toTime, Criteria criteria){
        SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable)); 
        Criteria crit= new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), fromTime, 4);
        crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),toTime,6));
        int hdtLen=hdt.length;
        if(hdtLen>0){
            crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),hdt,8));            
        }
        if(criteria!=null){
            crit=crit.and(criteria);
        }        
        // Both getCountFromAllTables and the getRowsFromAllTables variants build every SELECT from
        // this one method, so the count and the rows use identical filters.
        Join join=new Join(Table.getTable(auditDetailsTable),Table.getTable(auditObjsTable),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},2);  
        sq.setCriteria(crit);
        sq.addJoin(join); 
        return sq;
    }

    /**
     * Maps a requested sort column to the configured attribute column by a case-insensitive match
     * and returns the configured spelling. Example: action_name becomes ACTION_NAME if that
     * attribute is present. A name not among the attributes, or null, gives null, and the caller
     * then falls back to AUDIT_TIME_ALIAS.
     */
    private static String getSelectedColumnName(ArrayList attributeList, String columnName) {
        if (columnName == null) {
            return null;
        }
        for (Object attribute : attributeList) {
            String attribColumn = ((Properties) attribute).getProperty("ATTRIB_COLUMN_NAME");
            if (attribColumn != null && attribColumn.equalsIgnoreCase(columnName)) {
                return attribColumn;
            }
        }
        return null;
    }

    /**
     * Returns the distinct TIME values of the ADSMAuditMetaTable rows not marked archived, as
     * strings. Callers use each value as the suffix of an additional table pair that must be
     * unioned with the live tables. On failure the values read so far are returned, possibly none,
     * and callers then treat the live tables as the only source.
     */
    private static List<String> getAdditionalAuditTableInfo() {
    	Connection connection = null;
        DataSet dataSet = null;
        List<String> addlAuditList = new ArrayList<>() ;
        try {  
        	Criteria crit  = new Criteria(Column.getColumn("ADSMAuditMetaTable", "IS_ARCHIVED"), false, 0);
        	SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditMetaTable"));  
        	sq.setCriteria(crit);
        	Column timeColumn = Column.getColumn("ADSMAuditMetaTable", "TIME").distinct();
        	sq.addSelectColumn(timeColumn);
        	RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
               // TIME is cast to Long and turned into the table suffix text; for example, 123
               // gives the suffix 123 of ADSMAuditDetails_123.
               Long time = (Long)dataSet.getValue(1);
               addlAuditList.add(time.toString());
            }
        } catch (Exception e) {
        	e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return addlAuditList;
	}
    
    /**
     * Hashtable variant that reads the live pair and every additional pair as one result. It
     * builds one SELECT per pair, live first and then in list order, with identical column order.
     * It joins them through the query generator's union query, paged by startIndex and range, and
     * passes the fixed column TIME and true where the JSON variant passes its sort column and
     * ascending flag. Each row becomes a Hashtable keyed by attribute id, stored under resultList.
     */
    public static Hashtable getRowsFromAllTables(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range, boolean ascending, String sortColumn,ArrayList criteriaList,List<String> additionalTables){
        
        Hashtable result = new Hashtable();
        ArrayList resultList =new ArrayList();        
        Connection connection=null;
        ResultSet rs=null;
        Statement stmt=null;
        try {
        	Criteria criteria = (Criteria)criteriaList.get(0) ;  
        	String auditDetailsTable = "ADSMAuditDetails"  ;          
            String auditObjsTable = "ADSMAuditObjs";          
            SelectQuery sq = getSelectQuery(auditDetailsTable, auditObjsTable, selectedHDT, fromTime, toTime, criteria);           
            int i=0;
            ArrayList selectColumnList = new ArrayList(), columnList = new ArrayList();
            Properties attributeProperties = null;
            String table="",columnName="";
            for (i=0; i<attributeList.size(); i++) {
                attributeProperties = (Properties) attributeList.get(i);
                table = attributeProperties.getProperty("TABLE_NAME");
                columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                int attribId = (Integer) attributeProperties.get("ATTRIB_ID"); 
                Column column;
                // this attribute is aliased as TIME, the sort column of the union query
                if (attribId == 11146) { 
                    // Only this attribute is aliased. The other columns keep their own names,
                    // which fillResultHash(ResultSet) reads directly, while it reads attribute
                    // 11146 from TIME.
                    column = Column.getColumn(table, columnName,"TIME");
                    selectColumnList.add(column);
                } else {
					column = Column.getColumn(table, columnName);
					selectColumnList.add(column);
                }             						
            }
            // LOGIN_ID is selected last in every SELECT, so the union's columns line up and
            // fillResultHash can resolve blank technician names through it.
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);                       
			ArrayList <String> queryList = new ArrayList();
            queryList.add(RelationalAPI.getInstance().getSelectSQL(sq));
            for(int k = 0;k<additionalTables.size();k++){
             // Index k+1 of criteriaList belongs to additionalTables.get(k), the same pairing that
             // getCountFromAllTables uses.
             Criteria  finalCrit = (Criteria) criteriaList.get(k+1);
             String auditTime = additionalTables.get(k);          
             String detailsTable = "ADSMAuditDetails_"+auditTime  ;          
             String objsTable = "ADSMAuditObjs_"+auditTime;          
             SelectQuery selQuery = getSelectQuery(detailsTable, objsTable, selectedHDT, fromTime, toTime, finalCrit);
             selectColumnList = new ArrayList();
             for (i=0; i<attributeList.size(); i++) {
                 attributeProperties = (Properties) attributeList.get(i);
                 // The attribute tables of an additional pair take the same _time suffix as its
                 // details and objects tables.
                 table = attributeProperties.getProperty("TABLE_NAME")+"_"+auditTime;
                 columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                 int attribId = (Integer) attributeProperties.get("ATTRIB_ID"); 
                 Column column;
                 if (attribId == 11146) { 
                     column = Column.getColumn(table, columnName,"TIME");
                     selectColumnList.add(column);
                 } else {
 					column = Column.getColumn(table, columnName);
 					selectColumnList.add(column);
                 }             						
             }   
             selectColumnList.add(Column.getColumn(detailsTable, "LOGIN_ID"));
             selQuery.addSelectColumns(selectColumnList);
             queryList.add(RelationalAPI.getInstance().getSelectSQL(selQuery));
            } 
           QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
   		   // TIME is the alias that attribute 11146 gets in every SELECT. Sorting the union needs
   		   // one column name common to all of its parts.
   		   String queryString = queryGen.getUnionQuery(startIndex, range, "TIME", true, queryList,true);
           RelationalAPI relationalAPI = RelationalAPI.getInstance();
           connection = relationalAPI.getConnection();      
           // The union SQL is a plain string, so it runs through a JDBC Statement. The finally
           // block closes the ResultSet first, then the statement and the connection.
           stmt=connection.createStatement();
           rs = stmt.executeQuery(queryString);
           columnList = null;  
           while(rs.next()){
			   // Rows come back already paged by the union query, so every row read here is added
			   // to the result.
			   Hashtable resultHash=new Hashtable();			   
			   HDTAuditReportAction.fillResultHash(rs,resultHash,attributeList);				
			   resultList.add(resultHash);
		   }
           result.put("resultList",resultList);
        } catch(Exception ex) {
            // On error the returned Hashtable has no resultList key at all, because the key is
            // only put after the loop finishes.
            ex.printStackTrace();
        }finally{
			try{
				if(rs!=null){
					rs.close();
					rs=null;
				}
			}catch(Exception e){}
			DBUtil.closeStmtAndConnection(stmt,connection);
        }
        return result;
    }

    /**
     * JSON variant used by getAuditReportData when additional tables exist. Every attribute column
     * is aliased as its name plus _ALIAS in all SELECTs, so the union exposes one stable name per
     * attribute whatever table the row came from, and fillResultObj(ResultSet) reads those
     * aliases. The caller's sort column, resolved through getSelectedColumnName, and its ascending
     * flag decide the order.
     */
    public static JSONArray getRowsFromAllTables(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range, boolean ascending, String sortColumn,ArrayList criteriaList,List<String> additionalTables, Long loginId){
        
        JSONArray resultList =new JSONArray();        
        Connection connection=null;
        ResultSet rs=null;
        Statement stmt=null;
        try {
        	Criteria criteria = (Criteria)criteriaList.get(0) ;  
        	String auditDetailsTable = "ADSMAuditDetails"  ;          
            String auditObjsTable = "ADSMAuditObjs";          
            SelectQuery sq = getSelectQuery(auditDetailsTable, auditObjsTable, selectedHDT, fromTime, toTime, criteria);           
            int i=0;
            ArrayList selectColumnList = new ArrayList(), columnList = new ArrayList();
            Properties attributeProperties = null;
            String table="",columnName="";
            for (i=0; i<attributeList.size(); i++) {
                attributeProperties = (Properties) attributeList.get(i);
                table = attributeProperties.getProperty("TABLE_NAME");
                columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                // Alias example: the ATTRIB_COLUMN_NAME ACTION_NAME is selected as
                // ACTION_NAME_ALIAS in every part of the union.
                Column column = Column.getColumn(table, columnName,columnName+"_ALIAS");					
				selectColumnList.add(column);					
            }
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);                       
			ArrayList <String> queryList = new ArrayList();
            queryList.add(RelationalAPI.getInstance().getSelectSQL(sq));
            for(int k = 0;k<additionalTables.size();k++){
             Criteria  finalCrit = (Criteria) criteriaList.get(k+1);
             String auditTime = additionalTables.get(k);          
             String detailsTable = "ADSMAuditDetails_"+auditTime  ;          
             String objsTable = "ADSMAuditObjs_"+auditTime;          
             SelectQuery selQuery = getSelectQuery(detailsTable, objsTable, selectedHDT, fromTime, toTime, finalCrit);
             selectColumnList = new ArrayList();
             for (i=0; i<attributeList.size(); i++) {
                 attributeProperties = (Properties) attributeList.get(i);
                 table = attributeProperties.getProperty("TABLE_NAME")+"_"+auditTime;
                 columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                 Column column = Column.getColumn(table, columnName,columnName+"_ALIAS");					
 				 selectColumnList.add(column);	              						
             }   
             selectColumnList.add(Column.getColumn(detailsTable, "LOGIN_ID"));
             selQuery.addSelectColumns(selectColumnList);
             queryList.add(RelationalAPI.getInstance().getSelectSQL(selQuery));
            } 
           QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
           // The client's sort name is resolved against the attributes. An unknown name sorts by
           // AUDIT_TIME_ALIAS, and a known one by its alias, for example ACTION_NAME_ALIAS.
           sortColumn = getSelectedColumnName(attributeList, sortColumn);
           sortColumn = (sortColumn == null) ? "AUDIT_TIME_ALIAS" : sortColumn+"_ALIAS" ;
   		   String queryString = queryGen.getUnionQuery(startIndex, range, sortColumn, ascending, queryList,true);
           RelationalAPI relationalAPI = RelationalAPI.getInstance();
           connection = relationalAPI.getConnection();      
           stmt=connection.createStatement();
           rs = stmt.executeQuery(queryString);
           columnList = null;  
           // Paging is already done by the union query, so each row read here becomes one JSON
           // row.
           while(rs.next()){
			   JSONObject resultObj=new JSONObject();			   
			   HDTAuditReportAction.fillResultObj(rs,resultObj,attributeList,loginId);
			   // fillResultObj puts a JSONObject under the column name of attribute 11150; it is
			   // read here as OBJECT_ID and tagged with the showAuditDetails action. A row without
			   // that object makes getJSONObject throw, and the catch then ends the fetch,
			   // returning the rows built so far.
			   JSONObject valueObj = resultObj.getJSONObject("OBJECT_ID");
			   valueObj.put("ACTION_NAME","showAuditDetails");
			   resultList.put(resultObj);
		   }           
        } catch(Exception ex) {
            ex.printStackTrace();
        }finally{
			try{
				if(rs!=null){
					rs.close();
					rs=null;
				}
			}catch(Exception e){}
			DBUtil.closeStmtAndConnection(stmt,connection);
        }
        return resultList;
    }

    /**
     * Single-pair JSON fetch used for the live tables and for one mounted archive. With startIndex
     * -1 the plain query runs unpaged. Otherwise getAuditQuery numbers the rows in sort order and
     * drops those before startIndex. Either way the loop keeps at most range rows.
     */
    public static JSONArray getRows(Long[] selectedHDT, long fromTime, long toTime,
            ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria, boolean isArchiveTable, Long archiveTime, Long loginId) {

        JSONArray resultList = new JSONArray();

        Connection connection = null;
        DataSet dataSet = null;
        try {
            String auditDetailsTable = isArchiveTable ? ("ADSMAuditDetails_" + archiveTime) : "ADSMAuditDetails";
            String auditObjsTable = isArchiveTable ? ("ADSMAuditObjs_" + archiveTime) : "ADSMAuditObjs";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable));
            Criteria crit = new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(fromTime), 4);
            crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(toTime), 6));
            int hdtLen = selectedHDT.length;
            if (hdtLen > 0) {
                crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "LOGIN_ID"), selectedHDT, 8));
            }
            if (criteria != null) {
                crit = crit.and(criteria);
            }
            // The join on AUDIT_ID brings the objects columns, such as OBJECT_DOMAIN and
            // OBJECT_ID, into the same rows as the details columns.
            Join join = new Join(Table.getTable(auditDetailsTable), Table.getTable(auditObjsTable), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
            sq.setCriteria(crit);
            sq.addJoin(join);
            ArrayList selectColumnList = new ArrayList();
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                // For archives the attribute's table also takes the _archiveTime suffix, matching
                // the details and objects tables above.
                String table = isArchiveTable ? (attributeProperties.getProperty("TABLE_NAME")+ "_" + archiveTime) : attributeProperties.getProperty("TABLE_NAME");
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Column column = Column.getColumn(table, columnName);
                selectColumnList.add(column);
            }
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String selectQuery = relationalAPI.getSelectSQL(sq);
            // No Range is set on this query. The start of the page comes from the ROW_NUM filter
            // of getAuditQuery, and the end comes from the loop counter below.
            if (startIndex != -1) {
                selectQuery = getAuditQuery(selectQuery, sortColumn, ascending, startIndex);
            }
            System.out.println("Executing Audit Query Starts " + selectQuery);
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            System.out.println("Executing Audit Query Ends");
            // Example: startIndex 26 and range 25 give endIndex 50, so rows 26 to 50 are kept.
            // With startIndex -1 and range 25, endIndex is 23 and the counter runs from -1 to 23,
            // which is still 25 rows counted from the first.
            int endIndex = startIndex + range - 1;
            while (dataSet.next() && startIndex <= endIndex) {
                JSONObject resultObj = new JSONObject();
                fillResultObj(dataSet, resultObj, attributeList, loginId);
                JSONObject valueObj = resultObj.getJSONObject("OBJECT_ID");
                valueObj.put("ACTION_NAME", "showAuditDetails");
                // Orchestration entries store an execution id in STATUS. When the localized action
                // name is the orchestration text and STATUS is numeric, the id is replaced by the
                // execution's current status text. A success status also sets STATUS_CODE to the
                // success text.
                if (resultObj.getString("ACTION_NAME").equalsIgnoreCase(rb.getString("admp.common.text.orchestration")) && NumberUtils.isNumber(resultObj.getString("STATUS"))) {
                    String executionId = resultObj.getString("STATUS");
                    String status = OrchestrationUtil.getExecutionHistoryStatus(executionId, rb);
                    resultObj.put("STATUS", status);
                    if(status.equals(rb.getString("ads.incident_workflow.success"))){
                        resultObj.put("STATUS_CODE", rb.getString("admp.support.supportpage.success"));
                    }
                }
                resultList.put(resultObj);
                startIndex++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The data set and the connection are closed separately, and each close ignores its
            // SQLException, so a failed data set close still lets the connection close.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException ex) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
            }
        }
        return resultList;
    }

    /**
     * Turns one DataSet row into display values keyed by column name. Each attribute has its own
     * try block, so a failure on one column is printed and leaves that key out, while the other
     * columns are still filled. Null values are skipped and also leave their key absent.
     */
    private static void fillResultObj(DataSet dataSet, JSONObject resultObj, ArrayList attributeList,Long loginId) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // Values are looked up by column name, so the attribute list must match the
                // columns selected by getRows.
                if (dataSet.getValue(columnName) != null) {
                    obj = dataSet.getValue(columnName);
                    if (attributeId.intValue() == 11147) {

                        resultObj.put(columnName, obj.toString().replaceAll(":BACKSLASH:", "\\\\"));
                    } else if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName((Long) dataSet.getValue("LOGIN_ID")));
                        resultObj.put(columnName, obj.toString());
                    } else if (attributeId.intValue() == 11150) {
                        JSONObject valueObj = new JSONObject();
                        valueObj.put("VALUE", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
                        resultObj.put(columnName, valueObj);
                        resultObj.put("UNIQUE_ID", Long.parseLong(obj.toString()));
                    }  else if (attributeId.intValue() == 11146) {
                        resultObj.put("TIME",obj);
                        resultObj.put(columnName, DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(obj.toString())),loginId));
                    } else if (attributeId.intValue() == 11149) {
                        String status = rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj));
                        resultObj.put(columnName, EscapeUtil.deEscapeNewLineChars(status));
                    } else if (attributeId.intValue() == 11153) {
                            String status_code = (((Integer)obj).intValue()==1?"admp.support.supportpage.success":"admp.support.supportpage.failure");
                            resultObj.put(columnName, rb.getString(status_code));
                    } else {
                        resultObj.put(columnName, rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * ResultSet counterpart of fillResultObj for the union query of getRowsFromAllTables. Every
     * attribute is read from its _ALIAS column and LOGIN_ID is read by name. A Clob value of
     * attribute 11149 is read in full and localized. Blank 11151 values become the localized full
     * name passed through getUICustomizedValues, and this variant has no 11153 branch.
     */
    private static void fillResultObj(ResultSet rs, JSONObject resultObj, ArrayList attributeList,Long loginId) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // The alias suffix must match what getRowsFromAllTables selects, for example
                // ACTION_NAME_ALIAS for ACTION_NAME.
                obj = rs.getObject(columnName+"_ALIAS");
                if (obj != null) {
                    if (attributeId.intValue() == 11147) {
                        resultObj.put(columnName, obj.toString().replaceAll(":BACKSLASH:", "\\\\"));
                    } else if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName(rs.getLong("LOGIN_ID")));
                        resultObj.put(columnName, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    } else if (attributeId.intValue() == 11149 && (obj instanceof Clob)) {
                        // JDBC Clob positions start at 1, so getSubString(1, length) returns the
                        // whole text, which is then used as the rb key.
                        Clob clob = (Clob) obj;
                        long pos = 1;
                        String status = clob.getSubString(pos, (int) clob.length());
                        resultObj.put(columnName, rb.getString(status));
                    } else if (attributeId.intValue() == 11150) {
                        JSONObject valueObj = new JSONObject();
                        valueObj.put("VALUE", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
                        resultObj.put(columnName, valueObj);
                        resultObj.put("UNIQUE_ID", Long.parseLong(obj.toString()));
                    }  else if (attributeId.intValue() == 11146) {
                        resultObj.put("TIME",obj);
                        resultObj.put(columnName, DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(obj.toString())),loginId));
                    } else {
                        resultObj.put(columnName, rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj)));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hashtable variant for one table pair. Unlike the JSON getRows it sorts and pages in the
     * query itself: a SortColumn is added only when sortColumn equals an attribute's column name
     * exactly, and a Range only when startIndex is not -1. Each row becomes a Hashtable keyed by
     * attribute id through fillResultHash(DataSet), stored under resultList.
     */
    public static Hashtable getRows(Long[] selectedHDT, long fromTime, long toTime,
            ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria, boolean isArchiveTable, Long archiveTime) {
        Hashtable result = new Hashtable();
        ArrayList resultList = new ArrayList();
        
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String auditDetailsTable = isArchiveTable ? ("ADSMAuditDetails_" + archiveTime) : "ADSMAuditDetails";
            String auditObjsTable = isArchiveTable ? ("ADSMAuditObjs_" + archiveTime) : "ADSMAuditObjs";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable));
            Criteria crit = new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(fromTime), 4);
            crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(toTime), 6));
            int hdtLen = selectedHDT.length;
            if (hdtLen > 0) {
                crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "LOGIN_ID"), selectedHDT, 8));
            }
            if (criteria!= null) {
                crit = crit.and(criteria);
            }
            Join join = new Join(Table.getTable(auditDetailsTable), Table.getTable(auditObjsTable), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
            sq.setCriteria(crit);
            sq.addJoin(join);
            ArrayList selectColumnList = new ArrayList();
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String table = isArchiveTable ? (attributeProperties.getProperty("TABLE_NAME")+ "_" + archiveTime) : attributeProperties.getProperty("TABLE_NAME");
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Column column = Column.getColumn(table, columnName);
                // The match is case-sensitive, so a sort name in different case adds no sort
                // column and the database order is kept.
                if (sortColumn != null && sortColumn.equals(columnName)) {
                    sq.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), ascending));
                }
                selectColumnList.add(column);
            }
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);
            // With startIndex -1 no Range is set and every matching row is returned.
            if (startIndex != -1) {
                sq.setRange(new Range(startIndex, range));
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            ArrayList columnList = null;
            while (dataSet.next()) {
                Hashtable resultHash = new Hashtable();
                fillResultHash(dataSet, resultHash, attributeList);
                resultList.add(resultHash);
            }
            result.put("resultList",resultList);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

     /**
      * Resets the DynaActionForm report fields to empty values: no technicians, no dates or
      * period, and blank sort settings.
      */
     private void init(DynaActionForm bean) {
        bean.set("selectedHDT", new ArrayList());
        bean.set("startDate", null);
        bean.set("endDate", null);
        bean.set("period", null);
        bean.set("sortColumn", "");
        bean.set("isAscending", "");
    }

    /**
     * Fills resultHash keyed by the Integer attribute id rather than the column name. Values pass
     * through ListenerUtil.getUICustomizedValues without localizing. Blank 11151 values are first
     * replaced by the localized full name of the row's LOGIN_ID. Null values are skipped, and each
     * attribute fails on its own.
     */
    private static void fillResultHash(DataSet dataSet, Hashtable resultHash, ArrayList attributeList) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // A null cell adds no entry, so readers must expect missing attribute ids in the
                // row.
                if (dataSet.getValue(columnName) != null) {
                    obj = dataSet.getValue(columnName);
                    if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName((Long) dataSet.getValue("LOGIN_ID")));
                    }
                    resultHash.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void fillResultHash(ResultSet rs, Hashtable resultHash, ArrayList attributeList) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // Attribute 11146 is read from the TIME alias that getRowsFromAllTables gives it;
                // every other attribute is read under its own column name.
                if (attributeId.intValue() == 11146) {
                    obj = rs.getObject("TIME");
                } else {
                    obj = rs.getObject(columnName);
                }
                if (obj != null) {
                    if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName(rs.getLong("LOGIN_ID")));
                        resultHash.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    } else if (attributeId.intValue() == 11149 && (obj instanceof Clob)) {
                        Clob clob = (Clob) obj;
                        long pos = 1;
                        String status = clob.getSubString(pos, (int) clob.length());
                        // A Clob value of attribute 11149 is stored as its full text, with neither
                        // customization nor localization.
                        resultHash.put(attributeId, status);
                    } else {
                        resultHash.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Convenience overload that localizes with the shared static bundle.
     */
    public static HashMap getProperties(Long objectId, Long loginId, boolean fetchArchiveData, Long archiveTime, Long auditTime, boolean isAdditionalTableExists){
        return getProperties( objectId,  loginId,  fetchArchiveData,  archiveTime,  auditTime,  isAdditionalTableExists,  rb);
    }

     /**
      * Gathers the property map shown for one audited object, choosing the source from
      * checkCreateAction. Creation reports with a user index use the form template when a template
      * category exists, and AuditUtil user props when it does not. Rows with a folder index use
      * file-server results, in workflow mode or not. Everything else uses AuditUtil management
      * props with STATUS removed.
      */
     public static HashMap getProperties(Long objectId, Long loginId, boolean fetchArchiveData, Long archiveTime, Long auditTime, boolean isAdditionalTableExists, AdventNetResourceBundle rb) {
        HashMap props = new HashMap();
        Long userIndex = null;
        Long auditId = null;
        Long folderId = null;
        if(isAdditionalTableExists) {
            // With additional tables the table suffix comes from the entry's audit time. A result
            // of 0 switches archive reading off, so the live tables are read; any other value
            // reads the tables with that suffix.
            archiveTime = MetaTableHandler.getTempTableTime(auditTime);
            fetchArchiveData = (archiveTime.equals(0l) ? false : true);
        }
        Hashtable details = checkCreateAction(objectId,fetchArchiveData,archiveTime);
        if (details != null) {
            userIndex = (Long) details.get("USER_INDEX");
            auditId = (Long) details.get("AUDIT_ID");
            folderId = (Long)details.get("FOLDER_INDEX");
        }
        if (userIndex != null) {
            // Workflow-module entries read the template props with fetchArchiveData false and no
            // archive time, whatever was computed above. Other modules pass the archive settings
            // through.
            if(details.get("TEMPLATE_CATEGORY_ID") != null) {
                if(((String)details.get("MODULE_NAME")).equalsIgnoreCase("WORKFLOW")) {
                    props = FcExecuteFormFlow.getSingleObjPropsForAudit((Long)details.get("TEMPLATE_CATEGORY_ID"),userIndex,(String)details.get("OBJECT_DOMAIN"),loginId, rb,false,null);
                }
                else {
                    props = FcExecuteFormFlow.getSingleObjPropsForAudit((Long)details.get("TEMPLATE_CATEGORY_ID"),userIndex,(String)details.get("OBJECT_DOMAIN"),loginId, rb,fetchArchiveData,archiveTime);
                }
            }
            else {
                props = AuditUtil.getUserProps(userIndex,auditId,fetchArchiveData,archiveTime,rb);
            }
        } else if (folderId != null) {
            // IS_WORKFLOW_MODE is cast to Boolean and unboxed, so it must be in the details
            // whenever FOLDER_INDEX is.
            if((Boolean)details.get("IS_WORKFLOW_MODE")) { 
                props = FileServerMgmtUtil.getWFModificationResults(folderId, rb);
            } else {
                props = FileServerMgmtUtil.getModificationResults(folderId, rb,Boolean.valueOf(true),fetchArchiveData,archiveTime); 
            }
        } else {
            props = AuditUtil.getMgmtProps(objectId, rb, loginId, fetchArchiveData,archiveTime);
            // The STATUS key is removed from the management props before they are shown.
            if(props.containsKey("STATUS")) { props.remove("STATUS"); }
        }
        return props;
    }

    /**
     * Reads the joined details and objects rows for objectId. It collects REPORT_ID,
     * OBJECT_DOMAIN, MODULE_NAME, FOLDER_INDEX and IS_WORKFLOW_MODE, plus REQUEST_ID and
     * AUTHTOKEN_USED where the details table has those columns. When several rows match, later
     * rows overwrite earlier keys. It never returns null: on an error it returns the map filled so
     * far.
     */
    public static Hashtable checkCreateAction(Long objectId, boolean fetchArchiveData, Long archiveTime) {
        Hashtable details = new Hashtable();
        Connection connection = null;
        DataSet dataSet = null;
        boolean hasRequestIdColumn = false;
        boolean hasAuthtokenUsedColumn = false;
        try {
            String detailsTable = fetchArchiveData ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";
            String objsTable = fetchArchiveData ? "ADSMAuditObjs_" + archiveTime : "ADSMAuditObjs";
            // Table metadata is checked so that REQUEST_ID and AUTHTOKEN_USED are selected only
            // when this details table defines them. The two flags then guard the reads in the
            // loop.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(detailsTable);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(detailsTable));
            sq.addSelectColumn(Column.getColumn(detailsTable, "REPORT_ID"));
            sq.addSelectColumn(Column.getColumn(detailsTable, "AUDIT_ID"));
            sq.addSelectColumn(Column.getColumn(detailsTable, "MODULE_NAME"));
            if (tableDef.hasColumn("REQUEST_ID")) {
                hasRequestIdColumn = true;
                sq.addSelectColumn(Column.getColumn(detailsTable, "REQUEST_ID"));
            }
            if (tableDef.hasColumn("AUTHTOKEN_USED")) {
                hasAuthtokenUsedColumn = true;
                sq.addSelectColumn(Column.getColumn(detailsTable, "AUTHTOKEN_USED"));
            }
            sq.addSelectColumn(Column.getColumn(objsTable, "USER_INDEX"));
            sq.addSelectColumn(Column.getColumn(objsTable, "OBJECT_DOMAIN"));
            sq.addSelectColumn(Column.getColumn(objsTable, "TEMPLATE_CATEGORY_ID"));
            sq.addSelectColumn(Column.getColumn(objsTable, "FOLDER_INDEX"));
            sq.addSelectColumn(Column.getColumn(objsTable, "IS_WORKFLOW_MODE"));
            Criteria crit = null;
            Join join = new Join(Table.getTable(detailsTable), Table.getTable(objsTable), new String[]{"AUDIT_ID"},
                    new String[]{"AUDIT_ID"}, 2);
            // A null objectId leaves the criteria null, so every joined row is read and the last
            // row decides each value.
            if (objectId != null) {
                crit = new Criteria(Column.getColumn(objsTable, "OBJECT_ID"), objectId, 0);
            }
            sq.addJoin(join);
            sq.setCriteria(crit);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                // REPORT_ID is stringified for the comparison with creationIds. A null REPORT_ID
                // throws here and ends the scan with the details gathered so far.
                String reportId = dataSet.getValue("REPORT_ID").toString();
                if (reportId != null) {
                    // The report id is stored as an Integer, while creationIds are compared as
                    // strings.
                    details.put("REPORT_ID", new Integer(reportId));
                }
                String domainName = dataSet.getValue("OBJECT_DOMAIN").toString();
                if (reportId != null) {
                    details.put("OBJECT_DOMAIN", domainName);
                }
                // Only creation reports fill USER_INDEX and AUDIT_ID. getProperties relies on
                // USER_INDEX being absent otherwise, so that it falls through to the folder or
                // management props.
                for (int i = 0; i < creationIds.length; i++) {
                    if (creationIds[i].equals(reportId)) {
                        details.put("USER_INDEX", (Long) dataSet.getValue("USER_INDEX"));
                        details.put("AUDIT_ID", (Long) dataSet.getValue("AUDIT_ID"));
                        if (dataSet.getValue("TEMPLATE_CATEGORY_ID") != null) {
                            details.put("TEMPLATE_CATEGORY_ID", (Long) dataSet.getValue("TEMPLATE_CATEGORY_ID"));
                        }
                    }
                }
                // FOLDER_INDEX is kept whatever the report, so a non-creation row can still lead
                // getProperties to the file-server results.
                Long folderIndex = (Long) dataSet.getValue("FOLDER_INDEX");
                if (folderIndex != null) {
                    details.put("FOLDER_INDEX", folderIndex);
                }
                Boolean isWorkFlow = (Boolean) dataSet.getValue("IS_WORKFLOW_MODE");
                if (isWorkFlow != null) {
                    details.put("IS_WORKFLOW_MODE", isWorkFlow);
                }
                String moduleName = (String) dataSet.getValue("MODULE_NAME");
                if (moduleName != null) {
                    details.put("MODULE_NAME", moduleName);
                }
                Long requestId = null;
                String authTokenUsed = "";
                if (hasRequestIdColumn) {
                    requestId = (Long) dataSet.getValue("REQUEST_ID");
                }
                if (hasAuthtokenUsedColumn && dataSet.getValue("AUTHTOKEN_USED") != null) {
                    authTokenUsed = dataSet.getValue("AUTHTOKEN_USED").toString();
                }
                if (requestId != null) {
                    details.put("REQUEST_ID", requestId);
                }
                // An empty AUTHTOKEN_USED string, which is what remains when the column is absent
                // or null, is not stored.
                if (authTokenUsed != null && !authTokenUsed.isEmpty()) {
                    details.put("AUTHTOKEN_USED", authTokenUsed);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return details;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return details;
    }

    /**
     * Indexes the ADSMAuditArchive rows by ARCHIVE_NAME, each mapped to a Hashtable of all its
     * column values. The column names are taken from the first row and applied to every row. A
     * null DataObject yields an empty table.
     */
    private static Hashtable getMountedArchiveDetails(DataObject dataObj) throws Exception {
        Hashtable archiveTable = new Hashtable();
        if (dataObj != null) {
            Row row = dataObj.getFirstRow("ADSMAuditArchive");
            List colNameList = row.getColumns();
            Iterator rowItr = dataObj.getRows("ADSMAuditArchive");
            while (rowItr.hasNext()) {
                row = (Row) rowItr.next();
                Hashtable archiveDetails = new Hashtable();
                Iterator colItr = colNameList.iterator();
                while (colItr.hasNext()) {
                    String colName = (String) colItr.next();
                    archiveDetails.put(colName, row.get(colName));
                }
                // Rows with the same ARCHIVE_NAME overwrite each other, so the last one is kept.
                archiveTable.put((String) row.get("ARCHIVE_NAME"), archiveDetails);
            }
        }
        return archiveTable;
    }

    /**
     * Writes the initial JSON for the audit page: technician choices, saved filter preferences
     * laid over the default date input, the navigation range, the archive date input and settings,
     * the password display mode and the per-action rights. Without the audit right only
     * isAuthorized false is written.
     */
    public void getAuditReportSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject auditObj = new JSONObject();
            Boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID);
            auditObj.put("isAuthorized", isAuthorized);
            if (isAuthorized) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                ArrayList techList = AuditUtil.getHelpDeskTechnicians(loginId);
                // Saved filter preferences of the delegation tab; they are written by
                // getAuditReportData after each data request.
                Map<String, Object> filterPref = ADMPUserPreferencesCacheHandler.getInstance()
                        .getFilterPrefForTab(loginId, "delegation");
                JSONArray techArray = new JSONArray();
                JSONObject technicianDetails = new JSONObject();
                for (int index = 0; index < techList.size(); index++) {
                    Properties prop = (Properties) techList.get(index);
                    // Without the allow-all right, the user's own entry goes to technicianDetails
                    // and is left out of the choice list. With that right every technician, the
                    // user included, becomes a choice.
                    if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA)
                            && loginId.equals(prop.get("LOGIN_ID"))) {
                        technicianDetails.put("LOGIN_ID", prop.get("LOGIN_ID"));
                        technicianDetails.put("DOMAINNAME", prop.get("DOMAINNAME"));
                        technicianDetails.put("FULL_NAME", rb.getString((String) prop.get("FULL_NAME")));
                    } else {
                        JSONObject techObj = new JSONObject();
                        techObj.put("label", prop.get("FULL_NAME"));
                        techObj.put("value", prop.get("LOGIN_ID"));
                        techArray.put(techObj);
                    }
                }
                auditObj.put("technicianList", techArray);
                auditObj.put("technicianDetails", technicianDetails);
                // The navigation config holds the saved page range for AuditReport, which
                // getAuditReportData updates when isNavigate is set.
                auditObj.put("auditNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId, "AuditReport"));
                JSONObject reportInputJson = new JSONObject();
                // Input definitions of report 7003; the first input component is used as the date
                // selector.
                ReportInputUtil.fillReportInputs(Integer.valueOf(7003), reportInputJson);
                JSONObject dateDetails = (JSONObject) (JSONObject) reportInputJson.getJSONArray("inputComponents")
                        .get(0);
                // Apply the user's saved filter preferences over the default date inputs
                if (!filterPref.isEmpty()) {
                    JSONObject dateDetailsData = dateDetails.getJSONObject("data");
                    for (String filterPrefKey : filterPref.keySet()) {
                        switch (filterPrefKey) {
                            case "dateCriteriaId":
                                {
                                    dateDetailsData.put("dateCriteriaId", filterPref.get("dateCriteriaId"));
                                    continue;
                                }
                            case "dateLabel":
                                {
                                    // The preference key is dateLabel, while the input component's
                                    // field is spelled dateLable, the same spelling
                                    // getAuditReportData reads back from the request.
                                    dateDetailsData.put("dateLable", filterPref.get("dateLabel"));
                                    continue;
                                }
                            case "startDate":
                                {
                                    dateDetailsData.put("startDate", filterPref.get("startDate"));
                                    continue;
                                }
                            case "endDate":
                                {
                                    dateDetailsData.put("endDate", filterPref.get("endDate"));
                                    continue;
                                }
                            case "selectedTechnicians":
                                {
                                    // Saved technicians are sent back together with their
                                    // DOMAINNAME\NAME labels from getTechnicianCN.
                                    ArrayList<Long> selTechLoginIds = (ArrayList) filterPref.get("selectedTechnicians");
                                    auditObj.put("selectedTechnicians", selTechLoginIds);
                                    auditObj.put("selTechDetails", getTechnicianCN(selTechLoginIds));
                                    continue;
                                }
                            default:
                                continue;
                        }
                    }
                    dateDetails.put("data", dateDetailsData);
                }
                auditObj.put("dateDetails", dateDetails);
                JSONObject archiveReportInputJson = new JSONObject();
                ReportInputUtil.fillReportInputs(Integer.valueOf(7007), archiveReportInputJson);
                auditObj.put("archiveDateDetails",
                        (JSONObject) (JSONObject) archiveReportInputJson.getJSONArray("inputComponents").get(0));
                // Archive interval, location and retention period, with their defaults applied by
                // getArchiveSettings.
                auditObj.put("archiveSettings", getArchiveSettings());
                boolean hidePassword = PasswordUtil.getHidePasswordValue();
                boolean savePassword = PasswordUtil.getSavePasswordValue();
                // Passwords are hidden when hiding is on or when saving them is off; only hiding
                // off together with saving on shows them.
                if (hidePassword || !savePassword) {
                    hidePassword = true;
                }
                auditObj.put("hidePassword", hidePassword);
                // Each flag is a separate right check, so the page can show scheduling, archive
                // viewing, archive settings and all-data access independently.
                auditObj.put("isScheduleReportEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID));
                auditObj.put("isViewArchiveEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_VIEW_ARCHIVE_ID));
                auditObj.put("isArchiveSettingEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ARCHIVE_SETTING_ID));
                auditObj.put("isAllowAllAuditDataEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA));
                auditObj.put("isExportAuditEnabled", PrivacyHandler.getInstance().isExportAuditEnabled());
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(auditObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Criteria for the JSON report on one objects table: the column search from params.searchProp,
     * ANDed with the domain test. A column is searched only if it is among the view's selected
     * columns and has a non-empty value in searchProp. Any exception is printed, and the criteria
     * built up to that point is returned.
     */
    public static Criteria getCriteria(HttpServletRequest request, JSONObject params, ArrayList attributeList,
            AdventNetResourceBundle rb, ArrayList<String> authorizedDomainNamesList, String objsTable,
            boolean isArchive, Long archiveTime, HashSet selColNameList) {
        HttpSession session = request.getSession();
        Criteria crit = null;
        try {
            ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Criteria domainCriteria = new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"),
                    authorizedDomainNamesList.toArray(), 8);
            // getOtherAppCriteria widens the domain test with OR terms for O365 and Google app
            // domains and tenants.
            domainCriteria = getOtherAppCriteria(authObj, domainCriteria, objsTable);
            if (params.has("searchProp")) {
                // searchProp maps column names to the user's text; keys that are not attribute
                // columns are ignored.
                JSONObject searchObj = params.getJSONObject("searchProp");
                for (int index = 0; index < attributeList.size(); index++) {
                    Properties obj = (Properties) attributeList.get(index);
                    String colName = (String) obj.get("ATTRIB_COLUMN_NAME");
                    // For additional and archive tables the attribute table takes the same _time
                    // suffix as the objects table passed in.
                    String tableName = isArchive ? obj.getProperty("TABLE_NAME") + "_" + archiveTime
                            : obj.getProperty("TABLE_NAME");
                    if (searchObj.has(colName) && selColNameList.contains(colName)) {
                        String value = searchObj.getString(colName);
                        if (value != null && value.length() > 0) {
                            // Database wildcard characters in the user's text are escaped before
                            // the value is compared with the known keys and wrapped in *.
                            value = DBUtil.escapeDBWildChars(value);
                            Criteria nestedCrit = null;
                            // ACTION_CATEGORY is compared for equality, and every other column by
                            // a pattern; for example, the value reset becomes *reset*.
                            if (colName.equalsIgnoreCase("ACTION_CATEGORY")) {
                                nestedCrit = new Criteria(Column.getColumn(tableName, colName), value, 0);
                            } else {
                                nestedCrit = new Criteria(Column.getColumn(tableName, colName), "*" + value + "*", 2);
                            }
                            // Also match the localized text, or the other i18n key used for the same action
                            if (tableName.startsWith("ADSMAuditDetails") && colName.equalsIgnoreCase("ACTION_NAME")) {
                                if (!value.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users")
                                        && !value.equalsIgnoreCase("admp.reports.report_actions.create_request.options.unlock_users")) {
                                    if (!value.equalsIgnoreCase("o365.mgmt.task.name.reset_password")
                                            && !value.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd")) {
                                        nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                                "*" + rb.getString(value) + "*", 2));
                                    } else {
                                        // The two reset-password keys are swapped rather than
                                        // localized, so searching either key also finds rows
                                        // stored under the other. The two unlock-users keys below
                                        // work the same way.
                                        value = value.equalsIgnoreCase("o365.mgmt.task.name.reset_password")
                                                ? "admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd"
                                                : "o365.mgmt.task.name.reset_password";
                                        nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                                "*" + value + "*", 2));
                                    }
                                } else {
                                    value = value.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users")
                                            ? "admp.reports.report_actions.create_request.options.unlock_users"
                                            : "admp.deleg.hdt_deleg.cre_role.action_name.unlock_users";
                                    nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                            "*" + value + "*", 2));
                                }
                            }
                            // A category search in details tables also matches the localized text,
                            // except for the two Google app keys, which match each other instead.
                            if (tableName.startsWith("ADSMAuditDetails") && colName.equalsIgnoreCase("ACTION_CATEGORY")) {
                                if (!value.equalsIgnoreCase("admp.mgmt.user_mgmt.cre_template.heading_google_apps")
                                        && !value.equalsIgnoreCase("admp.deleg.hdt_deleg.rmp.Google_Workspace")) {
                                    nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                            "*" + rb.getString(value) + "*", 2));
                                } else {
                                    value = value.equalsIgnoreCase("admp.mgmt.user_mgmt.cre_template.heading_google_apps")
                                            ? "admp.deleg.hdt_deleg.rmp.Google_Workspace"
                                            : "admp.mgmt.user_mgmt.cre_template.heading_google_apps";
                                    nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                            "*" + value + "*", 2));
                                }
                            }
                            // A module search also accepts rows that hold the localized module
                            // text.
                            if (tableName.startsWith("ADSMAuditDetails") && colName.equalsIgnoreCase("MODULE_NAME")) {
                                nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                        "*" + rb.getString(value) + "*", 2));
                            }
                            // Searches on different columns are ANDed, while the alternatives for
                            // one column were ORed above.
                            if (crit == null) {
                                crit = nestedCrit;
                            } else {
                                crit = crit.and(nestedCrit);
                            }
                        }
                    }
                }
            }
            // With no search term, the domain test alone filters the rows.
            if (crit == null) {
                crit = domainCriteria;
            } else {
                crit = crit.and(domainCriteria);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return crit;
    }

	/**
	 * Main data handler of the audit page. The steps run in this order: authorization, technician
	 * ids, visible columns, paging and dates, domain list, criteria for each table, count, rows,
	 * dropdown values, column metadata, the JSON response, and finally the saved filter
	 * preferences.
	 */
	public void getAuditReportData(HttpServletRequest request, HttpServletResponse response) {
		try{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			JSONObject auditObj = new JSONObject();
			JSONObject params  = new JSONObject(request.getParameter("params"));
			// selectedTechnicians must be present; getJSONArray throws otherwise, and the outer
			// catch then writes no response.
			JSONArray selectedTechnicians = params.getJSONArray("selectedTechnicians");
			HashMap<String, Object> filterPref = new HashMap<String, Object>();
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID);
			// isOnlyLoginId reads index 0 first, so an empty selectedTechnicians array throws and
			// the outer catch writes no response.
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA) && !isOnlyLoginId(selectedTechnicians, loginId)) 
			{
				// If user is not allow to access other technicians data then user will be able to access only own data.
				isAuthorized = false;
			}
			auditObj.put("isAuthorized", isAuthorized);
			if(isAuthorized){
				rb = ResourceBundleMgr.getInstance().getBundle(request);
				JSONArray resultList = new JSONArray();
				HelpdeskUtil.updateTechIdsInGroups(selectedTechnicians);
				Long[] hdtArray = FcJSONUtility.getLongArray(selectedTechnicians);
				// A null conversion becomes an empty array, which means the queries have no
				// technician filter.
				hdtArray = hdtArray == null ? new Long[0] : hdtArray;
				filterPref.put("selectedTechnicians", new ArrayList<>(Arrays.asList(hdtArray)));
				JSONArray auditCols = new JSONArray();
				// The user's column view, or the default Audit view, decides which columns are
				// shown and which may be searched.
				Long cvId = ColumnConfiguration.getCVId("Audit", loginId);
				if (cvId == null) {
					cvId = ColumnConfiguration.getDefaultCvId("Audit");
				}
				 HashMap details = null;
		         ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
		         Iterator itr = viewColumnList.iterator();
		         Criteria cri = null;
		         Row attrRow = null;
		         ArrayList<Integer> selColList = new ArrayList<Integer>();
		         HashSet<String> selColNameList =  new HashSet<String>();
		         // View columns are matched to ADSMAttributeDetails rows by table and column name.
		         // selColList keeps their attribute ids for the column metadata, and
		         // selColNameList keeps their names for the search.
		         DataObject reportsDO=ReportAttributeHandler.getInstance().getViewColumnDO(new Integer(7003), loginId);
		         while (itr.hasNext()) {
		             details = (HashMap) itr.next();
		             cri = new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), (String) details.get("TABLE_NAME"), 0);
		             cri = cri.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), (String) details.get("COLUMN_NAME"), 0));
		             attrRow = reportsDO.getRow("ADSMAttributeDetails", cri);
		             if (attrRow != null) {
		                 selColList.add((Integer) attrRow.get("ATTRIB_ID"));
		                 selColNameList.add(attrRow.getString("ATTRIB_COLUMN_NAME"));
		             }
		         }
				// attributeList holds the report's attribute Properties, whose order sets the
				// select order of every row query.
				ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(7003), loginId);
				int startIndex = params.getInt("startIndex");
				int range = params.getInt("range");
				if(params.has("isNavigate") && params.getBoolean("isNavigate")) {
					// if user is navigating the Audit Page then only we have to save this value
					NavigateRangeUtil.setDefaultRange("AuditReport", range,loginId);
				}
				// sortCol and sortingOrder must be present in params; getString and getBoolean
				// throw otherwise.
				String sortColumn = params.getString("sortCol");
				Boolean sortingOrder = params.getBoolean("sortingOrder") ;
				JSONObject selectedDateRange = params.getJSONObject("selectedDateRange");
				Long fromTime = 0l;
				Long endTime = 0l;
				String startDate = selectedDateRange.get("startDate").toString();
				String endDate = selectedDateRange.get("endDate").toString();
				if(selectedDateRange.has("dateCriteriaId")) {
					Integer dateCriteriaId = (Integer) selectedDateRange.getInt("dateCriteriaId");
					filterPref.put("startDate", startDate);
					filterPref.put("endDate", endDate);
					filterPref.put("dateCriteriaId", dateCriteriaId);
					filterPref.put("dateLabel", selectedDateRange.getString("dateLable"));
					// Date criterion 45 leaves fromTime at 0, so the range runs from 0 to now.
					if(dateCriteriaId.equals(45)) {
						Calendar cal = Calendar.getInstance();
						endTime = cal.getTimeInMillis();
					}
					else if(Arrays.asList(DateTimeUtil.criteriaOfTime).contains(dateCriteriaId)) {
						fromTime = Long.parseLong(startDate);
						endTime = Long.parseLong(endDate);
					}
					else {
						// Other criteria send dd-MMM-yyyy strings, parsed in the US locale. The
						// start becomes midnight of that day in the server's default time zone.
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
						// Criterion 40 ends at 23:59:59.000 of the chosen end day; any other
						// criterion ends now.
						if(dateCriteriaId.equals(40)) {
							Calendar calendar = Calendar.getInstance();
							Date days = sdf.parse(endDate);
							Calendar endoftheDay = (Calendar) calendar.clone();	
							endoftheDay.setTime(days);
							endoftheDay.set(endoftheDay.get(Calendar.YEAR),endoftheDay.get(Calendar.MONTH),endoftheDay.get(Calendar.DATE),23,59,59);
							endoftheDay.set(Calendar.MILLISECOND,0);
							endTime = endoftheDay.getTimeInMillis();
						}
						else {
							Calendar cal = Calendar.getInstance();
							endTime = cal.getTimeInMillis(); 
						}
						fromTime = sdf.parse(startDate).getTime();
					}
				} else {
					// Without a criterion id only startDate is used, and the range ends now.
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);
					fromTime = sdf.parse(startDate).getTime();
					endTime = cal.getTimeInMillis();
				}
				
				ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
				// getCriteria receives domainNamesList, the authorized domains filtered by the
				// audit right.
				ArrayList<String> authorizedDomainNamesList = authObject.getDomainNameList();
				ArrayList<String> domainNamesList = new ArrayList<String>();
				ArrayList<Criteria> criteriaList = new ArrayList<>();
				// Only domains on which the user holds the audit right are kept.
				for(int i=0;i< authorizedDomainNamesList.size();i++) {
					String domainName = authorizedDomainNamesList.get(i);
					if(ClientAuthorizationUtil.isAuthorized(authObject,domainName,DelegationUtil.AUDIT_ACTION_ID) ) {
						domainNamesList.add(domainName);
					}
				}
				// Each additional table gets its own criteria, built on its own objects table and
				// appended in the order of additionalTables, so the count and row helpers can pair
				// them by index.
				List<String> additionalTables = getAdditionalAuditTableInfo();
				boolean isAdditionalTableExists = additionalTables.size()> 0;
				// The live criteria is always first in criteriaList.
				Criteria crit = getCriteria(request,params,attributeList,rb,domainNamesList,"ADSMAuditObjs",false,null,selColNameList);
				criteriaList.add(crit);
				if(isAdditionalTableExists) {
					for(int i=0;i< additionalTables.size();i++) {
						String auditTimeStr = additionalTables.get(i);
						Long auditTime = Long.parseLong(auditTimeStr);
						String objsTable = "ADSMAuditObjs_"+auditTimeStr;
						Criteria crit1 = getCriteria(request,params,attributeList,rb,domainNamesList,objsTable,true,auditTime,selColNameList);
						criteriaList.add(crit1);
					}
				}
				int count =0;
				if(isAdditionalTableExists) {
					count = getCountFromAllTables(hdtArray,fromTime,endTime,criteriaList,additionalTables);
				}
				else{
					count = getCount(hdtArray,fromTime,endTime,crit);
				}
				// Rows are fetched only for a positive count; otherwise auditData stays an empty
				// array.
				if(count != 0 && count > 0) {
					if(isAdditionalTableExists) {
						resultList = getRowsFromAllTables(hdtArray,fromTime,endTime,attributeList,startIndex,range,sortingOrder,sortColumn,criteriaList,additionalTables,loginId);	
					}
					else{
						resultList = getRows(hdtArray,fromTime,endTime,attributeList,startIndex,range,sortingOrder,sortColumn,crit,false,null,loginId);
					}
				}
				// Search values offered for the audit report columns
				Hashtable<String, ArrayList> actionList = getActionList(hdtArray,fromTime,endTime,attributeList,startIndex,range,sortingOrder,sortColumn,crit,false,null,rb);
				// Only columns selected in the view are described. Attribute 11150 becomes a
				// narrow action-link column with no title, sort or search. Dropdown values come
				// from the live tables only, even when additional tables exist.
				for(int index=0;index < attributeList.size();index++)
				{
					Properties prop = (Properties) attributeList.get(index);
					Integer attribId = (Integer) prop.get("ATTRIB_ID");
					if (selColList.contains(attribId)) {
						JSONObject colObj = new JSONObject();
						colObj.put("columnName", prop.get("ATTRIB_COLUMN_NAME"));
						if(attribId != 11150) {
							colObj.put("columnDispName", rb.getString((String)prop.get("ATTRIB_DISP_NAME")));
							colObj.put("IS_SORT", prop.get("IS_SORT"));
							if(((String)prop.get("SHOW_SEARCH")).equalsIgnoreCase("true")) {
								colObj.put("SHOW_SEARCH", true);
							}
							else {
								colObj.put("SHOW_SEARCH", false);
							}			
							// The category and action-name columns cannot be sorted and offer
							// dropdowns, and the module column offers one too. 11153 offers
							// success and failure, mapped to the numeric codes of HDTAuditUtil.
							if(attribId == 11152) {
								colObj.put("IS_SORT", false);
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("categoryList")));
							}
							else if(attribId == 11145) {
								colObj.put("IS_SORT", false);
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("nameList")));
							}
							else if(attribId == 11154) {
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("moduleList")));							
							}
							else if(attribId == 11149) {
								colObj.put("EXCLUDE_ESCAPE_HANDLE",true);
							}
							else if(attribId == 11153) {
								colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(new ArrayList(Arrays.asList("admp.support.supportpage.success","admp.support.supportpage.failure")),new ArrayList(Arrays.asList(Long.valueOf(HDTAuditUtil.SUCCESS),Long.valueOf(HDTAuditUtil.FAILURE)))));
							}
							// Every described column except the action link gets the same fixed
							// width.
							colObj.put("colWidth", "200px");
						}
						else {
							colObj.put("columnDispName", "");
							colObj.put("IS_SORT", false);
							colObj.put("SHOW_SEARCH", false);
							colObj.put("isActionLink", true);
							colObj.put("colWidth", "100px");
						}
						auditCols.put(colObj);
					}
				}
				auditObj.put("auditCols", auditCols);
				auditObj.put("count", count);
				auditObj.put("auditData", resultList);
				auditObj.put("isAdditionalTableExists", isAdditionalTableExists);
			}
			// The response is written before the preferences are stored, so a failure while
			// storing is only printed.
			ClientUtil.writeJSONResponse(response, auditObj);
			if(!filterPref.isEmpty()){	
				// Stored preferences are read back by getAuditReportSettings for the next page
				// load.
				ADMPUserPreferencesCacheHandler.getInstance().setLoginIdVsPreferencesMap(loginId, "delegation", filterPref);						
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only if every entry equals loginId; for login 7, [7, 7] is true and [7, 8] false.
	 * getLong converts each entry, so a non-numeric entry throws, and an empty array throws at
	 * index 0.
	 */
	private boolean isOnlyLoginId(JSONArray technicians, Long loginId) throws Exception {
		if(!loginId.equals(technicians.getLong(0))) {
			return false;
		}
		for(int i=1;i< technicians.length();i++) {
			if(!loginId.equals(technicians.getLong(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same list for labels and values, so each option's label is its raw key.
	 */
	private JSONArray getAuidtReportColSearchValues(ArrayList list)throws Exception {
		return getAuidtReportColSearchValues(list,list);
	}

	/**
	 * Builds dropdown options: a placeholder labelled with the select-attribute key and an empty
	 * value, then label and value pairs by index. Example: labels [a, b] and values [1, 2] give
	 * the placeholder, a=1 and b=2. Lists of different sizes give only the placeholder.
	 */
	private JSONArray getAuidtReportColSearchValues(ArrayList labels,ArrayList values)throws Exception {
		JSONArray searchValues = new JSONArray();
		JSONObject defaultSel = new JSONObject();
		defaultSel.put("label", "admp.mgmt.user_mgmt.common.input.select_attribute");
		defaultSel.put("value", "");
		searchValues.put(defaultSel);
		if(labels.size() == values.size()) {
			for(int i=0;i< values.size();i++) {
				String value = String.valueOf(values.get(i));
				String label = String.valueOf(labels.get(i));
				JSONObject prop = new JSONObject();
				prop.put("label", label);
				prop.put("value", value);
				searchValues.put(prop);
			}
		}
		return searchValues;
	}

   /**
    * Archive view: mounts the requested archives, then reads counts, rows and dropdown values from
    * their common tables, using the same date and search params as the live page. archiveName
    * lists one or more archive names separated by semicolons. restoreWFTables and
    * restoreOrchTables ask for workflow or orchestration data to be loaded as well.
    */
   public void viewArchivedAudits(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Locale locale=request.getLocale();

        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject auditObj = new JSONObject();
        // This handler checks the view-archive right rather than the general audit right.
        boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_VIEW_ARCHIVE_ID);
        auditObj.put("isAuthorized",isAuthorized);
        String statusMessage="";
        String status="success";
        if(isAuthorized){
            try {
                int count = 0;
                // params must be valid JSON; a parse failure goes to the catch, which reports the
                // archive import error.
                JSONObject params = new JSONObject(request.getParameter("params"));
                JSONArray resultList = new JSONArray();
                String archiveName = null ;
                String restoreWFString =null;
                boolean restoreWFTables = false;
                String restoreOrchString =null;
                boolean restoreOrchTables = false;
                if(params.has("archiveName")){
                    archiveName = params.getString("archiveName");
                }
                if(params.has("restoreWFTables")){
                    restoreWFString = params.get("restoreWFTables").toString();
                }
                // Only the text true, in any case, turns a restore flag on.
                if(restoreWFString!=null && restoreWFString.equalsIgnoreCase("true")){
                    restoreWFTables = true;
                }
                if(params.has("restoreOrchTables")){
                    restoreOrchString = params.get("restoreOrchTables").toString();
                }
                if(restoreOrchString!=null && restoreOrchString.equalsIgnoreCase("true")){
                    restoreOrchTables = true;
                }
                // Same attribute list as the live report; the archive tables are reached by adding
                // the suffix to each attribute's table.
                ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(7003), loginId);
                JSONArray auditCols = new JSONArray();
                int startIndex = params.getInt("startIndex");
                int range = params.getInt("range");
                String sortColumn = params.getString("sortCol");
                Boolean sortingOrder = params.getBoolean("sortingOrder");
                JSONObject selectedDateRange = params.getJSONObject("selectedDateRange");
                Long startTime = 0l;
                Long endTime = 0l;
                String startDate = selectedDateRange.get("startDate").toString();
                String endDate = selectedDateRange.get("endDate").toString();
                

                // Same date rules as getAuditReportData; criterion 45 starts at 0 and criterion 40
                // ends at 23:59:59.000 of the end day.
                if(selectedDateRange.has("dateCriteriaId")){
                    Integer dateCriteriaId = selectedDateRange.getInt("dateCriteriaId");
                    if (dateCriteriaId.equals(45)) {
                        java.util.Calendar cal = java.util.Calendar.getInstance();
                        endTime = cal.getTimeInMillis();
                    } else if (Arrays.asList(DateTimeUtil.criteriaOfTime).contains(dateCriteriaId)) {
                        startTime = Long.parseLong(startDate);
                        endTime = Long.parseLong(endDate);
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                        
                        if(dateCriteriaId.equals(40)) {
                        // end of the selected end day
                        java.util.Calendar calendar=java.util.Calendar.getInstance();
                        java.util.Date days    = sdf.parse(endDate);
                        java.util.Calendar endoftheDay = (java.util.Calendar)calendar.clone();
                        endoftheDay.setTime(days);
                        endoftheDay.set(endoftheDay.get(java.util.Calendar.YEAR),endoftheDay.get(java.util.Calendar.MONTH),endoftheDay.get(java.util.Calendar.DATE),23,59,59); 
                        endoftheDay.set(java.util.Calendar.MILLISECOND, 0);                        
                        endTime=endoftheDay.getTimeInMillis();
                        }else  {
                            java.util.Calendar cal = java.util.Calendar.getInstance();
                            endTime = cal.getTimeInMillis();
                        }
                        startTime = sdf.parse(startDate).getTime();
                    }
                } else {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                    startTime = sdf.parse(startDate).getTime();
                    endTime = cal.getTimeInMillis();
                }

                Criteria crit = null;
                JSONArray selectedTechnicians = params.getJSONArray("selectedTechnicians");
                // Without the allow-all right only the user's own audit data is read.
                if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA)) {
                    selectedTechnicians = new JSONArray().put(loginId);
                }
                HelpdeskUtil.updateTechIdsInGroups(selectedTechnicians);
                Long[] hdtArray = FcJSONUtility.getLongArray(selectedTechnicians);
                if (hdtArray == null) {
                    hdtArray = new Long[]{};
                }

                // archiveList holds the archives mounted now. unMountList starts as all of them
                // and loses each one that is requested again, leaving the ones that are not
                // wanted.
                DataObject mountedArchiveDO = MetaTableHandler.getMountedArchiveDO();
                boolean loadArchive = false;
                Hashtable archiveList = getMountedArchiveDetails(mountedArchiveDO);
                ArrayList unMountList = (ArrayList)(new ArrayList(archiveList.keySet())).clone();
                ArrayList toMountList = new ArrayList();
                String archiveIdList="";
                // Example: A and B are mounted, and A;C is requested with C not mounted. A is
                // found and removed from unMountList, and C goes to toMountList and sets
                // loadArchive, which leaves unMountList as [B].
                if(archiveName!=null){
                    String[] archiveNameList = archiveName.split(";");
                    for(String archive : archiveNameList){
                        boolean isPresent = false;
                        // Each requested name's ARCHIVE_ID is added to archiveIdList, followed by
                        // a semicolon.
                        Hashtable temp = MetaTableHandler.getArchiveDetails(archive);
                        Long archiveId = (Long)temp.get("ARCHIVE_ID");
                        archiveIdList = archiveIdList + temp.get("ARCHIVE_ID") +";";
                        Iterator itr = archiveList.keySet().iterator();
                        while(itr.hasNext()){
                            String key = (String)itr.next();
                            if(archive.equalsIgnoreCase(key)){
                                isPresent = true;
                                unMountList.remove(key);
                                break;
                            }
                        }
                        if(!isPresent){
                            Boolean isMounted = (Boolean)temp.get("IS_MOUNTED");
                            if(!isMounted){
                                loadArchive = true;
                                toMountList.add(archive);
                            }
                        }
                    }
                }
                // When some mounted archive was not requested, the requested archives that are
                // already mounted are queued again and unMountAll is set. In the example, temp
                // becomes [A] after B is removed, toMountList becomes [C, A] and unMountAll is
                // true.
                boolean unMountAll = false;
                if(!unMountList.isEmpty() && archiveName != null){
                    ArrayList temp = new ArrayList(archiveList.keySet());
                    temp.removeAll(unMountList);
                    toMountList.addAll(temp);
                    unMountAll = true;
                }
                // All requested archives are read through one set of tables with this common time
                // as suffix. A null time skips the counting, the rows and the dropdown values
                // below.
                Long archiveTime = MetaTableHandler.getCommonTableTime(archiveName);
                
                if(params.has("isNavigate") && params.getBoolean("isNavigate")){
                    NavigateRangeUtil.setDefaultRange("AuditReport", range, loginId);
                }
                // Archive domain filter: every domain of the session, ORed with the O365 WAAD
                // tenant ids and the O365 tenants.
                if(archiveTime != null){
                    String auditObjsTable = "ADSMAuditObjs"+"_"+archiveTime;
                    ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                    ArrayList<String> authorizedDomainNamesList = authObject.getDomainNameList();
                    crit = new Criteria( Column.getColumn( auditObjsTable, "OBJECT_DOMAIN"), authorizedDomainNamesList.toArray(), 8);
                    ArrayList<String> o365WaadTenatIdList = O365MgmtHandler.getO365WaadTenantIdList(((ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT")));
                    o365WaadTenatIdList.addAll(O365MgmtHandler.getO365TenantList(((ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT"))));
                    
                    if(o365WaadTenatIdList!= null && o365WaadTenatIdList.size()>0){
                        crit= crit.or(crit = new Criteria(Column.getColumn( auditObjsTable,"OBJECT_DOMAIN"), o365WaadTenatIdList.toArray(), 8));
                    }
                    
                    
                    // The restore message is shown when archives are loaded or when workflow or
                    // orchestration rows are inserted. With nothing to do it is cleared, so no
                    // archiveStatus is sent.
                    statusMessage = rb.getString("admp.deleg.hdt_deleg.hdt_reports.restore_archive_message");
                    if(loadArchive || unMountAll){
                        MetaTableHandler.unZipAndLoadArchives(archiveTime,toMountList,unMountAll,restoreWFTables,restoreOrchTables);
                    }else{
                        // Without any mount change, only one of the workflow or orchestration
                        // loads runs, the workflow load checked first.
                        if(restoreWFTables &&  MetaTableHandler.isWFInsertNeeded(archiveTime)){
                            MetaTableHandler.loadArchivedRequests(archiveTime);
                        }else if(restoreOrchTables &&  MetaTableHandler.isOrchInsertNeeded(archiveTime)){
                            MetaTableHandler.loadArchivedOrchResults(archiveTime);
                        }else{
                            statusMessage = "";
                        }
                    }
                }
                // Archive search patterns wrap the user's text in * on the archive-suffixed
                // attribute table, and each pattern is ANDed onto the domain filter.
                if (params.has("searchProp")) {
                    JSONObject searchObj = params.getJSONObject("searchProp");
                    for (int index = 0; index < attributeList.size(); index++) {
                        Properties obj = (Properties) attributeList.get(index);
                        String colName = (String) obj.get("ATTRIB_COLUMN_NAME");
                        String tableName = (String) obj.get("TABLE_NAME")+"_"+archiveTime;
                        if (searchObj.has(colName)) {
                            String value = searchObj.getString(colName);
                            if (value != null && value.length() > 0) {
                                if (crit == null) {
                                    crit = new Criteria(Column.getColumn(tableName, colName), "*"+value + "*", 2);
                                } else {
                                    crit = crit.and(new Criteria(Column.getColumn(tableName, colName), "*"+value + "*", 2));
                                }
                            }
                        }
                    }
                }

                // The count starts at 0, so without an archive time no rows are fetched.
                if(archiveTime != null){
                    count = getCount(hdtArray, startTime, endTime,crit,true,archiveTime);
                }
                if (count != 0 && count > 0) {
                    // A start beyond the count falls back to the first row; for example, count 30
                    // with startIndex 51 starts at 1.
                    startIndex = (count < startIndex) ? 1 : startIndex;
                    resultList = getRows(hdtArray, startTime.longValue(), endTime.longValue(), attributeList, startIndex, range, sortingOrder.booleanValue(), sortColumn,crit,true,archiveTime,loginId);
                }
                Hashtable<String, ArrayList> actionList = null;
                if(archiveTime != null){
                    actionList = getActionList(hdtArray, startTime,endTime, attributeList, startIndex, range, sortingOrder, sortColumn,crit,true,archiveTime,rb);
                }
                // The 11150 action-link column is held back and appended once, when the loop
                // reaches the last attribute, so it always ends up last.
                JSONObject detailsColObj = new JSONObject();
                for (int index = 0; index < attributeList.size(); index++) {
                    Properties prop = (Properties) attributeList.get(index);
                    Integer attribId = (Integer) prop.get("ATTRIB_ID");
                    JSONObject colObj = new JSONObject();
                    colObj.put("columnName", prop.get("ATTRIB_COLUMN_NAME"));
                    if (attribId.intValue() != 11150) {
                            colObj.put("columnDispName", rb.getString((String) prop.get("ATTRIB_DISP_NAME")));
                            colObj.put("IS_SORT", prop.get("IS_SORT"));
                            if (((String)prop.get("SHOW_SEARCH")).equalsIgnoreCase("true")) {
                            colObj.put("SHOW_SEARCH", true);
                            }else{
                            colObj.put("SHOW_SEARCH", false);
                            }
                        // Dropdown values exist only when an archive time was found.
                        if(actionList != null){
                            if(attribId.intValue() == 11152){
                                colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("categoryList")));
                            }else if(attribId.intValue() == 11145){
                                colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("nameList")));
                            }else if(attribId.intValue() == 11154){
                                colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(actionList.get("moduleList")));
                            }else if(attribId.intValue() == 11149){             
                                colObj.put("EXCLUDE_ESCAPE_HANDLE",true);
                            }
                        }
                        // Success and failure options are offered for 11153 even without an
                        // archive time, because they do not depend on the data.
                        if(attribId.intValue() == 11153){
                            ArrayList labelsList = new ArrayList(Arrays.asList(new String[]{"admp.support.supportpage.success","admp.support.supportpage.failure"}));
                            ArrayList valuesList = new ArrayList(Arrays.asList(new Long[]{Long.valueOf(HDTAuditUtil.SUCCESS),Long.valueOf(HDTAuditUtil.FAILURE)}));
                            colObj.put("SEARCH_VALUES",getAuidtReportColSearchValues(labelsList,valuesList));
                        }
                        colObj.put("colWidth", "220px");
                        auditCols.put(colObj);
                    }
                    else {
                        detailsColObj.put("columnName", prop.get("ATTRIB_COLUMN_NAME"));
                        detailsColObj.put("columnDispName", "");
                        detailsColObj.put("IS_SORT", false);
                        detailsColObj.put("SHOW_SEARCH", false);
                        detailsColObj.put("isActionLink", true);
                        detailsColObj.put("colWidth", "100px");
                    }
                    if (index == (attributeList.size() - 1)) {
                        if(!detailsColObj.isEmpty()){
                            auditCols.put(detailsColObj);
                        }
                    }
                }
                auditObj.put("auditCols", auditCols);

                auditObj.put("count", count);
                auditObj.put("auditData", resultList);
                
                // The map of mounted archives, ARCHIVE_ID to name, is read again here, so it
                // reflects the mounting done above.
                JSONObject mountedArchiveObj = new JSONObject();
                if(mountedArchiveObj.length() == 0){
                    mountedArchiveDO = MetaTableHandler.getMountedArchiveDO();
                    archiveList = getMountedArchiveDetails(mountedArchiveDO);
                    Iterator itr = archiveList.keySet().iterator();
                    while(itr.hasNext()){
                        String key = (String)itr.next();
                        Hashtable archiveDetails = (Hashtable)archiveList.get(key);
                        Long archiveId = (Long)archiveDetails.get("ARCHIVE_ID");
                        mountedArchiveObj.put(archiveId.toString(),key);
                    }
                }
                auditObj.put("archiveName",mountedArchiveObj);
                // The same results are also set as request attributes. archiveIdList loses its
                // trailing semicolon, so 3;5; becomes 3;5.
                request.setAttribute("archiveTime", archiveTime);
                if(archiveIdList!=null && !archiveIdList.isEmpty()){
                    archiveIdList = archiveIdList.substring(0, archiveIdList.length() - 1);
                    request.setAttribute("archiveId", archiveIdList);
                }
                request.setAttribute("resultList", resultList);
                request.setAttribute("recordsCount", count);
                request.setAttribute("htmlNoEscapeListIds", htmlNoEscapeListIds);
            } catch (Exception e) {
                // Any failure is reported with the archive import error text and the status error;
                // auditObj keeps the parts set before it.
                e.printStackTrace();
                request.setAttribute("errorMessage", rb.getString("admp.deleg.hdt_deleg.hdt_reports.text.error_occurred_importing_archive_file_file_not_exist_or_access_denied"));
                statusMessage = rb.getString("admp.deleg.hdt_deleg.hdt_reports.text.error_occurred_importing_archive_file_file_not_exist_or_access_denied");
                status = "error";
            }
        }
        try {
            // archiveStatus and its message are sent only when a message exists, that is after a
            // load, an insert or an error.
            if (!statusMessage.isEmpty()) {
                auditObj.put("archiveStatus", status);
                auditObj.put("archiveStatusMessage", statusMessage);
            }
            ClientUtil.writeJSONResponse(response, auditObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes whether the workflow request given by the requestId parameter is available.
     */
    public void isRequestAvailable(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resObj = new JSONObject();
        boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID);
        resObj.put("isAuthorized",isAuthorized);
        Locale locale=request.getLocale();
        rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            if (isAuthorized) {
                String reqIdStr = request.getParameter("requestId");
                // A missing or non-numeric requestId throws here; the catch prints it and no
                // response is written.
                Long requestId = Long.parseLong(reqIdStr);
                boolean isAvailable = WorkFlowUtil.isRequestAvailable(requestId);
                resObj.put("isAvailable", isAvailable);
            }
            ClientUtil.writeJSONResponse(response, resObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Exports the audit report in the requested format. The listener class is named in the
	 * ADSMReports row of report 7003 and is built by reflection. It receives the technicians, date
	 * range, search and domain criteria, sort settings, archive settings and the view's selected
	 * attribute ids. When export auditing is on, the export itself is recorded.
	 */
	public void exportReport(HttpServletRequest request,HttpServletResponse response){
		
		AuditTask listener = null;
		
		HttpSession session = request.getSession();
		
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
        try {
        	
			// Unauthorized callers get isAuthorized false and nothing is exported.
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID);
			if(!isAuthorized){
				JSONObject resObj =  new JSONObject().put("isAuthorized",false);
				ClientUtil.writeJSONResponse(response,resObj);
				return;
			}
			Integer HDT_AUDIT_REPORT_ID=7003;
			DataObject obj = ReportHandler.getReportDetails(new Integer(7003));
			
			Row r = obj.getFirstRow("ADSMReports");
			String className = (String)r.get("CLASS_NAME");
			// CLASS_NAME is trimmed and must name an AuditTask with a public no-argument
			// constructor.
			Class classToInvoke = Class.forName(className.trim());
			listener = (AuditTask)classToInvoke.newInstance();
			
			String format = request.getParameter("format");
			
			
			JSONArray selectedTechnicians = new JSONArray(request.getParameter("selectedTechnicians"));
			// Without the allow-all right only the user's own audit data may be exported.
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA) && !isOnlyLoginId(selectedTechnicians, loginId)){
				ClientUtil.writeJSONResponse(response,new JSONObject().put("isAuthorized",false));
				return;
			}
			ArrayList techList = new ArrayList();
			
			for(int i=0; i<selectedTechnicians.length(); i++){
				Hashtable techDetails = new Hashtable();
				String techId = selectedTechnicians.getString(i);
				// Group entries such as Group_42 are stored as GROUP_DATA with id 42, the second
				// part split on underscores; all other entries are user ids.
				if(techId.startsWith("Group_")){
					techDetails.put("TECHNICIAN_TYPE",DelegationUtil.GROUP_DATA);
					techId = techId.split("_")[1];
				}
				else{
					techDetails.put("TECHNICIAN_TYPE",DelegationUtil.USER_DATA);
				}
				techDetails.put("TECHNICIAN_ID",techId);
				techList.add(techDetails);
			}
			
			String archiveName = request.getParameter("archiveName");
			Long archiveTime = null;
			boolean fetchArchiveData = false;
			
			// An archiveName switches every table to the archive common tables of that time.
			if(archiveName != null){
				archiveTime = MetaTableHandler.getCommonTableTime(archiveName);
				fetchArchiveData = true;
			}
			
			// The user's column view, or the default Audit view, decides which attribute ids go to
			// the export.
			Long cvId = ColumnConfiguration.getCVId("Audit",loginId);
        	if(cvId ==null){
        		cvId = ColumnConfiguration.getDefaultCvId("Audit");
        	}
        	
        	ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
        	Iterator itr = viewColumnList.iterator();
        	ArrayList selColList = new ArrayList();
        	DataObject reportsDO = ReportAttributeHandler.getInstance().getViewColumnDO(HDT_AUDIT_REPORT_ID,loginId);
        	while(itr.hasNext()){
        		HashMap details = (HashMap)itr.next();
        		Criteria cri = new Criteria(new Column("ADSMAttributeDetails", "TABLE_NAME"), (String)details.get("TABLE_NAME"), QueryConstants.EQUAL);
				cri = cri.and(new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), (String)details.get("COLUMN_NAME"), QueryConstants.EQUAL));
				Row attrRow = reportsDO.getRow("ADSMAttributeDetails",cri);
				if(attrRow != null){
	        		selColList.add((Integer)attrRow.get("ATTRIB_ID"));
				}
        	}
			
			Criteria searchCrit  = null;
			
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(HDT_AUDIT_REPORT_ID,loginId);
			
			// searchProp is a JSON string parameter; each non-empty column value adds a *text*
			// pattern.
			if(request.getParameter("searchProp") != null){
				JSONObject searchObj = new JSONObject(request.getParameter("searchProp"));
			
				for(int index=0;index< attributeList.size();index++){
					java.util.Properties props = (java.util.Properties)attributeList.get(index);
					String colName = (String)props.get("ATTRIB_COLUMN_NAME");
					String tableName =(String) props.get("TABLE_NAME");
					tableName = fetchArchiveData ? tableName + "_" +  archiveTime : tableName;
					if(searchObj.has(colName)){
						String value = searchObj.getString(colName);
						if(value != null && value.length() > 0){
							Criteria crit = new Criteria(Column.getColumn(tableName, colName), "*"+value+"*",QueryConstants.LIKE);
							// Module and category searches also match the localized text of the
							// entered value.
							if(colName.equalsIgnoreCase("MODULE_NAME") || colName.equalsIgnoreCase("ACTION_CATEGORY")){
								crit = crit.or(new Criteria(Column.getColumn(tableName, colName), "*"+rb.getString(value)+"*",QueryConstants.LIKE));
							}
							searchCrit = (searchCrit == null)? crit: searchCrit.and(crit);
						}
					}
				}
			}
			
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			ArrayList<String> authorizedDomainNamesList = ClientAuthorizationUtil.getAuthorizedDomainList(authObject, DelegationUtil.AUDIT_ACTION_ID);
			// The objects table follows the archive choice, so the domain filter applies to the
			// same tables that are exported.
			String auditObjsTable = fetchArchiveData ? "ADSMAuditObjs_"+archiveTime :"ADSMAuditObjs";
			// Rows are limited to the session's domains that carry the audit right; this needs
			// ADMP_AUTH_OBJECT in the session and throws otherwise, which the catch below only
			// prints.
			Criteria crit = new Criteria(Column.getColumn(auditObjsTable, "OBJECT_DOMAIN"), authorizedDomainNamesList.toArray(), QueryConstants.IN);
			crit = getOtherAppCriteria(authObject, crit , auditObjsTable);
			
			if(searchCrit != null){
				crit = crit.and(searchCrit);
			}
			// sortingOrder is passed on as a string, and a missing or empty sort column defaults
			// to AUDIT_TIME.
			String ascending = request.getParameter("sortingOrder");  
			String sortColumn = request.getParameter("sortCol");
			if(sortColumn == null || sortColumn.equals(""))
				sortColumn="AUDIT_TIME";
						
			JSONObject selectedDateRange = new JSONObject(request.getParameter("selectedDateRange"));
			Long fromTime = 0L;
			Long endTime = 0L;
			String startDate = selectedDateRange.get("startDate").toString();
			String endDate = selectedDateRange.get("endDate").toString();
			// Same date rules as getAuditReportData, with 0 as the start for criterion 45.
			if(selectedDateRange.has("dateCriteriaId")) {
				Integer dateCriteriaId = selectedDateRange.getInt("dateCriteriaId");
				if(dateCriteriaId.equals(45)) {
	        		Calendar cal = Calendar.getInstance();
		            endTime = cal.getTimeInMillis();
	        	}
	        	
	        	else if (Arrays.asList(DateTimeUtil.criteriaOfTime).contains(dateCriteriaId)) {
		           fromTime = Long.parseLong(startDate);
		           endTime = Long.parseLong(endDate);
	            }
	        	else {	
	        		 SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
	        		 if (dateCriteriaId.equals(40)) {
	        			 Calendar calendar = Calendar.getInstance();
	        			 Date days = sdf.parse(endDate);
		        		 Calendar endoftheDay = (Calendar) calendar.clone();
		            	 endoftheDay.setTime(days);
		            	 endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
		            	 endoftheDay.set(Calendar.MILLISECOND, 0);
		            	 endTime = endoftheDay.getTimeInMillis(); 
		             }
	        		 else {
			            	Calendar cal = Calendar.getInstance();
			            	endTime = cal.getTimeInMillis();
		        	 }
		        	fromTime = sdf.parse(startDate).getTime();
		       }
			}
			else {
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            	endTime = cal.getTimeInMillis();
            	fromTime = sdf.parse(startDate).getTime();
			}
            // The export writes to the response itself; this handler writes no JSON after it.
            listener.exportReport(null,null,"FILES",format,techList,loginId,fromTime.longValue(),endTime.longValue(),
                      response,request,ascending,sortColumn,crit,rb,null,null,null,fetchArchiveData,archiveTime,selColList);
            
            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
	            // format must contain an underscore: the part before the first one is recorded as
	            // the file type, for example pdf from pdf_x.
	            DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId,HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(),"admp.deleg.hdt_deleg.cre_role.action_name.audit_reports",(String)r.get("REPORT_NAME"), HDT_AUDIT_REPORT_ID, "-",Boolean.FALSE,HDTAuditReportListener.getExportFileName(),format.substring(0,format.indexOf("_")),"-",listener.getExportRowCount());
	    	}
           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reads the archive settings from SyM parameters. A missing or empty value falls back to 90
	 * for the interval, the environment's default storage path for the location, and 8 for the
	 * retention period.
	 */
	private JSONObject getArchiveSettings(){
		JSONObject jsonObj =  new JSONObject();
		try{
			String archiveInterval = ADSMPersUtil.getSyMParameter("AUDIT_ARCHIVE_INTERVAL");
			if(archiveInterval == null || archiveInterval.equals("")){
				archiveInterval = "90";
			}
			String archiveLocation = ADSMPersUtil.getSyMParameter("ARCHIVE_LOCATION");
			if(archiveLocation == null || archiveLocation.equals("")){
				archiveLocation = EnvUtil.getDefaultAuditArchiveStorageLocation();
			}
			
			String deleteInterval = ADSMPersUtil.getSyMParameter("ARCHIVE_RETENTION_PERIOD");
			if(deleteInterval == null || deleteInterval.equals("")){
				deleteInterval = "8";
			}
			jsonObj.put("archiveInterval",archiveInterval);
			jsonObj.put("archiveLocation",archiveLocation);
			jsonObj.put("deleteInterval",deleteInterval);
		}catch(Exception e){
			e.printStackTrace();
		}
		return jsonObj;
		
	}

	/**
	 * Saves the three archive settings only when the location passes FileUtil.isValidFilePath. An
	 * invalid path saves nothing, and the response then carries isAuthorized without a status. The
	 * success text uses the shared static bundle.
	 */
	public void saveArchiveInputs(HttpServletRequest request,
			HttpServletResponse response) {
		try{
			JSONObject result = new JSONObject();
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ARCHIVE_SETTING_ID);
			result.put("isAuthorized",isAuthorized);
			if(isAuthorized){
				String archiveInterval = request.getParameter("archiveInterval");
				String archiveLocation = request.getParameter("archiveLocation");
				String deleteInterval = request.getParameter("deleteInterval");
				// All three parameters are saved together, so they are written only when the
				// location check passes.
				if (FileUtil.isValidFilePath(archiveLocation)) {
					ADSMPersUtil.updateSyMParameter("AUDIT_ARCHIVE_INTERVAL", archiveInterval);
					ADSMPersUtil.updateSyMParameter("ARCHIVE_LOCATION", archiveLocation);
					ADSMPersUtil.updateSyMParameter("ARCHIVE_RETENTION_PERIOD", deleteInterval);
					result.put("statusMsg",rb.getString("admp.deleg.hdt_deleg.hdt_reports.archive_settings_updated"));
					result.put("status","success");
				}
			}
			ClientUtil.writeJSONResponse(response,result);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

  /**
   * String.valueOf lets any object, including a list, be escaped; null becomes the text null.
   */
  private static String escapeHtml(Object value) {
    return EscapeUtil.htmlEscape(String.valueOf(value));
  }

  /**
   * Builds the detail popup for one audit entry. It checks the entry's objects row against the
   * user's domains, types each property for display, and adds the workflow history of a linked
   * request and the management profile execution audit. The response is written at the end even
   * after an error, holding whatever was filled so far.
   */
  public void getAuditDetails(HttpServletRequest request, HttpServletResponse response) {
    JSONObject auditDetails = new JSONObject();

    // Without the audit right only isAuthorized false is sent.
    boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID);
    auditDetails.put("isAuthorized", isAuthorized);

    if (isAuthorized) {
      HttpSession session = request.getSession();
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      rb = ResourceBundleMgr.getInstance().getBundle(request);

      Long objectId = null;
      String objectName = null;
      String objectDomain = null;
      Long archiveTime = null;
      boolean fetchArchiveData = false;
      boolean isAdditionalTableExists = false;
      Long auditTime = null;
      HashMap requestorMap = new HashMap();
      ArrayList wfProcessList = new ArrayList();

      try {

        // get params

        if (request.getParameter("objectId") != null) {
          // A non-numeric objectId throws here, and the catch leaves only isAuthorized in the
          // response.
          objectId = Long.valueOf(request.getParameter("objectId"));
        }

        if (request.getParameter("objectName") != null) {
          objectName = request.getParameter("objectName");
          auditDetails.put("objectName", objectName);
        }

        if (request.getParameter("objectDomain") != null) {
          objectDomain = request.getParameter("objectDomain");
          auditDetails.put("domainName", objectDomain);
        }

        if (request.getParameter("archiveTime") != null) {
          archiveTime = Long.parseLong(request.getParameter("archiveTime"));
          fetchArchiveData = true;
        }

        // archiveName, when also given, replaces archiveTime with that archive's common table
        // time.
        if (request.getParameter("archiveName") != null) {
          archiveTime = MetaTableHandler.getCommonTableTime(request.getParameter("archiveName"));
          fetchArchiveData = true;
        }

        // isAdditionalTableExists is read only together with auditTime; without auditTime it stays
        // false.
        if (request.getParameter("auditTime") != null) {
          auditTime = Long.valueOf(request.getParameter("auditTime"));
          isAdditionalTableExists = Boolean.valueOf(request.getParameter("isAdditionalTableExists"));

        }
        // get properties and audit details

        // Only an entry the audit report lists to this user is detailed: its row in the objects
        // table getProperties reads must pass the report's domain criteria (getAuditReportData).
        Long objsTime = isAdditionalTableExists ? MetaTableHandler.getTempTableTime(auditTime) : (fetchArchiveData ? archiveTime : Long.valueOf(0L));
        // The objects table follows the same choice as getProperties: the additional table time,
        // else the archive time, else 0 for the live ADSMAuditObjs. For example, archive time 123
        // checks ADSMAuditObjs_123.
        String objsTable = Long.valueOf(0L).equals(objsTime) ? "ADSMAuditObjs" : "ADSMAuditObjs_" + objsTime;
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        // The domain test matches the report's: domains with the audit right plus the O365 and
        // Google app terms.
        Criteria domainCrit = new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"), ClientAuthorizationUtil.getAuthorizedDomainList(authObject, DelegationUtil.AUDIT_ACTION_ID).toArray(), QueryConstants.IN);
        domainCrit = getOtherAppCriteria(authObject, domainCrit, objsTable);
        // An empty result means the entry lies outside the user's domains, and only isAuthorized
        // false is returned.
        if (CommonUtil.getPersistence().get(objsTable, new Criteria(Column.getColumn(objsTable, "OBJECT_ID"), objectId, QueryConstants.EQUAL).and(domainCrit)).isEmpty()) {
          ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
          return;
        }

        HashMap props = getProperties(objectId, loginId, fetchArchiveData, archiveTime, auditTime, isAdditionalTableExists);
        Hashtable auditMap = checkCreateAction(objectId, fetchArchiveData, archiveTime);

        // A module name of - counts as none and is not sent.
        String moduleName = auditMap.containsKey("MODULE_NAME") ? (String) auditMap.get("MODULE_NAME") : null;

        if (moduleName != null && !moduleName.equals("-")) {
          auditDetails.put("moduleName", moduleName);
        }

        // A missing REQUEST_ID becomes 0, which skips the workflow lookups.
        Long requestId = auditMap.containsKey("REQUEST_ID") ? ((Long) auditMap.get("REQUEST_ID")).longValue() : 0L;
        if (requestId != null && requestId != 0) {
          // The request details supply the requestor and subject, and the process list supplies
          // one history entry per step.
          requestorMap = WorkFlow.getRequestDetails(requestId, loginId);
          wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId);
          auditDetails.put("requestId", requestId);
        }

        if (auditMap.get("AUTHTOKEN_USED") != null) {
          String authTokenUsed = auditMap.get("AUTHTOKEN_USED").toString();
          auditDetails.put("authTokenUsed", authTokenUsed);
        }

        // Workflow history is shown only when both the request details and its process steps were
        // found.
        boolean isWFAvailable = (!requestorMap.isEmpty() && !wfProcessList.isEmpty());

        auditDetails.put("isWFAvailable", isWFAvailable);

        // get properties as JSON and send
        Set list = props.keySet();
        JSONArray attributeDataArray = new JSONArray();

        // Read once for the whole loop, so every masked field in one response follows the same
        // setting.
        boolean hidePassword = PasswordUtil.getHidePasswordValue();
        boolean savePassword = PasswordUtil.getSavePasswordValue();

        for (Iterator it = list.iterator(); it.hasNext();) {
          JSONObject attributeData = new JSONObject();
          String displayName = (String) it.next(); // key used for getting resource property id.
          Object value = props.get(displayName);

          // Template names are moved to top-level fields instead of the attribute list, matched
          // against the localized label texts.
          if (displayName.equalsIgnoreCase(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"))) {
            // add template object directly and move to next.
            auditDetails.put("templateName", value);
            continue;
          }
          if (displayName.equalsIgnoreCase(rb.getString("admp.auto.mgmt_profile.orchestration_template"))) {
            // add template object directly and move to next.
            auditDetails.put("orchestration_templateName", value);
            continue;
          }

          // Content-length keys get the KB label text, with the key filled into its placeholder by
          // MessageFormat.
          if (displayName.equals("delivContLength") || displayName.equals("submissionContLength")) {
            displayName = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.hdt_reports.kb_value"), displayName);
            attributeData.put("type", "string");
          } else if (displayName.equalsIgnoreCase("Password") || displayName.equalsIgnoreCase(rb.getString("admp.common.attrib_disp_name.password"))) {
            if (hidePassword || !savePassword) {
              value = CommonUtil.getMaskValue();
            }
            attributeData.put("type", "password");
          } else if (displayName.equals("logonHours") || displayName.equals(rb.getString("admp.common.attrib_disp_name.logon_hours"))) {
            attributeData.put("type", "logonHours");
          } else if (displayName.equalsIgnoreCase("lyncPIN")) {
            // A Lync PIN of automatic, in any case, is shown as the generated-PIN text; any other
            // PIN is treated as a password.
            String pinValue = String.valueOf(value);
            if (pinValue.equalsIgnoreCase("automatic")) {
              attributeData.put("type", "string");
              value = rb.getString("admp.mgmt.fc_layout_common.text_automatic_generated_pin");
            } else {
              if (hidePassword || !savePassword) {
                value = CommonUtil.getMaskValue();
              }
              attributeData.put("type", "password");
            }
          } else if (displayName.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")) && value instanceof Hashtable) {

            // File-server permission results map an error code to the entries it applies to. Each
            // code becomes a heading, green for code 0 and red otherwise, followed by one
            // bracketed line per entry, such as [ account, permission, applies-to, type ]. The
            // applies-to part is left out when it is null.
            attributeData.put("type", "string");

            Hashtable<Long, ArrayList<Properties>> permission = (Hashtable<Long, ArrayList<Properties>>) value;
            String result = "";

            for (Long errorCode : permission.keySet()) {
              String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
              if (!result.equals("")) {
                result += "<br>";
              }

              // if audit was not successful, style it with red color, and green for successful
              result += "<span style='color:" + (errorCode.longValue() == 0L ? "green" : "red") + "'>" + errorString + " :</span> <br>";

              for (Properties permProp : permission.get(errorCode)) {
                String account = ClientUtil.htmlEscapeForAuditReport((String) permProp.get("ACCOUNT_NAME"));
                String permissionStr = (String) permProp.get("PERMISSION");
                String appliesTo = (String) permProp.get("APPLIES_TO");
                String aceType = (String) permProp.get("ACE_TYPE");

                result += "[ " + account + ", " + escapeHtml(permissionStr) + ", ";
                if (appliesTo != null) {
                  result += escapeHtml(appliesTo) + ", ";
                }
                result += escapeHtml(aceType) + " ] " + "<br>";
              }
            }

            value = result;
          }

          else if (displayName.equalsIgnoreCase("admp.common.title_allowed_objects") || displayName.equalsIgnoreCase("admp.common.title_denied_objects")) {
            // Allowed and denied object changes arrive as JSON with Added, Removed and Error
            // parts. Added and Removed list users, groups and computers, and a connection error
            // turns their green headings into red add or remove headings. Each non-empty Added or
            // Removed part must contain all three lists, since their sizes are read without a
            // check.
            attributeData.put("type", "string");
            String result = "";

            // toMap turns the JSON into nested HashMaps and ArrayLists, which is why the parts are
            // cast to those types.
            HashMap jsonProps = (HashMap) new JSONObject(value.toString()).toMap();
            boolean conError = (Boolean) jsonProps.getOrDefault("ConnectionError", false);

            HashMap added = (HashMap) jsonProps.get("Added");
            if (added != null && added.size() > 0) {

              ArrayList users = (ArrayList) added.get("users");
              ArrayList groups = (ArrayList) added.get("groups");
              ArrayList computers = (ArrayList) added.get("computers");
              if (conError) {
                result = "<span style='color:red'>" + rb.getString("admp.common.button.add") + " :</span> <br>";
              }
              else {
                result = "<span style='color:green'>" + rb.getString("admp.audit.display_text.added") + " :</span> <br>";
              }

              if (users.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.users.message") + ":</span> " + escapeHtml(users) + "<br>";
              }
              if (groups.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.groups.message") + ":</span> " + escapeHtml(groups) + "<br>";
              }
              if (computers.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.computers.message") + ":</span> " + escapeHtml(computers) + "<br>";
              }
            }

            HashMap removed = (HashMap) jsonProps.get("Removed");
            if (removed != null && removed.size() > 0) {
              ArrayList users = (ArrayList) removed.get("users");
              ArrayList groups = (ArrayList) removed.get("groups");
              ArrayList computers = (ArrayList) removed.get("computers");
              if (conError) {
                result += "<span style='color:red'>" + rb.getString("admp.common.text.remove") + " :</span> <br>";
              }
              else {
                result += "<span style='color:green'>" + rb.getString("admp.audit.display_text.removed") + " :</span> <br>";
              }
              if (users.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.users.message") + ":</span> " + escapeHtml(users) + "<br>";
              }
              if (groups.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.groups.message") + ":</span> " + escapeHtml(groups) + "<br>";
              }
              if (computers.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.computers.message") + ":</span> " + escapeHtml(computers) + "<br>";
              }
            }

            // Error entries map a DN to its message and are listed as escaped dn:message lines.
            HashMap errorJSON = (HashMap) jsonProps.get("Error");
            if (errorJSON != null && errorJSON.size() > 0) {
              result += "<span style='color:red'>" + rb.getString("admp.mgmt.common.text.error") + " :</span> <br>";
              for (Iterator<String> keys = errorJSON.keySet().iterator(); keys.hasNext();) {
                String dn = keys.next();
                result += escapeHtml(dn) + ":" + escapeHtml(errorJSON.get(dn)) + "<br>";
              }
            }

            displayName = rb.getString(displayName);
            value = result;
          }
          else if (displayName.equalsIgnoreCase("admp.mgmt.gpo_mgmt.gpo_delegation.permisions")) {
            // GPO delegation permissions: Added, Removed and Modified map names to permissions,
            // and each line starts with an icon chosen through nameVsObjectType. Error is listed
            // only when there is no connection error. All parts and a type for every name must be
            // present, since getJSONObject and getString throw otherwise.
            attributeData.put("type", "string");
            String result = "";

            // optBoolean treats a missing ConnectionError as false.
            JSONObject jsonProps = new JSONObject(value.toString());
            boolean conError = jsonProps.optBoolean("ConnectionError", false);
            JSONObject temp;

            JSONObject nameVsObjectType = jsonProps.getJSONObject("nameVsObjectType");

            temp = jsonProps.getJSONObject("Added");
            if (temp.length() > 0) {
              if (conError) {
                result = "<span style='color:red'>" + rb.getString("admp.common.button.add") + " :</span> <br>";
              }
              else {
                result = "<span style='color:green'>" + rb.getString("admp.audit.display_text.added") + " :</span> <br>";
              }

              for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                String name = keys.next();
                String objectType = nameVsObjectType.getString(name);
                if (objectType.equals("user")) {
                  result += "<i class='admp-icon icn-user'></i> ";
                }
                else if (objectType.equals("group")) {
                  result += "<i class='admp-icon icn-gpo-group'></i> ";
                }
                else if (objectType.equals("computer")) {
                  result += "<i class='admp-icon icn-mon-comm'></i> ";
                }
                result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
              }
            }

            temp = jsonProps.getJSONObject("Removed");
            if (temp.length() > 0) {
              if (conError) {
                result += "<span style='color:red'>" + rb.getString("admp.common.text.remove") + " :</span> <br>";
              }
              else {
                result += "<span style='color:green'>" + rb.getString("admp.audit.display_text.removed") + " :</span> <br>";
              }
              for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                String name = keys.next();
                String objectType = nameVsObjectType.getString(name);
                if (objectType.equals("user")) {
                  result += "<i class='admp-icon icn-user'></i> ";
                }
                else if (objectType.equals("group")) {
                  result += "<i class='admp-icon icn-gpo-group'></i> ";
                }
                else if (objectType.equals("computer")) {
                  result += "<i class='admp-icon icn-mon-comm'></i> ";
                }
                result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
              }
            }

            temp = jsonProps.getJSONObject("Modified");
            if (temp.length() > 0) {
              if (conError) {
                result += "<span style='color:red'>" + rb.getString("admp.mgmt.fc_layout_common.popup_modify") + " :</span> <br>";
              }
              else {
                result += "<span style='color:green'>" + rb.getString("admp.mgmt.gpo_mgmt.gpo_delegation.modified") + "</span> <br>";
              }

              for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                String name = keys.next();
                String objectType = nameVsObjectType.getString(name);
                if (objectType.equals("user")) {
                  result += "<i class='admp-icon icn-user'></i> ";
                }
                else if (objectType.equals("group")) {
                  result += "<i class='admp-icon icn-gpo-group'></i> ";
                }
                else if (objectType.equals("computer")) {
                  result += "<i class='admp-icon icn-mon-comm'></i> ";
                }
                result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
              }
            }

            if (!conError) {
              temp = jsonProps.getJSONObject("Error");
              if (temp.length() > 0) {
                result += "<span style='color:red'>" + rb.getString("admp.mgmt.common.text.error") + " :</span> <br>";
                for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                  String name = keys.next();
                  String objectType = nameVsObjectType.getString(name);
                  if (objectType.equals("user")) {
                    result += "<i class='admp-icon icn-user'></i> ";
                  }
                  else if (objectType.equals("group")) {
                    result += "<i class='admp-icon icn-gpo-group'></i> ";
                  }
                  else if (objectType.equals("computer")) {
                    result += "<i class='admp-icon icn-mon-comm'></i> ";
                  }
                  result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
                }
              }
            }

            value = result;
            displayName = rb.getString(displayName);
          }

          else if (displayName.equals("thumbnailPhoto") || displayName.equals("thumbnailLogo") || displayName.equals("jpegPhoto") || displayName.equals("exchangePhoto") || displayName.equals("photo")) {
            // Photo values are file paths. An existing file is turned into its relative path, and
            // any non-empty value gets a random v query value, so each response gives a different
            // URL. An empty value, null or [] shows -.
            attributeData.put("type", "photo");

            String imageSrc = String.valueOf(value);
            if (imageSrc.equals("null") || imageSrc.equals("") || imageSrc.equals("[]")) {
              imageSrc = "-";
            }
            else {
              File file = new File(imageSrc);
              if (file.exists()) {
                imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
              }
              imageSrc += "?v=" + (long) Math.floor(Math.random() * 100000.0);
            }
            value = imageSrc;
          }
          else if (displayName.equals("admp.reports.replication.mgmt.audit.mgmt_time_sync_ldap_name")) {
            // Time sync results arrive as JSON. source_dc names the DC in the display label, and
            // every other key is a partition DN shown by name with its localized message in a
            // two-column table.
            JSONObject valueJSON = new JSONObject((String) value);
            StringBuffer valueHTML = new StringBuffer();
            String sourceDC = rb.getString(displayName) + " : " + valueJSON.getString("source_dc");

            valueHTML.append("<b>" + rb.getString("admp.reports.replication.mgmt.audit.mgmt_time_sync_partitions") + "</b>");
            valueHTML.append("<table class=\"table admp-table table-cell-break target_class\"><colgroup><col style=\"width:28%\" /><col style=\"width:72%\" /></colgroup>");
            valueHTML.append("<tbody>");
            for (Iterator<String> keyItr = valueJSON.keys(); keyItr.hasNext();) {
              String key = keyItr.next();
              if (!"source_dc".equalsIgnoreCase(key)) {
                String errMsg = valueJSON.getString(key);
                valueHTML.append("<tr>");
                valueHTML.append("<td>" + escapeHtml(StrUtil.getNameFromDN(key)) + "</td>");
                valueHTML.append("<td>" + escapeHtml(rb.getString(errMsg)) + "</td>");
                valueHTML.append("</tr>");
              }
            }
            valueHTML.append("</tbody></html>");
            displayName = sourceDC;
            value = valueHTML.toString();
            attributeData.put("type", "replSourceDC");
          }
          else if(displayName.equals("admp.mgmt.gpo_mgmt.gp_link")) {
            // GPO link results are a JSON array of objects with statusIcon, gpoName and
            // orderStatus, rendered as escaped table rows.
            StringBuffer valueHTML = new StringBuffer();
            JSONArray detailsArr = new JSONArray((String) value);
            valueHTML = new StringBuffer();
            valueHTML.append("<table class=\"table-style-9 admp-mt-4 admp-mb-4 table-cell-break\"><colgroup><col style=\"width:75%\" /><col style=\"width:25%\" /></colgroup>");
            valueHTML.append("<thead><tr><th>" +
                            rb.getString("admp.mgmt.gpo_mgmt.gpo_link_order_audit_header.link") +
                            "</th><th>" 
                            +rb.getString("admp.mgmt.gpo_mgmt.gpo_link_order_audit_header.order_status")+
                            "</th></tr></thead>");
            valueHTML.append("<tbody>");
            for (int count = 0; count < detailsArr.length(); count++) {
              JSONObject detail = detailsArr.getJSONObject(count);
              valueHTML.append("<tr>");
              valueHTML.append("<td>");
              valueHTML.append("<span style=\"vertical-align: middle;\"><i class= \"admp-inline-icon "+ escapeHtml(detail.get("statusIcon")) +" admp-opacity-5 admp-ml-m5 admp-mr-1\"></i></span>");
              valueHTML.append("<span style=\"vertical-align:middle;display:inline-block;max-width:90%;\">" + EscapeUtil.htmlEscape(((String)detail.get("gpoName"))) +"</span></td>");
              valueHTML.append("<td>" + escapeHtml(detail.get("orderStatus"))+ "</td>");
              valueHTML.append("</tr>");
            }
            valueHTML.append("</tbody></table>");
            value = valueHTML.toString();
            displayName = rb.getString(displayName);
            attributeData.put("type", "string");
          }
          
          else {
            // Plain values: strings are escaped for the audit report and then localized, lists
            // become their toString text, and other objects pass unchanged.
            attributeData.put("type", "string");
            displayName = rb.getString(displayName);
            // need to get the translated string for the property. So, translating here.
            if (value instanceof String) {
              value = ClientUtil.htmlEscapeForAuditReport((String) value);
              value = rb.getString((String) value);
            }
            else if (value instanceof ArrayList) {
              value = value.toString();
            }
          }

          attributeData.put("displayName", displayName);
          attributeData.put("value", value);
          attributeDataArray.put(attributeData);

        }

        // isPropsAvailable tells the client whether any attribute row was produced.
        Boolean isPropsAvailable = true;
        if (attributeDataArray.length() == 0) {
          isPropsAvailable = false;
        }
        System.out.println("istmpe isPropsAvailable" + isPropsAvailable);
        auditDetails.put("attributeData", attributeDataArray);

        if (isWFAvailable) {

          JSONArray workflowHistory = new JSONArray();
          JSONObject workflowDetails = new JSONObject();

          // first element in the workflow history is the requestor details.
          String requestorName = rb.getString((String) requestorMap.get("requestor"));
          // The requestor line fills the who-and-when text with the localized requestor and the
          // creation time.
          String requestorDetails = MessageFormat.format(rb.getString("admp.workflow.viewrequest.attribname.who_and_what_time"), requestorName, (String) requestorMap.get("creationTime"));

          workflowDetails.put("requesterText", rb.getString("admp.workflow.viewrequest.attribname.requested_by"));
          workflowDetails.put("requesterName", requestorDetails);
          workflowDetails.put("label", rb.getString("admp.workflow.viewrequest.attribname.subject"));
          workflowDetails.put("value", (String) requestorMap.get("subject"));

          workflowHistory.put(workflowDetails);

          // workflow element id vs. resource key of its action text
          HashMap<Integer, String> wfStatusVSKeys = new HashMap<Integer, String>()
          {
            {
              put(1, "admp.workflow.viewrequest.attribname.resent_by");
              put(2, "admp.workflow.viewrequest.attribname.reviewed_by");
              put(3, "admp.workflow.viewrequest.attribname.approved_by");
              put(4, "admp.workflow.viewrequest.attribname.commited_by");
              put(5, "admp.workflow.viewrequest.attribname.rejected_by");
              put(6, "admp.workflow.viewrequest.attribname.closed_by");
              put(7, "admp.workflow.viewrequest.attribname.canceled_by");
              put(8, "admp.workflow.viewrequest.attribname.scheduled_by");
              put(9, "admp.reports.user.pwd_exp_date.expired");
            }
          };

          // Each process step adds one entry whose action text comes from its workflow element id;
          // an id outside 1 to 9 passes an empty key to rb.
          for (Iterator it = wfProcessList.iterator(); it.hasNext();) {
            HashMap wfMap = (HashMap) it.next();
            requestorName = ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString((String) wfMap.get("modifier"))));
            int wf_id = (Integer) wfMap.get("workflow_element_id");
            // Step times are formatted for the viewing login, while the requestor entry shows the
            // creation time as stored.
            requestorDetails = MessageFormat.format(rb.getString("admp.workflow.viewrequest.attribname.who_and_what_time"), requestorName, DateTimeUtil.formatDate((Long) wfMap.get("modified_time"), loginId));
            workflowDetails = new JSONObject();
            String requesterText = wfStatusVSKeys.get(wf_id) != null ? wfStatusVSKeys.get(wf_id) : "";
            workflowDetails.put("requesterText", rb.getString(requesterText));
            workflowDetails.put("requesterName", requestorDetails);
            workflowDetails.put("label", rb.getString("admp.workflow.object_history.comments"));
            workflowDetails.put("value", (String) wfMap.get("comments"));
            workflowHistory.put(workflowDetails);
          }

          auditDetails.put("workflowHistory", workflowHistory);
        }

        // Management profile executions for the entry are read with archiveTime, which is null for
        // live data.
        ArrayList mgmtProfileAuditData = OrchestrationUtil.getIMExecutionAudit(objectId, archiveTime, loginId);
        boolean isMgmtProfileAuditAvailable = (mgmtProfileAuditData.size() > 0);

        auditDetails.put("isMgmtProfileAuditAvailable", isMgmtProfileAuditAvailable);

        if (isMgmtProfileAuditAvailable) {
          for (int i = 0; i < mgmtProfileAuditData.size(); i++) {
            // Each block's BLOCK_AUDIT_PROPS Hashtable is replaced in place by a JSONArray of
            // typed rows from fillFormattedValues, so the returned structure no longer holds the
            // raw table.
            ArrayList<Hashtable> blockData = (ArrayList) (((Hashtable) mgmtProfileAuditData.get(i))).get("BLOCK_DATA");
            for (int j = 0; j < blockData.size(); j++) {
              Hashtable blockAuditProps = (Hashtable) blockData.get(j).get("BLOCK_AUDIT_PROPS");
              JSONArray formattedBlockAuditProps = new JSONArray();
              Iterator it = blockAuditProps.keySet().iterator();
              while (it.hasNext()) {
                JSONObject formattedjson = new JSONObject();
                String key = (String) it.next();
                Object value = blockAuditProps.get(key);
                fillFormattedValues(key, value, formattedjson);
                formattedBlockAuditProps.put(formattedjson);
              }
              blockData.get(j).put("BLOCK_AUDIT_PROPS", formattedBlockAuditProps);
            }
          }
          auditDetails.put("mgmtProfileAuditData", mgmtProfileAuditData);
        }

        auditDetails.put("isPropsAvailable", isPropsAvailable);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    try {
      ClientUtil.writeJSONResponse(response, auditDetails);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

	/**
	 * Converts one property into a typed display row in attributeData, with the keys type,
	 * displayName and value. It mirrors the property loop of getAuditDetails and adds webhook
	 * execution details. Unlike that loop it does not localize display names or plain string
	 * values, and it sanitizes links to delayed management tasks instead of escaping them.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void fillFormattedValues(String displayName, Object value, JSONObject attributeData)
			throws Exception {
		// Both settings are read on each call; a password is masked when hiding is on or saving is
		// off.
		boolean savePasswordToAuditEnabled = PasswordUtil.getSavePasswordValue();
		boolean hidePasswordInAudit = PasswordUtil.getHidePasswordValue();

		if(displayName.equals("delivContLength") || displayName.equals("submissionContLength")){
			displayName = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.hdt_reports.kb_value"),displayName);
			attributeData.put("type", "string");		
		}else if(displayName.equalsIgnoreCase("Password") || displayName.equalsIgnoreCase(rb.getString("admp.common.attrib_disp_name.password"))){
			if(hidePasswordInAudit == true || savePasswordToAuditEnabled == false){
				value = CommonUtil.getMaskValue();
			}
			attributeData.put("type", "password");

		}else if(displayName.equals("logonHours") || displayName.equals(rb.getString("admp.common.attrib_disp_name.logon_hours")) ){
			attributeData.put("type", "logonHours");

		}else if(displayName.equalsIgnoreCase("lyncPIN")){
			String pinValue = String.valueOf(value);
			if(pinValue.equalsIgnoreCase("automatic")){
				attributeData.put("type", "string");
				value = rb.getString("admp.mgmt.fc_layout_common.text_automatic_generated_pin");
			}else{
				if(hidePasswordInAudit == true || savePasswordToAuditEnabled == false){
					value = CommonUtil.getMaskValue();
				}
				attributeData.put("type", "password");
			}
		}else if(displayName.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")) && (value instanceof Hashtable)){
			attributeData.put("type", "string");
			//The value maps each error code to the list of permission entries it applies to

			Hashtable<Long, ArrayList<Properties>> permission = (Hashtable) value;
			String result = "";
			// Error code 0 is green and any other code red; for example, codes 0 and 5 give one
			// green and one red heading, separated by a line break.
			for(Long errorCode : permission.keySet()){
				String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
				if(!result.equals("")){
					result += "<br>";
				}
				result += "<span style='color:"+(errorCode == 0 ? "green" : "red")+"'>"+errorString+" :</span> <br>";
				for(Properties permProp : permission.get(errorCode)){
					// account names are escaped before they are displayed
					String account = ClientUtil.htmlEscapeForAuditReport((String)permProp.get("ACCOUNT_NAME"));
					// escapeAuditValue keeps null as null, so the applies-to check below still
					// works after escaping.
					String permissionStr = escapeAuditValue((String)permProp.get("PERMISSION"));
					String appliesTo = escapeAuditValue((String)permProp.get("APPLIES_TO"));
					String aceType = escapeAuditValue((String)permProp.get("ACE_TYPE"));
					result += "[ "+account+", "+permissionStr+", ";
					if(appliesTo != null){
						result += appliesTo + ", ";
					}
					result += aceType +" ] <br>";
				}
			}
			value = result;
		} else if(displayName.equalsIgnoreCase(rb.getString("admp.webhook.audit.webhook_execution_details"))){
			// Webhook details are a JSON array. Each entry becomes a numbered block with its name,
			// URL, method, headers, parameters and response, every dynamic part HTML-encoded.
			StringBuffer details = new StringBuffer();
			JSONArray detailsArr = new JSONArray((String) value);
			for(int count=0;count<detailsArr.length();count++){
				JSONObject detail = detailsArr.getJSONObject(count);
				details.append("<b>"+(count+1)+". "+rb.getString("admp.auto.mgmt_profile.webhook_template.webhook_template")+" : "+ADMPEncoder.encodeHTML(rb.getString(detail.getString("WEBHOOK_NAME")))+"</b></br>");   
				details.append("<ul>");
				details.append("<li>"+rb.getString("admp.admin.customaction.url")+" : "+ADMPEncoder.encodeHTML(detail.getString("URL"))+"</li>");
				details.append("<li>"+rb.getString("admp.admin.customaction.method")+" : "+ADMPEncoder.encodeHTML(detail.getString("Method"))+"</li>");

				// HEADERS and PARAMETERS are JSON array texts; empty arrays add no list item.
				JSONArray headers = new JSONArray(String.valueOf(detail.get("HEADERS")));
				if(headers.length() > 0){
					details.append("<li>"+rb.getString("admp.admin.customaction.headers")+" : ");
					details.append("<ul>");
					for(int i=0;i<headers.length();i++){
						JSONObject header = headers.getJSONObject(i);
						details.append("<li>"+ADMPEncoder.encodeHTML(header.getString("NAME"))+" = "+ADMPEncoder.encodeHTML(rb.getString(header.getString("VALUE")))+"</li>");
					}
					details.append("</ul></li>");
				}

				JSONArray params = new JSONArray(String.valueOf(detail.get("PARAMETERS")));
				if(params.length() > 0){
					details.append("<li>"+rb.getString("admp.admin.customaction.params")+" : ");
					details.append("<ul>");
					for(int i=0;i<params.length();i++){
						JSONObject param = params.getJSONObject(i);
						details.append("<li>"+ADMPEncoder.encodeHTML(param.getString("NAME"))+" = "+ADMPEncoder.encodeHTML(param.getString("VALUE"))+"</li>");
					}
					details.append("</ul></li>");
				}
				details.append("<li>"+rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.response_message")+" : ");
				// RESPONSE is first parsed as a JSON object and listed key by key, leaving out
				// RESPONSE_HEADERS. Text that does not parse is shown encoded as it is.
				try{
					JSONObject response = new JSONObject(String.valueOf(detail.get("RESPONSE")));
					Iterator<String> keys = response.keys();
					details.append("<ul>");
					while(keys.hasNext()){
						String key = keys.next();
						if(!key.equals("RESPONSE_HEADERS")){
							details.append("<li>"+ADMPEncoder.encodeHTML(key)+" = "+ADMPEncoder.encodeHTML(rb.getString(String.valueOf(response.get(key))))+"</li>");
						}
					}
				}catch(Exception e){
					details.append(ADMPEncoder.encodeHTML(String.valueOf(detail.get("RESPONSE")))+"</li>");
				}

				details.append("</ul></li>");
				details.append("</ul></br>");
			}
			// The html type tells the client to insert this value as markup.
			attributeData.put("type", "html");
			value = details.toString();
		}else if(displayName.equals("thumbnailPhoto") || displayName.equals("thumbnailLogo")
				|| displayName.equals("jpegPhoto") || displayName.equals("exchangePhoto")
				|| displayName.equals("photo")){
			attributeData.put("type", "photo");
			String imageSrc = String.valueOf(value);
			if(imageSrc.equals("null") || imageSrc.equals("")){
				imageSrc = "-";
			}else{
				File file = new File(imageSrc);
				if(file.exists()){
					imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
				}
				imageSrc += "?v="+(long)Math.floor(Math.random()*100000.0);
			}
			value = imageSrc;
		}else{
			// Other values: strings are escaped or sanitized, lists become their toString text,
			// and other objects pass unchanged.
			attributeData.put("type", "string");
			if(value instanceof String){
				// output html would be inserted to the DOM later.
				// so always ensure the html data is secure from XSS
				String valueStr = (String)value;

				// Values that link to delayed management tasks keep their HTML through
				// checkAndSanitizeHTML; all other strings are fully escaped.
				if(valueStr.contains("mgmt/delayedmgmttasks?taskQueueId=")){
					value = CommonUtil.checkAndSanitizeHTML(valueStr);
				}else{
					value = ClientUtil.htmlEscapeForAuditReport((String)value);
				}
			}
			if(value instanceof ArrayList){
				value = value.toString();
			}			
		}

		attributeData.put("displayName", displayName);
		attributeData.put("value", value);
	}

	/**
	 * Gives the import and export audit tabs their columns, navigation data and default sort
	 * column. It needs the audit right and export auditing enabled. A missing column view for a
	 * module is created first, so the second lookup finds it.
	 */
	public void getTableLayoutDetails(HttpServletRequest request, HttpServletResponse response){

		try{
			JSONObject responseObj = new JSONObject();

			boolean isAuthorized =ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID) && PrivacyHandler.getInstance().isExportAuditEnabled();
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized){
				Locale locale = request.getLocale();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
				HttpSession session = request.getSession();
				Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				Long cvId = ColumnConfiguration.getCVId("ImportDataAdministration", loginId);
				if(cvId == null){
					ColumnConfiguration.createCVMapping("ImportDataAdministration", loginId);
					cvId = ColumnConfiguration.getCVId("ImportDataAdministration", loginId);
				}
				ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

				JSONArray cols = getImportExportDataCols(viewColumnList, true, rb);
				// The first sortable column becomes the default sort column; without one, no
				// importSortCol is sent.
				for (int i = 0; i < cols.length(); i++) {
					JSONObject col = cols.getJSONObject(i);
					if(col.has("IS_SORT") && (boolean) col.get("IS_SORT")){
						responseObj.put("importSortCol", col.getString("columnName"));
						break;
					}
				}
				responseObj.put("importCols", cols);
				responseObj.put("importNavigateData",getPageNavigateData("ImportDataAdministration", loginId));
				cvId = ColumnConfiguration.getCVId("ExportDataAdministration", loginId);
				if(cvId == null){
					ColumnConfiguration.createCVMapping("ExportDataAdministration", loginId);
					cvId = ColumnConfiguration.getCVId("ExportDataAdministration", loginId);
				}
				viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

				cols = getImportExportDataCols(viewColumnList, false, rb);
				for (int i = 0; i < cols.length(); i++) {
					JSONObject col = cols.getJSONObject(i);
					if(col.has("IS_SORT") && (boolean) col.get("IS_SORT")){
						responseObj.put("exportSortCol", col.getString("columnName"));
						break;
					}
				}
				responseObj.put("exportCols", cols);
				responseObj.put("exportNavigateData",getPageNavigateData("ExportDataAdministration", loginId));
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Navigation defaults for a module: start at 1 and show the user's saved range, with
	 * totalCount 0 until data arrives.
	 */
	public JSONObject getPageNavigateData(String module, Long loginId) throws Exception{
		JSONObject jsonObj = new JSONObject();
		ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(module);
		Integer range = NavigateRangeUtil.getDefaultRange(module, loginId);
		jsonObj.put("startIndex", 1);
		jsonObj.put("toIndex", range);
		jsonObj.put("rangeList", new JSONArray(rangeList));
		jsonObj.put("range", range);
		jsonObj.put("isMiniNav", false);
		jsonObj.put("totalCount", 0);
		jsonObj.put("isNavigate", false);
		return jsonObj;
	}

	/**
	 * Column metadata for the import and export tables. TECHNICIAN_NAME, MODULE_NAME and
	 * ACTION_CATEGORY get dropdown search values, HOST_NAME and FILE_NAME get free-text search,
	 * and the other columns get none. On error the columns built so far are returned.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public JSONArray getImportExportDataCols(ArrayList viewColumnList, boolean isImport, AdventNetResourceBundle rb) throws Exception{
		JSONArray cols = new JSONArray();
		try{
			JSONObject col = new JSONObject();
			HashMap columnProp;
			for(int i=0;i<viewColumnList.size();i++){
				columnProp = (HashMap)viewColumnList.get(i);
				col = new JSONObject();
				String columnName = (String)columnProp.get("COLUMN_NAME");
				col.put("columnName", columnName);
				col.put("columnDispName", (String)columnProp.get("DISPLAY_NAME"));
				col.put("IS_SORT", (Boolean)columnProp.get("IS_SORT"));
				col.put("colWidth", "220px");
				if(!columnName.equalsIgnoreCase("TECHNICIAN_NAME") && !columnName.equalsIgnoreCase("MODULE_NAME") && !columnName.equalsIgnoreCase("ACTION_CATEGORY")){
					if(columnName.equalsIgnoreCase("HOST_NAME") || columnName.equalsIgnoreCase("FILE_NAME")){
						col.put("SHOW_SEARCH", true);
					}else{
						col.put("SHOW_SEARCH", false);
					}
				}else{
					col.put("SHOW_SEARCH", true);
					col.put("SEARCH_VALUES", DataImportExportAudit.getSearchValues(columnName, isImport, rb));
				}
				cols.put(col);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cols;
	}

	/**
	 * Pages the import or export audit rows. A type of export selects the export view and
	 * IS_IMPORT false; anything else means import. Each searchProp column adds a pattern, and an
	 * empty text becomes *, which matches every row.
	 */
	public void getImportExportData(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject responseObj = new JSONObject();

			boolean isAuthorized =ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID) && PrivacyHandler.getInstance().isExportAuditEnabled();
			responseObj.put("isAuthorized", isAuthorized);

			if(isAuthorized){
				Locale locale = request.getLocale();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
				HttpSession session = request.getSession();
				Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject reqParams = new JSONObject(request.getParameter("params"));
				String type = reqParams.getString("type");
				String module = "ImportDataAdministration";
				boolean isImport = true;
				if(type.equalsIgnoreCase("export")){
					module = "ExportDataAdministration";
					isImport = false;
				}
				// isNavigate, range, startIndex, sortCol and sortingOrder are cast straight from
				// the JSON, so they must be present with boolean, integer and string types.
				boolean isNavigate = (boolean)reqParams.get("isNavigate");
				if(isNavigate){
					NavigateRangeUtil.setDefaultRange(module,reqParams.getInt("range"), loginId);
				}
				Long cvId = ColumnConfiguration.getCVId(module, loginId);

				ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
				responseObj.put("cols", getImportExportDataCols(viewColumnList, isImport, rb));
				// The IS_IMPORT flag keeps the import and export rows apart in the same table.
				Criteria crit = new Criteria(new Column("ADSMImportExportAudit", "IS_IMPORT"), isImport, 0);

				JSONObject searchProp = reqParams.getJSONObject("searchProp");
				Iterator searchIt = searchProp.keys();
				while(searchIt.hasNext()){
					String colName = (String) searchIt.next();
					String searchText = (String)searchProp.get(colName);
					if(!searchText.equals("")){
						searchText = DBUtil.escapeDBWildChars(searchText);
						// Example: the search abc becomes *abc* after its database wildcards are
						// escaped.
						searchText = new StringBuilder("*").append(searchText).append("*").toString();
					}else{
						searchText = "*";
					}
					crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", colName), searchText, 2));
				}
				// The count uses the same criteria as the rows, counted on AUDIT_ID.
				responseObj.put("count", DBUtil.getCount(crit, "ADSMImportExportAudit","AUDIT_ID" ));
				responseObj.put("resultList", DataImportExportAudit.getImportExportData(loginId, viewColumnList, crit
						, (int)reqParams.get("startIndex"),(int)reqParams.get("range"),(String)reqParams.get("sortCol"), 
						(boolean)reqParams.get("sortingOrder"), rb));
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Exports the import or export audit rows through HDTAuditReportListener. It passes attribute
	 * properties built for the view columns, -1 for both times since no date range applies, and
	 * the searchText filter when given.
	 */
	public void exportData(HttpServletRequest request,HttpServletResponse response){
		HttpSession session = request.getSession();
		Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID) && PrivacyHandler.getInstance().isExportAuditEnabled();
			if(!isAuthorized){
				JSONObject resObj = new JSONObject().put("isAuthorized", Boolean.FALSE);
				ClientUtil.writeJSONResponse(response, resObj);
				return;
			}
			HDTAuditReportListener listener = new HDTAuditReportListener();
			String format = request.getParameter("format");
			String type = request.getParameter("type");
			String module = "ImportDataAdministration";
			boolean isImport = true;
			if(type.equalsIgnoreCase("export")){
				module = "ExportDataAdministration";
				isImport = false;
			}
			// searchText is optional here; without it every row of the chosen type is exported.
			Criteria crit = new Criteria(new Column("ADSMImportExportAudit", "IS_IMPORT"), isImport, 0);
			String searchPropStr = request.getParameter("searchText");
			if(searchPropStr != null){
				JSONObject searchProp = new JSONObject(searchPropStr);
				Iterator searchIt = searchProp.keys();
				while(searchIt.hasNext()){
					String colName = (String) searchIt.next();
					String searchText = (String)searchProp.get(colName);
					if(!searchText.equals("")){
						searchText = DBUtil.escapeDBWildChars(searchText);
						searchText = new StringBuilder("*").append(searchText).append("*").toString();
					}else{
						searchText = "*";
					}
					crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", colName), searchText, 2));
				}
			}
			Long cvId = ColumnConfiguration.getCVId(module, loginId);
			// getAttributeDetails turns the view columns into the attribute Properties the
			// listener expects.
			ArrayList viewColumnList = getAttributeDetails(ColumnConfiguration.getViewColumnList(cvId));
			String ascending = request.getParameter("ascending");
			String sortColumn = request.getParameter("sortColumn");

			listener.exportData(null, "FILES", format, new ArrayList(), loginId, -1L, -1L, response, request, ascending, sortColumn, crit, viewColumnList, isImport, rb);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Null stays null, so callers can test for a missing value; other values are escaped for the
	 * audit report.
	 */
	private static String escapeAuditValue(String value){
		return value == null ? null : ClientUtil.htmlEscapeForAuditReport(value);
	}

	/**
	 * Builds attribute Properties for the ADSMImportExportAudit columns. ATTRIB_ID is the 1-based
	 * position, so three columns get ids 1, 2 and 3, and the column name serves as both the LDAP
	 * name and the column name.
	 */
	private ArrayList getAttributeDetails(ArrayList columnList) throws Exception{
		ArrayList attributeList = new ArrayList();
		for(int i=0;i<columnList.size();i++){
			HashMap col = (HashMap)columnList.get(i);
			Properties prop = new Properties();
			prop.put("ATTRIB_ID",(i+1));
			prop.put("ATTRIB_DISP_NAME", col.get("DISPLAY_NAME"));
			prop.put("ATTRIB_LDAP_NAME", col.get("COLUMN_NAME"));
			prop.put("RELATIONAL_TYPE", 1);
			prop.put("DATA_HANDLER_TYPE", 3);
			prop.put("TABLE_NAME", "ADSMImportExportAudit");
			prop.put("ATTRIB_COLUMN_NAME", col.get("COLUMN_NAME"));
			prop.put("SHOW_SEARCH", "false");
			prop.put("IS_SORT", false);
			prop.put("TRANSFORMER_CLASS","com.adventnet.sym.adsm.common.webclient.transformers.DefaultTransformers");
			prop.put("TRIM_SIZE", 15);
			prop.put("HELP_TEXT", "");
			prop.put("IAMAPP_ID", 1);

			attributeList.add(prop);
		}
		return attributeList;
	}

    /**
     * Adds the access certification history of an object to historyMap, keyed by time. It finds
     * the task result ids for the object's guid or its O365 object id, then the monitor tasks that
     * list the guid or those ids. For each task with a request and a committed workflow step it
     * builds the stage groups, the approve or revoke text and the per-object details.
     */
    public static HashMap getCertificationHistory(HashMap historyMap, String guid, Long loginId, AdventNetResourceBundle rb, Format timeFormatter, String domainName) {

            org.json.JSONArray wfjsonArray;
            DataSet dataSet = null;
            Connection connection = null;
            Long id = null;
            try{
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
                // The O365 object id lets rows stored under the cloud id match as well as rows
                // stored under the guid.
                String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
                Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.OBJECT_ID), guid, 0);
                if(o365ObjectId != null && !o365ObjectId.isEmpty()) {
                  criteria = criteria.or(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.OBJECT_ID), o365ObjectId, 0));
                }
                subQuery.setCriteria(criteria);
                subQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"));
                ArrayList<String> objectIds = new ArrayList<String>();
                Row row1;
                DataObject dataObject = CommonUtil.getPersistence().get(subQuery);
                // The unique ids collected here widen the object match of the next query.
                Iterator<Row> Iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
                while (Iterator.hasNext()) {
                   row1 = Iterator.next();
                   objectIds.add( row1.get("UNIQUE_ID").toString());
                }
                ArrayList<Long> auditTimes = new ArrayList<Long>();
                SelectQuery  query1 = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCObjectIDDetails"));
                query1.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "REQ_MONITOR_TASK_ID").distinct());
                query1.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"));
                // Matches the guid itself or any of the result unique ids; the join brings in the
                // monitor task id.
                Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0);
                cri = cri.or(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "OBJECT_UNIQUE_ID"), objectIds.toArray(), 8));
                query1.setCriteria(cri);
                query1.addJoin(new Join("ReqMonitorTaskACCObjectIDDetails", "ReqMonitorTaskACCObjectIDMap", new String[]{"TASK_OBJECT_ID_MAP"}, new String[]{"TASK_OBJECT_ID_MAP"}, 2));
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query1, connection);
                while (dataSet.next()) {
                    JSONObject details = new JSONObject();
                    Long reqMonitorTaskId = dataSet.getAsLong("REQ_MONITOR_TASK_ID");
                    String uniqueId = (String) dataSet.getValue("OBJECT_UNIQUE_ID");
                    // Tasks without a request id, or with 0, are skipped.
                    Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId); 
                                if(requestId == null || requestId == 0)
                                    continue;
                                HashMap requestorMap = WorkFlow.getRequestDetails(requestId, loginId);
                                ArrayList<HashMap> wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId);
                                // The latest certification supplies the status, the modified time
                                // used as the history key and the taskObjectIdMap for the details.
                                HashMap latestCertifiedDetails = WorkFlowUtil.getLatestCertificationStatus(reqMonitorTaskId, uniqueId);
                                Integer certificationStatus = (Integer) latestCertifiedDetails.get("certificationStatus");
                                // executorDetails is the first step whose element id equals the
                                // committed status, and its modifier is shown as the technician.
                                HashMap executorDetails = wfProcessList.stream().filter(hashMap -> {
                                    Integer wfelementId = (Integer) hashMap.get("workflow_element_id");
                                    return wfelementId == WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
                                }).findFirst().orElse(null);
                                // Tasks without a committed step or without a certification status
                                // add nothing.
                                if(executorDetails != null && certificationStatus != null) {
                                    WorkFlowUtil.fillCertificationStatus(reqMonitorTaskId, wfProcessList, uniqueId);
                                    String requestorName = rb.getString((String) requestorMap.get("requestor"));
                                    String createdTime = (String) requestorMap.get("creationTime");
                                    // Stage arrays are indexed by element id minus 2: 2 reviewed,
                                    // 3 approved, 4 committed, 6 error or closed, 8 scheduled.
                                    // Icons are defined for ids 2 to 4.
                                    String wfstatusIcons[] = {"icn-tick-circle-violet", "icn-tick-circle-blue", "icn-tick-circle-green"};
                                    String wfStatusKeys[] = {"admp.workflow.view_request.workflow_status.reviewed", "admp.workflow.view_request.workflow_status.approved", "admp.workflow.view_request.workflow_status.committed", "", "admp.workflow.view_request.status.error", "", "admp.workflow.view_request.workflow_status.schedule"};
                                    String wfStatus[] = {"admp.adexplorer.history.workflow_details.reviewed", "admp.adexplorer.history.workflow_details.approved", "admp.adexplorer.history.workflow_details.executed", "", "admp.adexplorer.history.workflow_details.closed", "", "admp.adexplorer.history.workflow_details.scheduled"};
                                    // Certification status 1 maps to approved and 2 to revoked; a
                                    // step without a status shows none with a gray icon.
                                    String certStatus[] = {"admp.workflow.view_request.workflow_status.approved", "admp.workflow.object_history.status_revoked"};

                                    String certStatusIcons[] = {"icn-circle-success", "icn-circle-critical"};
                                    Iterator wfItr = wfProcessList.iterator();
                                    // A LinkedHashMap keeps the stage groups in the order their
                                    // first step appears.
                                    HashMap<Integer, ArrayList> hashWfDetails = new LinkedHashMap<Integer, ArrayList>();
                                    int wf_id;
                                    while (wfItr.hasNext()) {
                                        HashMap wfMap = (HashMap) wfItr.next();
                                        requestorName = ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString((String) wfMap.get("modifier"))));
                                        wf_id = (Integer) wfMap.get("workflow_element_id");
                                        Long modifier_id = (Long) wfMap.get("workflow_modifier_id");
                                        Integer status = (Integer) wfMap.get("certfiedStatus");
                                        JSONObject workflowDetails = new JSONObject();
                                        workflowDetails.put("requesterText", rb.getString((String) wfStatusKeys[wf_id - 2]));
                                        workflowDetails.put("requesterName", requestorName);
                                        workflowDetails.put("createdTime", createdTime);
                                        workflowDetails.put("modifiedTime", DateTimeUtil.formatDate((Long) wfMap.get("modified_time"), loginId));
                                        workflowDetails.put("label", rb.getString("admp.workflow.object_history.comments"));
                                        workflowDetails.put("value", (String) wfMap.get("comments"));
                                        workflowDetails.put("imgPath", "emberapp/assets/images/avatar.png");
                                        workflowDetails.put("statusText", rb.getString((String) wfStatus[wf_id - 2]));
                                        if (status != null) {
                                            workflowDetails.put("certStatus", rb.getString((String) certStatus[status - 1]));
                                            workflowDetails.put("icn-circle", certStatusIcons[status - 1]);
                                        } else {
                                            workflowDetails.put("certStatus", rb.getString("admp.mgmt.fc_layout_common.text_none"));
                                            workflowDetails.put("icn-circle", "icn-circle-gray");
                                        }
                                        // Steps with the same element id are gathered under one
                                        // group.
                                        hashWfDetails.computeIfAbsent(wf_id, k -> new ArrayList<>()).add(workflowDetails);
                                    }
                                    JSONArray wfjsonArray1 = new JSONArray();
                                    for (Map.Entry<Integer, ArrayList> entry : hashWfDetails.entrySet()) {
                                        JSONObject jsonEntry = new JSONObject();
                                        jsonEntry.put("requesterText", rb.getString((String) wfStatusKeys[entry.getKey() - 2]));
                                        jsonEntry.put("wfIcon", wfstatusIcons[entry.getKey() - 2]);
                                        jsonEntry.put("requestStageArr", entry.getValue());
                                        wfjsonArray1.put(jsonEntry);
                                    }
                                    wfjsonArray = wfjsonArray1;
                                    details.put("isCertificationHistory", true);
                                    details.put("wfDetails", wfjsonArray);
                                    String actionName = ACCUtil.getCampaignDetails(requestId).getString("CampaignName");
                                    Long auditTime = (Long) latestCertifiedDetails.get("modifiedTime");
                                    // history entries are keyed by time, so shift a colliding time by one
                                    if(auditTimes.contains(auditTime)) {
                                        // Example: for two certifications at time T, the first is
                                        // stored at T and the second at T+1, so neither overwrites
                                        // the other in historyMap.
                                        auditTime = ++auditTime;
                                        auditTimes.add(auditTime);
                                    }
                                    else {
                                        auditTimes.add(auditTime);
                                    }
                                    details.put("action", rb.getString(actionName));
                                    // APPROVED_STATUS selects the approved texts and green class;
                                    // every other status is shown as revoked.
                                    if(certificationStatus.equals(ACCConstants.APPROVED_STATUS)) {
                                          details.put("actionDetails", rb.getString("admp.workflow.viewrequest.attribname.approved_by"));
                                          details.put("actionTypeClass", "admp-green-txt");
                                          String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.acc_certification"), EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)), rb.getString("admp.workflow.view_request.workflow_status.approved"));
                                          details.put("auditMessage", auditMessage);
                                    }
                                    else {
                                        details.put("actionDetails", rb.getString("admp.workflow.viewrequest.attribname.revoked_by"));
                                        details.put("actionTypeClass", "error-txt");
                                        String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.acc_certification"), EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)), rb.getString("admp.workflow.object_history.status_revoked"));
                                        details.put("auditMessage", auditMessage);
                                    }
                                    details.put("technicianName", rb.getString((String) executorDetails.get("modifier")));
                                    details.put("imgPath", "emberapp/assets/images/avatar.png");
                                    details.put("timeInLong", auditTime);
                                    details.put("time", timeFormatter.format(new Date(auditTime)));
                                    // Per-object details come from getCertificationObjectProps for
                                    // the same task and object.
                                    JSONObject moreDetails = getCertificationObjectProps(requestId, reqMonitorTaskId, (Long)latestCertifiedDetails.get("taskObjectIdMap"), uniqueId, rb); 
                                    details.put("moreDetails", moreDetails);
                                    historyMap.put(auditTime.toString(), details);
                            }
                    }
                } catch(Exception e) {
                  e.printStackTrace();
                } finally {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
                return historyMap;
        }

    /**
     * Builds the cols and data table for a certified object. The column list depends on the
     * request action: O365 revoke actions use fixed O365 column sets, and others use the request's
     * default view columns. A MODIFIED_OBJ column is always appended for display. Result-flow
     * actions filter on the task result UNIQUE_ID, and others on the object id details.
     */
    private static JSONObject getCertificationObjectProps(Long requestId, Long reqMonitorTaskId, Long taskObjectIdMap, String guid, AdventNetResourceBundle rb) {
        Boolean isMessageColumnNeeded = true;
        ArrayList<HashMap> list = new ArrayList();
        Long reqActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
        if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(reqActionId)) {
            // Group revoke actions take the group column set, and other O365 revoke actions the
            // user column set.
            ArrayList attributeList = ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(reqActionId) ? new ArrayList<>(ACCConstants.O365_GROUP_ACC_DEFAULT_VIEW_REQUEST_COLUMNS) : new ArrayList<>(ACCConstants.O365_ACC_DEFAULT_VIEW_REQUEST_COLUMNS);
            list = WFAttributeHandler.getDefaultViewRequestColumnList(attributeList, false);
        } else {
            list = WFAttributeHandler.getInstance().getDefaultViewRequestColumnList(requestId);
        }

        // The clone is extended with MODIFIED_OBJ, so the query below still receives the original
        // columns.
        ArrayList<HashMap> list1 = (ArrayList<HashMap>) list.clone();
        Hashtable multipleValuesSids = new Hashtable();
        Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0);
        if (ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId)) {
            criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), guid, 0);
        }
        HashMap revokeValColumn = new HashMap();
        revokeValColumn.put("ATTRIB_LDAP_NAME", "ModifiedObjects");
        revokeValColumn.put("ATTRIB_DISP_NAME", rb.getString("admp.workflow.object_history.modified_access_disp_name"));
        revokeValColumn.put("ATTRIB_COLUMN_NAME", "MODIFIED_OBJ");
        revokeValColumn.put("ATTRIB_ID", 1101455);
        revokeValColumn.put("RELATIONAL_TYPE", 0);
        list1.add(revokeValColumn);

        // Rows come back as maps from attribute id to value.
        ArrayList reportlist = WorkFlow.getReqMonitorTaskAccObjectDetails(taskObjectIdMap, requestId, reqActionId, -1, 0, 0, list, "false", multipleValuesSids, Boolean.FALSE, criteria,
            isMessageColumnNeeded, reqMonitorTaskId);
        boolean isACCResultFlow = ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqActionId);
        // Result-flow actions have no revoked-resources history, so an empty object stands in for
        // it.
        JSONObject certResourceValueList = isACCResultFlow ? new JSONObject() : WorkFlow.getRevokedResourcesHistory(taskObjectIdMap, criteria);
        JSONObject moreDetails = new JSONObject();
        JSONArray colData = new JSONArray();
        JSONArray tableData = new JSONArray();
        boolean hasData = false;
        if (reportlist.size() != 0) {
            hasData = true;
        }
        if (hasData) {
            int guid_attId = 0;
            // Integer percentage; for example, six columns give 16% each.
            int columnWidth = 100 / (list1.size());
            for (int i = 0; i < list1.size(); i++) {
                HashMap attributeProp = list1.get(i);
                String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                JSONObject colObj = new JSONObject();
                colObj.put("colWidth", columnWidth + "%");
                // OBJECT_GUID stays in the row data for the MODIFIED_OBJ lookup but is not shown
                // as a column.
                if (!column.equals("OBJECT_GUID")) {
                    String dispName = rb.getString((String) attributeProp.get("ATTRIB_DISP_NAME"));
                    colObj.put("columnName", column);
                    colObj.put("columnDispName", dispName);
                    colData.put(colObj);
                }
            }
            for (int i = 0; i < reportlist.size(); i++) {
                JSONObject tableObj = new JSONObject();
                HashMap prop = (HashMap) reportlist.get(i);
                String guidValue = (String) prop.get("OBJECT_GUID");
                for (int j = 0; j < list1.size(); j++) {
                    HashMap attributeProp = list1.get(j);
                    String column = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                    Integer attId = (Integer) attributeProp.get("ATTRIB_ID");
                    // Values are looked up by attribute id; missing ones show - and the others are
                    // localized.
                    String val = (String) prop.get(attId);
                    if (val == null) {
                        val = "-";
                    } else {
                        val = rb.getString(val);
                    }
                    // MODIFIED_OBJ cells hold the revoked resources recorded for the row's guid,
                    // or nothing for result-flow actions.
                    if (column.equals("MODIFIED_OBJ") && !isACCResultFlow) {
                        tableObj.put(column, certResourceValueList.optJSONArray(guidValue));
                    } else if (column.equals("OBJECT_GUID")) {
                        tableObj.put(column, val);
                    } else {
                        tableObj.put(column, val);
                    }
                }
                tableData.put(tableObj);
            }
            moreDetails.put("cols", colData);
            moreDetails.put("data", tableData);
        }
        return moreDetails;
    }

	/**
	 * Gets the audit history details of an object for helpdesk technicians.
	 * 
	 * @return the history map keyed by audit time, holding the json based history details.
	 */
  public static HashMap getauditProperties(HashMap historyMap,String guid,Long loginId,AdventNetResourceBundle rb,Format timeFormatter,String domainName,String archiveTime){
	
	DataSet dataSet = null;
	Connection connection = null;
	Long id = null;
	try{
		String auditObjsTableName = "ADSMAuditObjs";
		String auditDetailsTableName = "ADSMAuditDetails";
		// An archiveTime switches both tables to their _archiveTime copies.
		if(archiveTime!=null){
			auditObjsTableName = auditObjsTableName+"_"+archiveTime;
			auditDetailsTableName = auditDetailsTableName+"_"+archiveTime;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(auditObjsTableName));
		query.addSelectColumn(Column.getColumn(auditDetailsTableName, "*"));
		query.addSelectColumn(Column.getColumn(auditObjsTableName, "*"));
		query.addSelectColumn(Column.getColumn("ADSMReports", "*"));
		// Matches the guid, or the O365 object id for it, and only rows with STATUS_CODE 1. The
		// joins add each row's details and its ADSMReports row.
		Criteria cri = new Criteria(Column.getColumn(auditObjsTableName, "OBJECT_GUID"), guid, 0);
		String o365ObjectId = O365CommandExecutor.getObjectId(domainName, guid, loginId);
		if(o365ObjectId !=null && o365ObjectId !=""){
			cri = cri.or(new Criteria(Column.getColumn(auditObjsTableName, "OBJECT_GUID"), o365ObjectId, 0));
		}
		cri = cri.and(new Criteria(Column.getColumn(auditObjsTableName, "STATUS_CODE"), Integer.valueOf(1), 0));
		query.setCriteria(cri);
		query.addJoin(new Join(auditObjsTableName, auditDetailsTableName, new String[] { "AUDIT_ID" },
				new String[] { "AUDIT_ID" }, 1));
		query.addJoin(new Join(auditDetailsTableName, "ADSMReports", new String[] { "REPORT_ID" },
				new String[] { "REPORT_ID" }, 1));
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		connection = relationalAPI.getConnection();  
		dataSet = relationalAPI.executeQuery(query, connection);
		while (dataSet.next()) {
			JSONObject details = new JSONObject();
			// Each joined row becomes one history entry, keyed by its audit time, so two entries
			// at the same time overwrite each other.
			String actionName = (String) dataSet.getValue("ACTION_NAME");
			Long actionId = (Long) dataSet.getValue("ACTION_ID");
			domainName = (String) dataSet.getValue("OBJECT_DOMAIN");
			Long auditTime = (Long) dataSet.getValue("AUDIT_TIME");
			Long requestId = (Long) dataSet.getValue("REQUEST_ID");
			Long userIndex = (Long)dataSet.getValue("USER_INDEX");
			Long templateCategoryId = (Long)dataSet.getValue("TEMPLATE_CATEGORY_ID");
			Long objId = (Long) dataSet.getValue("OBJECT_ID");
			details.put("time", timeFormatter.format(new Date(auditTime)));
			details.put("action", rb.getString(actionName));
			// The action id chooses the label: the creation, deletion and restoration lists in
			// turn, otherwise modification.
			if (ArrayUtils.contains(CREATION_ACTION_IDS, actionId)) {
				details.put("actionDetails", "admp.workflow.attrib_disp_name.createdby");
				details.put("actionTypeClass", "admp-green-txt");
				String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.creation_action"),
						EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
				details.put("auditMessage", auditMessage);
			} else {
				if (ArrayUtils.contains(DELETION_ACTION_IDS, actionId)) {
					details.put("actionDetails", "admp.adexplorer.history.deleted_by");
					details.put("actionTypeClass", "errorTxt");
					String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.creation_action"),
							EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
					details.put("auditMessage", auditMessage);
				} else if (ArrayUtils.contains(RESTORATION_ACTION_IDS, actionId)) {
					details.put("actionDetails", "admp.adexplorer.history.restored_by");
					String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.action_message"),
							EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
					details.put("auditMessage", auditMessage);
				} else {
					details.put("actionDetails", "jsp.view_template.modified_by");
					String auditMessage = MessageFormat.format(rb.getString("admp.adexplorer.history.audit_message.modification_action"),
							EscapeUtil.escSplCharsAsHTML(rb.getString(actionName)));
					details.put("auditMessage", auditMessage);
				}
			}
			// The technician name is localized like the other stored texts.
			details.put("technicianName", rb.getString((String) dataSet.getValue("TECHNICIAN_NAME")));
			details.put("objectName", (String) dataSet.getValue("OBJECT_NAME"));
			details.put("domainName", domainName);
			details.put("imgPath", "emberapp/assets/images/avatar.png");
			details.put("timeInLong", auditTime);
			details.put("time", timeFormatter.format(new Date((long) auditTime)));
			// Per-object properties come from getauditProps, either from the template form or from
			// the stored property rows.
			JSONObject moreDetails = getauditProps(objId,userIndex,templateCategoryId,loginId,domainName,rb,archiveTime);
			details.put("moreDetails", moreDetails);
			details.put("isCertificationHistory", false);
			// With a linked request, its workflow steps are grouped by element id into wfDetails.
			// If the request or its steps are missing, the entry is kept without them.
			if ((requestId != null) && (requestId != 0L)) {
				HashMap requestorMap = WorkFlow.getRequestDetails(requestId, loginId, archiveTime);       
				ArrayList wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId, false,archiveTime);
				if(requestorMap.isEmpty() || wfProcessList.isEmpty()) {
					historyMap.put(auditTime.toString(),details);
					continue;
				}
				String requestor = rb.getString((String) requestorMap.get("requestor"));
				String creationTime = (String) requestorMap.get("creationTime");           
				String[] wfstatusIcons = new String[] {"icn-tick-circle-violet","icn-tick-circle-blue","icn-circle-success"};
				String[] wfStatusKeys = new String[] {
						"admp.workflow.view_request.workflow_status.reviewed",
						"admp.workflow.view_request.workflow_status.approved",
						"admp.workflow.view_request.workflow_status.committed", "", "admp.workflow.view_request.status.error",
						"", "admp.workflow.view_request.workflow_status.schedule"
				};
				String[] wfStatus = new String[] {
						"admp.adexplorer.history.workflow_details.reviewed", "admp.adexplorer.history.workflow_details.approved",
						"admp.adexplorer.history.workflow_details.executed", "", 
						"admp.adexplorer.history.workflow_details.closed", "", "admp.adexplorer.history.workflow_details.scheduled"
				};
				int wf_id;
				// A plain HashMap, so the stage groups come out in no defined order.
				HashMap<Integer,ArrayList> hashWfDetails = new HashMap<>();
				Iterator wfItr = wfProcessList.iterator();
				while(wfItr.hasNext()) {
					HashMap wfMap = (HashMap)wfItr.next();
					requestor = ClientUtil.scriptEscape(rb.getString((String)wfMap.get("modifier")));
					wf_id = (int)wfMap.get("workflow_element_id");
					JSONObject workflowDetails = new JSONObject();
					// Indexes follow element id minus 2, as in getCertificationHistory.
					workflowDetails.put("requesterText", rb.getString(wfStatusKeys[wf_id-2]));
					workflowDetails.put("requesterName", requestor);
					workflowDetails.put("createdTime", creationTime);
					workflowDetails.put("modifiedTime", DateTimeUtil.formatDate((Long)wfMap.get("modified_time"), loginId));
					workflowDetails.put("label", rb.getString("admp.workflow.object_history.comments"));
					workflowDetails.put("value", (String)wfMap.get("comments"));
					workflowDetails.put("imgPath", "emberapp/assets/images/avatar.png");
					workflowDetails.put("statusText", rb.getString(wfStatus[wf_id-2]));
					hashWfDetails.computeIfAbsent(wf_id, k -> new ArrayList<>()).add(workflowDetails);                   
				}
				JSONArray wfjsonArray = new JSONArray();
				for (Map.Entry<Integer,ArrayList> entry : hashWfDetails.entrySet()) {
					JSONObject jsonEntry = new JSONObject();
					jsonEntry.put("requesterText", rb.getString(wfStatusKeys[entry.getKey()-2]));
					jsonEntry.put("wfIcon", wfstatusIcons[entry.getKey()-2]);
					jsonEntry.put("requestStageArr", entry.getValue());
					wfjsonArray.put(jsonEntry);
				}
				details.put("wfDetails", wfjsonArray);
			}
			// Entries without a linked request are stored here without wfDetails.
			historyMap.put(auditTime.toString(),details); 
		}
	}
	catch(Exception e){
		e.printStackTrace();
		return historyMap;
	}finally {
		DBUtil.closeDataSetAndConnection(dataSet, connection);
	}
	return historyMap;
  }

  /**
   * Builds the cols and data attribute table for one audited object. Entries with a user index and
   * template category 5 take the template form's properties; all others read the PROP_LDAP_NAME
   * and PROP_VALUE rows of ADSMAuditobjprops, archive-suffixed when archiveTime is given. Template
   * names go to templateName instead of the rows, and an object without stored rows gets an empty
   * object.
   */
  public static JSONObject getauditProps(Long objectid,Long userIndex,Long templateCatId,Long loginId,String domainName,AdventNetResourceBundle rb,String archiveTime) {
	  JSONObject moreDetails = new JSONObject();
	  JSONArray cols = new JSONArray();
	  JSONArray data = new JSONArray();
	  String[] columnNames = { "usermanagement.DeleteUsers.attributeName", "usermanagement.DeleteUsers.attributeValue"};
	  try {
		  for(String colName : columnNames){
			JSONObject colObj = new JSONObject();
			colObj.put("columnName",colName);
			colObj.put("colWidth", "40%");
			colObj.put("columnDispName", colName);
			cols.put(colObj);
		  }
		  // Template category 5 with a user index selects the form path, read from the live form
		  // data.
		  if(userIndex != null && templateCatId!=null && templateCatId == 5) {
			 if(userIndex!=null && templateCatId == 5) {
				 HashMap props = FcExecuteFormFlow.getSingleObjPropsForAudit(templateCatId,userIndex,domainName,loginId, rb,false,null);
				 Iterator<String> it = props.keySet().iterator();
				 while(it.hasNext()) {
					String key = it.next();
					 JSONObject properties = new JSONObject();
					 Object propValue = props.get(key);
					 properties.put("displayName", key);
					 if(key.contains(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"))){
						 moreDetails.put("templateName", propValue);
						 continue;
						} else if(key.equalsIgnoreCase("password")) {
							properties.put("type", "password");
						}else if(key.equals("logonHours") || key.equals(rb.getString("admp.common.attrib_disp_name.logon_hours"))) {
							properties.put("type", "logonHours");
						} else if(key.equals("thumbnailPhoto") || key.equals("thumbnailLogo") || key.equals("jpegPhoto") || key.equals("exchangePhoto") || key.equals("photo")) {
								properties.put("type", "photo");
								// A photo value must be a String; paths of existing files become
								// relative, and others get the random v query value.
								String imageSrc = (String) propValue;
								if(!imageSrc.equals("null") && !imageSrc.equals("") && !imageSrc.equals("[]")){
									File file = new File(imageSrc);
									if(file.exists()) {
										imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
									}
									imageSrc = imageSrc+"?v="+(long) Math.floor(Math.random() * 100000);
								}else{
									imageSrc = "-";
								}
								propValue = imageSrc;
						} else {
							properties.put("type", "string");
						}
					 properties.put("value", propValue);
					 data.put(properties);
				 }
				 moreDetails.put("data", data);
				 moreDetails.put("cols", cols);
			 }
		  }else {
			  // Property rows of an archive live in the table with the _archiveTime suffix.
			  String tableName = "ADSMAuditobjprops";
			  if(archiveTime!=null) {
				  tableName=tableName+"_"+archiveTime;
			  }
			  Criteria crit = new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectid, 0);
			  DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
			  // Without rows neither cols nor data is set.
			  if(!dataObj.isEmpty()) {
				  Iterator it = dataObj.getRows(tableName);
				  while (it.hasNext()) {
					  JSONObject props = new JSONObject();
					  Row row = (Row) it.next();
					  String propName = (String) row.get("PROP_LDAP_NAME");
					  // Values are escaped first; passwords, accountExpires and photo values are
					  // then recomputed from the raw value.
					  String propValue = ClientUtil.htmlEscapeForAuditReport((String) row.get("PROP_VALUE"));
					  if(propName.contains(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"))){
							moreDetails.put("templateName", (String) row.get("PROP_VALUE"));
							continue;
						}else {
							props.put("displayName", propName);
							if(propName.equalsIgnoreCase("password")) {
								 props.put("type", "password");
							}else if(propName.equals("logonHours") || propName.equals(rb.getString("admp.common.attrib_disp_name.logon_hours"))) {
									props.put("type", "logonHours");
							} else if(propName.equals("thumbnailPhoto") || propName.equals("thumbnailLogo") || propName.equals("jpegPhoto") || propName.equals("exchangePhoto") || propName.equals("photo")) {
									props.put("type", "photo");
									String imageSrc = (String) row.get("PROP_VALUE");
									if(!imageSrc.equals("null") && !imageSrc.equals("") && !imageSrc.equals("[]")){
										File file = new File(imageSrc);
										if(file.exists()) {
											imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
										}
										imageSrc = imageSrc+"?v="+(long) Math.floor(Math.random() * 100000);
									}else{
										imageSrc = "-";
									}
									propValue = imageSrc;
							} else {
								props.put("type", "string");
							}
							// Passwords are decrypted and, when hiding is on, every character
							// becomes *, because the regex . matches any character; for example,
							// abc shows as ***.
							if (propName.equalsIgnoreCase("password")) {
							propValue = (String) row.get("PROP_VALUE");
							propValue = CommonUtil.decrypt(propValue);
							if (PasswordUtil.getHidePasswordValue()) {
								propValue = propValue.replaceAll(".", "*");
							}
							} else if(propName.equalsIgnoreCase("accountExpires")){
							// An accountExpires of 0 or -1 shows never expires, and an all-digit
							// value is converted from file time to a date; other text stays
							// escaped.
							if (propValue.equals("0") || propValue.equals("-1"))
								propValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
							else{
								if (propValue.matches("\\d+"))
									propValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(propValue), rb, loginId);
							}
							}else{
								// All other values, photo paths included, pass through
								// EscapeUtil.deEscapeNewLineChars.
								propValue = EscapeUtil.deEscapeNewLineChars(propValue);
							}
							props.put("value", propValue);  
							data.put(props);							
						}
				  }
				  moreDetails.put("data", data);
				  moreDetails.put("cols", cols);
			  }
			  
		  }
	  }catch(Exception ex) {
		  ex.printStackTrace();
	  }
	  return moreDetails;
  }

  /**
   * Wraps the query so rows are numbered by the sort column and only those numbered from
   * startIndex on are returned, in that order. sortColumn goes into the SQL only if it is one of
   * the listed audit columns, otherwise AUDIT_TIME is used. ascending is unboxed, so it must not
   * be null.
   */
  private static String getAuditQuery(String selectQuery, String sortColumn, Boolean ascending, int startIndex) {
	  try {
		  List<String> totalColumns = Arrays.asList("AUDIT_TIME", "ACTION_NAME",
					"ACTION_CATEGORY", "TECHNICIAN_NAME", "MODULE_NAME", "OBJECT_ID", "STATUS", "OBJECT_DOMAIN",
					"OBJECT_NAME"); 
		  if (sortColumn == null || !totalColumns.contains(sortColumn))
				sortColumn = "AUDIT_TIME";
			StringBuilder queryBuilder = new StringBuilder();
			// ROW_NUMBER over the sort column gives each row its position, with DESC added for
			// descending order.
			queryBuilder.append("SELECT * FROM (SELECT *, ROW_NUMBER() OVER (ORDER BY " + sortColumn);
			if (!ascending)
				queryBuilder.append(" DESC");
			// Example: startIndex 26 keeps ROW_NUM 26 and up, and getRows stops after range rows.
			queryBuilder.append(") AS ROW_NUM FROM (" + selectQuery + ") AS TEMP) AS ORG_QUERY WHERE ORG_QUERY.ROW_NUM >= "
					+ startIndex + " ORDER BY ORG_QUERY.ROW_NUM");
			selectQuery = queryBuilder.toString();
	  } catch (Exception ex) {
		  ex.printStackTrace();
		  
	  }
	  return selectQuery;
  }

  /**
   * Maps each given login id to its "DOMAINNAME\NAME" from the AaaLogin table.
   */
  public HashMap<Long, String> getTechnicianCN(ArrayList<Long> loginIds) throws Exception {
	// Null or empty input skips the query and returns an empty map.
	if (loginIds != null && !loginIds.isEmpty()) {
	  HashMap<Long, String> loginIdVsCN = new HashMap<>();
	  // One query covers all ids; ids missing from AaaLogin are absent from the map.
	  Records.query(QueryConstructor.get("AaaLogin",	new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), 8)))
			  .forEach(record -> loginIdVsCN.put(record.getAsLong("LOGIN_ID"), record.getString("DOMAINNAME") + "\\" + record.getString("NAME")));
	  return loginIdVsCN;
	}
	return new HashMap<>();
  }

   /**
    * Widens domainCriteria with OR terms: every domain selected in the session's WAAD tenants when
    * WAAD tenant ids exist, all Google app domains and all O365 tenants. The result matches rows
    * of any of these as well as the original domains. On error the criteria built so far is
    * returned.
    */
   private static Criteria getOtherAppCriteria(ADMPAuthObject authObj, Criteria domainCriteria, String objsTable) {
  //add domain criteria for the O365 and Google app domains
	try {
		// The WAAD tenant ids only decide whether the selected tenant domains are added; the ids
		// themselves are not added here.
		ArrayList<String> o365WaadTenatIdList = O365MgmtHandler.getO365WaadTenantIdList(authObj);
		if(o365WaadTenatIdList!=null && o365WaadTenatIdList.size()>0){
			Hashtable iamAccountDetails=authObj.getAuthorizedIamAppAccountDetails();   
		    Set<String> tenantIds = iamAccountDetails.keySet();
		    Set<String> domainList= new HashSet();
		    Iterator iterator = tenantIds.iterator();
		    String tenantId=null;
		    String objectDomain=null;
		    while(iterator.hasNext()){
		      Set<String> domainListTemp=null;
		      tenantId = (String) iterator.next();
		      // Each tenant's WaadSelectedDomainsHash keys are its selected domains, and a set
		      // removes duplicates across tenants.
		      Hashtable tenantDetails= (Hashtable)iamAccountDetails.get(tenantId);	
		      Hashtable domainDetails = (Hashtable) tenantDetails.get("WaadSelectedDomainsHash");
		      domainListTemp=domainDetails.keySet();
		      domainList.addAll(domainListTemp);
		    }
		    for(String obDomain: domainList){
		    	objectDomain=obDomain;
		    	domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"), objectDomain, 11));
		    }
		  }
		// Google app domains are added for every caller, whatever the session's tenants.
		ArrayList<String> googleDomains = GoogleAppMgmtHandler.getAllGoogleAppDomains();
		if (googleDomains != null && googleDomains.size() > 0) {
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"), googleDomains.toArray(), 8));
		} 
		// All O365 tenants are added for every caller as well.
		ArrayList<String> o365Tenants = TenantConfigUtil.getAllO365Tenants();
		if (o365Tenants != null && o365Tenants.size() > 0) {
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"), o365Tenants.toArray(), 8));
		}
  
	}catch(Exception ex) {
		ex.printStackTrace();
	}
	return domainCriteria;
  }
}
