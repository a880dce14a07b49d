/*
 * Splits Elasticsearch indexes according to stored splitting policies and tracks progress with one
 * static volatile flag. archiveData waits for Elasticsearch start-up and checks its lock. It then
 * loads the policy rows for either one named index or the default pattern, and passes each row's
 * settings to ESIndexSplitter. A failure on one index is logged and the loop moves on to the next.
 * archivePreProcess sets the same flag under SYNC, and isArchiveInProgress reads it.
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

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataArchiverImpl implements DataArchiver {

    /**
     * Lock for the check-and-set of isArchiveInProgress in archivePreProcess.
     */
    private static final Object SYNC = new Object();

    public static boolean breakLoop = false;
    public static boolean running = false;

    /**
     * Volatile so a thread polling isArchiveInProgress sees the value written by the archiving
     * thread.
     */
    private static volatile boolean isArchiveInProgress = false;
    private static Logger logger = Logger.getLogger("O365Logger");

    private static volatile DataArchiverImpl instance = null;

    /**
     * Double-checked lazy singleton. The volatile instance field keeps a second thread from seeing
     * a half-built object.
     */
    public static DataArchiverImpl getInstance() {
        if (instance == null) {
            synchronized (DataArchiverImpl.class) {
                if (instance == null) {
                    instance = new DataArchiverImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean archivePreProcess(final JSONObject props) {
        // Sets the flag only when it is clear. A second caller just logs, and both callers get
        // true, so the return value does not tell whether an archive was already running.
        synchronized (SYNC) {
            if (!isArchiveInProgress) {
                isArchiveInProgress = true;
            } else {
                logger.info("Archive Already in Elasticsearch at ... " + System.currentTimeMillis());
            }
        }
        return true;
    }

    @Override
    public boolean archiveData(JSONObject props) throws Exception {
        int checkingCount = 0;
        // FORCE_ARCHIVE lets a caller archive before migration allows it. Without it, the method
        // returns false at once, without waiting.
        if(ESMigrationHandler.canProceedForArchive() || props.optBoolean("FORCE_ARCHIVE")) {
            // Sleeps in 5000 ms steps; after the 60th step the error key is thrown, before the
            // flag is set.
            while (!ProductHandler.isESInitCompleted) {
                Thread.sleep(5000);
                checkingCount++;
                if (checkingCount >= 60) { // to check maximum for 5 minutes
                    throw new Exception("o365.archive.es_starting_error");
                }
            }
            ESStarter.checkForElasticSearchLock();//Checking ES Lock before starting the archive
            // Set here as well, so the flag is true even when archivePreProcess was not called
            // first.
            isArchiveInProgress = true;
            String index;
            // comparator 0 matches the given index exactly, 10 matches every index starting with "o365"
            DataObject indexPolicyObj = CommonUtil.getPersistenceLite().get("ADSESIndexSplittingPolicy", props.has("INDEX_NAME") ? new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), props.get("INDEX_NAME"), 0) : new Criteria(Column.getColumn("ADSESIndexSplittingPolicy", "INDEX_NAME"), "o365", 10));
            for (Iterator it = indexPolicyObj.getRows("ADSESIndexSplittingPolicy"); it.hasNext(); ) {
                Row indexPolicyRow = (Row) it.next();
                index = indexPolicyRow.get("INDEX_NAME").toString();
                logger.info("ArchiveData progress started for index : " + index);
                try {
                    // A DAYS_THRESHOLD in props overrides each row's stored value. A null
                    // INDEX_SETTINGS column is passed on as null settings.
                    ESIndexSplitter.getInstance().splitIndex(index,
                            indexPolicyRow.get("INDEX_SETTINGS") != null ? new JSONObject(indexPolicyRow.get("INDEX_SETTINGS").toString()) : null,
                            indexPolicyRow.get("DAYS_COLUMN").toString(),
                            props.optInt("DAYS_THRESHOLD", ((Long) (indexPolicyRow.get("DAYS_THRESHOLD"))).intValue()),
                            (Long) indexPolicyRow.get("DOCS_THRESHOLD"));
                } catch (Exception e) {
                    // A message found inside the days-criteria error text means the index is not
                    // yet due for splitting. It is logged as a normal outcome, not as an error.
                    if ((e.getMessage() != null) && (ESConstants.ErrorCodes.ARCHIVE_DAYS_CRITERIA_NOT_MEET.getError().contains(e.getMessage()))) {
                        logger.info("ArchiveData progress completed for index. Criteria Not meets :  " + index);
                    } else {
                        logger.log(Level.INFO, "Error while ArchiveData index", e);
                    }
                }
                // Logged for every row, including rows whose split failed above.
                logger.info("ArchiveData progress completed for index : " + index);
            }
            // Split errors are caught inside the loop, so only an exception from the lock check or
            // the policy query skips this reset.
            isArchiveInProgress = false;
            return true;
        } else {
            logger.info("ES Migration not completed, so archive postponed...");
            return false;
        }
    }

    @Override
    public boolean isArchiveInProgress() {
        return isArchiveInProgress;
    }

}
