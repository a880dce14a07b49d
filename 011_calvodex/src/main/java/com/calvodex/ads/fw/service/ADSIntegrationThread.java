/*
 * Polls on its own thread, started by the constructor, until one integration step for a product
 * succeeds or times out, and records progress as status codes through
 * ADSProductIntegration.setStatus. Function 1000 waits until a connection to the product succeeds;
 * 2000 waits for sync events from the server and then requests an immediate sync. Statuses are
 * function+0 at start, +1 on success, +2 for the first-timeout notice and +3 on failure, or 1003
 * when 2000 fails with no connection. Callers can block on waitForThread.
 */
package com.calvodex.ads.fw.service;

import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSIntegrationThread implements Runnable {

	private JSONObject productdetails;
	private int function;
	private int life_time;
	private Thread thread;
	private static Logger logger = Logger.getLogger("ADSProductIntegration");

	/**
	 * The thread starts before the initial status is set; min is the lifetime in minutes.
	 */
	public ADSIntegrationThread(JSONObject details, int fun, int min) throws Exception {
		this.productdetails = details;
		this.function = fun;
		this.life_time = min;
		thread = new Thread(this);
		thread.start();
		ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), (fun + 0));
	}

	public void waitForThread() {
		try {
			thread.join();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void run() {
		logger.log(Level.INFO, "In Product Integration Thread Function : " + function);
		// Twenty polls per minute at 3 s each; for example, min 5 gives 100 polls, about five
		// minutes.
		int i = life_time * 20;
		while (i > 0) {
			try {
				this.thread.sleep(3000);

				if (function == 1000) {
					// With min 5 this fires when i is 20, after 80 polls, about four minutes in.
					if (i == (life_time - 4) * 20) {
						logger.log(Level.INFO, "First Timeout on product startup");
						ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), (function + 2));
					}
					
					if (IntegrationHandler.testConnection(productdetails)) {
						 ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), (function + 1));
						break;
					}
				}
				else if(function == 2000 ){
					
					Long productId = productdetails.getLong("PRODUCT_ID");
					JSONArray events = DBSyncModulesContainer.getAllEventsFromServer(productId);
					if(events!=null){
					   logger.log(Level.INFO, "Got events from the server for product ID "+productId);
					   String productType = CommonUtil.getProductType(productId);
					   logger.log(Level.INFO, "Product type "+productType);
					   // An immediate sync is requested for a tenant-based product, or when the
					   // events contain both DomainName and DomainDNSName.
					   if((productType!=null && productType.equals("TENANT_BASED_PRODUCT")) || (events.toString().contains("DomainName") && events.toString().contains("DomainDNSName"))){
					   try{
						   logger.log(Level.INFO, " Sync_now is called");
						   IntegrationHandler.synchronizeNow((HttpServletRequest) null);
					   }catch(Exception ed){
							logger.log(Level.INFO, "Exception in sync now ... "+ed.getMessage());
					   }
						 ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), (function + 1));
				    	break;
					  }
					}
				}
			} catch (Exception ex) {
				// A failed poll is logged at FINE and still counts against the lifetime.
				logger.log(Level.FINE, "Exception in Product Integration Thread : " + ex.getMessage());
			}
			i--;
		}

		try {
			// A nonzero i means the loop ended early on success; i reaches 0 only after every poll
			// has run.
			if (i != 0) {
				return;
			}
			logger.log(Level.INFO, function + " Failed");
			if(function == 2000){
				if(!IntegrationHandler.testConnection(productdetails)){
			           ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), 1003);
			       return;
			   }
			}
			
		   ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), (function + 3));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
