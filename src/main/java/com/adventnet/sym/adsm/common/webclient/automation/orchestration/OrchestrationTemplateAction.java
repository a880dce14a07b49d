/*
 * Serves the orchestration-template screens as JSON request handlers. Each handler reads request
 * parameters and the session login id, checks access through ClientAuthorizationUtil or the
 * per-login authorized-template map, builds a JSONObject or JSONArray, and writes it with
 * ClientUtil.writeJSONResponse. getTableLayouts stores the configured view columns in an instance
 * field, and listOrchestrationTemplateRows passes that field on, so the layout call must run first
 * on the same instance. Several handlers catch every exception and only print it, so a failure
 * writes no response; the rest declare throws Exception and let it propagate.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.WebhookResponseParameterUtil;
import com.adventnet.sym.adsm.common.webclient.automation.MgmtAutomationAction;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one shared piece of state, the column list, besides the static logger and the lazily
 * created singleton.
 */
public class OrchestrationTemplateAction extends DispatchAction { 
	/**
	 * Set only by getTableLayouts and read by listOrchestrationTemplateRows, which passes it to
	 * the handler; until the layout call runs on this instance it is null.
	 */
	ArrayList viewColumnList = null;
	private static Logger logger = Logger.getLogger(OrchestrationTemplateAction.class.getName());
    /**
     * The volatile write ensures that a thread seeing a non-null reference in the unsynchronized
     * first check also sees a fully constructed object.
     */
    private static volatile OrchestrationTemplateAction instance = null;

	public OrchestrationTemplateAction() {
		super();
	}
	
    /**
     * Double-checked lazy creation: the outer check skips locking once the instance exists, and
     * the inner check runs under the class lock.
     */
    public static OrchestrationTemplateAction getInstance() {
        if (instance == null) {
            synchronized (OrchestrationTemplateAction.class) {
                // Re-checked under the lock so that two threads that both passed the outer check
                // do not each create an instance.
                if (instance == null) {
                	instance = new OrchestrationTemplateAction();
                }
            }
        }

        return instance;
    }
    
