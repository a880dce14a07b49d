/*
 * Turns an AD record's member attribute into lines for downstream processing. The first line is
 * ranged metadata built from the record's distinguished name, then comes one JSON object per
 * member, then an empty string. Unique-id lookups for USER, GROUP and DEVICE entities use a cache
 * key built with "DISTINGUISHED_NAME".
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.profile_transformer;

import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class APFDiscADMemberHandlerHook extends APFDiscADHandlerHook implements APFDiscHandlerHook.CachePopulate{

    @Override
    public List<String> getTransformedData(Object data) {
        Properties Properties = (Properties) data;
        List<String> transformedMemberData = new ArrayList<>();
        // Expects distinguishedName to be an ArrayList and uses only its first value.
        String distinguishedName = ((ArrayList)Properties.get("distinguishedName")).get(0).toString();
        String rangedObjectMetaData = APFDiscUtil.getRangedObjectMetaData(distinguishedName, false);
        transformedMemberData.add(rangedObjectMetaData);
        List<Object> memberData = (ArrayList) Properties.get("member");
        // With no member attribute, only the metadata line and the trailing empty string are
        // returned. With two members, four strings are returned.
        if(memberData != null) {
            memberData.forEach(member -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("distinguishedName", member);
                transformedMemberData.add(jsonObject.toString());
            });
        }
        // Always appended last, whether or not any members were added.
        transformedMemberData.add("");
        return transformedMemberData;
    }

    @Override
    public void initializeOtherMap(long appConfigId, APFAppEntity appEntity) throws Exception {
        ApplicationConstants.APFEntityType entityType = appEntity.getEntityType();
        // Only USER, GROUP and DEVICE entities get this map; any other type, MEMBER included,
        // returns without doing anything.
        if(entityType.equals(ApplicationConstants.APFEntityType.USER) || entityType.equals(ApplicationConstants.APFEntityType.GROUP) || entityType.equals(ApplicationConstants.APFEntityType.DEVICE)) {
            String cacheKey = APFDiscUtil.getUniqueIdMapKey(appConfigId, appEntity.getAppEntityId(), "DISTINGUISHED_NAME");
            initializeOtherMap(appConfigId, appEntity, cacheKey, "DISTINGUISHED_NAME");
        }
    }

    @Override
    public String getUniqueId(Long appConfigId, Long appEntityId, String guid) throws Exception {
        // Builds the same key that initializeOtherMap uses for the same config and entity ids.
        String cacheKey = APFDiscUtil.getUniqueIdMapKey(appConfigId, appEntityId, "DISTINGUISHED_NAME");
        return (String) APFGuidUniqueIdService.getUniqueId(appConfigId, appEntityId, cacheKey, guid);
    }

    @Override
    public List<String> getUniqueIds(Long appConfigId, Long appEntityId, String[] guids) throws Exception {
        String cacheKey = APFDiscUtil.getUniqueIdMapKey(appConfigId, appEntityId, "DISTINGUISHED_NAME");
        return APFGuidUniqueIdService.getUniqueIds(appConfigId, appEntityId, cacheKey, guids);
    }
}
