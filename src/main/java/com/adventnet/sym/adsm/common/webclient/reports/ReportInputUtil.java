package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.DateRangePickerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomAttribUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class holding the configuration for the components that take report inputs from the user.
 */
public class ReportInputUtil {
    /**
     * Cache of report id to the input components built from the mapping tables; shared by all
     * callers and never copied on read.
     */
    private static HashMap<Integer, JSONArray> reportVsComponents = new HashMap<>();
    /**
     * Written at INFO when a report's component list starts and finishes building. The saved-input
     * helpers also use it to name a key they could not read, just before they rethrow.
     */
    private static Logger outLogger = Logger.getLogger(ReportInputUtil.class.getName());
    /**
     * Set once by getInstance. getDirSyncDetails is the only non-static method in the class, so it
     * has to be reached through this instance.
     */
    private static ReportInputUtil instance = null;
    /**
     * Component ids; they must match COMPONENT_ID in the input component table and the componentId
     * stored in each component's data.
     */
    public static int MULTIPLE_DOMAIN_WITH_OU = 1;
    /**
     * getComponentSpecificData, both fillSelectedValues forms and fillDefaultConfig all compare
     * data.componentId with these fields. Changing a value here therefore moves stored components
     * into a different branch in every one of them.
     */
    public static int MULTIPLE_DOMAIN_WITHOUT_OU = 2;
    public static int SINGLE_DOMAIN_WITH_OU = 3;
    public static int SINGLE_DOMAIN_WITHOUT_OU = 4;
    public static int OBJECT_SELECTION = 5;
    public static int MULTIPLE_GROUPS = 6;
    public static int MULTIPLE_COMPUTERS = 7;
    public static int GENERAL_TEXTBOX = 8;
    public static int GENERAL_CHECKBOX = 9;
    public static int GENERAL_RADIO_BUTTON = 10;
    public static int DATE_SELECTOR = 11;
    public static int TIME_PERIOD = 12;
    public static int SEARCHABLE_SELECT_BOX = 13;
    public static int CSV_REPORT_INPUT = 14;
    /**
     * Neither fillSelectedValues form has a branch for ids 14, 15 or 21, so components of those
     * kinds keep the data built for them when saved inputs are applied.
     */
    public static int OBJECT_TYPE_SELECTION = 15;
    public static int FOLDER_SELECTION = 16;
    /**
     * A refine-result component can come from a mapping table row, and it is also built inside the
     * data of another component, under refineResult, for reports 957, 951, 803 and 302.
     */
    public static int REFINE_RESULT = 17;
    public static int MULTI_ROW_INPUT_SELECTION = 18;
    public static int EXLCUDE_ACTIVE_AD_USERS = 19;
    public static int FOLDER_PERMISSION = 20;
    public static int GPO_MODELING = 21;

