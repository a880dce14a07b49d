/*
 * Collects the quick links of one dashboard container into a JSON data model. It reads the
 * container's ADSQuickLinks rows, left-joined with ADSProducts and ADSProductDetails, then looks
 * up each link's product details to add the product name, the integration flag and, for integrated
 * products, a full URL. Links go into an array keyed by the container id, next to an IS_EMBER
 * flag.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLinksDataProvider implements ComponentDataProvider {
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Only ever set to true, so once any call on this instance finds links it keeps reporting data
	 * as available.
	 */
	private boolean isDataAvailable = false;
	
	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}
	
	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject dataModel = new JSONObject();
		JSONObject linkDetails = new JSONObject();
		try {
			// A missing or non-numeric containerId throws here, and the catch returns an empty
			// model with no IS_EMBER key.
			Long containerId = params.getLong("containerId");

			JSONArray links = new JSONArray();
			Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);

			List<String> tableList = new ArrayList<>();
			tableList.add("ADSQuickLinks");
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");

			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);

			DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));

			for (Iterator it = dO.getRows("ADSQuickLinks"); it.hasNext();) {
				linkDetails = new JSONObject();
				Row graphRow = (Row) it.next();
				List<String> columns = graphRow.getColumns();
				for (String col : columns) {
					// The stored URL is only a path; it is added back below, prefixed with the
					// product's address, only for integrated products.
					if(!col.equalsIgnoreCase("URL")) {
						linkDetails.put(col, graphRow.get(col));
					}
				}
				
				boolean isIntegrated = false;
				
				// A null PRODUCT_ID leaves no key in linkDetails, so get throws and the catch
				// returns a model without this container's array.
				c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), linkDetails.get("PRODUCT_ID"), QueryConstants.EQUAL);
				DataObject productDetailDO = CommonUtil.getPersistence().get("ADSProductDetails", c);
				if (!productDetailDO.isEmpty()) {
					Row productDetailRow = productDetailDO.getRow("ADSProductDetails");
					// A null IS_INTEGRATED value fails on unboxing and ends the whole build
					// through the catch.
					isIntegrated = (Boolean) productDetailRow.get("IS_INTEGRATED"); 
					if (isIntegrated) {
						String protocol = (String) productDetailRow.get("PROTOCOL");
						String host     = (String) productDetailRow.get("HOST");
						int port        = (int)    productDetailRow.get("PORT");
						String context  = (String) productDetailRow.get("CONTEXT");

						StringBuilder productURL = CommonUtil.constructURL(protocol, host, port, context);
						productURL.append((String) graphRow.get("URL"));
						linkDetails.put("URL", productURL.toString());
					}
					Row productRow = dO.getRow("ADSProducts",  new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productDetailRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
					linkDetails.put("PRODUCT_NAME", (String) productRow.get("PRODUCT_NAME"));
					// PRODUCT_NAME and IS_INTEGRATED are set only when a product details row
					// exists; otherwise the link keeps just its own columns.
					linkDetails.put("IS_INTEGRATED", isIntegrated);
				}
				
				links.put(linkDetails);
			}
			// For containerId 12 the model gets the key "12", which is the form the generator's
			// key loop reads back.
			dataModel.put(Long.toString(containerId), links);
			if(links.length() != 0) {
				isDataAvailable = true;
			}
			dataModel.put("IS_EMBER", params.has("IS_EMBER")?params.getBoolean("IS_EMBER"):false);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
			e.printStackTrace();
		}
		return dataModel;
	}
}
