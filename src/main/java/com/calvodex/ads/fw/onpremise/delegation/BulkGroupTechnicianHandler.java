/*
 * Imports groups as technician group records from a CSV file in a standalone command-line run.
 * main starts the embedded persistence server, installs a cache repository and an admin
 * credential, then loads name-to-id maps for domains, product tags and the Admin and Operator
 * roles. parseCSV turns each non-blank line into a GroupRecord, and validateRecord resolves its
 * names to ids in a ValidationResult. Each valid record is inserted, updated when it already
 * exists and override is set, or skipped. A failing row is counted rather than ending the run, the
 * database is stopped in a finally block, and the exit code reports whether any row or the setup
 * failed.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bulk import handler for Group technicians from CSV file.
 *
 * <p>Format:</p>
 * <ul>
 *   <li><b>samAccountName</b>  – group name (required)</li>
 *   <li><b>group_guid</b>  – group GUID (required)</li>
 *   <li><b>group_description</b> – optional description</li>
 *   <li><b>domain_name</b> – Domain name from ADSDomainConfiguration (required)</li>
 *   <li><b>product_tag_names</b> – Comma-separated list of Product tag names [tag1,tag2]</li>
 *   <li><b>role_names</b>  – NON-EMPTY array from ["Admin","Operator"]</li>
 *   <li><b>override</b>    – true = update existing group, false = skip</li>
 * </ul>
 *
 * <p>Dependent table: FwTechnicianGroupVsRoles (one row per group+role)</p>
 *
 * <p>Usage: BulkGroupTechnicianImport.bat path_to_csv_file</p>
 */
public class BulkGroupTechnicianHandler {

    private static final Logger LOGGER = Logger.getLogger(BulkGroupTechnicianHandler.class.getName());
    /**
     * Autoflush is on, so each println reaches standard output at once and progress shows row by
     * row.
     */
    private static PrintWriter out = new PrintWriter(System.out, true);

    // CSV Headers (order-independent)
    private static final String H_GROUP_NAME = "SAMACCOUNTNAME";
    /**
     * The values are upper-case because parseCSV trims and upper-cases every header cell before
     * looking these up, so "samAccountName" in the file matches H_GROUP_NAME.
     */
    private static final String H_GROUP_GUID = "GROUP_GUID";
    private static final String H_GROUP_DESC = "GROUP_DESCRIPTION";
    private static final String H_DOMAIN_NAME = "DOMAIN_NAME";
    private static final String H_PRODUCT_TAGS = "PRODUCT_TAG_NAMES";
    private static final String H_ROLE_NAMES = "ROLE_NAMES";
    private static final String H_OVERRIDE = "OVERRIDE";

