/*
 * Manages one data-repository block backed by an on-disk Lucene index and moves it through the
 * HOT, COLD, COLD__TO_HOT and ERROR states. Each state is an anonymous DRBlockState held in a
 * final field. The constructor wraps the starting state in a DRBlockStateFacade stored once in
 * stateFacade, and currentBlockStateAction returns the wrapped state. The HOT, COLD and
 * COLD__TO_HOT states all use the volatile mainIndexWriter: HOT opens it on entry and keeps it,
 * while COLD and COLD__TO_HOT open a new writer on every indexWriter call. When a block leaves one
 * of those three states, its range, document count and size are recomputed from the index and then
 * written to the meta file. A marker file named block.state.<state> in the block directory records
 * the current state on disk.
 */
package com.calvodex.adap.dataengine.xnode.datarepository;

import com.calvodex.adap.dataengine.xnode.database.DBManager;
import com.calvodex.adap.dataengine.xnode.datarepository.search.SearchService;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.SetOnce;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONObject;

public class GenericDRBlock extends DRBlock {
    /**
     * Lucene's SetOnce lets the facade be assigned exactly once; a second set throws, so the
     * starting state is fixed at construction.
     */
    private final SetOnce<DRBlockStateFacade> stateFacade = new SetOnce<>();

    // lucene objects
    private volatile IndexWriter mainIndexWriter;
    public final Object index_lock = new Object();
    public final Object index_reader_lock = new Object();

    public enum State implements DRBlock.State {
        HOT("HOT"),
        COLD("COLD"),
        COLD__TO_HOT("COLD__TO_HOT"),
        ERROR("ERROR");
        private String stateText;

        State(String stateText) {
            this.stateText = stateText;
        }

        public String toString() {
            return this.stateText;
        }

        /**
         * Matches case-insensitively, so "cold" yields COLD; unknown text, or null
         * (equalsIgnoreCase(null) is false), returns null, which loadBlock turns into an
         * IllegalStateException.
         */
        public static State get(String stateText) {
            for (State stateType : State.values()) {
                if (stateType.stateText.equalsIgnoreCase(stateText)) {
                    return stateType;
                }
            }
            return null;
        }
    }

    /**
     * HOT keeps one writer open from init until it exits, and it may exit only to COLD or ERROR.
     */
    private final DRBlockState hot = new DRBlockState("HOT") {

        protected void init(DRBlockState oldState) throws Exception {

            // The index lives at blockPath plus "luc-index"; with location "/data" and block "b1"
            // that is "/data/b1/luc-index". CREATE_OR_APPEND gives a brand-new block an empty
            // index.
            mainIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + "luc-index", GenericDRBlock.this.dataRepository().getAnalyzerWrapper());
        }

        protected void beforeExit(DRBlockState newState) throws Exception {
            if (newState != GenericDRBlock.this.cold && newState != GenericDRBlock.this.error)
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
            // The document count is read before the writer is closed because numDocs needs the
            // open writer; it stays 0 when no writer is open.
            int currentDocCount = 0;
            try {
                IndexWriter indexWriter = indexWriter();
                currentDocCount = indexWriter == null ? 0 : indexWriter.numDocs();
                // With doWait true, forceMerge blocks until the index is a single segment, so the
                // segment check after the close sees the merged result.
                if (indexWriter != null)
                    indexWriter.forceMerge(1, true);
            } finally {
                // Closing in finally commits and releases the writer even if the merge throws, so
                // the index directory's write lock is not left held.
                closeIndexWriter();
            }
            // The merged flag is true only when exactly one segment remains.
            GenericDRBlock.this.isMerged(SearchService.getSegmentCount(GenericDRBlock.this) == 1);
            JSONObject jRes = SearchService.getMinMaxLongField(GenericDRBlock.this.dataRepository().schema().getRangeField(), GenericDRBlock.this);
            // A -1 min or max is stored as 0, so an index with no range values ends up with a 0..0
            // range; any other value is kept as reported.
            GenericDRBlock.this.rangeFrom(jRes.getLong("min") == -1L ? 0L : jRes.getLong("min"));
            GenericDRBlock.this.rangeTo(jRes.getLong("max") == -1L ? 0L : jRes.getLong("max"));
            GenericDRBlock.this.docCount(currentDocCount);
            // Size is the byte total of the whole block directory, which includes the index and
            // the state marker file.
            GenericDRBlock.this.size(FileUtils.sizeOf(new File(blockPath())));
        }

