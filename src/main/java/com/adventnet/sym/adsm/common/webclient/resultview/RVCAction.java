/*
 * Serves the result-view pages and data for reports and management modules as a Struts
 * DispatchAction, one public action method per request. Each action reads request parameters and
 * the session attributes ADMP_SESSION_LOGIN_ID and ADMP_AUTH_OBJECT. It then loads the result-view
 * configuration DataObject in one of two ways: through the report's CVC data object when reportId
 * is non-zero, or through an RVC_ID criteria for management modules and the FSM permission
 * preview. The UI actions put that object and related values on the request and forward to a tile
 * name. The JSON and CSV actions write straight to the response and return null. Each action
 * catches every exception and only prints its stack trace, so a failure ends in a forward to an
 * empty name or an empty response.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskMgmtUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action calss for ResultView module
 */
public class RVCAction extends DispatchAction {

    /**
     * One logger per action instance; FINE entries trace which branch loaded the configuration.
     */
    private Logger logger = Logger.getLogger(RVCAction.class.getName());

    /**
     * Handed unchanged to the forwarded view as the htmlEscapeListIds request attribute on every
     * getResultViewUI call.
     */
    public static final Integer[] HTMLESCAPELISTIDS = {300, 303, 302, 196, 703, 101, 102, 551, 601, 602, 608, 606, 607, 614, 615, 501, 1057, 95, 96};

