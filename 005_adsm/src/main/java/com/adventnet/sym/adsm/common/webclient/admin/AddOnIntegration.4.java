package com.adventnet.sym.adsm.common.webclient.admin;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.HTTPUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {
	
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	/**
	 * Saves the connection settings of an add-on product and returns a localized success message
	 * or "errorOccured".
	 */
	public static String save(JSONObject addOns,HttpServletRequest request) {
		String message = "";
		try {	
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			String pdtName = (String) addOns.get("productName");
			sIMFLogger.log(Level.INFO,"AddOn ProductName: "+pdtName);
			
			String hostName = (String) addOns.get("HOST");
			hostName = hostName.replaceAll("(^(http://www\\.|https://www\\.|http://|https://|www\\.))|(/+$)", ""); // No I18N

			Integer portNo = addOns.getInt("PORT");
			Properties p = new Properties();
			p.put("PRODUCT_NAME", pdtName);
			p.put("HOST", hostName);
			p.put("PORT", portNo);
			p.put("PROTOCOL", addOns.getString("PROTOCOL"));
			p.put("isTrustedProduct", addOns.get("isTrustedProduct").toString());
			if (AdminHandler.addProductDetails(pdtName, p)) {
				// ServiceNow stores the cleaned host as its referrer before saving it; ServiceDesk
				// Plus saves the referrer from whatever the request JSON already carries.
				if(pdtName.equals("ServiceNow")) {
					addOns.put("REFERRER",hostName);
					ADMPAPIUtil.saveReferrer(addOns,request);
				}	
				if(pdtName.equals("CalvoDex ServiceDesk Plus")) {
					ADMPAPIUtil.saveReferrer(addOns,request);
				}
				message = rb.getString("admp.admin.gen_settgs.sd_plus.statmsg.successfully_connected_and_updated"); // NO I18N
				String serverhost = request.getServerName();
				// A "localhost" server name would be useless to the feed service, so it is swapped
				// for this machine's host name.
				if (serverhost.equals("localhost")) {
					serverhost = InetAddress.getLocalHost().getHostName();
				}
				int serverport = request.getServerPort();
				String serverProtocol = "";
				boolean isADMPProtocolSecured = request.isSecure();	
				if (isADMPProtocolSecured) {
					serverProtocol = "https";
				} else {
					serverProtocol = "http";
				}
				
				RetreiveFeedHandler RFH = new RetreiveFeedHandler();
				RssConnector rssConnector = RssConnector.getInstance();
				// Reports this server's own host, port and scheme to the feed service only after
				// the product details were saved.
				rssConnector.fetchRss(RFH, "?host="+serverhost+"&port="+serverport+"&protocol="+serverProtocol+"&product=ADMANAGER");
				System.out.println("Local Host : "+serverhost+" : Local Port : "+serverport+" : Local protocol : "+serverProtocol);
				sIMFLogger.log(Level.INFO, "Local Host : "+serverhost+" : Local Port : "+serverport+" : Local protocol : "+serverProtocol);			
			}else {
				message = "errorOccured";
				sIMFLogger.log(Level.SEVERE,"Saving AddOn Product details failed.");
				sIMFLogger.log(Level.FINE,"AdddOn Details -> PRODUCT_NAME: "+pdtName+" HOST: "+hostName+" PORT: "+portNo+
						" PROTOCOL: "+addOns.getString("PROTOCOL")+" isTrustedProduct: "+addOns.get("isTrustedProduct").toString());
			}
		}
		catch(Exception e){
			message = "errorOccured";
			sIMFLogger.log(Level.SEVERE,"Exception occured while saving AddOn product details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Trades a ServiceDesk Plus auth ticket for an auth token, returning null on any failure;
	 * user-facing errors go into the "errorMessage" request attribute.
	 */
	public String exchangeTicket(String ticket, HttpServletRequest request, AdventNetResourceBundle rb) {
		DebugUtil.printRequestParams(sIMFLogger, request);
		String authToken = null;
		try {
			JSONObject sdpSettings = getSDPSettings();
			String protocol = (String) sdpSettings.get("PROTOCOL");
			String host = (String) sdpSettings.get("HOST");
			Integer port = (Integer) sdpSettings.get("PORT");
			String sdpURL = protocol + "://" + host + ":" + port;

			sdpURL += "/servlets/ADMPExchangeTicket";
			JSONObject headers = new JSONObject();
			headers.put("AUTH_TICKET", ticket);
			String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus");

			// Without a stored integration key no call is made and the caller gets null.
			if (referrer != null) {
				headers.put("INTEGRATION_KEY", referrer);
				JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, sdpURL, headers, new JSONObject(), "", "", new JSONObject());    //No i18n
				if (responseJSON.get("STATUS_CODE") != null && ((Integer) responseJSON.get("STATUS_CODE")).intValue() == 200) {
					String responseMsg = (String) responseJSON.get("RESPONSE_MSG");
					JSONObject responseMsgObj =  new JSONObject(responseMsg);

					// An error message in a 200 response is recorded, yet the token is still read;
					// a missing "authToken" throws and is caught below, leaving null.
					if (responseMsgObj.has("errorMsg")) {
						request.setAttribute("errorMessage",responseMsgObj.getString("errorMsg"));
					}
					authToken = (String) responseMsgObj.get("authToken");
				} else {
					request.setAttribute("errorMessage",rb.getString("admp.restapi.error.product_to_product_connection_error"));
					sIMFLogger.log(Level.SEVERE,"Error occurred in ADMP exchangeTicket");
				}
			} else {
				request.setAttribute("errorMessage",rb.getString("admp.admin.gen_settgs.sd_plus.input.sdp_integration_key_not_configured"));
				sIMFLogger.log(Level.SEVERE,"Integration key not found");
			}
		}catch(Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception in ADMP exchangeTicket");
			e.printStackTrace();
		}
		return authToken;
	}

	/**
	 * Posts a note describing a user creation result onto the ServiceDesk Plus request whose ID is
	 * held in the session.
	 */
	public void addSDPNotes(String domainName, HttpServletRequest request,AdventNetResourceBundle rb) {
		try {
			HttpSession session = request.getSession();
			Long sdpRequestID = (Long)session.getAttribute("SDP_REQUEST_ID");
			// No request ID in the session means this creation did not start from ServiceDesk
			// Plus, so nothing is posted.
			if(sdpRequestID==null){
				return;
			}
			Properties creationStatusProperties = (Properties) request.getAttribute("statusProps");

			String statusMessage = "";
			// On a SEVERE status only the first message entry is used; its values are resource
			// keys, localized here, with a space before the native message.
			if (creationStatusProperties.getProperty("CREATION_STATUS") !=null && creationStatusProperties.getProperty("CREATION_STATUS").equals("SEVERE")) {
				ArrayList msgPropsList = (ArrayList)creationStatusProperties.get("CREATION_MESSAGE");
				Hashtable msgProps = (Hashtable)msgPropsList.get(0);
				if (msgProps.containsKey("ERROR_MESSAGE")){
					statusMessage += rb.getString((String) msgProps.get("ERROR_MESSAGE"));
				}
				if (msgProps.containsKey("NATIVE_ERROR_MESSAGE")){
					statusMessage += " ";	
					statusMessage += rb.getString((String) msgProps.get("NATIVE_ERROR_MESSAGE"));
				}
			} else {
				statusMessage = creationStatusProperties.getProperty("STATUS_MESSAGE");
			}

			HashMap list = (HashMap)request.getAttribute("list");
			// The user name comes from the entry under key 0 of the "list" attribute.
			Properties userProps = (Properties) list.get(0);
			String userName = userProps.getProperty("admp.mgmt.user_mgmt.cre_bulk_user.text_user_name");
			JSONObject sdpSettings = getSDPSettings();
			String protocol = (String) sdpSettings.get("PROTOCOL");
			String host = (String) sdpSettings.get("HOST");
			Integer port = (Integer) sdpSettings.get("PORT");
			String sdpURL = protocol + "://" + host + ":" + port;
			sdpURL +="/api/v3/requests/"+sdpRequestID+"/notes";
			JSONObject note = new JSONObject();
			String msg = "<div>" + rb.getString("admp.popup.common.header.action_Name") + " : "+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.button_create_user")+",</div><div>";
			// Domain and user name are HTML-escaped because the note body is HTML; the status
			// message is inserted as is.
			msg += rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_domain") + " : "+ CommonUtil.htmlEscape(domainName)+",</div><div>";
			msg += rb.getString("admp.common.attrib_disp_name.user") + " : "+ CommonUtil.htmlEscape(userName)+"</div>";
			msg +="<div>"+rb.getString("usermanagement.user_details_status.status") + " : "+ statusMessage + "</div>";
			note.put("description", msg);
			note.put("show_to_requester", true);
			JSONObject inputData = new JSONObject();
			// The note and its wrapper are sent as JSON strings inside the "input_data" form
			// parameter.
			inputData.put("note", note.toString());

			JSONObject params = new JSONObject();
			params.put("input_data", inputData.toString());
			JSONObject headers = new JSONObject();
			String referrer = ADMPAPIUtil.getReferrer("CalvoDex ServiceDesk Plus");

			// With no stored referrer an empty auth token is sent rather than skipping the call.
			if (referrer != null) {
				headers.put("authtoken", referrer);
			}else {
				headers.put("authtoken","");
			}
			
			JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, sdpURL, headers, params, "", "", new JSONObject());   //No i18n
				
			// Only a 200 counts as success; a failure is logged but not reported to the caller.
			if (!(responseJSON.get("STATUS_CODE") != null && 
					((Integer)responseJSON.get("STATUS_CODE")).intValue() == 200)) {
				sIMFLogger.log(Level.SEVERE,"Error occurred in ADMP addSDPNotes");
			}
			
		}catch(Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception in ADMP addSDPNotes");
			e.printStackTrace();
		}
	}

	/**
	 * Uses -1 as the object id when none is given.
	 */
	private static JSONObject getAPIJSONObject(String apiName, String apiURL, String apiDescription) {
		return getAPIJSONObject(apiName, apiURL, apiDescription, -1);
	}

	private static JSONObject getAPIJSONObject(String apiName, String apiURL, String apiDescription, int objectId) {
		JSONObject newAPI = new JSONObject();
		newAPI.put("apiName", apiName);
		newAPI.put("apiDescription", apiDescription);
		newAPI.put("apiURL", apiURL); 
		newAPI.put("objectId", objectId); 
		return newAPI;
	}

}
