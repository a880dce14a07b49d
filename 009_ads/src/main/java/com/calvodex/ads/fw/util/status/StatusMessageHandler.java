/*
 * Caches the status-message tables in memory and builds, for each request, the single status box
 * to show at each page element. A static block loads six tables into statusDO and indexes, per
 * element id, the request-attribute names that can drive a message. getDataSource(request, tab)
 * first fills elements from those attributes, then asks each module tied to the tab for its
 * visible messages and keeps one per element by module priority and then message priority.
 * updateStatusMessage and a forced hideStatusMessage write to the database and reload the cache,
 * while a non-forced hide only records the id in a JVM-wide set that later renders check.
 */
package com.calvodex.ads.fw.util.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class StatusMessageHandler {
	
	/**
	 * Used for any module whose MODULE_CLASS is null; like any module class it must implement
	 * StatusMessage and have a public no-arg constructor.
	 */
	private static String defaultModuleClass = "com.calvodex.ads.fw.util.status.DefaultStatusMessage";
	/**
	 * Maps an element id to the request-attribute names that can fill that element, built from
	 * message rows whose REQUEST_PARAM_NAME is not null.
	 */
	private static HashMap<String, ArrayList<String>> reqParams = new HashMap<String, ArrayList<String>>();
	/**
	 * In-memory snapshot of all six tables; every lookup in this class reads it, and only
	 * initializeStatus replaces it.
	 */
	private static DataObject statusDO;
	/**
	 * Message ids hidden without touching the database; being static, the set applies to every
	 * request in this JVM until restart.
	 */
	private static HashSet<Long> hideMessage = new HashSet<Long>();
	protected static Logger logger = Logger.getLogger("ADSLogger");

	static {
		initializeStatus();
	}
	
	private static void initializeStatus(){
		try {
			List tableList = new ArrayList<String>();
			tableList.add("ADSTabs");
			tableList.add("ADSRoleVsTab");
			tableList.add("ADSStatusMsgModuleVsTab");
			tableList.add("ADSStatusMsgModules");
			tableList.add("ADSStatusMessages");
			tableList.add("ADSStatusBoxes");
			// A null criteria loads every row of each listed table.
			statusDO = CommonUtil.getCachedPersistence().get(tableList, (Criteria) null);
			Criteria c = new Criteria(Column.getColumn("ADSStatusMessages","REQUEST_PARAM_NAME"), null,QueryConstants.NOT_EQUAL);
			Iterator<Row> reqParamIt = statusDO.getRows("ADSStatusMessages",c);
			while(reqParamIt.hasNext()){
				Row reqParamRow = reqParamIt.next();
				String elementId = (String) reqParamRow.get("ELEMENT_ID");
				ArrayList<String> paramsList;
				// Appends to an existing list, so one element can have several parameter names,
				// checked later in insertion order.
				if(reqParams.containsKey(elementId)){
					paramsList = reqParams.get(elementId);
				}else{
					paramsList = new ArrayList<String>();
				}
				paramsList.add((String) reqParamRow.get("REQUEST_PARAM_NAME"));
				reqParams.put(elementId, paramsList);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Problem in StatusMessageHandler.initializeStatus");
		}
	}

	/**
	 * Returns element id mapped to box details (style fields and MESSAGE, plus MESSAGE_ID and
	 * ELEMENT_ID for module messages) and, for a known tab, also stores it as request attribute
	 * adsStatusMessages; any exception is logged and whatever was built so far is returned.
	 */
	public static JSONObject getDataSource(HttpServletRequest request, String tabName) {
		JSONObject statusMessageDetails = new JSONObject();
		try {
			ResourceBundle rb = I18N.getInstance().getBundle(request);
			HashMap<String, TreeMap<Long, TreeMap<Long, JSONObject>>> statusMessageAtPos = new HashMap<String, TreeMap<Long, TreeMap<Long, JSONObject>>>();
			// check for ajax request parameters
			for (String elementId : reqParams.keySet()) {
				// For each element only the first parameter name present as a request attribute
				// counts; the break stops there.
				for (String reqParamName : reqParams.get(elementId)) {
					if (request.getAttribute(reqParamName) != null) {
						String message = (String) request.getAttribute(reqParamName);
						JSONObject msgDetails = getDataSource(reqParamName);
						if (msgDetails != null) {
							msgDetails.put("MESSAGE", message);
							statusMessageDetails.put(elementId, msgDetails);
						}
						break;
					}
				}
			}

			Criteria c = new Criteria(Column.getColumn("ADSTabs","TAB_NAME"), tabName, QueryConstants.EQUAL);
			Row adsTabsRow;
			// An unknown tab yields an empty object, dropping the request-attribute entries
			// gathered above and leaving the request attribute unset.
			if ((adsTabsRow = statusDO.getRow("ADSTabs", c)) == null) {
				return new JSONObject();
			}

			c = new Criteria(Column.getColumn("ADSStatusMsgModuleVsTab","TAB_ID"), adsTabsRow.get("TAB_ID"), QueryConstants.EQUAL);
			Iterator<Row> statusModuleRows = statusDO.getRows("ADSStatusMsgModules", c);
			if (statusModuleRows != null) {
				while (statusModuleRows.hasNext()) {
					Row statusMessageModulesRow = statusModuleRows.next();
					String moduleName = (String) statusMessageModulesRow.get("MODULE_NAME");
					String moduleClass = (String) statusMessageModulesRow.get("MODULE_CLASS");
					moduleClass = moduleClass == null ? defaultModuleClass : moduleClass;
					Long modulePriority = (Long) statusMessageModulesRow.get("PRIORITY");
					Long moduleId = (Long) statusMessageModulesRow.get("MODULE_ID");

					JSONObject visibleMsgTags = new JSONObject();

					// check for the visibility
					c = new Criteria(Column.getColumn("ADSStatusMessages","MODULE_ID"), moduleId, QueryConstants.EQUAL);
					// Only messages without a request parameter are taken here; the others were
					// handled by the attribute loop above.
					c = c.and(new Criteria(Column.getColumn("ADSStatusMessages","REQUEST_PARAM_NAME"), null, QueryConstants.EQUAL));
					Iterator<Row> statusMessagesRows = statusDO.getRows("ADSStatusMessages", c);//No I18N
					while (statusMessagesRows.hasNext()) {
						Row statusMessageRow = statusMessagesRows.next();
						String elementId = (String)statusMessageRow.get("ELEMENT_ID");
						if(statusMessageDetails.has(elementId)){
							// If the ajax/request is already sent for this message, don't do anything
							continue;
						}

						Long messageId = (Long) statusMessageRow.get("MESSAGE_ID");

						if (hideMessage.contains(messageId)) {
							continue;	// message is marked to be hidden
						}
						Boolean isVisible = (Boolean) statusMessageRow.get("IS_VISIBLE");
						if (isVisible) {
							// The MESSAGE column holds a resource-bundle key, so the map handed to
							// the module is tag to localized text.
							visibleMsgTags.put((String) statusMessageRow.get("MESSAGE_TAG"), rb.getString((String) statusMessageRow.get("MESSAGE")));
						}
					}
					// A fresh instance is made per module on every call; the module may drop, add
					// or rewrite entries in the tag map it returns.
					Class classToInvoke = Class.forName(moduleClass.trim());
					StatusMessage productStatusClassObj = (StatusMessage) classToInvoke.newInstance();
					visibleMsgTags = productStatusClassObj.getStatusMsg(request, visibleMsgTags);
					Iterator<String> visibleMsgIt = visibleMsgTags.keys();
					while (visibleMsgIt.hasNext()) {
						String msgTag = visibleMsgIt.next();
						c = new Criteria(Column.getColumn("ADSStatusMessages","MODULE_ID"), moduleId, QueryConstants.EQUAL);
						c = c.and(new Criteria(Column.getColumn("ADSStatusMessages","MESSAGE_TAG"), msgTag, QueryConstants.EQUAL));
						// Each returned tag is matched back to a row of the same module; a tag
						// with no row, or with no string value, is ignored.
						Row statusMsgRow = statusDO.getRow("ADSStatusMessages",c);//No I18N
						if (statusMsgRow != null) {
							String message = visibleMsgTags.optString(msgTag, null);
							if (message != null) {

								JSONObject statusBoxDetails = new JSONObject();

								fillBoxStyle(statusBoxDetails, (Long) statusMsgRow.get("BOX_ID"));

								statusBoxDetails.put("MESSAGE_ID", (Long) statusMsgRow.get("MESSAGE_ID"));//No I18N
								statusBoxDetails.put("MESSAGE", message);//No I18N
								statusBoxDetails.put("ELEMENT_ID", (String) statusMsgRow.get("ELEMENT_ID"));//No I18N

								TreeMap<Long, TreeMap<Long, JSONObject>> modulePriorityDetails;

								if (statusMessageAtPos.containsKey((String) statusMsgRow.get("ELEMENT_ID"))) {//No I18N
									modulePriorityDetails = statusMessageAtPos.get((String) statusMsgRow.get("ELEMENT_ID"));//No I18N
								} else {
									modulePriorityDetails = new TreeMap<Long, TreeMap<Long, JSONObject>>();
								}

								TreeMap<Long, JSONObject> msgDetails;
								if (modulePriorityDetails.containsKey(modulePriority)) {
									msgDetails = modulePriorityDetails.get(modulePriority);
								} else {
									msgDetails = new TreeMap<Long, JSONObject>();
								}

								// Nesting is element id, then module priority, then message
								// priority; a later message with the same two priorities for an
								// element replaces the earlier one.
								msgDetails.put((Long) statusMsgRow.get("PRIORITY"), statusBoxDetails);//No I18N
								modulePriorityDetails.put(modulePriority, msgDetails);

								statusMessageAtPos.put((String) statusMsgRow.get("ELEMENT_ID"), modulePriorityDetails);//No I18N
							}
						}
					}
				}
			}

			// pick the message with the lowest module priority, then the lowest message priority, for each position
			Iterator<String> statusMessageAtPosIt = statusMessageAtPos.keySet().iterator();
			while (statusMessageAtPosIt.hasNext()) {
				String position = statusMessageAtPosIt.next();
				TreeMap<Long, TreeMap<Long, JSONObject>> modulePriorityDetails = statusMessageAtPos.get(position);
				// TreeMap keys sort ascending, so the first key is the lowest. E.g. element top
				// with module priority 1 holding message priority 5, and module priority 3 holding
				// message priority 2, yields the priority-5 message of module 1, because module
				// priority decides first.
				TreeMap<Long, JSONObject> messageDetails = modulePriorityDetails.get(modulePriorityDetails.keySet().iterator().next());
				statusMessageDetails.put(position, messageDetails.get(messageDetails.keySet().iterator().next()));
			}
			request.setAttribute("adsStatusMessages", statusMessageDetails);//No I18N
		} catch (Exception e) {
			logger.log(Level.WARNING,"Problem in StatusMessageHandler.getDataSource");
		}
		return statusMessageDetails;
	}

	/**
	 * Finds one message by module name and tag, sets IS_VISIBLE and optionally the MESSAGE key and
	 * the box (resolved by BOX_NAME from the cache), writes the row, then reloads the cache.
	 */
	public static void updateStatusMessage(String moduleName,String messageTag,boolean isVisible,boolean isForceUpdate,JSONObject statusParams) {
		try {
			Criteria c = new Criteria(Column.getColumn("ADSStatusMsgModules","MODULE_NAME"), moduleName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSStatusMessages","MESSAGE_TAG"), messageTag, QueryConstants.EQUAL));
			List tableList = new ArrayList<String>();
			tableList.add("ADSStatusMessages");//No I18N
			tableList.add("ADSStatusMsgModules");
			List leftJoinList = new ArrayList<String>();
			// Both tables are read with the given criteria and an empty left-join list, straight
			// from persistence rather than the cache.
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
			if (!dataObject.containsTable("ADSStatusMessages")) {//No I18N
				return;
			}
			Row statusMessagesRow = dataObject.getRow("ADSStatusMessages");//No I18N
			if (statusMessagesRow != null) {
				Long messageId = (Long) statusMessagesRow.get("MESSAGE_ID");//No I18N
				Boolean dbVisibility = (Boolean) statusMessagesRow.get("IS_VISIBLE");
				// Without isForceUpdate, a message already hidden in the database or in
				// hideMessage is left as it is, so it cannot be shown again this way.
				if ((!dbVisibility || hideMessage.contains(messageId)) && !isForceUpdate) {
					return;	// already hidden
				}
				statusMessagesRow.set("IS_VISIBLE", isVisible);//No I18N
				if (statusParams != null) {
					if (statusParams.has("MESSAGE")) {
						statusMessagesRow.set("MESSAGE", statusParams.get("MESSAGE"));//No I18N
					}
					if (statusParams.has("BOX_NAME")) {
						// An unknown box name leaves BOX_ID unchanged.
						Row statusBoxRow = statusDO.getRow("ADSStatusBoxes",new Criteria(Column.getColumn("ADSStatusBoxes","BOX_NAME"), statusParams.get("BOX_NAME"), QueryConstants.EQUAL));//No I18N
						if (statusBoxRow != null) {
							statusMessagesRow.set("BOX_ID", (Long) statusBoxRow.get("BOX_ID"));//No I18N
						}
					}
				}
				dataObject.updateRow(statusMessagesRow);
			}
			CommonUtil.getPersistence().update(dataObject);
			// Reloads so later renders see the new values; statusDO is not patched in place.
			initializeStatus();
		} catch (Exception e) {
			logger.log(Level.WARNING,"Problem in StatusMessageHandler.updateStatusMessage");
		}
	}
	
	/**
	 * With isForceClose false the hide lives only in memory and is lost on restart; with true,
	 * IS_VISIBLE is set false in the database and the cache reloaded. A null isForceClose throws
	 * on unboxing and is only logged.
	 */
	public static void hideStatusMessage(Long messageId, Boolean isForceClose) {
		try {
			if (!isForceClose) {
				hideMessage.add(messageId);
			} else {
				UpdateQuery updateQuery = new UpdateQueryImpl("ADSStatusMessages");//No I18N
				updateQuery.setUpdateColumn("IS_VISIBLE", false);//No I18N
				Criteria c = new Criteria(Column.getColumn("ADSStatusMessages","MESSAGE_ID"), messageId, QueryConstants.EQUAL);//No I18N
				updateQuery.setCriteria(c);
				CommonUtil.getPersistence().update(updateQuery);
				initializeStatus();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Problem in StatusMessageHandler.hideStatusMessage");
		}
	}

	/**
	 * Takes the first message row tied to this request parameter and returns its ELEMENT_ID plus
	 * box style; with no match it returns an empty object, never null.
	 */
	public static JSONObject getDataSource(String requestParamName) {
		JSONObject styleDetails = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSStatusMessages","REQUEST_PARAM_NAME"), requestParamName, QueryConstants.EQUAL);//No I18N
			Iterator<Row> paramRows = statusDO.getRows("ADSStatusMessages", c);
			if (!paramRows.hasNext()) {
				return styleDetails;	// return empty
			}
			Row statusMsgRow = paramRows.next();
			styleDetails.put("ELEMENT_ID", (String)statusMsgRow.get("ELEMENT_ID"));//No I18N
			// get style for the box
			fillBoxStyle(styleDetails, (Long) statusMsgRow.get("BOX_ID"));

		} catch (Exception e) {
			logger.log(Level.WARNING,"Problem in StatusMessageHandler.getDataSource");
		}
		return styleDetails;
	}

	/**
	 * Copies the display fields of box boxId into styleDetails; an unknown id leaves it unchanged.
	 * CLOSE_ACTION_SCRIPT is added only when CLOSE_ICON_STYLE is set.
	 */
	private static void fillBoxStyle(JSONObject styleDetails, Long boxId) {
		try {
			Row statusBoxRow = statusDO.getRow("ADSStatusBoxes", //No I18N
							new Criteria(Column.getColumn("ADSStatusBoxes","BOX_ID"), boxId, QueryConstants.EQUAL));//No I18N

			if (statusBoxRow != null) {
				styleDetails.put("BOX_NAME", (String) statusBoxRow.get("BOX_NAME"));//No I18N
				styleDetails.put("BOX_STYLE", (Object) statusBoxRow.get("BOX_STYLE"));//No I18N
				styleDetails.put("BOX_TEMPLATE_NAME", (String) statusBoxRow.get("BOX_TEMPLATE_NAME"));//No I18N
				styleDetails.put("LHS_ICON_STYLE", (String) statusBoxRow.get("LHS_ICON_STYLE"));//No I18N
				String closeIconStyle = (String) statusBoxRow.get("CLOSE_ICON_STYLE");//No I18N
				styleDetails.put("IS_SLIDE_OPEN", (Boolean) statusBoxRow.get("IS_SLIDE_OPEN"));//No I18N
				if (closeIconStyle != null) {
					styleDetails.put("CLOSE_ICON_STYLE", closeIconStyle);//No I18N
					styleDetails.put("CLOSE_ACTION_SCRIPT", (String) statusBoxRow.get("CLOSE_ACTION_SCRIPT"));//No I18N
				}
				styleDetails.put("AUTO_CLOSE", (Long) statusBoxRow.get("AUTO_CLOSE"));//No I18N
			}
		} catch (Exception e) {
			logger.log(Level.WARNING,"Problem in StatusMessageHandler.fillBoxStyle");
		}
	}
}
