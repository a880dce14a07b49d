package com.calvodex.wsmfw.apf.lock;

/**
 * Contract shared by the in-process and Redis lock implementations; callers holding the same key
 * run their actions one at a time.
 */
public interface APFLockInterface {
    /**
     * Function to synchronize any action passed in sync here.
     * Any code that has to be run in synchronized mode can be 
     * passed in action via passing a lambda . 
     * For example, if some code has to be run in synchronized mode :
     *      do something
     *      do something
     *       
     *      do something
     *      
     *  Just wrap this code inside a lambda and pass the lambda in sync :
     *      String lockKey = "SOME_LOCK_KEY";
     *      APFLock.synchronize( lockKey , () -> {
     *                             //do something
     *                             //do something
     *                       });  
     * 
     * @param lockKey -> String key for locking
     * @param action  -> any action which has to be run in synchronized mode
     * @throws Exception
     */
    public void synchronize(
        String lockKey, 
        APFLockAction action
    ) throws Exception;

    /**
     * Function to synchronize any action passed in sync here.
     * Any code that has to be run in synchronized mode can be 
     * passed in action via passing a lambda . 
     * For example, if some code has to be run in synchronized mode :
     *      do something
     *      do something
     *       
     *      do something
     *      
     *  Just wrap this code inside a lambda and pass the lambda in sync :
     *      String lockKey = "SOME_LOCK_KEY";
     *      APFLock.synchronize( lockKey , () -> {
     *                             //do something
     *                             //do something
     *                       });  
     * 
     * @param lockKey -> String key for locking
     * @param action  -> any action which has to be run in synchronized mode
     * @param timeOutInMillis -> lock time out in millis
     * @throws Exception
     */
    public void synchronize(
        String lockKey, 
        APFLockAction action,
        Long timeOutInMillis
    ) throws Exception;

    /**
     * Function to synchronize any action passed in sync here, and return the result of the action
     * Any code that has to be run in synchronized mode can be 
     * passed in action via passing a lambda . 
     * For example, if some code has to be run in synchronized mode :
     *      do something
     *      do something
     *       
     *      do something
     *      
     *  Just wrap this code inside a lambda and pass the lambda in sync :
     *      String lockKey = "SOME_LOCK_KEY";
     *      APFLock.synchronizeAndReturn( lockKey , () -> {
     *                             //do something
     *                             //do something
     *                       });  
     * 
     * @param lockKey -> String key for locking
     * @param action  -> any action which has to be run in synchronized mode
     * @throws Exception
     */
    public <R> R synchronizeAndReturn(
        String lockKey, 
        APFLockActionWithReturn<R> action
    ) throws Exception;

    /**
     * Function to synchronize any action passed in sync here, and return the result of the action
     * Any code that has to be run in synchronized mode can be 
     * passed in action via passing a lambda . 
     * For example, if some code has to be run in synchronized mode :
     *      do something
     *      do something
     *       
     *      do something
     *      
     *  Just wrap this code inside a lambda and pass the lambda in sync :
     *      String lockKey = "SOME_LOCK_KEY";
     *      APFLock.synchronizeAndReturn( lockKey , () -> {
     *                             //do something
     *                             //do something
     *                       });  
     * 
     * @param lockKey -> String key for locking
     * @param action  -> any action which has to be run in synchronized mode
     * @param timeOutInMillis -> lock time out in millis
     * @throws Exception
     */
    public <R> R synchronizeAndReturn(
        String lockKey, 
        APFLockActionWithReturn<R> action,
        Long timeOutInMillis
    ) throws Exception;
}
