/*
 * Renders an HTML page listing the configuration entries of one application, taken from the
 * request attribute HOSTS and identified by the APP_ID and APP_NAME parameters. _jspService checks
 * the HTTP method and obtains a page context. When APP_NAME is "ad", it builds a policy summary
 * for each host. It then stores a base action URL in the session and writes the header, an
 * optional status banner, the manage menu, an optional add button and one table row per host. The
 * host JSON objects are shared between the policy pass and the row loop: the first writes a
 * "policyString" field that the second reads. The three tooltip helpers borrow message tags from
 * the pool that _jspInit creates and _jspDestroy releases.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.StrUtil;

import java.net.URLEncoder;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IAMConfigList_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared factory that supplies and releases the page context for each request and gives _jspInit
   * the application's expression factory.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Maps each included fragment path to a last-modified timestamp; getDependants exposes it so the
   * container can tell when a fragment this page depends on has changed.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(2);
    _jspx_dependants.put("/adsf/jsp/common/jspf/TagLibImports.jspf", Long.valueOf(1507644414000L));
    _jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf", Long.valueOf(1507644414000L));
  }

  /**
   * Packages visible to expressions on this page, reported through getPackageImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  /**
   * Single classes visible to expressions on this page, reported through getClassImports.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.HashSet<java.lang.String>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.calvodex.ads.fw.i18n");
    _jspx_imports_packages.add("org.json");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_classes = new java.util.HashSet<java.lang.String>();
    _jspx_imports_classes.add("java.util.Iterator");
    _jspx_imports_classes.add("com.calvodex.ads.fw.util.StrUtil");
  }

  private javax.el.ExpressionFactory _el_expressionfactory;
  private org.apache.tomcat.InstanceManager _jsp_instancemanager;
  /**
   * One pool of tag handlers shared by all requests to this servlet; each tooltip helper takes a
   * handler from it for every rendered row and returns it afterwards.
   */
  private org.apache.jasper.runtime.TagHandlerPool TagHandlerPool;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Must run before any request, because every tooltip helper calls TagHandlerPool.get on each
   * row.
   */
  public void _jspInit() {
    TagHandlerPool = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
    _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
    _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
  }

  /**
   * Empties the tag handler pool when the servlet is taken out of service.
   */
  public void _jspDestroy() {
    TagHandlerPool.release();
  }

  // Escapes text for use inside a quoted HTML attribute value.
  private static String escapeHtml(String value) {
    // A null parameter returns null, and JspWriter.print writes the text "null" for it, so a
    // missing APP_ID renders as value="null".
    if (value == null) {
      return null;
    }
    // "&" is replaced first so the entities added by later replacements are not escaped again; for
    // example a<"b" becomes a&lt;&quot;b&quot;.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {

    // Only GET, POST and HEAD are served, except during an error dispatch, when any method is let
    // through so the page can still render for a forwarded error.
    final java.lang.String _jspx_method = request.getMethod();
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && !javax.servlet.DispatcherType.ERROR.equals(request.getDispatcherType())) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    final javax.servlet.jsp.PageContext pageContext;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Uses an 8192-byte buffer with autoflush and a session; the buffer lets the catch block
      // discard unsent output if an exception occurs before the response is committed.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n<html>\n\n");
      out.write(' ');
      out.write(' ');
      out.write('\n');
      out.write('\n');
      out.write('\n');
      out.write("\n\n\n\n");
      out.write('\n');
      out.write('\n');
      out.write("  \n\n\n\n\n");
      out.write(' ');
      out.write(' ');
      out.write('\n');

        // Every visible label below is looked up by key in this bundle.
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);

        String appId = request.getParameter("APP_ID");
        JSONObject hosts = null;

        /*
         * For the AD provider, the names of the policies linked to each host
         * are collected from POLICIES and stored in the host's "policyString".
         */

        JSONArray policies = null;
        boolean isADProvider = false;
        // Expected to be a JSONObject keyed by app config id, with a host object as each value;
        // any other type throws ClassCastException, which ends the page through the catch block.
        hosts = (JSONObject) request.getAttribute("HOSTS");

        // APP_NAME is compared ignoring case, so "AD" and "ad" both switch the page to the policy
        // column layout.
        if("ad".equalsIgnoreCase(request.getParameter("APP_NAME"))){
          isADProvider = true;
          policies = (JSONArray) request.getAttribute("POLICIES");
          // Without both HOSTS and POLICIES, no host gets a "policyString". The AD row rendering
          // below then shows "-".
          if(hosts != null && policies != null){
            Iterator<?> keys = hosts.keys();
            while(keys.hasNext()){
              String key = (String)keys.next();
              JSONObject hostDetails = (JSONObject)hosts.get(key);
              // Each host must carry a "policies" array of Long ids and an ASSIGN_ALL_POLICIES
              // string; if either is missing or of another type, the page ends through the catch
              // block.
              JSONArray policyArray = (JSONArray) hostDetails.get("policies");
              String assignAllPolicies = (String) hostDetails.get("ASSIGN_ALL_POLICIES");
              // "-" means no match yet. The first matching name replaces it and later names are
              // appended after a comma. Example: host policies [3,7] with POLICIES {3,"A"},{7,"B"}
              // gives "A,B". Order follows the host's array, and an id listed twice in POLICIES
              // adds its name twice.
              String policyString = "-";
              for(int i=0;i<policyArray.length();i++){
                for(int j=0;j<policies.length();j++){
                  JSONObject policyObject = (JSONObject) policies.get(j);
                  long tempPolicyId = (Long) policyObject.get("POLICY_ID");
                  // Both Longs are unboxed, so ids are compared by value rather than by reference.
                  if(tempPolicyId == ((Long)policyArray.get(i))){
                    if(policyString.equals("-")){
                      policyString = (String) policyObject.get("POLICY_NAME");
                    }else{
                     policyString = policyString+","+(String) policyObject.get("POLICY_NAME");
                    }
                  }
                }
              }
              // When nothing matched, ASSIGN_ALL_POLICIES "true" (in any case) shows the
              // all-policies label; any other value shows the no-policies label.
              if("true".equalsIgnoreCase(assignAllPolicies) && policyString.equals("-")){
                policyString = rb.getString("ads.nonad.pwdsync.all_policies_linked");
              }
              else if(policyString.equals("-")){
                policyString = rb.getString("ads.nonad.pwdsync.no_policies_linked");
              }
              // Written into the shared host object, where the row loop reads it back with
              // optString.
              hostDetails.put("policyString",policyString);
            }
          }
        }

        // An empty default lets the add-button check and the row loop run over zero hosts, leaving
        // a table with only its header row.
        if(hosts == null){
          hosts = new JSONObject();
        }
        // Base link for the add, edit and delete actions below. String.valueOf turns a missing
        // parameter into the text "null", so an absent APP_ID gives "APP_ID=null". The link is
        // also kept in the session under "URL".
        String url = "IAMAction.do?selectedTab=configuration&selectedTile=IAMApps&APP_ID="+URLEncoder.encode(String.valueOf(request.getParameter("APP_ID")), "UTF-8")+"&APP_NAME="+URLEncoder.encode(String.valueOf(request.getParameter("APP_NAME")), "UTF-8");
        session.setAttribute("URL", url);

      out.write("\n<head>\n  ");
      out.write("  \n  <link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n  ");
      // The inline script ticks or unticks every .chk row box when #selectall is clicked. It sets
      // #selectall only while all row boxes are checked.
      out.write("  \n    <script type=\"text/javascript\" src=\"adsf/js/common/jquery/jquery-1.8.1.min.js\"></script>\n\t<script type=\"text/javascript\" src=\"adsf/js/common/components/icheck.min.js\"></script>\n\t<script type=\"text/javascript\" src=\"adsf/js/common/components/jquery.mCustomScrollbar.concat.min.js\"></script>\n  <script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n  <script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n  <script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n  \n\n\n  \n  <script language=\"javascript\">\n  $(function(){\n    $(\"#selectall\").click(function(){ //No I18N\n      $('.chk').attr('checked',this.checked);});//No I18N\n      $(\".chk\").click(function(){//No I18N\n        if($(\".chk\").length==$(\".chk:checked\").length){//No I18N\n          $(\"#selectall\").attr(\"checked\",\"checked\");//No I18N\n          }\n          else\n          {\n            $(\"#selectall\").removeAttr(\"checked\");//No I18N\n          }\n        });     \n      });\n  </script>\n  \n</head>\n\n<body>\n");
      out.write("\n");
      out.write("  \n\n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n\n");
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n\n<form id=\"hostList\" method=\"post\" name=\"hostList\">\n  <input type=\"hidden\" name=\"APP_CONFIG_IDS\" id=\"APP_CONFIG_IDS\"/>\n  <input type=\"hidden\" name=\"APP_ID\" id=\"APP_ID\" value=\"");
      out.print(escapeHtml(request.getParameter("APP_ID")));
      out.write("\"/>\n  <input type=\"hidden\" name=\"APP_NAME\" id=\"APP_NAME\" value=\"");
      out.print(escapeHtml(request.getParameter("APP_NAME")));
      out.write("\"/>\n  <input type=\"hidden\" name=\"STATUS\" id=\"STATUS\"/>\n</form>\n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n<!-- Status Message Starts -->\n\n    ");
