package com.calvodex.ads.fw.onpremise.resetpassword;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The forced password change a login flow starts by setting FORCE_LOGIN_CHANGE_PASSWORD,
 * FORCE_CHANGE_LOGIN_NAME and FORCE_CHANGE_DOMAIN_NAME in the session. Products extend it for
 * their own follow-up steps.
 */
public class ForcePasswordResetAPI {

    private static final Logger logger = Logger.getLogger(ForcePasswordResetAPI.class.getName());

    /**
     * Changes the password given in the PARAMS parameter (LOGIN_NAME, DOMAIN_NAME, OLD_PASSWORD,
     * NEW_PASSWORD) when it is that of the session's forced-change user, and writes the JSON
     * result (sSTATUS or eSTATUS). On success the product's post-change steps run and the session
     * is marked CHANGE_PASSWORD_SUCCESS for the next login pass.
     */
    public void forceChangePassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        JSONObject responseObject = new JSONObject();
        HttpSession session = request.getSession();
        // Only Boolean.TRUE counts; a missing attribute or any other value refuses the change.
        boolean forceLoginChangePassword = Boolean.TRUE.equals(session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD"));
        try {
            String loginName = (String) session.getAttribute("FORCE_CHANGE_LOGIN_NAME");
            String domainName = (String) session.getAttribute("FORCE_CHANGE_DOMAIN_NAME");
            // Without the forced-change session state, or when PARAMS names a user other than the
            // session's, nothing changes and an empty JSON object is written. The login name is
            // compared ignoring case, the domain exactly.
            if (forceLoginChangePassword && loginName != null && domainName != null) {
                JSONObject userObject = new JSONObject(request.getParameter("PARAMS"));
                if (loginName.equalsIgnoreCase(userObject.optString("LOGIN_NAME")) && domainName.equals(userObject.optString("DOMAIN_NAME"))) {
                    responseObject = ForcePasswordResetHandler.forceChangePassword(userObject, request);
                    if (responseObject.has("sSTATUS")) {
                        PasswordResetAdapter passwordResetAdapter = (PasswordResetAdapter) ObjectFactory.getInstance().getImpl("PASSWORD_RESET_IMPL_CLASS");
                        passwordResetAdapter.postChangePassword(userObject);
                        // With the flag gone, this session cannot force a change again;
                        // CHANGE_PASSWORD_SUCCESS tells the next login pass that the change was
                        // done.
                        session.removeAttribute("FORCE_LOGIN_CHANGE_PASSWORD");
                        session.setAttribute("CHANGE_PASSWORD_SUCCESS", true);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a change refused by the handler or missing PARAMS, answers
            // eSTATUS. A failure in the post-change steps adds eSTATUS next to sSTATUS and keeps
            // the session flag.
            responseObject.put("eSTATUS", rb.getString("ads.admin.forcepasswordreset.message.fail"));
            logger.log(Level.INFO, "Exception in ForcePasswordResetAPI : ", e);
        }
        CommonUtil.setResponseJSON(response, responseObject.toString());
    }
}
