/*
 * Rewrites any stored product whose host is "localhost" to a resolved host name, fills the shared
 * params with this server's protocol, host, port and parent-app details, then starts a starter
 * thread for each other locally hosted product. A polling loop reads each product's code from the
 * static status map. Once a product reports 1001 it is synced, and it is either handed to an
 * integrator thread or, in single-exe mode, marked 4001. The static status map and
 * skipSingleExeThread are also read by the single-exe subclass's poller.
 */
package com.calvodex.ads.fw.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSProductIntegration implements Service {

	public static final int NOT_RUNNING 	= -1;
	public static final int RUNNING		 	= 0;
	/**
	 * NORMAL_FLOW (3000) is stored for products that are already integrated or not activated, and
	 * SINGLE_EXE_FLOW + 1 (4001) marks a product synced in single-exe mode.
	 */
	public static final int SUCCESS 		= 1;
	public static final int TIMEUP 		= 2;
	public static final int FAILED 		= 3;
	/**
	 * Passed as the thread type to ADSIntegrationThread: STARTER_THREAD for the first phase and
	 * INTEGRATOR_THREAD after a product is synced.
	 */
	public static final int STARTER_THREAD  	= 1000;
	public static final int INTEGRATOR_THREAD  	= 2000;
	public static final int NORMAL_FLOW  		= 3000;
	public static final int SINGLE_EXE_FLOW     = 4000;
	//AD status codes
	public static JSONObject status = new JSONObject();

	/**
	 * Shared with subclasses, which may put IS_SINGLE_EXE before start() so that the background
	 * task takes the single-exe branches.
	 */
	protected Properties params = new Properties();
	/**
	 * Set to true when no other products are found, so the subclass's polling loop stops.
	 */
	protected static Boolean skipSingleExeThread = false;

	private JSONArray products;

	private ExecutorService executorService;
	protected static Logger logger = Logger.getLogger("ADSProductIntegration");

	@Override
	public void create(DataObject dataObject) {
	}

	@Override
	public void start() {
		// shutdown() follows right after execute, so this one task runs to completion and the
		// worker thread ends, while stop() can still interrupt it.
		executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				String currentProductName = CommonUtil.getProductName();
				logger.log(Level.INFO," Product Integration Started...");

				// status is public and mutable from outside, so it is recreated here if it has
				// been set to null.
				if(status == null) {
					status = new JSONObject();
				}
				try {
					String localHostName = InetAddress.getLocalHost().getHostName();
					// All ADSProductDetails rows are loaded, and only "localhost" hosts (any case)
					// are replaced; the whole object is then saved in one update, and any
					// exception skips that save.
					DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", (Criteria)null);
					Iterator iterator = dataobject.getRows("ADSProductDetails");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						String host = (String) row.get("HOST");
						if (host.equalsIgnoreCase("localhost")) {
							String protocol = (String) row.get("PROTOCOL");
							row.set("HOST", HostVerifier.getValidHostName(protocol,localHostName,((Integer) row.get("PORT")).intValue(),(String) row.get("CONTEXT")));
							dataobject.updateRow(row);
						}
					}
					CommonUtil.getPersistence().update(dataobject);
				}   catch (Exception e) {
					e.printStackTrace();
				}

				try{
					params.put("INTEGRATED_PRODUCT_NAME", currentProductName);
					params.put("UPDATE_TYPE", "update");
					XMLHandler serverXml = new XMLHandler("server.xml");
					JSONObject serverSettings = serverXml.getConnectionSettings();
					String url = "TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null)) ? "https" : "http";
					// With SSL "TRUE" the HTTPS value is parsed, otherwise the HTTP value. A
					// missing value makes parseInt throw, and the catch below then leaves
					// SEQUENCE_ID and the later keys unset.
					int port=Integer.parseInt("TRUE".equalsIgnoreCase(serverSettings.optString("SSL", null)) ? serverSettings.optString("HTTPS", null) :serverSettings.optString("HTTP", null));
					params.put("PROTOCOL",url);
					params.put("HOST",InetAddress.getLocalHost().getHostName());
					params.put("PORT",port);
					logger.log(Level.INFO," AD360 Properties : " + params.toString());

					// Parent details are put only outside single-exe mode; in that mode the
					// subclass writes them after a successful integration.
					if(!params.containsKey("IS_SINGLE_EXE")) {
						String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
						String productActivationUrl = CommonUtil.getProductParamValue("PARENT_ACTIVATION_URL");

						params.put("PARENT_APP", currentProductName);
						params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
						params.put("PARENT_APP_LOCALE",I18NUtil.getProductLocale());
						if(integrationUrl!=null) {
							params.put("PARENT_JUMPTO_URL",URLEncoder.encode(integrationUrl, "UTF-8"));
						}
						if(productActivationUrl!=null) {
							params.put("PARENT_ACTIVATION_URL",URLEncoder.encode(productActivationUrl, "UTF-8"));
						}
					}

					params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
					params.put("USERNAME", "admin");
					params.put("PASSWORD", "admin");

				}
				catch(Exception e){
					logger.log(Level.INFO," Exception in getting AD360 Properties : " + e.getMessage()	);
				}
				logger.log(Level.INFO," Getting Locally installed products");
				products = IntegrationHandler.getLocallyHostedOtherProducts();
				logger.log(Level.INFO," Product List : " + products );

				// A null or empty list sets the skip flag and ends the task, so the subclass
				// poller also stops.
				if(products == null || products.isEmpty()) {
					logger.log(Level.INFO," No Products are locally installed or Exception while fetching locally installed products");
					skipSingleExeThread = true;
					return;
				}
				logger.log(Level.INFO," Products length : " + products.length());
				// Both arrays are indexed in step with products; integrator slots stay null for
				// products that get no integrator thread.
				ADSIntegrationThread[] starter = new ADSIntegrationThread[products.length()];
				ADSIntegrationThread[] integrator = new ADSIntegrationThread[products.length()];
				try {
					logger.log(Level.INFO," Begin Products Starter Threads");
					for (int index = 0; index < products.length(); index++)
					{
						JSONObject product = products.getJSONObject(index);
						starter[index] = new ADSIntegrationThread(product,STARTER_THREAD,30);
						logger.log(Level.INFO," Starter Thread started for " + product );
					}

					logger.log(Level.INFO," Wait for Starter Threads to complete");

					boolean isRunning = true;
					// Each pass rescans every product, and the loop ends after the first pass in
					// which no product still reports 1000 or 1002; a product with any other code
					// does not hold the loop open.
					while(isRunning)
					{
						isRunning = false;
						for (int index = 0; index < products.length(); index++)
						{
							// Handled products are replaced by JSONObject.NULL below, so each
							// product is synced at most once.
							if(products.get(index) != JSONObject.NULL) {
								JSONObject product = products.getJSONObject(index);
								// 1001: product is up
								if ( (getStatus(product.getLong("PRODUCT_ID")) == 1001 ) ){

									logger.log(Level.INFO," Product is up " + product );

									if ((!product.getBoolean("IS_INTEGRATED")) &&
											CommonUtil.isProductActivated(product.getLong("PRODUCT_ID")))
									{
										params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
										params.put("PARENT_APP", CommonUtil.getProductName());
										logger.log(Level.INFO," Product is not integrated going to integrate");
										IntegrationHandler.syncProductSettings(params, product);
										Thread.sleep(2000);

										// In single-exe mode no integrator thread is made; 4001 is
										// stored instead, which the subclass poller treats as
										// success.
										if(!params.containsKey("IS_SINGLE_EXE")) {
											integrator[index]= new ADSIntegrationThread(product,INTEGRATOR_THREAD,5);
										}
										else{
											setStatus(product.getLong("PRODUCT_ID"),SINGLE_EXE_FLOW + 1);
										}
										logger.log(Level.INFO," Integration threads are started ..." );
										// Passwords are synced for just this one product id.
										JSONArray statusObject = ForcePasswordResetHandler.syncPasswordsToProducts(null,
												new ArrayList<Long>(Collections.singletonList(product.getLong("PRODUCT_ID"))), I18N.getInstance().getBundle());
										logger.info("ADSProductIntegration : Password Synchronization status : " + statusObject);
									}
									else {
										logger.log(Level.INFO," Product is already integrated or not activated ...");
										setStatus(product.getLong("PRODUCT_ID"), NORMAL_FLOW);
									}

									// Product details are stored after every product reaching
									// 1001, whichever branch was taken.
									CommonUtil.storeProductDetails();
									logger.log(Level.INFO," Removing the product from the list " + product );
									products.put(index,JSONObject.NULL);
								}

								// 1000 / 1002: product still starting or activating
								else if ( ((getStatus(product.getLong("PRODUCT_ID")) == 1000) ||
										(getStatus(product.getLong("PRODUCT_ID")) == 1002)) ) {
									isRunning = true;
								}

							}
						}

						Thread.sleep(1000);
					}

					//Wait for integration threads to complete!
					for(int index=0; index < integrator.length; index++) {
						if(integrator[index]!=null) {
							logger.log(Level.INFO," Integrator is running in index " + index );
							integrator[index].waitForThread();
							logger.log(Level.INFO," Thread completes its execution in index " +index);
						}
					}
					logger.log(Level.INFO," ADSProductIntegration completed");
				}
				catch(Exception e){
					logger.log(Level.INFO,e.getMessage());
				}
			}
		});
		executorService.shutdown();
	}

	@Override
	public void destroy() {
		logger.log(Level.INFO,"ADSProductIntegration service destroyed...");

	}

	@Override
	public void stop() {
		try {
			// If start() never ran, executorService is null and the catch absorbs the
			// NullPointerException. shutdownNow interrupts the worker, whose Thread.sleep calls
			// then throw into the outer catch.
			executorService.shutdownNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO,"ADSProductIntegration service stoped...");

	}

	/**
	 * Keys are the product id as a string, for example 7 becomes "7"; an absent id returns -1, the
	 * same value as NOT_RUNNING.
	 */
	public static int getStatus(Long pId) throws Exception
	{
		if (status.has(pId.toString()))
		{
			return status.getInt(pId.toString());
		}
		return -1;
	}

	/**
	 * Overwrites any earlier code for the product; put failures are only printed.
	 */
	public static void setStatus(Long pId, int status_code) {
		try {
			status.put(pId.toString(), status_code);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
