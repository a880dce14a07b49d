/*
 * Hands out int sequence values in batches, reserving each new batch through ADSSequenceGenBean.
 * init records the database type and creates the bean before super.init runs, so both exist for
 * any batch fetch that follows. getNextBatch suspends the caller's transaction, then begins and
 * commits a fresh transaction around the bean call, and resumes the caller's transaction
 * afterwards. Because of this, a batch reservation is committed on its own, whatever later happens
 * to the caller's transaction.
 */
package com.calvodex.ads.fw.clustering.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceException;

import jakarta.transaction.Transaction;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reference class for generating Integer sequence
 */
public class IntegerSequenceGenerator extends com.adventnet.db.persistence.IntegerSequenceGenerator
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
                // Returns a two-element array of the batch's first and last value.
                newState = adsSequenceGenBean.getNextBatch(this, this.dbType);

                DataAccess.getTransactionManager().commit();
            }
            catch (Exception ex)
            {
                // Rollback is attempted only while a transaction is still associated with the
                // thread. A rollback failure is only logged, and the original error is rethrown as
                // a PersistenceException.
                try{
                    if(DataAccess.getTransactionManager().getTransaction() != null){
                        DataAccess.getTransactionManager().rollback();
                    }
                }catch (Exception e){
                    Logger.getLogger("ADSLogger").log(Level.INFO, "Error while rollback : ", e);
                }
                throw new PersistenceException(ex.getMessage(), ex);
            }
        }finally{
            // The finally block restores the caller's transaction on both success and failure.
            resumeTransaction(oldTransaction);
        }

        // The values are narrowed from Long to int. For example, a batch of [101, 200] gives
        // batchEnd 200 and currVal 100, one below the batch start.
        this.batchEnd = newState[1].intValue();
        this.currVal = newState[0].intValue() - 1;

        Logger.getLogger("ADSLogger").log(Level.FINEST, "{0} Returning from getNextBatch...", this);
    }

    private static void resumeTransaction(Transaction oldTx) throws PersistenceException
    {
        // A null means the caller had no transaction, so there is nothing to resume.
        if(oldTx != null) {
            try {
                DataAccess.getTransactionManager().resume(oldTx);
            } catch (Exception e) {
                Logger.getLogger("ADSLogger").log(Level.WARNING, e.getMessage(), e);
                throw new PersistenceException(e.getMessage());
            }
        }
    }

    private static Transaction suspendTransaction() throws PersistenceException
    {
        Transaction tx = null;
        try {
            // suspend detaches the current transaction from the thread and returns null if there
            // is none.
            tx = DataAccess.getTransactionManager().suspend();
        }
        catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.WARNING, e.getMessage(), e);
            throw new PersistenceException(e.getMessage());
        }
        return tx;
    }
}
