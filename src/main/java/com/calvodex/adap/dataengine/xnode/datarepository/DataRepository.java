/*
 * Holds the settings of one data repository, taken from a configuration bean, and derives from
 * them the directories and meta files its blocks live in. The constructor fills defaults, creates
 * the main, frozen and defrost directories, checks the type, hot block count and schema, and
 * creates the persistence handler last. update later replaces only the tunable settings, so the
 * name, type, container, schema, hot block count and derived paths stay fixed. Block meta queries
 * open a store connection per call and hand a statement to the persistence handler. Subclasses
 * supply block lookup, sizing by age, and the drop and stop lifecycle.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.DRType;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.adap.dataengine.xnode.database.DBManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This abstract class provides most low level implementation of a DataRepository
 */
public abstract class DataRepository implements DataRepositoryActions {

	private String                    repositoryName;

	private String                    repositoryState;

	private String                    description;

	private DRType                    repositoryType;

	private String                    containerName;

	private boolean                   isLegacy;

	private String                    legacyTableName;

	private DRSchema                  schema;

	private boolean                   storeRawData;

	private boolean                   containsDuplicate;

	private String                    blockPrefix;

	/**
	 * Number of hot main blocks; the constructor rejects values below 1, and update never changes
	 * it.
	 */
	private int                       hotBlockCount;

	private int                       hotBlockRefreshInterval;

	private DRBlockRotationType       hotBlockRotationType;

	/**
	 * Hot block rotation threshold, read back through hotBlockThresholdDocCount; defaults to
	 * 3000000 when the bean leaves it unset.
	 */
	private int                       hotBlockRotationSize;

	private String                    hotBlockRotationPeriod;

	private int                       mainBlockRetentionDays;

	private int                       frozenBlockRetentionDays;

	private int                       defrostBlockRetentionDays;

	private ArrayList<String>         xnodes;

	private String                    defaultMainBlocksLocation;

	private String                    defaultArchiveBlocksLocation;

	/**
	 * Starts equal to defaultArchiveBlocksLocation and is moved only by
	 * setCurrentArchiveBlocksLocation, which also moves currentFrozenBlocksLocation.
	 */
	private String                    currentArchiveBlocksLocation;

	private String                    defaultFrozenBlocksLocation;

	private String                    currentFrozenBlocksLocation;

	private String                    defaultDefrostBlocksLocation;

	/**
	 * Both meta file paths are built from the default locations, so moving the current archive
	 * location does not move archive-blocks.meta.
	 */
	private String                    mainBlocksMetaFile;

	private String                    archiveBlocksMetaFile;

	private DRPersistenceHandler      persistenceHandler;

	private static final Logger		  LOGGER = LogManager.getLogger("DataRepository");

