/*
 * Provides the tenant-settings actions as one shared instance: updating the Azure app, deleting a
 * tenant, setting or removing the service account, relinking AD attributes and domains, validating
 * a domain selection and testing network reachability. Every method returns null. All except
 * updateAzureApp write their JSON result to the response themselves; failures are reported as a
 * localized STATUS with ERROR true, or as eSTATUS. The state-changing actions check
 * ClientAuthorizationUtil.isAuthorized and demo mode first. After changing tenant or account data,
 * most of them reload FcIamAppsConfiguration and reset the cached IAM account details on the
 * session's ADMP_AUTH_OBJECT.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.client.admin.TenantSettings;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.integration.RMPIntegrationHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.util.Locale;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class O365TenantSettings extends TenantSettings {

    /**
     * volatile makes the reference written inside the lock visible to threads that read it outside
     * the lock, so they see a fully built instance.
     */
    private static volatile O365TenantSettings instance = null;
    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static O365TenantSettings getInstance() {
        if(instance == null) { 
             synchronized (O365TenantSettings.class) 
             { 
                if(instance == null) 
                { 
                    instance = new O365TenantSettings(); 
                } 
            }
        }
        return instance;
    }
    
    /**
     * Runs the base update first. It then maps the O365_ACCOUNT_ID value to its WAAD account id,
     * refreshes that domain's data with the session login id, and hands TENANT_NAME to
     * TenantConfigUtil. A non-numeric O365_ACCOUNT_ID throws NumberFormatException out of this
     * method, because nothing here catches it.
     */
    @Override
    public String updateAzureApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.updateAzureApp(request, response);
        Long OMPAccId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
        Long waadDomainId = O365MgmtHandler.getWaadAccountIDFromOMPValue(OMPAccId);
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        O365MgmtHandler.updateDomainData(waadDomainId,loginId);
        TenantConfigUtil.addTenantFromADMP(request.getParameter("TENANT_NAME"));
        return null;
    }

    /**
     * Replies with sSTATUS or eSTATUS, or with an empty object when the caller is unauthorized or
     * in demo mode. The IAM reload and auth reset after the try run in every one of these
     * outcomes.
     */
    public String deleteTenant(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject status = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        try {
            if(ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5273L)) && !CommonUtil.isDemo()) {
                Long tenantId = Long.parseLong(request.getParameter("tenantId"));
                // The WAAD tenant id is resolved from the OMP tenant id before any deletion step
                // runs, and is used to delete the risk score history first.
                Long waadAccountId=O365MgmtHandler.getWaadAccountIDFromOMPValue(tenantId);
                String waadTenantId = O365MgmtHandler.getWaadTenantId(waadAccountId);
                logger.log(Level.INFO, "deleting o365 risk assessment score history for waadTenantId :"+waadTenantId);
                RiskReportUtil.deleteRiskScoreHistroyEntries(waadTenantId);
                TenantConfigurationServer.deleteAccountIntegratedToADMP(tenantId);
                Boolean isDeleted = O365MgmtHandler.removeCredentialsFromDB(tenantId, null);
                if (isDeleted) {
                    // The layout cache is cleared only when the credentials were actually removed.
                    LayoutCache.getInstance().clear();
                    status.put("sSTATUS", rb.getString("aad.config.delete_tenant_success"));
                } else {
                    status.put("eSTATUS", rb.getString("aad.config.delete_tenant_failure"));
                }
            }
        } catch (Exception e) {
            // An exception in any step, including a non-numeric tenantId, replaces the reply with
            // the failure message. Steps that already ran are not undone.
            status.put("eSTATUS", rb.getString("aad.config.delete_tenant_failure"));
            e.printStackTrace();
        }
        FcIamAppsConfiguration.getInstance().reload();
        ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        authObj.resetIamAccountVsDetails();
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }

    /**
     * Checks the account against the directory before storing it. SERVICE_ACCOUNT is trimmed, and
     * ENVIRONMENT defaults to AzureCloud when absent. The IAM reload and auth reset run after any
     * Office365Handler result, but not when authentication fails or the request is refused.
     */
    public String updateServiceAccount(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try {
            if(ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5273L)) && !CommonUtil.isDemo()) {

                String serviceAccount = request.getParameter("SERVICE_ACCOUNT").trim();
                String serviceAccountPwd = request.getParameter("SERVICE_ACCOUNT_PWD");
                String tenant = request.getParameter("TENANT_NAME");
                String environment = request.getParameter("ENVIRONMENT");
                environment = environment == null ? "AzureCloud" : environment;

                /* Before updating service account, validate it with AAD server. */
                JSONObject authInfo = AzureADTenantConfiguration.authenticateUser(serviceAccount, serviceAccountPwd, environment, tenant);

                if (!authInfo.has("ERROR_CODE")) {
                    // The last argument is true when the authentication result contains
                    // IS_BASIC_AUTH_ACCOUNT, whatever its value.
                    String s = Office365Handler.updateServiceAccount(tenant, serviceAccount, serviceAccountPwd,authInfo.has("IS_BASIC_AUTH_ACCOUNT"));
                    // SUCCESS, ADDED and UPDATED, in any case, all count as success, and only then
                    // is the account stored locally with the environment and login id. Any other
                    // result is looked up as a resource key for the message.
                    if ("SUCCESS".equalsIgnoreCase(s) || "ADDED".equalsIgnoreCase(s) || "UPDATED".equalsIgnoreCase(s)) {
                        O365MgmtHandlerUtil.updateServiceAccount(tenant, serviceAccount, serviceAccountPwd, environment,loginId);
                        details.put("ERROR", false);
                        details.put("STATUS", rb.getString("aad.config.service_account.updated"));
                    } else {
                        details.put("ERROR", true);
                        details.put("STATUS", rb.getString(s));
                    }
                    FcIamAppsConfiguration.getInstance().reload();
                    ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                    authObj.resetIamAccountVsDetails();
                } else {
                    details.put("ERROR", true);
                    // The ERROR_MSG text from the authentication result is used as the resource
                    // key.
                    details.put("STATUS", rb.getString(authInfo.optString("ERROR_MSG",null)));
                    logger.log(Level.INFO, "Error Info: {0}",String.valueOf(authInfo));
                }
            } else {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString("ads.common.error.demo_mode"));
            }
        } catch(RestAPIException e) {
            if (e.getStatusCode() == 500) {
                details.put("ERROR", true);
                details.put("STATUS",rb.handleGetObject("o365.aad.config.network_cert_issue", new String[] {e.getMessage()}));
            }
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (Exception e) {
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("aad.config.service_account.error"));
            logger.log(Level.INFO, "Update Service Account", e);
        }
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * The guard writes the demo-mode reply itself and returns early. Otherwise the handler's
     * result decides the reply, and a non-SUCCESS result is looked up as a resource key.
     */
    public String deleteServiceAccount(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(AuthUtil.getUserCredential().getUserId());
        try {
            String tenant = request.getParameter("TENANT_NAME");
            if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5273L)) || CommonUtil.isDemo()) {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString("ads.common.error.demo_mode"));
                CommonUtil.setResponseText(response, details.toString());
                return null;
            }
            String status = Office365Handler.deleteServiceAccount(tenant);
            if ("SUCCESS".equalsIgnoreCase(status)) {
                details.put("ERROR", false);
                // The success status is set before the follow-up steps. If one of them throws, the
                // catch replaces it with the deletion error, though the handler-side deletion has
                // already happened.
                details.put("STATUS", rb.getString("aad.config.service_account.deleted"));
                // The separate RMP service account is removed only when the product is not
                // integrated.
                if (!ProductHandler.isIntegratedProduct) {
                    RMPIntegrationHandler.deleteServiceAccountForRMP(tenant);
                }
                // Clears WAAD_TENANT_ID and WAAD_TENANT_PASSWD on every
                // ADSMWAADDomainConfiguration row whose O365_TENANT matches the tenant name.
                UpdateQuery updateQuery = new UpdateQueryImpl("ADSMWAADDomainConfiguration");
                updateQuery.setUpdateColumn("WAAD_TENANT_ID",null);
                updateQuery.setUpdateColumn("WAAD_TENANT_PASSWD",null);
                updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration","O365_TENANT"),tenant,0));
                DataAccess.update(updateQuery);
            } else {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString(status));
            }
        } catch (Exception e) {
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("aad.config.service_account.deletion_error"));
            logger.log(Level.INFO, "Delete Service Account", e);
        }
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Uses a bundle for the request's locale, unlike the service-account methods, which use the
     * user's default bundle. An empty message from the update means success; any other value is a
     * resource key. The IAM reload and auth reset follow either result.
     */
    public String updateADLinkAttribute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(!CommonUtil.isDemo() && ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5273L))) {
                Long O365AccID = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
                Integer attribID = Integer.valueOf(request.getParameter("AD_ATTRIBUTE_SERVER"));
                // The OMP account id is mapped to the WAAD account id before the update.
                String message = O365MgmtHandlerUtil.updateO365ADLinkAttibute(O365MgmtHandler.getWaadAccountIDFromOMPValue(O365AccID),attribID,loginId);
                if(message.equals("")) {
                    details.put("ERROR", false);
                    details.put("STATUS", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                } else {
                    details.put("ERROR", true);
                    details.put("STATUS", rb.getString(message));
                }
                FcIamAppsConfiguration.getInstance().reload();
                ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                authObj.resetIamAccountVsDetails();
            } else {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString("ads.common.error.demo_mode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("admp.admin.m365_app_settings.update_account.error"));
        }
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Same flow as updateADLinkAttribute, except the OMP account id is passed directly, together
     * with the previous and the newly selected domain strings.
     */
    public String updateADDoaminLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(!CommonUtil.isDemo() && ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5273L))) {
                Long O365AccID = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
                String prevADDomainStr=request.getParameter("PREV_AD_DOAMAIN_STR");
                String ADDomainSelStr=request.getParameter("DOMAIN_SEL_STR");
                String message = O365MgmtHandlerUtil.updateO365ADLinkDetails(O365AccID,prevADDomainStr,ADDomainSelStr,loginId);
                if(message.equals("")) {
                    details.put("ERROR", false);
                    details.put("STATUS", rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                } else {
                    details.put("ERROR", true);
                    details.put("STATUS", rb.getString(message));
                }
                FcIamAppsConfiguration.getInstance().reload();
                ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                authObj.resetIamAccountVsDetails();
            } else {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString("ads.common.error.demo_mode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("admp.admin.m365_app_settings.update_account.error"));
        }
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Makes no authorization or demo-mode check. An empty result from checkDomainStatus gives
     * ERROR false and an empty STATUS; anything else is a resource key.
     */
    public String validateADDoaminLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject details = new JSONObject();
        Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Boolean isModify = Boolean.valueOf(Boolean.parseBoolean(request.getParameter("IS_ADDITION")));
            String selectedDomains=request.getParameter("SELECTED_DOMAINS");
            String message = O365MgmtHandlerUtil.checkDomainStatus(selectedDomains);
            if(message.equals("")) {
                details.put("ERROR", false);
                details.put("STATUS", "");
            } else {
                details.put("ERROR", true);
                details.put("STATUS", rb.getString(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
            details.put("ERROR", true);
            details.put("STATUS", rb.getString("admp.admin.m365_app_settings.update_account.error"));
        }
        CommonUtil.setResponseText(response, details.toString());
        return null;
    }

    /**
     * Tests with the proxy JSON from PROXY_SETTINGS when sent, otherwise with the stored proxy
     * settings. A RestAPIException adds eSTATUS and leaves HAS_CONNECTION false; HAS_CONNECTION is
     * present in every reply. Malformed PROXY_SETTINGS JSON is not caught here.
     */
    public String getConfigurationStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resp = new JSONObject();
        boolean hasConnection = false;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        try {
            if(request.getParameter("PROXY_SETTINGS")!=null){
                JSONObject proxy = new JSONObject(request.getParameter("PROXY_SETTINGS"));
                hasConnection = AzureADTenantConfiguration.testNetworkConnection(proxy);
            }
            else
            {
                hasConnection = AzureADTenantConfiguration.testNetworkConnection(ProxyHandler.getProxySettings());
            }
        } catch (RestAPIException e) {
            resp.put("eSTATUS", rb.handleGetObject("o365.aad.config.network_cert_issue", new String[] {e.getMessage()}));
        }
        resp.put("HAS_CONNECTION", hasConnection);
        // Written through the no-cache helper from the o365 util package, not through
        // setResponseText.
        com.calvodex.o365.server.util.CommonUtil.setNoCacheResponse(response, resp.toString());
        return null;
    }
}
