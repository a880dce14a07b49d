/*
 * Defines the contract for setting a layout component's default value from an attributes table,
 * given the platform, domain name, resource bundle and template category id as context.
 */
package com.adventnet.sym.adsm.common.server.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.Hashtable;

public interface IDataProvider {

    public void setDefaultValue(Hashtable attributes, IComponent component, int platform, String domainName, AdventNetResourceBundle rb, Long tempCatId);
    
}
