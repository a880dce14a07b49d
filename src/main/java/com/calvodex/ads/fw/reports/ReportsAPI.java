/*
 * Serves the reports screens over HTTP. Each public method reads request parameters, asks
 * ReportsHandler for product, tab, category and report data, and writes the resulting JSON or text
 * into the response. The class is a lazily created singleton with no per-request state, so all
 * requests share one instance. Most methods return null as the forward name because their output
 * is already in the response body; viewReport instead sets request attributes and returns
 * "reports" for a page to render. Exceptions are mostly caught and logged, but a few parsing steps
 * run outside the try blocks and reach the caller.
 */
package com.calvodex.ads.fw.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductComponentUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsAPI{
    Logger logger = Logger.getLogger("ADSLogger");
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object to
     * threads that skip the synchronized block.
     */
    private static volatile ReportsAPI instance = null;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private ReportsAPI(){}

    public static ReportsAPI getInstance(){
        // The outer check avoids locking on every call once the instance exists. The inner check,
        // under the class lock, stops two threads that both saw null from each creating an
        // instance.
        if(instance == null){
            synchronized(ReportsAPI.class){
                if(instance == null)
                    instance = new ReportsAPI();
            }
        }
        return instance;
    }

    public String unspecified(HttpServletRequest request, HttpServletResponse response){

    	return null;
    }

    /**
     * Builds the main reports page payload with PRODUCTS_STATUS, REPORTS_STATUS and REPORTS_DATA.
     * REPORTS_DATA holds one entry for each selected product tab that has reports, passed
     * afterwards through getCustomTabDetails.
     */
    public String getReportDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	JSONObject defaultData = new JSONObject();
    	JSONObject reportDetails = new JSONObject();
    	JSONArray dataDetails = new JSONArray();
    	Long loginId = AuthUtil.getUserCredential().getLoginId();
		// -1 is used when no selectedProdComp parameter is sent; a non-numeric value makes the
		// Long constructor throw NumberFormatException out of this method.
		Long selectedProdComp = -1L;
		if(request.getParameter("selectedProdComp")!=null){
			selectedProdComp = new Long(request.getParameter("selectedProdComp"));
		}
		Locale locale = I18NUtil.getLocale(request);
		I18N.getInstance().getBundle(locale);

		// The enabled products come from the same getProductsStatus call the other endpoints here
		// use, so they all agree on which products are shown.
		JSONArray productsArray = new JSONArray(ReportsHandler.reportProducts);
		JSONObject productsStatus = ReportsHandler.getProductsStatus(productsArray, false);
		JSONArray reportsEnabledProducts = productsStatus.getJSONArray("REPORTS_ENABLED_PRODUCTS");
		reportDetails.put("PRODUCTS_STATUS", productsStatus);
		reportDetails.put("REPORTS_STATUS", ReportsHandler.populateReports(loginId, reportsEnabledProducts, locale.toString(), selectedProdComp));

		for(int i=0;i<reportsEnabledProducts.length();i++){
			JSONObject productDetails = reportsEnabledProducts.getJSONObject(i);
			long tabId = ReportsHandler.getDefaultTabId(loginId, productDetails.optString("DISPLAY_NAME",null));
			JSONArray reportsList = ReportsHandler.getAllReports(Long.valueOf(tabId));
			// A product whose default tab has no reports gets no entry, not even as the fallback
			// default.
			if(reportsList.length()>0){
				JSONObject reportData = new JSONObject();
				JSONObject reportsListData = ReportsHandler.getReportsListDetails(loginId, tabId, productDetails.getLong("PRODUCT_ID"), locale.toString(), selectedProdComp);
				reportData.put("PRODUCT_ID", productDetails.optString("PRODUCT_ID",null));
				reportData.put("TAB_ID", tabId);
				reportData.put("PRODUCT_NAME", productDetails.optString("PRODUCT_NAME",null));
				reportData.put("DISPLAY_NAME", productDetails.optString("DISPLAY_NAME",null));
				reportData.put("NAME", productDetails.optString("DISPLAY_NAME",null));
				reportData.put("LIST", reportsListData.get("LHS_MENU"));
				// Uses the handler's REPORTS_LIST when present and falls back to the getAllReports
				// result otherwise.
				reportData.put("REPORTS_LIST", reportsListData.has("REPORTS_LIST")? reportsListData.getJSONArray("REPORTS_LIST") : reportsList);
				reportData.put("URL", CommonUtil.getProductURL(Long.valueOf(productDetails.getLong("PRODUCT_ID"))));
				reportData.put("HAS_CHILD_PRODUCTS", ProductComponentUtil.hasChildComponents(productDetails.getLong("PRODUCT_ID")));

				// Keeps only the first product with reports, in products-array order, as a
				// fallback tab.
				if(defaultData.length() == 0){
					defaultData = reportData;
				}
				// A product with reports is still left out unless its tab is marked selected.
				if(ReportsHandler.isTabSelected(tabId))
					dataDetails.put(reportData);
			}
		}

		Boolean showEmptyTab = false; //Empty tabs are not sent
		dataDetails = ReportsHandler.getCustomTabDetails(loginId, dataDetails, showEmptyTab);
		// Ensures at least one tab whenever some product has reports. For example, if products B
		// and C both have reports but neither tab is selected and getCustomTabDetails adds
		// nothing, setTabDetails is called with B's product id and B's entry is sent alone.
		if(dataDetails.length() == 0 && defaultData.length() > 0){
			ReportsHandler.setTabDetails(defaultData.getLong("PRODUCT_ID"), false, true);
			dataDetails.put(defaultData);
		}
		reportDetails.put("REPORTS_DATA", dataDetails);
        CommonUtil.setResponseText(response, reportDetails.toString());

    	return null;
    }

	/**
	 * Builds the tab list for customization. Unlike getReportDetails it includes every enabled
	 * product, whether or not its tab is selected or has reports, and passes showEmptyTab true to
	 * getCustomTabDetails.
	 */
	public String getReportDetailsForModification(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONArray reportDetails = new JSONArray();
		Long loginId = AuthUtil.getUserCredential().getLoginId();
		JSONArray productsArray = new JSONArray(ReportsHandler.reportProducts);
		JSONObject productsStatus = ReportsHandler.getProductsStatus(productsArray, false);
		JSONArray reportsEnabledProducts = productsStatus.getJSONArray("REPORTS_ENABLED_PRODUCTS");
		for(int i=0;i<reportsEnabledProducts.length();i++){

			JSONObject productDetails = reportsEnabledProducts.getJSONObject(i);
			long tabId = ReportsHandler.getDefaultTabId(loginId, productDetails.optString("DISPLAY_NAME",null));
			JSONObject reportData = new JSONObject();
			reportData.put("PRODUCT_ID", productDetails.optString("PRODUCT_ID",null));
			reportData.put("TAB_ID", tabId);
			reportData.put("PRODUCT_NAME", productDetails.optString("PRODUCT_NAME",null));
			reportData.put("DISPLAY_NAME", productDetails.optString("DISPLAY_NAME",null));
			reportData.put("NAME", productDetails.optString("DISPLAY_NAME",null));

			JSONObject reports = ReportsHandler.getReportsForModification(loginId, productDetails.getLong("PRODUCT_ID"), tabId, I18NUtil.getLocale(request).toString());
			// IS_SELECTED lets the client mark the visible tabs instead of having them filtered
			// out here.
			reportData.put("IS_SELECTED", ReportsHandler.isTabSelected(Long.valueOf(tabId)));
			// org.json drops a key whose value is null, so LIST and ERROR_DATA are left out,
			// rather than sent as null, when the handler did not return them.
			reportData.put("LIST", reports.has("LIST")?reports.getJSONArray("LIST"):null);
			reportData.put("ERROR_DATA", reports.has("ERROR_DATA")?reports.getJSONObject("ERROR_DATA"):null);

			reportDetails.put(reportData);
		}

		Boolean showEmptyTab = true; //Empty tabs are sent as well
		reportDetails = ReportsHandler.getCustomTabDetails(loginId, reportDetails, showEmptyTab);

		CommonUtil.setResponseText(response, reportDetails.toString());
		return null;
	}

    /**
     * Prepares the product index page by setting errorData, newRoute or indexContent on the
     * request, and returns the "reports" forward whatever happens inside the try.
     */
    public String viewReport(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // Parsed outside the try, so a missing or non-numeric productId throws to the caller
        // instead of being logged.
        Long productId = Long.parseLong(request.getParameter("productId"));
        String hashChange = request.getParameter("hashChange");
        try {
            String responseData = ReportsHandler.getProductIndexContent(productId, request.getParameter("selectedProdComp"));
            // Content containing ERROR_CODE counts as an error object only if it parses as JSON;
            // if it does not, the catch below treats it like ordinary content.
            if(responseData!= null && responseData.contains("ERROR_CODE")){
                try{
                    JSONObject errorData = new JSONObject(responseData);
                    // The handler's message is replaced with an invalid-product message key when
                    // the id does not name a valid product.
                    if(!ProductComponentUtil.isValidProduct(productId)){
                        errorData.put("STATUS_MESSAGE", "ads.restapi.error.reports.invalid_product_details");
                    }
                    request.setAttribute("errorData", errorData);
                }catch(JSONException errorData){
                    if(hashChange != null){
                        request.setAttribute("newRoute", hashChange);
                    }else{
                        request.setAttribute("indexContent", responseData);
                    }
                }
            }else if(responseData!= null && responseData.trim().equals(new JSONObject().toString())){
                 request.setAttribute("errorData", new JSONObject(new RestAPIErrorHandlerImpl().getErrorProperties("00000003").toString()));
            }else {
                // When the client sent hashChange, only that route is passed on and the content is
                // not set. A null responseData also reaches here, and a null servlet attribute
                // leaves indexContent unset.
                if(hashChange != null){
                    request.setAttribute("newRoute", hashChange);
                }else{
                    request.setAttribute("indexContent", responseData);
                }
            }
         } catch (Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
         }
        return "reports";
      }

     /**
      * Any failure, including an unparsable reportDetails parameter, is logged and answered with
      * status 500 and no body.
      */
     public String saveReportsDetails(HttpServletRequest request, HttpServletResponse response){
		try{
		    Long loginId = AuthUtil.getUserCredential().getLoginId();
			JSONArray reportsDetails = new JSONArray(request.getParameter("reportDetails"));
			CommonUtil.setResponseText(response, ReportsHandler.saveReportsDetails(loginId, reportsDetails).toString());
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		   response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
        return null;

     }

     /**
      * Failures are only logged; the status stays unchanged and nothing is written.
      */
     public String updateCustomView(HttpServletRequest request, HttpServletResponse response){
		try{
		    Long loginId = AuthUtil.getUserCredential().getLoginId();
		    JSONObject customViewDetails = new JSONObject(request.getParameter("customViewDetails"));
			CommonUtil.setResponseText(response, ReportsHandler.updateCustomView(loginId, customViewDetails));
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		}
        return null;

     }


	/**
	 * Responds with only the REPORTS_ENABLED_PRODUCTS array, not the rest of the status object.
	 */
	public String getProductsList(HttpServletRequest request, HttpServletResponse response) {
		try{
			JSONArray productsArray = new JSONArray(ReportsHandler.reportProducts);
			JSONObject productsStatus = ReportsHandler.getProductsStatus(productsArray, false);
			JSONArray reportsEnabledProducts = productsStatus.getJSONArray("REPORTS_ENABLED_PRODUCTS");
			CommonUtil.setResponseText(response, reportsEnabledProducts.toString());
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	public String getCategoriesList(HttpServletRequest request, HttpServletResponse response){
		try{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			CommonUtil.setResponseText(response, ReportsHandler.getSubCategoryDetails(loginId).toString());
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * A missing CATEGORY_NAME or CATEGORY_ID makes trim throw a NullPointerException, which ends
	 * in status 500.
	 */
	public String addReportsToCustomView(HttpServletRequest request, HttpServletResponse response){
		try{
			AuthUtil.getUserCredential().getLoginId();
			JSONArray reportsDetails = new JSONArray(request.getParameter("reportDetails"));
			Long tabId = Long.parseLong(request.getParameter("TAB_ID"));
			String categoryName = request.getParameter("CATEGORY_NAME").trim();
			Long categoryId = Long.parseLong(request.getParameter("CATEGORY_ID").trim());
			// An existing category in the tab keeps the submitted id. Otherwise a category with no
			// parent is created and its returned id is used, so the reports are saved under that
			// id.
			if(ReportsHandler.isCategoryPresent(tabId,categoryId)){
				categoryId = Long.parseLong(request.getParameter("CATEGORY_ID").trim());
			} else{
				JSONObject catDetails = new JSONObject();
				catDetails.put("TAB_ID",tabId);
				catDetails.put("CATEGORY_NAME",categoryName);
				catDetails.put("PARENT_CATEGORY_ID",(Long) null);
				categoryId = ReportsHandler.addCategoryToDB(catDetails, tabId, null, categoryName);
			}
			CommonUtil.setResponseText(response, ReportsHandler.saveCustomReportsDetails(reportsDetails, categoryId,tabId).toString());
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in addReportsToCustomView",e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	 	}
        return null;

    }

    public String addCategory(HttpServletRequest request, HttpServletResponse response){
        AuthUtil.getUserCredential().getLoginId();
        // Parsed before the try, so a bad TAB_ID escapes this method as a NumberFormatException.
        Long tabId = Long.parseLong(request.getParameter("TAB_ID"));
        long categoryId; 
        try{
            JSONObject customViewDetails = new JSONObject();
            customViewDetails.put("TAB_ID",tabId);
            customViewDetails.put("CATEGORY_NAME",request.getParameter("CATEGORY_NAME"));
            customViewDetails.put("PARENT_CATEGORY_ID",(Long) null);
            categoryId =  ReportsHandler.addCategoryToDB(customViewDetails , tabId ,null ,request.getParameter("CATEGORY_NAME"));
	    // The new category id is sent as plain text, not JSON.
	    CommonUtil.setResponseText(response, String.valueOf(categoryId));
        }catch(Exception e){
           logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }    


    /**
     * After removing the report, responds with refreshed details for the tab named by the TAB_ID
     * field of reportDetails, with showEmptyTab true.
     */
    public String removeReport(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONObject reportDetails = new JSONObject(request.getParameter("reportDetails"));
			// Removal runs before the login lookup and refresh, so a failure after this point
			// leaves the report removed but writes no response.
			ReportsHandler.removeReport(reportDetails);
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Boolean showEmptyTab = true;
			JSONArray dataDetails = new JSONArray();
			dataDetails = ReportsHandler.getCustomTabDetails(loginId, Long.valueOf(reportDetails.getLong("TAB_ID")), dataDetails, showEmptyTab);
			CommonUtil.setResponseText(response, dataDetails.toString());
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage());
		}
        return null;

    }

	/**
	 * Same flow as removeReport, but the category and tab ids arrive as separate parameters.
	 */
	public String removeCategory(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONArray dataDetails = new JSONArray();
			long categoryId = Long.valueOf(request.getParameter("CATEGORY_ID"));
			long tabId = Long.valueOf(request.getParameter("TAB_ID"));
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			ReportsHandler.removeCategory(categoryId, tabId);
			Boolean showEmptyTab = true;
			dataDetails = ReportsHandler.getCustomTabDetails(loginId, Long.valueOf(tabId), dataDetails, showEmptyTab);
			CommonUtil.setResponseText(response, dataDetails.toString());
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		}
        return null;

    }

    public String removeCustomTab(HttpServletRequest request, HttpServletResponse response){
		try{
			// The confirmation text comes from the bundle returned by the no-argument getBundle,
			// not one chosen from the request locale.
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			long tabId = Long.valueOf(request.getParameter("TAB_ID"));
			ReportsHandler.removeCustomTab(tabId);
			CommonUtil.setResponseText(response, rb.getString("ads.reports.alert.delete_message"));
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		}
        return null;

    }

	/**
	 * Returns customization data for one product and tab in the request locale; non-numeric ids
	 * are caught and only logged.
	 */
	public String getReportsForCustomization(HttpServletRequest request, HttpServletResponse response){
		try{
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			long productId = Long.valueOf(request.getParameter("PRODUCT_ID"));
			long tabId = Long.valueOf(request.getParameter("TAB_ID"));
			CommonUtil.setResponseText(response, ReportsHandler.getReportsForCustomization(loginId, Long.valueOf(productId), Long.valueOf(tabId), I18NUtil.getLocale(request).toString()).toString());
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		}
        return null;

    }

	/**
	 * Only stores the new tab order; nothing is written to the response on success or failure.
	 */
	public String setTabsOrder(HttpServletRequest request, HttpServletResponse response){
		try{
			JSONArray tabDetails = new JSONArray(request.getParameter("tabDetails"));
			ReportsHandler.setTabsOrder(tabDetails);
		}catch(Exception e){
		   logger.log(Level.SEVERE, e.getMessage(), e);
		}
        return null;

    }


}
