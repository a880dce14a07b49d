/*
 * Builds a JSON model of the filters reachable from one container through its components. The
 * query starts at ADSContainerVsComponent, limited to the container, and goes through
 * ADSComponentVsContainerFilter to ADSContainerFilter, sorted by PRIORITY_ID. Each filter row
 * becomes a JSON object of its columns, with DISPLAY_NAME resolved through the resource bundle.
 * That object is stored under the row's PRIORITY_ID, and PRIORITY_ID itself is left out of the
 * object. Errors are logged, and the model built so far is returned.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContainerFilters
{
    private static final Logger LOGGER = Logger.getLogger(ContainerFilters.class.getName());
    
    /**
     * The result maps a priority string to a filter object, and it is empty when the container has
     * no components with filters or when the query fails.
     */
    public JSONObject getDataModel(final Long conId,final ADSResourceBundle rb) {
        final JSONObject filterDataModel = new JSONObject();
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSContainerVsComponent"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSComponentVsContainerFilter", "COMPONENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSComponentVsContainerFilter", "FILTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "FILTER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "DESCRIPTION"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "FILTER_ICON"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "TOOL_TIP_TEXT"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "ONCLICK_FUNC"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "FILTER_VALUE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "PRIORITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerFilter", "IS_DEFAULT"));
            final Criteria criteria = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), (Object)conId, 0);
            // Both joins match on equal column names, COMPONENT_ID and then FILTER_ID, and link
            // the container to its filters through its components.
            final Join componentVsFilterJoin = new Join("ADSContainerVsComponent", "ADSComponentVsContainerFilter", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, 2);
            final Join containerFilterJoin = new Join("ADSComponentVsContainerFilter", "ADSContainerFilter", new String[] { "FILTER_ID" }, new String[] { "FILTER_ID" }, 2);
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(componentVsFilterJoin);
            selectQuery.addJoin(containerFilterJoin);
            // The sort is ascending on PRIORITY_ID. The returned JSON is keyed by priority, so
            // consumers can recover this order from the keys.
            final SortColumn sortColumn = new SortColumn("ADSContainerFilter", "PRIORITY_ID", true);
            selectQuery.addSortColumn(sortColumn);
            final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // A null or empty result skips the loop, leaving the model empty.
            if (dataObject != null && !dataObject.isEmpty()) {
                final Iterator<?> it = dataObject.getRows("ADSContainerFilter");
                while (it.hasNext()) {
                    final JSONObject filter = new JSONObject();
                    final Row filterRow = (Row)it.next();
                    final List<String> columns = (List<String>)filterRow.getColumns();
                    // This default key is used only when the row carries no PRIORITY_ID column.
                    String priorityId = "1";
                    for (final String col : columns) {
                        if (col.equalsIgnoreCase("PRIORITY_ID")) {
                            // Unlike the menu model, the priority is used only as the key and is
                            // not copied into the filter object.
                            priorityId = filterRow.get(col).toString();
                        }
                        else {
                            // DISPLAY_NAME is looked up in the bundle; all other columns are
                            // copied as they are.
                            filter.put(col, col.equalsIgnoreCase("DISPLAY_NAME") ? rb.getString((String)filterRow.get(col)) : filterRow.get(col));
                        }
                    }
                    // Filters with equal PRIORITY_ID overwrite each other, so only the last one
                    // read under a given key remains.
                    filterDataModel.put(priorityId, (Object)filter);
                }
            }
        }
        catch (final Exception e) {
            // Because the exception is caught here, a failure partway through returns the filters
            // gathered before it.
            ContainerFilters.LOGGER.log(Level.SEVERE, "Exception occured while fetching the filters for the container ", e);
        }
        return filterDataModel;
    }
}
