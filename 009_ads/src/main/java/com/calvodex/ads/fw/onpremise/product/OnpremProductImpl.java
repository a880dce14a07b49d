/*
 * Supplies the on-premise answers for the product adapter. The default locale comes from the
 * product details, or optionally from the DEFAULT_LOCALE product parameter. Demo status is read
 * once from conf/demo.conf under the server.home property and cached in a static field. Text
 * lookup returns the key unchanged.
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
   * Null until demo.conf has been read; once set, isDemo returns it without opening the file
   * again.
   */
  private static Boolean isDemo = null;
  private final static Logger LOGGER = Logger.getLogger(OnpremProductImpl.class.getName());

  @Override
  public Locale getDefaultLocale(boolean getFromProductParams) throws Exception {
    Properties productDetails = CommonUtil.getProductDetails();
    // The product details entry takes precedence over the DEFAULT_LOCALE parameter; with neither
    // available, null is returned.
    if (productDetails.containsKey("product.default_locale")) {
      return I18NUtil.getLocale(productDetails.getProperty("product.default_locale"));
    }
    if (getFromProductParams && (CommonUtil.getProductParamValue("DEFAULT_LOCALE") != null)) {
      return I18NUtil.getLocale(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
    }
    return null;
  }

  @Override
  public boolean isDemo() {
    try {
      if (isDemo != null) {
        return isDemo;
      }
      Properties installProp = new Properties();
      File installFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "demo.conf");
      // A missing file returns false without setting the cache, so each later call checks for the
      // file again.
      if (!installFile.exists()) {
        return false;
      }
      try (FileInputStream inputStream = new FileInputStream(installFile)) {
        installProp.load(inputStream);
      }
      isDemo = (installProp.getProperty("demo.isDemo").equalsIgnoreCase("true")) ? true : false;
      return isDemo;
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Exception Occurred", e);
    }
    return false;
  }

  @Override
  public String getTranslatedText(String module, String key, Locale locale) throws Exception {
    return key;
  }
}
