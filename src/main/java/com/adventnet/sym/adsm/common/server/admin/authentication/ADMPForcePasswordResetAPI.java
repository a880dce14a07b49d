/*
 * Completes a forced password change for the user whose pending change is recorded in the session.
 * It checks that the submitted PARAMS JSON names that same user and domain, then hands the change
 * to ForcePasswordResetHandler. On success it runs the follow-up steps: the adapter hook, the
 * policy status, the session flags, the product-access parameters, optional token invalidation and
 * an audit entry. A PasswordException or other exception becomes an eSTATUS message, and the JSON
 * response is written at the end of every path. Callers share one instance through getInstance.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.PasswordException;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetAPI;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.PasswordResetAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPForcePasswordResetAPI extends ForcePasswordResetAPI{

    private static Logger out = Logger.getLogger(ADMPForcePasswordResetAPI.class.getName());
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile ADMPForcePasswordResetAPI instance = null;

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating one.
     */
    public static ADMPForcePasswordResetAPI getInstance() {
        if (ADMPForcePasswordResetAPI.instance == null) {
            synchronized (ADMPForcePasswordResetAPI.class) {
                if (ADMPForcePasswordResetAPI.instance == null) {
                    instance = new ADMPForcePasswordResetAPI();
                }
            }
        }
        return ADMPForcePasswordResetAPI.instance;
    }

    public void forceChangePassword(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject responseObject = new JSONObject();
        HttpSession session = request.getSession();
        // A missing attribute counts as false, so a session not flagged for a forced change skips
        // all work and gets an empty JSON object back.
        boolean forceLoginChangePassword = session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") != null ? (Boolean) session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false;

        try {
            String loginName = (String) session.getAttribute("FORCE_CHANGE_LOGIN_NAME");
            String domainName = (String) session.getAttribute("FORCE_CHANGE_DOMAIN_NAME");
            // The flag, login name and domain name must all be set; if any is missing, nothing
            // changes and the response is "{}".
            if (forceLoginChangePassword && loginName != null && domainName != null) {
                JSONObject userObject = new JSONObject(request.getParameter("PARAMS"));
                // The login name is compared ignoring case but the domain name exactly; for
                // example, session "jdoe" matches "JDoe", while session domain "corp" does not
                // match "CORP".
                if (loginName.equalsIgnoreCase(userObject.optString("LOGIN_NAME")) && domainName.equals(userObject.optString("DOMAIN_NAME"))) {
                    responseObject = ForcePasswordResetHandler.forceChangePassword(userObject, request);
                    // The follow-up steps run only when the handler's result carries the sSTATUS
                    // key; otherwise that result is sent back unchanged.
                    if (responseObject.has("sSTATUS")) {
                        PasswordResetAdapter passwordResetAdapter = (PasswordResetAdapter) ObjectFactory.getInstance().getImpl("PASSWORD_RESET_IMPL_CLASS", new boolean[0]);
                        passwordResetAdapter.postChangePassword(userObject);
                        PasswordPolicyHandler.setActivePasswordStatus(loginName, "System", domainName);
                        // Clearing the flag means a repeated call in the same session fails the
                        // check above and changes nothing.
                        session.removeAttribute("FORCE_LOGIN_CHANGE_PASSWORD");
                        session.setAttribute("CHANGE_PASSWORD_SUCCESS", true);

                        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                        String isPasswordChanged = ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED");

                        // These two parameters change only while the stored flag still reads
                        // "false".
                        if (isPasswordChanged.equals("false")) {
                            ADSMPersUtil.updateSyMParameter("IS_PASSWORD_CHANGED", "true");
                            ADSMPersUtil.updateLogonParameter("ACCESS_TO_PRODUCT_DISABLED", "false");
                        }

                        String defaultDomainName = DomainUtil.getDefaultDomain();
                        HashMap<String, String> policyMap = DeprovisionUtil.getResetPasswordPolicyMap(defaultDomainName);

                        // The policy is read for the default domain, not the user's domain; a
                        // missing or non-"true" value parses to false.
                        if (Boolean.valueOf(policyMap.get("invalidate_authtokens"))) {
                            // The class is loaded by name at run time. If loading or invoking
                            // fails, the generic catch adds eSTATUS to the same object that
                            // already holds sSTATUS.
                            Class TicketHandlerClass = Class.forName("com.adventnet.sym.adsm.mobilesso.TicketHandler");
                            Method invalidateTicketsMethod = TicketHandlerClass.getMethod("invalidateTickets", Long.class);
                            // Passes a null target because invalidateTickets is invoked as a
                            // static method.
                            invalidateTicketsMethod.invoke(null, loginId);
                        }

                        out.log(Level.INFO, rb.getString("admp.admin.gen_settgs.person.statmsg.successfully_updated_the_pwd"));

                        // The same login id is recorded as both the acting user and the target of
                        // the password-modified action.
                        AdminAuditUtil.saveAuditDetails(rb.getString(WorkFlowUtil.getFullName(loginId)), 30L, rb.getString(WorkFlowUtil.getFullName(loginId)), AdminAuditConstants.ACTION_PASSWORD_MODIFIED, loginId, loginId, new HashMap<>());

                    }
                }
            }
        } catch (PasswordException p) {
            // The PasswordException message is passed through as-is; any other exception gets the
            // localized generic failure text below.
            responseObject.put("eSTATUS", p.getMessage());
            out.log(Level.WARNING, "Exception in ForcePasswordResetAPI  : ", p);
        } catch (Exception e) {
            responseObject.put("eSTATUS", rb.getString("ads.admin.forcepasswordreset.message.fail"));
            out.log(Level.INFO, "Exception in ForcePasswordResetAPI  : ", e);
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }

}
