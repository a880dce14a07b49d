/*
 * Static helpers for a directory-object migration flow (users, groups and their members), reading
 * and updating three tables: a migration session table, a per-object property and status table,
 * and a parent-to-member mapping table. Each object row moves through the STATUS values: the
 * review step marks chosen rows scheduled and the rest previewed, deleteUnSelectedObjects then
 * drops member mappings under previewed parents, and the final outcomes drive the result, retry,
 * license and domain-rewrite methods. Grid data comes as a count method paired with a paged row
 * builder, whose JSON rows use string keys such as "1001" matching the ATTRIB_ID and columnName of
 * the column-descriptor methods. The DN helpers split distinguished names with a regular
 * expression and turn the parts into slash-separated paths or target OU DNs. Every database method
 * except getResultCount catches all exceptions, prints them and returns what it had built so far,
 * so callers see empty or partial results instead of errors.
 */
package com.adventnet.sym.adsm.common.server.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.GroupModificationUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and every static field is final, so nothing is carried between calls;
 * order only matters where a method comment says so, such as updateReviewObjects before
 * deleteUnSelectedObjects.
 */
public class ADMigrationUtil
{
    /**
     * Values stored in the STATUS column of the object table. Rows start at 0 when scheduled;
     * updateReviewObjects moves unchosen rows to 4, and the result queries keep only rows that are
     * neither 0 nor 4, which leaves the three outcome values 1, 2 and 3.
     */
    public static final int  MIGRATION_SCHEDULED           = 0;
    public static final int  MIGRATION_SUCCESSFUL          = 1;
    public static final int  MIGRATION_FAILED              = 2;
    public static final int  MIGRATION_PARTIALLY_FAILED    = 3;
    public static final int  MIGRATION_PREVIEWED           = 4;
    /**
     * Keys for the result grid. getMigrationResultColumns turns them into the strings "1001" to
     * "1004" for JSON rows, while getMigrationExportResultList uses them as Integer keys of a
     * Hashtable.
     */
    private static final int RESULT_SAM_NAME_COLUMN        = 1001;
    private static final int RESULT_DN_COLUMN              = 1002;
    private static final int RESULT_TARGET_DN_COLUMN       = 1003;
    private static final int RESULT_STATUS_COLUMN          = 1004;
    /**
     * Values of the TAB_ID column. The selected and associated ids are also the option values in
     * the TAB_ID filter that getOutputFilter builds.
     */
    public static final int CONFLICT_OBJECTS_TAB_ID     = 0;
    public static final int SELECTED_OBJECTS_TAB_ID     = 1;
    public static final int ASSOCIATED_OBJECTS_TAB_ID   = 2;
    
    static final int USER_MIGRATION_REPORT_ID = 4056;
    static final int GROUP_MIGRATION_REPORT_ID = 4057;
    static final int CONTACT_MIGRATION_REPORT_ID = 4058;
    static final int GPO_MIGRATION_REPORT_ID = 4059;

    /**
     * Table names shared by every query here; the object table holds one row per object per
     * migration, keyed in the queries by MIGRATION_ID and OBJECT_GUID.
     */
    public static final String MIGRATION_SESSION_TABLE			         = "ADONPremiseMigration";
    public static final String MIGRATION_OBJECT_PROP_AND_STATUS_TABLE    = "ADONPremMigVSObjectsMapping";
    public static final String MIGRATION_MEMBER_MAPPING_TABLE            = "MigGroupVSMemberMapping";


    
    // Pattern for extracting type and value from each RDN part of a DN
    private static final Pattern LDAP_NAME_PATTERN = Pattern.compile("([a-zA-Z]+)=([^,]+)");
    private static final Logger  LOGGER            = Logger.getLogger(ADMigrationUtil.class.getName());

    /**
     * Collects each "type=value" match from left to right, so element 0 is the object's own RDN
     * and the last element is the root-most one. A null DN yields an empty set. Because
     * RDNComponent has no equals or hashCode, the set compares by identity and keeps repeated
     * parts such as two "DC=com" entries. A value ends at the next comma, whatever precedes it.
     */
    private static LinkedHashSet<RDNComponent> parseLDAPName(String ldapNameString)
    {
        LinkedHashSet<RDNComponent> rdnValues = new LinkedHashSet<>();
        if (ldapNameString != null)
        {
            Matcher matcher = LDAP_NAME_PATTERN.matcher(ldapNameString);
            while (matcher.find())
            {
                String key = matcher.group(1);
                String value = matcher.group(2);
                RDNComponent rdn = new RDNComponent(key, value);
                rdnValues.add(rdn);
            }
        }
        return rdnValues;
    }

    /**
     * One parsed "type=value" part of a DN; key is the attribute type as matched (letters only)
     * and value is everything up to the next comma.
     */
    public static class RDNComponent
    {
        String key;
        String value;

        RDNComponent(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
        
        /**
         * Joins the parsed parts with no spacing, so a DN rebuilt from these parts loses any space
         * that followed a comma in the input.
         */
        @Override
        public String toString()
        {
            return key + "=" + value;
        }
    }

    /**
     * Builds a slash-separated path by walking the RDNs from root to leaf and collapsing the
     * domain part. Each step prepends the RDN value to a dotted suffix; when that suffix equals
     * domain (ignoring case) the path restarts, empty or with the domain's flat name. With DN
     * "CN=Ann,OU=Sales,DC=example,DC=com" and domain "example.com": withDomainPrefix false gives
     * "Sales/Ann"; true gives "EXAMPLE/Sales/Ann" when the flat name is "EXAMPLE"; withName false
     * drops the last step, giving "EXAMPLE/Sales". A null DN gives "".
     */
    public static String getCNFromDN(String distinguishedName, String domain, boolean withDomainPrefix, boolean withName)
    {

        StringBuilder container = new StringBuilder();
        String containerDN = "";
        boolean isFirst = true;
        try
        {
            LinkedHashSet<RDNComponent> linkedRDNList = parseLDAPName(distinguishedName);
            RDNComponent[] rdnList = linkedRDNList.toArray(new RDNComponent[0]);
            // When withName is false, the object's own RDN is left out
            int length;
            if(withName)
            {
            	length=0;
            }
            else
            {
            	length=1;
            }

            // The loop runs from the root-most RDN down to index 0 with withName, or to index 1
            // without it, which leaves out the object's own name.
            for (int index = rdnList.length - 1; index >= length; index--)
            {
                RDNComponent rdn = rdnList[index];
                if (isFirst)
                {
                    // The first value seeds both the visible path and the dotted suffix that is
                    // tested against the domain name.
                    container = new StringBuilder(rdn.value);
                    containerDN = rdn.value;
                    isFirst = false;
                }
                else
                {
                    container.append("/").append(rdn.value);
                    containerDN = rdn.value + "." + containerDN;
                    // The test only runs after at least two parts are joined, so a single-part DN
                    // is never matched against the domain.
                    if (domain.equalsIgnoreCase(containerDN))
                    {
                        if (withDomainPrefix)
                        {
                            // When the flat-name lookup gives null, the full domain name heads the
                            // path instead, and isFirst stays false so later parts are appended
                            // after it.
                            String domainFlatName = CommonUtil.getKeyFromValue(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName(), domain);
                            if (domainFlatName != null)
                            {
                                container = new StringBuilder(domainFlatName);
                            }
                            else
                            {
                                container = new StringBuilder(domain);
                            }
                        }
                        else
                        {
                            // Without a prefix the path is cleared and isFirst reset, so the next
                            // RDN starts a fresh path and a fresh dotted suffix.
                            container = new StringBuilder();
                            isFirst = true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A null domain throws here once two parts are joined; the catch prints it and the
            // method returns the path built up to that point.
            e.printStackTrace();
        }
        return container.toString();
    }

    /**
     * Returns the distinguished name of the container holding the object,
     * that is the given distinguished name without its first RDN.
     *
     * @param distinguishedName Distinguished name of the object
     * @return String
     */
    public static String getContainerDNFromDN(String distinguishedName)
    {
        String containerDN = "";
        try
        {
            if (distinguishedName == null)
            {
                return containerDN;
            }
            LinkedHashSet<RDNComponent> linkedRDNList = parseLDAPName(distinguishedName);
            RDNComponent[] rdnList = linkedRDNList.toArray(new RDNComponent[0]);
            
            // Rebuilds the DN from the root-most part down to index 1, putting each part in front.
            // "CN=Ann,OU=Sales,DC=example,DC=com" becomes "OU=Sales,DC=example,DC=com"; a one-part
            // DN leaves the result "".
            for (int index = rdnList.length - 1; index >= 1; index--)
            {
                RDNComponent rdn = rdnList[index];

                if (index == rdnList.length - 1)
                {
                    containerDN = rdn.toString();
                }
                else
                {
                    containerDN = rdn.toString() + "," + containerDN;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception occurs while reading distinguishedName - " + distinguishedName);
            e.printStackTrace();
        }
        return containerDN;
    }
    
    /**
     * Returns the value of the leftmost RDN, so "CN=Ann,OU=Sales,DC=example,DC=com" gives "Ann". A
     * null or unparsable DN leaves the array empty, the index throws, and the catch logs it and
     * returns "".
     */
    public static String getNameFromDN(String distinguishedName) {
        String returnValue = "";
        try
        {
            LinkedHashSet<RDNComponent> linkedRDNList = parseLDAPName(distinguishedName);
            RDNComponent[] rdnList = linkedRDNList.toArray(new RDNComponent[0]);
            returnValue = rdnList[0].value;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception occurs while reading distinguishedName - " + distinguishedName);
            e.printStackTrace();
        }
        return returnValue;

    }

    /**
     * Works out where an object lands in the target domain. With ouOption "flatList" every object
     * goes straight to targetOUDN. Otherwise the source containers are kept as an OU chain placed
     * under targetOUDN; every RDN type becomes "OU=", and the part of the chain down to the source
     * domain root is dropped.
     */
    public static StringBuilder getComputedTargetOUDN(String domainName, String distinguishedName, String ouOption, String targetOUDN)
    {
        StringBuilder computedTargetOUDN = new StringBuilder();
        if (ouOption.equalsIgnoreCase("flatList"))
        {
            computedTargetOUDN = new StringBuilder(targetOUDN);
        }
        else
        {
            LinkedHashSet<RDNComponent> linkedRDNList = parseLDAPName(distinguishedName);
            RDNComponent[] rdnList = linkedRDNList.toArray(new RDNComponent[0]);
            boolean isFirst = true;
            String temp = "";
            // Walks from the root-most RDN to index 1, leaving out the object itself. For
            // "CN=Ann,OU=Sales,OU=East,DC=example,DC=com" with domain "example.com": "com", then
            // "example" makes the suffix "example.com" and resets, then "OU=East", then
            // "OU=Sales,OU=East".
            for (int ind = rdnList.length - 1; ind > 0; ind--)
            {
                RDNComponent rdn = rdnList[ind];
                if (isFirst)
                {
                    computedTargetOUDN = new StringBuilder("OU=" + rdn.value);
                    temp = rdn.value;
                    isFirst = false;
                }
                else
                {
                    computedTargetOUDN.insert(0, "OU=" + rdn.value + ",");
                    temp = rdn.value + "." + temp;
                    // When the dotted suffix never equals domainName (compared ignoring case), the
                    // DC parts stay in the chain as OU entries.
                    if (domainName.equalsIgnoreCase(temp))
                    {
                        computedTargetOUDN = new StringBuilder();
                        isFirst = true;
                    }
                }
            }
            // An object directly under the domain root leaves the chain empty, so no comma is
            // added and the result is just targetOUDN; the example above ends as
            // "OU=Sales,OU=East," followed by targetOUDN.
            if (computedTargetOUDN.length() > 0)
            {
                computedTargetOUDN.append(",");
            }
            computedTargetOUDN.append(targetOUDN);
        }

        return computedTargetOUDN;
    }

    /**
     * Cleans up after a migration session ends. When no object row has a final outcome
     * (successful, failed or partially failed) the session row is deleted; otherwise only this
     * migration's previewed rows, the ones left out at review, are deleted. Exceptions are printed
     * and the rest of the cleanup is skipped.
     */
    public static void clearMigrationID(long migrationId)
    {
        int count = 0;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE));
            Column identifierColumn = new Column(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "UNIQUE_ID");
            Criteria criteria = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), new int[] { MIGRATION_SUCCESSFUL, MIGRATION_FAILED,
                    MIGRATION_PARTIALLY_FAILED }, QueryConstants.IN);
            query.setCriteria(criteria);
            query.addSelectColumn(identifierColumn.count());
            count = DBUtil.getCount(query);
            if (count == 0)
            {
                // No migrated objects, hence delete the migration record
                Criteria deleteCriteria = new Criteria(Column.getColumn(MIGRATION_SESSION_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
                CommonUtil.getPersistenceNT().delete(deleteCriteria);
            }
            else
            {
                // Delete the previewed objects of this migration
                Criteria deleteCriteria = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), MIGRATION_PREVIEWED, QueryConstants.EQUAL);
                deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceNT().delete(deleteCriteria);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares the number of successfully migrated user rows with the NumberOfUsers property of
     * the Migration add-on license. A missing or non-numeric property makes Integer.parseInt throw
     * NumberFormatException, which is logged and leaves the result false, so no limit is enforced
     * in that case.
     */
    public static boolean hasLicenseLimitExceeded()
    {
        boolean licenseExceeded = false;
        String migrationUsersLimit = LicenseMgr.getInstance().getAddonLicenseProperty("Migration", "NumberOfUsers");
        try
        {
            int maxMigrationUsers = Integer.parseInt(migrationUsersLimit);
            String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column identifierColumn = new Column(tableName, "UNIQUE_ID");
            Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), "user", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "STATUS"), ADMigrationUtil.MIGRATION_SUCCESSFUL, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(identifierColumn.count());
            int count = DBUtil.getCount(query);
            // The limit counts as reached on equality: with a limit of 100, the 100th successful
            // user already makes this return true.
            if (count >= maxMigrationUsers)
            {
                licenseExceeded = true;
            }
        }
        catch (NumberFormatException e)
        {
            LOGGER.log(Level.INFO, "NumberOfUsers for Migration addon absent or invalid in license");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return licenseExceeded;
    }

    /**
     * Builds the column descriptors of the user preview grid. ATTRIB_ID and columnName carry the
     * same number, and row builders such as getSelectedObjectProp fill cells under that number as
     * a string key ("1003" for the source UPN, "1006" for the target UPN).
     */
    public static JSONArray getUserMigrationPreviewColumns(boolean hasAssociatedObjects)
    {
        JSONArray columns = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "sAMAccountName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.sam_name").put("ATTRIB_COLUMN_NAME", "SAM_ACCOUNT_NAME")
                .put("ATTRIB_ID", RESULT_SAM_NAME_COLUMN).put("columnName", "1001").put("columnDispName", "admp.common.attrib_disp_name.sam_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "ouCanonicalName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.ou_name").put("ATTRIB_COLUMN_NAME", "OU_CANONICAL_NAME")
                .put("ATTRIB_ID", RESULT_DN_COLUMN).put("columnName", "1002").put("columnDispName", "admp.common.attrib_disp_name.ou_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "upn").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.column_upn").put("ATTRIB_COLUMN_NAME", "USER_PRINCIPAL_NAME").put("ATTRIB_ID", 1003).put("columnName", "1003")
                .put("columnDispName", "admp.mgmt.migration.column_upn");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetSAMName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.sam_name").put("ATTRIB_COLUMN_NAME", "TARGET_SAM_NAME").put("ATTRIB_ID", 1004)
                .put("columnName", "1004").put("columnDispName", "admp.common.attrib_disp_name.sam_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetCanonicalName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.ou_name").put("ATTRIB_COLUMN_NAME", "TARGET_OU_CANONICAL_NAME")
                .put("ATTRIB_ID", 1005).put("columnName", "1005").put("columnDispName", "admp.common.attrib_disp_name.ou_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetUPN").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.column_upn").put("ATTRIB_COLUMN_NAME", "TARGET_USER_PRINCIPAL_NAME").put("ATTRIB_ID", 1006)
                .put("columnName", "1006").put("columnDispName", "admp.mgmt.migration.column_upn");
        columns.put(json);
        
        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "objectType").put("ATTRIB_DISP_NAME", "admp.reports.common.attribname.object_type").put("ATTRIB_COLUMN_NAME", "OBJECT_TYPE")
                .put("ATTRIB_ID", 1007).put("columnName", "1007").put("columnDispName", "admp.reports.common.attribname.object_type");
        columns.put(json);

        // The two modes show different association columns: 1009 holds a count of associated
        // objects for selected objects, while 1010 lists the association paths through which an
        // associated object was pulled in; both are marked as more-links.
        if (hasAssociatedObjects)
        {

            json = new JSONObject();
            json.put("ATTRIB_LDAP_NAME", "associatedObjects").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.associated_objects").put("ATTRIB_COLUMN_NAME", "ASSOCIATED_OBJECTS")
                    .put("ATTRIB_ID", 1009).put("columnName", "1009").put("columnDispName", "admp.mgmt.migration.associated_objects").put("isMoreLink", true);
            columns.put(json);
        }
        else
        {
            json = new JSONObject();
            json.put("ATTRIB_LDAP_NAME", "associatedVia").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.associated_via").put("ATTRIB_COLUMN_NAME", "ASSOCIATED_VIA").put("ATTRIB_ID", 1010)
                    .put("columnName", "1010").put("columnDispName", "admp.mgmt.migration.associated_via").put("linkResultView", "listView").put("isMoreLink", true);
            columns.put(json);
        }

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "distinguishedName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.dist_name").put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME").put("ATTRIB_ID", 1011)
                .put("columnName", "1011").put("columnDispName", "admp.common.attrib_disp_name.dist_name");
        columns.put(json);
        
       

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetOUDN").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.new_distinguished_name").put("ATTRIB_COLUMN_NAME", "TARGET_OU_DN").put("ATTRIB_ID", 1012)
                .put("columnName", "1012").put("columnDispName", "admp.common.attrib_disp_name.dist_name");
        columns.put(json);

        return columns;
    }

