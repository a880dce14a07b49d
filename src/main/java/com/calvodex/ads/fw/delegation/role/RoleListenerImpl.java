/*
 * Default role listener: each pre-invoke hook for create, modify and delete returns true without
 * reading the JSON object, and each post-invoke hook does nothing.
 */
package com.calvodex.ads.fw.delegation.role;

import org.json.JSONObject;

/**
 * Implementation for RoleListener Interface.
 *
 */
public class RoleListenerImpl implements RoleListener {

  @Override
  public boolean preInvokeForCreate(JSONObject jsonObject) throws Exception {
    return true;
  }

  @Override
  public boolean preInvokeForModify(JSONObject jsonObject) throws Exception {
    return true;
  }

  @Override
  public boolean preInvokeForDelete(JSONObject jsonObject) {
    return true;
  }

  @Override
  public void postInvokeForCreate(JSONObject jsonObject) {

  }

  @Override
  public void postInvokeForModify(JSONObject jsonObject) {

  }

  @Override
  public void postInvokeForDelete(JSONObject jsonObject) {

  }

}
