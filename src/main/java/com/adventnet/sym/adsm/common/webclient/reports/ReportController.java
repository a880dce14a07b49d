/*
 * Keeps one shared registry that maps a Long id to the listener running a report, so later
 * requests can find that listener for status, errors, stopping or removal. Reports are started
 * through generateReport, generateReportForAPI or executeTask, and each registers its listener
 * under the generation id only after the listener call returns. mgmtAction registers under a
 * management report id in the same map. Lookups for ids not in the map return null or do nothing.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class ReportController {
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	/**
	 * The Hashtable's synchronized methods are shared by all callers of the single instance.
	 */
	private Hashtable genIdVsReport = null;
	private static ReportController handler = null;
	
	private ReportController(){
		genIdVsReport = new Hashtable();
	}
	/**
	 * Creates the single instance lazily, checking again inside the class lock before creating it.
	 */
	public static ReportController getInstance(){
		if(handler==null){
			synchronized(ReportController.class){
				if(handler == null){
					handler = new ReportController();
				}
			}
		}
		return handler;
	}
	
	/**
	 * A generation record is added first so the listener has its id before running; the listener
	 * is stored only after generateReportForAPI returns, so lookups during that call find nothing.
	 */
	public Long generateReportForAPI(Long loginId,ADMPAuthObject authObject, Integer reportId, String domainName, AbstractListener listener, StatusUpdater statusUpdater, Hashtable<String, String> requestParams){
		Long generationId = ReportHandler.addReportGenerationDetails(reportId, " ", loginId);
		listener.setGenerationId(generationId);
		listener.generateReportForAPI(loginId,authObject,reportId,domainName,requestParams);
		genIdVsReport.put(generationId,listener);
		return generationId;
	}
	
	
	public StatusUpdater getStatusUpdater(Long generationId){
		AbstractListener listener = (AbstractListener)genIdVsReport.get(generationId);
		if(listener == null) return null;
		return listener.getStatusController();
	}

	/**
	 * The entry for this id must be a CustomReportListener, or the cast throws.
	 */
	public StatusUpdater getCustomStatusUpdater(Long generationId){
		CustomReportListener listener = (CustomReportListener)genIdVsReport.get(generationId);
		if(listener == null) return null;
		return listener.getStatusController();
	}
	
	/**
	 * Builds one JSON object from each Hashtable in the listener's errorList, in key-set order; an
	 * empty array means there is no errorList, and null means the id is unknown.
	 */
	public JSONArray getErrorMsg(Long generationId){
		AbstractListener listener = (AbstractListener)genIdVsReport.get(generationId);
		if(listener == null) return null;
		JSONArray errMsg=new JSONArray();
		if(listener.errorList != null){
			Set keys = listener.errorList.keySet();
			for(Object key:keys){
				errMsg.put(FcJSONUtility.mapToJSONObject((Hashtable)listener.errorList.get(key)));
			}
		}
		return errMsg;
	}	
	
	public void removeGenId(Long generationId){
		// Hashtable rejects null keys, so the null check keeps containsKey from throwing.
		if(generationId != null && genIdVsReport != null && genIdVsReport.containsKey(generationId)){
			genIdVsReport.remove(generationId);
		}
	}
	
	public void stopReport(Long generationId,HttpServletRequest request){
		reportLogger.log(Level.INFO,"Stopping the report....................");
		AbstractListener listener = (AbstractListener)genIdVsReport.get(generationId);
		if(listener != null )listener.stop(request);
	}
	
	
	/**
	 * listener.start must assign the generation id, because it is read right after the call and
	 * used as the map key.
	 */
	public Long generateReport(Integer reportId,HttpServletRequest request,HttpServletResponse response, AbstractListener listener){
		listener.start(reportId,request,response);
		Long generationId = listener.getGenerationId();
		genIdVsReport.put(generationId,listener);
		return generationId;
	}
	
	/**
	 * Entries are keyed by mgmtReportId, so they share the map with generation ids.
	 */
	public void mgmtAction(Long mgmtReportId,HttpServletRequest request,Hashtable params,AbstractListener listener){
		listener.mgmtAction(request,params);
		genIdVsReport.put(mgmtReportId,listener);
	}

	public void mgmtAction(Long mgmtReportId,HttpServletRequest request,Hashtable params,CustomReportListener listener){
		listener.mgmtAction(request,params);
		genIdVsReport.put(mgmtReportId,listener);
	}	
	
	public AbstractListener getListener(Long generationId)	{
		return (AbstractListener)genIdVsReport.get(generationId);
	}
	
	public CustomReportListener getCustomReportListener(Long generationId)	{
		return (CustomReportListener)genIdVsReport.get(generationId);
	}

	/**
	 * Returns the listener's generation id after registering the listener under it.
	 */
	public Long executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList,Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig,AbstractListener listener){
		// Excluded OUs and child OU settings are passed on as the caller supplied them.
		listener.executeTask(containerList,dnDomainNameMap,excludedOUList,domainVsExcludeChildOU,reportFilterConfig);
		// report 109 also needs the domain details of the first container's domain
		if(listener.getReportId().intValue() == 109){
			// containerList must have at least one entry; the first container's domain, looked up
			// in dnDomainNameMap, is the only domain passed on, and the same empty Hashtable fills
			// the other three arguments.
			String domainName = (String)dnDomainNameMap.get(containerList.get(0));
			Hashtable emptyHash = new Hashtable();
			ArrayList domainList = new ArrayList();
			domainList.add(domainName);
			ListenerUtil.fillDomainDetails(listener.getGenerationId(),domainList,emptyHash,emptyHash,emptyHash);
		}
		Long generationId = listener.getGenerationId();
		genIdVsReport.put(generationId,listener);
		return generationId;
	}
	
}
