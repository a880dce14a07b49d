package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReportResultUtil {
  static Logger reportLogger = Logger.getLogger("ReportLogger");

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
}
