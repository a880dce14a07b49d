package com.calvodex.ads.fw.reports.favourites;

import org.json.JSONArray;

/**
 * Product hooks for favourite reports; the implementation class is read from the
 * MY_FAV_REPORT_IMPL_CLASS product parameter.
 */
public interface MyFavReports {

    /**
     * Called after a favourite report is added, with the id of the new favourite.
     */
    public void postAddReport(Long favReportId) throws Exception;

    public JSONArray getReportDetails(int reportId) throws Exception;
}
