/*
 * Contract for a source of one JasperReports report: its data source and parameters, design file,
 * allowed output formats, row count and data availability.
 */
package com.adventnet.sym.adsm.common.webclient.jreport;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public interface ReportDataProvider {

  public JRDataSource getJRDataSource();
  
  public Map getReportParams();

  public String getDesignFileName();
  
  public String[] getReportFormats();
  
  public boolean isDataAvailable();
  
  public void setURLBase(String urlBase);
  
  public int getRowCount();
}
