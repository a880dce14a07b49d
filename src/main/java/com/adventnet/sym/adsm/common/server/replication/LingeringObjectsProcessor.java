package com.adventnet.sym.adsm.common.server.replication;

import com.adventnet.sym.adsm.common.server.ADHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link LingeringObjectsProcessor} is the workhorse
 * class for retrieving lingering objects data.
 */
public class LingeringObjectsProcessor {

	private String        domainName;
	private Long          loginId;

	public static final String BINDING_DC_KEY     = "BINDING_DC_KEY";
	public static final String SOURCE_DC_GUID_KEY = "SOURCE_DC_GUID_KEY";
	
	/**
	 * Filled by fillInputQueue before startProcess, and afterwards read only by TriggerThread.
	 */
	private LinkedList<Hashtable<String, ArrayList<Properties>>> inputQueue     = new LinkedList<Hashtable<String, ArrayList<Properties>>>();
	//this is accessed by both the producer thread and the consumer thread. 
	//so acquire lock before modifying.
	private LinkedList<NativeLingeringObjectDetails>             triggeredQueue = new LinkedList<NativeLingeringObjectDetails>();
	
	private LinkedList<NativeLingeringObjectDetails>             completedQueue = new LinkedList<NativeLingeringObjectDetails>();
	private LinkedList<NativeLingeringObjectDetails>             outputQueue    = new LinkedList<NativeLingeringObjectDetails>();

	private ArrayList<NativeLingeringObjectDetails>              erroredObjects = new ArrayList<NativeLingeringObjectDetails>();

	private com.adventnet.sym.adsm.common.server.model.NativeListener      listener              = null;

	private ReentrantLock       triggerQLock   = new ReentrantLock(); 
	private ReentrantLock       completedQLock = new ReentrantLock(); 
	private Condition           triggerQNoData = triggerQLock.newCondition();
	private Condition           triggerQData   = triggerQLock.newCondition();
	private Condition           completedQNoData = completedQLock.newCondition();
	private Condition           completedQData   = completedQLock.newCondition();

	//Lock and Condition for notifying that all objects are processed
	private ReentrantLock       processedLock  = new ReentrantLock();
	private Condition           allProcessed   = processedLock.newCondition();

	private ReentrantLock       threadStartLock  = new ReentrantLock();
	private Condition           threadStarted    = threadStartLock.newCondition();
	
	/**
	 * These flags are written and read by different threads without a lock. They only ever change
	 * from false to true.
	 */
	private Boolean             allTriggered     = false, allCompleted = false;

	private Logger logger = Logger.getLogger(LingeringObjectsProcessor.class.getName());

	public LingeringObjectsProcessor(final String domainName, final Long loginId, final com.adventnet.sym.adsm.common.server.model.NativeListener listener)
	{
		this.domainName   = domainName;
		this.loginId      = loginId;
		this.listener     = listener;
	}

	public void fillInputQueue(final ArrayList dcList, final ArrayList ntdsGuid) throws Exception
	{
		final ArrayList<String> ncDNList = ReplicationUtil.getObjectsDN(domainName, "NCDetails");

		final Iterator ntdsItr = ntdsGuid.iterator();
		final ArrayList dsaGuidLst = ReplicationUtil.getNTDSDSAGuid(domainName, null, true);

		Properties dsaProp = new Properties();
		// If no DSA data comes back, dsaProp stays empty. Every propList is then empty, but one
		// map per GUID and naming context is still queued.
		if(!dsaGuidLst.isEmpty())
		{
			dsaProp = (Properties) dsaGuidLst.get(0);
		}

		while(ntdsItr.hasNext())
		{
			final String guid = (String) ntdsItr.next();
			final Iterator<String> ncItr = ncDNList.iterator();

			while(ncItr.hasNext())
			{
				final String ncDN = ncItr.next();
				final ArrayList<Properties> propList = new ArrayList();
				final Iterator dcItr = dcList.iterator();

				while(dcItr.hasNext())
				{
					final String dc = (String)dcItr.next();

					// A DC is paired with a source GUID only if it appears in the DSA map and its
					// own GUID differs from that source, so a DC is never asked about itself. DCs
					// missing from the map are skipped.
					if(dsaProp.containsKey(dc.toLowerCase()) && !dsaProp.getProperty(dc.toLowerCase()).equalsIgnoreCase(guid))
					{
						final Properties prop = new Properties();

						prop.put(BINDING_DC_KEY,     dc);
						prop.put(SOURCE_DC_GUID_KEY, guid);

						propList.add(prop);
					}
				}

				final Hashtable<String, ArrayList<Properties>> inputMap = new Hashtable<String, ArrayList<Properties>>();
				inputMap.put(ncDN, propList);

				// One map is queued per (source GUID, naming context) pair. For example, 2 GUIDs
				// and 3 naming contexts give 6 queue entries, each holding its qualifying DCs.
				inputQueue.offer(inputMap);
			}
		}
	}

