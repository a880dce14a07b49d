/*
 * For component id 3, fills a dropdown with two group type options, security then distribution.
 * Each resource key is the option value and its rb lookup is the label.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.stream.Collectors;

public class RFGroupTypeDataProvider implements FcLayoutRhsConstants, IDataProvider {

    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        if (componentId == 3) {
            FcDropDown fcDropDown = (FcDropDown) iComponent;
            // Array order sets option order, and each option is created unselected before the
            // first is picked below.
            ArrayList<FcOption> fcOptionList = Arrays.stream(new String[]{"admp.reports.group_reports.group_scopes.security", "admp.reports.group_reports.group_scopes.distribution"})
                    .map(type -> new FcOption(type, rb.getString(type), false))
                    .collect(Collectors.toCollection(ArrayList::new));
            // Only index 0, security, is selected, so the dropdown starts with exactly one
            // default.
            fcOptionList.get(0).setIsSelected(true);
            fcDropDown.setFcOptionList(fcOptionList);
        }
    }

}
