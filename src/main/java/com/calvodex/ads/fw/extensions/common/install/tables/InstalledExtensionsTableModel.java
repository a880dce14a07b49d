/*
 * Backs the installed-extensions table by supplying a base query over FwInstalledExtensions, a
 * default order, a filter picked by the request's TYPE, and column filters from the SEARCH
 * payload. getDefaultCriteria and addSearchCriteria both narrow rows: the first from a fixed
 * choice of update or deactivated, the second by ANDing one criterion per usable search entry onto
 * the data adapter. After the rows are fetched, postAction adds the filter options to the response
 * and postProcessResult adds LIVE_LIST, the UIDs of rows whose status is still in progress. Errors
 * in search and post-processing are logged, not rethrown, so the table still returns rows.
 */
package com.calvodex.ads.fw.extensions.common.install.tables;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledExtensionsTableModel extends ClientTableDBModel {

    private static final Logger LOGGER = Logger.getLogger(InstalledExtensionsTableModel.class.getName());

    @Override
    public SelectQuery getDefaultSelectQuery() {
        // The base query selects the update flag, latest available version, status comments and
        // private-extension flag from FwInstalledExtensions.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwInstalledExtensions"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "IS_UPDATE_AVAILABLE"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "LATEST_AVAILABLE_VERSION"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "STATUS_COMMENTS"));
        selectQuery.addSelectColumn(Column.getColumn("FwInstalledExtensions", "IS_PRIVATE_EXTENSION"));
        return selectQuery;
    }

    @Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
        super.selectColumnsForTable(requestHandler, tableRequestHandler, tableDataAdapter);
    }

    @Override
    protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // Rows are ordered by INSTALLED_ON; the false flag sets the direction.
        return new SortColumn(Column.getColumn("FwInstalledExtensions", "INSTALLED_ON"), false);
    }

    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
        // TYPE comes from the JSON in the "request" parameter; a missing key yields null, which
        // falls through to return null below.
        String filterType = new JSONObject(requestHandler.getRequestParameter("request")).optString("TYPE", null);
        // "Update" keeps rows whose IS_UPDATE_AVAILABLE matches true.
        if (filterType != null && filterType.equals("Update")) {
            return new Criteria(Column.getColumn("FwInstalledExtensions", "IS_UPDATE_AVAILABLE"), true, 0);
        } else if (filterType != null && filterType.equals("Deactivated")) {
            // "Deactivated" matches STATUS against both DEPRECATED and DEPRECATED_SEEN, so rows in
            // either state are shown.
            return new Criteria(Column.getColumn("FwInstalledExtensions", "STATUS"), new String[]{ExtensionConstants.ExtensionInstallationStatus.DEPRECATED.toString(), ExtensionConstants.ExtensionInstallationStatus.DEPRECATED_SEEN.toString()}, 8);
        }
        return null;
    }

    @Override
    protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException {

        try {
            // SEARCH holds a JSON object whose SEARCH_DATA array lists one {ID, VALUE} entry per
            // searched column.
            JSONObject searchRequest = new JSONObject(tableRequestHandler.getString("SEARCH"));
            JSONArray searchData = searchRequest.getJSONArray("SEARCH_DATA");
            // Stays null until an entry qualifies, so with no usable entries a null criteria is
            // passed to the adapter.
            Criteria criteria = null;
            for (int i = 0; i < searchData.length(); i++) {
                JSONObject searchObject = searchData.getJSONObject(i);
                String columnId = searchObject.optString("ID", null);
                String columnValue = searchObject.optString("VALUE", null);
                // Entries with a missing ID, missing VALUE or empty VALUE are skipped.
                if (columnId != null && columnValue != null && columnValue.length() > 0) {
                    // The column name is the text after the first underscore:
                    // "FwInstalledExtensions_NAME" gives "NAME"; with no underscore, indexOf is -1
                    // and the whole ID is kept.
                    String columnName = columnId.substring(columnId.indexOf("_") + 1);
                    if (columnName.equals("STATUS")) {
                        // STATUS takes codes, not text: "1" selects OK, "2" selects both
                        // deprecated states, and "0" adds no condition.
                        if (columnValue.equals("1")) {
                            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("FwInstalledExtensions", columnName), ExtensionConstants.ExtensionInstallationStatus.OK, 0));
                        } else if (columnValue.equals("2")) {
                            criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("FwInstalledExtensions", columnName), new String[]{ExtensionConstants.ExtensionInstallationStatus.DEPRECATED.toString(), ExtensionConstants.ExtensionInstallationStatus.DEPRECATED_SEEN.toString()}, 8));
                        } else if (!columnValue.equals("0")) {
                            // Any other STATUS code throws here, but the catch below logs it, so
                            // none of the search criteria reach the adapter.
                            throw BaseStatusCode.getBaseStatusCode(7427);
                        }
                    } else {
                        // Every other column is matched against the raw VALUE and ANDed with the
                        // earlier criteria.
                        criteria = DBUtil.andCriteria(criteria, new Criteria(Column.getColumn("FwInstalledExtensions", columnName), columnValue, 12, false));
                    }
                }
            }

            tableDataAdapter.addCriteria(criteria);

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception thrown while adding criteria ", exception);
        }
    }

    public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            // Adds the "filters" key from ExtensionUtil; a DataAccessException becomes status code
            // 7429 and is thrown to the caller.
            responseBuilder.addKeyPair("filters", ExtensionUtil.getInstalledExtensionTableFilters());
        } catch (DataAccessException e) {
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    @Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultJsonArray) throws BaseStatusCode, JSONException {
        try {
            // A null or empty result adds no LIVE_LIST key; rows with none in progress still add
            // an empty list.
            if (resultJsonArray != null && resultJsonArray.length() > 0) {
                ArrayList<Long> liveList = new ArrayList<>();
                for (int i = 0; i < resultJsonArray.length(); i++) {
                    JSONObject currentObj = resultJsonArray.getJSONObject(i);
                    if (currentObj.has("FwInstalledExtensions_STATUS")) {
                        String status = currentObj.getString("FwInstalledExtensions_STATUS");
                        if (isInProgressStatus(status)) {
                            // The UID must be a Long; any other type throws, the catch logs it and
                            // LIVE_LIST is left out.
                            liveList.add((Long) currentObj.get("FwInstalledExtensions_UID"));
                        }
                    }
                }
                responseBuilder.addKeyPair("LIVE_LIST", liveList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred at postProcessResult: ", e);
        }
        // The rows are returned unchanged whether or not LIVE_LIST was added.
        return resultJsonArray;
    }

    private boolean isInProgressStatus(String status) {
        // INSTALLING, UPGRADING, UNINSTALLING and MODIFYING count as in progress, so these rows
        // are listed for the client to track.
        return status.equals(ExtensionConstants.ExtensionInstallationStatus.INSTALLING.toString()) ||
                status.equals(ExtensionConstants.ExtensionInstallationStatus.UPGRADING.toString()) ||
                status.equals(ExtensionConstants.ExtensionInstallationStatus.UNINSTALLING.toString()) ||
                status.equals(ExtensionConstants.ExtensionInstallationStatus.MODIFYING.toString());
    }

}
