/*
 * Handles the report pages of a web console as Struts dispatch actions. Each public method reads
 * request parameters and session attributes, calls the report, persistence and authorization
 * helpers, and writes JSON, XML, a file stream or a forward. A standard or data report run starts
 * in generateReport or generateDataReport. These build the report's listener from the CLASS_NAME
 * in its details row, hand it to ReportController and get back a generation id. The client then
 * passes that id to the status, layout, row and export methods, and getDynamicUpdateDetails drops
 * a finished generation from ReportController unless it belongs to report 518. OU choices for
 * report inputs live in per-domain Hashtables inside a session form bean that setOusToBean and
 * removeOusFromBean share.
 */
package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyPhotoListener;
import java.net.URLDecoder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Path;
import com.adventnet.sym.adsm.common.webclient.dashboard.DashboardUtil;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import java.util.Enumeration;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.webclient.gpomgmt.GPOParser;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.reports.SummaryViewHandler;
import java.util.logging.Level;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusUpdater;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.webclient.statusupdater.RVMgmtResultStatusUpdater;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportConstants;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.OUHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A Struts DispatchAction subclass: methods with the (mapping, form, request, response) signature
 * return null once they have written the response themselves, or return a forward to a view. None
 * of the methods shown write the instance fields, so requests share no per-call state through this
 * object.
 */
