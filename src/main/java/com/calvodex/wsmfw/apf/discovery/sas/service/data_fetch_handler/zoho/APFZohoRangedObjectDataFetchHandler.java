/*
 * Publishes the members of each group found in the last discovery, read from the "ZGID" values.
 * For each group it publishes a metadata record, then one JSON record with the ZUID per member,
 * then an empty string. With groups 10 and 20 holding two and zero members, the output is meta10,
 * member, member, "", meta20, "". Members come from a single iterator per group, with no paging.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.data_fetch_handler.zoho;

import com.adventnet.iam.GroupMember;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFZohoRangedObjectDataFetchHandler extends APFZohoDataFetchHandler
{

    private static final Logger LOGGER = Logger.getLogger(APFZohoRangedObjectDataFetchHandler.class.getName());

    @Override
    protected void initiateObjectSpecificDataFetch(APFDiscDataProcessorState dataProcessorState,
                                                   APFDiscDataPublisher discDataPublisher) throws Exception
    {
        List<String> lastDiscoveredGroupIds = APFDiscUtil.getLastDiscoveryGroupIds(dataProcessorState, "ZGID");
        // With no earlier groups nothing is published, though the base class still calls complete.
        if (lastDiscoveredGroupIds.isEmpty()) {
            return;
        }

        for (String groupId : lastDiscoveredGroupIds) {
            String rangedObjectMetaData = APFDiscUtil.getRangedObjectMetaData(groupId, false);
            // The iterator is obtained before the metadata record is published, so a lookup
            // failure here leaves no partial block for that group. Long.parseLong throws on a
            // non-numeric group id.
            Iterator<?> objectIterator = APFProductImplSasHandler.getGroupAPI().getGroupMembersIterator(Long.parseLong(groupId));
            discDataPublisher.publishData(rangedObjectMetaData);
            int memberReadCount = 0;
            while (objectIterator.hasNext()) {
                Object eachObject = objectIterator.next();
                writeObjectToFile(eachObject, discDataPublisher);
                memberReadCount++;
            }

            // Closes this group's block so that the next group's metadata record follows a fixed
            // separator.
            discDataPublisher.publishData("");

            // Logged per group after its members and closing record are published.
            LOGGER.log(
                    Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),
                            "Completed DataFetch for zoho groupId - {0}, fetched member count = {1}"),
                    new Object[]{groupId, memberReadCount});

        }
        LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(),
                "Completed DataFetch for zoho ranged profile - {0}"), dataProcessorState.getDiscProfileName());
    }

    private void writeObjectToFile(Object eachObject, APFDiscDataPublisher discDataPublisher) throws Exception
    {
        // Any element that is not a GroupMember fails the fetch in the middle of a group's block.
        if (!(eachObject instanceof GroupMember)) {
            throw new APFDiscException("Received object is not a zoho group member");
        }

        GroupMember groupMember = (GroupMember) eachObject;

        JSONObject groupMemberJSON = getGroupMemberJSON(groupMember);

        discDataPublisher.publishData(groupMemberJSON);
    }

    private JSONObject getGroupMemberJSON(GroupMember groupMember)
    {
        JSONObject groupMemberJSON = new JSONObject();

        // Only the member's ZUID is written; no other member fields are included.
        groupMemberJSON.put("ZUID", groupMember.getZUID());

        return groupMemberJSON;
    }

}
