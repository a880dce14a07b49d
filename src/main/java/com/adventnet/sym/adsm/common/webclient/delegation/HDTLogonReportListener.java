/*
 * Builds the technician logon audit report from the ADMPHDTLogonAudit table, both as paged rows
 * for the web client and as a full row list for file export. Request handlers parse the "params"
 * JSON, turn its technician, period, domain and search settings into Criteria through
 * getTechnicianFilter, getPeriodFilter, getDomainFilter and getColumnSearchCriteria, and hand them
 * to a row builder. The row builder runs the query and maps each result row onto the report
 * attribute IDs listed in attributeList. The paged builders count every match through getCount
 * before applying the Range, and pass that total back through an AtomicInteger. exportReport feeds
 * the unpaged rows into a JasperReports design, then fills, exports and audits it.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.JRFieldDesignUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state across requests apart from the rb field; every method shown takes what it needs
 * from its arguments or the request, so one instance can serve several calls.
 */
public class HDTLogonReportListener {
	
	AdventNetResourceBundle rb = null;
	
	/**
	 * Fills the request attributes "resultList" (a JSONObject of rows keyed "0", "1", ...) and
	 * "count" (the total number of matches as a string). Any parse, cast or query failure is
	 * caught and only printed, so on error those attributes are simply not set.
	 */
	public void setReportRows(HttpServletRequest request, ArrayList attributeList, boolean isReportResult, boolean isExport) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// The "params" parameter must be a JSON object whose "inputParams" array holds the
			// filter settings in its first element; a missing parameter makes the JSONObject
			// constructor throw, which lands in the catch below.
			String params = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(params);
			JSONArray selectedDomainArray = new JSONArray();
            JSONArray inputParams = (JSONArray) jsonObj.get("inputParams");
            JSONObject jsonParams = (JSONObject) inputParams.get(0);
            String technicianValue = (String) jsonParams.get("technician");
            // The casts assume technician and period arrive as JSON strings and iscustomlevel as a
            // JSON boolean; any other type throws ClassCastException, which the outer catch
            // swallows.
            boolean isCustomLevel = (boolean) jsonParams.get("iscustomlevel");
            String periodValue = (String) jsonParams.get("period");
            JSONObject selectedDomainList = (JSONObject) jsonParams.get("selectedDomain");
            // The domains to filter on are the "keys" array of the selectedDomain object;
            // getDomainFilter turns each key into one or two DOMAIN_NAME alternatives.
            selectedDomainArray = (JSONArray) selectedDomainList.get("keys");
            
