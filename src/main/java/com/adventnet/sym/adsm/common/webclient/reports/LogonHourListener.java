/*
 * Builds a logon-hours report for directory users. The chosen days, an hour range and an
 * allowed/denied flag become a list of (dayByte, timeBit) slots, shifted by the server's time-zone
 * bias. A worker thread then passes that list to ADHandler.getLogonHourReports for each selected
 * container. executeTask serves scheduled runs: it reads inputs from a ReportFilterConfig, records
 * a generation entry and blocks until the thread finishes. start serves web requests: it reads a
 * JSON params string and returns as soon as the thread is started. Both paths share the same slot
 * computation and the description built by getDescription.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogonHourListener extends AbstractListener{
	
	long[] dayByte={20,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20};
	/**
	 * Adds logonHours only when it is absent, so repeated calls keep a single entry. executeTask
	 * calls this on the list from runSchedulerSync before the worker starts, so the fetched
	 * attributes include the logon hours.
	 */
	protected void checkAttributeList(ArrayList attributeList) 
	{
		if(!attributeList.contains("logonHours")) 
		{
			attributeList.add("logonHours");
		}
	}
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener)throws Exception
	{
	}
	
	/**
	 * Fills the inherited desc field from the localized pattern. The args are, in order: the
	 * allowed/denied label, the comma-joined days, the start hour, the end hour and the domain
	 * text.
	 */
	public void getDescription(Object[] args)
	{
		desc =  MessageFormat.format(rb.getString("admp.reports.user_reports.logon_hour_based.reportdesc_user_logon_perm_hrs"), args);
	}
	
	/**
	 * Scheduled path: collects the inputs, builds the slot list, records a report generation entry
	 * and starts the worker. It then polls isCompleted every 200 ms and afterwards updates the
	 * generation entry with status 1. Any exception is printed and ends the run at that point; for
	 * example, a missing From or To input makes Integer.parseInt fail before any generation entry
	 * is written.
	 */
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig)
	{
		try{
			// Localized day names, Sunday first. Selected days are matched against these with a
			// case-sensitive equals, so inputs must carry exactly these localized strings.
			String[] days={rb.getString("admp.common.days.sunday"),rb.getString("admp.common.days.monday"),
					rb.getString("admp.common.days.tuesday"),rb.getString("admp.common.days.wednesday"),
					rb.getString("admp.common.days.thursday"),rb.getString("admp.common.days.friday"),
					rb.getString("admp.common.days.saturday")};
			reportLogger.log(Level.INFO, "Execute Task Started ");
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			domainName = (String)dnDomainNameMap.get(containerList.get(0));
			// Stays 1 when no logonAllowed input is present; only the value 0 selects the denied
			// label.
			int logonAllowed=1;
			String logonValue=null;
			ArrayList selectedDays=new ArrayList();
			String startStr=null;
			String endStr=null;
			ArrayList checkList=new ArrayList();
			int startHours=0;
			int endHours=0;
			int dayByteCount=0;
			
			for(AdmpInput admpInput : reportFilterConfig.getInputList()){
				// A multi-value input is taken as a day choice, and the value of its second option
				// (index 1) is the day name. An input with fewer than two options throws here and
				// aborts the run.
				if(admpInput.getIsMultiple()){
					ArrayList<FcOption> currMutlipleInput = admpInput.getMultipleInput();
					selectedDays.add(currMutlipleInput.get(1).getValue());
				}
				else{
					if(admpInput.getName().equalsIgnoreCase("From")){
						startStr = admpInput.getValue();
					}
					else if(admpInput.getName().equalsIgnoreCase("To")){
						endStr = admpInput.getValue();
					}
					else if(admpInput.getName().equalsIgnoreCase("logonAllowed")){
						String logonStr = admpInput.getValue();
						logonAllowed = Integer.parseInt(logonStr);
					}					
				}
			}
			
			StringBuffer str = new StringBuffer();
			// Joins the days with commas for the description, e.g. Monday and Friday become
			// "Monday,Friday".
			for(int j=0;j<selectedDays.size();j++)
			{
				if(str.length()>0)
					str.append(",");
				str.append(selectedDays.get(j));
			}
			
			startHours=Integer.parseInt(startStr);
			endHours=Integer.parseInt(endStr);
						// A start of 24 is folded to 0; the end hour is left as given. The hour
						// filter below keeps start <= hour < end, so an end at or below the start
						// selects no hours.
						if(startHours==24)
						{
							startHours=0;
						}
			Long zoneBias = ADHandler.getTimezone();
			// The bias is divided by 60 and rounded to whole hours. Math.round rounds halves
			// upward, so -330 gives -5.5 and then -5, while 330 gives 5.5 and then 6.
			float zoneBiasHours = (float)zoneBias/60f;
			System.out.println("Logon Hrs zoneBiasHours: "+zoneBiasHours);
			int timeZoneBias  = Math.round(zoneBiasHours);
			System.out.println("Logon Hrs timeZoneBias rounded: "+timeZoneBias);
			int startingDayByte = 0;
				if(timeZoneBias<0){
					if(timeZoneBias<-8){
						startingDayByte= 19;
					}else{
						startingDayByte= 20;
					}
				} else{
					if(timeZoneBias>=8){
						startingDayByte= 1;
					}else{
						startingDayByte= 0;
					}
				}
			// The slot counter begins at the start chosen above and wraps from 21 back to 0, so it
			// only takes values 0 to 20. It advances each time timeBit returns to 0 within a day.
			// It also advances at hour 0 of every day after Sunday when the bias is a multiple of
			// 8.
			int dayByte = startingDayByte;
			for(int i=0;i<days.length;i++) 
			{
				boolean selected=false;
				for(int j=0;j<selectedDays.size();j++)
				{
					if(selectedDays.get(j).equals(days[i]))
					{
						selected=true;
					}
				}
				
				for(int hour=0;hour<24;hour++) 
				{
					// Adding 16 keeps the left operand non-negative for biases down to -16, since
					// Java's % keeps the sign of the dividend. Trace with bias 0: hours 0-7 give
					// timeBits 0-7 in slot 0, hour 8 moves to slot 1 and hour 16 to slot 2.
					// Monday's hour 0 then moves to slot 3, so each day spans three slots and
					// seven days span 21.
					int timeBit = (hour+timeZoneBias+16)%8;
					if(((hour!=0) & (timeBit==0)) 
							 || ((timeZoneBias%8==0) & (hour==0) & (i!=0))){
						// Trace with bias -5: the counter starts at 20, and hour 5 gives timeBit
						// 0, raising it to 21, which wraps to 0. Hours 13 and 21 move it to 1 and
						// 2. Because -5 is not a multiple of 8, the next day's hour 0 does not
						// advance it.
						dayByte++;
					}
					if(dayByte==21){ dayByte -= 21; } 
					
					// Only hours of selected days inside the range become entries. For example,
					// From 9 and To 17 add hours 9 through 16 of each selected day, eight entries
					// per day.
					if( selected && hour >= startHours && hour < endHours )
					{
						// Each entry holds the bit position as a Long and the slot as an autoboxed
						// Integer. The worker hands this list as given to
						// ADHandler.getLogonHourReports.
						Properties p = new Properties();
						p.put("timeBit",new Long(timeBit));
						p.put("dayByte", dayByte);
						checkList.add(p);
					}
				}
			}
			
			if(logonAllowed==0){
				logonValue=rb.getString("admp.reports.user_reports.logon_hour_based.desc.denied");
			}else{
				logonValue=rb.getString("admp.reports.user_reports.logon_hour_based.desc.allowed");
			}
			
			// The domain text here is derived from the containers, whereas start uses
			// getReportDomains on the domain list.
			String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
			
			getDescription(new Object[] {logonValue,str.toString(),String.valueOf(startHours),String.valueOf(endHours),schedulerDomains});
			
			// The id goes into the inherited generationId field, which fillInputDetails also
			// writes into each input row it stores.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc,loginId, reportFilterConfig.getGenerationType());
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);
			ArrayList attributeList=runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
			checkAttributeList(attributeList);
			// logonAllowed becomes the worker's value and reaches ADHandler.getLogonHourReports
			// together with the slot list.
			Action action = new Action(loginId, containerList, attributeList,checkList, logonAllowed, this, dnDomainNameMap, excludeContainerHash);
			action.start();
			// Blocks the scheduler thread until isCompleted becomes true; it was reset to false at
			// the start of this method. An interrupted sleep is printed and the wait continues.
			while(isCompleted == false) 
			{
				try {
					Thread.sleep(200L);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Worker thread that queries each container in turn and reports matches through the given
	 * NativeListener. It reads and writes fields of the enclosing listener, such as domainName,
	 * errorMessage and the queue and result registration ids.
	 */
	private class Action extends Thread {
		
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private ArrayList checkList = null;
		private int value=0;
		private NativeListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private Hashtable excludeChildOUHash = null;
		private Long loginId = null;
		 
		public Action(Long loginId,ArrayList list, ArrayList attributeList,ArrayList checkList,int value,NativeListener li,Hashtable map, Hashtable excludeChildOUHash) {
			this.loginId=loginId;
			containerList = list;
			this.attributeList = attributeList;
			this.checkList = checkList;
			this.excludeChildOUHash = excludeChildOUHash;
			this.value=value;
			listener = li;
			dnDomainNameMap = map;
			super.setName("LogonHourActionThread");
		}
		
		public void run() {
			// Registration with the queue and result handlers happens once, before the container
			// loop.
			guidList = new ArrayList();
			getQueueProps();
			
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			
			// Containers are processed one after another. A failure is stored in errorMessage and
			// the loop moves on, so only the last error survives.
			for(int i = 0; i < containerList.size(); i++) {
				try {
					String dn = (String)containerList.get(i);
					domainName = (String)dnDomainNameMap.get(dn);
				
					Boolean isExcludeChildOU = Boolean.FALSE;
					// With a null map or a container absent from it, the flag stays FALSE.
					if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)){
						isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);
					}
					// The same listener serves every container, so its exclude flag and domain
					// must be set before each query.
					listener.setIsExcludeChildOU(isExcludeChildOU);
					listener.setDomainName(domainName);
					
					ADHandler.getLogonHourReports(domainName,loginId, dn, attributeList,listener,checkList,value);			
					updateQueue();
				} catch(LocalizedException le) {
					le.printStackTrace();
					errorMessage = le.getMessage(rb);
				} catch(Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			
			// Reached after every container has been tried, since each failure is caught inside
			// the loop.
			updatedCount = 0;
			totalCount = 0;
			completedAction();			
		}
	}
	/**
	 * Stores each value of the JSON array under key as one input row. Each row is a Hashtable of
	 * property name, value and the current generationId; it is written through
	 * ListenerUtil.fillValues and also collected. The collected list is set as a request attribute
	 * named key, so an empty array yields an empty list. Any exception is printed, and the
	 * attribute is left unset.
	 */
	public void fillInputDetails(String inputTable,JSONObject params, String key, HttpServletRequest request)
	{
		try{
			
			
			JSONArray selectedArray=params.getJSONArray(key);
			ArrayList valuesList = new ArrayList();
			for(int i=0;i<selectedArray.length();i++)
			{
				String id=selectedArray.getString(i);
				Hashtable inputs = new Hashtable();
				inputs.put("INPUT_PROPERTY_NAME", key);
				inputs.put("INPUT_PROPERTY_VALUE", id);
				inputs.put("REPORT_GENERATION_ID",generationId);
				ListenerUtil.fillValues(inputTable,reportId, inputs,generationId );
				valuesList.add(inputs);
			}
			request.setAttribute(key, valuesList);
				}catch(Exception ex){
					ex.printStackTrace();
				}
	}
	
	/**
	 * Web path: reads days, From, To and logonAllowed from the JSON in the params request
	 * parameter, and the container data from the containerDetails request attribute. It builds the
	 * same slot list as executeTask, sets the description and starts the worker without waiting
	 * for it. Any exception, such as a missing key in params, is printed and no worker is started.
	 */
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response){
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String[] days={rb.getString("admp.common.days.sunday"),rb.getString("admp.common.days.monday"),
				rb.getString("admp.common.days.tuesday"),rb.getString("admp.common.days.wednesday"),
				rb.getString("admp.common.days.thursday"),rb.getString("admp.common.days.friday"),
				rb.getString("admp.common.days.saturday")};
		System.out.println("LOGON ATTRIBUTE LIST "+attributeList);
		// Added without checking, unlike checkAttributeList; the caller's list is changed in
		// place.
		attributeList.add("logonHours");
		int logonAllowed=1;
		String logonValue=null;
		HttpSession session=request.getSession();
		// The login id is taken from the HTTP session rather than from a filter config.
		Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try{
			Map inputParams =new HashMap();
			JSONObject params=new JSONObject(request.getParameter("params"));
			HashMap containerDetails=(HashMap)request.getAttribute("containerDetails");
			Hashtable dnDomainNameMap=(Hashtable)containerDetails.get("dnDomainNameMap");
			Hashtable excludeContainerHash=(Hashtable)containerDetails.get("excludeContainerHash");
			Hashtable domainVsExcludeChildOU=(Hashtable)containerDetails.get("domainVsExcludeChildOU");
			Hashtable excludedOUList=(Hashtable)containerDetails.get("excludedOUList");
			ArrayList containerList=(ArrayList)containerDetails.get("containerList");
			ArrayList domainList=(ArrayList)containerDetails.get("domains");
			String reportDomains = getReportDomains(domainList);

			
			JSONArray selectedDays=params.getJSONArray("days");
			StringBuffer str = new StringBuffer();
			for(int j=0;j<selectedDays.length();j++)
			{
				if(str.length()>0)
					str.append(",");
				str.append(selectedDays.getString(j));
			}
			
			inputParams.put("days", str.toString());
			
			ArrayList checkList=new ArrayList();
			int startHours=0;
			int endHours=0;

			int dayByteCount=0;
			
			String startStr=params.get("From").toString();
			String endStr=params.get("To").toString();
			startHours=Integer.parseInt(startStr);
			endHours=Integer.parseInt(endStr);
			
			// Stored before a start of 24 is folded to 0. These values keep the user's original
			// From, while the description below gets the folded start.
			inputParams.put("From", String.valueOf(startHours));
			inputParams.put("To", String.valueOf(endHours));
			
						if(startHours==24)
						{
							startHours=0;
						}
			Long zoneBias = ADHandler.getTimezone();
			float zoneBiasHours = (float)zoneBias/60f;
			System.out.println("Logon Hrs zoneBiasHours: "+zoneBiasHours);
			int timeZoneBias  = Math.round(zoneBiasHours);
			System.out.println("Logon Hrs timeZoneBias rounded: "+timeZoneBias);
			int startingDayByte = 0;
				if(timeZoneBias<0){
					if(timeZoneBias<-8){
						startingDayByte= 19;
					}else{
						startingDayByte= 20;
					}
				} else{
					if(timeZoneBias>=8){
						startingDayByte= 1;
					}else{
						startingDayByte= 0;
					}
				}
			int dayByte = startingDayByte;
			// Same slot computation as in executeTask, with the days read from the JSON array.
			for(int i=0;i<days.length;i++) 
			{
				boolean selected=false;
				for(int j=0;j<selectedDays.length();j++)
				{
					if(selectedDays.getString(j).equals(days[i]))
					{
						selected=true;
					}
				}
				
				for(int hour=0;hour<24;hour++) 
				{
					int timeBit = (hour+timeZoneBias+16)%8;
					if(((hour!=0) & (timeBit==0)) 
							 || ((timeZoneBias%8==0) & (hour==0) & (i!=0))){
						dayByte++;
					}
					if(dayByte==21){ dayByte -= 21; } 
					
					if( selected && hour >= startHours && hour < endHours )
					{
						Properties p = new Properties();
						p.put("timeBit",new Long(timeBit));
						p.put("dayByte", dayByte);
						checkList.add(p);
					}
				}
			}
			String logonStr=params.getString("logonAllowed");
			logonAllowed=Integer.parseInt(logonStr);
			
			
			if(logonAllowed==0){
				logonValue=rb.getString("admp.reports.user_reports.logon_hour_based.desc.denied");
			}else{
				logonValue=rb.getString("admp.reports.user_reports.logon_hour_based.desc.allowed");
			}
			inputParams.put("logonPermit",logonValue);
			getDescription(new Object[] {logonValue,str.toString(),String.valueOf(startHours),String.valueOf(endHours),reportDomains});
			// The exclusion map is rebuilt from the container data only when containerDetails held
			// none.
			if(excludeContainerHash == null){
				excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);
			}
			Action action = new Action(loginId, containerList, attributeList, checkList, logonAllowed, this,dnDomainNameMap,excludeContainerHash);
			action.start();			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

}
