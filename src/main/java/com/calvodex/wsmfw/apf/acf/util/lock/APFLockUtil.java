/*
 * Static helpers that hand locking, unlocking and running an action under a lock to the lock
 * implementation registered in the ObjectFactory, which is looked up again on every call.
 */
package com.calvodex.wsmfw.apf.acf.util.lock;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.lock.APFLockAction;
import com.calvodex.wsmfw.apf.acf.interfaces.lock.APFLockInterface;

public class APFLockUtil {

    public static boolean lock(final String lockKey) throws Exception {

        final APFLockInterface impl = (APFLockInterface) ObjectFactory.getInstance().getImpl("APF_LOCK_IMPL");
        return impl.lock(lockKey);
    }

    public static void unlock(final String lockKey) throws Exception {

        final APFLockInterface impl = (APFLockInterface) ObjectFactory.getInstance().getImpl("APF_LOCK_IMPL");
        impl.unlock(lockKey);
    }

    /**
     * The key and action pass straight to the implementation, which decides how the action runs
     * under the lock; any exception reaches the caller.
     */
    public static void synchronize(final String lockKey, final APFLockAction lockAction) throws Exception {

        final APFLockInterface impl = (APFLockInterface) ObjectFactory.getInstance().getImpl("APF_LOCK_IMPL");
        impl.synchronize(lockKey, lockAction);
    }
}
