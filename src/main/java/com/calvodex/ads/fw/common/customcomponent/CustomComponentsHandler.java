/*
 * Looks up which custom component is rendered at each render-to slot of a client module, loads the
 * key/value parameters stored for a component mapping, and creates adapter instances by class
 * name. Module lookups and adapters are cached in static maps that live as long as the class. As a
 * result, each module is queried once, and each adapter class is instantiated once and then shared
 * by every caller. Instances come from getInstance; the parameter lookup is static and reads the
 * database on every call.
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
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CustomComponentsHandler {

    /**
     * Module name to a map of render-to value to component name; entries, including empty maps,
     * are never refreshed or removed.
     */
    private static HashMap<String, HashMap<String, String>> customComponents = new HashMap<>();
    /**
     * Adapter instances keyed by the class name they were created from.
     */
    private static Map<String, ComponentAdapter> componentAdapterMap = new HashMap<>();
    private static CustomComponentsHandler instance = null;

    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static CustomComponentsHandler getInstance() throws Exception {
        if (instance == null) {
            instance = new CustomComponentsHandler();
        }
        return instance;
    }

    /**
     * A cache hit skips reflection entirely; on a miss the class is resolved through
     * WhitelistedReflectionHandler, passing the adapter interface name, then instantiated and
     * stored.
     */
    public ComponentAdapter getComponentAdapter(String className) throws Exception {
        ComponentAdapter componentAdapter = null;
        if (componentAdapterMap.containsKey(className)) {
            componentAdapter = componentAdapterMap.get(className);
        } else {
            WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
            Class classObj = whitelistedReflectionHandler.forName(className, "", ComponentAdapter.class.getName());
            // newInstance needs a reachable no-argument constructor; any failure propagates before
            // the map is updated, so the next call retries.
            componentAdapter = (ComponentAdapter) classObj.newInstance();
            componentAdapterMap.put(className, componentAdapter);
        }
        return componentAdapter;
    }

    public static Map<String, String> getComponentParams(long componentMappingId) throws Exception {

        Map<String, String> toReturn = new HashMap<>();

        // Filters parameter rows on COMPONENT_MAPPING_ID against the given id.
        Criteria criteria = new Criteria(Column.getColumn(CustomComponentConstants.ADSCOMPONENTPARAMS.TABLE, CustomComponentConstants.ADSCOMPONENTPARAMS.COMPONENT_MAPPING_ID), componentMappingId, 0);
        Persistence persistence = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject();
        DataObject dataObject = persistence.get(CustomComponentConstants.ADSCOMPONENTPARAMS.TABLE, criteria);

        Iterator<Row> paramItr = dataObject.getRows(CustomComponentConstants.ADSCOMPONENTPARAMS.TABLE);

        // A repeated PARAM_KEY keeps the value of the last row read, and no matching rows give an
        // empty map.
        while (paramItr.hasNext()) {
            Row row = paramItr.next();
            String key = (String) row.get(CustomComponentConstants.ADSCOMPONENTPARAMS.PARAM_KEY);
            String value = (String) row.get(CustomComponentConstants.ADSCOMPONENTPARAMS.PARAM_VALUE);
            toReturn.put(key, value);
        }

        return toReturn;
    }

    public HashMap<String, String> getCustomComponents(String moduleName) throws Exception {
        // Only the first request for a module name queries the database; later ones return the
        // cached map object itself, so a change a caller makes to it is seen by every later
        // caller.
        if (!customComponents.containsKey(moduleName)) {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(CustomComponentConstants.ADSCUSTOMCOMPONENTSMAPPING.TABLE));
            // All columns are selected so the joined render-to rows come back in the DataObject
            // for the lookup inside the loop.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria renderToJoinCriteria = new Criteria(Column.getColumn(CustomComponentConstants.ADSCUSTOMCOMPONENTSMAPPING.TABLE, CustomComponentConstants.ADSCUSTOMCOMPONENTSMAPPING.RENDER_TO_ID), Column.getColumn(CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.TABLE, CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.ID), 0);
            // The inner join keeps only mappings whose RENDER_TO_ID matches a render-to row.
            Join renderToJoin = new Join(CustomComponentConstants.ADSCUSTOMCOMPONENTSMAPPING.TABLE, CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.TABLE, renderToJoinCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(renderToJoin);

            Criteria modulesJoinCriteria = new Criteria(Column.getColumn(CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.TABLE, CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.MODULE_ID), Column.getColumn(CustomComponentConstants.ADSCLIENTMODULES.TABLE, CustomComponentConstants.ADSCLIENTMODULES.MODULE_ID), 0);
            // The module name is part of the join condition, so with the inner join only render-to
            // rows of the named module, and hence only their mappings, survive.
            modulesJoinCriteria = modulesJoinCriteria.and(new Criteria(Column.getColumn(CustomComponentConstants.ADSCLIENTMODULES.TABLE, CustomComponentConstants.ADSCLIENTMODULES.MODULE_NAME), moduleName, 0));
            Join moduleJoin = new Join(CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.TABLE, CustomComponentConstants.ADSCLIENTMODULES.TABLE, modulesJoinCriteria, Join.INNER_JOIN);
            selectQuery.addJoin(moduleJoin);


            Persistence persistence = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject();
            DataObject dataObject = persistence.get(selectQuery);

            Iterator<?> rows = dataObject.getRows(CustomComponentConstants.ADSCUSTOMCOMPONENTSMAPPING.TABLE);
            Row row = null;
            Row renderTo = null;
            HashMap<String, String> components = new HashMap<>();

            while (rows.hasNext()) {
                row = (Row) rows.next();
                // Finds the mapping's render-to row inside the fetched DataObject by matching its
                // ID to the mapping's RENDER_TO_ID, without another query.
                renderTo = dataObject.getRow(CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.TABLE, new Criteria(Column.getColumn(CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.TABLE, CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.ID), row.get(CustomComponentConstants.ADSCUSTOMCOMPONENTSMAPPING.RENDER_TO_ID), 0));
                // Keyed by RENDER_TO, so when two mappings point at slots with the same RENDER_TO
                // value the later row replaces the earlier component.
                components.put((String) renderTo.get(CustomComponentConstants.ADSCUSTOMCOMPONENTSRENDERTO.RENDER_TO), (String) row.get(CustomComponentConstants.ADSCUSTOMCOMPONENTSMAPPING.COMPONENT_NAME));
            }

            // A module with no mappings is cached as an empty map and is not queried again.
            customComponents.put(moduleName, components);
            return components;
        } else {
            return customComponents.get(moduleName);
        }
    }
}