    /**
     * Double-checked lazy creation; the field is not volatile, so a thread may see the instance
     * before its construction is published.
     */
    public static ReportInputUtil getInstance() {
        // The unlocked check skips the lock once an instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (ReportInputUtil.class) {
                if (instance == null) {
                    instance = new ReportInputUtil();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns the ATTRIB_LDAP_NAME of each view column that the attribute handler reports for this
     * report and login, in the handler's order. A column Properties without that key adds null to
     * the list.
     */
    public static ArrayList<String> getViewAttributeList(Integer reportId, Long loginId) {
    	ArrayList<String> viewAttrList = new ArrayList<>();
    	ArrayList<Properties> viewPropList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
    	for (Properties prop : viewPropList) {
    		String ldapName = (String) prop.get("ATTRIB_LDAP_NAME");
    		viewAttrList.add(ldapName);
    	}
    	return viewAttrList;
    }
    
    /**
     * Keeps only the domains on which the login is authorised for actionId, in the original order.
     */
    public static JSONArray getDomainListJSON(ADMPAuthObject authObject,Long actionId) throws Exception {
    	JSONArray domains = new JSONArray();
    	// authObject must not be null. Its domain list is walked once, with one authorisation
    	// lookup per domain.
    	JSONArray domainList = authObject.getDomainListJSON();
    	for(int i=0;i<domainList.length();i++) {
    		JSONObject domain = domainList.getJSONObject(i);
    		// Each domain must carry a DOMAIN_NAME string. One without it makes getString throw,
    		// and the exception reaches the caller, since the method declares it.
    		if(ClientAuthorizationUtil.isAuthorized(authObject, domain.getString("DOMAIN_NAME"),actionId)) {
    			domains.put(domain);
    		}
    	}
    	return domains;
    }
    
    /**
     * Fills reportInputs with the report's input components and returns a separate object that
     * holds a domains list only for reports 40 and 54. Any other report gets an empty object back,
     * and reportInputs itself is never given the domains.
     */
    public static JSONObject fillSchAdvancedReportInputs(Integer reportId, JSONObject reportInputs,ADMPAuthObject authObject) throws Exception {
        JSONObject jsonObj= new JSONObject();
        // This runs first and swallows its own failures, so the domain list below is still built
        // even when the components could not be.
        fillReportInputs(reportId, reportInputs);
        // Only reports 40 and 54 get a domain list, checked against the fixed action id 31513.
        if(reportId == 40 || reportId == 54) {
            ReportHandler.getReportDetailsRow(reportId);
            jsonObj.put("domains", getDomainListJSON(authObject, 31513L));
        }
        return jsonObj;
    }

    /**
     * Same as passing no resource bundle, so each component's TITLE reaches the client as a
     * resource key rather than as translated text.
     */
    public static void fillReportInputs(Integer reportId, JSONObject reportInputs) {
        fillReportInputs(reportId, reportInputs, null);
    }

    /**
     * Used to fill the input components data needed to get inputs for that report.
     * When a resource bundle is given, the TITLE of each component is translated.
     * @param reportId - Id of the report
     * @param reportInputs - Filled in with the input components data for that report.
     * @param rb - Resource bundle used to translate the titles, may be null
     */
    public static void fillReportInputs(Integer reportId, JSONObject reportInputs, AdventNetResourceBundle rb) {
        try{
            // The cache is filled lazily per report and is never invalidated here, so a change to
            // the mapping tables only shows after a restart. The check, build and read are done
            // while holding the cache's lock, so concurrent first requests build a report once.
            JSONArray cachedComponents;
            synchronized (reportVsComponents) {
                if (reportVsComponents.get(reportId) == null) {
                    initializeReportVsComponent(reportId);
                }
                cachedComponents = reportVsComponents.get(reportId);
            }
            // The cached array is copied through its JSON text so that translating titles or
            // filling selected values never alters the shared cached components; working on the
            // cached array directly would leak one caller's selections into every later request.
            JSONArray inputComponentsClone = new JSONArray(cachedComponents.toString());
            // Without a bundle, the titles stay as the keys set in initializeReportVsComponent or
            // getComponentSpecificData.
            if (rb!= null) {
                // The index is a byte, so this loop only works while a report has at most 127
                // input components; past that the index wraps negative and getJSONObject throws,
                // which the catch below only prints.
                for(byte i=0; i<inputComponentsClone.length(); i++) {
                    // Every component's data must hold a TITLE string here. If one lacks it,
                    // getString throws: the earlier titles are already translated in the copy, but
                    // the put below is skipped and reportInputs gets no inputComponents at all.
                    inputComponentsClone.getJSONObject(i).getJSONObject("data").put("TITLE", rb.getString(inputComponentsClone.getJSONObject(i).getJSONObject("data").getString("TITLE")));
                }
            }
            // The key is replaced, not merged, so filling the same reportInputs twice leaves only
            // the latest copy of the components.
            reportInputs.put("inputComponents", inputComponentsClone);
        }catch(Exception e){
            // Errors are printed to standard error only, and the caller gets no signal. Code that
            // later reads inputComponents from reportInputs, such as fillSelectedValues with a
            // JSONObject, may then fail on its own.
            e.printStackTrace();
        }
    }

    /**
     * Builds the component array for one report and stores it in reportVsComponents. Its one
     * caller, fillReportInputs, holds the map's lock around the call, which is what keeps this put
     * on a plain HashMap from racing another thread.
     */
    private static void initializeReportVsComponent(Integer reportId) {
        try {
            outLogger.log(Level.INFO, "Initializing Inputs for reportId:"+ reportId);
            JSONArray inputComponents = new JSONArray();
            Criteria crit = new Criteria(Column.getColumn("ADSMReportInputMapping", "REPORT_ID"), reportId, 0);
            // A report with no mapping rows yields an empty array, and that array is still cached.
            // Later calls therefore return no components without querying again.
            DataObject dO = CommonUtil.getPersistence().get("ADSMReportInputMapping", crit);
            // Components are ordered by PRIORITY_ID ascending, and that priority is handed on to
            // getComponentSpecificData, where several reports pick a different title and return
            // key for the same component id by priority, for example 103, 441, 442, 518, 521, 526
            // and 6052.
            dO.sortRows("ADSMReportInputMapping", new SortColumn[]{new SortColumn(Column.getColumn("ADSMReportInputMapping", "PRIORITY_ID"), true)});
            Iterator iter = dO.getRows("ADSMReportInputMapping");
            while(iter.hasNext()) {
                Row row = (Row) iter.next();
                // Both ids are unboxed when passed to getComponentSpecificData, so a null
                // COMPONENT_ID or PRIORITY_ID throws and aborts the whole report.
                Integer compId = (Integer) row.get("COMPONENT_ID");
                Integer priority = (Integer) row.get("PRIORITY_ID");
                // Each mapping row costs one extra query, which reads the component's name and
                // default title.
                Criteria compCrit = new Criteria(Column.getColumn("ADSMReportInputComponents", "COMPONENT_ID"), compId, 0);
                // getFirstRow yields null when no component row matches the id, and the following
                // get then throws, which aborts the whole report's initialisation.
                Row componentRow = CommonUtil.getPersistence().get("ADSMReportInputComponents", compCrit).getFirstRow("ADSMReportInputComponents");
                // The name sits beside data in each component object, while the filling methods in
                // this class switch on data.componentId. The two tables must therefore pair each
                // name with the matching id.
                String componentName = (String) componentRow.get("COMPONENT_NAME");
                String title = (String) componentRow.get("TITLE");
                JSONObject component = new JSONObject().put("name", componentName);
                JSONObject data = getComponentSpecificData(reportId, compId, priority);
                // A title set by getComponentSpecificData wins over the table TITLE; the table
                // value is only a fallback.
                if(title != null && !data.has("TITLE")){
                    data.put("TITLE", title);
                }
                component.put("data", data);
                // The array keeps PRIORITY_ID order, and both fillSelectedValues with a JSONObject
                // and fillDefaultConfig start at index 1, so the lowest-priority component is the
                // one those two leave alone. Example: priorities 1, 2 and 3 land at indexes 0, 1
                // and 2, and only the components of priority 2 and 3 get stored values mapped.
                inputComponents.put(component);
            }
            // If any row fails, the catch below skips this put, so the report stays uncached and
            // the next call tries again; fillReportInputs then fails on the null entry and leaves
            // reportInputs without inputComponents.
            reportVsComponents.put(reportId, inputComponents);
            outLogger.log(Level.INFO, "Finished Initializing Inputs for reportId:"+ reportId);
        } catch (Exception e) {
            // Only the stack trace is printed. For a report whose build failed, outLogger shows
            // the start message but no finish message.
            e.printStackTrace();
        }
    }

    /**
     * Returns the JSONObject containing the data needed by the components, only some components have extra data needed for themselves.
     * @param reportId - id of the report
     * @param componentId - id of the component
     * @param priority - position of the component among the report's inputs
     * @return the component specific data
     */
    public static JSONObject getComponentSpecificData(int reportId, int componentId, int priority) {
        // Keys are added by component id first, then by report id, and for some reports by
        // priority. Any pair not listed below returns data holding just componentId.
        JSONObject data = new JSONObject();
        try{
            // componentId goes in before anything that can throw, because both fillSelectedValues
            // forms and fillDefaultConfig read it with getInt from every component's data.
            data.put("componentId", componentId);
            // The two domain selectors without OU differ only in returnAs: the plural
            // selectedDomains for the multiple form and the singular selectedDomain for the single
            // form. These match the keys fillSelectedValues writes back for each.
            if (componentId == MULTIPLE_DOMAIN_WITHOUT_OU) {
                data.put("hideOU", true);
                data.put("returnAs", "selectedDomains");
            } else if (componentId == SINGLE_DOMAIN_WITHOUT_OU) {
                data.put("hideOU", true);
                data.put("returnAs", "selectedDomain");
            } else if (componentId == SINGLE_DOMAIN_WITH_OU) {
                // SINGLE_DOMAIN_WITH_OU gets extra data only for report 33.
                // MULTIPLE_DOMAIN_WITH_OU has no branch at all and carries only componentId.
                if(reportId == 33) {
                    data.put("advancedFilter", true);
                }
            } else if (componentId == DATE_SELECTOR) {
                // The criteria list for the picker comes from DateRangePickerHandler per report.
                // The branches below only choose which criterion opens selected and the key of its
                // label.
                data.put("dateCriteria", DateRangePickerHandler.getInstance().getReportCriteriaMapAsJSONArray(reportId));
                // Example: report 7001 opens on criterion 18, last 30 days; reports with no entry
                // below open on criterion 20, today.
                if (Arrays.asList(new Integer[] {1, 6, 9, 7001, 7003, 16001}).contains(reportId)) {
                    data.put("dateCriteriaId", 18);
                    data.put("dateLable", "admp.common.matching_criteria.last_30_days");
                } else if (reportId == 7007) {
                    // Report 7007 opens on criterion 45 with the all label instead of a dated
                    // range.
                    data.put("dateCriteriaId", 45);
                    data.put("dateLable", "admp.common.text.all");
                } else if(reportId == 53 || reportId == 78){
                    // Reports 53 and 78 also name the key the date is returned under,
                    // o365InactiveDays. No other date selector in this method sets returnAs.
                    data.put("dateCriteriaId", 17);
                    data.put("dateLable", "admp.common.matching_criteria.last_7_days");
                    data.put("returnAs", "o365InactiveDays");
                } else if (reportId == 201) {
                    // Report 201 keeps the 30-day default and adds a more-options block. Its
                    // preselected value, lastlogontime, is one of the two option VALUEs built
                    // below, and fillSelectedValues later replaces it with the saved ldapcriteria
                    // input.
                    data.put("dateCriteriaId", 18);
                    data.put("dateLable", "admp.common.matching_criteria.last_30_days");
                    data.put("moreOptions", "yes");
                    JSONObject moreOptionsDetails = new JSONObject();
                    moreOptionsDetails.put("title", "admp.admin.custom_settgs.pwd_policy.button.more_options");
                    moreOptionsDetails.put("subtitle", "admp.reports.comp_reports.inactive_comps.reportinput.report_based_on");
                    JSONArray optionsArr = new JSONArray();
                    moreOptionsDetails.put("moreOptionsId", "ldapcriteria");
                    moreOptionsDetails.put("moreOptionsSelectedValue", "lastlogontime");
                    JSONObject opt = new JSONObject().put("VALUE", "lastlogontime").put("LABEL", "admp.reports.comp_reports.inactive_comps.reportinput.lastlogontime");
                    optionsArr.put(opt);
                    opt = new JSONObject().put("VALUE", "pwdlastset").put("LABEL", "admp.reports.comp_reports.inactive_comps.reportinput.pwdlastset");
                    optionsArr.put(opt);
                    moreOptionsDetails.put("options", optionsArr);
                    data.put("moreOptionsDetails", moreOptionsDetails);
                } else if (reportId == 24) {
                    // From here on, each branch opens on criterion 20, today. The branches differ
                    // only in the HELP_TEXT key that names which attribute the date is matched
                    // against.
                    data.put("dateCriteriaId", 20);
                    data.put("dateLable", "admp.common.matching_criteria.today");
                    data.put("HELP_TEXT", "admp.reports.common.info.report_detected_on_basis_of_badpasswordtime_attribute");
                } else if (reportId == 25 || reportId == 26) {
                    data.put("dateCriteriaId", 20);
                    data.put("dateLable", "admp.common.matching_criteria.today");
                    data.put("HELP_TEXT", "admp.reports.common.info.report_detected_on_basis_of_pwdlastset_attribute");
                } else if (reportId == 13 || reportId == 703 || reportId == 904 || reportId == 207) {
                    data.put("dateCriteriaId", 20);
                    data.put("dateLable", "admp.common.matching_criteria.today");
                    data.put("HELP_TEXT", "admp.reports.common.info.report_detected_on_basis_of_modifytimestamp_attribute");
                } else if (reportId == 211 || reportId == 111 || reportId == 12 || reportId == 702 || reportId == 905 || reportId == 113) {
                    data.put("dateCriteriaId", 20);
                    data.put("dateLable", "admp.common.matching_criteria.today");
                    data.put("HELP_TEXT", "admp.reports.common.info.report_detected_on_basis_of_createtimestamp_attribute");
                } else if (reportId == 903 || reportId == 212 || reportId == 112 || reportId == 21) {
                    data.put("dateCriteriaId", 20);
                    data.put("dateLable", "admp.common.matching_criteria.today");
                    data.put("HELP_TEXT", "admp.reports.common.info.report_detected_on_basis_of_whenchanged_attribute");
                }  else {
                    // Any report not listed above opens on today with no help text.
                    data.put("dateCriteriaId", 20);
                    data.put("dateLable", "admp.common.matching_criteria.today");
                }
            } else if (componentId == TIME_PERIOD) {
                // Only report 8 gets the seven day keys, Sunday first, and the hour range From 1
                // To 24. A time period component on any other report carries just componentId.
                if (reportId == 8) {
                    JSONArray days = new JSONArray();
                    days.put("reports.logonhours.sunday").put("reports.logonhours.monday").put("reports.logonhours.tuesday").put("reports.logonhours.wednesday").put("reports.logonhours.thursday").put("reports.logonhours.friday").put("reports.logonhours.saturday");
                    data.put("days", days);
                    data.put("From", 1);
                    data.put("To", 24);
                }
            } else if(componentId == SEARCHABLE_SELECT_BOX) {
                // A select box fetches its options from the dataSource path, sending dataParams.
                // reportId goes into dataParams so the handler can branch on it, as getOptions and
                // getAttributeList do.
                if (reportId == 35) {
                    data.put("TITLE", "admp.reports.user_reports.duplicate_attribs.reportinput.select_attribute");
                    data.put("dataSource", "report/input/getAttributeList");
                    data.put("returnAs", "attrId");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                } else if (reportId == 215){
                    // Report 215 is set up exactly as report 35, and fillSelectedValues reads both
                    // under attrId.
                    data.put("TITLE", "admp.reports.user_reports.duplicate_attribs.reportinput.select_attribute");
                    data.put("dataSource", "report/input/getAttributeList");
                    data.put("returnAs", "attrId");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                } else if ((reportId >= 43 && reportId <= 50) || reportId == 53 || reportId == 78 || (reportId >= 62 && reportId <=65) || reportId == 70) {
                    // The same report ids appear in the OBJECT_TYPE_SELECTION branch below.
                    // iAMAppId 3 here makes getIAMAppAccounts list only the accounts whose
                    // iamAppId is 3.
                    data.put("TITLE", "admp.mgmt.text.o365_acc_selection");
                    data.put("searchable", false);
                    data.put("returnAs", "o365AccountId");
                    data.put("dataSource", "advancedreport/input/getIAMAppAccounts");
                    data.put("dataParams", new JSONObject().put("reportId", reportId).put("iAMAppId", 3));
                } else if (reportId == 55 || reportId == 56 || reportId == 57) {
                    // These three reports use iAMAppId 2. getIAMAppAccounts filters on that id and
                    // also picks its no-account message by it.
                    data.put("TITLE", "admp.mgmt.text.gapps_acc_selection");
                    data.put("searchable", false);
                    data.put("returnAs", "gSuiteAccountId");
                    data.put("dataSource", "advancedreport/input/getIAMAppAccounts");
                    data.put("dataParams", new JSONObject().put("reportId", reportId).put("iAMAppId", 2));
                } else if (reportId == 957) {
                    // folderLevel is the key fillSelectedValues reads for 957 and 803, and a saved
                    // CustomLevel there also brings back searchPath. The options themselves come
                    // from getFolderPermissionLevels.
                    data.put("TITLE", "admp.reports.ntfs_reports.perm_for_folders.input_check_perm_upto");
                    data.put("searchable", false);
                    data.put("returnAs", "folderLevel");
                    data.put("dataSource", "report/input/getFolderPermissionLevels");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                    JSONObject refineResultComponent = new JSONObject().put("name", "refine-result");
                    // The refine-result component is built with the same call and nested inside
                    // this component's data, and fillSelectedValues later reads it from the
                    // refineResult key.
                    JSONObject rRdata = getComponentSpecificData(reportId, REFINE_RESULT, priority);
                    // The nested component keeps the name refine-result beside its data, the same
                    // shape initializeReportVsComponent gives top-level components. This lets
                    // fillSelectedValues fill it by wrapping it in a one-element array.
                    refineResultComponent.put("data", rRdata);
                    data.put("refineResult", refineResultComponent);
                } else if (reportId == 16) {
                    // Report 16 chooses between matching all or any of the empty attributes, and
                    // getOptions returns the VALUEs All and Any for it.
                    data.put("TITLE", "admp.reports.user_reports.empty_attribs.reportinput.matching_crit");
                    data.put("searchable", false);
                    data.put("returnAs", "matchingCriteria");
                    data.put("dataSource", "report/input/getOptions");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                } else if (reportId == 103) {
                    // Report 103 has two select boxes, told apart only by PRIORITY_ID 2 and 3.
                    // infoType in dataParams tells getOptions whether to return the pair of group
                    // types or the three group scopes. A 103 select box at any other priority gets
                    // only componentId.
                    if (priority == 2) {
                        data.put("TITLE", "admp.reports.group_reports.group_scopes.group_type");
                        data.put("searchable", false);
                        data.put("returnAs", "grouptype");
                        data.put("dataSource", "report/input/getOptions");
                        data.put("dataParams", new JSONObject().put("reportId", reportId).put("infoType", "grouptype"));
                    } else if (priority == 3) {
                        data.put("TITLE", "admp.reports.group_reports.group_scopes.group_scope");
                        data.put("searchable", false);
                        data.put("returnAs", "groupscope");
                        data.put("dataSource", "report/input/getOptions");
                        data.put("dataParams", new JSONObject().put("reportId", reportId).put("infoType", "groupscope"));
                    }
                } else if(reportId == 36){
                    // attrType starts as "1" and photoThumbnail is switched on. fillSelectedValues
                    // replaces attrType with the saved value.
                    data.put("TITLE", "User");
                    data.put("searchable", false);
                    data.put("returnAs", "reportType");
                    data.put("attrType", "1");
                    data.put("photoThumbnail", true);
                    data.put("dataSource", "report/input/getOptions");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                } else if (reportId == 8) {
                    // Report 8 also has a time period component. This box returns logonAllowed,
                    // whose options from getOptions have the VALUEs 1 and 0.
                    data.put("TITLE", "reports.logon_hours.input_heading.reports_for");
                    data.put("searchable", false);
                    data.put("returnAs", "logonAllowed");
                    data.put("dataSource", "report/input/getOptions");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                } else if (reportId == 803) {
                    // Same data as the 957 level box, except that 803 keeps its refine-result
                    // inside the FOLDER_PERMISSION component instead of here.
                    data.put("TITLE", "admp.reports.ntfs_reports.perm_for_folders.input_check_perm_upto");
                    data.put("searchable", false);
                    data.put("returnAs", "folderLevel");
                    data.put("dataSource", "report/input/getFolderPermissionLevels");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                }
            } else if(componentId == OBJECT_TYPE_SELECTION) {
                // These reports get one fixed object type id with hideSelection true; the ids are
                // passed on as they stand. Report 40 instead loads its types from the
                // getObjectTypeDetails path, with hideSelection false.
                if((reportId >= 43 && reportId <= 47) || reportId == 53 || reportId == 78 || (reportId >= 62 && reportId <= 65) || reportId == 70){
                    data.put("hideSelection", true);
                    data.put("OBJECT_TYPES_COMPONENT", (new JSONArray()).put(6));
                } else if(reportId >= 48 && reportId <= 50){
                    data.put("hideSelection", true);
                    data.put("OBJECT_TYPES_COMPONENT", (new JSONArray()).put(7));
                } else if(reportId == 55 || reportId == 56 || reportId == 57){
                    data.put("hideSelection", true);
                    data.put("OBJECT_TYPES_COMPONENT", (new JSONArray()).put(11));
                } else if (reportId == 40) {
                    data.put("hideSelection", false);
                    data.put("dataSource", "advancedreport/input/getObjectTypeDetails");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                }
            } else if(componentId == CSV_REPORT_INPUT) {
                // Only report 54 sets a title here. A CSV component on any other report keeps the
                // table TITLE.
                if(reportId == 54){
                    data.put("TITLE", "admp.mgmt.user_mgmt.csv_mod_users.select_csv_file_to_import");
                }
            } else if (componentId == GENERAL_TEXTBOX) {
                // ID is the name the value is stored under, and selectedValue is the starting
                // text, kept as a string even for number inputs. fillSelectedValues reads the
                // saved value under matching keys: topCount for 105, day for 504, 505 and 514 to
                // 516, and trustee for 420 and 421.
                if (reportId == 105) {
                    data.put("TITLE", "admp.reports.group_reports.top_big_groups.input.enter_number");
                    data.put("ID", "topCount");
                    data.put("selectedValue", "7");
                    data.put("input", "number");
                } else if (reportId == 514 || reportId == 515 || reportId == 516) {
                    data.put("TITLE", "admp.workflow.robo_requester.add_robo_requester.crit_popup.enter_the_no_of_GPOs");
                    data.put("ID", "day");
                    data.put("selectedValue", "30");
                    data.put("HELP_TEXT", "admp.reports.gpo_reports.common.info.gpos_are_detected_based_on_computer_and_user_version_attrib");   
                    data.put("input", "number");
                } else if (reportId == 505 || reportId == 504) {
                    // Reports 504 and 505 share the title and the 7-day default and differ only in
                    // the help text key chosen below.
                    data.put("TITLE", "admp.reports.common.reportinput.enter_no_of_days");
                    data.put("ID", "day");
                    data.put("selectedValue", "7");
                    if(reportId == 504){
                       data.put("HELP_TEXT", "admp.reports.common.info.report_detected_on_basis_of_createtimestamp_attribute");
                    }else{
                        data.put("HELP_TEXT", "admp.reports.common.info.report_detected_on_basis_of_whenchanged_attribute");
                }
                    data.put("input", "number");
                } else if (reportId == 420 || reportId == 421) {
                    // SMTP is only the starting text; a saved trustee replaces it when
                    // fillSelectedValues runs.
                    data.put("TITLE", "admp.reports.exchange_reports.user_proxy_address.enter_proxy_address");
                    data.put("ID", "trustee");
                    data.put("selectedValue", "SMTP");
                    data.put("input", "email");
                }
            } else if (componentId == GENERAL_RADIO_BUTTON) {
                // radiobuttons is put for every report, as an empty array when neither 201 nor 302
                // matches.
                JSONArray radiobuttons = new JSONArray();
                if (reportId == 201) {
                    // selectedValue starts on lastlogontime, the first of the two VALUEs added
                    // below.
                    data.put("TITLE", "admp.reports.comp_reports.inactive_comps.reportinput.report_based_on");
                    data.put("ID", "ldapcriteria");
                    data.put("selectedValue", "lastlogontime");
                    JSONObject rb1 = new JSONObject().put("VALUE", "lastlogontime").put("LABEL", "admp.reports.comp_reports.inactive_comps.reportinput.lastlogontime");
                    JSONObject rb2 = new JSONObject().put("VALUE", "pwdlastset").put("LABEL", "admp.reports.comp_reports.inactive_comps.reportinput.pwdlastset");
                    radiobuttons.put(rb1).put(rb2);
                } else if (reportId == 302) {
                    data.put("TITLE", "reports.permission_folders.select_access_type");
                    data.put("ID", "permValue");
                    data.put("selectedValue", "admp.reports.common.permissions.any_control");
                    JSONObject rb1 = new JSONObject().put("VALUE", "admp.reports.common.permissions.any_control").put("LABEL", "reports.permission_folders.any_control");
                    JSONObject rb2 = new JSONObject().put("VALUE", "admp.reports.common.permissions.full_control").put("LABEL", "reports.permission_folders.full_control");
                    radiobuttons.put(rb1).put(rb2);
                }
                data.put("radiobuttons", radiobuttons);
            } else if(componentId == OBJECT_SELECTION) {
                // popupId and popupObjectId are passed to the client as they stand. returnAs names
                // the saved-input key that fillSelectedValues reads back, and a component left
                // without returnAs is skipped there.
                if (reportId == 18) {
                    data.put("TITLE", "admp.reports.user_reports.manager_based.reportinputtxt.select_manager");
                    data.put("popupId", 132);
                    data.put("popupObjectId", 10);
                    data.put("returnAs", "trusteesList");
                    data.put("returnVal", "objectSid");
                } else if(reportId==40) {
                    // When more than one object id applies, popupObjectId is a JSON array, here 3
                    // and 4, instead of a single number.
                    data.put("TITLE", "admp.reports.user_reports.adv_grp_members.label_grps");
                    data.put("popupId", 3);
                    data.put("popupObjectId", new JSONArray("[3,4]"));
                    data.put("returnAs", "GROUP_MEMBERS_SELECTION_COMPONENT");
                    data.put("excludeNestedGroups", "true");
                } else if(reportId==47) {
                    data.put("TITLE", "admp.reports.user_reports.adv_grp_members.label_grps");
                    data.put("popupId", 350);
                    data.put("popupObjectId", 350);
                    data.put("returnAs", "O365_GROUP_SEL_COMPONENT");
                    data.put("excludeNestedGroups", "true");
                }else if (reportId == 108 || reportId == 956) {
                    // Reports 108 and 956 share this picker. fillDefaultConfig later changes its
                    // popupId from 132 to 131 in the scheduled form.
                    data.put("TITLE", "admp.reports.user_reports.common.reportinputtxt.select_users");   //No I18N
                    data.put("popupId", 132);
                    data.put("popupObjectId", 10);
                    data.put("returnAs", "trusteesList");
                    data.put("returnVal", "objectSid");
                    data.put("excludeNestedGroups", "true");
                } else if(reportId == 10 || reportId == 38 || reportId == 51 || reportId == 110){
                    // Within this method, returnAsText is set only here, and it names the key
                    // under which the chosen group names are returned.
                    data.put("TITLE", "reports.groups_report.select_groups");
                    data.put("popupId", 118);
                    data.put("popupObjectId", 3);
                    data.put("returnAsText", "gnameStr");
                    data.put("returnAs", "trusteesList");
                    // Only 10 and 110 get excludeNestedGroups here. fillDefaultConfig sets
                    // isExcludeNestedGroups to "false" for them and also for 108.
                    if (reportId == 10 || reportId == 110) {
                        data.put("excludeNestedGroups", "true");
                    }
                } else if(reportId == 951 || reportId == 954){
                    // Reports 951 and 954 share this picker, and only 951 nests a refine-result.
                    data.put("TITLE", "reports.shares_report.select_computers");
                    data.put("popupId", 203);
                    data.put("popupObjectId", 82);
                    data.put("returnAs", "trusteesList");
                    if(reportId == 951) {
                        JSONObject refineResultComponent = new JSONObject().put("name", "refine-result");
                        JSONObject rRdata = getComponentSpecificData(reportId, REFINE_RESULT, priority);
                        refineResultComponent.put("data", rRdata);
                        data.put("refineResult", refineResultComponent);
                    }
                } else if(reportId == 440){
                    // Report 440 uses the same popup ids and return key, replServers, as the
                    // destination picker of report 441.
                    data.put("TITLE", "admp.reports.replication_reports.group_by_dest_dc");
                    data.put("popupId", 280);
                    data.put("popupObjectId", 19);
                    data.put("returnAs", "replServers");
                } else if(reportId == 441){
                    // Report 441 has three object selectors, at PRIORITY_ID 2, 3 and 4. Any other
                    // priority leaves data with only componentId, and fillSelectedValues then
                    // skips it because it lacks returnAs.
                    if(priority==2) {
                    data.put("TITLE", "admp.replication.object_replication_report.input.source_dc");
                        data.put("popupId", 280);
                    data.put("popupObjectId", 19);
                    data.put("returnAs", "sourceServers");
                    } else if(priority==3) {
                    data.put("TITLE", "admp.replication.object_replication_report.input.dest_dc");
                        data.put("popupId", 280);
                    data.put("popupObjectId", 19);
                    data.put("returnAs", "replServers");
                    } else if(priority==4) {
                        data.put("TITLE", "admp.replication.object_replication_report.input.objects");
                        data.put("popupId", 271);
                        data.put("popupObjectId", 19);
                        data.put("returnAs", "objectList");
                }
                } else if (reportId == 442) {
                    if (priority == 2) {
                        // Report 442 has source and destination pickers at priorities 2 and 3,
                        // each with its own help text and return key.
                        data.put("TITLE", "admp.reports.replication_reports.dc_replication_status.source_dc");
                        data.put("popupId", 280);
                        data.put("popupObjectId", 19);
                        data.put("HELP_TEXT", "admp.replication.lingering_object_report.input.src_dc_help_txt");
                        data.put("returnAs", "srcServers");
                    } else if (priority == 3) {
                        data.put("TITLE", "admp.reports.replication_reports.lingering_object_report.dest_dc");
                        data.put("popupId", 280);
                        data.put("popupObjectId", 19);
                        data.put("HELP_TEXT", "admp.replication.lingering_object_report.input.dest_dc_help_txt");
                        data.put("returnAs", "destServers");
                    }
                }else if (reportId == 958) {
                    data.put("TITLE", "reports.subnet_aces.select_subnets");
                    data.put("popupId", 257);
                    data.put("popupObjectId", 87);
                    data.put("returnAs", "trusteesList");
                } else if (reportId == 206) {
                    // filterValues lists the choices offered in the picker's filter, each as a
                    // value and a label key; the first entry's label key is the all text.
                    data.put("TITLE", "admp.reports.comp_reports.os_based_comps.reportinput.select_os");
                    data.put("popupId", 102);
                    data.put("popupObjectId", 102);
                    data.put("returnAs", "operatingSystem");
                    JSONArray filterValues = new JSONArray();
                    JSONObject filterValue = new JSONObject();
                    filterValue.put("value", "");
                    filterValue.put("label", "admp.common.text.all");
                    filterValues.put(filterValue);
                    filterValue = new JSONObject();
                    filterValue.put("value", "server");
                    filterValue.put("label", "admp.common.text.servers");
                    filterValues.put(filterValue);
                    filterValue = new JSONObject();
                    filterValue.put("value", "Workstation");
                    filterValue.put("label", "admp.filters.common.filtertxt_workstations");
                    filterValues.put(filterValue);
                    data.put("filterValues", filterValues);
                } else if (reportId == 407) {
                    data.put("TITLE", "admp.reports.exchange_reports.nested_groups.select_user");
                    data.put("popupId", 131);
                    data.put("popupObjectId", 10);
                    data.put("returnAs", "trustee");
                } else if (reportId == 517) {
                    data.put("TITLE", "admp.reports.gpo_select_gpo");
                    data.put("popupId", 91);
                    data.put("popupObjectId", 164);
                    data.put("returnAs", "gpoDetails");
                } else if (reportId == 518) {
                    if (priority == 2) {
                        // Priority 2 is the GPO picker, and any other priority becomes the
                        // settings picker. fillSelectedValues splits the settings picker's saved
                        // JSON into selectedList and unSelectedList.
                        data.put("TITLE", "admp.reports.gpo_select_gpo");
                        data.put("popupId", 164);
                        data.put("popupObjectId", 164);
                        data.put("returnAs", "gpoDetails");
                        data.put("defaultSelObjsTxt", "admp.deleg.hdt_deleg.cre_role.action_name.all_gpos");
            } else {
                        data.put("TITLE", "admp.reports.gpo_reports.select_settings");
                        data.put("popupId", 163);
                        data.put("popupObjectId", 163);
                        data.put("returnAs", "gpoSettingDetails");
                    }
                } else if (reportId == 520 || reportId == 528) {
                    // Report 528 leaves out the all-GPOs default text. fillSelectedValues rebuilds
                    // its saved selection from DISTINGUISHED_NAME and INPUT_NAME.
                    data.put("TITLE", "admp.reports.gpo_reports.version_comparison.reportinput.select_gpos");
                    data.put("popupId", 164);
                    data.put("popupObjectId", 164);
                    data.put("returnAs", "selectedGPOs");
                    if (reportId != 528) {
                    data.put("defaultSelObjsTxt", "admp.deleg.hdt_deleg.cre_role.action_name.all_gpos");
                    }
                } else if (reportId == 522 || reportId == AllGPOLinksReportListener.REPORT_ID) {
                    // Both ids share an OU or site picker with object ids 5 and 210. For the same
                    // two reports, fillSelectedValues with a JSONObject creates buckets "5" and
                    // "210" to receive the stored ids.
                    data.put("TITLE", "admp.reports.gpo_reports.select_ou_site");
                    data.put("popupId", 159);
                    data.put("popupObjectId", new JSONArray("[5,210]"));
                    data.put("returnAs", "ouSitesList");
                    data.put("defaultSelObjsTxt", "admp.reports.gpo_reports.all_ous_sites");
                } else if (reportId == 523) {
                    data.put("TITLE", "admp.reports.gpo_select_gpo");
                    data.put("popupId", 164);
                    data.put("popupObjectId", 164);
                    data.put("returnAs", "selectedGPOs");
                    data.put("defaultSelObjsTxt", "admp.deleg.hdt_deleg.cre_role.action_name.all_gpos");
                } else if (reportId == 525) {
                    data.put("TITLE", "admp.reports.gpo_reports.select_gpos_to_compare");
                    data.put("popupId", 164);
                    data.put("popupObjectId", 164);
                    data.put("returnAs", "selectedGPOs");
                } else if (reportId == 521 || reportId == 526) {
                    if (priority == 2) {
                        // Priority 2 is the computer picker and any other priority the user
                        // picker; only report 526 allows clearing either one.
                        data.put("TITLE", "reports.shares_report.select_computer");
                        data.put("popupId", 165);
                        data.put("popupObjectId", 82);
                        data.put("returnAs", "selectedComputer");
                        if(reportId==526){
                            data.put("allowClear", true);
                        }
                    } else {
                        data.put("TITLE", "reports.select_user.select_user");
                        data.put("popupId", 135);
                        data.put("popupObjectId", 10);
                        data.put("returnAs", "selectedUser");
                        if(reportId==526){
                            data.put("allowClear", true);
                        }
                    }
                } else if (reportId == 16) {
                    // This picker's saved list goes through getEmptyAttrsAsJSONObject, the one
                    // spot in the HashMap form of fillSelectedValues that reads the resource
                    // bundle.
                    data.put("TITLE", "admp.reports.user_reports.empty_attribs.reportinput.empty_attribute_list");
                    data.put("popupId", 255);
                    data.put("popupObjectId", 253);
                    data.put("returnAs", "emptyAttributeList");
                } else if (reportId == 803) {
                    // The trustees chosen here are stored as objectType:id keys and are grouped by
                    // object type when getMultipleInputsAsJSONObject reads them back.
                    data.put("TITLE", "reports.permission_folders.select_accounts");
                    data.put("popupId", 94);
                    data.put("popupObjectId", new JSONArray("[10,84,104]"));
                    data.put("returnAs", "trusteesList");
                } else if (reportId == 953 || reportId == 302 || reportId == 952) {
                    // Reports 953, 302 and 952 share this picker. As with 803, their saved
                    // trustees are grouped by object type, and 302 also nests a refine-result.
                    data.put("TITLE", "reports.permission_folders.select_accounts");
                    data.put("popupId", 88);
                    data.put("popupObjectId", new JSONArray("[10,84]"));
                    data.put("returnAs", "trusteesList");
                    if (reportId == 302) {
                        JSONObject refineResultComponent = new JSONObject().put("name", "refine-result");
                        JSONObject rRdata = getComponentSpecificData(reportId, REFINE_RESULT, priority);
                        refineResultComponent.put("data", rRdata);
                        data.put("refineResult", refineResultComponent);
                    }
                } else if (reportId == 6052) {
                    // Report 6052 has four object selectors, at PRIORITY_ID 2, 3, 10 and 11; any
                    // other priority gets only componentId.
                    if (priority == 2) {
                        data.put("TITLE", "jsp.search_main_page.choose_object_from_active_directory");
                        data.put("popupId", 250);
                        data.put("popupObjectId", 250);
                        data.put("returnAs", "objectFromAD");
                    } else if (priority == 3) {
                        data.put("TITLE", "jsp.search_main_page.choose_the_user_group_or_computer");
                        data.put("popupId", 270);
                        data.put("popupObjectId", 270);
                        data.put("returnAs", "trusteesList");
                        data.put("defaultSelObjsTxt", "jsp.search_main_page.any_security_principal");
                        JSONArray filterValues = new JSONArray();
                        JSONObject filterValue = new JSONObject();
                        filterValue.put("value", "");
                        filterValue.put("label", "admp.common.text.all");
                        filterValues.put(filterValue);
                        filterValue = new JSONObject();
                        filterValue.put("value", "users");
                        filterValue.put("label", "admp.common.text.users");
                        filterValues.put(filterValue);
                        filterValue = new JSONObject();
                        filterValue.put("value", "groups");
                        filterValue.put("label", "admp.common.text.groups");
                        filterValues.put(filterValue);
                        filterValue = new JSONObject();
                        filterValue.put("value", "computers");
                        filterValue.put("label", "admp.common.text.computers");
                        filterValues.put(filterValue);
                        data.put("filterValues", filterValues);
                    } else if (priority == 10) {
                        data.put("TITLE", "admp.security_delegation.view_roles.select_users_groups_computers");
                        data.put("popupId", 271);
                        data.put("popupObjectId", 270);
                        data.put("returnAs", "trusteesList");
                        // The filter list for priority 10 is built the same way as the one for
                        // priority 3: all, users, groups and computers.
                        JSONArray filterValues = new JSONArray();
                        JSONObject filterValue = new JSONObject();
                        filterValue.put("value", "");
                        filterValue.put("label", "admp.common.text.all");
                        filterValues.put(filterValue);
                        filterValue = new JSONObject();
                        filterValue.put("value", "users");
                        filterValue.put("label", "admp.common.text.users");
                        filterValues.put(filterValue);
                        filterValue = new JSONObject();
                        filterValue.put("value", "groups");
                        filterValue.put("label", "admp.common.text.groups");
                        filterValues.put(filterValue);
                        filterValue = new JSONObject();
                        filterValue.put("value", "computers");
                        filterValue.put("label", "admp.common.text.computers");
                        filterValues.put(filterValue);
                        data.put("filterValues", filterValues);
                    } else if (priority == 11) {
                        data.put("TITLE", "jsp.select_ad_objects.select_active_directory_objects");
                        data.put("popupId", 276);
                        data.put("popupObjectId", 5);
                        data.put("returnAs", "ouList");
                    }
                } else if (reportId == 532) {
                    // Report 532 shares its return key and object ids with 522 but uses popup 168
                    // and a different default text key.
                    data.put("TITLE", "admp.reports.gpo_reports.select_ou_site");
                    data.put("popupId", 168);
                    data.put("popupObjectId", new JSONArray("[5,210]"));
                    data.put("returnAs", "ouSitesList");
                    data.put("defaultSelObjsTxt", "admp.admin.custom_settgs.naming_formt.attribvalue_select");
                }
            } else if(componentId == GPO_MODELING){
                // The modeling component needs only its return key, and neither fillSelectedValues
                // form has a branch for it.
                data.put("returnAs", "gpoModelingInputDetails");
            } else if(componentId == FOLDER_SELECTION){
                // These are two separate checks rather than an else, but the report sets do not
                // overlap, so at most one runs. 801 and 803 return path, and 957 returns pathList;
                // these are the keys fillSelectedValues reads.
                if(reportId == 801 || reportId == 803){
                    data.put("TITLE", "reports.permission_folders.check_folders_in");
                    data.put("popupId", 86);
                    data.put("popupObjectId", 10);
                    data.put("reportId",reportId);
                    data.put("returnAs", "path");
                    data.put("HELP_TEXT", "reports.permission_folders.example_ember");
                }
                if(reportId == 957){
                    data.put("TITLE", "reports.share_aces.select_share_path");
                    data.put("popupId", 87);
                    data.put("popupObjectId", 85);
                    data.put("returnAs", "pathList");
                    data.put("HELP_TEXT", "reports.permission_folders.example_ember");
                }
            } else if(componentId == REFINE_RESULT){
                // actionId comes from ClientUtil for the report. The four ids here are exactly the
                // reports that nest a refine-result elsewhere in this method, so a nested one for
                // any other report would carry just componentId.
                if(reportId == 957 || reportId == 951 ||  reportId == 803 || reportId == 302){
                    data.put("TITLE", "admp.auto.create_auto.filter.text.result_filter");
                    data.put("popupId", 250);
                    data.put("actionId", ClientUtil.getActionId(reportId));
                    data.put("popupObjectId", 10);
                    data.put("returnAs", "includeExcludeFilter");
                    if(reportId == 803 || reportId == 302){
                        // Reports 803 and 302 also ask for the single-column layout.
                        data.put("showInSingleColumn", true);
                    }
                }
            } else if(componentId == MULTI_ROW_INPUT_SELECTION) {
                if(reportId == 6052) {
                    // The columns and the row source describe the multi-row permission picker; the
                    // components of each row come from getInputSelectionRow.
                    data.put("TITLE", "jsp.search_main_page.choose_the_permission");
                    data.put("returnAs","selectedPermissions");
                    data.put("showColumns", true);
                    data.put("showClearAll", true);
                    data.put("columns",getMultiRowInputSelectColumns(reportId));
                    data.put("dataSource","report/input/getInputSelectionRow");
                    data.put("dataParams", new JSONObject().put("reportId", reportId));
                }
            } else if(componentId == FOLDER_PERMISSION) {
                if(reportId == 803) {
                    // Builds the folder permission lists for 803: onSelect and onUnSelect maps
                    // from FileServerMgmtUtil, a basic list with an any-control entry placed
                    // first, and an advanced list. The map values must be Hashtables, or the casts
                    // throw and the catch below ends the method.
                    data.put("returnAs","permValue");
                    Map accessMask = FileServerMgmtUtil.getAccessMaskMapping("folder",false);
                    data.put("onSelect", FcJSONUtility.mapToJSONObject((Hashtable)accessMask.get("onSelect")));
                    data.put("onUnSelect", FcJSONUtility.mapToJSONObject((Hashtable)accessMask.get("onUnSelect")));
                    JSONArray basicPermissionsArr = FcJSONUtility.listToJSONArray(FileServerMgmtHandler.getAccessMaskList("folder"));
                    JSONObject anyControl = new JSONObject();
                    // The any-control entry uses ACCESS_MASK 0 and ACTION_ID -1, with empty arrays
                    // for its related masks and flags.
                    anyControl.put("ACCESS_MASK",0);
                    anyControl.put("ACCESS_MASK_STRING", "reports.permission_folders.any_control");
                    anyControl.put("ACTION_ID",-1);
                    anyControl.put("ON_SELECT_ACCESS_MASK",new JSONArray());
                    anyControl.put("ON_UNSELECT_ACCESS_MASK",new JSONArray());
                    anyControl.put("RELATED_INHERITED_FLAG",new JSONArray());
                    JSONArray basicPermissionsArrFin = new JSONArray();
                    // It goes in before the loop copies the folder masks, which makes it index 0
                    // of basicPermissions.
                    basicPermissionsArrFin.put(anyControl);
                    for(int i=0;i<basicPermissionsArr.length();i++) {
                        basicPermissionsArrFin.put(basicPermissionsArr.get(i));
                    }
                    data.put("basicPermissions", basicPermissionsArrFin);
                    data.put("advancedPermissions",FcJSONUtility.listToJSONArray(FileServerMgmtHandler.getAccessMaskList("folder",true)));
                    JSONObject refineResultComponent = new JSONObject().put("name", "refine-result");
                    JSONObject rRdata = getComponentSpecificData(reportId, REFINE_RESULT, priority);
                    refineResultComponent.put("data", rRdata);
                    data.put("refineResult", refineResultComponent);
                }
            }
            else if(componentId == GENERAL_CHECKBOX) {
                // checkboxes is put for every report, as an empty array when neither 520 nor 521
                // matches.
                JSONArray checkbox = new JSONArray();
                if(reportId == 520) {
                    // An empty TITLE still counts as present, so initializeReportVsComponent does
                    // not fall back to the table title for these reports.
                    data.put("TITLE", "");
                    JSONObject rb1 = new JSONObject().put("ID", "showInconsistentGpos").put("LABEL", "admp.reports.gpo_reports.version_comparison.reportinput.show_inconsistent_gpos");
                    checkbox.put(rb1);
                } else if (reportId == 521) {
                    data.put("TITLE", "");
                    JSONObject opt1=(new JSONObject().put("ID", "showComputerSettings").put("LABEL", "admp.reports.gpo_reports.display_computer_settings"));
                    JSONObject opt2=(new JSONObject().put("ID", "showUserSettings").put("LABEL", "admp.reports.gpo_reports.display_user_settings"));
                    checkbox.put(opt1);
                    checkbox.put(opt2);
                }
                data.put("checkboxes", checkbox);
            }
        } catch(Exception e){ e.printStackTrace(); }
        // Returned even after an exception, holding whatever keys were set before it.
        return data;
    }
    
    /**
     * Column header keys for the multi-row picker. Only 6052 has any; every other report gets an
     * empty array.
     */
    public static JSONArray getMultiRowInputSelectColumns(Integer reportId){
        JSONArray columns = new JSONArray();
        if(reportId == 6052){
            columns.put("usermanagement.set_folder_permissions.permissions");
            columns.put("usermanagement.set_folder_permissions.applies_to");
            columns.put("usermanagement.set_folder_permissions.type");
        }
        return columns;
    }
    
    /**
     * Writes the fixed depth options for the folder level box as a VALUE and a translated LABEL:
     * 0, 5, 10, 20, 50, -1 and CustomLevel, in that order. fillSelectedValues with a JSONObject
     * keeps its own list of the same values, minus CustomLevel, to spot a custom depth.
     */
    public static void getFolderPermissionLevels(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            // The id is read only to require it. A missing or non-integer reportId throws before
            // anything is written, and the reply is then empty.
            params.getInt("reportId");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONArray totalList = new JSONArray();
            JSONObject level = new JSONObject();
            level.put("VALUE", "0");
            level.put("LABEL", rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_parent_level"));
            totalList.put(level);
            level = new JSONObject();
            level.put("VALUE", "5");
            level.put("LABEL", rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_five_levels"));
            totalList.put(level);
            level = new JSONObject();
            level.put("VALUE", "10");
            level.put("LABEL", rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_ten_levels"));
            totalList.put(level);
            level = new JSONObject();
            level.put("VALUE", "20");
            level.put("LABEL", rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_twenty_levels"));
            totalList.put(level);
            level = new JSONObject();
            level.put("VALUE", "50");
            level.put("LABEL", rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_fifty_levels"));
            totalList.put(level);
            level = new JSONObject();
            level.put("VALUE", "-1");
            level.put("LABEL", rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_all_levels"));
            totalList.put(level);
            level = new JSONObject();
            level.put("VALUE", "CustomLevel");
            level.put("LABEL", rb.getString("admp.reports.ntfs_reports.perm_for_folders.input_custom_level"));
            totalList.put(level);
            JSONObject out = new JSONObject().put("options", totalList);
            out.put("noResultText", rb.getString("usermanagement.user_list.no_results_found_for"));
            // The reply is a single object holding options and the translated no-result text.
            response.getWriter().write(out.toString());
        } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Writes the three components of one row of the 6052 multi-row picker: a permission picker, an
     * applies-to box and an allow or deny box. The last two load their options from
     * getAppliesToList and getAceTypeList.
     */
    public static void getInputSelectionRow(HttpServletRequest request, HttpServletResponse response){
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject params = new JSONObject(request.getParameter("params"));
            // A missing or non-numeric index throws before anything is written, so the caller gets
            // an empty reply.
            int index = Integer.parseInt(request.getParameter("index"));
            // For report 6052, isMgmt must be sent. A missing parameter is null, which makes
            // equalsIgnoreCase below throw, and nothing is written after that.
            String isMgmt = request.getParameter("isMgmt");
            int reportId = params.getInt("reportId");
            JSONArray rowComponents = new JSONArray();
            if(reportId == 6052){
                JSONObject component = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("TITLE", "admp.reports.user_reports.empty_attribs.reportinput.empty_attribute_list");
                data.put("popupId", 275);
                data.put("popupObjectId", 275);
                // schemaGUID starts as the literal string null. getAppliesToList and
                // getAceTypeList both treat any non-empty value as a chosen schema, but
                // getAppliesToList skips its extra schema option for that literal.
                data.put("schemaGUID", "null");
                data.put("returnAs", "selectedPermission");
                data.put("returnAsText", "permissionText");
                component.put("component", "object-selection");
                component.put("data", data);
                // Row entries name their kind under component rather than name, as used in the
                // report component list, and carry a style value.
                component.put("style", "admp-wid-215");
                // Only the first row outside management mode gets the "any permission"
                // placeholder; other rows must pick a permission.
                if(!isMgmt.equalsIgnoreCase("true") && index == 0) {
                    // Both placeholder texts are translated here, unlike the TITLE values in this
                    // row, which stay keys.
                    component.put("defaultSelObjsTxt", rb.getString("jsp.search_main_page.any_permission"));
                }
                else {
                    component.put("defaultSelObjsTxt", rb.getString("usermgmt.setFolderpermissions.SelectPermission"));   
                }
                rowComponents.put(component);
                component = new JSONObject();
                data = new JSONObject();
                data.put("TITLE", "admp.reports.ntfs_reports.perm_for_folders.input_check_perm_upto");
                data.put("searchable", false);
                data.put("returnAs", "appliesTo");
                data.put("returnAsText", "appliesToText");
                data.put("dataSource", "report/input/getAppliesToList");
                data.put("dataParams", new JSONObject().put("reportId", reportId).put("schemaGUID", "null"));
                component.put("component", "searchable-select-box");
                component.put("data", data);
                component.put("style", "admp-wid-215");
                rowComponents.put(component);
                component = new JSONObject();
                data = new JSONObject();
                data.put("TITLE", "admp.reports.ntfs_reports.perm_for_folders.input_check_perm_upto");
                data.put("searchable", false);
                data.put("returnAs", "aceType");
                data.put("returnAsText", "aceTypeText");
                data.put("dataSource", "report/input/getAceTypeList");
                data.put("dataParams", new JSONObject().put("reportId", reportId).put("schemaGUID", "null"));
                component.put("component", "searchable-select-box");
                component.put("data", data);
                component.put("style", "admp-wid-90");
                rowComponents.put(component);
            }
            // Reports other than 6052 get an empty dataRow array.
            JSONObject out = new JSONObject().put("dataRow", rowComponents);
            response.getWriter().write(out.toString());
        } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Writes the inheritance scope options for a permission row. Example: schemaGUID g1 with
     * schemaGUIDText T for report 6052 gives the VALUEs 0, 2, 10 and g1, with selectedValue g1.
     * With no schemaGUID, only -1 is offered, and it is selected.
     */
    public static void getAppliesToList(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            response.setContentType("application/json");
            int reportId = params.getInt("reportId");
            JSONArray totalList = new JSONArray();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String schemaGUID = "null";
            String schemaGUIDText;
            String selectedValue = "-1";
            JSONObject out = new JSONObject().put("options", totalList);
            // Without a schema GUID only a placeholder option with value -1 is offered; with one,
            // the three inheritance scopes are offered.
            if(params.has("schemaGUID") && !params.getString("schemaGUID").equals("")) {
                schemaGUID = params.getString("schemaGUID");
                // The label falls back to the string null when schemaGUIDText is missing.
                schemaGUIDText = (params.has("schemaGUIDText"))? params.getString("schemaGUIDText") : "null";
                JSONObject level = new JSONObject();
                level.put("VALUE", "0");
                level.put("LABEL", rb.getString("client.model.template_bean.thisobjectonly"));
                totalList.put(level);
                level = new JSONObject();
                level.put("VALUE", "2");
                level.put("LABEL", rb.getString("client.model.template_bean.thisobjectandallchildobjects"));
                totalList.put(level);
                level = new JSONObject();
                level.put("VALUE", "10");
                level.put("LABEL", rb.getString("client.model.template_bean.childobjectonly"));
                totalList.put(level);
                // Report 6052 also lists the chosen schema object as its own option and selects
                // it.
                if(reportId == 6052 && !schemaGUID.equals("null")){
                    selectedValue = schemaGUID;
                    level = new JSONObject();
                    level.put("VALUE", schemaGUID);
                    level.put("LABEL", schemaGUIDText);
                    totalList.put(level);
                }
            } else {
                // selectedValue is set only here and, for 6052 with a real GUID, after the
                // branches. The literal null GUID therefore gets the three scopes with no
                // selectedValue key.
                out.put("selectedValue", selectedValue);
                JSONObject level = new JSONObject();
                level.put("VALUE", "-1");
                level.put("LABEL", rb.getString("admp.common.text.select_option"));
                totalList.put(level);
            }
            out.put("noResultText", rb.getString("usermanagement.user_list.no_results_found_for"));
            if(reportId == 6052 && !schemaGUID.equalsIgnoreCase("null")){
                out.put("selectedValue", schemaGUID);
            }
            response.getWriter().write(out.toString());
        } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Same shape as getAppliesToList. A non-empty schemaGUID, the literal null included, gives
     * allow 0 and deny 1 with no selectedValue; otherwise only the -1 placeholder is offered and
     * selected.
     */
    public static void getAceTypeList(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            // Read only to require reportId, as in getFolderPermissionLevels.
            params.getInt("reportId");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONArray totalList = new JSONArray();
            String selectedValue = "-1";
            JSONObject out = new JSONObject().put("options", totalList);
            if(params.has("schemaGUID") && !params.getString("schemaGUID").equals("")) {
                JSONObject level = new JSONObject();
                level.put("VALUE", "0");
                level.put("LABEL", rb.getString("jspf.search_permission_configuration.allow"));
                totalList.put(level);
                level = new JSONObject();
                level.put("VALUE", "1");
                level.put("LABEL", rb.getString("jspf.search_permission_configuration.deny"));
                totalList.put(level);
            } else {
                out.put("selectedValue", selectedValue);
                JSONObject level = new JSONObject();
                level.put("VALUE", "-1");
                level.put("LABEL", rb.getString("admp.common.text.select_option"));
                totalList.put(level);
            }
            out.put("noResultText", rb.getString("usermanagement.user_list.no_results_found_for"));
            response.getWriter().write(out.toString());
        } catch(Exception e) { e.printStackTrace(); }
    }

    
    /**
     * Lists every column the attribute handler gives for the report, each with the attribute id as
     * VALUE, a translated LABEL and the LDAP name as SUBTEXT. The chosen VALUE comes back as
     * attrId for reports 35 and 215.
     */
    public static void getAttributeList(HttpServletRequest request, HttpServletResponse response) {
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));
            response.setContentType("application/json");
            Integer reportId = params.getInt("reportId");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The trailing arguments are passed to the handler as they stand.
            ArrayList columnList = ReportAttributeHandler.getInstance().getTotalColumn(reportId, null, -1, -1, true);
            JSONArray tempTotalList = FcJSONUtility.listToJSONArray(columnList);
            JSONArray totalList = new JSONArray();
            for(int i=0; i<tempTotalList.length(); i++) {
                JSONObject tempAttrib = tempTotalList.getJSONObject(i);
                JSONObject attrib = new JSONObject();
                attrib.put("VALUE", tempAttrib.get("ATTRIB_ID"));
                // Each ATTRIB_DISP_NAME must be a string key. One that is missing makes getString
                // throw, and the whole list is lost.
                attrib.put("LABEL", rb.getString(tempAttrib.getString("ATTRIB_DISP_NAME")));
                attrib.put("SUBTEXT", tempAttrib.get("ATTRIB_LDAP_NAME"));
                totalList.put(attrib);
            }
            JSONObject responseObj = (new JSONObject()).put("options", totalList);
            responseObj.put("noResultText", rb.getString("usermanagement.user_list.no_results_found_for"));
            PrintWriter out = response.getWriter();
            // println adds a line break after the JSON, and flush pushes the text out before the
            // method returns.
            out.println(responseObj.toString());
            out.flush();
        }catch(Exception e){e.printStackTrace();}
    }
    
    /**
     * Lists the session's authorised accounts whose iamAppId equals the requested one, each with
     * WaadDomainId as VALUE and the account name as LABEL. The order follows the Hashtable's key
     * enumeration, which is not sorted.
     */
    public static void getIAMAppAccounts(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            params.getInt("reportId");
            int iAMAppId = params.getInt("iAMAppId");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject out = new JSONObject();
            HttpSession session = request.getSession();
            // Both session attributes must be set. Without the auth object, the call below throws
            // and nothing is written.
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Hashtable iamAccountVsDetails = authObject.getAuthorizedIamAppAccountDetails();
            Enumeration e = iamAccountVsDetails.keys();
            JSONArray waadAccList = new JSONArray();
            while(e.hasMoreElements()) {
                String iamAccount = (String)e.nextElement();
                Hashtable iamAccountDetails = (Hashtable)iamAccountVsDetails.get(iamAccount);
                // Only accounts that have a selected WAAD account and the requested IAM app id are
                // listed.
                if((boolean)iamAccountDetails.get("isWaadAccountSelected") && (int)iamAccountDetails.get("iamAppId")==iAMAppId){
                    // A details table missing either of the two checked keys throws when the value
                    // is unboxed, which ends the reply.
                    JSONObject props = new JSONObject();
                    props.put("VALUE", iamAccountDetails.get("WaadDomainId"));
                    props.put("LABEL", iamAccount);
                    waadAccList.put(props);
                }
            }
            // With no account, a message is sent instead of options: a configuration hint, or for
            // a non-admin login without the app's action permission a not-authorised text.
            if(waadAccList.length() == 0){
                // For ids 2 and 3, the message starts as a configuration hint and is replaced only
                // for a non-admin login that lacks the app's action.
                if(iAMAppId == 2){
                    out.put("noOptionMessage", rb.getString("admp.reports.waad.click_to_config_gapps_acc"));
                    if(!loginId.equals(DelegationUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.GSUITE_ACTION_ID)){
                        out.put("noOptionMessage", rb.getString("admp.delegation.no_gapps_permission"));
                    }
                } else if(iAMAppId == 3){
                    out.put("noOptionMessage", rb.getString("admp.reports.waad.click_to_config_o365_acc"));
                    if(!loginId.equals(DelegationUtil.ADMIN_LOGIN_ID) && !ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.O365_ACTION_ID)){
                        out.put("noOptionMessage", rb.getString("admp.mgmt.o365.error.not_authorised_user"));
                    }
                }
            } else {
                // Any other iAMAppId with no accounts gets an empty object, with neither options
                // nor a message.
                out.put("options", waadAccList);
            }
            response.getWriter().write(out.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes fixed option pairs per report: 16 gets match All or Any, 103 gets group type or scope
     * depending on infoType, 36 gets users with or without, and 8 gets permitted or denied logon
     * hours. Any other report gets an empty options array.
     */
    public static void getOptions(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            int reportId = params.getInt("reportId");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject out = new JSONObject();
            JSONArray optArray = new JSONArray();
            // options is put before the branches fill optArray. The reply still shows the filled
            // list, because the object holds that same array.
            out.put("options", optArray);
            if(reportId == 16) {
                JSONObject opt;
                opt = (new JSONObject()).put("VALUE", "All").put("LABEL", rb.getString("admp.reports.user_reports.empty_attribs.reportinputtxt.match_all"));
                optArray.put(opt);
                opt = (new JSONObject()).put("VALUE", "Any").put("LABEL", rb.getString("admp.reports.user_reports.empty_attribs.reportinputtxt.match_any"));
                optArray.put(opt);
            }  else if(reportId == 103) {
                // infoType is required for 103. A value other than grouptype or groupscope leaves
                // options empty.
                String infoType = params.getString("infoType");
                JSONObject opt;
                if(infoType.equalsIgnoreCase("grouptype")){
                    opt = (new JSONObject()).put("VALUE", "Security").put("LABEL", rb.getString("admp.reports.group_reports.group_scopes.security"));
                    optArray.put(opt);
                    opt = (new JSONObject()).put("VALUE", "Distribution").put("LABEL", rb.getString("admp.reports.group_reports.group_scopes.distribution"));
                    optArray.put(opt);
                } else if(infoType.equalsIgnoreCase("groupscope")){
                    opt = (new JSONObject()).put("VALUE", "Global").put("LABEL", rb.getString("admp.reports.group_reports.group_scopes.global"));
                    optArray.put(opt);
                    opt = (new JSONObject()).put("VALUE", "Domain Local").put("LABEL", rb.getString("admp.reports.group_reports.group_scopes.domain_local"));
                    optArray.put(opt);
                    opt = (new JSONObject()).put("VALUE", "Universal").put("LABEL", rb.getString("admp.reports.group_reports.group_scopes.universal"));
                    optArray.put(opt);
                }
            } else if(reportId == 36){
                JSONObject opt;
                opt = (new JSONObject()).put("VALUE", "1").put("LABEL", rb.getString("reports.photo_report.input_text.users_with"));
                optArray.put(opt);
                opt = (new JSONObject()).put("VALUE", "0").put("LABEL", rb.getString("reports.photo_report.input_text.users_without"));
                optArray.put(opt);
            } else if(reportId == 8) {
                JSONObject opt;
                opt = (new JSONObject()).put("VALUE", "1").put("LABEL", rb.getString("reports.logon_hours.input_heading.logon_permitted_hours"));
                optArray.put(opt);
                opt = (new JSONObject()).put("VALUE", "0").put("LABEL", rb.getString("reports.logon_hours.input_heading.logon_denied_hours"));
                optArray.put(opt);
            }
            response.setContentType("application/json");
            PrintWriter output = response.getWriter();
            output.println(out.toString());
            output.flush();
        } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Writes the object type picker data for an advanced report. It covers the object ids
     * configured for the CVC id, each type's attribute categories and attributes, its custom and
     * mandatory attributes, every filter definition, and each type's include and exclude filter
     * ids.
     */
    public static void getObjectTypeDetails(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            response.setContentType("application/json");
            int reportId = params.getInt("reportId");
            // Report 40 reads the configuration with CVC_ID 1; every other report reads CVC_ID 0.
            Long cvcId = 0L;
            if(reportId == 40) {
                cvcId = 1L;
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject inputParams = new JSONObject();
            ArrayList objectIds = new ArrayList();
            // The OBJECT_ID values are gathered in table order. They serve as the IN list of the
            // attribute query, as OBJECT_TYPES_COMPONENT, and as the loop order for availFilters.
            DataObject configDO = (DataObject) CommonUtil.getPersistence().get("CVCObjectTypes", new Criteria(Column.getColumn("CVCObjectTypes", "CVC_ID"), cvcId, 0));
            Iterator columnConfigIterator = configDO.getRows("CVCObjectTypes");
            while(columnConfigIterator.hasNext()) {
                Row columnCustomConfig = (Row) columnConfigIterator.next();
                objectIds.add(columnCustomConfig.get("OBJECT_ID"));
            }
            JSONObject objectDetails = new JSONObject();
            JSONObject availableCols = new JSONObject();
            JSONObject customCols = new JSONObject();
            JSONObject mandatoryCols = new JSONObject();
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeCategories", "MODULE_NAME"), "Reports", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPObjects", "OBJECT_ID"), objectIds.toArray(), 8));
            // The AttributeCategories personality fills one DataObject with the rows of the four
            // tables read below. The two sorts put categories, and the attributes within each, in
            // PRIORITY order.
            SelectQuery sq = QueryConstructor.getForPersonality("AttributeCategories", criteria);
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeCategories", "PRIORITY"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeMappings", "PRIORITY"), true));
            DataObject columnsDO = (DataObject) CommonUtil.getPersistence().get(sq);
            Iterator objectIterator = columnsDO.getRows("ADMPObjects");
            while(objectIterator.hasNext()) {
                Row objectRow = (Row) objectIterator.next();
                Integer objectId = (Integer) objectRow.get("OBJECT_ID");
                String objectName = rb.getString((String) objectRow.get("OBJECT_DISP_NAME"));
                // Every per-type map in the reply is keyed by the object id as a decimal string,
                // for example "5" for id 5.
                objectDetails.put(Integer.toString(objectId.intValue()), objectName);
                JSONObject columnDetails = new JSONObject();
                Iterator it = columnsDO.getRows("ADSMAttributeCategories", new Criteria(Column.getColumn("ADSMAttributeCategories", "OBJECT_ID"), objectId, 0));
                JSONArray attribGroupMapList = new JSONArray();
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    Integer categoryId = (Integer) row.get("CATEGORY_ID");
                    JSONObject attribGroupMap = new JSONObject();
                    attribGroupMap.put("CATEGORY_ID", categoryId);
                    attribGroupMap.put("CATEGORY_NAME", rb.getString((String) row.get("CATEGORY_NAME")));
                    JSONArray attribMapList = new JSONArray();
                    for(Iterator attribIterator = columnsDO.getRows("ADSMAttributeMappings", new Criteria(Column.getColumn("ADSMAttributeMappings", "CATEGORY_ID"), categoryId, 0)); attribIterator.hasNext();) {
                        Row attribRow = (Row) attribIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        JSONObject attribMap = new JSONObject();
                        // Attributes 3037 and 3043 are always left out, and 1256 is left out only
                        // for report 40.
                        if(!attribId.equals(3037) && !attribId.equals(3043) && (!(reportId == 40) || !attribId.equals(1256))) {
                            // Only attributes that pass the check get an entry; their category
                            // stays in the list even when all of its attributes are left out.
                            attribMap.put("ATTRIB_ID", attribId);
                            // If the result holds no details row for an attribute, the get calls
                            // on attribDetailsRow fail and the whole reply is lost.
                            Row attribDetailsRow = columnsDO.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0));
                            attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                            attribMap.put("ATTRIB_DISP_NAME", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
                            attribMapList.put(attribMap);
                        }
                    }
                    attribGroupMap.put("attribMapList", attribMapList);
                    attribGroupMapList.put(attribGroupMap);
                }
                columnDetails.put("attribGroupMapList", attribGroupMapList);
                availableCols.put(Integer.toString(objectId.intValue()), columnDetails);
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                // customCols comes from CustomAttribUtil for the object class, not from the query
                // above.
                customCols.put(Integer.toString(objectId.intValue()), FcJSONUtility.listToJSONArray(CustomAttribUtil.getCustomAttribForReport(objectClass)));
                JSONArray attribIds = new JSONArray();
                // Mandatory attributes are read for report 602 whatever report was asked for.
                Criteria crit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "REPORT_ID"), 602, 0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "UI", 0));
                crit = crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectId, 0));
                DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", crit);
                it = dataObj.getRows("ADMPReportsMandatoryAttributes");
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    attribIds.put(r.get("ATTRIB_ID"));
                }
                mandatoryCols.put(Integer.toString(objectId.intValue()), attribIds);
            }
            // FcJSONUtility turns the id list into OBJECT_TYPES_COMPONENT, the same key
            // getComponentSpecificData fills with a fixed id for the reports that hide the
            // selection.
            inputParams.put("OBJECT_TYPES_COMPONENT", FcJSONUtility.listToJSONArray(objectIds));
            inputParams.put("objectDetails", objectDetails);
            inputParams.put("availableCols", availableCols);
            inputParams.put("customCols", customCols);
            inputParams.put("mandatoryCols", mandatoryCols);
            JSONObject filterDetails = new JSONObject();
            // Every filter definition is sent, not just those for the configured types;
            // availFilters below tells which ids each type may use.
            DataObject filterDataObj = (DataObject) CommonUtil.getPersistence().get("ADSMFilterDetails", (Criteria)null);
            for(Iterator filterIterator = filterDataObj.getRows("ADSMFilterDetails"); filterIterator.hasNext();) {
                Row filterRow = (Row) filterIterator.next();
                Long filterId = (Long) filterRow.get("FILTER_ID");
                JSONObject filterObj = new JSONObject();
                filterObj.put("FILER_ID", filterId);
                filterObj.put("FILTER_NAME", rb.getString((String) filterRow.get("FILTER_NAME")));
                filterObj.put("CRITERIA_FLAG", (Long) filterRow.get("CRITERIA_FLAG"));
                filterObj.put("IS_LOGICAL_FILTER", (Boolean) filterRow.get("IS_LOGICAL_FILTER"));
                // filterDetails is keyed by the filter id as a decimal string.
                filterDetails.put(Long.toString(filterId.longValue()), filterObj);
            }
            inputParams.put("filterDetails", filterDetails);
            JSONObject availFilters = new JSONObject();
            configDO = (DataObject) CommonUtil.getPersistence().get("CVCFilterConfigValues", new Criteria(Column.getColumn("CVCFilterConfigValues", "CVC_ID"), cvcId, 0));
            // Every configured object id gets an entry, with empty INCLUDE and EXCLUDE arrays when
            // it has no config rows.
            for(int k = 0; k < objectIds.size(); k++) {
                Integer objectId = (Integer) objectIds.get(k);
                Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigValues", "OBJECT_ID"), objectId, 0);
                Iterator filterConig = configDO.getRows("CVCFilterConfigValues", crit);
                JSONObject typeVsFilters = new JSONObject();
                JSONArray excludeFilters = new JSONArray();
                JSONArray includeFilters = new JSONArray();
                // Collects the include and exclude filter ids configured for this object type; any
                // GROUP_TYPE other than EXCLUDE counts as include.
                do {
                    if(!filterConig.hasNext())
                        break;
                    Row filtersRow = (Row) filterConig.next();
                    String groupType = (String) filtersRow.get("GROUP_TYPE");
                    if(groupType.equalsIgnoreCase("EXCLUDE"))
                        excludeFilters.put((Long) filtersRow.get("FILTER_ID"));
                    else
                        includeFilters.put((Long) filtersRow.get("FILTER_ID"));
                } while(true);
                typeVsFilters.put("EXCLUDE", excludeFilters);
                typeVsFilters.put("INCLUDE", includeFilters);
                availFilters.put(Integer.toString(objectId.intValue()), typeVsFilters);
            }

            inputParams.put("availFilters", availFilters);
            boolean isAddCustomAttributeLinkAuthorized = false;
            // The add-custom-attribute flag follows whether the request's login has access to the
            // LDAP attributes admin tab.
            if(ClientUtil.checkAuthorization(request, DelegationUtil.ADMINTAB.LDAP_ATTRIBUTES.getValue())){
                isAddCustomAttributeLinkAuthorized = true;
            }
            inputParams.put("isAddCustomAttributeLinkAuthorized", isAddCustomAttributeLinkAuthorized);
            response.getWriter().write(inputParams.toString());
        } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Writes the same kind of picker data as getObjectTypeDetails, but for the object types of a
     * custom report. It adds filter inputs, selected and default columns, the report's action id,
     * and the match criteria lists offered for each filter column.
     */
    public static void getObjectTypeDetailsForADSearch(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject params = new JSONObject(request.getParameter("params"));
            response.setContentType("application/json");
            int reportId = params.getInt("reportId");
            // The report's details row supplies ACTION_ID near the end. If the row is missing,
            // that read fails and nothing is written.
            Row reportRow = ReportHandler.getReportDetailsRow(Integer.valueOf(reportId));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // The login's search defaults supply both the default filter columns and the default
            // selected columns, each keyed by object id.
            JSONObject defaultSettings = CustomReportHandler.getSearchDefaultDetails(loginId);
            JSONObject defaultColumnList = defaultSettings.getJSONObject("defaultColumnList");
            JSONObject defaultfilterColumnList = defaultSettings.getJSONObject("defaultfilterColumnList");
            JSONObject inputParams = new JSONObject();
            // Object ids come from the custom report instead of the CVC tables, and, unlike
            // getObjectTypeDetails, no attribute is left out here.
            ArrayList objectIds = CustomReportUtil.getObjectIds(reportId);
            JSONObject objectDetails = new JSONObject();
            JSONObject filterInputs = new JSONObject();
            JSONObject availableCols = new JSONObject();
            JSONObject customCols = new JSONObject();
            JSONObject mandatoryCols = new JSONObject();
            JSONObject selectedCols = new JSONObject();
            JSONObject defaultSearchSelectedCols = new JSONObject();
            JSONObject filterObj = new JSONObject();
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeCategories", "MODULE_NAME"), "Reports", 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPObjects", "OBJECT_ID"), objectIds.toArray(), 8));
            SelectQuery sq = QueryConstructor.getForPersonality("AttributeCategories", criteria);
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeCategories", "PRIORITY"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeMappings", "PRIORITY"), true));
            DataObject columnsDO = (DataObject) CommonUtil.getPersistence().get(sq);
            Iterator objectIterator = columnsDO.getRows("ADMPObjects");
            while(objectIterator.hasNext()) {
                Row objectRow = (Row) objectIterator.next();
                Integer objectId = (Integer) objectRow.get("OBJECT_ID");
                String objectName = rb.getString((String) objectRow.get("OBJECT_DISP_NAME"));
                objectDetails.put(Integer.toString(objectId.intValue()), objectName);
                ArrayList filterList = new ArrayList();
                // Every object type of the report must have an entry in the default filter
                // columns, or getJSONArray throws.
                ArrayList defaultFilter = (ArrayList) defaultfilterColumnList.getJSONArray(String.valueOf(objectId)).toList();
                // filterList goes into getColumnFilterInputs and is stored under filterObj only
                // afterwards. org.json copies a Collection into a new JSONArray when it is put, so
                // entries added after the put would not reach attributes.options or the match
                // criteria.
                filterInputs.put(Integer.toString(objectId.intValue()), CustomReportHandler.getColumnFilterInputs(objectId, defaultFilter, filterList, rb));
                filterObj.put(Integer.toString(objectId.intValue()), filterList);
                JSONObject columnDetails = new JSONObject();
                Iterator it = columnsDO.getRows("ADSMAttributeCategories", new Criteria(Column.getColumn("ADSMAttributeCategories", "OBJECT_ID"), objectId, 0));
                JSONArray attribGroupMapList = new JSONArray();
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    Integer categoryId = (Integer) row.get("CATEGORY_ID");
                    JSONObject attribGroupMap = new JSONObject();
                    attribGroupMap.put("CATEGORY_ID", categoryId);
                    attribGroupMap.put("CATEGORY_NAME", rb.getString((String) row.get("CATEGORY_NAME")));
                    JSONArray attribMapList = new JSONArray();
                    for(Iterator attribIterator = columnsDO.getRows("ADSMAttributeMappings", new Criteria(Column.getColumn("ADSMAttributeMappings", "CATEGORY_ID"), categoryId, 0)); attribIterator.hasNext();) {
                        Row attribRow = (Row) attribIterator.next();
                        Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
                        JSONObject attribMap = new JSONObject();
                        attribMap.put("ATTRIB_ID", attribId);
                        Row attribDetailsRow = columnsDO.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0));
                        attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
                        attribMap.put("ATTRIB_DISP_NAME", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
                        attribMapList.put(attribMap);
                    }
                    attribGroupMap.put("attribMapList", attribMapList);
                    attribGroupMapList.put(attribGroupMap);
                }
                columnDetails.put("attribGroupMapList", attribGroupMapList);
                availableCols.put(Integer.toString(objectId.intValue()), columnDetails);
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                customCols.put(Integer.toString(objectId.intValue()), FcJSONUtility.listToJSONArray(CustomAttribUtil.getCustomAttribForReport(objectClass)));
                JSONArray attribIds = new JSONArray();
                Criteria crit = new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "REPORT_ID"), 602, 0);
                crit = crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "TYPE"), "UI", 0));
                crit = crit.and(new Criteria(Column.getColumn("ADMPReportsMandatoryAttributes", "OBJECT_ID"), objectId, 0));
                DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("ADMPReportsMandatoryAttributes", crit);
                it = dataObj.getRows("ADMPReportsMandatoryAttributes");
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    attribIds.put(r.get("ATTRIB_ID"));
                }
                mandatoryCols.put(Integer.toString(objectId.intValue()), attribIds);
                ArrayList selectedAttribs = ReportAttributeHandler.getInstance().getTotalAttributesList(Integer.valueOf(reportId), loginId, DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass());
                // Selected columns fall back in turn from the login's own choice, to the report
                // default, to the custom report attribute ids.
                if (selectedAttribs.isEmpty()) {
                    selectedAttribs = ReportAttributeHandler.getInstance().getTotalAttributesList(Integer.valueOf(reportId), DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass());
                }
                if(selectedAttribs.isEmpty()) {
                    selectedAttribs = CustomReportUtil.getAttributeIds(reportId, objectId);
                }
                selectedCols.put(Integer.toString(objectId.intValue()), FcJSONUtility.listToJSONArray(selectedAttribs));
                // defaultColumnList also needs an entry for every object id, or getJSONArray
                // throws.
                defaultSearchSelectedCols.put(Integer.toString(objectId.intValue()), defaultColumnList.getJSONArray(String.valueOf(objectId)));
            }
            // params must hold an objects array, which is echoed back as selectedObjs.
            inputParams.put("selectedObjs", params.getJSONArray("objects"));
            inputParams.put("OBJECT_TYPES_COMPONENT", FcJSONUtility.listToJSONArray(objectIds));
            inputParams.put("objectDetails", objectDetails);
            inputParams.put("filterDetails", filterInputs);
            inputParams.put("availableCols", availableCols);
            inputParams.put("customCols", customCols);
            inputParams.put("mandatoryCols", mandatoryCols);
            inputParams.put("selectedCols", selectedCols);
            inputParams.put("defaultSearchSelectedCols", defaultSearchSelectedCols);
            inputParams.put("actionId", (Long) reportRow.get("ACTION_ID"));
            JSONObject matchCriteria = new JSONObject();
            // Criteria are built for object ids 1 to 4 only; filterObj must hold a list under each
            // of these ids or getJSONArray throws and the whole response is dropped.
            getFilterMatchCriteriaForADSearch(rb, 1, filterObj, matchCriteria);
            getFilterMatchCriteriaForADSearch(rb, 2, filterObj, matchCriteria);
            getFilterMatchCriteriaForADSearch(rb, 3, filterObj, matchCriteria);
            getFilterMatchCriteriaForADSearch(rb, 4, filterObj, matchCriteria);
            // attributes opens on the translated all label, with the per-type filter lists from
            // filterObj as its options.
            inputParams.put("attributes", new JSONObject().put("selectedValue", rb.getString("admp.search.search_attribute.all")).put("options", filterObj));
            // The match criteria default is read from the admin login's preferences for every
            // user, not from the session's login.
            boolean customMatchCriteria = (boolean) ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "adSearch").getOrDefault("ADSEARCH_CUSTOM_MATCH_CRITERIA", false);
            // Example: with the admin preference set, matchCriteria opens on VALUE 1, is; without
            // it, on VALUE 2, contains.
            if (customMatchCriteria) {
                inputParams.put("matchCriteria", new JSONObject().put("VALUE", 1).put("LABEL", rb.getString("admp.mgmt.fc_layout.component_text.is")));
            } else {
                inputParams.put("matchCriteria", new JSONObject().put("VALUE", 2).put("LABEL", rb.getString("admp.search.search_criteria.contains")));
            }
            inputParams.put("matchCriteriaValues", matchCriteria);
            boolean isAddCustomAttributeLinkAuthorized = false;
            if (ClientUtil.checkAuthorization(request, DelegationUtil.ADMINTAB.LDAP_ATTRIBUTES.getValue())) {
                isAddCustomAttributeLinkAuthorized = true;
            }
            inputParams.put("isAddCustomAttributeLinkAuthorized", isAddCustomAttributeLinkAuthorized);
            response.getWriter().write(inputParams.toString());
        } catch(Exception e) { e.printStackTrace(); }
    }
    
    /**
     * For one object type, adds the match criteria offered for each filter column, keyed by its
     * ATTRIB_COLUMN_NAME. The order is contains as VALUE 2 first, then starts with 6, ends with 7,
     * equals 1 and not equals 3.
     */
    private static void getFilterMatchCriteriaForADSearch(AdventNetResourceBundle rb, int objectId, JSONObject filterList, JSONObject matchCriteria) {
        JSONArray filtersArray = filterList.getJSONArray(String.valueOf(objectId));
        for(int i = 0; i < filtersArray.length(); i++){
            // Each entry must be an object with an ATTRIB_COLUMN_NAME string, or getString throws
            // out of this method.
            JSONObject filter = filtersArray.getJSONObject(i);
            String label = filter.getString("ATTRIB_COLUMN_NAME");
            JSONArray criterias = new JSONArray();
            JSONObject criteria = new JSONObject();
            criteria.put("LABEL", rb.getString("admp.search.search_criteria.contains"));
            criteria.put("VALUE", 2);
            criterias.put(criteria);
            // A column named "All" only gets the contains criterion.
            if(!label.equalsIgnoreCase("All")) {
                criteria = new JSONObject();
                criteria.put("LABEL", rb.getString("admp.search.search_criteria.startswith"));
                criteria.put("VALUE", 6);
                criterias.put(criteria);
                criteria = new JSONObject();
                criteria.put("LABEL", rb.getString("admp.search.search_criteria.endswith"));
                criteria.put("VALUE", 7);
                criterias.put(criteria);
                criteria = new JSONObject();
                criteria.put("LABEL", rb.getString("admp.search.search_criteria.equals"));
                criteria.put("VALUE", 1);
                criterias.put(criteria);
                criteria = new JSONObject();
                criteria.put("LABEL", rb.getString("admp.search.search_criteria.notequals"));
                criteria.put("VALUE", 3);
                criterias.put(criteria);
            }
            // The first object type that has a column of a given name fixes its criteria list;
            // later ones with the same name are ignored.
            if(!matchCriteria.has(label)){
                matchCriteria.put(label, criterias);
            }
        }
    }
    
    /**
     * Writes, for one WAAD domain id, whether dir sync is on, whether a user attribute mapping
     * exists, and which linked domains are delegated to the session's login for the given IAM app.
     */
    public void getDirSyncDetails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        PrintWriter writer = null;
        try{
            String waadDomId = request.getParameter("waadaccid");
            String iamAppId = request.getParameter("iamAppId");
            // Both parameters must be numeric. A missing or bad value throws here, before the
            // writer is taken, so nothing is written.
            Long waadDomainId = Long.parseLong(waadDomId);
            int IAMAppId = Integer.parseInt(iamAppId);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Properties waadAccountProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadDomainId);
            JSONObject jsonObject = new JSONObject();
            // An empty property set means no known account, and both flags are then reported as
            // false.
            if(!waadAccountProps.isEmpty()) {
                // IS_DIR_SYNC_ENABLED must be a Boolean, and the mapping properties must hold a
                // user entry. A gap anywhere in this chain throws, and no reply is sent.
                boolean dirSync = (boolean) waadAccountProps.get("IS_DIR_SYNC_ENABLED");
                Properties waadADMappingProps = (Properties) waadAccountProps.get("WAAD_AD_MAPPING_DETAILS");
                Properties userMappingProps = (Properties) waadADMappingProps.get("user");
                String waadAttribName = (String) userMappingProps.get("WAAD_ATTRIB_NAME");
                // Logical join is enabled only when a user attribute mapping name is present.
                boolean processLogicalJoin = (waadAttribName == null) ? false : true;
                jsonObject.put("PROCESS_LOGICAL_JOIN", processLogicalJoin);
                jsonObject.put("DIR_SYNC", dirSync);
                ArrayList<String> delegatedLinkedDomains = O365MgmtHandlerUtil.getDelegatedLinkedDomainNames(waadDomainId, IAMAppId, loginId);
                jsonObject.put("DELEGATED_LINKED_DOMAINS", new JSONArray(delegatedLinkedDomains));
            } else {
                jsonObject.put("PROCESS_LOGICAL_JOIN", false);
                jsonObject.put("DIR_SYNC", false);
            }
            writer = response.getWriter();
            response.setContentType("application/json");
            writer.print(jsonObject);
            writer.flush();
        }catch (Exception e) {
            e.printStackTrace();
            // When the writer was already taken, it is closed, so the reply ends with whatever had
            // been written.
            if(writer != null){
                writer.close();
            }
        }
    }
    
    /**
     * selectedInputs maps each input key to a list of Hashtables, one per stored value. This
     * helper returns the INPUT_PROPERTY_VALUE of the first entry, so any extra entries under the
     * key are ignored.
     */
    private static String getSingleInputPropertyValue(HashMap selectedInputs, String key) {
        try {
            // Only the first entry is read; a missing key gives a null list, and the
            // NullPointerException is logged and thrown on to the caller.
            ArrayList list  = (ArrayList)selectedInputs.get(key);
            Hashtable hash = (Hashtable) list.get(0);
            return (String) hash.get("INPUT_PROPERTY_VALUE");
        } catch(Exception e) {
            outLogger.log(Level.INFO, "Missing key : "+ key);
            // Rethrowing lets fillSelectedValues stop at the first missing key and log that it is
            // falling back to defaults.
            throw e;
        }
    }
    
    /**
     * Builds an object from the stored list under key, mapping each entry's keyColumn to its
     * valueColumn. A later entry with the same key overwrites an earlier one.
     */
    private static JSONObject getMultipleInputsAsJSONObject(HashMap selectedInputs, String key, String keyColumn, String valueColumn, Integer reportId) throws Exception{
        try {
            ArrayList list  = (ArrayList)selectedInputs.get(key);
            JSONObject jObj = new JSONObject();
            // A missing key leaves list null, so size throws; the key is logged and the exception
            // rethrown.
            for(int i=0; i<list.size(); i++) {
                Hashtable hash = (Hashtable) list .get(i);
                // Trustee keys of the permission reports are "objectType:id" and get grouped by object type
                if((reportId == 803 || reportId == 302 || reportId == 953 || reportId == 952) && key.equalsIgnoreCase("trusteesList")) {
                    // The key must contain a colon; an id without one leaves vals with a single
                    // element and vals[1] throws.
                    String vals[] = hash.get(keyColumn).toString().split(":");
                    // Example: keys 10:a, 10:b and 84:c with names n1, n2 and n3 give
                    // {"10":{"a":"n1","b":"n2"},"84":{"c":"n3"}}. Only the text between the first
                    // and second colons becomes the inner key, so 10:a:b yields a.
                    JSONObject objId = jObj.optJSONObject(vals[0]);
                    if(objId == null) {
                        objId = new JSONObject();
                    }
                   // Entries of the same object type are merged into one nested object, so a
                   // repeated id overwrites the earlier name.
                   jObj.put(vals[0], objId.put(vals[1], (String) hash.get(valueColumn)));
                } else {
                    // Other reports key by keyColumn cast to String; a null key makes
                    // JSONObject.put throw.
                    jObj.put((String) hash.get(keyColumn), hash.get(valueColumn));
                }
            }
            return jObj;
        } catch(Exception e)  {
            outLogger.log(Level.INFO, "Missing key : "+ key);
            throw e;
        }
    }
    
    /**
     * Gathers each stored INPUT_PROPERTY_VALUE and lets ReportHandler build the selected list with
     * the bundle. rb is null when the HashMap form of fillSelectedValues was called without one.
     */
    private static JSONObject getEmptyAttrsAsJSONObject(HashMap selectedInputs, String key, AdventNetResourceBundle rb) throws Exception {
        try {
            ArrayList list  = (ArrayList)selectedInputs.get(key);
            JSONObject jObj = new JSONObject();
            ArrayList emptyAttributeList = new ArrayList();
            for(int i=0; i<list.size(); i++) {
                Hashtable hash = (Hashtable) list .get(i);
                emptyAttributeList.add((String) hash.get("INPUT_PROPERTY_VALUE"));
            }
            jObj = ReportHandler.getEmptyAttributesJSONObject(emptyAttributeList, rb);
            return jObj;
        } catch(Exception e)  {
            outLogger.log(Level.INFO, "Missing key : "+ key);
            throw e;
        }
    }
    
    /**
     * Returns the valueColumn of every stored entry, in stored order. The time period component
     * uses it for its days.
     */
    private static JSONArray getMultipleInputsAsJSONArray(HashMap selectedInputs, String key, String valueColumn, Integer reportId) throws Exception {
        try {
            ArrayList list  = (ArrayList)selectedInputs.get(key);
            JSONArray jArry = new JSONArray();
            for(int i=0; i<list.size(); i++) {
                Hashtable hash = (Hashtable) list.get(i);
                jArry.put(hash.get(valueColumn));
            }
            return jArry;
        } catch(Exception e)  {
            outLogger.log(Level.INFO, "Missing key : "+ key);
            throw e;
        }
    }
    
    /**
     * Fill the inputComponents created initially in fillReportInputs with the selected values for the report
     * @param reportId - Id of the report
     * @param inputComponents - Input components built initially
     * @param selectedInputs - The map containing the previously selected values for each report AND containerDetails.
     */
    public static void fillSelectedValues(int reportId, JSONArray inputComponents, HashMap selectedInputs) {
        // Passes no bundle; among the HashMap-form branches, only report 16's empty-attribute list
        // reads one.
        fillSelectedValues(reportId, inputComponents, selectedInputs, null);
    }

    /**
     * Writes saved inputs into the components in place by changing each data object.
     * inputComponents must therefore be the per-request copy from fillReportInputs, not the cached
     * array.
     */
    public static void fillSelectedValues(int reportId, JSONArray inputComponents, HashMap selectedInputs, AdventNetResourceBundle rb) {
        try {
        // These report ranges keep their default inputs and never get previous selections filled
        // in.
        if((reportId >= 43 && reportId <= 50) || (reportId >= 53 && reportId <= 57)){
            return;
        }
            // Domain components read containerDetails, so selectedInputs must hold it whenever the
            // report has one; otherwise the cast gives null and the first domain component throws.
            HashMap containerDetails = (HashMap)selectedInputs.get("containerDetails");          //No I18N
            // Components are filled in array order, and the first exception ends the loop.
            // Components before the failing one keep their saved values, while those after it keep
            // the data from getComponentSpecificData.
            for (int i=0; i<inputComponents.length(); i++) {
                JSONObject component = inputComponents.getJSONObject(i);
                JSONObject data = component.getJSONObject("data");
                int componentId = data.getInt("componentId");
                if(componentId == MULTIPLE_DOMAIN_WITH_OU){
                    // containerDetails holds the selectedDomains list plus the domainVsOUList,
                    // domainVsExcludeOUList and domainVsExcludeChildOU Hashtables, each converted
                    // by FcJSONUtility.
                    data.put("selectedDomains", FcJSONUtility.listToJSONArray((ArrayList)containerDetails.get("selectedDomains")));          //No I18N
                    data.put("domainVsOUList", FcJSONUtility.mapToJSONObject((Hashtable) containerDetails.get("domainVsOUList")));          //No I18N
                    data.put("domainVsExcludeOUList", FcJSONUtility.mapToJSONObject((Hashtable) containerDetails.get("domainVsExcludeOUList")));          //No I18N
                    data.put("domainVsExcludeChildOU", FcJSONUtility.mapToJSONObject((Hashtable) containerDetails.get("domainVsExcludeChildOU")));          //No I18N
                } else if (componentId == MULTIPLE_DOMAIN_WITHOUT_OU) {
                    JSONArray domains = FcJSONUtility.listToJSONArray((ArrayList)containerDetails.get("selectedDomains"));
                    data.put("selectedDomains", domains);          //No I18N
                    data.put("hideOU", true);
                } else if (componentId == SINGLE_DOMAIN_WITH_OU) {
                    ArrayList domains = (ArrayList)containerDetails.get("selectedDomains");          //No I18N
                    // A single-domain component takes the first saved domain. An empty list throws
                    // IndexOutOfBoundsException and ends the loop.
                    data.put("selectedDomain", domains.get(0));          //No I18N
                    data.put("domainVsOUList", FcJSONUtility.mapToJSONObject((Hashtable) containerDetails.get("domainVsOUList")));          //No I18N
                    data.put("domainVsExcludeOUList", FcJSONUtility.mapToJSONObject((Hashtable) containerDetails.get("domainVsExcludeOUList")));          //No I18N
                    data.put("domainVsExcludeChildOU", FcJSONUtility.mapToJSONObject((Hashtable) containerDetails.get("domainVsExcludeChildOU")));          //No I18N
                } else if (componentId == SINGLE_DOMAIN_WITHOUT_OU) {
                    // This path builds the array with the JSONArray constructor rather than
                    // FcJSONUtility; either way, the first entry becomes selectedDomain.
                    JSONArray domains = new JSONArray((ArrayList)containerDetails.get("selectedDomains"));          //No I18N
                    data.put("selectedDomain", domains.get(0));          //No I18N
                } else if (componentId == DATE_SELECTOR) {
                    // All four date keys must be saved. They replace the criterion and label set
                    // by getComponentSpecificData, and dateCriteriaId comes back as a string
                    // rather than a number.
                    data.put("startDate", getSingleInputPropertyValue(selectedInputs, "startDate"));          //No I18N
                    data.put("endDate", getSingleInputPropertyValue(selectedInputs, "endDate"));          //No I18N
                    data.put("dateLable", getSingleInputPropertyValue(selectedInputs, "dateLable"));          //No I18N
                    data.put("dateCriteriaId", getSingleInputPropertyValue(selectedInputs, "dateCriteriaId"));  
                    if(reportId == 201){
                        // moreOptionsDetails exists only because getComponentSpecificData built it
                        // for 201, and the saved ldapcriteria replaces its selected value.
                        JSONObject moreOptionsDetails = data.getJSONObject("moreOptionsDetails");
                        moreOptionsDetails.put("moreOptionsSelectedValue", getSingleInputPropertyValue(selectedInputs, "ldapcriteria"));
                        data.put("moreOptionsDetails", moreOptionsDetails); 
                    }
                } else if(componentId == GENERAL_RADIO_BUTTON || componentId == SEARCHABLE_SELECT_BOX || componentId == GENERAL_TEXTBOX){
                    String key = null;
                    // The key chosen per report equals the returnAs or ID set in
                    // getComponentSpecificData, for example attrId for 35 and 215, and day for
                    // 504.
                    if (reportId == 16) {
                        key = "matchingCriteria";          //No I18N
                    } else if (reportId == 35 || reportId == 215) {
                        key = "attrId";          //No I18N
                    } else if (reportId == 36) {
                        key = "reportType";          //No I18N
                        data.put("attrType",getSingleInputPropertyValue(selectedInputs, "attrType"));
                    } else if (reportId == 103) {
                        // Each of 103's two boxes reads its own returnAs, grouptype or groupscope,
                        // and both also receive the saved groupscope under a separate key.
                        key = data.getString("returnAs");
                        data.put("groupscope", getSingleInputPropertyValue(selectedInputs, "groupscope"));
                    } else if (reportId == 103) {
                        key = "topCount";          //No I18N
                    }else if (reportId == 105) {
                        key = "topCount";          //No I18N
                    } else if (reportId == 8) {
                        key = "logonAllowed";          //No I18N
                    } else if (reportId == 421 || reportId == 420) {
                        key = "trustee";          //No I18N
                    } else if (reportId == 504 || reportId==505 || reportId == 514 || reportId == 515 || reportId == 516) {
                        key = "day";          //No I18N
                    } else if (reportId == 957){
                        key = "folderLevel";          //No I18N
                        // For 957 and 803, searchPath is restored only when the saved level is
                        // CustomLevel. A missing folderLevel throws here, before selectedValue is
                        // set.
                        if(getSingleInputPropertyValue(selectedInputs, key).equals("CustomLevel")){
                            data.put("searchPath", getSingleInputPropertyValue(selectedInputs, "searchPath"));
                        }
                        JSONObject refineResultComponent = data.getJSONObject("refineResult");
                        JSONArray rRCArray = new JSONArray();
                        rRCArray.put(refineResultComponent);
                        // The nested refine-result component is filled by a recursive call with
                        // the same selected inputs; its data object is the same instance stored
                        // under refineResult, so the change shows in the parent.
                        fillSelectedValues(reportId, rRCArray, selectedInputs);
                    } else if (reportId == 803){
                        key = "folderLevel";          //No I18N
                        if(getSingleInputPropertyValue(selectedInputs, key).equals("CustomLevel")){
                            data.put("searchPath", getSingleInputPropertyValue(selectedInputs, "searchPath"));
                        }
                    } 
                    // When no case sets key it stays null, and the lookup fails inside
                    // getSingleInputPropertyValue and throws.
                    data.put("selectedValue", getSingleInputPropertyValue(selectedInputs, key));          //No I18N
                } else if(componentId == OBJECT_SELECTION){
                    String key = data.optString("returnAs", "");          //No I18N
                    if(key.equalsIgnoreCase("")) {
                        continue;
                    }
                    // These reports save the values themselves, so the key and value columns are
                    // both INPUT_PROPERTY_VALUE and each value maps to itself, for example
                    // {"dc1":"dc1"}.
                    if(reportId == 440 ||reportId == 441 ||reportId == 442 || reportId == 206) {
                        data.put("selectedList",getMultipleInputsAsJSONObject(selectedInputs, key, "INPUT_PROPERTY_VALUE","INPUT_PROPERTY_VALUE", reportId));          //No I18N
                    } else if(reportId == 16){
                        data.put("selectedList", getEmptyAttrsAsJSONObject(selectedInputs, key, rb));
                    } else if(reportId == 520 || reportId == 522 || reportId == 523 || reportId == 525 || reportId == 521 || reportId == 6052 || reportId == 517){
                        ArrayList list  = (ArrayList)selectedInputs.get(key);
                        // These reports store the whole selection as one JSON string in the first
                        // entry's INPUT_PROPERTY_VALUE.
                        String objectSelectionStr = (String)((Hashtable) list.get(0)).get("INPUT_PROPERTY_VALUE");
                        // Only the first entry is read, and its string must parse as JSON, or the
                        // exception ends the loop.
                        data.put("selectedList", new JSONObject(objectSelectionStr));          //No I18N
                    } else if(reportId == 518){
                        ArrayList list  = (ArrayList)selectedInputs.get(key);
                        String objectSelectionStr = (String)((Hashtable) list.get(0)).get("INPUT_PROPERTY_VALUE");
                        JSONObject tableValue = new JSONObject(objectSelectionStr);
                        // The settings picker of 518 saves its selected and unselected lists
                        // together in one JSON; its GPO picker saves only the selection.
                        if(key.equalsIgnoreCase("gpoSettingDetails")){
                            data.put("selectedList", tableValue.getJSONObject("selectedList"));
                            data.put("unSelectedList", tableValue.getJSONObject("unSelectedList"));
                        } else {
                            data.put("selectedList", tableValue);
                        }
                    } else if (reportId == 528){
                        ArrayList list  = (ArrayList)selectedInputs.get(key);
                        JSONObject selectedList = new JSONObject();
                        for(int j=0;j<list.size();j++){
                            Hashtable hash = (Hashtable) list .get(j);
                            // 528 keys each selection by DISTINGUISHED_NAME, with INPUT_NAME as
                            // the text. An entry missing either one makes toString throw.
                            selectedList.put(hash.get("DISTINGUISHED_NAME").toString(), hash.get("INPUT_NAME").toString());
                        }
                        data.put("selectedList", selectedList);
                    } else {
                        if((reportId == 951) || (reportId == 302)){
                            // 951 and 302 key their selections by INPUT_OBJECT_ID. Because the key
                            // is trusteesList, 302's entries are grouped by object type in
                            // getMultipleInputsAsJSONObject, while 951's stay flat.
                            data.put("selectedList", getMultipleInputsAsJSONObject(selectedInputs, key, "INPUT_OBJECT_ID","INPUT_NAME", reportId));
                            JSONObject refineResultComponent = data.getJSONObject("refineResult");
                            JSONArray rRCArray = new JSONArray();
                            rRCArray.put(refineResultComponent);
                            // The recursive call has its own catch, so a missing
                            // includeExcludeFilter is only logged there, and this loop goes on to
                            // the next component.
                            fillSelectedValues(reportId, rRCArray, selectedInputs);
                        } else if (reportId == 803) {
                            // 803's trustees are grouped by object type too, and the component may
                            // also carry a saved CSV file name.
                            data.put("selectedList",getMultipleInputsAsJSONObject(selectedInputs, key, "INPUT_OBJECT_ID","INPUT_NAME", reportId));          //No I18N
                            try {
                                String csvFileName = getSingleInputPropertyValue(selectedInputs, "csvFileName");
                                // A missing csvFileName throws from getSingleInputPropertyValue;
                                // the catch below ignores it so the rest of the component still
                                // fills.
                                if(csvFileName != null && !csvFileName.isEmpty()){
                                    data.put("csvFileName",csvFileName);
                                }
                            } catch(Exception e) { 
                                //No Op - In cases where csv file name is unavailable
                            }
                        } else {
                            data.put("selectedList", getMultipleInputsAsJSONObject(selectedInputs, key, "INPUT_OBJECT_ID","INPUT_NAME",reportId));          //No I18N
                            if(reportId == 10 || reportId == 110 || reportId == 108) {
                                // 10, 110 and 108 also need isExcludeNestedGroups saved, or the
                                // missing key ends the loop at this point.
                                data.put("isExcludeNestedGroups", getSingleInputPropertyValue(selectedInputs, "isExcludeNestedGroups"));
                            }
                        }
                    }   
                } else if(componentId == FOLDER_SELECTION){
                    if(reportId == 801 || reportId == 803){
                        // 801 and 803 read the saved path list, and 957 reads the pathList one,
                        // each taking every entry's INPUT_NAME in order.
                        ArrayList list  = (ArrayList)selectedInputs.get("path");
                        JSONArray selectedPath = new JSONArray();
                        for(int j=0; j<list.size(); j++) {
                            Hashtable hash = (Hashtable)list.get(j);
                            selectedPath.put(hash.get("INPUT_NAME"));
                        }
                        data.put("selectedPath", selectedPath);
                    }
                    if(reportId == 957){
                        ArrayList list  = (ArrayList)selectedInputs.get("pathList");
                        JSONArray selectedPath = new JSONArray();
                        for(int j=0; j<list.size(); j++) {
                            Hashtable hash = (Hashtable)list.get(j);
                            selectedPath.put(hash.get("INPUT_NAME"));
                        }
                        data.put("selectedPath", selectedPath);
                    }
                } else if(componentId == REFINE_RESULT){
                    if(reportId == 957 || reportId == 951 || reportId == 803 || reportId == 302) {
                        ArrayList list  = (ArrayList)selectedInputs.get("includeExcludeFilter");
                        Hashtable hash = (Hashtable) list.get(0);
                        // The refine filters are stored as one JSON string in the first entry of
                        // includeExcludeFilter and are put back as selectedFilters.
                        String filterValStr = (String) hash.get("INPUT_PROPERTY_VALUE");
                        JSONObject filterVal = new JSONObject(filterValStr);
                        data.put("selectedFilters", filterVal);
                    }
                } else if(componentId == MULTI_ROW_INPUT_SELECTION) {
                    ArrayList list  = (ArrayList)selectedInputs.get("selectedPermissions");
                    // The saved permissions are one JSON string in the first entry, and they
                    // become selectedList.
                    Hashtable hash = (Hashtable) list.get(0);
                    String filterValStr = (String) hash.get("INPUT_PROPERTY_VALUE");
                    JSONObject filterVal = new JSONObject(filterValStr);
                    data.put("selectedList", filterVal);
                } else if(componentId == TIME_PERIOD) {
                    // From and To come back as strings, replacing the numbers 1 and 24 set by
                    // getComponentSpecificData, and days becomes the list of saved day values.
                    data.put("From", getSingleInputPropertyValue(selectedInputs, "From"));
                    data.put("To", getSingleInputPropertyValue(selectedInputs, "To"));
                    data.put("days", getMultipleInputsAsJSONArray(selectedInputs, "days", "INPUT_PROPERTY_VALUE", reportId));
                }
                else if(componentId == FOLDER_PERMISSION) {
                    // permValue must be saved for every folder permission component. Report 803
                    // then also fills its nested refine-result.
                    data.put("permValue",getSingleInputPropertyValue(selectedInputs,"permValue"));
                    if(reportId == 803) {
                        JSONObject refineResultComponent = data.getJSONObject("refineResult");
                        JSONArray rRCArray = new JSONArray();
                        rRCArray.put(refineResultComponent);
                        // As with 951 and 302, the nested fill catches its own failures, so this
                        // loop carries on.
                        fillSelectedValues(reportId, rRCArray, selectedInputs);
                    }
                } else if(componentId == GENERAL_CHECKBOX) {
                    JSONArray checkBoxes = (JSONArray) data.get("checkboxes");
                    if(reportId == 520) {
                        // The checkbox order set in getComponentSpecificData is relied on here:
                        // index 0 and 1 must stay in the same order as the IDs built there.
                        JSONObject jObj =(JSONObject) checkBoxes.get(0);
                        // Only the string true, in any letter case, checks the box; any other
                        // saved value unchecks it. The boolean CHECKED written here differs from
                        // the string true that the JSONObject form of fillSelectedValues writes.
                        String check=getSingleInputPropertyValue(selectedInputs, "showInconsistentGpos");
                        if(check.equalsIgnoreCase("true")) {
                            jObj.put("CHECKED", true); 
                        } else {
                            jObj.put("CHECKED", false);
                        }
                        checkBoxes.put(0, jObj);
                    } else if(reportId == 521) {
                        JSONObject jObj =(JSONObject) checkBoxes.get(0);
                        String check=getSingleInputPropertyValue(selectedInputs, "showComputerSettings");
                        if(check.equalsIgnoreCase("true")) {
                            jObj.put("CHECKED", true); 
                        } else {
                            jObj.put("CHECKED", false);
                        }
                        checkBoxes.put(0, jObj);
                        jObj =(JSONObject) checkBoxes.get(1);
                        check=getSingleInputPropertyValue(selectedInputs, "showUserSettings");
                        if(check.equalsIgnoreCase("true")) {
                            jObj.put("CHECKED", true); 
                        } else {
                            jObj.put("CHECKED", false);
                        }
                        checkBoxes.put(1, jObj);
                    }
                    data.put("checkboxes", checkBoxes);
                }
            }
        } catch (Exception e) {
            // Logging at INFO keeps the call from failing when a report has no saved inputs, and
            // components filled before the failure keep their values.
            outLogger.log(Level.INFO, "Previous selected Input Missing, Hence using default value for reportId : " + reportId);
        }
    }

    /**
     * Returns one Hashtable per object mapped to the report, read through the cached persistence.
     * Each holds the object id as TAB_ID, the translated TAB_NAME, OBJECT_NAME and the object
     * class name.
     */
    public static ArrayList getReportTabList(Integer reportId, AdventNetResourceBundle rb){
        ArrayList tabList =new ArrayList();
        try{
            Criteria c = new Criteria(Column.getColumn("ADSMReportObjectsMapping", "REPORT_ID"), reportId, 0);
            DataObject dO=CommonUtil.getCachedPersistence().get("ADSMReportObjectsMapping",c);
            for(Iterator it=dO.getRows("ADSMReportObjectsMapping");it.hasNext();)
            {
                Row r=(Row)it.next();
                Integer objectId=(Integer)r.get("OBJECT_ID");
                String tabName=(String)r.get("TAB_NAME");
                String objectName=(String)r.get("OBJECT_NAME");
                String objectClass=DirectoryObjectAPI.getInstance().getObjectClass(objectId).getObjectClass();
                Hashtable tabProp=new Hashtable();
                tabProp.put("TAB_ID",objectId);
                // rb must not be null. Hashtable rejects null values, so a null OBJECT_NAME or
                // translation ends the loop, and the tabs gathered so far are returned.
                tabProp.put("TAB_NAME",rb.getString(tabName));
                tabProp.put("OBJECT_NAME",objectName);
                tabProp.put("OBJECT_CLASS",objectClass);
                tabList.add(tabProp);
            }
        }
        catch(Exception e) { e.printStackTrace();}
        return tabList;
    }

    /**
     * Reads the report's refine filters in PRIORITY order and sorts each into the available
     * include and exclude lists by its FILTER_TYPE bits. The two selected lists are returned
     * empty.
     */
    public static JSONObject getRefineReultFilter(Integer reportId) {
        JSONObject filterObj = new JSONObject();
        try {
            // Bit 0x1 marks a filter as usable for including results, and bit 0x2 for excluding
            // them; the two bits are tested separately below.
            Long INCLUDE_FILTER_FLAG = 0x1L;
            Long EXCLUDE_FILTER_FLAG = 0x2L;
            JSONArray availableIncludeFiletrs = new JSONArray();
            JSONArray availableExcludeFiletrs = new JSONArray();
            JSONArray selectedIncludeFiletrs = new JSONArray();
            JSONArray selectedExcludeFiletrs = new JSONArray();
            try {
                SelectQuery query  = new SelectQueryImpl(Table.getTable("RefineReportResultFilters"));          //No I18N
                query.addSelectColumn(Column.getColumn("RefineReportResultFilters","*"));          //No I18N
                SortColumn sort = new SortColumn(Column.getColumn("RefineReportResultFilters", "PRIORITY"), true);          //No I18N
                query.addSortColumn(sort);
                Criteria cri = new Criteria(Column.getColumn("RefineReportResultFilters", "REPORT_ID"), reportId, 0);          //No I18N
                query.setCriteria(cri);
                DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
                for(Iterator it=dataObj.getRows("RefineReportResultFilters");it.hasNext();) {          //No I18N
                    Row r =(Row)it.next();
                    Long filterId = (Long) r.get("FILTER_ID");          //No I18N
                    String filterName = (String) r.get("FILTER_NAME");          //No I18N
                    String inputType = (String) r.get("INPUT_TYPE");          //No I18N
                    Long filterTypeFlag = (Long)r.get("FILTER_TYPE");          //No I18N
                    Boolean isMultiValued = (Boolean)r.get("IS_MULTI_VALUED");          //No I18N
                    String multiValuedPropsStr = (String)r.get("MULTI_VALUE_PROPS");          //No I18N
                    JSONObject filterProp = new JSONObject();
                    filterProp.put("FILTER_ID", filterId);          //No I18N
                    filterProp.put("FILTER_NAME", filterName);          //No I18N
                    filterProp.put("INPUT_TYPE", inputType);          //No I18N
                    filterProp.put("IS_MULTI_VALUED", isMultiValued);          //No I18N
                    // MULTI_VALUE_PROPS is left out when null; otherwise it is passed on as a
                    // parsed object when it parses.
                    if (multiValuedPropsStr != null) {
                        try{
                            // MULTI_VALUE_PROPS that is not valid JSON is passed on as a plain
                            // string.
                            filterProp.put("MULTI_VALUE_PROPS", new JSONObject(multiValuedPropsStr));          //No I18N
                        }catch(Exception e){
                            filterProp.put("MULTI_VALUE_PROPS", multiValuedPropsStr);          //No I18N
                        }
                    }
                    // A filter can carry both bits, for example FILTER_TYPE 3 (0x1 | 0x2), and
                    // then appears in both the include and exclude lists.
                    if((filterTypeFlag & INCLUDE_FILTER_FLAG) !=0) {
                        availableIncludeFiletrs.put(filterProp);
                    } if((filterTypeFlag & EXCLUDE_FILTER_FLAG) !=0) {
                    availableExcludeFiletrs.put(filterProp);                        
                    }

                }
            }
            catch(DataAccessException e) { e.printStackTrace();}
            // A failed query leaves all four lists empty, but they are still put.
            filterObj.put("availableIncludeFiletrs", availableIncludeFiletrs);          //No I18N
            filterObj.put("availableExcludeFiletrs", availableExcludeFiletrs);          //No I18N
            filterObj.put("selectedIncludeFiletrs", selectedIncludeFiletrs);          //No I18N
            filterObj.put("selectedExcludeFiletrs", selectedExcludeFiletrs);          //No I18N
            // Only the four reports that nest a refine-result get the include and exclude title
            // keys, and 302 gets an empty description.
            if(reportId == 957 ||  reportId == 951|| reportId == 803 || reportId == 302){
                filterObj.put("includeFilterName", "admp.reports.cvc.filters.type_include");          //No I18N
                filterObj.put("excludeFilterName", "admp.reports.cvc.filters.type_exclude");          //No I18N
                if(reportId != 302){
                filterObj.put("filterDescription", "admp.reports.ntfs_reports.permission_for_folders.filter_only_applies_to_ntfs_permissions");          //No I18N                  
                }else{
                filterObj.put("filterDescription","");          //No I18N                  
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return filterObj;
    }

    /**
     * Same as passing no bundle, so labels stay as resource keys.
     */
    public static void fillInputComponentsData(JSONObject retJson) throws Exception {
        fillInputComponentsData(retJson, null);
    }

    /**
     * For each entry of reportList, builds the components, maps the stored fieldValues onto them,
     * and rebuilds column filter values. The order matters, because fillSelectedValues reads the
     * inputComponents that fillReportInputs has just put. Exceptions from those steps are not
     * caught here and end the loop for the remaining reports.
     */
    public static void fillInputComponentsData(JSONObject retJson, AdventNetResourceBundle rb) throws Exception{
        JSONArray selectedReportsDetail = (JSONArray) retJson.get("reportList");          //No I18N
        for(int i = 0; i < selectedReportsDetail.length(); i++) {
            JSONObject rfConfigJson = selectedReportsDetail.getJSONObject(i);
            int reportId = rfConfigJson.getInt("reportId");          //No I18N
            if (rb != null) {
                fillReportInputs(reportId, rfConfigJson, rb);
                fillSelectedValues(reportId, rfConfigJson, rb);
            } else {
            fillReportInputs(reportId, rfConfigJson);
            fillSelectedValues(reportId, rfConfigJson);
            }
            fillColumnFilterChanges(reportId, rfConfigJson);
        }
    }
    /**
     * Runs the same two steps on the rfConfig of each entry in reportDataList, without the column
     * filter step.
     */
    public static void fillInputComponentsDataForCR(JSONObject reportDetails,AdventNetResourceBundle rb)throws Exception {
        JSONArray advanceFilterInputs = reportDetails.getJSONArray("reportDataList");
        for(int i=0;i<advanceFilterInputs.length();i++) {
            JSONObject advFilterObj= advanceFilterInputs.getJSONObject(i);
            JSONObject rfConfigData= advFilterObj.getJSONObject("rfConfig");
            Integer advReportId= rfConfigData.getInt("reportId");
            fillReportInputs(advReportId, rfConfigData,rb);
            fillSelectedValues(advReportId, rfConfigData,rb);
        }
    }
    
    /**
     * Rewrites the column filters of components 129 and 130 into the componentVals shape. Other
     * component ids are left as they are, and nothing happens without columnFilterList.
     */
    static void fillColumnFilterChanges(int reportId, JSONObject rfConfigJson) throws Exception {
        if(rfConfigJson.has("columnFilterList")) {
            JSONArray filterArr = rfConfigJson.getJSONArray("columnFilterList");
            for(int i=0;i<filterArr.length();i++) {
                JSONObject curFilter = filterArr.getJSONObject(i);
                int componentId = curFilter.getInt("componentId");
                // Components 129 and 130 store a single name and DN pair; it is rebuilt as a
                // multi-valued input with NAME and DN_STRING entries.
                if(componentId == 129 || componentId == 130) {
                    // Only the first field value is read. Example: {"name":"N","value":"D"}
                    // becomes componentVals with isMultiple true, multipleInput holding NAME N and
                    // DN_STRING D, name N, value D and source schReport.
                    JSONObject fieldValueObj = curFilter.getJSONArray("fieldValues").getJSONObject(0);
                    JSONObject compValsObj = new JSONObject();
                    compValsObj.put("isMultiple", true);
                    JSONArray multipleInput = new JSONArray();
                    JSONObject nameObj = new JSONObject();
                    JSONObject dnStrObj = new JSONObject();
                    nameObj.put("isSelected", true);
                    nameObj.put("label", "NAME");
                    nameObj.put("value", fieldValueObj.getString("name"));
                    dnStrObj.put("isSelected", true);
                    dnStrObj.put("label", "DN_STRING");
                    dnStrObj.put("value", fieldValueObj.getString("value"));
                    multipleInput.put(nameObj);
                    multipleInput.put(dnStrObj);
                    compValsObj.put("multipleInput", multipleInput);
                    compValsObj.put("name", fieldValueObj.getString("name"));
                    compValsObj.put("value", fieldValueObj.getString("value"));
                    // Component 130 for attribute 1004 is shown as a refine filter under the
                    // automation action id; every other case uses the scheduled report source.
                    if(componentId == 130 && curFilter.has("attribId") && curFilter.getInt("attribId") == 1004) {
                        compValsObj.put("source", "refineFilter");
                        compValsObj.put("actionId", AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
                    } else {
                        compValsObj.put("source", "schReport");
                    }
                    curFilter.put("componentVals", compValsObj);
                }
            }
        }
    }

    /**
     * Passes no bundle, so the checkbox labels appended by fillDefaultConfig stay as resource
     * keys.
     */
    static void fillSelectedValues(int reportId, JSONObject rfConfigJson) throws Exception {
        fillSelectedValues(reportId, rfConfigJson, null);
    }

    /**
     * Maps a scheduled report's stored fieldValues onto the input components. Each field value has
     * a name and a value or, when isMultiple is true, a multipleInput list of label and value
     * pairs. Exceptions reach the caller.
     */
    static void fillSelectedValues(int reportId, JSONObject rfConfigJson, AdventNetResourceBundle rb) throws Exception {
        if(rfConfigJson.has("fieldValues")) {
            JSONArray fieldValuesArr = rfConfigJson.getJSONArray("fieldValues");
            // Nothing is mapped when there are no stored field values, and the defaults below are
            // then not applied either.
            if(fieldValuesArr == null || fieldValuesArr.length() <= 0) {
                return;
            }
            // inputComponents must already be present, as put by fillReportInputs, or getJSONArray
            // throws to the caller.
            JSONArray inputComponents = rfConfigJson.getJSONArray("inputComponents");
            // Defaults go on first so that stored values written below override them, and so that
            // the checkbox components fillDefaultConfig appends take part in the loop.
            if (rb!= null) {
                fillDefaultConfig(inputComponents, reportId, rb);
            } else {
                fillDefaultConfig(inputComponents, reportId);
            }
            // Map the stored field values back onto the matching input components
            String fieldName = null;
            // Index 0 is skipped, so the first input component, taken to be the domain or
            // container selector, never gets stored field values mapped onto it here;
            // fillDefaultConfig skips it the same way.
            for(int i=1; i<inputComponents.length(); i++) {
                JSONObject component = inputComponents.getJSONObject(i);
                JSONObject data = component.getJSONObject("data");          //No I18N
                int componentId = data.getInt("componentId");          //No I18N
                // A text box takes the value of the first field value named VALUE; without one, it
                // keeps the default set in getComponentSpecificData.
                if(componentId == GENERAL_TEXTBOX) {
                    fieldName =  "VALUE";          //No I18N
                    for(int j=0; j<fieldValuesArr.length(); j++) {
                        JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                        if(fieldValue.getString("name").equals(fieldName)) {          //No I18N
                            data.put("selectedValue", fieldValue.getString("value"));          //No I18N 
                            break;
                        }
                    }
                } else if(componentId == GENERAL_CHECKBOX){
                    String[] dataCheckBoxIds = null, fieldValueNames = null;
                    JSONArray chArr = data.getJSONArray("checkboxes");         //No I18N
                    // Each pair gives the checkbox ID and the stored field name. They match except
                    // for report 1, where excludedisabled pairs with excludeDisabled and
                    // excludeneverlogon with excludeNeverLogon.
                    if(reportId == 1) {
                        dataCheckBoxIds = new String[]{"excludedisabled", "excludeneverlogon"};          //No I18N
                        fieldValueNames = new String[]{"excludeDisabled", "excludeNeverLogon"};          //No I18N
                    } else if(reportId == 42 || reportId == 5) {
                        dataCheckBoxIds = new String[]{"exclude"};          //No I18N
                        fieldValueNames = new String[]{"exclude"};          //No I18N
                    } else if(reportId == 520) {
                        dataCheckBoxIds = new String[]{"showInconsistentGpos"};          //No I18N
                        fieldValueNames = new String[]{"showInconsistentGpos"};          //No I18N
                    } else if (reportId == 521) {
                        dataCheckBoxIds = new String[]{"showComputerSettings", "showUserSettings"};          //No I18N
                        fieldValueNames = new String[]{"showComputerSettings", "showUserSettings"};          //No I18N
                    } else if(reportId == ReportsUtil.USERS_NOT_IN_GROUP_ID.intValue()) {
                        dataCheckBoxIds = new String[] {"notInAnyGroup"};          //No I18N
                        fieldValueNames = new String[] {"notInAnyGroup"};          //No I18N
                    } else if (reportId == 53) {
                        dataCheckBoxIds = new String[] {"excludeADUser"};          //No I18N
                        fieldValueNames = new String[] {"excludeADUser"};          //No I18N
                    } else if (reportId == 78) {
                        dataCheckBoxIds = new String[] {"excludeADUser", "excludeNonInteractiveLogon"};          //No I18N
                        fieldValueNames = new String[] {"excludeADUser", "excludeNonInteractiveLogon"};          //No I18N
                    }
                    // dataCheckBoxIds stays null for any report not listed above, so a checkbox
                    // component on such a report throws a NullPointerException and stops the
                    // mapping for all later components.
                    for(int j=0; j<dataCheckBoxIds.length; j++) {
                        String curId = dataCheckBoxIds[j];
                        String curInputName = fieldValueNames[j];
                        String curVal = "";
                        for(int g=0; g<fieldValuesArr.length(); g++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(g);
                            if(fieldValue.getString("name").equals(curInputName)) {          //No I18N
                                curVal = fieldValue.getString("value");          //No I18N
                                break;
                            }
                        }
                        // Only a stored value of exactly "true" marks a box; an absent or other
                        // value leaves the box as built, and the CHECKED value written is the
                        // string "true", not a boolean.
                        if(curVal.equals("true")) {
                            for(int k=0; k<chArr.length(); k++) {
                                JSONObject curObj = chArr.getJSONObject(k);
                                if(curObj.get("ID").toString().equals(curId)) {
                                    curObj.put("CHECKED", curVal);          //No I18N
                                    break;
                                }
                            }
                        }
                    }
                } else if(componentId == TIME_PERIOD) {
                    // For report 8, From and To are copied, and every other field value is taken
                    // as a chosen day whose INPUT_VALUE joins days. A field value without
                    // multipleInput throws.
                    if(reportId == 8) {
                        fieldName =  "Group";          //No I18N
                        JSONArray selectedList = new JSONArray();
                        String From = "";
                        String To = "";
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals("From")) {          //No I18N
                                data.put("From", fieldValue.getString("value"));          //No I18N 
                            } else if(fieldValue.getString("name").equals("To")) {          //No I18N
                                data.put("To", fieldValue.getString("value"));          //No I18N 
                            } else {
                                JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");
                                String id = null, val = null;
                                for(int k=0; k<multipleInput.length(); k++) {
                                    JSONObject curMulInput = multipleInput.getJSONObject(k);
                                    if(curMulInput.getString("label").equals("INPUT_PROPERTIES")) {          //No I18N
                                        id = curMulInput.getString("value");          //No I18N 
                                    } else if(curMulInput.getString("label").equals("INPUT_VALUE")) {          //No I18N
                                        val = curMulInput.getString("value");          //No I18N 
                                    }
                                }
                                selectedList.put(val);
                            }
                        }
                        data.put("days", selectedList);          //No I18N
                    }
                }else if(componentId == OBJECT_SELECTION) {
                    // selectedList is attached before it is filled. data holds the same object, so
                    // the entries added below show up in it.
                    JSONObject selectedList = new JSONObject();
                    data.put("selectedList", selectedList);          //No I18N
                    // Field values whose name starts with Object_ are the chosen objects; a field
                    // named Object_1 would match.
                    fieldName =  "Object_";          //No I18N
                    // SID_STRING and NAME are the default id and name labels; the multi-input loop
                    // below also accepts INPUT_PROPERTIES and INPUT_VALUE.
                    String idCol = "SID_STRING";          //No I18N
                    String valCol = "NAME";          //No I18N
                    boolean isMultiInput = true;
                    // These reports store ids and names under INPUT_PROPERTIES and INPUT_VALUE;
                    // report 951 stores one server as separate named field values.
                    if (reportId == 206 || reportId == 16 || reportId == 520 || reportId == 523 || reportId == 525) {
                        idCol = "INPUT_PROPERTIES";      //No I18N
                        valCol = "INPUT_VALUE";              //No I18N
                    }else if(reportId == 951) {
                        idCol = "serverID";             //No I18N
                        valCol = "serverName";          //No I18N
                        isMultiInput = false;
                    }
                    // Both object types 5 and 210 are created first so every stored id finds its
                    // target object.
                    if(reportId == AllGPOLinksReportListener.REPORT_ID || reportId == 522) {
                        selectedList.put("5", new JSONObject());          //No I18N
                        selectedList.put("210", new JSONObject());          //No I18N
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals(fieldName) || fieldValue.getString("name").startsWith(fieldName)){          //No I18N
                                JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");          //No I18N
                                String id = null, val = null, objectType = null;
                                for(int k=0; k<multipleInput.length(); k++) {
                                    JSONObject curMulInput = multipleInput.getJSONObject(k);
                                    if(curMulInput.getString("label").equals("INPUT_PROPERTIES")) {          //No I18N
                                        id = curMulInput.getString("value");          //No I18N 
                                    } else if(curMulInput.getString("label").equals("INPUT_VALUE")) {          //No I18N
                                        val = curMulInput.getString("value");          //No I18N 
                                    }
                                }
                                // The stored id is "objectType_id"
                                String splitArr[] = id.split("_");
                                // Example: a stored id 5_abc puts val under abc in bucket "5". A
                                // type other than 5 or 210 finds no bucket, and getJSONObject
                                // throws.
                                objectType = splitArr[0];
                                id = splitArr[1];
                                selectedList.getJSONObject(objectType).put(id, val);
                            }
                        }
                    }else if (reportId == 528){
                        for (int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").startsWith(fieldName)) {          //No I18N
                                JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");     //No I18N
                                String id = null, val = null;
                                for(int k=0; k<multipleInput.length(); k++) {
                                    JSONObject curMulInput = multipleInput.getJSONObject(k);
                                    if(curMulInput.getString("label").equals("INPUT_PROPERTIES")) {          //No I18N
                                        id = curMulInput.getString("value");          //No I18N 
                                    } else if(curMulInput.getString("label").equals("INPUT_VALUE")) {          //No I18N
                                        val = curMulInput.getString("value");          //No I18N 
                                    }
                                }
                                // 528 keys each object by its INPUT_PROPERTIES value, with
                                // INPUT_VALUE as the text.
                                selectedList.put(id, val);
                            }
                        }
                    } else {
                        if(isMultiInput){
                            for(int j=0; j<fieldValuesArr.length(); j++) {
                                JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                                // For report 16 the EmptyAttributes field switches fieldName for
                                // all later field values, and its entries map each value to its
                                // label.
                                if(reportId == 16 && fieldValue.getString("name").equalsIgnoreCase("EmptyAttributes")) {
                                    fieldName = fieldValue.getString("name");          //No I18N
                                }                               
                                if(fieldValue.getString("name").startsWith(fieldName)) {          //No I18N
                                    JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");     //No I18N
                                    String id = null, val = null;
                                    for(int k=0; k<multipleInput.length(); k++) {
                                        JSONObject curMulInput = multipleInput.getJSONObject(k);
                                        // In the EmptyAttributes case, each multipleInput entry is
                                        // one attribute, stored as its value mapped to its label;
                                        // for example, value V with label L gives "V":"L". The id
                                        // and name pairing below is skipped for it.
                                        if(fieldName.equalsIgnoreCase("EmptyAttributes")){
                                            id = curMulInput.getString("value");          //No I18N 
                                            val = curMulInput.getString("label");          //No I18N 
                                            selectedList.put(id, val);
                                        } else if(curMulInput.getString("label").equals(idCol)  || curMulInput.getString("label").equals("INPUT_PROPERTIES")) {     //No I18N
                                            id = curMulInput.getString("value");          //No I18N 
                                        } else if(curMulInput.getString("label").equals(valCol) || curMulInput.getString("label").equals("INPUT_VALUE")) {     //No I18N
                                            val = curMulInput.getString("value");          //No I18N 
                                        }
                                    }
                                    if(!fieldName.equalsIgnoreCase("EmptyAttributes")){
                                    // A field with no id label leaves id null, and put then throws
                                    // on the null key, which ends the mapping.
                                    selectedList.put(id, val);
                                    }
                                }
                            }
                        } else{
                            // Report 951 reads serverID and serverName from separate top-level
                            // field values, so one server results; a later field with the same
                            // name replaces an earlier one.
                            String id = null, val = null;
                            for(int j=0; j<fieldValuesArr.length(); j++) {
                                JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                                if(fieldValue.getString("name").equals(idCol)) {          //No I18N
                                    id = fieldValue.getString("value");          //No I18N 
                                } else if(fieldValue.getString("name").equals(valCol)) {          //No I18N
                                    val = fieldValue.getString("value");          //No I18N 
                                }
                            }
                            selectedList.put(id, val);
                        }
                    }
                    // Nested group exclusion is restored only for the group and user reports that
                    // show that option.
                    if(reportId == 110 || reportId == 10 || reportId == 108) {
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals("isExcludeNestedGroups")) {
                                data.put("isExcludeNestedGroups", fieldValue.getString("value"));
                                break;
                            }
                        }
                    }
                } else if(componentId == FOLDER_SELECTION){
                    if(reportId == 957){
                        JSONArray selectedPath = new JSONArray();
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals("path")) {          //No I18N
                                // Paths are comma separated; split before UNC ("\\") and drive letter ("X:") starts
                                String[] val = fieldValue.getString("value").split(",(?=\\\\)");         //No I18N 
                                // Example: \\s\a,C:\b,\\s\c first splits at the comma before a
                                // backslash into \\s\a,C:\b and \\s\c, then the first part splits
                                // at the comma before C: into \\s\a and C:\b, giving three paths.
                                // A comma followed by neither a backslash nor a letter and colon
                                // stays inside its path.
                                for(int k=0;k<val.length;k++){
                                    String[] paths =val[k].split(",(?=[a-zA-Z]{1}:)");
                                    for(int l=0;l<paths.length;l++){
                                    selectedPath.put(paths[l]);
                                    }
                                }
                                break;
                            }
                        }
                        data.put("selectedPath", selectedPath);
                    }
                }else if (componentId == SEARCHABLE_SELECT_BOX) {
                    Object selectedVal = null;
                    if(reportId == 957){
                        String[] defaultLevels = {"0","5","10","20","50","-1"};
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals("level")){          //No I18N
                                selectedVal = fieldValue.get("value");          //No I18N 
                                // Levels outside the fixed list are stored as the search path and
                                // the box shows CustomLevel; the list must match the values
                                // offered by getFolderPermissionLevels, except CustomLevel itself.
                                if(!Arrays.asList(defaultLevels).contains(selectedVal)){
                                    // Example: a stored level 3 becomes searchPath 3 with
                                    // CustomLevel selected, while 10 stays selected as it is. The
                                    // list holds strings, so the stored value must be a string for
                                    // a fixed level to match.
                                    data.put("searchPath", selectedVal);
                                    selectedVal = "CustomLevel";          //No I18N 
                                }
                                break;
                            }
                        }
                    } else if(reportId == 35 || reportId == 215){
                        // Report 35 and 215 take the attribute id from the name of the first field
                        // value, so the stored order of field values matters here; report 36 below
                        // likewise relies on index 0 being the report type and index 1 being the
                        // attribute type.
                        JSONObject fieldValue = fieldValuesArr.getJSONObject(0);
                        selectedVal = fieldValue.get("name");          //No I18N 
                    } else if(reportId == 36){
                        JSONObject fieldValue = fieldValuesArr.getJSONObject(1);
                        selectedVal = fieldValue.get("value");          //No I18N 
                        data.put("attrType", selectedVal);          //No I18N 
                        fieldValue = fieldValuesArr.getJSONObject(0);   
                        selectedVal = fieldValue.get("value");          //No I18N 
                    } else if(reportId == 16) {                        
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            // isMatchAnyAttributes true selects Any and false selects All, the two
                            // VALUEs getOptions gives report 16.
                            if(fieldValue.getString("name").equals("isMatchAnyAttributes")){          //No I18N
                                boolean isMatchAny = fieldValue.getBoolean("value");          //No I18N 
                                if(isMatchAny){
                                    selectedVal = "Any";          //No I18N 
                                }else{
                                    selectedVal = "All";          //No I18N 
                                }
                                break;
                            }
                        }
                    } else if (reportId == 103) {   
                        // The box's own returnAs decides which stored field it reads: type for
                        // grouptype and scope for groupscope.
                        String returnAs = data.getString("returnAs");                     
                        String inputName = "type";          //No I18N
                        if(returnAs.equals("groupscope")){
                            inputName = "scope";          //No I18N
                        }                        
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals(inputName)){          //No I18N
                                selectedVal = fieldValue.getString("value");          //No I18N 
                                break;
                            }
                        }
                    } else if (reportId == 8) {   
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals("logonAllowed")){          //No I18N
                                selectedVal = fieldValue.getString("value");          //No I18N 
                                break;
                            }
                        }
                    }
                    // When no field matched, selectedVal is null, and org.json's put with a null
                    // value removes selectedValue. That includes a default set by
                    // fillDefaultConfig, such as Security for 103.
                    data.put("selectedValue", selectedVal);          //No I18N
                } else if(componentId == DATE_SELECTOR) {
                    // Only these reports rebuild dates from stored values; a date selector on any
                    // other report keeps the range set in getComponentSpecificData.
                    if(reportId == 21 ||  reportId == 12 ||  reportId == 13 || reportId == 6 || reportId == 7 || reportId == 9 || reportId == 24 || reportId == 14 || reportId == 111 || reportId == 113 || reportId == 112 || reportId == 211 || reportId == 207 || reportId == 212 || reportId == 905 || reportId == 904 || reportId == 903 || reportId == 702 || reportId == 703  || reportId == 25  || reportId == 26  || reportId == 213  || reportId == 201 || reportId == 1 || reportId == 53 || reportId == 78) {
                        String startDateVal = null;
                        String endDateVal = null;
                        String dateLableText = null;
                        // Both default to 0 so that getStartEndDate always gets a number even when
                        // the stored fields lack them.
                        Integer nDaysVal =0;
                        Integer dateCriteriaId = 0;
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            // Every field value of these reports is asked for isMultiple with
                            // getBoolean. One without that key throws and ends the mapping for
                            // later components.
                            if(fieldValue.getBoolean("isMultiple")) {
                                JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");     //No I18N
                                String key = null, value = null;
                                for(int k=0; k<multipleInput.length(); k++) {
                                    JSONObject curMulInput = multipleInput.getJSONObject(k);
                                    if(curMulInput.getString("label").equals("INPUT_PROPERTIES")) {          //No I18N
                                        key = curMulInput.getString("value");          //No I18N 
                                    } else if(curMulInput.getString("label").equals("INPUT_VALUE")) {          //No I18N
                                        value = curMulInput.getString("value");          //No I18N 
                                    }
                                }
                                // key stays null when a multiple input has no INPUT_PROPERTIES
                                // label, and these calls then throw.
                                if(key.equalsIgnoreCase("startDate")){
                                    startDateVal = value;
                                }      
                                if(key.equalsIgnoreCase("endDate")){
                                    endDateVal = value;
                                }     
                                if(key.equalsIgnoreCase("dateLable")){
                                    dateLableText = value;
                                }
                                if(key.equalsIgnoreCase("ndaysval") && value !=null && !value.isEmpty() ){
                                    nDaysVal =  Integer.valueOf(value);
                                }
                                if(key.equalsIgnoreCase("dateCriteriaId")){
                                    dateCriteriaId = Integer.valueOf(value);
                                }                              
                                // Every other key, dateCriteriaId and ndaysval included, is copied
                                // onto the component as it stands; start and end dates are left
                                // out because getStartEndDate recomputes them below.
                                if(!key.equalsIgnoreCase("startDate") && !key.equalsIgnoreCase("endDate")){
                                    data.put(key, value);
                                }
                               
                            }
                        }
                       String[] dates = DateRangePickerHandler.getInstance().getStartEndDate(startDateVal, endDateVal, dateLableText, dateCriteriaId, nDaysVal);
                        // dates[0] becomes startDate and dates[1] becomes endDate, exactly as
                        // DateRangePickerHandler returns them.
                        data.put("startDate", dates[0]);          //No I18N
                        data.put("endDate", dates[1]);          //No I18N
                    }
                    if(reportId == 201) {
                        // moreOptionsDetails exists only because getComponentSpecificData built it
                        // for 201, and the stored ldapcriteria replaces its selected value.
                        JSONObject moreOptionsDetails = data.getJSONObject("moreOptionsDetails");
                        for(int j=0; j<fieldValuesArr.length(); j++) {
                            JSONObject fieldValue = fieldValuesArr.getJSONObject(j);
                            if(fieldValue.getString("name").equals("ldapcriteria")) {          //No I18N
                                moreOptionsDetails.put("moreOptionsSelectedValue", fieldValue.getString("value"));          //No I18N 
                                break;
                            }
                        }                        
                    }
                }
            }
        }
    }

    /**
     * To be used when there are reports who have no previous selected values. In most cases for a lot of reports new columns have been added, so to account for the same and to only show those for which values are needed.
     * @param inputComponents - Input components built initially
     * @param reportId - Id of the report
     */
    public static void fillDefaultConfig(JSONArray inputComponents, int reportId) throws Exception {
        // Same as passing no bundle, so the appended checkbox labels stay as resource keys.
        fillDefaultConfig(inputComponents, reportId, null);
    }

    /**
     * Called from fillSelectedValues before stored values are mapped. It appends report-specific
     * checkbox components, sets source schReport from index 1 on, and adjusts select box defaults,
     * popup ids and nested-group flags for the scheduled form.
     */
    public static void fillDefaultConfig(JSONArray inputComponents, int reportId, AdventNetResourceBundle rb) throws Exception {
        // These reports get a checkbox component that is not in the input mapping table; it is
        // appended after the table components, so its place in the array is always last.
        if(reportId == 42 || reportId == 5) {
            JSONObject chkBoxObj = new JSONObject();
            JSONArray chkBoxArr = new JSONArray();
            chkBoxObj.put("name", "input-checkbox");
            JSONObject dataObj = new JSONObject();
            chkBoxObj.put("data", dataObj);
            // componentId 9 is GENERAL_CHECKBOX, the id the mapping loop switches on, and the IDs
            // given here are the ones that loop looks for per report.
            dataObj.put("componentId", 9);          //No I18N
            dataObj.put("checkboxes", chkBoxArr);          //No I18N
            JSONObject chkBox = new JSONObject();
            String label = "admp.reports.user_reports.text.lync_disable_exclude_not_set_users";          //No I18N
            if(reportId == 5) {
                label = "admp.reports.reportfilter.exclude_disabled_users";          //No I18N
            }
            // With a bundle, the label is translated now; without one, it stays the key. Report 42
            // keeps the first key, and report 5 switches to the disabled-users one.
            chkBox.put("LABEL", rb!= null ? rb.getString(label) : label);          //No I18N
            chkBox.put("ID", "exclude");          //No I18N
            chkBoxArr.put(chkBox);
            inputComponents.put(chkBoxObj);
        } else if(reportId == 1) {
            JSONObject chkBoxObj = new JSONObject();
            JSONArray chkBoxArr = new JSONArray();
            chkBoxObj.put("name", "input-checkbox");
            JSONObject dataObj = new JSONObject();
            chkBoxObj.put("data", dataObj);
            dataObj.put("componentId", 9);          //No I18N
            dataObj.put("checkboxes", chkBoxArr);          //No I18N
            JSONObject chkBox1 = new JSONObject();
            // Report 1 gets two boxes whose lower-case IDs are paired with camel-case field names
            // in fillSelectedValues.
            chkBox1.put("LABEL", rb!= null ? rb.getString("admp.reports.schedule_reports.schedule_divs.reportfilter.exclude_disabled") : "admp.reports.schedule_reports.schedule_divs.reportfilter.exclude_disabled");          //No I18N
            chkBox1.put("ID", "excludedisabled");          //No I18N
            chkBoxArr.put(chkBox1);
            JSONObject chkBox2 = new JSONObject();
            chkBox2.put("LABEL", rb!= null ? rb.getString("admp.reports.schedule_reports.schedule_divs.reportfilter.exclude_never_loggedon") : "admp.reports.schedule_reports.schedule_divs.reportfilter.exclude_never_loggedon");          //No I18N
            chkBox2.put("ID", "excludeneverlogon");          //No I18N
            chkBoxArr.put(chkBox2);
            inputComponents.put(chkBoxObj);
        } else if(reportId == ReportsUtil.USERS_NOT_IN_GROUP_ID.intValue()) {
            JSONObject chkBoxObj = new JSONObject();
            JSONArray chkBoxArr = new JSONArray();
            chkBoxObj.put("name", "input-checkbox");
            JSONObject dataObj = new JSONObject();
            chkBoxObj.put("data", dataObj);
            dataObj.put("componentId", 9);          //No I18N
            dataObj.put("checkboxes", chkBoxArr);          //No I18N
            JSONObject chkBox1 = new JSONObject();
            chkBox1.put("LABEL", rb!= null ? rb.getString("admp.reports.user_reports.adv_grp_members.show_users_not_in_common_members") : "admp.reports.user_reports.adv_grp_members.show_users_not_in_common_members");          //No I18N
            chkBox1.put("ID", "notInAnyGroup");          //No I18N
            chkBoxArr.put(chkBox1);
            inputComponents.put(chkBoxObj);
        } else if (reportId == 53) {
            // Reports 53 and 78 share the excludeADUser box, and 78 adds
            // excludeNonInteractiveLogon.
            JSONObject chkBoxObj = new JSONObject();
            JSONArray chkBoxArr = new JSONArray();
            chkBoxObj.put("name", "input-checkbox");
            JSONObject dataObj = new JSONObject();
            chkBoxObj.put("data", dataObj);
            dataObj.put("componentId", 9);          //No I18N
            dataObj.put("checkboxes", chkBoxArr);          //No I18N
            JSONObject chkBox1 = new JSONObject();
            chkBox1.put("LABEL", rb!= null ? rb.getString("admp.reports.user_reports.group_members.is_include_ad_inactive_users") : "admp.reports.user_reports.group_members.is_include_ad_inactive_users");
            chkBox1.put("ID", "excludeADUser");
            chkBoxArr.put(chkBox1);
            inputComponents.put(chkBoxObj);
        } else if (reportId == 78) {
            JSONObject chkBoxObj = new JSONObject();
            JSONArray chkBoxArr = new JSONArray();
            chkBoxObj.put("name", "input-checkbox");
            JSONObject dataObj = new JSONObject();
            chkBoxObj.put("data", dataObj);
            dataObj.put("componentId", 9);          //No I18N
            dataObj.put("checkboxes", chkBoxArr);          //No I18N
            JSONObject chkBox1 = new JSONObject();
            chkBox1.put("LABEL", rb!= null ? rb.getString("admp.reports.user_reports.group_members.is_include_ad_inactive_users") : "admp.reports.user_reports.group_members.is_include_ad_inactive_users");
            chkBox1.put("ID", "excludeADUser");
            chkBoxArr.put(chkBox1);
            JSONObject chkBox2 = new JSONObject();
            chkBox2.put("LABEL", rb!= null ? rb.getString("admp.o365.reports.inactive.azuread.users.exclude.non.interactive.last_logon") : "admp.o365.reports.inactive.azuread.users.exclude.non.interactive.last_logon");
            chkBox2.put("ID", "excludeNonInteractiveLogon");
            chkBoxArr.put(chkBox2);
            inputComponents.put(chkBoxObj);
        }
        // The loop starts at 1 for the same reason as the mapping loop in fillSelectedValues;
        // checkbox components appended above sit at the end and are reached by it, so they also
        // get source schReport.
        for(int i=1; i<inputComponents.length(); i++) {
            JSONObject component = inputComponents.getJSONObject(i);
            JSONObject data = component.getJSONObject("data");
            // source is written on each component from index 1 on, appended checkboxes included,
            // overwriting any source already there.
            data.put("source", "schReport");
            int componentId = data.getInt("componentId");          //No I18N
            if(componentId == SEARCHABLE_SELECT_BOX) {
                // The nested refine-result is dropped from select boxes and object selectors in
                // this form. The FOLDER_PERMISSION component of 803 keeps its own.
                data.remove("refineResult");
                // 103's two boxes default to Security and Domain Local, which any stored type and
                // scope later replace.
                if(reportId == 103){
                    String returnAs = data.getString("returnAs");
                    if(returnAs.equals("grouptype")){
                data.put("selectedValue", "Security");          //No I18N
                    }
                    else if(returnAs.equals("groupscope")){
                        data.put("selectedValue", "Domain Local");          //No I18N
            }
                }
            } else if(componentId == OBJECT_SELECTION){
                data.remove("refineResult");
                if(reportId == 951) {
                    // Some reports get different popup ids here than in getComponentSpecificData:
                    // 951 goes from 203 to 202, and 18, 956 and 108 go from 132 to 131.
                    data.put("popupId", 202);
                }
                else if(reportId == 18 || reportId == 956){
                    data.put("popupId", 131);
                } else if(reportId == 38 || reportId == 51){
                    data.put("popupId", 118);
                } else if(reportId == 110 || reportId == 10) {
                    // isExcludeNestedGroups starts as the string false and is replaced by a stored
                    // value in fillSelectedValues when one exists.
                    data.put("isExcludeNestedGroups", "false");
                } else if(reportId == 108) {
                    data.put("popupId", 131);
                    data.put("isExcludeNestedGroups", "false");
                }
            }     
        }
    }

    //Utility that takes HashMap and fill the JSONObject with the mapped values
    public static void fillDashBoardReportResultFilters(JSONObject reportInputs, HashMap selectedInputs){
        try{
            // The value must be a Hashtable. Only JSONException is caught, so a ClassCastException
            // from any other type reaches the caller.
            reportInputs.put("dashBoardReportResultFilters", FcJSONUtility.mapToJSONObject((Hashtable) selectedInputs.get("dashBoardReportResultFilters")));          //No I18N
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    //Utility that fills the show-only and exclude filter properties from the selected refine result filters
    public static void getRefineResultFilterProps(Integer reportId,JSONObject filters,Properties showOnlyFilter, Properties excludeFilter,String EVERYONE_WITH_FULCONTROL_FILTER, String PERMOF_SELECTED_ACCONTS_FILTER, String PERMOF_SELECTED_GROUPS_MEMBERS_FILTER, String domainName,Long loginId){
        try {
            // Translates the selected refine filters into showOnlyFilter and excludeFilter, keyed
            // by each filter's FILTER_KEY, changing both Properties in place. Single-valued
            // filters become true, while multi-valued ones and the everyone-full-control filter
            // become maps of SID to a list of masks.
            SelectQuery query  = new SelectQueryImpl(Table.getTable("RefineReportResultFilters"));          //No I18N
            query.addSelectColumn(Column.getColumn("RefineReportResultFilters","*"));          //No I18N
            Criteria cri = new Criteria(Column.getColumn("RefineReportResultFilters", "REPORT_ID"), reportId, 0);          //No I18N
            query.setCriteria(cri);
            // Only FILTER_KEY and IS_MULTI_VALUED are read from the rows, and the query has no
            // sort.
            DataObject dataObj = CommonUtil.getCachedPersistence().get(query);
            // Key "1" of filters holds the show-only filters and key "2" the exclude filters; a
            // missing key throws and the catch below drops the rest of the work.
            for(int i =1; i<=2;i++) {
            Properties prop = (i==1) ? showOnlyFilter : excludeFilter;
                JSONObject filterProps = filters.getJSONObject(String.valueOf(i));
                // The keys under each group are filter ids as decimal strings; Long.valueOf throws
                // on anything else, which ends the work.
                Iterator it = filterProps.keys();
                while(it.hasNext()){
                    String filterId = (String)it.next();
                    Criteria c = new Criteria(Column.getColumn("RefineReportResultFilters", "FILTER_ID"), Long.valueOf(filterId), 0);          //No I18N
                    // Filter ids not configured for this report find no row and are skipped.
                    Row r = dataObj.getRow("RefineReportResultFilters", c);          //No I18N
                    if(r!=null) {
                        String filterKey = (String)r.get("FILTER_KEY");          //No I18N
                        Boolean isMultiValuedFilter = (Boolean)r.get("IS_MULTI_VALUED");          //No I18N
                        // IS_MULTI_VALUED is unboxed, so it must not be null. The
                        // everyone-full-control filter takes this path even when it is not marked
                        // multi-valued.
                        if(isMultiValuedFilter || filterId.equals(EVERYONE_WITH_FULCONTROL_FILTER)) {
                            Properties multiValueProperties =null;
                            // An existing map under the same FILTER_KEY is reused, so filters that
                            // share a key merge their SIDs into one map.
                            if(prop.containsKey(filterKey)) {
                                multiValueProperties = (Properties) prop.get(filterKey);
                            } else {
                                multiValueProperties = new Properties();
                            }
                            if(filterId.equals(EVERYONE_WITH_FULCONTROL_FILTER)) {
                                    ArrayList maskVals = new ArrayList();
                                // Example: 2032127 is 0x1F01FF, the NTFS full-control access mask,
                                // stored against S-1-1-0, the well-known Everyone SID.
                                Long fullControl = 2032127L;
                                    maskVals.add(fullControl);
                                // S-1-1-0 is put whether or not the map already held it, replacing
                                // any earlier mask list for that SID.
                                multiValueProperties.put("S-1-1-0",maskVals);
                                prop.put(filterKey,multiValueProperties);
                            } else if(filterId.equals(PERMOF_SELECTED_ACCONTS_FILTER)) {
                                // Example: under group "1", {"id":{"10":{"S-1-5-x":"n"}}} gives
                                // showOnlyFilter an entry for that filter's key holding
                                // {"S-1-5-x":[-1]}.
                                JSONObject filterProp = filterProps.getJSONObject(filterId);
                                Iterator objTypeIt = filterProp.keys();
                                while(objTypeIt.hasNext()) {
                                    String objectType = (String)objTypeIt.next();
                                    JSONObject selectedAccs = filterProp.getJSONObject(objectType);
                                    Iterator slctAccIt = selectedAccs.keys();
                                    while(slctAccIt.hasNext()) {
                                        String objSid = (String)slctAccIt.next();
                                        ArrayList maskVals = new ArrayList();
                                        // A mask of -1 is stored for each selected account.
                                        maskVals.add(-1L);
                                        multiValueProperties.put(objSid, maskVals);
                }
                    }
                                // The filter key is set only when at least one account was added,
                                // so an empty selection leaves no entry.
                                if(!multiValueProperties.isEmpty()) {
                                    prop.put(filterKey,multiValueProperties);                                
                                }
                            } else if(filterId.equals(PERMOF_SELECTED_GROUPS_MEMBERS_FILTER)){
                                JSONObject filterProp = filterProps.getJSONObject(filterId);
                                Iterator objTypeIt = filterProp.keys();
                                // One mask list is shared by every member SID put below, so
                                // changing one entry's list changes them all.
                                ArrayList maskVals = new ArrayList();
                                maskVals.add(-1L);
                                while(objTypeIt.hasNext()) {
                                    String objectType = (String)objTypeIt.next();
                                    JSONObject selectedAccs = filterProp.getJSONObject(objectType);
                                    Iterator slctAccIt = selectedAccs.keys();
                                    while(slctAccIt.hasNext()) {
                                        String objSid = (String)slctAccIt.next();
                                        // Each selected group's member SIDs are looked up in
                                        // domainName for the login. A result without MembersSID or
                                        // MemberList throws and ends the rest of the work.
                                        Properties p = ADHandler.getGroupMembersSID(domainName, loginId, objSid);
                                        Properties membersSIDProp = (Properties)p.get("MembersSID");          //No I18N
                                        ArrayList<String> membersList = (ArrayList)membersSIDProp.get("MemberList");          //No I18N
                                        for(String sid : membersList) {
                                            multiValueProperties.put(sid, maskVals);
                                        }
                                    }
                                }
                                if(!multiValueProperties.isEmpty()){
                                    prop.put(filterKey,multiValueProperties);                                    
                                }
                            }
                        } else {
                            // Single-valued filters are switched on with true;
                            // EffectivePermissions also gets an empty map of group SIDs to member
                            // SIDs, expected to be filled later.
                            prop.put(filterKey, true);
                            if(filterKey.equals("EffectivePermissions")) {
                                prop.put("groupSIDVsMembersSID", new Properties());          //No I18N
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            // Errors are printed only; the two Properties keep whatever was put before the
            // failure.
            e.printStackTrace();
        }
    }
}
