/*
 * Holds one data repository's configuration, built from either an XNode or an Elastic
 * configuration bean plus a DRSchema, and declares the block-rotation and index-listing operations
 * that engine-specific subclasses implement. Both constructors copy the bean's settings and fill
 * missing numeric ones from the class defaults. They then reject bad input in a fixed order (name
 * and schema, type, hot block count) and finish with the audit-log schema check. Index-field
 * queries are passed on to the held schema, so they reflect whatever schema setSchema last
 * installed.
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.DRType;
import com.calvodex.adap.dataengine.commons.datarepository.ElasticDRConfFile;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * This class represents a particular DataRepository's core functionalities.
 */
public abstract class CtlrDataRepository {
    // Default values in DataRepository
    public static final boolean IS_LEGACY_DV                                        = false;
    /**
     * The constructors use the int defaults in this group only when the bean returns null for the
     * matching setting. storeRawData is never defaulted here; it is either read from the bean or
     * forced to false.
     */
    public static final boolean STORE_RAW_DATA_DV                                   = true;
    public static final boolean CONTAINS_DUPLICATE_DV                               = false;
    public static final int BLOCK_MAIN_HOT_COUNT_DV                                 = 1;
    /**
     * A bean value of null becomes 0 here, while an explicit value from the bean is kept as given.
     */
    public static final int BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV                      = 0;
    public static final String BLOCK_MAIN_HOT_ROTATION_TYPE_DV                      = "SIZE";
    public static final int BLOCK_MAIN_HOT_ROTATION_SIZE_DV                         = 3000000;
    /**
     * The constructors copy the rotation period straight from the bean, so it stays null whenever
     * the configuration leaves it out.
     */
    public static final String BLOCK_MAIN_HOT_ROTATION_PERIOD_DV                    = null;
    /**
     * Example: a bean with no main, frozen or defrost retention gets 150, 1500 and 7 days
     * respectively.
     */
    public static final int BLOCK_MAIN_RETENTION_DAYS_DV                            = 150;
    public static final int BLOCK_FROZEN_RETENTION_DAYS_DV                          = 1500;
    public static final int BLOCK_DEFROST_RETENTION_DAYS_DV                         = 7;

    private String repositoryName;
    private String repositoryState;
    private String description;
    private DRType repositoryType;
    /**
     * Never null after construction, because a missing container name becomes "default-container".
     */
    private String containerName;

    private boolean isLegacy;
    private String legacyTableName;

    private DRSchema schema;

    /**
     * Always false for GENERIC repositories, whatever the configuration says.
     */
    private boolean storeRawData;
    private boolean containsDuplicate;

    private String blockPrefix;
    /**
     * At least 1 once a constructor returns, because lower values make construction fail.
     */
    private int hotBlockCount;
    private int hotBlockRefreshInterval;
    /**
     * SIZE when the bean gives no rotation type.
     */
    private DRBlockRotationType hotBlockRotationType;
    private int hotBlockRotationSize;
    private String hotBlockRotationPeriod;
    private int mainBlockRetentionDays;
    private int frozenBlockRetentionDays;
    private int defrostBlockRetentionDays;
    /**
     * Holds the same list object the bean returned, so changes made through getNodes are seen by
     * the bean and by any other holder of that list.
     */
    private ArrayList<String> nodes;

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");


