/*
 * Reports GPOs linked to sites. getDescription fills a localised description with the selected
 * inputs. doAction logs the attribute list and asks ADHandlerGPO for site-linked GPOs of the
 * domain, passing the listener that receives each result.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Level;

public class SiteLinkedGPOListener extends GPOListener
{
    
    @Override
    public void getDescription(Object[] selectedInputs){
        this.desc= MessageFormat.format(rb.getString("admp.reports.gpo_reports.site_linked.reportdesc_site_linked_gpos_of_the_domains"), selectedInputs);        
    }
    @Override
    protected void doAction(String domain_name, Long custId, String containerName, ArrayList attribList, NativeListener listener) throws Exception {
        reportLogger.log(Level.INFO, "GPOSS : attributeList :"+attribList);
        ADHandlerGPO.getSiteLinkedGPOs(domain_name, custId, attribList, listener);
    }

}
