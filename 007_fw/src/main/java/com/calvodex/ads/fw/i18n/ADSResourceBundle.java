/*
 * Thin subclass of the common ADSResourceBundle whose three constructors pass their arguments
 * unchanged to the matching superclass constructors, either wrapping an existing bundle or loading
 * one by base name and locales.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class ADSResourceBundle extends com.calvodex.ads.fw.common.i18n.ADSResourceBundle{

  public ADSResourceBundle(com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb)
  {
    super( rb );
  }

  public ADSResourceBundle(String baseName, Locale locale,Locale defaultLocal)
  {
    super( baseName, locale, defaultLocal);
  }

  public ADSResourceBundle(String baseName, Locale locale,Locale defaultLocal, ResourceBundle parentRB)
  {
    super(baseName,locale,defaultLocal,parentRB);
  }
}
