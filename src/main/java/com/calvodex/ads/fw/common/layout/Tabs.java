/*
 * Builds the tab model of a layout: a JSON object keyed by each tab's priority from ADSLayoutLHS,
 * whose values hold the tab's ADSLayoutTabs columns. The first overload copies raw columns. The
 * second also left-joins the header-component table, translates flagged tab names through the
 * resource bundle and adds a product name for each tab. In both, the priority is found by
 * searching the already fetched ADSLayoutLHS rows for the tab's id. Any exception stops the loop
 * and returns the tabs gathered so far.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Tabs implements LayoutConstants
{
	Logger out = Logger.getLogger("ADSLayoutLogger");

	public JSONObject getDataModel(Long layoutId)
	{
		JSONObject tabDataModel = new JSONObject();

		try
		{
			// The layout id filters ADSLayoutLHS, and the tab rows come back in the same
			// DataObject. The priority is looked up from it below rather than by a new query.
			Criteria c = new Criteria(Column.getColumn(ADSLAYOUTLHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();

			tableList.add(ADSLAYOUTLHS);
			tableList.add(ADSLAYOUTTABS);

			DataObject dO = CommonUtil.getPersistence().get(tableList, c);

			Iterator<Row> it = dO.getRows(ADSLAYOUTTABS);

			while(it.hasNext())
			{
				JSONObject tab = new JSONObject();
				Row tabRow = it.next();

				List<String> columns = tabRow.getColumns();
				for(String col : columns)
				{
					tab.put(col, tabRow.get(col));
				}

				// Finds this tab's LHS row to read its priority; a missing row or a non-Long
				// priority ends the load through the catch.
				c = new Criteria(Column.getColumn(ADSLAYOUTLHS, TAB_ID), tab.opt(TAB_ID), QueryConstants.EQUAL);
				Long priorityId = (Long) dO.getRow(ADSLAYOUTLHS, c).get(PRIORITY_ID);
				// Keyed by priority string, e.g. priority 1 gives "1"; tabs sharing a priority
				// overwrite each other.
				tabDataModel.put(priorityId.toString(), tab);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return tabDataModel;
	}

	public JSONObject getDataModel(Long layoutId, ADSResourceBundle rb)
	{
		JSONObject tabDataModel = new JSONObject();
		try
		{
			Criteria c = new Criteria(Column.getColumn(ADSLAYOUTLHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();

			tableList.add(ADSLAYOUTLHS);
			tableList.add(ADSLAYOUTTABS);
			tableList.add(ADSLAYOUTTABS_VS_HEADERCOMPONENT);

			// Left joins on every table keep tabs that have no header-component row, which an
			// inner join would drop.
			boolean isLeftJoins[] = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);
			DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));

			Iterator<?> it = dO.getRows(ADSLAYOUTTABS);

			while(it.hasNext())
			{
				JSONObject tab = new JSONObject();
				Row tabRow = (Row) it.next();

				List<?> columns = tabRow.getColumns();
				// Because of the short-circuit, only the TAB_NAME column reads
				// IS_TRANSLATION_NEEDED. That flag is unboxed, so a null flag throws. A true flag
				// replaces the stored key with rb.getString of it, and every other column is
				// copied unchanged.
				for(Object col : columns)
				{
					// Tab names flagged for translation are resolved through the resource bundle
					tab.put((String)col, ((String)col).equalsIgnoreCase("tab_name") && ((boolean) tabRow.get(IS_TRANSLATION_NEEDED)) ? rb.getString(tabRow.get((String)col).toString()) : tabRow.get((String)col));

					// PRODUCT_NAME is added for each tab from TabsHandler, using the TAB_ID value.
					if (((String)col).equalsIgnoreCase("tab_id"))
					{
						tab.put("PRODUCT_NAME", TabsHandler.getTabProductName((Long) tabRow.get((String)col)));
					}
				}
				// The header-component table can be absent from the result when no tab joined to
				// it, so its rows are read only when it is present.
				if(dO.containsTable(ADSLAYOUTTABS_VS_HEADERCOMPONENT))
				{
					// Fetches the header-component row joined to this tab row. Its columns are
					// written after the tab's, so a column with the same name, such as TAB_ID,
					// takes the header row's value.
					Row tabVsHeaderComponentRow = dO.getRow(ADSLAYOUTTABS_VS_HEADERCOMPONENT, tabRow);
					if(tabVsHeaderComponentRow != null)
					{
						columns = tabVsHeaderComponentRow.getColumns();
						for(Object col : columns)
						{
							tab.put((String)col, tabVsHeaderComponentRow.get((String)col));
						}
					}
				}

				// Unlike the first overload's opt, get throws when TAB_ID is absent, which ends
				// the load.
				c = new Criteria(Column.getColumn(ADSLAYOUTLHS, TAB_ID), tab.get(TAB_ID), QueryConstants.EQUAL);
				Long priorityId = (Long) dO.getRow(ADSLAYOUTLHS, c).get(PRIORITY_ID);
				tabDataModel.put(priorityId.toString(), tab);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return tabDataModel;
	}
}
