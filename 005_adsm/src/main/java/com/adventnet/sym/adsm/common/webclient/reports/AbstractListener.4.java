package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base for report listeners. It registers queue and result updates, builds the container and
 * exclusion map, and starts a ReportThread, either from a web request or from a scheduled task.
 */
public abstract class AbstractListener implements NativeListener, ReportTask,RiskReportInterface
{
	public static AdventNetResourceBundle rb = null;
    private Locale locale = null;
    protected static Logger reportLogger = Logger.getLogger("ReportLogger");
    protected Integer reportId = null;
    protected Long generationId = null;
    protected Long loginId = 1L;
	protected boolean isCompleted = true;
    protected boolean continueAction = true;
    protected Long queueRegID = null;
    protected Long resultRegID = null;
    protected ObjectClass objClass = null;
    protected String baseTableName = null;
    protected String resultTableName = null;
    protected boolean isExcludeChildOU = false;
    public String domainName = null;
    protected String desc = "";
    protected String tableKey = "OBJECT_GUID";
    protected int[] mgmtIds = {1004,1144,1143,1023,1006,1145,1149};    
    protected Long mgmtGenerationId = null;
    protected String mgmtResultTableName = null;
    protected String errorMessage = null;
    protected boolean isPhotoAttribPresent = false;
	protected Hashtable delegatedDomainOUMap = null;
	protected ReportFilterConfig reportFilterConfig;
	protected ArrayList tableNames;
	public ADMPAuthObject authObject = null;
	
    public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            HttpSession session = request.getSession();
            // Replaces the default login id with the id of the current session user.
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            checkAttributeList(attributeList);
            HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
            Hashtable excludeContainerHash = (Hashtable) containerDetails.get("excludeContainerHash");
            ArrayList containerList = (ArrayList) containerDetails.get("containerList");
            ArrayList domains = (ArrayList) containerDetails.get("domains");
            String reportDomains = getReportDomains(domains);                //No I18N
            getDescription(new Object[]{reportDomains});
            ArrayList objectIds = getObjIdList();
            reportLogger.log(Level.FINE,"Registering queues for the generation ID : "+generationId);
            // Both queues are registered before the report thread starts, so the thread has
            // registration ids to post updates to.
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            if(isPhotoAttribPresent)
            {
                // Falls back to server.home when product.home is not set. One thumbnail folder is
                // created per domain DN, and mkdirs also creates any missing parent folders.
                String productHome = System.getProperty("product.home");
                if(productHome == null)
                {
                    productHome = System.getProperty("server.home");    
                }    
                for(int index =0; index < domains.size();index++)
                {
                    String domainDN = (String) domains.get(index);
                    String path = "webapps"+File.separator+"adsm"+File.separator+
                                    "temp"+File.separator+"userPhotos"+File.separator+"thumbnailPhoto"+File.separator + domainDN;  //No I18N   
                    File file = new File(productHome + File.separator + path);
                    file.mkdirs(); 
                }    
            }
            checkContainerAndExcludeHash(containerList, excludeContainerHash);
            ReportThread action = new ReportThread(rb, loginId,
            		containerList , attributeList,
            		this, excludeContainerHash);
            action.start();
            reportLogger.log(Level.FINE,"Started report Thread for generation ID : "+generationId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public ArrayList<String> getViewAttributeList(Integer reportId,Long loginId)
    {
        ArrayList<String> viewAttrList = new ArrayList<String>();
        ArrayList<Properties> viewPropList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
        for(Properties prop :viewPropList)
        {
            String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
            String columnName = (String) prop.get("ATTRIB_COLUMN_NAME");
			// A lock-out status column needs two LDAP attributes, lockoutTime and
			// msDS-ResultantPSO, so both are added alongside the column's own attribute. The
			// contains checks keep every name in the list unique.
			if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
				if(!viewAttrList.contains("lockoutTime")) {
					viewAttrList.add("lockoutTime");
				}
				if(!viewAttrList.contains("msDS-ResultantPSO")) {
					viewAttrList.add("msDS-ResultantPSO");
				}
			}
            if(!viewAttrList.contains(ldapName))
            {
                viewAttrList.add(ldapName);
            }
        }   
        return viewAttrList;
        
    }
    
