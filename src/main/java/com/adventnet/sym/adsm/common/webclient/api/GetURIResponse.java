/*
 * Handles embedded requests in one of several ways chosen by request parameters. execute first
 * checks the "url" parameter against a URL filter. It then either returns a static resource as
 * Base64 text, or resolves a login from user and domain parameters and acts on it. With a url, it
 * stores that login in the session and forwards internally through wrappers that capture cookies
 * and decode parameters; without one, it answers the reports-list, compliance-data or
 * compliance-export operation. The allowlist sits in a static field, filled on the first execute
 * call and shared by every later call.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.Log360ComplianceReportsHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetURIResponse extends HttpServlet {
    private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Exact-match list of paths that may pass the URL filter in execute; stays null until the
	 * first execute call fills it.
	 */
	private static ArrayList allowedUrlsList=null;
	private static volatile GetURIResponse instance = null;
	
	private GetURIResponse() {}
	
	/**
	 * Double-checked locking: the volatile field makes a fully built instance visible to other
	 * threads, and the second null check inside the lock stops two threads from each creating one.
	 */
	public static GetURIResponse getInstance() {
		if (instance == null) {
            synchronized (GetURIResponse.class) {
                if (instance == null)
                	instance = new GetURIResponse();
            }
        }
        return instance;
	}

	public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			if(allowedUrlsList == null){
				fillAllowedUrls();
			}
			
			String url = request.getParameter("url");
			// A non-null url is checked against the allowlist when it contains "..", or when it is
			// neither a resource request ending in one of the listed extensions nor under the two
			// report API prefixes. For example, "/api/json/getOUDetails" is checked and found,
			// while "/a/../b.png" with isResource=true is checked because of "..". A null url
			// skips the check.
			if(url != null && (url.contains("..") || !(Boolean.parseBoolean(request.getParameter("isResource")) && (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".css") || url.endsWith(".js") || url.endsWith(".gif") || url.endsWith(".jpeg") || url.endsWith(".bmp") || url.endsWith(".eot") || url.endsWith("woff2") || url.endsWith(".woff") || url.endsWith(".ttf"))) && !url.startsWith("/api/json/reports/report/") && !url.startsWith("/api/json/reports/advancedreport/"))){
				if(!allowedUrlsList.contains(url)){
					out.log(Level.INFO,"URL was not allowed : : "+url);
					// This exception is caught by the outer catch, so the request ends with
					// nothing written and null returned.
					throw new IllegalAccessException("URL_NOT_ALLOWED");
				}
			}
			String operation = request.getParameter("operation");

			String isResource = request.getParameter("isResource");
			boolean isAction = Boolean.valueOf(request.getParameter("isAction"));
			if(isResource!=null && Boolean.parseBoolean(isResource)){
				// ServletContext resource paths must start with "/", so "assets/app.js" becomes
				// "/assets/app.js" and then "/emberapp/assets/app.js".
				url = url.startsWith("/") ? url : ("/" + url);
				if(url.contains("assets") && !url.startsWith("/emberapp/"))
					url = "/emberapp"+url;
				// Any url containing "/index.html" gets the rendered outlet page instead of its
				// raw bytes.
				if(url.contains("/index.html")){
					final RequestDispatcher dispatcher = request.getServletContext().getRequestDispatcher("/jsp/EmberOutlet.jsp");
					dispatcher.forward(request, response);
					return null;
				}
				else if(url.toUpperCase(Locale.ENGLISH).contains("WEB-INF") || url.toUpperCase(Locale.ENGLISH).contains("META-INF")){
					final RequestDispatcher dispatcher = request.getServletContext().getRequestDispatcher("/jsp/403error.jsp");
					dispatcher.forward(request, response);
					return null;
				}
				byte[] data;
				try{
					// The resource bytes are sent as Base64 text; a failure while reading is only
					// logged, leaving the body empty.
					data = IOUtils.toByteArray(request.getSession().getServletContext().getResourceAsStream(url));
					response.getOutputStream().write(Base64.encodeBase64(data));
				}catch(Exception e){
					out.log(Level.INFO,"Exception in converting resource as byte array : "+e.getMessage());
				}
			}else{
				String userName = request.getParameter("userName");
				String isProductUser = request.getParameter("isProductUser");
				String domainName = request.getParameter("domainName");

				String domainFlatName = request.getParameter("domainFlatName");
				// A product user always gets this fixed flat name, overriding any domainFlatName
				// parameter.
				if("true".equalsIgnoreCase(isProductUser)){
					domainFlatName= "ADManager Plus Authentication";
				}
				
				// The flat name is looked up from the domain only when no parameter supplied it;
				// product users never reach this lookup.
				if(domainFlatName == null) {
					JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
					domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
				}
								
				// The login id and the auth object built from it serve all three action branches
				// below, and userId serves the two compliance ones.
				Long loginId = ADMPAPIUtil.getLoginId(userName, domainFlatName);
				Long userId = CommonUtil.getUserId(loginId);
				ADMPAuthObject authObject = new ADMPAuthObject(loginId);
				
				if(url != null){
					// Session attributes are set before the forward so the target resource sees
					// this login as the signed-in user.
					request.getSession().setAttribute("JSESSIONIDSSO", "ADMP");
					request.getSession().setAttribute("ADMP_AUTH_OBJECT", authObject);
					request.getSession().setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
					// The response wrapper writes to these two collections and the request wrapper
					// reads them, so cookies set while this request is handled become visible to
					// the forwarded target.
					final List<Cookie> cookies=new ArrayList<Cookie>();
					final JSONObject cookieMap = new JSONObject();
					HttpServletResponseWrapper wrappedResponse=new HttpServletResponseWrapper(response){
						@Override
						public void addCookie(final Cookie cookie) {
							cookies.add(cookie);
							try {
								cookieMap.put(cookie.getName(), cookie.getValue());
							} catch (Exception e){
								e.printStackTrace();
							}
							super.addCookie(cookie);
						}
						
						@Override
						public void addHeader(final String name, String value) {
							try {
								// A Set-Cookie header is parsed as name=value before the first
								// ';', so "a=b; Path=/" records cookie a with value b.
								if(name.equalsIgnoreCase("Set-Cookie")) {
									final String [] cookieValues = value.split(";");
									final String [] cookieNameValue = cookieValues[0].split("=");
									final Cookie cookie=new Cookie(cookieNameValue[0],cookieNameValue[1]);
									cookies.add(cookie);
									cookieMap.put(cookie.getName(), cookie.getValue());
									super.addCookie(cookie);
								}
							} catch (Exception e){
								e.printStackTrace();
							}
							super.addHeader(name, value);
						}
					};
					HttpServletRequestWrapper wrappedRequest=new HttpServletRequestWrapper(request){
					   	@Override
				    	public String getParameter(String name){
					   		// Only the first value of a multi-valued parameter is considered.
					   		final String[] values=this.getParameterMap().get(name);
					   		String value=values != null ? values[0]:null;
					   		try {
					   			// cookies set during this request override parameters; URL-safe Base64 values are decoded
						   		if(cookieMap.has(name)){
						   			value = cookieMap.optString(name);
						   		}
						   		if(value != null){
									// A value is replaced only when re-encoding the decoded text
									// as unpadded URL-safe Base64 reproduces it exactly, so "aGk"
									// becomes "hi", while text that does not round-trip stays as
									// given.
									String decodedValue = new String(Base64.decodeBase64(value), "UTF-8");
									if (value.equals(Base64.encodeBase64URLSafeString(decodedValue.getBytes()))){
										value = decodedValue;
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
					   		return value;
					   	}
					   	
						@Override
					   public String[] getParameterValues(String name){
							// Routes through getParameter so callers get the same overridden and
							// decoded value, as a single-element array.
							final String val=this.getParameter(name);
							return val != null ? new String[]{val}:null;
						}
						
						@Override
						public Cookie[] getCookies(){
							try {
								// Cookies sent by the client win; the captured cookies are
								// returned only when the request carried none.
								final Cookie [] result=super.getCookies();
								if(result!=null){
									return result;
								}
								return cookies.toArray(new Cookie [0]);
							}catch(final Exception ex){
								ex.printStackTrace();
							}
							return null;
						}
					};
					// The dispatcher expects a context-relative path, so with context "/app",
					// "/app/api/json/x" becomes "/api/json/x".
					url = url.replace(request.getContextPath(), "");
				
					try{ // build a SecurityRequestWrapper around the wrapped request
						// The wrapper's constructor is reached by reflection with setAccessible,
						// and any failure becomes a SecurityException that the outer catch
						// absorbs, so the forward below is skipped. If setCSRFCookie sets its
						// cookie through addCookie or a Set-Cookie header, the wrappers capture it
						// for the forwarded request.
						Constructor secReqConstructor = SecurityRequestWrapper.class.getDeclaredConstructor(HttpServletRequest.class);
						secReqConstructor.setAccessible(true);
						SecurityRequestWrapper secRequestObject = (SecurityRequestWrapper)secReqConstructor.newInstance(wrappedRequest);
						SecurityUtil.setCSRFCookie(secRequestObject, wrappedResponse); // setting CSRF cookie
					}catch(Exception e){
						throw new SecurityException("Exception while setting security filter request");
					}
					
					request.getRequestDispatcher(url).forward(wrappedRequest, wrappedResponse);
				}else if(operation != null && operation.equalsIgnoreCase("getReportsList")){
					// Category ids are compared as strings against REPORT_CATEGORY_ID.toString(),
					// so a listed category is dropped whole.
					String [] notSupportedCategories = {"12", "14", "15", "16", "17"};
					List notSupportedCategoryList = Arrays.asList(notSupportedCategories);
					JSONArray reportList = new JSONArray();
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
					// Only categories allowed by the login's action array come back here.
					JSONArray tempReportList = CategoryHandler.getCategories(authObject.getActionArray(), rb, "report");
					for(int i=0;i<tempReportList.length();i++){
						JSONObject tempReportCat = tempReportList.getJSONObject(i);
						String reportCatId = tempReportCat.get("REPORT_CATEGORY_ID").toString();
						if(!notSupportedCategoryList.contains(reportCatId)){
							JSONObject reportCat = new JSONObject();
							reportCat.put("NAME", tempReportCat.get("CATEGORY_NAME"));
							JSONArray list = new JSONArray();
							JSONArray childList = tempReportCat.getJSONArray("CHILD_LIST");
							for(int k=0;k<childList.length();k++){
								JSONArray actionList = childList.getJSONObject(k).getJSONArray("ACTION_ITEMS");
								for(int r=0;r<actionList.length();r++){
									JSONObject rep = actionList.getJSONObject(r);
									Long reportId = rep.getLong("REPORT_ID");
									String repRoute = null;
									JSONObject report = new JSONObject();
									// Report ids 40 and 54 use the advancedreport route; for id 40
									// in category 3 with URL_REPORT_ID "x", both ROUTE and
									// REPORT_URL become
									// "reports/advancedreport?categoryId=3&reportId=x".
									if((reportId.compareTo(Long.valueOf(40))==0) || (reportId.compareTo(Long.valueOf(54))==0)){
										repRoute = "advancedreport";
									}else{
										repRoute = "report";
									}
									report.put("ROUTE", "reports/"+repRoute+"?categoryId="+reportCatId+"&reportId="+rep.optString("URL_REPORT_ID"));
									report.put("REPORT_URL", "reports/"+repRoute+"?categoryId="+reportCatId+"&reportId="+rep.optString("URL_REPORT_ID"));
									report.put("IS_CUSTOMIZABLE", false);
									report.put("REPORT_ID", reportId);
									report.put("NAME", rep.get("REPORT_NAME"));
									list.put(report);
									
								}
							}								
							reportCat.put("LIST", list);								
							reportList.put(reportCat);
						}
					}
					// The body is a JSON array of objects holding NAME and a LIST of report
					// entries.
					response.getWriter().write(reportList.toString());			
				}
				else if (operation != null && operation.equalsIgnoreCase("getComplianceData")){
					// These branches set the same session attributes as the forward branch before
					// the handler runs, using the same auth object and login id.
					request.getSession().setAttribute("ADMP_AUTH_OBJECT", authObject);
					request.getSession().setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
					Log360ComplianceReportsHandler.getReportData(request,response,userId);
				}
				else if (operation != null && operation.equalsIgnoreCase("exportComplianceData")){
					request.getSession().setAttribute("ADMP_AUTH_OBJECT", authObject);
					request.getSession().setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
					Log360ComplianceReportsHandler.exportData(request,response,userId);
				}
			}
		}catch(Exception ex){
			// Failures from any branch are only printed, and the method returns null in every
			// case.
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Within any category named "Compliance" (case-insensitive), rebuilds each report group's
	 * "list" to keep only entries without a REPORTLINK key. The arrays are changed in place, and a
	 * JSON error stops the walk with earlier changes kept.
	 */
	private void filterComplianceReports(JSONArray reportsList){
		try{
			for(int i = 0; i < reportsList.length(); i++) {
				JSONObject reportCategory = reportsList.getJSONObject(i);

				if(reportCategory.getString("name").equalsIgnoreCase("Compliance")){
					JSONArray complianceReports = reportCategory.getJSONArray("reportsList");

					for(int j = 0; j< complianceReports.length();j++){
						JSONArray modifiedComplianceReports = new JSONArray();
						JSONObject complianceReport = complianceReports.getJSONObject(j);
						JSONArray reports = complianceReport.getJSONArray("list");

						for(int k = 0; k<reports.length();k++){
							JSONObject report = reports.getJSONObject(k);
							if(!report.has("REPORTLINK")){
								modifiedComplianceReports.put(report);
							}
						}
						complianceReport.put("list",modifiedComplianceReports);
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the tree recursively, copying "name" to NAME and moving "list" or "reportsList" under
	 * LIST. Children of a "list" node get that node's SUB_CATEGORY_ID as their menu id; children
	 * of a "reportsList" node get null. Leaves receive REPORT_ID from modelId, MENU_ID, and a
	 * ROUTE with ".report" removed, so "users.report" becomes "users".
	 */
	private static void updateReportsList(JSONArray reportsList, Long menuID){
		 try {
			 for(int i = 0; i < reportsList.length(); i++) {
				 JSONObject report = reportsList.getJSONObject(i); 
				 report.put("NAME", report.getString("name"));
				 if(report.has("list")) {
					 JSONArray list = (JSONArray)report.remove("list");
					 report.put("LIST", list);
					 updateReportsList(list, report.getLong("SUB_CATEGORY_ID"));
				 }else if(report.has("reportsList")){
					 JSONArray list = (JSONArray)report.remove("reportsList");
					 report.put("LIST", list);
					 updateReportsList(list, null);
				 }else{
					 report.put("REPORT_ID", report.get("modelId"));
					 report.put("MENU_ID", menuID);
					 if(report.has("routeName"))report.put("ROUTE", report.getString("routeName").replace(".report", ""));
				 }
			 }			 	
		 }catch(JSONException e) {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Entries are matched with List.contains, so only the exact string passes;
	 * "/api/json/getOUDetails?x=1" or a trailing slash does not match.
	 */
	private static void fillAllowedUrls(){
		allowedUrlsList = new ArrayList();
		allowedUrlsList.add("index.html");
		allowedUrlsList.add("/api/json/securityTabs/getTabs");
		allowedUrlsList.add("/api/json/reports/getAvailableReports");
		allowedUrlsList.add("/RestAPI/WC/FeedbackAction");
		allowedUrlsList.add("/RestAPI/WC/Promotion");
		allowedUrlsList.add("/api/json/reports/getReportDashboardDetails");
		allowedUrlsList.add("/api/json/reports/triggerReplication");
		allowedUrlsList.add("/api/json/reports/doReplMgmtAction");
		allowedUrlsList.add("/api/json/workflow/getTaskSetFieldComponent");
		allowedUrlsList.add("/api/json/workflow/getCreateRequestQuickLinks");
		allowedUrlsList.add("/api/json/workflow/showModifyRequest");
		allowedUrlsList.add("/api/json/workflow/getWorkflowActions");
		allowedUrlsList.add("/api/json/workflow/createModifyRequest");
		allowedUrlsList.add("/api/json/mgmt/searchTemplate");
		allowedUrlsList.add("/api/json/workflow/assignRule/getResultRowEditActions");
		allowedUrlsList.add("/api/json/fileServerMgmt/getGroupsWithSamePermission");
		allowedUrlsList.add("/api/json/workflow/getRequestRevertDurations");
		allowedUrlsList.add("/api/json/popup/getConfigData");
		allowedUrlsList.add("/api/json/popup/getDataModelUIDesign");
		allowedUrlsList.add("/api/json/reports/saveViewColumns");
		allowedUrlsList.add("/api/json/getOUDetails");
		allowedUrlsList.add("/api/json/securityTabs/getUserProps");
		allowedUrlsList.add("/api/json/securityTabs/getLhsTabs");
		allowedUrlsList.add("/api/json/workflow/getTrustedDomains");
		allowedUrlsList.add("/api/json/securitydelegation/saveCommonSchema");
		allowedUrlsList.add("/api/json/popup/chkDataPopulated");
		allowedUrlsList.add("/api/json/popup/getStatusMsg");
		allowedUrlsList.add("/api/json/popup/saveViewColumns");
		allowedUrlsList.add("/api/json/securityTabs/lbRedirect");
		allowedUrlsList.add("/RestAPI/WC/Notification");
	}
}
