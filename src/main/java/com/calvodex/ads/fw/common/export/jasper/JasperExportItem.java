/*
 * Holds one report section: the template file name, its JRDataSource and parameter map, plus an
 * update interval and the export id that ExportDataSource stamps on every item. ExportDataSource
 * exposes the first three as the JRXML, DATA and PARAM fields of its rows.
 */
package com.calvodex.ads.fw.common.export.jasper;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public class JasperExportItem {

	private String jasperFileName;
    private JRDataSource jasperDataSource;
    private Map<String, Object> jasperParams;
    /**
     * Only stored here. ExportDataSource pushes its interval straight to the ExportItemDataSource
     * instead of reading this value.
     */
    private int updateInterval;
    private long exportId;

    public String getJasperFileName() {
        return jasperFileName;
    }

    /**
     * ExportDataSource joins this to ExportConstants.JASPER_SOURCE_PATH by plain concatenation, so
     * it is a name relative to that path.
     */
    public void setJasperFileName(String jasperFileName) {
        this.jasperFileName = jasperFileName;
    }

    public JRDataSource getJasperDatasource() {
        return jasperDataSource;
    }

    public void setJasperDatasource(JRDataSource jasperDataSource) {
        this.jasperDataSource = jasperDataSource;
    }

    public Map<String, Object> getJasperParams() {
        return jasperParams;
    }

    public void setJasperParams(Map<String, Object> jasperParams) {
        this.jasperParams = jasperParams;
    }

	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public int getUpdateInterval() {
		return updateInterval;
	}

	public void setExportId(long exportId) {
		this.exportId = exportId;
	}

	public long getExportId() {
		return exportId;
	}

}
