/*
 * Keys for the per-row additionalArgs map that formatters fill and converters read.
 */
package com.calvodex.ads.fw.common.table.converter;

public final class ConversionConstants
{
	public static final Object DEFAULT_ARGS = "defaultargs";
	public static final String CLIENT_TIMEZONE = "clienttimezone";
	public static final String CLIENT_LOCALE = "conversionLocale";
	public static final String DATE_FORMAT = "dateFormat";
}
