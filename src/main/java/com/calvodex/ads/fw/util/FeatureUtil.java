/*
 * Reads and writes per-product feature settings kept in database tables, and keeps the whole
 * ADSFeatures table in memory as one JSON object. That object is keyed first by product id and
 * then by feature name. Read methods that go through the cache fill it on first use, and
 * setFeatureDetails clears it after writing a change so the next read reloads it. The audit and
 * product-feature-config methods query their own tables on every call and do not use the cache.
 * Overloads without a product id use CommonUtil.getProductId(), and failures are logged and turned
 * into empty objects, empty lists or false.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class FeatureUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Shape is {"<PRODUCT_ID>": {"<FEATURE_NAME>": {column: value}}}; null means it has not been
	 * loaded yet or was cleared by setFeatureDetails or resetProductFeatures.
	 */
	private static JSONObject productFeatures = null;

	private static final String ADSFEATUREAUDITTABLE = "ADSProductFeatureAudit";
	private static final String PRODUCTFEATURETABLE = "ADSProductFeatureConfig";
	public static JSONObject getFeatures() {
		return getFeatures(CommonUtil.getProductId());
	}
	
	/**
	 * Collects products whose entry for featureName has IS_ENABLED true; a missing IS_ENABLED
	 * counts as false through optBoolean. For example,
	 * {"1":{"IS_ENABLED":true},"2":{"IS_ENABLED":false}} yields [1]. Keys are parsed back with
	 * Long.valueOf, and an exception stops the loop but keeps the ids already added.
	 */
	public static List<Long> getFeatureEnabledProducts(String featureName)
	{
		List<Long>productsArray= new ArrayList<Long>();
		try 
		{
			JSONObject featureDetails = FeatureUtil.getFeatures(featureName);
			for( Iterator<?> keys = featureDetails.keys(); keys.hasNext(); ) 
			{
				String key = (String) keys.next();
				if(featureDetails.getJSONObject(key).optBoolean("IS_ENABLED"))
				{
					productsArray.add(Long.valueOf(key));
				}
			}
		} 
		catch (Exception e) 
		{
			out.log(Level.INFO, " ", e);
		}
		return productsArray;
	}
	/**
	 * Builds the cache contents from ADSFeatures; with isDataSet true and a loaded cache it
	 * returns the cached object instead. Rows are sorted by PRODUCT_ID ascending because the
	 * grouping loop below relies on rows of one product arriving consecutively.
	 */
	private static JSONObject getFeatures(boolean isDataSet)
	{
		JSONObject featureDetailsById =  new JSONObject();
		JSONObject featureDetailsByName =  new JSONObject();
		try 
		{
			if(isDataSet && productFeatures != null)
			{
				return productFeatures;
			}
            String tableName = "ADSFeatures";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "PRODUCT_ID"), true);
            query.addSortColumn(sortCol);
            DataObject dO = CommonUtil.getPersistence().get(query);
            if(!dO.isEmpty())
            {
            	// compareId 0 stands for "no group started yet"; the first row adopts its own
            	// product id.
            	Long compareId = 0L;
            	Iterator it = dO.getRows(tableName);
            	while(it.hasNext())
            	{
            		Row row = (Row) it.next();
            		Long productId = (Long)row.get("PRODUCT_ID");
            		compareId = (compareId != 0L) ? compareId : productId;
            		// A new product id closes the current group. For example, rows
            		// (1,A),(1,B),(2,A) store {"1":{A,B}} when the third row arrives and then
            		// start a fresh group for product 2.
            		if(!productId.equals(compareId))
            		{
            			featureDetailsById.put(String.valueOf(compareId), featureDetailsByName);
            			featureDetailsByName = new JSONObject();
            			compareId = productId;
            		}
            		List<String> cols = (List<String>) row.getColumns();
            		JSONObject featureDetails =  new JSONObject();
            		for(String col : cols)
            		{
            			// Null columns are left out, so a feature whose IS_ENABLED is null has no
            			// such key, and isFeatureEnabled then reports false.
            			if(null != row.get(col))
            			{
            				featureDetails.put(col, (Object)row.get(col));
            			}
            		}
            		// A second row with the same FEATURE_NAME in one product replaces the first.
            		featureDetailsByName.put((String)row.get("FEATURE_NAME"), featureDetails);
				}
            	// The last group is never closed inside the loop, so it is stored here.
            	featureDetailsById.put(String.valueOf(compareId), featureDetailsByName);
            }
			}    
		 catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		// On an exception this returns whatever groups were already stored, and the callers cache
		// that partial result.
		return featureDetailsById;
	}
	
	/**
	 * Loads the cache if needed and returns that product's map, or a new empty object for an
	 * unknown product. The returned map is the object held inside the cache, so changing it
	 * changes what later readers see.
	 */
	public static JSONObject getFeatures(Long productId)
	{
		JSONObject featureDetails =  new JSONObject();
			try 
			{
				if(productFeatures == null)
				{
					productFeatures = FeatureUtil.getFeatures(false);
				}
				String key = String.valueOf(productId);
				return productFeatures.has(key) ? productFeatures.getJSONObject(key) : featureDetails;
			} 
			catch (Exception e) {
				out.log(Level.INFO, " ", e);
		}
		return featureDetails;
	}
	/**
	 * Inverts the cache for one feature, returning {"<PRODUCT_ID>": featureDetails} for each
	 * product that defines featureName.
	 */
	public static JSONObject getFeatures(String featureName)
	{
		JSONObject featureDetails =  new JSONObject();
		try 
		{
			productFeatures = productFeatures != null ? productFeatures : FeatureUtil.getFeatures(false);
			for( Iterator<?> keys = productFeatures.keys(); keys.hasNext(); ) 
			{
				String key = (String) keys.next();
				if(productFeatures.get(key) instanceof JSONObject)
				{
					 if(productFeatures.getJSONObject(key).has(featureName))
					 {
						 featureDetails.put(key, productFeatures.getJSONObject(key).getJSONObject(featureName));
					 }
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return featureDetails;
	}
	public static JSONObject getFeatureDetails(String featureName) {
		return getFeatureDetails(CommonUtil.getProductId(), featureName);
	}
	
	/**
	 * Goes through the cache, so a change written directly to the table is not seen until the
	 * cache is cleared. A missing feature gives an empty object.
	 */
	public static JSONObject getFeatureDetails(Long productId, String featureName) {
		JSONObject details = new JSONObject();
		try 
		{
			JSONObject featureDetails = FeatureUtil.getFeatures(productId);   
			if(featureDetails.has(featureName))
			{
				details = featureDetails.getJSONObject(featureName);
			}
			
		} catch (Exception e) {
			out.log(Level.INFO, " ",e);
		}
		return details;
	}
	
	
	public static JSONObject getDBSyncModuleDetails(String moduleName) {
		return getDBSyncModuleDetails(CommonUtil.getProductId(), moduleName);
	}
	
	
	/**
	 * Queries ADSFeatures directly, bypassing the cache, and copies the non-null columns of the
	 * first row whose DB_SYNC_MODULE_NAME matches.
	 */
	public static JSONObject getDBSyncModuleDetails(Long productId,String moduleName) {
		JSONObject details = new JSONObject();
		try 
		{
			String tableName = "ADSFeatures";
			Criteria c = new Criteria(Column.getColumn(tableName, "DB_SYNC_MODULE_NAME"), moduleName,QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(tableName, c);
            if(!dO.isEmpty()){
            	Row row =dO.getFirstRow(tableName);
          	 	List<String> cols = (List<String>) row.getColumns();
          		for(String col : cols)
          		{
          			if(null != row.get(col))
          			{
          				details.put(col, (Object)row.get(col));
          			}
          		}	
            }
		} catch (Exception e) { 
			out.log(Level.INFO, " ",e);
		}
		return details;
	}
	
	public static void enableFeature(String featureName)
	{
		// Passing null for the module name and the DB sync flag leaves those columns as they are.
		FeatureUtil.setFeatureDetails(CommonUtil.getProductId(), featureName, true, null, null);
	}
	
	public static void disableFeature(String featureName)
	{
		FeatureUtil.setFeatureDetails(CommonUtil.getProductId(), featureName, false, null, null);
	}
	
	public static void enableDBSync(String featureName)
	{
		// Only IS_DB_SYNC_ENABLED is touched here; IS_ENABLED and the module name are passed as
		// null.
		FeatureUtil.setFeatureDetails(CommonUtil.getProductId(), featureName, null, null, true);
	}
	
	public static void disableDBSync(String featureName)
	{
		FeatureUtil.setFeatureDetails(CommonUtil.getProductId(), featureName, null, null, false);
	}
	
	/**
	 * Inserts or updates one ADSFeatures row per product and feature name. A null argument means
	 * "leave unchanged" on update and "do not set" on insert. The flag varargs are only forwarded
	 * to CommonUtil.getPersistence.
	 */
	public static void setFeatureDetails(Long productId, String featureName, Boolean isEnabled, String dbSyncModuleName,Boolean isDBSyncEnabled,boolean ...flag) {
		String tableName = "ADSFeatures";
		try 
		{
            Criteria cri = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(tableName, "FEATURE_NAME"), featureName, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence(flag).get(tableName, cri);
            // isChanged stays false when every given value already matches, so an unchanged call
            // writes nothing and keeps the cache.
            boolean isChanged = false;
            if (!dObj.isEmpty()) 
            {
                Row r = dObj.getFirstRow(tableName);
                if(isEnabled != null && (Boolean)r.get("IS_ENABLED") != isEnabled)
                {
                	isChanged = true;
                	r.set("IS_ENABLED", isEnabled);
                }
                
                // The module name is compared ignoring case, so a change in letter case alone is
                // not written.
                if(dbSyncModuleName != null && !dbSyncModuleName.equalsIgnoreCase((String)r.get("DB_SYNC_MODULE_NAME")))
                {
                	isChanged = true;
                	r.set("DB_SYNC_MODULE_NAME", dbSyncModuleName);
                }
                
                if(isDBSyncEnabled != null && (Boolean)r.get("IS_DB_SYNC_ENABLED") != isDBSyncEnabled)
                {
                	isChanged = true;
                	r.set("IS_DB_SYNC_ENABLED", isDBSyncEnabled);
                }
                // updateRow only marks the row in the DataObject; nothing is stored until the
                // update call below.
                dObj.updateRow(r);
            } 
            else 
            {
            	// A missing row always counts as a change, even when all three optional arguments
            	// are null and only PRODUCT_ID and FEATURE_NAME are set.
            	isChanged = true;
            	Row r = new Row(tableName);
            	r.set("PRODUCT_ID", productId);
            	r.set("FEATURE_NAME", featureName);
                if(isEnabled != null)
                {
                	r.set("IS_ENABLED", isEnabled);
                }
                if(dbSyncModuleName != null)
                {
                	r.set("DB_SYNC_MODULE_NAME", dbSyncModuleName);
                }
                if(isDBSyncEnabled != null)
                {
                	r.set("IS_DB_SYNC_ENABLED", isDBSyncEnabled);
                }
				dObj.addRow(r);
            }
            if(isChanged){
            	// When FAILOVER_LB_RP is configured, the cluster adapter is told to reset its
            	// product features before the row is persisted.
            	if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP"))
				{
					ADSObjectBuilder.getClusterAdapter().resetProductFeatures();
				}
            	 CommonUtil.getPersistence(flag).update(dObj);
            	// The cache is cleared only after the update succeeds; if update throws, the old
            	// cached values stay.
            	FeatureUtil.productFeatures = null;
            }
        } catch (Exception e) {
			out.log(Level.INFO, " ",e);
		}		
	}
	
	public static void addFeatureAudit(String featureName, JSONObject auditValue)
	{
		addFeatureAudit(CommonUtil.getProductId(), featureName, auditValue);
	}
	
	/**
	 * Keeps at most one audit row per product and feature, adding it when absent and overwriting
	 * AUDIT_VALUE otherwise.
	 */
	public static void addFeatureAudit(Long productId, String featureName, JSONObject auditValue)
	{
		try 
		{
			Criteria cri = new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL,false));
			DataObject dO = CommonUtil.getPersistence().get(ADSFEATUREAUDITTABLE, cri);
			Row r = dO.getRow(ADSFEATUREAUDITTABLE);
			if(r == null)
			{
				r = new Row(ADSFEATUREAUDITTABLE);
				r.set("PRODUCT_ID", productId);
				r.set("FEATURE_NAME", featureName);
				r.set("AUDIT_VALUE", auditValue);
				dO.addRow(r);
			}
			else
			{
				r.set("AUDIT_VALUE", auditValue);
				dO.updateRow(r);
			}
			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception e) {
			// Only the exception message is logged here, not the stack trace.
			out.log(Level.INFO, "", e.getMessage());
		}
	}
	
	public static JSONObject getFeatureAudit(String featureName)
	{
		return getFeatureAudit(CommonUtil.getProductId() , featureName);
	}
	
	/**
	 * If several rows match, the last row read wins. An unparseable AUDIT_VALUE throws, and the
	 * method returns the last object parsed before that.
	 */
	public static JSONObject getFeatureAudit(Long productId, String featureName)
	{
		JSONObject auditData = new JSONObject();
		try 
		{
			Criteria cri = new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL,false));
			DataObject dO = CommonUtil.getPersistence().get(ADSFEATUREAUDITTABLE, cri);
			Iterator it = dO.getRows(ADSFEATUREAUDITTABLE);
			
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				auditData = new JSONObject((String)r.get("AUDIT_VALUE"));
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e.getMessage());
		}
		return auditData;
	}
	
	

	/**
	 * Maps product tag name to the audit JSON as a string, across all products; two products with
	 * the same tag name keep only the later row.
	 */
	public static JSONObject getAllFeatureAudit(String featureName)
	{
		JSONObject auditData = new JSONObject();
		try 
		{
			Criteria cri = new Criteria(Column.getColumn(ADSFEATUREAUDITTABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL,false);
			DataObject dO = CommonUtil.getPersistence().get(ADSFEATUREAUDITTABLE, cri);
			Iterator it = dO.getRows(ADSFEATUREAUDITTABLE);
			
			while(it.hasNext())
			{
				Row r = (Row) it.next();
				String productTagName = CommonUtil.getProductTagName((Long)r.get("PRODUCT_ID"));
				JSONObject audit = new JSONObject((String)r.get("AUDIT_VALUE"));
				auditData.put(productTagName, audit.toString());
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e.getMessage());
		}
		return auditData;
	}
	
	public  static boolean getProductFeatureStatus(String featureName)
	{
		return getProductFeatureStatus(CommonUtil.getProductId(),featureName);
	}
	
	  /**
	   * Returns "" when no config row exists and null when a row exists but has no
	   * ADDITONAL_PARAMS, so callers must handle both.
	   */
	  public static String getProductFeatureParams(Long productId,String featureName)
	  {
	    String params = "";
	    try
	    {
	      Criteria c = new Criteria(
	        Column.getColumn("ADSProductFeatureConfig", "FEATURE_NAME"), 
	        featureName, 
	        0);
	      c = c.and(new Criteria(
	        Column.getColumn("ADSProductFeatureConfig", "PRODUCT_ID"), 
	        productId, 
	        0));
	      DataObject dataObject = CommonUtil.getPersistence().get("ADSProductFeatureConfig", c);
	      if (!dataObject.isEmpty())
	      {
	        Row row = dataObject.getFirstRow("ADSProductFeatureConfig");
	        params = row.get("ADDITONAL_PARAMS") != null ? (String)row.get("ADDITONAL_PARAMS") : null;
	      }
	    }
	    catch (Exception e)
	    {
	      out.log(Level.INFO, "Error in getting ProductFeatures : " + e.getMessage());
	    }
	    return params;
	  }
	  /**
	   * Reads ADSProductFeatureConfig directly, a table separate from the cached ADSFeatures. A
	   * missing row gives false. A null IS_ENABLED fails on unboxing, is caught, and also gives
	   * false.
	   */
	  public static boolean getProductFeatureStatus(Long productId,String featureName){
		boolean isEnabled = Boolean.FALSE;
		try 
		{
			Criteria c = new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(PRODUCTFEATURETABLE, c);
			if (!dataObject.isEmpty()) 
			{
				Row row = dataObject.getFirstRow(PRODUCTFEATURETABLE);
				isEnabled = (Boolean)row.get("IS_ENABLED");
			}
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Error in getting ProductFeatures : " + e.getMessage());
		}
		return isEnabled;
	}
	public static void setProductFeatureStatus(String featureName,boolean status)
	{
		setProductFeatureStatus(featureName,status,null,CommonUtil.getProductId());
    }
	
	public static void setProductFeatureStatus(String featureName,boolean status,String params)
	{
		setProductFeatureStatus(featureName,status,params,CommonUtil.getProductId());
    }
	/**
	 * Inserts or updates the config row. The update path always overwrites ADDITONAL_PARAMS, so
	 * the overload that passes null params clears any stored params.
	 */
	public static void setProductFeatureStatus(String featureName,boolean status,String params,Long productId)
	{
		try 
		{
			Criteria crit = new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(PRODUCTFEATURETABLE, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(PRODUCTFEATURETABLE, crit);
			if (!dataObject.isEmpty()) 
			{
				Row r = dataObject.getRow(PRODUCTFEATURETABLE);
				r.set("IS_ENABLED", status);
				r.set("ADDITONAL_PARAMS", params);
				dataObject.updateRow(r);
				CommonUtil.getPersistence().update(dataObject);
			}
			else
			{
				// The fetched DataObject is empty, so a fresh one is built and stored with add
				// rather than update.
				dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row(PRODUCTFEATURETABLE);
				row.set("PRODUCT_ID", productId);
				row.set("FEATURE_NAME", featureName);
				row.set("IS_ENABLED", status);
				row.set("ADDITONAL_PARAMS", params);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
		}
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Error in Setting ProductFeature");
		}
	}
	
	
	public static void resetProductFeatures() {
		// Clears the cache; the next cached read reloads ADSFeatures.
		FeatureUtil.productFeatures = null;
	}
	
	
	/**
	 * Reads through the cache, not ADSProductFeatureConfig, so setProductFeatureStatus has no
	 * effect on this result. A missing key gives false, and a non-boolean value makes getBoolean
	 * throw, which is caught and also gives false.
	 */
	public static boolean isFeatureEnabled(Long productId, String featureName) 
	{
		try 
		{
			JSONObject featureDetail = FeatureUtil.getFeatureDetails(productId, featureName);
			if(!featureDetail.has("IS_ENABLED"))
				return false;
			else
				return featureDetail.getBoolean("IS_ENABLED");
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "",e);
			return false;
		}
	}
	
	public static boolean isFeatureEnabled(String featureName) 
	{
		return isFeatureEnabled(CommonUtil.getProductId(), featureName);
	}

	public static boolean isFeatureConfigured(String featureName) 
	{
		try 
		{
			// Asks the feature adapter from ObjectFactory whether featureName is configured; any
			// exception becomes false.
			return ObjectFactory.getInstance().getFeatureAdapter().isConfigured(featureName);
		}
		catch(Exception e) {
			out.log(Level.INFO, "",e);
		}
		return false;
	}
}