    /**
     * Same layout as the user preview without the two UPN columns (1003 and 1006), plus column
     * 1008 for the "type / scope" text that the row builders put for groups.
     */
    public static JSONArray getGroupMigrationPreviewColumns(boolean hasAssociatedObjects)
    {
        JSONArray columns = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "sAMAccountName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.sam_name").put("ATTRIB_COLUMN_NAME", "SAM_ACCOUNT_NAME")
                .put("ATTRIB_ID", RESULT_SAM_NAME_COLUMN).put("columnName", "1001").put("columnDispName", "admp.common.attrib_disp_name.sam_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "ouCanonicalName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.ou_name").put("ATTRIB_COLUMN_NAME", "OU_CANONICAL_NAME")
                .put("ATTRIB_ID", RESULT_DN_COLUMN).put("columnName", "1002").put("columnDispName", "admp.common.attrib_disp_name.ou_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetSAMName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.sam_name").put("ATTRIB_COLUMN_NAME", "TARGET_SAM_NAME").put("ATTRIB_ID", 1004)
                .put("columnName", "1004").put("columnDispName", "admp.common.attrib_disp_name.sam_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetCanonicalName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.ou_name").put("ATTRIB_COLUMN_NAME", "TARGET_OU_CANONICAL_NAME")
                .put("ATTRIB_ID", 1005).put("columnName", "1005").put("columnDispName", "admp.common.attrib_disp_name.ou_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "objectType").put("ATTRIB_DISP_NAME", "admp.reports.common.attribname.object_type").put("ATTRIB_COLUMN_NAME", "OBJECT_TYPE")
                .put("ATTRIB_ID", 1007).put("columnName", "1007").put("columnDispName", "admp.reports.common.attribname.object_type");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "groupType").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.group_type").put("ATTRIB_COLUMN_NAME", "GROUP_TYPE").put("ATTRIB_ID", 1008)
                .put("columnName", "1008").put("columnDispName", "admp.common.attrib_disp_name.group_type");
        columns.put(json);

        if (hasAssociatedObjects)
        {

            json = new JSONObject();
            json.put("ATTRIB_LDAP_NAME", "associatedObjects").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.associated_objects").put("ATTRIB_COLUMN_NAME", "ASSOCIATED_OBJECTS")
                    .put("ATTRIB_ID", 1009).put("columnName", "1009").put("columnDispName", "admp.mgmt.migration.associated_objects").put("isMoreLink", true);
            columns.put(json);
        }
        else
        {
            json = new JSONObject();
            json.put("ATTRIB_LDAP_NAME", "associatedVia").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.associated_via").put("ATTRIB_COLUMN_NAME", "ASSOCIATED_VIA").put("ATTRIB_ID", 1010)
                    .put("columnName", "1010").put("columnDispName", "admp.mgmt.migration.associated_via").put("linkResultView", "listView").put("isMoreLink", true);
            columns.put(json);
        }

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "distinguishedName").put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.dist_name").put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME").put("ATTRIB_ID", 1011)
                .put("columnName", "1011").put("columnDispName", "admp.common.attrib_disp_name.dist_name");
        columns.put(json);

        json = new JSONObject();
        json.put("ATTRIB_LDAP_NAME", "targetOUDN").put("ATTRIB_DISP_NAME", "admp.mgmt.migration.new_distinguished_name").put("ATTRIB_COLUMN_NAME", "TARGET_OU_DN").put("ATTRIB_ID", 1012)
                .put("columnName", "1012").put("columnDispName", "admp.common.attrib_disp_name.dist_name");
        columns.put(json);

