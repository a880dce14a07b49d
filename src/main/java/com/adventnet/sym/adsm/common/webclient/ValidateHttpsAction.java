/*
 * Prepares the login page, sending a session that already has a positive login id to home.do.
 * Otherwise it publishes login settings as request and application attributes and forwards to the
 * demo or normal login view. It also decides whether login offers only the built-in authentication
 * ("AAA") or domain authentication ("AD"), and stores that choice in the AuthType parameter when
 * it differs. checkForDuplicateDomain tells the page whether two configured domains share a flat
 * name.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterPolicyHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ValidateHttpsAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        	
        Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // A missing login id makes this unboxing comparison throw, and the empty catch turns
            // that into the not-logged-in path. A zero or negative id takes the same path.
            if (loginId > 0 ) {
                response.sendRedirect("home.do");
                return null;
            }
        } catch (Exception ex) {
        }
        ArrayList<Properties> domainList = null;

        try {
            ServletContext context = request.getSession().getServletContext();
            String isPasswordChanged = ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED");
            request.setAttribute("isPasswordChanged",isPasswordChanged);
            request.setAttribute("isServicePackApplied",CommonUtil.isServicePackApplied());
            String selectedTheme = ADSMPersUtil.getSyMParameter("THEME");
            // Theme and authType are stored on the ServletContext, so they are shared by every
            // session rather than kept per request.
            context.setAttribute("selectedTheme", selectedTheme);
            String noOfUsers = LicenseMgr.getInstance().getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
            String noOfRequesters = LicenseMgr.getInstance().getLicenseProperty("Workflow","NumberOfRequesters");
            if(noOfUsers == null) {
               noOfUsers = "0";
            }
            // The requester license property may read "false". That value and a missing value both
            // count as zero requesters.
            if(noOfRequesters == null || noOfRequesters.equalsIgnoreCase("false")) {
               noOfRequesters = "0";
            }
            domainList = DomainUtil.getConfiguredDomainsList();
            // Duplicates are checked before the built-in entry is appended below, so that entry
            // never takes part in the check.
            Boolean duplicateDomain = checkForDuplicateDomain(domainList);
            ArrayList<Hashtable> requesterPolicyCount = RequesterPolicyHandler.getAvailableActivePolicyList();
            String aType = null;
        String selfService = ADSMPersUtil.getSyMParameter("SelfService");

            // The result is AAA for a free edition, or for a standard license with no helpdesk
            // users and no requesters. Otherwise it is AD if anything needs domain login: an
            // active requester policy, self-service enabled with at least one domain, more than
            // one product user, any product group or requester, or CommonUtil's limited-license
            // check. With none of these it is still AAA.
            if(LicenseMgr.getInstance().isFreeEdition() || (noOfUsers.equals("0") && noOfRequesters.equals("0") && LicenseMgr.getInstance().isStandardLicense())) {
               aType = "AAA";
        	}else if(requesterPolicyCount.size() > 0 || ((selfService.equalsIgnoreCase("true")) && domainList.size() > 0) || (HelpdeskUtil.getADMPUsersCount() > 1) || (HelpdeskUtil.getADMPGroupsCount() > 0) || (HelpdeskUtil.getADMPRequestersCount() > 0) || CommonUtil.isLog360LimitedLicense()){
              aType = "AD";
             } else {
             	  aType = "AAA";
             	}
            String authType = ADSMPersUtil.getSyMParameter("AuthType");
            if(!(authType.equalsIgnoreCase(aType))){
                ADSMPersUtil.updateSyMParameter("AuthType", aType);
            }
            // This condition is the exact negation of the first AAA test above, so the built-in
            // authentication entry is offered whenever that test fails. Only in that case are
            // domainList and duplicateDomainName set on the request.
            if(!(LicenseMgr.getInstance().isFreeEdition()) && (!noOfUsers.equals("0") || !noOfRequesters.equals("0") || !LicenseMgr.getInstance().isStandardLicense())){
                Properties prop = new Properties();
                prop.put("DOMAIN_NAME","ADManager Plus Authentication");
                prop.put("DOMAIN_FLAT_NAME",rb.getString("admp.login.domain_name_admp_authentication"));
                domainList.add(prop);
                request.setAttribute("domainList", domainList);
                request.setAttribute("duplicateDomainName", duplicateDomain);

            }
            context.setAttribute("authType", aType);
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        // The demo check runs after all attributes are set, so both login views receive the same
        // data.
        if(CommonUtil.isDemo()) {
        	return mapping.findForward("demoLogin");
        }
        return mapping.findForward("loginPage");
    }

    /**
     * Returns true at the first entry whose DOMAIN_FLAT_NAME equals an earlier one, a
     * case-sensitive match. For example, CORP, LAB, CORP returns true at the third entry. Two
     * entries with no flat name also count as duplicates, and an empty list returns false.
     */
    public static Boolean checkForDuplicateDomain(ArrayList<Properties > domList) {
        ArrayList<String> domainFlatNames = new ArrayList<String>();
        for(int i=0;i<domList.size();i++) {
            if(domainFlatNames.contains(domList.get(i).get("DOMAIN_FLAT_NAME"))) {
               return true;
              }
            else {
              domainFlatNames.add((String)domList.get(i).get("DOMAIN_FLAT_NAME"));
              }
           }
        return false;
    }
}
