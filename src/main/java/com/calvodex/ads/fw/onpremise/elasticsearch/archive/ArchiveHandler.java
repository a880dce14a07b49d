/*
 * Archives and restores Elasticsearch indices as tasks run together on one shared thread pool.
 * archive reads a global retention period and location plus per-pattern rows from persistence, and
 * splits type-2 patterns first. It then selects indices by a name timestamp (type 1) or by date
 * statistics and document count (type 2), runs their archivers, and prunes old history. unArchive
 * scans a folder for matching zip files and restores those not already live and inside an optional
 * time window. Both synchronize on ARCHIVE_LOCK, so an archive and a restore never overlap.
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
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.stats.ParsedStats;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class ArchiveHandler {

	private static Logger logger = Logger.getLogger("ESLogger");
	
	/**
	 * Set to true each time archive starts.
	 */
	private static AtomicBoolean isArchiveRunning = new AtomicBoolean(false);
	
	private static ArchiveHandler instance = null;
	
	private static final ReentrantLock ARCHIVE_LOCK = new ReentrantLock();
	
	/**
	 * Sized to the processor count and shared by archiving and restoring; invokeAll below blocks
	 * until every queued task ends.
	 */
	private static ExecutorService snapshotRestoreExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	
	/**
	 * Lazily creates the single instance, checking again under the class lock so two threads
	 * passing the first check still create only one.
	 */
	public static ArchiveHandler getInstance() {
		if(instance == null) {
			synchronized (ArchiveHandler.class) {
				if(instance == null) {
					instance = new ArchiveHandler();
				}
			}
		}
		return instance;
	}
	
	/**
	 * A failing archive task makes future.get throw, which ends this method before the remaining
	 * results are logged and before history pruning.
	 */
	public void archive() throws Exception{
		synchronized (ARCHIVE_LOCK) {
			isArchiveRunning.set(true);
			DataObject dObj = null;
			List<String> tables = new ArrayList<>();
			tables.add("ADSESArchiveConfiguration");
			tables.add("ADSESArchiveIndexConfiguration");
	
			// A null criteria reads every row of both tables.
			dObj = CommonUtil.getPersistenceLite().get(tables, (Criteria)null);
			
			if(!dObj.isEmpty()) {
				// Only the first configuration row supplies the retention days and location for
				// all patterns.
				Row archiveRow = dObj.getRow("ADSESArchiveConfiguration");
				int archiveDays = (int)archiveRow.get("ARCHIVE_DAYS");
				String location = (String)archiveRow.get("ARCHIVE_LOCATION");
				
				Iterator it = dObj.getRows("ADSESArchiveIndexConfiguration");
				List<ESArchiver> runnableArchives = new ArrayList<>();
				while(it.hasNext()) {
					Row configRow = (Row)it.next();
					String indexPattern = (String)configRow.get("INDEX");
					int indexType = (int)configRow.get("INDEX_TYPE");
					int archiveType = (int)configRow.get("ARCHIVE_TYPE");
					String dateField = (String)configRow.get("DATE_FIELD");
					Long docsThreshold = (Long)configRow.get("DOCS_THRESHOLD");
					JSONObject indexSettings = configRow.get("INDEX_SETTINGS") != null ? new JSONObject(configRow.get("INDEX_SETTINGS").toString()) : null;
					
					// Splitting runs before the pattern is resolved, so the index listing below is
					// taken after the split.
					if(indexType == 2) {
						ESIndexSplitter.getInstance().splitIndex(indexPattern, indexSettings, dateField, archiveDays, docsThreshold);
					}
					
					List<String> indices = ESHandler.getIndices(indexPattern);
					for(String index : indices) {
						boolean proceedArchive = false;
						if(indexType == 1) {
							// index name ends with its timestamp
							String[] indexSplits = index.split("_");
							// A non-numeric suffix throws NumberFormatException and aborts the
							// whole archive run; for example, "logs_1000" gives 1000.
							long indexTime = Long.valueOf(indexSplits[indexSplits.length-1]);
							
							DateTime cutoff = new DateTime();
							// The cutoff is the end of the day archiveDays ago in the default
							// zone, so with 30 days anything stamped up to that evening qualifies.
							cutoff = cutoff.plusDays(-archiveDays).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59);
							long archiveBefore = cutoff.getMillis();
							
							proceedArchive = indexTime < archiveBefore;
						}
						else if(indexType == 2) {
							ESRetriever retriever = ESHandler.getESRetriever(index);
							retriever.addAggregation(ESQueryUtil.getStatsAggregationBuilder(index, dateField));
							retriever.search();
							
							Aggregations aggs = retriever.getAggregations();
							ParsedStats extendedStats = aggs.get(index);

							// Unlike type 1, this is a rolling window from now; for example, 7
							// days subtracts 604,800,000 ms.
							long minDayToArchive =System.currentTimeMillis() - (archiveDays*24*60*60*1000L);

							// The oldest document date must be positive and older than the window;
							// a minimum of zero never qualifies.
							boolean archiveDaysCriteria = extendedStats.getMin() > 0 && extendedStats.getMin() < minDayToArchive;
							// A null threshold ignores the count; otherwise the count must
							// strictly exceed it, so 1000 documents against a threshold of 1000
							// fails.
							boolean docsThresholdCriteria = (docsThreshold == null ? true : (extendedStats.getCount() > docsThreshold));
							
							logger.info("Criteria for archiving archiveDaysCriteria : "+archiveDaysCriteria+" .docsThresholdCriteria "+docsThresholdCriteria);
							
							proceedArchive = docsThresholdCriteria && archiveDaysCriteria;
						}
						if(proceedArchive) {
							// Each selected index gets an archiver set up with the shared folder
							// and this row's types, queued to run with the others.
							ESArchiver archiver = ESHandler.getArchiver();
							
							archiver.setIndex(index); archiver.setPath(location);
							archiver.setIndexType(indexType); archiver.setArchiveType(archiveType);
							archiver.setDateField(dateField);
							archiver.setAction(ESConstants.DataAction.ARCHIVE);
							
							runnableArchives.add(archiver);
						}
					}
				}
				if(!runnableArchives.isEmpty()) {
					// Results are read in submission order, and each get waits for its task.
					List<Future<JSONObject>> responses = snapshotRestoreExecutor.invokeAll(runnableArchives);
					for(Future<JSONObject> future : responses) {
						JSONObject response = future.get();
						logger.info("Archive status for  "+response.getString("INDEX_NAME")+"  index - isCompleted : "+response.optBoolean("IS_SUCCESSFUL"));
					}
				}
			}
			else {
				logger.info("Archive configuration not defined...");
			}
			
			// Pruning runs even when no configuration exists, but only when a retention period is
			// configured.
			if(ESUtils.daysToMaintainArchiveHistory != null) {
				deleteArchiveHistory(ESUtils.daysToMaintainArchiveHistory);
			}
		}
	}
	
	public void unArchive(String archiveLocation, String indexName) {
		// A null location falls back to the default archive folder, and null times mean no time
		// bounds.
		unArchive(archiveLocation, null, null, indexName);
	}

	public void unArchive(String indexName) {
		unArchive(null, null, null, indexName);
	}
	
	public void unArchive(Long fromTime, Long toTime, String indexPattern) {
		unArchive(null, fromTime, toTime, indexPattern);
	}
	
	/**
	 * indexPrefix is used both to list live indices and as the file-name prefix, so only zips
	 * starting with it are considered.
	 */
	public void unArchive(String archiveLocation, Long fromTime, Long toTime, String indexPrefix) {
		synchronized (ARCHIVE_LOCK) {
			try{
				if(archiveLocation == null) {
					archiveLocation = ESUtils.getESPath()+File.separator+"archive";	// path for searching archive files in disk if not specified
				}
				List<String> indices = ESHandler.getIndices(indexPrefix);
		
				FileFilter archiveFileFilter = FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(indexPrefix), FileFilterUtils.suffixFileFilter(".zip"));
				
				File archivedFolder = new File(archiveLocation);
				ArrayList<ESArchiver> restoreList = new ArrayList<>();
		
				// listFiles returns null for a missing folder; the resulting exception is caught
				// below and only logged.
				for(File archiveFile : archivedFolder.listFiles(archiveFileFilter)) {
					// For example, "app_1000.zip" yields the index name "app_1000".
					String index = archiveFile.getName().split(".zip")[0];

					// Live indices are skipped, so a restore never replaces an existing index.
					if(indices.contains(index)) {
						logger.info("Index already exists. No need to restore index : "+index);
						continue;
					}
					
					if(fromTime != null || toTime != null) {
						// Both bounds are inclusive: a time equal to fromTime or toTime is kept,
						// and a non-numeric suffix aborts the whole restore.
						long indexTime = Long.parseLong(index.substring(index.lastIndexOf("_")+1));
						if((fromTime != null && indexTime < fromTime) || (toTime != null && indexTime > toTime)) {
							continue;
						}
					}
					
					ESArchiver restorer = ESHandler.getArchiver();
					
					// The restore path is the zip file itself, whereas archiving gives the
					// destination folder.
					restorer.setIndex(index); restorer.setPath(archiveFile.getAbsolutePath());
					restorer.setRepoPath(ESUtils.getRepoPath());
					restorer.setAction(ESConstants.DataAction.RESTORE);
					
					restoreList.add(restorer);
				}
				
				if(!restoreList.isEmpty()) {
					List<Future<JSONObject>> responses = snapshotRestoreExecutor.invokeAll(restoreList);
					for(Future<JSONObject> future : responses) {
						JSONObject response = future.get();
						logger.info("Restore status for  "+response.getString("INDEX_NAME")+"  index - isCompleted : "+response.optBoolean("IS_SUCCESSFUL"));
					}
				}
			}
			catch(Exception e) {
				// Any failure, including one restore task, is logged here and stops handling of
				// the remaining results.
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
	}
	
	public static void deleteEmptyIndices(String indexPattern) {
		deleteEmptyIndices(indexPattern, false);
	}
	
	/**
	 * An index counts as empty when its total source size is zero. isDropRestore decides whether
	 * its split record is deleted or only has its state updated, and the index itself is deleted
	 * either way.
	 */
	public static void deleteEmptyIndices(String indexPattern,boolean isDropRestore) {
		List<String> allIndices = ESHandler.getIndices(indexPattern);
		for(String index : allIndices) {
			ESRetriever retriever = ESHandler.getESRetriever(index);
			if(retriever.getTotalSourceSize() == 0) {
				if(isDropRestore) {
					ESIndexSplittingHandler.deleteSplitIndex(index);
				} else {
					ESIndexSplittingHandler.updateIndexState(index, true);
				}
				ESHandler.deleteIndex(index);
			}
		}
	}
	
	public static void deleteArchiveHistory(int daysToDelete) {
		try{
			// The cutoff is now minus daysToDelete days; for example, 30 days subtracts
			// 2,592,000,000 ms from the current time.
			Criteria criteria = new Criteria(Column.getColumn("ADSESArchiveDetails", "ARCHIVED_TIME"), System.currentTimeMillis()-daysToDelete*24*3600*1000L , 7);
			CommonUtil.getPersistenceLite().delete(criteria);
		}
		catch (DataAccessException e) {
			// A persistence failure is only logged, so archive still finishes normally.
			logger.log(Level.INFO, "Error while removing archive history", e);
		}
	}
	
	/**
	 * Writes rows to a CSV file in Excel format. Construct it, which opens the file, then call
	 * setHeaders before any addRow, since addRow uses the printer that setHeaders creates, and
	 * finish with complete.
	 */
	public static class CSVExporter {
		
		private File file;
		
		private CSVPrinter csvPrinter;
		
		private FileWriter fileWriter;
		
		public CSVExporter(File file) throws Exception {
			this.fileWriter = new FileWriter(file);
		}
		
		public void setHeaders(List<String> headers) throws IOException {
			// The header record is written when the printer is created, ahead of every data row.
			this.csvPrinter = new CSVPrinter(fileWriter, CSVFormat.EXCEL.withHeader(headers.toArray(new String[0])));
		}
		
		public void addRow(Collection values) throws IOException {
			this.csvPrinter.printRecord(values);
		}
		
		/**
		 * Flushes and closes the writer, then the printer, swallowing every error, so complete
		 * never throws.
		 */
		public void complete() {
			if(fileWriter != null) {
				try{
					fileWriter.flush();
					fileWriter.close();
				}
				catch (Exception e) {}
			}
			if(csvPrinter != null) {
				try{
					csvPrinter.flush();
					csvPrinter.close();
				}
				catch (Exception e) {}
			}
		}
	}
}
