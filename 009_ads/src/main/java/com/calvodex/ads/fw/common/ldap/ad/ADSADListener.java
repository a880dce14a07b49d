/*
 * Declares a callback that receives one row at a time as Properties and reports when it has
 * finished.
 */
package com.calvodex.ads.fw.common.ldap.ad;

import java.util.Properties;

public interface ADSADListener {
    void addRow(Properties group);
    boolean isCompleted();
}
