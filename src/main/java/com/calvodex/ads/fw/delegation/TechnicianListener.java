package com.calvodex.ads.fw.delegation;

import org.json.JSONObject;

/**
 * Hooks called around adding, modifying and deleting a technician. A pre-invoke hook returns
 * false to stop the action; the post-invoke hooks run after it is done.
 */
public interface TechnicianListener {

  public boolean preInvokeForAdd(JSONObject jsonObject) throws Exception;

  public boolean preInvokeForModify(JSONObject jsonObject) throws Exception;

  public boolean preInvokeForDelete(JSONObject jsonObject) throws Exception;

  public void postInvokeForAdd(JSONObject jsonObject);

  public void postInvokeForModify(JSONObject jsonObject);

  public void postInvokeForDelete(JSONObject jsonObject);
}
