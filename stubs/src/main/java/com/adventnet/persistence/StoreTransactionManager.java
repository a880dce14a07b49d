// Stand-in for the host's persistence layer: the transaction manager of DataAccess. A thread's
// transaction holds back nothing from other threads; what it gives is rollback: the tables it wrote
// are put back as they were when it began. It is a javax and a jakarta transaction manager at
// once, as the product's code uses both forms.
package com.adventnet.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StoreTransactionManager
        implements javax.transaction.TransactionManager, jakarta.transaction.TransactionManager {

    static final StoreTransactionManager INSTANCE = new StoreTransactionManager();

    private static final Map<RowStore.Journal, StoreTransaction> TRANSACTIONS = new ConcurrentHashMap<>();

    private StoreTransactionManager() {
    }

    static void forget(StoreTransaction t) {
        TRANSACTIONS.remove(t.journal);
    }

    private static RowStore store() {
        return RowStore.getInstance();
    }

    @Override
    public void begin() {
        store().begin();
        RowStore.Journal j = store().current();
        TRANSACTIONS.put(j, new StoreTransaction(j));
    }

    private static StoreTransaction current() {
        RowStore.Journal j = store().current();
        if (j == null) {
            throw new IllegalStateException("The thread has no transaction");
        }
        return TRANSACTIONS.get(j);
    }

    @Override
    public void commit() {
        current().commit();
    }

    @Override
    public void rollback() {
        current().rollback();
    }

    @Override
    public void setRollbackOnly() {
        current().setRollbackOnly();
    }

    @Override
    public int getStatus() {
        RowStore.Journal j = store().current();
        return j == null ? javax.transaction.Status.STATUS_NO_TRANSACTION : TRANSACTIONS.get(j).getStatus();
    }

    /** The transaction of the calling thread, or null. */
    @Override
    public StoreTransaction getTransaction() {
        RowStore.Journal j = store().current();
        return j == null ? null : TRANSACTIONS.get(j);
    }

    /** Transactions here do not time out. */
    @Override
    public void setTransactionTimeout(int seconds) {
    }

    /** Detaches the thread's transaction and returns it (null when it has none). */
    @Override
    public StoreTransaction suspend() {
        StoreTransaction t = getTransaction();
        store().suspend();
        return t;
    }

    @Override
    public void resume(javax.transaction.Transaction transaction) {
        resumeStore(transaction);
    }

    @Override
    public void resume(jakarta.transaction.Transaction transaction) {
        resumeStore(transaction);
    }

    private static void resumeStore(Object transaction) {
        if (transaction == null) {
            return;
        }
        if (!(transaction instanceof StoreTransaction)) {
            // A transaction of another manager gives IllegalArgumentException in this stub, where
            // JTA's resume throws InvalidTransactionException.
            throw new IllegalArgumentException("Not a transaction of this manager: " + transaction);
        }
        store().resume(((StoreTransaction) transaction).journal);
    }
}
