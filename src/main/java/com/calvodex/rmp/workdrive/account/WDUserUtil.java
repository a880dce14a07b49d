/*
 * Reads WorkDrive user records from the RMPWDUsers table through the persistence layer. Two public
 * lookups fetch one user, by unique id or by my-folder id, through a matching private query
 * helper, and copy seven columns of the first matching row into a map. Other methods list user ids
 * outside a given set, and count an account's users that are not in status 3 or not in a set of
 * inactive statuses. Each public method catches and logs its own exceptions, returning an empty
 * map, an empty list or zero instead of throwing.
 */
package com.calvodex.rmp.workdrive.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WDUserUtil {

    /**
     * Looks up the user whose UNIQUE_ID equals the given id and returns a map keyed by column
     * name. The map is empty when no row matches or the lookup fails. Only the first row is read,
     * so any further matching rows are ignored.
     */
    public static HashMap<String, Object> getUserDetails(long userUniqueId) {

        HashMap<String, Object> userDetails = new HashMap<String, Object>();

        try{

            // The helper returns null when its query throws; isEmpty then throws too, and the
            // catch below leaves the map empty.
            DataObject dataObject = getDataObject(userUniqueId);

            if(!dataObject.isEmpty()){

                Row row =  dataObject.getFirstRow("RMPWDUsers");

                userDetails.put("UNIQUE_ID",row.get("UNIQUE_ID"));
                userDetails.put("USER_NAME",row.get("USER_NAME"));
                userDetails.put("USER_ZUID",row.get("USER_ZUID"));
                userDetails.put("TEAM_MEMBER_ID",row.get("TEAM_MEMBER_ID"));
                userDetails.put("MY_FOLDER_ID",row.get("MY_FOLDER_ID"));
                userDetails.put("ROLE",row.get("ROLE"));
                userDetails.put("ACCOUNT_ID",row.get("ACCOUNT_ID"));
            }
        }
        catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return userDetails;
    }

    /**
     * Works like the id overload but matches on MY_FOLDER_ID. If several rows share a folder id,
     * only whichever comes first is returned.
     */
    public static HashMap<String, Object> getUserDetails(String myFolderId) {

        HashMap<String, Object> userDetails = new HashMap<String, Object>();

        try{

            DataObject dataObject = getDataObject(myFolderId);

            if(!dataObject.isEmpty()){

                Row row =  dataObject.getFirstRow("RMPWDUsers");

                userDetails.put("UNIQUE_ID",row.get("UNIQUE_ID"));
                userDetails.put("USER_NAME",row.get("USER_NAME"));
                userDetails.put("USER_ZUID",row.get("USER_ZUID"));
                userDetails.put("TEAM_MEMBER_ID",row.get("TEAM_MEMBER_ID"));
                userDetails.put("MY_FOLDER_ID",row.get("MY_FOLDER_ID"));
                userDetails.put("ROLE",row.get("ROLE"));
                userDetails.put("ACCOUNT_ID",row.get("ACCOUNT_ID"));
            }
        }
        catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return userDetails;
    }

    /**
     * Selects every column of the RMPWDUsers rows whose UNIQUE_ID equals userId. Returns null if
     * building or running the query throws.
     */
    private static DataObject getDataObject(long userId) {

        DataObject dataObject = null;
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers","*"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDUsers","UNIQUE_ID"),userId,QueryConstants.EQUAL));

            dataObject = CommonUtil.getPersistence().get(selectQuery);
        }
        catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return dataObject;
    }


    /**
     * Works like the id helper but filters on MY_FOLDER_ID. It also returns null on failure, and
     * callers rely on their own catch to absorb that.
     */
    private static DataObject getDataObject(String myFolderId) {

        DataObject dataObject = null;
        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers","*"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("RMPWDUsers","MY_FOLDER_ID"),myFolderId,QueryConstants.EQUAL));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
        }
        catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return dataObject;
    }

    /**
     * Returns UNIQUE_IDs of users not in the given list. A null accountId means users of all
     * accounts are considered. When deletedUsers is false, users with status 3 are left out. For
     * example, users [5, 7], accountId 2 and deletedUsers false give every account-2 id other than
     * 5 and 7 whose status is not 3. A null users list throws inside the try, so the method
     * returns an empty list.
     */
    public static ArrayList<Long> getUsersExcept(ArrayList<Long> users, Long accountId, boolean deletedUsers) {

        ArrayList<Long> returnValue = new ArrayList<>();

        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers","UNIQUE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("RMPWDUsers", "UNIQUE_ID"), users.toArray(new Long[0]), QueryConstants.NOT_IN);

            if(accountId != null){
                criteria = criteria.and(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            }

            // status 3 marks a deleted user
            if(!deletedUsers){
                criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "STATUS"), Integer.valueOf(3), QueryConstants.NOT_EQUAL));
            }

            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            // Presizes the list to the number of fetched rows. The capacity does not cap how many
            // ids are added below.
            returnValue = new ArrayList<>(DBUtil.getRowsCount(dataObject, "RMPWDUsers"));

            if(!dataObject.isEmpty()){

                Iterator<Row> rows = dataObject.getRows("RMPWDUsers");
                while(rows.hasNext()) {

                    Row row = rows.next();
                    returnValue.add((Long)row.get("UNIQUE_ID"));
                }
            }
        }catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
            // Drops any partly filled list, so a failure part way through the loop still yields an
            // empty result rather than a partial one.
            returnValue = new ArrayList<>();
        }

        return returnValue;
    }

    /**
     * Counts the account's users whose status is not 3. The query is run through a table model and
     * its row count is read, rather than counting rows in a DataObject. Returns 0 when the query
     * fails.
     */
    public static long getUsersCount(long accountId) {

        long returnValue = 0;

        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers","UNIQUE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

            criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "STATUS"), Integer.valueOf(3), QueryConstants.NOT_EQUAL));

            selectQuery.setCriteria(criteria);
            selectQuery.setRange(DBUtil.FULL_RANGE);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"), true));
            returnValue = DBUtil.getCVTableModel(selectQuery).getRowCount();
        }catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return returnValue;
    }

    /**
     * Same query as getUsersCount, except that it excludes every status in
     * WDConstants.INACTIVE_USER_STATUSES rather than status 3 alone. The two counts can therefore
     * differ for the same account.
     */
    public static long getActiveUsersCount(long accountId) {

        long returnValue = 0;

        try{

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPWDUsers"));
            selectQuery.addSelectColumn(Column.getColumn("RMPWDUsers","UNIQUE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("RMPWDUsers", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

            criteria = criteria.and(new Criteria(new Column("RMPWDUsers", "STATUS"),WDConstants.INACTIVE_USER_STATUSES, QueryConstants.NOT_IN));

            selectQuery.setCriteria(criteria);
            selectQuery.setRange(DBUtil.FULL_RANGE);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPWDUsers", "UNIQUE_ID"), true));
            returnValue = DBUtil.getCVTableModel(selectQuery).getRowCount();
        }catch(Exception e){
            WDUtil.getLogger().logExceptionStackTrace(e);
        }

        return returnValue;
    }

}
