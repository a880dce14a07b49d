package com.calvodex.ads.fw.common.adsync.dbhandler;

import java.util.ArrayList;

/**
 * Synchronizes the objects of a domain from all its domain controllers, for attributes that are
 * not replicated (such as last logon): the object class, the attributes, who asked, the data
 * sync id and the sync type.
 */
public interface MultiDCSyncInterface {

    /**
     * Every controller is queried because these attributes differ per controller and are not
     * replicated.
     */
    void runMultiDCSync(String domainName, String syncObj, ArrayList<String> multiDCAttributes, Long loginId, Integer dataSyncId,
            String syncType) throws Exception;
}
