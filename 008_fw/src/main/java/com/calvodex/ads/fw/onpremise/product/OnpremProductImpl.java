/*
 * Supplies on-premise product behaviour through the ProductAdapter interface. The default locale
 * comes from product details, with a product parameter as fallback when the caller asks for it.
 * Demo mode is read from demo.conf in the conf folder under server.home and cached in a static
 * field. Translation hands keys back unchanged, and domain ids are not used for mapping AD sync
 * tables.
 */
package com.calvodex.ads.fw.onpremise.product;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnpremProductImpl implements ProductAdapter {
    /**
     * Cached demo flag shared by all instances; it stays null until demo.conf has been loaded, and
     * is left null when the file is absent, so later calls look for the file again.
     */
    private static Boolean isDemo                      = null;
    private static final Logger LOGGER  = Logger.getLogger(OnpremProductImpl.class.getName());

    @Override
    public Locale getDefaultLocale(boolean getFromProductParams) throws Exception {
        Properties productDetails = CommonUtil.getProductDetails();
        // A product.default_locale entry wins; the DEFAULT_LOCALE product parameter is read only
        // when that entry is absent and the caller passes true, otherwise null is returned.
        if (productDetails.containsKey("product.default_locale")) {
            return I18NUtil.getLocale(productDetails.getProperty("product.default_locale"));
        } else {
            if (getFromProductParams && CommonUtil.getProductParamValue("DEFAULT_LOCALE") != null) {
                return I18NUtil.getLocale(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
            } 
        }
        return null;
    }

    @Override
    public boolean isDemo() {
	try{
                if(isDemo != null) {
                        return isDemo;
                }
                Properties installProp = new Properties();
                File installFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "demo.conf");
                if (!installFile.exists()) {
                      return false;
                }
                installProp.load(new FileInputStream(installFile));
                // equalsIgnoreCase makes "TRUE" or "True" count as demo; any other value caches
                // false.
                isDemo = installProp.getProperty("demo.isDemo").equalsIgnoreCase("true");
                return isDemo;
        }
	catch(IOException e){
		LOGGER.log(Level.SEVERE, "Exception Occurred", e);
		return false;
	}
    }

    @Override
    public String getTranslatedText(String module, String key, Locale locale) throws Exception {
       // No lookup is done; the key itself is the displayed text.
       return key;
    }
   @Override
    public boolean useDomainIdForMappingADSyncTables() {
        return false;
    }

}