    /**
     * The default folder is the server.dir system property plus "Scripts". A non-null, non-empty
     * CUSTOM_SCRIPT_SAFE_FOLDER parameter replaces it.
     */
    public void getSafeFolderPath(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        String safeFolderValue = ADSMPersUtil.getSyMParameter("CUSTOM_SCRIPT_SAFE_FOLDER");
        File safeFolder = new File( System.getProperty("server.dir") + java.io.File.separator + "Scripts");
        if(safeFolderValue != null && !safeFolderValue.equals("")) {
        	safeFolder = new File(safeFolderValue);
        }
        // A separator is appended to the path text so the client can join file names directly;
        // with server.dir "/opt/app" the value is "/opt/app/Scripts/".
        responseObj.put("safeFolderPath", safeFolder.toPath() + File.separator);
        
        ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    
    /**
     * Sends the grid skeleton: authorization flags, column definitions, initial paging and sort
     * settings. It sends an empty resultList and a totalCount of 0, so the rows must be fetched
     * separately.
     */
    public void getTableLayouts(HttpServletRequest request, HttpServletResponse response) {
    	try {
	        JSONObject responseObj = new JSONObject();
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
	        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	        responseObj.put("isAuthorized",ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID));
	        responseObj.put("isWebhookAuthorised",ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID));
	        responseObj.put("resultList", new JSONArray());
	        responseObj.put("multiValueList", new JSONObject());

	        Long cvId = ColumnConfiguration.getDefaultCvId("OrchestrationTemplate");
	        // This assignment is the only place the shared column list is set; later row listing
	        // relies on it.
	        viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
	        
	        JSONArray cols = new JSONArray();
	        JSONObject col = new JSONObject();
	        // The synthetic actions column is always first and is not part of the stored view
	        // configuration.
	        col.put("columnName", "actions");
	        col.put("columnDispName", rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
	        col.put("colWidth","10%");
	        cols.put(col);
	        for (int i = 0; i < viewColumnList.size(); i++) {
	            HashMap columnProp = (HashMap) viewColumnList.get(i);
	            col = new JSONObject();
	            String columnName = (String)columnProp.get("COLUMN_NAME");
	            col.put("columnName", columnName);
	            // DISPLAY_NAME holds a resource key, not text; it is localized through the
	            // request's bundle.
	            col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
	            col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
	            if(columnName.equalsIgnoreCase("ASSOCIATED_PROFILES")){
	            	col.put("isMoreLink", true);
	            	col.put("linkResultView","tableView");
	            	col.put("wrapColumn", true);
	            	col.put("colWidth", "30%");
	            }
	            else if(columnName.equalsIgnoreCase("ORCHESTRATION_TEMPLATE_HISTORY")){
	            	col.put("isActionLink", true);
	            	col.put("colWidth", "150px");
	            }
	            else if(columnName.equalsIgnoreCase("RUN_NOW")){
		    		    // Skipping here bypasses cols.put, so a login without this action receives
		    		    // no RUN_NOW column at all rather than a hidden one.
		    		    if(!HelpdeskUtil.isAuthorizedAction(loginId, 12011L)) {
	            		    continue;
	            	     }
            		col.put("isRunNow", "Run Now");
	            }
	            else{
	            	col.put("colWidth", "20%");
	            }
	            cols.put(col);
	        }
	        responseObj.put("cols", cols);

	        JSONObject jsonObj = new JSONObject();
	        ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("OrchestrationTemplate");
	        Integer range = NavigateRangeUtil.getDefaultRange("OrchestrationTemplate", loginId);

	        // The first page covers rows 1 through the user's default range; with a range of 25
	        // the client first shows rows 1 to 25.
	        jsonObj.put("startIndex", 1);
	        jsonObj.put("toIndex", range);
	        jsonObj.put("rangeList", new JSONArray(rangeList));
	        jsonObj.put("range", range);
	        jsonObj.put("isMiniNav", false);
	        jsonObj.put("totalCount", 0);
	        jsonObj.put("isNavigate", false);
	        responseObj.put("pageNavigateData", jsonObj);

	        responseObj.put("sortCol", "TEMPLATE_NAME");
	        responseObj.put("sortingOrder", true);
            // The execution-history dialog pages separately, starting at 50 rows with its own
            // range choices.
            responseObj.put("HISTORY_RANGE", 50);
            responseObj.put("HISTORY_RANGES", new JSONArray(NavigateRangeUtil.getRangeListForModule("OrchestrationTemplateHistory")));
	        
	        ClientUtil.writeJSONResponse(response, responseObj);
		}catch(Exception e) {
			e.printStackTrace();		
		}
	}  

	
    /**
     * Lists the templates mapped to the current login. A single query fetches them, and then
     * searching, sorting and paging all happen in memory on the fetched rows.
     */
    public void getIMWorkflowTemplates(HttpServletRequest request, HttpServletResponse response) {
    	try{
    		JSONObject resultJSON = new JSONObject();
    		// The params parameter must be JSON text; if it is missing or malformed, the
    		// constructor throws, the exception is caught below and nothing is written.
    		JSONObject params = new JSONObject(request.getParameter("params"));
    		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    		HttpSession session = request.getSession();
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    		JSONArray templatesJSONArr = new JSONArray();
    		List<JSONObject> tempSortList = new ArrayList<>();
    		Criteria criteria = null;
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
    		query.addJoin(new Join("ADSIMDataTemplate","FcHDTtoTemplateMapping",new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},1));
    		Criteria loginCriteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping","LOGIN_ID"),loginId,0);
			criteria = new Criteria(Column.getColumn("ADSIMDataTemplate","STATUS"),Integer.valueOf(3),1);
			// Only the presence of includeDisabled matters; its value is never read.
			if (!params.has("includeDisabled")) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSIMDataTemplate","STATUS"), Integer.valueOf(1), 0));
			}
			
