/*
 * Resets a layout's widget containers to the rows held in XML data files under server.home/conf.
 * restoreLayout collects the layout's tab ids, restores each tab's containers, then the containers
 * listed in ADSLayoutRHS. Each step reads container ids from an XML data file and hands them to
 * restoreContainers, which calls restoreData once per configured table. restoreData turns that
 * table's XML rows into JSON, overwrites matching database rows and inserts missing ones. The
 * per-table data file and UVH column list come from ADSLayoutResetConfig, cached in a static
 * field.
 */
package com.calvodex.ads.fw.layout.customization;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WidgetsHandler extends com.calvodex.ads.fw.common.layout.customization.WidgetsHandler {

	private static final Logger LOGGER = Logger.getLogger(com.calvodex.ads.fw.layout.customization.WidgetsHandler.class.getName());

	/**
	 * Tables restored for the collected container ids, in this order; each must have an entry in
	 * the reset config.
	 */
	private static List<String> containerTables = Arrays.asList(new String[] { "ADSLayoutContainers", "ADSContainerVsDuration", "ADSTabVsContainer", "ADSContainerVsMenu", "ADSContainerVsType", 
			"ADSContainerVsComponent", "ADSQuickLinks", "ADSEmbedWidgetDetails", "ADSLayoutRHSPromotion", "ADSDashboardCustomization" });

	/**
	 * Keyed by table_name; each value is that table's ADSLayoutResetConfig row as JSON, holding
	 * data_file and uvh_columns.
	 */
	private static JSONObject layoutRestoreConfig = new JSONObject();

	/**
	 * Tabs are the TAB_ID values of ADSLayoutLHS rows selected by layoutId; the ADSLayoutRHS
	 * containers are restored only after every tab.
	 */
	public static void restoreLayout (Long layoutId) {

		LOGGER.log (Level.INFO, "restoreLayout called");

		JSONObject json = getRestoreLayoutConfig();

		ArrayList<Long> tabIds = getLayoutTabIds(layoutId, json);

		for (int i=0; i<tabIds.size(); i++) {
			restoreLayoutTab(tabIds.get(i));
		}
		restoreRHSContainers (layoutId);
	}

	public static void restoreLayoutTab (Long tabId) {

		LOGGER.log (Level.INFO, "restoreLayoutTab called");

		JSONObject json = getRestoreLayoutConfig();
		// The config must hold an ADSTabVsContainer entry, otherwise optJSONObject yields null and
		// this line throws.
		String xmlFile = json.optJSONObject("ADSTabVsContainer").optString("data_file");

		ArrayList containerIds = getLayoutData(xmlFile, "ADSTabVsContainer", "CONTAINER_ID", "TAB_ID", tabId);

		restoreContainers (containerTables, containerIds, json);
	}


	/**
	 * Restores every container table for the containers listed in ADSLayoutRHS, then the
	 * ADSLayoutRHS rows themselves, both keyed on CONTAINER_ID.
	 */
	public static void restoreRHSContainers (Long layoutId) {

		String tableName = "ADSLayoutRHS";
		JSONObject json = getRestoreLayoutConfig();
		String xmlFile = json.optJSONObject(tableName).optString("data_file");
		ArrayList containerIds = getLayoutData (xmlFile, tableName, "CONTAINER_ID", "LAYOUT_ID", layoutId);
		restoreContainers (containerTables, containerIds, json);
		restoreContainers (Arrays.asList(tableName), containerIds, json);
	}


	public static void restoreContainers (List<String> tableList, ArrayList containerIds, JSONObject layoutConfigTables) {

		try {
			// A table with no config entry makes tableConf null; the exception, caught below, also
			// skips every later table.
			for (String tableName : tableList) {
				JSONObject tableConf = layoutConfigTables.optJSONObject(tableName);

				String xmlFile = tableConf.optString("data_file", null);
				// An empty uvh_columns value gives no UVH columns.
				String uvhConf = tableConf.optString("uvh_columns");
				// For example "A,B" becomes [A, B]; split keeps spaces, so "A, B" yields " B",
				// which matches no column.
				String[] uvhColumnNames = uvhConf.isEmpty() ? new String[0] : uvhConf.split(",");
				restoreData (xmlFile, tableName, Arrays.asList(uvhColumnNames), "CONTAINER_ID", containerIds);
			}
		} catch (Exception e) {
			LOGGER.log (Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
	}


	/**
	 * Each XML row whose critCol value is in critValueList is looked up among the table's current
	 * rows by critCol plus its UVH columns; a found row is overwritten by updateRow, otherwise a
	 * row built by addRow is queued. Updates are written before inserts, and failures are only
	 * logged, so tables restored earlier stay changed.
	 */
	public static void restoreData (String xmlFile, String tableName, List<String> uvhColumns, String critCol, ArrayList critValueList) {

		try {

			JSONArray jsonArray = convertXml2Json(xmlFile, tableName, uvhColumns);

			Map defValues = getDefaultValues (tableName);

			DataObject existingObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);

			DataObject newDOObj = CommonUtil.getPersistence().constructDataObject();

			for (int i=0; i<jsonArray.length(); i++) {

				JSONObject json = jsonArray.getJSONObject(i);

				// XML attribute values are strings; optLong parses them and gives 0 when the
				// column is absent. contains uses equals, so critValueList must hold Long values
				// for a match.
				Long contId = json.optLong(critCol);

				if (critValueList.contains(contId)) {
					Criteria idCriteria = new Criteria(Column.getColumn(tableName, critCol), contId, 0);

					for (String col : uvhColumns) {
						// UVH columns join the key with the values already resolved by
						// getJSONArray, so a row matches only when those agree too.
						idCriteria = idCriteria.and(new Criteria(Column.getColumn(tableName, col), json.opt(col), 0));
					}

					// existingObj holds every row of the table, fetched once above, so each lookup
					// runs in memory.
					Row existingRow = existingObj.getRow(tableName, idCriteria);				

					if (existingRow != null) {
						existingRow = updateRow (json, existingRow, uvhColumns, defValues);
						existingObj.updateRow(existingRow);
					}
					else{
						Row r = new Row(tableName);
						r = addRow (json, r);						
						newDOObj.addRow(r);				
					}
				}
			}

			//update existing custom container entry
			CommonUtil.getPersistence().update(existingObj);

			//add new custom container entry
			if (!newDOObj.isEmpty()) {
				CommonUtil.getPersistence().add(newDOObj);
			}

		} catch (Exception e) {
			LOGGER.log (Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
	}


	/**
	 * Copies only the columns present in the JSON; the rest keep whatever the new Row already
	 * holds.
	 */
	public static Row addRow (JSONObject json, Row row) {

		List<String> columns = row.getColumns();

		for (String col : columns) {
			if(json.has(col)) {
				row.set(col, json.opt(col));
			}
		}
		return row;
	}

	
	/**
	 * A schema default always wins over the XML value; other non-UVH columns take the XML value or
	 * become null when the XML lacks them; UVH columns stay as matched. For example a column with
	 * schema default 1 is set to 1 even if the XML row says 5.
	 */
	public static Row updateRow (JSONObject json, Row row, List uvhColumns, Map defValues) {

		List<String> columns = row.getColumns();

		for (String col : columns) {
			if (row.getTableName().equalsIgnoreCase("ADSLayoutContainers")) {
				if (defValues.containsKey(col)) {
					row.set(col, defValues.get(col));
				}
				else if (!uvhColumns.contains(col)) {
					if (json.has(col)) {
						row.set(col, json.opt(col));
					}
					else {
						row.set(col, null);
					}
				}
			} else {
				if (defValues.containsKey(col)) {					
					row.set(col, defValues.get(col));
				}
				else if (!uvhColumns.contains(col)) {
					if (json.has(col)) {
						row.set(col, json.opt(col));
					}
					else {
						row.set(col, null);
					}
				}
			}
		}
		return row;
	}

	
	public static ArrayList getLayoutTabIds (Long layoutId, JSONObject layoutConfigTables) {
		String tableName = "ADSLayoutLHS";
		String confFile = layoutConfigTables.optJSONObject(tableName).optString ("data_file");
		// Returns the TAB_ID values that the ADSLayoutLHS data file lists for layoutId.
		return getLayoutData (confFile, tableName, "TAB_ID", "LAYOUT_ID", layoutId);
	}


	/**
	 * Loads the XML file under server.home/conf into a DataObject and returns requiredCol of the
	 * rows selected by criCol and criValue; on any failure the ids gathered so far, possibly none,
	 * are returned.
	 */
	public static ArrayList getLayoutData (String xmlFile, String tableName, String requiredCol, String criCol, Long criValue) {

		ArrayList ids = new ArrayList();

		try{			
			DataObject obj = Xml2DoConverter.transform (System.getProperty("server.home")+File.separator+"conf"+File.separator+xmlFile);

			if (!obj.isEmpty()) {

				Criteria cri = new Criteria (Column.getColumn(tableName, criCol), criValue, 0);

				Iterator itr = obj.getRows(tableName, cri);

				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					ids.add(row.get(requiredCol));
				}			
			}
		} catch (Exception e) {
			LOGGER.log (Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
		return ids;
	}	

	
	public static JSONObject getRestoreLayoutConfig() {

		// Loaded only while the cache is empty, so an empty or failing reset table is queried
		// again on each call; loaded entries stay for the life of the class.
		if (layoutRestoreConfig.length() <= 0) {
			try {
				DataObject obj = CommonUtil.getPersistence().get("ADSLayoutResetConfig", (Criteria)null);
				if (!obj.isEmpty()) {
					Iterator it = obj.getRows("ADSLayoutResetConfig");
					while (it.hasNext()) {
						JSONObject jsonRow = ((Row)it.next()).getAsJSON();
						layoutRestoreConfig.put (jsonRow.optString ("table_name"), jsonRow);
					}
				}
			} catch (Exception e) {
				LOGGER.log (Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
			}
		}
		return layoutRestoreConfig;
	}


	/**
	 * A missing file is logged and yields an empty array, so restoreData then matches no rows.
	 */
	public static JSONArray convertXml2Json (String xmlFile, String tableName, List uvhColumns) {

		JSONArray jsonArray = new JSONArray();
		try {
			String confFile = xmlFile;

			// The existence check uses the full path under server.home/conf, while XMLHandler
			// receives only the file name.
			if (new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+confFile).exists()) {

				XMLHandler xml = new XMLHandler(confFile);
				jsonArray = getJSONArray (xml, tableName, uvhColumns);
			} else {
				LOGGER.log (Level.INFO, "File {0} is not available. So skipping table {1} restore", new String[]{confFile,tableName});
			}
		} catch (Exception e) {
			LOGGER.log (Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
		return jsonArray;
	}

	
	/**
	 * Each element named tagName becomes one JSON object of its attributes as strings, except UVH
	 * columns, which DBUtil.getUVHValues resolves; a null result keeps the raw string.
	 * getElementsByTagName matches elements at any depth below the root.
	 */
	public static JSONArray getJSONArray (XMLHandler xml, String tagName, List uvhColumns) {

		JSONArray jsonArray = new JSONArray();

		try {
			Element rootElement = xml.getRootElement();

			if(rootElement != null){
				NodeList nlist = rootElement.getElementsByTagName(tagName);

				for(int j=0; j<nlist.getLength(); j++){

					JSONObject json = new JSONObject();

					Node nl = nlist.item(j);

					NamedNodeMap attrMap = ((Element)nl).getAttributes();

					for(int i=0; i < attrMap.getLength(); i++){

						Node attr = attrMap.item(i);

						String colName = attr.getNodeName();
						Object colValue = attr.getNodeValue();

						if (uvhColumns != null && uvhColumns.contains(colName)) {
							Object uvhValue = DBUtil.getUVHValues ((String)colValue, null);
							colValue = uvhValue != null ? uvhValue : colValue;
						}

						json.put(colName, colValue);
					}
					jsonArray.put(json);
				}
			}
		} catch (Exception e) {
			LOGGER.log (Level.SEVERE, "Exception occured at WidgetsHandler : ", e);
		}
		return jsonArray;
	}

	
	/**
	 * Maps each schema column of the table that has a non-null default to that default, which
	 * updateRow then forces; on failure the map is empty, so no column is forced.
	 */
	public static Map getDefaultValues (String tableName) {
		Map defValues = new HashMap();
		try {
			TableDefinition tabDef = SchemaBrowserUtil.getTableDefinition(tableName); 
			List<String> colList = tabDef.getColumnNames();

			for (String colName : colList) {
				ColumnDefinition colDef = tabDef.getColumnDefinitionByName(colName);
				Object val = colDef.getDefaultValue();
				if (val != null) {
					defValues.put (colName, val);	
				}
			}
		} catch (Exception e) {
			LOGGER.log (Level.SEVERE, "Exception occurred at WidgetsHandler : ", e);
		}
		return defValues;
	}
}
