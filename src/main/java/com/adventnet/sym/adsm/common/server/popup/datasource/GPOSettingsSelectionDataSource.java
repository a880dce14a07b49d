/*
 * Supplies Group Policy registry settings to a popup in two forms. One is a flat, paged table
 * drawn from a name table joined to GPORegSetting and GPOSettingFolderDetails and filtered by
 * domain. The other is a tree or search result built as JSON by GPOMgmtUtil. init selects the name
 * table from the request's "gpoTableDetails" custom property, falling back to the en_US table. The
 * table path sets fixed column metadata and normalizes the search text. It then calls
 * settingDetails for the page and getCount for the total, copying three values from each row into
 * the view data.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.GPOSettingsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPOSettingsSelectionDataSource implements FillDataModel
{
  private Long pdmId = 1L;
  private PopupDataModel pdmObject = null;
  /**
   * Name table joined on REG_SETTING_ID; init replaces it when the request's table details hold a
   * "GPORegSetting" entry.
   */
  private String gpoSettingNamesTable = "GPORegSetting_en_US";

  public GPOSettingsSelectionDataSource() {
  }

  /**
   * Called at the start of fillTableDataModel only; fillTreeDataModel reads the table details from
   * the request itself.
   */
  public void init(PopupReqParams popupReqParams) {
    this.pdmId = popupReqParams.getPDMId();
    this.pdmObject = PopupSingleton.getInstance().getPopupSelection((popupReqParams.getPopupId()), popupReqParams.getLoginId()).getPDM(this.pdmId);
    HashMap tableDetails = (HashMap)popupReqParams.getCustomProps("gpoTableDetails");
    if ((tableDetails != null) && (tableDetails.get("GPORegSetting") != null))
      this.gpoSettingNamesTable = ((String)tableDetails.get("GPORegSetting"));
  }

  public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
  {
    PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;

    init(popupReqParams);
    try {
      String childTableName = this.gpoSettingNamesTable;
      String defaultNamingContext = popupReqParams.getDomainName();
      String domainName = null;
      // An empty domain leaves domainName null, and that null is then used in the DOMAIN_NAME
      // criteria; a null domain would throw here and be caught below.
      if (!defaultNamingContext.equals("")){
        domainName = DomainUtil.getDomainName(defaultNamingContext);
      }
      int count = 0;

      // Only two visible columns are listed: the setting name, which is also the unique display
      // column, and the setting path.
      ArrayList colList = new ArrayList();
      HashMap details = new HashMap();
      details = new HashMap();
      details.put("COLUMN_ID", Long.valueOf(123322L));
      details.put("COLUMN_NAME", "REG_SETTING");
      details.put("DISPLAY_NAME", "admp.reports.gpo_reports.setting_name");
      details.put("TABLE_NAME", childTableName);
      details.put("IS_SORT", Boolean.valueOf(false));
      details.put("TRANSFORMER_CLASS", "");
      details.put("COLUMN_VISIBLE_SIZE", Integer.valueOf(-1));
      details.put("RELATIONAL_TYPE", Integer.valueOf(0));
      details.put("IS_UNIQUE_VALUE_COLUMN", Boolean.valueOf(false));
      details.put("VISIBLE", Integer.valueOf(2));
      details.put("IS_UNIQUE_DISPLAY_COLUMN", Boolean.valueOf(true));
      colList.add(details);

      details = new HashMap();
      details.put("COLUMN_ID", Long.valueOf(123323L));
      details.put("COLUMN_NAME", "SETTING_PATH");
      details.put("DISPLAY_NAME", "admp.reports.gpo_reports.setting_path");
      details.put("TABLE_NAME", childTableName);
      details.put("IS_SORT", Boolean.valueOf(false));
      details.put("TRANSFORMER_CLASS", "");
      details.put("COLUMN_VISIBLE_SIZE", Integer.valueOf(-1));
      details.put("RELATIONAL_TYPE", Integer.valueOf(0));
      details.put("IS_UNIQUE_VALUE_COLUMN", Boolean.valueOf(false));
      details.put("VISIBLE", Integer.valueOf(2));
      details.put("IS_UNIQUE_DISPLAY_COLUMN", Boolean.valueOf(false));
      colList.add(details);
      popupTableModel.setColumnList(colList);

      // REG_SETTING_ID is set as the unique value column without being added to the visible list,
      // so rows are identified by id while showing only name and path.
      details = new HashMap();
      details.put("COLUMN_ID", Long.valueOf(123321L));
      details.put("COLUMN_NAME", "REG_SETTING_ID");
      details.put("DISPLAY_NAME", "REG_SETTING_ID");
      details.put("TABLE_NAME", childTableName);
      details.put("IS_SORT", Boolean.valueOf(false));
      details.put("TRANSFORMER_CLASS", "");
      details.put("COLUMN_VISIBLE_SIZE", Integer.valueOf(-1));
      details.put("RELATIONAL_TYPE", Integer.valueOf(0));
      details.put("IS_UNIQUE_VALUE_COLUMN", Boolean.valueOf(true));
      details.put("VISIBLE", Integer.valueOf(3));
      details.put("IS_UNIQUE_DISPLAY_COLUMN", Boolean.valueOf(false));
      popupTableModel.setUniqueColumnMap(details);

      details = new HashMap();
      details.put("COLUMN_ID", Long.valueOf(123322L));
      details.put("COLUMN_NAME", "REG_SETTING");
      details.put("DISPLAY_NAME", "REG_SETTING");
      details.put("TABLE_NAME", childTableName);
      details.put("IS_SORT", Boolean.valueOf(false));
      details.put("TRANSFORMER_CLASS", "");
      details.put("COLUMN_VISIBLE_SIZE", Integer.valueOf(-1));
      details.put("RELATIONAL_TYPE", Integer.valueOf(0));
      details.put("IS_UNIQUE_VALUE_COLUMN", Boolean.valueOf(false));
      details.put("VISIBLE", Integer.valueOf(2));
      details.put("IS_UNIQUE_DISPLAY_COLUMN", Boolean.valueOf(true));
      popupTableModel.setUniqueDisplayColumnMap(details);

      String searchText = popupReqParams.getSearchTxt();
      // Adds surrounding stars only if the text has no unescaped star. For example, "proxy"
      // becomes "*proxy*" and "prox*" stays as typed. "a\*b" has only an escaped star, so the loop
      // finds no wildcard and it becomes "*a\*b*". Empty text becomes "*"; null text throws here.
      if (!searchText.equals("")) {
        boolean hasWildCard = false;
        for (int index = searchText.indexOf("*"); index != -1; index = searchText.indexOf("*", index + 1))
        {
          if ((index == 0) || (searchText.charAt(index - 1) != '\\'))
          {
            hasWildCard = true;
            break;
          }
        }
        if (!hasWildCard)
          searchText = "*" + searchText + "*";
      }
      else {
        searchText = "*";
      }

      ArrayList<Properties> columnList = settingDetails(domainName, searchText, childTableName, popupReqParams.getStartingIndex(), popupReqParams.getRange());

      ArrayList tableViewData = new ArrayList();
      colList = popupTableModel.getColumnList();
      HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
      HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

      // The total is queried only when the page list is non-null; otherwise the count stays 0 and
      // the view is empty.
      if (columnList != null)
      {
        count = getCount(domainName, searchText, childTableName);

        for (int i = 0; i < columnList.size(); i++) {
          HashMap tableRow = new HashMap();
          Properties prop = columnList.get(i);

          // Each row gets three keys: the unique value column, read with get so a non-string value
          // is kept, then the display name and the path as strings.
          String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
          tableRow.put(columnName, prop.get(columnName));

          columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
          tableRow.put(columnName, prop.getProperty(columnName));

          columnName = "SETTING_PATH";
          tableRow.put(columnName, prop.getProperty(columnName));

          tableViewData.add(tableRow);
        }

      }

      popupTableModel.setTableViewData(tableViewData);
      popupTableModel.setTotalResultCount(count);
      popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds the same joins and criteria as settingDetails, but counts REG_SETTING_ID instead of
   * selecting rows. The name-table join is added only with the search criteria, and
   * fillTableDataModel always passes non-null text.
   */
  private int getCount(String domainName, String searchText, String childTableName) {
    SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("GPORegSetting"));
    selectQuery.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[] { "PARENT_ID" }, new String[] { "FOLDER_ID" }, 2));

    Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName, 0);

    if (searchText != null) {
      selectQuery.addJoin(new Join("GPORegSetting", childTableName, new String[] { "REG_SETTING_ID" }, new String[] { "REG_SETTING_ID" }, 2));
      Criteria criteria = new Criteria(Column.getColumn(childTableName, "REG_SETTING"), searchText, 2);
      crit = crit.and(criteria);
    }
    selectQuery.setCriteria(crit);

    Column col = Column.getColumn("GPORegSetting", "REG_SETTING_ID");
    selectQuery.addSelectColumn(col.count());
    return DBUtil.getCount(selectQuery);
  }

  /**
   * Returns the settings of the name table for the domain whose names match the pattern. A start
   * index of -1 returns every match unpaged and unsorted; any other value returns numOfObjects
   * rows from that index, ordered by REG_SETTING_ID so pages stay consistent between calls.
   */
  private ArrayList<Properties> settingDetails(String domainName, String searchText, String childTableName, int startIndex, int numOfObjects) throws Exception
  {
    ArrayList<Properties> settingDetails = new ArrayList();
    SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("GPORegSetting"));
    selectQuery.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[] { "PARENT_ID" }, new String[] { "FOLDER_ID" }, 2));
    selectQuery.addJoin(new Join("GPORegSetting", childTableName, new String[] { "REG_SETTING_ID" }, new String[] { "REG_SETTING_ID" }, 2));
    selectQuery.addSelectColumn(Column.getColumn(childTableName, "*"));
    Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName, 0);
    if (searchText != null) {
      Criteria criteria = new Criteria(Column.getColumn(childTableName, "REG_SETTING"), searchText, 2);

      crit = crit.and(criteria);
    }
    selectQuery.setCriteria(crit);
    if (startIndex != -1)
    {
      selectQuery.setRange(new Range(startIndex, numOfObjects));
      selectQuery.addSortColumn(new SortColumn(Column.getColumn(childTableName, "REG_SETTING_ID"), true));
    }
    // Rows of the name table are read into one Properties per setting, keyed by column name.
    settingDetails = CommonUtil.getList(CommonUtil.getPersistence().get(selectQuery), childTableName);
    return settingDetails;
  }

  /**
   * With search text, returns a flat search result flagged isSearchResultView true. Otherwise it
   * expands the selected node, using an "initialRoot" node when none is given. The previously
   * selected and unselected keys are passed along with that node.
   */
  public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel)
  {
    JSONObject returnResult = null;
    String domainName = popupReqParams.getDomainName();
    JSONObject prevSelectedItems = popupReqParams.getPrevSelItems();
    JSONObject prevUnSelectedItems = popupReqParams.getPrevUnSelItems();

    // These reads run outside the try, so a null selection object reaches the caller as an
    // exception.
    HashSet selectedList = new HashSet(prevSelectedItems.keySet());
    HashSet unSelectedList = new HashSet(prevUnSelectedItems.keySet());

    domainName = DomainUtil.getDomainName(domainName);
    JSONObject selectedNodeProps = popupReqParams.getSelectedNode();
    HashMap gpoTableDetails =(HashMap) popupReqParams.getCustomProps("gpoTableDetails");
    GPOSettingsDataModel dataModel = (GPOSettingsDataModel)idataModel;

    try {
      if ((popupReqParams.getSearchTxt() != null) && (!popupReqParams.getSearchTxt().isEmpty())) {
        String searchText = popupReqParams.getSearchTxt();
        JSONArray searchResult = GPOMgmtUtil.getGPOSettings(domainName, searchText, gpoTableDetails, popupReqParams.getRb());
        returnResult = new JSONObject();
        returnResult.put("isSearchResultView", true);
        returnResult.put("searchResult", searchResult);
      }
      else {
        if (selectedNodeProps == null) {
          selectedNodeProps = new JSONObject();
          selectedNodeProps.put("id", "initialRoot");
        }
        returnResult = GPOMgmtUtil.getGPOSettings(domainName, selectedNodeProps, selectedList, unSelectedList, gpoTableDetails, popupReqParams.getRb());
        returnResult.put("isSearchResultView", false);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Runs even after a caught error, in which case the model may receive a null result.
    dataModel.setResultData(returnResult);
  }

  /**
   * Does nothing; this source fills only table and tree models.
   */
  public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel)
  {
  }

  public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel)
  {
  }
}
