/*
 * Wraps calls to a remote community API for license, product and build data. Most methods add a
 * "requestURL" entry, and often a "method" entry, to a JSON object. They then either encrypt the
 * whole object into a single "params" query value or pass it to a POST call, and parse the reply
 * text as JSON. Failures are caught and replaced by a small fallback object whose keys differ per
 * method ("error", "STATUS", "user" or nothing), so each caller must check the keys its method
 * uses. getLicenseFileFromServer lets exceptions escape and classifies raw text instead, while
 * getLocalProductDetails builds its result mostly from local license and build data.
 */
package com.zoho.za.communityclient;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsClientHandler
{
    /**
     * Failures are logged here rather than rethrown, except in getLicenseFileFromServer.
     */
    private static Logger logger = Logger.getLogger(ProductsClientHandler.class.getName());

    /**
     * Fetching license details from community server
     * @param requestJSON
     * @return
     */
    public static JSONObject fetchLicenseDetails(JSONObject requestJSON)
    {
        // Created before the try so the catch can add "error" to it; the parse is the last
        // assignment, so after any failure the caller receives an object holding only that key.
        JSONObject responseJson = new JSONObject();

        try
        {
            // This mutates the caller's object: the endpoint path travels inside the encrypted
            // payload, while the URL itself is the same base address used by every method here.
            requestJSON.put("requestURL", CommunityUtil.getApiPath("server.license_details"));
            // The full request, including requestURL, becomes the one encrypted "params" query
            // value.
            String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(requestJSON.toString());
            String result = CSURLConnection.getConnectionResult(endpointURL);
            responseJson = new JSONObject(result);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception in getting fetchLicenseDetails:"  + e.toString());
            // A failed connection and a reply that is not JSON both end up reported as the same
            // "no license available" message key.
            responseJson.put("error", "community.products.license.error.no_license_available");
        }

        return responseJson;
    }

    /**
     * Fetching license file from community
     * @param requestJSON
     * @return
     * @throws Exception
     */
    public static JSONObject getLicenseFileFromServer(JSONObject requestJSON) throws Exception
    {
        // Same encrypted-query pattern, but nothing here is caught, so connection, encryption and
        // URL errors reach the caller.
        requestJSON.put("requestURL", CommunityUtil.getApiPath("server.download_license_from_product"));
        String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(requestJSON.toString());

        String content = CSURLConnection.getConnectionResult(endpointURL, true );
        JSONObject response = new JSONObject();

        // Failure is read from the text, not by parsing. Either the trimmed body matches one
        // <error>…</error> element as a whole, or it contains "STATUS":"error" written with no
        // spaces. String.matches must cover the whole string and '.' does not cross line breaks,
        // so "<error>expired</error>" gives failure, while the same element split over two lines
        // gives success.
        response.put("status", content.trim().matches("<error>.*</error>") || content.trim().contains("\"STATUS\":\"error\"") ? "failure" : "success");
        // The raw body is returned for both outcomes, so the caller can show the error text or
        // keep the file.
        response.put("content", content);

        return response;
    }

    /**
     * Sending Renew License Mail
     * @param requestJSON
     * @return
     */
    public static JSONObject sendRenewLicenseMail(JSONObject requestJSON)
    {
        // Assigned on both paths, so the method never returns null.
        JSONObject responseJson = null;

        try
        {
            // renewLicense, addAlternateMailID, getProductDetails, updateBuildNumber and
            // getLicenseStatusTags share this one path, and the "method" entry selects the
            // operation.
            requestJSON.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            requestJSON.put("method", "renewLicense");
            // The JSON object itself goes to the POST variant of the call instead of being
            // encrypted into the URL first.
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", requestJSON);
            // The raw reply is logged before parsing, so a reply that is not JSON is still
            // recorded.
            logger.log(Level.INFO, "Result from Community Cloud : " + result);
            responseJson = new JSONObject(result);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception while renewing license : ", e);
            // Any failure, including an unparseable reply, gives {"error":"failed"}.
            responseJson = new JSONObject().put("error", "failed");
        }

        return responseJson;
    }

    /**
     * Adding Alternate Mail ID
     * @param requestJSON
     * @return
     */
    public static JSONObject addAlternateMailID(JSONObject requestJSON)
    {
        JSONObject responseJson = null;

        try
        {
            requestJSON.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            requestJSON.put("method", "addAlternateMailID");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", requestJSON);
            responseJson = new JSONObject(result);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception while adding alternate email ids : " , e);
            responseJson = new JSONObject().put("error", "failed");
        }

        return responseJson;
    }

    /**
     * Fetching individual product details
     * @param requestJSON
     * @return
     */
    public static JSONObject getProductDetails(JSONObject requestJSON)
    {
        JSONObject responseJson = null;
        try
        {
            requestJSON.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            // This operation uses the encrypted query string, like getLicenseStatusTags, while the
            // other operations on this path use POST.
            requestJSON.put("method", "getProductDetails");
            String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(requestJSON.toString());
            String result = CSURLConnection.getConnectionResult(endpointURL);
            responseJson = new JSONObject(result);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception while getting individual product details : ", e);
            responseJson = new JSONObject().put("error", "failed");
        }

        return responseJson;
    }

    /**
     * Fetching local product details and returning as JSONObject
     * @param domain
     * @return
     */
    public static JSONObject getLocalProductDetails(String domain)
    {
        // Fields are added one at a time, and the outer catch returns whatever was already put, so
        // a caller can receive a partial object.
        JSONObject responseJson = new JSONObject();
        // Stays empty if the remote call fails, so getJSONArray("latest") below throws, the outer
        // catch runs, and Latest_build is left out.
        JSONObject product = new JSONObject();

        try
        {
            logger.log(Level.INFO, " LocalDetails  inside try");
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // A null product name throws at contains and ends in the outer catch, which returns an
            // empty result.
            String productName = ProductClientUtil.getProductName();
            // Strips the leading vendor word plus its space, so "CalvoDex ADManager Plus"
            // becomes "ADManager Plus". This assumes the name starts with that prefix whenever it
            // contains it.
            if(productName.contains("CalvoDex"))
            {
                productName = productName.substring("CalvoDex ".length());
            }

            String Expiry_dt;
            // Converts the license's display form "MMM dd,yyyy" (no space after the comma) to ISO
            // "yyyy-MM-dd"; month names are parsed in the default locale.
            SimpleDateFormat sdfPresent = new SimpleDateFormat("MMM dd,yyyy");
            SimpleDateFormat sdfToStore = new SimpleDateFormat("yyyy-MM-dd");

            try
            {
                // "never" in any letter case becomes a message key. A missing or unparseable value
                // goes to the catch and stores "", so Expiry_date is always present once this
                // point is reached.
                if(licenseDetails.getString("EXPIRY_DATE").equalsIgnoreCase("never"))
                {
                    Expiry_dt = "community.common.never.txt";
                }
                else
                {
                    Date dateCheck = sdfPresent.parse(licenseDetails.getString("EXPIRY_DATE"));
                    Expiry_dt = sdfToStore.format(dateCheck);
                }
            }
            catch(Exception e)
            {
                Expiry_dt = "";
                logger.log(Level.WARNING, "LocalDetails Exception while getting expiry date from licenseDetails : " + e);
            }
            responseJson.put("Expiry_date", Expiry_dt);
            responseJson.put("Product_name",productName);
            responseJson.put("Purchase_build", CommonUtil.getBuildNumber());
            // "yes" only when the country code equals "jp" in any case, otherwise "no".
            responseJson.put("License_details", "jp".equalsIgnoreCase(CommunityUtil.getCountry())?"yes":"no");

            // Only the value "no", in any case, triggers the remote lookup of latest builds; null
            // or any other value skips it and omits Latest_build.
            if(domain != null && domain.equalsIgnoreCase("no"))
            {
                try
                {
                    JSONObject params = new JSONObject();
                    params.put("requestURL", CommunityUtil.getApiPath("server.local_product_details"));
                    String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
                    String result = CSURLConnection.getConnectionResult(endpointURL);
                    product = new JSONObject(result);
                }
                catch(Exception ee)
                {
                    // Only logs: the empty product then makes the next line throw, so a remote
                    // failure still reaches the outer catch.
                    logger.log(Level.SEVERE, " LocalDetails Exception in try of httppost :" + ee.toString());
                }

                // An entry matches when its lowercased name contains the local name. For example,
                // local "Alpha Plus" matches a remote "Alpha Plus Cloud", and the first match in
                // array order wins. With no match, Latest_build is absent, and an entry lacking
                // Product_name aborts the loop.
                JSONArray latestProductDetailsArray = product.getJSONArray("latest");
                for (int i = 0; i < latestProductDetailsArray.length(); i++)
                {
                    String productNameLower = productName.toLowerCase();
                    String JSONProductNameLower = latestProductDetailsArray.getJSONObject(i).getString("Product_name").toLowerCase();
                    if(JSONProductNameLower.contains(productNameLower))
                    {
                        responseJson.put("Latest_build",latestProductDetailsArray.getJSONObject(i).getString("Latest_build"));
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, " LocalDetails Exception:" + e.toString());
        }

        return responseJson;
    }

    /**
     * Fetching knowledge base data from community server
     * @param domain
     * @return
     */
    public static JSONObject getKnowledgeBaseData(String domain)
    {
        // Stays empty on failure, so callers get {} with no error flag.
        JSONObject responseJson = new JSONObject();

        try
        {
            JSONObject postParams = new JSONObject();
            postParams.put("requestURL", CommunityUtil.getApiPath("server.knowledgebase_data"));
            // The domain argument is sent unchanged as the community ID.
            postParams.put("communityID", domain);
            String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(postParams.toString());
            String result = CSURLConnection.getConnectionResult(endpointURL);
            responseJson = new JSONObject(result);
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception while getting knowledge base details from community server :" , e);
        }
        return responseJson;
    }

    /**
     * Uses a literal path instead of a configured one. On failure it returns {"user":[]}, so
     * callers can still iterate an empty list.
     */
    public static JSONObject fetchUserLicensesStatus(JSONObject requestJSON)
    {
        JSONObject responseJson;
        try
        {
            requestJSON.put("requestURL","/api/user/licenses-status");
            String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(requestJSON.toString());
            String result = CSURLConnection.getConnectionResult(endpointURL); 
            responseJson = new JSONObject(result);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, " Exception while fetching the user licenses status from server :: ", ex);
            responseJson = new JSONObject();
            JSONArray arr = new JSONArray();
            responseJson.put("user",arr);
        }
        return responseJson;
    }

    /**
     * Same pattern with a literal path; on failure it returns STATUS false and a message key
     * instead of an empty list.
     */
    public static JSONObject fetchUserLicenses(JSONObject requestJSON)
    {
        JSONObject responseJson;
        try
        {
            requestJSON.put("requestURL","/api/user/licenses");
            String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(requestJSON.toString());
            String result = CSURLConnection.getConnectionResult(endpointURL); 
            responseJson = new JSONObject(result); 
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, " Exception while fetching the user licenses based on filter :: ", ex);
            responseJson = new JSONObject().put("STATUS", false).put("STATUS_MESSAGE", "community.common.error_occurred.txt");
        }
        return responseJson;
    }
    
    /**
     * POST call on the shared product path; on failure it returns STATUS false and a message key.
     */
    public static JSONObject updateBuildNumber(JSONObject jsonObject)
    {
       JSONObject responseJson = null;
        try
        {
            jsonObject.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            jsonObject.put("method", "updateBuildNumber");
            String result = CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl(), "POST", jsonObject);
            responseJson = new JSONObject(result);
        }
        catch(Exception ex)
        {
            // Requires LICENSE_IDENTIFIER in the input: it is read again here to fill placeholder
            // {0}, and {1} receives the exception.
            logger.log(Level.INFO, "Exception while updating the build number for {0} :: {1}", new Object[]{jsonObject.getString("LICENSE_IDENTIFIER"), ex});
            responseJson =  new JSONObject().put("STATUS", false).put("STATUS_MESSAGE","community.products.build_number.update.failure");
        } 
        return responseJson;
    }
    
    /**
     * Failure returns only STATUS false, with no message key.
     */
    public static JSONObject getLicenseStatusTags(JSONObject jsonObject)
    {
        JSONObject responseJson = null;
        try
        {
            jsonObject.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
            jsonObject.put("method", "getLicenseStatusTags");
            String endpointURL = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(jsonObject.toString());
            String result = CSURLConnection.getConnectionResult(endpointURL);
            responseJson = new JSONObject(result);
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception while fetching the license status tags for {0} :: {1}", new Object[]{jsonObject.getString("LICENSE_IDENTIFIER"), ex});
            responseJson =  new JSONObject().put("STATUS", false);
        } 
        return responseJson;
    }
}
