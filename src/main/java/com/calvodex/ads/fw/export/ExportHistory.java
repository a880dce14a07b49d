/*
 * Keeps a bounded, in-memory record of export jobs keyed by export ID, shared through one lazily
 * created instance. Entries stay in insertion order, so reversing the key list yields newest
 * first. Reads and removals apply one ownership rule. The default admin may see or remove any
 * entry; other users only entries whose user ID is nonzero and equal to their own.
 */
package com.calvodex.ads.fw.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHistory {

	private static ExportHistory instance = null;

	private ExportHistory() {

	}

	public static synchronized ExportHistory getInstance() {
		if (instance == null) {
			instance = new ExportHistory();
		}

		return instance;
	}

	/**
	 * Once a 101st export is added, the oldest entry is evicted.
	 */
	private static final int MAXENTRIES = 100;
	// Insertion-ordered map that drops the oldest entry once MAXENTRIES is exceeded
	private final Map<Long, ExportStatusUpdater> exportDetails = Collections
		.synchronizedMap(new LinkedHashMap<Long, ExportStatusUpdater>() {
	
				@Override
				protected boolean removeEldestEntry(final Map.Entry<Long, ExportStatusUpdater> eldest) {
					return size() > MAXENTRIES;
				}
		});

	/**
	 * Re-adding an existing ID replaces its value but keeps its original position, since the map
	 * orders by first insertion.
	 */
	public void add(final Long exportId, final ExportStatusUpdater obj) {
		exportDetails.put(exportId, obj);
	}

	public ExportStatusUpdater get(final Long exportId,Long userID,boolean isAdmin) {
		ExportStatusUpdater details = get(exportId);
		if (details == null) {
			return null;
		}
		if (!isAdmin) {
			// A user ID of 0 marks an entry with no owner, which non-admins never see.
			if (details.getUserId() == 0 || details.getUserId() != userID) {
				return null;
			}else {
				return details;
			}
		}
		return details;
	}

	private ExportStatusUpdater get(final Long exportId) {
		return exportDetails.get(exportId);
	}

	private int length() {
		return exportDetails.size();
	}

	public boolean isEmpty() {
		return exportDetails.isEmpty();
	}
	
	public void remove(final Long exportId,Long userID,boolean isAdmin) {
		// A null or zero ID is ignored, matching the default used by ExportHandler.removeHistory.
		if (exportId == null || exportId == 0l) {
			return;
		}
		if (checkAndRemove(exportId,exportDetails.get(exportId),userID,isAdmin)) {
			exportDetails.remove(exportId);
		}
	}
	
	public void removeAll(Long userID,boolean isAdmin) {
		// Iterating a synchronized map needs its own lock, and iterator.remove deletes entries
		// without a concurrent modification failure.
		synchronized (exportDetails) {
		for (Iterator<Map.Entry<Long, ExportStatusUpdater>> iterator = exportDetails.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<Long, ExportStatusUpdater> entry = iterator.next();
			if (checkAndRemove(entry.getKey(), entry.getValue(), userID, isAdmin)) {
				iterator.remove();
			}
		}
		}
	}
	
	public Map<Long, ExportStatusUpdater> getExportsData(Long userID,long limit,boolean isAdmin) {
		LinkedHashMap<Long, ExportStatusUpdater> map = new LinkedHashMap<>();
		// Count starts at 1, so exactly limit entries are taken: with limit 5 the loop stops when
		// count reaches 6. For non-admins it only advances on the user's own entries, so other
		// users' entries do not use up the limit.
		int count=1;
		if(isAdmin) {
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
		}
		// A non-admin call with no user gets an empty map.
		if (userID == null) {
			return map;
		}
		long requestUser=userID;
		List<Long> keyList = new ArrayList<>(exportDetails.keySet());
		Collections.reverse(keyList);
		for (Long exportId : keyList) {
			if (count>limit) {
				break;
			}
			ExportStatusUpdater statusUpdater = exportDetails.get(exportId);
			if(statusUpdater.getUserId() != 0 && statusUpdater.getUserId()==requestUser) {
				map.put(exportId, exportDetails.get(exportId));
				count++;
			}
		}
		return map;
	}
	
	private boolean checkAndRemove(Long exportId,ExportStatusUpdater value,Long userID,boolean isAdmin) {
		if (value == null) {
			return false;
		}
		// Admins always pass. Non-admins pass only for an existing entry they own.
		if (value.getUserId() == 0l || userID == null || value.getUserId() != userID) {
			if (isAdmin == false) {
				return false;
			}
		}
		return true;
	}
}
