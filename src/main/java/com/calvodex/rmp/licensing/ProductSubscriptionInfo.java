/*
 * Holds license state as mutable static fields shared across the process; SubscriptionModel reads
 * the edition, object counts and backup add-on flags from here.
 */
package com.calvodex.rmp.licensing;

import java.util.Date;

public class ProductSubscriptionInfo
{
    public static int subscriptionType;
    /**
     * A value of -1 here turns off the object-limit check.
     */
    public static int subscribedObjectCt;
    public static int trackedObjectCt;
    public static Boolean isRegistered;
    public static Date registeredDate;
    public static Date installedDate;
    public static int checkingPPM;
    public static int subscribedSocketCount;
    public static Boolean isRmpLicensed;
    public static boolean isObjectLimitExceeded = false;
    public static Boolean isADMPBackupAddon = false;
    public static Boolean isADAPBackupAddon = false;
}
