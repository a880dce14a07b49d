/*
 * Takes a restore request for one domain and starts it. It checks that the domain is active and
 * that licensing allows the request, then finds the logged-in user and builds an OperationInfo
 * record. It hands the data to a RecoveryInitiator and writes the resulting operation id back.
 * doGet reads the request as a JSONObject already stored in the "req" request attribute, while
 * doPost parses the "req" form parameter as JSON text. Both choose one of three modes from
 * GeneralUtil (ADMP-integrated, ADAP-integrated or standalone), and that mode decides where the
 * login name, login id and impersonation credentials come from. Any exception is caught and
 * logged, so nothing further is written to the response.
 */
package com.calvodex.rmp.restore;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.FunctionalityModel;
import com.calvodex.rmp.licensing.ProductSubscriptionInfo;
import com.calvodex.rmp.licensing.SubscriptionModel;
import com.calvodex.rmp.recovery.RecoveryInitiator;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class Restore extends HttpServlet{

	/**
	 * Writes one of three answers: {"status":0} for an inactive domain, -1 or -2 when licensing
	 * refuses, otherwise the new operation id.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException, IOException {
		try {
			JSONObject reqParams = (JSONObject) req.getAttribute("req");
			Long domainId = reqParams.getLong("d");
			// A domain status of 0 ends the request before "comment" or "data" are read, and the
			// answer is a JSON object rather than a bare number.
			if(DomainSettings.getDomainStatus(domainId) == 0){
				JSONObject responseData = new JSONObject();
				responseData.put("status",0);
				resp.getWriter().println(responseData);
				return;
			}
			
			String comment = reqParams.get("comment").toString();
			JSONArray restoreData = reqParams.getJSONArray("data");
			// The licensing gate is skipped only when exactly one object is restored, so empty
			// arrays and batches are both checked. An exceeded object limit answers -2; a free
			// edition or an explicit false isRmpLicensed answers -1; a null isRmpLicensed does not
			// refuse on its own.
			if(restoreData.length() != 1){
				if(ProductSubscriptionInfo.isObjectLimitExceeded || ProductSubscriptionInfo.subscriptionType == EditionType.Free.ordinal() || (ProductSubscriptionInfo.isRmpLicensed != null && ! ProductSubscriptionInfo.isRmpLicensed)){
					int errorId = -1;
					if(ProductSubscriptionInfo.isObjectLimitExceeded){
						errorId = -2;
					}
					resp.setContentType("application/json;charset=utf-8");
					resp.getWriter().println(errorId);
					return;
				}
			}
			String loginName = null;
			HttpSession session = req.getSession();
			// Standalone mode reads LOGIN_NAME from the session; both integrated modes read
			// "username" and fall back to the request's user principal when it is absent.
			if(!com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADMP() && !com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADAP()){
				loginName = (String) session.getAttribute("LOGIN_NAME");
			}else{
				loginName = (String) session.getAttribute("username");
				if(loginName == null){
					loginName = req.getUserPrincipal().getName();
				}
			}
			// The response later prints recoveryOperationInfo.operationId only after StartRecovery
			// returns, so that field is read from this same object.
			OperationInfo recoveryOperationInfo = new OperationInfo(domainId,OperationType.Restore, loginName, StatusId.InitiatingRestore.value,-1l);
			// Client host and domain are recorded only when AuthUtil returns a credential. The
			// login id comes from SESSION_LOGIN_ID in ADMP mode but from ADAP_SESSION_LOGIN_ID in
			// ADAP mode, and a missing attribute throws on toString and ends in the catch.
			Credential credential = AuthUtil.getUserCredential();
			if(credential != null) {
				recoveryOperationInfo.clientIp = credential.getHostName();
				recoveryOperationInfo.loggedInUserDomainName = credential.getDomainName();
				if(com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADMP()){
					recoveryOperationInfo.sessionLoginName = loginName;
					recoveryOperationInfo.loginId = Long.parseLong(session.getAttribute("SESSION_LOGIN_ID").toString());
				}else if (com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADAP()){
					recoveryOperationInfo.sessionLoginName = loginName;
					recoveryOperationInfo.loginId = Long.parseLong(session.getAttribute("ADAP_SESSION_LOGIN_ID").toString());
				}
			}
			RecoveryInitiator initiator;
			// In ADMP mode LOGIN_ID is taken from ADMP_SESSION_LOGIN_ID, a different attribute
			// from the SESSION_LOGIN_ID used for the operation record and the database password
			// lookup. The password comes from the container session attribute when present,
			// otherwise from getPasswordFromDB.
			if(com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADMP()){
				JSONObject credsToBeImpersonated = new JSONObject();
				credsToBeImpersonated.put("LOGIN_ID",Long.parseLong(session.getAttribute("ADMP_SESSION_LOGIN_ID").toString()));
				credsToBeImpersonated.put("USER_NAME",loginName);
				if(session.getAttribute("org.apache.catalina.session.PASSWORD") == null){
					String password = getPasswordFromDB(Long.parseLong(session.getAttribute("SESSION_LOGIN_ID").toString()));
					credsToBeImpersonated.put("PASSWORD",password);
				}else{
					credsToBeImpersonated.put("PASSWORD", session.getAttribute("org.apache.catalina.session.PASSWORD"));
				}
				// DOMAIN_NAME falls back to the lower-case "domainname" session attribute when the
				// upper-case one is not set.
				if(session.getAttribute("DOMAIN_NAME") == null)
					credsToBeImpersonated.put("DOMAIN_NAME", session.getAttribute("domainname"));
				else
					credsToBeImpersonated.put("DOMAIN_NAME", session.getAttribute("DOMAIN_NAME"));
				initiator = new RecoveryInitiator(domainId, comment, restoreData, recoveryOperationInfo, credsToBeImpersonated);
			} else if(com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADAP()){
				JSONObject credsToBeImpersonated = new JSONObject();
				credsToBeImpersonated.put("LOGIN_ID",Long.parseLong(session.getAttribute("ADAP_SESSION_LOGIN_ID").toString()));
				credsToBeImpersonated.put("USER_NAME",loginName);
				if(session.getAttribute("org.apache.catalina.session.PASSWORD") != null){
					credsToBeImpersonated.put("PASSWORD", session.getAttribute("org.apache.catalina.session.PASSWORD"));
				}
				if(session.getAttribute("DOMAIN_NAME") == null)
					credsToBeImpersonated.put("DOMAIN_NAME", session.getAttribute("domainname"));
				else
					credsToBeImpersonated.put("DOMAIN_NAME", session.getAttribute("DOMAIN_NAME"));
				initiator = new RecoveryInitiator(domainId, comment, restoreData, recoveryOperationInfo, credsToBeImpersonated);
			} else{
				// Standalone mode uses the four-argument constructor and passes no credential
				// object.
				initiator = new RecoveryInitiator(domainId, comment, restoreData, recoveryOperationInfo);
			}
			initiator.StartRecovery();
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().println(recoveryOperationInfo.operationId);
		} catch (Exception e) {
			LogWriter.recovery.severe("Restore.doGet "+e);
		}
	}
	
	/**
	 * Follows the same steps as doGet, with different licensing rules and with optional
	 * credentials for a different account taken from the request.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) 
			throws ServletException, IOException {
		try {
			JSONObject reqParams = new JSONObject(req.getParameter("req"));
			Long domainId = reqParams.getLong("d");
			if(DomainSettings.getDomainStatus(domainId) == 0){
				JSONObject responseData = new JSONObject();
				responseData.put("status",0);
				resp.getWriter().println(responseData);
				return;
			}
			String comment = reqParams.get("comment").toString();
			JSONArray restoreData = reqParams.getJSONArray("data");
			// In integrated modes, a subscription without Restore refuses any request with -1. An
			// object count over the limit refuses only batches; -1 as subscribed count disables
			// the limit test. Example: 120 tracked against 100 subscribed refuses a two-object
			// restore but lets a single object through.
			if(com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADMP() || com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADAP()){
				Boolean isObjLimitExceeded = (ProductSubscriptionInfo.trackedObjectCt > ProductSubscriptionInfo.subscribedObjectCt && ProductSubscriptionInfo.subscribedObjectCt != -1);
				if((!SubscriptionModel.checkSubscription(FunctionalityModel.Restore)) || (isObjLimitExceeded && restoreData.length()>1)){
					resp.setContentType("application/json;charset=utf-8");
					resp.getWriter().println(-1);
					return;                 
				}
			}else{
				// Standalone mode refuses only when the subscription lacks Restore and more than
				// one object is requested, so a single-object restore proceeds either way.
				if(!SubscriptionModel.checkSubscription(FunctionalityModel.Restore) && restoreData.length()>1){
					resp.setContentType("application/json;charset=utf-8");
					resp.getWriter().println(-1);
					return;
				}
			}			
			HttpSession session = req.getSession();
			String loginName = null;
			if(!com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADMP() && !com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADAP()){
				loginName = (String) session.getAttribute("LOGIN_NAME");
			}else{
				loginName = (String) session.getAttribute("username");
				if(loginName == null){
					loginName = req.getUserPrincipal().getName();
				}
			}
			OperationInfo recoveryOperationInfo = new OperationInfo(domainId,OperationType.Restore, loginName, StatusId.InitiatingRestore.value,-1l);
			Credential credential = AuthUtil.getUserCredential();
			if(credential != null) {
				recoveryOperationInfo.clientIp = credential.getHostName();
				recoveryOperationInfo.loggedInUserDomainName = credential.getDomainName();
				if(com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADMP()){
					recoveryOperationInfo.sessionLoginName = loginName;
					recoveryOperationInfo.loginId = Long.parseLong(session.getAttribute("SESSION_LOGIN_ID").toString());
				}else if (com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADAP()){
					recoveryOperationInfo.sessionLoginName = loginName;
					recoveryOperationInfo.loginId = Long.parseLong(session.getAttribute("ADAP_SESSION_LOGIN_ID").toString());
				}
			}
			RecoveryInitiator initiator;
			if(com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADMP()){
				JSONObject credsToBeImpersonated = new JSONObject();
				credsToBeImpersonated.put("LOGIN_ID",Long.parseLong(session.getAttribute("ADMP_SESSION_LOGIN_ID").toString()));
				credsToBeImpersonated.put("USER_NAME",loginName);
				if(session.getAttribute("org.apache.catalina.session.PASSWORD") == null){
					String password = getPasswordFromDB(Long.parseLong(session.getAttribute("SESSION_LOGIN_ID").toString()));
					credsToBeImpersonated.put("PASSWORD",password);
				}else{
					credsToBeImpersonated.put("PASSWORD", session.getAttribute("org.apache.catalina.session.PASSWORD").toString());
				}
				// Unlike doGet, the domain name is stored as a string via toString, so it throws
				// when neither session attribute is set.
				credsToBeImpersonated.put("DOMAIN_NAME",(session.getAttribute("DOMAIN_NAME") == null ? session.getAttribute("domainname") : session.getAttribute("DOMAIN_NAME")).toString());
				// When the request sets useDefaultCreds to false, the supplied admin DN and
				// password go in as POPUPDN_NAME and POPUP_PASS. DOMAIN_NAME is replaced with the
				// domain's stored name, and the whole object is replaced by what
				// getPopupDomainNameByDNname returns. Without the flag, or with true, the session
				// credentials are kept.
				if(reqParams.has("useDefaultCreds") && !reqParams.getBoolean("useDefaultCreds")){
					credsToBeImpersonated.put("POPUPDN_NAME", reqParams.getString("admin"));
					credsToBeImpersonated.put("POPUP_PASS", reqParams.getString("password"));
					credsToBeImpersonated.put("DOMAIN_NAME", RMPDomainHandler.getDomainDetailsById(domainId).get("DOMAIN_NAME").toString());
					credsToBeImpersonated = RMPDomainHandler.getPopupDomainNameByDNname(credsToBeImpersonated);
				}
				initiator = new RecoveryInitiator(domainId, comment, restoreData, recoveryOperationInfo, credsToBeImpersonated);
			} else if(com.calvodex.rmp.util.GeneralUtil.isRMPIntegratedToADAP()){
				JSONObject credsToBeImpersonated = new JSONObject();
				credsToBeImpersonated.put("LOGIN_ID",Long.parseLong(session.getAttribute("ADAP_SESSION_LOGIN_ID").toString()));
				credsToBeImpersonated.put("USER_NAME",loginName);
				// As in doGet, ADAP mode leaves PASSWORD out when the session has none.
				if(session.getAttribute("org.apache.catalina.session.PASSWORD") != null)
					credsToBeImpersonated.put("PASSWORD", session.getAttribute("org.apache.catalina.session.PASSWORD").toString());
				credsToBeImpersonated.put("DOMAIN_NAME",(session.getAttribute("DOMAIN_NAME") == null ? session.getAttribute("domainname") : session.getAttribute("DOMAIN_NAME")).toString());
				if(reqParams.has("useDefaultCreds") && !reqParams.getBoolean("useDefaultCreds")){
					credsToBeImpersonated.put("POPUPDN_NAME", reqParams.getString("admin"));
					credsToBeImpersonated.put("POPUP_PASS", reqParams.getString("password"));
					credsToBeImpersonated.put("DOMAIN_NAME", RMPDomainHandler.getDomainDetailsById(domainId).get("DOMAIN_NAME").toString());
					credsToBeImpersonated = RMPDomainHandler.getPopupDomainNameByDNname(credsToBeImpersonated);
				}
				initiator = new RecoveryInitiator(domainId, comment, restoreData, recoveryOperationInfo, credsToBeImpersonated);
			} else{
				// Standalone mode here always passes a credential object. It stays empty unless
				// useDefaultCreds is false; then it holds the request's DN and password under
				// USER_DISTINGUISHED_NAME and PASSWORD and is replaced by what
				// getdomainNameByDNname returns.
				JSONObject credsToBeImpersonated = new JSONObject();
				if(reqParams.has("useDefaultCreds") && !reqParams.getBoolean("useDefaultCreds")){
					credsToBeImpersonated.put("USER_DISTINGUISHED_NAME", reqParams.getString("admin"));
					credsToBeImpersonated.put("PASSWORD", reqParams.getString("password"));
					credsToBeImpersonated.put("DOMAIN_NAME", RMPDomainHandler.getDomainDetailsById(domainId).get("DOMAIN_NAME").toString());
					credsToBeImpersonated = RMPDomainHandler.getdomainNameByDNname(credsToBeImpersonated);
				}
				initiator = new RecoveryInitiator(domainId, comment, restoreData, recoveryOperationInfo, credsToBeImpersonated);
			}
			initiator.StartRecovery();
			resp.setContentType("application/json;charset=utf-8");
			resp.getWriter().println(recoveryOperationInfo.operationId);
		} catch (Exception e) {
			LogWriter.recovery.severe("Restore.doGet "+e);			
		}
	}
	
	/**
	 * Looks up the stored ADMP_SESSION_LOGIN_PWD value for the given login id in
	 * ADMPUSERSPERSONAL. It returns null when the persistence layer returns no data object or when
	 * any exception occurs, which is logged at info level rather than severe.
	 */
	private String getPasswordFromDB(long loginId){
		String password = null;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADMPUSERSPERSONAL"));
			query.addSelectColumn(Column.getColumn("ADMPUSERSPERSONAL", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUSERSPERSONAL", "ADMP_SESSION_LOGIN_PWD"));
			Criteria criteria = new Criteria(Column.getColumn("ADMPUSERSPERSONAL", "LOGIN_ID"), loginId, 0);
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(dataObject != null){
				// Only the first matching row is read; any further rows for the same login id are
				// ignored.
				password = dataObject.getFirstRow("ADMPUSERSPERSONAL").get("ADMP_SESSION_LOGIN_PWD").toString();
			}
		} catch (Exception e) {
			LogWriter.recovery.info("Restore.getPasswordFromDB "+e);
		}
		return password;
	}
	
}
