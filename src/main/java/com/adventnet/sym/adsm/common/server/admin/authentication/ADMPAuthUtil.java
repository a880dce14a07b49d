/*
 * Static helpers for the login path. They classify mobile clients by User-Agent and gate them on
 * flags stored in ADSMLogonParams. They also map an authentication name to its domain name, read
 * two-factor provider modes, and keep the mobile login token cache in step across cluster nodes.
 * The two cache helpers work as a pair: addAuthDataToCache issues the token that
 * removeAuthDataFromCache later takes back. Every method that touches persistence or the cache
 * catches its own failures, prints them and returns a fallback (false, a possibly partial list, an
 * empty string or the issued token) instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADMPAuthUtil {
    public static final String ADMP_USER_OU_MAPPING_TABLE="ADMPUsersOUMapping";
    public static final String ADMP_USER_ROLE_MAPPING_TABLE="ADMPUsersRoleMapping";
    public static final String ADMP_USER_PROPS[]={"LOGIN_ID","NAME","FULL_NAME","DOMAINNAME","STATUS"};
    public static final String ADMP_ACTIONS_TABLE="ADMPActionDetails";
    public static final String TOTAL_METHODS_TABLE="ADMPTotalMethods";
    public static final String ADMP_ROLE_TABLE="ADMPRoles";
    public static final String ADMP_ROLE_PERMISSION_TABLE="ADMPRolePermissions";
    public static final String ADMP_TOTAL_TABS_TABLE="ADMPTotalTabs";
    public static final String ADMP_USER_PERSONAL_TABLE="ADMPUsersPersonal";
    public static final String OMP_USER_PERSONAL_TABLE="O365PersonalizeSettings";
    public static final String ADMP_USER_WAAD_ACCOUNT_MAPPING_TABLE="ADMPUsersWAADAccountMapping";
    public static final String ADMP_USER_WAAD_ACC_DETAILS_MAPPING_TABLE="ADMPUsersWAADAccDetailsMapping";
    public static final String ADMP_USER_LICENSE_SERVICE_MAPPING_TABLE="ADMPUsersWAADLicenseServiceMapping";
    public static final String ADMP_GROUP_WAAD_ACCOUNT_MAPPING_TABLE="ADMPGroupWAADAccountMapping";
    public static final String ADMP_GROUP_WAAD_ACC_DETAILS_MAPPING_TABLE="ADMPGroupWAADAccDetailsMapping";
    public static final String ADMP_GROUP_LICENSE_SERVICE_MAPPING_TABLE="ADMPGroupWAADLicenseServiceMapping";
    
    public static final String ADMP_LOGIN_ID="ADMP_LOGIN_ID";
    public static final String ADMP_ROLE_ID="ADMP_ROLE_ID";
    public static final String ACTION_ID="ACTION_ID";
    public static final String METHOD_ID="METHOD_ID";
    public static final Long ADMIN_LOGIN_ID= 1L;
    public static final Long ADMIN_ROLE_ID= 1L;//ROLE ID
    /**
     * Session timeout in seconds, as taken by HttpSession.setMaxInactiveInterval.
     * ADMPCustomSSOAuthenticator falls back to it when the user has no account settings and the
     * container interval is exactly 60.
     */
    public static final Integer DEFAULT_TIMEOUT= 1800;
    
    public static final String MODULE_DETAILS_COLUMNS [] ={"MODULE_ID","MODULE_NAME","MODULE_BASE_URL","MODULE_TAB_NAME"};
    public static final String TOTAL_METHODS_COLUMNS [] ={"METHOD_ID","METHOD_NAME","METHOD_ACTION_URL","METHOD_TO_CALL","METHOD_PARAMS","MODULE_ID",
        "SELECTION_STATUS"};
    public static final String ADMP_USER_LDAP_ATTRIBUTES[]={"sAMAccountName","givenName","sn","initials","mail","name","displayName"};
    
    /**
     * Decides whether the client may log in. An agent that is exactly "ADMPAndroid" needs
     * ALLOW_ACCESS_FROM_ANDROID, and any other agent containing "admp" in any letter case needs
     * ALLOW_ACCESS_FROM_IOS. All other agents, including a missing header, are allowed, and any
     * exception denies access.
     */
    public static boolean isMobileAccessAllowed(HttpServletRequest req)
    {
        String mobileType="";
        String userAgent = req.getHeader("user-agent");
        try
        {
            // The exact Android match must come first, because "ADMPAndroid" lowercased also
            // contains "admp" and would otherwise fall into the iOS branch.
            if(userAgent!=null && userAgent.equals("ADMPAndroid"))
            {
                return isAuthorized("ALLOW_ACCESS_FROM_ANDROID");
            }
            else if(userAgent!=null &&userAgent.toLowerCase().contains("admp"))
            {
                return isAuthorized("ALLOW_ACCESS_FROM_IOS");
            }
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Flags a request as mobile when the User-Agent is exactly "ADMPAndroid" or contains lowercase
     * "admp". Unlike isMobileAccessAllowed, this contains check is case-sensitive, so "ADMPiOS" is
     * gated as iOS there but is not flagged here.
     */
    public static boolean isMobileAuthentication(HttpServletRequest request)
            {
                boolean module = false;
                String userAgent = request.getHeader("user-agent");
                String source = request.getParameter("PRODUCT_NAME") != null ? request.getParameter("PRODUCT_NAME") : request.getParameter("source");

                if (userAgent != null && !userAgent.isEmpty() && 
                        (userAgent.equals("ADMPAndroid") || userAgent.contains("admp"))) { //No I18N
                    module = true;
                }
                return module;
    }
    
    /**
     * Null and the fixed local authentication names are returned unchanged because they name local
     * authentication rather than a domain. Any other name is looked up in the domain properties
     * and yields its DOMAIN_NAME, or an empty string when that property is absent.
     */
    public static String getDomainName(String name)
    {
        if((name == null) || ("ADManager Plus Authentication".equals(name)) || ("AD360 Authentication".equals(name)) || ("Log360 Authentication".equals(name)) || ("Product Authentication".equals(name)) || ("ADSelfService Plus Authentication".equals(name)))
        {
            return name;
        }

        Properties domainProp = DomainUtil.getDomainProperties(name);
        if(domainProp.getProperty("DOMAIN_NAME") != null)
        {
            return domainProp.getProperty("DOMAIN_NAME");
        }

        return "";
    }
    
    /**
     * Scans every ADSTFAProviderModes row and collects, in row order, the MODE_ID of each row
     * whose ENABLED flag is true. An empty table gives an empty list, and a failure partway
     * through returns the ids gathered so far.
     */
    public static List<Long> getEnabledTFAModes()
    {
        List<Long> enabledTFAModes=new ArrayList<>();
        try
        {
            DataObject dObj=CommonUtil.getPersistence().get("ADSTFAProviderModes",(Criteria)null);
            if(!dObj.isEmpty())
            {
                Iterator it=dObj.getRows("ADSTFAProviderModes");
                while(it.hasNext())
                {
                    Row providerRow=(Row)it.next();
                    Boolean isEnabled=(Boolean) providerRow.get("ENABLED");
                    if(isEnabled)
                    {
                        enabledTFAModes.add((Long)providerRow.get("MODE_ID"));
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return enabledTFAModes;
    }
    
    /**
     * Returns the MODE_NAME of the row with the given MODE_ID, or an empty string when no row
     * matches or the query fails.
     */
    public static String getTFAProviderName(Long modeId)
    {
        String providerName="";
        try
        {
            DataObject obj=CommonUtil.getPersistence().get("ADSTFAProviderModes",new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_ID"), modeId, 0));
            Row row=obj.getRow("ADSTFAProviderModes");
            if(row!=null)
            {
                providerName=(String)row.get("MODE_NAME");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return providerName;
    }
    
     /**
      * Issues a random UUID as a mobile session token and caches the auth data under it. With
      * clustering enabled, the pair is first broadcast as an ADD_TOKEN message so every node's
      * cache holds it too. The token is returned even if broadcasting or caching throws, so the
      * result does not prove the token was stored.
      */
     public static String addAuthDataToCache(JSONObject authData)
     {
         String sessionToken=UUID.randomUUID().toString();
         try
         {
             if(ClusterUtil.isClusteringEnabled())
             {
                 JSONObject clusterData=new JSONObject();
                 clusterData.put("operation", "ADD_TOKEN");
                 clusterData.put("token",sessionToken);
                 clusterData.put("authData",authData);
                 ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_MOBILE_LOGIN_CACHE", clusterData);
             }
             MobileLoginAuthCache.getInstance().addAuthDetailsMapping(sessionToken,authData);
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }
         return sessionToken;
     }
     
     /**
      * Mirror of addAuthDataToCache: it broadcasts REMOVE_TOKEN when clustering is enabled, then
      * drops the token from the local cache. Errors are printed and swallowed.
      */
     public static void removeAuthDataFromCache(String sessionToken)
     {
        
         try
         {
             if(ClusterUtil.isClusteringEnabled())
             {
                 JSONObject clusterData=new JSONObject();
                 clusterData.put("operation", "REMOVE_TOKEN");
                 clusterData.put("token",sessionToken);
                 ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_MOBILE_LOGIN_CACHE", clusterData);
             }
             MobileLoginAuthCache.getInstance().removeAuthData(sessionToken);
         }
         catch(Exception ex)
         {
            ex.printStackTrace();
         }  
     }
     
     /**
      * Returns true only when ADSMLogonParams has at least one row matching both the parameter
      * name and the value "true". No matching row, or a DataAccessException, means not authorized.
      */
     private static boolean isAuthorized(String param_name){
            Criteria crit = new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_NAME"),param_name,2);
            crit = crit.and(new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_VALUE"),"true",2));
            try {
                DataObject obj = CommonUtil.getPersistence().get("ADSMLogonParams", crit);
                if(obj.isEmpty()){
                    return false;
                }else{
                    return true;
                }
            } catch (DataAccessException ex) {
                ex.printStackTrace();
                return false;
            }
        }
    
}
