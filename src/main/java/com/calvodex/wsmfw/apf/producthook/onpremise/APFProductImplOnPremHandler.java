/*
 * Looks up, once at class initialization, the product implementation registered under
 * APF_PRODUCT_IMPL and keeps it as the on-premise adapter.
 */
package com.calvodex.wsmfw.apf.producthook.onpremise;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFProductImplOnPremHandler extends APFProductImplHandler {

    private static final Logger LOGGER = Logger.getLogger(APFProductImplOnPremHandler.class.getName());
    private static final APFApplicationProductOnPremImpl ONPREM_PRODUCT_IMPL_ADAPTER;

    static {
        APFApplicationProductOnPremImpl apfOnPremApplicationProduct = null;
        try {
            apfOnPremApplicationProduct = (APFApplicationProductOnPremImpl) ObjectFactory.getInstance().getImpl("APF_PRODUCT_IMPL");
        } catch (Exception e) {
            // This also catches the ClassCastException from a registered object of another type,
            // and the adapter then stays null.
            LOGGER.log(Level.SEVERE, "Exception while initializing product impl class", e);
        } finally {
            // Assigning in finally sets the final field exactly once on every path.
            ONPREM_PRODUCT_IMPL_ADAPTER = apfOnPremApplicationProduct;
        }
    }
}