			Criteria searchCriteria = null;
			// The login ID stored in the session keys both the saved page size and the user's date
			// formatting further down.
			Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			// Cleared first so the page sees an empty search string unless getColumnSearchCriteria
			// finds usable search text and overwrites it.
			request.setAttribute("searchString", "");
			if(jsonObj.has("search")) {
				if (((boolean) jsonObj.get("search")) == true) {
					searchCriteria = this.getColumnSearchCriteria(request, jsonObj, attributeList);
				}
			}
			// Defaults to the first row and the page size saved for "HDTReport"; pageNavigation,
			// when present, overrides both.
			Integer startIndex = 1;
			Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId);
			if (jsonObj.has("pageNavigation")) {
				JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
				startIndex = (Integer) pageNavigate.get("startIndex");
				range = (Integer) pageNavigate.get("range");
				Boolean isNavigate = (Boolean) pageNavigate.get("isNavigate");
				// A navigation object with isNavigate set to false saves the requested range as
				// this user's default page size for the report.
				if (isNavigate != null && isNavigate == false) {
					NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId);
				}
			}
			
			// Each helper returns null when its setting adds no restriction, for example
			// technician "0" or an empty domain array; getLogonAuditReportRows decides how the
			// non-null ones are combined.
			Criteria technicianCriteria = this.getTechnicianFilter(technicianValue);
			Criteria periodCriteria = this.getPeriodFilter(periodValue,isCustomLevel);
			Criteria domainCriteria = this.getDomainFilter(selectedDomainArray, rb);
			
			// The row builder writes the total match count into this holder, since its return
			// value is the row object itself; it stays 0 if the builder fails before its last
			// step.
			AtomicInteger atomicCount = new AtomicInteger(0);
			// getLogonAuditReportRows reads pageNavigation from jsonObj again for its own paging,
			// so the startIndex and range computed above affect only the saved default.
			JSONObject resultJSON = this.getLogonAuditReportRows(attributeList, technicianCriteria, periodCriteria, searchCriteria, domainCriteria ,atomicCount, jsonObj, sessionLoginId, rb);
			request.setAttribute("resultList", resultJSON);
			request.setAttribute("count", atomicCount.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the audit query with the given criteria and returns one page of rows as a JSONObject
	 * keyed by a running index starting at "0"; each row maps attribute IDs, as strings, to
	 * display values. On failure it prints the exception and returns whatever rows were built so
	 * far, leaving atomicCount untouched.
	 */
	public JSONObject getLogonAuditReportRows(ArrayList attributeList, Criteria technicianCriteria, Criteria periodCriteria, Criteria searchCriteria,Criteria domainCriteria, AtomicInteger atomicCount, JSONObject jsonObj, Long sessionLoginId, AdventNetResourceBundle rb) {
		JSONObject resultList = new JSONObject();
		JSONObject resultRow = new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		Integer startIndex = 1;
		Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId);
		try {
			// Read once per call; when the ZMONIT_ENABLED parameter is "true", the built-in
			// authentication domain is shown under a localized display name in case 21007.
			boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
			if (jsonObj.has("pageNavigation")) {
				JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
				startIndex = (Integer) pageNavigate.get("startIndex");
				range = (Integer) pageNavigate.get("range");
				Boolean isNavigate = (Boolean) pageNavigate.get("isNavigate");
				if (isNavigate != null && isNavigate == false) {
					NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId);
				}
			}
			
			// Selects every column of ADMPHDTLogonAudit, so the row mapping below can read any
			// field by name.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
			query.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "*")); 
			Criteria crit = null;
			
			// The period criteria is the base here: domain, technician and search criteria are
			// ANDed on only when crit is already non-null.
			if (periodCriteria != null) {
				crit = periodCriteria;
			}
			if (domainCriteria != null && crit != null) {
				crit = crit.and(domainCriteria);
			}
			if (technicianCriteria != null && crit != null) {
				crit = crit.and(technicianCriteria);
			}
			if(searchCriteria != null && crit != null) {
				crit = crit.and(searchCriteria);
			}
			// The same first inputParams element that the caller read, parsed again to pick up the
			// technician value, the period and the lowercase "techniciantype" array.
			JSONArray inputParams = (JSONArray) jsonObj.get("inputParams");
            JSONObject jsonParams = (JSONObject) inputParams.get(0);
            String technicianValue = (String) jsonParams.get("technician");
            String periodValue = (String) jsonParams.get("period");
            JSONArray technicianType = (JSONArray) jsonParams.get("techniciantype");
			
            // For technician value "2" the criteria built so far is replaced: the query keeps rows
            // whose LOGOFF_TIME is compared against a start time that many days back, compared
            // against 0, and whose LOGON_STATUS is CLOSED.
            if(technicianValue.equals("2")) {
            	Long currentTime = System.currentTimeMillis();
        		// periodValue is parsed as a day count here whatever iscustomlevel says, so a
        		// non-numeric period throws NumberFormatException and the method returns an empty
        		// result. For example, "7" gives 7 × 86,400,000 = 604,800,000 ms before now.
        		Long startTime  = (currentTime - this.convertDaysToMilliseconds(Long.parseLong(periodValue)));
        		crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME"), startTime, 7);
        		crit = crit.and(Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME"), 0, 1);
        		crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_STATUS"),"CLOSED", 0));
        		// Sorts on LOGOFF_TIME and then USER_ID, and marks the query distinct so identical
        		// rows appear once.
        		ArrayList<SortColumn> groupList = new ArrayList<SortColumn>();
        		SortColumn sort1 = new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME"), false);
        		SortColumn sort2 = new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "USER_ID"), false);
        		groupList.add(sort1);
        		groupList.add(sort2);
        		query.addSortColumns(groupList);
        		query.setDistinct(true);
            }
            // Unless the technician value is "3", a non-empty technician type list adds one
            // TECHNICIAN_TYPE criterion per entry, ORed together and then ANDed onto crit. Both
            // branches sort by LOGIN_TIME.
            if(technicianType.length()!= 0 && technicianValue.equals("3")== false){
            	Criteria c=null;
				for (int i =0;i<technicianType.length();i++){
					Criteria cri = new Criteria(new Column("ADMPHDTLogonAudit","TECHNICIAN_TYPE"),technicianType.get(i),12);
					c =  c == null ?  cri  : c.or(cri);
				}
				
				crit = crit.and(c);
				query.addSortColumn(new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), false));
            }
            else{
            	query.addSortColumn(new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), false));
            }
			// Whatever crit holds at this point, null included, becomes the query's whole filter.
			query.setCriteria(crit);
			System.out.println("Technician logon audit query: " + RelationalAPI.getInstance().getSelectSQL(query));
			// Counted before setRange so the total covers every matching row, not only the current
			// page; getCount loads the full result to do so.
			int count = this.getCount(query);
			// Range takes the 1-based start row and the page size, e.g. startIndex 51 with range
			// 25 returns matches 51 to 75.
			query.setRange(new Range(startIndex, range));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			Integer key = 0;
			while (dataSet.next()) {
				resultRow = new JSONObject();
				// Only the attributes listed in attributeList are filled, in list order; an
				// ATTRIB_ID with no case below leaves that column out of the row.
				for (int i = 0; i < attributeList.size(); i++) {
					Properties prop = (Properties) attributeList.get(i);
					Integer attribId = (Integer) prop.get("ATTRIB_ID");
					switch (attribId) {
					case 21001:
						resultRow.put(attribId.toString(), dataSet.getValue("TECHNICIAN_NAME").toString());
						break;
					case 21002:
						resultRow.put(attribId.toString(), dataSet.getValue("USER_HOST_NAME").toString());
						break;
					case 21003:
						Long openTimeValue = (Long)dataSet.getValue("LOGIN_TIME");
						String openFormattedDate = DateTimeUtil.formatDate(openTimeValue, sessionLoginId);
						resultRow.put(attribId.toString(), openFormattedDate);
						break;
					case 21004:
						// A LOGOFF_TIME of 0 is shown as "-" rather than being formatted as a
						// date.
						Long closeTimeValue = (Long)dataSet.getValue("LOGOFF_TIME");
						if (!closeTimeValue.equals(0L)) {
							String closeFormattedDate = DateTimeUtil.formatDate(closeTimeValue, sessionLoginId);
							resultRow.put(attribId.toString(), closeFormattedDate);
							break;
						}
						resultRow.put(attribId.toString(), "-");
						break;
					case 21005:
						// The duration is LOGOFF_TIME minus LOGIN_TIME in milliseconds, rendered
						// by DateTimeUtil; an empty rendering is shown as "-".
						String duration = DateTimeUtil.getDuration((Long)dataSet.getValue("LOGOFF_TIME") - ((Long)dataSet.getValue("LOGIN_TIME")) , rb);
						if(duration.isEmpty()) {
							resultRow.put(attribId.toString(), "-");
							break;
						}
						resultRow.put(attribId.toString(), duration);
						break;
					case 21006:
						resultRow.put(attribId.toString(), dataSet.getValue("LOGON_STATUS").toString());
						break;
					case 21007:
						// The DOMAIN_NAME value is compared case-insensitively with the fixed
						// built-in authentication label, the same label getDomainFilter stores
						// into its criteria.
						if(dataSet.getValue("DOMAIN_NAME").toString().equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled) {
							resultRow.put(attribId.toString(), rb.getString("admp.common.zmonit_admp_disp_name"));
						}
						else {
							resultRow.put(attribId.toString(), (dataSet.getValue("DOMAIN_NAME")));
						}
						break;
					case 21008:
						// The stored AUTHENTICATION_METHOD and, in case 21010, MESSAGE values are
						// resource keys, translated through the request's bundle.
						resultRow.put(attribId.toString(), rb.getString((String)dataSet.getValue("AUTHENTICATION_METHOD")));
						break;
					case 21010:
						resultRow.put(attribId.toString(), rb.getString((String)dataSet.getValue("MESSAGE")));
						break;
					}
				}
				// Rows are keyed by their position on the page as strings, so the first row of any
				// page is "0".
				resultList.put(key.toString(), resultRow);
				key++;
			}
			// Set only after every row is mapped, so a failure during mapping leaves the caller's
			// count at 0.
			atomicCount.set(count);
		} catch (Exception e) {
			e.printStackTrace();
			return resultList;
		} finally {
			// Runs on both the normal and the exception path, so the connection taken above is
			// always handed back.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return resultList;
	}
	
	/**
	 * Maps the technician value to a LOGON_STATUS criterion: "0" gives null (no restriction), "1"
	 * ACTIVE, "3" FAILED, and any other value, "2" included, CLOSED. A null technicianValue throws
	 * NullPointerException.
	 */
	public Criteria getTechnicianFilter(String technicianValue) {
		Criteria crit=null;
		if (technicianValue.equals("0")) {
			crit=null;
		}
		else if (technicianValue.equals("1")) {
			crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_STATUS"),"ACTIVE",0);
		}
		else if(technicianValue.equals("3")) {
			crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_STATUS"),"FAILED",0);
		}
		else {
			crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_STATUS"),"CLOSED",0);
		}
		return crit;
	}
	
	/**
	 * Builds a two-sided LOGIN_TIME window from dateProps.dateCriteriaId, ending at the current
	 * time for every choice except "21". An unrecognized id returns null, and any exception is
	 * printed and also returns null.
	 */
	public Criteria getPeriodFilter(JSONObject dateProps) {
		Criteria crit=null;
		try {
			Long currentTime = System.currentTimeMillis();
			String dateCriteriaId = dateProps.get("dateCriteriaId").toString();
			// Id "19" means a custom window of ndaysval days back from now; every other id is one
			// of the fixed windows below.
			Boolean isCustomLevel = dateCriteriaId.equals("19");
			if (!isCustomLevel) {
				// Ids "22", "43", "44", "17" and "18" reach back 1, 12, 24, 168 and 672 hours; for
				// example "17" starts 168 × 3,600,000 = 604,800,000 ms before now.
				if (dateCriteriaId.equals("22")) {
					Long startTime = (currentTime - this.convertHoursToMilliseconds(1L));
					Long endTime = currentTime;
					crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
				}
				
				else if (dateCriteriaId.equals("43")) {
					Long startTime = (currentTime - this.convertHoursToMilliseconds(12L));
					Long endTime = currentTime;
					crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
				}
					
				else if (dateCriteriaId.equals("44")) {
					Long startTime = (currentTime - this.convertHoursToMilliseconds(24L));
					Long endTime = currentTime;
					crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
				}
				
				else if (dateCriteriaId.equals("17")) {
					Long startTime = (currentTime - this.convertHoursToMilliseconds(168L));
					Long endTime = currentTime;
					crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
				}
				
				else if (dateCriteriaId.equals("18")) {
					Long startTime = (currentTime - this.convertHoursToMilliseconds(672L));
					Long endTime = currentTime;
					crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
				}
				
				else if (dateCriteriaId.equals("20")) {
					Date date = new Date();
			    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			    	String dateString = formatter.format(date);
			    	Long startTime = DateTimeUtil.getSystemTimeFromDate(dateString,0);
					Long endTime = currentTime ;
					crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
				}
				else if (dateCriteriaId.equals("21")) {
					Date date = new Date();
			    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
			    	String dateString = formatter.format(date);
			    	Long endTime = DateTimeUtil.getSystemTimeFromDate(dateString,0);
					Long startTime = endTime - 86400000L;
					crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
				}
			}
			else {
				// getInt throws if ndaysval is missing or not numeric; the catch then prints the
				// error and null is returned.
				Integer ndaysval = dateProps.getInt("ndaysval");
				Long startTime =  (currentTime - this.convertDaysToMilliseconds((long) ndaysval));
				Long endTime = currentTime;
	    		crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"),startTime,5);
	    		crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"),endTime,6));
			}
        } 
		catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Same windows as the JSONObject overload but keyed by the period value: "0" to "4" reach back
	 * 1, 12, 24, 168 and 672 hours, "5" starts at today's date and "6" covers the day before it.
	 * Unknown values return null.
	 */
	public Criteria getPeriodFilter(String periodValue,boolean isCustomLevel) {
		Criteria crit = null;
		Long currentTime = System.currentTimeMillis();
		if(!isCustomLevel) {
			if (periodValue.equals("0")) {
				Long startTime = (currentTime - this.convertHoursToMilliseconds(1L));
				Long endTime = currentTime;
				crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
				crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
			}
			
			else if (periodValue.equals("1")) {
				Long startTime = (currentTime - this.convertHoursToMilliseconds(12L));
				Long endTime = currentTime;
				crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
				crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
			}
				
			else if (periodValue.equals("2")) {
				Long startTime = (currentTime - this.convertHoursToMilliseconds(24L));
				Long endTime = currentTime;
				crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
				crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
			}
			
			else if (periodValue.equals("3")) {
				Long startTime = (currentTime - this.convertHoursToMilliseconds(168L));
				Long endTime = currentTime;
				crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
				crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
			}
			
			else if (periodValue.equals("4")) {
				Long startTime = (currentTime - this.convertHoursToMilliseconds(672L));
				Long endTime = currentTime;
				crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
				crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
			}
			
			else if (periodValue.equals("5")) {
				Date date = new Date();
		    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		    	String dateString = formatter.format(date);
		    	Long startTime = DateTimeUtil.getSystemTimeFromDate(dateString,0);
				Long endTime = currentTime ;
				crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
				crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
			}
			else if (periodValue.equals("6")) {
				Date date = new Date();
		    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		    	String dateString = formatter.format(date);
		    	Long endTime = DateTimeUtil.getSystemTimeFromDate(dateString,0);
				Long startTime = endTime - 86400000L;
				crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), startTime, 5);
				crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), endTime, 6));
			}
		}
		else {
			// In custom mode periodValue is a day count; it is not caught here, so a non-numeric
			// value throws NumberFormatException to the caller.
			Long startTime = (currentTime - this.convertDaysToMilliseconds(Long.parseLong(periodValue)));
    		Long endTime = currentTime;
    		crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"),startTime,5);
    		crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"),endTime,6));
		}
		return crit;
	}
	
	/**
	 * ORs together DOMAIN_NAME criteria for every selected domain key, returning null for an empty
	 * array. For key "X" whose DNS name is "x.dom", the result is a criterion on "X" ORed with one
	 * on "x.dom". An exception part way through returns the criteria built up to that point.
	 */
	public Criteria getDomainFilter(JSONArray selectedDomainArray,AdventNetResourceBundle rb) {
		Criteria crit = null;
		try {
			for(int i = 0;i<selectedDomainArray.length();i++) {
				String domainFlatName = selectedDomainArray.getString(i);
				// The cached flat-name-to-name map gives a first guess, which domain details from
				// DomainHandler replace when they are non-empty.
				String domainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName);
				JSONObject domainDetails = DomainHandler.getDomainDetails(domainFlatName);
				if(domainDetails.length() != 0) {
					domainName= domainDetails.getString("DOMAIN_DNS_NAME");
				}
				// The localized label for the built-in authentication domain is swapped for the
				// fixed label that the audit table stores, so the match works in any locale.
				if(domainFlatName.equalsIgnoreCase(rb.getString("admp.login.domain_name_admp_authentication"))) {
					domainFlatName = "ADManager Plus Authentication";
				}
				if(crit == null) {
					crit =new Criteria(Column.getColumn("ADMPHDTLogonAudit", "DOMAIN_NAME"), domainFlatName, 0);
				}
				else {
					crit = crit.or(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "DOMAIN_NAME"), domainFlatName, 0));
				}
				// Adds the resolved domain name as a second alternative; keys with no resolved
				// name match on the flat name alone.
				if(domainName != null) {
					crit = crit.or(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "DOMAIN_NAME"), domainName, 0));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Multiplies with unboxed long arithmetic, e.g. 12 hours → 12 × 60 × 60 × 1000 = 43,200,000
	 * ms. A null argument throws NullPointerException.
	 */
	public Long convertHoursToMilliseconds(Long hour) {
		Long hourConverted = hour * 60 * 60 * 1000;
		return hourConverted;
		}
	
	/**
	 * Converts whole days to milliseconds, e.g. 28 days → 2,419,200,000 ms, the same value as
	 * convertHoursToMilliseconds(672L).
	 */
	public Long convertDaysToMilliseconds(Long days) {
		long daysConverted = days * 24L * 60L * 60L * 1000L ;
		return daysConverted;
	}
	
	/**
	 * Builds a new row carrying only SESSION_ID and AUTHENTICATION_METHOD, adds it to the
	 * DataObject fetched with a null criteria, and writes it back through update. Failures are
	 * only printed, so the caller cannot tell whether the write happened.
	 */
	public static void updateAuthenticationMethod(String method, Long sessionId){
		Criteria cri = null;
		try{
			DataObject dataObj = CommonUtil.getPersistence().get("ADMPHDTLogonAudit", cri);
				Row r = new Row("ADMPHDTLogonAudit");
				r.set("SESSION_ID", sessionId);
				r.set("AUTHENTICATION_METHOD", method);
				dataObj.addRow(r);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the rows the query returns by loading them through the persistence layer, so it must
	 * be called before a Range is set if the result is to be a total. Any error is printed and
	 * gives 0.
	 */
	public int getCount(SelectQuery query) {
		int count = 0;
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			count = dataObject.size("ADMPHDTLogonAudit");
			// A negative size from the DataObject is clamped to 0, so callers never see a count
			// below zero.
			if (count < 0) {
				count = 0;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Builds a TECHNICIAN_NAME criterion from the "searchText" value; the search always targets
	 * attribute 21001 whatever columns are listed. It returns null when the cleaned text is null
	 * or empty, or when an exception occurs.
	 */
	public Criteria getColumnSearchCriteria(HttpServletRequest request, JSONObject params, ArrayList totalColumnList) {
		Criteria searchCrit = null;
		try {
			String searchString = (String) params.get("searchText");
			// Looks up the properties of attribute 21001 so ReportResultUtil can clean the search
			// text according to that attribute's ID.
			Hashtable prop = ReportAttributeHandler.getInstance().getAttributeProps(Integer.toString(21001));
			String val = ReportResultUtil.getSearchString(searchString, (Integer) prop.get("ATTRIB_ID"));
			if (val != null && !val.equalsIgnoreCase("")) {
				// The original search text, not the cleaned one, is handed back to the page
				// through this request attribute.
				request.setAttribute("searchString", searchString);
				// Asterisks are added on both sides before the criterion is built, e.g. "ann"
				// becomes "*ann*".
				val = "*" + val + "*";
				searchCrit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "TECHNICIAN_NAME"), val, 2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return searchCrit;
	}
	
	/**
	 * Returns a JSONObject with "resultList" (a JSONArray of row objects) and "count" (the total
	 * as a string). Unlike setReportRows it reads dateProps, "Domains" and "TechnicianType" and
	 * uses the JSONObject overload of getPeriodFilter. On failure the object returned may be
	 * empty.
	 */
	public JSONObject getReportRows(HttpServletRequest request, ArrayList attributeList) {
		JSONObject reportresult = new JSONObject();
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String params = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(params);
			JSONArray inputParams = (JSONArray) jsonObj.get("inputParams");
            JSONObject jsonParams = (JSONObject) inputParams.get(0);
            String technicianValue = (String) jsonParams.get("technician");
            
            // getJSONObject and getJSONArray throw when the keys are missing, so the request must
            // carry dateProps and Domains inside the first inputParams element.
            JSONObject dateProps = jsonParams.getJSONObject("dateProps");
			JSONArray selectedDomainArray = jsonParams.getJSONArray("Domains"); 
            
			Criteria searchCriteria = null;
			Long sessionLoginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			request.setAttribute("searchString", "");
			if(jsonObj.has("search")) {
				if (((boolean) jsonObj.get("search")) == true) {
					searchCriteria = this.getColumnSearchCriteria(request, jsonObj, attributeList);
				}
			}
			Integer startIndex = 1;
			Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId);
			if (jsonObj.has("pageNavigation")) {
				JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
				startIndex = (Integer) pageNavigate.get("startIndex");
				range = (Integer) pageNavigate.get("range");
				Boolean isNavigate = (Boolean) pageNavigate.get("isNavigate");
				// Here a navigation object with isNavigate true saves the range as the default
				// page size, while getHDTLogonReportRows also saves it when isNavigate is false.
				if (isNavigate != null && isNavigate == true) {
					NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId);
				}
			}
			
			Criteria technicianCriteria = this.getTechnicianFilter(technicianValue);
			Criteria periodCriteria = this.getPeriodFilter(dateProps);
			Criteria domainCriteria = this.getDomainFilter(selectedDomainArray, rb);
			
			AtomicInteger atomicCount = new AtomicInteger(0);
			// The result is placed under "resultList" and the count read afterward, because the
			// builder only sets atomicCount once every row is mapped.
			JSONArray resultJSON = this.getHDTLogonReportRows(attributeList, technicianCriteria, periodCriteria, searchCriteria, domainCriteria ,atomicCount, jsonObj, sessionLoginId, rb);
			reportresult.put("resultList",resultJSON);
			reportresult.put("count",atomicCount.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return reportresult;
	}
	
	/**
	 * Paged row builder returning a JSONArray. Domain, technician and search criteria are ANDed
	 * together, each one optional. Technician value "2" narrows the result to one session per user
	 * through a second query; other values add the period criteria. Each row also gets status
	 * styling, checkbox fields and an encrypted session key as its ID.
	 */
	public JSONArray getHDTLogonReportRows(ArrayList attributeList, Criteria technicianCriteria, Criteria periodCriteria, Criteria searchCriteria,Criteria domainCriteria, AtomicInteger atomicCount, JSONObject jsonObj, Long sessionLoginId, AdventNetResourceBundle rb) {
		JSONArray resultList = new JSONArray();
		JSONObject resultRow = new JSONObject();
		Connection connection = null;
		DataSet dataSet = null;
		Integer startIndex = 1;
		Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId);
		try {
			boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			// The connection is taken before any query is built and released in the finally block,
			// including on the early return in the catch.
			connection = relationalAPI.getConnection();
			if (jsonObj.has("pageNavigation")) {
				JSONObject pageNavigate = (JSONObject) jsonObj.get("pageNavigation");
				startIndex = (Integer) pageNavigate.get("startIndex");
				range = (Integer) pageNavigate.get("range");
				Boolean isNavigate = (Boolean) pageNavigate.get("isNavigate");
				if (isNavigate != null && isNavigate == false) {
					NavigateRangeUtil.setDefaultRange("HDTReport", range, sessionLoginId);
				}
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
			query.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "*")); 
			Criteria crit = null;
			
			// Each criterion is added only when non-null, and the first non-null one becomes the
			// base, so any subset of filters can be combined.
			if (domainCriteria != null) {
				crit = domainCriteria;
			}
			if (technicianCriteria != null) {
				crit = crit != null ? crit.and(technicianCriteria) : technicianCriteria;
			}
			if(searchCriteria != null) {
				crit = crit != null ? crit.and(searchCriteria) : searchCriteria;
			}
			JSONArray inputParams = (JSONArray) jsonObj.get("inputParams");
            JSONObject jsonParams = (JSONObject) inputParams.get(0);
            String technicianValue = (String) jsonParams.get("technician");
            // getJSONArray throws if "TechnicianType" is missing, so callers must always send the
            // array, even when it is empty.
            JSONArray technicianType = jsonParams.getJSONArray("TechnicianType");
			
            // For technician value "2" the period criteria is not used; instead a second query
            // picks a single SESSION_KEY per user and the final query is limited to those keys.
            if(technicianValue.equals("2")) {
            	JSONObject dateProps = jsonParams.getJSONObject("dateProps");
        		Integer ndaysval = dateProps.getInt("ndaysval");
            	Long currentTime = System.currentTimeMillis();
        		// The look-back is ndaysval days from dateProps, e.g. 3 days gives a start
        		// 259,200,000 ms before now.
        		Long startTime  = (currentTime - this.convertDaysToMilliseconds((long)ndaysval));
        		// Sorting by USER_ID first puts each user's rows next to each other, which the
        		// loop below relies on to keep only the first row per user; LOGOFF_TIME decides
        		// which of a user's rows comes first.
        		ArrayList<SortColumn> groupList = new ArrayList<SortColumn>();
        		SortColumn sort1 = new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "USER_ID"), false);
        		SortColumn sort2 = new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME"), false);
        		groupList.add(sort1);
        		groupList.add(sort2);
        		query.addSortColumns(groupList);
        		
            	// The subquery selects the USER_IDs whose LOGOFF_TIME compares against startTime
            	// or whose LOGON_STATUS is ACTIVE; pcrit then checks USER_ID against that derived
            	// column and compares LOGOFF_TIME with 0.
            	SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
            	subQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "USER_ID"));
        		Criteria subQueryCriteria = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME"), startTime, 5);
        		subQueryCriteria = subQueryCriteria.or(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_STATUS"),"ACTIVE", 0));
        		subQuery.setCriteria(subQueryCriteria);
        		DerivedColumn column = new DerivedColumn("ACTIVE_USERS",subQuery);
        		Criteria pcrit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME"), 0, 1);
        		pcrit = pcrit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "USER_ID"),column, 9));
        		crit = crit != null ? crit.and(pcrit) : pcrit;
            	// The key query is filtered by everything built so far, including domain,
            	// technician and search criteria, and is joined to AAAUSER on USER_ID.
            	SelectQuery sessionKeyQuery = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
        		sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "USER_ID"));
        		sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "SESSION_KEY"));
        		sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGOFF_TIME"));
        		sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGON_STATUS"));
        		sessionKeyQuery.addJoin(new Join(Table.getTable("ADMPHDTLogonAudit"),Table.getTable("AAAUSER"),new String[] {"USER_ID"},new String[] {"USER_ID"},2));
        		sessionKeyQuery.setCriteria(crit);
        		sessionKeyQuery.addSortColumns(groupList);
        		DataObject dataobj = CommonUtil.getPersistence().get(sessionKeyQuery);
        		Long userId = null;
        		ArrayList<Long> sessionKeylist = new ArrayList<Long>();
        	    // Keeps the SESSION_KEY of the first row each time USER_ID changes. For example,
        	    // sorted rows (user 5, key 40), (5, 31), (9, 52) give [40, 52].
        	    for (Iterator it = dataobj.getRows("ADMPHDTLogonAudit"); it.hasNext();) {
        	      Row row = (Row)it.next();
        	      Long currentUserId = (Long)row.get("USER_ID");
        	      if (userId == null || (!userId.equals(currentUserId))) {
        	        userId = currentUserId;
        	        sessionKeylist.add((Long)row.get("SESSION_KEY"));
        	      }
        	    }
        	    // crit is replaced rather than extended: the main query now filters only on the
        	    // collected session keys, so the earlier filters act only through which keys were
        	    // chosen.
        	    crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "SESSION_KEY"),sessionKeylist.toArray(new Long[sessionKeylist.size()]), 8);
            }
            
            else if (periodCriteria != null) {
				crit = crit != null ? crit.and(periodCriteria) : periodCriteria;
			}

            // Technician value "3" skips the type filter, so failed logons are listed regardless
            // of TECHNICIAN_TYPE; in every other case a non-empty list ORs one TECHNICIAN_TYPE
            // criterion per entry.
            if(technicianType.length()!= 0 && technicianValue.equals("3")== false){
            	Criteria c=null;
				for (int i =0;i<technicianType.length();i++){
					Criteria cri = new Criteria(new Column("ADMPHDTLogonAudit","TECHNICIAN_TYPE"),technicianType.get(i),12);
					c =  c == null ?  cri  : c.or(cri);
				}
				if (technicianValue.equals("0")){//also include the rows that have no technician type
					Criteria cri = new Criteria(new Column("ADMPHDTLogonAudit","TECHNICIAN_TYPE"),"[]",0);
					c =  c == null ?  cri  : c.or(cri); 
				}
				crit = crit != null ? crit.and(c) : c;
				query.addSortColumn(new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), false));
            }
            else{
            	query.addSortColumn(new SortColumn(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), false));
            }
            // With no filters at all the query runs without criteria and returns every audit row,
            // still paged by the range below.
            if (crit != null) {
            	query.setCriteria(crit);
            }
			// The total is taken before the Range is applied, so "count" reflects all matches
			// while the rows hold a single page.
			int count = this.getCount(query);
			query.setRange(new Range(startIndex, range));
			dataSet = relationalAPI.executeQuery(query, connection);
			Integer key = 0;
			new Row("ADMPHDTLogonAudit");
			while (dataSet.next()) {
				resultRow = new JSONObject();
				for (int i = 0; i < attributeList.size(); i++) {
					Properties prop = (Properties) attributeList.get(i);
					Integer attribId = (Integer) prop.get("ATTRIB_ID");
					switch (attribId) {
					case 21001:
						resultRow.put(attribId.toString(), dataSet.getValue("TECHNICIAN_NAME").toString());
						break;
					case 21002:
						resultRow.put(attribId.toString(), dataSet.getValue("USER_HOST_NAME").toString());
						break;
					case 21003:
						Long openTimeValue = (Long)dataSet.getValue("LOGIN_TIME");
						String openFormattedDate = DateTimeUtil.formatDate(openTimeValue, sessionLoginId);
						resultRow.put(attribId.toString(), openFormattedDate);
						break;
					case 21004:
						Long closeTimeValue = (Long)dataSet.getValue("LOGOFF_TIME");
						// A LOGOFF_TIME of 0 shows "-"; any other value is formatted with the
						// user's date settings from sessionLoginId.
						if (!closeTimeValue.equals(0L)) {
							String closeFormattedDate = DateTimeUtil.formatDate(closeTimeValue, sessionLoginId);
							resultRow.put(attribId.toString(), closeFormattedDate);
							break;
						}
						resultRow.put(attribId.toString(), "-");
						break;
					case 21005:
						String duration = DateTimeUtil.getDuration((Long)dataSet.getValue("LOGOFF_TIME") - ((Long)dataSet.getValue("LOGIN_TIME")) , rb);
						if(duration.isEmpty()) {
							resultRow.put(attribId.toString(), "-");
							break;
						}
						resultRow.put(attribId.toString(), duration);
						break;
					case 21006:
						// FAILED rows show "-" and an IMG_CLASS of "hide"; ACTIVE and every other
						// status use localized text and a matching icon class.
						String status = dataSet.getValue("LOGON_STATUS").toString();
						if (status.equalsIgnoreCase("FAILED")) {
							resultRow.put(attribId.toString(), "-");
							resultRow.put("IMG_CLASS","hide");
						}
						else {
							resultRow.put(attribId.toString(), status.equalsIgnoreCase("ACTIVE") ? rb.getString("report.user.password_status.active") : rb.getString("admp.workflow.view_request.status.closed"));
							resultRow.put("IMG_CLASS",status.equalsIgnoreCase("ACTIVE") ? "icn-status-active" : "icn-status-closed");
						}
						// chkBoxStatus is false only for ACTIVE rows and true for every other
						// status, FAILED included.
						resultRow.put("chkBoxStatus",status.equalsIgnoreCase("ACTIVE") ? false : true);
						break;
					case 21007:
						// With ZMONIT_ENABLED true, rows for the built-in authentication domain
						// show a localized display name instead of the stored label.
						if(dataSet.getValue("DOMAIN_NAME").toString().equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled) {
							resultRow.put(attribId.toString(), rb.getString("admp.common.zmonit_admp_disp_name"));
						}
						else {
							resultRow.put(attribId.toString(), (dataSet.getValue("DOMAIN_NAME")));
						}
						break;
					case 21008:
						resultRow.put(attribId.toString(), rb.getString((String)dataSet.getValue("AUTHENTICATION_METHOD")));
						break;
					case 21009: 
						 // A null FULL_NAME becomes "-", and the resulting string is then looked
						 // up as a resource key.
						 String fullName=dataSet.getValue("FULL_NAME") == null  ? null: dataSet.getValue("FULL_NAME").toString();
						 fullName = fullName != null ? fullName : "-";
						 resultRow.put(attribId.toString(), rb.getString(fullName));
						 break;
					case 21010:
						resultRow.put(attribId.toString(), rb.getString((String)dataSet.getValue("MESSAGE")));
						break;
					}
				}
				resultList.put(resultRow);
				// The row's ID and checkbox ID are both the encrypted decimal form of its
				// SESSION_KEY; a null SESSION_KEY throws and ends the method through the catch.
				String uniqueId = (AuthUtil.encryptString(Long.toString(((Long)dataSet.getValue("SESSION_KEY")).longValue())));
				resultRow.put("uniqueId",uniqueId);
				resultRow.put("chkBoxId",uniqueId);
				key++;
			}
			// Set only after every row is mapped, so an exception while mapping leaves the
			// caller's count at 0.
			atomicCount.set(count);
		} catch (Exception e) {
			e.printStackTrace();
			return resultList;
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return resultList;
	}
	
	/**
	 * Exports the report in the requested format after an authorization check, writing the file
	 * through ReportExportUtil and recording an audit entry. Errors are printed and the response
	 * is left as it stands.
	 */
	void exportReport(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Unauthorized callers get a JSON body with isAuthorized false, and nothing is queried
			// or exported.
			if(!(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.HDT_LOGON_REPORT_ACTION_ID))) {
				response.setContentType("application/json");
	            ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
				return;
			}
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// reportId must be a numeric parameter; it selects the user's visible columns and is
			// also passed to the audit entry.
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			ArrayList attributeList =  ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
			// A missing format becomes an empty string so later calls, including toLowerCase in
			// the audit, do not see null.
			String reportType = request.getParameter("format");
			if (reportType == null) {
				reportType = "";
			}
			Locale locale = I18NUtil.getDefaultLocale(request);
			boolean showSerialNo = JRFieldDesignUtil.getShowSerialNo();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			Map inputParams = new HashMap();
			// The layout starts from a generic jrxml template under the web root; columns are
			// added to it below for the chosen attributes.
			String reportFileName = request.getSession().getServletContext().getRealPath("/") + "jasperreports" + File.separator + "jrxml" + File.separator + "showAllUsersReport.xml";
			JasperDesign jasperDesign = JRXmlLoader.load(reportFileName);
			// From here on reportFileName is the name given to the exported file, not the template
			// path.
			reportFileName =  "TechnicianLogonReport";
			request.setAttribute("reportFileName", reportFileName);
			// The export rows come unpaged, so the file holds every match and count is the full
			// row total.
			ArrayList list =  getReportRowsForExport(request, attributeList);
			Integer count = list.size();
			// Starts serial numbers at ReportExportUtil.STARTING_SERIAL_NUMBER when serial numbers
			// are enabled.
			com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource dataSource = new com.adventnet.sym.adsm.common.webclient.reports.ReportJRDataSource(list, new Hashtable(), showSerialNo, ReportExportUtil.STARTING_SERIAL_NUMBER, reportType);
			JRFieldDesignUtil.alignBands(reportType, jasperDesign, inputParams);
			JRFieldDesignUtil.setPDFFontForPageHeaderTitleBand(reportType, jasperDesign, locale, loginId);
			JRDesignBand headerBand = (JRDesignBand) jasperDesign.getColumnHeader();
			JRDesignBand detailBand = (JRDesignBand) jasperDesign.getDetail();
			Hashtable exportParams = JRFieldDesignUtil.exportSettings();
			int pageColumnWidth = jasperDesign.getColumnWidth();
			boolean flexWidth = true;
			// When FIXED_EXPORT_WIDTH is "true", column widths are computed against a fixed page
			// column width instead of a flexible one.
			String fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
			if (fixedExportWidth != null && fixedExportWidth.equalsIgnoreCase("TRUE")) {
				flexWidth =false;
				pageColumnWidth = JRFieldDesignUtil.getPageColumnWidth(exportParams, jasperDesign);
			}
			Hashtable columnWidths = JRDesignUtil.calculateWidth(attributeList, list, new Hashtable(), reportType, request, new Hashtable(), pageColumnWidth, flexWidth, true, rb);
			// maxColumnWidth is removed so the remaining map entries are per-column widths only;
			// its value sets the page size.
			Integer widthValue = (Integer) columnWidths.remove("maxColumnWidth");
			if (widthValue != null) {
				// Adds 2 units per column plus one, e.g. a maximum of 500 with 4 columns gives 500
				// + 5 × 2 = 510, and a page width of 510 + 60 = 570.
				pageColumnWidth = widthValue.intValue() + ((columnWidths.size() + 1) * 2);
				jasperDesign.setColumnWidth(pageColumnWidth);
				jasperDesign.setPageWidth(pageColumnWidth + 60);
			}
			// Bands must be filled before compileReport, because compilation works on the design
			// as it stands at that point.
			JRDesignUtil.fillBand(columnWidths, jasperDesign, headerBand, detailBand, attributeList, reportType, null, 0, rb, loginId, showSerialNo, locale);
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			// These keys are the parameter names the template expects for its title, header and
			// footer text, all localized.
			inputParams.put("title", rb.getString("admp.deleg.hdd_reports.hdt_reports.hdt_logon_reports"));
			inputParams.put("Description", rb.getString("admp.reports_export.pageheader.description"));
			inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
			inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
			inputParams.put("date", DateTimeUtil.getDateFormat(loginId).format(new Date()));
			inputParams.put("desc", rb.getString("admp.deleg.hdd_reports.hdt_reports.hdt_logon_reports_description"));
			JasperPrint print = JasperFillManager.fillReport(jasperReport, inputParams, dataSource);
			// Passes the filled print to ReportExportUtil, which writes it to the response in the
			// requested format.
			ReportExportUtil.exportReport(reportType, request, response, print, reportFileName, loginId);
			// The audit entry records the user, remote address, report, lowercase format and
			// number of exported rows.
			DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdd_reports.hdd_report.menu_title", "admp.deleg.hdd_reports.hdt_reports.hdt_logon_reports", reportId, "-", Boolean.FALSE, "TechnicianLogonReport" , reportType.toLowerCase(), "-", count);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * Reads the same params JSON as getReportRows but ignores paging; any failure is printed and
	  * an empty list is returned, so an error exports an empty report.
	  */
	 public ArrayList getReportRowsForExport(HttpServletRequest request, ArrayList attributeList) {
		    try {
		      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		      String params = request.getParameter("params");
		      JSONObject jsonObj = new JSONObject(params);

		      JSONArray inputParams = (JSONArray)jsonObj.get("inputParams");
		      JSONObject jsonParams = (JSONObject)inputParams.get(0);
		      String technicianValue = (String)jsonParams.get("technician");

		      JSONObject dateProps = jsonParams.getJSONObject("dateProps");
		      JSONArray selectedDomainArray = jsonParams.getJSONArray("Domains");

		      Criteria searchCriteria = null;
		      Long sessionLoginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		      request.setAttribute("searchString", "");
		      // Search applies only when "search" is present and true; the search text then comes
		      // from "searchText".
		      if ((jsonObj.has("search")) && 
		        ((boolean)jsonObj.get("search") == true)) {
		        searchCriteria = getColumnSearchCriteria(request, jsonObj, attributeList);
		      }

		      Criteria technicianCriteria = getTechnicianFilter(technicianValue);
		      Criteria periodCriteria = getPeriodFilter(dateProps);
		      Criteria domainCriteria = getDomainFilter(selectedDomainArray, rb);

		      AtomicInteger atomicCount = new AtomicInteger(0);
		      return getHDTLogonReportExportRows(attributeList, 
		        technicianCriteria, periodCriteria, searchCriteria, domainCriteria, 
		        atomicCount, jsonObj, sessionLoginId, rb);
		    } catch (Exception e) {
		      e.printStackTrace();
		    }return new ArrayList();
		  }
	 
	 /**
	  * Unpaged twin of getHDTLogonReportRows: same criteria rules and same technician value "2"
	  * session-key narrowing, but every match is returned as a Hashtable keyed by Integer
	  * attribute IDs, with no checkbox or unique-ID fields. On failure it prints the exception and
	  * returns the rows built so far.
	  */
	 public ArrayList getHDTLogonReportExportRows(ArrayList attributeList, Criteria technicianCriteria, Criteria periodCriteria, Criteria searchCriteria, Criteria domainCriteria, AtomicInteger atomicCount, JSONObject jsonObj, Long sessionLoginId, AdventNetResourceBundle rb)
	  {
	    ArrayList resultList = new ArrayList();
	    
	    Connection connection = null;
	    DataSet dataSet = null;
	    Integer startIndex = Integer.valueOf(1);
	    Integer range = NavigateRangeUtil.getDefaultRange("HDTReport", sessionLoginId);
	    try {
	      boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
	      RelationalAPI relationalAPI = RelationalAPI.getInstance();
	      connection = relationalAPI.getConnection();

	      // No Range is set on this query, so the export gets every matching row.
	      SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
	      query.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", "*"));
	      Criteria crit = null;

	      // Domain, technician and search criteria are combined exactly as in
	      // getHDTLogonReportRows: each one optional, the first non-null one becoming the base.
	      if (domainCriteria != null) {
	        crit = domainCriteria;
	      }
	      if (technicianCriteria != null) {
	        crit = crit != null ? crit.and(technicianCriteria) : technicianCriteria;
	      }
	      if (searchCriteria != null) {
	        crit = crit != null ? crit.and(searchCriteria) : searchCriteria;
	      }
	      JSONArray inputParams = (JSONArray)jsonObj.get("inputParams");
	      JSONObject jsonParams = (JSONObject)inputParams.get(0);
	      String technicianValue = (String)jsonParams.get("technician");
	      JSONArray technicianType = jsonParams.getJSONArray("TechnicianType");

	      // As in the paged builder, technician value "2" drops the period criteria and keeps only
	      // the first SESSION_KEY per user under the given filters.
	      if (technicianValue.equals("2")) {
	        JSONObject dateProps = jsonParams.getJSONObject("dateProps");
	        Integer ndaysval = Integer.valueOf(dateProps.getInt("ndaysval"));
	        Long currentTime = Long.valueOf(System.currentTimeMillis());
	        Long startTime = Long.valueOf(currentTime.longValue() - 
	          convertDaysToMilliseconds(Long.valueOf(ndaysval.intValue()))
	          .longValue());
	        ArrayList groupList = new ArrayList();
	        SortColumn sort1 = new SortColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "USER_ID"), false);
	        SortColumn sort2 = new SortColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGOFF_TIME"), false);
	        groupList.add(sort1);
	        groupList.add(sort2);
	        query.addSortColumns(groupList);

	        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
	        subQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "USER_ID"));
	        Criteria subQueryCriteria = new Criteria(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGOFF_TIME"), startTime, 5);
	        subQueryCriteria = subQueryCriteria.or(new Criteria(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGON_STATUS"), "ACTIVE", 0));
	        subQuery.setCriteria(subQueryCriteria);
	        DerivedColumn column = new DerivedColumn("ACTIVE_USERS", subQuery);
	        Criteria pcrit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGOFF_TIME"), Integer.valueOf(0), 1);
	        pcrit = pcrit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", 
	          "USER_ID"), column, 9));
	        crit = crit != null ? crit.and(pcrit) : pcrit;

	        // The key query uses crit as built so far, including pcrit, and the
	        // USER_ID-then-LOGOFF_TIME sort that the grouping loop depends on.
	        SelectQuery sessionKeyQuery = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
	        sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "USER_ID"));
	        sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "SESSION_KEY"));
	        sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGOFF_TIME"));
	        sessionKeyQuery.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGON_STATUS"));
	        sessionKeyQuery.addJoin(new Join(Table.getTable("ADMPHDTLogonAudit"), 
	          Table.getTable("AAAUSER"), new String[] { "USER_ID" }, 
	          new String[] { "USER_ID" }, 2));
	        sessionKeyQuery.setCriteria(crit);
	        sessionKeyQuery.addSortColumns(groupList);
	        DataObject dataobj = CommonUtil.getPersistence().get(sessionKeyQuery);
	        Long userId = null;
	        ArrayList<Long> sessionKeylist = new ArrayList();
	        // Keeps the first SESSION_KEY each time USER_ID changes in the sorted rows, giving one
	        // key per user.
	        for (Iterator it = dataobj.getRows("ADMPHDTLogonAudit"); it.hasNext(); ) {
	          Row row = (Row)it.next();
	          Long currentUserId = (Long)row.get("USER_ID");
	          if ((userId == null) || (!userId.equals(currentUserId))) {
	            userId = currentUserId;
	            sessionKeylist.add((Long)row.get("SESSION_KEY"));
	          }
	        }
	        // Replaces the whole criteria, so the exported rows are exactly those carrying one of
	        // the collected session keys.
	        crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "SESSION_KEY"), 
	          sessionKeylist.toArray(new Long[sessionKeylist.size()]), 8);
	      }
	      else if (periodCriteria != null) {
	        crit = crit != null ? crit.and(periodCriteria) : periodCriteria;
	      }
	      // Technician type filtering matches the paged builder: skipped for value "3", ORed per
	      // type otherwise, with the "[]" alternative added for value "0".
	      if ((technicianType.length() != 0) && 
	        (technicianValue.equals("3") == false)) {
	        Criteria c = null;
	        for (int i = 0; i < technicianType.length(); i++) {
	          Criteria cri = new Criteria(new Column("ADMPHDTLogonAudit", 
	            "TECHNICIAN_TYPE"), technicianType.get(i), 12);
	          c = c == null ? cri : c.or(cri);
	        }
	        if (technicianValue.equals("0")) {
	          Criteria cri = new Criteria(new Column("ADMPHDTLogonAudit", 
	            "TECHNICIAN_TYPE"), "[]", 0);
	          c = c == null ? cri : c.or(cri);
	        }
	        crit = crit != null ? crit.and(c) : c;
	        query.addSortColumn(new SortColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGIN_TIME"), false));
	      } else {
	        query.addSortColumn(new SortColumn(Column.getColumn("ADMPHDTLogonAudit", 
	          "LOGIN_TIME"), false));
	      }
	      // Without any criteria the export covers every row of the audit table.
	      if (crit != null) {
	        query.setCriteria(crit);
	      }

	      dataSet = relationalAPI.executeQuery(query, connection);
	      Integer key = Integer.valueOf(0);
	      while (dataSet.next()) {
	        // Each export row is a Hashtable keyed by the Integer attribute ID rather than its
	        // string form, and IMG_CLASS is added as a String key next to those IDs.
	        Hashtable resultRow = new Hashtable();
	        for (int i = 0; i < attributeList.size(); i++) {
	          Properties prop = (Properties)attributeList.get(i);
	          // Only attributes listed in attributeList are filled; unlisted IDs are skipped, so
	          // the row's columns follow the user's view.
	          Integer attribId = (Integer)prop.get("ATTRIB_ID");
	          switch (attribId.intValue()) {
	          case 21001:
	            resultRow.put(attribId, dataSet.getValue("TECHNICIAN_NAME").toString());
	            break;

	          case 21002:
	            resultRow.put(attribId, dataSet.getValue("USER_HOST_NAME").toString());
	            break;

	          case 21003:
	            Long openTimeValue = (Long)dataSet.getValue("LOGIN_TIME");
	            String openFormattedDate = DateTimeUtil.formatDate(
	              openTimeValue, sessionLoginId);
	            resultRow.put(attribId, openFormattedDate);
	            break;

	          case 21004:
	            Long closeTimeValue = (Long)dataSet.getValue("LOGOFF_TIME");
	            if (!closeTimeValue.equals(Long.valueOf(0L))) {
	              String closeFormattedDate = DateTimeUtil.formatDate(
	                closeTimeValue, sessionLoginId);
	              resultRow.put(attribId, closeFormattedDate);
	              break;
	            }
	            resultRow.put(attribId, "-");
	            break;

	          case 21005:
	            String duration = DateTimeUtil.getDuration(
	              (Long)dataSet.getValue("LOGOFF_TIME") - 
	              ((Long)dataSet.getValue("LOGIN_TIME")).longValue(), 
	              rb);
	            if (duration.isEmpty()) {
	              resultRow.put(attribId, "-");
	              break;
	            }
	            resultRow.put(attribId, duration);
	            break;

	          case 21006:
	            // Status text and IMG_CLASS follow the same rules as the paged builder, but no
	            // chkBoxStatus is set.
	            String status = dataSet.getValue("LOGON_STATUS").toString();
	            if (status.equalsIgnoreCase("FAILED"))
	            {
	              resultRow.put(attribId, "-");
	              resultRow.put("IMG_CLASS", "hide");
	            } else {
	              resultRow.put(attribId, status
	                .equalsIgnoreCase("ACTIVE") ? 
	                rb.getString("report.user.password_status.active") : 
	                rb.getString("admp.workflow.view_request.status.closed"));
	              resultRow.put("IMG_CLASS", 
	                status.equalsIgnoreCase("ACTIVE") ? "icn-status-active" : 
	                "icn-status-closed");
	            }
	            break;

	          case 21007:
	            if ((dataSet.getValue("DOMAIN_NAME").toString()
	              .equalsIgnoreCase("ADManager Plus Authentication")) && 
	              (
	              (isZMONITEnabled)))
	            {
	              resultRow.put(attribId, 
	                rb.getString("admp.common.zmonit_admp_disp_name"));
	            }
	            else {
	              resultRow.put(attribId, dataSet.getValue("DOMAIN_NAME")); }break;
	          case 21008:
	            resultRow.put(attribId, 
	              rb.getString(
	              (String)dataSet.getValue("AUTHENTICATION_METHOD")));
	            break;

	          // A null FULL_NAME becomes "-" before the resource lookup, as in the paged builder.
	          case 21009:
	            String fullName = dataSet.getValue("FULL_NAME") == null ? 
	              null : 
	              dataSet.getValue("FULL_NAME").toString();
	              fullName = fullName != null ? fullName : "-";
	              resultRow.put(attribId, rb.getString(fullName));
	            break;

	          case 21010:
	            resultRow.put(attribId, 
	              rb.getString((String)dataSet.getValue("MESSAGE")));
	            break;
	          }
	        }
	        resultList.add(resultRow);
	        key = Integer.valueOf(key.intValue() + 1);
	      }

	      // Returns from inside the try, and the finally block still closes the data set and
	      // connection before the list reaches the caller.
	      return resultList;
	    }
	    catch (Exception e)
	    {
	      // Reached only on failure; the rows mapped before the error fall through to the return
	      // below.
	      e.printStackTrace();
	    }
	    finally {
	      DBUtil.closeDataSetAndConnection(dataSet, connection);
	    }
	    return resultList;
	  }
}
