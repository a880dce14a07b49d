/*
 * Serves two servlet endpoints for roles. Each one reads a JSON string from the request parameter
 * "request", dispatches on one field of it to RoleHandler, and writes a JSON response whose status
 * message is resolved to the caller's locale. getUserRoleDetails answers read queries chosen by
 * REQUESTED_INFO. userRoleActions runs the write chosen by OPERATION and reports only success or
 * failure. A missing parameter, unparsable JSON or unknown selector ends as status 7427 instead of
 * propagating an exception.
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
	 * Created lazily in getInstance. That method is synchronized, so concurrent first calls still
	 * build a single instance.
	 */
	private static RolesAPI instance = null;

	public static synchronized RolesAPI getInstance() {

		if (instance == null) {
			instance = new RolesAPI();
		}
		return instance;
	}

	public void getUserRoleDetails(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		final ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = requestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				JSONObject reqJsonObject = new JSONObject(request);
				String info=reqJsonObject.getString("REQUESTED_INFO");
				switch (info)
				{
					case "GET_USER_ACTIONS" :
						responseBuilder.setResponse(RoleHandler.getAllActions());
						// ROLE_ID is optional here, with -1 as the absent marker.
						// {"REQUESTED_INFO":"GET_USER_ACTIONS"} returns only the action list,
						// while adding "ROLE_ID":5 also attaches ROLE_INFO for role 5.
						long roleId=reqJsonObject.optLong(RoleConstants.ROLE_ID, -1);
						if (roleId!=-1)
						{
							JSONObject roleInfo = RoleHandler.getRole(Long.valueOf(roleId));
							responseBuilder.addKeyPair("ROLE_INFO", roleInfo);
						}
						break;
					case "GET_ROLE_INFO" :
						// Here getLong throws when ROLE_ID is missing, and the generic catch turns
						// that into 7427.
						responseBuilder.setResponse(RoleHandler.getRole(reqJsonObject.getLong(RoleConstants.ROLE_ID)));
						break;
					case "GET_ASSOCIATED_TECHS" :
						responseBuilder.setResponse(RoleHandler.getAssociatedTechs(reqJsonObject.getLong(RoleConstants.ROLE_ID)));
						break;
					case "GET_AVAILABLE_ROLES" :
						responseBuilder.setResponse(RoleHandler.getAllRoles());
						break;
					// An unknown REQUESTED_INFO is thrown as a status code, so the first catch
					// below sets 7427.
					default: throw BaseStatusCode.getBaseStatusCode(7427);
				}

			} catch(BaseStatusCode code) {
				// Status codes thrown from RoleHandler keep their own code; only other exceptions
				// collapse to 7427.
				responseBuilder.setStatus(code);
			} catch(Exception e) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
		} else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
	}

	public void userRoleActions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		String request = requestHandler.getRequestParameter("request");
		ResponseBuilder responseBuilder = new ResponseBuilder();
		if (request != null) {
			try {
				boolean requestStatus = false;
				JSONObject reqJsonObject = new JSONObject(request);
				// The locale is written into the request object before dispatch, so each
				// RoleHandler call receives it with the other fields.
				reqJsonObject.put("LOCALE", requestHandler.getLocale());
				String operation = reqJsonObject.getString("OPERATION");
				// There is no default branch. An unrecognised OPERATION leaves requestStatus false
				// and is reported as 7427.
				switch (operation) {
					case "CREATE_NEW_ROLE":
						requestStatus = RoleHandler.createRole(reqJsonObject);
						break;
					case "UPDATE_ROLE":
						requestStatus = RoleHandler.modifyRole(reqJsonObject);
						break;
					case "COPY_ROLE":
						requestStatus = RoleHandler.copyRole(reqJsonObject);
						break;
					case "DELETE_ROLE":
						requestStatus = RoleHandler.deleteRole(reqJsonObject.getLong(RoleConstants.ROLE_ID));
						break;
				}
				if (requestStatus) {
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				} else{
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
					// eSTATUS is read from the request object after the handler call. A handler
					// that writes a failure reason there has it sent as a custom status message.
					String statusMsg = reqJsonObject.optString("eSTATUS", null);
					if(statusMsg!=null){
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
