/*
 * Runs report searches in parallel across the domain controllers of one or more domains, and keeps
 * each run's ResultProcessor under its registration id. The public execute overloads all end in
 * one of two builders. Each builder creates the processor, registers it, makes one task per
 * controller, sets the expected DC count and then submits the list; tasks may submit more lists
 * later through executeList. Submission goes to a thread pool that holds no waiting tasks. Lists
 * the pool rejects are handed to a background MultiDCQueue thread, which feeds them in as workers
 * free up. The remaining methods look up a run by id to read status, counts and results, to stop
 * it, or to drop it in finishProcess.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Multi DC Handler
 *
 */
public class MultiDCHandler {
    
    private final int corePoolSize = 10;
    private final int maximumPoolSize = 100;
    private static Logger logger = Logger.getLogger(MultiDCHandler.class.getName());
    private static MultiDCHandler instance = null;
    /**
     * Maps a registration id to the ResultProcessor of that run. Entries are added by the execute
     * builders and completeFailedRun, and removed only by finishProcess; a later run with the same
     * id replaces the earlier entry.
     */
    private Hashtable regIdVsResult = null;
    private ThreadPoolExecutor tpe = null;
    private MultiDCQueue multiDCQueue = null;
    private boolean shutDown = false;
    
    /**
     * getInstance
     */
    public static MultiDCHandler getInstance() {
        // Builds the single instance lazily; the first call also starts the MultiDCQueue thread
        // through the constructor.
        if (instance == null) {
            synchronized (MultiDCHandler.class) {
                if (instance == null) {
                    instance = new MultiDCHandler();
                }
            }

        }
        return instance;
    }
    
