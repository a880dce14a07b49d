/*
 * Builds a query that joins actions to their ember resources and on to search resources, and turns
 * action rows into global-search menu JSON. getGlobalSearchTabActions reads rows of those same
 * four tables from a DataObject and keeps only the actions the delegation object allows. It
 * appends one CATEGORY object for each allowed action that has at least one search resource, and
 * each object lists CHILDMENU entries. It then recurses into the action's child actions, so
 * results come out depth-first with a parent before its children.
 */
package com.calvodex.ads.fw.globalsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.role.UserDelegationObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchUtil
{
	/**
	 * Each join links on a same-named ID column, so an action row reaches a search resource only
	 * through ADSActionVsEmberResource and ADSEmberResource; all columns of the four tables are
	 * selected.
	 */
	public static SelectQuery globalSearchActionsQuery() throws DataAccessException
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSActions"));
		query.addJoin(new Join("ADSActions", "ADSActionVsEmberResource", new String[] {
				"ACTION_ID"
		}, new String[] {
				"ACTION_ID"
		}, 1));
		query.addJoin(new Join("ADSActionVsEmberResource", "ADSEmberResource", new String[] {
				"RESOURCE_ID"
		}, new String[] {
				"RESOURCE_ID"
		}, 1));
		query.addJoin(new Join("ADSEmberResource", "ADSSearchEmberResource", new String[] {
				"RESOURCE_ID"
		}, new String[] {
				"RESOURCE_ID"
		}, 1));
		query.addSelectColumn(Column.getColumn("ADSActions", "*"));
		query.addSelectColumn(Column.getColumn("ADSEmberResource", "*"));
		query.addSelectColumn(Column.getColumn("ADSActionVsEmberResource", "*"));
		query.addSelectColumn(Column.getColumn("ADSSearchEmberResource", "*"));
		return query;
	}

	public static void getGlobalSearchTabActions(Long userId, Iterator tabActionItr, DataObject resourcesDO, JSONArray resultArray, String tabName, ADSResourceBundle rb, UserDelegationObject userDelegationObject) throws Exception
	{
		if (!tabActionItr.hasNext())
		{
			return;
		}
		while (tabActionItr.hasNext())
		{
			Row actionRow = (Row) tabActionItr.next();
			Long actionID = (Long) actionRow.get("ACTION_ID");
			// A disallowed action is skipped together with its whole subtree, because the
			// recursive call below is never reached for it.
			if (!userDelegationObject.isActionAllowed(actionID))
			{
				continue;
			}
			JSONObject actionObject = new JSONObject();
			String actionDisplayName = (String) actionRow.get("DISPLAY_NAME");
			actionDisplayName = rb.getString(actionDisplayName);
			actionObject.put("DISPLAYNAME", actionDisplayName);
			actionObject.put("TYPE", "CATEGORY");
			Iterator actionVsResource = resourcesDO.getRows("ADSActionVsEmberResource", actionRow);
			Boolean isGSResource = Boolean.FALSE;
			JSONArray resourceArray = new JSONArray();
			while (actionVsResource.hasNext())
			{
				Row actionVsResourceRow = (Row) actionVsResource.next();
				Row resourcesRow = resourcesDO.getRow("ADSEmberResource", actionVsResourceRow);
				Iterator gsResourcesItr = resourcesDO.getRows("ADSSearchEmberResource", resourcesRow);
				while (gsResourcesItr.hasNext())
				{
					Row gsResourcesRow = (Row) gsResourcesItr.next();
					isGSResource = Boolean.TRUE;
					JSONObject resourceObject = new JSONObject();
					String resourceName = (String) resourcesRow.get("RESOURCE_NAME");
					resourceObject.put("LINKTO", resourceName);
					resourceObject.put("MODELID", actionID);
					resourceObject.put("TYPE", "CHILDMENU");
					resourceObject.put("SEARCH_TAG", actionDisplayName);
					// One entry is added per search-resource row, so an ember resource with two
					// such rows yields two entries with the same LINKTO and MODELID; the action's
					// translated name is reused as SEARCH_TAG.
					resourceObject.put("DISPLAYNAME", rb.getString((String) gsResourcesRow.get("DISPLAY_NAME")));
					resourceObject.put("NAME", gsResourcesRow.get("RESOURCE_NAME"));
					resourceArray.put(resourceObject);
				}
			}
			// An allowed action with no search resources adds nothing itself, yet its children are
			// still walked.
			if (isGSResource)
			{
				actionObject.put("LIST", resourceArray);
				resultArray.put(actionObject);
			}

			// Children are found by their PARENT_ACTION_ID matching this action's ID and fed back
			// into this method, which appends them to the same resultArray.
			Iterator childActionsItr = resourcesDO.getRows("ADSActions", new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), actionID, 0));
			getGlobalSearchTabActions(userId, childActionsItr, resourcesDO, resultArray, tabName, rb, userDelegationObject);
		}
	}
}
