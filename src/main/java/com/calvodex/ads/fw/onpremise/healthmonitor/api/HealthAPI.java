/*
 * Serves the integrated-product health request. It reads an optional PRODUCT_ID parameter and has
 * the shared HealthDataStore refetch and return that product's health data, or every product's, as
 * a JSON array. The array is then written as a JSON response through ClientRequestHandler.
 */
package com.calvodex.ads.fw.onpremise.healthmonitor.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.onpremise.healthmonitor.datastore.HealthDataStore;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 *This Class provides the methods which are used to retrieve the health data
 *in ADS Product
 */
public class HealthAPI {

	/**
	 * API CONSTANTS
	 */
	public static final String GET_INTEGRATED_PRODUCT_HEALTH_API = "GET_INTEGRATED_PRODUCT_HEALTH_API";

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static volatile HealthAPI instance = null;

	public static HealthAPI getInstance() {
        if(instance == null) {
            synchronized(HealthAPI.class) {
                if(instance == null) {
                    instance = new HealthAPI();
                }
            }
        }
        return instance;
    }

	public String getIntegratedProductsHealth(HttpServletRequest request, HttpServletResponse response) throws IOException {

		ResponseBuilder responseBuilder = new ResponseBuilder();
		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));

		ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);

		try {
			String productId = request.getParameter("PRODUCT_ID");
			// Passing false as useCache makes the store refetch before it reads. With PRODUCT_ID
			// 42, only product 42 is refreshed and returned as a one-element array. With no
			// parameter, the whole cache is rebuilt and every entry is returned.
			JSONArray healthDataArray = HealthDataStore.getInstance().getProductHealthData(productId != null ? Long.parseLong(productId) : null, false);
			responseBuilder.setResponse(healthDataArray);
		} catch (Exception e) {
			// A non-numeric PRODUCT_ID makes Long.parseLong throw before setResponse runs, so
			// status 0 becomes 9002 and no data is set.
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
		}

		clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
		clientRequestHandler.writeResponse(responseBuilder.getResponse());

		// The result has already been written to the response, so callers get null.
		return null;
	}
}
