/*
 * Maps REST calls on SoD policies to static methods of SODPolicyHandler. Each endpoint builds an
 * anonymous GRCRequestHandler, puts its work in execute(), and returns the result of handle().
 * Framework annotations bind the path ids, field lists, filter criteria, offset pagination, sort
 * lists and JSON bodies; the anonymous class captures them and passes them on unchanged. Every
 * single-policy endpoint except the PDF export first confirms that the policy exists, and bulk
 * endpoints reject a missing or empty id list before any handler is built. Every handler receives
 * the same "SODPolicy" and "SOD_POLICY_ALL_ACTIONS" pair plus its own message text.
 */
package com.calvodex.ads.fw.grc.api;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.Filter;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.annotation.Sort;
import com.calvodex.ads.fw.common.api.rest.response.APIFileResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseSuccess;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.grc.adapters.SODPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.SODConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.export.ExportService;
import com.calvodex.ads.fw.grc.handlers.SODPolicyHandler;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.SODPolicyUtils;

import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoDPolicyAPI {

	/**
	 * Lists policies as a table; the same pagination object is given to the handler query and
	 * again to getTableResponse, so both see one offset and limit.
	 */
	public static APIResponse getSODPolicyList(@QueryParam(value = "fields") String[] selectColumns,
			@Filter(resourceName = "sodpolicy") Criteria filterCriteria,
			@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch SODPolicyList") {

			@Override
			protected APIResponse execute() throws Exception {

				JSONArray sodPolicyList = SODPolicyHandler.getSODPolicyList(selectColumns, filterCriteria, pagination,
						adsSortObjectList);

				return APIResponseBuilder.getTableResponse(sodPolicyList, pagination);
			}

		}.handle();
	}

	public static APIResponse getSODPolicyDetailsById(@PathParam(value = "sod-policies") Long sodPolicyId,
			@QueryParam(value = "fields") String[] selectColumns) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch SODPolicyDetails for SODPolicyId: " + sodPolicyId) {

			@Override
			protected APIResponse execute() throws Exception {

				// Unknown ids throw INVALID_SOD_POLICY here, so the detail lookup below only ever
				// runs for a policy that is present.
				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				JSONObject sodPolicyDetails = SODPolicyHandler.getSODPolicyDetailsById(sodPolicyId, selectColumns);

				return APIResponseBuilder.getResourceResponse(sodPolicyDetails);
			}

		}.handle();
	}

	public static APIResponse createSODPolicy(
			@RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject sodPolicyRequest) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Exception in createSODPolicy") {

			@Override
			protected APIResponse execute() throws Exception {

				GRCUtils.isModuleLicensed("SODPolicy");
				// preCreateChecks runs on the raw request body before createSODPolicy; its return
				// value is not read, so it can stop creation only by throwing.
				SODPolicyHandler.preCreateChecks(sodPolicyRequest);

				JSONObject sodPolicyDetails = SODPolicyHandler.createSODPolicy(sodPolicyRequest);

				// The created policy's details come back as a resource-creation response instead
				// of the plain resource response used by the read endpoints.
				return APIResponseBuilder.getResourceCreationResponse(sodPolicyDetails);
			}

		}.handle();
	}

	/**
	 * Deletes one policy after the same existence check as the other single-policy endpoints;
	 * success yields an empty response.
	 */
	public static APIResponse deleteSODPolicy(@PathParam(value = "sod-policies") Long sodPolicyId) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to delete SODPolicy for SODPolicyId: " + sodPolicyId) {

			@Override
			protected APIResponse execute() throws Exception {

				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				SODPolicyHandler.deleteSODPolicyById(sodPolicyId);

				return APIResponseBuilder.getEmptyResponse();
			}

		}.handle();
	}

	public static APIResponse deleteSODPolicies(@QueryParam(value = "ids") Long[] sodPolicyIds) {

		// A null or zero-length ids array gets the INVALID_SOD_POLICY error response straight
		// away, without constructing a GRCRequestHandler or calling the handler.
		if(sodPolicyIds == null || sodPolicyIds.length == 0) {
			return APIResponseBuilder.getErrorResponse(new ADSException(GRCError.INVALID_SOD_POLICY,
				GRCError.INVALID_SOD_POLICY.getDetailMessage()));
		}

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to delete SODPolicies for SODPolicyIds: " + Arrays.toString(sodPolicyIds)) {

			@Override
			protected APIResponse execute() throws Exception {

				JSONArray results = SODPolicyHandler.bulkDeleteSODPolicies(sodPolicyIds);
				// The outcome depends only on whether the handler reported any entries: ids [4, 7]
				// with no entries returned give an empty response, while one returned entry gives
				// status 207 carrying that one-entry array.
				if(results.isEmpty()) {
					return APIResponseBuilder.getEmptyResponse();
				} else {
					// 207 Multi-Status: some policies could not be processed
					return new APIResponseSuccess(207, results);
				}
			}

		}.handle();
	}

	public static APIResponse enableSODPolicy(@PathParam(value = "sod-policies") Long sodPolicyId) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to enable SODPolicy for SODPolicyId: " + sodPolicyId) {

			@Override
			protected APIResponse execute() throws Exception {

				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				// The boolean selects the direction: true here enables, and disableSODPolicy
				// passes false to the same handler method.
				SODPolicyHandler.enableOrDisableSODPolicy(sodPolicyId, true);

				return APIResponseBuilder.getEmptyResponse();
			}

		}.handle();
	}

	public static APIResponse disableSODPolicy(@PathParam(value = "sod-policies") Long sodPolicyId) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to disable SODPolicy for SODPolicyId: " + sodPolicyId) {

			@Override
			protected APIResponse execute() throws Exception {

				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				SODPolicyHandler.enableOrDisableSODPolicy(sodPolicyId, false);

				return APIResponseBuilder.getEmptyResponse();
			}

		}.handle();
	}

	/**
	 * Bulk enable follows the bulk-delete pattern: the empty-id guard runs first, then an empty
	 * result array means an empty response and a non-empty one means a 207 with the array.
	 */
	public static APIResponse enableSODPolicies(@QueryParam(value = "ids") Long[] sodPolicyIds) {

		if(sodPolicyIds == null || sodPolicyIds.length == 0) {
			return APIResponseBuilder.getErrorResponse(new ADSException(GRCError.INVALID_SOD_POLICY,
				GRCError.INVALID_SOD_POLICY.getDetailMessage()));
		}

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to enable SODPolicies for SODPolicyIds: " + Arrays.toString(sodPolicyIds)) {

			@Override
			protected APIResponse execute() throws Exception {

				JSONArray results = SODPolicyHandler.bulkEnableOrDisableSODPolicies(sodPolicyIds, true);
				if(results.isEmpty()) {
					return APIResponseBuilder.getEmptyResponse();
				} else {
					return new APIResponseSuccess(207, results);
				}
			}

		}.handle();
	}

	/**
	 * Identical to enableSODPolicies except that false is passed to
	 * bulkEnableOrDisableSODPolicies.
	 */
	public static APIResponse disableSODPolicies(@QueryParam(value = "ids") Long[] sodPolicyIds) {

		if(sodPolicyIds == null || sodPolicyIds.length == 0) {
			return APIResponseBuilder.getErrorResponse(new ADSException(GRCError.INVALID_SOD_POLICY,
				GRCError.INVALID_SOD_POLICY.getDetailMessage()));
		}

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to disable SODPolicies for SODPolicyIds: " + Arrays.toString(sodPolicyIds)) {

			@Override
			protected APIResponse execute() throws Exception {

				JSONArray results = SODPolicyHandler.bulkEnableOrDisableSODPolicies(sodPolicyIds, false);
				if(results.isEmpty()) {
					return APIResponseBuilder.getEmptyResponse();
				} else {
					return new APIResponseSuccess(207, results);
				}
			}

		}.handle();
	}

	/**
	 * Execution history is filtered with the "sodpolicy_history" filter resource rather than
	 * "sodpolicy", and only after the policy id is confirmed to exist.
	 */
	public static APIResponse getSODPolicyExecutions(@PathParam(value = "sod-policies") Long sodPolicyId,
			@Filter(resourceName = "sodpolicy_history") Criteria criteria,
			@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch SoD policy executions") {

			@Override
			protected APIResponse execute() throws Exception {

				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				JSONArray executionList = SODPolicyHandler.getExecutionHistory(sodPolicyId, criteria, pagination);

				return APIResponseBuilder.getTableResponse(executionList, pagination);
			}

		}.handle();
	}

	public static APIResponse updateSODPolicy(@PathParam(value = "sod-policies") Long sodPolicyId,
			@RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject sodPolicyRequestData) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to update SODPolicy") {

			@Override
			protected APIResponse execute() throws Exception {

				GRCUtils.isModuleLicensed("SODPolicy");

				// The existence check comes before the adapter checks, so an unknown id is
				// reported before the request body is examined.
				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				SODPolicyAdapter sodPolicyAdapter = SODPolicyUtils.getSODPolicyAdapter();
				// The adapter returned by SODPolicyUtils decides whether the update body is
				// acceptable; false is reported with the same INVALID_SOD_POLICY error as a
				// missing policy.
				boolean canPolicyBeUpdated = sodPolicyAdapter.preUpdateChecks(sodPolicyRequestData);
				if (!canPolicyBeUpdated) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				// Arguments go in the order body, then id, the reverse of this endpoint's own
				// parameter order.
				JSONObject responseJSON = SODPolicyHandler.updateSODPolicy(sodPolicyRequestData, sodPolicyId);

				return APIResponseBuilder.getResourceResponse(responseJSON);
			}

		}.handle();
	}

	public static APIResponse runSODPolicyById(@PathParam(value = "sod-policies") Long sodPolicyId) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to run SODPolicy for SODPolicyId: " + sodPolicyId) {

			@Override
			protected APIResponse execute() throws Exception {

				GRCUtils.isModuleLicensed("SODPolicy");

				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				// The run is started only after the existence check; success yields an empty
				// response, not a result body.
				SODPolicyHandler.runSODPolicyById(sodPolicyId);

				return APIResponseBuilder.getEmptyResponse();
			}

		}.handle();
	}

	public static APIResponse getSODPolicyBaseAccessTemplates(@PathParam(value = "sod-policies") Long sodPolicyId,
			@QueryParam(value = "fields") String[] selectColumns,
			@Filter(resourceName = "access_template") Criteria filterCriteria,
			@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch SODPolicyBaseAccessTemplates") {

			@Override
			protected APIResponse execute() throws Exception {

				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				// BASE picks the base side of the policy's conflict condition;
				// getSODPolicyComparisonAccessTemplates makes the same call with COMPARISON.
				JSONArray baseAccessTemplates = SODPolicyHandler.getSODPolicyAccessTemplates(sodPolicyId,
						SODConstants.ConflictConditionType.BASE, selectColumns, filterCriteria, pagination, adsSortObjectList);

				return APIResponseBuilder.getTableResponse(baseAccessTemplates, pagination);
			}

		}.handle();
	}

	public static APIResponse getSODPolicyComparisonAccessTemplates(
			@PathParam(value = "sod-policies") Long sodPolicyId, @QueryParam(value = "fields") String[] selectColumns,
			@Filter(resourceName = "access_template") Criteria filterCriteria,
			@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination, @Sort ADSSortObjectList adsSortObjectList) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch SODPolicyComparisonAccessTemplates") {

			@Override
			protected APIResponse execute() throws Exception {

				if (SODPolicyHandler.sodPolicyNotExists(sodPolicyId)) {
					throw new ADSException(GRCError.INVALID_SOD_POLICY, GRCError.INVALID_SOD_POLICY.getDetailMessage());
				}

				// Same query as the base-template endpoint, with ConflictConditionType.COMPARISON
				// as the only difference.
				JSONArray comparisonAccessTemplates = SODPolicyHandler.getSODPolicyAccessTemplates(sodPolicyId,
						SODConstants.ConflictConditionType.COMPARISON, selectColumns, filterCriteria, pagination, adsSortObjectList);

				return APIResponseBuilder.getTableResponse(comparisonAccessTemplates, pagination);
			}

		}.handle();
	}

	/**
	 * Uses the same "sodpolicy" filter resource as getSODPolicyList, so a filter accepted by the
	 * list endpoint can be used to count.
	 */
	public static APIResponse getTotalSODPoliciesCount(@Filter(resourceName = "sodpolicy") Criteria filterCriteria) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to fetch Total SODPolicies Count") {

			@Override
			protected APIResponse execute() throws Exception {

				JSONObject totalSODPoliciesCount = SODPolicyHandler.getTotalSODPoliciesCount(filterCriteria);

				return APIResponseBuilder.getResourceResponse(totalSODPoliciesCount);
			}

		}.handle();
	}

	/**
	 * The export is looked up by executionId alone; sodPolicyId appears only in the handler's
	 * message text.
	 */
	public static APIResponse exportSODPolicyExecution(@PathParam(value = "sod-policies") Long sodPolicyId,
			@PathParam(value = "executions") Long executionId) {

		return new GRCRequestHandler("SODPolicy", "SOD_POLICY_ALL_ACTIONS",
				"Unable to export SODPolicyExecution for SODPolicyId: " + sodPolicyId + ", executionId: "
						+ executionId) {

			@Override
			protected APIResponse execute() throws Exception {

				GRCUtils.isModuleLicensed("SODPolicy");

				ExportService exportService = GRCUtils.getGRCExportService();
				InputStream pdfStream = exportService.exportSODPolicyExecutionPDF(executionId);

				// The download name is built from the execution id, so executionId 42 produces
				// "SOD_Policy_Execution_42.pdf".
				String fileName = "SOD_Policy_Execution_" + executionId + ".pdf";

				// The PDF stream from the export service is handed to APIFileResponse together
				// with the file name.
				return new APIFileResponse(pdfStream, fileName);
			}

		}.handle();
	}
}
