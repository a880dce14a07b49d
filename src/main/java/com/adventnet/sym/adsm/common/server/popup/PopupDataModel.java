package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for interacting with the typical values(eg: view model name,
 * module name, the range of the view models etc one by one)
 * of view models of the PopUp.
 * <p>
 *   It is initialized either from a JSONObject or from a Row together with the {@link PopupSelection},
 *   and holds the values in an instance of this class.
 *</p>
 *
 */
public class PopupDataModel {

    private Long advancedFilterId;
    private Long popupDataModelId;
    private Integer viewModelId;
    private Integer priority;
    private boolean isDefaultSelected;
    private Integer isSingleOrMultiple;
    private ArrayList menuItemList;
    private String viewModelName;
    private String viewModelImage;
    private ArrayList rangeList;
    private Integer range;
    private String moduleName = "";

    private boolean isloaded;

    public PopupDataModel() {
        advancedFilterId     = 1L;
        popupDataModelId     = 1L;
        viewModelId          = 1;
        viewModelName        = null;
        priority             = 1;
        isDefaultSelected    = false;
        isSingleOrMultiple   = 1;
        menuItemList         = new ArrayList();
        viewModelImage       = null;

        rangeList = new ArrayList();
        // These are the default page sizes; range starts at the first one.
        rangeList.add(100);
        rangeList.add(200);
        rangeList.add(500);
        rangeList.add(1000);
        range = 100;


        isloaded = false;
    }