public class ReportAction extends DispatchAction {
    private OutputStream outputStream;
    /**
     * Used only for the FINE-level start-up timing message in generateReport.
     */
    private static Logger logger = Logger.getLogger(ReportAction.class.getName());
    /**
     * Written only inside getInstance, and never reset once set.
     */
    private static volatile ReportAction instance=null;
    private static boolean isPasswordPresent;
    /**
     * Double-checked lazy singleton. The volatile field makes the fully built instance visible to
     * other threads.
     */
    public static ReportAction getInstance(){
        if(instance==null)
        {
            synchronized (ReportAction.class)
            {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each building an instance.
                if(instance==null){
                    instance=new ReportAction();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the decoded BitLocker key package as a file download named after the recovery GUID.
     * Any failure is only logged, and the stream is closed in every case.
     */
    public ActionForward exportBitlockerKey(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response)
    {
    	// Declared outside the try so the finally block can close the servlet stream even when
    	// writing fails part way.
    	OutputStream out = null;
    	try {
    		ByteArrayOutputStream bObj =new ByteArrayOutputStream();
    		bObj.reset();
			// keyPackage has no null check, so a missing parameter throws at the length call
			// below; the catch only prints it and no body is sent.
			String keyPackage=request.getParameter("keyPackage");
			String recoveryGuid = request.getParameter("RecoveryGUID");
			// A missing, empty or literal "null" GUID falls back to a fixed name, so the download
			// always has a filename.
			if(recoveryGuid == null || recoveryGuid.equalsIgnoreCase("null") || recoveryGuid.equalsIgnoreCase("")) {
				recoveryGuid = "Bitlocker";
			}
			// the key package arrives as a run of three-digit decimal byte values
			int[] result = new int[keyPackage.length()/3];
			// Integer division drops a trailing partial group: a 7-character package yields two
			// values, read from the first six digits. Example: "072101" gives the values 72 and
			// 101.
			for(int i=0; i< keyPackage.length()/3; i++)
				result[i] = Integer.parseInt(keyPackage.substring(i*3, i*3+3)); 
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a group above 255
			// such as 300 is written as the byte 44 (300 - 256).
			for (int x : result)
				bObj.write (x);
			byte[] buf = bObj.toByteArray();
			response.setContentType("application/octet-stream");
			// The length is taken from the finished buffer, so it matches the bytes written below
			// exactly.
			response.setContentLength(buf.length);
			// Drops control characters, double quotes and backslashes from the GUID so it cannot
			// end the quoted filename early or add header lines.
			response.setHeader("content-disposition", "attachment; filename=\"" + toHeaderFileName(recoveryGuid) + "_keyPackage\"");
			// The stream is opened only after the content type, length and disposition are set,
			// because headers must be in place before the body starts.
			out = response.getOutputStream();
			out.write(buf, 0, buf.length);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(out!=null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	// Returning null tells Struts the response has already been written and no forward
    	// follows.
    	return null;
    }

    /**
     * Returns a copy of name without chars below 0x20, DEL (0x7f), '"' or '\\'; all other
     * characters, including non-ASCII, pass through unchanged. An empty name gives an empty
     * result.
     */
    private static String toHeaderFileName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '"' || c == '\\') {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
    

    /**
     * Saves the OUs picked for one naming context, plus the exclusions under them, into the
     * session bean's per-domain tables, then renders the selected-OUs fragment.
     */
    public ActionForward setOusToBean(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response)
    {
        try {
            HttpSession session=request.getSession();
            // beanName picks which session form bean holds the OU tables, so different forms in
            // one session keep separate selections under their own attribute names.
            String beanName = request.getParameter("beanName");
            // If there is no bean in the session, the tables below are fresh and local. Their
            // updates then last for this request only.
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
            Hashtable domainOUList = new Hashtable();
            Hashtable domainVsExcludeChildOU = new Hashtable();
            Hashtable excludeOUList = new Hashtable();
            if (bean != null) {
                // The tables are taken from the bean by reference and changed in place below, so
                // no bean.set call is needed to keep the updates.
                domainOUList = (Hashtable) bean.get("domainOUList");
                domainVsExcludeChildOU = (Hashtable) bean.get("domainVsExcludeChildOU");
                excludeOUList = (Hashtable) bean.get("excludedOUList");
            }
            String distinguishedName = request.getParameter("distinguishedName");
            String domainName = request.getParameter("domainName");
            String selectedOUsStr = request.getParameter("selectedOus");
            String excludedOusStr = request.getParameter("excludedOus");
            // Boolean.valueOf yields true only for "true" in any case, so a missing or other value
            // leaves the exclude-child toggle off.
            Boolean isExcludeChildOU=Boolean.valueOf(request.getParameter("isExcludeChildOU"));
           // Only the keys of the selectedOus JSON object are read, as OU DNs; its values are
           // ignored. A missing parameter makes the JSONObject constructor throw, the catch skips
           // every request attribute, and the fragment then renders without them.
           JSONObject selectedOUsJson = new JSONObject(selectedOUsStr);
           Iterator itr;
           ArrayList list=new ArrayList();
           Hashtable objectGuid=new Hashtable();
           itr=selectedOUsJson.keys();
           String val;
           while(itr.hasNext()) {
                String selectedOUDN=(String)itr.next();
                // Duplicate DNs are skipped, so each selected OU shows up once in the list and the
                // GUID map.
                if(!list.contains(selectedOUDN)) {
                    list.add(selectedOUDN);
                    // The GUID lookup is scoped by the domainName parameter, so the same DN sent
                    // with a different domain may resolve differently or not at all.
                    val = OUUtil.getOUGUIDFromDN(selectedOUDN, domainName);
                    // When no GUID is found for the DN, the HTML-escaped DN is stored in its place
                    // so the view still has a key to render.
                    if(val == null) {
                        val = ClientUtil.htmlEscape(selectedOUDN);
                    }
                    objectGuid.put(selectedOUDN,val);
                }
            }

            // The OU list is keyed by naming-context DN, while the exclusion and exclude-child
            // tables below are keyed by domain name.
            domainOUList.put(distinguishedName,list);
            // if no OUs were selected we disable Exclude Child toggle button
            if(list.isEmpty()){
                isExcludeChildOU = Boolean.FALSE;
            }
           
           // As with the selection, only the keys of the excludedOus object are read, and
           // duplicates are collapsed before the parent check below.
           JSONObject excludedOusJson = new JSONObject(excludedOusStr);
           ArrayList<String> excludedOUList=new ArrayList<String>();
           itr=excludedOusJson.keys();
           while(itr.hasNext()) {
                String selectedOUDN=(String)itr.next();
                if(!excludedOUList.contains(selectedOUDN)) {
                    excludedOUList.add(selectedOUDN);
                }
            }           
            ArrayList excludedDNList= new ArrayList();
            // Example: with "OU=Sales,DC=x,DC=com" selected, the exclusion
            // "OU=East,OU=Sales,DC=x,DC=com" is kept and "OU=HR,DC=x,DC=com" is dropped. The
            // endsWith test is case-sensitive, unlike the case-insensitive match in
            // removeOusFromBean.
            for (String excludedOUDN : excludedOUList) {
                Boolean isParentSelected=Boolean.FALSE;
                for(int i=0; i < list.size();i++) {
                    String selectedOUDN=(String)list.get(i);
                    // An excluded OU is kept only if its DN ends with one of the selected DNs,
                    // i.e. it lies under a selected OU. Exclusions outside every selection are
                    // dropped.
                    if(excludedOUDN.endsWith(selectedOUDN)){
                        isParentSelected=Boolean.TRUE;
                        break;
                    }
                }
                if(isParentSelected){
                    excludedDNList.add(excludedOUDN);
                    
                }
            }  
            
            // Exclusions for the domain are replaced, not merged, so each call stores the complete
            // exclusion list for that domain.
            excludeOUList.put(domainName,excludedDNList);
            domainVsExcludeChildOU.put(domainName, isExcludeChildOU);


            // These attributes feed the selectedOUsDiv fragment; selectedOUObjectGuid maps each
            // selected DN to its GUID or its escaped DN.
            request.setAttribute("selectedOUList", list);
            request.setAttribute("excludedOUList", excludedDNList);
            request.setAttribute("domainName", domainName);
            request.setAttribute("isExcludeChildOU", isExcludeChildOU); 
            request.setAttribute("defaultNamingContext", distinguishedName);
            request.setAttribute("beanName", beanName);
            request.setAttribute("selectedOUObjectGuid", objectGuid);
        }catch(Exception e){
            e.printStackTrace();
        }
        // The forward is returned even after an exception, so the fragment renders with whatever
        // attributes were set before the failure.
        return mapping.findForward("selectedOUsDiv");
    }

    /**
     * Checks a path, either as a DFS namespace or as a server path, and writes {"result": ...} as
     * JSON. Failures are only logged, so the client then gets an empty body.
     */
    public ActionForward isValidServerPath(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            PrintWriter writer = null;
            JSONObject jsonObj = new JSONObject();
            String path = request.getParameter("path");
            String isForManagement = request.getParameter("isForManagement");
            String isWorkFlowMode = request.getParameter("isWorkFlowMode");
            String isDFS = request.getParameter("isDFS");
            HttpSession session = request.getSession();
            // loginId and authObject come from the session; without a logged-in session both are
            // null and are passed on to the checks as they are.
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            
            // Any isDFS value other than "true" (case ignored) takes the server-path branch, which
            // also uses the management and workflow flags.
            if(Boolean.valueOf(isDFS)){
                jsonObj.put("result", FileServerMgmtUtil.isValidDFSNamespacePath(path, loginId));
            } else {
                jsonObj.put("result", FileServerMgmtUtil.isValidServerPath(path, loginId, authObject, Boolean.valueOf(isForManagement), Boolean.valueOf(isWorkFlowMode), null));
            }
            
            response.setContentType("application/json");
            writer = response.getWriter();
            // The writer is neither flushed nor closed here, so the container commits the body
            // when the request ends.
            writer.print(jsonObj.toString());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Removes one OU from the selection for a naming context, moves it to the exclusions and
     * writes a status XML reply. Nothing happens when toBeRemovedOu is absent.
     */
    public ActionForward removeOusFromBean(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response)
    {
        try {
            String beanName = request.getParameter("beanName");
            HttpSession session=request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute(beanName);
            Hashtable domainOUList = new Hashtable();
            Hashtable domainVsExcludeChildOU = new Hashtable();
            Hashtable excludeOUList = new Hashtable();
            if (bean != null) {
                domainOUList = (Hashtable) bean.get("domainOUList");
                domainVsExcludeChildOU = (Hashtable) bean.get("domainVsExcludeChildOU");
                excludeOUList = (Hashtable) bean.get("excludedOUList");
            }
            String distinguishedName = request.getParameter("distinguishedName");
            String toBeRemovedOu = request.getParameter("toBeRemovedOu");
            String isExcludeChildOU = request.getParameter("isExcludeChildOU");
            // The domain is derived from the naming-context DN here, while setOusToBean takes it
            // from a request parameter; both key the same exclusion and exclude-child tables.
            String domainName = DomainUtil.getDomainName(distinguishedName);
            // The exclude-child flag is stored even when toBeRemovedOu is absent and nothing else
            // changes.
            if(isExcludeChildOU != null){
                domainVsExcludeChildOU.put(DomainUtil.getDomainName(distinguishedName),Boolean.valueOf(isExcludeChildOU));
            }
            if(toBeRemovedOu != null){
                ArrayList list = (ArrayList) domainOUList.get(distinguishedName);
                ArrayList excludedList = (ArrayList) excludeOUList.get(domainName);
                if(list == null){
                    list = new ArrayList();
                }
                if(excludedList == null){
                    excludedList = new ArrayList();
                }
                // Removing while indexing forward skips the element right after a match. The match
                // is case-insensitive, and each removed DN is moved to the excluded list.
                for(int j=0;j<list.size();j++) {
                    String s = (String)list.get(j);
                    if(s.equalsIgnoreCase(toBeRemovedOu)) {
                        list.remove(s);
                        excludedList.add(s);
                    }
                }
                // Once no OU is left for the context, the domain's exclusions and exclude-child
                // flag no longer apply, so both are reset.
                if(list.isEmpty()){
                    domainVsExcludeChildOU.put(DomainUtil.getDomainName(distinguishedName),Boolean.FALSE);
                    excludeOUList.put(DomainUtil.getDomainName(distinguishedName),new ArrayList());
                }
                // The list is written back under the same key even when it was created fresh, so a
                // first removal leaves an empty entry for the context.
                domainOUList.put(distinguishedName,list);
                // Only the OU and exclusion tables are set back on the bean; the exclude-child
                // table taken from the bean was already changed in place.
                if(bean!=null){
                    bean.set("domainOUList",domainOUList);
                    bean.set("excludedOUList",excludeOUList);
                }
                // The status XML is written only when toBeRemovedOu is given; otherwise the
                // response body stays empty.
                ClientUtil.setStatusXMLElement(response,"Success","Removed OU");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Stores the ordered columns the user picked for a report. An empty list is answered with
     * failure, not saved.
     */
    public void saveViewColumns(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String reportIdStr = request.getParameter("reportId");
            // parseInt throws on a missing or non-numeric reportId, and the catch then leaves the
            // response without a body.
            Integer reportId = Integer.parseInt(reportIdStr);
            Integer objectId = 0;
            // Report 953 always saves under object 0, whatever objectId is sent.
            if (request.getParameter("objectId") != null && reportId.intValue() != 953) {
                objectId=Integer.parseInt(request.getParameter("objectId"));
            }
            
            boolean excludePermAttrs = Boolean.FALSE;
            if(request.getParameter("excludePermAttrs") != null){
            	excludePermAttrs = Boolean.parseBoolean(request.getParameter("excludePermAttrs"));
            }
            
            // cols is a JSON array of attribute ids in the order the user arranged them; that
            // order becomes the priority order below.
            JSONArray cols = new JSONArray(request.getParameter("cols"));
            ArrayList<Properties> subList = new ArrayList<Properties>();
            Properties properties;
            JSONObject jsonObj = new JSONObject();
            if (cols.length() == 0) {
            	jsonObj.put("status", "failure");
            	jsonObj.put("message", "unAuthorized");
            } else {
                // i is incremented inside the PRIORITY_ID expression, so priorities run 1..n in
                // list order, e.g. cols [12, 7] gives 12->1 and 7->2.
                for (int i = 0; i < cols.length();) {
                    properties = new Properties();
                    Integer attributeId = new Integer(cols.getInt(i));
                    properties.put("ATTRIB_ID", attributeId);
                    properties.put("PRIORITY_ID", new Integer(++i));
                    subList.add(properties);
                }
                
                if (Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)) {
                	RiskReportUtil.updateSaveViewCosList(request, reportId, loginId, rb, subList, cols);

                	// Among the security risk reports, only the broken-inheritance report keeps
                	// the excludePermAttrs choice.
                	if(!reportId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID)) {
                		excludePermAttrs = false;
                	}
                }
                
                // For standard reports, IDs that are not among the report's own columns are
                // dropped before saving. Custom, AD search and risk reports skip this check.
                if (!CustomReportUtil.isCustomReport(reportId) && !CustomReportUtil.isADSearch(reportId) && !RiskReportUtil.isRiskReport(reportId)) {
                	// getTotalColumn with object 0 gives the report's full column set. The stream
                	// filter keeps only entries whose ATTRIB_ID equals one in that set, keeping
                	// their order and the priorities already assigned. Example: cols [12, 7, 99]
                	// where 99 is not a report column saves 12->1 and 7->2.
                	ArrayList<Properties> totalColumns =  ReportAttributeHandler.getInstance().getTotalColumn(reportId, Integer.valueOf(0));
                	subList = (ArrayList<Properties>) subList.stream().filter(viewProp -> totalColumns.stream().anyMatch(totalProp -> viewProp.get("ATTRIB_ID").equals(totalProp.get("ATTRIB_ID")))).collect(Collectors.toList());
                }
                
                // The save uses the possibly filtered list, the objectId chosen above and
                // excludePermAttrs as adjusted for risk reports.
                ReportAttributeHandler.getInstance().saveColumns(reportId, subList, loginId, objectId, excludePermAttrs);
                
                // Except for O365 risk reports, the latest generation's sync status is refreshed
                // with the new column set, so it matches the saved view.
                if(!RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)) {
                	// The most recent generation of this report for the login gets the new
                	// attribute list, together with the report types derived from the report's
                	// base table.
                	Long generationId = ReportHandler.getRecentlyGeneratedReportId(reportId, loginId);
                	ArrayList<String> viewAttrList = ReportInputUtil.getViewAttributeList(reportId,loginId);
                	DataObject obj = ReportHandler.getReportDetails(reportId);
                	Row r = obj.getFirstRow("ADSMReports");
                	String baseTableName = (String) r.get("BASE_TABLE_NAME");
                	ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);
                	ADSyncLoadBalancer.getInstance().updateCurrentStatus(generationId, viewAttrList, reportTypes);
                }
                jsonObj.put("status", "success");
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(jsonObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  /**
   * Exports a custom report, AD search or risk report result through the export factory, either as
   * a download or by mail, and records an audit entry when export auditing is on. A caller holding
   * none of the custom report, risk assessment or AD search permissions gets null with an empty
   * response.
   */
  public ActionForward exportCustomReport(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    try{
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      HttpSession session = request.getSession();
      Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
      if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)&&!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID)){
        return null;
      }
      Integer reportId = Integer.parseInt(request.getParameter("reportId"));
      Long generationId = Long.parseLong(request.getParameter("generationId"));
      String exportType = request.getParameter("exportType");
      // params is required: a missing value makes the JSONObject constructor throw, and the catch
      // returns null with no body.
      JSONObject params = new JSONObject(request.getParameter("params"));
      Locale locale = I18NUtil.getDefaultLocale(request);
      JSONObject sendMailParamsJSON = new JSONObject();
      if(params.has("sendMailParams")){
        sendMailParamsJSON = params.getJSONObject("sendMailParams");
      }
      // Mail mode is chosen by a non-empty sendMailParams object inside params; an empty or absent
      // one gives a file download.
      Boolean isSendMail = sendMailParamsJSON.length()>0 ;

      ArrayList objectList = new ArrayList();

      // For AD search the object ids come from the session's adSearchObjSel attribute; other
      // reports look theirs up by report id.
      if(CustomReportUtil.isADSearch(reportId)){
        objectList = (ArrayList)session.getAttribute("adSearchObjSel");
      }
      else{
        objectList = CustomReportUtil.getObjectIds(reportId);
      }
      ArrayList tabList = CustomReportResultUtil.getTabList(reportId,objectList,rb);
      ArrayList domainList = ListenerUtil.getDomainList(generationId);
      String domainStr = "";
      // Joins the generation's domains with commas, e.g. [a.com, b.com] gives "a.com,b.com"; an
      // empty list leaves the empty string.
      for(int i=0;i<domainList.size();i++){
        if(i==0){
          domainStr = (String)domainList.get(i);
        }
        else{
          domainStr = domainStr + "," + (String)domainList.get(i);
        }
      }
      HashMap<String,Object> exportSettings = ReportHandler.getExportSettings(loginId,reportId,generationId,Boolean.TRUE);
      HashMap jrParameterMap = new HashMap();
      DataObject reportDO = ReportHandler.getReportDetails(reportId);
      Row row = reportDO.getFirstRow("ADSMReports");
      jrParameterMap.put("admp.reports.dashboard.report_name", rb.getString((String)row.get("REPORT_NAME")));
      String description = rb.getString((String)row.get("DESCRIPTION"));
      jrParameterMap.put("admp.common.attrib_disp_name.desc",description);
      jrParameterMap.put("admp.common.attrib_disp_name.dn_domain_name",domainStr);
      Row r = ReportHandler.getGeneratedReportDetails(generationId,loginId);
      Long time = (Long)r.get("CREATION_TIME");
      // CREATION_TIME is epoch milliseconds, formatted with the login's own date format.
      jrParameterMap.put("admp.reports.common.reportresult.generated_date_time", DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue())));
      String defDesc = MessageFormat.format(rb.getString("admp.reports.common.text.report_generated_for_the_domains"),domainStr);
      // The export-settings description replaces the report description when the report has none,
      // or when the settings hold something other than the default "generated for the domains"
      // text. The settings value is passed through rb.getString before it is stored.
      if(description.equalsIgnoreCase("") || (!defDesc.equalsIgnoreCase((String)exportSettings.get("description")))){
        jrParameterMap.put("admp.common.attrib_disp_name.desc",rb.getString((String)exportSettings.get("description")));
      }
      Boolean isRisk = false;
      // Only the presence of isRisk in params matters, not its value. Risk exports replace the
      // whole parameter map with a LinkedHashMap, so its entries keep the order they are put in.
      if(params.has("isRisk")){
        isRisk = true;
        jrParameterMap = new LinkedHashMap();
        jrParameterMap.put("admp.risk.report.indicator_name",rb.getString((String)row.get("REPORT_NAME")));
        jrParameterMap.put("admp.common.attrib_disp_name.desc",description);
        if(!((String)exportSettings.get("riskInputSettings")).equalsIgnoreCase("")){
          jrParameterMap.put("admp.deleg.hdt_deleg.rmp.Settings", (String)exportSettings.get("riskInputSettings"));
        }
        jrParameterMap.put("admp.risk.report.objects_assessed",0);
        String dateString = DateTimeUtil.getOnlyDateFormat(loginId).format(new Date(time.longValue()));
        String timeString = DateTimeUtil.getOnlyTimeFormat(loginId).format(new Date(time.longValue()));
        // Builds "<date> <localized at> <time>" from the login's separate date and time formats,
        // e.g. "<date> at <time>".
        String dateAtTimeString = dateString+" "+rb.getString("admp.risk.report.at")+" "+timeString;
        jrParameterMap.put("admp.risk.report.report_generated_on", dateAtTimeString);
        jrParameterMap.put("admp.common.attrib_disp_name.dn_domain_name", domainStr);
      }
      Hashtable reqParams =new Hashtable();
      reqParams.put("reportId" , reportId);
      reqParams.put("generationId" , generationId);
      reqParams.put("loginId" , loginId);
      reqParams.put("rb" , rb);
      reqParams.put("locale" , locale);
      reqParams.put("reportFileName",(String)row.get("REPORT_FILE_NAME"));
      reqParams.put("REPORT_NAME",rb.getString((String)row.get("REPORT_NAME")));
      reqParams.put("showLogo",(Boolean)exportSettings.get("showLogo"));
      reqParams.put("showSerialNumber",((Boolean)exportSettings.get("showSerialNumber")));
      reqParams.put("exportType", exportType);
      // Export files are staged under server.home/temp/export/<loginId>, one directory per login,
      // created on first use.
      String storageDir = System.getProperty("server.home") + File.separator + "temp"  + File.separator + "export" + File.separator +loginId;
      File dir = new File(storageDir);
      if(!dir.exists()){
        dir.mkdirs();
      }
      Map exportResult=new HashMap();
      // exportResult reaches the exporter through inputParams, and the audit below reads
      // exportCount from it after the export has run.
      exportResult.put("exportCount",0);
      String exportName =(String)exportSettings.get("fileName");
      // exportFileName always ends in .pdf and is read only by the audit call, whatever exportType
      // is.
      String exportFileName = exportName+".pdf";
      RVReqParams rvReqParams = new RVReqParams();
      rvReqParams.setReportId(reportId);
      rvReqParams.setGenerationId(generationId);
      rvReqParams.setLoginId(loginId);
      rvReqParams.setLocale(locale);
      rvReqParams.setReportName((String)row.get("REPORT_FILE_NAME"));
      // A missing showLogo or showSerialNumber defaults to true for rvReqParams, while reqParams
      // above stores the raw, possibly null, values.
      rvReqParams.setShowLogo((exportSettings.get("showLogo")!=null)?((Boolean)exportSettings.get("showLogo")):true);
      // The export file password for this login is fetched once and used both for the response
      // headers and for the mail hand-off at the end.
      String password = PasswordUtil.getExportFilePassword(rvReqParams.getLoginId());
      rvReqParams.setShowSerialNumber((exportSettings.get("showSerialNumber")!=null)?((Boolean)exportSettings.get("showSerialNumber")):true);
      Map inputParams = new HashMap();
      inputParams.put("EXPORT_SETTINGS", exportSettings);
      inputParams.put("STORAGE_PATH", storageDir);
      inputParams.put("EXPORT_VIEWS_LIST", tabList);
      inputParams.put("REPORT_ID",reportId);
      inputParams.put("EXPORT_RESULT", exportResult);
      inputParams.put("REQ_PARAMS",reqParams);
      inputParams.put("PARAMETER_MAP",jrParameterMap);
      inputParams.put("SEARCH_PROP",params);
      inputParams.put("IS_CUSTOM_REPORT",true);
      inputParams.put("rb", rb);
      inputParams.put("isRisk", isRisk);
      inputParams.put("showHyphen",(Boolean)exportSettings.get("showHyphen"));
      // In mail mode the exporter also gets the domains, the mail parameters as a Map, the
      // template name, the login and the formatted generation time through inputParams.
      if(isSendMail){
        inputParams.put("exportCount",exportResult.get("exportCount"));
        inputParams.put("DOMAIN_NAME",domainStr);
        inputParams.put("sendMailParamsJSON",sendMailParamsJSON.toMap());
        inputParams.put("templateName",sendMailParamsJSON.get("templateName"));
        inputParams.put("sendmail",isSendMail);
        inputParams.put("loginId",loginId);
        inputParams.put("reportName",rb.getString((String)row.get("REPORT_NAME")));
        inputParams.put("GENERATED_TIME",DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue())));
      }
      ExportDataSource eds = new ExportDataSource(inputParams, rvReqParams);
      ADMPExportFactory aef = new ADMPExportFactory();
      // The exporter is picked from the exportType as sent; csvde is renamed to csv only
      // afterwards, for the headers and the audit record.
      ADMPExport exportObj = aef.createExportInstance(exportType);
      if(exportType.equalsIgnoreCase("csvde")){
        exportType = "csv";
      }
      // Download mode sets headers from the EXPORT_DATA_VIEW setting and the report id; mail mode
      // passes inputParams instead.
      if(!isSendMail){
        eds.setResponseHeader(response,password , exportType,((String)exportSettings.get("EXPORT_DATA_VIEW")), exportName,reportId);
      }
      else{
        eds.setResponseHeader(response,password , exportType,exportName, inputParams);
      }
      exportObj.startAdvReportExport(eds);
      response.setHeader("Cache-Control", "public");
      if(PrivacyHandler.getInstance().isExportAuditEnabled()){
        DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId,HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(),"admp.deleg.hdt_deleg.cre_role.action_name.ad_reports",(String)row.get("REPORT_NAME"),reportId,"-",Boolean.FALSE,exportFileName,exportType.toLowerCase(),"-",(Integer)exportResult.get("exportCount"));
      }
      // Receives isSendMail, so the same call follows both download and mail exports.
      ReportExportUtil.setMailParams(inputParams,isSendMail,password,null,eds);
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Streams a user photo named by fileName, but only when that path is stored in one of the user
   * table's photo columns and the caller passes the authorization check for id 36. In every other
   * case it redirects to the default avatar image.
   */
  public ActionForward getUserPhotoForReports(ActionMapping mapping, ActionForm form,
  HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    try
    {
      String fileName = request.getParameter("fileName");
      // The single-argument URLDecoder.decode uses the platform default charset. A missing
      // fileName makes it throw before the null check below; the catch only prints it and no
      // response is written.
      fileName = URLDecoder.decode(fileName);
      String hexValOfImage = "";
      Integer photoBasedReportId = 36;
      if(fileName != null && isValidImgPathForReport(fileName) && ClientAuthorizationUtil.isAuthorized(request, photoBasedReportId)) {
        // The photo path is resolved against the process working directory (user.dir) with a
        // backslash separator.
        String photo =System.getProperty("user.dir")+"\\"+fileName;
        hexValOfImage = ModifyPhotoListener.getPhotoFileAsHexForReport(photo);
        // The content type is inferred from the hex of the image data, not from the file name's
        // extension.
        if(hexValOfImage != null && !hexValOfImage.equals("")){
          byte[] byteArrOfImg = UserPhotoMgmtUtil.convertHexToByteArray(hexValOfImage);
          String contentType = ModifyPhotoListener.getContentType(hexValOfImage);
          response.setContentType(contentType);
          response.getOutputStream().write(byteArrOfImg);
        }
      }
      // An empty or null hex value means the file could not be served, and the client is sent the
      // avatar image instead.
      if(hexValOfImage == null || hexValOfImage.equals("")) {
        response.sendRedirect("emberapp/assets/images/avatar.png");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Returns true when the user details table has any row whose PHOTO_FILE, THUMBNAIL_LOGO,
   * JPEG_PHOTO or PHOTO_ATTR matches path under comparison code 0, with the four criteria OR-ed
   * together. An empty result or any lookup failure gives false.
   */
  private static Boolean isValidImgPathForReport(String path) {
    Boolean isValid = Boolean.FALSE;
    try {
      // Performing a generic check, instead of a search for individual domain
      Criteria photoCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails","PHOTO_FILE"),path,0);
      photoCriteria = photoCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","THUMBNAIL_LOGO"),path,0));
      photoCriteria = photoCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","JPEG_PHOTO"),path,0));
      photoCriteria = photoCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails","PHOTO_ATTR"),path,0));
      DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserGeneralDetails",photoCriteria);
      if(dataObject.isEmpty()) {
        return isValid;
      }
      return Boolean.TRUE;
    }
    catch (Exception e) {
      isValid = Boolean.FALSE;
      e.printStackTrace();
    }
    return isValid;
  }

  /**
   * Streams a file named by the path parameter from an SMB share, the product's audit-data folder
   * or the local disk, after a scheduler permission check on that path. A file that cannot be
   * found gives a forward to the 404 page. Missing permission redirects to the 403 page unless the
   * file is the health-check page.
   */
  public ActionForward download(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
    String filePath = request.getParameter("path");
    HttpSession session = request.getSession();
    File file=null;
    Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    com.hierynomus.smbj.share.File smbFile = null;
    String tempPath = filePath;
    // A path that starts with this doubly encoded prefix is URL-decoded once into tempPath;
    // filePath itself is left unchanged at this step.
    if (filePath.startsWith("%256%256")) {
       tempPath = URLDecoder.decode(filePath, "UTF-8");
    }
    // A tempPath starting with encoded slashes (%2f%2f in either case) is decoded again, and
    // filePath takes the result only when it then starts with //.
    if((tempPath != null)&&((tempPath.startsWith("%2f%2f"))||(tempPath.startsWith("%2F%2F")))){
        tempPath = URLDecoder.decode(tempPath, "UTF-8");
        if(tempPath.startsWith("//")) {
            filePath = tempPath;;
        }
    }
    // Forward slashes become backslashes, so //server/share/report.zip becomes
    // \\server\share\report.zip for the UNC check.
    if(filePath.startsWith("//")){
      filePath = filePath.replace("/", "\\");
    }
    // For a valid UNC path the SMB open is tried as given and, on failure, retried with the path
    // URL-decoded and the third flag false. A second failure propagates out of the method.
    if (filePath != null && SmbjUtil.isValidUNCPath(filePath, true)) {
      try {
        smbFile = SmbjUtil.getSmbJFile(filePath, "", true, false);
      } catch (Exception e) {
        e.printStackTrace();
        filePath = URLDecoder.decode(filePath, "UTF-8");
        smbFile = SmbjUtil.getSmbJFile(filePath, "", false, false);
      }
    } else if (filePath!=null && filePath.startsWith("audit-data")) {
        file = new File(System.getProperty("product.home")+"\\"+filePath);
        if(!file.exists()){
            filePath = URLDecoder.decode(filePath, "UTF-8");
            file = new File(System.getProperty("product.home")+"\\"+filePath);
        }
    } else if (filePath != null) {
      file = new File(filePath);
      if(!file.exists()){
        filePath = URLDecoder.decode(filePath, "UTF-8");
        file = new File(filePath);
        if(!file.exists()){
          file = new File(System.getProperty("product.home")+"\\"+filePath);
        }
      }
    }
    // An SMB file counts as found as soon as it was opened; a local file must exist.
    if((file != null && file.exists()) || (smbFile != null)) {
      boolean isHealthCheckReport = isHealthCheckReportFile(file, smbFile);
      // The permission check uses filePath as finally resolved (decoded or slash-converted), in
      // its relative form without the product.home prefix.
      if(!(SchedulerUtil.checkForPermission(loginId, filePath)) && !isHealthCheckReport){
          response.sendRedirect("/403Error.do");
          return null;
      }
      String fileName;
      if (smbFile != null) {
        fileName = smbFile.getUncPath();
        // Only the last backslash-separated segment of the UNC path becomes the download name.
        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
        // URLEncoder turns spaces into +, which is then replaced by %20, e.g. "My Report.zip"
        // becomes "My%20Report.zip".
        fileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
      } else {
        Path path = file.toPath();
        fileName =  URLEncoder.encode(path.getFileName().toString(), "UTF-8").replaceAll("\\+", "%20");
      }
      // reset() clears any buffered output and headers before the download headers are set.
      response.reset();
      // application/zip is sent for every file, whatever its real type.
      response.setContentType("application/zip");
      response.setHeader("content-disposition","attachment;filename="+fileName);
      OutputStream outStream = null;
      if (smbFile != null) {
        InputStream inStream = null;
        try {
          outStream = response.getOutputStream();
          inStream = smbFile.getInputStream();
          // Copies in 4 KB chunks until read returns -1, writing only the bytes actually read in
          // each pass.
          byte[] buffer = new byte[4096];
          int bytesRead = -1;
          while ((bytesRead = inStream.read(buffer))!= -1) {
            outStream.write(buffer,0,bytesRead);
          }
        } catch(Exception e) {
          e.printStackTrace();
        } finally {
          if(outStream!=null){
            outStream.close();
          }
          if(inStream != null) {
            inStream.close();
          } 
          if (smbFile != null) {
            smbFile.close();
          }
        }
      } else {
        FileInputStream inStream = null;
        try{
          outStream =response.getOutputStream();
          inStream = new FileInputStream(file);
          byte[] buffer = new byte[4096]; 
          int bytesRead = -1; 
          while ((bytesRead = inStream.read(buffer)) != -1) { 
            outStream.write(buffer, 0, bytesRead); 
          } 
        }catch(Exception e){
          e.printStackTrace();
        } finally {
          if (smbFile != null) {
            smbFile.close();
          }
          if(outStream!=null){
            outStream.close();
          }
          if(inStream != null) {
            inStream.close();
          }
        }
      }
      return null;
    }
    // Reached when no file was resolved: a forward to the 404 page is returned instead of writing
    // a body.
    return new ActionForward("/404Error.do");
  }

  /**
   * Returns true only when the SMB UNC path, or else the local file's canonical path, ends with
   * /webapps/adsm/html/healthcheck.html after backslashes become slashes. The match is
   * case-sensitive. getCanonicalPath resolves . and .. segments, so a relative path that reaches
   * this page also matches. One of the two arguments must be non-null, as it is at the only call.
   */
  private static boolean isHealthCheckReportFile(File file, com.hierynomus.smbj.share.File smbFile) throws IOException {
    String resolvedPath = (smbFile != null) ? smbFile.getUncPath() : file.getCanonicalPath();
    return resolvedPath != null && resolvedPath.replace('\\', '/').endsWith("/webapps/adsm/html/healthcheck.html");
  }

  /**
   * URL-decodes the path once more and forwards to the DownloadReport mapping with the decoded
   * value as the path request attribute. A missing path makes decode throw, and the exception
   * propagates to the caller.
   */
  public ActionForward downloadFromExternalLink(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
	  String filePath = request.getParameter("path");
	  filePath = URLDecoder.decode(filePath, "UTF-8");
	  request.setAttribute("path", filePath);
	  return mapping.findForward("DownloadReport");
  }

  /**
   * Reads reportId from the params JSON and replies with {isReportSupported: ...}; any error is
   * only printed and leaves no body.
   */
  public void getReportDashboardDetails(HttpServletRequest request,HttpServletResponse response) {
    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      Integer reportId = params.getInt("reportId");
      JSONObject out = new JSONObject();
      out.put("isReportSupported", DashboardUtil.isReportSupported(reportId,request));
      ClientUtil.writeJSONResponse(response, out);
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Collects a dashboard widget's inputs into one Hashtable and passes it to the custom or
   * standard dashboard helper, writing the helper's string reply as it is. The default domain is
   * the first of the session's configured domains, so an empty list makes get(0) throw and no
   * reply is written.
   */
  public ActionForward addReportToDashboard(HttpServletRequest request,HttpServletResponse response) {
    try{
      HttpSession session = request.getSession();
      Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      ADMPAuthObject  authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
      ArrayList configuredDomains = authObject.getDomainNameList();
      // domainInputs is turned into domain DNs and OU, exclusion and exclude-child tables under
      // the same key names setOusToBean uses.
      HashMap containerDetails = ListenerUtil.getContainerDetailsFromJSON(new JSONObject(request.getParameter("domainInputs")));
      Integer reportId = Integer.parseInt(request.getParameter("reportId"));
      Hashtable hash  = new Hashtable();
      hash.put("LOGIN_ID",loginId);
      hash.put("rb", rb);
      hash.put("session", session);
      hash.put("DEFAULT_DOMAIN", configuredDomains.get(0));
      hash.put("REPORT_ID", reportId);
      // The domain DN list is converted to a String[] for the helper.
      hash.put("domainNames", ((ArrayList)containerDetails.get("domainDNs")).toArray(new String[0]));
      hash.put("domainOUList", containerDetails.get("domainOUList"));
      hash.put("excludedOUList", containerDetails.get("excludedOUList"));
      hash.put("domainVsExcludeChildOU", containerDetails.get("domainVsExcludeChildOU"));
      hash.put("containerParams", new JSONObject(request.getParameter("containerParams")));
      hash.put("reportInputs", new JSONArray(request.getParameter("reportInputs")));
      String result = "";
      if(CustomReportUtil. isCustomReport(reportId)){
        result = DashboardUtil.addCustomReportToDashboard(hash);
      }
      else{
        result = DashboardUtil.addReportToDashboard(hash);
      }
      response.getWriter().write(result);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Only forwards to fullScreenList; nothing is read from the request or prepared here.
   */
  public ActionForward fullscreenView(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    return mapping.findForward("fullScreenList");
  }

  /**
   * Builds one menu link object in which both URL_REPORT_ID and REPORT_ID carry urlReportId. A
   * JSON error is swallowed, and the object is returned as filled so far.
   */
  private JSONObject getLinkForReport(int reportId, String urlReportId, String reportName, String desc) {
    JSONObject action = new JSONObject();
    try {
      action.put("URL_REPORT_ID", urlReportId);
      action.put("DESCRIPTION", desc);
      action.put("REPORT_NAME", reportName);
      action.put("REPORT_ID", urlReportId);
    }
    catch (Exception e) {
    }
    return action;
  }

	/**
	 * Lists the report categories the session's actions allow, adds audit links to one subcategory
	 * and hides two categories. It also adds flags that tell the client which scheduler, risk,
	 * search and report features to show.
	 */
	public void getAvailableReports(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			final HttpSession session = request.getSession();
			final ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

			JSONArray availableReports;
			JSONArray availableReportsList = new JSONArray();
			
			authObject.getActionArray();
			availableReports = CategoryHandler.getCategories(authObject.getActionArray(), rb, "report");
			
			for(int i=0; i < availableReports.length(); i++)
			{
				JSONObject availableReport = availableReports.getJSONObject(i);
				
				// In category 12, subcategory 707 gets up to three extra link entries, each gated
				// by its own permission id.
				if(availableReport.getLong("REPORT_CATEGORY_ID") == 12)
				{
					JSONArray childList = availableReport.getJSONArray("CHILD_LIST");
					for (int j = 0; j < childList.length(); j++)
					{
						JSONObject child = childList.getJSONObject(j);
						if(child.getLong("SUB_CATEGORY_ID") == 707L)
						{
							JSONArray actionList = child.getJSONArray("ACTION_ITEMS");
							
							if(ClientUtil.checkAuthorization(request, 4003L))
							{
								actionList.put(getLinkForReport(-1, "delegation_adminauditreport", rb.getString("admp.deleg.hdt_deleg.hdd_reports.deleg_audit"), ""));
							}
							if(ClientUtil.checkAuthorization(request, 2002L)) 
							{
								actionList.put(getLinkForReport(-2, "delegation_auditreport", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.audit_reports"), ""));
							}
							// The data administration link needs export auditing turned on as well
							// as the same 2002 permission as the audit report link.
							if(PrivacyHandler.getInstance().isExportAuditEnabled() && ClientUtil.checkAuthorization(request, 2002L))
							{
								actionList.put(getLinkForReport(-3, "delegation_dataadministration", rb.getString("admp.deleg.hdt_deleg.data_administration.heading"), ""));
							}
						}
					}

				}
				// Categories 14 and 17 are left out of the list; every other category, including
				// 12 after its changes, is kept.
				if(availableReport.getLong("REPORT_CATEGORY_ID") != 14 && availableReport.getLong("REPORT_CATEGORY_ID") != 17)  //No I18N
				{
					availableReportsList.put(availableReport);
				}
			}
			JSONObject responseObj = new JSONObject().put("availableReports" , availableReportsList);
			
			if(ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(31512L)))
			{
				responseObj.put("isSchedulerAuthorized", true);
			}
			if(ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AD_SECURITY_RISK_ASSESSMENT))
			{
				responseObj.put("isRAAuthorized", true);
			}
			// showNeedMoreFeature is true when REMOVE_NEED_FEATURE_OPTION is off, or for login id
			// 1 whatever the option says.
			responseObj.put("showNeedMoreFeature", FcLayoutUtil.getRefValue("REMOVE_NEED_FEATURE_OPTION").booleanValue() == false || authObject.getLoginId() == 1);
			if(ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(31513L)))
			{
				responseObj.put("isAdvancedSchedulerAuthorized", true);
			}
			Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
			Enumeration e = iamAccountVsDetails.keys();
			boolean isO365AccountDelegated = false;
			// Scans the delegated IAM app accounts and stops at the first one with iamAppId 3 that
			// has isWaadAccountSelected set. Both entries are unboxed, so a missing one throws and
			// the whole reply is lost.
			while(e.hasMoreElements()) {
				String iamAppAccount = (String) e.nextElement();
				Hashtable iamAccountDetails = (Hashtable) iamAccountVsDetails.get(iamAppAccount);
				int iamAppId = (int) iamAccountDetails.get("iamAppId");
				if(iamAppId == 3 && (boolean) iamAccountDetails.get("isWaadAccountSelected")) {
					isO365AccountDelegated = true;
					break;
				}
			}
			boolean isADSearchDelegates = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AD_SEARCH_DELEGATION_ACTION_ID);
			// isAuthorized is true if the caller has the reports tab permission, such a delegated
			// account or the AD search permission.
			if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID) || isO365AccountDelegated || isADSearchDelegates) {
				responseObj.put("isAuthorized", true);
			} else {
				responseObj.put("isAuthorized", false);
			} 
			responseObj.put("isADSearchDelegates", isADSearchDelegates);
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
	}

	/**
	 * Builds the management options for a report's result view. They are the bulk actions for the
	 * report's category, the menus with the workflow menu (MENU_ID 11) moved to its own list, and
	 * delete-related flags for the first domain in the session. On any exception the object built
	 * so far is returned, so callers may get it without some keys.
	 */
	public JSONObject getReportToMgmtActions(Integer reportId,Long loginId, Long[] actionIds,HttpServletRequest request)
	{
		JSONObject mgmtAction = new JSONObject();
		try
		{
			AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
			
			// Reports 431, 21, 212, 903, 6052 and 442, and operators holding the deny-bulk-modify
			// permission, get an empty action list.
			if(reportId != 431 && reportId != 21 && reportId != 212 && 
					reportId != 903 && reportId != 6052 && reportId != 442 && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.DENY_BULK_MODIFY_ACTION_ID)) {
					 mgmtAction.put("reportActions",CategoryHandler.getReportActionsAsJSONArray(listener.getCategoryId(), actionIds));
			}
			else {
				 mgmtAction.put("reportActions",new JSONArray());
			}
			JSONArray menus = CategoryHandler.getReportMenusAsJSONArray(reportId, actionIds);
			JSONArray reportMenus = new JSONArray();
			JSONArray workFlowMenus = new JSONArray();
			for(int i=0; i < menus.length(); i++)
			{
				JSONObject menu = menus.getJSONObject(i);
				
				// A MENU_ID 11 entry is not shown as a plain menu; it is replaced by this report's
				// workflow menu array for the login. If it appears more than once, the last fetch
				// wins.
				if(menu.getInt("MENU_ID") == 11)
				{   
					workFlowMenus = CategoryHandler.getWorkFlowMenusAsJSONArrays(reportId, "", loginId, true);					
				}
				else {
					reportMenus.put(menu);
				}
			}
			
			mgmtAction.put("menus",reportMenus);                                                   
			mgmtAction.put("workFlowMenus",workFlowMenus);        
			HttpSession session = request.getSession();
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			
			ArrayList domainList = authObject.getDomainList();
			// Delete settings come from the first domain in the login's domain list only; an empty
			// list throws, and the catch returns the partial object.
			Properties domainprop = (Properties) domainList.get(0);            
			String selectedDomainName = domainprop.getProperty("DOMAIN_NAME");
			final boolean deleteProp = DeprovisionUtil.checkDeleteProp(selectedDomainName);
			boolean isFirstDelete = false;
			// IS_FIRST_DELETE is read only when the operator holds permission 5000 in that domain;
			// otherwise it stays false.
			if(ClientUtil.checkAuthorization(request, selectedDomainName,5000L))
			{
				isFirstDelete = AdminUtil.getRefValue("IS_FIRST_DELETE");
			}
		
			JSONObject moreData = new JSONObject();
			moreData.put("deleteProp", deleteProp);
			moreData.put("isFirstDelete", isFirstDelete);
			moreData.put("resultTable", listener.getResultTableName());
			moreData.put("hasBusinessWFPerms", ClientUtil.checkAuthorization(request, new long[]{8000L}));
			mgmtAction.put("moreData", moreData);
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
		}
		return mgmtAction;
	}

	/**
	 * Filters the login's domains to those where it holds actionId, keeping their order and the
	 * full domain JSON objects. Exceptions propagate to the caller.
	 */
	public JSONArray getDomainListJSON(ADMPAuthObject authObject, Long actionId) throws Exception{
		
		JSONArray domains = new JSONArray();
		JSONArray domainList = authObject.getDomainListJSON();
		
		for (int i = 0; i < domainList.length(); i++) {
			JSONObject domain = domainList.getJSONObject(i);
			
			if (ClientAuthorizationUtil.isAuthorized(authObject,domain.getString("DOMAIN_NAME"), actionId)) {
				domains.put(domain);
			}
		}
		return domains;
	}

	/**
	 * Builds the report input form: report metadata, the authorized domains, DB filter inputs and
	 * input components pre-filled from an earlier or chosen generation. The form also carries view
	 * options and licence status. A caller without the needed permission gets only
	 * {isAuthorized:false}.
	 */
	public void getReportInputs(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			// The permission is the one mapped to the report unless isRisk is true, in which case
			// the risk assessment permission is used for this check and for the domain filtering
			// below.
			Long actionId = ClientUtil.getActionId(reportId);
			Boolean isRisk = Boolean.parseBoolean(request.getParameter("isRisk"));
			if (isRisk) actionId = DelegationUtil.AD_SECURITY_RISK_ASSESSMENT;
			JSONObject reportInputs = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId))
			{
				reportInputs.put("isAuthorized", false);
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.println(reportInputs.toString());
				out.flush();
				return;
			}
			reportInputs.put("isAuthorized", true);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			final HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			authObject.getActionArray();
			Boolean isCrReportsAuthorized=true;
			
			Row row = ReportHandler.getReportDetailsRow(reportId);
			reportInputs.put("reportId",reportId);
			reportInputs.put("actionId",actionId);
			reportInputs.put("reportName",rb.getString((String)row.get("REPORT_NAME")));
			reportInputs.put("description",rb.getString((String)row.get("DESCRIPTION")));
			reportInputs.put("isFreeEdition",LicenseMgr.getInstance().isFreeEdition());
			reportInputs.put("helpLink",(String)row.get("HELP_LINK"));
			reportInputs.put("domains", getDomainListJSON(authObject, actionId));
            // Security mitigation details are added only when the limited-feature flag is set and
            // the report has a non-empty set of them.
            if(CommonUtil.isADMPLimitedFeatureupdated())
			{
				Properties securityMitigationProps = ReportHandler.getSecurityMitigationDetails(reportId);
				if(securityMitigationProps != null && securityMitigationProps.size() > 0)
				{
					reportInputs.put("securityMitigationDetails",securityMitigationProps);
				}
			}
	
			String baseTableName = (String) row.get("BASE_TABLE_NAME") ;
	
			// DB column filters apply only to base tables in the supported list, and never to
			// report 953.
			if(ReportHandler.REPORT_FILTER_SUPPORTED_TABLE_NAMES_LIST.contains(baseTableName) && reportId != 953)
			{
				// The object class is looked up from the base table, and its id, as a string, keys
				// the filter inputs, e.g. {"<id>": [...]}.
				Integer objectId = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName).getId();
				JSONObject dbFilterInputs = new JSONObject();
				JSONArray dbFilterDetails = new JSONArray();
				dbFilterInputs.put(Integer.toString(objectId),CustomReportHandler.getDBColumnFilterInputs(objectId, reportId, loginId,rb));
				reportInputs.put("dbFilterInputs",dbFilterInputs);
	
				JSONObject dbFilterProp = new JSONObject();
				dbFilterProp.put("objectId", objectId);
				// The filter details start with an empty filters list, and the same array is also
				// sent as the preset filter details.
				dbFilterProp.put("filters",new JSONArray());
				dbFilterDetails.put(dbFilterProp);
				reportInputs.put("dbFilterDetails",dbFilterDetails);
				reportInputs.put("presetdbFilterDetails",dbFilterDetails);

				//for logged in operator actionId checking mapped dbfiter actionId for the customReport affected. 
				if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID))
				{
				isCrReportsAuthorized=false;
				}
			}
			// isCrReportAuthorized is false only for reports with DB filters when the caller lacks
			// the custom report permission; it is true in every other case.
			reportInputs.put("isCrReportAuthorized", isCrReportsAuthorized);
			final boolean isAuthorizedForAdvReport = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.DETAILED_GROUP_MEMBERS_ACTION_ID);
			// The advanced report link is offered only for reports 110 and 10, and only with the
			// detailed group members permission.
			if(isAuthorizedForAdvReport && (reportId == 110 || reportId == 10)){
				reportInputs.put("hasAdvReportLink",true);
			}else{
				reportInputs.put("hasAdvReportLink",false);
			}
			// The pre-fill steps below read inputComponents, which is set nowhere else in this
			// method, so this call must come before them.
			ReportInputUtil.fillReportInputs(reportId,reportInputs);
	
			// Pre-filled values have three sources: the last sync generation for a domain when
			// called from domain settings, the latest or given generation normally, or a dashboard
			// mapping when dashboardReportMapping is sent.
			if(request.getParameter("isDomainSettings") != null)
			{
				String domainName = request.getParameter("domainName");
				Long generationId = ReportHandler.getLastSyncReplReportId(reportId,loginId,domainName);
				if(generationId == null)
				{
					// The exception ends the method, so no reply is written and only the stack
					// trace is printed.
					throw new Exception("Generation Id not found for report from domain setting redirect link - "+domainName);
				}
				reportInputs.put("generationId",generationId);
				HashMap selectedInputs = ListenerUtil.getInputValues(generationId,reportId, request);
				ReportInputUtil.fillSelectedValues(reportId, reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
			}
			else if(request.getParameter("dashboardReportMapping") == null)
			{
				Long generationId = ReportHandler.getRecentlyGeneratedReportId(reportId,loginId);
				// For risk reports a generationId parameter overrides the latest generation.
				if(isRisk && request.getParameter("generationId") != null)
				{
					generationId = Long.parseLong(request.getParameter("generationId"));
					
				}
				
				// A null or 0 generation means no earlier run, so the input components stay
				// unfilled and no generationId is sent.
				if(!(generationId == null || generationId==0))
				{
					reportInputs.put("generationId",generationId);
					Long dashboardReportMapping = DashboardReportUtil.getDashboardMappingFromGenerationId(generationId);
					// A mapping of 0 reads the inputs stored for the generation; any other value
					// reads the dashboard mapping's inputs and, if present, its result filters.
					if(dashboardReportMapping.compareTo(0L) == 0)
					{
						HashMap selectedInputs = ListenerUtil.getInputValues(generationId,reportId, request);
						ReportInputUtil.fillSelectedValues(reportId, reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
					}
					else
					{
						HashMap selectedInputs = ListenerUtil.getInputValuesForDashBoard(dashboardReportMapping,reportId, request);
						ReportInputUtil.fillSelectedValues(reportId, reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
						if(selectedInputs.containsKey("dashBoardReportResultFilters")){
							ReportInputUtil.fillDashBoardReportResultFilters(reportInputs,selectedInputs);
						}
					}
					
				}
			}
			else
			{
				if(request.getParameter("generationId") != null)
				{
					reportInputs.put("generationId",Long.parseLong(request.getParameter("generationId")));
				}
				Long dashboardReportMapping = Long.parseLong(request.getParameter("dashboardReportMapping"));
				HashMap selectedInputs = ListenerUtil.getInputValuesForDashBoard(dashboardReportMapping,reportId, request);
				ReportInputUtil.fillSelectedValues(reportId,reportInputs.getJSONArray("inputComponents"),selectedInputs,rb);
				if(selectedInputs.containsKey("dashBoardReportResultFilters")){
					ReportInputUtil.fillDashBoardReportResultFilters(reportInputs,selectedInputs);
				}
			}
	
			reportInputs.put("isProtectExportFilesEnabled",PrivacyHandler.getInstance().isProtectExportFilesEnabled());

			boolean viewTypeAvailable = false;
			
			// Report 528 gets no viewOptions at all; for others the view selector is shown only
			// when there are at least two options.
			if(!(Arrays.asList(528).contains(reportId)))
			{
				JSONArray viewOptions = ReportHandler.getMultivaluesFilter(reportId);
				
				if(viewOptions.length() > 1)
				{
					viewTypeAvailable = true;
				}
                reportInputs.put("viewOptions",viewOptions);
			}
			reportInputs.put("viewTypeAvailable", viewTypeAvailable);
			
			// Getting sub_category_id from report details table for reportId
			Long catId = (Long) row.get("SUB_CATEGORY_ID");
			
			// The licence module is found through the parent category of the report's subcategory.
			Long parCatID = CategoryHandler.getCatIdFromSubCat(catId);
			
			String moduleName = LicenseMgr.getInstance().getLicenseModuName(parCatID);
			
			String licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage(moduleName, rb);
			
			Boolean isLicensed = true;
			
			// isModuleLicensed is consulted only when a licence message exists; an empty or null
			// message leaves isLicensed true.
			if(!StringUtils.isEmpty(licenseErrorMessage))
			{
				isLicensed = LicenseMgr.getInstance().isModuleLicensed(moduleName);
			}
			
			reportInputs.put("isLicensed",isLicensed);
			
			reportInputs.put("moduleName",moduleName);
			
			reportInputs.put("licenseErrorMessage",licenseErrorMessage);
			
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(reportInputs.toString());
			out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a workflow request from selected rows of a report result and replies with success,
	 * resultmsg and requestId. For any menuId other than the create-request menu it replies with
	 * an empty JSON object.
	 */
	public void createRequest(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject responseObj = new JSONObject();
			request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			ClientUtil.getActionId(reportId);
			
			String menuId = request.getParameter("menuId");
			 
			// The menu id is compared as text, so "<id>" must match CREATE_REQUEST_MENUID exactly
			// apart from letter case.
			if (menuId != null && menuId.equalsIgnoreCase(WorkFlowUtil.CREATE_REQUEST_MENUID +"")) {
				JSONObject params = new JSONObject();
	
				params.put("subject", request.getParameter("subject"));
				params.put("description", request.getParameter("description"));
				params.put("priority", request.getParameter("priority"));
				params.put("requestAction", request.getParameter("requestAction"));
	
				Row r = ReportHandler.getReportDetailsRow(reportId);
				String resultTableName = (String) r.get("RESULT_TABLE_NAME");
				String baseTableName = (String) r.get("BASE_TABLE_NAME");
				Long generationID = Long.parseLong(request.getParameter("generationId"));
	
				// When the report has no base table, the base table of the object class named by
				// objectId is used instead.
				if ((baseTableName == null || baseTableName.equalsIgnoreCase(""))
						&& request.getParameter("objectId") != null) {
					ObjectClass objClass = com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI
							.getInstance().getObjectClass(
									Integer.parseInt(request.getParameter("objectId")));
					baseTableName = objClass.getBaseTable();
				}
	
				ArrayList selectedSIDsList = new ArrayList();
				
				JSONObject selectedSidsJson = new JSONObject(request.getParameter("selectedSids"));
				
				// Turns the client's selection JSON into SIDs using the result table, generation,
				// base table and domain.
				selectedSIDsList = ReportResultInputUtil.getSelectedSids(selectedSidsJson, resultTableName,
						generationID, baseTableName, request.getParameter("domainName"));
	
	
				// An empty selection gives success false with the select-an-object message, and no
				// request is created.
				if (selectedSIDsList.size() > 0) {
					if (request.getParameter("domainName") != null) {
						params.put("domainName", request.getParameter("domainName"));
					}
	
					if (request.getParameter("inputValue") != null) {
						params.put("inputValue", request.getParameter("inputValue"));
					}
	
					if (WorkFlowClientUtil.createRequest(request, params, selectedSIDsList, reportId)) {
						responseObj.put("success", true);
					} else {
						responseObj.put("success", false);
					}
					// resultmsg and requestId are read from request attributes; a null attribute
					// leaves that key out, since JSONObject.put with null removes the key.
					responseObj.put("resultmsg",request.getAttribute("message"));
					responseObj.put("requestId",request.getAttribute("requestId"));
				} else {
					responseObj.put("success", false);
					responseObj.put("resultmsg",rb.getString("admp.reports.reports_to_wkflow.alert.please_select_any_object_for_domain"));
				}
			}
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Returns data-report results: report 517 through the GPO parser after access checks, and
     * report 525 as a GPO settings comparison. Any other report id gets an empty JSON object.
     */
    public void getDataReportResult (HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String domainName = request.getParameter("selectedDomainName");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            
            JSONObject reportResult = new JSONObject();
            if(reportId.equals(517)) {
                // only an authorized user who generated the report may read its result
                boolean error = false;
                if(!ClientAuthorizationUtil.isAuthorized(request, domainName, reportId)){
                    error = true;
                }else{
                    Long currentLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                    Long reportLoginId = (Long) AdvancedReportsUtil.getDataFromGenerationId(generationId, "LOGIN_ID");
                    // Long.equals compares values, so the session id and the id stored with the
                    // generation match when their numbers are equal.
                    if(!currentLoginId.equals(reportLoginId)){
                        error = true;
                    }
                }
                if(error){
                    JSONObject data = new JSONObject();
                    data.put("error", rb.getString("admp.reports.reports_to_mgmt.errmsg_access_denied"));
                    reportResult.put("data", data);
                }else{
                    reportResult = GPOParser.getReportResult(request, rb);
                }
            }
            else if(reportId.equals(525)){
                System.getProperty("product.home");
                String searchText = request.getParameter("searchText");
                HttpSession session = request.getSession();
                // The GPOMgmtBean is put in the session by getReportRunStatus when a data report
                // is polled; without it this branch throws and no reply is written.
                GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
                String filePath = gpoMgmtBean.getFilePath(request.getParameter("generationId"));
                AdventNetResourceBundle reportRb = gpoMgmtBean.getGPOReportRb(generationId);
                // A missing per-generation bundle falls back to the request's bundle.
                if(reportRb == null){
                    reportRb = rb;
                }
                // searchText is passed through to the comparison, so a null search compares all
                // settings just as getReportResultLayout does.
                reportResult = GPOReportResultUtil.compareGPOSettings(filePath, domainName, reportRb, searchText);
            }
            ClientUtil.writeJSONResponse(response, reportResult);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Describes how to render a report result: columns, output filter summary, generation time,
     * management actions and column-related flags. For data reports 517, 521, 526, 518 and 525 it
     * instead replies with their parsed or live data and returns at once.
     */
    public void getReportResultLayout (HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long[] actionIds = authObject.getActionArray();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            String action = "";
            if(request.getParameter("action")!= null){
            	action = request.getParameter("action");
            }
            String isDataReport="false";
            if(request.getParameter("isDataReport") != null) {
                isDataReport = request.getParameter("isDataReport");
            }
            Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
            String className = (String) reportDetailsRow.get("CLASS_NAME");
            // The listener class named in the report row is loaded by reflection and initialised
            // with this request; a missing or wrong class throws and leaves no reply.
            Class classToInvoke = Class.forName(className.trim());
            AbstractListener listener = (AbstractListener) (classToInvoke.newInstance());
            listener.init(request, reportDetailsRow);

            JSONObject reportResult = new JSONObject();
            String outPutFilterDisplayName = null;
            String generationTime = null;
            JSONArray outputFiltersJSON = new JSONArray();
            
            // With generation id -1 the generation details are skipped, so the generation time and
            // filter summary stay null and the filter list stays empty.
            if(generationId.compareTo(-1L) != 0) {
                Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                Long time = (Long) r.get("CREATION_TIME");
                generationTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                // getOutputFiltersList calls this with a 1-based start index and search text; here
                // -1 and null are passed.
                ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object> >>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, Integer.valueOf(-1), null);
                ArrayList<Hashtable<String, Object>> outputFiltersList = listener.getReportInputParam(cvcInputList);
                // The filter summary is trimmed by RVC_OP_FILTERS_LIST_TRIM_SIZE and built from
                // each entry's objectName.
                outPutFilterDisplayName = StrUtil.getOutputFiltersDisplayValue(outputFiltersList, RVCConstants.RVC_OP_FILTERS_LIST_TRIM_SIZE,"objectName");
                outputFiltersJSON = FcJSONUtility.listToJSONArray(outputFiltersList);
            }

            // isDataReport must be exactly "true"; any other value falls through to the normal
            // layout.
            if(isDataReport.equals("true")) { // no i18n
                if(reportId.equals(517) || reportId.equals(521) || reportId.equals(526) ) {
                    GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean"); // no i18n
                    String filePath = gpoMgmtBean.getFilePath(String.valueOf(generationId));
                    AdventNetResourceBundle reportRb = gpoMgmtBean.getGPOReportRb(generationId);
                    if (reportRb == null) {
                        reportRb = rb;
                    }
                    JSONObject polSettings = null;
                    JSONObject finalData = new JSONObject(); 
                    // Report 517 also gets a table view built from the parsed policy settings; 521
                    // and 526 get only the accordion view, parsed with the request bundle rather
                    // than reportRb.
                    if(reportId.equals(517)) {
                        polSettings = GPOParser.parseGpoReport(filePath, request.getParameter("domainName"), reportRb, reportId);
                        JSONArray polSettingsTableData = GPOParser.getTableData(polSettings, reportRb);
                        finalData.put("tableView", polSettingsTableData);
                        finalData.put("domainName", request.getParameter("domainName"));
                    }
                    else {
                        polSettings = GPOParser.parseRSOPGPOReport(filePath, rb, loginId, request.getParameter("domainName"));
                    }
                    finalData.put("accordionView", polSettings);
                    reportResult.put("data", finalData);
                    reportResult.put("generationTime", generationTime);
                    ClientUtil.writeJSONResponse(response, reportResult);
                    return;
                }else if(reportId.equals(518)){
                    // Report 518 keeps no stored result, so its data is read from the live status
                    // updater. When the updater is already gone, isCompleted is reported true and
                    // finalData stays an empty object.
                    StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
                    JSONObject finalData = new JSONObject();
                    if(dynamicUpdator != null){         
                        finalData = dynamicUpdator.getJSONObject(rb);
                        reportResult.put("isCompleted",dynamicUpdator.isCompleted());
                    }else{          
                        reportResult.put("isCompleted",true);
                    }
                    reportResult.put("data", finalData.getJSONObject("data"));
                    reportResult.put("generationTime", generationTime);
                    
                    ClientUtil.writeJSONResponse(response, reportResult);
                    return;
                }else if(reportId.equals(525)) {
                    GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
                    String filePath = gpoMgmtBean.getFilePath(String.valueOf(generationId));
                    AdventNetResourceBundle reportRb = gpoMgmtBean.getGPOReportRb(generationId);
                    if (reportRb == null) {
                        reportRb = rb;
                    }
                    reportResult.put("data", GPOReportResultUtil.compareGPOSettings(filePath, request.getParameter("domainName"), reportRb, null));
                    reportResult.put("generationTime", generationTime);
                    ClientUtil.writeJSONResponse(response, reportResult);
                    return;
                }
            }
            JSONArray attributeIds = new JSONArray(); 
            // attributeIds goes in empty and is sent as it is after the call, so any ids the
            // handler adds reach the client next to the columns.
            JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb, attributeIds);
            JSONObject reportResultFilter = new JSONObject();
            reportResultFilter.put("outPutFilterDisplayName", outPutFilterDisplayName);
            reportResultFilter.put("isRVOutputFilterAvailable", listener.isResultViewOutputFilterAvailable());
            reportResultFilter.put("filterDivLabelText", rb.getString(listener.getOutputFilterLabelText()));
            reportResultFilter.put("outputFiltersList", outputFiltersJSON);
            reportResult.put("outputCheckboxFiltersList", listener.outputCheckboxFiltersList());
            reportResult.put("generationTime", generationTime);
            reportResult.put("columns", columns);
            reportResult.put("hasPermissionColumn", listener.isPermissionColumnIncluded());
            reportResult.put("hasViewACESColumn", listener.isViewAceColumnIncluded());
            reportResult.put("attributeIds", attributeIds);
        	reportResult.put("pageNavigation", ReportClientUtil.getDefaultNavigationConfig(loginId));
            // Management actions are built only for action=showlist; other callers get empty
            // action, menu and workflow arrays, so the client always sees the same keys.
            if (action.equalsIgnoreCase("showlist")) {
            	reportResult.put("mgmtAction", getReportToMgmtActions(reportId, loginId, actionIds, request));
            }else{
            	JSONObject mgmtAction = new JSONObject();
            	mgmtAction.put("reportActions", new JSONArray());
            	mgmtAction.put("menus", new JSONArray());
            	mgmtAction.put("workFlowMenus", new JSONArray());
            	reportResult.put("mgmtAction", mgmtAction);
            }
            reportResult.put("reportResultFilter", reportResultFilter);
            
            boolean isAddCustomAttributeLinkAuthorized = false;
            String baseTableName = (String)reportDetailsRow.get("BASE_TABLE_NAME");
            // The add-custom-attribute link needs the LDAP attributes admin permission and one of
            // these four base tables.
            String customAttributTables[] ={"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMComputerGeneralDetails","ADSMMRGeneralDetails"};
            if( ClientUtil.checkAuthorization(request, DelegationUtil.ADMINTAB.LDAP_ATTRIBUTES.getValue()) &&  Arrays.asList(customAttributTables).contains(baseTableName)  ){
                isAddCustomAttributeLinkAuthorized = true;
            }
            reportResult.put("isAddCustomAttributeLinkAuthorized", isAddCustomAttributeLinkAuthorized);
            
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(reportResult.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the layout for tabbed reports. For each tab and each view type it gathers the
     * columns, group-view config and page navigation, then adds the tab list, view and filter
     * lists and summary filters. Generation details and management actions are added only for a
     * real generation id, not -1.
     */
    public void getReportResultLayoutWithTab (HttpServletRequest request, HttpServletResponse response) {
        try {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
                String className = (String) reportDetailsRow.get("CLASS_NAME");
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = (AbstractListener) (classToInvoke.newInstance());
                listener.init(request, reportDetailsRow);
                
                
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                
                JSONObject columnsJSON = new JSONObject();
                JSONObject tabViewTypesJSON = new JSONObject();
                ArrayList tabListArr = ReportInputUtil.getReportTabList(reportId, rb);
                JSONObject tabviewVspageNavigationData = new JSONObject();
            	JSONObject pageNavigationData;
            	
            	// The page navigation config is chosen by report family: security ACE sync
            	// reports, group-by view reports, or the default report result config.
            	if (Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)) {
            		pageNavigationData = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "SecurityReportResult");
            	} else if (Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)) {
            		pageNavigationData = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "NTFSReportResult");
            	} else {
            		pageNavigationData = ReportClientUtil.getDefaultNavigationConfig(loginId);
            	}
                
                JSONArray reportViewTypes = ReportResultUtil.getReportViewTypes(reportId, rb);
                JSONArray viewFilterList = ReportResultUtil.getReportFilters(reportId, rb);
                // Result maps are keyed by tabId and then by viewId, both as strings, e.g. columns
                // {"3": {"10": [...]}}.
                for(int i=0;i<tabListArr.size();i++){
                    Hashtable tabHash = (Hashtable) tabListArr.get(i);
                    Integer tabId = (Integer) tabHash.get("TAB_ID");
                    String objectClass = (String) tabHash.get("OBJECT_CLASS");
                    JSONObject viewVsColumns = new JSONObject();
                    JSONObject viewVsPageNavigationData = new JSONObject();

                    JSONArray viewTypesJSON = new JSONArray();
                    for(int j=0;j<reportViewTypes.length();j++){
                        JSONObject viewTypeJSON = reportViewTypes.getJSONObject(j);
                        String viewType = viewTypeJSON.getString("VIEW_TYPE");
                        // The summary view type is skipped here; its filters come from
                        // SummaryViewHandler at the end.
                        if(viewType.equalsIgnoreCase("summary")){
                            continue;
                        }
                        Long viewId = viewTypeJSON.getLong("VIEW_ID");
                        String navigationText = viewTypeJSON.getString("NAVIGATION_TEXT");

                        JSONObject groupViewConfig = ReportResultUtil.getReportGroupViewConfig(tabId, viewId, rb);
                        groupViewConfig.put("NAVIGATION_TEXT", navigationText);
                        JSONArray attributeIds = new JSONArray();
                        // For report 953 the object class is cleared, so columns are fetched
                        // without a class; once cleared it stays null for the tab's later views
                        // too.
                        if(reportId.intValue() == 953){
                            objectClass = null;
                        }
                        JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, objectClass, loginId, rb, attributeIds);
                        groupViewConfig.put("attributeIds", attributeIds);
                        viewVsColumns.put(viewId.toString(), columns);
                        // Every view of every tab gets the same navigation config object.
                        viewVsPageNavigationData.put(viewId.toString(), pageNavigationData);
                        viewTypesJSON.put(groupViewConfig);
                    }
                    tabViewTypesJSON.put(tabId.toString(), viewTypesJSON);
                    tabviewVspageNavigationData.put(tabId.toString(), viewVsPageNavigationData);
                    columnsJSON.put(tabId.toString(), viewVsColumns);
                }
                
                JSONObject reportResult = new JSONObject();
                if(generationId.compareTo(-1L) != 0) {
                    Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                    Long time = (Long) r.get("CREATION_TIME");
                    String generationTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time));
                    ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                    Long[] actionIds = authObject.getActionArray();
                    ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object> >>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, Integer.valueOf(-1), null);
                    ArrayList<Hashtable<String, Object>> list = listener.getReportInputParam(cvcInputList);
                    String outPutFilterDisplayName = StrUtil.getOutputFiltersDisplayValue(list, RVCConstants.RVC_OP_FILTERS_LIST_TRIM_SIZE, "objectName");
                    // The selected inputs are read twice: as a list for the display summary and as
                    // JSON for the filter list itself.
                    JSONArray cvcInputJSON = ReportResultInputUtil.getCVCSelectedInputJSONArray(reportId, generationId, Integer.valueOf(-1), null);
                    JSONArray outputFiltersJSON = listener.getReportInputParam(cvcInputJSON);
                    JSONObject reportResultFilter = new JSONObject();
                    reportResultFilter.put("outPutFilterDisplayName", outPutFilterDisplayName);
                    reportResultFilter.put("isRVOutputFilterAvailable", listener.isResultViewOutputFilterAvailable());
                    reportResultFilter.put("filterDivLabelText", rb.getString(listener.getOutputFilterLabelText()));
                    reportResultFilter.put("outputFiltersList", outputFiltersJSON);
                    reportResult.put("generationTime", generationTime);
                    reportResult.put("exportDescription", (String)r.get("DESCRIPTION"));
                    reportResult.put("mgmtAction", getReportToMgmtActions(reportId, loginId, actionIds, request));
                    reportResult.put("reportResultFilter", reportResultFilter);
                }
                

                reportResult.put("columns", columnsJSON);
                reportResult.put("tabVsViews", tabViewTypesJSON);
                reportResult.put("pageNavigation", tabviewVspageNavigationData);
                reportResult.put("summaryFilters", SummaryViewHandler.getSummaryFilters(reportId, rb));
                JSONArray tabList = FcJSONUtility.listToJSONArray(tabListArr);
                reportResult.put("tabs", tabList);
                reportResult.put("viewList", reportViewTypes);
                reportResult.put("viewFilterList", viewFilterList);
                response.setContentType("application/json");
                response.getWriter().write(reportResult.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the columns and column flags for the live result view, with the login's default page
     * navigation. Errors are only printed and leave no body.
     */
    public void getDynamicUpdateLayout (HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Long.parseLong(request.getParameter("generationId"));
            AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONArray attributeIds = new JSONArray();
            JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId, rb, attributeIds);

            responseObj.put("columns", columns);
            responseObj.put("hasPermissionColumn", listener.isPermissionColumnIncluded());
            responseObj.put("hasViewACESColumn", listener.isViewAceColumnIncluded());
            responseObj.put("attributeIds", attributeIds);
        	responseObj.put("pageNavigation", ReportClientUtil.getDefaultNavigationConfig(loginId)); 
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a data report through ReportController with its own status updater and replies with
     * the generation id. In the free edition it replies only with the professional-licence error.
     */
    public void generateDataReport (HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject generationDetails = new JSONObject();
            AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
            
            Boolean isFreeEdition = LicenseMgr.getInstance().isFreeEdition();
            if(isFreeEdition) {
                generationDetails.put("error", rb.getString("admp.reports.professional_license_restriction"));
            }else {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Row row = ReportHandler.getReportDetailsRow(reportId);
                String className = (String) row.get("CLASS_NAME"); // no i18n
                Class classToInvoke = Class.forName(className.trim());
                AbstractListener listener = (AbstractListener) (classToInvoke.newInstance());
                
                listener.init(request, row);
                
                // isReportRunning is sent as true once the controller call returns; completion is
                // learned later through the status methods.
                boolean isReportRunning = true;
                // The updater class is loaded by name and instantiated per run, so each generation
                // gets its own status object.
                String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater";
                StatusUpdater statusUpdater = (StatusUpdater)Class.forName(dynamicHandlerClassName).newInstance();
                
                // errorMessage is cleared before the run, so getDynamicUpdateDetails stores only
                // messages set during this run.
                listener.errorMessage = null;
                listener.setStatusController(statusUpdater);
                Long generationId = ReportController.getInstance().generateReport(reportId,request, response, listener);
                generationDetails.put("generationId", generationId);
                generationDetails.put("isReportRunning", isReportRunning);
                
            }
            
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(generationDetails.toString());
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports a data report: reads the login's export settings and the generation time, then lets
     * the report's listener write the export to the response.
     */
    public void exportDataReport(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Map inputParams = new HashMap();
            Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
            String className = (String) reportDetailsRow.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
            listener.init(request, reportDetailsRow);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
            Long time = (Long) row.get("CREATION_TIME");
            String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
            HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId.intValue(), generationId, Boolean.FALSE);
            String description = exportSettings.get("description").toString();
            String fileName = exportSettings.get("fileName").toString();
            // The settings must hold Boolean showLogo, showSerialNumber and showHyphen; a missing
            // one fails on unboxing and the export is abandoned.
            boolean showLogo = (Boolean) exportSettings.get("showLogo");
            boolean showSerialNumber = (Boolean) exportSettings.get("showSerialNumber");
            boolean showHyphen = (Boolean) exportSettings.get("showHyphen");
            inputParams.put("fileName", fileName);
            inputParams.put("showLogo", showLogo);
            inputParams.put("showSerialNumber", showSerialNumber);
            inputParams.put("showHyphen", showHyphen);
            inputParams.put("desc", description);
            inputParams.put("date", genTime);
            inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
            String reportType = request.getParameter("reportType");
            // A missing reportType becomes the empty string before it reaches the listener.
            if (reportType == null) { reportType = ""; }
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");

            listener.exportReport(r, reportType, inputParams, request, response, listener);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a standard report run for a caller with the reports tab permission and replies with
     * the generation id, or with {isAuthorized:false} otherwise.
     */
    public void generateReport(HttpServletRequest request, HttpServletResponse response) {
        JSONObject generationDetails = new JSONObject();
        try{
            Long startTime = System.currentTimeMillis();
        	if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID)){
        		 generationDetails.put("isAuthorized", false);
        	}else{
        		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        		Row row = ReportHandler.getReportDetailsRow(reportId);
        		String className = (String)row.get("CLASS_NAME");
        		Class classToInvoke = Class.forName(className.trim());
        		AbstractListener listener = (AbstractListener)classToInvoke.newInstance();
        		listener.init(request, row);
        		Long generationId;
        		boolean isReportRunning = true;
        		String dynamicHandlerClassName= "com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater"; 
        		StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName).newInstance();
        		listener.errorMessage=null;
        		listener.setStatusController(statusUpdater);
        		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        		// The login's delegated domains and OUs for the report's action are handed to the
        		// listener before the run starts.
        		Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, ClientUtil.getActionId(reportId)); 
        		listener.setDelegatedDomainOUMap(delegatedDomainOUMap);
    			generationId = ReportController.getInstance().generateReport(reportId,request,response,listener);
        		generationDetails.put("generationId",generationId);
        		generationDetails.put("isReportRunning",isReportRunning);
        		// multiDC is copied into the reply only if the start call set it as a request
        		// attribute.
        		if (request.getAttribute("multiDC") != null) {
        			generationDetails.put("multiDC", request.getAttribute("multiDC"));
        		}
        		// The duration in milliseconds covers listener set-up and the controller call.
        		Long duration = System.currentTimeMillis() - startTime;
        		logger.log(Level.FINE, "It took "+duration+"to start the report for generation Id : "+generationId);
        	}
        	response.setContentType("application/json");
        	PrintWriter out = response.getWriter();
        	out.println(generationDetails.toString());
        	out.flush();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Marks the run as interrupted in its status updater, if one is still registered, and then
     * asks the controller to stop the generation. The reply is a single empty line.
     */
    public void stopReport(HttpServletRequest request, HttpServletResponse response) {
        try{
        	Long generationId = Long.parseLong(request.getParameter("generationId"));
        	StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
			if(dynamicUpdator != null){
				dynamicUpdator.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
			}
        	ReportController.getInstance().stopReport(generationId, request);
        	response.setContentType("application/json");
        	PrintWriter out = response.getWriter();
        	out.println("");
        	out.flush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void getDynamicUpdateDetails(HttpServletRequest request, HttpServletResponse response){
        try{
        	JSONObject dynamicDetails = new JSONObject();
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request); 
        	Long generationId = Long.parseLong(request.getParameter("generationId"));
    		JSONArray domainStatusList = new JSONArray();
        	// The controller keeps a listener and a status updater per generation; either may
        	// already be gone when this poll arrives.
        	AbstractListener listener =  ReportController.getInstance().getListener(generationId);
        	StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
        	ADSyncStatusObject statusObj = null;
        	Boolean isViewSyncCompleted = false;
        	// After the controller has dropped the generation, a fresh listener is built from
        	// reportId only to answer flag and message questions; it is not initialised.
        	if(listener==null){
        		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        		Row row = ReportHandler.getReportDetailsRow(reportId);
        		String className = (String)row.get("CLASS_NAME");
        		Class classToInvoke = Class.forName(className.trim());
        		listener = (AbstractListener)classToInvoke.newInstance();
        	}
        	if(listener.isMultiDC() && dynamicUpdator!=null)
        	{	
        		// Multi-DC runs track sync by their registration id, 0 when unset; other runs by
        		// the generation id.
        		Long regId = listener.getMultiSyncRegId()==null ? 0L : listener.getMultiSyncRegId().longValue();
        		statusObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(regId);
        		 // If the updater has no status object for that id, the listener's own multi-sync
        		 // object is used.
        		 if(statusObj == null){
        			 statusObj = listener.getMultiSyncObject();
        		 }
        		if(ClusterUtil.isClusteringEnabled()) {
            		ADSyncStatusUpdater.getInstance().updateStatusObjectFromNodes(regId);
            	}
        	}
        	else{
        		statusObj = ADSyncStatusUpdater.getInstance().getSyncStatusObject(generationId);
        	}
        		
	        if(statusObj!=null){
	        if(ClusterUtil.isClusteringEnabled() ) {
        		ADSyncStatusUpdater.getInstance().updateStatusObjectFromNodes(generationId);
        	}
        	if(statusObj.isMultiDC){
        		// For each non-ranged view and each domain, DC entries are counted by STATUS: 0 is
        		// waiting, 1 is running, and anything else is completed. Among completed entries,
        		// 2 gets the critical icon and any other value the success icon.
        		for(Long viewId : statusObj.nonRangedViewSyncIDList.keySet()){
        			ArrayList<Hashtable> list = (ArrayList) statusObj.syncIdVSDomainStatusList.get(viewId);
        			for(String domainName : statusObj.domainNameList){
        				JSONObject json = new JSONObject();
        				Hashtable domainListVsDCList  = DomainCacheManager.getInstance().getDomainData(domainName);
        				ArrayList dcList =(ArrayList) domainListVsDCList.get("DOMAIN_CONTROLLER_LIST");
        				int waitingDcCount=0,runningDcCount=0,completedDcCount=0;
        				JSONArray waitingDCNamesArray = new JSONArray();
        				JSONArray runningDCNamesArray = new JSONArray();
        				JSONArray completedDCNamesArray = new JSONArray();
        				for(Hashtable hash : list){
        					 String dcName = (String)hash.get("DC_NAME");
        					// Only DCs in the domain's cached controller list are counted, so
        					// entries that belong to other domains are left out of that domain's
        					// totals.
        					if(dcList.contains(dcName)){
	        					int count = (Integer)hash.get("COUNT");
	        					int status = (Integer)hash.get("STATUS");
	        					if(status == 0){
	        						waitingDcCount++;
	        						waitingDCNamesArray.put(dcName);
	        					}else if(status == 1){
	        						runningDcCount++;
	        						JSONObject json3 = new JSONObject();
	        						json3.put("DC_NAME",dcName);
	        						json3.put("COUNT",count);
	        						runningDCNamesArray.put(json3);
	        					}else{
	        						completedDcCount++;
	        						JSONObject json4 = new JSONObject();
	        						json4.put("DC_NAME", dcName);
	        						if(status==2)
	        							json4.put("IS_SUCCESSFUL_ICON", "icn-alert-critical-xsm");
	        						else 
	        							json4.put("IS_SUCCESSFUL_ICON", "icn-alert-success-xsm");
	        						completedDCNamesArray.put(json4);
	        					}
        					}
        				}
        				json.put("WAITING_DC_COUNT",waitingDcCount);
        				json.put("WAITING_DC_NAMES",waitingDCNamesArray);
        				json.put("RUNNING_DC_COUNT",runningDcCount);
        				json.put("RUNNING_DC_NAMES",runningDCNamesArray);
        				json.put("COMPLETED_DC_COUNT",completedDcCount);
        				json.put("COMPLETED_DC_NAMES",completedDCNamesArray);
        				json.put("DOMAIN_NAME",domainName);
    					if(waitingDcCount==0 && runningDcCount==0){
    						json.put("IS_SYNC_FINISHED", "false");
    						json.put("STATUS_INFO",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"),domainName));
    					}
    					else{
    						json.put("STATUS_INFO",MessageFormat.format(rb.getString("admp.report.multidc.synced_with"),domainName));
    						json.put("IS_SYNC_FINISHED", "true");
    					}
    					domainStatusList.put(json);
        			}
        		}
	        }
	        else{
           	 // For a single-DC status object only its view-sync completion flag is read here.
           	 isViewSyncCompleted =  statusObj.isViewSyncCompleted;
	        }
        	}
        // With no updater, a completed view sync replies isCompleted true at once. Otherwise the
        // sync status fills the count and message, and with no status object at all isCompleted
        // true is also written.
        if(dynamicUpdator == null){
        	if(isViewSyncCompleted){
        		 dynamicDetails = new JSONObject();
        		 dynamicDetails.put("isCompleted", true);
		         ClientUtil.writeJSONResponse(response, dynamicDetails);
		         return;
           	}
        	if(statusObj!=null){
		        for(Long viewId : statusObj.nonRangedViewSyncIDList.keySet()){
		        	ArrayList<Hashtable> list = (ArrayList) statusObj.syncIdVSDomainStatusList.get(viewId);
		        	for(Hashtable hash : list){
		        		int count = (Integer)hash.get("COUNT");
		        		int status = (Integer)hash.get("STATUS");
		        		String domainName =(String)hash.get("DOMAIN_NAME");
		        		// Each entry still waiting or running (status 0 or 1) overwrites the reply
		        		// fields, so the last such entry in iteration order decides the count and
		        		// message shown; range is fixed at 25.
		        		if(status == 1 || status==0){
		        			 dynamicDetails.put("count", count);
					         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName));
					         dynamicDetails.put("DOMAIN_STATUS_LIST", domainStatusList);
					         dynamicDetails.put("errorCount", 0);
					         dynamicDetails.put("errors", domainStatusList);
					         dynamicDetails.put("isErrorOccurred", false);
					         dynamicDetails.put("range", 25);
					         dynamicDetails.put("generatedTime", "");
		        		}
		        	}
		        }
		        // Ranged attribute syncs are handled the same way with the member-link message.
		        // They run after the view loop, so they win when both have active entries.
		        for(Long viewId : statusObj.rangedAttrSyncIDList.keySet()){
		        	ArrayList<Hashtable> list = (ArrayList) statusObj.syncIdVSDomainStatusList.get(viewId);
		        	for(Hashtable hash : list){
		        		int count = (Integer)hash.get("COUNT");
		        		int status = (Integer)hash.get("STATUS");
		        		String domainName =(String)hash.get("DOMAIN_NAME");
		        		if(status == 1 || status==0){
		        			 dynamicDetails.put("count", count);
					         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.member_link"), domainName));
					         dynamicDetails.put("DOMAIN_STATUS_LIST", domainStatusList);
					         dynamicDetails.put("errorCount", 0);
					         dynamicDetails.put("errors", domainStatusList);
					         dynamicDetails.put("isErrorOccurred", false);
					         dynamicDetails.put("range", 25);
					         dynamicDetails.put("generatedTime", "");
		        		}
		        	}
		        }
        	}
        	else{
        		 dynamicDetails = new JSONObject();
        		 dynamicDetails.put("isCompleted", true);
		         ClientUtil.writeJSONResponse(response, dynamicDetails);
        	}
		}
		else{
			boolean isDataReport = false;
			// Data reports take the updater's JSON without request params. Other reports pass the
			// client's params, with viewType 0 added when missing and isEmber true when present.
			if(request.getParameter("isDataReport")!=null && request.getParameter("isDataReport").equals("true")){
			dynamicDetails = dynamicUpdator.getJSONObject(rb);
			}
			else{
				
				JSONObject reqJsonObject= new JSONObject(request.getParameter("params"));
				if(!reqJsonObject.has("viewType"))
					reqJsonObject.put("viewType", 0);
				else
					reqJsonObject.put("isEmber", true);
				dynamicDetails=dynamicUpdator.getJSONObject(reqJsonObject,rb);
			
				// While the updater waits for a sync, only running entries (status 1) update the
				// count and message, again with the last one winning.
				if(dynamicUpdator.getWaitingForSync())
				{	
					ADSyncStatusObject statusObj1 = dynamicUpdator.getSyncStatusObject();
					if(ClusterUtil.isClusteringEnabled()) {
		        		ADSyncStatusUpdater.getInstance().updateStatusObjectFromNodes(generationId);
		        	}
		        	for(Long viewId : statusObj1.nonRangedViewSyncIDList.keySet()){
			        	ArrayList<Hashtable> list = (ArrayList) statusObj1.syncIdVSDomainStatusList.get(viewId);
			        	for(Hashtable hash : list){
			        		int count = (Integer)hash.get("COUNT");
			        		int status = (Integer)hash.get("STATUS");
			        		String domainName =(String)hash.get("DOMAIN_NAME");
			        		if(status == 1){
			        			 dynamicDetails.put("count", count);
						         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.syncing_with"), domainName));
			        		}
			        	}
			        }
			        for(Long viewId : statusObj1.rangedAttrSyncIDList.keySet()){
			        	ArrayList<Hashtable> list = (ArrayList) statusObj1.syncIdVSDomainStatusList.get(viewId);
			        	for(Hashtable hash : list){
			        		int count = (Integer)hash.get("COUNT");
			        		int status = (Integer)hash.get("STATUS");
			        		String domainName =(String)hash.get("DOMAIN_NAME");
			        		if(status == 1){
			        			 dynamicDetails.put("count", count);
						         dynamicDetails.put("statusMessage",MessageFormat.format(rb.getString("admp.report.multidc.member_link"), domainName));
			        		}
			        	}
			        }
		        
				}
           	}

            // The count label comes from the listener's message key, or the generic object-count
            // key when there is no listener.
            if(listener!=null){
            	dynamicDetails.put("countDisplayMessage",rb.getString(listener.getCountDisplayMessage()));
            }
           	else{
           		dynamicDetails.put("countDisplayMessage",rb.getString("admp.reports.common.stat_msg.no_of_objects"));
           	}
            // The completion steps below run only once the reply says isCompleted true.
            if((dynamicDetails.has("isCompleted") && dynamicDetails.getBoolean("isCompleted")) ){
	           	DataObject errorDetails=CommonUtil.getPersistence().constructDataObject();
	           	// An overall error message is stored under the pseudo input name
	           	// __overallstatusmsg__, which getReportRunStatus looks up by that name to explain
	           	// an empty result.
	           	if(listener!=null && listener.errorMessage!=null && !listener.errorMessage.isEmpty()){
	           		String errorMessage = listener.errorMessage;
	           		Row r = new Row("ReportResultErrorDetails");
	           		r.set("REPORT_GENERATION_ID", generationId);
	           		r.set("INPUT_NAME","__overallstatusmsg__");
	           		r.set("ERROR_MESSAGE",errorMessage);
	           		errorDetails.addRow(r);
	           	}
	           	// For multi-DC runs, the failed DC rows recorded for the registration id become
	           	// the errors list and errorCount, each message localized through the bundle.
	           	if(listener.isMultiDC()){
	           		Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit","REG_ID"),listener.getMultiSyncRegId(),0);
	           		crit=crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit","IS_SUCCESS"),false,0));
					DataObject dataObj= CommonUtil.getPersistence().get("ADSADSyncMultiDCResultsAudit",crit);
					if(!dataObj.isEmpty()){
				    	int count = 0;
	            		Iterator it = dataObj.getRows("ADSADSyncMultiDCResultsAudit");
	            		JSONArray errJSONArray = new JSONArray();
	            		while(it.hasNext()){
	            			Row r = (Row)it.next();
	            			String dcName = (String)r.get("DC_NAME");
	            			String errMsg = (String)r.get("STATUS_MESSAGE");
	            			JSONObject jsonObject= new JSONObject();
							jsonObject.put("INPUT_NAME",dcName);
							jsonObject.put("ERROR_MESSAGE",rb.getString(errMsg));
							errJSONArray.put(jsonObject);
							count++;
	            		}
	            		
	            		dynamicDetails.put("errorCount",count);
						dynamicDetails.put("errors",errJSONArray);
					}
	           	}
	           	else{
	           		// Other runs copy the controller's per-input errors into
	           		// ReportResultErrorDetails rows and save all collected rows with one add call.
	           		JSONArray errMsg = ReportController.getInstance().getErrorMsg(generationId);
	           		if(errMsg!=null && errMsg.length()>=1){
	           			for(int i=0;i<errMsg.length();i++){
	           				JSONObject curErr = errMsg.getJSONObject(i);
	           				Row r = new Row("ReportResultErrorDetails");
	           				r.set("REPORT_GENERATION_ID", generationId);
	           				r.set("INPUT_NAME", curErr.getString("INPUT_NAME"));
	           				r.set("ERROR_MESSAGE",curErr.getString("ERROR_MESSAGE"));
	           				errorDetails.addRow(r);
	           			}
	           		}
	           			
				   if (!errorDetails.isEmpty()) {
						CommonUtil.getPersistence().add(errorDetails);
				   }
	           	}
	           	// Except for report 518, whose live updater is still read by getReportResultLayout
	           	// and getReportRunStatus, the generation is removed from the controller.
	           	if (request.getParameter("reportId") == null || !request.getParameter("reportId").equals("518")) {
					ReportController.getInstance().removeGenId(generationId);
				}
		
           	}
        }
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        // DOMAIN_STATUS_LIST is set last so every path that reaches here sends the per-domain
        // list, which stays empty unless the status object is multi-DC.
        dynamicDetails.put("DOMAIN_STATUS_LIST", domainStatusList);
        out.println(dynamicDetails.toString());
        out.flush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This method return the progress of the given generation Id
     * @param request
     * @param response
     */
    public void getReportRunStatus(HttpServletRequest request, HttpServletResponse response) {
    
        try {
            JSONObject runStatus = new JSONObject();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Integer reportId =  Integer.parseInt(request.getParameter("reportId"));
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            String isDataReport = "false";
            if(request.getParameter("isDataReport") != null) {
              isDataReport = request.getParameter("isDataReport");
            }
            // For normal reports isResultAvailable starts true and is replaced by the family's own
            // check; reports 954 and 958 always count as having results.
            if(isDataReport.equals("false")){
                runStatus.put("isResultAvailable", true);
                boolean isResultAvailable = false;
                if((reportId.intValue() == 954) || (reportId.intValue() == 958)) {
                    isResultAvailable = true;
                }
                else if(Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)){
                    // Security ACE sync reports and the default case use the three-argument
                    // AdvancedReportsUtil check, group-by reports ask ReportESUtil, and risk
                    // reports use the one-argument check.
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId,reportId,loginId);
                }
                else if(Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)){
                    isResultAvailable = ReportESUtil.isResultAvailableForGenerationId(generationId);
                }
                else if(Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)){
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId);
                }
                else {
                    isResultAvailable = AdvancedReportsUtil.isResultAvailableForGenerationId(generationId,reportId,loginId);
                }
                if(!isResultAvailable){
                    runStatus.put("isResultAvailable", false);
                    String statusErrorMessage = rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");

                    // With no result, the stored overall status message for the generation, if
                    // any, replaces the generic no-matching-data text.
                    DataObject errorDetails = CommonUtil.getPersistence().get("ReportResultErrorDetails", new Criteria(Column.getColumn("ReportResultErrorDetails", "REPORT_GENERATION_ID"), generationId, 0).and(new Criteria(Column.getColumn("ReportResultErrorDetails", "INPUT_NAME"), "__overallstatusmsg__", 0)));
                    if (!errorDetails.isEmpty()) {
                        statusErrorMessage = (String) errorDetails.getFirstRow("ReportResultErrorDetails").get("ERROR_MESSAGE");
                    }
                    runStatus.put("errorMessage", statusErrorMessage);
                }
            }
            else {
                // Data reports keep their result file paths in a session GPOMgmtBean, created here
                // on first use; reports 517, 525, 521 and 526 are ready once a file path exists
                // for the generation.
                if(session.getAttribute("GPOMgmtBean") == null) {
                    session.setAttribute("GPOMgmtBean", new GPOMgmtBean());
                }
                GPOMgmtBean gpoMgmtBean = (GPOMgmtBean)session.getAttribute("GPOMgmtBean");
                if(reportId.equals(517) || reportId.equals(525) || reportId.equals(521) || reportId.equals(526)){
                    if(gpoMgmtBean.getFilePath(String.valueOf(generationId)) != null) {
                        runStatus.put("isResultAvailable", true);
                    }
                    else {
                        runStatus.put("isResultAvailable", false);
                    }
                }
                else if(reportId.equals(518)) {
                    // Report 518 is ready when its live updater reports isCompleted; a missing
                    // updater counts as not ready. Any other data report id gets an empty object.
                    StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(generationId);
                    if((dynamicUpdator != null) && dynamicUpdator.getJSONObject(rb).getBoolean("isCompleted")){
                        runStatus.put("isResultAvailable", true);
                    }
                    else {
                        runStatus.put("isResultAvailable", false);
                    }
                }
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(runStatus.toString());
            out.flush();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method returns the result rows of the given generation Id
     * @param request
     * @param response
     */
    public void getReportResultRows(HttpServletRequest request, HttpServletResponse response) {

        try {
            JSONObject resultRows = new JSONObject();
            
            // Authorization for the reports tab before proceeding further
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID)){
                resultRows.put("isAuthorized", false);
            }
            else {
                // viewOf defaults to Default and selects which column view the rows are built for.
                String viewOf = "Default";
                JSONObject getparams = new JSONObject(request.getParameter("params"));
                if(getparams.has("viewOf") && getparams.get("viewOf") != null) {
                    viewOf = (String) getparams.get("viewOf");
                }

                HttpSession session = request.getSession();
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long actionId = ClientUtil.getActionId(reportId);
                AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                
                //Authorization based on domain
                if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                    if (!checkDomainBasedAuthorization(generationId, request, actionId)) {
                        resultRows.put("isAuthorized", false);
                        response.setContentType("application/json");
                        PrintWriter out = response.getWriter();
                        out.println(resultRows.toString());
                        out.flush();
                        return;
                    }
                }
                // params is parsed a second time here, and its pageNavigateData object is
                // required.
                JSONObject params = new JSONObject(request.getParameter("params"));
                JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
                boolean isNavigate = pageNavigateData.getBoolean("isNavigate");
                // When the client navigated, its chosen page size becomes the login's default for
                // ReportResult.
                if(isNavigate) {
                    NavigateRangeUtil.setDefaultRange("ReportResult", pageNavigateData.getInt("range"), loginId);
                }
                JSONArray columns = ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId, rb,new JSONArray(), viewOf);
                params.put("columns", columns);
                resultRows = ReportResultUtil.getReportResultRows(loginId, reportId, generationId, params, request);
                // Raw rows are reshaped for the UI using the columns, the multi-valued SIDs and
                // the unique column named by the result.
                resultRows.put("resultrows", ReportResultUtil.getUICustomizedData(columns,  resultRows.getJSONArray("resultRows"), resultRows.getJSONObject("multipleValuesSids"), loginId, listener, resultRows.getString("uniqueColumn"), false, false, viewOf));
                resultRows.put("columns", columns);
                
                JSONArray resultrowsTemp = resultRows.optJSONArray("resultrows");
                // Error details are attached only when there is at least one row to show.
                if(resultrowsTemp != null && resultrowsTemp.length() != 0) {
                    if(listener.isMultiDC()){
                        // Multi-DC audit rows are registered under the generation id plus 1000
                        Criteria crit = new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit", "REG_ID"), generationId + 1000L, 0);
                        crit = crit.and(new Criteria(Column.getColumn("ADSADSyncMultiDCResultsAudit", "IS_SUCCESS"), false, 0));
                        DataObject dataObj = CommonUtil.getPersistence().get("ADSADSyncMultiDCResultsAudit", crit);
                        if(!dataObj.isEmpty()) {
                            int count = 0;
                            Iterator it = dataObj.getRows("ADSADSyncMultiDCResultsAudit");
                            
                            JSONArray errJSONArray = new JSONArray();
                            while(it.hasNext()) {
                                Row r = (Row)it.next();
                                String dcName = (String)r.get("DC_NAME");
                                String errMsg = (String)r.get("STATUS_MESSAGE");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("INPUT_NAME", dcName);                                                      
                                jsonObject.put("ERROR_MESSAGE", rb.getString(errMsg));
                                errJSONArray.put(jsonObject);
                                count++;
                            }
                            resultRows.put("errMsg", errJSONArray);
                        }
                    }
                    else {                    
                        // ReportResultErrorDetails rows for the generation, filtered on
                        // __overallstatusmsg__ with comparison code 1, are returned as errMsg.
                        DataObject errorDetails = CommonUtil.getPersistence().get("ReportResultErrorDetails", new Criteria(Column.getColumn("ReportResultErrorDetails", "REPORT_GENERATION_ID"), generationId, 0).and(new Criteria(Column.getColumn("ReportResultErrorDetails", "INPUT_NAME"), "__overallstatusmsg__", 1)));
                        if (!errorDetails.isEmpty()) {
                            JSONArray errMsg = new JSONArray();
                            Iterator iter = errorDetails.getRows("ReportResultErrorDetails");
                            while(iter.hasNext()) {
                                Row r = (Row) iter.next();
                                JSONObject errJson = new JSONObject();
                                errJson.put("INPUT_NAME", (String) r.get("INPUT_NAME"));
                                errJson.put("ERROR_MESSAGE", (String) r.get("ERROR_MESSAGE"));
                                errMsg.put(errJson);
                            }
                            resultRows.put("errMsg", errMsg);
                        }
                    }
                }
                resultRows.put("pageNavigateData", pageNavigateData);
                // The reply keeps the client's pageNavigateData so the next request can send it
                // back unchanged.
                resultRows.put("hasPermissionColumn", listener.isPermissionColumnIncluded());
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(resultRows.toString());
            out.flush();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to check domain based authorization
     * @param generationId
     * @param request
     * @param actionId
     * @return result
     */
    private boolean checkDomainBasedAuthorization(Long generationId, HttpServletRequest request, Long actionId) {
        boolean result = true;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMObjectGenerationDetails"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"), generationId, 0));
            query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "REPORT_GENERATION_ID"));
            query.addSelectColumn(Column.getColumn("ADSMObjectGenerationDetails", "DOMAINS"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if ((dataObject != null) && (dataObject != null)) {
                Row row = dataObject.getFirstRow("ADSMObjectGenerationDetails");
                if(row.get("DOMAINS") != null){
                    // DOMAINS is a JSON array string; one unauthorized domain returns false at
                    // once, and a null DOMAINS leaves the result true.
                    JSONArray domainArray = new JSONArray((String)row.get("DOMAINS"));
                    for(int i =0 ; i < domainArray.length();i++){
                        if(!ClientAuthorizationUtil.isAuthorized(request, domainArray.getString(i), actionId)){
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This method returns the grouped result rows of the given generation Id
     * @param request
     * @param response
     */
    public void getReportGroupResultRows(HttpServletRequest request, HttpServletResponse response) {

        try {
            JSONObject resultRows = new JSONObject();
            HttpSession session = request.getSession();
            // Authorization for the reports tab before proceeding further
            if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID)){
                resultRows.put("isAuthorized", false);
            }
            else {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                JSONObject params = new JSONObject(request.getParameter("params"));
                JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
                boolean isNavigate = pageNavigateData.getBoolean("isNavigate");
                // Page size is saved per family only for security ACE sync and group-by reports;
                // for other reports navigation changes are not stored here.
                if(isNavigate) {
                    if(Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)){
                        NavigateRangeUtil.setDefaultRange("SecurityReportResult", pageNavigateData.getInt("range"), loginId);
                    }
                    else if(Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)){
                        NavigateRangeUtil.setDefaultRange("NTFSReportResult", pageNavigateData.getInt("range"), loginId);
                    }
                }
                Integer objectId = params.getInt("tabId");
                // tabId holds an object id, and the Security class is mapped to null so index
                // columns are fetched without a class.
                String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass();
                if(objectClass.equalsIgnoreCase("Security")) {
                    objectClass = null;
                }
                JSONArray columns = ReportAttributeHandler.getInstance().getViewIndexFieldColumns(reportId, objectClass, loginId, rb,new JSONArray());
                params.put("columns", columns);
                // Rows come from one of four sources by report family: security ACE sync, security
                // risk, group-by, or the default result util.
                if(Arrays.asList(ReportsUtil.SECURITYACES_SYNC_REPORTS).contains(reportId)){
                    resultRows = ReportESUtil.getSecurityReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                else if(Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId)){
                    resultRows = ReportESUtil.getSecurityRiskReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                else if(Arrays.asList(ReportsUtil.GROUPBY_VIEW_SUPPORTED_REPORTIDS).contains(reportId)) {
                    resultRows = ReportESUtil.getReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                else{
                    resultRows = ReportResultUtil.getReportGroupResultRows(loginId, reportId, generationId, params, request);
                }
                resultRows.put("columns", params.getJSONArray("columns"));
                resultRows.put("sortAttribId", params.optInt("sortAttribId",-1));                
                // The same error lookup as in getReportResultRows, but here it runs whether or not
                // any rows were returned.
                DataObject errorDetails = CommonUtil.getPersistence().get("ReportResultErrorDetails", new Criteria(Column.getColumn("ReportResultErrorDetails", "REPORT_GENERATION_ID"), generationId, 0).and(new Criteria(Column.getColumn("ReportResultErrorDetails", "INPUT_NAME"), "__overallstatusmsg__", 1)));
                if(!errorDetails.isEmpty()) {
                    JSONArray errMsg = new JSONArray();
                    Iterator iter = errorDetails.getRows("ReportResultErrorDetails");
                    while(iter.hasNext()) {
                        Row r = (Row) iter.next();
                        JSONObject errJson = new JSONObject();
                        errJson.put("INPUT_NAME", (String) r.get("INPUT_NAME"));
                        errJson.put("ERROR_MESSAGE", (String) r.get("ERROR_MESSAGE"));
                        errMsg.put(errJson);
                    }
                    resultRows.put("errMsg", errMsg);
                }
                // A non-empty filterText is echoed back; only without it does a chart filter build
                // the text from searchText.
                Boolean isFilterApplied = Boolean.FALSE;
                if(params.has("filterText") && !params.getString("filterText").isEmpty()){
                    resultRows.put("filterText", params.getString("filterText"));
                    isFilterApplied = Boolean.TRUE;
                }
                if (params.has("isChartFilter") && !isFilterApplied) {
                    boolean filter = params.getBoolean("isChartFilter");
                    String filterText = ReplicationUtil.getChartFilterText(params.getJSONObject("searchText"), rb);
                    resultRows.put("filterText", filterText);
                }
                if (params.has("currentFilterStatus") && !params.getString("currentFilterStatus").isEmpty()) {
                    resultRows.put("lastFilterStatus", params.getString("currentFilterStatus"));
                }
                resultRows.put("sortAttribId", params.optInt("sortAttribId",-1));
                response.setContentType("application/json");
                response.getWriter().write(resultRows.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will process the apply mgmt Action
     * @param request
     * @param response
     */
    public void mgmtAction(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Hashtable params = new Hashtable();
            JSONObject responseObj = new JSONObject();
            ResourceBundleMgr.getInstance().getBundle(request);
            String action = request.getParameter("action");
            // action is required; a missing value makes equalsIgnoreCase throw and no reply is
            // written.
            if(action.equalsIgnoreCase("Apply")) {
                Integer reportId = Integer.parseInt(request.getParameter("reportId"));
                Long generationId = Long.parseLong(request.getParameter("generationId"));
                String domainStringList = request.getParameter("domainName");
                AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
                params.put("listener",listener);
                String srcTableName = null;
                Long menuId = null;
                if(request.getParameter("menuId") != null){
                    menuId = Long.parseLong(request.getParameter("menuId"));
                    params.put("menuId",menuId);
                }
                // The management report's row gives the listener its result table, or
                // ADSMReplMgmtResult when the source is a replication report, and the base table
                // used to resolve SIDs.
                if(request.getParameter("mgmtReportId") != null) {
                    
                    Integer mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
                    params.put("mgmtReportId", mgmtReportId);
                    DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
                    Row r = obj.getFirstRow("ADSMReports");
                    if(ReplicationUtil.isReplicationReport(reportId)){
        	                listener.mgmtResultTableName = "ADSMReplMgmtResult";
        	            }
        	            else{
        		     listener.mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");
        	            }
                    srcTableName = (String) r.get("BASE_TABLE_NAME");
                    
                }
                 if(request.getParameter("actionInput") != null) {
                    AdmpInput admpInput = new AdmpInput(new JSONObject(request.getParameter("actionInput")));
                    params.put("mgmtActionInput", admpInput);
                }                
                Integer mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
                JSONObject selectedSidsJson = new JSONObject(request.getParameter("selectedSids"));
                
                JSONObject paramJSON = null;
                // With checkAllUsers set, the SIDs are resolved from the stored result using the
                // optional DB filters and param JSON, with the objectId and the source report id
                // added to params.
                if(selectedSidsJson.getBoolean("checkAllUsers")){
                    if(request.getParameter("dbFilterDetails") != null) {
                        String dbFilterDetailStr = request.getParameter("dbFilterDetails");
                        JSONObject dbFilterDetails = new JSONObject(dbFilterDetailStr);
                        params.put("dbFilterDetails", dbFilterDetails);
                    }
                    if(request.getParameter("param") != null) {                  
                        String paramStr = request.getParameter("param");                        
                        paramJSON = new JSONObject(paramStr);
                    }
                    Integer objectId = selectedSidsJson.getInt("objectId");
                    params.put("objectId", objectId);
                    params.put("oldReportId",reportId);
                }
                ArrayList selectedSidList = ReportResultInputUtil.getSelectedSids(selectedSidsJson, null, paramJSON, listener.resultTableName, generationId, srcTableName,null,null,listener,params,null);
                String description = "Reports to On the fly management from report : "+reportId+" to mgmtAction : "+mgmtReportId;
                // The selected rows are copied into a new management generation under the
                // management report, with a description naming both report ids; that id drives the
                // rest of the action.
                listener.mgmtGenerationId = ReportClientUtil.copyUserResult(selectedSidList, mgmtReportId, listener.mgmtResultTableName, loginId, description);
                // A fresh RVMgmtResultStatusUpdater tracks this management run and is given to the
                // listener before it starts.
                StatusUpdater statusUpdater = new RVMgmtResultStatusUpdater();
                statusUpdater.init(null,null);
                listener.setStatusController(statusUpdater);
                listener.setGenerationId(request);
                listener.isBulkModification = Boolean.TRUE;
                
                ArrayList tableNames = new ArrayList();
                if(listener != null){
                	tableNames.add(listener.baseTableName);
                }
                params.put("tableNames",tableNames);   
                // The run is started under the new generation id, which is also sent as
                // mgmtGenerationId, the id getDynamicUpdateMgmtDetails and getMgmtReportResult
                // take.
                ReportController.getInstance().mgmtAction(listener.mgmtGenerationId, request, params, listener );
                request.setAttribute("listener : ", listener);
                responseObj.put("mgmtGenerationId",listener.mgmtGenerationId);
                responseObj.put("mgmtReportId", mgmtReportId);
                responseObj.put("menuId", menuId);
                
            }
            else if(action.equalsIgnoreCase("Stop")){
                // Stop marks the management run interrupted and tells its listener to stop; an id
                // with no registered updater throws and no reply is written.
                Long mgmtGenerationId = Long.parseLong(request.getParameter("mgmtGenerationId"));
                StatusUpdater dynamicUpdator = ReportController.getInstance().getStatusUpdater(mgmtGenerationId);
                dynamicUpdator.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
                AbstractListener listener = ReportController.getInstance().getListener(mgmtGenerationId);
                listener.stop(request);
            }
            else if(action.equalsIgnoreCase("showModifyUserResult")){ 
            }
            // moreText is added for every action, including showModifyUserResult, which does
            // nothing else.
            responseObj.put("moreText", "admp.reports.common.reporttablinks.more");
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * <p>
	 * Gets a page of the generated management result rows and builds the response as JSON. 
	 * The management report results use additional pagination.
	 * 
	 * @param request
	 * @param response
	 */
	public void getMgmtReportResult(HttpServletRequest request, HttpServletResponse response)
	{
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long mgmtGenerationId = requestParams.getLong("mgmtGenerationId");
			Integer mgmtReportId = requestParams.getInt("mgmtReportId");
			Boolean isReportRunning = requestParams.optBoolean("isReportRunning", false);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			requestParams.put("loginId", loginId);
			Integer reportId = requestParams.getInt("reportId");
			AbstractListener listener = ReportClientUtil.getReportListener(reportId, request);
			DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
			Row r = obj.getFirstRow("ADSMReports");
			// The replication check uses the source reportId, while the result table otherwise
			// comes from the management report's row.
			if(ReplicationUtil.isReplicationReport(reportId)) {
				listener.mgmtResultTableName = "ADSMReplMgmtResult";
			}
			else {
				listener.mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");
			}
			listener.mgmtGenerationId = mgmtGenerationId;
			JSONArray attributeIds = new JSONArray();
			JSONArray modifiedList = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId, attributeIds);
			JSONObject pageNavigation = requestParams.optJSONObject("pageNavigation");

			// Without pageNavigation in the params, the login's default navigation config is used
			// and sent back.
			if(pageNavigation == null) {
				pageNavigation = ReportClientUtil.getDefaultNavigationConfig(loginId);
			}
			JSONObject resultJSON = ReportResultUtil.setModifyResult(requestParams, listener, mgmtReportId, listener.mgmtGenerationId, listener.mgmtResultTableName, pageNavigation, isReportRunning);
			JSONArray resultList = resultJSON.getJSONArray("list");
			// Rows are keyed by OBJECT_GUID when they are reshaped for the UI.
			resultList = ReportResultUtil.getUICustomizedData(modifiedList, resultList, resultJSON.getJSONObject("multipleValuesSids"), loginId, listener, "OBJECT_GUID", Boolean.FALSE,Boolean.TRUE);
			// To get the report count when real time data is executing
			Integer count = ReportResultUtil.getMgmtReportCount(listener.mgmtGenerationId, listener.mgmtResultTableName ,isReportRunning);
			responseObj.put("pageNavigation", pageNavigation);
			responseObj.put("columns", modifiedList);
			responseObj.put("attributeIds", attributeIds);
			responseObj.put("exportDescription", "exportDescription");
			responseObj.put("resultList", resultList);
			responseObj.put("count", count);
			responseObj.put("sortAttribId", resultJSON.getInt("sortAttribId"));
			// sortingOrder carries the ascending flag from the result JSON.
			responseObj.put("sortingOrder", resultJSON.getBoolean("ascending"));
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Returns the current status of the management report generation as JSON.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getDynamicUpdateMgmtDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{

		JSONObject jsonObject = null;		
		try {
			request.getSession();
			JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
			Long mgmtGenerationId = Long.parseLong(request.getParameter("mgmtGenerationId"));
			StatusUpdater dynamicUpdator =  ReportController.getInstance().getStatusUpdater(mgmtGenerationId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// A missing updater is treated as a finished run.
			if(dynamicUpdator == null){
				jsonObject = new JSONObject();
				jsonObject.put("isCompleted", true);
			}else {
				jsonObject = dynamicUpdator.getJSONObject(reqJSONObject,rb);
			}
			// Once finished, the management generation is removed from the controller, so later
			// polls find no updater and also get isCompleted true.
			if(jsonObject.has("isCompleted") && jsonObject.getBoolean("isCompleted")) {
				ReportController.getInstance().removeGenId(mgmtGenerationId);
			}

			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(jsonObject.toString());
			out.flush();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Exports a report based on the request details specified via {@code request} in a specific format like 
	 * CSV, XLSX, etc., and writes the export to {@code response}. 
	 * 
	 * @param request
	 * @param response
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response)
	{
	String tile = "printPage";
	try
	{  
		String viewOf="Default";
		JSONObject getparams = new JSONObject(request.getParameter("params"));
		if((getparams.has("viewOf")) && (getparams.get("viewOf")!=null)){
			viewOf = (String)getparams.get("viewOf");
		}
		request.setAttribute("export", true);
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
		Long actionId = ClientUtil.getActionId(reportId);
		// isRisk switches the permission to risk assessment and the module name to riskReport for
		// this export.
		Boolean isRisk = Boolean.valueOf(request.getParameter("isRisk"));
		String module = "scheduleReport";
		if (isRisk) {
			actionId = DelegationUtil.AD_SECURITY_RISK_ASSESSMENT;
			module = "riskReport";
		}
		Long generationId = Long.parseLong(request.getParameter("generationId"));
		// Non-admin logins must hold the chosen permission on every domain recorded for the
		// generation.
		if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
			if (!checkDomainBasedAuthorization(generationId, request, actionId)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
		}
		Integer mgmtReportId = null;
		if (request.getParameter("mgmtReportId") != null)
		{
			mgmtReportId = Integer.parseInt(request.getParameter("mgmtReportId"));
		}
		Long menuId = null;
		if ( request.getParameter("menuId")!=null)
		{
			menuId = Long.valueOf(request.getParameter("menuId")); 
		}
		Map inputParams = new HashMap();
		AbstractListener listener = null;
		// Custom reports, AD searches and, when mgmtReportId is given, risk reports take the
		// listener of mgmtReportId; all others use the listener of reportId.
		if(CustomReportUtil.isCustomReport(reportId) || CustomReportUtil.isADSearch(reportId) || (RiskReportUtil.isRiskReport(reportId) && mgmtReportId!=null)) {
			listener = ReportClientUtil.getReportListener(mgmtReportId, request);
		}else {
			listener = ReportClientUtil.getReportListener(reportId, request);
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
		Long time=(Long)row.get("CREATION_TIME");
		String genTime=DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
		HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId,Boolean.FALSE);
		String description = exportSettings.get("description").toString();
		String fileName	= exportSettings.get("fileName").toString();		
		boolean showLogo	= (Boolean) exportSettings.get("showLogo");
		boolean showSerialNumber = (Boolean) exportSettings.get("showSerialNumber");
		boolean showHyphen = (Boolean) exportSettings.get("showHyphen");
		// rowLimit is a Long cap on exported rows, passed on as exportRowLimit.
		Long  exportRowLimit = (Long)exportSettings.get("rowLimit");
		inputParams.put("reportId", reportId);
		inputParams.put("generationId", generationId);
		inputParams.put("desc",description);
		inputParams.put("fileName",fileName);
		inputParams.put("date",genTime);
		inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
		inputParams.put("showLogo", showLogo);
		inputParams.put("showSerialNumber", showSerialNumber);
		inputParams.put("showHyphen", showHyphen);
		inputParams.put("exportRowLimit", exportRowLimit);
		inputParams.put("module", module);
		inputParams.put("isRisk", isRisk);
		if (isRisk) {
			// Risk exports add an ordered summary block with report name, description, settings,
			// generation date and time, and the domains joined with commas as in
			// exportCustomReport.
			LinkedHashMap riskSummaryParams = new LinkedHashMap<>();
			DataObject reportDO = ReportHandler.getReportDetails(reportId);
			Row reportRow = reportDO.getFirstRow("ADSMReports");
			riskSummaryParams.put("admp.risk.report.indicator_name", rb.getString((String)reportRow.get("REPORT_NAME")));
			String reportDescription = rb.getString((String)reportRow.get("DESCRIPTION"));
			riskSummaryParams.put("admp.common.attrib_disp_name.desc", reportDescription);
			ArrayList domainList = ListenerUtil.getDomainList(generationId);
			String domainStr = "";
			for (int i=0;i<domainList.size();i++) {
				if (i==0)
					domainStr = (String) domainList.get(i);
				else
					domainStr = domainStr + "," + (String) domainList.get(i);
			}
			riskSummaryParams.put("admp.deleg.hdt_deleg.rmp.Settings", exportSettings.get("riskInputSettings").toString());
			riskSummaryParams.put("admp.risk.report.objects_assessed", 0);
			String dateString = DateTimeUtil.getOnlyDateFormat(loginId).format(new Date(time.longValue()));
			String timeString = DateTimeUtil.getOnlyTimeFormat(loginId).format(new Date(time.longValue()));
			String dateAtTimeString = dateString + " "+rb.getString("admp.risk.report.at")+" " + timeString;
			riskSummaryParams.put("admp.risk.report.report_generated_on", dateAtTimeString);
			riskSummaryParams.put("admp.common.attrib_disp_name.dn_domain_name", domainStr);
			inputParams.put("RISK_PARAMS",riskSummaryParams);
			inputParams.put("DOMAIN_NAME", domainStr);
		}
		// checkSIDs narrows the export to chosen rows; the selected and deselected arrays are
		// passed on separately, each only when non-empty.
		if(getparams.has("checkSIDs")) {
			JSONObject checkSIDs = (JSONObject) getparams.get("checkSIDs");
			JSONArray selectedSids = (JSONArray) checkSIDs.get("selectedSids");
			if (selectedSids.length() > 0) {
				inputParams.put("selectedSids", selectedSids );
			}
			JSONArray deSelectedSids = (JSONArray) checkSIDs.get("deSelectedSids");
			if (deSelectedSids.length() > 0) {
				inputParams.put("deSelectedSIDs", deSelectedSids );
			}
		}
		String intersect = request.getParameter("intersect");

		JSONObject reqParamsJSON = new JSONObject(request.getParameter("params"));
			ReportReqParams reqParams =new ReportReqParams(reqParamsJSON);
			reqParams.setLoginId(loginId);
			reqParams.setGenerationId(generationId);
			// Report ids of 20000 and above use mgmtReportId for the request params and for the
			// modified columns below.
			if(reportId>=20000) {
				reqParams.setReportId(mgmtReportId);
			}
			else {
				reqParams.setReportId(reportId);
			}
			reqParams.setRb(rb);

			ArrayList attributelist = null ;
			String reportList = request.getParameter("reportList");
			// reportList is required: "true" exports the report's view columns, while any other
			// value exports a management result with its modified columns and needs mgmtReportId.
			if(reportList.equals("true"))
			{
				attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId,(ArrayList)null,viewOf);
			}
			else
			{

				if(reportId<20000){
					attributelist = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);

				}else{
					attributelist = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId);
				}

				DataObject mgmtActionDataObject = ReportHandler.getReportDetails(mgmtReportId); 
				Row mgmtActionRow = mgmtActionDataObject.getFirstRow("ADSMReports");
				String descActionName = (String)mgmtActionRow.get("REPORT_NAME");
				// A menuId replaces the action name in the description with that menu's name.
				if (menuId != null){
					Hashtable  menuProps =CategoryHandler.getMenuProps(menuId);
					descActionName = (String)menuProps.get("MENU_NAME");
				}
				inputParams.put("desc",rb.getString(descActionName));
				inputParams.put("Description", rb.getString("Action") );
				inputParams.put("isMgmtReport", true);
				// Management report 442 stores its results in ADSMReplMgmtResult; others use the
				// result table in their row.
				if(mgmtReportId.equals(442)) {
					listener.setMgmtResultTableName("ADSMReplMgmtResult");
				}
				else {
					listener.setMgmtResultTableName((String) mgmtActionRow.get("RESULT_TABLE_NAME"));
				}				
				listener.setMgmtGenerationId(generationId);

			}

			JSONArray columns =  ReportAttributeHandler.getInstance().getViewColumn(reportId, null, loginId,rb,new JSONArray(),viewOf);
			// When the listener returns modified data, the attribute list is rebuilt from the
			// columns' properties after the call, and a supplied baseTableName replaces the
			// listener's.
			HashMap modifiedData = listener.updateAttributeList(generationId, reportId, request, columns);
			if(modifiedData != null){
				if(modifiedData.containsKey("baseTableName")){
					listener.baseTableName=(String)modifiedData.get("baseTableName");
				}
				attributelist = new ArrayList(FcJSONUtility.JSONArrayToList(columns, "properties"));
			}
			String reportType = request.getParameter("reportType");
			if (reportType == null)
				reportType = "";
		DataObject  obj = ReportHandler.getReportDetails(reportId);
		Row r = obj.getFirstRow("ADSMReports"); 
		listener.actionId = (Long)r.get("ACTION_ID");
		ArrayList trusteesList = null;
		// trusteesList, or else operatingSystem, selects the overload taking a value list; path
		// together with searchPath selects the shares overload; otherwise the plain overload runs.
		HashMap inputvalues = ListenerUtil.getInputValues(generationId, reportId, request);
		if(inputvalues.containsKey("trusteesList")) {
			trusteesList = (ArrayList) inputvalues.get("trusteesList");
		}else if(inputvalues.containsKey("operatingSystem")) {
			trusteesList = (ArrayList) inputvalues.get("operatingSystem");
		}
		ArrayList sharesList = (ArrayList) inputvalues.get("path");
		if((trusteesList != null) && (trusteesList.size() != 0))
		{
			// intersect is passed on only when it equals "true", case ignored.
			if(intersect != null && intersect.equalsIgnoreCase("true"))
			{
				listener.exportReport(r,reportType,attributelist,inputParams,request,response, reportList,listener,trusteesList,reqParams,intersect);        
			}
			else
			{
				listener.exportReport(r,reportType,attributelist,inputParams,request,response, reportList,listener,trusteesList,reqParams);        
			}
		}
		else if((sharesList != null) && (sharesList.size() != 0)&& (inputvalues.containsKey("searchPath")))
		{
			listener.exportReport(r, reportType, attributelist, inputParams, request, response, reportList, listener, sharesList,reqParams);        
		}
		else
		{
			listener.exportReport(r,reportType,attributelist,inputParams,request,response, reportList, listener,reqParams);
		}
		if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
			// The audit reads the file name and row count from the listener after the export has
			// run.
			DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports" ,(String) r.get("REPORT_NAME") ,reportId, "-", Boolean.FALSE, listener.getExportFileName(), reportType.toLowerCase(), "-", listener.getExportRowCount());
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}

	}	

	public void exportGroupViewReport(HttpServletRequest request, HttpServletResponse response)
	{
		String tile = "printPage";
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			Long actionId = ClientUtil.getActionId(reportId);
			// Needs the permission mapped to the report; without it the reply is
			// {isAuthorized:false} and nothing is exported.
			if (!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			Map inputParams = new HashMap();
			Row reportDetailsRow = ReportHandler.getReportDetailsRow(reportId);
			String className = (String) reportDetailsRow.get("CLASS_NAME");
			Class classToInvoke = Class.forName(className.trim());
			AbstractListener listener = (AbstractListener) classToInvoke.newInstance();
			listener.init(request, reportDetailsRow);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long generationId = Long.parseLong(request.getParameter("generationId"));
			Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
			Long time=(Long)row.get("CREATION_TIME");
			String genTime=DateTimeUtil.getDateFormat(loginId).format(new Date(time.longValue()));
			HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(loginId, reportId, generationId,Boolean.FALSE);		
			String fileName	= exportSettings.get("fileName").toString();
			String description = exportSettings.get("description").toString();
			boolean showLogo	= (Boolean) exportSettings.get("showLogo");
			boolean showSerialNumber = (Boolean) exportSettings.get("showSerialNumber");
			boolean showHyphen = (Boolean) exportSettings.get("showHyphen");
			Long  exportRowLimit = (Long)exportSettings.get("rowLimit");
			inputParams.put("fileName",fileName);
			// The logo flag is sent under both addLogoAndTitle and showLogo.
			inputParams.put("addLogoAndTitle", showLogo);
			inputParams.put("showLogo", showLogo);
			// The four NTFS report ids never show serial numbers, whatever the settings say.
			if(reportId.equals(ReportConstants.NTFS_PERMISSIONS_FOR_FOLDER_REPORT_ID)||reportId.equals(ReportConstants.NTFS_SHARES_IN_SERVERS_REPORT_ID) ||
					reportId.equals(ReportConstants.NTFS_NON_INHERITABLE_FOLDERS_REPORT_ID) || reportId.equals(ReportConstants.NTFS_FOLDERS_ACCESSIBLE_BY_ACCOUNTS_REPORT_ID)){
				inputParams.put("showSerialNumber", false);
			}else{
				inputParams.put("showSerialNumber", showSerialNumber);	
			}
			inputParams.put("showHyphen", showHyphen);
			inputParams.put("exportRowLimit", exportRowLimit);
			DataObject  obj = ReportHandler.getReportDetails(reportId);
			Row r = obj.getFirstRow("ADSMReports");
			// The description comes from the export settings, else from the generation's
			// DESCRIPTION, else from the localized report description.
			if(description!=null && !description.equals(""))
			{
				inputParams.put("desc",description);
			}
			else if((String)row.get("DESCRIPTION")!=null && !((String)row.get("DESCRIPTION")).isEmpty())
			{
				inputParams.put("desc", (String)row.get("DESCRIPTION"));
			}
			else
			{
				inputParams.put("desc",rb.getString((String)r.get("DESCRIPTION")));
			}
			inputParams.put("date",genTime);
			inputParams.put("Description",rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("showLogo", showLogo);
			String reportType = request.getParameter("reportType");
			if (reportType == null)
				reportType = "";

			listener.exportReport(r, reportType, inputParams, request, response, listener);
			if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
				DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.action_name.ad_reports", (String) r.get("REPORT_NAME"), reportId, "-", Boolean.FALSE, listener.getExportFileName(), reportType.toLowerCase(), "-", listener.getExportRowCount());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
	}

	/**
	 * This method fetches the summaries of the output filter.
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getOutputFiltersList(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			request.getSession();
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			AbstractListener listener = ReportClientUtil.getReportListener(reportId,request);
			Long generationId	= Long.parseLong(request.getParameter("generationId"));
			// fromIndex defaults to 1, the first page of filters.
			Integer fromIndex = 1;
			if (request.getParameter("fromIndex") != null) {
				fromIndex = Integer.parseInt(request.getParameter("fromIndex"));
			}
			String searchText = null;
			if (request.getParameter("searchText") != null) {
				searchText = request.getParameter("searchText");
				// The search text is wrapped in asterisks before both the count and the page
				// query, e.g. abc becomes *abc*.
				searchText = "*" + searchText + "*";
			}
			Integer totalFiltersCount = ReportResultInputUtil.getCVCSelectedInputsCount(reportId,generationId,searchText);

			ArrayList<Hashtable<String ,ArrayList<Hashtable<String ,Object>>>> cvcInputList = ReportResultInputUtil.getCVCSelectedInputList(reportId, generationId, fromIndex, searchText);
			ArrayList<Hashtable<String, Object>> outputFiltersList = listener.getReportInputParam(cvcInputList);
			JSONArray outputFiltersListJson = FcJSONUtility.listToJSONArray(outputFiltersList);

			JSONObject responseObj = new JSONObject();
			// cvcDataId is the report id widened to Long.
			responseObj.put("cvcDataId" , Long.valueOf(reportId.intValue()));
			responseObj.put("filtersCount" , totalFiltersCount);
			responseObj.put("filtersList" , outputFiltersListJson);
			responseObj.put("scriptConfigId", ReportsUtil.REPORT_RESULTVIEW_NORMALFLOW_OUTPUTFILTERS_SCRIPTCONFIG_ID); 

			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.println(responseObj.toString());
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * To get the security groups an object is a member of
     *
     * @param request
     * @param response
     */
    public void getMemberOf(HttpServletRequest request, HttpServletResponse
            response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            // Requires permission 3729; otherwise, or when no object row is found, the reply body
            // stays empty.
            if (ClientAuthorizationUtil.isAuthorized(request, 3729L)) {
                HttpSession session = request.getSession();
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String domainName = request.getParameter("domainName");
                String tableName = request.getParameter("tableName");
                String colName = request.getParameter("colName");
                String value = request.getParameter("value");
                // The object row is found by the requested table, column and value, and only its
                // OBJECT_GUID is read from it.
                DataObject dataObj = CommonUtil.getPersistence().get(tableName,new Criteria(Column.getColumn(tableName,colName),value,0));
                if(!dataObj.isEmpty()){
                    Row r = dataObj.getFirstRow(tableName);
                    String objectGUID = (String)r.get("OBJECT_GUID");
                    ArrayList attribList = new ArrayList();
                    attribList.add("memberOf");
                    attribList.add("primaryGroupID");
                    // memberOf and primaryGroupID are fetched for that object in the given domain
                    // and login.
                    Properties prop = FcExecuteFormFlow.getObjectProperties(objectGUID,domainName,loginId,attribList);
                    Criteria primGrpCrit = null;
                    ArrayList primGrpLst = (ArrayList)prop.get("primaryGroupID");
                    if(primGrpLst != null && primGrpLst.size()>0){
                        // The primary group is matched by the end of its SID, e.g. primaryGroupID
                        // 1234 gives "-1234", with comparison code 11.
                        String sidEnd = "-"+primGrpLst.get(0);
                        primGrpCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"),sidEnd, 11);
                    }
                    ArrayList memList = (ArrayList)prop.get("memberOf");
                    if((memList != null && memList.size()>0) || primGrpCrit!=null){
                        Criteria crit = null;
                        if(memList != null && memList.size()>0){
                            // memberOf DNs are matched as a set with comparison code 8, OR-ed with
                            // the primary group criterion, and the whole is then limited to the
                            // domain.
                            crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DISTINGUISHED_NAME"),memList.toArray(new String[memList.size()]),8);
                       }
                        if(primGrpCrit!=null){
                            if(crit == null){
                                crit = primGrpCrit;
                            }
                            else if(crit!=null){
                                crit = crit.or(primGrpCrit);
                            }
                        }
                        Criteria domainCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"),domainName,0);
                        crit = crit.and(domainCrit);
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
                        sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","UNIQUE_ID"));
                        sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"));
                        sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME"));
                        sq.setCriteria(crit);
                        DataObject dataObject = CommonUtil.getPersistence().get(sq);
                        Iterator iter = dataObject.getRows("ADSMGroupGeneralDetails");
                        JSONObject selList = new JSONObject();
                        while(iter.hasNext()){
                           Row row = (Row) iter.next();
                           // The reply maps group SID to group name; selectedList is left out when
                           // no group matches.
                           selList.put((String)row.get("SID_STRING"),(String)row.get("GROUP_NAME"));
                        }
                        if(selList.length()>0){
                           responseObj.put("selectedList", selList);
                        }
                    }
                    response.setContentType("application/json");
                    PrintWriter out = response.getWriter();
                    out.println( responseObj.toString());
                    out.flush();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * To fetch and display the share and ntfs permissions
     *
     * @param request
     * @param response
     */
    public void showPermissions(HttpServletRequest request, HttpServletResponse
            response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            JSONObject reqParamsJSON = new JSONObject(request.getParameter("params"));
            String domainName = request.getParameter("domainName");
            // The input DNs are used below to mark rows for principals that were report inputs.
            ArrayList inputs = TableUtil.getInputDNs(reqParamsJSON,loginId,domainName);
            String folderName = null;
            String folderLocation = null;
            String genId = null;
            String columnName = "ACE_TYPE";
            if(request.getParameter("columnName") != null){
                columnName = request.getParameter("columnName");
            }
            if(request.getParameter("folderName") != null){
                folderName = request.getParameter("folderName");
            }
            if(request.getParameter("folderLocation") != null) {
                folderLocation = request.getParameter("folderLocation");
            }
            if(request.getParameter("genId") != null){
                genId = request.getParameter("genId");
            }
            String ascending = "true";
            if(request.getParameter("ascending") != null){
                ascending = request.getParameter("ascending");
            }
            String[] keyProps = { "FOLDER_LOCATION", "ACE_TYPE", "SECURITY_PRINCIPAL", "PERMISSION", "APPLIES_TO", "SESSION_ID", "INHERITED_ACE", "TRUSTEE_SID"};
            ArrayList shareList = null;
            ArrayList  folderList = null;
            // Report 951 reads share and NTFS permissions from the generation's stored result;
            // other reports read the session's cached ACLs for the folder location.
            if(reportId.intValue() == 951)
            {
                shareList = ReportResultUtil.getSharePermissions(folderLocation,genId,"share",rb);
                folderList = ReportResultUtil.getSharePermissions(folderLocation,genId,"ntfs",rb);
            }
            else
            {
                    shareList = ADViewerUtil.getACLSForSession("ADSMShareACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);
                    folderList =ADViewerUtil.getACLSForSession("ADSMFolderACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);


            }
                // When no share ACLs are found, they are read through ADHandler, stored for this
                // session under ADSMShareACLs with localized type, inheritance and applies-to
                // labels, and read back sorted by columnName.
                if(shareList!=null && shareList.size()>0){
                  System.out.println("Acl list is Not Empty");
                }
                else
                {
                  System.out.println("Acl list is Empty");
                  ArrayList aclsList = new ArrayList();
                  aclsList = ADHandler.getSharePermissions(domainName,loginId,folderLocation);
                  if(!aclsList.isEmpty())
                   {
                         for(int i=0;i<aclsList.size();i++){
                        Properties props = ((Properties)aclsList.get(i));
                        Properties values  = new Properties();
                        values.put("SESSION_ID", session.getId());
                        values.put("FOLDER_LOCATION", folderLocation);
                        values.put("ACE_TYPE", rb.getString((String)props.get("aceType")));
                        values.put("SECURITY_PRINCIPAL", props.get("trustee"));
                        values.put("INHERITED_ACE",rb.getString((String)props.get("inheritedAce")));      
                        values.put("TRUSTEE_SID",props.get("sid"));
                        Object object = props.get("permission") ;
                        values.put("PERMISSION", ReportResultUtil.splitPermissions(object,rb));
                        values.put("APPLIES_TO", rb.getString((String)props.get("appliesTo")));
                        ADViewerUtil.addACLS("ADSMShareACLs", keyProps, values);
                          }

                    }

                   shareList = ADViewerUtil.getACLSForSession("ADSMShareACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);
                }

                // Folder ACLs follow the same fetch-store-reread steps, stored under
                // ADSMFolderACLs.
                if(folderList!= null && folderList.size()>0){
                  System.out.println("Acl list is Not Empty");
                }
                else
                {
                 ArrayList aclsList = new ArrayList();
                 aclsList = ADHandler.getFolderPermissions(domainName,loginId,folderLocation);
                 if(!aclsList.isEmpty())
                   {
                         for(int i=0;i<aclsList.size();i++){
                        Properties props = ((Properties)aclsList.get(i));
                        Properties values  = new Properties();
                        values.put("SESSION_ID", session.getId());
                        values.put("FOLDER_LOCATION", folderLocation);
                        values.put("ACE_TYPE", rb.getString((String)props.get("aceType")));
                        values.put("SECURITY_PRINCIPAL", props.get("trustee"));
                        values.put("INHERITED_ACE",rb.getString((String)props.get("inheritedAce")));
                        values.put("TRUSTEE_SID", props.get("sid"));
                        Object object = props.get("permission") ;
                        values.put("PERMISSION", ReportResultUtil.splitPermissions(object,rb));
                        values.put("APPLIES_TO", rb.getString((String)props.get("appliesTo")));
                        ADViewerUtil.addACLS("ADSMFolderACLs", keyProps, values);
                          }

                    }
                      folderList =ADViewerUtil.getACLSForSession("ADSMFolderACLs", "FOLDER_LOCATION", folderLocation, keyProps,columnName,ascending,request);

                 }

            // tdClass is blacktxtbold for rows whose SECURITY_PRINCIPAL is among the inputs and
            // blacktxt for the rest; with no inputs no class is set.
            if(shareList != null && shareList.size() >0 )  {
                if(inputs != null) {
                    String tdClass = "blacktxt";
                    for( int i =0; i< shareList.size();i++) {
                        Properties prop = (Properties)shareList.get(i) ;
                        tdClass = "blacktxt";
                        if(inputs.contains((String)prop.get("SECURITY_PRINCIPAL"))){
                            tdClass = "blacktxtbold";
                        }
                        prop.put("tdClass", tdClass);
                    }
                }
            }
            else {
                System.out.println("Acl list is Empty");
            }
            if(folderList!= null && folderList.size()>0) {
                if(inputs != null) {
                    String tdClass = "blacktxt";
                    for( int i =0; i< folderList.size();i++) {
                        Properties prop = (Properties)folderList.get(i) ;
                        tdClass = "blacktxt";
                        if(inputs.contains((String)prop.get("SECURITY_PRINCIPAL"))){
                            tdClass = "blacktxtbold";
                        }
                        prop.put("tdClass", tdClass);
                    }
                }
            }
            else {
                System.out.println("Acl list is Empty");
            }
            String[] shareColumnHeaders = {rb.getString("reports.share_permissions.type"),rb.getString("reports.share_permissions.security_principal"),rb.getString("reports.share_permissions.permission"),rb.getString("reports.share_permissions.applies_to")};
            String[] folderColumnHeaders = {rb.getString("reports.folder_acls.type"),rb.getString("reports.folder_acls.security_principal"),rb.getString("reports.folder_acls.permission"),rb.getString("reports.folder_acls.applies_to"),rb.getString("reports.folder_acls.is_inherited")};
            responseObj.put("shareList", FcJSONUtility.listToJSONArray(shareList));
            responseObj.put("folderList", FcJSONUtility.listToJSONArray(folderList));
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println( responseObj.toString());
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * to get filters by users for advanced filter
     *
     * @param request
     * @param response
     */
    public void advancedFilter(HttpServletRequest request, HttpServletResponse response) throws  Exception {
        ArrayList usersList = new ArrayList();
        ArrayList usersDN = new ArrayList();
        ArrayList checkedDN = new ArrayList();
        String dnValueJson = request.getParameter("dnValueJson");
        JSONObject dnToFullName = new JSONObject();
        JSONObject finalDNToFullName = new JSONObject();
        JSONObject responseObj = new JSONObject();
        try{

            if(dnValueJson != null) {
                JSONObject dnAndNameJson = new JSONObject(dnValueJson);
                String domainName = request.getParameter("selectedDomainName");
                HttpSession session  = request.getSession();
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String objectClasses = request.getParameter("objectClasses");
                String chNames = request.getParameter("chNames");
                int startIndex = Integer.parseInt(request.getParameter("startIndex")) - 1;    // -1 because in Js for pagination starIndex start with 1
                // A startIndex of 0 from the client is also mapped to 0.
                if(startIndex == -1) {
                    startIndex = 0;
                }
                int range = Integer.parseInt(request.getParameter("range"));
                String searchText = request.getParameter("searchText");
                // objectClasses and chNames are parallel comma lists: the n-th class pairs with
                // the n-th name, so chNames needs at least as many entries.
                if((objectClasses != null) && (chNames != null) ) {
                    StringTokenizer objClassSt = new StringTokenizer(objectClasses,",");
                    StringTokenizer chNamesSt = new StringTokenizer(chNames,",");
                    while(objClassSt.hasMoreTokens()) {
                        ArrayList objectList = new ArrayList();
                        ArrayList unSelectedObjectList = new ArrayList();
                        Hashtable objectDetailsList = new Hashtable();
                        ArrayList objectDN =  new ArrayList();
                        ArrayList objectName = new ArrayList();
                        String objectClass = objClassSt.nextToken();
                        String chName = chNamesSt.nextToken();
                        // Each name maps to <name>_selectedObjects and <name>_unSelectedObjects in
                        // the JSON, keyed by GUID with full names as values.
                        JSONObject dnList = (JSONObject)dnAndNameJson.get(chName+"_selectedObjects");
                        JSONObject unSelectedDnList = (JSONObject)dnAndNameJson.get(chName+"_unSelectedObjects");
                        for(Iterator it = dnList.keys(); it.hasNext();) {
                            String guid = (String)it.next();
                            String fullName =  (String)dnList.get(guid);
                            checkedDN.add(guid);
                            // OU GUIDs are turned into DNs; if no DN is found, the full name is
                            // used instead, but only when its domain matches the selected domain.
                            if(objectClass.equalsIgnoreCase("organizationalUnit")) {
                                guid = OUUtil.getOUDNFromGUID(guid);
                            }
                            if(guid != null && !guid.equalsIgnoreCase("null"))
                            {
                                objectList.add(guid); // selected object
                            }
                            else{
                                 if(DomainUtil.getDomainNamefromDN(fullName).equalsIgnoreCase(domainName)){
                                     objectList.add(fullName); // selected Object
                                 }
                            }
                        }
                        for(Iterator it1 = unSelectedDnList.keys(); it1.hasNext();) {
                            String guid = (String)it1.next();
                            String fullName =  (String)unSelectedDnList.get(guid);
                            checkedDN.add(guid);
                            if(objectClass.equalsIgnoreCase("organizationalUnit")) {
                                guid = OUUtil.getOUDNFromGUID(guid);
                            }
                            if(guid != null && !guid.equalsIgnoreCase("null"))
                            {
                                unSelectedObjectList.add(guid);   // unselected Object
                            }
                            else {
                                if(DomainUtil.getDomainNamefromDN(fullName).equalsIgnoreCase(domainName)){
                                    unSelectedObjectList.add(fullName);  // unselected Object
                                }
                            }
                        }

                        // Users resolve directly, OUs expand to their users minus unselected OUs
                        // with isExcludeChildOU applied, and groups expand to member users. Other
                        // classes add nothing.
                        if(objectClass.equalsIgnoreCase("User")) {
                            objectDetailsList = UserHandler.getUserDNFromGuid(objectList);
                        }
                        else if( objectClass.equalsIgnoreCase("organizationalUnit")){
                            Boolean isExcludeChildOU = Boolean.valueOf(request.getParameter("isExcludeChildOU"));
                            objectDetailsList = OUHandler.getChildObjects("User",objectList,unSelectedObjectList,isExcludeChildOU);
                        }
                        else if( objectClass.equalsIgnoreCase("group")){
                            objectDetailsList = GroupHandler.getChildObjects("User",objectList,domainName,loginId);
                        }
                        if(!objectDetailsList.isEmpty()) {
                            objectDN = (ArrayList)objectDetailsList.get("DISTINGUISHED_NAME");
                            objectName = (ArrayList) objectDetailsList.get("FULL_NAME");
                            for(int i = 0; i < objectDN.size(); i++ ) {
                                // Users are de-duplicated by DN across all classes, keeping the
                                // first-seen order and name.
                                if(!usersDN.contains(objectDN.get(i))){
                                    usersDN.add(objectDN.get(i));
                                    usersList.add(objectName.get(i));
                                }
                            }
                        }
                    }
                }
                List subDNList = new ArrayList();
                List subNameList = new ArrayList();
                for(int i = 0; i< usersDN.size() ; i++) {
                    if(searchText != null && !searchText.equals("") ) {
                        // The search is a case-sensitive substring match on full names.
                        if(((String)usersList.get(i)).contains(searchText)) {
                            subDNList.add(usersDN.get(i));
                            subNameList.add(usersList.get(i));
                        }
                    }
                    else {
                        subDNList.add(usersDN.get(i));
                        subNameList.add(usersList.get(i));
                    }
                }

                responseObj.put("searchResultCount",subDNList.size());
                // Example: 25 matches, startIndex 20 and range 10 give min(10, 5) = 5 rows,
                // indices 20 to 24.
                range = Math.min(range, subNameList.size() - startIndex);  // number of records display in a page
                subDNList = subDNList.subList(startIndex, startIndex+range);   // sub list of users to display that page
                subNameList = subNameList.subList(startIndex, startIndex+range);  // sublist of full names to display that page
                for(int i= 0; i< subDNList.size(); i++){
                    dnToFullName.put((String)subDNList.get(i),subNameList.get(i)); // sublist to preview on that page
                }
                // finalListToBeLoadedInReport holds every user, ignoring both search and paging.
                for(int i= 0; i < usersDN.size() ; i++){  // whole list of data to be loaded
                    finalDNToFullName.put((String)usersDN.get(i),usersList.get(i));
                }
            }
            responseObj.put("selectedList", dnToFullName);
            responseObj.put("finalListToBeLoadedInReport", finalDNToFullName);
            // selectedCount counts all resolved users, not only the search matches.
            responseObj.put("selectedCount", usersList.size());
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println( responseObj.toString());
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns summary filter counts by passing the params JSON to ReportESUtil, with reportId,
     * generationId, loginId and an optional viewId added. No content type is set on the reply.
     */
    public void getSummaryFilterCount(HttpServletRequest request, HttpServletResponse
            response) throws Exception {
    	try {
    		HttpSession session = request.getSession();
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    		String params = request.getParameter("params");
    		JSONObject jsonObject = params != null ? new JSONObject(params) : new JSONObject();
    		// reportId and generationId are added as the raw request strings, not as numbers.
    		jsonObject.put("reportId", request.getParameter("reportId"));
    		jsonObject.put("generationId", request.getParameter("generationId"));
    		jsonObject.put("loginId", loginId);	
    		String viewIdStr = request.getParameter("viewId");
    		if(viewIdStr != null)
    		{
    			jsonObject.put("viewId", Long.valueOf(viewIdStr));
    		}
    		JSONArray filtersCount = ReportESUtil.getSummaryDashBoardDetails(jsonObject, rb);
    		
    		JSONObject responseObj = new JSONObject();

    		responseObj.put("filtersCount", filtersCount);

    		response.getWriter().write(responseObj.toString());
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
    	
    }

    /**
     * Replies with the refine-result filter definition for a report; a bad reportId throws to the
     * caller.
     */
    public void  getRefineResultFilters(HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	Integer reportId = Integer.parseInt(request.getParameter("reportId"));
	JSONObject filterObj = ReportInputUtil.getRefineReultFilter(reportId);
	
	response.setContentType("application/json");
	response.getWriter().write(filterObj.toString());
    }

    /**
     * Triggers replication for the selected items in the first domain recorded for the generation
     * and writes the helper's JSON reply. Exceptions propagate to the caller.
     */
    public void triggerReplication(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		Integer reportId = Integer.parseInt(request.getParameter("reportId"));
		Long generationId = Long.parseLong(request.getParameter("generationId"));
		// Only the first domain of the generation is used; an empty list throws.
		String domainName = (String) ListenerUtil.getDomainList(generationId).get(0);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONArray selectedList = new JSONArray(request.getParameter("selectedList"));
		
		JSONObject responseObj = ReplicationUtil.triggerReplication(selectedList, domainName, reportId, loginId, rb);
		response.setContentType("application/json");		
		PrintWriter writer   = response.getWriter();
		writer.print(responseObj.toString());
		// Closing the writer ends the response body.
		writer.close();
	}

    /**
     * Follows the same steps as triggerReplication, but applies mgmtParams through
     * doReplMgmtActions.
     */
    public void doReplMgmtAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        
        Integer reportId = Integer.parseInt(request.getParameter("reportId"));
        Long generationId = Long.parseLong(request.getParameter("generationId"));
        // As in triggerReplication, only the generation's first domain is passed to the helper.
        String domainName = (String) ListenerUtil.getDomainList(generationId).get(0);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject mgmtParams = new JSONObject(request.getParameter("mgmtParams"));
       
        JSONObject responseObj = ReplicationUtil.doReplMgmtActions(mgmtParams, domainName, reportId, loginId, rb);
        response.setContentType("application/json");        
        PrintWriter writer   = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }
}
