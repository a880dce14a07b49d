/*
 * Builds a report of the users belonging to one group, queried container by container. init loads
 * table names, report id and resource bundle from a report row. executeTask collects the group
 * name and SID from the filter config, resolves the group's DN, records a report generation, and
 * runs an Action thread while polling until completion. For each container, Action pushes a status
 * line to the page when one is open and asks ADHandler for that group's users, reporting back
 * through this listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Lists the users that are members of a selected group.
 */
public class GroupUsersListener extends AbstractListener {
	
	public void updateUI( String status) {
	}

	/**
	 * The status text ends with a literal double quote after the domain name.
	 */
	public void updateStatus ( String domainName ) {
		// The status is inserted into a JavaScript single-quoted string, so it is
		// JavaScript-encoded first.
		String status = rb.getString("client.reports.GroupUsersListener.getting_the_values_from_the_domain")+domainName+"\"";
		// out is null when no page is attached, such as in scheduled runs, and then the status is
		// dropped.
		if( out != null ) {
			out.write("<script> updateStatus('"+ADMPEncoder.encodeForJavaScript(status)+"')</script>");
			out.flush();
		}
	}
	
	public void init(Row r) {
		baseTableName = (String)r.get("BASE_TABLE_NAME");
		resultTableName = (String)r.get("RESULT_TABLE_NAME");	
		reportId = (Integer)r.get("REPORT_ID");
		onClickText = (String)r.get("ONCLICK_TEXT");
		// Keeps any bundle already set. The request-based init instead always replaces it with one
		// for the request locale.
		if ( rb == null ) {
			rb = ResourceBundleMgr.getInstance().getBundle();
		}
		title = (String)r.get("REPORT_NAME");
	}

	public void init(HttpServletRequest request,Row r) {
		// The return value is discarded. The call only makes sure a session exists, creating one
		// if needed.
		request.getSession();
		Locale locale = request.getLocale();
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		baseTableName = (String)r.get("BASE_TABLE_NAME");
		resultTableName = (String)r.get("RESULT_TABLE_NAME");	
		reportId = (Integer)r.get("REPORT_ID");
		onClickText = (String)r.get("ONCLICK_TEXT");
		title = (String)r.get("REPORT_NAME");
		setGenerationId(request);
	}

	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();		
		tableProps.put("baseTableName",baseTableName);
		tableProps.put("resultTableName",resultTableName);
		tableProps.put("generationId",generationId);
		// Tells the queue to merge rows into the result table instead of only inserting them.
		tableProps.put("resultHandling","addOrUpdate");
		return tableProps;
	}
	
	protected void checkAttributeList(ArrayList attributeList) {
	}

	public void getDescription(Object[] args) {
		// In executeTask the message is filled with the group name and the joined domain list, in
		// that order.
		String desc = "admp.reports.user_reports.users_in_group.reportdesc_users_in_grp";
		this.desc = MessageFormat.format(rb.getString(desc),args);
	}

	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener) throws Exception {
	}

	/**
	 * dn is the container to search and group is the target group's DN. The work is delegated
	 * entirely to ADHandler.
	 */
	public void doAction(String domainName,Long loginId,String dn,String group,ArrayList attributeList,NativeListener listener) throws Exception {
		ADHandler.getGroupBasedUsers(domainName,loginId,dn,group,attributeList,listener);
	}
	protected String getDescription (String[] domainList,Hashtable dnDomainNameMap , String groupName) {
		desc = this.getDescription(domainList,dnDomainNameMap,groupName);
		String description = "";
		String val = null;
		if ( domainList == null ) {
			return description;
		}
		for ( int i = 0; i < domainList.length; i++ ) {
			if ( i != 0 ) {
				desc += ", ";
			}
			val = domainList[i];
			if ( !val.equalsIgnoreCase("") ) {
				desc += dnDomainNameMap.get(val);
			}
		}
		return desc;
	}

	public class Action extends Thread {
		private ArrayList containerList = null;
		private String group = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;

		public Action (Long loginId,ArrayList list, String group ,ArrayList attributeList,NativeListener li,Hashtable map) {
			this.loginId = loginId;
			this.containerList = list;
			this.group = group;
			this.attributeList = attributeList;
			this.listener = li;
			this.dnDomainNameMap = map;
			super.setName("GroupUsersActionThread");
		}

		public void run() {
			guidList = new ArrayList();
			getQueueProps();
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);

			// Containers are processed in order with one shared listener. A failure is logged and
			// stored in errorMessage (the last one wins), and the loop moves on.
			for ( int i = 0 ; i < containerList.size() ; i++ ) {
				try {
					String dn = (String)containerList.get(i);
					domainName = (String)dnDomainNameMap.get(dn);
					updateStatus(domainName);
					System.out.println("Getting the Group Based Users Reports from the domain "+domainName+": dn :"+dn+": attributeList:"+attributeList+": group : "+group);
					// With no resolved group DN the query is skipped, but updateQueue still runs
					// for the container.
					if ( group != null )  {
						doAction(domainName,loginId,dn,group,attributeList,listener);
					}
					updateQueue();
				}
				catch (LocalizedException ame) {
					ame.printStackTrace();
					errorMessage = ame.getMessage(rb);
				}
				catch ( Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}
			}
			// Counters are cleared before completedAction so nothing carries over into a later
			// run.
			updatedCount = 0;
			totalCount = 0;	
			completedAction();

		}
	}


	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig) {
		// Scheduled run with no excluded OUs and no exclude-child-OU settings.
		executeTask(containerList, dnDomainNameMap,null,null,reportFilterConfig);
	}

	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig) {
		try {
		loginId = reportFilterConfig.getLoginId();
		isCompleted = false;
		String input_Params = "";
		java.util.Iterator iter = reportFilterConfig.getInputList().iterator();
		String groupName = "";
		while ( iter.hasNext() ) {
			AdmpInput admpInput = (AdmpInput)iter.next();
			boolean isMultiple = admpInput.getIsMultiple();
			// Only multi-valued inputs carry the group. Among their options, the label NAME
			// supplies the display name and SID_STRING the SID, and a later match overwrites an
			// earlier one.
			if ( !isMultiple ) {
				continue;
			}
			java.util.Iterator iterator = admpInput.getMultipleInput().iterator();
			while( iterator.hasNext() ) {
				FcOption fcOption = (FcOption)iterator.next();
				String label = fcOption.getLabel();
				if ( label.equalsIgnoreCase("NAME") ) {
						groupName = fcOption.getValue();
						continue;
				}
				if( label.equalsIgnoreCase("SID_STRING") ) {
						input_Params = fcOption.getValue();
				}
			}
		}
		// The group DN is looked up from the SID in the first container's domain only, and is then
		// reused for every container. An empty container list throws here and is caught below,
		// before any generation is recorded.
		String distinguishedName = GroupHandler.getDN(input_Params,(String)dnDomainNameMap.get(containerList.get(0)));

		String domLst = this.getSchedulerDomains(containerList,dnDomainNameMap);
		this.getDescription(new Object[]{groupName,domLst});
		generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,reportFilterConfig.getGenerationType());
		ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
		Action action = new Action(loginId,containerList ,distinguishedName,attrList,this,dnDomainNameMap);
		action.start();
		// Blocks in 200 ms sleeps until isCompleted turns true, then marks the generation with
		// status 1.
		while( !isCompleted ) {
			try {
				Thread.sleep(200);
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
