/*
 * Supplies the paged table in a popup that lists the run history of one automation. The popup
 * framework calls fillTableDataModel, which first calls init to load the popup data model for the
 * request. It then sets the columns from that module's default custom view and fetches one page of
 * history rows for the automation id carried in the request's additional info. Finally it records
 * the total row count from a separate count query, so paging can cover every run.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;

import java.util.ArrayList;

public class AutomationHistoryDataSource implements FillDataModel{

    /**
     * Popup data model id and object. init overwrites both from the request on every fill, so the
     * default of 1 only holds before the first call.
     */
    private Long pdmId = 1L;
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;

    public AutomationHistoryDataSource(){
    }

    public void init(PopupReqParams prp) {
        this.popupReqParams = prp;
        this.pdmId = prp.getPDMId();
        // Resolves the popup selection for this popup and login, then picks the data model with
        // the request's id. fillTableDataModel later reads the module name and selection mode from
        // it.
        pdmObject = PopupSingleton.getInstance().getPopupSelection(prp.getPopupId(), prp.getLoginId()).getPDM(this.pdmId);
    }

    public void fillTableDataModel(PopupReqParams prp, DataModel dataModel){
        try{
	    init(prp);
            PopupTableDataModel popupTableModel = (PopupTableDataModel)dataModel;
            // this is to get the columns to be displayed
            Long cvId = ColumnConfiguration.getDefaultCvId(pdmObject.getModuleName());
            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
            // this is to get the history rows of the automation
            Long automationID = Long.parseLong(prp.getAdditionalInfo());
            ArrayList roboHistory = RequestExecutionFlow.getAutomationHistory(automationID, prp.getLoginId(), prp.getRb(), prp.getStartingIndex().intValue(), prp.getRange().intValue());
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            popupTableModel.setEmptyDataText(rb.getString("admp.auto.automation.text.history.empty_message"));
            popupTableModel.setTableViewData(roboHistory);
            // The history call returns only the page that starts at the starting index and spans
            // range rows. The total therefore comes from counting every ADSMAutoRequests row for
            // the automation.
            popupTableModel.setTotalResultCount(getCount(automationID));
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void fillTreeDataModel(PopupReqParams prp, DataModel dataModel){
    }

    public void fillSearchDataModel(PopupReqParams prp, DataModel dataModel){
    }

    public void fillAddRemoveDataModel(PopupReqParams prp, DataModel dataModel){
    }

    /**
     * Counts ADSMAutoRequests rows by AUTO_RAISED_ID, filtered on AUTOMATION_ID with the given id.
     * Any query failure prints the trace and yields 0.
     */
    private int getCount(Long automationID) {
        Integer count = 0;
        try{
            SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            countQuery.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID").count());
            countQuery.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationID, 0));
            count = DBUtil.getCount(countQuery);
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }
}
