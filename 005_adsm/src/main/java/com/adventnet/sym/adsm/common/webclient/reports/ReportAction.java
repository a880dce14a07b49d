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

public class ReportAction extends DispatchAction {
    private OutputStream outputStream;
    private static Logger logger = Logger.getLogger(ReportAction.class.getName());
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
    	OutputStream out = null;
    	try {
    		ByteArrayOutputStream bObj =new ByteArrayOutputStream();
    		bObj.reset();
			String keyPackage=request.getParameter("keyPackage");
			String recoveryGuid = request.getParameter("RecoveryGUID");
			// A missing, empty or literal "null" GUID falls back to a fixed name, so the download
			// always has a filename.
			if(recoveryGuid == null || recoveryGuid.equalsIgnoreCase("null") || recoveryGuid.equalsIgnoreCase("")) {
				recoveryGuid = "Bitlocker";
			}
			// the key package arrives as a run of three-digit decimal byte values
			int[] result = new int[keyPackage.length()/3];
			for(int i=0; i< keyPackage.length()/3; i++)
				result[i] = Integer.parseInt(keyPackage.substring(i*3, i*3+3)); 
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
            String beanName = request.getParameter("beanName");
            // If there is no bean in the session, the tables below are fresh and local. Their
            // updates then last for this request only.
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
            String domainName = request.getParameter("domainName");
            String selectedOUsStr = request.getParameter("selectedOus");
            String excludedOusStr = request.getParameter("excludedOus");
            Boolean isExcludeChildOU=Boolean.valueOf(request.getParameter("isExcludeChildOU"));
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
            
            excludeOUList.put(domainName,excludedDNList);
            domainVsExcludeChildOU.put(domainName, isExcludeChildOU);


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
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            
            if(Boolean.valueOf(isDFS)){
                jsonObj.put("result", FileServerMgmtUtil.isValidDFSNamespacePath(path, loginId));
            } else {
                jsonObj.put("result", FileServerMgmtUtil.isValidServerPath(path, loginId, authObject, Boolean.valueOf(isForManagement), Boolean.valueOf(isWorkFlowMode), null));
            }
            
            response.setContentType("application/json");
            writer = response.getWriter();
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
            String domainName = DomainUtil.getDomainName(distinguishedName);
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
                domainOUList.put(distinguishedName,list);
                if(bean!=null){
                    bean.set("domainOUList",domainOUList);
                    bean.set("excludedOUList",excludeOUList);
                }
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
                	ArrayList<Properties> totalColumns =  ReportAttributeHandler.getInstance().getTotalColumn(reportId, Integer.valueOf(0));
                	subList = (ArrayList<Properties>) subList.stream().filter(viewProp -> totalColumns.stream().anyMatch(totalProp -> viewProp.get("ATTRIB_ID").equals(totalProp.get("ATTRIB_ID")))).collect(Collectors.toList());
                }
                
                ReportAttributeHandler.getInstance().saveColumns(reportId, subList, loginId, objectId, excludePermAttrs);
                
                // Except for O365 risk reports, the latest generation's sync status is refreshed
                // with the new column set, so it matches the saved view.
                if(!RiskReportUtil.O365_RISK_REPORT_IDS.contains(reportId)) {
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
}
