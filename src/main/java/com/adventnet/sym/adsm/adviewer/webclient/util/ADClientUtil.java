/*
 * Passes each icon lookup by type string straight to CommonIconUtil, returning its plain or tree
 * icon result unchanged.
 */
package com.adventnet.sym.adsm.adviewer.webclient.util;

import com.adventnet.sym.adsm.common.server.util.CommonIconUtil;

public class ADClientUtil
{
    public static String getIcon(String sType) {
        return CommonIconUtil.getIcon(sType);
    }
    
    public static String getTreeIcon(String sType) {
        return CommonIconUtil.getTreeIcon(sType);
    }
}
