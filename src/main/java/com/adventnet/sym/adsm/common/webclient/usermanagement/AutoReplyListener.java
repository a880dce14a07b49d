/*
 * Serves a result-view page for mailbox auto-reply settings: it lists mailbox objects of a domain,
 * passes selected objects or an imported CSV list to AutoReplyMgmtListener, and pages through the
 * per-object outcomes. The constructor fixes the tables, report id 1050 and result-view id, reads
 * the licensed object count, and then calls init, which loads the action id, help link and filter
 * id that later methods depend on. getRows and getMgmtActionRows each build a joined, sorted,
 * paged SelectQuery from the request's column list, then run a second count query with the same
 * criteria and write the result into reqParams as totalCount. On the CSV path, importCSV runs
 * first, then performMgmtAction with isCSV, and then getMgmtActionRows, which hands off to
 * getCSVResultRows. Unless the license says unlimited, page ranges and totals are clipped to
 * licensedCount.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.refresh.RefreshHandler;
import com.adventnet.sym.adsm.common.server.refresh.RefreshListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.resultview.RVClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor and init set the public fields, and every listing method reads them, so the
 * fields act as per-instance configuration shared across requests.
 */
public class AutoReplyListener extends ModifyUserListener {
    
    /**
     * Table that holds the mailbox rows; both listing methods start their queries here and join
     * other tables to it on OBJECT_GUID.
     */
    public String baseTableName = "";
    /**
     * Outcome table for the non-CSV management results; getMgmtActionRows joins it, filters it by
     * REPORT_GENERATION_ID and reads its MESSAGE column as the status.
     */
    public String joinTableName = "";
    /**
     * Details table joined on OBJECT_GUID in both listing methods; an empty name would skip that
     * join.
     */
    public String joinGeneralTable = "";
    /**
     * Fallback sort column on the base table, used when no requested column's ATTRIB_ID equals the
     * request's sortAttribId.
     */
    public String sortColumnName;
    public AddUserHandler handler;
    /**
     * Filled by init from reportId; getRows uses it to fetch delegated OUs, and importCSV records
     * it in the audit.
     */
    public long actionid;
  /**
   * Stays 0 when the license is unlimited; every read is guarded by a check that noOfObjects is
   * not "unlimited".
   */
  private int licensedCount;
	/**
	 * Raw license value: "unlimited" (any case) turns off all clipping, and a missing value falls
	 * back to "100".
	 */
	private String noOfObjects;
  /**
   * Result-view configuration id that init uses to find this page's summary filter.
   */
  public int rvc_id ;
    /**
     * First FILTER_ID found for rvc_id; importCSV passes it to the CSV parser. It stays 0 when
     * init finds no configuration.
     */
    public int filter_id;
    /**
     * Troubleshooting link, filled by init, that is attached to status messages only when reportId
     * is 6058.
     */
    public String helplink = "";
    /**
     * Resource keys of status messages that never get the troubleshooting link, even under report
     * 6058.
     */
    public String[] skiplink = new String[]{
			"admp.mgmt.common.statmsg.triggered_successfully",
			"admp.reports.gpo.error.unable_to_contact_DC",
			"admp.mgmt.gpo_mgmt.errors.computername_or_objectguid_is_must",
			"admp.mgmt.user_mgmt.naming_attribs.statmsg.not_authorised_computer",
			"admp.mgmt.gpo_mgmt.error_object_not_found",
			"admp.mgmt.waad.error_occurred_verify_and_try_again",
			"admp.deleg.gpo_delegation.cmnd_not_found"
	};

    /**
     * Order matters: reportId and rvc_id must be set before init runs, because init reads both. A
     * license value that is neither numeric nor "unlimited" makes parseInt throw
     * NumberFormatException out of the constructor.
     */
    public AutoReplyListener() {
        reportId = 1050;
        baseTableName = "ADSMMailBoxObjects";
	joinGeneralTable = "ADSMUserGeneralDetails";
	joinTableName = "ADSMModifyUserResult";
        sortColumnName = "NAME";
        handler = AddUserHandler.getInstance();
        rvc_id=224;
	noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
	if(noOfObjects == null){
		noOfObjects = "100";
	}
	if(!noOfObjects.equalsIgnoreCase("unlimited")){
		// For example, the fallback "100" gives licensedCount 100, so no page or total can go past
		// the hundredth object.
		licensedCount = Integer.parseInt(noOfObjects);
	}
        /**init method to get actionID, help link and filter id for the current object**/
        init();
    }
 /**
  * Maps search text for the COMPUTER_STATUS column. It returns the text unchanged when the text is
  * a case-insensitive substring of the localized Enabled or Disabled label; otherwise it returns
  * "+", which getRows uses as a no-match marker to skip that column. For example, with labels
  * "Enabled" and "Disabled", "abl" comes back unchanged and "xyz" comes back as "+". rb and
  * searchtext must not be null.
  */
 public String filterSearhtxt(String searchtext) {
        String[] filtertxt = {
            "admp.reports.user.customized_column_values.Enabled",
            "admp.reports.user.customized_column_values.Disabled"
        };
        // The "+" marker works only because getRows compares against this exact string.
        String searchTextwithoutPlus = "+";

        for (int i = 0; i < filtertxt.length; i++) {
            String filterSearchText = rb.getString(filtertxt[i]).toLowerCase();
            String filterText = searchtext.toLowerCase();
            // The test is label-contains-input, so partial words match. getRows only calls this
            // method with trimmed, non-empty text.
            if (filterSearchText.contains(filterText)) {
                return searchtext;
            }
        }
        return searchTextwithoutPlus;
    }

