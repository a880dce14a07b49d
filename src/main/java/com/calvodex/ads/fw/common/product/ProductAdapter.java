/*
 * Declares what a product must supply: a default locale, a demo flag, translated text lookup,
 * database server status and change handling, and component startup handling.
 */
package com.calvodex.ads.fw.common.product;

import java.util.List;
import java.util.Locale;

public interface ProductAdapter {
	
	public Locale getDefaultLocale(boolean isNext) throws Exception;
	
	public boolean isDemo();
	
	public String getTranslatedText(String key, String BundleName, Locale locale) throws Exception;
	
	public boolean useDomainIdForMappingADSyncTables();
	
	public boolean isDBServerRunning();
	public void handleComponentStartup(List<String> components);
	public void changeDBServerPreProcess();
}
