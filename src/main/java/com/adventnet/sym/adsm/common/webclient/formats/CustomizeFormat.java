/*
 * Serves the administration screens for naming formats (the ADSMFormats table) and advanced naming
 * formats (the ADSMFormatRules table) as JSON over HTTP. Each public request handler checks
 * NAMING_FORMATS_ACTION_ID first and, if the caller is not authorized, replies with only
 * isAuthorized false. getNamingFormatLayouts sends the page skeleton: column definitions and
 * paging state, with empty lists. availableNamingFormats then returns filtered, paged rows for
 * either list. Other handlers save the per-column default formats, build a sample preview of a
 * format string, and add, edit or delete formats, always answering with a status and a localized
 * message.
 */
package com.adventnet.sym.adsm.common.webclient.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteNamingFormat;
import com.adventnet.sym.adsm.common.webclient.layout.FcFormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to view and maintain naming formats and advanced naming formats
 *
 */
public class CustomizeFormat extends Action {

	/**
	 * Lazily created shared instance. It is volatile so that the double-checked locking in
	 * getInstance never hands another thread a reference to an object that is not fully
	 * constructed.
	 */
	private static volatile CustomizeFormat instance = null;	

	/**
	 * getInstance method returns the instance of the class
	 */
	public static CustomizeFormat getInstance() {
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each building their own instance.
		if(instance == null) {
			synchronized(CustomizeFormat.class) {
				if(instance == null) {
					instance = new CustomizeFormat();
				}
			}
		}
		return instance;
	}	

