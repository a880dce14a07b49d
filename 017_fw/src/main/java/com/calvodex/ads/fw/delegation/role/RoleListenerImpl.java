/*
 * A RoleListener that does nothing: each pre hook returns true without reading the role details,
 * and each post hook has an empty body.
 */
package com.calvodex.ads.fw.delegation.role;

import org.json.JSONObject;

public class RoleListenerImpl implements RoleListener{

	@Override
	public boolean preInvokeForCreate(JSONObject roleDetails) throws Exception {
		return true;
	}

	@Override
	public boolean preInvokeForModify(JSONObject roleDetails) throws Exception {
		return true;
	}

	@Override
	public boolean preInvokeForDelete(JSONObject roleDetails) {
		return true;
	}

	@Override
	public void postInvokeForCreate(JSONObject roleDetails) {
		
	}

	@Override
	public void postInvokeForModify(JSONObject roleDetails) {
		
	}

	@Override
	public void postInvokeForDelete(JSONObject roleDetails) {
		
	}

}
