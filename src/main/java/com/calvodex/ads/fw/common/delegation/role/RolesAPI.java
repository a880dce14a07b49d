/*
 * Serves the role management UI through two entry points: one reads role data, the other changes
 * roles. Each parses a JSON string from the request parameter named request, dispatches on one
 * field to a RoleHandler call, and writes a JSON response whose status message is resolved against
 * the caller's locale. A missing parameter, an unknown selector or a thrown exception ends in
 * status code 7427 rather than propagating.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RolesAPI {

    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls create
     * only one.
     */
    private static RolesAPI instance = null;

    public static synchronized RolesAPI getInstance() {
        if (instance == null) {
            instance = new RolesAPI();
        }
        return instance;
    }

    /**
     * API to get all role details used in role management UI
     * @param req
     * @param resp
     * @throws IOException
     * @throws ServletException
     */
    public void getUserRoleDetails(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        // A missing request parameter skips all work and still writes a response carrying status
        // 7427.
        String request = requestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                String info=reqJsonObject.getString("REQUESTED_INFO");
                switch(info){
                    case "GET_USER_ACTIONS":
                        responseBuilder.setResponse(RoleHandler.getAllActions());
                        // optLong returns -1 when ROLE_ID is absent, so role details are added
                        // under ROLE_INFO only when the client names a role; without it the
                        // response holds just the action list.
                        long roleId = reqJsonObject.optLong(RoleConstants.ROLE_ID, -1);
                        if (roleId != -1) {
                            responseBuilder.addKeyPair("ROLE_INFO", RoleHandler.getRole(roleId));
                        }
                        break;
                    case "GET_ROLE_INFO":
                        // Unlike GET_USER_ACTIONS, this case uses getLong, so a missing ROLE_ID
                        // throws and lands in the generic catch with 7427.
                        responseBuilder.setResponse(RoleHandler.getRole(reqJsonObject.getLong(RoleConstants.ROLE_ID)));
                        break;
                    case  "GET_ASSOCIATED_TECHS":
                        responseBuilder.setResponse(RoleHandler.getAssociatedTechs(reqJsonObject.getLong(RoleConstants.ROLE_ID)));
                        break;
                    case "GET_AVAILABLE_ROLES":
                        responseBuilder.setResponse(RoleHandler.getAllRoles());
                        break;
                    default:
                        // An unknown REQUESTED_INFO throws the status so that the BaseStatusCode
                        // catch records it.
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (BaseStatusCode e) {
            // BaseStatusCode is caught first so a specific status raised by RoleHandler or by the
            // default case reaches the client unchanged; JSON parse errors and other failures fall
            // to the generic 7427.
            responseBuilder.setStatus(e);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * API to perform actions to modify the roles like create, copy, update and delete
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    public void userRoleActions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        if (request != null) {
            try {
                boolean requestStatus=false;
                JSONObject reqJsonObject = new JSONObject(request);
                // The caller's locale is added to the request object before dispatch, making it
                // available to the RoleHandler methods that receive the whole object.
                reqJsonObject.put("LOCALE",requestHandler.getLocale());
                String operation=reqJsonObject.getString(RoleConstants.OPERATION);
                // An OPERATION that matches no case leaves requestStatus false, so the response
                // reports 7427 just like a failed operation.
                switch (operation){
                    case RoleConstants.CREATE_NEW_ROLE:
                        requestStatus = RoleHandler.createRole(reqJsonObject);
                        break;
                    case RoleConstants.UPDATE_ROLE:
                        requestStatus = RoleHandler.modifyRole(reqJsonObject);
                        break;
                    case RoleConstants.COPY_ROLE:
                        requestStatus = RoleHandler.copyRole(reqJsonObject);
                        break;
                    case RoleConstants.DELETE_ROLE:
                        requestStatus = RoleHandler.deleteRole(reqJsonObject.getLong(RoleConstants.ROLE_ID));
                        break;
                }
                if(requestStatus){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                }else{
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                    // If the request object holds an eSTATUS string after the handler call, it
                    // replaces the resolved failure message; optString with a null default returns
                    // null when the key is absent.
                    String statusMsg = reqJsonObject.optString("eSTATUS", null);
                    if (statusMsg != null) {
                        responseBuilder.setCustomStatusMsg(statusMsg);
                    }
                }
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
