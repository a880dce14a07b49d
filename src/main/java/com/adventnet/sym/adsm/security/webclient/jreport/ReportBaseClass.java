/*
 * Shared base for the report data providers. Subclasses set data_available after their query, and
 * callers read it through isDataAvailable. Each call to getReportFormats returns a new array of
 * pdf, xls and html.
 */
package com.adventnet.sym.adsm.security.webclient.jreport;

import com.adventnet.sym.adsm.common.webclient.jreport.ReportDataProvider;

import net.sf.jasperreports.engine.JRDataSource;

/**
 * ReportBaseClass - Base class for report data source
 */
public abstract class ReportBaseClass implements ReportDataProvider,JRDataSource {

    boolean data_available = false;
    private String urlbase = null;

    public void setURLBase(String base) {
        this.urlbase = base;
    }

    public String[] getReportFormats() {
        String[] formats = {"pdf","xls","html"};
        return formats;
    }

    public boolean isDataAvailable() {
        return data_available;
    }

}
