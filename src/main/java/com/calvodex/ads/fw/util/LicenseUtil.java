/*
 * Reads the license user type from the Wield singleton and falls back to "F" when it is null,
 * empty, or the read throws.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.tools.prevalent.Wield;

public class LicenseUtil {
    public static String getLicenseType() {
        String LicenseType= "";

        try {
            Wield wield = Wield.getInstance();
            LicenseType = wield.getUserType();
            
            if(LicenseType == null || LicenseType.equals(""))
            {
                LicenseType = "F";            
            }
        }catch (Exception e) {
            LicenseType = "F";
            e.printStackTrace();
        }
        return LicenseType;
    }
}
