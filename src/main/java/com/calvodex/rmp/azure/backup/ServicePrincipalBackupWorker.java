/*
 * Backs up service principals from Microsoft Graph through its delta query, page by page, passing
 * each page's objects to processObjectsBackupData. doWork resumes from a saved delta link when
 * there is one and follows next links until a page carries a new delta link. It saves that link
 * only for the worldwide region. When a page fails with a not-found error,
 * getServicePrincipleByIdsQuery rereads the page with all fields and fetches each principal by id
 * with the configured attributes. Retries are counted through backupWorker.checkInnerRetry, and
 * the region decides whether running out of retries fails the backup or ends the pass.
 */
package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConstants;
import com.microsoft.graph.models.ServicePrincipal;
import com.microsoft.graph.models.odataerrors.MainError;
import com.microsoft.graph.models.odataerrors.ODataError;
import com.microsoft.graph.serviceprincipals.delta.DeltaGetResponse;
import com.microsoft.graph.serviceprincipals.delta.DeltaRequestBuilder;

import java.util.LinkedList;
import java.util.List;

public class ServicePrincipalBackupWorker extends IObjectBackupWorker {

	/**
	 * Decides two things in doWork: whether running out of retries rethrows the error, and whether
	 * the new delta link is stored.
	 */
	private TenantConstants.AzureRegion azureRegion;

