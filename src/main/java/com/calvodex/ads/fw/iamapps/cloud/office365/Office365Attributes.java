/*
 * Ties the shared Attributes handling to the ADSIAMO365Attributes table by setting tableName.
 */
package com.calvodex.ads.fw.iamapps.cloud.office365;

import com.calvodex.ads.fw.iamapps.interfaces.Attributes;

public class Office365Attributes extends Attributes {
    
    public Office365Attributes() {
        tableName = "ADSIAMO365Attributes";
    }
}
