/*
 * Reports that export auditing, PII masking and PII encryption are each always enabled.
 */
package com.adventnet.sym.adsm.common.server.admin;

public class PrivacyHandler
{
    public static boolean isExportAuditEnabled()
    {
        return Boolean.TRUE;
    }

    public static boolean isPIIMaskEnabled() {
        return Boolean.TRUE;
    }

    public static boolean isPIIEncryptEnabled(){
        return Boolean.TRUE;
    }
}