// The banner shows when either attribute is set, and sSTATUS wins when both are present; the
// attribute value is a bundle key, not display text.
if (request.getAttribute("sSTATUS") != null || request.getAttribute("eSTATUS") != null) {
          String status = "sucess";
          String msg = "sSTATUS";
          if (request.getAttribute("sSTATUS") == null) {
            status = "Failure";
            msg = "eSTATUS";
            }
      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" style=\"border-collapse:separate;\" class=\"");
      out.print(status);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      // The key comes from the chosen attribute; a value that is not a String throws
      // ClassCastException.
      out.print(rb.getString((String) request.getAttribute(msg)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");

      // Setting null removes the attribute, so the same message is not picked up again later in
      // this request.
      request.setAttribute(msg, null);
      }
      out.write("\n\n<!-- Status Message Ends -->\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      // The title key is built from the raw APP_NAME; for example, "ad" gives
      // "ads.iamapps.config.ad".
      out.print(rb.getString("ads.iamapps.config." + request.getParameter("APP_NAME")));
      out.write(" <span class=\"adscommon-textcolor\">");
      out.print(rb.getString("ads.iamapps.title.configuration"));
      out.write("</span></h1>\n      <p>");
      out.print(rb.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n    <div class=\"fwIAMHeader-btn fr\">\n      <button class=\"adsfntFamily adsfntSize fwIAMBackButton\" type=\"button\" onclick=\"goBack()\"><span class=\"fwIAMLeftArrow fl\"></span>");
      out.print(rb.getString("ads.iamapps.title.back_to_list"));
      out.write("</button>\n    </div>\n  </div>\n  <br/>\n  <div class=\"content no-border\">\n    <div class=\"fwIAMField-report\">\n      <div class=\"clearfix\" style=\"height:30px; margin-bottom:10px;\">\n\n      <!-- Manage snippet starts here -->\n        <div class=\"fl list-drop\" id=\"MANAGE_LIST\" onclick=\"toggleListMenu()\">\n          <div class=\"droppingdownManage fwIAMField-attrib\">\n            <label class=\"fl showSelected-t\" style=\"cursor:pointer;\">");
      out.print(rb.getString("ads.iamapps.title.manage"));
      out.write("</label>\n            <span class=\"drop-icon-all fr\"></span>\n          </div>\n          <div id=\"CONFIG_LIST_MENU\" class=\"fwConfigListMenu\">\n            <ul>\n              <li onclick=\"manageConfigList('enable')\">");
      out.print(rb.getString("ads.iamapps.title.enable"));
      out.write("</li>\n              <li onclick=\"manageConfigList('disable')\">");
      out.print(rb.getString("ads.iamapps.title.disable"));
      out.write("</li>\n              <li onclick=\"manageConfigList('delete')\">");
      out.print(rb.getString("ads.iamapps.title.delete"));
      out.write("</li>\n            </ul>\n          </div>\n        </div>\n      <!-- Manage snippet ends here -->\n\t");
String module = null;
              boolean isAddNewSystem = true;
              // Scans every host, and a single host whose MODULES is "SSO" clears isAddNewSystem.
              // Each host must have a MODULES string, or the page ends through the catch block.
              Iterator<?> keys = hosts.keys();
              while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject hostDetails = (JSONObject) hosts.get(key);
                module = (String) hostDetails.get("MODULES");
                if (module.equals("SSO")) {
                  isAddNewSystem = false;
                  }
                }
              // APP_ID must parse as a long; a missing or non-numeric value throws, and the catch
              // block handles it.
              Long applicationId = Long.valueOf(appId);
              // && binds tighter than ||, so the button shows when no SSO host exists, or whenever
              // APP_ID is below 14. Example: APP_ID 20 with an SSO host hides it; APP_ID 5 always
              // shows it.
              if (isAddNewSystem && hosts != null || applicationId < 14) {
      out.write("\n\t\n        <div class=\"fr\">\n          <button class=\"fwIAMAddButton adscommon-bgcolor\" type=\"button\" onclick=\"javascript:SubmitCsrfForm('");
      out.print(url);
      out.write("&methodToCall=add')\"><span class=\"plus-ico fl\"></span>");
      out.print(rb.getString("ads.iamapps.title.add_new_system"));
      out.write(" </button>\n        </div>\n\t");
      }
      out.write("\n      </div>\n      <div class=\"fwIAMField-fwTableList\">\n        <table border=\"1\" class=\"fwTableList\">\n          <tbody>\n            <tr class=\"adscommon-bgcolor\">\n              <th><input type=\"checkbox\" id=\"selectall\"></th>\n              <th>");
      out.print(rb.getString("ads.iamapps.config.list.actions"));
      out.write("</th>\n              ");
      // For the ad provider, the third header becomes the domain name and the fifth the associated
      // policies, matching the cells written per row.
      if(!isADProvider){
      out.write("\n              <th>");
      out.print(rb.getString("ads.iamapps.config.list.system"));
      out.write("</th>\n              ");
      }
      else{
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.nonad.pwdsync.text_domain_name"));
      out.write("</th>\n\t\t\t  ");
      }
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.iamapps.config.list.desc"));
      out.write("</th>\n              ");
      if(!isADProvider){
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.iamapps.config.list.username"));
      out.write("</th>\n              ");
      }else{
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.admin.policies.policy_config.associate_policies"));
      out.write("</th>\n\t\t\t  ");
      }
      out.write("\n            </tr>\n        ");

          // Iterates in the order of hosts.keys. Each key serves as the row id, the checkbox value
          // read by the select-all script, and the APP_CONFIG_ID action parameter.
          Iterator it = hosts.keys();
          while (it.hasNext()) {
            String appConfigId = it.next().toString();
            JSONObject host = hosts.getJSONObject(appConfigId);
            String userName = (String) host.get("USER_NAME");
            // A null or empty USER_NAME displays as "-".
            userName = ((userName != null && userName.length() != 0) ? userName : "-");
            // org.json's get and getString throw JSONException when DESCRIPTION or HOST_NAME is
            // missing, so both must be present on every host.
            String desc = StrUtil.encodeURIComponent((String) host.get("DESCRIPTION"));
            String hostName = StrUtil.encodeURIComponent(host.getString("HOST_NAME"));
              // Truncation is applied to the encoded text. A 60-character value keeps its first 50
              // characters plus "...", giving 53; an empty value shows "-". The description
              // follows the same rule.
              if(hostName.length() > 50) {
                hostName = hostName.substring(0,50) + "...";
              } else if (hostName.length() == 0) {
                hostName = "-";
              }
              if(desc.length() > 50) {
                desc = desc.substring(0,50) + "...";
              } else if (desc.length() == 0) {
                desc = "-";
              }
      out.write("\n                <tr id=\"row");
      out.print(appConfigId);
      out.write("\">\n                  <td><input type=\"checkbox\" class=\"chk\" name=\"config_list\" value=\"");
      out.print(appConfigId);
      out.write("\"/></td>\n                  <td><table>\n                      <tr>\n                        <td><div id=\"icon");
      out.print(appConfigId);
      out.write("\" onclick='changeStatus(");
      out.print(appConfigId);
      out.write(")' name=\"STATUS\" class='");
      // IS_ENABLED must be a Boolean; it picks the icon class, and clicking the icon calls
      // changeStatus with this row's id.
      out.print((Boolean) host.get("IS_ENABLED") ? "fwEnableIcon" : "fwDisableIcon");
      out.write(" cursor' title=\"");
// The tooltip text is written straight into the title attribute. A true result means the tag asked
// to skip the page, so the service returns without writing the rest; the finally block still
// releases the page context.
if (renderStatusTooltip(_jspx_page_context)) return;
      out.write("\"></div></td>\n                        <td><div onclick=\"goTo('");
      out.print(url);
      out.write("&methodToCall=edit&APP_CONFIG_ID=");
      out.print(appConfigId);
      out.write("')\" class=\"report-ico-edit cursor\" title=\"");
if (renderEditTooltip(_jspx_page_context)) return;
      out.write("\"></div></td>\n                        <td><div onclick='deleteConfigDialog(\"");
      out.print(rb.getString("ads.config.admin_tools.pwd_sync.confirm_delete_single"));
      out.write("\",\"");
      out.print(url);
      out.write("&methodToCall=delete&APP_CONFIG_ID=");
      out.print(appConfigId);
      out.write("\")' class=\"report-ico-delete cursor\" title=\"");
if (renderDeleteTooltip(_jspx_page_context)) return;
      out.write("\"></div></td>\n                      </tr>\n                    </table></td>\n                  <td>");
      out.print(hostName);
      out.write("</td>\n                  <td>");
      out.print(desc);
      out.write("</td>\n\t\t\t\t");
      if(!isADProvider){
      out.write("\t\t\t\t  \n                  <td>");
      out.print(StrUtil.encodeURIComponent(userName));
      out.write("</td>\n              ");
      }
			else{
				// Falls back to "-" when the policy pass gave this host no policyString, as
				// happens when POLICIES was absent.
				String availablePolicies = host.optString("policyString", "-");
				String avaliablePoliciesDisplay = availablePolicies;
				// Unlike the host name, this value is cut before encoding. The title attribute
				// keeps the full list, while the cell shows at most 50 characters plus "...".
				if(avaliablePoliciesDisplay.length() > 50) {
                  avaliablePoliciesDisplay = avaliablePoliciesDisplay.substring(0,50) + "...";
                }
      out.write("\n                  <td title=\"");
      out.print(StrUtil.encodeURIComponent(availablePolicies));
      out.write('"');
      out.write('>');
      out.print(StrUtil.encodeURIComponent(avaliablePoliciesDisplay));
      out.write("</td>\n\t\t\t  ");
      }
      out.write("\n                </tr>\n              ");
 } 
      out.write("\n          </tbody>\n        </table>\n      </div>\n    </div>\n  </div>\n</div>\n\n\n</body>\n</html>\n");
    } catch (java.lang.Throwable t) {
      // SkipPageException ends the page without error handling. For any other throwable, output
      // already committed is flushed and output still buffered is discarded, then the page
      // context's error handling takes over.
      if (!(t instanceof javax.servlet.jsp.SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          try {
            if (response.isCommitted()) {
              out.flush();
            } else {
              out.clearBuffer();
            }
          } catch (java.io.IOException e) {}
        if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
        else throw new ServletException(t);
      }
    } finally {
      // Runs on every path, including the early returns taken after a tooltip helper reports
      // SKIP_PAGE.
      _jspxFactory.releasePageContext(_jspx_page_context);
    }
  }

  /**
   * Writes the status tooltip text through a pooled MessageTag and returns true only when doEndTag
   * answers SKIP_PAGE. The handler goes back to the pool on both paths; a throw from the tag skips
   * that return.
   */
  private boolean renderStatusTooltip(final PageContext _jspx_page_context) throws java.lang.Throwable {
    final PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    final org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_0 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) TagHandlerPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_message_0.setPageContext(_jspx_page_context);
    // org.apache.taglibs.standard.tag.rt.fmt.MessageTag(null)
    _jspx_th_fmt_message_0.setParent(null);
    {
    	_jspx_th_fmt_message_0.setKey("ads.config.admin_tools.pwd_sync.status_tooltip"); 
    }
    int _jspx_eval_fmt_message_0 = _jspx_th_fmt_message_0.doStartTag();
    if (_jspx_th_fmt_message_0.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      TagHandlerPool.reuse(_jspx_th_fmt_message_0);
      return true;
    }else{
      TagHandlerPool.reuse(_jspx_th_fmt_message_0);
      return false;
    }
  }

  /**
   * Same steps as renderStatusTooltip, using the edit-tooltip key.
   */
  private boolean renderEditTooltip(final PageContext _jspx_page_context) throws java.lang.Throwable {
    final PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    final org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_1 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) TagHandlerPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_message_1.setPageContext(_jspx_page_context);
    // org.apache.taglibs.standard.tag.rt.fmt.MessageTag(null)
    _jspx_th_fmt_message_1.setParent(null);
    {
    	_jspx_th_fmt_message_1.setKey("ads.config.admin_tools.pwd_sync.edit_tooltip"); 
    }
    int _jspx_eval_fmt_message_1 = _jspx_th_fmt_message_1.doStartTag();
    if (_jspx_th_fmt_message_1.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      TagHandlerPool.reuse(_jspx_th_fmt_message_1);
      return true;
    }else{
      TagHandlerPool.reuse(_jspx_th_fmt_message_1);
      return false;
    }
  }

  /**
   * Same steps as renderStatusTooltip, using the delete-tooltip key.
   */
  private boolean renderDeleteTooltip(final PageContext _jspx_page_context) throws java.lang.Throwable {
    final PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
    //  fmt:message
    final org.apache.taglibs.standard.tag.rt.fmt.MessageTag _jspx_th_fmt_message_2 = (org.apache.taglibs.standard.tag.rt.fmt.MessageTag) TagHandlerPool.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    _jspx_th_fmt_message_2.setPageContext(_jspx_page_context);
    // org.apache.taglibs.standard.tag.rt.fmt.MessageTag(null)
    _jspx_th_fmt_message_2.setParent(null);
    {
     	_jspx_th_fmt_message_2.setKey("ads.config.admin_tools.pwd_sync.delete_tooltip"); 
     }
     int _jspx_eval_fmt_message_2 = _jspx_th_fmt_message_2.doStartTag();
     if (_jspx_th_fmt_message_2.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
      TagHandlerPool.reuse(_jspx_th_fmt_message_2);
      return true;
    }else{
      TagHandlerPool.reuse(_jspx_th_fmt_message_2);
      return false;
    }
  }
}
