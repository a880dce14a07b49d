/*
 * A group CSV action that reuses the user CSV action as is, adding only a constructor that
 * delegates to its parent.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.sym.adsm.common.webclient.csv.CSVUserAction;

public class CSVGroupAction extends CSVUserAction
{

    /**
     * Constructor
     */
    public CSVGroupAction(){
    super();
    }

}
