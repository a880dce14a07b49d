package com.calvodex.wsmfw.apf.lock;

import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

/**
 * Static facade over one lock implementation chosen once, when the class is first loaded, by
 * product type.
 */
public final class APFLock {

    /**
     * Built during class initialization, so a failure in getInstance surfaces as an initialization
     * error and every later use of this class fails too.
     */
    private static final APFLockInterface LOCK_INTERFACE = getInstance();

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
    public static void synchronize (String lockKey, APFLockAction action) throws Exception {
        // Delegates unchanged; the timeout used is whatever default the chosen implementation
        // applies.
        LOCK_INTERFACE.synchronize(lockKey, action);
    }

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
    public static void synchronize (String lockKey, APFLockAction action, Long timeOutInMillis) throws Exception {
        // The timeout is a boxed Long and is passed through without checks, so the implementation
        // decides how null or negative values behave.
        LOCK_INTERFACE.synchronize(lockKey, action, timeOutInMillis);
    }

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
    public static <R> R synchronizeAndReturn (String lockKey, APFLockActionWithReturn<R> action) throws Exception {
        // Returns whatever the action returns, including null.
        return LOCK_INTERFACE.synchronizeAndReturn(lockKey, action);
    }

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
    public static <R> R synchronizeAndReturn (String lockKey, APFLockActionWithReturn<R> action, Long timeOutInMillis) throws Exception {
        return LOCK_INTERFACE.synchronizeAndReturn(lockKey, action, timeOutInMillis);
    }

    /**
     * Loads the implementation by class name, so neither implementation package is a compile-time
     * dependency of this class.
     */
    private static APFLockInterface getInstance() {
    
        try {
            // Any product type other than SAS falls through to the in-process reentrant lock.
            APFProductType moduleType = APFProductImplHandler.getProductType();
            Class<?> clazz = moduleType == APFProductType.SAS ? Class.forName("com.calvodex.wsmfw.apf.lock.sas.APFRedisLock") :  
                                                                Class.forName("com.calvodex.wsmfw.apf.lock.onpremise.APFReentrantLock");
            // Both implementations need a public no-argument constructor for this reflective call
            // to succeed.
            return (APFLockInterface) clazz.getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            // Wrapped unchecked because a static initializer cannot throw checked exceptions.
            throw new RuntimeException("Failed to create instance object for APFLockInterface", e);
        }
    }
}