        protected void afterExit(DRBlockState newState) throws Exception {
            // Metadata is persisted only after beforeExit has validated the target state and
            // refreshed every value.
            GenericDRBlock.this.updateToMetaFile(true);
        }

        protected IndexWriter indexWriter() throws Exception {
            return mainIndexWriter;
        }

        // The commit is skipped when the writer is closed or nothing is pending, which avoids
        // empty commits on periodic calls.
        protected void commitIndexWriter() throws Exception {
            if (mainIndexWriter != null && mainIndexWriter.isOpen()) {
                if (mainIndexWriter.hasUncommittedChanges()) {
                    LOGGER.debug(
                            "COMMITING HOT Block - '" + GenericDRBlock.this.blockName() + "'!"
                    );
                    mainIndexWriter.commit();
                }
            }
        }

        // Commits before closing so buffered documents reach disk. It then closes the directory
        // and clears the field, so later HOT calls see no writer.
        protected void closeIndexWriter() throws Exception {
            if (mainIndexWriter != null) {
                mainIndexWriter.commit();
                mainIndexWriter.close();
                mainIndexWriter.getDirectory().close();
                mainIndexWriter = null;
            }
        }


        protected int docCount() throws Exception {
            return (int) SearchService.getDocCount(GenericDRBlock.this);
        }

