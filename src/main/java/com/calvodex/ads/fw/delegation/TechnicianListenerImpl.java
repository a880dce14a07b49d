/*
 * Default technician listener: each pre-invoke hook for add, modify and delete returns true
 * without reading the JSON object, and each post-invoke hook does nothing.
 */
package com.calvodex.ads.fw.delegation;

import org.json.JSONObject;

/**
 * Implementation for TechnicianListener Interface.
 *
 */
public class TechnicianListenerImpl implements TechnicianListener {

  @Override
  public boolean preInvokeForAdd(JSONObject jsonObject) throws Exception {
    return true;
  }

  @Override
  public boolean preInvokeForModify(JSONObject jsonObject) throws Exception {
    return true;
  }

  @Override
  public boolean preInvokeForDelete(JSONObject jsonObject) throws Exception {
    return true;
  }

  @Override
  public void postInvokeForAdd(JSONObject jsonObject) {

  }

  @Override
  public void postInvokeForModify(JSONObject jsonObject) {

  }

  @Override
  public void postInvokeForDelete(JSONObject jsonObject) {

  }

}
