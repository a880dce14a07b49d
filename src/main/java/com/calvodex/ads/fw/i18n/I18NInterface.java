/*
 * Declares the one operation for obtaining the administrator's locale, implemented by I18N.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Locale;

public interface I18NInterface {
	
	public Locale getAdminLocale() ;
}
