/*
 * Long counterpart of the int sequence generator: it reserves value ranges through
 * ADSSequenceGenBean in a separate transaction and keeps the inherited currVal and batchEnd as
 * longs, so no intValue narrowing is applied.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceException;
import com.calvodex.ads.fw.clustering.persistence.ADSSequenceGenBean;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

/**
 * The Class LongSequenceGenerator.
 */
public class LongSequenceGenerator extends com.adventnet.db.persistence.LongSequenceGenerator
{

	protected String dbType = null;
	protected ADSSequenceGenBean adsSequenceGenBean = null;

	@Override
	public void init(String name) throws PersistenceException{
            // These are set before super.init(name), so the database type and the bean exist when
            // the base initialisation runs.
            dbType = RelationalAPI.getInstance().getDBAdapter().getDBType();
            adsSequenceGenBean = new ADSSequenceGenBean();
            super.init(name);
    }
	
	// Fetches the next batch in its own transaction, suspending the caller's one
    protected void getNextBatch() throws PersistenceException
    {
		Logger.getLogger("ADLogger").log(Level.FINEST, "{0} Inside getNextBatch...", this);
		Long [] newState = null;
		Transaction oldTransaction = null;
		try
		{
			// Per JTA this is null when no transaction is bound, and resumeTransaction then does
			// nothing.
			oldTransaction = suspendTransaction();
			try
			{
				DataAccess.getTransactionManager().begin();
				newState = adsSequenceGenBean.getNextBatch(this, dbType);
				DataAccess.getTransactionManager().commit();
			}
			catch(Exception e) 
			{
				try
				{
					// Only a transaction that is still bound is rolled back; rollback errors are
					// logged, so the original exception is the one wrapped and rethrown.
					if(DataAccess.getTransactionManager().getTransaction() != null)
					{
						DataAccess.getTransactionManager().rollback();
					}
				}
				catch(Exception rollbackEx)
				{//No I18N
					Logger.getLogger("ADSLogger").log(Level.INFO,"Error while rollback : ", rollbackEx);
				}
				throw new PersistenceException(e.getMessage(), e);
			}
		}
		finally
		{
			// This is in finally, so the caller's transaction is restored even when the fetch
			// failed; an exception thrown by resume replaces one already propagating.
			resumeTransaction(oldTransaction);
		}
		
		this.batchEnd = newState[1]; 
		// Example: a returned range {5001, 6000} gives batchEnd 6000 and currVal 5000.
		this.currVal = newState[0] - 1L;
		Logger.getLogger("ADSLogger").log(Level.FINEST, "{0} Returning from getNextBatch...", this);
    }
    
	private static void resumeTransaction(Transaction oldTransaction) throws PersistenceException
	{
		if(oldTransaction != null)
		{
			try
			{
				DataAccess.getTransactionManager().resume(oldTransaction);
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
		try
		{
			return DataAccess.getTransactionManager().suspend();
		}
		catch (Exception e)
		{
			Logger.getLogger("ADSLogger").log(Level.WARNING, e.getMessage(), e);
			throw new PersistenceException(e.getMessage());			
		}
	}
}
