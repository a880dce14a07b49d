/*
 * For component id 86, resets the Exchange Online mailbox policy component so that no policy is
 * chosen and names its policy table and column. It then loads the component's options from the
 * "exchOnlinePolicies" table, keyed by that policy table name.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcExchOnlineMailBoxPolicy;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcO365ProtocolSelectionDP implements IDataProvider,FcLayoutRhsConstants {

    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        if(componentId==86){
            FcExchOnlineMailBoxPolicy componentObj=(FcExchOnlineMailBoxPolicy)iComponent;
            componentObj.setDistinguishedName("");
            // The table name must be set before the lookup below, which reads it back through
            // getPolicyTableName to pick the option list.
            componentObj.setPolicyTableName("O365ProtocolSelection");
            componentObj.setPolicyColumnName("WAAD_DOMAIN_ID");

            // "exchOnlinePolicies" must be present, or the next get throws NullPointerException; a
            // table without an "O365ProtocolSelection" entry sets a null list.
            Hashtable policies = (Hashtable)dpValues.get("exchOnlinePolicies");
            ArrayList<FcOption> policyList = (ArrayList)policies.get(componentObj.getPolicyTableName());
            componentObj.setFcOptionList(policyList);
        }

    }
}
