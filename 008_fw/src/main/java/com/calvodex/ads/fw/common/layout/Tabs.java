/*
 * Reads the tabs of one layout and returns them as a JSONObject keyed by each tab's PRIORITY_ID as
 * a string, with each value holding that tab's columns. Both methods fetch the ADSLayoutLHS rows
 * for the layout with their ADSLayoutTabs rows, copy every tab column, then find the tab's LHS row
 * to get the priority. The resource-bundle variant also left-joins header components, lets an
 * endpoint alter the criteria, translates tab names, and adds each tab's product name. Errors are
 * logged, and the tabs gathered so far are returned.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Tabs implements LayoutConstants{
	
	Logger out = Logger.getLogger("ADSLayoutLogger");
	
	public JSONObject getDataModel(Long layoutId){
		JSONObject tabDataModel = new JSONObject();
		try {
			Criteria c= new Criteria(Column.getColumn(LayoutConstants.ADSLAYOUTLHS,LayoutConstants.LAYOUT_ID),layoutId,QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();
			tableList.add(LayoutConstants.ADSLAYOUTLHS);
			tableList.add(LayoutConstants.ADSLAYOUTTABS);
			DataObject dO = CommonUtil.getPersistence().get(tableList,c);
			Iterator<Row> it = dO.getRows(LayoutConstants.ADSLAYOUTTABS);
			while(it.hasNext()){
				JSONObject tab = new JSONObject();
				Row tabRow = it.next();
				List<String> columns = tabRow.getColumns();
				for(String col : columns){
					tab.put(col,tabRow.get(col));
				}
				// optString yields null when the tab has no TAB_ID.
				c = new Criteria(Column.getColumn(LayoutConstants.ADSLAYOUTLHS,LayoutConstants.TAB_ID),tab.optString(LayoutConstants.TAB_ID,null),QueryConstants.EQUAL);
				// If no LHS row matches, the call fails and the catch returns only the tabs
				// already added.
				Long priorityId = (Long) dO.getRow(LayoutConstants.ADSLAYOUTLHS,c).get(LayoutConstants.PRIORITY_ID);
				// put replaces an existing key, so when two tabs share a priority only the last
				// one read is kept.
				tabDataModel.put(priorityId.toString(),tab);	
			}
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return tabDataModel;
	}
	
	public JSONObject getDataModel(Long layoutId,ADSResourceBundle rb){
		JSONObject tabDataModel = new JSONObject();
		try {
			Criteria c= new Criteria(Column.getColumn(LayoutConstants.ADSLAYOUTLHS,LayoutConstants.LAYOUT_ID),layoutId,QueryConstants.EQUAL);
			List<String> tableList = new ArrayList<String>();
			tableList.add(LayoutConstants.ADSLAYOUTLHS);
			tableList.add(LayoutConstants.ADSLAYOUTTABS);
			tableList.add(LayoutConstants.ADSLAYOUTTABS_VS_HEADERCOMPONENT);
			EndpointInterface endPoint = ObjectFactory.getEndpoint();
			// With no endpoint configured, the original layout-ID criteria stays in effect.
			if(endPoint != null){
				c = endPoint.getAdsLayoutTabsCriteria(tableList,c);
			}
			// Every join is a left join, so a tab without a header-component row is still
			// returned.
			boolean[] isLeftJoins = new boolean[tableList.size()];
	        Arrays.fill(isLeftJoins, true);
	        DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
			Iterator<?> it = dO.getRows(LayoutConstants.ADSLAYOUTTABS);
			while(it.hasNext()){
				JSONObject tab = new JSONObject();
				Row tabRow = (Row) it.next();
				List columns = tabRow.getColumns();
				for(Object col : columns){
					// Column names are compared ignoring case. TAB_NAME is replaced by its
					// resource-bundle lookup, with the stored name as the key, only when
					// IS_TRANSLATION_NEEDED is true.
					tab.put((String) col, (((String) col).equalsIgnoreCase("tab_name") && ((Boolean)tabRow.get(IS_TRANSLATION_NEEDED)).booleanValue())?rb.getString(tabRow.get((String) col).toString()):tabRow.get((String) col));
					if(((String) col).equalsIgnoreCase("tab_id")){
						tab.put(PRODUCT_NAME, TabsHandler.getTabProductName((Long)tabRow.get((String) col)));
					}
				}
				// Header-component columns are copied after the tab columns, so a column of the
				// same name overwrites the tab's value.
				if(dO.containsTable(LayoutConstants.ADSLAYOUTTABS_VS_HEADERCOMPONENT)){
					Row tabVsHeaderComponentRow = dO.getRow(LayoutConstants.ADSLAYOUTTABS_VS_HEADERCOMPONENT,tabRow);
					if(tabVsHeaderComponentRow != null){
						columns = tabVsHeaderComponentRow.getColumns();
						for(Object col : columns){
							tab.put((String) col,tabVsHeaderComponentRow.get((String) col));
						}
					}
				}
				// tab.get throws when TAB_ID is absent, which ends the loop through the catch.
				c = new Criteria(Column.getColumn(LayoutConstants.ADSLAYOUTLHS,LayoutConstants.TAB_ID),tab.get(LayoutConstants.TAB_ID),QueryConstants.EQUAL);
				Long priorityId = (Long) dO.getRow(LayoutConstants.ADSLAYOUTLHS,c).get(LayoutConstants.PRIORITY_ID);
				tabDataModel.put(priorityId.toString(),tab);	
			}
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return tabDataModel;
	}

}
