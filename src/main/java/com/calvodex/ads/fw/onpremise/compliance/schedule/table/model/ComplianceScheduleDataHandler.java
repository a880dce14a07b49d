/*
 * Supplies the data for a client-side table listing compliance export schedules. loadAdapter
 * creates the database adapter, and selectColumnsForTable casts the adapter it receives to that
 * same type, places on it a query joining each export configuration to its Schedule and Task_Input
 * rows, and then defers to the base model. getDefaultCriteria, getDefaultSortColumn and
 * getDefaultSearchColumn give the base model its row filter, default ordering and default search
 * field, all on ExportScheduleConfigurations columns. Search results pass through unchanged.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class ComplianceScheduleDataHandler extends ClientTableDBModel
{
	/**
	 * Used only to record a failed admin check in getDefaultCriteria.
	 */
	static private final Logger LOGGER = Logger.getLogger(ComplianceScheduleDataHandler.class.getName()); 

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
	{
		// A new query is built on each call; ExportScheduleConfigurations is its base table, so
		// the filter, sort and search columns below all refer to it.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
		// Inner joins leave out configurations that lack a Schedule or Task_Input row, so orphaned
		// schedules never appear.
		selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
		// Aliases prefixed COMP_ and EXP_ keep these ids apart from the columns the base class
		// adds to the same query.
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID", "COMP_EXPORT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID", "COMP_SCHEDULE_ID"));
		// Because of the inner join, this value always equals COMP_SCHEDULE_ID; it is selected
		// again under the alias the table reads.
		selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));
		// The SCHEDULE_TIME alias keeps the column's own name.
		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME", "SCHEDULE_TIME"));
		((ClientTableDBDataAdapter) tableDataAdapter).setSelectQuery(selectQuery);
		// The query must be installed on the adapter before the base call, which builds on it.
		super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
	}

	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler)
	{
		Long userId = requestHandler.getUserID();
		// Restricts the table to compliance schedules; non-admins also see only their own.
		Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "TABLE_NAME"), "COMPLIANCE_SCHEDULE", QueryConstants.EQUAL);
		try
		{
			if (!UserHandler.isAdmin(userId))
				criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, QueryConstants.EQUAL));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Exception occurred while getting default criteria ",e);
			// If the admin check throws, the owner restriction is still applied, so a failed check
			// never widens the list to every user's schedules. For example, user 5 with a failing
			// lookup sees only rows whose USER_ID is 5.
			criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userId, QueryConstants.EQUAL));
		}
		return criteria;
	}

	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler requestHandler, JSONArray resultJsonArray) throws BaseStatusCode
	{
		// No per-row changes are made to search results.
		return resultJsonArray;
	}

	/**
	 * Sort and search both default to SCHEDULE_DISPLAY_NAME, so rows are found and ordered by the
	 * name users see.
	 */
	@Override
	protected SortColumn getDefaultSortColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler)
	{
		return new SortColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), true);
	}
	
	@Override
	protected Column getDefaultSearchColumn(ClientRequestHandler clientRequestHandler, ClientTableDBRequestHandler requestHandler)
	{
		return Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME");
	}

	/**
	 * TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad TIME_ZONE_STRING
	 * shows dates in GMT instead of failing.
	 */
	@Override
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		// The TIME_ZONE_STRING request value sets the zone used to show dates.
		return new ClientTableDBDataAdapter(tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(), TimeZone.getTimeZone(tableRequestHandler.getString("TIME_ZONE_STRING")), requestHandler.getDateFormat());
	}
}
