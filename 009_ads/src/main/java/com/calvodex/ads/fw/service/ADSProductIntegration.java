/*
 * Integrates other locally hosted products with this one, on a single background task started by
 * start. The task first rewrites "localhost" HOST values in ADSProductDetails to a verified host
 * name. It then builds a Properties set with this product's protocol, host, port, sequence number,
 * locale and parent URLs. Next it creates a starter ADSIntegrationThread for each product and
 * polls the static status map until no product reports a pending code. Products reported up are
 * synced and given an integrator thread if not yet integrated, or marked NORMAL_FLOW otherwise.
 * The task finally waits on every integrator thread.
 */
package com.calvodex.ads.fw.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSProductIntegration implements Service {

	public static final int NOT_RUNNING=-1;
	public static final int RUNNING		= 0;
	public static final int SUCCESS 	= 1;
	public static final int TIMEUP		= 2;
	public static final int FAILED		= 3;
	public static final int STARTER_THREAD = 1000;
	public static final int INTEGRATOR_THREAD = 2000;
	public static final int NORMAL_FLOW = 3000;
	/**
	 * Shared by all instances and keyed by product id as a string. It is read through getStatus
	 * and written through setStatus.
	 */
	public static JSONObject status = new JSONObject();
	private Properties params;
	private JSONArray products;
	private ExecutorService executorService;	
	
	private static Logger logger=Logger.getLogger("ADSProductIntegration");	//NO I18N
	
	@Override
	public void create(DataObject paramDataObject) {

	}

	@Override
	public void start() {

		// A single-thread executor runs the whole task. shutdown right after submission lets that
		// task finish while refusing new ones. stop's shutdownNow interrupts it, so a pending
		// Thread.sleep throws and the outer catch logs it.
		executorService=Executors.newSingleThreadExecutor();
		executorService.execute(new Runnable() {
		
			@Override
			public void run() {
			String productName = CommonUtil.getProductName();
			logger.log(Level.INFO, " Product Integration Started..."); //No I18N

			// The map is recreated only if null, so codes left from an earlier start remain.
			if (status == null) {

				status = new JSONObject();
			}
			
			try {
				
				// Every row whose HOST equals "localhost", ignoring case, gets a verified name
				// built from its protocol, port and context. All rows are saved in one update. Any
				// exception, such as a null HOST, skips that save, but integration still
				// continues.
				String localHostName = InetAddress.getLocalHost().getHostName();
				DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", (Criteria)null);
				
				Iterator iterator = dataobject.getRows("ADSProductDetails");
				while (iterator.hasNext()) {
					
					Row r = (Row) iterator.next();
					String host = (String) r.get("HOST");
					
					if (host.equalsIgnoreCase("localhost")) {
						
						String protocol = (String) r.get("PROTOCOL");
						r.set("HOST", HostVerifier.getValidHostName(protocol, localHostName, (Integer)r.get("PORT"), (String) r.get("CONTEXT")));
						dataobject.updateRow(r);
					}
				}
				CommonUtil.getPersistence().update(dataobject);
			}
			catch(Exception e) {

				e.printStackTrace();
			}
			try {

				params = new Properties();
				params.put("INTEGRATED_PRODUCT_NAME", productName);

				params.put("UPDATE_TYPE", "update");

				//Reads the connection settings from server.xml
				XMLHandler serverXml = new XMLHandler("server.xml");
				JSONObject serverSettings = serverXml.getConnectionSettings();

				// SSL "TRUE" in any case selects https with the HTTPS port; anything else selects
				// http with the HTTP port. For example, SSL "true" with HTTPS "8443" gives https
				// and 8443. A missing port string makes parseInt throw, leaving params with only
				// the first two entries.
				String protocol = "TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null)) ? "https" : "http"; //No I18N

				int port = Integer.parseInt(("TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null))) ?
						serverSettings.optString("HTTPS", null) : serverSettings.optString("HTTP", null)); //No I18N

				params.put("PROTOCOL", protocol);
				params.put("HOST", InetAddress.getLocalHost().getHostName());
				params.put("PORT", port);
				
				logger.log(Level.INFO, " AD360 Properties : " + params);

				String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");

				String productActivationUrl = CommonUtil.getProductParamValue("PARENT_ACTIVATION_URL");

				params.put("PARENT_APP", productName); // No I18N
				// The same current sequence number is stored under two keys.
				params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
				params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber()); // No I18N
				params.put("PARENT_APP_LOCALE",I18NUtil.getProductLocale()); //No I18N

				// The parent URLs are UTF-8 URL-encoded, and any that are unset are left out.
				if (integrationUrl != null) {
					params.put("PARENT_JUMPTO_URL", URLEncoder.encode(integrationUrl, "UTF-8"));//No I18
				}
				if (productActivationUrl != null) {

					params.put("PARENT_ACTIVATION_URL",
							URLEncoder.encode(productActivationUrl, "UTF-8"));//NO I18N
				}
			} catch (Exception e) {

				logger.log(Level.INFO, " Exception in getting AD360 Properties : " + e.getMessage());
			}
			logger.log(Level.INFO, " Getting Locally installed products");
			products = IntegrationHandler.getLocallyHostedOtherProducts();
			logger.log(Level.INFO, " Product List : " + products);
			// A null list ends the task with no threads started. An empty list passes through the
			// poll loop once and finishes.
			if (products == null) {

				logger.log(Level.INFO, " No Products are locally installed ..."); //No I18N
				return;
			}
			logger.log(Level.INFO, " Products length : " + products.length());
			ADSIntegrationThread[] starter = new ADSIntegrationThread[products.length()];
			ADSIntegrationThread[] integrator = new ADSIntegrationThread[products.length()];
			// Starters all get 30. The value changes to 5 only when the first integrator is
			// created and stays 5 for later ones.
			int timeout = 30;

			try {
				logger.log(Level.INFO, " Begin Products Starter Threads");
				for (int index = 0; index < products.length(); index++) {

					JSONObject product = products.getJSONObject(index);
					starter[index] = new ADSIntegrationThread(product, ADSProductIntegration.STARTER_THREAD, timeout);
					logger.log(Level.INFO, " Starter Thread started for " + product);
				}

				logger.log(Level.INFO, " Wait for Starter Threads to complete");

				boolean isRunning = true;
				// Each pass resets isRunning, and only codes 1000 or 1002 set it again. 1001 is
				// handled once. Any other code, including -1 when absent, neither keeps the loop
				// alive nor is handled. For example, if A reports 1001 and B 1000, A is processed
				// and cleared; once B reports 1001, the loop ends after one more one-second sleep.
				while (isRunning) {

					isRunning = false;
					for (int index = 0; index < products.length(); index++) {

						if (products.get(index) != JSONObject.NULL) {

							JSONObject product = products.getJSONObject(index);
							if (getStatus(product.getLong("PRODUCT_ID")) == 1001) {

								logger.log(Level.INFO, " Product is up " + product);
								if (!product.getBoolean("IS_INTEGRATED")) {

									logger.log(Level.INFO, " Product is not integrated going to integrate");
									IntegrationHandler.syncProductSettings(params, product);								
									// There is a 2 s pause between syncing settings and creating
									// the integrator thread.
									Thread.sleep(2000);

									timeout = 5;
									integrator[index] = new ADSIntegrationThread(product, ADSProductIntegration.INTEGRATOR_THREAD, timeout);
									logger.log(Level.INFO, " Integration threads are started ...");
								}
								else {
									
									logger.log(Level.INFO, " Product is already integrated ..."); //No I18N
									setStatus(product.getLong("PRODUCT_ID"), ADSProductIntegration.NORMAL_FLOW); //No I18N
								}
								
								CommonUtil.storeProductDetails();
								logger.log(Level.INFO, " Removing the product from the list "+product);								
								// The slot is set to JSONObject.NULL rather than removed. Indexes
								// thus stay aligned with the starter and integrator arrays, and
								// the check above skips the slot on later passes.
								products.put(index,JSONObject.NULL);
							}
							else if (getStatus(product.getLong("PRODUCT_ID")) == 1000 ||
									getStatus(product.getLong("PRODUCT_ID")) == 1002) {

								isRunning = true;
							}
						}
					}
					Thread.sleep(1000);
				}
					
				// Slots stay null for products that were already integrated or never reported
				// 1001, so only real integrators are awaited.
				for (int index = 0; index < integrator.length; index++) {

					if (integrator[index] != null) {
						
						logger.log(Level.INFO, " Integrator is running in index " + index);
						integrator[index].waitForThread();
						logger.log(Level.INFO, " Thread completes its execution in index " + index);
					}
				}
				logger.log(Level.INFO, " ADSProductIntegration completed");

			} catch (Exception e) {

				logger.log(Level.INFO, e.getMessage());
			}

			}}
		
		);
		executorService.shutdown();

	}

	@Override
	public void stop() {
		try {
		// If start never ran, executorService is null. The resulting NullPointerException is
		// caught and printed.
		executorService.shutdownNow();
		}
		catch(Exception e) {
			
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ADSProductIntegration service stoped..."); //No I18N
	}

	@Override
	public void destroy() {

		logger.log(Level.INFO, "ADSProductIntegration service destroyed..."); //No I18N
	}
	
	/**
	 * Returns the stored code for the id's string form, or -1 (the NOT_RUNNING value) when the id
	 * has no entry.
	 */
	public static int  getStatus(Long pId) throws Exception {

		if(status.has(pId.toString())) {
		      
			return status.getInt(pId.toString());
		}
		return -1;
	}    
  
   /**
    * Overwrites any existing code for the id, and failures are only printed.
    */
   public static void setStatus(Long pId, int s) {
      
      try {
         
         status.put(pId.toString(), s);
      } catch (Exception e) {
         
         e.printStackTrace();
      }
   }

}
