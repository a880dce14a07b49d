/*
 * Serves the help-desk technician report screens as JSON. report() answers the page-setup call
 * with an authorization flag, paging defaults, the caller's domains grouped by account type, and
 * the filter criteria and fields. getReportResult() and exportReport() read the report's
 * CLASS_NAME, instantiate it as an HDTReportListener and let it produce rows or an export file,
 * and saveTable() stores the chosen column order. The rb field is assigned only in report(), and
 * getReportResult's access-denied message reads it, so that path relies on report() having run
 * earlier on the same instance.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class HDTReportAction extends HttpServlet {

	/**
	 * Locale bundle taken from the last request passed to report(); shared by every caller of this
	 * instance.
	 */
	AdventNetResourceBundle rb;
	private static volatile HDTReportAction instance = null;
	/**
	 * Lazily creates the single instance with double-checked locking; the volatile field lets a
	 * thread that skips the lock still see a fully built object.
	 */
	public static HDTReportAction getInstance() {
        if (instance == null) {
            synchronized (HDTReportAction.class) {
                if (instance == null) {
                    instance = new HDTReportAction();
                }
            }
        }
        return instance;
	}

	/**
	 * Rebuilds each domain entry with just seven keys and fills absent ones with defaults: an
	 * empty string for the names, account type and naming context, 1 for IAM_APP_ID and false for
	 * IS_DEFAULT_DOMAIN. Any other input key is dropped. If an element is not a JSONObject, the
	 * exception is printed and the entries copied so far are returned.
	 */
	private JSONArray getDomainNamesJSONArray(JSONArray domainListJSONArr) {

		JSONArray newDomainListJSONArr = new JSONArray();
		try{
			for (int i=0; i<domainListJSONArr.length(); i++) {

				JSONObject newDomainList = new JSONObject();
				JSONObject domList = (JSONObject)domainListJSONArr.get(i);

				newDomainList.put("DOMAIN_NAME", (domList.has("DOMAIN_NAME"))? domList.get("DOMAIN_NAME") : "");
				newDomainList.put("DOMAIN_FLAT_NAME", (domList.has("DOMAIN_FLAT_NAME"))? domList.get("DOMAIN_FLAT_NAME") : "");
				newDomainList.put("DOMAIN_DNS_NAME", (domList.has("DOMAIN_DNS_NAME"))? domList.get("DOMAIN_DNS_NAME") : "");
				newDomainList.put("IAM_APP_ID", (domList.has("IAM_APP_ID"))? domList.get("IAM_APP_ID") : 1);
				newDomainList.put("ACCOUNT_TYPE", (domList.has("ACCOUNT_TYPE"))? domList.get("ACCOUNT_TYPE") : "");
				newDomainList.put("DEFAULT_NAMING_CONTEXT", (domList.has("DEFAULT_NAMING_CONTEXT"))? domList.get("DEFAULT_NAMING_CONTEXT") : "");
				newDomainList.put("IS_DEFAULT_DOMAIN", (domList.has("IS_DEFAULT_DOMAIN"))? domList.get("IS_DEFAULT_DOMAIN") : false);

				newDomainListJSONArr.put(newDomainList);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return newDomainListJSONArr;
	}

	/**
	 * Writes the JSON in both branches, and an unauthorized caller gets only
	 * {"isAuthorized":false}. A missing or non-numeric reportId, or any other failure, is printed
	 * and leaves the response unwritten.
	 */
	public void report(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String tile = "reportsPage";
		rb= ResourceBundleMgr.getInstance().getBundle(request);

		try {

			JSONObject responseObj = new JSONObject();

			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.HDT_REPORT_ACTION_ID)){
				responseObj.put("isAuthorized", false);
			} else {

				responseObj.put("isAuthorized", true);
				// Boolean.parseBoolean is true only for "true" in any case, so an unset parameter
				// reads as false.
				responseObj.put("isOUBasedDelegation", Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")));

				HttpSession session = request.getSession();
				Integer reportId = Integer.parseInt(request.getParameter("reportId"));
				ClientUtil.getActionId(reportId);
				Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

				JSONObject jsonObj = new JSONObject();

				// Paging opens on the first page, with the user's default range as the last index:
				// a default of 25 gives rows 1 to 25. totalCount stays 0 until results are
				// fetched.
				ArrayList rangeList=NavigateRangeUtil.getRangeListForModule("HDTReport");
				Integer range = NavigateRangeUtil.getDefaultRange("HDTReport",loginId);
				jsonObj.put("startIndex",1);
				jsonObj.put("toIndex",range);
				jsonObj.put("rangeList",new JSONArray(rangeList));
				jsonObj.put("range",range);
				jsonObj.put("isMiniNav", false);
				jsonObj.put("totalCount",0);
				jsonObj.put("isNavigate", false);

				responseObj.put("pageNavigateData", jsonObj);

				ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

				// clone copies only the list, so the IAM_APP_ID and ACCOUNT_TYPE written below
				// land in the same Properties objects the session's auth object holds.
				ArrayList domainList = (ArrayList)authObject.getDomainList().clone();
				for(Properties domainProps : (ArrayList<Properties>)domainList) {
					domainProps.put("IAM_APP_ID", 1);
					domainProps.put("ACCOUNT_TYPE", rb.getString("admp.mgmt.fc_layout.common.active_directory"));
				}
				JSONArray domainArr = FcJSONUtility.getJSONArrayOfJSONObject(domainList);
				domainArr = getDomainNamesJSONArray(domainArr);
				responseObj.put("domainList", domainArr);

				JSONArray delegDomainArr = new JSONArray();

				// The domains are converted a second time so that the flat domainList and the
				// first option group hold separate JSON arrays.
				JSONArray adDomainArr = FcJSONUtility.getJSONArrayOfJSONObject(domainList);
				adDomainArr = getDomainNamesJSONArray(adDomainArr);
				JSONObject adOptGrp = new JSONObject();
				adOptGrp.put("label", rb.getString("admp.mgmt.fc_layout.common.active_directory"));
				adOptGrp.put("optionList", adDomainArr);
				delegDomainArr.put(adOptGrp);

				ArrayList o365AccountList = new ArrayList<Properties>();
				ArrayList gSuiteAccountList = new ArrayList<Properties>();
				// Keys are account names, and each value is a Hashtable read for
				// isWaadAccountSelected and iamAppId. Only selected accounts are listed, with the
				// name reused for all three name fields. Id 3 feeds o365AccountList, id 2 feeds
				// gSuiteAccountList, and any other id is left out.
				Hashtable iamAppAccountDetails = authObject.getAuthorizedIamAppAccountDetails();
				Enumeration iamAppAccounts = iamAppAccountDetails.keys();

				while (iamAppAccounts.hasMoreElements()) {
					String iamAppAccount = (String) iamAppAccounts.nextElement();
					Hashtable details =  (Hashtable)iamAppAccountDetails.get(iamAppAccount);
					if((Boolean)details.get("isWaadAccountSelected")) {
						Properties domainProps = new Properties();
						domainProps.put("DOMAIN_NAME", iamAppAccount);
						domainProps.put("DOMAIN_DNS_NAME", iamAppAccount);
						domainProps.put("DOMAIN_FLAT_NAME", iamAppAccount);
						int iamAppId = (Integer)details.get("iamAppId");
						domainProps.put("IAM_APP_ID", iamAppId);
						if(iamAppId == 3){
							domainProps.put("ACCOUNT_TYPE", rb.getString("admp.mgmt.fc_layout.common.text_o365"));
							o365AccountList.add(domainProps);
						} else if(iamAppId == 2){
							domainProps.put("ACCOUNT_TYPE", rb.getString("admp.mgmt.fc_layout.common.gsuite"));
							gSuiteAccountList.add(domainProps);
						}
					}
				}

				// Groups are appended only when non-empty, so delegatedDomainList always starts
				// with the group built from the auth object's domain list. The o365 group follows,
				// then the gSuite group; order inside each follows the Hashtable's enumeration.
				if(o365AccountList.size() > 0) {
					JSONArray o365DomainArr = FcJSONUtility.getJSONArrayOfJSONObject(o365AccountList);
					o365DomainArr = getDomainNamesJSONArray(o365DomainArr);
					JSONObject o365OptGrp = new JSONObject();
					o365OptGrp.put("label", rb.getString("admp.mgmt.fc_layout.common.text_o365"));
					o365OptGrp.put("optionList", o365DomainArr);
					delegDomainArr.put(o365OptGrp);
				}

				if(gSuiteAccountList.size() > 0) {
					JSONArray gSuiteDomainArr = FcJSONUtility.getJSONArrayOfJSONObject(gSuiteAccountList);
					gSuiteDomainArr = getDomainNamesJSONArray(gSuiteDomainArr);
					JSONObject gSuiteOptGrp = new JSONObject();
					gSuiteOptGrp.put("label", rb.getString("admp.mgmt.fc_layout.common.gsuite"));
					gSuiteOptGrp.put("optionList", gSuiteDomainArr);
					delegDomainArr.put(gSuiteOptGrp);
				}

				responseObj.put("delegatedDomainList", delegDomainArr);

				JSONObject supportedMatchCriteriaArray = TechnicianHandler.getSupportedMatchCriteria(rb);
				responseObj.put("supportedMatchCriteriaArray", supportedMatchCriteriaArray);
				JSONArray fieldsArray = TechnicianHandler.getReportConditionFields(rb);
				responseObj.put("fieldsArray", fieldsArray);
				responseObj.put("time", System.currentTimeMillis());

				request.getParameter("action");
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
	 * The authorization check sits outside the try, so a denial reaches the caller as an
	 * exception. Later failures are only printed and leave the response unwritten.
	 */
	public void getReportResult(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.HDT_REPORT_ACTION_ID)) {
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
		}

		try{
			JSONObject responseObj = new JSONObject();

			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			DataObject obj = ReportHandler.getReportDetails(reportId);

			Row r = obj.getFirstRow("ADSMReports");
			String className = (String) r.get("CLASS_NAME");
			// CLASS_NAME must name a class that implements HDTReportListener and has a public
			// no-argument constructor; otherwise reflection or the cast throws and nothing is
			// written.
			Class classToInvoke = Class.forName(className.trim());
			HDTReportListener listener = (HDTReportListener)classToInvoke.newInstance();

			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);

			// The listener reports back through request attributes, read just below: "count" as an
			// Integer and "resultList" as a JSONObject with one entry per row.
			listener.getReportRows(request,attributeList,true,false);

			responseObj.put("attributeList", FcJSONUtility.listToJSONArray(attributeList));
			Integer count =(Integer) request.getAttribute("count");
			JSONObject resultObj=(JSONObject) request.getAttribute("resultList");
			JSONArray resultList = new JSONArray();

			// A null count attribute fails on unboxing here and lands in the catch.
			if(count > 0) {
				Iterator ite = resultObj.keys();
				while(ite.hasNext()) {
					String techId = (String) ite.next();

					// keys have the form <objectClass>_<techId>
					JSONObject resultRow = (JSONObject)resultObj.get(techId);
					// Only the first two parts are used: "user_42" gives objectClass "user" and
					// techId "42", while "a_b_c" gives techId "b". A key with no underscore throws
					// on index 1.
					String idParts[] = techId.split("_");
					resultRow.put("techId", idParts[1]);
					resultRow.put("objectClass", idParts[0]);
					resultList.put(resultRow);
				}
			}

			responseObj.put("count", count);
			responseObj.put("resultList", resultList);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the comma-separated attribute ids in "substring" into ordered column entries,
	 * numbering PRIORITY_ID from 1 in the order given: "19006,19008" stores 19006 with priority 1
	 * and 19008 with priority 2. StringTokenizer skips empty tokens, so "19006,,19008" gives the
	 * same result.
	 */
	public void saveTable(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		try {
			Integer reportId =Integer.parseInt(request.getParameter("reportId"));
			HttpSession session=request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String substring=	request.getParameter("substring");
			StringTokenizer substringTokenizer=new StringTokenizer(substring,",");
			ArrayList subList=new ArrayList();
			int i=0;
			while(substringTokenizer.hasMoreTokens()){
				Properties properties=new Properties();
				Integer attributeId=new Integer(substringTokenizer.nextToken());
				properties.put("ATTRIB_ID", attributeId);
				properties.put("PRIORITY_ID",new Integer(++i) );
				subList.add(properties);
			}
			ReportAttributeHandler.getInstance().saveColumns(reportId,subList,loginId);
			responseObj.put("status", "success");
		} catch (Exception e) {
    		e.printStackTrace();
			responseObj.put("status", "error");
    	}
		response.setContentType("application/json");
		PrintWriter writer = response.getWriter();
		writer.print(responseObj.toString());
		writer.close();
    }

	/**
	 * Here the authorization check is inside the try, so a denial is only printed and no response
	 * is produced.
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try{
			if(!ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.HDT_REPORT_ACTION_ID)) {
				throw new Exception(this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}
			String format = request.getParameter("format");
			HttpSession session= request.getSession();
			Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			// A fresh bundle from this request, not the field, translates the report name and
			// description and goes to the listener.
			AdventNetResourceBundle rb= ResourceBundleMgr.getInstance().getBundle(request);
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			DataObject dataObj=ReportHandler.getReportDetails(reportId);

			// An unknown reportId yields an empty DataObject, and the method returns without
			// writing anything.
			if(!dataObj.isEmpty()) {

				Row r = dataObj.getFirstRow("ADSMReports");
				String className = (String) r.get("CLASS_NAME");
				String reportFileName = (String) r.get("REPORT_FILE_NAME");
				String reportName = (String) r.get("REPORT_NAME");
				// REPORT_NAME and DESCRIPTION hold resource keys, which are translated before
				// being passed on.
				reportName=rb.getString(reportName);
				String description = (String) r.get("DESCRIPTION");
				Class classToInvoke = Class.forName(className.trim());
				HDTReportListener listener = (HDTReportListener)classToInvoke.newInstance();

				HashMap inputs = new HashMap();
				inputs.put("desc", rb.getString(description));

				// The listener writes the export to the response itself. getExportRowCount() is
				// read afterwards for the audit, so the audit must follow this call.
				listener.exportReportForHDTReport(reportFileName,reportName,reportId,format,loginId,rb,response,request,inputs);

				// An audit record, naming the file HelpDeskTechniciansReports.<format>, is written
				// only when export auditing is on.
				if(PrivacyHandler.getInstance().isExportAuditEnabled()){
					DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.audit_reports", reportName, reportId, "-", Boolean.FALSE, "HelpDeskTechniciansReports."+format, format.toLowerCase(), "-", listener.getExportRowCount());
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
