// Stand-in for the host's persistence layer: one transaction on the in-memory RowStore. It is a
// javax and a jakarta transaction at once, as the product's code uses both forms.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAResource;

public final class StoreTransaction implements javax.transaction.Transaction, jakarta.transaction.Transaction {

    final RowStore.Journal journal;
    private int status = javax.transaction.Status.STATUS_ACTIVE;
    private final List<Object> synchronizations = new ArrayList<>();

    StoreTransaction(RowStore.Journal journal) {
        this.journal = journal;
    }

    private boolean isCurrent() {
        return RowStore.getInstance().current() == journal;
    }

    private void end(boolean commit) {
        if (!isCurrent()) {
            throw new IllegalStateException("The transaction is not the calling thread's");
        }
        StoreTransactionManager.forget(this);
        if (commit && status == javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
            commit = false;
        }
        for (Object s : synchronizations) {
            if (s instanceof javax.transaction.Synchronization) {
                ((javax.transaction.Synchronization) s).beforeCompletion();
            } else {
                ((jakarta.transaction.Synchronization) s).beforeCompletion();
            }
        }
        if (commit) {
            RowStore.getInstance().commit();
            status = javax.transaction.Status.STATUS_COMMITTED;
        } else {
            RowStore.getInstance().rollback();
            status = javax.transaction.Status.STATUS_ROLLEDBACK;
        }
        for (Object s : synchronizations) {
            if (s instanceof javax.transaction.Synchronization) {
                ((javax.transaction.Synchronization) s).afterCompletion(status);
            } else {
                ((jakarta.transaction.Synchronization) s).afterCompletion(status);
            }
        }
    }

    /** Keeps the writes; a transaction marked for rollback is rolled back instead. */
    @Override
    public void commit() {
        boolean rollbackOnly = status == javax.transaction.Status.STATUS_MARKED_ROLLBACK;
        end(true);
        if (rollbackOnly) {
            // Here a commit of a transaction marked for rollback rolls it back and throws
            // IllegalStateException, where JTA's commit throws RollbackException.
            throw new IllegalStateException("The transaction was marked for rollback and has been rolled back");
        }
    }

    @Override
    public void rollback() {
        end(false);
    }

    @Override
    public void setRollbackOnly() {
        status = javax.transaction.Status.STATUS_MARKED_ROLLBACK;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /** The store takes part in no XA protocol. */
    @Override
    public boolean enlistResource(XAResource xaResource) {
        return false;
    }

    @Override
    public boolean delistResource(XAResource xaResource, int flag) {
        return false;
    }

    @Override
    public void registerSynchronization(javax.transaction.Synchronization synchronization) {
        synchronizations.add(synchronization);
    }

    @Override
    public void registerSynchronization(jakarta.transaction.Synchronization synchronization) {
        synchronizations.add(synchronization);
    }
}
