package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditReportAction extends DispatchAction {
	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void fillFormattedValues(String displayName, Object value, JSONObject attributeData)
			throws Exception {
		boolean savePasswordToAuditEnabled = PasswordUtil.getSavePasswordValue();
		boolean hidePasswordInAudit = PasswordUtil.getHidePasswordValue();

		if(displayName.equals("delivContLength") || displayName.equals("submissionContLength")){
			displayName = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.hdt_reports.kb_value"),displayName);
			attributeData.put("type", "string");		
		}else if(displayName.equalsIgnoreCase("Password") || displayName.equalsIgnoreCase(rb.getString("admp.common.attrib_disp_name.password"))){
			// The password is masked when hiding is on or when saving passwords to the audit is
			// off. It is shown as stored only when saving is on and hiding is off.
			if(hidePasswordInAudit == true || savePasswordToAuditEnabled == false){
				value = CommonUtil.getMaskValue();
			}
			attributeData.put("type", "password");

		}else if(displayName.equals("logonHours") || displayName.equals(rb.getString("admp.common.attrib_disp_name.logon_hours")) ){
			attributeData.put("type", "logonHours");

		}else if(displayName.equalsIgnoreCase("lyncPIN")){
			String pinValue = String.valueOf(value);
			// "automatic" is matched without regard to case. It is replaced by a localized label
			// and shown as plain text rather than masked.
			if(pinValue.equalsIgnoreCase("automatic")){
				attributeData.put("type", "string");
				value = rb.getString("admp.mgmt.fc_layout_common.text_automatic_generated_pin");
			}else{
				// A lyncPIN that is not "automatic" is treated like a password and follows the
				// same masking rule.
				if(hidePasswordInAudit == true || savePasswordToAuditEnabled == false){
					value = CommonUtil.getMaskValue();
				}
				attributeData.put("type", "password");
			}
		}else if(displayName.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")) && (value instanceof Hashtable)){
			attributeData.put("type", "string");
			//The value maps each error code to the list of permission entries it applies to

			Hashtable<Long, ArrayList<Properties>> permission = (Hashtable) value;
			String result = "";
			for(Long errorCode : permission.keySet()){
				String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
				// A "<br>" separates error groups, so none is added before the first group.
				if(!result.equals("")){
					result += "<br>";
				}
				// Error code 0 is shown in green and every other code in red.
				result += "<span style='color:"+(errorCode == 0 ? "green" : "red")+"'>"+errorString+" :</span> <br>";
				for(Properties permProp : permission.get(errorCode)){
					// account names are escaped before they are displayed
					String account = ClientUtil.htmlEscapeForAuditReport((String)permProp.get("ACCOUNT_NAME"));
					String permissionStr = escapeAuditValue((String)permProp.get("PERMISSION"));
					String appliesTo = escapeAuditValue((String)permProp.get("APPLIES_TO"));
					String aceType = escapeAuditValue((String)permProp.get("ACE_TYPE"));
					result += "[ "+account+", "+permissionStr+", ";
					if(appliesTo != null){
						result += appliesTo + ", ";
					}
					result += aceType +" ] <br>";
				}
			}
			value = result;
		} else if(displayName.equalsIgnoreCase(rb.getString("admp.webhook.audit.webhook_execution_details"))){
			StringBuffer details = new StringBuffer();
			JSONArray detailsArr = new JSONArray((String) value);
			for(int count=0;count<detailsArr.length();count++){
				JSONObject detail = detailsArr.getJSONObject(count);
				details.append("<b>"+(count+1)+". "+rb.getString("admp.auto.mgmt_profile.webhook_template.webhook_template")+" : "+ADMPEncoder.encodeHTML(rb.getString(detail.getString("WEBHOOK_NAME")))+"</b></br>");   
				details.append("<ul>");
				details.append("<li>"+rb.getString("admp.admin.customaction.url")+" : "+ADMPEncoder.encodeHTML(detail.getString("URL"))+"</li>");
				details.append("<li>"+rb.getString("admp.admin.customaction.method")+" : "+ADMPEncoder.encodeHTML(detail.getString("Method"))+"</li>");

				JSONArray headers = new JSONArray(String.valueOf(detail.get("HEADERS")));
				if(headers.length() > 0){
					details.append("<li>"+rb.getString("admp.admin.customaction.headers")+" : ");
					details.append("<ul>");
					for(int i=0;i<headers.length();i++){
						JSONObject header = headers.getJSONObject(i);
						details.append("<li>"+ADMPEncoder.encodeHTML(header.getString("NAME"))+" = "+ADMPEncoder.encodeHTML(rb.getString(header.getString("VALUE")))+"</li>");
					}
					details.append("</ul></li>");
				}

				JSONArray params = new JSONArray(String.valueOf(detail.get("PARAMETERS")));
				if(params.length() > 0){
					details.append("<li>"+rb.getString("admp.admin.customaction.params")+" : ");
					details.append("<ul>");
					for(int i=0;i<params.length();i++){
						JSONObject param = params.getJSONObject(i);
						details.append("<li>"+ADMPEncoder.encodeHTML(param.getString("NAME"))+" = "+ADMPEncoder.encodeHTML(param.getString("VALUE"))+"</li>");
					}
					details.append("</ul></li>");
				}
				details.append("<li>"+rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.response_message")+" : ");
				// A parse failure here is expected for plain-text responses and must not abort the
				// whole details block, so it is caught locally.
				try{
					JSONObject response = new JSONObject(String.valueOf(detail.get("RESPONSE")));
					Iterator<String> keys = response.keys();
					details.append("<ul>");
					while(keys.hasNext()){
						String key = keys.next();
						// Response headers are left out of the audit view; every other key of the
						// response is listed.
						if(!key.equals("RESPONSE_HEADERS")){
							details.append("<li>"+ADMPEncoder.encodeHTML(key)+" = "+ADMPEncoder.encodeHTML(rb.getString(String.valueOf(response.get(key))))+"</li>");
						}
					}
				}catch(Exception e){
					// If RESPONSE is not a JSON object, the raw text is shown encoded instead.
					// This branch closes the list item itself, so the closing tags after the try
					// add one more "</ul></li>" than were opened on this path.
					details.append(ADMPEncoder.encodeHTML(String.valueOf(detail.get("RESPONSE")))+"</li>");
				}

				details.append("</ul></li>");
				details.append("</ul></br>");
			}
			attributeData.put("type", "html");
			value = details.toString();
		}else if(displayName.equals("thumbnailPhoto") || displayName.equals("thumbnailLogo")
				|| displayName.equals("jpegPhoto") || displayName.equals("exchangePhoto")
				|| displayName.equals("photo")){
			attributeData.put("type", "photo");
			String imageSrc = String.valueOf(value);
			// String.valueOf turns a null value into "null", so both null and the empty string
			// show as "-".
			if(imageSrc.equals("null") || imageSrc.equals("")){
				imageSrc = "-";
			}else{
				File file = new File(imageSrc);
				// A path that exists on disk is turned into a path relative to the web root. Any
				// other value is passed on as is.
				if(file.exists()){
					imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
				}
				// The random "?v=" suffix, from 0 to 99999, changes the URL on each render so the
				// browser fetches the photo again instead of reusing a cached copy of an older
				// one.
				imageSrc += "?v="+(long)Math.floor(Math.random()*100000.0);
			}
			value = imageSrc;
		}else{
			attributeData.put("type", "string");
			if(value instanceof String){
				// output html would be inserted to the DOM later.
				// so always ensure the html data is secure from XSS
				String valueStr = (String)value;

				// Values that carry a delayed-task link keep their markup, sanitized, so the link
				// stays clickable. Every other string is fully escaped, because the result is
				// later inserted into the DOM.
				if(valueStr.contains("mgmt/delayedmgmttasks?taskQueueId=")){
					value = CommonUtil.checkAndSanitizeHTML(valueStr);
				}else{
					value = ClientUtil.htmlEscapeForAuditReport((String)value);
				}
			}
			// Lists are flattened with toString and are not escaped.
			if(value instanceof ArrayList){
				value = value.toString();
			}			
		}

		// displayName may have been replaced above; for the content-length attributes it becomes
		// the localized KB label.
		attributeData.put("displayName", displayName);
		attributeData.put("value", value);
	}
	
	public void getTableLayoutDetails(HttpServletRequest request, HttpServletResponse response){

		try{
			JSONObject responseObj = new JSONObject();

			// Access needs both the audit permission and export auditing turned on. When either is
			// missing, only isAuthorized=false is returned.
			boolean isAuthorized =ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID) && PrivacyHandler.getInstance().isExportAuditEnabled();
			responseObj.put("isAuthorized", isAuthorized);
			if(isAuthorized){
				Locale locale = request.getLocale();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
				HttpSession session = request.getSession();
				Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				// The per-login column view is created the first time it is needed, then looked up
				// again to obtain its id.
				Long cvId = ColumnConfiguration.getCVId("ImportDataAdministration", loginId);
				if(cvId == null){
					ColumnConfiguration.createCVMapping("ImportDataAdministration", loginId);
					cvId = ColumnConfiguration.getCVId("ImportDataAdministration", loginId);
				}
				ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

				JSONArray cols = getImportExportDataCols(viewColumnList, true, rb);
				for (int i = 0; i < cols.length(); i++) {
					JSONObject col = cols.getJSONObject(i);
					// Only the first column flagged IS_SORT becomes the default sort column. If
					// none is flagged, the sort key is absent from the response.
					if(col.has("IS_SORT") && (boolean) col.get("IS_SORT")){
						responseObj.put("importSortCol", col.getString("columnName"));
						break;
					}
				}
				responseObj.put("importCols", cols);
				responseObj.put("importNavigateData",getPageNavigateData("ImportDataAdministration", loginId));
				cvId = ColumnConfiguration.getCVId("ExportDataAdministration", loginId);
				if(cvId == null){
					ColumnConfiguration.createCVMapping("ExportDataAdministration", loginId);
					cvId = ColumnConfiguration.getCVId("ExportDataAdministration", loginId);
				}
				viewColumnList = ColumnConfiguration.getViewColumnList(cvId);

				cols = getImportExportDataCols(viewColumnList, false, rb);
				for (int i = 0; i < cols.length(); i++) {
					JSONObject col = cols.getJSONObject(i);
					if(col.has("IS_SORT") && (boolean) col.get("IS_SORT")){
						responseObj.put("exportSortCol", col.getString("columnName"));
						break;
					}
				}
				responseObj.put("exportCols", cols);
				responseObj.put("exportNavigateData",getPageNavigateData("ExportDataAdministration", loginId));
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the initial pager state: start at 1, show one default-sized page, with totalCount 0
	 * until data is loaded.
	 */
	public JSONObject getPageNavigateData(String module, Long loginId) throws Exception{
		JSONObject jsonObj = new JSONObject();
		ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(module);
		Integer range = NavigateRangeUtil.getDefaultRange(module, loginId);
		jsonObj.put("startIndex", 1);
		jsonObj.put("toIndex", range);
		jsonObj.put("rangeList", new JSONArray(rangeList));
		jsonObj.put("range", range);
		jsonObj.put("isMiniNav", false);
		jsonObj.put("totalCount", 0);
		jsonObj.put("isNavigate", false);
		return jsonObj;
	}

	@SuppressWarnings({"rawtypes","unchecked"})
	public JSONArray getImportExportDataCols(ArrayList viewColumnList, boolean isImport, AdventNetResourceBundle rb) throws Exception{
		JSONArray cols = new JSONArray();
		try{
			JSONObject col = new JSONObject();
			HashMap columnProp;
			for(int i=0;i<viewColumnList.size();i++){
				columnProp = (HashMap)viewColumnList.get(i);
				col = new JSONObject();
				String columnName = (String)columnProp.get("COLUMN_NAME");
				col.put("columnName", columnName);
				col.put("columnDispName", (String)columnProp.get("DISPLAY_NAME"));
				col.put("IS_SORT", (Boolean)columnProp.get("IS_SORT"));
				col.put("colWidth", "220px");
				// TECHNICIAN_NAME, MODULE_NAME and ACTION_CATEGORY get a search field with a fixed
				// list of values. HOST_NAME and FILE_NAME get free-text search. All other columns
				// get no search.
				if(!columnName.equalsIgnoreCase("TECHNICIAN_NAME") && !columnName.equalsIgnoreCase("MODULE_NAME") && !columnName.equalsIgnoreCase("ACTION_CATEGORY")){
					if(columnName.equalsIgnoreCase("HOST_NAME") || columnName.equalsIgnoreCase("FILE_NAME")){
						col.put("SHOW_SEARCH", true);
					}else{
						col.put("SHOW_SEARCH", false);
					}
				}else{
					col.put("SHOW_SEARCH", true);
					col.put("SEARCH_VALUES", DataImportExportAudit.getSearchValues(columnName, isImport, rb));
				}
				cols.put(col);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cols;
	}

	public void getImportExportData(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject responseObj = new JSONObject();

			boolean isAuthorized =ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID) && PrivacyHandler.getInstance().isExportAuditEnabled();
			responseObj.put("isAuthorized", isAuthorized);

			if(isAuthorized){
				Locale locale = request.getLocale();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
				HttpSession session = request.getSession();
				Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
				JSONObject reqParams = new JSONObject(request.getParameter("params"));
				String type = (String)reqParams.getString("type");
				String module = "ImportDataAdministration";
				boolean isImport = true;
				// Any type other than "export" is treated as import.
				if(type.equalsIgnoreCase("export")){
					module = "ExportDataAdministration";
					isImport = false;
				}
				boolean isNavigate = (boolean)reqParams.get("isNavigate");
				// When navigating, the chosen page size is saved as this login's default before
				// the data is queried.
				if(isNavigate){
					NavigateRangeUtil.setDefaultRange(module,reqParams.getInt("range"), loginId);
				}
				// The view mapping is assumed to exist already, because getTableLayoutDetails
				// creates it.
				Long cvId = ColumnConfiguration.getCVId(module, loginId);

				ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
				responseObj.put("cols", getImportExportDataCols(viewColumnList, isImport, rb));
				Criteria crit = new Criteria(new Column("ADSMImportExportAudit", "IS_IMPORT"), isImport, 0);

				JSONObject searchProp = reqParams.getJSONObject("searchProp");
				Iterator searchIt = searchProp.keys();
				while(searchIt.hasNext()){
					String colName = (String) searchIt.next();
					String searchText = (String)searchProp.get(colName);
					// Wildcard characters in the user's text are escaped first so they match
					// literally, then the text is wrapped in "*" to match anywhere in the column.
					// Empty text becomes a bare "*".
					if(!searchText.equals("")){
						searchText = DBUtil.escapeDBWildChars(searchText);
						searchText = new StringBuilder("*").append(searchText).append("*").toString();
					}else{
						searchText = "*";
					}
					crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", colName), searchText, 2));
				}
				// The count uses the same criteria as the result list, so paging totals match the
				// filtered rows.
				responseObj.put("count", DBUtil.getCount(crit, "ADSMImportExportAudit","AUDIT_ID" ));
				responseObj.put("resultList", DataImportExportAudit.getImportExportData(loginId, viewColumnList, crit
						, (int)reqParams.get("startIndex"),(int)reqParams.get("range"),(String)reqParams.get("sortCol"), 
						(boolean)reqParams.get("sortingOrder"), rb));
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void exportData(HttpServletRequest request,HttpServletResponse response){
		HttpSession session = request.getSession();
		Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID) && PrivacyHandler.getInstance().isExportAuditEnabled();
			if(!isAuthorized){
				JSONObject resObj = new JSONObject().put("isAuthorized", Boolean.FALSE);
				ClientUtil.writeJSONResponse(response, resObj);
				return;
			}
			HDTAuditReportListener listener = new HDTAuditReportListener();
			String format = request.getParameter("format");
			String type = request.getParameter("type");
			String module = "ImportDataAdministration";
			boolean isImport = true;
			if(type.equalsIgnoreCase("export")){
				module = "ExportDataAdministration";
				isImport = false;
			}
			Criteria crit = new Criteria(new Column("ADSMImportExportAudit", "IS_IMPORT"), isImport, 0);
			String searchPropStr = request.getParameter("searchText");
			// Search is optional for export; without it, all rows of the chosen import or export
			// kind are exported.
			if(searchPropStr != null){
				JSONObject searchProp = new JSONObject(searchPropStr);
				Iterator searchIt = searchProp.keys();
				while(searchIt.hasNext()){
					String colName = (String) searchIt.next();
					String searchText = (String)searchProp.get(colName);
					if(!searchText.equals("")){
						searchText = DBUtil.escapeDBWildChars(searchText);
						searchText = new StringBuilder("*").append(searchText).append("*").toString();
					}else{
						searchText = "*";
					}
					crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", colName), searchText, 2));
				}
			}
			Long cvId = ColumnConfiguration.getCVId(module, loginId);
			ArrayList viewColumnList = getAttributeDetails(ColumnConfiguration.getViewColumnList(cvId));
			String ascending = request.getParameter("ascending");
			String sortColumn = request.getParameter("sortColumn");

			// Rows are selected by the criteria and columns, so no row ids are passed. The -1
			// values are passed through as given.
			listener.exportData(null, "FILES", format, new ArrayList(), loginId, -1L, -1L, response, request, ascending, sortColumn, crit, viewColumnList, isImport, rb);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Null passes through unchanged, so a missing field can be detected after escaping.
	 */
	private static String escapeAuditValue(String value){
		return value == null ? null : ClientUtil.htmlEscapeForAuditReport(value);
	}

	/**
	 * Turns the view columns into attribute descriptors for the export. ATTRIB_ID is numbered from
	 * 1 in view order, and each column maps to the same name in ADSMImportExportAudit.
	 */
	private ArrayList getAttributeDetails(ArrayList columnList) throws Exception{
		ArrayList attributeList = new ArrayList();
		for(int i=0;i<columnList.size();i++){
			HashMap col = (HashMap)columnList.get(i);
			Properties prop = new Properties();
			prop.put("ATTRIB_ID",(i+1));
			prop.put("ATTRIB_DISP_NAME", col.get("DISPLAY_NAME"));
			prop.put("ATTRIB_LDAP_NAME", col.get("COLUMN_NAME"));
			prop.put("RELATIONAL_TYPE", 1);
			prop.put("DATA_HANDLER_TYPE", 3);
			prop.put("TABLE_NAME", "ADSMImportExportAudit");
			prop.put("ATTRIB_COLUMN_NAME", col.get("COLUMN_NAME"));
			prop.put("SHOW_SEARCH", "false");
			prop.put("IS_SORT", false);
			prop.put("TRANSFORMER_CLASS","com.adventnet.sym.adsm.common.webclient.transformers.DefaultTransformers");
			prop.put("TRIM_SIZE", 15);
			prop.put("HELP_TEXT", "");
			prop.put("IAMAPP_ID", 1);

			attributeList.add(prop);
		}
		return attributeList;
	}
}