	/**
	 * Besides the explicit checks below, a null drBean fails at its first call, and an unknown
	 * rotation type name makes DRBlockRotationType.valueOf throw IllegalArgumentException.
	 */
	public DataRepository(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		// Only name and schema name are required; every other bean value is either copied as is or
		// replaced by a default below.
		if (drBean.repositoryName() == null || drBean.schemaName() == null) {
			throw new NullPointerException("Trying to initialize DataRepository with null parameters!");
		}
		this.repositoryName                = drBean.repositoryName();
		this.repositoryState               = drBean.repositoryState();
		this.description                   = drBean.description();
		this.repositoryType                = DRType.get(drBean.repositoryType());
		this.containerName                 = drBean.containerName() == null ? "default-container" : drBean.containerName();
		this.isLegacy                      = drBean.isLegacy();
		this.legacyTableName               = drBean.legacyTableName();
		this.schema                        = DataRepositoryManager.getDRSchema(drBean.schemaName());
		// GENERIC repositories never store raw data, whatever the bean says; update applies the
		// same rule.
		this.storeRawData                  = (this.repositoryType == DRType.GENERIC) ? false : drBean.storeRawData();
		this.blockPrefix                   = drBean.blockPrefix();
		// Unset numeric settings get defaults: 1 hot block, refresh interval 0, SIZE rotation, 150
		// main, 1500 frozen and 7 defrost retention days.
		this.hotBlockCount                 = (drBean.blockMainHotCount() == null) ? 1 : drBean.blockMainHotCount();
		this.hotBlockRefreshInterval       = (drBean.blockMainHotRefreshInterval() == null) ? 0 : drBean.blockMainHotRefreshInterval();
		this.hotBlockRotationType          = (drBean.blockMainHotRotationType() == null) ? DRBlockRotationType.SIZE : DRBlockRotationType.valueOf(drBean.blockMainHotRotationType());		
		this.hotBlockRotationSize          = (drBean.blockMainHotRotationSize() == null) ? 3000000 : drBean.blockMainHotRotationSize();
		this.hotBlockRotationPeriod        = drBean.blockMainHotRotationPeriod();
		this.mainBlockRetentionDays        = (drBean.blockMainRetentionDays() == null) ? 150 : drBean.blockMainRetentionDays();
		this.frozenBlockRetentionDays      = (drBean.blockFrozenRetentionDays() == null) ? 1500 : drBean.blockFrozenRetentionDays();
		this.defrostBlockRetentionDays     = (drBean.blockDefrostRetentionDays() == null) ? 7 : drBean.blockDefrostRetentionDays();
		this.xnodes                        = drBean.nodes();

		// With container "default-container" and repository "audit", the main location becomes
		// DE_MAIN_DATA_DIR/default-container/audit/ with a trailing separator, which the suffixes
		// below rely on.
		this.defaultMainBlocksLocation     = DataRepositoryManager.DE_MAIN_DATA_DIR + File.separator + containerName + File.separator + repositoryName + File.separator;
		this.defaultArchiveBlocksLocation  = DataRepositoryManager.DE_ARCHIVE_DATA_DIR + File.separator + containerName + File.separator + repositoryName + File.separator;
		this.currentArchiveBlocksLocation  = this.defaultArchiveBlocksLocation;
		this.defaultFrozenBlocksLocation   = this.defaultArchiveBlocksLocation + "frozen" + File.separator;
		this.currentFrozenBlocksLocation   = this.currentArchiveBlocksLocation + File.separator + "frozen" + File.separator;
		this.defaultDefrostBlocksLocation  = this.defaultArchiveBlocksLocation + "defrost" + File.separator;
		// For the example above, the main meta file is
		// DE_MAIN_DATA_DIR/default-container/audit/blocks.meta.
		this.mainBlocksMetaFile            = defaultMainBlocksLocation + "blocks.meta";
		this.archiveBlocksMetaFile         = defaultArchiveBlocksLocation + "archive-blocks.meta";

		(new File(this.defaultMainBlocksLocation)).mkdirs();
		(new File(this.defaultFrozenBlocksLocation)).mkdirs();
		(new File(this.defaultDefrostBlocksLocation)).mkdirs();
		
		// Directories are created before this check, so a rejected type still leaves them on disk;
		// this branch is taken when no DRType was resolved from the bean.
		if (this.repositoryType == null) {
			throw new Exception("Respository Type - " + this.repositoryType + " not supported!");
		}
		// A null count was already turned into 1, so this fails only on an explicit 0 or negative
		// value.
		if (this.hotBlockCount < 1) {
			LOGGER.error("EXCEPTION : hotBlocksCount value for DataRepository '" + this.repositoryName + "'is set to " + this.hotBlockCount + ", it should have atleast a minimum value of 1");
			throw new Exception(
					"hotBlocksCount value for DataRepository '" + this.repositoryName + "'is set to " + this.hotBlockCount + ", it should have atleast a minimum value of 1");
		}
		validateSchema();

		// Built last so the handler receives a repository whose fields here are all set; subclass
		// fields are not yet initialised at this point.
		this.persistenceHandler            = new DRPersistenceHandler(this);
	}

	/**
	 * Returns this same instance so callers can chain; values not named here keep what the
	 * constructor set.
	 */
	public DataRepository update(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		this.repositoryState           = drBean.repositoryState();
		this.description               = drBean.description();
		this.isLegacy                  = drBean.isLegacy();
		this.legacyTableName           = drBean.legacyTableName();
		this.storeRawData              = (this.repositoryType == DRType.GENERIC) ? false : drBean.storeRawData();
		this.blockPrefix               = drBean.blockPrefix();
		this.hotBlockRefreshInterval   = (drBean.blockMainHotRefreshInterval() == null) ? 0 : drBean.blockMainHotRefreshInterval();
		this.hotBlockRotationType      = (drBean.blockMainHotRotationType() == null) ? DRBlockRotationType.SIZE : DRBlockRotationType.valueOf(drBean.blockMainHotRotationType());
		this.hotBlockRotationSize      = (drBean.blockMainHotRotationSize() == null) ? 3000000 : drBean.blockMainHotRotationSize();
		this.hotBlockRotationPeriod    = drBean.blockMainHotRotationPeriod();
		this.mainBlockRetentionDays    = (drBean.blockMainRetentionDays() == null) ? 150 : drBean.blockMainRetentionDays();
		this.frozenBlockRetentionDays  = (drBean.blockFrozenRetentionDays() == null) ? 1500 : drBean.blockFrozenRetentionDays();
		this.defrostBlockRetentionDays = (drBean.blockDefrostRetentionDays() == null) ? 7 : drBean.blockDefrostRetentionDays();
		this.xnodes                    = drBean.nodes();
		return this;
	}

