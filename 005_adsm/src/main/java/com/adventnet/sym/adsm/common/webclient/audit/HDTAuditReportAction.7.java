package com.adventnet.sym.adsm.common.webclient.audit;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action that builds the JSON detail view for one audit entry: its changed
 * attributes, any workflow request history and management-profile block audits.
 */
public class HDTAuditReportAction extends DispatchAction {

  static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

  private static String escapeHtml(Object value) {
    return EscapeUtil.htmlEscape(String.valueOf(value));
  }

  /**
   * Writes a JSON response every time. An unauthorized caller gets only isAuthorized=false. Any
   * exception inside the authorized branch is printed and the fields gathered so far are still
   * sent.
   */
  public void getAuditDetails(HttpServletRequest request, HttpServletResponse response) {
    JSONObject auditDetails = new JSONObject();

    boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID);
    auditDetails.put("isAuthorized", isAuthorized);

    if (isAuthorized) {
      HttpSession session = request.getSession();
      Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
      // The shared static bundle is replaced with the caller's locale here. Every rb.getString
      // below depends on this assignment having run first.
      rb = ResourceBundleMgr.getInstance().getBundle(request);

      Long objectId = null;
      String objectName = null;
      String objectDomain = null;
      Long archiveTime = null;
      boolean fetchArchiveData = false;
      boolean isAdditionalTableExists = false;
      Long auditTime = null;
      HashMap requestorMap = new HashMap();
      ArrayList wfProcessList = new ArrayList();

      try {

        // get params

        if (request.getParameter("objectId") != null) {
          objectId = Long.valueOf(request.getParameter("objectId"));
        }

        if (request.getParameter("objectName") != null) {
          objectName = request.getParameter("objectName");
          auditDetails.put("objectName", objectName);
        }

        if (request.getParameter("objectDomain") != null) {
          objectDomain = request.getParameter("objectDomain");
          auditDetails.put("domainName", objectDomain);
        }

        if (request.getParameter("archiveTime") != null) {
          archiveTime = Long.parseLong(request.getParameter("archiveTime"));
          fetchArchiveData = true;
        }

        // This is checked after archiveTime, so when both parameters are sent the time resolved
        // from archiveName wins. Either one switches reads to archived data.
        if (request.getParameter("archiveName") != null) {
          archiveTime = MetaTableHandler.getCommonTableTime(request.getParameter("archiveName"));
          fetchArchiveData = true;
        }

        // isAdditionalTableExists is read only when auditTime is present. Without auditTime it
        // stays false even if the parameter is sent.
        if (request.getParameter("auditTime") != null) {
          auditTime = Long.valueOf(request.getParameter("auditTime"));
          isAdditionalTableExists = Boolean.valueOf(request.getParameter("isAdditionalTableExists"));

        }
        // get properties and audit details

        HashMap props = getProperties(objectId, loginId, fetchArchiveData, archiveTime, auditTime, isAdditionalTableExists);
        Hashtable auditMap = checkCreateAction(objectId, fetchArchiveData, archiveTime);

        String moduleName = auditMap.containsKey("MODULE_NAME") ? (String) auditMap.get("MODULE_NAME") : null;

        if (moduleName != null && !moduleName.equals("-")) {
          auditDetails.put("moduleName", moduleName);
        }

        // A missing REQUEST_ID becomes 0. Only a non-zero id triggers the workflow lookups, so 0
        // means the entry has no workflow request.
        Long requestId = auditMap.containsKey("REQUEST_ID") ? ((Long) auditMap.get("REQUEST_ID")).longValue() : 0L;
        if (requestId != null && requestId != 0) {
          requestorMap = WorkFlow.getRequestDetails(requestId, loginId);
          wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestId, loginId);
          auditDetails.put("requestId", requestId);
        }

        if (auditMap.get("AUTHTOKEN_USED") != null) {
          String authTokenUsed = auditMap.get("AUTHTOKEN_USED").toString();
          auditDetails.put("authTokenUsed", authTokenUsed);
        }

        // Workflow history is shown only when both the requestor details and the process list are
        // non-empty. One without the other is treated as no workflow.
        boolean isWFAvailable = (!requestorMap.isEmpty() && !wfProcessList.isEmpty());

        auditDetails.put("isWFAvailable", isWFAvailable);

        // get properties as JSON and send
        Set list = props.keySet();
        JSONArray attributeDataArray = new JSONArray();

        boolean hidePassword = PasswordUtil.getHidePasswordValue();
        boolean savePassword = PasswordUtil.getSavePasswordValue();

        for (Iterator it = list.iterator(); it.hasNext();) {
          JSONObject attributeData = new JSONObject();
          String displayName = (String) it.next(); // key used for getting resource property id.
          Object value = props.get(displayName);

          // Template entries are matched against the localized label, not a raw key. They go to
          // top-level fields and never appear in attributeData.
          if (displayName.equalsIgnoreCase(rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name"))) {
            // add template object directly and move to next.
            auditDetails.put("templateName", value);
            continue;
          }
          if (displayName.equalsIgnoreCase(rb.getString("admp.auto.mgmt_profile.orchestration_template"))) {
            // add template object directly and move to next.
            auditDetails.put("orchestration_templateName", value);
            continue;
          }

          // These keys hold content lengths. The raw key is inserted into the localized KB pattern
          // as argument {0}.
          if (displayName.equals("delivContLength") || displayName.equals("submissionContLength")) {
            displayName = MessageFormat.format(rb.getString("admp.deleg.hdt_deleg.hdt_reports.kb_value"), displayName);
            attributeData.put("type", "string");
          } else if (displayName.equalsIgnoreCase("Password") || displayName.equalsIgnoreCase(rb.getString("admp.common.attrib_disp_name.password"))) {
            // The value is masked when passwords are hidden or when they are not saved. It is
            // shown as stored only if hiding is off and saving is on.
            if (hidePassword || !savePassword) {
              value = CommonUtil.getMaskValue();
            }
            attributeData.put("type", "password");
          } else if (displayName.equals("logonHours") || displayName.equals(rb.getString("admp.common.attrib_disp_name.logon_hours"))) {
            attributeData.put("type", "logonHours");
          } else if (displayName.equalsIgnoreCase("lyncPIN")) {
            String pinValue = String.valueOf(value);
            // "automatic" means the PIN was generated, so a localized note is shown in place of a
            // secret. Any other PIN is handled like a password.
            if (pinValue.equalsIgnoreCase("automatic")) {
              attributeData.put("type", "string");
              value = rb.getString("admp.mgmt.fc_layout_common.text_automatic_generated_pin");
            } else {
              if (hidePassword || !savePassword) {
                value = CommonUtil.getMaskValue();
              }
              attributeData.put("type", "password");
            }
          } else if (displayName.equalsIgnoreCase(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")) && value instanceof Hashtable) {

            attributeData.put("type", "string");

            Hashtable<Long, ArrayList<Properties>> permission = (Hashtable<Long, ArrayList<Properties>>) value;
            String result = "";

            // Each key is a result code. 0 is rendered green as success and anything else red,
            // followed by one bracketed line per ACE recorded under that code.
            for (Long errorCode : permission.keySet()) {
              String errorString = rb.getString(FileServerMgmtErrorHandler.getErrorMessageForMoreInfo(errorCode));
              if (!result.equals("")) {
                result += "<br>";
              }

              // if audit was not successful, style it with red color, and green for successful
              result += "<span style='color:" + (errorCode.longValue() == 0L ? "green" : "red") + "'>" + errorString + " :</span> <br>";

              for (Properties permProp : permission.get(errorCode)) {
                String account = ClientUtil.htmlEscapeForAuditReport((String) permProp.get("ACCOUNT_NAME"));
                String permissionStr = (String) permProp.get("PERMISSION");
                String appliesTo = (String) permProp.get("APPLIES_TO");
                String aceType = (String) permProp.get("ACE_TYPE");

                result += "[ " + account + ", " + escapeHtml(permissionStr) + ", ";
                // APPLIES_TO is optional. When it is null, its slot and comma are left out, e.g.
                // "[ acct, perm, type ]".
                if (appliesTo != null) {
                  result += escapeHtml(appliesTo) + ", ";
                }
                result += escapeHtml(aceType) + " ] " + "<br>";
              }
            }

            value = result;
          }

          else if (displayName.equalsIgnoreCase("admp.common.title_allowed_objects") || displayName.equalsIgnoreCase("admp.common.title_denied_objects")) {
            attributeData.put("type", "string");
            String result = "";

            // The value must be a JSON object string. ConnectionError defaults to false when
            // absent.
            HashMap jsonProps = (HashMap) new JSONObject(value.toString()).toMap();
            boolean conError = (Boolean) jsonProps.getOrDefault("ConnectionError", false);

            HashMap added = (HashMap) jsonProps.get("Added");
            if (added != null && added.size() > 0) {

              // When Added or Removed is non-empty, it must carry users, groups and computers
              // lists. A missing one makes size() throw, and the outer catch then drops all later
              // output.
              ArrayList users = (ArrayList) added.get("users");
              ArrayList groups = (ArrayList) added.get("groups");
              ArrayList computers = (ArrayList) added.get("computers");
              // On a connection error the plain verb is shown in red in place of the green
              // past-tense label, because the change may not have been applied.
              if (conError) {
                result = "<span style='color:red'>" + rb.getString("admp.common.button.add") + " :</span> <br>";
              }
              else {
                result = "<span style='color:green'>" + rb.getString("admp.audit.display_text.added") + " :</span> <br>";
              }

              if (users.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.users.message") + ":</span> " + escapeHtml(users) + "<br>";
              }
              if (groups.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.groups.message") + ":</span> " + escapeHtml(groups) + "<br>";
              }
              if (computers.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.computers.message") + ":</span> " + escapeHtml(computers) + "<br>";
              }
            }

            HashMap removed = (HashMap) jsonProps.get("Removed");
            if (removed != null && removed.size() > 0) {
              ArrayList users = (ArrayList) removed.get("users");
              ArrayList groups = (ArrayList) removed.get("groups");
              ArrayList computers = (ArrayList) removed.get("computers");
              if (conError) {
                result += "<span style='color:red'>" + rb.getString("admp.common.text.remove") + " :</span> <br>";
              }
              else {
                result += "<span style='color:green'>" + rb.getString("admp.audit.display_text.removed") + " :</span> <br>";
              }
              if (users.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.users.message") + ":</span> " + escapeHtml(users) + "<br>";
              }
              if (groups.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.groups.message") + ":</span> " + escapeHtml(groups) + "<br>";
              }
              if (computers.size() > 0) {
                result += "<span>" + rb.getString("admp.search.search.sids_mainpage.computers.message") + ":</span> " + escapeHtml(computers) + "<br>";
              }
            }

            HashMap errorJSON = (HashMap) jsonProps.get("Error");
            if (errorJSON != null && errorJSON.size() > 0) {
              result += "<span style='color:red'>" + rb.getString("admp.mgmt.common.text.error") + " :</span> <br>";
              for (Iterator<String> keys = errorJSON.keySet().iterator(); keys.hasNext();) {
                String dn = keys.next();
                result += escapeHtml(dn) + ":" + escapeHtml(errorJSON.get(dn)) + "<br>";
              }
            }

            // The display name is translated only after the raw key has been used for the match
            // above.
            displayName = rb.getString(displayName);
            value = result;
          }
          else if (displayName.equalsIgnoreCase("admp.mgmt.gpo_mgmt.gpo_delegation.permisions")) {
            attributeData.put("type", "string");
            String result = "";

            JSONObject jsonProps = new JSONObject(value.toString());
            boolean conError = jsonProps.optBoolean("ConnectionError", false);
            JSONObject temp;

            // Every name under Added, Removed, Modified and Error must have an entry here.
            // getString throws JSONException for a missing name, which aborts the rest of the
            // response.
            JSONObject nameVsObjectType = jsonProps.getJSONObject("nameVsObjectType");

            temp = jsonProps.getJSONObject("Added");
            if (temp.length() > 0) {
              if (conError) {
                result = "<span style='color:red'>" + rb.getString("admp.common.button.add") + " :</span> <br>";
              }
              else {
                result = "<span style='color:green'>" + rb.getString("admp.audit.display_text.added") + " :</span> <br>";
              }

              for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                String name = keys.next();
                // Object types other than user, group and computer get no icon, only the text.
                String objectType = nameVsObjectType.getString(name);
                if (objectType.equals("user")) {
                  result += "<i class='admp-icon icn-user'></i> ";
                }
                else if (objectType.equals("group")) {
                  result += "<i class='admp-icon icn-gpo-group'></i> ";
                }
                else if (objectType.equals("computer")) {
                  result += "<i class='admp-icon icn-mon-comm'></i> ";
                }
                result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
              }
            }

            temp = jsonProps.getJSONObject("Removed");
            if (temp.length() > 0) {
              if (conError) {
                result += "<span style='color:red'>" + rb.getString("admp.common.text.remove") + " :</span> <br>";
              }
              else {
                result += "<span style='color:green'>" + rb.getString("admp.audit.display_text.removed") + " :</span> <br>";
              }
              for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                String name = keys.next();
                String objectType = nameVsObjectType.getString(name);
                if (objectType.equals("user")) {
                  result += "<i class='admp-icon icn-user'></i> ";
                }
                else if (objectType.equals("group")) {
                  result += "<i class='admp-icon icn-gpo-group'></i> ";
                }
                else if (objectType.equals("computer")) {
                  result += "<i class='admp-icon icn-mon-comm'></i> ";
                }
                result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
              }
            }

            temp = jsonProps.getJSONObject("Modified");
            if (temp.length() > 0) {
              if (conError) {
                result += "<span style='color:red'>" + rb.getString("admp.mgmt.fc_layout_common.popup_modify") + " :</span> <br>";
              }
              else {
                result += "<span style='color:green'>" + rb.getString("admp.mgmt.gpo_mgmt.gpo_delegation.modified") + "</span> <br>";
              }

              for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                String name = keys.next();
                String objectType = nameVsObjectType.getString(name);
                if (objectType.equals("user")) {
                  result += "<i class='admp-icon icn-user'></i> ";
                }
                else if (objectType.equals("group")) {
                  result += "<i class='admp-icon icn-gpo-group'></i> ";
                }
                else if (objectType.equals("computer")) {
                  result += "<i class='admp-icon icn-mon-comm'></i> ";
                }
                result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
              }
            }

            // Per-object errors are listed only when there was no connection error. After a
            // connection failure the whole change is already shown in red.
            if (!conError) {
              temp = jsonProps.getJSONObject("Error");
              if (temp.length() > 0) {
                result += "<span style='color:red'>" + rb.getString("admp.mgmt.common.text.error") + " :</span> <br>";
                for (Iterator<String> keys = temp.keys(); keys.hasNext();) {
                  String name = keys.next();
                  String objectType = nameVsObjectType.getString(name);
                  if (objectType.equals("user")) {
                    result += "<i class='admp-icon icn-user'></i> ";
                  }
                  else if (objectType.equals("group")) {
                    result += "<i class='admp-icon icn-gpo-group'></i> ";
                  }
                  else if (objectType.equals("computer")) {
                    result += "<i class='admp-icon icn-mon-comm'></i> ";
                  }
                  result += escapeHtml(name) + " - " + escapeHtml(temp.getString(name)) + "<br>";
                }
              }
            }

            value = result;
            displayName = rb.getString(displayName);
          }

          else if (displayName.equals("thumbnailPhoto") || displayName.equals("thumbnailLogo") || displayName.equals("jpegPhoto") || displayName.equals("exchangePhoto") || displayName.equals("photo")) {
            attributeData.put("type", "photo");

            String imageSrc = String.valueOf(value);
            // String.valueOf turns a null value into "null". That, an empty string and an empty
            // list all render as "-".
            if (imageSrc.equals("null") || imageSrc.equals("") || imageSrc.equals("[]")) {
              imageSrc = "-";
            }
            else {
              File file = new File(imageSrc);
              // Only a path that exists on this server is turned into a relative path. Anything
              // else is passed through as given.
              if (file.exists()) {
                imageSrc = UserPhotoMgmtUtil.getRelativeFilePath(file);
              }
              // A random cache-busting suffix, e.g. "?v=48213", makes the browser reload the photo
              // rather than reuse a cached image with the same path.
              imageSrc += "?v=" + (long) Math.floor(Math.random() * 100000.0);
            }
            value = imageSrc;
          }
          else if (displayName.equals("admp.reports.replication.mgmt.audit.mgmt_time_sync_ldap_name")) {
            // source_dc names the source controller. Every other key is a partition DN whose value
            // is a resource key for that partition's result message.
            JSONObject valueJSON = new JSONObject((String) value);
            StringBuffer valueHTML = new StringBuffer();
            String sourceDC = rb.getString(displayName) + " : " + valueJSON.getString("source_dc");

            valueHTML.append("<b>" + rb.getString("admp.reports.replication.mgmt.audit.mgmt_time_sync_partitions") + "</b>");
            valueHTML.append("<table class=\"table admp-table table-cell-break target_class\"><colgroup><col style=\"width:28%\" /><col style=\"width:72%\" /></colgroup>");
            valueHTML.append("<tbody>");
            for (Iterator<String> keyItr = valueJSON.keys(); keyItr.hasNext();) {
              String key = keyItr.next();
              if (!"source_dc".equalsIgnoreCase(key)) {
                String errMsg = valueJSON.getString(key);
                valueHTML.append("<tr>");
                valueHTML.append("<td>" + escapeHtml(StrUtil.getNameFromDN(key)) + "</td>");
                valueHTML.append("<td>" + escapeHtml(rb.getString(errMsg)) + "</td>");
                valueHTML.append("</tr>");
              }
            }
            valueHTML.append("</tbody></html>");
            // The row label becomes "<localized label> : <source DC>", so the frontend type
            // replSourceDC shows the DC in the name column.
            displayName = sourceDC;
            value = valueHTML.toString();
            attributeData.put("type", "replSourceDC");
          }
          else if(displayName.equals("admp.mgmt.gpo_mgmt.gp_link")) {
            StringBuffer valueHTML = new StringBuffer();
            // The value must be a JSON array string. Each element needs statusIcon, gpoName and
            // orderStatus, and gpoName must be a String or the cast fails.
            JSONArray detailsArr = new JSONArray((String) value);
            valueHTML = new StringBuffer();
            valueHTML.append("<table class=\"table-style-9 admp-mt-4 admp-mb-4 table-cell-break\"><colgroup><col style=\"width:75%\" /><col style=\"width:25%\" /></colgroup>");
            valueHTML.append("<thead><tr><th>" +
                            rb.getString("admp.mgmt.gpo_mgmt.gpo_link_order_audit_header.link") +
                            "</th><th>" 
                            +rb.getString("admp.mgmt.gpo_mgmt.gpo_link_order_audit_header.order_status")+
                            "</th></tr></thead>");
            valueHTML.append("<tbody>");
            for (int count = 0; count < detailsArr.length(); count++) {
              JSONObject detail = detailsArr.getJSONObject(count);
              valueHTML.append("<tr>");
              valueHTML.append("<td>");
              valueHTML.append("<span style=\"vertical-align: middle;\"><i class= \"admp-inline-icon "+ escapeHtml(detail.get("statusIcon")) +" admp-opacity-5 admp-ml-m5 admp-mr-1\"></i></span>");
              valueHTML.append("<span style=\"vertical-align:middle;display:inline-block;max-width:90%;\">" + EscapeUtil.htmlEscape(((String)detail.get("gpoName"))) +"</span></td>");
              valueHTML.append("<td>" + escapeHtml(detail.get("orderStatus"))+ "</td>");
              valueHTML.append("</tr>");
            }
            valueHTML.append("</tbody></table>");
            value = valueHTML.toString();
            displayName = rb.getString(displayName);
            attributeData.put("type", "string");
          }
          
          else {
            attributeData.put("type", "string");
            // By default both the key and a string value are passed through the bundle. Values
            // that are not resource keys are used as they are. Lists are flattened with toString.
            displayName = rb.getString(displayName);
            // need to get the translated string for the property. So, translating here.
            if (value instanceof String) {
              // The escape runs before the lookup, so a value that is a resource key must still
              // match after escaping.
              value = ClientUtil.htmlEscapeForAuditReport((String) value);
              value = rb.getString((String) value);
            }
            else if (value instanceof ArrayList) {
              value = value.toString();
            }
          }

          attributeData.put("displayName", displayName);
          attributeData.put("value", value);
          attributeDataArray.put(attributeData);

        }

