/*
 * Holds shared SMS outcome codes; the SMPP provider marks an accepted submission with SMS_PENDING.
 */
package com.calvodex.ads.fw.sms;

public class SMSErrorHandler
{
    public static final String UNKNOWN_HOST_EXCEPTION = "00000001";
    public static final String UNEXPECTED_ERROR = "00000002";
    public static final String SMS_PENDING = "00000003";
    public static final int UNICODE_CHAR_LIMIT = 63;
}