	public String repositoryName() {
		return this.repositoryName;
	}

	public String repositoryState() {
		return this.repositoryState;
	}

	public String description() {
		return this.description;
	}

	public DRType repositoryType() {
		return this.repositoryType;
	}
	
	public String containerName() {
		return this.containerName;
	}

	public boolean isLegacy() {
		return this.isLegacy;
	}

	public DRSchema schema() {
		return this.schema;
	}

	public boolean storeRawData() {
		return this.storeRawData;
	}

	public boolean containsDuplicate() {
		return this.containsDuplicate;
	}

	public String blockPrefix() {
		return this.blockPrefix;
	}

	public int hotBlockCount() {
		return this.hotBlockCount;
	}

	public int hotBlockRefreshInterval() {
		return this.hotBlockRefreshInterval;
	}

	public DRBlockRotationType hotBlockRotationType() {
		return this.hotBlockRotationType;
	}

	public int hotBlockRotationSize() {
		return this.hotBlockRotationSize;
	}

	public String hotBlockRotationPeriod() {
		return this.hotBlockRotationPeriod;
	}

	public int mainBlockRetentionDays() {
		return this.mainBlockRetentionDays;
	}

	public int frozenBlockRetentionDays() {
		return this.frozenBlockRetentionDays;
	}

	public int defrostBlockRetentionDays() {
		return this.defrostBlockRetentionDays;
	}

	public ArrayList<String> xnodes() {
		return this.xnodes;
	}

	/**
	 * Same value as hotBlockRotationSize, exposed to subclasses under a document count name.
	 */
	protected int hotBlockThresholdDocCount() {
		return this.hotBlockRotationSize;
	}

	protected String defaultMainBlocksLocation() {
		return this.defaultMainBlocksLocation;
	}

	protected String defaultArchiveBlocksLocation() {
		return this.defaultArchiveBlocksLocation;
	}

	protected String currentArchiveBlocksLocation() {
		return this.currentArchiveBlocksLocation;
	}

	protected String defaultFrozenBlocksLocation() {
		return this.defaultFrozenBlocksLocation;
	}
	
	public String currentFrozenBlocksLocation() {
		return this.currentFrozenBlocksLocation;
	}

	protected String defaultDefrostBlocksLocation() {
		return this.defaultDefrostBlocksLocation;
	}

	/**
	 * Given "/mnt/a", the current archive location becomes /mnt/a/<container>/<repository>/ and
	 * frozen becomes that plus frozen/; no directories are created here.
	 */
	protected void setCurrentArchiveBlocksLocation(String path) {
		currentArchiveBlocksLocation = path + File.separator + containerName + File.separator + repositoryName + File.separator;
		currentFrozenBlocksLocation = currentArchiveBlocksLocation + "frozen" + File.separator;
	}

	protected String mainBlocksMetaFile() {
		return this.mainBlocksMetaFile;
	}

	protected String archiveBlocksMetaFile() {
		return this.archiveBlocksMetaFile;
	}

	public DRPersistenceHandler persistenceHandler() {
		return this.persistenceHandler;
	}

	/**
	 * The index field helpers below delegate straight to the schema fixed at construction.
	 */
	public DRIndexField getIndexField(String fieldName) {
		return this.schema.getIndexField(fieldName);
	}

	public DRIndexField getIndexFieldByAliasName(String fieldAliasName) {
		return this.schema.getIndexFieldByAliasName(fieldAliasName);
	}

	public boolean hasIndexField(String fieldName) {
		return this.schema.hasIndexField(fieldName);
	}

	public ArrayList<DRIndexField> getIndexFields() {
		return this.schema.getIndexFields();
	}

	public ArrayList<DRIndexField> getUniqueIndexFields() {
		return this.schema.getUniqueFields();
	}

	public Analyzer getAnalyzerWrapper() throws IOException {
		return this.schema.getAnalyzerWrapper();
	}

	public Map<String, Analyzer> getFieldVsAnalyzer() throws IOException {
		return this.schema.getFieldVsAnalyzer();
	}

