/*
 * Builds the JSON model of the quick links shown in one dashboard container. It loads the
 * container's link rows in a single query, with left joins to the product tables. For each link
 * that has a product-details row, it turns the stored URL into a full URL on that product's server
 * and adds the product name and integration flag. The result is keyed by the container id.
 * isDataAvailable reports whether the latest call that reached the end of the loop found any
 * links.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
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

/**
 * DataProvider implementation for the quick links of a dashboard container.
 */
public class QuickLinksDataProvider implements ComponentDataProvider
{ 
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Set to true only by getDataModel, and only when it produced at least one link. Nothing
     * resets it to false, so after one call finds links, every later call on the same instance
     * still reports true.
     */
    private boolean isDataAvailable = false;

    public boolean isDataAvailable()
    {
    	
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params)
    {
        JSONObject dataModel = new JSONObject();
        JSONObject obj = new JSONObject();
        try
        {
            // getLong throws if containerId is missing or not numeric; the catch below then
            // returns an empty model.
            Long containerId = params.getLong("containerId");  
            Criteria c = null;
            JSONArray links = new JSONArray();
            c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSQuickLinks");
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // One join flag per table, all true, so link rows come back even when no product rows
            // match them.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
      
            // Every column of each link row is copied as-is, so the JSON keys are the
            // ADSQuickLinks column names.
            Iterator it = dO.getRows("ADSQuickLinks");
            while(it.hasNext()){
            	JSONObject linkDetails = new JSONObject();
            	Row graphRow = (Row) it.next();
            	List<String> columns = graphRow.getColumns();
           	 	for(String col : columns){
           		 linkDetails.put(col,graphRow.get(col));
           	 	}
           	 	boolean isIntegrated =false;
            	// A separate lookup per link fetches the product's connection details. With none,
            	// the link keeps its stored URL, gets no PRODUCT_NAME, and IS_INTEGRATED stays
            	// false.
            	c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), linkDetails.get("PRODUCT_ID"), QueryConstants.EQUAL);
            	DataObject productDetailDO = CommonUtil.getPersistence().get("ADSProductDetails", c);
            	if(!productDetailDO.isEmpty()){
            	 Row productDetailRow = productDetailDO.getRow("ADSProductDetails");
            	 String protocol = (String)productDetailRow.get("PROTOCOL");
            	 String host = (String)productDetailRow.get("HOST");
            	 // Unboxing a null PORT or IS_INTEGRATED throws. That ends the loop before the
            	 // model is filled, so the caller gets an empty object.
            	 int port = (Integer)productDetailRow.get("PORT");
            	 String context = (String)productDetailRow.get("CONTEXT");
            	 isIntegrated = (Boolean)productDetailRow.get("IS_INTEGRATED");
            	 StringBuilder productURL = CommonUtil.constructURL(protocol,host,port,context);
            	 // The stored URL is appended to the base built from protocol, host, port and
            	 // context, so it acts as a path under that product's context.
            	 productURL.append((String)graphRow.get("URL"));
            	 linkDetails.put("URL",productURL.toString());
            	 // The product name comes from the ADSProducts rows already joined into dO,
            	 // matched by PRODUCT_ID, so no further query is needed.
            	 Row productRow = dO.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts","PRODUCT_ID"),(Object)(productDetailRow.get("PRODUCT_ID")),QueryConstants.EQUAL));
            	 linkDetails.put("PRODUCT_NAME",(String)productRow.get("PRODUCT_NAME"));
            	}
            	linkDetails.put("IS_INTEGRATED",isIntegrated);
            	links.put(linkDetails);
            }
            // For container 7 the model is {"7": [link, ...]}, with an empty array when the
            // container has no links.
            dataModel.put(Long.toString(containerId),links);

            if(links.length() != 0)
            {
                 isDataAvailable = true;
            }
           
        } catch (Exception e)
        {
            // The failure is logged at INFO and printed. The model returned is empty unless the
            // failure came after the put above.
            out.log(Level.INFO ," ", e);
            e.printStackTrace();
        }   
        return dataModel;
    }
   
}
