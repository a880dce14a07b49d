/*
 * Records technician logons in the ADMPHDTLogonAudit table. updateLogonAudit builds a row either
 * from a JSON map (when no request is passed) or from login details plus the live request. It
 * inserts the row, stores the generated SESSION_KEY on the HTTP session, and then fills in the
 * parent session key through updateLogonAuditForCluster. failedLogonAudit packs a failed attempt
 * into JSON for ADMPHDTLogonAudit.updateLogonDetails, and updateTwoFactorFailedAudit writes a
 * failed two-factor row directly. The remaining helpers resolve a role-name string and map mode
 * constants to resource keys.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPHDTLogonAudit;
import com.adventnet.sym.adsm.common.server.admin.authentication.ticket.ADMPTicket;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class HDTLogonReportHandler {
	
	/**
	 * With request null, every value, including the HttpServletRequest stored under "request",
	 * comes from json; otherwise loginDetails and request supply them. Both paths then add login
	 * time, zero duration and the authentication method before inserting. Any exception is printed
	 * and swallowed, so audit failures never reach the caller.
	 */
	public static void updateLogonAudit(JSONObject json,HttpServletRequest request, JSONObject loginDetails) {
		try{     
				Row r = new Row("ADMPHDTLogonAudit");
				DataObject dataObj = DataAccess.constructDataObject();
				if(request==null){
					// -1 marks an unknown account and is kept unless json carries a different
					// userId.
					Long userId = -1L;
		     		if(json.has("userId")&& json.getLong("userId")!=-1l){
		     			userId = (Long)json.get("userId");
		     		}
					r.set("USER_ID",userId);
			     	r.set("TECHNICIAN_NAME",json.get("name"));
			     	if(json.has("fullName")){
			     		r.set("FULL_NAME",json.get("fullName"));
			     	}
			     	// The row is marked FAILED only when isSuccess is present and false; a missing
			     	// isSuccess is recorded as ACTIVE.
			     	if(json.has("isSuccess") && json.get("isSuccess").toString() != null && !(json.getBoolean("isSuccess"))) {
			     		r.set("MESSAGE",json.get("message"));
			     		r.set("LOGON_STATUS","FAILED");
			     		r.set("LOGON_ATTEMPT","FAILURE");
			     	} else {
			     		r.set("LOGON_STATUS","ACTIVE");
			     	}
			     	String domainFlatName = (String)json.get("domainName");
			     	String newdomainName = "";
			     	// A flat name that DomainHandler knows is stored as its DNS name; an unknown
			     	// name, such as the "-" placeholder, is stored as given whenever the lookup
			     	// returns an empty object.
			     	JSONObject domainDetails= DomainHandler.getDomainDetails(domainFlatName);
			     	if(domainDetails.length()!=0){
			     		newdomainName = domainDetails.getString("DOMAIN_DNS_NAME");
			     	}else{
			     		newdomainName = domainFlatName;
			     	}
			     	r.set("DOMAIN_NAME",newdomainName);
			     	HttpServletRequest req = (HttpServletRequest)json.get("request");
			     	// Prefers the session id the client sent; when there is none, getSession()
			     	// creates a session so the row still gets an id.
			     	String sessionId = req.getRequestedSessionId()==null?req.getSession().getId():req.getRequestedSessionId();
			     	r.set("SESSION_ID",sessionId);
			     	r.set("TECHNICIAN_TYPE",getRoleNameFromAccountId(userId));
			     	r.set("APPLICATION_HOST",AuthUtil.getLocalHostName());
			     	// When clustering is on, the client address comes from ClusterUtil instead of
			     	// the container's getRemoteHost.
			     	if (ClusterUtil.isClusteringEnabled()) {
			     		r.set("USER_HOST_NAME",ClusterUtil.getRemoteAddr(req));
			     	} else {			     	
			     		r.set("USER_HOST_NAME",req.getRemoteHost());
			     	}
				 }else{
				     r.set("USER_ID",loginDetails.get("userId"));
					 r.set("DOMAIN_NAME",loginDetails.get("domainName"));
				     r.set("TECHNICIAN_NAME",loginDetails.get("name"));
				     r.set("FULL_NAME",loginDetails.get("fullname"));
				     HttpSession session=request.getSession();
				     r.set("SESSION_ID",session.getId());
				     // The role string is computed from the same userId that was written to
				     // USER_ID, so loginDetails must hold it as a Long or the cast fails.
				     r.set("TECHNICIAN_TYPE",getRoleNameFromAccountId((Long) loginDetails.get("userId")));
				     r.set("APPLICATION_HOST",AuthUtil.getLocalHostName());
				     if (ClusterUtil.isClusteringEnabled()) {
				    	 r.set("USER_HOST_NAME",ClusterUtil.getRemoteAddr(request));
				     } else {					    	
				    	 r.set("USER_HOST_NAME",request.getRemoteHost());
				     }
				     r.set("LOGON_STATUS","ACTIVE");
				}     
                // LOGIN_TIME is epoch milliseconds, and DURATION always starts at zero.
                r.set("LOGIN_TIME",new Long(System.currentTimeMillis()));
                r.set("DURATION",new Long(0));
                if(request == null){
                	r.set("AUTHENTICATION_METHOD", json.get("authenticationMethod"));
                }else{
                	r.set("AUTHENTICATION_METHOD", request.getAttribute("authenticationMethod"));
                }
                dataObj.addRow(r);		     
				// add returns the persisted object with generated values, which is why SESSION_KEY
				// can only be read after this call.
				dataObj = AuthDBUtil.getPersistence("PurePersistence").add(dataObj);
			    Long sessionKey = (Long)dataObj.getFirstValue("ADMPHDTLogonAudit", "SESSION_KEY");
               	HttpServletRequest currRequest = request == null ? (HttpServletRequest)json.get("request") : request;
               	HttpSession session = currRequest.getSession();
               	session.setAttribute("sessionKey",sessionKey);
				// An SSO ticket kept in the session under CUSTOM_SSO_TICKET_DETAILS lets a
				// clustered logon link to the session that issued it; with no ticket, null is
				// passed.
				if (session.getAttribute("CUSTOM_SSO_TICKET_DETAILS") instanceof ADMPTicket) {
					updateLogonAuditForCluster((ADMPTicket)session.getAttribute("CUSTOM_SSO_TICKET_DETAILS"), sessionKey, dataObj);
				}
				else {
				 	updateLogonAuditForCluster(null, sessionKey, dataObj);	
				}	 	
        } catch (Exception e) {
			e.printStackTrace();
        }
    }
	
	/**
	 * Finds the inserted row by its SESSION_KEY and sets PARENT_SESSION_KEY. Without clustering,
	 * the parent key is the row's own key. With clustering, it is the ticket's generated session
	 * id parsed as a long when present, plus the current node name. For example, key 42 with
	 * ticket id "17" gives parent 17, and key 42 with no ticket gives 42. A non-numeric ticket id
	 * throws, which the caller's catch absorbs.
	 */
	private static void updateLogonAuditForCluster(ADMPTicket ticket, Long sessionKey, DataObject ADMPHDTLogonAuditDataObject) throws DataAccessException {
		Row sessionRow = ADMPHDTLogonAuditDataObject.getRow("ADMPHDTLogonAudit", new Criteria(new Column("ADMPHDTLogonAudit", "SESSION_KEY"), sessionKey, QueryConstants.EQUAL));
		if(ClusterUtil.isClusteringEnabled()) {
			Long parentSessionKey = sessionKey;
		    if (ticket!=null && ticket.getGeneratedSessionID()!=null) {
		    	parentSessionKey = Long.parseLong(ticket.getGeneratedSessionID());
		    }
			sessionRow.set("PARENT_SESSION_KEY", parentSessionKey);
			sessionRow.set("NODE_NAME", ClusterUtil.getCurrNodeName());
		} else {
			sessionRow.set("PARENT_SESSION_KEY",sessionKey);
		}
		ADMPHDTLogonAuditDataObject.updateRow(sessionRow);
		ADMPHDTLogonAuditDataObject = AuthDBUtil.getPersistence("PurePersistence").update(ADMPHDTLogonAuditDataObject);
	}
	
	/**
	 * A null domain becomes "-", and userId -1 with isSuccess false marks the attempt as a failure
	 * for an unknown account; errors are printed and swallowed.
	 */
	public static void failedLogonAudit(HttpServletRequest request,
			String loginName,String domainName, String authenticationMethod, String errorMessage) {
		try {
			if(domainName == null) {
				domainName = "-";
			}
			JSONObject prop =  new JSONObject();
			prop.put("userId",-1L);
			prop.put("authenticationMethod", authenticationMethod);
			prop.put("request",request);
			prop.put("name",loginName);
			prop.put("domainName",domainName);
			prop.put("isSuccess",false);
			prop.put("message",errorMessage);
			ADMPHDTLogonAudit.updateLogonDetails(prop);
		}catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
    /**
     * Writes a row only when isSuccess is false, and a null isSuccess fails on unboxing and lands
     * in the catch. Unlike updateLogonAudit, the session id is whatever the client sent (possibly
     * null), the host always comes from getRemoteHost even under clustering, and no parent session
     * key is set.
     */
    public static void updateTwoFactorFailedAudit(HttpServletRequest request,
			String loginName,String domainFlatName, String modeName, Boolean isSuccess, String statusMessage) {
		try {
			if(!isSuccess){
				Row r = new Row("ADMPHDTLogonAudit");
				DataObject dataObj = DataAccess.constructDataObject();
				Long userId = -1L;
				r.set("USER_ID",userId);
				r.set("TECHNICIAN_NAME",loginName);
			    r.set("MESSAGE", statusMessage);
			    r.set("LOGON_STATUS","FAILED");
			    r.set("LOGON_ATTEMPT","FAILURE");
			    String newdomainName = "";
		     	JSONObject domainDetails= DomainHandler.getDomainDetails(domainFlatName);
		     	if(domainDetails.length()!=0){
		     		newdomainName = domainDetails.getString("DOMAIN_DNS_NAME");
		     	}else{
		     		newdomainName = domainFlatName;
		     	}
		     	r.set("DOMAIN_NAME",newdomainName);
		     	r.set("SESSION_ID",request.getRequestedSessionId());
		     	// userId -1 is looked up like any account; when no roles match, the stored type is
		     	// "[]".
		     	r.set("TECHNICIAN_TYPE",getRoleNameFromAccountId(userId));
		     	r.set("APPLICATION_HOST",AuthUtil.getLocalHostName());
		     	r.set("USER_HOST_NAME",request.getRemoteHost());
                r.set("LOGIN_TIME",new Long(System.currentTimeMillis()));
                r.set("DURATION",new Long(0));
                // Stores a resource key, not a readable label; an unrecognised mode stores "".
                r.set("AUTHENTICATION_METHOD", getAuthMethodDisplayName(modeName));
                dataObj.addRow(r);
                dataObj = AuthDBUtil.getPersistence("PurePersistence").add(dataObj);
			    Long sessionKey = (Long)dataObj.getFirstValue("ADMPHDTLogonAudit", "SESSION_KEY");
               	HttpServletRequest newRequest = request ;
               	// getSession() creates a session if none exists, so the sessionKey attribute is
               	// always set after a successful insert.
               	HttpSession session = newRequest.getSession();
               	session.setAttribute("sessionKey",sessionKey);
			}
        } catch (Exception e) {
			e.printStackTrace();
        }
	}

	/**
	 * Resolves role names with two cached queries, first role IDs from AaaAuthorizedRole for the
	 * account, then names from AaaRole. The result is the list's toString, for example "[Admin,
	 * Operator]". On any error, the trace is printed and whatever names were gathered so far are
	 * returned, which may be "[]".
	 */
	public static String getRoleNameFromAccountId(Long accountId) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
		query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
		Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
		query.setCriteria(crit);
		ArrayList roleList = new ArrayList();
		ArrayList roleNameList = new ArrayList();
		try{
			DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
			Iterator it=dataObject.getRows("AaaAuthorizedRole");
			while(it.hasNext()){
				Row r = (Row) it.next();	
				roleList.add(r.get("ROLE_ID"));
			}
			query = new SelectQueryImpl(Table.getTable("AaaRole"));
			query.addSelectColumn(Column.getColumn("AaaRole", "*"));
			// IN over every role ID found, so an account with several roles yields all of their
			// names in one query.
			crit = new Criteria(Column.getColumn("AaaRole","ROLE_ID"),roleList.toArray(new Long[roleList.size()]),QueryConstants.IN);
			query.setCriteria(crit);
			dataObject = CommonUtil.getCachedPersistence().get(query);
			it=dataObject.getRows("AaaRole");
			while(it.hasNext()){
				Row r = (Row) it.next();	
				roleNameList.add(r.get("NAME"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return roleNameList.toString();
	}
	
	/**
	 * Maps a two-factor mode constant to the resource key for its login-method label. Any other
	 * value returns "", and a null modeName throws NullPointerException.
	 */
	public static String getAuthMethodDisplayName(String modeName) {
		if (modeName.equals("TFA_DUO_AUTHENTICATOR")) {
			return "admp.login.domain_name_duo_authentication";
		} else if (modeName.equals("TFA_GOOGLE_AUTHENTICATOR")) {
			return "admp.login.domain_name_google_authentication";
		} else if (modeName.equals("TFA_RSA_AUTHENTICATOR")) {
			return "admp.login.domain_name_rsa_authentication";
		} else if (modeName.equals("TFA_MAIL_AUTHENTICATOR")) {
			return "admp.login.domain_name_otp_authentication";
		} else if (modeName.equals("TFA_MS_AUTHENTICATOR")) {
			return "admp.login.domain_name_microsoft_authentication";
		} else if (modeName.equals("TFA_SMS_AUTHENTICATOR")) {
			return "admp.login.domain_name_sms_verification";
		}
		return "";
	}
	
	/**
	 * Uses the same six mode constants as getAuthMethodDisplayName but returns the keys for mode
	 * headings; unknown modes give "".
	 */
	public static String getTFAModeDisplayName(String modeName) {
		if (modeName.equals("TFA_DUO_AUTHENTICATOR")) {
			return "ads.login.tfa.tfa_duo_authenticator";
		} else if (modeName.equals("TFA_GOOGLE_AUTHENTICATOR")) {
			return "ads.login.tfa.tfa_google_authenticator";
		} else if (modeName.equals("TFA_RSA_AUTHENTICATOR")) {
			return "ads.login.tfa.rsa_verification_heading";
		} else if (modeName.equals("TFA_MAIL_AUTHENTICATOR")) {
			return "ads.login.tfa.email_verification_heading";
		} else if (modeName.equals("TFA_MS_AUTHENTICATOR")) {
			return "ads.login.tfa.tfa_ms_authenticator";
		} else if (modeName.equals("TFA_SMS_AUTHENTICATOR")) {
			return "ads.admin.logon_settings.tfa.sms_verification";
		}
		return "";
	}
}
