/*
 * Hands out the platform's database service beans, looking each one up by name through BeanUtil
 * and keeping it after the first successful lookup. A lookup that throws is logged or printed and
 * yields null. The lookup is tried again on the next call.
 */
package com.calvodex.ads.fw.onpremise.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.ads.fw.common.db.ADSRelationalAPI;
import com.calvodex.ads.fw.common.db.DBAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremDBImpl implements DBAdapter{
	
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * These static fields are shared by every instance and filled lazily. A field stays null until
	 * a lookup succeeds.
	 */
	private static Persistence persistence = null;
	private static Persistence persistenceLite = null;
	private static Persistence dbSyncPersistence = null;
	private static CustomViewManager customViewManager = null;
	private static ReadOnlyPersistence cachedPersistence = null;
	
	@Override
	public Persistence getPersistenceObject(boolean... flags) {
		// A true first flag asks for the DBSync bean. If that lookup throws, the method falls
		// through and returns the regular Persistence bean, so callers cannot tell which one they
		// got.
		if(flags.length > 0 && flags[0]) {
			if (dbSyncPersistence != null) {
				return dbSyncPersistence;
			}
			try {
				dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
				return dbSyncPersistence;
			} catch (Exception e) {
				out.log(Level.INFO, " ", e);
			}
		}
		if (persistence != null) {
			return persistence;
		}
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
			return persistence;
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
			return null;
		}
	}

	@Override
	public Persistence getPersistenceLiteObject() {
		if (persistenceLite != null) {
			return persistenceLite;
		}
		try {
			persistenceLite = (Persistence) BeanUtil.lookup("PurePersistenceLite");
			return persistenceLite;
		} catch (Exception me) {
			me.printStackTrace();
			return null;
		}
	}

	@Override
	public CustomViewManager getCustomViewManager() {
		if (customViewManager != null) {
			return customViewManager;
		}
		try {
			customViewManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			return customViewManager;
		} catch (Exception cve) {
			cve.printStackTrace();
			return null;
		}
	}

	@Override
	public ReadOnlyPersistence getCachedReadPersistence() {
		if (cachedPersistence != null) {
			return cachedPersistence;
		} else {
			try {
				cachedPersistence = (ReadOnlyPersistence) BeanUtil.lookup("PureCachedPersistence");
				return cachedPersistence;
			} catch (Exception me) {
				out.log(Level.SEVERE, "Exception while getting cached persistence", me);
				return null;
			}
		}
	}

	@Override
	public Persistence getCachedWritePersistence() {
		// Writes go through the same regular Persistence bean that getPersistenceObject() returns
		// with no flags.
		return getPersistenceObject();
	}
	
	@Override
	public RelationalAPI getRelationalApi() {
		try {
			// Unlike the other beans, this one is looked up again on every call. It yields a
			// contextual API, not the bean itself.
			ADSRelationalAPI relationalAPI = (ADSRelationalAPI) BeanUtil.lookup("ADSRelationalAPI");
			return relationalAPI.getContextualApi();
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
			return null;
		}
	}

}
