/*
 * Holds the details of one SSO ticket as public mutable fields that CookieSSOAuthenticator reads.
 * Numeric fields start at -1 and strings start empty. isValidTicket starts false, so a ticket
 * fails authentication until it is marked valid. isDomainAuthentication starts true, so the
 * ticket's domainName is used unless that flag is cleared.
 */
package com.calvodex.ads.fw.sso.cookie;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ticket {

    public Long userId 			= new Long(-1);
    public Long loginId			= new Long(-1);
    public String loginName		= "";
    public String domainName		= "";
    public JSONArray roles 	= new JSONArray();
    public Long localeId 		= new Long(-1);
    public String localeLanguage	= "";
    public String localeCountry	= "";
    public String ticket 		= "";
    public String applicationName	= "";
    public boolean isDomainAuthentication	= true;
    public boolean isValidTicket		= false;
    public boolean	isTwoFactorAuthenticated = false;
    public String serviceName		= "";
    public Long validUpTo		= new Long(-1);
    public String hostName		= "";
    public String ipAddress		= "";
    public JSONObject properties	= new JSONObject();

    /**
     * Lists the identity, locale, origin and ticket fields one per line for logging, leaving out
     * the three boolean flags.
     */
    public String toString(){
        return "\n\tUserId = " + userId +
            "\n\tLogin Id = " + loginId +
            "\n\tLogin Name = " + loginName +
            "\n\tDomain Name = " + domainName +
            "\n\tRoles = " + roles +
            "\n\tLocale Id = " + localeId +
            "\n\tLocale Lanugage = " + localeLanguage +
            "\n\tLocale Country = " + localeCountry +
            "\n\tHost Name = " + hostName +
            "\n\tIP Address = " + ipAddress +
            "\n\tService Name = " + serviceName +
            "\n\tApplication Name = " + applicationName + 
            "\n\tTicket = " + ticket + 
            "\n\tValid Up To = " + validUpTo +
            "\n\tOther Properties = " + properties;
    }
}
