/*
 * Reads and writes log type data through the persistence object, and after each write clears the
 * field adapter's cache so per-user field selections are reloaded. It also keeps one static JSON
 * of log type vs field details, built on the first getLogTypeFieldDetails call and reset by
 * clearLogTypeFieldDetailsCache, which OnPremFieldImpl calls on every field reload. The field
 * adapter and user id are looked up lazily and kept per instance.
 */
package com.calvodex.ads.fw.onpremise.search;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.search.adapters.FieldAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogTypeCacheAdapter;
import com.calvodex.ads.fw.common.search.handlers.FieldSelectionHandler;
import com.calvodex.ads.fw.common.search.util.FieldSelectionUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremLogtypeImpl implements LogTypeCacheAdapter {

    private Long userID = null;
    private FieldAdapter fieldImpl = null;

	private static JSONObject logTypeFieldDetails = null;
	private static final Logger LOGGER = Logger.getLogger(FieldSelectionHandler.class.getName());

    
    /**
     * If the lookup fails the error is logged and null returned; since the field stays null, the
     * next call retries.
     */
    private FieldAdapter getFieldImpl() {
        try {
            if(fieldImpl == null) {
                fieldImpl = ((FieldAdapter)ObjectFactory.getInstance().getImpl("LOGTYPE_FIELD_IMPL", true));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting fieldImpl : ", e);
        }

        return fieldImpl;
    }
    
	private long getUserId() {
		try {
			if (userID == null) {
				userID = ObjectFactory.getInstance().getUserAdapter().getUserId();
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting UserId : ", e);
		}
		return userID;
	}
	
	/**
	 * Calls clearCache rather than Repopulate, so entries for all users are dropped and reloaded
	 * on demand. Failures are only logged, so a write that already succeeded is not reported as
	 * failed.
	 */
	private void repopulate() {
		try {
            FieldAdapter fieldAdapter = getFieldImpl();
            
            if(fieldAdapter != null) {
                fieldAdapter.clearCache();
            }
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while repopulating : ", e);
		}
	}

    @Override
    public DataObject getWritableDataObject(SelectQuery selectQuery) throws Exception {
        // Same call as getDataObject; no separate writable copy is made here.
        return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
    }
    
	@Override
	public DataObject getDataObject(SelectQuery selectQuery) throws Exception {
		return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
	}
	
	@Override
	public DataObject update(DataObject dataObject) throws Exception {
		DataObject updatedDo = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);
		// Runs only after the write returns without throwing.
		repopulate();
		return updatedDo;
	}
	
	@Override
	public void update(UpdateQuery query) throws Exception {
		ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(query);
		repopulate();
	}
	
	@Override
	public void delete(Criteria criteria) throws Exception {
		ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().delete(criteria);
		repopulate();
	}
	
	/**
     * Returns the cached log type vs fields details, formatting them from the
     * given DataObject when not yet cached.
     * @param  logTypeFieldDO DataObject
     * @return JSONObject formatted log type vs fields details.
     * @throws Exception
     */
	@Override
	public JSONObject getLogTypeFieldDetails(DataObject logTypeFieldDO) throws Exception {
		// Filled once and reused until cleared: a later call with a different DataObject still
		// gets the first result.
		if(logTypeFieldDetails == null) {
			logTypeFieldDetails = FieldSelectionUtil.getFormattedLogTypeVsFields(logTypeFieldDO);
		}
        return logTypeFieldDetails;
	}
	
	/**
     * Sets LogTypeFieldDetails
     * @param  logTypeFieldDetails JSONObject formatted log type vs fields details
     */
	@Override
	public void setLogTypeFieldDetails(JSONObject logTypeFieldDetails) {
		// Replaces the shared value for all instances; passing null has the same effect as
		// clearLogTypeFieldDetailsCache.
		OnPremLogtypeImpl.logTypeFieldDetails = logTypeFieldDetails;
	}
	
	public static void clearLogTypeFieldDetailsCache() {
		OnPremLogtypeImpl.logTypeFieldDetails = null;
	}
}
