/*
 * A ReportQueue whose tableKey is set to LOCATION.
 */
package com.adventnet.sym.adsm.common.server.reports;

public class NTFSReportQueue extends ReportQueue{
    public NTFSReportQueue(){
        super();
        tableKey = "LOCATION";
    }   
}
