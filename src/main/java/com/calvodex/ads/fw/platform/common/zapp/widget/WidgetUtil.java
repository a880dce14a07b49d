package com.calvodex.ads.fw.platform.common.zapp.widget;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.platform.common.zapp.widget.error.PlatformException;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of the widget tables: FwWidgets, their locations (FwSigmaWidgetModuleDetails) and the
 * modules the locations point at (FwWidgetModules).
 */
public class WidgetUtil
{
	/**
	 * Folder, under the server home, that holds the files of hosted widgets, one sub folder per
	 * widget SIGMA_UUID.
	 */
	private static final String HOSTED_WIDGETS_FOLDER = "widgets";

	/**
	 * Loads the given widgets with their location rows and the module rows of those locations.
	 */
	public static DataObject getWidgetDO(Long[] widgetIds) throws DataAccessException
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwWidgets"));
		// LEFT joins, so a widget with no locations is still returned, just without location rows.
		selectQuery.addJoin(new Join("FwWidgets", "FwSigmaWidgetModuleDetails", new String[]{"UNIQUE_ID"}, new String[]{"WIDGET_UID"}, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwSigmaWidgetModuleDetails", "FwWidgetModules", new String[]{"MODULE_UID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwWidgets", "UNIQUE_ID"), widgetIds, QueryConstants.IN));
		selectQuery.addSelectColumn(Column.getColumn("FwWidgets", "*"));
		selectQuery.addSelectColumn(Column.getColumn("FwSigmaWidgetModuleDetails", "*"));
		selectQuery.addSelectColumn(Column.getColumn("FwWidgetModules", "*"));
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * The locations of a widget as a JSON array of {module, name, url, options}, the same form a
	 * widget is created from.
	 */
	public static JSONArray getLocations(DataObject widgetDO, Row widgetRow) throws DataAccessException
	{
		JSONArray locations = new JSONArray();
		Iterator<?> detailRows = widgetDO.getRows("FwSigmaWidgetModuleDetails",
				new Criteria(Column.getColumn("FwSigmaWidgetModuleDetails", "WIDGET_UID"), widgetRow.get("UNIQUE_ID"), QueryConstants.EQUAL));
		while (detailRows.hasNext())
		{
			Row detailRow = (Row) detailRows.next();
			Row moduleRow = widgetDO.getRow("FwWidgetModules",
					new Criteria(Column.getColumn("FwWidgetModules", "UNIQUE_ID"), detailRow.get("MODULE_UID"), QueryConstants.EQUAL));
			// A location whose module row was not loaded is left out instead of failing the whole
			// list.
			if (moduleRow == null)
			{
				continue;
			}
			JSONObject location = new JSONObject();
			// The keys match what FwWidgetModuleDetail reads, so this array can be passed back to
			// create or update the widget. Options come back as the stored text, not as a JSON
			// object.
			location.put("module", moduleRow.get("NAME"));
			location.put("name", detailRow.get("NAME"));
			location.put("url", detailRow.get("URL"));
			location.put("options", detailRow.get("OPTIONS"));
			locations.put(location);
		}
		return locations;
	}

	/**
	 * The FwWidgetModules row of the named module; an unknown module is an invalid widget location.
	 */
	public static Row getModuleRow(String moduleName) throws DataAccessException
	{
		DataObject moduleDO = CommonUtil.getPersistence().get("FwWidgetModules",
				new Criteria(Column.getColumn("FwWidgetModules", "NAME"), moduleName, QueryConstants.EQUAL));
		if (moduleDO.isEmpty())
		{
			// Callers therefore never get null from this overload.
			throw new PlatformException(ADSInternalError.ILLEGAL_ARGUMENT, "Unknown widget module: " + moduleName);
		}
		return moduleDO.getRow("FwWidgetModules");
	}

	/**
	 * The FwWidgetModules row with the given id, or null.
	 */
	public static Row getModuleRow(Long moduleId) throws DataAccessException
	{
		DataObject moduleDO = CommonUtil.getPersistence().get("FwWidgetModules",
				new Criteria(Column.getColumn("FwWidgetModules", "UNIQUE_ID"), moduleId, QueryConstants.EQUAL));
		// Unlike the by-name overload, a missing module yields null rather than an exception.
		return moduleDO.isEmpty() ? null : moduleDO.getRow("FwWidgetModules");
	}

	/**
	 * Folder holding the files of the hosted widget with this SIGMA_UUID.
	 */
	public static File getHostedWidgetFolder(String sigmaUuid)
	{
		// The uuid is joined into the path as given. storeHostedWidget checks that the file name
		// stays inside this folder.
		return new File(System.getProperty("server.home") + File.separator + HOSTED_WIDGETS_FOLDER + File.separator + sigmaUuid);
	}
}