    /**
     * Creates an instance of DataRepository for the specified input parameters.
     *
     * @param drBean is the instance of repo bean fetched from the repository configuration file
     * @param schema is the schema that corresponds to this repository
     * @throws NullPointerException if the repository name or the schema is null
     * @throws IllegalStateException if repositoryType is not supported by the instance
     * @throws Exception if hot block count is less than one
     */
    public CtlrDataRepository(XNodeDRConfFile.DataRepositoryBean drBean, DRSchema schema)throws Exception {
        // A null drBean fails here with NullPointerException before any validation runs. Every
        // field is assigned first and checked afterwards, so the checks below read the
        // already-defaulted values.
        this.repositoryName = drBean.repositoryName();
        this.repositoryState = drBean.repositoryState();
        this.description = drBean.description();
        // The result is checked for null further down, after all other fields are set.
        this.repositoryType = DRType.get(drBean.repositoryType());
        this.containerName = drBean.containerName() == null? "default-container": drBean.containerName();
        this.isLegacy = drBean.isLegacy();
        this.legacyTableName = drBean.legacyTableName();

        this.schema = schema;

        // Only non-GENERIC types read storeRawData from the bean.
        this.storeRawData = repositoryType == DRType.GENERIC ? false : drBean.storeRawData();
        this.blockPrefix = drBean.blockPrefix();
        // The null check comes before unboxing, which keeps an absent Integer from throwing
        // NullPointerException.
        this.hotBlockCount = drBean.blockMainHotCount()==null?BLOCK_MAIN_HOT_COUNT_DV:drBean.blockMainHotCount();
        this.hotBlockRefreshInterval = drBean.blockMainHotRefreshInterval()==null?BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV:drBean.blockMainHotRefreshInterval();
        // Enum.valueOf needs the exact, case-sensitive constant name, so a value such as "size"
        // throws IllegalArgumentException from the constructor.
        this.hotBlockRotationType = drBean.blockMainHotRotationType()==null? DRBlockRotationType.SIZE: DRBlockRotationType.valueOf(drBean.blockMainHotRotationType());
        this.hotBlockRotationSize = drBean.blockMainHotRotationSize()==null?BLOCK_MAIN_HOT_ROTATION_SIZE_DV:drBean.blockMainHotRotationSize();
        this.hotBlockRotationPeriod = drBean.blockMainHotRotationPeriod();
        this.mainBlockRetentionDays = drBean.blockMainRetentionDays()==null?BLOCK_MAIN_RETENTION_DAYS_DV:drBean.blockMainRetentionDays();
        this.frozenBlockRetentionDays = drBean.blockFrozenRetentionDays()==null?BLOCK_FROZEN_RETENTION_DAYS_DV:drBean.blockFrozenRetentionDays();
        this.defrostBlockRetentionDays = drBean.blockDefrostRetentionDays()==null?BLOCK_DEFROST_RETENTION_DAYS_DV:drBean.blockDefrostRetentionDays();
        this.nodes = drBean.nodes();

        //Checking for the integrity of this repository.
        if(repositoryName==null || schema==null){
            // The schema is tested before validateSchema runs, because that method dereferences
            // it.
            throw new NullPointerException("Trying to initialize DataRepository with null parameters!");
        }

        // Only this XNode constructor reports an unsupported type as IllegalStateException; the
        // Elastic constructor throws a plain Exception.
        if(this.repositoryType == null){
            throw new IllegalStateException("Repository type '"+this.repositoryType+"' not supported!");
        }
        // Example: a configured count of 0 is logged and thrown, while an absent count was already
        // replaced by 1 and passes. The audit-log schema validation runs only after all three
        // checks succeed.
        if(hotBlockCount<1){
            LOGGER.severe("EXCEPTION : hotBlocksCount value for DataRepository '"+repositoryName+"' is set to "+hotBlockCount+", it should have atleast a minimum value of 1");
            throw new Exception("hotBlocksCount value for DataRepository '"+repositoryName+"' is set to "+hotBlockCount+", it should have atleast a minimum value of 1");
        }

        //validates time fields and field names correctness for AuditLogRepository
        validateSchema();
    }