	/**
	 * To get Rules Details
	 */
	public static DataObject getRules() {

		// Stays null if the query throws, so callers must handle a null result as well as an empty
		// one.
		DataObject obj = null;
		try{
			Criteria crit = new Criteria(new Column("ADSMFormatRules", "RULE_NAME"), "", 1);
			obj = CommonUtil.getPersistence().get("ADSMFormatRules", crit);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Returns true only when the parameter equals "on", ignoring case. A missing parameter makes
	 * getParameter return null, and equalsIgnoreCase(null) is false, so the result is false.
	 */
	private static Boolean getBooleanValueFrmRequest(HttpServletRequest request,
			String paramName) {

		Boolean paramValue = false;

		if("on".equalsIgnoreCase(request.getParameter(paramName))){
			paramValue = true;
		}

		return paramValue;

	}

	/**
	 * Reports whether any ADSMFormats row has this display name. Persistence exceptions are not
	 * caught here and propagate to the caller. In saveFormat they end in the catch block there.
	 */
	private static Boolean duplicateNamingFormat(String formatName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSMFormats", "FORMAT_DISPLAY_NAME"), formatName, 0);
		DataObject dataobj = CommonUtil.getPersistence().get("ADSMFormats", criteria);

		if(!dataobj.isEmpty())
			return true;

		return false;
	}


	/**
	 * To get the Custom Format name
	 *
	 * @param formatId
	 * @return String formatName
	 */
	public static String getFormatName(long formatId) {

		// Falls back to the empty string when no row has this id or the lookup throws. In the edit
		// branch of saveFormat, that means the name cannot match, so the duplicate check always
		// runs.
		String formatName = "";

		try{
			Criteria crit = new Criteria(new Column("ADSMFormats", "FORMAT_ID"), formatId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMFormats", crit);

			if(!dataObj.isEmpty()) {
				// Only the first matching row is read; FORMAT_ID is expected to identify a single
				// format.
				Row r = dataObj.getRow("ADSMFormats");
				formatName = (String) r.get("FORMAT_DISPLAY_NAME");
			}} catch (Exception e) {
				e.printStackTrace();
			}
		return formatName;
	}

	/**
	 * To set the initial data for naming formats page
	 * @param request
	 * @param response
	 */
	public void getNamingFormatLayouts(HttpServletRequest request, HttpServletResponse response) {
		// Sends the initial structure for both lists: column definitions and paging state, but no
		// rows. The formats and formatRules arrays are sent empty here; the rows come from
		// availableNamingFormats.
		JSONObject responseObj = new JSONObject();

		try{
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			// The login id from the session is used only to look up each module's saved page size.
			// The module names NamingFormat and AdvNamingFormat must match the ones
			// availableNamingFormats uses when it stores a new range.
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			} else {
				responseObj.put("isAuthorized", true);
				responseObj.put("formats", new JSONArray());
				responseObj.put("formatCols", getFormatColumns(rb));
				responseObj.put("formatNavigateData", setPageNavigationData("NamingFormat",loginId));
				responseObj.put("formatRules", new JSONArray());
				responseObj.put("formatRuleCols", getFormatRuleColumns(rb));
				responseObj.put("formatRuleNavigateData", setPageNavigationData("AdvNamingFormat",loginId));
			}

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Describes the first page of an empty list. For example, if the stored default range for the
	 * login is 25, this gives startIndex 1, toIndex 25, range 25 and totalCount 0. If a lookup
	 * throws, the object holds only the keys set before the failure.
	 */
	public JSONObject setPageNavigationData(String moduleName,Long loginId)  {

		JSONObject jsonObj = new JSONObject();

		try{
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
			Integer range = NavigateRangeUtil.getDefaultRange(moduleName,loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}


	/**
	 * To return the available naming formats details and rules to the UI
	 * @param request
	 * @param response
	 */
	public void availableNamingFormats(HttpServletRequest request, HttpServletResponse response) {

		// Returns one page of either plain formats or advanced rules, chosen by isAdvanced in the
		// JSON "params" parameter. It also returns the total count of matches, so the client can
		// page through the list.
		JSONObject responseObj = new JSONObject();

		try{
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}

			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");			
			JSONObject reqParams = new JSONObject(request.getParameter("params")); 			
			// These casts assume the client sends real JSON booleans. A string such as "true"
			// would raise ClassCastException, which is printed, and no response body is written.
			boolean isAdvanced = (Boolean)reqParams.get("isAdvanced");
			boolean isNavigate = (Boolean)reqParams.get("isNavigate");
			String searchText = reqParams.getString("searchText"); 
			Criteria crit;

			// Database wildcard characters typed by the user are escaped first, so they match
			// literally. The text is then wrapped in "*" for a contains-style match; for example
			// "ab" becomes "*ab*". An empty search becomes "*", which matches every name.
			if(!searchText.equals("")) {
				searchText = DBUtil.escapeDBWildChars(searchText);
				searchText = "*" + searchText + "*";
			} else {
				searchText = "*";
			}

			if(!isAdvanced){
				// When the user changed the page size, the new range is stored per login for this
				// module, so the next page load starts with it.
				if(isNavigate) {
					NavigateRangeUtil.setDefaultRange("NamingFormat",reqParams.getInt("range"),loginId);
				}

				// The FORMAT_ID condition is combined with the name pattern, and the same criteria
				// feed both the count and the page query, so the total and the rows agree.
				crit = new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), new Long(0), 5);
				crit = crit.and(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_DISPLAY_NAME"),searchText,2));
				responseObj.put("count", DBUtil.getCount(crit, "ADSMFormats", "FORMAT_ID"));
				// startIndex and range select the page, and sortingOrder selects the sort
				// direction for the sortable name column.
				responseObj.put("formats", FormatClientUtil.getNamingFormatDetails(crit, (int)reqParams.get("startIndex"), (int)reqParams.get("range"), (boolean)reqParams.get("sortingOrder"), rb));
			} else {
				if(isNavigate) {
					NavigateRangeUtil.setDefaultRange("AdvNamingFormat",reqParams.getInt("range"),loginId);
				}

				// Advanced rules are filtered only by rule name, using the same wildcard pattern
				// built above.
				crit = new Criteria(new Column("ADSMFormatRules", "RULE_NAME"), searchText, 2);
				responseObj.put("count", DBUtil.getCount(crit, "ADSMFormatRules", "FORMAT_ID"));
				responseObj.put("formatRules", FormatClientUtil.getNamingFormatRuleDetails(crit, (int)reqParams.get("startIndex"), (int)reqParams.get("range"), (boolean)reqParams.get("sortingOrder"), rb));
			}

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Column layout for the plain formats table. The widths 10% + 35% + 35% + 20% add up to 100%,
	 * and only the display-name column is sortable. The keys used here (columnName, colWidth,
	 * IS_SORT and so on) are the ones the client reads, so renaming any of them changes the table.
	 */
	public JSONArray getFormatColumns(AdventNetResourceBundle rb)  {
		JSONArray formatCols = new JSONArray();
		try{
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
			col.put("colWidth", "10%");
			col.put("IS_SORT", false);
			formatCols.put(col);

			col = new JSONObject();
			col.put("columnName", "formatDispName");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_format_name"));
			col.put("colWidth", "35%");
			col.put("IS_SORT", true);
			formatCols.put(col);

			col = new JSONObject();
			col.put("columnName", "formatValue");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_format_value"));
			col.put("colWidth", "35%");
			col.put("IS_SORT", false);
			formatCols.put(col);

			col = new JSONObject();
			// The advanced-settings column shows a localized link text in place of a cell value
			// and names summaryView as the view to open.
			col.put("columnName", "advSettings");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_advan_settgs"));
			col.put("colWidth", "20%");
			col.put("isValueLink", rb.getString("admp.admin.custom_settgs.naming_formt.text_view_settgs"));
			col.put("linkResultView", "summaryView");
			col.put("IS_SORT", false);
			formatCols.put(col);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return formatCols;
	}


	/**
	 * Column layout for the advanced rules table. The widths 10% + 25% + 25% + 40% add up to 100%,
	 * and only the rule-name column is sortable.
	 */
	public JSONArray getFormatRuleColumns(AdventNetResourceBundle rb) {
		JSONArray formatRuleCols = new JSONArray();
		try{
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
			col.put("colWidth", "10%");
			col.put("IS_SORT", false);
			formatRuleCols.put(col);

			col = new JSONObject();
			col.put("columnName", "ruleName");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_advan_format_name"));
			col.put("colWidth", "25%");
			col.put("IS_SORT", true);
			formatRuleCols.put(col);

			col = new JSONObject();
			col.put("columnName", "defaultFormat");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_default_format"));
			col.put("colWidth", "25%");
			col.put("IS_SORT", false);
			formatRuleCols.put(col);

			col = new JSONObject();
			col.put("columnName", "condition");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_conditions"));
			col.put("colWidth", "40%");
			// Only the condition column carries EXCLUDE_ESCAPE_HANDLE, which sets it apart from
			// the other columns in how its value is handled.
			col.put("EXCLUDE_ESCAPE_HANDLE", true);  // No I18N
			col.put("IS_SORT", false);
			formatRuleCols.put(col);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return formatRuleCols;
	}


	/**
	 * To set default values for naming format fields
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void setDefaultFormatSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stores one default format id for each column named in UserMgmtUtil.formatColumnNames,
		// then passes the same choices to FcLayoutUpdateHandler for the current login. The
		// authorization check sits outside the try, so a failure there propagates to the caller
		// instead of producing an error status.
		JSONObject responseObj = new JSONObject();

		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}

		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);

		try{
			// formatValues must hold an integer for every name in formatColumnNames. A missing
			// key, or a value that is not an Integer, throws here or in the loop, and the handler
			// replies with the error status.
			JSONObject formatValues = new JSONObject(request.getParameter("formatValues")); 
			DataObject dob = CommonUtil.getPersistence().get("ADSMFormatDefaultSettings",(Criteria) null);
			ArrayList defaultValuesList = new ArrayList();

			// The settings table is treated as a single-row table. If a row already exists it is
			// updated in place; otherwise one new row is inserted.
			if(!dob.isEmpty()) {
				UpdateQuery updateQuery = new UpdateQueryImpl("ADSMFormatDefaultSettings");
				dob = CommonUtil.getPersistence().get("ADSMFormatDefaultSettings", (Criteria) null);
				// No criteria is set, so the update is not restricted by any condition.
				updateQuery.setCriteria(null);

				for(int i=0; i<UserMgmtUtil.formatColumnNames.length;i++) {
					// The JSON integer is widened to Long because the settings columns are stored
					// as Long values.
					Long formatVal = new Long(Integer.valueOf((int) formatValues.get(UserMgmtUtil.formatColumnNames[i])));
					updateQuery.setUpdateColumn(UserMgmtUtil.formatColumnNames[i], formatVal);

					Properties defaultValueProp = new Properties();
					// The column name must be at least seven characters long, or substring throws.
					defaultValueProp.setProperty("ATTRIB_COLUMN_NAME", UserMgmtUtil.formatColumnNames[i].substring(0, UserMgmtUtil.formatColumnNames[i].length()-7)); //removing _FORMAT from attribute name and storing in different column
					defaultValueProp.setProperty("FORMAT_ID", formatVal.toString());
					defaultValuesList.add(defaultValueProp);

				}
				// The update runs only after the loop has read every column, so one bad value
				// stops the whole save.
				CommonUtil.getPersistence().update(updateQuery);
			}else {
				// On first save, one row with every format column filled is built and added.
				Row r = new Row("ADSMFormatDefaultSettings");

				for(int i=0; i<UserMgmtUtil.formatColumnNames.length; i++){
					Long formatVal = new Long(Integer.valueOf((int) formatValues.get(UserMgmtUtil.formatColumnNames[i])));
					r.set(UserMgmtUtil.formatColumnNames[i], formatVal);

					Properties defaultValueProp = new Properties();
					defaultValueProp.setProperty("ATTRIB_COLUMN_NAME", UserMgmtUtil.formatColumnNames[i].substring(0, UserMgmtUtil.formatColumnNames[i].length()-7)); //removing _FORMAT from attribute name and storing in different column
					defaultValueProp.setProperty("FORMAT_ID", formatVal.toString());
					defaultValuesList.add(defaultValueProp);
				}

				DataObject obj = CommonUtil.getPersistence().constructDataObject();
				obj.addRow(r);
				CommonUtil.getPersistence().add(obj);
			}

			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// defaultValuesList pairs each attribute name with its chosen format id, in the order
			// of formatColumnNames.
			FcLayoutUpdateHandler.setDefaultNamingFormatSettings(defaultValuesList,loginId);

			responseObj.put("status", "success");
			responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.statusmsg_default_format_settgs_are_success_saved"));
		} catch(Exception e) {
			e.printStackTrace();
			responseObj.put("status", "error");
			responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.error_occur_while_update_default_format_settgs"));
		}

		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}


	/**
	 * To get the values specified for naming format default fields
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getDefaultFormatSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {			
			// Returns the stored default format id for each column, together with the choices for
			// the drop-downs. Plain formats go in an unlabeled group, and advanced rules go in a
			// second group.
			JSONObject responseObj = new JSONObject(); 

			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}

			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject formatValues = new JSONObject();
			DataObject obj = CommonUtil.getPersistence().get("ADSMFormatDefaultSettings",(Criteria) null);
			// Only the first row is read, matching the single-row layout that
			// setDefaultFormatSettings writes.
			Row r =obj.getFirstRow("ADSMFormatDefaultSettings");

			for(int i=0; i<UserMgmtUtil.formatColumnNames.length;i++){
				formatValues.put(UserMgmtUtil.formatColumnNames[i], (Long)r.get(UserMgmtUtil.formatColumnNames[i]));
			}
			responseObj.put("formatValues", formatValues);

			// Each lookup returns two parallel lists, displayList and valueList. Entry i of one
			// belongs to entry i of the other, so the lists must be the same length.
			Hashtable<String, ArrayList> hashtable = FcFormatClientUtil.getNamingFormats(FcExecuteActionConstants.userCreationTemplateCategoryId, rb);
			ArrayList formatDisplayList = hashtable.get("displayList");
			ArrayList formatValueList = hashtable.get("valueList");

			Hashtable<String, ArrayList> ruleHashtable = FormatClientUtil.getNamingFormatRules(rb);
			ArrayList ruleDisplayList = ruleHashtable.get("displayList");
			ArrayList ruleValueList = ruleHashtable.get("valueList");

			JSONArray optGroupList = new JSONArray();
			JSONObject optGroup = new JSONObject();
			optGroup.put("label", "");

			JSONArray optionList = new JSONArray();
			// The first option is a localized "empty" entry with value -1, so a column can be set
			// to have no format.
			JSONObject option = new JSONObject();
			option.put("label", rb.getString("admp.common.text.Empty"));
			option.put("value", -1l);
			optionList.put(option);

			for (int i=0;i<formatDisplayList.size();i++) {
				option = new JSONObject();
				option.put("label", (String)formatDisplayList.get(i));
				option.put("value", (Long)formatValueList.get(i));
				optionList.put(option);
			}

			optGroup.put("optionList", optionList);
			optGroupList.put(optGroup);

			// The advanced group is added only when at least one rule exists, so the drop-down
			// never shows an empty labeled group.
			if(ruleDisplayList.size() > 0) {
				optGroup = new JSONObject();
				optGroup.put("label", rb.getString("admp.admin.custom_settgs.naming_formt.text_advanced_format"));

				optionList = new JSONArray();
				for (int i=0;i<ruleDisplayList.size();i++) {
					option = new JSONObject();
					option.put("label", (String)ruleDisplayList.get(i));
					option.put("value", (Long)ruleValueList.get(i));
					optionList.put(option);
				}
				optGroup.put("optionList", optionList);
				optGroupList.put(optGroup);
			}


			responseObj.put("availableFormats", optGroupList);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * To return the naming format preview and its fields
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getFormatPreview(HttpServletRequest request, HttpServletResponse response) throws Exception{

		// Builds a preview of a format string. It pulls every %name% placeholder out of the
		// string, supplies a value for each, runs the naming formatter, and then applies the
		// format's restrictions (settings taken from the "format" parameter).
		JSONObject responseObj = new JSONObject();
		String format = request.getParameter("formatValue");
		String fieldValuesStr = request.getParameter("fieldValues");
		JSONObject formatSettings = new JSONObject(request.getParameter("format")); 
		JSONObject fieldValuesJson = new JSONObject(fieldValuesStr);
		// A quoted percent sign (the three characters "%") is replaced before scanning. Otherwise
		// it would count as a placeholder delimiter and throw off every later pair of % signs.
		String customTxt = "\"%\"";
		format = format.replaceAll(customTxt, ":PER:");

		int index = format.indexOf("%");
		int lastIndex = format.length();
		// Sample values for common name attributes, used when the user has not typed a value for
		// that field.
		HashMap defaultVal = new HashMap();
		defaultVal.put("givenname", "John");
		defaultVal.put("sn", "Doe");
		defaultVal.put("initials", "Jack");
		defaultVal.put("logonname", "john-3028");
		defaultVal.put("samaccountname", "john-3028");

		Properties ldapVsProps = new Properties();
		JSONArray uiFieldsArray = new JSONArray();

		ArrayList attrList = new ArrayList();
		// These placeholder names, and any starting with -D, are still formatted but are never
		// offered as editable fields.
		String[] excludedAttrs = new String[] {"rand","randl", "locale"};


		// Walks the string as pairs of % signs. For "%givenname%.%sn%", the first pair (indexes 0
		// and 10) gives givenname. The search then restarts after index 10 and finds the pair at
		// 12 and 15, giving sn. When a % has no closing partner, nextIndex is -1 and the loop
		// ends.
		while(index != -1){
			int nextIndex = format.indexOf("%", index+1);
			if(nextIndex != -1){
				String ldapName = format.substring(index+1,nextIndex);
				String ldapValue = "";

				//fetching ui value for LDAP fields
				if(fieldValuesJson.has(ldapName.toLowerCase()) && !fieldValuesJson.get(ldapName.toLowerCase()).equals("")){
					ldapValue = (String)fieldValuesJson.get(ldapName.toLowerCase());
				}else if(defaultVal.get(ldapName.toLowerCase()) != null) {
					ldapValue = (String)defaultVal.get(ldapName.toLowerCase());
				}


				// The duplicate check and the property key keep the name's original case. A
				// placeholder that appears twice is added only once, with the value found the
				// first time.
				if(!attrList.contains(ldapName)) {
					if(!Arrays.asList(excludedAttrs).contains(ldapName)) {
						if(!ldapName.startsWith("-D")) {
							ldapVsProps.put(ldapName, ldapValue);
							JSONObject fieldObj = new JSONObject();
							fieldObj.put("name", ldapName);
							fieldObj.put("value", ldapValue);
							uiFieldsArray.put(fieldObj);
							attrList.add(ldapName);
						}
					}
				}
				// The next search starts after the closing %, so the text between two placeholders
				// is never read as a name.
				index = format.indexOf("%", nextIndex+1);
			}else {
				index = nextIndex;
			}
		}

		// The string passed to the formatter still contains the :PER: markers put in before the
		// scan.
		String previewOutput = FcExecuteNamingFormat.getFormattedName(format, 0l, ldapVsProps, new ArrayList(), false,formatSettings.getString("delimiterText"),false);
		// Restrictions such as length and character removal are applied after formatting, using
		// the settings sent in "format".
		previewOutput = FormatUtil.applyFormatRestrictions(formatSettings, previewOutput);
		responseObj.put("fieldsArray", uiFieldsArray);
		responseObj.put("previewOutput", previewOutput);

		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}


	/**
	 * To add/edit/delete naming formats
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void saveFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// The bundle here comes from the request locale, not from the request itself as in the
		// other handlers.
		Locale locale = request.getLocale();																							
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);

		JSONObject responseObj = new JSONObject();

		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NAMING_FORMATS_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			response.setContentType("application/json");
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}

		// Every outcome is written at the end of the method. If an exception is thrown, whatever
		// responseObj holds by then is still sent, which may be an empty object. An action value
		// other than add, delete or edit also produces an empty object.
		try{
			
			if(request.getParameter("action").equalsIgnoreCase("add")){

				JSONObject format = new JSONObject(request.getParameter("format")); 

				// A new format is added only if no existing format has the same display name;
				// otherwise a warning is returned.
				if(!duplicateNamingFormat(format.getString("displayName"))){
					Long formatId  = FormatClientUtil.getFormatId("NORMAL");
					Row r = new Row("ADSMFormats");
					r.set("FORMAT_ID", formatId);
					r.set("FORMAT_DISPLAY_NAME", format.getString("displayName"));
					r.set("FORMAT_VALUE", format.getString("formatValue"));

					// REMOVE_CHARACTERS is set only when characters were given, so an empty string
					// is never stored on add.
					if(!format.getString("removalcharacters").equalsIgnoreCase(""))
						r.set("REMOVE_CHARACTERS", format.getString("removalcharacters"));					

					r.set("REMOVE_SPACE", (Boolean)format.get("removeSpace"));
					r.set("REMOVE_UMLAUTS", (Boolean)format.get("removeUmlauts"));
					r.set("TRIM_SPACES_DOTS", (Boolean)format.get("trimSpacesDots"));

					Boolean restrictLength = (Boolean)format.get("restrictLength");
					// The length limit is stored only when restriction is on and noOfChars is not
					// blank. A non-numeric value makes parseInt throw, and the catch block leaves
					// the response empty.
					if(restrictLength) {
						if(format.get("noOfChars").toString() != null && !format.get("noOfChars").toString().equals(""))
							r.set("RESTRICTED_LENGTH", Integer.parseInt(format.get("noOfChars").toString()));
					}
				
					r.set("WORD_DELIMITER_TEXT",(String)format.get("delimiterText"));

					DataObject obj = CommonUtil.getPersistence().constructDataObject();
					obj.addRow(r);
					CommonUtil.getPersistence().add(obj);

					responseObj.put("status", "success");
					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.statusmsg_successfully_saved_format"));
				} else {
					responseObj.put("status", "warning");
					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_format.name_already_exits"));
				}
			}

			else if(request.getParameter("action").equalsIgnoreCase("delete")){
				
				// The id must be a numeric string; otherwise the Long constructor throws.
				String idStr= request.getParameter("formatId");
				Long id = new Long(idStr);	
				
				boolean formatNotInUse = true;
				StringBuffer warningMsg = new StringBuffer(rb.getString("admp.admin.custom_settgs.naming_formt.cannot_delete_format"));

				// Layout usages come back ready-made as name/value entries. The usages found below
				// are appended to the same list, so the warning shows them all together.
				JSONArray statusList = FcLayoutViewHandler.getFormatUsedInDetails(id, rb);
				if(statusList.length() != 0){ //template
					formatNotInUse = false;
				}

				Hashtable<String, ArrayList<String>> formatUsedIn = FormatClientUtil.getFormatUsedInInfo(id);
				Set<String> keys = formatUsedIn.keySet();
				// Each key is a resource key for a place where the format is used. Its names are
				// HTML-escaped and joined with ", "; for example, A and B give "A, B".
				for (String key : keys) {
					Iterator<String> it = formatUsedIn.get(key).iterator();
					if(it.hasNext()){
						formatNotInUse = false;
						JSONObject status = new JSONObject();
						status.put("name",rb.getString(key));
						StringBuffer value = new StringBuffer();
						while (it.hasNext()) {
							String temp =  it.next();
							value.append(ClientUtil.htmlEscape(temp));
							if (it.hasNext()) {
								value.append(", ");
							}
						}
						status.put("value", value.toString());
						statusList.put(status);
					}
				}
	
				// When no usage was found above, the warning text switches to the template message
				// and a separate template check runs. That check alone can still block the delete.
				if(formatNotInUse){
					warningMsg = new StringBuffer(rb.getString("admp.admin.custom_settgs.naming_formt.using_in"));
					warningMsg.append(" ["+rb.getString("admp.mgmt.fc_layout_common.text_template")+"]");
					formatNotInUse = FormatClientUtil.isFormatNotInUseInTemplate(id);
				}

				// Deletion happens only when all three checks found no use of the format.
				// Otherwise the warning and the collected statusList are returned.
				if(formatNotInUse){
					CommonUtil.getPersistence().delete(new Criteria(new Column("ADSMCustomFormats", "FORMAT_ID"), id, 0));
					responseObj.put("status", "success");
					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.statusmsg_successfully_deleted_format"));
				}else {
					responseObj.put("status", "warning");
					responseObj.put("statusMessage", warningMsg.toString());
					responseObj.put("statusList", statusList);
				}

			}

			else if(request.getParameter("action").equalsIgnoreCase("edit")){

				JSONObject format = new JSONObject(request.getParameter("format"));

				String formatName = (String)format.get("displayName");
				Long formatId = format.getLong("formatId");
				String prevformatName = getFormatName(formatId);

				// Keeping the current name, even with different letter case, skips the duplicate
				// check. For example, renaming Std to STD is allowed, while taking another
				// format's name is rejected.
				if(formatName.equalsIgnoreCase(prevformatName) || !duplicateNamingFormat(formatName)) {

					UpdateQuery updateQuery = new UpdateQueryImpl("ADSMFormats");
					Criteria crit = new Criteria(new Column("ADSMFormats", "FORMAT_ID"), formatId,0);
					updateQuery.setCriteria(crit);

					updateQuery.setUpdateColumn("FORMAT_DISPLAY_NAME", format.getString("displayName"));
					updateQuery.setUpdateColumn("FORMAT_VALUE", format.getString("formatValue"));
					// Unlike add, edit always writes REMOVE_CHARACTERS, so sending an empty string
					// clears the stored characters.
					updateQuery.setUpdateColumn("REMOVE_CHARACTERS", format.getString("removalcharacters"));

					updateQuery.setUpdateColumn("REMOVE_SPACE", (Boolean)format.get("removeSpace"));
					updateQuery.setUpdateColumn("REMOVE_UMLAUTS", (Boolean)format.get("removeUmlauts"));
					updateQuery.setUpdateColumn("TRIM_SPACES_DOTS", (Boolean)format.get("trimSpacesDots"));

					Boolean restrictLength = (Boolean)format.get("restrictLength");
					if(restrictLength && format.get("noOfChars").toString() != null && !format.get("noOfChars").toString().equals("")) {
						updateQuery.setUpdateColumn("RESTRICTED_LENGTH", Integer.parseInt(format.get("noOfChars").toString()));
					}else {
						// -1 is stored when length restriction is off or no count was given,
						// replacing any earlier limit.
						updateQuery.setUpdateColumn("RESTRICTED_LENGTH", -1);
					}

					// FORMAT_CASE is reset to 0 on every edit; no field in the request sets it.
					updateQuery.setUpdateColumn("FORMAT_CASE", 0);
					
					updateQuery.setUpdateColumn("WORD_DELIMITER_TEXT",(String)format.get("delimiterText"));

					CommonUtil.getPersistence().update(updateQuery);

					responseObj.put("status", "success");
					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_formt.statusmsg_successfully_edited_format"));
				}else {
					responseObj.put("status", "warning");
					responseObj.put("statusMessage", rb.getString("admp.admin.custom_settgs.naming_format.name_already_exits"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
	}	
}
