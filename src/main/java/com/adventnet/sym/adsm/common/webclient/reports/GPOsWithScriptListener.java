/*
 * Lists GPOs that have scripts configured. It reuses GPOListener setup, changes the report
 * description and adds gPCFileSysPath to the requested attributes before delegating to
 * ADHandlerGPO.getGPOsWithScript.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

public class GPOsWithScriptListener extends GPOListener
{
	/**
	 * Fills desc from the script-configured pattern, substituting the domain names.
	 */
	public void getDescription(Object[] domain)
	{
		reportLogger.log(Level.INFO,"getDescription");
		desc = MessageFormat.format(rb.getString ("admp.reports.gpo_reports.script_configured.reportdesc_script_configured_gpos_of_the_domains"),domain);
	}

	 /**
	  * gPCFileSysPath is appended to the caller's list before the call.
	  */
	 protected void doAction( String domainName , Long loginId, String objectGuids, ArrayList attributeList, NativeListener listener ) throws Exception
	    {
		 reportLogger.log( Level.INFO, "GPOSS : attributeList :"+attributeList );
		 attributeList.add("gPCFileSysPath");
		 ADHandlerGPO.getGPOsWithScript(domainName, loginId, attributeList, listener);
	    }

	
     
}
