/*
 * Starts and stops the product's background pieces as a service lifecycle: start launches
 * Elasticsearch on a separate thread (skipped under ADMP integration, and under ADAP integration
 * only when the ES bundle and certificate checks pass), marks COLD_START false for the integrated
 * product, then publishes technician sync modules. stop stops Elasticsearch when it is available
 * and not ADMP-integrated, and only in standalone mode also shuts down METrack and closes Exchange
 * PowerShell runspaces. create and destroy only log.
 */
package com.calvodex.rmp.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.dbsync.RMPPublisherUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.util.GeneralUtil;
import com.me.tools.zcutil.METrack;

import java.util.logging.Logger;

public class RMPService implements Service
{
	private static final Logger logger = Logger.getLogger(RMPService.class.getName());

	@Override
	public void start()
	{
		try
		{
			logger.info("Starting RecoveryManager Plus ...");
			(new Thread(){
				@Override
				public void run(){
					try {
						if(!GeneralUtil.isRMPIntegratedToADMP()){
							if(GeneralUtil.isRMPIntegratedToADAP()) {
								if (RMPCommonUtil.isElasticSearchAvailable() && RMPCommonUtil.isESCertificateGenerated()) {
									ESUtil.startElasticsearch();
									// The start time is recorded only after startElasticsearch
									// returns without throwing.
									ESUtil.setEsStartedTime();
								} else {
									logger.severe("ES bundle not available or certificate is missing");
								}
							}else {
								ESUtil.startElasticsearch();
								ESUtil.setEsStartedTime();
							}
						}
					}  catch (Exception ex) {
						logger.severe("Exception while starting elasticsearch from RMPService ex : " + LogWriter.getStackTrace(ex));
					}
				}
			}).start();

			// At most one product parameter is written, keyed "2" or "3" by integration;
			// standalone mode writes none.
			if(GeneralUtil.isRMPIntegratedToADMP()) {
				CommonUtil.setProductParamValue("2", "COLD_START", "false");
			} else if(GeneralUtil.isRMPIntegratedToADAP()) {
				CommonUtil.setProductParamValue("3", "COLD_START", "false");
			}
			
			// This runs concurrently with the Elasticsearch thread, so it may finish before
			// Elasticsearch is up.
			RMPPublisherUtil.publishTechnicianSyncModules();
		} catch (Exception e) {
			// Exceptions from the parameter write or publishing are printed and not rethrown to
			// the caller.
			e.printStackTrace();
		}
	}

	@Override
	public void stop() throws Exception 
	{
		logger.info("Stopping RecoveryMagaer Plus ...");
		// This check differs from start's: it ignores ADAP integration and the certificate check.
		if (RMPCommonUtil.isElasticSearchAvailable() && !GeneralUtil.isRMPIntegratedToADMP()) {
			logger.info("Stopping Elastic search ...");
			ESUtil.stopElasticsearch(true);
		}

		if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
			logger.info("Stopping METRACK...");
			METrack.shutdown();
			logger.info("Stopping Exchange Runspace ...");
			ExchangeManagedNative.closeExchangePowerShellRunspaces();
		}
	}
	
	@Override
	public void destroy() throws Exception 
	{
		logger.info("Destroying RecoveryMagaer Plus ...");
	}

	@Override
	public void create(DataObject dobj) throws Exception 
	{
		logger.info("Creating RecoveryMagaer Plus ...");
	}	
}