    /**
     * get rows
     */
    @Override
    public JSONArray getRows(JSONObject reqParams, HttpServletRequest request) {
        // Builds one page of mailbox rows for the domain. Each entry holds VALUE (the
        // OBJECT_GUID), COLUMNS (one cell per requested column, in request order) and ACTION
        // doNothing, and the full match count goes into reqParams.totalCount. Any exception is
        // printed and the rows collected so far are returned; if the failure comes before the
        // count query, totalCount is left unset.
        JSONArray resultList = new JSONArray();
        DataSet ds = null;
        Connection con = null;
        try {
            // The session must hold ADMP_AUTH_OBJECT; without it the dereference throws, the catch
            // prints it, and an empty list is returned.
            ADMPAuthObject aObj = (ADMPAuthObject) request.getSession().getAttribute("ADMP_AUTH_OBJECT");
            Long loginID = aObj.getLoginId();
            RelationalAPI relApi = RelationalAPI.getInstance();
            con = relApi.getConnection();
            String domainName = reqParams.getString("domainName");
            String baseTableName = this.baseTableName;
            // Inside this method joinTableName means the details table, not the result table held
            // in the field of the same name.
            String joinTableName = this.joinGeneralTable;
            ArrayList ouList= HelpdeskUtil.getOUList(domainName, loginID);
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            Join join = null;
            
            if (!joinTableName.isEmpty()) {
                // The same Join object is reused by the count query below, so both queries see the
                // same joined rows.
                join = new Join(baseTableName, joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
                query.addJoin(join);
            }
            
            String sortColumnName = this.sortColumnName;
            String sortTableName = baseTableName;
            // With no sorting parameters the page sorts ascending, and sortAttribId -1 leaves the
            // fallback column in place.
            boolean isAscending = reqParams.optBoolean("sortingOrder", true);
            Integer sortAttribId = reqParams.optInt("sortAttribId", -1);

            ArrayList<Column> nonSortColumnList = new ArrayList<Column>();
            ArrayList<String> allColumnNames = new ArrayList<String>();
            HashMap<String, String> columnNameVsTableName = new HashMap<String, String>();

            // OBJECT_GUID is always the first select column, so every row can carry it as VALUE
            // even if the request does not ask for it.
            nonSortColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
            JSONArray columnlist = reqParams.getJSONArray("columns");
            for (int i = 0; i < columnlist.length(); i++) {
                JSONObject obj = columnlist.getJSONObject(i);
                String columnName = obj.getString("ATTRIB_COLUMN_NAME");
                String tableName = obj.getString("TABLE_NAME");
                nonSortColumnList.add(Column.getColumn(tableName, columnName));
                // Records each column's table so that search criteria, which only carry a column
                // name, can be qualified later. If a name appears under two tables, the last one
                // wins.
                columnNameVsTableName.put(columnName, tableName);
                allColumnNames.add(columnName);
                // Among columns with the requested ATTRIB_ID, the last one sets both the sort
                // column and its table.
                if(sortAttribId.compareTo(obj.getInt("ATTRIB_ID")) == 0){
                    sortColumnName = columnName;
                    sortTableName = tableName;
                }
            }
            query.addSelectColumns(nonSortColumnList);
            query.addSortColumn(new SortColumn(sortTableName, sortColumnName, isAscending));
            Criteria domainCri = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0);
            // Report 1050 limits the list to the three RECIPIENT_TYPE values given here. Any other
            // reportId instead adds criteria on IS_DELETED and COMPUTER_NAME.
            if(reportId == 1050){
                String[] reipentType = new String[]{"128","8388608","549755813888"};
                Criteria  recipienttypecri = new Criteria(Column.getColumn(baseTableName, "RECIPIENT_TYPE"), reipentType, 9);
                domainCri = domainCri.and(recipienttypecri);
            }
            else{
                domainCri = domainCri.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), 1, 0));
                domainCri = domainCri.and(new Criteria(Column.getColumn(baseTableName, "COMPUTER_NAME"), null, 1));
            }
            

                        Criteria ouCri = null;
            // check if OU based delegation
            boolean isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));

            if (isOUBasedDelegation) {
                // The delegated branch depends on actionid from init; a null criteria result
                // leaves the query unrestricted by OU.
                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionid, aObj);
                ouCri = OUUtil.getOUCriteriaForExludedOus(baseTableName, ouAndExcludeMap);
                if (ouCri != null) {
                    domainCri = domainCri.and(ouCri);
                }
            } else {

                // Each OU in the list adds a DISTINGUISHED_NAME criterion with comparator 11, and
                // these are ORed together. For example, OUs A and B give (DN~A OR DN~B), which is
                // then ANDed with the domain filter. A null or empty list adds no OU filter.
                if (ouList != null && !ouList.isEmpty()) {
                    for (int i = 0; i < ouList.size(); i++) {
                        String currentOu = (String) ouList.get(i);
                        Criteria ouCriteria = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"),
                                currentOu, 11, false);
                        if (ouCri == null) {
                            ouCri = ouCriteria;
                        } else {
                            ouCri = ouCri.or(ouCriteria);
                        }
                    }
                    domainCri = domainCri.and(ouCri);
                }
            }

           
           
            String serarchText = reqParams.optString("searchText", "").trim();
            // Search applies only when the trimmed text is non-empty and the request names the
            // columns to search; the per-column criteria are ORed together and then ANDed with the
            // filters above.
            if (serarchText.length() > 0 && reqParams.has("searchColumnFilter")) {
                Criteria searchCriteria = null;
                JSONArray searchColumnFilter = reqParams.getJSONArray("searchColumnFilter");
                for (int k = 0; k < searchColumnFilter.length(); k++) {
                    String searcColName = searchColumnFilter.getString(k);
		    String filteredSearhctext = serarchText;
		    // For COMPUTER_STATUS the typed text is checked against the localized status labels;
		    // text that matches neither label leaves that column out of the search.
		    if(searcColName.equalsIgnoreCase("COMPUTER_STATUS")){
                        String filtertexst=filterSearhtxt(serarchText);
        		if(!filtertexst.equals("+")){
        			filteredSearhctext = filtertexst;
                        }else{
				continue;
			}

		    }
                    // The search column is resolved through columnNameVsTableName, so it must be
                    // one of the columns listed in "columns".
                    Criteria searchCri = new Criteria(Column.getColumn(columnNameVsTableName.get(searcColName), searcColName), filteredSearhctext, 12);
                    if (searchCriteria == null) {
                        searchCriteria = searchCri;
                    } else {
                        searchCriteria = searchCriteria.or(searchCri);
                    }
                }
                domainCri = domainCri.and(searchCriteria);
           }
           
            query.setCriteria(domainCri);
           
            
            
            JSONObject pageData = reqParams.getJSONObject("pageNavigateData");
            // Range takes a start and a count: startIndex 26 and toIndex 50 give Range(26, 25),
            // and the defaults give rows 1 to 25.
            Range range = new Range(pageData.optInt("startIndex", 1), pageData.optInt("toIndex", 25) - pageData.optInt("startIndex", 1) + 1);
            query.setRange(range);
            
            // This replaces the range above. With licensedCount 100, a request for 91–125 becomes
            // Range(91, 10), and a request for 101–125 resets to Range(1, 100) because its start
            // is past the limit.
            if(!noOfObjects.equalsIgnoreCase("unlimited")){
			int fromIndex =   pageData.optInt("startIndex", 1);
			int toIndex =  pageData.optInt("toIndex", 25);
		if(fromIndex > licensedCount){
			fromIndex = 1;
		}
		if(toIndex > licensedCount){
			toIndex = licensedCount;
		}
			range =new Range(fromIndex, toIndex - fromIndex + 1);
			query.setRange(range);
		}
       
  			
            
            ds = relApi.executeQuery(query, con);
            while (ds.next()) {
                JSONObject jRow = new JSONObject();
                jRow.put("VALUE", ds.getValue("OBJECT_GUID"));
                JSONArray jColArray = new JSONArray();
                for (String colName : allColumnNames) {
                    // Each value is read as a String; null or empty becomes "-" so every cell
                    // shows something.
                    String attribVal = (String) ds.getValue(colName);
                    if (attribVal == null || attribVal.isEmpty()) {
                        attribVal = "-";
                    }
                    if (colName.equalsIgnoreCase("COMPUTER_STATUS")) {
                        // COMPUTER_STATUS holds a resource key, so its cell shows the localized
                        // text. A "-" placeholder is also passed through rb.
                        jColArray.put(new JSONObject().put("VALUE", rb.getString(attribVal)).put("IS_DEFAULT", true));
                    } else {
                        jColArray.put(new JSONObject().put("VALUE", attribVal).put("IS_DEFAULT", true));
                    }
                }
               
                jRow.put("COLUMNS", jColArray);
                jRow.put("ACTION", "doNothing");

                resultList.put(jRow);
            }
            // The count query uses the same base table, join and criteria but no range or sort, so
            // the total covers every match, not just this page.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            if (!joinTableName.isEmpty()) {
                query.addJoin(join);
            }
            query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID").count());
            query.setCriteria(domainCri);
            int totalCount = DBUtil.getCount(query);
	    // The total is capped so that paging never offers more than licensedCount objects.
	    if (!noOfObjects.equalsIgnoreCase("unlimited") && totalCount > licensedCount) {
			totalCount = licensedCount;
		}
            reqParams.put("totalCount", totalCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection and data set are released even
            // after a partial read.
            DBUtil.closeDataSetAndConnection(ds, con);
        }
        return resultList;
    }
    
     /**
     * to refresh object in refresh
     */
    @Override
    public void refreshObjects(JSONObject reqParams, HttpServletRequest request) {
        // Reloads the domain's mailbox objects through ExchangeHandler, runs a user refresh for
        // all objects ("*") under the admin login, and then stores in
        // reqParams.CHECK_FOR_COMPLETION a key built from "MailBoxObjectListener" and the domain.
        // Any failure is printed and leaves that key unset.
        try {
            HttpSession session = request.getSession();
            // The login id comes from ADMP_SESSION_LOGIN_ID here, while getRows reads it from the
            // ADMP_AUTH_OBJECT session attribute.
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = reqParams.getString("domainName");
            ExchangeHandler.addMailBoxObjects(domainName, loginId,true);
          
            new RefreshListener(CommonUtil.ADMIN_LOGIN_ID, domainName, "user", rb).refresh("*");
            reqParams.put("CHECK_FOR_COMPLETION", RefreshHandler.identifierBuilder(new String[]{"MailBoxObjectListener", domainName}));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * perform mgmt action
     */
    @Override
    public JSONObject performMgmtAction(JSONObject reqParams, HttpServletRequest request) {
        // Repackages the request for AutoReplyMgmtListener. The new object holds the domain, a
        // fresh generation id for report 1050, the selected objects and display columns, and one
        // key per entry of inputValue.multipleInput. It returns that listener's response, or an
        // empty JSONObject if anything throws.
        try {
            JSONObject jsonObject = null;
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject reqData = new JSONObject();
            reqData.put("domainName", reqParams.get("domainName"));
            // getMgmtActionRows and getDynamicUpdateDetails both look up run data by a
            // generationId taken from their request parameters.
            reqData.put("generationId", AutoReplyMgmtUtil.getNewGenerationId(1050, loginId));
            reqData.put("reportId", 1050);
            if (reqParams.optBoolean("isCSV", false)) {
                // In CSV mode the objects are the imported list identified by userCreationID and
                // selectedIds, and the CSV header array serves both as the display attributes and
                // as headerJsonArray.
                reqData.put("isCSV", true);
                reqData.put("userCreationID", reqParams.get("userCreationID"));
                reqData.put("selectedUsers", reqParams.getJSONArray("selectedIds"));
                reqData.put("displayAttributes", reqParams.getJSONArray("headerJsonArray"));
                reqData.put("headerJsonArray", reqParams.getJSONArray("headerJsonArray"));
            } else {
                // In list mode the selected objects come from selectedObjs.selectedSids, and the
                // page's own columns become the display attributes.
                reqData.put("selectedUsers", reqParams.getJSONObject("selectedObjs").getJSONArray("selectedSids"));
                JSONArray columnlist = reqParams.getJSONArray("columns");
                reqData.put("displayAttributes", columnlist);
            }
            JSONArray multipleData = reqParams.getJSONObject("inputValue").getJSONArray("multipleInput");
            // Each input's label becomes a key in the new object. For example, label "x" with
            // value "y" adds reqData.x = "y". Duplicate labels keep the last value, a missing
            // label becomes the empty key, and a label equal to a key set above replaces that key.
            for (int i = 0; i < multipleData.length(); i++) {
                JSONObject object = multipleData.getJSONObject(i);
                String label = object.optString("label");
                String value = object.optString("value");
                reqData.put(label, value);
            }
            AutoReplyMgmtListener listener = new AutoReplyMgmtListener();
            jsonObject = listener.performMgmtAction(reqData, request);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return  new JSONObject();
    }

    /**
     * get dynamic update details
     * @param jsonObject containing dynamicUpdateDetails details
     */
    @Override
    public JSONObject getDynamicUpdateDetails(JSONObject jsonObject, HttpServletRequest request){
	// Fetches the StatusUpdater that MgmtController holds for the request's generationId and
	// returns its JSON view, localized to the request locale, with generationId and isCSV echoed
	// back. Returns null if any step throws.
	JSONObject responseobj = null;
	try {
		Locale locale = request.getLocale();
		// This local rb shadows the inherited one, so the status text follows the browser locale
		// of this request.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		StatusUpdater updator = MgmtController.getInstance().getStatusUpdator(jsonObject.getLong("generationId"));
		responseobj = updator.getJSONObject(jsonObject, rb);
		responseobj.put("generationId", jsonObject.get("generationId"));
                responseobj.put("isCSV", jsonObject.optBoolean("isCSV", false));
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return responseobj;
    }
    
    /**
     * get mgmt action rows
     */
    @Override
    public JSONArray getMgmtActionRows(JSONObject reqParams, HttpServletRequest request) {
        // Returns one page of outcome rows for a management run, with the status column appended,
        // and stores the run's total row count in reqParams.totalCount. CSV runs are handed to
        // getCSVResultRows instead.
        JSONArray resultList = new JSONArray();
        DataSet ds = null;
        Connection con = null;
        try {
            if (reqParams.optBoolean("isCSV", false)) {
                // isCSVResult tells getCSVResultRows to add CREATION_MESSAGE and to narrow the
                // rows by it; the delegate's totalCount is copied back into reqParams.
                reqParams.put("isCSVResult", true);
                JSONObject jsonObj = getCSVResultRows(reqParams, request);
                reqParams.put("totalCount", jsonObj.get("totalCount"));
                return jsonObj.getJSONArray("resultList");
            }
            long generationId = reqParams.getInt("generationId");

            RelationalAPI relApi = RelationalAPI.getInstance();
            con = relApi.getConnection();

            String baseTable = this.baseTableName;
            String joinTable = this.joinTableName;
            String joinTableName = this.joinGeneralTable;

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
            // Two joins are added here, the result table and then the details table, both on
            // OBJECT_GUID.
            if (!joinTable.isEmpty()) {
                Join logonNameJOin = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
                query.addJoin(logonNameJOin);
            }

            if (!joinTableName.isEmpty()) {
                Join logonNameJOin = new Join(baseTable, joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2);
                query.addJoin(logonNameJOin);
            }
            String sortingColumn = this.sortColumnName;
            String sortTableName = baseTable;
            boolean isAscending = reqParams.optBoolean("sortingOrder", true);
            Integer sortAttribId = reqParams.optInt("sortAttribId", -1);

            ArrayList<Column> nonSortColumnList = new ArrayList<Column>();
            ArrayList<String> allColumnNames = new ArrayList<String>();
            nonSortColumnList.add(Column.getColumn(baseTable, "OBJECT_GUID"));
            JSONArray columnlist = reqParams.getJSONArray("columns");

            // The status column is appended to the request's own "columns" array, so the caller's
            // reqParams are changed. ATTRIB_ID 702 makes it sortable through sortAttribId like any
            // other column.
            JSONObject message = new JSONObject().put("ATTRIB_COLUMN_NAME", "MESSAGE").put("ATTRIB_DISP_NAME", rb.getString("admp.common.text.status")).put("ATTRIB_ID", 702).put("RELATIONAL_TYPE", 0).put("TABLE_NAME", joinTable).put("IS_SORT", true);
            columnlist.put(message);

            for (int i = 0; i < columnlist.length(); i++) {
                JSONObject obj = columnlist.getJSONObject(i);
                String columnName = obj.getString("ATTRIB_COLUMN_NAME");
                nonSortColumnList.add(Column.getColumn(obj.getString("TABLE_NAME"), columnName));
                allColumnNames.add(columnName);
                if(sortAttribId.compareTo(obj.getInt("ATTRIB_ID")) == 0){
                    sortingColumn = columnName;
                    sortTableName = obj.getString("TABLE_NAME");
                    if(sortingColumn.equals("MESSAGE")) {
                        sortTableName = joinTable;
                    }
                }
            }
            query.addSelectColumns(nonSortColumnList);
            query.addSortColumn(new SortColumn(sortTableName, sortingColumn, isAscending));

            // Rows are limited only by REPORT_GENERATION_ID; there is no domain or OU filter here,
            // unlike in getRows.
            Criteria domainCri = new Criteria(Column.getColumn(joinTable, "REPORT_GENERATION_ID"), generationId, 0);
            query.setCriteria(domainCri);

            JSONObject pageData = reqParams.getJSONObject("pageNavigateData");
            // Same start-and-count arithmetic as in getRows, but with no license clipping on this
            // path.
            Range range = new Range(pageData.optInt("startIndex", 1), pageData.optInt("toIndex", 25) - pageData.optInt("startIndex", 1) + 1);
            query.setRange(range);

            ds = relApi.executeQuery(query, con);

            while (ds.next()) {
                JSONObject jRow = new JSONObject();
                jRow.put("VALUE", ds.getValue("OBJECT_GUID"));
                JSONArray jColArray = new JSONArray();
                for (String colName : allColumnNames) {
                    String attribVal = (String) ds.getValue(colName);
                    if (attribVal == null || attribVal.isEmpty()){
                        attribVal = "-";
                    }
                    // Under report 6058, a status message not listed in skiplink gets the
                    // troubleshooting link and label. Every other cell, including "-", is passed
                    // through rb.getString.
                    if (colName.equalsIgnoreCase("MESSAGE") && reportId == 6058 && !Arrays.asList(skiplink).contains(attribVal)) {
                            jColArray.put(new JSONObject().put("VALUE", rb.getString(attribVal)).put("IS_TROUBLESHOOT_LINK", true).put("TROUBLESHOOT_LINK", helplink).put("KEY", rb.getString("admp.common.text.troubleshoot")));
                    } else{
                        jColArray.put(new JSONObject().put("VALUE", rb.getString(attribVal)).put("IS_DEFAULT", true));
                    }
                }
                jRow.put("COLUMNS", jColArray);
                jRow.put("ACTION", "doNothing");
                resultList.put(jRow);
            }

            // The count query runs on the result table alone, without joins, using the same
            // generation criteria.
            query = new SelectQueryImpl(Table.getTable(joinTable));
            query.addSelectColumn(Column.getColumn(joinTable, "REPORT_GENERATION_ID").count());
            query.setCriteria(domainCri);
            int totalCount = DBUtil.getCount(query);
            reqParams.put("totalCount", totalCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(ds, con);
        }
        return resultList;
    }
   
    /**
     * to fill report options of report
     */
    @Override
    public void fillReportOptions(JSONObject jSONObject) throws Exception {
        // Advertises CSV import for this page and points the sample-file help to a help-relative
        // path.
        jSONObject.put("isCSVsupported", true);
        jSONObject.put("cSVHelpLink", "help/user_management/exchange_attributes/auto-reply-settings.html#sample-csv");
    }
    
    /**
     * import the CSV file
     */
    @Override
    public JSONObject importCSV(JSONObject reqParams, HttpServletRequest request) {
        // Creates a new user list for this session and action, takes the first uploaded csvFile
        // part, and has RVClientUtil.csvImport parse it into that list under filter_id. The
        // returned JSON gains cols, with one entry per CSV header whose name is also its display
        // name, and userCreationID, which the CSV branch of performMgmtAction reads from its
        // request. Returns null if anything throws.
        try {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject jsonObject = new JSONObject();
        HttpSession session = request.getSession();
        String sessionID = session.getId();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Integer filterId = this.filter_id;
        String actionName = "Auto Reply";
        String domainName = request.getParameter("domainName");
        // The action name stored with the list depends on reportId; report 1050 keeps "Auto
        // Reply".
        if (reportId == 6058) {
            actionName = "Force GPO Update";
        }
        Long userCreationID = handler.addNewUserList(sessionID, domainName, actionName, null, loginId);
        // The request must be a SecurityRequestWrapper and must carry at least one csvFile part;
        // otherwise the cast or get(0) throws and the method returns null.
        ArrayList<UploadedFileItem> uploadedFileItems = (ArrayList<UploadedFileItem>) ((SecurityRequestWrapper) request).getMultipartParameters("csvFile");
        UploadedFileItem file1 = uploadedFileItems.get(0);
        File file = file1.getUploadedFile();
        jsonObject = RVClientUtil.csvImport(null, userCreationID, filterId, rb, new FileInputStream(file), null);
        if (jsonObject.has("headerJsonArray")) {
            JSONArray headerArray = jsonObject.getJSONArray("headerJsonArray");
            JSONArray columnArray = new JSONArray();
            for (int i = 0; i < headerArray.length(); i++) {
                String attrib = headerArray.getString(i);
                JSONObject colobj = new JSONObject().put("columnName", attrib).put("columnDispName", attrib);
                columnArray.put(colobj);
            }
            jsonObject.put("cols", columnArray);
        }
        jsonObject.put("userCreationID", userCreationID);
         Integer count=handler.getCount(Long.valueOf(userCreationID));
         // Only when export auditing is on, the import is recorded with the report name, actionid,
         // file name and the row count of the new list.
         if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
            Row r = ReportHandler.getReportDetailsRow(reportId);
            DataImportExportAudit.auditDataFlow(System.currentTimeMillis(),loginId,HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(),"admp.common.text.mgmt", (String)r.get("REPORT_NAME"),(int)actionid,"-",Boolean.TRUE,file1.getFileName(),"csv","-",count);
         }
        return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
  /**
  *get list of objects imported from CSV to be used in result page
  */
@Override
public JSONObject getCSVResultRows(JSONObject reqParams, HttpServletRequest request){
	// Reads one page of imported CSV rows for userCreationID and returns {totalCount, resultList}.
	// Each row is keyed by CSV header name, with uniqueId holding USER_INDEX and chkBoxId copying
	// it. If anything throws, the partly filled responseObj is returned.
	JSONObject responseObj = new JSONObject();
	DataSet ds = null;
	Connection conn = null;
	try{
		long userCreationID = reqParams.getInt("userCreationID");
		boolean isResult = reqParams.optBoolean("isCSVResult", false);
		RelationalAPI relApi = RelationalAPI.getInstance();
		conn = relApi.getConnection();
		
		String baseTableName = "ADSMAUNamingAttributes";
		String customAttribTableName = "ADSMAUCustomAttributes";
		SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
		
		ArrayList<Column> columns = new ArrayList<Column>();
		// selectColumnNames and selectAttribNames run in parallel: index i pairs a database column
		// with its CSV header, and index 0 is always USER_INDEX/uniqueId.
		ArrayList<String> selectColumnNames = new ArrayList<String>();
                ArrayList<String> selectAttribNames = new ArrayList<String>();
		
		columns.add(Column.getColumn(baseTableName, "USER_INDEX"));
		selectColumnNames.add("USER_INDEX");
                selectAttribNames.add("uniqueId");
		
		JSONArray headerArray = reqParams.getJSONArray("columns");
		
		ArrayList<Hashtable> aList = handler.getAttributeDetailsFromDB();
		for(int j=0; j < headerArray.length() ; j++){
			JSONObject object = headerArray.getJSONObject(j);
			String attrib = object.getString("columnName");
			String columnName = null;;
			//if UPN column, replace with LOGON_NAME Column
			if(attrib.equalsIgnoreCase("UserPrincipalName")){
				columnName = "LOGON_NAME";
			}
			else if(attrib.equalsIgnoreCase("ObjectId")){
				columnName = "OBJECT_GUID";
			}
			else{
				Hashtable attributesdetails = handler.getAttributeDetails("ATTRIB_LDAP_NAME", attrib);
				columnName = (String)attributesdetails.get("ATTRIB_COLUMN_NAME");
			}
			selectColumnNames.add(columnName);
                        selectAttribNames.add(attrib);
			boolean isCustomAttrib = isCustomAttribute(columnName, aList);
			// Custom attributes are not columns of the base table, so they are left out of the
			// SELECT and fetched row by row from the custom-attribute table.
			if(!isCustomAttrib){
                            columns.add(Column.getColumn(baseTableName, columnName));
			}
		}
		// Result mode adds the status column, shown under STATUS_MESSAGE.
		if(isResult){
			selectColumnNames.add("CREATION_MESSAGE");
                        selectAttribNames.add("STATUS_MESSAGE");
			columns.add(Column.getColumn(baseTableName, "CREATION_MESSAGE"));
		}
		query.addSelectColumns(columns);
        Criteria domainCri = new Criteria(Column.getColumn(baseTableName, "USER_CREATION_ID"), userCreationID, 0);
        if(isResult){
        	// Result mode also requires CREATION_MESSAGE to pass two comparator-1 checks, one
        	// against null and one against the empty string.
        	Criteria nullCri = new Criteria(Column.getColumn(baseTableName, "CREATION_MESSAGE"), null, 1);
        	nullCri = nullCri.and( new Criteria(Column.getColumn(baseTableName, "CREATION_MESSAGE"), "", 1));
        	domainCri = domainCri.and(nullCri);
        }
        
        String serarchText = reqParams.optString("searchText", "").trim();
        if (serarchText.length() > 0 && reqParams.has("searchColumnFilter")) {
            Criteria searchCriteria = null;
            JSONArray searchColumnFilter = reqParams.getJSONArray("searchColumnFilter");
            for (int k = 0; k < searchColumnFilter.length(); k++) {
                String attribName = searchColumnFilter.getString(k);
                // Search columns are given as CSV header names and mapped to database columns by
                // position in the parallel lists. A header not present in the lists gives index
                // -1, which throws and ends the method through the catch.
                Criteria searchCri = new Criteria(Column.getColumn(baseTableName, selectColumnNames.get(selectAttribNames.indexOf(attribName))), serarchText, 12);
                if (searchCriteria == null) {
                    searchCriteria = searchCri;
                } else {
                    searchCriteria = searchCriteria.or(searchCri);
                }
            }
            domainCri = domainCri.and(searchCriteria);
       }
		
		query.setCriteria(domainCri);
		// Sorting on USER_INDEX keeps the rows in the order they were imported.
		query.addSortColumn(new SortColumn(baseTableName, "USER_INDEX", true));
		
		JSONObject pageData = reqParams.getJSONObject("pageNavigateData");
		Range range = new Range(pageData.optInt("startIndex", 1), pageData.optInt("toIndex", 25) - pageData.optInt("startIndex", 1) + 1);
		// The same license clipping as in getRows applies: with limit 100, a request for 91–125
		// becomes Range(91, 10).
		if(!noOfObjects.equalsIgnoreCase("unlimited")){
			int fromIndex =   pageData.optInt("startIndex", 1);
			int toIndex =  pageData.optInt("toIndex", 25);
		if(fromIndex > licensedCount){
			fromIndex = 1;
		}
		if(toIndex > licensedCount){
			toIndex = licensedCount;
		}
			range =new Range(fromIndex, toIndex - fromIndex + 1);
		}
		query.setRange(range);
		
		ds = relApi.executeQuery(query, conn);
		JSONArray resultList = new JSONArray();
		while (ds.next()) {
                        JSONObject jrow = new JSONObject();
                        Long index = (Long)ds.getValue("USER_INDEX");
                        jrow.put(selectAttribNames.get(0), index);
			// Starts at 1 because position 0 (USER_INDEX) was already written as uniqueId.
			for(int i=1; i < selectColumnNames.size(); i++){
                            String attribName = selectAttribNames.get(i);
                            Object val = ds.getValue(selectColumnNames.get(i));
                            boolean isCustomAttrib = false;
                            // The status column is never treated as a custom attribute, so it
                            // skips the attribute lookup.
                            if(!selectColumnNames.get(i).equalsIgnoreCase("CREATION_MESSAGE") && !selectColumnNames.get(i).equalsIgnoreCase("STATUS_MESSAGE")){
                                    isCustomAttrib = isCustomAttribute(selectColumnNames.get(i), aList);
                            }
                            if (isCustomAttrib) {
                                DataObject customValuesDO = null;
                                // Looks up the custom value by list id, attribute name and row
                                // index; only the first matching row is used, and a missing or
                                // null value leaves that key out of the row.
                                Criteria cri = new Criteria(Column.getColumn(customAttribTableName, "USER_CREATION_ID"), userCreationID, 0);
                                cri = cri.and(new Criteria(Column.getColumn(customAttribTableName, "CUSTOM_ATTRIB_NAME"), selectColumnNames.get(i), 0));
                                cri = cri.and(new Criteria(Column.getColumn(customAttribTableName, "USER_INDEX"), index, 0));
                                if (customValuesDO == null) {
                                    customValuesDO = CommonUtil.getPersistence().get(customAttribTableName, cri);
                                }
                                if (customValuesDO != null && !customValuesDO.isEmpty()) {
                                    Row r = customValuesDO.getFirstRow(customAttribTableName);
                                    Object value = r.get("CUSTOM_ATTRIB_VALUE");
                                    if (value != null) {
                                        jrow.put(attribName, value);
                                    }
                                }
                            }
                            else{
                                // For report 6058, a status not in skiplink gets the formatted
                                // troubleshooting text with helplink appended before it is
                                // localized.
                                if(attribName.equalsIgnoreCase("STATUS_MESSAGE") && reportId == 6058 && !Arrays.asList(skiplink).contains(val)) {
                                    val = val + "  "+MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.force_gpo_update_troubleshoot"), helplink);
                                }
                                 // Null and empty strings become "-"; string values are passed
                                 // through rb.getString, while non-string values such as numbers
                                 // are stored unchanged.
                                 if(val == null){
                                val = "-";
                                }
                                if(val instanceof String){

				if(val != null && ((String)val).isEmpty()){
					val = "-";
				}
                                jrow.put(attribName, rb.getString((String)val));
                                }   else {
                                    jrow.put(attribName, val);
                                }
                            }
			}
                        // chkBoxId mirrors uniqueId so the row's checkbox carries the import
                        // index.
                        jrow.put("chkBoxId", jrow.get("uniqueId"));
			resultList.put(jrow);
		}
		
		query = new SelectQueryImpl(Table.getTable(baseTableName));
		// The total counts every row matching the same criteria, clipped to licensedCount below
		// when the license is limited.
		query.addSelectColumn(Column.getColumn(baseTableName, "USER_INDEX").count());
		query.setCriteria(domainCri);
		int totalCount = DBUtil.getCount(query);
		if(!noOfObjects.equalsIgnoreCase("unlimited")){
			if(totalCount > licensedCount){
				totalCount = licensedCount;
			}
			
		}
		responseObj.put("totalCount", totalCount);
		responseObj.put("resultList", resultList);
	}catch (Exception ex) {
		ex.printStackTrace();
		return responseObj;
	} finally {
		DBUtil.closeDataSetAndConnection(ds, conn);
	}
	return responseObj;
        }
   

  /**
   * Hands the export to AutoReplyMgmtUtil and passes this listener along with the request and
   * response.
   */
  @Override
  public void exportReslut(HttpServletRequest request, HttpServletResponse response) {
       AutoReplyMgmtUtil.exportMgmtResult(request, response,this);
    }
       
     /**
      * Loads the per-report settings: actionid from reportId, the help link, and filter_id from
      * the first ADSMSummaryFilter row of result-view configuration rvc_id. The actionid call is
      * outside the try, so its failure propagates to the constructor; later failures are printed
      * and leave helplink and filter_id at their defaults.
      */
     public void init() {
        actionid = AutoReplyMgmtListener.getActionID(reportId);
        try {
            helplink=AutoReplyAbstractListener.getHelpLink(reportId);
              Criteria rvc_cr=new Criteria(Column.getColumn("ADSMRVCDataConfiguration","RVC_ID"),rvc_id,0);
              DataObject DO_rvc=ResultViewDataHandler.getRVCDataObject(rvc_cr);
              if(DO_rvc!=null){
                 Iterator FilterObject = DO_rvc.getRows("ADSMSummaryFilter");
              // Takes the first filter row without checking hasNext; an empty iterator throws,
              // which the catch absorbs and which leaves filter_id at 0.
              Row FilterRow = (Row)FilterObject.next();
              this.filter_id= ((Integer)FilterRow.get("FILTER_ID"));
              }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Finds the attribute's details by name in the given list and asks AddUserHandler whether that
     * ATTRIB_ID is a custom attribute.
     */
    private boolean isCustomAttribute(String attribName, ArrayList<Hashtable> aList ){
            Hashtable attribDetails = AddUserHandler.getInstance().getAttributeDetails(attribName, aList);
            return AddUserHandler.getInstance().isCustomAttributeAllObj((Integer) attribDetails.get("ATTRIB_ID"));
    }

}