        protected String blockPath() {
            return GenericDRBlock.this.dataRepository().defaultMainBlocksLocation() + File.separator + GenericDRBlock.this.blockName() + File.separator;
        }


    };

    /**
     * COLD has no init, so entering it opens nothing. It may exit only to COLD__TO_HOT or ERROR.
     */
    private final DRBlockState cold = new DRBlockState("COLD") {
        protected void beforeExit(DRBlockState newState) throws Exception {
            if (newState != GenericDRBlock.this.cold__to_hot && newState != GenericDRBlock.this.error)
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
            // Unlike HOT, no merge happens here; range and count are read straight from the index
            // through SearchService.
            JSONObject jRes = SearchService.getMinMaxLongField(GenericDRBlock.this.dataRepository().schema().getRangeField(), GenericDRBlock.this);
            int currentDocCount = (int) SearchService.getDocCount(GenericDRBlock.this);
            GenericDRBlock.this.rangeFrom(jRes.getLong("min") == -1L ? 0L : jRes.getLong("min"));
            GenericDRBlock.this.rangeTo(jRes.getLong("max") == -1L ? 0L : jRes.getLong("max"));
            GenericDRBlock.this.docCount(currentDocCount);
            GenericDRBlock.this.size(FileUtils.sizeOf(new File(blockPath())));
        }

        protected void afterExit(DRBlockState newState) throws Exception {
            GenericDRBlock.this.updateToMetaFile(true);
        }

        protected IndexWriter indexWriter() throws Exception {
            // Every call opens a new writer and replaces the field's reference, so whoever asks
            // for it must close it; deleteDataFromIndex does this for non-HOT states.
            mainIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + "luc-index", GenericDRBlock.this.dataRepository().getAnalyzerWrapper());
            return mainIndexWriter;
        }

        protected void commitIndexWriter() throws Exception {
            if (mainIndexWriter != null && mainIndexWriter.hasUncommittedChanges()) {
                mainIndexWriter.commit();
            }
        }

        protected void closeIndexWriter() throws Exception {
            if (mainIndexWriter != null) {
                mainIndexWriter.commit();
                mainIndexWriter.close();
                mainIndexWriter.getDirectory().close();
                mainIndexWriter = null;
            }
        }


        protected int docCount() throws Exception {
            return (int) SearchService.getDocCount(GenericDRBlock.this);
        }

        protected String blockPath() {
            return GenericDRBlock.this.dataRepository().defaultMainBlocksLocation() + File.separator + GenericDRBlock.this.blockName() + File.separator;
        }
    };

    /**
     * Intermediate state that may exit only to HOT or ERROR; apart from that check it handles
     * writers and statistics exactly like COLD.
     */
    private final DRBlockState cold__to_hot = new DRBlockState("COLD__TO_HOT") {
        protected void beforeExit(DRBlockState newState) throws Exception {
            if (newState != GenericDRBlock.this.hot && newState != GenericDRBlock.this.error)
                throw new IllegalStateException("Can't move to " + newState.toString() + " state from " + toString() + "!");
            JSONObject jRes = SearchService.getMinMaxLongField(GenericDRBlock.this.dataRepository().schema().getRangeField(), GenericDRBlock.this);
            int currentDocCount = (int) SearchService.getDocCount(GenericDRBlock.this);
            GenericDRBlock.this.rangeFrom(jRes.getLong("min") == -1L ? 0L : jRes.getLong("min"));
            GenericDRBlock.this.rangeTo(jRes.getLong("max") == -1L ? 0L : jRes.getLong("max"));
            GenericDRBlock.this.docCount(currentDocCount);
            GenericDRBlock.this.size(FileUtils.sizeOf(new File(blockPath())));
        }

        protected void afterExit(DRBlockState newState) throws Exception {
            GenericDRBlock.this.updateToMetaFile(true);
        }

        protected IndexWriter indexWriter() throws Exception {
            mainIndexWriter = LuceneIndexHandler.getIndexWriter(blockPath() + "luc-index", GenericDRBlock.this.dataRepository().getAnalyzerWrapper());
            return mainIndexWriter;
        }

        protected void commitIndexWriter() throws Exception {
            if (mainIndexWriter != null && mainIndexWriter.hasUncommittedChanges()) {
                mainIndexWriter.commit();
            }
        }

        protected void closeIndexWriter() throws Exception {
            if (mainIndexWriter != null) {
                mainIndexWriter.commit();
                mainIndexWriter.close();
                mainIndexWriter.getDirectory().close();
                mainIndexWriter = null;
            }
        }


        protected int docCount() throws Exception {
            return (int) SearchService.getDocCount(GenericDRBlock.this);
        }

        protected String blockPath() {
            return GenericDRBlock.this.dataRepository().defaultMainBlocksLocation() + File.separator + GenericDRBlock.this.blockName() + File.separator;
        }
    };

    /**
     * Both exit hooks are empty, so leaving ERROR neither validates the target nor recomputes or
     * persists statistics.
     */
    private final DRBlockState error = new DRBlockState("ERROR") {

        protected void beforeExit(DRBlockState newState) throws Exception {

        }

        protected void afterExit(DRBlockState newState) throws Exception {

        }

        protected String blockPath() {
            return null;
        }
    };

    protected DRBlockState blockState(DRBlock.State state) {
        // The cast makes a State from any other enum throw ClassCastException, and a null state
        // throws NullPointerException in the switch.
        switch ((GenericDRBlock.State) state) {
            case HOT:
                return this.hot;
            case COLD:
                return this.cold;
            case COLD__TO_HOT:
                return this.cold__to_hot;
            case ERROR:
                return this.error;
        }

        return null;
    }

    private static final Logger LOGGER = LogManager.getLogger("DataRepository");

    private GenericDRBlock(DataRepository dataRepository, String blockName, int version, GenericDRBlock.State state, String status, Long creationTime, int metaIndex, boolean isNew) throws Exception {
        // Java requires the super call first, so the null check only runs after the superclass has
        // received the arguments.
        super(dataRepository, blockName, version, status, creationTime, metaIndex, isNew);
        if (blockName == null || dataRepository == null || creationTime == null)
            throw new NullPointerException("Trying to initailize DRBlock with blockName|dataRepository|creationTime's value as null!");
        stateFacade.set(new DRBlockStateFacade(blockState(state)));
        // Only new blocks are written to the metadata store; the connection is closed by
        // try-with-resources even if the insert fails.
        if (isNew) {
            try (Connection connection = DBManager.getStoreConnection()) {
                dataRepository().persistenceHandler().addToMetaFile(connection, this, isNew);
            }
        }
        // Runs after the facade is set because updateStateFile reads the current state to name the
        // marker file.
        updateStateFile();
    }

    public static GenericDRBlock createHotBlock(DataRepository dataRepository, String blockName, Long creationTime, int metaIndex) throws Exception {
        // New HOT blocks start at version 10 with status "-" and are marked new so the constructor
        // persists them.
        GenericDRBlock block = new GenericDRBlock(dataRepository, blockName, 10, State.HOT, "-", creationTime, metaIndex, true);
        return block;
    }

    public static GenericDRBlock loadHotBlock(DataRepository dataRepository, String blockName, int version, String status, Long creationTime, int metaIndex) throws Exception {
        // Unlike loadBlock, no range, document count or size is restored here.
        GenericDRBlock block = new GenericDRBlock(dataRepository, blockName, version, State.HOT, status, creationTime, metaIndex, false);
        return block;
    }

    public static GenericDRBlock loadBlock(DataRepository dataRepository, String blockName, int version, String stateStr, String status, Long creationTime, Long startTime, Long endTime, Integer docCount, Long size, Long rawSize, int metaIndex) throws Exception {
        State state = State.get(stateStr);
        if (state == null) {
            throw new IllegalStateException("EXCEPTION while Loading DRBlock, " + blockName + " not in expected state! current state - " + stateStr);
        } else if (startTime == null || endTime == null || docCount == null || size == null || rawSize == null || startTime == -1L || endTime == -1L || docCount == -1 || size == -1L || rawSize == -1L) {
            throw new NullPointerException("Trying to LOAD DRBlock with startTime|endTime|docCount|size|rawSize's value as null!");
        } else {
            GenericDRBlock block = new GenericDRBlock(dataRepository, blockName, version, state, status, creationTime, metaIndex, false);
            // These values are set after construction, so the constructor's marker-file update
            // runs before they exist.
            block.rangeFrom(startTime);
            block.rangeTo(endTime);
            block.docCount(docCount);
            block.size(size);
            block.rawSize(rawSize);
            return block;
        }
    }

    public DRBlockState currentBlockStateAction() {
        return stateFacade.get().state();
    }

    /**
     * Returns the facade itself, whereas currentBlockStateAction returns the state it wraps;
     * identity checks such as the one in isOlderThan use the wrapped state.
     */
    public DRBlockState currentBlockStateFacade() {
        return stateFacade.get();
    }

    /**
     * Only COLD blocks can qualify. rangeTo is treated as seconds and multiplied by 1000 for
     * milliseconds, and only whole days count: an end 3 days and 5 hours ago gives 3, so
     * isOlderThan(3) is true and isOlderThan(4) is false.
     */
    public boolean isOlderThan(int noDays) throws Exception {
        if (currentBlockStateAction() != cold) {
            return false;
        }
        DateTime nowDate = DateTime.now();
        DateTime blockEndTime = new DateTime(rangeTo() * 1000);
        int dayDiff = Days.daysBetween(blockEndTime, nowDate).getDays();
        return (dayDiff >= noDays);
    }

    public void updateStateFile() throws Exception {
        File[] matchingFiles = new File(blockPath()).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("block.state");
            }
        });
        // listFiles returns null when the directory is missing, and then nothing is done.
        // Otherwise, only for a state whose string form begins with HOT's or COLD's, old
        // block.state* markers are deleted and one lowercase marker is created.
        if (matchingFiles != null && (currentBlockStateAction().toString().startsWith(hot.toString()) || currentBlockStateAction().toString().startsWith(cold.toString()))) {
            for (File file : matchingFiles) {
                file.delete();
            }
            new File(blockPath() + File.separator + "block.state." + currentBlockStateAction().toString().toLowerCase()).createNewFile();
        }
    }

    /**
     * Deletions are committed at once. In the finally block, non-HOT states close the writer
     * because they open a new one per call; HOT keeps its writer open. Zero error codes are
     * returned whenever no exception is thrown.
     */
    public JSONObject deleteDataFromIndex(Query query) throws Exception {
        JSONObject jResponse = new JSONObject();
        try {
            IndexWriter indexWriter = currentBlockStateAction().indexWriter();
            indexWriter.deleteDocuments(query);
            indexWriter.commit();
        } finally {
            if (!currentBlockStateAction().toString().startsWith(hot.toString())) {
                currentBlockStateAction().closeIndexWriter();
            }
        }
        jResponse.put("error_code", 0);
        jResponse.put("error_count", 0);
        return jResponse;
    }
}
