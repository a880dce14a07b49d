/*
 * Moves Elasticsearch indices in and out of zip archives, following settings held in two
 * persistence tables. archive reads one shared configuration row (days, location, document
 * threshold) and one row per index pattern. It decides for each matching index whether it is old
 * enough, or large enough, and hands it to an ESArchiver. unArchive lists the zip files in an
 * archive folder and restores those whose index is absent and whose time falls in an optional
 * range. Both hold the monitor of ARCHIVE_LOCK, so an archive run and a restore never overlap.
 * Static helpers drop empty indices and trim archive history, and CSVExporter writes rows to a CSV
 * file.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplitter;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESArchiver;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESRetriever;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESQueryUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class ArchiveHandler {

    private static Logger logger = Logger.getLogger("ESLogger");

    /**
     * Set to true at the start of archive. Nothing here clears it.
     */
    private static AtomicBoolean isArchiveRunning = new AtomicBoolean(false);

    private static volatile ArchiveHandler instance = null;


    /**
     * Only its monitor is used, through synchronized blocks, and that is what keeps archive and
     * every unArchive overload from running at the same time.
     */
    private static final ReentrantLock ARCHIVE_LOCK = new ReentrantLock();
    private static ExecutorService snapshotRestoreExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    /**
     * Double-checked creation: because the field is volatile, a thread that skips the lock still
     * sees a fully built instance.
     */
    public static ArchiveHandler getInstance() {
        if (instance == null) {
            synchronized (ArchiveHandler.class) {
                if (instance == null) {
                    instance = new ArchiveHandler();
                }
            }
        }
        return instance;
    }

    public void archive() throws Exception {

        synchronized (ARCHIVE_LOCK) {

            isArchiveRunning.set(true);

            List<String> tables = new ArrayList<>();
            tables.add("ADSESArchiveConfiguration");
            tables.add("ADSESArchiveIndexConfiguration");

            // With null criteria, every row of both tables is fetched.
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, (Criteria) null);

            if (!dataObject.isEmpty()) {
                // The row returned by getRow provides days, location and threshold for every index
                // configuration below.
                Row archiveRow = dataObject.getRow("ADSESArchiveConfiguration");

                int archiveDays = (int) archiveRow.get("ARCHIVE_DAYS");
                String location = (String) archiveRow.get("ARCHIVE_LOCATION");
                Object docsThreshold = archiveRow.get("DOCS_THRESHOLD");

                Iterator it = dataObject.getRows("ADSESArchiveIndexConfiguration");

                while (it.hasNext()) {
                    Row configRow = (Row) it.next();

                    String indexPattern = (String) configRow.get("INDEX");
                    int indexType = (int) configRow.get("INDEX_TYPE");
                    int archiveType = (int) configRow.get("ARCHIVE_TYPE");
                    String dateField = (String) configRow.get("DATE_FIELD");
                    Object datePattern = configRow.get("DATE_PATTERN");
                    JSONObject indexSettings = configRow.get("INDEX_SETTINGS") != null ? new JSONObject(configRow.get("INDEX_SETTINGS").toString()) : null;

                    // index type 2: aggregated index, split by date before archiving
                    if (indexType == 2) {
                        // Splitting runs before getIndices, so indices produced by the split are
                        // listed and considered in this same pass.
                        ESIndexSplitter.getInstance().splitIndex(indexPattern, indexSettings, dateField, archiveDays, (long) docsThreshold);
                    }

                    List<String> indices = ESHandler.getIndices(indexPattern);
                    // A trailing "*" is dropped so the length marks where the date text starts
                    // inside each index name.
                    int indexPatternLength = indexPattern.endsWith("*") ? indexPattern.length() - 1 : indexPattern.length();

                    for (String index : indices) {

                        boolean proceedArchive = false;

                        if (indexType == 1) {
                            long indexTime;
                            // Without a date pattern, the segment after the last "_" must be epoch
                            // millis; for example "logs_1700000000000" gives 1700000000000. A
                            // non-numeric segment throws, and the exception ends the whole run.
                            if (datePattern == null) {
                                String[] indexSplits = index.split("_");
                                indexTime = Long.parseLong(indexSplits[indexSplits.length - 1]);
                            } else {
                                // With a pattern, the text after the prefix up to the first "_" is
                                // parsed. For example, pattern "logs-*" (length 5) and index
                                // "logs-X_2" give "X".
                                String subIndex = index.substring(indexPatternLength);
                                if (subIndex.contains("_")) {
                                    String[] indexSplits = subIndex.split("_");
                                    subIndex = indexSplits[0];
                                }

                                indexTime = CommonUtil.dateToMilliSeconds(subIndex, datePattern.toString());
                            }
                            DateTime aa = new DateTime();
                            // The cutoff is 23:59:59 on the day archiveDays ago, in the default
                            // time zone. An index is archived when its time is strictly before
                            // that.
                            aa = aa.plusDays(-archiveDays).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);

                            long archiveBefore = aa.getMillis();
                            proceedArchive = indexTime < archiveBefore;
                        } else if (indexType == 2) {
                            // Type 2 indices are judged by a stats aggregation over dateField,
                            // looked up by the index name.
                            ESRetriever retriever = ESHandler.getESRetriever(index);
                            retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(index, dateField));
                            retriever.search();

                            Aggregations aggs = retriever.getAggregations();
                            ParsedStats extendedStats = aggs.get(index);

                            // This cutoff rolls with the current moment and is not aligned to a
                            // day boundary, unlike the type 1 cutoff.
                            long minDayToArchive = System.currentTimeMillis() - (archiveDays * 24 * 60 * 60 * 1000L);

                            // A minimum of 0 or less, as in an index with no dated documents,
                            // never qualifies.
                            boolean archiveDaysCriteria = ((extendedStats.getMin()) > 0 && (extendedStats.getMin()) < minDayToArchive);
                            // A null threshold waives the count check. Otherwise the count must be
                            // strictly greater than the threshold.
                            boolean docsThresholdCriteria = docsThreshold == null || (extendedStats.getCount()) > (long) docsThreshold;

                            logger.info("Criteria for archiving archiveDaysCriteria : " + archiveDaysCriteria + " .docsThresholdCriteria " + docsThresholdCriteria);

                            proceedArchive = docsThresholdCriteria && archiveDaysCriteria;
                        }
                        if (proceedArchive) {
                            // Each index gets its own archiver and is processed synchronously
                            // through call, one after another.
                            ESArchiver archiver = ESHandler.getArchiver();
                            archiver.setIndex(index);
                            archiver.setPath(location);
                            archiver.setIndexType(indexType);
                            archiver.setArchiveType(archiveType);
                            archiver.setRepoPath(ESUtils.getRepoPath());
                            archiver.setDateField(dateField);
                            archiver.setAction(ESConstants.DataAction.ARCHIVE);
                            JSONObject response = archiver.call();
                            logger.info("Archive status for " + " " + index + "  index - isCompleted : " + response.optBoolean("IS_SUCCESSFUL"));
                        }
                    }
                }
            } else {
                logger.info("Archive configuration not defined...");
            }
            // History trimming runs even when no archive configuration exists.
            if (ESUtils.daysToMaintainArchiveHistory != null) {
                deleteArchiveHistory(ESUtils.daysToMaintainArchiveHistory);
            }
        }

    }
    public void unArchive(String archiveLocation,String indexName) {
        unArchive(archiveLocation, null, null, indexName);
    }

    public void unArchive(String indexName) {
        unArchive(null, null, null, indexName);
    }

    public void unArchive(Long fromTime, Long toTime, String indexPattern) {
        unArchive(null, fromTime, toTime, indexPattern);
    }

    public void unArchive(String archiveLocation, Long fromTime, Long toTime, String indexPattern) {
        unArchive(archiveLocation, fromTime, toTime, indexPattern, null);
    }

    /**
     * Every other overload forwards here. Null times disable the range check, and a null
     * datePattern makes the time be read as the numeric suffix after the last "_".
     */
    public void unArchive(String archiveLocation, Long fromTime, Long toTime, String indexPrefix, String datePattern) {

        synchronized (ARCHIVE_LOCK) {
            try {
                if (archiveLocation == null) {
                    // With no location given, restores come from the archive folder under the
                    // Elasticsearch path.
                    archiveLocation = ESUtils.getESPath() + File.separator + "archive";
                }

                List<String> indices = ESHandler.getIndices(indexPrefix);

                // Selects files whose names start with the prefix (trailing "*" removed) and end
                // in ".zip".
                IOFileFilter filter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix.endsWith("*") ? indexPrefix.substring(0, indexPrefix.length() - 1) : indexPrefix),
                        FileFilterUtils.suffixFileFilter(".zip"));
                File archivedFolder = new File(archiveLocation);

                int indexPatternLength = indexPrefix.endsWith("*") ? indexPrefix.length() - 1 : indexPrefix.length();

                for (File archiveFile : archivedFolder.listFiles((FileFilter) filter)) {
                    // The index name is the file name up to ".zip".
                    String index = archiveFile.getName().split(".zip")[0];

                    // An index that is already live is never restored over.
                    if (indices.contains(index)) {
                        logger.info("Index already exists. No need to restore index : " + index);
                    } else {
                        if (fromTime != null || toTime != null) {

                            long indexTime;

                            if (datePattern == null) {
                                indexTime = Long.parseLong(index.substring(index.lastIndexOf("_") + 1));
                            } else {
                                String subIndex = index.substring(indexPatternLength);
                                if (subIndex.contains("_")) {
                                    String[] indexSplits = subIndex.split("_");
                                    subIndex = indexSplits[0];
                                }
                                indexTime = CommonUtil.dateToMilliSeconds(subIndex, datePattern);
                            }

                            // Bounds are inclusive. With fromTime 100 and toTime 200, a time of
                            // 250 is skipped and 200 is restored.
                            if ((fromTime != null && indexTime < fromTime) || (toTime != null && indexTime > toTime)) {
                                continue;
                            }
                        }

                        ESArchiver restorer = ESHandler.getArchiver();
                        restorer.setIndex(index);
                        restorer.setPath(archiveFile.getAbsolutePath());
                        restorer.setRepoPath(ESUtils.getRepoPath());
                        restorer.setAction(ESConstants.DataAction.RESTORE);
                        JSONObject response = restorer.call();

                        logger.info("Restore status for " + " " + index + "  index - isCompleted : " + response.optBoolean("IS_SUCCESSFUL"));
                    }
                }

            } catch (Exception e) {
                // One failure ends the loop, so later files are not restored. The error is logged
                // at INFO.
                logger.log(Level.INFO,e.getMessage(),e);
            }
        }
    }

    public static void deleteEmptyIndices(String indexPattern) {
        deleteEmptyIndices(indexPattern, false);
    }

    /**
     * An index is empty when its total source size is 0. Before it is deleted, a drop-restore
     * removes its split record, and otherwise its split state is updated with true.
     */
    public static void deleteEmptyIndices(String indexPattern, boolean isDropRestore) {

        List<String> allIndices = ESHandler.getIndices(indexPattern);
        for (String index : allIndices) {
            ESRetriever retriever = ESHandler.getESRetriever(index);
            if (retriever.getTotalSourceSize() == 0) {
                if (isDropRestore) {
                    ESIndexSplittingHandler.deleteSplitIndex(index);
                }
                else {
                    ESIndexSplittingHandler.updateIndexState(index,true);
                }
                ESHandler.deleteIndex(index);
            }
        }
    }

    public static void deleteArchiveHistory(int daysToDelete) {
        try {
            // comparator 7: less than
            Criteria criteria = new Criteria(Column.getColumn("ADSESArchiveDetails", "ARCHIVED_TIME"), System.currentTimeMillis() - (daysToDelete * 24 * 3600 * 1000L), 7);
            // Deletes each ADSESArchiveDetails row archived more than daysToDelete days ago. For
            // example, 30 days puts the cutoff 2,592,000,000 ms before now.
            CommonUtil.getPersistenceLite().delete(criteria);
        } catch (DataAccessException e) {
            logger.log(Level.INFO, "Error while removing archive history", e);
        }
    }

    /**
     * The call order is fixed: constructor, then setHeaders, then any number of addRow calls, then
     * complete. addRow before setHeaders has no printer to write to.
     */
    public static class CSVExporter{

        private File file;
        private CSVPrinter csvPrinter;
        private FileWriter fileWriter;

        public CSVExporter(File file) throws Exception {
            // Opens the file for writing and truncates any existing content.
            fileWriter = new FileWriter(file);
        }

        public void setHeaders(List<String> headers) throws IOException {
            // The printer writes the header record as soon as it is created, so the headers come
            // before every row.
            csvPrinter = new CSVPrinter(fileWriter,CSVFormat.EXCEL.withHeader(headers.toArray(new String[]{})));
        }

        public void addRow(Collection values) throws IOException {
            csvPrinter.printRecord(values);
        }

        public void complete() {
            // Closes the writer first and then the printer. Every exception is swallowed, so
            // complete never throws, even on a second call.
            if(fileWriter != null) {try{  fileWriter.flush();fileWriter.close();}catch (Exception e){}}
            if(csvPrinter != null) {try{  csvPrinter.flush();csvPrinter.close();}catch (Exception e){}}
        }

    }

}
