/*
 * Wraps the database manager as a service and maps each lifecycle step onto it. It records health
 * as it goes: green only after a successful start, and red after a start that throws, or after
 * stop, close or fail.
 */
package com.calvodex.adap.dataengine.xnode.database;

import com.calvodex.adap.dataengine.commons.utils.DEService;
import com.calvodex.adap.dataengine.commons.utils.HealthState;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBService extends DEService {
	private static final Logger LOGGER = LogManager.getLogger("XNode");

	@Override
	protected boolean doStart() throws Exception {
		boolean status = false;
		try {
			status = DBManager.start();
			// A start that returns false leaves health as it was instead of setting it red.
			if (status) {
				this.setHealth(HealthState.GREEN);
			}

		} catch (Throwable e) {
			this.setHealth(HealthState.RED);
			LOGGER.error("EXCEPTION : Unable to start DatabaseService : " + e.getMessage());
			// Health is set red before the error is rethrown, so the caller still sees the
			// failure.
			throw e;
		}
		return status;
	}

	@Override
	protected boolean doStop() throws Exception {
		boolean status = DBManager.stop();
		// Health goes red even when the shutdown reports false.
		this.setHealth(HealthState.RED);
		LOGGER.info("STOPPING DatabaseService, isStopped : " + status);
		return status;
	}

	@Override
	protected boolean doClose() throws Exception {
		boolean status = DBManager.close();
		this.setHealth(HealthState.RED);
		LOGGER.info("CLOSING DatabaseService, isClosed : " + status);
		return status;
	}

	@Override
	protected boolean doFail() throws Exception {
		boolean status = DBManager.fail();
		this.setHealth(HealthState.RED);
		return status;
	}
}
