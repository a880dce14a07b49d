/*
 * Fills a popup table with the DFS namespaces stored for one domain, optionally reloading them
 * first and narrowing them by the popup's search text. fillTableDataModel calls init to resolve
 * the popup data model and falls back to the selected domain when the request names none. It then
 * loads the column layout and unique-column maps from a fixed custom view and hands off to
 * setTableData. setTableData builds one criteria through getCriteria and passes it to
 * ManageDFSNamespaceList for both the total count and the requested page. The tree, add-remove and
 * search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class used to get the DFS namespace list based on domain name
 */
public class DFSNamespaceDataSource implements FillDataModel{

    Long pdmId = 1L;
    PopupDataModel pdmObject = null;
    PopupReqParams popupReqParams = null;
    /**
     * This table supplies the DOMAIN_NAME column for the domain filter and is also the source
     * table passed to ManageDFSNamespaceList for counting, fetching and filling rows.
     */
    String resultTableName = "ADSMDFSNamespaces";

    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        // Resolves the popup data model. fillTableDataModel reads its selection type and
        // getCriteria reads its menu items, so init has to run before both.
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    /**
     * This method used to get the DFS namespaces based on domain and assign to the data model
     * @param popupReqParams
     * @param idataModel
     */
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) {

        PopupTableDataModel popupTableModel = (PopupTableDataModel)idataModel;
        init(popupReqParams);
        popupReqParams.getFolderPath();
        Integer selectionType = pdmObject.getIsSingleOrMultiple();
        String cvModule = "DFSNamespaceSelection";
        String isRefresh = "false";

        try {
            isRefresh = popupReqParams.getRefreshFlag();
            Long loginId = popupReqParams.getLoginId();

			String domainName = popupReqParams.getDomainName();
            // A null or empty domain falls back to the domain selected for the request's action
            // and auth object. If that Properties object has no DOMAIN_NAME entry, the name stays
            // null.
            if(domainName == null || domainName.equals("")){
                Properties defaultDomainProp = HDTDomainHandler.getSelectedDomain(popupReqParams.getActionId(), popupReqParams.getAuthObject());

                domainName = defaultDomainProp.getProperty("DOMAIN_NAME");
            }
            // The text true in any letter case triggers a reload before reading. A null or other
            // flag reads the stored list as it is.
            if(isRefresh != null && isRefresh.equalsIgnoreCase("true")){
                // if the flag is true then reload the DFS namespace list of the domain
				ManageDFSNamespaceList.getAllDFSNamespaces(domainName, loginId);
            }
            // Get the customview id against view
            Long cvId = ColumnConfiguration.getCVId(cvModule, DelegationUtil.ADMIN_LOGIN_ID);

            // Get the column list for the view
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
            // The custom view id is looked up with the admin login id, so every user gets the same
            // layout and unique-column settings.
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId.longValue());
            for(int k=0;k<totalColumnList.size();k++) {
                HashMap map = (HashMap)totalColumnList.get(k);
                // Both flags are unboxed Booleans, so a map missing either one throws and the
                // catch below ends the fill. When several maps carry a flag, the last one set
                // wins.
                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");

                if(isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }

            popupTableModel.setColumnList(viewColumnList);
                popupTableModel.setIsSingleOrMultiple(selectionType);

                // This call runs after setColumnList because setTableData reads the column list
                // back to build the search criteria.
                this.setTableData(popupTableModel, domainName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method used get the stored DFS namespace list and set to the data model
     * @param popupTableModel
     * @param domainName
     */
    public void setTableData(PopupTableDataModel popupTableModel, String domainName) {

        int count =0;
        ArrayList columns = popupTableModel.getColumnList();

        Criteria criteria = null;
        DataObject dataObj = null;

        criteria = getCriteria(columns, domainName);

        // Both calls share the same criteria, so the total reflects the search and domain filter
        // rather than the whole table. The page window comes from the request's starting index and
        // range.
        count = ManageDFSNamespaceList.getDFSNamespaceCount(criteria, resultTableName, null);
        dataObj = ManageDFSNamespaceList.getFileServerList(popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, resultTableName);

        popupTableModel.setTotalResultCount(count);
        popupTableModel.setTableDataWithDO(dataObj, resultTableName);
    }

    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * This method create the criteria object for filter the DFS namespace list
     * @param column
     * @param domainName
     * @return the search criteria combined with the domain criteria
     */
    private Criteria getCriteria(ArrayList column, String domainName) {

        Criteria c1 = null;

        // Search terms apply only when the popup menu offers SEARCH. Otherwise only the domain
        // condition is used.
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {

            String searchKey = popupReqParams.getSearchTxt();
            if(searchKey != null && !searchKey.equals("")){

                // The key is wrapped in asterisks so that each column can match it anywhere in its
                // value.
                searchKey = "*"+searchKey+"*";
                for(int i=0; i<column.size(); i++) {

                    HashMap mapDetails = (HashMap) column.get(i);
                    // MODIFIED_TIME is left out of the text search.
                    if(mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME")){
                        continue;
                    }
                    if(c1 == null)    {
                        // The first searchable column starts the criteria and each later one is
                        // ORed on, so a row matches when any searched column contains the key.
                        c1 = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME") , (String)mapDetails.get("COLUMN_NAME")), searchKey, 2);
                    }
                    else{
                    c1 = c1.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchKey, 2));
                    }
            }
        }
        }
        if(c1 == null){
            c1 = new Criteria(Column.getColumn(resultTableName ,"DOMAIN_NAME"),domainName ,0);
        }
        else{
            // The domain condition is ANDed onto the whole OR group. For example, a search for fs
            // over NAME and PATH in domain corp gives (NAME matches *fs* OR PATH matches *fs*) AND
            // DOMAIN_NAME corp.
            c1 = c1.and(new Criteria(Column.getColumn(resultTableName ,"DOMAIN_NAME"),domainName ,0));
        }
        return c1;
    }
}