    /**
     * This method is used to read all the data's from the JSONObject and initialize the values for all the Variables.
     *
     * @param json
     * json instance
     */
    public void init(JSONObject json) {
        try {
            advancedFilterId    = json.optLong("advancedFilterId", 1);
            popupDataModelId    = json.optLong("popupDataModelId", 1);
            viewModelId         = json.optInt("viewModelId", 1);
            priority            = json.optInt("priority", 1);
            isDefaultSelected   = json.optBoolean("isDefaultSelected", false);
            isSingleOrMultiple  = json.optInt("isSingleOrMultiple", 1);
            // A null default keeps these fields null when the keys are absent.
            viewModelName       = json.optString("viewModelName", null);
            viewModelImage      = json.optString("viewModelImage", null);
            moduleName          = json.optString("moduleName");

            JSONArray jsonMenuArray = json.optJSONArray("menuItemList");
            if(jsonMenuArray != null) {
                menuItemList = new ArrayList();
                for (int i = 0; i < jsonMenuArray.length(); i++) {
                   menuItemList.add(jsonMenuArray.getInt(i));
                }
            }

            JSONObject rangeJson = json.optJSONObject("rangeNavigationConfig");
            if(rangeJson != null){
               JSONArray jsonRangeListArray = rangeJson.optJSONArray("rangeList");
                // A range list from the JSON replaces the default one, and its first entry becomes
                // the range; an empty array would throw here.
                if(jsonRangeListArray != null) {
                    rangeList = new ArrayList();
                    for (int i = 0; i < jsonRangeListArray.length(); i++) {
                        rangeList.add(jsonRangeListArray.getInt(i));
                    }
                    range = (Integer)rangeList.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for initialize the values of all the variables using the row and popUpSelection.
     *
     * @param r
     * @param popupSelection
     */
    public void init(Row r, PopupSelection popupSelection) {
        try {
            advancedFilterId = (Long)r.get("ADVANCED_FILTER_ID");
            popupDataModelId = (Long)r.get("POPUP_DATA_MODEL_ID");
            viewModelId = (Integer)r.get("VIEW_MODEL_ID");
            viewModelName = (String)r.get("VIEW_MODEL_NAME");
            priority = (Integer)r.get("PRIORITY");
            isDefaultSelected = (Boolean)r.get("IS_DEFAULT_SELECTED");
            isSingleOrMultiple = (Integer)r.get("IS_SINGLE_OR_MULTIPLE");
            // This must run after popupDataModelId is set, because the menu rows are filtered on
            // it.
            setMenuList(popupSelection);

            moduleName = (String)r.get("MODULE_NAME");
            viewModelImage = (String)r.get("VIEW_MODEL_IMAGE");
            // This must run after moduleName is set, because the range list is looked up by
            // module.
            initRangeConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inits the Range Config(Range Menu Items) of the module based on the module name.
     * If a range list is configured for the module, it replaces the default one and its
     * first value becomes the range.
     */
    private void initRangeConfig() {
        try {
            ArrayList modRangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
            // A null or empty module list keeps the defaults of 100 to 1000.
            if(modRangeList != null && modRangeList.size() > 0){
                rangeList = modRangeList;
                range = (Integer)rangeList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the menu item list with the POPUP_MENU_ID values of the ADSMPopupMenuMapping rows of this popup data model.
     *
     * @param popupSelection
     */
    private void setMenuList(PopupSelection popupSelection) {
        try {
            DataObject popupDO = popupSelection.getPopupDO();
            Iterator itr = popupDO.getRows("ADSMPopupMenuMapping", new Criteria(Column.getColumn("ADSMPopupMenuMapping", "POPUP_DATA_MODEL_ID"), popupDataModelId, QueryConstants.EQUAL));
            // The list is rebuilt only after getRows succeeds, so a failure keeps the previous
            // items.
            menuItemList = new ArrayList();
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                menuItemList.add((Integer)r.get("POPUP_MENU_ID"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the range navigation config with the Range Menu Items for the populated table.
     *
     * @return returns the rangeNavigationConfig JSONObject
     */
    private JSONObject setRangeNavigationConfig() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("start", 1);
            // The first page spans 1 to the current range, e.g. 1 to 100 with the defaults.
            jsonObj.put("end", range);
            jsonObj.put("rangeList", new JSONArray(rangeList));
            jsonObj.put("url", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Builds the page navigation data and its required values for the page navigation of the populated table.
     *
     * @param popupDataModelId id of the popup data model
     * @return returns the pageNavigationData JSONObject
     */
    private JSONObject setPageNavigationData( Long popupDataModelId) {
        JSONObject jsonObj = new JSONObject();
        try {
            boolean isMiniNav = true;
            Iterator iterator = menuItemList.iterator();
            while (iterator.hasNext()){
                Integer menuItem = (Integer)iterator.next();
                // Any menu item equal to 18 turns off mini navigation.
                if(menuItem == 18) {
                    isMiniNav = false;
                }
            }
            jsonObj.put("startIndex",1);
            jsonObj.put("toIndex", range);
            jsonObj.put("rangeList", new JSONArray(rangeList));
            jsonObj.put("range", range);
            jsonObj.put("isMiniNav", isMiniNav);
            // The counts start at zero; they are filled after the data is fetched.
            jsonObj.put("totalCount", 0);
            jsonObj.put("totalCountRecieved", true);
            jsonObj.put("recievedCount", 0);
            jsonObj.put("isNavigate", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Returns the ArrayList of the Range Lists.
     *
     * @return an ArrayList of Range lists
     */
    public ArrayList getRangeList(){ return rangeList; }

    /**
     * Returns the current range.
     *
     * @return integer
     */
    public Integer getRange(){ return range; }

    /**
     * Set's the range as the method parameter part.
     *
     * @param  newRange range which has to be set.
     */
    public void setRange(Integer newRange){ range = newRange; }

    /**
     * Converts the value's of the particular variables type form into JSONObject format.
     *
     * @return Json object format as Object.
     */
    public Object toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("advancedFilterId",    getAfoId());
            jsonObj.put("popupDataModelId",    popupDataModelId);
            jsonObj.put("viewModelId",         viewModelId);
            jsonObj.put("priority",            priority);
            jsonObj.put("isDefaultSelected",   isDefaultSelected);
            jsonObj.put("isSingleOrMultiple",  isSingleOrMultiple);
            jsonObj.put("viewModelName",       viewModelName);
            jsonObj.put("viewModelImage",      viewModelImage);
            jsonObj.put("moduleName",          moduleName);
            jsonObj.put("isloaded",    isloaded);

            JSONArray jsonAFArray = new JSONArray();
            Iterator iterator = menuItemList.iterator();
            while (iterator.hasNext()){
                Integer menuItem = (Integer)iterator.next();
                jsonAFArray.put(menuItem);
            }
            jsonObj.put("menuItemList", jsonAFArray);


            jsonObj.put("rangeNavigationConfig",  setRangeNavigationConfig());
            jsonObj.put("pageNavigationData",     setPageNavigationData(popupDataModelId));
            jsonObj.put("dataModelObject", new JSONObject());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /*
    Getters
    */

    /**
     * Returns the Id for the particular advanced filter.
     * @return an Advanced Filter Id
     */
    public Long    getAfoId() { return advancedFilterId; }

    /**
     * Returns the Id for the Pop-Up Data Model.
     * @return an Pop-Up Data Model Id.
     */
    public Long    getPopupDataModelId() { return popupDataModelId; }

    /**
     * Returns an integer value of the particular view model
     * @return view model Id
     */
    public Integer getViewModelId() { return viewModelId; }

    /**
     * Returns the priority number
     * @return priority
     */
    public Integer getPriority() { return priority; }

    /**
     * Returns isDefault Selected
     *
     * @return isSelected
     */
    public boolean isDefaultSelected() { return isDefaultSelected; }

    /**
     * Returns the value telling whether the view model is single or multiple selection.
     * @return isSingleOrMultiple
     */
    public Integer getIsSingleOrMultiple() { return isSingleOrMultiple; }

    /**
     * Returns the Menu Items.
     * @return ArrayList of Menu Items
     */
    public ArrayList getMenuItemList() { return menuItemList; }

    /**
     * Returns the module Name which needed to get the Range of the Particular modules.
     * @return string of modules name
     */
    public String getModuleName() { return moduleName; }

    /**
     * Returns the name of the particular view model
     * @return view model name
     */
    public String getViewModelName() { return viewModelName; }

    /**
     * Returns the image for the particular view model
     * @return image of the view Model
     */
    public String getViewModelImage() { return viewModelImage; }

    /**
    * This method is used to get the total column list of the module's custom view
    * for the given login id
    * @param  loginId
    * @return ArrayList
    * @throws Exception
    * */

    public ArrayList getTotalColumns(Long loginId)throws Exception{

            // The custom view id is always looked up for the admin login, while the columns are
            // resolved for the given login.
            Long cvId = ColumnConfiguration.getCVId(this.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);

            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue(), loginId);

        return totalColumn;
    }

    /**
     * Returns the selected column ids
     * @param loginId
     * @return ArrayList
     * @throws Exception
     */

    public ArrayList getSeletedColumnIds(Long loginId) throws Exception{

        Long cvId = ColumnConfiguration.getCVId(this.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
        ArrayList columnList = ColumnConfiguration.getViewColumnList(cvId.longValue(), loginId);
        ArrayList colunmIds = new ArrayList();

        for (int i = 0; i < columnList.size(); i++) {
            // Each entry is expected to be a map holding an Integer under COLUMN_ID.
            HashMap mapDetails = (HashMap) columnList.get(i);
            Integer columnId =  (Integer)mapDetails.get("COLUMN_ID");
            colunmIds.add(columnId);
        }
        return colunmIds;
    }
}
