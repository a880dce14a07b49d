package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the values of an advanced filter of the PopUp (eg: AdvancedFilter Name, AdvancedFilter id,
 * Popup Data Models, etc...).
 * <p>
 *   It is initialized either from a JSONObject or from a Row together with the {@link PopupSelection},
 *   and gives access to its {@link PopupDataModel}s, e.g. through getPDM(pdmId).
 * </p>
 */
public class AdvancedFilterObject {
    /**
     * These defaults stay in place for any key missing from the JSON passed to init(JSONObject).
     */
    private Long   advancedFilterId       = 0L;
    private Integer objectTypeId          = 1;
    private String advancedFilterName     = "";
    private Integer priority              = 1;
    private boolean isDefaultSelected     = false;
    private String advancedFilterDesc     = "";
    private ArrayList popupDataModelList;
    private String filterButtonName = null;

    private boolean isloaded;

    public AdvancedFilterObject() {
        popupDataModelList = new ArrayList();
        isloaded = false;
    }

    /**
     * Initialize the type of advanced filter using json
     *
     * @param json
     * the json object holding the advanced filter values
     */
    public void init(JSONObject json) {
        try {
            advancedFilterId      = json.optLong("advancedFilterId", 0);
            objectTypeId          = json.optInt("objectTypeId", 1);
            advancedFilterName    = json.optString("advancedFilterName");
            priority              = json.optInt("priority", 1);
            isDefaultSelected     = json.optBoolean("isDefaultSelected", false);
            advancedFilterDesc    = json.optString("advancedFilterDesc");
            // A null default keeps the field null when the key is absent, instead of becoming an
            // empty string.
            filterButtonName      = json.optString("filterButtonName", null);

            JSONArray jsonPdmArray = json.optJSONArray("popupDataModelList");
            // Without the array, the existing list (empty from the constructor) is kept.
            if(jsonPdmArray != null) {
                popupDataModelList = new ArrayList();
                for (int i = 0; i < jsonPdmArray.length(); i++) {
                    PopupDataModel popupDataModel = new PopupDataModel();
                    popupDataModel.init(jsonPdmArray.getJSONObject(i));
                    popupDataModelList.add(popupDataModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize the type of advanced filter using row and popUpSelection.
     *
     * @param r
     * @param popupSelection
     */
    public void init(Row r, PopupSelection popupSelection) {
        // These casts assume the column types; a null IS_DEFAULT_SELECTED throws on unboxing to
        // boolean.
        advancedFilterId     = (Long)    r.get("ADVANCED_FILTER_ID");
        advancedFilterName   = (String)  r.get("ADVANCED_FILTER_NAME");
        priority             = (Integer) r.get("PRIORITY");
        isDefaultSelected    = (Boolean) r.get("IS_DEFAULT_SELECTED");
        objectTypeId         = (Integer) r.get("OBJECT_TYPE_ID");
        filterButtonName     = (String)  r.get("FILTER_BUTTON_NAME");
        // This must run after advancedFilterId is set, because the row lookup filters on it.
        setPopupDataModelList(popupSelection);

    }

    /**
     * Set the popupDataModelList using popupSelection
     *
     * @param popupSelection
     */
    private void setPopupDataModelList(PopupSelection popupSelection) {
        try {
            DataObject popupDO = popupSelection.getPopupDO();
            // Only the rows already loaded in the popup DataObject are searched; no new query is
            // made.
            Iterator itr = popupDO.getRows("ADSMFilterToViewModel", new Criteria(Column.getColumn("ADSMFilterToViewModel", "ADVANCED_FILTER_ID"), advancedFilterId, QueryConstants.EQUAL));
            // The list is replaced only after getRows succeeds, so a DataAccessException leaves
            // the previous list in place.
            popupDataModelList = new ArrayList();
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                PopupDataModel pdm = new PopupDataModel();
                pdm.init(r, popupSelection);
                popupDataModelList.add(pdm);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Based on the PDM id,
     * this returns the PopupDataModel
     *
     * @param pdmId(pop up data model Id)
     * @return PopUpDataModel
     */
    public PopupDataModel getPDM(Long pdmId){
        PopupDataModel pdmObject = null;

        Iterator iterator = popupDataModelList.iterator();
        while (iterator.hasNext()) {
            PopupDataModel pdm = (PopupDataModel) iterator.next();
            // Ids are compared as int values, so ids that differ only above 32 bits would match.
            if (pdm.getPopupDataModelId().intValue() == pdmId.intValue()) {
                pdmObject = pdm;
                break;
            }
        }

        // Returns null when no model has the given id.
        return pdmObject;
    }

    /**
     * Convert a Advanced Filter Object into Json Object format.
     *
     * @return JSONObject of Types
     */
    public Object toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("objectTypeId", objectTypeId);
            jsonObj.put("isDefaultSelected", isDefaultSelected);
            jsonObj.put("advancedFilterId", advancedFilterId);
            jsonObj.put("advancedFilterName", advancedFilterName);
            jsonObj.put("filterButtonName", filterButtonName);
            jsonObj.put("priority", priority);
            jsonObj.put("advancedFilterDesc", advancedFilterDesc);

            // These keys start the client-side state: not loaded, first model current, and empty
            // selections.
            jsonObj.put("isloaded", isloaded);
            jsonObj.put("currentPdm", 0);

            JSONArray jsonAFArray = new JSONArray();
            Iterator iterator = popupDataModelList.iterator();
            while (iterator.hasNext()){
                 PopupDataModel popupDataModel = (PopupDataModel)iterator.next();
                jsonAFArray.put(popupDataModel.toJSONObject());
            }
            jsonObj.put("popupDataModelList", jsonAFArray);
            jsonObj.put("selectedList",     new JSONObject());
            jsonObj.put("unSelectedList",   new JSONObject());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

   /*
    Getters
    */

    /**
     * Returns the name of the advance filter
     * @return String
     */
    public String getAfoName() { return advancedFilterName; }

    /**
     * Returns the id of the advanced filter
     * @return Long
     */
    public Long getAfoId() { return advancedFilterId; }

    /**
     * Returns the object type id
     * @return Integer
     */
    public Integer getObjectTypeId() { return objectTypeId; }

    /**
     * Returns the priority number
     * @return Integer
     */
    public Integer getPriority() { return priority; }

    /**
     * Returns isDefaultSelected
     * @return boolean
     */
    public boolean getIsDefaultSelected() { return isDefaultSelected; }

    /**
     * Returns the filter description
     * @return String
     */
    public String getAfoDesc() { return advancedFilterDesc; }

    /**
     * Get all the popUpDataModel List which has the advanced Filter.
     *
     * @return returns an ArrayList
     */
    public ArrayList getPopupDataModelList() { return popupDataModelList; }
}