    /**
     * Only args[0] is read; any further arguments are ignored.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            out.println("ERROR: Missing CSV File path.");
            out.println("Usage: BulkGroupTechnicianImport.bat <path_to_csv_file>");
            // Exits before the persistence server is created, so there is nothing to stop on this
            // path.
            System.exit(1);
        }

        String csvPath = args[0];
        out.println("=== Bulk Group Technician Import ===");
        out.println("CSV File: " + csvPath);
        out.println();

        StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
        int exitCode = 0;
        try {
            // Start database
            standAlonePersistence.startServer();

            // Initialize cache
            CacheRepository cacheRepository = new CacheRepositoryImpl();
            // The repository is installed globally through CacheManager before the first lookup
            // query below runs.
            cacheRepository.initialize(-1, true);
            CacheManager.setCacheRepository(cacheRepository);

            // Create admin credentials (userId=1 for admin)
            WritableCredential cred = new WritableCredential();
            cred.setUserId(1L);
            cred.setLoginName("admin");
            cred.setDomainName("-");
            // The credential is installed before any persistence call made by this run, and its
            // user id 1 matches the CREATED_USER_ID that insertGroup writes.
            AuthUtil.setUserCredential(AuthUtil.transform(cred));

            // Load lookup data
            out.println("Loading database lookup data...");
            // The three maps are loaded once and shared by the validation of every row; a failure
            // here is caught by the outer handler as a fatal error before any row is touched.
            Map<String, Long> domainNameVsId = loadDomainMap();
            Map<String, Long> productTagVsId = loadProductMap();
            Map<String, Long> roleNameVsId = loadRoleMap();
            out.println("Lookup data loaded successfully.");
            out.println("  Domains: " + domainNameVsId.size());
            out.println("  Products: " + productTagVsId.size());
            out.println("  Roles: " + roleNameVsId.size());
            out.println();

            // Parse CSV file
            List<GroupRecord> records = parseCSV(csvPath);
            out.println("Parsed " + records.size() + " records from CSV");
            out.println();

            // Process each record
            int successCount = 0;
            int failedCount = 0;
            int skippedCount = 0;

            for (int i = 0; i < records.size(); i++) {
                GroupRecord record = records.get(i);
                // Records are numbered by position plus 2, so the first record is reported as row
                // 2; blank lines dropped during parsing are not counted.
                int rowNumber = i + 2; // +2 for header row and 0-index

                out.println("Processing Row " + rowNumber + ": " + record.groupName);

                try {
                    // Validate record
                    ValidationResult validation = validateRecord(record, domainNameVsId, productTagVsId, roleNameVsId, rowNumber);
                    if (!validation.isValid) {
                        out.println("  ERROR: " + validation.errorMessage);
                        failedCount++;
                        continue;
                    }

                    // Check if group already exists
                    Long existingGroupId = getExistingGroupId(record.groupName, validation.domainId);
                    if (existingGroupId != null) {
                        if (record.override) {
                            // Update existing group
                            updateGroup(existingGroupId, record, validation);
                            out.println("  SUCCESS: Group updated");
                            successCount++;
                        } else {
                            out.println("  SKIPPED: Group already exists (override=false)");
                            skippedCount++;
                        }
                    } else {
                        // Insert new group
                        insertGroup(record, validation);
                        out.println("  SUCCESS: Group created");
                        successCount++;
                    }
                } catch (Exception e) {
                    // Any exception from the lookup, insert or update counts the row as failed,
                    // and the loop goes on with the next record.
                    out.println("  ERROR: " + e.getMessage());
                    LOGGER.log(Level.SEVERE, "Error processing row " + rowNumber, e);
                    failedCount++;
                }
                out.println();
            }

            out.println("=== Import Summary ===");
            out.println("Total rows processed: " + records.size());
            out.println("Successfully added/updated: " + successCount);
            out.println("Skipped (already exists): " + skippedCount);
            out.println("Failed: " + failedCount);

            // Skipped rows do not affect the exit code; only failed rows turn it to 1.
            exitCode = failedCount > 0 ? 1 : 0;

        } catch (Exception e) {
            out.println("FATAL ERROR: " + e.getMessage());
            LOGGER.log(Level.SEVERE, "Fatal error in bulk import", e);
            exitCode = 1;
        } finally {
            try {
                // Runs after both success and a fatal error; an exception while stopping is only
                // logged, so System.exit is still reached.
                standAlonePersistence.stopDB();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error stopping database", e);
            }
        }
        System.exit(exitCode);
    }

    /**
     * Keys are the stored domain names with their case kept, so the lookup in validateRecord is an
     * exact, case-sensitive match; if two rows share a name, the later one wins.
     */
    private static Map<String, Long> loadDomainMap() throws Exception {
        Map<String, Long> map = new HashMap<>();
        DataObject dataObject = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
        Iterator<Row> rows = dataObject.getRows("ADSDomainConfiguration");
        while (rows.hasNext()) {
            Row row = rows.next();
            String domainName = (String) row.get("DOMAIN_NAME");
            Long domainId = (Long) row.get("DOMAIN_ID");
            map.put(domainName, domainId);
        }
        return map;
    }

