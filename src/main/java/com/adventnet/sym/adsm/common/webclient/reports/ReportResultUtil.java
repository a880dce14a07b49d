package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import org.json.JSONArray;
import java.util.Iterator;
import org.json.JSONObject;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.util.Locale;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.persistence.Row;
import org.json.JSONException;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.StringTokenizer;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import java.lang.reflect.Method;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import java.net.URLEncoder;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.SummaryViewHandler;
import java.sql.Types;
import com.adventnet.sym.adsm.common.server.replication.ReplicationConstants;
import java.text.MessageFormat;
import java.sql.SQLException;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;

/**
 * Every overload only fills in defaults and delegates; all paths end in one 23-parameter getRows,
 * so defaults change only here. Callers without a viewOf get "default"; callers without
 * member-based options get "" and a null map.
 */
public class ReportResultUtil {
    static Logger reportLogger = Logger.getLogger("ReportLogger");
    public static String TABLE_KEY = "OBJECT_GUID";

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames) {
        // Resolves to the overload taking reportFilterConfig, not the isDistinct one, because a
        // null literal cannot bind to a boolean. Changing that last parameter's type would change
        // which overload is chosen.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, tableKey, reportFilterTableNames, null, null, false, null);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportFilterConfig reportFilterConfig, final String viewOf) {
        // Passes a new empty table-name list on each call, so no list is shared between calls;
        // dbFilterCriteria is null and isDistinct is false.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, null, null, false, false, reportFilterConfig, "", null, viewOf);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final Criteria dbFilterCriteria, final ArrayList tableNames, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportFilterConfig reportFilterConfig, final String isMemberOfOrMembers, final HashMap memberBasedCriteriaMap, final String viewOf) {
        // With no ReportReqParams, the intersect value is null and both isScheduledReport and
        // isDistinct are false; viewOf comes from the caller.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, dbFilterCriteria, tableNames, tableKey, reportFilterTableNames, null, null, false, false, reportFilterConfig, isMemberOfOrMembers, memberBasedCriteriaMap, viewOf);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportFilterConfig reportFilterConfig) {
        // Same as the 13-argument form except that the caller's ReportFilterConfig is kept.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, tableKey, reportFilterTableNames, null, null, false, reportFilterConfig);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final boolean isScheduledReport) {
        // Only the scheduled flag is set; request parameters and intersect stay null.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, tableKey, reportFilterTableNames, null, null, isScheduledReport);
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportReqParams reqParams, final String interSect, final boolean isScheduledReport) {
        // Fixes viewOf to "default", turns isDistinct off and leaves the filter config null.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, reqParams, interSect, isScheduledReport, false, null, "", null, "default");
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportReqParams reqParams, final String interSect, final boolean isScheduledReport, final ReportFilterConfig reportFilterConfig) {
        // Same defaults as the overload without a config, but the caller's ReportFilterConfig is
        // passed through.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, reqParams, interSect, isScheduledReport, false, reportFilterConfig, "", null, "default");
    }

    public static ArrayList getRows(final AbstractListener listener, final Long generationId, final String resultTableName, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, final Criteria reportFiltercriteria, final Criteria columnSearchCriteria, final String tableKey, final ArrayList<String> reportFilterTableNames, final ReportReqParams reqParams, final String interSect, final boolean isScheduledReport, final boolean isDistinct) {
        // The only overload here that lets the caller set isDistinct; the filter config is always
        // null on this path.
        return getRows(listener, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFiltercriteria, columnSearchCriteria, null, new ArrayList(), tableKey, reportFilterTableNames, reqParams, interSect, isScheduledReport, isDistinct, null, "", null, "default");
    }


  /**
   * Builds and runs the row query for one report generation and returns one Hashtable per row. An
   * exception is printed, not thrown. In that case the result is null if the failure came before
   * execution, or the rows read so far if it came during the read loop.
   */
  public static ArrayList getRows(AbstractListener listener, Long reportGenerationId,String orderAttrib,ArrayList resultList,Properties filterProperties,boolean bool,int startIndex,int endIndex,Hashtable multipleValuesSids,Criteria finalCriteria, Criteria searchkeyCriteria,Criteria customCriteria,ArrayList tableList,String key,ArrayList<String> joinTableList,ReportReqParams bean,String addComputersToGroup, boolean isScheduledReport, boolean isDisticntEnabled, ReportFilterConfig reportFilterConfig,String isMemberOfOrMembers, HashMap memberBasedCriteriaMap, String viewOf) {
     Connection con=null;
     ArrayList attribRows=null;
     DataSet dataSet=null;
     // key is the join key and originalKey is the key selected from the base and result tables.
     // For useTableName reports, key becomes UNIQUE_ID. originalKey only follows it when a
     // processed result table exists, so the two can differ.
     String originalKey = key;
     try{
        Boolean processedResultTableUsed = false;
        ArrayList columns=new ArrayList();
        String originalTableName = listener.baseTableName;
        if(orderAttrib.equalsIgnoreCase("ADSMGPOVersionReportResult")) {
            originalTableName = "ADSMGPOVersions";
        }
        if (ReportHandler.useTableName(orderAttrib))
        {
            String tempResultTable = AdvancedReportsUtil.getResultAvailableForGenerationId(reportGenerationId);
            key="UNIQUE_ID";
            if (tempResultTable != null)
            {
                processedResultTableUsed =true;
                orderAttrib = tempResultTable;
                originalKey = "UNIQUE_ID";
            }
        }

        boolean objectIsrelationalType=false;
        boolean isWmi=false;
        ArrayList<String> domainList = DomainUtil.getDomainList(reportGenerationId);
        // Scheduled reports take their domains from the schedule, so reportFilterConfig must be
        // non-null for them.
        if(isScheduledReport) {
          domainList = SchedulerUtil.getSchedulerDomains(reportFilterConfig.getScheduleId());
        }
        ReportAttributeHandler.getInstance().removeAttribsWithoutColDef(resultList);
        ArrayList<Column> columnIdAttributeColumn=new ArrayList<Column>();
        List<String> addLinkedAttribs=new ArrayList(Arrays.asList());
        // A non-empty view type from the filter config overrides viewOf. Its extra attributes are
        // added before the loop so they get columns and joins.
        if(reportFilterConfig != null && reportFilterConfig.getViewType() != null && !reportFilterConfig.getViewType().equalsIgnoreCase("")) {        	
        	viewOf = reportFilterConfig.getViewType();
        	if(!viewOf.equalsIgnoreCase("default")){
        		ReportAttributeHandler.addAdditionalAttributes(reportFilterConfig.getViewType(),resultList);         		
        	}
        }
        Hashtable onClickTextAttributesHash = new Hashtable();
        Boolean lockoutStatusDependenColumnList = false;
        for(int i=0;i<resultList.size();i++)
        {
          Properties props=(Properties)(resultList.get(i));
          Integer relationalType=(Integer)(props.get("RELATIONAL_TYPE"));
          String attributeName=props.getProperty("ATTRIB_LDAP_NAME");
          Integer propertyAttributeId = (Integer) props.get("ATTRIB_ID");
          if(attributeName != null && attributeName.equalsIgnoreCase("manager_email")) {
            columnIdAttributeColumn.add(Column.getColumn("ManagerTable","EMAIL_ADDRESS","MANAGER_EMAIL")); //NO I18N
          }
          // RELATIONAL_TYPE must be present. Type 1 attributes get no column; they make every row
          // register its key in multipleValuesSids.
          if(relationalType.equals(new Integer(1)))
          {
              objectIsrelationalType=true;
          }
          else
          {
              if(addLinkedAttribs.contains(attributeName)){
                 objectIsrelationalType =true;
              }
              String attributeTableName=props.getProperty("TABLE_NAME");
              // Attribute 1255 adds no column of its own. Its dependent columns and tables are
              // added once after the loop.
              if(propertyAttributeId.intValue() == 1255) {
            	  lockoutStatusDependenColumnList = true;
              } else if(!attributeTableName.equals(""))
              {
                  // With no base table on the listener, the first attribute's table becomes the
                  // query base.
                  if(originalTableName == null) {
                      originalTableName = attributeTableName;
                  }
                  String attributeColumnName=props.getProperty("ATTRIB_COLUMN_NAME");
                  // Attribute 6058 reads WMI_NAME from ADSMWMIFilters; that table gets its own
                  // join below.
                  if(propertyAttributeId.equals(6058)){
                    isWmi = true;
                    attributeTableName ="ADSMWMIFilters"; //NO I18N
                    attributeColumnName ="WMI_NAME"; //NO I18N
                  }
                  Column col = new Column(attributeTableName,attributeColumnName);
                  // With the lower-case GUID preference, the column is wrapped in LOWER but keeps
                  // the alias OBJECT_GUID, so rows are still filled under that name.
                  if ( attributeColumnName.equalsIgnoreCase("OBJECT_GUID") && (boolean)ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI", false) ) {
                    Column lowerCaseGuidCol = Column.createFunction("LOWER",new Object[]{col});
                    lowerCaseGuidCol.setDataType("CHAR");
                    lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
                    col = lowerCaseGuidCol ;
                  }

                  // NTFS_PERMISSION gets no select column, but its table is still joined.
                  if(!(props.getProperty("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NTFS_PERMISSION")))
                  {
                      if(!columns.contains(col))
                      {
                           columns.add(col);
                      }
                  }
                  /**
                   *
                   * here we massage the QUERY a bit. if there are any existing joinTables, and if the in coming attributeTableName is the
                   * same as one of the joinTables, then we dont want to add the join table again
                   */
                  //KEY acts as foreign key in joins.
                  if(!tableList.contains(attributeTableName) && !(attributeTableName.equalsIgnoreCase(originalTableName)) )
                  {
                      tableList.add(attributeTableName);
                  }
              }
          }
        }

        if(lockoutStatusDependenColumnList) {
      	  UserHandler.fillLockoutStatusDependentColumns(columns,tableList,originalTableName);
        }

        ArrayList onClickTextAttributeList = getOnClickTextAttributes(listener.onClickText);
        for(int i=0; onClickTextAttributeList != null && i < onClickTextAttributeList.size(); i++)
        {
          Properties props=(Properties)(onClickTextAttributeList.get(i));
          String attributeTableName=props.getProperty("TABLE_NAME");

          // ADSMFolderDetails attributes are read from the sort table named in filterProperties,
          // which must then be non-null.
          if(attributeTableName.equalsIgnoreCase("ADSMFolderDetails")){
            attributeTableName= filterProperties.getProperty("TABLE_NAME");
          }
          String attributeColumnName=props.getProperty("ATTRIB_COLUMN_NAME");
          Column col = new Column(attributeTableName,attributeColumnName);

          if(!columns.contains(col))
          {
            columns.add(col);
          }

          // insert the onclick text attribute and its table only if it is different from the table already being handled
          if(!tableList.contains(attributeTableName) && !(attributeTableName.equalsIgnoreCase(originalTableName)) )
          {
            tableList.add(attributeTableName);
          }
        }

        for(String tableName : joinTableList) {
          if(!tableList.contains(tableName) && !(tableName.equalsIgnoreCase(originalTableName)) ) {
            tableList.add(tableName);
          }
        }
        Table t = Table.getTable(originalTableName);
        SelectQuery sq=new SelectQueryImpl(t);
        String origTableName = listener.baseTableName;
        if(!tableList.contains(origTableName) && !(origTableName.equalsIgnoreCase(originalTableName)) )
        {
          tableList.add(origTableName);
        }
        for(int i=0;i<tableList.size();i++)
        {
          String otherTableName=(String)(tableList.get(i));
          if(!(otherTableName.isEmpty()) && !(sq.getTableList().contains("ADSMLinkedAttrMemberDetails"))){
            if(ReplicationUtil.isReplicationReport(listener.reportId) && otherTableName.equalsIgnoreCase("ADSMReplErrorDetails")){
              // Replication error details are matched on LAST_SYNC_RESULT, not on the object key.
              Join join = new Join(t,new Table(otherTableName),new String[]{"LAST_SYNC_RESULT"},new String[]{"LAST_SYNC_RESULT"},Join.LEFT_JOIN);
              sq.addJoin(join);
            } else{
              Join join=null;
              // Computer object details are always joined on UNIQUE_ID, whatever key is.
              if(originalTableName.equalsIgnoreCase("ADSMComputerGeneralDetails") && otherTableName.equalsIgnoreCase("ADSMComputerObjectDetails")){
                join=new Join(t,Table.getTable(otherTableName),new String[]{"UNIQUE_ID"},new String[]{"UNIQUE_ID"},Join.LEFT_JOIN);
              }else if(!tableList.contains(t) && !(otherTableName.equalsIgnoreCase(originalTableName)) )
              {
                String Joinkey = key;
                if(otherTableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")){
                  if(isMemberOfOrMembers.equalsIgnoreCase("memberOf")) {
                    Joinkey = "BACKLINK_OBJECT_ID";
                  } else{
                    Joinkey = "FRONTLINK_OBJECT_ID";
                  }
                }
                // The other table's column defaults to key. ADSMLinkedAttrMemberDetails joins on
                // BACKLINK_OBJECT_ID for "memberOf" and on FRONTLINK_OBJECT_ID otherwise, so
                // isMemberOfOrMembers must be non-null whenever that table is listed.
                join=new Join(t,Table.getTable(otherTableName),new String[]{key},new String[]{Joinkey},Join.LEFT_JOIN);
                // The WMI join replaces the generic one: the base WMI_ID is matched to
                // ADSMWMIFilters on key.
                if(otherTableName.equalsIgnoreCase("ADSMWMIFilters")) {
                  GPOMgmtHandler.getResolvedWmiFilters(domainList,listener.loginId);
                  join=new Join(t,Table.getTable("ADSMWMIFilters"),new String[]{"WMI_ID"},new String[]{key},Join.LEFT_JOIN);
                }

              }
              sq.addJoin(join);
            }
          }
        }

        Column selectColumn = Column.getColumn(listener.baseTableName,originalKey);

        if(!(columns.contains(selectColumn))){
          columns.add(selectColumn);
        }

        // In the default view, joining ADSMLinkedAttrMemberDetails can repeat a base row. A
        // DISTINCT key column is put first instead, which is why setDistinct is skipped for this
        // case further down.
        if(tableList.contains("ADSMLinkedAttrMemberDetails") && viewOf.equalsIgnoreCase("default")) {
          Column col = Column.getColumn(listener.baseTableName,originalKey).distinct();
          col.setColumnAlias("DISTINCT_UNIQUE_ID");
          columns.add(0,col);
        }
        Column objectGuidColumn = null;
        TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(listener.baseTableName);
        // OBJECT_GUID is selected whenever the base table has it, so report 957 can read it by
        // position per row.
        if(baseTableDef.getColumnNames().contains("OBJECT_GUID")){
          objectGuidColumn = Column.getColumn(listener.baseTableName,"OBJECT_GUID");
          if ( (boolean)ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI", false) ) {
            Column lowerCaseGuidCol = Column.createFunction("LOWER",new Object[]{objectGuidColumn});
            lowerCaseGuidCol.setDataType("CHAR");
            lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
            objectGuidColumn = lowerCaseGuidCol ;
            if(! (columns.contains(lowerCaseGuidCol)) ){
              columns.add(lowerCaseGuidCol);
            }
          } else if(! (columns.contains(objectGuidColumn)) ){
            columns.add(objectGuidColumn);
          }
        }
        // Everything in columns must already be in place here. Columns added later with
        // addSelectColumn are not in the list, so they can only be read by name.
        sq.addSelectColumns(columns);
        // Member views join each object to its link rows, one result row per link. "member"
        // matches the object as FRONTLINK and selects BACKLINK; "memberof" does the reverse.
        if(viewOf.equalsIgnoreCase("member")) {
          //ADSMLinkedAttrMemberDetails
          Join lastAttrMemJoin = new Join(t,new Table("ADSMLinkedAttrMemberDetails"),new String[]{"UNIQUE_ID"},new String[]{"FRONTLINK_OBJECT_ID"},Join.LEFT_JOIN); //NO I18N
          sq.addJoin(lastAttrMemJoin);
          sq.addSelectColumn(new Column("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID"));
        }else if(viewOf.equalsIgnoreCase("memberof")) {
          //ADSMLinkedAttrMemberDetails
          Join lastAttrMemJoin = new Join(t,new Table("ADSMLinkedAttrMemberDetails"),new String[]{"UNIQUE_ID"},new String[]{"BACKLINK_OBJECT_ID"},Join.LEFT_JOIN); //NO I18N
          sq.addJoin(lastAttrMemJoin);
          sq.addSelectColumn(new Column("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"));
        }
        // Manager email comes from a second copy of the data named ManagerTable, matched on
        // DISTINGUISHED_NAME. For groups it is a union of user and group rows joined on
        // MANAGED_BY_DN, so a manager can be either a user or a group. Otherwise the base table is
        // joined to itself on MANAGER_DN.
        if(columnIdAttributeColumn.size()!=0)
        {
          String userTable= "ADSMUserGeneralDetails"; // NO I18N
          String groupTable="ADSMGroupGeneralDetails"; // NO I18N
          String managerTab = "MANAGER_DN";
          Join join = null;
          if(originalTableName.equalsIgnoreCase(groupTable)){
          	managerTab = "MANAGED_BY_DN";
          	SelectQuery query_user = new SelectQueryImpl(Table.getTable(userTable));
          	query_user.addSelectColumn(Column.getColumn(userTable,"DISTINGUISHED_NAME"));
          	SelectQuery query_group = new SelectQueryImpl(Table.getTable(groupTable));
          	query_group.addSelectColumn(Column.getColumn(groupTable,"DISTINGUISHED_NAME"));
          	for(Column col : columnIdAttributeColumn){
              String colName = col.getColumnName();
              query_user.addSelectColumn(Column.getColumn(userTable,colName));
              query_group.addSelectColumn(Column.getColumn(groupTable,colName));
            }
          	UnionQueryImpl impl =new UnionQueryImpl(query_user, query_group,true);
          	DerivedTable managerResultTable = new DerivedTable("ManagerTable", impl);
          	join = new Join(Table.getTable(originalTableName),managerResultTable,new String[]{managerTab},new String[]{"DISTINGUISHED_NAME"},Join.LEFT_JOIN);
          }else{
          	join = new Join(t,new Table(originalTableName,"ManagerTable"),new String[]{managerTab},new String[]{"DISTINGUISHED_NAME"},Join.LEFT_JOIN);
          }
          sq.addJoin(join);
          sq.addSelectColumns(columnIdAttributeColumn);
        }

        if(reportFilterConfig != null) {
        	reportFilterConfig.getQueryForNotMemberOf(sq,origTableName,originalKey);
        }
        /*
         * And provide all stored criteria.
         */
        Criteria crit = null;
        Criteria multiDCFilterCriteria = searchkeyCriteria;
        if(listener!=null){
          multiDCFilterCriteria = listener.getMultiDCReportFilterCriteria(searchkeyCriteria,reportGenerationId,reportFilterConfig);
        }
        if(multiDCFilterCriteria != null) {
          crit = multiDCFilterCriteria;
        }
        if(customCriteria != null ) {
          if(crit==null) {
            crit = customCriteria;
          }else{
            crit = crit.and(customCriteria);
          }
        }
        if(crit != null) {
          sq.setCriteria(crit);
        }
        SelectQuery innerSQ = null;
        DerivedTable dt = null;
        // Adding computers to a group, and users not in any group, limit the rows with an
        // intersect of the RVC filters instead of the plain result table.
        if(addComputersToGroup != null && addComputersToGroup.equalsIgnoreCase("true"))
          {
            JSONArray rvcFiltersArray=bean.getRvcFilters();
            innerSQ = getIntersectSubquery(rvcFiltersArray,orderAttrib,reportGenerationId,originalKey,processedResultTableUsed);
            dt = new DerivedTable(orderAttrib,innerSQ);
        } else if(reportFilterConfig != null && reportFilterConfig.getReportId().equals(ReportsUtil.USERS_NOT_IN_GROUP_ID) && reportFilterConfig.getNotInAnyGroup(reportFilterConfig.getInputList())) {
          JSONArray rvcFiltersArray = new JSONArray();
          String RESULT_TABLE_KEY = "UNIQUE_ID";
          ReportHandler.getrvcFiltersArray(reportFilterConfig,rvcFiltersArray);
          innerSQ = getIntersectSubquery(rvcFiltersArray,orderAttrib,reportGenerationId,RESULT_TABLE_KEY,processedResultTableUsed);
          dt = new DerivedTable(orderAttrib,innerSQ);
        }
        else
            {
            innerSQ = new SelectQueryImpl(Table.getTable(orderAttrib));
            innerSQ.addSelectColumn(Column.getColumn(orderAttrib,originalKey));
            if(originalTableName.equalsIgnoreCase("ADSMGPOVersions")) {
              innerSQ.addSelectColumn(Column.getColumn(orderAttrib,"DOMAIN_CONTROLLER_NAME"));
            }
           Criteria resultGenIdcrit = null;
            // A processed result table already holds just this generation, so the
            // REPORT_GENERATION_ID criterion is left null on that path.
            if(processedResultTableUsed == false){
              //Restrict the result table to the rows of this generation.
              resultGenIdcrit = new Criteria(Column.getColumn(orderAttrib,"REPORT_GENERATION_ID"), reportGenerationId, 0);
            }
            // Report 522 without stored input keeps the distinct keys whose ADSMGPOLinks row meets
            // the GPO_LINK_OBJECT criterion. finalCriteria is not applied on this path.
            if(listener.reportId.intValue() == 522 && !isInputAvailable(reportGenerationId)) {
               Criteria emptyCrit = new Criteria(Column.getColumn("ADSMGPOLinks","GPO_LINK_OBJECT"),"-",1);
               SelectQuery query = new SelectQueryImpl(Table.getTable(orderAttrib));
               query.addSelectColumn(Column.getColumn(orderAttrib,originalKey).distinct());
               query.addJoin(new Join(Table.getTable(orderAttrib),Table.getTable("ADSMGPOLinks"),new String[]{originalKey},new String[]{originalKey},Join.LEFT_JOIN));
               query.setCriteria(emptyCrit.and(resultGenIdcrit));
               dt = new DerivedTable(orderAttrib,query);
            }else if(Arrays.asList(new Integer[]{529,528}).contains(listener.reportId))
            {
               String resultTableKey = "OBJECT_GUID"; //NO I18N
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(orderAttrib);
                if(!tableDefinition.getColumnNames().contains(resultTableKey))
                {
                    resultTableKey = listener.tableKey;
                }
              Column resultTableColumn = Column.getColumn(orderAttrib, resultTableKey);
              sq.addJoin(getResutTableCustomJoin(resultTableColumn,originalTableName,listener.tableKey));
              Criteria c = sq.getCriteria();
              c = (c != null) ? (c.and(resultGenIdcrit)) : resultGenIdcrit;
              if(finalCriteria != null){
                c = c.and(finalCriteria);
              }
              sq.setCriteria(c);
            }else{
              if(resultGenIdcrit == null && finalCriteria != null) {
                resultGenIdcrit = finalCriteria;
              } else if(finalCriteria != null){
                resultGenIdcrit= resultGenIdcrit.and(finalCriteria);
              }

              if(resultGenIdcrit != null)
              {
                  innerSQ.setCriteria(resultGenIdcrit);
              }
              // Grouping by the key leaves one derived-table row per object, so the inner join
              // below does not repeat base rows. GPO versions also group by
              // DOMAIN_CONTROLLER_NAME, which keeps one row per object and controller.
              ArrayList<Column> groupByColumns = new ArrayList<Column>();
              groupByColumns.add(Column.getColumn(orderAttrib,originalKey));
              if(originalTableName.equalsIgnoreCase("ADSMGPOVersions")) {
                groupByColumns.add(Column.getColumn(orderAttrib,"DOMAIN_CONTROLLER_NAME"));
              }
              GroupByClause groupBy = new GroupByClause(groupByColumns);
              innerSQ.setGroupByClause(groupBy);
              dt = new DerivedTable(orderAttrib,innerSQ);
            }
        }

        // A startIndex of -1 means no paging.
        if(startIndex!=-1)
        {
            Range range=new Range(startIndex,endIndex);
            sq.setRange(range);
        }
        if(filterProperties!=null && filterProperties.getProperty("TABLE_NAME") != null)
        {
            // The key is added as a second ascending sort when the sort column is not the key.
            // This gives rows with equal sort values a fixed order across pages.
            SortColumn sortcol=new SortColumn(new Column(filterProperties.getProperty("TABLE_NAME"),filterProperties.getProperty("ATTRIB_COLUMN_NAME")),bool);
            sq.addSortColumn(sortcol);
            if(!key.equalsIgnoreCase(filterProperties.getProperty("ATTRIB_COLUMN_NAME"))) {
              SortColumn sortcol1=new SortColumn(new Column(listener.baseTableName, key),true);
              sq.addSortColumn(sortcol1);
            }
        }
        if(viewOf.equalsIgnoreCase("member")){
          sq.addSortColumn(new SortColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID"),true));
        }else if(viewOf.equalsIgnoreCase("memberof")){
          sq.addSortColumn(new SortColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"),true));
        }
        // The inner join keeps only base rows whose key appears in the derived table. For GPO
        // versions the join also matches on DOMAIN_CONTROLLER_NAME, the same pair the inner query
        // groups by.
        if(dt != null){
          if(!originalTableName.equalsIgnoreCase("ADSMGPOVersions")) {
            sq.addJoin(new Join(Table.getTable(originalTableName),dt,new String[]{originalKey},new String[]{originalKey},Join.INNER_JOIN));
          } else {
            String dcname = "DOMAIN_CONTROLLER_NAME"; //No I18N
            sq.addJoin(new Join(Table.getTable(originalTableName),dt,new String[]{originalKey,dcname},new String[]{originalKey,dcname},Join.INNER_JOIN));
          }
        }
        if(memberBasedCriteriaMap != null && !memberBasedCriteriaMap.isEmpty()) {
          // The map must hold isMembersBasedListPresent whenever it is non-empty, since the cast
          // unboxes it.
          boolean isCompMemOfGroup = (boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent");
          if(isCompMemOfGroup){
            CustomReportUtil.updateQueryForMemberOfCriteria(sq, orderAttrib, isMemberOfOrMembers, (ArrayList)memberBasedCriteriaMap.get("memberbasedCritList") );
          }
        }
        RelationalAPI relApi=RelationalAPI.getInstance();
        con=relApi.getConnection();
        // DISTINCT is used when enabled or when a filter config is given, but never for GPO
        // versions.
        if(!originalTableName.equalsIgnoreCase("ADSMGPOVersions") && ((isDisticntEnabled == true) || (reportFilterConfig != null)) ){
          if(tableList.contains("ADSMLinkedAttrMemberDetails") && viewOf.equalsIgnoreCase("default")){
              // Distinct rows come from the DISTINCT_UNIQUE_ID column here.
          } else{
            sq.setDistinct(true);
          }
        }
        reportLogger.log(Level.FINE, "$$$$ Final query in reportResultUtil.getRows " + RelationalAPI.getInstance().getSelectSQL(sq));
        dataSet=relApi.executeQuery(sq,con);
        attribRows=new ArrayList();
        String objectId="";
        while(dataSet.next())
        {
          // Row values are read by position, so the key's 1-based index is its place in columns.
          // This holds because columns were the first select columns added, in this order; the
          // member-view and manager columns are appended after them.
          Object objValue = dataSet.getValue(columns.indexOf(selectColumn)+1);
          // Only a row whose key matches the one just kept is compared, so this depends on the
          // sort order of the query.
          if(listener.reportId.intValue() != 520 &&( isScheduledReport && objValue != null) ) {
            if(objectId.equals(objValue)){
              continue;
            }
            objectId = objValue.toString();
          }
          Hashtable eachrow=new Hashtable();
          fillResult(dataSet, eachrow, resultList,viewOf);
          fillResult(dataSet, eachrow, onClickTextAttributeList,viewOf);
          if(!viewOf.equalsIgnoreCase("default")){
            // Member views yield one row per link, so the row id joins the key and the linked id
            // as text. For example, key 17 with BACKLINK_OBJECT_ID 42 gives "1742". objValue must
            // be non-null here.
            Object uniqId = objValue.toString();
            if(viewOf.equalsIgnoreCase("member") && dataSet.getValue("BACKLINK_OBJECT_ID") != null){  // NO I18N
              uniqId = uniqId.toString() + dataSet.getValue("BACKLINK_OBJECT_ID");
            }else if(viewOf.equalsIgnoreCase("memberof") && dataSet.getValue("FRONTLINK_OBJECT_ID") != null) { // NO I18N
              uniqId = uniqId.toString() + dataSet.getValue("FRONTLINK_OBJECT_ID");
            }
            eachrow.put("VIEW_UNIQUE_ID",uniqId);           
          }
          if(objValue!=null){
            eachrow.put(originalKey,objValue);
          }
          // Report 957 stores the GUID under the Integer key 11115.
          if(listener.reportId.intValue() == 957) {
            Object objValueLinkAttrib = dataSet.getValue(columns.indexOf(objectGuidColumn)+1);
            eachrow.put(11115,objValueLinkAttrib);
          }
          if(objectIsrelationalType)
          {
            multipleValuesSids.put(objValue,new Hashtable());
          }
          // Reports 951 and 803 resolve on-click text with the generation id.
          if(listener.reportId.intValue()!=951 && listener.reportId.intValue()!=803) {
            fillOnClickText(listener.onClickText,eachrow);
          }else{
            fillOnClickText(listener.onClickText,eachrow,reportGenerationId);
          }
          attribRows.add(eachrow);
        }//while loop.
      }catch(Exception ex){
        ex.printStackTrace();
      }finally{
      // The data set and connection are closed on every path, including failure.
      DBUtil.closeDataSetAndConnection(dataSet,con);
      }
      return attribRows;
    }

	/**
	 * Gets the intersect subquery.
	 *
	 * @param reqParams the req params
	 * @param resultTableName the result table name
	 * @param generationId the generation id
	 * @param tableKey the table key
	 * @return the intersect subquery
	 */
	public static SelectQuery getIntersectSubquery(ReportReqParams reqParams, String resultTableName, Long generationId, String tableKey) {
		// Each filter object contributes one input id. If an object holds several keys, only the
		// last one the iterator returns is kept, so each filter is expected to carry a single key.
		JSONArray rvcFiltersArray = reqParams.getRvcFilters();
		Table table;
		SelectQuery sq = null;
		SelectQuery subQuery = null;
		try{
			String columnName="INPUT_ID";
			String[] inputFiltervalues =  new String[rvcFiltersArray.length()];

			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						inputFiltervalues[index] = inputId;
					}
				}
			}
			// Builds a chain of self-joins on tableKey, one level per filter, so a key survives
			// only if it has a row for every input id. With 3 filters the aliases are R0, R1,
			// Rjoined1, R2 and Rjoined2. The returned query selects from Rjoined1 joined to R2.
			// Every level needs its own alias, hence the index suffixes.
			int initial = 0;
			table = Table.getTable(resultTableName, resultTableName+initial);
			sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn(resultTableName+initial, tableKey));
			sq.addSelectColumn(Column.getColumn(resultTableName+initial, "INPUT_ID"));
			sq.addSelectColumn(Column.getColumn(resultTableName+initial, "REPORT_GENERATION_ID"));
			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(Column.getColumn(resultTableName+initial, tableKey));
			GroupByClause groupByClause = new GroupByClause(groupByColumnsList);

			// Level 0 holds only this generation's rows for the first filter's input id.
			Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName+initial, "REPORT_GENERATION_ID"), generationId, 0);
			Criteria crit = new Criteria(Column.getColumn(resultTableName+initial, columnName), inputFiltervalues[initial], 0);

			crit = crit.and(resultTableCriteria);

			sq.setCriteria(crit);

			DerivedTable baseDerivedTable = new DerivedTable(resultTableName+initial, sq);

			for(int i = 1; i < inputFiltervalues.length; i++){
				table = Table.getTable(resultTableName, resultTableName+i);
				SelectQuery selectQuery = new SelectQueryImpl(table);
				selectQuery.addSelectColumn(Column.getColumn(resultTableName+i, tableKey));
				selectQuery.addSelectColumn(Column.getColumn(resultTableName+i, "INPUT_ID"));
				selectQuery.addSelectColumn(Column.getColumn(resultTableName+i, "REPORT_GENERATION_ID"));

				groupByColumnsList = new ArrayList<Column>();
				groupByColumnsList.add(Column.getColumn(resultTableName+i, tableKey));
				groupByClause = new GroupByClause(groupByColumnsList);


				resultTableCriteria = new Criteria(Column.getColumn(resultTableName+i, "REPORT_GENERATION_ID"), generationId, 0);
				Criteria criteria = new Criteria(Column.getColumn(resultTableName+i, columnName), inputFiltervalues[i], 0);

				criteria = criteria.and(resultTableCriteria);

				selectQuery.setCriteria(criteria);

				DerivedTable derivedTable = new DerivedTable(resultTableName+i, selectQuery);

				// The query is rebuilt on each pass so that it wraps the previous level. With a
				// single filter the loop never runs and null is returned.
				subQuery = new SelectQueryImpl(baseDerivedTable);
				subQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(), tableKey));
				subQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(), "INPUT_ID"));
				subQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(), "REPORT_GENERATION_ID"));
				subQuery.addJoin(new Join(baseDerivedTable,derivedTable, new String[] { tableKey },
						new String[] { tableKey }, 2));

				// The new derived table becomes the left side of the next pass. After the last
				// pass it is not used, because subQuery already refers to the level before it.
				baseDerivedTable = new DerivedTable(resultTableName+"joined"+i, subQuery);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return subQuery;
	}

	/**
	 * Gets the intersect subquery.
	 *
	 * @param rvcFiltersArray the rvc filters array
	 * @param resultTableName the result table name
	 * @param generationId the generation id
	 * @param tableKey the table key
	 * @return the intersect subquery
	 */
	public static SelectQuery getIntersectSubquery(JSONArray rvcFiltersArray, String resultTableName, Long generationId, String tableKey) {
		return getIntersectSubquery(rvcFiltersArray, resultTableName, generationId, tableKey, false);
	}

	/**
	 * Gets the intersect subquery.
	 *
	 * @param rvcFiltersArray the rvc filters array
	 * @param resultTableName the result table name
	 * @param generationId the generation id
	 * @param tableKey the table key
	 * @param isTempTableResult whether the result is held in a temporary table
	 * @return the intersect subquery
	 */
	public static SelectQuery getIntersectSubquery(JSONArray rvcFiltersArray, String resultTableName, Long generationId, String tableKey, boolean isTempTableResult) {
		SelectQuery sq = null;
		SelectQuery subQuery = null;
		try{
			String columnName="INPUT_ID";
			Criteria reportFilterCriteria = null;
			// Collects one input id per filter, taking the last key of each filter object, as in
			// the ReportReqParams overload.
			String[] inputFiltervalues =  new String[rvcFiltersArray.length()];

			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						inputFiltervalues[index] = inputId;
					}
				}
			}

			subQuery = new SelectQueryImpl(Table.getTable(resultTableName));
			subQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
			Criteria resultTableCriteria = null;
			// Only the shared result table is narrowed by REPORT_GENERATION_ID. A temporary result
			// table is filtered on input id alone.
			if(!isTempTableResult){
			resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
				resultTableCriteria = resultTableCriteria.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8));
			}else{
				resultTableCriteria = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8);
			}
			subQuery.setCriteria(resultTableCriteria);
			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(Column.getColumn(resultTableName, tableKey));

			// keep only keys that matched every filter
			Criteria havingCrit = new Criteria(Column.getColumn(resultTableName, tableKey).count(), Integer.valueOf(rvcFiltersArray.length()), 0);

			GroupByClause groupByClause = new GroupByClause(groupByColumnsList, havingCrit);

			subQuery.setGroupByClause(groupByClause);
		}catch(Exception e){
			e.printStackTrace();
		}
		return subQuery;
	}

	/**
	 * Gets the rows for api.
	 *
	 * @param generationId the generation id
	 * @param resultTableName the result table name
	 * @param reportBaseTableName the report base table name
	 * @param attributeList the attribute list
	 * @param startIndex the start index
	 * @param numOfObjects the num of objects
	 * @param searchPattern the search pattern
	 * @param tableKey the table key
	 * @param listener the listener
	 * @param ouList the ou list
	 * @param ouAndExcludeMap the ou and exclude map
	 * @return the rows for api
	 */
	public static ArrayList getRowsForAPI(Long generationId, String resultTableName, String reportBaseTableName, ArrayList attributeList, int startIndex, int numOfObjects, String searchPattern, String tableKey, AbstractListener listener, ArrayList ouList, HashMap ouAndExcludeMap){
		boolean ascending = true; 
		Column keyColumn;
		String baseTableName;
		
		//sorting
		Properties attributeProp = (Properties)attributeList.get(0);
		//search
		Criteria columnSearchCriteria = null;
		
		String columnName = null, tableName = null, dattype=null;
		boolean isTempTableResult = Boolean.FALSE; 
		// When a temporary table holds this generation's result, it replaces the result table and
		// is keyed by UNIQUE_ID instead of tableKey.
		if(ReportHandler.useTableName(resultTableName)){
			String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
			if(null != tempTableName){
				isTempTableResult = Boolean.TRUE;
				resultTableName = tempTableName;
				tableKey = "UNIQUE_ID";
			}
		}
		if ((searchPattern != null) && (searchPattern != "")) {
			for(int i=0; i<attributeList.size(); i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProperties.get("RELATIONAL_TYPE"));
				String showSearch = attributeProperties.getProperty("SHOW_SEARCH");
				// Search covers only attributes that are not relational type 1 and whose
				// SHOW_SEARCH is not "false".
				if((!relationalType.equals(new Integer(1))) && (!showSearch.equalsIgnoreCase("false"))){
					tableName = attributeProperties.getProperty("TABLE_NAME");
					columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				
					try{
						TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
						ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
						dattype = colDef.getDataType();
						// Non-character columns are skipped. If the metadata lookup throws, the
						// catch falls through and the column is still searched.
						if(!(dattype.equals("CHAR") || dattype.equals("NCHAR"))){
							continue;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					// Matches on any searchable column are OR-ed together.
					if(columnSearchCriteria == null){
						columnSearchCriteria = new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false);
					}else{
						columnSearchCriteria = (columnSearchCriteria).or(new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false));
					}
				}
			}
		}
		// A non-empty exclude map takes precedence. Otherwise only the first element of ouList is
		// used, as the list of OUs.
		if ((ouList != null) && (!ouList.isEmpty())) {
			Criteria ouCrit = null;
			if (ouAndExcludeMap  != null && !ouAndExcludeMap.isEmpty()) {
				ouCrit = OUUtil.getOUCriteriaForExludedOus(reportBaseTableName, ouAndExcludeMap);
			}
			else{
				ouCrit = OUUtil.getOUCriteriaWithEndsWITH(reportBaseTableName, (ArrayList)ouList.get(0));
			}

			columnSearchCriteria = (columnSearchCriteria == null) ? ouCrit : columnSearchCriteria.and(ouCrit);
		}
		if(listener != null){
			// The listener runs last and may replace the whole criteria, including a null one.
			columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId);
		}
		Connection connection = null;
		ArrayList resultList = null;
		
		DataSet dataSet = null;
		try{
			ArrayList selectColumnList = new ArrayList();
			baseTableName = null;
			ArrayList tableNames = new ArrayList();
			boolean relationalTypePresent = false;
			for(int i=0; i<attributeList.size(); i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProperties.get("RELATIONAL_TYPE"));
				if(relationalType.equals(new Integer(1))){
					relationalTypePresent = true;
					continue;
				}			
				String table = attributeProperties.getProperty("TABLE_NAME");
				// The base table is the table of the first non-relational attribute. Every other
				// table seen is joined to it on tableKey.
				if(baseTableName == null){
					baseTableName = table;
				}				
				Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				selectColumnList.add(column);
				
				if((!tableNames.contains(table)) && (!table.equalsIgnoreCase(baseTableName))){
					tableNames.add(table);
				}

			}
			
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			for(int i=0; i<tableNames.size(); i++){
				String table = (String)tableNames.get(i);
				Join join = new Join(baseTable, new Table(table), new String[]{tableKey}, new String[]{tableKey}, 1);
				query.addJoin(join);
			}
			// The key column is added when absent, so that its position in the select list can be
			// found when reading rows.
			keyColumn = Column.getColumn(reportBaseTableName, tableKey);
			if(!selectColumnList.contains(keyColumn)){
				selectColumnList.add(keyColumn);
			}
			query.addSelectColumns(selectColumnList);
			if(columnSearchCriteria != null)
				query.setCriteria(columnSearchCriteria);
			
			// Grouping on the key gives one row per key in the result table. The join below then
			// restricts base rows to keys in this result without duplicating them.
			SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
			subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,tableKey));
			Criteria resultTableCriteria = null;
			if(!isTempTableResult){
				resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			}
			subInnerQuery.setCriteria(resultTableCriteria);
			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(Column.getColumn(resultTableName, tableKey));
			GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
			subInnerQuery.setGroupByClause(groupByClause);
			
			// A startIndex of -1 means no paging, so all matching rows are returned.
			if(startIndex != -1)
				query.setRange(new Range(startIndex, numOfObjects));

			if((attributeProp != null) && (attributeProp.getProperty("TABLE_NAME") != null)){
				SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);
				query.addSortColumn(sortcolumn);
			}
			DerivedTable derivedTable = new DerivedTable(resultTableName ,subInnerQuery);
			query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[] { tableKey },
					new String[] { tableKey }, 2));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = (DataSet) relationalAPI.executeQuery(query, connection);
			
			resultList = new ArrayList();
			while(dataSet.next()){
				Properties resultTable = new Properties();
				fillResultForAPI(dataSet, resultTable, attributeList);
				// DataSet columns are 1-based, hence the +1 on the list index.
				Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn) + 1);
				if(guid !=null){
					resultTable.put(tableKey, guid);
				}
				resultList.add(resultTable);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return resultList;
	}

	/**
	 * Gets the records count for api.
	 *
	 * @param generationId the generation id
	 * @param resultTableName the result table name
	 * @param reportBaseTableName the report base table name
	 * @param searchPattern the search pattern
	 * @param attributeList the attribute list
	 * @param tableKey the table key
	 * @param listener the listener
	 * @param ouList the ou list
	 * @param ouAndExcludeMap the ou and exclude map
	 * @return the records count for api
	 */
	public static Integer getRecordsCountForAPI(Long generationId, String resultTableName, String reportBaseTableName, String searchPattern, ArrayList attributeList, String tableKey, AbstractListener listener, ArrayList ouList,HashMap ouAndExcludeMap){
		Criteria columnSearchCriteria = null;
		
		ArrayList tableNames = new ArrayList();
		// The base table is always in the list. Searched tables are added before the data type
		// check, so a table is joined even when its column is skipped as non-character.
		tableNames.add(reportBaseTableName);
		String columnName = null, tableName=null, dattype=null;
		if ((searchPattern != null) && (searchPattern != "")) {
			for(int i=0; i<attributeList.size(); i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProperties.get("RELATIONAL_TYPE"));
				String showSearch = attributeProperties.getProperty("SHOW_SEARCH");
				if((!relationalType.equals(new Integer(1))) && (!showSearch.equalsIgnoreCase("false"))){
					tableName = attributeProperties.getProperty("TABLE_NAME");
					
					if(!tableNames.contains(tableName)){
						tableNames.add(tableName);
					}
					columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");				
				
					try{
						TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
						ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
						dattype = colDef.getDataType();
						if(!(dattype.equals("CHAR") || dattype.equals("NCHAR"))){
							continue;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					if(columnSearchCriteria == null){
						columnSearchCriteria = new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false);
					}else{
						columnSearchCriteria = (columnSearchCriteria).or(new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false));
					}
				}
			}
		}
		if ((ouList != null ) && (!ouList.isEmpty())) {
			Criteria ouCrit = null;
			if (ouAndExcludeMap  != null && !ouAndExcludeMap.isEmpty()) {
				ouCrit = OUUtil.getOUCriteriaForExludedOus(reportBaseTableName, ouAndExcludeMap);
			}
			else{
				ouCrit = OUUtil.getOUCriteriaWithEndsWITH(reportBaseTableName, (ArrayList)ouList.get(0));
			}
			
			columnSearchCriteria = (columnSearchCriteria == null) ? ouCrit : columnSearchCriteria.and(ouCrit);
		}
		if(listener != null){
			columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId);
		}
		// The count query is built from the same search, OU and listener criteria as
		// getRowsForAPI.
		SelectQuery sq = getCountSQ(columnSearchCriteria, generationId, resultTableName, tableNames, tableKey);
		Integer count = DBUtil.getCount(sq);
		return count;
	}

	/**
	 * Sets the records count.
	 *
	 * @param request the request
	 * @param bean the bean
	 * @param generationId the generation id
	 * @param reqParams the req params
	 */
	public static void setRecordsCount(HttpServletRequest request, ReportBean bean, Long generationId, ReportReqParams reqParams) {
		AbstractListener listener = bean.getListener();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Criteria crit = null;
		String resultTableName = null; 
		String tableKey = null;
		// For the shared result table a listener key of UNIQUE_ID is read as OBJECT_GUID. A
		// temporary result table below switches the key back to UNIQUE_ID.
		tableKey = ("UNIQUE_ID".equalsIgnoreCase(listener.tableKey)) ? "OBJECT_GUID" : listener.tableKey;
		resultTableName = listener.getResultTableName();
		Boolean isTempTableResult = Boolean.FALSE;
		if(ReportHandler.useTableName(resultTableName)){
			String tempTableName = ReportHandler.getResultAvailableForGenerationId(generationId);
			if(null != tempTableName){
				isTempTableResult = Boolean.TRUE;
				resultTableName = tempTableName;
				tableKey = "UNIQUE_ID";
			}
		}
        // The listener builds the filter from the request parameters. No base table or extra
        // tables are passed for the count.
        Criteria reportFiltercriteria = listener.getReportResultFilterCriteria(reqParams, crit);
        String baseTableName = null;
        SelectQuery sq = getCountSQ(reportFiltercriteria, generationId, resultTableName, baseTableName, new ArrayList(), tableKey, null, Boolean.FALSE);   
        if(listener.baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
        	
			HttpSession session = request.getSession();
			
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Criteria grpCrit = null;
			// Group reports are narrowed to delegated OUs for every login except the admin one,
			// and never for report 4013.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				if (listener.reportId == null || !listener.reportId.equals(Integer.valueOf(4013))) {
					ArrayList ouListForAction = null;
					if (listener.reportId != null) {
						Long actionId = ClientUtil.getActionId(listener.reportId);
						// The OU list for the report's action applies only when OU-based
						// delegation is on and the report maps to an action. Otherwise
						// ouListForAction stays null.
						if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != null) {
							ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
							ouListForAction = HelpdeskUtil.getDelegatedOUListForAction(listener.domainName, actionId, authObject);
						}
					}
					grpCrit = HelpdeskUtil.getOUCriteria(loginId, listener.domainName, "ADSMGroupGeneralDetails", "DISTINGUISHED_NAME", ouListForAction, new HashMap(), true);
				}
			}
			// The result table is joined to the base table on OBJECT_GUID so the OU criteria on
			// DISTINGUISHED_NAME can apply to the count.
			if(grpCrit != null){
				sq.addJoin(new Join(listener.getResultTableName(),listener.getBaseTableName(),new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" },2));
				sq.setCriteria(sq.getCriteria().and(grpCrit));
			}
        }
        Integer count = DBUtil.getCount(sq);
        request.setAttribute("recordsCount",count);
        if((count == null) || (count.intValue() == 0)){
        	// A listener error message is shown once and then cleared. A listener updatedCount of
        	// -1 suppresses the default "no reports" message.
        	if(listener.errorMessage != null){
				request.setAttribute("errorMsg", listener.errorMessage);
				listener.errorMessage = null;
			}else if(listener.updatedCount != -1){
				request.setAttribute("errorMsg", rb.getString("client.admin.SearchListener.no_reports_available"));
			}
        	 
		}else{
			// The error list and table key reach the request only when there is at least one
			// record.
			request.setAttribute("errorList", listener.errorList);
			request.setAttribute("tableKey", listener.tableKey);
		}
	}

    /**
     * Sets only "recordsCount", plus "errorMsg" when the count is null or zero. The other
     * attributes are left to setReportRows. Under OU-based delegation, an OU report counts only
     * OUs the session's delegation allows.
     */
    public static void getSearchResultRowsCount(HttpServletRequest request,ReportBean bean,Long generationId, ArrayList attributelist) {
        AbstractListener listener = bean.getListener();
        HttpSession session=request.getSession();
		ADMPAuthObject authObject=null;
		HashMap ouAndExcludeMap=null;
        Criteria columnSearchCriteria = null;
		Integer reportId =(Integer)bean.get("reportId");
		String[] domains=null;
		ArrayList tableNames = new ArrayList();
        // The delegation filter applies only when the listener's base table is ADSMOUDetails. The
        // bean's "domains" must then hold at least one DN, because the domain is taken from the
        // first entry.
        if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && listener.baseTableName.equalsIgnoreCase("ADSMOUDetails"))
		{
			domains = (String[]) bean.get("domains");
			Long actionId = ClientUtil.getActionId(reportId);
			String domainName = DomainUtil.getDomainNamefromDN(domains[0]);
			authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
			columnSearchCriteria = OUUtil.getOUCriteriaForExludedOus(listener.baseTableName,ouAndExcludeMap,actionId);
            // The base table is added so the count query can join it, since the OU criteria refer
            // to its columns.
            tableNames.add(listener.baseTableName);
		}
		
        SelectQuery  sq =  getCountSQ(columnSearchCriteria, generationId, listener.getResultTableName(), tableNames, listener.tableKey);
        Integer count = DBUtil.getCount(sq);
        if (count == null || count.intValue() == 0) {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            // A listener error message is shown once and then cleared, so it does not carry over
            // to the next request on the same listener.
            if (listener.errorMessage != null) {
                request.setAttribute("errorMsg", listener.errorMessage);
                listener.errorMessage = null;
            }
            else {
                request.setAttribute("errorMsg",rb.getString("client.admin.SearchListener.no_reports_available"));
            }
        }
        // A null count is logged and set as "recordsCount" as it is.
        reportLogger.log(Level.INFO,"REPORT COUNT : "+count);
        request.setAttribute("recordsCount", count);
    }

    public static JSONArray getOutputFiltersList(Integer reportId, Long generationId,int fromIndex) {
    	ArrayList<Hashtable<String, ArrayList<Hashtable<String,Object>>>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, Integer.valueOf(fromIndex), null);
    	return getOutputFiltersList(cvcInputList);
    }

    /**
     * Builds the output-filter list from whichever input list is found. If several entries carry
     * one of the four keys, the last one wins. If none does, the result is an empty array.
     */
    public static JSONArray getOutputFiltersList(ArrayList<Hashtable<String, ArrayList<Hashtable<String,Object>>>> cvcInputList) {
    	JSONArray opFiltersList = new JSONArray();
		JSONObject jsonObj = null;
    	try {
	    	ArrayList<Hashtable<String,Object>> list = new ArrayList<Hashtable<String,Object>>();
			for (Hashtable<String, ArrayList<Hashtable<String,Object>>> hash: cvcInputList) {
				if (hash.containsKey("trusteesList")) {
	    			list = hash.get("trusteesList");
	    			continue;
				}
				if (hash.containsKey("operatingSystem")) {
	    			list = hash.get("operatingSystem");
	    			continue;
	    		}
				if (hash.containsKey("pathList")) {
	    			list = hash.get("pathList");
	    			continue;
	    		}
				if (hash.containsKey("selectedGPOs")) {
					list = hash.get("selectedGPOs");
	    			continue;
	    		}
	    	}
	    	// Only objectName is HTML-escaped; inputId and objectGUID are copied as they are.
	    	for (Hashtable<String,Object> details : list) {
	    		jsonObj = new JSONObject();
				jsonObj.put("inputId",details.get("inputId"));
				jsonObj.put("objectName",ClientUtil.htmlEscape((String)details.get("objectName")));
				jsonObj.put("objectGUID",(String)details.get("objectGUID"));
				
				opFiltersList.put(jsonObj);
		    }
    	} catch (Exception exception) {
			exception.printStackTrace();
    	}
    	
    	return opFiltersList;
    }

    /**
     * Counts the result rows under the combined column-search and delegation criteria. For the
     * showList actions it also loads one page of rows. The same criteria are passed to getRows so
     * the page matches the count.
     */
    public static void setReportRows(HttpServletRequest request,ReportBean bean,Long generationId, ArrayList attributelist,String action,Hashtable requestProperties) {
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        HttpSession session=request.getSession();
        Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        AbstractListener listener = bean.getListener();
		Integer reportId =(Integer)bean.get("reportId");
        ArrayList tableNames = new ArrayList();
        request.getParameterValues("inputs");
        request.getParameter("inputChange");
        Criteria crit = null,reportFiltercriteria = null;
        Criteria columnSearchCriteria = getColumnSearchCriteria(request, bean,attributelist,tableNames);
        String inputSource =(String)bean.get("inputSource");
       	// inputSource must be non-null here. Results whose input came from another report skip the
       	// OU delegation filter.
       	if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && listener.baseTableName.equalsIgnoreCase("ADSMOUDetails") && !inputSource.equalsIgnoreCase("reports"))
		{
			String[] domains = (String[]) bean.get("domains");
			Long actionId = ClientUtil.getActionId(reportId);
			String domainName = DomainUtil.getDomainNamefromDN(domains[0]);
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
			Criteria ouCriteria = null;
			ouCriteria = OUUtil.getOUCriteriaForExludedOus(listener.baseTableName,ouAndExcludeMap,actionId);
			if(ouCriteria != null)
			{
				if(columnSearchCriteria == null)
				{
					columnSearchCriteria = ouCriteria;
				}
				else
				{
					columnSearchCriteria = columnSearchCriteria.and(ouCriteria);
				}
			}
			// The check avoids adding the base table twice when the column search already required
			// it.
			if(!tableNames.contains(listener.baseTableName))
			{
				tableNames.add(listener.baseTableName);
			}
		}

        if (columnSearchCriteria != null) {
            crit = columnSearchCriteria;
        }

        SelectQuery sq = getCountSQ(crit, generationId, listener.getResultTableName(),tableNames, listener.tableKey);
        // Group reports are narrowed to the groups in OUs the login may see. This does not apply
        // to the admin login or to report 4013.
        if(listener.baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails"))
        {
             Criteria grpCrit = null;
            if( !loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && ( listener.reportId == null || !listener.reportId.equals(4013) ))
            {
                ArrayList ouListForAction = null;
                // A delegated OU list is looked up only when the report has an action id.
                // Otherwise getOUCriteria receives a null list.
                if(listener.reportId != null)  {
                    Long actionId = ClientUtil.getActionId(listener.reportId);
                    if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != null )
                    {
                        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                        ouListForAction = HelpdeskUtil.getDelegatedOUListForAction(listener.domainName,actionId, authObject);
                    }
                }
                grpCrit =  HelpdeskUtil.getOUCriteria(loginId,listener.domainName,"ADSMGroupGeneralDetails","DISTINGUISHED_NAME",ouListForAction,new HashMap(),true);
            }
            if(grpCrit != null){
                // The join on OBJECT_GUID makes the base-table columns in grpCrit usable in the
                // count query. This assumes getCountSQ left a non-null criteria on sq to AND with.
                sq.addJoin(new Join(listener.getResultTableName(),listener.getBaseTableName(),new String[] {"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2));
                sq.setCriteria(sq.getCriteria().and(grpCrit));
                // The group filter is also folded into columnSearchCriteria so the rows fetched
                // below match the count.
                if(columnSearchCriteria == null){
                    columnSearchCriteria = grpCrit;
                } else{
                    columnSearchCriteria = columnSearchCriteria.and(grpCrit);
                }
            }
        }
        Integer count = DBUtil.getCount(sq);
        
        reportLogger.log(Level.INFO,"REPORT COUNT is  : "+count +" for the generation id : "+ generationId);

        if (count != null && count.intValue() != 0) {
            // An updatedCount of -1 records that results were found. When a later request returns
            // none, the "no reports available" message is then suppressed.
            if (listener.updatedCount == 0){
                listener.updatedCount = -1;
            }
            Integer range = (Integer) bean.get("RANGE");
            Long startIndex = (Long) requestProperties.get("FROM_INDEX");
            Integer attributeId = (Integer) requestProperties.get("attributeId");
            // A missing sort attribute, or -1, means the report's default sort attribute.
            if(attributeId ==null || attributeId.equals(new Integer(-1)))
            {
                attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
            }
            String ascending = (String) requestProperties.get("ascending");
            // Rows are loaded only for these two actions. Other actions get just the count, the
            // sort order and the error list.
            if(action.equalsIgnoreCase("showList") || action.equalsIgnoreCase("showListPermissions"))
            {
                Properties attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
                // An attribute id not present in attributelist also falls back to the default sort
                // attribute.
                if(attributeProp==null)
                {
                    attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
                    attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
                }
                Hashtable multipleValuesSids = new Hashtable();
                ArrayList<String> uniqueIdList = new ArrayList<String>();
            ArrayList list = getRows(listener,generationId, listener.getResultTableName(), attributelist,attributeProp, new Boolean(ascending).booleanValue(),startIndex.intValue(),range.intValue(),multipleValuesSids,reportFiltercriteria,columnSearchCriteria,listener.tableKey, new ArrayList<String>());

            ReportHandler.getMultipleValues(attributelist,multipleValuesSids,listener.tableKey,null);


            // management related rows
            String baseTable =null;

            Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String,ArrayList<JSONObject>>();

            // baseTable is the TABLE_NAME of the first attribute in the list. Member, memberOf and
            // directReports attributes are grouped by LDAP name for the management lookup.
            for (int i=0;i<attributelist.size();i++) {
                Properties atttributeProp = (Properties) attributelist.get(i);
                String tableName = (String) atttributeProp.get("TABLE_NAME");
                String ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");

                if ("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName)) {
                   ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        attribList = new ArrayList<JSONObject>();
                        linkedAttributes.put(ldapName, attribList);
                    }
                    attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
                }
                if (baseTable == null) {
                    baseTable = tableName;
                }
            }

           JSONObject resultMap =  new JSONObject();
           for (int i=0;i<list.size();i++) {
               Hashtable hTable = (Hashtable) list.get(i);
               // Every row must carry a non-null OBJECT_GUID. Rows that map to the same unique id
               // overwrite each other in resultMap, but each one is still added to uniqueIdList.
               Object guid = hTable.get("OBJECT_GUID");
               String uniqueId = ObjectUVHCache.getUniqueIdStr(baseTable, guid.toString());
               uniqueIdList.add(uniqueId);
               resultMap.put(uniqueId, hTable);
           }                
            
           replaceLinkedValuesForMgmt(loginId,resultMap,linkedAttributes,multipleValuesSids,uniqueIdList,"UNIQUE_ID");



            getCustomizedMultipleValues(multipleValuesSids);            
            request.setAttribute("multipleValuesSids",multipleValuesSids);
            request.setAttribute("result",list);
            request.setAttribute("tableKey",listener.tableKey);
            }
            request.setAttribute("sortAscending",ascending);
            request.setAttribute("recordsCount",count);
            request.setAttribute("errorList",listener.errorList);
        } else {
            if (listener.errorMessage != null) {
                request.setAttribute("errorMsg", listener.errorMessage);
                listener.errorMessage = null;
            }
            else if (listener.updatedCount != -1) {
                    request.setAttribute("errorMsg",rb.getString("client.admin.SearchListener.no_reports_available"));
            }
        }


    }

    /**
     * Request-parameter variant. The report-filter criteria are ANDed into the count criteria. An
     * "intersect" request is counted by the listener instead of by getCountSQ.
     */
    public static void setReportRows(HttpServletRequest request,ReportBean bean,Long generationId, ArrayList attributelist, ReportReqParams reqParams) {
        AbstractListener listener = bean.getListener();
		Integer reportId =(Integer)bean.get("reportId");
        
        AdventNetResourceBundle rb = reqParams.getRb();

        ArrayList tableNames = new ArrayList();    
        request.getParameterValues("inputs");
        request.getParameter("inputChange");
        String isIntersect = request.getParameter("intersect");
        Criteria crit = null,reportFiltercriteria = null;
        Criteria columnSearchCriteria = getColumnSearchCriteria(attributelist, reqParams, tableNames);
        // The listener may add its own filter to the column search and add tables to tableNames,
        // so this must run before the count query is built.
        columnSearchCriteria = listener.getReportFilterCriteria(columnSearchCriteria, reqParams, tableNames);
        reportFiltercriteria = listener.getReportResultFilterCriteria(reqParams, crit);

			
        if (columnSearchCriteria != null) {
            crit = columnSearchCriteria;
        }
        if (reportFiltercriteria != null) {
            // Example: a column search on name plus a report filter on status gives count criteria
            // of name AND status. getRows receives the two separately.
            crit = crit != null ? crit.and(reportFiltercriteria) : reportFiltercriteria;
        }
        SelectQuery sq=null;
        Integer count=0;
        if (isIntersect != null && isIntersect.equalsIgnoreCase("true")) {
        	count = listener.getIntersectCountSQ(columnSearchCriteria, listener, generationId, tableNames, reqParams);
		} else {
			sq = getCountSQ(crit, generationId, listener.getResultTableName(),tableNames, listener.tableKey);
			count = DBUtil.getCount(sq);
		}
        
        // "recordsCount" is set before the zero check, so even an empty result reports its count.
        request.setAttribute("recordsCount", count);
        reportLogger.log(Level.INFO,"REPORT COUNT is  : "+count +" for the generation id : "+ generationId);

        if (count != null && count.intValue() != 0) {
            if (listener.updatedCount == 0){
                listener.updatedCount = -1;
            }
            Integer attributeId = reqParams.getSortAttribId();
            if(attributeId ==null || attributeId.equals(new Integer(-1)))
            {
                attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
            }
            Properties attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
            if(attributeProp==null)
            {
                attributeId=ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
                attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);
            }
            Hashtable multipleValuesSids = new Hashtable();
            
            ArrayList list = getRows(listener,generationId, listener.getResultTableName(), attributelist,attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(),reqParams.getFromIndex(),reqParams.getRange(),multipleValuesSids,reportFiltercriteria,columnSearchCriteria,listener.tableKey, new ArrayList<String>(), reqParams,isIntersect,false);
            
            // The multi-value lookup is narrowed by the listener's own criteria for this request.
            Criteria criteria = listener.getMultiValueCrit(request, listener.getResultTableName(), bean, reqParams);
            ReportHandler.getMultipleValues(attributelist,multipleValuesSids,listener.tableKey,criteria,Integer.valueOf(reqParams.getReportId()));
            getCustomizedMultipleValues(multipleValuesSids);
            request.setAttribute("multipleValuesSids",multipleValuesSids);
            request.setAttribute("result",list);
            request.setAttribute("tableKey",listener.tableKey);
            request.setAttribute("errorList",listener.errorList);
        } else {
            if (listener.errorMessage != null) {
                request.setAttribute("errorMsg", listener.errorMessage);
                listener.errorMessage = null;
            }
            else if (listener.updatedCount != -1) {
                    request.setAttribute("errorMsg",rb.getString("client.admin.SearchListener.no_reports_available"));
            }
        }
    }

	/**
	 * Default intersect count: the distinct tableKey values of the result table that also appear
	 * in the intersect subquery.
	 */
	private static SelectQuery getIntersectCountSQ(Long generationId,String resultTableName, String tableKey, JSONArray rvcFiltersArray){
		return getIntersectCountSQ(generationId, resultTableName, tableKey, rvcFiltersArray, Boolean.FALSE, "default");
	}

	/**
	 * For "member" and "memberof", the result table is joined to ADSMLinkedAttrMemberDetails on
	 * the front link or back link id. Rows are grouped by linked UNIQUE_ID. The outer query then
	 * counts the groups. Example: three members of group A and two of group B give two groups, so
	 * the count is 2.
	 */
	private static SelectQuery getIntersectCountSQ(Long generationId,String resultTableName, String tableKey, JSONArray rvcFiltersArray, boolean isTempTableResult, String viewOf){
		SelectQuery sq = null;
		try {
			Table resultTable = new Table(resultTableName,"ResultTable");
			sq = new SelectQueryImpl(resultTable);
			if(viewOf.equalsIgnoreCase("member")){
				sq.addJoin(new Join(resultTable, Table.getTable("ADSMLinkedAttrMemberDetails"), new String[]{tableKey}, new String[]{"FRONTLINK_OBJECT_ID"}, 1));
			}else if(viewOf.equalsIgnoreCase("memberof")){
				sq.addJoin(new Join(resultTable, Table.getTable("ADSMLinkedAttrMemberDetails"), new String[]{tableKey}, new String[]{"BACKLINK_OBJECT_ID"}, 1));
			}
			Column column = Column.getColumn("ResultTable",tableKey,"UNIQ_ID");
			Column countColumn = new Column();
			if(viewOf.equalsIgnoreCase("default")){
				countColumn = column.distinct().count();
			}else{
				sq.addGroupByColumn(new Column("ADSMLinkedAttrMemberDetails", "UNIQUE_ID"));
				countColumn = column.count();
				// The alias lets the outer query refer to the per-group count column by the name
				// UNIQ_ID.
				countColumn.setColumnAlias("UNIQ_ID");
			}
			sq.addSelectColumn(countColumn);
			SelectQuery subInnerQuery = getIntersectSubquery(rvcFiltersArray,resultTableName,generationId,tableKey,isTempTableResult);
			DerivedTable derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery);
			// Join type 2 limits the counted rows to keys returned by the intersect subquery.
			sq.addJoin(new Join(resultTable,derivedTable,new String[]{tableKey},new String[]{tableKey},2));
			if(viewOf.equalsIgnoreCase("default")){
				return sq;
			}
			
			DerivedTable derivedTable1= new DerivedTable("derivedTable",sq);
			SelectQuery query = new SelectQueryImpl(derivedTable1);
			query.addSelectColumn(Column.getColumn(derivedTable1.getTableName(), "UNIQ_ID").count());
			return query;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return sq;
	
	}

    /**
     * Shortest form: no report filter config, temp-table flag false, empty member flag.
     */
    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey){		
        return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, null,Boolean.FALSE,"");		
    }

		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,String isMemberOfOrMembers, HashMap memberBasedCriteriaMap){		
		return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, null,Boolean.FALSE,isMemberOfOrMembers, memberBasedCriteriaMap);		
	}

		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,Boolean isTempTableResult,String isMemberOfOrMembers, String viewOf){		

		return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, null,isTempTableResult,"",null, viewOf);

	}

		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,Boolean isTempTableResult,String isMemberOfOrMembers,HashMap memberBasedCriteriaMap, String viewOf){		

		return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, null,isTempTableResult,isMemberOfOrMembers, memberBasedCriteriaMap,viewOf);

		}

		/**
		 * Forwards with a null report filter config.
		 */
		public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,Boolean isTempTableResult,String isMemberOfOrMembers){
       return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, null,isTempTableResult,isMemberOfOrMembers);
    }

    /**
     * Forwards with the temp-table flag set to false.
     */
    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig){
        return getCountSQ(c, generationId, resultTableName, tableNames, tableKey, reportFilterConfig,Boolean.FALSE);
    }    

    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig,Boolean isTempTableResult) {
    	return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig,Boolean.FALSE);
    }

    /**
     * Passes the "default" view, which counts distinct keys with no member join.
     */
    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,String baseTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig,Boolean isTempTableResult) {
	return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig,Boolean.FALSE,"", null, "default");
    }

    public static SelectQuery getCountSQ(Criteria c,Long generationId,String resultTableName,ArrayList tableNames, String tableKey,ReportFilterConfig reportFilterConfig,Boolean isTempTableResult,String isMemberOfOrMembers){
       return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig,Boolean.FALSE,isMemberOfOrMembers, null, "default");
    }    

    public static SelectQuery getCountSQ(Criteria c, Long generationId, String resultTableName, ArrayList tableNames, String tableKey, ReportFilterConfig reportFilterConfig, Boolean isTempTableResult, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap)
    {
    	return getCountSQ(c, generationId, resultTableName, null, tableNames, tableKey, reportFilterConfig, Boolean.FALSE, isMemberOfOrMembers, memberBasedCriteriaMap,"default");
    }

	public static SelectQuery getCountSQ(Criteria c, Long generationId, String resultTableName, String baseTableName, ArrayList tableNames, String tableKey, ReportFilterConfig reportFilterConfig, Boolean isTempTableResult, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap,String viewOf){
		 SelectQuery sq = null;
         boolean isInsertQuery = false;
		 try {
                 // When a temporary result table already exists for this generation, it replaces
                 // the result table and is keyed by UNIQUE_ID. Rows then need no
                 // REPORT_GENERATION_ID filter, so the criterion is skipped at the next step.
                 if(ReportHandler.useTableName(resultTableName)){
                     String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                     if(tempTableName != null) {
                        isTempTableResult = true;
                        resultTableName = tempTableName;
                        tableKey="UNIQUE_ID";
                     }
                 }
			Column col = new Column(resultTableName, tableKey);
			Criteria crit = null;
			if (generationId != null && !isTempTableResult) {
				crit = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			}
			if (c != null && crit != null) {
				crit = crit.and(c);
			} else if (crit == null && c != null) {
				crit = c;
			}
			sq = new SelectQueryImpl(new Table(resultTableName));
			// Any view other than "default" returns early. It counts distinct UNIQUE_IDs through a
			// derived table, so the base table, the table-list joins and the member and
			// not-member-of filters below are never applied to it.
			if (!viewOf.equalsIgnoreCase("default"))
			{
	
				String objTable = "ADSMGroupGeneralDetails";
				// With an empty table list the outer query is rooted on ADSMGroupGeneralDetails.
				// Otherwise the first listed table is used.
				if (tableNames.size() > 0) {
					objTable = tableNames.get(0).toString();
				}
	
				sq.addSelectColumn(Column.getColumn(resultTableName, "UNIQUE_ID").distinct());
				sq.addJoin(new Join(Table.getTable(resultTableName), Table.getTable(objTable), new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
				new Row(resultTableName);
				if(crit != null)
				{
					sq.setCriteria(crit);
				}
				SelectQuery query = new SelectQueryImpl(new Table(objTable));
	 			query.addJoin(new Join(Table.getTable(objTable), new DerivedTable(resultTableName, sq), new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
	            Join join  = null;
                if(viewOf.equalsIgnoreCase("member"))
                {
                    join = new Join(Table.getTable(objTable), Table.getTable("ADSMLinkedAttrMemberDetails"), new String[] { "UNIQUE_ID" }, new String[] { "FRONTLINK_OBJECT_ID" }, 1);
                }
                else if(viewOf.equalsIgnoreCase("memberof"))
                {
                    join = new Join(Table.getTable(objTable), Table.getTable("ADSMLinkedAttrMemberDetails"), new String[] { "UNIQUE_ID" }, new String[] { "BACKLINK_OBJECT_ID" }, 1);
                   
                }
                if(join != null)
                {
                    query.addJoin(join);
                }
                query.addSelectColumn(new Column(resultTableName, "UNIQUE_ID").count());
				return query;
			}
			else if(resultTableName.equals("ADSMGPOVersionReportResult")){
				col = Column.getColumn(null,"*");
			}
			else if(reportFilterConfig!=null && reportFilterConfig.getReportId().equals(ReportsUtil.USERS_NOT_IN_GROUP_ID) && reportFilterConfig.getNotInAnyGroup(reportFilterConfig.getInputList()))
            {
                JSONArray rvcFiltersArray= new JSONArray();
                ReportHandler.getrvcFiltersArray(reportFilterConfig, rvcFiltersArray);
                sq=new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                SelectQuery derivedQuery = getIntersectSubquery(rvcFiltersArray, resultTableName, generationId, tableKey, isTempTableResult.booleanValue());
                DerivedTable derivedtable = new DerivedTable(resultTableName, derivedQuery);
                sq.addJoin(new Join(Table.getTable("ADSMUserGeneralDetails"), derivedtable, new String[] { tableKey }, new String[] { tableKey }, 2));
                col = Column.getColumn ("ADSMUserGeneralDetails",tableKey).distinct();
                isInsertQuery = true;
            }
			else{
				col = col.distinct();
			}
			sq.addSelectColumn(col.count());
			
			// Once a base table is given, generic joins in the loop hang off it instead of the
			// result table.
			String mainTableName = resultTableName;
			if (baseTableName != null) {
				Join join = new Join(Table.getTable(resultTableName), Table.getTable(baseTableName), new String[] { tableKey }, new String[] { tableKey }, 2);
				sq.addJoin(join);
				mainTableName = baseTableName;
			}
			
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = (String) tableNames.get(i);
				if(tableName.equals("ADSMGPOVersions") ){
					Join join = new Join(Table.getTable(resultTableName),Table.getTable(tableName),new String[] { tableKey ,"DOMAIN_CONTROLLER_NAME" },new String[] { tableKey, "DOMAIN_CONTROLLER_NAME"},2);
					sq.addJoin(join);
				}else if(tableName.equals("ADSMWMIFilters")){
					Join join = new Join(Table.getTable("ADSMGPODetails"),Table.getTable(tableName),new String[] { "WMI_ID" },new String[] { tableKey },1);
					sq.addJoin(join);
				}else{
				
					// After ADSMLinkedAttrMemberDetails is in the query, no further generic joins
					// are added. The base table is skipped because it is already joined.
					if (!sq.getTableList().contains("ADSMLinkedAttrMemberDetails") && ((baseTableName==null) || (!tableName.equalsIgnoreCase(baseTableName)) ))
                	{
						if(!isInsertQuery || !tableName.equalsIgnoreCase("ADSMUserGeneralDetails"))
                    	{
                        	String tableJoinKey = tableKey;
	                        if(tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails"))
	                        {
	                            // "memberOf" joins the key to BACKLINK_OBJECT_ID. Any other value,
	                            // including "members", joins it to FRONTLINK_OBJECT_ID.
	                            if(isMemberOfOrMembers.equalsIgnoreCase("memberOf"))
	                            {
	                                tableJoinKey = "BACKLINK_OBJECT_ID";
	                            }
	                            else
	                            {
	                                tableJoinKey = "FRONTLINK_OBJECT_ID";
	                            }
					                } 
					                else if( tableName.equals("ADSMComputerObjectDetails") && tableNames.contains("ADSMComputerGeneralDetails"))
	                        {
	                            sq.addJoin(new Join(Table.getTable("ADSMComputerGeneralDetails"), Table.getTable(tableName), new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
	                            continue;
	                        }
	                        Join join = new Join(Table.getTable(mainTableName), Table.getTable(tableName), new String[] { tableKey }, new String[] { tableJoinKey }, 1);	
	                        if(!tableName.equalsIgnoreCase("ADSMReplErrorDetails"))	{
					                sq.addJoin(join);
	                        }
	                    }
                    }
				}
 			}
			
			if (reportFilterConfig != null) {
				reportFilterConfig.getQueryForNotMemberOf(sq, resultTableName, tableKey);
			}
			if (memberBasedCriteriaMap != null &&  !memberBasedCriteriaMap.isEmpty() ){
				if((Boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")){
					CustomReportUtil.updateQueryForMemberOfCriteria(sq, resultTableName, isMemberOfOrMembers, (ArrayList) memberBasedCriteriaMap.get("memberbasedCritList"));
				}
			}
			if (crit != null) {
				sq.setCriteria(crit);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sq;
	}

	/**
	 * Unlike the other overload, this one always filters on REPORT_GENERATION_ID and counts a
	 * caller-chosen column without distinct. additionalJoins must not be null.
	 */
	public static SelectQuery getCountSQ(Criteria c, Long generationId, String resultTableName, ArrayList tableNames, String tableKey, String uniqueColum, String uniqueColumnTable, Hashtable additionalJoins) {
		SelectQuery sq = null;
		try {
			Column col = new Column(uniqueColumnTable, uniqueColum);
			Criteria crit = new Criteria(new Column(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			if (c != null) {
				crit = crit.and(c);
			}
			sq = new SelectQueryImpl(new Table(resultTableName));
			sq.addSelectColumn(col.count());
			sq.setCriteria(crit);
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = (String) tableNames.get(i);
				Join join = null;
				if (additionalJoins.containsKey(tableName)) {
					ArrayList additionalColumns = (ArrayList) additionalJoins.get(tableName);
					// The join key is tableKey followed by the listed columns, on both sides. For
					// example, tableKey "K" with ["A", "B"] joins on K, A and B.
					String[] columns = new String[additionalColumns.size() + 1];
					columns[0] = tableKey;
					for (int j = 0; j < additionalColumns.size(); j++) {
						columns[j + 1] = (String) additionalColumns.get(j);
					}
					join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), columns, columns, 2);
				} else {
					join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[] { tableKey }, new String[] { tableKey }, 2);
				}
				sq.addJoin(join);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sq;
	}

	/**
	 * New tables needed by the search columns are appended to the caller's tableNames. Returns
	 * null when there is no search text.
	 */
	public static Criteria getColumnSearchCriteria(ArrayList totalColumnList, ReportReqParams reqParams, ArrayList tableNames) {
		
		Criteria andCriteria=null;
		JSONObject searchTextJson = reqParams.getSearchStringJson();
		JSONObject searchCriteriaType = reqParams.getSearchCriteriaTypeJson();
		String matchingCriteria = reqParams.getMatchCriteria();
		if (searchTextJson!=null && searchTextJson.length()>0) {
		try {
			Criteria crit = null;
			
			// Report 440 seeds the result with a list match on ERROR_LEGEND. Per-column criteria
			// are then combined with it by AND or OR.
			if(reqParams.getReportId() == 440 && searchTextJson.has("ERROR_LEGEND"))
			{	
				JSONArray searchValues = searchTextJson.getJSONArray("ERROR_LEGEND");
				andCriteria = new Criteria(Column.getColumn("ADSMReplNCResultRows", "ERROR_LEGEND"), searchValues.toList().toArray(), 8);
			}
			
			for (int i = 0; i < totalColumnList.size(); i++) {
				Properties attributeProperties = (Properties) totalColumnList.get(i);
				Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
				String table = (String) attributeProperties.get("TABLE_NAME");
				Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE"); 
				Integer dataHandlerType = ((Long) attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
				String attribColumnName=(String)attributeProperties.get("ATTRIB_COLUMN_NAME");
				// This column is searched on the result table, which line 307 keeps out of
				// tableNames.
				if(attribColumnName.equals("DOMAIN_CONTROLLER_NAME") && table.equals("ADSMGPOVersions")){
					table="ADSMGPOVersionReportResult";	
				}
				// Columns with relational type 1 are never searched.
				if(!(relationalType.equals(new Integer(1))) && searchTextJson.has(attribColumnName)){
					// A JSON error on one column is caught here, so the remaining columns are
					// still searched.
					try{
					String searchText=searchTextJson.getString(attribColumnName);
					// Database wildcard characters in the user text are escaped before '*' is
					// added.
					searchText=DBUtil.escapeDBWildChars(searchText);
					// Uses the column's criteria type from the request, or 2 when none is given.
					Integer criteriaFlag =searchCriteriaType.optInt(attribColumnName, -1) != -1 ?searchCriteriaType.getInt(attribColumnName) : 2 ;		
					if(id.equals(6058))
					{
						table="ADSMWMIFilters";
						attribColumnName="WMI_NAME";
					}
					if(!(searchText==null || searchText.equalsIgnoreCase("")))
					{
						if(reqParams.getReportId() == 440 && attribColumnName.equals("LAST_SYNC_RESULT") )
						{
							// For report 440 "success" and "critical" both compare the value with
							// 0, using comparator 0 and 1 respectively. Other text is matched
							// exactly.
							if (searchText.equalsIgnoreCase("success"))
								crit =new Criteria(Column.getColumn(table, attribColumnName), new Integer(0), 0);
							else if(searchText.equalsIgnoreCase("critical"))
								crit =new Criteria(Column.getColumn(table, attribColumnName), new Integer(0), 1);
							else
								crit = new Criteria(Column.getColumn(table, attribColumnName),searchText , 0);
						}
						else
						{
							if(dataHandlerType.intValue() == 6) {
								// Both the literal words and their localisation keys map to the
								// stored "true"/"false" values.
								if(searchText.equalsIgnoreCase("true") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_true")) {
									crit = new Criteria(Column.getColumn(table, attribColumnName), "true" ,0);
								}else if (searchText.equalsIgnoreCase("false") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_false")) {
									crit = new Criteria(Column.getColumn(table, attribColumnName), "false" ,0);
								}
								else {
									// Line 249 guarantees a non-empty string, so charAt(0) and
									// charAt(len-1) are in range. Plain text "abc" becomes
									// "*abc*".
									int len = searchText.length();
									if(searchText.charAt(0)=='*' && searchText.charAt(len-1)=='*')
										searchText = "*" + searchText +"*";
									else if(searchText.charAt(len-1)=='*')
										searchText = searchText +"*";
									else if(searchText.charAt(0)=='*')
										searchText = "*" + searchText;
									else
										searchText = "*" + searchText +"*";
									crit = new Criteria(Column.getColumn(table, attribColumnName),searchText , criteriaFlag);
								}
							}
							else {
								if (attribColumnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
									boolean isLocked = true;
									Long generationId = reqParams.getGenerationId();
									// Any text containing "Not_Locked" searches for unlocked
									// accounts. Everything else searches for locked ones.
									if (searchText.contains("Not_Locked")) {
										isLocked = false;
									} 
									crit = getLockoutCriteria(isLocked, generationId);

								}
								else {
									int len = searchText.length();
									if(searchText.charAt(0)=='*' && searchText.charAt(len-1)=='*')
										searchText = "*" + searchText +"*";
									else if(searchText.charAt(len-1)=='*')
										searchText = searchText +"*";
									else if(searchText.charAt(0)=='*')
										searchText = "*" + searchText;
									else
										searchText = "*" + searchText +"*";
									crit = new Criteria(Column.getColumn(table, attribColumnName),searchText , criteriaFlag);

								}
							}
						}
						
						if(!table.isEmpty() && !tableNames.contains(table) && !table.equals("ADSMGPOVersionReportResult")){
							tableNames.add(table);
						}
						
						// Only "AND" and "OR", in any case, add this column's criterion to the
						// result.
						if(matchingCriteria.equalsIgnoreCase("AND"))
						{
							if(andCriteria == null )
								andCriteria=crit;
							else
								andCriteria = andCriteria.and(crit);
						}
						else if(matchingCriteria.equalsIgnoreCase("OR"))
						{
							if(andCriteria == null )
								andCriteria=crit;
							else
								andCriteria = andCriteria.or(crit);
						}
						
					}
					}catch(JSONException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		return andCriteria;
	}

	/**
	 * This uses stored or request search values, encoded as "search<ATTRIB_ID>=value" pairs joined
	 * by '&'. It always stores the criteria and table list on the bean, even after an exception.
	 */
	public static Criteria getColumnSearchCriteria(HttpServletRequest request, ReportBean bean, ArrayList attributeList, ArrayList tableNames) {
		Criteria crit = null;
		bean.getListener();
		try {
			String searchString = (String) bean.get("searchString");

			boolean search = false;

			// A "search" request parameter rebuilds the string from the search<id> parameters and
			// discards the stored one.
			if (request.getParameter("search") != null) {
				searchString = "";
				search = true;
			}

			for (int i = 0; i < attributeList.size(); i++) {
				Properties p = (Properties) attributeList.get(i);
				Integer id = (Integer) p.get("ATTRIB_ID");
				String val = null;

				if (search) {
					if (request.getParameter("search" + id.toString()) != null) {
						val = request.getParameter("search" + id);
						if (!searchString.equalsIgnoreCase("")) {
							searchString += "&";
						}
						searchString += "search" + id + "=" + val;
					}
				} else {
					val = getSearchString(searchString, id);
				}

				if (val != null && !val.equalsIgnoreCase("")) {
					String tableName = p.getProperty("TABLE_NAME");
					String columnName = p.getProperty("ATTRIB_COLUMN_NAME"); 
					Column col = Column.getColumn(tableName, columnName);

					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
					String dataType = colDef.getDataType();

					// Non-boolean columns are matched with comparator 2, and boolean columns
					// exactly with comparator 0.
					if (!dataType.equals("BOOLEAN")) {
						
						// a '*' preceded by a backslash is escaped and does not count as a wildcard
						boolean hasWildCard = false;
						int index = val.indexOf("*");
						while(index != -1)
						{
							if(index!=0 && val.charAt(index-1) == '\\')
								index = val.indexOf("*", index+1);
							else
							{
								hasWildCard = true;
								break;
							}
						}
						// "a\*b" has only an escaped '*', so it becomes "*a\*b*". "a*b" is left
						// unchanged.
						if(!hasWildCard)
							val = "*" + val + "*";
						if (crit == null) {
							crit = new Criteria(col, val, 2);
						} else {
							crit = crit.and(new Criteria(col, val, 2));
						}
					} else {
						if (crit == null) {
							crit = new Criteria(col, val, 0);
						} else {
							crit = crit.and(new Criteria(col, val, 0));
						}
					}

					if (!tableNames.contains(tableName)) {
						tableNames.add(tableName);
					}
				}
			}
			// A new search restarts paging at the first page.
			if (search) {
				bean.set("searchString", searchString);
				bean.set("FROM_INDEX", 1l);
				bean.set("PAGE_NUMBER", "1");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bean.set("searchCriteria", crit);
		bean.set("searchTableNames", tableNames);
		return crit;
	}

	/**
	 * Returns the value for search<id>, or "" when absent. In "search12=abc&search13=x" with id 12
	 * the value is "abc".
	 */
	public static String getSearchString(String searchString, Integer id) {
		String val = "";
		int index = searchString.indexOf("search" + id + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				val = searchString.substring(searchString.indexOf("=", index) + 1, searchString.indexOf("&", index));
			} else {
				val = searchString.substring(searchString.indexOf("=", index) + 1);
			}
		}

		return val;
	}

	/**
	 * Replaces the value of search<id>, or appends the pair when it is absent. With an empty
	 * string the result starts with '&'. For example, id 12 with "new" turns
	 * "search12=abc&search13=x" into "search12=new&search13=x".
	 */
	public static String setSearchString(String searchString, Integer id, String value) {
		String key = "search" + id;
		int index = searchString.indexOf(key + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				int nextIndex = searchString.indexOf("=", index);
				searchString = searchString.substring(0, nextIndex + 1) + value + searchString.substring(searchString.indexOf("&", nextIndex));
			} else {
				searchString = searchString.substring(0, searchString.indexOf("=", index) + 1) + value;
			}
		} else {
			searchString += "&" + key + "=" + value;
		}

		return searchString;
	}

	/**
	 * Like the Integer overload, but the key is used as given, without the "search" prefix.
	 */
	public static String getSearchString(String searchString, String id) {
		String val = "";
		int index = searchString.indexOf(id + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				val = searchString.substring(searchString.indexOf("=", index) + 1, searchString.indexOf("&", index));
			} else {
				val = searchString.substring(searchString.indexOf("=", index) + 1);
			}
		}

		return val;
	}

	/**
	 * Like the Integer overload, but the key is used as given. An absent key is appended after
	 * '&'.
	 */
	public static String setSearchString(String searchString, String id, String value) {
		int index = searchString.indexOf(id + "=");
		if (index != -1) {
			if (searchString.indexOf("&", index) != -1) {
				int nextIndex = searchString.indexOf("=", index);
				searchString = searchString.substring(0, nextIndex + 1) + value + searchString.substring(searchString.indexOf("&", nextIndex));
			} else {
				searchString = searchString.substring(0, searchString.indexOf("=", index) + 1) + value;
			}
		} 
		else 
		{
			searchString += "&" + id + "=" + value;
		}
		return searchString;
	}

    /**
     * Reads paging and sort settings from the bean and publishes result, multipleValuesSids,
     * sortImage and recordsCount on the request. The bean must hold RANGE as Integer, FROM_INDEX
     * as Long and a non-null ascending.
     */
    public static void setModifyResult(HttpServletRequest request, ReportBean bean, Integer repId,  Long id, String tableName){
        AbstractListener listener = bean.getListener();
        Criteria crit = getModifiedSidCriteria(tableName);
        ArrayList  tableNames = (ArrayList ) bean.get("searchTableNames");
        Integer count = ReportHandler.getSIDReportCount(id, tableNames, crit, tableName);
        Integer range = (Integer) bean.get("RANGE");
        Long startIndex = (Long)bean.get("FROM_INDEX");
        String modifyResultColumn = (String)bean.get("modifyResultColumn");
        // A null or empty column falls back to MESSAGE. It is written back to the bean so later
        // pages keep the same sort column.
        if(modifyResultColumn == null || modifyResultColumn.equals("")){
            modifyResultColumn =  "MESSAGE";
        }
        bean.set("modifyResultColumn",modifyResultColumn);
        String ascending = (String)bean.get("ascending");
        ArrayList attributelist =   ReportAttributeHandler.getInstance().getModifiedColumns(repId);
        Column sortColumn = ReportClientUtil.getSortColumn(tableName,modifyResultColumn, attributelist);
        Hashtable multipleValuesSids = new Hashtable();
        // Any value of ascending other than "true", ignoring case, sorts descending.
        ArrayList list = getModifyRows(id, listener.baseTableName, tableName, attributelist, sortColumn, new Boolean(ascending).booleanValue(), startIndex.intValue(), range.intValue(), multipleValuesSids, crit);
        // Multiple values are filled in first and customized second. getCustomizedMultipleValues
        // works on the already populated table.
        ReportHandler.getMultipleValues(attributelist,multipleValuesSids);
        getCustomizedMultipleValues(multipleValuesSids) ;
        request.setAttribute("multipleValuesSids",multipleValuesSids);
        request.setAttribute("result",list);
        // Only the exact string "true" selects the down arrow. Any other value shows the up arrow.
        if(ascending.equals("true")){
            request.setAttribute("sortImage","images/sortdown.gif");
        }else{
            request.setAttribute("sortImage","images/sortup.gif");
        }
        request.setAttribute("recordsCount",count);
    }

    /**
     * JSON variant for standard reports. It returns list, count, multipleValuesSids, sortAttribId
     * and ascending. pageNavigateData must hold Integer range and startIndex.
     */
    public static JSONObject setModifyResult(JSONObject params, AbstractListener listener, Integer repId,  Long id, String tableName, JSONObject pageNavigateData, Boolean isReportRunning){
        try{
            JSONObject ret = new JSONObject();
            Criteria crit = null;
            // While the report is still running no MESSAGE criteria is built, so both the page and
            // the count cover every row of the table.
            if(!isReportRunning){
                crit = getModifiedSidCriteria(tableName);
            }
            Integer range = (Integer) pageNavigateData.get("range");
            Integer startIndex = (Integer) pageNavigateData.get("startIndex");
            Integer sortAttribId = params.getInt("sortAttribId");
            // A missing "sortBy" means ascending order.
            Boolean ascending = params.optBoolean("sortBy",true);
            ArrayList attributelist =   ReportAttributeHandler.getInstance().getModifiedColumns(repId);
            Column sortColumn = ReportClientUtil.getSortColumn(tableName,sortAttribId, attributelist);
            Long loginId = (Long)params.get("loginId");
            JSONObject multipleValuesSids = new JSONObject();
            JSONArray list = getModifyRowsJSON(id, repId, listener.baseTableName, listener.tableKey, tableName, attributelist, sortColumn, ascending, startIndex, range, multipleValuesSids, crit);
            ret.put("list",list);


            //linked attributes value processing starts here

            Properties atttributeProp;
            String table, ldapName;
            ArrayList<JSONObject> attribList;
            Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
            // Picks out the linked-object attributes (member, memberOf, directReports) whose
            // values are replaced below. The LDAP name is compared without regard to case.
            for (int i = 0; i < attributelist.size(); i++) {
                atttributeProp = (Properties) attributelist.get(i);
                table = (String) atttributeProp.get("TABLE_NAME");
                ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
                if ("member".equalsIgnoreCase(ldapName)
                        || "memberOf".equalsIgnoreCase(ldapName)
                        || "directReports".equalsIgnoreCase(ldapName)) {
                    attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        ArrayList attib = getTableAttribute(FcJSONUtility.listToJSONArray(attributelist), table);
                        attribList = new ArrayList<JSONObject>();
                        linkedAttributes.put(ldapName, attib);
                    }
                    attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
                }
            }
            // The whole replacement step is skipped when the report has no linked attributes.
            if (linkedAttributes.size() > 0) {
                JSONObject resultMap = new JSONObject();
                JSONObject multipleValueSidJSON = new JSONObject();
                JSONObject jObj;
                String guid;
                ArrayList<String> uniqueIdList = new ArrayList<String>();
                HashMap<String,String> uvhVsguid = new HashMap<String,String>();
                String uniqueId;

                for (int i = 0; i < list.length(); i++) {
                    jObj = (JSONObject) list.get(i);
                    guid = (String) jObj.get("OBJECT_GUID");
                    // Rows are rekeyed from OBJECT_GUID to the cache's unique id because the
                    // linked value replacement below matches rows by "UNIQUE_ID"; uvhVsguid keeps
                    // the way back, so the caller still gets multiple values keyed by GUID.
                    uniqueId = ObjectUVHCache.getUniqueIdStr(listener.baseTableName,guid);
                    uniqueIdList.add(uniqueId);
                    resultMap.put(uniqueId, jObj);
                    // Only rows that already carry multiple values are handed to the replacement.
                    // Others keep their single values.
                    if(multipleValuesSids != null && multipleValuesSids.has(guid)){
                        multipleValueSidJSON.put(uniqueId, multipleValuesSids.getJSONObject(guid));
                    }
                    uvhVsguid.put(uniqueId,guid);
                }

                replaceLinkedValues(loginId, resultMap, linkedAttributes, multipleValueSidJSON, uniqueIdList, "UNIQUE_ID", "default");
                // Copies the replaced multiple values back under their GUID and overwrites the
                // entries read by getModifyRowsJSON. Rows that had no multiple values are never
                // copied in, so only GUIDs that already had an entry are touched.
                Iterator keyIterator = multipleValueSidJSON.keys();
                while(keyIterator.hasNext()){
                    String key = (String)keyIterator.next();
                    JSONObject value = multipleValueSidJSON.getJSONObject(key);
                    String guid_val = uvhVsguid.get(key);
                    multipleValuesSids.put(guid_val, value);
                }
            }

            //linked attribute value processing ends here


            Integer count = ReportHandler.getSIDReportCount(id, new ArrayList(), crit, tableName);
            ret.put("count", count);
            ret.put("multipleValuesSids",multipleValuesSids);
            ret.put("sortAttribId",sortAttribId);
            ret.put("ascending",ascending);
            return ret;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Custom report variant of the JSON result. It differs only in the listener type and in
     * calling replaceLinkedValues without the trailing "default" argument.
     */
    public static JSONObject setModifyResult(JSONObject params, CustomReportListener listener, Integer repId,  Long id, String tableName, JSONObject pageNavigateData, Boolean isReportRunning){
        try{
            JSONObject ret = new JSONObject();
            Criteria crit = null;
            // As in the standard variant, the MESSAGE criteria is left out while the report is
            // running.
            if(!isReportRunning){
                crit = getModifiedSidCriteria(tableName);
            }
            Integer range = (Integer) pageNavigateData.get("range");
            Integer startIndex = (Integer) pageNavigateData.get("startIndex");
            Integer sortAttribId = params.getInt("sortAttribId");
            Boolean ascending = params.optBoolean("sortBy",true);
            ArrayList attributelist =   ReportAttributeHandler.getInstance().getModifiedColumns(repId);
            Column sortColumn = ReportClientUtil.getSortColumn(tableName,sortAttribId, attributelist);
            Long loginId = (Long)params.get("loginId");
            JSONObject multipleValuesSids = new JSONObject();
            JSONArray list = getModifyRowsJSON(id, repId, listener.baseTableName, new String(), tableName, attributelist, sortColumn, ascending, startIndex, range, multipleValuesSids, crit);
            ret.put("list",list);


            //linked attributes value processing for custom report starts here

            Properties atttributeProp;
            String table, ldapName;
            ArrayList<JSONObject> attribList;
            Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
            for (int i = 0; i < attributelist.size(); i++) {
                atttributeProp = (Properties) attributelist.get(i);
                table = (String) atttributeProp.get("TABLE_NAME");
                ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
                if ("member".equalsIgnoreCase(ldapName)
                        || "memberOf".equalsIgnoreCase(ldapName)
                        || "directReports".equalsIgnoreCase(ldapName)) {
                    attribList = linkedAttributes.get(ldapName);
                    if (attribList == null) {
                        ArrayList attib = getTableAttribute(FcJSONUtility.listToJSONArray(attributelist), table);
                        attribList = new ArrayList<JSONObject>();
                        linkedAttributes.put(ldapName, attib);
                    }
                    attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
                }
            }
            if (linkedAttributes.size() > 0) {
                JSONObject resultMap = new JSONObject();
                JSONObject multipleValueSidJSON = new JSONObject();
                JSONObject jObj;
                String guid;
                ArrayList<String> uniqueIdList = new ArrayList<String>();
                HashMap<String,String> uvhVsguid = new HashMap<String,String>();
                String uniqueId;

                for (int i = 0; i < list.length(); i++) {
                    jObj = (JSONObject) list.get(i);
                    guid = (String) jObj.get("OBJECT_GUID");
                    ObjectUVHCache.getInstance();
                    // Same rekeying as the standard report path: replacement works by unique id,
                    // and uvhVsguid maps each id back to its GUID for the copy below.
                    uniqueId = ObjectUVHCache.getUniqueIdStr(listener.baseTableName,guid);
                    uniqueIdList.add(uniqueId);
                    resultMap.put(uniqueId, jObj);
                    if(multipleValuesSids != null && multipleValuesSids.has(guid)){
                        multipleValueSidJSON.put(uniqueId, multipleValuesSids.getJSONObject(guid));
                    }
                    uvhVsguid.put(uniqueId,guid);
                }

                // The custom report call omits the "default" argument used by the standard report
                // path.
                replaceLinkedValues(loginId, resultMap, linkedAttributes, multipleValueSidJSON, uniqueIdList, "UNIQUE_ID");
                Iterator keyIterator = multipleValueSidJSON.keys();
                while(keyIterator.hasNext()){
                    String key = (String)keyIterator.next();
                    JSONObject value = multipleValueSidJSON.getJSONObject(key);
                    String guid_val = uvhVsguid.get(key);
                    // Overwrites the GUID-keyed entries with the replaced values, as in the
                    // standard report path.
                    multipleValuesSids.put(guid_val, value);
                }
            }

            //linked attribute value processing for custom report ends here


            Integer count = ReportHandler.getSIDReportCount(id, new ArrayList(), crit, tableName);
            ret.put("count", count);
            ret.put("multipleValuesSids",multipleValuesSids);
            ret.put("sortAttribId",sortAttribId);
            ret.put("ascending",ascending);
            return ret;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns 0 both when nothing matches and when the count fails, so callers cannot tell the two
     * apart.
     */
    public static Integer getMgmtReportCount(Long id, String tableName, Boolean isReportRunning){
        Integer count = 0;
        try{
            Criteria crit = null;
            // The MESSAGE criteria applies only once the report has finished running.
            if(!isReportRunning){
                crit = getModifiedSidCriteria(tableName);
            }
            count = ReportHandler.getSIDReportCount(id, new ArrayList(), crit, tableName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    public static Criteria getModifiedSidCriteria(String tableName){
        Column column = Column.getColumn(tableName,"MESSAGE");
        Criteria criteria = new Criteria(column,"NULL",1);
        return criteria;
    }

    public static Criteria getModifiedSidFilterCriteria(String tableName){
        Column column = Column.getColumn(tableName,"MESSAGE");
        // The two patterns are joined with and, so a row must satisfy both message conditions at
        // once.
        Criteria criteria = new Criteria(column,"*Error*",3);
        criteria = criteria.and(new Criteria(column,"*Warning*",3));
        return criteria;
    }

    /**
     * Request-driven management result. Unlike the first overload, paging start, sort column and
     * sort direction come from requestProperties instead of the bean. The MESSAGE criteria is
     * always applied here.
     */
    public static void setModifyResult(HttpServletRequest request, ReportBean bean, Integer repId,  Long id, String tableName, Hashtable requestProperties) throws Exception {
        AbstractListener listener = bean.getListener();
        HttpSession session = request.getSession();
        // The login id comes from the session and is passed on to the linked value replacement.
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Criteria crit = null;
        crit = getModifiedSidCriteria(tableName);
        ArrayList tableNames = (ArrayList) bean.get("searchTableNames");
        Integer count = ReportHandler.getSIDReportCount(id, tableNames, crit, tableName);
        Integer range = (Integer) bean.get("RANGE");
        Long startIndex = (Long) requestProperties.get("FROM_INDEX");
        String modifyResultColumn = (String) requestProperties.get("modifyResultColumn");
        if (modifyResultColumn == null || modifyResultColumn.equals("")) {
            modifyResultColumn = "MESSAGE";
        }
        // The resolved column goes to the request, not back to the bean as in the first overload.
        request.setAttribute("modifyResultColumn", modifyResultColumn);
        String ascending = (String) requestProperties.get("ascending");
        ArrayList attributelist = ReportAttributeHandler.getInstance().getModifiedColumns(repId);
        Column sortColumn = ReportClientUtil.getSortColumn(tableName, modifyResultColumn, attributelist);
        Hashtable multipleValuesSids = new Hashtable();
        ArrayList<String> uniqueIdList = new ArrayList<String>();
        ArrayList list = getModifyRows(id, listener.baseTableName, tableName, attributelist, sortColumn, new Boolean(ascending).booleanValue(), startIndex.intValue(), range.intValue(), multipleValuesSids, crit, repId);
        ReportHandler.getMultipleValues(attributelist, multipleValuesSids);

        //linked attribute values for management results
        String table,ldapName;
        Properties atttributeProp;
        ArrayList<JSONObject> attribList;
        Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<String, ArrayList<JSONObject>>();
        for(int i=0; i< attributelist.size(); i++ ){
            atttributeProp = (Properties) attributelist.get(i);
            table = (String) atttributeProp.get("TABLE_NAME");
            ldapName = (String) atttributeProp.get("ATTRIB_LDAP_NAME");
            // Collects the member, memberOf and directReports attributes, grouped by LDAP name.
            // Each group holds every matching attribute in list order.
            if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName) ) {
                attribList = linkedAttributes.get(ldapName);
                if (attribList == null) {
                    attribList = new ArrayList<JSONObject>();
                    linkedAttributes.put(ldapName, attribList);
                }
                attribList.add(FcJSONUtility.propertyToJSONObject(atttributeProp));
            }
        }
        JSONObject resultMap = new JSONObject();
        Hashtable hTable;
        Object guid;
        String uniqueId;
        // Every result row is indexed by its unique id. A GUID that maps to an id already seen
        // replaces the earlier row in resultMap.
        for(int i=0; i< list.size(); i++){

            hTable = (Hashtable)list.get(i);
            guid = hTable.get("OBJECT_GUID");
            uniqueId = ObjectUVHCache.getUniqueIdStr(listener.baseTableName,guid.toString());
            uniqueIdList.add(uniqueId);
            resultMap.put(uniqueId,hTable);
        }
        replaceLinkedValuesForMgmt(loginId, resultMap, linkedAttributes, multipleValuesSids, uniqueIdList, "UNIQUE_ID");
        // Customization runs after the linked values are replaced, so it sees the replaced values.
        getCustomizedMultipleValues(multipleValuesSids);
        request.setAttribute("multipleValuesSids", multipleValuesSids);
        request.setAttribute("result", list);
        request.setAttribute("sortAscending", ascending);
        request.setAttribute("recordsCount", count);
    }

    /**
     * Restricts to the given GUIDs in the listener's result table.
     */
    public static Criteria getSIDCriteria(ReportBean bean, String[] selectedSidArray){
        AbstractListener listener = bean.getListener();
        return getSelectedSidCriteria(listener.getResultTableName(),selectedSidArray);
    }

    /**
     * Applies the bean's selection rules to the listener's result table.
     */
    public static Criteria getSIDCriteria(ReportBean bean){
        AbstractListener listener = bean.getListener();
        return getSIDCriteria(bean,listener.getResultTableName());
    }

    /**
     * The bean must hold "selectAllUsers", which is read directly. When it is not "false",
     * "deSelectedSIDs" must also be present. Returns null when everyone is selected and nobody is
     * deselected, meaning no GUID restriction.
     */
    public static Criteria getSIDCriteria(ReportBean bean,String tableName){
        Criteria crit = null;
        String selectAllUsers=(String)bean.get("selectAllUsers");
        ArrayList deSelectedSIDs =  (ArrayList) bean.get("deSelectedSIDs");
        reportLogger.log(Level.INFO,"SELECT ALL USERS : "+selectAllUsers);
        // Explicit selection: the criteria lists the chosen GUIDs.
        if(selectAllUsers.equals("false")){ //NO I18N
            ArrayList objectIdList =  (ArrayList) bean.get("selectedSIDs");
            String[] objectIds = new String[objectIdList.size()];
            for(int i=0;i<objectIdList.size();i++){
                objectIds[i]=(String)objectIdList.get(i);
            }
            Column col = new Column(tableName,"OBJECT_GUID"); //NO I18N
            crit=new Criteria(col,objectIds,8);
        }else if(deSelectedSIDs.size() > 0){
            String[] objectIds = new String[deSelectedSIDs.size()];
            for(int i=0;i<deSelectedSIDs.size();i++){
                objectIds[i]=(String)deSelectedSIDs.get(i);
            }
            Column col = new Column(tableName,"OBJECT_GUID"); //NO I18N
            crit=new Criteria(col,objectIds,9);
        }
        reportLogger.log(Level.FINE,"CRIT for SELECT ALL USERS : "+crit);
        return crit;
    }

    public static Criteria getSelectedSidCriteria(String tableName,String[] selectedSidArray){
        Column column = Column.getColumn(tableName,"OBJECT_GUID");
        Criteria criteria = new Criteria(column,selectedSidArray,8);
        return criteria;
    }

    /**
     * Convenience overload with a null repId.
     */
    public static ArrayList getModifyRows(Long id, String baseTableName, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit){
        ArrayList resultList = getModifyRows(id, baseTableName, tableName, attributeList, sortColumn, ascending, startIndex, numOfObjects, multipleValuesSids,crit, null);
        return resultList;
    }

    public static ArrayList getModifyRows(Long id, String baseTableName, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, Integer repId){
        ArrayList resultList = getModifyRows(id, baseTableName, tableName, attributeList, sortColumn, ascending, startIndex, numOfObjects, multipleValuesSids,crit, null, null);
        return resultList;
    }

    /**
     * Rewrites the value lists inside multipleValuesSids in place, replacing raw license or
     * service plan identifiers with localized display names. The outer map goes from guid to an
     * inner map, and the inner map goes from attribute id to an ArrayList of Strings. Lists for
     * any other attribute id are left as they are.
     */
    public static void getCustomizedO365Values(Hashtable multipleValuesSids, AdventNetResourceBundle rb) {
        for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements();) {
            Object guid = e.nextElement();
            Hashtable colVsValues = (Hashtable) multipleValuesSids.get(guid);
            for (Enumeration e1 = colVsValues.keys(); e1.hasMoreElements();) {
                Integer attributeId = (Integer) e1.nextElement();
                ArrayList values = (ArrayList) colVsValues.get(attributeId);
                ArrayList customizedValues = new ArrayList();
                if (attributeId.intValue() == 17018 || attributeId.intValue() == 17348) {
                    // Remove the duplicate license
                    ArrayList uniqueLicenseValues = new ArrayList();
                    // A LinkedHashSet drops repeated entries but keeps the order in which each
                    // first appears, so [A, B, A] becomes [A, B]. The lists for 17019 and 17349
                    // are not deduplicated.
                    Set s = new LinkedHashSet(values);
                    uniqueLicenseValues.addAll(s);
                    for (int i = 0; i < uniqueLicenseValues.size(); i++) {
                        customizedValues.add(rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU((String) uniqueLicenseValues.get(i))));
                    }
                    // This only replaces the value of a key already in the map and adds no key, so
                    // the enumeration over colVsValues still covers the same keys.
                    colVsValues.put(attributeId, customizedValues);
                } else if (attributeId.intValue() == 17019 || attributeId.intValue() == 17349) {
                    for (int i = 0; i < values.size(); i++) {
                        customizedValues.add(rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan((String) values.get(i))));
                    }
                    colVsValues.put(attributeId, customizedValues);
                }

            }
        }

    }

    /**
     * Only attribute 2031 is rewritten. Null entries are dropped, and distinguished names are
     * turned into canonical form. Any other list is put back unchanged.
     */
    public static void getCustomizedMultipleValues(Hashtable multipleValuesSids) {
        for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements();) {
            Object guid = e.nextElement();
            Hashtable colVsValues = (Hashtable) multipleValuesSids.get(guid);
            for (Enumeration e1 = colVsValues.keys(); e1.hasMoreElements();) {
                Integer attributeId = (Integer) e1.nextElement();
                ArrayList values = (ArrayList) colVsValues.get(attributeId);
                ArrayList customizedValues = new ArrayList();
                if (attributeId.intValue() == 2031) {
                    for (int i = 0; i < values.size(); i++) {
                        String value = (String) values.get(i);
                        if (value != null) {
                            if (StrUtil.isDistinguishedName(value)) {
                                value = StrUtil.getCanonicalFormDN((String) values.get(i));
                            }
                            customizedValues.add(value);
                        }
                    }
                    colVsValues.put(attributeId, customizedValues);
                } else {
                    colVsValues.put(attributeId, values);
                }
            }
        }
    }

    /**
     * Replaces each "{id,...}" placeholder with the script-escaped value stored in result under
     * Integer id, and stores the output under "ONCLICK_TEXT". For example, "a{5,T,C}b" becomes "a"
     * + the escaped value for key 5 + "b". Each placeholder must have a closing brace, and its id
     * must be followed by a comma. Nothing is stored when the text is null or empty.
     */
    public static void fillOnClickText(String onClickText, Hashtable result) {
        if ((onClickText != null) && (!onClickText.equalsIgnoreCase(""))) {
            String s = "";
            int from = 0;
            int index = -1;
            while ((index = onClickText.indexOf("{", from)) != -1) {
                s = s + onClickText.substring(from, index);
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index + 1, from);
                String id = ids.substring(0, ids.indexOf(","));
                String tmp = (String) result.get(new Integer(id));
                s = s + ClientUtil.scriptEscape(tmp);
                // Without this step the next search would start on the '}' itself, and the text
                // after the placeholder would begin with that brace.
                from++; // move past '}' before searching for the next attribute
            }
            // This appends whatever follows the last placeholder, or the whole text when there are
            // no placeholders.
            s = s + onClickText.substring(from);
            result.put("ONCLICK_TEXT", s);
        }
    }

    /**
     * This inserts the generation id as an extra quoted argument just before the last character.
     * For example, "show('x')" with id 42 becomes "show('x','42')". It needs a non-empty
     * onClickText, because otherwise ONCLICK_TEXT is never set and onClkText is null.
     */
    public static void fillOnClickText(String onClickText, Hashtable result, Long generationId) {
        fillOnClickText(onClickText, result);
        String onClkText = (String) result.get("ONCLICK_TEXT");
        onClkText = new StringBuilder(onClkText).insert(onClkText.length() - 1, ",'" + generationId + "'").toString();
        result.put("ONCLICK_TEXT", onClkText);
    }

    /**
     * Parses each "{id,table,column[,field]}" placeholder into attribute properties in the same
     * shape that getModifyRows reads. It returns null for null or empty text, and an empty list
     * when there are no braces.
     */
    public static ArrayList getOnClickTextAttributes(String onClickText) {
        if ((onClickText == null) || (onClickText.equalsIgnoreCase(""))) {
            return null;
        }
        ArrayList list = new ArrayList();
        int from = 0;
        int index = -1;
        while ((index = onClickText.indexOf("{", from)) != -1) {
            from = onClickText.indexOf("}", index);
            String ids = onClickText.substring(index + 1, from);

            StringTokenizer token = new StringTokenizer(ids, ",");
            Properties p = new Properties();
            p.put("ATTRIB_ID", new Integer(token.nextToken()));
            p.put("TABLE_NAME", token.nextToken());
            p.put("ATTRIB_COLUMN_NAME", token.nextToken());
            if (token.hasMoreTokens()) {
                p.put("FIELD_NAME", token.nextToken());
            }
            // Setting the type to 0 makes these attributes plain columns, so they are selected
            // directly rather than treated as multi-valued.
            p.put("RELATIONAL_TYPE", new Integer(0));
            list.add(p);
        }
        return list;
    }

    /**
     * Loads one page of modify-report rows for report generation id. Each row is a Hashtable keyed
     * by attribute id, plus TABLE_KEY and "MESSAGE". Any exception is printed. The caller then
     * gets null if the failure came before the rows were read, or otherwise the rows read so far.
     */
    public static ArrayList getModifyRows(Long id, String baseTableName, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, Integer repId, String baseTableKey) {
        Connection connection = null;
        ArrayList resultList = null;
        DataSet dataSet = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            ArrayList selectColumnList = new ArrayList();
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            ArrayList tableNames = new ArrayList();
            boolean relationalTypePresent = false;
            String TABLE_KEY = "OBJECT_GUID";

            //for replication management reports the table key is UNIQUE_ID
            if ("ADSMReplMgmtResult".equalsIgnoreCase(tableName)) {
                TABLE_KEY = "UNIQUE_ID";
            }
            Boolean isLockoutStatusPresent = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                // Relational (multi-valued) attributes are not selected here. Only their presence
                // is recorded, so that each row can get a placeholder in multipleValuesSids.
                if (relationalType.equals(new Integer(1))) {
                    relationalTypePresent = true;
                } else {

                    // Lockout status has no single column of its own. It is left out here, and the
                    // columns it depends on are added below.
                    if (attributeId.intValue() == 1255) {
                        isLockoutStatusPresent = true;
                        continue;
                    }
                    String table = attributeProperties.getProperty("TABLE_NAME");
                    if (table != null) {
                        Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                        selectColumnList.add(column);
                    }
                    // Each extra table is joined only once, and the base table is never joined to
                    // itself.
                    if (table != null && !tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                        tableNames.add(table);
                    }
                }
            }

            if (isLockoutStatusPresent) {
                UserHandler.fillLockoutStatusDependentColumns(selectColumnList, tableNames, baseTableName);
            }

            Join join = new Join(baseTable, Table.getTable(tableName), new String[]{TABLE_KEY}, new String[]{TABLE_KEY}, 2);

            // For reports 528 and 529 the result table is joined through a custom join. The row
            // key then comes from baseTableKey. TABLE_KEY must be reassigned before guidColumn is
            // built below.
            if (Arrays.asList(new Integer[]{528, 529}).contains(repId)) {
                Column resultTableColumn = Column.getColumn(tableName, TABLE_KEY);
                join = getResutTableCustomJoin(resultTableColumn, baseTableName, baseTableKey);
                TABLE_KEY = baseTableKey;
            }

            query.addJoin(join);

            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                // Extra attribute tables are joined to the base table on UNIQUE_ID, not on
                // TABLE_KEY.
                join = new Join(baseTable, Table.getTable(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
                query.addJoin(join);
            }

            //Select result table columns
            Column guidColumn = Column.getColumn(baseTableName, TABLE_KEY);
            Column msgColumn = Column.getColumn(tableName, "MESSAGE");
            // The key column may already be one of the selected attributes. The check keeps it
            // from being selected twice, and indexOf below finds its position either way.
            if (!selectColumnList.contains(guidColumn)) {
                selectColumnList.add(guidColumn);
            }
            selectColumnList.add(msgColumn);

            query.addSelectColumns(selectColumnList);

            Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), id, 0);
            if (crit != null) {
                generationCriteria = generationCriteria.and(crit);
            }

            query.setCriteria(generationCriteria);
            // A startIndex of -1 means no paging, so every matching row is returned.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            if (sortColumn == null) {
                sortColumn = Column.getColumn(tableName, "REPORT_GENERATION_ID");
            }
            SortColumn sort = new SortColumn(sortColumn, ascending);
            query.addSortColumn(sort);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            resultList = new ArrayList();
            while (dataSet.next()) {
                Hashtable resultTable = new Hashtable();
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProperties = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (relationalType.equals(new Integer(1))) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");

                        //Handling Account Status field specially
                        if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                            if (isLocked) {
                                lockoutStatus = "report.user.account_status.locked";
                            }
                            resultTable.put(attributeId, lockoutStatus);
                        } else if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            if (attributeId.toString().equalsIgnoreCase("1089")) {
                                obj = StrUtil.getNameFromDN(obj.toString());
                            }
                            if (attributeId.toString().equalsIgnoreCase("1215")) {
                                if (obj != null) {
                                    if (obj.equals("2147483648")) {
                                        obj = rb.getString("admp.mgmt.bulk_user_mgmt.remote_mailbox.remoteusermailbox");
                                    } else if (obj.equals("128")) {
                                        obj = rb.getString("admp.mgmt.bulk_user_mgmt.remote_mailbox.mailuser");
                                    }
                                }
                            }
                            resultTable.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                        }
                    }
                }
                // Positions in the data set are one-based, so each index into selectColumnList is
                // shifted by one.
                Object guid = dataSet.getValue(selectColumnList.indexOf(guidColumn) + 1);
                String message = (String) dataSet.getValue(selectColumnList.indexOf(msgColumn) + 1);
                if (guid != null) {
                    resultTable.put(TABLE_KEY, guid.toString());
                }
                if (message != null) {
                    resultTable.put("MESSAGE", message);
                }
                // The empty Hashtable is filled later with the multi-valued attributes of this
                // guid.
                if (relationalTypePresent) {
                    multipleValuesSids.put(guid, new Hashtable());
                }
                resultList.add(resultTable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    /**
     * This is the JSON form of getModifyRows, with three differences. Missing values and messages
     * become "-". Values are stored raw, without UI customization. The key is always stored under
     * "OBJECT_GUID", even when TABLE_KEY is UNIQUE_ID or baseTableKey.
     */
    public static JSONArray getModifyRowsJSON(Long id, int repId, String baseTableName, String baseTableKey, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, JSONObject multipleValuesSids, Criteria crit) {
        Connection connection = null;
        JSONArray resultList = new JSONArray();
        DataSet dataSet = null;
        try {

            String TABLE_KEY = "OBJECT_GUID";
            // Replication reports are detected by report id here, not by result table name.
            if (ReplicationUtil.isReplicationReport(repId)) {
                TABLE_KEY = "UNIQUE_ID";
            }

            ArrayList selectColumnList = new ArrayList();
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            ArrayList tableNames = new ArrayList();
            boolean relationalTypePresent = false;
            System.out.println("baseTableName : " + baseTableName + ", tableName : " + tableName);
            Boolean isLockoutStatusPresent = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                if (relationalType.equals(new Integer(1))) {
                    relationalTypePresent = true;
                } else {
                    if (attributeId.intValue() == 1255) {
                        isLockoutStatusPresent = true;
                        continue;
                    }
                    String table = attributeProperties.getProperty("TABLE_NAME");
                    if (table != null) {
                        Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                        selectColumnList.add(column);
                    }
                    if (table != null && !tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                        tableNames.add(table);
                    }
                }
            }

            if (isLockoutStatusPresent) {
                UserHandler.fillLockoutStatusDependentColumns(selectColumnList, tableNames, baseTableName);
            }

            Join join = new Join(baseTable, Table.getTable(tableName), new String[]{TABLE_KEY}, new String[]{TABLE_KEY}, 2);

            // Reports 11008 and 11009 play the same role here that 528 and 529 play in
            // getModifyRows.
            if (Arrays.asList(new Integer[]{11008, 11009}).contains(repId)) {
                Column resultTableColumn = Column.getColumn(tableName, TABLE_KEY);
                join = getResutTableCustomJoin(resultTableColumn, baseTableName, baseTableKey);
                TABLE_KEY = baseTableKey;
            }

            query.addJoin(join);

            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                join = new Join(baseTable, Table.getTable(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
                query.addJoin(join);
            }

            //Select result table columns
            Column guidColumn = Column.getColumn(baseTableName, TABLE_KEY);
            Column msgColumn = Column.getColumn(tableName, "MESSAGE");
            if (!selectColumnList.contains(guidColumn)) {
                selectColumnList.add(guidColumn);
            }
            selectColumnList.add(msgColumn);

            query.addSelectColumns(selectColumnList);

            Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), id, 0);
            if (crit != null) {
                generationCriteria = generationCriteria.and(crit);
            }

            query.setCriteria(generationCriteria);
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            if (sortColumn == null) {
                sortColumn = Column.getColumn(tableName, "REPORT_GENERATION_ID");
            }
            SortColumn sort = new SortColumn(sortColumn, ascending);
            query.addSortColumn(sort);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                JSONObject resultTable = new JSONObject();
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProperties = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (relationalType.equals(new Integer(1))) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");

                        //Handling Account Status field specially
                        if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                            if (isLocked) {
                                lockoutStatus = "report.user.account_status.locked";
                            }
                            resultTable.put(attributeId.toString(), lockoutStatus);
                        } else if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultTable.put(attributeId.toString(), obj);
                        } else {
                            resultTable.put(attributeId.toString(), "-");
                        }
                    }
                }
                Object guid = dataSet.getValue(selectColumnList.indexOf(guidColumn) + 1);
                String message = (String) dataSet.getValue(selectColumnList.indexOf(msgColumn) + 1);
                if (guid != null) {
                    resultTable.put("OBJECT_GUID", guid.toString());
                }
                if (message != null) {
                    resultTable.put("MESSAGE", message);
                } else {
                    resultTable.put("MESSAGE", "-");
                }
                if (relationalTypePresent) {
                    // The key is cast to String, so the key column must hold String values when
                    // relational attributes are present.
                    multipleValuesSids.put((String) guid, new JSONObject());
                }
                resultList.put(resultTable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    /**
     * Results are keyed by column name, not by attribute id. If one attribute fails, the error is
     * printed and the remaining attributes are still filled.
     */
    public static void fillResultForAPI(DataSet dataSet, Properties result, ArrayList attributeList) {
        for (int i = 0; (attributeList != null) && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(1))) {
                    String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                    if (dataSet.getValue(columnName) != null) {
                        Object obj = dataSet.getValue(columnName);
                        result.put(columnName, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to viewOf "default" and to export mode.
     */
    public static void fillResult(DataSet dataSet, Hashtable result, ArrayList attributeList) {
        fillResult(dataSet, result, attributeList, "default");
    }

    public static void fillResult(DataSet dataSet, Hashtable result, ArrayList attributeList, String viewOf) {
        fillResult(dataSet, result, attributeList, viewOf, true);
    }

    /**
     * Fills result with one display value per non-relational attribute, keyed by attribute id.
     * Each attribute has its own try block, so a failure leaves only that attribute unset.
     */
    public static void fillResult(DataSet dataSet, Hashtable result, ArrayList attributeList, String viewOf, Boolean isExport) {

        for (int i = 0; (attributeList != null) && (i < attributeList.size()); i++) {
            try {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(CommonUtil.ADMIN_LOGIN_ID);
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(1))) {
                    String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                    // NTFS_PERMISSION columns are skipped entirely and get no entry, not even a
                    // default.
                    if (!columnName.equalsIgnoreCase("NTFS_PERMISSION")) {
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        // Attribute 6058 reads its value from the WMI_NAME column instead of its
                        // configured column.
                        if (attributeId.equals(6058)) {
                            columnName = "WMI_NAME";
                        }
                        // These two attributes hold a Long file time that is converted to a date
                        // string. When no value is stored, they get an empty string instead of the
                        // default value.
                        if (attributeId.intValue() == 74211 || attributeId.intValue() == 74212) {
                            Long timeObj = (Long) dataSet.getValue(columnName);
                            String attrVal = "";
                            if (timeObj != null) {
                                attrVal = DateTimeUtil.getDateFromFileTime(timeObj, CommonUtil.ADMIN_LOGIN_ID);
                            }
                            result.put(attributeId, attrVal);
                        } else {

                            if (attributeId.intValue() == 1255) {
                                boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                                String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                                if (isLocked) {
                                    lockoutStatus = "report.user.account_status.locked";
                                }
                                result.put(attributeId, lockoutStatus);
                            } else if (dataSet.getValue(columnName) != null) {

                                Object obj = dataSet.getValue(columnName);
                                if (attributeId.toString().equalsIgnoreCase("1089")) {
                                    obj = StrUtil.getNameFromDN(obj.toString());
                                }
                                // Attributes 1150 and 1033 are customized only for on-screen
                                // views. The O365 risk date-time columns are customized only for
                                // export. A value can go through at most one of these two steps.
                                if (!isExport && (attributeId.equals(1150) || attributeId.equals(1033))) {
                                    obj = ExportUtil.fieldCustomization(attributeId, obj.toString(), rb, CommonUtil.ADMIN_LOGIN_ID, false);
                                }
                                if (isExport && (Arrays.asList(O365RiskReportUtil.O365_RISK_DATE_TIME_COLS_ATTRIBUTE_IDS).contains(attributeId))) {
                                    obj = ExportUtil.fieldCustomization(attributeId, obj.toString(), rb, CommonUtil.ADMIN_LOGIN_ID, false);
                                }

                                result.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                            } else if ((dataSet.getValue(columnName) == null) && (columnName.equalsIgnoreCase("BITLOCKER_STATUS"))) {
                                // no stored BitLocker status is shown as disabled
                                result.put(attributeId, "admp.reports.user.customized_column_values.Disabled");
                            } else {
                                // This is reached when the column holds no value and is not
                                // BITLOCKER_STATUS.
                                fillDefaultValue(attributeId, columnName, result, null, viewOf);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * All ACEs
	 * @param listener
	 * @param generationId
	 * @param tableName
	 * @param attributeList
	 * @param attributeProp
	 * @param ascending
	 * @param startIndex
	 * @param numOfObjects
	 * @param multipleValuesSids
	 * @param crit
	 * @param tableKey
	 * @return
	 */
	public static ArrayList getACERows(AbstractListener listener, Long generationId, String tableName,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String tableKey){
		// Non-export form. rb may be null here because fillAceRowResult reads rb only when
		// isStdModeExport is true.
		return getACERows(listener, generationId, tableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, crit, tableKey, false, null);
	}

	/**
	 * All ACEs for std mode export
	 * @param listener
	 * @param generationId
	 * @param tableName
	 * @param attributeList
	 * @param attributeProp
	 * @param ascending
	 * @param startIndex
	 * @param numOfObjects
	 * @param multipleValuesSids
	 * @param crit
	 * @param tableKey
	 * @param isStdModeExport
	 * @param rb
	 * @return
	 */
	public static ArrayList getACERows(AbstractListener listener, Long generationId, String tableName,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String tableKey, boolean isStdModeExport, AdventNetResourceBundle rb){
		Connection 		connection = null;
		ArrayList		resultList = null;
		DataSet 		dataSet = null;
		try{
			ArrayList selectColumnList = new ArrayList();
			Table baseTable = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			ArrayList tableNames = new ArrayList();
			boolean isMember = false;
			for(int i=0;i < attributeList.size();i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				String ldapName = (String)attributeProperties.get("ATTRIB_LDAP_NAME");
				// Member attributes of relational type 1 are not selected as columns. For report
				// 957 their values are gathered afterwards through multipleValuesSids.
				if(relationalType.equals(new Integer(1)) && ldapName.equalsIgnoreCase("member")){
					isMember = true;
					continue;
				}
				String table = attributeProperties.getProperty("TABLE_NAME");
				if(table ==null || relationalType.equals(new Integer(1))){
					// Changes the caller's Properties in place. Once set to 0, fillAceRowResult
					// reads the attribute as a plain column instead of skipping it.
					attributeProperties.put("RELATIONAL_TYPE",new Integer(0));
				}
				Column column = new Column(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}else{
					// Removes a duplicate column from the caller's attributeList, so the list is
					// shorter afterwards. The i-- keeps the element that shifts into slot i from
					// being skipped.
					attributeList.remove(i);
					i--;
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			ArrayList onClickTextAttributeList = getOnClickTextAttributes(listener.onClickText);
			for(int i =0;onClickTextAttributeList !=null && i < onClickTextAttributeList.size(); i++){
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");
				// Onclick attributes on ADSMFolderDetails are redirected to the sort attribute's
				// table. attributeProp must then be non-null.
				if(table.equalsIgnoreCase("ADSMFolderDetails")){
					table = attributeProp.getProperty("TABLE_NAME");
				}
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = Column.getColumn(table, columnName);
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			for(int i=0;i < tableNames.size();i++){
				String table = (String)tableNames.get(i);
				// Every collected table is joined to the base table on tableKey, so each one must
				// have that column. Report 957 uses join type 2 and every other report uses 1.
				Join join = new Join(baseTable, new Table(table), new String[] {tableKey}, new String[] {tableKey}, (listener.reportId.intValue() == 957 ? 2 : 1));
				query.addJoin(join);	
			}

			Column keyColumn = Column.getColumn(listener.baseTableName, tableKey);
			// The key column is always selected so it can be read back by position below.
			if(!selectColumnList.contains(keyColumn)){
				selectColumnList.add(keyColumn);
			}
			Column keyColumn1 = Column.getColumn(listener.baseTableName, "OBJECT_GUID");
			if(listener.reportId.intValue() == 957){
				// Added without a duplicate check. Its position is read back at the OBJECT_GUID
				// lookup below.
				selectColumnList.add(keyColumn1);
			}
			query.addSelectColumns(selectColumnList);
			query.setDistinct(true);

			Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, 0);
			if(crit != null){
				generationCriteria = generationCriteria.and(crit);
			}
			query.setCriteria(generationCriteria);
			// A startIndex of -1 means no paging. Otherwise rows start at startIndex and at most
			// numOfObjects are returned.
			if(startIndex != -1){
				query.setRange(new Range(startIndex, numOfObjects));
			}
			// No sort is added when attributeProp or its TABLE_NAME is null.
			if(attributeProp != null && attributeProp.getProperty("TABLE_NAME") != null){
				SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);
				query.addSortColumn(sortcolumn);
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			// Created only after the query succeeds. A failure before this point returns null.
			resultList = new ArrayList();
			while(dataSet.next()){
				Hashtable resultTable = new Hashtable();
				fillAceRowResult(dataSet, resultTable, attributeList, isStdModeExport, rb);
				fillResult(dataSet, resultTable, onClickTextAttributeList);
				// DataSet positions are 1-based, hence the +1. For example, a key at list index 2
				// is read as column 3.
				Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn)+1);
				if(guid != null){
					resultTable.put(tableKey, guid);
				}
				if(listener.reportId.intValue() == 957){
					Object objGuid = dataSet.getValue(selectColumnList.indexOf(keyColumn1)+1);
					resultTable.put("OBJECT_GUID", objGuid);
					if(isMember){
						// Registers each object guid with an empty table for the multi-value
						// lookup that runs after the loop.
						multipleValuesSids.put(objGuid, new Hashtable());
					}
				}
				fillOnClickText(listener.onClickText, resultTable);
				resultList.add(resultTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// Runs after the connection is closed and even if the query failed. It uses attributeList
		// after duplicates have been removed.
		if(listener.reportId.intValue() == 957){
			ArrayList attribList = new ArrayList();
			for(int i=0;i < attributeList.size();i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				String ldap = (String)attributeProperties.get("ATTRIB_LDAP_NAME");
				// Selects member attributes by LDAP name only, whatever their relational type.
				if(ldap.equalsIgnoreCase("member")){
					attribList.add(attributeProperties);
				}
			}
			ReportHandler.getMultipleValues(attribList, multipleValuesSids, "OBJECT_GUID", null);
			getCustomizedMultipleValues(multipleValuesSids);
		}
		return resultList;
	}

	/**
	 * Counts the rows getACERows would match, ignoring paging and sorting. Unlike getACERows, it
	 * also joins filterTableNames and baseTableName. It mutates attributeList in the same way.
	 */
	public static Integer getACERowsCount(AbstractListener listener, Long generationId, String tableName,String baseTableName,ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, String tableKey, ArrayList filterTableNames, boolean isStdModeExport, AdventNetResourceBundle rb){
		// 0 is returned if the count fails.
		Integer count = 0;
		try{
			ArrayList selectColumnList = new ArrayList();
			Table baseTable = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			ArrayList tableNames = new ArrayList();
			tableNames.addAll(filterTableNames);
			if(!tableNames.contains(baseTableName)){
				tableNames.add(baseTableName);
			}
			boolean isMember = false;
			for(int i=0;i < attributeList.size();i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				String ldapName = (String)attributeProperties.get("ATTRIB_LDAP_NAME");
				if(relationalType.equals(new Integer(1)) && ldapName.equalsIgnoreCase("member")){
					isMember = true;
					continue;
				}
				String table = attributeProperties.getProperty("TABLE_NAME");
				if(table ==null || relationalType.equals(new Integer(1))){
					attributeProperties.put("RELATIONAL_TYPE",new Integer(0));
				}
				Column column = new Column(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}else{
					attributeList.remove(i);
					i--;
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			ArrayList onClickTextAttributeList = getOnClickTextAttributes(listener.onClickText);
			for(int i =0;onClickTextAttributeList !=null && i < onClickTextAttributeList.size(); i++){
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");
				if(table.equalsIgnoreCase("ADSMFolderDetails")){
					table = attributeProp.getProperty("TABLE_NAME");
				}
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = Column.getColumn(table, columnName);
				if(!selectColumnList.contains(column)){
					selectColumnList.add(column);
				}
				if(!tableNames.contains(table)){
					tableNames.add(table);
				}
			}
			for(int i=0;i < tableNames.size();i++){
				String table = (String)tableNames.get(i);
				Join join = new Join(baseTable, new Table(table), new String[] {tableKey}, new String[] {tableKey}, (listener.reportId.intValue() == 957 ? 2 : 1));
				query.addJoin(join);	
			}
			Column keyColumn = Column.getColumn(listener.baseTableName, tableKey);
			if(!selectColumnList.contains(keyColumn)){
				selectColumnList.add(keyColumn);
			}
			Column keyColumn1 = Column.getColumn(listener.baseTableName, "OBJECT_GUID");
			if(listener.reportId.intValue() == 957){
				selectColumnList.add(keyColumn1);
			}
			// Only the count of the key column is selected. The attribute loops above matter here
			// only for the joins they add.
			query.addSelectColumn(keyColumn.count());
			Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, 0);
			if(crit != null){
				generationCriteria = generationCriteria.and(crit);
			}
			query.setCriteria(generationCriteria);
			count = DBUtil.getCount(query);
		}catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Fills result with display values keyed by ATTRIB_ID. Null columns leave no entry. Relational
	 * type 1 and NTFS_PERMISSION attributes are skipped. Each attribute has its own try, so one
	 * failure does not drop the rest of the row.
	 */
	public static void fillAceRowResult(DataSet dataSet, Hashtable result, ArrayList attributeList, boolean isStdModeExport, AdventNetResourceBundle rb){
		for(int i=0;attributeList != null && i < attributeList.size();i++){
			try{
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				if(relationalType.equals(new Integer(1))){
					continue;
				}
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				if(columnName.equalsIgnoreCase("NTFS_PERMISSION")){
					continue;
				}
				Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				if(dataSet.getValue(columnName) != null){
					Object obj = dataSet.getValue(columnName);
					String value = ListenerUtil.getUICustomizedValues(attributeId, obj);
					//Std mode export shows Allow / Deny text instead of the access mask value
					if(columnName.startsWith("ACCESS_MASK_") && isStdModeExport && value != null && !value.equalsIgnoreCase("-")){
						// "1" becomes the allow text. Any other value except "-" becomes the deny
						// text.
						if(value.equalsIgnoreCase("1")){
							value = rb.getString("admp.common.permission.text_allow");
						}else{
							value = rb.getString("admp.common.permission.text_deny");
						}
					}
					result.put(attributeId, value);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Share permissions of a share location
	 * @param folderLocation
	 * @param generationId
	 * @param permType
	 * @param rb
	 * @return
	 */
	public static ArrayList getSharePermissions(String folderLocation, String generationId, String permType, AdventNetResourceBundle rb){
		// Permission details are stored in one table per generation, named with the generation id
		// as suffix.
		String tableName = "ADSMSharePermissionDetails_"+generationId;
		String resultTable = "ADSMShareReportResult";
		String baseTable = "ADSMShareGeneralDetails";
		ArrayList resultList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "SHARE_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSION_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "SECURITY_PRINCIPAL"));
			sq.addSelectColumn(Column.getColumn(tableName, "ACE_TYPE"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSIONS"));
			sq.addSelectColumn(Column.getColumn(tableName, "APPLIES_TO"));
			sq.addSelectColumn(Column.getColumn(tableName, "TRUSTEE_SID"));
			sq.addSelectColumn(Column.getColumn(tableName, "INHERITED_ACE"));
			// The boolean is the ascending flag, so principals are sorted in descending order.
			SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, "SECURITY_PRINCIPAL"), false);
			sq.addSortColumn(sortcolumn);
			Join join = new Join(Table.getTable(tableName), Table.getTable(baseTable), new String[]{"SHARE_ID"} , new String[]{"SHARE_ID"}, 1);
			sq.addJoin(join);
			Join join1 = new Join(Table.getTable(baseTable), Table.getTable(resultTable), new String[]{"SHARE_ID"} , new String[]{"SHARE_ID"}, 1);
			sq.addJoin(join1);
			Criteria c = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"), generationId, 0);
			c = c.and(new Criteria(Column.getColumn(tableName,"PERMISSION_TYPE"), permType, 0));
			c = c.and(new Criteria(Column.getColumn(tableName,"PERMISSIONS"), " ", 1));
			c = c.and(new Criteria(Column.getColumn(baseTable,"LOCATION"), folderLocation, 0));
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()){
				// Only columns of the permission table are read from each row.
				Iterator iterator = dataObject.getRows(tableName);
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					Properties prop = new Properties();
					prop.setProperty("ACE_TYPE", (String)row.get("ACE_TYPE"));
					prop.setProperty("SECURITY_PRINCIPAL", (String)row.get("SECURITY_PRINCIPAL"));
					prop.setProperty("TRUSTEE_SID", (String)row.get("TRUSTEE_SID"));
					prop.setProperty("PERMISSIONS", splitPermissions(row.get("PERMISSIONS"), rb));
					prop.setProperty("APPLIES_TO", (String)row.get("APPLIES_TO"));
					prop.setProperty("INHERITED_ACE", (String)row.get("INHERITED_ACE"));
					resultList.add(prop);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Turns stored permission keys into resource-bundle text. A List is joined with ", ". A String
	 * is split on backslashes, and each part is looked up and rejoined with backslashes. For
	 * example, "A\B" becomes rb(A) + "\" + rb(B). Any other type, including null, returns "".
	 */
	public static String splitPermissions(Object object, AdventNetResourceBundle rb){
		String permissionStr = "";
		if(object instanceof List){
			ArrayList permList = (ArrayList)object;
			StringBuffer permissionsBuffer = new StringBuffer();
			for(int j=0;j<permList.size();j++){
				if(j > 0){
					permissionsBuffer.append(", ");
				}
				String temp = (String)permList.get(j);
				temp = rb.getString(temp);
				temp = temp.trim();
				if(temp.startsWith(" ")){
					temp = temp.substring(1, temp.length());
				}
				permissionsBuffer.append(temp);
			}
			permissionStr = permissionsBuffer.toString();
		}else if(object instanceof String){
			String permString = (String)object;
			// StringTokenizer skips empty tokens, so "A\\B" yields two parts and the empty segment
			// is dropped.
			StringTokenizer permList = new StringTokenizer(permString, "\\");
			int count = permList.countTokens();
			StringBuffer permissions = new StringBuffer();
			for(int k=0;k<count;k++){
				if(k > 0){
					permissions.append("\\");
				}
				String perm = permList.nextToken();
				perm = rb.getString(perm);
				permissions.append(perm);
			}
			permissionStr = permissions.toString();
		}else{
			System.out.println("Not matched with any java objects listed above");
		}
		return permissionStr;
	}

	/**
	 * All Shares
	 * @param inputId
	 * @param genId
	 * @param crit
	 * @param sortAttributeProp
	 * @param isAscending
	 * @param attributeList
	 * @return
	 */
	public static ArrayList getShares(Long inputId, Long genId, Criteria crit, Properties sortAttributeProp, boolean isAscending, ArrayList attributeList){
		String resultTable = "ADSMShareReportResult";
		String baseTable = "ADSMShareGeneralDetails";
		ArrayList resultList = new ArrayList();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
			sq.addSelectColumn(Column.getColumn(baseTable, "SHARE_ID"));
			for(int i=0;i < attributeList.size();i++){
				Properties attribProperties = (Properties)attributeList.get(i);
				sq.addSelectColumn(Column.getColumn(baseTable, attribProperties.getProperty("ATTRIB_COLUMN_NAME")));
			}
			// Defaults to LOCATION in ascending order. A given sort attribute replaces this
			// default, including its own direction.
			SortColumn sortColumn = new SortColumn(Column.getColumn(baseTable, "LOCATION"), true);
			if(sortAttributeProp != null){
				sortColumn = new SortColumn(Column.getColumn(sortAttributeProp.getProperty("TABLE_NAME"),sortAttributeProp.getProperty("ATTRIB_COLUMN_NAME")),isAscending);
			}
			sq.addSortColumn(sortColumn);
			Join join = new Join(Table.getTable(baseTable), Table.getTable(resultTable), new String[]{"SHARE_ID"} , new String[]{"SHARE_ID"}, 1);
			sq.addJoin(join);
			Criteria c = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"), genId, 0);
			c = c.and(new Criteria(Column.getColumn(resultTable, "INPUT_ID"), inputId, 0));
			c = c.and(crit);
			sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows(baseTable);
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					Properties prop = new Properties();
					// Each row's SHARE_ID is always stored as a string, alongside the requested
					// attributes.
					prop.setProperty("SHARE_ID", row.get("SHARE_ID").toString());
					for(int i=0; i < attributeList.size();i++){
						Properties attribprops = (Properties)attributeList.get(i);
						// The two user-count columns are not strings in the row, so they are
						// converted with toString. All other columns are cast to String.
						if(attribprops.getProperty("ATTRIB_COLUMN_NAME").equals("MAX_USER_COUNT") || attribprops.getProperty("ATTRIB_COLUMN_NAME").equals("CURRENT_USER_COUNT")){
							prop.setProperty(attribprops.getProperty("ATTRIB_COLUMN_NAME"), row.get(attribprops.getProperty("ATTRIB_COLUMN_NAME")).toString());
						}else{
							prop.setProperty(attribprops.getProperty("ATTRIB_COLUMN_NAME"), (String)row.get(attribprops.getProperty("ATTRIB_COLUMN_NAME")));
						}
					}
					resultList.add(prop);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * All shares
	 * @param attributeList
	 * @param listener
	 * @param rb
	 * @return
	 */
	public static ArrayList getSharesRows(ArrayList attributeList, AbstractListener listener, AdventNetResourceBundle rb){
		Connection 		connection = null;
		ArrayList		resultList = null;
		DataSet 		dataSet = null;
		try{
			SelectQuery sq = listener.getSelectQuery(attributeList, null, null);
			sq.setRange(new Range(0, 1000));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			resultList = new ArrayList();
			while(dataSet.next()){
				Hashtable resultTable = new Hashtable();
				for(int i=0;attributeList != null && i < attributeList.size();i++){
					try{
						Properties attributeProperties = (Properties)attributeList.get(i);
						String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
						if(dataSet.getValue(columnName) != null){
							Object obj = dataSet.getValue(columnName);
							if(columnName.equalsIgnoreCase("PERMISSIONS")){
								// The customized value is passed through splitPermissions, so its
								// backslash-separated keys are localized.
								resultTable.put(attributeId, splitPermissions(ListenerUtil.getUICustomizedValues(attributeId, obj), rb));
							}
							else {
								resultTable.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
							}
						}else{
							// A null PERMISSIONS value is stored as "", so that key is always
							// present. Other null columns leave no entry.
							if(columnName.equalsIgnoreCase("PERMISSIONS"))
								resultTable.put(attributeId, "");
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				resultList.add(resultTable);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return resultList;
	}

	/**
	 * Delegates with null as the last argument.
	 */
	public static JSONObject getReportResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams){
		return getReportResultRows(loginId, reportId, generationId, reqParams, null);
	}

    /**
     * Parses each {id,table,column[,field]} placeholder into an attribute object, and takes the
     * action name from the text before the first "(". For example, "show({12,T,C})" gives action
     * "show" and one entry with ATTRIB_ID 12.
     */
    public static JSONObject getOnClickTextAttribsJSON(String onClickText){
        JSONObject hash = new JSONObject();
        JSONArray list = new JSONArray(); 
        try
        {
            // Null or empty text returns an empty object with no onClickJSON key.
            if(onClickText == null || onClickText.equalsIgnoreCase(""))
            {
                return hash;
            }
            int from = 0;
            int index = -1;
            // A placeholder with fewer than three comma-separated parts, or without a closing
            // brace, throws inside this loop. The catch then returns the object with no keys.
            while((index = onClickText.indexOf("{",from)) != -1)
            {
                // from is left on the closing brace, which is safe because the next search looks
                // for "{".
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index+1, from);
                StringTokenizer token = new StringTokenizer(ids,",");
                JSONObject j = new JSONObject();
                j.put("ATTRIB_ID",new Integer(token.nextToken()));
                j.put("TABLE_NAME",token.nextToken());
                j.put("ATTRIB_COLUMN_NAME",token.nextToken());
                if(token.hasMoreTokens()){
                    j.put("FIELD_NAME",token.nextToken());
                }
                // Entries parsed from onClick text are always given relational type 0.
                j.put("RELATIONAL_TYPE",new Integer(0));
                list.put(j);
            }
            hash.put("onClickJSON",list);
            // Text without "(" throws here, after onClickJSON was stored, so the object keeps
            // onClickJSON but has no action.
            String action = onClickText.substring(0,onClickText.indexOf("(",0));
            hash.put("action", action);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return hash;
      }

    /**
     * Appends the generation id as one more quoted argument, just before the last character of the
     * filled text. For example, "show('a')" with id 42 becomes "show('a','42')".
     */
    public static void fillOnClickText(String onClickText,JSONObject result,Long generationId){
        try
        {
            fillOnClickText(onClickText,result);
            // If the text was null or empty, ONCLICK_TEXT was never set and this throws. The catch
            // leaves result unchanged.
            String onClkText = result.getString("ONCLICK_TEXT");
            onClkText =  new StringBuilder(onClkText).insert(onClkText.length()-1,",\'"+generationId+"\'").toString();;
            result.put("ONCLICK_TEXT", onClkText);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each placeholder with the script-escaped value that result holds under the
     * placeholder's first part, and keeps all text between placeholders.
     */
    public static void fillOnClickText(String onClickText,JSONObject result)
    {
        try 
        {
            if(onClickText == null || onClickText.equalsIgnoreCase(""))
            {
                return;
            }
            String s = "";
            int from = 0;
            int index = -1;
            while((index = onClickText.indexOf("{",from)) != -1)
            {
                s += onClickText.substring(from, index);
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index+1, from);
                // Only the part before the first comma is used as the key. A placeholder with no
                // comma throws.
                String id = ids.substring(0,ids.indexOf(","));
                // The value must be a String present in result. Otherwise the exception is caught
                // and ONCLICK_TEXT is not written.
                String tmp = (String)result.get(id);
                s += ClientUtil.scriptEscape(tmp);
                // Moves past the closing brace so the brace is not copied into the output.
                from++;
            }
            s += onClickText.substring(from);
            result.put("ONCLICK_TEXT", s);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same substitution as fillOnClickText and writes the same ONCLICK_TEXT key.
     */
    public static void fillOnClickParams(String onClickText,JSONObject result)
    {
        try 
        {
            if(onClickText == null || onClickText.equalsIgnoreCase(""))
            {
                return;
            }
            String s = "";
            int from = 0;
            int index = -1;
            while((index = onClickText.indexOf("{",from)) != -1)
            {
                s += onClickText.substring(from, index);
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index+1, from);
                String id = ids.substring(0,ids.indexOf(","));
                String tmp = (String)result.get(id);
                s += ClientUtil.scriptEscape(tmp);
                from++;
            }
            s += onClickText.substring(from);
            result.put("ONCLICK_TEXT", s);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds one page of rows plus the total count. On any exception the stack trace is printed
     * and the object is returned holding only the keys set so far. resultRows and
     * multipleValuesSids are added only at the end.
     */
    public static JSONObject getReportResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams, HttpServletRequest request)
    {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            JSONObject resultTable = new JSONObject();
            try
            {
                // The view defaults to "Default", and every later check compares it
                // case-insensitively with "default".
                String viewOf = "Default";
                if(request.getParameter("params")!=null){
                	JSONObject params = new JSONObject(request.getParameter("params"));
                	if(params.has("viewOf")&&params.get("viewOf")!=null)
                	viewOf = (String) params.get("viewOf");
                }
                JSONObject dbFilterDetails = null;
                if(reqParams.has("dbFilterDetails") && reqParams.get("dbFilterDetails") != null)
            	{
            		dbFilterDetails = new JSONObject(reqParams.getString("dbFilterDetails"));
            	}
                JSONArray resultRows = new JSONArray();
                JSONObject multipleValuesSids = new JSONObject();
                Row reportRow = ReportHandler.getReportDetailsRow(reportId);
                String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
                String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
                Boolean isTempTableResult = Boolean.FALSE;
                String className = (String) reportRow.get("CLASS_NAME");
                // The report class must expose a static getReportFilterCriteria, because it is
                // later invoked with a null target.
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
                JSONArray attributeList = reqParams.getJSONArray("columns");
                // The listener may replace the base table used for joins.
                HashMap modifiedData = listener.updateAttributeList(generationId, reportId, request, attributeList);
                if (modifiedData != null && modifiedData.containsKey("baseTableName")) {
                    baseTableName = (String) modifiedData.get("baseTableName");
                }
                JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
                ArrayList columnList = new ArrayList();
                Boolean intersect = false;
                if(request.getParameter("intersect") != null && request.getParameter("intersect").equalsIgnoreCase("true"))
                	intersect = true;
              
                // For generation-specific results, the key column depends on whether the resolved
                // table name starts with RDH_.
                if(ReportHandler.useTableName(resultTableName))
                {
                    resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                    isTempTableResult = Boolean.TRUE;
                    if(resultTableName.startsWith("RDH_"))
                    {
                        TABLE_KEY = "UNIQUE_ID";
                    }
                }
                else
                {
                    TABLE_KEY = "OBJECT_GUID";
                }
                boolean isRelationTypeExists = false;
                ArrayList tableNames = new ArrayList();
                tableNames.add(baseTableName);
                Hashtable<String,ArrayList<JSONObject>> linkedAttributes = new Hashtable<String,ArrayList<JSONObject>>();
                ArrayList<Column> managerColumns = new ArrayList<>();
                Boolean isLockoutStatusPresent = false;
                for (int i = 0; i < attributeList.length() ; i++)
                {
                    JSONObject attributeProp = (JSONObject) attributeList.get(i);
                    String tableName = (String) attributeProp.get("TABLE_NAME");
                    String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
                    Integer relationalType = (Integer)  attributeProp.get("RELATIONAL_TYPE");
                    Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
                    // The manager email column is collected separately from columnList and passed
                    // to getResultRows.
                    if(ldapName != null && "manager_email".equalsIgnoreCase(ldapName)) {
                    	managerColumns.add(Column.getColumn("ManagerTable", "EMAIL_ADDRESS", "MANAGER_EMAIL"));
                    }
                    // Linked attributes are grouped by LDAP name for replaceLinkedValues, and they
                    // still go through the column checks below.
                    if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName) || (attributeId >= 2067 && attributeId <= 2070))
                    {
                        ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
                        if(attribList == null)
                        {
                            attribList = new ArrayList<JSONObject>();
                            linkedAttributes.put(ldapName,attribList);
                        }
                        attribList.add(attributeProp);
                    }

                    if(relationalType.equals(new Integer(1)))
                    {
                        isRelationTypeExists =  true;
                    }
                    else if(attributeId == 1255) 
                    {
                            // The lockout columns are added after the loop by UserHandler rather
                            // than as a plain column.
                            isLockoutStatusPresent = true;
                    }
                    else if(!((String) attributeProp.get("ATTRIB_COLUMN_NAME")).equalsIgnoreCase("NTFS_PERMISSION") && !tableName.equals(""))//This condition is for NTFS permissions
                    {
                        // Only attributes that are not relational, not lockout status, not
                        // NTFS_PERMISSION and have a table name are selected directly.
                        String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                        Column column = Column.getColumn(tableName, columnName);

				        // The preference is read for the admin login, not for the caller. The
				        // LOWER function keeps the OBJECT_GUID alias so the result key does not
				        // change.
				        if (columnName.equalsIgnoreCase("OBJECT_GUID") && (Boolean)ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI",false)) 
				        {
                            Column lowerCaseGuidCol = Column.createFunction("LOWER", new Object[] {column});
                            lowerCaseGuidCol.setDataType("CHAR");
                            lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
                            column = lowerCaseGuidCol;
                        }

                        if(!columnList.contains(column))
                        {
                          columnList.add(column);
                        }
                        if(!tableNames.contains(tableName))
                        {
                            tableNames.add(tableName);
                                }
                    }
                }
                // This must run after the loop, because it adds to the columns and tables already
                // collected.
                if(isLockoutStatusPresent) UserHandler.fillLockoutStatusDependentColumns(columnList, tableNames,baseTableName);
                Criteria crit = null;
                // reqParams carries the generation id into getColumnSearchCriteria and the
                // listener filter calls that receive it.
                reqParams.put("generationId", generationId);
                Criteria columnSearchCriteria = getColumnSearchCriteria(attributeList, reqParams, tableNames, reportId);
                if(Arrays.asList("adsmoudetails","linkedobjecttogpos").contains(listener.baseTableName.toLowerCase()))
                {
		             Long actionId = (Long) reportRow.get("ACTION_ID");
		             HttpSession session = request.getSession();
		             ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		             ArrayList domainList = ClientAuthorizationUtil.getAuthorizedDomainList(request,actionId);
					 /*OU ALONG WITH ITS SUBTREE should be excluded*/
					 HashMap ouAndExcludeMap = new HashMap();
					 // A null map adds nothing for that domain. An empty map is widened to the
					 // domain's default naming context with false.
					 for(Object domainName : domainList)
					 {
					     HashMap ouMap = HelpdeskUtil.getDelegatedEscapedOUAndExcludeMapForAction((String) domainName, actionId, authObject);
					     if(ouMap!=null)
					     {
						     if(ouMap.isEmpty())
						     {
						     	ouMap.put(DomainUtil.getDefaultNamingContext((String) domainName),false);
						     }
					         ouAndExcludeMap.putAll(ouMap);
					     }
					 }
					 Criteria ouCriteria = OUUtil.getOUCriteriaForExludedOus(listener.baseTableName,ouAndExcludeMap);
					 if(ouCriteria != null)
					 {
						 columnSearchCriteria = columnSearchCriteria==null?ouCriteria:columnSearchCriteria.and(ouCriteria);
					 }
					 if(!tableNames.contains(listener.baseTableName))
					 {
					     tableNames.add(listener.baseTableName);
					 }   
                 }
				 boolean isInputAvailableForLinkedGPOs = false;
                 Criteria rvcFilterCriteria = null;
                 if(reqParams.has("reportResultFilter") && reqParams.getJSONObject("reportResultFilter").length() != 0)
                 {
                     // Invoked reflectively; it receives the current criteria and returns the
                     // combined criteria.
                     Method getReportFilterCriteria = classToInvoke.getMethod("getReportFilterCriteria", new Class[]{Criteria.class, JSONObject.class, ArrayList.class});
                     columnSearchCriteria = (Criteria) getReportFilterCriteria.invoke(null, new Object[]{columnSearchCriteria, reqParams, tableNames});
                 }
                 if(listener != null) {
                     columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId);
                 }

                 if(listener.baseTableName.equalsIgnoreCase("LinkedObjectToGPOs"))
                 {
                    Criteria c = new Criteria(Column.getColumn("LinkedObjectToGPOs", "IS_DELETED"),Integer.valueOf(1),0);
                    columnSearchCriteria = columnSearchCriteria == null ? c :columnSearchCriteria.and(c);
                 }

               // Column search feeds crit only in the default view. Other views apply it to the
               // count query further below.
               if (columnSearchCriteria != null && viewOf.equalsIgnoreCase("default"))
                	 crit = columnSearchCriteria;

				//RVC FILTER   
				if(reqParams.has("rvcFilter") && reqParams.getJSONObject("rvcFilter").length() != 0)
                {
					// Without intersect, the RVC filter is ANDed into crit. With intersect it is
					// applied through getRvcFiltersArray instead.
					rvcFilterCriteria = listener.getReportResultFilterCriteria(null, reqParams, tableNames);
					if(!intersect)
					{
						if(crit!=null)
						{
							if(rvcFilterCriteria != null)
							crit = crit.and(rvcFilterCriteria);
						}
						else
						{
							crit = rvcFilterCriteria;
						}
					}
                }
				
				String isMemberOfOrMembers="";
				// If dbFilterDetails is present it must contain a "filters" array, or this throws.
				JSONArray dbFilters = (dbFilterDetails == null) ? null : dbFilterDetails.getJSONArray("filters");
				Criteria dbFilterCriteria = null;
				HashMap memberBasedCriteriaMap = new HashMap();
                if(dbFilters != null && !dbFilters.isEmpty())
                {
				
						HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames,rb);
						dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
						isMemberOfOrMembers = (String) dbCriteriaMap.get("isMemberOfOrMembers");
						if(crit!=null)
						{
							if(dbFilterCriteria != null)
							crit = crit.and(dbFilterCriteria);
						}
						else
						{
							crit = dbFilterCriteria;
						}
					memberBasedCriteriaMap.put("isMembersBasedListPresent", dbCriteriaMap.get("isMembersBasedListPresent"));
					memberBasedCriteriaMap.put("memberbasedCritList", dbCriteriaMap.get("memberbasedCritList"));
                }
                if(reportId.equals(522) ) // for ADSM Linked GPOs
                {
                    isInputAvailableForLinkedGPOs = isInputAvailable(generationId);
                    if(!isInputAvailableForLinkedGPOs) // if nothing is given as input then show all GPOs which are linked to some other SOM/container
                    {
                        Criteria nonEmptyLinkCrit = new Criteria(Column.getColumn("ADSMGPOLinks", "GPO_LINK_OBJECT"),"-",1);
                        crit = crit == null ? nonEmptyLinkCrit : crit.and(nonEmptyLinkCrit);
                    }
                }
				
                String RESULT_TABLE_KEY = TABLE_KEY;
                String uniqueColumn = TABLE_KEY;
                // These report ids set the key column name used by the count query, the row fetch
                // and the multiple-value lookup.
                if(reportId.intValue() == 440 || reportId.intValue() == 442) {
                    RESULT_TABLE_KEY = "UNIQUE_ID";
                    uniqueColumn = "UNIQUE_ID";
                } else if((reportId.intValue() >= 55 && reportId.intValue() <= 57) || (reportId.intValue() >= 44 && reportId.intValue() <= 50) || reportId.intValue() == 53) {
                    RESULT_TABLE_KEY = "OBJECT_ID";
                    uniqueColumn = "OBJECT_ID";
                } else if(reportId.intValue() ==  801 || reportId.intValue() ==  951 || reportId.intValue() ==  803 ) {
                     RESULT_TABLE_KEY = "SHARE_ID";
                     uniqueColumn = "SHARE_ID";
                } else if(reportId .intValue() == 957 || reportId.intValue() == 804 || reportId.intValue() == 954 || reportId.intValue() == 958) {
                     RESULT_TABLE_KEY = "ACLS_ID";
                     uniqueColumn = "ACLS_ID";
                }else if(reportId.intValue() == 6052) {
                    RESULT_TABLE_KEY = "SEARCH_ID";
                    uniqueColumn = "SEARCH_ID";
                    uniqueColumn = "SEARCH_RESULT_ID";
                }else if(reportId.intValue() == AllGPOLinksReportListener.REPORT_ID || reportId.intValue() == 529) {
                		RESULT_TABLE_KEY = "COMBINED_GUID";
                		uniqueColumn = "COMBINED_GUID";
                }
                resultTable.put("uniqueColumn",uniqueColumn);

                SelectQuery sq = null;
                JSONArray rvcFiltersArray = new JSONArray();
                // Branch order matters: intersect takes precedence over the report-specific,
                // replication and temp-table count queries.
                if(intersect)
                {
                	rvcFiltersArray = listener.getRvcFiltersArray(reqParams);
                	sq = getIntersectCountSQ(generationId,resultTableName,RESULT_TABLE_KEY,rvcFiltersArray,isTempTableResult,viewOf);
                }
                else if(reportId.intValue() == 6052) {
                    sq = getCountSQ(crit,generationId,resultTableName,tableNames,RESULT_TABLE_KEY,uniqueColumn,baseTableName,new Hashtable());
                } 
                else if(ReplicationUtil.isReplicationReport(reportId)) {
                   sq = getCountSQ(crit,generationId,resultTableName,tableNames,RESULT_TABLE_KEY);
                 } else if(isTempTableResult) { //is AdvancedDQueryReport
                    // The generation is already fixed by the table name resolved from it, so null
                    // is passed in its place.
                    sq = getCountSQ(crit,null,resultTableName,tableNames,RESULT_TABLE_KEY,Boolean.TRUE,isMemberOfOrMembers, memberBasedCriteriaMap,viewOf);
                } else  { 
                    sq = getCountSQ(crit,generationId,resultTableName,tableNames,RESULT_TABLE_KEY,Boolean.FALSE,"",viewOf);
                }
				//outside the default view and without intersection, count only the objects matching the column search
                if(!viewOf.equalsIgnoreCase("default") && !intersect && columnSearchCriteria != null)
                {                	
                	// setCriteria replaces whatever criteria the count query was built with.
                	sq.setCriteria(columnSearchCriteria);
                }
                if(reportId.equals(522) && !isInputAvailableForLinkedGPOs) //for linked GPOs
                {
                    // Joins the links table for report 522 when the non-empty link condition was
                    // added to crit above.
                    sq.addJoin(new Join(Table.getTable("ADSMGPODetails"),Table.getTable("ADSMGPOLinks"), new String[]{RESULT_TABLE_KEY}, new String[]{"OBJECT_GUID"},1));
                }
                Integer count = DBUtil.getCount(sq);
                resultTable.put("count", count);
                if(count==0 && (reportId==520 && loginId.equals(CommonUtil.ADMIN_LOGIN_ID))){
                	resultTable.put("noDataText", rb.getString("admp.deleg.hdt_deleg.hdt_reports.no_data_available"));
                }
                if(count != null && count.intValue() != 0)
                {
                    /*startIndex starts from 1*/
                    Integer startIndex =  (Integer) pageNavigateData.get("startIndex");
                    Integer numOfObjs =  (Integer) pageNavigateData.get("range");
                    if(startIndex.intValue() > count.intValue() ) // when startIndex > count then the last available page is selected
                    {
                        // Jumps to the last page; startIndex is 1-based. For example, count 45 and
                        // range 20 give 41. A range of 0 throws here.
                        startIndex =  (count/numOfObjs) * numOfObjs + 1;
                        pageNavigateData.put("startIndex", startIndex);
                    }
                    // The base table is passed to getResultRows on its own, so it is removed from
                    // the join list.
                    tableNames.remove(baseTableName);
                    Integer sortAttributeId = reqParams.optInt("sortAttribId",-1);
                    // -1 means no sort attribute was requested.
                    if(sortAttributeId.equals(new Integer(-1)))
                    {
                        sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
                    }
                    JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                    // This also falls back to the default when the requested sort attribute is not
                    // among the shown columns.
                    if(sortAttributeProp == null) {//if the attribute is not present in the attribute list
                        sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
                        sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                    }
                    ArrayList<String> uniqueIdList =  new ArrayList<String>(); //need to find unique to fetch all multiple values of this unique at a time
                    JSONObject resultMap =  new JSONObject();
                    if(isTempTableResult)
                    {
                        resultMap =  getResultRows(null, baseTableName, resultTableName, tableNames, columnList, attributeList, rvcFilterCriteria, columnSearchCriteria,dbFilterCriteria, sortAttributeProp,reqParams.getBoolean("sortingOrder"), startIndex.intValue(), numOfObjs.intValue(), multipleValuesSids,isRelationTypeExists,RESULT_TABLE_KEY,reportId,loginId,rvcFiltersArray,uniqueColumn,uniqueIdList,isTempTableResult.booleanValue(),isMemberOfOrMembers, memberBasedCriteriaMap,viewOf, managerColumns);
                        // Temp-table results look up multiple values by the result key, while
                        // other results use uniqueColumn.
                        getMultipleValues(attributeList,multipleValuesSids, RESULT_TABLE_KEY, (Criteria) null);
                    }
                    else {
                        resultMap =  getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, rvcFilterCriteria, columnSearchCriteria, dbFilterCriteria,sortAttributeProp,reqParams.getBoolean("sortingOrder"), startIndex.intValue(), numOfObjs.intValue(), multipleValuesSids,isRelationTypeExists,RESULT_TABLE_KEY,reportId,loginId,rvcFiltersArray,uniqueColumn,uniqueIdList,isTempTableResult.booleanValue(),isMemberOfOrMembers, memberBasedCriteriaMap,viewOf, managerColumns);
                        getMultipleValues(attributeList,multipleValuesSids, uniqueColumn, (Criteria) null);
                    }
                    resultRows = replaceLinkedValues(loginId,resultMap,linkedAttributes,multipleValuesSids,uniqueIdList,RESULT_TABLE_KEY,viewOf);
                    listener.fillObjectType(resultRows);
                    resultTable.put("sortAttributeId",sortAttributeId);
                    resultTable.put("sortingOrder",reqParams.getBoolean("sortingOrder"));
                }
                resultTable.put("resultRows", resultRows);
                resultTable.put("multipleValuesSids", multipleValuesSids);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return resultTable;
    }

    /**
     * Quick, lightweight fetch of report rows, used when showing only 24 records in UI.
     * @return resultHash
     */
    public static Hashtable<Long, Properties> getUIReportResultRows(final String baseTableName,
            final String resultTableName, final ArrayList columnList, final ArrayList guidList) {
        final Hashtable<Long, Properties> resultHash = new Hashtable<Long, Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery sq = new SelectQueryImpl(baseTable);
            final ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributeProps(columnList);
            final ArrayList selectColumnList = new ArrayList();
            Column keyColumn = null;
            for (int i = 0; i < attributeList.size(); i++) {
                final Properties prop = (Properties) attributeList.get(i);
                final String tableName = (String) prop.get("TABLE_NAME");
                if (tableName.equals(baseTableName)) {
                    keyColumn = Column.getColumn(baseTableName, (String) prop.get("ATTRIB_COLUMN_NAME"));
                    selectColumnList.add(keyColumn);
                }
            }
            selectColumnList.add(Column.getColumn(baseTableName, "UNIQUE_ID"));
            sq.addSelectColumns(selectColumnList);
            // Caps the fetch at the first 24 rows; rows beyond that are never read, so the result
            // never has more than 24 entries.
            final Range range = new Range(0, 24);
            sq.setRange(range);
            // keyColumn ends up as the last base-table attribute in attributeList, so rows sort on
            // that column, or on UNIQUE_ID when no requested attribute lives in the base table.
            if (keyColumn != null) {
                sq.addSortColumn(new SortColumn(keyColumn, Boolean.TRUE.booleanValue()));
            }
            else {
                sq.addSortColumn(new SortColumn(Column.getColumn(baseTableName, "UNIQUE_ID"), Boolean.TRUE.booleanValue()));
            }
            // Limits rows to the given GUIDs. An empty guidList still builds a criteria from an
            // empty array.
            sq.setCriteria(new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), StrUtil.getStringArray(guidList), 8));
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            relAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(sq);
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                final Properties hash = new Properties();
                // Only base-table attributes are copied into the row. Null values are left out
                // rather than stored, so a missing key means null. A failure on one attribute is
                // logged and the others still load.
                for (int i2 = 0; i2 < attributeList.size(); ++i2) {
                    try {
                        final Properties attributeProperties = (Properties) attributeList.get(i2);
                        final String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                        final Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        final String tableName2 = (String) attributeProperties.get("TABLE_NAME");
                        if (tableName2.equals(baseTableName)) {
                            if (ds.getValue(columnName) != null) {
                                final Object obj = ds.getValue(columnName);
                                hash.put(attributeId, obj.toString());
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Rows are keyed by UNIQUE_ID cast to Long, so that column must hold Long values
                // or the whole fetch stops here.
                resultHash.put((Long) ds.getValue("UNIQUE_ID"), hash);
            }
        }
        catch (Exception e2) {
            // On any failure the rows gathered so far are returned, not an empty or null result.
            e2.printStackTrace();
            return resultHash;
        }
        finally {
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return resultHash;
    }

    /**
     * Builds one criteria from the per-column search texts. It returns null when there is no
     * search text, when no column produces a criteria, or when matchingCriteria is neither AND nor
     * OR. Tables used by the criteria are appended to tableNames, which the caller owns, so it can
     * add joins for them.
     */
    public static Criteria getColumnSearchCriteria(final JSONArray totalColumnList, final JSONObject reqParams, final ArrayList tableNames, final Integer reportId) {
        Criteria andCriteria = null;
        try {
            final JSONObject searchTextJson = (reqParams.has("searchText")) ? reqParams.getJSONObject("searchText") : null;
            final JSONObject searchCriteriaType = (reqParams.has("searchCriteriaType")) ? reqParams.getJSONObject("searchCriteriaType") : new JSONObject();
            final String matchingCriteria = reqParams.has("matchingCriteria") ? reqParams.getString("matchingCriteria") : "AND";
            // The replication-only branches for ERROR_LEGEND and LAST_SYNC_RESULT apply only when
            // reportId is 440.
            final boolean isDCReplicationReport = reportId.equals(440);
            if (searchTextJson != null && searchTextJson.length() > 0) {
                for (int i = 0; i < totalColumnList.length(); ++i) {
                    final JSONObject attributeProperties = (JSONObject) totalColumnList.get(i);
                    final Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
                    String table = (String) attributeProperties.get("TABLE_NAME");
                    final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    final Integer dataHandlerType = ((Long) attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
                    String attribColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                    if (attribColumnName.equals("DOMAIN_CONTROLLER_NAME") && table.equals("ADSMGPOVersions")) {
                        table = "ADSMGPOVersionReportResult";
                    }
                    // Attributes with RELATIONAL_TYPE 1 never take part in the search.
                    if (relationalType.equals(new Integer(1))) {
                        continue;
                    }
                    if (!searchTextJson.has(attribColumnName)) {
                        continue;
                    }
                    try {
                        String searchText = String.valueOf(searchTextJson.get(attribColumnName));
                        // Escaping runs before the '*' wrapping below, so only the added stars act
                        // as wildcards.
                        searchText = DBUtil.escapeDBWildChars(searchText);
                        // A type that is missing or set to -1 falls back to 2.
                        final Integer criteriaFlag = (searchCriteriaType.optInt(attribColumnName, -1) != -1) ? searchCriteriaType.getInt(attribColumnName) : 2; // Use the common way
                        // when the searchCriteriaType is not set
                        if (id.equals(6058)) { // WMI Filter column
                            table = "ADSMWMIFilters";
                            attribColumnName = "WMI_NAME";
                        }
                        // Text that is empty after escaping is skipped here, so the charAt(0) and
                        // charAt(len - 1) calls below always have a character to read.
                        if (searchText == null || searchText.equalsIgnoreCase("")) { // Not include this filter in the Query if we didn't have the Search Text
                            continue;
                        }
                        Criteria crit = null;
                        if (dataHandlerType.intValue() == 6) { // Boolean Filter
                            // Accepts both the literal words and their translation keys. Any other
                            // text falls through to a wildcard match using criteriaFlag.
                            if (searchText.equalsIgnoreCase("true") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_true")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), "true", 0);
                            }
                            else if (searchText.equalsIgnoreCase("false") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_false")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), "false", 0);
                            }
                            else {
                                final int len = searchText.length();
                                // Plain text is wrapped on both sides, e.g. "abc" becomes "*abc*".
                                // When the text already starts or ends with '*', one more '*' is
                                // added on that side only, e.g. "abc*" becomes "abc**".
                                if (searchText.charAt(0) == '*' && searchText.charAt(len - 1) == '*') {
                                    searchText = "*" + searchText + "*";
                                } else if (searchText.charAt(len - 1) == '*') {
                                    searchText = searchText + "*";
                                } else if (searchText.charAt(0) == '*') {
                                    searchText = "*" + searchText;
                                } else {
                                    searchText = "*" + searchText + "*";
                                }
                                crit = new Criteria(Column.getColumn(table, attribColumnName), searchText, (int)criteriaFlag);
                            }
                        }
                        else if (isDCReplicationReport && attribColumnName.equals("ERROR_LEGEND")) {
                            // The search text must be a JSON array of values. If it is not, the
                            // JSONException is caught below and this column is dropped from the
                            // search.
                            final JSONArray searchArr = new JSONArray(searchText);
                            crit = new Criteria(Column.getColumn(table, attribColumnName), searchArr.toList().toArray(), 8);
                        }
                        else if (isDCReplicationReport && attribColumnName.equals("LAST_SYNC_RESULT")) {
                            // Requires viewId in reqParams. Without it the JSONException drops
                            // this column only.
                            final int viewId = reqParams.getInt("viewId");
                            crit = ReplicationUtil.getReportFilterCriteria(viewId, searchText);
                        }
                        else if (attribColumnName.equalsIgnoreCase("IS_INHERITED_LINK")) {
                            // Text other than the yes/no keys leaves crit null.
                            if (searchText.equalsIgnoreCase("ads.common.text.translation.yes")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), Boolean.valueOf(true), 0);
                            }
                            else if (searchText.equalsIgnoreCase("ads.common.text.translation.no")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), Boolean.valueOf(false), 0);
                            }
                        }
                        else if (attribColumnName.equalsIgnoreCase("PERMISSIONS") && table.equalsIgnoreCase("GPOACLDetails")) {
                            crit = new Criteria(Column.getColumn(table, attribColumnName), searchText, 0);
                        }
                        else if (attribColumnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            boolean isLocked = true;
                            // Requires generationId in reqParams. Any text containing "Not_Locked"
                            // selects unlocked accounts; every other text selects locked ones.
                            final Long generationId = reqParams.getLong("generationId");
                            if (searchText.contains("Not_Locked")) {
                                isLocked = false;
                            }
                            crit = getLockoutCriteria(isLocked, generationId);
                        }
                        else { // Common Filters
                            final int len = searchText.length();
                            if (searchText.charAt(0) == '*' && searchText.charAt(len - 1) == '*') {
                                searchText = "*" + searchText + "*";
                            } else if (searchText.charAt(len - 1) == '*') {
                                searchText = searchText + "*";
                            } else if (searchText.charAt(0) == '*') {
                                searchText = "*" + searchText;
                            } else {
                                searchText = "*" + searchText + "*";
                            }
                            crit = new Criteria(Column.getColumn(table, attribColumnName), searchText, (int)criteriaFlag);
                        }
                        // ADSMGPOVersionReportResult is the table swapped in for
                        // DOMAIN_CONTROLLER_NAME and is never added for joining. Each table is
                        // added only once.
                        if (!table.isEmpty() && !tableNames.contains(table) && !table.equals("ADSMGPOVersionReportResult")) {
                            tableNames.add(table);
                        }
                        // The first criteria seeds the result, and later ones are combined with
                        // AND or OR in column order.
                        if (matchingCriteria.equalsIgnoreCase("AND")) {
                            if (andCriteria == null) {
                                andCriteria = crit;
                            }
                            else {
                                andCriteria = andCriteria.and(crit);
                            }
                        }
                        else if (matchingCriteria.equalsIgnoreCase("OR")) {
                            if (andCriteria == null) {
                                andCriteria = crit;
                            }
                            else {
                                andCriteria = andCriteria.or(crit);
                            }
                        }
                    }
                    catch (final JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return andCriteria;
    }

    public static JSONArray replaceLinkedValues(final Long loginId, final JSONObject resultRows, final Hashtable<String, ArrayList<JSONObject>> linkedAttribs, final JSONObject multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey) {
        return replaceLinkedValues(loginId, resultRows, linkedAttribs, multipleValueSids, uniqueIdList, tableKey, "default");
    }

    /**
     * Fills linked attribute values into resultRows, then returns the rows as an array in
     * uniqueIdList order.
     */
    public static JSONArray replaceLinkedValues(final Long loginId, final JSONObject resultRows, final Hashtable<String, ArrayList<JSONObject>> linkedAttribs, final JSONObject multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey, final String viewOf) {
        final JSONArray resultArray = new JSONArray();
        try {
            // The linked-value lookup runs only when rows are keyed by UNIQUE_ID. Every id must
            // parse as a Long; otherwise the exception is logged and an empty array is returned.
            if (uniqueIdList != null && !uniqueIdList.isEmpty() && tableKey.equalsIgnoreCase("UNIQUE_ID")) {
                final ArrayList<Long> tempList = new ArrayList<Long>();
                for (final String uid : uniqueIdList) {
                    tempList.add(Long.valueOf(uid));
                }
                LinkedAttributesUtil.getValuesForReport(loginId, resultRows, linkedAttribs, multipleValueSids, tempList, Boolean.TRUE, viewOf);
            }
            // A null uniqueIdList fails here and yields an empty array. Ids with no row in
            // resultRows are skipped.
            for (final String uniqueId : uniqueIdList) {
                if (resultRows.optJSONObject(uniqueId) != null) {
                    resultArray.put(resultRows.getJSONObject(uniqueId));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultArray;
    }

    public static JSONArray replaceLinkedValuesForMgmt(final Long loginId, final JSONObject resultRows, final Hashtable<String, ArrayList<JSONObject>> linkedAttribs, final Hashtable multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey) {
        final JSONArray resultArray = new JSONArray();
        try {
            if (uniqueIdList != null && !uniqueIdList.isEmpty() && tableKey.equalsIgnoreCase("UNIQUE_ID")) {
                final ArrayList<Long> tempList = new ArrayList<Long>();
                for (final String uid : uniqueIdList) {
                    tempList.add(Long.valueOf(uid));
                }
                LinkedAttributesUtil.getValuesForMgmt(loginId, resultRows, linkedAttribs, multipleValueSids, tempList, Boolean.TRUE);
            }
            // Unlike the report variant, an id without a row throws. Output stops there and holds
            // only the rows before it.
            for (final String uniqueId : uniqueIdList) {
                resultArray.put(resultRows.getJSONObject(uniqueId));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultArray;
    }

    /**
     * Adds one join per entry in tableNames, in list order. Each table joins from the base table
     * on tableKey.
     */
    public static void getReplReportJoins(final String baseTableName, final String resultTableName, final ArrayList tableNames, final String tableKey, final SelectQuery query) {
        for (int k = 0; k < tableNames.size(); ++k) {
            final String table = (String) tableNames.get(k);
            String foreignTable = baseTableName;
            String foreignKey = tableKey;
            // Error details join on LAST_SYNC_RESULT instead of tableKey. They join from the NC
            // result rows when that table is listed, else from the object result rows, else from
            // the base table.
            if (table.equalsIgnoreCase("ADSMReplErrorDetails")) {
                if (tableNames.contains("ADSMReplNCResultRows")) {
                    foreignTable = "ADSMReplNCResultRows";
                }
                else if (tableNames.contains("ADSMReplObjResultRows")) {
                    foreignTable = "ADSMReplObjResultRows";
                }
                foreignKey = "LAST_SYNC_RESULT";
            }
            final Join join = new Join(new Table(foreignTable), new Table(table), new String[] { foreignKey }, new String[] { foreignKey }, 1);
            query.addJoin(join);
        }
    }

    public static JSONObject getResultRows(final Long generationId, final String baseTableName, final String resultTableName, final ArrayList tableNames, final ArrayList columnList, final JSONArray attributeList, final Criteria reportFilterCriteria, final Criteria columnSearchCriteria, final JSONObject sortAttributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final JSONObject multipleValuesSids, final boolean isRelationTypeExists, final String tableKey, final Integer reportId, final Long loginId, final JSONArray rvcFiltersArray, final String uniqueColumn, final ArrayList<String> uniqIdList) {
        // Defaults: not a temp-table result, view "default", and no manager columns.
        return getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, reportFilterCriteria, columnSearchCriteria, sortAttributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, isRelationTypeExists, tableKey, reportId, loginId, rvcFiltersArray, uniqueColumn, uniqIdList, Boolean.FALSE.booleanValue(), "default", new ArrayList<Column>());
    }

    public static JSONObject getResultRows(final Long generationId, final String baseTableName, final String resultTableName, final ArrayList tableNames, final ArrayList columnList, final JSONArray attributeList, final Criteria reportFilterCriteria, final Criteria columnSearchCriteria, JSONObject sortAttributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final JSONObject multipleValuesSids, final boolean isRelationTypeExists, final String tableKey, final Integer reportId, final Long loginId, final JSONArray rvcFiltersArray, final String uniqueColumn, final ArrayList<String> uniqIdList, final boolean isTempTableResult, final String viewOf, final ArrayList<Column> managerColumns) {
        // Passes null, "" and null for the extra parameters the full overload takes.
        return getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, reportFilterCriteria, columnSearchCriteria, null, sortAttributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, isRelationTypeExists, tableKey, reportId, loginId, rvcFiltersArray, uniqueColumn, uniqIdList, isTempTableResult, "", null, viewOf, managerColumns);
    }

	/**
	 * Builds one page of report rows by selecting from the base table, joining any extra attribute
	 * tables, and keeping only keys found in the result table. The result JSONObject is keyed by
	 * the row's unique value. This method appends to columnList, tableNames, uniqIdList and
	 * multipleValuesSids. Any exception is printed and swallowed, so callers get whatever rows
	 * were filled before the failure, possibly none.
	 */
	public static JSONObject getResultRows(Long generationId, String baseTableName, String resultTableName, ArrayList tableNames, ArrayList columnList, JSONArray attributeList,Criteria reportFilterCriteria, Criteria columnSearchCriteria, Criteria dbFilterCriteria,JSONObject sortAttributeProp, boolean ascending, int startIndex, int numOfObjects, JSONObject multipleValuesSids, 
                                           boolean isRelationTypeExists, String tableKey, Integer reportId, Long loginId, JSONArray rvcFiltersArray, String uniqueColumn, ArrayList<String> uniqIdList, boolean isTempTableResult, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap, String viewOf, ArrayList<Column> managerColumns)
    {
        JSONObject resultRows = new JSONObject();
        Connection connection = null;
        Boolean isWmiFilter = false;
        DataSet dataSet = null;

        try
        {
            Table baseTable = Table.getTable(baseTableName);
                       
            SelectQuery query = new SelectQueryImpl(baseTable);
            
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String onClickText = ((String) reportRow.get("ONCLICK_TEXT"));            
            JSONObject onClickTextJSON = getOnClickTextAttribsJSON(onClickText);
            JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");
            String onClickAction = onClickTextJSON.optString("action");

              if(onClickTextAttribJSON!=null)
              {
                for(int jsonitr = 0; jsonitr < onClickTextAttribJSON.length(); jsonitr++)
                {
                    JSONObject j = (JSONObject)onClickTextAttribJSON.get(jsonitr);
                    String table = j.getString("TABLE_NAME");
                    // Folder attributes are read from the base table itself, not from a separate
                    // join.
                    if(table.equalsIgnoreCase("ADSMFolderDetails")){
                        table = baseTableName;
                    }

                    String columnName = j.getString("ATTRIB_COLUMN_NAME");
                    Column column = new Column(table, columnName);
                    if(!columnList.contains(column))
                    {
                        columnList.add(column);
                    }
                    // The base table is never added as a join target.
                    if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
                    {
                        tableNames.add(table);
                    }
                }
              }
            // The WMI filter attribute is looked for only in these reports. The first match is
            // enough.
            if(reportId == 503 || reportId == 504 || reportId == 505 || reportId == 506 || reportId == 507 || reportId == 512 || reportId == 513)
            {
             for(int i=0;i<attributeList.length();i++)
               {
                JSONObject attributeProp = (JSONObject)attributeList.get(i);
                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
                if(attributeId.equals(6058))
                {
                      isWmiFilter = true;
                      break;
                }
               }
            } 
           
            if(isWmiFilter && !tableNames.contains("ADSMWMIFilters")){
                tableNames.add("ADSMWMIFilters");
            }
            
           
            ArrayList<String> domainList = DomainUtil.getDomainList(generationId);
            
            // Each extra table is joined on tableKey unless one of the cases below sets other
            // columns.
            for (int i = 0; i < tableNames.size(); i++)
            {
               String table = (String)tableNames.get(i);
               Join join = new Join(baseTable, Table.getTable(table), new String[]{tableKey}, new String[]{tableKey}, 1);
               if(table.equalsIgnoreCase("ADSMReplErrorDetails")){
                   join = new Join(baseTable, Table.getTable(table), new String[]{"LAST_SYNC_RESULT"}, new String[]{"LAST_SYNC_RESULT"}, 1);
               }
               else if(baseTableName.equals("ADSMComputerGeneralDetails") && table.equals("ADSMComputerObjectDetails")){
                join = new Join(baseTable, new Table(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1); 
               }
               else if(table.equalsIgnoreCase("ADSMWMIFilters"))
               {
                   // Called before the join is built. Its return value is not used.
                   GPOMgmtHandler.getResolvedWmiFilters(domainList, loginId);
                   join = new Join(baseTable,Table.getTable(table),new String[]{"WMI_ID"},new String[]{tableKey},1);

               }
               else if(table.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")){
                   // isMemberOfOrMembers must be non-null whenever this table is in tableNames.
                   if(isMemberOfOrMembers.equalsIgnoreCase("memberOf")){
                        join = new Join(baseTable, Table.getTable(table),new String[]{tableKey}, new String[]{"BACKLINK_OBJECT_ID"}, 1);
                   }
                   else{
                     join = new Join(baseTable, Table.getTable(table),new String[]{tableKey}, new String[]{"FRONTLINK_OBJECT_ID"}, 1);  
                   }
                  
               }
                
               query.addJoin(join);
           }
            
          Column keyColumn = Column.getColumn(baseTableName, uniqueColumn);
          if(!columnList.contains(keyColumn)){
             columnList.add(keyColumn);
          }
          
          Column keyColumn2 = Column.getColumn(baseTableName, tableKey);
          if(!columnList.contains(keyColumn2)){
             columnList.add(keyColumn2);
          }
          
          Column distinctColumn = null;   
          // The member-details join can repeat a base object once per link, so the first UNIQUE_ID
          // column is selected as distinct.
          if(tableNames.contains("ADSMLinkedAttrMemberDetails"))
          {
              for(int i=0; i<columnList.size(); i++)
              {
                  Column column = (Column)columnList.get(i);
           
                  if(column.getColumnName().equalsIgnoreCase("UNIQUE_ID"))
                  {
                      distinctColumn = column.distinct();
                      break;
                    }
                }
           }
          
          Column guidCol = null;
          TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
          if(baseTableDef.getColumnNames().contains("OBJECT_GUID"))
          {
            guidCol = Column.getColumn(baseTableName, "OBJECT_GUID");
            // reports tab preferences of the admin login decide the GUID case
            boolean isGuidLowerCaseInUi = (Boolean) ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI", false);
            if (isGuidLowerCaseInUi) {
                  // Aliased back to OBJECT_GUID so the column keeps its name when lowered.
                  Column lowerCaseGuidCol = Column.createFunction("LOWER", new Object[]{guidCol});
                  lowerCaseGuidCol.setDataType("CHAR");
                  lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
                  guidCol=lowerCaseGuidCol;
                  if (!columnList.contains(guidCol)) {                     //guid for ui
                    columnList.add(guidCol);
                  }
            }   
           else if(!columnList.contains(guidCol)){                     //guid for ui
                    columnList.add(guidCol);
                 }
          }

          if(isWmiFilter)
          {
              columnList.add(Column.getColumn("ADSMWMIFilters","WMI_NAME")); //select wmi name if filter is required
          }
         // Inserted at position 0 so it leads the select list. The alias keeps it apart from the
         // plain UNIQUE_ID column.
         if(distinctColumn != null)  {
            distinctColumn.setColumnAlias("DISTINCT_UNIQUE_ID");
            columnList.add(0,distinctColumn);
          }
           query.addSelectColumns(columnList);   
           
        // viewOf must be non-null. The "member" view joins links whose front link is this object
        // and selects the back link; "memberof" is the inverse.
        if(viewOf.equalsIgnoreCase("member")){  
           Join join = new Join(baseTable, new Table("ADSMLinkedAttrMemberDetails"),new String[]{"UNIQUE_ID"}, new String[]{"FRONTLINK_OBJECT_ID"}, 1);
           query.addJoin(join);
           query.addSelectColumn(new Column("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"));
        }
        else if(viewOf.equalsIgnoreCase("memberof")){              //inverted view
            Join join = new Join(baseTable, new Table("ADSMLinkedAttrMemberDetails"), new String[]{"UNIQUE_ID"},new String[]{"BACKLINK_OBJECT_ID"},1);
            query.addJoin(join);
            query.addSelectColumn(new Column("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"));
        }
           
           if(managerColumns.size() != 0 )
           {
               String userTableName = "ADSMUserGeneralDetails";
               String groupTableName = "ADSMGroupGeneralDetails";
               String dnCol = "MANAGER_DN";
               Join join=null;
               
               // A group's manager can be a user or a group, so DN and manager columns come from a
               // union of both tables. Each manager column name must therefore exist in both.
               // Other base tables self-join under the alias ManagerTable on MANAGER_DN.
               if(baseTableName.equalsIgnoreCase(groupTableName))
               {
                   dnCol = "MANAGED_BY_DN";
                   SelectQuery userQuery = new SelectQueryImpl(Table.getTable(userTableName));
                   userQuery.addSelectColumn(Column.getColumn(userTableName,"DISTINGUISHED_NAME"));
                   SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(groupTableName));
                   groupQuery.addSelectColumn(Column.getColumn(groupTableName,"DISTINGUISHED_NAME"));
                   for(Column col:managerColumns){
                      String colName = col.getColumnName();
                      userQuery.addSelectColumn(Column.getColumn(userTableName,colName));
                      groupQuery.addSelectColumn(Column.getColumn(groupTableName,colName));
                   }
                   
                  UnionQueryImpl impl = new UnionQueryImpl(userQuery, groupQuery, true);
                  DerivedTable managerResultTable = new DerivedTable("ManagerTable", impl);
                  join = new Join(Table.getTable(baseTableName), managerResultTable ,new String[]{dnCol}, new String[]{"DISTINGUISHED_NAME"}, 1);   // Join is created with managerResultTable
                   
               }
               else
               {
                  join = new Join(baseTable, new Table(baseTableName,"ManagerTable"),new String[]{dnCol}, new String[]{"DISTINGUISHED_NAME"}, 1);   // Join is created with same table
               }
               query.addJoin(join);
               query.addSelectColumns(managerColumns);
           }
        
           boolean isInputAvailableForLinkedGpos = false;
          Criteria crit  = null;
          // Search and DB filter criteria are ANDed on the outer query. If both are null, no
          // criteria are set.
          if( columnSearchCriteria != null)
          {
              crit = columnSearchCriteria;
          }
          if(dbFilterCriteria !=null)
          { 
              if( crit == null)
              {
                   crit = dbFilterCriteria;
              }
              else
              {
                   crit = crit.and(dbFilterCriteria);   
              }
          }
          query.setCriteria(crit);
          if(reportId==522){
          isInputAvailableForLinkedGpos = isInputAvailable(generationId);}
         
              
         
           Criteria resultTableCriteria = null;
            
          if (generationId != null)
          {
              resultTableCriteria = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"), generationId, 0);
          }
          
          SelectQuery subInnerQuery = null;
          
          // With range-value filters the key set comes from the intersect subquery.
          // reportFilterCriteria is not applied in this branch.
          if(rvcFiltersArray.length()>0) {            
              subInnerQuery =  getIntersectSubquery(rvcFiltersArray,resultTableName,generationId,tableKey,isTempTableResult);
          }
          else {
              subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
              // These reports keep the domain controller name so the later join can match on key
              // and controller together. Other reports select distinct keys only.
              if(reportId==520){
               subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,tableKey));
               subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, "DOMAIN_CONTROLLER_NAME"));
              }
              else{
              subInnerQuery.addSelectColumn((Column.getColumn(resultTableName,tableKey).distinct()));
              }

              // Combines the generation restriction and the report filter with AND. If both are
              // null, the subquery stays unfiltered.
              if(resultTableCriteria == null && reportFilterCriteria != null) {
                  resultTableCriteria = reportFilterCriteria;
              }
              else if(reportFilterCriteria != null){
                  resultTableCriteria = resultTableCriteria.and(reportFilterCriteria);
              }
             if(resultTableCriteria != null)
             {
                  subInnerQuery.setCriteria(resultTableCriteria);
             }
          }
           // -1 means no paging: every matching row is returned.
           if(startIndex != -1)
           {
               query.setRange(new Range(startIndex, numOfObjects));
           }
           
           if(sortAttributeProp != null && sortAttributeProp.getString("TABLE_NAME") != null)
           {
               SortColumn sortcolumn;  
               if(sortAttributeProp.get("ATTRIB_ID").equals(6058))
               {
                  sortcolumn = new SortColumn(Column.getColumn("ADSMWMIFilters", "WMI_NAME"), ascending);   //sorting by wmi name
               }
               else
               {
                  sortcolumn = new SortColumn(Column.getColumn(sortAttributeProp.getString("TABLE_NAME"), sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
               }
               query.addSortColumn(sortcolumn);
               
               // A secondary ascending sort on the table key gives a fixed order among equal sort
               // values, so paged ranges do not overlap or skip rows.
               if(!tableKey.equalsIgnoreCase(sortAttributeProp.getString("ATTRIB_COLUMN_NAME")))
               {
                 SortColumn sortcolumn2 = new SortColumn(new Column(baseTableName, tableKey),true);
                 query.addSortColumn(sortcolumn2);
               }
           }
        if(viewOf.equalsIgnoreCase("member")){
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID"),true));
        }
        else if(viewOf.equalsIgnoreCase("memberof")){
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"),true));
        }
           DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
          
           // Report 520 needs ADSMGPOVersions joined before the derived table is joined on it, so
           // the join is added when tableNames lacks it.
           if (reportId == 520){
               String key2 = "DOMAIN_CONTROLLER_NAME";
                    if (!tableNames.contains("ADSMGPOVersions")){
                         Join join = new Join(baseTable, Table.getTable("ADSMGPOVersions"), new String[]{tableKey}, new String[]{tableKey}, 1);
                         query.addJoin(join);
                    }
               query.addJoin(new Join(Table.getTable("ADSMGPOVersions"), derivedTable,new String[]{tableKey, key2}, new String[]{tableKey, key2}, 2));
           }else if(reportId == 522 && !isInputAvailableForLinkedGpos){
               SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(resultTableName));
               selectQuery.addSelectColumn((Column.getColumn(resultTableName,tableKey).distinct()));
               selectQuery.addJoin(new Join(Table.getTable(resultTableName), Table.getTable("ADSMGPOLinks"),new String[]{tableKey}, new String[]{tableKey}, 1));
               Criteria nonEmptyCrit = new Criteria(Column.getColumn("ADSMGPOLinks", "GPO_LINK_OBJECT"), "-",1);
               selectQuery.setCriteria(nonEmptyCrit.and(resultTableCriteria));
               DerivedTable nonEmptyGpos = new DerivedTable(resultTableName, selectQuery);
               query.addJoin(new Join(Table.getTable(baseTableName), nonEmptyGpos, new String[]{tableKey},new String[]{tableKey}, 2));
            }else{
                query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[]{tableKey}, new String[]{tableKey}, 2));
           }
           // The map must hold a Boolean under "isMembersBasedListPresent" once it is non-empty.
           if(memberBasedCriteriaMap != null && !memberBasedCriteriaMap.isEmpty() && (boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")){
            CustomReportUtil.updateQueryForMemberOfCriteria(query,resultTableName,isMemberOfOrMembers,(ArrayList)memberBasedCriteriaMap.get("memberbasedCritList"));
           }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            relationalAPI.getSelectSQL(query);
            dataSet = relationalAPI.executeQuery(query,connection);
            
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            
            ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
            
            while(dataSet.next())
            {
                JSONObject resultTable = new JSONObject();
                fillResult(dataSet, resultTable, attributeList, rb, loginId,uIValueCases,viewOf);
                fillonClickParams(dataSet, resultTable, onClickTextAttribJSON, rb, loginId,onClickAction,tableKey);
                
                Object guid = null;
                if(guidCol != null){
                    // Reads the GUID by position: DataSet columns are 1-based, hence indexOf+1.
                    // This only holds because columnList is exactly the list passed to
                    // addSelectColumns, including the distinct column at index 0. Manager and
                    // member columns are added after it, so they do not shift these positions.
                    guid = dataSet.getValue(columnList.indexOf(guidCol)+1);
                }

                Object uniqueValueObj = dataSet.getValue(uniqueColumn);  
                Object userUniqueValueObj = new Object();
                
                if(viewOf.equalsIgnoreCase("member")){
                    userUniqueValueObj = dataSet.getValue("BACKLINK_OBJECT_ID");
                }
                else if(viewOf.equalsIgnoreCase("memberof")){
                    userUniqueValueObj = dataSet.getValue("FRONTLINK_OBJECT_ID");
                }
                
                // Order matters: a non-null key column value put below overwrites this GUID. The
                // GUID only survives when the key column is null.
                if(guid!=null){
                    resultTable.put(uniqueColumn, guid);
                }
                
                
                Object uniqueId= dataSet.getValue(columnList.indexOf(keyColumn)+1);
                if(uniqueId!=null){
                    resultTable.put(uniqueColumn,uniqueId);
                }
                
                
                if(isRelationTypeExists)
                {
                    // A null unique value throws here, which ends the loop and drops the remaining
                    // rows.
                    multipleValuesSids.put(uniqueValueObj.toString(), new JSONObject());
                }
                
                // userUniqueValueObj starts as a non-null placeholder, so outside the member views
                // this test turns on viewOf alone. In member views one object can appear once per
                // linked object, so the row key is unique value plus linked id, e.g. "101" and
                // "205" give "101205". uniqIdList gets both the bare and combined keys, each only
                // once.
                if(userUniqueValueObj!=null && !viewOf.equalsIgnoreCase("default") ) {
                    if(!uniqIdList.contains(uniqueValueObj.toString()))
                    {
                        uniqIdList.add(uniqueValueObj.toString());
                    }
                    if(!uniqIdList.contains(uniqueValueObj.toString()+userUniqueValueObj.toString()))
                    {
                       uniqIdList.add(uniqueValueObj.toString()+userUniqueValueObj.toString());
                    }
                    resultRows.put(uniqueValueObj.toString()+userUniqueValueObj.toString(), resultTable);
                }
                else {
                    // For these reports a GPO is keyed per domain controller, e.g. "42" and "DC1"
                    // give "42DC1". A null controller name leaves the bare key.
                    if(reportId == 520){
                        String dc = (String) dataSet.getValue("DOMAIN_CONTROLLER_NAME");
                        if(dc != null)
                        {
                            uniqueValueObj = uniqueValueObj+dc;
                        }                       
                   }
                    // No duplicate check here. A repeated key is appended again to uniqIdList, and
                    // the later row replaces the earlier one in resultRows.
                    uniqIdList.add(uniqueValueObj.toString());
                    resultRows.put(uniqueValueObj.toString(), resultTable);
                }
            }
           
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
        finally{
            // Runs on success and on error, so the data set and connection are always released.
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return resultRows;
    }

    public static ArrayList getResultRows(
            Long generationId,
            String baseTable,
            String resultTable,
            ArrayList tableNames,
            ArrayList columnList,
            JSONArray attributeList,
            ArrayList onClickTextAttributeList,
            Criteria crit,
            JSONObject sortAttributeProp,
            boolean ascending,
            int startIndex,
            int numberOfObjects,
            Hashtable multipleValuesSids,
            boolean isRelationTypeExists,
            String key,
            String memberOfMembers,
            HashMap memberOfCritMap,
            Integer reportId,
            Long orgloginId,
            String objectClass,
            boolean excludeUITransform,
            String exportTYpe,
            ArrayList<Column> mColumnName) {

        ArrayList resultRows = new ArrayList();

        Connection conn = null;
        DataSet ds = null;
        try {
            String tableKey = key;
            String temptableKey = null;
            Boolean isTempTableResult = Boolean.FALSE;

            Table table = Table.getTable(baseTable);

            SelectQuery selectQuery = new SelectQueryImpl(table);



            for (int i = 0; i < tableNames.size(); i++) {

                String tbNames = (String) tableNames.get(i);
                // Reset on every pass so only the linked-attribute member table joins on
                // BACKLINK_OBJECT_ID or FRONTLINK_OBJECT_ID; every other table joins on the base
                // table's own key column.
                temptableKey = tableKey;

                if (baseTable == null || !(tbNames.equalsIgnoreCase(baseTable))) {
                    if (tbNames.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")) {
                        // memberOfMembers must not be null whenever this table is listed; the
                        // match ignores case.
                        if (memberOfMembers.equalsIgnoreCase("memberOf")) {
                            temptableKey = "BACKLINK_OBJECT_ID";
                        } else {
                            temptableKey = "FRONTLINK_OBJECT_ID";
                        }
                    }
                    Join join = new Join(table, new Table(tbNames), new String[]{tableKey}, new String[]{temptableKey}, 1);
                    selectQuery.addJoin(join);
                }
            }
            if (ReportHandler.useTableName(resultTable)) {
                if (AdvancedReportsUtil.getResultAvailableForGenerationId(generationId) != null) {
                    resultTable = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
                }
                isTempTableResult = Boolean.TRUE;
            }

            Column tableKeyCol = Column.getColumn(baseTable, tableKey);
            Column uniqueIdCol = null;
            // The key column is appended when absent so every row carries it; it is read back
            // below and becomes the key of multipleValuesSids.
            if (!columnList.contains(tableKeyCol)) {
                columnList.add(tableKeyCol);
            }
            if (tableNames.contains("ADSMLinkedAttrMemberDetails")) {
                for (int i = 0; i < columnList.size(); i++) {
                    Column c = (Column) columnList.get(i);
                    if (c.getColumnName().equalsIgnoreCase("UNIQUE_ID")) {
                        uniqueIdCol = c.distinct();
                        break;
                    }
                }
                if (uniqueIdCol != null) {
                    uniqueIdCol.setColumnAlias("DISTINCT_UNIQUE_ID");
                }

                // the distinct column goes first in the select list
                columnList.add(0, uniqueIdCol);
            }
            selectQuery.addSelectColumns(columnList);

            if (mColumnName.size() != 0) {
                String table1 = "ADSMUserGeneralDetails";
                String table2 = "ADSMGroupGeneralDetails";
                String managerTable = "MANAGER_DN";
                Join cjoin = null;
                // For groups the manager column may name a user or a group, so DNs from both
                // tables are unioned into ManagerTable and joined on MANAGED_BY_DN. Both branches
                // select DISTINGUISHED_NAME and then the same manager columns in the same order.
                if (baseTable.equalsIgnoreCase(table2)) {
                    managerTable = "MANAGED_BY_DN";
                    SelectQuery sq1 = new SelectQueryImpl(Table.getTable(table1));
                    sq1.addSelectColumn(Column.getColumn(table1, "DISTINGUISHED_NAME"));
                    SelectQuery sq2 = new SelectQueryImpl(Table.getTable(table2));
                    sq2.addSelectColumn(Column.getColumn(table2, "DISTINGUISHED_NAME"));
                    for (Column c : mColumnName) {
                        String colName = c.getColumnName();
                        sq1.addSelectColumn(Column.getColumn(table1, colName));
                        sq2.addSelectColumn(Column.getColumn(table2, colName));
                    }
                    UnionQueryImpl unionQuery = new UnionQueryImpl(sq1, sq2, true);
                    DerivedTable dt = new DerivedTable("ManagerTable", unionQuery);
                    Table srcTable = Table.getTable(baseTable);
                    cjoin = new Join(srcTable, dt,
                            new String[]{managerTable},
                            new String[]{"DISTINGUISHED_NAME"}, 1);
                } else {
                    // For any other base table, the table is joined to itself under the alias
                    // ManagerTable on MANAGER_DN.
                    Table tarTable = new Table(baseTable, "ManagerTable");
                    cjoin = new Join(table, tarTable,
                            new String[]{managerTable},
                            new String[]{"DISTINGUISHED_NAME"}, 1);
                }
                selectQuery.addJoin(cjoin);
                selectQuery.addSelectColumns(mColumnName);
            }

            if (crit != null) {
                selectQuery.setCriteria(crit);
            }

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(resultTable));
            Column c = Column.getColumn(resultTable, tableKey);
            subQuery.addSelectColumn(c);

            // Only result tables not flagged by ReportHandler.useTableName are narrowed to this
            // generation id; for flagged ones the table stored for this generation, if any,
            // replaces the given name.
            if (!isTempTableResult) {
                Criteria resultCriteria = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"), generationId, 0);
                subQuery.setCriteria(resultCriteria);
            }

            // -1 turns paging off; otherwise rows start at startIndex and at most numberOfObjects
            // are returned.
            if (startIndex != -1) {
                Range range = new Range(startIndex, numberOfObjects);
                selectQuery.setRange(range);
            }

            // org.json getString throws when TABLE_NAME is absent, which ends the whole call with
            // no rows.
            if ((sortAttributeProp != null) && (sortAttributeProp.getString("TABLE_NAME") != null)) {
                SortColumn sc = new SortColumn(new Column(sortAttributeProp.getString("TABLE_NAME"), sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
                selectQuery.addSortColumn(sc);
            }
            
            // Joining the base table to the key-only subquery keeps just the objects present in
            // the result table for this report.
            DerivedTable subQuerytable = new DerivedTable(resultTable, subQuery);
            Join subQueryJoin = new Join(Table.getTable(baseTable), subQuerytable, new String[]{tableKey}, new String[]{tableKey}, 2);
            selectQuery.addJoin(subQueryJoin);

            // Once the map is non-empty the flag must be present as a Boolean; a missing flag
            // fails the unboxing and the call returns no rows.
            if (memberOfCritMap != null && !memberOfCritMap.isEmpty() && (Boolean) memberOfCritMap.get("isMembersBasedListPresent")) {
                CustomReportUtil.updateQueryForMemberOfCriteria(selectQuery, resultTable, memberOfMembers, (ArrayList) memberOfCritMap.get("memberbasedCritList"));
            }

            RelationalAPI relapi = RelationalAPI.getInstance();
            conn = relapi.getConnection();
            ds = relapi.executeQuery(selectQuery, conn);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(orgloginId);
            ArrayList<Integer> uIValueCases = new ArrayList();
             
            ListenerUtil.fillUIValueCases(attributeList, reportId, uIValueCases);
            while (ds.next()) {
                HashMap result = new HashMap();
                fillResult(ds, result, attributeList, rb, orgloginId, uIValueCases, excludeUITransform, exportTYpe);
                // The key column is found by position on each row, after the distinct column may
                // have been put at index 0, so that shift is already counted; DataSet positions
                // start at 1. Example: select list [A, B] gets the key at index 2 and is read as
                // column 3; with the distinct column inserted first the key sits at index 3 and is
                // read as column 4.
                Object tableKeyVal = ds.getValue(columnList.indexOf(tableKeyCol) + 1);
                if (tableKeyVal != null) {
                    result.put(tableKey, tableKeyVal);
                }
                // objectClass must not be null; an empty string means rows carry no OBJECT_CLASS
                // entry.
                if (!objectClass.equals("")) {
                    result.put("OBJECT_CLASS", objectClass);
                }

                // Each row's key, which must be a non-null Long here, gets an empty table that
                // getMultipleValues fills per attribute id.
                if (isRelationTypeExists) {
                    multipleValuesSids.put((Long) tableKeyVal, new Hashtable());
                }

                resultRows.add(result);
            }

        } catch (Exception ex) {
            // Any failure is only printed; the caller gets the rows read so far, possibly none,
            // and the data set and connection are still closed.
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return resultRows;
    }

    public static void fillResult(DataSet ds, HashMap result, JSONArray attributeList, AdventNetResourceBundle rb, Long orgloginId, ArrayList<Integer> uIValueCases, boolean excludeUITransform, String exportTYpe) {

        if (attributeList != null) {
            for (int i = 0; i < attributeList.length(); i++) {
                try {
                    JSONObject attributeProperties = (JSONObject) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    // Attributes of relational type 1 are skipped here; result is keyed by
                    // attribute id.
                    if (relationalType.intValue() != 1) {
                        String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        // Attribute 1255 has no column value of its own; its text comes from the
                        // lockout status read from the whole row.
                        if (attributeId.intValue() == 1255) {
                            boolean isLocked = UserHandler.getLockoutStatus(ds);
                            String lockoutStatus = rb.getString("admp.reports.user.customized_column_values.Not_Locked");
                            if (isLocked) {
                                lockoutStatus = rb.getString("report.user.account_status.locked");
                            }

                            result.put(attributeId, lockoutStatus);
                        } else if (ds.getValue(columnName) != null) {
                            Object obj = ds.getValue(columnName);
                            if (!excludeUITransform) {
                                HashMap inputMap = new HashMap();
                                inputMap.put("LOGIN_ID", orgloginId);
                                inputMap.put("EXPORT_TYPE", exportTYpe);
                                String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
                                HashMap attribMap = FcJSONUtility.JSONObjectToMap(attributeProperties);
                                // The literal "TRANSFORMER_CLASS" counts as no transformer. The
                                // transformer is created by reflection for every cell, gets the
                                // raw column value, and its output replaces obj.
                                if (transformerClassName != null && !transformerClassName.equals("TRANSFORMER_CLASS")) {
                                    Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                                    obj = uiTransformer.renderCell(rb, columnName, ds.getValue(columnName), attribMap, inputMap, true);
                                }
                            }
                            // Photo attributes store an image path for the export type instead of
                            // the value; everything else is stored as text.
                            result.put(attributeId, ReportAttributesUtil.isPhotoAttribute(columnName) ? JRFieldDesignUtil.getImagePath(exportTYpe, obj.toString(), rb) : obj.toString());
                        } 
                        else if (ds.getValue(columnName) == null && columnName.equalsIgnoreCase("BITLOCKER_STATUS")) {
                                    result.put(attributeId, rb.getString("admp.reports.user.customized_column_values.Disabled"));
                        }else if (ds.getValue(columnName) == null && ReportAttributesUtil.isPhotoAttribute(columnName)) {
                                    result.put(attributeId, JRFieldDesignUtil.getImagePath(exportTYpe, "-", rb));
                        } else {
                            fillDefaultValue(attributeId, columnName, result, rb);
                        }

                    } 
                } catch (Exception e) {
                    // A failure on one attribute leaves its key out of result and the loop goes on
                    // to the next attribute.
                    e.printStackTrace();
                }
            }
        }
    }

   /**
    * Adds value lists, keyed by attribute id, to the Hashtable stored under each key of
    * multipleValuesSids; every key must already map to a Hashtable, as getResultRows sets up when
    * relation types exist.
    */
   public static void getMultipleValues(JSONArray attributeList,
                                         Hashtable multipleValuesSids,
                                         String tableKey,
                                         Criteria crit,boolean isExport) {
        try {

            // Attributes with these LDAP names are resolved through LinkedAttributesUtil below
            // instead of a table query, grouped by name so each name costs one call.
            ArrayList<String> linkedAttributeList = new ArrayList<String>(
                Arrays.asList("memberOf", "member", "directReports"));

            HashMap<String, ArrayList<JSONObject>> linkedAttributeMap = new HashMap<String, ArrayList<JSONObject>>();
            ArrayList checkList = new ArrayList();
            // Snapshot of the keys, used both to restrict the table queries and to drive the
            // linked-attribute lookups.
            Object []sids = new Object[multipleValuesSids.size()];
            int j = 0;
            for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements(); j++) {
                sids[j] =  e.nextElement();
            }

            for (int i = 0; i < attributeList.length(); i++) {
                JSONObject attributeProp = attributeList.getJSONObject(i);
                Integer relationaltype=(Integer) attributeProp.get("RELATIONAL_TYPE");
                String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
                if(linkedAttributeList.contains(ldapName)){
                    ArrayList<JSONObject> props = linkedAttributeMap.get(ldapName);
                    if(props == null){
                        props = new ArrayList<JSONObject>();
                        linkedAttributeMap.put(ldapName, props);
                    }
                    props.add(attributeProp);
                }
                else if(!relationaltype.equals(Integer.valueOf(0))) {
                    String tableName = attributeProp.getString("TABLE_NAME");
                    String columnName =
                        attributeProp.getString("ATTRIB_COLUMN_NAME");
                    Integer attributeId =
                        (Integer) attributeProp.get("ATTRIB_ID");
                    // Each table is queried only once; the first attribute seen for it drives the
                    // query, filling the attributes returned by getTableAttributes.
                    if (!checkList.contains(tableName)) {
                        ArrayList tableValues = new ArrayList();
                        String tempTableKey = tableKey;
                        // Recovery passwords are read from ADSMBitlockerGeneralDetails keyed by
                        // COMPUTER_UNIQUE_ID instead of the attribute's own table, and that table
                        // name is what lands in checkList.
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
                        tableValues = ReportResultUtil.getTableAttributes(attributeList, tableName);
                        }
                        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
                        Criteria crt = null;
                        if(crit == null){
                            crt = new Criteria(new Column(tableName,tempTableKey), sids, 8);
                        }else{
                            // The caller's criteria is ANDed with the key condition, so rows still
                            // come only from the collected keys.
                            crt = crit.and(new Criteria(new Column(tableName, tempTableKey), sids,
                                                        8));
                        }
                        
                        if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS"))
                        {
                            // Recovery password rows are further limited on IS_DELETED.
                            crt = crt.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),Integer.valueOf(1),0));
                        }
                        
                        sq.setCriteria(crt);
                        Column col = new Column(tableName, "*");
                        sq.addSelectColumn(col);
                        DataObject dobj =
                            CommonUtil.getPersistence().get(sq);
                        if (!dobj.isEmpty()) {
                            Iterator it = dobj.getRows(tableName);
                            while (it.hasNext()) {
                                Row row = (Row) it.next();
                                Long s = (Long) row.get(tempTableKey);
                                // Rows are limited to keys of multipleValuesSids, so this lookup
                                // finds the row's table; the key column must hold Long values to
                                // match.
                                Hashtable attributeIds =
                                    (Hashtable) multipleValuesSids.get(s);
                                for (int k = 0; k < tableValues.size(); k++) {
                                    Properties props = (Properties) tableValues.get(k);
                                    Integer attribId =
                                        (Integer) props.get("ATTRIB_ID");
                                    ArrayList valuesList =
                                        (ArrayList) attributeIds.get(attribId);
                                    // A new list is stored only once a non-empty value is added,
                                    // so attributes without values get no entry.
                                    if (valuesList == null) {
                                        valuesList = new ArrayList();
                                    }

                                    String value =
                                        (String) row.get((String) props.get("COLUMN_NAME"));
                                    if (value != null &&
                                        !value.equalsIgnoreCase("")) {
                                        if (attribId.intValue() ==
                                            2031) {
                                          //Get canonical name from Distinguished name 
                                          value = StrUtil.getCanonicalFormDN(value);
                                        }
                                        valuesList.add(value);
                                        attributeIds.put(attribId,
                                                         valuesList);
                                    }
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
            
            // One LinkedAttributesUtil call per LDAP name fetches every requested column for all
            // keys at once, always as the admin login.
            Iterator<String> itr = linkedAttributeMap.keySet().iterator();
            while(itr.hasNext()){
                String ldapName = itr.next();
                ArrayList<JSONObject> tableValues = linkedAttributeMap.get(ldapName);
                ArrayList<String> colList = new ArrayList<String>();
                for (JSONObject props : tableValues) {
                    String columnName = (String) props.get("ATTRIB_COLUMN_NAME");
                    colList.add(columnName);
                }
                Hashtable<Long, ArrayList<Properties>> linkedAttrProp = null;
                if("member".equalsIgnoreCase(ldapName)){
                    linkedAttrProp = LinkedAttributesUtil.getMembers(sids, CommonUtil.ADMIN_LOGIN_ID, (String) null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE.booleanValue(),Boolean.TRUE.booleanValue(), "default");
                }
                else if("memberOf".equalsIgnoreCase(ldapName)){
                    linkedAttrProp = LinkedAttributesUtil.getMemberOf(sids, CommonUtil.ADMIN_LOGIN_ID, (String) null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE,Boolean.TRUE, "default");
                }
                else if("directReports".equalsIgnoreCase(ldapName)){
                   linkedAttrProp = LinkedAttributesUtil.getDirectReports(sids, CommonUtil.ADMIN_LOGIN_ID, (String) null, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES,Boolean.FALSE,Boolean.TRUE);
                }
                // An empty lookup adds nothing for any key; otherwise every key gets a list per
                // attribute, with "-" for a missing member list or column value.
                if(linkedAttrProp != null && !linkedAttrProp.isEmpty()){
                    for (Object id : sids) {
                       Hashtable attributeIds = (Hashtable) multipleValuesSids.get(id);
                        for (JSONObject attrProp : tableValues) {
                           Integer attribId = (Integer) attrProp.get("ATTRIB_ID");
                           String col = (String) attrProp.get("ATTRIB_COLUMN_NAME");
                           ArrayList values =  (ArrayList) attributeIds.get(attribId);
                            if (values == null) {
                                values = new ArrayList();
                                attributeIds.put(attribId, values);
                            }
                           try
                           {
                           // Keys are turned into Long for the lookup; a key that does not parse
                           // as a number yields "-".
                           ArrayList<Properties> props = linkedAttrProp.get(Long.valueOf(id.toString()));
                           if(props != null && !props.isEmpty()){
                                for (Properties valueProps : props) {
                                   String value = valueProps.getProperty(col);
                                   if(value == null)
                                       value = "-";
                                   values.add(value);
                               }
                               
                           }else{
                              values.add("-");
                           }
                           }catch(NumberFormatException nfe)
                           {
                            values.add("-");
                           }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are only printed; multipleValuesSids keeps whatever was filled before the
            // failure.
            ex.printStackTrace();
        }
    }

    /**
     * attributeList holds Properties here. One criterion per searchable column is built and ORed,
     * so a match in any column counts, then ANDed onto crit; each table used is added to
     * tableNames.
     */
    public static Criteria getSearchCriteria(Criteria crit,
                                       ArrayList attributeList, 
                                       String searchTxt,ArrayList<String> tableNames) {
    try {
        Criteria searchTextCrit = null;
        for (Object columnProps : attributeList) {
            Properties props = (Properties) columnProps;
            String ldapName = (String) props.get("ATTRIB_LDAP_NAME");
            if(ldapName.equalsIgnoreCase("logonCount"))
            {
               continue; //Skip this column for search criteria
            }
            String columnName = (String) props.get("ATTRIB_COLUMN_NAME");
            String tableName = (String) props.get("TABLE_NAME");
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // Tables without metadata are skipped.
            if(tableDef == null)
              {
                 continue;
              }
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);           
            String type =  colDef.getDataType();
            
            // Only CHAR columns take part in the text search.
            if(!type.equals("CHAR"))
            {
                continue;
            }
            Integer rtype = (Integer) props.get("RELATIONAL_TYPE");
            Long dtype = (Long) props.get("DATA_HANDLER_TYPE");
            Boolean show =
                Boolean.valueOf(props.get("SHOW_SEARCH").toString());
            // Only attributes not of relational type 1, with SHOW_SEARCH set and data handler type
            // 1 or 3 take part; SHOW_SEARCH is parsed from its string form, so anything but "true"
            // in any case counts as false.
            if(rtype.intValue() != 1 && show && (dtype.longValue() == 3L||dtype.longValue()==1L)){
                if(!tableNames.contains(tableName))
                {
                    tableNames.add(tableName);
                }                
                Criteria tempCrit = new Criteria(Column.getColumn(tableName,columnName),searchTxt,2,false);                
                if(searchTextCrit == null){
                    searchTextCrit = tempCrit;
                }else{
                    searchTextCrit = searchTextCrit.or(tempCrit);
                }                
            }
        }
        
        // With no crit and no searchable column, null is returned.
        if(crit == null){
            crit = searchTextCrit;
        }else{
            crit = crit.and(searchTextCrit);
        }
        
      }catch(Exception ex){
         // On failure crit is returned unchanged, though tableNames may already hold new tables.
         ex.printStackTrace();   
      }
        return crit;
    }

    /**
     * Builds one OR over every searchable string column for a single search text and ANDs it onto
     * reportColumnCrit. Each table used is added to reportFilterTableNames so the caller can join
     * it. On an exception the criteria passed in is returned unchanged.
     */
    public static Criteria getSearchCriteria( Criteria reportColumnCrit, JSONArray attributeList, String searchTxt, ArrayList<String> reportFilterTableNames )
    {
        JSONObject attrProps = null;
        try
        {
        	Criteria crit = null;
        	
        	for(Object obj : attributeList){
            	attrProps = (JSONObject) obj;
            	String colLdapName = (String) attrProps.get("ATTRIB_LDAP_NAME");
            	// logonCount is skipped by its LDAP name before any table lookup.
            	if(colLdapName.equalsIgnoreCase("logonCount")){
            		continue;
            	}
            	String colName = (String) attrProps.get("ATTRIB_COLUMN_NAME");
            	String tableName = (String) attrProps.get("TABLE_NAME");
            	TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            	// Attributes whose table has no definition are skipped instead of failing.
            	if(tableDef == null){
            		continue;
            	}
            	ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
            	// Search will be applied only for string columns
            	if(!colDef.getDataType().equals("CHAR")){
            		continue;
            	}
            	Integer relType = (Integer) attrProps.get("RELATIONAL_TYPE");
            	Long dataType = null;
            	if(attrProps.has("DATA_HANDLER_TYPE")){
            		dataType = (Long)attrProps.get("DATA_HANDLER_TYPE");
            	}
            	Boolean showSearch = Boolean.valueOf((String) attrProps.get("SHOW_SEARCH"));
            	// Relational type 1 is never searched, and SHOW_SEARCH must be the string "true"
            	// in any case.
            	if(relType.intValue() != 1 && showSearch){
            		// Only data handler types 1 and 3 are searched
            		if(dataType == null || (dataType.longValue() != 3L && dataType.longValue() != 1L)){
            			continue;
            		}
            		// Each table is recorded once, however many of its columns match.
            		if (!reportFilterTableNames.contains(tableName)) {
	                    reportFilterTableNames.add(tableName);
	                }
            		Criteria colCrit  = new Criteria(Column.getColumn(tableName, colName), searchTxt, 2, false);
            		
            		if(crit == null){
            			crit = colCrit;
            		}
            		else{
            			//Or criteria to be made for all columns.
            			crit = crit.or( colCrit );
            		}
            	}
        	}

            if (reportColumnCrit == null)
            {
                reportColumnCrit = crit;
            }
            else
            {
                reportColumnCrit = reportColumnCrit.and(crit);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return reportColumnCrit;
    }

    /**
     * Builds per-column criteria from reqParams "searchText", a map keyed by column name. Columns
     * are joined by "matchingCriteria", which defaults to AND; any value other than AND or OR adds
     * no criteria. Returns null when searchText is absent or empty.
     */
    public static Criteria getColumnSearchCriteria( ArrayList totalColumnList, JSONObject reqParams, ArrayList tableNames)
    {
        Criteria andCriteria = null;
        try
        {
            // fetching the requested parameters
            JSONObject searchTextJson = reqParams.has("searchText") ? reqParams.getJSONObject("searchText") : null;
            JSONObject searchCriteriaType = reqParams.has("searchCriteriaType") ? reqParams.getJSONObject("searchCriteriaType") : new JSONObject();
            String matchingCriteria = (reqParams.has("matchingCriteria") ? reqParams.getString("matchingCriteria") : "AND");
        
            if(searchTextJson!= null && searchTextJson.length()>0)
            {
                for (int i = 0; i < totalColumnList.size(); i++)
                {
                    Properties attributeProperties = (Properties) totalColumnList.get(i);
                    
                    Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
                    String table = (String) attributeProperties.get("TABLE_NAME");
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");

                    String attribColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                    if (!relationalType.equals(new Integer(1)))
                    {
                        if (searchTextJson.has(attribColumnName))
                        {
                            try
                            {
                                String searchText = searchTextJson.getString( attribColumnName );
                                // Escaping runs before the '*' markers below are added, so the
                                // markers themselves are never escaped.
                                searchText = DBUtil.escapeDBWildChars(searchText);
                                // The comparator falls back to 2 when the column has no entry or
                                // holds -1.
                                Integer criteriaFlag = searchCriteriaType.optInt( attribColumnName, -1) != -1 ?  searchCriteriaType.getInt( attribColumnName) : 2;
                                // Empty text is skipped here, which keeps charAt(0) and
                                // charAt(len-1) below in range.
                                if(searchText != null && searchText.equalsIgnoreCase("") != true){
                                	
                                    int len = searchText.length();
                                    // Each '*' already at an edge is doubled and a bare term gets
                                    // one on each side, e.g. "abc" -> "*abc*", "ab*" -> "ab**",
                                    // "*ab" -> "**ab", "*ab*" -> "**ab**", and "*" -> "***".
                                    if(searchText.charAt(0) == '*' && searchText.charAt(len-1) == '*'){
                                    	
                                    	searchText = "*" + searchText +"*";
                                    }
                                    else if(searchText.charAt(len-1) == '*' ){
                                    	
                                    	searchText = searchText + "*";
                                    }
                                    else if(searchText.charAt(0) == '*'){
                                    	
                                    	searchText = "*" + searchText;
                                    }
                                    else{
                                    	
                                    	searchText = "*" + searchText +"*";
                                    }
                                    
                                    Criteria crit = new Criteria(Column.getColumn(table,attribColumnName), searchText, criteriaFlag.intValue());
                                    // Tables are added without duplicates so the caller joins each
                                    // one once.
                                    if (!tableNames.contains(table))
                                    {
                                        tableNames.add(table);
                                    }
                                    //createCriteria for the searchText on column
                                    if (matchingCriteria.equalsIgnoreCase("AND"))
                                    {
                                        //Anding
                                        if (andCriteria == null)
                                        {
                                            andCriteria = crit;
                                        }
                                        else
                                        {
                                            andCriteria = andCriteria.and(crit);
                                        }
                                    }
                                    else if (matchingCriteria.equalsIgnoreCase("OR"))
                                    {
                                        //Or criteria to be made for all columns.
                                        if (andCriteria == null)
                                        {
                                            andCriteria = crit;
                                        }
                                        else
                                        {
                                            andCriteria = andCriteria.or(crit);
                                        }
                                    }
                                }
                            }
                            catch(JSONException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return andCriteria;
    }

    /**
     * building the query and fetching the result rows from the table for rendering
     */
    public static JSONObject getResultRows(Long generationId, String baseTableName, String resultTableName, ArrayList tableNames, ArrayList columnList,
            JSONArray attributeList, ArrayList onClickTextAttributeList, Criteria crit, JSONObject sortAttributeProp, boolean ascending, int startIndex, int numOfObjects, 
            JSONObject multipleValuesSids, boolean isRelationTypeExists, String tableKey, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap,
            Integer reportId, Long loginId, ArrayList<String> uniqIdList, ArrayList<Column> managerColumns)
    {
        JSONObject resultRows = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
        	//Variable to check if the results are present in a temp table
        	Boolean isTempTableResult = Boolean.FALSE; 
            
            // Get the Table object of the given table name
            Table baseTable = Table.getTable(baseTableName);
            // Instantiate the SelectQuery object by passing the baseTable
            SelectQuery query = new SelectQueryImpl(baseTable);

            for(int i =0; i < tableNames.size(); i++){
            	String table = (String)tableNames.get(i);
            	String tableUniqueKey = tableKey;
            	// The linked member table is joined on the back link or front link id
            	// depending on the direction of the membership.
            	if(table.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")){
            		
            		if(isMemberOfOrMembers.equalsIgnoreCase("memberOf")){
            			
            			tableUniqueKey = "BACKLINK_OBJECT_ID";
            		}
            		else{
            			
            			tableUniqueKey = "FRONTLINK_OBJECT_ID";
            		}
            	}
            	Join join = new Join(baseTable, new Table(table), new String[]{tableKey},
                                                                  new String[]{tableUniqueKey}, 1);
            	query.addJoin(join);
            }
            
            if(ReportHandler.useTableName(resultTableName))
            {
            	if(AdvancedReportsUtil.getResultAvailableForGenerationId(generationId)!=null)
            	{
            		// A result table recorded for this generation id replaces the name passed in.
            		resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
            	}
            	isTempTableResult=Boolean.TRUE;
            }
            Column keyColumn  = Column.getColumn(baseTableName, tableKey);
            if(!columnList.contains(keyColumn)){
            	columnList.add(keyColumn);
            }
            Column distinctColumn = null;
            if(tableNames.contains("ADSMLinkedAttrMemberDetails")){
	            for(int i=0; i<columnList.size(); i++){
	            	Column column = (Column) columnList.get(i);
	            	if(column.getColumnName().equalsIgnoreCase("UNIQUE_ID")){
	            		// With the linked member table joined, the first UNIQUE_ID column is
	            		// selected DISTINCT under the alias DISTINCT_UNIQUE_ID.
	            		distinctColumn = column.distinct();
	            		break;
	            	}
	            }
	            if(distinctColumn!=null){
	            	distinctColumn.setColumnAlias("DISTINCT_UNIQUE_ID");
	            }
	            // The DISTINCT column goes first in the select list, ahead of the key column
	            // appended above.
	            columnList.add(0, distinctColumn);
            }
            query.addSelectColumns(columnList);
            if(managerColumns.size() !=0 ){
	        	String userTableName = "ADSMUserGeneralDetails";
	        	String groupTableName = "ADSMGroupGeneralDetails";
	        	String dnCol = "MANAGER_DN";
	        	Join join = null;
	        	// For group reports the manager can be a user or a group, so both tables' DN and
	        	// manager columns are unioned into a derived ManagerTable joined on MANAGED_BY_DN.
	        	// Other reports join the base table to itself under the alias ManagerTable on
	        	// MANAGER_DN.
	        	if(baseTableName.equalsIgnoreCase(groupTableName)){
	        		dnCol = "MANAGED_BY_DN";
	        		SelectQuery userQuery = new SelectQueryImpl(Table.getTable(userTableName));
	        		userQuery.addSelectColumn(Column.getColumn(userTableName, "DISTINGUISHED_NAME"));
	        		SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(groupTableName));
	        		groupQuery.addSelectColumn(Column.getColumn(groupTableName, "DISTINGUISHED_NAME"));
	        		
	        		for(Column col: managerColumns){
	        			String colName = col.getColumnName();
	        			userQuery.addSelectColumn(Column.getColumn(userTableName, colName));
	        			groupQuery.addSelectColumn(Column.getColumn(groupTableName, colName));
	        		}
	        		
	        		UnionQueryImpl impl = new UnionQueryImpl(userQuery, groupQuery, true);
	        		DerivedTable managerResultTable = new DerivedTable("ManagerTable",impl);
	        		join = new Join(Table.getTable(baseTableName), managerResultTable, new String[] {dnCol}, new String[] {
	        		"DISTINGUISHED_NAME" }, 1);
	        	}
	        	else{
		        	join = new Join(baseTable, new Table(baseTableName,"ManagerTable"), new String[] {dnCol}, new String[] {
		        			"DISTINGUISHED_NAME" }, 1);
	        	}
	        	query.addJoin(join);
	        	query.addSelectColumns(managerColumns);
        	}
            
            if(crit != null){
            	query.setCriteria(crit);
            }
            
            SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
            subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
            
            // Only the shared result table holds several generations and needs the
            // REPORT_GENERATION_ID filter; a temp result table is read in full.
            if(!isTempTableResult){
                Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
                subInnerQuery.setCriteria(resultTableCriteria);
            }
            
            // A startIndex of -1 turns paging off and returns every matching row.
            if(startIndex != -1){
            	query.setRange(new Range(startIndex, numOfObjects));
            }
            if(sortAttributeProp != null && sortAttributeProp.getString("TABLE_NAME") != null){
	            SortColumn sortcolumn = new SortColumn(new Column(sortAttributeProp.getString("TABLE_NAME"),sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
	       	    query.addSortColumn(sortcolumn);
            }
            
            // A second ascending sort on the key gives rows with equal sort values a fixed order
            // across pages; it is left out when the key is already the sort column.
            if(tableKey.equalsIgnoreCase(sortAttributeProp.getString("ATTRIB_COLUMN_NAME")) == false){
            	SortColumn sortcolumn2 = new SortColumn(new Column(baseTableName, tableKey), true);
                query.addSortColumn(sortcolumn2);
            }

            DerivedTable derivedTable = new DerivedTable(resultTableName,subInnerQuery);
            // The base rows are limited to keys present in the result subquery, joined on
            // tableKey.
            query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[] {tableKey}, new String[] {
                    tableKey }, 2));
            
            // A non-empty map must hold the Boolean "isMembersBasedListPresent", because it is
            // unboxed here.
            if(memberBasedCriteriaMap!=null && !memberBasedCriteriaMap.isEmpty() && (Boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")){
            	CustomReportUtil.updateQueryForMemberOfCriteria(query, resultTableName, isMemberOfOrMembers, (ArrayList)memberBasedCriteriaMap.get("memberbasedCritList"));
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            
            // UI value cases are worked out once per query and reused for every row.
            ArrayList<Integer> uIValueCases = new ArrayList<>();
            ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
            
            while (dataSet.next())
            {
                JSONObject resultTable = new JSONObject();
                fillResult(dataSet, resultTable, attributeList,rb,loginId,uIValueCases,"default");
                // The key column's position is looked up here, after the DISTINCT column was
                // inserted at index 0, so the shift is already counted; DataSet indexes are
                // 1-based, hence the +1.
                Object guid = dataSet.getValue(columnList.indexOf(keyColumn)+1);
                
                if(guid != null){
                	resultTable.put(tableKey, guid);
                }

                // Each key gets an empty object in multipleValuesSids, which is filled elsewhere.
                if(isRelationTypeExists){

                		multipleValuesSids.put(guid.toString(), new JSONObject());
                }
                
                uniqIdList.add(guid.toString());
                
                fillResult(dataSet, resultTable, onClickTextAttributeList);
                

                // On-click properties are built after both fills and after the key is stored in
                // the row.
                fillOnClickProp(onClickTextAttributeList,resultTable, tableKey);
                
                // Rows are keyed by the key value's string, so a repeated key overwrites the
                // earlier row, while uniqIdList above keeps every occurrence in result order.
                resultRows.put(guid.toString(), resultTable);
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the dataset and connection
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // If an exception is thrown, the rows collected before it are still returned.
        return resultRows;
    }

    /**
     * Fills the placeholder shown for a column without a value, keyed by the attribute id as a
     * string. Counter and date columns get "0", IS_DELETED gets "1" and ACCOUNT_EXPIRY_DATE gets
     * "-2". The three overloads must keep the same mapping.
     */
    public static void fillDefaultValue(Integer attributeId, String columnName, JSONObject result, AdventNetResourceBundle rb){
    	String value = "-";
    	if(columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || 
    			columnName.equalsIgnoreCase("LOGON_COUNT") || columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") ||
    			columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")
    			|| columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION")
        		|| columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("LOGON_TO")){
    		value = rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations");
    	}
    	else if(columnName.equalsIgnoreCase("IS_DELETED")){
    		value = "1";
    	}
		else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
    		value = "-2";
    	}
    	result.put(Integer.toString(attributeId),value);
    }

    /**
     * Same mapping as the JSONObject overload, keyed by the Integer attribute id.
     */
    public static void fillDefaultValue(Integer attributeId, String columnName, HashMap result, AdventNetResourceBundle rb){
    	String value = "-";
    	if(columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || 
    			columnName.equalsIgnoreCase("LOGON_COUNT") || columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") ||
    			columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")
    			|| columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION")
        		|| columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("LOGON_TO")){
    		value = rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations");
    	}
    	else if(columnName.equalsIgnoreCase("IS_DELETED")){
    		value = "1";
    	}
		else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
    		value = "-2";
    	}
    	result.put(attributeId,value);
    }

    /**
     * Same mapping keyed by the Integer id, and the only overload that falls back to the default
     * bundle when rb is null.
     */
    public static void fillDefaultValue(Integer attributeId, String columnName, Hashtable result, AdventNetResourceBundle rb, String viewOf){
    	String value = "-";
    	if(rb == null){
    		rb = ResourceBundleMgr.getInstance().getBundle();
    	}
    	if(columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || 
    			columnName.equalsIgnoreCase("LOGON_COUNT") || columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") ||
    			columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")
    			|| columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION")
        		|| columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("LOGON_TO")){
    		value = rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations");
    	}
    	else if(columnName.equalsIgnoreCase("IS_DELETED")){
    		value = "1";
    	}
		else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
    		value = "-2";
    	}
    	result.put(attributeId,value);
    }

    /**
     * Delegates with the trailing flag set to false.
     */
    public static void fillResult(DataSet dataSet, JSONObject result, JSONArray attributeList, AdventNetResourceBundle rb,Long loginId,ArrayList<Integer> uIValueCases,String viewOf){
    	fillResult(dataSet, result, attributeList, rb, loginId, uIValueCases, viewOf, Boolean.FALSE.booleanValue());
    }

    public static void fillResult(DataSet dataSet,JSONObject result, JSONArray attributeList,AdventNetResourceBundle rb, Long loginId,ArrayList<Integer> uIValueCases,String viewOf,boolean updateUIValues)
    {
        if(attributeList!=null)
        {
            for(int i=0; i < attributeList.length(); i++) {
                try {  
                    JSONObject attributeProperties =  (JSONObject)attributeList.get(i); 
                    Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE"); 
                    Integer attributeId =(Integer) attributeProperties.get("ATTRIB_ID");
                    // For a non-default view, the attribute named by viewOf is preset to "-". A
                    // value put later in this iteration replaces it.
                    if(!viewOf.equalsIgnoreCase("default"))
                    {
                    	String ldapName =attributeProperties.get("ATTRIB_LDAP_NAME").toString();
                    	if(viewOf.equalsIgnoreCase(ldapName))
                    	{
                    	result.put(Integer.toString(attributeId), "-");
                    	}

                    }
                    // Relational type 1 attributes hold several values per object and are filled
                    // by getMultipleValues instead.
                    if(relationalType != 1)
                    {	
                        String columnName =(String)attributeProperties.get("ATTRIB_COLUMN_NAME");      
                        // Attribute 6058 is read from the WMI_NAME column whatever its configured
                        // column name.
                        if(attributeId.equals(6058)) {
                                columnName="WMI_NAME";
                            }
                        if(columnName.equalsIgnoreCase("NTFS_PERMISSION"))
                        {
                            continue;
                        }
                        if(attributeId.intValue()== 74221)
                        {               
                            Properties obj = new Properties();
                            obj =ReplicationUtil.getReplicationResultMessage(dataSet); 
                            result.put(Integer.toString(attributeId), obj.get("errText"));
                            // Besides the attribute's own text, the replication icon is written
                            // under the fixed key errorType, shared by the whole row.
                            result.put("errorType", obj.get("icon"));
                            
                            continue;
                        }
                        if(attributeId.intValue()== 74211 || attributeId.intValue()== 74212)
                        {
                            Long timeObj = (Long)dataSet.getValue(columnName); 
                            String attrVal="";
                            if(timeObj !=null)
                            {
                                // 74211 and 74212 hold file times; a null time gives an empty
                                // string rather than "-".
                                attrVal= DateTimeUtil.getDateFromFileTime(timeObj,loginId);
                            }  

                            result.put(Integer.toString(attributeId), attrVal);              
                            continue;
                        }
                
                        if(attributeId.intValue()== 1255)
                        {
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus =  rb.getString("admp.reports.user.customized_column_values.Not_Locked");
                            if(isLocked){
                                lockoutStatus =  rb.getString("report.user.account_status.locked");
                            }
                            result.put(Integer.toString(attributeId), lockoutStatus);
                            continue;
                        }
                        if(attributeId.equals(17006) || attributeId.equals(17008) || attributeId.equals(17080) ||
                           attributeId.equals(17439) || attributeId.equals(17440) || attributeId.equals(17441) ||
                           attributeId.equals(17442) ||  attributeId.equals(17443) || attributeId.equals(17444))
                        {
                            
                            // A null value makes the unboxing in the check below throw; the catch
                            // then leaves this attribute out of result and moves on to the next.
                            Boolean isTrue = (Boolean)dataSet.getValue(columnName);// No I18N
                            String value = rb.getString("admp.mgmt.fc_layout_common.text_true"); // No I18N
                            if(!isTrue)
                            {
                                value = rb.getString("admp.mgmt.fc_layout_common.text_false"); // No I18N
                            }
                            result.put(Integer.toString(attributeId), value);
                        }
                        else
                        {
                        if(dataSet.getValue(columnName)!=null){
                        	Object obj =dataSet.getValue(columnName);                    	 
                            if(columnName.equalsIgnoreCase("PHOTO_FILE") || columnName.equalsIgnoreCase("THUMBNAIL_LOGO") || columnName.equalsIgnoreCase("JPEG_PHOTO")  || columnName.equalsIgnoreCase("PHOTO_ATTR"))   {
                            	 result.put(Integer.toString(attributeId), URLEncoder.encode((String)obj)); //No I18N
                            }
                            else if (columnName.equalsIgnoreCase("MS_EXCH_WHEN_MAILBOX_CREATED")  || columnName.equalsIgnoreCase("MS_EXCH_LITIGATION_HOLD_DATE"))   {
                                // A stored 0 means no date and is shown as "0" instead of being
                                // converted.
                                String attrVal = obj.toString().equals("0")?obj.toString():DateTimeUtil.getDateFromFileTime((Long)obj,loginId);
                            	 result.put(Integer.toString(attributeId), attrVal); //No I18N
                            }
                                               
                            else
                            {                      
                            result.put(Integer.toString(attributeId), obj);
                            }
                            if(updateUIValues){
                            // This replaces whatever was put above. uIValueCases is indexed by the
                            // attribute's position, so it must be at least as long as
                            // attributeList and in the same order.
                            result.put(Integer.toString(attributeId), ListenerUtil.getUICustomizedValues(obj,uIValueCases.get(i),loginId,rb));
                        }
                        }
                        else if(dataSet.getValue(columnName)==null && columnName.equalsIgnoreCase("BITLOCKER_STATUS"))
                        {
                            result.put(Integer.toString(attributeId),  "admp.reports.user.customized_column_values.Disabled");
                        }
                        else
                        {
                            fillDefaultValue(attributeId,columnName,result,rb);
                        }
                    }
                }
            } 
                catch (Exception e) { 
                    e.printStackTrace();
                }    
            }
        }                        
    }

    /**
     * Builds ONCLICK_PARAMS keyed by column name, not attribute id. Nothing is written when
     * attributeList is null or empty.
     */
    public static void fillonClickParams(DataSet dataSet,JSONObject result, JSONArray attributeList,AdventNetResourceBundle rb, Long loginId,String action,String tableKey)
    {
        try {
            if(attributeList!=null && attributeList.length()>0) {
                JSONObject onClickParams = new JSONObject(); 
                if(dataSet.getValue(tableKey)!=null)
                {
                    Object uniqueValue = dataSet.getValue(tableKey);   
                    // Case 1 is used for every value here, unlike fillResult, which takes the case
                    // per attribute.
                    onClickParams.put(tableKey, ListenerUtil.getUICustomizedValues(uniqueValue,1,loginId,rb)); 
                }
                for(int i=0; i < attributeList.length(); i++) {
                    try {  
                        JSONObject attributeProperties =  (JSONObject)attributeList.get(i); 
                        Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE"); 
                        if(relationalType != 1)
                        { 
                            String columnName =(String)attributeProperties.get("ATTRIB_COLUMN_NAME");                                         
                            if(dataSet.getValue(columnName)!=null){
                                Object obj =dataSet.getValue(columnName);                        
                                onClickParams.put(columnName, ListenerUtil.getUICustomizedValues(obj,1,loginId,rb));    
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace(); 
                    } 
                }
	         // ACTION is added last, so a column that happens to be named ACTION is overwritten.
	         onClickParams.put("ACTION", action); 
                result.put("ONCLICK_PARAMS", onClickParams);
            }          
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    /**
     * Legacy variant for Properties attribute lists. A null column value leaves the key absent
     * instead of putting a default.
     */
    public static void fillResult(DataSet dataSet,JSONObject result, ArrayList attributeList) {
        if(attributeList!=null)
        {
            for(int i=0; i < attributeList.size(); i++) {
                try {  
                    Properties attributeProperties =  (Properties)attributeList.get(i); 
                    Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");                        
                    if(relationalType != 1)
                    {
                        String columnName =(String)attributeProperties.get("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");                
                        if(dataSet.getValue(columnName)!=null){
                            Object obj =dataSet.getValue(columnName);                        
                            // This overload picks the UI formatting by attribute id.
                            result.put(Integer.toString(attributeId), ListenerUtil.getUICustomizedValues(attributeId,obj));
                        }  
                    }                        
                } catch (Exception e) {
                    e.printStackTrace(); 
                } 
            }
        } 
    }

    /**
     * Copies values already placed in result by fillResult, so it must run after it.
     */
    public static void fillOnClickProp(ArrayList onClickTextAttributeList,JSONObject result)
    {
        fillOnClickProp(onClickTextAttributeList,result,null);
    }

    public static void fillOnClickProp(ArrayList onClickTextAttributeList,JSONObject result,String tableKey)
    {
        try {
            JSONObject onClickProp = new JSONObject();
            // org.json's get throws when the key is missing, so a tableKey absent from result
            // skips the whole method and ONCLICK_PARAMS is not set.
            if(tableKey!=null && result.get(tableKey)!=null) {
                 Object uniqueValue = result.get(tableKey); 
                 onClickProp.put(tableKey,uniqueValue);
             }
            if(onClickTextAttributeList!=null) {
                if(tableKey!=null) {
                    onClickProp.put(tableKey,result.get(tableKey));
                }
                for(int i=0;i<onClickTextAttributeList.size();i++)
                {
                    Properties attribProp =(Properties) onClickTextAttributeList.get(i);
                    Integer attribId=(Integer) attribProp.get("ATTRIB_ID");             
                    // Each value must already be a String in result; a missing id or a non-String
                    // value throws and ONCLICK_PARAMS is not written at all.
                    onClickProp.put(((String)attribProp.get("ATTRIB_COLUMN_NAME")), (String)result.get(Integer.toString(attribId)));
                }
            }       
            result.put("ONCLICK_PARAMS", onClickProp);             
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    public static void fillOnClickProp(JSONArray onClickTextAttributeList,JSONObject result)
    {
        fillOnClickProp(onClickTextAttributeList,result,null);
    }

    public static void fillOnClickProp(JSONArray onClickTextAttributeList,JSONObject result,ArrayList selecedDomainlist)
    {
        try {
            JSONObject onClickProp = new JSONObject(); 
            if(onClickTextAttributeList!=null) {
                for(int i=0;i<onClickTextAttributeList.length();i++)
                {
                    JSONObject attribProp =onClickTextAttributeList.getJSONObject(i);
                    if(selecedDomainlist!=null && !selecedDomainlist.isEmpty()){
                         Integer attribId=(Integer) attribProp.get("ATTRIB_ID");
                         String attribute = (String)result.get(Integer.toString(attribId));
                         String attributeColumnName = (String)attribProp.get("ATTRIB_COLUMN_NAME");
                         // A BUILTIN distinguished name is replaced by the first selected domain.
                         // Other attributes, or a null or empty domain list, pass the result value
                         // through unchanged.
                         if(attribute.equalsIgnoreCase("BUILTIN") && attributeColumnName.equalsIgnoreCase("distinguished_name")){
                             attribute = (String)selecedDomainlist.get(0);
                         }
                         onClickProp.put(attributeColumnName,attribute);
                 } else {
                        Integer attribId=(Integer) attribProp.get("ATTRIB_ID");
                        onClickProp.put(((String)attribProp.get("ATTRIB_COLUMN_NAME")), (String)result.get(Integer.toString(attribId)));
                     }
                }
            }      
            // Reached only if every listed attribute was found in result as a String; otherwise
            // the catch leaves ONCLICK_PARAMS unset.
            result.put("ONCLICK_PARAMS", onClickProp);               
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    public static void getMultipleValues(JSONArray attributeList, JSONObject multipleValuesSids, String tableKey, Criteria criteria)
    {
        try {
            ArrayList checkList = new ArrayList();
            for(int i=0;i<attributeList.length();i++){                
                JSONObject attributeProp = attributeList.getJSONObject(i);
                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE"); 
                // Relational type 0 is the single-valued case that fillResult reads straight from
                // the dataset; only the other types are gathered here.
                if(relationalType.equals(new Integer(0)))   continue;
                String tableName = attributeProp.getString("TABLE_NAME");
                String columnName = attributeProp.getString("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");   
                // Each table is queried once for all of its attributes. Member-of tables,
                // ADSMGroupMembers and attributes without a table are left to other code.
                if(checkList.contains(tableName)  || LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) || tableName.equalsIgnoreCase("ADSMGroupMembers")  || tableName.length() == 0)
                {
                    continue;
                }
                ArrayList tableValues = new ArrayList();
                String tempTableKey=tableKey;
                // RECOVERY_PASSWORDS is read from ADSMBitlockerGeneralDetails, matched on
                // COMPUTER_UNIQUE_ID rather than tableKey. Only its RECOVERY_PASSWORD column is
                // collected, so getTableAttributes is not consulted.
                if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS")) {
                    Properties p = new Properties();
			        p.put("ATTRIB_ID", attributeId);
			        p.put("COLUMN_NAME", "RECOVERY_PASSWORD"); // No I18N
			        tableValues.add(p);
                    tempTableKey="COMPUTER_UNIQUE_ID";
                    tableName = "ADSMBitlockerGeneralDetails";
                } else {
                    tableValues = getTableAttributes(attributeList,tableName);
                }                        
                SelectQuery sq = new SelectQueryImpl(new Table(tableName));                    
                // All keys of multipleValuesSids go into one IN list, so a single query per table
                // covers every object in the result.
                Object[] guids = new Object[multipleValuesSids.length()];
                Iterator iterator = multipleValuesSids.keys();
                int j=0;
                while (iterator.hasNext()) {
                  guids[j++]=(iterator.next());
                }
                Criteria crit = null;
                if(criteria==null)
                {
                crit =  new Criteria(new Column(tableName,tempTableKey), guids,QueryConstants.IN);
                }
                else                
                {
                    // Each table's IN criterion is combined with the caller's criteria.
                    crit = criteria.and( new Criteria(new Column(tableName,tempTableKey), guids,QueryConstants.IN));    
                }
                if(columnName.equalsIgnoreCase("RECOVERY_PASSWORDS")) {
                    // This narrows recovery passwords to rows with IS_DELETED equal to 1.
                    crit=crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,QueryConstants.EQUAL));
                }
                sq.setCriteria(crit);            
                sq.addSelectColumn(new Column(tableName, "*"));
                DataObject dataObj = CommonUtil.getPersistence().get(sq);                       
                if(!dataObj.isEmpty()){
                    Iterator it = dataObj.getRows(tableName);
                    while(it.hasNext())
                    {
                         Row r = (Row)it.next();
                         Object obj = r.get(tempTableKey);
                         String s = obj.toString();
                         // The row's key must match a key of multipleValuesSids exactly after
                         // toString(), or getJSONObject throws and the outer catch abandons every
                         // table not yet processed.
                         JSONObject attributeIds = multipleValuesSids.getJSONObject(s);
                         for(int k = 0;k<tableValues.size();k++)
                         {
                             Properties props = (Properties)tableValues.get(k);
                             // Each attribute of this table gets an entry under its id inside the
                             // object's JSON. Values from later rows of the same object are
                             // appended to the entry already there.
                             String attribIdStr = Integer.toString( ((Integer)props.get("ATTRIB_ID")).intValue());
                             JSONObject values = new JSONObject();
                             values.put("isMoreLinkExists", false);
                             values.put("valuesList", new JSONArray());
                             values.put("valuesStr", "");
                             if(attributeIds.has(attribIdStr))
                             {
                                 values = attributeIds.getJSONObject(attribIdStr);
                             }
                             String value = (String)r.get((String)props.get("COLUMN_NAME"));
							 if(value == null || value.equalsIgnoreCase(""))
							 {
							     // An empty or null column becomes "-" and counts as a value here,
							     // unlike the Hashtable overload, which drops it.
							     value = "-"; // No I18N
							 }
							 else if(attribIdStr.equalsIgnoreCase("2031"))
							 {
							     value = StrUtil.getCanonicalFormDN(value);
							 }
                             JSONArray valuesList = values.getJSONArray("valuesList");
                             // Only the first five values are joined into valuesStr with "; ".
                             // Later ones set isMoreLinkExists but are still appended to
                             // valuesList and counted. For values a to f: valuesStr "a; b; c; d;
                             // e", valuesCount 6, isMoreLinkExists true.
                             if(valuesList.length()<5)
                             {
                                 String valuesStr = values.getString("valuesStr");
                                 if(valuesStr.equalsIgnoreCase(""))
                                 {
                                     valuesStr = value;
                                 }
                                 else
                                 {
                                     valuesStr += "; "+value;
                                 }
                                 values.put("valuesStr", valuesStr);
                             }
                             else
                             {
                                 values.put("isMoreLinkExists",true);
                             }
                             valuesList.put(value);
                             values.put("valuesList", valuesList);
                             values.put("valuesCount", valuesList.length());
                             attributeIds.put(attribIdStr, values);
                         }                       
                     }
                }
                // The table name is recorded after any rewrite above, so for recovery passwords
                // the rewritten table is marked done, not the attribute's own table.
                checkList.add(tableName);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void getMultipleValues(JSONArray attributeList, JSONObject multipleValuesSids, String tableKey, Criteria criteria,Hashtable guidVsTablekey)
    {
        try {
            ArrayList checkList = new ArrayList();
            for(int i=0;i<attributeList.length();i++){                
                JSONObject attributeProp = attributeList.getJSONObject(i);
                Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE"); 
                if(relationalType.equals(new Integer(0)))   continue;
                String tableName = attributeProp.getString("TABLE_NAME");
                String columnName = attributeProp.getString("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
                // Unlike the other overload, an empty table name is not skipped here.
                if(checkList.contains(tableName)  || LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) || tableName.equalsIgnoreCase("ADSMGroupMembers"))
                {
                    continue;
                }
                ArrayList tableValues = getTableAttributes(attributeList, tableName);
                SelectQuery sq = new SelectQueryImpl( new Table(tableName)); 
                Object[] guids = new Object[guidVsTablekey.size()];                                    
                int j=0;
                for( Enumeration e = guidVsTablekey.keys(); e.hasMoreElements() ; )
                {
                    guids[j] = e.nextElement();
                    j++;
                }
                Criteria crit = null;
                if (criteria == null){
                crit = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),guids, QueryConstants.IN);
                }
                else {
                	crit = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"),guids, QueryConstants.IN));//NO I18N
                }
                sq.setCriteria(crit);
                sq.addSelectColumn(Column.getColumn(tableName,"*")); 
                DataObject dataObj = CommonUtil.getPersistence().get(sq);                       
                if(!dataObj.isEmpty()){
                    Iterator it = dataObj.getRows(tableName);
                    while(it.hasNext())
                    {
                         Row r = (Row)it.next();
                         String s = (String) r.get("OBJECT_GUID");
                         // Rows carry only OBJECT_GUID. guidVsTablekey maps it back to the table
                         // key under which multipleValuesSids holds the object's JSON.
                         JSONObject attributeIds = multipleValuesSids.getJSONObject(String.valueOf(guidVsTablekey.get(s)));
                         for(int k = 0;k<tableValues.size();k++)
                         {
                             Properties props = (Properties)tableValues.get(k);
                             String attribIdStr = Integer.toString( ((Integer)props.get("ATTRIB_ID")).intValue());
                             JSONObject values = new JSONObject();
                             values.put("isMoreLinkExists", false);
                             values.put("valuesList", new JSONArray());
                             values.put("valuesStr", "");
                             if(attributeIds.has(attribIdStr))
                             {
                                 values = attributeIds.getJSONObject(attribIdStr);
                             }
                             // Empty and null values are left out entirely, so an object with no
                             // values gets no entry and no valuesCount is kept here.
                             String value = (String)r.get((String)props.get("COLUMN_NAME"));
                             // Empty values are skipped
                             if(value == null || value.equalsIgnoreCase(""))
                             {

                             }
                             else 
                             {
                                 if(attribIdStr.equalsIgnoreCase("2031"))
                                 {
                                     value = StrUtil.getCanonicalFormDN(value);
                                 }
    	                         JSONArray valuesList = values.getJSONArray("valuesList");
                                 if(valuesList.length()<5)
                                 {
                                     String valuesStr = values.getString("valuesStr");
                                     if(valuesStr.equalsIgnoreCase(""))
                                     {
                                         valuesStr = value;
                                     }
                                     else
                                     {
                                         valuesStr += "; "+value;
                                     }
                                    values.put("valuesStr", valuesStr);
                                 }
                                 else
                                 {
                                     values.put("isMoreLinkExists",true);
                                 }
                                 valuesList.put(value);
                                 values.put("valuesList", valuesList);
                                 // TABLE_NAME and COLUMN_NAME describe the attribute whose turn
                                 // triggered this table's query. OBJECT_GUID is overwritten by the
                                 // latest matching row.
                                 values.put("TABLE_NAME", tableName);
                                 values.put("COLUMN_NAME", columnName);
                                 values.put("OBJECT_GUID", s);
                                 attributeIds.put(attribIdStr, values);
                             }
                         }		
                     }
                }
                checkList.add(tableName);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns one Properties (ATTRIB_ID, COLUMN_NAME) per attribute in attributeList stored in
     * tableName, in the order the database returns them. On any failure it returns what was
     * collected so far, possibly an empty list.
     */
    public static ArrayList getTableAttributes(JSONArray attributeList, String tableName)
    {
        ArrayList tableValues = new ArrayList();
        try
        {
        	ArrayList<Integer> attribList  =  new ArrayList<Integer>();
        	for(int i = 0; i<attributeList.length(); i++)
        	{
        		JSONObject attribProp =attributeList.getJSONObject(i);
                // Ids are collected from the whole list. The query below keeps only those whose
                // attribute details name tableName.
                Integer attribId = attribProp.getInt("ATTRIB_ID");
                attribList.add(attribId);
        	}
	   	    Integer[] attribIds = new Integer[attribList.size()];
	   	    attribIds = attribList.toArray(attribIds);
            String baseTable ="ADSMAttributeDetails";
            SelectQueryImpl sq = new SelectQueryImpl(new Table(baseTable));
            sq.addSelectColumn(Column.getColumn(baseTable,"*"));
            Criteria c = new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(baseTable, "ATTRIB_ID"),attribIds, QueryConstants.IN));
            sq.setCriteria(c);
            DataObject obj = CommonUtil.getPersistence().get(sq);
             if(!obj.isEmpty()){
                Iterator it = obj.getRows(baseTable);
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
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return tableValues;
    }

	public static ArrayList getTableAttribute(JSONArray attributeList,String tableName){
		ArrayList tableValues = new ArrayList();
		try {
			ArrayList<Integer> attribList = new ArrayList<Integer>();
			for (int i = 0; i < attributeList.length(); i++) {
				JSONObject attribProp = attributeList.getJSONObject(i);
				Integer attribId = attribProp.getInt("ATTRIB_ID");
				attribList.add(attribId);
			}
			Integer[] attribIds = new Integer[attribList.size()];
			attribIds = attribList.toArray(attribIds);
			String baseTable = "ADSMAttributeDetails";
			SelectQueryImpl sq = new SelectQueryImpl(new Table(baseTable));
			sq.addSelectColumn(Column.getColumn(baseTable, "*"));
			Criteria c = new Criteria(Column.getColumn(baseTable, "TABLE_NAME"), tableName, 0);
			c = c.and(new Criteria(Column.getColumn(baseTable, "ATTRIB_ID"), attribIds, 8));
			sq.setCriteria(c);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows(baseTable);
				while (it.hasNext()) {
					Row r = (Row) it.next();

					JSONObject p = new JSONObject();
					p.put("ATTRIB_ID", (Integer) r.get("ATTRIB_ID"));
					p.put("ATTRIB_COLUMN_NAME", (String) r.get("ATTRIB_COLUMN_NAME"));
					p.put("RELATIONAL_TYPE", (Integer) r.get("RELATIONAL_TYPE"));
					tableValues.add(p);
				}
			}
		}
			catch(Exception e) {
			e.printStackTrace();
		}
		return tableValues;
	}

	/**
	 * This method gets the report group results based on the request parameters.
	 * The returned JSONObject holds "uniqueColumn" and "count", and, when rows exist,
	 * "resultRows", "primaryColumnList", "primaryColumnValues" and "multipleValuesSids"
	 * (plus "replErrSummary" for replication reports).
	 * @param loginId
	 * @param reportId
	 * @param generationId
	 * @param reqParams
	 * @param request
	 * @return JSONObject
	 */
	public static JSONObject getReportGroupResultRows(Long loginId, Integer reportId, Long generationId, JSONObject reqParams,
			HttpServletRequest request) {
		JSONObject resultTable = new JSONObject();
		try {
			String baseTableName = null;
			String resultTableName = null;
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			Integer objectId = (Integer) reqParams.get("tabId");
			if (objectId != null && reportId.intValue() != 528) {
				ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
				baseTableName = objectClass.getBaseTable();
				resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
			} else {
				baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
				resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
			}
			Long viewId = new Long(reqParams.get("viewId").toString());
			JSONObject primaryColumn = getPrimaryViewColumn(reportId, viewId, objectId);
			JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
			JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
			JSONArray primColArray = new JSONArray();
			primColArray.put(primUniqueCol);
			primColArray.put(primValueCol);
			String className = (String) reportRow.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());
			JSONArray attributeList = reqParams.getJSONArray("columns");
			AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
			listener.updateAttributeList(generationId, reportId, request, primColArray);
			//callback for the listener to perform report specific changes to the attribute list
			HashMap modifiedData = listener.updateAttributeList(generationId, reportId, request,attributeList);
			if(modifiedData!=null && modifiedData.containsKey("baseTableName")){
				baseTableName=(String) modifiedData.get("baseTableName");
			}
			JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
			ArrayList columnList = new ArrayList();
			boolean isRelationTypeExists = false;
			ArrayList tableNames = new ArrayList();
			tableNames.add(baseTableName);
			Hashtable additionalJoins = new Hashtable();
			JSONObject attributeProp = null;
			Hashtable<String, ArrayList<JSONObject>> linkedAttributes = new Hashtable<>();
			for (int i = 0; i < attributeList.length(); i++) {
				attributeProp = (JSONObject) attributeList.get(i);
				if (((Integer) attributeProp.get("ATTRIB_ID")).intValue() == 74221) {
					continue;
				}
				String tableName = (String) attributeProp.get("TABLE_NAME");
				String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
				Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
				if("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName)){
					ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
					if(attribList == null){
						attribList = new ArrayList<>();
						linkedAttributes.put(ldapName, attribList);
					}
					attribList.add(attributeProp);
				}
				if (relationalType.equals(new Integer(1))) {
					isRelationTypeExists = true;
				} else {
					Column column = Column.getColumn(tableName, (String) attributeProp.get("ATTRIB_COLUMN_NAME"));
					columnList.add(column);
					if (!tableNames.contains(tableName)) {
						tableNames.add(tableName);
					}
					if (!additionalJoins.containsKey(tableName)
							&& (tableName.contains("ADSMFolderPermissionDetails") || tableName
									.contains("ADSMNTSSharePermDetails"))) {
						ArrayList columns = new ArrayList();
						columns.add("INPUT_ID");
						additionalJoins.put(tableName, columns);
					}
				}
			}
			Criteria crit = null;
			Criteria columnSearchCriteria = null;
			JSONArray totalColList = attributeList;
			if(ReplicationUtil.isReplicationReport(reportId)){
				totalColList = ReportAttributeHandler.getInstance().getTotalColumnJSON(reportId, Boolean.TRUE);
			}
			columnSearchCriteria = getColumnSearchCriteria(totalColList,reqParams, tableNames,reportId);
			if((reqParams.has("rvcFilter") && reqParams.getJSONObject("rvcFilter").length() != 0) || reqParams.has("viewFilter")){
				reqParams.put("generationId", generationId);
				Method getReportFilterCriteria = classToInvoke.getMethod("getReportFilterCriteria",
						new Class[] { Criteria.class, JSONObject.class, ArrayList.class });
				columnSearchCriteria = (Criteria) getReportFilterCriteria.invoke(null, new Object[] { columnSearchCriteria,
						reqParams, tableNames });
			}
			if (columnSearchCriteria != null) {
				crit = columnSearchCriteria;
			}
			if (reqParams.has("summaryFilter")) {
				JSONObject summaryFilter = reqParams.getJSONObject("summaryFilter");
				Long filterId = null;
				Long filterCriId = null;
				String criTable = resultTableName;
				if (summaryFilter.has("FILTER_ID")) {
					filterId = summaryFilter.getLong("FILTER_ID");
				}
				if (summaryFilter.has("FILTER_CRITERIA_ID")) {
					filterCriId = summaryFilter.getLong("FILTER_CRITERIA_ID");
				}
				if (summaryFilter.has("CRITERIA_FLAG_TABLE")) {
					criTable = summaryFilter.getString("CRITERIA_FLAG_TABLE");
				}
				if(reportId.intValue() == 957){
					criTable = criTable + "_" + generationId;
				}
				if (filterId != null && filterId > 0L) {
					Long criteriaFlagId = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
					Column critFlagCol = Column.createFunction("LOGICAL_AND",
							new Object[]{ Column.getColumn(criTable,"CRITERIA_FLAG"),criteriaFlagId});
					critFlagCol.setType(Types.BIGINT);
					Criteria filterCri= new Criteria(critFlagCol,criteriaFlagId,0);
					crit = (crit != null) ? crit.and(filterCri):filterCri;
				}
			}
			String RESULT_TABLE_KEY = TABLE_KEY;
			if ((reportId.intValue() >= 55 && reportId.intValue() <= 57)
					|| (reportId.intValue() >= 44 && reportId.intValue() <= 50)
					|| (reportId.intValue() == 53)) {
				RESULT_TABLE_KEY = "OBJECT_ID";
			} else if((reportId.intValue() == 801) || reportId.intValue() == 951){
				RESULT_TABLE_KEY = "SHARE_ID";
			} else if(reportId.intValue() == 528 || reportId.intValue() == 957){
				RESULT_TABLE_KEY = "ACLS_ID";
			} else if(ReplicationUtil.isReplicationReport(reportId)){
				RESULT_TABLE_KEY = "UNIQUE_ID";
			}
			resultTable.put("uniqueColumn", RESULT_TABLE_KEY);
			if(ReplicationUtil.isReplicationReport(reportId) && tableNames.contains("ADSMReplErrorDetails")){
				tableNames.remove("ADSMReplErrorDetails");
			}
			String primUniqueColTableName = primUniqueCol.getString("TABLE_NAME");
			if(!tableNames.contains(primUniqueColTableName)){
				tableNames.add(primUniqueColTableName);
			}
			SelectQuery sq = getCountSQ(crit, generationId, resultTableName, tableNames, RESULT_TABLE_KEY, primUniqueCol
					.getString("ATTRIB_COLUMN_NAME"), primUniqueColTableName,additionalJoins);
			Integer count = DBUtil.getCount(sq);
			resultTable.put("count", count);
			if (count == null || count == 0) {
				return resultTable;
			}
			tableNames.remove(baseTableName);
			
			ArrayList<Integer> excludeAttribForSort = new ArrayList<>();
			excludeAttribForSort.add(primUniqueCol.getInt("ATTRIB_ID"));
			Integer sortAttributeId = reqParams.optInt("sortAttribId", -1);
			if(sortAttributeId.equals(new Integer(-1))){
				sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList, excludeAttribForSort);
			}
			JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);
			if(sortAttributeProp == null){
				sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList, excludeAttribForSort);
				sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);	
			}
			reqParams.put("sortAttribId", sortAttributeId);
			JSONObject multipleValuesSids = new JSONObject();
			JSONObject primaryColumnValues = new JSONObject();
			JSONArray primaryColumnList = new JSONArray();
			ArrayList<Long> uniqueIdList = new ArrayList<>();
			JSONObject result = getGroupResultRows(generationId, baseTableName, resultTableName, tableNames, columnList,attributeList, crit,
					sortAttributeProp, reqParams.getBoolean("sortingOrder"), (Integer) pageNavigateData.get("startIndex"),
					(Integer) pageNavigateData.get("range"), multipleValuesSids, isRelationTypeExists, RESULT_TABLE_KEY,
					reportId, loginId, primaryColumn,reqParams.getBoolean("primaryColumnSortOrder"), uniqueIdList);
			JSONObject resultRowMap = result.has("resultRowMap") ? result.getJSONObject("resultRowMap") : new JSONObject();
			Hashtable guidVsTableKey = result.has("guidVsTableKey") ? (Hashtable)result.get("guidVsTableKey"):new Hashtable();
			JSONObject replErrSummary = result.has("replErrSummary") ? result.getJSONObject("replErrSummary") : new JSONObject();
			if((reportId.intValue() != 957 && reportId.intValue() != 528) || guidVsTableKey.isEmpty()){
				getMultipleValues(attributeList, multipleValuesSids, RESULT_TABLE_KEY,(Criteria) null);
			}else {
				getMultipleValues(attributeList, multipleValuesSids, RESULT_TABLE_KEY,(Criteria) null, guidVsTableKey);	
				if(!linkedAttributes.isEmpty()){
					LinkedAttributesUtil.getValuesForNTFSReport(loginId,guidVsTableKey, linkedAttributes, multipleValuesSids, uniqueIdList, true);
				}
			}
			resultTable.put("resultRows", resultRowMap);
			if(ReplicationUtil.isReplicationReport(reportId)){
				resultTable.put("replErrSummary", replErrSummary);
			}
			resultTable.put("primaryColumnList", result.has("primaryColumnList") ? result.getJSONArray("primaryColumnList") : new JSONArray());
			resultTable.put("primaryColumnValues", result.has("primaryColumnValues") ? (Object) result.getJSONObject("primaryColumnValues") : (Object) new JSONArray());
			resultTable.put("multipleValuesSids", multipleValuesSids);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultTable;
	}

    /**
     * This method is used to get Group report result rows
     * @param generationId
     * @param baseTableName
     * @param resultTableName
     * @param tableNames
     * @param columnList
     * @param attributeList
     * @param crit
     * @param sortAttributeProp
     * @param ascending
     * @param startIndex
     * @param numOfObjects
     * @param multipleValuesSids
     * @param isRelationTypeExists
     * @param tableKey
     * @param reportId
     * @param loginId
     * @param primaryColumn
     * @param primaryColumnSortOrder
     * @param uniqueIdList
     * @return
     * @throws JSONException
     */
    public static JSONObject getGroupResultRows(Long generationId,
            String baseTableName, String resultTableName, ArrayList tableNames,
            ArrayList columnList, JSONArray attributeList,
            Criteria crit, JSONObject sortAttributeProp, boolean ascending,
            int startIndex, int numOfObjects,
            JSONObject multipleValuesSids,
            boolean isRelationTypeExists, String tableKey,
            Integer reportId, Long loginId, JSONObject primaryColumn, Boolean primaryColumnSortOrder,ArrayList<Long> uniqueIdList)
            throws JSONException {
        Connection connection = null;
        DataSet dataSet = null;
        DataSet primColDataSet = null;

        JSONObject resultJSON = new JSONObject();
        JSONObject resultRowMap = new JSONObject();
        JSONArray primColList = new JSONArray();
        JSONObject primColIdVsValue = new JSONObject();
        Hashtable guidVsTableKey = new Hashtable();
        Integer count = 0;
        
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
            JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
            
            String primUniqueColName = primUniqueCol.getString("ATTRIB_COLUMN_NAME");
            String primUniqueColTable = primUniqueCol.getString("TABLE_NAME");

            String primValueColName = primValueCol.getString("ATTRIB_COLUMN_NAME");
            String primValueColTable = primValueCol.getString("TABLE_NAME");

            //The primary columns by which the result rows are grouped
            Column primCol = Column.getColumn(primUniqueColTable, primUniqueColName);
            Column primValCol = Column.getColumn(primValueColTable, primValueColName);

            Criteria genCri = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
            Criteria crit1 = (crit != null) ? crit.and(genCri) : genCri;
            SortColumn primSortcolumn = new SortColumn(primValCol, primaryColumnSortOrder);

            Table baseTable = Table.getTable(baseTableName);

            SelectQuery query = new SelectQueryImpl(baseTable);

            //Remove the ADSMReplErrorDetails table from the table name list for replication reports
            if(ReplicationUtil.isReplicationReport(reportId) && tableNames.contains("ADSMReplErrorDetails")){
            	tableNames.remove("ADSMReplErrorDetails");
            }
            
            //Add all the tables involved in the report
            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                Join join = new Join(baseTable, new Table(table), new String[]{tableKey}, new String[]{tableKey}, 2);
                query.addJoin(join);
            }

            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            //Page specific on-click configuration of the report
            String onClickText = (String) reportRow.get("ONCLICK_TEXT");
            
            //Base on the onclick text the attributes should be added
            JSONObject onClickTextJSON = getOnClickTextAttribsJSON(onClickText); 
            JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");
            if(onClickTextAttribJSON != null){
            	// Tables found here are added to tableNames only after the joins above have been
            	// built from that list, so this changes the caller's list and not the joins of
            	// this query.
            	for(int i=0; i<onClickTextAttribJSON.length() - 1; i++){ //Minus one since onClickText will be last always and it value should not be fetched from the JSON              	
            		JSONObject j = (JSONObject) onClickTextAttribJSON.get(i);
            		String table = j.getString("TABLE_NAME");
                    // Attributes configured on ADSMFolderDetails are read from the base table
                    // instead, so no extra table is named for them.
                    if(table.equalsIgnoreCase("ADSMFolderDetails")){
                        table = baseTableName;
                    }
                    String columnName = j.getString("ATTRIB_COLUMN_NAME");
                    Column column = Column.getColumn(table, columnName);
                    if(!columnList.contains(column))
                    	columnList.add(column);
                    if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) //Add the table to the table selected if it is not base table
                    	tableNames.add(table);
            		
            	}
            }

            JSONArray errorLegendAttributeList = new JSONArray(); //Replication report specific attribute list
            JSONObject errorLegendJSON = new JSONObject();
            if(ReplicationUtil.isReplicationReport(reportId)){ //Error legend column comes from ADSMReplNCResultRows Table
                Column column = Column.getColumn("ADSMReplNCResultRows", "ERROR_LEGEND");
                if(!columnList.contains(column)){
                	columnList.add(column);
                }
                
                errorLegendJSON.put("ATTRIB_ID",ReplicationConstants.ERROR_LEGEND_ATTRIB_ID);
                errorLegendJSON.put("TABLE_NAME","ADSMReplNCResultRows");
                errorLegendJSON.put("ATTRIB_COLUMN_NAME","ERROR_LEGEND");
                errorLegendJSON.put("RELATIONAL_TYPE", new Integer(0));

                errorLegendAttributeList.put(errorLegendJSON); //Now the list contains one column
                
				for(String columnName:ReplicationConstants.NC_REPL_DETAILS_COLUMNS){
					Column detailCol = Column.getColumn("ADSMReplNCResultRows", columnName);
					if(!columnList.contains(detailCol)){
						columnList.add(detailCol);
					}
				}
            }

            // The key column is always selected because every result row is stamped with it and it
            // is used as the multi-value map key.
            Column keyColumn = Column.getColumn(baseTableName, tableKey);
            if(!columnList.contains(keyColumn))
                columnList.add(keyColumn);
            
			/* 
			 * OBJECT_GUID is always selected from the base table, except for replication reports.
			 */
			Column objGuidCol = Column.getColumn(baseTableName,"OBJECT_GUID");
			Column sidCol = Column.getColumn(baseTableName,"TRUSTEE");

			// Replication reports skip OBJECT_GUID, which matches the later loop where only
			// non-replication reports read it.
			if((!columnList.contains(objGuidCol)) && !ReplicationUtil.isReplicationReport(reportId)) {
			    columnList.add(objGuidCol);
			}
            if(!columnList.contains(primCol))
                columnList.add(primCol);
            if(!columnList.contains(primValCol))
                columnList.add(primValCol);
            
            // This report also needs the trustee SID and the trustee's GUID. The GUID comes
            // through the extra join and is aliased TRUSTEE_GUID so it does not clash with the
            // base OBJECT_GUID.
            if(reportId.intValue() == 528){ //Trustee GUID is read from ADSMGroupGeneralDetails
                Join join = new Join(baseTableName, "ADSMGroupGeneralDetails", new String[]{"TRUSTEE"}, new String[]{"SID_STRING"}, 1);
                query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID", "TRUSTEE_GUID"));
                query.addJoin(join);
                if(!columnList.contains(sidCol))
                    columnList.add(sidCol);
            }
            
            if(baseTableName.equalsIgnoreCase("ADSMReplNCResultRows")) {//Last Sync Result of NC replication report
				Column lastSyncCol = Column.getColumn(baseTableName, "LAST_SYNC_RESULT");
				if (!columnList.contains(lastSyncCol)) {
					columnList.add(lastSyncCol);
                }
            }
            
            // Every column added above must be in columnList before this point, because the list
            // is handed to the query here. The caller's list is left with the added columns.
            query.addSelectColumns(columnList);
            if (crit != null) {
                query.setCriteria(crit);
            }
            
            SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
            subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
            Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
            subInnerQuery.setCriteria(resultTableCriteria);
            
            // A start index of -1 means no paging, so every matching row is returned.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            
            // The primary value column is sorted first, so rows of one group arrive together and
            // primColList keeps the order of that sort. The optional attribute sort only orders
            // rows within a group.
            query.addSortColumn(primSortcolumn);
            if (sortAttributeProp != null && sortAttributeProp.getString("TABLE_NAME") != null) {
                SortColumn sortcolumn = new SortColumn(Column.getColumn(sortAttributeProp.getString("TABLE_NAME"), sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
                query.addSortColumn(sortcolumn);
            }
            
            // Joining on the derived table keeps only base rows whose key appears in the result
            // table for this generation id. Distinct then drops duplicates that the other joins
            // could produce.
            DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
            Join derivedTableJoin = new Join(Table.getTable(baseTableName), derivedTable, new String[]{tableKey}, new String[]{tableKey}, 2);
            query.addJoin(derivedTableJoin);
            query.setDistinct(true);
            
            dataSet = relationalAPI.executeQuery(query, connection);
            
            ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
            ArrayList<Integer> onClickUIValueCases = new ArrayList<Integer>();
			ArrayList<Integer> errorLegendUIValueCases = new ArrayList<Integer>();

            ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
            if(onClickTextAttribJSON != null){
            	ListenerUtil.fillUIValueCases(onClickTextAttribJSON,reportId,onClickUIValueCases);
            }
            
            //Domain list for report 957
            ArrayList selectedDomainName = null;
            if(reportId.intValue() == 957){
                selectedDomainName = ListenerUtil.getDomainList(generationId);
            }           
            
            while (dataSet.next()) {
                count++;
                JSONObject result = new JSONObject();
                String primaryColId = (String)dataSet.getValue(primUniqueColName);
                String primaryColValue = (String) dataSet.getValue(primValueColName);
                
                // The three attribute lists fill the same result object, so a column present in
                // more than one list keeps the value written last.
                fillResult(dataSet,result,attributeList,rb,loginId,uIValueCases,"default");
                fillResult(dataSet,result,onClickTextAttribJSON,rb,loginId,onClickUIValueCases,"default");
				fillResult(dataSet, result, errorLegendAttributeList, rb, loginId, errorLegendUIValueCases, "default");

                if(ReplicationUtil.isReplicationReport(reportId)){
                    fillReplicationErrorDetails(dataSet, result, rb);
                }
				if (reportId.intValue() == 951) {
					//Special case for report 951
					fillOnClickText(onClickText, result, generationId);
				} else {
					fillOnClickProp(onClickTextAttribJSON, result, selectedDomainName);
				}
				
				Object keyVal = dataSet.getValue(keyColumn.getColumnName());
                if (keyVal != null) {
                    result.put(tableKey, keyVal);
                }

                if(reportId.intValue() == 528){
                    keyVal = dataSet.getValue(sidCol.getColumnName());
                    if (keyVal != null) {
                        result.put("TRUSTEE", keyVal);
                    }
                }

				if (isRelationTypeExists) {
					multipleValuesSids.put(keyVal.toString(), new JSONObject());
				}

                //The list of attributes + keys will be in each list. But, with different primary unique column values.
                JSONArray resultRows = null;
                // When the unique column is empty, the display value becomes the grouping key, so
                // rows with the same empty id but different values fall into separate groups.
                if(primaryColId.equals("")){
                    primaryColId = primaryColValue;
                }
                
                // The first row seen for a key creates its list and records the key's order and
                // display value. Later rows with the same key are only appended.
                if(resultRowMap.has(primaryColId)){
                    resultRows = resultRowMap.getJSONArray(primaryColId);
                }
                else{
                    resultRows = new JSONArray();
                    resultRowMap.put(primaryColId, resultRows);
                    primColList.put(primaryColId);
                    primColIdVsValue.put(primaryColId, primaryColValue);
                }
                resultRows.put(result);

                if(!ReplicationUtil.isReplicationReport(reportId)) {
					String objectGuid = (String) dataSet.getValue("OBJECT_GUID");
					// For this report the trustee GUID from the extra join replaces the object
					// GUID when it is present. The UVH lookup then uses the trustee.
					if (reportId.intValue() == 528) {
						Object trustee_guid = dataSet.getValue("TRUSTEE_GUID");
						if (trustee_guid != null) {
							objectGuid = trustee_guid.toString();
						}
					}
					// Each GUID maps to a one-element list with its own key. A GUID seen again
					// replaces the earlier entry instead of extending it.
					ArrayList arr = new ArrayList();
					arr.add(keyVal.toString());
					guidVsTableKey.put(objectGuid, arr);
					Long uvhId = ObjectUVHCache.getInstance().getGroupUVH(objectGuid);
					// The contains check keeps uniqueIdList free of duplicates across rows, and
					// also against ids the caller put in the list beforehand.
					if(uvhId != null && !uniqueIdList.contains(uvhId)){
                        uniqueIdList.add(uvhId);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(primColDataSet, null);
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // These keys are always present, even when the query failed or returned no rows. Count
        // equals the number of rows read, not the number of groups.
        resultJSON.put("resultRowMap",resultRowMap);            
        resultJSON.put("primaryColumnList",primColList);   
        resultJSON.put("primaryColumnValues",primColIdVsValue);            
        resultJSON.put("count",count);  
        resultJSON.putOpt("guidVsTableKey",guidVsTableKey);
        
        if(ReplicationUtil.isReplicationReport(reportId)){
            resultJSON.put("replErrSummary",ReplicationUtil.getReplicationSummary(reportId,generationId,rb));
		}
        return resultJSON;
    }

    /**
	 * Used to add detailed information of errors and causes, resolutions for Repl errors
	 * 
	 * @param dataSet
	 * @param result
	 * @param rb
	 */
	private static void fillReplicationErrorDetails(DataSet dataSet,JSONObject result,AdventNetResourceBundle rb){
        // The whole ADSMReplErrorDetails table is fetched on every call, which means once per
        // result row. If anything fails, REPL_ERR_DETAILS is left out for that row because it is
        // only put at the end.
        try{
        	DataObject dObj = CommonUtil.getCachedPersistence().get("ADSMReplErrorDetails", (Criteria) null);
        	JSONObject detailsJSON = new JSONObject();
            for(String detailsCol:ReplicationConstants.NC_REPL_DETAILS_COLUMNS){
            	String colValue = String.valueOf(dataSet.getValue(detailsCol));

            	// Missing values are shown as "-". That dash is also the code looked up in
            	// ADSMReplErrorDetails and used in the message texts.
            	if(colValue == null || colValue.isEmpty()){
            		colValue = "-";
            	}
            	
                detailsJSON.put(detailsCol, colValue);

                // Only the last sync result drives the error message, cause, resolution and link.
                // The other detail columns are copied as they are.
                if(detailsCol.equals("LAST_SYNC_RESULT")){
                	Criteria crit = new Criteria(Column.getColumn("ADSMReplErrorDetails", "LAST_SYNC_RESULT"), colValue, 0);
                	Row r = dObj.getRow("ADSMReplErrorDetails", crit);
                	
                	if(r != null){	//Have only few error codes in DB
                		String errorCodeMsg = (String) r.get("LAST_SYNC_MESSAGE");
    					String errorCause = (String) r.get("CAUSE");
    					String errorResolution = (String) r.get("RESOLUTION");
    					Object kbId = r.get("KNOWLEDGEBASE_ID");
						String msdnKBLink = "";
    					// Without a knowledge base id, the link key is built from the error code,
    					// for example "admp.reports.replication.msdn_repl_err_custom_link.8614".
    					// With an id, the id fills the generic link pattern.
    					if(kbId == null){
    						msdnKBLink = rb.getString("admp.reports.replication.msdn_repl_err_custom_link."+colValue);
    					}else{
    						msdnKBLink = MessageFormat.format(rb.getString("admp.reports.replication.msdn_repl_err_link"), kbId);
    					}
                		
                		detailsJSON.put("LAST_SYNC_MSG", rb.getString(errorCodeMsg));
    					detailsJSON.put("ERR_CAUSE", rb.getString(errorCause));
    					detailsJSON.put("ERR_RESOLUTION", rb.getString(errorResolution));
						detailsJSON.put("ERR_LINK",MessageFormat.format(rb.getString("admp.reports.replication.err_link"),msdnKBLink));
						detailsJSON.put("IS_DEFAULT_MSG", Boolean.FALSE);
						// In this pattern the link fills the first placeholder and the error code
						// fills the second.
						detailsJSON.put("REF_TEXT",MessageFormat.format(rb.getString("admp.reports.replication.msdn_ref_link"),msdnKBLink,colValue));
                	}else{ // Replication error is not defined in DB, adding default info
                		// Codes with no row in the table get the generic texts, and IS_DEFAULT_MSG
                		// is true for them.
                		String lastSyncMsg = MessageFormat.format(rb.getString("admp.reports.replication.error_code"),colValue);
    					String resolutionText = MessageFormat.format(rb.getString("admp.reports.replication.resolution"),"https://docs.microsoft.com/en-us/troubleshoot/windows-server/identity/common-active-directory-replication-errors");
    					String errLink = MessageFormat.format(rb.getString("admp.reports.replication.err_link"),"https://docs.microsoft.com/en-us/troubleshoot/windows-server/identity/common-active-directory-replication-errors");

                		detailsJSON.put("LAST_SYNC_MSG", lastSyncMsg);
    					detailsJSON.put("ERR_CAUSE", rb.getString("admp.reports.replication.cause"));
						detailsJSON.put("ERR_RESOLUTION",resolutionText);
						detailsJSON.put("ERR_LINK",errLink);
						detailsJSON.put("IS_DEFAULT_MSG", Boolean.TRUE);
						detailsJSON.put("REF_TEXT",MessageFormat.format(rb.getString("admp.reports.replication.msdn_ref_link"),"https://docs.microsoft.com/en-us/troubleshoot/windows-server/identity/common-active-directory-replication-errors",colValue));
                	}
                	
                	JSONArray replActionsArr = new JSONArray();
                	// Only this error code gets the sync action. Every other code gets an empty
                	// action array.
                	if(colValue.equals("8614")){//Eligible for Sync action
                		replActionsArr.put(ReplicationConstants.SYNC_TIME);
                	}
					detailsJSON.put("REPL_ACTIONS",replActionsArr);
                }
            }
            result.put("REPL_ERR_DETAILS",detailsJSON);
		}catch(Exception e){
			e.printStackTrace();
		}
    }

	/**
	 * This method is used to get the Report Primary Column View
	 * @param reportId
	 * @param viewId
	 * @param objectId
	 * @return
	 */
	public static JSONObject getPrimaryViewColumn(Integer reportId,Long viewId,Integer objectId){

		JSONObject primColJSON = new JSONObject();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReprtRsltViewTypes"));
			Join join = new Join(Table.getTable("ADSMReprtRsltViewTypes"),Table.getTable("ADSMReportGroupViewConfig"),new String[]{"REPORT_VIEW_ID"},new String[]{"REPORT_VIEW_ID"},2);
			Criteria crit = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_VIEW_ID"),viewId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_ID"),reportId,0));
			crit = crit.and(new Criteria(Column.getColumn("ADSMReportGroupViewConfig","OBJECT_ID"),objectId,0));
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn(null,"*"));
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);

			// If no row matches the view, report and object, an empty object is returned.
			// getGroupResultRows then fails when it reads primaryUniqueColumn and returns an empty
			// result.
			if(!dataObj.isEmpty()){
				// Only the first matching config row is used.
				Row row = dataObj.getFirstRow("ADSMReportGroupViewConfig");
				String attribId = (String)row.get("PRIMARY_COLUMN");
				JSONObject primUniqueColJSON = ReportAttributeHandler.getAttributePropsJSON(attribId);

				attribId = (String)row.get("PRIM_VALUE_COLUMN");
				JSONObject primValColJSON = ReportAttributeHandler.getAttributePropsJSON(attribId);
				primColJSON.put("primaryUniqueColumn",primUniqueColJSON);
				primColJSON.put("primaryValueColumn",primValColJSON);
			}
		}catch(Exception e){
			e.printStackTrace();		
		}	
		return primColJSON;
	}

	/**
	 * This method is used to get filter related information for report
	 * @param reportId
	 * @param rb
	 * @return
	 */
	public static JSONArray getReportFilters(Integer reportId, AdventNetResourceBundle rb){
		Criteria c = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes", "VIEW_TYPE"), "filter", 0);
		return getReportViewTypes(reportId, c, rb);
	}

	/**
	 * This method is used to get View types related information for report
	 * @param reportId
	 * @param rb
	 * @return
	 */
	public static JSONArray getReportViewTypes(Integer reportId, AdventNetResourceBundle rb){
		// This overload and getReportFilters differ only in the comparator used against the
		// "filter" view type, so together they split one report's views into two sets.
		Criteria c = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes", "VIEW_TYPE"), "filter", 1);
		return getReportViewTypes(reportId, c, rb);
	}

	/**
	 * This method is used to get Report view types based on given criteria
	 * @param reportId
	 * @param c
	 * @param rb
	 * @return
	 */
	public static JSONArray getReportViewTypes(Integer reportId, Criteria c, AdventNetResourceBundle rb){
		JSONArray viewTypes = new JSONArray();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReprtRsltViewTypes"));
			Criteria crit = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes","REPORT_ID"),reportId,0);
			crit = crit.and(c);
			// Views are returned in ascending PRIORITY order.
			SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMReprtRsltViewTypes", "PRIORITY"),true);

			sq.addSelectColumn(Column.getColumn("ADSMReprtRsltViewTypes", "*"));
			sq.addSortColumn(sortColumn);
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
			
			Iterator it = dataObj.getRows("ADSMReprtRsltViewTypes");

			while(it.hasNext())
			{
				Row row = (Row)it.next();
				Long viewId = (Long)row.get("REPORT_VIEW_ID");
				// VIEW_NAME and VIEW_TYPE are stored as resource keys and are translated here. A
				// null navigation text becomes an empty string instead of being looked up.
				String viewName = rb.getString((String)row.get("VIEW_NAME"));
				String viewTypeStr = rb.getString((String)row.get("VIEW_TYPE"));
				String navigationTxt = (String)row.get("NAVIGATION_TEXT");
				navigationTxt = navigationTxt != null ? rb.getString(navigationTxt) : "";
				JSONObject viewType = new JSONObject();
				viewType.put("VIEW_ID",viewId);
				viewType.put("VIEW_NAME",viewName);					
				viewType.put("VIEW_TYPE",viewTypeStr);					
				viewType.put("NAVIGATION_TEXT",navigationTxt);					
				viewTypes.put(viewType);
			}							
		}catch(Exception e){
			e.printStackTrace();		
		}	
		return viewTypes;
	}

	/**
	 * This method is used to get ReportGroupViewConfig Information from the table
	 * @param tabId
	 * @param viewId
	 * @param rb
	 * @return
	 */
	public static JSONObject getReportGroupViewConfig(Integer tabId, Long viewId, AdventNetResourceBundle rb){
		JSONObject viewType = new JSONObject();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReportGroupViewConfig"));
			Criteria crit = new Criteria(Column.getColumn("ADSMReportGroupViewConfig","REPORT_VIEW_ID"),viewId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADSMReportGroupViewConfig","OBJECT_ID"),tabId,0));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
			// The PRIMARY_COLUMN and PRIM_VALUE_COLUMN values are returned as stored, not resolved
			// to attribute properties. When no row matches, the object comes back empty without
			// VIEW_ID.
			Row row = dataObj.getRow("ADSMReportGroupViewConfig");
			if(row != null){
				String primaryUniqueColumn = (String)row.get("PRIMARY_COLUMN");
				String primaryValueColumn = (String)row.get("PRIM_VALUE_COLUMN");					
											
				viewType.put("VIEW_ID",viewId);
				viewType.put("PRIMARY_COLUMN",primaryUniqueColumn);					
				viewType.put("PRIMARY_VALUE_COLUMN",primaryValueColumn);					
			}							
		}catch(Exception e){
			e.printStackTrace();		
		}	
		return viewType;
	}

	public static JSONArray getSummaryDashBoardDetails(JSONObject reqParam,AdventNetResourceBundle rb)
    {
        try
        {
            Integer reportId = reqParam.getInt("reportId");
            Long generationId = reqParam.getLong("generationId");
            JSONArray filtersArray = SummaryViewHandler.getSummaryFilters(reportId,rb);
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
            String baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
            String tableJoinKey="OBJECT_GUID";
            JSONObject countColumnProps = null;
            for(int i=0;i<filtersArray.length();i++)
            {
                JSONObject tabVsFilter = filtersArray.getJSONObject(i);
                Integer tabId = tabVsFilter.getInt("TAB_ID");
                // reqParam is changed in place, so the caller sees the last tabId (and
                // generationId when rvcFilter is set). The filter and count calls below read tabId
                // from it for the current tab.
                reqParam.put("tabId",tabId);
                if(reportId == 957){
                	// The join key and count column are only switched for report 957. For other
                	// reports countColumnProps stays null.
                	tableJoinKey="ACLS_ID";
                	JSONObject viewConfig = getReportGroupViewConfig(tabId, reqParam.getLong("viewId"), rb);
                    String primColumStr = viewConfig.getString("PRIMARY_COLUMN");
                    countColumnProps = ReportAttributeHandler.getAttributePropsJSON(primColumStr);
                }
                ArrayList totalList = ReportAttributeHandler.getInstance().getTotalColumn(reportId, tabId, true);
                String className = (String)reportRow.get("CLASS_NAME");
                // A new listener is built by reflection for each tab from the trimmed CLASS_NAME,
                // then loaded with that tab's total columns.
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = (AbstractListener)classToInvoke.newInstance();
                listener.setGenerationId(generationId);
                listener.updateAttributeList(null,totalList);
                // The criteria and table list start fresh for each tab. The static
                // getReportFilterCriteria may add tables to tableNames, and the same list is
                // passed on to the count.
                Criteria andCriteria= null;
                ArrayList<String> tableNames = new ArrayList<String>();
                tableNames.add(baseTableName);
                if(reqParam.has("rvcFilter") && reqParam.getJSONObject("rvcFilter").length() != 0)
                {
                	reqParam.put("generationId", generationId);
                	Method getReportFilterCriteria = classToInvoke.getMethod("getReportFilterCriteria", new Class[]{Criteria.class,JSONObject.class,ArrayList.class});
                    andCriteria = (Criteria)getReportFilterCriteria.invoke(null,andCriteria,reqParam,tableNames);
                }
                JSONArray filterObjs = tabVsFilter.getJSONArray("FILTER");
                for(int j=0;j<filterObjs.length();j++)
                {
                    JSONObject filterObj = filterObjs.getJSONObject(j);
                    Long filterId = filterObj.getLong("FILTER_ID");
                    Long filterCriId = filterObj.getLong("FILTER_CRITERIA_ID");
                    Long filterCriterFlagValue = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
                    // COUNT is written into the filter objects of filtersArray itself, so the
                    // returned array carries the counts.
                    filterObj.put("COUNT",SummaryViewHandler.getFilterCriteriaCount(filterId.intValue(), reqParam, resultTableName, filterCriterFlagValue,false, totalList,tableJoinKey,countColumnProps,andCriteria,tableNames));
                }
            }
            return filtersArray;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return new JSONArray();
        }
    }

	public static JSONArray getUICustomizedData(JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,AbstractListener listener,String uniqueColumn,Boolean isReportRunning,Boolean hasMessageColumn)
    {
    	// The report id and permission flag come from the listener, and showImgClass is always
    	// false here.
    	return getUICustomizedData(listener.getReportId(), columns, resultRows, multipleValuesSids, loginId, uniqueColumn, isReportRunning, listener.isPermissionColumnIncluded(), hasMessageColumn, false);
    }

    public static JSONArray getUICustomizedData(JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,AbstractListener listener,String uniqueColumn,Boolean isReportRunning,Boolean hasMessageColumn, String viewOf)
    {
    	return getUICustomizedData(listener.getReportId(), columns, resultRows, multipleValuesSids, loginId, uniqueColumn, isReportRunning, listener.isPermissionColumnIncluded(), hasMessageColumn, false, viewOf);
    }

    public static JSONArray getUICustomizedData(Integer reportId, JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,String uniqueColumn,Boolean isReportRunning,Boolean hasPermissionColumn,Boolean hasMessageColumn,Boolean showImgClass)
    {
    	// "defult" is passed as viewOf, so it only affects a column whose ATTRIB_LDAP_NAME equals
    	// that text.
    	return getUICustomizedData(reportId, columns, resultRows, multipleValuesSids, loginId, uniqueColumn, isReportRunning, hasPermissionColumn, hasMessageColumn, showImgClass, "defult");
    }

    public static JSONArray getUICustomizedData(Integer reportId, JSONArray columns, JSONArray resultRows, JSONObject multipleValuesSids,Long loginId,String uniqueColumn,Boolean isReportRunning,Boolean hasPermissionColumn,Boolean hasMessageColumn,Boolean showImgClass, String viewOf)
    {
        JSONArray resultData = new JSONArray();
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            for(int i=0;i<resultRows.length();i++)
            {
                JSONObject resultDatum = resultRows.getJSONObject(i);
                // rowValue is null when the row has no uniqueColumn, and it is then used for both
                // VALUE and the message KEY.
                String rowValue = resultDatum.optString(uniqueColumn,null);
                JSONObject row = new JSONObject().put("VALUE",rowValue);
                // A row is clickable only outside report 431, without a permission column, and
                // when ONCLICK_PARAMS is present. Otherwise the keys are still filled with empty
                // strings so every row has the same shape.
                if(reportId!=431 && !hasPermissionColumn &&  resultDatum.has("ONCLICK_PARAMS")){
                    row.put("CLASS","pointer");
                    if(resultDatum.has("objectType") && resultDatum.getString("objectType").equalsIgnoreCase("Unknown object")){
                        row.put("TITLE", rb.getString("admp.reports.common.reportresult.unknown_deleted_obj_props"));
                    }else{
                        row.put("TITLE", rb.getString("admp.reports.common.reportresult.view_edit_obj_props"));
                    }
                    if(resultDatum.getJSONObject("ONCLICK_PARAMS").has("ACTION"))
                        row.put("ACTION",resultDatum.getJSONObject("ONCLICK_PARAMS").get("ACTION"));
                    else
                        row.put("ACTION", "openProperties");
                    row.put("ONCLICK_PARAMS", resultDatum.getJSONObject("ONCLICK_PARAMS"));
                } else {
                    row.put("CLASS","").put("TITLE", "").put("ACTION", "openProperties").put("ONCLICK_PARAMS", "");
                }
                JSONArray resultColumns = new JSONArray();
                // The display types are indexed by column position j, so the list has to line up
                // with columns.
                ArrayList displayColumnType = ListenerUtil.getDisplayColumnKey(columns,reportId,isReportRunning, viewOf);
                for(int j=0;j<columns.length();j++)
                {
                    JSONObject dataColumn =columns.getJSONObject(j);
                    // For report 803 with a permission column, the NTFS_PERMISSION column is
                    // dropped, so resultColumns can be shorter than columns and positions no
                    // longer match one to one.
                    if(reportId!=803 || !hasPermissionColumn || !dataColumn.getString("ATTRIB_COLUMN_NAME").equalsIgnoreCase("NTFS_PERMISSION"))
                    {
                        Integer displayType = (Integer)displayColumnType.get(j);
                        // These overrides run in order and the last match wins: 23 beats 19, which
                        // beats 16.
                        if(j==0 && showImgClass && resultDatum.has("OBJECT_CLASS"))
                        {
                            displayType = 16;
                        }
                        if(dataColumn.has("ATTRIB_LDAP_NAME") && dataColumn.getString("ATTRIB_LDAP_NAME").equalsIgnoreCase(viewOf)){
                        	displayType = 19;
                        }
                        if(dataColumn.get("ATTRIB_ID").toString().equalsIgnoreCase("2077")){
                        	displayType = 23;
                        }
                        JSONObject resultColumn = ListenerUtil.getUICustomizedValue(resultDatum,dataColumn,displayType,multipleValuesSids,rowValue,loginId,reportId);
                        resultColumns.put(resultColumn);
                    }
                }
                // This needs ONCLICK_PARAMS with an ACTION on every row. If it is missing, the
                // exception ends the loop and only the rows already built are returned.
                if(hasPermissionColumn && !isReportRunning){
                    JSONObject resultColumn = new JSONObject().put("IS_LINK",true).put("VALUE",rb.getString("admp.reports.compl_reports.common.reportresulttxt.permissions"))
                                                                .put("ACTION_NAME",resultDatum.getJSONObject("ONCLICK_PARAMS").get("ACTION"))
                                                                .put("ONCLICK_PARAMS", resultDatum.getJSONObject("ONCLICK_PARAMS"));
                    resultColumns.put(resultColumn);
                }
                if(hasMessageColumn){
                    JSONObject resultColumn = new JSONObject().put("IS_MESSAGE",true).put("KEY", rowValue);
                    // MESSAGE holds a bundle key. A row is marked as an error when the localized
                    // text contains the localized error word.
                    String message = rb.getString(resultDatum.getString("MESSAGE"));
                    if(message.contains(rb.getString("admp.mgmt.common.text.error"))){
                        resultColumn.put("ERROR", true);
                    } else{
                        resultColumn.put("ERROR", false);
                    } 
                    resultColumn.put("VALUE",message);
                    resultColumns.put(resultColumn);
                }//end of hasMessageColumn
                row.put("COLUMNS",resultColumns);
                resultData.put(row);
            } // end of for
        }
        catch(Exception ex)
        {
            // On failure the rows converted before the exception are still returned.
            ex.printStackTrace();
        }
        return resultData;
    }

    public static ArrayList getSharesRows1(ArrayList attributeList,AbstractListener listener,AdventNetResourceBundle rb)
    {
        Connection connection = null;
        ArrayList resultList = null; 
        DataSet dataSet = null;
        try
        {
            SelectQuery sq = listener.getSelectQuery(attributeList, null, null);
            // The fetch is limited to Range(0,1000), so larger result sets come back cut short.
            sq.setRange(new Range(0,1000));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            // resultList stays null if building or running the query fails.
            resultList = new ArrayList();
            while(dataSet.next()){
                    Hashtable resultTable = new Hashtable();
                    for(int i=0;attributeList!=null && i<attributeList.size();i++)
                    {
                        // The per-attribute catch skips only the failing attribute, and the row is
                        // still added.
                        try
                        {
                            Properties attributeProperties = (Properties)attributeList.get(i);
                            String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                            Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                            if(dataSet.getValue(columnName)!=null){
                                Object obj = dataSet.getValue(columnName);
                                if(columnName.equalsIgnoreCase("PERMISSIONS")){                    
                                    resultTable.put(attributeId,splitPermissions(ListenerUtil.getUICustomizedValues(attributeId, obj),rb));
                                } else {
                                    resultTable.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                                }
                            } else {
                                // A Hashtable cannot hold null values. A null PERMISSIONS becomes
                                // an empty string, and other null columns are left out of the row.
                                if(columnName.equalsIgnoreCase("PERMISSIONS")){
                                    resultTable.put(attributeId,"");
                                }
                            }
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    resultList.add(resultTable);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The dataSet is closed before its connection. Errors while closing are ignored.
                if(dataSet!= null)
                    dataSet.close();
                if(connection!= null)
                    connection.close();
            }
            catch (SQLException e) {
            }
        }
        return resultList;
    }

    public static JSONArray getChartCustomizedDataPoints(Properties prop, Integer chartType) {
        JSONArray series = new JSONArray();
        return series;
    }

    public static void fillChartConfig(JSONObject chartConfigJson, Properties props) {
        JSONObject config = new JSONObject();
        try {            
            // Missing plot settings default to the strings "null" and "false", not JSON null or a
            // boolean.
            config.put("plotBackgroundColor", (props.containsKey("plotBackgroundColor")?props.get("plotBackgroundColor"):"null"));
            config.put("plotBorderWidth", (props.containsKey("plotBorderWidth")?props.get("plotBorderWidth"):"null"));
            config.put("plotShadow", (props.containsKey("plotShadow")?props.get("plotShadow"):"false"));
            config.put("type", (props.containsKey("type")?props.get("type"):"pie"));
            chartConfigJson.put("chart",config);
            JSONObject title = new JSONObject();
            // The default title is a resource key, not display text.
            title.put("text", (props.containsKey("title")?props.get("title"):"admp.reports.report_chart_summary"));
            chartConfigJson.put("title",title);
            if (props.contains("tooltip")) {
                JSONObject tooltip = new JSONObject();
                tooltip.put("printFormat",props.get("tooltip"));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isInputAvailable(Long generationId) {
        try {
            
            Criteria criteria = new Criteria(Column.getColumn("ADSMReportOtherInputDetails", "REPORT_GENERATION_ID"), generationId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReportOtherInputDetails", "INPUT_PROPERTY_NAME"), "ouSitesList", 0));
            DataObject dao = CommonUtil.getPersistence().get("ADSMReportOtherInputDetails", criteria);
            
            // With no stored ouSitesList input, the input counts as available.
            if (dao.isEmpty()) {
                return true;
            } else {
                Row r = dao.getRow("ADSMReportOtherInputDetails");
                String inputString = (String)r.get("INPUT_PROPERTY_VALUE");
                JSONObject selectedList = new JSONObject(inputString);
                if (selectedList.isEmpty()) {
                    return false;
                }
                // getJSONObject throws when either key is missing. The catch then makes the method
                // return true.
                JSONObject selectedOUsJSON = selectedList.getJSONObject(String.valueOf(5));
                JSONObject selectedSitesJSON = selectedList.getJSONObject(String.valueOf(210));
                // false is returned only when both selections are empty. An empty stored object
                // also returns false above.
                if(selectedOUsJSON.isEmpty() && selectedSitesJSON.isEmpty()) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace(); // No I18N
        }
        return true;
    }

	/**
	 * The listener must be non-null, since it is read before any check. A startIndex of -1
	 * disables paging. On an exception the rows read so far, or null, are returned.
	 */
	public static ArrayList getRows(CustomReportListener listener,
	                                Long generationId, String resultTableName, ArrayList attributeList,
	                                Properties attributeProp, boolean ascending,
	                                int startIndex, int numOfObjects,
	                                Hashtable multipleValuesSids, Criteria reportFiltercriteria, Criteria columnSearchCriteria,
	                                Criteria dbFilterCriteria, String tableKey, ArrayList<String> reportFilterTableNames, ReportReqParams reqParams, String interSect, boolean isScheduledReport, boolean isDistinct, ReportFilterConfig reportFilterConfig)
	{
		Connection connection = null;
		
		ArrayList resultList = null;
		DataSet dataSet = null;
		String joinKey = null; 
		try
		{
			Boolean isTempTableResult = Boolean.FALSE;
			ArrayList selectColumnList = new ArrayList();
			String baseTableName = listener.baseTableName;
			if(resultTableName.equalsIgnoreCase("ADSMGPOVersionReportResult")){
				baseTableName = "ADSMGPOVersions";
			}
			joinKey = tableKey;
			// When a temp result table exists, rows come from it keyed by UNIQUE_ID and are not
			// filtered by REPORT_GENERATION_ID. joinKey becomes UNIQUE_ID whenever useTableName is
			// true, even when tableKey stays unchanged.
			if(ReportHandler.useTableName(resultTableName)){
				String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				joinKey = "UNIQUE_ID";
				if(tempTableName != null){
					isTempTableResult = Boolean.TRUE;
					resultTableName = tempTableName;
					tableKey = "UNIQUE_ID";
				}
			}
			
			ArrayList tableNames = new ArrayList();
			boolean relationalTypePresent = false;
			ReportAttributeHandler.getInstance().removeAttribsWithoutColDef(attributeList);
			List<String> linkedLdapAttribs = new ArrayList<>(Arrays.asList(new String[0])); 
			Boolean isLockoutStatusPresent = false;
			for (int i = 0; i < attributeList.size(); i++)
			{
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				String ldapName = attributeProperties.getProperty("ATTRIB_LDAP_NAME");
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				// LOCK_OUT_STATUS and to-many attributes (RELATIONAL_TYPE 1) are not selected
				// directly. Every other attribute needs RELATIONAL_TYPE set, or equals fails on
				// null.
				if(columnName.equals("LOCK_OUT_STATUS")){
				  isLockoutStatusPresent = true;
				}else if(relationalType.equals(new Integer(1))){
					//if true, is to-many relation
					relationalTypePresent = true;
				}else{
					// check if it is a group linked attribute
					if(linkedLdapAttribs.contains(ldapName)){
						relationalTypePresent = true;
					}
					
					String table = attributeProperties.getProperty("TABLE_NAME");
					// With no listener base table, the first attribute's table becomes the base.
					if (baseTableName == null) {
						baseTableName = table;
					}
					Column column = new Column(table, columnName);
					// An NTFS_PERMISSION column is not selected, but its table is still joined.
					if (!(attributeProperties.getProperty("ATTRIB_COLUMN_NAME")).equalsIgnoreCase("NTFS_PERMISSION")) {
						selectColumnList.add(column);
					}
					if (!tableNames.contains(table) && !(table.equalsIgnoreCase(baseTableName))) {
						tableNames.add(table);
					}
				}
			
			}
			if(isLockoutStatusPresent){
			    UserHandler.fillLockoutStatusDependentColumns(selectColumnList, tableNames, baseTableName);
			}
			ArrayList onClickTextAttributeList = getOnClickTextAttributes(listener.onClickText);
			for (int i = 0; onClickTextAttributeList != null && i < onClickTextAttributeList.size(); i++)
			{
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");
				// ADSMFolderDetails columns are read from the sort attribute's table, so
				// attributeProp must be set in that case.
				if(table.equalsIgnoreCase("ADSMFolderDetails")) {
					table = attributeProp.getProperty("TABLE_NAME");
				}
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = new Column(table, columnName);
				if (!selectColumnList.contains(column))
				{
					selectColumnList.add(column);
				}

				if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
				{
					tableNames.add(table);
				}
			}
				for (String reportFilterTableName : reportFilterTableNames) {
					if (!tableNames.contains(reportFilterTableName) && !reportFilterTableName.equalsIgnoreCase(baseTableName))
						tableNames.add(reportFilterTableName);
				}
				Table baseTable = Table.getTable(baseTableName);
				SelectQuery query = new SelectQueryImpl(baseTable);
				String listenerBaseTable = listener.baseTableName; 
				// The listener's own base table must be joined when the base was switched, because
				// the key and GUID columns are taken from it.
				if (!tableNames.contains(listenerBaseTable) && !listenerBaseTable.equalsIgnoreCase(baseTableName)) {
					tableNames.add(listenerBaseTable);
				}
				for (int i = 0; i < tableNames.size(); i++) {
					String table = (String)tableNames.get(i);
					// Each extra table is joined on the same column name on both sides.
					Join join = new Join(baseTable, Table.getTable(table),
							new String[]{joinKey}, new String[]{joinKey}, 1);
					query.addJoin(join);
				}
				
				
				Column keyColumn = Column.getColumn(listener.baseTableName, tableKey);

				if (!selectColumnList.contains(keyColumn))
				{
					selectColumnList.add(keyColumn);
				}
				
				//add GUID 
				Column keyColumn1 = null;
				TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(listener.baseTableName);
				if(baseTableDef.getColumnNames().contains("OBJECT_GUID")){	
					keyColumn1 = Column.getColumn(listener.baseTableName,"OBJECT_GUID");
					if (!selectColumnList.contains(keyColumn1)){
							selectColumnList.add(keyColumn1);
						}
				}
				
				query.addSelectColumns(selectColumnList);
				if(reportFilterConfig != null) {
					reportFilterConfig.getQueryForNotMemberOf(query, listenerBaseTable, tableKey);
				}
				Criteria crit = null;
				if(listener != null) {
					// The listener may replace the search criteria, which are then ANDed with
					// dbFilterCriteria.
					columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId, reportFilterConfig);
				}
				if (columnSearchCriteria != null) {
					crit = columnSearchCriteria;
				}
				if (dbFilterCriteria != null) {
					if (crit == null) {
						crit = dbFilterCriteria;
					} else{ 
						crit = crit.and(dbFilterCriteria);
					}
				}
				if (crit != null) {
					query.setCriteria(crit);
				}
				SelectQuery subInnerQuery = null;
				DerivedTable derivedtable = null;
				
				// The derived table gives each key (plus DOMAIN_CONTROLLER_NAME for GPO versions)
				// once for this generation. Joining it therefore limits base rows to keys in the
				// result without multiplying them by repeated result rows.
				subInnerQuery =  new SelectQueryImpl(Table.getTable(resultTableName));
				subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,tableKey));
				if(baseTableName.equalsIgnoreCase("ADSMGPOVersions")){
					subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,"DOMAIN_CONTROLLER_NAME"));
				}
				Criteria resultTableCriteria = null;
				if(!isTempTableResult){
					resultTableCriteria = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"), generationId, 0);
				}
				if(resultTableCriteria == null && reportFiltercriteria != null){
					resultTableCriteria = reportFiltercriteria;
				}else
					if(reportFiltercriteria != null){
						resultTableCriteria = resultTableCriteria.and(reportFiltercriteria);
				}
				if (resultTableCriteria != null) {
					subInnerQuery.setCriteria(resultTableCriteria);
				}
				ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
				groupByColumnsList.add(Column.getColumn(resultTableName,tableKey));
				if(baseTableName.equalsIgnoreCase("ADSMGPOVersions")){
					groupByColumnsList.add(Column.getColumn(resultTableName,"DOMAIN_CONTROLLER_NAME"));
				}
				GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
				subInnerQuery.setGroupByClause(groupByClause);
				derivedtable = 	new DerivedTable(resultTableName,subInnerQuery);
				
				

				//Adding range and sorting
				if (startIndex != -1)
				{
					// The range applies to the joined outer query, so paging counts rows after all
					// joins and DISTINCT.
					query.setRange(new Range(startIndex, numOfObjects));
				}
				//Sorting
				if (attributeProp != null && attributeProp.getProperty("TABLE_NAME") != null)
				{
					SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),
							attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);

					query.addSortColumn(sortcolumn);
					// This adds joinKey as a tie-breaker unless it is already the sort column, so
					// rows with equal sort values keep one order across pages.
					if (!joinKey.equalsIgnoreCase(attributeProp.getProperty("ATTRIB_COLUMN_NAME"))) {
						SortColumn sortcolumn2 = new SortColumn(new Column(listener.baseTableName, joinKey), true);
						query.addSortColumn(sortcolumn2);

					}

				}
				if(baseTableName.equalsIgnoreCase("ADSMGPOVersions")){
					// GPOVersions report		
					String dcname = "DOMAIN_CONTROLLER_NAME"; 
					query.addJoin(new Join(Table.getTable(baseTableName),derivedtable, new String[]{tableKey,dcname} , new String[]{tableKey,dcname}, 2));
				}else{
					query.addJoin(new Join(Table.getTable(baseTableName),derivedtable, new String[]{tableKey} , new String[]{tableKey}, 2));
				}
				
				
				
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				// DISTINCT is never used for GPO versions, whose rows are told apart by domain
				// controller.
				if(!baseTableName.equalsIgnoreCase("ADSMGPOVersions") && (isDistinct || reportFilterConfig != null)) {
					query.setDistinct(true);
				}
				
				reportLogger.log(Level.FINE, "$$$$ Final query in reportResultUtil.getRows " + RelationalAPI.getInstance().getSelectSQL(query));
				dataSet = relationalAPI.executeQuery(query, connection);
				resultList = new ArrayList();
				// Scheduled reports skip a row whose key equals the previous row's key, so only
				// adjacent duplicates are dropped and the sort order decides which are adjacent.
				// Report 520 keeps every row. The empty start value means the first row is never
				// skipped.
				String tempTableKeyValue = "";
				while (dataSet.next())
				{
					// DataSet columns are 1-based, so the value sits at the list position plus
					// one. A key at list index 3 is read from column 4.
					Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn) + 1);
					if (listener.reportId != 520 && isScheduledReport && guid != null) {
						if (tempTableKeyValue.equals(guid)) {
							continue;
						} else {
							tempTableKeyValue= guid.toString();
						}
					}
				
					Hashtable resultTable = new Hashtable();
					
					fillResult(dataSet, resultTable, attributeList);
					fillResult(dataSet, resultTable, onClickTextAttributeList);
					if(guid != null){
						resultTable.put(tableKey, guid );
					}
					
					// Report 957 needs OBJECT_GUID in the listener base table; otherwise
					// keyColumn1 is null and its index lookup gives -1.
					if(listener.reportId == 957){
						Object objGuid = dataSet.getValue(selectColumnList.indexOf(keyColumn1) + 1);
						// the object GUID is kept under a fixed attribute id
						Integer objectGuidLDAPName = 11115; 
						resultTable.put(objectGuidLDAPName, objGuid);
					}
					
					if(relationalTypePresent)
					{
						// One empty table is kept per key, replacing any earlier entry for the
						// same key.
						multipleValuesSids.put(guid, new Hashtable());
					}
					
					if(listener.reportId != 951 && listener.reportId != 803){
						fillOnClickText(listener.onClickText, resultTable);
					}else{
						fillOnClickText(listener.onClickText, resultTable,generationId);
					}
					
					resultList.add(resultTable);
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The data set and connection are closed on every path.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return resultList;
	}

	/**
	 * Returns each tableKey value once, in first-seen order, for rows whose INPUT_ID is in the
	 * list. On error it returns what was collected.
	 */
	public static ArrayList<String> getResultantList(String tableName,String tableKey,ArrayList<Long> inputIdList){
		ArrayList<String> list = new ArrayList<String>();
		try{
			Long[] inputIds = inputIdList.toArray(new Long[inputIdList.size()]);
			Criteria c = new Criteria(Column.getColumn(tableName,"INPUT_ID"),inputIds,8);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, c);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows(tableName);
				while(it.hasNext()){
					Row r = (Row)it.next();
					String path = (String)r.get(tableKey);
					if(!list.contains(path)){
						list.add(path);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Merges the selectedSids_1 to selectedSids_4 lists in type order. Each value must be an
	 * ArrayList.
	 */
	public static ArrayList<String> getSelectedSidList(Hashtable reqParams, Long generationId,String resultTableName)
	{
		ArrayList<String> selectedSidList = new ArrayList<String>();
		for (int objectTYpe = 1; objectTYpe <= 4; objectTYpe++) {
			String currentObjectType = String.valueOf(objectTYpe);
			String currentObjectTYpeKey = "selectedSids_" + currentObjectType;
			if (reqParams.containsKey(currentObjectTYpeKey) )
			{
				selectedSidList.addAll((ArrayList)reqParams.get(currentObjectTYpeKey));
			}
		}
		
		return selectedSidList;
	}	

	public static Criteria getSelectedSidCriteria(String tableName, String[] selectedSidArray, String filterCol)
	{
		Column column = Column.getColumn(tableName, filterCol);
		Criteria criteria = new Criteria(column, selectedSidArray, 8);
		return criteria;
	}	

	/**
	 * This matches getSelectedSidCriteria except for the operator, so keep both in step.
	 */
	public static Criteria getDeSelectedSidCriteria(String tableName, String[] selectedSidArray, String filterCol)
	{
		Column column = Column.getColumn(tableName, filterCol);
		Criteria criteria = new Criteria(column, selectedSidArray, 9);
		return criteria;
	}	

	/**
	 * Returns "table" and "column", swapped to the temp table and UNIQUE_ID the same way getRows
	 * does.
	 */
	public static HashMap getResultTableAndColumn(String tableName, String primaryKeyCol ,Long generationId){
		HashMap tableDetails = new HashMap();
		if(ReportHandler.useTableName(tableName)){
			String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
			if(tempTableName != null){
				tableName =  tempTableName;
				primaryKeyCol = "UNIQUE_ID";
			}
		}
		tableDetails.put("table", tableName);
		tableDetails.put("column", primaryKeyCol);
		return tableDetails;
	}

	/**
	 * Writes the selectedSids_N keys read by getSelectedSidList. Empty selections leave the key
	 * absent. A selectedObjs without selectedSids throws JSONException.
	 */
	public static void setSelectedSids(Hashtable params, JSONObject searchProp) {
		for (int objectTYpe = 1; objectTYpe <= 4; objectTYpe++) {
			String currentObjectType = String.valueOf(objectTYpe);
			if (searchProp.has(currentObjectType)) {
				JSONObject currentObj = (JSONObject) searchProp.get(currentObjectType);
				JSONObject selectedObjs = currentObj.has("selectedObjs") ? (JSONObject) currentObj.get("selectedObjs") : null;
				JSONArray arr = selectedObjs !=null ? (JSONArray) selectedObjs.get("selectedSids") : new JSONArray();
				if (arr.length() > 0) {
					ArrayList<String> selectedSidList = new ArrayList<String>();
					for (int i = 0; i < arr.length(); i++) {
						selectedSidList.add(arr.optString(i));
					}
					params.put("selectedSids_" + currentObjectType, selectedSidList);
				}
			}
		}
	}

	/**
	 * The result is an OR of one criterion per PSO and per domain whose lockout duration is not
	 * -1. It is null when no domain has any. A non-numeric duration throws, and nothing here
	 * catches it.
	 */
	public static Criteria getLockoutCriteria(boolean isLocked, Long generationId)
	{
		Criteria lockoutCriteria = null;
		ArrayList<String> domainList;
		if (generationId != null) {
			domainList = DomainUtil.getDomainList(generationId);
		} else {
			domainList = DomainUtil.getDomainList();
		}
		
		for (String domainName : domainList) {
			Long currentTime = DomainInfoCache.getInstance().getDcTime(domainName);
			ArrayList psoList = PolicyHandler.getPSObjects(domainName);
			
			if(psoList!=null && psoList.size() > 0){
				for(int psoIndex=0; psoIndex < psoList.size(); psoIndex++){
					Properties pso = (Properties)psoList.get(psoIndex);
					String resultantDomainPSO = (String)pso.get("PSO_DIS_NAME");
					String psoLockoutDurationStr = (String)pso.get("LOCK_OUT_DURATION");
					Long psoLockoutDuration = Long.parseLong(psoLockoutDurationStr);
					// LOCK_OUT_DURATION is negated before use. A value of "-1800" with currentTime
					// 100000 gives 1800 and a cutoff of 98200. The domain policy duration below is
					// not negated.
					psoLockoutDuration = psoLockoutDuration * -1;
					Long effectiveLockoutTime = currentTime - psoLockoutDuration;
					Criteria singlePSOCriteria;
					// A locked user has a nonzero LOCK_OUT_TIME and a lock time past the cutoff.
					// The unlocked branch uses OR: a zero time, or a time on the other side of the
					// cutoff.
					if (isLocked) {
						singlePSOCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 1);
						Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), resultantDomainPSO, 0);
						subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 5);
						singlePSOCriteria = singlePSOCriteria.and(subCriteria);
					} else {
						singlePSOCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 0);
						Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), resultantDomainPSO, 0);
						subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 6);
						singlePSOCriteria = singlePSOCriteria.or(subCriteria);

					}
					if (lockoutCriteria == null) {
						lockoutCriteria = singlePSOCriteria;
					} else {
						lockoutCriteria = lockoutCriteria.or(singlePSOCriteria);
					}
				}
			}
			Long domainPolicyLockDuration = Long.parseLong(PolicyHandler.getPolicyProp(domainName, Long.valueOf(1L), "lockoutDuration"));
			if(domainPolicyLockDuration != -1){
				Long effectiveLockoutTime = currentTime - domainPolicyLockDuration;
				Criteria domainPolicyCriteria;
				if (isLocked) {
					domainPolicyCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 1);
					// "-" as PSO_RESULTANT marks users without a PSO, who fall under the domain
					// policy.
					Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), "-", 0);
					subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 5);
					domainPolicyCriteria = domainPolicyCriteria.and(subCriteria);
				} else {
					domainPolicyCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 0);
					Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), "-", 0);
					subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 6);
					domainPolicyCriteria = domainPolicyCriteria.or(subCriteria);

				}
				if(lockoutCriteria == null) {
					lockoutCriteria = domainPolicyCriteria;
				} else {
					lockoutCriteria = lockoutCriteria.or(domainPolicyCriteria);
				}	
			
			}		
		}

		return lockoutCriteria;
	}

	public static Join getResutTableCustomJoin(Column resultTableColumn, String baseTableName, String baseTableKey) {
		// The column's table alias is used as the table name, so it must name a real table.
		String resultTableName = resultTableColumn.getTableAlias();
		Column BaseTableColumn = Column.getColumn(baseTableName, baseTableKey);
		if (baseTableKey.equalsIgnoreCase("ACLS_ID")) {
			// ACLS_ID result values are cast and typed as BIGINT (java.sql.Types -5) before
			// comparing with the base key.
			resultTableColumn = Column.createFunction("CAST_AS_INT", new Object[] {resultTableColumn});
			resultTableColumn.setType(-5);
		}
		Criteria joinCrit = new Criteria(BaseTableColumn, resultTableColumn, 0);
		Join join = new Join(Table.getTable(baseTableName), Table.getTable(resultTableName),  joinCrit, 2);
		return join;
	}
}
