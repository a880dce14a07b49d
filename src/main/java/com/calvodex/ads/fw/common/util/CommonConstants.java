/*
 * Holds shared string constants, among them the ADSClassLoader table and column names and the
 * module keys that ObjectFactory uses as MODULE_NAME values, cache keys and default-mapping keys.
 */
package com.calvodex.ads.fw.common.util;

public class CommonConstants {

    public static final String CONFIG_KEY_DEMO_ZUID = "demo.userId";
    public static final String CONFIG_KEY_DEMO_ZAAID = "demo.zaaid";
    public static final String ADS_CLASSLOADER = "ADSClassLoader";
    public static final String MODULE_NAME = "MODULE_NAME";
    public static final String IMPL_CLASS = "IMPL_CLASS";

    public static final String DB_IMPL_CLASS = "DB_IMPL_CLASS";

    public static final String LICENSE_EXPIRY_IMPL_CLASS = "LICENSE_EXPIRY_IMPL_CLASS";

    public static final String ROLE_IMPL_CLASS = "ROLE_IMPL_CLASS";

    public static final String NOTIFICATION_IMPL_CLASS = "NOTIFICATION_IMPL_CLASS";
}
