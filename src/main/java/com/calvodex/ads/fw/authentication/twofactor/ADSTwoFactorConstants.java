package com.calvodex.ads.fw.authentication.twofactor;

/**
 * Codes of two-factor authentication: the priority of a verification code mail, as the mail
 * settings store it (the X-Priority scale: 1 highest, 5 lowest; anything else is normal).
 */
public class ADSTwoFactorConstants {

    /**
     * Boxed Long: equals() against an Integer holding the same number is false.
     */
    public static final Long HIGH_PRIORITY_MAIL = 1L;

    public static final Long LOW_PRIORITY_MAIL = 5L;
}
