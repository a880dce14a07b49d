/*
 * Drives a CSV group import by lazily building a CSVGroupsListener and then feeding it values
 * stored on this bean. addGroups first checks for an existing listener. If there is none, it pulls
 * the login id and auth object from the session and the domain's naming context, loads the group
 * list, and calls initListener. It then builds two detail lists from the bean's stored attribute
 * lists, publishes one on the request, and initialises the listener before asking it to add the
 * groups. Exceptions are printed and swallowed, so callers get no failure signal.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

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

public class CSVGroupBean extends CSVUserBean
{

    /**
     * Constructor
     */
    public CSVGroupBean(){
    super();
    }


    /**
     * To init the Listener.
     *
     * @param  loginId is an userId
     * @param  actionids 
     * @param  resultSameIds domain vs action ids table
     * @param  groupList List of Groups
     * @param  request used for the locale of the resource bundle
     * @return  void
     */

    @Override
    public void initListener(Long loginId,Long[] actionids,Hashtable resultSameIds,ArrayList groupList,HttpServletRequest request){
	// The listener starts with the caller's action ids, its domain-to-action table and the group
	// list; "objectClass" is recorded on the bean alongside it.
	CSVGroupsListener group = new CSVGroupsListener(loginId,actionids,resultSameIds,groupList);
        set("objectClass","CSVGroupListener");
        setListener(group);
	// The bundle follows the request's locale and is set on the same object that was just stored
	// as the listener.
	group.rb = (ResourceBundleMgr.getInstance()).getBundle((request.getLocale()));
    }


    /**
     * To add the groups from the CSV.
     *
     * @param  request HttpServletRequest
     * @return  void
     */



    public void addGroups(HttpServletRequest request){
	try {
	CSVGroupsListener group = (CSVGroupsListener) getListener();

	// Only the first call on a bean builds the listener; later calls reuse it and skip the session
	// and domain lookups.
	if(group == null){
	HttpSession session = request.getSession();
	Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	String domainName =(String) get("domainName");
	Properties p = null;
	p = HDTDomainHandler.getConfiguredValues(domainName, loginId);
	// This naming context scopes which groups the group list lookup returns.
	String defaultNamingContext = p.getProperty("DEFAULT_NAMING_CONTEXT");
	ArrayList groupList = UserMgmtUtil.getGroupList(loginId,defaultNamingContext);
	ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
	Hashtable resultSameIds = authObject.getDomainActionMap();
	Long actionids[] = authObject.getActionArray();
	this.initListener(loginId,actionids,resultSameIds,groupList,request);
	// Read back from the bean because initListener stores the listener rather than returning it.
	group =(CSVGroupsListener) this.getListener();
	}

	Long userCreationID = (Long) get("userCreationID");

	ArrayList<Hashtable> resultAttributeList =(ArrayList) (get("resultAttributeList")); //No I18N
	// Both detail lookups pass -1, -1 and null unchanged and use the listener's report id.
	ArrayList resultAttributeHashList = AddUserHandler.getInstance().getUserDetailsList((Long)get("userCreationID"),resultAttributeList,-1,-1,null,group.getReportId()); //No I18N
	request.setAttribute("userDetailsList",resultAttributeHashList);

	ArrayList<Hashtable> userAttributeList =(ArrayList) (get("attributeList")); // No I18N
	ArrayList userAttributeHashList = AddUserHandler.getInstance().getUserDetailsList((Long)get("userCreationID"),userAttributeList,-1,-1,null,group.getReportId()); // No I18N

	// The group type table comes from a request attribute and is passed to the listener as is.
	Hashtable typeHashTable=(Hashtable) request.getAttribute("groupTypeProps");
	// init must run before addGroups so the listener has the domain, key, container and attribute
	// lists.
	group.init(userCreationID,(String) get("domainName"),userAttributeHashList,(String) get("keyLdapName"), (String) get("container"),typeHashTable,userAttributeList,resultAttributeList);
	group.addGroups(request);
	}catch (Exception ex){
	// Failures end here with only a printed stack trace.
	ex.printStackTrace();
	}
    }

}
