/*
 * Manages an Elasticsearch data repository that is split into indices called blocks: one HOT block
 * takes new documents, and COLD blocks keep a known time range. Block metadata is stored in a
 * properties file (BLOCK_COUNT plus BLOCK.<n>.NAME, STATE, START_TIME, END_TIME and DOC_COUNT) and
 * mirrored in an in-memory map keyed by block name. initBlockInfoFile or fetchBlockInfo must run
 * before createBlock, updateBlock, rolloverBlock or a SIZE-rotated getElasticIndexList, because
 * those two methods create the map. Ingest adds to the hot document count, and rolloverBlock seals
 * the hot block and opens the next one once the rotation size is reached. Time-range queries
 * resolve to block names, and archiveBlock and restoreBlock move whole blocks between the cluster
 * and zip files through temporary snapshot repositories on the local node.
 */
package com.calvodex.adap.dataengine.controller.datarepository;

import com.calvodex.adap.dataengine.commons.datarepository.DRBlockRotationType;
import com.calvodex.adap.dataengine.commons.datarepository.DRBlockUtil;
import com.calvodex.adap.dataengine.commons.datarepository.DRSchema;
import com.calvodex.adap.dataengine.commons.datarepository.ElasticDRConfFile;
import com.calvodex.adap.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.adap.dataengine.commons.file.ZipUtil;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.adap.dataengine.controller.DE;
import com.calvodex.adap.dataengine.controller.connector.netcalls.ElasticRestDRNetCalls;
import com.calvodex.adap.dataengine.controller.engine.node.ElasticNode;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.DRQuery;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.elasticsearch.client.Response;
import org.json.JSONObject;

public class ElasticCtlrDataRepository extends CtlrDataRepository {

    /**
     * Derived from the block prefix, lowercased, plus "_template_1"; both the constructor and
     * setBlockPrefix keep it in step with the prefix.
     */
    private String elasticIndexTemplateName;
    /**
     * Documents counted into the current hot block since it became hot, or since fetchBlockInfo
     * read its total; reachedMaxBlockDocCount compares it with the rotation size.
     */
    private int hotBlockDocCount = 0;
    /**
     * Stays empty until createBlock, updateBlock or fetchBlockInfo meets a HOT block.
     */
    private String hotBlockName = "";
    /**
     * Next free entry number in the meta file, kept equal to BLOCK_COUNT; the next block created
     * writes its keys as BLOCK.<blockCount>.*.
     */
    private int blockCount = 0;
    private PropertiesFileUtil.PropertiesFileHandle blockInfoFileHandle;
    /**
     * Block name to entry, where each entry remembers its number in the meta file; null until
     * initBlockInfoFile or fetchBlockInfo runs.
     */
    private HashMap<String, ElasticBlock> blockMap;
    /**
     * Serialises rolloverBlock so that only one thread seals the hot block and creates its
     * successor.
     */
    private volatile Object hotBlockLock = new Object();

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    public ElasticCtlrDataRepository(ElasticDRConfFile.DataRepositoryBean drBean, DRSchema schema) throws Exception {
        super(drBean, schema);
        // For example, a prefix of "Logs" gives "logs_template_1".
        this.elasticIndexTemplateName = getBlockPrefix().toLowerCase() + "_template_1";
        // The directory must exist before the meta file inside it is opened.
        if (!AdapEnvironment.DE_E_DR_BLOCK_INFO_DIR.value().toFile().exists()) {
            AdapEnvironment.DE_E_DR_BLOCK_INFO_DIR.value().toFile().mkdirs();
        }
        this.blockInfoFileHandle = PropertiesFileUtil.getPropertiesFileHandle(AdapEnvironment.DE_E_DR_BLOCK_INFO_DIR.value() + File.separator + getRepositoryName() + "-Block.meta", true);
    }

    public String getElasticIndexTemplateName() {
        return elasticIndexTemplateName;
    }

    @Override
    public void setBlockPrefix(String blockPrefix) {
        super.setBlockPrefix(blockPrefix);
        this.elasticIndexTemplateName = blockPrefix.toLowerCase() + "_template_1";
    }

    /**
     * Accepts the "SIZE_<n>" form, so "SIZE_5000" sets 5000; any other leftover text makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void setHotBlockRotationSize(String hotIndexRotationSize) {
        setHotBlockRotationSize(Integer.parseInt(hotIndexRotationSize.replace("SIZE_", "")));
    }

    public int getHotBlockDocCount() {
        return hotBlockDocCount;
    }

    public void setHotBlockDocCount(int hotBlockDocCount) {
        this.hotBlockDocCount = hotBlockDocCount;
    }

    /**
     * Ingest calls this as documents arrive; rolloverBlock later compares the running sum with the
     * rotation size.
     */
    @Override
    public void incrHotBlockDocCount(int newBlockDocCount) {
        hotBlockDocCount += newBlockDocCount;
    }

