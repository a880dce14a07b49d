/*
 * Fills a popup's table model with operating system rows from the ADSMOSConfiguration table,
 * searched by OS name and optionally narrowed by OS type. fillTableDataModel first calls init to
 * find the popup data model for the request. It then reads the module's column configuration to
 * find the unique value and unique display columns, and turns the search text into a LIKE pattern.
 * Two queries follow: osDetails fetches one page of rows and getCount fetches the total. The rows
 * become a list of unique values and a list of display maps, and the unique column's name gets a
 * "Val" suffix so it matches the map keys.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class OSSelDataSource implements FillDataModel {

    /**
     * Default id, replaced by init with the request's own id before it is used.
     */
    private Long pdmId = 1L;
    /**
     * Null until init runs; fillTableDataModel calls init first so the module name and the
     * single-or-multiple setting come from the current request's popup selection.
     */
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;

    /**
     * The popup selection is looked up by popup id and login id, so each call rebinds all three
     * fields to the given request.
     */
    public void init(PopupReqParams reqParams) {
        popupReqParams = reqParams;
        pdmId = reqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(reqParams.getPopupId(),reqParams.getLoginId()).getPDM(pdmId);
    }

    @Override
    public void fillTreeDataModel(PopupReqParams reqParams, DataModel iDataModel) {

    }

    @Override
    public void fillTableDataModel(PopupReqParams reqParams, DataModel iDataModel) {

        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;

        init(reqParams);
        try {
            // The column view is always looked up for the admin login, so every user gets the same
            // column set for the module.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),
                    DelegationUtil.ADMIN_LOGIN_ID);

            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());

            /*
             * We form two Maps which contain database columns info.
             *
             * (i) uniqueColumnMap contains info regarding the columns which
             * may contain multiple columns even a brief info from several
             * other columns from a table.
             *
             * (ii) uniqueDisplayColumnMap contains info regarding the columns
             * which may contain single or multiple columns but needs to be displayed
             * for the uper layer to understand which is name.
             *
             */
            for (int k = 0; k < totalColumn.size(); k++) {
                // Each column map is expected to hold both Boolean flags; the matching setter runs
                // for every flagged map, in list order.
                HashMap map = (HashMap) totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                if (isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }

            String searchText = reqParams.getSearchTxt();
            if (!searchText.equals("")) { //NO I18N
                boolean isWildCardPresent = false;
                // Looks for a '*' that has no backslash before it. "win" has none and becomes
                // "*win*". In "a\*b" the only star is escaped, so it becomes "*a\*b*". In "win*"
                // the star counts and the text is kept.
                int wildCardIndex = searchText.indexOf("*");
                while (wildCardIndex != -1) {
                    if (wildCardIndex == 0) {
                        isWildCardPresent = true;
                        break;
                    } else if (searchText.charAt(wildCardIndex - 1) != '\\') {
                        isWildCardPresent = true;
                        break;
                    }
                    wildCardIndex = searchText.indexOf("*", wildCardIndex + 1);
                }
                if (!isWildCardPresent) {
                    searchText = "*" + searchText + "*";
                }
            } else {
                // An empty search becomes a lone wildcard so the LIKE criterion still applies to
                // every OS name.
                searchText = "*";
            }

            String filterValue = reqParams.getFilterValue();
           
            // Start index and range come from the request; with a start index of -1, osDetails
            // fetches all matching rows with no range or sort.
            ArrayList<Properties> columnList = osDetails(searchText, filterValue,
                    reqParams.getStartingIndex(), reqParams.getRange());

            /*
             * We form two lists which contain values
             *
             * (i) tableData contains values regarding the columns which
             * may contain multiple columns even a brief info from several
             * other columns from a table which needs to be sent to upper layer
             * so that user can understand
             *
             * (ii) tableViewData contains representation of above tabledata
             - the columns that are needed to be displayed to the user in above
             popup
             *
             */

            ArrayList tableData = new ArrayList();
            ArrayList columns = popupTableModel.getColumnList();
            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

            int count = 0;
             // Each tableData row holds a single value: that record's unique column value. The
             // count query runs only when the row query returned a list.
             if (columnList != null) {
                for (int i = 0; i < columnList.size(); i++) {
                    Properties prop = columnList.get(i);
                    ArrayList tableRow = new ArrayList();
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");

                    tableRow.add(prop.getProperty(columnName));

                    for (int index = 0; index < columns.size(); index++) {

                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnName = ((String) mapDetails.get("COLUMN_NAME"));
                        String osName = prop.getProperty(columnName);

                        String s = osName;
                    }

                    tableData.add(tableRow);
                }
                // The total uses the same search text and filter as the page query, so it counts
                // all matches rather than the rows on this page.
                count = getCount(searchText,filterValue);
            }

            ArrayList tableViewData = new ArrayList();
            if (columnList != null) {
                for (int i = 0; i < columnList.size(); i++) {
                    Properties prop = columnList.get(i);
                    HashMap tableRow = new HashMap();
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");

                    // The unique value is stored under the column name plus "Val", which is the
                    // key the unique column map is renamed to below.
                    tableRow.put(columnName + "Val", prop.getProperty(columnName));
                    String displaycolumnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");

                    for (int index = 0; index < columns.size(); index++) {

                        String osName = prop.getProperty(columnName);
                        String displayName = osName;
                        // The display text is built from the unique column's value: the first ':'
                        // becomes " - " and the first '*' is dropped, so "Windows:10*" shows as
                        // "Windows - 10".
                        if (osName.contains(":")) {
                            displayName = osName.substring(0, osName.indexOf(":")) + " - " + osName.substring(osName.indexOf(":") + 1);
                        }
                        if (osName.contains("*")) {
                            displayName = displayName.substring(0, displayName.indexOf("*")) + displayName.substring(displayName.indexOf("*") + 1);
                        }
                        tableRow.put(displaycolumnName, displayName);

                    }
                    tableViewData.add(tableRow);
                }
            }
            // This must run after both loops, because they read the plain column name from this
            // map to look up row properties. Afterwards the name matches the "Val" keys in
            // tableViewData.
            uniqueColumnMap.put("COLUMN_NAME", ((String) uniqueColumnMap.get("COLUMN_NAME")) + "Val");
            popupTableModel.setUniqueColumnMap(uniqueColumnMap);
            popupTableModel.setTableData(tableData);
            popupTableModel.setTableViewData(tableViewData);
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

        } catch (Exception ex) {
            // Any failure is only printed, and the model keeps whatever setters ran before it.
            ex.printStackTrace();
        }
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams reqParams, DataModel iDataModel) {

    }

    @Override
    public void fillSearchDataModel(PopupReqParams reqParams, DataModel iDataModel) {
    }

      /**
       * Counts OS_NAME values that match the same criteria as osDetails, with no range, so the
       * result is the total across all pages.
       */
      private int getCount(String searchText, String filterValue) {
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMOSConfiguration"));
        if (searchText != null) {
            Criteria criteria = new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_NAME"), searchText, QueryConstants.LIKE);  //NO I18N  
            // An empty filter adds no OS_TYPE condition. "server" in any letter case compares
            // OS_TYPE with the filter text as given, and any other value compares OS_TYPE with
            // null.
            if (!filterValue.equals("")) {
                if (filterValue.equalsIgnoreCase("server")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"),filterValue, QueryConstants.EQUAL));  //NO I18N  
                }
                 else{
                     criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"),null, QueryConstants.EQUAL));  //NO I18N  
                }
            }
            selectQuery.setCriteria(criteria);
        }
        Column col = Column.getColumn("ADSMOSConfiguration", "OS_NAME"); //NO I18N

        selectQuery.addSelectColumn(col.count());

        return DBUtil.getCount(selectQuery);
    }

    
    private ArrayList<Properties> osDetails(String searchText, String filterValue,int startIndex, int numOfObjects) throws Exception {
        ArrayList<Properties> osDetailsList = new ArrayList<Properties>();
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSMOSConfiguration"));
        // Selects all columns so each returned Properties carries every field of the row,
        // including the configured unique and display columns.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        if (searchText != null) {
            Criteria criteria = new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_NAME"), searchText, QueryConstants.LIKE);  //NO I18N
            if (!filterValue.equals("")) {
                if (filterValue.equalsIgnoreCase("server")) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"),filterValue, QueryConstants.EQUAL));  //NO I18N  
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMOSConfiguration", "OS_TYPE"), null, QueryConstants.EQUAL));  //NO I18N  
                }
            }
            selectQuery.setCriteria(criteria);
        }
        // Range and sort are applied together, ordering on OS_ID so that consecutive pages follow
        // one order.
        if (startIndex != -1) {
            selectQuery.setRange(new Range(startIndex, numOfObjects));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMOSConfiguration", "OS_ID"), true));  //NO I18N            
        }

        DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
        // Converts the fetched ADSMOSConfiguration rows into one Properties per row for the loops
        // in fillTableDataModel.
        osDetailsList = CommonUtil.getList(dataObj, "ADSMOSConfiguration");  //NO I18N

        return osDetailsList;
    }
    
}
