/*
 * Serves the dashboard's HTTP endpoints. execute reads the mTCall request parameter and
 * reflectively calls the public method of that name, unless the params JSON names a layout
 * starting with "rmp_", which goes to RMPAddOnDashboard instead. The layout, container and
 * component loaders branch on flags in the params JSON: isAudit forwards the call over RestAPI to
 * the product named by ADAP_PRODUCT_NAME, isEmber builds the per-login dashboard from
 * ADMPDashboard and the layout tables, and anything else falls back to the LayoutAPI superclass.
 * Refresh endpoints start work in DashboardRefreshHandler and answer with CHECK_FOR_COMPLETION,
 * which checkRefreshCompletion later answers again. Handlers write their JSON or text straight to
 * the response, so their return value is mostly null.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPGroupAuthenticator;
import com.adventnet.sym.adsm.common.server.dbsync.DBSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutAPI;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.common.layout.LayoutBean;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.rmp.api.RMPAddOnDashboard;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides loadLayout, loadComponent and loadContainers from LayoutAPI and hands any request it
 * does not recognise to those superclass versions. All other public methods take
 * (HttpServletRequest, HttpServletResponse) so that execute can find them by name. getInstance
 * shares one instance, so instance fields such as logger are shared by every request handled
 * through it.
 */
public class DashboardAction extends LayoutAPI {

  //Order should not be changed
  public static final Long[] MGMT_REPORT_IDS = new Long[]{3L, 14L, 5L, 1L, 201L, 104L};
  /**
   * Instance logger shared through the singleton. Only removeFromLayout writes to it.
   */
  Logger logger = Logger.getLogger("ADSLayoutLogger");
  /**
   * Sent to the client as CHECK_INTERVAL together with CHECK_FOR_COMPLETION by loadComponent and
   * refreshReport. It is static and never reassigned here, so every refresh response carries the
   * same interval.
   */
  private static int checkInterval = 1000;

  /**
   * One of four parallel arrays: entry i here, in wFDisplayNames, in wFLinks and in
   * WF_ACTION_HEADING_INDEX all describe the same create-request link, and each array holds ten
   * entries. A positive id is looked up in the requester's authorized request types. A negative id
   * is negated and looked up in the sub-category lists, so -3 is checked as sub-category 3. Adding
   * or moving an entry means changing all four arrays at the same index.
   */
  private static final Long[] WORKFLOW_ACTIONS = new Long[]{
    //-------------------------------------User
    21l,
    22l,
    24l,
    -1l,//negative values are sub category request types
    //-------------------------------------Group
    43l,
    -2l,
    //-------------------------------------Computer
    -3l,
    //-------------------------------------Contact
    52l,
    -4l,
    //-------------------------------------Permission
    5001l};
  /**
   * Resource bundle keys, resolved per request in getCreateRequestLinks to build each link's
   * DISPLAY_NAME. Index i matches WORKFLOW_ACTIONS[i].
   */
  private static final String[] wFDisplayNames
          = new String[]{
                  "admp.workflow.layout.createrequest.category_single_user_creation",
                  "admp.workflow.layout.createrequest.category_bulk_user_creation",
                  "admp.reports.report_actions.create_request.options.modify_user",
                  "admp.workflow.layout.createrequest.category_user_modification",
                  "admp.workflow.layout.createrequest.category_single_group_creation",
                  "admp.workflow.layout.createrequest.category_group_modification",
                  "admp.workflow.layout.createrequest.category_computer_modification",
                  "admp.workflow.layout.createrequest.category_single_contact_creation",
                  "admp.workflow.layout.createrequest.category_contact_modification",
                  "admp.workflow.actions.perm_mgmt.set_folder_permission"
          };
  /**
   * Written verbatim as each link's URL and not localized. Some entries are action URLs with query
   * strings and others are client-side routes starting with "/#/". Index i matches
   * WORKFLOW_ACTIONS[i].
   */
  private static final String[] wFLinks
          = new String[]{"ExecuteForm.do?selectedTab=workflow&methodToCall=init&operation=execution&templateCategoryId=5&mode=workflow",
            "BulkExecuteForm.do?selectedTab=workflow&methodToCall=init&templateCategoryId=5&mode=workflow",
            "ModifySingleUser.do?selectedTab=workflow&methodToCall=modifySingleUser&action=modifyUserList&mode=workflow",
            "/#/workflow/createrequest?WFActionId=-2",
            "ExecuteForm.do?selectedTab=workflow&methodToCall=init&operation=execution&templateCategoryId=7&mode=workflow",
            "/#/workflow/createrequest?WFActionId=-41",
            "/#/workflow/createrequest?WFActionId=-31",
            "ExecuteForm.do?selectedTab=workflow&methodToCall=init&operation=execution&templateCategoryId=1&mode=workflow",
            "/#/workflow/createrequest?WFActionId=-51",
            "/#/workflow/createrequest?WFActionId=5001"
  };
  /**
   * Each value is an index into WF_LINK_HEADINGS, so values must stay within 0 to 4. Entries that
   * share a heading sit next to each other, which lets getCreateRequestLinks emit each heading
   * once, right before the first authorized link of its group. For example, entry 4 (action 43)
   * maps to heading 1.
   */
  private static final Integer[] WF_ACTION_HEADING_INDEX= new Integer[]{0, 0, 0, 0, 1, 1, 2, 3, 3, 4};//it is the index of WF_LINK_HEADINGS

  /**
   * Five heading keys, one per group of workflow links. They are referenced only through
   * WF_ACTION_HEADING_INDEX, so reordering them changes which group each heading labels.
   */
  private static final String[] WF_LINK_HEADINGS = new String[]{
          "admp.mgmt.fc_layout_common.text_user",
          "admp.mgmt.fc_layout_title.text_group",
          "admp.mgmt.fc_layout_common.text_computer",
          "admp.mgmt.fc_layout_common.text_contact",
          "usermanagement.set_folder_permissions.permission",
  };
    /**
     * Product name passed to getProductId, isProductIntegrated and the service-unavailable
     * component whenever the audit branches fetch dashboard data from the other product.
     */
    private static final String ADAP_PRODUCT_NAME = "CalvoDex ADAudit Plus";

    /**
     * volatile is needed for the double-checked locking in getInstance. Without it, another thread
     * could see a non-null reference before construction has finished.
     */
    private static volatile DashboardAction instance = null;

