package com.calvodex.wsmfw.apf.cache.membership_cache.enums;

import com.calvodex.ads.fw.common.db.util.DBUtilAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.cache.membership_cache.data_provider.APFAADAUMembershipDataProcessor;
import com.calvodex.wsmfw.apf.cache.membership_cache.data_provider.APFAADGroupMembershipDataProcessor;
import com.calvodex.wsmfw.apf.cache.membership_cache.data_provider.APFADGroupMembershipDataProcessor;
import com.calvodex.wsmfw.apf.cache.membership_cache.data_provider.APFMembershipDataProcessor;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.lang.reflect.Constructor;

/**
 * Membership type
 *
 * GROUP_MEMBERSHIP -> For AD (on-prem)
 * AAD_GROUP_MEMBERSHIP -> For AAD (off-prem)
 * AAD_AU_MEMBERSHIP -> For AAD (off-prem)
 */
public enum APFMembershipType {

    /**
     * The class names are resolved reflectively, so every processor needs a public (Long, Long)
     * constructor taking the provisioning id and then the config id.
     */
    GROUP_MEMBERSHIP(APFADGroupMembershipDataProcessor.class.getName(), 100), // For groups and group - user
    AAD_GROUP_MEMBERSHIP(APFAADGroupMembershipDataProcessor.class.getName(), 200), // For groups and group - user
    AAD_AU_MEMBERSHIP(APFAADAUMembershipDataProcessor.class.getName(), 300); // For AU - groups

    private final String dataProviderImplClassName;
    private final int membershipType;

    APFMembershipType(String dataProviderImplClassName, int membershipType) {
        // Set class instance
        this.dataProviderImplClassName = dataProviderImplClassName;
        this.membershipType = membershipType;
    }

    // Get membership type
    public int getMembershipType() {
        return membershipType;
    }

    /**
     * Return the membership data processor impl based on membership type
     *
     * @param appConfigId -> APF application config id
     * @return Membership data processor instance
     * @throws APFException -> Throw exception if the instance cannot be created
     */
    public APFMembershipDataProcessor getNewInstance(Long appConfigId) throws APFException {
        // Create new instance
        try {
            // New provisioning id for the processor
            Long udProvisioningId = getNewUniqueId();

            // Whitelisted reflection handler
            WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
            // The load goes through the whitelist and is bound to APFMembershipDataProcessor, so a
            // class outside the whitelist or of another type fails here.
            whitelistedReflectionHandler.forName(dataProviderImplClassName,APFMembershipDataProcessor.class.getName(), (String) null);
            Constructor<?> dataProviderConstructor = whitelistedReflectionHandler.getConstructor(Long.class, Long.class);
            dataProviderConstructor.setAccessible(true);

            // Return the instance
            return (APFMembershipDataProcessor)dataProviderConstructor.newInstance(udProvisioningId, appConfigId);
        } catch (Throwable throwable) {
            // Throw exception
            throw new APFException("Unable to instantiate class :: ", throwable);
        }
    }

    /**
	 * To get new unique id
	 *
	 * @return unique id
	 * @throws Exception -> Throws exception if the id cannot be generated
	 */
	private Long getNewUniqueId() throws Exception {
		DBUtilAdapter dbAdapter = (DBUtilAdapter)ObjectFactory.getInstance().getInstance("DBUTIL_IMPL_CLASS");
		Object uniqueId = dbAdapter.generateUniqueId("APFAppConfig", "APP_CONFIG_ID");
		// Assumes the generated id is a Long. Any other type fails with ClassCastException, which
		// the caller wraps.
		return (Long) uniqueId;
	}

}
