/*
 * Runs a callback under one of four propagation modes, using the JTA transaction manager that
 * DataAccess exposes. REQUIRES joins a current transaction or otherwise behaves as REQUIRES_NEW.
 * REQUIRES_NEW suspends any current transaction, runs the callback in a fresh one that is
 * committed on success or rolled back on any throwable, then resumes the old one. SUPPORT runs the
 * callback as it is, and NOT_SUPPORT runs it with any current transaction suspended.
 * executeTransaction is the void variant built on executeTransactionAndReturn.
 */
package com.calvodex.wsmfw.apf.transaction;

import com.adventnet.persistence.DataAccess;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class APFDBTransactionManager {

    public enum Propagation {
        REQUIRES,
        REQUIRES_NEW,
        SUPPORT,
        NOT_SUPPORT
    }

    private static final Logger LOGGER = Logger.getLogger(APFDBTransactionManager.class.getName());

    /**
     * All four constants have a case, so the default branch is reached by none of them; a null
     * propagation makes the switch throw NullPointerException.
     */
    public static <R> R executeTransactionAndReturn(Propagation propagation, APFDBTransactionAndReturnInterface<R> transactionInterface) throws Exception {
        switch (propagation) {
            case REQUIRES:
                return executeTransactionLevelRequires(transactionInterface);
            case REQUIRES_NEW:
                return executeTransactionLevelRequiresNew(transactionInterface);
            case SUPPORT:
                return executeTransactionLevelSupport(transactionInterface);
            case NOT_SUPPORT:
                return executeTransactionNotLevelSupport(transactionInterface);
            default:
                throw new APFException("Invalid isolation level :: " + propagation.name());
        }
    }

    /**
     * Without a current transaction the callback runs directly. Otherwise the transaction is
     * suspended, and it is resumed in finally, so the caller's transaction is restored even when
     * the callback throws.
     */
    private static <R> R executeTransactionNotLevelSupport(
            APFDBTransactionAndReturnInterface<R> transactionInterface) throws Exception {
        TransactionManager transactionManager = DataAccess.getTransactionManager();
        Transaction transaction = transactionManager.getTransaction();
        if (transaction == null) {//If transaction is not present execute transaction directly.
            return transactionInterface.executeTransactionAndReturn();
        }
        else {//if transaction is present, suspend the transaction, execute the transaction and resume transaction.
            Transaction oldTransaction = null;
            try {
                oldTransaction = suspendTransaction();
                return transactionInterface.executeTransactionAndReturn();
            }
            finally {
                resumeTransaction(oldTransaction);
            }
        }
    }

    private static <R> R executeTransactionLevelSupport(
            APFDBTransactionAndReturnInterface<R> transactionInterface) throws Exception {
        return transactionInterface.executeTransactionAndReturn();//executing the transaction.
    }

    /**
     * commitTransaction sits inside the try, so a failing commit also goes to the rollback path.
     * The original throwable is rethrown after the rollback attempt.
     */
    private static <R> R executeTransactionLevelRequiresNew(
            APFDBTransactionAndReturnInterface<R> transactionInterface) throws Exception {
        Transaction oldTransaction = null;
        try {
            // suspend returns null when no transaction is present, and resumeTransaction then does
            // nothing.
            oldTransaction = suspendTransaction();//suspend transaction if present.
            beginTransaction();//begin the transaction.
            R returnValue = transactionInterface.executeTransactionAndReturn();//executing the transaction.
            commitTransaction();//commit the transaction.
            return returnValue;
        }
        catch (Throwable e) {
            handleTransactionException();//rollback the Transaction.
            throw e;
        }
        finally {
            // Runs after the commit or the rollback, so the outer transaction is associated with
            // the thread again only once the inner one has ended.
            resumeTransaction(oldTransaction);//resume the previous transaction.
        }
    }

    /**
     * When a transaction is present the callback joins it, and any exception propagates without a
     * rollback here, leaving that decision to the code that owns the transaction.
     */
    private static <R> R executeTransactionLevelRequires(
            APFDBTransactionAndReturnInterface<R> transactionInterface) throws Exception {
        TransactionManager transactionManager = DataAccess.getTransactionManager();
        Transaction transaction = transactionManager.getTransaction();
        if (transaction != null) {// if transaction is present execute the transaction and return.
            return transactionInterface.executeTransactionAndReturn();
        }
        return executeTransactionLevelRequiresNew(transactionInterface);
    }

    private static void commitTransaction() throws HeuristicRollbackException, SystemException,
                                                  HeuristicMixedException, RollbackException {
        TransactionManager transactionManager = DataAccess.getTransactionManager();
        transactionManager.commit();
    }

    private static void beginTransaction() throws SystemException, NotSupportedException {
        TransactionManager transactionManager = DataAccess.getTransactionManager();
        transactionManager.begin();
    }

    /**
     * A rollback failure is only logged, so the callback's exception stays the one the caller
     * receives.
     */
    private static void handleTransactionException() {
        try {
            TransactionManager transactionManager = DataAccess.getTransactionManager();
            transactionManager.rollback();
        } catch (Exception rollbackException) {
            LOGGER.log(Level.SEVERE, "Cannot rollback transaction", rollbackException);
        }
    }

    /**
     * The wrapped callback returns null, and that result is discarded.
     */
    public static void executeTransaction(Propagation propagation, APFDBTransactionInterface transactionInterface) throws Exception {
        executeTransactionAndReturn(
                propagation,
                () -> {
                    transactionInterface.executeTransaction();
                    return null;
                }
        );
    }

    /**
     * Any failure from the transaction manager's suspend is converted into an APFException.
     */
    private static Transaction suspendTransaction() throws APFException {
        Transaction oldTransaction;
        try {
            oldTransaction = DataAccess.getTransactionManager().suspend();//suspend current transaction.
            return oldTransaction;
        }
        catch (Exception e) {
            throw new APFException("Couldn't suspend transaction" + e.getMessage());
        }
    }

    /**
     * A null argument means nothing was suspended, so there is nothing to resume.
     */
    private static void resumeTransaction(Transaction oldTransaction) throws APFException {
        if (oldTransaction == null) {
            return;
        }
        try {
            DataAccess.getTransactionManager().resume(oldTransaction);//resume the transaction.
        }
        catch (Exception e) {
            throw new APFException("Couldn't resume transaction", e);
        }
    }
}