    /**
     * The outer null check skips locking once the instance exists. The inner check, made under the
     * class lock, stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static DashboardAction getInstance() {
        if (instance == null) {
            synchronized (DashboardAction.class) {
                if (instance == null) {
                    instance = new DashboardAction();
                }
            }
        }

        return instance;
    }

  /**
   * Dispatcher for every dashboard call. When the params parameter is absent it uses an empty
   * JSONObject, so layoutName becomes "" and the reflective path is taken. The rmp_ branch returns
   * null whatever the add-on writes. Any failure, including a missing or unknown mTCall, is
   * printed and null is returned with nothing written.
   */
  public Object execute(HttpServletRequest request, HttpServletResponse response) {
    try {
        JSONObject params = Optional.ofNullable(request.getParameter("params"))
                .map(JSONObject::new).orElse(new JSONObject());
        String layoutName = params.optString("layoutName", "");

        // Layouts whose name starts with "rmp_" belong to RMPAddOnDashboard, which handles the
        // whole request itself.
        if (layoutName.startsWith("rmp_")) {
          RMPAddOnDashboard.getInstance().execute(request, response);
        } else {
          String methodToCall = request.getParameter("mTCall");
          Class classname = this.getClass();
          // getMethod finds public methods only, including those inherited from LayoutAPI. So
          // mTCall can reach any public method with exactly this two-parameter signature, but
          // never the private helpers. A null mTCall throws inside getMethod and ends in the catch
          // below.
          Method metodCall = classname.getMethod(methodToCall, new Class[]{HttpServletRequest.class, HttpServletResponse.class});
          return metodCall.invoke(this, new Object[]{request, response});
        }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns loginId, loginName and userId for the session user as JSON. The unauthorized flag is
   * added to the details rather than replacing them, so the same fields are returned even when the
   * user lacks DASHBOARD_ACTION_ID.
   */
  public String loadUserDetails(HttpServletRequest request, HttpServletResponse response) {
    try {
      response.setContentType("application/json");
      ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
      Long loginId = ClientUtil.getSessionLoginId(request);
      String loginName = authObject.getLoginName();
      JSONObject userDetails = new JSONObject().put("loginId", loginId).put("loginName", loginName).put("userId", CommonUtil.getUserId(loginId));
      // The whole static map held by ADMPGroupAuthenticator is passed on as it is, not narrowed to
      // the current login. The sync runs only when the map has at least one entry.
      HashMap<Long, String> loginIdVsDBSyncType = ADMPGroupAuthenticator.loginIDVsDBSyncType;
      if (!loginIdVsDBSyncType.isEmpty()) {
        DBSyncHandler.runDBSyncForTechnician(loginIdVsDBSyncType);
      }

      if (!authObject.getActionList().contains(DashboardUtil.DASHBOARD_ACTION_ID)) {
        userDetails.put("unauthorized", true);
      }
      response.getWriter().write(userDetails.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Builds the dashboard layout JSON. With isEmber, the layout is named "Ember_Dashboard_" plus
   * the session login id, so login 5 reads "Ember_Dashboard_5". Before it is read, the
   * ADMPDashboard STATUS for that login decides which DashboardUtil repair runs. The result is
   * then decorated with the default-tab header, a footer, management flags and RHS tweaks. Any
   * exception is printed and nothing is written.
   */
  @Override
  public String loadLayout(HttpServletRequest request, HttpServletResponse response) {

    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      if (params.optBoolean("isAudit")) { //the audit layout's containers are fetched from ADAudit Plus
        loadAuditLayout(params, request, response);
      } else if (params.optBoolean("isEmber")) {
        Long loginId = ClientUtil.getSessionLoginId(request);
        String locale = null;
        if (params.has("locale")) {
          locale = params.getString("locale");
        }
        String layoutName = "Ember_Dashboard_" + loginId;
        // An explicit locale in params picks the bundle for that locale; otherwise the bundle
        // comes from the request.
        ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
        ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
        String status = "";
        Long layoutId = null;
        Long defaultTabId = null;
        Criteria statusCri = new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPDashboard", statusCri);
        // A login with no ADMPDashboard row is treated as "reset" with null layoutId and
        // defaultTabId, so resetLayout sets up its dashboard before the layout is read.
        if (dO.isEmpty()) {
          status = "reset";
        } else {
          Row row = dO.getFirstRow("ADMPDashboard");
          // A null STATUS becomes "", which matches none of the branches below, so the layout is
          // loaded as stored.
          status = (row.get("STATUS") != null) ? (String) row.get("STATUS") : "";
          layoutId = (Long) row.get("LAYOUT_ID");
          defaultTabId = (Long) row.get("DEFAULT_TAB_ID");
        }

        // The repair step must run before getLayoutDetails so the layout read below reflects its
        // changes. The comparison ignores case, and any unrecognised status skips all four calls.
        if (status.equalsIgnoreCase("reset")) {
          DashboardUtil.resetLayout(loginId, layoutId, authObject);
        } else if (status.equalsIgnoreCase("checkPermission")) {
          DashboardUtil.checkPermission(loginId, layoutId, defaultTabId, authObject);
        } else if (status.equalsIgnoreCase("checkDomain")) {
          DashboardUtil.checkDomain(loginId, layoutId, defaultTabId, authObject);
        } else if (status.equalsIgnoreCase("checkWorkflow")) {
          DashboardUtil.checkWorkflow(loginId, layoutId, defaultTabId, authObject);
        }
        LayoutBean layoutBean = new LayoutBean();
        // Boolean.parseBoolean returns false for a missing parameter, so component data is filled
        // only when fillComponentData is "true" in any letter case.
        Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
        // userId comes from the params JSON rather than the session. params.get throws when it is
        // absent, which lands in the outer catch with nothing written.
        JSONObject layoutDetails = layoutBean.getLayoutDetails(params.get("userId").toString(), layoutName, rb, fillComponentData, request);
        JSONObject lhsData = layoutDetails.getJSONObject("LHSDATA");
        // The fallback -1 never equals a stored defaultTabId, so when LHSDATA has no TAB_ID,
        // getLHSHeader normally returns null and no header is added.
        Long tabId = lhsData.optLong("TAB_ID", -1L);
        // Only the login's default tab gets a header. It is then marked non-customizable, so the
        // client does not offer editing on that tab.
        JSONObject lhsHeader = getLHSHeader(tabId, defaultTabId, params, request);
        if (lhsHeader != null) {
          lhsData.put("HEADER", lhsHeader);
          lhsData.put("IS_CUSTOMIZABLE", false);
        }

        // Every Ember layout gets the same footer component, whatever tab is shown.
        layoutDetails.put("LHS_FOOTER", new JSONObject().put("component", "dashboard-footer"));

        // In demo mode the manage flags are never set, even for users holding
        // CUSTOMIZATION_ACTION_ID.
        if (!com.calvodex.ads.fw.common.util.CommonUtil.isDemo()) { //NO I18N
          if (authObject.getActionList().contains(DashboardUtil.CUSTOMIZATION_ACTION_ID)) { //NO I18N
            layoutDetails.put("ENABLE_MANAGE_DASHBOARD", true); //NO I18N
            layoutDetails.put("ENABLE_MANAGE_RHS", true); //NO I18N
          }
        }

        // Failures while updating the RHS risk-assessment component are printed and isolated, so
        // the rest of the layout is still written.
        try {
          String defaultDomain = authObject.getDefaultDomainName();
          JSONObject rhsData = (JSONObject) layoutDetails.opt("RHSDATA");
          DashboardUtil.updateRAComponent(rhsData, defaultDomain, request);
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        // Requesters get the create-request dropdown. Its entries come from getCreateRequestLinks.
        if (WorkFlowUserHandler.isRequester(loginId, false)) { //NO I18N
          layoutDetails.put("TAB_RHS_CUSTOM_COMPONENT", "create-request-dropdown"); //NO I18N
        }

        response.setContentType("application/json");
          response.getWriter().write(layoutDetails.toString());
      } else {
        // Requests with neither isAudit nor isEmber are served by the LayoutAPI superclass.
        return super.loadLayout(request, response);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Loads one container's component after authorization. Audit LHS components are proxied to the
   * other product. Otherwise the domain is resolved, every action mapped to the container must be
   * held by the user, and then the component is either rendered by the superclass or answered with
   * a refresh polling instruction.
   */
  @Override
  public String loadComponent(HttpServletRequest request, HttpServletResponse response) {
    try {
      JSONObject layoutParams = new JSONObject(request.getParameter("params"));
      Long loginId = ClientUtil.getSessionLoginId(request);
      ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
      Long containerId = layoutParams.getLong("containerId");
      if (layoutParams.optBoolean("isAudit")) {
        // loadAuditTabComponent returns false only for RHS components, which then fall through to
        // the superclass. For LHS components it has already written the proxied reply.
        return loadAuditTabComponent(layoutParams, request, response, loginId) ? null : super.loadComponent(request, response);


      }
      String domainName = (layoutParams.has("domainName") ? layoutParams.getString("domainName") : null);

      // A default-tab container loaded without a domain uses the domain returned by
      // getAuthorizedDomain for action id 1, so the checks below run against a concrete domain.
      if (domainName == null && DashboardUtil.checkIfDefaultTabContainer(loginId, containerId)) {
        domainName = ClientAuthorizationUtil.getAuthorizedDomain(authObject, 1l);
      }
      boolean isActionAuthorized = true;
      ArrayList<Long> actionsList = DashboardUtil.getContainerActionList(containerId, domainName);
      HashSet<Long> authorizedActions = null;
      // An empty action list for an LHS container means no mapping was found for the domain, and a
      // localized message is written instead of the component. An RHS container with an empty list
      // passes, because isActionAuthorized keeps its initial true value.
      if (actionsList.isEmpty() && (!layoutParams.has("IS_RHS") || !layoutParams.getBoolean("IS_RHS"))) {
        response.getWriter().write(ResourceBundleMgr.getInstance().getBundle(request).getString("ads.home.layout.dashboard.embed.domain_not_found"));
        return null;
      } else {
        // With a domain, permissions are checked within that domain; without one, the user's
        // global action list is used.
        if (domainName != null) {
          authorizedActions = authObject.getActionList(domainName);
        } else {
          authorizedActions = authObject.getActionList();
        }
        // Every container action must be present, and the loop stops at the first missing one. For
        // example, container actions [10, 20] against user actions {10} fail on 20 and redirect to
        // /403Error.do.
        for (int i = 0; i < actionsList.size(); i++) {
          Long actionId = actionsList.get(i);
          isActionAuthorized = authorizedActions.contains(actionId);
          if (!isActionAuthorized) {
            break;
          }
        }
      }
      if (!isActionAuthorized) {
        response.sendRedirect("/403Error.do");
        return null;
      }
      boolean isRefreshed = layoutParams.optBoolean("isRefreshed");
      // A null point id asks whether a container-level refresh is still running for this login,
      // container and domain.
      boolean refreshInProgress = DashboardRefreshHandler.getInstance().checkStatus(loginId, containerId, domainName, null);

      // With no refresh requested and none running, the component renders normally through the
      // superclass.
      if (!isRefreshed && !refreshInProgress) {
        return super.loadComponent(request, response);
      }

      // A requested refresh is started over all report mappings of the container in the resolved
      // domain. The reply below is sent either way, so a refresh already in progress is polled
      // without starting another.
      if (isRefreshed) {
        ArrayList reportMappings = DashboardUtil.getReportMappings(containerId, domainName);
        DashboardRefreshHandler.getInstance().refreshContainer(loginId, containerId, domainName, reportMappings);
      }

      // Tells the client to poll. CHECK_PARAMS carries the domain so the later status check looks
      // at the same container and domain key used here.
      JSONObject ret = new JSONObject().put("CHECK_FOR_COMPLETION", true).put("CHECK_INTERVAL", checkInterval);
      if (domainName != null) {
        ret.put("CHECK_PARAMS", new JSONObject().put("domainName", domainName));
      }
      // When the container's data provider is ADMPSimplifiedChartComponentDataProvider (compared
      // ignoring case), the reply also names the simplified chart component and asks the client to
      // show it during the refresh. An empty component description skips this.
      JSONObject containerComponent = (new com.calvodex.ads.fw.layout.LayoutBean(request)).getContainerComponent(containerId);
      if (containerComponent.length() != 0) {
        String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
        if (dataProvider.equalsIgnoreCase("com.adventnet.sym.adsm.common.webclient.dashboard.ADMPSimplifiedChartComponentDataProvider")) {
          ret.put("NAME", "simplified-chart-component");
          ret.put("showComponentOnRefresh", true);
        }
      }
      response.setContentType("application/json");
      response.getWriter().write(ret.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Builds the grouped create-request menu for the session user as a JSON array that mixes heading
   * entries (IS_HEADING true) with link entries. For example, if only actions 22 and 43 are
   * authorized, the result is: user heading, bulk user link, group heading, single group link.
   */
  public String getCreateRequestLinks(HttpServletRequest request, HttpServletResponse response) {
    try {
      JSONArray links = new JSONArray();
      Long loginId = ClientUtil.getSessionLoginId(request);
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      ArrayList actionListForRequestor = WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId);
      List<Integer> subCategoryListForRequestor = WorkFlowUserHandler.getSubCategoryForRequestor(loginId, "");
      List<Integer> subCategoryListForSelfRequestor = WorkFlowUserHandler.getSubCategoryForSelfRequestor(loginId);
      // Sub-category links are considered only when the requester has at least one authorized
      // request type. An empty list writes "[]" regardless of the sub-category lists.
      if (!actionListForRequestor.isEmpty()) {
        boolean addLink;
        ArrayList<Integer> wFLinkHeadingAdded  = new ArrayList<>();
        for (int i = 0; i < WORKFLOW_ACTIONS.length; i++) {
          addLink = false;
          if (WORKFLOW_ACTIONS[i] > 0) {
            addLink = actionListForRequestor.contains(WORKFLOW_ACTIONS[i]);
          } else {
            // Negative entries encode sub-category ids, so -1 becomes 1. A match in either the
            // requester list or the self-requester list adds the link.
            int actionId = WORKFLOW_ACTIONS[i].intValue() * -1;
            addLink = subCategoryListForRequestor.contains(actionId) || subCategoryListForSelfRequestor.contains(actionId);
          }
          if (addLink) {
            JSONObject link = new JSONObject();
            link.put("DISPLAY_NAME", rb.getString(wFDisplayNames[i]));
            link.put("URL", wFLinks[i]);
            // wFLinkHeadingAdded records which heading indexes are already in the array. Because
            // groups are contiguous, each heading lands directly before its first link.
            if(!wFLinkHeadingAdded.contains(WF_ACTION_HEADING_INDEX[i])) {
              JSONObject heading = new JSONObject();
              heading.put("DISPLAY_NAME", rb.getString(WF_LINK_HEADINGS[WF_ACTION_HEADING_INDEX[i]]));
              heading.put("IS_HEADING", true);
              links.put(heading);
              wFLinkHeadingAdded.add(WF_ACTION_HEADING_INDEX[i]);
            }
            links.put(link);
          }
        }
      }
      response.getWriter().write(links.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Starts a refresh for each container id in the containers array, within the given domain or the
   * user's default domain. It writes CHECK_FOR_COMPLETION true without CHECK_INTERVAL. When
   * isRefreshed is false or containers is absent, nothing is written.
   */
  public String refreshDomain(HttpServletRequest request, HttpServletResponse response) {
    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      if (params.optBoolean("isRefreshed")) {
        Long loginId = ClientUtil.getSessionLoginId(request);
        String domainName = (params.has("domainName")) ? params.getString("domainName") : null;
        if (domainName == null) {
          domainName = ClientUtil.getAuthObject(request).getDefaultDomainName();
        }
        if (params.has("containers")) {
          JSONArray contianers = params.getJSONArray("containers");
          for (int i = 0; i < contianers.length(); i++) {
            Long containerId = contianers.getLong(i);
            ArrayList reportMappings = DashboardUtil.getReportMappings(containerId, domainName);
            DashboardRefreshHandler.getInstance().refreshContainer(loginId, containerId, domainName, reportMappings);
          }
          JSONObject ret = new JSONObject().put("CHECK_FOR_COMPLETION", true);
          response.getWriter().write(ret.toString());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Refreshes a single chart point. It looks up the point's ADMPChartPoints row, builds a
   * one-entry report mapping from it, and starts a point-level refresh. The poll reply carries
   * pointId so checkRefreshCompletion tracks this point only. When isRefreshed is false, the
   * component is loaded normally through the superclass.
   */
  public String refreshReport(HttpServletRequest request, HttpServletResponse response) {
    try {
      JSONObject layoutParams = new JSONObject(request.getParameter("params"));
      if (layoutParams.optBoolean("isRefreshed")) {
        // loginId is read from the params JSON here, not from the session, and is passed on to
        // both the default-tab check and the refresh key.
        Long loginId = layoutParams.getLong("loginId");
        Long containerId = layoutParams.getLong("containerId");
        Long pointId = layoutParams.getLong("id");
        String domainName = (layoutParams.has("domainName")) ? layoutParams.getString("domainName") : null;
        // Only default-tab containers fall back to the default domain; other containers keep a
        // null domain.
        if (domainName == null && DashboardUtil.checkIfDefaultTabContainer(loginId, containerId)) {
          domainName = ClientUtil.getAuthObject(request).getDefaultDomainName();
        }
        ArrayList reportMappings = new ArrayList();
        Criteria pc = new Criteria(Column.getColumn("ADMPChartPoints", "POINT_ID"), pointId, QueryConstants.EQUAL);
        DataObject pdO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPChartPoints", pc);
        // getFirstRow yields no row for an unknown point id, so the cast below fails and ends in
        // the catch with nothing written.
        Row pointRow = pdO.getFirstRow("ADMPChartPoints");
        HashMap hash = new HashMap();
        // The mapping uses the keys reportId (the REPORT_ID as an int), dashboardReportMapping
        // (the point id) and, when stored, objectId and domainName.
        hash.put("reportId", ((Long) pointRow.get("REPORT_ID")).intValue());
        hash.put("dashboardReportMapping", pointId);
        if (pointRow.get("OBJECT_ID") != null) {
          hash.put("objectId", (Integer) pointRow.get("OBJECT_ID"));
        }
        if (pointRow.get("DOMAIN_NAME") != null) {
          hash.put("domainName", (String) pointRow.get("DOMAIN_NAME"));
        }
        reportMappings.add(hash);
        // This overload also takes the point id and a true flag, which sets it apart from the
        // container-level refreshes elsewhere in this class.
        DashboardRefreshHandler.getInstance().refreshContainer(loginId, containerId, domainName, pointId, reportMappings, true);

        JSONObject ret = new JSONObject().put("CHECK_FOR_COMPLETION", true).put("CHECK_INTERVAL", checkInterval);
        JSONObject ckParams = new JSONObject().put("pointId", pointId);
        if (domainName != null) {
          ckParams.put("domainName", domainName);
        }
        ret.put("CHECK_PARAMS", ckParams);
        response.setContentType("application/json");
        response.getWriter().write(ret.toString());
      } else {
        return super.loadComponent(request, response);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Polling endpoint for the refresh replies. Each of domainName, containerId and pointId becomes
   * null when absent. The call is the same status check that loadComponent treats as refresh in
   * progress, so true tells the client to keep checking and false that the work has finished.
   */
  public String checkRefreshCompletion(HttpServletRequest request, HttpServletResponse response) {
    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      Long loginId = params.getLong("loginId");
      String domainName = (params.has("domainName")) ? params.getString("domainName") : null;
      Long containerId = (params.has("containerId")) ? params.getLong("containerId") : null;
      Long pointId = (params.has("pointId")) ? params.getLong("pointId") : null;
      if (DashboardRefreshHandler.getInstance().checkStatus(loginId, containerId, domainName, pointId)) {
        response.getWriter().write("{\"CHECK_FOR_COMPLETION\":true}");
      } else {
        response.getWriter().write("{\"CHECK_FOR_COMPLETION\":false}");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Loads the containers of one tab. isAudit proxies to the other product and returns early.
   * isEmber builds the tab's containers, adds the default-tab header, and attaches RHS data only
   * when the user may perform AD_SECURITY_RISK_ASSESSMENT in the domain. Other requests go to the
   * superclass.
   */
  @Override
  public String loadContainers(HttpServletRequest request, HttpServletResponse response) {
    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      if (params.optBoolean("isAudit")) {
        loadAuditContainers(params, request, response);
        return null;
      } else if (params.optBoolean("isEmber")) {
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
        LayoutBean layout = new LayoutBean();
        Long tabId = params.getLong("tabId");
        JSONObject tabContainers = layout.getTabContainerDetails(tabId, rb);
        JSONObject lhsHeader = getLHSHeader(tabId, null, params, request);
        Long loginId = ClientUtil.getSessionLoginId(request);
        // getStatusRow reads the login's ADMPDashboard row, whose LAYOUT_ID owns the RHS
        // containers loaded below.
        Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");
        if (lhsHeader != null) {
          tabContainers.put("HEADER", lhsHeader);
          tabContainers.put("IS_CUSTOMIZABLE", false);
        }

        // org.json optString returns "" for a missing key, so the emptiness test is what triggers
        // the default-domain fallback. This resolved domain is used only for the authorization
        // check.
        String domainName = params.optString("domainName");
        if (domainName == null || domainName.isEmpty()) {
          domainName = ClientUtil.getAuthObject(request).getDefaultDomainName();
        }

        JSONObject rhsData = new LayoutBean().getRHSContainerDetails(layoutId, I18N.getInstance().getBundle(request));
        boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, domainName, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
        if (isAuthorized) {
          // The RHS domain is the request's domainName or, when absent, the first domain delegated
          // for risk assessment; it is not the fallback resolved above. get(0) throws on an empty
          // delegation list, which ends in the outer catch.
          rhsData.put("domainName", params.optString("domainName", (String) HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT).get(0)));
          // On tabs without a header, meaning any tab other than the default, the first
          // Risk_Assessment entry in the first row of RHS DATA is removed. The break ensures only
          // one entry goes and that no index is skipped after the removal.
          if (lhsHeader == null) {
            JSONArray firstArrayList = rhsData.getJSONArray("DATA").getJSONArray(0);
            for (int i = 0; i < firstArrayList.length(); i++) {
              JSONObject jsonObject = firstArrayList.getJSONObject(i);
              if ("Risk_Assessment".equals(jsonObject.optString("NAME"))) {
                firstArrayList.remove(i);
                break;
              }
            }
          }



          // Failures in updateRAComponent are printed, and RHSDATA is still attached to the reply.
          try {
            DashboardUtil.updateRAComponent(rhsData, params.optString("domainName", (String) HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT).get(0)), request);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          // Users not authorized for risk assessment get no RHSDATA key at all.
          tabContainers.put("RHSDATA", rhsData);
        }
          response.setContentType("application/json");
        response.getWriter().write(tabContainers.toString());
      } else {
        return super.loadContainers(request, response);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the dashboard-header component for the login's default tab, or null for any other tab
   * or on any exception. When defaultTabId is unknown, it checks ADMPDashboard for a row pairing
   * params.loginId with tabId. The header holds the authorized domains, the selected domain, this
   * tab's containers and one management box per report in MGMT_REPORT_IDS that has a value.
   */
  private JSONObject getLHSHeader(Long tabId, Long defaultTabId, JSONObject params, HttpServletRequest request) {
    JSONObject header = null;
    try {
      boolean exist = false;
      if (defaultTabId == null) {
        Long loginId = params.getLong("loginId");
        Criteria cri = new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ADMPDashboard", "DEFAULT_TAB_ID"), tabId, QueryConstants.EQUAL));
        DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPDashboard", cri);
        if (!dO.isEmpty()) {
          exist = true;
        }
      } else {
        // Compared with longValue because comparing two Long objects with == would test identity,
        // not value.
        if (tabId.longValue() == defaultTabId.longValue()) {
          exist = true;
        }
      }

      if (exist) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
        JSONObject data = new JSONObject();
        // Only domains authorized for action id 1 are offered in the domain selector.
        JSONArray domains = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, 1l);
        data.put("domains", domains); //No I18N
        String domainName = null;
        // Domain precedence: an explicit domainName, then "domainName_" plus the default tab id,
        // then the user's default domain. If the default domain fails the action id 1 check, the
        // first authorized domain is used instead. With an empty domain list getJSONObject(0)
        // throws, and the whole header becomes null.
        if (params.has("domainName")) {  //No I18N
          domainName = params.getString("domainName");  //No I18N
        } else if (params.has("domainName_" + defaultTabId)) {  //No I18N
          domainName = params.getString("domainName_" + defaultTabId);  //No I18N
        } else {
          domainName = authObject.getDefaultDomainName();
          if (!ClientAuthorizationUtil.isAuthorized(authObject, domainName, 1l)) {
            JSONObject domain = domains.getJSONObject(0);
            domainName = domain.getString("DOMAIN_NAME"); //No I18N
          }
        }
        data.put("selectedDomain", domainName);  //No I18N
        data.put("tabContainers", getTabContainers(tabId, false));
        HashSet<Long> actions = authObject.getActionList(domainName);
        Long loginId = Long.valueOf(params.getLong("loginId"));
        // The domain edit control depends on action id 7000 within the selected domain, not on the
        // global action list.
        data.put("showDomainEdit", actions.contains(7000l)); //No I18N
        // Fetches stored values keyed by report id for this tab and domain. A report with no entry
        // is skipped entirely below.
        HashMap<Long, HashMap> mgmtValues = DashboardUtil.getDomainMgmtValues(tabId, MGMT_REPORT_IDS, domainName, false);
        JSONArray managementValues = new JSONArray();
        // Boxes are emitted in MGMT_REPORT_IDS order, so the order of that array decides the order
        // of the header boxes.
        for (int i = 0; i < MGMT_REPORT_IDS.length; i++) {
          Long repId = MGMT_REPORT_IDS[i];
          HashMap valueMap = mgmtValues.get(repId);
          if (valueMap != null) {
            Long genId = (Long) valueMap.get("REPORT_GENERATION_ID");  //No I18N
            JSONObject mgmtValue = new JSONObject();
            JSONArray options = new JSONArray();
            // Each case sets the icon, style and display name of one report box and adds an option
            // only when the user holds the corresponding action id in the selected domain. Every
            // id in MGMT_REPORT_IDS has a case here.
            switch (repId.intValue()) {
              case 1: {
                if (actions.contains(1046l)) {
                  // getMgmtURL appends the default naming context of the selected domain, so the
                  // action runs against that domain.
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&selectedTab=admin&oldResultTableName=ADSMUserReportResult&operation=reportAction&reportId=1026", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.reports.report_actions.create_request.options.delete_users")).put("URL", url);
                  options.put(option);
                }
                if (actions.contains(1208l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&selectedTab=admin&oldResultTableName=ADSMUserReportResult&operation=reportAction&reportId=1002", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.reports.report_actions.create_request.options.disable_users")).put("URL", url);
                  options.put(option);
                }

                mgmtValue.put("ICON", "icn-user-inactive-md"); //No I18N
                mgmtValue.put("STYLE", "inactive-user-box"); //No I18N
                mgmtValue.put("DISPLAY_NAME", rb.getString("admp.reports.dashboard.report.inactive_user_30_days")); //no i18n
                break;
              }
              case 3: {
                mgmtValue.put("ICON", "icn-userlock-md"); //No I18N
                mgmtValue.put("STYLE", "locked-user-box"); //No I18N
                mgmtValue.put("DISPLAY_NAME", rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.locked_out_users")); //no i18n
                if (actions.contains(1015l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&reportId=1021&selectedTab=admin&oldResultTableName=ADSMUserReportResult&operation=reportAction", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("reports.reportAction.unLock")).put("URL", url);
                  options.put(option);
                }
                break;
              }
              case 5: {
                mgmtValue.put("ICON", "icn-password-md"); //No I18N
                mgmtValue.put("STYLE", "inactive-com-box"); //No I18N
                mgmtValue.put("DISPLAY_NAME", rb.getString("admp.home.feature.ad_reports.list.pwd_expired_users_report")); //no i18n
                if (actions.contains(1012l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&reportId=1019&selectedTab=admin&oldResultTableName=ADSMUserReportResult&operation=reportAction", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.change_pwd.text.change_pwd")).put("URL", url);
                  options.put(option);
                }
                if (actions.contains(1046l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&selectedTab=admin&oldResultTableName=ADSMUserReportResult&operation=reportAction&reportId=1026", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.reports.report_actions.create_request.options.delete_users")).put("URL", url);
                  options.put(option);
                }
                if (actions.contains(1208l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&selectedTab=admin&oldResultTableName=ADSMUserReportResult&operation=reportAction&reportId=1002", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.reports.report_actions.create_request.options.disable_users")).put("URL", url);
                  options.put(option);
                }
                break;
              }
              case 14: {
                mgmtValue.put("ICON", "icn-password-md"); //No I18N
                mgmtValue.put("STYLE", "inactive-com-box"); //No I18N
                mgmtValue.put("DISPLAY_NAME", rb.getString("jsp.home_body.passwords_expiring_in_days")); //no i18n
                if (actions.contains(1012l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&reportId=1019&selectedTab=admin&oldResultTableName=ADSMUserReportResult&operation=reportAction", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.change_pwd.text.change_pwd")).put("URL", url);
                  options.put(option);
                }
                break;
              }
              case 104: {
                mgmtValue.put("ICON", "icn-group-md"); //No I18N
                mgmtValue.put("STYLE", "group-member-box"); //No I18N
                mgmtValue.put("DISPLAY_NAME", rb.getString("admp.reports.dashboard.report.group_without_member")); //no i18n
                if (actions.contains(1052l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&selectedTab=admin&reportId=4003&oldResultTableName=ADSMGroupReportResult&operation=reportAction", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("reports.reportAction.delete")).put("URL", url);
                  options.put(option);
                }
                break;
              }
              case 201: {
                if (actions.contains(1200l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&selectedTab=admin&reportId=2005&oldResultTableName=ADSMComputerReportResult&operation=reportAction", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.reports.report_actions.create_request.options.delete_computers")).put("URL", url);
                  options.put(option);
                }
                if (actions.contains(1036l)) {
                  String url = getMgmtURL("ModifyBulkUserListView.do?methodToCall=reportAction&selectedTab=admin&reportId=2004&oldResultTableName=ADSMComputerReportResult&operation=reportAction", domainName);
                  JSONObject option = new JSONObject().put("DISPLAY_NAME", rb.getString("admp.reports.report_actions.create_request.options.disable_computers")).put("URL", url);
                  options.put(option);
                }
                mgmtValue.put("ICON", "icn-computer-inactive-md"); //No I18N
                mgmtValue.put("STYLE", "inactive-com-box"); //No I18N
                mgmtValue.put("DISPLAY_NAME", rb.getString("admp.reports.dashboard.report.inactive_comp_30_days")); //no i18n
                break;
              }

            }
            // IS_SINGLE is set when there is exactly one option or none, and OPTIONS only when at
            // least one exists. For example, report 3 without action 1015 gives IS_SINGLE and no
            // OPTIONS, while report 1 with both actions gives two OPTIONS and no IS_SINGLE.
            if (options.length() == 1) {
              mgmtValue.put("IS_SINGLE", true); //No I18N
            }
            if (options.length() > 0) {
              mgmtValue.put("OPTIONS", options); //No I18N
            } else {
              mgmtValue.put("IS_SINGLE", true); //No I18N
            }
            // POINT_ID is copied from the stored value map, so each box refers to the chart point
            // its count came from.
            mgmtValue.put("POINT_ID", valueMap.get("POINT_ID")); //No I18N
            managementValues.put(mgmtValue);
          }
        }
        data.put("managementValues", managementValues);  //No I18N
        header = new JSONObject().put("component", "dashboard-header");  //No I18N
        header.put("data", data);  //No I18N
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return header;
  }

  /**
   * Appends oldGenerationId and domains only when a generation id is given and the URL is not
   * empty. Otherwise the URL is returned unchanged.
   */
  private String getMgmtURL(String url, Long generationId, String domainName) {
    if (generationId != null && !url.equals("")) {  //No I18N
      url = url + "&oldGenerationId=" + generationId + "&domains=" + DomainUtil.getDefaultNamingContext(domainName);  //No I18N
    }
    return url;
  }

  /**
   * Appends domains= with the default naming context that DomainUtil derives from the domain name.
   * An empty URL is returned as it is.
   */
  private String getMgmtURL(String url, String domainName) {
    if (!url.equals("")) {
      url = url + "&domains=" + DomainUtil.getDefaultNamingContext(domainName);  //No I18N
    }
    return url;
  }

  /**
   * Adds a tab to the session user's layout after checking CUSTOMIZATION_ACTION_ID, then writes
   * the layout's tab details for the new tab id. HTML entities in TAB_NAME are decoded before the
   * name is stored. Unauthorized users get a localized message instead.
   */
  public String addTab(HttpServletRequest request, HttpServletResponse response) {
    try {
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      String tabName = EscapeUtil.decodeHTMLChars(request.getParameter("TAB_NAME"));  //NO I18N

      Long loginId = ClientUtil.getSessionLoginId(request);
      if (ClientAuthorizationUtil.isAuthorized(request, DashboardUtil.CUSTOMIZATION_ACTION_ID)) {
        Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");
        long tabId = TabsHandler.addTab(layoutId, tabName);
        JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, tabId, I18N.getInstance().getBundle(request));
        response.getWriter().write(tabDetails.toString());
      } else {
        response.getWriter().write(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Renames a tab in the user's layout. Long.valueOf throws on a missing or non-numeric TAB_ID;
   * the exception is printed and nothing is written.
   */
  public String updateTab(HttpServletRequest request, HttpServletResponse response) {
    JSONObject result = new JSONObject();
    try {
      long tabId = Long.valueOf(request.getParameter("TAB_ID")); //NO I18N
      String tabName = request.getParameter("TAB_NAME");  //No I18N

      Long loginId = ClientUtil.getSessionLoginId(request);
      Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");
      TabsHandler.updateTab(layoutId, tabId, tabName);
      result.put("status", "Updated successfully");    //No I18N
      response.getWriter().write(result.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Removes a tab after canRemoveFromLayout allows it, then writes the remaining tab details.
   * removeFromLayout decides whether the tab row itself or only its layout mapping is deleted.
   */
  public String removeTab(HttpServletRequest request, HttpServletResponse response) {

    try {
      long tabId = Long.parseLong(request.getParameter("TAB_ID")); //NO I18N

      Long loginId = ClientUtil.getSessionLoginId(request);
      Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");
      if (!canRemoveFromLayout(request, "ADSLayoutTabs", "TAB_ID", tabId, layoutId)) { //NO I18N
        response.getWriter().write(ResourceBundleMgr.getInstance().getBundle(request).getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized"));
        return null;
      }

      removeFromLayout("TABS", tabId, layoutId);    //No I18N
      JSONArray tabDetails = TabsHandler.getLayoutTabsDetails(layoutId, null, I18N.getInstance().getBundle(request));
      response.getWriter().write(tabDetails.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Removes a container from the RHS or from an LHS tab. For RHS the parent is the user's layout
   * and the fresh RHSDATA is returned. For LHS the parent is the TAB_ID parameter. Any other SIDE
   * removes nothing but still reports success. Exceptions are not caught here and propagate to
   * execute, which prints them.
   */
  public String removeComponent(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject result = new JSONObject();
    long containerId = Long.parseLong(request.getParameter("CONTAINER_ID")); //NO I18N
    String side = request.getParameter("SIDE"); //NO I18N
    Long loginId = ClientUtil.getSessionLoginId(request);
    Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");
    if (!canRemoveFromLayout(request, "ADSLayoutContainers", "CONTAINER_ID", containerId, layoutId)) { //NO I18N
      response.getWriter().write(ResourceBundleMgr.getInstance().getBundle(request).getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized"));
      return null;
    }

    if ("RHS".equals(side)) { //NO I18N
      removeFromLayout(side, containerId, layoutId);
      result.put("RHSDATA", new LayoutBean().getRHSContainerDetails(layoutId, I18N.getInstance().getBundle(request)));
    } else if ("LHS".equals(side)) { //NO I18N
      removeFromLayout(side, containerId, Long.parseLong(request.getParameter("TAB_ID"))); //NO I18N
    }
    result.put("status", "Updated successfully"); //NO I18N

    response.getWriter().write(result.toString());
    return null;
  }

  /**
   * The user needs the customization right, and the row idColumn = id of table must not be a
   * customizable row of another user's layout.
   */
  private static boolean canRemoveFromLayout(HttpServletRequest request, String table, String idColumn, long id, Long layoutId) throws Exception {
    // Matches rows with this id that are customizable and belong to a layout other than the
    // caller's. Non-customizable shared rows and the caller's own rows therefore pass. The
    // authorization test runs first, so the query is skipped for unauthorized users.
    Criteria ownCri = new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL);
    ownCri = ownCri.and(new Criteria(Column.getColumn(table, "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL)); //NO I18N
    ownCri = ownCri.and(new Criteria(Column.getColumn(table, "LAYOUT_ID"), layoutId, QueryConstants.NOT_EQUAL)); //NO I18N
    return ClientAuthorizationUtil.isAuthorized(request, DashboardUtil.CUSTOMIZATION_ACTION_ID) && com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(table, ownCri).isEmpty();
  }

  /**
   * side picks one column of the parallel arrays below: RHS removes a container from a layout, LHS
   * a container from a tab, TABS a tab from a layout. A customizable child row is deleted
   * outright; for a tab, its containers are deleted first. A non-customizable, shared child loses
   * only its mapping row to this parent. For example, LHS child 42 under tab 7 deletes
   * ADSTabVsContainer where TAB_ID=7 and CONTAINER_ID=42 when container 42 is not customizable.
   */
  public void removeFromLayout(String side, Long child_id, Long parent_id) {

    try {
      String[] sides = {"RHS", "LHS", "TABS"};
      String[] parentColumn = {"LAYOUT_ID", "TAB_ID", "LAYOUT_ID"};
      String[] childColumn = {"CONTAINER_ID", "CONTAINER_ID", "TAB_ID"};
      String[] parentTable = {"ADSLayoutContainers", "ADSLayoutContainers", "ADSLayoutTabs"};
      String[] mappingTable = {"ADSLayoutRHS", "ADSTabVsContainer", "ADSLayoutLHS"};
      int index = -1;
      // The loop has no break, so the last match wins. An unknown side leaves index at -1, the
      // array lookup throws, and the exception is printed.
      for (int i = 0; i < sides.length; i++) {
        if (side.equals(sides[i])) {
          index = i;
        }
      }
      Criteria c = new Criteria(Column.getColumn(parentTable[index], childColumn[index]), child_id, QueryConstants.EQUAL);
      c = c.and(new Criteria(Column.getColumn(parentTable[index], "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL)); //NO I18N
      DataObject contDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(parentTable[index], c);
      // Not customizable means the child is shared, so the criteria switch to the mapping table
      // and only this parent's link is removed.
      if (contDO.isEmpty()) {
        c = new Criteria(Column.getColumn(mappingTable[index], parentColumn[index]), parent_id, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn(mappingTable[index], childColumn[index]), child_id, QueryConstants.EQUAL));
      } else if (index == 2) {
        Criteria tabCri = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), child_id, QueryConstants.EQUAL);
        DataObject tabDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSTabVsContainer", tabCri); //NO I18N
        Iterator tabConts = tabDO.getRows("ADSTabVsContainer"); //NO I18N
        while (tabConts.hasNext()) {
          Row contRow = (Row) tabConts.next();
          Criteria contDelCri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), contRow.get("CONTAINER_ID"), QueryConstants.EQUAL);
          com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(contDelCri);
        }
      }

      // c holds either the mapping criteria or the customizable child criteria, depending on the
      // branch taken above.
      com.calvodex.ads.fw.util.CommonUtil.getPersistence().delete(c);
      logger.log(Level.INFO, "Container " + child_id + " Removed from" + mappingTable[index]);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lists every widget the user can still add; the null id selects list mode in getWidgets.
   */
  public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
    getWidgets(request, response, null);
    return null;
  }

  /**
   * Returns, for the widget id given as COMPONENT_ID, the domains it can still be added for.
   */
  public String getWidgets(HttpServletRequest request, HttpServletResponse response) {
    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      getWidgets(request, response, params.getLong("COMPONENT_ID"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Template widgets are the ADMPWidgets rows with LAYOUT_ID 0. For each one, it keeps the domains
   * where the user holds every action of the widget's container, then drops the domains where this
   * layout already uses the widget. List mode adds the widget when any domain remains. Options
   * mode maps each remaining domain to an entry whose WIDGET_ID is the domain name itself, which
   * addOrUpdateComponent later reads back as the domain.
   */
  private void getWidgets(HttpServletRequest request, HttpServletResponse response, Long optionsForWidgetId) {
    try {
      ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
      Long loginId = ClientUtil.getSessionLoginId(request);
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");

      JSONArray widgets = new JSONArray();
      JSONObject widgetOptions = new JSONObject();
      Criteria defWidCri = new Criteria(Column.getColumn("ADMPWidgets", "LAYOUT_ID"), 0l, QueryConstants.EQUAL);
      if (optionsForWidgetId != null) {
        defWidCri = defWidCri.and(new Criteria(Column.getColumn("ADMPWidgets", "WIDGET_ID"), optionsForWidgetId, QueryConstants.EQUAL));
      }
      DataObject allWidgDo = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPWidgets", defWidCri);
      Iterator allWidgIter = allWidgDo.getRows("ADMPWidgets");
      while (allWidgIter.hasNext()) {
        Row widg = (Row) allWidgIter.next();

        Long widgetId = (Long) widg.get("WIDGET_ID");
        ArrayList<Long> actionsArray = DashboardUtil.getContainerActionList((Long) widg.get("CONTAINER_ID"));

        // The list is cloned so the removals below do not alter the auth object's own domain list.
        ArrayList<String> domainNames = (ArrayList) authObject.getDomainNameList().clone();
        for (int dn = 0; dn < domainNames.size(); dn++) {
          HashSet<Long> actions = authObject.getActionList(domainNames.get(dn));
          for (int i = 0; i < actionsArray.size(); i++) {
            if (!actions.contains(actionsArray.get(i))) {
              // After a removal the next domain slides into the current index, so dn is
              // decremented to check it. For example, removing "a" from [a, b, c] at index 0 makes
              // the loop test "b" at index 0 next.
              domainNames.remove(dn--);
              break;
            }
          }
        }

        if (!domainNames.isEmpty()) {
          Criteria widCri = new Criteria(Column.getColumn("ADMPWidgets", "WIDGET_ID"), widgetId, QueryConstants.EQUAL);
          widCri = widCri.and(new Criteria(Column.getColumn("ADMPWidgets", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL));
          DataObject widDo = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPWidgets", widCri);
          Iterator domIter = widDo.getRows("ADMPWidgets");
          while (domIter.hasNext()) {
            Row domRow = (Row) domIter.next();
            // Removes by value, so every domain already holding this widget in the layout is
            // excluded.
            domainNames.remove(domRow.get("DOMAIN_NAME").toString());
          }
          if (!domainNames.isEmpty()) {
            if (optionsForWidgetId == null) {
              widgets.put(new JSONObject().put("COMPONENT_ID", widgetId).put("COMPONENT_NAME", rb.getString(WidgetsHandler.getContainerDetails(((Long) widg.get("CONTAINER_ID")), "CONTAINER_NAME"))));
            } else {
              for (String domain : domainNames) {
                widgetOptions.put(domain, new JSONObject().put("WIDGET_ID", domain).put("WIDGET_NAME", domain));
              }
            }
          }
        }
      }
      response.setContentType("application/json");
      if (optionsForWidgetId == null) {
        response.getWriter().write(widgets.toString());
      } else {
        response.getWriter().write(widgetOptions.toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * IS_UPDATE renames a container in the user's layout and changes its chart TYPE. IS_ADD clones a
   * template widget for one domain into a new container on a tab. Both require
   * CUSTOMIZATION_ACTION_ID. In demo mode, or with neither flag, "{}" is written. Failures are
   * reported through eSTATUS, and success for an add through sSTATUS.
   */
  public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject ret = new JSONObject();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    try {
      JSONObject params = new JSONObject(request.getParameter("params"));
      Long loginId = ClientUtil.getSessionLoginId(request);
      Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");
      if (!ClientAuthorizationUtil.isAuthorized(request, DashboardUtil.CUSTOMIZATION_ACTION_ID)) {
        response.getWriter().write(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized"));
        return null;
      }
      if (com.calvodex.ads.fw.common.util.CommonUtil.isDemo()) {
        response.getWriter().write(ret.toString());
        return null;
      }
      if (params.optBoolean("IS_UPDATE")) {
        Long modContId = params.getLong("CONTAINER_ID");
        Criteria renameCri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), modContId, QueryConstants.EQUAL); //No I18N
        renameCri = renameCri.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL)); //No I18N
        DataObject fullContDo = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSLayoutContainers", renameCri); //No I18N
        // The LAYOUT_ID condition limits renaming to containers of the caller's own layout.
        // Otherwise no change is made and "{}" is written.
        if (!fullContDo.isEmpty()) {
          Row renameRow = fullContDo.getFirstRow("ADSLayoutContainers"); //No I18N
          renameRow.set("CONTAINER_NAME", params.getString("CONTAINER_NAME")); //No I18N
          fullContDo.updateRow(renameRow);

          Criteria c = new Criteria(Column.getColumn("ADMPChartComponent", "CONTAINER_ID"), modContId, QueryConstants.EQUAL); //No I18N
          DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPChartComponent", c); //No I18N
          // The chart row is attached to the same DataObject with updateBlindly, so a single
          // update call writes both the new name and the new type. A container without a chart row
          // makes getFirstRow yield none, and the call ends in eSTATUS.
          Row chartRow = dO.getFirstRow("ADMPChartComponent"); //No I18N
          chartRow.set("TYPE", params.getString("chartType")); //No i18N
          fullContDo.updateBlindly(chartRow); //No I18N

          com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(fullContDo); //No I18N
        }
      } else if (params.optBoolean("IS_ADD")) {
        // The widget id in the request is the domain name chosen from the getWidgets options.
        String domainName = params.get("WIDGET_ID").toString();
        Long widgetId = params.getLong("COMPONENT_ID");
        Long tabId = params.getLong("TAB_ID");

        Criteria defWidCri = new Criteria(Column.getColumn("ADMPWidgets", "LAYOUT_ID"), 0l, QueryConstants.EQUAL);
        defWidCri = defWidCri.and(new Criteria(Column.getColumn("ADMPWidgets", "WIDGET_ID"), widgetId, QueryConstants.EQUAL));
        Long defContId = (Long) com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPWidgets", defWidCri).getFirstRow("ADMPWidgets").get("CONTAINER_ID");
        ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
        // Domain membership and every action of the template container are checked again here, so
        // a domain the user could not pick from getWidgets is still refused.
        if (!authObject.getDomainNameList().contains(domainName) || !authObject.getActionList(domainName).containsAll(DashboardUtil.getContainerActionList(defContId))) {
          response.getWriter().write(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized"));
          return null;
        }
        String containerName = rb.getString(WidgetsHandler.getContainerDetails(defContId, "CONTAINER_NAME"));

        Long moduleId = 14l;
        Long componentId = 14l;
        // Every row for the new widget goes into this one DataObject and is saved by the single
        // add call below.
        DataObject fullContDo = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();

        Row contRow = new Row("ADSLayoutContainers"); //NO I18N
        contRow.set("LAYOUT_ID", layoutId); //NO I18N
        contRow.set("CONTAINER_NAME", containerName + " - " + domainName); //NO I18N
        // The width defaults to 50 when WIDTH is not given.
        contRow.set("WIDTH", Long.valueOf((params.has("WIDTH")) ? params.getLong("WIDTH") : 50)); //NO I18N
        // Without HEIGHT in params, the template container's height is copied. A null template
        // height leaves HEIGHT unset.
        if (!params.has("HEIGHT")) {
          Criteria contHeightCri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), defContId, QueryConstants.EQUAL); //No I18N
          DataObject contHeightDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSLayoutContainers", contHeightCri); //No I18N
          Row contHeightRow = contHeightDO.getFirstRow("ADSLayoutContainers"); //No I18N
          Long defHeight = (Long) contHeightRow.get("HEIGHT"); //No I18N
          if (defHeight != null) {
            contRow.set("HEIGHT", defHeight); //NO I18N 
          }
        } else {
          contRow.set("HEIGHT", Long.valueOf(params.getLong("HEIGHT"))); //NO I18N
        }
        fullContDo.addRow(contRow);
        Row tabCont = new Row("ADSTabVsContainer"); //NO I18N
        tabCont.set("TAB_ID", tabId); //NO I18N
        // The container id read back from contRow links the tab mapping, widget usage, chart clone
        // and component rows that share this DataObject.
        tabCont.set("CONTAINER_ID", contRow.get("CONTAINER_ID")); //NO I18N
        // The priority is one above the tab's current maximum, which places the widget last on the
        // tab.
        tabCont.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId)) + 1); //NO I18N
        fullContDo.addRow(tabCont);

        Row usedWid = new Row("ADMPWidgets"); //NO I18N
        usedWid.set("LAYOUT_ID", layoutId); //NO I18N
        usedWid.set("CONTAINER_ID", contRow.get("CONTAINER_ID")); //NO I18N
        usedWid.set("WIDGET_ID", widgetId); //NO I18N
        usedWid.set("DOMAIN_NAME", domainName); //NO I18N
        fullContDo.addRow(usedWid);

        // cloneChartComponent copies the template container's chart into the new container for
        // this login and domain, inside the same DataObject.
        DashboardUtil.cloneChartComponent(defContId, contRow.get("CONTAINER_ID"), fullContDo, loginId, domainName);

        Row contVsComp = new Row("ADSContainerVsComponent"); //NO I18N
        contVsComp.set("CONTAINER_ID", contRow.get("CONTAINER_ID")); //NO I18N
        contVsComp.set("COMPONENT_ID", componentId); //NO I18N
        contVsComp.set("MODULE_ID", moduleId); //NO I18N
        // setMenu is given menu ids 1 and 2 for the new container.
        DashboardUtil.setMenu(contRow, new Long[]{1l, 2l}, fullContDo);
        fullContDo.addRow(contVsComp);
        com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(fullContDo);

        //update the counts for the newly added chart container
        ArrayList<Long> newChartContIds = new ArrayList<>();
        // Counts are updated only after the add has been persisted, and only for the new container
        // of this layout.
        newChartContIds.add((Long) contRow.get("CONTAINER_ID"));
        DashboardUtil.updateCountForContainers(null, newChartContIds, layoutId);
        ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_added_widget"));
      }
    } catch (Exception e) {
      e.printStackTrace();
      ret.put("eSTATUS", rb.getString("admp.home.layout.dashboard.error_adding_widgets"));
    }
    response.getWriter().write(ret.toString());
    return null;
  }

  /**
   * Creates or edits an RHS quick-links container after checking CUSTOMIZATION_ACTION_ID. Both
   * QUICK_LINK_IDS and MORE_LINK_IDS must be present even for an add, because getJSONArray throws
   * when either is missing. With any flag, or none, the reply carries sSTATUS and the freshly read
   * RHSDATA; errors give eSTATUS.
   */
  public String addOrUpdateQuickLinksComponent(HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject ret = new JSONObject();
    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    try {
      if (!ClientAuthorizationUtil.isAuthorized(request, DashboardUtil.CUSTOMIZATION_ACTION_ID)) {
        response.getWriter().write(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_unauthorized"));
        return null;
      }
      JSONObject params = new JSONObject(request.getParameter("params"));
      Long loginId = ClientUtil.getSessionLoginId(request);

      Long layoutId = (Long) DashboardUtil.getStatusRow(loginId).get("LAYOUT_ID");
      String containerName = params.getString("WIDGET_NAME");
      JSONArray qLIds = params.getJSONArray("QUICK_LINK_IDS");
      JSONArray moreLinkIds = params.getJSONArray("MORE_LINK_IDS");

      if (params.optBoolean("IS_UPDATE")) {
        Long modContId = params.getLong("CONTAINER_ID");
        Criteria renameCri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), modContId, QueryConstants.EQUAL); //No I18N
        DataObject fullContDo = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSLayoutContainers", renameCri); //No I18N
        if (!fullContDo.isEmpty()) {
          Row renameRow = fullContDo.getFirstRow("ADSLayoutContainers"); //No I18N
          renameRow.set("CONTAINER_NAME", containerName); //No I18N
          fullContDo.updateRow(renameRow);

          //delete old quick links
          Criteria delCri = new Criteria(Column.getColumn("ADMPQuickLinksMapping", "CONTAINER_ID"), modContId, QueryConstants.EQUAL); //No I18N
          // The old mapping rows are merged into the container's DataObject and deleted there, so
          // the one update call below removes the old links and adds the new ones together.
          DataObject oldMap = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPQuickLinksMapping", delCri); //No I18N
          fullContDo.merge(oldMap);
          fullContDo.deleteRows("ADMPQuickLinksMapping", delCri); //No I18N

          // Priorities keep counting from the quick links into the more links. For example,
          // QUICK_LINK_IDS [7, 9] and MORE_LINK_IDS [4] give priorities 1, 2 and 3.
          Long qlPriority = 1L;
          for (int j = 0; j < qLIds.length(); j++) {//adding quick links
            Row qLRow = new Row("ADMPQuickLinksMapping");
            qLRow.set("QUICK_LINK_ID", Long.valueOf(qLIds.getLong(j)));
            qLRow.set("CONTAINER_ID", modContId);
            qLRow.set("PRIORITY_ID", qlPriority++);
            fullContDo.addRow(qLRow);
          }
          for (int j = 0; j < moreLinkIds.length(); j++) {//adding more links
            Row qLRow = new Row("ADMPQuickLinksMapping");
            qLRow.set("QUICK_LINK_ID", Long.valueOf(moreLinkIds.getLong(j)));
            qLRow.set("CONTAINER_ID", modContId);
            qLRow.set("PRIORITY_ID", qlPriority++);
            fullContDo.addRow(qLRow);
          }
          com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(fullContDo); //No I18N
        }
      } else if (params.optBoolean("IS_ADD")) {
        Long moduleId = 12l;
        Long componentId = 12l;
        DataObject fullContDo = com.calvodex.ads.fw.util.CommonUtil.getPersistence().constructDataObject();

        Row contRow = new Row("ADSLayoutContainers"); //NO I18N
        contRow.set("LAYOUT_ID", layoutId); //NO I18N
        contRow.set("CONTAINER_NAME", containerName); //NO I18N
        contRow.set("WIDTH", Long.valueOf((params.has("WIDTH")) ? params.getLong("WIDTH") : 50)); //NO I18N

        fullContDo.addRow(contRow);
        Row layoutRHS = new Row("ADSLayoutRHS");
        layoutRHS.set("LAYOUT_ID", layoutId);
        layoutRHS.set("CONTAINER_ID", contRow.get("CONTAINER_ID"));
        layoutRHS.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSLayoutRHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1);
        fullContDo.addRow(layoutRHS);

        Long qlPriority = 1L;
        for (int j = 0; j < qLIds.length(); j++) {//adding quick links
          Row quickLinkRow = new Row("ADMPQuickLinksMapping");
          quickLinkRow.set("CONTAINER_ID", contRow.get("CONTAINER_ID"));
          quickLinkRow.set("QUICK_LINK_ID", Long.valueOf(qLIds.getLong(j)));
          quickLinkRow.set("PRIORITY_ID", qlPriority++);
          fullContDo.addRow(quickLinkRow);
        }

        // The component row uses fixed module and component id 12 and receives the same menus as
        // chart widgets.
        Row contVsComp = new Row("ADSContainerVsComponent"); //NO I18N
        contVsComp.set("CONTAINER_ID", contRow.get("CONTAINER_ID")); //NO I18N
        contVsComp.set("COMPONENT_ID", componentId); //NO I18N
        contVsComp.set("MODULE_ID", moduleId); //NO I18N
        DashboardUtil.setMenu(contRow, new Long[]{1l, 2l}, fullContDo);
        fullContDo.addRow(contVsComp);
        com.calvodex.ads.fw.util.CommonUtil.getPersistence().add(fullContDo);
      }
      ret.put("sSTATUS", rb.getString("admp.home.layout.dashboard.successfully_added_widget"));
      ret.put("RHSDATA", new LayoutBean().getRHSContainerDetails(layoutId, I18N.getInstance().getBundle(request)));
    } catch (Exception e) {
      e.printStackTrace();
      ret.put("eSTATUS", rb.getString("admp.home.layout.dashboard.error_adding_widget"));
    }
    response.getWriter().write(ret.toString());
    return null;
  }

  /**
   * Returns the one editable option of a chart widget: a select with id chartType, offering column
   * or bar, with the current ADMPChartComponent TYPE preselected. The id matches the chartType
   * parameter that addOrUpdateComponent reads on update.
   */
  public String getWidgetOptions(HttpServletRequest request, HttpServletResponse response) {
    try {
      response.setContentType("application/json");
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      JSONObject layoutParams = new JSONObject(request.getParameter("params"));
      JSONObject containerData = layoutParams.getJSONObject("CONTAINER_DATA");
      JSONArray widgetOptions = new JSONArray();

      Criteria c = new Criteria(Column.getColumn("ADMPChartComponent", "CONTAINER_ID"), containerData.getLong("CONTAINER_ID"), QueryConstants.EQUAL); //NO I18N
      DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPChartComponent", c); //NO I18N
      String chartType = (String) dO.getFirstRow("ADMPChartComponent").get("TYPE");
      JSONArray options = new JSONArray();
      options.put(new JSONObject().put("SERVER_VALUE", "column").put("CLIENT_VALUE", rb.getString("admp.home.layout.dashboard.column")).put("ICON_STYLE", "admp-comm-icon icn-column-chart"));
      options.put(new JSONObject().put("SERVER_VALUE", "bar").put("CLIENT_VALUE", rb.getString("admp.home.layout.dashboard.bar")).put("ICON_STYLE", "admp-comm-icon icn-bar-chart"));
      JSONObject widOption = new JSONObject().put("OPTIONS", options).put("SELECTED_VALUE", chartType).put("ID", "chartType").put("TYPE", "select").put("DISPLAY_NAME", rb.getString("admp.home.layout.dashboard.select_chart_type"));
      widgetOptions.put(widOption);
      response.getWriter().write(widgetOptions.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Builds the quick-link catalogue as a tab, category, link tree for the links whose ACTION_ID
   * the user holds. Rows are sorted by tab, category and priority, and rows with TAB_NAME "misc"
   * are excluded. The loop walks the rows once and closes a category or tab group whenever the
   * name changes, so the sort order is what makes each group contiguous.
   */
  public String getQuickLinksList(HttpServletRequest request, HttpServletResponse response) {
    try {
      ADSResourceBundle rb = I18N.getInstance().getBundle(request);
      response.setContentType("application/json");
      ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
      HashSet<Long> actions = authObject.getActionList();
      SelectQuery qlQuery = new SelectQueryImpl(Table.getTable("ADMPQuickLinks")); //No I18N
      qlQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "QUICK_LINK_ID")); //NO I18N
      qlQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "ACTION_ID")); //NO I18N
      qlQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "DISPLAY_NAME")); //NO I18N
      qlQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "TAB_NAME")); //NO I18N
      qlQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "CATEGORY_NAME")); //NO I18N
      qlQuery.addSortColumn(new SortColumn("ADMPQuickLinks", "TAB_NAME", true)); //NO I18N
      qlQuery.addSortColumn(new SortColumn("ADMPQuickLinks", "CATEGORY_NAME", true)); //NO I18N
      qlQuery.addSortColumn(new SortColumn("ADMPQuickLinks", "PRIORITY_ID", true)); //NO I18N
      qlQuery.setCriteria(new Criteria(Column.getColumn("ADMPQuickLinks", "TAB_NAME"), "misc", QueryConstants.NOT_EQUAL)); //NO I18N
      DataObject qlDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(qlQuery); //NO I18N

      JSONArray tabs = new JSONArray();
      JSONArray tempQLs = null, tempCats = null;
      String tempCategory = "", tempTab = ""; //NO I18N
      String i18nKeyPrefix = "admp.ql.dashboard."; //No I18N
      Iterator qlItr = qlDO.getRows("ADMPQuickLinks"); //No I18N
      while (qlItr.hasNext()) {
        Row qlRow = (Row) qlItr.next();
        Long qlActId = (Long) qlRow.get("ACTION_ID"); //NO I18N
        if (actions.contains(qlActId)) {
          JSONObject ql = new JSONObject();
          ql.put("UNIQUE_ID", qlRow.get("QUICK_LINK_ID")); //NO I18N
          ql.put("DISPLAY_NAME", rb.getString((String) qlRow.get("DISPLAY_NAME"))); //NO I18N
          //if new category comes insert the category in tab
          if (!tempCategory.equalsIgnoreCase((String) qlRow.get("CATEGORY_NAME"))) {
            if (!tempCategory.equals("")) {
              JSONObject categ = new JSONObject();
              // Labels are looked up under admp.ql.dashboard. plus the stored name minus its first
              // three characters. For example, a stored name xx_reports is looked up as
              // admp.ql.dashboard.reports.
              categ.put("CATEGORY_NAME", rb.getString(i18nKeyPrefix + tempCategory.substring(3))); //NO I18N
              categ.put("CATEGORY_ID", tempCategory); //NO I18N
              categ.put("QUICK_LINKS", tempQLs); //NO I18N
              tempCats.put(categ);
            }
            tempQLs = new JSONArray();
            tempCategory = (String) qlRow.get("CATEGORY_NAME"); //NO I18N
          }
          //if new tab comes insert the tab in tabs array
          if (!tempTab.equalsIgnoreCase((String) qlRow.get("TAB_NAME"))) {
            if (!tempTab.equals("")) {
              JSONObject tab = new JSONObject();
              tab.put("TAB_NAME", rb.getString(i18nKeyPrefix + tempTab.substring(3))); //NO I18N
              tab.put("TAB_ID", tempTab); //NO I18N
              tab.put("CATEGORIES", tempCats); //NO I18N
              tabs.put(tab);
            }
            tempCats = new JSONArray();
            tempTab = (String) qlRow.get("TAB_NAME"); //NO I18N
          }
          tempQLs.put(ql);
        }
      }
      // The open category and then the open tab are flushed after the loop, because the loop
      // closes a group only when a later row starts a new one. When no row passes the action
      // filter, both stay "" and TABS is empty.
      if (!tempCategory.equals("")) {
        JSONObject categ = new JSONObject();
        categ.put("CATEGORY_NAME", rb.getString(i18nKeyPrefix + tempCategory.substring(3))); //NO I18N
        categ.put("CATEGORY_ID", tempCategory); //NO I18N
        categ.put("QUICK_LINKS", tempQLs); //NO I18N
        tempCats.put(categ);
      }
      if (!tempTab.equals("")) {
        JSONObject tab = new JSONObject();
        tab.put("TAB_NAME", rb.getString(i18nKeyPrefix + tempTab.substring(3))); //NO I18N
        tab.put("TAB_ID", tempTab); //NO I18N
        tab.put("CATEGORIES", tempCats); //NO I18N
        tabs.put(tab);
      }

      JSONObject ret = new JSONObject().put("TABS", tabs); //NO I18N
      response.getWriter().write(ret.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Lists the tabs and containers the user can add a report to. The default tab is left out, and
   * only containers with room for more reports are included. A login without an ADMPDashboard row
   * gets an error status. Otherwise the status is warning until the session attribute
   * addToDashboardWarningShown is true; this method only reads that attribute.
   */
  public String getLayoutTabsDetails(HttpServletRequest request, HttpServletResponse response) {
    try {
      HttpSession session = request.getSession();
      response.setContentType("application/json");
      Long loginId = ClientUtil.getSessionLoginId(request);
      AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      JSONObject ret = new JSONObject();
      Criteria statusCri = new Criteria(Column.getColumn("ADMPDashboard", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
      DataObject dO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPDashboard", statusCri);
      if (dO.isEmpty()) {
        ret.put("status", "error").put("message", rb.getString("admp.home.layout.dashboard.add_report_no_dashboard")); //NO I18N
      } else {
        Row row = dO.getFirstRow("ADMPDashboard"); //NO I18N
        Long layoutId = (Long) row.get("LAYOUT_ID"); //NO I18N
        Long defaultTabId = (Long) row.get("DEFAULT_TAB_ID"); //NO I18N
        JSONArray tabs = TabsHandler.getLayoutTabsDetails(layoutId, null, I18N.getInstance().getBundle(request));
        JSONObject tabVsContainers = new JSONObject();
        for (int i = 0; i < tabs.length(); i++) {
          JSONObject tab = tabs.getJSONObject(i);
          Long tabId = tab.getLong("TAB_ID"); //NO I18N
          // removeFromJSONArrayAt returns a new array one entry shorter, and i is decremented so
          // the tab that moves into this index is not skipped.
          if (tabId.longValue() == defaultTabId.longValue()) {
            //skip default tab
            tabs = removeFromJSONArrayAt(tabs, i--);
          } else {
            tabVsContainers.put(tabId.toString(), getTabContainers(tabId, true));
          }

        }

        ret.put("tabs", tabs);  //No I18N
        ret.put("tabVsContainers", tabVsContainers);
        Boolean warningShown = session.getAttribute("addToDashboardWarningShown") != null ? (Boolean) session.getAttribute("addToDashboardWarningShown") : false; //NO I18N
        if (!warningShown) {

          ret.put("status", "warning").put("message", rb.getString("admp.home.layout.dashboard.add_report_performance_warning")); //NO I18N
        } else {
          ret.put("status", "ok"); //No I18N
        }
      }
      response.getWriter().write(ret.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads the containers of a tab by joining ADSLayoutContainers to ADSTabVsContainer on
   * CONTAINER_ID, ordered by PRIORITY_ID. With forReportAddition, a container is listed only while
   * it has fewer than 15 report mappings, so 14 is listed and 15 is not; a failure on one
   * container skips only that container. On a query failure the array gathered so far is returned.
   */
  private static JSONArray getTabContainers(Long tabId, boolean forReportAddition) {
    JSONArray conts = new JSONArray();
    try {
      String tabVsContTable = "ADSTabVsContainer"; //NO I18N
      SelectQuery tabContQuery = new SelectQueryImpl(Table.getTable("ADSLayoutContainers"));
      tabContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"));
      tabContQuery.addSelectColumn(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"));
      tabContQuery.addJoin(new Join("ADSLayoutContainers", tabVsContTable, new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 1)); //NO I18N
      tabContQuery.addSelectColumn(Column.getColumn(tabVsContTable, "PRIORITY_ID")); //NO I18N
      tabContQuery.addSortColumn(new SortColumn(tabVsContTable, "PRIORITY_ID", true)); //NO I18N
      Criteria tabCri = new Criteria(Column.getColumn(tabVsContTable, "TAB_ID"), tabId, QueryConstants.EQUAL); //NO I18N
      tabContQuery.setCriteria(tabCri);
      DataObject tabContDO = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(tabContQuery);
      Iterator tabRows = tabContDO.getRows("ADSLayoutContainers"); //NO I18N      
      if (forReportAddition) {
        while (tabRows.hasNext()) {
          try {
            Row contR = (Row) tabRows.next();
            Long contId = (Long) contR.get("CONTAINER_ID");
            if (DashboardUtil.getReportMappings(contId).size() < 15) {//No I18N
              JSONObject cont = new JSONObject();
              cont.put("CONTAINER_ID", contId); //No I18N
              cont.put("CONTAINER_NAME", (String) contR.get("CONTAINER_NAME")); //No I18N            
              conts.put(cont);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      } else {
        while (tabRows.hasNext()) {
          Row contR = (Row) tabRows.next();
          JSONObject cont = new JSONObject();
          cont.put("CONTAINER_ID", (Long) contR.get("CONTAINER_ID")); //No I18N
          cont.put("CONTAINER_NAME", (String) contR.get("CONTAINER_NAME")); //No I18N            
          conts.put(cont);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return conts;
  }

  /**
   * Copies every element except the one at index into a new array. An index outside the range
   * returns a full copy.
   */
  public static JSONArray removeFromJSONArrayAt(JSONArray jsonArray, int index) throws Exception {
    JSONArray retArray = new JSONArray();
    for (int i = 0; i < jsonArray.length(); i++) {
      if (i != index) {
        retArray.put(jsonArray.get(i));
      }
    }
    return retArray;
  }

  /**
   * Counts all ADMPChartPoints rows with COUNT(POINT_ID) and keeps the value of the last row read.
   * On failure it returns 0. The dataset and connection are closed in finally whether or not the
   * query succeeded.
   */
  private static int getDashboardReportsCount() {
    int count = 0;
    Connection connection = null;
    DataSet dataSet = null;
    try {
      SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPChartPoints"));
      Column col = Column.getColumn("ADMPChartPoints", "POINT_ID").count();
      sq.addSelectColumn(col);
      RelationalAPI relAPI = RelationalAPI.getInstance();
      connection = relAPI.getConnection();
      dataSet = relAPI.executeQuery(sq, connection);
      while (dataSet.next()) {
        count = (Integer) dataSet.getValue(1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
    return count;
  }

  /**
   * Proxies an LHS component load to the LOAD_DASHBOARD_COMPONENT API of the product named by
   * ADAP_PRODUCT_NAME. The domain, locale, isEmber and userId are filled into the params before
   * sending. It returns false only for RHS components, leaving them to the superclass; every other
   * path returns true, even after a failure, so the caller does not fall back.
   */
  private static boolean loadAuditTabComponent(JSONObject layoutParams, HttpServletRequest request, HttpServletResponse response, Long loginId) {
    try {
      if (layoutParams.has("IS_RHS") && layoutParams.getBoolean("IS_RHS")) {
        return false;
      }
      String domainName = (layoutParams.has("domainName") ? layoutParams.getString("domainName") : null);
      if (domainName == null) {
        ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
        domainName = authObject.getDefaultDomainName();
        layoutParams.put("domainName", domainName);
      }
      // Without a locale in params, the request locale's country code is sent, for example "US",
      // not a full language tag.
      String locale = (layoutParams.has("locale") ? layoutParams.getString("locale") : request.getLocale().getCountry());
      layoutParams.put("locale", locale);
      layoutParams.put("isEmber", true);
      layoutParams.put("userId", CommonUtil.getUserId(loginId));
      Properties params = new Properties();
      params.put("params", layoutParams.toString());
      Long productId = com.calvodex.ads.fw.util.CommonUtil.getProductId(ADAP_PRODUCT_NAME);
      RestAPI api = new RestAPI();
      api.execute(productId, "LOAD_DASHBOARD_COMPONENT", params);
      try {
        // If reading or writing the API reply fails, the exception message is written in its
        // place.
        response.getWriter().write(api.getResponseText());
      } catch (Exception ex) {
        response.getWriter().write(ex.getMessage());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Looks up a REST API id for a product. When the lookup fails with message "00000006" and the
   * product status reported by JumpToHandler has ERROR_CODE "00000000", it runs a full
   * DBSynchronizer pass and retries once. Any other failure is rethrown to the caller.
   */
  private static Long getAPIId(Long productId, String apiName) throws Exception {
    Long apiId = null;
    try {
      apiId = RestAPIUtil.getAPIId(productId, apiName);
    } catch (Exception e) {
      if (e.getMessage().equals("00000006") && JumpToHandler.getProductStatus("CalvoDex AD360").get("ERROR_CODE").toString().equals("00000000")) {
        DBSynchronizer dbsync = new DBSynchronizer();
        dbsync.synchronize(true);
        apiId = RestAPIUtil.getAPIId(productId, apiName);
      } else {
        throw e;
      }
    }
    return apiId;
  }

  /**
   * Fetches an audit tab's containers through LOAD_DASHBOARD_CONTAINERS. A reply with a DATA array
   * becomes LHS data marked IS_CUSTOM "false", customizable, with the tab id (-1 when absent). A
   * reply that cannot be parsed gives the promotion component when the product is not integrated,
   * or else a service-unavailable component. Exceptions from the API id lookup or execute are not
   * caught here and reach the caller's catch.
   */
  private static void loadAuditContainers(JSONObject params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    JSONObject dashboardContainersData = new JSONObject();
    Long productId = com.calvodex.ads.fw.util.CommonUtil.getProductId(ADAP_PRODUCT_NAME);
    Long apiId = getAPIId(productId, "LOAD_DASHBOARD_CONTAINERS");
    Properties parameters = new Properties();
    String domainName = params.has("domainName") ? params.getString("domainName") : null;
    Long tabId = params.has("tabId") ? params.getLong("tabId") : -1L;
    if (domainName == null) {
      domainName = ClientUtil.getAuthObject(request).getDefaultDomainName();
      params.put("domainName", domainName);
    }
    String locale = params.has("locale") ? params.getString("locale") : request.getLocale().getCountry();
    params.put("locale", locale);
    parameters.put("params", params.toString());
    JSONObject lhsData = new JSONObject();
    RestAPI api = new RestAPI();
    api.execute(apiId, parameters);
    JSONArray lhsObj = new JSONArray();
    JSONObject lhsObj1 = new JSONObject();
    try {
      lhsObj1 = new JSONObject(api.getResponseText());
      lhsData.put("DATA", lhsObj1.getJSONArray("DATA"));//NO I18N
    } catch (Exception ex) {
      lhsData = checkAndGetADAPPromotionComponent();
      if (lhsData == null) {
        String errorMessage = constructErrorMessage(ex.getMessage());
        lhsData = getServiceUnavailableComponent(errorMessage, domainName, ADAP_PRODUCT_NAME);
      }
      // The fallback component is written and the method returns before the tab metadata below is
      // added.
      com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "application/json", lhsData.toString());
      return;
    }
    lhsData.put("IS_CUSTOM", "false"); //NO I18N
    lhsData.put("IS_CUSTOMIZABLE", true);
    lhsData.put("TAB_ID", tabId); //NO I18N

    response.setContentType("application/json");
    response.getWriter().write(lhsData.toString());
  }

  /**
   * The audit layout is built entirely by getAuditTabLayout.
   */
  private static void loadAuditLayout(JSONObject params, HttpServletRequest request, HttpServletResponse response) throws Exception {
    getAuditTabLayout(params, request, response);
  }

  /**
   * Builds the local layout, then replaces its LHS data with containers fetched from the audit
   * product. It also adds a header for the first tab with a domain selector in which domain
   * editing is always off. Any failure of the remote part swaps in a promotion or
   * service-unavailable component but keeps the rest of the layout. A failure outside that part
   * replaces the whole reply with a service-unavailable component, which is why domainName starts
   * as "" here.
   */
  private static void getAuditTabLayout(JSONObject params, HttpServletRequest request, HttpServletResponse response) {
    String domainName = "";
    try {
      LayoutBean layoutBean = new LayoutBean();
      Boolean fillComponentData = Boolean.parseBoolean(request.getParameter("fillComponentData"));
      String locale = (params.has("locale") ? params.getString("locale") : request.getLocale().getCountry());
      ADSResourceBundle rb = (locale != null) ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) : I18N.getInstance().getBundle(request);
      String layoutName = params.getString("layoutName");
      JSONObject layoutDetails = layoutBean.getLayoutDetails(params.get("userId").toString(), layoutName, rb, fillComponentData, request);
      JSONObject lhsData = layoutDetails.getJSONObject("LHSDATA");
      Long productId = com.calvodex.ads.fw.util.CommonUtil.getProductId(ADAP_PRODUCT_NAME);
      Long apiId = getAPIId(productId, "LOAD_DASHBOARD_CONTAINERS");
      Properties parameters = new Properties();
      JSONObject headerData;
      JSONObject headerJson = new JSONObject();
      ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
      domainName = (params.has("domainName") ? params.getString("domainName") : null);
      if (domainName == null) {
        domainName = authObject.getDefaultDomainName();
        params.put("domainName", domainName);
      }
      params.put("locale", locale);
      parameters.put("params", params.toString());
      try {
        headerData = new JSONObject();
        headerData.put("domains", authObject.getDomainListJSON());
        headerData.put("selectedDomain", domainName);
        headerJson.put("data", headerData);
        headerJson.put("showDomainEdit", false);
        headerJson.put("component", "dashboard-header");
        JSONArray tabs = layoutDetails.getJSONArray("TABS");
        JSONObject tab = (JSONObject) tabs.get(0);
        JSONObject lhsHeader = new JSONObject();
        // The header is keyed by the first tab's id, so the layout must contain at least one tab;
        // otherwise the exception is handled by the inner catch.
        lhsHeader.put(Long.toString((Long) tab.get("TAB_ID")), headerJson);
        layoutDetails.put("LHS_HEADER", lhsHeader);
        RestAPI api = new RestAPI();
        api.execute(apiId, parameters);
        // An empty reply is turned into an exception with message "00000010" so that it takes the
        // same fallback path as other remote failures.
        if (api.getResponseText().equals("")) {
          throw new Exception("00000010");
        }
        // IS_JSON is set on the request only when a parsed reply has been obtained.
        request.setAttribute("IS_JSON", true);
        JSONObject lhsObj = new JSONObject(api.getResponseText());
        lhsData.put("DATA", lhsObj.getJSONArray("DATA"));//NO I18N
      } catch (Exception exp) {
        lhsData = checkAndGetADAPPromotionComponent();
        if (lhsData == null) {
          String errorMessage = constructErrorMessage(exp.getMessage());
          lhsData = getServiceUnavailableComponent(errorMessage, domainName, ADAP_PRODUCT_NAME);
        }
      }
      layoutDetails.put("LHSDATA", lhsData);
      response.setContentType("application/json");
      response.getWriter().write(layoutDetails.toString());
    } catch (Exception ex) {
      String errorMessage = constructErrorMessage(ex.getMessage());
      JSONObject component = getServiceUnavailableComponent(errorMessage, domainName, ADAP_PRODUCT_NAME);
      com.calvodex.ads.fw.common.util.CommonUtil.setResponseText(response, "application/json", component.toString());
    }
  }

  /**
   * Converts a remote failure message into display text. A JSON object holding ERROR_CODE,
   * STATUS_MESSAGE and SEVERITY yields its STATUS_MESSAGE. Text that is not JSON yields the key
   * ads.restapi.error.service_unavailable. Valid JSON missing any of the three keys is returned
   * unchanged. For example, a reply whose STATUS_MESSAGE is "x" returns "x", while plain text
   * returns the key.
   */
  private static String constructErrorMessage(String errorMessage) {
    try {
      JSONObject responseObj = null;
      try {
        responseObj = new JSONObject(errorMessage);
      } catch (Exception ex) {
        errorMessage = "ads.restapi.error.service_unavailable";
      }
      if (responseObj != null && responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY")) {
        errorMessage = responseObj.getString("STATUS_MESSAGE");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return errorMessage;
  }

  /**
   * Wraps the error, domain and product name in a custom service-unavailable container. Exceptions
   * while building it are swallowed, so a partly filled object may be returned.
   */
  private static JSONObject getServiceUnavailableComponent(String errorMessage, String domainName, String productName) {
    JSONObject result = new JSONObject();
    try {
      JSONObject data = new JSONObject();
      data.put("ERROR_MESSAGE", errorMessage);
      data.put("DOMAIN_NAME", domainName);
      data.put("PRODUCT_NAME", productName);
      result.put("CONTAINER_NAME", "service-unavailable");
      result.put("IS_CUSTOM", true);
      result.put("DATA", data);
    } catch (Exception e) {

    }
    return result;
  }

  /**
   * Returns null when the product named by ADAP_PRODUCT_NAME is integrated, which makes callers
   * fall back to the service-unavailable component. Otherwise it returns a custom promotion
   * container with product details, message keys and feature links. If a different parent
   * application is integrated, it also adds a jump-to URL and product flags built from that
   * parent's settings; failures there are printed and the basic promotion data is kept.
   */
  private static JSONObject checkAndGetADAPPromotionComponent() {
    if (!com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(ADAP_PRODUCT_NAME)) {
      JSONObject result = new JSONObject();
      JSONObject data = new JSONObject();

      JSONObject productDetails = new JSONObject();
      productDetails.put("PRODUCT_ID", 3);
      String displayName = com.calvodex.ads.fw.common.util.CommonUtil.getProductDisplayName(3L);
      productDetails.put("DISPLAY_NAME", displayName);
      productDetails.put("PRODUCT_NAME", ADAP_PRODUCT_NAME);

      data.put("screenShotIcon", "adap");
      data.put("downloadLink", "https://www.vendor.example/products/active-directory-audit/83574207/Audit_Setup_x64.exe");
      data.put("heading", "ads.home.layout.container.promotion_adap_heading");
      data.put("description", "ads.home.layout.container.promotion_adap_desc");
      data.put("buyNowLink", "https://store.vendor.example/self-service-password/index.html");
      JSONArray links = new JSONArray();
      JSONObject link = new JSONObject();

      link.put("LINK", "http://www.vendor.example/products/active-directory-audit/active-directory-auditing.html");
      link.put("DISPLAY_NAME", "ads.home.layout.container.promotion_adap_ensure_it_comp");
      links.put(link);

      link = new JSONObject();
      link.put("LINK", "http://www.vendor.example/products/active-directory-audit/windows-active-directory-workstations-auditing.html");
      link.put("DISPLAY_NAME", "ads.home.layout.container.promotion_adap_track_cri_info");
      links.put(link);

      link = new JSONObject();
      link.put("LINK", "http://www.vendor.example/products/active-directory-audit/windows-file-server-auditing.html");
      link.put("DISPLAY_NAME", "ads.home.layout.container.promotion_adap_file_server");
      links.put(link);

      link = new JSONObject();
      link.put("LINK", "http://www.vendor.example/products/active-directory-audit/member-server-audit.html");
      link.put("DISPLAY_NAME", "ads.home.layout.container.promotion_adap_win_server");
      links.put(link);

      data.put("links", links);

      try {
        String parentAppName = com.calvodex.ads.fw.common.util.CommonUtil.getParentAppName();
        if (!com.calvodex.ads.fw.common.util.CommonUtil.isSameProduct(parentAppName) && com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(parentAppName)) {
          JSONObject parentSettings = JumpToHandler.getProductSettings(parentAppName);

          // Uses the value under the first key that the settings object's iterator yields, so the
          // parent settings are expected to hold a single entry.
          parentSettings = parentSettings.getJSONObject(String.valueOf(parentSettings.keys().next()));
          String parentJumptoUrl = com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
          long productId = productDetails.getLong("PRODUCT_ID");
          // The parent's jump-to URL is the PARENT_JUMPTO_URL parameter with the promoted
          // product's display name appended, stored as API_URL before constructURL builds the
          // final link.
          parentJumptoUrl = parentJumptoUrl + com.calvodex.ads.fw.common.util.CommonUtil.getProductDisplayName(productId);
          parentSettings.put("API_URL", parentJumptoUrl);
          String url = com.calvodex.ads.fw.common.util.CommonUtil.constructURL(parentSettings).toString();
          data.put("PRODUCT_NAME", com.calvodex.ads.fw.common.util.CommonUtil.getProductName(productDetails.getLong("PRODUCT_ID")));
          data.put("URL", url);
          // productDetails never gets IS_CUSTOM_APP in this method, so the fallback string "false"
          // is always written.
          data.put("IS_CUSTOM_APP", productDetails.optString("IS_CUSTOM_APP", String.valueOf(false)));
          data.put("IS_INTEGRATED", com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productDetails.getLong("PRODUCT_ID")));
          data.put("TARGET", parentSettings.optString("TARGET"));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      result.put("CONTAINER_NAME", "dashboard/dashboard-promotion");
      result.put("IS_CUSTOM", true);
      result.put("DATA", data);
      return result;
    } else {
      return null;
    }
  }

  /**
   * Delegates the removal of the promotion box for the session login to DashboardUtil and answers
   * with status success. On failure the exception is printed and no reply is written.
   */
  public void removeADMPPromotionBox(HttpServletRequest request, HttpServletResponse response) {
    try {
      Long loginId = ClientUtil.getSessionLoginId(request);
      DashboardUtil.removeADMPPromotionBox(loginId);
      JSONObject jsonObj = new JSONObject().put("status", "success");
      ClientUtil.writeJSONResponse(response, jsonObj);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Renames the series a chart point belongs to. It reads the point's SERIES_ID, then updates
   * SERIES_NAME on the ADMPChartSeries row, so every point sharing that series shows the new name.
   * A missing point or series is ignored, and nothing is written to the response.
   */
  public void renameChartSeries(HttpServletRequest request, HttpServletResponse response) {
    try {
      Long pointId = Long.parseLong(request.getParameter("id"));
      String seriesName = request.getParameter("name");
      Criteria crit = new Criteria(Column.getColumn("ADMPChartPoints", "POINT_ID"), pointId, QueryConstants.EQUAL);
      DataObject dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPChartPoints", crit);
      if (!dataObj.isEmpty()) {
        Row r = dataObj.getFirstRow("ADMPChartPoints");
        Long seriesId = (Long) r.get("SERIES_ID");
        crit = new Criteria(Column.getColumn("ADMPChartSeries", "SERIES_ID"), seriesId, QueryConstants.EQUAL);
        dataObj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADMPChartSeries", crit);
        if (!dataObj.isEmpty()) {
          r = dataObj.getFirstRow("ADMPChartSeries");
          r.set("SERIES_NAME", seriesName);
          dataObj.updateRow(r);
          com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dataObj);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
