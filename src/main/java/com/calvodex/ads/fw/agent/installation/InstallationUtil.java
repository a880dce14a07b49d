/*
 * Static helpers backed by the persistence layer. Persistence is looked up once and cached, and
 * getAgentDetails and addAgentExecutionStatus go through it. getAgentDetails reads one agent
 * configuration row into Properties, and getRemoteExecutorsInstance builds the agent's remote
 * executors by reflection from two joined tables. addAgentExecutionStatus inserts or updates a
 * per-workstation audit row, and getAgentGUIDOfAgentInstalled reads it back joined with the
 * configuration. Exceptions are printed and swallowed, so callers see empty Properties, null or 0
 * rather than a thrown error.
 */
package com.calvodex.ads.fw.agent.installation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.agent.installation.executors.RemoteExecuteInterface;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class InstallationUtil {

  /**
   * Private constructor, so the class is used only through its static members.
   */
  private InstallationUtil() {
  }
  /**
   * Cache filled by the first successful lookup; it stays null after a failed lookup, so the next
   * call tries again.
   */
  private static Persistence persistence = null;

  public static Persistence getPersistence() {
    if (persistence != null) {
      return persistence;
    } else {
      try {
        persistence = (Persistence) BeanUtil.lookup("Persistence");
        return persistence;
      } catch (Exception me) {
        me.printStackTrace();
      }
    }
    // Reached only when the lookup threw; callers then fail on the null inside their own try
    // blocks, which print and swallow the exception.
    return null;
  }

  public static Properties getAgentDetails(String agentName) {
    Properties resultantProp = null;
    try {
      resultantProp = new Properties();

      Persistence pers = getPersistence();
      DataObject resultantDO = pers.get("ADSAgentConfiguration",
              new Criteria(new Column("ADSAgentConfiguration", "AGENT_NAME"),
              agentName, 0));

      Iterator iter = resultantDO.getRows("ADSAgentConfiguration");
      // Only the first matching row is used; with no row the returned Properties is empty, so
      // getProperty("AGENT_ID") yields null for the caller.
      if (iter.hasNext()) {
        Row r = (Row) iter.next();
        // AGENT_ID is stored as Long and narrowed to int before being written as text, e.g. Long 7
        // becomes "7".
        Integer agentID = ((Long) r.get("AGENT_ID")).intValue();
        String agentGUID = (String) r.get("AGENT_GUID");
        String agentDisplayName = (String) r.get("AGENT_DISPLAY_NAME");
        String fileLocation = (String) r.get("AGENT_LOCATION");
        String version = (String) r.get("AGENT_VERSION");
        Integer remcomWaitTime = (Integer) r.get("REMCOM_WAIT_TIME");
        Integer restartWaitTime = (Integer) r.get("RESTART_WAIT_TIME");

        resultantProp.setProperty("AGENT_ID", String.valueOf(agentID));
        // Properties rejects null values, so a null column here throws, and the catch returns the
        // Properties filled only with the keys set so far.
        resultantProp.setProperty("AGENT_GUID", agentGUID);
        resultantProp.setProperty("AGENT_NAME", agentName);
        resultantProp.setProperty("AGENT_DISPLAY_NAME", agentDisplayName);
        resultantProp.setProperty("INSTALLATION_FILE_LOCATION", fileLocation);
        resultantProp.setProperty("AGENT_VERSION", version);
        // A null Integer wait time becomes the text "null" through String.valueOf, not a missing
        // key.
        resultantProp.setProperty("REMCOM_WAIT_TIME", String.valueOf(remcomWaitTime));
        resultantProp.setProperty("RESTART_WAIT_TIME", String.valueOf(restartWaitTime));

      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return resultantProp;
  }

  /**
   * Returns the executors enabled for this agent and platform, ordered by PRIORITY; the result is
   * null, not an empty list, when no row matches or the query fails.
   */
  public static ArrayList<RemoteExecuteInterface> getRemoteExecutorsInstance(Long agentId, String platform) {
    ArrayList<RemoteExecuteInterface> remoteExecInstances = null;
    Connection connection = null;
    DataSet dataSet = null;
    try {

      Column agentIdColumn = Column.getColumn("ADSAgentVsRemoteExecutors", "AGENT_ID");
      Column remoteExecImplColumn = Column.getColumn("ADSAgentRemoteExecutors", "REM_EXEC_IMPL_CLASS");
      Column remoteExecImplID = Column.getColumn("ADSAgentRemoteExecutors", "REMOTE_EXECUTOR_ID");
      Column remoteExecImplName = Column.getColumn("ADSAgentRemoteExecutors", "REMOTE_EXECUTOR_NAME");
      Column priorityColumn = Column.getColumn("ADSAgentVsRemoteExecutors", "PRIORITY");
      SortColumn sortByAgentExecPriority = new SortColumn(Column.getColumn("ADSAgentVsRemoteExecutors", "PRIORITY"), true);

      Join agentExecTechJoin = new Join("ADSAgentRemoteExecutors", "ADSAgentVsRemoteExecutors",
              new String[]{"REMOTE_EXECUTOR_ID"},
              new String[]{"REMOTE_EXECUTOR_ID"},
              1);

      // add criteria with joins

      Criteria agentIDMatchCrit = new Criteria(agentIdColumn, agentId, 0);

      // The platform is upper-cased so callers may pass any case; a null platform throws here and
      // the method returns null.
      agentIDMatchCrit = agentIDMatchCrit.and(new Criteria(Column.getColumn("ADSAgentVsRemoteExecutors", "MACHINE_PLATFORM"), platform.toUpperCase(), 0));
      agentIDMatchCrit = agentIDMatchCrit.and(new Criteria(Column.getColumn("ADSAgentVsRemoteExecutors", "IS_ENABLED"), true, 0));

      Table agentExecTechniqueTable = new Table("ADSAgentRemoteExecutors");
      SelectQuery agentExecTechQuery = new SelectQueryImpl(agentExecTechniqueTable);
      agentExecTechQuery.addJoin(agentExecTechJoin);

      agentExecTechQuery.addSelectColumn(agentIdColumn);
      agentExecTechQuery.addSelectColumn(remoteExecImplColumn);
      agentExecTechQuery.addSelectColumn(remoteExecImplName);
      agentExecTechQuery.addSelectColumn(remoteExecImplID);
      agentExecTechQuery.addSelectColumn(priorityColumn);
      agentExecTechQuery.addSortColumn(sortByAgentExecPriority);

      agentExecTechQuery.setCriteria(agentIDMatchCrit);

      //  executing query, get Column Value 
      RelationalAPI relationalAPI = RelationalAPI.getInstance();

      connection = relationalAPI.getConnection();
      dataSet = relationalAPI.executeQuery(agentExecTechQuery, connection);

      while (dataSet.next()) {
        String remoteExecutionTechniqueImpl = (String) dataSet.getValue("REM_EXEC_IMPL_CLASS");
        Long remoteExecutionTechniqueId = (Long) dataSet.getValue("REMOTE_EXECUTOR_ID");
        String remoteExecutionTechniqueName = (String) dataSet.getValue("REMOTE_EXECUTOR_NAME");
        Long priority = (Long) dataSet.getValue("PRIORITY");


        // Each class named in REM_EXEC_IMPL_CLASS needs a public (Long, String, Long) constructor
        // and must implement RemoteExecuteInterface; a row that fails stops the loop, yet
        // instances built from earlier rows are still returned.
        Constructor constructor = Class.forName(remoteExecutionTechniqueImpl).getConstructor(Long.class, String.class, Long.class);

        // instantiate the classes and add into array and return

        RemoteExecuteInterface eachExecutionInstance = (RemoteExecuteInterface) constructor.newInstance(remoteExecutionTechniqueId, remoteExecutionTechniqueName, priority);
        // The list is created lazily on the first row, which is why an empty result stays null.
        if (remoteExecInstances == null) {
          remoteExecInstances = new ArrayList<RemoteExecuteInterface>();

        }
        remoteExecInstances.add(eachExecutionInstance);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // Runs on every path, so the connection taken from RelationalAPI is released even when the
      // query or reflection threw.
      try {
        if (connection != null) {
          connection.close();
        }
        if (dataSet != null) {
          dataSet.close();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return remoteExecInstances;
  }

  /**
   * Records the outcome of an operation on a workstation for an agent, inserting a new audit row
   * or refreshing an existing one; it returns 0 whether or not the write succeeded.
   */
  public static int addAgentExecutionStatus(Properties workstationProp, String agentID,
          String operation, boolean isSuccessOperation, String statusMessage){
    try {
      String workstationGUID = workstationProp.getProperty("OBJECT_GUID");
      
      Persistence pers = getPersistence();
      Criteria crit1 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "OBJECT_GUID"),
              workstationGUID, 0);
      Criteria crit2 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "AGENT_ID"),
              agentID, 0);
      Criteria crit3 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "IS_SUCCESS"),
              isSuccessOperation, 0);
      // IS_SUCCESS is part of the match, so one workstation and agent can hold two rows, one for
      // successful and one for failed outcomes, each updated separately.
      Criteria crit4 = crit1.and(crit2).and(crit3);
      DataObject resultDO = pers.get("ADSAgentWorkstationAudit", crit4);
      // Null when no row matched, which selects the insert branch below.
      Row resultRow = resultDO.getRow("ADSAgentWorkstationAudit");

      // Add a new entry if not available
      if(resultRow==null) {
        DataObject workstationsDO = new  WritableDataObject();
        Row row = new Row("ADSAgentWorkstationAudit");

        row.set("OBJECT_GUID",workstationGUID);
        row.set("MACHINE_NAME",workstationProp.getProperty("WORKSTATION_NAME"));
        row.set("MACHINE_IP",workstationProp.getProperty("WORKSTATION_IP"));
        row.set("MACHINE_OS",workstationProp.getProperty("WORKSTATION_OS"));
        row.set("DNS_NAME",workstationProp.getProperty("DNS_NAME"));
        row.set("DOMAIN_NAME",workstationProp.getProperty("DOMAIN_NAME"));
        row.set("DISTINGUISHED_NAME",workstationProp.getProperty("DISTINGUISHED_NAME"));

        row.set("AGENT_ID",agentID);
        row.set("OPERATION",operation);
        row.set("IS_SUCCESS",isSuccessOperation);
        // Completion time is taken from the current clock when the row is written, not from the
        // task itself.
        row.set("COMPLETED_TIME",new java.sql.Timestamp(System.currentTimeMillis()));
        row.set("STATUS_MESSAGE",statusMessage);

        workstationsDO.addRow(row);
        pers.add(workstationsDO);
      }
      else { // Update for existing workstation
        // Add the required values that need to be updated
        resultRow.set("OPERATION",operation);
        // Only operation, time and message are refreshed; machine name, IP, OS and directory names
        // keep the values from the first insert.
        resultRow.set("COMPLETED_TIME",new java.sql.Timestamp(System.currentTimeMillis()) );
        resultRow.set("STATUS_MESSAGE",statusMessage);

        // Update the DataObject with modified row
        resultDO.updateRow(resultRow);

        // Update to the database
        pers.update(resultDO);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return 0;
  }

  /**
   * Gets the GUID of the agent recorded for the given workstation and agent ID.
   * @param objectGUID GUID of the workstation
   * @param agentID ID of the agent
   * @return agent GUID, or null if not found
   */
  public static String getAgentGUIDOfAgentInstalled(String objectGUID, String agentID) {
    // A null workstation GUID returns null without opening a connection.
    if(objectGUID==null) {
      return null;
    }
    String resultantValue = null;
    Connection connection = null;
    try {
      SelectQuery sq = new SelectQueryImpl(new Table("ADSAgentWorkstationAudit"));
      ArrayList selectColumnList = new ArrayList();
      Column column = new Column("ADSAgentConfiguration","AGENT_GUID");
      selectColumnList.add(column);
      sq.addSelectColumns(selectColumnList);

      Join join=new Join("ADSAgentWorkstationAudit","ADSAgentConfiguration",new String[]{"AGENT_ID"},new String[]{"AGENT_ID"},2);
      sq.addJoin(join);

      Criteria crit1 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "OBJECT_GUID"),
              objectGUID, 0);
      Criteria crit2 = new Criteria(Column.getColumn("ADSAgentWorkstationAudit", "AGENT_ID"),
              agentID, 0);
      Criteria crit3 = crit1.and(crit2);
      sq.setCriteria(crit3);

      RelationalAPI relAPI = RelationalAPI.getInstance();
      connection = relAPI.getConnection();
      DataSet resultDS = relAPI.executeQuery(sq,connection);

      // Only the first result row is read, from its first select column; a null AGENT_GUID comes
      // back as the text "null" through String.valueOf.
      if (resultDS.next()) {
        resultantValue = String.valueOf((Object) resultDS.getValue(1));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        // The connection is released even when the query threw, and a close failure is only
        // printed.
        if (connection != null) {
          connection.close();
        }
      } catch (SQLException sqlEx) {
        sqlEx.printStackTrace();
      }
    }
    return resultantValue;
  }
  
  public static boolean isMac(String os)
  {
    // Case-insensitive exact match: "MAC" gives true, "macOS" gives false, and a null os throws.
    if (os.equalsIgnoreCase("mac"))
    {
        return true;
    }
    return false;
  }
  
   public static boolean isWindows(String os)
  {
      // Same exact match for "windows": "Windows" gives true, "Windows 10" gives false.
      if (os.equalsIgnoreCase("windows"))
      {
          return true;
      }

      return false;
  }
}
