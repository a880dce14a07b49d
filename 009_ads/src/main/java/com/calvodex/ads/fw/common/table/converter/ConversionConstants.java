/*
 * Holds string keys; the formatter uses three of them to label the time zone, locale and date
 * format handed to each converter.
 */
package com.calvodex.ads.fw.common.table.converter;

public final class ConversionConstants {

    public static final String CLIENT_TIMEZONE = "clienttimezone";
    public static final String CLIENT_LOCALE = "conversionLocale";
    public static final String DATE_FORMAT = "dateFormat";
    public static final Object DEFAULT_ARGS = "defaultargs";
    public static final String CLIENT_REQUEST = "clientRequest";

}
