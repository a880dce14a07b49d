/*
 * Builds and runs persistence queries over incident tables and turns the results into values, JSON
 * objects or DataObjects. Query builders return SelectQuery objects for callers to run, while the
 * lookup methods run their queries through DBHandler at once. The ticket-based methods join
 * incidents to ticket-tool mappings by TICKET_IDENTIFIER. getIncidentStatusOrSeverityUpdateJSON
 * then reads an already-fetched DataObject, which holds the incident, the status or severity rows
 * and the tool mappings, to turn a tool's value into an incident update record. No state is shared
 * apart from the logger.
 */
package com.calvodex.ads.fw.common.incident.util;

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
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.incident.data.repository.IncidentActivityRepository;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and no instance state, so calls may come in any order.
 */
public class IncidentDBUtil {

    /**
     * Shared by the methods that log a failure: getIncidentNames logs and swallows it, while
     * getEarliestIncidentCreationTime logs it and then rethrows it as a status code.
     */
    private static final Logger LOGGER = Logger.getLogger(IncidentDBUtil.class.getName());

    /**
     * Joins ADSIncidents to severity, status, user-assignment and ticket-tool tables, each on a
     * column with the same name on both sides, so criteria may name columns of any of the five
     * tables. The query is only built, not run.
     */
    public static SelectQuery getIncidentSelectQuery(List<Column> columnList, Criteria criteria){
        String[] incidentIdArray = {"INCIDENT_ID"};
        String[] severityIdArray = {"SEVERITY_ID"};
        String[] statusIdArray = {"STATUS_ID"};

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        selectQuery.addJoin(new Join("ADSIncidents","ADSIncidentSeverity",severityIdArray,severityIdArray,1));
        selectQuery.addJoin(new Join("ADSIncidents","ADSIncidentStatus",statusIdArray,statusIdArray,1));
        selectQuery.addJoin(new Join("ADSIncidents","ADSIncidentVsUser",incidentIdArray,incidentIdArray,1));
        selectQuery.addJoin(new Join("ADSIncidents","ADSIncidentVsTicketIntegratedTool",incidentIdArray,incidentIdArray,1));
        
        // A null or empty list falls back to selecting every column of every joined table.
        if(columnList != null && columnList.size() > 0){
            selectQuery.addSelectColumns(columnList);
        } else {
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        }
        // The criteria are set as given, with no null check.
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Unlike the incident joins, the severity join pairs the rule's INCIDENT_SEVERITY_ID with the
     * severity table's SEVERITY_ID, because the column names differ.
     */
    public static SelectQuery getIncidentRuleSelectQuery(List<Column> columnList, Criteria criteria){
        String[] incidentRuleIdArray = {"INCIDENT_RULE_ID"};
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
        selectQuery.addJoin(new Join("ADSIncidentRules", "ADSIncidentRuleVsUser",
                                                incidentRuleIdArray, incidentRuleIdArray, 1));
        selectQuery.addJoin(new Join( "ADSIncidentRules","ADSIncidentSeverity",new String[]{"INCIDENT_SEVERITY_ID"},
                new String[]{"SEVERITY_ID"},1));

        if(columnList != null && columnList.size() > 0){
            selectQuery.addSelectColumns(columnList);
        } else {
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        }
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    /**
     * Returns null when no incident matches. If several rows come back, getFirstValue reads only
     * the first one.
     */
    public static String getIncidentName(Long incidentId) throws DataAccessException {
        String incidentName = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents","INCIDENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents","INCIDENT_NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents","INCIDENT_ID"),
                incidentId, 0));
        DataObject dataObject = (DataObject) DBHandler.getPersistenceObject().get(selectQuery);
        if (dataObject.containsTable("ADSIncidents")){
            incidentName = (String) dataObject.getFirstValue("ADSIncidents", "INCIDENT_NAME");
        }
        return incidentName;
    }