    /**
     * Creates an instance of DataRepository for the specified input parameters.
     *
     * @param drBean is the instance of repo bean fetched from the repository configuration file
     * @param schema is the schema that corresponds to this repository
     * @throws NullPointerException if the repository name or the schema is null
     * @throws Exception if repositoryType is not supported by the instance or if hot block count is less than one
     */
    public CtlrDataRepository(ElasticDRConfFile.DataRepositoryBean drBean, DRSchema schema)throws Exception {
        // Mirrors the XNode constructor field for field, with the same defaults and check order;
        // only the exception class for an unsupported type differs.
        this.repositoryName = drBean.repositoryName();
        this.repositoryState = drBean.repositoryState();
        this.description = drBean.description();
        this.repositoryType = DRType.get(drBean.repositoryType());
        this.containerName = drBean.containerName() == null? "default-container": drBean.containerName();
        this.isLegacy = drBean.isLegacy();
        this.legacyTableName = drBean.legacyTableName();

        this.schema = schema;

        // GENERIC repositories never store raw data here either.
        this.storeRawData = repositoryType == DRType.GENERIC ? false : drBean.storeRawData();
        this.blockPrefix = drBean.blockPrefix();
        this.hotBlockCount = drBean.blockMainHotCount()==null ? BLOCK_MAIN_HOT_COUNT_DV : drBean.blockMainHotCount();
        this.hotBlockRefreshInterval = drBean.blockMainHotRefreshInterval()==null ? BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV : drBean.blockMainHotRefreshInterval();
        this.hotBlockRotationType = drBean.blockMainHotRotationType()==null ? DRBlockRotationType.SIZE : DRBlockRotationType.valueOf(drBean.blockMainHotRotationType());
        this.hotBlockRotationSize = drBean.blockMainHotRotationSize()==null ? BLOCK_MAIN_HOT_ROTATION_SIZE_DV : drBean.blockMainHotRotationSize();
        this.hotBlockRotationPeriod = drBean.blockMainHotRotationPeriod();
        this.mainBlockRetentionDays = drBean.blockMainRetentionDays()==null ? BLOCK_MAIN_RETENTION_DAYS_DV : drBean.blockMainRetentionDays();
        this.frozenBlockRetentionDays = drBean.blockFrozenRetentionDays()==null ? BLOCK_FROZEN_RETENTION_DAYS_DV : drBean.blockFrozenRetentionDays();
        this.defrostBlockRetentionDays = drBean.blockDefrostRetentionDays()==null ? BLOCK_DEFROST_RETENTION_DAYS_DV : drBean.blockDefrostRetentionDays();
        this.nodes = drBean.nodes();

        //Checking for the integrity of this repository.
        if(repositoryName==null || schema==null){
            throw new NullPointerException("Trying to initialize DataRepository with null parameters!");
        }

        if(this.repositoryType == null){
            // Plain Exception rather than IllegalStateException, unlike the other constructor.
            throw new Exception("Repository type '"+this.repositoryType+"' not supported!");
        }
        // Same minimum of one hot block as the XNode path, logged before it is thrown.
        if(hotBlockCount<1){
            LOGGER.severe("EXCEPTION : hotBlocksCount value for DataRepository '"+repositoryName+"' is set to "+hotBlockCount+", it should have atleast a minimum value of 1");
            throw new Exception("hotBlocksCount value for DataRepository '"+repositoryName+"' is set to "+hotBlockCount+", it should have atleast a minimum value of 1");
        }

        //validates time fields and field names correctness for AuditLogRepository
        validateSchema();
    }

