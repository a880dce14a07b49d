/*
 * Routes each intercepted servlet request to four module trackers held in static fields, which the
 * private constructor fills when the lazily created singleton is first requested. track offers a
 * request to the trackers in a fixed order, and destroy pushes every tracker's pending data to the
 * database through updateTrackers.
 */
package com.calvodex.ads.server.metrack;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class Tracker {
    private static Logger out = Logger.getLogger(Tracker.class.getName());
    static ReportsTracker reportsTracker;
    static ProductUsageTracker productUsageTracker;
    static EmpSearchTracker empSearchTracker;
    static DashboardUsageTracker dashboardUsageTracker;
    private static Tracker instanceObj;
    private Tracker() {
        reportsTracker = new ReportsTracker(20);
        productUsageTracker = new ProductUsageTracker(5);
        empSearchTracker = new EmpSearchTracker(10);
        dashboardUsageTracker = new DashboardUsageTracker(15);
    }

    /**
     * The lock ensures concurrent first calls build only one instance; the static tracker fields
     * are set only here, so track and updateTrackers depend on this having run.
     */
    public static Tracker getInstance() {
        synchronized (Tracker.class) {
            if (instanceObj == null) {
                instanceObj = new Tracker();
            }
        }
        return instanceObj;
    }

    public void track(HttpServletRequest request) {
        try {
            // The || chain stops at the first tracker that returns true, so a request the
            // dashboard tracker accepts is never offered to the product, reports or search
            // trackers.
            if (dashboardUsageTracker.track(request) ||
                    productUsageTracker.track(request) ||
                    reportsTracker.track(request) ||
                    empSearchTracker.track(request)
            ) {
                out.log(Level.FINE, "Request Tracked : " + request.getRequestURI());
            }
        } catch (Exception e) {
            out.log(Level.FINE, "Exception occurred for the request : " +
                    request.getRequestURI());
        }
    }

    public void destroy() {
        updateTrackers();
    }

    static void updateTrackers() {
        reportsTracker.update();
        productUsageTracker.update();
        dashboardUsageTracker.update();
        empSearchTracker.update();
    }
}
