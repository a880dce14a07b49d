/*
 * Reports the running product's name, version, build, architecture, database setup, HA support and
 * sequence number as one JSON object. getProductVersion writes what getProductDetails builds to
 * the response, and getProductDetails can also be called directly for the same object. The private
 * constructor leaves getInstance as the only way to obtain the shared instance.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class GetProductVersionAPI {

	private static volatile GetProductVersionAPI instance = null;

	private GetProductVersionAPI() {
		// Singleton; use getInstance()
	}

	public static GetProductVersionAPI getInstance() {
		if (instance == null) {
			synchronized (GetProductVersionAPI.class) {
				if (instance == null) {
					instance = new GetProductVersionAPI();
				}
			}
		}
		return instance;
	}

	public String getProductVersion(HttpServletRequest request, HttpServletResponse response) {
		JSONObject versionDetails = getProductDetails();
		CommonUtil.setResponseJSON(response, versionDetails);
		return null;
	}

	public JSONObject getProductDetails() {
		JSONObject versionDetails = new JSONObject();
		try {
			Properties productDetails = CommonUtil.getProductDetails();
			versionDetails.put("PRODUCT_NAME", productDetails.getProperty("product.name"));
			versionDetails.put("PRODUCT_VERSION", productDetails.getProperty("product.version"));
			versionDetails.put("BUILD_NUMBER", productDetails.getProperty("product.build_number"));
			versionDetails.put("BUILD_ARCHITECTURE", productDetails.getProperty("product.processor_architecture"));
			versionDetails.put("ELASTICSEARCH_SUPPORTED", CommonUtil.getProductParamValue("ELASTICSEARCH_SUPPORTED"));
			// A missing ha_support property counts as "false", and so does any value other than
			// "true", since Boolean.valueOf below accepts only "true" in any case.
			versionDetails.put("HA_SUPPORTED", productDetails.getProperty("product.ha_support", "false"));
			versionDetails.put("DB_TYPE", PersistenceInitializer.getConfigurationValue("DBName"));
			versionDetails.put("IS_BUNDLED_DB", PersistenceInitializer.getConfigurationValue("StartDBServer"));
			versionDetails.put("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			Boolean isHAEnabled=Boolean.valueOf(versionDetails.optString("HA_SUPPORTED", "false"));
			// Service details are added only for HA-supported products on Windows; elsewhere the
			// INSTALLED_AS_SERVICE, RUNNING_AS_SERVICE and SERVICE_ACCOUNT_PRIVILEGED keys are
			// absent.
			if (isHAEnabled && CommonUtil.isWindows()) {
				versionDetails.put("INSTALLED_AS_SERVICE", WrapperUtil.isInstalledAsService());
				versionDetails.put("RUNNING_AS_SERVICE", WrapperManager.isLaunchedAsService());
				// A failure in the privilege check is only logged at INFO, keeping the entries
				// already set, so the caller still gets the other details.
				try {
					versionDetails.put("RUNNING_AS_SERVICE", WrapperManager.isLaunchedAsService());
					versionDetails.put("SERVICE_ACCOUNT_PRIVILEGED",
							WrapperUtil.isRunningWithPrivilege(ADSNativeHandler.getDomainAdminsName()));
				} catch (Exception ex) {
					Logger.getLogger("ADSLogger")
							.log(Level.INFO, " Exception in getting service details" + ex.getMessage());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return versionDetails;
	}
}
