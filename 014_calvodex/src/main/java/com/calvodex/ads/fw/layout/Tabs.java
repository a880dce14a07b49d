/*
 * Builds JSON maps of a layout's tabs, keyed by each tab's priority. Both getDataModel overloads
 * fetch the layout-to-tab link rows for one layout id along with the tab rows. Each tab row's
 * columns are copied into a JSON object, and the tab's link row is then found inside the fetched
 * DataObject to read its PRIORITY_ID as the key. The overload that takes a resource bundle also
 * left-joins header-component rows and merges their columns. It translates the tab name when the
 * row asks for it. Exceptions are logged and the map built so far is returned.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Tabs implements LayoutConstants {

	Logger out = Logger.getLogger("ADSLayoutLogger");

	public JSONObject getDataModel(Long layoutId) {
		JSONObject tabDataModel = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn(ADSLAYOUTLHS, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();
			tableList.add(ADSLAYOUTLHS);
			tableList.add(ADSLAYOUTTABS);
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			// Only the tab rows are walked; the link rows are consulted per tab to find its
			// priority.
			Iterator<Row> it = (Iterator) dO.getRows(ADSLAYOUTTABS);
			while (it.hasNext()) {
				JSONObject tab = new JSONObject();
				Row tabRow = it.next();
				List<String> columns = tabRow.getColumns();
				for (String col : columns) {
					tab.put(col, tabRow.get(col));
				}
				// This criteria is matched against rows already held in dO, so no further database
				// query runs per tab.
				c = new Criteria(Column.getColumn(ADSLAYOUTLHS, TAB_ID), tab.getString(TAB_ID), QueryConstants.EQUAL);
				// If no link row matches, get throws on null. The catch then ends the whole loop,
				// leaving only the tabs added before it.
				Long priorityId = (Long) dO.getRow(ADSLAYOUTLHS, c).get(PRIORITY_ID);
				// Tabs that share a priority overwrite each other under the same key.
				tabDataModel.put(priorityId.toString(), tab);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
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
			// All joins are left joins, so tabs without a header-component row are still returned.
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);
			DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
			Iterator<?> it = dO.getRows(ADSLAYOUTTABS);
			while (it.hasNext()) {
				JSONObject tab = new JSONObject();
				Row tabRow = (Row) it.next();
				List<?> columns = tabRow.getColumns();
				for (Object col : columns) {
					// && binds tighter than ?:, so the bundle lookup runs only for the column
					// named "tab_name" in any case, and only when IS_TRANSLATION_NEEDED is true.
					// The stored name is then used as the bundle key; every other column keeps its
					// raw value.
					tab.put((String) col, ((String) col).equalsIgnoreCase("tab_name")
							&& (boolean) tabRow.get(IS_TRANSLATION_NEEDED) ? rb.getString(tabRow.get((String) col).toString())
									: tabRow.get((String) col));
				}
				if(dO.containsTable(ADSLAYOUTTABS_VS_HEADERCOMPONENT)) {
					// Fetches the header-component row related to this tab row, if any. Its
					// columns are merged after the tab's, so same-named columns take the
					// header-component value.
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
