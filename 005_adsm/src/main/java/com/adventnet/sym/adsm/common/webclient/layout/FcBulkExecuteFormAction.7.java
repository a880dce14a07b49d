package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.admin.AdminUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.AddUserClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action behind the bulk create/modify screen. Every handler reads the
 * FcBulkExecuteFormBean held for this request and writes its own response, so each returns null
 * except getCommonErrorMessage and the 403 forward. Exceptions are printed and swallowed, so a
 * failure leaves an empty response body.
 */
public class FcBulkExecuteFormAction extends DispatchAction
{

    /**
     * Starts the bulk run and answers with the result view config JSON, which the page then polls
     * through getDynamicUpdateDetails using generationId.
     */
    public ActionForward submitExecuteLayout(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            FcExecuteFormBean fcExecuteFormBean = ClientUtil.getBeanFromRequest(request);
            Long lLoginId = ClientUtil.getSessionLoginId(request);
            IMgmtListener iMgmtListener = fcBulkExecuteFormBean.getIMgmtListener();
            if(request.getParameter("containerName")!=null){
                String containerName = request.getParameter("containerName");
                // The container DN arrives HTML-encoded, so it is decoded before it is stored and
                // before its domain is taken for the authorization check.
                containerName = ADMPEncoder.decodeHTML(containerName);
                fcBulkExecuteFormBean.setCommonContainerName(containerName);
                // The result is only recorded on the listener. This method does not stop the run
                // when the domain is not authorized; the listener decides what to do with the
                // flag.
                boolean isDomainAuthorized = ClientAuthorizationUtil.isAuthorized(FcExecuteFormFlow.getAuthObject(request), DomainUtil.getDomainNamefromDN(containerName), fcBulkExecuteFormBean.getActionId());

                if(!isDomainAuthorized) {
                    iMgmtListener.setIsAuthorizedDomain(false);
                }
                else {
                    iMgmtListener.setIsAuthorizedDomain(true);
                }
            }
            // Pick the result view configuration matching the template category
            int rvcID = 201;
            // These checks are independent ifs, so if two category constants were equal the later
            // one would win. A category that matches none keeps 201.
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.ouCreationTemplateCategoryId)){
                rvcID = 202;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.contactCreationTemplateCategoryId)){
                rvcID = 204;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.groupCreationTemplateCategoryId)){
                rvcID = 205;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.computerCreationTemplateCategoryId)){
                rvcID = 206;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.userModificationTemplateCategoryId)){
                rvcID = 207;
            }
            if(fcBulkExecuteFormBean.getTemplateCategoryId().equals(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId))
            {
                rvcID = 208;
            }
            // The RVC_ID row names the StatusUpdater class to load. If no row matches, getFirstRow
            // fails, the run never starts and the client gets no body.
            Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration","RVC_ID"),rvcID,0);
            DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
            Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
            String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
            // The class name is trimmed because the stored value may carry surrounding whitespace,
            // which would make Class.forName fail.
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();


            // The updater is registered under the object creation id before doBulkAction starts.
            // Polls that arrive during the run look it up by that id, and getDynamicUpdateDetails
            // removes it once it reports completion.
            FcBulkLayoutController.getInstance().addStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId(), statusUpdater);
            iMgmtListener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
            // Falls back to the single-object bean's IAM apps when the bulk bean has none.
            FcIamApps fcIamApps = fcBulkExecuteFormBean.getIamApps();
            if(fcIamApps == null){
                fcIamApps = fcExecuteFormBean.getIamApps();
            }
            // Only the user creation listener gets the overload with the two extra boolean flags;
            // every other listener uses the four-argument form.
            if(iMgmtListener instanceof FcBulkUserCreationListener){
                iMgmtListener.doBulkAction(request,fcBulkExecuteFormBean,fcIamApps,lLoginId,false,true);
            }else{
                iMgmtListener.doBulkAction(request,fcBulkExecuteFormBean,fcIamApps,lLoginId);
            }

            JSONObject rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(0, rvcID, null, rvcDataObject, rb,lLoginId);
            // Tells the client the run is still going, so it should keep polling.
            rvcJsonObject.put("isReportRunning",true);
            rvcJsonObject.put("generationId",fcBulkExecuteFormBean.getObjectCreationId());
            response.setContentType("application/json");

            PrintWriter writer= response.getWriter();
            writer.print(rvcJsonObject.toString());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a workflow request from the bulk data instead of running it directly. The response
     * status is always a localized message, success or otherwise.
     */
    public ActionForward createWorkFlowRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            Long lLoginId = ClientUtil.getSessionLoginId(request);
            ADMPAuthObject admpAuthObj = ClientUtil.getAuthObject(request);

            // In workflow mode the requester must be allowed to raise requests for this template
            // category, otherwise the call is forwarded to the 403 page.
            if(request.getParameter("mode")!=null && request.getParameter("mode").equalsIgnoreCase("workflow")){
                if(!FcExecuteFormAction.isWFActionAuthorized(fcBulkExecuteFormBean.getTemplateCategoryId().toString(), true, admpAuthObj)){
                    return new ActionForward("/403Error.do");
                }
            }

            String containerName ;
            if(request.getParameter("containerName") != null){
                containerName = request.getParameter("containerName");
                // Unlike submitExecuteLayout, the container name is stored here without HTML
                // decoding.
                fcBulkExecuteFormBean.setCommonContainerName(containerName);
            }else{
                containerName =fcBulkExecuteFormBean.getContainerName();
            }

            if(fcBulkExecuteFormBean.isTemplateNameAvailable()){
                // When a template name is set, the layout id is reset to -1 before it is saved
                // with the object creation details.
                fcBulkExecuteFormBean.setDefaultLayoutId(-1l);
            }


            JSONObject jsonObj = new JSONObject();
            Boolean errorId = LicenseMgr.getInstance().isModuleLicensed("Workflow");
            String wfCreateRequestProp = request.getParameter("createRequest");
            // createRequest must hold a JSON object. A missing parameter makes the constructor
            // throw, and the exception is swallowed before any status is written.
            JSONObject wfCreateRequestJson = new JSONObject(wfCreateRequestProp);
            // Continues when this is a trial edition or the Workflow module is licensed. errorId
            // holds that license flag despite its name, and a null value would throw on unboxing.
            if(LicenseMgr.getInstance().isTrailEdition() || errorId )
            {

                if(CommonUtil.isAdmpTechAvailable())
                {
                    //Validate the user created OU value with the delegated/all OU values
                    boolean ouAuthorizedCheck = true;
                    String domainName = fcBulkExecuteFormBean.getDomainName();
                    ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, lLoginId);
                    // An empty OU list means no OU restriction applies, and an empty container
                    // skips the check. A container outside the listed OUs is tested again against
                    // the expanded OU set.
                    if(ouList.size()>0 && containerName.length()>0 && !ouList.contains(containerName))
                    {
                        boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, lLoginId);
                        Criteria c = null;
                        // With child OUs excluded only exact DN matches count. Otherwise any OU
                        // whose DN ends with a listed OU, meaning a descendant, is accepted.
                        if(isExcludeChildOu)
                        {
                            c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", ouList);
                        }
                        else
                        {
                            c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", ouList);
                        }
                        ouList = OUUtil.getOUList(domainName, c);

                        if(!ouList.contains(containerName))
                        {
                            ouAuthorizedCheck = false;
                        }
                    }

                    if(ouAuthorizedCheck)
                    {
                        //Update the layout, domain and OU details of the object creation id
                        FcLayoutUpdateHandler.updateObjectCreationIdDetails(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getDomainName(), containerName, fcBulkExecuteFormBean.getDefaultLayoutId());

                        Long requestId = -1L;
                        if(fcBulkExecuteFormBean.getIsModification()){ //Modify bulk objects
                            ArrayList<Hashtable> inputList = getInputForModifyRequest(request,fcBulkExecuteFormBean,wfCreateRequestJson);
                            requestId = FcExecuteFormFlow.createWorkFlowRequest(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), lLoginId, fcBulkExecuteFormBean.getDomainName(), wfCreateRequestJson, rb, true, inputList);
                            // The modify entry is deleted only on this path, even if the request
                            // id shows that creation failed.
                            FcBulkExecuteFormFlow.deleteObjectFromRequest(request, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId());// remove the modify entry once the request is created
                        }else{ // default work flow --bulk creation
                            requestId = FcExecuteFormFlow.createWorkFlowRequest(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), lLoginId, fcBulkExecuteFormBean.getDomainName(), wfCreateRequestJson, rb);
                        }
                        // -1, -2 and -3 are failure codes from createWorkFlowRequest. Any other id
                        // counts as a created request.
                        if(requestId.compareTo(-1l) != 0 && !requestId.equals(-2l) && !requestId.equals(-3l))
                        {
                            jsonObj.put("status", MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.statmsg.request_created_success"), requestId.toString() ));

                            //Mark that user defined workflows now exist
                            AdminUtil.setRefValue("HAS_USER_DEFINED_WORKFLOWS", true);
                        }
                        else
                        {
                            jsonObj.put("status", rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occured_in_creating_request"));
                        }
                    }
                    else
                    {
                        jsonObj.put("status", rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"));
                    }
                }
                else
                {
                    // The license allows Workflow, but this build has no technician support, so it
                    // shows an upgrade message.
                    jsonObj.put("status", MessageFormat.format(rb.getString("admp.ad_deleg.license_restriction_module_message"),rb.getString(LicenseUtil.HIGHER_VERSION),rb.getString("admp.workflow.createrequest.title_create_request")));
                }

            }else{
                jsonObj.put("status", LicenseMgr.getInstance().getlicenseMessage("Workflow",rb));
            }

            response.setContentType("application/json");

            PrintWriter writer= response.getWriter();
            writer.print(jsonObj.toString());
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Turns the modify form state into name/value inputs for the workflow request. The list is
     * filled only when wfActionId is 26, otherwise it comes back empty. On error it returns
     * whatever was collected up to that point.
     */
    private ArrayList<Hashtable> getInputForModifyRequest(HttpServletRequest request,FcBulkExecuteFormBean fcBulkExecuteFormBean,JSONObject wfCreateRequestJson) {
        ArrayList<Hashtable> inputList = new ArrayList<>();
        try {
            if(wfCreateRequestJson.has("wfActionId") && Long.valueOf(wfCreateRequestJson.getLong("wfActionId")).compareTo(26l) == 0) {
                // Only the parameters present in the request are added. The bean-held lists after
                // this loop are always added, serialized as JSON array strings.
                String[] keys = {"appendValues","clearIfEmpty","overrideTemplateConfig","selectedLdapNames", "csvImportAndValidate", "isAllSelected"};
                for(String key:keys){
                    if(request.getParameter(key) != null){
                        Hashtable input = new Hashtable();
                        input.put("name",key);
                        input.put("value",request.getParameter(key));
                        input.put("isMultiple",false);
                        inputList.add(input);
                    }
                }
                Hashtable input = new Hashtable();
                input.put("name","csvLdapNames");
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getCsvLdapNames()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                input = new Hashtable();
                input.put("name","searchCritLdapNames");
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getSearchCritLdapNames()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                input = new Hashtable();
                input.put("name","searchStringList");
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getSearchStringList()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                input = new Hashtable();
                input.put("name","importedObjectsPropsList");
                input.put("value",new JSONArray(fcBulkExecuteFormBean.getImportedObjectsPropsList()).toString());
                input.put("isMultiple",false);
                inputList.add(input);

                JSONArray allLdapNames = new JSONArray();
                // Holds the LDAP names of the sorted columns, kept in column order.
                fcBulkExecuteFormBean.getSortedColumnsList().stream().forEach(attr -> allLdapNames.put(attr.getAttribLdapName()));
                input = new Hashtable();
                input.put("name","allLdapNames");
                input.put("value", allLdapNames.toString());
                input.put("isMultiple",false);
                inputList.add(input);

            }
        }catch(Exception ne){
            System.out.println(ne.getMessage());
            ne.printStackTrace();
        }
        return inputList;
    }

    /**
     * Asks the current listener to stop the running bulk action. It sends no response body.
     */
    public ActionForward stopExecuteLayout(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            IMgmtListener iMgmtListener = fcBulkExecuteFormBean.getIMgmtListener();
            iMgmtListener.stop();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }


    public ActionForward getDynamicUpdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
            JSONObject reqJSONObject = new JSONObject(request.getParameter("params"));
            // A null updater, for example after completion has already removed it, throws here.
            // The exception is swallowed and no JSON is written.
            StatusUpdater dynamicUpdator = FcBulkLayoutController.getInstance().getStatusUpdator(objectCreationId);
            JSONObject jsonObject =  dynamicUpdator.getJSONObject(reqJSONObject,rb);
            // Removes the updater only once it reports completion, so polls made earlier still
            // find it.
            if(jsonObject.getBoolean("isCompleted")){
                FcBulkLayoutController.getInstance().removeStatusUpdator(objectCreationId);
            }
            ClientUtil.writeJSONResponse(response,jsonObject);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }


    public ActionForward getContainerNameForResultPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("commonContainerName",fcBulkExecuteFormBean.getCommonContainerName());

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward checkAllObjectsSucceeded(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            // The session is touched before the bean is read.
            request.getSession();
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            boolean isAllSucceeded = FcLayoutViewHandler.isAllObjectsSucceeded(fcBulkExecuteFormBean.getObjectCreationId());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isAllSucceeded", isAllSucceeded);

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ActionForward getCommonErrorMessage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String forwardPage = null;
        try {
            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            ArrayList messageList  = FcLayoutViewHandler.getBulkStatusMessages(fcBulkExecuteFormBean.getObjectCreationId());
            String errorId = AddUserClientUtil.getBulkUserCreationTSTID(messageList);
            if(errorId != null)
            {
                forwardPage = "errorMessageDetails";
                request.setAttribute("errorId",errorId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // When no error id is found, forwardPage stays null and the mapping is asked for a null
        // forward.
        return mapping.findForward(forwardPage);
    }

    public ActionForward getValidationStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{

            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
            // The helper returns true when errors exist, so both values are negated into
            // error-free flags. Passing -1, -1 means all rows; the bean's start index and range
            // mean the current page.
            boolean isAllRowsErrorFree = FcLayoutViewHandler.isAnyObjectHasValidationError(fcBulkExecuteFormBean.getObjectCreationId(), -1, -1);
            boolean isCurrentPageErrorFree = FcLayoutViewHandler.isAnyObjectHasValidationError(fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getStartIndex(), fcBulkExecuteFormBean.getRange());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isAllRowsErrorFree",!isAllRowsErrorFree);
            jsonObject.put("isCurrentPageErrorFree",!isCurrentPageErrorFree);
            request.setAttribute("uid",request.getParameter("uid"));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObject.toString());

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

}
