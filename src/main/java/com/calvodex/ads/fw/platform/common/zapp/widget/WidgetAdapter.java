package com.calvodex.ads.fw.platform.common.zapp.widget;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionError;
import com.calvodex.ads.fw.platform.common.zapp.widget.constant.FwZAppWidgetConstant.WidgetMode;
import com.calvodex.ads.fw.platform.common.zapp.widget.error.PlatformException;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidget;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidgetModule;
import com.calvodex.ads.fw.platform.common.zapp.widget.model.FwWidgetModuleDetail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the rows of a widget (FwWidgets) and of its locations (FwSigmaWidgetModuleDetails) into a
 * DataObject, and keeps the files of hosted widgets. The returned maps give, per module, the
 * location rows "Added", "Updated" and "Removed".
 */
public class WidgetAdapter
{
	private static final Logger LOGGER = Logger.getLogger(WidgetAdapter.class.getName());

	private static final WidgetAdapter INSTANCE = new WidgetAdapter();

	public static WidgetAdapter getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Groups the widget's locations by module name, then by sub widget name. With validate set, a
	 * location given twice for the same module is refused.
	 */
	public Map<String, Map<String, FwWidgetModuleDetail>> getModuleVsSubWidgetMap(FwWidget widget, boolean validate)
	{
		Map<String, Map<String, FwWidgetModuleDetail>> moduleSubWidgetMap = new LinkedHashMap<>();
		JSONArray locations = widget.getWidgetLocations();
		for (int i = 0; i < locations.length(); i++)
		{
			FwWidgetModuleDetail detail = new FwWidgetModuleDetail(locations.getJSONObject(i));
			Map<String, FwWidgetModuleDetail> subWidgets = moduleSubWidgetMap.computeIfAbsent(detail.getModuleName(), key -> new LinkedHashMap<>());
			if (validate && subWidgets.containsKey(detail.getName()))
			{
				throw new PlatformException(ADSInternalError.ILLEGAL_ARGUMENT, "Duplicate widget location " + detail.getName() + " in module " + detail.getModuleName());
			}
			subWidgets.put(detail.getName(), detail);
		}
		return moduleSubWidgetMap;
	}

	public Map<FwWidgetModule, HashMap<String, List<Row>>> createWidget(DataObject dataObject, FwWidget widget,
			Map<String, Map<String, FwWidgetModuleDetail>> moduleSubWidgetMap) throws Exception
	{
		Row widgetRow = new Row("FwWidgets");
		setWidgetColumns(widgetRow, widget);
		if (widget.getWidgetMode() == WidgetMode.SIGMA_HOSTED)
		{
			String sigmaUuid = UUID.randomUUID().toString();
			storeHostedWidget(sigmaUuid, widget);
			widgetRow.set("SIGMA_UUID", sigmaUuid);
			widget.setSigmaUuid(sigmaUuid);
		}
		dataObject.addRow(widgetRow);
		widget.setWidgetRow(widgetRow);

		Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap = new HashMap<>();
		for (Map.Entry<String, Map<String, FwWidgetModuleDetail>> entry : moduleSubWidgetMap.entrySet())
		{
			FwWidgetModule module = new FwWidgetModule(WidgetUtil.getModuleRow(entry.getKey()));
			List<Row> added = getChanges(moduleSubWidgetRowMap, module, "Added");
			for (FwWidgetModuleDetail detail : entry.getValue().values())
			{
				added.add(addModuleDetailRow(dataObject, widgetRow.get("UNIQUE_ID"), module, detail));
			}
		}
		return moduleSubWidgetRowMap;
	}

