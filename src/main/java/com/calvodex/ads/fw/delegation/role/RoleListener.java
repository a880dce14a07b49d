/*
 * Hooks around role create, modify and delete. The pre hooks return a boolean and may throw, while
 * the post hooks return nothing and declare no checked exceptions.
 */
package com.calvodex.ads.fw.delegation.role;

import org.json.JSONObject;

public interface RoleListener {
	
	public boolean preInvokeForCreate(JSONObject roleDetails) throws Exception ;
	
	public boolean preInvokeForModify(JSONObject roleDetails) throws Exception ;
	
	public boolean preInvokeForDelete(JSONObject roleDetails) throws Exception ;
	
	public void postInvokeForCreate(JSONObject roleDetails) ;
	
	public void postInvokeForModify(JSONObject roleDetails) ;
	
	public void postInvokeForDelete(JSONObject roleDetails) ;
	
}
