package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class WorkFlowUtil {

  public static final Long CREATE_USER_ACTION_ID             = 21L;
  public static final Long CREATE_BULK_USER_ACTION_ID        = 22L;
  public static final Long MODIFY_USER_ACTION_ID             = 24L;
  public static final Long MODIFY_USERATTIBUTES_ACTION_ID    = 23L;
  public static final Long CREATE_GROUP_ACTION_ID            = 43L;
  public static final Long CREATE_CONTACT_ACTION_ID          = 52L;
  public static final Long CREATE_COMPUTERS_ACTION_ID        = 40L;
  public static final Long CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID = 5005L;
  public static final Long MODIFY_GROUP_ACTION_ID            = 46L;
  public static final Long MODIFY_USERS_BY_CSV_WITH_TEMPLATE = 26L;

  /**
   * Reads the certification status recorded for one object (matched by guid) on one board, task
   * and login, within a modified-time window. It returns null when no row matches.
   */
  public static Integer getCommitedCertificationStatusForBoardId( Integer boardId, Long loginId, String guid, Long reqMonitorTaskId, Long modifiedTime ,Long previousStageModifiedTime) throws DataAccessException {
    SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskACCObjectIDDetails"));
    query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "*"));
    query.addSelectColumn(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "*"));
    // Rows are sorted newest first on MODIFIED_TIME, so the first details row read below is the
    // latest status for this board, login and object.
    SortColumn s1 = new SortColumn( Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), false);
    query.addSortColumn(s1);

    Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "LOGIN_ID"), loginId, 0);
    // Only entries at or after modifiedTime are kept, and when previousStageModifiedTime is given,
    // only entries before it as well, so the window covers one stage.
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), modifiedTime, 6));
    if(previousStageModifiedTime != null ) {
      cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "MODIFIED_TIME"), previousStageModifiedTime, 4));
    }
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "BOARD_ID"), boardId, 0));
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDDetails", "OBJECT_UNIQUE_ID"), guid, 0));
    cri = cri.and(new Criteria(Column.getColumn("ReqMonitorTaskACCObjectIDMap", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
    query.setCriteria(cri);

    // The join type here is passed as the bare constant 2, the same way the comparison operators
    // in the criteria above are bare integers.
    Join join = new Join("ReqMonitorTaskACCObjectIDDetails", "ReqMonitorTaskACCObjectIDMap", new String[] { "TASK_OBJECT_ID_MAP" }, new String[] { "TASK_OBJECT_ID_MAP" }, 2);
    query.addJoin(join);
    DataObject dataObject = CommonUtil.getPersistence().get(query);
    Row row = null;
    // An empty result gives back null rather than a status, so callers have to treat null as "not
    // yet certified in this window".
    if (!dataObject.isEmpty()) {
        row   = dataObject.getFirstRow("ReqMonitorTaskACCObjectIDDetails");
    }
    if(row != null) {
            return (Integer) row.get("CERTIFICATION_STATUS");
        }
    return null;
  }

  /**
   * Returns the rule trigger id mapped to a workflow element as a string. It returns an empty
   * string when there is no mapping or the lookup throws, since errors are printed and swallowed.
   */
  public static String getRuleTriggerId(Integer wfElementId) {
    String ruleTriggerId = "" ;
    try {
      Criteria criteria = new Criteria(Column.getColumn("WFRuleTriggerMap", "WF_ELEMENT_ID"), wfElementId, 0);
      DataObject dataObject = CommonUtil.getPersistence().get("WFRuleTriggerMap", criteria);
      if (!dataObject.isEmpty()) {
            // getRow returns one row even if several rows match this element id; which of them
            // wins is left to the persistence layer.
            Row row = dataObject.getRow("WFRuleTriggerMap");
            ruleTriggerId = row.get("RULE_TRIGGER_ID").toString(); //No I18N
          }
    } catch (Exception e) {e.printStackTrace();}
    return ruleTriggerId;
  }





 /**
  * Builds one OR'ed criteria across every searchable column for a free-text search, and adds each
  * visited column's table to tablesToJoin as a side effect. It returns null for null or empty
  * text, or when no column qualifies.
  */
 public static Criteria searchCriteria(ArrayList<HashMap> columnList, ArrayList<String> tablesToJoin, String searchText)
  {
    Criteria columnSearchCriteria = null;
    try{
      // An early return here means tablesToJoin is left untouched when there is no search text.
      if(searchText == null || searchText.isEmpty()) {
        return columnSearchCriteria;
      }
      String boolSearchText = null;
      if ((searchText != null) && (!(searchText.equals("")))){
        // Boolean columns match only the exact text "true" or "false" in any case. Any other text
        // leaves boolSearchText null, and boolean columns are then skipped.
        boolSearchText = searchText.equalsIgnoreCase("true") ? searchText  : searchText.equalsIgnoreCase("false") ? searchText  : null; //No I18N
        // Backslashes are doubled before the text is wrapped in wildcards; for example a\b becomes
        // *a\\b*, so a literal backslash survives the pattern match.
        searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
        searchText = "*"+searchText+"*";//No I18N
      }
      for (HashMap column : columnList) {
                   String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
                  Integer relationalType = (Integer)column.get("RELATIONAL_TYPE");
                   // Columns whose relational type is 1 are skipped before their table is
                   // recorded, so they never add a join.
                   if (relationalType.equals(1)) {
                       continue;
                  }
                  Integer mapid = (Integer) column.get("ATTRIB_ID");

                  // MESSAGE and CERTIFICATION_STATUS are never part of the text search.
                  if(columnName.equals("MESSAGE") || columnName.equals("CERTIFICATION_STATUS")) {
                    continue;
                  }

                  String tableName = (String) column.get("TABLE_NAME");
                  // A missing ATTRIB_DATA_TYPE is treated as 1. Type 2 columns are skipped, and
                  // their tables are not joined either.
                  Integer attribDataType =  column.containsKey("ATTRIB_DATA_TYPE")?(Integer)column.get("ATTRIB_DATA_TYPE"):1;
          if(attribDataType.equals(2)){
                      continue;
                  }

                  TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                  ColumnDefinition colDef  = tableDef.getColumnDefinitionByName(columnName);
                    Boolean showSearch = Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
                // A column with search turned off still has its table added to tablesToJoin below;
                // only the criteria skip it.
                if (showSearch)
                {
                  // The first matching column seeds the criteria and every later one is OR'ed on.
                  // Comparison 2 is the wildcard match, and 0 is used for exact boolean equality.
                  if (columnSearchCriteria == null)
                  {
                      if(!colDef.getDataType().equals("BOOLEAN")) {
                        columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), searchText, 2); //No I18N
                      }
                      else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText!= null) {
                        columnSearchCriteria = new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0);
                      }
                  } else {
                      if(!colDef.getDataType().equals("BOOLEAN")) {
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), searchText, 2)); //No I18N
                      }
                      else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText!= null){
                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String)column.get("ATTRIB_COLUMN_NAME")), boolSearchText, 0));
                      }
                  }

                }
                if (!tablesToJoin.contains(tableName)) {
                  tablesToJoin.add(tableName);
                }
        }
      } catch (Exception e){e.printStackTrace();}
      return columnSearchCriteria;
  }

  /**
   * Fills the caller's lists and map in place for a workflow request report: attributelist gets
   * the attribute list at index 0, and resultList, inputParams and reportFileName get the rows,
   * parameters and report template path. It also creates the technician's notification directory.
   */
  public static void getInputParams( Long requestId ,WFViewRequest wfviRequest ,AdventNetResourceBundle rb, Long loginId ,
      ArrayList attributelist,  ArrayList resultList, Map inputParams , Hashtable multipleValuesSids ,ArrayList reportFileName,
      WFTask AdmpTaskList ) throws DataAccessException{
    String filePath = new File(System.getProperty("server.home")).getAbsolutePath(); //No I18N
              // When server.home ends in \bin\.., that suffix is swapped for \audit-data so
              // notification files sit under the audit data folder. Paths without that suffix are
              // kept as they are.
              filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data"); //No I18N
              filePath = filePath + File.separator + "Notification"; //No I18N
          String storageDir =  NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId, filePath); //No I18N
          String searchText = "";
          Integer statusFilter = -1;
          Integer attributeId = 0;
          ArrayList resultLists =  new ArrayList();
          String basepath = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"adsm"+File.separator;
          // Task details are refreshed first so that the getWFTask lookups below see current data.
          wfviRequest.updateWFTaskDetails() ;
          String ReqActionName = rb.getString(AdmpTaskList.getReqActionName());
          Long actionId = AdmpTaskList.getActionId();

          Long ReqMonitorTaskId =   AdmpTaskList.getReqMonitorTaskId();
          WFTask wfTask = wfviRequest.getWFTask(ReqMonitorTaskId);
          attributeId = wfTask.getSortColumnId();
          Long requestAction = wfTask.getRequestActionId();
          Hashtable<Long, Hashtable> userIndexVsCustomAttributes = new Hashtable<>();
          HashMap<String, Integer> attribNameVsAttribID = new HashMap<>();
          // For attribute modification, each attribute Hashtable is copied into a Properties
          // object, and a column-name to attribute-id map is built for the result rows later on.
          if(requestAction != null && requestAction.compareTo(MODIFY_USERATTIBUTES_ACTION_ID)==0){
            userIndexVsCustomAttributes = AddUserHandler.getInstance().getCustomAttributesList(wfTask.getUserCreationId());
            ArrayList list =  new ArrayList();
            ArrayList<Hashtable> attribList = wfTask.getUserDetailsAttribList() ;
            for(int i= 0; i<attribList.size(); i++){
              Properties properties = new Properties();
              Hashtable props = attribList.get(i);
              String  attributeColumnName = (String)props.get("ATTRIB_COLUMN_NAME");
              Integer attribId = (Integer) props.get("ATTRIB_ID");
              properties.putAll(props);
              list.add(properties);
              attribNameVsAttribID.put(attributeColumnName,attribId);
            }
            // Later code reads index 0 of attributelist, so this list has to be added before
            // anything else is put into it.
            attributelist.add(list);
          } else {
            attributelist.add( wfTask.getAttributeListForExport());
          }


          String sortingOrder = "true";
          Long creationTime = wfviRequest.getCreatedTime();
          String createdTime = DateTimeUtil.formatDate(creationTime,loginId);
          // The create and modify object actions use the bulk creation status report. All other
          // actions, including attribute modification, use the request details report below.
          if(requestAction != null && (requestAction.compareTo(CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(CREATE_BULK_USER_ACTION_ID) == 0 ||
              requestAction.compareTo(CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(CREATE_COMPUTERS_ACTION_ID) == 0
              || requestAction.compareTo(MODIFY_USER_ACTION_ID) == 0  || requestAction.compareTo(MODIFY_GROUP_ACTION_ID) == 0  || requestAction.compareTo(MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)){
            HashMap resultMap =  wfTask.getRequestUserCreationDetails();
            Long userCreationID = (Long) resultMap.get("USER_CREATION_ID");
            String containerName = (String) resultMap.get("CONTAINER_NAME");
            ArrayList inputList = ((WFTask)((wfviRequest.getTaskDetails()).get(ReqMonitorTaskId))).getInputList();
            Long templateCategoryID =  0l;
            // If templateCategoryId appears more than once in the inputs, the last one wins. If it
            // is absent, 0 is kept, and a non-numeric value throws NumberFormatException.
            for(int i=0;i<inputList.size();i++){
              AdmpInput inp = (AdmpInput) inputList.get(i);
              if(inp.getName().equalsIgnoreCase("templateCategoryId")){
                templateCategoryID =  Long.valueOf(inp.getValue());
              }
            }
            reportFileName.add(basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"UserCreationStatus.xml");
            inputParams.put("requestAction", requestAction);
            inputParams.put("subjectText", rb.getString("admp.workflow.attrib_disp_name.subject")); //No I18N
            inputParams.put("subject", wfviRequest.getSubject()); //No I18N
            inputParams.put("createdTimeText", rb.getString("admp.common.attrib_disp_name.cre_time")); //No I18N
            inputParams.put("creationTime", createdTime); //No I18N
            inputParams.put("templateCategoryID", templateCategoryID); // No I18N
            inputParams.put("requestTypeText",rb.getString("admp.workflow.robo_requester.view_robo_requester.request_type")); // No I18N
            inputParams.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction))); // No I18N
            inputParams.put("actionID",wfTask.getActionId()); // No I18N
            inputParams.put("domainName", wfviRequest.getDomainName()); //No I18N
            inputParams.put("domainText", rb.getString("admp.common.text.domain")); //No I18N
            inputParams.put("userNameText", rb.getString("admp.common.attrib_disp_name.user_name")); //No I18N
            inputParams.put("logonNameText", rb.getString("admp.common.attrib_disp_name.logon_name")); //No I18N
            inputParams.put("passwordText", rb.getString("admp.common.attrib_disp_name.password")); //No I18N
            inputParams.put("descriptionText", rb.getString("admp.common.attrib_disp_name.desc")); //No I18N
            inputParams.put("groupTypeText", rb.getString("admp.common.attrib_disp_name.group_type")); //No I18N
            inputParams.put("groupScopeText", rb.getString("admp.common.attrib_disp_name.group_scope")); //No I18N
            inputParams.put("managerText", rb.getString("admp.common.attrib_disp_name.manager")); //No I18N
            inputParams.put("ouNameText", rb.getString("admp.common.attrib_disp_name.ou_name")); //No I18N
            inputParams.put("statusText", rb.getString("admp.common.text.status")); //No I18N
            inputParams.put("isWorkFlow", true); //No I18N
            inputParams.put("wfStatusText",rb.getString("admp.workflow.attrib_disp_name.workflow_status")); //No I18N
            inputParams.put("wfStatus",rb.getString(wfviRequest.getWfStatusText())); //No I18N
            inputParams.put("reqStatusText",rb.getString("admp.workflow.attrib_disp_name.request_status")); //No I18N
            inputParams.put("reqStatus",rb.getString(wfviRequest.getWfReqStatusText())); //No I18N
            inputParams.put("requestIdText", rb.getString("admp.workflow.attrib_disp_name.requestid")); //No I18N
            inputParams.put("requestId", wfviRequest.getRequestId().toString()); //No I18N
            inputParams.put("storageDir", storageDir ); //No I18N
            // Group, contact, computer and CSV-template actions read bulk status straight from the
            // creation id. The three single and bulk user actions first reload the container name
            // from the creation record and use the fixed BUC layout view.
            if(requestAction.compareTo(MODIFY_USER_ACTION_ID)!=0 && requestAction.compareTo(CREATE_BULK_USER_ACTION_ID)!=0 && requestAction.compareTo(CREATE_USER_ACTION_ID)!=0){
              resultList.add(FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID,null, rb, loginId,requestId));
            } else {
              Properties prop = null;
              prop =  FcLayoutViewHandler.getObjectCreationIdDetails(userCreationID);
              containerName = (String) prop.get("CONTAINER_NAME");
              resultList.add(FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, userCreationID,containerName, rb, true, -1, 0, loginId,requestId));
            }
          } else{
              // This fills in the input display value that is read back below as inputDetails.
              wfTask.setActionInputValue(rb);
            inputParams.put("requestAction", requestAction);
            inputParams.put("wfStatusText",rb.getString("admp.workflow.attrib_disp_name.workflow_status")); //No I18N
            inputParams.put("wfStatus",rb.getString(wfviRequest.getWfStatusText())); //No I18N
            inputParams.put("reqStatusText",rb.getString("admp.workflow.attrib_disp_name.request_status")); //No I18N
            inputParams.put("reqStatus",rb.getString(wfviRequest.getWfReqStatusText())); //No I18N
            inputParams.put("createdByText", rb.getString("admp.workflow.attrib_disp_name.createdby")); //No I18N
            inputParams.put("createdBy", rb.getString(getFullName(loginId))); //No I18N
            inputParams.put("subjectText", rb.getString("admp.workflow.attrib_disp_name.subject")); //No I18N
            inputParams.put("subject", wfviRequest.getSubject()); //No I18N
            inputParams.put("createdTimeText", rb.getString("admp.common.attrib_disp_name.cre_time")); // No I18N
            inputParams.put("creationTime", createdTime); //No I18N
            inputParams.put("domainTxt",rb.getString("admp.common.attrib_disp_name.domain_name")); // No I18N
            inputParams.put("domain", wfviRequest.getDomainName()); // No I18N
            inputParams.put("requestTypeText",rb.getString("admp.workflow.robo_requester.view_robo_requester.request_type")); // No I18N
            inputParams.put("requestType", ReqActionName); // No I18N
            inputParams.put("inputDetailsText", rb.getString("admp.auto.auto_policy.view_policy.text.input_details")); // No I18N
            inputParams.put("inputDetails", wfTask.getReqActionInputDisplayValue()); // No I18N
            inputParams.put("requestIdText", rb.getString("admp.workflow.attrib_disp_name.requestid")); //No I18N
            inputParams.put("requestId", wfviRequest.getRequestId().toString()); //No I18N
            inputParams.put("storageDir", storageDir ); //No I18N
              if(requestAction != null && requestAction.compareTo(MODIFY_USERATTIBUTES_ACTION_ID)==0){
                reportFileName.add(basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"WFRequestDetails.xml");
                Long userCreationID = wfTask.getUserCreationId();
                // Passing attributelist.get(0) means the user details match the attribute order
                // built at the start of the method.
                ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList(userCreationID ,  (ArrayList)attributelist.get(0));
                resultList.add(getResultListForModifyUserAttributes(wfviRequest, userDetailsList, resultLists, attribNameVsAttribID,userIndexVsCustomAttributes));
                int attribSize = 0;
                attribSize = ((ArrayList)attributelist.get(0)).size();
                inputParams.put("attribSize", attribSize);
                inputParams.put("userDetailsList", userDetailsList);
              } else {
                if(actionId.compareTo(CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0){
                  ArrayList<HashMap>  resultMap = wfTask.getRequestModifyPermissionResultRows(null, wfTask.getColumnList(), loginId );
                  for(HashMap map : resultMap) {
                    Hashtable htable = new Hashtable();
                    htable.putAll(map);
                        // OBJECT_GUID is turned into a string for the report. A row without
                        // OBJECT_GUID would throw a NullPointerException here.
                        htable.put("OBJECT_GUID", htable.get("OBJECT_GUID").toString());
                        resultLists.add(htable);
                  }
                  resultList.add(resultLists);
                } else {
                  // The request result is always fetched with the defaults set above: no search
                  // text, status filter -1, ascending "true" ordering, and the task's sort column.
                  resultList.add(wfTask.getRequestResult((ArrayList)attributelist.get(0), multipleValuesSids, attributeId, sortingOrder, loginId,  searchText, statusFilter));
                }
                reportFileName.add(basepath+"jasperreports"+File.separator+"jrxml"+File.separator+"WFRequestDetails.xml");
              }
      }

  }

}
