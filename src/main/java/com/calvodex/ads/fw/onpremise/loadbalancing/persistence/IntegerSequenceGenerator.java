/*
 * Hands out int sequence values in batches, reserving each batch through ADSSequenceGenBean in a
 * transaction of its own. init records the database type and creates the bean. getNextBatch then
 * suspends any caller transaction, begins a new one, asks the bean for the next range and commits.
 * It resumes the caller's transaction before copying the range into the inherited currVal and
 * batchEnd fields.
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
 * The Class IntegerSequenceGenerator.
 */
public class IntegerSequenceGenerator extends com.adventnet.db.persistence.IntegerSequenceGenerator
{
	
	/** The db type. */
	protected String dbType = null;
	
	/** The ADS sequence gen bean. */
	protected ADSSequenceGenBean adsSequenceGenBean = null;
	
	/* (non-Javadoc)
	 * @see com.adventnet.db.persistence.BaseSequenceGenerator#init(java.lang.String)
	 */
	@Override
	public void init(String name) throws PersistenceException{
            // Both fields are filled before super.init(name), so they are non-null whenever the
            // base initialisation runs.
            dbType = RelationalAPI.getInstance().getDBAdapter().getDBType();
            adsSequenceGenBean = new ADSSequenceGenBean();
            super.init(name);
    }
	
	/* (non-Javadoc)
	 * @see com.adventnet.db.persistence.IntegerSequenceGenerator#getNextBatch()
	 */
	
	protected void getNextBatch() throws PersistenceException
	{
		Logger.getLogger("ADLogger").log(Level.FINEST, "{0} Inside getNextBatch...", this);
		Long [] newState = null;
		Transaction oldTransaction = null;
		try
		{
			// Under JTA, suspend returns null when the thread has no transaction, and
			// resumeTransaction treats null as nothing to restore.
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
					// Rollback is tried only while a transaction is still bound to the thread; a
					// rollback failure is just logged, so the original error is the one wrapped
					// and rethrown.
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
			// This runs on success and failure alike, so the caller's transaction is back in place
			// before any exception leaves the method.
			resumeTransaction(oldTransaction);
		}
		batchEnd = newState[1].intValue(); 
		// The range is {start, end}: for [101, 200], batchEnd becomes 200 and currVal 100, one
		// below the start.
		currVal = newState[0].intValue() - 1;
		Logger.getLogger("ADSLogger").log(Level.FINEST, "{0} Returning from getNextBatch...", this);
	}
	
	/**
	 * Resume transaction.
	 *
	 * @param oldTransaction the old transaction
	 * @throws PersistenceException the persistence exception
	 */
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

	/**
	 * Suspend transaction.
	 *
	 * @return the transaction
	 * @throws PersistenceException the persistence exception
	 */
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
