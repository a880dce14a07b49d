/*
 * Fills a popup table model with the active logon sessions read from the logon audit table.
 * fillTableDataModel calls init first to bind the request and its popup data model. It then builds
 * the visible column list from the module's default view, tagging the login-time and action
 * columns, and asks for the active session count. Only when that count is nonzero does
 * fillSessionDetails run a paged query and turn each row into a Properties entry. The module name
 * decides whether sessions are limited to the requesting login; the tree, add-remove and search
 * fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class ActiveSessionDataSource implements FillDataModel {
	
	/**
	 * Starts at 1 but is replaced by the request's id whenever init runs.
	 */
	protected Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
		
	public static String ADMPHDTLogonAudit = "ADMPHDTLogonAudit";
	public static final String SESSION_KEY = "SESSION_KEY";
	public static final String TECHNICIAN_NAME = "TECHNICIAN_NAME";
	public static final String USER_HOST_NAME = "USER_HOST_NAME";
	public static final String LOGIN_TIME = "LOGIN_TIME";
	public static final String SESSION_ID = "SESSION_ID";
	public static final String LOGON_STATUS = "LOGON_STATUS";
	public static final String USER_ID = "USER_ID";
	public static final String NODE_NAME = "NODE_NAME";
	
	/**
	 * Must run before pdmObject or popupReqParams are read, because fillSessionDetails later takes
	 * the current session key from the stored request.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
    }

	/*
     *  This method fill table data model. 
     */
	
	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel iDataModel) {
		try{
			init(popupreqparams);
		    HashMap map;
		    ArrayList viewColumnList;
		    String columnName;
		    PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		    String moduleName = pdmObject.getModuleName();
		    AdventNetResourceBundle rb = popupreqparams.getRb();
		    // Only the "MyAccountActiveSessions" module limits sessions to the caller's own login;
		    // any other module lists every active session.
		    boolean isLoginCheck = moduleName.equals("MyAccountActiveSessions");
		    
		    Long cvId = ColumnConfiguration.getDefaultCvId(moduleName);
		    ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId.longValue());
		    
		    
		    viewColumnList = new ArrayList();
		    for(int k=0;k<totalColumnList.size();k++)
		    { 
			     map = (HashMap)totalColumnList.get(k);
			     Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
			     // The unique-value column is handed to the model separately and never appears in
			     // the visible column list.
			     if(isUniqueColumn){
			    	 popupTableModel.setUniqueColumnMap(map);
			     }else{
			    	 columnName = map.get("COLUMN_NAME").toString();
					// In "ActiveSessions" the login time gets a mouse-over keyed by SESSION_KEY;
					// in any other module it marks the caller's current session instead.
					if(columnName.equals("LOGIN_TIME")){
						if(moduleName.equals("ActiveSessions")){
							map.put("isMouseOver", true);
							map.put("uniqueDataColumn", "SESSION_KEY");
						}else{
							map.put("isCurrentSessionCol", true);
						}
						
					}
					// The Action column is rendered as a sign-out icon whose tooltip comes from
					// the request's resource bundle.
					if(columnName.equals("Action")){
						map.put("isActionCol", true);
						map.put("actionName", "sessionSignOut");
						map.put("iconName", "icn-signout");
						map.put("toolTip", rb.getString("admp.deleg.session.text.sign_out"));
					}
			    	 Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				     if(isUniqueDisplayColumn){
				    	 popupTableModel.setUniqueDisplayColumnMap(map);
				     }
				     viewColumnList.add(map);
			     }
		    }
		    
		    popupTableModel.setColumnList(viewColumnList);
		    ArrayList sessionDetails = new ArrayList();
		    // The count uses the same login filter as the query, so the total matches the paged
		    // rows; a count of zero skips the query and leaves only the empty-data text.
		    Integer totalCount = HelpdeskUtil.getCountOfActiveSessions(popupreqparams.getLoginId(), isLoginCheck);
            if(totalCount.intValue() != 0)      
				fillSessionDetails(popupreqparams.getStartingIndex(),popupreqparams.getRange(),sessionDetails,popupreqparams.getLoginId(),isLoginCheck);
            popupTableModel.setEmptyDataText(rb.getString("admp.admin.databasesettings.db_backup_history_empty_message"));
			popupTableModel.setTableViewData(sessionDetails);
			popupTableModel.setTotalResultCount(totalCount);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}catch(Exception e){
			// Any failure stops filling midway, so setters after the failing step are never called
			// on the model.
			e.printStackTrace();
		}
	}

	/**
	 * Appends one Properties entry per matching row to sessionDetails, which the caller then sets
	 * as the table data.
	 */
	private void fillSessionDetails(int startIndex,int numOfObjects,ArrayList<Properties> sessionDetails,Long loginId,boolean isLoginCheck ) {
		
		DataObject dataObj = null;
		Row row = null;
		Iterator iterator = null;
		SelectQuery sessionQuery = null;		
		Properties sessionProp =null;
		try{
			sessionQuery = new SelectQueryImpl(Table.getTable(ADMPHDTLogonAudit));			
			
			// The join to AaaLogin is what lets the LOGIN_ID criterion below filter by the
			// caller's login.
			sessionQuery.addJoin(new Join(ADMPHDTLogonAudit, "AaaLogin", new String[] {USER_ID}, new String[] {USER_ID}, 1));
			
			sessionQuery.addSelectColumn(Column.getColumn(ADMPHDTLogonAudit, TECHNICIAN_NAME));
			sessionQuery.addSelectColumn(Column.getColumn(ADMPHDTLogonAudit, USER_HOST_NAME));
			sessionQuery.addSelectColumn(Column.getColumn(ADMPHDTLogonAudit, LOGIN_TIME));
			sessionQuery.addSelectColumn(Column.getColumn(ADMPHDTLogonAudit, SESSION_KEY));
			sessionQuery.addSelectColumn(Column.getColumn(ADMPHDTLogonAudit, SESSION_ID));
			sessionQuery.addSelectColumn(Column.getColumn(ADMPHDTLogonAudit, NODE_NAME));
			
			// Sorts the rows on login time with the ascending flag set to false.
			sessionQuery.addSortColumn(new SortColumn(Column.getColumn(ADMPHDTLogonAudit, LOGIN_TIME), false));
			
			// Keeps only rows whose logon status matches "ACTIVE"; the login filter is added only
			// when isLoginCheck is true.
			Criteria criteria = new Criteria(Column.getColumn(ADMPHDTLogonAudit, LOGON_STATUS), "ACTIVE", 0);
			if(isLoginCheck) {
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
			}
					
			sessionQuery.setCriteria(criteria);			
			// A start index of -1 skips paging and fetches every matching row, for example start
			// 20 with range 10 asks for one page of ten.
			if(startIndex!=-1) {
				sessionQuery.setRange(new Range(startIndex,numOfObjects));
			}
			dataObj  = CommonUtil.getPersistence().get(sessionQuery);	
			iterator = dataObj.getRows(ADMPHDTLogonAudit);
			while(iterator.hasNext()){
				sessionProp = new Properties();
				row = (Row)iterator.next();
				sessionProp.put("TECHNICIAN_NAME",row.get("TECHNICIAN_NAME"));
				sessionProp.put("USER_HOST_NAME",row.get("USER_HOST_NAME"));
				// The login time is formatted for the requesting login, not for the session's
				// owner.
				sessionProp.put("LOGIN_TIME",DateTimeUtil.formatDate(((Long)row.get("LOGIN_TIME")),loginId));
				Long sessionKey = (Long)row.get("SESSION_KEY");
				// The sent key is encrypted, while the raw key read here is still used for the
				// current-session comparison below.
				sessionProp.put("SESSION_KEY",AuthUtil.encryptString(Long.toString(sessionKey)));
				sessionProp.put("isCurrentSession",popupReqParams.getSessionKey().equals(sessionKey));
				
				sessionDetails.add(sessionProp);
			}
		}catch(Exception e){
			// On an error, rows added before the failure stay in sessionDetails and are still
			// shown.
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		// Nothing to do		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		// Nothing to do		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		// Nothing to do		
	}
}
