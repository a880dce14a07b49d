package com.calvodex.ads.fw.layout;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class contains general methods for handling Layout Customizations
 * 
 *         Handles general operations - GET/ADD/UPDATE
 */
public class CustomizationHandler implements LayoutConstants {
	
	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * This method will returns maximum priority ID available only in given table
	 * 
	 * @param tableName
	 * 			contains the name of the Layout related table related information
	 * 
	 * @param critCol
	 * 			contains the criteria for fetching current priority
	 * 
	 * @param critColValue
	 * 			contains the value for above mentioned criteria
	 * 
	 * @return priority
	 * 			highest priority ID of the given table
	 */
	public static long getMaxPriorityId(String tableName, String critCol, String critColValue) {
		long priority = 0;
		try {
			Criteria c = new Criteria(Column.getColumn(tableName, critCol), critColValue, 0);
			DataObject dataobject = CommonUtil.getPersistence().get(tableName, c);
			Iterator<?> it = dataobject.getRows(tableName, c);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// A null or non-Long PRIORITY_ID throws, which stops the scan and returns the
				// highest value seen so far.
				long pid = (long) row.get("PRIORITY_ID");
				if (pid > priority) {
					priority = pid;
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Error in getting priority id method - getMaxPriorityId");
		}
		// This is 0 when no rows match or on error, so callers cannot tell "none" from a real 0.
		return priority;
	}

	
	/**
	 * This mehtod returns the names of all layouts and the default tab ID of each layout
	 * 
	 * @return total layout details
	 * 			contains the layout names and default tab IDs, keyed by layout ID
	 * 
	 */
	public static JSONObject getLayouts() {
		JSONObject layouts = new JSONObject();
		JSONObject layoutTabs = new JSONObject();
		JSONObject layoutDetails = new JSONObject();
		try {
			DataObject dataobject =CommonUtil.getPersistence().get("ADSLayout", (Criteria) null);
			Iterator<?> it = dataobject.getRows("ADSLayout");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				layouts.put(String.valueOf(row.get("LAYOUT_ID")),(String) row.get("LAYOUT_NAME"));
				// Keys are layout IDs as strings because JSON object keys are strings. Both maps
				// share the same keys.
				layoutTabs.put(String.valueOf(row.get("LAYOUT_ID")),TabsHandler.getDefaultTabId((long) row.get("LAYOUT_ID")));
			}
			layoutDetails.put("layouts", layouts);
			layoutDetails.put("layoutTabs", layoutTabs);
		} catch (Exception e) {
			out.log(Level.INFO, "Error in getting layouts method - getLayouts");
		}
		// On error both maps are left out and an empty object is returned.
		return layoutDetails;
	}

