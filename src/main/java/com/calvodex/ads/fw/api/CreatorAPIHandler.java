package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This handler will be used to make use of the CreatorAPI and Related modules
 */
public class CreatorAPIHandler {

  private static Logger out = Logger.getLogger("ADSLogger");

  /**
   * This method will take the ModuleName gets its CreatorAPI
   *
   * @param moduleName:"ROLE_MANAGEMENT"
   * @return CreatorAPI object which is associated with that module
   */
  public static CreatorAPI getCreatorAPI(String moduleName) {
    // Null comes back both when no details row exists and when the lookup or a null column throws,
    // so callers can't tell the two apart.
    try {
      Criteria c = new Criteria(Column.getColumn("ADSCreatorDetails", "MODULE_NAME"),
          moduleName, 0);
      c = c.and(Column.getColumn("ADSCreatorDetails", "PRODUCT_ID"),
          CommonUtil.getProductId(), 0);
      DataObject dO = CommonUtil.getPersistence().get("ADSCreatorDetails", c);
      if (dO.isEmpty()) {
        return null;
      }
      else {
        Row row = dO.getFirstRow("ADSCreatorDetails");
        // Built with the three-argument constructor, so the response format is JSON.
        CreatorAPI creatorAPI = new CreatorAPI(
            row.get("AUTH_TOKEN").toString(),
            row.get("OWNER_NAME").toString(),
            row.get("APP_LINK_NAME").toString());
        return creatorAPI;
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Exception in CreatorAPIHandler.getCreatorAPI():" + e.getMessage());
    }
    return null;
  }

  /**
   * This method is used to get the data stored in that module through Creator
   * view
   *
   * @param moduleName
   * @param viewName
   * @param criteria
   * @return Records in JSONObject in the View stored in the moduleData
   */
  public static JSONObject getAllData(String moduleName, String viewName,
      String criteria) {
    try {
      // A module with no configured details makes creatorAPI null; the resulting
      // NullPointerException is only logged and null is returned.
      CreatorAPI creatorAPI = getCreatorAPI(moduleName);
      JSONObject result = creatorAPI.viewRecords(viewName,
          criteria);
      // Any non-200 code, or the empty object from a failed request (getInt throws), yields null.
      if (result.getInt("RESPONSE_CODE") == 200) {
        return new JSONObject(result.optString("RESPONSE_STR", new JSONObject().toString()));
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "Exception in CreatorAPIHandler.getAllData():" + e.getMessage());
    }
    return null;
  }

  /**
   * Gets the records of the view as one list: the view response holds them under the link name
   * of each form shown in the view.
   *
   * @return the records, or null when the view could not be read
   */
  public static JSONArray getAllRecords(String moduleName, String viewName,
      String criteria) {
    JSONObject viewData = getAllData(moduleName, viewName, criteria);
    if (viewData == null) {
      return null;
    }
    JSONArray records = new JSONArray();
    for (String formName : viewData.keySet()) {
      JSONArray formRecords = viewData.optJSONArray(formName);
      if (formRecords != null) {
        for (int i = 0; i < formRecords.length(); i++) {
          records.put(formRecords.get(i));
        }
      }
    }
    return records;
  }

  /**
   * This method is used to Update the form data in Creator
   *
   * @param moduleName
   * @param formName
   * @param params
   * @param criteria
   */
  public static void updateData(String moduleName, String formName,
      JSONObject params, String criteria) {
    try {
      CreatorAPI creatorAPI = getCreatorAPI(moduleName);
      // The Creator response is discarded, so a failed update is not visible to the caller.
      creatorAPI.updateRecord(formName, params, criteria);
    }
    catch (Exception e) {
      out.log(Level.SEVERE, "Exception in CreatorAPIHandler.updateData():" + e.getMessage(), e);
      throw new IllegalStateException("Creator update failed for module " + moduleName, e);
    }
  }

}
