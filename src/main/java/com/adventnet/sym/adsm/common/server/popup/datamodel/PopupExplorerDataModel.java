/*
 * A popup table model that treats a row as browsable when a chosen column's cell value, as a
 * string, is in the configured list of browsable types.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import java.util.ArrayList;

public class PopupExplorerDataModel extends PopupTableDataModel{

    private ArrayList<String> browsableTypes;
   
    public void setBrowsableTypes(ArrayList<String> browseTypes)
    {
        this.browsableTypes = browseTypes;
    }
    
    /**
     * setBrowsableTypes must be called first, and the cell must be non-null, or a
     * NullPointerException is thrown. Example: types ["container"] and a cell "container" give
     * true; a cell "user" gives false.
     */
    public Boolean isBrowsable(int row, int browseColID)
    {
        Boolean isBrowsable = false;
        String imageColumnType = getValueAt(row, browseColID).toString();
        if(browsableTypes.contains(imageColumnType))
        {
            isBrowsable = true;
        }
        return isBrowsable;
    }
    
}
