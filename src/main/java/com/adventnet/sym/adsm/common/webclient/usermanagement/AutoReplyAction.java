/*
 * Struts dispatch action behind the auto-reply management page. init checks that the user may run
 * the report's action, fills page and session attributes and allocates a generation id.
 * performAction then runs the listener against the selected objects. The progress methods find the
 * matching StatusUpdater in the AutoReplyMgmtController singleton by that generation id:
 * getDynamicUpdateDetails polls it, stopExecuteLayout flags it, and getCommonErrorMessage reads
 * the final outcome and removes it. Every handler except init returns null and writes its own
 * response, or none.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.refresh.RefreshListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.AutoReplyMgmtController;
import com.adventnet.sym.adsm.common.server.usermanagement.IAutoReplyMgmtListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AutoReplyAction extends DispatchAction {

    protected PrintWriter out = null;
    protected boolean isLicenseExceeded = false;
    public Hashtable domainVsIds = new Hashtable();
    /**
     * performAction sets this through setRb and refreshUsers reads it; it lives on the action
     * instance, so it holds the bundle of the last performAction call on this instance.
     */
    public AdventNetResourceBundle rb;
    ArrayList setAttributeList = new ArrayList();
    public Hashtable authorizedDomainOUHash =null;

    public void setDomainVsIds(Hashtable domainVsIds) {
        this.domainVsIds = domainVsIds;
    }


    public void setAuthorizedDomainOUHash(Hashtable authorizedDomainOUHash)
    {
        this.authorizedDomainOUHash = authorizedDomainOUHash;
    }
    public void setRb(AdventNetResourceBundle rb) {
        this.rb = rb;
    }

    /**
     * Expects a params request parameter holding JSON with a numeric generationId, for example
     * {"generationId":5}. On any failure, including an unknown id, the stack trace is printed and
     * nothing is written.
     */
    public ActionForward getDynamicUpdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        JSONObject jsonObject     = null;
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            JSONObject reqJSONObject  = new JSONObject(request.getParameter("params"));
            StatusUpdater dynamicUpdator = AutoReplyMgmtController.getInstance().getStatusUpdator(reqJSONObject.getLong("generationId"));
            // The whole parsed params object goes to the updater together with the locale bundle,
            // so the updater builds the reply from the request contents.
            jsonObject = dynamicUpdator.getJSONObject(reqJSONObject, rb);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

     /**
      * Sets the stopped flag on the updater for generationId and writes no body. A bad id, a
      * missing updater or an updater that is not an AutoReplyMgmtStatusUpdator raises an
      * exception, which is printed.
      */
     public ActionForward stopExecuteLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
         try{
            long generationId  = Long.parseLong(request.getParameter("generationId"));
            StatusUpdater statusUpdater = AutoReplyMgmtController.getInstance().getStatusUpdator(generationId);
            ((AutoReplyMgmtStatusUpdator) statusUpdater).setIsStopped(true);
         }catch(Exception ex){
             ex.printStackTrace();
         }
        return null;
    }

    /**
     * Final step of a run: it reports whether every object succeeded and then drops the updater.
     * Later calls with the same generationId therefore find no updater.
     */
    public ActionForward getCommonErrorMessage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        String forwardPage = null;
        try{
            boolean isAllSucceeded = true;
            String helpLink = "";
            String commonErrorMessage = "";
            JSONObject jsonObject = new JSONObject();
            long generationId  = Long.parseLong(request.getParameter("generationId"));
            StatusUpdater statusUpdater =  AutoReplyMgmtController.getInstance().getStatusUpdator(generationId);
            if( statusUpdater!=null){
                isAllSucceeded = ((AutoReplyMgmtStatusUpdator)statusUpdater).getIsAllObjectsSucceeded();
                // helpLink is added to the reply only when some object failed. commonErrorMessage
                // is always sent, and it stays empty on success.
                if(!isAllSucceeded){
                    helpLink = ((AutoReplyMgmtStatusUpdator)statusUpdater).getHelpLink();
                    commonErrorMessage = ((AutoReplyMgmtStatusUpdator)statusUpdater).getCommonErrorMessage();
                    jsonObject.put("helpLink" ,helpLink);
                }
                // Removal happens only when an updater was found, after its values have been read.
                AutoReplyMgmtController.getInstance().removeStatusUpdator(generationId);
            }else{
                System.out.println("Error: StatusUpdater is null in AutoReply...");
            }
            // When no updater exists, these keep their defaults, true and an empty string, so the
            // client sees a success.
            jsonObject.put("isAllSucceeded",isAllSucceeded);
            jsonObject.put("commonErrorMessage",commonErrorMessage);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Builds the page for the report named by reportId. Any exception, such as a non-numeric
     * reportId, sends the user to the 404 page instead of the AutoReplyMgmt forward.
     */
    public ActionForward init(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        String forwardURL = "AutoReplyMgmt";
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String reportIdStr = request.getParameter("reportId");
            Integer reportId = Integer.parseInt(reportIdStr);
            Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0);
            DataObject dataobj = CommonUtil.getPersistence(new boolean[0]).get("ADSMReports", criteria);
            Row r = dataobj.getFirstRow("ADSMReports");
            Long actionId = (Long) r.get("ACTION_ID");
            // The report row stores resource keys rather than text, so the description, name and
            // report description are resolved through the locale bundle.
            String inputDesc = rb.getString((String) r.get("INPUT_DESCRIPTION")); // NO I18N
            // Authorization is checked against the report's ACTION_ID before any request or
            // session attribute is set.
            if (!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
                return new ActionForward("/404Error.do");
            } 
            request.setAttribute("mgmtName", rb.getString((String) r.get("REPORT_NAME")));
            request.setAttribute("mgmtDesc", rb.getString((String) r.get("DESCRIPTION")));

            Long cvcId = CVCUtil.getCVCId(reportId);
            Long cvcDataId = CVCUtil.getDefaultDataModelId("WAADSmtpModify");

            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList<String> domainList1 = ClientAuthorizationUtil.getAuthorizedDomainList(request, Long.valueOf(1090));
            session.setAttribute("IS_DEFAULT_DOMAIN",DomainUtil.getDefaultDomain());
            session.setAttribute("domainList",domainList1);
            // Under the servlet API a null value removes the attribute, so a selection left over
            // from an earlier visit is cleared.
            session.setAttribute("selectedObjectIds",null);

            Integer rvcId = RVUtil.getRVCId(reportId);
            Boolean showInputDetails = (Boolean) BulkModificationAPI.getConfigForHDT(loginId, "MGMT_SHOW_INPUT_DETAIL");
            // Uses the same 1050 that performAction passes to the listener. The page receives the
            // id as the request attribute generationIdd and sends it back when it polls.
            long generationId = AutoReplyMgmtUtil.getNewGenerationId(1050, loginId);
            request.setAttribute("reportId", reportId);
            request.setAttribute("cvcId", cvcId);
            request.setAttribute("cvcDataId", cvcDataId);
            request.setAttribute("rvcId", rvcId);
            request.setAttribute("inputDesc", inputDesc);
            request.setAttribute("showInputDetails", showInputDetails);
            request.setAttribute("generationIdd", generationId);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ActionForward("/404Error.do");
        }
        return mapping.findForward(forwardURL);
        
    }
    /**
     * Stores the domain parameter in the session under setDomain. If the parameter is missing, the
     * null value removes the attribute. Exceptions are swallowed, and nothing is written.
     */
    public ActionForward changeDomain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        try{
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            String d_name = request.getParameter("domain");
            session.setAttribute("setDomain",d_name);
        }
        catch(Exception e){
        }
        return null;
    }

    /**
     * Runs the management action on the objects in selectedObjectIds and writes the listener's
     * JSON result. On any exception it sets HTTP 500 with no body.
     */
    public ActionForward performAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            setRb(rb);
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The parameter must be JSON array text, for example ["id1","id2"]. A malformed or
            // missing value throws and ends in the 500 status.
            String objectguid = request.getParameter("selectedObjectIds");
            JSONArray jsonArray = new JSONArray(objectguid);
            String status = "No error_msg";
            Properties resultAttributesMap = new Properties();
            String actionClassName = "com.adventnet.sym.adsm.common.webclient.usermanagement.AutoReplyMgmtListener"; //No I18N
            // The listener is loaded by name and created through newInstance on each request, so
            // the class needs a public no-argument constructor.
            Class actionClass = Class.forName(actionClassName);
            IAutoReplyMgmtListener iMgmtListener = (IAutoReplyMgmtListener)actionClass.newInstance();
            JSONObject rvcJsonObject = iMgmtListener.performMgmtAction(1050,jsonArray, request, loginId, rb);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(rvcJsonObject.toString());
            
        } catch (Exception e){
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Both the export format and the writing of the response are left to AutoReplyMgmtUtil.
     */
    public ActionForward exportResult(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        AutoReplyMgmtUtil.exportMgmtResult(request,response);
        return null;
    }

    /**
     * Refreshes the mailbox objects, then runs a user refresh for the domain, and answers with a
     * status XML element of Success or Error.
     */
    public ActionForward refreshUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = request.getParameter("domainName");
            if(domainName == null) {
                // With no domainName parameter, the default domain is used.
                domainName =  DomainUtil.getDefaultDomain();
            }
            // Mailbox objects are added for the caller's login before the user refresh runs.
            ExchangeHandler.addMailBoxObjects(domainName, loginId, true);
            RefreshListener li = null;
            // The refresh runs under the admin login id with the filter "*", and it uses the rb
            // field that performAction sets.
            li = new RefreshListener(CommonUtil.ADMIN_LOGIN_ID, domainName, "user",rb);
            li.refresh("*");
        } catch (Exception ex) {
            ex.printStackTrace();
            ClientUtil.setStatusXMLElement(response, "Error", "");
            return null;
        }
        ClientUtil.setStatusXMLElement(response, "Success", "");
        return null;
    }

}
