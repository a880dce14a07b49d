/*
 * Runs dashboard layout resets so that resets for the same login happen one at a time, while
 * resets for different logins can run together. `resetLayoutForHDT` starts a background thread.
 * That thread asks `TechnicianDataHandler` for pending login ids, resets each one, and marks its
 * status as updated, repeating until none remain.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

public class UpdateDashboardLayout {
	
	private static Logger logger = Logger.getLogger("ADSLayoutLogger");
	private static UpdateDashboardLayout instance = null;
	/**
	 * Holds one lock object per login id; entries are created on first use and never removed.
	 */
	private Hashtable<Long, Object> hash = null;
	
	/**
	 * Every call takes the class lock, so the single instance is created once.
	 */
	public static UpdateDashboardLayout getInstance()
	{
		synchronized(UpdateDashboardLayout.class) {
        	if (instance == null) {
				instance = new UpdateDashboardLayout ();
        	}
        	
        	return instance;
        }
	}
	
	private UpdateDashboardLayout()
	{
		if (hash == null) {
			hash = new Hashtable();
		}
	}
	
	public void resetDashboardLayout(Long[] loginIDs)
	{
		for (int i = 0; i < loginIDs.length; i++) {	
			Long loginID = loginIDs[i];
			resetDashboardLayout(loginID);
		}
	}
	
	// Serializes layout resets per login id using one lock object per login
	public void resetDashboardLayout(Long loginID)
	{
		// The lock object is looked up or created under the table lock, so all callers for one
		// login get the same object.
		Object syncObj = null;
		synchronized (hash) {
			if (hash.get(loginID) == null) {
				syncObj = new Object();
				hash.put(loginID, syncObj);
			}
			else {
				syncObj = hash.get(loginID);
			}
		}     
		
		// Only the reset itself runs under the per-login lock, so resets for other logins are not
		// blocked.
		synchronized (syncObj) {
			DashboardUtil.resetDashboardLayout(loginID);
		}
	}
	
	public void resetLayoutForHDT() {
		Action action = new Action();
		try {
			action.setName("ResetLayoutForHDTActionThread");
			action.start(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected class Action extends Thread {
		public void run() {
			try {
				TechnicianDataHandler technicianDataHandler = TechnicianDataHandler.getDataHandler();
				// The loop ends only when `toBeUpdatedHDTExists` returns false. Each pass resets a
				// login before calling `updateHDTDashboardStatus` for it.
				while(technicianDataHandler.toBeUpdatedHDTExists()) {
					ArrayList loginIDs = technicianDataHandler.toBeUpdatedHDTLoginIds();
					
					for (int i=0; i < loginIDs.size(); i++ ) {
						Long loginID = (Long)loginIDs.get(i);
						resetDashboardLayout(loginID);
	                	technicianDataHandler.updateHDTDashboardStatus(loginID);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
