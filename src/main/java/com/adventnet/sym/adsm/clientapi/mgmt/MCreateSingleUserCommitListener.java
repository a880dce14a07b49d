/*
 * Handles a mobile request to create one user and writes a single JSON result into outputFormat.
 * checkAuthorization checks that the session's auth object grants action 1002 on the request's
 * domain. commitMobileRequest rebuilds the submitted layout and refreshes the session's
 * FcExecuteFormBean. It then picks a management handler by template category and runs the bean's
 * listener. Finally it turns the request attributes that listener sets into a status, a status
 * message and the new logon name. fillResultFormat writes a fixed access-denied failure entry.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class MCreateSingleUserCommitListener extends MobileCommitListener {

    public MCreateSingleUserCommitListener(HttpServletRequest request) throws Exception {
        super(request);
    }

    /**
     * The auth object is read from the session here. A missing attribute or any lookup failure is
     * caught and leaves the result false.
     */
    public boolean checkAuthorization() {
        boolean isAuthorized = false;
        try {
            HttpSession session = this.request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable domainVsIds = authObject.getDomainActionMap();
            isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, 1002L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuthorized;
    }

    public void commitMobileRequest() {
        boolean isModifyObject = false;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(this.request);
        try {
            String jsonString = this.request.getParameter("layout");
            // layoutId, like templateCategoryId below, must be a numeric parameter. A missing or
            // non-numeric value makes parseLong throw, and the outer catch ends the request with
            // nothing written to outputFormat.
            Long LayoutId = Long.parseLong(this.request.getParameter("layoutId"));
            //Parsing the Json Object.
            JSONObject fcLayoutJsonObj = new JSONObject();
            fcLayoutJsonObj = new JSONObject(jsonString);
            FcLayout executeFormLayout = new FcLayout();
            // The submitted layout is parsed once and backs both containers. fromClientDatatoAD,
            // built with the extra true flag, is the one later passed to updateUserData and
            // doAction.
            executeFormLayout.init(fcLayoutJsonObj);
            FcFormDataContainer fromClientData = new FcFormDataContainer();
            fromClientData.init(executeFormLayout);
            FcFormDataContainer fromClientDatatoAD = new FcFormDataContainer();
            fromClientDatatoAD.init(executeFormLayout, true);

            HttpSession session = request.getSession();
            FcExecuteFormBean fcExecuteFormBean = (FcExecuteFormBean) session.getAttribute("FcExecuteFormBean");

            // Reuses the bean already in the session so earlier form state carries over; a bean is
            // created and stored only on the first request.
            if (fcExecuteFormBean == null) {
                fcExecuteFormBean = new FcExecuteFormBean();
                session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);
            }
            // The login id is copied into the session before initForExecution runs and before it
            // is read back as loginId for doAction.
            session.setAttribute("ADMP_SESSION_LOGIN_ID", this.request.getAttribute("ADMP_SESSION_LOGIN_ID"));
            fcExecuteFormBean.initForExecution(request, false);
            session.setAttribute("FcExecuteFormBean", fcExecuteFormBean);

            FcLayout toClientExecuteLayout = new FcLayout(LayoutId, rb);
            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
            fcFormDataContainer.init(toClientExecuteLayout);

            FcExecuteFormFlow.initDataContainerData(request, toClientExecuteLayout);
            Long templateCategoryId = Long.parseLong(this.request.getParameter("templateCategoryId"));
            isModifyObject = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
            FcFormDataContainer userData = fcExecuteFormBean.getUserData();
            // The template category decides which handler runs. The handler adjusts field
            // attributes on the bean's to-client data before updateUserData merges the submitted
            // values into the bean's existing user data.
            IMgmtHandler iMgmtHandlerrr = FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId); // create or modify
            iMgmtHandlerrr.updateFieldsAttributes(fcExecuteFormBean.getToClientData());
            FcExecuteFormFlow.updateUserData(templateCategoryId, fromClientDatatoAD, /* fromClientDataForAPI */fcExecuteFormBean.getToClientData(), /* existing fromClientData */userData);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String moduleUsed = getModule();

            // The listener comes from the bean and is configured with the request, auth object,
            // non-workflow mode, module and token before doAction. Afterwards it publishes its
            // results through the request attributes read below.
            IMgmtListener listener = fcExecuteFormBean.getIMgmtListener();
            listener.init(request);
            listener.setAuthObject((ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT"));
            boolean isExecutionSuceeded = false;
            listener.setIsWorkFlowMode(false);
            listener.setModuleUsed(moduleUsed);
            listener.setAuthTokenUsed(authToken);
            listener.doAction(fcExecuteFormBean.getCreationId(), executeFormLayout.getDomainName(), executeFormLayout, fromClientDatatoAD,
                                fcExecuteFormBean.getUserData(),
                                fcExecuteFormBean.getADData(), fcExecuteFormBean.getIamApps(), loginId);
            listener.setStatusMsgForResponse(request);
            // setIsCreationSuccess has to run before getIsCreationSuccess, whose flag alone
            // decides between success and failure.
            listener.setIsCreationSuccess();
            isExecutionSuceeded = listener.getIsCreationSuccess();
            String status = "failure";
            if (isExecutionSuceeded) {
                status = "success";
            }
            JSONObject resultJson = new JSONObject();
            // The list attribute is read by Integer keys 0 to size minus one. Each entry's first
            // property key is compared with the logon-name display key, and the first match
            // supplies samAccountName, so the field is absent when nothing matches.
            HashMap propList = (HashMap) request.getAttribute("list");
            for (int i = 0; i < propList.size(); i++) {
                Properties prop = (Properties) propList.get(i);
                if(prop != null) {
                    Set propKeys = prop.keySet();
                    String displayName = (String) (propKeys.iterator().next());
                    if (displayName.equalsIgnoreCase("admp.common.attrib_disp_name.logon_name")) {
                        resultJson.put("samAccountName", prop.getProperty(displayName));
                        break;
                    }
                }
            }
            Properties props = (Properties) request.getAttribute("statusProps");
            StringBuilder statusMessage = new StringBuilder();
            String statusMsg = props.getProperty("STATUS_MESSAGE");
            if (statusMsg != null) {
                statusMessage.append(statusMsg);
            }
            ArrayList creationMsg = (ArrayList) props.get("CREATION_MESSAGE");
            // Example: STATUS_MESSAGE Created plus one creation message with ERROR_CODE 5 gives
            // Created, then the joining text, the error-code label, " - 5 : ", the localized
            // ERROR_MESSAGE and any native message. An ERROR_CODE of 0 skips the code prefix.
            if (creationMsg != null && !creationMsg.isEmpty()) {
                if (!statusMessage.toString().equals("")) {
                    statusMessage.append(rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_but_follng_error_occured"));
                }
                for (int i = 0; i < creationMsg.size(); i++) {
                    Hashtable creationMessage = (Hashtable) creationMsg.get(i);
                    String errorCode = (String) creationMessage.get("ERROR_CODE");
                    if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
                        statusMessage.append(rb.getString("admp.mgmt.user_mgmt.mod_single_user.text_error_code") + " - " + errorCode + " : ");
                    }
                    statusMessage.append(rb.getString((String) creationMessage.get("ERROR_MESSAGE")));
                    if(creationMessage.get("NATIVE_ERROR_MESSAGE")!= null){
                        statusMessage.append(creationMessage.get("NATIVE_ERROR_MESSAGE"));
                    }

                }
            }
            // The rusMessage attribute must be set, even to an empty string. When it is absent,
            // equals throws and the outer catch drops the whole result.
            if (!this.request.getAttribute("rusMessage").equals("")) {
                statusMessage.append(" " + this.request.getAttribute("rusMessage"));
            }
            resultJson.put("statusMessage", statusMessage.toString());
            resultJson.put("status", status);
            outputFormat.put(resultJson);

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * The message here is fixed English text, not a resource-bundle string.
     */
    public void fillResultFormat() {
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("statusMessage", "Error in creating user, Access is denied.");
            errorJson.put("status", "failure");
            outputFormat.put(errorJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
