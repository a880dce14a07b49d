/*
 * Makes the shared Attributes logic use the ADSIAMGoogleAttributes table by setting its inherited
 * tableName.
 */
package com.calvodex.ads.fw.iamapps.cloud.google;

import com.calvodex.ads.fw.iamapps.interfaces.Attributes;

public class GoogleAttributes extends Attributes {

    public GoogleAttributes() {
        super.tableName = "ADSIAMGoogleAttributes";
    }

}
