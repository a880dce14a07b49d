/*
 * Serves the jump-to and integration endpoints as servlet handlers: each method reads request
 * parameters, gathers product settings or status through JumpToHandler and CommonUtil, and writes
 * JSON or plain text straight into the response. Every handler always returns null, since the
 * answer travels only in the response body. Exceptions are caught inside each handler and logged
 * or printed. When one is thrown before the write, nothing is written; checkServerAvailability and
 * getServerStatus still write whatever they built before the failure.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.calvodex.ads.fw.appspane.AppsPaneAPI;
import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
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

public class JumpToAPI
{
    /**
     * Each instance fetches the shared logger named "ADSLogger", so all log output from these
     * handlers goes to one channel.
     */
    private Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Volatile so that a thread reading a non-null value in getInstance sees a fully constructed
     * object.
     */
    private volatile static JumpToAPI instance = null;

    private JumpToAPI()
    {
    }

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from each creating one.
     */
    public static JumpToAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (JumpToAPI.class)
            {
                if (instance == null)
                {
                    instance = new JumpToAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Tests every product whose settings carry IS_INTEGRATED and returns a JSON array of those
     * settings, each marked up or down. Products without that key are left out.
     */
    public String checkServerAvailability(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject connectionSettings = JumpToHandler.getProductSettingsWPC(request);
        JSONArray integratedProducts = new JSONArray();

        String arrowClass = null;
        String toolTipMsg = null;

        try
        {
            ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
            // Each key of connectionSettings names one product, and its value holds that product's
            // settings object.
            for (Iterator itr = connectionSettings.keys(); itr.hasNext(); )
            {
                String key = (String) itr.next();

                JSONObject settings = connectionSettings.getJSONObject(key);
                if (settings.has("IS_INTEGRATED"))
                {
                    try
                    {
                        // A throw means the server is unreachable. The catch turns that into the
                        // down class and message instead of aborting the loop.
                        JumpToHandler.testConnection(settings, false);
                        arrowClass = "adsServerUp";
                        toolTipMsg = i18n.getString("ads.admin.integration_settings.server_up");
                    }
                    catch(Exception e)
                    {
                        arrowClass = "adsServerDown";
                        toolTipMsg = i18n.getString("ads.admin.integration_settings.server_down");
                    }
                    // The stored DISPLAY_NAME is used as a resource-bundle key and is replaced by
                    // its localized text.
                    settings.put("DISPLAY_NAME", i18n.getString(settings.optString("DISPLAY_NAME", null)));
                    settings.put("SERVER_STATUS", arrowClass);
                    settings.put("TOOL_TIP", toolTipMsg);
                    settings.put("LINK", settings.optString("URL", null));
                    settings.put("TARGET", settings.optString("TARGET", null));
                    // The same settings object that connectionSettings holds is modified and
                    // added, not a copy.
                    integratedProducts.put(settings);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.FINE, " ", e);
        }

        // Written even after a failure, so the array then holds only the products handled before
        // the exception.
        CommonUtil.setResponseText(response, integratedProducts.toString());

        return null;
    }

    /**
     * Returns a JSON object describing another product's reachability and any HTTP/HTTPS or
     * certificate problem. It returns an empty object for the current product itself, or when an
     * exception occurs before anything is set.
     */
    public String getServerStatus(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject productStatus = new JSONObject();

        try
        {
            // A missing PRODUCT_NAME parameter makes this call throw; the catch then leaves
            // productStatus empty.
            if (!request.getParameter("PRODUCT_NAME").equalsIgnoreCase(CommonUtil.getProductName())) //no I18N
            {
                ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
                String productName = request.getParameter("PRODUCT_NAME");
                String productURL = CommonUtil.getProductURL(productName);

                // Unreachable products get the danger style and a generic message. Reachable ones
                // get the warning style, plus a message only if a check below finds a problem.
                if (!JumpToHandler.testConnection(productURL))
                {
                    productStatus.put("SERVER_STATUS", "status-alert mini-status-alert status-alert-danger"); //no I18N
                    productStatus.put("SERVER_STATUS_ICON", "fw-common-icon fw-icn-status-alert-danger"); //no I18N
                    productStatus.put("SERVER_STATUS_MSG", i18n.getString("ads.home.layout.container.server_unable_to_service")); //no I18N
                }
                else
                {
                    productStatus.put("SERVER_STATUS", "status-alert mini-status-alert status-alert-warning"); //no I18N
                    productStatus.put("SERVER_STATUS_ICON", "fw-common-icon fw-icn-status-alert-warning"); //no I18N

                    //Checks HTTP / HTTPS compatibility between products
                    URL parent = new URL(request.getRequestURL().toString());
                    URL child = new URL(productURL);

                    String parentHost = parent.getHost();
                    String parentProtocol = parent.getProtocol();

                    String childHost = child.getHost();
                    String childProtocol = child.getProtocol();

                    // Behind a reverse proxy the request URL may not show the scheme the browser
                    // used, so the proxy-supplied scheme replaces it.
                    if (Boolean.parseBoolean(request.getHeader("ReverseProxy")))
                    {
                        parentProtocol = request.getHeader("ReverseProxyScheme");
                    }

                    //Check for HTTP and HTTPS compatibility
                    if (parentProtocol.equalsIgnoreCase("HTTPS") && childProtocol.equalsIgnoreCase("HTTP"))
                    {
                        String tagName = CommonUtil.getProductTagName(CommonUtil.getProductId(request.getParameter("PRODUCT_NAME")));
                        productStatus.put("SERVER_STATUS_MSG", MessageFormat.format(i18n.getString("ads.admin.integration_settings.message.mismatch_protocol"), child.toString(), tagName));
                    }
                    else if (childProtocol.equalsIgnoreCase("HTTPS"))
                    {
                        JSONObject certDetails = TrustStoreUtil.getCertificateDetails(child.toString());
                        ArrayList<String> certHostNames = JumpToHandler.getCertificateHostNames(certDetails);

                        boolean isWildCardCertificate = JumpToHandler.isWildCardCertificate(certHostNames);
                        // A wildcard certificate skips the host-name comparison entirely.
                        // Otherwise the product's host must appear among the certificate's host
                        // names.
                        if (isWildCardCertificate || JumpToHandler.checkHostName(certHostNames, childHost))
                        {
                            // EXCEPTION holds a resource key, which is formatted with the product
                            // URL and tag name like the other messages.
                            if (certDetails.has("EXCEPTION")) //No I18N
                            {
                                String tagName = CommonUtil.getProductTagName(CommonUtil.getProductId(request.getParameter("PRODUCT_NAME")));
                                productStatus.put("SERVER_STATUS_MSG", MessageFormat.format(i18n.getString(certDetails.optString("EXCEPTION", null)), child.toString(), tagName)); //No I18N
                            }
                        }
                        else
                        {
                            String tagName = CommonUtil.getProductTagName(CommonUtil.getProductId(request.getParameter("PRODUCT_NAME")));
                            productStatus.put("SERVER_STATUS_MSG", MessageFormat.format(i18n.getString("ads.admin.integration_settings.message.mismatch_certificate_name"), child.toString(), tagName));
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception in getServerStatus :" + e.getMessage());
        }

        CommonUtil.setResponseText(response, productStatus.toString());

        return null;
    }

    /**
     * Writes "success" only when JumpToHandler reports the URL reachable. Both a false result and
     * an exception write "error".
     */
    public String testConnection(HttpServletRequest request, HttpServletResponse response)
    {
        String url = request.getParameter("URL"); //No I18N
        try
        {
            if (JumpToHandler.testConnection(url))
            {
                CommonUtil.setResponseText(response, "success");
                return null;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.FINE, " ", e);
        }
        CommonUtil.setResponseText(response, "error");
        return null;
    }

    /**
     * With promotional products configured and IS_JUMPTO equal to "true", writes a jump-to JSON
     * object with bottom-pane and flag fields. Otherwise writes a sorted JSON array of product
     * settings.
     */
    public String getIntegratedProducts(HttpServletRequest request, HttpServletResponse response)
    {
        JSONArray integratedProductsArray = null;
        JSONObject integratedProducts = new JSONObject();
        ADSResourceBundle rb = null;

        try
        {
            String isJumptToReq = request.getParameter("IS_JUMPTO"); //No I18N
            // isJumptToReq is compared case-sensitively, so "TRUE" takes the else branch.
            if(JumpToHandler.getPromotionalProducts().length() > 0 && isJumptToReq != null && isJumptToReq.equals("true")) //No I18N
            {
                integratedProducts = JumpToHandler.getJumpToProducts(request);
                AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
                JSONArray bottomPaneProducts = appsPaneImpl.getBottomPaneProducts(request); //NO I18N

                // Only when promotions exist and the apps pane returned a null or empty array is
                // that array passed to setJumpToBottomPanePromotions. The same reference is then
                // stored in the response.
                if (JumpToHandler.getJumpToBottomPanePromotions().length() > 0 && JSONUtil.isNullOrEmpty(bottomPaneProducts))
                {
                    JumpToHandler.setJumpToBottomPanePromotions(bottomPaneProducts);
                }
                integratedProducts.put("JUMPTO_BOTTOM_PANE_PRODUCTS", bottomPaneProducts); //No I18N
                integratedProducts.put("IS_PARENT_PRODUCT", CommonUtil.isParentProduct());
                // Falls back to "0" when the product parameter is not set.
                integratedProducts.put("HIDE_JUMPTO_ALL_PRODUCTS_LINK", CommonUtil.getProductParamValue("HIDE_JUMPTO_ALL_PRODUCTS_LINK", "0")); //No I18N

                CommonUtil.setResponseText(response, integratedProducts.toString());
            }
            else
            {
                // IS_JUMPTO "true" selects the request-aware settings; any other value, or none,
                // selects getProductSettingsWOPC. Both are sorted before writing.
                integratedProductsArray = (isJumptToReq != null && isJumptToReq.equals("true")) ? JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWPC(request)) : JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOPC()); //No I18N
                CommonUtil.setResponseText(response, integratedProductsArray.toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Answers a client poll. It returns only STATUS_CHANGED false unless the handler reports a
     * change from the status the client sent.
     */
    public String pullConnectionResult(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject retObj = new JSONObject();
        JSONObject clientStatus = null;
        try
        {
            clientStatus = JSONUtil.convertRequestToJSON(request);
            // mTCall is removed so that it takes no part in the comparison with the stored status.
            clientStatus.remove("mTCall"); //No I18N
            retObj.put("STATUS_CHANGED", false);
            if (JumpToHandler.hasStatusChanged(clientStatus))
            {
                // Rebuilding from the string gives a separate copy, so adding STATUS_CHANGED does
                // not alter the object getTestConnectionData returned.
                retObj = new JSONObject(JumpToHandler.getTestConnectionData().toString());
                retObj.put("STATUS_CHANGED", true); //No I18N
            }
            CommonUtil.setResponseText(response,retObj.toString());
        }
        catch(Exception e)
        {
            logger.log(Level.FINE, " ", e.getMessage());
        }
        return null;
    }

    /**
     * Writes product status as JSON.
     */
    public String getIntegratedProductsStatus(HttpServletRequest request,HttpServletResponse response)
    {
        JSONArray integratedProductsArray = null;
        String productDetails = null;
        JSONObject integratedProducts = new JSONObject();

        try
        {
            productDetails = request.getParameter("PRODUCT_DETAILS"); //No I18N
            String isJumptToReq = request.getParameter("IS_JUMPTO"); //No I18N
            String isParentProductNeeded = request.getParameter("IS_PARENT_PRODUCT_NEEDED"); //No I18N
            isParentProductNeeded = (isParentProductNeeded != null) ? isParentProductNeeded : String.valueOf(false);

            // Computed before any branch, so the jump-to decision below depends only on configured
            // promotions and IS_JUMPTO.
            boolean hasJumpToCategory = JumpToHandler.getPromotionalProducts().length() > 0;
            // Source order: an explicit PRODUCT_DETAILS JSON array comes first, then request-aware
            // settings when IS_JUMPTO or IS_PARENT_PRODUCT_NEEDED is exactly "true", and otherwise
            // getProductSettingsWOP.
            if (productDetails != null)
            {
               integratedProductsArray = new JSONArray(productDetails);
            }
            else if ((isJumptToReq != null && isJumptToReq.equals("true")) || isParentProductNeeded.equals(String.valueOf(true)))
            {
                integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWPC(request));
            }
            else
            {
                integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP());
            }

            // Its return value is not used. What gets written below is integratedProductsArray,
            // the same instance passed in here.
            JumpToHandler.getIntegratedProductsStatus(integratedProductsArray);

            if(hasJumpToCategory && isJumptToReq != null && isJumptToReq.equals("true")) //No I18N
            {
                // In jump-to mode the statused array is regrouped into the jump-to object.
                // Otherwise the array itself is sent.
                integratedProducts = JumpToHandler.getJumpToProducts(request,integratedProductsArray);
                CommonUtil.setResponseText(response, "application/json", integratedProducts.toString());
            }
            else
            {
                CommonUtil.setResponseText(response, "application/json", integratedProductsArray.toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates entirely to AppsPaneAPI, which writes any response itself. Exceptions are only
     * printed.
     */
    public String securityTokenValidator(HttpServletRequest request,HttpServletResponse response){
       try{
           AppsPaneAPI.getInstance().securityTokenValidator(request,response);
       }catch(Exception e){
           e.printStackTrace();
       }
        return null;
    }
}
