/*
 * Copies the JSON array stored under "waadLicenses" in dpValues into a license-selection
 * component, for component ids 69, 137 and 166 only.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADLicenseSelection;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

import org.json.JSONArray;

public class FcWAADLicenseSelectionDP implements IDataProvider, FcLayoutRhsConstants {

    public FcWAADLicenseSelectionDP() {

    }

    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
        // If the key is absent, nothing is set. A Hashtable cannot hold null values, so a present
        // key always yields a non-null value, but it must be a JSONArray or the cast throws.
        if ((componentId == 69 || componentId == 137 || componentId == 166) && dpValues.containsKey("waadLicenses")) {
            FcWAADLicenseSelection componentObj = (FcWAADLicenseSelection) iComponent;
            componentObj.setAccountSKUDetailsList((JSONArray) dpValues.get("waadLicenses"));
        }
    }

}
