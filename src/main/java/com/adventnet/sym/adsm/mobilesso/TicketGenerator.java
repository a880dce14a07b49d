/*
 * Issues login tickets. Each ticket gets a fresh random UUID and a Ticket record filled from a
 * credential, from either authenticator, or from plain login values. The authenticator overloads
 * copy their login values and hand them to the five-argument generateTicket. That method also
 * resolves the client type, client IP, generator identity, auth token name, expiry time and scopes
 * from the request. The last ticket id and record are kept in fields, so getTicketObject must be
 * called after a generateTicket call on the same instance.
 */
package com.adventnet.sym.adsm.mobilesso;

import com.adventnet.authentication.Credential;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticatorForMobile;
import com.adventnet.sym.adsm.common.server.admin.authentication.APIAuthenticationProcessor;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketGenerator 
{
	/**
	 * Replaced on every generateTicket call; the five-argument overload sets it to null when any
	 * step fails.
	 */
	private String ticketId;
	/**
	 * Holds the record from the most recent call, even one that failed partway through.
	 */
	private Ticket ticketObj;
	
	/**
	 * Builds a ticket from a servlet Credential. Any exception is only printed, so the id is still
	 * returned with a record that may be partly filled.
	 */
	public String generateTicket(HttpServletRequest req,Credential cred)
	{
		ticketId=UUID.randomUUID().toString();
		ticketObj=new Ticket(ticketId);
		try
		{
			String appName=CommonUtil.getProductName();
			String appDN=CommonUtil.getApplicationDomainName();
			ticketObj.userId=cred.getUserId();
			ticketObj.loginId=cred.getLoginId();
			ticketObj.loginName=cred.getLoginName();
			ticketObj.roles=new JSONArray(cred.getRoles());
			if(cred.getDomainName()!=null)			
			    ticketObj.domainName=cred.getDomainName();
			ticketObj.localeId=cred.getLocaleId();
			ticketObj.localeLanguage=cred.getUserLocale().getLanguage();
			ticketObj.localeCountry=cred.getUserLocale().getCountry();
			ticketObj.ticket=ticketId;
			ticketObj.applicationName=appName;
			ticketObj.hostName=cred.getHostName();
			ticketObj.ipAddress=req.getRemoteAddr();
			ticketObj.serviceName=cred.getServiceName();
			ticketObj.isValidTicket=true;			

			// Only an empty domain or the application's own domain clears the
			// domain-authentication flag; any other domain keeps the value Ticket starts with.
			if(ticketObj.domainName.equals("") || ticketObj.domainName.equals(appDN))
			{
				ticketObj.isDomainAuthentication=false;
			}
			ticketObj.setTimeGenerated(System.currentTimeMillis());
			String generatedFromProduct=req.getParameter("PRODUCT_NAME");
			ticketObj.setGeneratedFromProduct(generatedFromProduct);
		}catch(Exception e){e.printStackTrace();}
		return ticketId;	
	}
	
	/**
	 * Returns the record from the last generateTicket call, or null if none was made.
	 */
	public Ticket getTicketObject()
	{
		return ticketObj;
	}
	
	/**
	 * Copies login values from the authenticator, passing its service name as the host name
	 * argument. Any failure is printed and leaves the remaining values null before delegating.
	 */
	public String generateTicket(HttpServletRequest req,ADMPADAuthenticatorForMobile admpAuth)
	{
		Long loginId=null;
		String loginName=null;
		String hostName=null;
		String domainName=null;
		try
		{
			loginId=admpAuth.getLoginId();
			loginName=admpAuth.getLoginName();
			hostName=admpAuth.getServiceName();
			domainName=admpAuth.getDomainName();
		}catch(Exception e){e.printStackTrace();}
		return generateTicket(req,loginId,loginName,hostName,domainName);
	}
	/**
	 * Same extraction as the other authenticator overload, for the API authentication processor.
	 */
	public String generateTicket(HttpServletRequest req,APIAuthenticationProcessor admpAuth)
	{
		Long loginId=null;
		String loginName=null;
		String hostName=null;
		String domainName=null;
		try
		{
			loginId=admpAuth.getLoginId();
			loginName=admpAuth.getLoginName();
			hostName=admpAuth.getServiceName();
			domainName=admpAuth.getDomainName();
		}catch(Exception e){e.printStackTrace();}
		return generateTicket(req,loginId,loginName,hostName,domainName);
	}
	
	/**
	 * Returns the new ticket id, or null if any step throws, including a duplicate token name or
	 * an empty scope list.
	 */
	public String generateTicket(HttpServletRequest req,Long loginId,String loginName,String hostName,String domainName)
	{
	    ResourceBundleMgr.getInstance().getBundle();
		ticketId=UUID.randomUUID().toString();
		ticketObj=new Ticket(ticketId);
		try
		{
			String appName=CommonUtil.getProductName();
			String appDN=CommonUtil.getApplicationDomainName();
			ticketObj.loginId=loginId;
			ticketObj.loginName=loginName;
			ticketObj.localeLanguage=req.getLocale().getLanguage();
			ticketObj.localeCountry=req.getLocale().getCountry();
			ticketObj.ticket=ticketId;
			ticketObj.applicationName=appName;
			ticketObj.serviceName=hostName;
			ticketObj.isValidTicket=true;			

			// A null domain leaves the record's domain unchanged, and the comparison below then
			// reads that value.
			if(domainName!=null)			
			    ticketObj.domainName=domainName;
			
			if(ticketObj.domainName.equals("") || ticketObj.domainName.equals(appDN))
			{
				ticketObj.isDomainAuthentication=false;
			}
            
			String mobileType="";
            String isRestAPICall = (String)req.getAttribute("IS_REST_API_CALL");
            String userAgent = req.getHeader("user-agent");
            // The request attribute takes priority over the user agent. An exact agent match or an
            // HTTP-client agent means android, and anything else means iPhone.
            if(isRestAPICall != null && isRestAPICall.equals("true")){
                mobileType = "restAPI";
            }else if(userAgent != null && (userAgent.equals("ADMPAndroid") || userAgent.contains("Apache-HttpClient/UNAVAILABLE"))){
                mobileType = "android";
            }else{
                mobileType = "iPhone";
            }
			
			
			ticketObj.setMobileType(mobileType);
			
			// Prefer the first client address from the proxy header
			String ipAddress=req.getHeader("X-Forwarded-For");
			if(ipAddress!=null){
				// A forwarded list such as "a, b" keeps only "a", the first client in the chain.
				if(ipAddress.contains(","))
					ipAddress = ipAddress.split(",")[0];
			}else{
				ipAddress=req.getRemoteAddr();
			}
			ticketObj.setIpAddress(ipAddress);
			ticketObj.setTimeGenerated(System.currentTimeMillis());
			String generatedFromProduct=req.getParameter("PRODUCT_NAME");
			ticketObj.setGeneratedFromProduct(generatedFromProduct);
            
            // When no attribute names a separate generator, the ticket's own login counts as the
            // generator.
            Long generatorLoginId = (Long)req.getAttribute("GENERATOR_LOGIN_ID");
            if(generatorLoginId == null){
                generatorLoginId = loginId;
            }
            ticketObj.setGeneratorLoginId(generatorLoginId);
            String generatorLoginName = HelpdeskUtil.getLoginUserName(generatorLoginId); 
            ticketObj.setGeneratorName(generatorLoginName);
           
            // The literal label is replaced by the login's first helpdesk domain when one exists;
            // other non-null names are mapped through the stored domain details. The result only
            // feeds the policy lookup below, since the record's domain was set earlier.
            if("ADManager Plus Authentication".equals(domainName)){
                 if(!HDTDomainHandler.getDomainNamesList(loginId).isEmpty()){
                     domainName= HDTDomainHandler.getDomainNamesList(loginId).get(0);
                 }            
            }else if((domainName != null) && !(domainName.equals("ADManager Plus Authentication"))){
                Properties  domains = DomainUtil.getDomainDetails(domainName);
                domainName =  domains.getProperty("DOMAIN_NAME");
            }
            
            // A request parameter wins over an attribute of the same name.
            String authTokenName= req.getParameter("authTokenName")!=null ? req.getParameter("authTokenName") :(String) req.getAttribute("authTokenName");
            if((authTokenName == null) || (authTokenName.isEmpty())){
            // For token requests the name is product, server and the next count. For example,
            // product "P", server "s" and 2 existing names give "P-s-3".
            if(req.getRequestURI().contains("GetAuthToken")){
                 StringBuilder generatedAuthTokenName =new StringBuilder(generatedFromProduct);
                 generatedAuthTokenName.append("-" + req.getServerName()+"-");
                 Long count = AuthTokenUtil.authTokenNameCount(generatedAuthTokenName.toString())+1;
                 generatedAuthTokenName.append(count);
                 authTokenName= generatedAuthTokenName.toString();
            }else{
                // Masked form of the ticket id
                authTokenName=ticketId.substring(0,4)+"*********************"+ticketId.substring(31,36);
            }
            }else if(authTokenName.trim().isEmpty()){
                // A whitespace-only name also falls back to the masked id: the first 4 and last 5
                // of the 36 UUID characters.
                authTokenName=ticketId.substring(0,4)+"*********************"+ticketId.substring(31,36);
            }else{
                // A name the validator rejects aborts the whole ticket, and the caller gets a null
                // id.
                boolean authTokenNameCheck = AuthTokenUtil.isValidAuthTokenName(authTokenName);
                if(!authTokenNameCheck){
                    throw new Exception("An authtoken with the same name already exists");
                }
            
            }
			
            ticketObj.setAuthTokenName(authTokenName);
            
            String selectedExpiryTimeOption = req.getParameter("selectedExpiryTimeOption");
            String expirationTime = req.getParameter("expirationTime") != null ? req.getParameter("expirationTime") :(String) req.getAttribute("expirationTime"); 
            // With no option, an empty or absent expiration picks option 2 (days) and a given one
            // picks option 4 (epoch millis).
            if((selectedExpiryTimeOption == null ) && ((expirationTime == null) || (expirationTime.isEmpty()))){
                selectedExpiryTimeOption ="2";
            }else if((selectedExpiryTimeOption == null) && (expirationTime != null) ){
                selectedExpiryTimeOption ="4";
            }
            // The default length comes from the password policy's maxPwdAge. A value of 0 or less
            // falls back to 30, so under option 2 the ticket lasts 30 days.
            if((expirationTime == null) || (expirationTime.isEmpty())){
                Properties passProp = PolicyHandler.getPolicies(domainName,loginId);
                Integer maxPwdAge = new Integer(30);

                maxPwdAge = new Integer(passProp.getProperty("maxPwdAge"));
                if(maxPwdAge.intValue() <=0){
                    maxPwdAge = new Integer(30);
                }
                expirationTime = maxPwdAge.toString();
            }
            
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
                    // Options 0 to 2 add minutes, hours or days to now. Option 3 parses a
                    // yyyy/MM/dd date at end of day, and option 4 takes milliseconds as given. Any
                    // other option leaves the valid date unset.
                    switch(Integer.parseInt(selectedExpiryTimeOption)){
                        case 0:
                            c.add(Calendar.MINUTE, Integer.parseInt(expirationTime));
                            ticketObj.setValidDate(c.getTimeInMillis());
                            break;
                        case 1:
                            c.add(Calendar.HOUR, Integer.parseInt(expirationTime));
                            ticketObj.setValidDate(c.getTimeInMillis());
                            break;
                        case 2:
                            c.add(Calendar.DATE, Integer.parseInt(expirationTime));
                            ticketObj.setValidDate(c.getTimeInMillis());
                            break;
                        case 3:
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                            Date date1 = sdf.parse(expirationTime+" 23:59:59");
                            ticketObj.setValidDate(date1.getTime());
                            break;
                        case 4:
                            ticketObj.setValidDate(Long.parseLong(expirationTime));
                            break;
                    }
            String selectedScope = req.getParameter("scope") !=null ? req.getParameter("scope") :(String) req.getAttribute("scope");
            // With no scope given, the names of every scope not flagged isAllScope are joined with
            // commas, such as "a,b".
            if(selectedScope == null){
                selectedScope = "";
                JSONArray scopesObject = AuthTokenUtil.getAvailableScopeList();
                for(int i=0;i<scopesObject.length();i++){
                    JSONObject obj = scopesObject.getJSONObject(i);
                    if(!(Boolean)obj.get("isAllScope")){
                        if(selectedScope == ""){
                            selectedScope += obj.get("scopeName").toString();
                        }else{
                            selectedScope += "," + obj.get("scopeName").toString();
                        }
                    }
                }
            }
            ArrayList<Long> scopesList = AuthTokenUtil.getScopeId(selectedScope);
            // Scope names that resolve to no ids make the ticket fail.
            if(scopesList.isEmpty()){
                throw new Exception("Scope list is not valid");
            }
            ticketObj.setScopes(scopesList); 
		}catch(Exception e){e.printStackTrace();ticketId=null;}
		return ticketId;
		
	}
}
