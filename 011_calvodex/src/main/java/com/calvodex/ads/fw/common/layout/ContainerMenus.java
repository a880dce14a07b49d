/*
 * Builds a JSON model of the menus for one container, keyed by each menu's PRIORITY_ID as a
 * string. getDataModel queries ADSMenu joined to ADSContainerVsMenu for the given container. It
 * copies each mapped menu's selected columns into its own JSON object, with DISPLAY_NAME replaced
 * by text from the resource bundle. It then adds default menus that are not already present and
 * that the layout adapter reports as available.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ContainerMenus implements LayoutConstants
{
    private static final Logger LOGGER;
    
    static {
        LOGGER = Logger.getLogger(ContainerMenus.class.getName());
    }
    
    /**
     * Defaults are added only inside the check for at least one mapping row, so a container with
     * no mapped menus gets an empty object and no defaults.
     */
    public JSONObject getDataModel(final Long conId,final ADSResourceBundle rb) {
        final JSONObject menuDataModel = new JSONObject();
        try {
            final SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMenu"));
            final Criteria containerVsMenuCriteria = new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"), (Object)conId, 0);
            final Join tableJoin = new Join("ADSMenu", "ADSContainerVsMenu", containerVsMenuCriteria, 1);
            selectQuery.addJoin(tableJoin);
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "MENU_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "DESCRIPTION"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "ICON_STYLE"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "TOOL_TIP_TEXT"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "ONCLICK_FUNC"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "PRIORITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMenu", "IS_DEFAULT"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsMenu", "MENU_ID"));
            final DataObject dO = CommonUtil.getPersistence().get(selectQuery);
            // The first pass is driven by the mapping rows rather than by ADSMenu, so each menu it
            // adds is one mapped to this container; its ADSMenu row is then found by MENU_ID
            // within the same result.
            final Iterator<Row> mappedContainers = (Iterator<Row>)dO.getRows("ADSContainerVsMenu");
            if (mappedContainers.hasNext()) {
                final ArrayList<String> existingMenu = new ArrayList<String>();
                while (mappedContainers.hasNext()) {
                    final JSONObject menu = new JSONObject();
                    final Row row = mappedContainers.next();
                    final Criteria rowCriteria = new Criteria(Column.getColumn("ADSMenu", "MENU_ID"), row.get("MENU_ID"), 0);
                    final Row menuRow = dO.getRow("ADSMenu", rowCriteria);
                    final List<String> columns = (List<String>)menuRow.getColumns();
                    for (final String col : columns) {
                        // Only DISPLAY_NAME is treated as a key into the bundle; every other
                        // column value is copied unchanged.
                        menu.put(col, col.equalsIgnoreCase("DISPLAY_NAME") ? rb.getString((String)menuRow.get(col)) : menuRow.get(col));
                    }
                    // Entries are keyed by priority, so two menus sharing a PRIORITY_ID keep only
                    // the later one; for example, two mapped menus with priority 2 leave a single
                    // entry under "2".
                    menuDataModel.put(menu.get("PRIORITY_ID").toString(), (Object)menu);
                    // The names collected here are what the default pass checks, so a default menu
                    // that is already mapped is not added a second time.
                    existingMenu.add(menu.get("NAME").toString());
                }
                // Add default menus not already mapped to the container, if the layout adapter allows them
                final Criteria menuCriteria = new Criteria(Column.getColumn("ADSMenu", "IS_DEFAULT"), (Object)true, 0);
                // The IS_DEFAULT filter runs over the rows already held in dO, not over a fresh
                // query.
                final Iterator<Row> containerVsMenu = (Iterator<Row>)dO.getRows("ADSMenu", menuCriteria);
                while (containerVsMenu.hasNext()) {
                    final JSONObject defaultMenu = new JSONObject();
                    final Row menuRow = containerVsMenu.next();
                    final List<String> columns = (List<String>)menuRow.getColumns();
                    // The name check comes first, so the adapter, fetched from ObjectFactory again
                    // for each row, is consulted only for menus that are not yet present.
                    if (!existingMenu.contains((String)menuRow.get("NAME")) && ((LayoutAdapter)ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS")).isMenuAvailable((String)menuRow.get("NAME"))) {
                        for (final String col2 : columns) {
                            defaultMenu.put(col2, col2.equalsIgnoreCase("DISPLAY_NAME") ? rb.getString((String)menuRow.get(col2)) : menuRow.get(col2));
                        }
                        // A default menu whose PRIORITY_ID matches a menu already in the model
                        // replaces that entry.
                        menuDataModel.put(defaultMenu.get("PRIORITY_ID").toString(), (Object)defaultMenu);
                    }
                }
            }
        }
        catch (final Exception e) {
            // The exception is logged rather than rethrown, so callers receive whatever was built
            // before the failure, possibly an empty object.
            ContainerMenus.LOGGER.log(Level.SEVERE, "Exception occured at ContainerMenus : ", e);
        }
        return menuDataModel;
    }
}
