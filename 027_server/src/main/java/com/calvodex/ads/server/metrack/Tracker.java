/*
 * Routes each servlet request to five usage trackers and flushes them on demand, through a lazily
 * created singleton whose constructor fills the static tracker fields. getInstance must have run
 * before track or updateTrackers is called, since both read those fields; destroy and the METrack
 * upload path both flush through updateTrackers.
 */
package com.calvodex.ads.server.metrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class Tracker {

	private static Logger out = Logger.getLogger(Tracker.class.getName());
	private static Tracker instanceObj = null;
	static ReportsTracker reportsTracker;
	static ProductUsageTracker productUsageTracker;
	static EmpSearchTracker empSearchTracker;
	static DashboardUsageTracker dashboardUsageTracker;
	static ComplianceUsageTracker complianceUsageTracker;

	/**
	 * Each tracker gets its own constructor argument (20, 5, 10, 15, 5); the fields are static, so
	 * every user of the class shares these instances.
	 */
	private Tracker() {
		reportsTracker = new ReportsTracker(20);
		productUsageTracker = new ProductUsageTracker(5);
		empSearchTracker = new EmpSearchTracker(10);
		dashboardUsageTracker = new DashboardUsageTracker(15);
		complianceUsageTracker = new ComplianceUsageTracker(5);
	}

	public static Tracker getInstance() {
		// The null check and the creation both sit inside the class lock, so two first callers
		// can't both build an instance and replace the trackers.
		synchronized (Tracker.class) {
			if (instanceObj == null) {
				instanceObj = new Tracker();
			}
		}
		return instanceObj;
	}

	/**
	 * Pass the {@link HttpServletRequest}<br>
	 * The request URI will be searched against the configured mapping to track the information.
	 * @param request
	 */
	public void track(HttpServletRequest request) {
		try {
			// The || chain stops at the first tracker that returns true, so later trackers are not
			// asked; the order is dashboard, product, reports, employee search, compliance.
			if (dashboardUsageTracker.track(request) || productUsageTracker.track(request)
					|| reportsTracker.track(request)
					|| empSearchTracker.track(request)|| complianceUsageTracker.track(request)) {
				out.log(Level.FINE, "Request Tracked : "+request.getRequestURI());
			}
		} catch (Exception e) {
			// Any tracker exception is logged at FINE only, so request handling goes on.
			out.log(Level.FINE, "Exception occurred for the request : "+request.getRequestURI());
		}
	}

	/**
	 * Updates all the trackers
	 */
	public void destroy() {
		updateTrackers();
	}

	static void updateTrackers() {
		reportsTracker.update();
		productUsageTracker.update();
		dashboardUsageTracker.update();
		empSearchTracker.update();
		complianceUsageTracker.update();
	}
	
}
