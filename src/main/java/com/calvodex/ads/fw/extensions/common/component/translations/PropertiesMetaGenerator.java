/*
 * Builds the module meta for a translations component by joining every key=value pair of the given
 * properties into one string and hashing it with SHA-256. The result holds a single item, keyed
 * "resource-uuid" and labelled "Translations". Any failure during hashing is rethrown as an
 * ExtensionException with an internal-error code.
 */
package com.calvodex.ads.fw.extensions.common.component.translations;

import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;

import java.util.Properties;
import java.util.logging.Logger;

public class PropertiesMetaGenerator {

    private static final Logger LOGGER = Logger.getLogger(PropertiesMetaGenerator.class.getName());

    private final Properties properties;

    public PropertiesMetaGenerator(Properties properties) {
        this.properties = properties;
    }

    /**
     * Creates a new meta object on each call. The hash changes whenever any key or value changes.
     */
    public ExtensionModuleMeta getExtensionModuleMeta() {
        ExtensionModuleMeta moduleMeta = new ExtensionModuleMeta();
        try {
            StringBuilder propertyString = new StringBuilder();
            // Pairs are appended back to back with no separator, in the order the property-name
            // set iterates; for example, a=1 and b=2 give "a=1b=2" before hashing.
            for (String key : properties.stringPropertyNames()) {
                propertyString.append(key).append("=").append(properties.getProperty(key));
            }
            String hashValue = ExtensionUtil.generateSHA256(propertyString.toString());
            moduleMeta.addItem("resource-uuid", hashValue, "Translations");
            return moduleMeta;
        } catch (Exception exception) {
            throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, exception);
        }
    }
}
