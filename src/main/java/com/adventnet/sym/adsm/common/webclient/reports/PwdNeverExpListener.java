/*
 * Produces the password-never-expires report for a single container. doAction reads the domain
 * policy, both PSO lists and the domain functional level. It then runs the PSO-aware query for
 * Windows Server 2008 or 2008 R2 domains that have PSOs, runs the plain query when the maximum
 * password age is nonzero, and otherwise sets an explanatory error message.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

public class PwdNeverExpListener extends AbstractListener
{
    /**
     * Adds the four attributes that the queries need, and each one only when it is missing from
     * the caller's list.
     */
    @Override
    protected void checkAttributeList(ArrayList attribList)
    {
	if(!attribList.contains("userAccountControl"))
	    attribList.add("userAccountControl");
	if(!attribList.contains("distinguishedName"))
	    attribList.add("distinguishedName");
        if(!attribList.contains("msDS-ResultantPSO"))
	    attribList.add("msDS-ResultantPSO");
	if(!attribList.contains("pwdLastSet"))
	    attribList.add("pwdLastSet");		
    }
    
    @Override
    protected void  doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener li) throws Exception
    {    		
	Properties dompolicy = PolicyHandler.getPolicies(domainName,loginId);
	String domMaxPwdAge = dompolicy.getProperty("maxPwdAge");
        ArrayList psoList=PolicyHandler.getPSObjects(domainName);
        ArrayList pwdNevPsoList=PolicyHandler.getPwdNeverExpPSObjects(domainName);
        String domainFuncLevel = CommonUtil.getDomainFunctionalLevel(domainName,loginId);
        System.out.println("PwdNeverExp Listener - domainFuncLevel: "+domainFuncLevel);
        
        checkAttributeList(attributeList);
        
        // The branch is chosen by whether psoList has entries, but the call receives
        // pwdNevPsoList. maxPwdAge is passed as an int number of days, and parseInt throws if the
        // property is missing.
        if (domainFuncLevel !=null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")) && (psoList != null && !psoList.isEmpty()))
        {
            ADHandler.getPwdNeverExpireUsersForW2K8(domainName,loginId,distinguishedName,attributeList,pwdNevPsoList,Integer.parseInt(domMaxPwdAge),li); 
        }
        else if(domMaxPwdAge != null && !domMaxPwdAge.equals("0"))
        {            
            ADHandler.getPwdNeverExpireUsers(domainName,loginId,distinguishedName,attributeList,li); 	
        }
	else
	{		
            // Reached when the PSO path is not taken and maxPwdAge is missing or "0". No users are
            // queried in this case.
            errorMessage = rb.getString("client.reports.PwdNeverExpListener.since_the_domain_password_age_is_not_defined_all_users_in_the_domain_fall_under_password_never_expires");	
        }
    }	
}
