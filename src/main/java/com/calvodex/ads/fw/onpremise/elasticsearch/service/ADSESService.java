/*
 * Starts the Elasticsearch node during service creation and stops it on destroy, leaving start and
 * stop as no-ops. In create, variables, snapshot path and host details are refreshed before the
 * node is launched, so it starts with current settings.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;

import java.util.logging.Logger;

public class ADSESService implements Service {

	private static final Logger LOGGER = Logger.getLogger("ESLogger");

	public void create(DataObject obj) throws Exception {
		ESUtils.reloadVariables();
		ESUtils.loadSnapShotPath();
		ESUtils.updateHostDetailsInESTable();
		ESHandler.startESNode();
	}

	public void start() throws Exception {

	}

	public void stop() throws Exception {
	}

	public void destroy() throws Exception {
		// Passing true is the same flag ESStarter.stopElasticsearch reads as a product shutdown.
		ESHandler.stopElasticsearch(true);
	}

}
