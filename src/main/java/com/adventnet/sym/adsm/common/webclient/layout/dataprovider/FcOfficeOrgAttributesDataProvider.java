/*
 * Specializes the organization-attributes data provider to the "OFFICE" column. The constructor
 * sets the column name, and setDefaultValue only forwards to the parent, so all default filling
 * happens there.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.Hashtable;

public class FcOfficeOrgAttributesDataProvider extends FcOrgAttributesDataProvider {
    public FcOfficeOrgAttributesDataProvider() {
        super();
        super.setColumnName("OFFICE");
    }
    @Override
    public void setDefaultValue(Hashtable dpValues,IComponent iComponent,int componentId,String domainName,AdventNetResourceBundle rb,Long loginId)
    {	super.setDefaultValue(dpValues,iComponent,componentId,domainName,rb,loginId);
    }
}
