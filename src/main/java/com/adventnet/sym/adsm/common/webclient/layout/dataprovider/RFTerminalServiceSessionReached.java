/*
 * Supplies drop-down component 3 with the two choices for a reached terminal-service session
 * limit, disconnecting or terminating the session; calls for other component ids leave the
 * component untouched.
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

public class RFTerminalServiceSessionReached implements IDataProvider,
    FcLayoutRhsConstants {

    public void setDefaultValue(
        Hashtable dpValues, IComponent iComponent, int componentId,
        String domainName, AdventNetResourceBundle rb, Long loginId) {
        // component 3: drop-down list
        if (componentId == 3) {
            // Throws ClassCastException if component 3 is not an FcDropDown.
            FcDropDown fcDropDown = (FcDropDown) iComponent;

            ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();

            // Disconnected comes first and is built with true, so it is the preselected choice;
            // terminated is second and unselected. Both use the same localized text as value and
            // label.
            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.ts_reports.broken_time_out.session_disconnected"), rb
                    .getString("admp.reports.ts_reports.broken_time_out.session_disconnected"), true));

            fcOptionList.add(new FcOption(
                rb.getString("admp.reports.ts_reports.broken_time_out.session_terminated"), rb
                    .getString("admp.reports.ts_reports.broken_time_out.session_terminated"), false));
            fcDropDown.setFcOptionList(fcOptionList);
        }
    }

}
