/*
 * Ties technician groups to Active Directory groups through the FwTechnicianGroupVsADGroupDetails
 * link table. Its GROUP_ID points at FwTechnicianGroupDetails, and its ADGROUP_ID points at the
 * UNIQUE_ID of ADSADGroupGeneralDetails. getTableDetails must be applied to the query before
 * getGroupDetails or isTechnicianGroupConfigured read the resulting DataObject, since they look up
 * rows that only those joins bring in. addTechnicianDetails stages link rows, and the user methods
 * resolve a group's distinguished name for ADSADTechnicianHandler. A single lazily created
 * instance is shared.
 */
package com.calvodex.ads.fw.onpremise.delegation.group;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.delegation.ADSADTechnicianHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class ADUserGroupImpl implements TechnicianGroupInterface
{

    /**
     * Declared volatile so that a thread taking the unlocked path in getInstance never sees a
     * partly constructed handler.
     */
    private static volatile ADUserGroupImpl instance = null;

    public static class ADUserGroupTableConstants
    {
        public static final String FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS = "FwTechnicianGroupVsADGroupDetails";

        public static final String ADGROUP_ID = "ADGROUP_ID";
    }

    /**
     * The outer null check avoids locking on every call. The inner check, under the class lock,
     * makes sure only one instance is ever assigned even when two threads race past the first
     * check.
     */
    public static ADUserGroupImpl getInstance()
    {
        if (instance == null)
        {
            synchronized (ADUserGroupImpl.class)
            {
                if (instance == null)
                {
                    instance = new ADUserGroupImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void getTableDetails(SelectQuery selectQuery)
    {
        // Joins group details to the link table on GROUP_ID, then the link table to AD group
        // details on ADGROUP_ID = UNIQUE_ID.
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));
        selectQuery.addJoin(new Join(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, "ADSADGroupGeneralDetails", new String[] { ADUserGroupTableConstants.ADGROUP_ID }, new String[] { "UNIQUE_ID" }, 1));
        // The ADGROUP_ prefixed aliases separate these columns from the ADOU_ ones that the OU
        // handler adds to the same query.
        selectQuery.addSelectColumn(Column.getColumn(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, "GROUP_ID", "ADGROUP_GROUPID"));
        selectQuery.addSelectColumn(Column.getColumn(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, ADUserGroupTableConstants.ADGROUP_ID, "ADGROUP_UNIQUEID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "*"));
    }

    @Override
    public String addTechnicianDetails(String GUID, Long domainId, Object techGroupId, DataObject dataObject) throws DataAccessException
    {
        // Matches the AD group on both GUID and domain id, so the same GUID in another domain is
        // not picked up. When no row matches, null is returned and no link row is added.
        Criteria objectGuidCriteria = new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "OBJECT_GUID"),
            GUID, 0);
        objectGuidCriteria = objectGuidCriteria.and(new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "DOMAIN_ID"), domainId, 0));
        Row technicianUserGeneralRow = DBUtil.getFirstRow("ADSADGroupGeneralDetails", objectGuidCriteria, false);
        if (technicianUserGeneralRow == null)
        {
            return null;
        }
        // The new row is only added to the caller's DataObject; this method performs no database
        // write of its own.
        Row adGroupRow = new Row(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS);
        adGroupRow.set("GROUP_ID", techGroupId);
        adGroupRow.set(ADUserGroupTableConstants.ADGROUP_ID, technicianUserGeneralRow.get("UNIQUE_ID"));
        dataObject.addRow(adGroupRow);
        // Returns the GROUP_NAME column of the matched AD group, where the OU handler returns
        // NAME.
        return (String) technicianUserGeneralRow.get("GROUP_NAME");
    }

    @Override
    public ArrayList<Properties> getGroupDetails(DataObject dataObject) throws DataAccessException
    {

        ArrayList<Properties> groupDetails = new ArrayList<>();
        // Walks every fetched AD group row, finds its link row by ADGROUP_ID, then the technician
        // group row by that link's GROUP_ID. Both lookups need the joined rows in this DataObject.
        // Properties refuses null values, so each copied column must hold a value.
        Iterator iterator = dataObject.getRows("ADSADGroupGeneralDetails");
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            Row groupVsgroup = dataObject.getRow(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, new Criteria(Column.getColumn(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, ADUserGroupTableConstants.ADGROUP_ID), row.get("UNIQUE_ID"), 0));
            Row groupDetailRow = dataObject.getRow("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupVsgroup.get("GROUP_ID"), 0));
            Properties properties = new Properties();
            properties.put("DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME"));
            properties.put("OBJECT_GUID", row.get("OBJECT_GUID"));
            properties.put("PRIORITY_ID", groupDetailRow.get("PRIORITY_ID"));
            groupDetails.add(properties);

        }

        return groupDetails;
    }

    @Override
    public ArrayList<Properties> getUserAvailableInGroupList(String userName, String domainName, ArrayList<Properties> propertiesArrayList) throws Exception
    {
        // Resolves the user's distinguishedName attribute first, then asks the handler which of
        // the supplied entries contain that user as a group member.
        return ADSADTechnicianHandler.getUserMemberOfUserGroup(ADSADTechnicianHandler.getADObjectValue(userName, domainName, "distinguishedName"), propertiesArrayList, domainName);
    }

    @Override
    public ArrayList<String> getUserListInGroup(String GUID, ArrayList<String> userName, String domainName) throws Exception
    {
        // The domain id comes from the domain name here. A missing group row gives null, not an
        // empty list, so callers must check for null.
        Criteria objectGuidCriteria = new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "OBJECT_GUID"), GUID, 0);
        objectGuidCriteria = objectGuidCriteria.and(new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), 0));
        Row technicianUserGeneralRow = DBUtil.getFirstRow("ADSADGroupGeneralDetails", objectGuidCriteria, false);

        if (technicianUserGeneralRow != null)
        {
            String distinguishedName = (String) technicianUserGeneralRow.get("DISTINGUISHED_NAME");
            return ADSADTechnicianHandler.getUsersListFromGroup(distinguishedName, userName, domainName);
        }
        return null;
    }

    @Override
    public boolean isTechnicianGroupConfigured(DataObject dataObject, Long groupId) throws DataAccessException
    {
        // Checks only the in-memory DataObject, so the answer reflects what was fetched or staged,
        // not the stored tables.
        Row groupVsgroup = dataObject.getRow(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, new Criteria(Column.getColumn(ADUserGroupTableConstants.FW_TECHNICIAN_GROUP_VS_ADGROUPDETAILS, "GROUP_ID"), groupId, 0));
        return groupVsgroup != null;
    }

    @Override
    public Criteria getCriteria(boolean onlyDeleted)
    {
        // With onlyDeleted true, selects AD groups whose IS_DELETED is 1. With false, it returns
        // null, adding no AD group condition.
        if (onlyDeleted)
        {
            return new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "IS_DELETED"), 1, 0);
        }
        return null;
    }
}
