/*
 * Builds a detailed report for one group policy object. start checks the caller's delegation for
 * the chosen domain and GPO, then launches an Action thread. That thread fetches the GPO report as
 * XML into a per-generation file, parses it into accordion and table views and hands them to the
 * status controller. The session's GPOMgmtBean is the shared state: the thread stores the XML path
 * and the resource bundle it chose under the generation id. exportReport later rebuilds the
 * settings from the request, writes them in the requested format, optionally prepares mailing and
 * records an audit entry.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;
import com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailedGPOReportListener extends AbstractListener{

	public DetailedGPOReportListener(){
		super();
		this.setIsDataReport(true);
	}
	
	/**
	 * Static, so one value is shared by every instance; exportReport sets it on each mail export
	 * to true only when the login's export file password is non-null and non-empty.
	 */
	private static boolean isPasswordPresent = false;
	
	/**
	 * Left empty: this report neither adds nor removes attributes.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	
	}

	/**
	 * Empty because this report's data is produced by the Action thread that start launches.
	 */
	@Override
	protected void doAction(String domainName, Long loginID, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		
		
	}
	
	/**
	 * Exports a generated detailed GPO report in the given format and, when requested, prepares it
	 * for mail. Any exception is printed and the export is abandoned. The request must carry a
	 * numeric reportId, otherwise parseInt throws before anything else happens.
	 */
	public void exportReport(Row r,String type,Map exportParams, HttpServletRequest request, HttpServletResponse response,AbstractListener listener){
		try{
			
			HttpSession session = request.getSession();
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Boolean isSendMail = false;
			JSONObject reqParamsJSON = new JSONObject();
			// A non-empty sendmail parameter both turns on mailing and is parsed as the JSON
			// object of mail options; text that is not a JSON object makes the constructor throw
			// and ends the export.
			if(request.getParameter("sendmail") != null && request.getParameter("sendmail").length() > 0)
			{
				isSendMail = request.getParameter("sendmail").length()>0 ? true : false;
				reqParamsJSON=new JSONObject(request.getParameter("sendmail"));
			}
			Long actionId = ClientUtil.getActionId(reportId);
			// Creates the session bean on first use so the lookup below never returns null.
			if(session.getAttribute("GPOMgmtBean") == null){
				GPOMgmtBean gpoMgmtBean = new GPOMgmtBean();
				session.setAttribute("GPOMgmtBean", gpoMgmtBean);
			}
			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean) session.getAttribute("GPOMgmtBean");
			AdventNetResourceBundle rb1 = gpoMgmtBean.getGPOReportRb(this.generationId);
			if(rb1 == null) {
				rb1 = this.rb;
			}
			// Authorization is checked against the action mapped from reportId; an unauthorized
			// caller gets a plain return with no export.
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId)){
				return;
			}
			// Two columns, path and value, with negative ids and empty table and column names,
			// describe the export layout; they are not tied to any database table.
			ArrayList attributeList = new ArrayList();
			Properties curProp = new Properties();
			curProp.put("ATTRIB_ID", -1);
			curProp.put("ATTRIB_LDAP_NAME", "path");
			curProp.put("ATTRIB_DISP_NAME", "admp.mgmt.fileserver.perm_mgmt.folder_path");
			curProp.put("TABLE_NAME", "");
			curProp.put("ATTRIB_COLUMN_NAME", "");
			attributeList.add(curProp);
			curProp = new Properties();
			curProp.put("ATTRIB_ID", -2);
			curProp.put("ATTRIB_LDAP_NAME", "value");
			curProp.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.unique_value");
			curProp.put("TABLE_NAME", "");
			curProp.put("ATTRIB_COLUMN_NAME", "");
			attributeList.add(curProp);
			
			String reportName = (String)r.get("REPORT_NAME");
			exportParams.put("reportList", "true");
			exportParams.put("reportName", reportName);
			exportParams.put("PAGE_FOOTER_POSITION", -760);
			
			// Stays empty unless mailing, and is passed to setMailParams at the end in both cases.
			String password = "";
			if (isSendMail)
			{
				exportParams.put("sendmail", isSendMail);
				password = PasswordUtil.getExportFilePassword(loginId);
				isPasswordPresent = (password !=null && !password.isEmpty())?true:false;
				Integer reportIds = Integer.parseInt(request.getParameter("reportId"));
				exportParams.put("REPORT_ID", reportIds);
				exportParams.put("sendMailParamsJSON", reqParamsJSON.toMap());
				// Joins the generation's domains with commas, e.g. [a.com, b.com] becomes
				// "a.com,b.com"; an empty list leaves an empty string.
				ArrayList domainList = ListenerUtil.getDomainList(this.generationId);
				String domainStr = "";
				for (int i = 0; i<domainList.size();i++ ) {
					if(i==0){
						domainStr = (String)domainList.get(i);
					}
					else{
						domainStr = domainStr + "," + (String)domainList.get(i);
					}
				}
				exportParams.put("loginId",loginId);
				exportParams.put("DOMAIN_NAME", domainStr);
				exportParams.put("rb",this.rb);
			}
			ExportDataSource exportDS = new ExportDataSource(exportParams,attributeList,listener,null);
			
			exportDS.handleRequestAndResponseParameters(request,response,type,isSendMail);
			
			// The settings to export are rebuilt from the request by GPOParser, using this
			// listener's own bundle.
			exportDS.setReportResult(GPOParser.getReportResult(request, rb));
			ADMPExportFactory aef = new ADMPExportFactory();
			
			// If the factory returns no exporter for the type, no file is written, but auditing
			// and mail setup below still run.
			ADMPExport exportObj = aef.createExportInstance(type);
			if(exportObj != null){
				exportObj.startGPOSettingsExport(exportDS);
			}
			// The audit entry names the file as the fileName value from exportParams with the type
			// appended.
			String reportFileName = (String) exportParams.get("fileName");
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", "admp.deleg.hdt_deleg.cre_role.action_name.detailed_gpo_report", actionId.intValue(), "-", Boolean.FALSE, reportFileName + type, type.toLowerCase(), "-", listener.getExportRowCount());
			}
			ReportExportUtil.setMailParams(exportParams,isSendMail,password,null,exportDS);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Validates the request and starts the report thread. params must be a JSON object with
	 * selectedDomain and a gpoDetails object whose first key is the GPO's DN and whose value is
	 * its display name. Each rejection fills an error status and calls completedAction so the run
	 * is marked finished.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response){
		try{
			HttpSession session=request.getSession();			
			Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");			
			JSONObject params = new JSONObject(request.getParameter("params"));

			String domainName = params.getString("selectedDomain");
			ADMPAuthObject admpAuthObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

			boolean isDomainAuthorized = ClientAuthorizationUtil.isAuthorized(admpAuthObject,domainName,this.actionId);
			if(!isDomainAuthorized){
				fillErrorMessage(rb.getString("admp.reports.custom_reports.custom_report_mgmt_status.permission_not_delegated_to_this_action"));
				completedAction();
				return;
			}


			// Only the first key of gpoDetails is checked, so a request naming several GPOs is
			// judged and run on its first one alone.
			ArrayList gpoList = HelpdeskUtil.getDelegatedGPOList(domainName,loginId,this.actionId,admpAuthObject);

			String selectedGpoDN = params.getJSONObject("gpoDetails").keys().next();
			if(!gpoList.contains(selectedGpoDN)){
				fillErrorMessage(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), params.getJSONObject("gpoDetails").getString(selectedGpoDN)));
				completedAction();
				return;
			}
			// The domains from the containerDetails request attribute feed the description, which
			// is then prefixed with the GPO name, e.g. "Default Domain Policy - " followed by the
			// base text.
			HashMap containerDetails=(HashMap) request.getAttribute("containerDetails");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			String reportDomains=getReportDomains(domains);
			getDescription(new Object[]{reportDomains});
			String gpoDn = params.getJSONObject("gpoDetails").keys().next();
			String gpoName = (String) params.getJSONObject("gpoDetails").get(gpoDn);
			desc = gpoName + " - " + desc;
			
			// Same lazy creation as in exportReport, so the thread always has a bean to store its
			// results in.
			if(session.getAttribute("GPOMgmtBean") == null){
				session.setAttribute("GPOMgmtBean", new GPOMgmtBean());
			}
			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean) session.getAttribute("GPOMgmtBean");
			Action action = new Action(loginId,params,gpoMgmtBean, this);
			action.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Wraps the message under the ERROR_MESSAGE key passed to updateErrorStatus; a failure here is
	 * only printed.
	 */
	private void fillErrorMessage(Object errorMessage) {
		try{
			Hashtable errors = new Hashtable();
			errors.put("ERROR_MESSAGE", errorMessage);
			this.updateErrorStatus(errors);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Background worker holding the login, request parameters, listener and session bean. It runs
	 * after start returns, and once the work succeeds or a caught error is reported it calls
	 * completedAction.
	 */
	public class Action extends Thread{
		private Long loginId = null;
		private JSONObject params = null;
		private NativeListener listener = null;
		private GPOMgmtBean gpoMgmtBean = null;
		public Action(Long loginId,JSONObject params,GPOMgmtBean gpoMgmtBean, NativeListener li){
			this.loginId=loginId;
			this.params=params;
			this.listener = li;
			this.gpoMgmtBean = gpoMgmtBean;
			super.setName("DetailedGPOReportActionThread");
		}
		public void run(){
			try{
				if(statusController!=null){
					statusController.setProgressTask(StatusUpdater.TASKCODE.GETTING_GPO_DETAILS.getValue());
				}
				// The DN must contain a braced GUID, e.g. CN={guid},CN=Policies,...; the part
				// including the braces is validated, then replaced by the bare GUID. With no
				// braces, indexOf gives -1, substring(-1, 0) throws, and the generic catch reports
				// it.
				String gpoDn = params.getJSONObject("gpoDetails").keys().next();
				if(!CommonUtil.isValidGuid(gpoDn.substring(gpoDn.indexOf("{"), gpoDn.indexOf("}") + 1))){
					reportLogger.log(Level.INFO, "Invalid gpo dn :: "+gpoDn+" loginId :: "+loginId);
					return;
				}
				gpoDn = gpoDn.substring(gpoDn.indexOf("{")+1, gpoDn.indexOf("}"));
				String dcLocale = null;
				List supportedLanguages = Arrays.asList(GPOMgmtUtil.SUPPORTED_LANGS);
				AdventNetResourceBundle dcRb = rb;
				// The XML goes to the GPO path for this generation plus "<generationId>.xml"; the
				// same path is later stored in the bean.
				String filePath = GPOReportResultUtil.getPathForGPO(String.valueOf(generationId));
				filePath = filePath + File.separator + generationId+".xml";
				Properties props = ADHandlerGPO.getGPOReport(params.getString("selectedDomain"), loginId, gpoDn, "xml", filePath, listener);
				// An empty error property means success; any other value is treated as a resource
				// key and looked up in rb for the error message.
				String message = props.getProperty("error");
				if(message.equals("")){
					if(statusController != null){
						statusController.setProgressTask(StatusUpdater.TASKCODE.PARSING_GPO_DETAILS.getValue());
					}
					// The bundle switches to the locale returned with the report only when that
					// locale is in SUPPORTED_LANGS; otherwise the listener's own bundle is kept.
					if(props.containsKey("locale")){
						dcLocale = props.getProperty("locale");
						if(supportedLanguages.contains(dcLocale)){
							dcRb = new AdventNetResourceBundle(new Locale(dcLocale));
						}
					}
					
					// The parsed settings reach the status controller in two shapes, accordionView
					// and tableView, plus the domain name; the controller must be a
					// ReportStatusUpdater or the cast throws.
					JSONObject polSettings = GPOParser.parseGpoReport(filePath,params.getString("selectedDomain"),dcRb,reportId);
					JSONArray polSettingsTableData = GPOParser.getTableData(polSettings , dcRb);
					JSONObject finalData = new JSONObject();
					finalData.put("accordionView", polSettings);
					finalData.put("tableView", polSettingsTableData);
					finalData.put("domainName", params.getString("selectedDomain"));
					((ReportStatusUpdater)statusController).setData(finalData);
					// Keyed by generation id so later requests for this generation can reuse the
					// XML file and the bundle.
					gpoMgmtBean.putFilePath(String.valueOf(generationId), filePath);
					gpoMgmtBean.putGPOReportRb(generationId, dcRb);					
				}else{
					fillErrorMessage(rb.getString(message));
				}
			}catch(LocalizedException le){
				le.printStackTrace();
				fillErrorMessage(le.getMessage(rb));
			}
			catch(Exception e){
				e.printStackTrace();
				fillErrorMessage(e.getMessage());
			}
			completedAction();
		}
	}
}
