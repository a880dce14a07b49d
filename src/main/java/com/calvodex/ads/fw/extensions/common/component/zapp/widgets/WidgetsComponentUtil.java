/*
 * Static helpers for the widget component: a fixed cache lifetime, deletion of the widgets whose
 * UUIDs are cached under an extension UId, an in-memory link row between an installed extension
 * and a widget, and a joined query that loads an extension's installed widgets with their module
 * details.
 */
package com.calvodex.ads.fw.extensions.common.component.zapp.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.platform.common.zapp.widget.WidgetAdapter;

import java.util.List;
import java.util.logging.Logger;

public class WidgetsComponentUtil {

    private static final Logger LOGGER = Logger.getLogger(WidgetsComponentUtil.class.getName());

    public static Long getTtlForWidgetsCache() {
        return WidgetsComponentConstants.FIVE_MINUTES_IN_SECONDS;
    }

    public static void removeWidgetsFromCache(Long extensionUid) {

        // The cache key is the UId's decimal string, so 42 becomes "42", and a non-list value
        // throws ClassCastException at the cast.
        List<String> deleteList = (List<String>) CacheHandler.get(String.valueOf(extensionUid));

        // Each listed UUID is deleted through WidgetAdapter, but the cache entry itself is left in
        // place; a missing or empty list does nothing.
        if (deleteList != null && deleteList.size() > 0) {

            for (String appUUid : deleteList) {

                WidgetAdapter.getInstance().deleteWidget(appUUid);
            }
        }

    }

    public static Row getFwExtensionsVsWidgetsRow(Long extensionUId, String uid, Object widgetId) {
        // Nothing is persisted here; the row only holds the installed extension id, the widget id
        // and the UUID.
        Row extensionsVsWidgetsRow = new Row("FwExtensionsVsWidgets");
        extensionsVsWidgetsRow.set("INSTALLED_EXTENSION_ID", extensionUId);
        extensionsVsWidgetsRow.set("WIDGET_ID", widgetId);
        extensionsVsWidgetsRow.set("UUID", uid);
        return extensionsVsWidgetsRow;
    }

    public static DataObject getInstalledWidgetsDO(Long extensionId) throws DataAccessException {
        // Starting from FwWidgets, the query joins module details on UNIQUE_ID to WIDGET_UID, then
        // widget modules on MODULE_UID to UNIQUE_ID.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable ("FwWidgets"));

        Join appModuleDOJoin = new Join("FwWidgets", "FwSigmaWidgetModuleDetails", new String[]{"UNIQUE_ID"}, new String[]{"WIDGET_UID"}, 1);

        Join eventModuleJoin = new Join("FwSigmaWidgetModuleDetails", "FwWidgetModules", new String[]{"MODULE_UID"}, new String[]{"UNIQUE_ID"}, 1);

        selectQuery.addJoin(appModuleDOJoin);
        selectQuery.addJoin(eventModuleJoin);

        // This join to the link table lets the criteria below limit the results to widgets linked
        // to one installed extension.
        Join extensionVsAppJoin = new Join("FwWidgets", "FwExtensionsVsWidgets", new String[]{"UNIQUE_ID"}, new String[]{"WIDGET_ID"}, 1);

        selectQuery.addJoin(extensionVsAppJoin);

        selectQuery.setCriteria(new Criteria(Column.getColumn("FwExtensionsVsWidgets", "INSTALLED_EXTENSION_ID"), extensionId, 0));

        // Only the columns listed here are requested from the four tables.
        selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "DESCRIPTION"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "SIGMA_UUID"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "PORTAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "WIDGET_MODE"));

        selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "WIDGET_UID"));
        selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "OPTIONS"));
        selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "MODULE_UID"));
        selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "URL"));

        selectQuery.addSelectColumn(Column.getColumn("FwExtensionsVsWidgets", "INSTALLED_EXTENSION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwExtensionsVsWidgets", "WIDGET_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwExtensionsVsWidgets", "UUID"));

        selectQuery.addSelectColumn(Column.getColumn("FwWidgetModules", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgetModules", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgetModules", "CLASS"));
        selectQuery.addSelectColumn(Column.getColumn("FwWidgetModules", "DISPLAY_NAME"));

        // Errors from the persistence layer propagate to the caller as DataAccessException.
        return CommonUtil.getPersistence().get(selectQuery);
    }
}
