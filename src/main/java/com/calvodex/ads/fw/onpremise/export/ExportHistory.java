/*
 * Keeps a process-wide, in-memory registry of export jobs keyed by export ID, used to look up,
 * list and clean up exports. Entries are kept in insertion order, and the oldest is evicted once
 * more than 5000 are held. IDs come either from the caller or from a counter offset per cluster
 * node. Explicit removals go through checkForRemoval, so only the owner or an admin can drop an
 * export, and unless only the cache is cleared the export's file is deleted too. Listings walk the
 * keys newest first and filter by owner, admin rights and child flag.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Singleton class which contains details of all exports.
 */
public class ExportHistory {

    private static final Logger LOGGER = Logger.getLogger(ExportHistory.class.getName());

    private static ExportHistory instance = null;
    private static final int MAXENTRIES = 5000;
    /**
     * removeEldestEntry runs after each put, so the put that brings the size to 5001 drops the
     * oldest entry from the map only, leaving its file alone. Putting an existing ID again keeps
     * its original position.
     */
    private final Map<Long, ExportStatusUpdater> exportDetails = Collections.synchronizedMap(new LinkedHashMap <Long, ExportStatusUpdater> () {
        @Override
        protected boolean removeEldestEntry (Map.Entry <Long, ExportStatusUpdater> eldest) {
            return size() > MAXENTRIES;
        }
    });

    // Counter for generated export IDs; in a cluster each node starts from its own offset
    private static AtomicLong directExportId = new AtomicLong(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") ? (long) MAXENTRIES * (long) ADSObjectBuilder.getClusterAdapter().getCurrNodeID() : 0);

    private ExportHistory () {
    }

    /*
     * To get the instance of the singleton
     */
    public static synchronized ExportHistory getInstance () {

        // The method is synchronized, so concurrent first calls still create a single instance.
        if (instance == null)
        {
            instance = new ExportHistory();
        }
        return instance;
    }

    /*
     * Function to add an ExportStatusUpdater object to the export history
     */
    public void add(Long exportID, ExportStatusUpdater obj) {

        // The object's own exportId is left untouched, while ExportProcessor exports by that
        // stored exportId rather than by this key; an entry with the same key is replaced.
        exportDetails.put(exportID, obj);

    }

    /**
     * Adds an {@link ExportStatusUpdater} to the export history, assigning it a new export ID.
     *
     * @param obj The {@link ExportStatusUpdater} object to be added to the export history.
     */
    public void add(ExportStatusUpdater obj) {

        long exportId = directExportId.incrementAndGet();
        // The ID is set before the put, so the stored object already carries its key.
        obj.setExportId(exportId);
        exportDetails.put(exportId, obj);

    }

    /*
     * Function to get an ExportStatusUpdater Object from the export history
     */

    public ExportStatusUpdater get(Long exportId) {

        // Returns null for IDs never added, already removed or evicted.
        return exportDetails.get(exportId);
    }

    /*
     * Function to check if export history is empty or not
     */

    public boolean isEmpty() {
        return exportDetails.isEmpty();
    }

    public void remove(Long exportId, Long userId, boolean removeOnlyCache) {

        // Null and 0 both mean no export, and nothing is removed.
        if(exportId == null || exportId == 0)
        {
            return;
        }

        ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);
        // A missing entry, or a caller who is neither owner nor admin, makes this a silent no-op.
        if (checkForRemoval(exportStatusUpdater, userId))
        {
            if (removeOnlyCache)
            {
                // Cache-only removal leaves any output file on disk.
                exportDetails.remove(exportId);
                return;
            }

            // The output file name marks that a file was produced, but the delete itself uses
            // getFilePath.
            String fileName = exportStatusUpdater.getOutputFileName();
            if (fileName != null)
            {
                try
                {
                    File file = new File(exportStatusUpdater.getFilePath());
                    // Read on every call; an unset property means true, and any value other than
                    // "true" (ignoring case) turns deletion off.
                    boolean deleteFile = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.export.delete_file", "true"));
                    // With deletion disabled or a missing file the entry goes; a failed delete
                    // keeps the entry in the history.
                    if(!file.exists() || !deleteFile || file.delete())
                    {
                        exportDetails.remove(exportId);
                    }
                }
                catch(Exception e)
                {
                    // The exception is logged and the entry stays in the history.
                    LOGGER.log(Level.INFO, "Exception occurred while deleting {0}", new Object[]{ fileName } );
                }
            }
            else
            {
                // no file exists as of now - remove entry
                exportDetails.remove(exportId);
            }
        }
    }

    public void remove(Long exportId, Long userId) {
        // The two-argument form only clears the cache entry, whereas removeAll(userId) also
        // deletes files.
        remove(exportId, userId, true);
    }

    public boolean removeAll(Long userId) {
        return removeAll(userId, false);
    }

