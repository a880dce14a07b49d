/*
 * Reads and maintains the tabs of a layout through persistence tables: ADSLayoutTabs holds each
 * tab's name and translation flag, ADSLayoutLHS holds each tab's PRIORITY_ID within a layout, and
 * ADSTabVsContainer links tabs to containers. Adding a tab writes the ADSLayoutTabs row first so
 * its generated TAB_ID can be copied into the LHS row and related rows written next. The template
 * methods load an XML conf file into a DataObject, insert a tab copied from its tab row, then
 * point the file's other rows at the new TAB_ID and layout before one final update. When
 * ObjectFactory supplies an endpoint, tab queries are narrowed by its criteria and new tabs get
 * endpoint rows. Most methods log failures and return an empty, zero or null result rather than
 * throwing.
 */
package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.delegation.EndpointInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;
import com.calvodex.ads.fw.common.layout.LayoutConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.persistence.DataAccessException;
import java.io.IOException;
import org.xml.sax.SAXException;

/**
 * Holds no instance state; every method is static and works directly on the persistence layer.
 */
public class TabsHandler implements LayoutConstants {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
			.getLogger(TabsHandler.class.getName());

	/**
	 * Rewrites PRIORITY_ID for every tab of the layout: tabs named in tabDetails get their given
	 * priority, and the rest are numbered after them. Example: input A->1 and B->2 on a layout
	 * holding A, B and C gives C priority 3. Each tab's LHS row is read and saved on its own, so a
	 * failure partway leaves the earlier rows already saved.
	 */
	public static void setTabsPriority(long layoutId, JSONArray tabDetails) {
		try {
			JSONObject currentTabs = new JSONObject();
			for (int i = 0; i < tabDetails.length(); i++) {
				JSONObject container = tabDetails.getJSONObject(i);
				// JSON keys are strings, so tab ids are stored as text and looked up below with
				// String.valueOf(tabId) to match.
				currentTabs.put(String.valueOf(container.getLong("TAB_ID")), container.getLong("PRIORITY_ID"));
			}
			// Unlisted tabs start just past the highest index a full input list would use.
			long newPriorityId = (long) tabDetails.length() + 1;
			JSONObject layoutTabDataModel = getLayoutTabs(layoutId);
			Iterator<?> keys = layoutTabDataModel.keys();
			while (keys.hasNext()) {
				String pId = (String) keys.next();
				long tabId = layoutTabDataModel.getLong(pId);
				// The two branches differ only in where the new PRIORITY_ID comes from.
				if (!currentTabs.has(String.valueOf(tabId))) {
					Criteria c = new Criteria( Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabId, 0);
					c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0));
					DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
					Row r = dataobject.getFirstRow("ADSLayoutLHS");
					r.set("PRIORITY_ID", newPriorityId++);
					dataobject.updateRow(r);
					CommonUtil.getPersistence().update(dataobject);
				} else {
					Criteria c = new Criteria( Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabId, 0);
					c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0));
					DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
					Row r = dataobject.getFirstRow("ADSLayoutLHS");
					r.set("PRIORITY_ID", currentTabs.getLong(String.valueOf(tabId)));
					dataobject.updateRow(r);
					CommonUtil.getPersistence().update(dataobject);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
	}

	/**
	 * Returns the layout's TAB_IDs under the keys "1", "2", ... in the order the rows come back;
	 * on error it returns whatever was collected before the failure.
	 */
	public static JSONObject getLayoutTabs(long layoutId) {
		JSONObject layoutTabs = new JSONObject();
		int order = 1;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
			EndpointInterface endPoint = ObjectFactory.getEndpoint();
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSLayoutTabs");
			if(endPoint != null) {
				// The endpoint may replace the criteria so only tabs visible to it are returned.
				c = endPoint.getAdsLayoutTabsCriteria(tableList,c);
			}
			DataObject dataobject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList,c));
			Iterator<?> it = dataobject.getRows("ADSLayoutTabs");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long tabId = (Long) row.get("TAB_ID");
				layoutTabs.put(String.valueOf(order), tabId);
				order++;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
		return layoutTabs;
	}
	
	/**
	 * Builds one JSON object per tab in LHS priority order, with every ADSLayoutTabs column as a
	 * key, TAB_NAME resolved through the resource bundle, and IS_SELECTED added only for the tab
	 * whose id equals selectedTabId.
	 */
	public static JSONArray getLayoutTabsDetails(Long layoutId, Long selectedTabId, ADSResourceBundle rb) {
		JSONArray layoutTabs = new JSONArray();
		try {
			Row r = new Row("ADSLayoutTabs");
			// A fresh row is used only to get the table's column names, which become the JSON
			// keys.
			List columns = r.getColumns();
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSLayoutTabs");
			tableList.add("ADSLayoutLHS");
			EndpointInterface endPoint = ObjectFactory.getEndpoint();
			if(endPoint != null) {
				c = endPoint.getAdsLayoutTabsCriteria(tableList,c);
			}
			DataObject dataobject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList,c));
			// The sort applies to the LHS rows. The loop below walks them and reads the matching tab row.
			dataobject.sortRows("ADSLayoutLHS" , new SortColumn[] {new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true)});
			Iterator<?> it = dataobject.getRows("ADSLayoutLHS");
			while (it.hasNext()) {
				Row lhsRow = (Row) it.next();
				// Fetches the tab row whose TAB_ID equals the LHS row's TAB_ID, so the output
				// follows LHS order while the values come from the tabs table.
				r = dataobject.getRow("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), lhsRow.get("TAB_ID"), 0));
				JSONObject tab = new JSONObject();
				for(int i=0;i<columns.size();i++){
					String column = (String) columns.get(i);
					if(column.equals("TAB_ID") && selectedTabId != null) {
						Long tabId = (Long) r.get(column);
						if(tabId.equals(selectedTabId)) {
							tab.put("IS_SELECTED", true);
						}
					}
					// TAB_NAME is always treated as a resource key here, without checking
					// IS_TRANSLATION_NEEDED as getTabName does; columns with a null value end up
					// absent because org.json removes a key put with null.
					tab.put(column, column.equals("TAB_NAME") ? rb.getString((String) r.get(column)) : r.get(column));
				}
				layoutTabs.put(tab);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
		return layoutTabs;
	}

	/**
	 * Returns the name of the product mapped to the tab, or null when the tab has no product
	 * mapping, the product is not enabled, or a lookup fails.
	 */
	public static String getTabProductName(Long tabID) {
		try {
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSLayoutTabsVsProducts");
			boolean[] isLeftJoins = new boolean[tableList.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "TAB_ID"), tabID, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSLayoutTabsVsProducts", c);
			if(dO.isEmpty()){
				return null;
			}
			// When a tab has several product mappings, only the first row is used.
			Row r = dO.getRow("ADSLayoutTabsVsProducts");
			Criteria cr = new Criteria(Column.getColumn("ADSLayoutTabsVsProducts", "PRODUCT_ID"), r.get("PRODUCT_ID"), 0);
			// This second query checks only that the mapped product has IS_ENABLED true; the name
			// itself comes from CommonUtil.
			cr = cr.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), true, 0));
			DataObject dObj = CommonUtil.getPersistence().get(
					QueryConstructor.get(tableList, isLeftJoins, cr));
			if(dObj.isEmpty()) {
				return null;
			}
			return CommonUtil.getProductName((Long) r.get("PRODUCT_ID"));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
		return null;
	}
	
	/**
	 * TAB_NAME is a resource key when IS_TRANSLATION_NEEDED is true and literal text otherwise;
	 * any failure is logged and null returned.
	 */
	public static String getTabName(Long tabId, ADSResourceBundle rb) {
		String tabName = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
			Row tabRow = DBUtil.getFirstRow("ADSLayoutTabs", c);
			if ((boolean) tabRow.get("IS_TRANSLATION_NEEDED")) {
				tabName = rb.getString((String) tabRow.get("TAB_NAME"));
			} else {
				tabName = (String) tabRow.get("TAB_NAME");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting tab name", e);
		}
		return tabName;
	}

	/**
	 * Lists the layout's tabs that have no container, keyed "1", "2", ... plus a COUNT entry.
	 * Example: tabs 10, 11 and 12 where only 11 has a container give {"1":10,"2":12,"COUNT":2}.
	 */
	public static JSONObject getEmptyTabs(long layoutId) {
		JSONObject emptyTabs = new JSONObject();
		int order = 1;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
			Iterator<?> it = dataobject.getRows("ADSLayoutTabs", c);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long tabId = (Long) row.get("TAB_ID");
				// Runs one extra query per tab.
				if (isEmptyTab(tabId)) {
					emptyTabs.put(String.valueOf(order), tabId);
					order++;
				}
			}
			// order starts at 1 and is raised after each empty tab, so order - 1 is the number
			// found.
			emptyTabs.put("COUNT", order - 1);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
		return emptyTabs;
	}

	/**
	 * A tab counts as empty when no ADSTabVsContainer row refers to it; a failed lookup also
	 * counts as empty.
	 */
	public static boolean isEmptyTab(long tabId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
			if (dataObject.isEmpty()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
			return true;
		}
	}

	public static long updateTab(long layoutId, long tabId, String tabName) {
		// Returns the input tabId whether or not the update succeeded, since updateTab always puts
		// it into the result.
		return updateTab(layoutId, tabId, tabName, new JSONObject()).getLong("TAB_ID");
	}
	
	/**
	 * Renames a tab and records the outcome in audit as a resource key under sSTATUS on success or
	 * eSTATUS on failure; TAB_ID is added in both cases.
	 */
	public static JSONObject updateTab(long layoutId, long tabId, String tabName, JSONObject audit) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
			Row r = dataobject.getFirstRow("ADSLayoutTabs");
			String oldTabName = (String) r.get("TAB_NAME");
			// Saves only when the name changed; a missing tab or a null stored name throws here
			// and ends up as eSTATUS.
			if (!oldTabName.equals(tabName)) {
				r.set("TAB_NAME", tabName);
				// A name typed in by the user is plain text, so it must no longer be looked up as
				// a resource key by getTabName.
				r.set("IS_TRANSLATION_NEEDED", false);
				dataobject.updateRow(r);
				CommonUtil.getPersistence().update(dataobject);
			}
			audit.put("sSTATUS", "ads.technician.label.updated_tab_successfully");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in updating tab method - updateTab", e);
			audit.put("eSTATUS","ads.technician.label.error_updatetab");
		}
		audit.put("TAB_ID", tabId);
		return audit;
	}

	/**
	 * Deletes the tab only when it is in the given layout and IS_CUSTOMIZABLE is true; otherwise
	 * nothing matches and nothing is removed.
	 */
	public static void removeTab(Long layoutId, Long tabId) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutId, 0));
			c = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "IS_CUSTOMIZABLE"), true, 0));
			CommonUtil.getPersistence().delete(c);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
	}

	/**
	 * Creates a tab in two writes: the ADSLayoutTabs row first, then its ADSLayoutLHS row with
	 * priority one past the layout's current maximum. audit receives sSTATUS or eSTATUS and the
	 * TAB_ID, which stays 0 if the first write failed.
	 */
	public static JSONObject addTab(long layoutId, String tabName, boolean isTranslationNeeded, JSONObject audit) {
		long tabId = 0L;
		try {
			DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("ADSLayoutTabs");
			r.set("LAYOUT_ID", layoutId);
			r.set("TAB_NAME", tabName);
			r.set("IS_TRANSLATION_NEEDED", isTranslationNeeded);
			dataobject.addRow(r);
			CommonUtil.getPersistence().add(dataobject);

			dataobject = CommonUtil.getPersistence().constructDataObject();
			// TAB_ID is read only after the first add, because that is when persistence fills in
			// the generated id.
			tabId = (long) r.get("TAB_ID");
			r = new Row("ADSLayoutLHS");
			r.set("LAYOUT_ID", layoutId);
			r.set("TAB_ID", tabId);
			r.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1L);
			dataobject.addRow(r);
			LOGGER.log(Level.INFO, "Generating tab with id {0}", tabId);
			// Adding a custom tab vs endpoint check entry
			EndpointInterface endPoint = ObjectFactory.getEndpoint();
			if (endPoint != null) {
				// Endpoint rows go into the same DataObject as the LHS row, so both are written by
				// the single add below.
				endPoint.addFwLayoutTabsVsEndpoints(tabId, dataobject);
			}
			CommonUtil.getPersistence().add(dataobject);
			audit.put("sSTATUS", "ads.technician.label.tab_added_successfully");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in adding tab method - addTab", e);
			audit.put("eSTATUS","ads.technician.label.error_in_add_tab");
		}
		audit.put("TAB_ID", tabId);
		return audit;
	}
	
	/**
	 * Overloads below default isTranslationNeeded to false, so the given name is shown as typed;
	 * the long-returning ones hand back 0 on failure.
	 */
	public static JSONObject addTab(long layoutId, String tabName, JSONObject audit) {
		return addTab(layoutId, tabName, false, audit);
	}

	public static long addTab(long layoutId, String tabName) {
		return addTab(layoutId, tabName, false, new JSONObject()).getLong("TAB_ID");
	}

	public static long addTab(long layoutId, String tabName, boolean isTranslationNeeded) {
		return addTab(layoutId, tabName,isTranslationNeeded, new JSONObject()).getLong("TAB_ID");
	}

	public static Long addTemplateToTab(Long layoutId, String tabName, Long templateId) throws Exception{
		return addTemplateToTab(layoutId, tabName, templateId, null);
	}
	
	public static Long addTemplateToTab(Long layoutId, String tabName, Long templateId, Long priorityId) throws Exception{
		return addTemplateToTab(layoutId, tabName, templateId, priorityId, false);
	}
	
	/**
	 * Creates a tab from a template's XML conf file and returns its TAB_ID, or null when the
	 * template has no conf file path. Exceptions reach the caller, and if a step after the tab row
	 * is added fails, that tab row is already saved.
	 */
	public static Long addTemplateToTab(Long layoutId, String tabName, Long templateId, Long priorityId, boolean isTemplateMappingNeeded) throws Exception {
		String confFile = getConfFilePath(templateId);
		if(confFile == null || confFile.isEmpty()) {
			return null;
		}
		// server.dir is turned into backslashes and then every backslash into a forward slash, so
		// the result uses forward slashes throughout; for example "C:\srv" plus "\conf\t.xml"
		// gives "C:/srv/conf/t.xml".
		confFile = System.getProperty("server.dir").replaceAll("/", "\\\\") + confFile;
		confFile = confFile.replaceAll("\\\\", "/");
		DataObject dataObject = Xml2DoConverter.transform(confFile);
		DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
		Row tabRow = dataObject.getFirstRow("ADSLayoutTabs");
		Row r = new Row("ADSLayoutTabs");
		// Copies each column of the template's tab row except LAYOUT_ID, which takes the target
		// layout.
		for(Object col : r.getColumns()){
			if(col.equals("LAYOUT_ID")){
				r.set(col.toString(), layoutId);
				continue;
			}
			r.set(col.toString(), tabRow.get(col.toString()));
		}
		r.set("LAYOUT_ID", layoutId);
		r.set("TAB_NAME", tabName != null ? tabName : tabRow.get("TAB_NAME"));
		// Only a name taken from the template is a resource key; a caller-supplied name is shown
		// as is.
		r.set("IS_TRANSLATION_NEEDED", tabName == null);
		// TEMPLATE_ID is recorded only when the caller asks for the mapping.
		if(isTemplateMappingNeeded) {
			r.set("TEMPLATE_ID", templateId);
		}
		dataobject.addRow(r);
		CommonUtil.getPersistence().add(dataobject);
		// The new TAB_ID exists only after the add, and every remaining row of the template is
		// re-pointed to it.
		Long tabId = (Long) r.get("TAB_ID");
		Iterator<?> iterator = dataObject.getRows("ADSLayoutTabs");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// The template's own tab row is dropped from the loaded DataObject so the final update
			// does not write it; ignoring foreign keys keeps the rows that refer to it, which are
			// re-pointed below.
			dataObject.deleteRowIgnoreFK(row);
		}
		iterator = dataObject.getRows("ADSLayoutLHS");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			row.set("TAB_ID", tabId);
			row.set("LAYOUT_ID", layoutId);
			// An explicit priorityId wins; otherwise the tab goes one past the layout's current
			// maximum LHS priority.
			row.set("PRIORITY_ID",
					priorityId != null ? priorityId : 
						CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1L);
			dataObject.updateRow(row);
		}
		
		iterator = dataObject.getRows("ADSLayoutTabsVsPromotion");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			row.set("TAB_ID", tabId);
			dataObject.updateRow(row);
		}
		
		iterator = dataObject.getRows("ConfFile");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			// ConfFile rows describe the template itself and are dropped so they are not written
			// for the new tab.
			dataObject.deleteRowIgnoreFK(row);
		}
		iterator = dataObject.getRows("ADSLayoutContainers");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			row.set("LAYOUT_ID", layoutId);
			dataObject.updateRow(row);
		}
		iterator = dataObject.getRows("ADSTabVsContainer");
		while(iterator.hasNext()) {
			Row row = (Row) iterator.next();
			row.set("TAB_ID", tabId);
			dataObject.updateRow(row);
		}
		// Adding a custom tab vs endpoint check entry
		EndpointInterface endPoint = ObjectFactory.getEndpoint();
		// Endpoint rows in the file are re-pointed only when an endpoint exists; otherwise they
		// are written with their values unchanged.
		if(endPoint!=null) {
			iterator = dataObject.getRows("FwLayoutTabsVsEndpoints");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				row.set("TAB_ID", tabId);
				dataObject.updateRow(row);
			}
		}
		// One update writes all remaining template rows together after they have been re-pointed.
		CommonUtil.getPersistence().update(dataObject);
		return tabId;
	}

	/**
	 * Returns null when no ADSTabTemplates row has the given ID.
	 */
	public static String getConfFilePath(Long templateId) {
		Criteria c = new Criteria(Column.getColumn("ADSTabTemplates", "ID"), templateId, 0);
		Row templateRow = DBUtil.getFirstRow("ADSTabTemplates", c);
		String confFilePath = null;
		if (templateRow != null) {
			confFilePath = (String) templateRow.get("CONF_FILE_PATH");
		}
		return confFilePath;
	}

	/**
	 * The default tab is the one at PRIORITY_ID 1 in the layout's LHS; 0 means none was found or
	 * the lookup failed.
	 */
	public static long getDefaultTabId(long layoutId) {
		long tabId = 0L;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), 1L, 0));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSLayoutLHS");
				tabId = (long) r.get("TAB_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting default tab id method - getDefaultTabId", e);
		}
		return tabId;
	}
	
	/**
	 * True only when the join of tabs and LHS rows, narrowed by any endpoint criteria, finds the
	 * tab in that layout; an error yields false.
	 */
	public static boolean isTabInLayout(Long tabId,Long layoutId){
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0);
            c  = c.and(new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0));
            EndpointInterface endPoint = ObjectFactory.getEndpoint();
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSLayoutTabs");
            tableList.add("ADSLayoutLHS");
            if(endPoint != null) {
                c = endPoint.getAdsLayoutTabsCriteria(tableList,c);
            }
            DataObject dataobject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList,c));
			return !dataobject.isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in isTabInLayout method", e);
		}
		return false;
	}

	public static long getTabIdWithLowestPriority(long layoutId) {
		long tabId = 0L;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "LAYOUT_ID"), layoutId, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSLayoutLHS");
			tableList.add("ADSLayoutTabs");
			EndpointInterface endPoint = ObjectFactory.getEndpoint();
			if(endPoint != null){
				c = endPoint.getAdsLayoutTabsCriteria(tableList,c);
			}
			DataObject dataobject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList,c));
			// After sorting, the first LHS row holds the smallest PRIORITY_ID, so its tab is
			// returned; 0 when the layout has no tabs or the query fails.
			dataobject.sortRows("ADSLayoutLHS", new SortColumn[] { new SortColumn(Column.getColumn("ADSLayoutLHS", "PRIORITY_ID"), true) });
			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSLayoutLHS");
				tabId = (long) r.get("TAB_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting tab id with lowest priority. Method - getTabIdWithLowestPriority", e);
		}
		return tabId;
	}

	/**
	 * Returns any ADSLayoutTabs column of the tab as text, or null when the tab or the value is
	 * missing.
	 */
	public static String getTabDetails(long tabId, String attrName) {
		String value = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSLayoutTabs");
				if (r.get(attrName) != null) {
					value = r.get(attrName).toString();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting tab details method - getTabDetails", e);
		}
		return value;
	}
	
	/**
	 * Reads the first LHS row for the tab in any layout; unlike getTabDetails, a null value comes
	 * back as the text "null" through String.valueOf.
	 */
	public static String getLHSTabDetails(long tabId, String attrName) {
		String value = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayoutLHS", "TAB_ID"), tabId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutLHS", c);
			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSLayoutLHS");
				value=String.valueOf(r.get(attrName));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in getting lhs tab details method - getLHSTabDetails", e);
		}
		return value;
	}
	
	/**
	 * Links a container to a tab with a PRIORITY_ID one past the highest found across all
	 * ADSTabVsContainer rows, not only this tab's.
	 */
	public static void setTabContainer(JSONObject dataModel) {
		try {
			Long containerId = dataModel.getLong("CONTAINER_ID");
            // Starting at 1 makes the smallest possible new priority 2. Example: existing
            // priorities 1, 3 and 2 give 4; an empty table gives 2.
            Long priorityId = 1L;
			DataObject dO = CommonUtil.getPersistence().get("ADSTabVsContainer", (Criteria) null);
            Iterator<Row> it = dO.getRows("ADSTabVsContainer");
            while(it.hasNext()) {
            	Row conRow = it.next();
            	
            	// A row with a null PRIORITY_ID throws on unboxing, and the method then only logs
            	// and adds nothing.
            	if(priorityId < (Long)conRow.get("PRIORITY_ID")) {
            		priorityId =(Long)conRow.get("PRIORITY_ID") ;
            	}
            	
            }
			Row row = new Row("ADSTabVsContainer");
			row.set("TAB_ID", dataModel.getLong("TAB_ID"));
			row.set("CONTAINER_ID", containerId);
			row.set("PRIORITY_ID", priorityId+1);
			dO.addRow(row);
			// dO holds every existing row plus the new one; update persists the added row.
			CommonUtil.getPersistence().update(dO);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
	}
	
	/**
	 * Loads all ADSContainerVsComponent rows and adds one linking the container to the given
	 * component and module before saving.
	 */
	public static void setNewTabComponent(JSONObject dataModel) {
		try {
			Long containerId = dataModel.getLong("CONTAINER_ID");
			
			DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsComponent", (Criteria) null);
			Row row = new Row("ADSContainerVsComponent");
			row.set("CONTAINER_ID", containerId);
			row.set("COMPONENT_ID", dataModel.getLong("COMPONENT_ID"));
			row.set("MODULE_ID", dataModel.getLong("MODULE_ID"));
			
			dO.addRow(row);
			CommonUtil.getPersistence().update(dO);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at TabsHandler : ", e);
		}
	}
	
	/**
	 * Returns tab templates sorted by PRIORITY_ID and grouped into arrays of at most seven, with
	 * NAME, DESCRIPTION and AVAILABLE_WIDGETS resolved through the resource bundle. Errors are not
	 * caught here.
	 */
	public static JSONArray getAllDashboards(ADSResourceBundle rb) throws Exception{
	    Criteria c = null;
	    EndpointInterface endPoint = ObjectFactory.getEndpoint();
	    List<String> tableList = new ArrayList<String>();
	    tableList.add("ADSTabTemplates");
	    if(endPoint!=null) {
	    	c = endPoint.getAdsTabTemplatesCriteria(tableList,c);
	    }
	    // The layout adapter's point-product criteria are combined with any endpoint criteria, or
	    // used alone when there is none.
	    Criteria pointProductCriteria = ((LayoutAdapter)ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS")).getPointProductTabTemplateCriteria();
	    if(pointProductCriteria != null) {
	    	c = c==null?pointProductCriteria:c.and(pointProductCriteria);
	    }
	    DataObject dataObject = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, c));
		dataObject.sortRows("ADSTabTemplates", new SortColumn[]{new SortColumn(Column.getColumn("ADSTabTemplates", "PRIORITY_ID"),true)});
		JSONArray dashboards = JSONUtil.getTableDataAsJSON(dataObject, "ADSTabTemplates");
		JSONArray retArray = new JSONArray();
		JSONArray tempArray = new JSONArray();
		for(int i=0;i<dashboards.length();i++){
			// A new group starts at every index divisible by 7 except 0. Example: 16 templates
			// give groups of 7, 7 and 2.
			if(i!=0 && (i%7)==0){
				retArray.put(tempArray);
				tempArray = new JSONArray();
			}
			dashboards.getJSONObject(i).put("NAME", rb.getString(dashboards.getJSONObject(i).optString("NAME", null)));
			dashboards.getJSONObject(i).put("DESCRIPTION", rb.getString(dashboards.getJSONObject(i).optString("DESCRIPTION", null)));
			// The conf file path is removed from each entry before it is returned.
			dashboards.getJSONObject(i).remove("CONF_FILE_PATH");
			
			String availableWidgets = dashboards.getJSONObject(i).optString("AVAILABLE_WIDGETS", null);
			if (availableWidgets != null) {
				String splitter = "\\s*,\\s*";
				availableWidgets = rb.getString(availableWidgets);
				// The resolved widget list is split on commas with any surrounding spaces, unless
				// it contains an ideographic comma, which is then used instead. Example: "Charts ,
				// Grids" becomes ["Charts","Grids"].
				if(availableWidgets.indexOf("、") >= 0) {
					splitter = "、";
				}
				dashboards.getJSONObject(i).put("AVAILABLE_WIDGETS", new JSONArray(Arrays.asList(availableWidgets.split(splitter))));
			}
			tempArray.put(dashboards.getJSONObject(i));								
		}
		// Adds the last, partly filled group; with no templates the result is an empty array.
		if(tempArray.length()>0){
			retArray.put(tempArray);
		}
		return retArray;	    
	}
	
	/**
	 * Maps each product id to its product type for products reached through the tab's containers;
	 * if a product appears more than once, the last type read wins, and the map is empty on error.
	 */
	public static HashMap<Long,Long> getProductTypesBasedOnTab(Long tabId)
	{
		HashMap<Long,Long> productVsTypeMapping = new HashMap<Long,Long>();
		try {
			DataObject dataObject = CommonUtil.getPersistence()
					.get(Arrays.asList("ADSProducts", "ADSProductsVsTypes", "ADSTabVsContainer", "ADSLayoutContainers", "ADSDashboardCustomization"),
							new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0));
			Iterator itr = dataObject.getRows("ADSProductsVsTypes");
			while(itr.hasNext()) {
				Row productTypeRow = (Row) itr.next();
				Long pointProductId =  (Long) productTypeRow.get("PRODUCT_ID");
				Long productType = (Long) productTypeRow.get("PRODUCT_TYPE");
				productVsTypeMapping.put(pointProductId, productType);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while getting the product types in a tab", e);
		}
		return productVsTypeMapping;
	}

    /**
     * Same flow as the template-id version but takes the conf path directly, always puts the tab
     * one past the layout's maximum LHS priority, and does not re-point promotion or endpoint rows
     * or record a template id.
     */
    public static Long addTemplateToTab (Long layoutId, String confFile,String tabName) throws DataAccessException, SAXException, IOException {
        if (confFile == null || confFile.isEmpty()) {
            return null;
        }
        // Builds the same forward-slash path as the template-id version.
        confFile = System.getProperty("server.dir").replaceAll("/", "\\\\") + confFile;
        confFile = confFile.replaceAll("\\\\", "/");
        DataObject dataObject = Xml2DoConverter.transform(confFile);
        DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
        Row tabRow = dataObject.getFirstRow("ADSLayoutTabs");
        Row r = new Row("ADSLayoutTabs");
        Iterator colItr = r.getColumns().iterator();
        while (colItr.hasNext()) {
            Object col = colItr.next();
            if(col.equals("LAYOUT_ID")){
                r.set(col.toString(), layoutId);
            }else
            r.set(col.toString(), tabRow.get(col.toString()));
        }
        r.set("LAYOUT_ID", layoutId);
        r.set("TAB_NAME", tabName != null ? tabName:tabRow.get("TAB_NAME") );
        r.set("IS_TRANSLATION_NEEDED", (tabName == null));
        dataobject.addRow(r);
        CommonUtil.getPersistence().add(dataobject);
        // The generated TAB_ID is available only after the add.
        Long tabId = (Long) r.get("TAB_ID");
        Iterator iterator = dataObject.getRows("ADSLayoutTabs");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            // Dropped so the final update does not write the template's tab row again; the rows
            // that refer to it are kept and re-pointed below.
            dataObject.deleteRowIgnoreFK(row);
        }
        iterator = dataObject.getRows("ADSLayoutLHS");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("TAB_ID", tabId);
            row.set("LAYOUT_ID", layoutId);
            // The maximum is read from the database for each LHS row.
            row.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1L);
            dataObject.updateRow(row);
        }
        iterator = dataObject.getRows("ConfFile");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            dataObject.deleteRowIgnoreFK(row);
        }
        iterator = dataObject.getRows("ADSLayoutContainers");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("LAYOUT_ID", layoutId);
            dataObject.updateRow(row);
        }
        iterator = dataObject.getRows("ADSTabVsContainer");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            row.set("TAB_ID", tabId);
            dataObject.updateRow(row);
        }
        // One update writes all remaining rows after re-pointing.
        CommonUtil.getPersistence().update(dataObject);
        return tabId;
    }
}
