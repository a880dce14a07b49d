/*
 * Hands out long sequence values in batches, with the same flow as the int generator. init stores
 * the database type and creates the ADSSequenceGenBean before super.init, so both are ready for
 * any batch fetch. getNextBatch suspends the caller's transaction, reserves the next batch inside
 * its own begin/commit, and resumes the caller's transaction in a finally block. A reserved batch
 * therefore stays committed even if the caller's work later rolls back.
 */
package com.calvodex.ads.fw.clustering.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceException;

import jakarta.transaction.Transaction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reference class for generating Long sequence
 */
public class LongSequenceGenerator extends com.adventnet.db.persistence.LongSequenceGenerator
{
    protected String dbType = null;
    protected ADSSequenceGenBean adsSequenceGenBean = null;

    @Override
    public void init(String key) throws PersistenceException
    {
        this.dbType = RelationalAPI.getInstance().getDBAdapter().getDBType();
        adsSequenceGenBean = new ADSSequenceGenBean();
        super.init(key);
    }

    protected void getNextBatch() throws PersistenceException
    {
        Logger.getLogger("ADLogger").log(Level.FINEST, "{0} Inside getNextBatch...", this);
        Long[] newState = null;

        Transaction oldTransaction = null;

        try{
            oldTransaction = suspendTransaction();

            try
            {

                DataAccess.getTransactionManager().begin();
                // The bean returns the batch as a two-element array of its first and last value.
                newState = adsSequenceGenBean.getNextBatch(this, this.dbType);

                DataAccess.getTransactionManager().commit();
            }
            catch (Exception ex)
            {
                // Rollback runs only if a transaction is still attached. Its own failure is
                // logged, so the original cause is what gets rethrown.
                try
                {
                    if(DataAccess.getTransactionManager().getTransaction() != null)
                    {
                        DataAccess.getTransactionManager().rollback();
                    }
                }
                catch (Exception e)
                {
                    Logger.getLogger("ADSLogger").log(Level.INFO, "Error while rollback : ", e);
                }
                throw new PersistenceException(ex.getMessage(), ex);
            }
        }finally{
            // This runs whether the fetch succeeded or threw, so the caller always gets its
            // transaction back.
            resumeTransaction(oldTransaction);
        }

        // The array values are used as longs, with no narrowing. For example, [101, 200] gives
        // batchEnd 200 and currVal 100, one below the batch start.
        this.batchEnd = newState[1];
        this.currVal = newState[0] - 1L;

        Logger.getLogger("ADSLogger").log(Level.FINEST, "{0} Returning from getNextBatch...", this);
    }

    private static void resumeTransaction(Transaction oldTx) throws PersistenceException
    {
        // A null means no transaction was active when getNextBatch started.
        if(oldTx != null)
        {
            try
            {
                DataAccess.getTransactionManager().resume(oldTx);
            }
            catch (Exception e)
            {
                Logger.getLogger("ADSLogger").log(Level.WARNING, e.getMessage(), e);
                throw new PersistenceException(e.getMessage());
            }
        }
    }

    private static Transaction suspendTransaction() throws PersistenceException
    {
        Transaction tx = null;
        try
        {
            // Detaches any active transaction from the thread, so the begin that follows starts a
            // new, independent one.
            tx = DataAccess.getTransactionManager().suspend();
        }
        catch (Exception e)
        {
            Logger.getLogger("ADSLogger").log(Level.WARNING, e.getMessage(), e);
            throw new PersistenceException(e.getMessage());
        }
        return tx;
    }
}
