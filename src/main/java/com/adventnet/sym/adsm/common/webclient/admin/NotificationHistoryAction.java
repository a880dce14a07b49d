/*
 * Backs the notification history table. getNotifyHistoryLayout sends column definitions, a default
 * sort on AUDIT_TIME, paging defaults and date-picker settings. getNotifyHistoryRows sends the
 * total match count and one page of rows for the client's params. Both methods require the
 * notification-profile action id and otherwise return only isAuthorized false, and both pass the
 * session login id to the handlers. Exceptions are printed and not reported to the client.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class is responsible for the NotificationHistory tab.
 * Here the historical notifications are displayed.
 * </p>
 */
public class NotificationHistoryAction extends DispatchAction {
	
    private static volatile NotificationHistoryAction instance = null;
    public static NotificationHistoryAction getInstance() {
        if (instance == null) {
            synchronized (NotificationHistoryAction.class) {
                if (instance == null) {
                    instance = new NotificationHistoryAction();
                }
            }
        }
        return instance;
    }

	/**
	 * The public constructor remains usable, so callers can create instances apart from the shared
	 * one returned by getInstance.
	 */
	public NotificationHistoryAction(){

	}

	/** 
	 * Gets NotificationHistory Layout
	 * 
	 */
	public void getNotifyHistoryLayout(HttpServletRequest request,HttpServletResponse response){
		try{
			JSONObject resJson = new JSONObject();
			if(ClientUtil.checkAuthorization(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				resJson.put("sortCol","AUDIT_TIME");
				resJson.put("sortingOrder",Boolean.FALSE);
				resJson.put("columnList",NotificationHistoryHandler.getColumnList(loginId, rb));
				resJson.put("pageNavigateData",NavigateRangeUtil.getDefaultNavigationConfig(loginId, "NotificationHistory"));
				// JSONObject.put returns the same object, so the TITLE key is added to the
				// date-selector settings before they are nested under dateDetails.
				resJson.put("dateDetails",ReportInputUtil.getComponentSpecificData(7001, ReportInputUtil.DATE_SELECTOR, 1).put("TITLE","admp.date_picker.reportinput.select_date_range"));
			} else {
				resJson.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, resJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public void getNotifyHistoryRows(HttpServletRequest request,HttpServletResponse response){
		try{
			JSONObject resJson = new JSONObject();
			if(ClientUtil.checkAuthorization(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				Long loginId 		= (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				// The params value must be JSON that contains startIndex; if getInt finds no
				// startIndex, it throws into the catch and nothing is written.
				JSONObject params = new JSONObject(request.getParameter("params"));
				resJson.put("totalCount",NotificationHistoryHandler.getNotificationHistoryCount(params));
				// For example, with totalCount 40 and startIndex 51, startIndex is reset to 1 so
				// that the first page is returned instead of an empty one. The count itself is
				// taken from the params before any reset.
				if(resJson.getLong("totalCount")<params.getInt("startIndex")){
					params.put("startIndex",1);
				}
				// The rows are fetched with the possibly reset startIndex, so tableData and
				// totalCount describe the same filter.
				JSONArray tableData = NotificationHistoryHandler.getNotificationHistoryRows(params,loginId,rb);
				resJson.put("tableData",tableData);
			} else {
				resJson.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, resJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
