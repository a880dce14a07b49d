/*
 * Declares a product hook that returns its default Locale, given a flag.
 */
package com.calvodex.ads.fw.common.product;

import java.util.Locale;

public abstract interface ProductAdapter {
  
  public abstract Locale getDefaultLocale(boolean flag) throws Exception;
}
