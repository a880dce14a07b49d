/*
 * Keeps an in-memory registry of export jobs for the whole process, keyed by ids it assigns
 * itself, and lets users list and remove them. A single instance from getInstance holds an
 * insertion-ordered map capped at 1000 entries. add numbers each job from a shared counter.
 * Listing and removal filter through the same admin test and owner match, so owners see or remove
 * only their own jobs and admins see or remove all. Removal deletes a job's output file when the
 * service property ads.export.delete_file is true, which is the default, and removeAll also
 * interrupts a running job's thread.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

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

public class ExportHistory {

    private static final Logger LOGGER=Logger.getLogger(ExportHistory.class.getName());

    /**
     * Created lazily under the class lock in getInstance, so concurrent first calls share one
     * object.
     */
    private static ExportHistory instance = null;

    private static final int MAXENTRIES = 1000;
    /**
     * Insertion order is kept, so reversing the key list in getExportsData yields the newest jobs
     * first; when a put makes the size 1001, the oldest entry is dropped whatever its state.
     */
    private final Map<Long, ExportStatusUpdater> exportDetails = Collections.synchronizedMap(new LinkedHashMap<Long, ExportStatusUpdater>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, ExportStatusUpdater> eldest) {
                    return size() > MAXENTRIES;
                }
            });

    /**
     * Static and starting at 0, so the first id is 1 and no id is ever 0; remove returns early on
     * 0 because it matches no job.
     */
    private static AtomicLong directExportId = new AtomicLong(0);

    private ExportHistory() {}

    public static synchronized ExportHistory getInstance() {
        if (instance == null) {
            instance = new ExportHistory();
        }
        return instance;
    }
    
    /**
     * Overwrites any id the caller set; the id is set before the put, so the job already carries
     * it once it is visible in the map.
     */
    public void add(ExportStatusUpdater obj) {
        long exportId = directExportId.incrementAndGet();
        obj.setExportId(exportId);
        exportDetails.put(exportId, obj);
    }
    
    public ExportStatusUpdater get(Long exportId) {
        return exportDetails.get(exportId);
    }
    
    public boolean isEmpty() {
        return exportDetails.isEmpty();
    }

    /**
     * The entry leaves the map only when the caller may remove it and either the job has no output
     * file name, or its file exists and is deleted (or deletion is turned off). If the file is
     * missing or the delete fails, the entry stays.
     */
    public void remove(Long exportId, Long userId) {
        if(exportId == null || exportId == 0) {
            return;
        }
        ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);
         if (checkForRemoval(exportStatusUpdater, userId)) 
        {
            String fileName = exportStatusUpdater.getOutputFileName();
             if (fileName != null) 
            {
                try 
                {
                    File file = new File(exportStatusUpdater.getFilePath());
                    boolean deleteFile = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.export.delete_file", "true"));
                    if(file.exists() && (!deleteFile || file.delete())) {
                        exportDetails.remove(exportId);
                    }
                } 
                catch (Exception e) 
                {
                    LOGGER.log(Level.INFO, "Exception occurred while deleting {0}", fileName);
                } 
             }
            else {
                exportDetails.remove(exportId);
            }
        }
        return;

    }

    /**
     * Entries the caller may remove are dropped from the map even when their file cannot be
     * deleted; the result is false if any such delete failed or threw, true otherwise, including
     * when nothing matched.
     */
    public boolean removeAll(Long userId) {
        boolean isAlldeleted = true;
        // The map is locked while it is iterated, so adds and removes running at the same time wait.
        synchronized (exportDetails) {
        Iterator<Map.Entry<Long, ExportStatusUpdater>> iterator = exportDetails.entrySet().iterator();
        boolean deleteFile = Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.export.delete_file", "true"));
        while (iterator.hasNext()) {
            Map.Entry<Long, ExportStatusUpdater> entry = iterator.next();
            ExportStatusUpdater exportStatusUpdater = entry.getValue();
            if (checkForRemoval(exportStatusUpdater , userId)) 
            {
                // The export thread, if any, is interrupted so it can end its current work cleanly.
                if(exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.SCHEDULED || exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.EXPORTING || exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.CANCELLING) {
                    Thread exportThread = exportStatusUpdater.getThread();
                    if (exportThread != null) {
                        exportThread.interrupt();
                    }
                }
                String fileName = exportStatusUpdater.getOutputFileName();
                if (fileName != null) 
                {
                    try {
                        File file = new File(exportStatusUpdater.getFilePath());
                        // With delete_file false the file is kept and still counts as a success.
                        if(file.exists() && deleteFile && !file.delete()) {
                            isAlldeleted = false;
                        }
                    } catch (Exception e) {
                        isAlldeleted = false;
                        LOGGER.log(Level.INFO, "Exception occurred while deleting {0}", fileName);
                    } 
                }
                iterator.remove();
            }
        }
        }
        return isAlldeleted;
    }

    public Map<Long, ExportStatusUpdater> getExportsData(Long userId, long limit) {
        return getExportsData(userId, limit, true);
    }

    /**
     * Returns up to limit jobs, newest first, as an ordered map. Admins get every job; a null user
     * id gets an empty map; other users get only jobs whose non-zero owner id equals theirs. With
     * needChildExports false, child exports are skipped without using up the limit. Example: limit
     * 2 and keys 1..5 yield 5 and 4, or 5 and 3 when 4 is a child.
     */
    public Map<Long, ExportStatusUpdater> getExportsData(Long userId, long limit, boolean needChildExports) {
        boolean isAdmin = false;
        try {
            // A failed admin lookup is logged and treated as non-admin.
            isAdmin = UserHandler.isAdmin(userId);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in checking getting admin", e);
        }
        LinkedHashMap<Long, ExportStatusUpdater> map = new LinkedHashMap<>();
        // Tested before each add, so at most limit entries are returned and a limit of 0 or less
        // returns none.
        int count = 1;
        if(isAdmin) {
            List<Long> keyList = new ArrayList<Long>(exportDetails.keySet());
            Collections.reverse(keyList);
            for (Long exportId : keyList) {
                if (count > limit) {
                    break;
                }
                ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);
                if(!needChildExports && isChildExport(exportStatusUpdater)) {
                    continue;
                }
                map.put(exportId, exportStatusUpdater);
                count++;
            }
            return map;
        }
        else if(userId == null) {
            return map;
        }
        else {
            List<Long> keyList = new ArrayList<Long>(exportDetails.keySet());
            Collections.reverse(keyList);
            for(Long exportId : keyList) {
                 if (count > limit) {
                     break;
                 }
                ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);
                if(!needChildExports && isChildExport(exportDetails.get(exportId))) {
                    continue;
                }
                if (exportStatusUpdater.getUserId() != 0) {
                    if (exportStatusUpdater.getUserId() == userId) {
                        map.put(exportId, exportDetails.get(exportId));
                        count++;
                    }
                }
            }
            return map;
        }
    }

    /**
     * Reads the IS_CHILD_EXPORT flag from the job's parameters; a null job or null parameters
     * count as not a child.
     */
    private static boolean isChildExport(ExportStatusUpdater exportStatusUpdater) {
        if(exportStatusUpdater == null || exportStatusUpdater.getExportParams() == null) {
            return false;
        }
        return exportStatusUpdater.getExportParams().optBoolean("IS_CHILD_EXPORT", false);
    }

    /**
     * True for a non-null job owned by a non-zero user id equal to userId, or for any non-null job
     * when userId is an admin; a job with owner 0 can be removed only by admins.
     */
    private boolean checkForRemoval(ExportStatusUpdater value , Long userId)
    {
        boolean isAdmin = false;
        try 
        {
            isAdmin = UserHandler.isAdmin(userId);
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.INFO, "Exception in checking getting admin", e);
        }
        if(value == null) {
            return false;
        }
        if( (  value.getUserId() != 0 && userId != null && value.getUserId() == userId ) || isAdmin) {
            return true;
        }
        return false;
        
    }
}