			if (params.has("isWorkflow")) {
				query.addJoin(new Join("ADSIMDataTemplate","FcWFTtoTemplateMapping",new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},1));
				// The two login mappings are ORed, so a template qualifies through either one. The
				// combined login criterion is then ANDed with the status criteria as one group.
				loginCriteria = loginCriteria.or(new Criteria(Column.getColumn("FcWFTtoTemplateMapping","LOGIN_ID"),loginId,0));
			}
			criteria = criteria.and(loginCriteria);


			// Sorting defaults to TEMPLATE_NAME, ascending.
			String sortColumn = params.optString("SORT_COLUMN", "TEMPLATE_NAME");
			Boolean sortOrder = params.optBoolean("SORT_ORDER", true);
			String searchText = new String();
			boolean isSearch = params.optBoolean("IS_SEARCH");
			if (isSearch) {
				// The search text is lowercased to match the lowercased template name below, which
				// makes the match case-insensitive.
				searchText = params.optString("SEARCH_TEXT", null).toLowerCase();
			}

			query.addSelectColumn(Column.getColumn(null, "*"));
    		// The database sort gives the initial row order. The in-memory sort below then
    		// re-orders the rows by the same key as it appears in the built JSON.
    		query.addSortColumn(new SortColumn(Column.getColumn("ADSIMDataTemplate",sortColumn),sortOrder)); 

    		if(criteria != null){
    			query.setCriteria(criteria);
    		}

    		DataObject templateDO = CommonUtil.getPersistence().get(query);


			if (!templateDO.isEmpty()) {
				Iterator it = templateDO.getRows("ADSIMDataTemplate");
				while (it.hasNext()) {
					Row templateRow = (Row) it.next();
					if (templateRow != null) {
						JSONObject templateObj = new JSONObject();
						templateObj.put("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
						// IS_DEFAULT is unboxed from the row, so that column must be non-null.
						boolean is_default = (Boolean) templateRow.get("IS_DEFAULT");

						// Search is matched here against the template name
						if(isSearch && !(templateRow.get("TEMPLATE_NAME").toString().toLowerCase().contains(searchText))) {
							continue;
						}
						
						if (is_default) {
							// The name and description are looked up as resource keys and then
							// HTML-escaped before they reach the client.
							templateObj.put("TEMPLATE_NAME",EscapeUtil.escSplCharsAsHTML(rb.getString((String) templateRow.get("TEMPLATE_NAME"))));
							templateObj.put("TEMPLATE_DESCRIPTION",EscapeUtil.escSplCharsAsHTML(rb.getString((String) templateRow.get("TEMPLATE_DESCRIPTION"))));
						} else {
							templateObj.put("TEMPLATE_NAME",EscapeUtil.escSplCharsAsHTML(rb.getString((String) templateRow.get("TEMPLATE_NAME"))));
							templateObj.put("TEMPLATE_DESCRIPTION",EscapeUtil.escSplCharsAsHTML(rb.getString((String) templateRow.get("TEMPLATE_DESCRIPTION"))));
						}
						templateObj.put("CREATED_BY", templateRow.get("CREATED_BY"));
						templateObj.put("CREATED_ON", templateRow.get("CREATED_ON"));
						templateObj.put("LAST_MODIFIED", templateRow.get("LAST_MODIFIED"));
						templateObj.put("STATUS", templateRow.get("STATUS"));
						// Only rows that pass the search reach this list, so its size is the
						// filtered total and not the count the query returned.
						tempSortList.add(templateObj);
                    }
                }

                // Sort the resolved values case-insensitively by the chosen column
                Collections.sort(tempSortList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        try {
                            // The comparison uses lowercased text, so "alpha" sorts before "Beta".
                            // Numeric columns compare as text, so 10 sorts before 9 in ascending
                            // order. If the column is not among the copied keys, every value is ""
                            // and the stable sort keeps the database order.
                            String val1 = o1.optString(sortColumn).toLowerCase();
                            String val2 = o2.optString(sortColumn).toLowerCase();
                            if (sortOrder) {
                                return val1.compareTo(val2);
                            } else {
                                return val2.compareTo(val1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                // Apply the requested page range
				int startIndex = 1;
				int range = tempSortList.size();
				if (params.has("RANGE") && params.has("START_INDEX")) {
					startIndex = params.getInt("START_INDEX");
					range = params.getInt("RANGE") + startIndex - 1;
				}
				// The end is clamped to the list size; with 15 matches the request above yields
				// rows 11 to 15.
				if (range > tempSortList.size()) {
					range = tempSortList.size();
				}
						

				for (int i = startIndex - 1; i < range; i++) {
					templatesJSONArr.put(tempSortList.get(i));
				}
    		}
    		resultJSON.put("templateList", templatesJSONArr);
			// totalCount is the filtered count before paging, which the client needs to build its
			// page navigation.
			resultJSON.put("totalCount", tempSortList.size());
			// The create-template flag mirrors the orchestration-template action permission.
			if (ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID)) {
				resultJSON.put("isCreateTemplate", true);
			} else {
				resultJSON.put("isCreateTemplate", false);
			}
			ClientUtil.writeJSONResponse(response, resultJSON);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Authorization is per domain: the first domainName value is checked for the workflow action
     * before any history is read.
     */
    public void getTemplateExecution(HttpServletRequest request, HttpServletResponse response) {
		try {
			String[] domain = request.getParameterMap().get("domainName");
			if (!ClientAuthorizationUtil.isAuthorizedWorkflowAction(request, domain[0],
					6001L)) {
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
			} else {
				JSONArray resultJSON = new JSONArray();
				// executionId arrives as JSON array text and templateId as a decimal string. On
				// success the response body is an array, not an object.
				resultJSON = OrchestrationUtil.getExecutionHistory(
						Long.parseLong(request.getParameter("templateId")),
						I18N.getInstance().getBundle(request),
						new JSONArray(request.getParameter("executionId")));
				ClientUtil.writeJSONResponse(response, resultJSON);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Reports whether a template is both in the login's authorized-template map and matched by the
     * database status criterion.
     */
    public void getStatus(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject resultJSON = new JSONObject();
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String templateId = request.getParameter("templateId").toString();
			// The returned JSON maps template id strings to names, so a key lookup serves both as
			// the access check and as the name lookup.
			String jsonString = FcTemplateAuthorization.getAllAuthorizedTemplates(loginId, rb, false);
			JSONObject layoutJsonObject = new JSONObject(jsonString);
			Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(3), 1);
			crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
			DataObject DO = CommonUtil.getPersistence().get("ADSIMDataTemplate", crit);

			// Both conditions must hold; otherwise status is false and templateName is empty.
			if (layoutJsonObject.has(templateId) && !DO.isEmpty()) {
				resultJSON.put("templateName", layoutJsonObject.getString(templateId));
				resultJSON.put("status", true);
			}
			else {
				resultJSON.put("templateName", "");
				resultJSON.put("status", false);
			}
			ClientUtil.writeJSONResponse(response, resultJSON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Either of the two action permissions is enough to read the audit of one execution.
     */
    public void getTemplateExecutionAudit(HttpServletRequest request, HttpServletResponse response) {
		try {
			Long executionId = Long.parseLong(request.getParameter("executionId"));
			HttpSession session = request.getSession();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			if(ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.CUSTOM_ACTION_ACTION_ID) || 
					ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(8000L))) {
				JSONObject executionJson = OrchestrationUtil.getTemplateExecutionAudit(executionId,session,rb);
				ClientUtil.writeJSONResponse(response, executionJson);
			}
			else {
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Preview is allowed only for templates in the login's authorized map; the isWorkflow flag
     * selects the variant of that map.
     */
    public void previewTemplate(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject resultJSON = new JSONObject();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long templateId = Long.parseLong(request.getParameter("templateId"));
			boolean isWorkflow = Boolean.parseBoolean(request.getParameter("isWorkflow"));
			String jsonString = FcTemplateAuthorization.getAllAuthorizedTemplates(loginId, rb, false,isWorkflow);
			JSONObject layoutJsonObject = new JSONObject(jsonString);
			if (layoutJsonObject.has(templateId.toString())) {
				IMDataTemplate templateObj = new IMDataTemplate();
				// init loads the template by id; the serialized form becomes the response body,
				// and two flags are added to it.
				templateObj.init(templateId);
				resultJSON = templateObj.serializeToJson();
				Boolean isNotificationTemplatePreviewAuthorized = true;
				Boolean isWebhookTemplatePreviewAuthorized = true;
				// The notification-template preview flag is true when any one of four actions is
				// permitted.
				if (ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID)
					|| ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)
					|| ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.REPORT_TAB_ACTION_ID)
					|| ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
					isNotificationTemplatePreviewAuthorized = true;
				} else {
					isNotificationTemplatePreviewAuthorized = false;
				}
				// The webhook flag tells the client whether linked webhook templates may be
				// previewed.
				if(ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) {
					isWebhookTemplatePreviewAuthorized = true;
				}
				else {
					isWebhookTemplatePreviewAuthorized = false;
				}
				resultJSON.put("isNotificationTemplatePreviewAuthorized", isNotificationTemplatePreviewAuthorized);
				resultJSON.put("isWebhookTemplatePreviewAuthorized", isWebhookTemplatePreviewAuthorized);
				ClientUtil.writeJSONResponse(response, resultJSON);
			}
			else {
				ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Fetches one page of template rows. It passes the column list stored by getTableLayouts, so
     * the layout request must have run first on this instance.
     */
    public void listOrchestrationTemplateRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
         HttpSession session = request.getSession();
         Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
         JSONObject responseObj = new JSONObject();
         if(!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID)
        		 && !ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID)){
        	 responseObj.put("isAuthorized", false);
         }else{
        	 JSONObject reqParams = new JSONObject(request.getParameter("params"));
        	 responseObj = OrchestrationTemplateHandler.getTemplateList(reqParams,viewColumnList, loginId, rb);
             // The key name here is webhook_authorised, which differs from isWebhookAuthorised in
             // the layout response; client code reads each from its own response.
             responseObj.put("webhook_authorised",ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID));
         }
         ClientUtil.writeJSONResponse(response, responseObj);
    } 
    
    /**
     * With non-short-circuit & on booleans, both checks always run. Access is refused only when
     * both fail.
     */
    public void updateTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject responseObj = new JSONObject();
    	Locale locale = request.getLocale();
    	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        if (!ClientAuthorizationUtil.isAuthorized(request, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID)& !OrchestrationUtil.isTemplateAuthorised(request)){
        	responseObj.put("isAuthorized", false);
        }
        else{
        	JSONObject params = new JSONObject(request.getParameter("params"));
        	// The acting user's id is derived from the session login id and added to params before
        	// the handler applies the status change.
        	params.put("userId",CommonUtil.getUserId((Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID")));
        	// The handler writes its result into responseObj in place; the method itself only adds
        	// the authorization flag.
        	OrchestrationTemplateHandler.updateTemplateStatus(params,responseObj,I18N.getInstance().getBundle(request),rb);
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    	
	}
    
    /**
     * Returns the names of the domains delegated to this login for the orchestration-template
     * action.
     */
    public void getAuthorizedDomainNameList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");   
        ADMPAuthObject authObject =(ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        JSONObject responseObj = new JSONObject();
        ArrayList delegatedDomainList = HDTDomainHandler.getDomainListForUser(loginId, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID,authObject);
        ArrayList domainList = new ArrayList();
        for(int i=0; i< delegatedDomainList.size(); i++) {
			Properties p = (Properties) delegatedDomainList.get(i);
			// Each delegated entry is a Properties object; only its DOMAIN_NAME is kept.
			domainList.add(p.getProperty("DOMAIN_NAME"));
        }
        responseObj.put("domainNames", domainList);
        ClientUtil.writeJSONResponse(response, responseObj);
    }

    /**
     * Builds the condition-field metadata for one block type. An unrecognized blockType leaves the
     * response an empty object, and a missing blockType makes the string switch throw.
     */
    public void getCFDetailsForOrchestration(HttpServletRequest request,HttpServletResponse response) throws Exception {
    	JSONObject responseObj = new JSONObject();
    	String blockType = request.getParameter("blockType");
    	Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
	    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
	    switch(blockType) {
        case "script" :
          {
        	  	JSONArray scriptFilters = new JSONArray();
        	  	JSONObject filterObject = new JSONObject();
        	  	// A script block exposes exactly one pseudo-attribute, scriptMessage, whose type
        	  	// is script.
        	  	filterObject.put("dbColumnName","scriptMessage");
  			    scriptFilters.put(filterObject);
				JSONObject scriptFilterType = new JSONObject();
				scriptFilterType.put("scriptMessage", "script");
				
				JSONArray attribVsMatchCriteriaList = MgmtAutomationAction.getattribVsMatchCriteriaList(rb,scriptFilters, scriptFilterType,false);
				responseObj.put("columnArray", scriptFilters);
				responseObj.put("columnTypeMap", scriptFilterType);
				responseObj.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
				responseObj.put("attribGroupMapList", MgmtAutomationAction.getAttributeGroupMapList(rb,scriptFilters,false));
				responseObj.put("attribVsComponentList", MgmtAutomationAction.getAttributeVSComponentList(scriptFilters,scriptFilterType,false));
        	  	break;
          }
        case "condition" :
          {
        	  	// Condition blocks reuse the report filter inputs, and the audit attribute group
        	  	// is then appended to the arrays they contain.
        	  	responseObj = CustomReportHandler.getDBColumnFilterInputs(1,CustomReportUtil.ADSEARCH_REPORT_ID, loginId, rb);
        	  	addAuditPropAsCF(responseObj,rb);
        	  	break;
          }
        case "webhook" :
	      {
        	  	String webhookIds = request.getParameter("webhookIds");
        	  	// The webhookIds format is described on fillCFDetailsForWebhookCondition.
        	  	responseObj = fillCFDetailsForWebhookCondition(webhookIds,rb);
        	  	break;
	      }
        default :
          break;
      }
      ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    /**
     * Loads one attribute group with its attributes, components and match criteria in a single
     * joined query, then resolves related rows from the loaded DataObject. It appends to the three
     * arrays already present in responseObj; if any array is missing, getJSONArray throws and the
     * exception is caught.
     */
    private void addAuditPropAsCF(JSONObject responseObj, AdventNetResourceBundle rb) {
		Long orchestration_audit_criteria_group_id = 13l;

    	try {
    		Table baseTable = Table.getTable("AdsmAttributeGroups");
    		SelectQuery query = new SelectQueryImpl(baseTable);
    		query.addSelectColumn(Column.getColumn(null, "*"));

    		query.addJoin(new Join(baseTable, Table.getTable("AdsmAttribToAttribGroupMapping"),
    				new String[]{"ATTRIB_GROUP_ID"}, new String[]{"ATTRIB_GROUP_ID"}, 2));	
    		query.addJoin(new Join(Table.getTable("AdsmAttribToAttribGroupMapping"), Table.getTable("AdsmAttribToComponentMapping"),
    				new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));	  
    		query.addJoin(new Join(Table.getTable("AdsmAttribToAttribGroupMapping"), Table.getTable("ADSMAttributeDetails"),
    				new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));	
    		query.addJoin(new Join(Table.getTable("AdsmAttribToComponentMapping"), Table.getTable("FcComponents"),
    				new String[]{"DEFAULT_COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2));	
    		query.addJoin(new Join(Table.getTable("AdsmAttribToAttribGroupMapping"), Table.getTable("AdsmAttribToCFMatchCriteria"),
    				new String[]{"ATTRIB_ID"}, new String[]{"ATTRIB_ID"}, 2));	
    		query.addJoin(new Join(Table.getTable("AdsmAttribToCFMatchCriteria"), Table.getTable("ADMPMgmtRulesMatchCriterias"),
    				new String[]{"MATCH_CRITERIA_ID"}, new String[]{"MATCH_CRITERIA_ID"}, 2));	

    		query.setCriteria(new Criteria(Column.getColumn("AdsmAttributeGroups", "ATTRIB_GROUP_ID"), orchestration_audit_criteria_group_id,0));
    		DataObject dataObj = CommonUtil.getPersistence().get(query);
    		
    		if(!dataObj.isEmpty()) {

				// These arrays are mutated in place, so the re-puts at the end store the same
				// objects again.
				JSONArray attribGroupMapList = responseObj.getJSONArray("attribGroupMapList");
				JSONArray attribVsComponentList = responseObj.getJSONArray("attribVsComponentList");
				JSONArray attribVsMatchCriteriaList =responseObj.getJSONArray("attribVsMatchCriteriaList");
				
				// Only the first group row is read; the query criterion selects a single group id.
				Row attribGroupRow = dataObj.getFirstRow("AdsmAttributeGroups");
				Long attribGroupId = (Long) attribGroupRow.get("ATTRIB_GROUP_ID");
			    JSONObject attribGroupMap = new JSONObject();
			    attribGroupMap.put("ATTRIB_GROUP_ID", attribGroupId);
			    attribGroupMap.put("label", rb.getString((String) attribGroupRow.get("ATTRIB_GROUP_NAME")));
	
			    JSONArray attribMapList = new JSONArray();
			    attribGroupMap.put("optionList", attribMapList);
			    
		    	Criteria criteria = new Criteria(
						Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_GROUP_ID"), attribGroupId,0);
			    // Filtering the loaded DataObject needs no further database round trip.
			    Iterator attribListIterator = dataObj.getRows("AdsmAttribToAttribGroupMapping",criteria);
			    
			    while (attribListIterator.hasNext()) {
					Row attribRow = (Row) attribListIterator.next();
					Integer attribId = (Integer) attribRow.get("ATTRIB_ID");
	
					JSONObject attribMap = new JSONObject();
					attribMap.put("ATTRIB_ID", attribId);
					attribMap.put("IS_DOMAIN_SPECIFIC_ATTRIB", (Boolean) attribRow.get("IS_DOMAIN_SPECIFIC_ATTRIB"));

					// getRow returns one matching row, so each attribute contributes one details
					// row and one component row.
					Row attribDetailsRow = dataObj.getRow("ADSMAttributeDetails", new Criteria(
							Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId,0));
					attribMap.put("ATTRIB_COLUMN_NAME",attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
					attribMap.put("value", attribId);
					attribMap.put("label", rb.getString((String) attribDetailsRow.get("ATTRIB_DISP_NAME")));
					
					attribMapList.put(attribMap);
					
					JSONObject attribCompMap = new JSONObject();
					attribCompMap.put("ATTRIB_ID",attribId);
					Row attribComponentRow = dataObj.getRow("AdsmAttribToComponentMapping", new Criteria(
							Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), attribId,0));
					Long attribCompId = (Long) attribComponentRow.get("DEFAULT_COMPONENT_ID");
					attribCompMap.put("DEFAULT_COMPONENT_ID",attribCompId);
					attribCompMap.put("IS_DOMAIN_SPECIFIC_FIELD",attribComponentRow.get("IS_DOMAIN_SPECIFIC_FIELD"));
			    	// A null data-provider class is sent as an empty string.
			    	String domainSpecificDPClass = attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") != null?(String) attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS"):"";
					attribCompMap.put("DOMAIN_SPECIFIC_DP_CLASS",domainSpecificDPClass);
					Row componentRow = dataObj.getRow("FcComponents", new Criteria(
							Column.getColumn("FcComponents", "COMPONENT_ID"), attribCompId,0));
					attribCompMap.put("COMPONENT_TYPE",(String) componentRow.get("COMPONENT_TYPE"));
					attribVsComponentList.put(attribCompMap);
					
					
					JSONObject attribCritMap = new JSONObject();
					attribCritMap.put("ATTRIB_ID",attribId);
					
					// An attribute may map to several match criteria; each one becomes a
					// value–label pair with a localized name.
					Iterator critIterator = dataObj.getRows("AdsmAttribToCFMatchCriteria", 
							new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "ATTRIB_ID"), attribId, 0));
					JSONArray matchingCriteriaList = new JSONArray();
					while(critIterator.hasNext()) {
						Row critRow = (Row)critIterator.next();

						Row row = dataObj.getRow("ADMPMgmtRulesMatchCriterias", new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), (Integer)critRow.get("MATCH_CRITERIA_ID"),0));
								
							
						JSONObject matchingCriteriaMap = new JSONObject();
						matchingCriteriaMap.put("value", row.get("MATCH_CRITERIA_ID"));
						String matchCriteriaName = (String)row.get("MATCH_CRITERIA_NAME");
						matchingCriteriaMap.put("label", rb.getString(matchCriteriaName));
						matchingCriteriaList.put(matchingCriteriaMap);
					}
					attribCritMap.put("matchingCriteriaList", matchingCriteriaList);
					attribVsMatchCriteriaList.put(attribCritMap);
				}
				attribGroupMapList.put(attribGroupMap);
				responseObj.put("attribGroupMapList", attribGroupMapList);
				responseObj.put("attribVsComponentList", attribVsComponentList);
				responseObj.put("attribVsMatchCriteriaList", attribVsMatchCriteriaList);
			}
    	}catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Turns webhook response parameters into the same three condition-metadata arrays that the
     * other block types produce.
     */
    public static JSONObject fillCFDetailsForWebhookCondition(String webhookIds, AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		JSONArray attribGroupMapLists = new JSONArray();
		JSONObject keyTypeMap = new JSONObject();
		JSONArray totalWebhookKeys = new JSONArray();
		JSONArray totalAttribIds = new JSONArray();
		Long webhookId;
		// The ids arrive as JSON array text. Brackets and quotes are stripped before splitting, so
		// "[\"4\",\"7\"]" becomes "4,7" and then {"4","7"}. For "[]" the single empty piece fails
		// Long.parseLong and the exception propagates.
		String[] webhookStringArray = webhookIds.replaceAll("\\[", "").replaceAll("]", "").replaceAll("\"", "").replaceAll("\"", "").split(",");		
		for(int i=0;i<webhookStringArray.length;i++) {
			webhookId = Long.parseLong(webhookStringArray[i]);
			JSONObject webhookDetails = WebhookResponseParameterUtil.getParamsPathWithDataType(webhookId);
			JSONObject webhook = CustomActionUtil.getWebhookDetails(webhookId);	
			if(!webhookDetails.isEmpty()) {
				JSONArray keys = new JSONArray();
				JSONArray attribIds = new JSONArray();
				// Each top-level key is an attribute id. Its nested keys are parameter paths
				// mapped to their data type, and they are collected both per webhook and across
				// all webhooks.
				for(String key : webhookDetails.keySet()) {
					JSONObject keyMapping = webhookDetails.getJSONObject(key);
					attribIds.put(key);
					totalAttribIds.put(key);
					for(String mapping : keyMapping.keySet()) {
						keys.put(mapping);
						totalWebhookKeys.put(mapping);
						String dataType = keyMapping.getString(mapping);
						// keyTypeMap is shared across webhooks, so a path that appears in two
						// webhooks keeps the data type of the later one.
						keyTypeMap.put(mapping, dataType);
					}
				}
				// Each webhook with parameters gets one group labeled with its name. The index is
				// its position plus one, so a skipped webhook leaves a gap in the numbering.
				attribGroupMapLists.put(MgmtAutomationAction.getAttributeGroupMapListWithAttribId(rb,keys,webhook.getString("WEBHOOK_NAME"),(i+1),attribIds));
			}	
		}
		JSONArray attribVsComponentList = new JSONArray();
		JSONArray attribVsMatchCriteriaLists = new JSONArray();
		// The component and match-criteria lists are built once from the totals of all webhooks,
		// not once per group.
		attribVsComponentList =  MgmtAutomationAction.getAttributeVSComponentListWithAttribId(totalWebhookKeys,keyTypeMap,totalAttribIds);
		attribVsMatchCriteriaLists = MgmtAutomationAction.getattribVsMatchCriteriaListWithAttribIds(rb,totalWebhookKeys,keyTypeMap,totalAttribIds);
	
		responseObj.put("attribGroupMapList", attribGroupMapLists);
		responseObj.put("attribVsComponentList", attribVsComponentList);
		responseObj.put("attribVsMatchCriteriaList", attribVsMatchCriteriaLists);
		return responseObj;
    }    
    
    /**
     * Sends the LDAP attribute names together with every response parameter of the listed
     * webhooks. The ids are parsed with the same bracket-and-quote stripping.
     */
    public void getWebhookParamMappingData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		responseObj.put("ldapAttribute", getLdapAttrList());		
		String webhookIds = request.getParameter("webhookIds");
		String[] webhookStringArray = webhookIds.replaceAll("\\[", "").replaceAll("]", "").replaceAll("\"", "").replaceAll("\"", "").split(",");
		responseObj.put("webhookData",WebhookResponseParameterUtil.getAllWebhookParams(webhookStringArray));
		ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    /**
     * Returns a map where key "11" holds user attribute LDAP names and key "12" holds the group
     * list. Nothing in this method adds to the group list, so it is sent empty.
     */
    public static JSONObject getLdapAttrList(){
        JSONObject ldapAttributesList = new JSONObject();
        JSONArray userLDAPlist =  new JSONArray();
        JSONArray groupLDAPlist =  new JSONArray();
    
        try {
            // Three criteria on ATTRIB_ID and AU_TABLE_NAME are ANDed to select the attribute rows
            // whose LDAP names are listed.
            Criteria criteria = new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(2000),7);
            criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "AU_TABLE_NAME"), null,1));
            criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_ID"), new Integer[] {1004,1144,1145},9));
            DataObject dataObject = CommonUtil.getPersistence().get(AddUserHandler.ATTRIB_TABLE, criteria);

                Iterator iterator = dataObject.getRows(AddUserHandler.ATTRIB_TABLE);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String ldapName = (String)row.get("ATTRIB_LDAP_NAME");
                    userLDAPlist.put(ldapName);
                }
            
        } catch (Exception e) {
            // If the query fails, the error is only printed and the method still returns both keys
            // with whatever names were collected.
            e.printStackTrace();
        }
        ldapAttributesList.put("11",userLDAPlist);
        ldapAttributesList.put("12",groupLDAPlist);
        return ldapAttributesList;
    }
}
