package com.calvodex.ads.fw.common.user;

import org.json.JSONArray;

/**
 * Implementations are resolved through ObjectFactory under ROLE_IMPL_CLASS.
 */
public interface RoleAdapter {
	
	public JSONArray getDelegatedRoles(long userId) throws Exception;

}
