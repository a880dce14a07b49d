package com.calvodex.wsmfw.apf.acf.sas.lock;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.sas.lock.RedisLock;
import com.calvodex.wsmfw.apf.acf.interfaces.lock.APFLockAction;
import com.calvodex.wsmfw.apf.acf.interfaces.lock.APFLockInterface;

public class APFLockImpl implements APFLockInterface{

	/**
	 * 420000 ms = 7 minutes, the timeout passed to RedisLock.synchronize.
	 */
	private static final Long TIMEOUT_7_MINUTE = 420000L ;

	/**
	 * setnx on the key
	 *
	 * @param lockKey
	 * @return true if the lock was acquired
	 * */
	@Override
	public boolean lock(String lockKey){
		Long putNxResponse = CacheHandler.putNx(lockKey, Boolean.TRUE.toString(), true);
		// putNx returns 1 only when the key was newly set; any other value means another holder
		// already has it.
		return putNxResponse == 1L;
	}

	/**
	 * unlocks the key
	 * @param lockKey
	 */
	@Override
	public void unlock(String lockKey) {
		// Deletes the key whoever set it; callers must only unlock a lock they hold.
		CacheHandler.removeCache(lockKey,true);
	}

	/**
	 * lock and unlocks the key
	 * @param key
	 * @param action it takes lambda runnable method and will throw Exception
	 * @throws Exception
	 */
	@Override
	public void synchronize(String key, APFLockAction action) throws Exception {
		// Runs the action under a Redis lock on key with the 7 minute timeout.
		RedisLock.synchronize(key, () -> action.run(),TIMEOUT_7_MINUTE);
	}
}
