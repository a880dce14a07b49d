/*
 * Builds a cache of products keyed by product ID when the class is first initialised. One select
 * query joins the products table to its type, type-description, parameter and template-mapping
 * tables. Each product row becomes a JSONObject holding its display name, ID and name, plus the
 * minimum build version and product type where joined rows exist. Results go into the public
 * static productsMap, which readers use directly. Any failure is logged, and the entries already
 * added stay in the map.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LayoutUtil{
	
	private static Logger out =  Logger.getLogger("ADSLogger");
	/**
	 * Filled by loadADSLayoutDetails. A repeated load overwrites entries that have the same
	 * product ID but never removes any.
	 */
	public static HashMap<Long,JSONObject> productsMap=new HashMap<Long,JSONObject>();

	public static void loadADSLayoutDetails( ) {
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(LayoutConstants.ADSPRODUCTS));
			// The last Join argument selects the join kind. The type and template-mapping joins
			// pass 1, and the parameter and type-description joins pass 2.
			Join productVsTypeJoint = new Join(LayoutConstants.ADSPRODUCTS,LayoutConstants.ADSPRODUCTS_VS_TYPES,new String[]{LayoutConstants.PRODUCT_ID},new String[]{LayoutConstants.PRODUCT_ID},1);
			Join productVsParamJoint = new Join(LayoutConstants.ADSPRODUCTS, LayoutConstants.ADSPRODUCTPARAMS, new String[] { LayoutConstants.PRODUCT_ID }, new String[] { LayoutConstants.PRODUCT_ID }, 2);
			Join productVsMinBuildVersionJoin = new Join(LayoutConstants.ADSPRODUCTS,LayoutConstants.ADSTABTEMPLATESVSPRODUCT,new String[]{LayoutConstants.PRODUCT_ID},new String[]{LayoutConstants.POINT_PRODUCT_ID},1);
			Join productTypeJoint = new Join(LayoutConstants.ADSPRODUCTS_VS_TYPES,LayoutConstants.ADSPRODUCTTYPES,new String[]{LayoutConstants.PRODUCT_TYPE },new String[]{LayoutConstants.PRODUCT_TYPE},2);
		
			// No ADSProductParams columns are selected, so that join can only change which product
			// rows come back, not what data is read.
			selectQuery.addSelectColumn(Column.getColumn(LayoutConstants.ADSPRODUCTS, "*"));
			selectQuery.addSelectColumn(Column.getColumn(LayoutConstants.ADSPRODUCTS_VS_TYPES, "*"));
			selectQuery.addSelectColumn(Column.getColumn(LayoutConstants.ADSPRODUCTTYPES, "*"));
			selectQuery.addSelectColumn(Column.getColumn(LayoutConstants.ADSTABTEMPLATESVSPRODUCT, "*"));
			selectQuery.addJoin(productVsParamJoint);
			selectQuery.addJoin(productVsMinBuildVersionJoin);	
			selectQuery.addJoin(productVsTypeJoint);
			selectQuery.addJoin(productTypeJoint);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// An empty result leaves productsMap unchanged.
			if(!dataObject.isEmpty()){
				Iterator<Row> productRows = dataObject.getRows(LayoutConstants.ADSPRODUCTS);
				while(productRows.hasNext()){
					JSONObject adsProduct = new JSONObject();  
					Row productRow = productRows.next();
					Long productID = (Long)productRow.get(LayoutConstants.PRODUCT_ID);
					String productName = (String)productRow.get(LayoutConstants.PRODUCT_NAME);
					String productDisplayName = (String)productRow.get(LayoutConstants.DISPLAY_NAME);
					adsProduct.put(LayoutConstants.DISPLAY_NAME, productDisplayName);
					adsProduct.put(LayoutConstants.PRODUCT_ID,productID);
					adsProduct.put(LayoutConstants.PRODUCT_NAME, productName);
					// getRow returns a single row, so a product with several types or template
					// mappings records only one of each.
					Row productVsTypeRow = dataObject.getRow(LayoutConstants.ADSPRODUCTTYPES, new Criteria(Column.getColumn(LayoutConstants.ADSPRODUCTS_VS_TYPES, LayoutConstants.PRODUCT_ID), productID, QueryConstants.EQUAL));
					Row productVsMinVersionRow = dataObject.getRow(LayoutConstants.ADSTABTEMPLATESVSPRODUCT, new Criteria(Column.getColumn(LayoutConstants.ADSTABTEMPLATESVSPRODUCT, LayoutConstants.POINT_PRODUCT_ID), productID, QueryConstants.EQUAL));
					// A product with no template-mapping row simply gets no MIN_BUILD_VERSION key.
					if(productVsMinVersionRow!=null) {
						adsProduct.put(LayoutConstants.MIN_BUILD_VERSION, productVsMinVersionRow.get(LayoutConstants.MIN_BUILD_VERSION));
					}
					if(productVsTypeRow!=null) {
						// PRODUCT_TYPE receives the type's DESCRIPTION text, and the key
						// "PRODUCT_TYPE_ID" receives the raw PRODUCT_TYPE value.
						String productType = (String) productVsTypeRow.get(LayoutConstants.DESCRIPTION);
						adsProduct.put(LayoutConstants.PRODUCT_TYPE, productType);
						adsProduct.put(LayoutConstants.PRODUCT_TYPE+"_ID", productVsTypeRow.get(LayoutConstants.PRODUCT_TYPE));
					}
					productsMap.put(productID, adsProduct);
				}
			}
		}catch(Exception e){
			// Catching every exception here means a failure partway leaves only the products read
			// so far in the map.
			out.log(Level.INFO,"Exception while loading product details",e);
		}

	}
	static {
		// Runs once, at class initialisation. The first access to productsMap therefore triggers
		// the load, and a later reload needs an explicit call to loadADSLayoutDetails.
		try {
			loadADSLayoutDetails();
		}
		catch(Exception e){
			out.log(Level.INFO,"Exception while loading product details",e);
		}
	}

}
