package com.adventnet.sym.adsm.common.webclient.transformers;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.HashMap;

/**
 * Interface to render cell values based on the implementation</br>
 */

public interface Transformers {

    /**
     * The value in the Database will be rendered by the implementation before it is presented in the view
     * @param rb instance of the resource bundle
     */
    public Object renderCell(AdventNetResourceBundle rb, String columnName, Object value, HashMap attributeProperties, HashMap inputValues, boolean isExport);
}
