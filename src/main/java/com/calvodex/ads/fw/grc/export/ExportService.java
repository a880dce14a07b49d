package com.calvodex.ads.fw.grc.export;

import com.calvodex.ads.fw.common.api.rest.response.APIFileResponse;
import com.calvodex.ads.fw.grc.export.dataprovider.ExportDataProvider;

import java.io.InputStream;

/**
 * Service interface for handling export functionality for GRC module.
 * Provides methods to export data in various formats.
 */
public interface ExportService {

    /**
     * Exports data to the specified format.
     *
     * @param dataProvider provides data and column definitions
     * @param exportType export format
     * @return APIFileResponse containing the exported file
     * @throws Exception if export fails
     */
    APIFileResponse exportData(ExportDataProvider dataProvider, String exportType) throws Exception;

    /**
     * Exports SOD policy execution report as PDF.
     *
     * @param policyId the ID of the SOD policy
     * @return InputStream containing the PDF data
     * @throws Exception if export fails
     */
    InputStream exportSODPolicyExecutionPDF(Long policyId) throws Exception;
}
