/*
 * Builds a report from values imported through CSV by turning them into an LDAP search and
 * streaming the matching directory objects into the ADSMCSVReportResult table. start loads the
 * attribute settings for each object type in the configuration DataObject, then runs an Action
 * thread. That thread builds the filter, registers the result and queue processors, and searches
 * every authorized OU with this object as the listener. Along the way it may fetch attributes from
 * every DC, then waits for any domain sync before recording the generation details. The thread
 * writes searchString, authOUList, objectIds, multiDCAttributes and domainName, and startNative
 * reads them later, so startNative depends on the thread having run first.
 */
package com.adventnet.sym.adsm.common.webclient.reports.advanced;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class CSVReportsListener extends AbstractAdvancedReportsListener {

	private Long loginId = null;
	private Integer reportId = null;
	private String noOfObjects = null;
	private Hashtable resultData = null;
	/**
	 * Filled by the Action thread once every object type's clauses are combined, and read by
	 * startNative when the search is repeated against a single DC.
	 */
	private String searchString = "";
	private DataObject cvcDO = null;
	/**
	 * Set by the Action thread from the attribute details; a non-empty list switches the run into
	 * multi-DC mode.
	 */
	private ArrayList multiDCAttributes = null;
	private ArrayList objectIds = null;
	/**
	 * getTableColumns declares its own UNIQUE_ID keyColumn, which hides this field inside that
	 * method.
	 */
	private String keyColumn = "OBJECT_GUID";
	private boolean isPasswordExpiryDate = false;
	/**
	 * Set by loadAttributeDetails when member or memberOf is requested; the Action thread then
	 * starts a domain sync instead of reading those attributes directly.
	 */
	protected boolean isSyncEnabled = false;
	
	/**
	 * Only stores its arguments and sets defaults; no directory or database work happens until
	 * start is called.
	 */
	public CSVReportsListener(Integer reportId, Long loginId,AdventNetResourceBundle rb)
	{
		this.loginId = loginId;
		this.reportId = reportId;
		this.resultTableName = "ADSMCSVReportResult";
		this.noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports","NumberOfObjects");
		this.resultData = new Hashtable();
		this.rb = rb;
	}
	
	/**
	 * Repeats the stored search string in each authorized OU against the named DC, fetching only
	 * the native forms of the multi-DC attributes. Any failure is printed and ends the loop, so
	 * later OUs are skipped.
	 */
	public void startNative(String dcName,NativeListener listener,boolean isFirstDC)
	{
		try
		{
			reportLogger.log(Level.INFO,"MDC search string::"+this.searchString);
									
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(this.domainName, this.loginId);
				
			for(int index=0;index<this.authOUList.size();index++)
			{
				String dn = (String)this.authOUList.get(index);
				ADHandler.getSearchObjects(domainDetails,dn,dcName,this.searchString,MultiDCUtil.getNativeAttributes(multiDCAttributes),listener);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Fills attributeProps with one list of attribute Properties per object id. loadAttributeList,
	 * loadAttributeDetailsList and getTableColumns all read that map, so this must run before
	 * them.
	 */
	private void loadAttributeDetails()
	{
		try
		{
			this.attributeProps = new Hashtable();
			ArrayList objectIds = CVCDataUtil.getObjectIds(this.cvcDO);
			
			for(int i=0;i<objectIds.size();i++)
			{
				Integer objectId = (Integer)objectIds.get(i);
				ArrayList list = ReportAttributesUtil.getAttributeDetailsList(this.reportId.intValue(),objectId,this.loginId);
				
				ArrayList attributes = new ArrayList();
				for(int j=0;j<list.size();j++)
				{
					Properties attribProp = (Properties)list.get(j);
					String ldapName = (String)attribProp.get("ATTRIB_LDAP_NAME");
					// Group membership attributes are not fetched as columns. They only switch on
					// the sync, so they never reach attributeProps.
					if(ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("memberOf"))
					{
						isSyncEnabled = true;
					}
					else
					{
						attributes.add(attribProp);
					}
				}
				this.attributeProps.put(objectId,attributes);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges the LDAP names across all object types without duplicates, keeping the order of first
	 * appearance. For example, user attributes [cn, mail] and group attributes [cn] give [cn,
	 * mail].
	 */
	private ArrayList loadAttributeList()
	{
		ArrayList ret = new ArrayList();
		try
		{
			ArrayList objectIds = CVCDataUtil.getObjectIds(this.cvcDO);
			
			for(int i=0;i<objectIds.size();i++)
			{
				Integer objectId = (Integer)objectIds.get(i);
				ArrayList list = (ArrayList)this.attributeProps.get(objectId);
				
				for(int j=0;j<list.size();j++)
				{
					Properties p = (Properties)list.get(j);
					if(!ret.contains(p.get("ATTRIB_LDAP_NAME")))
					{
						ret.add(p.get("ATTRIB_LDAP_NAME"));
					}
					// The password expiry value depends on the resultant password settings object,
					// so msDS-ResultantPSO is fetched as well. The flag also makes the thread load
					// domain policies.
					if(ReportsUtil.PASSWORD_EXPIRY_DATE_ATTRIB_ID.equals(p.get("ATTRIB_ID")))
					{
						if(!ret.contains("msDS-ResultantPSO"))
							ret.add("msDS-ResultantPSO");
						this.isPasswordExpiryDate = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Concatenates every object type's attribute Properties without removing duplicates. The
	 * result is used only to pick out the multi-DC attributes.
	 */
	private ArrayList loadAttributeDetailsList()
	{
		ArrayList ret = new ArrayList();
		try
		{
			ArrayList objectIds = CVCDataUtil.getObjectIds(this.cvcDO);
			
			for(int i=0;i<objectIds.size();i++)
			{
				Integer objectId = (Integer)objectIds.get(i);
				ArrayList list = (ArrayList)this.attributeProps.get(objectId);
				ret.addAll(list);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Maps each table name to the columns the update queue must fill, and adds UNIQUE_ID to every
	 * table so its rows can be matched. A table whose attributes all pass isSupportedAttribute
	 * gets no entry at all.
	 */
	private Hashtable getTableColumns()
	{
		Hashtable ret = new Hashtable();
		try
		{
			ArrayList objectIds = CVCDataUtil.getObjectIds(this.cvcDO);
			String keyColumn = "UNIQUE_ID";
			
			for(int i=0;i<objectIds.size();i++)
			{
				Integer objectId = (Integer)objectIds.get(i);
				ArrayList list = (ArrayList)this.attributeProps.get(objectId);
				
				for(int j=0;j<list.size();j++)
				{
					Properties p = (Properties)list.get(j);
					String tableName = p.getProperty("TABLE_NAME");
					String column = p.getProperty("ATTRIB_COLUMN_NAME");
					String ldap = p.getProperty("ATTRIB_LDAP_NAME");
					
					if(!MultiDCUtil.isSupportedAttribute(ldap,column))
					{
						ArrayList columns = (ArrayList)ret.get(tableName);
						if(columns == null)
						{
							columns = new ArrayList();
							ret.put(tableName,columns);
						}
						if(!columns.contains(column))
						{
							columns.add(column);
						}
					}
				}
			}
			Enumeration e = ret.keys();
			while(e.hasMoreElements())
			{
				String tableName = (String)e.nextElement();
				ArrayList columns = (ArrayList)ret.get(tableName);
				if(!columns.contains(keyColumn))
				{
					columns.add(keyColumn);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	private void initialize()
	{
		loadAttributeDetails();
	}
	
	public void start(DataObject cvcDO,StatusUpdater status)
    {
		// A run in progress has isCompleted false, so a second call returns at once. It is cleared
		// here and set again when the thread ends.
		if(!isCompleted)
			return;
		this.statusController = status;
		continueAction = true;
		isCompleted = false;
		this.cvcDO = cvcDO;
		// Must come before Action is built, because isSyncEnabled is handed over by value and only
		// gets set while the attribute details load.
		initialize();
		
		statusController.setIsCompleted(false);
		
		Action baseThread = new Action(loginId,cvcDO,statusController,this,this,isSyncEnabled);
		baseThread.start();
    }
	
	
	/**
	 * Worker thread for one report run. It uses the outer instance as both the NativeListener and
	 * the multi-DC task, so search results flow back into CSVReportsListener.
	 */
	class Action extends Thread
	{
		private Long loginId = null;
		private NativeListener listener = null;
		private StatusUpdater statusController = null;
		private AbstractMultiDCTask task = null;
		private boolean isSyncEnabled = false;
		
		public Action(Long loginId,DataObject cvcDO,StatusUpdater statusController,NativeListener listener,AbstractMultiDCTask task,boolean isSyncEnabled)
		{
			this.loginId = loginId;
			this.listener = listener;
			this.statusController = statusController;
			this.task = task;
			this.isSyncEnabled = isSyncEnabled;
			super.setName("ReportFromCSVActionThread");
		}
		
		/**
		 * Any exception not caught inside ends the thread without calling completedAction.
		 */
		public void run()
		{
			try
			{
				Long actionId=ClientUtil.getActionId(reportId);
				ArrayList domainsList = InputsUtil.getDomainList(cvcDO);
				ArrayList objectsList = InputsUtil.getObjectsList(cvcDO);
				
				ArrayList objectIdList = CVCDataUtil.getObjectIds(cvcDO);
				
				ArrayList conditionAttribs = new ArrayList();
				
				String userString ="";
				String groupString = "";
				String compString = "";
				
				// Build LDAP filter clauses per object type from the imported CSV values
				for(int i=0;i<objectIdList.size();i++)
				{
					Integer objID = (Integer)objectIdList.get(i);
					
					// These locals hide the outer searchString field, so the field is set only
					// after this loop ends.
					String searchString = "";
					String notEQSearchString = "";
					
					Hashtable attribVsFilter = InputsUtil.getAttribVsFilterType(cvcDO,objID);
					reportLogger.log(Level.FINE,"attribVsFilter::"+attribVsFilter);
					Hashtable valuesTable = InputsUtil.getImportResult(cvcDO,objID,reportId);
					
					reportLogger.log(Level.FINE,"import values::"+valuesTable);
					
					
					// Each entry holds one imported row: the row index maps to a Properties of
					// attribute name and value.
					Enumeration e = valuesTable.keys();
					while(e.hasMoreElements())
					{
						Long index = (Long)e.nextElement();
						Properties userValues = (Properties)valuesTable.get(index);
						Enumeration e1 = userValues.keys();
						while(e1.hasMoreElements())
						{
							String attributeName = (String)e1.nextElement();
							// Columns that have no filter type set for this object type do not
							// take part in the filter.
							if(!attribVsFilter.containsKey(attributeName))
								continue;
							
							Integer criteriaID = (Integer)attribVsFilter.get(attributeName);
							String attributeValue = userValues.getProperty(attributeName);
							boolean emptyValue = false;
							
							if(attributeValue!=null)
							{
								// Special characters are escaped before the GUID is converted, so
								// the value becomes a valid filter assertion. An empty value
								// becomes the wildcard.
								attributeValue = CommonUtil.escapeSpecialCharacters(attributeValue);
								if(attributeName.equals("objectGUID"))
								{
									attributeValue = CSVUserListener.convertGuidToHexDecimal(attributeValue);
								}
								if(attributeValue.equals(""))
								{
									attributeValue = "*";
									emptyValue = true;
								}
								
								// Criterion 1 is an equality match, and the clauses are later ORed
								// together. For example, rows a and b on cn give (cn=a)(cn=b),
								// which becomes (|(cn=a)(cn=b)). An empty cell gives (!(cn=*)),
								// which matches objects with no value for cn.
								if(criteriaID.intValue()==1)
								{
									if(emptyValue)
									{
										searchString = searchString +"(!("+attributeName+"="+attributeValue+"))";
									}
									else
										searchString = searchString +"("+attributeName+"="+attributeValue+")";
								}
								else if(criteriaID.intValue()==3)
								{
									if(emptyValue)
									{
										notEQSearchString = notEQSearchString +"("+attributeName+"="+attributeValue+")";
									}
									else
										notEQSearchString = notEQSearchString +"(!("+attributeName+"="+attributeValue+"))";
								}
								
								if(!conditionAttribs.contains(attributeName))
									conditionAttribs.add(attributeName);
							}
						}
					}
				
					// Object ids 1, 2 and 3 feed the user, group and computer filters. Clauses for
					// any other id are built and then dropped.
					if(objID.intValue()==1)
					{
						if(!searchString.equals(""))
						userString = userString +"(|"+searchString+")";
						if(!notEQSearchString.equals(""))
							userString = userString +"(&"+notEQSearchString+")";
					}
					else if(objID.intValue()==2)
					{
						if(!searchString.equals(""))
						groupString  = groupString + "(|"+searchString+")";
						
						if(!notEQSearchString.equals(""))
							groupString = groupString +"(&"+notEQSearchString+")";
					}
					else if(objID.intValue()==3)
					{
						if(!searchString.equals(""))
						compString = compString + "(|"+searchString+")";
						
						if(!notEQSearchString.equals(""))
							compString = compString +"(&"+notEQSearchString+")";
					} 
				}
				
				if(!userString.equals(""))
				{
					userString = "(&(objectClass=user)(objectCategory=user)(!(sAMAccountType=805306370))"+userString+")";
				}
				if(!groupString.equals(""))
				{
					groupString = "(&(objectClass=group)"+groupString+")";
				}
				if(!compString.equals(""))
				{
					compString = "(&(objectClass=computer)"+compString+")";
				}
				// If no usable criteria were imported, the thread ends before registering queues.
				// The report is still marked complete, so the status does not stay in progress.
				if(userString.equals("")&&groupString.equals("")&&compString.equals(""))
				{
					reportLogger.log(Level.INFO,"Search string empty, returning!!!!");
					isCompleted = true;
					statusController.setIsCompleted(isCompleted);
					return;
				}
				
				
				// Writes the outer field. User, computer and group filters are ORed so that one
				// search returns all three object classes.
				searchString = "(|"+userString+compString+groupString+")";
				reportLogger.log(Level.INFO,"CSV report searchString  : : "+CSVReportsListener.this.searchString);
				
				ArrayList attributeList = loadAttributeList();
				// Attributes fetched per DC are left out of the main search, and the group and
				// Exchange dependency attributes are added in their place.
				attributeList = MultiDCUtil.getNonMultiDCAttributes(attributeList);
				
				ReportAttributesUtil.addGroupDependencyAttribs(attributeList);	
				ReportAttributesUtil.addExchDependencyAttribs(attributeList);
				
				Hashtable tableColumns = getTableColumns();
				
				// Sets the outer objectIds, which registerForUpdate on the next line needs.
				initializeQueues(objectsList);
				
				queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,tableColumns);
				resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("ADSMCSVReportResult");
				
				HashMap ouAndExcludeMap = null;
				// Each pass overwrites domainName and authOUList, so the search, multi-DC and sync
				// steps below use the values of the last domain listed.
				for(int i=0;i<domainsList.size();i++)
				{
					String domainDn = (String)domainsList.get(i);
					
					domainName = DomainUtil.getDomainName(domainDn);
					
					if(isPasswordExpiryDate)
					{
						PolicyHandler.addPolicies(domainName,CommonUtil.ADMIN_LOGIN_ID);
					}
					loadDomainProps();
					
					dbProps.put("appendUVH", Boolean.TRUE);
					// With OU-based delegation, the delegated OUs come from the map, which also
					// records for each OU whether its child OUs are excluded. Otherwise the
					// helpdesk OU list is used.
					if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))&& authObject != null)
					{
						ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
						if(ouAndExcludeMap !=null)
						{
							authOUList = new ArrayList(ouAndExcludeMap.keySet());
						}
					}else
					{
					authOUList = HelpdeskUtil.getOUList(domainName,loginId);
					}
					
					// When no OUs are authorized, the whole domain is searched from its root DN.
					if(authOUList.isEmpty())
					{
						authOUList.add(domainDn);
					}
				}
				// A non-empty list hands a per-DC fetch to MultiDCHandler, with this object as the
				// task, and marks the run so it waits for that fetch afterwards.
				multiDCAttributes = MultiDCUtil.getMultiDCAttribs(loadAttributeDetailsList());
				if(multiDCAttributes.size()>0)
				{
					isMultiDC = true;
					MultiDCHandler.getInstance().execute(queueRegID,multiDCAttributes,objectIds,domainName,loginId,task);
				}
				String key = "";
				Hashtable domainKey = new Hashtable();
				if(isSyncEnabled)
				{
					// The returned key identifies the sync process, and its status is polled below
					// before the run completes.
					key = DomainHandler.doReportSync(domainName,1L,new String[]{"user","group","computer","contact","groupMember","primaryGroup"});
					domainKey.put(key,domainName);
				}
				statusController.setProgressTask(6);
				
				int index = 0;
				try
				{
					for(;index<authOUList.size();index++)
					{
						String dn = (String)authOUList.get(index);
						// The child-OU exclusion flag is set on the listener before each OU is
						// searched, so results are filtered per OU.
						if(ouAndExcludeMap !=null && !(ouAndExcludeMap.isEmpty()))
						{
							Boolean isExcludeChildOu= (Boolean)ouAndExcludeMap.get(dn); 
							listener.setIsExcludeChildOU(isExcludeChildOu);
						}
						ADHandler.getObjects(domainName,loginId,dn,attributeList,searchString,listener);//No I18N
					}
				}
				catch(LocalizedException e)
				{
					e.printStackTrace();
				}
				if(isMultiDC)
				{
					waitForMultiDCCompletion();
				}
				
				DataObject reportDO = ReportHandler.getReportDetails(reportId);
				Row reportRow = reportDO.getFirstRow("ADSMReports");
				// The result table name is read from the ADSMReports row stored for this report,
				// not taken from the field set in the constructor.
				String resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
				String defaultDescription = rb.getString("admp.reports.user_reports.reportTabLinks.reportdesc.report_from_csv");
		
				ReportHandler.updateReportGenerationDetails(generationId,1,defaultDescription,resultTableName,loginId);
				
				if(!domainKey.isEmpty())
				{
					String syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
					// Polls every 200 ms until the sync status is no longer "false" or the action
					// is stopped. No time limit applies.
					while(continueAction&&syncStatus.equalsIgnoreCase("false"))
					{
						try
						{
							Thread.sleep(200);
						}
						catch(Exception e){}
						syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
					}
				}
				
				completedAction();
			}	
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		/**
		 * Turns the object class names into directory object ids. A failed lookup leaves the list
		 * only partly filled.
		 */
		private void initializeQueues(ArrayList objectsList)
		{
			try
			{
				objectIds = new ArrayList();
				for(int i=0;i<objectsList.size();i++)
				{
					String objClass = (String)objectsList.get(i);
					
					ObjectClass objDetails = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
					objectIds.add(objDetails.getId());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Polls MultiDCHandler every 100 ms with no timeout, setting the progress to the
	 * fetching-from-all-DCs task on each pass, until the registered queue reports it is complete.
	 */
	private void waitForMultiDCCompletion()
	{
		try
		{
			boolean multiDCValues = MultiDCHandler.getInstance().isCompleted(queueRegID);
			while(!multiDCValues)
			{
				statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_MEMBERS_FROM_ALL_DCS.getValue());
				Thread.sleep(100);
				
				multiDCValues = MultiDCHandler.getInstance().isCompleted(queueRegID);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
