/*
 * Adds a ComplianceExportData field, with a getter and setter, to ExportStatusUpdater.
 */
package com.calvodex.ads.fw.compliance.export;

import com.calvodex.ads.fw.export.ExportStatusUpdater;

public class ComplianceExportStatusUpdater extends ExportStatusUpdater {

    ComplianceExportData exportData;

    public ComplianceExportData getExportData() {
        return exportData;
    }

    public void setExportData(ComplianceExportData exportData) {
        this.exportData = exportData;
    }
}
