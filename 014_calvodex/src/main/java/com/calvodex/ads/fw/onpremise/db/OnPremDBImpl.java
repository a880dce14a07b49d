/*
 * Hands out Persistence beans looked up by name through BeanUtil. Each of the three lookups is
 * cached in its own static field, so later calls return the same object. A true first argument
 * selects the DBSync bean, and the lite bean has its own getter.
 */
package com.calvodex.ads.fw.onpremise.db;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.DBAdapter;

/**
 * To fetch Persistence Objects for On-Prem edition 
 *
 */
public class OnPremDBImpl implements DBAdapter {

	private static Persistence persistence = null;
	private static Persistence persistenceLite = null;
	private static Persistence dbSyncPersistence = null;
	@Override
	public Persistence getPersistenceObject(boolean... isDBSync) throws Exception {
		// Only the first vararg is read, so getPersistenceObject() and getPersistenceObject(false)
		// both fall through to the default bean.
		if (isDBSync.length > 0 && isDBSync[0]) {
			if (dbSyncPersistence != null) {
				return dbSyncPersistence;
			}
			dbSyncPersistence = (Persistence) BeanUtil.lookup("DBSyncPersistence");
			return dbSyncPersistence;
			}
		if (persistence != null) {
		return persistence;
		}
		persistence =(Persistence) BeanUtil.lookup("Persistence");
        return persistence;
	}

	@Override
	public Persistence getPersistenceLiteObject() throws Exception {
		if (persistenceLite != null) {
			return persistenceLite;
		}
		persistenceLite =(Persistence) BeanUtil.lookup("PurePersistenceLite");
		return persistenceLite;
	}
}
