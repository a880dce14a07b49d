package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class GetProxyUsersListener extends BaseExchangeListener {

	protected void checkAttributeList(ArrayList attributeList) {
		if(!attributeList.contains("userAccountControl"))
			attributeList.add("userAccountControl");
	}
	
	private static String escapeFilterValue(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void removeInputParams(ReportBean reportBean) {
		HashMap inputDataMap = (HashMap)reportBean.get("reportInputParams");
		if(inputDataMap != null && inputDataMap.containsKey("trustee"))
			inputDataMap.put("trustee", new ArrayList());
	}


	public void doAction(String domainName,Long loginId, String adDN, ArrayList attribList,NativeListener listener) throws Exception
	{
	
	}

		public void doAction (String domainName,Long loginId,String adDN,String trustee,ArrayList attribList,NativeListener listener) throws Exception 
		{
			ADHandler.getProxyAddressBasedUsers(domainName,loginId, adDN,trustee,attribList,listener);
		}


	public void executeTask (ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig  reportFilterConfig)
	{
		executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
	}
	
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig  reportFilterConfig) 
	{	
		try
		{
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			String trustee = "";
			String proxyAddress = "";
			for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
				if (!admpInput.getIsMultiple()) {
					proxyAddress = admpInput.getValue();
					trustee = "*" + escapeFilterValue(proxyAddress) + "*";
				}
			}
			String reportNameDomainName = getSchedulerDomains(containerList, dnDomainNameMap);
			getDescription(new Object[] {reportNameDomainName});
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc,loginId,reportFilterConfig.getGenerationType());
			setSyncEnabled();
			ArrayList scheduledDomains = SchedulerUtil.getSchedulerDomains(reportFilterConfig.getScheduleId());
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU,excludedOUList, null);
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
			Action action = new Action(loginId,scheduledDomains, containerList,attrList, this, dnDomainNameMap, trustee,excludeContainerHash, isSyncEnabled());
			action.start();
			while (!isCompleted) 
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
			ReportHandler.updateReportGenerationDetails (this.generationId,1, desc,loginId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public class Action extends Thread 
	{
		private ArrayList containerList = null, attributeList = null;
		private NativeListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private String trustee = null;
		private Long loginId = null;
		private Hashtable excludeChildOUHash = null;
		private ArrayList domainList = null;
		private boolean isSyncEnabled = false;

		public Action(	Long loginId, 
			ArrayList domainList, 
			ArrayList containerList,
			ArrayList attributeList, 
			NativeListener listener, 
			Hashtable dnDomainNameMap, 
			String trustee,
			Hashtable excludeChildOUHash,
			boolean isSyncEnabled) 
		{
			this.loginId = loginId;
			this.containerList = containerList;
			this.attributeList = attributeList;
			this.listener = listener;
			this.excludeChildOUHash = excludeChildOUHash;
			this.dnDomainNameMap = dnDomainNameMap;
			this.trustee = trustee;
			this.domainList = domainList;
			this.isSyncEnabled = isSyncEnabled;
		}

		public void run()
		{
			String domainName = null;
			String adDN = null;
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			String key = "";
			Hashtable<String , String> domainKey = new Hashtable<String , String>();

			if(isSyncEnabled)
			{
				attributeList = ADSyncUtil.getNonSyncAttributes(attributeList);
				for(int i = 0; i < domainList.size(); i++)
				{
					key = DomainHandler.doReportSync((String)domainList.get(i), CommonUtil.ADMIN_LOGIN_ID, new String[] {"user", "group", "computer", "contact", "groupMember", "primaryGroup"});
					domainKey.put(key, (String) domainList.get(i));
				}
			}

			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			for (int i = 0; i < containerList.size(); i++)
			{
				try 
				{
					adDN = (String) containerList.get(i);
					domainName = (String) dnDomainNameMap.get(adDN);
					GetProxyUsersListener.this.domainName=domainName;
					tableProps.put("domainName", domainName);
					queue.registerForUpdation(baseTableName,generationId,tableProps);
					Boolean isExcludeChildOU =  Boolean.FALSE;
					if(excludeChildOUHash!=null&&excludeChildOUHash.containsKey(adDN)){
						isExcludeChildOU = (Boolean)excludeChildOUHash.get(adDN);
					}
					
					listener.setIsExcludeChildOU(isExcludeChildOU);
					listener.setDomainName(domainName);
					reportLogger.log(Level.INFO,"Datas for the Report ID "+GetProxyUsersListener.this.reportId+", Attribute List : "+attributeList+", Trustee : "+trustee+" Distinguished Name : "+adDN);
					doAction(domainName, loginId,adDN, trustee, attributeList, listener);
					updateQueue();
				}
				catch (LocalizedException e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage(AbstractListener.rb);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					errorMessage = ex.getMessage();
				}
			}

			updatedCount = 0;
			totalCount = 0;
			// wait for the domain sync started above to finish
			if(!domainKey.isEmpty())
			{
				String syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);

				while(continueAction && syncStatus.equalsIgnoreCase("false"))
				{
					try
					{
						Thread.sleep(200);
					}
					catch(Exception ex)
					{

					}
					syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
				}
			}
			completedAction();
		}
	}
	public void setDashboardInputParams(Long reportId, HttpServletRequest request, ReportBean reportBean) {

		Map inputParamMap = (HashMap)reportBean.get("reportInputParams");
		ArrayList proxyAddressInputVal = ListenerUtil.getInputValues(reportId, request, reportBean);
		inputParamMap.put("trustee", proxyAddressInputVal);
	}
	public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse reponse)  {
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try {
			checkAttributeList(attributeList);
			
		    setSyncEnabled();
			JSONObject jsonObj = new JSONObject(request.getParameter("params"));
			Object obj = jsonObj.getString("trustee");

			String proxyAddress = (String) obj;
			String trustee = "*" + escapeFilterValue(proxyAddress) + "*";

			HashMap containerMap = (HashMap) request.getAttribute("containerDetails");
			Hashtable excludeContainerHash = (Hashtable) containerMap.get("excludeContainerHash");
		    Hashtable dnDomainNameMap = (Hashtable) containerMap.get("dnDomainNameMap");
		    ArrayList containerList = (ArrayList) containerMap.get("containerList");
		    ArrayList domainList = (ArrayList) containerMap.get("domains");
		    String reportNameDomainName = getReportDomains(domainList);
			getDescription(new Object[] {reportNameDomainName});
		    
			Action action = new Action(loginId,domainList,containerList,attributeList, this, dnDomainNameMap, trustee,excludeContainerHash,this.isSyncEnabled());
			action.start();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	public void fillSelectedInputsForDashboard(HashMap selectedInputValues, HashMap inputTypeToFetchValues) {
		ArrayList inputParams = (ArrayList)inputTypeToFetchValues.get("VALUE");
		String inputValues = (String)inputParams.get(0);

		Hashtable ht=new Hashtable();
		ht.put("INPUT_PROPERTY_VALUE",inputValues);
		ArrayList actualInputVal = new ArrayList();
		actualInputVal.add(ht);
		selectedInputValues.put("trustee",actualInputVal);
	}
}
