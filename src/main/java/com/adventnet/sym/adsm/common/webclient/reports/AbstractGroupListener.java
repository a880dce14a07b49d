package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AbstractGroupListener extends AbstractListener
{
    
    /** Creates new AbstractGroupListener */
    public AbstractGroupListener()
    {
        
        // The management ids this family of group listeners exposes. Subclasses may overwrite the
        // array.
        mgmtIds = new int[] {2003, 2023, 2021, 2001, 2022 };
    }
    
    /**
     *This method return the catergory of the Listener
     * @return The general category of the listener
     */
    @Override
    public Long getCategoryId()
    {
        Long categoryId = new Long(1016L);
        return categoryId;
    }
    
    /* 
     * @param domainName Domain name of the container
     * @param loginId Login Id of the admin user
     * @param baseOuName Name of the OU selected for listing Groups
     * @param attributeList ArrayList of attributes selected for listing Groups
     * @param listener NativeListener for the action
     */
    @Override
    public void doAction(String domainName, Long loginId, String baseOuName,ArrayList attributeList, NativeListener listener) throws Exception
    {
    }
    /**
     * The allmembers flag is dropped. Subclasses that care about it must override this overload,
     * since Action always calls it.
     */
    public void doAction(String domainName, Long loginId, String baseOuName, ArrayList attributeList,boolean allmembers, NativeListener listener) throws Exception
    {
        doAction(domainName, loginId, baseOuName, attributeList, listener);
    }
    
    /**
     * Hook for subclasses to check if all the prerequisites are there in the AttributeList.
     * @param attributeList ArrayList of attributes Selected 
     */
    @Override
    protected void checkAttributeList(ArrayList attributeList)
    {
    }
    
    /**
     * @param containerList ArrayList of OU Names
     * @param dnDomainNameMap Hashtable with key as OU name and value as the associated domain name
     * @param reportFilterConfig ReportFilterConfig
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig)
    {
    	// With no exclusion tables, only the delegated-OU map can add exclusions.
    	executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }
    
    /**
     * @param containerList ArrayList of OU Names
     * @param dnDomainNameMap Hashtable with key as OU name and value as the associated domain name
     * @param excludedOUList Hashtable with key as domainName and values - List of excluded OUs for which the Excluded List has to be applied during action write back
     * @param domainVsExcludeChildOU Hashtable with key as domainName and value as ArrayList with Container details for which the child OU has to be excluded
     * @param reportFilterConfig ReportFilterConfig
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)
    {
    	try
        {
            reportLogger.log(Level.INFO,"Execute Task Started ");
            this.loginId     = reportFilterConfig.getLoginId();
            // Reset before starting the worker. The loop below waits until completedAction sets it
            // back to true.
            isCompleted     = false;
            String domainName = getSchedulerDomains(containerList, dnDomainNameMap);
            Object[] objects = new Object[] { domainName };
            getDescription(objects);
            this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId, reportFilterConfig.getGenerationType());
            setSyncEnabled();
            ArrayList domains = SchedulerUtil.getSchedulerDomains(reportFilterConfig.getScheduleId());
            HashMap delegatedOUMap = null;
            // Delegated OUs of all domains are merged into one map. A later domain's entry
            // overwrites an equal key from an earlier one, and domains mapped to null are skipped.
            if(delegatedDomainOUMap != null)
            {
            	Set<String> keySet = delegatedDomainOUMap.keySet();
            	for(String domain : keySet)
            	{
            		if(delegatedOUMap == null)
                	{
                		delegatedOUMap = new HashMap();
                	}
            		if(delegatedDomainOUMap.get(domain) != null)
            		{
            			delegatedOUMap.putAll((HashMap) delegatedDomainOUMap.get(domain));
            		}
            	}
            }
            //Construct Excluded Container List for the selected containerlist for the current schedule execution
            Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, delegatedOUMap);
            ArrayList attrList = runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
            // Sync runs first, so the attribute list checked and handed to the thread is the one
            // it returns, not a caller-supplied list.
            checkAttributeList(attrList);
            // flag=true marks a scheduled run. The request path passes false.
            Action action = new Action(this.rb, domains, this.loginId, containerList, attrList, this, dnDomainNameMap, true, excludeContainerHash, isSyncEnabled());
            action.start();
            // Blocks this scheduler thread, polling every 200 ms, until the worker signals
            // completion. If completedAction never runs, this loop never ends.
            while(!isCompleted)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }            
            // Generation details are marked with status 1 only after the worker has finished.
            ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);
            reportLogger.log(Level.INFO,"Execute Task Completed ");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Worker thread that runs doAction once per selected container in list order, then signals
     * completion.
     */
    public class Action extends Thread
    {
        private ArrayList containerList       =   null;
        private ArrayList attributeList       =   null;
        private AbstractListener listener        =   null;
        private Hashtable dnDomainNameMap     =   null;
        private Hashtable excludeChildOUHash  =   null;
        private ArrayList domainList          =   null;
        private Long loginId                  =   null;
        private boolean flag                  =   false;
        private boolean isSyncEnabled         =  false;
        private com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle rb =null;
        
        
        public Action(com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle rb, ArrayList domainList, Long loginId, ArrayList list, ArrayList attributeList, AbstractListener li, Hashtable map, boolean flag, Hashtable excludeChildOUHash, boolean isSyncEnabled)
        {
            this.domainList    = domainList;
            this.loginId       = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.listener      = li;
            this.dnDomainNameMap = map;
            this.excludeChildOUHash = excludeChildOUHash;
            this.flag          = flag;
            this.rb            = rb;
            this.isSyncEnabled = isSyncEnabled;
            super.setName("AbstractGrpActionThread");
        }        
        @Override
        public void run()
        {
        	// A fresh GUID list for each run, so results of an earlier run are not carried over.
        	guidList = new ArrayList();
            AbstractGroupListener.this.getQueueProps();
            ArrayList objectIds = getObjIdList();
            // Queue and result-table listeners are registered before any container is processed,
            // so no update from the first container is missed.
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
            resultRegID=ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            for (int i=0;i<containerList.size(); i++)
            {
                try
                {
                    String dn    = (String)containerList.get(i);                   
                    // The listener's shared domainName and exclusion flag are set per container
                    // before doAction. Two Action threads on the same listener would overwrite
                    // each other's values.
                    domainName   = (String)dnDomainNameMap.get(dn);
                    Boolean isExcludeChildOU = Boolean.FALSE;
                    if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn))
                    {
                    	// A container absent from the hash is treated as not excluding child OUs.
                    	isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
                    }
                    listener.setDomainName(domainName);
                    listener.setIsExcludeChildOU(isExcludeChildOU);
                    AbstractGroupListener.this.doAction(domainName, loginId, dn, attributeList, flag, listener);
                    updateQueue();
                }
                catch(LocalizedException e)
                {
                    e.printStackTrace();
                    // A failed container only records its error and the loop goes on. A later
                    // failure overwrites an earlier message.
                    errorMessage  = e.getMessage(rb);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }
            // Counters are cleared before completion is signalled, so the next run starts from
            // zero.
            updatedCount=0;
            totalCount=0;
            completedAction();
        }
    }
    
    /**
     * This method starts a new Thread and completes the Action
     * @param attributeList ArrayList of attributes selected for listing Groups
     * @param request HttpServletRequest with the containerDetails attribute set in the request
     * @param response HttpServletResponse
     */
    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            HttpSession session = request.getSession();
            this.loginId            = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributeList);
            setSyncEnabled();
            HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            Hashtable dnDomainNameMap     =  (Hashtable) containerDetails.get("dnDomainNameMap");
            ArrayList containerList       =  (ArrayList) containerDetails.get("containerList");
            ArrayList domains             =  (ArrayList) containerDetails.get("domains");
            String reportDomains = getReportDomains(domains);
            Object[] objects = new Object[] { reportDomains };
            getDescription(objects);
            // Only the first container is checked. A DN with no domain in the map means the OU was
            // moved outside this tool, so no action is started. An empty containerList throws here
            // and is only printed.
            String domainName = (String)dnDomainNameMap.get(containerList.get(0));
            if(domainName!=null)
            {
                 // Unlike executeTask, this does not wait for the thread. The request returns
                 // while the action still runs.
                 Action action = new Action(this.rb, domains, this.loginId, containerList, attributeList, (AbstractListener)this, dnDomainNameMap, false, excludeContainerHash, isSyncEnabled());
                 action.start();
            }
            else
            {
                System.out.println("Error - the selected OU has been manually moved in AD");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    
    
}
