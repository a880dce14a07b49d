package com.adventnet.sym.adsm.common.webclient.audit;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.EnvUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditReportAction extends DispatchAction{
	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	public void exportReport(HttpServletRequest request,HttpServletResponse response){
		
		AuditTask listener = null;
		
		HttpSession session = request.getSession();
		
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		
        try {
        	
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ID);
			if(!isAuthorized){
				JSONObject resObj =  new JSONObject().put("isAuthorized",false);
				ClientUtil.writeJSONResponse(response,resObj);
				return;
			}
			// The same report id 7003 is used both to load the report row and to resolve attribute
			// and view-column details.
			Integer HDT_AUDIT_REPORT_ID=7003;
			DataObject obj = ReportHandler.getReportDetails(new Integer(7003));
			
			Row r = obj.getFirstRow("ADSMReports");
			String className = (String)r.get("CLASS_NAME");
			// The report row names the listener class; it must be an AuditTask with a public
			// no-arg constructor or the cast and instantiation fail.
			Class classToInvoke = Class.forName(className.trim());
			listener = (AuditTask)classToInvoke.newInstance();
			
			String format = request.getParameter("format");
			
			
			JSONArray selectedTechnicians = new JSONArray(request.getParameter("selectedTechnicians"));
			ArrayList techList = new ArrayList();
			
			for(int i=0; i<selectedTechnicians.length(); i++){
				Hashtable techDetails = new Hashtable();
				String techId = selectedTechnicians.getString(i);
				if(techId.startsWith("Group_")){
					techDetails.put("TECHNICIAN_TYPE",DelegationUtil.GROUP_DATA);
					// "Group_" entries carry the group id after the first underscore; only the
					// second segment is kept, so an id that itself contains an underscore is cut
					// short.
					techId = techId.split("_")[1];
				}
				else{
					techDetails.put("TECHNICIAN_TYPE",DelegationUtil.USER_DATA);
				}
				techDetails.put("TECHNICIAN_ID",techId);
				techList.add(techDetails);
			}
			
			String archiveName = request.getParameter("archiveName");
			Long archiveTime = null;
			boolean fetchArchiveData = false;
			
			if(archiveName != null){
				archiveTime = MetaTableHandler.getCommonTableTime(archiveName);
				fetchArchiveData = true;
			}
			
			// Falls back to the default Audit view when the user has no saved column view.
			Long cvId = ColumnConfiguration.getCVId("Audit",loginId);
        	if(cvId ==null){
        		cvId = ColumnConfiguration.getDefaultCvId("Audit");
        	}
        	
        	ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
        	Iterator itr = viewColumnList.iterator();
        	ArrayList selColList = new ArrayList();
        	DataObject reportsDO = ReportAttributeHandler.getInstance().getViewColumnDO(HDT_AUDIT_REPORT_ID,loginId);
        	while(itr.hasNext()){
        		HashMap details = (HashMap)itr.next();
        		Criteria cri = new Criteria(new Column("ADSMAttributeDetails", "TABLE_NAME"), (String)details.get("TABLE_NAME"), QueryConstants.EQUAL);
				cri = cri.and(new Criteria(new Column("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"), (String)details.get("COLUMN_NAME"), QueryConstants.EQUAL));
				Row attrRow = reportsDO.getRow("ADSMAttributeDetails",cri);
				// View columns with no matching attribute row are skipped, so the export has only
				// columns known to the report.
				if(attrRow != null){
	        		selColList.add((Integer)attrRow.get("ATTRIB_ID"));
				}
        	}
			
			Criteria searchCrit  = null;
			
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(HDT_AUDIT_REPORT_ID,loginId);
			
			if(request.getParameter("searchProp") != null){
				JSONObject searchObj = new JSONObject(request.getParameter("searchProp"));
			
				for(int index=0;index< attributeList.size();index++){
					java.util.Properties props = (java.util.Properties)attributeList.get(index);
					String colName = (String)props.get("ATTRIB_COLUMN_NAME");
					String tableName =(String) props.get("TABLE_NAME");
					// Archived audit data lives in tables suffixed with the archive time, so every
					// search column must point at the suffixed table when an archive is requested.
					tableName = fetchArchiveData ? tableName + "_" +  archiveTime : tableName;
					if(searchObj.has(colName)){
						String value = searchObj.getString(colName);
						if(value != null && value.length() > 0){
							Criteria crit = new Criteria(Column.getColumn(tableName, colName), "*"+value+"*",QueryConstants.LIKE);
							// Module and category values are stored either raw or as
							// resource-bundle keys, so the search also matches the localized text
							// of the typed value.
							if(colName.equalsIgnoreCase("MODULE_NAME") || colName.equalsIgnoreCase("ACTION_CATEGORY")){
								crit = crit.or(new Criteria(Column.getColumn(tableName, colName), "*"+rb.getString(value)+"*",QueryConstants.LIKE));
							}
							// Search terms from different columns are combined with AND; an empty
							// or missing value adds no condition.
							searchCrit = (searchCrit == null)? crit: searchCrit.and(crit);
						}
					}
				}
			}
			
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			ArrayList<String> authorizedDomainNamesList = authObject.getDomainNameList();
			String auditObjsTable = fetchArchiveData ? "ADSMAuditObjs_"+archiveTime :"ADSMAuditObjs";
			// Rows are limited to the domains in the session's auth object; this needs
			// ADMP_AUTH_OBJECT in the session and throws otherwise, which the catch below only
			// prints.
			Criteria crit = new Criteria(Column.getColumn(auditObjsTable, "OBJECT_DOMAIN"), authorizedDomainNamesList.toArray(), QueryConstants.IN);
			crit = getOtherAppCriteria(authObject, crit , auditObjsTable);
			
			if(searchCrit != null){
				crit = crit.and(searchCrit);
			}
			String ascending = request.getParameter("sortingOrder");  
			String sortColumn = request.getParameter("sortCol");
			if(sortColumn == null || sortColumn.equals(""))
				sortColumn="AUDIT_TIME";
						
			JSONObject selectedDateRange = new JSONObject(request.getParameter("selectedDateRange"));
			Long fromTime = 0L;
			Long endTime = 0L;
			String startDate = selectedDateRange.get("startDate").toString();
			String endDate = selectedDateRange.get("endDate").toString();
			if(selectedDateRange.has("dateCriteriaId")) {
				Integer dateCriteriaId = selectedDateRange.getInt("dateCriteriaId");
				// Criterion 45 sets only the end time to now and leaves fromTime at 0, so the
				// range runs from the epoch.
				if(dateCriteriaId.equals(45)) {
	        		Calendar cal = Calendar.getInstance();
		            endTime = cal.getTimeInMillis();
	        	}
	        	
	        	else if (Arrays.asList(DateTimeUtil.criteriaOfTime).contains(dateCriteriaId)) {
		           fromTime = Long.parseLong(startDate);
		           endTime = Long.parseLong(endDate);
	            }
	        	else {	
	        		 // Other criteria send dates such as "05-Mar-2024"; Locale.US keeps the month
	        		 // abbreviation parsing stable whatever the server locale is.
	        		 SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
	        		 // Criterion 40 is a custom range whose end is moved to 23:59:59.000 of the
	        		 // given end date, so that whole day is included.
	        		 if (dateCriteriaId.equals(40)) {
	        			 Calendar calendar = Calendar.getInstance();
	        			 Date days = sdf.parse(endDate);
		        		 Calendar endoftheDay = (Calendar) calendar.clone();
		            	 endoftheDay.setTime(days);
		            	 endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
		            	 endoftheDay.set(Calendar.MILLISECOND, 0);
		            	 endTime = endoftheDay.getTimeInMillis(); 
		             }
	        		 else {
			            	Calendar cal = Calendar.getInstance();
			            	endTime = cal.getTimeInMillis();
		        	 }
		        	// The start date parses to midnight at the start of that day in the server
		        	// time zone.
		        	fromTime = sdf.parse(startDate).getTime();
		       }
			}
			else {
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
            	endTime = cal.getTimeInMillis();
            	fromTime = sdf.parse(endDate).getTime();
			}
            // Exceptions anywhere above are only printed, so the client gets whatever the listener
            // had written, or nothing.
            listener.exportReport(null,null,"FILES",format,techList,loginId,fromTime.longValue(),endTime.longValue(),
                      response,request,ascending,sortColumn,crit,rb,null,null,null,fetchArchiveData,archiveTime,selColList);
            
            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
	            // The format is expected to contain an underscore, and the part before the first
	            // one is recorded as the file type; a format with no underscore makes substring
	            // throw here after the export has already been written.
	            DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId,HelpdeskUtil.getLoginUserName(loginId),request.getRemoteAddr(),"admp.deleg.hdt_deleg.cre_role.action_name.audit_reports",(String)r.get("REPORT_NAME"), HDT_AUDIT_REPORT_ID, "-",Boolean.FALSE,HDTAuditReportListener.getExportFileName(),format.substring(0,format.indexOf("_")),"-",listener.getExportRowCount());
	    	}
           
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Missing or empty settings fall back to 90 for the archive interval, to the environment's
	 * default storage location, and to 8 for the retention period; all values are returned as
	 * strings.
	 */
	private JSONObject getArchiveSettings(){
		JSONObject jsonObj =  new JSONObject();
		try{
			String archiveInterval = ADSMPersUtil.getSyMParameter("AUDIT_ARCHIVE_INTERVAL");
			if(archiveInterval == null || archiveInterval.equals("")){
				archiveInterval = "90";
			}
			String archiveLocation = ADSMPersUtil.getSyMParameter("ARCHIVE_LOCATION");
			if(archiveLocation == null || archiveLocation.equals("")){
				archiveLocation = EnvUtil.getDefaultAuditArchiveStorageLocation();
			}
			
			String deleteInterval = ADSMPersUtil.getSyMParameter("ARCHIVE_RETENTION_PERIOD");
			if(deleteInterval == null || deleteInterval.equals("")){
				deleteInterval = "8";
			}
			jsonObj.put("archiveInterval",archiveInterval);
			jsonObj.put("archiveLocation",archiveLocation);
			jsonObj.put("deleteInterval",deleteInterval);
		}catch(Exception e){
			e.printStackTrace();
		}
		return jsonObj;
		
	}
	
	public void saveArchiveInputs(HttpServletRequest request,
			HttpServletResponse response) {
		try{
			JSONObject result = new JSONObject();
			boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request,DelegationUtil.AUDIT_ACTION_ARCHIVE_SETTING_ID);
			result.put("isAuthorized",isAuthorized);
			// An unauthorized caller still gets a response, with isAuthorized false and no status.
			if(isAuthorized){
				String archiveInterval = request.getParameter("archiveInterval");
				String archiveLocation = request.getParameter("archiveLocation");
				String deleteInterval = request.getParameter("deleteInterval");
				// If the path is rejected, none of the three settings are stored and the response
				// has no status field, which is how the client can tell the save failed.
				if (FileUtil.isValidFilePath(archiveLocation)) {
					ADSMPersUtil.updateSyMParameter("AUDIT_ARCHIVE_INTERVAL", archiveInterval);
					ADSMPersUtil.updateSyMParameter("ARCHIVE_LOCATION", archiveLocation);
					ADSMPersUtil.updateSyMParameter("ARCHIVE_RETENTION_PERIOD", deleteInterval);
					result.put("statusMsg",rb.getString("admp.deleg.hdt_deleg.hdt_reports.archive_settings_updated"));
					result.put("status","success");
				}
			}
			ClientUtil.writeJSONResponse(response,result);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

}
