/*
 * Reads and updates rows of the AaaUser table by USER_ID. updateUserLastActivity loads the user's
 * data object, sets LAST_UPDATED_TIME to the current epoch milliseconds and persists it.
 * getUserEmail fetches the first matching row and returns its PRIMARY_EMAIL.
 */
package com.calvodex.wsmfw.apf.user.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class APFUserHandler {
	private static final Logger LOGGER = Logger.getLogger(APFUserHandler.class.getName());

    public static void updateUserLastActivity(Long userID)
    {
        try {
            DataObject userObj = DBUtil.getDataObject("AaaUser","USER_ID",userID);
            Row AaaUserRow = userObj.getFirstRow("AaaUser");
            AaaUserRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            userObj.updateRow(AaaUserRow);
            CommonUtil.getPersistence().update(userObj);
        } catch(Exception e)    {
        }
    }

    public static String getUserEmail(Long userId)
    {
        String userEmail = null;
        try {
            Criteria userCrit =new Criteria(Column.getColumn("AaaUser","USER_ID"), userId, QueryConstants.EQUAL);
            Row userRow = DBUtil.getFirstRow("AaaUser", userCrit);
            // Returns null when no user has that ID. It also returns null when the lookup throws,
            // after logging the error at SEVERE.
            if(userRow != null)
            {
                userEmail = userRow.getString("PRIMARY_EMAIL");
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting user email :: "+e.getMessage(), e);
        }
        return userEmail;
    }
}
