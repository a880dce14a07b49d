/*
 * Builds the JSON product lists for the apps pane. The top pane comes from JumpToHandler's product
 * settings, ordered by numeric key and filtered by flags. The bottom pane comes from enabled
 * ADSCustomProducts rows in PRIORITY_ID order. Either method prints an exception and returns what
 * it has collected so far.
 */
package com.calvodex.ads.fw.appspane;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsPaneProvider {
	
	public JSONArray getTopPaneProducts(HttpServletRequest request) {
		JSONArray topPaneProducts = new JSONArray();
		try {
			JSONObject productDetails = JumpToHandler.getProductSettingsWPC(request);
			// Keys are parsed as Long and sorted numerically, so "10" follows "9". A non-numeric
			// key throws and yields an empty array.
			Iterator<String> it = productDetails.keys();
			ArrayList<Long> list = new ArrayList<Long>();
			while(it.hasNext()) {
				list.add(Long.parseLong(it.next()));
			}
			Collections.sort(list);
			
			Iterator<Long> it2 = list.iterator();
			while(it2.hasNext()) {
				Long key = it2.next();
				JSONObject updatedDetails = productDetails.getJSONObject(key.toString());
				boolean isIntegrated = updatedDetails.optBoolean("IS_INTEGRATED",false);
				boolean isPrimaryProduct = updatedDetails.optBoolean("IS_PRIMARY_PRODUCT",false);
				
				boolean isEnabled = updatedDetails.optBoolean("IS_ENABLED", false);
				// Missing flags count as false, so a product needs IS_ENABLED and either
				// IS_INTEGRATED or IS_PRIMARY_PRODUCT.
				if(isEnabled && (isIntegrated || isPrimaryProduct)) {	
					topPaneProducts.put(updatedDetails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return topPaneProducts;
	}
	public JSONArray getBottomPaneProducts(HttpServletRequest request) {
		JSONArray bottomPaneProducts = new JSONArray();
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSCustomProducts", "IS_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSCustomProducts", cri);
			// Rows are sorted by PRIORITY_ID before iteration, so the array follows that order.
			dO.sortRows("ADSCustomProducts", new SortColumn[] { new SortColumn("ADSCustomProducts", "PRIORITY_ID", true) });
			Iterator<Row> it = dO.getRows("ADSCustomProducts",(Criteria) null);
			while(it.hasNext()) {
				Row row = it.next();
				JSONObject details = new JSONObject();
				details.put("IS_CUSTOM_APP", "true");
				details.put("ON_CLICK_ACTION", "OPEN_URL");
				Iterator<String> columnsIterator = row.getColumns().iterator();
				while(columnsIterator.hasNext()) {
					String columnName = columnsIterator.next();
					Object colValue = row.get(columnName);
					
					// Columns are copied over the two fixed keys, so a column with the same name
					// replaces them. A null value leaves its key absent, because org.json's put
					// removes a key given null.
					details.put(columnName, colValue);
				}	
				bottomPaneProducts.put(details);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bottomPaneProducts;
	}

    /**
     * Reports the outcome as "success" or "failed" instead of throwing.
     */
    public String addAppspanePriority(Long productId) {
        String status = "failed";
        try {
            AppsPaneHandler.addAppspanePriority(productId);
            status = "success";
        } catch(Exception e){
            e.printStackTrace();
        }
        return status; 
    }
}
