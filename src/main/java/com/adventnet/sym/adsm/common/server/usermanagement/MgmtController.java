/*
 * Keeps a shared lookup from a generation id to the StatusUpdater registered for it, reached
 * through a lazily created instance from getInstance. Callers register an updater with
 * addStatusUpdator, read it back by the same id with getStatusUpdator, and drop it with
 * removeStatusUpdator.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.Hashtable;

public class MgmtController {
	private Hashtable generationIdVsStatusUpdatorMap = null;
	private static MgmtController instance = null;

	private MgmtController() {
		this.generationIdVsStatusUpdatorMap = new Hashtable();
	}

	public static MgmtController getInstance() {

		if (instance == null) {
			synchronized (MgmtController.class) {
				instance = new MgmtController();
			}
		}

		return instance;
	}

	/**
	 * Hashtable throws NullPointerException for a null id or updater; registering the same id
	 * again replaces the earlier updater.
	 */
	public void addStatusUpdator(Long generationId, StatusUpdater statusupdater) {
		generationIdVsStatusUpdatorMap.put(generationId, statusupdater);
	}

	/**
	 * Returns the removed updater, or null when nothing was registered under the id.
	 */
	public StatusUpdater removeStatusUpdator(Long generationId) {
		return (StatusUpdater) generationIdVsStatusUpdatorMap.remove(generationId);
	}

	public StatusUpdater getStatusUpdator(Long generationId) {
		if (generationIdVsStatusUpdatorMap.get(generationId) != null) {
			return (StatusUpdater) generationIdVsStatusUpdatorMap.get(generationId);
		} else {
			return null;
		}

	}
}
