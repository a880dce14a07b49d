package com.adventnet.sym.adsm.common.webclient.reports;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.RowUtil;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for report listeners: fetches report rows, exports reports
 * and provides the column rendering helpers used by reports.
 *
 * @see			NativeListener
 *
 */
public abstract class AbstractListener implements NativeListener,ReportTask,RiskReportInterface{

	public static AdventNetResourceBundle rb = null;
	protected Integer reportId = null;
	protected Long generationId      = null;
	protected Long loginId           = 1L;
	private static boolean isPasswordPresent = false;
	protected String  resultTableName = null;
	public String domainName = null;
	public ArrayList guidList  = null;
	protected Hashtable ouSelectedDomains = new Hashtable();
	
	protected String tableKey = "OBJECT_GUID";
	
	protected int updatedCount =-1;
	protected String errorMessageKeys=null;
	protected String errorMessage =null;
	protected ReportFilterConfig reportFilterConfig;
	
	/**
	 * Return the columns list which are modified in ReportMgmt 
	 * @param <b>mgmtReportId</b> ReportManagementId of the report. <b>Eg:</b> ADAMID
	 * @return <b>ArrayList</b> Columns List which are modified in ReportMgmt. <b>Eg:</b>Selected Columns 
	 */
	public ArrayList getModifiedMgmtAttributeList(Integer mgmtReportId){
	
		// Duplicate LDAP names among the modified columns are kept once, in first-seen order.
		ArrayList attributeList =new ArrayList();
		JSONArray modifiedList = ReportAttributeHandler.getInstance().getModifiedColumns(mgmtReportId,new JSONArray());
		for(int j=0;j<modifiedList.length();j++){
			JSONObject p = modifiedList.getJSONObject(j);
			// A cast to String, so a modified column whose ATTRIB_LDAP_NAME is not a string throws
			// ClassCastException.
			String ldap = (String) p.get("ATTRIB_LDAP_NAME");
			if(!attributeList.contains(ldap)){
				attributeList.add(ldap);
			}
		}
		return attributeList;
	}
	
	public void removeInputParams(ReportBean bean) {
	    return;
	}