	/**
	 * Checks archive locations in the order DataRepositoryManager returns them and gives back the
	 * first one holding the block's file, or null if none does.
	 */
	public String getBlockArchivePath(DRBlock block) {
		ArrayList<String> locationList = DataRepositoryManager.getArchiveLocations();
		for (String archiveLocation : locationList) {
			String absArchivePath = null, fileName = null;
			// Version 1 blocks are stored as <blockName>.zip directly in the archive location; any
			// other version as <blockName>.gz under <location>/<container>/<repository>/frozen.
			if (block.version() == 1) {
				absArchivePath = archiveLocation;
				fileName = block.blockName() + ".zip";
			}
			else {
				absArchivePath = archiveLocation + File.separator + containerName() + File.separator + repositoryName() + File.separator + "frozen";
				fileName = block.blockName() + ".gz";
			}
			// For block "b1" of version 2 and location "/arch", this tests
			// /arch/<container>/<repository>/frozen/b1.gz and returns the directory, not the file
			// path.
			if ((new File(absArchivePath + File.separator + fileName)).exists()) {
				return absArchivePath;
			}
		}
		return null;
	}

	public long getMainBlocksDiskSize() throws Exception {
		// FileUtils.sizeOf counts the directory recursively in bytes and throws if the directory
		// does not exist.
		return FileUtils.sizeOf(new File(defaultMainBlocksLocation()));
	}

	@SuppressWarnings("unchecked")
	public JSONArray fetchBlocksMetaFromFile(boolean isMain, long fromTime, long toTime, int size, int offset, String sortField, String sortOrder, String searchText) throws Exception {
		JSONArray blockList = new JSONArray();
		// Archive block meta is kept only for AUDIT_LOG repositories; for other types an archive
		// request gets an empty array without touching the store.
		if (!isMain && repositoryType() != DRType.AUDIT_LOG) {
			return blockList;
		}
		// Connection and statement are closed as soon as the handler returns, so the handler may
		// use the statement only within this call.
		try (Connection storeCon = DBManager.getStoreConnection();
				Statement statement = storeCon.createStatement()) {
			blockList = persistenceHandler().readFromMetaFile(statement, isMain, fromTime, toTime, size, offset, sortField, sortOrder, searchText);
		}
		return blockList;
	}
	
	public int fetchBlocksCountFromFile(boolean isMain, long fromTime, long toTime, String searchText) throws Exception {
		int count = 0;
		// Same gate as the meta fetch: a non-main count for a non-AUDIT_LOG repository is 0.
		if (!isMain && repositoryType() != DRType.AUDIT_LOG) {
			return count;
		}
		try (Connection storeCon = DBManager.getStoreConnection();
				Statement statement = storeCon.createStatement()) {
			count = persistenceHandler().getBlocksCount(statement, isMain, fromTime, toTime, searchText);
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject fetchBlocksMeta(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		// The response wraps the array under "dr_blocks_meta"; the request's paging, sort and
		// search values pass through unchanged.
		jResponse.put("dr_blocks_meta", fetchBlocksMetaFromFile(request.isMain(), request.fromTime(), request.toTime(), request.size(), request.offset(), request.sortField(), request.sortOrder(),
				request.searchText()));
		return jResponse;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject fetchBlocksCount(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		// The count is returned under "dr_blocks_count".
		jResponse.put("dr_blocks_count", fetchBlocksCountFromFile(request.isMain(), request.fromTime(), request.toTime(), request.searchText()));
		return jResponse;
	}

	/**
	 * Only AUDIT_LOG schemas are checked; other repository types pass without any check.
	 */
	private void validateSchema() throws Exception {
		if (repositoryType == DRType.AUDIT_LOG) {
			// The schema's range field must match the audit log default time field, ignoring case.
			if (!schema.getRangeField().equalsIgnoreCase(DRType.AUDIT_LOG.getDefaultTimeField())) {
				throw new Exception("Schema '" + schema.getSchemaName() + "' of DataRepository '" + repositoryName + "' should have the default range field '" + DRType.AUDIT_LOG.getDefaultTimeField() + "'!");
			}
			// The time field must also be one of the index fields, again compared ignoring case;
			// the loop stops at the first match.
			ArrayList<String> fieldList = schema.getIndexFieldNames();
			boolean timeFieldFound = false;
			for (String field : fieldList) {
				if (field.equalsIgnoreCase(DRType.AUDIT_LOG.getDefaultTimeField())) {
					timeFieldFound = true;
					break;
				}
			}
			if (!timeFieldFound) {
				throw new Exception("Schema '" + schema.getSchemaName() + "' of DataRepository '" + repositoryName + "' should have the time field '" + DRType.AUDIT_LOG.getDefaultTimeField() + "'!");
			}
		}
	}

	/**
	 * Storage-specific operations left to subclasses; nothing in this class calls them itself.
	 */
	public abstract ArrayList<DRBlock> getBlocksInRange(Long fromTime, Long toTime) throws Exception;

	public abstract long getMainBlocksDiskSizeOlderThan(int retentionDays) throws Exception;

	public abstract boolean drop() throws Exception;

	public abstract void doStop();

	public abstract boolean doClose();

	public abstract boolean isStopping();

}