	/**
	 * Updates the widget row with id widget.getId() held in dataObject, and its locations: kept
	 * locations are updated, missing ones deleted and new ones added. With persist set the
	 * DataObject is saved here; otherwise the caller saves it.
	 */
	public Map<FwWidgetModule, HashMap<String, List<Row>>> updateWidget(DataObject dataObject, FwWidget widget,
			Map<String, Map<String, FwWidgetModuleDetail>> moduleSubWidgetMap, boolean persist) throws Exception
	{
		Row widgetRow = dataObject.getRow("FwWidgets", new Criteria(Column.getColumn("FwWidgets", "UNIQUE_ID"), widget.getId(), QueryConstants.EQUAL));
		if (widgetRow == null)
		{
			throw new PlatformException(ADSInternalError.RESOURCE_NOT_FOUND, "Widget not found: " + widget.getId());
		}
		String oldMode = (String) widgetRow.get("WIDGET_MODE");
		String oldSigmaUuid = (String) widgetRow.get("SIGMA_UUID");
		setWidgetColumns(widgetRow, widget);
		if (widget.getWidgetMode() == WidgetMode.SIGMA_HOSTED)
		{
			// A widget that stays hosted keeps its SIGMA_UUID; its files are replaced.
			String sigmaUuid = WidgetMode.SIGMA_HOSTED.name().equals(oldMode) && oldSigmaUuid != null ? oldSigmaUuid : UUID.randomUUID().toString();
			storeHostedWidget(sigmaUuid, widget);
			widgetRow.set("SIGMA_UUID", sigmaUuid);
			widget.setSigmaUuid(sigmaUuid);
		}
		else
		{
			widgetRow.set("SIGMA_UUID", null);
		}
		dataObject.updateRow(widgetRow);
		widget.setWidgetRow(widgetRow);

		Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap = new HashMap<>();
		Set<String> keptLocations = new HashSet<>();
		List<Row> removedRows = new ArrayList<>();
		Iterator<?> detailRows = dataObject.getRows("FwSigmaWidgetModuleDetails",
				new Criteria(Column.getColumn("FwSigmaWidgetModuleDetails", "WIDGET_UID"), widget.getId(), QueryConstants.EQUAL));
		while (detailRows.hasNext())
		{
			Row detailRow = (Row) detailRows.next();
			Long moduleId = (Long) detailRow.get("MODULE_UID");
			Row moduleRow = dataObject.getRow("FwWidgetModules", new Criteria(Column.getColumn("FwWidgetModules", "UNIQUE_ID"), moduleId, QueryConstants.EQUAL));
			FwWidgetModule module = new FwWidgetModule(moduleRow != null ? moduleRow : WidgetUtil.getModuleRow(moduleId));
			String name = (String) detailRow.get("NAME");
			Map<String, FwWidgetModuleDetail> subWidgets = moduleSubWidgetMap.get(module.getName());
			FwWidgetModuleDetail detail = subWidgets == null ? null : subWidgets.get(name);
			if (detail != null)
			{
				detailRow.set("URL", detail.getUrl());
				detailRow.set("OPTIONS", detail.getOptions());
				dataObject.updateRow(detailRow);
				getChanges(moduleSubWidgetRowMap, module, "Updated").add(detailRow);
				keptLocations.add(module.getName() + '\u0000' + name);
			}
			else
			{
				removedRows.add(detailRow);
				getChanges(moduleSubWidgetRowMap, module, "Removed").add(detailRow);
			}
		}
		for (Row removedRow : removedRows)
		{
			dataObject.deleteRow(removedRow);
		}

		for (Map.Entry<String, Map<String, FwWidgetModuleDetail>> entry : moduleSubWidgetMap.entrySet())
		{
			FwWidgetModule module = null;
			for (FwWidgetModuleDetail detail : entry.getValue().values())
			{
				if (keptLocations.contains(entry.getKey() + '\u0000' + detail.getName()))
				{
					continue;
				}
				if (module == null)
				{
					module = new FwWidgetModule(WidgetUtil.getModuleRow(entry.getKey()));
				}
				getChanges(moduleSubWidgetRowMap, module, "Added").add(addModuleDetailRow(dataObject, widget.getId(), module, detail));
			}
		}

		if (persist)
		{
			DBHandler.getPersistence().update(dataObject);
		}
		return moduleSubWidgetRowMap;
	}

	/**
	 * Deletes the files of the hosted widget with this SIGMA_UUID.
	 */
	public void deleteWidget(String sigmaUuid)
	{
		if (sigmaUuid == null)
		{
			return;
		}
		try
		{
			deleteFolder(WidgetUtil.getHostedWidgetFolder(sigmaUuid).toPath());
			LOGGER.info("Deleted hosted widget " + sigmaUuid);
		}
		catch (IOException e)
		{
			throw new PlatformException(ExtensionError.SIGMA_ACTION_FAILURE, e);
		}
	}

	/**
	 * The content of a hosted widget's file; the caller closes it.
	 */
	public InputStream downloadWidget(FwWidget widget)
	{
		try
		{
			return new FileInputStream(new File(WidgetUtil.getHostedWidgetFolder(widget.getSigmaUuid()), widget.getSource()));
		}
		catch (IOException e)
		{
			throw new PlatformException(ExtensionError.SIGMA_ACTION_FAILURE, e);
		}
	}

	private static void setWidgetColumns(Row widgetRow, FwWidget widget)
	{
		widgetRow.set("NAME", widget.getName());
		widgetRow.set("DESCRIPTION", widget.getDescription());
		widgetRow.set("WIDGET_MODE", widget.getWidgetMode().name());
		widgetRow.set("SOURCE", widget.getSource());
	}

	private static Row addModuleDetailRow(DataObject dataObject, Object widgetId, FwWidgetModule module, FwWidgetModuleDetail detail) throws Exception
	{
		Row detailRow = new Row("FwSigmaWidgetModuleDetails");
		detailRow.set("WIDGET_UID", widgetId);
		detailRow.set("MODULE_UID", module.getId());
		detailRow.set("NAME", detail.getName());
		detailRow.set("URL", detail.getUrl());
		detailRow.set("OPTIONS", detail.getOptions());
		dataObject.addRow(detailRow);
		return detailRow;
	}

	private static List<Row> getChanges(Map<FwWidgetModule, HashMap<String, List<Row>>> moduleSubWidgetRowMap, FwWidgetModule module, String kind)
	{
		return moduleSubWidgetRowMap.computeIfAbsent(module, key -> new HashMap<>()).computeIfAbsent(kind, key -> new ArrayList<>());
	}

	/**
	 * Writes the widget's file (FILE_STREAM, saved as FILE_NAME) into the folder of sigmaUuid, in
	 * place of what the folder held.
	 */
	private static void storeHostedWidget(String sigmaUuid, FwWidget widget)
	{
		JSONObject widgetFile = widget.getWidgetFile();
		Path folder = WidgetUtil.getHostedWidgetFolder(sigmaUuid).toPath().toAbsolutePath().normalize();
		Path target = folder.resolve(widgetFile.getString("FILE_NAME")).normalize();
		if (!target.startsWith(folder))
		{
			throw new PlatformException(ADSInternalError.ILLEGAL_ARGUMENT, "Invalid widget file name: " + widgetFile.getString("FILE_NAME"));
		}
		try (InputStream in = (InputStream) widgetFile.get("FILE_STREAM"))
		{
			deleteFolder(folder);
			Files.createDirectories(target.getParent());
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new PlatformException(ExtensionError.SIGMA_ACTION_FAILURE, e);
		}
	}

	private static void deleteFolder(Path folder) throws IOException
	{
		if (!Files.exists(folder))
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(folder))
		{
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
			{
				Files.delete(path);
			}
		}
	}
}
