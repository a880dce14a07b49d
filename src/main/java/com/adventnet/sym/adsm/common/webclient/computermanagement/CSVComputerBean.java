/*
 * Drives bulk computer creation from uploaded CSV data by preparing a CSVComputerListener and
 * handing it the rows to process. addComputer builds the listener on first use from session data
 * and the domain's default naming context. It then loads detail lists for two attribute sets under
 * the stored creation ID. One list is published to the request, and the other initialises the
 * listener before addComputers runs.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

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

/**
 * CSVComputerBean - class for creating computers in bulk from the uploaded CSV data
 * 
 */
public class CSVComputerBean extends CSVUserBean{ 
    /**
     * Creates and registers the listener, then gives it the resource bundle that matches the
     * request's locale.
     */
    public void initListener(Long loginID, Long[] actions, Hashtable domainVsActions,ArrayList groupList,HttpServletRequest request) {
        CSVComputerListener modifyUserListener = new CSVComputerListener(loginID, actions, domainVsActions,groupList);
        setListener(modifyUserListener);
        Locale locale = request.getLocale();
        modifyUserListener.rb = ResourceBundleMgr.getInstance().getBundle(locale);
    }
    public void addComputer(HttpServletRequest request) throws Exception {
        CSVComputerListener modifyUserListener = (CSVComputerListener)getListener();
        // A listener is built only when none is registered yet, so later calls on the same bean
        // reuse the login, action and group data captured the first time.
        if(modifyUserListener==null){
            HttpSession session = request.getSession();
            Long loginID = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domName = (String)get("domainName");
            // The configured values of the bean's domainName supply the default naming context,
            // which scopes the group list loaded next.
            Properties domProps = HDTDomainHandler.getConfiguredValues(domName,loginID);
            String defaultNamingContext = domProps.getProperty("DEFAULT_NAMING_CONTEXT");
            ArrayList groupList =  UserMgmtUtil.getGroupList(loginID,defaultNamingContext);
            ADMPAuthObject adminObj = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable domainVsActionMap = adminObj.getDomainActionMap();
            Long [] loginActionArray = adminObj.getActionArray();
            initListener(loginID,loginActionArray,domainVsActionMap,groupList,request);
            // The listener is read again after initListener so that the newly created one is used
            // below.
            modifyUserListener = (CSVComputerListener)getListener();
        }
        Long userCreationID = (Long)get("userCreationID");
        ArrayList<Hashtable> resultAttributeList = (ArrayList<Hashtable>)get("resultAttributeList");
        // Both lookups use the same creation ID and report ID and differ only in their attribute
        // list; this result-attribute list is only placed on the request.
        ArrayList<Hashtable> userDetailsList1 = AddUserHandler.getInstance().getUserDetailsList((Long)get("userCreationID"), resultAttributeList,-1,-1,null,modifyUserListener.getReportId());
        request.setAttribute("userDetailsList", userDetailsList1);
        ArrayList<Hashtable> attributeList = (ArrayList<Hashtable>)get("attributeList");
        ArrayList<Hashtable> userDetailsList = AddUserHandler.getInstance().getUserDetailsList((Long)get("userCreationID"), attributeList,-1,-1,null,modifyUserListener.getReportId());
        // The listener gets the rows, key attribute name and target container here, before
        // addComputers is called.
        modifyUserListener.init(userCreationID, (String)get("domainName"),
                userDetailsList, (String)get("keyLdapName"), (String)get("container"),attributeList,resultAttributeList);
        modifyUserListener.addComputers(request);
    }
}
