/*
 * Loads six status-message tables into a static in-memory snapshot at class load, then builds, per
 * request and tab, a JSON map from page element id to the one status box shown there. Messages
 * passed as request attributes claim their element first. Otherwise each module linked to the tab
 * offers its visible localized messages, filtered by its own StatusMessage class, and the lowest
 * module priority, then the lowest message priority, wins per element. updateStatusMessage and a
 * forced hideStatusMessage write to persistence and then call initializeStatus to refresh the
 * snapshot. An unforced hide only adds the id to the static hideMessage set, which every later
 * request sees.
 */
package com.calvodex.ads.fw.util.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18N;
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
	 * Used when a module row has a null MODULE_CLASS; it must name a StatusMessage with a public
	 * no-argument constructor.
	 */
	private static String defaultModuleClass = "com.calvodex.ads.fw.util.status.DefaultStatusMessage";
	/**
	 * Maps element id to the request attribute names that can fill that element, in row order.
	 */
	private static HashMap<String, ArrayList<String>> reqParams = new HashMap<String, ArrayList<String>>();
	/**
	 * Shared snapshot read by every method here; only initializeStatus replaces it, so writes made
	 * elsewhere stay unseen until it runs again.
	 */
	private static DataObject statusDO;
	/**
	 * Ids of messages closed without force; held only in memory, shared by all requests, and
	 * nothing shown here removes entries.
	 */
	private static HashSet<Long> hideMessage = new HashSet<Long>(); 
	
	protected static Logger logger = Logger.getLogger("ADSLogger");
	
	static {
		 // Runs once at class load, so the first use of the class already pays for the full table
		 // read.
		 initializeStatus();
	}
	
	private static void initializeStatus(){
		try{
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSTabs");
			tableList.add("ADSRoleVsTab");
			tableList.add("ADSStatusMsgModuleVsTab");
			tableList.add("ADSStatusMsgModules");
			tableList.add("ADSStatusMessages");
			tableList.add("ADSStatusBoxes");
			// A null criteria reads every row of the listed tables into one cached DataObject.
			statusDO = CommonUtil.getCachedPersistence().get(tableList, (Criteria)null);
			// Picks the rows that carry a REQUEST_PARAM_NAME, the inverse of the null-equal check
			// in getDataSource.
			Criteria c = new Criteria(Column.getColumn("ADSStatusMessages","REQUEST_PARAM_NAME"),null,1);
			Iterator<Row> reqParamIt = statusDO.getRows("ADSStatusMessages",c);
			while(reqParamIt.hasNext()){
				Row reqParamRow = reqParamIt.next();
				String elementId = (String)reqParamRow.get("ELEMENT_ID");
				ArrayList<String> paramsList = null;
				if(reqParams.containsKey(elementId)){
					paramsList = reqParams.get(elementId);
				}else{
					paramsList = new ArrayList<String>();
				}
				paramsList.add((String)reqParamRow.get("REQUEST_PARAM_NAME"));
				reqParams.put(elementId, paramsList);
			}
		}catch(Exception e){
			// On failure statusDO keeps its previous value (null on first load), and later calls
			// then fail inside their own catch blocks.
			logger.log(Level.WARNING, "Problem in StatusMessageHandler.initializeStatus");
		}
	}

	/**
	 * Also stores the result as the request attribute adsStatusMessages, unless the tab is unknown
	 * or an exception occurs first.
	 */
	public static JSONObject getDataSource(HttpServletRequest request,String tabName){
		JSONObject statusMessageDetails = new JSONObject();
		try{
			ResourceBundle rb = I18N.getInstance().getBundle(request);
			HashMap<String,TreeMap<Long,TreeMap<Long,JSONObject>>> statusMessageAtPos = new HashMap<String,TreeMap<Long,TreeMap<Long,JSONObject>>>();
			for(String elementId:reqParams.keySet()){
				for(String reqParamName:reqParams.get(elementId)){
					// Only the first attribute found per element is used; the break skips the rest
					// even when no style row came back.
					if(request.getAttribute(reqParamName) != null){
						// A non-String attribute throws here and ends the whole method in the
						// catch, returning only the elements gathered so far.
						String message = (String)request.getAttribute(reqParamName);
						JSONObject msgDetails = getDataSource(reqParamName);
						if(msgDetails != null){
							msgDetails.put("MESSAGE", message);
							statusMessageDetails.put(elementId, msgDetails);
						}
						break;
					}
				}
			}
			Criteria c = new Criteria(Column.getColumn("ADSTabs","TAB_NAME"),tabName,0);
			Row adsTabsRow;
			// Unknown tab: returns a fresh empty object and sets no request attribute, dropping
			// any request-parameter messages found above.
			if((adsTabsRow = statusDO.getRow("ADSTabs", c)) == null) return new JSONObject();
			
			c = new Criteria(Column.getColumn("ADSStatusMsgModuleVsTab","TAB_ID"),adsTabsRow.get("TAB_ID"),0);
			// The criteria is on the module-vs-tab mapping table, while rows are drawn from the
			// modules table of the same cached DataObject.
			Iterator<Row> statusModuleRows = statusDO.getRows("ADSStatusMsgModules", c);
			if(statusModuleRows != null){
				while(statusModuleRows.hasNext()){
					Row statusMessageModulesRow = statusModuleRows.next();
					String moduleName = (String)statusMessageModulesRow.get("MODULE_NAME");
					String moduleClass = (String)statusMessageModulesRow.get("MODULE_CLASS");
					moduleClass = (moduleClass == null)?defaultModuleClass:moduleClass;
					Long modulePriority = (Long)statusMessageModulesRow.get("PRIORITY");
					Long moduleId = (Long)statusMessageModulesRow.get("MODULE_ID");
					JSONObject visibleMsgTags = new JSONObject();
					c = new Criteria(Column.getColumn("ADSStatusMessages","MODULE_ID"),moduleId,0);
					// Skips request-parameter messages; they are handled only by the attribute
					// loop above.
					c = c.and(new Criteria(Column.getColumn("ADSStatusMessages","REQUEST_PARAM_NAME"),null,0));
					Iterator<Row> statusMessagesRows = statusDO.getRows("ADSStatusMessages", c);
					while(statusMessagesRows.hasNext()){
						Row statusMessageRow = statusMessagesRows.next();
						String elementId = (String)statusMessageRow.get("ELEMENT_ID");
						if(statusMessageDetails.has(elementId)) continue; // Request Param status - Already rendered
						Long messageId = (Long)statusMessageRow.get("MESSAGE_ID");
						if(hideMessage.contains(messageId)) continue; // To hide if closed via close button
						Boolean isVisible = (Boolean)statusMessageRow.get("IS_VISIBLE");
						// A null IS_VISIBLE throws on unboxing and aborts the whole method.
						if(!isVisible) continue; // Message invisible so bypassing
						// The MESSAGE column holds a bundle key; a missing key throws
						// MissingResourceException and aborts the method.
						visibleMsgTags.put((String)statusMessageRow.get("MESSAGE_TAG"),rb.getString((String)statusMessageRow.get("MESSAGE")));
					}
					// A new instance is made per module on every call; the class may drop, add or
					// rewrite tags before they are matched back to rows.
					Class classToInvoke = Class.forName(moduleClass.trim());
					StatusMessage productStatusClassObj = (StatusMessage) classToInvoke.newInstance();
					visibleMsgTags = productStatusClassObj.getStatusMsg(request,visibleMsgTags);
					for(Iterator<String> visibleMsgIt=visibleMsgTags.keys();visibleMsgIt.hasNext();){
						String msgTag  = visibleMsgIt.next();
						c = new Criteria(Column.getColumn("ADSStatusMessages","MODULE_ID"),moduleId,0);
						c = c.and(new Criteria(Column.getColumn("ADSStatusMessages","MESSAGE_TAG"),msgTag,0));
						// Tags that match no row of this module are silently dropped.
						Row statusMsgRow = statusDO.getRow("ADSStatusMessages",c);
						if(statusMsgRow != null){
							String message = visibleMsgTags.getString(msgTag);
							if(message!= null) {
								JSONObject statusBoxDetails = new JSONObject();
								fillBoxStyle(statusBoxDetails, (Long) statusMsgRow.get("BOX_ID"));
								statusBoxDetails.put("MESSAGE_ID",(Long)statusMsgRow.get("MESSAGE_ID"));
								statusBoxDetails.put("MESSAGE",message);
								statusBoxDetails.put("ELEMENT_ID",(String)statusMsgRow.get("ELEMENT_ID"));
								// Layout: element id, then module priority, then message priority,
								// then box JSON; TreeMaps keep both priority levels sorted
								// ascending.
								TreeMap<Long,TreeMap<Long,JSONObject>> modulePriorityDetails;
								if(statusMessageAtPos.containsKey((String)statusMsgRow.get("ELEMENT_ID"))){
									modulePriorityDetails = statusMessageAtPos.get((String)statusMsgRow.get("ELEMENT_ID"));
								}else{
									modulePriorityDetails = new TreeMap<Long,TreeMap<Long,JSONObject>>();
								}
								TreeMap<Long,JSONObject> msgDetails;
								if(modulePriorityDetails.containsKey(modulePriority)){
									msgDetails = modulePriorityDetails.get(modulePriority);
								}else{
									msgDetails = new TreeMap<Long,JSONObject>();
								}
								// Two messages with equal priority in the same module and element
								// overwrite each other, so the later row wins; a null priority
								// throws.
								msgDetails.put((Long)statusMsgRow.get("PRIORITY"), statusBoxDetails);
								modulePriorityDetails.put(modulePriority, msgDetails);
								statusMessageAtPos.put((String)statusMsgRow.get("ELEMENT_ID"), modulePriorityDetails);
							}
						}
					}
				}
			}
			for(String position :statusMessageAtPos.keySet()){
		    	TreeMap<Long,TreeMap<Long,JSONObject>> modulePriorityDetails = statusMessageAtPos.get(position);
		    	// Example: for element top, module priority 1 holding message priority 9 beats
		    	// module priority 2 holding message priority 5, because module priority is
		    	// compared first.
		    	TreeMap<Long,JSONObject> messageDetails = modulePriorityDetails.get(modulePriorityDetails.keySet().iterator().next());
				statusMessageDetails.put(position, messageDetails.get(messageDetails.keySet().iterator().next()));
		    }
			request.setAttribute("adsStatusMessages",statusMessageDetails);
		}catch(Exception e){
			logger.log(Level.WARNING, "Problem in StatusMessageHandler.getDataSource");
		}
		// Never null; on error it holds whatever was collected before the exception.
		return statusMessageDetails;
	}

	/**
	 * Finds the message by module name and tag, changes it, writes it, and reloads the snapshot so
	 * getDataSource sees the change.
	 */
	public static void updateStatusMessage(String moduleName,String messageTag,boolean isVisible,boolean isForceUpdate,JSONObject statusParams) {
		try{
			Criteria c = new Criteria(Column.getColumn("ADSStatusMsgModules","MODULE_NAME"),moduleName,0);
			c = c.and(new Criteria(Column.getColumn("ADSStatusMessages","MESSAGE_TAG"),messageTag,0));
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSStatusMessages");
			tableList.add("ADSStatusMsgModules");
			List<String> leftJoinList = new ArrayList<String>();
			DataObject dataObject = CommonUtil.getPersistence().get(tableList, leftJoinList, c);
			// No matching message means nothing is written or reloaded.
			if(!dataObject.containsTable("ADSStatusMessages")) return;
			// With several matches only the first row is changed.
			Row statusMessagesRow = dataObject.getRow("ADSStatusMessages");
			if(statusMessagesRow!= null){
				Long messageId = (Long)statusMessagesRow.get("MESSAGE_ID");
				Boolean dbVisibility = (Boolean)statusMessagesRow.get("IS_VISIBLE");
				// Example: a message already hidden in the database, or closed in memory, stays
				// untouched when isForceUpdate is false, even if isVisible is true.
				if((!dbVisibility || hideMessage.contains(messageId)) && !isForceUpdate) return;
				statusMessagesRow.set("IS_VISIBLE", isVisible);
				if(statusParams != null){
					if(statusParams.has("MESSAGE")){
						// Replaces the stored bundle key, so the new value must exist in the
						// resource bundle or getDataSource will fail on it.
						statusMessagesRow.set("MESSAGE", statusParams.get("MESSAGE"));
					}
					if(statusParams.has("BOX_NAME")){
						// The box name is resolved against the cached snapshot, not the database;
						// an unknown name keeps the current BOX_ID.
						Row statusBoxRow = statusDO.getRow("ADSStatusBoxes",new Criteria(Column.getColumn("ADSStatusBoxes","BOX_NAME"),statusParams.get("BOX_NAME"),0));
						if(statusBoxRow != null) {
							statusMessagesRow.set("BOX_ID", (Long) statusBoxRow.get("BOX_ID"));
						}
					}
				}
				dataObject.updateRow(statusMessagesRow);
			}
			CommonUtil.getPersistence().update(dataObject);
			initializeStatus();
		}catch(Exception e){
			logger.log(Level.WARNING, "Problem in StatusMessageHandler.updateStatusMessage");
		}
	}

	/**
	 * A null isForceClose throws on unboxing and is only logged.
	 */
	public static void hideStatusMessage(Long messageId,Boolean isForceClose){
		try{
			if(!isForceClose){
				// Hides the message for every user until restart, since the set is static and
				// never persisted.
				hideMessage.add(messageId);
			}else{
				UpdateQuery updateQuery = new UpdateQueryImpl("ADSStatusMessages");
				updateQuery.setUpdateColumn("IS_VISIBLE", false);
				Criteria c = new Criteria(Column.getColumn("ADSStatusMessages","MESSAGE_ID"),messageId,0);
				updateQuery.setCriteria(c);
				CommonUtil.getPersistence().update(updateQuery);
				// Reload needed because getDataSource reads only the snapshot.
				initializeStatus();
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Problem in StatusMessageHandler.hideStatusMessage");
		}
	}
	
	/**
	 * Returns ELEMENT_ID and box style for the first row using this request parameter, or an empty
	 * object when none matches; never null.
	 */
	public static JSONObject getDataSource(String requestParamName){
		JSONObject styleDetails = new JSONObject();
		try{
			Criteria c = new Criteria(Column.getColumn("ADSStatusMessages","REQUEST_PARAM_NAME"),requestParamName,0);
			Iterator<Row> paramRows = statusDO.getRows("ADSStatusMessages", c);
			if(!paramRows.hasNext()) return styleDetails;
			Row statusMsgRow = paramRows.next();
			styleDetails.put("ELEMENT_ID",(String)statusMsgRow.get("ELEMENT_ID"));
			fillBoxStyle(styleDetails,(Long)statusMsgRow.get("BOX_ID"));
		}catch(Exception e){
			logger.log(Level.WARNING, "Problem in StatusMessageHandler.getDataSource");
		}
		return styleDetails;
	}
	
	/**
	 * Adds style keys from the cached box row in place; an unknown boxId leaves styleDetails
	 * unchanged, and org.json omits any key whose value is null.
	 */
	private static void fillBoxStyle(JSONObject styleDetails,Long boxId){
		try{
			Row statusBoxRow = statusDO.getRow("ADSStatusBoxes",new Criteria(Column.getColumn("ADSStatusBoxes","BOX_ID"),boxId,0));
			if(statusBoxRow != null){
				styleDetails.put("BOX_NAME",(String)statusBoxRow.get("BOX_NAME"));
				styleDetails.put("BOX_STYLE",statusBoxRow.get("BOX_STYLE"));
				styleDetails.put("BOX_TEMPLATE_NAME",(String)statusBoxRow.get("BOX_TEMPLATE_NAME"));
				styleDetails.put("LHS_ICON_STYLE",(String)statusBoxRow.get("LHS_ICON_STYLE"));
				String closeIconStyle = (String)statusBoxRow.get("CLOSE_ICON_STYLE");
				styleDetails.put("IS_SLIDE_OPEN", (Boolean)statusBoxRow.get("IS_SLIDE_OPEN"));
				// Close-action fields are added only when a close icon style exists, so a missing
				// key means no close icon.
				if(closeIconStyle != null){
					styleDetails.put("CLOSE_ICON_STYLE",closeIconStyle);
					styleDetails.put("CLOSE_ACTION_SCRIPT",(String)statusBoxRow.get("CLOSE_ACTION_SCRIPT"));
				}
				styleDetails.put("AUTO_CLOSE",(Long)statusBoxRow.get("AUTO_CLOSE"));
			}
		}catch(Exception e){
			logger.log(Level.WARNING, "Problem in StatusMessageHandler.fillBoxStyle");
		}
		
	}
}
