/*
 * Archives search index data by splitting each index whose stored splitting policy matches the
 * request, and tracks whether a run is active in a shared static flag. archivePreProcess sets the
 * flag under a lock, archiveData sets it again and clears it in its finally block, and
 * isArchiveInProgress reads it. Before any split, archiveData checks the migration gate, waits for
 * the Elasticsearch startup to finish and checks its lock. Each index takes its thresholds from
 * its policy row, except that the request may override the day threshold.
 */
package com.calvodex.o365.server.archive.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplitter;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.util.FeatureUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataArchiverImpl implements DataArchiver {

    private static final Object SYNC = new Object();
    public static boolean breakLoop = false;
    public static boolean running = false;
    
    private static volatile boolean isArchiveInProgress = false;
    private static Logger logger = Logger.getLogger("O365Logger");
    
    private static volatile DataArchiverImpl instance = null;
    
    /**
     * Double-checked locking: the volatile field lets a thread that skips the synchronized block
     * still see a fully built instance.
     */
    public static DataArchiverImpl getInstance() {
         if (instance == null) {
             synchronized (DataArchiverImpl.class) {
                 if (instance == null)
                     instance = new DataArchiverImpl();
             }
         }   
        return instance;
    }

    @Override
    public boolean archivePreProcess(JSONObject props) {
        // The check and the set happen together under SYNC, so only one caller moves the flag from
        // false to true. A later caller only logs, and both paths return true.
        synchronized (SYNC) {
            if (!isArchiveInProgress) {
                isArchiveInProgress = true;
            } else {
                logger.info("Archive Already in Elasticsearch at ... "+System.currentTimeMillis());
                return true; // No i18n
            }
        }
        return true;
    }

    @Override
    public boolean archiveData(JSONObject props) throws Exception {
        int checkingCount=0;
        try {
        // FORCE_ARCHIVE bypasses the migration gate. This early false return still runs the
        // finally block, so the flag is cleared.
        if (!ESMigrationHandler.canProceedForArchive() && !props.optBoolean("FORCE_ARCHIVE")) {
            logger.info("ES Migration not completed, so archive postponed...");
            return false;
        }
        // Polls every 5000 ms and gives up on the 60th check, which is about 60 x 5 s = 300 s of
        // waiting, by throwing an exception with a message key.
        while (!ProductHandler.isESInitCompleted) {
            Thread.sleep(5000);
            if (++checkingCount >= 60) {
                throw new Exception("o365.archive.es_starting_error");
            }
        }
        ESStarter.checkForElasticSearchLock();
        
        isArchiveInProgress = true;
        // With INDEX_NAME in props, only policy rows matching that name under comparator 0 are
        // read. Without it, rows are matched against "o365" under comparator 10.
        DataObject indexPolicyObj = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", props.has("INDEX_NAME")  ? (new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), props.get("INDEX_NAME"), 0)) : (new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), "o365",10)));
        Iterator it = indexPolicyObj.getRows("ADSESIndexSplittingPolicy");
        while (it.hasNext()) {
            Row indexPolicyRow = (Row) it.next();
            String index = indexPolicyRow.get("INDEX_NAME").toString();
            // The risk detection index is archived only when that audit feature is enabled.
            if(index.equals("o365riskdetections") && !FeatureUtil.isRiskDetectionAuditEnabled()) {
                continue;
            }
            logger.info("ArchiveData progress started for index : " + index);
            try {
                
                // INDEX_SETTINGS is parsed as JSON when present and passed as null otherwise. A
                // DAYS_THRESHOLD in props overrides the row's value, so props 30 beats a row value
                // of 90, while DOCS_THRESHOLD always comes from the row. A non-Long threshold
                // causes a cast failure that the catch below handles.
                ESIndexSplitter.getInstance().splitIndex(index, indexPolicyRow.get("INDEX_SETTINGS") != null ? new JSONObject(indexPolicyRow.get("INDEX_SETTINGS").toString()) : null, indexPolicyRow.get("DAYS_COLUMN").toString(), props.optInt("DAYS_THRESHOLD",((Long) indexPolicyRow.get("DAYS_THRESHOLD")).intValue()), (Long) indexPolicyRow.get("DOCS_THRESHOLD")); // No i18n
            } catch (Exception e) {
                // Failures are per index: they are logged and the loop moves on. A message
                // contained in the criteria-not-met error text counts as a normal skip.
                if ((e.getMessage() != null) && ESConstants.ErrorCodes.ARCHIVE_DAYS_CRITERIA_NOT_MEET.getError().contains(e.getMessage())) {
                    logger.info("ArchiveData progress completed for index. Criteria Not meets :  " + index); // No i18n
                } else {
                    logger.log(Level.INFO, "Error while ArchiveData index", e); // No i18n
                }
            }
            // Logged for every processed index, including those whose split failed.
            logger.info("ArchiveData progress completed for index : " + index); // No i18n
        }
        return true;
        } finally {
            // Cleared on every exit, including early returns and exceptions.
            isArchiveInProgress = false;
        }
    }

    @Override
    public boolean isArchiveInProgress() {
        // Reads the volatile flag, so the value is current without taking SYNC.
        return isArchiveInProgress;
    }

}
