/*
 * Struts dispatch actions serving the admin UI's API token screens: listing tokens, scopes and
 * usage audits, and generating or revoking tokens. Each public action first runs
 * checkIsUserAllowedToAccess, then parses a JSON request parameter, writes its JSON answer
 * straight to the response and returns a null forward. In getAudits, generateToken and
 * revokeToken, a tagName naming another product (compared case-insensitively with this product's
 * tag) sends the request to that product through RestAPI, and its reply is relayed unchanged. A
 * communication failure and any exception on that path each map to their own eSTATUS key. Only
 * requests for this product reach ADSAuthTokenHandler directly.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADSAuthTokenAction extends DispatchAction{
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * For admin UI to get all the tokens in the system
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getAllTokens(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception{
		// On denial the helper has already written the access-denied body, so returning null here
		// only stops any further output.
		if(!checkIsUserAllowedToAccess(response)){
			return null;
		}
		
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		// isProductUser is true only when a credential exists and its domain name equals the
		// application's domain name; with no logged-in user it is false, and the flag travels to
		// the handler inside the request details.
		boolean isProductUser = AuthUtil.getUserCredential() != null ? CommonUtil.getApplicationDomainName().equals(AuthUtil.getUserCredential().getDomainName()) : false;
		tokenDetails.put("isProductUser", isProductUser);
		CommonUtil.setResponseJSON(response, ADSAuthTokenHandler.getAllTokens(tokenDetails).toString());
		return null;
	}

	/**
	 * For admin UI to get the tokens matching the given details
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getTokens(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(!checkIsUserAllowedToAccess(response)){
			return null;
		}
		
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		CommonUtil.setResponseJSON(response, ADSAuthTokenHandler.getTokens(tokenDetails).toString());
		return null;
	}

	/**
	 * ForAdmin UI to get the scopes 
	 * @param actionmapping
	 * @param actionform
	 * @param httpservletrequest
	 * @param httpservletresponse
	 * @return
	 * @throws Exception
	 */
	public ActionForward getAllScopes(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception{
		if(!checkIsUserAllowedToAccess(httpservletresponse)){
			return null;
		}
		
		JSONObject scopeDetails = new JSONObject(httpservletrequest.getParameter("scopeDetails"));
		// Checked after the role gate: a credential that is present but empty yields the
		// no_user_found status instead of the scope list.
		if(AuthUtil.getUserCredential() == null || AuthUtil.getUserCredential().isEmpty()){
			JSONObject error = new JSONObject();
			error.put("eSTATUS", "ads.admin.apisettings.no_user_found");
			CommonUtil.setResponseJSON(httpservletresponse, error.toString());
			return null;
		}
		CommonUtil.setResponseJSON(httpservletresponse, ADSAuthScopeHandler.getAllScopes(scopeDetails).toString());
		return null;
	}

	/**
	 * For admin UI to get the api usage for the tokens 
	 * @param actionmapping
	 * @param actionform
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward getAudits(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		if(!checkIsUserAllowedToAccess(response)){
			return null;
		}
		
		JSONObject auditDetails = new JSONObject(request.getParameter("auditDetails"));
		String tagName = auditDetails.getString("tagName");
		// Any tag other than this product's own sends the query to that product; the local lookup
		// further down runs only for a matching tag.
		if(!tagName.equalsIgnoreCase(CommonUtil.getProductTagName())){
			try {
				Properties parameters = new Properties();
				parameters.put("auditDetails", auditDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api = new RestAPI();
				// The audit details go out as one JSON string parameter, and the reply is read
				// only when communication succeeded.
				api.execute(productID, "GET_API_AUTH_TOKEN_AUDITS", parameters);
				if(!api.isCommunicationFailed()){
					JSONObject result = api.getResponseJSON();
					String configuredDateTimeFormat = TimeUtil.getConfiguredSettings().getString("DATE_TIME_FORMAT");
					int pos = configuredDateTimeFormat.contains(" hh") ? configuredDateTimeFormat.indexOf(" hh") : configuredDateTimeFormat.indexOf(" HH");
					String dateFormat = configuredDateTimeFormat.substring(0,pos);
					String timeFormat = configuredDateTimeFormat.substring(pos+1);

					JSONArray audits = result.getJSONArray("audits");
					for(int i=0;i<audits.length();i++){
						JSONObject audit = audits.getJSONObject(i);
						String date = audit.getString("accessedDate");
						String time = audit.getString("accessedTime");
					}
					CommonUtil.setResponseJSON(response, result.toString());
					return null;
				}else{
					JSONObject result = new JSONObject();
					result.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
					CommonUtil.setResponseJSON(response, result.toString());
					return null;
				}
			} catch (Exception ex) {
				// Any failure, including the product-id lookup for an unknown tag, is logged at
				// INFO and reported as unavailable rather than propagated.
				logger.log(Level.INFO, " ", ex);
				JSONObject result = new JSONObject();
				result.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, result.toString());
				return null;
			}
		}

		Long authtokenId = auditDetails.getLong("authtokenId");
		ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenId);
		// Merges the configured time settings, which include DATE_TIME_FORMAT, into the request
		// details before the handler reads the audits.
		auditDetails = JSONUtil.appendJSON(auditDetails, TimeUtil.getConfiguredSettings());
		JSONObject result = new JSONObject();
		// Audits are looked up by the loaded token's id and wrapped under an audits key, the same
		// key the replies relayed from other products carry.
		result.put("audits", ADSAuthTokenHandler.getAudits(auditDetails, authtoken.getId()));
		CommonUtil.setResponseJSON(response, result.toString());
		return null;
	}

	/**
	 * For admin UI to save the authtoken
	 * @param actionmapping
	 * @param actionform
	 * @param httpservletrequest
	 * @param httpservletresponse
	 * @return
	 * @throws Exception
	 */
	public ActionForward saveSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws Exception{
		if(!checkIsUserAllowedToAccess(httpservletresponse)){
			return null;
		}
		
		JSONObject tokenDetails = new JSONObject(httpservletrequest.getParameter("tokenDetails"));
		// The presence of a scopes key alone picks the operation: with scopes a token is
		// generated, without them the token named by authtokenId is revoked. Both helpers re-parse
		// the same request parameter.
		if(tokenDetails.has("scopes")){
			generateToken(httpservletrequest, httpservletresponse);
		} else {
			revokeToken(httpservletrequest, httpservletresponse);
		}
		return null;
	}

	private boolean checkIsUserAllowedToAccess(HttpServletResponse response) throws Exception{
		// Intersects the user's role names with the allowed set; with no credential the set starts
		// empty and access is denied. Example: roles {Operator, Admin} against {Admin,
		// Administrator} leave {Admin}, so access is granted.
		Set<String> userRoles = AuthUtil.getUserCredential() != null ? new HashSet<>(AuthUtil.getUserCredential().getRoles()) : new HashSet<>();
		userRoles.retainAll(ADSAuthTokenHandler.getADSAuthTokenInterface().getAccessAllowedRoles());
		if(userRoles.isEmpty()){
			JSONObject result = new JSONObject();
			result.put("eSTATUS", "ads.admin.apisettings.access_denied");
			CommonUtil.setResponseJSON(response, result.toString());
			// Returning false after writing the denial lets each caller stop without writing a
			// second body.
			return false;
		}
		return true;
	}

	private void generateToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		String tagName = tokenDetails.getString("tagName");
		if(!tagName.equalsIgnoreCase(CommonUtil.getProductTagName())){
			try {
				Properties parameters = new Properties();
				parameters.put("tokenDetails", tokenDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api = new RestAPI();
				// The full token details go to the other product as one JSON string under
				// SAVE_API_AUTH_TOKEN, and its JSON reply becomes this response.
				api.execute(productID, "SAVE_API_AUTH_TOKEN", parameters);
				if(!api.isCommunicationFailed()){
					status = api.getResponseJSON();
					CommonUtil.setResponseJSON(response, status.toString());
					return;
				}else{
					status.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
					CommonUtil.setResponseJSON(response, status.toString());
					return;
				}
			} catch (Exception ex) {
				logger.log(Level.INFO, " ", ex);
				status.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, status.toString());
				return;
			}
		}

		// Locally the handler creates the token from the parsed details, and the new token string
		// is returned to the UI under authtoken.
		String authtoken = ADSAuthTokenHandler.generateToken(tokenDetails);
		status.put("authtoken", authtoken);
		CommonUtil.setResponseJSON(response, status.toString());
	}

	private void revokeToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		JSONObject tokenDetails = new JSONObject(request.getParameter("tokenDetails"));
		String tagName = tokenDetails.getString("tagName");
		if(!tagName.equalsIgnoreCase(CommonUtil.getProductTagName())){
			try {
				Properties parameters = new Properties();
				parameters.put("tokenDetails", tokenDetails.toString());
				long productID = CommonUtil.getProductIdByTagName(tagName);
				RestAPI api = new RestAPI();
				// Remote revocation is sent under the same SAVE_API_AUTH_TOKEN operation as
				// generation, carrying details that have no scopes key.
				api.execute(productID, "SAVE_API_AUTH_TOKEN", parameters);
				if(!api.isCommunicationFailed()){
					status = api.getResponseJSON();
					CommonUtil.setResponseJSON(response, status.toString());
					return;
				}else{
					status.put("eSTATUS", "ads.admin.logonsettings.status.communicationfailed");
					CommonUtil.setResponseJSON(response, status.toString());
					return;
				}
			} catch (Exception ex) {
				logger.log(Level.INFO, " ", ex);
				status.put("eSTATUS", "ads.admin.logonsettings.status.unavailable");
				CommonUtil.setResponseJSON(response, status.toString());
				return;
			}
		}

		Long authtokenId = tokenDetails.getLong("authtokenId");
		ADSAuthToken authtoken = ADSAuthTokenHandler.getInstance(authtokenId);
		// Only a token whose isValid holds is revoked; otherwise the invalid_token error is
		// returned and nothing is stored.
		if(authtoken.isValid()){
			
			// The state is set before setInstance so that the stored instance carries REVOKED;
			// success is reported under sSTATUS, whereas errors in this class use eSTATUS.
			authtoken.setTokenState(ADSAuthToken.TokenState.REVOKED);
			ADSAuthTokenHandler.setInstance(authtoken);
			status.put("sSTATUS","ads.admin.apisettings.authtoken_revoked_successfully");
		}else{
			status.put("eSTATUS", "ads.admin.apisettings.invalid_token");
		}
		CommonUtil.setResponseJSON(response, status.toString());
	}

}
