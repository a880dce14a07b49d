/*
 * Looks up, for one client module, which custom component is mapped to each render target.
 * getCustomComponents joins the mapping table to its render-to table, and that table to the
 * modules table restricted to the given module name. It reads the result through the persistence
 * object supplied by ObjectFactory and returns a map from each RENDER_TO value to its
 * COMPONENT_NAME.
 */
package com.calvodex.ads.fw.common.customcomponent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomComponentsHandler {

	public Map getCustomComponents(final String moduleName) throws Exception {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSCustomComponentsMapping"));
		// Selecting "*" with no table brings in the columns of every joined table, so render-to
		// rows are in the DataObject for the lookup in the loop.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		final Criteria renderToJoinCriteria = new Criteria(Column.getColumn("ADSCustomComponentsMapping", "RENDER_TO_ID"), Column.getColumn("ADSCustomComponentsRenderTo", "ID"), 0);
		final Join renderToJoin = new Join("ADSCustomComponentsMapping", "ADSCustomComponentsRenderTo", renderToJoinCriteria, 2);
		selectQuery.addJoin(renderToJoin);
		Criteria modulesJoinCriteria = new Criteria(Column.getColumn("ADSCustomComponentsRenderTo", "MODULE_ID"), Column.getColumn("ADSClientModules", "MODULE_ID"), 0);
		// The module-name match is part of the second join's criteria, alongside the MODULE_ID
		// equality, rather than set as the query's own criteria.
		modulesJoinCriteria = modulesJoinCriteria.and(new Criteria(Column.getColumn("ADSClientModules", "MODULE_NAME"), moduleName, 0));
		final Join moduleJoin = new Join("ADSCustomComponentsRenderTo", "ADSClientModules", modulesJoinCriteria, 2);
		selectQuery.addJoin(moduleJoin);

		final Persistence persistence = (Persistence)ObjectFactory.getInstance().getDBAdapter().getPersistenceObject();
		final DataObject dataObject = persistence.get(selectQuery);
		final Iterator<?> rows = dataObject.getRows("ADSCustomComponentsMapping");

		final HashMap<String, String> customComponents = new HashMap<String, String>();

		while (rows.hasNext()) {
			final Row row = (Row)rows.next();
			// The render-to row is found in the DataObject already fetched, by matching its ID to
			// this mapping row's RENDER_TO_ID, so no further query runs per row.
			final Row renderTo = dataObject.getRow("ADSCustomComponentsRenderTo", new Criteria(Column.getColumn("ADSCustomComponentsRenderTo", "ID"), row.get("RENDER_TO_ID"), 0));
			// When two mapping rows share a RENDER_TO value, the later row in iteration order
			// replaces the earlier one; no matching rows gives an empty map.
			customComponents.put((String)renderTo.get("RENDER_TO"), (String)row.get("COMPONENT_NAME"));

		}
		return customComponents;

	}

}
