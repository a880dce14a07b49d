/*
 * Builds the global search navigation tree for the logged-in user as nested JSON nodes and caches
 * it on the session's ADMPAuthObject. getTabs returns the cached array or calls initTabs, which
 * walks the user's tab list and sends each tab id down one branch. Reports and admin go through
 * getSubTabArray, getCategories, getSubCategories and getChildMenu. Delegation, automation,
 * admp_admin and workflow are gathered under one shared "Others" tab, o365 is shown only for a
 * qualifying delegated account, and a help tab parsed from help/main.js is appended last. Nodes
 * carry NAME, DISPLAYNAME and TYPE (TAB, SUBTAB, CATEGORY, CHILDMENU), usually with a nested LIST,
 * and the help parser shares the static maxLevel between addHelpTab and getChildTags.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowController;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.globalsearch.GlobalSearchInterface;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The interface methods are thin instance wrappers; all tree building happens in static methods
 * that hold no per-call state apart from maxLevel.
 */
public class GlobalSearchHandler implements GlobalSearchInterface {

	/**
	 * Default NAME and DISPLAYNAME for o365 menu entries that lack MENU_NAME or MENU_DISPLAY_NAME,
	 * so those keys are always written.
	 */
	static String emptyString = "";
	/**
	 * Deepest ul nesting seen while walking one top-level help menu node. addHelpTab resets it to
	 * 1 before each node, getChildTags raises it, and the value is copied into the "<n>_max" key
	 * before the next node resets it.
	 */
	static Integer maxLevel = 1;
	/**
	 * Report ids that getSubCategories drops when they arrive as URL_REPORT_ID. They are Long, so
	 * the Integer ids from the data are widened before the contains check.
	 */
	static ArrayList<Long> reportsToOmmit = new ArrayList<Long>(Arrays.asList(46L,44L,62L));
	
	/**
	 * Builds the tree lazily, once per session. initTabs never returns null, even when it fails
	 * part way, so a partial or empty array is cached as well and served for the rest of the
	 * session.
	 */
	public static JSONArray getTabs(HttpServletRequest request) {
		HttpSession session = request.getSession();
		ADMPAuthObject authObject=(ADMPAuthObject)(session.getAttribute("ADMP_AUTH_OBJECT"));
		JSONArray globalSearchJSONArray=authObject.getGlobalSearchJSONArray();
		if(globalSearchJSONArray==null) {
			globalSearchJSONArray=initTabs(request);
			authObject.setGlobalSearchJSONArray(globalSearchJSONArray);
		}
		return globalSearchJSONArray;
	}

