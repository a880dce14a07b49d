/*
 * Ties technician groups to Active Directory organizational units through the
 * FwTechnicianGroupVsADOUDetails link table. Its GROUP_ID points at FwTechnicianGroupDetails, and
 * its ADOU_ID points at the UNIQUE_ID of ADSADOUGeneralDetails. getTableDetails adds those joins
 * to a shared query, and getGroupDetails and isTechnicianGroupConfigured then read the fetched
 * DataObject, so they depend on the joins having been added first. addTechnicianDetails stages a
 * new link row, while the user-lookup methods resolve an OU's distinguished name and pass it to
 * ADSADTechnicianHandler. One shared instance is created lazily.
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

public class ADOUImpl implements TechnicianGroupInterface
{
    /**
     * Declared volatile so that the unlocked read in getInstance sees a fully built object that
     * another thread published.
     */
    private static volatile ADOUImpl instance = null;

    public static class ADOUTableConstants
    {

        public static final String FW_TECHNICIAN_GROUP_ADOUDETAILS = "FwTechnicianGroupVsADOUDetails";

        public static final String ADOU_ID = "ADOU_ID";
    }

    /**
     * Double-checked locking. The first null test skips the lock once the instance exists. The
     * second test, inside the lock, stops two threads that both saw null from creating two
     * instances.
     */
    public static ADOUImpl getInstance()
    {
        if (instance == null)
        {
            synchronized (ADOUImpl.class)
            {
                if (instance == null)
                {
                    instance = new ADOUImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void getTableDetails(SelectQuery selectQuery)
    {
        // Chains FwTechnicianGroupDetails to the link table on GROUP_ID, then the link table to
        // the OU table on ADOU_ID = UNIQUE_ID.
        selectQuery.addJoin(new Join("FwTechnicianGroupDetails", ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));
        selectQuery.addJoin(new Join(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, "ADSADOUGeneralDetails", new String[] { ADOUTableConstants.ADOU_ID }, new String[] { "UNIQUE_ID" }, 1));
        // The ADOU_ prefixed aliases keep these link columns apart from the GROUP_ID and
        // ADGROUP_ID columns that the AD group handler adds to the same query via
        // TechnicianGroup.addQueryDetails.
        selectQuery.addSelectColumn(Column.getColumn(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, "GROUP_ID", "ADOU_GROUPID"));
        selectQuery.addSelectColumn(Column.getColumn(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, ADOUTableConstants.ADOU_ID, "ADOU_UNIQUEID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "*"));
    }

    @Override
    public String addTechnicianDetails(String GUID, Long domainId, Object techGroupId, DataObject dataObject) throws DataAccessException
    {
        // Finds the OU by its GUID within the given domain id. When no row matches, the method
        // returns null and stages nothing.
        Criteria objectGuidCriteria = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "OBJECT_GUID"),
            GUID, 0);
        objectGuidCriteria = objectGuidCriteria.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DOMAIN_ID"), domainId, 0));
        Row technicianUserGeneralRow = DBUtil.getFirstRow("ADSADOUGeneralDetails", objectGuidCriteria, false);
        if (technicianUserGeneralRow == null)
        {
            return null;
        }
        // This method only adds the link row to the caller's DataObject; it does not write to the
        // database itself.
        Row fwtechniciangroupvsOURow = new Row(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS);
        fwtechniciangroupvsOURow.set("GROUP_ID", techGroupId);
        fwtechniciangroupvsOURow.set(ADOUTableConstants.ADOU_ID, technicianUserGeneralRow.get("UNIQUE_ID"));

        dataObject.addRow(fwtechniciangroupvsOURow);
        // The result is the NAME column of the matched OU row, not its distinguished name.
        return (String) technicianUserGeneralRow.get("NAME");
    }

    @Override
    public ArrayList<Properties> getGroupDetails(DataObject dataObject) throws DataAccessException
    {
        ArrayList<Properties> groupDetails = new ArrayList<>();
        // For each fetched OU row, follows ADOU_ID back to the link row, then GROUP_ID to the
        // group row. Each OU row therefore needs both rows in the same DataObject, as the joins
        // from getTableDetails supply. Properties rejects null values, so DISTINGUISHED_NAME,
        // OBJECT_GUID and PRIORITY_ID must all be set.
        Iterator iterator = dataObject.getRows("ADSADOUGeneralDetails");
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            Row groupVsOU = dataObject.getRow(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, new Criteria(Column.getColumn(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, ADOUTableConstants.ADOU_ID), row.get("UNIQUE_ID"), 0));
            Row groupDetailRow = dataObject.getRow("FwTechnicianGroupDetails", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), groupVsOU.get("GROUP_ID"), 0));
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
        // Reads the user's distinguishedName attribute by user and domain name, then asks the
        // handler which of the given entries hold that user as an OU member.
        return ADSADTechnicianHandler.getUserMemberOfOU(ADSADTechnicianHandler.getADObjectValue(userName, domainName, "distinguishedName"), propertiesArrayList, domainName);
    }

    @Override
    public ArrayList<String> getUserListInGroup(String GUID, ArrayList<String> userName, String domainName) throws Exception
    {
        // The domain id is derived here from domainName, while addTechnicianDetails takes the id
        // directly. When the OU is not in the table for that domain, the method returns null
        // rather than an empty list.
        Criteria objectGuidCriteria = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "OBJECT_GUID"), GUID, 0);
        objectGuidCriteria = objectGuidCriteria.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), 0));
        Row technicianUserGeneralRow = DBUtil.getFirstRow("ADSADOUGeneralDetails", objectGuidCriteria, false);

        if (technicianUserGeneralRow != null)
        {
            String distinguishedName = (String) technicianUserGeneralRow.get("DISTINGUISHED_NAME");
            return ADSADTechnicianHandler.getUsersListFromOU(distinguishedName, userName, domainName);
        }
        return null;
    }

    @Override
    public boolean isTechnicianGroupConfigured(DataObject dataObject, Long groupId) throws DataAccessException
    {
        // Looks only at rows already in dataObject, not at the database. A group counts as
        // OU-configured only when its link row was fetched or staged there.
        Row groupVsOU = dataObject.getRow(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, new Criteria(Column.getColumn(ADOUTableConstants.FW_TECHNICIAN_GROUP_ADOUDETAILS, "GROUP_ID"), groupId, 0));
        return groupVsOU != null;
    }

    @Override
    public Criteria getCriteria(boolean onlyDeleted)
    {
        // With onlyDeleted true, matches OUs whose IS_DELETED is 1. Otherwise there is no OU
        // condition and null is returned, which TechnicianGroup.addCriteriaDetails passes on to
        // DBUtil.orCriteria.
        if (onlyDeleted)
        {
            return new Criteria(Column.getColumn("ADSADOUGeneralDetails", "IS_DELETED"), 1, 0);
        }
        return null;
    }
}
