package com.calvodex.adap.dataengine.xnode.datarepository;

import com.csvreader.CsvReader;
import com.calvodex.adap.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.adap.dataengine.commons.file.GzipUtil;
import com.calvodex.adap.dataengine.xnode.database.DBManager;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.SetOnce;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Block of an audit-log repository. Besides HOT and COLD (Lucene index under the main blocks
 * folder, raw rows kept as rawData.gz) it has the archive life cycle: a cold block is frozen into
 * "<blockName>.gz" under the current frozen location, its index folder is removed, and a frozen
 * block can be defrosted (re-indexed from the archive into the defrost folder) and frozen again.
 * Version 1 blocks are legacy password-protected zip archives and are defrosted from the zip.
 * <p>
 * Allowed moves: HOT to COLD; COLD to COLD__TO_FROZEN; COLD__TO_FROZEN to FROZEN (or
 * FROZEN__COLD_INDEX_ND when the index folder could not be deleted); any frozen state to
 * FROZEN__TO_DEFROST; FROZEN__TO_DEFROST to DEFROST, or back to FROZEN when the defrost fails;
 * DEFROST to FROZEN (or FROZEN__DEFROST_INDEX_ND when the defrost folder survives).
 */
public class AuditLogDRBlock extends DRBlock {

	/**
	 * Set once in the constructor; a second set throws.
	 */
	private final SetOnce<DRBlockStateFacade> stateFacade = new SetOnce<>();

	/**
	 * Volatile because docCount reads it without index_lock while closeMainIndexWriter may clear
	 * it.
	 */
	private volatile IndexWriter mainIndexWriter;

	/**
	 * Matched with endsWith, so it is plain text; the field terminator below goes to String.split
	 * and needs regex escapes for "|**|".
	 */
	private static final String MSSQL_LINE_TERMINATOR = "|**|**|";
	private static final String MSSQL_FIELD_TERMINATOR = "\\|\\*\\*\\|";

	private static final Logger LOGGER = LogManager.getLogger("DataRepository");

	/**
	 * The texts are what the meta tables and the block.state files hold; AuditLogDR sorts blocks
	 * by their prefixes (HOT, COLD, FROZEN, DEFROST).
	 */
	public enum State implements DRBlock.State {
		HOT("HOT"),
		COLD("COLD"),
		COLD__TO_FROZEN("COLD__TO_FROZEN"),
		FROZEN("FROZEN"),
		FROZEN__COLD_INDEX_ND("FROZEN__COLD_INDEX_ND"),
		FROZEN__TO_DEFROST("FROZEN__TO_DEFROST"),
		DEFROST("DEFROST"),
		FROZEN__DEFROST_INDEX_ND("FROZEN__DEFROST_INDEX_ND");

		private String stateText;

		State(String stateText) {
			this.stateText = stateText;
		}

		public String toString() {
			return this.stateText;
		}

		/**
		 * Case-insensitive; unknown or null text gives null.
		 */
		public static State get(String stateText) {
			for (State stateType : State.values()) {
				// equalsIgnoreCase(null) is false, so null text falls through to null.
				if (stateType.stateText.equalsIgnoreCase(stateText)) {
					return stateType;
				}
			}
			return null;
		}
	}

	private String mainBlockPath() {
		return dataRepository().defaultMainBlocksLocation() + File.separator + blockName() + File.separator;
	}

	private String defrostBlockPath() {
		// Unlike mainBlockPath, no separator is added, so defaultDefrostBlocksLocation must end
		// with one; the extract folder and the frozen archive path rely on the same thing.
		return dataRepository().defaultDefrostBlocksLocation() + blockName() + File.separator;
	}

