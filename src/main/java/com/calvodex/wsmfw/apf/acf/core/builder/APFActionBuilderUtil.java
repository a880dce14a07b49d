package com.calvodex.wsmfw.apf.acf.core.builder;

import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

/**
 * Keeps the built request of an action so that a retry can rebuild it from the same
 * configuration; the entry "BUILDER_CONFIG_&lt;executableActionId&gt;" is dropped by the scheduler
 * once the retried action is complete.
 */
public class APFActionBuilderUtil {

	public static final String BUILDER_CONFIG_PREFIX = "BUILDER_CONFIG_";

	public static void storeBuilderConfig(APFActionBuilderBean actionBuilderBean) throws Exception {
		Long executableActionId = actionBuilderBean.getActionInput().getExecutableActionId();
		// The bean must hold an action input, or this throws NullPointerException; a null action
		// id gives the key "BUILDER_CONFIG_null".
		APFCacheStorageUtil.put(BUILDER_CONFIG_PREFIX + executableActionId, CacheUtil.serializeObject(actionBuilderBean));
	}
}
