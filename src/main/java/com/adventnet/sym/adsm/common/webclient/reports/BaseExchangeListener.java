/*
 * Base for Exchange reports: it overwrites the first five management ids and adds two
 * delivery-permission attributes to the inherited attribute list.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import java.util.ArrayList;

public abstract class BaseExchangeListener extends AbstractListener {

    /**
     * Writes slots 0 to 4 of the inherited array in place, so the array must already hold at least
     * five elements.
     */
    public BaseExchangeListener() {
        mgmtIds[0]=5004;
        mgmtIds[1]=5144;
        mgmtIds[2]=5143;
        mgmtIds[3]=1006;
        mgmtIds[4]=5145;
    }

    @Override
    public ArrayList getAttributeList() {
        ArrayList attributeList = super.getAttributeList();
        attributeList.add("dLMemSubmitPerms");
        attributeList.add("dLMemRejectPerms");
        return attributeList;
    }
    
}
