/*
 * For component id 3, fills a dropdown with three group scope options. Each resource key is the
 * option value and its rb lookup is the label.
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

public class RFGroupScopeDataProvider implements FcLayoutRhsConstants, IDataProvider {

    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        if (componentId == 3) {
            FcDropDown fcDropDown = (FcDropDown) iComponent;
            // The stream keeps array order, so the options appear as domain local, global,
            // universal; toCollection(ArrayList::new) guarantees the ArrayList type the variable
            // needs.
            ArrayList<FcOption> fcOptionList = Arrays.stream(new String[]{"admp.reports.group_reports.group_scopes.domain_local", "admp.reports.group_reports.group_scopes.global", "admp.reports.group_reports.group_scopes.universal"})
                    .map(scope -> new FcOption(scope, rb.getString(scope), false))
                    .collect(Collectors.toCollection(ArrayList::new));
            // Every option is created unselected, so selecting index 0 afterwards leaves exactly
            // one default, domain local.
            fcOptionList.get(0).setIsSelected(true);
            fcDropDown.setFcOptionList(fcOptionList);
        }
    }

}