	public void startProcess() throws Exception
	{
		try
		{
			// threadStartLock is held before each thread starts, so the thread's threadStarted
			// signal cannot arrive before this thread begins awaiting it. await releases the lock
			// while waiting and takes it back on return.
			threadStartLock.lock();
			TriggerThread tt = new TriggerThread();
			tt.start();

			threadStarted.await();
			threadStartLock.lock();

			CompletedThread ct = new CompletedThread();
			ct.start();

			threadStarted.await();
			threadStartLock.lock();
			OutputThread ot = new OutputThread();
			ot.start();

			// Blocks until OutputThread signals allProcessed, so processOutput reads outputQueue
			// and erroredObjects only after the output loop has ended.
			processedLock.lock();
			allProcessed.await();

			processOutput();

		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if(processedLock.isHeldByCurrentThread())
			{
				processedLock.unlock();
			}
			if(threadStartLock.isHeldByCurrentThread())
			{
				threadStartLock.unlock();
			}
		}
		logger.log(Level.FINE,"All threads stopped");
	}
	
	/**
	 * function to collate the errors for all severe 
	 * errors and set it to the listener
	 */
	private void processErrorObjects()
	{
		try
		{
			final Hashtable<String, String> errorList = new Hashtable<String, String>();

			for (NativeLingeringObjectDetails object : erroredObjects) 
			{
				final com.adventnet.sym.adsm.common.server.NativeError errHdlr = object.getErrorObject();
				final String destDC     = object.getBindingDC();

				if(errHdlr != null)
				{
					final String errorSeverity = errHdlr.getSeverityLevel(destDC);

					if(errorSeverity != null && errorSeverity.equals("SEVERE"))
					{
						final Hashtable err = errHdlr.getErrorDetails(destDC); 

						if(err.containsKey("ERROR_MESSAGE"))
						{
							final String message = (String)err.get("ERROR_MESSAGE");
							// Only the first severe message for each binding DC is kept.
							if(!errorList.containsKey(destDC))
							{
								errorList.put(destDC, message);
							}
						}
					}
				}
			}

			if(!errorList.isEmpty())
			{
				// The listener is called only when at least one severe error was found.
				listener.setNativeError(domainName,errorList);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * function to process the final results of each NTDS Guid and NCDN of
	 * every DC and add them to the listener.
	 */
	private void processOutput()
	{
		// Errors are passed to the listener before any result rows are added.
		processErrorObjects();

		for (NativeLingeringObjectDetails obj : outputQueue)
		{
			final ArrayList<Properties> evtList = obj.getEventList();

			for (Properties evt : evtList)
			{
				listener.addRow(evt);
			}
		}
	}

	public void stopProcess() throws Exception 
	{
		logger.log(Level.INFO, "Stop action received....");
		// Only sets the flags. The worker threads see them at their next loop check, and a thread
		// blocked in await stays blocked until signalled.
		allTriggered = allCompleted = true;
	}


	/**
	 * Acquire lock only if it is not held.
	 * 
	 * Other way to accomplish this is to use tryLock and flag for
	 * holding lock.
	 */
	private void acquireLock(ReentrantLock lock)
	{
		// ReentrantLock counts nested holds. Locking only when not already held keeps a single
		// unlock enough to release it, where the loops take the same lock again.
		if(!lock.isHeldByCurrentThread())
		{
			lock.lock();
		}
	}

	private class TriggerThread extends Thread
	{
		public TriggerThread()
		{
			this.setName("TriggerThread");
		}
		public void run()
		{
			logger.log(Level.FINE,"Triggered thread started....");
			try
			{
				threadStartLock.lock();
				threadStarted.signal();
				threadStartLock.unlock();

				triggerQLock.lock();
				// The first batch is triggered only after CompletedThread signals triggerQNoData,
				// which it does when the triggered queue is empty.
				triggerQNoData.await();

				final Properties dcVsDNS = ReplicationUtil.getDNSForDCs(null, domainName);

				do
				{
					logger.log(Level.FINE,"trigger thread got signal");
					acquireLock(triggerQLock);

					if(inputQueue.peek() != null)
					{
						//Get the DC ,NTdsGuid and NCDN
						final Hashtable<String, ArrayList<Properties>> inputMap = inputQueue.poll();

						final ArrayList<NativeLingeringObjectDetails> objectList = new ArrayList<NativeLingeringObjectDetails>();

						final Iterator<String> ncItr = inputMap.keySet().iterator();

						while(ncItr.hasNext())
						{
							final String nc = ncItr.next();
							final ArrayList<Properties> dcPropsList = inputMap.get(nc); 

							final Iterator<Properties> propListItr = dcPropsList.iterator();

							while(propListItr.hasNext())
							{
								final Properties dcProps = propListItr.next();

								final NativeLingeringObjectDetails objDetails = new NativeLingeringObjectDetails(dcProps.getProperty(BINDING_DC_KEY),
										dcVsDNS.getProperty(dcProps.getProperty(BINDING_DC_KEY)),
										nc,
										dcProps.getProperty(SOURCE_DC_GUID_KEY),
										domainName,
										loginId);

								objectList.add(objDetails);
							}
						}

						// trigger napi to get lingering objects data.
						com.adventnet.sym.adsm.common.server.NativeError errHdlr = new com.adventnet.sym.adsm.common.server.NativeError();

						ADHandler.triggerLingeringObjects(domainName,loginId, objectList, errHdlr);

						// When every object in a batch errored, nothing is signalled or awaited,
						// and the loop goes straight on to the next input entry.
						final Boolean isAllError = moveToTriggeredQueue(objectList);

						if(!isAllError)
						{
							triggerQData.signal();
							// Waits here until CompletedThread has drained the triggered queue and
							// asks for more.
							triggerQNoData.await();
						}
					}	
					// Released every pass. acquireLock above takes it again, whether or not the
					// await has just returned it.
					triggerQLock.unlock();
				}
				while(inputQueue.peek() != null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				logger.log(Level.FINE,"Triggered thread is ending....");
				// Set before signalling triggerQData, so a CompletedThread waiting for data wakes
				// up, sees allTriggered and can leave its loop.
				allTriggered = true;
				acquireLock(triggerQLock);
				triggerQData.signal();
				if(triggerQLock.isHeldByCurrentThread())
				{
					triggerQLock.unlock();
				}
			}
		}
		/**
		 * Move objects which have no error to triggeredQueue
		 * for further processing.Else add it to errorObjects list 
		 * for recording the error.
		 */
		private Boolean moveToTriggeredQueue(final ArrayList<NativeLingeringObjectDetails> objectList)
		{
			Boolean isAllError = false;
			try
			{
				int failedCount   = 0;
				final int totalCount    = objectList.size();

				final Iterator<NativeLingeringObjectDetails> listItr = objectList.iterator();

				while(listItr.hasNext())
				{
					final NativeLingeringObjectDetails object = listItr.next();

					if(!object.hasError())
					{
						logger.log(Level.FINE,"trigger Q obj: "+object.toString());
						triggeredQueue.offer(object);
						continue;
					}
					// erroredObjects is appended to by all three worker threads and read by
					// processErrorObjects after they finish.
					erroredObjects.add(object);
					failedCount++;
				}

				// An empty objectList gives 0 == 0 and counts as all errored, so an input entry
				// with no DCs never wakes the consumer.
				if(failedCount == totalCount)
				{
					isAllError = true;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return isAllError;
		}
	} // TriggerThread class ends

	private class CompletedThread extends Thread
	{
		public CompletedThread()
		{
			this.setName("CompletedThread");
		}
		/**
		 * Check if triggered queue has data
		 * 
		 */
		private Boolean triggeredQueueHasData()
		{
			if(triggeredQueue.peek() == null)
			{
				return false;
			}
			return true;
		}
		public void run()
		{
			logger.log(Level.FINE,"Completed thread started....");
			try
			{
				threadStartLock.lock();
				threadStarted.signal();
				threadStartLock.unlock();

				completedQLock.lock();
				completedQNoData.await();

				logger.log(Level.FINE,"completed thread got signal");
				while(true)
				{
					// Waiting is skipped when there is queued work or when the trigger thread has
					// finished, because no further signal would come.
					if(triggeredQueueHasData() || allTriggered)
					{
						// nothing to wait for, go on with the flow below
					}
					else //only trigger thread can produce data for the completed thread
					{
						//lock trigger Q and signal the producer thread
						triggerQLock.lock();
						triggerQNoData.signal();

						//wait for the trigger thread to signal triggerQData
						triggerQData.await();
					}
					// check the lingering object's completion status.
					acquireLock(triggerQLock);
					
					NativeLingeringObjectDetails object = triggeredQueue.peek();

					if(object != null)
					{
						com.adventnet.sym.adsm.common.server.NativeError errHdlr = new com.adventnet.sym.adsm.common.server.NativeError();
						ADHandler.getLingeringObjectCompletionStatus(domainName,loginId, object, errHdlr);

						// An errored object is dropped from the head. An object that is not yet
						// complete stays at the head and is polled again on the next pass.
						if(object.hasError())
						{
							erroredObjects.add(object);
							triggeredQueue.poll();
						}
						else if(isCompleted(object))
						{
							// lock the completed Q before modifying it
							acquireLock(completedQLock);

							// move from triggeredQueue to completedQueue
							moveToCompletedQueue();
							// modifying the triggered queue completed
							triggerQLock.unlock();

							//signal output thread with completedQData
							completedQData.signal();

							//wait for the output thread to signal in the completedQNoData
							completedQNoData.await();
						}
					}
					// Exits only once triggering has ended and every triggered object has been
					// moved on or dropped as errored.
					if(allTriggered && !triggeredQueueHasData())
					{	
						break;
					}
				}
				completedQLock.unlock();
				triggerQLock.unlock();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				logger.log(Level.FINE,"Completed thread is ending....");
				// Set before signalling completedQData, so a waiting OutputThread wakes up and can
				// see there is nothing more to come.
				allCompleted = true;
				acquireLock(completedQLock);
				completedQData.signal();
				if(triggerQLock.isHeldByCurrentThread())
				{
					triggerQLock.unlock();
				}
				if(completedQLock.isHeldByCurrentThread())
				{
					completedQLock.unlock();
				}
			}
		}
		/**
		 * Check if lingering objects of each DC,NCDN and NTDs guid
		 * of every DC has been replicated and retrieved successfully.
		 */
		private boolean isCompleted(NativeLingeringObjectDetails object)
		{
			boolean isCompleted = false;

			try 
			{
				final ArrayList<Properties> evtList = object.getEventList();

				// An object counts as complete as soon as its event list holds at least one event.
				// An empty list means it is polled again later.
				if(!evtList.isEmpty())
				{
					isCompleted = true;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return isCompleted;
		}


		/**
		 * Move the head of the triggeredQueue to the completedQueue
		 * for further processing.
		 */
		private void moveToCompletedQueue()
		{
			NativeLingeringObjectDetails object = triggeredQueue.poll();
			logger.log(Level.FINE,"completed moving to output: "+object.toString());
			// Only the triggered-queue head is moved, which keeps objects in the order they were
			// triggered.
			completedQueue.offer(object);
		}
	}

	private class OutputThread extends Thread
	{
		public OutputThread()
		{
			setName("OutputThread");
		}
		/**
		 * check if completed queue has data.
		 */

		private boolean completedQueueHasData()
		{
			if(completedQueue.peek() == null)
			{
				return false;
			}
			return true;
		}

		public void run()
		{
			logger.log(Level.FINE,"Output thread started....");
			try
			{
				// call native interface to get output data.
				while(true)
				{
					// Waiting is skipped when there is completed work or when the completed thread
					// has ended.
					if(completedQueueHasData() || allCompleted)
					{
						// nothing to wait for, go on with the flow below
					}
					else //only completed thread can produce data for the output thread
					{
						//lock completed Q and signal the producer thread
						completedQLock.lock();
						completedQNoData.signal();

						//wait for the completed thread to signal completedQData
						completedQData.await();
					}

					acquireLock(completedQLock);
					
					NativeLingeringObjectDetails object = completedQueue.poll();
					
					// A null poll happens after a wake-up with nothing queued. The lock is
					// released and the exit condition below is checked.
					if(object == null)
					{
						completedQLock.unlock();
					}
					else
					{
						com.adventnet.sym.adsm.common.server.NativeError errHdlr = new com.adventnet.sym.adsm.common.server.NativeError();
						ADHandler.getLingeringObjects(domainName, loginId, object, errHdlr);

						if(object.hasError())
						{
							erroredObjects.add(object);
						}
						else
						{
							outputQueue.offer(object);
						}
						
						// unlocking the completedQ
						completedQLock.unlock();
						
					}
					// Leaves the loop only when no completed objects remain and the producer has
					// ended. allProcessed is then signalled to release startProcess.
					if(allCompleted && !completedQueueHasData())
					{	
						break;
					}
				}          
				processedLock.lock();
				allProcessed.signal();
				processedLock.unlock();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				logger.log(Level.FINE,"Output thread is ending....");
				if(completedQLock.isHeldByCurrentThread())
				{
					completedQLock.unlock();
				}
				if(processedLock.isHeldByCurrentThread())
				{
					processedLock.unlock();
				}
			}
		}
	}	// OutputThread class ends
}
