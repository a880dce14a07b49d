package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConstants;
import com.microsoft.graph.http.GraphError;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.ServicePrincipal;
import com.microsoft.graph.requests.extensions.IServicePrincipalDeltaCollectionPage;
import com.microsoft.graph.requests.extensions.IServicePrincipalDeltaCollectionRequestBuilder;

import java.util.LinkedList;
import java.util.List;

public class ServicePrincipalBackupWorker extends IObjectBackupWorker {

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
			// With a saved delta link only changes since that link are read; without one a full
			// delta is started.
			String deltaLink = getDeltaLink();
			IServicePrincipalDeltaCollectionRequestBuilder servicePrincipalDeltaRequestBuilder;
			if (deltaLink != null) {
				servicePrincipalDeltaRequestBuilder = graphServiceClient.servicePrincipals().delta(deltaLink);
			} else {
				servicePrincipalDeltaRequestBuilder = graphServiceClient.servicePrincipals().delta();
			}
			boolean isChinaBuild = false;
			String newDeltaLink = null;
			boolean isFirstLoop = true;
			backupWorker.checkForTermination();
			IServicePrincipalDeltaCollectionPage deltaCollectionPage = null;
			List<ServicePrincipal> fullServicePrincipalList = new LinkedList<ServicePrincipal>();
			String properties = AttributeManager.getRequestAttributesString(azureObjectType);
			// Graph returns a delta link only on the last page, so the loop ends there or when no
			// next-page builder is left.
			do {
				try {
					if (!isChinaBuild) {
						// The page size is 999 entries per request.
						deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
					} else if (isFirstLoop) {
						deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().select(properties).top(999).get();
						isFirstLoop = false;
					} else {
						// Paging links already carry the first request's options, so later pages
						// are requested without select or top.
						deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().get();
					}
					newDeltaLink = deltaCollectionPage.deltaLink();
					fullServicePrincipalList = deltaCollectionPage.getCurrentPage();
					processObjectsBackupData(fullServicePrincipalList);
					servicePrincipalDeltaRequestBuilder = deltaCollectionPage.getNextPage();
				} catch (GraphServiceException e) {
					GraphError graphError = e.getServiceError();
					if (graphError.code != null && (graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound")
							|| graphError.code.contains("ResourceNotFound"))) {
						// When the delta page fails with a not-found code, the same page is
						// fetched again with all fields and each service principal is then read
						// one at a time by id.
						deltaCollectionPage = getServicePrincipleByIdsQuery(servicePrincipalDeltaRequestBuilder, fullServicePrincipalList);
						newDeltaLink = deltaCollectionPage.deltaLink();
						servicePrincipalDeltaRequestBuilder = deltaCollectionPage.getNextPage();
					}
					// The counter grows on every failed attempt, so a page that keeps failing ends
					// once checkInnerRetry refuses the count.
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

			// Only the worldwide region stores the delta link, so other regions start the next run
			// from the same saved link or a full delta.
			if (azureRegion == TenantConstants.AzureRegion.WORLDWIDE) {
				updateDeltaLink(newDeltaLink);
			}
		} catch (Exception e) {
			String errorMsg;
			// The cause's message is preferred because the wrapper's own message is usually less
			// specific.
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

	private IServicePrincipalDeltaCollectionPage getServicePrincipleByIdsQuery(IServicePrincipalDeltaCollectionRequestBuilder servicePrincipalDeltaRequestBuilder,
			List<ServicePrincipal> fullServicePrincipalList) throws Exception {
		// The select is widened to all fields here because the page is only used for its ids and
		// paging links.
		IServicePrincipalDeltaCollectionPage deltaCollectionPage = servicePrincipalDeltaRequestBuilder.buildRequest().select("*").get();
		List<ServicePrincipal> servicePrincipalList = deltaCollectionPage.getCurrentPage();
		String properties = AttributeManager.getRequestAttributesString(azureObjectType);
		for (ServicePrincipal simpleServicePrincipal : servicePrincipalList) {
			backupWorker.checkForTermination();
			String id = simpleServicePrincipal.id;
			try {
				ServicePrincipal fullServicePrincipal = graphServiceClient.servicePrincipals(id).buildRequest().select(properties).get();
				fullServicePrincipalList.add(fullServicePrincipal);
			} catch (GraphServiceException e) {
				GraphError graphError = e.getServiceError();
				// A missing or absent error code means the object was removed between the listing
				// and the lookup, so it is skipped and the rest are still read.
				if ((graphError.code == null) || (graphError.code.equals("Request_ResourceNotFound") || graphError.code.equals("ResourceNotFound")
						|| graphError.code.contains("ResourceNotFound"))) {
					continue;
				} else {
					LogWriter.azure.severe(LogWriter.getStackTrace(e));
					throw e;
				}
			}

		}
		return deltaCollectionPage;
	}
}
