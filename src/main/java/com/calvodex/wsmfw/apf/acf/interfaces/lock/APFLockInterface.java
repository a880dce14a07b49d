package com.calvodex.wsmfw.apf.acf.interfaces.lock;

/**
 * Locks are identified by name. unlock and synchronize take the same name that lock was given.
 */
public interface APFLockInterface {
    /**
     * <p>
     *
     * @param lock Lock name
     * @return
     */
    public boolean lock(String lock);

    /**
     * <p>
     *
     * @param lock Lock name
     */
    public void unlock(String lock);

    /**
     * <p>
     *
     * @param lock         Lock name
     * @param lockCallBack This function accepts the operation to be perform synchronously
     */
    public void synchronize(String lock, APFLockAction lockCallBack) throws Exception;
}