    public boolean removeAll(Long userId, boolean removeOnlyCache) {

        // Turns false when any file fails to delete, yet every matching entry is still removed,
        // unlike the single remove, which keeps the entry.
        boolean isAllDeleted = true;

        // Iterating a synchronized map's view needs its lock, so the loop holds it.
        synchronized (exportDetails) {
        Iterator<Map.Entry<Long, ExportStatusUpdater>> iterator = exportDetails.entrySet().iterator();
        // Read once for the whole sweep rather than per entry.
        boolean deleteFile = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.export.delete_file", "true"));
        while (iterator.hasNext()) {
            Map.Entry<Long, ExportStatusUpdater> entry = iterator.next();
            ExportStatusUpdater exportStatusUpdater = entry.getValue();

            if (checkForRemoval(exportStatusUpdater, userId))
            {
                if(removeOnlyCache)
                {
                    iterator.remove();
                    continue;
                }

                if(exportStatusUpdater.getExportStatus () == ExportStatusUpdater.EXPORT_STATUS.SCHEDULED ||
                    exportStatusUpdater.getExportStatus () == ExportStatusUpdater.EXPORT_STATUS.EXPORTING ||
                    exportStatusUpdater.getExportStatus () == ExportStatusUpdater.EXPORT_STATUS.CANCELLING)
                {
                    // Running exports have their worker thread, if one has picked them up,
                    // interrupted before their file is touched.
                    Thread thread = exportStatusUpdater.getThread();
                    if (thread != null)
                    {
                        thread.interrupt();
                    }
                }

                String fileName = exportStatusUpdater.getOutputFileName();
                if (fileName != null)
                {
                    try
                    {
                        File file = new File(exportStatusUpdater.getFilePath());
                        // A missing file or disabled deletion counts as success; only a delete
                        // that fails marks the result false.
                        if(file.exists() && deleteFile && !file.delete())
                        {
                            isAllDeleted = false;
                        }
                    }
                    catch(Exception e)
                    {
                        isAllDeleted = false;
                        LOGGER.log(Level.INFO, "Exception occurred while deleting {0}", new Object[]{ fileName } );
                    }
                }
                // Removed even if deleting its file failed or threw.
                iterator.remove();
            }
        }
        }
        return isAllDeleted;
    }

    public Map<Long, ExportStatusUpdater> getExportsData(Long userId, long limit) {
        // This default includes child exports.
        return getExportsData(userId, limit, true);
    }

    public Map<Long, ExportStatusUpdater> getExportsData(Long userId, long limit, boolean needChildExports) {
        boolean isAdmin = false;

        try {
            isAdmin = UserHandler.isAdmin(userId);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in checking getting admin", e);
        }

        LinkedHashMap<Long, ExportStatusUpdater> map = new LinkedHashMap<>();
        // count starts at 1, so with limit 2 two exports are added and the loop stops at the
        // third; a limit of 0 or less returns an empty map.
        int count = 1;

        // Admins see every export. Other users see only their own exports with a non-zero user ID,
        // and a non-admin null userId gets an empty map.
        if(isAdmin)
        {
            List<Long> keyList = new ArrayList<>(exportDetails.keySet());
            // Reversing the copied keys puts the newest insertions first.
            Collections.reverse(keyList);

            for(Long exportId : keyList){
                if (count > limit) {
                    break;
                }
                ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);
                // Skipped child exports don't count toward the limit.
                if (!needChildExports && isChildExport(exportStatusUpdater)) {
                    continue;
                }
                map.put(exportId, exportStatusUpdater);
                count++;
            }
        }
        else if(userId != null)
        {
            List<Long> keyList = new ArrayList<>(exportDetails.keySet());
            Collections.reverse(keyList);

            for(Long exportId : keyList){
                if (count > limit) {
                    break;
                }
                ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);

                // An entry with user ID 0 belongs to no one and is listed only for admins.
                if ((!needChildExports && isChildExport(exportDetails.get(exportId))) || exportStatusUpdater.getUserId() == 0 || exportStatusUpdater.getUserId() != userId) {
                    continue;
                }
                map.put(exportId, exportDetails.get(exportId));
                count++;
            }
        }
        return map;
    }

    private static boolean isChildExport(ExportStatusUpdater exportStatusUpdater) {
        // A null updater, null params or a missing IS_CHILD_EXPORT flag all count as not a child.
        if (exportStatusUpdater != null && exportStatusUpdater.getExportParams() != null) {
            return exportStatusUpdater.getExportParams().optBoolean("IS_CHILD_EXPORT", false);
        }
        return false;
    }

    /**
     * Allows removal for an admin, or for an owner whose user ID is non-zero and matches; a null
     * value is never removable, even for admins. Example: an export stored with user ID 0 can only
     * be removed by an admin.
     */
    private boolean checkForRemoval(ExportStatusUpdater value, Long userId)
    {
        boolean isAdmin = false;

        try {
            // If the admin check throws, the caller is treated as a non-admin, so only ownership
            // counts.
            isAdmin = UserHandler.isAdmin(userId);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in checking getting admin", e);
        }

        if (value == null)
        {
            return false;
        }
        else if ((value.getUserId() != 0 && userId != null && value.getUserId() == userId) || isAdmin)
        {
            return true;
        }
        return false;
    }

}
