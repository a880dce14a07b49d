/*
 * Template for fetching Zoho org objects page by page. It reads the org id (ZOID) from the
 * discovery properties and the name of the entity's delete-column attribute. It then runs two
 * paged passes, active objects first and then deleted ones, and subclasses supply each page and
 * publish each object. A pass ends when a page returns fewer than OBJECT_FETCH_LIMIT objects, and
 * the counts from both passes are logged.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.data_fetch_handler.zoho;

import com.adventnet.iam.IAMException;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class APFZohoCommonObjectDataFetchHandler extends APFZohoDataFetchHandler
{

    private static final Logger LOGGER = Logger.getLogger(APFZohoCommonObjectDataFetchHandler.class.getName());
    /**
     * Page size; a page with exactly this many objects triggers another request.
     */
    protected static final int OBJECT_FETCH_LIMIT = 1000;

    /**
     * A null result counts as an empty page and ends that pass.
     */
    protected abstract Collection<?> getObjectIterator(Long orgId, int startIndex, int noOfObjects, boolean isDeletedObjects)
            throws IAMException;

    protected abstract void writeObjectToFile(Object eachObject, APFDiscDataPublisher discDataPublisher,
                                              APFDiscDataProcessorState dataProcessorState, boolean isDeletedObject, String deleteAttributeName) throws Exception;

    @Override
    protected void initiateObjectSpecificDataFetch(APFDiscDataProcessorState dataProcessorState,
                                                   APFDiscDataPublisher discDataPublisher) throws Exception
    {
        Properties discoveryProperties = dataProcessorState.getDiscoveryProperties();
        String orgId = discoveryProperties.getProperty("ZOID");
        // A missing or empty ZOID fails before any page is requested.
        if(orgId==null || orgId.isEmpty()) {
            throw new APFDiscException("orgId is not passed to initiate object specific dataFetch");
        }

        Map<Long,APFAttribute> deleteAttribute = APFApplicationCommonUtil.getAttributesByType(dataProcessorState.getApfAppEntity().getAppEntityId(),AttributeType.DELETE_COLUMN);
        // Takes the first entry the map yields; with several delete columns, which one is used
        // depends on the map's iteration order.
        Optional<Map.Entry<Long,APFAttribute>> deleteAttributeOptional = deleteAttribute.entrySet().stream().findFirst();
        if(!deleteAttributeOptional.isPresent()){
            throw new APFDiscException("Delete attribute is not configured");
        }
        String deletedAttributeName=deleteAttributeOptional.get().getValue().getAttributeName();

        // Deleted objects are collected only after all active ones, and each subclass receives the
        // delete attribute name.
        int activeObjectsCount = startObjectCollection(orgId, discDataPublisher, dataProcessorState, false, deletedAttributeName);
        int deletedObjectsCount = startObjectCollection(orgId, discDataPublisher, dataProcessorState, true, deletedAttributeName);

        LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),
                "Completed DataFetch for zoho common profile - {0}, active objects = {1}, deleted objects = {2}"),
                new Object[]{dataProcessorState.getDiscProfileName(), activeObjectsCount, deletedObjectsCount});
    }

    private int startObjectCollection(String orgId, APFDiscDataPublisher discDataPublisher, APFDiscDataProcessorState dataProcessorState, boolean isDeleted,String deletedAttributeName) throws Exception
    {
        int currentFetchCount;
        int totalFetchCount = 0;
        int startInd = 0;
        // For 2500 objects the pages start at 0, 1000 and 2000 and return 1000, 1000 and 500, and
        // the pass stops with a total of 2500. With exactly 1000 objects, a second call at 1000
        // returns nothing and the pass ends.
        do {
            currentFetchCount = 0;
            // Long.valueOf throws NumberFormatException on a non-numeric ZOID, on the first page.
            Collection<?> objectCollection = getObjectIterator(Long.valueOf(orgId), startInd, OBJECT_FETCH_LIMIT, isDeleted);
            if (objectCollection != null) {
                for(Object eachObject : objectCollection) {
                    writeObjectToFile(eachObject, discDataPublisher, dataProcessorState, isDeleted, deletedAttributeName);
                    currentFetchCount++;
                }
            }
            totalFetchCount += currentFetchCount;
            startInd += OBJECT_FETCH_LIMIT;
        } while (currentFetchCount == OBJECT_FETCH_LIMIT);
        return totalFetchCount;
    }
}
