/*
 * Holds the key names under which converters read time zone, locale, date format, request, column
 * key and default arguments from the argument map.
 */
package com.calvodex.ads.fw.common.table.converter;

public final class ConversionConstants {
	public static final String CLIENT_TIMEZONE = "clienttimezone";
	public static final String CLIENT_LOCALE = "conversionLocale";
	public static final String DATE_FORMAT = "dateFormat";
	public static final Object DEFAULT_ARGS = "defaultargs";
	public static final String CLIENT_REQUEST = "clientRequest";
	public static final String KEY = "key";
}
