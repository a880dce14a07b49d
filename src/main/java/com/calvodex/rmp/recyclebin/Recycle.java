/*
 * Starts a recycle operation for the objects posted by the client and answers with the new
 * operation's id. processRequest parses the req JSON and may tag entries with a target parent
 * GUID. When the domain's status is 0 it stops early with status 0. Otherwise it collects the
 * login name and client details into an OperationInfo, builds impersonation credentials if asked,
 * and hands everything to RecoveryInitiator.
 */
package com.calvodex.rmp.recyclebin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.recovery.RecoveryInitiator;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recycle extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

    }

    /**
     * Only POST reaches processRequest; doGet writes nothing.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);

    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("application/json;charset=utf-8");

        try {
            // Here req is parsed as JSON as given, with no URL decoding; data is an array of
            // per-object arrays whose index 1 holds the object type.
            JSONObject jsonObjInput = new JSONObject(request.getParameter("req"));
            JSONArray recycleData = new JSONArray(jsonObjInput.get("data").toString());

            if (jsonObjInput.has("parentGuid")) {
                // Assign the given parent GUID to each recycled object except DNS, site and GPO objects
                JSONArray parentGuidArray = new JSONArray(jsonObjInput.get("parentGuid").toString());
                String parentGuid = parentGuidArray.getString(0);

                // Only the first parentGuid element is used. A matching entry gains false and then
                // the parent GUID at its end, while DNS node, DNS zone, site and group policy
                // entries keep their original length.
                for (int i = 0; i < recycleData.length(); i++) {
                    JSONArray tempRecycleData = recycleData.getJSONArray(i);
                    Long objectType = tempRecycleData.getLong(1);
                    ObjectType objType = ObjectType.parse(objectType);
                    if (objType != ObjectType.DnsNode && objType != ObjectType.DnsZone && objType != ObjectType.Site && objType != ObjectType.GroupPolicy) {
                        tempRecycleData.put(false);
                        tempRecycleData.put(parentGuid);
                    }
                }
            }
            long domainId = jsonObjInput.getLong("d");

            // A domain status of 0 ends the request with a status field of 0 before any operation
            // is created.
            if (DomainSettings.getDomainStatus(domainId) == 0) {
                JSONObject responseData = new JSONObject();
                responseData.put("status", 0);
                response.getWriter().println(responseData);
                return;
            }
            HttpSession session = request.getSession();

            String loginName = null;

            // The login name comes from LOGIN_NAME when neither integration flag is set; otherwise
            // it comes from username, falling back to the request's user principal.
            if (GeneralUtil.isRMPIntegratedToADMP() == false && GeneralUtil.isRMPIntegratedToADAP() == false) {
                loginName = (String) session.getAttribute("LOGIN_NAME");
            } else {
                loginName = (String) session.getAttribute("username");
                if (loginName == null) {
                    loginName = request.getUserPrincipal().getName();
                }
            }

            // The operation starts in the InitiatingRestore state, and its operationId is what the
            // client gets back.
            OperationInfo recoveryOperationInfo = new OperationInfo(domainId, OperationType.Recycle, loginName, StatusId.InitiatingRestore.value, -1L);

            Credential credential = AuthUtil.getUserCredential();// credentials of the logged-in user
            if (credential != null) {
                recoveryOperationInfo.clientIp = credential.getHostName();
                recoveryOperationInfo.loggedInUserDomainName = credential.getDomainName();
            }

            JSONObject credsToBeImpersonated = new JSONObject();

            // Impersonation credentials are built only when useDefaultCreds is present and false;
            // otherwise an empty object goes to RecoveryInitiator. The domain name is looked up by
            // domainId, and the object is then replaced by whatever getdomainNameByDNname returns.
            if (jsonObjInput.has("useDefaultCreds") && !jsonObjInput.getBoolean("useDefaultCreds")) {
                credsToBeImpersonated.put("USER_DISTINGUISHED_NAME", jsonObjInput.getString("admin"));
                credsToBeImpersonated.put("PASSWORD", jsonObjInput.getString("password"));
                credsToBeImpersonated.put("DOMAIN_NAME", RMPDomainHandler.getDomainDetailsById(domainId).get("DOMAIN_NAME").toString());
                credsToBeImpersonated = RMPDomainHandler.getdomainNameByDNname(credsToBeImpersonated);
            }

            RecoveryInitiator initiator = new RecoveryInitiator(domainId, "test", recycleData, recoveryOperationInfo, credsToBeImpersonated);
            initiator.StartRecovery();

            // The reply is the bare operation id, not a JSON object; if anything above throws, the
            // catch only logs and nothing is written.
            response.getWriter().println(recoveryOperationInfo.operationId);
        } catch (Exception e) {
            Logger.getLogger(Recycle.class.getName()).log(Level.SEVERE, null, e);

        }
    }
}