        // False only when every property was skipped or none existed, e.g. a record holding just a
        // template name.
        Boolean isPropsAvailable = true;
        if (attributeDataArray.length() == 0) {
          isPropsAvailable = false;
        }
        System.out.println("istmpe isPropsAvailable" + isPropsAvailable);
        auditDetails.put("attributeData", attributeDataArray);

        if (isWFAvailable) {

          JSONArray workflowHistory = new JSONArray();
          JSONObject workflowDetails = new JSONObject();

          // first element in the workflow history is the requestor details.
          String requestorName = rb.getString((String) requestorMap.get("requestor"));
          String requestorDetails = MessageFormat.format(rb.getString("admp.workflow.viewrequest.attribname.who_and_what_time"), requestorName, (String) requestorMap.get("creationTime"));

          workflowDetails.put("requesterText", rb.getString("admp.workflow.viewrequest.attribname.requested_by"));
          workflowDetails.put("requesterName", requestorDetails);
          workflowDetails.put("label", rb.getString("admp.workflow.viewrequest.attribname.subject"));
          workflowDetails.put("value", (String) requestorMap.get("subject"));

          workflowHistory.put(workflowDetails);

          // workflow element id vs. resource key of its action text
          HashMap<Integer, String> wfStatusVSKeys = new HashMap<Integer, String>()
          {
            {
              put(1, "admp.workflow.viewrequest.attribname.resent_by");
              put(2, "admp.workflow.viewrequest.attribname.reviewed_by");
              put(3, "admp.workflow.viewrequest.attribname.approved_by");
              put(4, "admp.workflow.viewrequest.attribname.commited_by");
              put(5, "admp.workflow.viewrequest.attribname.rejected_by");
              put(6, "admp.workflow.viewrequest.attribname.closed_by");
              put(7, "admp.workflow.viewrequest.attribname.canceled_by");
              put(8, "admp.workflow.viewrequest.attribname.scheduled_by");
              put(9, "admp.reports.user.pwd_exp_date.expired");
            }
          };

          for (Iterator it = wfProcessList.iterator(); it.hasNext();) {
            HashMap wfMap = (HashMap) it.next();
            requestorName = ClientUtil.htmlEscape(ClientUtil.scriptEscape(rb.getString((String) wfMap.get("modifier"))));
            // workflow_element_id must be an Integer, and modified_time a Long, or these casts
            // throw.
            int wf_id = (Integer) wfMap.get("workflow_element_id");
            requestorDetails = MessageFormat.format(rb.getString("admp.workflow.viewrequest.attribname.who_and_what_time"), requestorName, DateTimeUtil.formatDate((Long) wfMap.get("modified_time"), loginId));
            workflowDetails = new JSONObject();
            String requesterText = wfStatusVSKeys.get(wf_id) != null ? wfStatusVSKeys.get(wf_id) : "";
            workflowDetails.put("requesterText", rb.getString(requesterText));
            workflowDetails.put("requesterName", requestorDetails);
            workflowDetails.put("label", rb.getString("admp.workflow.object_history.comments"));
            workflowDetails.put("value", (String) wfMap.get("comments"));
            workflowHistory.put(workflowDetails);
          }

          auditDetails.put("workflowHistory", workflowHistory);
        }

