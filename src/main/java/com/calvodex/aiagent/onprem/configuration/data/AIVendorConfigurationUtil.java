/*
 * Swaps the base URL in a vendor's properties file under server.home/conf/PlatformAI and hands
 * back the previous value, so a caller can write it back if later checks fail. Only AZURE has such
 * a file.
 */
package com.calvodex.aiagent.onprem.configuration.data;

import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.aiagent.common.configuration.constants.AIVendor;

import java.io.File;
import java.io.IOException;

public final class AIVendorConfigurationUtil {

    /**
     * Fixed at class load; if server.home is unset, the path starts with the text "null".
     */
    private static final String BASE_PATH = System.getProperty("server.home")+File.separator+"conf"+File.separator+"PlatformAI";
    private static final String AZURE_PROPERTY = BASE_PATH + File.separator + "azure_oai.properties";

    private AIVendorConfigurationUtil() {

    }

    private static String getPropertyPath(AIVendor vendor) {
        switch (vendor) {
            case AZURE:
                return AZURE_PROPERTY;
            default:
                throw new IllegalArgumentException("Invalid AI vendor: " + vendor);
        }
    }
    
    /**
     * With AZURE, old value A and endPoint B, the file ends up holding B and A is returned.
     * Calling again with A restores it. A null endPoint writes nothing and returns null.
     */
    public static String getEndpointUrlAndUpdate(AIVendor vendor, String endPoint) {
        String existingEndpoint = null;
        if (endPoint != null) {
            try {
                String propertyPath = getPropertyPath(vendor);
                existingEndpoint = PropertiesFileUtil.getPropertyValue(propertyPath, "api.base.url");
                PropertiesFileUtil.updateProperties(propertyPath, "api.base.url", endPoint);
            } catch (IOException e) {
                throw new RuntimeException("Exception while updating property file", e);
            } catch (IllegalArgumentException e) {
                // A vendor without a properties file is not an error here; nothing is written and
                // null is returned.
                return null;
            }
        }
        return existingEndpoint;
    }
}