    /**
     * Returns names only, in row order, without their ids, so callers cannot map a name back to
     * its id.
     */
    public static JSONArray getIncidentNames(Object[] incidentIds){
        JSONArray incidentNames = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_NAME"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentIds, 8));
            DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("ADSIncidents");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    incidentNames.put((String) row.get("INCIDENT_NAME"));
                }
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while getting incidentNames", e);
        }
        return incidentNames;
    }

    public static DataObject getSeverityDO(Criteria criteria) throws DataAccessException {
        return getEntireTableDO("ADSIncidentSeverity", criteria, null);
    }
    
    /**
     * Maps each severity id, as a string key, to its SEVERITY label. For example, a row with
     * SEVERITY_ID 3 and SEVERITY "high" yields {"3":"high"}, and a later row with the same id
     * would overwrite it.
     */
    public static JSONObject getSeverityObj (Criteria criteria) throws DataAccessException {
    	
    	DataObject severityDO = getSeverityDO(criteria);
    	JSONObject incidentSeverityObj = new JSONObject();
    	Iterator<Row> severityRows = severityDO.getRows("ADSIncidentSeverity");
    	while(severityRows.hasNext()) {
    		
    		Row row = severityRows.next();
    		incidentSeverityObj.put(row.get("SEVERITY_ID").toString(), row.get("SEVERITY"));
    	}
    	return incidentSeverityObj;
    }
    /**
     * Works the same way as getSeverityObj but for statuses, keyed by STATUS_ID with the STATUS
     * label as the value.
     */
    public static JSONObject getStatusObj (Criteria criteria) throws DataAccessException {
    	
    	DataObject statusDO = getStatusDO(criteria);
    	JSONObject incidentStatusObj = new JSONObject();
    	Iterator<Row> statusRows = statusDO.getRows("ADSIncidentStatus");
    	while(statusRows.hasNext()) {
    		
    		Row row = statusRows.next();
    		incidentStatusObj.put(row.get("STATUS_ID").toString(), row.get("STATUS"));
    	}
    	return incidentStatusObj;
    }

    public static DataObject getStatusDO(Criteria criteria) throws DataAccessException{
        return getEntireTableDO("ADSIncidentStatus", criteria, null);
    }

    public static DataObject getIncidentVsTicketStatusDO(Criteria criteria) throws DataAccessException{
    	return getEntireTableDO("ADSIncidentStatusVsToolStatus", criteria, null);    	
    }

    public static DataObject getIncidentVsTicketSeverityDO(Criteria criteria) throws DataAccessException{
    	return getEntireTableDO("ADSIncidentSeverityVsToolSeverity", criteria, null);    	
    }

    /**
     * Selects every column of the one named table. A null sortColumn leaves the order to the
     * database. getSeverityDO, getStatusDO and the two mapping-table getters delegate here with no
     * sort.
     */
    public static DataObject getEntireTableDO(String tableName,Criteria criteria, SortColumn sortColumn) 
    																		throws DataAccessException{
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
    	selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
    	selectQuery.setCriteria(criteria);
    	if(sortColumn != null) {
    		selectQuery.addSortColumn(sortColumn);
    	}
    	return DBHandler.getPersistenceObject().get(selectQuery);
    }
    
    /**
     * Returns null when none of the ids match.
     */
    public static Long getEarliestIncidentCreationTime(Long[] incidentIds) throws BaseStatusCode {
        Long incidentCreatedTime = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents","INCIDENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSIncidents","CREATED_TIME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents","INCIDENT_ID"), incidentIds, 8));
        // getFirstValue below reads the first row, so the value returned depends entirely on this
        // sort of CREATED_TIME.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSIncidents","CREATED_TIME"), true));
        try {
            DataObject dataObject = (DataObject) DBHandler.getPersistenceObject().get(selectQuery);
            if (dataObject.containsTable("ADSIncidents")){
                incidentCreatedTime = (Long) dataObject.getFirstValue("ADSIncidents",
                                                                            "CREATED_TIME");
            }
        }catch (DataAccessException e){
            	LOGGER.log(Level.SEVERE, "Exception while getting incident created time : ",e);
                    throw BaseStatusCode.getBaseStatusCode(7429);
        }
        return incidentCreatedTime;
    }
    
    /**
     * Fetches every severity mapping of one tool, joined to its severity definition, then
     * delegates to the DataObject overload.
     */
    public static JSONObject getIncidentVsTicketSeverityObj(Long toolID) throws DataAccessException {
    	   
    	   DataObject incidentVsTicketSeverityDO = null;
    	   
    	   SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentSeverityVsToolSeverity"));
    	   selectQuery.addJoin(new Join("ADSIncidentSeverityVsToolSeverity",
    			   			"ADSIncidentSeverity", new String[] {"INCIDENT_SEVERITY_ID"},
    			   			new String[] {"SEVERITY_ID"},1));
    	   Criteria criteria = new Criteria(Column.getColumn("ADSIncidentSeverityVsToolSeverity",
    			   			"TOOL_ID"), toolID, 0);
    	   // The key columns of both tables are selected as well, since the overload's
    	   // getRow(table, row) needs them to link each severity row to its mapping row.
    	   selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverityVsToolSeverity",
    			   			"ID"));
    	   selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverityVsToolSeverity",
    			   			"INCIDENT_SEVERITY_ID"));
    	   selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverityVsToolSeverity",
    			   			"TOOL_ID"));
    	   selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverityVsToolSeverity",
                 			"TOOL_SEVERITY"));
    	   selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverity",
    			   					"SEVERITY_ID"));
    	   selectQuery.addSelectColumn(Column.getColumn("ADSIncidentSeverity",
                   					"SEVERITY"));
    	   selectQuery.setCriteria(criteria);
    	   incidentVsTicketSeverityDO = (DataObject) DBHandler.getPersistence().get(selectQuery);

    	   return getIncidentVsTicketSeverityObj(incidentVsTicketSeverityDO);
       }

    /**
     * Returns null, not an empty object, when the DataObject is null or lacks either table.
     * Callers must check for null.
     */
    public static JSONObject getIncidentVsTicketSeverityObj(DataObject incidentVsTicketSeverityDO) throws DataAccessException {

        JSONObject incidentVsTicketSeverityObj = null;
        if(incidentVsTicketSeverityDO != null && 
                   incidentVsTicketSeverityDO.containsTable("ADSIncidentSeverity") &&
                   incidentVsTicketSeverityDO.containsTable("ADSIncidentSeverityVsToolSeverity")) {
        
        		incidentVsTicketSeverityObj = new JSONObject();
        		Iterator<Row> severityRows = incidentVsTicketSeverityDO.getRows("ADSIncidentSeverity");
        		while(severityRows.hasNext()) {
        				Row row = severityRows.next();
        				// Fetches the mapping row joined to this severity row. Only one mapping
        				// per severity is used even if more exist.
        				Row ticketSeverityRow = incidentVsTicketSeverityDO.getRow("ADSIncidentSeverityVsToolSeverity",row);
        				// Keys by severity label, not id. For example, severity "critical" mapped
        				// to tool value "P1" gives {"critical":"P1"}.
        				incidentVsTicketSeverityObj.put(row.get("SEVERITY").toString(), 
        										ticketSeverityRow.get("TOOL_SEVERITY").toString());
        		}
        }
        return incidentVsTicketSeverityObj;	
    }

    /**
     * Ticket and Incident tables are correlated based on ticket id. 
     * @param ticketID
     * @return join of ticket and incident table
     * @throws DataAccessException
     */
	public static DataObject getIncidentDetailsFromTicketID(String ticketID) throws DataAccessException {

		String[] toolIdArray = {"TOOL_ID"};
		String[] incidentIdArray = {"INCIDENT_ID"};
		String[] severityIdArray = {"SEVERITY_ID"};
		String[] statusIdArray = {"STATUS_ID"};
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
		// The filter is on the mapping table's TICKET_IDENTIFIER, so the result holds only
		// incidents linked to that ticket.
		Criteria criteria = new Criteria(Column.getColumn("ADSIncidentVsTicketIntegratedTool",
											"TICKET_IDENTIFIER"), ticketID, 0);
		selectQuery.addJoin(new Join("ADSIncidents", "ADSIncidentVsTicketIntegratedTool", 
												incidentIdArray, incidentIdArray, 1));
		// The tool config, management centre and both mapping tables are reached through the
		// ticket mapping's TOOL_ID, so every status and severity mapping of that tool comes back,
		// not only the incident's current ones.
		selectQuery.addJoin(new Join("ADSIncidentVsTicketIntegratedTool", "ADSIncidentToolVsConfig",
												toolIdArray, toolIdArray, 2));
		selectQuery.addJoin(new Join("ADSIncidentToolVsConfig", 
											"ADSIncidentManagementCenter", 
												toolIdArray, toolIdArray, 1));
		selectQuery.addJoin(new Join("ADSIncidentManagementCenter",
	        						  "ADSIncidentStatusVsToolStatus",toolIdArray,toolIdArray,1));
	    selectQuery.addJoin(new Join("ADSIncidentManagementCenter",
	    					      "ADSIncidentSeverityVsToolSeverity",toolIdArray,toolIdArray,1));
	    // The status and severity definitions are joined through the mapping tables rather than
	    // through the incident's own STATUS_ID or SEVERITY_ID, so only values that the tool maps
	    // are present.
	    selectQuery.addJoin(new Join("ADSIncidentStatusVsToolStatus",
	        						  "ADSIncidentStatus",
	        						  new String[] {"INCIDENT_STATUS_ID"},
	        						  statusIdArray,1));
	    selectQuery.addJoin(new Join("ADSIncidentSeverityVsToolSeverity",
					      "ADSIncidentSeverity",
					      new String[] {"INCIDENT_SEVERITY_ID"},
					      severityIdArray,1));
		// Every column of every joined table is selected. The DataObject thus holds ADSIncidents,
		// both definition tables and both mapping tables, which are the tables
		// getIncidentStatusOrSeverityUpdateJSON reads.
		selectQuery.addSelectColumn(Column.getColumn(null,"*"));
		selectQuery.setCriteria(criteria);
		
		DataObject dobj = DBHandler.getPersistence().get(selectQuery);
		
		return dobj;
	}

    /**
     * Ticket and Incident tables are correlated based on ticket id. Assigned users table is correlated by user id
     * @param ticketID
     * @param userID
     * @throws DataAccessException
     */
	public static DataObject getAssignedIncidentFromTicketID(Long userID, String ticketID) throws DataAccessException {
		
		String[] incidentIdArray = {"INCIDENT_ID"};
		// Both conditions must hold, so a row comes back only when the ticket's incident is
		// assigned to this user.
		Criteria ticketAndUserCriteria = new Criteria(Column.getColumn("ADSIncidentVsTicketIntegratedTool",
				"TICKET_IDENTIFIER"), ticketID, 0);
		ticketAndUserCriteria = ticketAndUserCriteria.and(new Criteria(Column.getColumn("ADSIncidentVsUser",
				"ASSIGN_TO"), userID, 0));
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentVsTicketIntegratedTool"));
		selectQuery.addJoin(new Join("ADSIncidentVsTicketIntegratedTool", "ADSIncidents", 
													incidentIdArray, incidentIdArray, 1));
		selectQuery.addJoin(new Join("ADSIncidents", "ADSIncidentVsUser",
													incidentIdArray, incidentIdArray, 1));
		// Only key columns are returned, enough to find or remove the mapping rows but not to show
		// incident details.
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentVsTicketIntegratedTool",
												"INCIDENT_VS_TICKET_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidents","INCIDENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentVsUser",
				 										"INCIDENT_VS_USER_MAPPING_ID"));
		selectQuery.setCriteria(ticketAndUserCriteria);
		return DBHandler.getPersistence().get(selectQuery);
	}

	/**
	 * Reads the ticket mapping together with its incident and its tool config, selecting all
	 * columns of these three tables only.
	 */
	public static DataObject getIncidentFromTicketIDDO(String ticketID) throws DataAccessException {

		String[] toolIdArray = {"TOOL_ID"};
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentVsTicketIntegratedTool"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentVsTicketIntegratedTool", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "*"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
		selectQuery.addJoin(new Join("ADSIncidentVsTicketIntegratedTool", "ADSIncidentToolVsConfig", 
											toolIdArray, toolIdArray, 2));
		selectQuery.addJoin(new Join("ADSIncidentVsTicketIntegratedTool", "ADSIncidents",
											new String[] {"INCIDENT_ID"},
											new String[] {"INCIDENT_ID"}, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentVsTicketIntegratedTool", 
				"TICKET_IDENTIFIER"), ticketID, 0));
		return (DataObject) DBHandler.getPersistence().get(selectQuery);

	}

	/**
	 * Returns null when the ticket has no incident. Otherwise it returns the first incident row.
	 */
	public static Row getIncidentRowFromTicketID(String ticketID) throws DataAccessException {
		
		Row incidentRow = null;
		DataObject dobj = getIncidentFromTicketIDDO(ticketID);
		
		if(!dobj.isEmpty() && dobj.containsTable("ADSIncidents")) {
			incidentRow = dobj.getFirstRow("ADSIncidents");
		}
		return incidentRow;
	}
	
	/**
	 * The flag chooses which set of table and column names all later lookups use. Status is the
	 * default, and each name is replaced when isSeverityUpdate is true.
	 */
	public static JSONObject getIncidentStatusOrSeverityUpdateJSON(Long incidentID, DataObject incidentDO, boolean isSeverityUpdate, String updatedValue) throws DataAccessException {
		
			JSONObject statusOrSeverityUpdateJson = null;
			
			Long currentStatusOrSeverityId = null;
			Long newStatusOrSeverityId = null;
			String currentStatusOrSeverityValue = null;
			String newStatusOrSeverityValue = null;
			
			String tableName = "ADSIncidentStatus";
			String mappingTableName = "ADSIncidentStatusVsToolStatus";
			String criteriaColumnName = "STATUS_ID";
			String mappingCriteriaColumnName = "TOOL_STATUS";
			String mappingCriteriaColumnName2 = "INCIDENT_STATUS_ID";
			String fieldName = "STATUS";
			
			if(isSeverityUpdate) {
				
				tableName = "ADSIncidentSeverity";
				mappingTableName = "ADSIncidentSeverityVsToolSeverity";
				criteriaColumnName = "SEVERITY_ID";
				mappingCriteriaColumnName = "TOOL_SEVERITY";
				mappingCriteriaColumnName2 = "INCIDENT_SEVERITY_ID";
				fieldName = "SEVERITY";
			}
			
			// Precondition: incidentDO must hold an incident row and a definition row for that
			// incident's current id, since the results of both lookups are used without a null
			// check.
			Row incidentRow = incidentDO.getFirstRow("ADSIncidents");
			currentStatusOrSeverityId = (Long) incidentRow.get(criteriaColumnName);
			Criteria currentStatusOrSeverityCriteria = new Criteria(Column.getColumn(tableName, criteriaColumnName), currentStatusOrSeverityId, 0); 
			Row currentStatusOrSeverityRow =incidentDO.getRow(tableName, currentStatusOrSeverityCriteria);
			currentStatusOrSeverityValue = (String) currentStatusOrSeverityRow.get(fieldName);
			
			// Finds the mapping row whose tool-side value equals updatedValue. Its
			// INCIDENT_STATUS_ID or INCIDENT_SEVERITY_ID gives the incident's new id.
			Criteria newStatusOrSeverityCriteria = new Criteria(Column.getColumn(mappingTableName, mappingCriteriaColumnName), updatedValue, 0,Boolean.FALSE); 
			Row newStatusOrSeverityMappingRow = incidentDO.getRow(mappingTableName, newStatusOrSeverityCriteria);
			if(newStatusOrSeverityMappingRow != null) {
				
				newStatusOrSeverityId = (Long) newStatusOrSeverityMappingRow.get(mappingCriteriaColumnName2);
				Row newStatusOrSeverityRow = incidentDO.getRow(tableName, new Criteria(Column.getColumn(tableName, criteriaColumnName), newStatusOrSeverityId, 0));
				newStatusOrSeverityValue = (String) newStatusOrSeverityRow.get(fieldName);
				
			}else{
				
				// An unmapped tool status falls back to the status whose label is
				// "ads.incident.status.in_progress". An unmapped severity gets no fallback, so
				// newStatusOrSeverityId stays null and the method returns null.
				if(!isSeverityUpdate) {
					
					// This lookup requires that status row to be present in incidentDO.
					Row newStatusOrSeverityRow = incidentDO.getRow(tableName, new Criteria(Column.getColumn(tableName, fieldName), "ads.incident.status.in_progress",0));
					newStatusOrSeverityId = (Long) newStatusOrSeverityRow.get(criteriaColumnName);
					newStatusOrSeverityValue = "ads.incident.status.in_progress";
					
				}
			}
			
			// The new id is not compared with the current one, so a record is built even when the
			// value does not change.
			if(newStatusOrSeverityId != null) {
				
				statusOrSeverityUpdateJson = new JSONObject();

				// VALUE holds a JSON string such as {"SERVER_VALUE":5}, not a nested object. KEY
				// and FIELD both carry "STATUS" or "SEVERITY", and INCIDENT_ID comes from the
				// parameter rather than from the incident row.
				statusOrSeverityUpdateJson.put("INCIDENT_ID", incidentID)
										  .put("KEY",fieldName)
									      .put("VALUE",new JSONObject().put("SERVER_VALUE",newStatusOrSeverityId).toString())
									      .put("OLD_ID",currentStatusOrSeverityId)
									      .put("NEW_ID",newStatusOrSeverityId)
                                          .put("OLD_VALUE",currentStatusOrSeverityValue)
                                          .put("NEW_VALUE",newStatusOrSeverityValue)
									      .put("FIELD", fieldName);				
			}	
			return statusOrSeverityUpdateJson;
	}
	
	/**
	 * Both the tool id and the incident severity id must match. The first matching row's
	 * TOOL_SEVERITY is read directly, so the call requires that a mapping exists.
	 */
	public static String getTicketSeverityFromIncidentSeverity(Long toolID, Long severityID) throws DataAccessException {
		
		Criteria ticketSeverityCriteria = new Criteria(Column.getColumn("ADSIncidentSeverityVsToolSeverity",
								"TOOL_ID"),toolID,0);
		ticketSeverityCriteria = ticketSeverityCriteria.and(Column.getColumn("ADSIncidentSeverityVsToolSeverity",
											    "INCIDENT_SEVERITY_ID"),severityID,0);
		DataObject ticketSeverityDO = IncidentDBUtil.getIncidentVsTicketSeverityDO(ticketSeverityCriteria);
		return (String) ticketSeverityDO.getFirstRow("ADSIncidentSeverityVsToolSeverity").
										get("TOOL_SEVERITY");
	}

    /**
     * Builds UPDATE, a separator and the KEY, then adds a separator and RESTAPI when FROM_RESTAPI
     * is true. For example, with KEY "STATUS" and FROM_RESTAPI true, the result is "UPDATE",
     * separator, "STATUS", separator, "RESTAPI".
     */
    public static StringBuilder getActivityNameForIncidentUpdate(JSONObject updateJSON) {
        // getString throws a JSONException when KEY is missing, while optBoolean below treats a
        // missing FROM_RESTAPI as false.
        String updateKey = updateJSON.getString("KEY");
        StringBuilder activityName =  new StringBuilder(IncidentActivityRepository.IncidentActivities.UPDATE.name());
        activityName.append(IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator());
        activityName.append(updateKey);
        if(updateJSON.optBoolean("FROM_RESTAPI")){
            activityName.append(IncidentActivityRepository.getInstance().getIncidentActivityKeySeparator());
            activityName.append("RESTAPI");
        }
        // A StringBuilder is returned rather than a String, so the caller can keep appending to
        // the name.
        return activityName;
    }

}
