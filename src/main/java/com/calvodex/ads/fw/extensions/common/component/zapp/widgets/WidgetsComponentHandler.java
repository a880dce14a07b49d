/*
 * Installs, updates and removes an extension's widgets from the widgets manifest in the
 * extension's path, staging all row changes in one DataObject that is written with a single
 * persistence update. For each manifest entry, the code builds an FwWidget, asks WidgetAdapter for
 * its module and sub-widget map, calls preAction, and then creates or updates rows. Each widget's
 * per-module change map, keyed "Added", "Updated" and "Removed", is merged into one map that
 * postAction receives after the database update. Update and remove also gather the SIGMA_UUID of
 * hosted widgets that are going away and cache that list under the extension uid before
 * committing.
 */
package com.calvodex.ads.fw.extensions.common.component.zapp.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.platform.common.zapp.widget.WidgetAdapter;
import com.calvodex.ads.fw.platform.common.zapp.widget.WidgetHandler;
import com.calvodex.ads.fw.platform.common.zapp.widget.constant.FwZAppWidgetConstant;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidget;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidgetModule;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidgetModuleDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetsComponentHandler {

	private static final Logger LOGGER = Logger.getLogger(WidgetsComponentHandler.class.getName());

	/**
	 * Creates a widget for each manifest entry. Each entry must have id, name, description,
	 * locations, mode and source, or getString throws. Because the single update runs after the
	 * loop, a failure on any entry writes nothing.
	 */
	public static void addWidgets(ExtensionPath extensionPath, Long extensionUid) throws Exception {
		JSONObject data = extensionPath.readAsJSONObject(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME);

		JSONArray widgets = data.getJSONArray("widgets");

		DataObject dataObject = DBHandler.getPersistence().constructDataObject();
		WidgetHandler widgetHandler = WidgetHandler.getInstance();
		// Collects module changes from every widget so that postAction runs once, after the
		// commit, with the combined map.
		Map<FwWidgetModule, HashMap<String, List<Row>>> finalModuleSubWidgetRowMap = new HashMap<>();
		for (int i = 0; i < widgets.length(); i++) {

			JSONObject widget = widgets.getJSONObject(i);
			String uid = widget.getString("id");
			JSONObject widgetData = new JSONObject();
			widgetData.put("name", widget.getString("name"));
			widgetData.put("description", widget.getString("description"));
			// The manifest stores locations as a string holding JSON array text, which is parsed
			// here. Text that is not a JSON array throws JSONException.
			widgetData.put("locations", new JSONArray(widget.getString("locations")));
			widgetData.put("isDevelopmentMode", false);

			final String newMode = widget.getString("mode");

			// For SIGMA_HOSTED, source names a file inside the widget's folder: id "1001" and
			// source "app.zip" give location "1001/app.zip" where the separator is "/". Any other
			// mode uses source as the widget's URL.
			if (newMode.equals(FwZAppWidgetConstant.WidgetMode.SIGMA_HOSTED.name())) {

				String location = widget.getString("id") + File.separator + widget.getString("source");
				JSONObject fileObject = new JSONObject().put("FILE_STREAM", extensionPath.getInputStream(location))
						.put("FILE_NAME", widget.getString("source"));
				// The stream and file name are always set, but FILE_PATH is added only when the
				// extension path resolves one.
				if (extensionPath.getFilePath(location) != null) {
					fileObject.put("FILE_PATH", extensionPath.getFilePath(location));
				}

				widgetData.put("widgetFile", fileObject);

			} else {
				widgetData.put("url", widget.getString("source"));
			}

			FwWidget fwWidget = new FwWidget(widgetData);

			Map<String, Map<String, FwWidgetModuleDetail>> moduleSubWidgetMap = WidgetAdapter.getInstance()
					.getModuleVsSubWidgetMap(fwWidget, true);

			// preAction receives the same sub-widget map that createWidget then uses, so it runs
			// before any rows are built.
			WidgetHandler.getInstance().preAction(fwWidget, moduleSubWidgetMap, true);

			Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap = WidgetAdapter.getInstance()
					.createWidget(dataObject, fwWidget, moduleSubWidgetMap);

			Row widgetRow = fwWidget.getWidgetRow();
			// Links the new widget's UNIQUE_ID to the extension and the manifest id. The link row
			// goes into the same DataObject, so it commits together with the widget rows.
			Row extensionsVsWidgetsRow = WidgetsComponentUtil.getFwExtensionsVsWidgetsRow(extensionUid, uid,
					widgetRow.get("UNIQUE_ID"));
			dataObject.addRow(extensionsVsWidgetsRow);
			concatModuleSubWidgetRowMap(moduleSubWidgetRowMap, finalModuleSubWidgetRowMap);

		}
		// If this update throws, postAction is never reached.
		DBHandler.getPersistence().update(dataObject);
		widgetHandler.postAction(finalModuleSubWidgetRowMap);
	}

	/**
	 * Reconciles installed widgets with the manifest. Entries whose id matches an installed widget
	 * are updated in place, unknown ids are created, and installed widgets missing from the
	 * manifest are removed. Manifest ids must parse with Long.valueOf, or NumberFormatException is
	 * thrown.
	 */
	public static void updateWidgets(ExtensionPath extensionPath, Long extensionUid) throws Exception {
		JSONObject data = extensionPath.readAsJSONObject(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME);

		DataObject dataObject = WidgetsComponentUtil.getInstalledWidgetsDO(extensionUid);

		// Maps each link row's UUID to its related FwWidgets row. The loop below looks up this map
		// with the manifest id parsed as a Long.
		Iterator<?> rows = dataObject.getRows("FwExtensionsVsWidgets");
		Map<Long, Row> installedWidgets = new HashMap<>();
		List<String> sigmaToBeDeletedWidgets = new ArrayList<>();
		Map<FwWidgetModule, HashMap<String, List<Row>>> finalModuleSubWidgetRowMap = new HashMap<>();
		WidgetHandler widgetHandler = WidgetHandler.getInstance();

		while (rows.hasNext()) {
			Row widgetsVsExtensionRow = (Row) rows.next();
			Row widgetsRow = dataObject.getRow("FwWidgets", widgetsVsExtensionRow);
			installedWidgets.put((Long) widgetsVsExtensionRow.get("UUID"), widgetsRow);
		}

		JSONArray widgets = data.getJSONArray("widgets");

		for (int i = 0; i < widgets.length(); i++) {

			JSONObject widget = widgets.getJSONObject(i);
			String uid = widget.getString("id");

			String mode = widget.getString("mode");

			JSONObject widgetData = new JSONObject();
			widgetData.put("name", widget.getString("name"));
			widgetData.put("description", widget.getString("description"));
			widgetData.put("locations", new JSONArray(widget.getString("locations")));
			widgetData.put("isDevelopmentMode", false);

			// A null result means the entry is not installed yet, which selects the create branch
			// below.
			Row widgetRow = installedWidgets.get(Long.valueOf(uid));

			if (mode.equals(FwZAppWidgetConstant.WidgetMode.SIGMA_HOSTED.name())) {

				String location = widget.getString("id") + File.separator + widget.getString("source");
				JSONObject fileObject = new JSONObject().put("FILE_STREAM", extensionPath.getInputStream(location))
						.put("FILE_NAME", widget.getString("source"));

				if (extensionPath.getFilePath(location) != null) {
					fileObject.put("FILE_PATH", extensionPath.getFilePath(location));
				}
				widgetData.put("widgetFile", fileObject);
			} else {
				widgetData.put("url", widget.getString("source"));
			}
			FwWidget fwWidget = new FwWidget(widgetData);

			Map<String, Map<String, FwWidgetModuleDetail>> moduleSubWidgetMap = WidgetAdapter.getInstance()
					.getModuleVsSubWidgetMap(fwWidget, true);
			WidgetHandler.getInstance().preAction(fwWidget, moduleSubWidgetMap, true);
			Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap;

			if (widgetRow != null) {

				String existingMode = (String) widgetRow.get("WIDGET_MODE");

				// Only a switch from SIGMA_HOSTED to EXTERNAL_URL_HOSTED queues the old hosted
				// widget's SIGMA_UUID for deletion. Any other mode change queues nothing.
				if (existingMode.equals(FwZAppWidgetConstant.WidgetMode.SIGMA_HOSTED.name())
						&& mode.equals(FwZAppWidgetConstant.WidgetMode.EXTERNAL_URL_HOSTED.name())) {
					sigmaToBeDeletedWidgets.add((String) widgetRow.get("SIGMA_UUID"));
				}

				// Carrying over the existing UNIQUE_ID makes updateWidget act on the installed row
				// instead of a new one.
				fwWidget.setId((Long) widgetRow.get("UNIQUE_ID"));

				moduleSubWidgetRowMap = WidgetAdapter.getInstance().updateWidget(dataObject, fwWidget, moduleSubWidgetMap,
						false);
			} else {

				moduleSubWidgetRowMap = WidgetAdapter.getInstance().createWidget(dataObject, fwWidget, moduleSubWidgetMap);
				widgetRow = fwWidget.getWidgetRow();
				Row extensionsVsWidgetsRow = WidgetsComponentUtil.getFwExtensionsVsWidgetsRow(extensionUid, uid,
						widgetRow.get("UNIQUE_ID"));
				dataObject.addRow(extensionsVsWidgetsRow);

			}

			concatModuleSubWidgetRowMap(moduleSubWidgetRowMap, finalModuleSubWidgetRowMap);

			// Dropping each handled id leaves only widgets absent from the manifest in
			// installedWidgets, and those are removed by the next loop.
			installedWidgets.remove(Long.valueOf(uid));
		}

		// For each leftover widget, its module detail rows are gathered as "Removed" and its
		// FwWidgets row is deleted from the DataObject. A SIGMA_HOSTED widget also adds its
		// SIGMA_UUID to the cached list.
		for (Row widgetRow : installedWidgets.values()) {
			Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap = removeWidgets(widgetRow,
					sigmaToBeDeletedWidgets, dataObject);
			concatModuleSubWidgetRowMap(moduleSubWidgetRowMap, finalModuleSubWidgetRowMap);
			dataObject.deleteRow(widgetRow);
		}
		// The list is cached under the extension uid with the widgets-cache TTL, even when it is
		// empty. A null return from put counts as failure and throws before the database update,
		// so no row change is committed.
		Object cacheData = CacheHandler.put(extensionUid.toString(), sigmaToBeDeletedWidgets,
				WidgetsComponentUtil.getTtlForWidgetsCache());

		if (cacheData == null) {
			throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, "Error while adding extension data to cache");
		}

		DBHandler.getPersistence().update(dataObject);
		widgetHandler.postAction(finalModuleSubWidgetRowMap);
	}

	/**
	 * Removes every widget of the extension. Module detail rows and SIGMA_UUIDs are collected
	 * first, then all FwWidgets rows are deleted, the list is cached, and the update is committed
	 * before postAction runs.
	 */
	public static void removeWidgets(Long extensionUid) throws Exception {

		DataObject dataObject = WidgetsComponentUtil.getInstalledWidgetsDO(extensionUid);

		List<String> sigmaToBeDeletedWidgets = new ArrayList<>();

		Iterator<?> widgetRows = dataObject.getRows("FwWidgets");

		Map<FwWidgetModule, HashMap<String, List<Row>>> finalModuleSubWidgetRowMap = new HashMap<>();

		while (widgetRows.hasNext()) {
			Row widgetsRow = (Row) widgetRows.next();
			Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap = removeWidgets(widgetsRow,
					sigmaToBeDeletedWidgets, dataObject);
			concatModuleSubWidgetRowMap(moduleSubWidgetRowMap, finalModuleSubWidgetRowMap);
		}

		// A null criteria deletes all FwWidgets rows in this DataObject. The detail rows were read
		// before this step because the loop above reads from the same DataObject.
		dataObject.deleteRows("FwWidgets", (Criteria) null);

		Object cacheData = CacheHandler.put(extensionUid.toString(), sigmaToBeDeletedWidgets,
				WidgetsComponentUtil.getTtlForWidgetsCache());
		if (cacheData == null) {
			throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, "Error while adding extension data to cache");
		}

		DBHandler.getPersistence().update(dataObject);
		WidgetHandler.getInstance().postAction(finalModuleSubWidgetRowMap);

	}

	/**
	 * Reads one widget's module details and returns them per module under "Removed". It also
	 * appends the SIGMA_UUID of a hosted widget to the shared list. It deletes nothing itself;
	 * callers delete the widget row afterwards.
	 */
	private static Map<FwWidgetModule, HashMap<String, List<Row>>> removeWidgets(Row widgetRow,
			List<String> sigmaToBeDeletedWidgets, DataObject dataObject) throws Exception {

		String mode = (String) widgetRow.get("WIDGET_MODE");
		if (mode.equals(FwZAppWidgetConstant.WidgetMode.SIGMA_HOSTED.name())) {
			sigmaToBeDeletedWidgets.add((String) widgetRow.get("SIGMA_UUID"));
		}

		// comparator 0 is the equality match
		Criteria criteria = new Criteria(new Column("FwSigmaWidgetModuleDetails", "WIDGET_UID"),
				(Long) widgetRow.get("UNIQUE_ID"), 0);
		// Selects FwWidgetModules rows through a column of the FwSigmaWidgetModuleDetails table,
		// matching this widget's UNIQUE_ID.
		Iterator<?> widgetModuleRows = dataObject.getRows("FwWidgetModules", criteria);

		Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap = new HashMap<>();

		while (widgetModuleRows.hasNext()) {
			Row widgetModuleRow = (Row) widgetModuleRows.next();
			FwWidgetModule module = new FwWidgetModule(widgetModuleRow);

			// Returns the detail rows in the DataObject that are related to this module row.
			Iterator<?> widgetDetailRows = dataObject.getRows("FwSigmaWidgetModuleDetails", widgetModuleRow);
			List<Row> removedList = new ArrayList<>();
			while (widgetDetailRows.hasNext()) {
				Row moduleDetailsRow = (Row) widgetDetailRows.next();
				removedList.add(moduleDetailsRow);
			}

			HashMap<String, List<Row>> widgetMap = new HashMap<>();
			widgetMap.put("Removed", removedList);

			moduleSubWidgetRowMap.put(module, widgetMap);

		}
		return moduleSubWidgetRowMap;

	}

	/**
	 * Merges one widget's change map into the accumulated map. For a module not seen before, the
	 * widget's own HashMap is stored as is, so later merges append into its lists. For a known
	 * module, the lists are appended and any missing key gets an empty list. Example: module M
	 * first gives {"Added":[r1]}, and a second widget gives {"Updated":[r2]}. M then ends up as
	 * {"Added":[r1],"Updated":[r2],"Removed":[]}.
	 */
	private static void concatModuleSubWidgetRowMap(Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap,
			Map<FwWidgetModule, HashMap<String, List<Row>>> finalModuleSubWidgetRowMap) throws Exception {

		for (Map.Entry<FwWidgetModule, HashMap<String, List<Row>>> entry : moduleSubWidgetRowMap.entrySet()) {

			FwWidgetModule module = entry.getKey();

			HashMap<String, List<Row>> currentMapWidget = entry.getValue();
			// A key absent from the widget's map yields an empty list, so the merges below always
			// have a list to add.
			List<Row> addedList = currentMapWidget.getOrDefault("Added", new ArrayList<Row>());

			List<Row> updatedList = currentMapWidget.getOrDefault("Updated", new ArrayList<Row>());

			List<Row> deletedList = currentMapWidget.getOrDefault("Removed", new ArrayList<Row>());

			HashMap<String, List<Row>> finalMapWidget = finalModuleSubWidgetRowMap.get(module);

			if (finalMapWidget != null) {

				List<Row> finalAddedList = finalMapWidget.computeIfAbsent("Added", key -> new ArrayList<Row>());
				List<Row> finalUpdatedList = finalMapWidget.computeIfAbsent("Updated", key -> new ArrayList<Row>());
				List<Row> finalDeletedList = finalMapWidget.computeIfAbsent("Removed", key -> new ArrayList<Row>());

				finalAddedList.addAll(addedList);
				finalUpdatedList.addAll(updatedList);
				finalDeletedList.addAll(deletedList);
			} else {
				finalModuleSubWidgetRowMap.put(module, currentMapWidget);
			}

		}

	}
}