	/**
	 * Return the rows object using ReportResultUtil.getRows() method
	 * @param <b>attributeList</b> Columns List of the report. <b>Eg:</b> Array list of Name of the object, Domain of the object etc.
	 * @param <b>attributeProp</b> Columns types list of the report. <b>Eg:</b> Array list of Type of the name column, Type of the domain name column etc.
	 * @param <b>ascending</b> sorted order of result.<b>Eg:</b>true - Ascending and false - Descending 
	 * @param <b>startIndex</b>   start index of the result needed in the result list. <b>Eg:</b> 1, 5, 10 etc.
	 * @param <b>numOfObjects</b>   number of results needed in the result list. <b>Eg:</b> 10, 50, 100 etc.
	 * @param <b>multipleValuesSids</b> Name of the columns which as multiple values
	 * @param <b>reportFilterCriteria</b> Filtering needed for the result.
	 * @param <b>columnSearchCriteria</b> Searching needed of the result.
	 * @param <b>reportFilterTableNames</b> tables used by the report filter.
	 * @param <b>viewOf</b> view of the report.
	 * @return returns the rows object using ReportResultUtil.getRows()
	 * @see ReportResultUtil
	 */
	 
	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames,String viewOf) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, this.tableKey, reportFilterTableNames,this.reportFilterConfig,viewOf);
    }
    
	 public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria,Criteria dbFilterCriteria,ArrayList tableNames, ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap ,String viewOf) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, tableNames, this.tableKey, reportFilterTableNames,this.reportFilterConfig, isMemberOfOrMembers, memberBasedCriteriaMap,viewOf);
	 }
	  
	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames) {
		// Delegates with a null filter configuration rather than the instance field, so the filter
		// config set on this listener is not applied through this overload.
		return this.getRows(attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, reportFilterTableNames, (ReportFilterConfig)null);
	}
	
	@Override
    public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames, ReportFilterConfig reportFilterConfig) {
		// Uses the reportFilterConfig argument, which shadows the field of the same name; passing
		// null means no filter config even when the field is set.
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, reportFilterConfig);
    }
	 public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames,boolean isScheduledReport) {
		 return getRows( attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, reportFilterTableNames, isScheduledReport, null);
	 }
	 public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames,boolean isScheduledReport, ReportFilterConfig reportFilterConfig) {
		// The two nulls fill the request parameters and intersect slots, so scheduled runs through
		// this path carry no UI request parameters.
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, null, null, isScheduledReport, reportFilterConfig);
    }
    public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria,Criteria dbFilterCriteria,ArrayList reportFilterTableNames,boolean isScheduledReport,boolean isDistinct,String isMemberOfOrMembers, HashMap memberBasedCritMap,String viewOf) {
		// Passes a fresh empty table list and a null filter config; callers that need extra tables
		// or the listener's filter config must use another overload.
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, new ArrayList(), this.tableKey, reportFilterTableNames, null, null, isScheduledReport, isDistinct, (ReportFilterConfig)null, isMemberOfOrMembers, memberBasedCritMap,viewOf);
	}
	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex,int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria,Criteria dbFilterCriteria,ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCritMap,String viewOf) {
		// Same as the overload above with isScheduledReport and isDistinct both false.
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, dbFilterCriteria, new ArrayList(), this.tableKey, reportFilterTableNames, null, null, false, false, (ReportFilterConfig)null, isMemberOfOrMembers, memberBasedCritMap,viewOf);
	}

	
	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames ,boolean isScheduledReport,boolean isDistinct) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, null, null, isScheduledReport, isDistinct);
	}

	public ArrayList getRows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames ,ReportReqParams reqParams,String intersect, boolean isScheduledReport , boolean isDistinct) {
		return ReportResultUtil.getRows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, reportFilterCriteria,  columnSearchCriteria, tableKey, reportFilterTableNames, reqParams, intersect, isScheduledReport, isDistinct);
	}
	/**
	 * Set the report rows object and render the same in respective columns portion
	 * @param <b>request</b> HttpServletRequest for UI based request
	 * @param <b>bean</b> Report Bean
	 * @param <b>generationId</b> GeneraionId value
	 * @param <b>attributelist</b> Columns List of the  report. <b>Eg:</b> Array list of Name of the object, Domain of the object etc.
	 * @param <b>reqParams</b> ReportReqParams object includes various request parameters from UI based request. 
	 * @see ReportResultUtil
	 */
	 
	public void setReportRows(HttpServletRequest request, ReportBean bean, Long generationId, ArrayList attributelist,ReportReqParams reqParams) {
		ReportResultUtil.setReportRows(request, bean, generationId, attributelist, reqParams);
		
	}
	public void setReportRows(HttpServletRequest request, ReportBean bean, Long generationId, ArrayList attributelist, String action) {
		return;
	}
	public void fillObjectType(JSONArray list) {
		return;
	}	
	public ArrayList getSubReportACERows(String subReportId, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit){
		// Returns null rather than an empty list, so callers must check for null unless a subclass
		// overrides it.
		return null;
	}
	public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit){
	
		return ReportResultUtil.getACERows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, endIndex, multipleValuesSids, crit,tableKey);
	}
	public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit, String subReportId){
		return getACERows(attributeList, attributeProp, ascending, startIndex, endIndex, multipleValuesSids, crit, subReportId, null);
	}
	public ArrayList getACERows(ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int endIndex, Hashtable multipleValuesSids, Criteria crit, String subReportId, Long inputId){
		// subReportId and inputId are not used here; the result is the same as the overload
		// without them, and subclasses override this to make use of them.
		return ReportResultUtil.getACERows(this, generationId, resultTableName, attributeList, attributeProp, ascending, startIndex, endIndex, multipleValuesSids, crit,tableKey);
	}
	
	public void exportReport(int reportId, Long loginId, Long generationId, ReportTask listener, boolean zip, Long schedule_id, String storagePath, Integer count, ReportFilterConfig rfConfig) {
		this.exportReport(reportId, loginId, generationId, listener, zip, schedule_id, storagePath, count, rfConfig, null, null);
	}
	public void exportReport(int reportId, Long loginId, Long generationId, ReportTask listener, boolean zip, Long schedule_id, String storagePath, Integer count, ReportFilterConfig rfConfig, String description, ArrayList fileList) {
		// The list is shared per result table and keyed by its name; a null entry is created on
		// first use so concurrent exports of the same table append to one list.
		ArrayList generatioIdList = (ArrayList)ResultDataUtil.resultTableUsageHash.get(listener.getResultTableName());
		if (generatioIdList == null) {
			generatioIdList = new ArrayList();
			ResultDataUtil.resultTableUsageHash.put(listener.getResultTableName(), generatioIdList);
		}
		// The generation id stays registered in the shared usage list for the whole export, so
		// anything that checks resultTableUsageHash sees this generation as in use while the file
		// is written.
		generatioIdList.add(generationId);
		try {
            // Any exception from the export is printed and swallowed, so callers get no failure
            // signal from this method.
            ReportExportUtil.exportReport(reportId, loginId, generationId, listener, zip, schedule_id, storagePath, count,rfConfig, description, fileList);
        } catch(Exception e){
            e.printStackTrace();
        }
        finally {
                // Runs whether the export succeeds or throws, so the id is always unregistered;
                // List.remove(Object) removes only the first equal Long, so if the same generation
                // is exported twice at once one entry remains until the other export finishes.
                generatioIdList.remove(generationId);
        }
    }

    public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList,AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams)
    {
		AdventNetResourceBundle  rb = ResourceBundleMgr.getInstance().getBundle(request);
		String password =PasswordUtil.getExportFilePassword(this.loginId);
		// This flag is static, so it is shared by every listener instance and holds the result of
		// the most recent export by any login, not this one's.
		isPasswordPresent = password != null && !password.isEmpty(); 
		// Mail mode is chosen purely by whether the send mail parameters object has any keys; an
		// empty object means a plain download.
		Boolean isSendMail = reqParams.getSendMailParams().length() > 0 ? true : false;
		inputParams.put("sendmail",isSendMail);
		// Parsed from the request before the mail branch, so this overload throws
		// NumberFormatException when the reportId parameter is missing or not numeric, even for a
		// plain download.
		Integer reportId =Integer.parseInt(request.getParameter("reportId"));
        String reportName = (String)reportDetails.get("REPORT_NAME");
        inputParams.put("reportList",reportList);
        inputParams.put("reportName",reportName);
		inputParams.put("trusteesList",trusteesList);
		if(isSendMail)
		{
			// templateName is copied only when the caller supplied one, so export code must cope
			// with the key being absent.
			if(reqParams.getSendMailParams().has("templateName")) {
			inputParams.put("templateName", reqParams.getSendMailParams().get("templateName"));
			}
			inputParams.put("REPORT_ID",reportId);
			ArrayList domainList= ListenerUtil.getDomainList(reqParams.getGenerationId());
			String domainStr ="";

			// Joins domain names with commas and no spaces, e.g. a list of three domains gives
			// "d1,d2,d3"; an empty list leaves DOMAIN_NAME as the empty string.
			for(int i=0; i < domainList.size(); i++) {
				if(i == 0){
					domainStr = (String)domainList.get(i);
				}else{
					domainStr += ","+(String)domainList.get(i);
				}
			}	
			inputParams.put("loginId",this.loginId);
			inputParams.put("rb",rb);
			inputParams.put("DOMAIN_NAME",domainStr);
		}
		ExportDataSource exportDS = new ExportDataSource(inputParams, attributelist, listener,reqParams);
		// Request and response parameters must be applied before the export instance runs, since
		// the export reads them from the data source.
		exportDS.handleRequestAndResponseParameters(request, response, reportType,isSendMail);
		ADMPExportFactory aef = new ADMPExportFactory();
		ADMPExport exportObj = aef.createExportInstance(reportType);
		// An unknown report type yields no export instance, and the export is silently skipped,
		// yet mail parameters are still set below.
		if(exportObj != null){
			exportObj.startMultiInputReportExport(exportDS);
		}
		// Called after the export so the mail settings can refer to the data source the export has
		// filled; the password is passed here whether or not mail is being sent.
		ReportExportUtil.setMailParams(inputParams, isSendMail, password, reqParams, exportDS);	
    }
	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ArrayList trusteesList, ReportReqParams reqParams, String intersect) {
		String reportName = (String)reportDetails.get("REPORT_NAME");
		// This overload always marks the list as "intersect" and ignores the reportList argument
		// and the intersect value itself; it sets no mail or password parameters.
		inputParams.put("reportList","intersect");
		inputParams.put("reportName",reportName);
		inputParams.put("trusteesList",trusteesList);
		ExportDataSource exportDS = new ExportDataSource(inputParams, attributelist, listener,reqParams);
		exportDS.handleRequestAndResponseParameters(request, response, reportType);
		ADMPExportFactory aef = new ADMPExportFactory();
		ADMPExport exportObj = aef.createExportInstance(reportType);
		if(exportObj != null){
			exportObj.startExport(exportDS);
		}
	}
	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList,AbstractListener listener,ReportReqParams reqParams) {
			Boolean isSendMail = reqParams.getSendMailParams().length() > 0 ? true : false;
			inputParams.put("sendmail",isSendMail);
			String password =PasswordUtil.getExportFilePassword(this.loginId);
			isPasswordPresent = password != null && !password.isEmpty();
			String reportName = (String)reportDetails.get("REPORT_NAME");
			inputParams.put("reportList",reportList);
			inputParams.put("reportName",reportName);
			if(isSendMail){
				AdventNetResourceBundle  rb = ResourceBundleMgr.getInstance().getBundle(request);
				if(reqParams.getSendMailParams().has("templateName")) {
				inputParams.put("templateName", reqParams.getSendMailParams().get("templateName"));
				}
				// Unlike the overload above, the reportId parameter is parsed only when mailing,
				// so plain downloads here do not need it.
				Integer reportId =Integer.parseInt(request.getParameter("reportId"));
				inputParams.put("REPORT_ID",reportId);
				ArrayList domainList= ListenerUtil.getDomainList(reqParams.getGenerationId());
				String domainStr ="";

				for(int i=0; i < domainList.size(); i++) {
					if(i == 0){
						domainStr = (String)domainList.get(i);
					}else{
						domainStr += ","+(String)domainList.get(i);
					}
				}	
				inputParams.put("loginId",this.loginId);
				inputParams.put("DOMAIN_NAME",domainStr);
				inputParams.put("rb",rb);
			}
			ExportDataSource exportDS = new ExportDataSource(inputParams, attributelist, listener,reqParams);
			exportDS.handleRequestAndResponseParameters(request, response, reportType,isSendMail);
			ADMPExportFactory aef = new ADMPExportFactory();
			ADMPExport exportObj = aef.createExportInstance(reportType);
			if(exportObj != null){
				exportObj.startExport(exportDS);
			}
			ReportExportUtil.setMailParams(inputParams, isSendMail, password, reqParams, exportDS);	
		}
	/**
	 * Returns the containers list based on Container tags and UI based Container tree 
	 * @param <b>request</b> HttpServletRequest for UI based request
	 * @param <b>bean</b> Report Bean
	 * @return containerList <b>ArrayList</b> container list
	 * @see ListenerUtil
	 */
	public ArrayList getContainerList(HttpServletRequest request, ReportBean bean) {
		return ListenerUtil.getContainerList(request, bean, ouSelectedDomains);
	}

	public ArrayList getContainerList(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludeOUList, Hashtable domainVsExcludeChildOU) {
		return ListenerUtil.getContainerList(containerList,dnDomainNameMap,excludeOUList,domainVsExcludeChildOU);
	}
	
	/**
	 *<b>Returns the queue properties of this listener</b>
	 *
	 * @return <b>userProps</b> queue properties built by ListenerUtil.getQueueProps()
	 */
	public Hashtable getQueueProps() {
		return ListenerUtil.getQueueProps(this);
	}
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop){
		// Uses the static bundle field, which stays null unless something assigns it, rather than
		// a bundle from the request.
		return ListenerUtil.getDBCustomizedValues(this.domainName,columnName,ldapName,prop, this.rb);
	}
	public ArrayList getCustomFieldValues(ArrayList boolVal, ColumnDefinition cd, AdventNetResourceBundle rb) {
		return RowUtil.getCustomFieldValues(boolVal, cd, rb);
	}
	/**
	 *<b> Get the boolean values of Custom field columns </b>
	 *
	 * @param <b>boolVal</b> ArrayList boolean values. <b>Eg:</b> True, False
	 * @param <b>rb</b> resource bundle
	 * @return returns the boolean values of Custom field columns 
	 */
	public ArrayList getBooleanFieldValues(ArrayList boolVal, AdventNetResourceBundle rb) {
		return RowUtil.getBooleanFieldValues(boolVal, rb);
	}    
	public SelectQuery getCountSQ(Criteria subQueryCritreia, ArrayList reportFilterTableNames) {
		// Passes no filter config, a false flag and an empty string, so counts from this overload
		// may differ from the filter-aware overload below.
		return ReportResultUtil.getCountSQ(subQueryCritreia, generationId, resultTableName, reportFilterTableNames, tableKey, null,Boolean.FALSE,"");
	}
	@Override
	public SelectQuery getCountSQ(Criteria subQueryCritreia, ArrayList reportFilterTableNames, ReportFilterConfig reportFilterConfig) {
		return ReportResultUtil.getCountSQ(subQueryCritreia, generationId, resultTableName, reportFilterTableNames, tableKey, reportFilterConfig);
	}   
	/**
	 *<b> Fills the customized single values of the given columns</b>
	 *
	 * @param <b>attributeList</b> columns list of the report
	 * @param <b>resultList</b> result list to fill with the customized single values 
	 * @param <b>loginId</b> login id
	 * @param <b>rb</b> resource bundle
	 */
	@Override
	public void getCustomizedSingleValues(ArrayList attributeList, ArrayList resultList, Long loginId, AdventNetResourceBundle rb) {
	    ListenerUtil.getCustomizedSingleValues(attributeList, resultList, loginId, rb);
	}
	
	/**
	 * This method will reset the Error Message and Guidlist.
	 */
	public void initializeActionVariables() {
		// errorMessageKeys is not reset here, so keys from a previous action survive until
		// setErrorMessageKeys is called again.
		this.errorMessage = null;
		this.guidList = new ArrayList();
		// The count starts at -1 on a new listener and becomes 0 here, so -1 shows no action has
		// been initialized yet.
		this.updatedCount=0;
	}
	
	public void updateAttributeList(ReportBean reportBean, ArrayList attributelist) {
		return;
	}

	public ArrayList updateAttributeList(ArrayList<Properties> processedColProps) {
		// To be overridden in Listeners
		return processedColProps;
	}
	/**
	 * Sets the error message.
	 */
	public void setErrorMessage(String message) {
	    this.errorMessage = message;
	}

	/**
	 * Sets the Error Message Keys.
	 */

	public void setErrorMessageKeys(String keys) {
	    this.errorMessageKeys = keys;
	}	
}
