package com.calvodex.ads.fw.grc.api;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.annotation.Filter;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.grc.export.dataprovider.AssignmentSummaryDataProvider;
import com.calvodex.ads.fw.grc.export.dataprovider.ExportDataProvider;
import com.calvodex.ads.fw.grc.export.dataprovider.ViolationDataProvider;
import com.calvodex.ads.fw.grc.util.GRCUtils;

/**
 * The ExportAPI class provides RESTful endpoints for exporting the following data:
 * - Access Template Assignments
 * - Entitlement Assignments
 * - Violation Reports
 * <p>
 * These endpoints accept the query parameter type, which defaults to "pdf" when not given.
 */
public class ExportAPI {
    /**
     * Provides a RESTful endpoint for exporting access template assignments.
     *
     * @param accessTemplateId - provides the access template identifier linked to
     * the exported assignments
     * @param state            - Resource state to be fetched.
     * @param type             - Specifies the export type. Default to PDF type.
     * @return APIResponse containing assignments in the specified format based on the given
     * access template id. It can also return an appropriate error message either if
     * the required access permission is denied or any
     * internal exception has occurred.
     */
    public static APIResponse exportAccessTemplateAssignments(@PathParam("access-templates") Long accessTemplateId,
                                                              @QueryParam("state") String state, @QueryParam("type") String type) {
        // A null or empty type falls back to "pdf"; any other value, including unknown ones, is
        // passed through unchanged to the export service.
        String exportType = type != null && !type.isEmpty() ? type : "pdf";
        // Exporting template assignments is gated by the JIT policy permission, not by an access
        // template permission, so a user with only template rights cannot export here.
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Export failed for access template assignment summary") {
            @Override
            protected APIResponse execute() throws Exception {
                // The "access_template" kind string selects which assignment table the provider
                // reads; the entitlement export passes "entitlement" to the same provider class.
                ExportDataProvider dataProvider = new AssignmentSummaryDataProvider(
                    "access_template",
                    accessTemplateId, state
                );
                // exportType is captured from the enclosing method, so authorization in handle()
                // runs before any export work starts.
                return GRCUtils.getGRCExportService().exportData(dataProvider, exportType);
            }
        }.handle();
    }

    /**
     * Provides a RESTful endpoint for exporting Entitlement assignments.
     *
     * @param entitlementId the unique identifier of the Entitlement whose assignments are to be exported.
     * @param state         - Resource state to be fetched.
     * @param type          the type of export format. Default to PDF type.
     * @return an APIResponse object containing the exported assignment data in the specified format.
     * Returns an error message either if the required access permission is denied or any
     * internal exception has occurred.
     */
    public static APIResponse exportEntitlementAssignments(@PathParam("entitlements") Long entitlementId,
                                                           @QueryParam("state") String state, @QueryParam("type") String type) {
        // Same defaulting rule as the access template export: null or "" becomes "pdf".
        String exportType = type != null && !type.isEmpty() ? type : "pdf";
        return new GRCRequestHandler("JITPolicy", "JIT_POLICY_ALL_ACTIONS", "Export failed for entitlement assignment summary") {
            @Override
            protected APIResponse execute() throws Exception {
                // A null state is forwarded as is; how it is treated is up to the data provider.
                ExportDataProvider dataProvider = new AssignmentSummaryDataProvider(
                    "entitlement",
                    entitlementId, state
                );
                return GRCUtils.getGRCExportService().exportData(dataProvider, exportType);
            }
        }.handle();
    }

    /**
     * Provides a RESTful endpoint for exporting violation reports.
     *
     * @param filterCriteria the filter criteria used to narrow down the violation report.
     * @param type           the type of export format. Default to PDF type.
     * @return an APIResponse object containing the exported violation report in the specified format.
     * Returns an error message either if the required access permission is denied or any
     * internal exception has occurred.
     */
    public static APIResponse exportViolationReport(@Filter(resourceName = "violation") Criteria filterCriteria, @QueryParam("type") String type) {
        // Same defaulting rule: null or "" becomes "pdf".
        String exportType = type != null && !type.isEmpty() ? type : "pdf";
        // Violation exports are gated by the SOD policy permission, unlike the two assignment
        // exports, which use the JIT policy permission.
        return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS", "Export failed for violation summary") {
            @Override
            protected APIResponse execute() throws Exception {
                // filterCriteria may be null when no filter was sent; it is handed to the provider
                // unchanged.
                ExportDataProvider dataProvider = new ViolationDataProvider(filterCriteria);
                return GRCUtils.getGRCExportService().exportData(dataProvider, exportType);
            }
        }.handle();
    }
}
