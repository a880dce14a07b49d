package com.calvodex.wsmfw.apf.sync.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.model.TableDataModel;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class APFSyncUtil
{
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

// <editor-fold defaultstate="collapsed" desc="Sync History Details Methods">
    public static ArrayList getSyncHistoryDetailsColumns(APFAppEntity entity)
    {
        ArrayList<JSONObject> syncHistoryDetailsColumnList = new ArrayList<JSONObject>();

        if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
        {
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "PRIMARY_EMAIL").put("NAME", "appfw.universal-directory.sync-history-details.field.e-mail").put("WIDTH", "250px").put("CLASS", "fw-mxw-250 fw-ofw-bw").put("BREAK_LONG_WORDS", 31));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "EMPLOYEE_ID").put("NAME", "appfw.universal-directory.sync-history-details.field.emp-id").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "FIRST_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.first-name").put("WIDTH", "180px").put("CLASS", "fw-mxw-180 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "LAST_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.last-name").put("WIDTH", "200px").put("CLASS", "fw-mxw-200 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "DISPLAY_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.display-name").put("WIDTH", "180px").put("CLASS", "fw-mxw-180 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "TITLE").put("NAME", "appfw.universal-directory.sync-history-details.field.title").put("WIDTH", "170px").put("CLASS", "fw-mxw-170 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "DEPARTMENT").put("NAME", "appfw.universal-directory.sync-history-details.field.department").put("WIDTH", "170px").put("CLASS", "fw-mxw-170 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "LOGIN_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.login-name").put("WIDTH", "250px").put("CLASS", "fw-mxw-250 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "MOBILE").put("NAME", "appfw.universal-directory.sync-history-details.field.mobile").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "COUNTRY").put("NAME", "appfw.universal-directory.sync-history-details.field.country").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "ADDRESS").put("NAME", "appfw.universal-directory.sync-history-details.field.address").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("BREAK_LONG_WORDS", 23));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "CREATED_TIME").put("NAME", "appfw.universal-directory.sync-history-details.field.created-time").put("WIDTH", "160px").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("IS_DATE_TIME_COLUMN", true));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "USER_STATUS").put("NAME", "appfw.universal-directory.sync-history-details.field.user-status").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("WIDTH", "160px"));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "IS_DOMAIN_VERIFIED").put("NAME", "appfw.universal-directory.sync-history-details.field.domain-verification-status").put("CLASS", "fw-mxw-160 fw-ofw-bw").put("WIDTH", "160px"));
            // The STATUS cell is drawn by a component; its params name the fields in the object
            // built by APFSyncClientUtil.getHistoryStatus.
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "STATUS").put("NAME", "appfw.universal-directory.sync-history-details.field.sync-status").put("WIDTH", "250px").put("CLASS", "fw-mxw-250 fw-ofw-bw").put("IS_COMPONENT",true).put("COMPONENT","apf-directory-sync/icon-text-display").put("COMPONENT_PARAMS",new JSONObject().put("attrIconParam","iconClass").put("attrParam","text").put("moreDetailsParam","remarks")));
        }
        else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
        {
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "GROUP_NAME").put("NAME", "appfw.universal-directory.sync-history-details.field.group-name").put("WIDTH", "225px").put("TOOLTIP_TRUNCATE", 31).put("TOOLTIP_INNER_TRUNCATE", 100));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "DESCRIPTION").put("NAME", "appfw.universal-directory.sync-history-details.field.description").put("WIDTH", "225px").put("TOOLTIP_TRUNCATE", 31).put("TOOLTIP_INNER_TRUNCATE", 100));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "CREATED_TIME").put("NAME", "appfw.universal-directory.sync-history-details.field.created-time").put("WIDTH", "160px").put("IS_DATE_TIME_COLUMN", true));
            syncHistoryDetailsColumnList.add(new JSONObject().put("ID", "STATUS").put("NAME", "appfw.universal-directory.sync-history-details.field.sync-status").put("WIDTH", "220px").put("IS_COMPONENT",true).put("COMPONENT","apf-directory-sync/icon-text-display").put("COMPONENT_PARAMS",new JSONObject().put("attrIconParam","iconClass").put("attrParam","text").put("moreDetailsParam","remarks")));
        }
        return syncHistoryDetailsColumnList;
    }

    /**
     * Builds the status options for the sync history details filter; each key is a status code
     * that getSyncHistoryDetails matches against the STATUS column.
     */
    public static ArrayList getSyncHistoryDetailsFilterColumns(APFAppEntity entity)
    {
        ArrayList<JSONObject> syncHistoryDetailsFilterColumns = new ArrayList<JSONObject>();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // The "all" entry uses key -1, which getSyncHistoryDetails treats as "no filter" for
            // that column.
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", -1).put("name", rb.getString("ads.common.text.all")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.CREATED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.created")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UPDATED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.updated")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.PARTIALLY_UPDATED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.partially-updated")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.DISABLED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.disabled")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.DELETED.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.deleted")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_CREATE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-create")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_UPDATE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-update")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_DISABLE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-disable")));
            syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.UNABLE_TO_DELETE.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.unable-to-delete")));
            // Users get a pending-for-review option and groups get a plain pending option; the
            // detail query folds both codes together when PENDING is picked.
            if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
            {
                syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.PENDING_REVIEW.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.pending-for-review")));
            }
            else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
            {
                syncHistoryDetailsFilterColumns.add(new JSONObject().put("key", SyncConstants.APFHistoryStatus.PENDING.getStatusCode()).put("name", rb.getString("appfw.universal-directory.sync-history-filter.pending")));
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while loading filter columns for sync history details popup", e);
        }
        return syncHistoryDetailsFilterColumns;
    }

    /**
     * Returns one page of sync history details for a user or group entity, together with the total
     * count of matching rows. index and range are passed straight to Range as the start and page
     * length. filterArrayList maps column names to lists of status codes.
     */
    public static TableDataModel getSyncHistoryDetails(Long syncHistoryId, APFAppEntity entity, int index, int range, String searchRequest, Properties filterArrayList) throws Exception
    {
        TableDataModel syncHistoryDetails = new TableDataModel();
        String tableName = null;
        if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
        {
            tableName = "APFAppUserSyncHistoryDetails";
        }
        else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
        {
            tableName = "APFAppGroupSyncHistoryDetails";
        }
        // tableName is null when the entity is neither USER nor GROUP, and the query is still
        // built with it.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(null, "*"));

        // The base criterion limits every page to the details of one sync run; search and status
        // filters are ANDed onto it.
        Criteria criteria = new Criteria(Column.getColumn(tableName, "SYNC_HISTORY_ID"), syncHistoryId, 0);

        // searchRequest must not be null, since trim() is called on it. A blank or whitespace-only
        // search adds no criterion.
        if(searchRequest.trim().length() > 0)
        {
            Criteria searchCriteria = null;
            if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
            {
                // Search is a case-insensitive match across the same text columns the user grid
                // shows, joined by OR, so a hit in any one column returns the row.
                searchCriteria = new Criteria(new Column("APFAppUserSyncHistoryDetails", "PRIMARY_EMAIL"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "EMPLOYEE_ID"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "FIRST_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "LAST_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "DISPLAY_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "TITLE"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "DEPARTMENT"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "MOBILE"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "LOGIN_NAME"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "ADDRESS"), searchRequest, 12, false).or(new Column("APFAppUserSyncHistoryDetails", "COUNTRY"), searchRequest, 12, false);
            }
            else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
            {
                searchCriteria = new Criteria(new Column("APFAppGroupSyncHistoryDetails", "GROUP_NAME"), searchRequest, 12, false).or(new Column("APFAppGroupSyncHistoryDetails", "DESCRIPTION"), searchRequest, 12, false);
            }
            // If the entity is neither USER nor GROUP, searchCriteria stays null and is passed to
            // and() as it is.
            criteria = criteria.and(searchCriteria);
        }

        if (filterArrayList != null && !filterArrayList.isEmpty()) {
            for (Object key : filterArrayList.keySet()) {
                String filterKey = (String) key;
                // Each property value must be an ArrayList of Integer; a value of another type
                // fails with a ClassCastException, and an empty list fails on get(0).
                ArrayList<Integer> filterValue = (ArrayList<Integer>) filterArrayList.get(key);
                // A first value of -1 is the "all" option from the filter list, so no criterion is
                // added for that key and every status matches.
                if (filterValue.get(0) != -1) {
                    // a pending filter also matches entries pending for review
                    boolean isPendingStatus = filterValue.get(0) == SyncConstants.APFHistoryStatus.PENDING.getStatusCode();
                    Criteria filterCriteria = new Criteria(Column.getColumn(tableName, filterKey), isPendingStatus ? new Integer[]{SyncConstants.APFHistoryStatus.PENDING.getStatusCode(), SyncConstants.APFHistoryStatus.PENDING_REVIEW.getStatusCode()} : filterValue.toArray(), 8);
                    criteria = criteria.and(filterCriteria);
                }
            }
        }
        sq.setCriteria(criteria);
        // The total is counted before the range is set, so it reflects every matching row and not
        // just the current page.
        syncHistoryDetails.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));
        // The range is applied only after counting; moving this above the count would make the
        // total equal the page size.
        sq.setRange(new Range(index , range));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        syncHistoryDetails.setResultList(getFormattedSyncHistoryDetails(dataObject, tableName, entity));
        return syncHistoryDetails;
    }

    /**
     * Turns each APFSyncHistory row into an object with the id, start time and a status built from
     * the status code and remarks.
     */
    public static ArrayList<JSONObject> getFormattedSyncHistories(DataObject syncHistoryDO) throws Exception
    {
        ArrayList<JSONObject> formattedSyncHistories = new ArrayList<JSONObject>();
        Iterator itr = syncHistoryDO.getRows("APFSyncHistory");
        while(itr.hasNext())
        {
            Row syncHistoryRow = (Row) itr.next();
            JSONObject formattedSyncHistory = new JSONObject();
            formattedSyncHistory.put("SYNC_HISTORY_ID", syncHistoryRow.get("SYNC_HISTORY_ID"));
            Long syncDateTime = (Long) syncHistoryRow.get("START_TIME");
            // A missing start time is sent as "-" rather than null, so the client shows a
            // placeholder.
            formattedSyncHistory.put("START_TIME", syncDateTime == null ? "-" : syncDateTime);
            formattedSyncHistory.put("STATUS", APFSyncClientUtil.getSyncStatus((Integer) syncHistoryRow.get("STATUS"), (String) syncHistoryRow.get("REMARKS")));
            formattedSyncHistories.add(formattedSyncHistory);
        }
        return formattedSyncHistories;
    }

    /**
     * Maps detail rows to objects whose keys match the grid column IDs. An entity that is neither
     * USER nor GROUP gives one empty object per row.
     */
    public static ArrayList<JSONObject> getFormattedSyncHistoryDetails(DataObject dataObject, String tableName, APFAppEntity entity) throws Exception
    {
        ArrayList<JSONObject> formattedSyncHistoryDetails = new ArrayList<JSONObject>();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        Iterator itr = dataObject.getRows(tableName);
        while(itr.hasNext())
        {
            Row syncHistoryDetailsRow = (Row) itr.next();
            JSONObject syncHistoryDetail = new JSONObject();
            if(entity.getEntityType() == ApplicationConstants.APFEntityType.USER)
            {
                syncHistoryDetail.put("PRIMARY_EMAIL", (String) syncHistoryDetailsRow.get("PRIMARY_EMAIL"));
                syncHistoryDetail.put("EMPLOYEE_ID", syncHistoryDetailsRow.get("EMPLOYEE_ID"));
                syncHistoryDetail.put("FIRST_NAME", syncHistoryDetailsRow.get("FIRST_NAME"));
                syncHistoryDetail.put("LAST_NAME", syncHistoryDetailsRow.get("LAST_NAME"));
                syncHistoryDetail.put("DISPLAY_NAME", syncHistoryDetailsRow.get("DISPLAY_NAME"));
                syncHistoryDetail.put("TITLE", syncHistoryDetailsRow.get("TITLE"));
                syncHistoryDetail.put("DEPARTMENT", syncHistoryDetailsRow.get("DEPARTMENT"));
                syncHistoryDetail.put("MOBILE", syncHistoryDetailsRow.get("MOBILE"));
                syncHistoryDetail.put("LOGIN_NAME", syncHistoryDetailsRow.get("LOGIN_NAME"));
                syncHistoryDetail.put("ADDRESS", syncHistoryDetailsRow.get("ADDRESS"));
                syncHistoryDetail.put("COUNTRY", syncHistoryDetailsRow.get("COUNTRY"));
                syncHistoryDetail.put("CREATED_TIME", (Long) syncHistoryDetailsRow.get("CREATED_TIME"));
                syncHistoryDetail.put("USER_STATUS", syncHistoryDetailsRow.get("USER_STATUS"));
                // The verification label is set only when the value is present; for a null value
                // the key is left out, so the cell stays empty.
                if((Boolean) syncHistoryDetailsRow.get("IS_DOMAIN_VERIFIED") != null)
                    syncHistoryDetail.put("IS_DOMAIN_VERIFIED", (boolean) syncHistoryDetailsRow.get("IS_DOMAIN_VERIFIED") == true ? rb.getString("appfw.common.text.verified") : rb.getString("appfw.common.text.un-verified"));
                // The STATUS value is cast to int, so a null status would throw here. Remarks are
                // read only for users; groups pass null.
                syncHistoryDetail.put("STATUS", APFSyncClientUtil.getHistoryStatus((int) syncHistoryDetailsRow.get("STATUS"), (String)syncHistoryDetailsRow.get("Remarks")));
            }
            else if(entity.getEntityType() == ApplicationConstants.APFEntityType.GROUP)
            {
                syncHistoryDetail.put("GROUP_NAME", (String) syncHistoryDetailsRow.get("GROUP_NAME"));
                syncHistoryDetail.put("DESCRIPTION", (String) syncHistoryDetailsRow.get("DESCRIPTION"));
                syncHistoryDetail.put("CREATED_TIME", (Long) syncHistoryDetailsRow.get("CREATED_TIME"));
                syncHistoryDetail.put("STATUS", APFSyncClientUtil.getHistoryStatus((int) syncHistoryDetailsRow.get("STATUS"), null));
            }
            formattedSyncHistoryDetails.add(syncHistoryDetail);
        }
        return formattedSyncHistoryDetails;
    }
// </editor-fold>

}
