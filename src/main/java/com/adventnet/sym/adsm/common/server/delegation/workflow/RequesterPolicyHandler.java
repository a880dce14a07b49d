/*
 * Reads and maintains requester workflow policies stored in PolicyBasedWFT together with their
 * role, OU, layout, orchestration-template and file-server mapping tables. Listing starts at
 * getAvailableActivePolicyList, which runs getPolicyDetails once for group-based and once for
 * OU-based policies; policyQueryConstructer builds each query and getRequesterPolicyList turns the
 * rows into Hashtables, attaching role and domain summaries per policy. Editing goes through
 * updateRequesterPolicy, which loads the policy and its mappings into one DataObject, changes it
 * in a fixed order and writes it back with a single update. setRolesForRequester must run before
 * updateFcLayoutMapping, because it fills the configuredDomains list that the layout step filters
 * by. Creation (addRequesterPolicys), deletion and the detail and permission lookups each open
 * their own query or persistence call.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequesterPolicyHandler {

  /**
   * Only updateRequesterPolicy writes to this logger; every other method prints its stack trace
   * instead.
   */
  private static final Logger LOGGER = Logger.getLogger(RequesterHandler.class.getName());

  /**
   * Builds one list of group-based policies followed by OU-based policies, all restricted by a
   * STATUS criterion against "DISABLED" (comparator 1). getPolicyDetails catches its own errors,
   * so either half can come back empty while the other is still returned.
   */
  public static ArrayList<Hashtable> getAvailableActivePolicyList(){
    ArrayList<Hashtable> policyDetailsList = new ArrayList<>();
    try {

        // An empty outputFilters object leaves getPolicyDetails with no "Domains" key, so no
        // domain filter is added; the "*" search text becomes "***" once getPolicyDetails wraps it
        // in asterisks.
        JSONObject json = new JSONObject();
        JSONObject finalJSON = new JSONObject();
        json.put("outputFilters", finalJSON);
        json.put("searchText", "*");
        Criteria criteria = new Criteria(Column.getColumn("PolicyBasedWFT", "STATUS"), "DISABLED",1);
        ArrayList groupList = getPolicyDetails("ADSMGroupGeneralDetails",json,criteria);
        ArrayList OUList = getPolicyDetails("ADSMOUDetails",json,criteria);
        policyDetailsList.addAll(groupList);
        policyDetailsList.addAll(OUList);

    } catch (Exception e) {
        e.printStackTrace();
    }

    return policyDetailsList;
  }

  /**
   * The table name only selects the branch: "ADSMGroupGeneralDetails" uses the ReqGroupMapping
   * default view, and any other value uses the RequestersOUMapping view and always queries
   * ADSMOUDetails. Column view configuration decides both which columns are selected and the keys
   * of the returned Hashtables. Any exception is printed and the empty list is returned.
   */
  public static ArrayList<Hashtable> getPolicyDetails(String generalDetailsTableName, JSONObject json, Criteria criteria){
      ArrayList<Hashtable> policyDetailsList = new ArrayList<Hashtable>();
      try{
          JSONObject finalJSON = json.optJSONObject("outputFilters");
          if(finalJSON == null){
              finalJSON = new JSONObject();
          }
          // After this loop, key holds the last key the iterator yields (or "" for an empty
          // object), and only that one key is checked against "Domains" below.
          Iterator itr = finalJSON.keys();
          String key = "";
          while(itr.hasNext()){
              key = (String)itr.next();
          }
          Criteria outputFilterCriteria = null;
          // The value under "Domains" is read as one string and matched against
          // PolicyBasedWFT.DOMAIN_NAME with comparator 0, ANDed onto the caller's criteria when
          // one was given.
          if(key.equalsIgnoreCase("Domains")){
              String selectedListString = finalJSON.getString(key);
              if(criteria == null){
                  outputFilterCriteria = new Criteria(Column.getColumn("PolicyBasedWFT", "DOMAIN_NAME"),(Object)selectedListString,0);
              }
              else{
                  outputFilterCriteria = criteria.and(new Criteria(Column.getColumn("PolicyBasedWFT", "DOMAIN_NAME"),(Object)selectedListString,0));
              }
          }
          // Without a Domains filter the caller's criteria passes through unchanged, and it may be
          // null.
          if(outputFilterCriteria == null){
              outputFilterCriteria = criteria;
          }
          // A missing searchText becomes "", so the pattern is "**"; a value "hr" becomes "*hr*".
          String searchName = json.optString("searchText","");
          searchName = "*"+searchName+"*";
          // Exact, case-sensitive comparison; "adsmgroupgeneraldetails" would fall into the OU
          // branch.
          if(generalDetailsTableName.equals("ADSMGroupGeneralDetails")){
              Long columnConfigId =  ColumnConfiguration.getDefaultCvId("ReqGroupMapping");
              ArrayList<HashMap> requesterGroupPolicyColumnList = ColumnConfiguration.getViewColumnList(columnConfigId);
              SelectQuery query = policyQueryConstructer("ADSMGroupGeneralDetails",requesterGroupPolicyColumnList,searchName,outputFilterCriteria);
              policyDetailsList = getRequesterPolicyList(query,requesterGroupPolicyColumnList);
          }
          else{
              Long columnConfigId =  ColumnConfiguration.getDefaultCvId("RequestersOUMapping");
              ArrayList<HashMap> requesterOUPolicyColumnList = ColumnConfiguration.getViewColumnList(columnConfigId);
              SelectQuery query = policyQueryConstructer("ADSMOUDetails",requesterOUPolicyColumnList,searchName,outputFilterCriteria);
              policyDetailsList = getRequesterPolicyList(query,requesterOUPolicyColumnList);
          }
      }catch (Exception e){
          e.printStackTrace();
      }

      return policyDetailsList;
  }


    /**
     * Starts from PolicyBasedWFT and inner-joins the detail table on OBJECT_GUID and
     * ADSMBoardPolicies on POLICY_ID, so a policy lacking either related row is not returned. Each
     * view column other than REQUESTER_ROLE_NAME is selected, and each of those except POLICY_ID
     * also adds a comparator-2 match against searchTxt; these matches are ORed together. For
     * columns NAME and DESCRIPTION with "*hr*", the final filter is (NAME match OR DESCRIPTION
     * match) AND outputFilterCriteria AND BOARD_ID = 1.
     */
    private static SelectQuery policyQueryConstructer(String generalDetailsTableName, ArrayList columnList,String searchTxt, Criteria outputFilterCriteria){
        Table policyBasedWFT = Table.getTable("PolicyBasedWFT");
        Table generalDetailsTable = Table.getTable(generalDetailsTableName);
        Table policiesTable = Table.getTable("ADSMBoardPolicies");
        Criteria criteria = null;
        SelectQuery selectQuery = new SelectQueryImpl(policyBasedWFT);
        Join policyGeneralDetails = new Join(policyBasedWFT, generalDetailsTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
        Join policiesDetails = new Join(policyBasedWFT, policiesTable,new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);
        selectQuery.addJoin(policyGeneralDetails);
        selectQuery.addJoin(policiesDetails);
        for(int i = 0; i<columnList.size();i++){
            HashMap selectedColumnList = (HashMap) columnList.get(i);
            String columnName = (String)selectedColumnList.get("COLUMN_NAME");
            // REQUESTER_ROLE_NAME is filled later by getRequesterPolicyList from a separate role
            // query, so it must not reach the SQL.
            if(!columnName.equals("REQUESTER_ROLE_NAME")){ // since this is not table column
                String tableName = (String)selectedColumnList.get("TABLE_NAME");
                // The view configuration lists these columns under RequesterPolicyConfiguration,
                // but the data is read from PolicyBasedWFT, so the table name is replaced before
                // the column is built.
                if(tableName.equalsIgnoreCase("RequesterPolicyConfiguration")){
                    tableName = "PolicyBasedWFT";
                }
                selectQuery.addSelectColumn(Column.getColumn(tableName,columnName));
                // POLICY_ID is still selected above so getRequesterPolicyList can use it for the
                // role lookup, but it takes no part in the text search.
                if(!columnName.equals("POLICY_ID")){
                    if(criteria == null){
                        criteria = new Criteria(Column.getColumn(tableName,columnName),(Object)searchTxt,2);
                    }
                    else{
                        criteria = criteria.or(new Criteria(Column.getColumn(tableName,columnName),(Object)searchTxt,2));
                    }
                }
            }

        }
        // With no searchable columns the output filter alone is used; otherwise the ORed text
        // match is ANDed with it.
        if(criteria == null){
            criteria = outputFilterCriteria;
        }
        else{
            criteria = criteria.and(outputFilterCriteria);
        }
        // Board id 1 is the same id getRequesterPolicyDetails tests to decide whether a policy is
        // a requester policy.
        criteria = criteria.and(new Criteria(new Column("ADSMBoardPolicies","BOARD_ID"), Integer.valueOf(1),0));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

     /**
      * Runs the query and builds one Hashtable per result row, keyed by each column's
      * DISPLAY_NAME. The REQUESTER_ROLE_NAME column is stored under that literal key and holds the
      * list from getRequesterRolesForOUAndGroups for the row's POLICY_ID, which costs one extra
      * query per row. The DataSet and connection are closed in finally, even after an error.
      */
     private static ArrayList<Hashtable> getRequesterPolicyList(SelectQuery selectQuery , ArrayList columnList){
      ArrayList<Hashtable> policyDetailsList = new ArrayList<Hashtable>();
      Connection connection = null;
      DataSet dataSet = null;
      try {
        
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        dataSet = relAPI.executeQuery(selectQuery, connection);
        Hashtable groupDetailsList;
        while(dataSet.next()){
          groupDetailsList = new Hashtable();
          for(int i = 0 ; i<columnList.size();i++){
              HashMap hashMap = (HashMap)columnList.get(i);
              String display = (String)hashMap.get("DISPLAY_NAME");
              String columnName = (String)hashMap.get("COLUMN_NAME");
              if(columnName.equals("REQUESTER_ROLE_NAME")){
                  // Reading POLICY_ID here needs that column among the selected view columns; the
                  // role list holds one Hashtable per role with its joined domain names.
                  ArrayList roleListAndDomainName = getRequesterRolesForOUAndGroups((Long) dataSet.getValue("POLICY_ID"));
                  groupDetailsList.put("REQUESTER_ROLE_NAME",roleListAndDomainName);
              }
              else{
                  // Hashtable refuses null values, so a null column value throws, ends the loop,
                  // and the rows gathered so far are returned.
                  Object value = dataSet.getValue((String)hashMap.get("COLUMN_NAME"));
                  groupDetailsList.put(display,value);
              }
          }
          policyDetailsList.add(groupDetailsList);
        }

    } catch (Exception ex) {
        ex.printStackTrace();
    } finally {
        DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
    return policyDetailsList;
  }



  /**
   * Reads the roles mapped to one login through ADMPRequesterRoleMapping joined to
   * ADSMRequesterRole, sorted by role name so that every row of a role is adjacent. Adjacent rows
   * are collapsed into one Hashtable per role, holding REQUESTER_ROLE_NAME and a comma-separated
   * DOMAIN_NAME. With no rows, or on any error, the returned list is empty or holds only the roles
   * completed so far.
   */
  public static ArrayList getRequesterRolesForUser(Long loginId){
    Connection connection = null;
      DataSet dataSet = null;
      ArrayList rolesAndDomainNameList = new ArrayList();
      try{
          Table requesterRoleMapping = Table.getTable("ADMPRequesterRoleMapping");
          Table requesterRoleNameTable = Table.getTable("ADSMRequesterRole");
          SelectQuery query = new SelectQueryImpl(requesterRoleMapping);
          Join requesterRoleJoin = new Join(requesterRoleMapping, requesterRoleNameTable,new String[]{"REQUESTER_ROLE_ID"},new String[]{"REQUESTER_ROLE_ID"},Join.INNER_JOIN);
          query.addJoin(requesterRoleJoin);
          Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping","LOGIN_ID"), loginId,0);
          query.setCriteria(criteria);
          query.addSelectColumn(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"));
          query.addSelectColumn(Column.getColumn("ADMPRequesterRoleMapping","DOMAIN_NAME"));
          query.addSortColumn(new SortColumn(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"),true));
          RelationalAPI relAPI = RelationalAPI.getInstance();
          connection = relAPI.getConnection();
          dataSet =  relAPI.executeQuery(query, connection);

          ArrayList roleNameList = new ArrayList();
          Hashtable groupDetailsList;
          String roleName;
          StringBuilder sb = null;

          // The first Hashtable exists before the loop. A role's table is added to the result only
          // when the next distinct role appears, or after the loop for the last one.
          groupDetailsList = new Hashtable();
          while(dataSet.next()){
            roleName = dataSet.getValue("REQUESTER_ROLE_NAME").toString();
            // Because of the sort, a name is unseen exactly when it differs from the previous
            // row's role, which is what starts a new group.
            if(!roleNameList.contains(roleName)){
              roleNameList.add(roleName);
              // A non-null builder means the previous role still has domains waiting; they are
              // stored and its table is added before the new role's table is started.
              if(sb!=null){
                groupDetailsList.put("DOMAIN_NAME",sb.toString());
                rolesAndDomainNameList.add(groupDetailsList);
                groupDetailsList = new Hashtable();
              }
              groupDetailsList.put("REQUESTER_ROLE_NAME",roleName);
              sb = null;
            }
            String val = dataSet.getValue("DOMAIN_NAME").toString();
            // The "All Domains" marker expands to every domain from
            // HDTDomainHandler.getDomainNamesList(1L), joined by ", "; for a.com and b.com, val
            // becomes "a.com, b.com".
            if(val.equals("All Domains")){
              val = "";
              ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(1L);
              for(int i=0;i<configuredDomains.size();i++){
                String domainName = (String)configuredDomains.get(i);
                if(!val.equals("")){
                  val = val + ", "+domainName;
                }
                else{
                  val = domainName;
                }
              }
            }
            if(sb!=null){
              // A value is appended only when the text so far does not already contain it as a
              // substring: rows (Admin, x.com), (Admin, x.com), (Admin, y.com) yield "x.com,
              // y.com".
              if(!sb.toString().contains(val)){
                sb.append(", ");
                sb.append(val);
              }
            }
            else{
              sb = new StringBuilder(val);
            }
          }
          // Stores the final role's domains; when no rows were read, sb is still null and nothing
          // is added.
          if(sb!=null){
            groupDetailsList.put("DOMAIN_NAME",sb.toString());
            rolesAndDomainNameList.add(groupDetailsList);
          }

      }catch (Exception e){
          e.printStackTrace();
      } finally {
          DBUtil.closeDataSetAndConnection(dataSet, connection);
      }

      return rolesAndDomainNameList;

  }

  /**
   * Groups a policy's roles from PolicyVsReqRoleMapping in the same way as
   * getRequesterRolesForUser, producing one Hashtable per role with its comma-separated domains.
   * getRequesterPolicyList calls it once for each listed policy.
   */
  public static ArrayList getRequesterRolesForOUAndGroups(Long policyId){
    Connection connection = null;
    DataSet dataSet = null;
    ArrayList rolesAndDomainNameList = new ArrayList();
    try{
        Table requesterRoleMapping = Table.getTable("PolicyVsReqRoleMapping");
        Table requesterRoleNameTable = Table.getTable("ADSMRequesterRole");
        SelectQuery query = new SelectQueryImpl(requesterRoleMapping);
        Join requesterRoleJoin = new Join(requesterRoleMapping, requesterRoleNameTable,new String[]{"REQUESTER_ROLE_ID"},new String[]{"REQUESTER_ROLE_ID"},Join.INNER_JOIN);
        query.addJoin(requesterRoleJoin);
        Criteria criteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping","POLICY_ID"), policyId,0);
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"));
        query.addSelectColumn(Column.getColumn("PolicyVsReqRoleMapping","DOMAIN_NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"),true));
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        dataSet =  relAPI.executeQuery(query, connection);

        ArrayList roleNameList = new ArrayList();
        Hashtable groupDetailsList;
        String roleName;
        StringBuilder sb = null;

        groupDetailsList = new Hashtable();
        while(dataSet.next()){
          roleName = dataSet.getValue("REQUESTER_ROLE_NAME").toString();
          if(!roleNameList.contains(roleName)){
            roleNameList.add(roleName);
            if(sb!=null){
              groupDetailsList.put("DOMAIN_NAME",sb.toString());
              rolesAndDomainNameList.add(groupDetailsList);
              groupDetailsList = new Hashtable();
            }
            groupDetailsList.put("REQUESTER_ROLE_NAME",roleName);
            sb = null;
          }
          String val = dataSet.getValue("DOMAIN_NAME").toString();
          if(val.equals("All Domains")){
            val = "";
            ArrayList configuredDomains = HDTDomainHandler.getDomainNamesList(1L);
            for(int i=0;i<configuredDomains.size();i++){
              String domainName = (String)configuredDomains.get(i);
              if(!val.equals("")){
                val = val + ", "+domainName;
              }
              else{
                val = domainName;
              }
            }
          }
          // This variant appends every domain value without checking for repeats, so rows (Admin,
          // x.com), (Admin, x.com) produce "x.com, x.com".
          if(sb!=null){
              sb.append(", ");
              sb.append(val);
          }
          else{
            sb = new StringBuilder(val);
          }
        }
        if(sb!=null){
          groupDetailsList.put("DOMAIN_NAME",sb.toString());
          rolesAndDomainNameList.add(groupDetailsList);
        }

    }catch (Exception e){
        e.printStackTrace();
    } finally {
        DBUtil.closeDataSetAndConnection(dataSet, connection);
    }

    return rolesAndDomainNameList;

  }

    /**
     * Returns the ACTIVE policies of one domain that are inner-joined to an ADSMOUDetails row,
     * each as a Properties object holding POLICY_ID, OBJECT_GUID and DISTINGUISHED_NAME. UNIQUE_ID
     * is selected but not copied into the result. Errors are printed, and the list built so far is
     * returned.
     */
    public static List<Properties> getOuList(String domainName) {
        List<Properties> list		= new ArrayList<Properties>();
        Connection con				= null;
        DataSet dSet				= null;
        try{
            // PolicyBasedWFT keeps the domain's flat name, so the given name is first converted
            // through DomainUtil before it is compared.
            String domainFlatName = (String) DomainUtil.getDomainDetails(domainName).get("DOMAIN_FLAT_NAME");
            Criteria criteria						= new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "STATUS"), "ACTIVE", 0).and(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "DOMAIN_NAME"), domainFlatName, 0);
            Table PolicyBasedWFT					= Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT);
            Table OUDetailsTable					= Table.getTable("ADSMOUDetails");
            SelectQuery query						= new SelectQueryImpl(PolicyBasedWFT);
            Join OUDetailsJoin					= new Join(PolicyBasedWFT, OUDetailsTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
            query.addJoin(OUDetailsJoin);

            query.addSelectColumn(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT, "POLICY_ID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));

            query.setCriteria(criteria);
            RelationalAPI relAPI 	= RelationalAPI.getInstance();
            con = relAPI.getConnection();
            dSet		= relAPI.executeQuery(query, con);
            while(dSet.next()){
                Properties prop = new Properties();
                prop.put("POLICY_ID",dSet.getValue("POLICY_ID"));
                prop.put("OBJECT_GUID",dSet.getValue("OBJECT_GUID"));
                prop.put("DISTINGUISHED_NAME",dSet.getValue("DISTINGUISHED_NAME"));
                list.add(prop);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dSet, con);
        }
        return list;
    }

  /**
   * Inserts the role, OU, all-file-server and layout rows for a policy in one persistence call; a
   * failure is printed and the method returns false.
   */
  public static boolean addRequesterPolicys(Long policyId,String domainName,ArrayList selectedReqRoleList,ArrayList selectedOUList,boolean isExcludeChildOU){
    try{
       DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
       // Each role entry goes through toString and Long.parseLong; a non-numeric entry throws, and
       // because nothing has been written before the final add, the method returns false with no
       // rows stored.
       for(int i = 0; i< selectedReqRoleList.size(); i++){
         Long reqRoleID = Long.parseLong(selectedReqRoleList.get(i).toString());
         Row policyRoleMappingRow = new Row("PolicyVsReqRoleMapping");
         policyRoleMappingRow.set("POLICY_ID",policyId);
         policyRoleMappingRow.set("REQUESTER_ROLE_ID",reqRoleID);
         policyRoleMappingRow.set("DOMAIN_NAME",domainName);
         dataObject.addRow(policyRoleMappingRow);
       }
       // A null OU list is allowed and adds no OU rows. Each distinguished name is resolved to its
       // GUID within the given domain, and every OU gets the same exclude-child flag.
       for(int i=0;selectedOUList!=null && i< selectedOUList.size();i++){
         Row policyOUMappingRow = new Row("RequesterPolicyOUMapping");
         policyOUMappingRow.set("POLICY_ID",policyId);
         String selectedOUDN = (String)selectedOUList.get(i);
         String val = OUUtil.getOUGUIDFromDN(selectedOUDN,domainName);
         policyOUMappingRow.set("OU_OBJECT_GUID",val);
         policyOUMappingRow.set("IS_EXCLUDE_CHILD_OU",isExcludeChildOU);
         policyOUMappingRow.set("DOMAIN_NAME",domainName);
         dataObject.addRow(policyOUMappingRow);
       }
       // This row carries only POLICY_ID here; updateAllFileServerList later sets IS_ALL_SELECTED
       // on it when a policy is edited.
       Row policyAllFileServerMappingRow = new Row("ReqPolicyAllFileServerMap");
       policyAllFileServerMappingRow.set("POLICY_ID",policyId);
       dataObject.addRow(policyAllFileServerMappingRow);
        
       // The layout mapping rows are added into the same DataObject, so they are stored by the
       // single add call below together with the role, OU and file-server rows.
       RequesterDataHandler.associateFcLayoutMapping(policyId, "FcRequesterPolicyAllLayoutMap", "POLICY_ID", dataObject, null);
       CommonUtil.getPersistence().add(dataObject);
    }catch(Exception e){
        System.out.println("Exception occurs while creating new Technician");
        e.printStackTrace();
        return false;
    }
    return true;
  }

  /**
   * Deletes rows by POLICY_ID from six mapping tables, one persistence call each, in array order.
   * If a call fails, the deletes already done remain, and the method prints the error and returns
   * false. The PolicyBasedWFT row itself is not in this list.
   */
  public static Boolean deletePolicy(Long policyId){
      try{
          String[] policyTables = new String[]{"PolicyVsReqRoleMapping","RequesterPolicyOUMapping", "ReqPolicyAllFileServerMap", "ReqPolicyFileServerMap", "FcRequesterPolicyAllLayoutMap", "FcRequesterPolicytoLayoutMap"};
          Criteria criteria;
          for(int i=0;i<policyTables.length;i++){
             criteria = new Criteria(Column.getColumn(policyTables[i], "POLICY_ID"), policyId,0);
             CommonUtil.getPersistence().delete(criteria);
          }
          return true;
      }catch(Exception e){
         e.printStackTrace();
      }
      return false;
  }

  /**
   * Forwards to the five-argument overload with isGroup set to true.
   */
  public static Hashtable getRequesterPolicyDetails(Long uniqueId, String userName, String tableName, AdventNetResourceBundle rb){
    return getRequesterPolicyDetails(uniqueId,userName,tableName,rb,true);
  }

  /**
   * userName works as a selector: "Group" reads GROUP_NAME from tableName, and any other value
   * reads NAME. The loop keeps the values of the last row, and if no row matches the later steps
   * use policy id 0 and empty strings. The result combines the policy fields, per-domain OU and
   * exclude-child maps, HDT flags, role ids and layout and file-server data, with the last two
   * taken either from the policy or from the admin login.
   */
  public static Hashtable getRequesterPolicyDetails(Long uniqueId, String userName, String tableName, AdventNetResourceBundle rb, boolean isGroup){
    Connection connection = null;
    DataSet dataSet = null;
    Hashtable requesterDetailsList = new Hashtable();
    try{
      String groupDetailsTableName = "PolicyBasedWFT";
      Table requesterGroupsTable = Table.getTable(groupDetailsTableName);
      Table requesterGroupsMappingTable = Table.getTable(tableName);

      SelectQuery query = new SelectQueryImpl(Table.getTable(groupDetailsTableName));
      Join groupNameJoin = new Join(requesterGroupsTable, requesterGroupsMappingTable,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},Join.INNER_JOIN);
      query.addJoin(groupNameJoin);
      Criteria criteria = new Criteria(Column.getColumn(groupDetailsTableName,"POLICY_ID"), uniqueId,0);
      query.setCriteria(criteria);
      if(userName.equals("Group")){
        query.addSelectColumn(Column.getColumn(tableName, "GROUP_NAME"));
      }
      else{
        query.addSelectColumn(Column.getColumn(tableName, "NAME"));
      }
      query.addSelectColumn(Column.getColumn(groupDetailsTableName, "POLICY_ID"));
      query.addSelectColumn(Column.getColumn(groupDetailsTableName, "DOMAIN_NAME"));
      query.addSelectColumn(Column.getColumn(groupDetailsTableName, "DESCRIPTION"));
      query.addSelectColumn(Column.getColumn(groupDetailsTableName, "OBJECT_GUID"));

      RelationalAPI relAPI = RelationalAPI.getInstance();
      connection = relAPI.getConnection();
      dataSet = relAPI.executeQuery(query, connection);
      String userOrGroupName = "";
      String description = "";
      String domainName = "";
      String objectGuid = "";
      // Default used when the query returns no rows, so the board and domain lookups below run
      // with id 0.
      Long policyId = new Long(0);
      while (dataSet.next()) {
        if(userName.equals("Group")){
          userOrGroupName = (String) dataSet.getValue("GROUP_NAME");
        }
        else{
          userOrGroupName = (String)dataSet.getValue("NAME");
        }
		domainName = (String) dataSet.getValue("DOMAIN_NAME");
        description = (String) dataSet.getValue("DESCRIPTION");
        policyId = (Long)dataSet.getValue("POLICY_ID");
        // toString is used here, so a null OBJECT_GUID throws, and the partly filled result is
        // returned.
        objectGuid = dataSet.getValue("OBJECT_GUID").toString();
      }
      List<Long> boardLists = WorkflowGroupHandler.getBoardIds(policyId);
      // Board id 1 marks a requester policy; it decides both the isNotRequester flag and where the
      // layouts and file servers come from.
      boolean isRequesterPolicy = boardLists.contains(1L);
      //get domain name
      Properties property = DomainUtil.getDomainDetails(domainName,"DOMAIN_FLAT_NAME");
      domainName = property.getProperty("DOMAIN_NAME");

      ArrayList<String> configuredDomains = WFRequesterUtil.getPolicyVSDomainList(policyId);
      // Both maps are keyed by each domain configured for the policy, holding its OU list and its
      // exclude-child setting.
      Hashtable ouTable = new Hashtable(); Hashtable isExcludeOU = new Hashtable();
      for(String configuredDomain : configuredDomains){
        ouTable.put(configuredDomain,WFRequesterUtil.getPolicyVSOUList(configuredDomain,policyId));
        isExcludeOU.put(configuredDomain,WFRequesterUtil.getPolicyVSISExcludeChildOU(configuredDomain,policyId));
      }

      // Any result other than -1 counts as true; the two calls differ only in the boolean passed,
      // which yields the associated flag and the enabled flag.
      boolean isHDTAssociated = ADMPGroupDelegationUtil.isHDTGroup(objectGuid,false)!= -1;
      boolean isHDTEnabled = ADMPGroupDelegationUtil.isHDTGroup(objectGuid,true)!= -1;


      requesterDetailsList.put("isNotRequester",!isRequesterPolicy);
      requesterDetailsList.put("OBJECT_GUID",objectGuid);
      requesterDetailsList.put("isHDT",isHDTAssociated);
      requesterDetailsList.put("isEnabledHDT",isHDTEnabled);
      requesterDetailsList.put("DESCRIPTION",description);
      requesterDetailsList.put("emailID","-");
      requesterDetailsList.put("NAME",userOrGroupName);
      requesterDetailsList.put("DOMAIN_NAME",domainName);
      requesterDetailsList.put("ADMP_OU_DETAILS",ouTable);
      requesterDetailsList.put("ADMP_ISEXCLUDECHILDOU_DETAILS",isExcludeOU);
      requesterDetailsList.put("ADMP_CONFIGURED_DOMAINS",configuredDomains);
      requesterDetailsList.put("DOMAIN_ROLE_ID",WFRequesterUtil.getPolicyVSRolesList(policyId,configuredDomains));
      // For a requester policy the layouts, file servers and orchestration templates come from the
      // policy's own mappings. Otherwise layouts and file servers come from the admin login's
      // requester mappings across all configured domains, and no ADMP_ORCH_TEMPLATE_DETAILS entry
      // is set.
      if(isRequesterPolicy){
        requesterDetailsList.put("ADMP_TEMPLATE_DETAILS",FcTemplateAuthorization.getAllAuthorizedLayoutsForWFRequesterPolicy(policyId, rb,configuredDomains));
        requesterDetailsList.put("fileServerListHash",HelpdeskUtil.getFileServersList(policyId,"ReqPolicyAllFileServerMap","ReqPolicyFileServerMap","POLICY_ID", "Requesterpolicy",true));
        requesterDetailsList.put("ADMP_ORCH_TEMPLATE_DETAILS",FcTemplateAuthorization.getAllAuthorizedTemplatesWFRequesterPolicy(policyId, rb));
      }else{
        requesterDetailsList.put("ADMP_TEMPLATE_DETAILS",FcTemplateAuthorization.getAllAuthorizedLayoutsForWFRequester(DelegationUtil.ADMIN_LOGIN_ID, rb, DomainUtil.getConfiguredDomainNamesList(), true));
        requesterDetailsList.put("fileServerListHash",HelpdeskUtil.getFileServersList(new Long[]{DelegationUtil.ADMIN_LOGIN_ID},"ADMPRequesterAllfileserverMap","ADMPRequestersFileServerMap","LOGIN_ID",Boolean.valueOf(false),"Requester",true));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
    return requesterDetailsList;
  }

    /**
     * Converts the login id to an account id, then queries AaaAccount left-joined to
     * AaaAuthorizedRole and inner-joined to AaaRole, filtered by that account and by role NAME
     * against {"Requester", "Reviewer"} with comparator 9. It returns false when at least one row
     * matches, and true when none do or when any step throws.
     */
    public static Boolean isRequesterOrReviewerOnly(Long loginId){
        Connection connection = null;
        DataSet dataSet = null;
        try{
            Long currLoginId = TechnicianHandler.getAccountId(loginId);
            Criteria roleCriteria = new Criteria(Column.getColumn("AaaRole","NAME"),new String[]{"Requester","Reviewer"},9);
            roleCriteria = roleCriteria.and(new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"),currLoginId,0));
            Table AaaAccountTable 		= Table.getTable("AaaAccount");
            Table AaaAuthorizedRoleTable 	= Table.getTable("AaaAuthorizedRole");
            Table AaaRoleTable 			= Table.getTable("AaaRole");
            SelectQuery selectQuery		= new SelectQueryImpl(AaaAccountTable);
            Join AaaAuthorizedRoleTableJoin	= new Join(AaaAccountTable, AaaAuthorizedRoleTable,new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.LEFT_JOIN);
            Join AaaRoleTableJoin		= new Join(AaaAuthorizedRoleTable, AaaRoleTable,new String[]{"ROLE_ID"},new String[]{"ROLE_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(AaaAuthorizedRoleTableJoin);
            selectQuery.addJoin(AaaRoleTableJoin);
            selectQuery.setCriteria(roleCriteria);

            selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            RelationalAPI relAPI 	= RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            // The loop body returns at once, so it acts as a single check for a first row; the
            // finally block still closes the DataSet and connection.
            while(dataSet.next()){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return true;
    }
    
    /**
     * Loads the policy row and every mapping table into one DataObject. Left joins keep the policy
     * even when a mapping table has no rows for it. The inner join with ADSMBoardPolicies plus the
     * BOARD_ID criterion means a policy without a requester board row yields a DataObject with no
     * PolicyBasedWFT row. Selecting "*" pulls in all the joined tables' rows, so the later
     * getFirstRow and deleteRows calls work on the loaded data.
     */
    private static DataObject constructUpdateRequesterPolicyDataObject(Long policyId) throws Exception {
        Table PolicyBasedWFT = Table.getTable(WorkflowGroupHandler.POLICY_BASED_WFT);
        Table PolicyVsReqRoleTable = Table.getTable("PolicyVsReqRoleMapping");
        Table PolicyVsOUTable = Table.getTable("RequesterPolicyOUMapping");
        Table AdsmBoardPoliciesTable = Table.getTable(WorkflowGroupHandler.ADSM_BOARD_POLICIES);
        SelectQuery selectQuery = new SelectQueryImpl(PolicyBasedWFT);   
        Join PolicyVsReqRoleMappingJoin = new Join(PolicyBasedWFT,PolicyVsReqRoleTable,new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.LEFT_JOIN);
        Join PolicyVsOUMappingJoin = new Join(PolicyBasedWFT,PolicyVsOUTable,new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.LEFT_JOIN);
        Join PolicyVsLayoutAllMappingJoin = new Join(PolicyBasedWFT, Table.getTable("FcRequesterPolicyAllLayoutMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN);
        Join PolicyVsLayoutMappingJoin = new Join(PolicyBasedWFT, Table.getTable("FcRequesterPolicytoLayoutMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN);
        Join fileServerAllMappingTableJoin = new Join(PolicyBasedWFT,Table.getTable("ReqPolicyAllFileServerMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN);
        Join fileServerMappingTableJoin = new Join(PolicyBasedWFT,Table.getTable("ReqPolicyFileServerMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN);
        Join PolicyRequestersPolicyShareMapTableJoin = new Join(PolicyBasedWFT,Table.getTable("ADMPRequestersPolicyShareMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN);

        Join PolicyVsBoardMappingJoin = new Join(PolicyBasedWFT,AdsmBoardPoliciesTable,new String[]{"POLICY_ID"},new String[]{"POLICY_ID"},Join.INNER_JOIN);
        Join PolicyDfsMappingJoin = new Join(PolicyBasedWFT,Table.getTable("ADMPReqPolicyDFSServerMap"), new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN);

        selectQuery.addJoin(PolicyVsReqRoleMappingJoin);
        selectQuery.addJoin(PolicyVsOUMappingJoin);
        selectQuery.addJoin(PolicyVsLayoutAllMappingJoin);
        selectQuery.addJoin(PolicyVsLayoutMappingJoin);
        selectQuery.addJoin(fileServerAllMappingTableJoin);
        selectQuery.addJoin(fileServerMappingTableJoin);
        selectQuery.addJoin(PolicyRequestersPolicyShareMapTableJoin);
        selectQuery.addJoin(PolicyVsBoardMappingJoin);
        selectQuery.addJoin(PolicyDfsMappingJoin);
        
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"POLICY_ID"),policyId,0).and(Column.getColumn(WorkflowGroupHandler.ADSM_BOARD_POLICIES,"BOARD_ID"),WorkFlowUserHandler.REQUESTER_BOARD_ID,0);
        selectQuery.setCriteria(criteria);
        return DataAccess.get(selectQuery);
    }
    
    /**
     * Runs the edit steps in a fixed order against one DataObject and stores them all with a
     * single update at the end. Any exception is logged, printed and rethrown as an Exception
     * whose message is the resource key shown below.
     */
    public static void updateRequesterPolicy(Long policyId, String description, JSONObject selectedRolesJsonObj, JSONObject selectedOuJsonObj, String layoutDetailsJsonString, JSONObject orchestrationTemplateListJsonObj, String[] authDomainList, JSONObject fileServerDetails) throws Exception {
        try{
            DataObject dataObject = constructUpdateRequesterPolicyDataObject(policyId);
            // If the policy was not loaded, this row is null, and the resulting exception leads to
            // the rethrown error.
            Row policyTableRow = dataObject.getFirstRow(WorkflowGroupHandler.POLICY_BASED_WFT);
            policyTableRow.set("DESCRIPTION",description);
            dataObject.updateRow(policyTableRow);
            // Starts empty and is filled by setRolesForRequester with the domains that have roles;
            // updateFcLayoutMapping reads it to filter layouts, so the call order below must stay
            // as it is.
            ArrayList<String> configuredDomains = new ArrayList<>();
            setRolesForRequester(policyId,selectedRolesJsonObj,selectedOuJsonObj, dataObject, authDomainList, configuredDomains);
            updateFcLayoutMapping(policyId, layoutDetailsJsonString, dataObject, configuredDomains);
            // Template mappings that are dropped are deleted straight through DataAccess, not
            // through this DataObject, so those deletes stay even if the final update fails.
            updateOrchestrationTemplateMapping(policyId, orchestrationTemplateListJsonObj,dataObject);
            updateAllFileServerList(policyId, fileServerDetails, dataObject);
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception ex){
            LOGGER.severe("Error in updating user Account");
            ex.printStackTrace();
            throw new Exception("admp.deleg.hdt_deleg.mod_hdt.statmsg_db_error_try_again");
        }
    }

    /**
     * Fetches the template ids that the current signed-in user is authorized for, as the names of
     * a JSON object. For each authorized id not in the selection, the policy's mapping row is
     * deleted at once; selected ids that are not yet mapped are added to the DataObject. Templates
     * outside the user's authorization are never deleted. Errors are printed and not passed on, so
     * the rest of the update still goes ahead.
     */
    private static void updateOrchestrationTemplateMapping(Long policyId, JSONObject orchestrationTemplateJsonObj, DataObject dbdo) {
        try {
            // The authorization comes from the user of the current request, not from the policy.
            // For example, with authorized {t1, t2, t3}, selected {t2, t4} and existing mappings
            // {t1, t2}: t1 is deleted, t3 has nothing to delete, t2 is skipped below and t4 is
            // added.
            String allTemplateIds = FcTemplateAuthorization.getAllAuthorizedTemplates(AuthUtil.getUserCredential().getLoginId(), ResourceBundleMgr.getInstance().getBundle(), true);
            JSONObject allTemplatesIdJson = new JSONObject(allTemplateIds);
            Criteria delCriteria;
            if (!allTemplatesIdJson.isEmpty()) {
                for (int i = 0; i < allTemplatesIdJson.names().length(); i++) {
                    String templateId = (String) allTemplatesIdJson.names().get(i);
                    if(!orchestrationTemplateJsonObj.has(templateId)){
                        delCriteria = new Criteria(Column.getColumn("FcRequesterPolicyToTemplateMapping", "POLICY_ID"), policyId, 0);
                        delCriteria = delCriteria.and(new Criteria(Column.getColumn("FcRequesterPolicyToTemplateMapping", "TEMPLATE_ID"), templateId, 0));
                        DataAccess.delete(delCriteria);
                    }
                }                 
            }
            // Each selected template that is not already mapped is added as a new row.
            if(!orchestrationTemplateJsonObj.isEmpty()){
                for(int i=0; i<orchestrationTemplateJsonObj.names().length(); i++){
                    String templateId = (String) orchestrationTemplateJsonObj.names().get(i);
                    if(DBUtil.hasRow("FcRequesterPolicyToTemplateMapping", new Criteria(Column.getColumn("FcRequesterPolicyToTemplateMapping", "POLICY_ID"), policyId, 0).and(new Criteria(Column.getColumn("FcRequesterPolicyToTemplateMapping", "TEMPLATE_ID"), templateId, 0)))){
                        continue;
                    }
                    Row templatePolicyTableRow = new Row("FcRequesterPolicyToTemplateMapping");
                    templatePolicyTableRow.set("POLICY_ID",policyId);
                    templatePolicyTableRow.set("TEMPLATE_ID",templateId);
                    dbdo.addRow(templatePolicyTableRow);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * For user, group, contact and computer it reads the "creation" settings, and for user and
     * group also the "modification" settings, then passes each category's JSON to addLayouts. A
     * selection that is not marked all-selected but whose count equals the number of layouts the
     * admin login has in configuredDomains is promoted to isAllSelected = true; for example, 5 of
     * 5 layouts are stored as all selected. A missing key throws, and updateRequesterPolicy
     * reports the error.
     */
    private static void updateFcLayoutMapping(Long policyId, String layoutDetailsJsonString, DataObject dbdo, ArrayList<String> configuredDomains)throws Exception {
        JSONObject layoutDetailsJsonObj   = new JSONObject(layoutDetailsJsonString);
        // These three arrays line up by index, so index 0 means user, its creation category and
        // its modification category.
        String[] objectClass = {"user","group", "contact", "computer"};
        Long[] templateCategoryIdList = new Long[]{FcExecuteActionConstants.userCreationTemplateCategoryId, FcExecuteActionConstants.groupCreationTemplateCategoryId, FcExecuteActionConstants.contactCreationTemplateCategoryId, FcExecuteActionConstants.computerCreationTemplateCategoryId};
        Long[] modificationTemplateCategoryIdList = new Long[]{FcExecuteActionConstants.userModificationTemplateCategoryId, FcExecuteActionConstants.groupModificationTemplateCategoryId, FcExecuteActionConstants.contactModificationTemplateCategoryId, FcExecuteActionConstants.computerModificationTemplateCategoryId};
        for(int i=0; i<objectClass.length; i++){
            JSONObject objectLayoutDetails = layoutDetailsJsonObj.getJSONObject(objectClass[i]);
            JSONObject objectCreationLayoutDetails = objectLayoutDetails.getJSONObject("creation");
            boolean isAllTemplatesSelected = objectCreationLayoutDetails.getBoolean("isAllSelected");
            if(!isAllTemplatesSelected){
                ArrayList<Properties> allObjectLayouts = FcTemplateAuthorization.getLayoutsForHDT(templateCategoryIdList[i], DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID");
                int totLayoutsCount = allObjectLayouts.size();
                JSONArray layoutList = objectCreationLayoutDetails.getJSONArray("layoutList");
                if(totLayoutsCount == layoutList.length()){
                    objectCreationLayoutDetails.put("isAllSelected", true);
                }
            }
            HashMap<Long, JSONObject> moduleLayoutJsonList = new HashMap<>();
            moduleLayoutJsonList.put(templateCategoryIdList[i], objectCreationLayoutDetails);
            // Only user (0) and group (1) have modification layouts; contact and computer store
            // creation settings only.
            if(i==0 || i==1){
                JSONObject objectModificationLayoutDetails = objectLayoutDetails.getJSONObject("modification");
                isAllTemplatesSelected = objectModificationLayoutDetails.getBoolean("isAllSelected");
                if(!isAllTemplatesSelected){
                    ArrayList<Properties> allObjectLayouts = FcTemplateAuthorization.getLayoutsForHDT(modificationTemplateCategoryIdList[i], DelegationUtil.ADMIN_LOGIN_ID, configuredDomains, "", "FcRequesterAllLayoutMapping", "FcRequestertoLayoutMapping", "LOGIN_ID");
                    int totLayoutsCount = allObjectLayouts.size();
                    JSONArray layoutList = objectModificationLayoutDetails.getJSONArray("layoutList");
                    if(totLayoutsCount == layoutList.length()){
                        objectModificationLayoutDetails.put("isAllSelected", true);
                    }
                }
                moduleLayoutJsonList.put(modificationTemplateCategoryIdList[i], objectModificationLayoutDetails);
            }
            // Each category writes rows keyed by its own TEMPLATE_CATEGORY_ID, so the unspecified
            // HashMap iteration order does not change the result.
            for (Object templateCategoryId : moduleLayoutJsonList.keySet()) {
                addLayouts((Long) templateCategoryId, policyId, moduleLayoutJsonList.get((Long) templateCategoryId), dbdo, configuredDomains);
            }

        }
    }

    /**
     * Sets the category's all-selected flag and then rebuilds its specific layout rows; both work
     * only on the given DataObject, which the caller writes later.
     */
    static void addLayouts(Long moduleId, Long policyId,  JSONObject layoutIdsJsonObj, DataObject dbdo, ArrayList<String> selectedDomainList) throws Exception{
        updateHDTToAllLayoutMapping(moduleId,policyId,layoutIdsJsonObj.getBoolean("isAllSelected"),dbdo);
        updateHDTToLayoutMapping(moduleId,policyId, layoutIdsJsonObj, dbdo, selectedDomainList);
    }

    /**
     * The row is identified by POLICY_ID and TEMPLATE_CATEGORY_ID and is given to the DataObject
     * through updateRow with the new IS_ALL_SELECTED value.
     */
    private static void updateHDTToAllLayoutMapping(Long moduleId,Long policyId,boolean isAllSelected,DataObject dbdo) throws Exception {
        Row fcreqAllLayoutRow   = new Row("FcRequesterPolicyAllLayoutMap");
        fcreqAllLayoutRow.set("POLICY_ID", policyId);
        fcreqAllLayoutRow.set("TEMPLATE_CATEGORY_ID", moduleId);
        fcreqAllLayoutRow.set("IS_ALL_SELECTED",isAllSelected);
        dbdo.updateRow(fcreqAllLayoutRow);
    }

    /**
     * Removes the policy's existing layout rows for this category from the DataObject, then works
     * out the default layouts and writes new rows. When not all layouts are selected, each listed
     * layout from a selected or unmapped domain gets a row, flagged when it is a default. When all
     * are selected, only the default layouts get rows, each flagged as default, and with no
     * defaults no rows are written.
     */
    private static void updateHDTToLayoutMapping(Long moduleId, Long policyId, JSONObject selectedLayoutsJsonObj, DataObject dbdo, ArrayList<String> selectedDomainList) throws Exception {
        Criteria cri = null;
        cri = new Criteria(Column.getColumn("FcRequesterPolicytoLayoutMap", "POLICY_ID"), policyId, 0);
        cri = cri.and(new Criteria(Column.getColumn("FcRequesterPolicytoLayoutMap", "TEMPLATE_CATEGORY_ID"), moduleId, 0));
        dbdo.deleteRows("FcRequesterPolicytoLayoutMap", cri);

        Row fcreqLayoutRow;
        Hashtable<Long,String> layoutIdVsDomain = FcLayoutUtil.getLayoutIdVsDomainName();
        // defaultLayoutId must be a JSON string, because of the cast. "[12,15]" becomes "12,15"
        // and then {"12","15"}, while "[]" becomes {""}, which the loop skips.
        String defaultselectedlayout = (String)selectedLayoutsJsonObj.get("defaultLayoutId");
        defaultselectedlayout = defaultselectedlayout.replace("[","").replace("]","");
        String[] defaultSelectedArray = defaultselectedlayout.split(",");
        ArrayList<Long> defaultselectedTemplates = new ArrayList<Long>();
        if (defaultSelectedArray!=null && defaultSelectedArray.length > 0) {
            for(int i=0;i<defaultSelectedArray.length;i++){
                if(!defaultSelectedArray[i].equals("")){
                    // Each piece is parsed as a long, so a piece holding spaces, such as " 15",
                    // throws.
                    String domainName = layoutIdVsDomain.get(Long.parseLong(defaultSelectedArray[i]));
                    if(domainName != null && !domainName.equals("")){
                        if(selectedDomainList.contains(domainName)){
                            defaultselectedTemplates.add(Long.parseLong(defaultSelectedArray[i]));
                        }
                    }
                    else{
                        defaultselectedTemplates = new ArrayList<Long>();
                        defaultselectedTemplates.add(Long.parseLong(defaultSelectedArray[i]));
                        break;
                    }
                }
            }
        }
        if(!(selectedLayoutsJsonObj.getBoolean("isAllSelected"))){
            JSONArray layoutList = selectedLayoutsJsonObj.getJSONArray("layoutList");
            for(int i=0;i<layoutList.length();i++){
                JSONObject layoutJson = layoutList.getJSONObject(i);
                Long layoutId = layoutJson.getLong("layoutId");
                String domainName = layoutIdVsDomain.get(layoutId);
                // Layouts from domains outside the selection are skipped; layouts with no known
                // domain are kept and stored with a null DOMAIN_NAME.
                if(domainName != null && !domainName.equals("") && !selectedDomainList.contains(domainName)){
                    continue;
                }
                boolean isDefaultLayout = false;
                if(defaultselectedTemplates.contains(layoutId)){
                    isDefaultLayout = true;
                }
                fcreqLayoutRow   = new Row("FcRequesterPolicytoLayoutMap");
                fcreqLayoutRow.set("POLICY_ID", policyId);
                fcreqLayoutRow.set("TEMPLATE_CATEGORY_ID", moduleId);
                fcreqLayoutRow.set("LAYOUT_ID", layoutId);
                fcreqLayoutRow.set("IS_DEFAULT_LAYOUT",isDefaultLayout);
                fcreqLayoutRow.set("DOMAIN_NAME",domainName);
                dbdo.addRow(fcreqLayoutRow);
            }
        }
        else{
            if(defaultselectedTemplates != null && defaultselectedTemplates.size() > 0){
                for(int i=0;i<defaultselectedTemplates.size();i++){
                    String domainName = layoutIdVsDomain.get(defaultselectedTemplates.get(i));
                    if(domainName == null || domainName.equals("") || selectedDomainList.contains(domainName)){
                        fcreqLayoutRow   = new Row("FcRequesterPolicytoLayoutMap");
                        fcreqLayoutRow.set("POLICY_ID", policyId);
                        fcreqLayoutRow.set("TEMPLATE_CATEGORY_ID", moduleId);
                        fcreqLayoutRow.set("LAYOUT_ID", defaultselectedTemplates.get(i));
                        fcreqLayoutRow.set("IS_DEFAULT_LAYOUT",true);
                        fcreqLayoutRow.set("DOMAIN_NAME",domainName);
                        dbdo.addRow(fcreqLayoutRow);
                    }
                }
            }
        }
    }
    /**
     * Removes from the DataObject the policy's role and OU rows whose DOMAIN_NAME is in
     * authDomainList (comparator 8), then adds rows again from the JSON. Each key of the roles
     * JSON is looked up as a DEFAULT_NAMING_CONTEXT to get the DOMAIN_NAME that is stored and
     * added to configuredDomains. Errors are printed and not passed on, so later domains may be
     * left unprocessed while the update still continues.
     */
    private static void setRolesForRequester(Long policyId,JSONObject domainVsRolesJson,JSONObject domainVsOUJson, DataObject dbdo, String[] authDomainList, ArrayList<String> configuredDomains) throws Exception{
        try{
            Row neworupdateRow  ;
            Row ouMappingrow;
            Criteria deleteCriteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping","POLICY_ID"),policyId,0);
            deleteCriteria  =  deleteCriteria.and(new Criteria(Column.getColumn("PolicyVsReqRoleMapping","DOMAIN_NAME"),authDomainList,8));
            dbdo.deleteRows("PolicyVsReqRoleMapping",deleteCriteria);
            Criteria deleteOUCriteria = new Criteria(Column.getColumn("RequesterPolicyOUMapping","POLICY_ID"),policyId,0);
            deleteOUCriteria = deleteOUCriteria.and(new Criteria(Column.getColumn("RequesterPolicyOUMapping","DOMAIN_NAME"),authDomainList,8));
            dbdo.deleteRows("RequesterPolicyOUMapping",deleteOUCriteria);
            Iterator itr = domainVsRolesJson.keys();
            while(itr.hasNext()) {
                String specificDomain =(String)itr.next();
                Properties domainproperties = DomainUtil.getDomainDetails(specificDomain,"DEFAULT_NAMING_CONTEXT");
                String domain_name = domainproperties.getProperty("DOMAIN_NAME");
                if(!configuredDomains.contains(domain_name)){
                    configuredDomains.add(domain_name);
                }
                // One PolicyVsReqRoleMapping row per entry; each entry is parsed to a long through
                // toString.
                JSONArray jsonarr= domainVsRolesJson.getJSONArray(specificDomain);
                for(int r=0;r<jsonarr.length();r++) {
                    neworupdateRow   = new Row("PolicyVsReqRoleMapping");
                    neworupdateRow.set("POLICY_ID",policyId);
                    neworupdateRow.set("DOMAIN_NAME", domain_name);
                    neworupdateRow.set("REQUESTER_ROLE_ID", Long.parseLong(jsonarr.get(r).toString()));
                    dbdo.addRow(neworupdateRow);
                }
                // The OU object is read under the same domain key, and its keys are OU
                // distinguished names; if the key is missing, an exception ends the processing of
                // all remaining domains.
                JSONObject jsonarr1= (JSONObject)domainVsOUJson.get(specificDomain);
                // For domain key K, the string under K + "ExcludeChildOU" is parsed; "true" in any
                // letter case gives true, and a missing key gives false.
                boolean isExcludeChildChecked = Boolean.parseBoolean(domainVsOUJson.optString(specificDomain+"ExcludeChildOU","false"));
                Iterator ouitr = jsonarr1.keys();
                // A domain with an empty role array gets no OU rows, even when OUs were sent for
                // it.
                while(ouitr.hasNext() && jsonarr.length()>0) {
                    ouMappingrow  = new Row("RequesterPolicyOUMapping");
                    String specficOU =(String)ouitr.next();
                    String val = OUUtil.getOUGUIDFromDN(specficOU,domain_name);
                    ouMappingrow.set("POLICY_ID",policyId);
                    ouMappingrow.set("DOMAIN_NAME", domain_name);
                    ouMappingrow.set("OU_OBJECT_GUID",val);
                    ouMappingrow.set("IS_EXCLUDE_CHILD_OU",isExcludeChildChecked);
                    dbdo.addRow(ouMappingrow);
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every PolicyBasedWFT row whose DOMAIN_NAME equals the given value in one persistence
     * call; errors are printed and not passed on.
     */
    public static void deletePolicyByDomain(String domainName){
      try{
        Criteria criteria = new Criteria(Column.getColumn("PolicyBasedWFT","DOMAIN_NAME"),domainName,0);
        CommonUtil.getPersistence().delete(criteria);
      }catch(Exception e){
        e.printStackTrace();
      }

    }

    /**
     * The DataObject should hold one policy's rows, because the deleteRows calls with a null
     * criteria clear those tables in the DataObject completely. Entries flagged isdfs are kept as
     * DFS share GUIDs. Other paths are split: the first part names the server, and a path with
     * more than one part is also kept as a share folder. Server names are resolved to GUIDs, and
     * rows are added for servers, DFS shares and share folders whose server has a GUID.
     */
    static void updateAllFileServerList(Object policyId,JSONObject fileServerPropertiesJen, DataObject dbdo) throws Exception{
        Boolean isAllFileServer = fileServerPropertiesJen.getBoolean("isAllSelected");
        // Only the all-file-server row loaded for this policy is updated; when none was loaded, no
        // row is created.
        Row row= dbdo.getFirstRow("ReqPolicyAllFileServerMap");
        if (row!=null) {
            row.set("IS_ALL_SELECTED",isAllFileServer);
            dbdo.updateRow(row);
        }
        JSONArray serversShareList = fileServerPropertiesJen.getJSONArray("fileServerList");
        dbdo.deleteRows("ReqPolicyFileServerMap", (Criteria) null);
        dbdo.deleteRows("ADMPRequestersPolicyShareMap", (Criteria) null);
        ArrayList<String> serverList = new ArrayList<>();
        ArrayList<String> shareFolderList = new ArrayList<>();
        ArrayList<String> dfsShareFolderList = new ArrayList<>();
        dbdo.deleteRows("ADMPReqPolicyDFSServerMap", (Criteria) null);
        if(!isAllFileServer){
            for(int i=0;i<serversShareList.length(); i++ ){
                JSONObject prop = serversShareList.getJSONObject(i);
                String fileSeverPath = (String) prop.get("OBJECT_GUID");
                // isdfs must be a JSON boolean, so a string such as "true" causes a
                // ClassCastException.
                Boolean isDFSShare = (Boolean) prop.get("isdfs");
                if(isDFSShare)
                {
                    dfsShareFolderList.add(fileSeverPath);
                }
                else {
                    ArrayList<String> splittedFolderDet = FileServerMgmtUtil.getSplittedFolderPath(fileSeverPath);
                    String serverName = splittedFolderDet.get(0);
                    //folder paths
                    if (splittedFolderDet.size() > 1) {
                        // Duplicate paths and duplicate servers are added only once, so several
                        // shares on one server produce a single server row.
                        if (!shareFolderList.contains(fileSeverPath)) {
                            shareFolderList.add(fileSeverPath);
                        }
                    }

                    if (!serverList.contains(serverName)) {
                        serverList.add(serverName);
                    }
                }
            }
        }
        // The lookup also runs with an empty list, which happens when all file servers are
        // selected.
        Hashtable nameGuidsVsServers = ManageFileServerList.getGUIDForFileServers(serverList);
        // individual server mappings are not needed when all file servers are selected
        if(!isAllFileServer){
            Row fcgtlRow;
            for (String server : serverList) {
                // The lookup map is keyed by lower-case server name; a server without a GUID gets
                // no row.
                String guid = (String) nameGuidsVsServers.get(server.toLowerCase());
                if (guid!=null) {
                    fcgtlRow = new Row("ReqPolicyFileServerMap");
                    fcgtlRow.set("POLICY_ID", policyId);
                    fcgtlRow.set("OBJECT_GUID", guid);
                    dbdo.addRow(fcgtlRow);
                }
            }
            for (String dfsShare : dfsShareFolderList) {
                if (dfsShare!=null) {
                    fcgtlRow = new Row("ADMPReqPolicyDFSServerMap");
                    fcgtlRow.set("POLICY_ID", policyId);
                    fcgtlRow.set("OBJECT_GUID", dfsShare);
                    dbdo.addRow(fcgtlRow);
                }
            }
        }

        String folderServerName;
        String guid;
        Row fcgtlRow;
        // shareFolderList is filled only when isAllFileServer is false, so with all servers
        // selected this loop adds nothing.
        for(String eachFolderPath : shareFolderList){
            // The server of each folder is taken from the lower-cased path and used directly as
            // the map key.
            folderServerName = FileServerMgmtUtil.getServerForFolder(eachFolderPath.toLowerCase());
            guid = (String) nameGuidsVsServers.get(folderServerName);
            if (guid!=null) {
                fcgtlRow = new Row("ADMPRequestersPolicyShareMap");
                fcgtlRow.set("POLICY_ID", policyId);
                fcgtlRow.set("OBJECT_GUID", guid);
                fcgtlRow.set("SHARE_PATH", eachFolderPath);
                dbdo.addRow(fcgtlRow);
            }
        }
        // The share-delegation feature count is updated once per call, with this policy id,
        // whenever at least one share folder was stored.
        if(shareFolderList.size()!=0){
            ModuleFeatureCountsHandler moduleFeatureCountsHandler = ModuleFeatureCountsHandler.getInstance();
            moduleFeatureCountsHandler.updateFeatureCount("requester_shares_delegation",
                    METrackerConstantsUtil.OBJECTS_COUNT, Long.valueOf(1L),(Long) policyId,false,false);
        }
        
    }

    /**
     * True only when the requester board is among the policy's enabled boards and the
     * login-to-policy mapping contains a row for this loginId and policyId. The board check comes
     * first and skips the mapping query when it fails.
     */
    public static boolean isRequesterPolicy(Long policyId, Long loginId) throws Exception
    {
        boolean isRequesterPolicy = false;
        if(!WorkflowGroupHandler.getEnabledBoardIds(policyId).contains(WorkFlowUserHandler.REQUESTER_BOARD_ID)){
            return isRequesterPolicy;
        }
        Criteria criteria = new Criteria(Column.getColumn(WorkflowGroupHandler.LOGINID_VS_POLICYID_MAPPING,"POLICY_ID"),policyId,0).and(Column.getColumn(WorkflowGroupHandler.LOGINID_VS_POLICYID_MAPPING,"LOGIN_ID"),loginId,0);
        return DBUtil.hasRow(WorkflowGroupHandler.LOGINID_VS_POLICYID_MAPPING, criteria);
    }
    
}
