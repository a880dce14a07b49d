/*
 * Sends log type reads and writes to the persistence layer. After each write it reloads the
 * current user's field selection through the FieldAdapter, and that reload also clears the static
 * field details cache kept here. The user id and FieldAdapter are looked up lazily and kept per
 * instance. The field details JSON is built on first request and shared by all instances until it
 * is cleared or replaced.
 */
package com.calvodex.ads.fw.onpremise.search;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.handlers.FieldSelectionHandler;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremLogtypeImpl implements LogTypeCacheAdapter {
	
	private Long userID = null;
	private FieldAdapter fieldImpl = null;
	private static JSONObject logTypeFieldDetails = null;
	private static final Logger LOGGER = Logger.getLogger(FieldSelectionHandler.class.getName());
	
	private FieldAdapter getFieldImpl() {
		try {
			// The field stays null when lookup fails, so the next call tries again.
			if(this.fieldImpl == null) {
				this.fieldImpl = (FieldAdapter) ObjectFactory.getInstance().getImpl("LOGTYPE_FIELD_IMPL", true);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting fieldImpl : ", e);
		}
		return this.fieldImpl;
	}
	
	private long getUserId() {
		try {
			// Cached after the first successful lookup, so the user is fixed for the life of this
			// instance.
			if(this.userID == null)
				this.userID = ObjectFactory.getInstance().getUserAdapter().getUserId();
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting UserId : ", e);
		}
		return this.userID;
	}
	
	/**
	 * Failures are logged and not rethrown, so a completed database write is not reported as
	 * failed when the cache reload breaks.
	 */
	private void repopulate() {
		try {
			FieldAdapter fieldAdapter = getFieldImpl();
			Long userId = getUserId();
			if(fieldAdapter != null && userId != null) {
				fieldAdapter.Repopulate(userId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while repopulating : ", e);
		}
	}
	
	@Override
	public DataObject getDataObject(SelectQuery selectQuery) throws Exception {
		return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
	}

	@Override
	public void update(DataObject dataObject) throws Exception {
		ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);
		// Repopulate runs only after the write has succeeded, so the reload reads the new data.
		repopulate();
	}

	@Override
	public void update(UpdateQuery updateQuery) throws Exception {
		ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(updateQuery);
		repopulate();
	}

	@Override
	public void delete(Criteria criteria) throws Exception {
		ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().delete(criteria);
		repopulate();
	}

	@Override
	public JSONObject getLogTypeFieldDetails(DataObject logTypeFieldDetailsDO) throws Exception {
		// Once built, the cached JSON is returned and any DataObject passed later is ignored,
		// until clearLogTypeFieldDetailsCache or setLogTypeFieldDetails replaces it.
		if(logTypeFieldDetails == null) {
			logTypeFieldDetails = SearchUtil.getFormattedLogTypeVsFields(logTypeFieldDetailsDO);
		}
		return logTypeFieldDetails;
	}

	@Override
	public void setLogTypeFieldDetails(JSONObject logTypeVsFieldDetails) {
		OnPremLogtypeImpl.logTypeFieldDetails = logTypeVsFieldDetails;
	}
	
	/**
	 * Called from OnPremFieldImpl.populateFields after each reload, so the next
	 * getLogTypeFieldDetails rebuilds from fresh data.
	 */
	public static void clearLogTypeFieldDetailsCache() {
		logTypeFieldDetails = null;
	}
}