    public String getRepositoryName() {
        return repositoryName;
    }
    public void setRepositoryName(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public DRType getRepositoryType() {
        return repositoryType;
    }
    
    public String getRepositoryState() {
        return repositoryState;
    }
    public void setRepositoryState(String repositoryState) {
        this.repositoryState = repositoryState;
    }
    
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public String getContainerName() {
        return containerName;
    }

    public boolean isLegacy() {
        return isLegacy;
    }
    public void setLegacy(boolean isLegacy) {
        this.isLegacy = isLegacy;
    }
    
    public String getLegacyTableName() {
        return legacyTableName;
    }
    public void setLegacyTableName(String legacyTableName) {
        this.legacyTableName = legacyTableName;
    }

    /**
     * Replacing the schema does not run the audit-log validation again, and every index-field
     * method below reads whichever schema is current.
     */
    public DRSchema getSchema() { return schema; }
    public void setSchema(DRSchema schema) { this.schema = schema; }

    public String getBlockPrefix() {
         return blockPrefix;
    }
    public void setBlockPrefix(String blockPrefix) {
        this.blockPrefix = blockPrefix;
    }

    public int getHotBlockCount() { return hotBlockCount; }
    public void setHotBlockCount(int hotBlockCount) { this.hotBlockCount = hotBlockCount; }

    public DRBlockRotationType getHotBlockRotationType() { return hotBlockRotationType; }
    public void setHotBlockRotationType(DRBlockRotationType hotBlockRotationType) { this.hotBlockRotationType = hotBlockRotationType;}

    public int getHotBlockRotationSize() { return hotBlockRotationSize; }
    public void setHotBlockRotationSize(int hotBlockRotationSize) { this.hotBlockRotationSize = hotBlockRotationSize; }

    public int getMainBlockRetentionDays() { return mainBlockRetentionDays; }
    public void setMainBlockRetentionDays(int mainBlockRetentionDays) {
        this.mainBlockRetentionDays = mainBlockRetentionDays;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    public ArrayList<String> getNodes() {
        return nodes;
    }
    public void setNodes(ArrayList<String> nodes) {
        this.nodes = nodes;    
    }

    public abstract void rolloverBlock() throws Exception;

    public abstract String getHotBlockName(int count);

    public abstract void incrHotBlockDocCount(int count);

    public abstract boolean reachedMaxBlockDocCount();

    public abstract ArrayList<String> getElasticIndexList(Long startTime, Long endTime);

    public abstract String getElasticIndexListStr(Long startTime, Long endTime, AtomicInteger indexCount);

    /**
     * This and the following index-field methods only pass the call on to the current schema, so
     * they fail with NullPointerException if setSchema was given null.
     */
    public boolean hasIndexField(String fieldName){
        return this.schema.hasIndexField(fieldName);
    }

    public DRIndexField getIndexField(String fieldName){
        return this.schema.getIndexField(fieldName);
    }

    public ArrayList<DRIndexField> getIndexFieldList() {
        return this.schema.getIndexFields();
    }

    public ArrayList<String> getIndexFieldNameList() {
        return this.schema.getIndexFieldNames();
    }

    public ArrayList<String> getIndexFieldAliasNameList() { return this.schema.getIndexFieldAliasNames(); }

    public ArrayList<DRIndexField> getIndexUniqueFields() {
        return this.schema.getUniqueFields();
    }

    public String getRangeField() {
        return this.schema.getRangeField();
    }

    /**
     * Only AUDIT_LOG repositories are checked, and every other type passes unconditionally. Two
     * rules apply. The range field must equal the type's default time field, ignoring case. That
     * same name must also appear among the index field names.
     */
    private void validateSchema() throws Exception {
        if(this.repositoryType==DRType.AUDIT_LOG) {
            //checks if the range field is time
            if(!this.schema.getRangeField().equalsIgnoreCase(DRType.AUDIT_LOG.getDefaultTimeField())) {
                // A range field that differs from the default time field, ignoring case, fails
                // here before the index field list is read.
                throw new Exception("Schema '"+this.schema.getSchemaName()+"' of DataRepository '"+this.repositoryName+"' should have the default range field '"+DRType.AUDIT_LOG.getDefaultTimeField()+"'!");
            }
            // Names are compared ignoring case, so a field whose name differs only in letter case
            // satisfies the check.
            ArrayList<String> fieldList = this.schema.getIndexFieldNames();
            boolean timeFieldFound = false;

            for (String field : fieldList) {
                if (field.equalsIgnoreCase(DRType.AUDIT_LOG.getDefaultTimeField())) {
                    timeFieldFound = true;
                    break;
                }
            }
            // Reached only if no index field name matched, including when the list is empty.
            if (!timeFieldFound) {
                throw new Exception("Schema '"+this.schema.getSchemaName()+"' of DataRepository '"+this.repositoryName+"' should have the time field '"+DRType.AUDIT_LOG.getDefaultTimeField()+"'!");
            }
        }
    }
}
