/*
 * Builds a JSON description of the running product and serves it over HTTP. getProductDetails
 * gathers name, version, build, architecture, database, sequence and platform values, and adds
 * Windows service details when HA is supported. getProductVersion then lets the configured
 * ProductDataProvider add fields for the request, and writes the result as the response body. One
 * lazily created instance is shared through getInstance.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.WrapperUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class GetProductVersionAPI {

	/**
	 * Volatile, so a thread that sees a non-null reference in the unlocked check also sees a fully
	 * constructed object.
	 */
	private static volatile GetProductVersionAPI instance=null;

	private GetProductVersionAPI() {	
	}

	public static GetProductVersionAPI getInstance() {
		// Double-checked locking: the outer test skips the lock once the instance exists, and the
		// inner test stops two threads that both saw null from each building one.
		if (instance == null) {
			synchronized (GetProductVersionAPI.class) {
				if (instance == null) {
					instance = new GetProductVersionAPI();
				}
			}
		}

		return instance;
	}

	/**
	 * <h3> This is invoked to get the current Product version
	 * </h3>
	 * 
	 * @param request    HTTPServletRequest
	 * @param response   HTTPServletResponse
	 */
	public String getProductVersion(HttpServletRequest request, HttpServletResponse response){
		Logger logger = Logger.getLogger("ADSLogger");
		// A failure anywhere, including in the provider, is only logged and no response is written
		// from here; the method returns null in every case.
		try{
			
			JSONObject versionDetails = getProductDetails();
			
			ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            dataProvider.setAdditionalVersionDetails(request, versionDetails);
            
			CommonUtil.setResponseJSON(response, versionDetails);
		} catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred in while Getting Version Details",e);
		}
		return null;
	}

	public JSONObject getProductDetails() {
		JSONObject versionDetails = new JSONObject();
		try{
			Properties productDetails= CommonUtil.getProductDetails();
			
			// With org.json, putting a null value removes the key, so a property missing from the
			// product details leaves that key out of the result instead of storing null.
			versionDetails.put(IntegrationConstants.HEALTH_DATA.PRODUCT_NAME , productDetails.getProperty("product.name"));
			versionDetails.put("PRODUCT_VERSION", productDetails.getProperty("product.version"));
			versionDetails.put("BUILD_NUMBER", productDetails.getProperty("product.build_number"));
			versionDetails.put("BUILD_ARCHITECTURE", productDetails.getProperty("product.processor_architecture")); 
			versionDetails.put("ELASTICSEARCH_SUPPORTED", CommonUtil.getProductParamValue("ELASTICSEARCH_SUPPORTED"));
			versionDetails.put("HA_SUPPORTED", productDetails.getProperty("product.ha_support","false"));
			versionDetails.put("DB_TYPE",PersistenceInitializer.getConfigurationValue("DBName"));
			versionDetails.put("IS_BUNDLED_DB",PersistenceInitializer.getConfigurationValue("StartDBServer"));
			versionDetails.put("PRODUCT_SEQ_NO",ProductUniqueSeqGenerator.getCurrentSeqNumber());
			versionDetails.put("IS_WINDOWS",CommonUtil.isWindows());
			
			// Boolean.valueOf is true only for "true" in any letter case, so "TRUE" enables the
			// service checks while "yes" does not; a missing property was already stored as
			// "false" above.
			Boolean isHAEnabled = Boolean.valueOf(versionDetails.optString("HA_SUPPORTED","false"));
			
			// Service fields are added only when HA is supported on Windows; the inner try keeps a
			// failure in reading launch mode or privilege from discarding the rest, and logs only
			// its message.
			if(isHAEnabled && CommonUtil.isWindows())
			{
				versionDetails.put("INSTALLED_AS_SERVICE", WrapperUtil.isInstalledAsService());
				versionDetails.put("RUNNING_AS_SERVICE",WrapperManager.isLaunchedAsService());
				
				try{
					versionDetails.put("RUNNING_AS_SERVICE",WrapperManager.isLaunchedAsService());
					versionDetails.put("SERVICE_ACCOUNT_PRIVILEGED",WrapperUtil.isRunningWithPrivilege(ADSNativeHandler.getDomainAdminsName()));
				}catch (Exception e)
				{
					Logger.getLogger("ADSLogger").log(Level.INFO," Exception in getting service details"+e.getMessage());
				}
				
			}
			return versionDetails;
		}catch(Exception ex){
			throw ex;
		}
	}
}
