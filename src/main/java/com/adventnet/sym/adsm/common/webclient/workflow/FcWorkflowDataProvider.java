package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.layout.LayoutDataProvider;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *  Class to provide a list of domains
 *  authorized for the given subcategory and action ids
 *  Called when fc advancedCombo or combo is used in layout
 *  with dataprovider being this class
 *  
 *  id/data attribute to this class will be the action
 *         whose domain list is to be retrieved
 */
public class FcWorkflowDataProvider extends LayoutDataProvider
{
    /**
     * Returns the list of authorized domains for the
     * given subcategory id.
     * Filters the list based on action/category id also
     * @param request
     * @param actionId action whose authorized domains are listed
     * @return list of authorized domains
     */
    public ArrayList<String> getAuthorizedDomainList(HttpServletRequest request,Long actionId)
    {
        // Defaults to subcategory 5 when the request carries no subCategoryId attribute.
        Integer subCategoryId = 5;
    	if(request.getAttribute("subCategoryId")!=null)
    	{
    		// The attribute must be an Integer, or this cast throws.
    		subCategoryId = (Integer)request.getAttribute("subCategoryId");
    	}
        HttpSession session = request.getSession(); 
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        ArrayList<String> domainNameList = WorkFlowUserHandler.getAuthorizedDomainList(loginId, subCategoryId, actionId);

        // Prefers the default domain as preselected value when it is authorized, else the first
        // listed domain; an empty list leaves defaultDomainName unchanged.
        String defaultDomain = DomainUtil.getDefaultDomain();
        if (domainNameList.contains(defaultDomain)) {
                defaultDomainName = defaultDomain;
        } else if (!domainNameList.isEmpty()) {
                defaultDomainName =  domainNameList.get(0);
        }

        return domainNameList;
    }
}
