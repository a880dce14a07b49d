/*
 * Abstract base for product search handlers. getGlobalSearchData parses the params request
 * parameter and routes either to getTabBasedTreeList, for the single tab named by
 * TAB_BASED_RESULT, or to getSearchTabsTreeList for all tabs; both are left to subclasses.
 * getNewFeatures lists every row of ADSSearchNewFeatures as objects with menu, subtab, tab and
 * display names.
 */
package com.calvodex.ads.fw.globalsearch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.globalsearch.GlobalSearchTableNameConstants.ADSSEARCHNEWFEATURES;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GlobalSearchDefaultImpl implements GlobalSearchInterface {

    private static final Logger LOGGER = Logger.getLogger(GlobalSearchDefaultImpl.class.getName());

    @Override
    public JSONArray getGlobalSearchData(HttpServletRequest request) {
        JSONArray tree = new JSONArray();
        // The handler wraps only the request; the response is passed as null.
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, null);
        // Nothing is caught in this method, so invalid JSON, or a TAB_BASED_RESULT that is not a
        // string, throws out to the caller.
        JSONObject getRequestParameter = new JSONObject(request.getParameter("params"));
        if (getRequestParameter.has("TAB_BASED_RESULT")) {
            tree = getTabBasedTreeList(clientRequestHandler, (String) getRequestParameter.get("TAB_BASED_RESULT"));
        } else {
            tree = getSearchTabsTreeList(clientRequestHandler);
        }
        return tree;
    }

    public abstract JSONArray getSearchTabsTreeList(ClientRequestHandler clientRequestHandler);

    public abstract JSONArray getTabBasedTreeList(ClientRequestHandler clientRequestHandler, String tabName);

    @Override
    public JSONArray getNewFeatures(Long productId) {
        JSONArray newFeatures = new JSONArray();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(ADSSEARCHNEWFEATURES.TABLE));
            // Rows are ordered by the ORDER column with the ascending flag false, and no criteria
            // is set, so every row of the table is read.
            SortColumn sortColumn = new SortColumn(ADSSEARCHNEWFEATURES.TABLE, ADSSEARCHNEWFEATURES.ORDER, false);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumn(Column.getColumn(ADSSEARCHNEWFEATURES.TABLE, "*"));
            DataObject newFeaturesDO = CommonUtil.getPersistence().get(selectQuery);
            Iterator newFeaturesItr = newFeaturesDO.getRows(ADSSEARCHNEWFEATURES.TABLE);

            while (newFeaturesItr.hasNext()) {
                Row newFeatureRow = (Row) newFeaturesItr.next();
                JSONObject newFeatureObj = new JSONObject();
                newFeatureObj.put("MENU_NAME", newFeatureRow.get(ADSSEARCHNEWFEATURES.MENU_NAME));
                newFeatureObj.put("SUBTAB_NAME", newFeatureRow.get(ADSSEARCHNEWFEATURES.SUBTAB_NAME));
                newFeatureObj.put("TAB_NAME", newFeatureRow.get(ADSSEARCHNEWFEATURES.TAB_NAME));
                newFeatureObj.put("DISPLAY_NAME", newFeatureRow.get(ADSSEARCHNEWFEATURES.DISPLAY_NAME));
                newFeatures.put(newFeatureObj);
            }
        } catch (Exception e) {
            // Failures are logged at INFO, and any objects added before the failure are still
            // returned.
            LOGGER.log(Level.INFO, "Exception while getting new features data for Global search ", e);
        }
        return newFeatures;
    }
}