	/**
	 * Tabs keep the order of authObject.getTabList(). The Others tab sits where the first
	 * delegation, automation, admp_admin or workflow tab appears, and help comes last.
	 */
	public static JSONArray initTabs(HttpServletRequest request) {
		HttpSession session = request.getSession();
		ADMPAuthObject authObject=(ADMPAuthObject)(session.getAttribute("ADMP_AUTH_OBJECT"));
		// Boolean.parseBoolean yields false for null or any text other than "true" (case ignored),
		// so the help tab is added unless the parameter is explicitly true.
		Boolean isZMonitEnabled=Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
		JSONArray tabs = new JSONArray();

		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			AdventNetResourceBundle rbEng = ResourceBundleMgr.getInstance().getResourceBundle(Locale.US);
			ArrayList<Properties> availableTabs = authObject.getTabList();
			Long loginId = authObject.getLoginId();
			Long userId = CommonUtil.getUserId(loginId);

			// The Others tab is added to tabs only once, on the first qualifying tab. Because tabs
			// holds a reference to otherTabObj and otherTabArray, subtabs added later still show
			// up inside it.
			Boolean isOtherAdded = Boolean.FALSE;
			JSONObject otherTabObj = new JSONObject();
			otherTabObj.put("NAME", "Others");
			otherTabObj.put("DISPLAYNAME", rb.getString("jspf.create_admp_role.others"));
			otherTabObj.put("ADD_INFO", rb.getString("admp.create_admp_role.others.info"));
			otherTabObj.put("TYPE", "TAB");
			JSONArray otherTabArray = new JSONArray();
			
			for (int i = 0; i < availableTabs.size(); i++) {
				Properties tabProp = availableTabs.get(i);
				String tabId = (String) tabProp.get("id");
				String displayName = rb.getString((String) tabProp.get("displayName"));
				String route = (String) tabProp.get("route");
				String url = (String)  tabProp.get("url");
				// The tab's route is passed on, and getSubTabArray turns "reports" into "report"
				// before it looks up categories.
				if(tabId.equalsIgnoreCase("reports") || tabId.equalsIgnoreCase("admin")) {
					JSONObject obj = new JSONObject();
					obj.put("NAME", tabId.toUpperCase());
					obj.put("DISPLAYNAME", displayName);
					obj.put("URL", url);
					obj.put("TYPE", "TAB");
					obj.put("LIST", getSubTabArray(loginId,authObject.getActionArray(),rb,rbEng,route));
					tabs.put(obj);
				}
				else if(tabId.equalsIgnoreCase("delegation") || tabId.equalsIgnoreCase("automation")||tabId.equalsIgnoreCase("admp_admin")){
					JSONArray subTabArray1=new JSONArray();
					JSONObject subTab=new JSONObject();
					subTab.put("NAME", tabId.toUpperCase());
					subTab.put("DISPLAYNAME", displayName);
					subTab.put("URL", url);
					subTab.put("TYPE", "SUBTAB");
					
					// Here the tab id, not the route, is used as the route for the module lookup
					// in getOthersTab.
					subTabArray1 = getOthersTab(authObject.getActionArray(),rb,rbEng,tabId);
					subTab.put("LIST", subTabArray1);
					
					otherTabArray.put(subTab);
					otherTabObj.put("LIST", otherTabArray);
					if(!isOtherAdded) {
						tabs.put(otherTabObj);
						isOtherAdded = Boolean.TRUE;
					}
				}
				else if(tabId.equalsIgnoreCase("workflow")) {
					JSONArray subTabArray1=new JSONArray();
					JSONObject subTab=new JSONObject();
					subTab.put("NAME", tabId.toUpperCase());
					subTab.put("DISPLAYNAME", displayName);
					subTab.put("URL", url);
					subTab.put("TYPE", "SUBTAB");
					
					subTabArray1 = getWorkflowTab(request, rb);
					subTab.put("LIST", subTabArray1);
					
					otherTabArray.put(subTab);
					otherTabObj.put("LIST", otherTabArray);
					if(!isOtherAdded) {
						tabs.put(otherTabObj);
						isOtherAdded = Boolean.TRUE;
					}
				}
				else if(tabId.equalsIgnoreCase("o365")) {
					
					// o365 is shown only when some authorized account has iamAppId 3 and
					// isWaadAccountSelected true. The unboxing casts throw if either key is
					// missing, and the outer catch then ends tab building without the help tab.
					Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
					
					Enumeration e = iamAccountVsDetails.keys();
					
					boolean isO365AccountDelegated = false;
					
					// Stops at the first qualifying account; Hashtable key order is unspecified,
					// but only the yes/no outcome is used.
					while(e.hasMoreElements()) {
						String iamAppAccount = (String) e.nextElement();
						Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAppAccount);
							int iamAppId = (int)iamAccountDetails.get("iamAppId");
							if(iamAppId==3 && (boolean)iamAccountDetails.get("isWaadAccountSelected")) {
								isO365AccountDelegated = true;
								break;
							}
					}
					
					if(isO365AccountDelegated) {
						JSONObject obj = new JSONObject();
						obj.put("NAME", tabId.toUpperCase());
						obj.put("DISPLAYNAME", displayName);
						obj.put("URL", url);
						obj.put("TYPE", "TAB");
						obj.put("LIST",getO365SubTabArray(loginId,userId,rb,rbEng,route));
						tabs.put(obj);
					}
				}
			}
			// The help tab is appended last so that addHelpTab's duplicate check can look at the
			// final element only.
			if(!isZMonitEnabled) {
				addHelpTab(tabs, rb);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return tabs;
	}
	/**
	 * Finds the line in main.js that contains "#vMenu" and expects the form
	 * $("#vMenu").html('...'); with HTML inside it. The HTML is parsed with Jsoup, each top-level
	 * body node is reduced to links, and fillHelpTab turns them into one help TAB.
	 */
	private static void addHelpTab(JSONArray tabs,AdventNetResourceBundle rb) {
		try {
			String homePath="help"+File.separator;
			String productHome=System.getProperty("product.home");
			File file = new File(productHome+"\\help\\main.js");
			BufferedReader br = new BufferedReader(new FileReader(file));
			String st;
			JSONObject json = new JSONObject();
			while ((st = br.readLine()) != null) {
				if (st.contains("#vMenu")) {
					// Returns early if the last tab is already "help", so a second #vMenu line
					// does not add a duplicate tab.
					JSONObject tab = tabs.optJSONObject(tabs.length() - 1);
					if(tab != null && tab.optString("NAME").equalsIgnoreCase("help")) {
						return;
					}
					// Removes the jQuery prefix and the three trailing characters, then swaps the
					// "' + pat + '" concatenation for the help folder prefix. For example,
					// $("#vMenu").html('<ul><li><a href="\' + pat + \'a.html">A</a></li></ul>');
					// becomes <ul><li><a href="help/a.html">A</a></li></ul> (with the platform
					// separator).
					st = st.replace("$(\"#vMenu\").html('", "");
					st = st.substring(0, st.length() - 3);
					st = st.replace("' + pat + '", homePath);
					Document document = Jsoup.parse(st);
					Element element = document.body();
					int level = 1;
					Integer counter = 0;//getting all parent menu from body
					while (counter < element.childNodeSize()) {
						// Resets the shared depth so each top-level node records only its own
						// nesting. Text nodes such as whitespace keep the value 1 and store empty
						// lists.
						maxLevel = 1;
						Object childElement = element.childNode(counter);
						JSONArray list = new JSONArray();
						JSONArray subList = new JSONArray();
						if (childElement instanceof Element) {
							Element child = (Element) childElement;
							getChildTags(child, list, subList, level);
						}
						// Stores results under index-based keys such as "0_list", "0_subList" and
						// "0_max", which fillHelpTab reads back by the same counter.
						json.put("" + counter + "_list", list);
						json.put("" + counter + "_subList", subList);
						json.put("" + counter + "_max", maxLevel);
						counter++;
					}
					JSONArray subTabArray=new JSONArray();
					subTabArray=fillHelpTab(json,subTabArray,element.childNodeSize(),rb);
					JSONObject obj = new JSONObject();
					obj.put("NAME", "help");
					obj.put("DISPLAYNAME", rb.getString("jsp.tab_component.help"));
					obj.put("TYPE", "TAB");
					obj.put("LIST",subTabArray);
					tabs.put(obj);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds one SUBTAB "helpsubtab" from the per-node results. Flat nodes (max 1) add their links
	 * to a shared category appended last, while nested nodes turn each level-1 link into its own
	 * CATEGORY. For example,
	 * <ul><li><a>Admin</a><ul><li><a>X</a></li><li><a>Y</a></li></ul></li></ul> has max 2, list
	 * [Admin] and subList [X, Y], giving category Admin with X and Y.
	 */
	private static JSONArray fillHelpTab(JSONObject json,JSONArray subTabArray,int size,AdventNetResourceBundle rb){
		try {
			JSONArray catagoryTabArray=new JSONArray();	
			JSONArray commonCategories=new JSONArray();
				for (int counter = 0; counter < size; counter++) {
					JSONArray list = (JSONArray) json.get("" + counter + "_list");
					JSONArray subList = (JSONArray) json.get("" + counter + "_subList");
					// This local maxLevel shadows the static field and holds the stored value for
					// this node only.
					Integer maxLevel = (Integer) json.get("" + counter + "_max");
					
					if (maxLevel == 1 ) {						
						for(int i=0;i<list.length();i++ ) {
							JSONObject singleLinkObj=(JSONObject)list.get(i);
							commonCategories.put(singleLinkObj);
						}						
					} else {
						for(int i=0;i<list.length();i++ ) {
							JSONObject catagoryTabObj=(JSONObject)list.get(i);
							catagoryTabObj.put("TYPE", "CATEGORY");
							// Every level-1 link of the same node gets the same subList array, so
							// two level-1 links would list identical children.
							catagoryTabObj.put("LIST", subList);
							catagoryTabArray.put(catagoryTabObj);							
						}						
					}
				}
				JSONObject catagoryTab=new JSONObject();
				catagoryTab.put("NAME", "catagorytab");
				catagoryTab.put("DISPLAYNAME", rb.getString("jsp.tab_component.help"));
				catagoryTab.put("TYPE", "CATEGORY");
				catagoryTab.put("LIST", commonCategories);
				catagoryTabArray.put(catagoryTab);
				JSONObject subTab=new JSONObject();
				subTab.put("NAME", "helpsubtab");
				subTab.put("DISPLAYNAME", rb.getString("jsp.tab_component.help"));
				subTab.put("TYPE", "SUBTAB");
				subTab.put("LIST",catagoryTabArray );
				subTabArray.put(subTab);
			}catch (Exception e) {
				e.printStackTrace();
			}
			return subTabArray;
	}
	/**
	 * Walks the DOM depth-first: ul raises the level for its subtree, li passes through, and a
	 * becomes a CHILDMENU link. Any other tag is skipped along with everything inside it. Level-1
	 * links go to list, and links at any deeper level are flattened into subList; the method
	 * returns that same subList.
	 */
	private static JSONArray getChildTags(Element element, JSONArray list, JSONArray subList, int level)
			throws JSONException {
		for (int counter = 0; counter < element.childNodeSize(); counter++) {
			Object childElement = element.childNode(counter);
			if (childElement instanceof Element) {
				// Raises the shared maxLevel to the current depth for every element child, so a
				// node whose top ul contains a nested ul records 2.
				if(level>=maxLevel) {
					maxLevel=level;
				}
				Element child = (Element) childElement;
				String tagName = child.tagName();
				if (tagName.equals("ul")) {
					level++;
					getChildTags(child, list, subList, level);
					level--;
				} else if (tagName.equals("li")) {
					getChildTags(child, list, subList, level);
				} else if (tagName.equals("a")) {

					String url = child.attr("href");
					String name = child.text();
					JSONObject obj = new JSONObject();
					obj.put("NAME", name);
					obj.put("DISPLAYNAME",name);
					obj.put("TYPE", "CHILDMENU");
					obj.put("CLOSEPAGE", "FALSE");
					obj.put("URL", url);
					if (level == 1) {
						list.put(obj);
					} else {
						subList.put(obj);
					}
				}
			}
		}
		return subList;
	}

	/**
	 * Order of subtabs: scheduled reports (if permitted), then report menus, then task menus. The
	 * HDT auth object for userId is installed through HDTAuthHandler before the two TabHandler
	 * lookups run.
	 */
	private static Object getO365SubTabArray(Long loginId, Long userId,AdventNetResourceBundle rb,AdventNetResourceBundle rbEng, String route) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		
		HDTAuthObject authObject=HDTAuthObject.getHDTAuthObject(userId);
		HDTAuthHandler.setAuthObject(authObject);
		
		JSONObject dataModel1 = TabHandler.getTasksLHS(userId);
		JSONObject o365ReportJSON=TabHandler.getReportLHS(userId);
		Boolean showScheduleReports = false;
		
		// The admin login always sees scheduled reports; other users need SCHEDULE_REPORTS in
		// their lhsMenus set.
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			showScheduleReports = true;
		}else{
			HashSet settings = authObject.lhsMenus;
			if(settings!=null && settings.contains("SCHEDULE_REPORTS")){
				showScheduleReports = true;
			}
		}
		
		if(showScheduleReports){
			JSONObject obj=new JSONObject();
			obj.put("NAME", rbEng.getString("admp.reports.schedule_reports.scheduled_report_details.scheduled_reports"));
			obj.put("DISPLAYNAME", rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduled_reports"));
			obj.put("TYPE", "SUBTAB");
			obj.put("LIST", getO365Categories(new JSONArray(),showScheduleReports,rb,rbEng));
			jsonArray.put(obj);
		}
		
		// A null result or one without QL_MENU adds nothing. Entries without SUB_MENU are added
		// with no LIST key.
		if(o365ReportJSON!=null && o365ReportJSON.has("QL_MENU")){
			JSONArray qlMenuArray=(JSONArray)o365ReportJSON.get("QL_MENU");
			for(int i=0;i<qlMenuArray.length();i++){
				JSONObject json = (JSONObject)qlMenuArray.get(i);
				String name=emptyString;
				String displayName=emptyString;
				if(json.has("MENU_NAME")){
					name=(String)json.get("MENU_NAME");
				}
				if(json.has("MENU_DISPLAY_NAME")){
					displayName=(String)json.get("MENU_DISPLAY_NAME");
				}
				
				JSONObject obj=new JSONObject();
				obj.put("NAME", name);
				obj.put("DISPLAYNAME", displayName);
				obj.put("TYPE", "SUBTAB");

				if(json.has("SUB_MENU")){
					// Report menus always list their SUB_MENU; the scheduled-reports entry is
					// built only in its own subtab above.
					obj.put("LIST", getO365Categories((JSONArray)json.get("SUB_MENU"),false,rb,rbEng));
				}
				jsonArray.put(obj);
			}
		}
		
		// Task menus are handled the same way as report menus and are appended after them.
		if(dataModel1!=null && dataModel1.has("QL_MENU")){
			JSONArray qlMenuArray=(JSONArray)dataModel1.get("QL_MENU");
			for(int i=0;i<qlMenuArray.length();i++){
				JSONObject json = (JSONObject)qlMenuArray.get(i);
				String name=emptyString;
				String displayName=emptyString;
				if(json.has("MENU_NAME")){
					name=(String)json.get("MENU_NAME");
				}
				if(json.has("MENU_DISPLAY_NAME")){
					displayName=(String)json.get("MENU_DISPLAY_NAME");
				}
				
				JSONObject obj=new JSONObject();
				obj.put("NAME", name);
				obj.put("DISPLAYNAME", displayName);
				obj.put("TYPE", "SUBTAB");

				if(json.has("SUB_MENU")){
					obj.put("LIST", getO365Categories((JSONArray)json.get("SUB_MENU"),false,rb,rbEng));
				}
				jsonArray.put(obj);
			}
		}
		return jsonArray;
	}
	/**
	 * Has two modes. When showScheduleReport is true, categoriesArray is ignored and a single
	 * scheduled-reports entry is returned. Otherwise each SUB_MENU entry becomes a CATEGORY, with
	 * MENU_ID copied as categoryId. MENU_ID must be a Long; any other type throws, and the catch
	 * returns only the categories built before it.
	 */
	public static JSONArray getO365Categories(JSONArray categoriesArray,Boolean showScheduleReport,AdventNetResourceBundle rb,AdventNetResourceBundle rbEng){
		JSONArray categories=new JSONArray();
		try{
			
			if(showScheduleReport){
				JSONObject obj=new JSONObject();
				obj.put("NAME", rbEng.getString("admp.reports.schedule_reports.scheduled_report_details.scheduled_reports"));
				obj.put("DISPLAYNAME", rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduled_reports"));
				obj.put("LIST", getO365SubCategories(new JSONArray(), showScheduleReport,rb,rbEng));
				categories.put(obj);
			}else{
				for(int i=0;i<categoriesArray.length();i++){
					JSONObject json = (JSONObject)categoriesArray.get(i);
					JSONObject obj=new JSONObject();
					
					String name=emptyString;
					String displayName=emptyString;
					if(json.has("MENU_NAME")){
						name=(String)json.get("MENU_NAME");
					}
					if(json.has("MENU_DISPLAY_NAME")){
						displayName=(String)json.get("MENU_DISPLAY_NAME");
					}
					
					// name starts as emptyString rather than null, so NAME and DISPLAYNAME are
					// written for every entry.
					if(name!=null){
						obj.put("NAME", name);
						obj.put("DISPLAYNAME", displayName);
					}
					
					Long categoryId=null;
					if(json.has("MENU_ID")){
						categoryId=(Long)json.get("MENU_ID");
					}
					if(categoryId!=null){
						obj.put("categoryId", categoryId);
					}
					if(json.has("SUB_MENU")){
						obj.put("LIST", getO365SubCategories((JSONArray)json.get("SUB_MENU"), showScheduleReport,rb,rbEng));
					}
					obj.put("TYPE", "CATEGORY");
					categories.put(obj);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return categories;
	}

	/**
	 * Maps o365 menu items to CHILDMENU links whose URL is rewritten from LINK_TO into an o365
	 * hash route. When MENU_NAME is present, MENU_DISPLAY_NAME must be too, or the JSONException
	 * ends the loop early.
	 */
	public static JSONArray getO365SubCategories(JSONArray categoriesArray, Boolean showScheduleReport,AdventNetResourceBundle rb,AdventNetResourceBundle rbEng) {
		JSONArray categories = new JSONArray();
		try {
			if (showScheduleReport) {
				JSONObject obj = new JSONObject();
				obj.put("NAME",rbEng.getString("admp.reports.schedule_reports.scheduled_report_o365.scheduled_reports"));
				obj.put("DISPLAYNAME",rb.getString("admp.reports.schedule_reports.scheduled_report_o365.scheduled_reports"));
				obj.put("TYPE", "CHILDMENU");
				obj.put("URL", "/#/o365?refresh=true&route="+ "/reports/scheduleReports");
				categories.put(obj);
			} else {
				for (int i = 0; i < categoriesArray.length(); i++) {
					JSONObject json = (JSONObject) categoriesArray.get(i);
					JSONObject obj = new JSONObject();
					String name=null;
					if(json.has("MENU_NAME")){
						name=(String)json.get("MENU_NAME");
					}
					if(name!=null){
						obj.put("NAME", name);
						obj.put("DISPLAYNAME", (String)json.get("MENU_DISPLAY_NAME"));
					}
					obj.put("TYPE", "CHILDMENU");
					if(json.has("LINK_TO")){
						obj.put("URL", (String)json.get("LINK_TO"));
						String o365Url=(String)json.get("LINK_TO");
						
						// For example, LINK_TO "reports.x" with REPORT_ID 5 becomes
						// "/#/o365?refresh=true&route=/reports/viewReport/5". REPORT_ID must then
						// be a Long. The rewritten URL no longer starts with "management.", so the
						// next check does not apply.
						if(o365Url.startsWith("reports.")){
							o365Url="/#/o365?refresh=true&route="+ "/reports/viewReport/"+ ((Long)json.get("REPORT_ID")).toString();
							obj.put("URL", o365Url);
						}
						// A management link without TASK_ID keeps its original LINK_TO as the URL.
						if(o365Url.startsWith("management.")){
							if(json.has("TASK_ID")){
								o365Url="/#/o365?refresh=true&route="+ "/management/task/"+ ((Long)json.get("TASK_ID")).toString();
							}
							obj.put("URL", o365Url);
						}
					}
					categories.put(obj);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return categories;
	}
	
	/**
	 * Turns the workflow tiles from WorkFlowController into CATEGORY nodes whose modules become
	 * CHILDMENU entries. The tile and module objects are extended in place rather than copied.
	 * Missing keys throw JSONException out to initTabs.
	 */
	private static JSONArray getWorkflowTab(HttpServletRequest request,AdventNetResourceBundle rb) throws JSONException {
		JSONObject workflowTabDetails = WorkFlowController.getWorkflowTabs(request);
		JSONArray tilesTabs = (JSONArray)workflowTabDetails.get("tilesTable");
		
		JSONArray moduleDetails = new JSONArray();
		for(int i = 0 ; i < tilesTabs.length() ; i++) {
			JSONObject json=(JSONObject)tilesTabs.get(i);
			String catagoryName=(String)json.get("MODULE_CATEGORY_NAME");
			JSONArray modules = (JSONArray)json.get("modules");
			JSONArray workflowSubCatTab=new JSONArray();
			json.put("DISPLAYNAME",catagoryName);
			json.put("NAME",catagoryName);
			json.put("TYPE","CATEGORY");
			for(int modCounter=0;modCounter<modules.length();modCounter++) {
				JSONObject module = (JSONObject)modules.get(modCounter);
				module.put("NAME",(String)module.get("MODULE_NAME_EN"));
				module.put("DISPLAYNAME",(String)module.get("MODULE_NAME"));
				// desc is a resource key, so the localized description becomes searchable text for
				// the module.
				module.put("SEARCH_TAG",rb.getString((String)module.get("desc")));
				module.put("LIST", new JSONArray());
				module.put("TYPE" , "CHILDMENU");
				workflowSubCatTab.put(module);
			} 
			json.put("LIST",workflowSubCatTab);
			moduleDetails.put(json);
		}
		return moduleDetails;
	}
	
	/**
	 * Builds categories of module links from the database rows that match the user's action ids
	 * and route. Each category's NAME is its numeric MODULE_CATEGORY_ID, while its modules get
	 * English names from rbEng and localized display names from rb.
	 */
	private static JSONArray getOthersTab(Long[] actionArray,AdventNetResourceBundle rb,AdventNetResourceBundle rbEng,String route) throws DataAccessException, JSONException {
		JSONArray moduleDetails = new JSONArray();
		DataObject moduleDO = ClientAuthorizationUtil.getModuleDetails(actionArray,route);
		if(!moduleDO.isEmpty()) {
			Iterator moduleCategoryItr = moduleDO.getRows("ModuleCategory");
			while(moduleCategoryItr.hasNext()) {
				JSONObject moduleCategory = new JSONObject();
				Row moduleCategoryRow = (Row)moduleCategoryItr.next();
				Integer moduleCategoryId = (Integer)moduleCategoryRow.get("MODULE_CATEGORY_ID");
				
				moduleCategory.put("NAME", moduleCategoryId);
				moduleCategory.put("DISPLAYNAME", rb.getString((String)moduleCategoryRow.get("MODULE_CATEGORY_NAME")));
				moduleCategory.put("TYPE", "CATEGORY");
				JSONArray moduleList = new JSONArray();
				
				// Only ModuleActionIdMapping rows whose MODULE_CATEGORY_ID matches this category
				// are selected from the same DataObject, so no new query is run per category.
				Iterator moduleItr = moduleDO.getRows("ModuleActionIdMapping",new Criteria(Column.getColumn("ModuleActionIdMapping", "MODULE_CATEGORY_ID"),moduleCategoryId,0));
				while(moduleItr.hasNext()) {
					JSONObject module = new JSONObject();
					Row moduleRow = (Row)moduleItr.next();
					module.put("NAME",rbEng.getString((String)moduleRow.get("MODULE_NAME")));
					module.put("DISPLAYNAME",rb.getString((String)moduleRow.get("MODULE_NAME")));
					module.put("URL",(String)(moduleRow.get("URL")));
					module.put("LIST", new JSONArray());
					module.put("TYPE", "CHILDMENU");
					moduleList.put(module);
				}
				// category 223 also lists self service accounts when self service is licensed
				String isSelfServiceLicensed =LicenseMgr.getInstance().getLicenseProperty("SelfService","SelfService");
		        // moduleCategoryId is an Integer, and comparing it with the int literal unboxes
		        // it, so this is a numeric comparison rather than a reference check.
		        if(moduleCategoryId == 223 && isSelfServiceLicensed != null && isSelfServiceLicensed.equalsIgnoreCase("true")){
		        	JSONObject module = new JSONObject();
					module.put("NAME",rbEng.getString("admp.admin.emp_pref.self_service.heading.self_service_accounts"));
					module.put("DISPLAYNAME",rb.getString("admp.admin.emp_pref.self_service.heading.self_service_accounts"));
					module.put("URL","admin.selfservice");
					module.put("LIST", new JSONArray());
					module.put("TYPE", "CHILDMENU");
					moduleList.put(module);				
				}
		        
				moduleCategory.put("LIST",moduleList);
				
				moduleDetails.put(moduleCategory);
			}
		}
		return moduleDetails;
	}
	
	/**
	 * Builds the subtabs of the reports or admin tab from CategoryHandler categories, then appends
	 * fixed extras. A management subtab leading to delayed tasks is added for the mgmt route, and
	 * a scheduled reports subtab for the report route.
	 */
	private static JSONArray getSubTabArray(Long loginId,Long[] actionArray,AdventNetResourceBundle rb,AdventNetResourceBundle rbEng,String route) throws JSONException {
		
		// Normalized before both the category lookup and the later route checks; "reports" would
		// match neither extra.
		if (route.equals("reports")){
			route = "report";
		}
		JSONArray categoryArray = CategoryHandler.getCategories(actionArray,rb, route);
		JSONArray jsonArray = new JSONArray();
		for(int i=0;i<categoryArray.length();i++)
		{
			JSONObject json = (JSONObject)categoryArray.get(i);

			// category 14 is left out of the search data
			if(!json.get("REPORT_CATEGORY_ID").equals(14L)) {
				JSONObject obj=new JSONObject();
				obj.put("NAME", json.get("CATEGORY_NAME_EN"));
				obj.put("DISPLAYNAME", json.get("CATEGORY_NAME"));
				obj.put("TYPE", "SUBTAB");
				obj.put("LIST", getCategories((JSONArray)json.get("CHILD_LIST"),route,(String)json.get("CATEGORY_NAME")));
				jsonArray.put(obj);
			}

			
		}
		List<Long> list=Arrays.asList(actionArray);
		// Shown to users who have a background task or who are the admin login.
		if(route.equals("mgmt") && (DelayedTaskUtil.hasBGTask(loginId) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID))){

			JSONObject module = new JSONObject();
			module.put("NAME",rbEng.getString("admp.mgmt.heading.more_mgmt_actions"));
			module.put("DISPLAYNAME",rb.getString("admp.mgmt.heading.more_mgmt_actions"));
			module.put("TYPE", "SUBTAB");
			
			JSONArray subList=new JSONArray();			
			JSONObject subModule=new JSONObject();
			subModule.put("NAME",rbEng.getString("admp.delayedtask.common.title.delayed_mgmt_tasks"));			
			subModule.put("DISPLAYNAME",rb.getString("admp.delayedtask.common.title.delayed_mgmt_tasks"));
			subModule.put("TYPE", "CATEGORY");

				JSONArray subList1=new JSONArray();
					JSONObject subModule1=new JSONObject();
					subModule1.put("NAME",rbEng.getString("admp.delayedtask.common.title.delayed_mgmt_tasks"));
					subModule1.put("DISPLAYNAME",rb.getString("admp.delayedtask.common.title.delayed_mgmt_tasks"));
					subModule1.put("URL","mgmt/delayedmgmttasks");
					subModule1.put("LIST", new JSONArray());
					subModule1.put("TYPE", "CHILDMENU");
					subList1.put(subModule1);				
			subModule.put("LIST", subList1);
			
				subList.put(subModule);
			module.put("LIST",subList);

			jsonArray.put(module);
		}
		//Schedule Reports
		if(route.equals("report") && (list.contains(DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) || list.contains(new Long(31513L)) || list.contains(new Long(31512L)))){
			JSONObject obj=new JSONObject();
			obj.put("NAME", rbEng.getString("admp.reports.schedule_reports.scheduled_report_details.scheduled_reports"));
			obj.put("DISPLAYNAME", rb.getString("admp.reports.schedule_reports.scheduled_report_details.scheduled_reports"));
			obj.put("TYPE", "SUBTAB");
			obj.put("LIST", addScheduledCategory(list,rb,rbEng));
			jsonArray.put(obj);
		}
		return jsonArray;
	}
	/**
	 * Wraps the scheduled report links in a single CATEGORY whose NAME and DISPLAYNAME both come
	 * from the localized bundle.
	 */
	public static JSONArray addScheduledCategory(List<Long> actionArray,AdventNetResourceBundle rb, AdventNetResourceBundle rbEng) {
		JSONArray categories = new JSONArray();
		try {

			JSONObject obj = new JSONObject();
			String name=rb.getString("reports.scheduled_report_details.scheduled_reports");
			obj.put("NAME", name);
			obj.put("DISPLAYNAME", name);
			obj.put("TYPE", "CATEGORY");
			obj.put("LIST", getScheduledCategories(actionArray,rb, rbEng));
			categories.put(obj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return categories;
	}

	/**
	 * Adds up to three CHILDMENU entries, one per permitted action id, in the order standard,
	 * advanced, custom. Each carries a MODELID instead of a URL. An empty result is returned if
	 * none match.
	 */
	public static JSONArray getScheduledCategories(List<Long> categoriesArray, AdventNetResourceBundle rb,
			AdventNetResourceBundle rbEng) {
		JSONArray categories = new JSONArray();
		try {
				if(categoriesArray.contains(new Long(31512L))){
					String name=rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduled_reports");
					String nameEng= rbEng.getString("admp.deleg.hdt_deleg.cre_role.action_name.standard_scheduled_reports");
					JSONObject obj = new JSONObject();
					obj.put("NAME",nameEng);
					obj.put("DISPLAYNAME", name);
					obj.put("TYPE", "CHILDMENU");
					obj.put("MODELID", "reports.schreports");
					categories.put(obj);
				}if(categoriesArray.contains(new Long(31513L))){
					String name=rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduled_reports");
					String nameEng= rbEng.getString("admp.deleg.hdt_deleg.cre_role.action_name.advanced_scheduled_reports");
					JSONObject obj = new JSONObject();
					obj.put("NAME",nameEng);
					obj.put("DISPLAYNAME", name);
					obj.put("TYPE", "CHILDMENU");
					obj.put("MODELID", "reports.advschreports");
					categories.put(obj);
				}if (categoriesArray.contains(DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID)) {
					String name=rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.custom_scheduled_reports");
					String nameEng= rbEng.getString("admp.deleg.hdt_deleg.cre_role.action_name.custom_scheduled_reports");
					JSONObject obj = new JSONObject();
					obj.put("NAME",nameEng);
					obj.put("DISPLAYNAME", name);
					obj.put("TYPE", "CHILDMENU");
					obj.put("MODELID", "reports.advschreports");
					categories.put(obj);
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return categories;
	}
	/**
	 * Maps report or admin categories to CATEGORY nodes. The name comes from CATEGORY_NAME or else
	 * REPORT_NAME, and an empty name falls back to parentName. Children come from CHILD_LIST if
	 * present, otherwise from ACTION_ITEMS.
	 */
	public static JSONArray getCategories(JSONArray categoriesArray,String route,String parentName) {
		JSONArray categories=new JSONArray();
		try{
			for(int i=0;i<categoriesArray.length();i++){
				JSONObject json = (JSONObject)categoriesArray.get(i);
				JSONObject obj=new JSONObject();
				
				String name=null;
				if(json.has("CATEGORY_NAME")){
					name=(String)json.get("CATEGORY_NAME");
				}else if(json.has("REPORT_NAME")){
					name=(String)json.get("REPORT_NAME");
				}
				
				if(name!=null){
					if(name.equals("")) {
						name=parentName;
					}
					obj.put("NAME", name);
					obj.put("DISPLAYNAME", name);
				}
				
				Long categoryId=null;
				if(json.has("SUB_CATEGORY_ID")){
					categoryId=(Long)json.get("SUB_CATEGORY_ID");
				}else if(json.has("URL_REPORT_ID")){
					/*
					 * Stored as Integer; widened to Long so it compares equal to Long ids.
					 * */
					categoryId=((Integer)json.get("URL_REPORT_ID")).longValue();
				}
				
				if(categoryId!=null){
					obj.put("categoryId", categoryId);
				}
				
				// An entry whose id is 201 is dropped along with its children. A null id is
				// checked first, so entries without an id are kept.
				if(categoryId==null || !categoryId.equals(201L)){
					if(json.has("CHILD_LIST")){
						obj.put("LIST", getSubCategories((JSONArray)json.get("CHILD_LIST"),route,name));
					}else if(json.has("ACTION_ITEMS")){
						obj.put("LIST", getSubCategories((JSONArray)json.get("ACTION_ITEMS"),route,name));
					}
					obj.put("TYPE", "CATEGORY");
					
					categories.put(obj);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return categories;
	}
	
	/**
	 * Produces the CHILDMENU links of one category. The nested items from getChildMenu are added
	 * before the entry itself. For example, A with CHILD_LIST [B, C] yields [B, C, A] on the
	 * report route, while the mgmt route yields only [B, C].
	 */
	public static JSONArray getSubCategories(JSONArray categoriesArray,String route,String rootname) {
		JSONArray categories=new JSONArray();
		try{
			for(int i=0;i<categoriesArray.length();i++){
				JSONObject json = (JSONObject)categoriesArray.get(i);
				JSONObject obj = new JSONObject();
				
				String name=null;
				if(json.has("CATEGORY_NAME")){
					name=(String)json.get("CATEGORY_NAME");
				}else if(json.has("REPORT_NAME")){
					name=(String)json.get("REPORT_NAME");
				}
				
				if(name!=null){
					// Empty localized and English names both fall back to rootname, the name of
					// the enclosing category.
					if(name.equals("")) {
						name=rootname;
					}
					obj.put("DISPLAYNAME", name);
				}
				String nameEng=null;
				if(json.has("CATEGORY_NAME_EN")){
					nameEng=(String)json.get("CATEGORY_NAME_EN");
				}else if(json.has("REPORT_NAME_EN")){
					nameEng=(String)json.get("REPORT_NAME_EN");
				}
				
				if(nameEng!=null) {
					if(nameEng.equals("")) {
						nameEng=rootname;
					}
					obj.put("NAME", nameEng);
				}
				obj.put("TYPE", "CHILDMENU");
				
				Long categoryId=null;
				if(json.has("SUB_CATEGORY_ID")){
					categoryId=(Long)json.get("SUB_CATEGORY_ID");
				}else if(json.has("URL_REPORT_ID")){
					/*
					 * Stored as Integer; widened to Long so the reportsToOmmit lookup matches.
					 * */
					categoryId=((Integer)json.get("URL_REPORT_ID")).longValue();
					// The skip happens before children are added, so an omitted report also loses
					// its nested items. Ids from SUB_CATEGORY_ID are never checked against this
					// list.
					if(reportsToOmmit.contains(categoryId)){
						continue;
					}
				}	
				
				if(categoryId!=null){
					obj.put("categoryId", categoryId);
					obj.put("MODELID", categoryId);
				}
				
				if(json.has("CHILD_LIST")){
					JSONArray childMenu=getChildMenu((JSONArray)json.get("CHILD_LIST"),route);
					for(int j=0;j<childMenu.length();j++) {
						JSONObject subObj=(JSONObject)childMenu.get(j);
						categories.put(subObj);
					}
				}else if(json.has("ACTION_ITEMS")){
					JSONArray childMenu=getChildMenu((JSONArray)json.get("ACTION_ITEMS"),route);
					for(int j=0;j<childMenu.length();j++) {
						JSONObject subObj=(JSONObject)childMenu.get(j);
						categories.put(subObj);
					}	
				}
				// On the mgmt route only the flattened children are kept, not the grouping entry.
				if(!route.equals("mgmt"))
				categories.put(obj);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return categories;
	}

	/**
	 * Flattens a nested list in post-order: each item's descendants come before the item itself,
	 * so A{CHILD_LIST:[B{CHILD_LIST:[C]}]} gives [C, B, A]. The id comes from SUB_CATEGORY_ID,
	 * URL_REPORT_ID or REPORT_ID, in that order, and is stored only as MODELID.
	 */
	public static JSONArray getChildMenu(JSONArray categoriesArray,String route) {
		JSONArray categories=new JSONArray();
		try{
			for(int i=0;i<categoriesArray.length();i++){
				JSONObject json = (JSONObject)categoriesArray.get(i);
				JSONObject obj=new JSONObject();
				
				String name=null;
				if(json.has("CATEGORY_NAME")){
					name=(String)json.get("CATEGORY_NAME");
				}else if(json.has("REPORT_NAME")){
					name=(String)json.get("REPORT_NAME");
				}
				
				if(name!=null){
					obj.put("DISPLAYNAME", name);
				}
				String nameEng=null;
				if(json.has("CATEGORY_NAME_EN")){
					nameEng=(String)json.get("CATEGORY_NAME_EN");
				}else if(json.has("REPORT_NAME_EN")){
					nameEng=(String)json.get("REPORT_NAME_EN");
				}
				
				if(nameEng!=null) 
					obj.put("NAME", nameEng);
				
				Long categoryId=null;
				if(json.has("SUB_CATEGORY_ID")){
					categoryId=(Long)json.get("SUB_CATEGORY_ID");
				}else if(json.has("URL_REPORT_ID")){
					/*
					 * Stored as Integer; widened to Long to match the other ids.
					 * */
					categoryId=((Integer)json.get("URL_REPORT_ID")).longValue();
				}else if(json.has("REPORT_ID")){
					categoryId=((Integer)json.get("REPORT_ID")).longValue();
				}
				
				if(categoryId!=null){
					obj.put("MODELID", categoryId);
				}
				if(json.has("URL")) {
					obj.put("URL",json.get("URL"));
				}
				obj.put("TYPE", "CHILDMENU");
				// DESCRIPTION is read with get, which throws when the key is absent. The catch
				// then returns only the items flattened so far.
				obj.put("SEARCH_TAG", (String)json.get("DESCRIPTION"));
				
				if(json.has("CHILD_LIST")){
					JSONArray childMenu=getChildMenu((JSONArray)json.get("CHILD_LIST"),route);
					for(int j=0;j<childMenu.length();j++) {
						JSONObject subObj=(JSONObject)childMenu.get(j);
						categories.put(subObj);
					}
				}else if(json.has("ACTION_ITEMS")){
					JSONArray childMenu=getChildMenu((JSONArray)json.get("ACTION_ITEMS"),route);
					for(int j=0;j<childMenu.length();j++) {
						JSONObject subObj=(JSONObject)childMenu.get(j);
						categories.put(subObj);
					}
				}
				categories.put(obj);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return categories;
	}
	/**
	 * Reads seven fixed US-English entries, admp.global_search.new_features_0 to _6. Each is split
	 * on "<=>" into menu, tab and subtab names.
	 */
	@Override
	public JSONArray getNewFeatures(Long productId) {

		JSONArray newfeatures=new JSONArray();
		try {
			AdventNetResourceBundle rbEng = ResourceBundleMgr.getInstance().getResourceBundle(Locale.US);

			// Fixed count: a new feature key is read only if this number is raised to cover it.
			Long newFeaturesCount=7L;
			for(int i=0;i<newFeaturesCount;i++){
				String newFeature=rbEng.getString("admp.global_search.new_features_"+i);
				// A value with fewer than three parts throws when indexed, which ends the loop and
				// keeps only the features before it.
				String [] newFeaturesStrings=newFeature.split("<=>");
				
				JSONObject obj=new JSONObject();
				obj.put("MENU_NAME",newFeaturesStrings[0]);
				obj.put("TAB_NAME",newFeaturesStrings[1]);
				obj.put("SUBTAB_NAME",newFeaturesStrings[2]);
				newfeatures.put(obj);
			}
			
		}
		catch (Exception ex) {			
			ex.printStackTrace();
		}
		return newfeatures;
	}

	/**
	 * Goes through getTabs, so callers get the session-cached tree and never trigger a rebuild.
	 */
	@Override
	public JSONArray getGlobalSearchData(HttpServletRequest request) {
		return getTabs(request);
	}

}
