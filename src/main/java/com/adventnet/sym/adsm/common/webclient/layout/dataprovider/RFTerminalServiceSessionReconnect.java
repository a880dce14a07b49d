/*
 * Fills drop-down component 3 with the two reconnection settings for a terminal-service session:
 * reconnect from any client, or only from the originating client. Other component ids are ignored.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class RFTerminalServiceSessionReconnect implements IDataProvider, FcLayoutRhsConstants {

    public void setDefaultValue(
        Hashtable dpValues, IComponent iComponent, int componentId,
        String domainName, AdventNetResourceBundle rb, Long loginId) {
        // component 3: drop-down list
        if (componentId == 3) {
            FcDropDown fcDropDown = (FcDropDown) iComponent;
            ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
            // Any client comes first and is the only option created with true, so it is the
            // default. The bundle string serves as both value and label, so the submitted value
            // depends on the language.
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.ts_reports.reconnection_settings.any_client"), rb
                    .getString("admp.reports.ts_reports.reconnection_settings.any_client"), true));
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.ts_reports.reconnection_settings.originating_client"), rb
                    .getString("admp.reports.ts_reports.reconnection_settings.originating_client"), false));
            // Assigns the two-item list to the drop-down as its options.
            fcDropDown.setFcOptionList(fcOptionList);
        }
    }
}
