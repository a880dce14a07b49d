/*
 * Queries the product dashboard tables to tell whether a dashboard tab belongs to an integrated
 * product, where integrated means the joined query result contains the ADSProductDetails table.
 * getProductDetails reports this for one tab, and getIntegratedTabId scans all dashboard rows for
 * the first tab that qualifies. Errors are printed and yield an empty object or null.
 */
package com.calvodex.ads.server.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DashboardHandler {

	Logger log = Logger.getLogger("ADSLogger");

	public static JSONObject getProductDetails(Long tabId)
	{
		JSONObject productDetails = new JSONObject();
		try 
		{
			Criteria c = new Criteria(Column.getColumn("ADSProductDashboards", "TAB_ID"), tabId, 0);
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");
			tableList.add("ADSProductDashboards");
			// All joins are left joins, so a product with no details row still comes back, and
			// containsTable then shows whether details existed.
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);

			DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
			if(!dO.isEmpty())
			{
				Row r = dO.getRow("ADSProducts");
				productDetails.put("PRODUCT_ID", (Long)r.get("PRODUCT_ID"));
				productDetails.put("PRODUCT_NAME", (String)r.get("PRODUCT_NAME"));
				productDetails.put("IS_PRODUCT_INTEGRATED", (dO.containsTable("ADSProductDetails") ? true : false));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return productDetails;
	}

	public static Long getIntegratedTabId()  
	{
		try
		{
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");
			tableList.add("ADSProductDashboards");
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);

			// Every dashboard row is fetched and each tab is re-queried with the same join. The
			// order of these rows decides which tab is returned when several qualify.
			DataObject dO = CommonUtil.getPersistence().get("ADSProductDashboards", (Criteria)null);
			if(!dO.isEmpty())
			{
				Iterator it = dO.getRows("ADSProductDashboards");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					Criteria c = new Criteria(Column.getColumn("ADSProductDashboards", "TAB_ID"), r.get("TAB_ID"), 0);
					DataObject dObj = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
					if(dObj.containsTable("ADSProductDetails"))
					{
						return((Long) r.get("TAB_ID"));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached when the table is empty, no tab has product details, or a query failed.
		return null;
	}

}