    // Maps each container DN to whether its child OUs are to be excluded, adding delegated
    // child OUs where needed, and replaces the content of containerList with the mapped DNs.
    public Hashtable constructExcludeContainerHash(ArrayList containerList, Hashtable domainVsExcludeChildOU, Hashtable excludedOUHash, HashMap delegatedOUAndExcludedMap)
    {
		Hashtable excludeContainerHash = new Hashtable();
		for (int i =0;i<containerList.size();i++)
		{
			String dn = (String) containerList.get(i);
			String domainName = DomainUtil.getDomainNamefromDN(dn);
			Boolean isExcludeChildOU = Boolean.FALSE;             
			if (domainVsExcludeChildOU!=null && domainName!=null && domainVsExcludeChildOU.containsKey(domainName))
			{
				isExcludeChildOU = (Boolean)domainVsExcludeChildOU.get(domainName);
			}
			// A domain-wide setting of true for excluding child OUs takes precedence; the per-OU
			// and delegation checks run only when that setting is false or absent.
			if(!isExcludeChildOU) // a container that is the parent of an excluded OU excludes its child OUs
			{
				Boolean isParentOfExcludedOU = Boolean.FALSE;
				ArrayList excludedOUList = new ArrayList();
				if (excludedOUHash!=null && domainName!=null && excludedOUHash.containsKey(domainName))
				{
							excludedOUList	=(ArrayList) excludedOUHash.get(domainName);
				}
				for(int counter=0;counter < excludedOUList.size(); counter++)
				{
					String excludedOUDN = (String) excludedOUList.get(counter);

					// DNs are read as suffixes: an excluded OU lies under this container when its
					// DN ends with the container DN. For example, "OU=B,OU=A,DC=x" ends with
					// "OU=A,DC=x", so container "OU=A,DC=x" is marked as excluding its child OUs.
					if(excludedOUDN.endsWith(dn))
					{
						isParentOfExcludedOU = Boolean.TRUE;
						break;
					}
				}
				if(!isParentOfExcludedOU) 
				{
					// The delegation map supplies the value only when no excluded OU was found
					// below dn. A true value also pulls in every delegated OU under dn, each with
					// its own mapped value.
					if(delegatedOUAndExcludedMap != null && delegatedOUAndExcludedMap.get(dn) != null)
					{
						isParentOfExcludedOU = (Boolean) delegatedOUAndExcludedMap.get(dn);
						if(isParentOfExcludedOU)
						{
							ArrayList delegatedOUList = new ArrayList(delegatedOUAndExcludedMap.keySet());
							if( delegatedOUAndExcludedMap.get(dn) != null && (Boolean)delegatedOUAndExcludedMap.get(dn))
							{
								Criteria criteria = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 11);
								criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), dn, 1));
								ArrayList ouList = OUUtil.getOUList(domainName, criteria);
								ouList.retainAll(delegatedOUList);
								for(Object ouDN : ouList)
								{
									excludeContainerHash.put(ouDN, delegatedOUAndExcludedMap.get(ouDN));
								}		
							}
						}
					}
				}
				excludeContainerHash.put(dn,isParentOfExcludedOU);
			}
			else
			{
				excludeContainerHash.put(dn,isExcludeChildOU);
			}
		}
		// containerList is rewritten in place from the map keys, so callers see the delegated OUs
		// added above. Duplicate DNs collapse into one entry, and the Hashtable does not keep the
		// original order.
		ArrayList newContainerList = new ArrayList(excludeContainerHash.keySet());
		containerList.clear();
		containerList.addAll(newContainerList);
		return excludeContainerHash;
    }
    
    public void deleteResult(String tableName,long time) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            Criteria crit = new Criteria(new Column(tableName,"LAST_LOGON_TIME"),Long.valueOf(time),5);
            crit = crit.and(new Criteria(new Column(resultTableName,"REPORT_GENERATION_ID"),generationId,0));
            sq.setCriteria(crit);
            Join join = new Join(new Table(tableName),new Table(resultTableName),new String[] { "OBJECT_GUID" },new String[] { "OBJECT_GUID" },2);
            sq.addJoin(join);
            sq.addSelectColumn(new Column(tableName,"OBJECT_GUID"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            // Works in two steps: it first collects the GUIDs of matching rows in tableName that
            // have a result row for this generation, and then deletes those result rows for this
            // generation only.
            ArrayList l = new ArrayList();
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext()) {
                Row r = (Row)it.next();
                l.add(r.get("OBJECT_GUID"));
            }
            // Skips the delete when nothing matched, so an empty GUID array is never passed as a
            // criteria value.
            if(l.size()>0){
                String[] guids = new String[l.size()];
                for(int i =0;i<l.size();i++)
                    guids[i] = (String) l.get(i);
                Criteria c = new Criteria(new Column(resultTableName,"OBJECT_GUID"),guids,8);
                c = c.and(new Criteria(new Column(resultTableName,"REPORT_GENERATION_ID"),generationId,0));
                CommonUtil.getPersistence().delete(c);
            }
        }
        catch(Exception e) {e.printStackTrace();}
    }
    
    protected ArrayList getObjIdList()
    {
        objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
        ArrayList objectIds = new ArrayList();
        // Sets objClass as a side effect; the returned list always holds exactly one id, the id of
        // the object class for baseTableName.
        objectIds.add(objClass.getId());
        return objectIds;
    }
    
    @Override
    public void setRb(AdventNetResourceBundle rb) {
        // rb is static, so setting it on one listener changes the bundle for all listeners, and
        // each ReportThread receives that shared value.
        AbstractListener.rb = rb;
    }
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    public Locale getLocale() {
        return this.locale;
    }
    
   
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig)
    {
    	executeTask(containerList, dnDomainNameMap, null,null,reportFilterConfig);
    }
    
    /*
     * Runs the report for the given containers and waits until the report thread has completed.
     * dnDomainNameMap is used to describe the selected domains of the report.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
    {
        try
        {
			reportLogger.log(Level.INFO, "Execute Task Started ");  //No I18N
            loginId = reportFilterConfig.getLoginId();
            // Cleared before the report thread starts so that the wait loop below cannot see a
            // stale true from an earlier run.
            isCompleted = false;
			String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);
			getDescription(new Object[]{schedulerDomains});
            generationId = ReportHandler.addReportGenerationDetails(reportId,desc, loginId,reportFilterConfig.getGenerationType());
            ArrayList objectIds = getObjIdList();
            queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
            HashMap delegatedOUMap = null;
            // Merges the per-domain delegation maps into one map keyed by OU DN. It stays null
            // when nothing is delegated, which constructExcludeContainerHash accepts.
            if(delegatedDomainOUMap != null) {
                Set<String> keySet = delegatedDomainOUMap.keySet();
                for(String domain: keySet) { 
                	if(delegatedOUMap == null) {
                    	delegatedOUMap = new HashMap();
                		
                	}
                	if(delegatedDomainOUMap.get(domain) != null) {
                		delegatedOUMap.putAll((HashMap) delegatedDomainOUMap.get(domain));
                	}
                }
            }
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList,delegatedOUMap);
            ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap, containerList);
            checkAttributeList(attrList);
            checkContainerAndExcludeHash(containerList, excludeContainerHash);
			ReportThread action = new ReportThread(rb, loginId, containerList, attrList,this,excludeContainerHash);
            action.start();
            // Blocks the caller by polling every 200 ms until isCompleted turns true again, so the
            // generation details below are updated only after the report thread has finished. If
            // isCompleted never becomes true, this loop never ends.
            while(!isCompleted)
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            ReportHandler.updateReportGenerationDetails(generationId, 1,desc, loginId,"RDH_"+resultRegID);
			reportLogger.log(Level.INFO, "Execute Task Completed ");  //No I18N
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	protected void resetScheduleAttrMap() {
		ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        for(int i=0;i<tableNames.size();i++) {           
            String tableName = (String) tableNames.get(i);
            ReportAttributeHandler.getInstance().resetScheduleTableAttriburesMap(tableName,reportId,reportFilterConfig.getSchedulerValuesMapping());
        }
		// Cleared after the scheduler mappings are reset so that later code reloads the table
		// list.
		this.tableNames = null;
	}
	
	
    public Integer getResultCount()
    {
        // -1 signals a failed generation to callers and is kept apart from a real count of zero.
        if(errorMessage != null)
        {
            return new Integer(-1);
        }    
        return ReportHandler.getSIDReportCount(generationId,resultTableName);
    }
    
    public void mgmtAction(HttpServletRequest request,ReportBean bean)
    {
        HttpSession session = request.getSession();
        loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");//No I18N
        String hostId = request.getRemoteHost();
        try
        {
            // A run that is still in progress makes this call return at once, so two management
            // actions never overlap on one listener; isCompleted is cleared just below to claim
            // the run.
            if(!isCompleted)
            {
                return;
            }    
            isCompleted = false;
            continueAction = true;
            DataObject obj = ReportHandler.getReportDetails((Integer)bean.get("mgmtReportId"));  //No I18N
            Row r = obj.getFirstRow("ADSMReports");     //No I18N
            mgmtResultTableName = (String) r.get("RESULT_TABLE_NAME");
            ArrayList list = null;
			Properties p = new Properties();
			p.put("TABLE_NAME" , mgmtResultTableName);//No i18N
			p.put("ATTRIB_COLUMN_NAME" , "OBJECT_GUID");//No i18N
            ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns((Integer)bean.get("mgmtReportId"));//No I18N
            Long menuId = (Long)bean.get("menuId");  //No I18N
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(mgmtResultTableName);
            // For menu ids below 22, a SID_STRING column from the base table is appended, so the
            // fetched rows carry each object's SID for the modify action.
            if(menuId < 22L)
            {
                Properties sidProps = new Properties();
                sidProps.put("ATTRIB_ID",mgmtIds[1]);
                sidProps.put("ATTRIB_COLUMN_NAME","SID_STRING");        //No i18N
                sidProps.put("TABLE_NAME", baseTableName);
                sidProps.put("RELATIONAL_TYPE", new Integer(0));
                attributeList.add(sidProps);
            }
            Criteria crit = null;
			Criteria resultTableCriteria = null;
			Criteria columnSearchCriteria = null;
			Hashtable multipleValuesSids = new Hashtable();
		    // Reads the rows of the earlier generation mgmtGenerationId from the management
		    // report's result table; these rows become the targets of the modify action.
		    list = ReportResultUtil.getRows(this, mgmtGenerationId, mgmtResultTableName,attributeList, p,true,-1,-1, multipleValuesSids,resultTableCriteria,columnSearchCriteria,tableKey,new ArrayList<String>());
            ArrayList tableNames = new ArrayList();
            Integer count = ReportHandler.getSIDReportCount(mgmtGenerationId,tableNames,crit,mgmtResultTableName);
            request.setAttribute("recordsCount", count);
			request.setAttribute("multipleValuesSids", multipleValuesSids);
            request.setAttribute("result", list);
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");  //No I18N
            ModifyAction action = new ModifyAction(hostId,authObject,bean,list,getReportAttributeList(),mgmtIds);
            action.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