	private final DRBlockState hot = new DRBlockState(State.HOT.toString()) {

		protected void init(DRBlockState oldState) throws Exception {
			// The writer stays open for the whole HOT period; raw rows go next to the index.
			new File(blockPath() + RAW_DATA_DIR).mkdirs();
			rawDataFilePath(blockPath() + RAW_DATA_DIR + File.separator + RAW_GZ_FILE_NAME);
			mainIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + LUC_INDEX_DIR, dataRepository().getAnalyzerWrapper());
		}

		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != cold) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
			int currentDocCount = 0;
			try {
				IndexWriter indexWriter = indexWriter();
				// The count is taken before the merge and close; after closeIndexWriter the field
				// is null and this writer is gone.
				currentDocCount = indexWriter == null ? 0 : indexWriter.numDocs();
				if (indexWriter != null) {
					indexWriter.forceMerge(1, true);
				}
			} finally {
				// Closed in finally so the writer is released even when the merge fails; the
				// figures below are then read from the committed index on disk.
				closeIndexWriter();
			}
			isMerged(SearchService.getSegmentCount(AuditLogDRBlock.this) == 1);
			updateRangeFromIndex();
			AuditLogDRBlock.this.docCount(currentDocCount);
			size(FileUtils.sizeOf(new File(blockPath())));
			File rawDir = new File(blockPath() + RAW_DATA_DIR);
			// A block that never got raw rows has rawSize 0.
			rawSize(rawDir.exists() ? FileUtils.sizeOf(rawDir) : 0L);
		}

		protected void afterExit(DRBlockState newState) throws Exception {
			// true writes to the main meta table; every state from COLD__TO_FROZEN on writes to
			// the archive table (false).
			updateToMetaFile(true);
		}

		protected IndexWriter indexWriter() throws Exception {
			return mainIndexWriter;
		}

		protected void commitIndexWriter() throws Exception {
			if (mainIndexWriter != null && mainIndexWriter.isOpen() && mainIndexWriter.hasUncommittedChanges()) {
				LOGGER.debug("COMMITING HOT Block - '" + blockName() + "'!");
				mainIndexWriter.commit();
			}
		}

		protected void closeIndexWriter() throws Exception {
			closeMainIndexWriter();
		}

		/**
		 * Counts the documents the writer holds, buffered ones included, so rotation does not wait
		 * for the next commit.
		 */
		protected int docCount() throws Exception {
			// Copied to a local because another thread may clear the field between the check and
			// the call.
			IndexWriter indexWriter = mainIndexWriter;
			if (indexWriter != null && indexWriter.isOpen()) {
				return indexWriter.numDocs();
			}
			// No open writer: count the committed documents on disk.
			return (int) SearchService.getDocCount(AuditLogDRBlock.this);
		}

		protected String blockPath() {
			return mainBlockPath();
		}
	};

	private final DRBlockState cold = new DRBlockState(State.COLD.toString()) {

		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != cold__to_frozen) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(true);
		}

		protected IndexWriter indexWriter() throws Exception {
			// Each call opens a new writer and replaces the field without closing the old one, so
			// every call must be followed by closeIndexWriter.
			mainIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + LUC_INDEX_DIR, dataRepository().getAnalyzerWrapper());
			return mainIndexWriter;
		}

		protected void commitIndexWriter() throws Exception {
			if (mainIndexWriter != null && mainIndexWriter.hasUncommittedChanges()) {
				mainIndexWriter.commit();
			}
		}

		protected void closeIndexWriter() throws Exception {
			closeMainIndexWriter();
		}

		protected int docCount() throws Exception {
			return (int) SearchService.getDocCount(AuditLogDRBlock.this);
		}

		/**
		 * Merges the cold index down to one segment with a writer opened for the purpose.
		 */
		protected void mergeIndex() throws Exception {
			// Same lock as freezeBlock, so a merge never runs on an index that is being archived
			// or deleted.
			synchronized (index_lock) {
				try {
					IndexWriter indexWriter = indexWriter();
					indexWriter.forceMerge(1, true);
					indexWriter.commit();
				} finally {
					closeIndexWriter();
				}
			}
		}

		protected String blockPath() {
			return mainBlockPath();
		}
	};

	/**
	 * The archive file is already written; the block waits for its meta entry to move to the
	 * archive table and for its index folder to go.
	 */
	private final DRBlockState cold__to_frozen = new DRBlockState(State.COLD__TO_FROZEN.toString()) {

		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != frozen && newState != frozen__cold_index_nd) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(false);
		}

		protected int docCount() throws Exception {
			// Uses the stored count, since the index folder may already be gone.
			return AuditLogDRBlock.this.docCount();
		}

		protected String blockPath() {
			return mainBlockPath();
		}
	};

	private final DRBlockState frozen = new FrozenState(State.FROZEN.toString());

	private final DRBlockState frozen__cold_index_nd = new FrozenState(State.FROZEN__COLD_INDEX_ND.toString());

	private final DRBlockState frozen__defrost_index_nd = new FrozenState(State.FROZEN__DEFROST_INDEX_ND.toString());

	/**
	 * Frozen blocks have no local index; only the archive file and the archive meta entry are left.
	 */
	private class FrozenState extends DRBlockState {

		FrozenState(String stateText) {
			super(stateText);
		}

		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != frozen__to_defrost) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(false);
		}

		protected int docCount() throws Exception {
			return AuditLogDRBlock.this.docCount();
		}

		protected String blockPath() {
			// No local folder, so updateStateFile writes no marker for frozen states.
			return null;
		}
	}

	private final DRBlockState frozen__to_defrost = new DRBlockState(State.FROZEN__TO_DEFROST.toString()) {

		protected void beforeExit(DRBlockState newState) throws Exception {
			// The figures are read while still in FROZEN__TO_DEFROST, whose blockPath is the
			// defrost folder, so size measures the rebuilt index.
			if (newState == defrost) {
				// The figures of the rebuilt index replace the stored ones.
				updateRangeFromIndex();
				AuditLogDRBlock.this.docCount((int) SearchService.getDocCount(AuditLogDRBlock.this));
				size(FileUtils.sizeOf(new File(blockPath())));
			} else if (newState != frozen) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(false);
		}

		protected String blockPath() {
			return defrostBlockPath();
		}
	};

	private final DRBlockState defrost = new DRBlockState(State.DEFROST.toString()) {

		protected void beforeExit(DRBlockState newState) throws Exception {
			if (newState != frozen && newState != frozen__defrost_index_nd) {
				throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
			}
		}

		protected void afterExit(DRBlockState newState) throws Exception {
			updateToMetaFile(false);
		}

		protected int docCount() throws Exception {
			return (int) SearchService.getDocCount(AuditLogDRBlock.this);
		}

		protected String blockPath() {
			return defrostBlockPath();
		}
	};

	protected DRBlockState blockState(DRBlock.State state) {
		switch ((AuditLogDRBlock.State) state) {
			case HOT:
				return this.hot;
			case COLD:
				return this.cold;
			case COLD__TO_FROZEN:
				return this.cold__to_frozen;
			case FROZEN:
				return this.frozen;
			case FROZEN__COLD_INDEX_ND:
				return this.frozen__cold_index_nd;
			case FROZEN__TO_DEFROST:
				return this.frozen__to_defrost;
			case DEFROST:
				return this.defrost;
			case FROZEN__DEFROST_INDEX_ND:
				return this.frozen__defrost_index_nd;
		}
		return null;
	}

	private AuditLogDRBlock(DataRepository dataRepository, String blockName, int version, AuditLogDRBlock.State state, String status, Long creationTime, int metaIndex, boolean isNew) throws Exception {
		super(dataRepository, blockName, version, status, creationTime, metaIndex, isNew);
		// Must be set before the meta entry and the state file are written, because both read the
		// current state.
		stateFacade.set(new DRBlockStateFacade(blockState(state)));
		if (isNew) {
			// Only new blocks get a meta entry here; loaded blocks already have one.
			try (Connection connection = DBManager.getStoreConnection()) {
				dataRepository().persistenceHandler().addToMetaFile(connection, this, true);
			}
		}
		// Runs for loaded blocks too, resetting the marker to the stored state.
		updateStateFile();
	}

	public static AuditLogDRBlock createHotBlock(DataRepository dataRepository, String blockName, Long creationTime, int metaIndex) throws Exception {
		return new AuditLogDRBlock(dataRepository, blockName, CURRENT_VERSION, State.HOT, DEFAULT_STATUS, creationTime, metaIndex, true);
	}

	public static AuditLogDRBlock loadHotBlock(DataRepository dataRepository, String blockName, int version, String status, Long creationTime, int metaIndex) throws Exception {
		return new AuditLogDRBlock(dataRepository, blockName, version, State.HOT, status, creationTime, metaIndex, false);
	}

	/**
	 * Loads a non-hot block from its meta row; the stored figures must all be present.
	 */
	public static AuditLogDRBlock loadBlock(DataRepository dataRepository, String blockName, int version, String stateStr, String status, Long creationTime, Long startTime, Long endTime, Integer docCount, Long size, Long rawSize, int metaIndex) throws Exception {
		State state = State.get(stateStr);
		// Hot blocks have no stored figures and load through loadHotBlock.
		if (state == null || state == State.HOT) {
			throw new IllegalStateException("EXCEPTION while Loading DRBlock, " + blockName + " not in expected state! current state - " + stateStr);
		}
		// Checked before construction so an incomplete row never rewrites the block's state
		// marker.
		if (startTime == null || endTime == null || docCount == null || size == null || rawSize == null) {
			throw new NullPointerException("Trying to LOAD DRBlock with startTime|endTime|docCount|size|rawSize's value as null!");
		}
		AuditLogDRBlock block = new AuditLogDRBlock(dataRepository, blockName, version, state, status, creationTime, metaIndex, false);
		block.rangeFrom(startTime);
		block.rangeTo(endTime);
		block.docCount(docCount);
		block.size(size);
		block.rawSize(rawSize);
		return block;
	}

	public DRBlockState currentBlockStateAction() {
		return stateFacade.get().state();
	}

	public DRBlockState currentBlockStateFacade() {
		return stateFacade.get();
	}

	/**
	 * Only cold blocks (and cold blocks caught while freezing) age; rangeTo is in seconds and whole
	 * days are counted, as for the other block types.
	 */
	public boolean isOlderThan(int noDays) throws Exception {
		if (currentBlockStateAction() != cold && currentBlockStateAction() != cold__to_frozen) {
			return false;
		}
		// rangeTo is in seconds, so it is multiplied to milliseconds. A block that ended 36 hours
		// ago gives dayDiff 1, so isOlderThan(2) is false. A block whose range was stored as 0
		// dates from 1970 and always counts as old.
		DateTime blockEndTime = new DateTime(rangeTo() * 1000);
		int dayDiff = Days.daysBetween(blockEndTime, DateTime.now()).getDays();
		return dayDiff >= noDays;
	}

	/**
	 * Keeps exactly one block.state.<state> marker in the block folder; states without a local
	 * folder (the frozen ones) and folders not yet created are left alone.
	 */
	public void updateStateFile() throws Exception {
		String blockPath = blockPath();
		if (blockPath == null) {
			return;
		}
		// listFiles gives null when the folder is missing, and then no marker is created.
		File[] matchingFiles = new File(blockPath).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("block.state");
			}
		});
		if (matchingFiles != null) {
			for (File file : matchingFiles) {
				file.delete();
			}
			// For example "block.state.cold__to_frozen".
			new File(blockPath + File.separator + "block.state." + currentBlockStateAction().toString().toLowerCase()).createNewFile();
		}
	}

	/**
	 * Freezes a cold block: its documents are written, sorted by the range field, to
	 * "<blockName>.gz" under the current frozen location, the block moves to COLD__TO_FROZEN, its
	 * meta entry moves from the main to the archive table and its index folder is deleted. A block
	 * already in COLD__TO_FROZEN (an earlier attempt that stopped part way) resumes after the
	 * archive step.
	 */
	public void freezeBlock() throws Exception {
		synchronized (index_lock) {
			if (currentBlockStateAction() == cold) {
				// Commits and releases the writer before export, so the archive holds every
				// document and nothing keeps the folder open that is deleted below.
				closeMainIndexWriter();
				String archiveFile = dataRepository().currentFrozenBlocksLocation() + blockName() + ".gz";
				LOGGER.info("COLD-FREEZE :: writing block '" + blockName() + "' to " + archiveFile);
				SearchService.writeIndexToRawFile(this, archiveFile);
				// The state moves only after the archive is written; if writing fails the block
				// stays COLD and the freeze can be run again.
				changeStateTo(State.COLD__TO_FROZEN);
			} else if (currentBlockStateAction() != cold__to_frozen) {
				throw new IllegalStateException("COLD-FREEZE :: block '" + blockName() + "' is in " + currentBlockStateAction() + " state, only COLD blocks can be frozen!");
			}

			try (Connection connection = DBManager.getStoreConnection();
				Statement statement = connection.createStatement()) {
				// A resumed freeze may already have its archive entry; it is not added twice.
				if (dataRepository().persistenceHandler().readFromMetaFile(statement, false, blockName()) == null) {
					dataRepository().persistenceHandler().addToMetaFile(connection, this, false);
				}
				// The main entry goes only after the archive entry exists, so the block is always
				// in at least one table.
				dataRepository().persistenceHandler().deleteFromMetaFile(connection, this, true);
			}

			File blockDir = new File(mainBlockPath());
			try {
				FileUtils.deleteDirectory(blockDir);
			} catch (Exception e) {
				LOGGER.error("COLD-FREEZE :: unable to delete index folder of block '" + blockName() + "' :: " + e.getMessage());
			}
			changeStateTo(blockDir.exists() ? State.FROZEN__COLD_INDEX_ND : State.FROZEN);
			LOGGER.info("COLD-FREEZE :: block '" + blockName() + "' is now " + currentBlockStateAction());
		}
	}

	/**
	 * Rebuilds the index of a frozen block from "<absArchivePath>/<fileName>", the gzip TSV written
	 * by freezeBlock, into the defrost folder, then moves the block to DEFROST. Rows that fail to
	 * index are counted and their line numbers listed.
	 */
	public JSONObject defrost(String fileName, String absArchivePath) throws Exception {
		File archiveFile = new File(absArchivePath + File.separator + fileName);
		if (!archiveFile.exists()) {
			throw new Exception("EXCEPTION while defrosting block '" + blockName() + "', archive file " + archiveFile.getAbsolutePath() + " not found!");
		}
		IndexCounts counts = new IndexCounts();
		long startTimeMillis = System.currentTimeMillis();
		// Wipes and recreates the defrost folder before indexing.
		IndexWriter indexWriter = openDefrostIndexWriter();
		try {
			ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
			GzipUtil.GzipCsvReadHandle readHandle = new GzipUtil().getGzipCsvReadHandle(archiveFile.getAbsolutePath(), RAW_GZ_SPLIT_ENCODING, RAW_GZ_SPLIT_BY);
			try {
				String[] colVals;
				while ((colVals = readHandle.readNext()) != null) {
					counts.lineNo++;
					indexRow(indexWriter, colVals, fieldList, counts, counts.fileErrorLines);
				}
			} finally {
				readHandle.close();
			}
			// errorLineList holds one array of line numbers per source file, e.g. [[3,17]] here.
			counts.errorLineList.put(counts.fileErrorLines);
			indexWriter.forceMerge(1, true);
			indexWriter.commit();
		} finally {
			// On failure the writer is still closed, and finishDefrost is never reached, so the
			// state does not change.
			closeQuietly(indexWriter);
		}
		// Runs after the writer is closed, so the state change reads the committed, merged index.
		return finishDefrost(counts, startTimeMillis);
	}

	/**
	 * Defrosts a version 1 archive: a zip (protected by the block's zip password when it has one)
	 * holding delimited exports of the legacy tables. Each extracted file is read with its guessed
	 * encoding; UTF-16 files are MSSQL exports split on "|**|" with records ending in "|**|**|",
	 * any other file is split on tabs.
	 */
	public JSONObject defrostLegacy(String fileName, String absArchivePath) throws Exception {
		File zipFile = new File(absArchivePath + File.separator + fileName);
		if (!zipFile.exists()) {
			throw new Exception("EXCEPTION while defrosting legacy block '" + blockName() + "', archive file " + zipFile.getAbsolutePath() + " not found!");
		}
		File extractDir = new File(dataRepository().defaultDefrostBlocksLocation() + blockName() + "_extract");
		// Removes files left by an earlier extraction.
		FileUtils.deleteDirectory(extractDir);
		extractDir.mkdirs();
		IndexCounts counts = new IndexCounts();
		long startTimeMillis = System.currentTimeMillis();
		IndexWriter indexWriter = null;
		try {
			String password = zipPassword();
			// A null or blank password opens the zip without one.
			ZipFile zip = (password == null || password.trim().isEmpty()) ? new ZipFile(zipFile) : new ZipFile(zipFile, password.toCharArray());
			try {
				zip.extractAll(extractDir.getAbsolutePath());
			} finally {
				zip.close();
			}
			indexWriter = openDefrostIndexWriter();
			ArrayList<DRIndexField> fieldList = dataRepository().getIndexFields();
			// Recursive and unfiltered: every extracted file is indexed, in no set order.
			Collection<File> dataFiles = FileUtils.listFiles(extractDir, null, true);
			for (File dataFile : dataFiles) {
				indexLegacyFile(indexWriter, dataFile, fieldList, counts);
			}
			indexWriter.forceMerge(1, true);
			indexWriter.commit();
		} finally {
			closeQuietly(indexWriter);
			// The extracted files are removed whether or not indexing worked.
			FileUtils.deleteQuietly(extractDir);
		}
		return finishDefrost(counts, startTimeMillis);
	}

	//############################## HELPERS ##############################

	private static final class IndexCounts {
		int lineNo = 0;
		int indexedCount = 0;
		int errLineCount = 0;
		JSONArray fileErrorLines = new JSONArray();
		JSONArray errorLineList = new JSONArray();
	}

	private void indexLegacyFile(IndexWriter indexWriter, File dataFile, ArrayList<DRIndexField> fieldList, IndexCounts counts) throws Exception {
		Charset encoding = getEncoding(dataFile.getAbsolutePath());
		boolean isMSSql = encoding != null && encoding.name().toUpperCase().startsWith("UTF-16");
		JSONArray fileErrorLines = new JSONArray();
		// Line numbers restart for each file; the error list is matched to files by position.
		counts.lineNo = 0;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), encoding == null ? Charset.forName(INDEX_FILE_ENCODING) : encoding))) {
			if (isMSSql) {
				String line;
				while ((line = br.readLine()) != null) {
					counts.lineNo++;
					// a record may span several physical lines until the terminator is reached
					while (!line.endsWith(MSSQL_LINE_TERMINATOR)) {
						String nextLine = br.readLine();
						// At end of file the unterminated remainder is still indexed as the last
						// record.
						if (nextLine == null) {
							break;
						}
						// Physical lines are counted, so an error is reported at the last line of
						// its record.
						counts.lineNo++;
						line = line + nextLine;
					}
					if (line.endsWith(MSSQL_LINE_TERMINATOR)) {
						line = line.substring(0, line.length() - MSSQL_LINE_TERMINATOR.length());
					}
					// -1 keeps trailing empty fields: "a|**||**|" splits to ["a", "", ""].
					indexRow(indexWriter, line.split(MSSQL_FIELD_TERMINATOR, -1), fieldList, counts, fileErrorLines);
				}
			} else {
				CsvReader csvReader = new CsvReader(br, INDEX_FILE_SPLIT_BY);
				try {
					while (csvReader.readRecord()) {
						counts.lineNo++;
						indexRow(indexWriter, csvReader.getValues(), fieldList, counts, fileErrorLines);
					}
				} finally {
					csvReader.close();
				}
			}
		}
		counts.errorLineList.put(fileErrorLines);
	}

	private void indexRow(IndexWriter indexWriter, String[] colVals, ArrayList<DRIndexField> fieldList, IndexCounts counts, JSONArray fileErrorLines) {
		try {
			if (colVals.length != fieldList.size()) {
				colVals = fillMissingCols(colVals, fieldList.size());
			}
			Document doc = getLucDocument(colVals, fieldList);
			indexWriter.addDocument(doc);
			counts.indexedCount++;
		} catch (Exception e) {
			LOGGER.error("Archive Index Parsing Exception[" + e.getMessage() + "] :: block '" + blockName() + "', line " + counts.lineNo);
			counts.errLineCount++;
			fileErrorLines.put(counts.lineNo);
		}
	}

	/**
	 * The defrost folder is built afresh, so a cut-off earlier attempt leaves nothing behind.
	 */
	private IndexWriter openDefrostIndexWriter() throws Exception {
		File defrostDir = new File(defrostBlockPath());
		FileUtils.deleteDirectory(defrostDir);
		defrostDir.mkdirs();
		return LuceneIndexHandler.getIndexWriter(defrostBlockPath() + LUC_INDEX_DIR, dataRepository().getAnalyzerWrapper());
	}

	private JSONObject finishDefrost(IndexCounts counts, long startTimeMillis) throws Exception {
		// Both defrost paths force-merge to one segment before getting here.
		isMerged(true);
		status(DEFAULT_STATUS);
		// Leaving FROZEN__TO_DEFROST recomputes range, count and size from the rebuilt index.
		changeStateTo(State.DEFROST);
		LOGGER.info("DEFROSTED block '" + blockName() + "' [Indexed : " + counts.indexedCount + "] [Errors : " + counts.errLineCount + "]");
		JSONObject jResponse = new JSONObject();
		jResponse.put("error_code", 0);
		jResponse.put("error_count", counts.errLineCount);
		jResponse.put("error_line_list", counts.errorLineList);
		jResponse.put("index_process_time", System.currentTimeMillis() - startTimeMillis);
		jResponse.put("indexed_doc_count", counts.indexedCount);
		return jResponse;
	}

	private void updateRangeFromIndex() throws Exception {
		JSONObject jRes = SearchService.getMinMaxLongField(dataRepository().schema().getRangeField(), this);
		// -1 means the index gave no value; the bound is stored as 0.
		rangeFrom(jRes.getLong("min") == -1L ? 0L : jRes.getLong("min"));
		rangeTo(jRes.getLong("max") == -1L ? 0L : jRes.getLong("max"));
	}

	private void closeMainIndexWriter() throws Exception {
		if (mainIndexWriter != null) {
			IndexWriter indexWriter = mainIndexWriter;
			// Cleared first so concurrent docCount calls stop using this writer and count from
			// disk.
			mainIndexWriter = null;
			indexWriter.commit();
			indexWriter.close();
			indexWriter.getDirectory().close();
		}
	}

	private static void closeQuietly(IndexWriter indexWriter) {
		if (indexWriter != null) {
			try {
				indexWriter.close();
				indexWriter.getDirectory().close();
			} catch (Exception e) {
				// Logged rather than thrown so it does not hide the exception from the indexing
				// code.
				LOGGER.error("EXCEPTION while closing index writer :: " + e.getMessage());
			}
		}
	}
}
