/*
 * Lists the technician group kinds, each bound to its handler singleton, and offers static helpers
 * that run one operation on every handler in declaration order, ADUserGroup then ADOU. Query
 * setup, criteria and group detail reads thus cover both kinds without callers naming either.
 */
package com.calvodex.ads.fw.onpremise.delegation.group;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;

public enum TechnicianGroup
{
    ADUserGroup(ADUserGroupImpl.getInstance()),
    ADOU(ADOUImpl.getInstance());

    private TechnicianGroupInterface handlerClass;

    public static HashMap<String, TechnicianGroup> availableTechnicianGroup = new HashMap<>();

    TechnicianGroup(TechnicianGroupInterface handlerClass)
    {
        this.handlerClass=handlerClass;
    }

    public TechnicianGroupInterface getHandlerClass()
    {
        return handlerClass;
    }


    public static void addQueryDetails(SelectQuery selectQuery)
    {
        for (TechnicianGroup technicanGroupDetail : values())
        {
            technicanGroupDetail.getHandlerClass().getTableDetails(selectQuery);
        }
    }

    /**
     * Folds each handler's criteria into the incoming one with DBUtil.orCriteria. With onlyDeleted
     * true, the result asks for rows deleted in either the AD group or the OU details.
     */
    public static Criteria addCriteriaDetails(Criteria criteria, boolean onlyDeleted)
    {
        for (TechnicianGroup technicianGroupDetail : values())
        {
            criteria = DBUtil.orCriteria(criteria, technicianGroupDetail.getHandlerClass().getCriteria(onlyDeleted));
        }
        return criteria;
    }

    /**
     * Map keys are the constant names ADUserGroup and ADOU. If one handler fails, the loop ends,
     * the stack trace is printed and the map is returned with only the entries filled before the
     * failure.
     */
    public static HashMap<String, ArrayList> getConfiguredTechnicianGroupDetails(DataObject dataObject)
    {
        HashMap<String, ArrayList> groupDetails = new HashMap<>();
        try
        {
            for (TechnicianGroup technicanGroupDetail : values())
            {
                groupDetails.put(technicanGroupDetail.toString(), technicanGroupDetail.getHandlerClass().getGroupDetails(dataObject));
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return groupDetails;
    }

    /**
     * Exact, case-sensitive match on the constant name. For example, "ADOU" matches, "adou" does
     * not, and null gives false.
     */
    public static boolean isGroupObject(String type)
    {
        for (TechnicianGroup technicanGroupDetail : values())
        {
            if (technicanGroupDetail.name().equals(type))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first kind whose link table holds groupId in the DataObject. A group linked in
     * both tables is reported as ADUserGroup, which comes first.
     */
    public static String getGroupName(DataObject dataObject, Long groupId) throws DataAccessException
    {
        for (TechnicianGroup technicanGroupDetail : values())
        {
            if (technicanGroupDetail.getHandlerClass().isTechnicianGroupConfigured(dataObject, groupId))
            {
              return technicanGroupDetail.toString();
            }
        }
        return null;
    }
}
