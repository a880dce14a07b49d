/*
 * Loads the license component map once, in a static initializer, through
 * CommonUtil.getLicenseComponents. If loading throws, the error is logged and components stays
 * null, so readers must handle null; alternateComponents always starts as an empty object.
 */
package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseComponents implements LicenseConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static JSONObject components = null;
    public static JSONObject alternateComponents = new JSONObject();

    static {
        try {
            components = CommonUtil.getLicenseComponents();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }
    }
}
