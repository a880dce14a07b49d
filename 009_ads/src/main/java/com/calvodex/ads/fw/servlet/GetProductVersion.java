/*
 * Answers a POST with a JSON object describing the running product. It includes name, version,
 * build, architecture, feature flags, database settings and the product sequence number, read from
 * product properties, persistence configuration and the sequence generator. On Windows installs
 * whose properties mark HA support, it also adds Windows service details. Any failure ends in the
 * logger and leaves the response body empty.
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class GetProductVersion extends HttpServlet {
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Invokes the servlet request
     *
     * @param request The HttpServletRequest object
     * @param response The HttpServletResponse object
     * @throws ServletException for any runtime exception
     * @throws IOException for any IO exceptions
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        JSONObject versionDetails = new JSONObject();
        try {
            try {
                Properties productDetails = CommonUtil.getProductDetails();
                versionDetails.put("PRODUCT_NAME", productDetails.getProperty("product.name"));
                versionDetails.put("PRODUCT_VERSION", productDetails.getProperty("product.version"));
                versionDetails.put("BUILD_NUMBER", productDetails.getProperty("product.build_number"));
                versionDetails.put("BUILD_ARCHITECTURE", productDetails.getProperty("product.processor_architecture"));
                versionDetails.put("ELASTICSEARCH_SUPPORTED", CommonUtil.getProductParamValue("ELASTICSEARCH_SUPPORTED"));
                // Defaults to the string "false", so the HA branch below stays off when the
                // property is absent.
                versionDetails.put("HA_SUPPORTED", productDetails.getProperty("product.ha_support", "false"));
                versionDetails.put("DB_TYPE", PersistenceInitializer.getConfigurationValue("DBName"));
                versionDetails.put("IS_BUNDLED_DB", PersistenceInitializer.getConfigurationValue("StartDBServer"));
                versionDetails.put("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
                // Boolean.valueOf is true only for "true" in any letter case, so values such as
                // "yes" or "1" count as not HA-enabled.
                Boolean isHAEnabled = Boolean.valueOf(versionDetails.optString("HA_SUPPORTED", "false"));
                if (isHAEnabled && CommonUtil.isWindows()) {
                    versionDetails.put("INSTALLED_AS_SERVICE", WrapperUtil.isInstalledAsService());
                    versionDetails.put("RUNNING_AS_SERVICE", WrapperManager.isLaunchedAsService());
                    // Failures in these lookups are only logged, so the response still goes out
                    // without the privilege flag. A failure in the two puts just above instead
                    // reaches the outer catch, and nothing is written.
                    try{
                        versionDetails.put("RUNNING_AS_SERVICE", WrapperManager.isLaunchedAsService());
                        versionDetails.put("SERVICE_ACCOUNT_PRIVILEGED", WrapperUtil.isRunningWithPrivilege(ADSNativeHandler.getDomainAdminsName()));
                    }catch(Exception ex){
                        // Here the name out still means the class logger, because the local writer
                        // of the same name is declared later in the outer try.
                        out.log(Level.INFO," Exception in getting service details"+ex.getMessage());
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(versionDetails);
            out.flush();
        } catch (Exception e) {
            // Here out is the class logger again, since the local writer's scope ends with the try
            // block.
            out.log(Level.INFO, " ",e);
        }
    }
}
