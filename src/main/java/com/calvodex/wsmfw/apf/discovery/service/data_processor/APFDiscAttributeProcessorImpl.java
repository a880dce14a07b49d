/*
 * Base class for discovery attribute processors. The constructor copies the run's identifiers, app
 * entity and hook from the shared processor state, and subclasses implement the pre-discovery,
 * receive-data and post-discovery steps. The helpers form one pipeline. Attributes are grouped by
 * base table, each table is mapped to a temp table and a file name, a writer is opened per file,
 * and a load-data statement is built per file from the grouped columns. Each helper fills maps the
 * caller passes in, so the caller must call them in that order and reuse the same maps. Delete and
 * boolean values are normalised against fixed true and false spellings.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_processor;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.ads.fw.common.adsync.querygenerator.QueryGenerator;
import com.calvodex.ads.fw.common.adsync.util.ADSyncUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.discovery.constants.APFDiscoveryConstant;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHookImpl;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscFileUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;
import com.calvodex.wsmfw.apf.temptable.APFTempTableService;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class APFDiscAttributeProcessorImpl {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(APFDiscAttributeProcessorImpl.class.getName());

    protected final String refId;
    protected final Long discHistoryId;
    protected final Long discProcessId;
    protected final Long discProfileId;
    protected final String discProfileName;
    protected final Long appConfigId;
    protected final APFAppEntity apfAppEntity;
    /**
     * Starts at 0 for every new processor and changes only through updateUniqueIdentifier.
     */
    protected final AtomicLong uniqueIdentifier;
    protected final APFDiscDataProcessorState dataProcessorState;
    protected final APFDiscHandlerHookImpl discHandlerHookImpl;
    protected final APFDiscHandlerHook discHandlerHook;
    protected final DBUtilAdapter dbAdapter;
    protected final QueryGenerator queryGenerator;
    /**
     * Used by getValidDeleteAttributeValue: strings match ignoring case, other values only by
     * equals, so Integer 1 matches but Long 1L matches neither list.
     */
    protected final List<Object> allowedTrueValues = Arrays.asList(true, "true", "yes", 1, "1");
    protected final List<Object> allowedFalseValues = Arrays.asList(false, "false", "no", 0, "0");


    public APFDiscAttributeProcessorImpl(APFDiscDataProcessorState dataProcessorState) throws Exception {
        this.refId = dataProcessorState.getRefId();
        this.discHistoryId = dataProcessorState.getDiscHistoryId();
        this.discProcessId = dataProcessorState.getDiscProcessId();
        this.discProfileId = dataProcessorState.getDiscProfileId();
        this.discProfileName = dataProcessorState.getDiscProfileName();
        this.appConfigId = dataProcessorState.getAppConfigId();
        this.apfAppEntity = dataProcessorState.getApfAppEntity();
        this.uniqueIdentifier = new AtomicLong();
        this.dataProcessorState = dataProcessorState;
        this.discHandlerHookImpl = dataProcessorState.getDiscHandlerHookImpl();
        // The hook implementation from the state must be non-null, or construction fails here with
        // a NullPointerException.
        this.discHandlerHook = dataProcessorState.getDiscHandlerHookImpl().getDiscHandlerHook();
        this.dbAdapter = (DBUtilAdapter) ObjectFactory.getInstance().getInstance("DBUTIL_IMPL_CLASS");
        this.queryGenerator = ADSyncUtil.getQueryGeneratorClass();
    }

    public abstract void preDiscovery(APFDiscDataProcessorState dataProcessorState) throws Exception;

    /**
     * Takes one chunk of received data as a string; the two flags tell the implementation whether
     * this chunk is the first or the last.
     */
    public abstract void processReceivedData(String receivedData, boolean isFirst, boolean isLast) throws Exception;

    public abstract void postDiscovery(APFDiscDataProcessorState dataProcessorState) throws Exception;

    /**
     * Returns one attribute of the given type for this app entity and throws if none is
     * configured. Unique-identifier and delete-column types must also be configured exactly once.
     * For other types the first entry in the map's iteration order is returned, even when several
     * exist.
     */
    protected APFAttribute getFirstAttributeByAttributeType(AttributeType attributeType) throws Exception {
        Map<Long, APFAttribute> attributeMap = APFApplicationCommonUtil.getAttributesByType(apfAppEntity.getAppEntityId(), attributeType);
        if (attributeMap == null || attributeMap.isEmpty()) {
            throw new APFDiscException(attributeType.name() + " attribute is not present");
        }

        // Because && binds tighter than ||, this reads (type is neither unique nor delete) or size
        // is at most 1; for two DELETE_COLUMN attributes both sides are false and the method
        // throws.
        if (!attributeType.equals(AttributeType.UNIQUE_IDENTIFIER_COLUMN) && !attributeType.equals(AttributeType.DELETE_COLUMN) || attributeMap.size() <= 1) {
            return attributeMap.entrySet().stream().findFirst().get().getValue();
        }
        throw new APFDiscException("Configured more than 1 " + attributeType.name() + " attribute");
    }

    /**
     * On-prem the counter is incremented, so successive calls return 1, 2, 3. Otherwise it is
     * overwritten with the discovery process id, so every call returns that same id.
     */
    protected long updateUniqueIdentifier() {
        if (APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            return this.uniqueIdentifier.addAndGet(1);
        } else {
            this.uniqueIdentifier.set(this.dataProcessorState.getDiscProcessId());
            return this.uniqueIdentifier.get();
        }
    }

    // populate the base table name <-> list of actual attributes present in the same base table
    protected void populateTableNameVsAttributes(List<Long> attributeIds, Map<String, List<APFAttribute>> singleValueTableNameVsAttributesMap, Map<String, List<APFAttribute>> multiValueTableNameVsAttributesMap) throws Exception {
        // A null or empty id list throws instead of leaving both maps empty.
        if (attributeIds == null || attributeIds.isEmpty()) {
            throw new APFDiscException("AttributeIds list is empty");
        }
        List<APFAttribute> attributeList = APFApplicationCommonUtil.getAttributesByIdAsList(attributeIds);
        for (APFAttribute attribute : attributeList) {
            validateAttribute(attribute);
            // The unique-identifier attribute gets no group; its column is added separately when
            // temp tables and load statements are built.
            if (attribute.getAttributeType().equals(AttributeType.UNIQUE_IDENTIFIER_COLUMN.getAttributeTypeNumber())) {
                continue;
            }
            boolean isMultiValue = attribute.getMultiValue();
            if (isMultiValue) {
                // A child multi-value attribute is grouped under its parent's table, so parent and
                // children share one key; an attribute without a parent uses its own table.
                APFAttribute parentAttribute = attribute.getParentAttribute() == null ? attribute : attribute.getParentAttribute();
                String parentAttributeTableName = parentAttribute.getAttributeTableName();
                // putIfAbsent keeps any list already present, so attributes of the same table
                // accumulate across the loop and across calls with the same map.
                multiValueTableNameVsAttributesMap.putIfAbsent(parentAttributeTableName, new ArrayList<>());
                multiValueTableNameVsAttributesMap.get(parentAttributeTableName).add(attribute);
            } else {
                String attributeTableName = attribute.getAttributeTableName();
                singleValueTableNameVsAttributesMap.putIfAbsent(attributeTableName, new ArrayList<>());
                singleValueTableNameVsAttributesMap.get(attributeTableName).add(attribute);
            }
        }
    }

    /**
     * Rejects a null or empty column or table name; the message shows the rejected value, so it
     * reads as null or empty.
     */
    private void validateAttribute(APFAttribute attribute) throws APFDiscException {
        String attributeColumnName = attribute.getAttributeColumnName();
        if (attributeColumnName == null || attributeColumnName.isEmpty()) {
            throw new APFDiscException("Invalid tableColumnName provided for attribute ::" + attributeColumnName);
        }
        String attributeTableName = attribute.getAttributeTableName();
        if (attributeTableName == null || attributeTableName.isEmpty()) {
            throw new APFDiscException("Invalid tableName provided for attribute ::" + attributeTableName);
        }
    }

    protected void populateBaseTableNameVsTempTableNameMap(Map<String, List<APFAttribute>> tableNameVsAttributesMap, Map<String, String> baseTableNameVsTempTableNameMap, APFAttribute uniqueAttribute, String bufferTableName) throws Exception {
        // On-prem each base table gets its own temp table whose columns are its attribute columns
        // plus the unique column, APP_CONFIG_ID and UNIQUE_ID. Otherwise one temp table, taken
        // from the buffer table, is shared by every base table: tables A and B both map to that
        // name.
        if (APFProductImplHandler.getProductType() == APFProductType.ON_PREM) {
            for (String baseTableName : tableNameVsAttributesMap.keySet()) {
                List<String> columnNames = tableNameVsAttributesMap.get(baseTableName).stream().map(APFAttribute::getAttributeColumnName).collect(Collectors.toList());
                columnNames.add(uniqueAttribute.getAttributeColumnName());
                columnNames.add("APP_CONFIG_ID");
                columnNames.add("UNIQUE_ID");
                baseTableNameVsTempTableNameMap.put(baseTableName, APFTempTableService.getActiveTempTableInstance(baseTableName, columnNames));
            }
        } else {
            String tempTableName = APFTempTableService.getActiveTempTableInstance(bufferTableName);
            for (String baseTableName : tableNameVsAttributesMap.keySet()) {
                baseTableNameVsTempTableNameMap.put(baseTableName, tempTableName);
            }
        }
    }

    /**
     * The key set passed in decides the map keys. The single-value load step looks builders up by
     * temp table name, so its file map must be keyed by temp table names.
     */
    protected void populateTableNameVsFileNameMap(Collection<String> tableNames, Map<String, String> tableNameVsFileNameMap, long uniqueIdentifier) {
        for (String tableName : tableNames) {
            String fileName = APFDiscFileUtil.getTempFileName(discProcessId, discProfileId, discProfileName, tableName, uniqueIdentifier);
            tableNameVsFileNameMap.put(tableName, fileName);
        }
    }

    /**
     * Opens one writer per file under the same key; the writers are not closed here, so closing
     * them falls to the caller.
     */
    protected void populateTableNameVsFileWriterMap(Map<String, String> tableNameVsFileNameMap, Map<String, PrintWriter> tableNameVsFileWriterMap) throws IOException {
        for (Map.Entry<String, String> tempTableVsFileNameEntry : tableNameVsFileNameMap.entrySet()) {
            String fileName = tempTableVsFileNameEntry.getValue();
            PrintWriter writer = new PrintWriter(APFDiscFileUtil.getFileWriter(fileName));
            tableNameVsFileWriterMap.put(tempTableVsFileNameEntry.getKey(), writer);
        }
    }

    /**
     * Works in two passes. The first appends each attribute column plus a comma to its temp
     * table's builder, so tables sharing one temp table share one builder. The second appends the
     * fixed trailing columns and replaces the builder with the generated load statement. Example:
     * tables A{c1} and B{c2} on one temp table T yield "c1,c2,", then
     * "c1,c2,<unique>,APP_CONFIG_ID,UNIQUE_ID,UD_PROVISIONING_ID".
     */
    protected void populateSingleValueTempTableVsLoadDataSQL(Map<String, String> singleValueBaseTableNameVsTempTableNameMap, Map<String, List<APFAttribute>> singleValueTableNameVsAttributesMap, Map<String, String> tempTableVsFileName, Map<String, StringBuilder> tempTableVsLoadDataSQLMap, String uniqueColumnName) throws SQLException {
        for (Map.Entry<String, List<APFAttribute>> singleValueTableNameVsAttributesEntry : singleValueTableNameVsAttributesMap.entrySet()) {
            String tempTableName = singleValueBaseTableNameVsTempTableNameMap.get(singleValueTableNameVsAttributesEntry.getKey());
            tempTableVsLoadDataSQLMap.putIfAbsent(tempTableName, new StringBuilder());

            for (APFAttribute attribute : singleValueTableNameVsAttributesEntry.getValue()) {
                tempTableVsLoadDataSQLMap.get(tempTableName).append(attribute.getAttributeColumnName()).append(",");
            }
        }

        for (Map.Entry<String, String> tempTableVsFileNameEntry : tempTableVsFileName.entrySet()) {
            String tempTableName = tempTableVsFileNameEntry.getKey();
            String fileName = tempTableVsFileNameEntry.getValue();
            // Every temp table in the file map must have received columns in the first pass;
            // otherwise the builder is null and the append below throws.
            StringBuilder columnString = tempTableVsLoadDataSQLMap.get(tempTableName);
            columnString.append(uniqueColumnName).append(",").append("APP_CONFIG_ID").append(",").append("UNIQUE_ID").append(",").append("UD_PROVISIONING_ID");
            // The statement uses the escaped tab as field separator, the platform line separator,
            // double-quote enclosure, the configured escape character and the UTF8MB4 charset.
            String loadDataSQL = queryGenerator.loadDataQuery(tempTableName, columnString.toString(), fileName, "\\t", System.lineSeparator(), "\"", APFDiscoveryConstant.DBConstants.ESCAPE_CHAR, "UTF8MB4");
            // From here on the map value is the full load statement, not the column list.
            tempTableVsLoadDataSQLMap.put(tempTableName, new StringBuilder(loadDataSQL));
        }

    }

    /**
     * Keys here are base table names directly, with no temp table. A table's single multi-value
     * attribute contributes its own column. With several, only attributes that have a parent
     * contribute, so [P, c1, c2] gives "c1,c2," and the parent P is left out.
     */
    protected void populateMultiValueTableVsLoadDataSQL(Map<String, List<APFAttribute>> multiValueTableNameVsAttributesMap, Map<String, String> multiValueTableVsFileNameMap, Map<String, StringBuilder> multiValueTableVsLoadDataSQLMap) throws SQLException {
        for (Map.Entry<String, List<APFAttribute>> multiValueTableNameVsAttributesEntry : multiValueTableNameVsAttributesMap.entrySet()) {
            String tableName = multiValueTableNameVsAttributesEntry.getKey();
            multiValueTableVsLoadDataSQLMap.putIfAbsent(tableName, new StringBuilder());

            List<APFAttribute> multiValueAttributes = multiValueTableNameVsAttributesMap.get(tableName);
            if (multiValueAttributes.size() == 1) {//Single multivalued attribute for a base table,So only value should be added,not the id
                String attributeColumnName = multiValueAttributes.get(0).getAttributeColumnName();
                multiValueTableVsLoadDataSQLMap.get(tableName).append(attributeColumnName).append(",");
            } else {//Multiple multivalued attributes for a base table,So only the child attributes are added
                for (APFAttribute attribute : multiValueAttributes) {
                    if (attribute.getParentAttribute() == null) {
                        continue;
                    }
                    multiValueTableVsLoadDataSQLMap.get(tableName).append(attribute.getAttributeColumnName()).append(",");
                }
            }
        }
        for (Map.Entry<String, String> multiValueTableVsFileNameEntry : multiValueTableVsFileNameMap.entrySet()) {
            String tableName = multiValueTableVsFileNameEntry.getKey();
            String fileName = multiValueTableVsFileNameEntry.getValue();
            StringBuilder columnString = multiValueTableVsLoadDataSQLMap.get(tableName);
            // The trailing comma from the first pass is consumed here; each row ends with the
            // parent's unique id and its own unique id.
            columnString.append("PARENT_UNIQUE_ID").append(",").append("UNIQUE_ID");

            // Unlike the single-value statement, no charset argument is passed.
            String loadDataSQL = queryGenerator.loadDataQuery(tableName, columnString.toString(), fileName, "\\t", System.lineSeparator(), "\"", APFDiscoveryConstant.DBConstants.ESCAPE_CHAR);
            multiValueTableVsLoadDataSQLMap.put(tableName, new StringBuilder(loadDataSQL));
        }
    }

    /**
     * Looks up each table's metadata definition by name and stores it under the same name.
     */
    protected void populateTableNameVsTableDefinitionMap(Map<String, TableDefinition> tableNameVsTableDefinitionMap, Collection<String> tableNames) throws MetaDataException {
        for (String tableName : tableNames) {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            tableNameVsTableDefinitionMap.put(tableName, tableDefinition);
        }
    }

    /**
     * The true values are checked before the false ones. "TRUE" or "Yes" returns true and "No" or
     * integer 0 returns false. Null and unlisted values such as "2" throw.
     */
    protected boolean getValidDeleteAttributeValue(Object isDeleted) throws APFDiscException {
        for (Object allowedTrueValue : allowedTrueValues) {
            if (allowedTrueValue instanceof String && isDeleted instanceof String && ((String) isDeleted).equalsIgnoreCase(allowedTrueValue.toString())) {
                return true;
            } else if (allowedTrueValue.equals(isDeleted)) {
                return true;
            }
        }
        for (Object allowedFalseValue : allowedFalseValues) {
            if (allowedFalseValue instanceof String && isDeleted instanceof String && ((String) isDeleted).equalsIgnoreCase(allowedFalseValue.toString())) {
                return false;
            } else if (allowedFalseValue.equals(isDeleted)) {
                return false;
            }
        }
        throw new APFDiscException("Invalid value given for delete attribute");
    }

    /**
     * Null stays null. "1", or "true" or "yes" in any case, maps to "1"; any other value,
     * including "2" or an empty string, maps to "0" without an error.
     */
    public static String getBooleanFieldValues(String dbValue) {
        if (dbValue == null) {
            return null;
        } else {
            if (dbValue.equals("1") || dbValue.equalsIgnoreCase("true") || dbValue.equalsIgnoreCase("yes")) {
                return "1";
            }
            return "0";
        }
    }

    /**
     * Gives one lock name per table; table "X" yields "DISC_QUERY_LOCK_X".
     */
    public static String getDiscQueryExecutionLockName(String tableName) {
        return "DISC_QUERY_LOCK_" + tableName;
    }
}