    @Override
    public boolean reachedMaxBlockDocCount() {
        // With a rotation size of 1000, a count of 999 gives false and 1000 gives true, so the
        // rollover check fires on reaching the limit.
        return (hotBlockDocCount >= getHotBlockRotationSize());
    }

    public PropertiesFileUtil.PropertiesFileHandle getBlockInfoFileHandle() {
        return blockInfoFileHandle;
    }

    /**
     * The index argument is ignored, because only one hot block is tracked.
     */
    @Override
    public String getHotBlockName(int index) {
        return hotBlockName;
    }

    public String getIndexAlias() {
        return getSchema().getElasticIndexAlias();
    }

    public String getElasticIndexTemplateContent() throws Exception {
        // The "template" pattern matches every index named with the block prefix plus an
        // underscore, so a prefix of "logs" gives "logs_*". Each new block index therefore picks
        // up the schema's settings, mappings and aliases.
        String templateStr = "{\"template\" : \"" + getBlockPrefix() + "_*\"" + "}";
        JSONObject templateObj = new JSONObject(templateStr);
        templateObj.put("settings", getSchema().getElasticIndexSettingsObj());
        templateObj.put("mappings", getSchema().getElasticFieldMappingObj());
        templateObj.put("aliases", getSchema().getElasticAliasesObj());
        return templateObj.toString();
    }

    public void indexFiles(String fileAbsName, String instanceName) throws Exception {
        // The path is passed to the local node's data repository calls, which add the file's data
        // to this repository.
        DE.controller().deNodes().localNode().DR().addData(this, fileAbsName);
    }