        return columns;
    }

    /**
     * Loads the logon-name formats for a template category and reports which LDAP attributes they
     * use. Format ids above 0 are always loaded; the group template also gets id -2 and the user
     * template id 0. Display names, resolved through rb, and format ids are added to the two
     * caller lists, each wrapped in a Hashtable under the key "format". The return value is the
     * distinct attribute names found inside %...% tokens of the format values.
     */
    public static ArrayList<String> getLogonFormatAndValues(Long templateCategoryId, AdventNetResourceBundle rb, ArrayList<Hashtable<String, ArrayList>> logonNameFormat,
            ArrayList<Hashtable<String, ArrayList>> logonNameFormatValues)
    {
        ArrayList<String> formatDisplayList = new ArrayList<String>();
        ArrayList<Long> formatValueList = new ArrayList<Long>();
        ArrayList<String> valueList = new ArrayList<String>();
        ArrayList<String> conflictLDAPAttributes = new ArrayList<String>();

        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), 0L, QueryConstants.GREATER_THAN);
            if(templateCategoryId.equals(FcExecuteActionConstants.groupCreationTemplateCategoryId))
            {
                criteria = criteria.or(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), -2L, QueryConstants.EQUAL));
            }
            else if(templateCategoryId.equals(FcExecuteActionConstants.userCreationTemplateCategoryId))
            {
                criteria = criteria.or(new Criteria(Column.getColumn("ADSMFormats", "FORMAT_ID"), 0L, QueryConstants.EQUAL));
            }
            DataObject dataobject = CommonUtil.getPersistence().get("ADSMFormats", criteria);
            Iterator iterator = dataobject.getRows("ADSMFormats");
            while (iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                formatDisplayList.add(rb.getString((String) row.get("FORMAT_DISPLAY_NAME")));
                Long formatId = (Long) row.get("FORMAT_ID");
                formatValueList.add(formatId);
                valueList.add((String) row.get("FORMAT_VALUE"));
            }
            // The lists are cloned before being handed out, so the caller's Hashtables hold copies
            // of the local lists.
            Hashtable<String, ArrayList> formatListTable = new Hashtable<String, ArrayList>();
            ArrayList formatList = (ArrayList) formatDisplayList.clone();
            formatListTable.put("format", formatList);
            logonNameFormat.add(formatListTable);

            formatListTable = new Hashtable<String, ArrayList>();
            formatList = (ArrayList) formatValueList.clone();
            formatListTable.put("format", formatList);
            logonNameFormatValues.add(formatListTable);
            
            // The reluctant pattern stops at the next percent sign, so "%givenName%.%sn%" yields
            // "givenName" and "sn"; each name is kept once, in the order first seen across all
            // formats.
            for(String s: valueList)
            {
                Pattern p = Pattern.compile("%.*?%");
                Matcher m = p.matcher(s);
                while(m.find())
                {
                    String ldapName=(String) m.group().subSequence(1, m.group().length()-1);
                    if(!conflictLDAPAttributes.contains((ldapName)))
                    {
                        conflictLDAPAttributes.add(ldapName); 
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        return conflictLDAPAttributes;
    }

    /**
     * Maps conflict LDAP attribute names to storage column names for one table. A detail row
     * counts when its LDAP name is in conflictLDAPAttributes, its TABLE_NAME is tableName and its
     * ATTRIB_ID is between startRange and endRange as the query's BETWEEN operator applies them.
     * The map is filled in place and the distinct column names come back in row order.
     */
    public static ArrayList<String> getColumnList(String tableName, int startRange, int endRange, Hashtable<String, String> ldapVsColumnName, ArrayList<String> conflictLDAPAttributes)
    {
        ArrayList<String> columnNameList = new ArrayList<String>();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("ADSMAttributeDetails"));
            sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_ID"));
            sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            sq.addSelectColumn(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));

            Criteria ldapCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), conflictLDAPAttributes.toArray(), QueryConstants.IN);
            ldapCrit = ldapCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
            ldapCrit = ldapCrit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), new Integer[] { startRange, endRange }, QueryConstants.BETWEEN));
            sq.setCriteria(ldapCrit);

            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            if (!dataObj.isEmpty())
            {
                Iterator iterator = dataObj.getRows("ADSMAttributeDetails");
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    String columnName = (String) row.get("ATTRIB_COLUMN_NAME");
                    String ldapName = (String) row.get("ATTRIB_LDAP_NAME");
                    // When two rows share an LDAP name, the later row's column overwrites the map
                    // entry, while both column names can still be added to the returned list.
                    ldapVsColumnName.put(ldapName, columnName);
                    if (!columnNameList.contains(columnName))
                    {
                        columnNameList.add(columnName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return columnNameList;
    }

    /**
     * Returns the GUIDs of this migration's objects that carry a conflict attribute that is not
     * the unable-to-resolve message key, that is the conflicts with a proposed resolution.
     */
    public static JSONArray geConflictedObjectsGUIDList(long migrationId)
    {
        JSONArray userArray = new JSONArray();
        try
        {
            String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));

            Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"), null , QueryConstants.NOT_EQUAL));
         	criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"),  "admp.mgmt.migration.unable_to_resolve_conflict_err_msg" , QueryConstants.NOT_EQUAL));
            query.setCriteria(criteria);

            DataObject obj = CommonUtil.getPersistence().get(query);
            if (!obj.isEmpty())
            {
                Iterator it = obj.getRows(tableName);
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    String objectGUID = (String) r.get("OBJECT_GUID");
                    userArray.put(objectGUID);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return userArray;
    }

    /**
     * Counts this migration's rows with any non-null conflict attribute, optionally narrowed to
     * names containing searchText. Unlike the conflict list methods, rows holding the
     * unable-to-resolve key are counted too.
     */
    public static int getConflictObjCount(long migrationId, String searchText) {
		int count = 0;
		try 
		{
			String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Column identifierColumn = new Column(tableName, "UNIQUE_ID");
			Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"), null, QueryConstants.NOT_EQUAL));
			if (searchText != null & !Objects.equals(searchText, ""))
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText, QueryConstants.CONTAINS);
				criteria = criteria.and(criteria1);
			}
			query.setCriteria(criteria);
			query.addSelectColumn(identifierColumn.count());
			count = DBUtil.getCount(query);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return count;
	}
    /**
     * Builds one page of conflicted objects whose conflict could not be resolved, sorted by NAME
     * ascending and paged with Range(startIndex, range). Each row gets its name, its source path
     * without the domain prefix, the unable-to-resolve key under 1012 and its GUID as checkbox and
     * unique id; users also get the UPN under 1003 ("-" when absent) and groups a localized "type
     * / scope" under 1008.
     */
    public static JSONArray getUnresolvedConflictedObjectsProp(int startIndex, int range, long migrationId,
			String sourceDomainName, String searchText, AdventNetResourceBundle rb) 
	{
		JSONArray conflictedObjectArray = new JSONArray();
		try 
		{
			String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_SPECIFIC_ATTRIBUTE1"));
			query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TAB_ID"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"), "admp.mgmt.migration.unable_to_resolve_conflict_err_msg", QueryConstants.EQUAL));
			if (searchText != null & !Objects.equals(searchText, ""))
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText, QueryConstants.CONTAINS);
				criteria = criteria.and(criteria1);
			}
			SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, "NAME"), true);
			query.addSortColumn(sortColumn);
			query.setRange(new Range(startIndex, range));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty()) 
			{
				Iterator it = obj.getRows(tableName);
				while (it.hasNext()) 
				{
					Row r = (Row) it.next();
					JSONObject json = new JSONObject();
					String samAccountName = (String) r.get("NAME");
					String distinguishedName = (String) r.get("DISTINGUISHED_NAME");
					String canonicalName = getCNFromDN(distinguishedName, sourceDomainName, false, true);
					String objectType = (String) r.get("OBJECT_TYPE");
					String upn = (String) r.get("OBJECT_SPECIFIC_ATTRIBUTE1");
					if(objectType.equalsIgnoreCase("user")) 
					{
						if(upn== null) 
						{
							json.put("1003", "-");
						}
						else 
						{
							json.put("1003", upn);
							
						}
						
					}
					else if(objectType.equalsIgnoreCase("group")) 
					{
						// The group branch reads OBJECT_SPECIFIC_ATTRIBUTE1 as the group type and
						// needs rb to localize the two keys returned by
						// GroupModificationUtil.getGroupScopeAndType.
						String groupType = (String) r.get("OBJECT_SPECIFIC_ATTRIBUTE1");
						HashMap<String, String> groupTypeScope = GroupModificationUtil.getGroupScopeAndType(groupType);
						String groupTypeString = rb.getString(groupTypeScope.get("groupType"));
						String groupScopeString = rb.getString(groupTypeScope.get("groupScope"));
						json.put("1008", groupTypeString+" / "+ groupScopeString);

					}
					
					
					json.put("1001", samAccountName);
					json.put("1002", canonicalName);
					// Column 1012 gets the message key itself rather than a target DN, since these
					// objects have no resolved target.
					json.put("1012","admp.mgmt.migration.unable_to_resolve_conflict_err_msg");
					json.put("chkBoxId", (Object) r.get("OBJECT_GUID"));
					json.put("uniqueId",(Object) r.get("OBJECT_GUID"));
					conflictedObjectArray.put(json);
				}
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return conflictedObjectArray;
	}
    
    /**
     * Adds one page of resolved conflicts (conflict attribute set, but not the unable-to-resolve
     * key) to the caller's array, sorted by NAME ascending. Each entry shows source and target
     * names and paths; UPN columns are filled only for users and only when upnSuffix is not empty.
     * Each row is built inside its own try block, so a row that throws is printed and left out
     * while the rest of the page is still added.
     */
    public static void getConflictedObjectsProp(int startIndex, int range, long migrationId, String sourceDomainName,String targetDomainName,String upnSuffix, String searchText,JSONArray conflictedObjectArray, AdventNetResourceBundle rb) 
    {
		try 
		{
			String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_SPECIFIC_ATTRIBUTE1"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_OBJECT_SPECIFIC_ATTRIBUTE1"));
			query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_SAM"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_CN"));
			query.addSelectColumn(Column.getColumn(tableName, "TAB_ID"));

			Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"), null, QueryConstants.NOT_EQUAL));
         	criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"),  "admp.mgmt.migration.unable_to_resolve_conflict_err_msg" , QueryConstants.NOT_EQUAL));

			if (searchText != null & !Objects.equals(searchText, ""))
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText,QueryConstants.CONTAINS);
				criteria = criteria.and(criteria1);
			}
			SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, "NAME"), true);
			query.addSortColumn(sortColumn);
			query.setRange(new Range(startIndex, range));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty()) 
			{
				Iterator it = obj.getRows(tableName);
				while (it.hasNext()) 
				{
					try {
					Row r = (Row) it.next();
					JSONObject json = new JSONObject();
					String samAccountName = (String) r.get("NAME");
					String targetSAMName = (String) r.get("TARGET_SAM");
					String targetCN = (String) r.get("TARGET_CN");
					String distinguishedName = (String) r.get("DISTINGUISHED_NAME");
					String targetDN = (String) r.get("TARGET_DISTINGUISHED_NAME");
					String canonicalName = getCNFromDN(distinguishedName,sourceDomainName, true, true);
					String targetCNOU = getCNFromDN(targetDN,targetDomainName, true, true);
					String objectType = (String) r.get("OBJECT_TYPE");
					// In every UPN branch both 1003 and 1006 end up holding the source value,
					// except when a real UPN is present, where 1006 takes
					// TARGET_OBJECT_SPECIFIC_ATTRIBUTE1 as stored.
					if(objectType.equalsIgnoreCase("user") && !upnSuffix.isEmpty())
					{
						
						String upn = (String) r.get("OBJECT_SPECIFIC_ATTRIBUTE1");
						String targetUpn = (String) r.get("TARGET_OBJECT_SPECIFIC_ATTRIBUTE1");
						if(upn!= null && !upn.equals("-")) 
						{
							json.put("1003", upn);
							json.put("1006",targetUpn);
						}
						else if(upn==null) 
						{
							json.put("1003", upn);
							json.put("1006", upn);
						}
						else 
						{
							json.put("1003", upn);
							json.put("1006", upn);
						}
					}
					else if(objectType.equalsIgnoreCase("group"))
					{
						String groupType = (String) r.get("OBJECT_SPECIFIC_ATTRIBUTE1");
						HashMap<String, String> groupTypeScope = GroupModificationUtil.getGroupScopeAndType(groupType);
						String groupTypeString = rb.getString(groupTypeScope.get("groupType"));
						String groupScopeString = rb.getString(groupTypeScope.get("groupScope"));
						json.put("1008", groupTypeString+" / "+ groupScopeString);

					}
					json.put("1001", samAccountName);
					json.put("1002", canonicalName);
					json.put("1004", targetSAMName);
					// The target path joins the target container path with the target CN, for
					// example "TARGET/Sales" and "Ann" give "TARGET/Sales/Ann".
					json.put("1005", targetCNOU+"/"+ targetCN);
					json.put("1011",distinguishedName);
					// For associated-tab rows the association paths are added as 1010. The helper
					// looks up mapping rows by the 1011 value, so 1011 must be put before this
					// call.
					if((((Integer)r.get("TAB_ID")).intValue())==ASSOCIATED_OBJECTS_TAB_ID)
					{
						JSONObject Json = new JSONObject();

						getConflictObjAssociatedLists(migrationId,json,Json);
					}
					json.put("chkBoxId", (Object) r.get("OBJECT_GUID"));
					json.put("uniqueId",(Object) r.get("OBJECT_GUID"));
					conflictedObjectArray.put(json);
					}
					catch(Exception e) 
					{
						e.printStackTrace();
					}
				}
			}

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
    /**
     * Appends to conflictObj's 1010 array the ASSOCIATION_STRING of every mapping row in this
     * migration whose MEMBER_DN equals conflictObj's 1011 value, creating the array on the first
     * match.
     */
    private static void getConflictObjAssociatedLists(long migrationId,JSONObject conflictObj,JSONObject mappingList)
    {
    	try
    	{
			Table memberMappingTable = Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE);
			SelectQuery sq = new SelectQueryImpl(memberMappingTable);
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_TYPE"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE,"MEMBER_DN"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "ASSOCIATION_STRING"));
			
			Criteria outerCriteria = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			outerCriteria = outerCriteria.and(new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_DN"), conflictObj.get("1011"), QueryConstants.EQUAL));
			sq.setCriteria(outerCriteria);
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if (!obj.isEmpty())
			{
				Iterator it = obj.getRows(MIGRATION_MEMBER_MAPPING_TABLE);
				while (it.hasNext())
				{
					Row r = (Row) it.next();
					JSONArray associatedVia= (conflictObj.has("1010")) ? (JSONArray) conflictObj.get("1010"): new JSONArray();
					associatedVia.put((Object) r.get("ASSOCIATION_STRING"));
					conflictObj.put("1010",associatedVia);
				}
			}
		}
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
    }
    /**
     * Returns the GUIDs of objects on the selected tab of this migration that have no conflict
     * attribute, in the order the query returns them.
     */
    public static JSONArray getSelectedObjectsGUIDList(long migrationId)
    {
        JSONArray selectedObjectsArray = new JSONArray();
        try
        {
            String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "TAB_ID"), ADMigrationUtil.SELECTED_OBJECTS_TAB_ID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"), null, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            DataObject dobj = CommonUtil.getPersistence().get(query);
            if (!dobj.isEmpty())
            {
                Iterator it = dobj.getRows(tableName);
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    String objectGuid = (String) r.get("OBJECT_GUID");
                    selectedObjectsArray.put(objectGuid);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return selectedObjectsArray;
    }

    /**
     * Counts the rows getSelectedObjectProp pages through: selected tab, no conflict attribute,
     * and NAME containing searchText when searchText is non-empty.
     */
    public static int getSelectedObjectsCount(long migrationId, String searchText)
    {
        int count = 0;
        try
        {
            String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column identifierColumn = new Column(tableName, "UNIQUE_ID");
            Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "TAB_ID"), ADMigrationUtil.SELECTED_OBJECTS_TAB_ID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"), null, QueryConstants.EQUAL));
            if (searchText != null & !Objects.equals(searchText, ""))
            {
                Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText, QueryConstants.CONTAINS);
                criteria = criteria.and(criteria1);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(identifierColumn.count());
            count = DBUtil.getCount(query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Overload for callers without a new UPN suffix: it passes "", so the UPN branch copies each
     * source UPN into 1006 unchanged.
     */
    public static JSONArray getSelectedObjectProp(int startIndex, int range, long migrationId, String sourceDomainName, String targetDomainName, String searchText, String objectSpecificAttribute,
            AdventNetResourceBundle rb, boolean getAssociatedObjects)
    {
    	return getSelectedObjectProp(startIndex, range, migrationId, sourceDomainName, targetDomainName, "", searchText, objectSpecificAttribute, rb, getAssociatedObjects);
    }
    /**
     * Overload without a resource bundle: it passes null for rb, so it suits
     * objectSpecificAttribute "upn"; the "groupType" branch reads rb and would throw on every row.
     */
    public static JSONArray getSelectedObjectProp(int startIndex, int range, long migrationId, String sourceDomainName, String targetDomainName,String upnSuffix, String searchText, String objectSpecificAttribute,
            boolean getAssociatedObjects)
    {
    	return getSelectedObjectProp(startIndex, range, migrationId, sourceDomainName, targetDomainName, upnSuffix, searchText, objectSpecificAttribute, null, getAssociatedObjects);
    }
    /**
     * Builds one page of selected, non-conflicted objects sorted by NAME ascending. When
     * getAssociatedObjects is set, a grouped subquery counts distinct member GUIDs per parent GUID
     * through the mapping table and is left-joined on OBJECT_GUID, and its count fills column
     * 1009. The query runs through RelationalAPI on a connection owned by this method, and finally
     * closes both the DataSet and the connection.
     */
    private static JSONArray getSelectedObjectProp(int startIndex, int range, long migrationId, String sourceDomainName, String targetDomainName,String upnSuffix, String searchText, String objectSpecificAttribute,
			AdventNetResourceBundle rb, boolean getAssociatedObjects) 
	{
        JSONArray selectedObjectsArray = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
        	
			String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(getAssociatedObjects)
			{
				SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE));
				subInnerQuery.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "OBJECT_GUID"));
				Column countColumn = Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID").distinct().count();
				countColumn.setColumnAlias("AssociatedObjectsCount");
				subInnerQuery.addSelectColumn(countColumn);
				subInnerQuery.addJoin(new Join(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE), Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE), new String[] { "OBJECT_GUID" },
						new String[] { "PARENT_OBJECT_GUID" }, Join.LEFT_JOIN));
				ArrayList<Column> gbcList = new ArrayList<Column>();
				gbcList.add(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "OBJECT_GUID"));    
				GroupByClause gbc = new GroupByClause(gbcList);
				subInnerQuery.setGroupByClause(gbc); 
				Criteria colCri = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
				colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
				// In the count subquery "" and "-" both mean no member filter; otherwise only
				// members whose sAM name contains searchText are counted.
				if(!searchText.isEmpty() && !searchText.equals("-"))
				{
					colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_SAM_NAME"), searchText, QueryConstants.CONTAINS));
				}	
				subInnerQuery.setCriteria(colCri);
				DerivedTable derivedTable = new DerivedTable("SubInnerQuery", subInnerQuery);
				// The left join keeps objects with no member rows in the page; their count comes
				// back null and is shown as 0.
				query.addJoin(new Join(Table.getTable(tableName), derivedTable, 
                        new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN));
			
				query.addSelectColumn(Column.getColumn("SubInnerQuery", "AssociatedObjectsCount"));
			}	
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_SAM"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_CN"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_SPECIFIC_ATTRIBUTE1"));
			query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_DISTINGUISHED_NAME"));
			query.setRange(new Range(startIndex, range));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "TAB_ID"), ADMigrationUtil.SELECTED_OBJECTS_TAB_ID, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"), null, QueryConstants.EQUAL));
			// The outer name filter is skipped only for an empty string.
			if (!Objects.equals(searchText, ""))
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText,QueryConstants.CONTAINS);
				criteria = criteria.and(criteria1);
			}
			SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, "NAME"), true);
			query.addSortColumn(sortColumn);
			query.setRange(new Range(startIndex, range));
			query.setCriteria(criteria);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) 
			{
				try 
				{
					JSONObject json = new JSONObject();
					String samAccountName = (String) dataSet.getValue("NAME");
					String targetSAM = (String) dataSet.getValue("TARGET_SAM");
					String targetCN = (String) dataSet.getValue("TARGET_CN");
					String distinguishedName = (String) dataSet.getValue("DISTINGUISHED_NAME");
					String targetDN = (String) dataSet.getValue("TARGET_DISTINGUISHED_NAME");
					String canonicalName = getCNFromDN(distinguishedName, sourceDomainName, true, true);
					String targetCNOU = getCNFromDN(targetDN, targetDomainName, true, true);

					// objectSpecificAttribute picks how OBJECT_SPECIFIC_ATTRIBUTE1 is read: "upn"
					// fills 1003 and 1006, "groupType" fills 1008, and any other value fills
					// neither.
					if(objectSpecificAttribute.equals("upn")) 
					{
						String upn = (String) dataSet.getValue("OBJECT_SPECIFIC_ATTRIBUTE1");
						if(upn!= null && !upn.equals("-") && !upnSuffix.isEmpty()) 
						{
							int length = ((upn.lastIndexOf("@")) != -1) ? upn.lastIndexOf("@") : upn.length();
							String upnPrefix = upn.substring(0, length);
							json.put("1003", upn);
							json.put("1006", upnPrefix + "@" + upnSuffix);
							
						}
						else if(upn==null) 
						{
							json.put("1003", "-");
							json.put("1006", "-");
						}
						else 
						{
							json.put("1003", upn);
							json.put("1006", upn);
							
						}
						
					}
					else if(objectSpecificAttribute.equals("groupType"))
					{
						String groupType = (String) dataSet.getValue("OBJECT_SPECIFIC_ATTRIBUTE1");
						HashMap<String, String> groupTypeScope = GroupModificationUtil.getGroupScopeAndType(groupType);
				        String groupTypeString = rb.getString(groupTypeScope.get("groupType"));
				        String groupScopeString = rb.getString(groupTypeScope.get("groupScope"));
				        json.put("1008", groupTypeString+" / "+ groupScopeString);
					}
					
					json.put("1001", samAccountName);
					json.put("1002", canonicalName);
					json.put("1004", targetSAM);
					json.put("1005", targetCNOU + "/" + targetCN);
					json.put("1011",distinguishedName);
					if (getAssociatedObjects) 
					{
						// A null count from the left join is shown as 0.
						json.put("1009", ((dataSet.getValue("AssociatedObjectsCount") != null)?  (Object) dataSet.getValue("AssociatedObjectsCount") : (Object)0));
					}
					json.put("chkBoxId", (Object) dataSet.getValue("OBJECT_GUID"));
					json.put("uniqueId", (Object) dataSet.getValue("OBJECT_GUID"));
					selectedObjectsArray.put(json);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			dataSet.close();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally {
					// DBUtil.closeDataSetAndConnection runs on every path, including after a
					// failed query, so the connection taken above is always handed back.
					DBUtil.closeDataSetAndConnection(dataSet, connection);
				}	

			return selectedObjectsArray;
		}
    /**
     * Counts distinct member sAM names in this migration's mapping rows whose member also has an
     * associated-tab row in the same migration, optionally limited to sAM names containing
     * searchText. Distinct names are counted, so two members sharing one sAM name count once.
     */
    public static int getAssociatedObjectsCount(long migrationId, String searchText) 
	{
		int count = 0;
		try 
		{
			String tableName = MIGRATION_MEMBER_MAPPING_TABLE;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Column distinctColumn = new Column(tableName, "MEMBER_SAM_NAME").distinct();
			Criteria criteria = new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);

			// The join requires the same GUID, the same migration id and the associated tab on the
			// object row; a mapping row failing any of these is not counted.
			Criteria crit1 = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"), Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "OBJECT_GUID"),
					QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"),Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"),QueryConstants.EQUAL);
			Criteria crit3 = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "TAB_ID"), ADMigrationUtil.ASSOCIATED_OBJECTS_TAB_ID, QueryConstants.EQUAL);

			query.addJoin(new Join(MIGRATION_MEMBER_MAPPING_TABLE, MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, crit1.and(crit2.and(crit3)), Join.INNER_JOIN));
			
			if (searchText != null && !searchText.isEmpty())
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "MEMBER_SAM_NAME"), searchText, QueryConstants.CONTAINS);
				criteria = criteria.and(criteria1);
			}

			query.setCriteria(criteria);
			query.addSelectColumn(distinctColumn.count());
			
			count = DBUtil.getCount(query);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return count;
	}
    /**
     * Lists the member GUIDs behind the associated-objects tab, each once, in first-seen order.
     * The first query matches mapping rows by sAM name against this migration's associated-tab
     * object rows that have no conflict. Only when it finds nothing does a second query return
     * every distinct member GUID of the migration.
     */
    public static JSONArray getAssociatedObjectsGUIDList(long migrationId) 
    {
    	JSONArray associatedList = new JSONArray();
		JSONObject associatedJson = new JSONObject();
		Connection connection= null;
		DataSet dataSet= null;
		try
		{

			Table memberMappingTable = Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE);
			SelectQuery sq = new SelectQueryImpl(memberMappingTable);
			
			SelectQuery  subInnerQuery = new SelectQueryImpl(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE,"SubInnerQuerytable"));
			Column distCol = Column.getColumn("SubInnerQuerytable", "NAME").distinct();
			subInnerQuery.addSelectColumn(distCol);
			Criteria colCri = new Criteria(Column.getColumn("SubInnerQuerytable", "MIGRATION_ID"), migrationId,QueryConstants.EQUAL);
			colCri  = colCri.and(new Criteria(Column.getColumn("SubInnerQuerytable", "CONFLICT_ATTRIBUTE"), null,QueryConstants.EQUAL));
			colCri = colCri.and(new Criteria(Column.getColumn("SubInnerQuerytable", "TAB_ID"), ADMigrationUtil.ASSOCIATED_OBJECTS_TAB_ID, QueryConstants.EQUAL));
			SortColumn sortColumn = new SortColumn(Column.getColumn("SubInnerQuerytable", "NAME"), true);
			subInnerQuery.addSortColumn(sortColumn);
			subInnerQuery.setCriteria(colCri);
			DerivedTable derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery);
			
			// The inner join matches on MEMBER_SAM_NAME = NAME, not on GUID, so any mapping row
			// whose member sAM name equals an associated object's name is included.
			sq.addJoin(new Join(memberMappingTable, derivedTable,new String[] { "MEMBER_SAM_NAME" }, new String[] { "NAME" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"));
			Criteria outerCriteria = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			sq.addJoin(new Join(MIGRATION_MEMBER_MAPPING_TABLE, MIGRATION_OBJECT_PROP_AND_STATUS_TABLE,new String[] { "MEMBER_OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.LEFT_JOIN));
			sq.setCriteria(outerCriteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
		
	
		Field changeMap = associatedJson.getClass().getDeclaredField("map");
		changeMap.setAccessible(true);
		changeMap.set(associatedJson, new LinkedHashMap<String, Object>());
		changeMap.setAccessible(false);
	
		ArrayList<String>guidList = new ArrayList<>();
		while (dataSet.next())
		{
			String memberObjectGuid = (String) dataSet.getValue("MEMBER_OBJECT_GUID");
			if (!guidList.contains(memberObjectGuid)) 
			{
				guidList.add(memberObjectGuid);
			}
		}
		
		// The fallback query selects more columns than the loop reads; only MEMBER_OBJECT_GUID
		// goes into the result.
		if(guidList.isEmpty()) 
		{
			sq = new SelectQueryImpl(memberMappingTable);
			subInnerQuery = new SelectQueryImpl(Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE, "SubInnerQuerytable"));
			distCol = Column.getColumn("SubInnerQuerytable", "MEMBER_OBJECT_GUID").distinct();
			subInnerQuery.addSelectColumn(distCol);
			colCri = new Criteria(Column.getColumn("SubInnerQuerytable", "MIGRATION_ID"), migrationId,QueryConstants.EQUAL);
			subInnerQuery.setCriteria(colCri);
			derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery);
			
			sq.addJoin(new Join(memberMappingTable, derivedTable,new String[] { "MEMBER_OBJECT_GUID" }, new String[] { "MEMBER_OBJECT_GUID" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_SAM_NAME"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_TYPE"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE,"MEMBER_DN"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "ASSOCIATION_STRING"));
			outerCriteria = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			sq.setCriteria(outerCriteria);
			sq.addJoin(new Join(MIGRATION_MEMBER_MAPPING_TABLE, "ADSMGroupGeneralDetails",new String[] { "MEMBER_OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_TYPE"));
			sq.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"));
			
			// Release the first query's resources before running the second one
			DBUtil.closeDataSetAndConnection(dataSet, connection);
			dataSet = null;
			connection = null;
			relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			
			while (dataSet.next())
			{
				String memberObjectGuid = (String) dataSet.getValue("MEMBER_OBJECT_GUID");
				if (!guidList.contains(memberObjectGuid)) 
				{
					guidList.add(memberObjectGuid);
				}
			}
		}
		
		// Copies the de-duplicated GUIDs into the returned array in the order they were first
		// seen.
		for (String guid : guidList)
		{
			associatedList.put(guid);
			
		}
	} 
    catch (Exception e) 
	{
		e.printStackTrace();
	}
    finally {
		DBUtil.closeDataSetAndConnection(dataSet, connection);
	}	
	
	return associatedList;
		
	}
    
    /**
     * Builds one page of the associated-objects tab for user migrations. The page range is applied
     * inside the derived table, to this migration's associated-tab, non-conflicted object names
     * sorted ascending, and those names are joined to the mapping table on MEMBER_SAM_NAME.
     * Mapping rows are merged into one JSON entry per member GUID, whose 1010 array collects every
     * association path. Source and target names are both the member's sAM name, and target UPNs
     * are rewritten with upnSuffix like getSelectedObjectProp does.
     */
    public static JSONArray getAssociatedObjects(String domainName,String targetDomainName, String upnSuffix, String searchText,Long migrationId,Integer startInd,Integer range, JSONObject mappingList,AdventNetResourceBundle rb)
	{
		JSONArray associatedList = new JSONArray();
		JSONObject associatedJson = new JSONObject();
		Connection connection= null;
		DataSet dataSet= null;
		try
		{
			Table memberMappingTable = Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE);
			SelectQuery sq = new SelectQueryImpl(memberMappingTable);
			
			SelectQuery  subInnerQuery = new SelectQueryImpl(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE,"SubInnerQuerytable"));
			Column distCol = Column.getColumn("SubInnerQuerytable", "NAME").distinct();
			subInnerQuery.addSelectColumn(distCol);
			subInnerQuery.addSelectColumn(Column.getColumn("SubInnerQuerytable", "OBJECT_SPECIFIC_ATTRIBUTE1"));
			subInnerQuery.addSelectColumn(Column.getColumn("SubInnerQuerytable", "TARGET_DISTINGUISHED_NAME"));
			subInnerQuery.addSelectColumn(Column.getColumn("SubInnerQuerytable", "TARGET_CN"));

			
			
			Criteria colCri = new Criteria(Column.getColumn("SubInnerQuerytable", "MIGRATION_ID"), migrationId,QueryConstants.EQUAL);
			if(!searchText.isEmpty() && !searchText.equals("-"))
			{
				colCri = colCri.and(new Criteria(Column.getColumn("SubInnerQuerytable","NAME"),searchText,QueryConstants.CONTAINS));
			}
			colCri  = colCri.and(new Criteria(Column.getColumn("SubInnerQuerytable", "CONFLICT_ATTRIBUTE"), null,QueryConstants.EQUAL));
			colCri = colCri.and(new Criteria(Column.getColumn("SubInnerQuerytable", "TAB_ID"), ADMigrationUtil.ASSOCIATED_OBJECTS_TAB_ID, QueryConstants.EQUAL));
			SortColumn sortColumn = new SortColumn(Column.getColumn("SubInnerQuerytable", "NAME"), true);
			subInnerQuery.addSortColumn(sortColumn);
			subInnerQuery.setCriteria(colCri);
			// Paging the inner name list means one page covers up to range names, and the outer
			// rows are every mapping row for those names.
			subInnerQuery.setRange(new Range(startInd,range)); 
			DerivedTable derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery); 
			
			sq.addJoin(new Join(memberMappingTable, derivedTable,new String[] { "MEMBER_SAM_NAME" }, new String[] { "NAME" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_SAM_NAME"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_TYPE"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_DN"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "ASSOCIATION_STRING"));
			sq.addSelectColumn(Column.getColumn("SubInnerQuerytable", "OBJECT_SPECIFIC_ATTRIBUTE1"));
			sq.addSelectColumn(Column.getColumn("SubInnerQuerytable", "TARGET_DISTINGUISHED_NAME"));
			sq.addSelectColumn(Column.getColumn("SubInnerQuerytable", "TARGET_CN"));

			Criteria outerCriteria = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			sq.setCriteria(outerCriteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
		
	
		// Swaps the JSONObject's private map field for a LinkedHashMap so that keys() later
		// returns member GUIDs in the order they were first met, which keeps the page in the inner
		// sort order.
		Field changeMap = associatedJson.getClass().getDeclaredField("map");
		changeMap.setAccessible(true);
		changeMap.set(associatedJson, new LinkedHashMap<String, Object>());
		changeMap.setAccessible(false);
	
		
		while (dataSet.next())
		{
			try 
			{
			String memberObjectGuid = (String) dataSet.getValue("MEMBER_OBJECT_GUID");
			// A GUID already seen only adds its association string to the existing 1010 array; all
			// other columns come from the first row for that GUID.
			if (associatedJson.has(memberObjectGuid))
			{
				JSONObject jsonValue = (JSONObject) associatedJson.get(memberObjectGuid);
				JSONArray associatedVia= (JSONArray) jsonValue.get("1010");
				associatedVia.put((Object) dataSet.getValue("ASSOCIATION_STRING"));
				jsonValue.put("1010",associatedVia);
			}
			else
			{
				JSONObject jsonValue = new JSONObject();
				jsonValue.put("chkBoxId", memberObjectGuid);
				jsonValue.put("uniqueId", memberObjectGuid);
				String samAccountName = (String) dataSet.getValue("MEMBER_SAM_NAME");
				String dn = (String) dataSet.getValue("MEMBER_DN");
				String objectType = (String) dataSet.getValue("MEMBER_OBJECT_TYPE");
				String targetDN = (String) dataSet.getValue("TARGET_DISTINGUISHED_NAME");
				String targetCN = (String) dataSet.getValue("TARGET_CN");
				String canonicalName = getCNFromDN(dn, domainName, true, true);
				String targetCNOU = getCNFromDN(targetDN, targetDomainName, true, true);
				jsonValue.put("1001", samAccountName);
				jsonValue.put("1002", canonicalName );
				jsonValue.put("1004", samAccountName);
				jsonValue.put("1005", targetCNOU+"/"+targetCN);
				jsonValue.put("1007", objectType);
				jsonValue.put("1011", dn);
				// Members that are not users go to the group branch, which reads
				// OBJECT_SPECIFIC_ATTRIBUTE1 as a group type and needs a non-null rb; a failure
				// there only drops that mapping row, through the per-row catch.
				if(objectType.equalsIgnoreCase("user"))
				{
					String upn = (String) dataSet.getValue("OBJECT_SPECIFIC_ATTRIBUTE1");
					if(upn!= null && !upn.equals("-") && !upnSuffix.isEmpty()) 
					{
						int length = ((upn.lastIndexOf("@")) != -1) ? upn.lastIndexOf("@") : upn.length();
						String upnPrefix = upn.substring(0, length);
						jsonValue.put("1003", upn);
						jsonValue.put("1006", upnPrefix + "@" + upnSuffix);
						
					}
					else if(upn==null) 
					{
						jsonValue.put("1003", "-");
						jsonValue.put("1006", "-");
					}
					else 
					{
						jsonValue.put("1003", upn);
						jsonValue.put("1006", upn);
						
					}
					
				}
				else
				{
					String groupType = (String) dataSet.getValue("OBJECT_SPECIFIC_ATTRIBUTE1");
					HashMap<String, String> groupTypeScope = GroupModificationUtil.getGroupScopeAndType(groupType);
			        String groupTypeString = rb.getString(groupTypeScope.get("groupType"));
			        String groupScopeString = rb.getString(groupTypeScope.get("groupScope"));
			        jsonValue.put("1008", groupTypeString+" / "+ groupScopeString);
				}
				JSONArray associatedVia= new JSONArray();
				associatedVia.put((Object) dataSet.getValue("ASSOCIATION_STRING"));
				jsonValue.put("1010",associatedVia);
				associatedJson.put(memberObjectGuid,jsonValue);
			}
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			
		}
		// Flattens the ordered map into the returned array, one entry per member GUID.
		Iterator<String> keys = associatedJson.keys();
		while (keys.hasNext())
		{
			associatedList.put(associatedJson.get(keys.next()));
		}
	} 
    catch (Exception e) 
	{
		e.printStackTrace();
	}
    finally {
		DBUtil.closeDataSetAndConnection(dataSet, connection);
	}	
	
	return associatedList;
		
	}
    /**
     * Builds one page of the associated-objects tab for group migrations. The derived table pages
     * distinct member GUIDs of this migration, optionally limited to member sAM names containing
     * searchText. All mapping rows of those GUIDs are inner-joined to their own object rows in the
     * same migration on the associated tab with no conflict, then merged per GUID as in
     * getAssociatedObjects.
     */
    public static JSONArray getAssociatedListsForGroup(String domainName,String targetDomainName, String searchText,long migrationId, 
    		Integer startInd, Integer range, JSONObject mappingList,AdventNetResourceBundle rb)
	{
		JSONArray associatedList = new JSONArray();
		JSONObject associatedJson = new JSONObject();
		Connection connection= null;
		DataSet dataSet= null;
		try
		{
				Table memberMappingTable = Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE);
				SelectQuery sq = new SelectQueryImpl(memberMappingTable);
				
				SelectQuery  subInnerQuery = new SelectQueryImpl(Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE,"SubInnerQuerytable"));
				Column distCol = Column.getColumn("SubInnerQuerytable", "MEMBER_OBJECT_GUID").distinct();
				subInnerQuery.addSelectColumn(distCol);
				
				Criteria colCri = new Criteria(Column.getColumn("SubInnerQuerytable", "MIGRATION_ID"), migrationId,QueryConstants.EQUAL);
				
				if(!searchText.isEmpty() && !searchText.equals("-"))
				{
					colCri = colCri.and(new Criteria(Column.getColumn("SubInnerQuerytable","MEMBER_SAM_NAME"),searchText, QueryConstants.CONTAINS));
				}
				subInnerQuery.setCriteria(colCri);
				subInnerQuery.setRange(new Range(startInd,range)); 
				DerivedTable derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery); 
				
				sq.addJoin(new Join(memberMappingTable, derivedTable,new String[] { "MEMBER_OBJECT_GUID" }, new String[] { "MEMBER_OBJECT_GUID" }, Join.INNER_JOIN));
				
				sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_SAM_NAME"));
				sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"));
				sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_TYPE"));
				sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_DN"));
				sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "ASSOCIATION_STRING"));
				// GUID, migration id, tab and conflict are all join conditions, so a paged GUID
				// without a matching associated object row yields no entry and the page can hold
				// fewer entries than range.
				Criteria crit1 = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"), Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "OBJECT_GUID"), QueryConstants.EQUAL);
				Criteria crit2 = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), QueryConstants.EQUAL);
				Criteria crit3 = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "TAB_ID"), ADMigrationUtil.ASSOCIATED_OBJECTS_TAB_ID, QueryConstants.EQUAL);
				crit3 = crit3.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "CONFLICT_ATTRIBUTE"), null, QueryConstants.EQUAL));
				sq.addJoin(new Join(MIGRATION_MEMBER_MAPPING_TABLE, MIGRATION_OBJECT_PROP_AND_STATUS_TABLE,crit1.and(crit2.and(crit3)), Join.INNER_JOIN));
				
				sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "OBJECT_SPECIFIC_ATTRIBUTE1"));
				sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "TARGET_DISTINGUISHED_NAME"));
				sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "TARGET_CN"));
				Criteria outerCriteria = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
				sq.setCriteria(outerCriteria);
				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
				dataSet = relAPI.executeQuery(sq, connection);
			
		
			// Same LinkedHashMap swap as in getAssociatedObjects, so output order follows the
			// first row seen for each GUID.
			Field changeMap = associatedJson.getClass().getDeclaredField("map");
			changeMap.setAccessible(true);
			changeMap.set(associatedJson, new LinkedHashMap<String, Object>());
			changeMap.setAccessible(false);
		
			
			while (dataSet.next())
			{
				try 
				{
				String memberObjectGuid = (String) dataSet.getValue("MEMBER_OBJECT_GUID");
				if (associatedJson.has(memberObjectGuid))
				{
					JSONObject jsonValue = (JSONObject) associatedJson.get(memberObjectGuid);
					JSONArray associatedVia= (JSONArray) jsonValue.get("1010");
					associatedVia.put((Object) dataSet.getValue("ASSOCIATION_STRING"));
					jsonValue.put("1010",associatedVia);
				}
				else
				{
					JSONObject jsonValue = new JSONObject();
					jsonValue.put("chkBoxId", memberObjectGuid);
					jsonValue.put("uniqueId", memberObjectGuid);
					String samAccountName = (String) dataSet.getValue("MEMBER_SAM_NAME");
					String dn = (String) dataSet.getValue("MEMBER_DN");
					String objectType = (String) dataSet.getValue("MEMBER_OBJECT_TYPE");
					String targetDN = (String) dataSet.getValue("TARGET_DISTINGUISHED_NAME");
					String targetCN = (String) dataSet.getValue("TARGET_CN");
					String canonicalName = getCNFromDN(dn, domainName, true, true);
					String targetCNOU = getCNFromDN(targetDN, targetDomainName, true, true);
					jsonValue.put("1001", samAccountName);
					jsonValue.put("1002", canonicalName);
					jsonValue.put("1004", samAccountName);
					jsonValue.put("1005", targetCNOU+"/"+targetCN);
					jsonValue.put("1007", objectType);
					jsonValue.put("1011", dn);
					if(objectType.equalsIgnoreCase("user"))
					{
						String upn = (String) dataSet.getValue("OBJECT_SPECIFIC_ATTRIBUTE1");
						// Unlike getAssociatedObjects, no suffix is applied here: the target UPN
						// column repeats the source UPN, or "-" when it is null.
						if(upn==null) 
						{
							jsonValue.put("1003", "-");
							jsonValue.put("1006", "-");
						}
						else 
						{
							jsonValue.put("1003", upn);
							jsonValue.put("1006", upn);
						}
						
					}
					else
					{
						String groupType = (String) dataSet.getValue("OBJECT_SPECIFIC_ATTRIBUTE1");
						HashMap<String, String> groupTypeScope = GroupModificationUtil.getGroupScopeAndType(groupType);
				        String groupTypeString = rb.getString(groupTypeScope.get("groupType"));
				        String groupScopeString = rb.getString(groupTypeScope.get("groupScope"));
				        jsonValue.put("1008", groupTypeString+" / "+ groupScopeString);
					}
					JSONArray associatedVia= new JSONArray();
					associatedVia.put((Object) dataSet.getValue("ASSOCIATION_STRING"));
					jsonValue.put("1010",associatedVia);
					associatedJson.put(memberObjectGuid,jsonValue);
				}
				}
				catch(Exception e) 
				{
					e.printStackTrace();
				}
				
			}
			Iterator<String> keys = associatedJson.keys();
			while (keys.hasNext())
			{
				associatedList.put(associatedJson.get(keys.next()));
			}
		} 
	    catch (Exception e) 
		{
			e.printStackTrace();
		}
	    finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}	
		
		return associatedList;
		
	}
	/**
	 * Counts scheduled rows of this migration, the rows getReviewProp pages through; an empty
	 * searchText means no name filter.
	 */
	public static int getReviewCount(long migrationId, String searchText) 
	{
		int count=0;
		try 
		{
			String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS"), ADMigrationUtil.MIGRATION_SCHEDULED, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
			Column identifierColumn = new Column(tableName, "UNIQUE_ID");

			if (!Objects.equals(searchText, "")) 
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText, QueryConstants.CONTAINS);
				criteria = criteria.and(criteria1);
			}

			query.setCriteria(criteria);
			query.addSelectColumn(identifierColumn.count());
			count = DBUtil.getCount(query);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Builds one page of scheduled objects for the review grid, sorted on sortAttribColumn or on
	 * NAME when it is empty, ascending or descending by sortingOrder. The source DN is shown raw
	 * under 1002 and the object type under 1003. Each row is built in its own try block so one bad
	 * row does not drop the page.
	 */
	public static JSONArray getReviewProp(int startIndex, int range, long migrationId, String searchText, String sortAttribColumn, boolean sortingOrder) 
	{
		JSONArray userArray = new JSONArray();		
		try
		{
			String tableName = MIGRATION_OBJECT_PROP_AND_STATUS_TABLE;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn(tableName, "NAME"));
			query.addSelectColumn(Column.getColumn(tableName,"OBJECT_SPECIFIC_ATTRIBUTE1"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_SAM"));
			query.addSelectColumn(Column.getColumn(tableName, "TARGET_CN"));
			query.addSelectColumn(Column.getColumn(tableName, "OBJECT_TYPE"));
			query.addSelectColumn(Column.getColumn(tableName, "CONFLICT_ATTRIBUTE"));
			Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS"), ADMigrationUtil.MIGRATION_SCHEDULED, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
			SortColumn sortColumn ;
			if (searchText != null & !Objects.equals(searchText, ""))
			{
				Criteria criteria1 = new Criteria(Column.getColumn(tableName, "NAME"), searchText, QueryConstants.CONTAINS);
				criteria = criteria.and(criteria1);
			}
			if(!sortAttribColumn.isEmpty())
			{
				sortColumn = new SortColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, sortAttribColumn),sortingOrder);
			}
			else
			{
				 sortColumn = new SortColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"),sortingOrder);
			}
			query.addSortColumn(sortColumn);
			query.setRange(new Range(startIndex, range));
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty()) 
			{
				Iterator it = obj.getRows(tableName);
				while (it.hasNext()) 
				{
					try
					{
					Row r = (Row) it.next();
					JSONObject json = new JSONObject();
					String samAccountName = (String) r.get("NAME");
					String distinguishedName = (String) r.get("DISTINGUISHED_NAME");
					String targetDN = (String) r.get("TARGET_DISTINGUISHED_NAME");
					String targetCN = (String)r.get("TARGET_CN");
					String targetSAM = (String)r.get("TARGET_SAM");
					String conflictAttribute = (String) r.get("CONFLICT_ATTRIBUTE");
					json.put("1001",samAccountName);
					json.put("1002",distinguishedName);
					json.put("1003", r.get("OBJECT_TYPE"));
					// Conflicted objects show their resolved target sAM name; others keep their
					// source name as the target.
					if(conflictAttribute!= null) 
					{
						json.put("1004", targetSAM);	
					}
					else 
					{
						json.put("1004", samAccountName);
					}
					// The target DN is rebuilt as a full DN: TARGET_CN "Ann" with
					// TARGET_DISTINGUISHED_NAME "OU=Sales,DC=t,DC=com" gives
					// "CN=Ann,OU=Sales,DC=t,DC=com".
					json.put("1005","CN="+targetCN+","+targetDN);
					// OBJECT_GUID is in the select list above, so these values identify the row
					// for the grid checkbox.
					json.put("chkBoxId", (Object) r.get("OBJECT_GUID"));
					json.put("uniqueId", (Object) r.get("OBJECT_GUID"));
					userArray.put(json);
					}
					catch(Exception e) 
					{
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) 
		{

			e.printStackTrace();
		}

		return userArray;
	}

	/**
	 * Records the review choice in two steps. First every row of the migration is marked
	 * previewed, then the rows whose GUIDs are in selectedGuidList are set back to scheduled, so
	 * in the end exactly the listed objects are scheduled. Swapping the two updates would leave
	 * everything previewed. They run as separate calls: if the second one fails, every row stays
	 * previewed and the exception is only printed.
	 */
	public static void updateReviewObjects(JSONArray selectedGuidList, long migrationId)
	{
		try 
		{
			UpdateQuery query = new UpdateQueryImpl(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);
			Criteria updateCriteria = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			query.setCriteria(updateCriteria);
			query.setUpdateColumn("STATUS", ADMigrationUtil.MIGRATION_PREVIEWED);
			CommonUtil.getPersistence().update(query);

			ArrayList<String> guidList = new ArrayList<>();
			// Each element must be a String; any other type throws a ClassCastException after the
			// first update has already marked every row previewed.
			for (Object array : selectedGuidList)
			{
				guidList.add((String) array);
			}
			query = new UpdateQueryImpl(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);
			updateCriteria = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			updateCriteria = updateCriteria.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "OBJECT_GUID"), guidList.toArray(), QueryConstants.IN));
			query.setCriteria(updateCriteria);
			query.setUpdateColumn("STATUS", ADMigrationUtil.MIGRATION_SCHEDULED);
			CommonUtil.getPersistence().update(query);

		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes mapping rows whose parent object row in this migration and tab is previewed, so
	 * members reached only through unchosen parents are no longer listed. It depends on
	 * updateReviewObjects having already set the previewed status.
	 */
	public static void deleteUnSelectedObjects(long migrationId,int tabId) 
	{
	      try {
	          DeleteQuery query = new DeleteQueryImpl(MIGRATION_MEMBER_MAPPING_TABLE);
	          query.addJoin(new Join(MIGRATION_MEMBER_MAPPING_TABLE, MIGRATION_OBJECT_PROP_AND_STATUS_TABLE,new String[] { "PARENT_OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));
	          Criteria crit = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), MIGRATION_PREVIEWED, QueryConstants.EQUAL);
	          crit = crit.and(new Criteria(new Column(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
	          crit = crit.and(new Criteria(new Column(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "TAB_ID"), tabId, QueryConstants.EQUAL));

	          query.setCriteria(crit);
	          DataAccess.delete(query);
	          LOGGER.log(Level.FINE, "Deleted associated object mapping of unselected groups");
	      }
	      catch (Exception e)
	      {
	          e.printStackTrace();
	      }

	}
	
	/**
	 * Returns the member GUIDs of one object type in this migration, ordered by the length of
	 * their association string, shortest first, so members reached through shorter chains come
	 * first. A GUID reached along several paths appears once per path. The caller supplies the
	 * connection and must close the returned DataSet; on failure the method returns null.
	 */
	public static DataSet getAssociatedObjDataSetForMigration(long migrationId, String objectType, Connection connection)
	{
		DataSet dataSet = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"));
			Criteria colCri = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);
			colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_TYPE"), objectType, QueryConstants.EQUAL));
			sq.setCriteria(colCri);
			Column lengthCol=Column.createFunction("LENGTH", new Object[]{Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "ASSOCIATION_STRING")});
			lengthCol.setColumnAlias("AssociationLength");
			lengthCol.setType(8);
			sq.addSortColumn(new SortColumn(lengthCol,true));
			RelationalAPI relAPI = RelationalAPI.getInstance();
			dataSet = relAPI.executeQuery(sq, connection);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return dataSet;
	}

	/**
	 * Shorthand for the result columns with a target DN column instead of a target name column.
	 */
	public static JSONArray getMigrationResultColumns(boolean hasSamName, boolean hasSort) throws JSONException
	{
		return getMigrationResultColumns(hasSamName, false, hasSort);
	}

	/**
	 * Builds the four result-grid columns. Column 1001 reads NAME either way and only changes its
	 * label between sAM account name and display name; column 1003 shows either a target name,
	 * which is never sortable, or the target DN. The widths 15%, 28%, 28% and 29% add up to 100%.
	 */
	public static JSONArray getMigrationResultColumns(boolean hasSamName, boolean targetName, boolean hasSort) throws JSONException
	{
		JSONArray jsonArray = new JSONArray();
		JSONObject json = new JSONObject();
		if(hasSamName){
            json.put("ATTRIB_LDAP_NAME","sAMAccountName")
                    .put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.sam_name")
                    .put("ATTRIB_COLUMN_NAME","NAME")
                    .put("ATTRIB_COLUMN_NAME","NAME")
                    .put("ATTRIB_ID",1001)
                    .put("columnName",String.valueOf(1001))
                    .put("columnDispName","admp.common.attrib_disp_name.sam_name")
					.put("IS_SORT", hasSort)
					.put("colWidth", "15%");
        } else {
            json.put("ATTRIB_LDAP_NAME","displayName")
                    .put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.display_name")
                    .put("ATTRIB_COLUMN_NAME","NAME")
                    .put("ATTRIB_COLUMN_NAME","NAME")
                    .put("ATTRIB_ID",1001)
                    .put("columnName",String.valueOf(1001))
                    .put("columnDispName","admp.common.attrib_disp_name.display_name")
					.put("IS_SORT", hasSort)
					.put("colWidth", "15%");
        }
		jsonArray.put(json);
		
		json = new JSONObject();
		json.put("ATTRIB_LDAP_NAME","distinguishedName") 
			.put("ATTRIB_DISP_NAME","admp.mgmt.migration.old_distinguished_name")
			.put("ATTRIB_COLUMN_NAME","DISTINGUISHED_NAME")
			.put("ATTRIB_COLUMN_NAME","DISTINGUISHED_NAME")
			.put("ATTRIB_ID",1002)
			.put("columnName", String.valueOf(1002))
			.put("columnDispName","admp.mgmt.migration.old_distinguished_name")
			.put("IS_SORT", hasSort)
			.put("colWidth", "28%");
		jsonArray.put(json);
		
		json = new JSONObject();
		if(targetName) 
		{
			json.put("ATTRIB_LDAP_NAME","targetName")
					.put("ATTRIB_DISP_NAME","admp.mgmt.migration.target_name")
					.put("ATTRIB_COLUMN_NAME","TARGET_NAME")
					.put("ATTRIB_COLUMN_NAME","TARGET_NAME")
					.put("ATTRIB_ID",1003)
					.put("columnName",String.valueOf(1003))
					.put("columnDispName","admp.mgmt.migration.target_name")
					.put("IS_SORT", false)
					.put("colWidth", "28%");
		}else{
			json.put("ATTRIB_LDAP_NAME","targetDistinguishedName")
					.put("ATTRIB_DISP_NAME","admp.mgmt.migration.new_distinguished_name")
					.put("ATTRIB_COLUMN_NAME","TARGET_DISTINGUISHED_NAME")
					.put("ATTRIB_COLUMN_NAME","TARGET_DISTINGUISHED_NAME")
					.put("ATTRIB_ID",1003)
					.put("columnName",String.valueOf(1003))
					.put("columnDispName","admp.mgmt.migration.new_distinguished_name")
					.put("IS_SORT", hasSort)
					.put("colWidth", "28%");
		}
		jsonArray.put(json);

		json = new JSONObject();
		// The status column is flagged with EXCLUDE_ESCAPE_HANDLE, so whatever renders the grid is
		// told not to escape its STATUS_DESCRIPTION text.
		json.put("ATTRIB_LDAP_NAME","statusDescription") 
			.put("ATTRIB_DISP_NAME","admp.mgmt.common.text.status")
			.put("ATTRIB_COLUMN_NAME","STATUS_DESCRIPTION")
			.put("ATTRIB_COLUMN_NAME","STATUS_DESCRIPTION")
			.put("ATTRIB_ID",1004)
			.put("columnName",String.valueOf(1004))
			.put("columnDispName","admp.mgmt.common.text.status")
			.put("IS_SORT", hasSort)
			.put("colWidth", "29%")
			.put("EXCLUDE_ESCAPE_HANDLE", true);
		jsonArray.put(json);
		return jsonArray;
	}
	
	/**
	 * Renders an association chain as HTML: the first entry in bold grey, the middle entries faded
	 * and joined by " --> ", then the member name in bold. For ["G1", "G2"] and "ann" the visible
	 * text is "G1 --> G2 --> ann". The list must hold at least one entry, since get(0) throws on
	 * an empty list.
	 */
	public static String toArrowSepStr(ArrayList<String>list, String memberSamName)
	{
		StringBuilder arrowSepStr = new StringBuilder("<b style=\"color:#787878;\">"+list.get(0)+"</b><span style=\"opacity:0.6\">");
		for (int i = 1; i < list.size(); i++)
		{
			arrowSepStr.append(" --> ").append(list.get(i));
		}
		arrowSepStr.append("</span> --> <b style=\"color:#787878;\">").append(memberSamName).append("</b>");
		return arrowSepStr.toString();
	}
	
	/**
	 * Returns the DNs of the groups the object should belong to after migration, or null when
	 * there are none. A parent migrated in this migration gives its target DN only if that parent
	 * migrated successfully. A parent that did not migrate successfully adds nothing, and the
	 * groups gathered from other parents are kept. A parent with no object row (MIGRATION_ID null
	 * from the LEFT JOIN) gives its source PARENT_DN. Parent rows from other migrations are
	 * skipped.
	 */
	public static ArrayList<String> getMemberOfList(Long listenerMigrationId,String objectGUID)
	{
		ArrayList<String>memberOf = null;
		Connection connection= null;
		DataSet dataSet= null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(MIGRATION_MEMBER_MAPPING_TABLE));
			sq.addSelectColumn(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "PARENT_DN"));
			Criteria colCri = new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MIGRATION_ID"), listenerMigrationId,QueryConstants.EQUAL);
			colCri =  colCri.and(new Criteria(Column.getColumn(MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_OBJECT_GUID"), objectGUID,QueryConstants.EQUAL));
			sq.setCriteria(colCri);
			Join join = new Join(MIGRATION_MEMBER_MAPPING_TABLE, MIGRATION_OBJECT_PROP_AND_STATUS_TABLE,new String[] { "PARENT_OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, Join.LEFT_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "TARGET_DISTINGUISHED_NAME"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"));
			sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"));
			
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq, connection);
			while(dataSet.next())
			{
				String targetDN =(String) dataSet.getValue("TARGET_DISTINGUISHED_NAME");
				Integer status = (Integer) dataSet.getValue("STATUS");
				Long migId = (Long) dataSet.getValue("MIGRATION_ID");
				// A row with a MIGRATION_ID from the joined object row that differs from the
				// listener's migration is skipped; a null id means the parent has no object row
				// and falls through to the PARENT_DN case.
				if(migId!= null && !(listenerMigrationId.equals(migId))) 
				{
					continue;
				}
				// A parent with a target DN counts only when its STATUS is successful; the status
				// is unboxed for the comparison.
				if(targetDN != null) 
				{
					if(status == ADMigrationUtil.MIGRATION_SUCCESSFUL) 
					{
					if(memberOf ==null) 
					{
						memberOf = new ArrayList<String>();
					}
					memberOf.add(targetDN);
					}
					continue;
				}
				// Reached when the parent has no target DN: either it has no object row at all, or
				// it has a row in this migration without a target DN. Both cases keep the source
				// PARENT_DN.
				if(memberOf ==null) 
				{
					memberOf = new ArrayList<String>();
				}
				memberOf.add((String)dataSet.getValue("PARENT_DN"));
			}
	} 
    catch (Exception e) 
	{
		e.printStackTrace();
	}
    finally 
	{
		DBUtil.closeDataSetAndConnection(dataSet, connection);
	}	
	
	return memberOf;
		
	}
	
	/**
	 * Builds the result-grid filter menu. Each filter's value is a column name of the object
	 * table, the same form getResultCount and the paged result method take as filterCategory, and
	 * the first entry's empty value is the no-filter case that skips the column criterion.
	 */
	public static JSONArray getOutputFilter(AdventNetResourceBundle rb, boolean hasAssociated)
	{
		JSONArray filtersList = new JSONArray();
		JSONObject filtersDetails = new JSONObject();
		// The "All" entry uses option value 0 under an empty column name, so choosing it sends
		// filterCategory "".
		filtersDetails.put("value", "");
		JSONArray childList = new JSONArray();
		JSONObject details = new JSONObject();
		details.put("value", 0);
		details.put("label", rb.getString("admp.common.text.all"));
		childList.put(details);
		filtersDetails.put("optionList", childList);
		filtersList.put(filtersDetails);
		
		filtersDetails = new JSONObject();
		filtersDetails.put("value", "STATUS");
		filtersDetails.put("label", "admp.mgmt.common.text.status");
		childList = new JSONArray();
		details = new JSONObject();
		details.put("value", ADMigrationUtil.MIGRATION_SUCCESSFUL);
		details.put("label", rb.getString("admp.common.text.success"));
		childList.put(details);
		details = new JSONObject();
		details.put("value", ADMigrationUtil.MIGRATION_FAILED);
		details.put("label", rb.getString("admp.mgmt.common.text.error"));
		childList.put(details);
		filtersDetails.put("optionList", childList);
		filtersList.put(filtersDetails);
		
		// The type filter is added only when the migration has associated objects; its options are
		// the selected tab id and the associated tab id.
		if(hasAssociated) 
		{
			filtersDetails = new JSONObject();
			filtersDetails.put("value", "TAB_ID");
			filtersDetails.put("label", "jsp.AceSummary.type");
			childList = new JSONArray();
			details = new JSONObject();
			details.put("value", SELECTED_OBJECTS_TAB_ID);
			details.put("label", rb.getString("admp.reports.user_reports.common.reportinputtxt.selected_users"));
			childList.put(details);
			details = new JSONObject();
			details.put("value", ASSOCIATED_OBJECTS_TAB_ID);
			details.put("label", rb.getString("admp.mgmt.migration.associatedmembers"));
			childList.put(details);
			filtersDetails.put("optionList", childList);
			filtersList.put(filtersDetails);
		}
		return filtersList;
	}
	/**
	 * Moves technician logins to the target domain after a migration. AaaLogin rows whose NAME
	 * equals the NAME of a successfully migrated object in this migration, and whose DOMAINNAME is
	 * the source domain's flat name, get the target domain's flat name. All matched rows are
	 * changed in one DataObject and written back with a single update call.
	 */
	public static void updateTechDomainAfterMig(long migrationId, String sourceDomain, String targetDomain)
	{
		try
		{
			Properties domainDetails = DomainUtil.getDomainDetails(sourceDomain);
			Properties targetDomainDetails = DomainUtil.getDomainDetails(targetDomain);
			Table table = Table.getTable("AaaLogin");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			// Logins are matched on the source NAME; TARGET_SAM is selected but never read, so a
			// renamed object keeps its old login name.
			Criteria joinCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"), QueryConstants.EQUAL);
			joinCrit = joinCrit.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
			joinCrit =joinCrit.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), MIGRATION_SUCCESSFUL, QueryConstants.EQUAL));
	        query.addJoin(new Join("AaaLogin" , ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, joinCrit , Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "UNIQUE_ID"));
	        query.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "TARGET_SAM"));
		    Criteria colCri = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainDetails.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL);
			query.setCriteria(colCri);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("AaaLogin");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					row.set("DOMAINNAME", targetDomainDetails.getProperty("DOMAIN_FLAT_NAME"));
					dataObj.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Same move for group-based technician rows, matched on the object's NEW_OBJECT_GUID among
	 * successfully migrated rows of this migration, and limited to rows whose DOMAIN_NAME is the
	 * source flat name.
	 */
	public static void updateGroupTechDomainAfterMig(long migrationId, String sourceDomain, String targetDomain)
	{
		try
		{
			Properties domainDetails = DomainUtil.getDomainDetails(sourceDomain);
			Properties targetDomainDetails = DomainUtil.getDomainDetails(targetDomain);
			Table table = Table.getTable("ADMPGroupBasedHDT");
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "*"));
			Criteria joinCrit = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"), Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NEW_OBJECT_GUID"), QueryConstants.EQUAL);
			joinCrit = joinCrit.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
			joinCrit =joinCrit.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), MIGRATION_SUCCESSFUL, QueryConstants.EQUAL));
	        query.addJoin(new Join("ADMPGroupBasedHDT" , ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, joinCrit , Join.INNER_JOIN));
		    Criteria colCri = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), domainDetails.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL);
			query.setCriteria(colCri);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				Iterator iterator = dataObj.getRows("ADMPGroupBasedHDT");
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					row.set("DOMAIN_NAME", targetDomainDetails.getProperty("DOMAIN_FLAT_NAME"));
					dataObj.updateRow(row);
				}
				CommonUtil.getPersistence().update(dataObj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Counts this migration's rows with a final outcome whose NAME contains searchText, optionally
	 * also requiring column filterCategory to equal filterId. It has no catch block, so query
	 * errors reach the caller, unlike the other database methods here.
	 */
	public static Integer getResultCount(Long migrationId, String searchText, Integer filterId, String filterCategory)
    {
        Table baseTable = Table.getTable(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);
        SelectQuery query = new SelectQueryImpl(baseTable);

        Criteria generationCriteria = new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);

        generationCriteria = generationCriteria.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"), searchText, QueryConstants.CONTAINS));
        // Excluding the previewed and scheduled values leaves only successful, failed and
        // partially failed rows.
        generationCriteria = generationCriteria.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_PREVIEWED, QueryConstants.NOT_EQUAL));
        generationCriteria = generationCriteria.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_SCHEDULED, QueryConstants.NOT_EQUAL));
        if(!filterCategory.isEmpty())
        {
            generationCriteria = generationCriteria.and(new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, filterCategory), filterId, QueryConstants.EQUAL));
        }

        query.setCriteria(generationCriteria);
        query.addSelectColumn(Column.getColumn(null, "*").count());
        return DBUtil.getCount(query);
    }
	
    /**
     * Despite its name, returns one page of result rows, not column descriptors. The filters match
     * getResultCount, so its count pages through this list. The sort falls back to NAME when
     * sortAttribColumn is empty, and each row carries the raw STATUS next to the four display
     * columns.
     */
    public static JSONArray getMigrationResultColumns(Long migrationId, Integer startIndex, Integer numOfObjects, String sortAttribColumn, Boolean sortingOrder, String searchText, Integer filterId,
            String filterCategory)
    {
        JSONArray columns = new JSONArray();
        try
        {
            Criteria colCri = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);

            SelectQuery sq = new SelectQueryImpl(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE));
            sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "*"));
            colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"), searchText, QueryConstants.CONTAINS));
            if(!filterCategory.isEmpty())
            {
                colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, filterCategory), filterId, QueryConstants.EQUAL));
            }

            colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_PREVIEWED, QueryConstants.NOT_EQUAL));
            colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_SCHEDULED, QueryConstants.NOT_EQUAL));
            sq.setCriteria(colCri);
            if(!sortAttribColumn.isEmpty())
            {
                SortColumn sortColumn = new SortColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, sortAttribColumn), sortingOrder);
                sq.addSortColumn(sortColumn);
            }
            else
            {
                SortColumn sortColumn = new SortColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"), sortingOrder);
                sq.addSortColumn(sortColumn);
            }
            sq.setRange(new Range(startIndex, numOfObjects));

            DataObject dCDObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dCDObj.getRows(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                String disName = (String) r.get("NAME");
                String distinguisedName = (String) r.get("DISTINGUISHED_NAME");
                String targetDistinguisedName = (String) r.get("TARGET_DISTINGUISHED_NAME");
                String statusDesc = (String) r.get("STATUS_DESCRIPTION");
                JSONObject prop = new JSONObject();
                // String.valueOf turns the result column ids into the keys "1001" to "1004", the
                // same columnName strings getMigrationResultColumns(boolean, boolean, boolean)
                // declares.
                prop.put(String.valueOf(RESULT_SAM_NAME_COLUMN), disName);
                prop.put(String.valueOf(RESULT_DN_COLUMN), distinguisedName);
                prop.put(String.valueOf(RESULT_TARGET_DN_COLUMN), targetDistinguisedName);
                prop.put(String.valueOf(RESULT_STATUS_COLUMN), statusDesc);
                prop.put("STATUS", r.get("STATUS"));
                prop.put("chkBoxId", (Object) r.get("OBJECT_GUID"));
                prop.put("uniqueId",(Object) r.get("OBJECT_GUID"));
                columns.put(prop);
      
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Moves the failed objects of a previous run into a new migration for a retry. Failed rows get
     * the new migration id first; then mapping rows whose member sAM name matches a NAME now in
     * the new migration are moved too. Last, every non-previewed row of the new migration is read
     * sorted by NAME, its target DN recomputed with getComputedTargetOUDN, and its GUID and name
     * reported to the caller.
     */
    public static void updateRetryObjectsFromMigrationId(long migrationId, long previousMigrationId, StringBuffer selectedObjListTxt, JSONObject selectedObjList, String domainName,
            String ouOption, String targetOUDN)
    {
        try
        {
            // This update must run first: both the mapping update's join and the later select
            // filter on the new migration id.
            UpdateQuery updateQuery = new UpdateQueryImpl(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);
            Criteria updateCriteria = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), previousMigrationId, QueryConstants.EQUAL);
            updateCriteria = updateCriteria.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_FAILED, QueryConstants.EQUAL));

            updateQuery.setCriteria(updateCriteria);
            updateQuery.setUpdateColumn("MIGRATION_ID", migrationId);
            CommonUtil.getPersistence().update(updateQuery);

            // Mapping rows are matched on member sAM name against object names, not on GUID, and
            // every matching mapping row is moved whatever migration it belonged to before.
            Criteria joinCrit = new Criteria(Column.getColumn(ADMigrationUtil.MIGRATION_MEMBER_MAPPING_TABLE, "MEMBER_SAM_NAME"), Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"),
                    QueryConstants.EQUAL);
            joinCrit = joinCrit.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL));
            updateQuery = new UpdateQueryImpl(ADMigrationUtil.MIGRATION_MEMBER_MAPPING_TABLE);
            updateQuery.addJoin(new Join(ADMigrationUtil.MIGRATION_MEMBER_MAPPING_TABLE, MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, joinCrit, Join.INNER_JOIN));
            updateQuery.setUpdateColumn("MIGRATION_ID", migrationId);
            CommonUtil.getPersistence().update(updateQuery);

            Criteria colCri = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);

            SelectQuery sq = new SelectQueryImpl(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE));
            sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "UNIQUE_ID"));
            sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "OBJECT_GUID"));
            sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"));
            sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "DISTINGUISHED_NAME"));
            colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_PREVIEWED, QueryConstants.NOT_EQUAL));

            sq.setCriteria(colCri);
            SortColumn sortColumn = new SortColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"), true);
            sq.addSortColumn(sortColumn);

            DataObject dCDObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dCDObj.getRows(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);

            String prefix = "";
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                String name = (String) r.get("NAME");
                String objectGUID = (String) r.get("OBJECT_GUID");
                String distinguishedName = (String) r.get("DISTINGUISHED_NAME");
                // The target DN follows the ouOption and targetOUDN of this retry, not the values
                // of the earlier run.
                StringBuilder computedTargetOUDN = getComputedTargetOUDN(domainName, distinguishedName, ouOption, targetOUDN);
                r.set("TARGET_DISTINGUISHED_NAME", computedTargetOUDN.toString());
                dCDObj.updateRow(r);

                selectedObjList.put(objectGUID, name);
                // The prefix starts empty and becomes ", " after the first name, so names "a",
                // "b", "c" add "a, b, c" to the caller's buffer.
                selectedObjListTxt.append(prefix).append(name);
                prefix = ", ";

            }

            // All recomputed target DNs are written back by this one update; if anything before it
            // throws, none are saved, although the earlier status and mapping updates remain.
            CommonUtil.getPersistence().update(dCDObj);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Export version of the result page. Each row is a Hashtable keyed by the result column ids.
     * searchText "" or "-" means no filter, filterColumn "" means no filter, and sortAttribColumn
     * "" leaves the order unset. Hashtable rejects null values, so an empty target DN or status
     * description is stored as "".
     */
    public static ArrayList getMigrationExportResultList(long migrationId, int startIndex, int range, String sortAttribColumn, boolean sortingOrder, String searchText, long filterId, String filterColumn){
        ArrayList<Hashtable> list = new ArrayList<>();
        try {
            Criteria colCri = new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "MIGRATION_ID"), migrationId, QueryConstants.EQUAL);

            SelectQuery sq = new SelectQueryImpl(Table.getTable(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE));
            sq.addSelectColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "*"));
            if(!searchText.isEmpty() && !searchText.equals("-")){
                colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "NAME"), searchText, QueryConstants.CONTAINS));
            }
            if(!filterColumn.isEmpty()){
                colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, filterColumn), filterId, QueryConstants.EQUAL));
            }
            colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_PREVIEWED, QueryConstants.NOT_EQUAL));
            colCri = colCri.and(new Criteria(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, "STATUS"), ADMigrationUtil.MIGRATION_SCHEDULED, QueryConstants.NOT_EQUAL));
            sq.setCriteria(colCri);
            // There is no fallback sort column here, unlike the grid version.
            if(!sortAttribColumn.isEmpty()){
                SortColumn sortColumn = new SortColumn(Column.getColumn(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE, sortAttribColumn), sortingOrder);
                sq.addSortColumn(sortColumn);
            }
            sq.setRange(new Range(startIndex, range));
            DataObject dCDObj = CommonUtil.getPersistence().get(sq);
            Iterator it = dCDObj.getRows(MIGRATION_OBJECT_PROP_AND_STATUS_TABLE);
            while(it.hasNext()){
                Row r = (Row) it.next();
                String disName = (String) r.get("NAME");
                String distinguisedName = (String) r.get("DISTINGUISHED_NAME");
                String targetDistinguisedName = (String) r.get("TARGET_DISTINGUISHED_NAME");
                String statusDesc = (String) r.get("STATUS_DESCRIPTION");
                Hashtable<Integer, String> prop = new Hashtable<>();
                // Only the target DN and status description are converted to ""; a null NAME or
                // DISTINGUISHED_NAME throws here, and the catch returns the rows gathered so far.
                prop.put(RESULT_SAM_NAME_COLUMN, disName);
                prop.put(RESULT_DN_COLUMN, distinguisedName);
                prop.put(RESULT_TARGET_DN_COLUMN, Objects.toString(targetDistinguisedName, ""));
                prop.put(RESULT_STATUS_COLUMN, Objects.toString(statusDesc, ""));
                list.add(prop);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Puts a backslash before every occurrence of escapeChar, so "a'b" with "'" becomes "a\'b";
     * null or empty input returns "". Backslashes already present are left as they are.
     */
    public static String escapeWithBackwardSlash(String cmd, String escapeChar)
    {
        return ((cmd == null || cmd.isEmpty()) ? "" : cmd.replace(escapeChar, "\\" + escapeChar));
    }
}
