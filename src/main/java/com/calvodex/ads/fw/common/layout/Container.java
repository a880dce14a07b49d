/*
 * Loads layout container data from the persistence layer. getDataModel selects one container by
 * id, left-joined to its component mapping and its module. It copies the container row's columns
 * into a JSON object and adds the module name under MODULE_NAME. getContainerId finds a container
 * by name within a layout. Both methods log any exception instead of throwing it, and return a
 * fallback: the object as filled so far, or 0.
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

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Container implements LayoutConstants {
	private static final Logger LOGGER = Logger.getLogger(Container.class.getName());

	public JSONObject getDataModel(Long conId) {

		JSONObject containerDataModel = new JSONObject();
		try {

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
			// Left joins keep the container row even when it has no component mapping or module.
			selectQuery.addJoin(new Join("ADSLayoutContainers", "ADSContainerVsComponent", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSContainerVsComponent", "ADSLayoutModules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "WIDTH"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "HEIGHT"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "IS_CUSTOMIZABLE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "ICON_STYLE"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "SHOW_HEADER"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "HELP_TOOLTIP_TEXT"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "HELP_TOOLTIP_REDIRECT"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "IS_TRANSLATION_NEEDED"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "IS_DEFAULT"));
			selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "MODULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModules", "MODULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModules", "NAME"));

			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
			selectQuery.setCriteria(c);

			DataObject dO = CommonUtil.getPersistence().get(selectQuery);

			// An exception from here on is logged, and the object is returned with whatever keys
			// were already put.
			Row conRow = dO.getRow("ADSLayoutContainers");

			List<String> columns = conRow.getColumns();
			for (String col : columns) {
				// Each column becomes a key of the same name; org.json's put with a null value
				// drops the key, so unset columns are absent.
				containerDataModel.put(col, conRow.get(col));
			}
			Row moduleRow = dO.getRow("ADSLayoutModules");
			// A container with no mapped module gets no MODULE_NAME key.
			if (moduleRow != null) {
				containerDataModel.put("MODULE_NAME", moduleRow.get("NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Container : ", e);
		}
		return containerDataModel;
	}

	/**
	 * Returns 0 whenever the lookup fails, including when no row matches, because every exception
	 * is caught and logged; with several matches the first row's id is returned.
	 */
	public static long getContainerId(String conName, long layoutId) {

		long containerId = 0;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"), conName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
			Row r = dataobject.getFirstRow("ADSLayoutContainers");
			// If CONTAINER_ID is null, the unboxing throws, the exception is caught, and the
			// result stays 0.
			containerId = (Long) r.get("CONTAINER_ID");

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Container : ", e);
		}

		return containerId;
	}
}
