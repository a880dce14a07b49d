/*
 * Feeds Zoho org groups into the paged common fetch. Each page comes from GroupAPI.getOrgGroups,
 * and each group is filled into a new JSONObject by APFDiscUtil.setZohoGroupData and published.
 * The deleted-objects pass returns null, so it yields no groups.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.data_fetch_handler.zoho;

import com.adventnet.iam.Group;
import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.IAMException;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.sas.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;

import java.util.Collection;

import org.json.JSONObject;

public class APFZohoGroupDataFetchHandler extends APFZohoCommonObjectDataFetchHandler
{

    private final GroupAPI groupAPI;

    public APFZohoGroupDataFetchHandler() throws IAMException
    {
        // Fetched once per handler; if this throws IAMException, construction fails.
        groupAPI = APFProductImplSasHandler.getGroupAPI();
    }

    @Override
    protected Collection<?> getObjectIterator(Long orgId, int startIndex, int noOfObjects, boolean isDeletedObjects) throws IAMException
    {
        // The null result makes the common loop end the deleted pass at once with a count of 0.
        if(isDeletedObjects) {
            return null;
        }

        return groupAPI.getOrgGroups(orgId, startIndex, noOfObjects);
    }

    @Override
    protected void writeObjectToFile(Object eachObject, APFDiscDataPublisher discDataPublisher,
                                     APFDiscDataProcessorState dataProcessorState, boolean isDeletedObject, String deleteAttributeName) throws Exception
    {

        // A non-Group element throws, which fails the whole fetch and, through the base class,
        // notifies the publisher of failure.
        if (!(eachObject instanceof Group)) {
            throw new APFDiscException("Not a Group object");
        }

        Group group = (Group) eachObject;

        JSONObject groupJSON = getGroupJSON(group);

        discDataPublisher.publishData(groupJSON);
    }

    private JSONObject getGroupJSON(Group group) throws APFException
    {
        JSONObject groupJSON = new JSONObject();

        // This APFDiscUtil is the sas.util one, not the discovery.util class used by the other
        // handlers.
        APFDiscUtil.setZohoGroupData(group, groupJSON);

        return groupJSON;
    }
}