        // archiveTime is null unless an archive was requested, so live data is read in that case.
        ArrayList mgmtProfileAuditData = OrchestrationUtil.getIMExecutionAudit(objectId, archiveTime, loginId);
        boolean isMgmtProfileAuditAvailable = (mgmtProfileAuditData.size() > 0);

        auditDetails.put("isMgmtProfileAuditAvailable", isMgmtProfileAuditAvailable);

        if (isMgmtProfileAuditAvailable) {
          for (int i = 0; i < mgmtProfileAuditData.size(); i++) {
            // Each block's BLOCK_AUDIT_PROPS Hashtable is replaced in place with a JSON array of
            // formatted entries before the list is added to the response.
            ArrayList<Hashtable> blockData = (ArrayList) (((Hashtable) mgmtProfileAuditData.get(i))).get("BLOCK_DATA");
            for (int j = 0; j < blockData.size(); j++) {
              Hashtable blockAuditProps = (Hashtable) blockData.get(j).get("BLOCK_AUDIT_PROPS");
              JSONArray formattedBlockAuditProps = new JSONArray();
              Iterator it = blockAuditProps.keySet().iterator();
              while (it.hasNext()) {
                JSONObject formattedjson = new JSONObject();
                String key = (String) it.next();
                Object value = blockAuditProps.get(key);
                // fillFormattedValues fills one formatted JSON object per property key.
                fillFormattedValues(key, value, formattedjson);
                formattedBlockAuditProps.put(formattedjson);
              }
              blockData.get(j).put("BLOCK_AUDIT_PROPS", formattedBlockAuditProps);
            }
          }
          auditDetails.put("mgmtProfileAuditData", mgmtProfileAuditData);
        }

        // This is set last, so if any earlier step throws, the response has no isPropsAvailable
        // key at all.
        auditDetails.put("isPropsAvailable", isPropsAvailable);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // This sits outside the authorized branch, so a response is written on every path, including
    // unauthorized and failed requests.
    try {
      ClientUtil.writeJSONResponse(response, auditDetails);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
