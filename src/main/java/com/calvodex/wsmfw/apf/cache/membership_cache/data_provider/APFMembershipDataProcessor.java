package com.calvodex.wsmfw.apf.cache.membership_cache.data_provider;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMemberCache;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.List;
import java.util.Map;

/**
 * Base for the processors of one membership source. Each instance is bound to one provisioning run
 * and one app config.
 */
public abstract class APFMembershipDataProcessor {

    // Provisioning id
    private final Long udProvisioningId;
    private final Long appConfigId;

    // Build the generic columns
    public static final String PARENT_COLUMN_NAME = "PARENT_COLUMN_NAME";
    public static final String CHILD_COLUMN_NAME = "CHILD_COLUMN_NAME";
    public static final String MEMBERSHIP_TYPE_NAME = "MEMBERSHIP_TYPE";
    public static final String UNIQUE_ID = "UNIQUE_ID";
    public static final String APP_CONFIG_ID = "APP_CONFIG_ID";

    /**
     * Both ids are fixed for the lifetime of the processor. APFMembershipType supplies a fresh
     * provisioning id per instance.
     */
    public APFMembershipDataProcessor(Long udProvisioningId, Long appConfigId) {
        // Update the provisioning id
        this.udProvisioningId = udProvisioningId;
        this.appConfigId = appConfigId;
    }

    /**
     * To process the membership data and insert into provisioning tables
     *
     * @throws Exception -> In case of failure
     */
    public abstract void process(Object processorObject) throws Exception;

    /**
     * Execute and dump the result to buffer table
     *
     * @param groupIds -> Group ids
     * @throws Exception -> Throw exception if the operation is unsuccessful
     */
    public abstract void dumpDataToBufferTable(List<Object> groupIds) throws Exception;
    
    // Get the ud provisioning id
	public Long getUdProvisioningId() {
		return udProvisioningId;
	}

	public Long getAppConfigId() {
		return appConfigId;
	}

	/**
	 * Returns cache entries keyed by object id for the given member type.
	 */
	public abstract Map<Long, APFMemberCache> getOrComputeCache(APFGroupMemberType apfGroupMemberType, List<Long> objectsId) throws APFException, DataAccessException;

    public abstract void removeCache(APFGroupMemberType apfGroupMemberType, List<Long> deletedObjectIds);

    /**
	 * Remove buffer table used for storing values
	 * @throws Exception -> Throws exception if the operation is unsuccessful
	 */
	public abstract void removeBufferTable() throws Exception;
}