    /**
     * Constructor
     */
    private MultiDCHandler() {
        // A SynchronousQueue holds no tasks, so a submission runs at once on an idle or new
        // thread, up to 100 threads; when all 100 are busy, the submission is rejected. Threads
        // above the 10 core ones end after 10 seconds idle.
        tpe = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, new SynchronousQueue());
        multiDCQueue = new MultiDCQueue();
        regIdVsResult = new Hashtable();
    }
    
    /**
     * Invoke Threads
     * @param regId 
     * @param attribList 
     * @param objectIDs 
     * @param domainName 
     * @param loginId 
     * @param listener 
     */
    public void execute(Long regId,ArrayList attribList,ArrayList objectIDs,String domainName, Long loginId, AbstractMultiDCTask listener) {
    	execute(regId,attribList,null,null,objectIDs,domainName,loginId, listener);
    }
    public void execute(Long regId,ArrayList attribList, DataObject cvcDO, Properties filtersList, ArrayList objectIDs,String domainName, Long loginId, AbstractMultiDCTask listener) {
        try
        {
            Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
            // The processor is registered before any task is built, so lookups made while tasks
            // run can find it.
            ResultProcessor resultObject = new ResultProcessor(regId.longValue(),attribList,objectIDs,domainDetails);
            
            regIdVsResult.put(regId, resultObject);
            ArrayList taskList = new ArrayList();
            ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
            Hashtable domainProps = new Hashtable();
            int totalDCCount = 0;
            for(int i=0;i<dcList.size();i++)
            {
            	
                String dcName = (String)dcList.get(i);
                
                // crossForestSids is null, so each task searches through listener.startNative;
                // index 0 marks the first controller.
                AdvancedMultiDCTask task = new AdvancedMultiDCTask(domainName,loginId,dcName,MultiDCUtil.getNativeAttributes(attribList),cvcDO,filtersList,i,resultObject,null,listener);
                taskList.add(task);
            }
            
            totalDCCount += dcList.size();
            domainProps.put(domainName, dcList);
            // The expected count equals the domain's controller count and is set before any task
            // is submitted.
            resultObject.setDomainProps(totalDCCount, domainProps);
            execute(taskList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A failure caught here comes before submission, because the private execute catches
            // its own errors.
            completeFailedRun(regId, attribList, objectIDs);
        }
    }
	
	/**
	 * Invoke Threads
	 * @param regId 
	 * @param loginId 
	 * @param containerList 
	 * @param dnDomainNameMap 
	 * @param attributeList
	 * @param searchString 
	 * @param objectId 
	 * @param excludeChildOUHash 
	 */
    public void execute(Long regId,Long loginId, ArrayList containerList, Hashtable dnDomainNameMap,ArrayList attributeList,
                                String searchString,Integer objectId,Hashtable excludeChildOUHash)
	{
    	// Adds an empty user list, then goes through the Integer overload below to the full
    	// builder.
    	execute(regId,loginId,containerList,dnDomainNameMap,attributeList,searchString,new ArrayList(),objectId,excludeChildOUHash);
	}
    public void execute(Long regId,Long loginId, ArrayList containerList, Hashtable dnDomainNameMap,ArrayList attributeList,
            String searchString,Integer objectId,Hashtable excludeChildOUHash,Hashtable otherIAMAppDetails)
	{
    	ArrayList objectIds = new ArrayList();
    	objectIds.add(objectId);
    	// Wraps the single object id in a list and uses an empty user list.
    	execute(regId,loginId,containerList,dnDomainNameMap,attributeList,searchString,new ArrayList(),objectIds,excludeChildOUHash,otherIAMAppDetails);
	}
    public void execute(Long regId,Long loginId, ArrayList containerList, Hashtable dnDomainNameMap,ArrayList attributeList, 
                                String searchString,ArrayList objectIds,Hashtable excludeChildOUHash)
	{
    	// Uses an empty user list and an empty extra-app table, so the key-3 block in the builder
    	// is skipped.
    	execute(regId,loginId,containerList,dnDomainNameMap,attributeList,searchString,new ArrayList(),objectIds,excludeChildOUHash,new Hashtable());
	}
    public void execute(Long regId,Long loginId, ArrayList containerList, Hashtable dnDomainNameMap,ArrayList attributeList, 
                                String searchString,ArrayList userList,Integer objectId,Hashtable excludeChildOUHash)
    {
    	ArrayList objectIds = new ArrayList();
    	objectIds.add(objectId);
    	// Wraps the single object id and passes an empty extra-app table.
    	execute(regId,loginId,containerList,dnDomainNameMap,attributeList,searchString,userList,objectIds,excludeChildOUHash,new Hashtable());
    }
    public void execute(Long regId,Long loginId, ArrayList containerList, Hashtable dnDomainNameMap,ArrayList attributeList, 
                                String searchString,ArrayList userList,ArrayList objectIds,Hashtable excludeChildOUHash,Hashtable otherIAMAppDetails)
    {
        try
        {
        	ArrayList taskList = new ArrayList();
        	
            // getting the distribution of domain vs containers
        	Hashtable domains = MultiDCUtil.getDomainContainers(containerList, dnDomainNameMap);
            // Unlike the single-domain builder, this processor starts with empty domain details,
            // since domains come from the container map.
            ResultProcessor resultObject = new ResultProcessor(regId.longValue(),attributeList,objectIds,new Hashtable());
            regIdVsResult.put(regId, resultObject);
            Hashtable domainProps = new Hashtable();
            int totalDCCount = 0;
            if(searchString == null)
            {
                searchString="";
            }
            Enumeration e = domains.keys();
            while(e.hasMoreElements()){
            	String domainName = (String)e.nextElement();
            	ArrayList containers = (ArrayList)domains.get(domainName);
            	
            	Properties domainDetails = ADHandler.getDomainDetails(domainName, loginId);
            	
                ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
    			// One MultiDCTask per controller, each given all of that domain's containers and
    			// the controller's index in the list.
    			for(int i=0;i<dcList.size();i++)
                {
                    String dcName = (String)dcList.get(i);
                    MultiDCTask task = new MultiDCTask(domainDetails, dcName, containers,MultiDCUtil.getNativeAttributes(attributeList), searchString,userList,resultObject,i,excludeChildOUHash);
                    taskList.add(task);
                }
    			
    			domainProps.put(domainName, dcList);
    			// Example: domain a with 2 controllers and domain b with 3 give totalDCCount 5;
    			// each entry in the key-3 list then adds one more.
    			totalDCCount += dcList.size();
            }
            
            // Looks up the autoboxed Integer key 3; the result is null when the key is absent,
            // which skips this block.
            ArrayList O365DomainList=(ArrayList)otherIAMAppDetails.get(3);
            if(O365DomainList !=null && O365DomainList.size()>0){
	            for(Properties O365DomainProps: (ArrayList<Properties>)O365DomainList)
	            {
	            	// Each tenant is counted as a domain with one controller named by its
	            	// O365_TENANT value, so it gets one task at index 0 with no containers.
	            	ArrayList dcList = new ArrayList();
	                String tenantId=(String)O365DomainProps.get("O365_TENANT");
	                // INACTIVE_DAYS must hold a Long; unboxing a missing value throws, and the
	                // catch below ends the run with no rows.
	                long inActiveDays=(Long) O365DomainProps.get("INACTIVE_DAYS");
	                dcList.add(tenantId);
	    			domainProps.put(tenantId, dcList);
	    			Properties props=(Properties)O365DomainProps.get("WAAD_DOMAIN_PROPS");
	    			ArrayList attribList=(ArrayList)O365DomainProps.get("ATTRIBUTE_LIST");
	    			// These entries are written into the WAAD_DOMAIN_PROPS object held in the
	    			// caller's table itself.
	    			props.put("IAM_APP_ID", 3);
	    			if(!props.isEmpty()){
	    				props.put("ADVANCED_REPORTS_LISTENER",O365DomainProps.get("ADVANCED_REPORTS_LISTENER"));
	    				props.put("DOMAIN_NAME", tenantId);

	    				props.put("INACTIVE_DAYS",inActiveDays);
	    				MultiDCTask task=new MultiDCTask(props,tenantId,new ArrayList(),attribList,null,null,resultObject,0,null);
	    				taskList.add(task);
	    			}
	    			totalDCCount ++;
	            }
            }

			resultObject.setDomainProps(totalDCCount, domainProps);
            execute(taskList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            completeFailedRun(regId, attributeList, objectIds);
        }
    }

    /**
     * Ends a run that failed before its tasks were submitted: the ResultProcessor of regId,
     * registered here when the failure came before that, is completed with no rows, so a caller
     * polling isCompleted goes on instead of waiting forever.
     */
    private void completeFailedRun(Long regId, ArrayList attributeList, ArrayList objectIds)
    {
        // Reuses the processor the builder registered if it got that far; otherwise registers a
        // new empty one.
        ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
        if(resultObject == null)
        {
            resultObject = new ResultProcessor(regId.longValue(),attributeList,objectIds,new Hashtable());
            regIdVsResult.put(regId, resultObject);
        }
        // One expected DC and one finished DC make the two counts meet.
        resultObject.setDomainProps(1, new Hashtable());
        resultObject.updateFinishedCount();
    }
    
    /**
     * Invoke Threads
     * @param taskList 
     */
    public void executeList(ArrayList taskList)
    {
        // Public entry for tasks to submit follow-up lists; the list passed in is emptied as its
        // tasks are taken.
        execute(taskList);
    }

	
    /**
	 * @param regId
	 */
	public void finishProcess(Long regId) {
    	// For an unknown or already removed regId, remove returns null and the call throws
    	// NullPointerException, which is not caught here.
    	ResultProcessor resultObject = (ResultProcessor)regIdVsResult.remove(regId);
    	resultObject.dropTempTable();
    }
    
    /**
     * @param regId
     * @return
     */
    public Hashtable getDCVsGuids(long regId) {
    	Hashtable hash = null;
    	try {
            // The long argument is boxed to Long, so it matches keys stored from Long regIds; an
            // unknown id ends in a caught exception and a null result.
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            hash  = resultObject.getDCVsGuids();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    	return hash;
    }
    
    /**
     * @param regId
     * @return
     */
    public String getResultTableName(Long regId) {
    	String hash = null;
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            hash  = resultObject.getResultTableName();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    	return hash;
    }
    
    /**
     * @param regId
     * @return
     */
    public boolean isCompleted(Long regId) {
    	boolean hash = false;
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            // An unknown id gives false after a caught NullPointerException.
            hash  = resultObject.isCompleted();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    	return hash;
    }
    
    /**
     * @param regId
     */
    public void stop(Long regId) {
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            if(resultObject != null) {
            	// Unknown ids are ignored.
            	resultObject.stop();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 
     * @param regId
     * @param domainName
     * @return
     */
    public Hashtable getCount(Long regId,String domainName) {
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            if(resultObject == null)
            {
                // Returns an empty table for an unknown id, as do the next three lookups.
                return new Hashtable();
            }
            return resultObject.getCount(domainName);
        }
        catch(Exception e) {
            e.printStackTrace();
            return new Hashtable();
        }
    }
    
    /**
     * 
     * @param regId
     * @param domainName
     * @return
     */
    public Hashtable getStatus(Long regId,String domainName) {
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            if(resultObject == null)
            {
                return new Hashtable();
            }
            return resultObject.getStatus(domainName);
        }
        catch(Exception e) {
            e.printStackTrace();
            return new Hashtable();
        }
    }
    
    /**
     * 
     * @param regId
     * @param domainName
     * @return
     */
    public Hashtable getDCStatus(Long regId,String domainName) {
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            if(resultObject == null)
            {
                return new Hashtable();
            }
            return resultObject.getDCStatus(domainName);
        }
        catch(Exception e) {
            e.printStackTrace();
            return new Hashtable();
        }
    }
    
    /**
     * 
     * @param regId
     * @param domainName
     * @return
     */
    public Hashtable getUnreachableContainers(Long regId,String domainName) {
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            if(resultObject == null)
            {
                return new Hashtable();
            }
            return resultObject.getUnreachableContainers(domainName);
        }
        catch(Exception e) {
            e.printStackTrace();
            return new Hashtable();
        }
    }
    
    /**
     * 
     * @param regId
     * @param flag
     */
    public void setRemoveGuids(Long regId,boolean flag) {
    	try {
            ResultProcessor resultObject = (ResultProcessor)regIdVsResult.get(regId);
            // For an unknown id, the NullPointerException is caught and printed, and the flag is
            // not applied.
            resultObject.setRemoveGuids(flag);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * 
	 * @param taskList
	 */
    private void execute(ArrayList taskList)
    {
        try
        {
        	// Always submits from the head: remove(i--) followed by i++ leaves i at 0. The list
        	// shrinks by one for each accepted task, so on rejection it holds exactly the
        	// unsubmitted tasks.
        	for(int i=0;i<taskList.size();)
            {
                try
                {
                	Runnable task = (Runnable)taskList.get(i);
                	tpe.execute(task);
                	taskList.remove(i--);
                } 
                catch (RejectedExecutionException e) 
                {
                    // add the remaining tasks to queue and stop
                	logger.info("Adding into Queue : "+taskList);
                    // The caller's list object itself is queued, and the background thread keeps
                    // removing tasks from it.
                    multiDCQueue.put(taskList);
                    return;
                }
            	i++;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Multi DC Queue
     *
     */
    class MultiDCQueue extends Thread {
        /**
         * Lists of tasks still to run, in the order they were rejected.
         */
        LinkedBlockingQueue queue = null;
        
        /**
         * Constructor
         */
    	public MultiDCQueue() {
    		super.setName("MultiDCQueueThread");
    		queue = new LinkedBlockingQueue();
    		// The thread starts in the constructor, so it polls from the moment the handler
    		// exists.
    		start();
    	}
    	
    	/**
    	 * Add Task List in queue
    	 * @param taskList 
    	 * @throws Exception 
    	 */
    	public void put(ArrayList taskList) throws Exception {
    		queue.put(taskList);
    	}
    	
    	/**
    	 * Counts consecutive polls that found no queued lists; getSleepTime backs off by it.
    	 */
    	int emptyCounter = 0;
    	private int getSleepTime()
    	{
    		// Sleep grows with idle polls: 100 ms up to 10, 300 ms for 11 to 50, 2 s for 51 to 100
    		// and 5 s beyond. One poll that finds work resets the sleep to 100 ms.
    		int time = 100;
    		if(emptyCounter > 100)
    		{
    			time = 5000;
    		}
    		else if(emptyCounter > 50)
    		{
    			time = 2000;
    		}
    		else if(emptyCounter > 10)
    		{
    			time = 300;
    		}
    		return time;
    	}
    	
    	/**
    	 * Thread
    	 */
    	public void run()
    	{
    		try
    		{
    			while(!shutDown)
    			{
    				boolean dataExist = process();
    				if(dataExist)
    				{
    					emptyCounter = 0;
    				}
	    			else
	    			{
	    				emptyCounter++;
	    			}
    				Thread.sleep(getSleepTime());
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	
    	/**
    	 * Process
    	 * @return data exist 
    	 */
    	private boolean process()
    	{
    		boolean dataExist = false;
    		boolean continueExecuting = false;
    		try
    		{
    			do
    			{
    				continueExecuting = false;
    				// LinkedBlockingQueue iterators are weakly consistent, so removing lists
    				// during iteration does not throw.
    				Iterator it = queue.iterator();
    				
    				while(it.hasNext())
        			{
    					dataExist = true;
        				ArrayList taskList = (ArrayList)it.next();
						// Each pass takes one task from each queued list, round-robin, so one long
						// list does not hold back the others; passes repeat until every list is
						// drained.
						Runnable task = (Runnable)taskList.remove(0);
   						// Puts straight into the pool's SynchronousQueue, bypassing execute. No
   						// new thread is started, and put blocks until an idle worker takes the
   						// task, so this thread waits for capacity instead of being rejected.
   						tpe.getQueue().put(task);
   						if(taskList.size() == 0)
   						{
   							// A list leaves the queue once it is empty; queue.remove matches by
   							// equals.
   							queue.remove(taskList);
   						}
   						else
   						{
   							continueExecuting = true;
   						}
        			}
    			}
    			while(continueExecuting);
    			
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    		}
    		return dataExist;
    	}
    }
    
    public static void main(String args[]) throws Exception{
    	for(int i=0;i<3;i++)
    	{
    		ArrayList list = new ArrayList();
    		for(int j=0;j<5;j++)
    		{
    			list.add(new Test(i,j));
    		}
    	}
    	
    	Thread.sleep(30000L);
    	for(int i=0;i<3;i++)
    	{
    		ArrayList list = new ArrayList();
    		for(int j=0;j<5;j++)
    		{
    			list.add(new Test(i,j));
    		}
    	}
    }
}
