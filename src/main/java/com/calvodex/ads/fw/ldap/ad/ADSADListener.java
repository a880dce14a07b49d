/*
 * Re-exposes the common AD listener interface in this package without adding methods.
 */
package com.calvodex.ads.fw.ldap.ad;

public interface ADSADListener extends com.calvodex.ads.fw.common.ldap.ad.ADSADListener {
}
