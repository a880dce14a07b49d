/*
 * Implements the incident-workflow callback interface for the orchestration module, so the
 * workflow engine can ask it for permission checks, template audit records, date formatting,
 * search-query parts and per-execution display data. Permission checks join the login,
 * role-mapping and role-permission tables and grant access when at least one row matches the user
 * and a required action id. The request-based check can also require a template mapping row for
 * the login and check the domains named in modify-user-attribute blocks. Creating a template
 * writes mapping rows that later checks read. Many callbacks return fixed values, and the class
 * keeps no state beyond its logger.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import com.calvodex.ads.fw.incident.imworkflow.IMWorkflowInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrchestrationHandler implements IMWorkflowInterface
{

    private static final Logger LOGGER = Logger.getLogger(OrchestrationHandler.class.getName());

    /**
     * Writes a "modified" admin audit entry that compares the old and new template. It uses the
     * current user's login and the default-locale bundle; the template id, block input array,
     * deleted block ids and overwrite flag are not read here.
     */
    @Override
    public void updateIMWFInputs(IMDataTemplate oldTemplateObj, IMDataTemplate newTemplateObj, Long templateId, JSONArray blockInputArray, ArrayList<Long> dBlockIdList, boolean isOverwrite) throws Exception
    {
        Long loginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
        Locale locale = I18NUtil.getDefultLocale();
        AdventNetResourceBundle rb = com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getBundle(locale);
        OrchestrationAdminAuditHandler.fillOrchestrationTemplateAuditDetails(loginId, AdminAuditConstants.ACTION_MODIFIED, oldTemplateObj, newTemplateObj, rb);
    }

    @Override
    public String getEmailBody(String message, JSONObject mailProps)
    {
        return "";
    }

    /**
     * Reads the login id stored in the session and lets DateTimeUtil format the time for that
     * login. If the attribute is absent, null is passed on.
     */
    @Override
    public String formatDate(Long timeInMilli, HttpSession session)
    {
        Long sessionLoginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        return DateTimeUtil.formatDate(timeInMilli, sessionLoginId);
    }

    @Override
    public String decryptRequestString(String value)
    {
        return "";
    }

    /**
     * Decides which permission action ids satisfy the action, then runs one query for the user.
     * The result is true when any role of the user's login holds any of those ids. For example,
     * "SAVE_TEMPLATE" needs only the template action id, while "GET_TEMPLATES" is satisfied by
     * either the template or the profile action id.
     */
    @Override
    public boolean isAuthorised(String action, Long userId)
    {
        ArrayList<Long> actionIds = new ArrayList();
        switch (action)
        {
            // Logins for which WorkFlowUserHandler.isWft returns true are allowed here without the
            // database check. Other users pass with any one of the four listed action ids.
            case "GET_TEMPLATE_EXEC_AUDIT":
                Long loginId = HelpdeskUtil.getLoginId(userId);
                if (WorkFlowUserHandler.isWft(loginId))
                {
                    return true;
                }
                actionIds.add(OrchestrationConstants.CUSTOM_ACTION_ACTION_ID);
                actionIds.add(OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID);
                actionIds.add(AutomationConstants.MGMT_AUTOMATION_ACTION_ID);
                actionIds.add(8000L);
                break;
            case "UPDATE_TEMPLATE_STATUS":
            case "CHECK_TEMPLATE_STATUS":
            case "COPY_TEMPLATES":
            case "CHECK_TEMPLATE_NAME":
            case "GET_BLOCK_DETAILS":
            case "SAVE_TEMPLATE":
            case "GET_BLOCKS_FOR_EDIT":
                actionIds.add(OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID);
                break;

            // The default label shares this branch, so an action string not listed above is not
            // refused outright. It passes for users holding either the template or the profile
            // permission.
            case "GET_TEMPLATES":
            case "EDIT_TEMPLATE":
            default:
                actionIds.add(OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID);
                actionIds.add(OrchestrationConstants.ORCHESTRATION_PROFILE_ACTION_ID);
        }
        // The inner joins from login to role mapping to role permissions mean a user with no role
        // mapping, or no permission among the ids, gets an empty result.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AAALogin"));
        query.addJoin(new Join("AAALogin", "ADMPUsersRoleMapping", new String[]
        {"LOGIN_ID"}, new String[]
        {"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]
        {"ADMP_ROLE_ID"}, new String[]
        {"ADMP_ROLE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AAALogin", "USER_ID"), userId, QueryConstants.EQUAL);
        // The IN criterion matches any id in the list, so holding a single one of them is enough.
        criteria = criteria.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"), actionIds.toArray(), QueryConstants.IN));
        query.setCriteria(criteria);
        // Only one column is selected because only whether a row exists is used.
        query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_USER_DOMAIN_ROLE_ID"));

        DataObject obj = null;
        try
        {
            obj = CommonUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
        }
        if (obj.isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     * The action argument is not read; the user and login come from the current credential. The
     * block-type lookup runs first so that its ids are ready when template data is checked. The
     * base query requires the template action id. A templateId parameter, or an edit of existing
     * template data, also requires a mapping row that ties this login to the template. Blocks that
     * modify user attributes must target an authorised domain.
     */
    @Override
    public boolean isAuthorised(String action, HttpServletRequest request)
    {
        // These are the domains this request's user may act on for templates; they are compared
        // with each modify block's target domain below.
        ArrayList<String> domains = DomainUtil.getAuthorizedDomainList(request, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID);
        Integer blockTypeId = null;
        String modifyTemplateDomainBlockInputId = "";
        String modifyByTypeBlockInputId = "";
        try
        {
            // Finds the id of the modify-user-attributes block type and the ids of two of its
            // inputs. Template data keys each block's input values by those ids.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockType"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMBlockType"), Table.getTable("ADSIMBlockTypeInput"), new String[]
            {
                "BLOCK_TYPE_ID"
            }, new String[]
            {
                "BLOCK_TYPE_ID"
            }, Join.LEFT_JOIN));
            // The name is matched exactly. The criterion on the input attribute name drops rows
            // for other inputs even though the join is a left join.
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlockType", "BLOCK_TYPE_NAME"), "admp.orchestration.block_modify_user_attributes", QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMBlockTypeInput", "ATTRIBUTE_NAME"), new String[]
            {
                "modify_template_domain", "modifyByType"
            }, QueryConstants.IN));
            query.setCriteria(crit);
            DataObject blockTypeData = null;
            blockTypeData = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
            if (!blockTypeData.isEmpty())
            {
                Row r = blockTypeData.getFirstRow("ADSIMBlockType");
                blockTypeId = Integer.parseInt(r.get("BLOCK_TYPE_ID").toString());

                // Input names are compared ignoring case. If either input row is missing, its id
                // stays an empty string.
                Iterator iterator = blockTypeData.getRows("ADSIMBlockTypeInput");
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    if (row.getString("ATTRIBUTE_NAME").equalsIgnoreCase("modify_template_domain"))
                    {
                        modifyTemplateDomainBlockInputId = row.get("BLOCK_TYPE_INPUT_ID").toString();
                    }
                    if (row.getString("ATTRIBUTE_NAME").equalsIgnoreCase("modifyByType"))
                    {
                        modifyByTypeBlockInputId = row.get("BLOCK_TYPE_INPUT_ID").toString();
                    }
                }
            }
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Long userId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserId();
        Long loginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
        SelectQuery query = new SelectQueryImpl(Table.getTable("AAALogin"));
        query.addJoin(new Join("AAALogin", "ADMPUsersRoleMapping", new String[]
        {"LOGIN_ID"}, new String[]
        {"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]
        {"ADMP_ROLE_ID"}, new String[]
        {"ADMP_ROLE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AAALogin", "USER_ID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"), OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID, QueryConstants.EQUAL));

        // A templateId parameter takes precedence. Template data is examined only when that
        // parameter is absent.
        if (request.getParameter("templateId") != null)
        {
            Long templateId = Long.parseLong(request.getParameter("templateId"));
            // The join to the mapping table, with criteria on both the template id and this login,
            // means only logins that have a mapping row for the template pass.
            query.addJoin(new Join("AAALogin", "FcHDTtoTemplateMapping", new String[]
            {"LOGIN_ID"}, new String[]
            {"LOGIN_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        }
        else if (request.getParameter("templateData") != null)
        {
            JSONObject templateData = new JSONObject(request.getParameter("templateData"));
            JSONArray blockArray = templateData.getJSONArray("imDBlockArray");
            for (int i = 0; i < blockArray.length(); i++)
            {
                JSONObject block = blockArray.getJSONObject(i);
                // Only blocks of the modify-user-attributes type are checked; other blocks do not
                // affect the result.
                if (block.getInt("blockTypeId") == blockTypeId)
                {
                    JSONObject inputDetails = block.getJSONObject("inputDetails");
                    // Both values are looked up by the input ids found earlier, so they are keys
                    // such as the number of the input id in text form.
                    String modifyByType = (String) inputDetails.get(modifyByTypeBlockInputId);
                    String domainName = (String) inputDetails.get(modifyTemplateDomainBlockInputId);
                    // Example: a block whose domain is not among the authorised domains and whose
                    // modify type is anything other than "modify_by_csv" makes the method return
                    // false at once. With "modify_by_csv" the domain is not checked.
                    if (!domains.contains(domainName) && !modifyByType.equalsIgnoreCase("modify_by_csv"))
                    {
                        return false;
                    }
                }
            }
            // The flag is read through toString, so both a JSON boolean true and the text "true"
            // count as an edit. New templates skip the mapping requirement.
            if (Boolean.parseBoolean(templateData.get("isEdit").toString()))
            {
                Long templateId = Long.parseLong(templateData.getString("TEMPLATE_ID"));
                query.addJoin(new Join("AAALogin", "FcHDTtoTemplateMapping", new String[]
                {"LOGIN_ID"}, new String[]
                {"LOGIN_ID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            }
        }

        // The criteria are set only after every branch has added its conditions.
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ADMPUsersRoleMapping", "ADMP_USER_DOMAIN_ROLE_ID"));

        DataObject obj = null;
        try
        {
            obj = CommonUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
        }
        if (obj.isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     * The template id is not read; viewing uses the same rule as "EDIT_TEMPLATE", so template or
     * profile permission is enough.
     */
    @Override
    public boolean isAllowedToViewTemplate(Long templateId, Long userId)
    {
        return isAuthorised("EDIT_TEMPLATE", userId);
    }

    @Override
    public String getSeverityString(String severity, String hostType, String formatID)
    {
        return "";
    }

    /**
     * Reads the template audit row and acts only for change type 0, which this method audits as a
     * creation. For that case it makes sure the creator's login and login 1 have mapping rows for
     * the template, and then writes a "created" admin audit entry. Other change types do nothing.
     */
    @Override
    public void auditTemplateChange(DataObject dataObj, String templateName)
    {
        Locale locale = I18NUtil.getDefultLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

        try
        {
            Row r1 = dataObj.getRow("ADSIMTemplateAudit");
            Long loginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
            Long templateId = Long.parseLong(String.valueOf(r1.get("TEMPLATE_ID")));
            Integer changeType = Integer.parseInt(String.valueOf(r1.get("CHANGE_TYPE")));

            if (changeType == 0)
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("FcHDTtoTemplateMapping"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TYPE_OF_DATA"), DelegationUtil.USER_DATA, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));

                query.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                // Rows are added only when the current login has no mapping yet, so repeated calls
                // do not insert duplicates. If that row already exists, no row is added for login
                // 1 either.
                if (dataObject.isEmpty())
                {
                    Row r = new Row("FcHDTtoTemplateMapping");
                    r.set("LOGIN_ID", loginId);
                    r.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
                    r.set("TEMPLATE_ID", templateId);
                    dataObject.addRow(r);
                    // Login 1 also gets a mapping row. When the creator is login 1 itself, the
                    // check stops the same row from being added twice.
                    if (loginId != 1)
                    {
                        r = new Row("FcHDTtoTemplateMapping");
                        r.set("LOGIN_ID", 1L);
                        r.set("TYPE_OF_DATA", DelegationUtil.USER_DATA);
                        r.set("TEMPLATE_ID", templateId);
                        dataObject.addRow(r);
                    }
                    // Both new rows are saved in one update of the same data object.
                    DataAccess.update(dataObject);
                }
                // An empty template serves as the "before" state, so the audit records the whole
                // template as newly created.
                OrchestrationAdminAuditHandler.fillOrchestrationTemplateAuditDetails(loginId, AdminAuditConstants.ACTION_CREATED, new IMDataTemplate(), new IMDataTemplate(templateId), rb);
            }
        }
        catch (Exception e)
        {
            // Errors are printed and not rethrown, so the caller does not learn that the mapping
            // or the audit failed.
            e.printStackTrace();
        }
    }

    @Override
    public void auditCredentialChange(int changeType, String templateName)
    {

    }

    @Override
    public JSONArray getInputOptions(String name) throws Exception
    {
        return null;
    }

    @Override
    public boolean isDailyLimitExceeded(String notifType)
    {
        return false;
    }

    /**
     * Only the column name NO_OF_ALERT_PROFILES, matched ignoring case, is computed; any other
     * name yields "0". A lookup failure also leaves the value at 0.
     */
    @Override
    public String getColumnValue(Long templateId, String columnName)
    {
        int columnValue = 0;
        if (columnName.equalsIgnoreCase("NO_OF_ALERT_PROFILES"))
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsTemplate"));
            Criteria crit = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "TEMPLATE_ID"), templateId, 2);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            try
            {
                DataObject obj = CommonUtil.getPersistence().get(query);
                if (obj != null && !obj.isEmpty())
                {
                    // The value is the number of profile-to-template rows. For example, three
                    // profiles linked to the template give "3".
                    columnValue = obj.size("OrchestrationProfileVsTemplate");
                }
            }
            catch (DataAccessException e)
            {
                e.printStackTrace();
            }
        }
        return String.valueOf(columnValue);

    }

    @Override
    public Properties getWFCredentials(Properties details) throws Exception
    {
        Properties prop = new Properties();
        return prop;
    }

    @Override
    public String checkTemplateStatus(Long templateId) throws Exception
    {
        Long count = 0L;
        if (!count.equals(0L))
        {
            return "ads.incident_workflow.workflow_assoc_alert_profile";
        }
        return null;
    }
    /**
     * Sets the default page range to 25 and lists the range choices configured for the
     * OrchestrationTemplate module. The user id is not read.
     */
    @Override
    public void addDelegationDetails(JSONObject responseJson, Long userId) throws Exception
    {
        responseJson.put("RANGE", "25");
        responseJson.put("RANGES",new JSONArray(NavigateRangeUtil.getRangeListForModule("OrchestrationTemplate")));
    }

    /**
     * Every user id is reported as an admin.
     */
    @Override
    public boolean isAdminUser(Long userId)
    {
        return true;
    }

    @Override
    public String exportAction(JSONObject details)
    {
        return "";
    }

    @Override
    public void downloadFile(HttpServletRequest request, HttpServletResponse response)
    {
        
    }

    /**
     * Carries no override annotation and always returns null.
     */
    public ActionForward requestRemoteMachines(HttpServletRequest request, HttpServletResponse response, String parameters, String type) throws JSONException
    {
        return null;
    }

    @Override
    public void updateDailyCount(String notifType)
    {
        
    }

    /**
     * Every device type is reported as having credentials.
     */
    @Override
    public boolean checkCredentials(String deviceType)
    {
        return true;
    }

    @Override
    public HashMap getInputDetails(JSONObject customInput, String inputId, Long templateId, String inputName, Boolean isOnDemandExecution, Long profileId)
    {
        return null;
    }

    @Override
    public void updateExecutionStatus(String inputId, Long executionId, String templateName, String inputName)
    {
        
    }

    @Override
    public Boolean updateWorkflowDetailsInProfile(JSONObject request, Long userId) throws Exception
    {
        return null;
    }

    @Override
    public JSONObject getConfiguredWorkFlow(Long profileId, Long userId) throws Exception
    {
        return null;
    }

    /**
     * Returns query parts as JSON for the caller to assemble into a search. There are two inner
     * joins, from execution to orchestration execution audit and then to audit objects, one
     * criterion and a list of select columns. The search matches execution audits whose object
     * name contains the search text.
     */
    @Override
    public JSONObject getProductCustomQueries(String searchText)
    {
        JSONObject queries = new JSONObject();
        JSONArray joins = new JSONArray();
        joins.put(new Join("ADSIMExecution", "ADSMOrchestrationExecutionAudit", new String[]
        {
            "EXECUTION_ID"
        }, new String[]
        {
            "EXECUTION_ID"
        }, Join.INNER_JOIN));
        joins.put(new Join("ADSMOrchestrationExecutionAudit", "ADSMAuditObjs", new String[]
        {
            "OBJECT_ID"
        }, new String[]
        {
            "OBJECT_ID"
        }, Join.INNER_JOIN));

        JSONArray searchCriterias = new JSONArray();
        searchCriterias.put(new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_NAME"), searchText, QueryConstants.CONTAINS));

        JSONArray selectColumns = new JSONArray();
        selectColumns.put(new Column("ADSIMExecution", "EXECUTION_ID"));
        selectColumns.put(new Column("ADSIMExecution", "MODIFIED_TIME"));
        selectColumns.put(new Column("ADSIMExecution", "STATUS"));
        selectColumns.put(new Column("ADSIMExecution", "INPUT_NAME"));
        selectColumns.put(new Column("ADSMOrchestrationExecutionAudit", "UNIQUE_ID"));
        // Aliases keep these columns apart from the same-named EXECUTION_ID and OBJECT_ID columns
        // selected from the other tables, and give PROFILE_ID its own name in the result.
        selectColumns.put(new Column("ADSMOrchestrationExecutionAudit", "EXECUTION_ID", "ORCHES_EXE_ID"));
        selectColumns.put(new Column("ADSMOrchestrationExecutionAudit", "PROFILE_ID", "MAPP_PROFILE_ID"));
        selectColumns.put(new Column("ADSMOrchestrationExecutionAudit", "OBJECT_ID", "MAPP_OBJ_ID"));
        selectColumns.put(new Column("ADSMAuditObjs", "OBJECT_NAME"));
        selectColumns.put(new Column("ADSMAuditObjs", "OBJECT_ID"));
        selectColumns.put(new Column("ADSMAuditObjs", "AUDIT_ID"));
        queries.put("selectColumns", selectColumns);
        queries.put("joins", joins);
        queries.put("searchCriterias", searchCriterias);
        return queries;
    }

    /**
     * Fills display fields for one execution. If the orchestration audit row names a profile,
     * profileName becomes the localized event-driven label, " - ", and the profile's name.
     * Otherwise the module name from the audit details becomes profileName. objectName comes from
     * the audit object rows of the caller's data object.
     */
    @Override
    public void setProductCustomData(JSONObject jsonObj, DataObject dataObj, Long executionId)
    {
        try
        {
            Locale locale = I18NUtil.getDefultLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

            // The same criterion is used twice: to fetch the audit row and, below, to filter the
            // audit object rows of the caller's data object.
            Criteria executionIdCriteria = new Criteria(Column.getColumn("ADSMOrchestrationExecutionAudit", "EXECUTION_ID"), executionId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMOrchestrationExecutionAudit", executionIdCriteria);
            Row row = dataObject.getRow("ADSMOrchestrationExecutionAudit");
            if (row != null)
            {
                if (row.get("PROFILE_ID") != null)
                {
                    jsonObj.put("profileName", rb.getString("admp.auto.automation.heading.automation_event_driven") + " - " + OrchestrationProfileHandler.getProfileName(Long.parseLong(row.get("PROFILE_ID").toString())));
                }
            }

            // Each matching row overwrites objectName, so the last row's object name is kept.
            Iterator it = dataObj.getRows("ADSMAuditObjs", executionIdCriteria);
            while (it.hasNext())
            {
                row = (Row) it.next();
                jsonObj.put("objectName", (String) row.get("OBJECT_NAME"));
                // Once profileName is set, either from the profile or from the first row's audit
                // details, later rows skip this lookup.
                if (!jsonObj.has("profileName"))
                {
                    String auditId = row.get("AUDIT_ID").toString();
                    Criteria crit = new Criteria(new Column("ADSMAuditDetails", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
                    DataObject auditDetailsObj = CommonUtil.getPersistence().get("ADSMAuditDetails", crit);
                    if (auditDetailsObj != null)
                    {
                        Row r = auditDetailsObj.getRow("ADSMAuditDetails");
                        String moduleName = (String) r.get("MODULE_NAME");
                        jsonObj.put("profileName", moduleName);
                    }
                }
            }
        }
        catch (DataAccessException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void updateIntegrationDetails(Long categoryId, boolean isIntegrated)
    {

    }

    @Override
    public Criteria getCustomProductCriteria(JSONObject parameters)
    {
        return null;
    }

    @Override
    public JSONObject getIntegrationDetails(Long categoryId)
    {
        return null;
    }

    /**
     * Handles only the logic name "canExecuteDestBlock", compared ignoring case, and returns null
     * for any other name. The result is true only for a block whose handler is the
     * decision-with-previous-result handler and whose "decision_based_on" input has the value
     * "execution_status". Every other block gets false.
     */
    @Override
    public Object implementProductCustomExecutionLogic(String logic, Object objectParam)
    {
        if (logic.equalsIgnoreCase("canExecuteDestBlock"))
        {
            JSONObject blockDetails = (JSONObject) objectParam;
            if (blockDetails.getString("BLOCK_HANDLER_CLASS").equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions.IMDecisionWithPreviousResultHandler"))
            {
                JSONArray inputDetails = blockDetails.getJSONArray("inputDetails");
                for (int i = 0; i < inputDetails.length(); i++)
                {
                    JSONObject attribs = (JSONObject) inputDetails.get(i);
                    if (attribs.optString("ATTRIB_NAME").equalsIgnoreCase("decision_based_on"))
                    {
                        if (attribs.optString("VALUE").equalsIgnoreCase("execution_status"))
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return null;
    }

    @Override
    public void auditExecutionCompleted(Long actionCode, int executionStatus, String executionResponse)
    {

    }

    /**
     * Executions are stopped by the workflow engine itself; nothing is interrupted here.
     */
    @Override
    public JSONObject stopIMWorkflowExecution(Long executionId)
    {
        JSONObject response = new JSONObject();
        response.put("isInterrupted", false);
        return response;
    }

    /**
     * No block of this product gives a custom output.
     */
    @Override
    public JSONArray getBlockCustomOutput(JSONObject request)
    {
        return new JSONArray();
    }

    /**
     * A fixed limit of 3 is returned whatever the template or execution.
     */
    @Override
    public int getBlocksExecutionLimit()
    {
        return 3;
    }

    /**
     * No product-side work is done here; the call returns at once.
     */
    @Override
    public void doProductSideSyncActions(String executionId, JSONObject executionDetails)
    {

    }

}
