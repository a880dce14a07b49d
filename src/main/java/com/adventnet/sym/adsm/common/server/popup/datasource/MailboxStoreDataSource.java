/*
 * Supplies Exchange mailbox stores to a popup as table rows; the tree, add/remove and search fills
 * are left empty. fillTableDataModel calls init to load the request's popup data model and reads
 * the module's column layout to find the unique-value and unique-display columns. When asked, it
 * refreshes Exchange server data, then fetches a count and one page of stores filtered by search
 * text, domain and Exchange type. The fields hold only the most recent request, since init
 * overwrites them on each call.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.DataSet;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Mailbox store data source for the Popup
 */
public class MailboxStoreDataSource implements FillDataModel {

    /**
     * Stays 1 until init sets it from the request.
     */
    private Long pdmId = 1L;
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;
    
    /**
     * Initializes the variables
     *
     * @param popupReqParams object containing the params to retrieve the
     * Popup's configuration
     */
    public void init( PopupReqParams popupReqParams ) {
        this.popupReqParams = popupReqParams;
        this.pdmId          = popupReqParams.getPDMId();
        // Loads the popup data model for this popup, login and PDM id; the fill method depends on
        // it afterwards.
        this.pdmObject      = PopupSingleton.getInstance().getPopupSelection( popupReqParams.getPopupId(), popupReqParams.getLoginId())
                                                          .getPDM( this.pdmId );
    }


    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        PopupTableDataModel     popupTableModel = (PopupTableDataModel) iDataModel;
        Connection              connection      = null;
        DataSet                 dataSet         = null;
        // Runs outside the try block, so a failure while loading the data model reaches the
        // caller.
        init( popupReqParams );
        try {
            Long                cvId                            = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            popupTableModel.setColumnList( ColumnConfiguration.getViewColumnList(cvId) );
            ArrayList           totalColumn                     = ColumnConfiguration.getTotalColumnList(cvId);
            // If several columns carry a flag, the last one wins; a column without either flag
            // unboxes null and ends in the catch below.
            for ( Iterator i=totalColumn.iterator(); i.hasNext(); ) {
                HashMap         map                     = (HashMap) i.next();
                Boolean         isUniqueColumn          = (Boolean) map.get( "IS_UNIQUE_VALUE_COLUMN" );
                if ( isUniqueColumn ) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean         isUniqueDisplayColumn   = (Boolean) map.get( "IS_UNIQUE_DISPLAY_COLUMN" );
                if ( isUniqueDisplayColumn ) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }

            // The domain value is passed through as given, with no DN-to-name resolution.
            String              domainName  = popupReqParams.getDomainName();
            Integer             exchType    = popupReqParams.getExchType();
            String              searchTxt   = popupReqParams.getSearchTxt();
            Long                loginId     = popupReqParams.getLoginId();
            // Builds a contains match: "mbx" becomes "*mbx*", and an empty string becomes "*".
            if( !searchTxt.equals("") ) {
                searchTxt   = "*" + searchTxt + "*";
            }
            else {
                searchTxt   = "*";
            }
            // The refresh runs before the count and fetch so that both see updated server data.
            if( popupReqParams.getRefreshFlag().equalsIgnoreCase("true") ) {
                ExchangeHandler.addExchangeServers( domainName, loginId, true );
             }
            // The count and the page share the same filters, so the total agrees with the pages
            // that startingIndex and range can select.
            Long                count       = ExchangeHandler.getMailboxStoresCount( searchTxt, domainName, exchType );
            ArrayList           objectList  = ExchangeHandler.getMailboxStores( searchTxt, domainName, exchType, popupReqParams.getStartingIndex(), popupReqParams.getRange() );
            ArrayList           columns     = popupTableModel.getColumnList();

            HashMap             uniqueColumnMap         = popupTableModel.getUniqueColumnMap();
            HashMap             uniqueDisplayColumnMap  = popupTableModel.getUniqueDisplayColumnMap();
            ArrayList           tableData               = new ArrayList();
            if( objectList != null ) { 
                // Each row is the unique value, then the display value, then every visible view
                // column in order; missing properties become null, and no view-data map is built.
                for( int count1=0; count1<objectList.size(); count1++ ) {
                    Properties  prop        = (Properties) objectList.get(count1);
                    ArrayList   tableRow    = new ArrayList();
                    String      columnName  = (String) uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.add( prop.getProperty( columnName ) );
                    columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.add( prop.getProperty( columnName ) );
                    for( int index=0; index< columns.size(); index++ ) {
                        HashMap mapDetails  = (HashMap) columns.get( index );
                        columnName          = (String) mapDetails.get( "COLUMN_NAME" );
                        tableRow.add( prop.getProperty( columnName ) );
                    }
                    tableData.add( tableRow );
                }
            }
            // Set only once every row is built; an earlier exception is printed and leaves the
            // model without these results.
            popupTableModel.setTotalResultCount( count.intValue() );
            popupTableModel.setTableData( tableData );
            popupTableModel.setIsSingleOrMultiple( pdmObject.getIsSingleOrMultiple() );
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection( dataSet, connection );
        }
    }


    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }


    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }


    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }
}
