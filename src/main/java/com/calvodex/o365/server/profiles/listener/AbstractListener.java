package com.calvodex.o365.server.profiles.listener;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.logforward.LogForwardListener;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.profiles.ProfilesTaskInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * Base of the threads that collect audit data for profiles. It keeps, per Microsoft 365 account,
 * the profiles waiting to be collected and the profiles whose data is being collected, and gives
 * the collector its store (DB queue, Elasticsearch indexer, value handler) and row ids.
 */
public abstract class AbstractListener extends Thread implements ProfilesTaskInterface {

	protected static final Logger logger = Logger.getLogger("O365Logger");

	/** Account id to the ids of its profiles queued (or running) for collection. */
	private static final HashMap<Long, HashSet<Long>> profilesInQueue = new HashMap<>();
	/** Account id to the ids of its profiles whose data is being collected. */
	private static final HashMap<Long, HashSet<Long>> profilesCollectingData = new HashMap<>();

	protected JSONObject auditProps = null;
	protected ProfileJob profileJob = null;
	protected DataHandler dataHandler = null;
	protected DBQueue queue = null;
	protected ESIndexer esIndexer = null;
	protected LogForwardListener logForwardThread = null;
	/** Values the value handler may need for every row, such as O365_ACCOUNT_ID. */
	protected JSONObject cacheDetails = new JSONObject();
	protected List dataList = null;
	protected List dbTables = null;

	/** Stores one collected record. */
	public abstract void updateData(JSONObject data);

	/** Ends the collection: flushes what is left, records the outcome and completes the job. */
	public abstract void completeAudit(Exception ex);

	/** State of the collecting thread. */
	public abstract Thread.State getThreadState();

	@Override
	public void setProfileJob(ProfileJob profileJob) {
		this.profileJob = profileJob;
	}

	public static HashMap<Long, HashSet<Long>> getProfilesInQueue() {
		return profilesInQueue;
	}

	public static HashMap<Long, HashSet<Long>> getProfilesCollectingData() {
		return profilesCollectingData;
	}

	/** Queues a profile of an account; false when it is already queued. */
	public static boolean addAccountProfileQueue(Long accountId, Long profileId) {
		synchronized (profilesInQueue) {
			return profilesInQueue.computeIfAbsent(accountId, id -> new HashSet<>()).add(profileId);
		}
	}

	public static void removeAccountProfileQueue(Long accountId, Long profileId) {
		synchronized (profilesInQueue) {
			remove(profilesInQueue, accountId, profileId);
		}
	}

	/** Unmarks a profile of an account as collecting. */
	public static void removeAccountProfileCollecting(Long accountId, Long profileId) {
		synchronized (profilesCollectingData) {
			remove(profilesCollectingData, accountId, profileId);
		}
	}

	/** True while any profile's data is being collected. */
	public static boolean isAuditCollectingData() {
		synchronized (profilesCollectingData) {
			for (HashSet<Long> profiles : profilesCollectingData.values()) {
				if (!profiles.isEmpty()) {
					return true;
				}
			}
			return false;
		}
	}

	/** True while data of a profile of the account is being collected. */
	public static boolean isAuditDataCollectingForAccount(Long accountId) {
		synchronized (profilesCollectingData) {
			HashSet<Long> profiles = profilesCollectingData.get(accountId);
			return profiles != null && !profiles.isEmpty();
		}
	}

	/** Marks this listener's profile (auditProps O365_ACCOUNT_ID, PROFILE_ID) as collecting. */
	protected void addRunningAudit() {
		try {
			Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
			Long profileId = auditProps.getLong("PROFILE_ID");
			synchronized (profilesCollectingData) {
				profilesCollectingData.computeIfAbsent(accountId, id -> new HashSet<>()).add(profileId);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to mark the profile as collecting", e);
		}
	}

	protected void removeRunningAudit() {
		try {
			Long accountId = auditProps.getLong("O365_ACCOUNT_ID");
			Long profileId = auditProps.getLong("PROFILE_ID");
			synchronized (profilesCollectingData) {
				remove(profilesCollectingData, accountId, profileId);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Unable to unmark the collecting profile", e);
		}
	}

	/** Hands one collected record to the log forwarder. */
	protected void forwardLogs(JSONObject data) {
		LogForwardListener.addToQueue(data);
	}

	/** Where the profile's rows are written: Elasticsearch when enabled, else the database. */
	protected DBTableUpdater getProfileTableUpdater() {
		return ProductHandler.isESEnabled ? new ESDataUpdater() : new DefaultDBUpdater();
	}

	/**
	 * Indexes rows of a table into Elasticsearch through this listener's indexer.
	 *
	 * @deprecated the rows go through the table's updater (getProfileTableUpdater) instead.
	 */
	@Deprecated
	protected void addESData(DBTable table, Hashtable<Object, DBTable.DBTableRow> rowsMap) {
		new ESDataUpdater(esIndexer).addOrUpdate(table, rowsMap);
	}

	/**
	 * The key of a record in its table: the SHA-256 of the unique attributes when there are
	 * several (or when the key is a HASH_ID), the one unique attribute's value, or else the value of
	 * the attribute mapped to the key column.
	 */
	protected Object getUniqueId(JSONObject data, JSONObject tableDetails, String pkColumn, String tableName) {
		try {
			ArrayList<String> uniqueAttribs = (ArrayList<String>) tableDetails.opt("UNIQUE_ATTRIBUTES");
			if (uniqueAttribs != null && uniqueAttribs.size() > 1) {
				StringBuilder id = new StringBuilder();
				for (String attrib : uniqueAttribs) {
					id.append(data.opt(attrib));
				}
				return DigestUtils.sha256Hex(id.toString());
			}
			if (uniqueAttribs != null && uniqueAttribs.size() == 1) {
				Object value = data.opt(uniqueAttribs.get(0));
				return "HASH_ID".equalsIgnoreCase(pkColumn) ? DigestUtils.sha256Hex(String.valueOf(value)) : value;
			}
			JSONObject columns = tableDetails.optJSONObject("COLUMN_DETAILS");
			String attrib = columns != null ? columns.optString(pkColumn, null) : null;
			return attrib != null ? data.opt(attrib) : null;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to make the row id for " + tableName, e);
			return null;
		}
	}

	private static void remove(HashMap<Long, HashSet<Long>> map, Long accountId, Long profileId) {
		HashSet<Long> profiles = map.get(accountId);
		if (profiles != null) {
			profiles.remove(profileId);
			if (profiles.isEmpty()) {
				map.remove(accountId);
			}
		}
	}
}
