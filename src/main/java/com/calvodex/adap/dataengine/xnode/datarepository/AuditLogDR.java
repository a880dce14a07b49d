/*
 * Manages an audit-log data repository whose index blocks move through hot, cold, frozen and
 * defrost states. Each state's blocks are kept in their own in-memory map, backed by main and
 * archive meta tables in the store database. The constructor rebuilds these maps from the meta
 * tables, repairs blocks left mid-transition, tops up or trims the hot set, and starts a scheduled
 * task that commits hot indexes. Writers borrow a hot block from a bounded queue, append data, and
 * return it or a fresh replacement once it is full. Archive requests freeze old cold blocks and
 * load or unload frozen ones under a shared lock, while migration builds a cold block directly
 * from exported files.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.csvreader.CsvReader;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.adap.dataengine.commons.file.GzipUtil;
import com.calvodex.adap.dataengine.xnode.database.DBManager;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchService;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.AlreadyClosedException;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuditLogDR extends DataRepository {

	/**
	 * Hot blocks keyed by block name; these are the only blocks that accept new data, and addData
	 * retires one to coldBlockMap as soon as it reports full.
	 */
	private HashMap<String, AuditLogDRBlock> hotBlockMap;
	/**
	 * Full or retired blocks that stay searchable in the main location; archiveOldBlocks removes
	 * those past retention and freezes them.
	 */
	private HashMap<String, AuditLogDRBlock> coldBlockMap;
	/**
	 * Blocks found at startup in the COLD__TO_FROZEN state, filled from both meta tables and
	 * emptied again by updateColdToFrozenBlocks once each has been settled as frozen.
	 */
	private HashMap<String, AuditLogDRBlock> coldToFrozenBlockMap;
	/**
	 * Frozen blocks are held only as a name and a meta index, not a block object; the load and
	 * unload requests insist that a block is in exactly one of this map and defrostBlockMap.
	 */
	private HashMap<String, Integer> frozenBlockMap;
	/**
	 * Archive blocks restored from their compressed archive so they can be searched, including
	 * blocks still being restored in FROZEN__TO_DEFROST.
	 */
	private HashMap<String, AuditLogDRBlock> defrostBlockMap;
	/**
	 * Holds the hot blocks not currently in use; its capacity equals hotBlockCount, so a writer
	 * waits in take until another writer hands a block back.
	 */
	private BlockingQueue<AuditLogDRBlock> hotBlockQueue;
	/**
	 * When true, getBlocksInRange also considers defrosted blocks, not only cold and hot ones.
	 */
	private boolean loadDefrostBlocksForSearch = true;

	/**
	 * Volatile because doStop may set it on one thread while request threads read it through
	 * isStopping.
	 */
	private volatile boolean shutdown = false;

	/**
	 * Guards the moves of blocks between coldBlockMap, frozenBlockMap and defrostBlockMap so that
	 * two archive requests cannot both act on the same block.
	 */
	protected final Object archive_lock = new Object();
	/**
	 * A single thread, so runs of HotIndexCommitter never overlap each other.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	/**
	 * The order matters: the meta tables must exist before they are read, the main load creates
	 * hotBlockMap before initHotBlocks sizes it, and updateColdToFrozenBlocks consults
	 * frozenBlockMap, which only the archive load creates. A refresh interval of 0 disables
	 * periodic hot-index commits; otherwise the first commit runs one interval, in seconds, after
	 * construction and then every interval.
	 */
	public AuditLogDR(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		super(drBean);
		initBlocksMetaFile();
		loadMainBlocksFromMetaFile();
		initHotBlocks();
		loadArchiveBlocksFromMetaFile();
		updateColdToFrozenBlocks();
		if (hotBlockRefreshInterval() != 0) {
			scheduler.scheduleAtFixedRate(new HotIndexCommitter(), hotBlockRefreshInterval(), hotBlockRefreshInterval(), TimeUnit.SECONDS);
		}
	}

	@Override
	public AuditLogDR update(XNodeDRConfFile.DataRepositoryBean drBean) throws Exception {
		// shutdownNow interrupts a running commit and drops the old schedule; a new executor is
		// needed because a shut-down one cannot take new tasks, and the interval is read again
		// from the updated configuration.
		super.update(drBean);
		scheduler.shutdownNow();
		scheduler = Executors.newScheduledThreadPool(1);
		if (hotBlockRefreshInterval() != 0) {
			scheduler.scheduleAtFixedRate(new HotIndexCommitter(), hotBlockRefreshInterval(), hotBlockRefreshInterval(), TimeUnit.SECONDS);
		}
		return this;
	}

	//############################## VALIDATION PHASE FUNCTIONS ##############################

	private void initBlocksMetaFile() throws Exception {
		// Checks and creates both meta tables on one connection; the boolean selects the main
		// table (true) or the archive table (false), the same convention every persistenceHandler
		// call in this class follows.
		try(Connection connection = DBManager.getStoreConnection()) {
			if(!persistenceHandler().checkIfMetaFileExists(connection, true)) {
				LOGGER.info("CREATING Main-MetaInfo table for DataRepository '"+repositoryName()+"'");
				persistenceHandler().createMetaFile(connection, true);
			} else {
				LOGGER.info("Main-MetaInfo table for DataRepository '"+repositoryName()+"' already exists!");
			}
			if(!persistenceHandler().checkIfMetaFileExists(connection, false)) {
				LOGGER.info("CREATING Archive-MetaInfo table for DataRepository '"+repositoryName()+"'");
				persistenceHandler().createMetaFile(connection, false);
			} else {
				LOGGER.info("Archive-MetaInfo table for DataRepository '"+repositoryName()+"' already exists!");
			}
		}
	}

	/**
	 * Brings the number of hot blocks to exactly hotBlockCount, then queues them all. For example,
	 * with an allowed count of 3 and one hot block loaded, two new hot blocks are created; with
	 * five loaded, two are moved to cold.
	 */
	private void initHotBlocks() throws Exception {
		LOGGER.info("VALIDATING Hot-Blocks for DataRepository '"+repositoryName()+"', [Allowed Hot-Blocks count : "+hotBlockCount()+"] [Current Hot-Blocks count : "+hotBlockMap.size()+"]");
		if(hotBlockMap.size() < hotBlockCount()) {
			int diff = hotBlockCount() - hotBlockMap.size();
			for(int i=0; i<diff; i++) {
				createHotBlock();
			}
		} else if(hotBlockMap.size() > hotBlockCount()) {
			int diff = hotBlockMap.size() - hotBlockCount();
			for(int i=0; i<diff; i++) {
				// A fresh iterator is taken each pass because moveHotBlockToCold removes the block
				// from hotBlockMap, which would break a single iterator held across the loop.
				moveHotBlockToCold(hotBlockMap.values().iterator().next());
			}
		}
		// Filled only after the map has its final size, so the puts fill the deque to capacity
		// without blocking.
		hotBlockQueue = new LinkedBlockingDeque<>(hotBlockCount());
		for(AuditLogDRBlock drBlock : hotBlockMap.values()) {
			hotBlockQueue.put(drBlock);
		}
	}

	/**
	 * Reads main meta rows in pages and sorts the resulting blocks into hot, cold and
	 * cold-to-frozen maps; a row that fails to build is logged and counted without stopping the
	 * load. Full hot blocks are sent straight to cold, so only hot blocks with room stay hot.
	 */
	private void loadMainBlocksFromMetaFile() throws Exception {

		// Initialize main block map
		hotBlockMap = new HashMap<>();
		coldBlockMap = new HashMap<>();
		coldToFrozenBlockMap = new HashMap<>();

		int errCount = 0;
		int batchFetchCount = 500;
		int fetchedCount = -1;
		int offset = 0;

		LOGGER.info("LOADING Main-Blocks for DataRepository '"+repositoryName()+"'");

		try(Connection storeCon = DBManager.getStoreConnection();
			Statement statement = storeCon.createStatement();) {
			// Pages of 500 rows are read until a page comes back empty; with 1200 rows the queries
			// return 500, 500, 200 and then 0, ending the loop after four reads.
			while(fetchedCount != 0) {
				JSONArray resultBlockList = persistenceHandler().readFromMetaFile(statement, true, offset, batchFetchCount);
				fetchedCount = resultBlockList.length();
				offset += batchFetchCount;
				for (int i = 0; i < fetchedCount; i++) {
					AuditLogDRBlock drBlock = null;
					try {
						drBlock = buildDRBlock(resultBlockList.getJSONObject(i), true);
						// HOT and COLD are matched as prefixes, so any state beginning with them
						// counts. The exact COLD__TO_FROZEN test sits before the COLD prefix test
						// so that a block interrupted while freezing lands in coldToFrozenBlockMap
						// instead of coldBlockMap.
						if(drBlock != null && drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.HOT.toString())) {
							if(drBlock.isFull()) {
								moveHotBlockToCold(drBlock);
							} else {
								hotBlockMap.put(drBlock.blockName(), drBlock);
							}
						} else if(drBlock != null && drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString())) {
							coldToFrozenBlockMap.put(drBlock.blockName(), drBlock);
						} else if(drBlock != null && drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.COLD.toString())) {
							coldBlockMap.put(drBlock.blockName(), drBlock);
						}
					} catch(Exception e) {
						LOGGER.error("EXCEPTION while loading Main-Block : "+(drBlock == null ? null : drBlock.blockName())+" :: "+e.getMessage());
						e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
						errCount++;
					}
				}
			}
		}
		LOGGER.info("SUMMARY of Main-Blocks for DataRepository '"+repositoryName()+"' [Hot Blocks : "+hotBlockMap.size()+"] [Cold Blocks : "+coldBlockMap.size()+"] [Error Blocks : "+errCount+"]");
	}

	/**
	 * Reads the archive meta table in the same 500-row pages and sorts blocks into frozen, defrost
	 * and cold-to-frozen maps. A block left in FROZEN__TO_DEFROST had an interrupted restore, so
	 * its partial defrost folder is deleted and it reverts to frozen. Any failure while building
	 * or sorting also deletes that block's defrost folder when its name is known.
	 */
	private void loadArchiveBlocksFromMetaFile() throws Exception {
		// Initialize archive block map
		defrostBlockMap = new HashMap<>();
		frozenBlockMap = new HashMap<>();

		int errCount = 0;
		int batchFetchCount = 500;
		int fetchedCount = -1;
		int offset = 0;

		LOGGER.info("LOADING Defrost-Blocks for DataRepository '"+repositoryName()+"'");

		try(Connection storeCon = DBManager.getStoreConnection();
			Statement statement = storeCon.createStatement();) {
			while(fetchedCount != 0) {
				JSONArray resultBlockList = persistenceHandler().readFromMetaFile(statement, false, offset, batchFetchCount);
				fetchedCount = resultBlockList.length();
				offset += batchFetchCount;
				for (int i = 0; i < fetchedCount; i++) {
					AuditLogDRBlock drBlock = null;
					try {
						drBlock = buildDRBlock(resultBlockList.getJSONObject(i), false);
						if(drBlock != null) {
							// Exact states are tested before the FROZEN and DEFROST prefix tests
							// so that interrupted transitions take their repair paths rather than
							// the plain ones.
							if(drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString())) {
								LOGGER.error("EXCEPTION while loading archive-blocks, block - "+drBlock.blockName()+" is in DEFROSTING state, DELETING the defrost block folder!");
								FileUtils.deleteDirectory(new File(defaultDefrostBlocksLocation()+drBlock.blockName()));
								drBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
								LOGGER.error("RESET the state of block - "+drBlock.blockName()+" from BLOCK_STATE_FROZEN__TO_DEFROST to FROZEN state");
								frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
							} else if(drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString())) {
								coldToFrozenBlockMap.put(drBlock.blockName(), drBlock);
								// Also recorded as frozen because its archive row already exists;
								// updateColdToFrozenBlocks relies on this to avoid adding a second
								// archive row.
								frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
							} else if(drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.FROZEN.toString())) {
								frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
							} else if(drBlock.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.DEFROST.toString())) {
								defrostBlockMap.put(drBlock.blockName(), drBlock);
							}
						}
					} catch(Exception e) {
						LOGGER.error("EXCEPTION while loading archive-blocks : "+(drBlock == null ? null : drBlock.blockName())+", DELETING the defrost block folder! :: "+e.getMessage());
						e.printStackTrace(new PrintStream(IoBuilder.forLogger(LOGGER).buildOutputStream(), true));
						if(drBlock != null) FileUtils.deleteDirectory(new File(defaultDefrostBlocksLocation()+drBlock.blockName()));
						errCount++;
					}
				}
			}
		}
		LOGGER.info("SUMMARY of Archive-Blocks for DataRepository '"+repositoryName()+"' [Frozen Blocks : "+frozenBlockMap.size()+"] [Defrost Blocks : "+defrostBlockMap.size()+"] [Error Blocks : "+errCount+"]");
	}

	/**
	 * Turns one meta row into a block object, rejecting rows that belong to another repository or
	 * whose state does not suit the table being read. Required fields are read with get calls,
	 * which throw when a key is absent, while optional fields use opt calls that default to an
	 * empty string, false or 0. Hot blocks are built from creation data only; other states also
	 * carry the time range, document count, sizes and merge flag.
	 */
	protected AuditLogDRBlock buildDRBlock(JSONObject blockObj, boolean isMain) throws Exception {
		AuditLogDRBlock block = null;
		String blockName = blockObj.getString("block_name");
		if(blockName != null) {
			int blockId = blockObj.getInt("block_id");
			String dataRepositoryName = blockObj.getString("datarepository_name");
			Long creationTime = blockObj.getLong("creation_time");
			String state = blockObj.getString("state");
			String status = blockObj.optString("status");
			int version = blockObj.getInt("version");
			String zipPassword = blockObj.optString("zip_password");
			Boolean isMerged = blockObj.optBoolean("is_merged");

			if(blockName == null || dataRepositoryName == null || creationTime == null || state == null) {
				throw new IllegalStateException("EXCEPTION while reading block meta file, either of blockName|dataRepositoryName|creationTime|state parameter's value is null!");
			} else {
				// An empty or absent status is stored as "-", the same placeholder used when a
				// block is frozen again or migrated.
				if(status == null || status.isEmpty()) {
					status = "-";
				}

				// Case is ignored, so a row for "Audit" is accepted by a repository named "audit".
				if(!repositoryName().equalsIgnoreCase(dataRepositoryName)) {
					throw new IllegalStateException("EXCEPTION while reading block meta file, dataRepositoryName doesn't match! Name in MetaFile : "+dataRepositoryName+", Processing Name : "+repositoryName());
				}
				// Main rows must be HOT or COLD; archive rows must be DEFROST, FROZEN, or exactly
				// COLD__TO_FROZEN, the one state that may appear in either table.
				if(isMain && !(state.startsWith(AuditLogDRBlock.State.HOT.toString()) || state.startsWith(AuditLogDRBlock.State.COLD.toString()))) {
					throw new IllegalStateException("EXCEPTION while reading main-block meta file, block "+blockName+" should be either in HOT or COLD state, but current state - "+state+"!");
				} else if(!isMain && !(state.startsWith(AuditLogDRBlock.State.DEFROST.toString()) || state.startsWith(AuditLogDRBlock.State.FROZEN.toString()) || state.equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString()))) {
					throw new IllegalStateException("EXCEPTION while reading archive-block meta file, block "+blockName+" should be either in DEFROST|FROZEN state, but current state - "+state+"!");
				}
				if(state.startsWith(AuditLogDRBlock.State.HOT.toString())) {
					block = AuditLogDRBlock.loadHotBlock(this, blockName, version, status, creationTime, blockId);
					block.encryptedZipPassword(zipPassword);
				} else {
					Long startTime = blockObj.optLong("range_from");
					Long endTime = blockObj.optLong("range_to");
					Integer docCount = blockObj.optInt("doc_count");
					Long size = blockObj.optLong("size");
					Long rawSize = blockObj.optLong("raw_size");
					block = AuditLogDRBlock.loadBlock(this, blockName, version, state, status, creationTime, startTime, endTime, docCount, size, rawSize, blockId);
					block.encryptedZipPassword(zipPassword);
					block.isMerged(isMerged);
				}
			}
		}
		return block;
	}

	/**
	 * Finishes freezes that were interrupted before startup. For each such block it makes sure an
	 * archive meta row exists, removes the main meta row and deletes the main folder; if the
	 * folder survives, the block is marked FROZEN__COLD_INDEX_ND instead of FROZEN. A failure for
	 * one block is printed and the loop continues, and the map is cleared afterwards either way.
	 */
	private void updateColdToFrozenBlocks() throws Exception {
		LOGGER.info("SUMMARY of ColdToFrozen-Blocks for DataRepository '"+repositoryName()+"' [ColdToFrozen Blocks : "+coldToFrozenBlockMap.size()+"]");
		try(Connection storeCon = DBManager.getStoreConnection()) {
			for(DRBlock drBlock : coldToFrozenBlockMap.values()) {
				LOGGER.error("EXCEPTION while loading drblocks, block - "+drBlock.blockName()+" is in BLOCK_STATE_COLD__TO_FROZEN state, DELETING the cold block folder!");
				try {
					// Blocks that came from the archive table are already in frozenBlockMap, so an
					// archive row is added only for those found solely in the main table.
					if(!frozenBlockMap.containsKey(drBlock.blockName())) {
						persistenceHandler().addToMetaFile(storeCon, drBlock, false);
					}
					persistenceHandler().deleteFromMetaFile(storeCon, drBlock, true);
					File file = new File(defaultMainBlocksLocation()+drBlock.blockName());
					FileUtils.deleteDirectory(file);
					// deleteDirectory may leave the folder behind; exists is checked afterwards to
					// pick the state that records it.
					if(file.exists()) {
						drBlock.changeStateTo(AuditLogDRBlock.State.FROZEN__COLD_INDEX_ND);
					} else {
						drBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
					}
					frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
				} catch(Exception e) {
					e.printStackTrace();
				}
				LOGGER.info("RESET the state of block - "+drBlock.blockName()+" from BLOCK_STATE_COLD__TO_FROZEN to FROZEN state");
			}
			coldToFrozenBlockMap.clear();
		}
	}

	//############################## VALIDATION PHASE FUNCTIONS ##############################

	//############################## BLOCK MANAGEMENT FUNCTIONS ##############################

	private void commitHotBlocks() throws Exception {
		// Iterates a copy because addData can replace entries in hotBlockMap while a scheduled
		// commit is running.
		HashMap<String, DRBlock> blockMap = new HashMap<>(hotBlockMap);
		for(DRBlock drBlock : blockMap.values()) {
			drBlock.commitIndex();
		}
	}

	/**
	 * Names the block from the prefix and the current time in milliseconds, giving names like
	 * prefix_<millis>, registers it as hot and returns it; callers decide whether it is also
	 * queued.
	 */
	private AuditLogDRBlock createHotBlock() throws Exception {
		Long currentTime = System.currentTimeMillis();
		String blockName = blockPrefix()+"_"+currentTime;
		AuditLogDRBlock block = AuditLogDRBlock.createHotBlock(this, blockName, currentTime, 0);
		hotBlockMap.put(blockName, block);
		LOGGER.info("CREATED Hot-Block '"+blockName+"' for DataRepository '"+repositoryName()+"'");
		return block;
	}

	/**
	 * Only changes the state and moves the block between maps; it does not touch hotBlockQueue, so
	 * the caller must keep the queue consistent.
	 */
	private void moveHotBlockToCold(AuditLogDRBlock drBlock) throws Exception {
		drBlock.changeStateTo(AuditLogDRBlock.State.COLD);
		hotBlockMap.remove(drBlock.blockName());
		coldBlockMap.put(drBlock.blockName(), drBlock);
		LOGGER.info("CHANGED STATE of DataRepository '"+repositoryName()+"' - Block '"+drBlock.blockName()+"' from HOT to COLD");
	}

	/**
	 * Collects cold blocks, defrosted blocks when enabled, and every hot block. A cold or defrost
	 * block is kept when its range overlaps the query range, and any null bound skips it. Hot
	 * blocks are always returned whatever the range, since their range fields are not loaded from
	 * the meta table.
	 */
	@Override
	public ArrayList<DRBlock> getBlocksInRange(Long fromTimestamp, Long toTimestamp) throws Exception {
		LOGGER.info("# Going to get Indices in range : "+fromTimestamp+" : "+toTimestamp);
		ArrayList<DRBlock> refDRBlockList = new ArrayList<>();
		int totalMainIndcices = coldBlockMap.size() + hotBlockMap.size();
		int totalArchiveIndices = defrostBlockMap.size();
		int selectedMainIndcices = 0;
		int selectedArchiveIndices = 0;
		HashMap<String, DRBlock> blockMap = new HashMap<>(coldBlockMap);
		if(loadDefrostBlocksForSearch) {
			blockMap.putAll(defrostBlockMap);
		}
		for(DRBlock drIndex : blockMap.values()) {
			Long startTime = drIndex.rangeFrom();
			Long endTime = drIndex.rangeTo();
			// The four tests together accept any overlap. For a query from 150 to 300, a block
			// spanning 100 to 200 passes because its end lies inside the query, while one spanning
			// 400 to 500 fails all four and is skipped.
			if(fromTimestamp == null || toTimestamp == null || startTime == null || endTime == null ||
				! ((startTime >= fromTimestamp && endTime <= toTimestamp) ||
					(startTime <= fromTimestamp && endTime >= toTimestamp) ||
					(startTime >= fromTimestamp && startTime <= toTimestamp) ||
					(endTime >= fromTimestamp && endTime <= toTimestamp))) continue;
			refDRBlockList.add(drIndex);
			drIndex.logMinMetaInfo();
			// Used only for the counts logged below; the returned list is unaffected.
			if(drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.COLD.toString()) || drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.HOT.toString())) {
				selectedMainIndcices++;
			} else if(drIndex.currentBlockStateAction().toString().startsWith(AuditLogDRBlock.State.DEFROST.toString())) {
				selectedArchiveIndices++;
			}
		}
		// Hot blocks are added after the filtered ones, without a range check.
		blockMap = new HashMap<>(hotBlockMap);
		for(DRBlock drIndex : blockMap.values()) {
			refDRBlockList.add(drIndex);
			drIndex.logMinMetaInfo();
			selectedMainIndcices++;
		}
		LOGGER.info("[Selected Main Indices : "+selectedMainIndcices+"/"+totalMainIndcices+"] [Selected Archive Indices : "+selectedArchiveIndices+"/"+totalArchiveIndices+"]");
		return refDRBlockList;
	}

	/**
	 * Merges each unmerged cold block and marks it merged in the main meta table only when exactly
	 * one segment remains. A block still left with several segments stays unmerged and is tried
	 * again on the next call.
	 */
	public void mergeColdBlockSegments() throws Exception {
		try(Connection storeCon = DBManager.getStoreConnection()) {
			for(DRBlock drBlock : coldBlockMap.values()) {
				if(!drBlock.isMerged()) {
					LOGGER.info("DRBlock '"+drBlock.blockName()+"' segments not merged!");
					drBlock.mergeIndex();
					int segmentCount = SearchService.getSegmentCount(drBlock);
					LOGGER.info("DRBlock '"+drBlock.blockName()+"' segment count after merge : "+segmentCount+", IndexRefCount : "+LuceneIndexHandler.getIndexReaderRefCount(drBlock));
					if(segmentCount == 1) {
						drBlock.isMerged(true);
						persistenceHandler().updateToMetaFile(storeCon, drBlock, true);
					}
				}
			}
		}
	}

	/**
	 * Sums the on-disk size of cold blocks older than the given number of days; hot, frozen and
	 * defrost blocks are not counted.
	 */
	@Override
	public long getMainBlocksDiskSizeOlderThan(int noDays) throws Exception {
		long totalSize = 0;
		for(AuditLogDRBlock drBlock : coldBlockMap.values()) {
			if(drBlock.isOlderThan(noDays)) {
				totalSize += FileUtils.sizeOf(new File(drBlock.blockPath()));
			}
		}
		return totalSize;
	}

	//############################## BLOCK MANAGEMENT FUNCTIONS ##############################

	//############################## LIFE-CYCLE MANAGEMENT FUNCTIONS ##############################

	@Override
	public JSONObject addData(DataRepositoryActionRequest request) throws Exception {
		// addData blocks in take until a hot block is free, so each block is written by only one
		// caller at a time. The finally step always hands a block back, either the same one or a
		// new replacement when it became full, so the queue returns to hotBlockCount entries once
		// all writers finish.
		JSONObject jResponse = new JSONObject();
		if(!isStopping()) {
			AuditLogDRBlock hotBlock = hotBlockQueue.take();
			try {
				// A file path takes precedence; bulk data in the request is used only when no path
				// is given.
				if(request.dataFilePath() != null) {
					jResponse = hotBlock.addDataToIndex(request.dataFilePath(), request.fileEncoding(), request.splitBy());
				} else {
					jResponse = hotBlock.addDataToIndex(request.bulkData());
				}
			} catch (AlreadyClosedException ae) {
				LOGGER.error("HOT-INDEX-CLOSED : DRBlock '"+hotBlock.blockName()+"' is closed!");
				ae.printStackTrace();
				try(FileOutputStream fdOut = new FileOutputStream(FileDescriptor.out);
					PrintStream out = new PrintStream(new BufferedOutputStream(fdOut, 128), true);) {
					out.println("HOT-INDEX-CLOSED");
				} catch(Exception ioe) {
					ioe.printStackTrace();
				}
			} finally {
				// Done in finally so a failed write still returns a block to the queue; without
				// this, writers waiting in take would block forever.
				if(hotBlock.isFull()) {
					moveHotBlockToCold(hotBlock);
					hotBlockQueue.put(createHotBlock());
				} else {
					hotBlockQueue.put(hotBlock);
				}
			}
		} else {
			throw new Exception("DataEngine XNode is shutting down!");
		}
		return jResponse;
	}

	@Override
	public JSONObject updateData(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("Index-Update not supported for Audit-Log Repository '"+repositoryName()+"'!");
	}

	@Override
	public JSONObject deleteData(DataRepositoryActionRequest request) throws Exception {
		throw new UnsupportedOperationException("Index-Delete not supported for Audit-Log Repository '"+repositoryName()+"'!");
	}

	/**
	 * Selects cold blocks older than the retention period and removes them from coldBlockMap under
	 * the lock, then freezes them outside the lock so long freezes do not hold up load and unload
	 * requests. On failure, a block whose folder still exists goes back to cold for a later
	 * attempt; a block whose folder is gone is recorded as frozen only if its state is
	 * COLD__TO_FROZEN. Only successful freezes are added to the archive location count.
	 */
	@Override
	public void archiveOldBlocks() throws Exception {
		ArrayList<AuditLogDRBlock> toArchiveBlocks = new ArrayList<>();
		synchronized(archive_lock)	{
			Iterator<Map.Entry<String, AuditLogDRBlock>> iter = coldBlockMap.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, AuditLogDRBlock> entry = iter.next();
				if(entry.getValue().isOlderThan(mainBlockRetentionDays())) {
					toArchiveBlocks.add(entry.getValue());
					iter.remove();
				}
			}
		}
		int totalSuccess = 0;
		for(AuditLogDRBlock drBlock : toArchiveBlocks) {
			try {
				drBlock.freezeBlock();
				totalSuccess++;
				frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
			} catch (Exception e) {
				File file = new File(defaultMainBlocksLocation()+drBlock.blockName());
				if(file.exists()) {
					coldBlockMap.put(drBlock.blockName(), drBlock);
				} else {
					if(drBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.COLD__TO_FROZEN.toString())) {
						frozenBlockMap.put(drBlock.blockName(), drBlock.metaIndex());
					}
					LOGGER.error("COLD-FREEZE :: block '"+drBlock.blockName()+" is in inconsistent state, index folder got deleted and is not in frozen state!");
				}
			}
		}
		DataRepositoryManager.updateCurrentArchiveLocationBlockCount(totalSuccess);
	}

	/**
	 * Restores a frozen block so it can be searched. Under the lock it checks the block is frozen
	 * and not defrosting, rebuilds it from its archive meta row, finds the archive file and moves
	 * it into defrostBlockMap in FROZEN__TO_DEFROST, so a second request for the same block is
	 * refused. The slow restore then runs without the lock.
	 */
	@Override
	public JSONObject loadArchiveBlocks(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		String absArchivePath = null;
		AuditLogDRBlock defrostingBlock = null;
		String blockName = request.blockName();
		synchronized(archive_lock) {
			try {
				AuditLogDRBlock defrostBlock = defrostBlockMap.get(blockName);
				Integer frozenBlockIndex = frozenBlockMap.get(blockName);

				// The three checks leave exactly one accepted case: present in frozenBlockMap and
				// absent from defrostBlockMap. The third condition catches a block found in both
				// maps.
				if(defrostBlock == null && frozenBlockIndex == null) {
					throw new Exception("EXCEPTION while processing defrost-request, no info found about the archive block - "+blockName);
				} else if(defrostBlock != null && frozenBlockIndex == null) {
					throw new Exception("EXCEPTION while processing defrost-request, the archive block - "+blockName+" is already indexed/indexing!");
				} else if(defrostBlock != null || frozenBlockIndex == null) {
					throw new Exception("EXCEPTION while processing defrost-request, frozen and defrost map not in expected state!");
				}
				try(Connection connection = DBManager.getStoreConnection();
					Statement statement = connection.createStatement()) {
					JSONObject blockObj = persistenceHandler().readFromMetaFile(statement, false, blockName);
					defrostingBlock = buildDRBlock(blockObj, false);
				}

				if(defrostingBlock == null) {
					throw new Exception("EXCEPTION while processing defrost-request, unable to find meta entry for archive block - "+blockName);
				}
				absArchivePath = getBlockArchivePath(defrostingBlock);
				if(absArchivePath == null) {
					throw new Exception("EXCEPTION while processing defrost-request, unable to find the raw file for archive block - "+blockName);
				}

				LOGGER.info("DEFROSTING archive block '"+blockName+"' from the path - "+absArchivePath);
				defrostingBlock.status(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString());
				defrostingBlock.changeStateTo(AuditLogDRBlock.State.FROZEN__TO_DEFROST);
				defrostBlockMap.put(blockName, defrostingBlock);
				frozenBlockMap.remove(blockName);
			} catch (Exception e) {
				// The error message is stored as the block's status and written to the archive
				// meta table before the exception is passed on.
				if (defrostingBlock != null) {
					defrostingBlock.status(e.getMessage());
					defrostingBlock.updateToMetaFile(false);
				}
				throw e;
			}
		}
		try {
			// Version 1 blocks are restored from a .zip archive through the legacy path; every
			// other version uses a .gz archive.
			if (defrostingBlock.version() == 1) {
				jResponse = defrostingBlock.defrostLegacy(blockName+".zip", absArchivePath);
			} else {
				jResponse = defrostingBlock.defrost(blockName+".gz", absArchivePath);
			}
		} catch (Exception e) {
			synchronized(archive_lock) {
				// Rolls back only while the block is still in FROZEN__TO_DEFROST, returning it to
				// frozenBlockMap with the error as its status; the lock is taken again because the
				// maps are shared.
				if (defrostingBlock != null && defrostingBlock.currentBlockStateAction().toString().equals(AuditLogDRBlock.State.FROZEN__TO_DEFROST.toString())) {
					defrostingBlock.status(e.getMessage());
					defrostingBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
					defrostBlockMap.remove(defrostingBlock.blockName());
					frozenBlockMap.put(defrostingBlock.blockName(), defrostingBlock.metaIndex());
				}
			}
			throw e;
		}
		return jResponse;
	}

	@Override
	public JSONObject unloadArchiveBlocks(DataRepositoryActionRequest request) throws Exception {
		return unloadArchiveBlocks(request.blockName());
	}

	/**
	 * Frees a defrosted block and returns it to frozen. Under the lock it moves the block back to
	 * frozenBlockMap, resets its status to "-" and deletes its defrost folder; if the folder
	 * survives, the state FROZEN__DEFROST_INDEX_ND records that.
	 */
	public JSONObject unloadArchiveBlocks(String blockName) throws Exception {
		JSONObject jResponse = new JSONObject();
		DRBlock toFreezeBlock = null;
		synchronized(archive_lock) {
			DRBlock defrostBlock = defrostBlockMap.get(blockName);
			Integer frozenBlockIndex = frozenBlockMap.get(blockName);

			// Only a block present in defrostBlockMap and absent from frozenBlockMap passes these
			// checks; the third condition catches one found in both.
			if(defrostBlock == null && frozenBlockIndex == null) {
				throw new Exception("EXCEPTION while processing freeze-request, no info found about the archive block - "+blockName);
			} else if(defrostBlock == null && frozenBlockIndex != null) {
				throw new Exception("EXCEPTION while processing freeze-request, the archive block - "+blockName+" is already frozen!");
			} else if(defrostBlock == null || frozenBlockIndex != null) {
				throw new Exception("EXCEPTION while processing freeze-request, frozen and defrost map not in expected state!");
			}
			toFreezeBlock = defrostBlock;
			LOGGER.info("FREEZING DEFROST archive block '"+blockName+"' in the path - "+defaultDefrostBlocksLocation()+blockName);
			defrostBlockMap.remove(toFreezeBlock.blockName());
			frozenBlockMap.put(toFreezeBlock.blockName(), toFreezeBlock.metaIndex());
			toFreezeBlock.status("-");
			File file = new File(defaultDefrostBlocksLocation()+blockName);
			FileUtils.deleteDirectory(file);
			if(file.exists()) {
				toFreezeBlock.changeStateTo(AuditLogDRBlock.State.FROZEN__DEFROST_INDEX_ND);
			} else {
				toFreezeBlock.changeStateTo(AuditLogDRBlock.State.FROZEN);
			}
			jResponse.put("error_code",0);
		}
		return jResponse;
	}

	/**
	 * Names are gathered first because unloadArchiveBlocks removes entries from defrostBlockMap,
	 * which would break iteration over that map. Age is measured from each block's creation time,
	 * and an exception for one block stops the remaining unloads.
	 */
	public void unloadOldArchiveBlocks() throws Exception {
		ArrayList<String> toUnloadBlocks = new ArrayList<>();
		for(AuditLogDRBlock drBlock : defrostBlockMap.values()) {
			if(drBlock.isCreationTimeOlderThan(defrostBlockRetentionDays())) {
				toUnloadBlocks.add(drBlock.blockName());
			}
		}
		for(String blockName : toUnloadBlocks) {
			unloadArchiveBlocks(blockName);
		}
	}

	/**
	 * Registers frozen blocks supplied under this repository's name, both in frozenBlockMap with
	 * index 0 and in the archive meta table in one batch. Every entry must have block_name, state,
	 * range_from and range_to; a missing key throws before the store is written, though entries
	 * processed earlier are already in frozenBlockMap. A non-blank zip password is encrypted
	 * before storage, and a request with no entry for this repository still succeeds.
	 */
	@Override
	public JSONObject syncBlocksMeta(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		JSONObject syncObjList = request.dataRepositoryListObj();
		if(syncObjList.has(repositoryName())) {
			JSONArray blockList = syncObjList.getJSONArray(repositoryName());
			int len = blockList.length();
			for(int i=0; i<len; i++) {
				JSONObject blockObj = blockList.getJSONObject(i);
				if(!blockObj.has("block_name") || !blockObj.has("state") || !blockObj.has("range_from") || !blockObj.has("range_to")) {
					throw new Exception("EXCEPTION while processing sync-block-request, missing parameters(block_name|state|range_from|range_to)");
				}
				// block_id is forced to 0 for every synced row.
				blockObj.put("block_id", 0);
				String zipPassword = blockObj.optString("zip_password", "");
				if(zipPassword != null && !zipPassword.trim().isEmpty()) {
					blockObj.put("zip_password", CryptoUtil.encrypt(zipPassword, 2));
				}
				frozenBlockMap.put(blockObj.getString("block_name"), 0);
			}
			try(Connection connection = DBManager.getStoreConnection()) {
				persistenceHandler().addToMetaFile(connection, blockList, false);
			}
		}
		jResponse.put("error_code",0);
		return jResponse;
	}

	/**
	 * Only logs; no blocks, folders or meta rows are removed here.
	 */
	@Override
	public boolean drop() throws Exception {
		LOGGER.info("DROPPED DataRepository '"+repositoryName()+"'!");
		return true;
	}

	@Override
	public void doStop() {
		// From now on addData refuses new requests and addMigrationData stops before its next
		// file.
		shutdown = true;
	}

	@Override
	public boolean doClose() {
		// Reports true only when every hot block is back in the queue, meaning no addData call
		// holds one. The commit scheduler is stopped only in that case, so callers can retry until
		// it returns true.
		boolean isHotBlockFree = hotBlockQueue.size() == hotBlockCount();
		if(isHotBlockFree) {
			scheduler.shutdownNow();
		}
		return isHotBlockFree;
	}

	@Override
	public boolean isStopping() {
		return shutdown;
	}

	//############################## LIFE-CYCLE MANAGEMENT FUNCTIONS ##############################

	private final class HotIndexCommitter implements Runnable {
		/**
		 * Throwable is caught because a periodic task that throws is not run again by
		 * ScheduledExecutorService, which would end hot-index commits for good.
		 */
		@Override
		public void run() {
			try {
				Thread.currentThread().setName("HotIndexCommitter_"+repositoryName());
				commitHotBlocks();
			} catch (Throwable e) {
				LOGGER.error("EXCEPTION HotIndexCommitter : "+e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a complete cold block from one or more exported files, bypassing the hot blocks. Each
	 * record is indexed into a new Lucene index under the block folder and also written to a
	 * tab-separated gzip raw file; unparsable records are counted and their line numbers recorded
	 * per file. After a forced merge to one segment, the block's range comes from the minimum and
	 * maximum of the schema's range field, and the block is registered in the main meta table and
	 * coldBlockMap.
	 */
	@Override
	public JSONObject addMigrationData(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		final int READ_BUF_SIZE = 4056;
		JSONArray errorLineList = new JSONArray();
		JSONArray dataFilePathList = request.dataFilePathList();
		Charset fileEncoding = request.fileEncoding();
		long blockCreationTime = request.creationTime();
		char splitBy = request.splitBy();

		ArrayList<DRIndexField> fieldList = getIndexFields();
		GzipUtil gzipUtil = new GzipUtil();
		GzipUtil.GzipCsvWriteHandle gzipCsvWriteHandle = null;
		IndexWriter indexWriter = null;
		// The name depends only on the request's creation time, so validateMigrationData can
		// rebuild it from the same request.
		String blockName = blockPrefix()+"_"+blockCreationTime;
		String blockPath = defaultMainBlocksLocation()+File.separator+blockName+File.separator;
		String rawDataFilePath = blockPath+File.separator+"raw-data"+File.separator+"rawData.gz";
		int errLineCount = 0;
		int indexedCount = 0;
		int totalCount = 0;
		int lineNo = 0;
		boolean isMSSql = false;
		String msSQLLineTerminator = "|**|**|";
		String msSQLFieldTerminator = "\\|\\*\\*\\|";

		LOGGER.info("DATA MIGRATION :: Going to migrate data to block '"+blockName+"'");

		try {
			File rawDataDir = new File(blockPath+File.separator+"raw-data");
			if(!rawDataDir.exists()) {
				rawDataDir.mkdirs();
			}

			// UTF-16 input is taken as an export that uses "|**|" between fields and "|**|**|" at
			// the end of each record, and is parsed by hand instead of with the CSV reader.
			if(fileEncoding != null && fileEncoding.toString().equalsIgnoreCase("UTF-16")) {
				isMSSql = true;
			}

			indexWriter = LuceneIndexHandler.getIndexWriter(blockPath+"luc-index", getAnalyzerWrapper());
			gzipCsvWriteHandle = gzipUtil.getGzipCsvWriteHandle(rawDataFilePath, "UTF-8", '\t');

			Long elapsedIndexTimeMillis = System.currentTimeMillis();
			for(int pathIndex = 0; pathIndex < dataFilePathList.length(); pathIndex++) {
				String dataFilePath = dataFilePathList.getString(pathIndex);
				JSONArray fileErrorLineList = new JSONArray();
				BufferedReader br = null;
				CsvReader csvReader = null;
				// Line numbers restart for each file, so each inner list in error_line_list refers
				// to its own file.
				lineNo = 0;
				try {
					if(fileEncoding == null) {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilePath)), READ_BUF_SIZE);
					} else {
						br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilePath), fileEncoding), READ_BUF_SIZE);
					}
					// Checked once per file after opening it; a file already being read is
					// finished before shutdown is noticed.
					if(isStopping()) {
						throw new Exception("DataEngine XNode is shutting down!");
					}
					if(isMSSql) {
						String line = "";
						while( (line = br.readLine()) != null) {
							try {
								lineNo++;
								// a record may span several physical lines until the terminator is reached
								if(!line.endsWith(msSQLLineTerminator)) {
									// Lines are appended with no separator until the joined text
									// ends with the terminator or the file runs out; lineNo then
									// points at the record's last physical line, which is what an
									// error reports.
									while(line != null) {
										String secondline = br.readLine();
										if(secondline == null) break;
										lineNo++;
										line = line + secondline;
										if(line.endsWith(msSQLLineTerminator)) break;
									}
								}
								totalCount++;
								// The -1 limit keeps trailing empty fields; a record whose field
								// count differs from the schema is passed through fillMissingCols
								// with the schema's field count before indexing.
								String[] colVals = line.split(msSQLFieldTerminator, -1);
								if (colVals.length != fieldList.size()) {
									colVals = DRBlock.fillMissingCols(colVals, fieldList.size());
								}
								Document doc = DRBlock.getLucDocument(colVals, fieldList);
								indexWriter.addDocument(doc);
								gzipCsvWriteHandle.writeNext(colVals);
								indexedCount++;
							} catch (Exception e) {
								LOGGER.error("Archive Index Parsing Exception["+e.getMessage()+"] :: "+line);
								errLineCount++;
								fileErrorLineList.put(lineNo);
							}
						}
						// Committed after each file so the documents of completed files are
						// durable before the next file starts.
						indexWriter.commit();
					} else {
						csvReader = new CsvReader(br, splitBy);
						while (csvReader.readRecord()) {
							lineNo++;
							totalCount++;
							try {
								String[] colVals = csvReader.getValues();
								String[] colValsEsc = new String[colVals.length];
								for (int i=0; i<colVals.length; i++) {
									// Turns each doubled backslash into a single one, so a field
									// read as a\\b becomes a\b.
									colValsEsc[i] = colVals[i].replace("\\\\", "\\");
								}
								if(colValsEsc.length != fieldList.size()) {
									colValsEsc = DRBlock.fillMissingCols(colValsEsc, fieldList.size());
								}
								Document doc = DRBlock.getLucDocument(colValsEsc, fieldList);
								indexWriter.addDocument(doc);
								gzipCsvWriteHandle.writeNext(colValsEsc);
								indexedCount++;
							} catch (Exception e) {
								LOGGER.error("Archive Index Parsing Exception["+e.getMessage()+"] :: "+csvReader.getRawRecord());
								errLineCount++;
								fileErrorLineList.put(lineNo);
							}
						}
						indexWriter.commit();
					}
					// Added only when the file was read through; a file that fails to open adds no
					// entry and ends the migration.
					errorLineList.put(fileErrorLineList);
				} finally {
					if(csvReader != null) {
						csvReader.close();
					}
					if(br != null) {
						br.close();
					}
				}
			}
			// Forcing a single segment is what lets the block count as merged, checked below
			// through the segment count.
			long elapsedMergeTimeMillis = System.currentTimeMillis();
			indexWriter.forceMerge(1, true);
			indexWriter.commit();
			elapsedMergeTimeMillis = System.currentTimeMillis() - elapsedMergeTimeMillis;
			elapsedIndexTimeMillis = System.currentTimeMillis() - elapsedIndexTimeMillis;

			LOGGER.info("DATA MIGRATION :: Total time to merge index : "+elapsedMergeTimeMillis);
			LOGGER.info("DATA MIGRATION :: Total time to index block '"+blockName+"' :: "+elapsedIndexTimeMillis);
			LOGGER.info("DATA MIGRATION :: Index-Document count :: "+indexWriter.getDirectory()+" : "+indexWriter.numDocs());

			// blockPath contains the raw-data folder, so blockSize covers both the index and the
			// raw copy, while rawSize covers only the raw copy.
			long blockSize = FileUtils.sizeOf(new File(blockPath));
			long rawSize = FileUtils.sizeOf(new File(blockPath+"raw-data"));
			int docCount = indexWriter.numDocs();

			// The block is first built with a zero range so the search service can open it; the
			// real range is set afterwards.
			AuditLogDRBlock drBlock = AuditLogDRBlock.loadBlock(this, blockName, 10, AuditLogDRBlock.State.COLD.toString(), "-", blockCreationTime, 0L, 0L, docCount, blockSize, rawSize, 0);
			boolean isMerged = SearchService.getSegmentCount(drBlock) == 1;
			JSONObject jRes = SearchService.getMinMaxLongField(schema().getRangeField(), drBlock);
			// A value of -1 from the min/max lookup is stored as 0.
			long rangeFrom = jRes.getLong("min") == -1 ? 0 : jRes.getLong("min");
			long rangeTo = jRes.getLong("max") == -1 ? 0 : jRes.getLong("max");

			drBlock.isMerged(isMerged);
			drBlock.rangeFrom(rangeFrom);
			drBlock.rangeTo(rangeTo);
			try(Connection connection = DBManager.getStoreConnection()) {
				persistenceHandler().addToMetaFile(connection, drBlock, true);
			}
			coldBlockMap.put(drBlock.blockName(), drBlock);

			LOGGER.info("DATA MIGRATION :: Successfully migrated data! [blockName : "+blockName+"]");

			jResponse.put("error_code", 0);
			jResponse.put("error_count", errLineCount);
			jResponse.put("error_line_list", errorLineList);
			jResponse.put("index_process_time", elapsedIndexTimeMillis);
			jResponse.put("indexed_doc_count", indexedCount);
			jResponse.put("actual_doc_count", docCount);
			jResponse.put("line_count", totalCount);
		} finally {
			// The writer and its directory are closed even when migration fails, but a partly
			// written block folder is left for validateMigrationData to remove.
			if(indexWriter != null) {
				indexWriter.close();
				indexWriter.getDirectory().close();
				indexWriter = null;
			}
			if(gzipCsvWriteHandle != null) {
				gzipCsvWriteHandle.close();
			}
		}
		return jResponse;
	}

	/**
	 * Reports migration_status 0 when the block for the request's creation time is already in
	 * coldBlockMap. Otherwise it removes the block's main meta row and folder so the migration can
	 * be rerun, and reports 1. An exception during cleanup is printed and also reported as 1,
	 * while error_code is always 0.
	 */
	@Override
	public JSONObject validateMigrationData(DataRepositoryActionRequest request) throws Exception {
		JSONObject jResponse = new JSONObject();
		try {
			long blockCreationTime = request.creationTime();
			String blockName = blockPrefix()+"_"+blockCreationTime;

			LOGGER.info("DATA MIGRATION :: Validating block '"+blockName+"'...");

			if(coldBlockMap.containsKey(blockName)) {
				jResponse.put("migration_status", 0);
				LOGGER.info("DATA MIGRATION :: Block '"+blockName+"' already migrated!");
			} else {
				LOGGER.info("DATA MIGRATION :: Block '"+blockName+"' not migrated completely!");
				try(Connection connection = DBManager.getStoreConnection()) {
					persistenceHandler().deleteFromMetaFile(connection, blockName, true);
				}
				LOGGER.info("DATA MIGRATION :: Deleted block information from meta file!");
				File blockDir = new File(defaultMainBlocksLocation()+File.separator+blockName);
				if(blockDir.exists()) {
					FileUtils.deleteDirectory(blockDir);
					boolean status = !blockDir.exists();
					LOGGER.info("DATA MIGRATION :: Deleted block index! status : "+status);
				}
				jResponse.put("migration_status", 1);
			}
			LOGGER.info("DATA MIGRATION :: Block '"+blockName+"' validation completed!");
		} catch(Exception e) {
			e.printStackTrace();
			jResponse.put("migration_status", 1);
		}
		jResponse.put("error_code", 0);
		return jResponse;
	}

}
