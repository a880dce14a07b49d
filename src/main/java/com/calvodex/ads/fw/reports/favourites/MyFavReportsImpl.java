/*
 * Implements MyFavReports with no behaviour: postAddReport does nothing and getReportDetails
 * always returns null.
 */
package com.calvodex.ads.fw.reports.favourites;

import org.json.JSONArray;

public class MyFavReportsImpl implements MyFavReports{

    @Override
    public void postAddReport(Long favReportId) throws Exception {
        // Do nothing
    }

    @Override
    public JSONArray getReportDetails(int reportId) throws Exception {
         return null;
    }
    
}
