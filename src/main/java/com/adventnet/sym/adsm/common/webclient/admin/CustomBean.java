/*
 * A Struts dynamic validator form whose reset sets each of six named custom-detail properties to
 * false if the map already holds it. It then runs the superclass reset, printing the map before
 * and after.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;

public class CustomBean extends DynaValidatorForm
{
    @Override
    public void reset(final ActionMapping mapping, final HttpServletRequest request) {
    	final String[] cks = { "ADSMSecurityCustomDetails", "ADSMUserCustomDetails", "ADSMGroupCustomDetails", "ADSMComputerCustomDetails", "ADSMExchangeCustomDetails", "ADSMPolicyCustomDetails" };
        final Map map = this.getMap();
        System.out.println("initial map is : " + map);
        if (cks != null) {
            for (final String key : cks) {
                // Keys missing from the map are skipped, so only properties the form declares are
                // reset.
                if (map.containsKey(key)) {
                    map.put(key, false);
                }
            }
            super.reset(mapping, request);
        }
        System.out.println("final map is : " + map);
    }
}
