/*
 * Keys that converters and formatters use in the shared per-row argument map.
 */
package com.calvodex.ads.fw.table.converter;

public final class ConversionConstants
{
  public static final String CLIENT_TIMEZONE        = "clienttimezone";
  public static final String CLIENT_LOCALE          = "conversionLocale";
  public static final Object DEFAULT_ARGS           = "defaultargs";
}
