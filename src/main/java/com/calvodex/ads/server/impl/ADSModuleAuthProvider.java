/*
 * Answers permission checks for reverse-proxy and two-factor settings from the SETTINGS section of
 * the actions allowed to the session's user. Both checks read the user's auth object from the
 * AUTH_OBJECT session attribute and look up one delegated level. They pass when that level is
 * WRITE or equals the requested scope, ignoring case.
 */
package com.calvodex.ads.server.impl;

import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authorization.ModuleAuthProvider;
import com.calvodex.ads.server.authentication.user.UserHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSModuleAuthProvider implements ModuleAuthProvider {

    @Override
    public boolean isReverseProxyConfigAllowed(HttpServletRequest request, String scope) throws Exception {
        HttpSession session = request.getSession();
        AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
        JSONObject authActions = UserHandler.getAllowedADSActions(authObject);

        String delegatedScope;
        String isPortBased = request.getParameter("IS_PORT_BASED");
        // Only the literal true, in any case, picks the port setting; a missing or other value
        // falls back to the context setting.
        if (isPortBased != null && isPortBased.equalsIgnoreCase("true")){
            delegatedScope = authActions.getJSONObject("SETTINGS").optString("REVERSE_PROXY_PORT");
        }else{
            delegatedScope = authActions.getJSONObject("SETTINGS").optString("REVERSE_PROXY_CONTEXT");
        }
        // Example: a stored READ passes for scope read but fails for scope WRITE. A missing
        // SETTINGS object throws to the caller.
        return delegatedScope.equalsIgnoreCase("WRITE") || delegatedScope.equalsIgnoreCase(scope);
    }

    @Override
    public boolean isTFAModeAllowed(HttpServletRequest request, String scope) throws Exception {
        HttpSession session = request.getSession();
        AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
        JSONObject authActions = UserHandler.getAllowedADSActions(authObject);

        String modeName = request.getParameter("TFA_MODE_NAME");
        String delegatedScope = authActions.getJSONObject("SETTINGS").optString(modeName);
        return delegatedScope.equalsIgnoreCase("WRITE") || delegatedScope.equalsIgnoreCase(scope);
    }
}
