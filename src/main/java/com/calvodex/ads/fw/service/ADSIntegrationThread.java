/*
 * Runs one timed wait for a product on its own thread. As a starter it polls the product's
 * connection until it answers. As an integrator it polls the product's events until domain
 * information arrives, then triggers a synchronization. Results go to ADSProductIntegration's
 * status map as thread kind plus outcome.
 */
package com.calvodex.ads.fw.service;

import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.integration.IntegrationHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSIntegrationThread implements Runnable{
	private JSONObject productdetails;
	private int function;
	private int life_time;
	private Thread thread;
	private static Logger logger = Logger.getLogger("ADSProductIntegration");

	public ADSIntegrationThread(JSONObject params, int function, int minutes) throws Exception{
		this.productdetails = params;
		this.function = function;
		this.life_time = minutes;
		// The thread starts before RUNNING is recorded, but run() sleeps 3 s before its first
		// status write, so RUNNING normally lands first.
		this.thread = new Thread(this);
		this.thread.start();
		ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), function + ADSProductIntegration.RUNNING );
	}

	public void waitForThread(){
		try {
			thread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void run() {
		logger.log(Level.INFO,"In Product Integration Thread Function : " + this.function);
		int count;
		// Twenty 3-second passes per minute, e.g. 30 minutes gives 600 passes, about 1800 s. A
		// break leaves count above zero, so count is 0 only when time ran out.
		for(count = this.life_time * 20; count > 0; count--){
			try {
				this.thread.sleep(3000);
				// Starter thread: wait for the product to come up
				if(this.function == ADSProductIntegration.STARTER_THREAD){
					// For 30 minutes this fires at count 520, the 81st pass, about 4 minutes in;
					// with a life time of 4 minutes or less it never fires.
					if(count == (this.life_time - 4) * 20){ //Time out after about 4 minutes
						// Notify that the operation is taking time.
						logger.log(Level.INFO , "First Timeout on product startup");
						ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), this.function + ADSProductIntegration.TIMEUP );
					}

					if(IntegrationHandler.testConnection(productdetails)){
						ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), this.function + ADSProductIntegration.SUCCESS );
						break;
					}
				}// Integrator thread: wait for the domain events from the product
				else if(this.function == ADSProductIntegration.INTEGRATOR_THREAD){
					JSONArray postconnectioninfo = DBSyncModulesContainer.getAllEventsFromServer(productdetails.getLong("PRODUCT_ID"));
					if(postconnectioninfo != null){
						logger.log(Level.INFO,"Got events from the server");
						// Success needs both DomainName and DomainDNSName in the events' text; the
						// status becomes success even when the sync call throws.
						if(postconnectioninfo.toString().contains("DomainName") && postconnectioninfo.toString().contains("DomainDNSName")){
							try{
								logger.log(Level.INFO," Sync_now is called");
								IntegrationHandler.synchronizeNow((HttpServletRequest) null);
							}catch(Exception e){
								logger.log(Level.INFO,"Exception in sync now ... " + e.getMessage());
							}
							ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), function + ADSProductIntegration.SUCCESS);
							break;
						}
					}
				}
			}catch (Exception e) {
				// A failing pass is logged at FINE and still uses up one pass of the time budget.
				logger.log(Level.FINE , "Exception in Product Integration Thread : " + e.getMessage());
			}
		}

		try{
			if(count == 0){
				logger.log(Level.INFO , this.function + " Failed");
				// An integrator that times out while the product is unreachable is recorded as a
				// starter failure (1003); otherwise it records its own failure, e.g. 2003.
				if(this.function == ADSProductIntegration.INTEGRATOR_THREAD && !IntegrationHandler.testConnection(productdetails)){
					ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), ADSProductIntegration.STARTER_THREAD + ADSProductIntegration.FAILED);
				}
				else{
					ADSProductIntegration.setStatus(productdetails.getLong("PRODUCT_ID"), this.function + ADSProductIntegration.FAILED);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