	public ServicePrincipalBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType, TenantConstants.AzureRegion azureRegion) {
		super(backupWorker, AzureConstants.BackupEntity.SERVICE_PRINCIPAL, azureOperationType);
		this.azureRegion = azureRegion;
	}

	@Override
	public void doWork() throws Exception {
		try {
			int innerRetryCount = 0;
			backupWorker.checkForTermination();
			// A non-null link resumes from the last stored sync state; null starts a fresh delta
			// enumeration over all service principals.
			String deltaLink = getDeltaLink();
			DeltaRequestBuilder servicePrincipalDeltaRequestBuilder;
			if (deltaLink != null) {
				servicePrincipalDeltaRequestBuilder = graphServiceClient.servicePrincipals().delta().withUrl(deltaLink);
			} else {
				servicePrincipalDeltaRequestBuilder = graphServiceClient.servicePrincipals().delta();
			}
			boolean isChinaBuild = false;
			String newDeltaLink = null;
			boolean isFirstLoop = true;
			backupWorker.checkForTermination();
			DeltaGetResponse deltaCollectionPage = null;
			List<ServicePrincipal> fullServicePrincipalList = new LinkedList<ServicePrincipal>();
			// Comma-separated attribute list for this object type, split into the select array of
			// each page request.
			String properties = AttributeManager.getRequestAttributesString(azureObjectType);
			do {
				try {
					if (!isChinaBuild) {
						deltaCollectionPage = servicePrincipalDeltaRequestBuilder.get(requestConfiguration -> {
							requestConfiguration.queryParameters.select = properties.split(",");
							// Asks Graph for up to 999 objects per page.
							requestConfiguration.queryParameters.top = 999;
						});
					} else if (isFirstLoop) {
						deltaCollectionPage = servicePrincipalDeltaRequestBuilder.get(requestConfiguration -> {
							requestConfiguration.queryParameters.select = properties.split(",");
							requestConfiguration.queryParameters.top = 999;
						});
						isFirstLoop = false;
					} else {
						deltaCollectionPage = servicePrincipalDeltaRequestBuilder.get();
					}
					// Only the last page of a delta round carries a delta link. Earlier pages
					// return null here and carry a next link instead, so a non-null value ends the
					// loop.
					newDeltaLink = deltaCollectionPage.getOdataDeltaLink();
					fullServicePrincipalList = deltaCollectionPage.getValue();
					processObjectsBackupData(fullServicePrincipalList);
					servicePrincipalDeltaRequestBuilder = getNextPage(deltaCollectionPage);
				} catch (ODataError e) {
					MainError graphError = e.getError();
					// Any code containing ResourceNotFound, such as Request_ResourceNotFound,
					// takes the per-id fallback. A null code skips the fallback and goes straight
					// to the retry check.
					if (graphError.getCode() != null && (graphError.getCode().equals("Request_ResourceNotFound") || graphError.getCode().equals("ResourceNotFound")
							|| graphError.getCode().contains("ResourceNotFound"))) {
						fullServicePrincipalList = new LinkedList<ServicePrincipal>();
						deltaCollectionPage = getServicePrincipleByIdsQuery(servicePrincipalDeltaRequestBuilder, fullServicePrincipalList);
						processObjectsBackupData(fullServicePrincipalList);
						newDeltaLink = deltaCollectionPage.getOdataDeltaLink();
						servicePrincipalDeltaRequestBuilder = getNextPage(deltaCollectionPage);
					}
					// The counter grows on every caught error, including after a successful
					// fallback. While retries remain, the loop runs again, repeating the same page
					// unless the fallback already moved the builder on.
					if (!backupWorker.checkInnerRetry(innerRetryCount++)) {
						if (azureRegion == TenantConstants.AzureRegion.WORLDWIDE) {
							throw e;
						} else {
							// Outside the worldwide region, stop this pass instead of failing the backup.
							break;
						}
					}

				} catch (Exception e) {
					if (!backupWorker.checkInnerRetry(innerRetryCount++)) {
						if (azureRegion == TenantConstants.AzureRegion.WORLDWIDE) {
							throw e;
						} else {
							// Outside the worldwide region, stop this pass instead of failing the backup.
							break;
						}
					}

				}
			} while (newDeltaLink == null && servicePrincipalDeltaRequestBuilder != null);

			// Outside the worldwide region the old link stays stored, so the next run starts again
			// from it.
			if (azureRegion == TenantConstants.AzureRegion.WORLDWIDE) {
				updateDeltaLink(newDeltaLink);
			}
		} catch (Exception e) {
			String errorMsg;
			// Wrapped exceptions report their cause's message. Otherwise toString gives the class
			// name and message.
			if (e.getCause() != null) {
				errorMsg = e.getCause().getMessage();
			} else {
				errorMsg = e.toString();
			}
			LogWriter.azure.severe(LogWriter.getStackTrace(e));
			LogWriter.azure.severe("Exception in ServicePrincipalBackupWorker, Description = " + errorMsg);
			throw e;
		}
	}

	private DeltaGetResponse getServicePrincipleByIdsQuery(DeltaRequestBuilder servicePrincipalDeltaRequestBuilder,
			List<ServicePrincipal> fullServicePrincipalList) throws Exception {
		// Rereads the same page selecting all fields. Only the ids are used below, and the page is
		// returned so the caller can read its delta and next links.
		DeltaGetResponse deltaCollectionPage = servicePrincipalDeltaRequestBuilder.get(requestConfiguration -> requestConfiguration.queryParameters.select = new String[] { "*" });
		List<ServicePrincipal> servicePrincipalList = deltaCollectionPage.getValue();
		String properties = AttributeManager.getRequestAttributesString(azureObjectType);
		for (ServicePrincipal simpleServicePrincipal : servicePrincipalList) {
			backupWorker.checkForTermination();
			String id = simpleServicePrincipal.getId();
			try {
				ServicePrincipal fullServicePrincipal = graphServiceClient.servicePrincipals().byServicePrincipalId(id).get(requestConfiguration -> requestConfiguration.queryParameters.select = properties.split(","));
				fullServicePrincipalList.add(fullServicePrincipal);
			} catch (ODataError e) {
				MainError graphError = e.getError();
				// Unlike in doWork, a null error code here also counts as not found, so that
				// principal is skipped.
				if ((graphError.getCode() == null) || (graphError.getCode().equals("Request_ResourceNotFound") || graphError.getCode().equals("ResourceNotFound")
						|| graphError.getCode().contains("ResourceNotFound"))) {
					// A principal that cannot be fetched is left out of the list. Any other error
					// is logged and rethrown, abandoning the whole page.
					continue;
				} else {
					LogWriter.azure.severe(LogWriter.getStackTrace(e));
					throw e;
				}
			}

		}
		return deltaCollectionPage;
	}

	/** The request of the next page of the delta; null on its last page. */
	private DeltaRequestBuilder getNextPage(DeltaGetResponse deltaCollectionPage) {
		String nextLink = deltaCollectionPage.getOdataNextLink();
		// withUrl reuses the full next link as given, including its paging token and query
		// options.
		return nextLink == null ? null : graphServiceClient.servicePrincipals().delta().withUrl(nextLink);
	}
}
