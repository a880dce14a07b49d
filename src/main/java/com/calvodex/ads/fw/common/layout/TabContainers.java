/*
 * Builds one tab's container model, keyed by PRIORITY_ID as a string, each entry holding the
 * ADSTabVsContainer columns plus WIDTH from WidgetsHandler. The one-argument form reads the tab's
 * non-header containers without filtering. With isIntegratedProductContainersOnly, the query also
 * joins each container to its compliance report group and tabs. When integrated-reports-only mode
 * is on, containers whose report product is unsupported, or is not the product chosen for the tab,
 * are dropped. Exceptions are logged and whatever was built before the failure is returned.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.common.ComplianceUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TabContainers implements LayoutConstants {
	
	private static final Logger LOGGER = Logger.getLogger(TabContainers.class.getName());
	
	public JSONObject getDataModel(Long tabId) {
		// Defaults to body containers (IS_HEADER false) with no compliance joins or product
		// filtering.
		return getDataModel(tabId, false, false);
	}
	
	public JSONObject getDataModel(Long tabId, boolean isHeader, boolean isIntegratedProductContainersOnly) {
		JSONObject containerDataModel = new JSONObject();
		try {			
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
						
			if (isIntegratedProductContainersOnly) 
			{
				selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSContainerVsComponent", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
				selectQuery.addJoin(new Join("ADSTabVsContainer", "ComplianceCategoryCriteria", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 1));
				selectQuery.addJoin(new Join("ADSContainerVsComponent", "ComplianceReportGroup", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2));
				selectQuery.addJoin(new Join("ComplianceReportGroup", "ComplianceReportGroupVsTab", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 1));
				selectQuery.addJoin(new Join("ComplianceReportGroupVsTab", "ComplianceTabs", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 1));
				// ComplianceTabVsProducts is joined only in advanced-configuration mode; its
				// presence in a container's related rows is what turns on the per-product match
				// below.
				if(ComplianceHandler.isComplianceAdvancedConfigurationSupported()){
					selectQuery.addJoin(new Join("ComplianceTabs", "ComplianceTabVsProducts", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 1));
				}
				
			}
			// A null table with "*" selects all columns of every joined table, which the
			// related-row lookups below need.
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));

			Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
			// Header and body containers are read separately; isHeader picks which set.
			c = c.and(new Criteria(Column.getColumn("ADSTabVsContainer", "IS_HEADER"), isHeader, 0));
			selectQuery.setCriteria(c);
			DataObject dO =  CommonUtil.getPersistence().get(selectQuery);
			
			Iterator<Row> it = dO.getRows("ADSTabVsContainer");
			while(it.hasNext()) {
				JSONObject container = new JSONObject();
				Row conRow = it.next();				
				
				if (isIntegratedProductContainersOnly && ComplianceHandler.isIntegratedReportsSupportedOnly()) 
				{
					// Gathers only the rows from every fetched table that relate to this container
					// row.
					DataObject subDataObject = dO.getDataObject(dO.getTableNames(), conRow);

					// A container without a ComplianceReportGroup row would throw here and end the
					// whole loop through the catch.
					Long productId = (Long) subDataObject.getRow("ComplianceReportGroup").get("PRODUCT_ID");
					
					if(!ComplianceUtil.isProductSupported(productId, false))
					{
						continue;
					}
					if (subDataObject.containsTable("ComplianceTabVsProducts")) 
					{
						Row complianceCategoryCriteriaRow = subDataObject.getRow("ComplianceCategoryCriteria");
						Long productID = null;
						
						// The tab's product comes from REPORT_CRITERIA when the category criteria
						// is not the default source configuration and names a supported product;
						// otherwise it falls back to CommonUtil.getProductId(). For example,
						// criteria {"PRODUCT_ID":3} with product 3 supported keeps only containers
						// whose report group PRODUCT_ID is 3.
						if (complianceCategoryCriteriaRow != null && !ComplianceUtil.isDefaultSourceConfiguration(complianceCategoryCriteriaRow)) 
						{
							// REPORT_CRITERIA that is not valid JSON throws, which ends the loop
							// through the catch.
							JSONObject reportCriteria = new JSONObject((String) complianceCategoryCriteriaRow.get("REPORT_CRITERIA"));
							if (reportCriteria.has("PRODUCT_ID") && ComplianceUtil.isProductSupported(reportCriteria.getLong("PRODUCT_ID"), false)) 
							{
								productID = reportCriteria.getLong("PRODUCT_ID");
							}
						}
						if(productID == null)
						{
							productID = CommonUtil.getProductId();
						}
						
						if(  !productId.equals(productID))
						{
							continue;
						}
					}
				}
				
				long containerId = (long) conRow.get("CONTAINER_ID");
				// WIDTH is set before the row columns are copied, so a WIDTH column in the row
				// would replace it.
				container.put("WIDTH", WidgetsHandler.getContainerAttribute(containerId, "WIDTH"));
				
				List<String> columns = conRow.getColumns();
				for(String col : columns) {
					container.put(col, conRow.get(col));
				}
				// getLong throws when PRIORITY_ID is missing or not numeric, which ends the loop;
				// two containers with the same priority keep only the later one.
				containerDataModel.put(String.valueOf(container.getLong("PRIORITY_ID")), container);
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabContainers : ", e );			
		}
		
		return containerDataModel;
	}
}
