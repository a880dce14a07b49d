/*
 * Answers a POST with a JSON object describing the installed product: name, version, build,
 * architecture and HA flag from the product properties, whether it is installed and running as a
 * service, the database name and the current product sequence number. When a service credential
 * exists, it is wrapped under SERVICE_CREDENTIAL, serialised, and stored under SERVICE_DETAILS as
 * Base64 AES ciphertext made with the default named secret. Any exception while building or
 * writing the reply is logged, and no JSON is written if building fails.
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.security.CipherUtil;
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

/**
 * <p>
 * 	Returns the details of the product.
 * This will return the details of installed product, state of its installation and its
 * run mode whether it is installed as service or run as console/standalone mode.
 * 
 * </p>
 * 
 */

public class GetProductVersion extends HttpServlet {

	private static Logger out = Logger.getLogger("ADSLogger");

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject versionDetails = new JSONObject();
		try 
		{
			try {
				Properties productDetails = CommonUtil.getProductDetails();
				JSONObject cred = WrapperUtil.getServiceCredential();
				versionDetails.put("PRODUCT_NAME",productDetails.getProperty("product.name"));
				versionDetails.put("PRODUCT_VERSION",productDetails.getProperty("product.version"));
				versionDetails.put("BUILD_NUMBER",productDetails.getProperty("product.build_number"));
				versionDetails.put("BUILD_ARCHITECTURE",productDetails.getProperty("product.processor_architecture"));
				// Boolean.valueOf gives false for a missing value or any text other than "true" in
				// any case, so this field is the string "true" or "false".
				versionDetails.put("HA_SUPPORTED",Boolean.valueOf(productDetails.getProperty("product.ha_support")).toString());
				
				versionDetails.put("INSTALLED_AS_SERVICE",WrapperUtil.isInstalledAsService());
				versionDetails.put("RUNNING_AS_SERVICE",WrapperManager.isLaunchedAsService());
				if(cred!=null) {
					JSONObject serviceDetails = new JSONObject().put("SERVICE_CREDENTIAL", cred);
					// CipherUtil.decrypt with the default secret turns this text back into the
					// serialised object.
					versionDetails.put("SERVICE_DETAILS",CipherUtil.encrypt(serviceDetails.toString()));
				}
				versionDetails.put("DB_TYPE",PersistenceInitializer.getConfigurationValue("DBName"));
				versionDetails.put("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			}
			catch(Exception e) {	
				throw e;
			}
			// Reached only after every field above was set without error.
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println(versionDetails);
			out.flush();
			
		} catch (Exception e) {
			// Here out is the static logger again, since the PrintWriter local ended with the try
			// block.
			out.log(Level.INFO," ",e);
		}
	}
}
