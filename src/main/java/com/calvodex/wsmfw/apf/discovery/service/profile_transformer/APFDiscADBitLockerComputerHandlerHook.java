/*
 * Turns Active Directory change rows into column values the same way its parent does, except that
 * the BITLOCKER_STATUS column always gets the fixed value "Enabled", whatever the row holds.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import org.json.JSONObject;

public class APFDiscADBitLockerComputerHandlerHook extends APFDiscADHandlerHook{

    @Override
    public Object getDBCustomizedValue(JSONObject changesRow, APFAttribute attributeProp, ApplicationConstants.APFEntityType entityType) throws APFDiscException {
        String tableColumnName = attributeProp.getAttributeColumnName();
        // Any other column, including UAC flags and OU names, goes through the parent's full
        // lookup.
        if(tableColumnName.equals("BITLOCKER_STATUS")) {
            return "Enabled";
        } else {
            return super.getDBCustomizedValue(changesRow, attributeProp, entityType);
        }
    }
}
