package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds the OU scopes delegated to a technician from the delegation tables. Every lookup returns
 * an empty result on free or standard editions, and swallows exceptions by printing them, so
 * callers receive whatever was gathered before the failure.
 */
public class HelpdeskUtil implements FcLayoutConstants
{

    /**
     * Returns DN to exclude-child flag for the technician's role mappings. Returns null when no
     * role row matches and an empty map when any role mapping has no result-data OU rows. When
     * escapedOUMap is non-null it gets the same entries, keyed by the escaped DN for DNs
     * containing a backslash whose children are included.
     */
    public static HashMap getDelegatedOUList(String domainName, Long loginId, Long roleId, boolean isHDTEdit, HashMap escapedOUMap)
    {
        ArrayList ouList = new ArrayList();
        HashMap ouMap = new HashMap();
        try {
            boolean isEscapedOUNeeded = escapedOUMap != null ? true : false;
            // Only editions other than free and standard apply delegation; on those editions the
            // method returns an empty map, which differs from the null returned when no role row
            // matches.
            if (!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()) {

                SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
                query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_USER_DOMAIN_ROLE_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ROLE_OU_MAPPING_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "ADMP_USER_OU_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "IS_EXCLUDE_CHILD_OU"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "ROLE_OU_MAPPING_ID"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "IS_DELETED"));

                Join join = new Join("ADMPUsersRoleMapping", "ADMPUsersOUMapping",
                    new String[]{"LOGIN_ID", "ADMP_DOMAIN_NAME", "ROLE_OU_MAPPING_ID"},
                    new String[]{"LOGIN_ID", "DOMAIN_NAME", "ROLE_OU_MAPPING_ID"}, 1);
                query.addJoin(join);

                join = new Join("ADMPUsersOUMapping", "ADSMOUDetails",
                      new String[]{"OU_DISTINGUISHED_NAME"},
                      new String[]{"DISTINGUISHED_NAME"}, 1);
                query.addJoin(join);

                Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);
                // The role may be scoped to this domain or to all domains. The criteria are
                // combined left to right, so the login, role and data-type conditions apply to
                // both branches of this or.
                crit = crit.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", 0));
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), loginId, 0));
                // A role id of -3 is queried as role id 1; a null role id adds no role filter.
                if (roleId != null && roleId.compareTo(Long.valueOf(-3)) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), roleId, 0));
                } else if(roleId != null && roleId.compareTo(Long.valueOf(-3)) == 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), Long.valueOf(1), 0));
                }

                // The edit flag chooses which set of role rows to read, but the OU rows below are
                // always filtered on result data.
                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }
                query.setCriteria(crit);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                // No matching role row yields null, not an empty map, so callers can tell "no
                // role" apart from "role with no OUs".
                if (roleObj.isEmpty()) {
                    return null;
                }
                Iterator it = roleObj.getRows("ADMPUsersRoleMapping");
                Iterator ouit;
                Row r, roleRow;
                Criteria c;
                Long mappingId;
                while(it.hasNext()) {
                    roleRow = (Row) it.next();
                    mappingId = (Long) roleRow.get("ROLE_OU_MAPPING_ID");
                    c = new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0);
                    c = c.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "ROLE_OU_MAPPING_ID"), mappingId, 0));
                    ouit = roleObj.getRows("ADMPUsersOUMapping", c);
                    // One role mapping without OU rows returns an empty map at once, discarding
                    // OUs gathered from earlier mappings. An empty map here stands for a role not
                    // restricted to any OU.
                    if (!ouit.hasNext()) {
                        ouMap = new HashMap();
                        return ouMap;
                    }
                    while (ouit.hasNext()) {
                        r=(Row)ouit.next();
                        String dn = (String) r.get("OU_DISTINGUISHED_NAME");
                        // "All OUs" is replaced with the domain's default naming context, so the
                        // whole domain becomes the scope. If the cache has no entry the DN is null
                        // and the row is skipped.
                        if(dn != null && dn.equalsIgnoreCase("All OUs")){
                            dn = (String) DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
                        }
                        Boolean isExcludeChildOu = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
                        if(dn != null && !dn.isEmpty())
                        {
                            Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                            Row row = roleObj.getRow("ADSMOUDetails", criteria);
                            // An OU whose detail row has IS_DELETED other than 1 is skipped. An OU
                            // without a detail row is kept.
                            if (row != null && ((int) row.get("IS_DELETED")) != 1)
                            {
                                continue;
                            }
                            // ouList remembers DNs already seen across all mappings and is used
                            // for membership checks only.
                            if (!ouList.contains(dn)) {
                                ouMap.put(dn, isExcludeChildOu);
                                if (isEscapedOUNeeded) {
                                    // The escaped form is used only when children are included; an
                                    // OU that excludes children keeps its raw DN as the key.
                                    if (dn != null && dn.contains("\\") && !isExcludeChildOu) {
                                        escapedOUMap.put(EscapeUtil.getEscapedOuDN(dn), isExcludeChildOu);
                                    } else {
                                        escapedOUMap.put(dn, isExcludeChildOu);
                                    }
                                }
                            } else {
                                // The same OU reached through several mappings excludes children
                                // only if every mapping excludes them. For example, true and false
                                // combine to false, so the wider scope wins.
                                boolean existingIsExcludeChildOU = (boolean) ouMap.get(dn);
                                boolean newValue = isExcludeChildOu && existingIsExcludeChildOU;
                                ouMap.put(dn, newValue);
                                if (isEscapedOUNeeded) {
                                    if (dn != null && dn.contains("\\") && !newValue) {
                                        escapedOUMap.put(EscapeUtil.getEscapedOuDN(dn), newValue);
                                    } else {
                                        escapedOUMap.put(dn, newValue);
                                    }
                                }
                            }
                            ouList.add(dn);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ouMap;
    }

    /**
     * Same as the three-argument form, reading result data rather than user data.
     */
    public static ArrayList getOUList(String domainName,Long loginId) {
        return getOUList(domainName, loginId, false);
    }

    /**
     * Returns one single-entry map of DN to exclude-child flag for each mapping row, sorted by DN.
     * Duplicate DNs are not merged here, unlike getDelegatedOUList.
     */
    public static ArrayList<HashMap> getOUListWithExcludeChildOUCheck(String domainName, Long loginId, boolean isHDTEdit) {
        ArrayList<HashMap> ouList = new ArrayList<HashMap>();
        try{
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                // The parsed parameter value is discarded; only the lookup itself runs.
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable, joinTable, new String[]{"OU_DISTINGUISHED_NAME"}, new String[]{"DISTINGUISHED_NAME"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"), true));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"),domainName,0));
                // IS_DELETED is filtered to 1 in the query, so the IS_DELETED check in the loop
                // below cannot drop a row that made it through this filter.
                crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                query.setCriteria(crit);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                String dn;
                Row r;
                Boolean isExcludeChildOu;
                Iterator it = roleObj.getRows("ADMPUsersOUMapping");
                while(it.hasNext()){
                    HashMap hash = new HashMap();
                    r = (Row)it.next();
                    dn = (String)r.get("OU_DISTINGUISHED_NAME");
                    isExcludeChildOu = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
                    Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                    Row row = roleObj.getRow("ADSMOUDetails", criteria);
                    if (row != null && ((int) row.get("IS_DELETED")) != 1)
                    {
                        continue;
                    }
                    hash.put(dn,isExcludeChildOu);
                    ouList.add(hash);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    /**
     * Returns the DNs delegated to the login in this domain, sorted by DN. The list can hold
     * duplicates and is empty on free or standard editions.
     */
    public static ArrayList getOUList(String domainName, Long loginId, boolean isHDTEdit)
    {
        ArrayList ouList = new ArrayList();
        try{
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable, joinTable, new String[]{"OU_DISTINGUISHED_NAME"}, new String[]{"DISTINGUISHED_NAME"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "IS_DELETED"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "ADMP_USER_OU_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADMPUsersOUMapping", "OU_DISTINGUISHED_NAME"), true));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"),domainName,0));
                crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                query.setCriteria(crit);
                DataObject roleObj = CommonUtil.getPersistence().get(query);
                String dn;
                Row r, r1;
                Iterator it = roleObj.getRows("ADMPUsersOUMapping");
                while(it.hasNext()){
                    r = (Row)it.next();
                    dn = (String)r.get("OU_DISTINGUISHED_NAME");
                    Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                    Row row = roleObj.getRow("ADSMOUDetails", criteria);
                    if (row != null && ((int) row.get("IS_DELETED")) != 1)
                    {
                        continue;
                    }
                    // r1 is always the first mapping row, not the current row r, so the domain
                    // check gives the same answer on every pass.
                    r1 = roleObj.getRow("ADMPUsersOUMapping");
                    // The domain match is case-insensitive and needs both the argument and the
                    // stored domain to be non-null; otherwise nothing is added.
                    if (domainName != null && r1.get("DOMAIN_NAME") != null && domainName.equalsIgnoreCase((String) r1.get("DOMAIN_NAME"))) {
                        ouList.add(dn);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    //This function returns an ArrayList which contains another arraylist of Ou lists according the role_id.
  
    public static ArrayList getOUListSet(String domainName, Long loginId, boolean isHDTEdit)
    {
        ArrayList ouList = new ArrayList();
        try{
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
                Table baseTable = Table.getTable("ADMPUsersOUMapping");
                Table joinTable = Table.getTable("ADSMOUDetails");
                SelectQuery query = new SelectQueryImpl(baseTable);
                // This join is on OBJECT_GUID rather than DN, so an OU that has been renamed still
                // finds its current details row.
                Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ADSMOUDetails", "*"));
                query.addSelectColumn(Column.getColumn("ADMPUsersOUMapping", "*"));
                Criteria crit = new Criteria(Column.getColumn("ADMPUsersOUMapping", "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "DOMAIN_NAME"),domainName,0));
                crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"),1,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                // A descending sort makes the first row carry the highest mapping id, which
                // becomes the loop limit. With no rows the limit stays 0 and the result is an
                // empty list.
                SortColumn sortColumn = new SortColumn("ADMPUsersOUMapping","ROLE_OU_MAPPING_ID",false);
                query.addSortColumn(sortColumn);
                query.setCriteria(crit);
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Long limit = 0l;
                if(!dataObj.isEmpty()){
                    Row roleRow = dataObj.getFirstRow("ADMPUsersOUMapping");
                    limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
                }
                // The sort is removed before the per-id queries because they only need the filter.
                query.removeSortColumn(sortColumn);
                Long role_ou_id = 1L;
                // One query is run per id, so the number of queries grows with the highest mapping
                // id, not with the number of rows.
                while(role_ou_id<=limit){
                    ArrayList RowOUList = new ArrayList();
                    // A new criteria object is built on each pass, so crit keeps only the base
                    // filters and ids do not pile up across passes.
                    Criteria criteria = crit.and(new Criteria(Column.getColumn("ADMPUsersOUMapping", "ROLE_OU_MAPPING_ID"),role_ou_id,0));
                    query.setCriteria(criteria);
                    DataObject roleObj = CommonUtil.getPersistence().get(query);
                    String dn,objectGuid;
                    Row r;
                    Iterator itr = roleObj.getRows("ADMPUsersOUMapping");
                    while(itr.hasNext()){
                        r = (Row)itr.next();
                        objectGuid = (String)r.get("OBJECT_GUID");
                        Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), objectGuid, 0);
                        Row row = roleObj.getRow("ADSMOUDetails", c);
                        if (row != null && ((int) row.get("IS_DELETED")) != 1)
                        {
                            continue;
                        }
                        // The DN comes from the details row when there is one; otherwise the
                        // stored mapping DN is used, but only for rows whose domain matches
                        // case-insensitively.
                        if(row!=null){
                            dn = (String) row.get("DISTINGUISHED_NAME");
                        }else {
                            // domainName must be non-null when a row has no details; a null domain
                            // throws here, the exception is printed, and the lists gathered so far
                            // are returned.
                            if (!domainName.equalsIgnoreCase((String) r.get("DOMAIN_NAME"))) {
                                continue;
                            }
                            dn = (String) r.get("OU_DISTINGUISHED_NAME");
                        }
                        RowOUList.add(dn);
                    }
                    role_ou_id++;
                    ouList.add(RowOUList);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }

    // Get list of Excluded OU.
    public static ArrayList getExcludedOUList(String domainName, Long loginId, boolean isHDTEdit)
    {
        ArrayList ouList = new ArrayList();
        String tableName = "ADMPUsersExcludeOUMapping";
        try {
            if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isStandardLicense()){
                Table baseTable = Table.getTable(tableName);
                SelectQuery query = new SelectQueryImpl(baseTable);
                // The query has no join to the details table, so the details lookup below finds no
                // row and every DN is kept.
                query.addSelectColumn(Column.getColumn(tableName, "*"));
                Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"),loginId,0);
                crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0));

                if (isHDTEdit) {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.USER_DATA, 0));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
                }

                // Reads the highest mapping id, as in getOUListSet; no rows gives an empty result.
                SortColumn sortColumn = new SortColumn(tableName,"ROLE_OU_MAPPING_ID",false);
                query.addSortColumn(sortColumn);
                query.setCriteria(crit);
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Long limit = 0l;
                if(!dataObj.isEmpty()){
                    Row roleRow = dataObj.getFirstRow(tableName);
                    limit = (Long)roleRow.get("ROLE_OU_MAPPING_ID");
                }
                query.removeSortColumn(sortColumn);
                Long role_ou_id = 1L;
                while(role_ou_id<=limit){
                    ArrayList RowOUList = new ArrayList();
                    Criteria criteria = crit.and(new Criteria(Column.getColumn(tableName, "ROLE_OU_MAPPING_ID"),role_ou_id,0));
                    query.setCriteria(criteria);
                    DataObject roleObj = CommonUtil.getPersistence().get(query);
                    String dn;
                    Row r;
                    Iterator itr = roleObj.getRows(tableName);
                    while(itr.hasNext()){
                        r = (Row)itr.next();
                        dn = (String) r.get("OU_DISTINGUISHED_NAME");
                        Criteria c = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 0);
                        Row row = roleObj.getRow("ADSMOUDetails", c);
                        if (row != null && ((int) row.get("IS_DELETED")) != 1)
                        {
                            continue;
                        }
                        RowOUList.add(dn);
                    }
                    role_ou_id++;
                    ouList.add(RowOUList);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return ouList;
    }
}
