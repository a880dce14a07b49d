/*
 * Prepares and runs CSV-driven contact creation. A CSVContactListener is attached on demand, built
 * from the session's login id, the auth object's action map and ids, and the group list under the
 * domain's default naming context. Detail rows for the stored creation id are loaded twice. The
 * rows built from resultAttributeList go to the request for display. The rows built from
 * attributeList are handed to the listener's init before addContacts runs.
 */
package com.adventnet.sym.adsm.common.webclient.contacts;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserBean;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CSVContactBean extends CSVUserBean {

    /**
     * Creates a new instance of CSVContactBean
     */
    public CSVContactBean() {
    }

    /**
     * Sets the listener's resource bundle from the request locale right after creating it. Later
     * messages from that listener therefore follow the browser's language.
     */
    @Override
    public void initListener(Long loginId, Long[] ids, Hashtable domainVsIds, ArrayList groupList, HttpServletRequest request) {
        CSVContactListener listener = new CSVContactListener(loginId, ids, domainVsIds, groupList);
        setListener(listener);
        Locale locale = request.getLocale();
        listener.rb = ResourceBundleMgr.getInstance().getBundle(locale);
    }

    public void addContacts(HttpServletRequest request) {
        try {
            CSVContactListener listener = (CSVContactListener) getListener();
            // Lazy setup needs the session attributes ADMP_SESSION_LOGIN_ID and ADMP_AUTH_OBJECT.
            // If the auth object is missing, the resulting exception ends up in the catch below.
            if (listener == null) {
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                String domainName = (String) get("domainName");
                Properties p = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                String defaultNamingContext = p.getProperty("DEFAULT_NAMING_CONTEXT");
                // Groups are looked up under the DEFAULT_NAMING_CONTEXT configured for the bean's
                // domainName.
                ArrayList groupList = UserMgmtUtil.getGroupList(loginId, defaultNamingContext);
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                Hashtable domainVsIds = authObject.getDomainActionMap();
                Long[] ids = authObject.getActionArray();
                initListener(loginId, ids, domainVsIds, groupList, request);
                listener = (CSVContactListener) getListener();
            }
            Long userCreationID = (Long) get("userCreationID");
            ArrayList<Hashtable> attributeList = (ArrayList) get("resultAttributeList");
            // This first detail list is only placed on the request as userDetailsList. The
            // listener works from the second list, built from attributeList.
            ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList((Long) get("userCreationID"), attributeList, -1, -1, null, listener.getReportId());
            request.setAttribute("userDetailsList", userDetailsList);
            ArrayList<Hashtable> attributeList1 = (ArrayList) get("attributeList");
            ArrayList<Hashtable> userDetailsList1 = AddUserHandler.getInstance().getUserDetailsList((Long) get("userCreationID"), attributeList1, -1, -1, null, listener.getReportId());
            // init must run before addContacts. It gives the listener the creation id, domain, key
            // attribute, container and both attribute lists.
            listener.init(userCreationID, (String) get("domainName"), userDetailsList1, (String) get("keyLdapName"), (String) get("container"), attributeList1, attributeList);
            listener.addContacts(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
