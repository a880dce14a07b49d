package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Singleton registry that maps each generationId to the running report or listener object, so
 * status, listener lookup, stop and removal can find it later by that id.
 */
public class ReportController {
	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	/**
	 * Entries are added by every generate, search and mgmt call and leave only through
	 * removeReportListener. Callers must remove finished generations, or the table keeps every
	 * report object.
	 */
	private Hashtable genIdVsReport = null; //Hashtable to store generationId vs ReportObject
	private static ReportController handler = null;
	private ReportController(){
		genIdVsReport = new Hashtable();
	}
	/**
	 * Get the singleton instance of the ReportController
	 * @return  The ReportController instance
	 */
	public static ReportController getInstance(){
		// Double-checked locking. The field is not volatile, so only the creation is guarded by
		// the class lock; reads outside the lock are unsynchronized.
		if(handler == null){
			synchronized(ReportController.class){
				if(handler == null){
					handler = new ReportController();
				}
			}
		}
		return handler;
	}
	/**
	 * Method to Generate a report
	 * @param reportId : The reportId of the report to be generated
	 * @param loginId : The loginId of the user who is generating the report
	 * @param dataObj : The DataObject containing the parameters for the report
	 * @param stausUpdater : The status updater for the report generation.
	 * @param rb : The AdventNetResourceBundle for the locale of the user
	 * @return Long : The generationId for the report to be generated.
	 */
	public Long generateReport(Integer reportId,Long loginId,DataObject dataObj,StatusUpdater stausUpdater ,AdventNetResourceBundle rb){
		return generateReport(reportId, loginId, dataObj, stausUpdater, rb, false);
	}
	/**
	 * Method to Generate a report, manually or on a schedule
	 * @param reportId : The reportId of the report to be generated
	 * @param loginId : The loginId of the user who is generating the report
	 * @param dataObj : The DataObject containing the parameters for the report
	 * @param stausUpdater : The status updater for the report generation.
	 * @param rb : The AdventNetResourceBundle for the locale of the user
	 * @param isScheduler : True if the report is to be generated on a schedule
	 * @return Long : The generationId for the report to be generated.
	 */
	public Long generateReport(Integer reportId,Long loginId,DataObject dataObj,StatusUpdater stausUpdater ,AdventNetResourceBundle rb,boolean isScheduler){
		return generateReport(reportId, loginId, dataObj, stausUpdater, rb, isScheduler, null);
	}
	/**
	 * Method to Generate a report, manually or on a schedule
	 * @param reportId : The reportId of the report to be generated
	 * @param loginId : The loginId of the user who is generating the report
	 * @param dataObj : The DataObject containing the parameters for the report
	 * @param stausUpdater : The status updater for the report generation.
	 * @param rb : The AdventNetResourceBundle for the locale of the user
	 * @param isScheduler : True if the report is to be generated on a schedule
	 * @param authObject : The auth object containing the read, write ,modify ,delete privileges
	 * @return Long : The generationId for the report to be generated.
	 */
	public Long generateReport(Integer reportId,Long loginId,DataObject dataObj,StatusUpdater stausUpdater ,AdventNetResourceBundle rb,boolean isScheduler,ADMPAuthObject authObject){
		try{
			Long generationId = 0L;
			if(isScheduler){
				generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId, ReportHandler.SCHEDULED_REPORT_GENERATION);
			} else {				
				generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId, ReportHandler.MANUAL_GENERATION);
			}
			Properties reportDetails = CommonUtil.getProperties(ReportHandler.getReportDetails(reportId), "ADSMReports");
			String listenerClass = reportDetails.getProperty("CLASS_NAME");
			// The report class comes from CLASS_NAME in the ADSMReports details. It must implement
			// AdvancedReportsInterface and have an (Integer, Long, AdventNetResourceBundle)
			// constructor, or the reflective call throws and 0 is returned.
			AdvancedReportsInterface report = (AdvancedReportsInterface)Class.forName(listenerClass.trim()).getConstructor(Integer.class,Long.class,AdventNetResourceBundle.class).newInstance(reportId,loginId,rb);						
			report.setGenerationId(generationId);
			report.setAuthObject(authObject);
			report.setStatusController(stausUpdater);
			// Marked incomplete before start so a status poll never sees a stale completed flag
			// from an earlier run that used the same updater.
			stausUpdater.setIsCompleted(false);
			report.start(dataObj,stausUpdater);			
			//Put the  generationid and report object in the hashtable
			this.genIdVsReport.put(generationId, report);
			return generationId;
		} catch(Exception e){
			e.printStackTrace();
		}
		// Any failure (lookup, reflection, missing constructor, start) is printed and reported as
		// generationId 0. Callers must treat 0 as failure, not as a real generation.
		return 0l;
	}
	/**
	 * Method to start searching AD objects
	 * @param reportId : The reportId
	 * @param request : The HttpServletRequest object
	 * @return Long : The generationId for the report to be generated.
	 */
	public Long searchADObjects(Integer reportId,HttpServletRequest request,StatusUpdater statusUpdater,JSONObject searchData){
		try{
			reportLogger.info("Search AD objects starts...");
			HttpSession session = request.getSession();
			// Login id and auth object come from the session. If they are absent, null is passed
			// through to the generation record and the listener.
			Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject =(ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId,ReportHandler.MANUAL_GENERATION);
			Properties reportDetails = CommonUtil.getProperties(ReportHandler.getReportDetails(reportId), "ADSMReports");
			String listenerClass = reportDetails.getProperty("CLASS_NAME");
			// Listener-style reports are built with a no-argument constructor, unlike
			// generateReport, so CLASS_NAME here must name a ReportListener with a public no-arg
			// constructor.
			ReportListener listener = (ReportListener)Class.forName(listenerClass.trim()).getConstructor().newInstance();
			listener.setStatusController(statusUpdater);
			listener.setGenerationId(generationId);
			listener.setAuthObject(authObject);
			listener.searchADObjects(reportId, statusUpdater, request, searchData);
			this.genIdVsReport.put(generationId, listener);
			return generationId;
		} catch(Exception e){
			e.printStackTrace();
		}
		return 0l;
	}
	/**
	 * Method called to start a custom report listener
	 * @param reportId : The reportId
	 * @param request : The HttpServletRequest object
	 * @return Long : The generationId for the report to be generated.
	 */
	public Long generateCustomReport(Integer reportId,HttpServletRequest request,StatusUpdater statusUpdater){
		try{
			HttpSession session = request.getSession();
			Long loginId =(Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject =(ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId,ReportHandler.MANUAL_GENERATION);
			Properties reportDetails = CommonUtil.getProperties(ReportHandler.getReportDetails(reportId), "ADSMReports");
			String listenerClass = reportDetails.getProperty("CLASS_NAME");
			ReportListener listener = (ReportListener)Class.forName(listenerClass.trim()).getConstructor().newInstance();
			listener.setStatusController(statusUpdater);
			listener.setGenerationId(generationId);
			listener.setAuthObject(authObject);
			listener.start(reportId, statusUpdater,request);
			this.genIdVsReport.put(generationId, listener);
			return generationId;
		} catch(Exception e){
			e.printStackTrace();
		}
		return 0l;
	}
	/**
	 * Method to Generate a  custom scheduled report
	 * @param reportId : The reportId of the report to be generated
	 * @param loginId : The loginId of the user who is generating the report
	 * @return Long : The generationId for the report to be generated.
	 */
	public Long generateCustomReport(Integer reportId,Long loginId,StatusUpdater statusUpdater){
		try{
			Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId,ReportHandler.SCHEDULED_REPORT_GENERATION);
			Properties reportDetails = CommonUtil.getProperties(ReportHandler.getReportDetails(reportId), "ADSMReports");
			String listenerClass = reportDetails.getProperty("CLASS_NAME");
			ReportListener listener = (ReportListener)Class.forName(listenerClass.trim()).getConstructor().newInstance();
			listener.setStatusController(statusUpdater);
			listener.setGenerationId(generationId);
			// The scheduled variant sets no auth object on the listener, unlike the request-based
			// variant.
			listener.start(reportId, statusUpdater,loginId);
			this.genIdVsReport.put(generationId, listener);
			return generationId;
		} catch(Exception e){
			e.printStackTrace();
		}
		return 0l;
	}
	/**
	 * Method to get the status controller for the report generation.
	 * @param generationId : The generationId of the report generation for which the status is required.
	 * @return StatusUpdater : The statusupdater for the report
	 */
	public StatusUpdater getStatus(Long generationId){
		// Every stored value is cast to AdvancedReportsInterface, so anything put in the table
		// (including ReportListener instances) must implement it, or a ClassCastException is
		// thrown here.
		AdvancedReportsInterface listener = (AdvancedReportsInterface)this.genIdVsReport.get(generationId);
		if(listener == null){
			return null;
		}
		return listener.getStatusController(); 
	} 
	/**
	 * Method to get the listener for the  report .
	 * @param generationId : The generationId of the report generation for which the listener is required.
	 * @return AdvancedReportsInterface : The listener for the report
	 */
	public AdvancedReportsInterface getListener(Long generationId){
		AdvancedReportsInterface listener = (AdvancedReportsInterface)this.genIdVsReport.get(generationId);
		if(listener == null){
			return null;
		}
		return listener; 
	}
	/**
	 * Method to stop the report 
	 * @param generationId : The generationId of the report which is to be stopped
	 */
	public void stopReport(Long generationId){
		reportLogger.log(Level.INFO,"Stopping the report....................");
		// An unknown or already removed generationId yields null, and the next call then throws
		// NullPointerException.
		AdvancedReportsInterface report = (AdvancedReportsInterface)this.genIdVsReport.get(generationId);
		report.stopReport();
	}
	/**
	 * MEthod to perform mgmt actions.
	 * @param mgmtReportId
	 * @param reportId
	 * @param loginId
	 * @param generationId
	 * @param admpInput
	 * @param domainName
	 * @param stausUpdater
	 * @param hostId
	 * @param rb
	 */
	public void mgmtAction(Integer mgmtReportId,Integer reportId,Long loginId,Long generationId,AdmpInput admpInput,String domainName,StatusUpdater stausUpdater,String hostId,AdventNetResourceBundle rb){
		try{
			Properties reportDetails = CommonUtil.getProperties(ReportHandler.getReportDetails(reportId.intValue()), "ADSMReports");
			String listenerClass = reportDetails.getProperty("CLASS_NAME");
			Class.forName(listenerClass.trim());
			AdvancedReportsInterface report = (AdvancedReportsInterface)Class.forName(listenerClass.trim()).getConstructor(Integer.class,Long.class,AdventNetResourceBundle.class).newInstance(reportId,loginId,rb);	
			report.setStatusController(stausUpdater);
			report.modifyAction(mgmtReportId,reportId, generationId, admpInput, domainName, loginId, hostId, rb);
			// A management action reuses the caller's generationId, replacing whatever object was
			// registered under it.
			this.genIdVsReport.put(generationId, report);			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Method to remove the reportlistener
	 * @param generationId
	 */
	public void removeReportListener(Long generationId){
		this.genIdVsReport.remove(generationId);
	}
}