    /**
     * To get the RVC Result view UI based on the Request parameters.
     */ 
    public ActionForward getResultViewListUI(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Stays empty if any step throws, so the catch below still reaches findForward, but with
        // an empty name.
        String forwardPage = "";
        // Only set in the report-generation branch, where it holds the CREATION_TIME millis that
        // are formatted for display.
        Long time = 0L;
        try {
            
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            DataObject rvcDataObject = null;
            Integer rvcDataId = 0;
            
            // reportId and generationId are both required; a missing or non-numeric value throws
            // NumberFormatException, which the outer catch swallows.
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long generationId = Long.parseLong(request.getParameter("generationId"));
            // A non-zero reportId means the report module, so cvcDataId is required to build the
            // CVC data object from the components of the report's CVC.
            if (!reportId.equals(0)) {
                Long cvcDataModelId = Long.parseLong(request.getParameter("cvcDataId"));
                DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataModelId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));

                String rvcDataIdStr = request.getParameter("rvcId");

                // The assignment inside the condition parses rvcId only when it is present. If it
                // is not the preview id, the value is overwritten below by the id from the report
                // mapping row.
                if (rvcDataIdStr != null && (rvcDataId = Integer.parseInt(rvcDataIdStr)).equals(RVCConstants.FSM_PERMISSION_PREVIEW_RVC_ID)) {
                    Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), rvcDataId, 0);
                    logger.log(Level.FINE, "Other than reportmodule fult multiview " + criteria);
                    rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
                    ArrayList<Properties> outputFiltersList = CVCDataUtil.getFolderSelectionOutputFilters(cvcDataDO);
                    // opFilter is the OBJECT_NAME of the first folder-selection filter. An empty
                    // list throws IndexOutOfBoundsException, which is caught, leaving forwardPage
                    // empty.
                    request.setAttribute("opFilter", outputFiltersList.get(0).get("OBJECT_NAME"));
                    request.setAttribute("outputFiltersList", outputFiltersList);
                } else { //Reports Folder View   
                    // For the normal report view, the RVC id is not taken from the request but
                    // read from the ADSMReportToRVCDataMapping row of the loaded object.
                    rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
                    Row reportToViewMappingrow = rvcDataObject.getRow("ADSMReportToRVCDataMapping");
                    rvcDataId =  (Integer) reportToViewMappingrow.get("RVC_ID");
                    // File server management views show the generation status and message instead
                    // of a generated time.
                    if (rvcDataId.equals(RVCConstants.FILE_SERVER_MGMT_RVC_ID)) {
                        HashMap genDetails = FileServerTaskMgmtUtil.getGenerationProps(rb, cvcDataModelId);
                        request.setAttribute("statusMessage", genDetails.get("statusMessage"));
                        request.setAttribute("status", genDetails.get("status"));
                    } else {
                        // For other reports, the generation row's CREATION_TIME is formatted with
                        // the date format configured for this login, and the output filters'
                        // OBJECT_NAMEs are condensed by StrUtil using the configured trim size.
                        Row row = AdvancedReportsUtil.getGenerationProps(loginId, cvcDataModelId);
                        time = (Long) row.get("CREATION_TIME");
                        SimpleDateFormat format = DateTimeUtil.getDateFormat(loginId);
                        String genTime = format.format(new Date(time));
                        
                        ArrayList<Properties> outputFiltersList = CVCDataUtil.getOutputFilters(cvcDataDO);
                        request.setAttribute("generatedTime", genTime);
                        request.setAttribute("opFilter", StrUtil.getStringFromListProps(outputFiltersList, "OBJECT_NAME", RVCConstants.RVC_OP_FILTERS_LIST_TRIM_SIZE));
                    }
                }
            } else {
                // Management modules have no report, so rvcId is mandatory here. The seven listed
                // bulk operation ids each get their localized "please wait" status message, and
                // any other id gets no statusMessage attribute.
                rvcDataId = Integer.parseInt(request.getParameter("rvcId"));
                Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), rvcDataId, 0);
                logger.log(Level.FINE, "Other than reportmodule fult multiview " + criteria);
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
                if (rvcDataId.equals(RVCConstants.FC_BUC_RVC_ID)) {
                    request.setAttribute("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_creating_users_pls_wait"));
                } else if (rvcDataId.equals(RVCConstants.FC_BOC_RVC_ID)) {
                    request.setAttribute("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_bulk_ou.text_creating_ous_pls_wait"));
                } else if (rvcDataId.equals(RVCConstants.FC_BCC_RVC_ID)) {
                    request.setAttribute("statusMessage", rb.getString("admp.management.contact_management.contact_result.creating_contacts_please_wait"));
                } else if (rvcDataId.equals(RVCConstants.FC_BGC_RVC_ID)) {
                    request.setAttribute("statusMessage", rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.info.creating_group_pls_wait"));
                } else if (rvcDataId.equals(RVCConstants.FC_BCPC_RVC_ID)) {
                    request.setAttribute("statusMessage", rb.getString("admp.mgmt.comp_mgmt.cre_bulk_comp.info.creating_comp_pls_wait"));
                } else if (rvcDataId.equals(RVCConstants.FC_BUM_RVC_ID)) {
                    request.setAttribute("statusMessage", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_modifying_users_pls_wait"));
                } else if (rvcDataId.equals(RVCConstants.FC_BSMC_RVC_ID)) {
                    request.setAttribute("statusMessage", rb.getString("admp.mgmt.mailbox_mgmt.cre_bulk_mailbox.info.creating_mailbox_pls_wait"));
                } 
            }
            
            // Whichever branch ran, the tile to forward to is read from TILE_NAME of the loaded
            // configuration's ADSMRVCDataConfiguration row.
            Row rvcDataConfigrow = rvcDataObject.getRow("ADSMRVCDataConfiguration");        
            forwardPage = (String) rvcDataConfigrow.get("TILE_NAME");
            
            // The view receives the whole configuration object together with the ids from the
            // request.
            request.setAttribute("viewDataModel", rvcDataObject);
            request.setAttribute("generationId", generationId);
            request.setAttribute("reportId", reportId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }
    
    
    
    /**
     * To get the RVC Ui based on the Request parameters.
     */ 
    public ActionForward getRVHeaderUI(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Left empty on failure, so the catch path forwards to an empty name.
        String forwardPage = "";
        try {
            HttpSession session = request.getSession();
            Integer filterId = Integer.parseInt(request.getParameter("filterId"));
            DataObject rvcDataObject = null;
            String rvcDataIdStr = request.getParameter("rvcId");
            // customParams is optional JSON. onTheFlyMgmtReportId is taken from the nested
            // onTheFlyMgmtDetails object when that key exists, otherwise from the top level. Going
            // through toString lets {"onTheFlyMgmtReportId":"12"} and {"onTheFlyMgmtReportId":12}
            // both give 12. Without either key the value stays 0.
            String customParams = request.getParameter("customParams");
            int onTheFlyMgmtReportId = 0;
            if(customParams != null && customParams.length() > 0){
                JSONObject custParams = new JSONObject(customParams);
                if(custParams.has("onTheFlyMgmtDetails")) {
                    JSONObject onTheFlyMgmtDetails = (JSONObject)custParams.get("onTheFlyMgmtDetails");
                    onTheFlyMgmtReportId = Integer.parseInt(onTheFlyMgmtDetails.get("onTheFlyMgmtReportId").toString());
                }else if(custParams.has("onTheFlyMgmtReportId")) {
                    onTheFlyMgmtReportId = Integer.parseInt(custParams.get("onTheFlyMgmtReportId").toString());
                }
            }
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            Integer rvcId = 0;
            // The configuration is loaded by RVC_ID when reportId is 0 or rvcId is the FSM preview
            // id. When reportId is 0, short-circuiting skips the parse in the condition, which is
            // why the next lines parse rvcId again; it must be present on that path.
            if (reportId.equals(0) || (rvcDataIdStr != null && (rvcId = Integer.parseInt(rvcDataIdStr)).equals(RVCConstants.FSM_PERMISSION_PREVIEW_RVC_ID))) { //otherthan report module,fsm report.
                logger.log(Level.FINE, "Other than report header ui " + request.getParameter("rvcId"));
                rvcId = Integer.parseInt(request.getParameter("rvcId"));
                Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), rvcId, 0);
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            } else {
                // The report path needs cvcDataId to rebuild the report's CVC data object.
                Long cvcDataModelId = Long.parseLong(request.getParameter("cvcDataId"));
                DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(cvcDataModelId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);

                // cvcDomains comes from the AD domains in the CVC selection. When there are none
                // but the selection holds WAAD account data, it is the DEFAULT_NAMING_CONTEXT of
                // every domain in the session's auth object. When neither applies, the attribute
                // is not set.
                ArrayList domainsList = InputsUtil.getDomainList(cvcDataDO);
                if (!domainsList.isEmpty()) {
                    request.setAttribute("cvcDomains", domainsList);
                } else { // Getting waad domains
                    JSONArray waadDomainsList = CVCDataUtil.getWaadAccountSelectionData(cvcDataDO, 3);
                    if (waadDomainsList.length() > 0) {
                        ADMPAuthObject authObj = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                        ArrayList hdtdomains = authObj.getDomainList();
                        ArrayList configuredHDTDomains = new ArrayList();
                        for (Properties prop : (ArrayList<Properties>) hdtdomains) {
                            configuredHDTDomains.add(prop.get("DEFAULT_NAMING_CONTEXT"));
                        }
                        request.setAttribute("cvcDomains", configuredHDTDomains);
                    }
                }
            }
            request.setAttribute("viewDataModel", rvcDataObject);        
            // The header tile comes from the ADSMSummaryFilter row whose FILTER_ID matches
            // filterId, not from the configuration row.
            Row reportToViewMappingrow = rvcDataObject.getRow("ADSMSummaryFilter",new Criteria(Column.getColumn("ADSMSummaryFilter","FILTER_ID"),filterId, 0));
            forwardPage = (String) reportToViewMappingrow.get("HEADER_TILE_NAME");
            request.setAttribute("filterId", filterId);
            request.setAttribute("onTheFlyMgmtReportId", onTheFlyMgmtReportId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(forwardPage);
    }
    
    
    /**
     * To get the RVC view UI based on the Request parameters.
     */ 
    public ActionForward getResultViewUI(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Left empty on failure, so the catch path forwards to an empty name.
        String forwardPage = "";
        JSONObject jsonObject = null;
        try {

            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            // The params request parameter is mandatory JSON; RVReqParams wraps it to give typed
            // access to report, RVC, filter, range and custom values.
            jsonObject = new JSONObject(request.getParameter("params"));
            DataObject rvcDataObject = null;
            RVReqParams reqParams = new RVReqParams(jsonObject);

            // A non-zero actionId, together with the OU_BASED_DELEGATION parameter, later picks an
            // OU map from O365DelegationUtil over a plain OU list.
            Long actionId = ReportsUtil.getActionId(reqParams.getReportId());
            JSONObject tempJson = null;
            String waadTenantId = "";
            ArrayList delegatedO365Domains = new ArrayList();
            boolean applyOURestriction = false;
            // A JSONException while reading custom params is only logged at FINE. The tenant id
            // then stays empty, no delegated domains are set and no OU restriction applies.
            try {
                tempJson = new JSONObject(reqParams.getCustomParams());
                if (tempJson.has("waadAccountId")) {
                    waadTenantId = (String) tempJson.get("waadAccountId");
                    // The tenant is checked against app ids 3 and 2. Only when the authorized
                    // account reports app id 3 is OU restriction looked up, keyed "group" when the
                    // first object id of the CVC data is 7 and "user" otherwise.
                    int[] iamAppIds = {3, 2};
                    Hashtable iamAppAccountDetails = authObj.getAuthorizedIamAppAccountDetails(waadTenantId, iamAppIds);
                    delegatedO365Domains = authObj.getDelegatedIamAppDomains(waadTenantId, iamAppIds);
                    int iamAppId = (Integer) iamAppAccountDetails.get("iamAppId");
                    
                    if (iamAppId == 3) {
                        ArrayList objectIdList = CVCUtil.getObjectIdList(reqParams.getCvcDataId());
                        if (objectIdList.size() > 0 && ((Integer)objectIdList.get(0)).intValue() == 7) {
                            applyOURestriction = authObj.getApplyOURestriction(waadTenantId, "group");
                        } else {
                             applyOURestriction = authObj.getApplyOURestriction(waadTenantId, "user");
                        }                
                    }
                }
            } catch (JSONException ex) {
                logger.log(Level.FINE, "json exception occured getresultviewui");
            }
            // For these O365 RVC ids, or when OU restriction applies, the caller's delegation
            // scope is added to the params JSON before the data model is built.
            if (reqParams.getRvcId() == RVCConstants.O365_CRT_USER_RVC_ID.intValue()
                    || reqParams.getRvcId() == RVCConstants.O365_LIC_MGMT_RVC_ID.intValue()
                    || reqParams.getRvcId() == RVCConstants.O365_REMOTE_USER_RVC_ID.intValue()
                    || reqParams.getRvcId() == RVCConstants.O365_LIC_MGMT_RVC_ID.intValue()
                    || reqParams.getRvcId() == RVCConstants.O365_LIT_HOLD_RVC_ID.intValue()
                    || reqParams.getRvcId() == RVCConstants.O365_PROXY_ADDRESSES_RVC_ID.intValue()
                    || reqParams.getRvcId() == RVCConstants.O365_IN_PLACE_ARCHIVE_RVC_ID.intValue() || applyOURestriction) {

                // Single AD domain: with OU_BASED_DELEGATION true and a non-zero actionId,
                // authOUMap comes from O365DelegationUtil; otherwise authOUList is the auth
                // object's OU list for that domain.
                if (tempJson.has("adDomain")) {
                    ArrayList authOUList = (ArrayList) authObj.getDomainOUsMap().get(tempJson.getString("adDomain"));
                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != 0) {
                        HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId, actionId, tempJson.getString("adDomain"), authObj);
                        jsonObject.putOpt("authOUMap", ouAndExcludeMap);
                    } else {
                        JSONArray authArray = new JSONArray(authOUList);
                        jsonObject.put("authOUList", authArray);
                    }
                    reqParams = new RVReqParams(jsonObject);//reassigning json object as passed to the dataBean methods
                } else if (tempJson.has("domainList") || applyOURestriction) {
                    // Several domains: they come from the custom params' domainList, or else from
                    // the AD domains linked to the tenant, in which case applyOURestriction is
                    // also flagged in the params.
                    JSONArray domainList = new JSONArray();
                    if (tempJson.has("domainList")) {
                        domainList = tempJson.getJSONArray("domainList");
                    } else {
                        domainList = O365DelegationUtil.getLinkedADDomains(authObj, waadTenantId);
                        jsonObject.put("applyOURestriction", true);
                    }

                    if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != 0) {
                        HashMap ouMap = new HashMap();
                        // Per-domain OU maps are merged with putAll, so a key present for two
                        // domains keeps the later domain's value.
                        for (int i = 0; i < domainList.length(); i++) {
                            HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId, actionId, domainList.getString(i), authObj);
                            ouMap.putAll(ouAndExcludeMap);
                        }
                        jsonObject.putOpt("authOUMap", ouMap);
                    } else {
                        JSONArray authArray = new JSONArray(O365DelegationUtil.getAuthorizedOUList(authObj, domainList));
                        jsonObject.put("authOUList", authArray);
                    }
                    reqParams = new RVReqParams(jsonObject);//reassigning json object as passed to the dataBean methods
                }
            }
            // The bundle here is chosen by login id, unlike the other actions, which resolve it
            // from the request.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);

            // Any licFilterDetails keys are lifted to the top level of the custom params and
            // removed from onTheFlyMgmtDetails. Because that nested object belongs to
            // customParams, {"onTheFlyMgmtDetails":{"licFilterDetails":{"a":1}}} becomes
            // {"onTheFlyMgmtDetails":{},"a":1}. Malformed JSON is ignored silently.
            String custParams = reqParams.getCustomParams();
            if (custParams.length() > 0) {
                try {
                    JSONObject customParams = new JSONObject(custParams);
                    if (customParams.has("onTheFlyMgmtDetails")) {
                        JSONObject onTheFlyMgmtDetails = (JSONObject) customParams.get("onTheFlyMgmtDetails");
                        if (onTheFlyMgmtDetails.has("licFilterDetails")) {
                            JSONObject licFilterDetails = (JSONObject) onTheFlyMgmtDetails.get("licFilterDetails");
                            Iterator it = licFilterDetails.keys();

                            while (it.hasNext()) {
                                String key = (String) it.next();
                                customParams.put(key, licFilterDetails.get(key));
                            }
                            onTheFlyMgmtDetails.remove("licFilterDetails");
                            reqParams.setCustomParams(customParams.toString());
                        }
                        reqParams.setOnTheFlyMgmtDetails(onTheFlyMgmtDetails);
                        request.setAttribute("onTheFlyMgmt", "true");
                    }
                } catch (JSONException ex) {
                }
            }
            // Login, bundle and delegated domains must be set on reqParams before
            // RVHandler.getDataModel reads them.
            reqParams.setLoginId(loginId);
            reqParams.setRb(rb);

            reqParams.setDelegatedO365Domains(delegatedO365Domains);

            // Same rule as the other UI actions: a non-zero reportId loads by report mapping
            // unless the RVC id is the FSM preview id.
            if (reqParams.getReportId() != 0 && !Integer.valueOf(reqParams.getRvcId()).equals(RVCConstants.FSM_PERMISSION_PREVIEW_RVC_ID)) {
                logger.log(Level.FINE, "getResultViewUI getReportId " + reqParams.getReportId());
                Integer reportId = reqParams.getReportId();
                Long dataModelId = reqParams.getCvcDataId();
                DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(dataModelId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);

            } else {
                logger.log(Level.FINE, "Getting resultvierw other than report moduel" + reqParams.getRvcId());
                Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), Integer.valueOf(reqParams.getRvcId()), 0);
                rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            }

            // Unlike the other UI actions, the tile name here comes from the view model id in the
            // params, not from the configuration row.
            forwardPage = RVUtil.getViewModelTileName(reqParams.getViewModelId());

            // The requested range is passed to setRangeForModule only when the request is not a
            // navigation request.
            if (!reqParams.getIsNavigate()) {
                ResultViewDataHandler.setRangeForModule(rvcDataObject, reqParams.getFilterId(), reqParams.getRange(), loginId);
            }

            boolean isForExport = false;
            reqParams.setAdmpAuthObject(authObj);
            // isForExport is false because this data model is built for on-screen display.
            IDataModel iDataModel = RVHandler.getDataModel(rb, reqParams, rvcDataObject, isForExport, false);
            request.setAttribute("htmlEscapeListIds",HTMLESCAPELISTIDS);
            request.setAttribute("IDataModel", iDataModel);
            
            
            // The license list is published only when getO365Licenses returns non-null.
            // o365LicenseFor tells the view whether the request came from management (reportId 0)
            // or from a report.
            ArrayList o365LicenseList = getO365Licenses(reqParams,iDataModel,authObj);
            if(o365LicenseList != null) {
                request.setAttribute("o365LicenseList",o365LicenseList);
                if (reqParams.getReportId() == 0) { //request is for mgmt
                    request.setAttribute("o365LicenseFor", new String("Mgmt"));
                } else { //request is for report
                    request.setAttribute("o365LicenseFor", new String("Report"));
                }
            }          
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Going forward the page for the viewModel " + forwardPage);
        return mapping.findForward(forwardPage);
    }
    
    
    /**
     * Writes the report's result-view configuration as JSON, with generationId and the localized
     * reportName added. It returns null so Struts performs no forward. The CVC data id is resolved
     * from the report, the login and the session id.
     */
    public ActionForward getJSONDataForReportRVC(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            HttpSession session = request.getSession();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            int reportId = Integer.valueOf(request.getParameter("reportId"));
            Long dataModelId = AdvancedReportsUtil.getCVCDataId(reportId, loginId, session.getId());

            DataObject cvcDataDO = CVCDataUtil.getCVCDataDO(dataModelId, CVCDataUtil.getComponentsList(CVCUtil.getCVCId(reportId)));

            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(Integer.valueOf(reportId), cvcDataDO);
            Row reportToViewMappingrow = rvcDataObject.getRow("ADSMReportToRVCDataMapping");        
            Integer rvcDataId =  (Integer) reportToViewMappingrow.get("RVC_ID");
                    
            JSONObject rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(Integer.valueOf(reportId),rvcDataId,dataModelId,rvcDataObject,rb,loginId);
            Row row = AdvancedReportsUtil.getGenerationProps(loginId,dataModelId);
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row reportDetails = obj.getFirstRow("ADSMReports");
            // REPORT_NAME is stored as a resource key and is localized through the request's
            // bundle.
            String reportName = rb.getString((String) reportDetails.get("REPORT_NAME"));
            Long generationId = (Long) row.get("REPORT_GENERATION_ID");
            rvcJsonObject.put("generationId", generationId);
            rvcJsonObject.put("reportName", reportName);
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(rvcJsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Writes the module result-view configuration JSON for the mandatory rvcID parameter. reportId
     * and cvcDataModelId default to 0, isMgmt defaults to false, and the raw customParams string
     * is passed through unparsed.
     */
    public ActionForward getJSONDataForModuleRVC(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String rvcIdStr = request.getParameter("rvcID");
            Integer rvcId = Integer.parseInt(rvcIdStr);
            
            Integer reportId = 0;
            String reportIdStr = request.getParameter("reportId");
            Boolean isMgmt = false;
            if(request.getParameter("isMgmt") != null) { 
                    isMgmt = Boolean.parseBoolean(request.getParameter("isMgmt"));
            }
            if(reportIdStr != null)  {
                reportId = Integer.valueOf(reportIdStr);
            }
            String cvcDataModelIdStr = request.getParameter("cvcDataModelId");
            // A missing cvcDataModelId becomes 0L.
            Long cvcDataModelId = (cvcDataModelIdStr != null) ? new Long(cvcDataModelIdStr).longValue() : 0L;
            
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), rvcId, 0);
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            String customParams = request.getParameter("customParams");
            JSONObject rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(reportId,Integer.valueOf(rvcId.intValue()),cvcDataModelId,rvcDataObject,customParams,rb,loginId);
            rvcJsonObject.put("isMgmt", isMgmt);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(rvcJsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Creates an empty AddUser list for this session, domain and container, then imports the first
     * uploaded CSV into it with the "O365" mode. The JSON result is written as text/html, and null
     * is returned so no forward happens.
     */
    public ActionForward csvImport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String sessionID = request.getSession().getId();
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
           

            Integer filterId = Integer.parseInt(request.getParameter("filterId"));
            String containerName = request.getParameter("containerName");
            String domainName = request.getParameter("domainName");
            // To Create a empty AddUser object.
            Long userCreationID = AddUserHandler.getInstance().addNewUserList(sessionID, domainName, containerName, null, loginId);

            UploadedFileItem uploadedFileItem = null;
            JSONObject json = new JSONObject();
            // Without the multipart attribute, the response carries only userCreationID. An empty
            // file list adds the localized empty-file message as importErrorMessage.
            if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                ArrayList<UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                if (!filesList.isEmpty()) {
                    // Only the first uploaded file is read; any further files are ignored.
                    uploadedFileItem = filesList.get(0);
                    File file = uploadedFileItem.getUploadedFile();
                    json = RVClientUtil.csvImport(null,userCreationID,filterId,rb,new FileInputStream(file),"O365");
                } else {
                    json.put("importErrorMessage",rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows"));
                }
            }
            // userCreationID is always returned so the client can refer to the list that was
            // created above.
            json.put("userCreationID", userCreationID);
            response.setContentType("text/html");
            PrintWriter writer = response.getWriter();
            writer.print(json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the list of SKU ids the caller may assign. It returns null when reqParams or its
     * custom params are missing, when the data model lacks the license column, when there is no
     * waadAccountId, or when anything throws. A SKU from the tenant's cached SKU_DETAILS is kept
     * only if the authorized hash has an entry for it whose NoServicesSelected is false. For
     * example, with SKUs A and B cached and only A authorized with NoServicesSelected false, the
     * result is [A].
     */
    public static ArrayList getO365Licenses(RVReqParams reqParams,IDataModel iDataModel,ADMPAuthObject authObj) {
        ArrayList o365LicenseList = null;
        try {
            // isLicenseColumnPersent runs before the custom params are parsed, so requests without
            // the license column never touch the tenant data.
            if (reqParams != null && reqParams.getCustomParams() != null && isLicenseColumnPersent(reqParams, iDataModel) && new JSONObject(reqParams.getCustomParams()).has("waadAccountId")) {
                o365LicenseList = new ArrayList();
                JSONObject customParams = new JSONObject(reqParams.getCustomParams());
                if (customParams.has("waadAccountId")) {
                    String waadAccountId = customParams.getString("waadAccountId");
                    // Only app id 3 is passed here, unlike the pair used in getResultViewUI.
                    Hashtable iamAppAccountDetails = authObj.getAuthorizedIamAppAccountDetails(waadAccountId, 3);
                    Hashtable authorizedLicenseCountDetails = (Hashtable) iamAppAccountDetails.get("SelectedLicenseServiceCountHash");

                    Properties props = O365InfoCache.getInstance().getO365TenantIdvsLicenseServiceDetails(waadAccountId);
                    JSONArray skuDetails = (JSONArray) props.get("SKU_DETAILS");

                    if (skuDetails != null) {
                        for (int i = 0; i < skuDetails.length(); i++) {
                            JSONObject skuDetail = skuDetails.getJSONObject(i);
                            String skuId = skuDetail.getString("ACCOUNT_SKU_ID");
                            // A missing NoServicesSelected value fails on unboxing; the exception
                            // is caught and the whole method returns null.
                            if (authorizedLicenseCountDetails.get(skuId) != null && (!(Boolean) ((Hashtable) authorizedLicenseCountDetails.get(skuId)).get("NoServicesSelected"))) {
                                o365LicenseList.add(skuId);
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return o365LicenseList;
    }

    /**
     * Reports whether any header column of the data model has attribute id 704 (management,
     * reportId 0) or 17018 (reports). It returns false for null reqParams. iDataModel must be a
     * SelectionTableModel or the cast throws.
     */
    public static boolean isLicenseColumnPersent(RVReqParams reqParams,IDataModel iDataModel) {
        Integer licenseColumnValue = null;
        if(reqParams != null) {
            if (reqParams.getReportId() == 0) { //request is for mgmt report
                licenseColumnValue = 704;
            } else { //request is for report
                licenseColumnValue = 17018;
            }
            
            SelectionTableModel tm = (SelectionTableModel) iDataModel;
            HashMap uniqueColIdMap = tm.getUniqueColIdentityMap();
            for (int i = 0; i < tm.getHeaderColumnCount(); i++) {

                HashMap columnMap = tm.getColumnMap(i);
                // The attribute id is read from each column map at the index that the unique
                // column identity map records for COLUMN_ID.
                Integer attributeId = (Integer) RVUtil.getColumnValue(columnMap, uniqueColIdMap.get("COLUMN_ID"));
                if (attributeId.equals(licenseColumnValue)) {
                    return true;
                }
           }
        }
        return false;
    }
}
