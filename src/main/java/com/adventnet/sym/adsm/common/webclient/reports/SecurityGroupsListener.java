package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;

/** Listener implementation class for Security Groups.
 * @see com.adventnet.sym.adsm.common.webclient.reports.AbstractGroupListener
 */

public class SecurityGroupsListener extends AbstractGroupListener 
{
	/** 
	 * Makes sure the groupType attribute is part of the attribute list.
	 * @param attributeList list of selected attributes
	 */
	protected void checkAttributeList(ArrayList attributeList)
	{
		// groupType is added when missing so each returned group carries its type; the caller's
		// list is changed in place.
		if(!attributeList.contains("groupType")){
			attributeList.add("groupType");
		}
	}
	
	/** 
	 * Enables Synchronization equivalent to setSyncEnabled(true)
	 */
	public void setSyncEnabled()
    {
    	// Used by callers that have no flag to pass; it always turns sync on.
    	setSyncEnabled(true);
    }
	
	/** 
	 * Initiates the processing of Security Groups based on the given parameters.
	 * 
	 * @param domainName domain name
	 * @param loginId login id
	 * @param distinguishedName distinguished name of the search base
	 * @param attributeList selected attributes list
	 * @param allMembers boolean to include username, computername, etc... as members. 
	 * @param listener NativeListener instance
	 * @throws Exception if any error occurs
	 */
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, boolean allMembers, NativeListener listener) throws Exception
	{
		// The allMembers flag is passed through unchanged; all work is done in ADHandler, which
		// reports results to the listener.
		ADHandler.getSecurityGroups(domainName, loginId, distinguishedName, attributeList, allMembers, listener);
	}
}
