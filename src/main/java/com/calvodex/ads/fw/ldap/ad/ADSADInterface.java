package com.calvodex.ads.fw.ldap.ad;

import java.util.Properties;

/**
 * Looks up one attribute of a directory object: the value of ldapName on the object whose
 * matchLDAP attribute equals matchValue, in the domain the properties describe.
 */
public interface ADSADInterface {

    /**
     * matchLDAP and ldapName are LDAP attribute names; one value of ldapName is returned as a
     * string.
     */
    String getObjectValue(Properties properties, String matchLDAP, String matchValue, String ldapName);
}