    /**
     * Keys are product TAG_NAME values as stored, so each tag in the CSV must match one exactly,
     * case included.
     */
    private static Map<String, Long> loadProductMap() throws Exception {
        Map<String, Long> map = new HashMap<>();
        DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
        Iterator<Row> rows = dataObject.getRows("ADSProducts");
        while (rows.hasNext()) {
            Row row = rows.next();
            String tagName = (String) row.get("TAG_NAME");
            Long productId = (Long) row.get("PRODUCT_ID");
            map.put(tagName, productId);
        }
        return map;
    }

    private static Map<String, Long> loadRoleMap() throws Exception {
        Map<String, Long> map = new HashMap<>();
        DataObject dataObject = CommonUtil.getPersistence().get("AaaRole", (Criteria) null);
        Iterator<Row> rows = dataObject.getRows("AaaRole");
        while (rows.hasNext()) {
            Row row = rows.next();
            String roleName = (String) row.get("NAME");
            Long roleId = (Long) row.get("ROLE_ID");
            // Only include Admin and Operator roles
            if ("Admin".equalsIgnoreCase(roleName) || "Operator".equalsIgnoreCase(roleName)) {
                map.put(roleName, roleId);
            }
        }
        return map;
    }

    /**
     * Reads the file as UTF-8, validates the header row, and returns one GroupRecord per non-blank
     * data line without checking field values; an empty file or a missing required header throws
     * before any record is returned.
     */
    private static List<GroupRecord> parseCSV(String csvPath) throws Exception {
        List<GroupRecord> records = new ArrayList<>();
        try (
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(csvPath),
                            StandardCharsets.UTF_8))) {

            // Read and parse header
            String headerLine = br.readLine();
            if (headerLine == null) {
                throw new Exception("Empty CSV file");
            }

            // Remove BOM if present
            if (headerLine.startsWith("\uFEFF")) {
                headerLine = headerLine.substring(1);
            }
            if (headerLine.startsWith("\ufeff")) {
                headerLine = headerLine.substring(1);
            }

            List<String> headers = parseCSVLine(headerLine);
            Map<String, Integer> headerIndex = new HashMap<>();
            for (int i = 0; i < headers.size(); i++) {
                // If a header name appears twice, the later column index overwrites the earlier
                // one.
                String header = headers.get(i).trim().toUpperCase();
                headerIndex.put(header, i);
            }

            // Validate required headers
            String[] requiredHeaders = {H_GROUP_NAME, H_GROUP_GUID, H_DOMAIN_NAME, H_ROLE_NAMES};
            // Only these four headers are required; when the description, product or override
            // header is absent, getColumn yields "" for it.
            for (String header : requiredHeaders) {
                if (!headerIndex.containsKey(header)) {
                    throw new Exception("Missing required header: " + header);
                }
            }

            // Parse data rows
            String line;
            while ((line = br.readLine()) != null) {
                // Lines holding only whitespace produce no record.
                if (line.trim().isEmpty()) {
                    continue; // Skip empty lines
                }

                // Short rows are padded with empty strings up to the header count so every header
                // index resolves; longer rows keep their extra fields, which no header refers to.
                List<String> cols = parseCSVLine(line);

                // Ensure we have enough columns
                while (cols.size() < headers.size()) {
                    cols.add("");
                }

                GroupRecord record = new GroupRecord();
                record.groupName = getColumn(cols, headerIndex, H_GROUP_NAME);
                record.groupGuid = getColumn(cols, headerIndex, H_GROUP_GUID);
                record.groupDescription = getColumn(cols, headerIndex, H_GROUP_DESC);
                record.domainName = getColumn(cols, headerIndex, H_DOMAIN_NAME);
                record.productTagNames = parseList(getColumn(cols, headerIndex, H_PRODUCT_TAGS));
                record.roleNames = parseList(getColumn(cols, headerIndex, H_ROLE_NAMES));
                // With no OVERRIDE column the value is "", which parseBoolean turns into false.
                record.override = parseBoolean(getColumn(cols, headerIndex, H_OVERRIDE));

                records.add(record);
            }
        }
        return records;
    }

    /**
     * Returns the trimmed cell for a header, or "" when the header is absent or the row has no
     * cell at that index.
     */
    private static String getColumn(List<String> cols, Map<String, Integer> headerIndex, String header) {
        Integer index = headerIndex.get(header);
        if (index != null && index < cols.size()) {
            return cols.get(index).trim();
        }
        return "";
    }

    /**
     * Simple CSV parser - handles commas inside quotes and array brackets.
     */
    private static List<String> parseCSVLine(String line) {
        // Splits on commas outside quotes and brackets; for a,"b,c",[x,y] it returns a, b,c and
        // [x,y], so a bracketed role list stays in one column for parseList.
        List<String> cols = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inQuotes = false;
        int bracketDepth = 0;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            // Quote characters are never kept; a doubled quote toggles twice and leaves nothing in
            // the value.
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (c == '[' && !inQuotes) {
                bracketDepth++;
                sb.append(c); // Keep brackets
            } else if (c == ']' && !inQuotes) {
                // A stray closing bracket keeps the depth at zero instead of going negative, so
                // later commas still split.
                if (bracketDepth > 0) {
                    bracketDepth--;
                }
                sb.append(c); // Keep brackets
            } else if (c == ',' && !inQuotes && bracketDepth == 0) {
                // Each field is trimmed as it is cut.
                cols.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last field is always added, so n separating commas give n+1 fields and a trailing
        // comma gives a final empty field.
        cols.add(sb.toString().trim());
        return cols;
    }

    /**
     * Turns a cell into a list of trimmed names: "[Admin,Operator]" and "Admin, Operator" both
     * give Admin and Operator, while "", "[]" and "[ , ]" give an empty list.
     */
    private static List<String> parseList(String value) {
        List<String> list = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) {
            return list;
        }


        // Handle bracket format [item1,item2]
        String v = value.trim();
        // Brackets are stripped only when both ends are present; "[Admin" keeps its bracket and
        // becomes the name "[Admin".
        if (v.startsWith("[") && v.endsWith("]")) {
            v = v.substring(1, v.length() - 1).trim();
            if (v.isEmpty()) {
                return list; // Empty array
            }
        }


        // Split by comma
        String[] parts = v.split(",");
        // Empty pieces are dropped, so "a,,b" gives a and b; duplicates are kept.
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }

    /**
     * Only true, yes and 1, in any case, give true; any other text, such as "y" or "false", gives
     * false.
     */
    private static boolean parseBoolean(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        String v = value.trim().toLowerCase();
        return v.equals("true") || v.equals("yes") || v.equals("1");
    }

    /**
     * Checks run in a fixed order and the first failure is returned: group name, GUID, domain
     * name, domain lookup, each product tag, then roles.
     */
    private static ValidationResult validateRecord(GroupRecord record, Map<String, Long> domainMap,
                                                    Map<String, Long> productMap, Map<String, Long> roleMap, int rowNumber) {
        ValidationResult result = new ValidationResult();

        // Validate required fields
        if (record.groupName == null || record.groupName.trim().isEmpty()) {
            result.isValid = false;
            result.errorMessage = "Missing required field: samAccountName";
            return result;
        }

        if (record.groupGuid == null || record.groupGuid.trim().isEmpty()) {
            result.isValid = false;
            result.errorMessage = "Missing required field: group_guid";
            return result;
        }

        if (record.domainName == null || record.domainName.trim().isEmpty()) {
            result.isValid = false;
            result.errorMessage = "Missing required field: domain_name";
            return result;
        }

        // Validate domain
        Long domainId = domainMap.get(record.domainName);
        // getColumn has already trimmed the name, so surrounding spaces in the CSV do not stop a
        // match, but case differences do.
        if (domainId == null) {
            result.isValid = false;
            result.errorMessage = "Invalid domain name: " + record.domainName;
            return result;
        }
        result.domainId = domainId;

        // Validate products
        result.productIds = new ArrayList<>();
        // Products are optional: with no tags, productIds stays an empty list and validation goes
        // on.
        if (record.productTagNames != null && !record.productTagNames.isEmpty()) {
            for (String tagName : record.productTagNames) {
                Long productId = productMap.get(tagName);
                if (productId == null) {
                    result.isValid = false;
                    result.errorMessage = "Invalid product tag: " + tagName;
                    return result;
                }
                result.productIds.add(productId);
            }
        }

        // Validate roles - NON-EMPTY required
        if (record.roleNames == null || record.roleNames.isEmpty()) {
            result.isValid = false;
            result.errorMessage = "Missing required field: role_names";
            return result;
        }

        // Each listed name adds one id, duplicates included, and every name must be one of the
        // Admin or Operator keys loaded by loadRoleMap.
        result.roleIds = new ArrayList<>();
        for (String roleName : record.roleNames) {
            Long roleId = roleMap.get(roleName);
            if (roleId == null) {
                result.isValid = false;
                result.errorMessage = "Invalid role name: " + roleName + " - only Admin or Operator allowed";
                return result;
            }
            result.roleIds.add(roleId);
        }

        // Only this path sets isValid to true, and by here domainId, productIds and roleIds have
        // all been filled.
        result.isValid = true;
        return result;
    }

    /**
     * Returns the GROUP_ID of the row whose GROUP_NAME and DOMAIN_ID both match the criteria, or
     * null when there is none.
     */
    private static Long getExistingGroupId(String groupName, Long domainId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwTechnicianGroupDetails"));
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_NAME"), 
                                         groupName, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), 
                                             domainId, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"));

        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        // If several rows match, only the first one's id is used.
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("FwTechnicianGroupDetails");
            return (Long) row.get("GROUP_ID");
        }
        return null;
    }

    /**
     * Insert new group and group-role mappings.
     */
    private static void insertGroup(GroupRecord record, ValidationResult validation) throws Exception {
        // Insert into FwTechnicianGroupDetails
        WritableDataObject writableDataObject = new WritableDataObject();
        // Writes the group row first and then its role rows, because the role rows need the
        // GROUP_ID produced by the first add.
        Row groupDetailsRow = new Row("FwTechnicianGroupDetails");
        groupDetailsRow.set("GROUP_NAME", record.groupName);
        groupDetailsRow.set("GROUP_GUID", record.groupGuid);
        // A missing or empty description is stored as "-".
        groupDetailsRow.set("GROUP_DESCRIPTION", record.groupDescription != null && !record.groupDescription.isEmpty() 
                            ? record.groupDescription : "-");
        // toEpochSecond counts seconds from the epoch, so the stored value does not change with
        // the system time zone.
        groupDetailsRow.set("CREATED_TIME", ZonedDateTime.now(ZoneId.systemDefault()).toEpochSecond());
        groupDetailsRow.set("DOMAIN_ID", validation.domainId);
        groupDetailsRow.set("CREATED_USER_ID", 1L); // Admin user
        
        // Products delegated to the group, comma separated
        groupDetailsRow.set("PRODUCTS_DELEGATED_TO_GROUP", 
                TechnicianUtil.getCommaSeparatedStringFromList(validation.productIds));

        writableDataObject.addRow(groupDetailsRow);
        // The returned data object is read for the new row's GROUP_ID rather than the one passed
        // in.
        DataObject dataObject = CommonUtil.getPersistence().add(writableDataObject);

        // Get the generated GROUP_ID
        if (dataObject != null && dataObject.containsTable("FwTechnicianGroupDetails")) {
            // When the returned object is null or lacks the group table, no role rows are written.
            Row insertedGroupRow = dataObject.getFirstRow("FwTechnicianGroupDetails");
            Long groupId = (Long) insertedGroupRow.get("GROUP_ID");

            // Insert group-role mappings
            writableDataObject = new WritableDataObject();
            // One FwTechnicianGroupVsRoles row is built per role id.
            for (Long roleId : validation.roleIds) {
                Row groupVsRoleRow = new Row("FwTechnicianGroupVsRoles");
                groupVsRoleRow.set("GROUP_ID", groupId);
                groupVsRoleRow.set("ROLE_ID", roleId);
                writableDataObject.addRow(groupVsRoleRow);
            }
            // The role rows go out in a second add call after the group row has already been
            // added.
            CommonUtil.getPersistence().add(writableDataObject);
        }
    }

    /**
     * Update existing group and group-role mappings.
     */
    private static void updateGroup(Long groupId, GroupRecord record, ValidationResult validation) throws Exception {
        // Update FwTechnicianGroupDetails
        UpdateQuery updateQuery = new UpdateQueryImpl("FwTechnicianGroupDetails");
        // Only the row with this GROUP_ID is changed; name, GUID, domain and creation fields keep
        // their stored values.
        Criteria criteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_ID"), 
                                         groupId, 0);
        updateQuery.setCriteria(criteria);
        
        // An empty description keeps the stored description instead of clearing it.
        if (record.groupDescription != null && !record.groupDescription.isEmpty()) {
            updateQuery.setUpdateColumn("GROUP_DESCRIPTION", record.groupDescription);
        }
        
        // Update products delegated to the group
        updateQuery.setUpdateColumn("PRODUCTS_DELEGATED_TO_GROUP", 
                TechnicianUtil.getCommaSeparatedStringFromList(validation.productIds));
        
        // The delegated-products column is set on every update, from an empty product list too, so
        // the row's product list replaces the stored one.
        CommonUtil.getPersistence().update(updateQuery);

        // Delete existing group-role mappings
        Criteria roleDeleteCriteria = new Criteria(Column.getColumn("FwTechnicianGroupVsRoles", "GROUP_ID"), 
                                                    groupId, 0);
        // All existing mappings for the group are deleted before the new ones are added, so the
        // group ends with exactly the row's roles rather than a union of old and new.
        CommonUtil.getPersistence().delete(roleDeleteCriteria);

        // Insert new group-role mappings
        WritableDataObject writableDataObject = new WritableDataObject();
        // Rebuilds one mapping row per role id, the same way insertGroup does.
        for (Long roleId : validation.roleIds) {
            Row groupVsRoleRow = new Row("FwTechnicianGroupVsRoles");
            groupVsRoleRow.set("GROUP_ID", groupId);
            groupVsRoleRow.set("ROLE_ID", roleId);
            writableDataObject.addRow(groupVsRoleRow);
        }
        CommonUtil.getPersistence().add(writableDataObject);
    }

    /**
     * Holder for group record from CSV
     */
    static class GroupRecord {
        /**
         * Every string field holds the trimmed cell, or "" when its column is absent or empty.
         */
        String groupName;
        String groupGuid;
        String groupDescription;
        String domainName;
        List<String> productTagNames;
        List<String> roleNames;
        /**
         * False unless the OVERRIDE cell reads true, yes or 1.
         */
        boolean override;
    }

    /**
     * Holder for validation result
     */
    static class ValidationResult {
        /**
         * Defaults to false, so any early return from validateRecord reports an invalid row.
         */
        boolean isValid;
        String errorMessage;
        /**
         * Stays null unless the domain name was found in the domain map.
         */
        Long domainId;
        /**
         * Filled in order of the CSV product tags; empty when none were given.
         */
        List<Long> productIds;
        /**
         * Null when validation stopped before the role check; otherwise holds one id per listed
         * role name.
         */
        List<Long> roleIds;
    }
}
