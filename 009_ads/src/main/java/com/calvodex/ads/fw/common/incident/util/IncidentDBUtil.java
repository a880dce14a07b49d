/*
 * Builds and runs persistence queries over the incident tables. It offers select-query builders
 * for incidents and incident rules, name lookups by incident ID, and whole-table fetches for
 * severity and status. The two builders only assemble a SelectQuery, using left joins so that an
 * incident or rule with no matching severity, status or user row still appears, and callers
 * execute the result themselves. The lookup methods run their query at once through DBHandler's
 * persistence object. getSeverityDO and getStatusDO are thin wrappers over getEntireTableDO with
 * no sort order.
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

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class IncidentDBUtil
{
	private static final Logger LOGGER = Logger.getLogger(IncidentDBUtil.class.getName());
	
	/**
	 * Starts from ADSIncidents and joins severity and status on same-named ID columns and the user
	 * mapping on INCIDENT_ID. A null or empty column list falls back to a wildcard column, so
	 * every column of every joined table is selected. The criteria is passed through unchanged,
	 * and the query is returned without being run.
	 */
	public static SelectQuery getIncidentSelectQuery(List<Column> columnList, Criteria criteria)
	{
		String[] incidentIdArray = {"INCIDENT_ID"};
		String[] severityIdArray = {"SEVERITY_ID"};
		String[] statusIdArray = {"STATUS_ID"};

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
		// join type 1: left join
		selectQuery.addJoin(new Join("ADSIncidents", "ADSIncidentSeverity", severityIdArray, severityIdArray, 1));
		selectQuery.addJoin(new Join("ADSIncidents", "ADSIncidentStatus", statusIdArray, statusIdArray, 1));
		// Joining the per-user mapping can give one result row for each user linked to the same
		// incident.
		selectQuery.addJoin(new Join("ADSIncidents", "ADSIncidentVsUser", incidentIdArray, incidentIdArray, 1));
		if (columnList != null && columnList.size() > 0)
		{
			selectQuery.addSelectColumns(columnList);
		}
		else
		{
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		}
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}
	
	public static SelectQuery getIncidentRuleSelectQuery(List<Column> columnList, Criteria criteria)
	{
		String[] incidentRuleIdArray = {"INCIDENT_RULE_ID"};

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentRules"));
		selectQuery.addJoin(new Join("ADSIncidentRules", "ADSIncidentRuleVsUser", incidentRuleIdArray, incidentRuleIdArray, 1));
		// Here the rule's INCIDENT_SEVERITY_ID is matched to the severity table's SEVERITY_ID,
		// unlike the incident query where both sides share a column name.
		selectQuery.addJoin(new Join("ADSIncidentRules", "ADSIncidentSeverity", new String[] { "INCIDENT_SEVERITY_ID" }, new String[] { "SEVERITY_ID" }, 1));
		if (columnList != null && columnList.size() > 0)
		{
			selectQuery.addSelectColumns(columnList);
		}
		else
		{
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		}
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}

	/**
	 * Selects only the ID and name columns. When no incident has this ID, the result holds no
	 * ADSIncidents table and null is returned.
	 */
	public static String getIncidentName(Long incidentId) throws DataAccessException
	{
		String incidentName = null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_NAME"));
		// comparator 0: equal
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, 0));
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
		if (dataObject.containsTable("ADSIncidents"))
		{
			incidentName = (String) dataObject.getFirstValue("ADSIncidents", "INCIDENT_NAME");
		}
		return incidentName;
	}
	
	/**
	 * Fetches all the given IDs in one query. Names come back in result-row order, not in the
	 * order of incidentIds, and an ID with no row adds nothing, so positions need not match the
	 * input. Any failure is logged, and an empty or partly filled array is returned instead of an
	 * exception.
	 */
	public static JSONArray getIncidentNames(Object[] incidentIds) {
		JSONArray incidentNames = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidents"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSIncidents", "INCIDENT_NAME"));
			// comparator 8: in
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentIds, 8));
			DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<?> iterator = dataObject.getRows("ADSIncidents");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					incidentNames.put((String) row.get("INCIDENT_NAME"));
				}
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting incidentNames", e);
		}
		return incidentNames;
	}

	public static DataObject getSeverityDO(Criteria criteria) throws DataAccessException
	{
		return getEntireTableDO("ADSIncidentSeverity", criteria, null);
	}

	public static DataObject getStatusDO(Criteria criteria) throws DataAccessException
	{
		return getEntireTableDO("ADSIncidentStatus", criteria, null);
	}

	/**
	 * Selects every column of the named table under the given criteria. A null sortColumn adds no
	 * ordering, which leaves row order to the database.
	 */
	public static DataObject getEntireTableDO(String entireTableName, Criteria criteria, SortColumn sortColumn) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(entireTableName));
		selectQuery.addSelectColumn(Column.getColumn(entireTableName, "*"));
		selectQuery.setCriteria(criteria);
		if (sortColumn != null)
		{
			selectQuery.addSortColumn(sortColumn);
		}
		return DBHandler.getPersistenceObject().get(selectQuery);
	}
	
}
