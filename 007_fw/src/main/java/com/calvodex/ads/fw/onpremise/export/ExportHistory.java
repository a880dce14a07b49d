/*
 * Keeps an in-memory, process-wide record of exports, keyed by ids this class issues in increasing
 * order. The record is capped at the most recent 1000 entries. Callers register an export with
 * add, then look it up by id while it runs. remove and removeAll drop entries and delete their
 * output files, but only for the owning user or a default admin. getExportsData lists entries
 * newest first, filtered the same way.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.calvodex.ads.fw.personalize.PersonalizeHandler;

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
    
    private static final Logger LOGGER = Logger.getLogger(ExportHistory.class.getName());
	
	private ExportHistory() {
		
	}
	private static ExportHistory instance = null;

	private final static int MAXENTRIES = 1000;
	/**
	 * The map keeps insertion order, and ids only grow, so the eldest entry is the oldest export.
	 * When the 1001st entry is added, removeEldestEntry returns true and the first one is dropped,
	 * without touching its file.
	 */
	private final Map<Long, ExportStatusUpdater>exportDetails = Collections.synchronizedMap(new LinkedHashMap<Long, ExportStatusUpdater>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, ExportStatusUpdater> eldest) {
			return size() > MAXENTRIES; 
		}
	});
	
	/**
	 * Ids start at 1 because incrementAndGet runs before first use, so 0 is never issued and
	 * remove treats it as no id.
	 */
	private static AtomicLong directExportId = new AtomicLong(0);
	public static synchronized ExportHistory getInstance() {
		if (instance == null) {
			instance = new ExportHistory();
		}
		return instance;
	}
	
	/**
	 * The id is set on the object before it is stored, so the entry's key and its getExportId()
	 * match.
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
	 * If a file name is set, the entry is dropped only after the file at getFilePath() exists and
	 * is deleted. If deletion fails or the file is missing, the entry stays. An entry with no file
	 * name is dropped at once.
	 */
	public void remove(Long exportId, Long userId) {
	    if (exportId == null || exportId == 0) {
	        return;
	    }
		ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);
		if (checkForRemoval(exportStatusUpdater, userId)){
		    String fileName = exportStatusUpdater.getOutputFileName();
		    if(fileName!=null) {
                try {
                    File file = new File(exportStatusUpdater.getFilePath());
                    if(file.exists()) {
                        if (file.delete()) {
                            exportDetails.remove(exportId);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception occurred while deleting {0}", new Object[] {fileName});
    	        }
		    }else {
		        exportDetails.remove(exportId);
		    }
	    }
	}
	
	/**
	 * Matching running or queued exports have their thread interrupted before the file is removed.
	 * Each matching entry is removed through the iterator even when its file could not be deleted.
	 * In that case the result turns false.
	 */
	public boolean removeAll(Long userId) {
		boolean isAlldeleted= true;
		Iterator<Map.Entry<Long, ExportStatusUpdater>> iterator = exportDetails.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<Long, ExportStatusUpdater> entry = iterator.next();
			ExportStatusUpdater exportStatusUpdater = entry.getValue();
			if(checkForRemoval(exportStatusUpdater, userId)) {

				if (exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.SCHEDULED || exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.EXPORTING || exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.CANCELLING) {
					// Exports still queued or running have their worker thread, if one has picked
					// them up, interrupted before the file is removed.
					Thread thread = exportStatusUpdater.getThread();
					if (thread != null) {
						thread.interrupt();
					}
				}
				String fileName = exportStatusUpdater.getOutputFileName();
				if (fileName != null) {
					try {
						File file = new File(exportStatusUpdater.getFilePath());
						if (file.exists()) {
							if (!file.delete()) {
								isAlldeleted = false;
							}
						}
					} catch (Exception e) {
						isAlldeleted = false;
						LOGGER.log(Level.INFO, "Exception occurred while deleting {0}", new Object[] { fileName });
					}
				}
				iterator.remove();
			}
		}
		return isAlldeleted;
	}

	/**
	 * Entries are read newest first by reversing the key order. An admin gets the first limit
	 * entries of all users. Anyone else gets only their own entries, and only matches count toward
	 * the limit. Example: with ids 1 to 5 and a limit of 2, an admin gets 5 and 4.
	 */
	public Map<Long, ExportStatusUpdater> getExportsData(Long userId, long limit) {
		boolean isAdmin = PersonalizeHandler.isDefaultAdmin(userId);
		LinkedHashMap<Long, ExportStatusUpdater> map = new LinkedHashMap<>();
        int count = 1;
        if (isAdmin) {
            List<Long> keyList = new ArrayList<>(exportDetails.keySet());
            Collections.reverse(keyList);
            for (Long exportId : keyList) {
                if (count > limit) {
                   break;
                }
                map.put(exportId, exportDetails.get(exportId));
                count++;
            }
            return map;
        } else {
            if (userId == null) {
                return map;
            }
            List<Long> keyList = new ArrayList<>(exportDetails.keySet());
            Collections.reverse(keyList);
            for (Long exportId : keyList) {
                if (count > limit) {
                    break;
                }
                ExportStatusUpdater exportStatusUpdater = exportDetails.get(exportId);
                // A stored user id of 0 never matches, so such entries are visible only to an
                // admin.
                if (exportStatusUpdater.getUserId() != 0 && exportStatusUpdater.getUserId() == userId) {
                    map.put(exportId, exportDetails.get(exportId));
                    count++;
                }
            }
            return map;
        }
	}
	/**
	 * A default admin may remove any entry. Any other caller may remove only entries whose
	 * non-zero user id equals theirs. A missing entry is never removable.
	 */
	private boolean checkForRemoval(ExportStatusUpdater value, Long userId) {
		boolean isAdmin = PersonalizeHandler.isDefaultAdmin(userId);
		if(value == null) {
			return false;
		}
		if (value.getUserId() != 0 && userId != null && value.getUserId() == userId || isAdmin) {
            return true;
        }
        return false;
	}
}
