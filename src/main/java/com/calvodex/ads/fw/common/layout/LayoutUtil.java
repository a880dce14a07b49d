/*
 * Static helpers that read layout and product metadata through the persistence layer. Loading the
 * class runs loadADSLayoutDetails once, which fills productsMap keyed by product id with name,
 * display name, type and minimum build version. The other methods each run one lookup: whether a
 * user has a layout of a given name, whether a container belongs to the login layout, whether a
 * layout has a group row, the layout name for a tab or container, and a tab's parameters. Most of
 * them catch exceptions, log them and return false or a default instead of throwing.
 * getLayoutTabParams is the exception and lets DataAccessException reach the caller.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LayoutUtil 
{
	private static final Logger LOGGER = Logger.getLogger(LayoutUtil.class.getName());
	
	
	/**
	 * ProductsMap will hold single source of truth for product meta like id, name, type etc.,
	 */
	public static HashMap < Long, JSONObject > productsMap = new HashMap < Long, JSONObject > ();
	
	static {
		try {
			// Runs once when the class is first loaded; errors are logged rather than thrown, so
			// the class still loads and productsMap may stay empty or only partly filled.
			loadADSLayoutDetails();
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while loading product details", e);
		}
		
	}
	
	/**
	 * Can be called again: each product found is put again under its id and replaces the old
	 * entry, but nothing is cleared, so entries for products no longer returned stay in the map.
	 */
	public static void loadADSLayoutDetails () {
		try 
		{
			SelectQuery selectQuery	= new SelectQueryImpl(Table.getTable("ADSProducts"));
			
			Join productVsTypeJoint = new Join("ADSProducts", "ADSProductsVsTypes", new String[]{ "PRODUCT_ID" }, new String[]{ "PRODUCT_ID" }, 1);
			
			Join productVsParamJoint = new Join ("ADSProducts", "ADSProductParams", new String[]{ "PRODUCT_ID" }, new String[]{ "PRODUCT_ID" }, 2);
			
			//min build version is read from the tab template mapping of the point product
			Join productVsMinBuildVersionJoin = new Join("ADSProducts", "ADSTabTemplatesVsProductMapping", new String[]{ "PRODUCT_ID" }, new String[]{ "POINT_PRODUCT_ID" }, 1);
			Join productTypeJoint = new Join("ADSProductsVsTypes", "ADSProductTypes", new String[]{ "PRODUCT_TYPE" }, new String[]{ "PRODUCT_TYPE" }, 2);

			selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));			
			selectQuery.addSelectColumn(Column.getColumn("ADSProductsVsTypes", "*"));			
			selectQuery.addSelectColumn(Column.getColumn("ADSProductTypes", "*"));			
			selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "*"));	
			selectQuery.addJoin(productVsParamJoint);
			selectQuery.addJoin(productVsMinBuildVersionJoin);
			// productTypeJoint starts from ADSProductsVsTypes, so the join that brings in that
			// table is added before it.
			selectQuery.addJoin(productVsTypeJoint);
			selectQuery.addJoin(productTypeJoint);
			
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);			
			
			// With no rows at all, productsMap gets no entries and no error is logged.
			if(!dataObject.isEmpty()) 
			{
				Iterator < Row > productRows = dataObject.getRows("ADSProducts");

				while (productRows.hasNext()) 
				{
					JSONObject adsProduct = new JSONObject();
					Row productRow = productRows.next();
					Long productID = (Long) productRow.get("PRODUCT_ID");
					String productName = (String) productRow.get("PRODUCT_NAME");
					String productDisplayName = (String) productRow.get("DISPLAY_NAME");
					
					adsProduct.put("DISPLAY_NAME", productDisplayName);
					adsProduct.put("PRODUCT_ID", productID);
					adsProduct.put("PRODUCT_NAME", productName);
					
					// The type row is found through the mapping table's PRODUCT_ID, so it is the
					// type linked to this product; getRow yields a single row, or null when the
					// product has no type.
					Row productVsTypeRow = dataObject.getRow("ADSProductTypes", new Criteria(Column.getColumn("ADSProductsVsTypes", "PRODUCT_ID"), 
							productID, 0));
					Row productVsMinVersionRow = dataObject.getRow("ADSTabTemplatesVsProductMapping", 
							new Criteria(Column.getColumn("ADSTabTemplatesVsProductMapping", "POINT_PRODUCT_ID"), productID, 0));
					
					
					//MIN_BUILD_VERSION is only added when a tab template mapping exists for the product
					if(productVsMinVersionRow != null)
					{
						adsProduct.put("MIN_BUILD_VERSION", productVsMinVersionRow.get("MIN_BUILD_VERSION"));
					}
						
					if(productVsTypeRow != null) 
					{
						// The type's DESCRIPTION is stored as PRODUCT_TYPE and its numeric code as
						// PRODUCT_TYPE_ID; for example, a type row with PRODUCT_TYPE 2 and
						// DESCRIPTION "X" gives {"PRODUCT_TYPE":"X","PRODUCT_TYPE_ID":2}.
						String productType =  (String)productVsTypeRow.get("DESCRIPTION");
						adsProduct.put("PRODUCT_TYPE", productType);
						adsProduct.put("PRODUCT_TYPE_ID", productVsTypeRow.get("PRODUCT_TYPE"));
					}
					
					
					productsMap.put(productID, adsProduct);					
				}							
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while loading product details", e);
		}
	}
		
	/**
	 * Returns true only when ADSLayout holds a row with both this USER_ID and this LAYOUT_NAME. A
	 * failed lookup also returns false, so callers cannot tell an error from no match.
	 */
	public static boolean isLayoutNameMatches(Long userId, String layoutName) 
	   {
		   boolean isLayoutNameMatchesWithUserID = false;
			try{
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSLayout", c);
            
			if(!dataObj.isEmpty())
			{
				isLayoutNameMatchesWithUserID = true;
			}
			else
			{
				isLayoutNameMatchesWithUserID = false;
			}
			}
			catch(Exception e){
			LOGGER.log(Level.SEVERE, "Layout Name not matches with the User Id",e );
			}
			return isLayoutNameMatchesWithUserID;
		}
		
		/**
		 * Returns false when the container is mapped to a layout other than loginLayoutId, or when the lookup fails.
		 * Rows with LAYOUT_ID 0 do not count against the match, and a container with no mapping
		 * rows matches.
		 */
		public static boolean isContainerIdMatches(Long loginLayoutId, Long containerId) 
		{
			   try
			   {
					Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, 0);
	                Iterator it = DBUtil.getRows("ADSLayoutContainers", c);

	                while (it.hasNext()) 
	                {
	                    Row mappingRow = (Row)it.next();
	                    Long layoutId =  (Long) mappingRow.get("LAYOUT_ID");
						// Example: for loginLayoutId 7, rows with LAYOUT_ID 0 and 7 give true,
						// while any row with 9 gives false. A null LAYOUT_ID throws on unboxing
						// and ends in the catch, which returns false.
						if(layoutId.longValue() !=0L && !loginLayoutId.equals(layoutId))
						{
							return false;
						}
					}			
					return true;
			   }
			   
			   catch(Exception e)
			   {
				   LOGGER.log(Level.SEVERE, "Container Id not matches with the Layout Id",e);
			   }
			   return false;
		}		
		

	   /**
	    * A layoutID that is null or not numeric makes Long.parseLong throw; that is caught,
	    * logged, and returns false.
	    */
	   public static boolean isLayoutIdFromComplianceRequest(String layoutID)
		{
			try
			{
				ArrayList<String> tableList = new ArrayList<String>();
				tableList.add("ADSLayout");
				tableList.add("ADSLayoutGroup");
				Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), Long.parseLong(layoutID), 0);
				DataObject dataObject = CommonUtil.getPersistence().get(tableList, c);
				// The fetch brings back the ADSLayout row together with its related ADSLayoutGroup
				// rows, so the table is present only when the layout has at least one group row.
				if(!dataObject.containsTable("ADSLayoutGroup"))
				{
					return false;
				}
				else
				{
					return true;
				}
				
			}
			catch(Exception e)
			{
		        LOGGER.log(Level.SEVERE, " Layoutid is not received from compliance request ",e );
			}
			return false;
		}
		

	   /**
	    * Same group check as isLayoutIdFromComplianceRequest, but matched by name, so if several
	    * layouts share the name, the result is true when any of them has a group row.
	    */
	   public static boolean isLayoutNameFromComplianceRequest(String layoutName)
		{
			try
			{
				ArrayList<String> tableList = new ArrayList<String>();
				tableList.add("ADSLayout");
				tableList.add("ADSLayoutGroup");
				Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
				DataObject dataObject = CommonUtil.getPersistence().get(tableList, c);
				if(!dataObject.containsTable("ADSLayoutGroup"))
				{
					return false;
				}
				else
				{
					return true;
				}
				
			}
			catch(Exception e)
			{
		        LOGGER.log(Level.SEVERE, " LayoutName is not received from compliance request ",e );
			}
			return false;
		}
		

		/**
		 * Walks layout → tabs → tab containers and returns the name of the matching layout. If no
		 * row is found or an error occurs, it returns the empty string it started with.
		 */
		public static String getLayoutNameFromRequestParams(JSONObject params)
		{
			String layoutName ="";
			String layoutId[] = {"LAYOUT_ID"};
			String tabId[] = {"TAB_ID"};
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addJoin(new Join("ADSLayout", "ADSLayoutTabs", layoutId, layoutId,	1));
			selectQuery.addJoin(new Join("ADSLayoutTabs", "ADSTabVsContainer", tabId, tabId,1));
			Criteria criteria = null;
			
			try
			{
			// containerId takes precedence when both keys are present. optLong returns 0 for a
			// value that is not numeric, so that filter then matches id 0.
			if(params.has("containerId"))
			{
				criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"), params.optLong("containerId"), 0);

			}
			else if(params.has("tabId"))
			{
				criteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), params.optLong("tabId"), 0);
			}
					
				// With neither key present the criteria stays null and the query is not filtered,
				// so the name comes from whichever ADSLayout row the result holds first.
				selectQuery.setCriteria(criteria);
			
			selectQuery.addSelectColumn(Column.getColumn("ADSLayout","LAYOUT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayout","LAYOUT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","LAYOUT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs","TAB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer","TAB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer","CONTAINER_ID"));
						
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// When nothing matches, row is null and the next line throws; the catch logs it and
			// the method returns "".
			Row row = dataObject.getRow("ADSLayout");
			layoutName = (String) row.get("LAYOUT_NAME");
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while getting layout name ",e);
			}

			return layoutName;
		}
		
		/**
		 * Returns the tab's PARAM_NAME → PARAM_VALUE pairs, or null, not an empty object, when the
		 * tab has no parameter rows. Failures are not caught here and reach the caller as
		 * DataAccessException.
		 */
		public static JSONObject getLayoutTabParams(long tabId) throws DataAccessException 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutTabsVsParams"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabsVsParams", "PARAM_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabsVsParams", "PARAM_VALUE"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"), tabId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			JSONObject params = null;
			if (!dataObject.isEmpty()) 
			{
				params = new JSONObject();
				Iterator<?> iterator = dataObject.getRows("ADSLayoutTabsVsParams");
				while (iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					// When two rows share a PARAM_NAME, the later one wins. A null PARAM_VALUE
					// removes the name instead of storing it, because JSONObject.put with null
					// removes the key.
					params.put((String)row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
				}
			}
			return params;
		}
		
		
			
		    /**
		     * Builds the audit map without any database access. A null argument leaves its key
		     * out, because JSONObject.put with a null value removes the key.
		     */
		    public static JSONObject createAuditObject(String auditName, String auditMessage,JSONObject status  ,String actionName) {
		        JSONObject auditDetails = new JSONObject();
		        auditDetails.put("AUDIT_NAME", auditName);
		        auditDetails.put("AUDIT_MESSAGE", auditMessage);
		        auditDetails.put("STATUS", status);
		        auditDetails.put("ACTION_NAME", actionName);
		        return auditDetails;
		    }
	

}
