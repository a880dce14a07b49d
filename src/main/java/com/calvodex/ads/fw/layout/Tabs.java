/*
 * Builds the tab list of a layout, keyed by each tab's PRIORITY_ID taken from its ADSLayoutLHS
 * row. Both overloads read ADSLayoutLHS rows for the layout together with the related
 * ADSLayoutTabs rows, and copy each tab row's columns into a JSON object. The overload that takes
 * a resource bundle left-joins header component data as well, and can translate tab names.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import java.util.Arrays;
import java.util.logging.Level;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.QueryConstructor;

/**
 * <p> The class <code>Tabs</code> is representing
 * tabs for a given layout retrieved from persistence layer.</p>
 */

public class Tabs implements LayoutConstants{
	
	/**
	 * Only the resource-bundle overload logs its failures here; the other overload prints them.
	 */
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * Getting <code>Tab</code> Properties for a given <code>LAYOUT_ID</code>.
	 * @param layoutId layout for which the tabs are required
	 * 
	 * @return JSONObject mapping the tab's <code>PRIORITY_ID</code> to the tab information for a given <code>LAYOUT_ID</code>.
	 */
	
	public JSONObject getDataModel(Long layoutId)
	{
		JSONObject tabDataModel = new JSONObject();
		try
		{
		// The criterion applies to ADSLayoutLHS, and fetching both tables together brings the tab
		// rows linked to that layout's LHS rows.
		Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"),layoutId,0);
		List<String> tableList = new ArrayList<String>();
		tableList.add("ADSLayoutLHS");
		tableList.add("ADSLayoutTabs");
		DataObject dO = CommonUtil.getPersistence().get(tableList, c);
		Iterator<Row> it = dO.getRows("ADSLayoutTabs");
		while (it.hasNext()) {
			JSONObject tab = new JSONObject();
			Row tabRow = it.next();
			List<String> columns = tabRow.getColumns();			
		    for(String col : columns)
		    {
		    	tab.put(col,  tabRow.get(col));
		    }
		    // The tab's priority comes from the LHS row with the same TAB_ID inside the fetched
		    // DataObject. If two tabs share a priority, the later one replaces the earlier one
		    // under that key.
		    c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"),tab.getString("TAB_ID"),0);
		    Long priorityId = (Long)dO.getRow("ADSLayoutLHS",c).get("PRIORITY_ID");
		    tabDataModel.put(priorityId.toString(), tab);
		}
		}catch(Exception e)
		{
			// On an exception the tabs collected so far are still returned.
			e.printStackTrace();
		}
		return tabDataModel;
	}
	

	public JSONObject getDataModel(Long layoutId,ADSResourceBundle rb) {
		JSONObject tabDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn(ADSLAYOUTLHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();
			tableList.add(ADSLAYOUTLHS);
			tableList.add(ADSLAYOUTTABS);
			tableList.add(ADSLAYOUTTABS_VS_HEADERCOMPONENT);
			// Every join is a left join, so tabs without a header component row are still
			// returned.
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);
			DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
			Iterator<?> it = dO.getRows(ADSLAYOUTTABS);
			while (it.hasNext()) {
				JSONObject tab = new JSONObject();
				Row tabRow = (Row) it.next();
				List<?> columns = tabRow.getColumns();
				for (Object col : columns) {
					// The tab_name column, matched without regard to case, is replaced by the
					// bundle text keyed by the stored name, but only when IS_TRANSLATION_NEEDED is
					// true. All other columns are copied unchanged.
					tab.put((String) col, ((String) col).equalsIgnoreCase("tab_name")
							&& (boolean) tabRow.get(IS_TRANSLATION_NEEDED) ? rb.getString(tabRow.get((String) col).toString())
									: tabRow.get((String) col));
				}
				// Header component columns are merged into the same tab object, and a column name
				// shared with the tab row overwrites the tab's value.
				if(dO.containsTable(ADSLAYOUTTABS_VS_HEADERCOMPONENT)) {
					Row tabVsHeaderComponentRow = dO.getRow(ADSLAYOUTTABS_VS_HEADERCOMPONENT,tabRow);
					if(tabVsHeaderComponentRow != null) {
						columns = tabVsHeaderComponentRow.getColumns();
						for (Object col : columns) {
							tab.put((String) col, tabVsHeaderComponentRow.get((String) col));
						}
					}
				}
				c = new Criteria(Column.getColumn(ADSLAYOUTLHS, TAB_ID), tab.getString(TAB_ID), QueryConstants.EQUAL);
				Long priorityId = (Long) dO.getRow(ADSLAYOUTLHS, c).get(PRIORITY_ID);
				tabDataModel.put(priorityId.toString(), tab);

			}

		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return tabDataModel;

	}
}
