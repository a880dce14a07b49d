/*
 * Empty subclass that exposes the common I18NUtil under this package.
 */
package com.calvodex.ads.fw.i18n;

public class I18NUtil extends com.calvodex.ads.fw.common.i18n.I18NUtil{

}
