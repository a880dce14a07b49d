/*
 * Answers requests about linked products: each public method reads request parameters or product
 * settings from JumpToHandler, checks servers or certificates, and writes a JSON or plain-text
 * reply straight into the response through CommonUtil.setResponseText. Every method returns null
 * rather than a forward name, because the body is already written. All requests share one instance
 * from getInstance, whose only field is the logger. Exceptions never leave a method; depending on
 * the method, the reply is then a partly built JSON value, the text "error", or nothing at all.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.calvodex.ads.fw.appspane.AppsPaneAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class JumpToAPI {

    /**
     * Logger.getLogger returns the same logger for the same name, so this shares "ADSLogger" with
     * any other code that asks for it by that name.
     */
    private Logger logger = Logger.getLogger("ADSLogger");

    /**
     * volatile makes the double-checked locking in getInstance work: a thread that sees a non-null
     * value also sees a fully built object.
     */
    private static volatile JumpToAPI instance = null;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private JumpToAPI() {

    }

    public static JumpToAPI getInstance() {
        // The check outside the lock skips synchronization once the instance exists.
        if (instance == null) { // if singleton instance not initialized
            // synchronize instantiation code
            synchronized (JumpToAPI.class) {
                // Checked again under the lock because two threads can both pass the outer check;
                // only the first to get the lock creates the object.
                if (instance == null) { // double-checking assertion
                    instance = new JumpToAPI();
                }
            }
        }
        return instance; // return singleton instance
    }

    /**
     * Builds a JSON array of the integrated products, each marked up or down with a localized
     * tooltip, and writes it as the reply.
     */
    public String checkServerAvailability(HttpServletRequest request,
            HttpServletResponse response) {
        // Each key is a product, and each value is that product's settings object, which is
        // changed in place below.
        JSONObject connectionSettings = JumpToHandler
                .getProductSettingsWPC(request);// Fetching all the available
                                                // product settings
        JSONArray integratedProducts = new JSONArray();
        // Both values are reused across loop turns, but each branch sets both before they are
        // stored, so no product inherits a stale status.
        String arrowClass = null; // returns the css class
        String toolTipMsg = null; // Displays tooltip alert message
        try {
            ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
            Iterator itr = connectionSettings.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                // Only settings that have an IS_INTEGRATED key, whatever its value, are checked
                // and listed. If any value is not an object, getJSONObject throws, the loop stops,
                // and only the products already added are sent.
                JSONObject settings = connectionSettings.getJSONObject(key); // Fetching
                                                                             // the
                                                                             // values
                                                                             // from
                                                                             // the
                                                                             // key
                if (settings.has("IS_INTEGRATED")) {
                    try {
                        // Any exception from the check counts as down. A normal return counts as
                        // up.
                        JumpToHandler.testConnection(settings, false);// Testing
                                                                      // the
                                                                      // connection.
                                                                      // Throws
                                                                      // exception
                                                                      // if
                                                                      // connection
                                                                      // or url
                                                                      // is
                                                                      // invalid
                        arrowClass = "adsServerUp";
                        toolTipMsg = i18n
                                .getString("ads.admin.integration_settings.server_up");
                    }
                    catch (Exception e) {
                        arrowClass = "adsServerDown";
                        toolTipMsg = i18n
                                .getString("ads.admin.integration_settings.server_down");
                    }
                    // The stored DISPLAY_NAME is used as a resource key, and its localized text
                    // replaces it.
                    settings.put("DISPLAY_NAME",
                            i18n.getString(settings
                                    .getString("DISPLAY_NAME")));// Pulls
                                                                 // the
                                                                 // I18N
                                                                 // Value
                    settings.put("SERVER_STATUS", arrowClass);
                    settings.put("TOOL_TIP", toolTipMsg);
                    // getString throws if URL or TARGET is missing. The outer catch then ends the
                    // loop, but the products added before it are still sent.
                    settings.put("LINK",
                            settings.getString("URL"));
                    settings.put("TARGET",
                            settings.getString("TARGET"));
                    integratedProducts.put(settings);
                }
            }
        }
        catch (Exception e) {
            // Logged only at FINE, so a broken settings entry is silent at default levels.
            logger.log(Level.FINE, " ", e);
        }
        // Written even after a failure, so the client always gets an array, possibly empty.
        CommonUtil.setResponseText(response, integratedProducts.toString());
        return null;
    }

    /**
     * Reports how the named product's server looks from this page: CSS classes for the alert and
     * icon, plus a localized message when a problem is found. The current product itself, or a
     * missing PRODUCT_NAME (which throws inside the try), yields "{}".
     */
    public String getServerStatus(HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject productStatus = new JSONObject();
        try {
            if (!request
                    .getParameter("PRODUCT_NAME")
                    .equalsIgnoreCase(CommonUtil.getProductName())) {
                ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
                String productURL = CommonUtil.getProductURL(request
                        .getParameter("PRODUCT_NAME"));
                // An unreachable server gets the danger classes and the "unable to service"
                // message, and no further checks.
                if (!JumpToHandler.testConnection(productURL)) {
                    productStatus
                            .put("SERVER_STATUS",
                                    "status-alert mini-status-alert status-alert-danger");
                    productStatus.put("SERVER_STATUS_ICON",
                            "fw-common-icon fw-icn-status-alert-danger");
                    productStatus
                            .put("SERVER_STATUS_MSG",
                                    i18n.getString("ads.home.layout.container.server_unable_to_service"));
                }
                else {
                    // A reachable server gets the warning classes first. A message is added only
                    // if a protocol or certificate problem is found below, so a server with no
                    // problems gets classes but no SERVER_STATUS_MSG.
                    productStatus
                            .put("SERVER_STATUS",
                                    "status-alert mini-status-alert status-alert-warning");
                    productStatus.put("SERVER_STATUS_ICON",
                            "fw-common-icon fw-icn-status-alert-warning");
                    // The parent URL is the URL of this request, i.e. the page the product link
                    // would sit on.
                    URL parent = new URL(request.getRequestURL().toString());
                    URL child = new URL(productURL);
                    parent.getHost();
                    String parentProtocol = parent.getProtocol();
                    String childHost = child.getHost();
                    String childProtocol = child.getProtocol();

                    // When the ReverseProxy header parses as true, the scheme comes from
                    // ReverseProxyScheme instead. If that header is absent, parentProtocol becomes
                    // null, the comparison below throws, and the reply keeps only the warning
                    // classes.
                    if (Boolean.parseBoolean(request
                            .getHeader("ReverseProxy"))) {
                        parentProtocol = request
                                .getHeader("ReverseProxyScheme");
                    }
                    // An HTTPS page linking to an HTTP product gets the mismatch_protocol message,
                    // with {0} set to the product URL and {1} to its tag name.
                    if (parentProtocol
                            .equalsIgnoreCase("HTTPS")
                            && childProtocol
                                    .equalsIgnoreCase("HTTP")) {
                        String tagName = CommonUtil
                                .getProductTagName(CommonUtil
                                        .getProductId(request
                                                .getParameter("PRODUCT_NAME")));
                        productStatus
                                .put("SERVER_STATUS_MSG",
                                        MessageFormat
                                                .format(i18n.getString("ads.admin.integration_settings.message.mismatch_protocol"),
                                                        child.toString(),
                                                        tagName));
                    }
                    else if (childProtocol
                            .equalsIgnoreCase("HTTPS")) {
                        // Reached only for HTTPS products when the page is not HTTPS-to-HTTP. The
                        // certificate details supply the CN, the host names and, if present, an
                        // EXCEPTION resource key.
                        JSONObject certDetails = TrustStoreUtil
                                .getCertificateDetails(child.toString());
                        // Any CN starting with "*." counts as a wildcard, and the host-name check
                        // is skipped. For example, CN "*.example.com" passes for any childHost.
                        boolean isWildCardCertificate = certDetails.getString(
                                "CN").startsWith("*.") ? true
                                : false;
                        ArrayList<String> certHostNames = JumpToHandler
                                .getCertificateHostNames(certDetails);

                        // If the CN is not a wildcard, the product's host must be among the names
                        // that getCertificateHostNames collects from the certificate.
                        if (isWildCardCertificate
                                || JumpToHandler.checkHostName(certHostNames,
                                        childHost)) {
                            // The EXCEPTION value is itself a resource key, formatted with the
                            // same two arguments as the other messages.
                            if (certDetails.has("EXCEPTION")) {
                                String tagName = CommonUtil
                                        .getProductTagName(CommonUtil
                                                .getProductId(request
                                                        .getParameter("PRODUCT_NAME")));
                                productStatus
                                        .put("SERVER_STATUS_MSG",
                                                MessageFormat
                                                        .format(i18n.getString(certDetails
                                                                .getString("EXCEPTION")),
                                                                child.toString(),
                                                                tagName));
                            }
                        }
                        else {
                            // A non-wildcard certificate that does not list the product's host
                            // gets the mismatch_certificate_name message.
                            String tagName = CommonUtil
                                    .getProductTagName(CommonUtil
                                            .getProductId(request
                                                    .getParameter("PRODUCT_NAME")));
                            productStatus
                                    .put("SERVER_STATUS_MSG",
                                            MessageFormat
                                                    .format(i18n.getString("ads.admin.integration_settings.message.mismatch_certificate_name"),
                                                            child.toString(),
                                                            tagName));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Only the message is logged, at INFO. The reply still goes out with whatever was set
            // before the failure.
            logger.log(Level.INFO, "Exception in getServerStatus :"
                    + e.getMessage());
        }
        CommonUtil.setResponseText(response, productStatus.toString());
        return null;
    }

    /**
     * Replies "success" only when JumpToHandler reports the URL parameter reachable. A false
     * result or any exception replies "error".
     */
    public String testConnection(HttpServletRequest request,
            HttpServletResponse response) {
        String url = request.getParameter("URL");
        try {
            if (JumpToHandler.testConnection(url)) {
                CommonUtil.setResponseText(response, "success");
                return null;
            }
        }
        catch (Exception e) {
            logger.log(Level.FINE, " ", e);
        }
        CommonUtil.setResponseText(response, "error");
        return null;
    }

    public String getIntegratedProducts(HttpServletRequest request,
            HttpServletResponse response) {
        JSONArray integratedProductsArray = null;
        try {
            // The WOP settings array is sorted by JSONUtil before sending. If anything throws, the
            // stack trace is printed and no reply text is written.
            integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler
                    .getProductSettingsWOP(request));
            CommonUtil.setResponseText(response,
                    integratedProductsArray.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lets a client poll for changes. It replies {"STATUS_CHANGED":false}, or, once the handler
     * says the status differs from what the client holds, a copy of the latest test data with
     * STATUS_CHANGED true.
     */
    public String pullConnectionResult(HttpServletRequest request,
            HttpServletResponse response) {
        JSONObject retObj = new JSONObject();
        try {
            // Every request parameter becomes a JSON field. mTCall is dropped so that it is not
            // compared as part of the client's status.
            JSONObject clientStatus = JSONUtil.convertRequestToJSON(request);
            clientStatus.remove("mTCall");
            retObj.put("STATUS_CHANGED", false);
            if (JumpToHandler.hasStatusChanged(clientStatus)) {// checks that
                                                               // server status
                                                               // has changed
                                                               // since it was
                                                               // pulled the
                                                               // first time
                retObj = new JSONObject(JumpToHandler.getTestConnectionData()
                        .toString());
                retObj.put("STATUS_CHANGED", true);
            }
            CommonUtil.setResponseText(response, retObj.toString());
        }
        catch (Exception e) {
            // On failure nothing is written, so the client gets an empty body.
            logger.log(Level.FINE, " ", e.getMessage());
        }
        return null;
    }

    public String getIntegratedProductsStatus(HttpServletRequest request,
            HttpServletResponse response) {
        JSONArray integratedProductsArray = null;
        String arrowClass = null;
        String productDetails = null;
        try {
            productDetails = request
                    .getParameter("PRODUCT_DETAILS");
            // A client-supplied PRODUCT_DETAILS array is used as is. Without it, the sorted WOP
            // settings are checked instead.
            integratedProductsArray = (productDetails != null) ? new JSONArray(
                    productDetails) : JSONUtil.sortJSONArray(JumpToHandler
                    .getProductSettingsWOP(request));

            for (int i = 0; i < integratedProductsArray.length(); i++) {
                JSONObject json = integratedProductsArray.getJSONObject(i);
                if (json.has("IS_INTEGRATED")) {
                    // Each integrated entry is checked against the URL that
                    // CommonUtil.constructURL builds from it, passing 2500. The result is "up" or
                    // "down", plain words rather than the CSS classes the other methods use.
                    arrowClass = JumpToHandler
                            .testConnection(CommonUtil.constructURL(json)
                                    .toString(), 2500) ? "up"
                            : "down";
                    json.put("SERVER_STATUS", arrowClass);
                    json.put("TARGET",
                            json.getString("TARGET"));
                    integratedProductsArray.put(i, json);
                }
            }
            CommonUtil.setResponseText(response,
                    integratedProductsArray.toString());

        }
        catch (Exception e) {
            // Any exception, including invalid PRODUCT_DETAILS JSON or a missing TARGET, prints
            // the trace and writes no reply.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the request and response unchanged to AppsPaneAPI. Exceptions are printed and
     * swallowed.
     */
    public String securityTokenValidator(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            AppsPaneAPI.getInstance().securityTokenValidator(request, response);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
