/*
 * Dispatch action whose list handler fills a user listing page. The domain comes from the domain
 * request parameter or, when that is absent, from the selected domain stored for the session's
 * login id. It then loads the domain list and a user list. The char parameter becomes a prefix
 * search and the text parameter a contains search; with neither, the plain user list is fetched.
 * Failures are printed and the list view is still shown.
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.security.webclient.util.UserMgmtUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class UserAction extends DispatchAction{

	public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)throws Exception{
		 HttpSession session=req.getSession();
		 Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		 String domainName = "";
		 Hashtable domainOUList = new Hashtable();
		 if( req.getParameter("domain") != null ){
		     domainName = req.getParameter("domain"); 
		 }else{
		     Properties selectedDomain = HDTDomainHandler.getSelectedDomain(loginId);
		    domainName = (String)selectedDomain.get("DOMAIN_NAME");
		 }
		req.setAttribute("ListingDomain",domainName);
	 	try{
		 	ArrayList domainList = DomainUtil.getDomainList();
		 	req.setAttribute("domainList",domainList);
			ArrayList userList = new ArrayList();
			// char takes precedence over text when both are sent; e.g. char=a searches a*.
			if(req.getParameter("char") != null ){
				String s=req.getParameter("char");
				s=s+"*";
				userList = UserMgmtUtil.searchUserList(domainName,s,domainOUList);
			}else if(req.getParameter("text") != null ){
				String s=req.getParameter("text");
				boolean flag = false;
				String searchText = "";
				// Any asterisk anywhere in the text counts as a wildcard the user wrote, so it is
				// passed unchanged; e.g. jo becomes *jo*, while j*o stays j*o.
				for(int i=0;i < s.length();i++){
					if(s.charAt(i)=='*'){
						flag = true;
					}					
				}
				if(flag){
					searchText = s;
				}else{
					searchText = "*"+s+"*";
				}
				userList = UserMgmtUtil.searchUserList(domainName,searchText,domainOUList);
			}else{
				userList = UserMgmtUtil.getUserList(domainName,domainOUList);
			} 		
			req.setAttribute("userList",userList);	
		}
		catch(Exception e){
			// domainList may already be set while userList is absent, yet the list forward is
			// still returned.
			e.printStackTrace();
		}
		return mapping.findForward("list");
	}
}
