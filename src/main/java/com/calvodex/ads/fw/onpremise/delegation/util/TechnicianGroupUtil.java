package com.calvodex.ads.fw.onpremise.delegation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.onpremise.delegation.GroupTechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class TechnicianGroupUtil {

    private static Logger logger = Logger.getLogger(TechnicianGroupUtil.class.getName());

    /**
     * Method to get Configured Group GUID from DB for the given criteria and return them as ArrayList.
     * @param criteria DB Criteria to read the data for.
     * @return ArrayList of group GUID that are configured.
     * @throws Exception common exception
     */
    public static ArrayList<String> getConfiguredTechnicianGroupGUID(Criteria criteria) throws Exception {
        ArrayList<String> technicianGroupGUID = new ArrayList<>();

        DataObject configuredTechnicianGroup = getConfiguredTechnicianGroup(criteria);
        // Only the rows of FwTechnicianGroupDetails are read; the joined domain rows are ignored.
        Iterator iterator = configuredTechnicianGroup.getRows("FwTechnicianGroupDetails");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            technicianGroupGUID.add((String) row.get("GROUP_GUID"));
        }

        return technicianGroupGUID;

    }

    /**
     * overloaded method to get Configured Group GUID from DB for the given domain by passing criteria.
     * @param domainId Domain Id to get criteria for.
     * @return ArrayLIst of group GUID
     * @throws Exception Common exception.
     */
    public static ArrayList<String> getConfiguredTechnicianGroupGUID(Long domainId) throws Exception {
        // Matches the domain id exactly (comparator 0).
        return getConfiguredTechnicianGroupGUID(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, 0));
    }

    public static ArrayList<String> getConfiguredTechnicianGroupGUID(String domainName) throws Exception {
        return getConfiguredTechnicianGroupGUID(ADSDomainHandler.getDomainCriteria(domainName));
    }

    /***
     * Gets Configured Technician Group from DB
     * @return DataObject containing the group details.
     */
    public static DataObject getConfiguredTechnicianGroup(Criteria criteria) throws DataAccessException {

        // Starts from the domain configuration table, so a criteria on domain columns, such as the
        // one from getDomainCriteria, can filter the groups.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
        selectQuery.addJoin(new Join("ADSDomainConfiguration", "FwTechnicianGroupDetails", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 1));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "*"));

        // Fetches every column of the group details table for the matching domains.
        return CommonUtil.getPersistence().get(selectQuery);
    }


    /**
     * Gets GroupTechnician properties and return TechnicianDetails wrapper.
     * @param groupTechnicianProperties group technician details holding the product group id.
     * @return Detailed information of the technician properties
     */
    public static TechnicianProperties getTechnicianDetails(GroupTechnicianProperties groupTechnicianProperties) throws DataAccessException {

        // Stays null when the group has no users with logins, and that null is returned to the
        // caller.
        TechnicianProperties technicianProperties = null;

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));

        // Chains group to members to users to logins, so only users that have a login row are
        // returned.
        query.addJoin(new Join("FwTechnicianGroupDetails","FwTechnicianGroupVsUser", new String[]{"GROUP_ID"},new String[]{"GROUP_ID"}, 2));
        query.addJoin(new Join("FwTechnicianGroupVsUser","AAAUser", new String[]{"USER_ID"},new String[]{"USER_ID"}, 2));
        query.addJoin(new Join("AAAUser","AAALogin", new String[]{"USER_ID"},new String[]{"USER_ID"}, 2));

        query.setCriteria(new Criteria(Column.getColumn("FwTechnicianGroupDetails","GROUP_ID"), groupTechnicianProperties.getProductGroupId(), 0));
        query.addSelectColumn(Column.getColumn("AAALogin","*"));

        DataObject userDataObject = CommonUtil.getPersistence().get(query);

        if (!userDataObject.isEmpty()) {
            Iterator AAALogin = userDataObject.getRows("AAALogin");
            while(AAALogin.hasNext()) {
                Row AAALoginRow = (Row) AAALogin.next();
                // The first login row becomes the primary technician. Every later row is added as
                // an individual technician, so the order of the result decides which one is
                // primary.
                if (technicianProperties == null) {
                    technicianProperties = new TechnicianProperties((Long)AAALoginRow.get("USER_ID"), (String)AAALoginRow.get("NAME"), (String)AAALoginRow.get("DOMAINNAME"));
                }
                else {
                    technicianProperties.addIndividualTechnician((Long)AAALoginRow.get("USER_ID"), (String)AAALoginRow.get("NAME"), (String)AAALoginRow.get("DOMAINNAME"));
                }
            }
        }

        return technicianProperties;

    }

}