    public void archiveBlock() throws Exception {
        ElasticNode deNode = (ElasticNode) DE.controller().deNodes().localNode();
        // Looks at every index matching the prefix followed by a wildcard.
        // DRBlockUtil.canArchiveBlock decides each one from the retention days and the rotation
        // type.
        ArrayList<String> blockList = deNode.DR().getIndexNameList(getBlockPrefix() + "*");
        for (String blockActualName : blockList) {
            try {
                if (DRBlockUtil.canArchiveBlock(blockActualName, getMainBlockRetentionDays(), getHotBlockRotationType())) {
                    long startTime = System.currentTimeMillis();
                    LOGGER.info("ARCH :: Going to archive block : " + blockActualName);
                    long curTimestamp = System.currentTimeMillis();
                    // All names share one timestamp so restoreBlock can rebuild them from the zip
                    // name. For block "logs_3" at timestamp 1234 this gives repository
                    // "repo_logs_3_1234", snapshot "snap_logs_3_1234" and zip "logs_3_1234.zip".
                    String repoName = "repo_" + blockActualName + "_" + curTimestamp;
                    String snapshotName = "snap_" + blockActualName + "_" + curTimestamp;
                    String repoLocation = blockActualName + "_" + curTimestamp;
                    // repoLocation is handed to the repository as a bare name, while
                    // repoAbsLocation is that same name under the Elastic home directory; this
                    // absolute folder is what gets zipped and removed afterwards.
                    String repoAbsLocation = AdapEnvironment.ELASTIC_HOME_DIR.value().toAbsolutePath() + File.separator + blockActualName + "_" + curTimestamp;
                    String archLocation = AdapEnvironment.DE_E_DATA_ARCHIVE_DIR.value().toAbsolutePath() + File.separator + getBlockPrefix() + File.separator;
                    deNode.admin().createSnapshotRepository(repoName, repoLocation);
                    Response resp = deNode.DR().snapshotIndex(blockActualName, snapshotName, repoName, true);
                    // Cleanup runs only on HTTP 200; otherwise the index, snapshot and repository
                    // stay and only the timing is logged.
                    if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                        if (!new File(archLocation).exists()) {
                            new File(archLocation).mkdirs();
                        }
                        // The zip is written before the index is deleted, so the block's data sits
                        // in the archive directory before the live copy goes.
                        ZipUtil.zip(repoAbsLocation, (archLocation + blockActualName + "_" + curTimestamp + ".zip"));
                        deNode.DR().deleteIndex(blockActualName);
                        deNode.DR().deleteSnapshot(snapshotName, repoName);
                        deNode.admin().deleteSnapshotRepository(repoName);
                        deleteDir(new File(repoAbsLocation));
                    }
                    long endTime = System.currentTimeMillis();
                    LOGGER.info("ARCH :: Total time to archive block '" + blockActualName + "' : " + (float) ((endTime - startTime) / 1000f) + " secs");
                } else {
                    LOGGER.info("ARCH :: Block '" + blockActualName + "' is within retention count, so skipping archive...");
                }
            } catch (Exception e) {
                // A failure on one block is logged and the loop moves on to the next block.
                LOGGER.severe("EXCEPTION while archiving block '" + blockActualName + "'!");
                LOGGER.severe(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void findRestoreBlock(long fromTimestamp, long toTimestamp) {
        String archLocation = AdapEnvironment.DE_E_DATA_ARCHIVE_DIR.value().toAbsolutePath() + File.separator + getBlockPrefix() + File.separator;
        File archFolder = new File(archLocation);
        archFolder.listFiles();
    }

    /**
     * Each entry is "<block>_<timestamp>", matching the zip names that archiveBlock writes.
     */
    public void restoreBlock(ArrayList<String> blockList) {
        ElasticNode deNode = (ElasticNode) DE.controller().deNodes().localNode();
        for (String blockActualNameTS : blockList) {
            try {
                long startTime = System.currentTimeMillis();
                LOGGER.info("ARCH :: Going to restore block : " + blockActualNameTS);
                // Strips the part after the last underscore, so "logs_3_1234" gives "logs_3"; an
                // entry with no underscore makes substring throw, and that entry is logged and
                // skipped.
                String blockActualName = blockActualNameTS.substring(0, blockActualNameTS.lastIndexOf("_"));
                String repoName = "repo_" + blockActualNameTS;
                String snapshotName = "snap_" + blockActualNameTS;
                String repoLocation = AdapEnvironment.ELASTIC_HOME_DIR.value().toAbsolutePath() + File.separator + blockActualNameTS;
                String archLocation = AdapEnvironment.DE_E_DATA_ARCHIVE_DIR.value().toAbsolutePath() + File.separator + getBlockPrefix() + File.separator;
                String zipFile = archLocation + blockActualNameTS + ".zip";
                // Every backslash is doubled, so "C:\es" becomes "C:\\es"; the repository, the
                // unzip target and the later delete all receive this doubled form.
                repoLocation = repoLocation.replace("\\", "\\\\");
                deNode.admin().createSnapshotRepository(repoName, repoLocation);
                // The repository is registered before the archived snapshot files are unzipped
                // into its location.
                ZipUtil.unZip(zipFile, repoLocation);
                // Receives the original block name and a name made of "arch_" plus the archive
                // entry.
                Response resp = deNode.DR().restoreIndex(blockActualName, ("arch_" + blockActualNameTS), snapshotName, repoName, true);
                // Cleanup runs only on HTTP 200; the zip stays in the archive directory in either
                // case.
                if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                    deNode.DR().deleteSnapshot(snapshotName, repoName);
                    deNode.admin().deleteSnapshotRepository(repoName);
                    deleteDir(new File(repoLocation));
                }
                long endTime = System.currentTimeMillis();
                LOGGER.info("ARCH :: Total time to restore block '" + blockActualNameTS + "' : " + (float) ((endTime - startTime) / 1000f) + " secs");
            } catch (Exception e) {
                LOGGER.severe("EXCEPTION while restoring block '" + blockActualNameTS + "'!");
                LOGGER.severe(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public ArrayList<String> getElasticIndexList(Long fromTimestamp, Long toTimestamp) {
        ArrayList<String> indexList = new ArrayList<String>();
        // SIZE rotation reads the block map, so the map must already be loaded. Other rotation
        // types compute block names from the prefix and the time range.
        if (getHotBlockRotationType().compareTo(DRBlockRotationType.SIZE) == 0) {
            for (ElasticBlock drIndex : blockMap.values()) {
                Long startTime = drIndex.getStartTime();
                Long endTime = drIndex.getEndTime();
                // A COLD block is tested only when both bounds of the range and both of its own
                // times are non-null; otherwise it is left out. Blocks in a state other than HOT
                // or COLD never match.
                if (fromTimestamp != null && toTimestamp != null && startTime != null && endTime != null && drIndex.getState().equals("COLD")) {
                    // Together the four tests (inside, covering, starting inside, ending inside)
                    // pick any block that overlaps the range. For the range 100..200, block
                    // 50..150 passes the fourth test, and block 250..300 passes none.
                    if (startTime >= fromTimestamp && endTime <= toTimestamp) {
                        indexList.add(drIndex.getBlockName());
                    } else if (startTime <= fromTimestamp && endTime >= toTimestamp) {
                        indexList.add(drIndex.getBlockName());
                    } else if (startTime >= fromTimestamp && startTime <= toTimestamp) {
                        indexList.add(drIndex.getBlockName());
                    } else if (endTime >= fromTimestamp && endTime <= toTimestamp) {
                        indexList.add(drIndex.getBlockName());
                    }
                } else {
                    // A HOT block is always included, whatever the range, since its end time is
                    // not fixed yet.
                    if (drIndex.getState().equals("HOT")) {
                        indexList.add(drIndex.getBlockName());
                    }
                }
            }
        } else {
            indexList = DRBlockUtil.getBlockList(fromTimestamp, toTimestamp, getBlockPrefix(), getHotBlockRotationType());
        }
        return indexList;
    }

    @Override
    public String getElasticIndexListStr(Long fromTimestamp, Long toTimestamp, AtomicInteger totalIndices) {
        // Joins the names with " OR ", so [a, b, c] gives "a OR b OR c", and adds one to
        // totalIndices per name. An empty list returns "".
        ArrayList<String> indexList = getElasticIndexList(fromTimestamp, toTimestamp);
        String indexListStr = "";
        for (String indexName : indexList) {
            indexListStr += " OR " + indexName;
            totalIndices.incrementAndGet();
        }
        // Removes only the leading separator; " OR " holds no regex metacharacters, so
        // replaceFirst matches it literally.
        indexListStr = indexListStr.replaceFirst(" OR ", "");
        return indexListStr;
    }

    public void initBlockInfoFile() throws Exception {
        // Resets the meta file and the map to zero blocks; indices that already exist in
        // Elasticsearch are not touched.
        blockInfoFileHandle.clear();
        blockInfoFileHandle.updateProperty("BLOCK_COUNT", "0");
        blockInfoFileHandle.saveFile();
        blockCount = 0;
        blockMap = new HashMap<String, ElasticBlock>();
    }

    public void createBlock(String blockName, long startTime, long endTime, long docCount, String state, boolean createInRepo) throws Exception {
        // The index is created first, so if that call throws, no metadata is written.
        if (createInRepo) {
            ((ElasticRestDRNetCalls) DE.controller().deNodes().localNode().DR()).createIndex(blockName);
        }
        // The blank lines and the name comment only lay out each block's group in the file.
        blockInfoFileHandle.setBlancLinesBefore("BLOCK." + blockCount + "." + "NAME", 2);
        blockInfoFileHandle.setComment("BLOCK." + blockCount + "." + "NAME", blockName);
        blockInfoFileHandle.updateProperty("BLOCK." + blockCount + "." + "NAME", blockName);
        blockInfoFileHandle.updateProperty("BLOCK." + blockCount + "." + "STATE", state);
        blockInfoFileHandle.updateProperty("BLOCK." + blockCount + "." + "START_TIME", "" + startTime);
        blockInfoFileHandle.updateProperty("BLOCK." + blockCount + "." + "END_TIME", "" + endTime);
        blockInfoFileHandle.updateProperty("BLOCK." + blockCount + "." + "DOC_COUNT", "" + docCount);
        // Pre-increment stores the new total. With blockCount 2, the keys are BLOCK.2.* and
        // BLOCK_COUNT becomes 3, while the in-memory entry gets sequence number 2.
        blockInfoFileHandle.updateProperty("BLOCK_COUNT", "" + (++blockCount));
        blockInfoFileHandle.saveFile();
        ElasticBlock indexInfo = new ElasticBlock(blockName, startTime, endTime, docCount, state, (blockCount - 1));
        // A repeated name adds a new file entry and points the map at it; the older entry stays in
        // the file.
        blockMap.put(blockName, indexInfo);
        // A new HOT block becomes the hot block and restarts the document count at zero.
        if (state.equals("HOT") && !hotBlockName.equals(blockName)) {
            hotBlockName = blockName;
            hotBlockDocCount = 0;
        }
    }

    /**
     * Finds the file entry through the stored sequence number, so the block name itself cannot
     * change. An unknown name throws instead of adding an entry.
     */
    public void updateBlock(String blockName, long startTime, long endTime, long docCount, String state) throws Exception {
        if (blockMap.containsKey(blockName)) {
            ElasticBlock blockInfo = blockMap.get(blockName);
            int seqNo = blockInfo.getseqNo();
            blockInfoFileHandle.updateProperty("BLOCK." + seqNo + "." + "STATE", state);
            blockInfoFileHandle.updateProperty("BLOCK." + seqNo + "." + "START_TIME", "" + startTime);
            blockInfoFileHandle.updateProperty("BLOCK." + seqNo + "." + "END_TIME", "" + endTime);
            blockInfoFileHandle.updateProperty("BLOCK." + seqNo + "." + "DOC_COUNT", "" + docCount);
            blockInfoFileHandle.saveFile();

            blockInfo.setStartTime(startTime);
            blockInfo.setEndTime(endTime);
            blockInfo.setDocCount(docCount);
            blockInfo.setState(state);
            blockMap.put(blockName, blockInfo);

            // Marking the current hot block COLD does not clear hotBlockName; only another HOT
            // block replaces it.
            if (state.equals("HOT") && !hotBlockName.equals(blockName)) {
                hotBlockName = blockName;
                hotBlockDocCount = 0;
            }
        } else {
            throw new Exception("Trying to update non-existent ElasticBlock info : " + blockName);
        }
    }

    @Override
    public void rolloverBlock() throws Exception {
        // The check outside the lock keeps the usual path cheap. The recheck inside stops a thread
        // that was waiting from rolling over again after createBlock has reset the count to zero.
        if (reachedMaxBlockDocCount()) {
            synchronized (hotBlockLock) {
                if (reachedMaxBlockDocCount()) {
                    LOGGER.info("Going to rollover block, blockName : " + hotBlockName + " :: curIndexDocCount : " + hotBlockDocCount + " :: hotIndexRotationSize : " + getHotBlockRotationSize());
                    String oldBlockName = hotBlockName;
                    // With alias "logs" and blockCount 4, the new block is "logs_4", which is also
                    // written as BLOCK.4.
                    String newBlockName = getSchema().getElasticIndexAlias() + "_" + blockCount;
                    DEParams deParams = new DEParams();
                    // The min/max of TIME_GENERATED over the repository's match-all query becomes
                    // the sealed block's time range; a missing value fails on unboxing and throws.
                    deParams.viw.query.obj = DRQuery.build("*:*", "MIN_MAX(TIME_GENERATED)", getRepositoryName());
                    deParams.viw.query.aggr_field = "TIME_GENERATED";
                    HashMap<String, Object> resMap = DE.controller().deNodes().localNode().DR().executeSearchQuery(deParams);
                    long minValue = (Long) resMap.get("minValue");
                    long maxValue = (Long) resMap.get("maxValue");
                    // The old block is sealed before its successor is created, and createBlock
                    // then makes the new block hot.
                    updateBlock(oldBlockName, minValue, maxValue, hotBlockDocCount, "COLD");
                    createBlock(newBlockName, 0, 0, 0, "HOT", true);
                }
            }
        }
    }

    public void fetchBlockInfo() throws Exception {
        // Rebuilds the map from entries 0 to BLOCK_COUNT-1. Missing fields default to 0 and COLD.
        blockMap = new HashMap<String, ElasticBlock>();
        blockCount = blockInfoFileHandle.getInt("BLOCK_COUNT", 0);
        for (int i = 0; i < blockCount; i++) {
            String blockName = blockInfoFileHandle.getString("BLOCK." + i + "." + "NAME", null);
            long startTime = blockInfoFileHandle.getLong("BLOCK." + i + "." + "START_TIME", 0L);
            long endTime = blockInfoFileHandle.getLong("BLOCK." + i + "." + "END_TIME", 0L);
            long docCount = blockInfoFileHandle.getLong("BLOCK." + i + "." + "DOC_COUNT", 0L);
            String state = blockInfoFileHandle.getString("BLOCK." + i + "." + "STATE", "COLD");

            ElasticBlock blockInfo = new ElasticBlock(blockName, startTime, endTime, docCount, state, i);
            blockMap.put(blockName, blockInfo);

            if (state.equals("HOT")) {
                DEParams deParams = new DEParams();
                // Only the hit total is read, so the page size is kept small.
                deParams.viw.query.obj = DRQuery.build("*:*", null, getRepositoryName());
                deParams.viw.rtable.row_from = 0;
                deParams.viw.rtable.page_size = 2;
                HashMap<String, Object> resMap = DE.controller().deNodes().localNode().DR().executeSearchQuery(deParams);
                JSONObject hitsObj = (JSONObject) resMap.get("hitsObj");

                hotBlockName = blockName;
                // If several entries are HOT, the last one read becomes the hot block.
                hotBlockDocCount = hitsObj.getInt("total");

                LOGGER.info("HOT BLOCK : DataRepositoryName : " + getRepositoryName() + " :: HotBlockName : " + hotBlockName + " :: HotBlockCount : " + hotBlockDocCount);
            }
        }
    }

    /**
     * Deletes depth-first, and returns false as soon as any child cannot be removed, leaving the
     * rest in place.
     */
    private boolean deleteDir(File dir) throws Exception {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }
}
