/*
 * Integrates locally installed products after this product starts, on one background task. It
 * rewrites "localhost" host entries in ADSProductDetails and builds the connection properties sent
 * to each product. It then starts one ADSIntegrationThread per product to wait for it to come up,
 * and an integrator thread for each reachable product not yet integrated. Progress flows through
 * the static status map: the threads write codes and the polling loop here reads them every
 * second.
 */
package com.calvodex.ads.fw.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

	/**
	 * Outcome offsets added to a thread kind below; NOT_RUNNING is also what getStatus returns for
	 * an unknown product.
	 */
	public static final int NOT_RUNNING = -1;
	public static final int RUNNING = 0;
	public static final int SUCCESS = 1;
	public static final int TIMEUP = 2;
	public static final int FAILED = 3;

	/**
	 * A stored status is thread kind plus outcome, e.g. STARTER_THREAD + SUCCESS = 1001 and
	 * INTEGRATOR_THREAD + FAILED = 2003; NORMAL_FLOW marks a product that was already integrated.
	 */
	public static final int STARTER_THREAD = 1000;
	public static final int INTEGRATOR_THREAD = 2000;
	public static final int NORMAL_FLOW = 3000;
	/**
	 * Maps the product id, as a string, to its current code; shared by the polling task and all
	 * integration threads.
	 */
	public static JSONObject status = new JSONObject();

	private Properties params;
	private JSONArray products;
	private ExecutorService executorService;

	private static Logger logger = Logger.getLogger("ADSProductIntegration");

	@Override
	public void create(DataObject dataObject) {

	}

	@Override
	public void destroy() {
		logger.log(Level.INFO, "ADSProductIntegration service destroyed...");
	}

	@Override
	public void start() {

		executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new Runnable() {
			public void run() {
				String AD360 = CommonUtil.getProductName();

				logger.log(Level.INFO, " Product Integration Started...");

				if (status == null) {
					status = new JSONObject();
				}

				try {
					// Replace localhost with a valid local host name
					String localhostName = InetAddress.getLocalHost()
							.getHostName();
					DataObject dataobject = CommonUtil.getPersistence().get(
							"ADSProductDetails", (Criteria) null);
					Iterator iterator = dataobject
							.getRows("ADSProductDetails");
					while (iterator.hasNext()) {
						Row r = (Row) iterator.next();
						String host = (String) r.get("HOST");
						// Rows whose HOST is "localhost" in any case get a host name from
						// HostVerifier for their protocol, port and context. All changed rows are
						// written in one update, and a failure is printed without stopping the
						// steps that follow.
						if (host.equalsIgnoreCase("localhost")) {
							String protocol = (String) r.get("PROTOCOL");
							r.set("HOST", HostVerifier.getValidHostName(
									protocol, localhostName,
									((Integer) r.get("PORT")).intValue(),
									(String) r.get("CONTEXT")));
							dataobject.updateRow(r);
						}
					}
					CommonUtil.getPersistence().update(dataobject);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					params = new Properties();
					params.put("INTEGRATED_PRODUCT_NAME", AD360);
					params.put("UPDATE_TYPE", "update");

					XMLHandler xml = new XMLHandler("server.xml");
					JSONObject data = xml.getConnectionSettings();
					// The protocol and port follow the SSL flag in server.xml, e.g. SSL "true"
					// with HTTPS "8443" gives https and 8443; otherwise http with the HTTP port.
					String protocol = ("TRUE".equalsIgnoreCase(data
							.getString("SSL")) ? "https" : "http");
					int port = Integer.parseInt("TRUE"
							.equalsIgnoreCase(data.getString("SSL")) ? data
							.getString("HTTPS") : data.getString("HTTP"));
					params.put("PROTOCOL", protocol);
					params.put("HOST", InetAddress.getLocalHost().getHostName());
					params.put("PORT", port);

					logger.log(Level.INFO, " AD360 Properties : " + params);

					String url = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
					params.put("PARENT_APP", AD360);
					// The parent sequence number and the sequence id both take the current product
					// sequence value.
					params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
					params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
					if(url != null)
					{
						// The jump-to URL is stored UTF-8 URL-encoded; if any step in this block
						// fails, params keeps only the entries put before the failure.
						url = URLEncoder.encode(url,"UTF-8");
						params.put("PARENT_JUMPTO_URL", url);
					}
				} catch (Exception e) {
					logger.log(Level.INFO,
							" Exception in getting AD360 Properties : "
									+ e.getMessage());
				}

				logger.log(Level.INFO, " Getting Locally installed products");

				products = IntegrationHandler.getLocallyHostedOtherProducts();

				logger.log(Level.INFO, " Product List : " + products);
				// With a null list the task ends here and no thread is started.
				if (products == null) {
					logger.log(Level.INFO, " No Products are locally installed ...");
					return;
				}
				logger.log(Level.INFO, " Products length : " + products.length());
				ADSIntegrationThread starter[] = new ADSIntegrationThread[products
						.length()];
				ADSIntegrationThread integrator[] = new ADSIntegrationThread[products
						.length()];
				try {
					logger.log(Level.INFO, " Begin Products Starter Threads");

					// Each constructor starts its thread and records STARTER_THREAD + RUNNING,
					// giving the product 30 minutes to answer.
					for (int i = 0; i < products.length(); i++) {
						JSONObject product = products.getJSONObject(i);
						starter[i] = new ADSIntegrationThread(product, STARTER_THREAD, 30);
						logger.log(Level.INFO, " Starter Thread started for " + product);
					}

					logger.log(Level.INFO, " Wait for Starter Threads to complete");

					// Polls every second until no remaining product is starting (1000) or timed
					// out (1002). A product whose starter failed neither keeps the loop alive nor
					// leaves the list.
					boolean live = true;
					while (live) {
						live = false;
						for (int i = 0; i < products.length(); i++) {
							if (products.get(i) != JSONObject.NULL) {
								JSONObject product = products.getJSONObject(i);
								// Only a starter success (1001) moves a product on; its slot is
								// then set to JSONObject.NULL so later passes skip it.
								if (getStatus(product.getLong("PRODUCT_ID")) == (STARTER_THREAD + RUNNING + SUCCESS)) {
									logger.log(Level.INFO, " Product is up "
											+ product);
									if (!product.getBoolean("IS_INTEGRATED")) {
										logger.log(Level.INFO, " Product is not integrated going to integrate");
										// Integrate
										IntegrationHandler.syncProductSettings(params, product);
										// The product's settings are synced and given 2 s before a
										// 5-minute integrator thread starts polling its events.
										Thread.sleep(2000);
										integrator[i] = new ADSIntegrationThread(product, INTEGRATOR_THREAD, 5);

										logger.log(Level.INFO, " Integration threads are started ...");
									} else {
										logger.log(Level.INFO, " Product is already integrated ...");
										ADSProductIntegration.setStatus(product.getLong("PRODUCT_ID"), NORMAL_FLOW);
									}
									CommonUtil.storeProductDetails();
									logger.log(Level.INFO, " Removing the product from the list " + product);
									products.put(i, JSONObject.NULL);
								} else if ((getStatus(product.getLong("PRODUCT_ID")) == (STARTER_THREAD + RUNNING))
										|| (getStatus(product.getLong("PRODUCT_ID")) == (STARTER_THREAD + TIMEUP))) {
									live = true;
								}
							}
						}
						Thread.sleep(1000);
					}

					// Wait for Integrator Thread
					for (int i = 0; i < integrator.length; i++) {
						if (integrator[i] != null) {
							logger.log(Level.INFO, " Integrator is running in index " + i);
							integrator[i].waitForThread();
							logger.log(Level.INFO, " Thread completes its execution in index " + i);
						}
					}
					logger.log(Level.INFO,
							" ADSProductIntegration completed");
				} catch (Exception e) {
					logger.log(Level.INFO, e.getMessage());
				}
			}
		});
		// shutdown() lets the one submitted task run to completion while refusing further work.
		executorService.shutdown();
	}

	@Override
	public void stop() {
		try
		{
			// Interrupts the integration task if it is still running; the threads created by
			// ADSIntegrationThread are separate and keep running. If start() never ran, the
			// resulting exception is caught and printed.
			executorService.shutdownNow();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO , "ADSProductIntegration service stoped...");
	}

	/**
	 * Returns NOT_RUNNING (-1) for a product with no recorded status.
	 */
	public static int getStatus(Long productID) throws Exception
	{
		if (status.has(productID.toString())) {
			return status.getInt(productID.toString());
		}
		return -1;
	}
	public static void setStatus(Long productID, int value)
	{
		try
		{
			status.put(productID.toString(), value);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