	/**
	 * This mehtod is used to create new layout or update existing one
	 * 
	 * @param layoutName
	 * 			contains the name for the Layout
	 * 
	 * @param layoutDesc
	 * 			describe about the layout
	 * 
	 * @param layoutId
	 * 			when layoutID passed, the existing layout is updated, otherwise a new one is added
	 */
	public static void addOrUpdateLayout(String layoutName, String layoutDesc, Long layoutId) {
		try {
			I18N.getInstance().getBundle();
			boolean isUpdate = false;
			long layoutID = 0;
			// A null layoutId means add. Any non-null value updates that layout and never checks
			// its owner.
			if (layoutId != null) {
				isUpdate = true;
				layoutID = layoutId;
			}
			if(isUpdate) {
				out.log(Level.INFO, "Updating layout with id "+layoutID);
				Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId,0);
				DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
				Row r = dataobject.getFirstRow("ADSLayout");
				r.set("LAYOUT_NAME", layoutName);
				r.set("DESCRIPTION", layoutDesc);
				dataobject.updateRow(r);
				CommonUtil.getPersistence().update(dataobject);
			} else {
				Credential userCredential = AuthUtil.getUserCredential();
				long userId = userCredential.getUserId();
				DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
				Row r = new Row("ADSLayout");
				r.set("LAYOUT_NAME", layoutName);
				r.set("DESCRIPTION", layoutDesc);
				r.set("USER_ID", userId);
				dataobject.addRow(r);
				CommonUtil.getPersistence().add(dataobject);
				// The generated LAYOUT_ID is read back from the row after add. The default tab
				// needs it, so the tab is created only for new layouts and only after the add.
				layoutID = (long) r.get("LAYOUT_ID");

				// Creating default tab for the Layout
				TabsHandler.addTab(layoutID, "ads.home.layout.flat.default_tab_name", true);
			}

		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}

	}   


	/**
	 * This method gives the data object for the particular Layout
	 * 
	 * @param userId
	 * 			contains the userID of the layout owner
	 *
	 *  @param layoutName
	 *  		contins the layout name to find it out
	 * 
	 * @return DataObject
	 * 			returns the complete dataobject for the given layout, or null on error
	 */
	public static DataObject getLayoutDataObject(Long userId, String layoutName) {
		try {
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSLayout");
			tablesList.add("ADSLayoutTabs"); // add tabs
			tablesList.add("ADSLayoutContainers"); // add containers
			tablesList.add("ADSLayoutLHS"); // add Tabs to tablist LHS Part
			tablesList.add("ADSLayoutRHS"); // add widgets
			tablesList.add("ADSTabVsContainer"); // Tab vs containers
			tablesList.add("ADSContainerVsMenu"); // Container vs Menu
			tablesList.add("ADSContainerVsType"); // Container vs Types
			tablesList.add("ADSContainerVsDuration"); // Container vs Time
														// frame
			tablesList.add("ADSContainerVsComponent");
			tablesList.add("ADSModuleVsComponent");
			tablesList.add("ADSLayoutModules");
			tablesList.add("ADSQuickLinks");

			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);

			Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0));
			// One left-joined query pulls the layout with all its related rows. isLeftJoins is
			// sized after the list is complete so each table has a flag.
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject layoutDO = CommonUtil.getPersistence().get(query);
			return layoutDO;
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		// Any failure returns null rather than an empty data object.
		return null;
	}

	/**
	 * This method is used to generate Layout data model object
	 * 
	 * @param userId
	 * 			contains the user ID of the layout owner
	 * 
	 * @param layoutName
	 * 			contains the name for the Layout
	 * 
	 * @return dataModel
	 * 			returns the datamodel for the given UserId
	 */
	public static JSONObject getLayoutDataModel(Long userId, String layoutName) {
		JSONObject dataModel = new JSONObject();
		try {
			DataObject layoutDO = getLayoutDataObject(userId, layoutName);
			// A null from getLayoutDataObject throws here and is caught, so the result is an empty
			// JSON object.
			if (!layoutDO.isEmpty()) {
				Row r = layoutDO.getFirstRow("ADSLayout");
				Long layoutId = (long) r.get("LAYOUT_ID");

				dataModel.put("LAYOUT_ID", layoutId);
				dataModel.put("USER_ID", userId);
				dataModel.put("LAYOUT_NAME", layoutName);
				JSONObject tabs = new JSONObject();
				JSONObject tabsDataModel = new JSONObject();
				JSONObject containersDataModel = new JSONObject();

				Tabs tabsObj = new Tabs();
				tabs = tabsObj.getDataModel(layoutId);
				Iterator<?> keys = tabs.keys();

				while (keys.hasNext()) {
					String pId = (String) keys.next();
					JSONObject tabDetails = tabs.getJSONObject(pId);
					Long tabId = tabDetails.getLong("TAB_ID");
					// iterating container if exists
					containersDataModel = WidgetsHandler.getContainerDetails(tabId);

					// setting placeholder priority as tab's container's
					// priority
					tabDetails.put("PRIORITY_ID", pId);

					tabDetails.put("CONTAINERS", containersDataModel);
					tabsDataModel.put(pId, tabDetails);
				}
				dataModel.put("TABS", tabsDataModel);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return dataModel;
	}

	/**
	 * This method copies the layout of the source user to the destination user
	 * 
	 * @param srcUserId
	 * 			contains the user Id whose information need to clone
	 * 
	 * @param dstnUserId
	 * 			contains the ID of the user, to whom we are going to give the layout
	 * 
	 * @return newlayoutId
	 * 			returns newlayout Id
	 * 			If it return -1 then not able to get layout
	 */
	public static synchronized long copyLayout(Long srcUserId, Long dstnUserId) {
		try { // -1 means not able to get layout
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), dstnUserId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ADSLayout", "ADSLayoutTabs" }),
					c);
			// Tabs are fetched with the layout, but any row for the destination user counts as an
			// existing layout.
			if (!dataobject.isEmpty()) {
				return -1; // destination user already has a layout
			} else {
				// destination user does not have a layout, so creating by
				// cloning
				return cloneLayout(srcUserId, dstnUserId);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return -1;
	}

	/**
	 * This method is used to clone layout from one user to another. In general one login user will have
	 * only one layout id.
	 * 
	 * @param srcUserId
	 * 			contains the source user id from which layout need to be cloned
	 * 
	 * @param dstnUserId
	 * 			which user layout id the source layout id copying to. i.e(destination user can't be more than one layout Id)
	 * 
	 * @return newlayoutId
	 * 			cloned layout Id
	 * 			In case, not able to find, it will return -1
	 */
	public static synchronized long cloneLayout(Long srcUserId, Long dstnUserId) {
		long newLayoutId = -1;
		try {
			DataObject definedDataObject = getLayoutDataObject(srcUserId, getLayoutName(srcUserId));
			// Every table is left-joined, so this branch is taken only when the source layout has
			// tab rows. A source with no layout, or a layout with no tabs, falls to the template
			// branch.
			if (definedDataObject.containsTable("ADSLayoutTabs")) {
				DataObject clonedDataobject = CommonUtil.getPersistence().constructDataObject();
				JSONObject newTabsCons = new JSONObject();
				Row r = definedDataObject.getFirstRow("ADSLayout");
				r.set("USER_ID", dstnUserId);
				r.set("LAYOUT_NAME", "LAYOUT_" + String.valueOf(dstnUserId));
				// USER_ID and LAYOUT_NAME are set on the source row first, then copied without
				// LAYOUT_ID, so the add below creates a fresh layout row for the destination user.
				r = copyRow(r, "ADSLayout", new String[] { "LAYOUT_ID" });
				clonedDataobject.addRow(r);
				CommonUtil.getPersistence().add(clonedDataobject);
				clonedDataobject = CommonUtil.getPersistence().constructDataObject();

				// The generated LAYOUT_ID is only readable after the add above has run.
				long layoutId = (long) r.get("LAYOUT_ID");
				newLayoutId = layoutId;
				long pId = 1;
				Iterator<?> it = definedDataObject.getRows("ADSLayoutTabs");
				while (it.hasNext()) {
					r = (Row) it.next();
					r.set("LAYOUT_ID", layoutId);
					long oldTabId = (long) r.get("TAB_ID");
					// The copy leaves TAB_ID out so a new key is generated, and each tab is added
					// on its own so that key can be read back before the LHS and container rows
					// below point at it.
					r = copyRow(r, "ADSLayoutTabs", new String[] { "TAB_ID" });
					clonedDataobject.addRow(r);
					CommonUtil.getPersistence().add(clonedDataobject);
					clonedDataobject = CommonUtil.getPersistence().constructDataObject();

					long tabId = (long) r.get("TAB_ID");
					// priority of the old tab in LHS
					pId = Long.parseLong(TabsHandler.getLHSTabDetails(oldTabId, "PRIORITY_ID"));

					// copy lhs tab related details in new tab
					r = new Row("ADSLayoutLHS");
					r.set("LAYOUT_ID", layoutId);
					r.set("TAB_ID", tabId);
					r.set("PRIORITY_ID", pId);
					clonedDataobject.addRow(r);

					// get containers based on tab ids
					Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), oldTabId, 0);
					Iterator<?> it2 = definedDataObject.getRows("ADSTabVsContainer", c);

					while (it2.hasNext()) {
						Row oldRow = (Row) it2.next();
						r = new Row("ADSTabVsContainer");
						r.set("CONTAINER_ID", oldRow.get("CONTAINER_ID"));
						r.set("TAB_ID", tabId);
						r.set("PRIORITY_ID", oldRow.get("PRIORITY_ID"));
						r.set("IS_HEADER", oldRow.get("IS_HEADER"));
						clonedDataobject.addRow(r);

						// assigning old containerId values as key and new
						// tabId as value
						newTabsCons.put(String.valueOf(oldRow.get("CONTAINER_ID")), (Long) tabId);
					}
				}
				clonedDataobject = WidgetOptions.cloneWidgets(layoutId, definedDataObject, clonedDataobject, newTabsCons);
				CommonUtil.getPersistence().add(clonedDataobject);

			} else { // End of copy from existing user

				// cloning the tabs template predefined conf files
				// get all the templates of tabs from ADSTabTemplates
				DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTabTemplates", (Criteria) null);
				if (dataObject.containsTable("ADSTabTemplates")) {
					Iterator<?> rows = dataObject.getRows("ADSTabTemplates");

					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						String confFilePath = (String) row.get("CONF_FILE_PATH");

						// This is true only on the first template when the source had no layout
						// row. Later templates, or a source layout with no tabs, reuse the
						// LAYOUT_ID already in the data object.
						if (!definedDataObject.containsTable("ADSLayout")) {
							Row adsLayoutRow = new Row("ADSLayout");

							adsLayoutRow.set("LAYOUT_NAME", "LAYOUT_" + String.valueOf(dstnUserId));
							adsLayoutRow.set("USER_ID", dstnUserId);
							definedDataObject.addRow(adsLayoutRow);
							CommonUtil.getPersistence().update(definedDataObject);
						}

						TabsHandler.addTemplateToTab((Long) definedDataObject.getFirstValue("ADSLayout", "LAYOUT_ID"), confFilePath, null);
						// This stays -1 when no templates are found.
						newLayoutId = (Long) definedDataObject.getFirstValue("ADSLayout", "LAYOUT_ID");

					} // End of while of templates
				} // End of predefined tab check

			} // End of Predefined Tab copy
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return newLayoutId;
	}

	/**
	 * This method copies a row from source to destination with excluded columns
	 * 
	 * @param srcRow
	 * 		row used to clone, contains data used for cloning
	 * 
	 * @param tableName
	 * 		copying table name
	 * 
	 * @param excludeCols
	 * 		is used to exclude the columns from copying
	 * 
	 * @return
	 * 		Row object, contains clone data
	 */
	public static Row copyRow(Row srcRow, String tableName, String[] excludeCols) {
		Row dstnRow = new Row(tableName);

		List<String> columns = srcRow.getColumns();
		for (String col : columns) {
			// Columns named in excludeCols are left unset on the new row. A null excludeCols
			// throws.
			if (!Arrays.asList(excludeCols).contains(col)) {
				dstnRow.set(col, srcRow.get(col));
			}
		}
		return dstnRow;
	}

	/**
	 * This method is used to get Layout name for the given user ID
	 * 
	 * @param userId
	 * 		specifies layout name of this user
	 * 
	 * @return layoutName
	 * 		contains layout name of given userID
	 * 		
	 * 		If layoutName not found, it return null
	 */
	public static String getLayoutName(long userId) {
		String layoutName = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSLayout");
				// String.valueOf turns a null name into the text "null". Null is returned only
				// when the user has no layout or on error.
				layoutName = String.valueOf(r.get("LAYOUT_NAME"));
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return layoutName;
	}
	
	
	 /**
     * This method checks for existence of layout for the given userId and layoutId
     * 
     * @param userId
     * 		user keys
     * 
     * @param layoutIdFromRequest
     * 		contains layoutId, from request type
     * 
     * @return layoutId
     * 		returns -1 if not found
     * 		if successfully checked, it will return source layoutId in DB
     */
    public static Long CheckLayoutIdExists( long userId, long layoutIdFromRequest) {
        long layoutId = -1;
        try {
            Criteria c = new Criteria( Column.getColumn("ADSLayout", "USER_ID"), userId, 0 );
            // The layout must match both the user and the requested ID. This is an ownership
            // check, and it gives -1 for another user's layout.
            c =c.and( new Criteria( Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutIdFromRequest, 0 ) );
            DataObject dataobject = CommonUtil.getPersistence().get( "ADSLayout", c );
            if( !dataobject.isEmpty() ) {
                Row r = dataobject.getFirstRow( "ADSLayout" );
                layoutId = (long) r.get( "LAYOUT_ID" );
            }
        } catch ( Exception e ) {
        	out.log(Level.INFO, " ", e);
        }
        return layoutId;
    }

    /**
     * This method will returns layoutID based on user key
     * @param layoutIdFromRequest
     * 			layoutID through coming from request type, to check it is valid layoutID,again
     * 			we are going though DB check process
     * 
     * @return layoutId
     * 			It's going to return -1 if layoutID not found, else return orginal layoutId in DB
     */
    public static Long getLoginUserLayoutId( long layoutIdFromRequest ) {
        long layoutId = -1;
        try {
            Credential userCredential = AuthUtil.getUserCredential();
            long userId = userCredential.getUserId();
            // The requested ID is accepted only if the logged-in user owns it.
            layoutId = CheckLayoutIdExists( userId, layoutIdFromRequest );
        } catch ( Exception e ) {
        	out.log(Level.INFO, " ", e);
        }
        return layoutId;
    }
    
    
	/**
	 * This method will return the layoutId for the given user ID
	 * 
	 * @param userId
	 * 			user id from Request Type
	 * 
	 * @return layoutId
	 * 			returns -1 if not found or in case of exception
	 * 			otherwise layoutId for the corresponding user
	 */
	public static Long getLayoutId(long userId) {
		long layoutId = -1;
		try {
			// get the layoutId of the current userId from ADSLayout
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);

			if (!dataobject.isEmpty()) {
				Row r = dataobject.getFirstRow("ADSLayout");
				// If the user has several layouts, the first row returned is used.
				layoutId = (long) r.get("LAYOUT_ID");
			}

		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return layoutId;
	}

	/**
	 * This method will gives the LayoutID for logged in user
	 * 
	 * @return layoutId
	 * 		gives user layout id
	 * 		It returns -1 in case of exceptions else returns respective layoutId
	 */
	public static Long getLoginUserLayoutId() {
		long layoutId = -1;
		try {
			Credential userCredential = AuthUtil.getUserCredential();
			long userId = userCredential.getUserId();
			// The result is -1 when there is no credential, no layout, or an error.
			layoutId = getLayoutId(userId);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return layoutId;
	}

	/**
	 * This method will persist the new layout data model with container information or update exist one
	 * 
	 * @param dataModel
	 * 			contains the details about containers in our Layout
	 */
	public static void setLayoutContainers(JSONObject dataModel) {
		try {
			// A missing CONTAINER_ID selects creation. Otherwise the existing container is
			// updated.
			if (!dataModel.has("CONTAINER_ID")) {
				// create new container
				out.log(Level.INFO, "Adding widget - "+dataModel);
				// Missing module columns default to their own names so the string reads below do
				// not throw.
				if (!dataModel.has("MODULE_TABLE_NAME"))
					dataModel.put("MODULE_TABLE_NAME", "MODULE_TABLE_NAME");
				if (!dataModel.has("CRITERIA_COLUMN"))
					dataModel.put("CRITERIA_COLUMN", "CRITERIA_COLUMN");
				if (!dataModel.has("REQUIRED_COLUMN"))
					dataModel.put("REQUIRED_COLUMN", "REQUIRED_COLUMN");

				// get the appropriate Component Id
				DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent", (Criteria) null);
				Row row = new Row("ADSModuleVsComponent");
				row.set("COMPONENT_NAME", dataModel.getString("COMPONENT_ID"));
				row.set("COMPONENT_DISPLAY_NAME", dataModel.getString("CONTAINER_NAME"));
				row.set("MODULE_ID", dataModel.getLong("MODULE_ID"));
				row.set("MODULE_TABLE_NAME", dataModel.getString("MODULE_TABLE_NAME"));
				row.set("CRITERIA_COLUMN", dataModel.getString("CRITERIA_COLUMN"));
				row.set("REQUIRED_COLUMN", dataModel.getString("REQUIRED_COLUMN"));
				row.set("MODULE_PLACEHOLDER", (long) 1);
				dO.addRow(row);
				CommonUtil.getPersistence().update(dO);
				// On input, COMPONENT_ID carries the component name. After this line it holds the
				// generated numeric ID as a string, which the later helpers read.
				dataModel.put("COMPONENT_ID", String.valueOf((Long) row.get("COMPONENT_ID")));

				// create new container in ADSLayoutContainers
				dO = CommonUtil.getPersistence().get("ADSLayoutContainers", (Criteria) null);
				String layoutName = null;
				if (dataModel.has("LAYOUT_NAME"))
					layoutName = dataModel.getString("LAYOUT_NAME");
				// The layout is looked up by USER_ID and LAYOUT_NAME. A missing layout leaves
				// LAYOUT_ID unset, the next line throws, and the component row already written
				// stays.
				JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"), layoutName);
				row = new Row("ADSLayoutContainers");
				row.set("LAYOUT_ID", layout.getLong("LAYOUT_ID"));
				row.set("CONTAINER_NAME", dataModel.getString("CONTAINER_NAME"));
				if (dataModel.has("WIDTH"))
					row.set("WIDTH", dataModel.getString("WIDTH"));
				dO.addRow(row);
				CommonUtil.getPersistence().update(dO);
				Long conId = (long) row.get("CONTAINER_ID");
				dataModel.put("CONTAINER_ID", conId);

				// create new widget
				TabsHandler.setNewTabComponent(dataModel);

				// adding widget options
				WidgetOptions.setDuration(dataModel);
				TabsHandler.setTabContainer(dataModel);
				WidgetOptions.setMenu(dataModel);
			} else { // end of new widget creation
				// update container
				out.log(Level.INFO, "Updating widget - "+dataModel);
				Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), dataModel.getLong("CONTAINER_ID"),
						0);
				DataObject dO = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
				Row row = dO.getFirstRow("ADSLayoutContainers");
				row.set("CONTAINER_NAME", dataModel.get("CONTAINER_NAME"));
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);

				Criteria crit = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), dataModel.getLong("CONTAINER_ID"),
						0);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsDuration", crit);

				// This expects two duration rows and assigns the first and second values in
				// iterator order. With fewer rows next() throws, after the container name is
				// already saved.
				Iterator iterator = dataObj.getRows(("ADSContainerVsDuration"));
				Row r = (Row) iterator.next();
				r.set("DURATION", dataModel.get("FIRST_GRAPH_DURATION"));
				dataObj.updateRow(r);

				Row rw = (Row) iterator.next();
				rw.set("DURATION", dataModel.get("SECOND_GRAPH_DURATION"));
				dataObj.updateRow(rw);
				CommonUtil.getPersistence().update(dataObj);
			}

		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}
}
