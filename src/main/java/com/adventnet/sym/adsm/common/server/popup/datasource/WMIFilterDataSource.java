/*
 * Supplies a popup table of WMI filters for one domain, with a name search, sorting, paging and an
 * optional refresh. fillTableDataModel calls init, loads the module's column configuration from
 * the admin login's view and resolves the domain. When a refresh is requested it reloads that
 * domain's filters through GPOMgmtHandler, then reads one page from ADSMWMIFilters into the model.
 * getCount supplies the total using the same criteria without a range. Exceptions are printed and
 * not rethrown.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class WMIFilterDataSource implements FillDataModel {

    /**
     * Popup data model ID; the default of 1 is replaced by init on each request.
     */
    protected Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;
    protected Boolean isExcludeChildOu = false;

    /**
     * Must run before the other fields are read; stores the request and resolves the data model
     * for its PDM ID.
     */
    public void init(PopupReqParams popupreqparams) {
	popupReqParams = popupreqparams;
	pdmId = popupReqParams.getPDMId();
	pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {

	PopupTableDataModel pdm = (PopupTableDataModel) dataModelObject;
	Connection con = null;
	DataSet ds = null;
	init(popupreqparams);
	try {
	    ResourceBundleMgr.getInstance().getBundle();
	    //Form Table Columns.
	    Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
	    pdm.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
	    ArrayList totalColList = ColumnConfiguration.getTotalColumnList(cvId);
	    for (int k = 0; k < totalColList.size(); k++) {
		HashMap colmap = (HashMap) totalColList.get(k);
		Boolean uniquecol = (Boolean) colmap.get("IS_UNIQUE_VALUE_COLUMN");
		// A column whose flag is absent yields null, and unboxing it throws into the catch below.
		if (uniquecol) {
		    pdm.setUniqueColumnMap(colmap);
		}
		Boolean uniquedisp = (Boolean) colmap.get("IS_UNIQUE_DISPLAY_COLUMN");
		if (uniquedisp) {
		    pdm.setUniqueDisplayColumnMap(colmap);
		}
	    }

	    String searchTxt = popupReqParams.getSearchTxt();
	    String domainName = popupReqParams.getDomainName();
	    Long loginID = popupReqParams.getLoginId();
	    // Without a requested domain, the first domain in the login's domain list is used; an
	    // empty list makes get(0) throw, which the catch prints.
	    if (domainName == null) {
		ArrayList<String> validDomainList = HDTDomainHandler.getDomainNamesList(loginID);
		domainName = validDomainList.get(0);
	    } else {
		// A requested domain is passed through DomainUtil.getDomainName before it is used in the
		// query.
		domainName = DomainUtil.getDomainName(domainName);
	    }
	    int totalRecord = 0;
	    //Convert the search string in to a wildcard pattern (*search string*)
	    if (searchTxt != null && !searchTxt.equals("")) {
		// Backslashes are doubled before the wildcards are added, e.g. a\b becomes *a\\b*.
		searchTxt = searchTxt.replace("\\", "\\\\");
		searchTxt = "*" + searchTxt + "*";
	    }
	    Criteria searchCriteria = null;
	    if (searchTxt != null && !searchTxt.equals("")) {
		//Table Column - Search Column
		searchCriteria = new Criteria(Column.getColumn("ADSMWMIFilters", "WMI_NAME"), searchTxt, QueryConstants.LIKE, false);
	    }

	    //Reload the WMI filters of the domain when a refresh is requested
	    if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
		// Runs before the select, so the page and count reflect the reloaded filters.
		GPOMgmtHandler.updateWMIFilters(domainName, loginID);
	    }
	    Table table = Table.getTable("ADSMWMIFilters");
	    SelectQuery sq = new SelectQueryImpl(table);
	    sq.addSelectColumn(Column.getColumn("ADSMWMIFilters", "UNIQUE_ID"));
	    sq.addSelectColumn(Column.getColumn("ADSMWMIFilters", "OBJECT_GUID"));
	    sq.addSelectColumn(Column.getColumn("ADSMWMIFilters", "WMI_NAME"));
	    // Only filters of the resolved domain are listed; a search adds the name match.
	    Criteria crit = new Criteria(Column.getColumn("ADSMWMIFilters", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
	    if (searchCriteria != null) {
		crit = crit.and(searchCriteria);
	    }
	    sq.setCriteria(crit);
	    // Sorted by filter name, in the direction given by the request.
	    sq.addSortColumn(new SortColumn("ADSMWMIFilters", "WMI_NAME", popupReqParams.getisAscDesc()));
	    // A starting index of -1 turns paging off, returning every matching filter.
	    if (popupReqParams.getStartingIndex() != -1) {
		Range range = new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange());
		sq.setRange(range);
	    }
	    DataObject dO = CommonUtil.getPersistence().get(sq);
	    pdm.setTableDataWithDO(dO, "ADSMWMIFilters");
	    // Uses the same criteria without a range, so the total covers all pages.
	    totalRecord = getCount(crit);
	    pdm.setTotalResultCount(totalRecord);
	    pdm.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
	} catch (Exception ex) {
	    ex.printStackTrace();
	} finally {
	    DBUtil.closeDataSetAndConnection(ds, con);
	}
    }

    /**
     * Counts filters matching crit with COUNT on OBJECT_GUID and returns the value in the first
     * column of the result row. The connection and data set are closed whether or not the query
     * succeeds.
     */
    private int getCount(Criteria crit) {
	Connection con = null;
	Integer ret = null;
	DataSet ds = null;
	try {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMWMIFilters"));
	    sq.setCriteria(crit);
	    Column col = Column.getColumn("ADSMWMIFilters", "OBJECT_GUID");
	    Column cc = col.count();
	    sq.addSelectColumn(cc);
	    RelationalAPI relAPI = RelationalAPI.getInstance();
	    con = relAPI.getConnection();
	    ds = relAPI.executeQuery(sq, con);
	    while (ds.next()) {
		ret = (Integer) ds.getValue(1);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	} finally {
	    DBUtil.closeDataSetAndConnection(ds, con);
	}
	return ret;
    }

    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {
    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel dataModelObject) {
    }
}
