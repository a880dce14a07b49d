/*
 * Builds the paged backup-history table for a popup and reports the latest backup status, both
 * read from the ADSBackupDBAudit table filtered to the current product. fillTableDataModel calls
 * init to resolve the popup data model and asks getCountQueryForBackupDBHistory for a total. Only
 * when that total is nonzero does fillDBBackupHistoryDetails query one page, sorted newest first,
 * and turn each row into a Properties entry with a formatted start time and a localized status.
 * The tree, add-remove and search fill methods do nothing. getLatestDBBackupStatus is static and
 * uses none of the instance state.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class DBBackUpHistoryDataSource implements FillDataModel{

    protected Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;
	/**
	 * Indexed by the integer STATUS column, so the stored value picks the resource key: status 1
	 * reads the success key and status 0 reads the no-data key. The order of these entries must
	 * match the stored codes.
	 */
	public static String[] dbBackupI18nKeys = new String[] {
        "ads.admin.autobackup.status.nodata",                       //NO_DATA
        "ads.admin.autobackup.status.success",                      //SUCCESS
        "ads.admin.autobackup.status.failed",                       //FAILED
        "ads.admin.autobackup.status.backup_running",               //BACKUP_RUNNING
        "ads.admin.autobackup.status.halted",                       //HALTED
        "ads.admin.autobackup.status.unsupported_db"                //UNSUPPORTED_DB
    };

    /**
     * Set basic parameters for PDS
     * @param popupReqParams
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        this.pdmId = popupReqParams.getPDMId();
        // Looks up the popup data model for this popup and login. fillTableDataModel reads
        // pdmObject for the module name and the selection type, so init has to run before either
        // is used.
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    public void fillTableDataModel(PopupReqParams popupreqparams, DataModel iDataModel) {
        try {
            init(popupreqparams);
            PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
            // The column layout comes from the default custom view of the data model's module, so
            // it is the same for every login.
            Long cvId = ColumnConfiguration.getDefaultCvId(this.pdmObject.getModuleName());
            

            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
            AdventNetResourceBundle rb = popupreqparams.getRb();
            ArrayList backupHistoryDetails = new ArrayList();
            
            // The total is used both to decide whether to fetch and as the displayed result count.
            // When it is 0, the detail query is skipped and the table shows the empty-data text
            // with an empty list.
            Integer totalCount = getCountQueryForBackupDBHistory();
            
            if(totalCount != 0){
                this.fillDBBackupHistoryDetails(popupreqparams.getStartingIndex(), popupreqparams.getRange(),
                                                popupreqparams.getLoginId(), rb, backupHistoryDetails);
            }
            popupTableModel.setEmptyDataText(rb.getString("admp.admin.databasesettings.db_backup_history_empty_message"));
            popupTableModel.setTableViewData(backupHistoryDetails);
            popupTableModel.setTotalResultCount(totalCount);
            
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        }
        catch (Exception e) {
            // Any failure, including a failed cast of iDataModel, is only printed. The model may
            // then be left with columns set but no rows or count.
            e.printStackTrace();
        }
    }
    
    /*
     * Get total count of Database Backup history
     */
    private Integer getCountQueryForBackupDBHistory(){
        Integer count = 0;
        try{
            SelectQuery backHistoryQuery = new SelectQueryImpl(Table.getTable("ADSBackupDBAudit"));
            Column col = Column.getColumn("ADSBackupDBAudit", "BACKUP_STARTTIME");
            // The count is taken over distinct BACKUP_STARTTIME values rather than over rows, so
            // two audit rows with the same start time count once.
            Column countColumn =col.distinct();
            backHistoryQuery.addSelectColumn(countColumn.count());


            backHistoryQuery.setCriteria(new Criteria(Column.getColumn("ADSBackupDBAudit","PRODUCT_ID"), CommonUtil.getProductId(CommonUtil.getProductName()),0));
            
            // On any exception the initial 0 is returned, which fillTableDataModel treats as no
            // history.
            count = DBUtil.getCount(backHistoryQuery);
        } catch (Exception e){
            e.printStackTrace();
        }
        return count;
    }
    
    /*
     * Fills the given list with Database Backup History details
     */
    private void fillDBBackupHistoryDetails(int startIndex, int numOfObjects, Long loginId, AdventNetResourceBundle rb,
                                       ArrayList backupHistoryDetails){

        Properties backupProp = null;
        try{
            SelectQuery backHistoryQuery = new SelectQueryImpl(Table.getTable("ADSBackupDBAudit"));
        
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","BUILD_NO"));
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","BACKUP_LOCATION"));
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","BACKUP_STARTTIME"));
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","STATUS"));

            // false gives descending order on start time, so the newest backup comes first and
            // later pages go back in time.
            backHistoryQuery.addSortColumn(new SortColumn("ADSBackupDBAudit","BACKUP_STARTTIME",false));

            backHistoryQuery.setCriteria(new Criteria(Column.getColumn("ADSBackupDBAudit","PRODUCT_ID"), CommonUtil.getProductId(CommonUtil.getProductName()),0));
                // A startIndex of -1 leaves the query unbounded and returns every row for the
                // product. Otherwise Range takes the start index and page size from the request.
                if(startIndex!=-1) {
                    backHistoryQuery.setRange(new Range(startIndex,numOfObjects));
                }
            DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(backHistoryQuery);

            for(Iterator iterator = dataObj.getRows("ADSBackupDBAudit");iterator.hasNext();) {
                backupProp = new Properties();
                Row row = (Row) iterator.next();
                backupProp.put("BUILD_NO",row.get("BUILD_NO"));
                backupProp.put("BACKUP_LOCATION",row.get("BACKUP_LOCATION"));
                // The stored start time is cast to Long and formatted for the given login id
                // before it is shown.
                backupProp.put("BACKUP_STARTTIME", DateTimeUtil.formatDate((Long) row.get("BACKUP_STARTTIME"), loginId));
                // STATUS is used directly as an index into dbBackupI18nKeys. A value outside 0 to
                // 5 throws, the catch below ends the loop, and only the rows added before it stay
                // in the list.
                backupProp.put("STATUS", rb.getString(dbBackupI18nKeys[((Integer) row.get("STATUS")).intValue()]));
                backupHistoryDetails.add(backupProp);
            }
            } catch (Exception e) {
                e.printStackTrace();
            }

   }


    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }
    /**
     * Method getLatestDBBackupStatus.
     * This method return the latest DB back up status
     * @return Integer
     */
    public static Integer getLatestDBBackupStatus(){
        // 0 is returned when no row matches or the query fails, and 0 is the index of the no-data
        // key in dbBackupI18nKeys.
        Integer dbBackupStatus = 0;
       try{
            SelectQuery backHistoryQuery = new SelectQueryImpl(Table.getTable("ADSBackupDBAudit"));
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","STATUS"));
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","PRODUCT_ID"));            
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","BACKUP_STARTTIME"));
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","BUILD_NO"));
            backHistoryQuery.addSelectColumn(Column.getColumn("ADSBackupDBAudit","BACKUP_LOCATION"));

            backHistoryQuery.addSortColumn(new SortColumn("ADSBackupDBAudit","BACKUP_STARTTIME",false));

            backHistoryQuery.setCriteria(new Criteria(Column.getColumn("ADSBackupDBAudit","PRODUCT_ID"), CommonUtil.getProductId(CommonUtil.getProductName()),0));
            // Combined with the descending sort on start time, a range of one row from index 1
            // keeps only the most recent backup for the product.
            backHistoryQuery.setRange(new Range(1,1));
            
            DataObject dataObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(backHistoryQuery);
            if(!dataObj.isEmpty()){
            Row r =dataObj.getFirstRow("ADSBackupDBAudit");
            dbBackupStatus=(Integer)r.get("STATUS");
            }
        }
                
              catch (Exception e){
            e.printStackTrace();
         }
        return dbBackupStatus;
    }

}
