/*
 * Runs caller-supplied callbacks under one of four propagation rules, using the transaction
 * manager returned by DataAccess. Both public entry points funnel into
 * executeTransactionAndReturn; the void form is wrapped in a lambda that returns null. That method
 * picks a private strategy, and those strategies combine the begin, commit, rollback, suspend and
 * resume helpers. Any transaction suspended on entry is resumed in a finally block, so the
 * caller's context is restored whether the callback succeeds or throws.
 */
package com.calvodex.ads.fw.common.transactionManager;

import com.adventnet.persistence.DataAccess;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSDBTransactionManager {

    /**
     * REQUIRES joins a current transaction or starts one; REQUIRES_NEW always runs in its own;
     * SUPPORT runs as is; NOT_SUPPORT runs with any current transaction suspended.
     */
    public enum Propagation {
        REQUIRES,
        REQUIRES_NEW,
        SUPPORT,
        NOT_SUPPORT
    }

    private final static Logger LOGGER = Logger.getLogger(ADSDBTransactionManager.class.getName());

    /**
     * Dispatches on propagation; the default branch is not reached for the four constants, and a
     * null propagation fails in the switch itself with a NullPointerException.
     */
    public static <R> R executeTransactionAndReturn(Propagation propagation, ADSDBTransactionAndReturnInterface<R> provider) throws Exception {
        switch (propagation) {
            case REQUIRES:
                return executeTransactionLevelRequires(provider);
            case REQUIRES_NEW:
                return executeTransactionLevelRequiresNew(provider);
            case SUPPORT:
                return executeTransactionLevelSupport(provider);
            case NOT_SUPPORT:
                return executeTransactionNotLevelSupport(provider);
            default:
                throw new Exception("Invalid isolation level :: " + propagation.name());
        }
    }

    /**
     * Suspends only when a transaction is present, so the callback runs with no transaction either
     * way and the original one is resumed afterwards.
     */
    private static <R> R executeTransactionNotLevelSupport(ADSDBTransactionAndReturnInterface<R> provider) throws Exception {
        Object previousTransaction = DataAccess.getTransactionManager().getTransaction();

        if (previousTransaction == null) {
            return provider.executeTransactionAndReturn();
        } else {
            Object oldTransaction = null;
            try {
                oldTransaction = suspendTransaction();
                return provider.executeTransactionAndReturn();
            } finally {
                resumeTransaction(oldTransaction);
            }
        }
    }

    /**
     * Runs the callback in whatever context exists, leaving commit or rollback to whoever owns any
     * current transaction.
     */
    private static <R> R executeTransactionLevelSupport(ADSDBTransactionAndReturnInterface<R> pro) throws Exception {
        return pro.executeTransactionAndReturn();
    }

    /**
     * Suspending before begin keeps the new transaction separate from the caller's; commit runs
     * only after the callback returns, and a suspend result of null makes the final resume a
     * no-op.
     */
    private static <R> R executeTransactionLevelRequiresNew(ADSDBTransactionAndReturnInterface<R> provider) throws Exception {
        Object oldTransaction = null;
        try {
            oldTransaction = suspendTransaction();
            beginTransaction();
            R returnValue = provider.executeTransactionAndReturn();
            commitTransaction();
            return returnValue;

        } catch (Throwable e) {
            handleTransactionException();
            throw(e);
        } finally {
            resumeTransaction(oldTransaction);
        }
    }

    /**
     * With no current transaction this delegates to REQUIRES_NEW, which begins and commits its
     * own; otherwise the callback joins the existing transaction and commits with it.
     */
    private static <R> R executeTransactionLevelRequires(ADSDBTransactionAndReturnInterface<R> transactionInterface) throws Exception {
        Object transaction = DataAccess.getTransactionManager().getTransaction();
        if (transaction == null) {
            return executeTransactionLevelRequiresNew(transactionInterface);
        } else {
            return transactionInterface.executeTransactionAndReturn();
        }
    }

    private static void commitTransaction() throws Exception {
        DataAccess.getTransactionManager().commit();
    }

    private static void beginTransaction() throws Exception {
        DataAccess.getTransactionManager().begin();
    }

    /**
     * A failed rollback is only logged, so the exception that triggered it is the one rethrown to
     * the caller.
     */
    private static void handleTransactionException() {
        try {
            DataAccess.getTransactionManager().rollback();
        } catch (Exception nestedException) {
            LOGGER.log(Level.SEVERE, "Cannot rollback transaction", nestedException);
        }
    }

    public static void executeTransaction(Propagation propagation, ADSDBTransactionInterface transactionInterface) throws Exception {
        executeTransactionAndReturn(propagation, () -> {
            transactionInterface.executeTransaction();
            return null;
        });
    }
    
    /**
     * The returned object is the handle later passed to resumeTransaction.
     */
    private static Object suspendTransaction() throws Exception {
        try {
            return DataAccess.getTransactionManager().suspend();
        } catch (Exception e) {
            throw new Exception("Couldn't suspend transaction" + e.getMessage());
        }
    }
    
    /**
     * Null means nothing was suspended. Otherwise the first public method named resume taking one
     * parameter is invoked with the handle; if none is found, or reflection fails, the error is
     * wrapped with its cause.
     */
    private static void resumeTransaction(Object oldTransaction) throws Exception {
        if (oldTransaction == null) {
            return;
        }

        try {
            // resume is looked up reflectively on the concrete transaction manager
            Object tm = DataAccess.getTransactionManager();
            Method resumeMethod = null;
            for (Method method : tm.getClass().getMethods()) {
                if ("resume".equals(method.getName()) && method.getParameterCount() == 1) {
                    resumeMethod = method;
                    resumeMethod.setAccessible(true);
                    break;
                }
            }

            if (resumeMethod != null) {
                resumeMethod.invoke(tm, oldTransaction);
            } else {
                throw new NoSuchMethodException("TransactionManager.resume");
            }
        } catch (Exception e) {
            throw new Exception("Couldn't resume transaction", e);
        }
    }
}
